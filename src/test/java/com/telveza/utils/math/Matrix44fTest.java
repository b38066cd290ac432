package com.telveza.utils.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Matrix44fTest {
	private static final float EPS = 1e-5f;
	private static final float HALF_PI = (float) (Math.PI / 2);

	private static void assertVec(float x, float y, float z, Vec3f v) {
		assertEquals("X", x, v.X, EPS);
		assertEquals("Y", y, v.Y, EPS);
		assertEquals("Z", z, v.Z, EPS);
	}

	private static Vec3f point(Matrix44f m, float x, float y, float z) {
		Vec3f v = new Vec3f(x, y, z);
		m.transformPoint(v, v);
		return v;
	}

	@Test
	public void lookAtGivesTheViewTheGameCameraNeeds() {
		// tilted reference: dir and up unit and orthogonal, as Game builds them
		float s = (float) Math.sqrt(0.5);
		Vec3f dir = new Vec3f(s, 0, -s);
		Vec3f up = new Vec3f(0, 1, 0);
		Matrix44f look = new Matrix44f();
		look.makeLookAtFromOrthonormalReference(dir.X, dir.Y, dir.Z, up.X, up.Y, up.Z);

		OrientedPoint3D camera = new OrientedPoint3D();
		camera.SetPosition(2, 3, 4);
		camera.MakeRotationMatrix(look);
		assertVec(-dir.X, -dir.Y, -dir.Z, camera.m_directionZ);
		assertVec(0, 1, 0, camera.m_directionY);

		// DrawFrame multiplies the transposed rotation: dir -> -Z, up -> +Y, right side -> +X
		Matrix44f view = new Matrix44f();
		camera.getRotationMatrix(view);
		Vec3f v = new Vec3f();
		view.transformVector(dir, v);
		assertVec(0, 0, -1, v);
		view.transformVector(up, v);
		assertVec(0, 1, 0, v);
		v.cross(dir, up);
		view.transformVector(v, v);
		assertVec(1, 0, 0, v);

		// full view (rotation, then -position): a point 5 ahead of the camera is at (0,0,-5)
		camera.getTransformMatrix(view);
		assertVec(0, 0, -5, point(view, 2 + 5 * dir.X, 3, 4 + 5 * dir.Z));
	}

	@Test
	public void postRotationTurnsLikeGlRotateAndActsAfterTheMatrix() {
		Matrix44f m = new Matrix44f();
		m.postRotationRadians(HALF_PI, Vec3f.YVector);
		// glRotatef(90, 0,1,0) takes +X to -Z
		assertVec(0, 0, -1, point(m, 1, 0, 0));

		m.makeTranslation(1, 0, 0);
		m.postRotationRadians(HALF_PI, new Vec3f(0, 0, 1));
		// translate first, then rotate around Z
		assertVec(0, 1, 0, point(m, 0, 0, 0));
	}

	@Test
	public void localRotationsTurnAroundTheCurrentLocalAxis() {
		OrientedPoint3D p = new OrientedPoint3D();
		p.RotateLocalY(HALF_PI);
		assertVec(0, 0, -1, p.m_directionX);
		assertVec(1, 0, 0, p.m_directionZ);
		// around local X (now world -Z)
		p.RotateLocalX(HALF_PI);
		assertVec(1, 0, 0, p.m_directionY);
		assertVec(0, -1, 0, p.m_directionZ);
		// the matrix still takes X to the unchanged local X axis
		Vec3f x = new Vec3f(1, 0, 0);
		p.mMatrixRotation.transformVector(x, x);
		assertVec(0, 0, -1, x);
	}

	@Test
	public void preTranslationAndMatrixMultiplyFollowGl() {
		Matrix44f modelView = new Matrix44f();
		modelView.postRotationRadians(HALF_PI, new Vec3f(0, 0, 1));
		// glMultMatrixf(rotation) then glTranslatef(1,2,3): the translation acts first
		modelView.preTranslation(1, 2, 3);
		assertVec(-2, 1, 3, point(modelView, 0, 0, 0));
		assertVec(-2, 2, 3, point(modelView, 1, 0, 0));

		Matrix44f projection = new Matrix44f();
		projection.makeTranslation(10, 20, 30);
		projection.mat[0] = 2; // scale X
		Matrix44f projModelView = new Matrix44f();
		projModelView.matrixMultiply(modelView, projection);
		// Projection*ModelView: modelview first, then projection
		Vec3f expected = point(projection, -2, 2, 3);
		assertVec(expected.X, expected.Y, expected.Z, point(projModelView, 1, 0, 0));
		assertVec(6, 22, 33, expected);
	}

	@Test
	public void transformPointMovesAndTransformVectorDoesNot() {
		Matrix44f m = new Matrix44f();
		m.makeTranslation(1, 2, 3);
		m.postRotationRadians(HALF_PI, Vec3f.YVector);
		Vec3f v = new Vec3f(1, 0, 0);
		m.transformVector(v, v);
		assertVec(0, 0, -1, v);
		assertVec(3, 2, -2, point(m, 1, 0, 0));
	}

	@Test
	public void smoothJoinMovesEachElementTowardTheTarget() {
		Matrix44f m = new Matrix44f();
		Matrix44f target = new Matrix44f();
		target.makeTranslation(4, 0, 0);
		target.mat[0] = 0;
		m.smoothJoinHyperbolic(target, 0.25f);
		assertEquals(0.75f, m.mat[0], EPS);
		assertEquals(1.0f, m.mat[12], EPS);
		assertEquals(1.0f, m.mat[5], EPS);
	}

	@Test
	public void crossAndNormalize() {
		Vec3f a = new Vec3f(1, 0, 0);
		Vec3f b = new Vec3f(0, 1, 0);
		Vec3f c = new Vec3f();
		c.cross(a, b);
		assertVec(0, 0, 1, c);
		// the result may be one of the operands
		b.cross(b, a);
		assertVec(0, 0, -1, b);

		Vec3f v = new Vec3f(3, 0, -4);
		assertEquals(5.0f, v.normalize(), EPS);
		assertVec(0.6f, 0, -0.8f, v);
		assertEquals(1.0f, v.length(), EPS);
	}
}
