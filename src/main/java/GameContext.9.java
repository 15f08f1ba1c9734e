/*
 * Runs several mini games from one canvas class and keeps their state in shared static fields. In
 * the digit-timing game, updateGame4 feeds rows of gridData into the effects slots and moves them
 * left each frame. It scores key presses against the slot nearest endX, then writes pass or fail
 * into flagArray[46]; paintGame draws the result from the same fields. The direction round
 * (updateRound and paintRound) works the same way: roundResult moves from intro to play to result,
 * and confirm hands over to setScene(8). A particle system and a chase-distance monitor that
 * writes flagArray[50] share animTick and the board coordinates.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameContext extends Canvas implements Runnable {

    public static long frameTime;
    public static byte mode;
    public static byte subMode;
    public static byte[] dataBytes;
    public static byte[] extraBytes;
    public static Hero hero;
    public static Actor[] actors;
    public static short firstCount;
    public static short[] firstList = new short[120];
    public static short secondCount;
    public static short[] secondList = new short[120];
    public static boolean busy;
    public static byte phaseStep;
    public static byte phaseNext;
    public static byte phaseLast;
    public static int auxValue;
    private static byte loadState;
    public static short[] flagArray;
    private static int savedIndex;
    private static int savedOffset;
    public static int rowDelay;
    public static int progress;

    public static boolean musicOn;
    public static Player music;
    public static int currentSoundIndex = -1;
    public static int cityCount;
    public static String playerName;
    /**
     * Created by spawnParticles as eight rows of [x, y, start delay, rise speed, drift direction,
     * frames until drift is rerolled].
     */
    public static short[][] particles;
    private static short spawnX;
    private static short spawnY;
    private static short spawnW;
    private static short spawnH;
    /**
     * Shared counter: updateGame4 counts it down from 15 to switch to the result phase, and
     * paintChase cycles it to flash the bar.
     */
    public static int animTick;
    /**
     * Has two uses: in phase 0 it is the x position of the scrolling instruction text, and in
     * phase 1 it counts down the frames a hit message stays visible.
     */
    public static int messageTimer;
    public static String messageText;
    /**
     * Phase of the digit game: 0 shows instructions, 1 is play, 2 shows the result.
     */
    public static int phase;
    /**
     * One row per moving marker: [x, y, digit or -1 when the slot is free, gridData row index or
     * -1].
     */
    public static short[][] effects;
    /**
     * One row per note: [0] is the frame delay before the next row is released, [1] is the digit
     * shown and expected.
     */
    public static byte[][] gridData;
    public static int endX;
    public static int dropY;
    public static int dropSpeed;
    /**
     * Digit of the marker inside the hit window this frame. It is compared with the digit decoded
     * from the pressed key.
     */
    public static int focusIndex;
    /**
     * Distance of that marker from endX, or -1 when no marker is within 10 pixels.
     */
    public static int hitDistance;
    public static int hitSlot;
    /**
     * Score summed over all hits. Each hit adds 1 to 10 points, and the game is passed at 6 points
     * per row.
     */
    public static int rankC;
    /**
     * Table keys, one row per level.
     */
    public static final int[][] answers;
    public static int roundResult;

    /**
     * Updates the falling-number mini game.
     */
    public static final void updateGame4() {
        // Each call advances one frame. Phase 1 spawns, moves and scores markers, and the animTick
        // countdown leads to phase 2.
        switch (phase) {
            case 0:
                if (Input.matchesPressed(20480)) {
                    phase = 1;
                    Input.reset();
                    messageTimer = 0;
                    if (musicOn) {
                        music = Util.loadPlayer(musicFileNames[16]);
                        Util.startPlayer(music);
                        currentSoundIndex = 16;
                    }
                    return;
                }
                break;
            case 1:
                // Reloads and restarts track 16 on any frame where the player's state is not 400,
                // so the music keeps looping while the game is played.
                if (musicOn && music != null && music.getState() != 400) {
                    music = Util.loadPlayer(musicFileNames[16]);
                    Util.startPlayer(music);
                    currentSoundIndex = 16;
                }
                // animTick is only set once the last row's marker is resolved. Fifteen frames
                // later play stops, so the final message is still visible.
                if (animTick > 0) {
                    animTick--;
                    if (animTick == 0) {
                        phase = 2;
                    }
                }
                // A new row is released only when the delay set by the previous row has run out.
                // The delay for the row after it comes from that row's own gridData entry.
                if (rowDelay == 0) {
                    if (progress < gridData.length) {
                        // The first slot whose digit is -1 is taken. If every slot is busy, the
                        // row is still counted below but never shown or scored.
                        for (int i = 0; i < effects.length; i++) {
                            if (effects[i][2] == -1) {
                                effects[i][2] = (short) (gridData[progress][1]);//数字内容
                                // Markers start at the board's right edge and move left toward
                                // endX.
                                effects[i][0] = (short) (boardX + 192);
                                effects[i][1] = (short) dropY;
                                effects[i][3] = (short) progress;
                                break;
                            }
                        }
                        progress++;
                        if (progress < gridData.length) {
                            rowDelay = gridData[progress][0];
                        }
                    }
                } else {
                    rowDelay--;
                    if (rowDelay < 0) {
                        rowDelay = 0;
                    }
                }
                // Reset every frame. When several markers lie within the window, the last slot
                // checked wins.
                hitDistance = -1;
                for (int i = 0; i < effects.length; i++) {
                    if (effects[i][2] >= 0) {
                        effects[i][0] = (short) (effects[i][0] - dropSpeed);
                        // A marker that leaves the screen unhit scores nothing. If it carried the
                        // last row, this decides the outcome with the score as it stands.
                        if (effects[i][0] < -10) {
                            if (effects[i][3] == gridData.length - 1) {
                                animTick = 15;
                                // Pass threshold is an average of 6 points per row. For example,
                                // 10 rows need rankC of at least 60 out of a possible 100.
                                if (rankC >= gridData.length * 6) {
                                    //成功结束剧情
                                    flagArray[46] = 4;
                                } else {
                                    //失败结束剧情
                                    flagArray[46] = 5;
                                }
                            }
                            // Marks the slot free again so the spawner can reuse it.
                            effects[i][0] = (short) -10;
                            effects[i][1] = (short) -10;
                            effects[i][2] = (short) -1;
                            effects[i][3] = (short) -1;
                        } else {
                            int dist = Math.abs(effects[i][0] - endX);
                            // The hit window is 9 pixels on either side of endX.
                            if (dist < 10) {
                                focusIndex = effects[i][2];//焦点区域的数字
                                hitDistance = dist;//下落到目标位置的距离
                                hitSlot = i;//是几道雨点
                            }
                        }
                    }
                }
                // Each key mask maps to one digit from 0 to 9. Mask 20480 also counts as 5, so the
                // key that starts the game can be used during play.
                if (Input.isPressed()) {
                    int num = -1;
                    if (Input.matchesPressed(32)) {
                        num = 1;
                    } else if (Input.matchesPressed(1)) {
                        num = 2;
                    } else if (Input.matchesPressed(64)) {
                        num = 3;
                    } else if (Input.matchesPressed(4)) {
                        num = 4;
                    } else if (Input.matchesPressed(128) || Input.matchesPressed(20480)) {
                        num = 5;
                    } else if (Input.matchesPressed(8)) {
                        num = 6;
                    } else if (Input.matchesPressed(256)) {
                        num = 7;
                    } else if (Input.matchesPressed(2)) {
                        num = 8;
                    } else if (Input.matchesPressed(512)) {
                        num = 9;
                    } else if (Input.matchesPressed(16)) {
                        num = 0;
                    }
                    // A wrong digit counts as a miss, even when no marker is in the window.
                    if (num == focusIndex) {
                        if (hitDistance >= 0) {
                            if (hitDistance == 0) {
                                messageText = "完美";
                                rankC += 10;
                                playerName = "10分";
                                messageTimer = 10;
                            } else {
                                messageText = "不错，不过还可以做的更好";
                                // The score drops by one per pixel of distance. For example, a hit
                                // 3 pixels off adds 7 points.
                                rankC += 10 - hitDistance;
                                playerName = (10 - hitDistance) + "分";
                                messageTimer = 10;
                            }

                            // Scoring the last row's marker ends the game early in the same way as
                            // when it leaves the screen.
                            if (effects[hitSlot][3] == gridData.length - 1) {
                                animTick = 15;
                                if (rankC >= gridData.length * 6) {
                                    //成功结束剧情
                                    flagArray[46] = 4;
                                } else {
                                    //失败结束剧情
                                    flagArray[46] = 5;
                                }
                            }
                            effects[hitSlot][0] = (short) -10;
                            effects[hitSlot][1] = (short) -10;
                            effects[hitSlot][2] = (short) -1;
                            effects[hitSlot][3] = (short) -1;
                        } else {
                            messageText = "时机不对啊";
                            messageTimer = 10;
                        }
                    } else {
                        messageText = "失误";
                        messageTimer = 10;
                    }
                    // Clears the press so that one key press is scored only once.
                    Input.reset();
                }
                // When the countdown ends, both the message and the score text are cleared
                // together.
                if (messageTimer > 0) {
                    messageTimer--;
                    if (messageTimer == 0) {
                        messageText = null;
                        playerName = null;
                    }
                }
                break;
            case 2:
                // Confirm is only accepted once the result is shown. It stops the music and
                // returns to scene 8.
                if (Input.matchesPressed(20480)) {
                    //演出时间结束可以继续剧情
                    setScene((byte) 8);
                    Util.stopPlayer(music);
                    Input.reset();
                }
                break;
        }
    }

    /**
     * Draws the game.
     */
    public static final void paintGame(Graphics g) {
        // Draws the frame, the board, the message bar and the focus band. These are painted first
        // so that the markers and text appear on top.
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xF3D385);
        g.drawRect(3, 3, 233, 313);

        g.setColor(0x022257);
        g.fillRect(boardX, boardY, 192, 192);
        g.setColor(0xF3D385);
        g.drawRect(boardX, boardY, 192, 192);

        g.setColor(0x211401);
        g.fillRect(5, 270, 229, 20);
        g.setColor(0xF3D385);
        g.drawRect(5, 270, 229, 20);

        //焦点区域
        g.setColor(0x1F58B6);
        // The band is 20 pixels tall and centred on the board's middle row.
        g.fillRect(boardX + 1, boardY + 96 - 10, 190, 20);

        //焦点区域图示
        //图示0
        Sprites.draw(g, 0x60100, boardX + 96, boardY + 96 - 30);
        //图示1
        Sprites.draw(g, 0x60101, endX, dropY);

        //进度条
        g.setColor(0x000000);
        g.fillRect(boardX + 3, boardY + 192 - 10, 185, 4);
        // The bar fills in proportion to the maximum score of 10 per row. For example, rankC 60
        // with 10 rows gives 60*185/100 = 111 pixels, drawn green because it meets the pass
        // threshold.
        int jindu = rankC * 185 / (10 * gridData.length);
        if (rankC >= 6 * gridData.length) {
            g.setColor(0x00FF00);
        } else {
            g.setColor(0xFF0000);
        }
        g.fillRect(boardX + 3, boardY + 192 - 10, jindu, 4);

        switch (phase) {
            case 0:
                g.setClip(5, 270, 229, 20);
                // messageTimer serves as the x position here, so the text scrolls across a clip
                // that limits it to the message bar.
                Util.drawOutlinedString(g, "当红色小圈到达白色标记处时，快速按下相应的数字键,准备好后按确定键开始", messageTimer, 280 - g.getFont().getHeight() / 2, 20, 0xFFFFFF, 0x000000);
                g.setClip(0, 0, 240, 320);
                // Moves the text 3 pixels left per frame. Once it has scrolled off, it restarts
                // from x = 250.
                messageTimer -= 3;
                if (messageTimer < -"记住筛子在哪个碗中，碗落下后会不断交换彼此的位置，准备好后按确定键开始。".length() * g.getFont().charWidth('W') - 10) {
                    messageTimer = 250;
                }
                break;
            case 1:
                // Free slots are skipped, and only markers inside the board are drawn. Markers
                // past the left edge stay hidden until their slot is freed.
                for (int i = 0; i < effects.length; i++) {
                    if (effects[i][2] == -1) {
                        continue;
                    }
                    short x = effects[i][0];
                    short y = effects[i][1];
                    //限定高度，雨滴落到底部
                    if (Util.inRect(x, y, boardX, boardY, boardX + 192, boardY + 192)) {
                        Sprites.draw(g, 0x60103, x, y);
                        // The digit is drawn 15 pixels below its marker.
                        Util.drawOutlinedString(g, effects[i][2] + "", effects[i][0], effects[i][1] + 15, 0x11, 0xFFFFFF, 0x000000);
                    }
                }
                int s = 0;
                int x = 0;
                int y = 0;
                g.setColor(0x000000);
                g.fillRect(10, 117, 14, 42);

                if (messageText != null) {
                    Util.drawOutlinedString(g, messageText, 120, 280 - g.getFont().getHeight() / 2, 0x11, 0xFFFFFF, 0x000000);
                    g.setColor(0xFF0000);
                }

                if (playerName != null) {
                    // playerName holds the points text set by the last hit, and it is drawn 30
                    // pixels above the message.
                    g.drawString(playerName, 120, 280 - g.getFont().getHeight() / 2 - 30, 0x11);
                }

                break;
            case 2:
                // The result text follows the outcome already written to flagArray[46].
                if (flagArray[46] == 4) {
                    Util.drawOutlinedString(g, "通过，按确定键退出", 120, 280 - g.getFont().getHeight() / 2, 0x11, 0xFFFFFF, 0x000000);
                } else {
                    Util.drawOutlinedString(g, "未通过，按确定键退出", 120, 280 - g.getFont().getHeight() / 2, 0x11, 0xFFFFFF, 0x000000);
                }
                break;
        }
    }
    //数字蒙眼比赛
    public static short boardX;       // 白色区域的Ｘ坐标
    public static short boardY;       // 白色区域Ｙ坐标
    public static int roundOutcome;
    public static int livesLeft;
    public static int cityIndex;
    public static int roundMessageTimer;
    public static String roundMessage;
    public static final String[] cityNames;

    /**
     * Resets the round state.
     */
    public static final void resetRound() {
        // Sets up the direction round. messageTimer 240 is the starting x of the scrolling
        // instructions drawn by paintRound.
        roundResult = 0;
        boardX = 24;
        boardY = 30;
        messageTimer = 240;
        // One life, so the first wrong answer ends the round.
        livesLeft = 1;
        cityIndex = 0;
        cityCount = 0;
    }

    public static final void updateRound() {
        switch (roundResult) {
            case 0:
                if (Input.matchesPressed(20480)) {
                    roundResult = 1;
                    livesLeft = 1;
                    cityIndex = 0;
                    cityCount = 0;
                    Input.reset();
                }
                break;
            case 1:
                if (Input.matchesPressed(20480)) {
                    // The expected direction is the difference of the two answer columns, wrapped
                    // into 0 to 7. For example, 2 - 5 = -3 becomes 5. answers needs at least as
                    // many rows as cityNames.
                    int xx = answers[cityCount][0] - answers[cityCount][1];
                    if (xx < 0) {
                        xx = 8 + xx;
                    }
                    if (cityIndex == xx) {
                        cityCount++;
                        // Clearing the last level goes straight to the result phase. cityCount
                        // therefore never indexes cityNames out of range in paintRound.
                        if (cityCount >= cityNames.length) {
                            roundOutcome = 1;
                            roundResult = 2;
                        } else {
                            roundMessage = "正确！下一关";
                            roundMessageTimer = 30;
                        }
                    } else {
                        livesLeft--;
                        if (livesLeft <= 0) {
                            roundOutcome = 0;
                            roundResult = 2;
                        } else {
                            roundMessage = "错误！还剩" + livesLeft + "次机会";
                            roundMessageTimer = 30;
                        }
                    }
                    Input.reset();
                } else if (Input.matchesPressed(8192)) {
                    roundOutcome = 0;
                    roundResult = 2;
                    Input.reset();
                } else if (Input.matchesPressed(4)) {
                    // Left and right step the selected direction around 8 positions, wrapping at
                    // both ends.
                    cityIndex--;
                    if (cityIndex < 0) {
                        cityIndex = (8 - 1);
                    }
                    Input.reset();
                } else if (Input.matchesPressed(8)) {
                    cityIndex++;
                    if (cityIndex >= 8) {
                        cityIndex = 0;
                    }
                    Input.reset();
                }
                break;
            case 2:
                // The flag is written only when the result is confirmed. After that, the scene
                // changes to 8.
                if (Input.matchesPressed(20480)) {
                    if (roundOutcome == 1) {
                        //成功结束剧情
                        flagArray[46] = 4;
                    } else {
                        //失败结束剧情
                        flagArray[46] = 5;
                    }
                    setScene((byte) 8);
                }
                break;
        }
    }

    /**
     * Draws the round.
     */
    public static final void paintRound(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xF3D385);
        g.drawRect(3, 3, 233, 313);

        g.setColor(0xFAEBD6);
        g.fillRect(boardX, boardY, 192, 192);
        g.setColor(0xF3D385);
        g.drawRect(boardX, boardY, 192, 192);

        g.setColor(0x211401);
        g.fillRect(5, 270, 229, 20);
        g.setColor(0xF3D385);
        g.drawRect(5, 270, 229, 20);

        //图示0
        Sprites.draw(g, 0x70000 + cityIndex, boardX + 96, boardY + 96);
        //点
        for (int i = 0; i < cityNames.length; i++) {
            if (i < cityCount) {
                g.setColor(0x00DE00);
            } else {
                g.setColor(0xD4D0C8);
            }
            // Spreads one square per level evenly across the board. For example, 5 levels give a
            // 32 pixel step, and each square is shifted 5 pixels so it is centred. Solved levels
            // are drawn green.
            g.fillRect(boardX + 192 / (cityNames.length + 1) * (i + 1) - 5, boardY + 192 - 30, 10, 10);
        }

        switch (roundResult) {
            case 0:
                g.setClip(5, 270, 229, 20);
                Util.drawOutlinedString(g, "根据提示将卦相调整到相应方位后按确定键，准备好后按确定键开始游戏。", messageTimer, 280 - g.getFont().getHeight() / 2, 20, 0xFFFFFF, 0x000000);
                g.setClip(0, 0, 240, 320);
                messageTimer -= 3;
                if (messageTimer < -"记住筛子在哪个碗中，碗落下后会不断交换彼此的位置，准备好后按确定键开始。".length() * g.getFont().charWidth('W') - 10) {
                    messageTimer = 250;
                }
                break;
            case 1:
                // Shows the hint name of the current level at the top of the board.
                Util.drawOutlinedString(g, cityNames[cityCount], boardX + 96, boardY + 10, 0x11, 0xFFFFFF, 0x000000);
                // The feedback text is only shown for 30 paint calls, because the countdown is
                // done here while drawing.
                if (roundMessageTimer > 0) {
                    roundMessageTimer--;
                    Util.drawOutlinedString(g, roundMessage, 120, 280 - g.getFont().getHeight() / 2, 0x11, 0xFFFFFF, 0x000000);
                }
                break;
            case 2:
                if (roundOutcome == 1) {
                    Util.drawOutlinedString(g, "通过", 120, 280 - g.getFont().getHeight() / 2, 0x11, 0xFFFFFF, 0x000000);
                } else {
                    Util.drawOutlinedString(g, "错误，未通过", 120, 280 - g.getFont().getHeight() / 2, 0x11, 0xFFFFFF, 0x000000);
                }
                break;
        }

    }

    /**
     * Replaces any existing particles with eight new ones placed at random within the span x to x
     * + w, 10 pixels below the rectangle. The rectangle is stored so that particles can respawn
     * there later.
     */
    public static final void spawnParticles(int x, int y, int w, int h) {
        particles = new short[8][6];
        for (int i = 0; i < particles.length; i++) {
            particles[i][0] = (short) Util.randomBetween(x, x + w);
            particles[i][1] = (short) (y + h + 10);
            // The random start delay keeps particles from all rising at once.
            particles[i][2] = (short) Util.randomInt(100);
            particles[i][3] = (short) Util.randomInt(6);
            particles[i][4] = (short) Util.randomInt(2);
            particles[i][5] = (short) Util.randomBetween(10, 30);
        }
        spawnX = (short) x;
        spawnY = (short) y;
        spawnW = (short) w;
        spawnH = (short) h;
    }

    public static final void clearParticles() {
        // After this, paintParticles and updateParticles must not run until spawnParticles is
        // called again, because both index the array directly.
        particles = (short[][]) null;
    }

    public static final void paintParticles(Graphics g) {
        int x = 0;
        int y = 0;
        for (int i = 0; i < particles.length; i++) {
            // Only particles whose start delay has run out are drawn, as a small red cross with a
            // yellow centre.
            if (particles[i][2] <= 0) {
                x = particles[i][0];
                y = particles[i][1];
                g.setColor(0xFF0000);
                g.drawLine(x, y - 1, x, y + 1);
                g.drawLine(x - 1, y, x + 1, y);
                g.setColor(0xFFFF00);
                g.drawLine(x, y, x, y);
            }
        }
    }

    public static final void updateParticles() {
        int x, y;
        for (int i = 0; i < particles.length; i++) {
            // A particle waiting on its delay does not move.
            if (particles[i][2] > 0) {
                particles[i][2]--;
                continue;
            }
            x = particles[i][0];
            // Particles rise by their speed each frame and drift one pixel left or right.
            y = particles[i][1] - particles[i][3];
            // The post-decrement compares the old value. The drift direction is rerolled after the
            // counter has dropped below zero, then reset to 10 to 30.
            if (particles[i][5]-- < 0) {
                particles[i][4] = (short) Util.randomInt(2);
                particles[i][5] = (short) Util.randomBetween(10, 30);
            }
            if (particles[i][4] == 0) {
                x++;
            } else {
                x--;
            }
            particles[i][0] = (short) x;
            particles[i][1] = (short) y;

            // A particle that passes the top of the screen respawns below the stored rectangle,
            // with a new delay of up to 30 frames and a speed of 1 to 5.
            if (y < 0) {
                particles[i][0] = (short) Util.randomBetween(spawnX, spawnX + spawnW);
                particles[i][1] = (short) (spawnY + spawnH + 10);
                particles[i][2] = (short) Util.randomInt(30);
                particles[i][3] = (short) (Util.randomInt(5) + 1);

            }
        }
    }
    /**
     * 活动开关。
     */
    public static boolean chaseActive;
    /**
     * 当前追逐(逃跑）的目标。
     */
    public static Actor chaseTarget;
    /**
     * Chase/escape timer.
     */
    public static int chaseTimer;
    /**
     * 角色之间的距离。
     */
    public static int chaseDistance;
    /**
     * 可接受的最短距离。
     */
    public static int chaseMin;
    /**
     * 可接受的最长距离。
     */
    public static int chaseMax;

    /**
     * Starts a mini game where the player has to run away from or chase another
     * actor.
     *
     * @param target	  target
     * @param minDistance  min distance
     * @param maxDistance  max distance
     */
    public static final void startChase(Actor target, int minDistance, int maxDistance) {
        chaseActive = true;
        chaseTimer = 0;
        chaseTarget = target;
        chaseDistance = 0;
        chaseMin = minDistance;
        chaseMax = maxDistance;
        // Clears the result flag so that an earlier chase's outcome does not carry over.
        flagArray[50] = 0;
    }

    /**
     * Stops the chase/escape.
     */
    public static final void stopChase() {
        chaseActive = false;
        // Clearing the target is what stops updateChase and paintChase. Both return early on null
        // and do not read chaseActive.
        chaseTarget = null;
    }

    /**
     * Updates the chase/escape counters and checks if it is over.
     */
    public static final void updateChase() {
        if (chaseTarget == null) {
            return;
        }
        // Distance comes from Util.distance, applied to the absolute differences of attrs 8 and 9
        // between the hero and the target.
        chaseDistance = Util.distance(Math.abs(hero.attrs[8] - chaseTarget.attrs[8]), Math.abs(hero.attrs[9] - chaseTarget.attrs[9]));
        if (chaseDistance > chaseMax || chaseDistance < chaseMin) {
            // Out of range for more than 10 consecutive updates sets flagArray[50] to 2 when too
            // far or 1 when too close. Going back into range resets the count but leaves the flag
            // as it is.
            if (++chaseTimer > 10) {
                if (chaseDistance > chaseMax) {
                    flagArray[50] = 2;
                } else if (chaseDistance < chaseMin) {
                    flagArray[50] = 1;
                }
            }
        } else {
            chaseTimer = 0;
        }
    }

    /**
     * Draws the distance counter.
     *
     * @param g  the graphics to draw into
     */
    public static final void paintChase(Graphics g) {
        if (chaseTarget == null) {
            return;
        }
        g.setColor(0x4C3B18);
        g.fillRect(225, 100, 10, 120);
        g.setColor(0xF6C766);
        g.drawRect(225, 100, 10, 120);

        // The bar rises as the actors get closer. For example, a distance of 60 gives 120*180/240
        // = 90 pixels, so the top of the fill is at y = 130.
        int height = 120 * (240 - chaseDistance) / 240;
        int y = 220 - height;

        // The clip keeps the fill inside the gauge, because the fill is always drawn 120 pixels
        // tall from y.
        g.setClip(225, 100, 10, 120);
        // Inside the allowed range the fill is blue. Outside it, animTick cycles through yellow
        // and then red, three frames each, so the bar flashes.
        if (chaseDistance <= chaseMax && chaseDistance >= chaseMin) {
            g.setColor(0xFF);
        } else {
            animTick++;
            if (animTick < 3) {
                g.setColor(0xFFFF00);
            } else if (animTick < 6) {
                g.setColor(0xFF0000);
            } else {
                animTick = 0;
            }
        }
        g.fillRect(226, y, 9, 120);
        g.setClip(0, 0, 240, 320);
    }

    // Accessors for private state and helpers, used from other classes.
    static final int getSavedIndex() {
        return savedIndex;
    }

    static final byte getLoadState() {
        return loadState;
    }

    static final int readNextValue() {
        return nextValue();
    }

    static final void invokeApplyPair(int first, int second) {
        applyPair(first, second);
    }

    static final void invokeApplyValue(int value) {
        applyValue(value);
    }

    /**
     * Stores the value and returns it, so that callers can assign and use it in one expression.
     */
    static final int setSavedIndex(int savedIndex) {
        GameContext.savedIndex = savedIndex;
        return savedIndex;
    }

    /**
     * Same pattern as setSavedIndex, for savedOffset.
     */
    static final int setSavedOffset(int savedOffset) {
        GameContext.savedOffset = savedOffset;
        return savedOffset;
    }
}
