/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no registry serves. It
 * holds only what the game uses: a Canvas that covers the whole screen, and the key codes of its
 * left and right soft keys.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	public static final int KEY_SOFTKEY1 = -6, KEY_SOFTKEY2 = -7;

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
