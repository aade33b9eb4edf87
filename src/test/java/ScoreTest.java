/*
 * Runs the score screens against a local ScoreServer, reached by the emulator's HTTP connections
 * as their proxy, with the local top five reset to names A to E at 0 before each test. It covers
 * the submit form's soft keys and commands, the record store read at start-up, online submission,
 * the global scorecard, and what shows when the server is down or never answers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.net.ServerSocket;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ScoreTest {
	private ScoreServer server;

	@Before
	public void serverAndMainMenu() throws Exception {
		// Port 0 lets the system pick a free port, read back for the proxy setting.
		server = ScoreServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.server.getAddress().getPort());
		Emulator.mainMenu();
		for (int i = 0; i < 5; i++) {
			DoomsDay_N40_128_160.playerNames[i] = "ABCDE".substring(i, i + 1);
			DoomsDay_N40_128_160.playerScores[i] = 0;
		}
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The submit-score screen after a game that scored score, then the soft key pressed there. */
	private static ScoreSubmitForm submit(int score, int softKey, String name) {
		// State 9 is the submit-score screen: the left soft key (-6) submits online, the right
		// (-7) saves only locally, as the tests below show.
		DoomsDay_N40_128_160.score = score;
		GameCanvas.screenState = 9;
		Emulator.key(softKey);
		Emulator.waitUntil(() -> Emulator.current() instanceof ScoreSubmitForm);
		ScoreSubmitForm form = (ScoreSubmitForm) Emulator.current();
		form.nameField.setString(name);
		form.emailField.setString("ann@example.com");
		form.countryField.setString("South Africa");
		Emulator.command(form, "OK");
		return form;
	}

	private static String text(javax.microedition.lcdui.Form form, int item) {
		return ((StringItem) form.get(item)).getText();
	}

	private static void inMainMenu() {
		Emulator.waitUntil(() -> Emulator.current() == Emulator.midlet.canvas);
		assertEquals(0, GameCanvas.screenState);
	}

	@Test
	public void noSavesANamedScoreLocallyButNotAnEmptyName() {
		ScoreSubmitForm form = submit(300, -7, "");
		Emulator.frames(2);
		assertSame("an empty name leaves the form open", form, Emulator.current());
		form.nameField.setString("Bea");
		Emulator.command(form, "OK");
		inMainMenu();
		assertEquals(300, DoomsDay_N40_128_160.playerScores[0]);
		assertEquals("Bea", DoomsDay_N40_128_160.playerNames[0]);
		// A local save sends nothing to the server.
		assertEquals(0, server.submissions.size());
		submit(200, -7, "Cy");
		// Cy's 200 takes second place where B stood, while C, D and E stay.
		assertEquals(Arrays.asList("Bea", "Cy", "C", "D", "E"), Arrays.asList(DoomsDay_N40_128_160.playerNames));
		GameCanvas.screenState = 9;
		Emulator.key(-7);
		Emulator.command(form, "Cancel");
		inMainMenu();
	}

	@Test
	public void topFiveIsReadBackFromTheRecordStoreAfterARestart() throws Exception {
		// Saved locally, then shown on the top-five screen (103) before fire returns.
		submit(500, -7, "Dee");
		Emulator.open(3);
		assertEquals(103, GameCanvas.screenState);
		Emulator.waitUntil(() -> GameCanvas.transitionTimer == 0);
		Emulator.press(Canvas.FIRE);
		inMainMenu();
		// Overwrites the in-memory first place, so the asserts pass only if the new MIDlet's
		// constructor reads the record store back.
		DoomsDay_N40_128_160.playerNames[0] = "A";
		DoomsDay_N40_128_160.playerScores[0] = 0;
		// A second MIDlet, on a thread of its own so that it leaves the running one alone, loads
		// the table as a restart does.
		Thread restart = new Thread(() -> new DoomsDay_N40_128_160());
		restart.start();
		restart.join();
		assertEquals("Dee", DoomsDay_N40_128_160.playerNames[0]);
		assertEquals(500, DoomsDay_N40_128_160.playerScores[0]);
	}

	@Test
	public void yesSubmitsOnlineAndTheScoreEntersTheGlobalAndLocalTables() {
		ScoreSubmitForm form = submit(700, -6, "Ann Lee");
		inMainMenu();
		// The name's space reaches the server as an underscore.
		assertEquals(Arrays.asList("DoomsDay", "Ann_Lee", "700", "N40_128_160", "ann@example.com", "South Africa"),
				Arrays.asList((String[]) server.submissions.elementAt(0)));
		Emulator.waitUntil(() -> "Ann Lee".equals(DoomsDay_N40_128_160.playerNames[0]));
		assertNull("the connection is closed", Emulator.get(form.connection, "cn"));
		submit(900, -6, "Bo");
		inMainMenu();
		Emulator.open(4);
		assertEquals(104, GameCanvas.screenState);
		Emulator.key(-6);
		Emulator.waitUntil(() -> Emulator.current() instanceof GlobalScoreForm);
		GlobalScoreForm scores = (GlobalScoreForm) Emulator.current();
		// Bo's 900 ranks above Ann_Lee's 700; the empty third rank arrives as a null row and shows
		// as "No player played".
		assertEquals("1. Bo - 900\n", text(scores, 1));
		assertEquals("2. Ann_Lee - 700\n", text(scores, 2));
		assertEquals("No player played", text(scores, 3));
		assertEquals(11, scores.size());
		Emulator.command(scores, "Back");
		inMainMenu();
		// Back empties the form, so the next visit fills it afresh.
		assertEquals(0, scores.size());
		ScoreSubmitForm again = submit(100, -7, "Eve");
		// The next game shows the very same ScoreSubmitForm object again.
		assertSame(form, again);
		inMainMenu();
		assertEquals("Eve", DoomsDay_N40_128_160.playerNames[2]);
	}

	@Test
	public void withNoServerSubmitShowsConnectionFailedAndSavesLocallyOnceForAllRetries() throws Exception {
		server.stop();
		// Takes the connection and never answers until it is closed: OK must leave the event thread free.
		ServerSocket silent = new ServerSocket(0);
		System.setProperty("http.proxyPort", "" + silent.getLocalPort());
		ScoreSubmitForm form;
		try {
			form = submit(800, -6, "Flo");
		} finally {
			silent.close();
		}
		// The score is saved locally while the connection is still pending.
		Emulator.waitUntil(() -> "Flo".equals(DoomsDay_N40_128_160.playerNames[0]));
		assertSame(form, Emulator.current());
		assertEquals("Connection Failed\n", text(form, form.size() - 1));
		// With the socket now closed, OK retries, fails and leaves only the error message on the
		// form.
		Emulator.command(form, "OK");
		Emulator.waitUntil(() -> form.size() == 1);
		Emulator.frames(2);
		assertEquals("Connection Failed\n", text(form, 0));
		// The retry does not save Flo a second time.
		assertEquals(Arrays.asList("Flo", "B", "C", "D", "E"), Arrays.asList(DoomsDay_N40_128_160.playerNames));
	}

	@Test
	public void withNoServerTheGlobalScorecardShowsAnErrorThenTheMainMenu() {
		server.stop();
		Emulator.open(4);
		// From the global scorecard notice (104), the left soft key fetches scores; with no server
		// an Alert shows before the main menu returns.
		Emulator.key(-6);
		Emulator.waitUntil(() -> Emulator.current() instanceof Alert);
		inMainMenu();
	}

	@Test
	public void globalScorecardNoticeGoesBackWithTheRightSoftKey() {
		Emulator.open(4);
		Emulator.waitUntil(() -> GameCanvas.transitionTimer == 0);
		Emulator.key(-7);
		inMainMenu();
	}
}
