/*
 * Immutable width and height pair, fixed at construction; the code sets no range or unit on either
 * value.
 */
package com.garsafen.mobile.android.ui;

/**
 * Width and height the panel is resized to.
 */
public final class PanelDimensions {

    private final int width;
    private final int height;

    public PanelDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }
}
