/*
 * Draws one GUI button in layers over the shared quad: an optional tinted texture, an optional lit
 * rotating textured sphere, an optional second texture that can be scaled about the button centre,
 * and then optional text aligned inside the button bounds. Render first positions gui.mGuiQuad on
 * the button, and the later layers reuse that placement. After its own layers, a button renders
 * its complement buttons, each placed by ratios of that quad, so complements nest recursively. The
 * setters only store values, and Render reads them every frame.
 */
package com.telveza.gui;

import com.telveza.utils.math.Vec3f;
import com.telveza.utils.math.Vec4f;
import com.telveza.engine.LightSettings;
import com.telveza.engine.MainMenu;
import com.telveza.engine.Sphere;
import com.telveza.texture.Texture;
import com.telveza.utils.LabelAscii;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL11;

public class GuiButton extends GuiElement {

	// display types
	public static int TYPE_LABEL = 0;
	public static int TYPE_CLICKABLE = 1;

	// defaults
	public float displayScaleFactor = 1.0f;
	public Texture texture = null; // texture
	public Vec4f textureColor = null; // texture color
		
	// texture 2
	public Texture texture2 = null;
	public Vec4f textureColor2 = null;
	/**
	 * Any value other than 1.0f makes Render draw texture2 on a separate quad scaled by this
	 * factor and centred on the button.
	 */
	public float texture2ScaleFactor = 1.0f;
	
	// text
	public LabelAscii mLabelAscii = null;
	public char[] buttonText = null;

	// text size
	public float textRatioHeight = 1.0f;
	public float textDigitMaxHeight = Float.MAX_VALUE;

	// alignment
	public int textAlignmentHorizontal = GuiContainer.HORIZONTAL_ALIGNMENT_CENTER;
	public int textAlignmentVertical = GuiContainer.VERTICAL_ALIGNMENT_CENTER;
	public float textAlignmentVerticalRatioTopBottomGap = 0.0f;
	public float textAlignmentHorizontalRatioLeftRightGap = 0.0f;

	/**
	 * When this is null, Render draws the text in opaque black.
	 */
	protected Vec4f textColor = null;

	/**
	 * A button starts as TYPE_LABEL, which GuiContainer.GetSelectedElement skips, so it must be
	 * set to TYPE_CLICKABLE before a touch can return it.
	 */
	public int type = TYPE_LABEL;

	public boolean drawSphere = false;
	public float sphereRotation = 0.0f;
	public float sphereScaleFactor = 1.0f;
	public Texture sphereTexture = null;

	/**
	 * Created lazily by the first AddButtonComplement; while it is null, Render returns right
	 * after the text layer.
	 */
	protected ArrayList<GuiButtonComplements> listButtonComplement = null;

	public GuiButton (GuiContainer thisParent, GuiEvent thisEvent) {
		super(thisParent, thisEvent);
	}
	
	public void SetDrawSphere (boolean display, Texture texture, float factor) {
		this.drawSphere = display;
		this.sphereTexture = texture;
		this.sphereScaleFactor = factor;
	}
	
	/**
	 * Null or empty text, or a missing LabelAscii, clears both fields, which makes Render skip the
	 * text layer; otherwise the string is copied into a char array.
	 */
	public void SetText (String txt, LabelAscii labAscii) {
		if(txt == null || txt.length() == 0 || labAscii == null) {
			this.buttonText = null;
			this.mLabelAscii = null;
		} else {
			this.buttonText = txt.toCharArray();
			this.mLabelAscii = labAscii;
		}
	}
	
	public void SetText (String txt, LabelAscii labAscii, float ratioTextBounds) {
		SetText(txt, labAscii);
		this.textRatioHeight = ratioTextBounds;
	}

	public void SetText (String txt, LabelAscii labAscii, float ratioTextBounds, float textDigitMaxHeight) {
		SetText(txt, labAscii);
		this.textRatioHeight = ratioTextBounds;
		this.textDigitMaxHeight = textDigitMaxHeight;
	}

