/*
 * Lays out, hit-tests and draws a tree of GUI elements. CalculateElementsPosition splits the space
 * left inside the border ratios among the children along the container's orientation, in
 * proportion to their strengths. It stacks them in list order with the chosen alignment, places
 * position-forced children by ratios of the container, and then recurses into child containers
 * once their own bounds are final. GetSelectedElement walks the same tree to find the touched
 * clickable element, and Render draws the optional background before the displayed children. The
 * layout must therefore run after this container's own position is set and before rendering.
 */
package com.telveza.gui;

import com.telveza.utils.math.Vec4f;
import com.telveza.texture.Texture;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL11;

public class GuiContainer extends GuiElement {

	/**
	 * List order sets the stacking order along the axis, the drawing order and the hit-test
	 * priority.
	 */
	public ArrayList<GuiElement> Elements = new ArrayList<GuiElement> ();
	
	/**
	 * Border ratios are fractions of this container's own width or height, removed from the space
	 * shared among the non-forced children.
	 */
	private float AvailableSpaceBorderLeft = 0.0f;
	private float AvailableSpaceBorderRight = 0.0f;
	private float AvailableSpaceBorderTop = 0.0f;
	private float AvailableSpaceBorderBottom = 0.0f;
	
	public int containerOrientation = ORIENTATION_VERTICAL;

	public int verticalAlignment = VERTICAL_ALIGNMENT_CENTER;
	public int horizontalAlignment = HORIZONTAL_ALIGNMENT_CENTER;
	
	public Texture texture = null;
	public Vec4f textureColor = null;

	public static final int ORIENTATION_VERTICAL = 0;
	public static final int ORIENTATION_HORIZONTAL = 1;
	
	public static final int VERTICAL_ALIGNMENT_TOP = 0;
	public static final int VERTICAL_ALIGNMENT_CENTER = 1;
	public static final int VERTICAL_ALIGNMENT_BOTTOM = 2;
	
	public static final int HORIZONTAL_ALIGNMENT_LEFT = 0;
	public static final int HORIZONTAL_ALIGNMENT_RIGHT = 1;
	public static final int HORIZONTAL_ALIGNMENT_CENTER = 2;
	
	public GuiContainer (GuiContainer thisParent, GuiEvent thisEvent) {
		super(thisParent, thisEvent);
	}

	public void SetContainerPosition (float rX, float rY, float rWidth, float rHeight) {
		this.elementPosition.Set(rX, rY, rWidth, rHeight);
	}

	public void SetContainerAvailableSpaceBorderRatio (float ratioLeft, float ratioRight, float ratioTop, float ratioBottom) {
		this.AvailableSpaceBorderLeft = ratioLeft;
		this.AvailableSpaceBorderRight = ratioRight;
		this.AvailableSpaceBorderTop = ratioTop;
		this.AvailableSpaceBorderBottom = ratioBottom;
	}

	public void SetOrientation (int orientation) {
		this.containerOrientation = orientation;
	}

	public void SetAlignment (int horizontalAlignment, int verticalAlignment) {
		this.horizontalAlignment = horizontalAlignment;
		this.verticalAlignment = verticalAlignment;
	}

	public void AddElement (GuiElement element) {
		this.Elements.add(element);
	}
	
