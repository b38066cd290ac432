package com.telveza.engine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telveza.utils.BoundingBox;
import com.telveza.utils.math.Matrix44f;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL11;

import org.junit.Before;
import org.junit.Test;

// The frustrum as Game.DrawFrame builds it, culling the track's boxes
public class FrustrumTest
{
	private Frustrum frustrum = new Frustrum();

	@Before
	public void setUp()
	{
		// SetScreenResolution only issues GL calls that return nothing
		GL11 gl = (GL11)Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] { GL11.class },
				(proxy, method, args) -> null);
		Camera camera = new Camera(45.f, 1.f, 4000.f);
		camera.SetScreenResolution(gl, 800, 480);

		// Camera at (10, 5, 0) looking along +X, up +Y, placed as Game's camera code places it
		Matrix44f look = new Matrix44f();
		look.makeLookAtFromOrthonormalReference(1, 0, 0, 0, 1, 0);
		camera.mOrientedPoint.mMatrixRotation.copyMatrix(look);
		camera.mOrientedPoint.SetPosition(10, 5, 0);

		// Game.DrawFrame
		Matrix44f view = new Matrix44f();
		camera.mOrientedPoint.getRotationMatrix(view);
		view.preTranslation(-10, -5, 0);
		Matrix44f projModelView = new Matrix44f();
		projModelView.matrixMultiply(view, camera.matProjection);
		frustrum.calculateFrustrum(gl, projModelView);
	}

	private boolean sees(float x, float y, float z, float halfSize)
	{
		BoundingBox box = new BoundingBox();
		box.setMinMaxXYZ(x - halfSize, x + halfSize, y - halfSize, y + halfSize, z - halfSize, z + halfSize);
		return frustrum.isBoxInFrustrum(box);
	}

	@Test
	public void keepsWhatIsInFrontAndCullsTheRest()
	{
		assertTrue(sees(40, 5, 0, 1));			// ahead
		assertTrue(sees(10, 5, 0, 20));			// around the camera
		assertTrue(sees(40, 5, 17, 1));			// ahead, right: seen only thanks to the 800x480 width
		assertFalse(sees(-20, 5, 0, 1));		// behind
		assertFalse(sees(40, 5, -60, 1));		// far to the left
		assertFalse(sees(40, 40, 0, 1));		// above the 45 degree view
		assertFalse(sees(5000, 5, 0, 1));		// past the far plane
	}
}
