/*
 * Runs one round of a falling-digit game on its own thread. run wakes every 40 ms and calls
 * updateTick once more than 80 ms have passed, while onKeyPressed, called from another thread,
 * leaves at most one digit in pendingKey for the next tick. Each tick matches that digit against
 * up to 15 lanes, moves the lanes, tests those past the level's threshold against the slot stacks,
 * and spawns new lanes on a countdown. loadLevel must run before run, since only it sets
 * slotCounts, lives and currentBounds. The round ends after 90 seconds of played time, or the loop
 * stops once the midlet's paused flag is set.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameLoop implements Runnable {
    /**
     * Time of the previous tick, or of the loop start. updateTick adds the gap since then to
     * elapsedTime, and run moves it on after every check, so time while showGrid is set is never
     * counted.
     */
    private long lastTickTime;
    /**
     * For each level, one {x, base y, width, step} box per slot stack; a stack holding n items
     * reaches up to base y minus (n - 1) steps.
     */
    public static final int[][][] levelBounds;
    /**
     * Starting item count of each stack per level. Each level's counts add up to its levelLimits
     * entry (level 0: 4+4+3+3+2+2+4+4+4+4+4+3 = 41), and every lost life lowers one count, so
     * lives reach 0 exactly when every stack is empty.
     */
    public static final int[][] levelSlotCounts;
    public static final int[] levelLimits;
    /**
     * Per level, the y a falling lane must pass before it is tested against the stacks.
     */
    public static final int[] levelThresholds = new int[]{84, 58, 76, 35};
    /**
     * This round's own copy of the level's stack counts, lowered on each landing.
     */
    public int[] slotCounts;
    public int[][] currentBounds;
    public boolean finished;
    public boolean gameOver;
    public int lives;
    /**
     * Static, so shared by every GameLoop; it indexes the level tables and picks the spawn delay
     * and the speed range.
     */
    public static int currentLevel;
    /**
     * Set to the level index times four by loadLevel and raised by one by each reset; at 15 the
     * time limit no longer ends the round.
     */
    public static int round;
    /**
     * Ticks left until the next spawn. It keeps falling below zero while no lane is free, and a
     * lane that frees up then spawns at once.
     */
    private int spawnCountdown;
    /**
     * Spawn interval per level, in ticks: after a spawn the countdown is 5 and drops once per
     * tick, so the next spawn comes five ticks later.
     */
    private int[] spawnDelays = new int[]{5, 5, 5, 5};
    public long elapsedTime;
    /**
     * Index of the 15-second period that last got a bonus lane. It starts at 0, so the first
     * period gets none.
     */
    private int lastBonusSecond;
    private int pendingKey;
    // [n][0] packs x (bits 20+), y (bits 8-19) and fall speed (bits 4-7); [n][1] is the key digit, 10 for the bonus
    int[][] lanes;
    private Random random = new Random();
    private Player damageSound;
    /**
     * Presses accepted by onKeyPressed, the divisor of the accuracy bonus.
     */
    public int keyPresses;
    /**
     * Ticks in which the pending digit matched a lane; each accepted press can add at most one
     * hit.
     */
    public int hits;

    public final void run() {
        this.damageSound =
                GameCanvas.createPlayer("/sound/black.mid");
        // The loop starts again after each pause, and the time it was stopped is not played time.
        lastTickTime = System.currentTimeMillis();

        // With 40 ms sleeps a tick needs more than 80 ms since the last one, so ticks fall on
        // about every third wake-up.
        while (!DoomsDay_N40_128_160.paused) {
            try {
                Thread.sleep(40L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (System.currentTimeMillis() - lastTickTime > 80L) {
                if (!DoomsDay_N40_128_160.showGrid) {
                    this.updateTick();
                }

                lastTickTime = System.currentTimeMillis();
            }
        }

        if (this.damageSound != null) {
            this.damageSound.close();
            this.damageSound =
                    null;
        }

    }

    /**
     * Setting paused ends run's loop after its current pass; wakeThread then notifies a thread
     * waiting on this object, if there is one.
     */
    public final void exitToMenu() {
        DoomsDay_N40_128_160.paused =
                true;
        DoomsDay_N40_128_160.showGrid =
                false;
        this.wakeThread();
    }

    /**
     * Adds the time since the previous tick to elapsedTime, then either ends the round or runs one
     * step of the lanes.
     */
    private synchronized void updateTick() {
        this.elapsedTime +=
                System.currentTimeMillis() - this.lastTickTime;
        // 90000 ms is 90 seconds. Once gameOver is set this branch is skipped, so the lanes keep
        // running after the last life while key presses are ignored.
        if (this.elapsedTime > 90000L && !this.gameOver && round != 15) {
            this.finished =

                    true;

            try {
                // Round points plus round points scaled by hits per key press. Multiplying first
                // keeps integer precision: 200 points, 8 hits and 10 presses give 200 + 1600/10 =
                // 360. With zero presses the division throws before the assignment, so nothing at
                // all is added.
                DoomsDay_N40_128_160.score +=

                        DoomsDay_N40_128_160.roundPoints + this.hits * DoomsDay_N40_128_160.roundPoints / this.keyPresses;
                // The score card's total: the score plus its bonus, hits per key press.
                DoomsDay_N40_128_160.totalScore = DoomsDay_N40_128_160.score + this.hits * DoomsDay_N40_128_160.score / this.keyPresses;
            } catch (ArithmeticException e) {
                DoomsDay_N40_128_160.totalScore = DoomsDay_N40_128_160.score;
                // no key was pressed, so no accuracy bonus
            }

            // Stops run after this tick, so the round ends only once.
            this.exitToMenu();
        } else {
            // Makes hits rise at most once per tick, even when several lanes carry the
            // pressed digit.
            boolean containsHit = false;

            // For each lane the pending digit is matched first; then, if the lane's low four bits
            // are clear, the lane falls or respawns.
            for (int i = 0; i < this.lanes.length; ++i) {
                // Lanes holding 0 are empty and never match, because pendingKey 0 means no press.
                // A press mapped to 11 matches no lane.
                if (this.pendingKey != 0 && this.pendingKey == this.lanes[i][1]) {
                    if (!containsHit) {
                        containsHit =

                                true;
                        ++this.hits;
                    }

                    // A matched bonus lane (key '0') clears every lane that holds a digit, itself
                    // included, at 10 points each. The break then skips the remaining lanes for
                    // this tick. For example, the bonus plus three digit lanes gives 40 points.
                    if (this.lanes[i][1] == 10) {
                        for (int k = 0; k < this.lanes.length; ++k) {
                            if (this.lanes[k][1] != 0) {
                                // Adding 4 sets the lane's low bits, which the fall-or-spawn test
                                // below reads as nonzero, so a cleared lane neither falls nor
                                // respawns while they stay set.
                                this.lanes[k][0] +=

                                        4;
                                this.lanes[k][1] =

                                        0;
                                DoomsDay_N40_128_160.roundPoints +=

                                        10;
                            }
                        }

                        break;
                    }

                    // As in the bonus sweep, the low bits become 4 and the digit becomes 0.
                    this.lanes[i][0] +=

                            4;
                    this.lanes[i][1] =

                            0;
                    DoomsDay_N40_128_160.roundPoints +=

                            10;
                }

                if ((this.lanes[i][0] & 15) == 0) {
                    if (this.lanes[i][1] != 0) {
                        // The mask clears y (bits 8-19) and keeps x, speed and the low bits. Since
                        // + binds tighter than <<, y 50 with speed 3 becomes 53 before it is
                        // shifted back into place.
                        this.lanes[i][0] = ((this.lanes[i][0] >> 8 & 4095) + (this.lanes[i][0] >> 4 & 15) << 8) + (this.lanes[i][0] & -1048321);
                        if ((this.lanes[i][0] >> 8 & 4095) > levelThresholds[currentLevel]) {
                            for (int j = 0; j < this.slotCounts.length; ++j) {
                                // A landing needs the lane's span x..x+6 to overlap the box's
                                // x..x+width, and y below the stack's top, which is base y minus
                                // (count - 1) steps. Level 0's first stack {2, 136, 10, 10} with 4
                                // items has its top at 136 - 30 = 106, so a lane with x 0 to 12
                                // and y 107 lands on it.
                                if (this.currentBounds[j][0] +
                                        this.currentBounds[j][2] >= (this.lanes[i][0] >> 20 & 4095) && this.currentBounds[j][0] <= (this.lanes[i][0] >> 20 & 4095) + 6 && this.currentBounds[j][1] -
                                        (this.slotCounts[j] - 1) *

                                                this.currentBounds[j][3] < (this.lanes[i][0] >> 8 & 4095)) {
                                    if (DoomsDay_N40_128_160.soundOn) {
                                        // A clip that is still playing is stopped and rewound so
                                        // that start() replays it.
                                        if (this.damageSound.getState() == Player.STARTED) {
                                            try {
                                                this.damageSound.stop();
                                                this.damageSound.setMediaTime(0L);
                                            } catch (MediaException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        try {
                                            this.damageSound.start();
                                        } catch (MediaException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // The lane becomes empty (digit 0, low bits clear), so it can
                                    // respawn.
                                    this.lanes[i][1] = 0;
                                    this.lanes[i][0] = 0;
                                    // A stack at 0 still catches lanes, with its top at base y
                                    // plus one step, but no life is lost.
                                    if (this.slotCounts[j] > 0) {
                                        --this.slotCounts[j];
                                        if (this.lives > 0) {
                                            --this.lives;
                                        }
                                    }

                                    // The round points are added once, when the last life goes.
                                    if (this.lives == 0 && !this.gameOver) {
                                        this.gameOver =

                                                true;
                                        DoomsDay_N40_128_160.score +=

                                                DoomsDay_N40_128_160.roundPoints;
                                    }
                                    // A lane lands on one stack at most.
                                    break;
                                }
                            }
                        }
                    } else if (this.spawnCountdown <= 0) {
                        // Only one lane spawns per tick, because the countdown just set holds back
                        // the rest.
                        this.spawnCountdown =
                                this.spawnDelays[currentLevel];
                        // A bonus lane spawns only when the elapsed second is a multiple of 15 and
                        // this 15-second period has not had one. At 30.4 s, second 30 in period 2
                        // gives a bonus unless lastBonusSecond is 2; at 0.5 s, period 0 equals the
                        // reset value, so no bonus.
                        if (this.elapsedTime / 1000L % 15L != 0L || this.lastBonusSecond == this.elapsedTime / 15000L) {
                            // Masking off the sign bit keeps the remainder non-negative, giving a
                            // digit from 1 to 9.
                            this.lanes[i][1] = (this.random.nextInt() & Integer.MAX_VALUE) % 9 + 1;
                        } else {
                            this.lanes[i][1] =
                                    10;
                            this.lastBonusSecond =

                                    (int) (this.elapsedTime / 15000L);
                        }

                        // This assignment clears y and the low bits; x, from 0 to 121, goes into
                        // bits 20 and up.
                        this.lanes[i][0] = (this.random.nextInt() & Integer.MAX_VALUE) % 122 << 20;
                        // Speed runs from 1 to 4 + currentLevel in bits 4-7: 1 to 4 on level 0, 1
                        // to 7 on level 3.
                        this.lanes[i][0] += (this.random.nextInt() & Integer.MAX_VALUE) % (4 + currentLevel) + 1 << 4;
                    }
                }
            }

            // The press is used up whether or not it matched, so onKeyPressed can accept the next
            // one.
            this.pendingKey = 0;
            --this.spawnCountdown;
        }
    }

    private void wakeThread() {
        synchronized (this) {
            this.notify();
        }
    }

    // Synchronized with updateTick, so a press waits for the tick that clears pendingKey.
    public final synchronized void onKeyPressed(int key) {
        // Presses made while a digit is pending, after game over or after the round has ended are
        // dropped and not counted. An accepted press counts even when it maps to 11.
        if (this.pendingKey == 0 && !this.gameOver && !this.finished) {
            ++this.keyPresses;
            this.pendingKey =

                    keyToLane(key);
        }

    }

    /**
     * Maps the key codes KEY_NUM0 to KEY_NUM9 ('0' to '9') to lane digits. '0' gives the bonus value
     * 10, and any other key gives 11.
     */
    private static int keyToLane(int key) {
        int value = 11;
        switch (key) {
            case Canvas.KEY_NUM0:
                value =

                        10;
                return value;
            case Canvas.KEY_NUM1:
                value =

                        1;
                return value;
            case Canvas.KEY_NUM2:
                value =

                        2;
                return value;
            case Canvas.KEY_NUM3:
                value =

                        3;
                return value;
            case Canvas.KEY_NUM4:
                value =

                        4;
                return value;
            case Canvas.KEY_NUM5:
                value =

                        5;
                return value;
            case Canvas.KEY_NUM6:
                value =

                        6;
                return value;
            case Canvas.KEY_NUM7:
                value =

                        7;
                return value;
            case Canvas.KEY_NUM8:
                value =

                        8;
                return value;
            case Canvas.KEY_NUM9:
                // Falls through into default, which returns the 9 just set.
                value =

                        9;
            default:
                return value;
        }
    }

    /**
     * reset must run first because it increments round, which is then overwritten with index * 4.
     */
    public final void loadLevel(int index) {
        this.reset();
        this.lives =

                levelLimits[index];
        // Copied because updateTick lowers the counts; the static table keeps its starting values
        // for later rounds.
        this.slotCounts =

                new int[levelSlotCounts[index].length];
        System.arraycopy(levelSlotCounts[index], 0, this.slotCounts, 0, levelSlotCounts[index].length);
        // The bounds rows are shared, not copied, since nothing writes to them.
        this.currentBounds =

                levelBounds[index];
        currentLevel =

                index;
        // Level 2, for example, gives round 8.
        round =

                index << 2;
    }

    public final void reset() {
        // New lanes are all zero: empty with clear low bits, so each can spawn once the countdown
        // allows.
        this.lanes =

                new int[15][2];
        this.lastTickTime =

                System.currentTimeMillis();
        this.finished =

                false;
        DoomsDay_N40_128_160.showGrid =

                false;
        DoomsDay_N40_128_160.paused =

                false;
        // The midlet's score is left alone, so it carries over between rounds.
        DoomsDay_N40_128_160.roundPoints =

                0;
        this.gameOver =

                false;
        this.elapsedTime =

                0L;
        this.hits =

                0;
        this.lastBonusSecond =

                0;
        this.keyPresses =

                0;
        ++round;
    }

    static {
        // Levels 0, 2 and 3 have 12 stacks and level 1 has 13, matching the row lengths in
        // levelSlotCounts.
        levelBounds = new int[][][]{{{2, 136, 10, 10}, {12, 133, 10, 9}, {21, 127, 10, 11}, {31, 125, 10, 10}, {41, 123, 10, 11}, {51, 122, 10, 11}, {61, 122, 11, 9}, {71, 122, 11, 9}, {84, 116, 10, 10}, {94, 116, 10, 10}, {104, 116, 10, 10}, {117, 116, 12, 11}}, {{-3, 137, 8, 10}, {5, 136, 10, 11}, {15, 137, 8, 10}, {25, 132, 10, 15}, {36, 136, 6, 11}, {42, 132, 10, 15}, {55, 135, 10, 11}, {65, 135, 9, 11}, {75, 136, 9, 10}, {84, 136, 9, 10}, {95, 135, 12, 11}, {108, 135, 12, 11}, {120, 135, 12, 11}}, {{-1, 127, 10, 10}, {10, 126, 15, 9}, {27, 125, 10, 10}, {37, 125, 10, 10}, {48, 128, 9, 10}, {57, 128, 9, 10}, {67, 129, 10, 10}, {77, 129, 10, 10}, {87, 134, 10, 9}, {97, 129, 13, 10}, {110, 130, 9, 9}, {119, 130, 9, 9}}, {{2, 141, 10, 10}, {12, 141, 11, 10}, {23, 141, 10, 10}, {30, 143, 10, 10}, {36, 139, 11, 10}, {46, 139, 11, 10}, {56, 139, 11, 10}, {66, 143, 11, 10}, {77, 143, 11, 10}, {88, 143, 10, 10}, {99, 139, 13, 11}, {112, 139, 12, 11}}};
        levelSlotCounts = new int[][]{{4, 4, 3, 3, 2, 2, 4, 4, 4, 4, 4, 3}, {4, 5, 4, 2, 8, 2, 4, 4, 4, 4, 7, 4, 4}, {6, 3, 5, 5, 4, 4, 2, 2, 3, 2, 4, 4}, {5, 5, 5, 12, 3, 3, 3, 7, 7, 4, 4, 4}};
        levelLimits = new int[]{41, 56, 44, 62};
    }
}
