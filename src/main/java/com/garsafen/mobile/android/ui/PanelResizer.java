package com.garsafen.mobile.android.ui;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import logging.Logger;

/**
 * 
 * Resizes a payment panel to the dimensions reported by a web view.
 * 
 */
public class PanelResizer {

	private static final String LOG_TAG = "Panel Resizer";
	
	private Handler viewAnimatorHandler;
	
	private DisplayDensity screenDetails;
	
	public PanelResizer(Handler viewAnimatorHandler, DisplayDensity screenDetails)
	{
		this.viewAnimatorHandler = viewAnimatorHandler;
		this.screenDetails = screenDetails;
	}

	/**
	 * Notifies this resizer of the desired dimensions Strings.
	 * Two real-valued Strings specifying width and height that come from a web view.
	 * Sends a message to the view animator handler.
	 * @param widthString A real-valued String.
	 * @param heightString A real-valued String.
	 */
	@JavascriptInterface
	public void reportDimensions(String widthString, String heightString)
	{
		Logger.debug(LOG_TAG, "Webview reported these dimensions: " + widthString + "x" + heightString);
		
		PanelDimensions scaledDimensions = getScaledPanelDimensions(widthString, heightString);
		
		// Null means the input was unparseable or out of range, and in that case no message is
		// sent.
		if (scaledDimensions != null) {
			Logger.debug(LOG_TAG, "Scaled dimensions: " + scaledDimensions.getWidth() + "x" + scaledDimensions.getHeight());
			// Message code 45 carries the scaled PanelDimensions.
			viewAnimatorHandler.obtainMessage(45, scaledDimensions).sendToTarget();			
		}
		else {
			Logger.debug(LOG_TAG, "Scaled dimensions: null");
		}
	}
	
	/**
	 * Gets the final scaled dimensions of the panel.
	 * @param width A real-valued String.
	 * @param height A real-valued String.
	 * @return A PanelDimensions object containing the scaled dimensions that the panel should be
	 * resized to. Returns null if these parameters are invalid. 
	 */
	private PanelDimensions getScaledPanelDimensions(String width, String height)
    {
        try
        {
        	double parsedWidth = Double.parseDouble(width);
        	double parsedHeight = Double.parseDouble(height);
        	
        	//Scale the panel size so it displays consistently on screens of different resolutions.
            int scaledWidth = screenDetails.scaleDimension(parsedWidth);
            int scaledHeight = screenDetails.scaleDimension(parsedHeight);
            
            PanelDimensions scaledDimensions = new PanelDimensions(scaledWidth, scaledHeight);
            
            // "NaN" parses but rounds to 0, so it is rejected here rather than by the catch.
            return dimensionsAreValid(scaledDimensions) ? scaledDimensions : null;
        }
        catch (NumberFormatException nFExc)
        {
            Logger.debug(LOG_TAG, "Webview reported invalid dimensions: " + width + "x" + height);
            return null;
        }
    }
	
	private boolean dimensionsAreValid(PanelDimensions dimensions)
	{
		int width = dimensions.getWidth();
		int height = dimensions.getHeight();
		// Bounds are exclusive. With MEDIUM_DENSITY's screen width of 320, a width of 319 passes
		// and 320 fails.
		return (width > 0 && width < screenDetails.getScreenWidth() &&
				height > 0 && height < screenDetails.getScreenHeight());
	}
}
