/*
 * Downloads the top ten online scores over HTTP and lists them on this form. fetchScores blocks on
 * the connection, reads the whole body as text and passes it to parseScores, which splits it into
 * name/score rows and adds the Back command. Any failure returns the midlet to its canvas and
 * queues run on the event thread to show the error alert. Back clears the form and removes its
 * command, so the next fetch starts from an empty form.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class GlobalScoreForm extends Form implements CommandListener, Runnable {
    /**
     * Eleven rows of {name, score}; ten are shown, and the extra row takes the empty cell opened
     * by a delimiter after the tenth score.
     */
    private String[][] scoreRows;
    /**
     * Body text, built by casting each byte to a char.
     */
    private String rawData;
    private Command backCommand;
    private Alert errorAlert;
    HttpConnection connection;
    DoomsDay_N40_128_160 midlet;

    public GlobalScoreForm(DoomsDay_N40_128_160 midlet) {
        super("Global Scorecard");
        this.midlet = midlet;
        this.backCommand = new Command("Back", Command.BACK, 1);
        this.errorAlert = new Alert("Connection Error");
        this.errorAlert.setString("Couldn't retrieve data from the server.");
        this.errorAlert.setType(AlertType.ERROR);
        // After 3000 ms the display moves on to the canvas passed with the alert in run.
        this.errorAlert.setTimeout(3000);
        this.setCommandListener(this);
    }

    public final void fetchScores() {
        this.append("Please wait while retrieving online scores...");
        InputStream stream = null;

        try {
            this.scoreRows = new String[11][2];
            this.rawData = "";

            this.connection = (HttpConnection) Connector.open("http://www.scores.example/backend/globalhighscore.asp?game=DoomsDay&series=N40_128_160&country=southafrica&top=10");
            stream = this.connection.openInputStream();
            // getLength gives -1 when the server sends no length, and that picks the byte-by-byte
            // read below.
            int length = (int) this.connection.getLength();

            // The status code is read but not used; any status leads on to parsing.
            this.connection.getResponseCode();

            int read;
            int index;
            if (length > 0) {
                byte[] buffer = new byte[length];
                // a single read() may return fewer bytes than requested
                int count = 0;
                // Stops early if the stream ends before length bytes; only the count bytes read
                // are used.
                while (count < length && (read = stream.read(buffer, count, length - count)) > 0) {
                    count += read;
                }

                for (index = 0; index < count; ++index) {
                    this.rawData = this.rawData + (char) buffer[index];
                }
            } else {
                while ((read = stream.read()) != -1) {
                    this.rawData = this.rawData + (char) read;
                }
            }

            this.parseScores();
        } catch (Exception e) {
            this.midlet.resetScreenState();
            // The alert waits for the event queue's turn, after the form the key handler showed,
            // which would otherwise cover it.
            Display.getDisplay(this.midlet).callSerially(this);

            while (this.size() > 0) this.delete(this.size() - 1);

            e.printStackTrace();
        }finally {
            try {
                if (stream != null) {
                    stream.close();
                }
                this.connection.close();
                this.connection =
                        null;
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    // rows are name/score pairs separated by "~~"
    private void parseScores() {
        try {
            int row = 0;
            int column = 0;
            // Removes the wait message appended by fetchScores.
            this.delete(0);
            // Cells start null, and appending a char to null gives "null" followed by that char.
            // Each later cell is set to "" when its delimiter is seen, and this does the same for
            // the first cell.
            this.scoreRows[0][0] = "";

            for (int i = 0; i < this.rawData.length(); ++i) {
                // Each "~~" moves from a name to its score, or from a score to the next row's
                // name; the second '~' is skipped. "Ann~~50~~Bob~~40" gives {Ann, 50} and {Bob,
                // 40}.
                if (this.rawData.charAt(i) == '~' && this.rawData.charAt(i + 1) == '~') {
                    if (column == 1) {
                        ++row;
                        column = 0;

                    } else {
                        ++column;

                    }

                    this.scoreRows[row][column] = "";
                    ++i;
                } else {
                    this.scoreRows[row][column] = this.scoreRows[row][column] + this.rawData.charAt(i);
                }
            }

            while (this.size() > 0) this.delete(this.size() - 1);

            this.append("Top 10 scores\n");

            // A rank whose cell stayed null because the body had fewer rows shows the placeholder.
            for (int rank = 0; rank < 10; ++rank) {
                // A missing or empty name, or the literal text "null", counts as an empty rank.
                if (this.scoreRows[rank][0] != null && this.scoreRows[rank][0].length() != 0 && !this.scoreRows[rank][0].equals("null")) {
                    this.append("" + (rank + 1) + ". " + this.scoreRows[rank][0] + " - " + this.scoreRows[rank][1] + "\n");
                } else {
                    this.append("No player played");

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Added even when parsing fails, so the user can always leave the form.
        this.addCommand(this.backCommand);
    }

    /**
     * Run through callSerially after a failed fetch: the alert shows for its timeout, then the
     * canvas.
     */
    public final void run() {
        Display.getDisplay(this.midlet).setCurrent(this.errorAlert, this.midlet.canvas);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.backCommand) {
            try {
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Returns to the canvas, then empties the form and removes Back until the next parse
            // adds it again.
            this.midlet.resetScreenState();
            Display.getDisplay(this.midlet).setCurrent(this.midlet.canvas);

            while (this.size() > 0) this.delete(this.size() - 1);

            this.removeCommand(this.backCommand);
        }

    }
}