	public void SetTextColor (Vec4f color) {
		SetTextColor(color.X, color.Y, color.Z, color.W);
	}
	
	/**
	 * Copies the components into this button's own Vec4f, created on first use, so later changes
	 * to the caller's color object leave the text color unchanged.
	 */
	public void SetTextColor (float r, float g, float b, float a) {
		if(this.textColor == null)
			this.textColor = new Vec4f();
		this.textColor.set(r, g, b, a);
	}
	
	public void SetTextAlignment (	int horizontalAlignment, float horizontalRatioGap, 
									int verticalAlignment, float verticalRatioGap) {
		this.textAlignmentHorizontal = horizontalAlignment;
		this.textAlignmentVertical = verticalAlignment;
		this.textAlignmentVerticalRatioTopBottomGap = verticalRatioGap;
		this.textAlignmentHorizontalRatioLeftRightGap = horizontalRatioGap;
	}
	
	public void AddButtonComplement (GuiButtonComplements buttonComplement) {
		if(this.listButtonComplement == null)
			this.listButtonComplement = new ArrayList<GuiButtonComplements>();
		
		this.listButtonComplement.add(buttonComplement);
	}
	
	public int GetCountButtonComplement () {
		if(this.listButtonComplement == null)
			return 0;
		else
			return this.listButtonComplement.size();
	}
	
	public GuiButtonComplements GetButtonComplement (int index) {
		if(this.listButtonComplement == null)
			return null;
		else {
			return this.listButtonComplement.get(index);
		}
	}

	/**
	 * Example: a containerHeight of 100 and a textRatioHeight of 0.4 give 40; with a
	 * textDigitMaxHeight of 30, the result is clamped to 30.
	 */
	public float GetTextDigitHeight (float containerHeight) {
		float height = containerHeight * this.textRatioHeight;

		if(height > this.textDigitMaxHeight)
			height = this.textDigitMaxHeight;
	
		return height;	
	}
	
