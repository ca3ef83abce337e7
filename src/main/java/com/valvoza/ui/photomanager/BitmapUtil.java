package com.valvoza.ui.photomanager;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Bitmap helpers for contact images.
 */
public class BitmapUtil {

    private BitmapUtil() {
    }

    /**
     * Scales the bitmap so it covers width x height, then cuts the centre out of it.
     */
    public static Bitmap centerCrop(Bitmap src, int width, int height) {
        final float scale = Math.max((float) width / src.getWidth(), (float) height / src.getHeight());
        final int cropWidth = Math.min(src.getWidth(), Math.round(width / scale));
        final int cropHeight = Math.min(src.getHeight(), Math.round(height / scale));
        final int x = (src.getWidth() - cropWidth) / 2;
        final int y = (src.getHeight() - cropHeight) / 2;
        Bitmap cropped = Bitmap.createBitmap(src, x, y, cropWidth, cropHeight);
        return Bitmap.createScaledBitmap(cropped, width, height, true);
    }

    /**
     * A copy of the bitmap with its corners rounded to the radius (half the width makes a circle).
     */
    public static Bitmap createRoundedCornersBitmap(Bitmap src, float radius) {
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()), radius, radius, paint);
        return result;
    }
}
