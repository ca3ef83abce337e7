package com.valvoza.ui.photomanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.valvoza.ui.photomanager.view.ImageCanvas;

/**
 * Draws the image of a contact that has no photo: a round tile in a colour picked by the
 * address, with the first letter of the name on it.
 */
public class LetterTileProvider {

    private static final int[] TILE_COLORS = {
        0xffdb4437, 0xffe91e63, 0xff9c27b0, 0xff673ab7, 0xff3f51b5, 0xff4285f4, 0xff039be5,
        0xff0097a7, 0xff009688, 0xff0f9d58, 0xff689f38, 0xffef6c00, 0xffff5722, 0xff757575
    };
    private static final float LETTER_TO_TILE_RATIO = 0.67f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mBounds = new Rect();

    public LetterTileProvider(Context context) {
        mPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        mPaint.setColor(Color.WHITE);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * The round tile for the contact; the letter is the first letter or digit of displayName,
     * and the colour is the same for the same address.
     */
    public Bitmap getRoundedLetterTile(ImageCanvas.Dimensions dimensions, String displayName, String address) {
        final int width = Math.max(1, dimensions.width);
        final int height = Math.max(1, dimensions.height);
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);

        final Paint tilePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tilePaint.setColor(pickColor(address != null ? address : displayName));
        canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, tilePaint);

        final Character letter = firstLetter(displayName);
        if (letter != null) {
            final String text = String.valueOf(Character.toUpperCase(letter));
            mPaint.setTextSize(dimensions.scale * LETTER_TO_TILE_RATIO * Math.min(width, height));
            mPaint.getTextBounds(text, 0, 1, mBounds);
            canvas.drawText(text, width / 2f, height / 2f + mBounds.height() / 2f, mPaint);
        }
        return bitmap;
    }

    private static Character firstLetter(String displayName) {
        if (displayName == null) {
            return null;
        }
        for (int i = 0; i < displayName.length(); i++) {
            char c = displayName.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                return c;
            }
        }
        return null;
    }

    private static int pickColor(String key) {
        if (key == null) {
            return TILE_COLORS[TILE_COLORS.length - 1];
        }
        return TILE_COLORS[Math.abs(key.hashCode() % TILE_COLORS.length)];
    }
}
