package app.panel;

import android.R;
import android.graphics.Color;

import com.garsafen.mobile.android.HandsetData;

import logging.Logger;

/**
 * The PanelStyle is a definition for the style values with which to create a
 * panel.
 */
public final class PanelStyle {

    /**
     * Stays white unless a valid background color string is given.
     */
    private int backgroundColor = Color.WHITE;
    private int textColor;
    private int spinnerStyle;

    /**
     * All nulls give white background, dark grey text and the default spinner style.
     */
    public static final PanelStyle DEFAULT = new PanelStyle(
        null, null, null);

    /**
     * Initializes a new instance.
     * 
     * @param backgroundColor The background color
     * @param textColor The text color.
     * @param spinnerStyle The spinner style.
     */
    public PanelStyle(
        final String backgroundColor,
        final String textColor,
        final String spinnerStyle) {

        if (!HandsetData.isBlank(backgroundColor)) {
            try {
                // Accepts the forms Color.parseColor takes, such as #RRGGBB or #AARRGGBB; on an
                // unknown name or a bad number the white default stays and a log line is written.
                this.backgroundColor = Color.parseColor(backgroundColor);
            } catch (IllegalArgumentException e) {
                Logger.log("Payment Panel", "Invalid Background Color [" + backgroundColor + "]");
            }
        }

        // Default to a dark text color
        this.textColor = Color.rgb(75, 75, 75);
        if (!HandsetData.isBlank(textColor)) {
            try {
                // On an unknown name or a bad number the dark grey default stays and the bad value
                // is logged.
                this.textColor = Color.parseColor(textColor);
            } catch (IllegalArgumentException e) {
                Logger.log("Payment Panel", "Invalid Text Color [" + textColor + "]");
            }
        }

        // Default spinner style attribute
        this.spinnerStyle = R.attr.progressBarStyleSmallInverse;
        // The name must be a field of android.R.attr; any reflection failure keeps the default and
        // logs.
        if (!HandsetData.isBlank(spinnerStyle)) {
            try {
                // Look up the named style attribute in android.R.attr
                this.spinnerStyle = R.attr.class.getDeclaredField(spinnerStyle).getInt(R.attr.class);
            } catch (SecurityException e) {
                Logger.log(
                    "Payment Panel",
                    "Unable to create spinner, using default");

            } catch (NoSuchFieldException e) {
                Logger.log(
                    "Payment Panel",
                    "Unable to create spinner, using default");

            } catch (IllegalArgumentException e) {
                Logger.log(
                    "Payment Panel",
                    "Unable to create spinner, using default");
            } catch (IllegalAccessException e) {
                Logger.log(
                    "Payment Panel",
                    "Unable to create spinner, using default");
            }
        }
    }

    /**
     * The backgroundColor getter.
     * 
     * @return backgroundColor. int representation of background color.
     */
    public final int getBackgroundColor() {

        return this.backgroundColor;
    }

    /**
     * The textColor getter.
     * 
     * @return textColor. int representation of text color.
     */
    public final int getTextColor() {

        return this.textColor;
    }

    /**
     * The spinnerStyle getter.
     * 
     * @return spinnerStyle. int representation of spinner style.
     */
    public final int getSpinnerStyle() {

        return this.spinnerStyle;
    }
}