	public void Render (GUI gui, GL11 gl) {

		// Positions the shared quad on this button; every layer below and the complement ratios
		// depend on this placement.
		if(this.displayScaleFactor == 1.0f)
			gui.mGuiQuad.SetPosition(this.elementPosition);
		else
			gui.mGuiQuad.SetPosition(this.elementPosition, this.displayScaleFactor);

		if(this.texture != null) {
			
			Vec4f col = this.textureColor;
	
			this.texture.BindTexture(gl);

			if(col != null)
				gl.glColor4f(col.X, col.Y, col.Z, col.W);

			// set modelview matrix
			gl.glLoadIdentity();
			gl.glMultMatrixf(gui.mGuiQuad.mModelviewMatrix, 0);

			// draw texture
			gl.glDrawElements(	GL11.GL_TRIANGLE_STRIP, 
								gui.mQuadVertexBuffer.mIndexCount, 
								GL11.GL_UNSIGNED_SHORT,
								gui.mQuadVertexBuffer.mIndexBuffer);

			// Resets the current color to opaque white, since the fixed-function color stays in
			// effect for every later draw.
			if(col != null)
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		}

		if(this.drawSphere) {
			
			DrawSphere(gui, gl);
		}
		
		if(this.texture2 != null) {
			
			boolean scaleFlag = false;
			
			if(texture2ScaleFactor != 1.0f)
				scaleFlag = true;
			
			Vec4f col = this.textureColor2;
			
			this.texture2.BindTexture(gl);

			if(col != null)
				gl.glColor4f(col.X, col.Y, col.Z, col.W);

			// set modelview matrix
			gl.glLoadIdentity();
			
			if(scaleFlag) {
				
				// Scales about the button centre: with a Width of 100, a displayScaleFactor of 1
				// and a factor of 1.2, width is 120 and posX is X - 10, so the centre stays at X +
				// 50.
				float width = this.elementPosition.Width * this.displayScaleFactor * this.texture2ScaleFactor;
				float height = this.elementPosition.Height * this.displayScaleFactor * this.texture2ScaleFactor;
				float posX = this.elementPosition.X - ((width - this.elementPosition.Width) * 0.5f);
				float posY = this.elementPosition.Y - ((height - this.elementPosition.Height) * 0.5f);
				
				// Uses the second quad so that gui.mGuiQuad still holds the button placement that
				// the complements read later.
				gui.mGuiQuadBis.SetPosition(posX, posY, width, height);
				gl.glMultMatrixf(gui.mGuiQuadBis.mModelviewMatrix, 0);
				
			} else {
			
				gl.glMultMatrixf(gui.mGuiQuad.mModelviewMatrix, 0);

			}
			
			// draw texture
			gl.glDrawElements(	GL11.GL_TRIANGLE_STRIP, 
								gui.mQuadVertexBuffer.mIndexCount, 
								GL11.GL_UNSIGNED_SHORT,
								gui.mQuadVertexBuffer.mIndexBuffer);

			if(col != null)
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		}

		if(this.buttonText != null && this.mLabelAscii != null) {
			
			// prepare text data
			int txtLen = this.buttonText.length;
			
			if(this.textColor == null) {
				gl.glColor4f(0.0f, 0.0f, 0.0f, 1.0f);
			} else
				gl.glColor4f(this.textColor.X, this.textColor.Y, this.textColor.Z, this.textColor.W);
			
			GuiQuadPosition pos = this.elementPosition;
			// Font height follows the scaled button height, while the alignment below uses the
			// unscaled bounds.
			float fontHeight = GetTextDigitHeight(pos.Height * this.displayScaleFactor);
			float textWidth = this.mLabelAscii.GetScaledTextTotalWidth(this.buttonText, txtLen, fontHeight);
			// Both coordinates stay 0 when an alignment value matches none of the cases below.
			float x = 0.0f;
			float y = 0.0f;
			
			switch(this.textAlignmentHorizontal) {
				
				case GuiContainer.HORIZONTAL_ALIGNMENT_LEFT: {
					
					x = pos.X + (pos.Width * this.textAlignmentHorizontalRatioLeftRightGap);
						
					break;
				}
				
				case GuiContainer.HORIZONTAL_ALIGNMENT_RIGHT: {
					
					float right_gap = pos.Width * this.textAlignmentHorizontalRatioLeftRightGap;
					
					// Example: an X of 10, a Width of 200, a gap ratio of 0.05 and a textWidth of
					// 80 give a right_gap of 10 and x = 10 + 200 - 90 = 120.
					x = pos.X + pos.Width - (right_gap + textWidth);
						
					break;
				}
				
				case GuiContainer.HORIZONTAL_ALIGNMENT_CENTER: {
					
					x = pos.X + ((pos.Width - textWidth) * 0.5f);
						
					break;
				}
			}
			
			switch(this.textAlignmentVertical) {

				case GuiContainer.VERTICAL_ALIGNMENT_TOP: {
					
					y = pos.Y + (pos.Height * this.textAlignmentVerticalRatioTopBottomGap);
						
					break;
				}
				
				case GuiContainer.VERTICAL_ALIGNMENT_BOTTOM: {
					
					float bottom_gap = pos.Height * this.textAlignmentVerticalRatioTopBottomGap;
					
					y = pos.Y + pos.Height - (bottom_gap + fontHeight);
						
					break;
				}
				
				case GuiContainer.VERTICAL_ALIGNMENT_CENTER: {
					
					y = pos.Y + ((pos.Height - fontHeight) * 0.5f);
						
					break;
				}
			}
			
			// draw text
			this.mLabelAscii.WriteText(gl, x, y, fontHeight, this.buttonText, txtLen);
			
			// reset color & rendering states
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			
			// Points the vertex and texture-coordinate arrays back at the shared quad buffer, so
			// the glDrawElements calls of the complements and later elements draw the quad
			// geometry.
			gl.glVertexPointer(	3,
								GL11.GL_FLOAT, 
								0,
								gui.mQuadVertexBuffer.mFloatVertexBuffer);
			
			gl.glTexCoordPointer(	2,
									GL11.GL_FLOAT,
									0,
									gui.mQuadVertexBuffer.mFloatTexCoordBuffer);
		}
		
		// DRAW BUTTON COMPLEMENTS
		
		if(this.listButtonComplement == null)
			return;
		
		// These values are read before the loop, because each complement's Render repositions
		// gui.mGuiQuad on itself.
		float cW = gui.mGuiQuad.GetWidth();
		float cH = gui.mGuiQuad.GetHeight();		
		float cX = gui.mGuiQuad.GetX();
		float cY = gui.mGuiQuad.GetY();
		int count = this.listButtonComplement.size(); 
		
		for(int nbc = 0 ; nbc < count ; nbc++) {
			
			GuiButtonComplements bc = this.listButtonComplement.get(nbc);
			
			if(bc.button.isDisplayed) {
				
				// Example: a quad X of 0 and a width of 200, with a ratioStartX of 0.25 and a
				// ratioWidth of 0.5, place the complement at x 50 with width 100.
				float x = cX + (bc.ratioStartX * cW);
				float y = cY + (bc.ratioStartY * cH);
				float w = cW * bc.ratioWidth;
				float h = cH * bc.ratioHeight;
				
				bc.button.elementPosition.Set(x, y, w, h);
				
				bc.button.Render(gui, gl);
			}
			
		}
	}
	
