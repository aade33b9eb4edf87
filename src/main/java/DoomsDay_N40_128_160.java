/*
 * Serves as the MIDlet entry point and holds the static state that the other classes read and
 * write: the top-five table, player details, the score counters and the pause, grid and sound
 * flags. The constructor loads the saved score string through ScoreSubmitForm and parses it into
 * the table with loadSettings. startApp shows the GameCanvas, which then drives every screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The Main application class for game
 */
public class DoomsDay_N40_128_160 extends MIDlet {
	/**
	 * The top-five table filled by loadSettings; slot i of playerNames pairs with slot i of
	 * playerScores, and any slot the parse does not reach keeps these defaults.
	 */
	public static String[] playerNames = { "A", "B", "C", "D", "E" };
	public static int[] playerScores = { 0, 0, 0, 0, 0 };
	public static String playerName = "";
	public static String playerEmail = "";
	public static String playerCountry = "";

	/**
	 * Field initialisers run before the constructor body, so the canvas, and the forms it builds,
	 * exist before the saved scores are loaded.
	 */
	public GameCanvas canvas = new GameCanvas(this);
	public static int score, roundPoints, totalScore;
	public static boolean paused, showGrid, soundOn;

	public DoomsDay_N40_128_160() {
		ScoreSubmitForm.loadScores();
		DoomsDay_N40_128_160.loadSettings(ScoreSubmitForm.scoreTable);
	}

	public void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		// Only an unconditional request notifies the platform; both exit menu items in GameCanvas
		// pass true.
		if (unconditional) {
			notifyDestroyed();
		}
	}

	/**
	 * State 0 is the main menu in GameCanvas.
	 */
	public final void resetScreenState() {
		GameCanvas.screenState = 0;
	}

	protected void pauseApp() {
	}

	protected void startApp() throws MIDletStateChangeException {
		Display.getDisplay(this).setCurrent(canvas);
	}

	/**
	 * Example: "A@10/B*8~C^5(D)3!E#1%" yields names A to E with scores 10, 8, 5, 3 and 1. indexOf
	 * finds the first occurrence, so a name containing one of the separator characters shifts
	 * every later field.
	 */
	static void loadSettings(String temp) {
		System.out.println("temp " + temp);
		// Five name/score pairs, separated by @ / * ~ ^ ( ) ! # %
		try {
			playerNames[0] = temp.substring(0, temp.indexOf('@'));
			playerScores[0] = Integer.parseInt(temp.substring(
					temp.indexOf('@') + 1, temp.indexOf('/')));
			playerNames[1] = temp.substring(temp.indexOf('/') + 1, temp
					.indexOf('*'));
			playerScores[1] = Integer.parseInt(temp.substring(
					temp.indexOf('*') + 1, temp.indexOf('~')));
			playerNames[2] = temp.substring(temp.indexOf('~') + 1, temp
					.indexOf('^'));
			playerScores[2] = Integer.parseInt(temp.substring(
					temp.indexOf('^') + 1, temp.indexOf('(')));
			playerNames[3] = temp.substring(temp.indexOf('(') + 1, temp
					.indexOf(')'));
			playerScores[3] = Integer.parseInt(temp.substring(temp
					.indexOf(')') + 1, temp.indexOf('!')));
			playerNames[4] = temp.substring(temp.indexOf('!') + 1, temp
					.indexOf('#'));
			playerScores[4] = Integer.parseInt(temp.substring(temp
					.indexOf('#') + 1, temp.indexOf('%')));
		} catch (Exception e) {
			// A null string, a missing separator or a non-numeric score stops the parse at that
			// field: earlier slots keep their parsed values and later ones keep whatever they held
			// before.
			e.printStackTrace();
			System.out.println("Here is an exception in reading Game settings"
					+ e);
		}
	}
}
