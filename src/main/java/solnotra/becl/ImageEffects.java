package solnotra.becl;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.function.UnaryOperator;

/**
 * Image transforms used by the image object's transform_* commands. Each method leaves the given
 * image untouched and returns a new one. Alpha is kept, and the result has the same image type as
 * the source where that type can be created directly (so a JPEG stays writable as JPEG); indexed
 * and custom types give an ARGB result.
 *
 *
 */
public class ImageEffects {

    /**
     * Creates an empty image of the given size whose type follows the source image.
     */
    private static BufferedImage CreateCompatibleImage(BufferedImage source, int width, int height) {
        int type = source.getType();
        if (type == BufferedImage.TYPE_CUSTOM || type == BufferedImage.TYPE_BYTE_INDEXED || type == BufferedImage.TYPE_BYTE_BINARY) {
            type = BufferedImage.TYPE_INT_ARGB;
        }
        return new BufferedImage(width, height, type);
    }

    private static int Clamp(double v) {
        final int i = (int) Math.round(v);
        if (i < 0) {
            return 0;
        }
        if (i > 255) {
            return 255;
        }
        return i;
    }

    /**
     * Applies a colour function to every pixel. The function gets and returns red, green and blue
     * in an int[3]; alpha is kept.
     */
    private static BufferedImage MapPixels(BufferedImage image, UnaryOperator<int[]> colour) {
        final int w = image.getWidth();
        final int h = image.getHeight();
        final BufferedImage out = CreateCompatibleImage(image, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                final int argb = image.getRGB(x, y);
                final int[] c = colour.apply(new int[]{(argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF});
                out.setRGB(x, y, (argb & 0xFF000000) | (Clamp(c[0]) << 16) | (Clamp(c[1]) << 8) | Clamp(c[2]));
            }
        }
        return out;
    }

    /**
     * Converts an image to shades of grey. Each pixel takes its luminance
     * (0.299 red + 0.587 green + 0.114 blue) in all three channels.
     *
     * @param image The image to convert.
     * @return A new greyscale image of the same size.
     */
    public static BufferedImage GreyscaleImage(BufferedImage image) {
        return MapPixels(image, c -> {
            final int grey = Clamp(0.299 * c[0] + 0.587 * c[1] + 0.114 * c[2]);
            return new int[]{grey, grey, grey};
        });
    }

    /**
     * Gives an image a sepia tone using the usual sepia weights, each channel capped at 255.
     *
     * @param image The image to convert.
     * @return A new sepia image of the same size.
     */
    public static BufferedImage SepiaImage(BufferedImage image) {
        return MapPixels(image, c -> new int[]{
                Clamp(0.393 * c[0] + 0.769 * c[1] + 0.189 * c[2]),
                Clamp(0.349 * c[0] + 0.686 * c[1] + 0.168 * c[2]),
                Clamp(0.272 * c[0] + 0.534 * c[1] + 0.131 * c[2])});
    }

    /**
     * Inverts the colour of every pixel: each of red, green and blue becomes 255 minus its value.
     * Alpha is not inverted.
     *
     * @param image The image to invert.
     * @return A new inverted image of the same size.
     */
    public static BufferedImage InvertImageColour(BufferedImage image) {
        return MapPixels(image, c -> new int[]{255 - c[0], 255 - c[1], 255 - c[2]});
    }

    /**
     * Scales an image to the given size with bilinear interpolation.
     *
     * @param image  The image to resize.
     * @param width  The new width in pixels, at least 1.
     * @param height The new height in pixels, at least 1.
     * @return A new image of the given size.
     */
    public static BufferedImage ResizeImage(BufferedImage image, int width, int height) {
        final BufferedImage out = CreateCompatibleImage(image, width, height);
        final Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        return out;
    }

    /**
     * Rotates an image clockwise by the given number of degrees about its centre. The result is
     * sized to hold the whole rotated image, so a quarter turn swaps width and height; uncovered
     * corners are left transparent (black for types without alpha).
     *
     * @param image   The image to rotate.
     * @param degrees The angle in degrees, clockwise.
     * @return A new rotated image.
     */
    public static BufferedImage RotateImage(BufferedImage image, int degrees) {
        final double radians = Math.toRadians(degrees);
        final double sin = Math.abs(Math.sin(radians));
        final double cos = Math.abs(Math.cos(radians));
        final int w = image.getWidth();
        final int h = image.getHeight();
        final int nw = Math.max(1, (int) Math.round(w * cos + h * sin));
        final int nh = Math.max(1, (int) Math.round(h * cos + w * sin));

        final BufferedImage out = CreateCompatibleImage(image, nw, nh);
        final Graphics2D g = out.createGraphics();
        final AffineTransform at = new AffineTransform();
        at.translate((nw - w) / 2.0, (nh - h) / 2.0);
        at.rotate(radians, w / 2.0, h / 2.0);
        g.drawImage(image, at, null);
        g.dispose();
        return out;
    }
}
