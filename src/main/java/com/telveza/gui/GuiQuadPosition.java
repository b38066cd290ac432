/*
 * A plain mutable rectangle with X, Y, Width and Height. The second Set copies another instance's
 * four values into this one. GuiElement hit-tests one of these in IsPushed.
 */
package com.telveza.gui;

public class GuiQuadPosition
{
	public float X = 0.f;
	public float Y = 0.f;
	public float Width = 0.f;
	public float Height = 0.f;

	public GuiQuadPosition ()
	{
	}

	public GuiQuadPosition ( float x, float y, float width, float height )
	{
		Set ( x, y, width, height );
	}

	public void Set ( float x, float y, float width, float height )
	{
		X = x;
		Y = y;

		Width = width;
		Height = height;
	}

	public void Set ( GuiQuadPosition quadPosition )
	{
		X = quadPosition.X;
		Y = quadPosition.Y;

		Width = quadPosition.Width;
		Height = quadPosition.Height;
	}
};
