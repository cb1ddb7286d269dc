// Stand-in for the Nokia UI API's DirectUtils, which no registry serves. Pixels in format 4444
// (one short a pixel, 0xARGB, four bits each) are drawn as an RGB image, inside the clip and
// blended by their alpha, and read from the image behind the Graphics (MicroEmulator's
// DisplayGraphics). Manipulation 0 only, as the game uses it.
package com.nokia.mid.ui;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new Direct(graphics);
    }

    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        // MicroEmulator's mutable images are opaque; the phone's keep the alpha of their colour,
        // so the image behind this one gets an ARGB buffer.
        BufferedImage buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                buffer.setRGB(x, y, argb);
            }
        }
        try {
            Field field = image.getClass().getDeclaredField("img");
            field.setAccessible(true);
            field.set(image, buffer);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("MicroEmulator's mutable image has no ARGB buffer to replace", e);
        }
        return image;
    }

    static final class Direct implements DirectGraphics {
        private final Graphics graphics;

        Direct(Graphics graphics) {
            this.graphics = graphics;
        }

        /**
         * format is ignored: pixels are always read as 4444, where the Nokia method reads them in
         * the format given.
         */
        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
                int height, int manipulation, int format) {
            // Only the part inside the clip is drawn, as on the phone.
            int left = Math.max(x, graphics.getClipX());
            int top = Math.max(y, graphics.getClipY());
            int right = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
            int bottom = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
            if (left >= right || top >= bottom) {
                return;
            }
            int w = right - left;
            int[] rgb = new int[w * (bottom - top)];
            for (int row = top; row < bottom; row++) {
                for (int col = left; col < right; col++) {
                    int p = pixels[offset + (row - y) * scanlength + col - x];
                    int a = transparency ? (p >> 12 & 0xF) * 0x11 : 0xFF;
                    rgb[(row - top) * w + col - left] =
                            a << 24 | (p >> 8 & 0xF) * 0x110000 | (p >> 4 & 0xF) * 0x1100 | (p & 0xF) * 0x11;
                }
            }
            // MicroEmulator's drawRGB neither clips nor blends, so the pixels go through an image.
            graphics.drawImage(Image.createRGBImage(rgb, w, bottom - top, transparency), left, top, Graphics.TOP | Graphics.LEFT);
        }

        /**
         * format is ignored here too: pixels always come back as 4444, whatever format the Nokia
         * method would write.
         */
        public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
            int[] rgb = new int[width * height];
            ((DisplayGraphics) graphics).getImage().getRGB(rgb, 0, width, x, y, width, height);
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int c = rgb[row * width + col];
                    pixels[offset + row * scanlength + col] =
                            (short) ((c >>> 28) << 12 | (c >> 20 & 0xF) << 8 | (c >> 12 & 0xF) << 4 | (c >> 4 & 0xF));
                }
            }
        }

        public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
            graphics.drawImage(image, x, y, anchor);
        }
    }
}
