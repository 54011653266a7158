/*
 * Runs a tile-based platform game on a single full-screen canvas. A Timer calls update every 50
 * ms; update advances a state machine keyed by screenState and ends with repaint, and paint draws
 * whatever that state needs. keyPressed and keyReleased only store gameAction and heldKey, which
 * the next tick reads. Almost all state is static and shared: sprites holds every moving object as
 * an int row in thousandths of a pixel, tileIds and tileFlags hold the loaded map, and the camera
 * fields decide which part of the tile buffer reaches the screen. Screen changes run through a
 * black-bar transition driven by transitionSpeed and bannerHeight, with nextScreen naming the
 * target. The chosen language, the high score table and a saved game live in a record store read
 * by loadProgress and written by saveProgress.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Nearly every field is static and shared by update, paint and the helpers. Only directGraphics
 * and recordStore belong to the instance.
 */
class GameCanvas extends FullCanvas {
  /**
   * Owner handed to the constructor. Its only use here is destroyApp(false), called once the exit
   * transition has closed the bars.
   */
  static main midlet;
  /**
   * Off-screen image of 192 x 224 px, one 16 px tile wider and taller than the 176 x 208 screen.
   * It holds the tiles around the camera, and paint copies it shifted by offsetX/offsetY. The logo
   * states also draw their fades into it.
   */
  static Image backBuffer;
  static Graphics backGraphics;
  /**
   * Set once, together with backBuffer, for drawing into that buffer. paint declares a local
   * variable of the same name for the screen Graphics, which hides this field there.
   */
  DirectGraphics directGraphics;
  static Image iconImage;
  static Image iconImageFlipped;
  static Image backdropImage;
  /**
   * Number of 16 px icons across iconImage. drawTiles uses it to count mirrored icons from the
   * right edge of the flipped sheet.
   */
  static int iconsPerRow = 0;
  /**
   * 51 slots filled by loadImages. Sprite rows and paint index this array directly, so those
   * numbers must match the load order.
   */
  static Image[] images;
  /**
   * Raw code of the last key pressed. Any key release sets it back to 0.
   */
  static int heldKey;
  /**
   * Game action of the last press. update sets it to 0 after most uses, so one press acts once
   * even while the key stays down.
   */
  static int gameAction;
  /**
   * Loop counter shared by addSprite, drawSprites, drawDigits, loadImages, loadLevel and
   * drawScreenFill. None of these may be called from inside another one's loop over it.
   */
  static int loopIndex;
  /**
   * Current screen. 0 language choice, 1 logos, 10 main menu, 198 loading, 199 player dropping in,
   * 200 play, 201 level complete, 202 time up, 203 short pose after a pickup, 210 end text, 399
   * name entry, 400 high scores, 500 and 800 text pages. 666 is only used as a transition target.
   */
  static int screenState;
  /**
   * Selected main-menu entry, 0 to 7. It also decides, in the transition, whether a new game
   * resets the score.
   */
  static int menuItem;
  /**
   * Shared by two users: the menu wiggles its arrows with it over 0..8, and updateSprites cycles
   * it over 0..2 to slow some creature animations.
   */
  static int animFrame;
  /**
   * State that replaces screenState when the closing bars meet (after its preparation in update)
   * and again when they have fully opened.
   */
  static int nextScreen;
  static int score = 0;
  /**
   * Checked by playSound. When false, every sound sent through playSound is stopped and none is
   * started.
   */
  static boolean musicOn = true;
  /**
   * Gates only the direct menuSound.play calls and the toggle in update. playSound does not look
   * at it.
   */
  static boolean sfxOn = true;
  // Per sprite: [0] active, [1] image, [2] x, [3] y (both in 1/1000 px), [4] anchor,
  // [5] transform, [6] behaviour, [7] movement mode, [8] x speed, [9] y speed, [10] counter
  static int[][] sprites;
  /**
   * Fixed number of sprite slots. addSprite returns -1 once all of them are in use.
   */
  static int maxSprites = 49;
  /**
   * Counts addSprite calls since loadLevel last reset it. clearSprite does not lower it, so
   * drawSprites scans slots 0..spriteCount-1 and skips freed ones by their active flag.
   */
  static int spriteCount = 0;
  /**
   * Strip of digit glyphs 0 to 9, each one cell wide, cut out by drawDigits.
   */
  static Image fontImage;
  /**
   * Size in px of one digit cell in fontImage. drawDigits uses it for the clip and the step
   * between digits.
   */
  static int cellWidth = 8;
  static int cellHeight = 8;
  /**
   * Scratch flag value read by playerAction and applyGravity for the cell next to or under the
   * player.
   */
  static int tileType = 0;
  static int playerIndex = 0;
  /**
   * 1 after a step left and 0 after a step right. riseStep and applyGravity mirror the player from
   * it.
   */
  static int facingLeft = 0;
  static int lastAction = -1;
  static int actionRepeat = 0;
  /**
   * Icon index per map cell, row by row, mapWidth cells per row. 0 means no icon is drawn.
   */
  static byte[] tileIds;
  /**
   * Behaviour flag per map cell. Flags 1 and 2 are solid for falling, 1 also blocks walking, 4
   * marks the start, 5, 11 and 12 spawn objects, 6 to 9 steer path-following creatures and 10
   * turns movers back. Values of 30 and up encode a number as value minus 30.
   */
  static byte[] tileFlags;
  /**
   * Map size in 16 px cells, taken from the first two bytes of the map file.
   */
  static int mapWidth = 0;
  static int mapHeight = 0;
  /**
   * Camera position in whole tiles, cameraX / 16000. drawTiles and drawSprites measure from this
   * tile origin.
   */
  static int cameraTileX = 0;
  static int cameraTileY = 0;
  /**
   * Tile position at which backBuffer was last brought up to date. scrollCamera redraws one strip
   * when the new tile position differs.
   */
  static int prevTileX = -1;
  static int prevTileY = -1;
  /**
   * Number in the map resource name map<levelIndex>.NOK. It is saved and restored as part of the
   * game record.
   */
  static int levelIndex = 0;
  static int bonusTally = 0;
  static int tickCount = 0;
  /**
   * Top-left corner of the view in thousandths of a px. cameraY may go below 0 when scrolling up,
   * and paint fills that gap with the backdrop.
   */
  static int cameraX = 0;
  static int cameraY = 0;
  /**
   * Minus the part of the camera position inside its tile, 0 down to -15 px. Drawing backBuffer
   * shifted by it gives pixel-level scrolling.
   */
  static int offsetX = 0;
  static int offsetY = 0;
  /**
   * Negative while rising. riseStep adds 1000 per tick and lifts the player by its size in px.
   */
  static int riseVelocity = 0;
  /**
   * 1 from the start of a jump until riseStep finds riseVelocity at 0, or sees a platform.
   */
  static int rising = 0;
  static int pendingSlot = -1;
  static int pendingTimer = -1;
  static int savedSlot = -1;
  /**
   * Set to 1 when a jump starts and cleared only when the player stands idle. Holding UP therefore
   * gives just one jump.
   */
  static int jumpFlag = 0;
  /**
   * Set by applyGravity: 1 while nothing solid was met under the feet this tick, 0 otherwise.
   */
  static int falling = 0;
  /**
   * Fall speed in thousandths of a px per tick. applyGravity moves fallSpeed / 1000 whole pixels,
   * so 500 moves nothing.
   */
  static int fallSpeed = 0;
  static int hitCount = 0;
  static int lastRowY = 0;
  static int spriteSeed = 0;
  static int cameraDirty = 0;
  static int sceneIndex = 0;
  static int pauseFlag = 0;
  /**
   * 1 when updateSprites found the player on a moving platform, -1 otherwise. The next tick's
   * riseStep and applyGravity read it.
   */
  static int onPlatform = -1;
  static int soundDelay = 0;
  static int menuBlink = 0;
  static int tempTick = 0;
  static int frameSkip = 0;
  static int bonusRate = 0;
  /**
   * Rise speed given to a new jump: 5000 at the start, raised by 1000 per tick of held UP, up to
   * 10000.
   */
  static int jumpPower = 0;
  /**
   * 1 while the key that started the jump is still held, so the jump may keep growing.
   */
  static int jumpHeld = 0;
  /**
   * -1 means no game in progress: the menu then skips Continue and saveProgress clears the saved
   * game. While playing, it still counts the life in use.
   */
  static int livesLeft = -1;
  static Random random;
  static Font font;
  /**
   * Drives update. It is created by startTimer and cancelled nowhere in this class.
   */
  public static Timer timer;
  /**
   * Reused for many things: the language row, the gray level in the logo fade, the name-entry
   * column, the y of the first line of scrolling text, and scratch values in loadLevel, riseStep
   * and paint.
   */
  static int cursor;
  /**
   * Reused: logo phase in state 1, y just below the last text line drawn by paint, charset index
   * in name entry, and scratch in loadLevel.
   */
  static int textY;
  /**
   * Reused: tick counter in the logo phases, second cloud offset on the text screens, and scratch
   * in loadLevel.
   */
  static int scrollX;
  /**
   * Scratch shared by update and paint: a character, an insertion index, a string length or an
   * image width.
   */
  static int tempChar;
  /**
   * Reused: half-height of the panel in states 201/202, first cloud offset on the text screens,
   * and a sprite slot index in loadLevel.
   */
  static int transitionHeight;
  static int nameStartX;
  /**
   * Seconds-like countdown shown in the HUD. One unit is lost each 21 ticks of play.
   */
  static int timeLeft;
  /**
   * Number of flower sprites placed by loadLevel.
   */
  static int flowerCount;
  static int flowersCollected;
  /**
   * Tick counter for the countdown, reset to 0 each time it passes 20.
   */
  static byte frameTimer;
  /**
   * Cached HUD text, refreshed only when timeLeft changes.
   */
  static String timeText;
  /**
   * Set from score in loadLevel and shown in the HUD for the whole level.
   */
  static String scoreText;
  /**
   * Height in px of each black bar, from 0 up to 104. At 104 the two bars meet in the middle of
   * the 208 px screen.
   */
  static int bannerHeight;
  // Positive while the black bars close over the screen, negative while they open again
  static int transitionSpeed;
  /**
   * Player start position from the flag-4 cell: its left edge, and 1 px above its bottom. Used
   * again for a respawn.
   */
  static int startX;
  static int startY;
  /**
   * Time limit of the current level, restored on a respawn.
   */
  static int initialTime;
  /**
   * High score names, kept parallel to scores and ordered from highest score down, at most six
   * entries.
   */
  static Vector names;
  static Vector scores;
  /**
   * Eight-character name edited in state 399. It keeps the last entered name for the next entry.
   */
  static StringBuffer nameBuffer;
  /**
   * Display name from the head of each language file. Set only on the first run and dropped once a
   * language is chosen.
   */
  static String[] languageNames;
  /**
   * Record 1 holds the language index byte, record 2 the high score table, and record 3 the saved
   * level, lives and score.
   */
  RecordStore recordStore;
  static final byte[] menuSoundData = {2, 74, 58, 64, 4, 1, 25, 32, -94, 44, 33, 68, -100, 97, 10, 16, -95, -90, 24, 97, 
          10, 22, 97, 10, 21, 97, -122, 16, -95, 102, 16, -95, 86, 19, 97, 4, 
          16, 97, -122, 16, -95, 102, 16, -95, 86, 19, 97, 4, 16, 97, -90, 16, 
          -95, -122, 16, -95, 86, 24, 97, 4, 16, 98, -120, -80, -123, 18, 113, -124, 
          40, 66, -122, -104, 97, -124, 40, 89, -124, 40, 85, -122, 24, 66, -123, 
          -104, 66, -123, 88, 77, -124, 16, 65, -122, 24, 66, -123, -104, 66, 
          -123, 88, 77, -124, 16, 65, -124, 88, 65, 4, 24, 69, -124, 24, 
          97, 5, 80, 70, 4, 32, 66, -124, 80, 66, 4, 40, 85, 4, 
          -48, -125, -112, 33, 2, 20, 56, -126, 8, 33, 2, 20, 73, 52, 32, -28, 
          8, 64, -123, 14, 32, -124, 8, 81, 38, 16, 85, 4, 96, 66, 4, 
          40, 77, 4, 32, 66, -122, 16, 85, 4, 96, 66, 4, 40, 69, 4, 
          32, 66, -123, 80, 77, 8, 57, 2, 16, 33, 67, -120, 32, -126, 16, 33, 
          68, -109, 66, 14, 64, -124, 8, 80, -30, 8, 64, -123, 18, 97, 4, 80, 
          65, 4, 80, 0};
  static final byte[] collectSoundData = {2, 74, 58, 64, 4, 0, 15, 32, -126, 48, 43, 3, 16, 73, 24, 0, 0};
  static final byte[] stompSoundData = {2, 74, 58, 64, 4, 0, 21, 32, 90, -123, 104, 78, -124, 104, -125, 116, 53, 67, 20, 45, 
          64, 0};
  static final byte[] winSoundData = {2, 74, 58, 64, 4, 0, 45, 28, -126, 48, 33, 2, 20, 39, 2, -80, 33, 2, 20, 45, 
          3, 16, 33, 2, 20, 49, 3, 16, 53, 3, -112, 73, 22, 16, 65, 6, 17, 96, 
          0};
  static final byte[] hitSoundData = {2, 74, 58, 64, 4, 0, 15, 32, -126, -44, 53, 68, -111, -95, 106, 0, 0};
  static final byte[] jumpSoundData = {2, 74, 58, 64, 4, 0, 13, 32, -126, -44, 49, 67, 84, 55, 64, 0};
  static Sound menuSound;
  static Sound hitSound;
  static Sound winSound;
  static Sound collectSound;
  static Sound stompSound;
  static Sound jumpSound;
  /**
   * 30 strings from the language file. The last four hold the name-entry charset, the end text and
   * the two text pages; those texts use '%' to end each line.
   */
  static String[] langText;

