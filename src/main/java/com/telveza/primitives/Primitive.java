package com.telveza.primitives;

/**
 * Generates the meshes of simple shapes.
 */
public class Primitive
{
	/**
	 * An open cylinder (no caps) around Y, of countStacks rings of countSlices faces. Its base is
	 * at Y = 0 and its top at Y = height, or from -height/2 to height/2 when centered. Faces point
	 * outward (counter-clockwise seen from outside). Normals are left at zero without withNormals,
	 * texture coordinates without withTexCoords; U goes texRepeatU times round, V texRepeatV times
	 * from the top (0) to the base. The seam vertices are doubled so that U can reach its end.
	 */
	public static PrimitiveData GenerateCylinderData(float radius, float height, int countStacks, int countSlices,
			boolean centered, boolean withNormals, boolean withTexCoords, float texRepeatU, float texRepeatV)
	{
		int ringSize = countSlices + 1;
		PrimitiveData data = new PrimitiveData((countStacks + 1) * ringSize, countStacks * countSlices * 6);
		float baseY = centered ? -height * 0.5f : 0.0f;

		for( int i = 0; i <= countStacks; i++ )
		{
			for( int j = 0; j <= countSlices; j++ )
			{
				double angle = 2.0 * Math.PI * j / countSlices;
				float sin = (float)Math.sin(angle);
				float cos = (float)Math.cos(angle);
				VertexInfo v = data.GetVertexInfo(i * ringSize + j);
				v.position.set(radius * sin, baseY + height * i / countStacks, radius * cos);
				if( withNormals )
				{
					v.normal.set(sin, 0.0f, cos);
				}
				if( withTexCoords )
				{
					v.texCoord.X = texRepeatU * j / countSlices;
					v.texCoord.Y = texRepeatV * (countStacks - i) / countStacks;
				}
			}
		}

		// Two triangles a face: lower left, lower right, upper right and lower left, upper right, upper left
		int n = 0;
		for( int i = 0; i < countStacks; i++ )
		{
			for( int j = 0; j < countSlices; j++ )
			{
				int lowLeft = i * ringSize + j;
				int upLeft = lowLeft + ringSize;
				data.SetIndexValue(n++, lowLeft);
				data.SetIndexValue(n++, lowLeft + 1);
				data.SetIndexValue(n++, upLeft + 1);
				data.SetIndexValue(n++, lowLeft);
				data.SetIndexValue(n++, upLeft + 1);
				data.SetIndexValue(n++, upLeft);
			}
		}
		return data;
	}
}
