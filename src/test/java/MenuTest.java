/*
 * Drives the main menu as a player would: the underline wrapping at both ends, the story and level
 * select leading into a round, the two-page instructions and about screens, and the sound item
 * whose label is shared with the pause menu. Each test starts from the main menu with item 0
 * selected.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
	@Before
	public void mainMenu() {
		Emulator.mainMenu();
	}

	private static int menuIndex() {
		return ((Integer) Emulator.get(Emulator.midlet.canvas, "mainMenuIndex")).intValue();
	}

	@Test
	public void upAndDownWrapAtBothEnds() {
		// Up from item 0 wraps to the last item, 6; up gives 5, then two downs go 6 and back to 0.
		Emulator.press(Canvas.UP);
		assertEquals(6, menuIndex());
		Emulator.press(Canvas.UP);
		assertEquals(5, menuIndex());
		Emulator.press(Canvas.DOWN);
		Emulator.press(Canvas.DOWN);
		assertEquals(0, menuIndex());
	}

	@Test
	public void storyThenLevelSelectStartsOnlyAnUnlockedCorner() {
		Emulator.open(0);
		assertEquals(3, GameCanvas.screenState);
		Emulator.press(Canvas.FIRE);
		assertEquals("fire waits for the story's slide", 3, GameCanvas.screenState);
		Emulator.waitUntil(() -> GameCanvas.transitionTimer == 0);
		Emulator.press(Canvas.FIRE);
		assertEquals(5, GameCanvas.screenState);
		assertEquals(0, GameCanvas.unlockedLevel);
		// The corners form a 2 by 2 grid, 0 and 1 on top, 2 and 3 below; a move off an edge leaves
		// the index unchanged, as each repeated move shows.
		int[] moves = { Canvas.RIGHT, Canvas.RIGHT, Canvas.DOWN, Canvas.DOWN, Canvas.LEFT, Canvas.UP, Canvas.UP };
		int[] corners = { 1, 1, 3, 3, 2, 0, 0 };
		for (int i = 0; i < moves.length; i++) {
			Emulator.press(moves[i]);
			assertEquals(corners[i], ((Integer) Emulator.get(Emulator.midlet.canvas, "cornerIndex")).intValue());
		}
		Emulator.press(Canvas.RIGHT);
		Emulator.press(Canvas.FIRE);
		assertEquals("a masked corner can't be started", 5, GameCanvas.screenState);
		Emulator.press(Canvas.LEFT);
		Emulator.press(Canvas.FIRE);
		assertEquals(11, GameCanvas.screenState);
		assertEquals(0, GameLoop.currentLevel);
		Emulator.running();
		// Stops the round's clock, since later tests run in this same MIDlet.
		DoomsDay_N40_128_160.paused = true;
	}

	/**
	 * Opens item, whose screen has that state; down and up move between pages 0 and 1 without
	 * wrapping, and fire returns to the main menu with pageIndex reset to 0.
	 */
	private static void twoPages(int item, int state) {
		Emulator.open(item);
		assertEquals(state, GameCanvas.screenState);
		Emulator.waitUntil(() -> GameCanvas.transitionTimer == 0);
		int[] moves = { Canvas.DOWN, Canvas.DOWN, Canvas.UP, Canvas.UP, Canvas.DOWN };
		int[] pages = { 1, 1, 0, 0, 1 };
		for (int i = 0; i < moves.length; i++) {
			Emulator.press(moves[i]);
			assertEquals(pages[i], Emulator.midlet.canvas.pageIndex);
		}
		Emulator.press(Canvas.FIRE);
		assertEquals(0, GameCanvas.screenState);
		assertEquals(0, Emulator.midlet.canvas.pageIndex);
	}

	@Test
	public void instructionsTurnBetweenTwoPagesAndFireGoesBack() {
		twoPages(1, 101);
	}

	@Test
	public void aboutTurnsBetweenTwoPagesAndFireGoesBack() {
		twoPages(5, 105);
	}

	@Test
	public void soundItemFlipsTheLabelInBothMenus() {
		String[] main = (String[]) Emulator.get(Emulator.midlet.canvas, "mainMenuItems");
		String[] pause = (String[]) Emulator.get(Emulator.midlet.canvas, "pauseMenuItems");
		Emulator.open(2);
		// Each label names what the next fire switches to, so both read "sound ON" while soundOn
		// is false; the arrays were fetched before, so the labels are replaced inside them.
		assertEquals(false, DoomsDay_N40_128_160.soundOn);
		assertEquals("sound ON", main[2]);
		assertEquals("sound ON", pause[2]);
		Emulator.press(Canvas.FIRE);
		assertEquals(true, DoomsDay_N40_128_160.soundOn);
		assertEquals("sound OFF", main[2]);
		assertEquals("sound OFF", pause[2]);
	}
}
