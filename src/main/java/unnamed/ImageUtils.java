package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Colours taken from images, so the lock screen's background can match its creative.
 */
public class ImageUtils {

    /**
     * The average colour of the image's top rows (bottom rows when fromBottom), at least one row.
     */
    public static int getBackgroundColor(Bitmap bitmap, int rows, boolean fromBottom) {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int count = Math.max(1, Math.min(rows, height));
        int[] pixels = new int[width * count];
        bitmap.getPixels(pixels, 0, width, 0, fromBottom ? height - count : 0, width, count);
        long red = 0, green = 0, blue = 0;
        for (int pixel : pixels) {
            red += Color.red(pixel);
            green += Color.green(pixel);
            blue += Color.blue(pixel);
        }
        int n = Math.max(1, pixels.length);
        return Color.rgb((int) (red / n), (int) (green / n), (int) (blue / n));
    }
}
