package com.telveza.engine;

import javax.microedition.khronos.opengles.GL11;

/**
 * The scene's two lights: GL_LIGHT0, a point light that fades with distance, and GL_LIGHT1, a
 * directional light. Positions go through the modelview matrix current when they are set.
 */
public class LightSettings
{
	private static float[] mAmbient = new float[4];
	private static float[] mPointDiffuse = new float[4];
	private static float[] mDirectionDiffuse = new float[4];
	private static float[] mPosition = new float[4];

	// Sets the light colours (no GL call: it runs before the GL states are set)
	public static void InitialiseLighting()
	{
		SetColor(mAmbient, 0.35f);
		SetColor(mPointDiffuse, 0.8f);
		SetColor(mDirectionDiffuse, 0.6f);
	}

	private static void SetColor(float[] color, float grey)
	{
		color[0] = color[1] = color[2] = grey;
		color[3] = 1.0f;
	}

	// 0 turns the lighting off; any other value turns both lights on with their colours
	public static void SetLightingSettings(GL11 gl, int lightingOn)
	{
		if( lightingOn == 0 )
		{
			gl.glDisable(GL11.GL_LIGHTING);
			return;
		}
		gl.glEnable(GL11.GL_LIGHTING);
		// glColor tints the lit surfaces
		gl.glEnable(GL11.GL_COLOR_MATERIAL);
		gl.glLightModelfv(GL11.GL_LIGHT_MODEL_AMBIENT, mAmbient, 0);

		gl.glEnable(GL11.GL_LIGHT0);
		gl.glLightfv(GL11.GL_LIGHT0, GL11.GL_DIFFUSE, mPointDiffuse, 0);
		gl.glLightf(GL11.GL_LIGHT0, GL11.GL_LINEAR_ATTENUATION, 0.02f);

		gl.glEnable(GL11.GL_LIGHT1);
		gl.glLightfv(GL11.GL_LIGHT1, GL11.GL_DIFFUSE, mDirectionDiffuse, 0);
	}

	public static void PositionPointLights(GL11 gl, float x, float y, float z)
	{
		SetPosition(gl, GL11.GL_LIGHT0, x, y, z, 1.0f);
	}

	// The light shines from (x, y, z) towards the origin
	public static void PositionDirectionLights(GL11 gl, float x, float y, float z)
	{
		SetPosition(gl, GL11.GL_LIGHT1, x, y, z, 0.0f);
	}

	private static void SetPosition(GL11 gl, int light, float x, float y, float z, float w)
	{
		mPosition[0] = x;
		mPosition[1] = y;
		mPosition[2] = z;
		mPosition[3] = w;
		gl.glLightfv(light, GL11.GL_POSITION, mPosition, 0);
	}
}
