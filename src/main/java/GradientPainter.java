import javax.microedition.lcdui.Graphics;

public final class GradientPainter {
	private GradientPainter() {
	}

	/**
	 * Fills the rectangle row by row with a vertical blend from colors[0] (0xRRGGBB) at the top
	 * to colors[1] at the bottom. Orientation 0, vertical, is the only one drawn.
	 */
	public static void drawGradient(Graphics g, int x, int y, int w, int h, int[] colors, int orientation) {
		int last = Math.max(1, h - 1);
		for (int i = 0; i < h; i++) {
			int red = blend(colors[0] >> 16 & 0xff, colors[1] >> 16 & 0xff, i, last);
			int green = blend(colors[0] >> 8 & 0xff, colors[1] >> 8 & 0xff, i, last);
			int blue = blend(colors[0] & 0xff, colors[1] & 0xff, i, last);
			g.setColor(red, green, blue);
			g.drawLine(x, y + i, x + w - 1, y + i);
		}
	}

	private static int blend(int from, int to, int step, int steps) {
		return from + (to - from) * step / steps;
	}
}
