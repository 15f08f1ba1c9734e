/*
 * Runs the game's screens on one canvas through static per-screen init, update, draw and release
 * routines, all sharing the static fields below. The screens are an intro with a sound prompt and
 * fading story lines, the title menu, a loading screen fed by a background loader thread, the
 * gameplay frame, challenge mode and the pause menu. Each screen reads key state from KeyInput and
 * changes screen by calling setScene with a screen number. The loader thread raises the progress
 * that the canvas thread shows, and the level is entered only once both reach 100. The counter
 * animTick is shared by the intro fade, the loading dots and gameplay.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

// Main game class: canvas rendering, menus, loading, and screen/state transitions.
public final class GameContext extends Canvas implements Runnable
{
	public static int cursorIndex;
	public static long frameTime;
	public static boolean paused              = false;
	public static byte mode;

	// ------------------------------------------------------------------
	//  Static fields
	// ------------------------------------------------------------------

	public static int[]    sceneOffsets;
	public static byte     actionCode;
	public static byte[]   codeTable;
	public static byte[]   tileData;
	public static byte[]   spriteData;
	public static String[] extraStrings;

	/**
	 * Holds a single slot; challenge mode rebuilds slot 0 and points hero at it.
	 */
	public static PlayerCharacter[] characterSlots = new PlayerCharacter[1];
	/**
	 * Indexed in step with characterSlots; each slot's frames are passed to loadData when the slot
	 * is rebuilt.
	 */
	public static short[][] animFrames = new short[1][];

	public static PlayerCharacter hero;

	public static Actor[] enemies;

	public static byte currentScene;
	public static byte gameLevel;

	public static int  animTick;
	public static int  previousLevel;
	public static int  currentLevel;
	public static int flagBits;

	public static Image    bgImage;
	public static Image    bgImage2;
	public static Image    splashImage;
	public static boolean   musicOn;
	public static boolean   busyFlag;
	public static boolean  flagAlternate;

	public static Player[] sounds;

	/** Sound effect resource names. */
	public static final String[] soundFileNames = {
		"attack.amr",
		"step.amr",
		"bedefence.amr",
		"jump.amr",
		"fallwater.amr",
		"run.amr",
		"hit.amr"
	};

	/** Current background music player, or {@code null}. */
	public static Player music;
	public static Player  menuMusic;

	/** Index of the current music track in the music file table (-1 = none). */
	public static int currentSoundIndex = -1;
	/** Play setting of the current music track: 0 plays it plainly, above 0 is passed on to the player. */
	public static int currentLoopIndex  = -1;

	public static int gameMode;

	public static boolean assetsLoaded;

	public static Hashtable  cache = new Hashtable();

	/** Setting toggled by pause menu entry 2. */
	public static boolean canSkip;

	/** On/off state shown for pause menu entry 2. */
	public static boolean dirty;

	public static int gameTimer;
	public static int animTick2;

	public static int alphaStep;

	public static int fadeStep;

	public static int    hudHeight;
	public static int   hudAlpha;
	static boolean exitFlag;

	/** Set once the sound prompt of the intro has been answered. */
	private static boolean blinkFlag;
	/** Set once the intro curtain has finished opening. */
	private static boolean fadeFlag;
	/** Game icon shown on the intro and loading screens. */
	private static Image    iconImage;

	/** Left edge of the intro curtain. */
	private static int              curtainX;
	/** Top edge of the intro curtain. */
	private static int              curtainY;
	/** Current colour of the intro text. */
	private static int              cellSize;
	/** Colour the intro text is fading towards. */
	private static int              cellOffset;
	/** Index of the intro line being shown. */
	private static int              cellCount;

	/** Intro story lines. */
	private static final String[]   introLines;

	/** Value 4 makes the loading screen announce challenge mode. */
	public static byte               chapterIndex;
	/** Level names indexed by level id. */
	public static final String[]   mapNames;
	/**
	 * Level ids linked to each level; moving between linked levels skips the full loading screen.
	 */
	public static final byte[][] levelLayers;

	/** Loading screen variant: 1 draws the full loading screen. */
	private static byte loadType;
	/**
	 * Set to 0 whenever a full loading screen is chosen.
	 */
	private static int lastCursor;
	/** Blink toggle of the 0-key hint on the gameplay screen. */
	private static boolean hasSaved;

	/** Challenge entries; column 0 is the hero type. */
	private static final int[][] challengeConfig;
	/** Per challenge entry: 1 lets the player start it. */
	public static int[] challengeFlags;
	/** Pause menu entries. */
	public static final String[] menuItems;
	/** Selected pause menu entry. */
	public static int menuSel;

	/** Challenge list is shown. */
	private static boolean inBattle;
	/** Start confirmation of the selected challenge is shown. */
	private static boolean charSelectOpen;
	/** Whether the pause/options overlay is open. */
	public static boolean inGameMenuOpen;

	/** Opening screen of challenge mode is shown. */
	private static boolean inQuest;
	/** Notice for a challenge that may not be started is shown. */
	private static boolean inDialog;
	/** Waiting for the next wave. */
	private static boolean inMenu;

	/** Selected challenge entry. */
	private static int hpRegen;
	/** Frames left until the next wave starts. */
	private static long lastSaveTime;

	/** Actor count at the start of the challenge. */
	private static int gold;
	/** Actor count of the current frame. */
	private static int exp;
	/** Waves cleared. */
	private static int deathCount;
	/** Stat slots filled from {@link #challengeItems}. */
	private static final int[] expTable;
	/** Stat values per challenge entry (entry 0 has none). */
	public static final short[][] challengeItems;
	/** Attribute screen is open from the pause menu. */
	public static boolean attrOpen;

	/** Challenge score. */
	private static int markKills;
	/** Frames played in the challenge. */
	private static int markTicks;
	private static int deathTimer;
	private static int fillX;
	private static int fillY;

	/**
	 * Challenge mode zeroes entries 0 to 14 at its start, so it needs at least 15 entries.
	 */
	public static           short[]                flagArray;
	/** Loading progress reached by the loader thread. */
	private static  int                   paceA;
	/** Loading progress shown on the bar. */
	private static  int                   paceB;
	/**
	 * Passed to TileMap.scroll on every gameplay and challenge frame, after updateFocusView.
	 */
	public static   int                   cameraX;
	public static   int                   cameraY;
	/**
	 * Index into enemies, or -1 for none; a valid index lacking flag 256 makes that enemy the
	 * focus when a challenge starts.
	 */
	public static       short                 atk;
	/**
	 * Any value of 0 or more makes gameplay and challenge frames call setScene with 41.
	 */
	public static              int                   def;

	/**
	 * Cleared every time the title menu is entered.
	 */
	private static Hashtable                     levelCache;

	/**
	 * Draws a notice that the game only supports portrait orientation.
	 */
	private static void drawPortraitNotice(Graphics g) {
		// Takes its size from CMIDlet.gameCanvas, unlike the other screens, which assume 240 by
		// 320.
		int w = ((Canvas) CMIDlet.gameCanvas).getWidth();
		int h = ((Canvas) CMIDlet.gameCanvas).getHeight();
		g.setColor(0);
		// Resets the clip so the black fill covers the whole screen, whatever clip an earlier draw
		// left.
		g.setClip(0, 0, w, h);
		g.fillRect(0, 0, w, h);
		g.setColor(0xF3D385);
		g.drawString("本游戏只适用于竖屏", w >> 1, h >> 1, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Renders the full-screen splash logo.
	 *
	 * @param g active graphics context
	 */

	private static void drawSplash(Graphics g) {
	    clearScreen(g, 0);
	    g.drawImage(splashImage, 240 / 2, 320 / 2, Graphics.VCENTER | Graphics.HCENTER);
	}

	/**
	 * Draws a cleared screen with the "press 0 to return" hint.
	 *
	 * @param g active graphics context
	 */

	private static void drawReturnHint(Graphics g) {
	    clearScreen(g, 0);
	    g.setColor(0xFFFFFF);
	    g.drawString("按0键返回", 240 / 2, 320 / 2, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Puts the intro back at its sound prompt, with a zero-size curtain and text colour equal to
	 * the curtain fill so that the first line starts out invisible; a failed icon load is only
	 * logged.
	 */
	private static void initIntro() {
	    blinkFlag = false;
	    fadeFlag = false;
	    cellSize = 0x211401;
	    cellCount = 0;
	    // Curtain width is 236 - curtainX and height is (160 - curtainY) * 2, so these start
	    // values give a 0 by 0 curtain at the right edge of the middle line.
	    curtainX = 240 - 4;
	    curtainY = 320 / 2;

	    try {
	        iconImage = Image.createImage("/bin/icon.png");
	    } catch (IOException ex) {
	        ex.printStackTrace();
	    }

	}

	private static void releaseIntroIcon() {
	    iconImage = null;
	}

	/**
	 * First waits for the sound answer, then opens the curtain, leftwards by 10 per frame down to
	 * x = 3 and then upwards by 5 per frame to y = 106. From 236 the width takes 24 frames (the
	 * 24th step reaches -4 and is clamped to 3), and the height takes 11 frames (the 11th step
	 * reaches 105 and is clamped to 106).
	 */
	private static void updateIntro() {
	    if (blinkFlag) {
	        if (curtainX > 3) {
	            curtainX -= 10;
	            if (curtainX <= 3) {
	                curtainX = 3;
	            }
	        } else if (curtainY > 320 / 2 - 54) {
	            curtainY -= 5;
	            if (curtainY <= 320 / 2 - 54) {
	                curtainY = 320 / 2 - 54;
	                // The curtain is fully open, so the line fade starts, heading for the bright
	                // text colour.
	                fadeFlag = true;
	                cellOffset = 0xF3D385;
	            }
	        }
	        // Once the prompt is answered, any key skips the rest of the intro.
	        if (KeyInput.isPressed()) {
	            setScene((byte) 2);
	        }
	    } else {
	        // Masks 4096 and 16384 pick the left-hand label drawn at x = 8, which turns sound on;
	        // 8192 picks the right-hand one, which turns it off.
	        if (KeyInput.matchesPressed(4096) || KeyInput.matchesPressed(16384)) {
	            musicOn = true;
	            blinkFlag = true;
	        }
	        if (KeyInput.matchesPressed(8192)) {
	            musicOn = false;
	            blinkFlag = true;
	        }
	    }

	}

	private static void drawIntro(Graphics g) {
	    clearScreen(g, 0);

	    g.setColor(0xFFFFFF);
	    if (blinkFlag) {
	        g.setFont(FontSet.mainFont);
	        // Anchor 20 is TOP|LEFT; the title is placed just below and right of the icon.
	        g.drawImage(iconImage, 5, 5, 20);
	        Collision.drawOutlinedString(g,
	                "武林传之刀剑江湖录",
	                5 + iconImage.getWidth() + 2,
	                5 + iconImage.getHeight() + 2,
	                36,
	                0xFFFFFF,
	                0x5D5959);

	        Collision.drawOutlinedString(g,
	                "按任意键跳过",
	                240 - 6,
	                320 - 6,
	                40,
	                0xF3D385,
	                0x5D5959);
	        g.setColor(0x211401);
	        // The height is twice the distance from the middle line, so the curtain grows up and
	        // down together; fully open it is 233 by 108 at (3, 106).
	        g.fillRect(curtainX, curtainY, 236 - curtainX, (320 / 2 - curtainY) * 2);
	        g.setColor(0xF3D385);
	        g.drawRect(curtainX, curtainY, 236 - curtainX, (320 / 2 - curtainY) * 2);

	        // The fade runs only when animTick is 0. Each step moves red, green and blue by 8
	        // towards cellOffset, clamping each channel so that cellSize can land exactly on the
	        // target. Red goes from 0x21 to 0xF3, a gap of 210, so a fade-in takes 27 steps, the
	        // last one clamped.
	        if (fadeFlag) {
	            if (animTick == 0) {
	                int blue = Collision.getBlue(cellSize);
	                int green = Collision.getGreen(cellSize);
	                int red = Collision.getRed(cellSize);

	                // Compares whole packed colours; as both end colours are at or above each
	                // other in every channel, this also gives the direction for each channel.
	                if (cellSize < cellOffset) {
	                    blue += 8;
	                    green += 8;
	                    red += 8;
	                    if (blue > Collision.getBlue(cellOffset)) {
	                        blue = Collision.getBlue(cellOffset);
	                    }
	                    if (green > Collision.getGreen(cellOffset)) {
	                        green = Collision.getGreen(cellOffset);
	                    }
	                    if (red > Collision.getRed(cellOffset)) {
	                        red = Collision.getRed(cellOffset);
	                    }
	                    g.setColor(red, green, blue);
	                    // Stores the stepped colour back as one 0xRRGGBB value, for the next
	                    // frame's comparison.
	                    cellSize = g.getColor() & 0xFFFFFF;
	                } else if (cellSize > cellOffset) {
	                    blue -= 8;
	                    green -= 8;
	                    red -= 8;
	                    if (blue < Collision.getBlue(cellOffset)) {
	                        blue = Collision.getBlue(cellOffset);
	                    }
	                    if (green < Collision.getGreen(cellOffset)) {
	                        green = Collision.getGreen(cellOffset);
	                    }
	                    if (red < Collision.getRed(cellOffset)) {
	                        red = Collision.getRed(cellOffset);
	                    }
	                    g.setColor(red, green, blue);
	                    cellSize = g.getColor() & 0xFFFFFF;
	                }

	                // At full brightness the line is held for 5 frames by animTick before fading
	                // back to the curtain colour; reaching the curtain colour moves on to the next
	                // line.
	                if (cellSize == 0xF3D385) {
	                    animTick = 5;
	                    cellOffset = 0x211401;
	                } else if (cellSize == 0x211401) {
	                    cellCount++;
	                    if (cellCount >= introLines.length) {
	                        setScene((byte) 2);
	                        // Keeps the index inside introLines, because the last line is still
	                        // drawn in this same frame after setScene.
	                        cellCount = introLines.length - 1;
	                    } else {
	                        cellOffset = 0xF3D385;
	                    }
	                }
	            } else {
	                animTick--;
	            }

	            Collision.drawWrappedText(g,
	                    introLines[cellCount],
	                    0,
	                     new int[] { 0, 20, 320 / 2 - g.getFont().getHeight(), 200, g.getFont().getHeight() * 2 },
	                    17);
	        }
	    } else {
	        g.setColor(0xF3D385);
	        g.drawRect(3, 3, 240 - 7, 320 - 7);

	        g.setFont(FontSet.mainFont);
	        // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, putting the two answers in the
	        // lower corners.
	        g.drawString("开启", 8, 320 - 3, 36);
	        g.drawString("关闭", 240 - 8, 320 - 3, 40);
	        g.drawString("是否开启声音?", 240 / 2, 320 / 2 - g.getFont().getHeight() / 2, 17);
	    }
	}

	/**
	 * Sets both level ids to -1, so the next initLoading always picks the full loading screen. The
	 * two background images are loaded once and kept; the splash is reloaded on every entry and
	 * dropped by releaseMenuImage.
	 */
	private static void initMenu() {
		gameMode = 0;
		previousLevel = -1;
		currentLevel = -1;
		levelCache.clear();

		KeyInput.reset();
		// Releases resources before the menu images are loaded.
		releaseResources();

		if (bgImage == null) {
			bgImage = Collision.loadImage("shizi");
		}

		if (bgImage2 == null) {
			bgImage2 = Collision.loadImage("shizi1");
		}

		splashImage = Collision.loadImage("fengmian");
		GameScreens.init();
		GameScreens.show(0);
	}

	private static void releaseMenuImage() {
		splashImage = null;
	}

	private static void refreshScreen() {
		GameScreens.update();
	}

	private static void drawSettings(Graphics g) {
		clearScreen(g, 0);
		GameScreens.draw(g);
	}

	/**
	 * Picks the quick loading variant (0) only when currentLevel appears in the link list of
	 * previousLevel. From the menu previousLevel is -1, so the full screen is used. Any other
	 * previousLevel must be a valid index into levelLayers.
	 */
	private static void initLoading() {
		try {
			iconImage = Image.createImage("/bin/icon.png");
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		paceA = 0;
		paceB = 0;
		animTick = 0;
		loadType = 1;

		if (previousLevel == -1) {
			loadType = 1;
		} else {
			for (int i = 0; i < levelLayers[previousLevel].length; i++) {
				if (levelLayers[previousLevel][i] == currentLevel) {
					loadType = 0;
					break;
				}
			}
		}

		// Loads the level in the background while the loading screen runs.
		new Thread() {
			@Override
			public final void run() {
				try {
					while (getLoadProgress() < 100) {
						if (getLoadState() == 1) {
							stepLoad();
							continue;
						}
						TileMap.prepare();
						setPosition(currentLevel, previousLevel);
						loadScript(currentLevel);
						setFade(currentLevel);
						getSpriteCount(100);
						getSpriteIndex(100);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}.start();

		switch (loadType) {
			case 0 :
				break;
			case 1 :
				lastCursor = 0;
				break;
		}
	}

	private static void releaseLoadingIcon() {
		iconImage = null;
	}

	// Advances the shown progress and enters the level once loading has finished.
	private static void updateLoading() {
		// The bar moves 3 per frame up to at least 95 even when the loader is behind, and after
		// that only while it trails paceA. With paceA at 40 the bar stops at 96; once paceA is 100
		// it goes 99, then 102, and the level is entered.
		if ((paceB < paceA) || (paceB < 95)) {
			paceB += 3;
		}

		// Both the shown and the real progress must reach 100; both variants then enter the level
		// the same way.
		if ((paceB >= 100) && (paceA >= 100)) {
			switch (loadType) {
				case 0 :
					TileMap.enterLevel(currentLevel);
					update();
					break;
				case 1 :
					TileMap.enterLevel(currentLevel);
					update();
					break;
			}
		}
	}

	private static void drawLoading(Graphics g) {
		clearScreen(g, 0);

		if (loadType == 1) {
			g.setColor(0xFFFFFF);
			g.setFont(FontSet.mainFont);
			g.drawImage(iconImage, 5, 5, 20);
			Collision.drawOutlinedString(g,
				"武林传之刀剑江湖录",
				5 + iconImage.getWidth() + 2,
				5 + iconImage.getHeight() + 2,
				36,
				0xFFFFFF,
				0x5D5959);

			// Value 4 replaces the level name with the challenge-mode text.
			if (chapterIndex != 4) {
				g.setFont(FontSet.titleFont);
				Collision.drawOutlinedString(g,
					mapNames[currentLevel],
					240 / 2,
					320 / 2 - 5,
					33,
					0xFFFFFF,
					0x5D5959);
			} else {
				g.setFont(FontSet.titleFont);
				Collision.drawOutlinedString(g,
					"加载挑战模式",
					240 / 2,
					320 / 2 - 5,
					33,
					0xFFFFFF,
					0x5D5959);
			}

			g.setColor(0x4C3B18);
			g.fillRect(7, 320 / 2 - 2, 240 - 13, 5);
			g.setColor(0xF6C766);
			g.drawRect(5, 320 / 2 - 4, 240 - 10, 8);
			// The fill width is proportional to paceB over the 227-pixel track; for example, paceB
			// 50 gives 50 * 227 / 100 = 113 pixels.
			g.fillRect(7, 320 / 2 - 2, paceB * (240 - 13) / 100, 5);
			g.setFont(FontSet.mainFont);
			String str = "载入中";

			// animTick cycles from 0 to 11, so animTick / 3 adds between zero and three dots, each
			// dot lasting three frames.
			for (int i = 0; i < animTick / 3; i++) {
				str += " .";
			}

			Collision.drawOutlinedString(g,
				str,
				240 - 0 - g.getFont().charWidth('W') * 7,
				320 - 5,
				36,
				0xFFFFFF,
				0x5D5959);

			animTick++;
			if (animTick > 11) {
				animTick = 0;
			}
		}
	}

	private static void flushKeys() {
		KeyInput.reset();
	}

	private static void flushKeysAfterLoad() {
		KeyInput.reset();
	}

	// ------------------------------------------------------------------
	//  Gameplay frame
	// ------------------------------------------------------------------
	private static void updateGame() {
		// While the pause menu is open, the world is frozen and only the menu takes input.
		if (inGameMenuOpen) {
			updateMainMenu();
		} else {
			// Each frame advances the world, moves the camera to the focus and scrolls the tile
			// map to it, in that order, so the scroll uses this frame's camera.
			animTick++;
			processPending();
			renderObjects();
			cullObjects();
			updateFocusView();
			TileMap.scroll(cameraX, cameraY, false);
			rebuildTurnOrder();
			// A value of def at 0 or more takes priority, so mask 8192 and mask 4096 are checked
			// only when def is negative.
			if (def >= 0) {
				setScene((byte) 41);
			} else if (KeyInput.matchesPressed(8192)) {
				setScene((byte) 7);
			} else if (KeyInput.matchesPressed(4096)) {
				inGameMenuOpen = true;
			}
		}
	}

	// Draws the gameplay screen with softkey labels and a blinking 0-key hint.
	private static void drawGameHud(Graphics g) {
		drawWorld(g);
		g.setClip(0, 0, 240, 320);
		// Standard softkey hints.
		Collision.drawOutlinedString(g, "暂停", 0, 320, 36, 0xFFFFFF, 0x000000);
		Collision.drawOutlinedString(g, "属性", 240, 320, 40, 0xFFFFFF, 0x000000);
		// Blinking 0-key hint.
		if (hasSaved) {
			hasSaved = false;
			Collision.drawOutlinedString(g, "按0键", 240 / 2, 320, 33, 0xFF0000, 0x5D5959);
		} else {
			hasSaved = true;
			Collision.drawOutlinedString(g, "按0键", 240 / 2, 320, 33, 0xFFFFFF, 0x5D5959);
		}

		// The menu is drawn last, over the world and the HUD.
		if (inGameMenuOpen) {
			drawMainMenu(g);
		}
	}

	/**
	 * Prepares challenge mode: resets the selection and loads the challenge record.
	 */

	public static final void startNewGame() {
		// Starts at the opening screen of challenge mode, with entry 0 selected and no waves
		// cleared.
		KeyInput.reset();
		inQuest = true;
		hpRegen = 0;
		deathCount = 0;
		inGameMenuOpen = false;
		menuSel = 0;
		loadRecord("WULIN2_V1.0.0_RMS_CHALLENGE", 1);
	}

	public static final void resetInputState() {
		KeyInput.reset();
	}

	// Challenge mode: opening screen, challenge selection and the wave loop.
	public static final void updateGameState() {
		if (inQuest) {
			// Mask 20480 combines bits 4096 and 16384.
			if (KeyInput.matchesPressed(20480)) {
				inBattle = true;
				inQuest = false;
			}
		} else if (inBattle) {
			// The selection wraps around; with three entries, moving back from 0 goes to 2, and
			// moving forward from 2 goes to 0.
			if (KeyInput.matchesPressed(4)) {
				hpRegen--;
				if (hpRegen < 0) {
					hpRegen = challengeConfig.length - 1;
				}
				KeyInput.reset();
			} else if (KeyInput.matchesPressed(8)) {
				hpRegen++;
				if (hpRegen >= challengeConfig.length) {
					hpRegen = 0;
				}
				KeyInput.reset();
			} else if (KeyInput.matchesPressed(20480)) {
				Item.resetSkillProgress();
				// challengeFlags decides whether the confirmation or the notice follows.
				if (challengeFlags[hpRegen] == 1) {
					charSelectOpen = true;
				} else {
					inDialog = true;
				}
				inBattle = false;
				KeyInput.reset();
			} else if (KeyInput.matchesPressed(8192)) {
				setScene((byte) 2);
			}
		} else if (charSelectOpen) {
			if (KeyInput.matchesPressed(20480)) {
				charSelectOpen = false;
				inBattle = false;
				// Records the starting actor count, which the score uses as the size of one wave.
				gold = countLiveActors();
				KeyInput.reset();
				// Entry 0 plays as a plain PlayerCharacter; other entries build a TypedActor of
				// the type in column 0. The loop runs once, because there is one slot.
				if (hpRegen == 0) {
					hero = null;
					for (int i = 0; i < 1; i++) {
						characterSlots[i] = null;
						characterSlots[i] = new PlayerCharacter();
						characterSlots[i].loadData(animFrames[i]);
						hero = characterSlots[i];
					}
				} else {
					hero = null;
					for (int i = 0; i < 1; i++) {
						characterSlots[i] = null;
						characterSlots[i] = new TypedActor(challengeConfig[hpRegen][0]);
						characterSlots[i].loadData(animFrames[i]);
						hero = characterSlots[i];
						((TypedActor) hero).setKind(challengeConfig[hpRegen][0]);
					}
				}
				hero.resetInventory();
				hero.changeState((short) 0);
				hero.queue.removeAllElements();
				hero.setFlag(4096);
				hero.setFlag(8192);
				for (int i = 0; i < 15; i++) {
					flagArray[i] = 0;
				}
				flagBits = 0;
				fillX = 0;
				fillY = 0;
				deathTimer = 0;
				TileMap.counter = 0;
				// Focuses on enemy atk only if atk is set, the slot holds an actor, and that actor
				// lacks flag 256; otherwise it focuses on the hero.
				if (atk != -1 && enemies[atk] != null && !enemies[atk].hasFlag(256)) {
					setFocusObject(enemies[atk]);
				} else {
					setFocusObject(hero);
				}
				updateFocusView();
				// State 400 is Player.STARTED, so a running track is stopped before loadSounds
				// runs.
				if (music != null && music.getState() == 400) {
					Collision.stopPlayer(music);
				}
				loadSounds();
				hero.setAttribute((short) 0, 2);
				hero.setAttribute((short) 7, 2);
				if (hpRegen != 0) {
					// Entry n takes its stat values from row n - 1 and writes each one to the hero
					// stat slot named in expTable. For example, entry 2 uses row 1, so expTable
					// must be at least as long as each row.
					for (int i = 0; i < challengeItems[hpRegen - 1].length; i++) {
						hero.stats[expTable[i]] = challengeItems[hpRegen - 1][i];
					}
				}
				// Applied after the entry's stat values, so stat 4 always starts equal to the
				// final stat 5.
				hero.stats[4] = hero.stats[5];
			} else if (KeyInput.matchesPressed(8192)) {
				charSelectOpen = false;
				inBattle = true;
				KeyInput.reset();
			}
		} else if (inDialog) {
			if (KeyInput.matchesPressed(20480)) {
				inDialog = false;
				inBattle = true;
			}
		} else if (inGameMenuOpen) {
			updateMainMenu();
		} else {
			// Counts down the 140-frame pause between waves, then calls boostActors and resumes
			// play.
			if (inMenu && lastSaveTime > 0L) {
				lastSaveTime -= 1L;
				if (lastSaveTime == 0L) {
					boostActors();
					inMenu = false;
				}
			}
			animTick++;
			// The score is waves cleared times the wave size plus the actors killed in this wave;
			// exp still holds the previous frame's count here. For example, gold 10, 2 waves and 3
			// alive give 20 + 7 = 27.
			markKills = deathCount * gold + (gold - exp);
			markTicks = animTick;
			processPending();
			renderObjects();
			cullObjects();
			updateFocusView();
			TileMap.scroll(cameraX, cameraY, false);
			rebuildTurnOrder();
			// Has no else, so mask 4096 is still checked in a frame that calls setScene with 41.
			if (def >= 0) {
				setScene((byte) 41);
			}
			if (KeyInput.matchesPressed(4096)) {
				inGameMenuOpen = true;
			}
			exp = countLiveActors();
			// The inMenu guard makes an empty field count as one cleared wave, not one per frame.
			if (exp <= 0 && !inMenu) {
				inMenu = true;
				lastSaveTime = 140L;
				deathCount++;
				hero.setAttribute((short) 0, 2);
				hero.setAttribute((short) 7, 2);
			}
		}
	}

	// Handles input for the pause menu.
	public static final void updateMainMenu() {
		// Checks in this order: exit confirmation, then the attribute screen, then the confirm
		// key, then navigation.
		if (GameScreens.confirmExit) {
			if (KeyInput.matchesPressed(4096)) {
				menuSel = 0;
				inGameMenuOpen = false;
				GameScreens.confirmExit = false;
				setScene((byte) 2);
			}
			if (KeyInput.matchesPressed(8192)) {
				GameScreens.confirmExit = false;
			}
		} else if (attrOpen) {
			if (KeyInput.matchesPressed(8192)) {
				switch (menuSel) {
					case 3 :
						attrOpen = false;
						break;
				}
			}
		} else if (KeyInput.matchesPressed(20480)) {
			switch (menuSel) {
				case 0 :// resume
					inGameMenuOpen = false;
					// Rebuilds the player for musicFileNames[currentSoundIndex]; a loop setting of
					// 0 plays it plainly, above 0 passes the setting on, and -1 plays nothing.
					if (musicOn && music != null && !inGameMenuOpen) {
						music = Collision.createPlayer(musicFileNames[currentSoundIndex]);
						if (currentLoopIndex == 0) {
							Collision.play(music);
						} else if (currentLoopIndex > 0) {
							Collision.play(music, currentLoopIndex);
						}
					} else if (musicOn && currentScene == 4 && exitFlag) {
						Collision.play(music);
					}
					break;
				case 1 :// Music
					musicOn = !musicOn;
					// The menu track is the last entry of musicFileNames and is created on first
					// use; it plays only when music is switched on.
					if (menuMusic == null) {
						menuMusic = Collision.createPlayer(musicFileNames[musicFileNames.length - 1]);
					}
					if (musicOn) {
						Collision.play(menuMusic, 1);
					}
					break;
				case 2 :
					// canSkip and dirty flip together, so the shown on/off text always matches the
					// setting.
					if (canSkip) {
						canSkip = false;
						dirty = false;
					} else {
						canSkip = true;
						dirty = true;
					}
					break;
				case 3 :// Stats
					GameScreens.show(1);
					attrOpen = true;
					break;
				case 4 :// Exit
					GameScreens.confirmExit = true;
					break;
			}
		} else {
			// Up and down wrap around the ends of menuItems.
			if (KeyInput.matchesPressed(1)) {
				menuSel--;
				if (menuSel < 0) {
					menuSel = menuItems.length - 1;
				}
			} else if (KeyInput.matchesPressed(2)) {
				menuSel++;
				if (menuSel >= menuItems.length) {
					menuSel = 0;
				}
			} else if (KeyInput.matchesPressed(8192)) {
				menuSel = 0;
				inGameMenuOpen = false;
				if (musicOn && music != null && !inGameMenuOpen) {
					music = Collision.createPlayer(musicFileNames[currentSoundIndex]);
					if (currentLoopIndex == 0) {
						Collision.play(music);
					} else if (currentLoopIndex > 0) {
						Collision.play(music, currentLoopIndex);
					}
				} else if (musicOn && currentScene == 4 && exitFlag) {
					Collision.play(music);
				}
			} else if (music != null && music.getState() == 400) {
				exitFlag = true;
				Collision.stopPlayer(music);
			}
		}
	}

	public static final void drawMainMenu(Graphics g) {
		Collision.fillTranslucentRect(g, 0, 0, 240, 320, 0xE0404040);
		int length = menuItems.length;
		// Items are centred as a block on the screen middle; with 5 items and lineHeight 20, y
		// starts at 160 - 50 = 110 and steps 20 down to 190.
		for (int i = 0; i < length; i++) {
			String str = "";
			// Entries 1 and 2 get an on/off suffix, from musicOn and from dirty.
			if (i == 1) {
				if (musicOn) {
					str = " 开";
				} else {
					str = " 关";
				}
			} else if (i == 2) {
				if (dirty) {
					str = " 开";
				} else {
					str = " 关";
				}
			}
			if (i == menuSel) {
				Collision.drawOutlinedString(g,
					menuItems[i] + str,
					240 / 2,
					320 / 2 - length * FontSet.lineHeight / 2 + FontSet.lineHeight * i,
					17,
					0xFF0000,
					0x000000);
			} else {
				Collision.drawOutlinedString(g,
					menuItems[i] + str,
					240 / 2,
					320 / 2 - length * FontSet.lineHeight / 2 + FontSet.lineHeight * i,
					17,
					0xFFFFFF,
					0x000000);
			}
		}
		Collision.drawOutlinedString(g, "确定", 0, 320, 36, 0xFFFFFF, 0x000000);
		Collision.drawOutlinedString(g, "返回", 240, 320, 40, 0xFFFFFF, 0x000000);
		// The attribute overlay appears only while entry 3 is selected and the attribute screen is
		// open.
		if (menuSel == 3 && attrOpen) {
			GameScreens.drawOverlay(g);
		}

		// Drawn after everything else, so the exit confirmation covers the menu with a second
		// translucent layer.
		if (GameScreens.confirmExit) {
			Collision.fillTranslucentRect(g, 0, 0, 240, 320, 0xE0404040);
			g.setColor(0xFFFFFF);
			Collision.drawWrappedText(g,
				"确定返回主菜单?&尚未保存的游戏进度将丢失!",
				20,
				new int[] { 0, 10, 106, 240 - 20, 106 },
				17);
			g.drawString("是", 8, 320, 36);
			g.drawString("否", 240 - 8, 320, 40);
		}
	}


}
