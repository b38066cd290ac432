package com.telveza.utils.math;

/**
 * 4x4 matrix stored in OpenGL's column-major order: element (row r, column c) is mat[c*4 + r],
 * the translation is mat[12..14], so mat goes straight to glMultMatrixf/glLoadMatrixf.
 * "pre" operations act on the point before this matrix (this = this*B, like glMultMatrixf), "post"
 * ones after it (this = B*this).
 */
public class Matrix44f {
	public float[] mat = new float[16];

	// scratch for products (GL thread only)
	private static final float[] sTmp = new float[16];

	// identity
	public Matrix44f() {
		makeIdentity();
	}

	public Matrix44f(Matrix44f m) {
		copyMatrix(m);
	}

	public void makeIdentity() {
		for (int i = 0; i < 16; i++)
			mat[i] = 0.0f;
		mat[0] = mat[5] = mat[10] = mat[15] = 1.0f;
	}

	public void copyMatrix(Matrix44f m) {
		System.arraycopy(m.mat, 0, mat, 0, 16);
	}

	public void add(Matrix44f m) {
		for (int i = 0; i < 16; i++)
			mat[i] += m.mat[i];
	}

	public void substract(Matrix44f m) {
		for (int i = 0; i < 16; i++)
			mat[i] -= m.mat[i];
	}

	public void multiplyByScalar(float s) {
		for (int i = 0; i < 16; i++)
			mat[i] *= s;
	}

	// this = transpose of src (src may be this)
	public void transpose(Matrix44f src) {
		float[] s = src.mat;
		for (int r = 0; r < 4; r++) {
			mat[r * 5] = s[r * 5];
			for (int c = r + 1; c < 4; c++) {
				float a = s[c * 4 + r];
				float b = s[r * 4 + c];
				mat[c * 4 + r] = b;
				mat[r * 4 + c] = a;
			}
		}
	}

	// this = this * m: m acts first, as after glMultMatrixf(this) then glMultMatrixf(m)
	public void preMultiply(Matrix44f m) {
		multiply(mat, m.mat, mat);
	}

	// this = b * a: a acts first, then b. matrixMultiply(modelView, projection) gives
	// Projection*ModelView.
	public void matrixMultiply(Matrix44f a, Matrix44f b) {
		multiply(b.mat, a.mat, mat);
	}

	// dst = l * r (dst may be l or r)
	private static void multiply(float[] l, float[] r, float[] dst) {
		for (int c = 0; c < 4; c++)
			for (int row = 0; row < 4; row++)
				sTmp[c * 4 + row] = l[row] * r[c * 4] + l[4 + row] * r[c * 4 + 1]
						+ l[8 + row] * r[c * 4 + 2] + l[12 + row] * r[c * 4 + 3];
		System.arraycopy(sTmp, 0, dst, 0, 16);
	}

	public void makeTranslation(float x, float y, float z) {
		makeIdentity();
		mat[12] = x;
		mat[13] = y;
		mat[14] = z;
	}

	// this = this * Translation(x,y,z), as glTranslatef does to the current GL matrix
	public void preTranslation(float x, float y, float z) {
		for (int r = 0; r < 4; r++)
			mat[12 + r] += x * mat[r] + y * mat[4 + r] + z * mat[8 + r];
	}

	// this = Rotation(angle, axis) * this: the rotation (counterclockwise around the axis, as
	// glRotatef) acts after this matrix, so an axis given in world space turns the object around it
	public void postRotationRadians(float angle, Vec3f axis) {
		float len = axis.length();
		float x = axis.X / len;
		float y = axis.Y / len;
		float z = axis.Z / len;
		float c = (float) Math.cos(angle);
		float s = (float) Math.sin(angle);
		float t = 1.0f - c;

		float r00 = t * x * x + c, r01 = t * x * y - s * z, r02 = t * x * z + s * y;
		float r10 = t * x * y + s * z, r11 = t * y * y + c, r12 = t * y * z - s * x;
		float r20 = t * x * z - s * y, r21 = t * y * z + s * x, r22 = t * z * z + c;

		// only the three first rows change
		for (int col = 0; col < 16; col += 4) {
			float m0 = mat[col], m1 = mat[col + 1], m2 = mat[col + 2];
			mat[col] = r00 * m0 + r01 * m1 + r02 * m2;
			mat[col + 1] = r10 * m0 + r11 * m1 + r12 * m2;
			mat[col + 2] = r20 * m0 + r21 * m1 + r22 * m2;
		}
	}

	// dst = upper 3x3 * src, no translation (src may be dst)
	public void transformVector(Vec3f src, Vec3f dst) {
		float x = src.X, y = src.Y, z = src.Z;
		dst.X = mat[0] * x + mat[4] * y + mat[8] * z;
		dst.Y = mat[1] * x + mat[5] * y + mat[9] * z;
		dst.Z = mat[2] * x + mat[6] * y + mat[10] * z;
	}

	// dst = this * (src, 1) with the translation (src may be dst)
	public void transformPoint(Vec3f src, Vec3f dst) {
		transformVector(src, dst);
		dst.X += mat[12];
		dst.Y += mat[13];
		dst.Z += mat[14];
	}

	// Orientation of a camera looking along dir with up as up (both unit and orthogonal): the
	// columns are side = dir x up, up and -dir, since a GL camera looks down -Z. Its transpose
	// (OrientedPoint3D.getRotationMatrix) is the view rotation, mapping dir to -Z and up to +Y.
	public void makeLookAtFromOrthonormalReference(float dirX, float dirY, float dirZ,
												   float upX, float upY, float upZ) {
		mat[0] = dirY * upZ - dirZ * upY;
		mat[1] = dirZ * upX - dirX * upZ;
		mat[2] = dirX * upY - dirY * upX;
		mat[3] = 0.0f;
		mat[4] = upX;
		mat[5] = upY;
		mat[6] = upZ;
		mat[7] = 0.0f;
		mat[8] = -dirX;
		mat[9] = -dirY;
		mat[10] = -dirZ;
		mat[11] = 0.0f;
		mat[12] = mat[13] = mat[14] = 0.0f;
		mat[15] = 1.0f;
	}

	// each element moves by speed*(target - element), as Common.smoothJoin: called every frame
	// the matrix closes in on the target, fast at first then slower
	public void smoothJoinHyperbolic(Matrix44f target, float speed) {
		for (int i = 0; i < 16; i++)
			mat[i] += speed * (target.mat[i] - mat[i]);
	}
}
