package com.valvoza.ui.photomanager.view;

/**
 * A place a contact image is drawn into; it carries the size the image is made for.
 */
public interface ImageCanvas {

    /**
     * The size, in pixels, of an image to draw, and its scale.
     */
    public static class Dimensions {
        public final int width;
        public final int height;
        public final float scale;

        public Dimensions(int width, int height, float scale) {
            this.width = width;
            this.height = height;
            this.scale = scale;
        }
    }
}
