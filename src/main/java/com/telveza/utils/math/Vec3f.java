package com.telveza.utils.math;

public class Vec3f {
	public static final Vec3f YVector = new Vec3f(0.0f, 1.0f, 0.0f);

	public float X;
	public float Y;
	public float Z;

	public Vec3f() {
	}

	// all three components set to the same value
	public Vec3f(float v) {
		X = v;
		Y = v;
		Z = v;
	}

	public Vec3f(float x, float y, float z) {
		X = x;
		Y = y;
		Z = z;
	}

	public void set(Vec3f v) {
		X = v.X;
		Y = v.Y;
		Z = v.Z;
	}

	public void set(float x, float y, float z) {
		X = x;
		Y = y;
		Z = z;
	}

	// this += v
	public void add(Vec3f v) {
		X += v.X;
		Y += v.Y;
		Z += v.Z;
	}

	// return this + v
	public Vec3f addNew(Vec3f v) {
		return new Vec3f(X + v.X, Y + v.Y, Z + v.Z);
	}

	// this -= v
	public void subtract(Vec3f v) {
		X -= v.X;
		Y -= v.Y;
		Z -= v.Z;
	}

	// return this - v
	public Vec3f subtractNew(Vec3f v) {
		return new Vec3f(X - v.X, Y - v.Y, Z - v.Z);
	}

	// this += s*v
	public void addScaledVector(float s, Vec3f v) {
		X += s * v.X;
		Y += s * v.Y;
		Z += s * v.Z;
	}

	// this = s*v
	public void setScaledVector(float s, Vec3f v) {
		X = s * v.X;
		Y = s * v.Y;
		Z = s * v.Z;
	}

	// this = v0 + v1
	public void setV0PlusV1(Vec3f v0, Vec3f v1) {
		X = v0.X + v1.X;
		Y = v0.Y + v1.Y;
		Z = v0.Z + v1.Z;
	}

	// this = v0 - v1
	public void setV0MinusV1(Vec3f v0, Vec3f v1) {
		X = v0.X - v1.X;
		Y = v0.Y - v1.Y;
		Z = v0.Z - v1.Z;
	}

	// this = v0 + s*v1 (v0 may be this)
	public void setV0PlusScaledV1(Vec3f v0, float s, Vec3f v1) {
		X = v0.X + s * v1.X;
		Y = v0.Y + s * v1.Y;
		Z = v0.Z + s * v1.Z;
	}

	// this = middle of v0 and v1
	public void setCenter(Vec3f v0, Vec3f v1) {
		X = (v0.X + v1.X) * 0.5f;
		Y = (v0.Y + v1.Y) * 0.5f;
		Z = (v0.Z + v1.Z) * 0.5f;
	}

	// this = -v
	public void negate(Vec3f v) {
		X = -v.X;
		Y = -v.Y;
		Z = -v.Z;
	}

	public void scale(float s) {
		X *= s;
		Y *= s;
		Z *= s;
	}

	// this = a x b (a or b may be this)
	public void cross(Vec3f a, Vec3f b) {
		float x = a.Y * b.Z - a.Z * b.Y;
		float y = a.Z * b.X - a.X * b.Z;
		float z = a.X * b.Y - a.Y * b.X;
		X = x;
		Y = y;
		Z = z;
	}

	public float dot(Vec3f v) {
		return X * v.X + Y * v.Y + Z * v.Z;
	}

	public float length() {
		return (float) Math.sqrt(X * X + Y * Y + Z * Z);
	}

	public float length2() {
		return X * X + Y * Y + Z * Z;
	}

	public float distance(Vec3f v) {
		return (float) Math.sqrt(distance2(v));
	}

	public float distance2(Vec3f v) {
		float dx = X - v.X;
		float dy = Y - v.Y;
		float dz = Z - v.Z;
		return dx * dx + dy * dy + dz * dz;
	}

	// make the length 1 and return the former length (a null vector stays null)
	public float normalize() {
		float len = length();
		if (len > 0.0f)
			scale(1.0f / len);
		return len;
	}
}
