/*
 * Draws a bitmap into a new one that is larger by the margin on every side, with its corners
 * rounded by the given radius. The new bitmap is then set on the view.
 */
package com.veldavex.sdk.utils.display;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.ImageView;

/**
 * Shows a loaded bitmap with rounded corners, inset by a margin.
 */
public class RoundedCornerDisplayer {
    private final int cornerRadius;
    private final int margin;

    public RoundedCornerDisplayer(int cornerRadiusPixels, int marginPixels) {
        this.cornerRadius = cornerRadiusPixels;
        this.margin = marginPixels;
    }

    public void display(Bitmap bitmap, ImageView imageView) {
        // A 100x80 bitmap with margin 4 gives a 108x88 result, and the border stays transparent.
        Bitmap rounded = Bitmap.createBitmap(bitmap.getWidth() + 2 * margin, bitmap.getHeight() + 2 * margin, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        Canvas canvas = new Canvas(rounded);
        // Shifts drawing by the margin so the rounded rectangle, filled from the shader, lines up
        // with the unscaled source.
        canvas.translate(margin, margin);
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), cornerRadius, cornerRadius, paint);
        imageView.setImageBitmap(rounded);
    }
}
