import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator with no window, once for each test JVM, and drives it as a
 * user would: keys pressed on its canvas, screens read from its state.
 */
final class Emulator {
	static DoomsDay_N40_128_160 midlet;

	static void start() {
		if (midlet == null) {
			Headless.main(new String[] { "--appclassloader", "system", "DoomsDay_N40_128_160" });
			midlet = (DoomsDay_N40_128_160) MIDletBridge.getCurrentMIDlet();
		}
	}

	/** Starts the MIDlet if need be and leaves the main menu on screen, its first item selected. */
	static void mainMenu() {
		start();
		waitUntil(() -> GameCanvas.screenState != 8);
		if (GameCanvas.screenState == 11) {
			key(-6); // leaves a round through its pause menu, which lets go of the round's images
		}
		if (GameCanvas.screenState == 7) {
			press(Canvas.FIRE);
		}
		set(midlet.canvas, "mainMenuIndex", Integer.valueOf(0));
		GameCanvas.screenState = 0;
		Display.getDisplay(midlet).setCurrent(midlet.canvas);
		waitUntil(() -> GameCanvas.transitionTimer == 0 && midlet.canvas.isShown());
	}

	/** Starts level 1's first round from the main menu, through the story and level select. */
	static GameLoop play() {
		mainMenu();
		open(0);
		waitUntil(() -> GameCanvas.transitionTimer == 0);
		press(Canvas.FIRE);
		set(midlet.canvas, "cornerIndex", Integer.valueOf(0));
		press(Canvas.FIRE);
		return running();
	}

	/** The game's engine, once its thread is counting the round's time. */
	static GameLoop running() {
		GameLoop engine = (GameLoop) get(get(midlet.canvas, "renderer"), "engine");
		waitUntil(() -> engine.elapsedTime > 0);
		return engine;
	}

	/** Moves the main menu's underline down to item and fires it. */
	static void open(int item) {
		for (int i = 0; i < item; i++) {
			press(Canvas.DOWN);
		}
		press(Canvas.FIRE);
	}

	/** Presses the key of a game action (Canvas.UP, FIRE, ...) on the canvas. */
	static void press(int action) {
		key(midlet.canvas.getKeyCode(action));
	}

	static void key(final int code) {
		onEventThread(() -> midlet.canvas.keyPressed(code));
	}

	/** Runs action on the emulator's event thread, where it delivers keys and commands, and waits for it. */
	static void onEventThread(Runnable action) {
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(() -> {
			try {
				action.run();
			} finally {
				done.countDown();
			}
		});
		try {
			assertTrue("timed out", done.await(10, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for the given number of frames to be painted. */
	static void frames(int count) {
		try {
			Thread.sleep(80L * count + 40);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Presses the screen's command of that label, as its soft key does; the screen must show it. */
	static void command(Displayable screen, String label) {
		try {
			Method commands = Displayable.class.getDeclaredMethod("getCommands");
			commands.setAccessible(true);
			Vector shown = (Vector) commands.invoke(screen);
			for (int i = 0; i < shown.size(); i++) {
				Command command = (Command) shown.elementAt(i);
				if (command.getLabel().equals(label)) {
					CommandListener listener = (CommandListener) get(screen, "listener", Displayable.class);
					onEventThread(() -> listener.commandAction(command, screen));
					return;
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		fail(label + " is not on the screen");
	}

	static Object get(Object owner, String name) {
		return get(owner, name, owner.getClass());
	}

	static Object get(Object owner, String name, Class type) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object owner, String name, Object value) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(owner, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
