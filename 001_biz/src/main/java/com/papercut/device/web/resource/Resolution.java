package com.papercut.device.web.resource;

/**
 * The screen size of a device's browser, in pixels.
 */
public final class Resolution {

    public final int width;
    public final int height;

    public Resolution(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
