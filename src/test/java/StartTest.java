/*
 * Follows start-up of a new MIDlet: the loading screen (8) lowers transitionTimer while it loads,
 * the intro (7) starts its music, and fire opens the main menu (0) and closes the music player.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {
	@Test
	public void loadingBarThenIntroWithMusicThenFireOpensMainMenu() {
		Emulator.start();
		assertEquals(8, GameCanvas.screenState);
		Emulator.waitUntil(() -> GameCanvas.transitionTimer < 15);
		assertEquals("the bar fills while loading", 8, GameCanvas.screenState);
		Emulator.waitUntil(() -> GameCanvas.screenState == 7);
		assertEquals(0, GameCanvas.transitionTimer);
		Player music = (Player) Emulator.get(Emulator.midlet.canvas, "music");
		Emulator.waitUntil(() -> music.getState() == Player.STARTED);
		Emulator.press(Canvas.FIRE);
		assertEquals(0, GameCanvas.screenState);
		assertEquals(Player.CLOSED, music.getState());
	}
}
