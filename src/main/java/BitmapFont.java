import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Text drawn from a font strip: one row of equal cells for the characters ' ' (32) to '~' (126),
 * so a cell is the strip's width / 95 wide and its full height high. Other characters draw as
 * blanks.
 */
public final class BitmapFont {
	private static final int FIRST = 32, COUNT = 95;
	private int width, height;
	private String title = "";
	private String[] lines = new String[0];

	public BitmapFont(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public static void drawText(Graphics g, String text, int x, int y, Image font) {
		drawCenteredText(g, text, x, y, font);
	}

	public static void drawTitle(Graphics g, String text, int x, int y, Image font) {
		drawCenteredText(g, text, x, y, font);
	}

	/**
	 * Draws one line centred on x, its top at y.
	 */
	public static void drawCenteredText(Graphics g, String text, int x, int y, Image font) {
		drawLine(g, text, x - text.length() * (font.getWidth() / COUNT) / 2, y, font, Integer.MAX_VALUE);
	}

	private static void drawLine(Graphics g, String text, int x, int y, Image font, int right) {
		int cell = font.getWidth() / COUNT;
		for (int i = 0; i < text.length() && x + i * cell < right; i++) {
			int c = text.charAt(i) - FIRST;
			if (c > 0 && c < COUNT) {
				g.drawRegion(font, c * cell, 0, cell, font.getHeight(), Sprite.TRANS_NONE, x + i * cell, y, 20);
			}
		}
	}

	/**
	 * Keeps the title and the text word-wrapped into lines of at most maxChars characters.
	 */
	public void setText(String title, String text, int maxChars) {
		this.title = title;
		Vector wrapped = new Vector();
		String line = "";
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf(' ', start);
			if (end < 0) {
				end = text.length();
			}
			String word = text.substring(start, end);
			start = end + 1;
			if (word.length() == 0) {
				continue;
			}
			if (line.length() == 0) {
				line = word;
			} else if (line.length() + 1 + word.length() <= maxChars) {
				line = line + " " + word;
			} else {
				wrapped.addElement(line);
				line = word;
			}
		}
		if (line.length() > 0) {
			wrapped.addElement(line);
		}
		this.lines = new String[wrapped.size()];
		wrapped.copyInto(this.lines);
	}

	/**
	 * Draws the title at y with titleFont, then, after one blank line, the text lines lineHeight
	 * apart, all from x. Lines outside the screen are skipped.
	 */
	public void draw(Graphics g, int y, int x, int lineHeight, Image titleFont, Image textFont) {
		drawLine(g, this.title, x, y, titleFont, this.width);
		for (int i = 0; i < this.lines.length; i++) {
			int lineY = y + (i + 2) * lineHeight;
			if (lineY > -lineHeight && lineY < this.height) {
				drawLine(g, this.lines[i], x, lineY, textFont, this.width);
			}
		}
	}
}
