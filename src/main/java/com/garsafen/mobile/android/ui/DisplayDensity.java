package com.garsafen.mobile.android.ui;

import android.view.ViewGroup;

/**
 * This enumeration specifies all of the screen properties we could need across the various
 * dimensions and resolutions of Android devices. 
 */
public enum DisplayDensity
{
	/**
	 * Values follow the constructor order: scaling mode, scale factor, dpi, layout width, layout
	 * height, final layout height, screen width, screen height, page width and height, text size,
	 * spinner padding left, top, right and bottom, text padding top, right and bottom.
	 */
	UNSUPPORTED_LOW_DENSITY ("unscaled", 0.8, 120, 304, 228, 208, 320, 426, 228, 171, 16, 6, 6, 6, 6, 6, 6, 6),
	UNSUPPORTED_HIGH_DENSITY("unscaled", 1.0, 240, 294, 204, 188, 320, 533, 441, 306, 17, 12, 12, 12, 12, 12, 12, 12),
	
	/**
	 * Both "unscaled" and "scaled" rows go through scaleDimension with their own factor. Here
	 * scalingMode is only returned by its getter.
	 */
	SUPPORTED_LOW_DENSITY	("scaled", 0.8, 120, 228, 171, 156, 240, 320, 228, 171, 16,  6,  6,  6,  6,  6,  6,  6),
	SUPPORTED_HIGH_DENSITY	("scaled", 1.5, 240, 441, 306, 282, 480, 800, 441, 306, 17, 12, 12, 12, 12, 12, 12, 12),

	MEDIUM_DENSITY	("scaled", 1.0, 160, 300, 207, 190, 320,  480, 300, 207, 17,  8,  8,  8,  8,  8,  8,  8),
	/**
	 * forDensity returns this only for dpi above 480. It then scales by 1.0 and limits panels to a
	 * 1000 by 1000 screen.
	 */
	UNKNOWN_EXTRA_HIGH_DENSITY("unknown", 1.0, 320, 441, 306, 234, 1000, 1000, 1000, 1000, 19, 16, 16, 16, 16, 16, 16, 16),
	EXTRA_HIGH_DENSITY ("scaled", 2.0, 320, 552, 420, 420, 720,  1280, 420, 400, 19, 16, 16, 16, 16, 16, 16, 16),
	
	/**
	 * Its dpi field is 360, yet forDensity returns it for any dpi from 321 to 480.
	 */
	EXTRA_EXTRA_HIGH_DENSITY ("scaled", 3.0, 360, 900, 621, 621, 1280,  1920, 420, 597, 21, 24, 24, 24, 24, 24, 24, 24);
	
	private String scalingMode;
	private double scaleFactor;
	private int dpi;
	private int layoutWidth;
	private int layoutHeight;
	private int finalLayoutHeight;
	private int screenWidth;
	private int screenHeight;
	private int pageWidth;
	private int pageHeight;
	private int textSize;
	private int spinnerPaddingLeft;
	private int spinnerPaddingTop;
	private int spinnerPaddingRight;
	private int spinnerPaddingBottom;
	private int textPaddingLeft;
	private int textPaddingTop;
	private int textPaddingRight;
	private int textPaddingBottom;
	
	DisplayDensity (String scalingMode, double scaleFactor, int dpi, int layoutWidth, int layoutHeight, 
			int finalLayoutHeight, int screenWidth, int screenHeight, int pageWidth, int pageHeight, int textSize, 
			int spinnerPaddingLeft, int spinnerPaddingTop, int spinnerPaddingRight, int spinnerPaddingBottom,
			int textPaddingTop, int textPaddingRight, int textPaddingBottom)
	{
		this.scalingMode = scalingMode;
		this.scaleFactor = scaleFactor;
		this.dpi = dpi;
		this.layoutWidth = layoutWidth;
		this.layoutHeight = layoutHeight;
		this.finalLayoutHeight = finalLayoutHeight;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
		this.textSize = textSize;
		this.spinnerPaddingLeft = spinnerPaddingLeft;
		this.spinnerPaddingTop = spinnerPaddingTop;
		this.spinnerPaddingRight = spinnerPaddingRight;
		this.spinnerPaddingBottom = spinnerPaddingBottom;
		// textPaddingLeft is not a constructor argument and is 0 for every constant.
		this.textPaddingLeft = 0;
		this.textPaddingTop = textPaddingTop;
		this.textPaddingRight = textPaddingRight;
		this.textPaddingBottom = textPaddingBottom;
	}
	