	/**
	 * Returns the first displayed, touched element in list order that is not a TYPE_LABEL button,
	 * searching nested containers depth-first. A touched container with no hit inside lets the
	 * search go on with its later siblings, and elements other than containers and buttons are
	 * returned as they are.
	 */
	public GuiElement GetSelectedElement (float x, float y) {
		
		if(this.isDisplayed == false)
			return null;
		
		// test elements of this container
		GuiElement elt = null;
		int count = this.Elements.size();
		
		for(int index = 0 ; index < count ; index++) {
			
			elt = this.Elements.get(index);

			if(elt.isDisplayed == false)
				continue;
			
			if(elt.IsPushed(x, y)) {
				
				if(elt instanceof GuiContainer) {
					
					// test only if this container is pushed
					GuiContainer container = (GuiContainer)elt;
					GuiElement res = container.GetSelectedElement(x, y);
				
					if(res != null)
						return res;
				
				} else {
					
					if(elt instanceof GuiButton) {

						GuiButton button = (GuiButton)elt;
						
						if(button.type == GuiButton.TYPE_LABEL)
							continue;
					}
						
					return elt;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Example: a Width of 200 with left 0.1 and right 0.05 leaves 200 - 200 * 0.15 = 170.
	 */
	public float GetAvailableSpaceWidth () {
		return this.elementPosition.Width - 
				(this.elementPosition.Width * (this.AvailableSpaceBorderLeft + this.AvailableSpaceBorderRight));
	}
	
	public float GetAvailableSpaceHeight () {
		return this.elementPosition.Height - 
				(this.elementPosition.Height * (this.AvailableSpaceBorderTop + this.AvailableSpaceBorderBottom));
	}
	
	/**
	 * Coordinates below are offsets inside this container; its X and Y are added only when each
	 * child position is set.
	 */
	public void CalculateElementsPosition () {
		
		float availableWidth = GetAvailableSpaceWidth();
		float availableHeight = GetAvailableSpaceHeight();
		float top = this.elementPosition.Height * this.AvailableSpaceBorderTop;
		float bottom = this.elementPosition.Height * this.AvailableSpaceBorderBottom;
		float left = this.elementPosition.Width * this.AvailableSpaceBorderLeft;
		float right = this.elementPosition.Width * this.AvailableSpaceBorderRight;
		
		GuiElement elt;
		int count = this.Elements.size();
		int index;
		
		if(this.containerOrientation == ORIENTATION_VERTICAL) {

			// container orientation is vertical
			
			float totalHeightStrength = 0.0f;
			float unityHeight = 0.0f;
			
			for(index = 0; index < count ; index++) {
			
				elt = this.Elements.get(index);
				
				if(elt.positionForced)
					continue;
				
				totalHeightStrength += elt.GetTotalStrength(this.containerOrientation);
			}
			
			// Example: an availableHeight of 300 with strengths 1 and 2 gives a unityHeight of
			// 100; a near-zero sum keeps unityHeight at 0 instead of dividing by it.
			if(totalHeightStrength > 0.0001f)
				unityHeight = availableHeight / totalHeightStrength;
			
			float totalHeight = 0.0f;
			
			for(index = 0; index < count ; index++) {
			
				elt = this.Elements.get(index);
				
				if(elt.positionForced)
					continue;
				
				// Total stacked height of the non-forced children, used only to align the whole
				// run.
				totalHeight += elt.GetTotalHeight(unityHeight);
			}

			float curStartY;
			
			switch(this.verticalAlignment) {
			
				case VERTICAL_ALIGNMENT_TOP:
					
					curStartY = top;
					
					break;
					
				case VERTICAL_ALIGNMENT_BOTTOM:
					
					curStartY = this.elementPosition.Height - bottom - totalHeight;
					
					break;
				
				default:

					// Example: a Height of 400 with top and bottom ratios of 0.1 gives a top of 40
					// and an availableHeight of 320, so a run of 200 starts at 40 + 60 = 100.
					curStartY = top + ((availableHeight - totalHeight) * 0.5f);
					
					break;
			}
			
			for(index = 0; index < count ; index++) {

				elt = this.Elements.get(index);

				if(elt.positionForced) {
					
					// Forced children skip the strength layout and take fractions of the whole
					// container, borders included.
					float chX = this.elementPosition.Width * elt.positionForcedRatioStartX;
					float chY = this.elementPosition.Height * elt.positionForcedRatioStartY;
					float chW = this.elementPosition.Width * elt.positionForcedRatioWidth;
					float chH = this.elementPosition.Height * elt.positionForcedRatioHeight;

					// override width-height
					if(chW < 0.0f)
						chW = chH;
					else if(chH < 0.0f)
						chH = chW;

					// override x-y position
					if(elt.forcePositionX_Flag != POSITION_FLAG_NONE) {
						
						// Same border sets the left gap equal to the top gap; from the opposite
						// side, the left gap becomes the gap below the element, measured on the
						// container height.
						if(elt.forcePositionX_Flag == POSITION_FLAG_SAME_BORDER_AS_OTHER_COMPONENT)
							
							chX = chY;
						
						else if(elt.forcePositionX_Flag == POSITION_FLAG_SAME_BORDER_AS_OTHER_COMPONENT_FROM_OPPOSITE_SIDE)

							chX = this.elementPosition.Height - (chY + chH);
						
					} else if(elt.forcePositionY_Flag != POSITION_FLAG_NONE) {
						
						// The same border flag makes the top gap equal the left gap; from the opposite
						// side, it equals the gap right of the element.
						if(elt.forcePositionY_Flag == POSITION_FLAG_SAME_BORDER_AS_OTHER_COMPONENT)
							
							chY = chX;
						
						else if(elt.forcePositionY_Flag == POSITION_FLAG_SAME_BORDER_AS_OTHER_COMPONENT_FROM_OPPOSITE_SIDE)

							chY = this.elementPosition.Width - (chX + chW);
					}
					
					elt.elementPosition.Set(	this.elementPosition.X + chX, this.elementPosition.Y + chY,
												chW, chH);
					
				} else {
				
					float chW;
					// The child turns unityHeight into its own height and derives its width from
					// that height, and the alignment is then applied to each child across the
					// axis.
					float chH = elt.GetHeightValueInContainer(unityHeight);
					float curStartX;

					chW = elt.GetWidthFromHeight(chH);
					
					switch(this.horizontalAlignment) {
					
						case HORIZONTAL_ALIGNMENT_LEFT:
							
							curStartX = left;
							
							break;
							
						case HORIZONTAL_ALIGNMENT_RIGHT:
							
							curStartX = this.elementPosition.Width - right - chW;
							
							break;
						
						default:
							
							curStartX = left + ((availableWidth - chW) * 0.5f);
							
							break;
					}
					
					// The top border is added before placement, and the height plus bottom border
					// after it, so children follow one another in list order without overlapping.
					curStartY += elt.GetTopBorder(unityHeight);

					elt.elementPosition.Set(	this.elementPosition.X + curStartX, this.elementPosition.Y + curStartY, 
												chW, chH);

					curStartY += (chH + elt.GetBottomBorder(unityHeight));
				}
			}
			
		} else {
			
			// container orientation is horizontal

			float totalWidthStrength = 0.0f;
			float unityWidth = 0.0f;
			
			for(index = 0; index < count ; index++) {
			
				elt = this.Elements.get(index);

				if(elt.positionForced)
					continue;
				
				totalWidthStrength += elt.GetTotalStrength(this.containerOrientation);
			}
			
			if(totalWidthStrength > 0.0001f)
				unityWidth = availableWidth / totalWidthStrength;
			
			float totalWidth = 0.0f;
			
			for(index = 0; index < count ; index++) {
			
				elt = this.Elements.get(index);

				if(elt.positionForced)
					continue;
				
				totalWidth += elt.GetTotalWidth(unityWidth);
			}

			float curStartX;
			
			switch(this.horizontalAlignment) {
			
				case HORIZONTAL_ALIGNMENT_LEFT:
					
					curStartX = left;
					
					break;
					
				case HORIZONTAL_ALIGNMENT_RIGHT:
					
					// Example: a Width of 300, a right ratio of 0.1 and a run of 150 start the row
					// at 300 - 30 - 150 = 120.
					curStartX = this.elementPosition.Width - right - totalWidth;
					
					break;
				
				default:

					curStartX = left + ((availableWidth - totalWidth) * 0.5f);
					
					break;
			}
			
			for(index = 0; index < count ; index++) {

				elt = this.Elements.get(index);

				// Forced children use the same sizing and flag rules as in the vertical branch.
				if(elt.positionForced) {
					
					float chX = this.elementPosition.Width * elt.positionForcedRatioStartX;
					float chY = this.elementPosition.Height * elt.positionForcedRatioStartY;
					float chW = this.elementPosition.Width * elt.positionForcedRatioWidth;
					float chH = this.elementPosition.Height * elt.positionForcedRatioHeight;

					// override width-height
					if(chW < 0.0f)
						chW = chH;
					else if(chH < 0.0f)
						chH = chW;
						
					// override x-y position
					if(elt.forcePositionX_Flag != POSITION_FLAG_NONE) {
						
						if(elt.forcePositionX_Flag == POSITION_FLAG_SAME_BORDER_AS_OTHER_COMPONENT)
							
							chX = chY;
						
						else if(elt.forcePositionX_Flag == POSITION_FLAG_SAME_BORDER_AS_OTHER_COMPONENT_FROM_OPPOSITE_SIDE)

							chX = this.elementPosition.Height - (chY + chH);
						
					} else if(elt.forcePositionY_Flag != POSITION_FLAG_NONE) {
						
						if(elt.forcePositionY_Flag == POSITION_FLAG_SAME_BORDER_AS_OTHER_COMPONENT)
							
							chY = chX;
						
						else if(elt.forcePositionY_Flag == POSITION_FLAG_SAME_BORDER_AS_OTHER_COMPONENT_FROM_OPPOSITE_SIDE)

							chY = this.elementPosition.Width - (chX + chW);
					}
					
					elt.elementPosition.Set(	this.elementPosition.X + chX, this.elementPosition.Y + chY,
												chW, chH);
					
				} else {
				
					float chH;
					// Mirrors the vertical case with the axes swapped: the width comes from
					// unityWidth, the height is derived from that width, and vertical alignment is
					// applied to each child.
					float chW = elt.GetWidthValueInContainer(unityWidth);
					float curStartY;

					chH = elt.GetHeightFromWidth(chW);
					
					switch(this.verticalAlignment) {
					
						case VERTICAL_ALIGNMENT_TOP:
							
							curStartY = top;
							
							break;
							
						case VERTICAL_ALIGNMENT_BOTTOM:
							
							curStartY = this.elementPosition.Height - bottom - chH;
							
							break;
						
						default:
							
							curStartY = top + ((availableHeight - chH) * 0.5f);
							
							break;
					}

					// The left border before placement, and the width plus right border after it,
					// advance curStartX along the row.
					curStartX += elt.GetLeftBorder(unityWidth);
					
					elt.elementPosition.Set(	this.elementPosition.X + curStartX, this.elementPosition.Y + curStartY, 
												chW, chH);

					curStartX += (chW + elt.GetRightBorder(unityWidth));
				}
			}
		}
		
		// then update the child containers' elements
		for(index = 0; index < count ; index++) {

			elt = this.Elements.get(index);
			
			// This runs only after every child has its bounds, because a nested container lays out
			// its own children from its elementPosition.
			if(elt instanceof GuiContainer) {
				
				GuiContainer container = (GuiContainer)elt;
			
				container.CalculateElementsPosition();
			}
		}
	}
	
	public void Render (GUI gui, GL11 gl) {

		// Texturing is enabled before the background and the children, which draw bound textures.
		gl.glEnable(GL11.GL_TEXTURE_2D);
		
		// The background is drawn first so that the children appear over it, and its tint is reset
		// to white afterwards so the children are not tinted.
		if(this.texture != null) {
			
			gui.mGuiQuad.SetPosition(this.elementPosition);
			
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

			if(col != null)
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		}

		GuiElement elt;
		int count = this.Elements.size();
		
		for(int index = 0 ; index < count ; index++) {
			
			elt = this.Elements.get(index);
			
			// A hidden element is skipped together with its whole subtree.
			if(elt.isDisplayed == false)
				continue;
			
			if(elt instanceof GuiContainer) {
				
				GuiContainer container = (GuiContainer)elt;
					
				container.Render(gui, gl);
				
			} else if(elt instanceof GuiButton) {

				GuiButton button = (GuiButton)elt;

				button.Render(gui, gl);
			}
		}
	}
}
