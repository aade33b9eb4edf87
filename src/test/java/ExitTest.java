/*
 * Checks that the main menu's exit item and the pause menu's exit item each end the running
 * MIDlet, seen as MIDletBridge no longer reporting it as current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Before
	public void freshMidlet() {
		// With the field cleared, Emulator.start launches a new MIDlet for each test, since each
		// test here ends the one it uses.
		Emulator.midlet = null;
	}

	@Test
	public void mainMenuExitEndsTheMidlet() {
		Emulator.mainMenu();
		assertSame(Emulator.midlet, MIDletBridge.getCurrentMIDlet());
		Emulator.open(6);
		assertNotSame(Emulator.midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void pauseMenuExitGameEndsTheMidlet() {
		Emulator.play();
		Emulator.key(-6);
		assertEquals(12, GameCanvas.screenState);
		for (int i = 0; i < 4; i++) {
			Emulator.press(Canvas.DOWN);
		}
		Emulator.press(Canvas.FIRE);
		assertNotSame(Emulator.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
