package com.telveza.utils.math;

/**
 * Position plus rotation. The three direction vectors are cached local axes derived from
 * mMatrixRotation. Change the matrix only through the rotate methods or MakeRotationMatrix, or the
 * axes go stale.
 */
public class OrientedPoint3D {
	public Matrix44f mMatrixRotation = new Matrix44f();

	public Vec3f mPosition; // position in space

	public Vec3f m_directionX; // point 1 unit on X axis
	public Vec3f m_directionY; // point 1 unit on Y axis
	public Vec3f m_directionZ; // point 1 unit on Z axis

	public OrientedPoint3D() {
		mMatrixRotation.makeIdentity();

		mPosition = new Vec3f(0.0f);

		m_directionX = new Vec3f(1.0f, 0.0f, 0.0f);
		m_directionY = new Vec3f(0.0f, 1.0f, 0.0f);
		m_directionZ = new Vec3f(0.0f, 0.0f, 1.0f);
	}
	
	// move the position
	public void SetPosition(Vec3f position) {
		mPosition.set(position);
	}

	public void SetPosition(float x, float y, float z) {
		mPosition.set(x, y, z);
	}

	//
	// Translations/Rotations local to the point
	//

	// Translate the position by a given offset
	// the translation is relative to the orientation
	public void TranslateLocal(float x, float y, float z) {
		// Moves along the current local axes, so the result depends on earlier rotations.
		mPosition.addScaledVector(x, m_directionX);
		mPosition.addScaledVector(y, m_directionY);
		mPosition.addScaledVector(z, m_directionZ);
	}

	public void TranslateLocal(Vec3f vec) {
		mPosition.addScaledVector(vec.X, m_directionX);
		mPosition.addScaledVector(vec.Y, m_directionY);
		mPosition.addScaledVector(vec.Z, m_directionZ);
	}

	public void TranslateLocalX(float s) {
		mPosition.addScaledVector(s, m_directionX);
	}

	public void TranslateLocalY(float s) {
		mPosition.addScaledVector(s, m_directionY);
	}

	public void TranslateLocalZ(float s) {
		mPosition.addScaledVector(s, m_directionZ);
	}

	// Translate the position by a given offset in global axes
	public void TranslateGlobal(float x, float y, float z) {
		mPosition.X += x;
		mPosition.Y += y;
		mPosition.Z += z;
	}

	public void TranslateGlobal(Vec3f vec) {
		mPosition.X += vec.X;
		mPosition.Y += vec.Y;
		mPosition.Z += vec.Z;
	}

	public void TranslateGlobalX(float x) {
		mPosition.X += x;
	}

	public void TranslateGlobalY(float y) {
		mPosition.Y += y;
	}

	public void TranslateGlobalZ(float z) {
		mPosition.Z += z;
	}

	public void RotateLocalX(float radians) {
		// Rotates about the current local X axis. Only Y and Z need rebuilding from the world axes
		// through the matrix; normalizing limits drift from repeated rotations.
		mMatrixRotation.postRotationRadians(radians, m_directionX);

		// update the local axes from the rotation matrix
		m_directionY.set(0.0f, 1.0f, 0.0f);
		m_directionZ.set(0.0f, 0.0f, 1.0f);
		mMatrixRotation.transformVector(m_directionY, m_directionY);
		mMatrixRotation.transformVector(m_directionZ, m_directionZ);
		m_directionY.normalize();
		m_directionZ.normalize();
	}

	public void RotateLocalY(float radians) {
		mMatrixRotation.postRotationRadians(radians, m_directionY);

		// update the local axes from the rotation matrix
		m_directionX.set(1.0f, 0.0f, 0.0f);
		m_directionZ.set(0.0f, 0.0f, 1.0f);
		mMatrixRotation.transformVector(m_directionX, m_directionX);
		mMatrixRotation.transformVector(m_directionZ, m_directionZ);
		m_directionX.normalize();
		m_directionZ.normalize();
	}

	public void RotateLocalZ(float radians) {
		mMatrixRotation.postRotationRadians( radians, m_directionZ );

		// update the local axes from the rotation matrix
		m_directionX.set(1.0f, 0.0f, 0.0f);
		m_directionY.set(0.0f, 1.0f, 0.0f);
		mMatrixRotation.transformVector(m_directionX, m_directionX);
		mMatrixRotation.transformVector(m_directionY, m_directionY);
		m_directionX.normalize();
		m_directionY.normalize();
	}


	/**
	 * Replaces the rotation outright and rebuilds all three local axes from it.
	 */
	public void MakeRotationMatrix(Matrix44f mrot) {
		mMatrixRotation.copyMatrix(mrot);

		m_directionX.set(1.0f, 0.0f, 0.0f);
		m_directionY.set(0.0f, 1.0f, 0.0f);
		m_directionZ.set(0.0f, 0.0f, 1.0f);
		mMatrixRotation.transformVector(m_directionX, m_directionX);
		mMatrixRotation.transformVector(m_directionY, m_directionY);
		mMatrixRotation.transformVector(m_directionZ, m_directionZ);
		m_directionX.normalize();
		m_directionY.normalize();
		m_directionZ.normalize();
	}
	

	// get rotation matrix
	public void getRotationMatrix( Matrix44f matrixRotation ) {
		// transpose the rotation matrix
		matrixRotation.transpose( mMatrixRotation );
	}
	

	// get translation matrix
	public void getTranslationMatrix(Matrix44f matrixTranslation) {
		// Uses the negated position, so the matrix moves the world opposite to this point.
		matrixTranslation.makeTranslation(-mPosition.X, -mPosition.Y, -mPosition.Z);
	}
	

	// get transformation matrix
	public void getTransformMatrix(Matrix44f matrixTransform) {
		// get transposed rotation matrix
		matrixTransform.transpose(mMatrixRotation);

		// get translation matrix
		Matrix44f matrixTranslation = new Matrix44f();
		// The transposed rotation and negated position together undo this point's placement,
		// giving a view-style matrix.
		matrixTranslation.makeTranslation(-mPosition.X, -mPosition.Y, -mPosition.Z);

		// multiply transposed rotation matrix by translation matrix
        matrixTransform.preMultiply(matrixTranslation);
	}
}
