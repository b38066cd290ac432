/*
 * Pairs a child button, created with no parent or event, with its placement as fractions of the
 * parent button's quad; GuiButton.Render turns these ratios into the child's bounds each frame.
 */
package com.telveza.gui;

public class GuiButtonComplements {

	public GuiButton button;
	public float ratioStartX;
	public float ratioStartY;
	public float ratioWidth;
	public float ratioHeight;
	
	public GuiButtonComplements next = null;

	public GuiButtonComplements (float startX, float startY, float width, float height) {
		
		SetPosition(startX, startY, width, height);
		this.button = new GuiButton(null,  null);
	}

	public void SetPosition (float startX, float startY, float width, float height) {
		
		this.ratioStartX = startX;
		this.ratioStartY = startY;
		this.ratioWidth = width;
		this.ratioHeight = height;
	}
}