	/**
	 * Determines the best-matched DisplayDensity for this device's DPI level.
	 * This information is used by other classes to scale quantities consistently across the
	 * various screen resolutions that Android supports.
	 * @param dpi An integer representing the dots-per-inch value of the device screen.
	 * @param screenWidth The width of the device screen.
	 * @return an appropriate DisplayDensity object.
	 */
	
	public static DisplayDensity forDensity(int dpi, int screenWidth)
    {
    	// Checks run in rising dpi order, so each later test relies on the lower ranges being
    	// excluded. For example, dpi 120 with width 240 gives SUPPORTED_LOW_DENSITY. Dpi 240 with
    	// width 320 gives UNSUPPORTED_HIGH_DENSITY, and with width 480 gives
    	// SUPPORTED_HIGH_DENSITY.
    	if (dpi <= 120)
    	{
    	    if (screenWidth < 320) {
    	        return SUPPORTED_LOW_DENSITY;
    	    }
    	    else {
    	        return UNSUPPORTED_LOW_DENSITY;
    	    }
    	}
    	if (dpi <= 160)   return MEDIUM_DENSITY;
    	if (dpi <= 240)
    	{
    	    if (screenWidth < 480) {
    	        return UNSUPPORTED_HIGH_DENSITY;
    	    }
    	    else {
    	        return SUPPORTED_HIGH_DENSITY;
    	    }
    	}
    	if (dpi <= 320)   return EXTRA_HIGH_DENSITY;
    	if (dpi <= 480)   return EXTRA_EXTRA_HIGH_DENSITY;
    	return UNKNOWN_EXTRA_HIGH_DENSITY;
    }
	
	/**
	 * Supplies the correct layout parameters for a significant panel in the payment flow.
	 * @param panelType A PanelType enumeration specifying the panel to be displayed.
	 * @return A ViewGroup.LayoutParams with the appropriate height and width properties.
	 */
	public final ViewGroup.LayoutParams getLayoutParams(PanelType panelType)
	{
		// Only FINAL uses finalLayoutHeight, e.g. 300x190 instead of 300x207 for MEDIUM_DENSITY. A
		// null panelType throws NullPointerException.
		switch (panelType) {
		case PAYMENT_PANEL:
		case PROGRESS_INTERRUPTION_DIALOG:
			return new ViewGroup.LayoutParams(layoutWidth, layoutHeight);
		case FINAL:
			return new ViewGroup.LayoutParams(layoutWidth, finalLayoutHeight);
		default:
			return new ViewGroup.LayoutParams(layoutWidth, layoutHeight);
		}
	}
	
	/**
	 * Supplies correct layout parameters for the default (minimum) size of a panel in the
	 * payment flow.
	 * @return A ViewGroup.LayoutParams with appropriate dimensions.
	 */
	public final ViewGroup.LayoutParams getDefaultLayoutParams()
	{
		return new ViewGroup.LayoutParams(layoutWidth, layoutHeight);
	}
	
	public final int getDpi() {
		return dpi;
	}

	public final int getLayoutWidth() {
		return layoutWidth;
	}

	public final int getLayoutHeight() {
		return layoutHeight;
	}

	public final int getScreenWidth() {
		return screenWidth;
	}

	public final String getScalingMode() {
		return scalingMode;
	}

	public final int getScreenHeight() {
		return screenHeight;
	}

	public final int getPageWidth() {
		return pageWidth;
	}

	public final int getPageHeight() {
		return pageHeight;
	}

	public final int getTextSize() {
		return textSize;
	}

	public final int getSpinnerPaddingLeft() {
		return spinnerPaddingLeft;
	}

	public final int getSpinnerPaddingTop() {
		return spinnerPaddingTop;
	}

	public final int getSpinnerPaddingRight() {
		return spinnerPaddingRight;
	}

	public final int getSpinnerPaddingBottom() {
		return spinnerPaddingBottom;
	}

	public final int getTextPaddingLeft() {
		return textPaddingLeft;
	}

	public final int getTextPaddingTop() {
		return textPaddingTop;
	}

	public final int getTextPaddingRight() {
		return textPaddingRight;
	}

	public final int getTextPaddingBottom() {
		return textPaddingBottom;
	}

	/**
	 * Scales a dimension using the scale factor of this DisplayDensity.
	 * @param rawDimensionParameter A raw dimension value in pixels.
	 * @return An integer representing the raw parameter multiplied by the scale factor and rounded.
	 */
	public final int scaleDimension(double rawDimensionParameter)
	{
		// Math.round rounds halves up. For example, 101 at factor 1.5 gives 151.5, which becomes
		// 152.
		return (int) Math.round(rawDimensionParameter * scaleFactor);
	}
}
