/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the member the
 * game calls.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    /** Sets the colour of the following drawing calls, alpha in the top byte. */
    void setARGBColor(int argbColor);
}