	/**
	 * Draws sphereTexture on the sphere with lighting and depth testing, then restores the GUI
	 * states so later flat layers and text render as before. sphereTexture is bound without a null
	 * check, so drawSphere needs a texture set, which SetDrawSphere provides together.
	 */
	private void DrawSphere (GUI gui, GL11 gl) {
	
		LightSettings.SetLightingSettings(gl, 1);
		gl.glLoadIdentity();
		
		LightSettings.PositionPointLights(gl, 0f, 0f, 0f);
		LightSettings.PositionDirectionLights(gl, 0.0f, 0.0f, -10.0f);
	
		gl.glEnable(GL11.GL_TEXTURE_2D);
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		gl.glEnable(GL11.GL_DEPTH_TEST);
		gl.glEnable(GL11.GL_LIGHTING);
		gl.glDisable(GL11.GL_BLEND);
			
		this.sphereTexture.BindTexture(gl);
	
		float w = this.elementPosition.Width * 0.5f;
		float h = this.elementPosition.Height * 0.5f;
		// The radius comes from the smaller half-side: an 80 by 60 button gives w 40 and h 30, so
		// size is 30 times the two scale factors.
		float size = (w < h ? w : h) * (displayScaleFactor * this.sphereScaleFactor);

		// sphere centred on the button
		float x = this.elementPosition.X + w;
		float y = this.elementPosition.Y + h;

		gui.mGuiQuadBis.SetPosition(x, y, size, size);

		gl.glLoadIdentity();
		gl.glMultMatrixf(gui.mGuiQuadBis.mModelviewMatrix, 0);
		
		// MainMenu.tmpMatrixRotation is a static scratch matrix, reset here before the Y rotation
		// by sphereRotation radians is built.
		MainMenu.tmpMatrixRotation.makeIdentity();
		MainMenu.tmpMatrixRotation.postRotationRadians(this.sphereRotation, Vec3f.YVector);
		gl.glMultMatrixf(MainMenu.tmpMatrixRotation.mat, 0);
		
		Sphere.Render(gl, true);
		
		// re-init GUI rendering
		gui.InitGuiRenderingStates(gl);
	}
}
