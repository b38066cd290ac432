package com.telveza.primitives;

import com.telveza.utils.math.Vec2f;
import com.telveza.utils.math.Vec3f;

// One vertex of a generated primitive
public class VertexInfo
{
	public Vec3f position = new Vec3f();
	public Vec3f normal = new Vec3f();
	public Vec2f texCoord = new Vec2f();
}
