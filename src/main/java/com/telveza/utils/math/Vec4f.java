/*
 * Mutable four-float vector; the full constructor goes through set, the empty one leaves zeros.
 */
package com.telveza.utils.math;

public class Vec4f {
	public float X;
	public float Y;
	public float Z;
	public float W;

	public Vec4f() {
	}

	public Vec4f(float x, float y, float z, float w) {
		set(x, y, z, w);
	}

	public void set(float x, float y, float z, float w) {
		X = x;
		Y = y;
		Z = z;
		W = w;
	}
}
