/*
 * Runs a MIDP game on one canvas. A worker thread loops while busy: it polls input, repaints, and
 * waits out a fixed frame delay. paint() reads currentScene and runs that scene's update step,
 * then its draw step. Nearly all state is static and shared by the thread, the paint callback and
 * the key and pointer callbacks. setScene is the only place scenes change: it runs the exit hook
 * of the scene being left, then the entry hook of the new one, and publishes currentScene last.
 * Level changes pass through scene 3, and chapterIndex tells update() how to rebuild the hero and
 * camera once loading ends.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameContext extends Canvas implements Runnable {
	/**
	 * Target length of one frame in milliseconds; at 70 the loop runs about 14 frames per second.
	 */
	public static long frameDelay = 70;

	/**
	 * Counts paint calls and goes back to zero once more than a second has passed since frameTime,
	 * so it holds the frames drawn in the current second.
	 */
	public static int cursorIndex;

	public static long frameTime;

	public static boolean paused = false;

	public static byte mode;

	public static byte[] codeTable;

	public static byte[] tileData;

	public static byte[] spriteData;

	public static String[] extraStrings;

	public static long[] frameTimes;

	/**
	 * Has one slot; update() and releaseResources() loop with idx < 1, so these arrays need at
	 * least one element.
	 */
	public static PlayerCharacter[] characterSlots = new PlayerCharacter[1];

	public static short[][] animFrames = new short[1][];

	public static PlayerCharacter hero;

	public static Actor[] enemies;

	public static short pendingId;

	public static short[] buffer2 = new short[120];

	public static short nearbyCount;

	public static boolean busy;

	public static byte gameSpeed;

	public static byte currentScene;

	public static byte gameLevel;

	public static int animTick;

	public static int previousLevel;

	public static int currentLevel;

	public static int flagBits;

	public static Image bgImage;

	public static Image bgImage2;

	public static Image splashImage;

	public static boolean musicOn;

	public static boolean busyFlag;

	public static boolean flagAlternate;

	public static Player[] sounds;

	public static final String[] soundFileNames = {"attack.amr", "step.amr", "bedefence.amr", "jump.amr",
			"fallwater.amr", "run.amr", "hit.amr"};

	public static Player music;

	public static Player secondaryMusic;

	/**
	 * -1 means no track. checkPauseResume indexes musicFileNames with this value, so it must be
	 * valid before music is resumed. In currentLoopIndex, 0 means play once, a positive value
	 * means loop, and a negative value means nothing is restarted on resume.
	 */
	public static int currentSoundIndex = -1;

	public static int currentLoopIndex = -1;

	public static int gameMode;

	public static boolean assetsLoaded;

	public static Hashtable cache = new Hashtable();

	public static byte difficulty;

	public static boolean canSkip;

	public static boolean dirty;

	public static int selectedRole;

	public static int gameTimer;

	public static String payChannel;

	public static String payItem;

	public static int menuCursor;

	public static boolean menuOpen;

	public static int lastKey;

	public static int repeatCount;

	public static boolean soundMuted;

	public static boolean cheatsOn;

	public static int fadeLevel;

	public static boolean fadeActive;

	public static int cursorStep;

	public static boolean bgmPlaying;

	public static int animSpeed;

	public static int cursorTargetY;

	public static boolean restartFlag;

	public static int lastMusic;

	public static int animTick2;

	public static int alphaStep;

	public static int fadeStep;

	public static int hudHeight;

	public static int cameraX;

	public static int cameraY;

	public static Actor controlledUnit;

	public static boolean pendingSync;

	public static short hp;

	public static short mp;

	public static short atk;

	public static short[] groupIds;

	public static byte[] groupSizes;

	public static short[][] groupMembers;

	public static byte[][][] groupData;

	public static Actor mapObject;

	public static String aboutText;

	public static String helpText;

	public static String homeUrl;

	static boolean initDone;

	static boolean fadeDone;

	/**
	 * Set by hideNotify when music was playing as the canvas was hidden; checkPauseResume restarts
	 * the music only if it is still true.
	 */
	static boolean exitFlag;

	private static int lastSkillA;

	private static int lastSkillB;

	private static int lastSkillC;

	private static boolean blinkFlag;

	public static byte chapterIndex;

	private static boolean inBattle;

	private static boolean charSelectOpen;

	public static boolean inGameMenuOpen;

	private static boolean inDialog;

	private static boolean inQuest;

	private static boolean inMenu;

	private static int hudX;

	private static int deathTimer;

	private static int fadeStep2;

	private static int paceA;

	private static int paceB;

	private static boolean isBoss;

	public static boolean choiceActive;

	public static int[] choiceList;

	public static short[] flagArray;

	public static short[] counters;

	private static byte[][][] frameTableA;

	private static byte[][][] frameTableB;

	private static String[] dialogTextA;

	private static byte[][][] frameTableC;

	private static byte[][][] frameTableD;

	private static String[] dialogTextB;

	public static boolean chaseActive;

	private static PlayerCharacter mainHero;

	/**
	 * Game loop; it runs until exitGame clears busy.
	 */
	public final void run() {

		long tick = 0;

		while (busy) {

			// A pending purchase result is handled exactly once. The flag is cleared, the outcome
			// comes from isInRange or is forced true by cheatsOn, the effect for repeatCount is
			// applied only on success, and then the result screen is raised and pause lifted.
			if (menuOpen) {
				menuOpen = false;
				soundMuted = isInRange(lastKey, repeatCount);
				if (cheatsOn) {
					soundMuted = true;
				}
				if (soundMuted) {
					GameScreens.applyPurchasedEffect(repeatCount);
				}
				GameScreens.purchaseResultOpen = true;
				paused = false;

			}
			// Fires event 506 on every frame while scene 4 has fadeActive set and restartFlag
			// clear.
			if (currentScene == 4 && fadeActive && !restartFlag)
				triggerEvent(506);
			// If the music should be playing but is not started, it is looped again. Any failure
			// clears exitFlag, so checkPauseResume will not try to restart it later.
			try {
				// 400 == Player.STARTED
				if (music != null && musicOn && music.getState() != 400)
					Util.playLooped(music, currentLoopIndex);
			} catch (Exception exception) {
				exitFlag = false;
			}
			if (GameScreens.exitConfirmed) {
				openUrl(homeUrl);
			}
			// Sets the frame deadline to now plus frameDelay. serviceRepaints blocks until paint
			// returns, and the thread then yields until the deadline. For example, a start at 1000
			// gives a deadline of 1070; a 30 ms paint leaves about 40 ms of yielding, and a frame
			// longer than 70 ms starts the next one at once.
			tick = System.currentTimeMillis();

			tick += frameDelay;

			KeyInput.update();

			repaint();

			serviceRepaints();

			while (tick > System.currentTimeMillis()) {
				Thread.yield();
			}

		}

	}

	/**
	 * Loads the text table and keeps its ABOUT and HELP entries; a missing key leaves the field
	 * null, because Hashtable.get returns null.
	 */
	public static final void loadTexts() {
		String text = "/bin/text.txt";
		String ABOUT = "ABOUT";
		String HELP = "HELP";

		TextTable.load(text);
		aboutText = (String) TextTable.entries.get(ABOUT);
		helpText = (String) TextTable.entries.get(HELP);

	}

	/**
	 * Asks the platform to open the address. If the request throws, the MIDlet is destroyed right
	 * away. Either way the screen is popped and exitGame saves data and ends the loop, so the
	 * application always terminates after this call.
	 */
	public static final void openUrl(String url) {
		try {
			((MIDlet) CMIDlet.instance).platformRequest(url);
		} catch (Exception exception) {
			exception.printStackTrace();
			CMIDlet.instance.destroyApp(true);
			((MIDlet) CMIDlet.instance).notifyDestroyed();
		}
		GameScreens.popScreen();
		exitGame();
		((MIDlet) CMIDlet.instance).notifyDestroyed();
	}

	/**
	 * getAppProperty returns null for an undefined key, so the default is returned untrimmed while
	 * a found value is trimmed.
	 */
	public static final String getPropertyOrDefault(String key, String defaultValue) {
		String value;
		if ((value = ((MIDlet) CMIDlet.instance).getAppProperty(key)) == null) {
			return defaultValue;
		}
		return value.trim();
	}

	/**
	 * Accepts "true" in any letter case, or exactly "1"; null and anything else give false.
	 */
	public static final boolean parseBoolean(String text) {
		if (text != null && ("true".equals(text.toLowerCase()) || "1".equals(text))) {
			return true;
		}
		return false;
	}

	public final void paint(Graphics graphics) {
		try {
			Graphics gfx = graphics;

			// A width that is not less than the height is treated as the wrong orientation. Only a
			// notice is drawn, and hideNotify pauses the game, which happens once because paused
			// is then true.
			if (CMIDlet.gameCanvas.getWidth() >= CMIDlet.gameCanvas.getHeight()) {
				drawPortraitNotice(gfx);

				if (!paused) {
					hideNotify();
				}
				return;
			}
			if (paused) {
				showNotify();
			}
			// The purchase result screen and the in-game menu override pause so they keep updating
			// and drawing.
			if (GameScreens.purchaseResultOpen && paused) {
				paused = false;
			}
			if (inGameMenuOpen) {
				paused = false;
			}
			if (paused) {
				checkPauseResume();
				drawReturnHint(gfx);
				return;
			}
			gfx.setFont(FontSet.font);

			// gameMode works as a frame counter that advances only in these play scenes.
			if (currentScene == 4 || currentScene == 41 || currentScene == 5 || currentScene == 8 || currentScene == 9 || currentScene == 10) {
				gameMode++;
			}
			// Each case runs its update step first and draws only if that step did not call
			// setScene. A scene that hands over mid-frame is never drawn after it has been left,
			// and the new scene draws on the next frame.
			switch (currentScene) {
				case -1:
					setScene((byte) 0);
					break;
				case 0:
					tickLogoScene();
					if (0 == currentScene) {
						drawSplash(gfx);
					}
					break;
				case 1:
					updateIntro();
					if (1 == currentScene) {
						drawIntro(gfx);
					}
					break;
				case 2:
					updateSettings();
					if (2 == currentScene) {
						drawSettings(gfx);
					}
					break;
				case 3:
					updateLoading();
					if (3 == currentScene) {
						drawLoading(gfx);
					}
					break;
				case 4:
					updateGame();
					if (4 == currentScene) {
						drawGameHud(gfx);
					}
					break;
				case 5:
					updateRevive();
					if (5 == currentScene) {
						drawDeathBanner(gfx);
					}
					break;
				case 6:
					handleIntroKey();
					if (6 == currentScene) {
						drawIntro2(gfx);
					}
					break;
				case 7:
					closeDialog();
					if (7 == currentScene) {
						drawMenu(gfx);
					}
					break;
				case 8:
					updateGame2();
					if (8 == currentScene) {
						paintMap(gfx);
					}
					break;
				case 9:
					updateDialogInput();
					if (9 == currentScene) {
						paintDialog(gfx);
					}
					break;
				case 10:
					flushScreen();
					if (10 == currentScene) {
						paintHud(gfx);
					}
					break;
				case 11:
					moveCursorTowardTarget();
					if (11 == currentScene) {
						paintScene(gfx);
					}
					break;
				case 12:
					updateGameState();
					if (12 == currentScene) {
						drawScreen(gfx);
					}
					break;
				case 13:
					handleBackKey();
					if (13 == currentScene) {
						drawRankTable(gfx);
					}
					break;
				case 14:
					clearScreen(gfx, 0);
					updateGame3();
					if (14 == currentScene) {
						drawGame(gfx);
					}
					break;
				case 15:
					clearScreen(gfx, 0);
					updateGame4();
					if (15 == currentScene) {
						paintGame(gfx);
					}
					break;
				case 16:
					clearScreen(gfx, 0);
					updateRound();
					if (16 == currentScene) {
						paintRound(gfx);
					}
					break;
				case 17:
					checkPauseResume();
					drawReturnHint(gfx);
					break;
				case 18:
					closeMenu();
					if (18 == currentScene) {
						drawPause(gfx);
					}
					break;
				case 41:
					advanceTrailer();
					if (41 == currentScene) {
						drawStage(gfx);
					}
					break;
			}
			cursorIndex++;

			if (System.currentTimeMillis() - frameTime > 1000L) {
				cursorIndex = 0;
				frameTime = System.currentTimeMillis();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Records in exitFlag whether music was playing (state 400 is started) and stops it. In scenes
	 * 4 and 12 the in-game menu opens only when no dialog, battle, character select, quest or menu
	 * is active. Pause is set unless exit was already confirmed.
	 */
	protected final void hideNotify() {
		if (musicOn && music != null && music.getState() == 400) {
			exitFlag = true;

			Util.stop(music);

		}

		else {

			exitFlag = false;

		}

		if (currentScene == 2) {
			initDone = true;

		}

		else if (currentScene == 4 || currentScene == 12) {

			if (inDialog | inBattle | charSelectOpen | inQuest | inMenu) {
				inGameMenuOpen = false;

			}

			else {
				inGameMenuOpen = true;

			}

		}

		fadeDone = true;

		if (!GameScreens.exitConfirmed) {

			paused = true;

		}

	}

	/**
	 * Clears only one of the two notify flags per call, initDone first.
	 */
	protected final void showNotify() {
		if (initDone) {

			initDone = false;

		}

		else if (fadeDone) {

			fadeDone = false;

		}

	}

	/**
	 * Key codes are made positive with Math.abs before mapping, so negative and positive codes of
	 * the same magnitude share one mask bit; press sets the bit and release clears it.
	 */
	protected final void keyPressed(int key) {
		int abs;

		int mask = KeyInput.keyToMask(abs = Math.abs(key));

		KeyInput.currentKeys |= mask;

	}

	protected final void keyReleased(int key) {
		int abs = Math.abs(key);

		KeyInput.currentKeys &= ~KeyInput.keyToMask(abs);

	}

	public final void pointerPressed(int x, int y) {

		handlePointer(x, y);
	}

	/**
	 * Releasing the pointer clears every key, so a tap acts as a key held until the finger lifts.
	 */
	public final void pointerReleased(int x, int y) {
		KeyInput.reset();
	}

	/**
	 * Maps touch regions of the 240x320 layout to key presses. The bottom strip (y > 290) has a
	 * left corner (x < 40) sending -6 and a right corner (x > 200) sending -7. Scene 4 adds a
	 * middle button sending 48, and scene 9 sends -5 for a wide bottom band.
	 */
	public final void handlePointer(int x, int y) {

		if (currentScene == 9) {
			if (x > 10 && x < 230 && y > 240) {
				keyPressed(KeyInput.toIndex(-5));
				return;
			}
		} else if (currentScene == 4) {
			if (x < 40 && y > 290) {
				keyPressed(KeyInput.toIndex(-6));
				return;
			}
			if (x > 200 && y > 290) {
				keyPressed(KeyInput.toIndex(-7));
				return;
			}
			if (x > 90 && x < 150 && y > 290) {
				keyPressed(KeyInput.toIndex(48));
				return;
			}
		} else if (currentScene == 18) {
			// The buy panel's two buttons lie in the band 225 < y < 250 and cannot overlap the
			// bottom-strip checks that follow, even though they do not return.
			if (GameScreens.buyPanelOpen) {
				if (x > 40 && x < 90 && y > 225 && y < 250)
					keyPressed(KeyInput.toIndex(-6));
				else if (x > 90 && x < 145 && y > 225 && y < 250)
					keyPressed(KeyInput.toIndex(-7));
			}
			if (x < 40 && y > 290) {
				keyPressed(KeyInput.toIndex(-6));
				return;
			}
			if (x > 200 && y > 290) {
				keyPressed(KeyInput.toIndex(-7));
				return;
			}
		} else {
			if (x < 40 && y > 290) {
				keyPressed(KeyInput.toIndex(-6));
				return;
			}
			if (x > 200 && y > 290) {
				keyPressed(KeyInput.toIndex(-7));
				return;
			}
		}
	}

	/**
	 * Clears 60 flags and 24 counters, so flagArray and counters must be at least that long.
	 * chapterIndex 0 makes update() build a fresh hero.
	 */
	public static final void resetLevel(int level) {

		int idx = 0;

		while (idx < 60) {

			flagArray[idx] = 0;

			idx++;

		}

		idx = 0;

		while (idx < 24) {

			counters[idx] = 0;

			idx++;

		}

		chapterIndex = 0;

		setGameMode(level);
	}

	/**
	 * chapterIndex 1 makes update() put mainHero back in place of a newly built hero.
	 */
	public static final void startLevelSound(int sound) {
		chapterIndex = 1;

		setScene((byte) 3);
	}

	/**
	 * chapterIndex 4 makes update() switch to scene 12 without touching the hero; previousLevel -1
	 * marks that there is no level to return to.
	 */
	public static final void enterLevel(int level) {
		chapterIndex = 4;

		previousLevel = -1;

		currentLevel = level;

		setScene((byte) 3);
	}

	/**
	 * Stores the spawn position, direction and blink choice for update() case 2, and snapshots the
	 * units of the level being left before switching.
	 */
	public static final void startLevel(int level, int skillA, int skillB, int skillC, boolean blink) {
		lastSkillA = skillA;

		lastSkillB = skillB;

		lastSkillC = skillC;

		blinkFlag = blink;

		snapshotUnits(currentLevel);

		chapterIndex = 2;

		setGameMode(level);
	}

	/**
	 * Copies the values saved in these fields into the hero once, then clears bgmPlaying so a
	 * later load does not copy them again.
	 */
	private static void applyPendingStage() {
		if (bgmPlaying) {
			bgmPlaying = false;

			hero.setGold(lastMusic);

			hero.attributes[0] = (short) animTick2;

			hero.attributes[25] = (short) alphaStep;

			hero.statCounts[1] = fadeStep;

			hero.statCounts[7] = hudHeight;
		}
	}

	/**
	 * Runs after loading ends. Unit snapshots for currentLevel are restored first, then
	 * chapterIndex picks how the hero is set up and which scene follows; case 4 returns before any
	 * hero reset.
	 */
	public static final void update() {
		restoreUnitSnapshots(currentLevel);

		switch (chapterIndex) {
			case 0:
				Item.resetSkillProgress();

				int idx;

				hero = null;

				idx = 0;

				while (idx < 1) {

					characterSlots[idx] = null;

					characterSlots[idx] = new PlayerCharacter();

					characterSlots[idx].loadData(animFrames[idx]);

					hero = characterSlots[idx];

					hero.resetInventory();

					idx++;

				}

				setScene((byte) 4);

				break;
			case 1:
				characterSlots[0] = mainHero;

				hero = mainHero;

				applyPendingStage();

				hero.computeStats();

				mainHero = null;

				setScene((byte) 4);

				break;
			case 2:
				hero.setPosition((short) lastSkillA, (short) lastSkillB);

				hero.setDirection((short) lastSkillC);

				if (blinkFlag) {

					setScene((byte) 8);

				}

				else {

					setScene((byte) 4);

				}

				break;
			case 4:
				setScene((byte) 12);

				break;
		}

		if (chapterIndex == 4) {
			return;

		}

		hero.changeState((short) 0);

		hero.eventQueue.removeAllElements();

		// Hero flags 4096 and 8192 mirror busyFlag and flagAlternate, except in chapter 1, where
		// the restored hero keeps its own flags.
		if (chapterIndex != 1) {

			if (busyFlag) {

				hero.setFlag(4096);

			}

			else {

				hero.clearFlag(4096);

			}

			if (flagAlternate) {

				hero.setFlag(8192);

			}

			else {

				hero.clearFlag(8192);

			}

		}

		int idx = 0;
		// Only the first 15 flags are cleared here, whereas resetLevel clears all 60.
		while (idx < 15) {
			flagArray[idx] = 0;
			idx++;
		}

		flagBits = 0;
		paceA = 0;
		paceB = 0;

		// Chapter 2 keeps deathTimer, so a fade in progress carries across an in-level transition.
		if (chapterIndex != 2) {
			deathTimer = 0;
		}

		GameMap.timer = 0;

		KeyInput.reset();

		// In chapter 1 with pendingSync, the view is placed at the stored hp and mp values with no
		// focus object. Otherwise the camera follows enemy atk when that index is set, occupied
		// and lacks flag 256, and falls back to the hero.
		if (chapterIndex == 1 && pendingSync) {
			clampView(hp, mp);
			setFocusObject((Actor) null);

		}

		else {

			short atkIndex;

			if ((atkIndex = atk) == -1 || enemies[atkIndex] == null || enemies[atkIndex].hasFlag(256)) {
				setFocusObject(hero);

			}

			else {
				setFocusObject(enemies[atkIndex]);
			}

			updateFocusView();
		}

		// Started music is stopped before the level's sounds are loaded.
		if (music != null && music.getState() == 400) {

			Util.stop(music);

		}

		loadSounds();
	}

	private static void setGameMode(int level) {
		previousLevel = currentLevel;

		currentLevel = level;

		setScene((byte) 3);

	}

	// Bit mask of the map tiles (256 units each) covered by the given bounds.
	public static final long computeTileMask(short[] bounds) {

		long mask = 0;

		int maxCol = (GameMap.getWidth() - 1) >> 8, maxRow = (GameMap.getHeight() - 1) >> 8, endCol;

		if ((endCol = bounds[2] >> 8) > maxCol) {

			endCol = maxCol;

		}

		int endRow;

		if ((endRow = bounds[3] >> 8) > maxRow) {

			endRow = maxRow;

		}

		int startRow;

		if ((startRow = bounds[1] >> 8) < 0) {

			startRow = 0;

		}

		int startCol;

		if ((startCol = bounds[0] >> 8) < 0) {

			startCol = 0;

		}

		int col;
		// Starts at the first bit of startRow and moves up one row width per row.
		long rowBit = 1L << (startRow * (maxCol + 1));

		while (startRow <= endRow) {

			col = startCol;

			while (col <= endCol) {

				mask |= rowBit << col;

				col++;

			}

			rowBit <<= (maxCol + 1);

			startRow++;

		}

		return mask;
	}

	/**
	 * Resets the clip to the full screen so the fill is never limited by an earlier clip.
	 */
	private static void clearScreen(Graphics g, int color) {

		g.setColor(color);

		g.setClip(0, 0, 240, 320);

		g.fillRect(0, 0, 240, 320);
	}

	/**
	 * Draws in a fixed order: clear, shake, map, chase, HUD, letterbox bars, fade and choice
	 * sprites. Later layers cover earlier ones.
	 */
	public static final void drawWorld(Graphics g) {

		clearScreen(g, 0);

		// Screen shake lasts paceB frames and moves cameraY alternately by +paceA and -paceA,
		// starting with +. With paceA 3 and paceB 4 the moves are +3, -3, +3, -3, so the camera
		// ends where it began.
		if (paceB > 0) {

			cameraY += isBoss ? -paceA : paceA;

			isBoss = isBoss ? false : true;

			paceB--;

		}

		GameMap.draw(g, cameraX, cameraY);

		if (chaseActive) {

			updateChase();

			paintChase(g);

		}

		// The HUD is drawn only once the letterbox and fade are fully gone; scene 9 shows only its
		// first part.
		if ((currentScene == 4 || currentScene == 8 || currentScene == 9 || currentScene == 11 || currentScene == 12) && hudX <= 0 && deathTimer <= 0) {

			GameScreens.drawHud(g, 0);

			if (currentScene != 9) {

				GameScreens.drawHud(g, 1);

			}

		}

		// Flag bit 1 grows the letterbox bars 2 pixels per frame up to 26, which takes 13 frames,
		// and flag bit 2 shrinks them to 0. When both bits are set, bit 1 wins.
		if (((flagBits & (1 << 1)) != 0) || ((flagBits & (1 << 2)) != 0)) {

			if ((flagBits & (1 << 1)) != 0) {

				hudX += 2;

				if (hudX >= 26) {

					flagBits &= ~(1 << 1);

				}

			}

			else {

				hudX -= 2;

				if (hudX <= 0) {

					flagBits &= ~(1 << 2);

				}

			}

		}

		if (hudX > 0) {

			g.setColor(0);

			g.fillRect(0, 0, 240, hudX);

			g.fillRect(0, 320 - hudX, 240, hudX);

		}

		// Flag bit 8 raises the black overlay's alpha by fadeStep2 per frame up to 255, and flag
		// bit 16 lowers it until the bit clears at 0. The alpha goes into the top byte of the
		// color.
		if (((flagBits & 8) != 0) || ((flagBits & 16) != 0)) {

			if ((flagBits & 8) != 0) {

				if (deathTimer < 255) {

					deathTimer += fadeStep2;

					if (deathTimer >= 255) {

						Util.fillAlphaRect(g, 0, 0, 240, 320, (deathTimer << 24));

						deathTimer = 255;

					}

				}

			}

			else {

				if (deathTimer > 0) {

					deathTimer -= fadeStep2;

					if (deathTimer <= 0) {

						flagBits &= ~16;

					}

				}

			}

		}

		if (deathTimer > 0) {

			Util.fillAlphaRect(g, 0, 0, 240, 320, (deathTimer << 24));

		}

		Actor actor = null;

		int idx;

		// Draws each listed choice sprite that has flag 16, converting props 8 and 9 from world to
		// screen coordinates by subtracting the camera.
		if (choiceActive && choiceList != null) {

			idx = 0;

			while (idx < choiceList.length) {

				int spriteId;

				if (!(actor = getSprite(spriteId = choiceList[idx])).hasFlag(16)) {

					idx++;

					continue;

				}

				actor.draw(g, actor.props[8] - cameraX, actor.props[9] - cameraY);

				idx++;

			}

		}

	}

	/**
	 * Releases every Actor instance and drops the level tables, so a later level must reload them
	 * before use.
	 */
	private static void releaseResources() {
		if (characterSlots != null) {

			for (int idx = 0; idx < 1; idx++) {

				characterSlots[idx] = null;

			}

		}

		hero = null;

		controlledUnit = null;

		GameMap.setMapIndex(-1);

		if (Actor.instances != null) {

			int idx = Actor.instances.length - 1;

			while (idx >= 0) {

				if (Actor.instances[idx] != null) {

					Actor.instances[idx].release();

					Actor.instances[idx] = null;

				}

				idx--;

			}

		}

		if (enemies != null) {

			int idx = enemies.length - 1;

			while (idx >= 0) {

				enemies[idx] = null;

				idx--;

			}

			enemies = null;

		}

		frameTableA = (byte[][][]) (Object) null;

		frameTableB = (byte[][][]) (Object) null;

		frameTableC = (byte[][][]) (Object) null;

		frameTableD = (byte[][][]) (Object) null;

		dialogTextA = null;

		dialogTextB = null;

		extraStrings = null;

		frameTimes = null;

		groupIds = null;

		groupSizes = null;

		groupMembers = (short[][]) (Object) null;

		groupData = (byte[][][]) (Object) null;

		mapObject = null;

	}

	/**
	 * Saves both records, closes the map, stops music and clears busy, which ends the run loop
	 * before the MIDlet is destroyed.
	 */
	protected static final void exitGame() {

		saveRecord("WULIN2_V1.0.0_RMS_CONFIG", 1);

		saveRecord("WULIN2_V1.0.0_RMS_SUPER_VARIABLE", 1);

		GameMap.close();

		if (music != null && music.getState() == 400) {

			Util.stop(music);
		}

		busy = false;

		((MIDlet) CMIDlet.instance).notifyDestroyed();
	}

	/**
	 * animTick is reset so every scene's timers start at zero. gameSpeed takes the scene being
	 * left, except on entry to scene 17, where it keeps its earlier value. The exit hook for
	 * gameSpeed runs, then the entry hook for the new scene, and currentScene changes last so that
	 * paint's check skips drawing the scene that was left.
	 */
	protected static final void setScene(byte scene) {

		animTick = 0;

		if (scene != 17) {

			gameSpeed = currentScene;

		}

		switch (gameSpeed) {
			case 0:
				exitLogoScene();
				break;
			case 1:
				releaseIntroIcon();
				break;
			case 2:
				releaseMenuImage();
				break;
			case 3:
				releaseLoadingIcon();
				break;
			case 4:
				flushKeysAfterLoad();
				break;
			case 5:
				restartStage();
				break;
			case 9:
				releaseEnding();
				break;
			case 12:
				resetInputState();
				break;
			case 15:
				clearGrid();
				break;
			case 41:
				clearStage();
				break;
		}

		gameLevel = scene;

		switch (gameLevel) {
			case 0:
				enterLogoScene();
				break;
			case 1:
				initIntro();
				break;
			case 2:
				initMenu();
				break;
			case 3:
				initLoading();
				break;
			case 4:
				flushKeys();
				break;
			case 5:
				enterSelect();
				break;
			case 6:
				enterIntro();
				break;
			case 7:
				openPauseMenu();
				break;
			case 9:
				loadEnding();
				break;
			case 10:
				resetScene();
				break;
			case 11:
				centerCursor();
				break;
			case 12:
				startNewGame();
				break;
			case 13:
				saveMarkList();
				break;
			case 14:
				resetGame();
				break;
			case 15:
				initBoard();
				break;
			case 16:
				resetRound();
				break;
			case 18:
				openItemMenu();
				break;
			case 41:
				resetStage();
				break;
		}

		currentScene = gameLevel;

	}

	/**
	 * Loads the logo image and writes the config record when no saved one can be read.
	 */
	private static void enterLogoScene() {

		splashImage = Util.loadImage("logo");

		if (!loadRecord("WULIN2_V1.0.0_RMS_CONFIG", 1)) {

			saveRecord("WULIN2_V1.0.0_RMS_CONFIG", 1);

		}

	}

	private static void exitLogoScene() {

		splashImage = null;

	}

	/**
	 * Leaves the logo on the 42nd call, when animTick reaches 41; at 70 ms per frame that is about
	 * 2.9 seconds.
	 */
	private static void tickLogoScene() {

		if (animTick++ > 40) {

			setScene((byte) 1);

		}

	}

	/**
	 * Key mask 16 lifts the pause. Music is rebuilt from musicFileNames[currentSoundIndex] only if
	 * it was playing when hidden and the in-game menu is closed; loop index 0 plays it once, and a
	 * positive index loops it.
	 */
	private static void checkPauseResume() {

		if (KeyInput.matchesPressed(16)) {

			paused = false;

			if (musicOn && music != null && exitFlag && !inGameMenuOpen) {

				music = Util.createPlayer(musicFileNames[currentSoundIndex]);

				if (currentLoopIndex == 0) {

					Util.play(music);

				} else if (currentLoopIndex > 0) {

					Util.playLooped(music, currentLoopIndex);

				}

			}

		}

	}

}
