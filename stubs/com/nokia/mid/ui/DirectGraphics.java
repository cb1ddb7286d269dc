// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: pixel access to a
// Graphics in the 16-bit 4444 ARGB format. Only the members the game calls are here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height,
            int manipulation, int format);

    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