  /**
   * Order matters: loadImages fills images and sprites before anything reads them, and
   * loadProgress runs last because it sets screenState and cursor for the first update. A failure
   * while creating the sounds is swallowed, leaving the rest of them null.
   */
  public GameCanvas(main midletApp) {
    midlet = midletApp;
    random = new Random();
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    names = new Vector();
    scores = new Vector();
    nameBuffer = new StringBuffer("AAAAAAAA");
    loadImages();
    try {
      menuSound = new Sound(menuSoundData, 1);
      hitSound = new Sound(hitSoundData, 1);
      winSound = new Sound(winSoundData, 1);
      collectSound = new Sound(collectSoundData, 1);
      stompSound = new Sound(stompSoundData, 1);
      jumpSound = new Sound(jumpSoundData, 1);
    } catch (Exception e) {
    }
    loadProgress();
  }

  /**
   * Runs update on the Timer thread every 50 ms after a 200 ms delay. Each call creates a new
   * Timer.
   */
  public void startTimer() {
    timer = new Timer();
    timer.schedule(new TimerTask() {
      public void run() {
        try {
          // An exception in one tick is dropped, so the next tick still runs. Work after the
          // throwing line in that tick is skipped.
          GameCanvas.this.update();
        } catch (Exception e) {
        }
      }
    }, 200L, 50L);
  }

