package com.telveza.utils.math;

public class Common {
	public final static float MINVALUEf = 5e-07f; // min value used to compare floating point variables

	// return value if between min & max value else return corresponding min or max value
	public static float Clamp(float value, float min, float max) {
		// Assumes min <= max. Otherwise a value below min returns min even when it is also above
		// max.
		if (value < min)
			value = min;
		else if (value > max)
			value = max;

		return value;
	}

	public static int Clamp(int value, int min, int max) {
		if (value < min)
			value = min;
		else if (value > max)
			value = max;

		return value;
	}

	// return true if two floating point variables are very close
 	public static boolean almostEqualf(float f1, float f2) {
		return Math.abs(f1 - f2) <= MINVALUEf;
	}

	// return true if two floating point variables are very close
	public static boolean almostEqualf(float f1, float f2, float t) {
		return Math.abs(f1 - f2) <= t;
	}

	// convert degrees to radians
	public static float degreesToRadiansf(float angle) {
		return 0.017453292f * angle;
	}

	// to continuously erase the distance between two value we can use this formula at each step:
	// x = x + speed*(xTarget-x)
	// with speed = difference percentage (0.1 for 10% etc according to the system stepping (ie time))
	public static float smoothJoin(float x, float xTarget, float speed) {
		return (x + speed * (xTarget - x));
	}

	/**
	 * The step is added to dest, not to vec. For x + speed*(target - x), dest must already hold
	 * vec's value or be vec itself.
	 */
	public static void smoothJoin(Vec4f vec, Vec4f target, float speed, Vec4f dest) {
		dest.X += speed * (target.X - vec.X);
		dest.Y += speed * (target.Y - vec.Y);
		dest.Z += speed * (target.Z - vec.Z);
		dest.W += speed * (target.W - vec.W);
	}

	public static void smoothJoin(Vec3f vec, Vec3f target, float speed, Vec3f dest) {
		dest.X += speed * (target.X - vec.X);
		dest.Y += speed * (target.Y - vec.Y);
		dest.Z += speed * (target.Z - vec.Z);
	}

	/**
	 * Moves x in place toward xTarget. A temporary matrix is allocated on every call.
	 */
	public static void smoothJoin(Matrix44f x, Matrix44f xTarget, float speed) {
		Matrix44f smoothJoinMatrixTmp = new Matrix44f();
		smoothJoinMatrixTmp.copyMatrix(xTarget); // a
		smoothJoinMatrixTmp.substract(x); // b = a-b
		smoothJoinMatrixTmp.multiplyByScalar(speed); // b*speed
		x.add(smoothJoinMatrixTmp); // a + b*speed
	}

	// return a * (1-coef) + b*coef
	// this function allows you to smoothly move/rotate from one position/angle to another
	// useful for keyframe animation for example
	public static Matrix44f lerp(Matrix44f a, Matrix44f b, float coeff) {
		Matrix44f A = new Matrix44f(a);
		A.multiplyByScalar(1.0f-coeff);

		Matrix44f B = new Matrix44f(b);
		B.multiplyByScalar(coeff);

		A.add(B);
		return A;
	}

	/**
	 * coeff 0 gives a and 1 gives b. Values outside 0..1 extrapolate; lerp(2, 6, 0.25) = 3.
	 */
	public static float lerp(float a, float b, float coeff) {
		return (a*(1.0f-coeff)+b*coeff);
	}
}
