/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. The renderer extension
 * is not rebuilt: setARGBColor sets the Graphics colour from the RGB part and leaves out the alpha.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void setARGBColor(int argbColor) {
                g.setColor(argbColor & 0xFFFFFF);
            }
        };
    }
}
