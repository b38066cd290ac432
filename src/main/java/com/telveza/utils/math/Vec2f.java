/*
 * Mutable two-float pair, such as VertexInfo's texture coordinate; set copies both.
 */
package com.telveza.utils.math;

public class Vec2f {
	public float X;
	public float Y;

	public void set(Vec2f v) {
		X = v.X;
		Y = v.Y;
	}
}
