package Tools;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a bitmap in plain Java. The work is done on a copy scaled down to BITMAP_SCALE, which
 * keeps it fast enough for the main thread and widens the blur in the full-size result.
 */
public class BlurBuilder {

    private static final float BITMAP_SCALE = 0.4f;

    /**
     * Box blur passes in each direction; repeated box blurs come close to a gaussian blur.
     */
    private static final int PASSES = 2;

    /**
     * Returns a new bitmap of the same size as image, blurred with the given radius in pixels of
     * the scaled-down copy. The source bitmap is left unchanged. context is not needed for the
     * plain Java blur.
     */
    public static Bitmap blur(Context context, Bitmap image, float radius) {
        int width = Math.max(1, Math.round(image.getWidth() * BITMAP_SCALE));
        int height = Math.max(1, Math.round(image.getHeight() * BITMAP_SCALE));

        Bitmap input = Bitmap.createScaledBitmap(image, width, height, true);
        int[] pixels = new int[width * height];
        input.getPixels(pixels, 0, width, 0, 0, width, height);

        int r = Math.max(1, Math.round(radius));
        int[] buffer = new int[width * height];
        for (int i = 0; i < PASSES; i++) {
            // Each pass reads one array and writes the other, rows first, then columns
            boxBlur(pixels, buffer, width, height, r, true);
            boxBlur(buffer, pixels, width, height, r, false);
        }

        Bitmap output = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        return Bitmap.createScaledBitmap(output, image.getWidth(), image.getHeight(), true);
    }

    /**
     * Averages each pixel with its radius neighbours on either side along rows (horizontal) or
     * columns, per ARGB channel, with a running sum. Pixels past the edge repeat the edge pixel.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int step = horizontal ? 1 : width;
        int window = radius * 2 + 1;

        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * width : line;
            int last = length - 1;

            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int pixel = in[start + clamp(i, last) * step];
                a += pixel >>> 24;
                r += (pixel >> 16) & 0xFF;
                g += (pixel >> 8) & 0xFF;
                b += pixel & 0xFF;
            }

            for (int i = 0; i < length; i++) {
                out[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);

                // Slide the window: drop the pixel leaving on the left, add the one entering on the right
                int leaving = in[start + clamp(i - radius, last) * step];
                int entering = in[start + clamp(i + radius + 1, last) * step];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xFF) - ((leaving >> 16) & 0xFF);
                g += ((entering >> 8) & 0xFF) - ((leaving >> 8) & 0xFF);
                b += (entering & 0xFF) - (leaving & 0xFF);
            }
        }
    }

    private static int clamp(int index, int last) {
        return index < 0 ? 0 : (index > last ? last : index);
    }
}
