import javax.microedition.lcdui.Graphics;

/**
 * Clip rectangles as {x, y, width, height}.
 */
public final class ClipHelper {
	private ClipHelper() {
	}

	/**
	 * Returns the overlap of the two rectangles. Rectangles that do not overlap give a width or
	 * height of 0.
	 */
	public static int[] intersectClip(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
		int left = Math.max(x, x2);
		int top = Math.max(y, y2);
		int right = Math.min(x + w, x2 + w2);
		int bottom = Math.min(y + h, y2 + h2);
		return new int[] { left, top, Math.max(0, right - left), Math.max(0, bottom - top) };
	}

	public static void applyClip(Graphics g, int[] clip) {
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
	}
}
