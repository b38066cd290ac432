package com.telveza.start;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Stand-in for the device's OpenGL ES 1.1 renderer: it draws nothing, hands out texture and
 * buffer ids and answers GL_NO_ERROR; every other call does nothing and returns zero.
 */
public class GLStandIn
{
	public static GL10 Create()
	{
		final int[] nextId = { 1 };
		return (GL10)Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] { GL11.class }, (proxy, method, args) -> {
			String name = method.getName();
			if ((name.equals("glGenTextures") || name.equals("glGenBuffers")) && args != null)
			{
				int n = (Integer)args[0];
				for (int i = 0; i < n; i++)
				{
					if (args[1] instanceof int[])
						((int[])args[1])[(Integer)args[2] + i] = nextId[0]++;
					else
						((IntBuffer)args[1]).put(((IntBuffer)args[1]).position() + i, nextId[0]++);
				}
				return null;
			}
			Class<?> r = method.getReturnType();
			if (r == int.class)
				return name.equals("glGetError") ? GL10.GL_NO_ERROR : 0;
			if (r == boolean.class)
				return false;
			if (r == float.class)
				return 0.f;
			if (r == String.class)
				return "";
			return null;
		});
	}
}
