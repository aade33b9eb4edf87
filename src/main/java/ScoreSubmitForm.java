/*
 * Saves a finished round's score into a five-place local table and, in online mode, first sends it
 * to a score server. The table is held in the midlet's static playerNames and playerScores arrays,
 * written into the static scoreTable string with a different separator between fields, and stored
 * in record 1 of the "DoomsDay" record store. loadScores must run before any save, since it
 * creates record 1 in an empty store and saveScores can only overwrite it. setScore prepares the
 * form for each score, and the online request runs through run on a new thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Collects name, email and country, prefilled from the midlet's playerName, playerEmail and
 * playerCountry. OK saves the score locally, or submits it online when online is set.
 */
public final class ScoreSubmitForm extends Form implements CommandListener, Runnable {
    DoomsDay_N40_128_160 midlet;
    /**
     * Picks which path OK takes.
     */
    boolean online;
    int score;
    /**
     * Set once a score has been saved locally by the online path, so retries after a failed
     * submission don't enter it again.
     */
    boolean scoreSaved;
    /**
     * Last HTTP status, which is only printed.
     */
    int responseCode;
    HttpConnection connection;
    /**
     * Opened and closed within each call that needs it; null while closed.
     */
    static RecordStore scoreStore;
    public static String scoreTable;
    TextField nameField;
    TextField emailField;
    TextField countryField;
    Command cancelCommand, okCommand;

    public ScoreSubmitForm(DoomsDay_N40_128_160 midlet) {
        super("Submit Your Score");
        this.midlet = midlet;
        this.okCommand = new Command("OK", Command.SCREEN, 1);
        this.cancelCommand = new Command("Cancel", Command.CANCEL, 1);
        this.nameField = new TextField("Your name:", "", 15, TextField.ANY);
        this.emailField = new TextField("Email:", "", 30, TextField.ANY);
        this.countryField = new TextField("Country:", "", 15, TextField.ANY);
        // Filled only here; later showings keep the text typed last, which OK copies back to the
        // midlet.
        this.nameField.setString(DoomsDay_N40_128_160.playerName);
        this.emailField.setString(DoomsDay_N40_128_160.playerEmail);
        this.countryField.setString(DoomsDay_N40_128_160.playerCountry);
        this.addCommand(this.okCommand);
        this.addCommand(this.cancelCommand);
        this.append(this.nameField);
        this.append(this.emailField);
        this.append(this.countryField);
        this.setCommandListener(this);
    }

    final void setScore(boolean online, int score) {
        this.online = online;
        this.score = score;
        this.scoreSaved = false;
        // submitOnline empties the form and drops OK, so each new score gets the fields back.
        this.deleteAll();
        this.append(this.nameField);
        this.append(this.emailField);
        this.append(this.countryField);
        this.addCommand(this.okCommand);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // A local save needs a name: with an empty one OK does nothing and the form stays. The
        // online path has no such check.
        if (command == this.okCommand && !this.online) {
            if (this.nameField.getString().length() == 0) {
                return;
            }

            DoomsDay_N40_128_160.playerName = this.nameField.getString();
            DoomsDay_N40_128_160.playerEmail = this.emailField.getString();
            DoomsDay_N40_128_160.playerCountry = this.countryField.getString();
            if (!this.online) {
                this.saveScores();
                this.midlet.resetScreenState();
                Display.getDisplay(this.midlet).setCurrent(this.midlet.canvas);
            }
        } else if (command == this.okCommand && this.online) {
            DoomsDay_N40_128_160.playerName = this.nameField.getString();
            DoomsDay_N40_128_160.playerEmail = this.emailField.getString();
            DoomsDay_N40_128_160.playerCountry = this.countryField.getString();
            // A summary is appended below the fields before the request starts.
            this.append("Name:" + DoomsDay_N40_128_160.playerName + "\nEmail: " + DoomsDay_N40_128_160.playerEmail + "\nContrystr: " + DoomsDay_N40_128_160.playerCountry + "\nScore: " + this.score + "\n");
            // The request runs on a thread of its own, so the event thread stays free meanwhile.
            new Thread(this).start();
        } else if (command == this.cancelCommand) {
            // Cancel returns to the canvas without saving.
            this.midlet.resetScreenState();
            Display.getDisplay(this.midlet).setCurrent(this.midlet.canvas);
        }

    }

    /**
     * The table is kept in descending order. At the first place with a lower score the new entry
     * goes in, and the displaced entry is carried down, pushing each lower one down a place. {90,
     * 70, 50, 30, 10} with 60 becomes {90, 70, 60, 50, 30}, and 10 drops out. Since the comparison
     * is strict, a tie goes below the existing score, and a score not above the fifth is not
     * entered.
     */
    private boolean insertIntoTable() {
        boolean inserted = false;
        int pendingScore = this.score;
        String pendingName = DoomsDay_N40_128_160.playerName;

        for (int i = 0; i < 5; ++i) {
            if (DoomsDay_N40_128_160.playerScores[i] < pendingScore) {
                inserted = true;
                int displacedScore = DoomsDay_N40_128_160.playerScores[i];
                DoomsDay_N40_128_160.playerScores[i] = pendingScore;
                pendingScore = displacedScore;
                String displacedName = DoomsDay_N40_128_160.playerNames[i];
                DoomsDay_N40_128_160.playerNames[i] = pendingName;
                pendingName = displacedName;
            }
        }

        // Five name/score pairs, then the player's name, email and country, in fixed order. The
        // separators are @, /, *, ~, ^, (, ), !, #, %, & and $, and + ends the string.
        scoreTable = DoomsDay_N40_128_160.playerNames[0] + "@" + DoomsDay_N40_128_160.playerScores[0] + "/" + DoomsDay_N40_128_160.playerNames[1] + "*" + DoomsDay_N40_128_160.playerScores[1] + "~" + DoomsDay_N40_128_160.playerNames[2] + "^" + DoomsDay_N40_128_160.playerScores[2] + "(" + DoomsDay_N40_128_160.playerNames[3] + ")" + DoomsDay_N40_128_160.playerScores[3] + "!" + DoomsDay_N40_128_160.playerNames[4] + "#" + DoomsDay_N40_128_160.playerScores[4] + "%" + DoomsDay_N40_128_160.playerName + "&" + DoomsDay_N40_128_160.playerEmail + "$" + DoomsDay_N40_128_160.playerCountry + "+";
        // True when the score entered the table; saveScores ignores it.
        return inserted;
    }