  /**
   * The file is a run of modified-UTF strings: the first, the language's display name, is skipped
   * and the next 30 fill langText. If the file is missing or short, the remaining entries stay
   * null.
   */
  void loadLanguage(int index) {
    langText = null;
    langText = new String[30];
    DataInputStream stream = null;
    try {
      stream = new DataInputStream(getClass().getResourceAsStream("/LANG" + index + ".JUTF"));
      stream.readUTF();
      for (int line = 0; line < langText.length; line++)
        langText[line] = stream.readUTF();
    } catch (Exception e) {
    } finally {
      try {
        // stream is null when the resource could not be opened. The resulting exception is caught
        // here.
        stream.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * With no records, the store was just created: this lists the languages and fills a six-entry
   * blank table for state 0. Otherwise it restores the language, high scores and any saved game,
   * and starts at the logos.
   */
  void loadProgress() {
    try {
      // The second argument creates the store if it does not exist, so a first run finds zero
      // records.
      recordStore = RecordStore.openRecordStore("Jolly", true);
      if (recordStore.getNumRecords() < 1) {
        Vector vector = new Vector();
        try {
          // Read the first entry (the language name) of every language file until one is missing
          int index = 0;
          // This loop ends only through the exception from the first missing language file. The
          // catch below is the normal path.
          while (true) {
              DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/LANG" + index + ".JUTF"));
              vector.addElement(stream.readUTF());
              stream.close();
              index++;
          }
        } catch (Exception e) {
          // Files are numbered from 0 without gaps. With LANG0 and LANG1 present, two names are
          // listed and LANG2 ends the scan.
          languageNames = new String[vector.size()];
          for (int i = 0; i < vector.size(); i++)
            languageNames[i] = (String)vector.elementAt(i);
          vector.removeAllElements();
          // cursor serves briefly as the table size: six "EMPTY" entries with score 0, so any
          // positive score can enter the table.
          cursor = 6;
          screenState = 0;
          for (int i = 0; i < cursor; i++) {
            names.addElement("EMPTY");
            scores.addElement(new Integer(0));
          }
          // Back to the first language row for state 0.
          cursor = 0;
        }
      } else {
        byte[] record = recordStore.getRecord(1);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
        // Record 1 holds a single byte, the language index chosen in state 0.
        loadLanguage(stream.readByte());
        stream.close();
        screenState = 1;
        // The logo sequence starts from a white gray level of 255.
        cursor = 255;
        byte[] tableRecord;
        // An empty record reads as null, so an empty table leaves names and scores empty.
        if ((tableRecord = recordStore.getRecord(2)) != null) {
          DataInputStream tableStream = new DataInputStream(new ByteArrayInputStream(tableRecord));
          try {
            // Reads name and score pairs until the stream runs out. The end-of-stream exception is
            // the exit.
            while (true) {
              names.addElement(tableStream.readUTF());
              scores.addElement(new Integer(tableStream.readInt()));
            }
          } catch (Exception e) {
            tableStream.close();
          }
        }
        byte[] gameRecord;
        // Record 3 is non-empty only while a game was saved with livesLeft of 0 or more.
        if ((gameRecord = recordStore.getRecord(3)) != null) {
          DataInputStream gameStream = new DataInputStream(new ByteArrayInputStream(gameRecord));
          levelIndex = gameStream.readInt();
          livesLeft = gameStream.readInt();
          score = gameStream.readInt();
          // Preselects Continue on the main menu.
          menuItem = 1;
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Writes the table and the game state, then closes the store. loadProgress is the only place
   * that opens it.
   */
  public void saveProgress() {
    try {
      // An empty table is stored as an empty record, which loadProgress reads back as null.
      if (names.size() != 0) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        for (int i = 0; i < names.size(); i++) {
          out.writeUTF((String)names.elementAt(i));
          out.writeInt(((Integer)scores.elementAt(i)).intValue());
        }
        out.close();
        byte[] record = stream.toByteArray();
        recordStore.setRecord(2, record, 0, record.length);
        stream.close();
      } else {
        recordStore.setRecord(2, new byte[0], 0, 0);
      }
      // A game in progress is saved. Otherwise record 3 is emptied, so the next start offers no
      // Continue.
      if (livesLeft > -1) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(levelIndex);
        out.writeInt(livesLeft);
        out.writeInt(score);
        out.close();
        byte[] record = stream.toByteArray();
        recordStore.setRecord(3, record, 0, record.length);
        stream.close();
      } else {
        recordStore.setRecord(3, new byte[0], 0, 0);
      }
      recordStore.closeRecordStore();
    } catch (Exception e) {
    }
  }

  protected void keyPressed(int keyCode) {
    // -6 and -7 are the soft keys; both count as FIRE. heldKey keeps the raw code so -7 can be told
    // apart during play.
    if (keyCode == -6 || keyCode == -7)
      gameAction = FIRE;
    else
      gameAction = getGameAction(keyCode);
    heldKey = keyCode;
  }

  /**
   * Any release clears both fields, even when another key is still down.
   */
  protected void keyReleased(int keyCode) {
    gameAction = 0;
    heldKey = 0;
  }

  /**
   * One tick. A running transition takes the tick alone; otherwise the branch for screenState
   * runs. States 210, 500 and 800 fall through to the shared text-scroll code, and every path ends
   * with an immediate repaint.
   */
  public void update() {
    dispatch:
    {
      // While a transition runs, input is cleared and no state logic runs.
      if (transitionSpeed != 0) {
        if (transitionSpeed > 0) {
          bannerHeight += transitionSpeed;
          // With speed 7 the bars pass 104 on the 15th tick (105), are clamped, and the next
          // screen is prepared behind them.
          if (bannerHeight > 104) {
            bannerHeight = 104;
            // Screen fully covered: prepare the next screen
            switch (nextScreen) {
              // Back to the menu: stop everything, then start the menu tune if sound effects are
              // on.
              case 10:
                playSound(null, 0);
                if (sfxOn) {
                  menuSound.play(0);
                }
                break;
              case 199:
                // Start of a level: a new game or continue from the menu, or the next level after
                // the complete panel.
                if (screenState == 10 || screenState == 201) {
                  // New game from item 0 starts from 0. The continue path keeps the score restored
                  // from the saved game.
                  if (screenState == 10 && menuItem == 0) {
                    score = 0;
                  }
                  // State 198 puts the loading text on screen before the slow loadLevel runs. The
                  // two calls force that frame out now.
                  screenState = 198;
                  repaint();
                  serviceRepaints();
                  loadLevel(levelIndex);
                  playSound(null, 0);
                  // loadLevel sets 210 when no map file exists for levelIndex. That starts the end
                  // text instead of the level.
                  if (screenState == 210) {
                    cursor = 25;
                    textY = 208;
                    transitionHeight = 88000;
                    scrollX = 44000;
                    nextScreen = 210;
                    playSound(null, 0);
                    if (sfxOn) {
                      menuSound.play(0);
                    }
                  } else {
                    drawScreenFill(0);
                  }
                } else if (screenState == 202) {
                  livesLeft--;
                  if (livesLeft >= 0) {
                    sprites[playerIndex][1] = 11;
                    sprites[playerIndex][2] = startX;
                    sprites[playerIndex][3] = startY;
                    sprites[playerIndex][5] = 0;
                    facingLeft = 0;
                    rising = 0;
                    falling = 0;
                    sprites[playerIndex][8] = 0;
                    sprites[playerIndex][9] = 0;
                    sprites[playerIndex][10] = 0;
                    timeText = "" + (timeLeft = initialTime);
                    centerCamera();
                    // The player is put at cameraY, the top of the view. State 199 then drops it
                    // from there back down to startY.
                    sprites[playerIndex][3] = cameraY;
                    drawScreenFill(0);
                  }
                }
                break;
              // Continue from the menu. tileIds is null only when no level has been loaded in this
              // session, so the saved level is loaded and the player drops in. After a pause the
              // level is still present and play resumes at once.
              case 200:
                if (tileIds == null) {
                  screenState = 198;
                  repaint();
                  serviceRepaints();
                  loadLevel(levelIndex);
                  drawScreenFill(0);
                  nextScreen = 199;
                }
                playSound(null, 0);
                break;
              // Name entry starts at the first column with fresh cloud offsets.
              case 399:
                transitionHeight = 88000;
                scrollX = 44000;
                cursor = 0;
                menuItem = 0;
                break;
              // Text screens start with their first line at y 25.
              case 400:
              case 500:
              case 800:
                cursor = 25;
                textY = 208;
                transitionHeight = 88000;
                scrollX = 44000;
                break;
              case 666:
                // The exit target. The assignments below still run after the owner has been asked
                // to quit.
                midlet.destroyApp(false);
                break;
              default:
                break;
            }
            // Overwrites any screenState set in the preparation above. That is why the 210 path
            // also sets nextScreen.
            screenState = nextScreen;
            // Turns closing into opening at the same speed.
            transitionSpeed = -transitionSpeed;
          } 
        } else {
          // Opening: with speed 7 from 104, the bars are gone after 15 ticks, and the target state
          // starts running its logic.
          bannerHeight += transitionSpeed;
          if (bannerHeight <= 0) {
            screenState = nextScreen;
            transitionSpeed = 0;
          }
        }
        // Input arriving during a transition is dropped.
        gameAction = 0;
        break dispatch;
      }
      switch (screenState) {
        case 0:
          // Language selection
          switch (gameAction) {
            case UP:
              cursor--;
              if (cursor < 0) {
                cursor = languageNames.length - 1;
              }
              break;
            case DOWN:
              cursor++;
              if (cursor >= languageNames.length) {
                cursor = 0;
              }
              break;
            case FIRE:
              // First run: the choice becomes record 1, and records 2 and 3 are created empty.
              // saveProgress can then always use setRecord on them.
              loadLanguage(cursor);
              try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(stream);
                out.writeByte(cursor);
                out.close();
                byte[] record = stream.toByteArray();
                recordStore.addRecord(record, 0, record.length);
                recordStore.addRecord(null, 0, 0);
                recordStore.addRecord(null, 0, 0);
              } catch (Exception e) {
              }
              screenState = 1;
              cursor = 255;
              // The list is only needed on this screen.
              languageNames = null;
              break;
            default:
              break;
          }
          // Clearing input every tick makes a held key move the selection only once.
          gameAction = 0;
          heldKey = 0;
          break dispatch;
        case 1:
          // Logo fade in and out
          switch (textY) {
            case 0:
              backGraphics.setColor(cursor, cursor, cursor);
              backGraphics.fillRect(0, 0, 176, 208);
              cursor -= 17;
              scrollX++;
              if (scrollX == 16) {
                scrollX = 0;
                cursor = 0;
                textY = 1;
              }
              break;
            case 1:
              backGraphics.setColor(cursor, cursor, cursor);
              // Repainting the box behind the image every tick is what produces the fade. paint
              // only copies backBuffer in this state.
              backGraphics.fillRect((176 - images[0].getWidth()) / 2, (208 - images[0].getHeight()) / 2, images[0].getWidth(), images[0].getHeight());
              backGraphics.drawImage(images[0], (176 - images[0].getWidth()) / 2, (208 - images[0].getHeight()) / 2, 20);
              scrollX++;
              cursor += 17;
              if (scrollX == 16) {
                scrollX = 0;
                cursor = 255;
                textY = 2;
              }
              break;
            case 2:
              scrollX++;
              if (scrollX == 16) {
                textY = 3;
                scrollX = 0;
              }
              break;
            case 3:
              backGraphics.setColor(cursor, cursor, cursor);
              backGraphics.fillRect((176 - images[0].getWidth()) / 2, (208 - images[0].getHeight()) / 2, images[0].getWidth(), images[0].getHeight());
              backGraphics.drawImage(images[0], (176 - images[0].getWidth()) / 2, (208 - images[0].getHeight()) / 2, 20);
              scrollX++;
              cursor -= 17;
              if (scrollX == 16) {
                scrollX = 0;
                // Slot 0 is reused for the second image shown in phase 4.
                loadImage(0, "/nicilogo.png");
                textY++;
              }
              break;
            case 4:
              backGraphics.setColor(16777215);
              backGraphics.fillRect(0, 0, 176, 208);
              backGraphics.drawImage(images[0], (176 - images[0].getWidth()) / 2, (208 - images[0].getHeight()) / 2, 20);
              if (++scrollX == 35) {
                scrollX = 0;
                cursor = 255;
                textY = 2;
                // Slot 0 is loaded again with the image the main menu draws at its top.
                loadImage(0, "/logo.png");
                screenState = 10;
                playSound(null, 0);
                if (sfxOn) {
                  menuSound.play(0);
                }
              }
              break;
            default:
              break;
          }
          break dispatch;
        case 10:
          // Main menu
          switch (menuItem) {
            // Item 0 always starts at level 0 with 3 lives, even when a saved game exists.
            case 0:
              if (gameAction == FIRE) {
                nextScreen = 199;
                levelIndex = 0;
                livesLeft = 3;
                // Speed 7 closes the bars in 15 ticks and opens them in 15 more.
                transitionSpeed = 7;
                gameAction = 0;
              }
              break;
            // Reachable only with a saved game, because left and right skip item 1 when livesLeft
            // is below 0.
            case 1:
              if (gameAction == FIRE) {
                nextScreen = 200;
                transitionSpeed = 7;
                gameAction = 0;
              }
              break;
            case 2:
              if (gameAction == FIRE) {
                musicOn = !musicOn;
                gameAction = 0;
              }
              break;
            case 3:
              if (gameAction == FIRE) {
                sfxOn = !sfxOn;
                gameAction = 0;
                // Turning sound effects off stops every sound. Turning them on starts the menu
                // tune directly, without passing through playSound.
                if (!sfxOn) {
                  playSound(null, 0);
                } else {
                  menuSound.play(0);
                }
              }
              break;
            case 4:
              if (gameAction == FIRE) {
                nextScreen = 400;
                transitionSpeed = 7;
                gameAction = 0;
              }
              break;
            case 5:
              if (gameAction == FIRE) {
                nextScreen = 500;
                gameAction = 0;
                transitionSpeed = 7;
              }
              break;
            case 6:
              if (gameAction == FIRE) {
                nextScreen = 800;
                gameAction = 0;
                transitionSpeed = 7;
              }
              break;
            case 7:
              if (gameAction == FIRE) {
                gameAction = 0;
                nextScreen = 666;
                transitionSpeed = 7;
              }
              break;
            default:
              break;
          }
          // Counts 0..8 and wraps to 0. paint moves the two arrows by this many pixels.
          if (animFrame <= 8)
          {
            if (animFrame == 8) {
              animFrame = 0;
            } else {
              animFrame++;
            }
          }
          // RIGHT moves to the next item and LEFT to the previous, wrapping over 0..7.
          if (gameAction == RIGHT) {
            if (menuItem == 7) {
              menuItem = 0;
            } else {
              menuItem++;
            }
            // "Continue" is skipped when there is no saved game
            if (menuItem == 1 && livesLeft < 0) {
              menuItem++;
            }
            gameAction = 0;
          }
          // Mirror of RIGHT. Moving left from item 2 with no saved game lands on item 0.
          if (gameAction == LEFT) {
            if (menuItem == 0) {
              menuItem = 7;
            } else {
              menuItem--;
            }
            if (menuItem == 1 && livesLeft < 0) {
              menuItem--;
            }
            gameAction = 0;
          }
          break dispatch;
        case 199:
          // Player drops into the level
          updateSprites();
          sprites[playerIndex][10] = 0;
          // Drops 3 px per tick. From the top of a centred view 104 px above startY, that takes 35
          // ticks.
          sprites[playerIndex][3] = sprites[playerIndex][3] + 3000;
          sprites[playerIndex][1] = 16;
          sprites[playerIndex][5] = 0;
          if (sprites[playerIndex][3] >= startY) {
            sprites[playerIndex][3] = startY;
            screenState = 200;
          } 
          gameAction = 0;
          heldKey = 0;
          break dispatch;
        case 200: {
          // Right soft key: back to the menu with Continue selected, keeping the level loaded for
          // the resume path.
          if (heldKey == -7) {
            nextScreen = 10;
            menuItem = 1;
            transitionSpeed = 7;
            break dispatch;
          }
          // frameTimer reaches 21 once every 21 ticks. At 50 ms a tick, timeLeft drops about once
          // per 1.05 s.
          if (++frameTimer > 20) {
            timeLeft--;
            // The HUD shows 0 for one period before this fires. The life-lost panel then grows
            // from 1 px.
            if (timeLeft <= -1) {
              screenState = 202;
              transitionHeight = 1;
              gameAction = 0;
              playSound(winSound, 1);
              break dispatch;
            }
            timeText = "" + timeLeft;
            frameTimer = 0;
          }
          int hurtFrame = 0;
          // While hurt, all input is ignored and the current frame is kept for the animation
          // below.
          if (sprites[playerIndex][10] > 0) {
            hurtFrame = sprites[playerIndex][1];
            gameAction = 0;
            heldKey = 0;
          } else {
            switch (gameAction) {
              case LEFT:
                playerAction(4);
                jumpHeld = 0;
                break;
              case RIGHT:
                playerAction(6);
                jumpHeld = 0;
                break;
              default:
                // Codes 49 and 51 are the '1' and '3' number keys: a step left or right together
                // with a jump.
                if (heldKey == 49) {
                  playerAction(4);
                  gameAction = UP;
                } else {
                  if (heldKey == 51) {
                    playerAction(6);
                    gameAction = UP;
                  }
                }
                break;
            }
            // Holding UP raises the rise again each tick. From a 5000 start it reaches 10000 after
            // five ticks, and the whole jump climbs 4+5+6+7+8+9+8+7+6+5+4+3+2+1 = 75 px, against
            // 10 px for a tap.
            if (gameAction == UP && rising == 1 && jumpPower < 10000 && jumpHeld == 1) {
              jumpPower += 1000;
              riseVelocity = jumpPower * -1;
              jumpHeld = 1;
            } else if (gameAction == UP && rising != 1 && jumpFlag == 0) {
              jumpFlag = 1;
              jumpHeld = 1;
              jumpPower = 5000;
              playerAction(2);
            }
          }
          // Rising runs before falling. Both are skipped while the player stands on a platform, as
          // found by the previous tick's updateSprites through onPlatform.
          riseStep();
          applyGravity();
          // falling 0 means applyGravity found a solid tile under the feet; only then does the
          // idle frame replace the walk frame.
          if (gameAction == 0 && heldKey == 0 && rising == 0 && falling == 0) {
            // Standing still with no key: the jump lock is cleared and the idle frame shown.
            jumpFlag = 0;
            lastAction = 0;
            sprites[playerIndex][1] = 11;
            if (facingLeft == 6) {
              sprites[playerIndex][5] = 0;
            }
            if (facingLeft == 4) {
              sprites[playerIndex][5] = 8192;
            }
          }
          // Releasing every key during the rise stops further growth of the jump.
          if (gameAction == 0 && heldKey == 0 && rising == 1) {
            jumpHeld = 0;
          }
          // The hurt counter set by hitPlayer runs 60 ticks, about 3 s. Meanwhile frames cycle 18,
          // 19, 20, 18; at the end the idle frame returns with the facing restored.
          if (sprites[playerIndex][10] > 0) {
            if (--sprites[playerIndex][10] <= 0) {
              sprites[playerIndex][1] = 11;
              if (facingLeft == 1) {
                sprites[playerIndex][5] = 8192;
              } else {
                sprites[playerIndex][5] = 0;
              }
            } else {
              sprites[playerIndex][5] = 0;
              sprites[playerIndex][1] = hurtFrame;
              if (++sprites[playerIndex][1] > 20) {
                sprites[playerIndex][1] = 18;
              }
            }
          }
          // Runs after the player's move, so platform and pickup checks see the new position.
          updateSprites();
          break dispatch;
        }
        case 201:
          // Level complete panel
          if (transitionHeight < font.getHeight() * 4) {
            transitionHeight += 7;
            gameAction = 0;
            heldKey = 0;
            break dispatch;
          }
          transitionHeight = font.getHeight() * 4;
          // Any key: the bonus is added and the next level starts. For example, 12 flowers and 40
          // time left give 300 + 400 = 700.
          if (heldKey != 0) {
            score += flowersCollected * 25;
            score += timeLeft * 10;
            levelIndex++;
            nextScreen = 199;
            transitionSpeed = 7;
            gameAction = 0;
          }
          break dispatch;
        case 202:
          // Life lost panel
          if (transitionHeight < font.getHeight() * 4) {
            transitionHeight += 7;
            gameAction = 0;
            heldKey = 0;
            break dispatch;
          }
          transitionHeight = font.getHeight() * 4;
          if (heldKey != 0) {
            // livesLeft still counts the life just lost, so 1 or more left means a retry. The
            // transition takes the life away.
            if (livesLeft - 1 >= 0) {
              nextScreen = 199;
              transitionSpeed = 7;
            } else {
              // Game over: livesLeft goes from 0 to -1, which also empties the saved game on the
              // next save.
              livesLeft--;
              score += flowersCollected * 25;
              // Name entry follows when the table has room and the score is positive.
              if (scores.size() < 6 && score > 0) {
                nextScreen = 399;
              } else if (score > 0 && ((Integer)scores.elementAt(scores.size() - 1)).intValue() < score) {
                nextScreen = 399;
                cursor = 0;
              } else {
                nextScreen = 10;
              }
              transitionSpeed = 7;
              menuItem = 0;
            }
            gameAction = 0;
          }
          break dispatch;
        case 203:
          // Three-tick pose after collecting a flower: frame 48, then 49, then back to idle and
          // play.
          switch (sprites[playerIndex][1]) {
            case 48:
              sprites[playerIndex][1] = 49;
              break;
            case 49:
              sprites[playerIndex][1] = 11;
              screenState = 200;
              break;
            default:
              sprites[playerIndex][1] = 48;
              break;
          }
          updateSprites();
          break dispatch;
        // These states leave the switch with a plain break, unlike every other state, and so reach
        // the text-scroll code below.
        case 210:
        case 500:
        case 800:
          break;
        case 399: {
          // Name entry for the high score table
          transitionHeight += 1000;
          scrollX += 1300;
          // Fourth-last language string: the characters that UP and DOWN cycle through.
          String charset = langText[langText.length - 4];
          // UP and DOWN step textY around the charset and write that character at the cursor
          // column. LEFT and RIGHT wrap the column over the 8 characters and look up its current
          // character, so stepping carries on from it.
          switch (gameAction) {
            case UP:
              if (--textY < 0) {
                textY = charset.length() - 1;
              }
              nameBuffer.setCharAt(cursor, charset.charAt(textY));
              break;
            // If the character is not in the charset, textY keeps its old index.
            case LEFT:
              if (--cursor < 0) {
                cursor = nameBuffer.length() - 1;
              }
              tempChar = nameBuffer.charAt(cursor);
              for (int i = 0; i < charset.length(); i++) {
                if (charset.charAt(i) == tempChar) {
                  textY = i;
                  break;
                }
              }
              break;
            case RIGHT:
              if (++cursor >= nameBuffer.length()) {
                cursor = 0;
              }
              tempChar = nameBuffer.charAt(cursor);
              for (int i = 0; i < charset.length(); i++) {
                if (charset.charAt(i) == tempChar) {
                  textY = i;
                  break;
                }
              }
              break;
            case DOWN:
              if (++textY >= charset.length()) {
                textY = 0;
              }
              nameBuffer.setCharAt(cursor, charset.charAt(textY));
              break;
            case FIRE:
              // tempChar counts the entries whose score is at least the new one, so a tie goes
              // after older entries. With 500, 300, 300, 100 a new 300 is inserted at index 3.
              tempChar = 0;
              if (scores.size() == 0) {
                names.addElement(nameBuffer.toString());
                scores.addElement(new Integer(score));
              } else {
                int i = 0;
                while (i < scores.size() && ((Integer)scores.elementAt(i)).intValue() >= score) {
                  i++;
                  tempChar++;
                }
                names.insertElementAt(nameBuffer.toString(), tempChar);
                scores.insertElementAt(new Integer(score), tempChar);
                // Only the first six entries are kept.
                if (names.size() == 7) {
                  names.removeElementAt(6);
                  scores.removeElementAt(6);
                }
              }
              // The score is spent once entered, and the table screen follows.
              score = 0;
              nextScreen = 400;
              transitionSpeed = 7;
              gameAction = 0;
              break;
            default:
              break;
          }
          break dispatch;
        }
        case 400:
          // The high score screen shows the same drifting clouds as the other text screens.
          transitionHeight += 1000;
          scrollX += 1300;
          if (gameAction == FIRE) {
            nextScreen = 10;
            gameAction = 0;
            transitionSpeed = 7;
            break dispatch;
          }
          break dispatch;
        default:
          break dispatch;
      }
      // Scrolling text screens
      transitionHeight += 1000;
      scrollX += 1300;
      // Shared by 210, 500 and 800. cursor is the y of the first line, and UP and DOWN move it by
      // one font height.
      switch (gameAction) {
        case FIRE:
          // Leaving the end text always leads to name entry and marks the game as finished.
          if (screenState != 210) {
            nextScreen = 10;
          } else {
            nextScreen = 399;
            livesLeft = -1;
          }
          gameAction = 0;
          transitionSpeed = 7;
          break;
        case UP:
          // UP scrolls back until the first line is again at or below y 25.
          if (cursor < 25) {
            cursor += font.getHeight();
          }
          break;
        case DOWN:
          // textY was set by paint to the y just below the last line drawn. DOWN works only while
          // more text lies past the bottom.
          if (textY + font.getHeight() > 208) {
            cursor -= font.getHeight();
          }
          break;
        default:
          break;
      }
    } 
    // Drawn at once on the timer thread, so the next tick sees the textY that paint sets.
    repaint();
    serviceRepaints();
  }

  /**
   * Rounded panel centred on y 104, 142 px wide, 2 * transitionHeight tall. Once it reaches four
   * font heights, it draws image 8 rotated by 90 under the panel and returns true, so the caller
   * adds its text.
   */
  final boolean drawPanel(Graphics graphics, DirectGraphics direct) {
    graphics.setColor(14147839);
    graphics.fillRoundRect(17, 104 - transitionHeight, 142, transitionHeight * 2, 10, 10);
    graphics.setColor(589955);
    graphics.drawRoundRect(17, 104 - transitionHeight, 142, transitionHeight * 2, 10, 10);
    if (transitionHeight >= font.getHeight() * 4) {
      direct.drawImage(images[8], 88, 104 + transitionHeight, 3, 90);
      return true;
    } 
    return false;
  }

  /**
   * Draws the current screenState. During a transition, only the band between the bars is clipped
   * in, and the bars are painted over at the end.
   */
  public void paint(Graphics graphics) {
    // Hides the field of the same name. This one draws to the screen, not to backBuffer.
    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
    graphics.setClip(0, 0, 176, 208);
    if (transitionSpeed != 0) {
      // Only the visible band between the bars is redrawn.
      graphics.setClip(0, bannerHeight, 176, 208 - bannerHeight * 2);
    } 
    String text = null;
    switch (screenState) {
      case 0: {
        graphics.setFont(font);
        int height = font.getHeight();
        // The list is centred vertically. The selected row is drawn in 16711680 (pure red).
        int top = (208 - height * languageNames.length) / 2;
        for (int row = 0; row < languageNames.length; row++) {
          if (cursor == row) {
            graphics.setColor(16711680);
          } else {
            graphics.setColor(0);
          } 
          graphics.drawString(languageNames[row], 88, top + row * height, 17);
        } 
        break;
      }
      case 1:
        // State 1 draws into backBuffer during update. Here it is only copied to the screen.
        graphics.drawImage(backBuffer, 0, 0, 20);
        break;
      case 10:
        graphics.setFont(font);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 176, 208);
        graphics.drawImage(images[0], 88, 0, Graphics.TOP | Graphics.HCENTER);
        if (transitionSpeed != 0) {
          break;
        } 
        // langText[10] is shown in the middle only while a saved game exists.
        if (livesLeft >= 0) {
          graphics.setColor(0);
          drawText(graphics, langText[10], 88, 104, 17);
        } 
        // One label per menu item. Items 2 and 3 append langText[8] when on and langText[9] when
        // off.
        switch (menuItem) {
          case 0:
            if (livesLeft >= 0) {
              text = langText[11];
            } else {
              text = langText[0];
            } 
            break;
          case 1:
            text = langText[1];
            break;
          case 2:
            text = langText[2];
            if (!musicOn) {
              text = text + langText[9];
            } else {
              text = text + langText[8];
            } 
            break;
          case 3:
            text = langText[3];
            if (!sfxOn) {
              text = text + langText[9];
            } else {
              text = text + langText[8];
            } 
            break;
          case 4:
            text = langText[4];
            break;
          case 5:
            text = langText[5];
            break;
          case 6:
            text = langText[6];
            break;
          case 7:
            text = langText[7];
            break;
          default:
            break;
        } 
        drawText(graphics, text, 88, 193, 33);
        // The arrows move 0..8 px toward the label, following animFrame.
        graphics.drawImage(images[8], 8 + animFrame, 193 - font.getBaselinePosition() / 2, 3);
        graphics.drawImage(images[9], 168 + animFrame * -1, 193 - font.getBaselinePosition() / 2, 3);
        graphics.drawImage(images[3], 88, 206, Graphics.HCENTER | Graphics.BOTTOM);
        break;
      case 198:
        // The loading screen ignores the transition clip so it covers the whole screen. The final
        // bar drawing skips this state.
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(16777215);
        graphics.setFont(font);
        drawText(graphics, langText[12], 88, 188, Graphics.TOP | Graphics.HCENTER);
        graphics.setClip(0, bannerHeight, 176, 208 - bannerHeight * 2);
        break;
      case 199:
        // offsetX and offsetY (0 to -15) shift the 192 x 224 buffer by the camera's position
        // within its tile.
        graphics.drawImage(backBuffer, offsetX, offsetY, 20);
        // Above the map top, the gap is filled with backdrop copies. cameraY -12000 gives a 12 px
        // strip.
        if (cameraY < 0) {
          graphics.setClip(0, 0, 176, -cameraY / 1000);
          for (int x = 0; x < 176; x += backdropImage.getWidth()) {
            graphics.drawImage(backdropImage, x, 0, 20);
          } 
          graphics.setClip(0, bannerHeight, 176, 208 - bannerHeight * 2);
        } 
        drawSprites(graphics, directGraphics);
        if (transitionSpeed != 0) {
          break;
        } 
        graphics.setFont(font);
        // Levels are shown counting from 1.
        drawText(graphics, langText[25] + (levelIndex + 1), 88, 104, Graphics.TOP | Graphics.HCENTER);
        break;
      case 200:
      case 203:
        graphics.drawImage(backBuffer, offsetX, offsetY, 20);
        if (cameraY < 0) {
          graphics.setClip(0, 0, 176, -cameraY / 1000);
          for (int x = 0; x < 176; x += backdropImage.getWidth()) {
            graphics.drawImage(backdropImage, x, 0, 20);
          } 
          graphics.setClip(0, bannerHeight, 176, 208 - bannerHeight * 2);
        } 
        drawSprites(graphics, directGraphics);
        if (transitionSpeed != 0) {
          break;
        } 
        // HUD: image 8 rotated in the bottom right corner, the lives icon and count, time next to
        // the clock, and the score right-aligned at x 175.
        directGraphics.drawImage(images[8], 174, 206, 40, 90);
        graphics.drawImage(images[1], 0, 0, 20);
        graphics.drawImage(images[2], 78, 0, 24);
        // drawDigits leaves the clip on its last digit cell. Nothing after these calls draws
        // without resetting it.
        drawDigits(graphics, "" + livesLeft, images[1].getWidth(), 3, 0);
        drawDigits(graphics, timeText, 79, 1, 0);
        drawDigits(graphics, scoreText, 175, 1, 2);
        break;
      case 201:
        graphics.setFont(font);
        graphics.drawImage(backBuffer, offsetX, offsetY, 20);
        if (cameraY < 0 && transitionSpeed == 0) {
          graphics.setClip(0, 0, 176, -cameraY / 1000);
          for (int x = 0; x < 176; x += backdropImage.getWidth()) {
            graphics.drawImage(backdropImage, x, 0, 20);
          } 
          graphics.setClip(0, bannerHeight, 176, 208 - bannerHeight * 2);
        } 
        drawSprites(graphics, directGraphics);
        // The text appears only when the panel is full size and no transition is running.
        if (drawPanel(graphics, directGraphics) && transitionSpeed == 0) {
          // cursor is overwritten with the font height as a spacing unit. Neither state 201 nor
          // 202 uses it otherwise.
          cursor = font.getHeight();
          drawText(graphics, langText[14], 88, 104 - cursor * 3 - cursor / 2, Graphics.TOP | Graphics.HCENTER);
          graphics.setColor(6719743);
          graphics.drawString(langText[15], 88, 104 - cursor * 2, Graphics.TOP | Graphics.HCENTER);
          graphics.setColor(589955);
          // Same bonus as update adds on leaving: flowers times 25.
          graphics.drawString(flowersCollected + "x" + 25 + "=" + flowersCollected * 25, 88, 104 - cursor + cursor / 2, Graphics.TOP | Graphics.HCENTER);
          graphics.setColor(6719743);
          graphics.drawString(langText[16], 88, 104 + cursor, Graphics.TOP | Graphics.HCENTER);
          graphics.setColor(589955);
          graphics.drawString(timeLeft + "x" + 10 + "=" + timeLeft * 10, 88, 104 + cursor * 2 + cursor / 2, Graphics.TOP | Graphics.HCENTER);
        } 
        break;
      case 202:
        graphics.setFont(font);
        graphics.drawImage(backBuffer, offsetX, offsetY, 20);
        if (cameraY < 0 && transitionSpeed == 0) {
          graphics.setClip(0, 0, 176, -cameraY / 1000);
          for (int x = 0; x < 176; x += backdropImage.getWidth()) {
            graphics.drawImage(backdropImage, x, 0, 20);
          } 
          graphics.setClip(0, bannerHeight, 176, 208 - bannerHeight * 2);
        } 
        drawSprites(graphics, directGraphics);
        if (drawPanel(graphics, directGraphics) && transitionSpeed == 0) {
          cursor = font.getHeight();
          // As in update, livesLeft still counts the life being lost.
          if (livesLeft - 1 >= 0) {
            drawText(graphics, langText[17], 88, 104 - cursor * 3 - cursor / 2, Graphics.TOP | Graphics.HCENTER);
            drawText(graphics, langText[18], 88, 104 - cursor, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(images[1], 89, 104 + cursor, 24);
            drawDigits(graphics, "" + (livesLeft - 1), 92, 104 + cursor + 3, 0);
          } else {
            drawText(graphics, langText[19], 88, 104 - cursor * 3, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(6719743);
            graphics.drawString(langText[15], 88, 104 - cursor, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(589955);
            graphics.drawString(flowersCollected + "x" + 25 + "=" + flowersCollected * 25, 88, 104 + cursor / 2, Graphics.TOP | Graphics.HCENTER);
          } 
        } 
        break;
      case 210: {
        graphics.drawImage(images[50], 0, 0, Graphics.TOP | Graphics.LEFT);
        if (transitionSpeed != 0) {
          break;
        } 
        graphics.setFont(font);
        drawText(graphics, langText[24], 88, 6, 17);
        // Third-last language string, the end text. Each line ends with '%'; any text after the
        // last '%' is never drawn.
        String credits = langText[langText.length - 3];
        graphics.setClip(0, 6 + font.getHeight(), 176, 208 - (6 + font.getHeight() * 2) - 1);
        graphics.setColor(170);
        tempChar = credits.length();
        int lineStart = 0;
        int lineY = cursor;
        int lineHeight = font.getHeight();
        // '%' separates the lines of the text
        for (int pos = 0; pos < tempChar; pos++) {
          // The cut happens at each '%'. lineY starts at cursor, so scrolling moves every line.
          if (credits.charAt(pos) == '%') {
            // Lines ending at or above y 25 are skipped; they would sit under the title.
            if (lineY + lineHeight > 25)
              drawText(graphics, credits.substring(lineStart, pos), 88, lineY, Graphics.TOP | Graphics.HCENTER);
            lineY += lineHeight;
            lineStart = pos + 1;
            // Leaves textY just below the last line handled, for update's DOWN test.
            textY = lineY;
            // Lines below the screen are not measured further.
            if (lineY > 208)
              break;
          } 
        } 
        // Bottom strip for the back label, clipped apart from the text area.
        graphics.setClip(0, 208 - font.getHeight() - 1, 176, font.getHeight() + 1);
        drawText(graphics, langText[13], 175, 207, Graphics.BOTTOM | Graphics.RIGHT);
        // An indicator when the text is scrolled down, and another when more lies below.
        if (cursor < 25)
          directGraphics.drawImage(images[9], 78, 203, 3, 90);
        if (textY + font.getHeight() > 208)
          directGraphics.drawImage(images[8], 98, 203, 3, 90);
        break;
      }
      case 500:
      case 800: {
        for (int x = 0; x < 176; x += backdropImage.getWidth()) {
          graphics.drawImage(backdropImage, x, 0, 20);
        } 
        // tempChar holds the cloud width for the offset formulas.
        tempChar = images[10].getWidth();
        // Each cloud x is offset/1000 mod (176 + k * width) - k * width. It starts k widths off
        // the left, crosses the screen and wraps. With width 40 and offset 100000: 100 % 216 - 40
        // = 60.
        graphics.drawImage(images[10], transitionHeight / 1000 % (176 + tempChar) - tempChar, 5, 20);
        graphics.drawImage(images[10], scrollX / 1000 % (176 + tempChar * 4) - tempChar * 4, 52, 20);
        graphics.drawImage(images[10], (transitionHeight + scrollX) / 2000 % (176 + tempChar * 2) - tempChar * 2, 104, 20);
        graphics.drawImage(images[10], scrollX / 1000 % (176 + tempChar + tempChar / 2) - (tempChar + tempChar / 2), 156, 20);
        graphics.drawImage(images[10], transitionHeight / 1000 % (176 + tempChar * 3) - tempChar * 3, 188, 20);
        if (transitionSpeed != 0) {
          break;
        } 
        graphics.setFont(font);
        if (screenState == 500) {
          text = langText[5];
        } else if (screenState == 800) {
          text = langText[6];
        } else {
          text = langText[24];
        } 
        drawText(graphics, text, 88, 6, 17);
        if (screenState == 500) {
          text = langText[langText.length - 2];
        } else if (screenState == 800) {
          text = langText[langText.length - 1];
        } else {
          text = langText[langText.length - 3];
        } 
        // Text area between the title and the bottom label.
        graphics.setClip(0, 6 + font.getHeight(), 176, 208 - (6 + font.getHeight() * 2) - 1);
        graphics.setColor(170);
        tempChar = text.length();
        int lineStart = 0;
        int lineY = cursor;
        int lineHeight = font.getHeight();
        for (int pos = 0; pos < tempChar; pos++) {
          if (text.charAt(pos) == '%') {
            if (lineY + lineHeight > 25) {
              graphics.drawString(text.substring(lineStart, pos), 88, lineY, 17);
            }
            lineY += lineHeight;
            lineStart = pos + 1;
            textY = lineY;
            if (lineY > 208)
              break;
          } 
        } 
        graphics.setClip(0, 208 - font.getHeight() - 1, 176, font.getHeight() + 1);
        graphics.drawString(langText[13], 175, 207, Graphics.BOTTOM | Graphics.RIGHT);
        if (cursor < 25)
          directGraphics.drawImage(images[9], 78, 203, 3, 90);
        if (textY + font.getHeight() > 208) {
          directGraphics.drawImage(images[8], 98, 203, 3, 90);
        } 
        break;
      }
      case 400: {
        for (int x = 0; x < 176; x += backdropImage.getWidth()) {
          graphics.drawImage(backdropImage, x, 0, 20);
        } 
        tempChar = images[10].getWidth();
        graphics.drawImage(images[10], transitionHeight / 1000 % (176 + tempChar) - tempChar, 5, 20);
        graphics.drawImage(images[10], scrollX / 1000 % (176 + tempChar * 4) - tempChar * 4, 52, 20);
        graphics.drawImage(images[10], (transitionHeight + scrollX) / 2000 % (176 + tempChar * 2) - tempChar * 2, 104, 20);
        graphics.drawImage(images[10], scrollX / 1000 % (176 + tempChar + tempChar / 2) - (tempChar + tempChar / 2), 156, 20);
        graphics.drawImage(images[10], transitionHeight / 1000 % (176 + tempChar * 3) - tempChar * 3, 188, 20);
        if (transitionSpeed != 0) {
          break;
        } 
        graphics.setFont(font);
        drawText(graphics, langText[4], 88, 6, 17);
        graphics.setColor(170);
        // Rows are 1.25 font heights apart, starting one row below the title.
        int lineSpacing = font.getHeight() + font.getHeight() / 4;
        for (int p = 0; p < names.size(); p++) {
          graphics.drawString((p + 1) + " " + names.elementAt(p), 5, 6 + lineSpacing + p * lineSpacing, Graphics.LEFT | Graphics.TOP);
          graphics.drawString(((Integer)scores.elementAt(p)).toString(), 171, 6 + lineSpacing + p * lineSpacing, Graphics.RIGHT | Graphics.TOP);
        } 
        graphics.drawString(langText[20], 175, 207, Graphics.BOTTOM | Graphics.RIGHT);
        break;
      }
      case 399: {
        for (int x = 0; x < 176; x += backdropImage.getWidth()) {
          graphics.drawImage(backdropImage, x, 0, 20);
        } 
        tempChar = images[10].getWidth();
        graphics.drawImage(images[10], transitionHeight / 1000 % (176 + tempChar) - tempChar, 5, 20);
        graphics.drawImage(images[10], scrollX / 1000 % (176 + tempChar * 4) - tempChar * 4, 52, 20);
        graphics.drawImage(images[10], (transitionHeight + scrollX) / 2000 % (176 + tempChar * 2) - tempChar * 2, 104, 20);
        graphics.drawImage(images[10], scrollX / 1000 % (176 + tempChar + tempChar / 2) - (tempChar + tempChar / 2), 156, 20);
        graphics.drawImage(images[10], transitionHeight / 1000 % (176 + tempChar * 3) - tempChar * 3, 188, 20);
        if (transitionSpeed != 0) {
          break;
        } 
        graphics.setFont(font);
        drawText(graphics, langText[23], 88, 6, 17);
        tempChar = font.getHeight();
        tempChar += 10;
        graphics.setColor(170);
        graphics.drawString(langText[21], 88, tempChar, 17);
        tempChar += font.getHeight() * 2;
        graphics.drawString("" + score, 88, tempChar, 17);
        tempChar += font.getHeight() * 2;
        graphics.drawString(langText[22], 88, tempChar, 17);
        tempChar += font.getHeight() * 2;
        // The name is centred on the width of eight 'W's, and each character sits in a fixed
        // 'W'-wide column. This keeps the arrows over the selected column.
        nameStartX = (176 - font.stringWidth("WWWWWWWW")) / 2;
        int length = nameBuffer.length();
        int charWidth = font.charWidth('W');
        for (int i = 0; i < length; i++) {
          graphics.drawChar(nameBuffer.charAt(i), nameStartX + charWidth * i, tempChar, 20);
        } 
        graphics.drawString(langText[20], 175, 207, Graphics.BOTTOM | Graphics.RIGHT);
        // Arrows above and below the column at cursor, each rotated by 90.
        directGraphics.drawImage(images[9], nameStartX + font.charWidth('W') * cursor, tempChar - font.getHeight() / 2, 6, 90);
        directGraphics.drawImage(images[8], nameStartX + font.charWidth('W') * cursor, tempChar + font.getHeight() + font.getHeight() / 2, 6, 90);
        break;
      }
      default:
        break;
    }
    // Bars are painted last, over everything, from the top and bottom edges.
    if (transitionSpeed != 0 && screenState != 198) {
      graphics.setClip(0, 0, 176, 208);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, bannerHeight);
      graphics.fillRect(0, 208 - bannerHeight, 176, bannerHeight);
    } 
  }

  /**
   * Moves every active sprite but the last added, per its behaviour code in [6], and checks
   * platforms, pickups and creature contacts against the player. Platform contact is recorded in
   * onPlatform for the next tick.
   */
  public void updateSprites() {
    int[] player = sprites[playerIndex];

    // Recomputed every tick. It stays -1 unless a platform catches the player below.
    onPlatform = -1;
    // Cycles 0..2. Several creatures animate only when it is 0, once every three ticks.
    if (++animFrame > 2) {
      animFrame = 0;
    }
    // loadLevel adds the player after every other sprite, so the bound leaves out the player's own
    // slot.
    for (int j = 0; j < spriteCount - 1; j++) {
      int[] sprite = sprites[j];
      if (sprite[0] > 0) {
        switch (sprite[6]) {
          case 100:
            // Moving platform
            sprite[2] += sprite[8];
            sprite[3] += sprite[9];
            // Landing box: the platform lies within 16 px on either side and its top is at most 10
            // px above the player's feet. It applies only while not rising and with fallSpeed above
            // 0. Setting onPlatform makes riseStep and applyGravity skip the next tick.
            if (onPlatform == -1 && player[2] > sprite[2] - 16000 && player[2] < sprite[2] + 16000 && sprite[3] > player[3] - 10000 && sprite[3] < player[3] && rising == 0 && fallSpeed > 0) {
              onPlatform = 1;
              fallSpeed = 1;
              if (player[1] == 16 || player[1] == 17) {
                player[1] = 11;
              }
              // Horizontal platform: the player moves with it, feet 2 px below its top, and the
              // camera follows at twice the step. fallSpeed 1 keeps the next tick's landing test
              // true while gravity is skipped.
              if (sprite[8] != 0) {
                player[2] += sprite[8];
                player[3] = sprite[3] + 2000;
                if (sprite[8] < 0) {
                  scrollCamera(4, -sprite[8] * 2);
                } else {
                  scrollCamera(6, sprite[8] * 2);
                }
              } else {
                // Vertical platform: the feet are kept 2 * |speed| px below its top, and the
                // camera follows vertically.
                player[3] = sprite[3] + Math.abs(sprite[9]) * 2;
                if (sprite[9] < 0) {
                  scrollCamera(2, -sprite[9] * 2);
                } else {
                  scrollCamera(8, sprite[9] * 2);
                }
              }
            }
            // Flag 10 under the platform's position reverses both speeds.
            if (getTile(sprite[2] / 1000, sprite[3] / 1000) == 10) {
              sprite[8] = -sprite[8];
              sprite[9] = -sprite[9];
            }
            break;
          case 200:
            // Collectable flower
            if (sprite[2] > player[2] - 16000 && sprite[2] < player[2] + 16000 && sprite[3] + 6000 > player[3] - 14000 && sprite[3] < player[3] - 8000 && player[9] <= 0 && falling == 0 && player[10] <= 0) {
              sprite[6] = 300;
              sprite[5] = 0;
              sprite[1] = 5;
              sprite[7] = 3;
              screenState = 203;
              clearSprite(j);
              // flowerCount is the number of behaviour-200 sprites placed by loadLevel; collecting
              // the last of them completes the level.
              if ((flowersCollected += 1) >= flowerCount) {
                screenState = 201;
                transitionHeight = 1;
                gameAction = 0;
                playSound(winSound, 1);
              } else {
                playSound(collectSound, 1);
              }
            }
            break;
          case 201:
            // Frames 21..23, advancing only on ticks where animFrame is 0.
            if (animFrame == 0 && ++sprite[1] > 23) {
              sprite[1] = 21;
            }
            moveSprite(sprite);
            hitPlayer(sprite, player);
            break;
          case 202:
            // Frames 24..26, one per tick.
            if (++sprite[1] > 26) {
              sprite[1] = 24;
            }
            moveSprite(sprite);
            hitPlayer(sprite, player);
            break;
          case 203:
            if (animFrame == 0 && ++sprite[1] > 29) {
              sprite[1] = 27;
            }
            moveSprite(sprite);
            hitPlayer(sprite, player);
            break;
          case 204:
            // The frame follows the hop phase in [10]: airborne before 23, landed until 33, then
            // turning. The flip follows the direction of travel.
            if (sprite[10] < 23) {
              sprite[1] = 31;
            } else if (sprite[10] < 33) {
              sprite[1] = 32;
            } else {
              sprite[1] = 30;
            }
            if (sprite[8] < 0) {
              sprite[5] = 0;
            } else {
              sprite[5] = 8192;
            }
            moveSprite(sprite);
            hitPlayer(sprite, player);
            break;
          case 205:
            if (++sprite[1] > 34) {
              sprite[1] = 33;
            }
            moveSprite(sprite);
            hitPlayer(sprite, player);
            break;
          case 206:
            if (animFrame == 0 && ++sprite[1] > 37) {
              sprite[1] = 35;
            }
            moveSprite(sprite);
            hitPlayer(sprite, player);
            break;
          case 207:
            // Rising before 10, falling from 13 to 22, otherwise the middle frame.
            if (sprite[10] < 10) {
              sprite[1] = 38;
            } else if (sprite[10] > 12 && sprite[10] < 23) {
              sprite[1] = 40;
            } else {
              sprite[1] = 39;
            }
            if (sprite[8] < 0) {
              sprite[5] = 0;
            } else {
              sprite[5] = 8192;
            }
            moveSprite(sprite);
            hitPlayer(sprite, player);
            break;
          case 208:
            // Advances on two ticks of every three, when animFrame is 0 or 2.
            if (animFrame % 2 == 0 && ++sprite[1] > 43) {
              sprite[1] = 41;
            }
            moveSprite(sprite);
            hitPlayer(sprite, player);
            break;
          case 209:
            if (animFrame == 0 && ++sprite[1] > 46) {
              sprite[1] = 44;
            }
            moveSprite(sprite);
            hitPlayer(sprite, player);
            break;
          case 300:
            // Explosion animation, removed after its last frame
            if (--sprite[7] < 0) {
              if (++sprite[1] > 7) {
                clearSprite(j);
              }
              sprite[7] = 2;
            }
            break;
          // Slides sideways and turns at flag 10. Neither hitPlayer nor the flower check applies
          // to it.
          case 301:
            sprite[2] += sprite[8];
            if (getTile(sprite[2] / 1000, sprite[3] / 1000) == 10) {
              sprite[8] = -sprite[8];
            }
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Contact uses the same box as the flower pickup. On contact the creature becomes a behaviour
   * 300 explosion at frame 5, and the player gets 60 ticks of hurt with frame 18.
   */
  boolean hitPlayer(int[] sprite, int[] player) {
    if (sprite[2] > player[2] - 16000 && sprite[2] < player[2] + 16000 && sprite[3] + 6000 > player[3] - 14000 && sprite[3] < player[3] - 8000) {
      sprite[6] = 300;
      sprite[5] = 0;
      sprite[1] = 5;
      sprite[7] = 3;
      player[10] = 60;
      player[1] = 18;
      playSound(stompSound, 1);
      return true;
    }
    return false;
  }

  /**
   * Movement by mode in [7], using speeds [8] and [9] and the counter [10]. Tile tests take the
   * sprite's top-centre point.
   */
  void moveSprite(int[] sprite) {
    switch (sprite[7]) {
      // Mode 0 walks sideways, turning at flag 10 and mirroring to face its new direction.
      case 0:
        sprite[2] += sprite[8];
        if (getTile(sprite[2] / 1000, sprite[3] / 1000) == 10) {
          sprite[8] = -sprite[8];
          if (sprite[8] > 0) {
            sprite[5] = 8192;
          } else {
            sprite[5] = 0;
          }
        }
        break;
      // Mode 1 moves vertically. At a turn it turns to face the player.
      case 1:
        sprite[3] += sprite[9];
        if (getTile(sprite[2] / 1000, sprite[3] / 1000) == 10) {
          sprite[9] = -sprite[9];
          if (sprite[2] < sprites[playerIndex][2]) {
            sprite[5] = 8192;
          } else {
            sprite[5] = 0;
          }
        }
        break;
      case 2:
        // Hopping: up, forward, down, wait, turn around, wait
        if (sprite[10] < 10) {
          sprite[2] += sprite[8];
          sprite[3] -= sprite[9];
          sprite[10] += 1;
        } else if (sprite[10] < 13) {
          sprite[2] += sprite[8];
          sprite[10] += 1;
        } else if (sprite[10] < 23) {
          sprite[2] += sprite[8];
          sprite[3] += sprite[9];
          sprite[10] += 1;
        } else if (sprite[10] < 33) {
          sprite[10] += 1;
        } else if (sprite[10] == 33) {
          // The hop direction flips once per cycle, so the creature hops back and forth.
          sprite[8] = -sprite[8];
          sprite[10] += 1;
        } else if (sprite[10] < 38) {
          sprite[10] += 1;
        } else {
          // This tick only resets the counter, without moving.
          sprite[10] = 0;
        }
        break;
      // Mode 3 drifts sideways while [10] sums its vertical steps. The vertical speed flips when
      // the sum reaches 0 or -20 * |[9]|, giving a 20-step bob.
      case 3:
        sprite[2] += sprite[8];
        sprite[3] += sprite[9];
        sprite[10] += sprite[9];
        if (sprite[10] <= -20 * Math.abs(sprite[9]) || sprite[10] >= 0) {
          sprite[9] = -sprite[9];
        }
        // The turn test subtracts the bob offset, so it checks the sprite's base line.
        if (getTile(sprite[2] / 1000, sprite[3] / 1000 - sprite[10] / 1000) == 10) {
          sprite[8] = -sprite[8];
          if (sprite[8] > 0) {
            sprite[5] = 8192;
          } else {
            sprite[5] = 0;
          }
        }
        break;
      case 4:
        // Follows direction tiles on the map
        sprite[2] += sprite[8];
        sprite[3] += sprite[9];
        // Any other flag keeps the current direction.
        switch (getTile(sprite[2] / 1000, sprite[3] / 1000)) {
          case 6:
            sprite[8] = sprite[10];
            sprite[9] = 0;
            sprite[5] = 8192;
            break;
          case 8:
            sprite[8] = -sprite[10];
            sprite[9] = 0;
            sprite[5] = 0;
            break;
          case 9:
            sprite[8] = 0;
            sprite[9] = -sprite[10];
            break;
          case 7:
            sprite[8] = 0;
            sprite[9] = sprite[10];
          default:
            break;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Marks every sprite slot free, loads the image table in its fixed index order plus the backdrop
   * and digit strip, and creates backBuffer on the first call only. Missing images leave null
   * slots.
   */
  public void loadImages() {
    sprites = new int[maxSprites][11];
    loopIndex = 0;
    while (loopIndex < maxSprites) {
      // -1 is the free marker addSprite looks for.
      sprites[loopIndex][0] = -1;
      loopIndex++;
    }
    // The image indexes used elsewhere (sprite frames 11 to 49, HUD 1 and 2, arrows 8 and 9, end
    // screen 50) are defined by the calls below.
    images = new Image[51];
    loadImage(50, "/end_screen.png");
    loadImage(0, "/iecom.png");
    loadImage(1, "/lifes.png");
    loadImage(2, "/clock.png");
    loadImage(3, "/i.png");
    loadImage(4, "/rote_blume.png");
    loadImage(5, "/explo1.png");
    loadImage(6, "/explo2.png");
    loadImage(7, "/explo3.png");
    loadImage(8, "/larrow.png");
    loadImage(9, "/rarrow.png");
    loadImage(10, "/clowd.png");
    loadImage(11, "/p1.png");
    loadImage(12, "/p2.png");
    loadImage(13, "/p3.png");
    loadImage(14, "/p4.png");
    loadImage(15, "/p5.png");
    loadImage(16, "/p6.png");
    loadImage(17, "/p7.png");
    loadImage(18, "/p8.png");
    loadImage(19, "/p9.png");
    loadImage(20, "/p10.png");
    loadImage(21, "/ladybug0.png");
    loadImage(22, "/ladybug1.png");
    loadImage(23, "/ladybug2.png");
    loadImage(24, "/butterfly0.png");
    loadImage(25, "/butterfly1.png");
    loadImage(26, "/butterfly2.png");
    loadImage(27, "/hedgedog0.png");
    loadImage(28, "/hedgedog1.png");
    loadImage(29, "/hedgedog2.png");
    loadImage(30, "/frog0.png");
    loadImage(31, "/frog1.png");
    loadImage(32, "/frog2.png");
    loadImage(33, "/bee0.png");
    loadImage(34, "/bee1.png");
    loadImage(35, "/caterpillar0.png");
    loadImage(36, "/caterpillar1.png");
    loadImage(37, "/caterpillar2.png");
    loadImage(38, "/fish0.png");
    loadImage(39, "/fish1.png");
    loadImage(40, "/fish2.png");
    loadImage(41, "/gulp0.png");
    loadImage(42, "/gulp1.png");
    loadImage(43, "/gulp2.png");
    loadImage(44, "/flower0.png");
    loadImage(45, "/flower1.png");
    loadImage(46, "/flower2.png");
    loadImage(47, "/elev.png");
    loadImage(48, "/p11.png");
    loadImage(49, "/p12.png");
    loadBackdrop(0);
    try {
      fontImage = Image.createImage("/font.png");
    } catch (Exception e) {
    }
    // Created only once, so backGraphics and directGraphics stay valid across calls.
    if (backBuffer == null) {
      backBuffer = Image.createImage(192, 224);
      backGraphics = backBuffer.getGraphics();
      directGraphics = DirectUtils.getDirectGraphics(backGraphics);
    }
  }

  /**
   * The slot is cleared first, so a failed load leaves null rather than the old image.
   */
  public void loadImage(int index, String path) {
    images[index] = null;
    try {
      images[index] = Image.createImage(path);
    } catch (Exception e) {
    }
  }

  /**
   * Claims the first free slot, fills all eleven fields and returns its index. It returns -1 and
   * changes nothing when all 49 slots are taken.
   */
  public int addSprite(int imageIndex, int posX, int posY, int anchor, int transform, int behaviour, int subState, int velX, int velY, int data) {
    int slot = -1;
    loopIndex = 0;
    while (loopIndex < maxSprites) {
      // Only a free slot (-1) is taken; a cleared slot also qualifies.
      if (sprites[loopIndex][0] == -1) {
        sprites[loopIndex][0] = 1;
        sprites[loopIndex][1] = imageIndex;
        sprites[loopIndex][2] = posX;
        sprites[loopIndex][3] = posY;
        sprites[loopIndex][4] = anchor;
        sprites[loopIndex][5] = transform;
        sprites[loopIndex][6] = behaviour;
        sprites[loopIndex][7] = subState;
        sprites[loopIndex][8] = velX;
        sprites[loopIndex][9] = velY;
        sprites[loopIndex][10] = data;
        slot = loopIndex;
        // Ends the search after the first match, since loopIndex++ then passes maxSprites.
        loopIndex = maxSprites;
        spriteCount++;
      }
      loopIndex++;
    }
    return slot;
  }

  /**
   * Scans the first spriteCount slots and draws each active one, with its image, anchor and
   * transform, through DirectGraphics.
   */
  public void drawSprites(Graphics graphics, DirectGraphics direct) {
    loopIndex = 0;
    while (loopIndex < spriteCount) {
      if (sprites[loopIndex][0] == 1) {
        int[] sprite = sprites[loopIndex];
        // World px to screen: minus the camera tile origin, plus the sub-tile offset. Sprite x
        // 200000 with cameraX 85000 (tile 5, offset -5) lands at 200 - 80 - 5 = 115.
        int drawX = sprite[2] / 1000 - cameraTileX * 16 + offsetX;
        int drawY = sprite[3] / 1000 - cameraTileY * 16 + offsetY + 1;
        direct.drawImage(images[sprite[1]], drawX, drawY, sprite[4], sprite[5]);
      }
      loopIndex++;
    }
  }

  /**
   * Loads /back<index>.png. The field is set to null first, so a missing file leaves no backdrop.
   */
  public void loadBackdrop(int index) {
    try {
      backdropImage = null;
      backdropImage = Image.createImage("/back" + index + ".png");
    } catch (Exception e) {
    }
  }

  /**
   * Loads the icon sheet and its mirrored twin. iconsPerRow counts 16 px icons across the normal
   * sheet.
   */
  public void loadIcons(int index) {
    iconImage = null;
    try {
      iconImage = Image.createImage("/icons" + index + ".png");
      // If the flipped sheet fails, iconImageFlipped stays null, while the normal sheet and
      // iconsPerRow are already set.
      iconsPerRow = iconImage.getWidth() / 16;
      iconImageFlipped = null;
      iconImageFlipped = Image.createImage("/icons" + index + "f.png");
    } catch (Exception e) {
    }
  }

  /**
   * Draws a string of digits from fontImage. align 0 is left, 1 centred and 2 right-aligned on x:
   * "120" right-aligned at 175 starts at 175 - 24 = 151 with 8 px cells.
   */
  public void drawDigits(Graphics graphics, String text, int x, int y, int align) {
    if (align == 1) {
      x -= text.length() * cellWidth / 2;
    } else if (align == 2) {
      x -= text.length() * cellWidth;
    }
    loopIndex = 0;
    while (loopIndex < text.length()) {
      int digit = text.charAt(loopIndex) - '0';
      // The clip is one cell wide, and the strip is shifted left by digit * cellWidth so only that
      // glyph shows. The clip is left on the last cell.
      graphics.setClip(x + loopIndex * cellWidth, y, cellWidth, cellHeight);
      graphics.drawImage(fontImage, x + loopIndex * cellWidth - digit * cellWidth, y, 20);
      loopIndex++;
    }
  }

  /**
   * Draws the text four times, offset 1 px in each direction in 1192004, then once on top in
   * 13561855.
   */
  final void drawText(Graphics graphics, String text, int x, int y, int anchor) {
    // Outlined text
    graphics.setColor(1192004);
    graphics.drawString(text, x - 1, y, anchor);
    graphics.drawString(text, x, y - 1, anchor);
    graphics.drawString(text, x + 1, y, anchor);
    graphics.drawString(text, x, y + 1, anchor);
    graphics.setColor(13561855);
    graphics.drawString(text, x, y, anchor);
  }

  /**
   * The map file holds a width byte, a height byte, width * height icon bytes, and as many flag
   * bytes. It returns true on any failure, which loadLevel treats as no further level.
   */
  public boolean loadMap(String name) {
    tileIds = null;
    tileFlags = null;
    int width;
    int height;
    try {
      InputStream resourceAsStream;
      try {
        resourceAsStream = getClass().getResourceAsStream("/" + name);
      } catch (Exception e) {
        return true;
      }
      // Each dimension is a single byte, so a map is at most 255 x 255 cells.
      width = resourceAsStream.read();
      height = resourceAsStream.read();
      int size = width * height;
      tileIds = new byte[size];
      tileFlags = new byte[size];
      int readTiles = 0;
      int got;
      // read may return fewer bytes than asked, so it repeats until the array is full or the
      // stream ends.
      do {
        got = resourceAsStream.read(tileIds, readTiles, tileIds.length - readTiles);
        readTiles += got;
      } while (got != -1 && readTiles < tileIds.length);
      int readFlags = 0;
      int gotFlags;
      do {
        gotFlags = resourceAsStream.read(tileFlags, readFlags, tileFlags.length - readFlags);
        readFlags += gotFlags;
      } while (gotFlags != -1 && readFlags < tileFlags.length);
      resourceAsStream.close();
    } catch (Exception e) {
      return true;
    }
    // The size and camera are updated only after a complete read.
    mapWidth = width;
    mapHeight = height;
    cameraTileX = 0;
    cameraTileY = 0;
    return false;
  }

  /**
   * Brings backBuffer up to date after the camera crosses a tile boundary. Directions 2, 8, 4 and
   * 6 follow the phone keypad (up, down, left, right): the buffer is shifted by one tile and the
   * uncovered row or column is redrawn. 0 redraws all 12 x 14 tiles.
   */
  public void drawScreenFill(int dir) {
    int startCol = 0;
    int endCol = 0;
    int startRow = 0;
    int endRow = 0;
    // A full redraw also records the tile position, so scrollCamera does not redraw again.
    if (dir == 0) {
      startCol = 0;
      endCol = 12;
      startRow = 0;
      endRow = 14;
      prevTileX = cameraTileX;
      prevTileY = cameraTileY;
    } 
    // The camera moved up: the contents move down 16 px and row 0 is redrawn.
    if (dir == 2) {
      startCol = 0;
      endCol = 12;
      startRow = 0;
      endRow = 1;
      loopIndex = 208;
      // Shift the buffer down one tile row
      while (loopIndex > 0) {
        // Bands are copied from the bottom up, so each band is read before the copy above
        // overwrites its source.
        backGraphics.setClip(0, loopIndex, 192, 16);
        backGraphics.drawImage(backBuffer, 0, 16, 20);
        loopIndex -= 16;
      }
    } 
    if (dir == 8) {
      startCol = 0;
      endCol = 12;
      startRow = 13;
      endRow = 14;
      // The camera moved down: the contents move up 16 px and row 13 is redrawn.
      backGraphics.drawImage(backBuffer, 0, -16, 20);
    } 
    if (dir == 4) {
      startCol = 0;
      endCol = 1;
      startRow = 0;
      endRow = 14;
      // The camera moved left: columns move right, from the right edge inward, and column 0 is
      // redrawn.
      loopIndex = 176;
      // Shift the buffer right one tile column
      while (loopIndex > 0) {
        backGraphics.setClip(loopIndex, 0, 16, 224);
        backGraphics.drawImage(backBuffer, 16, 0, 20);
        loopIndex -= 16;
      }
    } 
    if (dir == 6) {
      startCol = 11;
      endCol = 12;
      startRow = 0;
      endRow = 14;
      // The camera moved right: the contents move left and column 11 is redrawn.
      backGraphics.drawImage(backBuffer, -16, 0, 20);
    } 
    // Only the uncovered strip is drawn; the rest of the buffer is kept.
    drawTiles(startCol, endCol, startRow, endRow);
    backGraphics.setClip(0, 0, 192, 224);
  }

  /**
   * Moves the camera by amount in one direction, if the player is past the screen's middle line
   * that way and, for right and down, the view stays inside the map. It then recomputes the tile
   * position and offsets, and redraws one buffer strip when the tile changes. Direction 0 only
   * recomputes.
   */
  public void scrollCamera(int direction, int amount) {
    switch (direction) {
      case 2:
        // Up has no map bound, so cameraY can go negative. paint fills that area with the
        // backdrop.
        if (sprites[playerIndex][3] / 1000 - cameraTileY * 16 < 101) {
          cameraY -= amount;
        }
        break;
      case 4:
        // Left needs the player at screen x below 104 and the camera to stay above 0.
        if (sprites[playerIndex][2] / 1000 - cameraTileX * 16 < 104 && cameraX - amount > 0) {
          cameraX -= amount;
        }
        break;
      case 6:
        // Right needs the player past screen x 88 and the view's right edge inside mapWidth * 16
        // px.
        if (sprites[playerIndex][2] / 1000 - cameraTileX * 16 > 88 && cameraX + amount + 176000 < mapWidth * 16000) {
          cameraX += amount;
        }
        break;
      case 8:
        // Down needs the player below screen y 101 and the view's bottom inside the map.
        if (sprites[playerIndex][3] / 1000 - cameraTileY * 16 > 101 && (cameraY + amount + 208000 < mapHeight * 16000)) {
          cameraY += amount;
        }
        break;
      default:
        break;
    }
    // Example: cameraX 37000 gives tile 2 and offsetX -(37 - 32) = -5.
    cameraTileX = cameraX / 16000;
    cameraTileY = cameraY / 16000;
    offsetX = (cameraX / 1000 - cameraTileX * 16) * -1;
    offsetY = (cameraY / 1000 - cameraTileY * 16) * -1;
    // Only a tile change in the direction just scrolled triggers a redraw, and then only one
    // strip.
    if (cameraTileX != prevTileX && direction == 6) {
      drawScreenFill(6);
    }
    if (cameraTileX != prevTileX && direction == 4) {
      drawScreenFill(4);
    }
    if (cameraTileY != prevTileY && direction == 8) {
      drawScreenFill(8);
    }
    if (cameraTileY != prevTileY && direction == 2) {
      drawScreenFill(2);
    }
    prevTileX = cameraTileX;
    prevTileY = cameraTileY;
  }

  /**
   * Returns the flag of the cell holding pixel (x, y). Any exception, such as an index past the
   * array ends, gives 0.
   */
  public int getTile(int x, int y) {
    try {
      int tile = tileFlags[y / 16 * mapWidth + x / 16];
      // The top bit of a flag byte marks a mirrored icon for drawTiles. Adding 128 removes it, so
      // byte -126 reads as flag 2.
      if (tile < 0) {
        tile += 128;
      }
      return tile;
    } catch (Exception e) {
    }
    return 0;
  }

  /**
   * Writes one cell by pixel position. -1 leaves that array unchanged, and out-of-range cells are
   * ignored.
   */
  public void setTile(int x, int y, byte tile, byte flags) {
    try {
      if (tile != -1) {
        tileIds[y / 16 * mapWidth + x / 16] = tile;
      }
      if (flags != -1) {
        tileFlags[y / 16 * mapWidth + x / 16] = flags;
      }
    } catch (Exception exception) {
    }
  }

  /**
   * Clears all sprites, loads map<levelIndex>.NOK, reads the marker cells, and spawns objects from
   * flags 5, 11 and 12, then the player from flag 4. The camera is centred with the player raised
   * to its top for the drop. Without a map it switches to the end text.
   */
  public void loadLevel(int level) {
    loopIndex = 0;
    while (loopIndex < maxSprites) {
      sprites[loopIndex][0] = -1;
      loopIndex++;
    }
    flowerCount = 0;
    flowersCollected = 0;
    spriteCount = 0;
    // loadMap returns true on failure, so this branch means no map.
    if (loadMap("map" + levelIndex + ".NOK")) {
      // No more maps: the game is finished
      livesLeft = -1;
      screenState = 210;
      transitionHeight = 1;
    } else {
      // Marker tiles in the top left corner hold backdrop, icon set and time limit
      loadBackdrop(getTile(8, 8) - 30);
      // Markers sit in the left column: pixel (8, 8) is cell (0, 0), (8, 24) is (0, 1) and (8, 40)
      // is (0, 2). Each holds a value plus 30, and is set to flag 1 once read.
      setTile(8, 8, (byte)-1, (byte)1);
      loadIcons(getTile(8, 24) - 30);
      setTile(8, 24, (byte)-1, (byte)1);
      // The time limit is 30 units per step: marker 34 gives (34 - 30) * 30 = 120.
      timeLeft = (getTile(8, 40) - 30) * 30;
      timeText = "" + timeLeft;
      initialTime = timeLeft;
      scoreText = "" + score;
      setTile(8, 40, (byte)-1, (byte)1);
      for (int row = 0; row < mapHeight; row++) {
        for (int col = 0; col < mapWidth; col++) {
          // The first pass spawns everything except the player, which the second pass adds into
          // the last used slot.
          switch (getTile(col * 16, row * 16)) {
            case 5: {
              // The tile above selects the kind, the tile to the left the speed
              int xPos = col * 16000 + 8000;
              // Flag-5 objects are centred in their cell horizontally with their top at the cell
              // top, in thousandths of a px.
              int yPos = row * 16000;
              // The kind is the value above minus 30: 0 flower, 1 to 9 creatures.
              switch (getTile(col * 16, row * 16 - 16) - 30) {
                case 0:
                  addSprite(4, xPos, yPos, 17, 0, 200, 0, 0, 0, 0);
                  // Only these count toward flowerCount, which level completion compares with
                  // flowersCollected.
                  flowerCount += 1;
                  break;
                case 1:
                  // Speed is (value - 30) * 500 per tick, negated so movement starts leftward: a
                  // left-hand value of 33 gives -1500, 1.5 px per tick to the left.
                  cursor = (getTile(col * 16 - 16, row * 16) - 30) * 500 * -1;
                  addSprite(21, xPos, yPos, 17, 0, 201, 0, cursor, 0, 0);
                  break;
                case 2:
                  // A right-hand value above 9 is a movement mode plus 30. Otherwise it is a
                  // direction tile, and the creature follows the path in mode 4.
                  textY = getTile(col * 16 + 16, row * 16);
                  cursor = (getTile(col * 16 - 16, row * 16) - 30) * 500 * -1;
                  if (textY > 9) {
                    textY -= 30;
                    addSprite(24, xPos, yPos, 17, 0, 202, textY, cursor, cursor, 0);
                  } else {
                    // transitionHeight holds the new slot index here. The speed goes into [10] for
                    // mode 4 to use.
                    transitionHeight = addSprite(24, xPos, yPos, 17, 0, 202, 4, 0, 0, -cursor);
                    sprites[transitionHeight][2] += 16000;
                    // One moveSprite with x moved a cell to the right reads the direction tile
                    // beside the spawn and sets the starting velocity. x is then put back.
                    moveSprite(sprites[transitionHeight]);
                    sprites[transitionHeight][2] -= 16000;
                  } 
                  break;
                case 3:
                  cursor = (getTile(col * 16 - 16, row * 16) - 30) * 500 * -1;
                  addSprite(27, xPos, yPos, 17, 0, 203, 0, cursor, 0, 0);
                  break;
                case 4:
                  cursor = (getTile(col * 16 - 16, row * 16) - 30) * 500;
                  addSprite(30, xPos, yPos, 17, 0, 204, 2, -cursor, cursor, 0);
                  break;
                case 5:
                  textY = getTile(col * 16 + 16, row * 16);
                  cursor = (getTile(col * 16 - 16, row * 16) - 30) * 500 * -1;
                  if (textY > 9) {
                    textY -= 30;
                    addSprite(33, xPos, yPos, 17, 0, 205, textY, cursor, cursor, 0);
                  } else {
                    transitionHeight = addSprite(33, xPos, yPos, 17, 0, 205, 4, 0, 0, -cursor);
                    sprites[transitionHeight][2] += 16000;
                    moveSprite(sprites[transitionHeight]);
                    sprites[transitionHeight][2] -= 16000;
                  } 
                  break;
                case 6:
                  cursor = (getTile(col * 16 - 16, row * 16) - 30) * 500 * -1;
                  // Kind 6 sits 4 px lower than the rest.
                  addSprite(35, xPos, yPos + 4000, 17, 0, 206, 0, cursor, 0, 0);
                  break;
                case 7:
                  cursor = (getTile(col * 16 - 16, row * 16) - 30) * 500;
                  // Hops with twice the vertical speed of the horizontal.
                  addSprite(38, xPos, yPos, 17, 0, 207, 2, -cursor, cursor * 2, 0);
                  break;
                case 8:
                  textY = getTile(col * 16 + 16, row * 16);
                  cursor = (getTile(col * 16 - 16, row * 16) - 30) * 500 * -1;
                  if (textY > 9) {
                    textY -= 30;
                    addSprite(41, xPos, yPos, 17, 0, 208, textY, cursor, cursor, 0);
                  } else {
                    transitionHeight = addSprite(41, xPos, yPos, 17, 0, 208, 4, 0, 0, -cursor);
                    sprites[transitionHeight][2] += 16000;
                    moveSprite(sprites[transitionHeight]);
                    sprites[transitionHeight][2] -= 16000;
                  } 
                  break;
                case 9:
                  cursor = (getTile(col * 16 - 16, row * 16) - 30) * 500 * -1;
                  addSprite(44, xPos, yPos, 17, 0, 209, 0, cursor, 0, 0);
                  break;
                default:
                  break;
              } 
              break;
            }
            case 11:
              // Half the usual speed. It moves right only when the cell to the right holds flag 6.
              cursor = (getTile(col * 16 - 16, row * 16) - 30) * 500 / 2;
              // Any other right-hand flag makes the speed negative, leftward.
              if (getTile(col * 16 + 16, row * 16) != 6) {
                cursor *= -1;
              }
              addSprite(10, col * 16000, row * 16000, 17, 0, 301, 0, cursor, 0, 0);
              break;
            case 12:
              // Moving platform, vertical when the tile to the right is 7 or 9
              cursor = getTile(col * 16 + 16, row * 16);
              // Horizontal speed goes into textY and vertical into scrollX, matching addSprite's
              // argument order below.
              textY = 0;
              scrollX = 0;
              // A right-hand flag of 7 or 9 makes a vertical platform; anything else makes a
              // horizontal one.
              if (cursor == 7 || cursor == 9) {
                scrollX = (getTile(col * 16 - 16, row * 16) - 30) * 500;
              } else {
                textY = (getTile(col * 16 - 16, row * 16) - 30) * 500;
              } 
              cursor = addSprite(47, col * 16000, row * 16000, 17, 0, 100, 0, textY, scrollX, 0);
              break;
            default:
              break;
          } 
        } 
      } 

      // A second scan, so the player is added after all other sprites. If several flag-4 cells
      // exist, the last one found wins playerIndex.
      for (int row = 0; row < mapHeight; row++) {
        for (int col = 0; col < mapWidth; col++) {
          if (getTile(col * 16, row * 16) == 4) {
            startX = col * 16000;
            // The feet (anchor 33, bottom centre) sit on the cell's bottom pixel row.
            startY = row * 16000 + 15000;
            playerIndex = addSprite(11, startX, startY, 33, 0, 0, 0, 0, 0, 0);
            facingLeft = 0;
            rising = 0;
            falling = 0;
          } 
        } 
      }
      // centerCamera uses the start position. The player is then moved to the view's top for state
      // 199's drop.
      centerCamera();
      // Overwritten by the drop in state 199, which ends when the player is back at startY.
      sprites[playerIndex][3] = cameraY;
    } 
  }

  /**
   * Puts the player at (88, 104) on screen, clamped to the map. The upper clamps land 10 px short
   * of the limit: a 40-cell-wide map allows 464 px, and this sets 454000.
   */
  public void centerCamera() {
    cameraX = sprites[playerIndex][2] - 88000;
    cameraY = sprites[playerIndex][3] - 104000;
    if (cameraX < 0) {
      cameraX = 0;
    }
    if (cameraY < 0) {
      cameraY = 0;
    }
    // The recompute below also stores the tile position, so the caller's full redraw is the only
    // drawing.
    if (cameraX > mapWidth * 16000 - 176000) {
      cameraX = (mapWidth * 16 - 176 - 10) * 1000;
    }
    if (cameraY > mapHeight * 16000 - 208000) {
      cameraY = (mapHeight * 16 - 208 - 10) * 1000;
    }
    // Direction 0 recomputes tile and offset fields without drawing.
    scrollCamera(0, 0);
  }

  /**
   * Handles one player action: 2 jumps, 4 steps left and 6 steps right. Steps move 4 px unless the
   * flag 8 px ahead at foot height is 1, and advance the walk frame.
   */
  public void playerAction(int action) {
    if (action != lastAction)
      actionRepeat = 0; 
    switch (action) {
      case 2:
        if (rising != 1) {
          rising = 1;
          riseVelocity = jumpPower * -1;
          // The jump starts in this tick's riseStep: -5000 becomes -4000 and lifts the player 4
          // px.
          onPlatform = -1;
          playSound(jumpSound, 1);
        }
        break;
      case 4:
        facingLeft = 1;
        // Looks at the cell 8 px left of the feet. Flag 1 blocks the step but still turns and
        // animates the player.
        tileType = getTile(sprites[playerIndex][2] / 1000 - 8, sprites[playerIndex][3] / 1000);
        if (tileType != 1) {
          // The camera moves before the player, so its dead-zone test uses the position before the
          // step.
          scrollCamera(4, 4000);
          sprites[playerIndex][2] -= 4000;
          if (tileType == 2) {
            // Flag 2 ahead snaps the feet to row 15 of the current cell: y 37000 has 5000 inside
            // its cell and becomes 47000.
            sprites[playerIndex][3] += 15000 - sprites[playerIndex][3] % 16000;
          }
        }
        sprites[playerIndex][5] = 8192;
        // In the air the frame is fixed at 14. On the ground it walks 11, 12, 13, 14, 15, 11.
        if (rising == 1) {
          sprites[playerIndex][1] = 14;
        } else if (sprites[playerIndex][1] == 15) {
          sprites[playerIndex][1] = 11;
        } else {
          sprites[playerIndex][1] = sprites[playerIndex][1] + 1;
        }
        break;
      case 6:
        facingLeft = 0;
        tileType = getTile(sprites[playerIndex][2] / 1000 + 8, sprites[playerIndex][3] / 1000);
        if (tileType != 1) {
          scrollCamera(6, 4000);
          sprites[playerIndex][2] += 4000;
          if (tileType == 2) {
            sprites[playerIndex][3] += 15000 - sprites[playerIndex][3] % 16000;
          }
        }
        sprites[playerIndex][5] = 0;
        if (rising == 1) {
          sprites[playerIndex][1] = 14;
        } else if (sprites[playerIndex][1] == 15) {
          sprites[playerIndex][1] = 11;
        } else {
          sprites[playerIndex][1] = sprites[playerIndex][1] + 1;
        }
        break;
      default:
        break;
    }
    lastAction = action;
  }

  /**
   * While rising, each tick lifts the player by -riseVelocity / 1000 px and shrinks riseVelocity by
   * 1000. If it reaches 0 inside a flag 1 or 2 tile, the feet are lifted to 1 px above that tile,
   * e.g. 37000 becomes 31000.
   */
  public void riseStep() {
    if (rising == 1 && onPlatform == -1) {
      if (riseVelocity < 0) {
        riseVelocity += 1000;
        if (riseVelocity < 0) {
          sprites[playerIndex][1] = 12;
          // Lifts one pixel at a time, with no tile test during the rise.
          for (int step = 0; step < riseVelocity * -1 / 1000; step++) {
            sprites[playerIndex][3] = sprites[playerIndex][3] - 1000;
          }
        } else {
          // Only when the rise has just ended is the flag at the feet checked, to lift the feet
          // out of a solid cell.
          cursor = getTile(sprites[playerIndex][2] / 1000, sprites[playerIndex][3] / 1000);
          if (cursor == 1 || cursor == 2) {
            cursor = sprites[playerIndex][3] % 16000;
            sprites[playerIndex][3] = sprites[playerIndex][3] - (cursor + 1000);
          }
        }
        // The camera follows the rise. At 0 it is called downward with amount 0, which only
        // recomputes.
        if (riseVelocity < 0) {
          scrollCamera(2, riseVelocity * -1);
        } else {
          scrollCamera(8, riseVelocity);
        }
        if (facingLeft == 1) {
          sprites[playerIndex][5] = 8192;
        } else {
          sprites[playerIndex][5] = 0;
        }
      } else {
        // The rise is over; fallSpeed 0 makes the fall start at its slowest.
        rising = 0;
        fallSpeed = 0;
      }
    } else {
      // Standing on a platform cancels any rise.
      rising = 0;
    }
  }

  /**
   * A fall moves fallSpeed / 1000 px per tick, one pixel at a time, stopping on flag 1 or 2 under
   * the feet. fallSpeed grows by 1000 per tick, so the speed rises 1 px per tick. falling stays 1
   * while nothing solid was met.
   */
  public void applyGravity() {
    if (rising == 0 && onPlatform == -1) {
      falling = 1;
      for (int step = 0; step < fallSpeed / 1000; step++) {
        // Tests the pixel just below the feet before each 1 px step.
        tileType = getTile(sprites[playerIndex][2] / 1000, (sprites[playerIndex][3] + 1000) / 1000);
        if (tileType != 2 && tileType != 1) {
          sprites[playerIndex][3] += 1000;
          scrollCamera(8, 1000);
          sprites[playerIndex][1] = 14;
          continue;
        }
        // Landing: fallSpeed 500 makes fallSpeed / 1000 zero, which also ends the loop. Standing
        // still then alternates: one tick moves nothing and raises fallSpeed to 1500, the next
        // finds ground and resets it.
        step = 4;
        fallSpeed = 500;
        falling = 0;
        // A hard fall ends on landing, with the idle frame.
        if (sprites[playerIndex][9] > 0) {
          sprites[playerIndex][9] = 0;
          sprites[playerIndex][1] = 11;
        }
      }
      if (falling != 0 && sprites[playerIndex][9] <= 0) {
        fallSpeed += 1000;
        // Past 10000 (ten ticks of falling), [9] marks a hard fall with hitSound and fallSpeed
        // drops back to 2000. Landing clears the mark.
        if (fallSpeed > 10000) {
          sprites[playerIndex][9] = 1;
          playSound(hitSound, 1);
          fallSpeed = 2000;
        }
      } else if (sprites[playerIndex][9] > 0) {
        if (gameAction == 0 || gameAction == UP) {
          sprites[playerIndex][1] = 16;
        } else {
          sprites[playerIndex][1] = 17;
        }
      }
      if (facingLeft == 1) {
        sprites[playerIndex][5] = 8192;
      } else {
        sprites[playerIndex][5] = 0;
      }
    } else {
      // On a platform or while rising, nothing falls and any hard-fall mark is cleared.
      falling = 0;
      sprites[playerIndex][9] = 0;
    }
  }

  /**
   * Frees the slot and zeroes every field. spriteCount is not lowered.
   */
  public void clearSprite(int index) {
    sprites[index][0] = -1;
    sprites[index][1] = 0;
    sprites[index][2] = 0;
    sprites[index][3] = 0;
    sprites[index][4] = 0;
    sprites[index][5] = 0;
    sprites[index][6] = 0;
    sprites[index][7] = 0;
    sprites[index][8] = 0;
    sprites[index][9] = 0;
    sprites[index][10] = 0;
  }

  void playSound(Sound sound, int loops) {
    // Do not restart a sound that is already playing
    if (sound != null && sound.getState() == 0) {
      return;
    }
    // Every call stops these five sounds. jumpSound is not among them.
    hitSound.stop();
    collectSound.stop();
    stompSound.stop();
    winSound.stop();
    menuSound.stop();
    // With musicOn false, nothing starts. A null sound only stops the others.
    if (!musicOn) {
      return;
    }
    if (sound != null) {
      sound.play(loops);
    }
  }

  /**
   * Fills one 16 px buffer cell from the backdrop. The source cell is the world tile modulo the
   * backdrop's size in cells, so the backdrop repeats along the map.
   */
  public void drawTile(int col, int row) {
    int backdropCols = backdropImage.getWidth() / 16;
    int backdropRows = backdropImage.getHeight() / 16;
    // With a 4-cell-wide backdrop, world column 10 takes backdrop column 2.
    int srcCol = (cameraTileX + col) % backdropCols;
    int srcRow = (cameraTileY + row) % backdropRows;
    backGraphics.setClip(col * 16, row * 16, 16, 16);
    backGraphics.drawImage(backdropImage, col * 16 - srcCol * 16, row * 16 - srcRow * 16, 20);
    backGraphics.setClip(0, 0, 176, 208);
  }

  /**
   * Draws the given buffer cells: the backdrop first, then the map icon over it. Map cells are
   * found from the camera tile origin.
   */
  public void drawTiles(int startCol, int endCol, int startRow, int endRow) {
    byte flag = 0;

    for (int row = startRow; row < endRow; row++) {
      for (int col = startCol; col < endCol; col++) {
        // Backdrop layer
        drawTile(col, row);
        // Icon layer, negative flags use the mirrored icon set
        backGraphics.setClip(col * 16, row * 16, 16, 16);
        byte index;
        try {
          // Cells outside the map get index 0 and show only the backdrop.
          index = tileIds[(row + cameraTileY) * mapWidth + col + cameraTileX];
          flag = tileFlags[(row + cameraTileY) * mapWidth + col + cameraTileX];
        } catch (Exception e) {
          index = 0;
        }

        if (index != 0) {
          if (flag < 0) {
            // A negative flag picks the mirrored sheet, counted from its right edge. With
            // iconsPerRow 10, index 3 shows cell 7 of the flipped sheet.
            int frame = iconsPerRow - index;
            backGraphics.drawImage(iconImageFlipped, col * 16 - frame * 16, row * 16, 20);
          } else {
            // Index 1 is the first cell of the normal sheet.
            int frame = index - 1;
            backGraphics.drawImage(iconImage, col * 16 - frame * 16, row * 16, 20);
          }
        }
      }
    }
    // Leaves the clip covering the whole buffer for the next drawing.
    backGraphics.setClip(0, 0, 192, 224);
  }
}
