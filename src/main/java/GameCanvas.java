/*
 * Draws every non-gameplay screen of the game on a 128x160 canvas and routes key presses, with the
 * static screenState choosing both what paint draws and how keyPressed reacts. The flow runs from
 * loading bar (8) to intro (7), then main menu (0), and from there into story (3), level select
 * (5), the game itself (11), pause menu (12), score submission (9) or the info pages (101, 103,
 * 104, 105). Gameplay and most menu artwork are delegated to GameScreen, while score submission
 * and global scores are handed to their forms on the Display. transitionTimer gates FIRE on
 * several screens, so a state change is only accepted once it has counted down to 0.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas extends FullCanvas {
    private Timer timer;
    private int scrollOffset;
    private ScoreSubmitForm scoreSubmitForm;
    private GlobalScoreForm globalScoreForm;
    private GameScreen renderer;
    private Player music;
    private DoomsDay_N40_128_160 midlet;
    /**
     * Counts down from 20 on the loading screen; the menu code sets 7 on entering a sub-screen and
     * -7 on leaving one, and FIRE is only honoured on those screens at 0.
     */
    static int transitionTimer;
    /**
     * Highest level-select corner (0 to 3) the player may start; corners above it are drawn masked
     * and ignore FIRE.
     */
    public static int unlockedLevel;
    public static int screenState;

    
    private String[] pauseMenuItems = { "Save Game And Exit", "Continue",
            "Sound OFF", "New Game", "Exit Game" };

    private String[] mainMenuItems = {
    		"Start Game",   "Instructions",   "Sound OFF", "Top Score",
    		"Global Scorecard", "About Orbisoft", "Exit" };

    private Image loadingImage;
    private Image introImage;
    private int mainMenuIndex;
    private int pauseMenuIndex;
    /**
     * Level-select position in a 2x2 grid: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
     */
    private int cornerIndex;

    /**
     * Page of the two-page instructions and about screens, kept between 0 and 1 by keyPressed.
     */
    public int pageIndex;

    public GameCanvas(DoomsDay_N40_128_160 midlet) {
        this.midlet = midlet;
        this.timer = new Timer();
        // Schedules a FrameTask holding this canvas every 80 ms, starting 80 ms from now.
        this.timer.schedule(new FrameTask(this), 80L, 80L);
        transitionTimer = 20;
        this.music = createPlayer("/sound/intro.mid");
        this.scoreSubmitForm = new ScoreSubmitForm(midlet);
        this.globalScoreForm = new GlobalScoreForm(midlet);
        this.renderer = new GameScreen();
        DoomsDay_N40_128_160.soundOn=true;
        try {
            this.loadingImage = Image.createImage("/graphics/loading.png");
            this.introImage = Image.createImage("/graphics/intro.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Starting in state 8 shows the loading bar first; paint moves on to the intro once
        // transitionTimer reaches 0.
        screenState = 8;
    }

    public final void keyReleased(int arg0) {
    }

    public final void keyPressed(int code) {
    	int action = getGameAction(code);
        // During play every key goes to the renderer: FIRE from any key but 5 is passed as the
        // game action, while key 5 and all other keys are passed as raw key codes.
        if (screenState == 11) {
            if ((code != KEY_NUM5) && (action == FIRE)) {
                this.renderer.handleKey(action);
            } else {
                this.renderer.handleKey(code);
            }
            return;
        }
        // Directional and FIRE actions are handled here; only other keys, such as the soft keys,
        // reach the second switch.
        if ((action == DOWN) || (action == UP) || (action == LEFT) || (action == RIGHT) || (action == FIRE)) {
            switch (screenState) {
                case 0:
                    if (action == DOWN) {
                        // Wraps from the last item to the first: with seven items, index 6 becomes
                        // 0.
                        this.mainMenuIndex = (++this.mainMenuIndex % this.mainMenuItems.length);
                    } else if (action == UP) {
                        if (this.mainMenuIndex > 0) {
                            this.mainMenuIndex -= 1;
                        } else {
                            this.mainMenuIndex = (this.mainMenuItems.length - 1);
                        }
                    } else if (action == FIRE) {
                        activateMainItem();
                    }
                    break;
                case 12:
                    if (action == DOWN) {
                        this.pauseMenuIndex = (++this.pauseMenuIndex % this.pauseMenuItems.length);
                    } else if (action == UP) {
                        if (this.pauseMenuIndex > 0) {
                            this.pauseMenuIndex -= 1;
                        } else {
                            this.pauseMenuIndex = (this.pauseMenuItems.length - 1);
                        }
                    } else if (action == FIRE) {
                        activatePauseItem();
                    }
                    break;
                case 5:
                    // Moves only within the grid, so LEFT from a left-column corner or UP from the
                    // top row does nothing.
                    if ((action == LEFT) && ((this.cornerIndex == 1) || (this.cornerIndex == 3))) {
                        this.cornerIndex -= 1;
                    } else if ((action == RIGHT) && ((this.cornerIndex == 0) || (this.cornerIndex == 2))) {
                        this.cornerIndex += 1;
                    } else if ((action == DOWN) && ((this.cornerIndex == 0) || (this.cornerIndex == 1))) {
                        this.cornerIndex += 2;
                    } else if ((action == UP) && ((this.cornerIndex == 2) || (this.cornerIndex == 3))) {
                        this.cornerIndex -= 2;
                    } else if ((action == FIRE) && (this.cornerIndex <= unlockedLevel)) {
                        // Each corner starts a round four apart, so corner 2 calls startRound(8).
                        this.renderer.startRound(this.cornerIndex * 4);
                        this.renderer.releaseMenuImages();
                        screenState = 11;
                    }
                    break;
                case 7:
                    if (action == FIRE) {
                        if (this.music != null) {
                            this.music.close();
                            this.music = null;
                        }
                        screenState = 0;
                        this.introImage = null;
                    }
                    break;
                case 3:
                    if ((transitionTimer == 0) && (action == FIRE)) {
                        screenState = 5;
                        DoomsDay_N40_128_160.score = 0;
                        try {
                            // Reads the unlocked corner from record 2 of the "DoomsDay" store; if
                            // the read throws, unlockedLevel keeps its previous value.
                            unlockedLevel = RecordStorage.readRecordInt("DoomsDay", 2);
                        } catch (RecordStoreNotOpenException e) {
                            e.printStackTrace();
                        } catch (InvalidRecordIDException e) {
                            e.printStackTrace();
                        } catch (RecordStoreException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 103:
                    if ((transitionTimer == 0) && (action == FIRE)) {
                        screenState = 0;
                        transitionTimer = -7;
                    }
                    break;
                case 105:
                    if (transitionTimer == 0) {
                        if (action == FIRE) {
                            screenState = 0;
                            transitionTimer = -7;
                            this.pageIndex = 0;
                        } else if (action == UP) {
                            if (this.pageIndex > 0) {
                                this.pageIndex -= 1;
                            }
                        } else if ((action == DOWN) && (this.pageIndex < 1)) {
                            this.pageIndex += 1;
                        }
                    }
                    break;
                case 101:
                    if (transitionTimer == 0) {
                        if (action == FIRE) {
                            screenState = 0;
                            this.pageIndex = 0;
                            transitionTimer = -7;
                        } else if (action == UP) {
                            if (this.pageIndex > 0) {
                                this.pageIndex -= 1;
                            }
                        } else if ((action == DOWN) && (this.pageIndex < 1)) {
                            this.pageIndex += 1;
                        }
                    }
                    break;
            }
        } else
            switch (screenState) {
                case 104:
                    // The right soft key returns to the menu only once the transition has
                    // finished, while the left soft key opens the global score form at any time.
                    if ((transitionTimer == 0) && (code == KEY_SOFTKEY2)) {
                        screenState = 0;
                        transitionTimer = -7;
                    }
                    if (code == KEY_SOFTKEY1) {
                        Display.getDisplay(this.midlet).setCurrent(this.globalScoreForm);
                        this.globalScoreForm.fetchScores();
                    }
                    break;
                case 9:
                    // The left soft key is drawn as "Yes" and passes true; the right one is "No"
                    // and passes false; both show the submit form.
                    if (code == KEY_SOFTKEY2) {
                        this.scoreSubmitForm.setScore(false, DoomsDay_N40_128_160.score);
                        Display.getDisplay(this.midlet).setCurrent(this.scoreSubmitForm);
                    } else if (code == KEY_SOFTKEY1) {
                        this.scoreSubmitForm.setScore(true, DoomsDay_N40_128_160.score);
                        Display.getDisplay(this.midlet).setCurrent(this.scoreSubmitForm);
                    }
                    break;
            }
    }

    public final void paint(Graphics g) {
        // Limits drawing to the full 128x160 screen, because drawStory narrows and then restores
        // the clip.
        g.setClip(0, 0, 128, 160);
        switch (screenState) {
            case 11:
                this.renderer.render(g);
                break;
            case 0:
            case 12:
                this.renderer.drawTitleSlide(g);
                drawMenu(g, screenState);
                break;
            case 104:
                drawGlobalScore(g);
                break;
            case 3:
                drawStory(g);
                break;
            case 9:
                drawSubmitScore(g);
                break;
            case 5:
                drawLevelSelect(g);
                break;
            case 103:
                drawTopScores(g);
                break;
            case 105:
                drawAbout(g);
                break;
            case 101:
                drawInstructions(g);
                break;
            case 7:
                // Runs on every intro repaint, but starts the music only while it is still
                // PREFETCHED, so it starts once unless it is stopped again.
                if ((DoomsDay_N40_128_160.soundOn) &&
                		(this.music != null) &&
                		(this.music.getState() == Player.PREFETCHED)) {
                	try{	
                		this.music.start();
                	}catch(MediaException e){
                		e.printStackTrace();
                	}
                }
                drawIntro(g);
                break;
            case 8:
                // Each loading repaint counts the timer down by one; drawLoadingBar switches to
                // the intro when it reaches 0.
                transitionTimer -= 1;
                drawLoadingBar(g);
        }
    }

    private void drawLevelSelect(Graphics g) {
        // Anchor 20 is TOP|LEFT; 33 below is BOTTOM|HCENTER and 17 is TOP|HCENTER.
        g.drawImage(this.renderer.menuBackground, 0, 0, 20);
        g.drawImage(this.renderer.levelImage, 64, 160, 33);
        switch (this.cornerIndex) {
	    case 0:
	        // The top-row marker sits just above the level image; the bottom-row markers use
	        // BOTTOM|LEFT (36) and BOTTOM|RIGHT (40) at the screen's lower corners.
	        g.drawImage(this.renderer.chooseImage, 0, 160 - this.renderer.levelImage.getHeight(), 20);
	        break;
	    case 1:
	        g.drawImage(this.renderer.chooseImage, 128, 160 - this.renderer.levelImage.getHeight(), 24);
	        break;
	    case 2:
	        g.drawImage(this.renderer.chooseImage, 0, 160, 36);
	        break;
	    case 3:
	        g.drawImage(this.renderer.chooseImage, 128, 160, 40);
	        break;
        }
        g.drawImage(this.renderer.titleImage, 64, 2, 17);
        // Mask the corners that are not unlocked yet
        int i = 3;
        while (i > unlockedLevel) {
            // Corner i is masked at x = 4 + (i&1)*62 (4 or 66) and y = 109 + ((i>>1&1)-1)*53 (56
            // on the top row, 109 on the bottom). With unlockedLevel 1, corners 3 and 2 are
            // masked.
            this.renderer.drawMaskedRect(g, 4 + (i & 0x1) * 62, 109 + ((i >> 1 & 0x1) - 1) * 53, 56, 47);
            i--;
        }
    }

    private void drawTopScores(Graphics g) {
        this.renderer.drawMenuFrame(g);
        g.drawImage(this.renderer.joystickImage, 64, 150, 33);
        // 16777215 is 0xFFFFFF, white: the table frame, its header rule and the column divider at
        // x 64.
        g.setColor(16777215);
        g.drawRect(24, 71, 80, 69);
        g.fillRect(24, 81, 80, 1);
        g.fillRect(64, 71, 1, 69);
        // Rows are 12 pixels apart from y 85, with scores centred at x 84 and names at x 44.
        for (int i = 0; i < 5; i++){
            BitmapFont.drawText(g, DoomsDay_N40_128_160.playerScores[i] + "", 84, 85 + 12 * i, this.renderer.nsTextImage);
        }
        for (int i = 0; i < 5; i++){
            BitmapFont.drawText(g, DoomsDay_N40_128_160.playerNames[i] + "", 44, 85 + 12 * i, this.renderer.nsTextImage);
        }
            BitmapFont.drawText(g, "Name", 44, 72, this.renderer.nsTextImage);
            BitmapFont.drawText(g, "Score", 84, 72, this.renderer.nsTextImage);
            BitmapFont.drawTitle(g, "TOP 5", 64, 58, this.renderer.selectedTextImage);
    }

    private void drawMenu(Graphics g, int menu) {
        String[] items = null;
        int activeItemIndex = 0;
        this.renderer.drawTitleSlide(g);
        if (menu == 0) {
            items = this.mainMenuItems;
            activeItemIndex = this.mainMenuIndex;
        } else {
            items = this.pauseMenuItems;
            activeItemIndex = this.pauseMenuIndex;
        }
        this.renderer.drawMenu(g, items, activeItemIndex);
    }

    private void drawLoadingBar(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, 128, 160);
        if (this.loadingImage != null) {
            g.drawImage(this.loadingImage, 64, 80, 3);
        }
        g.setColor(0, 0, 0);
        g.drawRect(13, 149, 101, 9);
        g.setColor(255, 0, 0);
        // Bar width is 5 * (20 - transitionTimer): 0 pixels at 20 and 100 at 0, filling the
        // 101-pixel outline.
        g.fillRect(14, 150, 5 * (20 - transitionTimer), 8);
        if (transitionTimer == 0) {
            screenState = 7;
            // The loading image is released once the bar is full, because this screen is not shown
            // again.
            this.loadingImage = null;
        }
    }

    private void drawIntro(Graphics g) {
        if (this.introImage != null) {
            g.drawImage(this.introImage, 0, 0, 20);
        }
    }

    /**
     * Draws a non-negative number right-aligned at x (anchor TOP|RIGHT), one digit per power of
     * ten up to 10^9. Digit i is (number % 10^(i+1)) / 10^i, placed at x - i * (width + space).
     * For 305: 5 at x, 0 one step left, 3 two steps left; 1000 exceeds 305, so nothing further is
     * drawn. A negative number draws nothing.
     */
    public static void drawDigits(Graphics g, Image[] digits, int x, int y, int space, int number) {
        // Zero is drawn on its own here, because no power of ten is ≤ 0.
        if (number == 0) {
            g.drawImage(digits[0], x, y, 24);
        }
        int i = 0;
        while (true) {
            if (i < 10) {
                long num = power(10, i);
                if (number >= num) {
                    if (i != 0) {
                        g.drawImage(digits[((int)(number % (num * 10L) / num))], x - i * (digits[((int)(number % (num * 10L) / num))].getWidth() + space), y, 24);
                    } else {
                        g.drawImage(digits[((int)(number % (num * 10L)))], x - i * (digits[((int)(number % (num * 10L) / num))].getWidth() + space), y, 24);
                    }
                }
            } else
                break;
            i++;
        }
    }

    /**
     * Builds the product in an int; 10^9, the largest value drawDigits asks for, still fits.
     */
    private static long power(int number, int power) {
        int val = 1;
        for (int i = 0; i < power; i++) {
            val *= number;
        }
        return val;
    }

    /**
     * Paths are absolute resource paths inside the jar, and only the ".mid" and ".wav" suffixes
     * map to a content type. Realising and prefetching before returning lets start() begin
     * playback later. After an IOException or MediaException, the caller receives null or a player
     * that was not fully prepared.
     */
    public static Player createPlayer(String path) {
        Player pl = null;
        InputStream stream = new Object().getClass().getResourceAsStream(path);
        try {
            if (path.substring(path.length() - 4, path.length()).equals(".mid")) {
                pl = Manager.createPlayer(stream, "audio/midi");
            } else if (path.substring(path.length() - 4, path.length()).equals(".wav")) {
            	pl = Manager.createPlayer(stream, "audio/x-wav");
            }
            pl.realize();
            pl.prefetch();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MediaException e) {
            e.printStackTrace();
        }
        return pl;
    }
private void drawInstructions(Graphics g){
	this.renderer.drawMenuFrame(g);
	// The title is drawn only while the renderer's active flag is set.
	if(this.renderer.active==true)
		BitmapFont.drawTitle(g, "instructions", 64,58,this.renderer.selectedTextImage);
	// The text is set again on every paint from pageIndex. The "}" and "{" glyphs are drawn near
	// the bottom on pages 0 and 1.
	if (pageIndex == 0) {
		BitmapFont.drawText(g, "}", 64, (152), renderer.nsTextImage);
		renderer.textRenderer.setText("", "Protect the city by destroying the harmful radiation and gamma rays. Press the corresponding number", 20);
	} else if (pageIndex == 1) {
		BitmapFont.drawText(g, "{", 64, (146), renderer.nsTextImage);
		renderer.textRenderer.setText("", "on the keypad. Save the city from damage within the time limit to move on to the next level.", 20);
	}
	renderer.textRenderer.draw(g, 58, 10, 10, renderer.selectedTextImage, renderer.nsTextImage);
}
private void drawAbout(Graphics g){
	renderer.drawMenuFrame(g);
	if(this.renderer.active==true)
		BitmapFont.drawTitle(g, "about orbi", 64, 58, renderer.selectedTextImage);
	if (pageIndex == 0) {
		BitmapFont.drawText(g, "}", 64, (152), renderer.nsTextImage);
		renderer.textRenderer.setText("", "Did you know that Orbi is a fatal delicacy? Now experience the same heart pounding but yet deliciously", 20);
	} else if (pageIndex == 1) {
		BitmapFont.drawText(g, "{", 64, (146), renderer.nsTextImage);
		renderer.textRenderer.setText("", " prepared menu of games @ www.orbisoft.example. What r u waiting for? Get Hooked!", 20);
	}
	renderer.textRenderer.draw(g, 58, 10, 10, renderer.selectedTextImage, renderer.nsTextImage);
}
private void drawStory(Graphics g) {
	renderer.drawMenuFrame(g);
	renderer.textRenderer.setText("", "The year is 2020. Dramatic changes in climatic conditions around the world caused by"+ 
			" relentless destruction of the environment have reopened the hole in the ozone layer. Unprotected from above, all the"+
			" major cities are being bombarded by gamma rays, radiation and fireballs, threatening to envelope us in darkness. A Doomsday"+
			" Darkness.", 20);
	g.drawImage(renderer.joystickImage, 64, 150, 33);
	// Saves the current clip so it can be restored after the text window is drawn.
	int x = g.getClipX();
    int y = g.getClipY();
    int w = g.getClipWidth();
    int h = g.getClipHeight();
    // Scroll the story text inside a clipped window
    int[] clipInfo = ClipHelper.intersectClip(x, y, w, h, 10, 73, 108, 62);
    ClipHelper.applyClip(g, clipInfo);
    // The text's x is -132 + scrollOffset, so it moves one pixel left per paint: from 118 when
    // entered at 250 down to -132, then back to 128 when the offset wraps to 260.
    renderer.textRenderer.draw(g, -132 + scrollOffset, 25, 10, renderer.textImage, renderer.nsTextImage);        
    if (scrollOffset > 0)   	
    	scrollOffset--;
    else
    	scrollOffset = 260;
    // Restores the saved clip so later drawing is not confined to the story window.
    g.setClip(x, y, w, h);    
}
    private void activatePauseItem() {
        switch (this.pauseMenuIndex) {
            case 0:
                // Saving resets the game and then asks about score submission in state 9, while
                // New Game resets and replays the story.
                this.renderer.resetGame();
                screenState = 9;
                break;
            case 1:
                this.renderer.releaseMenuImages();
                // Clears the pause flag and frees the menu images before play resumes.
                DoomsDay_N40_128_160.paused = false;
                screenState = 11;
                break;
            case 2:
                toggleSound();
                break;
            case 3:
                this.renderer.resetGame();
                screenState = 3;
                break;
            case 4:
                try {
                    this.midlet.destroyApp(true);
                } catch (MIDletStateChangeException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    private void activateMainItem() {
        switch (this.mainMenuIndex) {
            case 0:
                // Sub-screens open only when no transition is running; each entry sets the timer
                // to 7, so FIRE there is ignored until it counts back to 0.
                if (transitionTimer == 0) {
                    screenState = 3;
                    // Restarts the story scroll, which then moves in from x 118.
                    scrollOffset = 250;
                    transitionTimer = 7;
                }
                break;
            case 1:
                    if (transitionTimer == 0) {
                        screenState = 101;
                        transitionTimer = 7;
                    }
                    break;
            case 2:
                toggleSound();
                break;
            case 3:
                    if (transitionTimer == 0) {
                        screenState = 103;
                        transitionTimer = 7;
                    }
                    break;
            case 4:
            	if (transitionTimer == 0) {
            		screenState = 104;
            		transitionTimer = 7;
                }
            	break;
            case 5:
            	if (transitionTimer == 0) {
            		screenState = 105;
            		transitionTimer = 7;
                }
            	break;
            case 6:
                try {
                    this.midlet.destroyApp(true);
                } catch (MIDletStateChangeException e) {
                    e.printStackTrace();
                }
                break;
        }
    }
/**
 * Each label shows what the next press will do, so while sound is on both menus offer "sound OFF".
 */
private void toggleSound() {
	DoomsDay_N40_128_160.soundOn=!DoomsDay_N40_128_160.soundOn;
	if (DoomsDay_N40_128_160.soundOn) {
		this.mainMenuItems[2] = "sound OFF";
		this.pauseMenuItems[2] = "sound OFF";
    } else {
    	this.mainMenuItems[2] = "sound ON";
    	this.pauseMenuItems[2] = "sound ON";
    }
}
private void drawSubmitScore(Graphics g) {
	renderer.drawMenuFrame(g);
	if(renderer.active==true)
		BitmapFont.drawTitle(g, "submit score", 64, 58, renderer.selectedTextImage);
		// The title alone depends on the active flag; the body text and the Yes/No labels above
		// the soft keys are drawn on every paint.
		renderer.textRenderer.setText("", "Submit your score to compete with gamers all round the globe. (This feature will depend on carrier networks and handset compatibility.)", 20);
		renderer.textRenderer.draw(g, 48, 10, 10, renderer.selectedTextImage, renderer.nsTextImage);
		BitmapFont.drawText(g, "Yes", 30, (150), renderer.nsTextImage);
		BitmapFont.drawText(g, "No", 107, (150), renderer.nsTextImage);
}
private void drawGlobalScore(Graphics g) {
	renderer.drawMenuFrame(g);
    if(renderer.active==true)
    	BitmapFont.drawTitle(g, "Global Scorecard", 64, 58, renderer.selectedTextImage);
    renderer.textRenderer.setText("", "Retrieval of Global Scorecard will depend on carrier networks and handset compatibility", 20);
    renderer.textRenderer.draw(g, 58, 10, 10, renderer.selectedTextImage, renderer.nsTextImage);
    // "Continue" and "Back" label the left and right soft keys that keyPressed handles in state
    // 104.
    BitmapFont.drawText(g, "Continue", 30, (140), renderer.nsTextImage);
    BitmapFont.drawText(g, "Back", 103, (140), renderer.nsTextImage);
	
}
}
