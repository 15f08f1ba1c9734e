/*
 * Runs a MIDP game's dialog, choice, camera and script logic on a Canvas, keeping all shared state
 * in static fields that every method reads and writes. drawDialogText pages a dialog by cutting
 * endingTextLength to what fits, and updateDialogInput then either moves endingCharIndex to the
 * next page or leaves through setScene. applySprite binds an actor's trigger and script tables and
 * pre-scans them with processSpriteScript. runSpriteAction later picks the first trigger that
 * fires and starts its script. updateGame2 serves moving actors first, then queued actors, then
 * the running script and its pause counter.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameContext extends Canvas
  implements Runnable
{
  public static int cursorIndex;
  public static long frameTime;
  public static boolean paused = false;
  public static byte mode;
  public static byte[] codeTable;
  public static byte[] resourceData;
  public static long[] frameTimes;
  /**
   * Holds a single slot; updateSprites visits only index 0.
   */
  public static PlayerCharacter[] characterSlots = new PlayerCharacter[1];
  public static PlayerCharacter hero;
  public static Actor[] enemies;
  public static short pendingId;
  /**
   * The first pendingId entries are indices into enemies, and they are the actors that
   * updateSprites visits.
   */
  public static short[] buffer2 = new short[120];
  public static short nearbyCount;
  public static int currentLevel;
  public static int screenFlags;
  public static int stateCounter;
  public static boolean inputLocked;
  public static int sceneId;
  public static boolean shopSoldOut;
  public static int menuIndex;
  public static int menuCount;
  public static boolean sceneChanged;
  public static boolean scriptActive;
  public static int viewX;
  public static int viewY;
  public static int viewMode;
  /**
   * The colour, font and expression tables are indexed by a text sign's value in drawDialogText,
   * where a value of -1 selects the default instead.
   */
  private static final int[] colorTable;
  private static final Font[] fontTable;
  private static final int[] fontIndexTable;
  private static short dialogState;
  private static short dialogKind;
  private static short dialogFrame;
  public static Actor endingActor;
  private static String dialogText;
  private static int endingFrameCount;
  /**
   * Flat triples of (character index, sign type, sign value), with endingFrameCount triples in
   * use.
   */
  private static short[] endingFrames;
  /**
   * Colour the current dialog page starts drawing with.
   */
  private static int endingColor;
  /**
   * Colour still in effect after the last page was drawn; updateDialogInput copies it into
   * endingColor so the next page continues in that colour.
   */
  private static int mapWidth;
  /**
   * endingCharIndex and endingTextLength bound the characters of dialogText drawn on the current
   * page.
   */
  private static int endingCharIndex;
  private static int endingTextLength;
  /**
   * Each row is read at indices 1 to 4 as x, y, width and height.
   */
  private static int[][] dialogRects;
  private static int blinkCounter;
  private static int choiceCount;
  private static int choiceIndex;
  /**
   * Option n is the text between offsets n and n+1, so the array needs choiceCount + 1 entries.
   */
  private static int[] choiceOffsets;
  private static boolean choiceZeroAllowed;
  /**
   * Created lazily, sized by the frame count of the first animation drawn, and then filled per
   * frame.
   */
  private static short[][] frameOffsets;
  private static byte pendingMode;
  /**
   * Target that moveCursorTowardTarget walks cursorX/cursorY toward.
   */
  private static int cameraX2;
  private static int cameraY2;
  private static int cursorX;
  private static int cursorY;
  private static int fadeAlpha;
  /**
   * Amount fadeAlpha changes per tick, computed by startFade.
   */
  private static int fadeStep;
  private static int effectValue;
  private static int effectTicks;
  public static boolean choiceActive;
  public static int[] choiceList;
  /**
   * While positive, updateGame2 counts it down instead of running the script.
   */
  private static int pauseFrames;
  // byte width of each argument, indexed by opcode and argument position
  private static final byte[][] animSeq;
  public static short[] counters;
  public static short[] counterValues;
  /**
   * Script block ids below this count index frameTableA/B; higher ids index frameTableC/D after
   * subtracting it.
   */
  private static short blockCount;
  private static byte[][][] frameTableA;
  private static byte[][][] frameTableB;
  private static byte[][][] frameTableC;
  private static byte[][][] frameTableD;
  /**
   * Script bytes being scanned and the read position in them, shared by processSpriteScript and
   * readScriptArg.
   */
  private static byte[] itemFlags;
  private static int gameTick;
  private static byte gameState;
  /**
   * Actor whose script is running; setCounter reads its props[1], so it must be set whenever a
   * counter is set to 1.
   */
  private static Actor callerSprite;
  private static byte[] buffer;
  /**
   * Parallel queues: updateGame2 removes the same index from both, so they must stay the same
   * length.
   */
  private static Vector msgQueue;
  private static Vector effectQueue;
  public static int cameraX;
  public static int cameraY;

  /**
   * Handles keys for one frame of the dialog scene, by dialog state, and then pages the text or
   * closes the dialog.
   */
  private static void updateDialogInput()
  {
    switch (dialogState) { case 1:
      if (KeyInput.matchesPressed(16384)) {
        // A press restarts the idle count so the auto-advance timer starts over.
        blinkCounter = 0;
      } else {
        // auto-advance after a while without input
        blinkCounter += 1; if (blinkCounter > 18) {
          blinkCounter = 0;
          // After 19 idle frames, sets the bit the advance check below tests, standing in for a
          // press.
          KeyInput.currentKeys |= 16384;
        }
      }
      break;
    case 2:
      // Options wrap within 1..choiceCount-1 and skip 0, e.g. with choiceCount 4, stepping past 3
      // gives 1 and stepping below 1 gives 3.
      if (KeyInput.matchesPressed(2)) {
        choiceIndex += 1;
        if (choiceIndex >= choiceCount) {
          choiceIndex = 1;
        }
        // Clearing keys after each step moves the selection one option per press.
        KeyInput.reset();
      } else if (KeyInput.matchesPressed(1)) {
        choiceIndex -= 1;
        if (choiceIndex <= 0) {
          choiceIndex = (choiceCount - 1);
        }
        KeyInput.reset();
      }
    case 3:
    default:
    }

    if ((KeyInput.matchesPressed(16384)) || (KeyInput.matchesPressed(4096))) {
      // If drawDialogText has reached the full length, the last page is showing and the dialog
      // ends; otherwise the next page starts where this one was cut.
      if (endingTextLength == dialogText.length())
        setScene((byte) 8);
      else {
        endingCharIndex = endingTextLength;
        endingTextLength = dialogText.length();
        endingColor = mapWidth;
      }
      KeyInput.reset();
    }
  }

  /**
   * Draws the world and then, by dialog state, either a portrait with a name and paged text, a
   * choice list, or a plain text box.
   */
  private static void paintDialog(Graphics paramGraphics) {
    drawWorld(paramGraphics);
    switch (dialogState) {
    case 0:
    case 1:
      if (dialogKind == 0) {
        // Draws the portrait centred in rect 3, e.g. x 10 and width 40 give centre x 30.
        drawAnimFrame(paramGraphics, dialogFrame - 1, 
          dialogRects[3][1] + (dialogRects[3][3] >> 1), 
          dialogRects[3][2] + (dialogRects[3][4] >> 1));
        GameScreens.drawFrameWithBackdrop(paramGraphics, 262144);

        String str = getString(endingActor.attrs[19]);
        paramGraphics.setColor(16777215);
        // Centres the actor's name in rect 1, both across the rect and vertically by the font
        // height.
        paramGraphics.drawString(str, dialogRects[1][1] + dialogRects[1][3] / 2, 
          dialogRects[1][2] + (dialogRects[1][4] - paramGraphics.getFont().getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);

        drawDialogText(paramGraphics, 3, -1, dialogRects[2]);
      } else {
        drawAnimFrame(paramGraphics, dialogFrame - 1, 
          dialogRects[3][1] + (dialogRects[3][3] >> 1), 
          dialogRects[3][2] + (dialogRects[3][4] >> 1));
        GameScreens.drawFrameWithBackdrop(paramGraphics, 262145);

        String str = getString(endingActor.attrs[19]);
        paramGraphics.setColor(16777215);
        paramGraphics.drawString(str, dialogRects[1][1] + dialogRects[1][3] / 2, 
          dialogRects[1][2] + (dialogRects[1][4] - paramGraphics.getFont().getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);

        drawDialogText(paramGraphics, 3, -1, dialogRects[2]);
      }
      break;
    case 2:
      {
        GameScreens.drawFrameWithBackdrop(paramGraphics, 262147);

        int[] rect = dialogRects[1];
        int i = rect[1];
        int m = rect[2];
        int k = rect[3];
        // Option 0 is drawn only when choiceZeroAllowed; updateDialogInput never selects it.
        for (int n = choiceZeroAllowed ? 0 : 1; n < choiceCount; n++) {
          if (choiceIndex == n) {
            paramGraphics.setColor(1920347);
            paramGraphics.fillRect(i, m, k, FontSet.lineHeight);
            paramGraphics.setColor(-1920348);
          } else {
            paramGraphics.setColor(endingColor);
          }
          String str = dialogText.substring(choiceOffsets[n], choiceOffsets[(n + 1)]);
          // Only the selected option scrolls when it is too wide; the others are clipped to the
          // row and the clip is restored to the full 240x320 screen.
          if ((choiceIndex == n) && (FontSet.font.stringWidth(str) >= k))
            Collision.drawScrollingText(paramGraphics, str, i, m, k, FontSet.lineHeight);
          else {
            paramGraphics.setClip(i, m, k, FontSet.lineHeight);
            paramGraphics.drawString(str, i, m, Graphics.TOP | Graphics.LEFT);
            paramGraphics.setClip(0, 0, 240, 320);
          }
          m += FontSet.lineHeight;
        }
        Collision.drawLabel(paramGraphics, "确定", 3, 320, 36, 16777215, 0);
      }
      break;
    case 3:
      GameScreens.drawFrameWithBackdrop(paramGraphics, 262146);
      drawDialogText(paramGraphics, 3, -1, dialogRects[1]);
      Collision.drawLabel(paramGraphics, "确定", 3, 320, 36, 16777215, 0);
    }
  }

  /**
   * Draws dialogText from endingCharIndex with word-free wrapping into the rect, showing at most
   * paramInt1 lines and highlighting line paramInt2 when it is positive.
   */
  private static void drawDialogText(Graphics paramGraphics, int paramInt1, int paramInt2, int[] paramArrayOfInt)
  {
    int i = paramArrayOfInt[1];
    int j = paramArrayOfInt[2];
    int k = 0;

    if (paramInt2 > 0) {
      paramGraphics.setColor(1920347);
      paramGraphics.fillRect(i, j + paramInt2 * FontSet.lineHeight, paramArrayOfInt[3], FontSet.lineHeight);
    }
    paramGraphics.setColor(endingColor);
    for (int m = endingCharIndex; m < endingTextLength; m++) {
      int n = 0;
      int i1 = 0;
      // apply the first text sign placed at this character, if any
      for (int i3 = 0; i3 < endingFrameCount; ) {
        // Text signs are triples, so the cursor i1 advances by 3 per sign.
        if (m != endingFrames[(i1 + 0)]) {
          i1 += 3;
          i3++;
          continue;
        }

        switch (endingFrames[(i1 + 1)]) {
        case 0:
          n = 1;
          break;
        case 1:
          if (endingFrames[(i1 + 2)] == -1) paramGraphics.setColor(16777215);
          else paramGraphics.setColor(colorTable[endingFrames[(i1 + 2)]]);
          break;
        case 2:
          if (endingFrames[(i1 + 2)] == -1) paramGraphics.setFont(FontSet.font);
          else {
            int i2 = paramGraphics.getFont().getHeight();
            paramGraphics.setFont(fontTable[endingFrames[(i1 + 2)]]);
            // Moves the baseline up by half the height gain so a larger font stays centred on the
            // line.
            j -= paramGraphics.getFont().getHeight() - i2 >> 1;
          }
          break;
        case 4:
          if (endingFrames[(i1 + 2)] == -1) endingActor.setExpression(-1);
          else endingActor.setExpression(fontIndexTable[endingFrames[(i1 + 2)]]);
          break;
        case 5:
          break;
        case 6:
          break;
        default:
          System.out.println(new StringBuffer().append("matchDialogSign():no match the dialog text sign = ").append(endingFrames[(i1 + 1)]).toString());
        }
        break;
      }

      char c = dialogText.charAt(m);

      // A type-0 sign or a character overflowing the right edge starts a new line.
      if ((n != 0) || (i + paramGraphics.getFont().charWidth(c) > paramArrayOfInt[1] + paramArrayOfInt[3])) {
        k++; i = paramArrayOfInt[1]; j += FontSet.lineHeight;
        // With paramInt1 = 3, lines k = 0..2 fit; on the fourth, endingTextLength is set to m,
        // which ends the loop and marks where the next page begins.
        if (k >= paramInt1) {
          endingTextLength = m;
          continue;
        }

      }

      paramGraphics.drawChar(c, i, j, Graphics.TOP | Graphics.LEFT);
      i += paramGraphics.getFont().charWidth(c);

      // Drawing the last character marks the whole text as shown, which updateDialogInput takes as
      // the end of the dialog.
      if (m == dialogText.length() - 1) {
        endingTextLength = dialogText.length();
      }
    }

    // Keeps the colour set by colour signs so the next page can resume with it.
    mapWidth = paramGraphics.getColor();
  }

  /**
   * Draws frame paramInt1 of the animation selected by codeTable[4] at the given point; a negative
   * frame draws nothing.
   */
  public static final void drawAnimFrame(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3)
  {
    if (paramInt1 < 0) {
      return;
    }
    int i = codeTable[4];
    if ((i >= 0) && (i <= Actor.animations.length)) {
      Sprite2 localSprite2 = Actor.animations[i];
      if (localSprite2 == null) {
        System.out.println(">>drawPublicFrame(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation");
        return;
      }

      if (frameOffsets == null) {
        frameOffsets = new short[localSprite2.frameCount][2];
      }

      // Fills the cached offset pair for this frame and uses its first value as the draw offset.
      localSprite2.getFrameOffset((short)paramInt1, frameOffsets[paramInt1]);
      localSprite2.drawFrame(paramGraphics, paramInt1, frameOffsets[paramInt1][0], paramInt2, paramInt3, false);
    }
  }

  private static void resetScene() {
    KeyInput.reset();
    // Hands the hero and pendingMode to GameScreens before pushing screen 9, so the new screen
    // sees them.
    GameScreens.setPlayer(hero);
    GameScreens.setShopMode(pendingMode);
    GameScreens.pushScreen(9);
  }

  private static void flushScreen() {
    GameScreens.redrawCurrentScreen();
  }

  private static void paintHud(Graphics paramGraphics) {
    clearScreen(paramGraphics, 0);
    GameScreens.drawScreenStack(paramGraphics);
  }

  private static void centerCursor() {
    // Puts the cursor at the middle of the 240x320 view.
    cursorX = (cameraX + 120);
    cursorY = (cameraY + 160);
  }

  private static void moveCursorTowardTarget() {
    int[] arrayOfInt = new int[8];
    // up to five single steps per call toward the target
    for (int i = 4; i > -1; i--) {
      // Scores all eight neighbours by Manhattan distance to the target and takes the lowest; a
      // diagonal lowers it by 2, so diagonals win when both axes differ, e.g. from (0,0) to (3,1)
      // the first step goes to (1,1).
      arrayOfInt[0] = (Math.abs(cameraX2 - (cursorX - 1)) + Math.abs(cameraY2 - cursorY));
      arrayOfInt[1] = (Math.abs(cameraX2 - (cursorX + 1)) + Math.abs(cameraY2 - cursorY));
      arrayOfInt[2] = (Math.abs(cameraX2 - cursorX) + Math.abs(cameraY2 - (cursorY - 1)));
      arrayOfInt[3] = (Math.abs(cameraX2 - cursorX) + Math.abs(cameraY2 - (cursorY + 1)));
      arrayOfInt[4] = (Math.abs(cameraX2 - (cursorX - 1)) + Math.abs(cameraY2 - (cursorY - 1)));
      arrayOfInt[5] = (Math.abs(cameraX2 - (cursorX - 1)) + Math.abs(cameraY2 - (cursorY + 1)));
      arrayOfInt[6] = (Math.abs(cameraX2 - (cursorX + 1)) + Math.abs(cameraY2 - (cursorY + 1)));
      arrayOfInt[7] = (Math.abs(cameraX2 - (cursorX + 1)) + Math.abs(cameraY2 - (cursorY - 1)));

      int j = 0;
      for (int k = arrayOfInt.length - 1; k >= 0; k--) {
        // Scanning from 7 down with a strict compare means that, on a tie, index 0 keeps the
        // choice if it is a minimum, and otherwise the highest index wins.
        if (arrayOfInt[k] < arrayOfInt[j]) j = k;
      }
      switch (j) {
      case 0:
        cursorX -= 1; break;
      case 1:
        cursorX += 1; break;
      case 2:
        cursorY -= 1; break;
      case 3:
        cursorY += 1; break;
      case 4:
        cursorX -= 1; cursorY -= 1; break;
      case 5:
        cursorX -= 1; cursorY += 1; break;
      case 6:
        cursorX += 1; cursorY += 1; break;
      case 7:
        cursorX += 1; cursorY -= 1;
      }
    }

    // The view follows the cursor and is clamped before the tile map is scrolled.
    clampView(cursorX, cursorY);
    TileMap.scrollTo(cameraX, cameraY, false);

    // Only an exact arrival ends the camera move.
    if (Math.abs(cursorX - cameraX2) + Math.abs(cursorY - cameraY2) < 1)
      setScene((byte) 8);
  }

  private static void paintScene(Graphics paramGraphics)
  {
    drawWorld(paramGraphics);
  }

  private static final void setScreenFlag(int paramInt) {
    screenFlags |= paramInt;
  }

  private static void startFade(int paramInt1, int paramInt2) {
    // alpha change per tick so that 255 is covered in the given duration
    fadeStep = 17850 / paramInt2;
    fadeAlpha = paramInt1 == 8 ? 0 : 255;
    // Fade flags 8 and 16 exclude each other: starting one clears the other, with 8 rising from
    // alpha 0 and the other starting from 255.
    screenFlags &= ~(paramInt1 == 8 ? 16 : 8);
    screenFlags |= paramInt1;
  }

  public static final void setEffect(int paramInt1, int paramInt2) {
    // A zero argument leaves the current value unchanged; the duration becomes 70 ms ticks, e.g.
    // 1400 gives 20.
    if (paramInt1 != 0) {
      effectValue = paramInt1;
    }
    if (paramInt2 != 0) {
      effectTicks = paramInt2 / 70;
    }
  }

  public static final void startChoice(int[] paramArrayOfInt) {
    choiceActive = true;
    choiceList = paramArrayOfInt;
    startFade(8, 2000);
  }

  public static final void clearChoice() {
    choiceActive = false;
    choiceList = null;
    fadeAlpha = 0;
    // Also cancels the fade-in flag that startChoice set.
    screenFlags &= ~8;
  }

  /**
   * Runs one logic frame, taking the first branch that applies: movement, queued actors, the
   * script, or the pause countdown.
   */
  private static void updateGame2() {
    if (Actor.movingCount > 0) {
      cullObjects();
      updateSprites();
      updateFocusView();
      TileMap.scrollTo(cameraX, cameraY, false);
      rebuildTurnOrder();
    } else if (msgQueue.size() > 0) {
      int i = msgQueue.size();
      // Walks backward so removing an element does not shift the ones not yet visited.
      while (--i >= 0) {
        Actor localActor = (Actor)msgQueue.elementAt(i);
        localActor.update();
        if (localActor.isDone()) {
          localActor.setState((short)2);
          msgQueue.removeElementAt(i);
          effectQueue.removeElementAt(i);
        }
      }
    } else if (pauseFrames <= 0) {
      // A true result means the script finished; the caller is released and the scene saved in
      // gameState is restored.
      if (runScript()) {
        callerSprite.scriptRunning = false;
        callerSprite = null;
        buffer = null;
        setScene(gameState);
      }
    } else if (pauseFrames > 0) {
      pauseFrames -= 1;
    }
  }

  private static void updateSprites() {
    Actor localActor = null;
    for (byte b = 0; b < pendingId; b = (byte)(b + 1)) {
      // Only actors with both flag 8 and flag 512 are updated and animated.
      if (((localActor = enemies[buffer2[b]]) == null) || (!localActor.hasFlag(8)) || (!localActor.hasFlag(512)))
        continue;
      localActor.update();
      localActor.animate();
    }
    for (int i = 0; i < 1; i++) {
      if ((characterSlots[i] == null) || (!characterSlots[i].hasFlag(8)) || (!characterSlots[i].hasFlag(512)))
        continue;
      characterSlots[i].update();
      characterSlots[i].animate();
    }
  }

  private static void paintMap(Graphics paramGraphics)
  {
    drawWorld(paramGraphics);
  }

  /**
   * Binds the actor's trigger and script tables by block id props[5], e.g. with blockCount 10, id
   * 12 uses frameTableC[2] and frameTableD[2]; a negative id binds nothing.
   */
  public static final void applySprite(Actor paramActor)
  {
    short s = paramActor.props[5];
    if (s > -1) {
      if (s < blockCount) {
        paramActor.triggers = frameTableA[s];
        paramActor.scripts = frameTableB[s];
      } else {
        paramActor.triggers = frameTableC[(s - blockCount)];
        paramActor.scripts = frameTableD[(s - blockCount)];
      }
      // initScripts runs before the pre-scan, so flags added by the scan are not cleared by it.
      paramActor.initScripts();
      processSpriteScript(paramActor);
    }
  }

  /**
   * True only when the counter equals the value exactly.
   */
  public static final boolean isFlagSet(int paramInt, byte paramByte)
  {
    if (counters[paramInt] == paramByte) {
      return true;
    }
    return false;
  }

  /**
   * Mode 0 adds the value and mode 1 sets it; other modes leave the counter alone.
   */
  public static final void setCounter(int paramInt1, byte paramByte, int paramInt2) {
    if (1 == paramByte) {
      // Packs the level above the caller's props[1], e.g. level 3 and id 5 give 3077; the two
      // parts stay separable while props[1] is below 1024.
      counterValues[paramInt1] = ((short)(currentLevel << 10 | callerSprite.props[1]));
    }
    if (paramInt2 == 0) {
      counters[paramInt1] = ((short)(counters[paramInt1] + paramByte));
    } else if (paramInt2 == 1)
      counters[paramInt1] = paramByte;
  }

  public static final void processSpriteScript(Actor paramActor)
  {
    // each script: a command count, then per command an opcode and its arguments
    for (int k = 0; k < paramActor.triggers.length; k++) {
      // Reads the argument values only to move the read position; opcodes not listed read no
      // argument bytes.
      itemFlags = paramActor.scripts[k];
      gameTick = 0;
      byte b = itemFlags[(gameTick++)];

      for (int m = 0; m < b; ) {
        m++;
        int n = itemFlags[(gameTick++)];

        switch (n) {
        case 0:
          readScriptArg(n, 0);
          readScriptArg(n, 1);
          readScriptArg(n, 2);
          break;
        case 1:
          readScriptArg(n, 0);
          readScriptArg(n, 1);
          readScriptArg(n, 2);
          readScriptArg(n, 3);
          break;
        case 2:
          readScriptArg(n, 0);
          readScriptArg(n, 1);
          readScriptArg(n, 2);
          readScriptArg(n, 3);
          break;
        case 3:
          readScriptArg(n, 0);
          readScriptArg(n, 1);
          readScriptArg(n, 2);
          readScriptArg(n, 3);
          break;
        case 4:
          readScriptArg(n, 0);
          break;
        case 5:
          readScriptArg(n, 0);
          readScriptArg(n, 1);
          break;
        case 6:
          readScriptArg(n, 0);
          readScriptArg(n, 1);
          readScriptArg(n, 2);
          break;
        case 10:
          readScriptArg(n, 0);
          readScriptArg(n, 1);
          readScriptArg(n, 2);
          readScriptArg(n, 3);
          readScriptArg(n, 4);
          break;
        case 11:
          readScriptArg(n, 0);
          readScriptArg(n, 1);
          readScriptArg(n, 2);
          readScriptArg(n, 3);
          break;
        case 12:
          readScriptArg(n, 0);
          readScriptArg(n, 1);
          readScriptArg(n, 2);
          break;
        case 14:
          readScriptArg(n, 0);
          break;
        case 15:
          {
            int i6 = readScriptArg(n, 0);
            readScriptArg(n, 1);
            // Opcode 15 registers its first argument as a flag id when its third argument is 1,
            // skipping ids already present.
            if ((readScriptArg(n, 2) == 1) && (!paramActor.flagIds.contains(String.valueOf(i6))))
              paramActor.flagIds.addElement(String.valueOf(i6));
          }
          break;
        case 16:
          readScriptArg(n, 0);
          readScriptArg(n, 1);
          readScriptArg(n, 2);
          break;
        case 17:
          readScriptArg(n, 0);
          break;
        case 18:
          readScriptArg(n, 0);
          break;
        case 19:
          readScriptArg(n, 0);
          break;
        case 20:
          readScriptArg(n, 0);
          readScriptArg(n, 1);
          break;
        case 21:
          readScriptArg(n, 0);
          readScriptArg(n, 1);
          readScriptArg(n, 2);
          break;
        case 22:
          readScriptArg(n, 0);
          readScriptArg(n, 1);
          break;
        case 23:
          readScriptArg(n, 0);
          readScriptArg(n, 1);
          readScriptArg(n, 2);
          break;
        case 24:
          readScriptArg(n, 0);
          break;
        case 25:
          readScriptArg(n, 0);
          readScriptArg(n, 1);
          break;
        case 26:
          readScriptArg(n, 0);
          break;
        default:
        }
      }
    }

    // Clears the shared read state so no later read sees this actor's bytes.
    itemFlags = null;
    gameTick = 0;
  }

  private static int readScriptArg(int paramInt1, int paramInt2)
  {
    // The width comes from the opcode and argument position, and the position advances by that
    // width after the read.
    byte b = animSeq[paramInt1][paramInt2];

    int i = Collision.readInt(itemFlags, gameTick, b);
    gameTick += b;

    return i;
  }

  /**
   * Scans triggers from scriptIndex and starts the script of the first one whose type test and
   * conditions pass; triggers before scriptIndex are not checked in this call.
   */
  public static final void runSpriteAction(Actor paramActor)
  {
    for (int i = paramActor.scriptIndex; i < paramActor.triggers.length; i++) {
      paramActor.trigger = paramActor.triggers[i];
      switch (paramActor.trigger[0]) {
      case 0:
        if (isNearHero(paramActor) && hero.isIdleType())
          break;
        continue;
      case 1:
        if (KeyInput.matchesPressed(16384) && isNearHero(paramActor) && hero.isIdleType())
          break;
        continue;
      case 2:
        {
          if (!paramActor.hasFlag(128))
            continue;
          // fires once the current action's last frame has played out
          Sprite2 localSprite2 = Actor.animations[paramActor.props[6]];
          short s = paramActor.props[7];
          byte b = localSprite2.actionLengths[s];
          // Reads the current frame's duration from the 5-bit field in bits 10-14 of its first
          // frameInfo entry; entries are two per frame.
          int j = localSprite2.frameInfo[localSprite2.actionStarts[s] + (paramActor.animState[0] << 1)] >> 10 & 0x1f;
          // Fires on the final tick of the action's final frame.
          if ((paramActor.animState[0] + 1 >= b) && (paramActor.animState[1] + 1 >= j))
            break;
          continue;
        }
      case 3:
        if (!hero.hasFlag(128))
          continue;
        break;
      default:
        // Trigger types other than 0-3 always pass to the condition check.
        break;
      }

      paramActor.scriptStep = 1;
      if (evalConditions(paramActor)) {
        // The next call resumes after this trigger, wrapping, e.g. with 4 triggers, a fire at
        // index 3 resumes at 0.
        paramActor.scriptIndex = ((short)((i + 1) % paramActor.triggers.length));
        paramActor.scriptRunning = true;
        startScript(paramActor, paramActor.scripts[i]);
        return;
      }
    }

    // When nothing fires, the next scan starts from the first trigger.
    paramActor.scriptIndex = 0;
  }
}
