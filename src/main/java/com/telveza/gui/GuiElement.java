/*
 * Holds one GUI element's sizing rules and turns them into sizes against its GuiContainer's
 * available space. The rules are a width/height aspect ratio, a strength (the share of the parent
 * size it takes), maximum size ratios and border ratios. GetWidthValueInContainer and
 * GetHeightValueInContainer start from strength times the parent size, clamp it to the maximum,
 * then shrink it until the dimension derived through the aspect ratio also fits. The GetTotal*
 * methods add borders, which are scaled by parent size and strength. IsPushed hit-tests the
 * rectangle held in elementPosition. Without a container, every size query returns 0.
 */
package com.telveza.gui;

public class GuiElement
{
	public GuiEvent event = null;

	public GuiElement ( GuiContainer gcont, GuiEvent _event )
	{
		container = gcont;
		event = _event;
	}

	protected float ratioWidthHeight = 1.f; // The ratio of the element
	/**
	 * Fraction of the parent size this element takes; it also multiplies every border.
	 */
	protected float elementStrength = 1.f;
	/**
	 * Caps expressed as fractions of the container's available width and height, not of the parent
	 * size passed in.
	 */
	protected float maxWidthRatio = 1.f,
		maxHeightRatio = 1.f;
	protected float borderTopRatio = 0.f, borderBottomRatio = 0.f,
		borderLeftRatio = 0.f, borderRightRatio = 0.f;

	public boolean isDisplayed = true;

	public GuiQuadPosition elementPosition = new GuiQuadPosition();

	public static final int POSITION_FLAG_NONE = 0;
	public static final int POSITION_FLAG_SAME_BORDER_AS_OTHER_COMPONENT = 1;
	public static final int POSITION_FLAG_SAME_BORDER_AS_OTHER_COMPONENT_FROM_OPPOSITE_SIDE = 2;

	/**
	 * Set together by SetPositionForced, which also raises positionForced.
	 */
	public float positionForcedRatioStartX = 0.f,
		positionForcedRatioStartY = 0.f,
		positionForcedRatioWidth = 0.f, positionForcedRatioHeight = 0.f;
	public boolean positionForced = false;
	public int forcePositionX_Flag = POSITION_FLAG_NONE,
		forcePositionY_Flag = POSITION_FLAG_NONE;

	public void SetPositionForced ( float startX, float startY, float width, float height )
	{
		positionForced = true;
		positionForcedRatioStartX = startX;
		positionForcedRatioStartY = startY;
		positionForcedRatioWidth = width;
		positionForcedRatioHeight = height;
	}

	/**
	 * The inequalities are strict, so a point exactly on an edge misses: with X=10 and Width=20,
	 * x=10 and x=30 both return false.
	 */
	public boolean IsPushed ( float x, float y )
	{
		return x > elementPosition.X && x < elementPosition.X + elementPosition.Width &&
			y > elementPosition.Y && y < elementPosition.Y + elementPosition.Height;
	}

	protected GuiContainer container;

	public void SetRatioWidthHeight ( float value )
	{
		ratioWidthHeight = value;
	}

	public void SetBorderRatio ( float left, float right, float top, float bottom )
	{
		borderLeftRatio = left;
		borderRightRatio = right;
		borderTopRatio = top;
		borderBottomRatio = bottom;
	}

	public void SetStrength ( float value )
	{
		elementStrength = value;
	}

	public void SetMaxSizeRatio ( float w, float h )
	{
		maxWidthRatio = w;
		maxHeightRatio = h;
	}

	/**
	 * With strength 0.5 and borders 0.1 and 0.1, the result is 0.5 + 0.2*0.5 = 0.6.
	 */
	public float GetTotalStrength ( int orientation )
	{
		// The vertical orientation stacks elements vertically, so top and bottom borders count
		if ( orientation == GuiContainer.ORIENTATION_VERTICAL )
			return elementStrength + ( borderTopRatio + borderBottomRatio ) * elementStrength;
		else
			return elementStrength + ( borderLeftRatio + borderRightRatio ) * elementStrength;
	}

	/**
	 * The border part equals GetTopBorder plus GetBottomBorder for the same parentHeight.
	 */
	public float GetTotalHeight ( float parentHeight )
	{
		return GetHeightValueInContainer ( parentHeight ) + ( borderTopRatio + borderBottomRatio ) * parentHeight * elementStrength;
	}

	public float GetTotalWidth ( float parentWidth )
	{
		return GetWidthValueInContainer ( parentWidth ) + ( borderLeftRatio + borderRightRatio ) * parentWidth * elementStrength;
	}

