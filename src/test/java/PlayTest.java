/*
 * Plays level 1's first round in the emulator and checks digit keys, lives and building slots, the
 * damage sound, game over, the ends of rounds and levels, and pausing. Bombs are written straight
 * into the engine's lanes while holding its lock, since its thread reads them each frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {
	private GameLoop engine;

	@Before
	public void playLevelOne() {
		DoomsDay_N40_128_160.soundOn = true;
		engine = Emulator.play();
		// No new bombs: each test places its own.
		synchronized (engine) {
			Emulator.set(engine, "spawnCountdown", Integer.valueOf(100000));
			// A lane whose digit is 0 holds no bomb, which the waits on lanes[..][1] == 0 below
			// rely on.
			engine.lanes = new int[15][2];
		}
	}

	/**
	 * Packs x from bit 20 up, y from bit 8 and speed from bit 4 into the lane's first word: x 5, y
	 * 110, speed 1 gives 5242880 + 28160 + 16 = 5271056. The second word is the digit to press.
	 */
	private void bomb(int lane, int x, int y, int speed, int digit) {
		synchronized (engine) {
			engine.lanes[lane][0] = x << 20 | y << 8 | speed << 4;
			engine.lanes[lane][1] = digit;
		}
	}

	/**
	 * Waits until the engine has taken the key from pendingKey, so the asserts that follow see its
	 * effect.
	 */
	private void key(int code) {
		Emulator.key(code);
		Emulator.waitUntil(() -> ((Integer) Emulator.get(engine, "pendingKey")).intValue() == 0);
	}

	/** Drops a bomb onto level 1's first building slot. */
	private void damage() {
		bomb(0, 5, 110, 1, 2);
		Emulator.waitUntil(() -> engine.lanes[0][1] == 0);
	}

	private void pauseMenu(int item) {
		Emulator.key(-6);
		assertEquals(12, GameCanvas.screenState);
		assertTrue(DoomsDay_N40_128_160.paused);
		// Reset so that item counts downs from the first entry, whatever the menu last held.
		Emulator.set(Emulator.midlet.canvas, "pauseMenuIndex", Integer.valueOf(0));
		for (int i = 0; i < item; i++) {
			Emulator.press(Canvas.DOWN);
		}
		Emulator.press(Canvas.FIRE);
	}

	/**
	 * Passes once the round's clock is more than 200 ms past its current value, showing the round
	 * runs again.
	 */
	private void goesOn() {
		long time = engine.elapsedTime;
		Emulator.waitUntil(() -> engine.elapsedTime > time + 200);
	}

	@Test
	public void digitKeyBlowsUpOnlyTheBombOfThatDigit() {
		bomb(0, 50, 20, 0, 3);
		key(Canvas.KEY_NUM4);
		assertEquals(3, engine.lanes[0][1]);
		// The wrong digit leaves the bomb and scores nothing, yet still counts as a key press,
		// hence keyPresses 2 with hits 1.
		assertEquals(0, DoomsDay_N40_128_160.roundPoints);
		key(Canvas.KEY_NUM3);
		assertEquals(0, engine.lanes[0][1]);
		assertEquals(10, DoomsDay_N40_128_160.roundPoints);
		assertEquals(1, engine.hits);
		assertEquals(2, engine.keyPresses);
	}

	@Test
	public void zeroKeyTakesTheBonusBombAndClearsEveryBomb() {
		bomb(0, 20, 20, 0, 5);
		bomb(1, 60, 30, 0, 10);
		bomb(2, 90, 40, 0, 7);
		key(Canvas.KEY_NUM0);
		for (int i = 0; i < 3; i++) {
			assertEquals(0, engine.lanes[i][1]);
		}
		// Three bombs at 10 points each, as one hit scored 10 above.
		assertEquals(30, DoomsDay_N40_128_160.roundPoints);
	}

	@Test
	public void bombReachingTheCityCostsALifeAndASlotWithTheDamageSound() {
		Player sound = (Player) Emulator.get(engine, "damageSound");
		assertEquals(Player.PREFETCHED, sound.getState());
		damage();
		assertEquals(40, engine.lives);
		assertEquals(3, engine.slotCounts[0]);
		assertEquals(Player.STARTED, sound.getState());
		// The round's own slotCounts drops to 3, while the level's starting count in
		// levelSlotCounts stays 4.
		assertEquals(4, GameLoop.levelSlotCounts[0][0]);
	}

	@Test
	public void soundOffStartsNoDamageSound() {
		pauseMenu(2);
		assertFalse(DoomsDay_N40_128_160.soundOn);
		// Item 2 has turned sound off; up to item 1 and fire resume the round.
		Emulator.press(Canvas.UP);
		Emulator.press(Canvas.FIRE);
		goesOn();
		damage();
		assertEquals(40, engine.lives);
		assertEquals(Player.PREFETCHED, ((Player) Emulator.get(engine, "damageSound")).getState());
	}

	@Test
	public void lastLifeEndsInGameOverAndFireOpensSubmitScore() {
		DoomsDay_N40_128_160.roundPoints = 20;
		engine.lives = 1;
		damage();
		assertTrue(engine.gameOver);
		assertEquals(20, DoomsDay_N40_128_160.score);
		damage();
		assertEquals("the round points are added once", 20, DoomsDay_N40_128_160.score);
		// Key 2 and down leave the game-over round at state 11; only fire opens submit score (9).
		Emulator.key(Canvas.KEY_NUM2);
		Emulator.press(Canvas.DOWN);
		assertEquals(11, GameCanvas.screenState);
		Emulator.press(Canvas.FIRE);
		assertEquals(9, GameCanvas.screenState);
	}

	@Test
	public void roundsEndAfterNinetySecondsAndTheFourthUnlocksTheNextLevel() throws Exception {
		synchronized (engine) {
			DoomsDay_N40_128_160.roundPoints = 30;
			engine.hits = 2;
			engine.keyPresses = 4;
			// At 89999 ms the next tick passes 90 seconds, ending the round: score becomes 30 +
			// 2*30/4 = 45 (hits times roundPoints over keyPresses added on) and totalScore 45 +
			// 90/4 = 67.
			engine.elapsedTime = 89999;
		}
		Emulator.waitUntil(() -> engine.finished);
		Emulator.waitUntil(() -> ((Integer) Emulator.get(Emulator.get(Emulator.midlet.canvas, "renderer"), "slideStep")).intValue() == 10);
		assertEquals(30 + 2 * 30 / 4, DoomsDay_N40_128_160.score);
		assertEquals(45 + 2 * 45 / 4, DoomsDay_N40_128_160.totalScore);
		for (int round = 1; round < 4; round++) {
			// Fire starts rounds 1 to 3 of the same level; setting 90001 ends each one at once.
			Emulator.press(Canvas.FIRE);
			assertEquals(round, GameLoop.round);
			assertFalse(engine.finished);
			assertEquals(0, GameLoop.currentLevel);
			synchronized (engine) {
				engine.elapsedTime = 90001;
			}
			Emulator.waitUntil(() -> engine.finished);
		}
		// After the fourth round, fire moves to level 1 with its lives from levelLimits and writes
		// the unlocked level to record 2.
		Emulator.press(Canvas.FIRE);
		assertEquals(1, GameLoop.currentLevel);
		assertEquals(GameLoop.levelLimits[1], engine.lives);
		assertEquals(1, RecordStorage.readRecordInt("DoomsDay", 2));
		Emulator.mainMenu();
		Emulator.open(0);
		Emulator.waitUntil(() -> GameCanvas.transitionTimer == 0);
		Emulator.press(Canvas.FIRE);
		// Corner 1, refused before the unlock, now starts level 1.
		Emulator.press(Canvas.RIGHT);
		Emulator.press(Canvas.FIRE);
		assertEquals(11, GameCanvas.screenState);
		assertEquals(1, GameLoop.currentLevel);
	}

	@Test
	public void lastRoundOfTheLastLevelEndsOnlyByGameOver() {
		synchronized (engine) {
			engine.loadLevel(3);
			GameLoop.round = 15;
			// Level 3's round 15 is at 95000 ms, past 90 seconds, yet after four frames it has not
			// finished.
			engine.elapsedTime = 95000;
		}
		Emulator.frames(4);
		assertFalse(engine.finished);
	}

	@Test
	public void rightSoftKeyPausesAndResumes() {
		Emulator.key(-7);
		assertTrue(DoomsDay_N40_128_160.paused);
		// Three frames let the engine take in the pause before its clock is read.
		Emulator.frames(3);
		long time = engine.elapsedTime;
		Emulator.frames(15);
		assertEquals(time, engine.elapsedTime);
		Emulator.key(-7);
		assertFalse(DoomsDay_N40_128_160.paused);
		goesOn();
		// frames(15) slept 80*15 + 40 = 1240 ms, so a clock under time + 1000 proves the pause was
		// not counted.
		assertTrue("the pause is not played time", engine.elapsedTime < time + 1000);
	}

	@Test
	public void pauseMenuContinueGoesBackToAMovingRound() {
		pauseMenu(1);
		assertEquals(11, GameCanvas.screenState);
		goesOn();
	}

	@Test
	public void pauseMenuSavesTheScoreOrStartsANewGame() {
		// Item 0 opens submit score (9); in a new round, item 3 starts a new game at the story
		// screen (3).
		pauseMenu(0);
		assertEquals(9, GameCanvas.screenState);
		engine = Emulator.play();
		pauseMenu(3);
		assertEquals(3, GameCanvas.screenState);
	}
}