    private void saveScores() {
        this.insertIntoTable();

        try {
            byte[] data;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                // writeUTF puts the string's byte length in two bytes ahead of the data.
                out.writeUTF(scoreTable);
                data = bytes.toByteArray();
                out.close();
            } catch (IOException e) {
                // Turned into a RecordStoreException so that one catch handles both. After any
                // failure the table is updated in memory but not stored.
                throw new RecordStoreException();
            }

            scoreStore = RecordStore.openRecordStore("DoomsDay", true);
            // Overwrites record 1, which loadScores creates. If it doesn't exist, setRecord throws
            // and nothing is stored.
            scoreStore.setRecord(1, data, 0, data.length);
            closeStore();
        } catch (RecordStoreException e) {
        }

    }

    // percent-encodes a query parameter value as UTF-8
    private static String encodeParam(String value) {
        // Letters, digits, '-', '_' and '.' pass through; every other UTF-8 byte becomes % and two
        // uppercase hex digits, so "a b" gives "a%20b" and "é" gives "%C3%A9".
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = value.getBytes();
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking maps the signed byte to 0-255, so b >> 4 and b & 0xf each index a hex digit
            // from 0 to 15.
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.') {
                out.append((char) b);
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 0xf));
            }
        }
        return out.toString();
    }

    public final void run() {
        this.submitOnline();
    }

    private void submitOnline() {
        this.append("Please wait while retrieving online scores...");

        try {
            // Spaces in the name become underscores before encoding, so "Jo Bo" is sent as Jo_Bo.
            this.connection = (HttpConnection) Connector.open("http://www.scores.example/backend/scoresubmission.asp?game=DoomsDay&name=" + encodeParam(DoomsDay_N40_128_160.playerName.replace(' ', '_')) + "&score=" + this.score + "&series=N40_128_160" + "&email=" + encodeParam(DoomsDay_N40_128_160.playerEmail) + "&country=" + encodeParam(DoomsDay_N40_128_160.playerCountry));
            System.out.println("yyyyyyyyyy");
            // getResponseCode sends the request and waits for the status. Any status counts as
            // success; only an exception takes the failure path.
            this.responseCode = this.connection.getResponseCode();

            System.out.println("xxxxxxxxxxxxx:" + this.responseCode);

            while (this.size() > 0) this.delete(this.size() - 1);

            // On success the form loses OK and returns to the canvas; setScore restores OK for the
            // next score.
            this.removeCommand(this.okCommand);
            this.midlet.resetScreenState();
            Display.getDisplay(this.midlet).setCurrent(this.midlet.canvas);

        } catch (Exception e) {
            e.printStackTrace();
            while (this.size() >= 1) this.delete(this.size() - 1);
            // OK stays, so pressing it again retries with the text still held in the fields.
            this.append("Connection Failed\n");
        } finally {
            try {
                if (this.connection != null) {
                    this.connection.close();
                }
            } catch (IOException e) {
            }
        }

        // Runs after both outcomes, so the score also enters the local table, once for all retries.
        if (!this.scoreSaved) {
            this.scoreSaved = true;
            this.saveScores();
        }
    }

    /**
     * Needs scoreStore open, and is called only from loadScores on a store with no records. In a
     * new store the first record added gets ID 1, the ID that saveScores and loadScores use. The
     * default holds names A to E with score 0 and empty player details.
     */
    private static void writeDefaultRecord() {
        byte[] data = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try {
            try {
                scoreTable = "A@0/B*0~C^0(D)0!E#0%&$+";
                out.writeUTF(scoreTable);
                data = bytes.toByteArray();
                out.close();
            } catch (IOException e) {
                System.out.println(e);
                throw new RecordStoreException();
            }

            scoreStore.addRecord(data, 0, data.length);
        } catch (RecordStoreException e) {
            // On failure the store is closed here and again by loadScores; closeStore ignores a
            // null store.
            closeStore();
            System.out.println(e);
        }

    }

    /**
     * Fills scoreTable from record 1, creating the store and a default record when needed. The
     * store is closed at the end, whatever happened.
     */
    public static void loadScores() {
        try {
            scoreStore = RecordStore.openRecordStore("DoomsDay", true);
            if (scoreStore.getNumRecords() == 0) {
                writeDefaultRecord();
            } else {
                byte[] record = scoreStore.getRecord(1);
                if (record != null) {
                    try {
                        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                        scoreTable = in.readUTF();
                        in.close();
                        // An empty stored string is replaced by the default table.
                        if (scoreTable.equals("")) {
                            scoreTable = "A@0/B*0~C^0(D)0!E#0%&$+";
                        }
                    } catch (IOException e) {
                    }
                }
            }
        } catch (RecordStoreException e) {
            System.out.println(e);
        }
        closeStore();
    }

    /**
     * Does nothing when no store is open; close errors are ignored, and the field is nulled either
     * way.
     */
    private static void closeStore() {
        if (scoreStore != null) {
            try {
                scoreStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }
            scoreStore = null;
        }

    }
}