	/**
	 * Worked case: parentWidth 200, strength 0.5 gives 100; ratio 2 makes the height 50; an
	 * available height of 40 cuts the width to 80 (height 40); top and bottom borders of 0.1 leave
	 * 40 - 8 = 32, so the result is 64.
	 */
	public float GetWidthValueInContainer ( float parentWidth )
	{
		if ( container == null )
			return 0.f;

		float res; // The width that will be returned
		float recalc;

		// Caps come from the container's available space, whatever parentWidth was passed.
		float containerHeight = container.GetAvailableSpaceHeight();
		float mh = containerHeight * maxHeightRatio;

		float containerWidth = container.GetAvailableSpaceWidth();
		float mw = containerWidth * maxWidthRatio;

		res = elementStrength * parentWidth;

		if ( res > mw )
			res = mw;

		if ( ratioWidthHeight > 0.f )
		{
			recalc = res / ratioWidthHeight;

			if ( recalc > mh )
			{
				res = mh * ratioWidthHeight;
				recalc = res / ratioWidthHeight;
			}

			// This border reduction uses the container height without strength, unlike
			// GetTopBorder and GetBottomBorder.
			containerHeight = container.GetAvailableSpaceHeight();
			float maxcontainerh = containerHeight - ( borderTopRatio + borderBottomRatio ) * containerHeight;

			if ( recalc > maxcontainerh )
				res = maxcontainerh * ratioWidthHeight;
		}

		return res;
	}

	/**
	 * Example: height 50 with ratio 2 gives 100; a container width of 300 with maxWidthRatio 0.25
	 * caps it at 75.
	 */
	public float GetWidthFromHeight ( float height )
	{
		if ( container == null )
			return 0.f;

		float res = 0.f;

		float containerWidth = container.GetAvailableSpaceWidth();

		if ( ratioWidthHeight <= 0.f )
		{
			res = containerWidth;
		} else {
			res = height * ratioWidthHeight;

			if ( res > containerWidth )
				res = containerWidth;
		}

		float mw = containerWidth * maxWidthRatio;

		if ( res > mw )
			res = mw;

		return res;
	}

	/**
	 * Mirror of GetWidthFromHeight: width 100 with ratio 2 gives 50, which is then capped by the
	 * container height and by maxHeightRatio.
	 */
	public float GetHeightFromWidth ( float width )
	{
		if ( container == null )
			return 0.f;

		float res = 0.f;

		float containerHeight = container.GetAvailableSpaceHeight();

		if ( ratioWidthHeight <= 0 )
		{
			res = containerHeight;
		} else {
			res = width / ratioWidthHeight;

			if ( res > containerHeight )
				res = containerHeight;
		}

		float mh = containerHeight * maxHeightRatio;

		if ( res > mh )
			res = mh;

		return res;
	}

	/**
	 * Same steps as GetWidthValueInContainer with the axes swapped; the width derived here is
	 * height times ratio.
	 */
	public float GetHeightValueInContainer ( float parentHeight )
	{
		if ( container == null )
			return 0.f;

		float res; // The height that will be returned
		float recalc;

		float containerHeight = container.GetAvailableSpaceHeight();
		float mh = containerHeight * maxHeightRatio;

		float containerWidth = container.GetAvailableSpaceWidth();
		float mw = containerWidth * maxWidthRatio;

		res = elementStrength * parentHeight;

		if ( res > mh )
			res = mh;

		if ( ratioWidthHeight > 0 )
		{
			recalc = res * ratioWidthHeight;

			if ( recalc > mw )
			{
				res = mw / ratioWidthHeight;
				recalc = res * ratioWidthHeight;
			}

			containerWidth = container.GetAvailableSpaceWidth();
			float maxcontainerw = containerWidth - ( borderLeftRatio + borderRightRatio ) * containerWidth;

			if ( recalc > maxcontainerw )
				res = maxcontainerw / ratioWidthHeight;
		}

		return res;
	}

	/**
	 * Example: a ratio of 0.1, parentHeight 400 and strength 0.5 give 20.
	 */
	public float GetTopBorder ( float parentHeight )
	{
		return borderTopRatio * parentHeight * elementStrength;
	}

	public float GetBottomBorder ( float parentHeight )
	{
		return borderBottomRatio * parentHeight * elementStrength;
	}

	public float GetLeftBorder ( float parentWidth )
	{
		return borderLeftRatio * parentWidth * elementStrength;
	}

	public float GetRightBorder ( float parentWidth )
	{
		return borderRightRatio * parentWidth * elementStrength;
	}
};
