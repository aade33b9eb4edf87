/*
 * Draws a 128 by 160 game and its menu, routes keys to a GameLoop engine, and loads or drops the
 * image sets each view needs. render loads the game images when needed and starts a thread running
 * the engine when none is alive. It then paints the sky gradient, scenery, level obstacles, lanes
 * and score bar, and once the round is finished it slides in a score card. handleKey reads the
 * engine's gameOver and finished flags to leave for the menu, start the next round or pause, and
 * passes digit keys to the engine. Menu drawing goes through drawTitleSlide, which loads the menu
 * set when needed and steps the shared GameCanvas.transitionTimer once per call, while statics of
 * GameLoop, GameCanvas and DoomsDay_N40_128_160 (currentLevel, round, screenState, paused, score)
 * carry state between these classes.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameScreen {

    public boolean active = true;
    /**
     * Ground height for the level 0 cars, one entry per 4 px column: index n gives the y used at x
     * = n * 4. Only indices 0 to 38 are read, because drawBackground keeps scrollOffset within 0
     * to 38 before indexing.
     */
    public static final int[] heightTable = {190, 189, 188, 187, 186, 184, 182, 181, 180, 179, 179, 178, 177, 177, 176, 175, 174, 173, 171, 170, 170, 169, 169, 168, 167, 167, 167, 166, 165, 164, 164, 164, 163, 163, 163, 163, 163, 163, 163, 162, 162, 161, 161, 161, 161, 161, 161, 161, 161, 161, 161, 161, 161, 161, 161, 161, 161, 161, 161, 161};
    public Image chooseImage,  levelImage,  titleImage,  menuBackground;
    public Image textImage,  selectedTextImage,  joystickImage,  unselectedTextImage,  nsTextImage;
    /**
     * maskImage and textImage are loaded by both loadGameImages and loadMenuImages and are nulled
     * by both release methods, so releasing one set also drops these two images from the other
     * set.
     */
    private Image scoreCardImage,  gameOverImage,  pauseBackground,  maskImage,  backgroundImage,  buildingImage,  treeImage,  bombImage;
    private Image[] carImages,  digitImages,  blastImages,  nosImages,  boatImages;
    /**
     * Each flag is set after a load attempt and cleared by the matching release method; render and
     * drawTitleSlide reload their set while the flag is false.
     */
    private boolean menuLoaded,  gameLoaded;
    /**
     * scrollOffset drives the scenery and is one field for both kinds: it counts 38 down to 0 for
     * cars and 135 down to 0 for boats. loadStage must be 0 for render to start the engine thread.
     * slideStep runs from 0 to 10 and places the score card.
     */
    private int scrollOffset,  loadStage,  slideStep;

    private GameLoop engine;
    /**
     * Runs engine; render replaces it with a new Thread over the same engine once the previous one
     * has ended.
     */
    private Thread gameThread;
    BitmapFont textRenderer = new BitmapFont(128, 160);

    public GameScreen() {
        engine = new GameLoop();
    }

    /**
     * Keys are checked in this order: game-over state, finished round with FIRE, the two soft
     * keys, then digits, and any other key does nothing. A finished round with a key other than
     * FIRE falls through to the soft key and digit checks.
     */
    public final void handleKey(int key) {
        // After game over every key except FIRE is ignored.
        if (engine.gameOver == true) {
            if (key == Canvas.FIRE) {
                engine.exitToMenu();
                releaseGameImages();
                // The images are released first, so gameLoaded is false and any later render loads
                // the set again.
                GameCanvas.screenState = 9;
            }
        } else if (engine.finished == true && key == Canvas.FIRE) {
            engine.exitToMenu();
            // This runs before currentLevel is read below, so the stored value reflects whatever
            // startRound left.
            this.startRound(GameLoop.round + 1);
            // Record 2 is only written when currentLevel is higher than unlockedLevel, so the
            // stored value never drops.
            if (GameCanvas.unlockedLevel < GameLoop.currentLevel) {
                try {
                    RecordStorage.writeRecordInt("DoomsDay", 2, GameLoop.currentLevel);
                } catch (RecordStoreNotOpenException e) {
                    e.printStackTrace();
                } catch (InvalidRecordIDException e) {
                    e.printStackTrace();
                } catch (RecordStoreFullException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }
            }
            // Released after startRound, so the next render loads the files for whatever
            // currentLevel now holds, for example the bg and bomb images of a new level.
            releaseGameImages();
        } else if (key == FullCanvas.KEY_SOFTKEY1) {
            // SOFTKEY1 pauses, moves screenState to 12 and drops the game images, which the next
            // render reloads.
            DoomsDay_N40_128_160.paused = true;
            GameCanvas.screenState = 12;
            releaseGameImages();
        } else if (key == FullCanvas.KEY_SOFTKEY2) {
            // SOFTKEY2 toggles pause; render shows the PAUSE box while paused and the round is not
            // finished.
            DoomsDay_N40_128_160.paused = !DoomsDay_N40_128_160.paused;
        } else if (key >= '0' && key <= '9') {
            // Digit keys arrive as character codes, so '7' is passed as 55.
            engine.onKeyPressed(key);
        }
    }

    /**
     * Paints the sky gradient from y 13 over 130 rows, then the level's building strip and ground
     * image bottom-anchored (anchor 36 is BOTTOM|LEFT), then moving scenery for levels 0 to 2.
     * Each call moves scrollOffset one step, so the scenery advances once per frame.
     */
    private void drawBackground(Graphics graphics) {
        // Colors depend on engine.lives against the level limit; see gradientColors.
        GradientPainter.drawGradient(graphics, 0, 13, 128, 130, gradientColors(engine.lives), 0);
   
        switch (GameLoop.currentLevel) {
            case 0:
                graphics.drawImage(buildingImage, 0, 135, 36);
                break;
            case 1:
                graphics.drawImage(buildingImage, 0, 150, 36);
                break;
            case 2:
                graphics.drawImage(buildingImage, 0, 153, 36);
                break;
            case 3:
                graphics.drawImage(buildingImage, 0, 158, 36);
                break;
		default:
			break;
        }
        graphics.drawImage(backgroundImage, 0, 160, 36);

        if (GameLoop.currentLevel == 0) {
            // scrollOffset may still hold a boat value up to 135 from another level, so anything
            // above 38 is reset to keep heightTable indices within 0 to 38.
            if (scrollOffset > 38) {
                scrollOffset = 0;
            }
            // Cars 0 and 3 cross in opposite directions at one table step per frame: with
            // scrollOffset 30, car 0 is at x 32 and car 3 at x 120, and each y follows the ground
            // table.
            graphics.drawImage(carImages[0], ((38 - scrollOffset) * 4), heightTable[38 - scrollOffset] - 35, 20);
            graphics.drawImage(carImages[3], (scrollOffset * 4), heightTable[scrollOffset] - 32, 20);

            // Cars 2 and 1 move two table steps per frame, so they cross the width twice per
            // cycle: at scrollOffset 25, car 2 uses index 26 (x 104) and car 1 index 12 (x 48); at
            // 10 they use 18 and 20.
            if (scrollOffset > 19) {
                graphics.drawImage(carImages[2], ((38 - scrollOffset) << 1) * 4, heightTable[(38 - scrollOffset) << 1] - 35, 20);
                graphics.drawImage(carImages[1], ((scrollOffset - 19) << 1) * 4, heightTable[(scrollOffset - 19) << 1] - 32, 20);
            } else {
                graphics.drawImage(carImages[2], ((19 - scrollOffset) << 1) * 4, heightTable[(19 - scrollOffset) << 1] - 35, 20);
                graphics.drawImage(carImages[1], ((scrollOffset) << 1) * 4, heightTable[(scrollOffset) << 1] - 32, 20);
            }
            graphics.drawImage(treeImage, 18, 156, 36);
            
            // At 0 the cycle restarts at 38, and the return skips the decrement so 38 is drawn on
            // the next frame.
            if (scrollOffset == 0) {
                scrollOffset = 38;
                return;
            }
            scrollOffset--;
        } else if (GameLoop.currentLevel == 1 || GameLoop.currentLevel == 2) {
            // Boat 0 is right-anchored at x scrollOffset (anchor 24 is TOP|RIGHT) and moves left.
            // Boat 1 is left-anchored at 128 minus scrollOffset and moves right. At 0 both are
            // just off screen before the cycle restarts at 135.
            graphics.drawImage(boatImages[0], scrollOffset, 148, 24);
            graphics.drawImage(boatImages[1], 128 - scrollOffset, 155, 20);
            if (scrollOffset == 0) {
                scrollOffset = 135;
                return;
            }
            scrollOffset--;
        }
    }

    /**
     * Draws the obstacles, then each lane's bomb or blast, then the top bar with elapsed seconds
     * and a six-digit score, and last the game-over image so it sits on top.
     */
    private void drawWorld(Graphics graphics) {
        drawLevelObjects(graphics);

        // each lane packs x in bits 20-31, y in bits 8-19 and the blast frame in the low nibble
        for (int i = 0; i < engine.lanes.length; i++) {
            // A lane with a nonzero value in [1] and blast frame 0 shows a bomb labelled with the
            // last digit of that value, for example 23 shows 3.
            if (engine.lanes[i][1] != 0 && (engine.lanes[i][0] & 0xf) == 0) {
                // Levels 0 and 1 and levels 2 and 3 use different bomb offsets from the lane
                // position.
                if (GameLoop.currentLevel == 1 || GameLoop.currentLevel == 0) {
                    graphics.drawImage(bombImage, ((engine.lanes[i][0] >> 20 & 0xfff) - 3), (engine.lanes[i][0] >> 8 & 0xfff), 32 | 4);
                } else if (GameLoop.currentLevel == 2 || GameLoop.currentLevel == 3) {
                    graphics.drawImage(bombImage, (engine.lanes[i][0] >> 20 & 0xfff) - 7, (engine.lanes[i][0] >> 8 & 0xfff) + 4, 32 | 4);
                }
                graphics.drawImage(digitImages[engine.lanes[i][1] % 10], (engine.lanes[i][0] >> 20 & 0xfff) + 2, (engine.lanes[i][0] >> 8 & 0xfff) - 10, 16 | 1);

            } else if ((engine.lanes[i][0] & 0xf) != 0) {
                graphics.drawImage(blastImages[(engine.lanes[i][0] & 0xf) - 1], (engine.lanes[i][0] >> 20 & 0xfff) + 3, (engine.lanes[i][0] >> 8 & 0xfff) - 3, 2 | 1);
                if ((engine.lanes[i][0] & 0xf) > 0) {
                    engine.lanes[i][0]--;
                }
            }
        }
        graphics.drawImage(pauseBackground, 64, 0, 16 | 1);
        // Elapsed time in milliseconds is shown as whole seconds.
        GameCanvas.drawDigits(graphics, nosImages, (100 + nosImages[0].getWidth() * 3), 4, 0, (int) (engine.elapsedTime / 1000L));
        // Score digit k is (score mod 10^(k+1)) / 10^k, drawn right-anchored from x 48 one digit
        // width apart. Score 12345 shows 0 1 2 3 4 5, and a score of a million or more shows only
        // its last six digits.
        graphics.drawImage(nosImages[((DoomsDay_N40_128_160.score % 1000000) / 100000)], 48, 4, 16 | 8);
        graphics.drawImage(nosImages[((DoomsDay_N40_128_160.score % 100000) / 10000)], 48 + nosImages[0].getWidth(), 4, 16 | 8);
        graphics.drawImage(nosImages[((DoomsDay_N40_128_160.score % 10000) / 1000)], 48 + nosImages[0].getWidth() * 2, 4, 16 | 8);
        graphics.drawImage(nosImages[((DoomsDay_N40_128_160.score % 1000) / 100)], 48 + nosImages[0].getWidth() * 3, 4, 16 | 8);
        graphics.drawImage(nosImages[((DoomsDay_N40_128_160.score % 100) / 10)], 48 + nosImages[0].getWidth() * 4, 4, 16 | 8);   
        graphics.drawImage(nosImages[DoomsDay_N40_128_160.score % 10], 48 + nosImages[0].getWidth() * 5, 4, 16 | 8);   

        if (engine.gameOver == true) {
            graphics.drawImage(gameOverImage, 64, 80, 1 | 2);
        }
    }

    /**
     * Called once per frame. It loads the game images when gameLoaded is false, keeps the engine
     * thread running and draws the frame. No thread is started once the round is finished.
     */
    public final void render(Graphics graphics) {
        if (gameLoaded == false) {
            loadGameImages();
        }

        // Starting needs loadStage 0, which loadGameImages sets, and an unfinished round.
        if (loadStage == 0 && engine.finished == false ) {
            // isAlive false means the previous run has returned; a fresh Thread is created because
            // a Thread cannot be started twice.
            if (gameThread != null) {
                if (gameThread.isAlive() == false) {
                    gameThread = new Thread(engine);
                    gameThread.start();
                }
            } else {
                gameThread = new Thread(engine);
                gameThread.start();
            }
        }

        // A paused round returns before the world is redrawn, so only the box area changes. A
        // finished round is paused too, but goes on to its score card.
        if (DoomsDay_N40_128_160.paused && engine.finished == false) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(5, 60, 118, 20);
            graphics.setColor(255, 255, 255);
            graphics.drawString("- PAUSE -", 64, 62, 1 | 16);
            return;
        }

        drawBackground(graphics);
        drawWorld(graphics);
        
        if (engine.finished == true) {
            // The score card rises 16 px per frame: slideStep 0 puts its bottom at y 320, off
            // screen, and 10 puts it at 160. Every text line adds the same offset, so the text
            // moves with the card.
            graphics.drawImage(scoreCardImage, 64, 160 + (10 - slideStep) * 16, 1 | 32);
            
            BitmapFont.drawText(graphics, "" + DoomsDay_N40_128_160.score, 100, 29 + (10 - slideStep) * 16, textImage);
            try {
                // Integer percentage, for example hits 15 and keyPresses 20 give 75. With
                // keyPresses at 0 the division throws, and both lines show 0.
                BitmapFont.drawText(graphics, "" + (engine.hits * 100) / engine.keyPresses, 90, 40 + (10 - slideStep) * 16, textImage);
                // hits times score over keyPresses, for example hits 15, score 400 and keyPresses
                // 20 give 300.
                BitmapFont.drawText(graphics, "" + (engine.hits * DoomsDay_N40_128_160.score) / engine.keyPresses, 100, 51 + (10 - slideStep) * 16, textImage);
            } catch (ArithmeticException e) {
                BitmapFont.drawText(graphics, "0", 90, 40 + (10 - slideStep) * 16, textImage);
                BitmapFont.drawText(graphics, "0", 100, 51 + (10 - slideStep) * 16, textImage);
            }
            BitmapFont.drawText(graphics, "" + DoomsDay_N40_128_160.totalScore, 100, 62 + (10 - slideStep) * 16, textImage);

            // slideStep stops at 10 and goes back to 0 only in loadGameImages.
            if (slideStep < 10) {
                slideStep++;
            }
        }
    }

    /**
     * Draws each item centered at x 64, 14 px apart from y 58, using the selected font image for
     * selectedIndex. It then draws a vertical rule at x 4 and a horizontal rule 10 px below the
     * selected item's top, for example at y 96 for index 2. The font images come from the menu
     * set, so that set must be loaded.
     */
    public final void drawMenu(Graphics graphics, String[] menuItems, int selectedIndex) {
        for (int i = 0; i < menuItems.length; i++) {
            if (i == selectedIndex) {
                BitmapFont.drawCenteredText(graphics, menuItems[i], 64, 58 + i * 14, selectedTextImage);
            } else {
                BitmapFont.drawCenteredText(graphics, menuItems[i], 64, 58 + i * 14, unselectedTextImage);
            }
        }

        graphics.setColor(15728900);
        graphics.drawLine(4, 0, 4, 160);
        graphics.drawLine(0, 58 + 14 * selectedIndex + 10, 128, 58 + 14 * selectedIndex + 10);
    }

    /**
     * Level scenery loads in its own try, so a missing car or boat file does not stop the common
     * images. Within each try, the first IOException skips the rest of that block and leaves those
     * fields as they were. Level 3 loads neither cars nor boats, and drawBackground draws no
     * moving scenery for it.
     */
    private void loadGameImages() {

        blastImages = new Image[4];
        nosImages = new Image[10];
        digitImages = new Image[10];
        
        if (GameLoop.currentLevel == 0) {
            carImages = new Image[4];
            try {
                treeImage = Image.createImage("/graphics/tree.png");
                for (int i = 0; i < carImages.length; i++) {
                    carImages[i] = Image.createImage("/graphics/car" + i + ".png");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (GameLoop.currentLevel == 1 || GameLoop.currentLevel == 2) {
            boatImages = new Image[2];
            try {
                for (int i = 0; i < boatImages.length; i++) {
                    boatImages[i] = Image.createImage("/graphics/boat" + i + ".png");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            for (int i = 0; i < blastImages.length; i++) {
                blastImages[i] = Image.createImage("/graphics/blast" + i + ".png");
            }

            for (int i = 0; i < nosImages.length; i++) {
                nosImages[i] = Image.createImage("/graphics/nos/" + i + ".png");
                digitImages[i] = Image.createImage("/graphics/" + i + ".png");
            }
            textImage = Image.createImage("/text/nstext.png");
            scoreCardImage = Image.createImage("/graphics/scorecard.png");
            gameOverImage = Image.createImage("/graphics/go.png");
            maskImage = Image.createImage("/graphics/mask.png");
            pauseBackground = Image.createImage("/graphics/pbg.png");
            // The bomb and bg files are named by currentLevel, but level 2 reuses bldg1.
            bombImage = Image.createImage("/graphics/bomb" + GameLoop.currentLevel + ".png");
            backgroundImage = Image.createImage("/graphics/bg" + GameLoop.currentLevel + ".png");
            buildingImage = Image.createImage("/graphics/bldg" + ((GameLoop.currentLevel == 2) ? 1 : GameLoop.currentLevel) + ".png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // gameLoaded becomes true even after an IOException, so render does not retry until
        // releaseGameImages clears it. Setting slideStep to 0 starts the score card off screen.
        loadStage = 0;
        slideStep = 0;
        gameLoaded = true;
    }

    /**
     * Drops the game images and clears gameLoaded, so the next render loads the set for the
     * current level again.
     */
    private void releaseGameImages() {
        bombImage = null;
        treeImage = null;
        buildingImage = null;
        backgroundImage = null;
        maskImage = null;
        pauseBackground = null;
        gameOverImage = null;
        scoreCardImage = null;
        textImage = null;
        boatImages = null;
        nosImages = null;
        blastImages = null;
        digitImages = null;
        carImages = null;
        gameLoaded = false;
    }

    /**
     * Loads the menu set. menuLoaded is set even after a failure, so drawTitleSlide does not retry
     * until releaseMenuImages. textImage here holds the white text, replacing the game's nstext
     * image in the same field.
     */
    private void loadMenuImages() {
        try {
            maskImage = Image.createImage("/graphics/mask.png");
            chooseImage = Image.createImage("/graphics/choose.png");
            levelImage = Image.createImage("/graphics/level.png");
            titleImage = Image.createImage("/graphics/menu_title.png");
            menuBackground = Image.createImage("/graphics/menubg.png");
            selectedTextImage = Image.createImage("/text/sMenu.png");
            textImage = Image.createImage("/text/whitetext.png");
            unselectedTextImage = Image.createImage("/text/nsMenu.png");
            nsTextImage = Image.createImage("/text/nstext.png");
            joystickImage = Image.createImage("/graphics/joystick.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        menuLoaded = true;
    }

    /**
     * Clears the menu set and menuLoaded, so the next drawTitleSlide loads the set again.
     */
    public final void releaseMenuImages() {
        joystickImage = null;
        nsTextImage = null;
        unselectedTextImage = null;
        textImage = null;
        selectedTextImage = null;
        menuBackground = null;
        titleImage = null;
        levelImage = null;
        chooseImage = null;
        maskImage = null;
        menuLoaded = false;
    }
    /**
     * Frames in the title slide wipe; drawTitleSlide treats transitionTimer values steps - 1 and
     * -(steps - 1) as the first frame of a wipe.
     */
    private static final int steps = 7;

    /**
     * Draws the title slide plus a vertical rule at x 124 and a horizontal rule at y 68. The clip
     * set by drawTitleSlide is still active, so during a wipe these lines show only inside the
     * revealed area.
     */
    public final void drawMenuFrame(Graphics graphics) {
        drawTitleSlide(graphics);
        graphics.setColor(15728900);
        graphics.drawLine(124, 0, 124, 160);
        graphics.drawLine(0, 68, 128, 68);
    }

    /**
     * A positive transitionTimer reveals the slide from the left with clip width 10 + 20 * (steps
     * - timer), so 6 gives 30 and 1 gives 130. A negative one reveals it from the right with clip
     * x 118 - 20 * (timer + steps), so -6 gives 98 and -1 gives -2. Each call moves the timer one
     * step toward 0, where no clip is set.
     */
    public final void drawTitleSlide(Graphics graphics) {
        if (menuLoaded == false) {
            loadMenuImages();
        }
        if (GameCanvas.transitionTimer > 0) {
            graphics.setClip(0, 0, 10 + 20 * (steps - GameCanvas.transitionTimer), 160);
        } else if (GameCanvas.transitionTimer < 0) {
            graphics.setClip(118 - 20 * (GameCanvas.transitionTimer + steps), 0, 128, 160);
        }
        graphics.drawImage(menuBackground, 0, 0, 20);
        graphics.drawImage(titleImage, 64, 2, 16 | 1);

        if (GameCanvas.transitionTimer > 0) {
            graphics.setColor(15728900);
            // The wipe front is drawn one pixel inside the clip edge, for example x 49 for timer
            // 5, and is skipped on the first frame.
            if (GameCanvas.transitionTimer != steps - 1) {
                graphics.drawLine(10 + 20 * (steps - GameCanvas.transitionTimer) - 1, 0, 10 + 20 * (steps - GameCanvas.transitionTimer) - 1, 160);
            }
            GameCanvas.transitionTimer--;
        } else if (GameCanvas.transitionTimer < 0) {
            graphics.setColor(15728900);
            if (GameCanvas.transitionTimer != -(steps - 1)) {
                graphics.drawLine(119 - 20 * (GameCanvas.transitionTimer + steps), 0, 119 - 20 * (GameCanvas.transitionTimer + steps), 160);
            }
            GameCanvas.transitionTimer++;
        }
    }

    /**
     * Only asks the engine to exit to the menu; the image sets and pause state are left unchanged.
     */
    public final void resetGame() {
        engine.exitToMenu();
    }

    /**
     * Tiles maskImage over the rectangle and clips to it, using floor(size / tile) + 1 tiles per
     * axis so that partial tiles fill the rest. A 10 px height with a 4 px tile gives 3 rows cut
     * to 10. maskImage must be loaded. Afterwards the clip is set to the full 128 by 160 screen,
     * not to any earlier clip.
     */
    public final void drawMaskedRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        for (int i = 0; i < (height / maskImage.getHeight()) + 1; i++) {
            for (int j = 0; j < (width / maskImage.getWidth()) + 1; j++) {
                graphics.drawImage(maskImage, x + j * maskImage.getWidth(), y + i * maskImage.getHeight(), 20);
            }
        }
        graphics.setClip(0, 0, 128, 160);
    }

    /**
     * Returns the two gradient colors as 0xRRGGBB ints, with each channel blended by (L - d) / L,
     * where L is levelLimits[currentLevel] and d is differenceRate. Multiplication comes first,
     * then integer division, then << 16 and << 8 place red and green. With d equal to L the colors
     * are (217, 244, 255) and (0, 162, 255); with d 0 both are (79, 79, 79); with L 10 and d 5 the
     * first red is 217 - 690 / 10 = 148.
     */
    private static int[] gradientColors(int differenceRate) {
        return new int[]{217 - 138 * (GameLoop.levelLimits[GameLoop.currentLevel] - differenceRate) / GameLoop.levelLimits[GameLoop.currentLevel] << 16 | 244 - 165 * (GameLoop.levelLimits[GameLoop.currentLevel] - differenceRate) / GameLoop.levelLimits[GameLoop.currentLevel] << 8 | 255 - 176 * (GameLoop.levelLimits[GameLoop.currentLevel] - differenceRate) / GameLoop.levelLimits[GameLoop.currentLevel],
       79 * (GameLoop.levelLimits[GameLoop.currentLevel] - differenceRate) / GameLoop.levelLimits[GameLoop.currentLevel]<<16|162-83*(GameLoop.levelLimits[GameLoop.
        currentLevel]-differenceRate)/GameLoop.levelLimits[GameLoop.currentLevel]<<8|255-176*(GameLoop.levelLimits[GameLoop.currentLevel]-differenceRate)/
        GameLoop.levelLimits[GameLoop.currentLevel]};
    }

    /**
     * Chooses the obstacle masking by currentLevel; any other level masks nothing.
     */
    private void drawLevelObjects(Graphics graphics) {
        switch (GameLoop.currentLevel) {
            case 0:
                drawLevel0Obstacles(graphics);
                return;
            case 1:
                drawLevel1Obstacles(graphics);
                return;
            case 2:
                drawLevel2Obstacles(graphics);
                return;
            case 3:
                drawLevel3Obstacles(graphics);
                break;
		default:
			break;
        }
    }

    /**
     * Each slot i is a column of segments of height h = levelBounds[3][i][3]. slotCounts[i]
     * segments stay visible and the rest, counted from the top, are masked. The plain formula
     * covers from y bounds[1] - (slots - 1) * h over (slots - count) * h rows: slots 5, h 10,
     * bounds[1] 100 and count 2 give y 60 over 30 rows.
     */
    private void drawLevel3Obstacles(Graphics graphics) {
        for (int i = 0; i < GameLoop.levelSlotCounts[3].length; i++) {
            if (i == 3) {
                // Hand-placed pieces reached by fallthrough: count n masks every piece from case n
                // through case 11. Count 0 hides all pieces from y 145 up to 35, count 11 hides
                // only the top one at y 35, and counts above 11 mask nothing.
                switch (engine.slotCounts[i]) {
                    case 0:
                        drawMaskedRect(graphics, 33, 145, 3, 10);
                    case 1:
                        drawMaskedRect(graphics, 33, 135, 3, 10);
                    case 2:
                        drawMaskedRect(graphics, 33, 125, 3, 10);
                    case 3:
                        drawMaskedRect(graphics, 33, 118, 3, 7);
                        drawMaskedRect(graphics, 33, 115, 8, 3);
                    case 4:
                        drawMaskedRect(graphics, 33, 105, 8, 10);
                    case 5:
                        drawMaskedRect(graphics, 33, 102, 8, 3);
                        drawMaskedRect(graphics, 29, 95, 12, 7);
                    case 6:
                        drawMaskedRect(graphics, 30, 85, 10, 10);
                    case 7:
                        drawMaskedRect(graphics, 30, 76, 10, 9);
                    case 8:
                        drawMaskedRect(graphics, 26, 65, 18, 11);
                    case 9:
                        drawMaskedRect(graphics, 29, 55, 12, 10);
                    case 10:
                        drawMaskedRect(graphics, 33, 45, 4, 10);
                    case 11:
                        drawMaskedRect(graphics, 34, 35, 2, 10);
                }
            } else if (i == 7) {
                switch (engine.slotCounts[i]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        // Counts 0 to 5 mask a block one segment lower and one segment shorter
                        // than the plain formula, then fall into case 6, whose two pieces are
                        // masked for every count up to 6.
                        drawMaskedRect(graphics, GameLoop.levelBounds[3][i][0], GameLoop.levelBounds[3][i][1] - (GameLoop.levelSlotCounts[3][i] - 2) * GameLoop.levelBounds[3][i][3], GameLoop.levelBounds[3][i][2], GameLoop.levelBounds[3][i][3] * (GameLoop.levelSlotCounts[3][i] - engine.slotCounts[i] - 1));
                    case 6:
                        drawMaskedRect(graphics, 72, 84, 5, 5);
                        drawMaskedRect(graphics, 69, 89, 8, 5);
                }
            } else if (i == 8) {
                switch (engine.slotCounts[i]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        // Here the block starts two segments lower and is two segments shorter.
                        // Count 5 adds the pieces of cases 5 and 6, and count 6 masks only the
                        // last one.
                        drawMaskedRect(graphics, GameLoop.levelBounds[3][i][0], GameLoop.levelBounds[3][i][1] - (GameLoop.levelSlotCounts[3][i] - 3) * GameLoop.levelBounds[3][i][3], GameLoop.levelBounds[3][i][2], GameLoop.levelBounds[3][i][3] * (GameLoop.levelSlotCounts[3][i] - engine.slotCounts[i] - 2));
                    case 5:
                        drawMaskedRect(graphics, 77, 94, 12, 6);
                        drawMaskedRect(graphics, 77, 100, 11, 4);
                    case 6:
                        drawMaskedRect(graphics, 77, 84, 14, 10);
                }
            } else if (i == 9) {
                switch (engine.slotCounts[i]) {
                    case 0:
                    case 1:
                    case 2:
                        // Same pattern as slot 7 with its own pieces, for counts up to 3.
                        drawMaskedRect(graphics, GameLoop.levelBounds[3][i][0], GameLoop.levelBounds[3][i][1] - (GameLoop.levelSlotCounts[3][i] - 2) * GameLoop.levelBounds[3][i][3], GameLoop.levelBounds[3][i][2], GameLoop.levelBounds[3][i][3] * (GameLoop.levelSlotCounts[3][i] - engine.slotCounts[i] - 1));
                    case 3:
                        drawMaskedRect(graphics, 88, 114, 5, 6);
                        drawMaskedRect(graphics, 88, 120, 10, 4);
                }
            } else {
                // Other slots use the plain formula without a count check; when count equals slots
                // the height is 0 and the clip hides the tile.
                drawMaskedRect(graphics, GameLoop.levelBounds[3][i][0], GameLoop.levelBounds[3][i][1] - (GameLoop.levelSlotCounts[3][i] - 1) * GameLoop.levelBounds[3][i][3], GameLoop.levelBounds[3][i][2], GameLoop.levelBounds[3][i][3] * (GameLoop.levelSlotCounts[3][i] - engine.slotCounts[i]));
            }
        }
    }

    /**
     * Slots 6 to 9 end in hand-placed pieces reached by fallthrough, so slot 8 with count 1 masks
     * the shifted block and both pieces of case 2. Counts past the last case mask nothing. Other
     * slots are masked only while count is below slots.
     */
    private void drawLevel2Obstacles(Graphics graphics) {
        for (int i = 0; i < GameLoop.levelSlotCounts[2].length; i++) {
            if (i == 6) {
                switch (engine.slotCounts[i]) {
                    case 0:
                        drawMaskedRect(graphics, GameLoop.levelBounds[2][i][0], GameLoop.levelBounds[2][i][1] - (GameLoop.levelSlotCounts[2][i] - 2) * GameLoop.levelBounds[2][i][3], GameLoop.levelBounds[2][i][2], GameLoop.levelBounds[2][i][3] * (GameLoop.levelSlotCounts[2][i] - engine.slotCounts[i] - 1));
                    case 1:
                        drawMaskedRect(graphics, 73, 120, 4, 4);
                        drawMaskedRect(graphics, 70, 124, 7, 6);
                }
            } else if (i == 7) {
                switch (engine.slotCounts[i]) {
                    case 0:
                        drawMaskedRect(graphics, GameLoop.levelBounds[2][i][0], GameLoop.levelBounds[2][i][1] - (GameLoop.levelSlotCounts[2][i] - 2) * GameLoop.levelBounds[2][i][3], GameLoop.levelBounds[2][i][2], GameLoop.levelBounds[2][i][3] * (GameLoop.levelSlotCounts[2][i] - engine.slotCounts[i] - 1));
                    case 1:
                        drawMaskedRect(graphics, 77, 122, 10, 8);
                }
            } else if (i == 8) {
                switch (engine.slotCounts[i]) {
                    case 0:
                    case 1:
                        drawMaskedRect(graphics, GameLoop.levelBounds[2][i][0], GameLoop.levelBounds[2][i][1] - (GameLoop.levelSlotCounts[2][i] - 2) * GameLoop.levelBounds[2][i][3], GameLoop.levelBounds[2][i][2], GameLoop.levelBounds[2][i][3] * (GameLoop.levelSlotCounts[2][i] - engine.slotCounts[i] - 1));
                    case 2:
                        drawMaskedRect(graphics, 89, 117, 7, 3);
                        drawMaskedRect(graphics, 87, 120, 9, 6);
                }
            } else if (i == 9) {
                switch (engine.slotCounts[i]) {
                    case 0:
                        drawMaskedRect(graphics, GameLoop.levelBounds[2][i][0], GameLoop.levelBounds[2][i][1] - (GameLoop.levelSlotCounts[2][i] - 2) * GameLoop.levelBounds[2][i][3], GameLoop.levelBounds[2][i][2], GameLoop.levelBounds[2][i][3] * (GameLoop.levelSlotCounts[2][i] - engine.slotCounts[i] - 1));
                    case 1:
                        drawMaskedRect(graphics, 97, 121, 5, 9);
                        drawMaskedRect(graphics, 102, 125, 8, 5);
                }
            } else if (engine.slotCounts[i] < GameLoop.levelSlotCounts[2][i]) {
                drawMaskedRect(graphics, GameLoop.levelBounds[2][i][0], GameLoop.levelBounds[2][i][1] - (GameLoop.levelSlotCounts[2][i] - 1) * GameLoop.levelBounds[2][i][3], GameLoop.levelBounds[2][i][2], GameLoop.levelBounds[2][i][3] * (GameLoop.levelSlotCounts[2][i] - engine.slotCounts[i]));
            }
        }
    }

    /**
     * Only slots whose count is below their total are masked. Slots 3 and 5 use two pieces per
     * step with fallthrough, so count 0 masks four rectangles and count 1 masks two.
     */
    private void drawLevel1Obstacles(Graphics graphics) {
        for (int i = 0; i < GameLoop.levelSlotCounts[1].length; i++) {
            if (engine.slotCounts[i] < GameLoop.levelSlotCounts[1][i]) {
                if (i == 3) {
                    switch (engine.slotCounts[i]) {
                        case 0:
                            drawMaskedRect(graphics, 30, 132, 6, 10);
                            drawMaskedRect(graphics, 25, 137, 6, 11);
                        case 1:
                            drawMaskedRect(graphics, 32, 117, 4, 15);
                            drawMaskedRect(graphics, 30, 119, 2, 8);
                    }
                } else if (i == 5) {
                    switch (engine.slotCounts[i]) {
                        case 0:
                            drawMaskedRect(graphics, 42, 132, 8, 8);
                            drawMaskedRect(graphics, 47, 140, 8, 7);
                        case 1:
                            drawMaskedRect(graphics, 42, 117, 4, 15);
                            drawMaskedRect(graphics, 46, 121, 1, 7);
                    }
                } else if (i == 6) {
                    // Slot 6 is narrowed by 2 px on the left; slot 7 below is narrowed by 2 px on
                    // the right.
                    drawMaskedRect(graphics, GameLoop.levelBounds[1][i][0] + 2, GameLoop.levelBounds[1][i][1] - (GameLoop.levelSlotCounts[1][i] - 1) * GameLoop.levelBounds[1][i][3], GameLoop.levelBounds[1][i][2] - 2, GameLoop.levelBounds[1][i][3] * (GameLoop.levelSlotCounts[1][i] - engine.slotCounts[i]));
                } else if (i == 7) {
                    drawMaskedRect(graphics, GameLoop.levelBounds[1][i][0], GameLoop.levelBounds[1][i][1] - (GameLoop.levelSlotCounts[1][i] - 1) * GameLoop.levelBounds[1][i][3], GameLoop.levelBounds[1][i][2] - 2, GameLoop.levelBounds[1][i][3] * (GameLoop.levelSlotCounts[1][i] - engine.slotCounts[i]));
                } else if (i == 12) {
                    switch (engine.slotCounts[i]) {
                        case 0:
                        case 1:
                        case 2:
                            // Counts 0 to 2 use the shifted block, then fall into the two pieces
                            // of case 3.
                            drawMaskedRect(graphics, GameLoop.levelBounds[1][i][0], GameLoop.levelBounds[1][i][1] - (GameLoop.levelSlotCounts[1][i] - 2) * GameLoop.levelBounds[1][i][3], GameLoop.levelBounds[1][i][2], GameLoop.levelBounds[1][i][3] * (GameLoop.levelSlotCounts[1][i] - engine.slotCounts[i] - 1));
                        case 3:
                            drawMaskedRect(graphics, 120, 103, 8, 5);
                            drawMaskedRect(graphics, 120, 108, 10, 5);
                    }
                } else {
                    drawMaskedRect(graphics, GameLoop.levelBounds[1][i][0], GameLoop.levelBounds[1][i][1] - (GameLoop.levelSlotCounts[1][i] - 1) * GameLoop.levelBounds[1][i][3], GameLoop.levelBounds[1][i][2], GameLoop.levelBounds[1][i][3] * (GameLoop.levelSlotCounts[1][i] - engine.slotCounts[i]));
                }
            }
        }
    }

    /**
     * Slot 6 is four hand-placed pieces stacked upward from y 122 to 95, and count n masks the top
     * 4 - n of them, so count 1 masks those at y 113, 104 and 95. The other slots use the plain
     * formula while count is below slots.
     */
    private void drawLevel0Obstacles(Graphics graphics) {
        for (int i = 0; i < GameLoop.levelSlotCounts[0].length; i++) {
            if (engine.slotCounts[i] < GameLoop.levelSlotCounts[0][i]) {
                if (i == 6) {
                    switch (engine.slotCounts[i]) {
                        case 0:
                            drawMaskedRect(graphics, 61, 122, 11, 9);
                        case 1:
                            drawMaskedRect(graphics, 61, 113, 11, 9);
                        case 2:
                            drawMaskedRect(graphics, 59, 104, 13, 9);
                        case 3:
                            drawMaskedRect(graphics, 58, 95, 14, 9);
                    }
                } else {
                    drawMaskedRect(graphics, GameLoop.levelBounds[0][i][0], GameLoop.levelBounds[0][i][1] - (GameLoop.levelSlotCounts[0][i] - 1) * GameLoop.levelBounds[0][i][3], GameLoop.levelBounds[0][i][2], GameLoop.levelBounds[0][i][3] * (GameLoop.levelSlotCounts[0][i] - engine.slotCounts[i]));
                }
            }
        }
    }

    public final void startRound(int round) {
        // Multiples of 4 load level round / 4, for example 8 loads level 2. Any other value
        // resets the engine for the next round instead.
        if (round % 4 == 0) {
            engine.loadLevel(round / 4);
        } else {
            engine.reset();
        }
    }
}
