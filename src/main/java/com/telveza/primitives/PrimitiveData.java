package com.telveza.primitives;

/**
 * The vertices and the triangle list (three indices a triangle) of a generated primitive.
 */
public class PrimitiveData
{
	private VertexInfo[] mVertices;
	private int[] mIndices;

	public PrimitiveData(int countVertex, int countIndex)
	{
		mVertices = new VertexInfo[countVertex];
		for( int n = 0; n < countVertex; n++ )
		{
			mVertices[n] = new VertexInfo();
		}
		mIndices = new int[countIndex];
	}

	public int GetVertexCount()
	{
		return mVertices.length;
	}

	public int GetIndexCount()
	{
		return mIndices.length;
	}

	public VertexInfo GetVertexInfo(int n)
	{
		return mVertices[n];
	}

	public int GetIndexValue(int n)
	{
		return mIndices[n];
	}

	public void SetIndexValue(int n, int value)
	{
		mIndices[n] = value;
	}
}
