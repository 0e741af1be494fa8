/*
 * Runs a card-game front end as a state machine covering a stage map, a level carousel, a room
 * intro animation, level loading and play, and result dialogs. keyPressed and pointerPressed
 * record input in keyFlags, pendingKey and the selection fields, and update consumes that input
 * once per tick. enterState only queues a state; the next update applies it through
 * applyPendingState, which loads the strings and form layout for it. paint then draws whatever
 * currentState holds. Progress lives in static fields shared with CardTable: cleared slots, stage
 * unlocks, score, claims and winnings. saveProgress and loadProgress write and read it in one
 * fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Responsible for state managment, drawing, and game flow
public class GameScreen2 {
   /**
    * State ids are compared against currentState and pendingState; 3 is not used, and -1 in
    * pendingState means no transition is queued.
    */
   private static final int STATE_LEVEL_SELECT = 0;
   private static final int STATE_LEVEL_PLAY = 1;
   private static final int STATE_MAIN_MENU = 2;
   private static final int STATE_ROOM_INTRO = 4;
   private static final int STATE_PROMO = 5;
   private static final int STATE_VICTORY = 6;
   private static final int STATE_LEVEL_PAUSE = 7;
   private static final int STATE_UNLOCK_DIALOG = 8;
   private static final int STATE_STAGE_COMPLETE = 9;
   private static final int STATE_ALL_COMPLETE = 10;
   /**
    * Number of carousel entries per stage in room mode. getRoomOffset adds up the sizes of earlier
    * stages to find where a stage starts, so stage 2 starts at 2 + 2 = 4.
    */
   private static final int[] stageSizes = { 2, 2, 2, 2, 2 };
   /**
    * Open flag per stage. Only stage 0 starts open, and isStageOpen sets the others once winnings
    * reach that stage's THRESHOLDS entry.
    */
   private static final boolean[] stageUnlocked = { true, false,
         false, false, false, false };

   /**
    * Each row is {string id of the label, game type that createLevel switches on (1 to 5),
    * argument passed to onAction}. Rows are reached through findLevelIndex, so an index is a
    * position among visible rows, not always a raw row number.
    */
   private static final int[][] LEVEL_TABLE = { { 98, 1, 0 },
         { 97, 1, 1 }, { 99, 1, 2 }, { 100, 4, 0 },
         { 101, 4, 1 }, { 102, 4, 2 }, { 153, 3, 1 },
         { 150, 2, 0 }, { 151, 2, 1 }, { 152, 2, 2 },
         { 111, 5, 0 }, { 112, 5, 1 } };
   /**
    * Minimum winnings that open each stage, indexed like stageUnlocked. updateHint also formats
    * the entry for the current stage into statusLine.
    */
   private static final int[] THRESHOLDS = { 0, 250000, 800000,
         1000000, 1500000, 2000000 };
   /**
    * Every entry is true, so outside room mode all twelve rows count, and in room mode only
    * isUnlockedAt's game-type rule hides rows.
    */
   private static final boolean[] levelEnabled = { true,
         true, true, true, true, true, true, true, true,
         true, true, true };
   public static int totalScore = 0;
   /**
    * Bitmask of held keys: '4' sets 1, '6' sets 2, '2' sets 4, '8' sets 8 and '5' sets 16. A press
    * (type 0) sets the bit, a release (type 1) clears it, and reset clears every bit.
    */
   public static int keyFlags = 0;
   /**
    * Key delivered with event type 3, or -1 when there is none. update reads it once, and any
    * value other than -1 triggers reset, which sets it back to -1.
    */
   public static int pendingKey = -1;
   private static int currentState = 0;
   private static Random random = new Random(
         System.currentTimeMillis());
   /**
    * Carousel position. In room mode it is relative to the current stage's offset, except after
    * the style-2 room intro, which stores it with the offset already added.
    */
   private static int selectedIndex = 0;
   /**
    * Set by '5' in level select; the next processed tick then starts the selected entry.
    */
   private static boolean selectPressed = false;
   private static int stageIndex = 0;
   /**
    * Holds the stage that was current when a room intro began, and showMainMenu restores it.
    */
   private static int savedStage = stageIndex;
   /**
    * Three completion slots for each of six stages. claimSlot fills them in order and saveProgress
    * persists them.
    */
   private static boolean[][] cleared = new boolean[6][3];
   private static int slot = 0;
   /**
    * Starts at the int default of 0, so the first update applies STATE_LEVEL_SELECT unless another
    * state has been queued first.
    */
   private int pendingState;
   /**
    * Milliseconds carried over between update calls until they add up to at least 16.
    */
   private int pendingDelta = 0;
   /**
    * Counts intro messages in the main menu; applyPendingState clears it on every state change.
    */
   private int messageIndex = 0;
   private int elapsed = 0;
   private boolean transitioning = false;
   /**
    * Tick counter for STATE_VICTORY: phase 0 does the scoring work, and the decision comes at
    * phase 5.
    */
   private int phase = 0;
   /**
    * returnState and fallbackState are both set when a room intro starts. Only one of them is used
    * when the animation ends, chosen by roomStyle, and it is cleared so the transition fires once.
    */
   private int returnState = -1;
   private int fallbackState = -1;
   private Painter mainForm;
   private Painter helpForm;
   private Painter roomForm;
   /**
    * keyPressed forwards keys straight to mainForm, and skips all other handling, only while this
    * equals 1000.
    */
   private int pointerMode = 0;
   private boolean needsRepaint = false;
   private boolean pendingRepaint = false;
   /**
    * Set by unlockAll. It forces room style 1 and lets '#' open the current stage on the main
    * menu.
    */
   private boolean cheatEnabled = false;
   /**
    * Requests a soft-key refresh on the next tick that passes the 16 ms gate.
    */
   private boolean dirty = false;
   private CardTable activeLevel = null;
   /**
    * True after showMainMenu and false after resume. It picks the room-mode row filter, the room
    * offset and the round count passed to CardTable.startGame.
    */
   private boolean inRoomMode = false;
   public static Sprite menu = null;
   private static Sprite textSprite = null;
   private static Sprite selectorSprite = null;
   private static Sprite levelSprite = null;
   private static Sprite overlaySprite = null;
   private static Sprite backdropSprite = null;
   private static Sprite stageMap = null;
   private static Sprite animation = null;
   /**
    * 0 means no intro, 1 means the first animation runs for phaseLength ms, and 2 means the
    * roomStyle animation plays until it finishes.
    */
   private int roomPhase = 0;
   private int phaseTime = 0;
   private int roomStyle = 0;
   /**
    * Length of phase 1 in ms, recomputed from the animation length each time a room intro starts.
    */
   private int phaseLength = 1200 * 2;
   private boolean levelStarted = false;
   /**
    * loadProgress and loadTotal are reused by both loading passes: first the level's own steps,
    * then Score's deferred items.
    */
   private int loadProgress = 0;
   private int loadTotal = 0;
   /**
    * Drives the back-and-forth swing of over-long text. Navigation resets it to 0 so the swing
    * restarts from the centre.
    */
   private int idleTime = 0;
   /**
    * When true, the main menu draws and steers a list in roomForm instead of the stage map.
    */
   private boolean simpleMode = false;
   private static final int boardWidth = GameScreen.getCanvasWidth() - 50;
   private static final int boardHeight = GameScreen.getPlayAreaHeight() - 50;
   /**
    * Persisted. While true, the main menu shows the intro messages instead of reacting to stage
    * selection.
    */
   private static boolean showIntro = true;
   private String titleText;
   private String subtitleText;
   public static String statusText;
   /**
    * Sized to the whole table and filled by position. In room mode, positions beyond the visible
    * count fall back to row 0 through findLevelIndex.
    */
   private String[] labels = new String[LEVEL_TABLE.length];
   private String statusLine;
   /**
    * False during the first loading pass (level steps) and true during the second pass
    * (Score.loadNext) and the final short wait.
    */
   private static boolean loadDone = false;
   private static int roomOffset = 0;
   private static int offsetX = 0;
   private static int offsetY = 0;
   private static int spare = 0;
   /**
    * hasElapsedSince uses these two fields for its 150 ms wait, and paint shows a full progress
    * bar while timerStarted is set.
    */
   boolean timerStarted = false;
   long timerStart = 0l;

   /**
    * mainForm and helpForm take GameScreen3's text and button fonts. roomForm keeps Painter's
    * defaults until drawStage sets its colours.
    */
   public GameScreen2(Font2 regularFont,
         Font2 boldFont, Font2 smallFont) {
      if (mainForm == null) {
         mainForm = new Painter();
         mainForm.setFonts(GameScreen3.textFont,
               GameScreen3.buttonFont, GameScreen3.buttonFont);
         mainForm.setColors(1, 1, 1);
      }
      if (helpForm == null) {
         helpForm = new Painter();
         helpForm.setFonts(GameScreen3.textFont,
               GameScreen3.buttonFont, GameScreen3.buttonFont);
      }
      if (roomForm == null) {
         roomForm = new Painter();
      }
   }

   /**
    * In room mode, rows of game type 2 whose argument is 1 or 2 are hidden; with the current table
    * these are rows 8 and 9. Every other row follows levelEnabled.
    */
   private static boolean isUnlockedAt(int index,
         boolean inRoom) {
      if (inRoom && LEVEL_TABLE[index][1] == 2
            && (LEVEL_TABLE[index][2] == 1
                  || LEVEL_TABLE[index][2] == 2)) {
         return false;
      }
      return levelEnabled[index];
   }

   /**
    * Maps a position among visible rows to a table row. Example in room mode with target 8: rows 0
    * to 7 take counts 0 to 7, rows 8 and 9 are skipped, and row 10 is count 8, so it returns 10. A
    * target past the last visible row returns 0.
    */
   private static int findLevelIndex(boolean inRoom,
         int target) {
      int count = 0;
      for (int index = 0; index < LEVEL_TABLE.length; index++) {
         if (isUnlockedAt(index, inRoom)) {
            if (count == target) {
               return index;
            }
            count++;
         }
      }
      return 0;
   }

   private static int getLevelValue(boolean inRoom,
         int target, int field) {
      return LEVEL_TABLE[findLevelIndex(inRoom, target)][field];
   }

   /**
    * Outside room mode this is the full table length of 12.
    */
   private static int countLevels(boolean inRoom) {
      if (!inRoom) {
         return LEVEL_TABLE.length;
      }

      if (!inRoom) {
         int total = 0;
         for (int index = 0; index < LEVEL_TABLE.length; index++) {
            if (isUnlockedAt(index, inRoom)) {
               total++;
            }
         }
         return total;
      }

      // Room mode counts visible rows among the first stageSizes[stageIndex] table rows. With
      // every size 2 and rows 0 and 1 visible, the room carousel always has two entries.
      int total = 0;
      for (int index = 0; index < stageSizes[stageIndex]; index++) {
         if (isUnlockedAt(index, inRoom)) {
            total++;
         }
      }
      return total;
   }

   /**
    * There is only one menu sprite, so the frame set here stays until the next caller changes it.
    */
   public static Sprite getMenu(int index) {
      menu.setFrame(index);
      return menu;
   }

   /**
    * Clears all saved progress. Stage 0 stays unlocked because the unlock loop starts at 1, and
    * all 12 CardTable unlocked and claimed flags are cleared.
    */
   public static void resetProgress() {
      selectedIndex = 0;
      stageIndex = 0;
      savedStage = stageIndex;
      showIntro = true;
      GameScreen3.firstGamePending = true;
      totalScore = 0;
      CardTable.winnings = 0;
      for (int row = 0; row < 6; row++) {
         for (int col = 0; col < 3; col++)
            cleared[row][col] = false;
      }
      for (int row = 1; row < 6; row++) {
         stageUnlocked[row] = false;
      }
      for (int row = 0; row < 12; row++) {
         CardTable.unlocked[row] = false;
         CardTable.claimed[row] = false;
      }
   }

   /**
    * Writes showIntro, score, 18 cleared flags, 6 stage flags, the first 10 claimed flags, then
    * winnings. loadProgress must read the same fields in the same order.
    */
   public static void saveProgress(DataOutputStream out)
         throws IOException {
      out.writeBoolean(showIntro);
      out.writeInt(totalScore);
      for (int row = 0; row < 6; row++) {
         for (int col = 0; col < 3; col++)
            out.writeBoolean(cleared[row][col]);
      }
      for (int row = 0; row < 6; row++) {
         out.writeBoolean(stageUnlocked[row]);
      }
      for (int row = 0; row < 10; row++) {
         out.writeBoolean(CardTable.claimed[row]);
      }
      out.writeInt(CardTable.winnings);
   }

   /**
    * Reads fields in saveProgress's order. A stream that ends early makes the DataInputStream
    * reads throw, leaving the fields read so far already overwritten.
    */
   public static void loadProgress(DataInputStream in)
         throws IOException {
      showIntro = in.readBoolean();
      totalScore = in.readInt();
      for (int row = 0; row < 6; row++) {
         for (int col = 0; col < 3; col++)
            cleared[row][col] = in.readBoolean();
      }
      for (int row = 0; row < 6; row++) {
         stageUnlocked[row] = in.readBoolean();
      }
      for (int row = 0; row < 10; row++) {
         CardTable.claimed[row] = in.readBoolean();
      }
      CardTable.winnings = in.readInt();
   }

   public int getScreenId() {
      return 106;
   }

   /**
    * The cases fall through, so resource 1 loads all three groups, 2 loads the second and third,
    * and 3 loads only the menu. A failed group sets its sprites to null and loading goes on with
    * the next group. Any other value loads nothing.
    */
   public void loadMenus(int resource) {
      switch (resource) {
         case 1:
            try {
               animation = new Sprite(
                     new Frame[] { new Frame(65622, false),
                           new Frame(65629, false),
                           new Frame(65632, false) },
                     true);
            } catch (IOException exception) {
               animation = null;
            }
         // In simple mode stageMap is not loaded, because only the map drawing uses it.
         case 2:
            try {
               textSprite = new Sprite(new Frame(65628, false), false);
               selectorSprite = new Sprite(new Frame(65639, false), true);
               if (!simpleMode) {
                  stageMap = new Sprite(new Frame(65724, false), false);
               }
               levelSprite = new Sprite(new Frame(65720, false), false);
               overlaySprite = new Sprite(new Frame(65728, false), false);
               backdropSprite = new Sprite(new Frame(65729, false), false);
            } catch (IOException exception) {
               System.out.println("EXCEPTION :::: " + exception);
               textSprite = null;
               selectorSprite = null;
               levelSprite = null;
               overlaySprite = null;
               stageMap = null;
               backdropSprite = null;
            }
         case 3:
            try {
               menu = new Sprite(new Frame(65624, false), false);
            } catch (IOException exception) {
               menu = null;
            }
            return;
      }
   }

   /**
    * Only queues the state; the next update applies it. reset drops pending input so the key that
    * caused the change does not act again in the new state.
    */
   private void enterState(int state) {
      pendingState = state;
      dirty = true;
      pendingRepaint = true;
      reset();
   }

   /**
    * Runs at the start of a tick when a state is queued. It clears the per-state counters, then
    * prepares text, forms or animation for the new state, and finally clears input again and
    * rebuilds the soft keys.
    */
   private void applyPendingState() {
      currentState = pendingState;
      pendingState = -1;
      elapsed = 0;
      messageIndex = 0;
      transitioning = false;

      switch (currentState) {
         // Falls through into the level-select setup, so the main menu also refreshes the title
         // and the labels.
         case STATE_MAIN_MENU:
            updateHint();
            subtitleText = GameScreen.readString(37);
         case STATE_LEVEL_SELECT:
            // Room mode restarts the carousel at its first entry; both branches load the same
            // title.
            if (inRoomMode) {
               selectedIndex = 0;
               titleText = GameScreen.readString(38);
            } else
               titleText = GameScreen.readString(38);
            // Each label is looked up by position, so in room mode it follows the filtered row
            // order.
            for (int i = 0; i < labels.length; i++) {
               labels[i] = GameScreen.readString(getLevelValue(
                     inRoomMode, i, 0));
            }
            selectPressed = false;
            break;
         case STATE_ROOM_INTRO:
            returnState = STATE_LEVEL_SELECT;
            fallbackState = STATE_PROMO;
            phaseTime = 0;
            animation.setAnimation(0, -1, false);
            roomPhase = 1;
            // Picks style 1 or 2 with equal chance. Style 1 lets the player pick afterwards in
            // level select; style 2 picks the level at random and goes to the promo.
            roomStyle = random.nextInt(2) == 0 ? 1 : 2;
            if (cheatEnabled) {
               roomStyle = 1;
            }
            // Phase 1 lasts two animation lengths, plus half a length for style 1. Example with
            // length 1200: style 2 gives 2400 ms and style 1 gives 3000 ms.
            phaseLength = animation.getLength() * 2;
            phaseLength += (roomStyle == 1) ? animation.getLength() / 2
                  : 0;
            // For style 2 the random pick is turned into an absolute index by adding the stage
            // offset. Example: stage 2 with two entries gives 4 or 5.
            if (!isPlayerPickStyle()) {
               selectedIndex = random.nextInt(countLevels(inRoomMode));
               selectedIndex += getRoomOffset();
            }
            break;
         // Formats string 24 with the label of the chosen level. It uses the same getLevelValue
         // lookup that startLevel uses when the promo state runs.
         case STATE_PROMO:
            GameScreen3
                  .startTransition(
                        GameScreen.formatText(
                              GameScreen.readString(24),
                              new String[] { GameScreen.readString(getLevelValue(
                                    inRoomMode,
                                    selectedIndex, 0)) }),
                        null, 3);
            break;
         case STATE_VICTORY:
            phase = 0;
            break;
         case STATE_LEVEL_PAUSE:
            activeLevel.resetScroll();
            break;
         // Fills mainForm with the name of the most recent unlock, taken from unlockTextIds by
         // CardTable.lastUnlocked, so lastUnlocked must be a valid index here.
         case STATE_UNLOCK_DIALOG:
            int i = 0;
            int nameStringId = GameScreen3.unlockTextIds[CardTable.lastUnlocked];
            mainForm.setFonts(GameScreen3.textFont,
                  GameScreen3.headerFont, GameScreen3.buttonFont);
            mainForm.setItem(i, 1, GameScreen.readString(nameStringId),
                  (Image[]) null, 0);
            mainForm.setBounds(10, 80, GameScreen.getCanvasWidth() - 20,
                  GameScreen.getPlayAreaHeight() - 50);
            mainForm.show();
            statusText = GameScreen.readString(72);
            break;
         case STATE_STAGE_COMPLETE:
            mainForm.setFonts(GameScreen3.textFont,
                  GameScreen3.headerFont, GameScreen3.buttonFont);
            mainForm.setItem(0, 1, GameScreen.readString(142),
                  (Image[]) null, 0);
            // Insets the dialog by a tenth of the width and a sixth of the height on each side.
            // Example: on a 240 by 300 area it sits at (24, 50) with size 192 by 200.
            int boundsY = GameScreen.getPlayAreaHeight() / 6;
            int boundsX = GameScreen.getCanvasWidth() / 10;
            mainForm.setBounds(boundsX, boundsY,
                  GameScreen.getCanvasWidth() - 2 * boundsX,
                  GameScreen.getPlayAreaHeight() - 2 * boundsY);
            mainForm.show();
            break;
         // The form is laid out but not shown here, unlike the other two dialogs.
         case STATE_ALL_COMPLETE:
            statusText = GameScreen.readString(197);
            mainForm.setFonts(GameScreen3.textFont,
                  GameScreen3.headerFont, GameScreen3.buttonFont);
            mainForm.setItem(0, 1, GameScreen.readString(196),
                  (Image[]) null, 0);
            mainForm.setBounds(10, 80, GameScreen.getCanvasWidth() - 20,
                  GameScreen.getPlayAreaHeight() - 50);
            break;
      }
      reset();
      refreshSoftKeys();
   }

   /**
    * level1first shows string 25. Otherwise slot chooses the text, and hintVariant equal to 1
    * selects the other text for slots 0 and 1. The result is always true.
    */
   private boolean showHint(boolean level1first, boolean showCounter,
         int slot) {
      int textId = 0;

      if (level1first) {
         GameScreen3.startTransition(
               GameScreen.readString(25), null, 3);
      } else {

         if (slot == 0) {
            textId = (hintVariant != 1) ? 195 : 193;
         }

         else if (slot == 1) {
            textId = (hintVariant != 1) ? 194 : 190;
         }

         else if (slot == 2) {
            textId = 191;
         }

         else if (slot == 3) {
            textId = 192;
         }

         GameScreen3.startTransition(
               GameScreen.readString(textId), null, 5);
      }
      return true;
   }

   /**
    * Number of claimed entries counted after the victory unlock pass. The unlock dialog compares
    * it with 10, and startLevel resets it.
    */
   private int clearedCount = 0;
   /**
    * Starts at 1 for each level. Each stage that opens during the victory step raises it, which
    * switches the texts for hint slots 0 and 1.
    */
   private int hintVariant = 1;

   /**
    * Advances one tick and returns a code for the caller. 0 means nothing happened; the other
    * values come from the state handling below.
    */
   public int update(int delta) {

      // A queued state gets a tick of its own. No time is counted and no input is handled until
      // the next call.
      if (pendingState != -1) {
         applyPendingState();
         return 0;
      }
      // Deltas are banked until they add up to 16 ms, and a negative total is clamped to 0.
      // Example: calls with 10 and then 10 return 0 first, then process 20 ms. Larger gaps are
      // capped at 333 ms.
      pendingDelta += delta;
      if (pendingDelta < 16) {
         if (pendingDelta < 0) {
            pendingDelta = 0;
         }
         return 0;
      }

      delta = pendingDelta;
      if (delta > 333) {
         delta = 333;
      }
      pendingDelta = 0;

      if (dirty) {
         refreshSoftKeys();
         dirty = false;
      }

      // The key is copied before the check because reset below clears pendingKey.
      int key = pendingKey;
      elapsed += delta;

      // Any delivered key clears input. Key 6 returns 2 and key 9 returns 1 whatever the state.
      if (pendingKey != -1) {
         reset();
         if (key == 6) {
            return 2;
         }
         if (key == 9) {
            return 1;
         }
      }

      switch (currentState) {
         case -1:
            return 2;
         case STATE_LEVEL_SELECT:
            idleTime += delta;

            // The selection is confirmed only when the select key was not pressed and either early
            // in the phase or using style 1. Otherwise the current entry starts straight away.
            if (!selectPressed && (phaseTime < 2000 || isPlayerPickStyle())) {
               // Key 0 starts the selected entry at its absolute table position, key 13 returns 2,
               // and any other key keeps waiting.
               if (key == 0) {
                  startLevel(selectedIndex + getRoomOffset());
                  return 0;
               }
               if (key != 13) {
                  break;
               }
               return 2;
            }
            // phaseTime is not reset on entering this state, so it still holds the time left over
            // from the room intro.
            startLevel(selectedIndex + getRoomOffset());
            return 0;

         case STATE_LEVEL_PLAY:

            if (activeLevel != null) {
               if (!levelStarted) {
                  // First pass: one level load step per tick. When it ends and Score reports
                  // deferred items, the counters are reused for a second pass.
                  if (!loadDone) {
                     activeLevel.onSelect(loadProgress++);
                     if (loadProgress >= loadTotal) {
                        int deferred = Score.getDeferredCount();
                        if (deferred > 0) {
                           loadProgress = 0;
                           loadTotal = deferred;
                           loadDone = true;
                           return 0;
                        }
                        loadDone = true;
                     }
                  } else {
                     // Second pass: loads deferred items in batches of up to about 50 ms per tick.
                     // Casting the difference to int keeps the low 32 bits, which still give the
                     // elapsed milliseconds over short spans.
                     int startTime = (int) System.currentTimeMillis();
                     if (loadProgress < loadTotal) {
                        do {
                           Score.loadNext();
                           loadProgress++;
                           if (loadProgress >= loadTotal) {
                              break;
                           }
                        } while ((int) (System.currentTimeMillis() - startTime) < 50);
                        break;
                     }
                     // After both passes, waits 150 ms through hasElapsedSince before starting
                     // play.
                     if (!hasElapsedSince()) {
                        break;
                     }
                     // Start comes before onClose, so the level's soft keys are set up for a level
                     // that has already started.
                     levelStarted = true;
                     activeLevel.onStart();
                     activeLevel.onClose();
                     pendingRepaint = true;
                     break;
                  }
               } else {
                  // Each tick the level's game logic runs, then CardTable's clock, then the level
                  // update, whose result code picks what follows.
                  activeLevel.tickGame(delta);
                  CardTable.advanceTime(delta);
                  int levelResult = activeLevel.update(delta);

                  // CardTable asks for a soft-key redraw only in player mode; the flag is cleared
                  // once it has been handled.
                  if (CardTable.redrawNeeded
                        && CardTable.playerMode) {
                     GameScreen.clearSlots();
                     activeLevel.onClose();
                     CardTable.redrawNeeded = false;
                  }
                  // Clearing CardTable's keys every tick means one press acts only once.
                  CardTable.clearAllKeys();
                  // Result 1 ends the round. A win, loss or push goes to the victory state;
                  // otherwise it returns 6 when Progress holds 50 or less, and 5 when it holds
                  // more.
                  if (levelResult == 1) {
                     GameScreen.clearSlots();
                     if (CardTable.isWin()
                           || CardTable.isLose()
                           || CardTable.isPush()) {
                        enterState(STATE_VICTORY);

                        return 3;
                     }
                     if (Progress.getAmount() <= 50) {
                        return 6;
                     }
                     return 5;

                  }
                  if (levelResult == 3) {
                     enterState(STATE_LEVEL_SELECT);
                     return 3;
                  }
                  // enterState only queues the play state and levelStarted stays true, so play
                  // resumes without loading again after onStart.
                  if (levelResult == 2) {
                     enterState(STATE_LEVEL_PLAY);
                     activeLevel.onStart();
                     return 3;
                  }
                  if (levelResult == 4) {
                     return 3;
                  }

                  // A Progress notice shows the stage-complete dialog once, because the notice is
                  // cleared right away.
                  if (Progress.hasNotice()) {
                     enterState(STATE_STAGE_COMPLETE);
                     Progress.clearNotice();
                  }
               }
            }
            break;
         case STATE_MAIN_MENU:
            idleTime += delta;

            // Each tick shows the next of strings 15 to 22. At messageIndex 8 it clears showIntro
            // and saves. Every one of these ticks returns 7.
            if (showIntro) {
               Message next = null;
               switch (messageIndex) {
                  case 0:
                     GameScreen3.startTransition(
                           GameScreen.readString(15), next, 3);
                     break;
                  case 1:
                     GameScreen3.startTransition(
                           GameScreen.readString(16), next, 3);
                     break;
                  case 2:
                     GameScreen3.startTransition(
                           GameScreen.readString(17), next, 3);
                     break;
                  case 3:
                     GameScreen3.startTransition(
                           GameScreen.readString(18), next, 3);
                     break;
                  case 4:
                     GameScreen3.startTransition(
                           GameScreen.readString(19), next, 3);
                     break;
                  case 5:
                     GameScreen3.startTransition(
                           GameScreen.readString(20), next, 3);
                     break;
                  case 6:
                     GameScreen3.startTransition(
                           GameScreen.readString(21), next, 3);
                     break;
                  case 7:
                     GameScreen3.startTransition(
                           GameScreen.readString(22), next, 3);
                     break;
                  default:
                     showIntro = false;
                     GameScreen3.saveGameData();
                     break;
               }
               messageIndex++;
               return 7;
            }
            if (simpleMode) {
               roomForm.update(delta);
            }

            else {
               selectorSprite.update(delta);
            }

            // Waits unless the stage is open and either the select bit is held or key 0 arrived.
            // While waiting, key 13 returns 4.
            if (((keyFlags & 0x10) == 0 && key != 0)
                  || !isStageOpen(stageIndex)) {
               if (key != 13) {
                  break;
               }
               return 4;
            }

            // The stage is remembered so showMainMenu can come back to it after the level.
            savedStage = stageIndex;
            enterState(STATE_ROOM_INTRO);
            return 0;

         case STATE_ROOM_INTRO:
            phaseTime += delta;
            if (isRoomActive()) {
               animation.update(delta);
               // Phase 1 ends once phaseTime reaches phaseLength. The animation then switches to
               // the roomStyle sequence and phaseTime restarts for the slide in paint.
               if (roomPhase == 1
                     && phaseTime >= phaseLength) {
                  animation.setAnimation(roomStyle, 1, false);
                  roomPhase = 2;
                  phaseTime = 0;
               }

            }
            // When the intro is over, or was never active because room mode is off, style 1 goes
            // to returnState (level select) and style 2 to fallbackState (promo).
            if (!isRoomActive()) {
               if (isPlayerPickStyle()) {
                  if (returnState != -1) {
                     enterState(returnState);
                     returnState = -1;
                  }

               } else if (fallbackState != -1) {
                  enterState(fallbackState);
                  fallbackState = -1;
               }

            }
            break;
         case STATE_PROMO:
            // selectedIndex already has the stage offset added by the style-2 intro, so it is
            // passed unchanged.
            startLevel(selectedIndex);
            break;
         case STATE_VICTORY:

            switch (phase) {
               case 0:
                  // isStageOpen also opens a stage whose threshold is met, so each of stages 1 to
                  // 4 raises hintVariant at most once.
                  for (int k = 1; k < 5; k++) {
                     if (!stageUnlocked[k]) {
                        if (isStageOpen(k)) {
                           hintVariant++;
                        }
                     }
                  }

                  // Winnings of 999 or less reset game data and show slot 2 when nothing is left
                  // or slot 3 otherwise. Higher winnings show slot 1 on a win and slot 0
                  // otherwise.
                  if (CardTable.getWinnings() <= 999) {

                     GameScreen3.resetGameData();

                     if (CardTable.getWinnings() == 0) {
                        showHint(false, true, 2);
                     } else {
                        showHint(false, true, 3);
                     }

                  }

                  else {

                     if (CardTable.isWin()) {
                        showHint(false, true, 1);
                     } else {
                        showHint(false, false, 0);
                     }
                  }
                  // Tries each of the first ten unlocks and counts the claimed ones for the later
                  // check against 10.
                  if (CardTable.getWinnings() != 0) {
                     for (int i = 0; i < 10; i++) {
                        CardTable.tryUnlock(i);
                        if (CardTable.claimed[i])
                           clearedCount++;

                     }
                  }

                  break;
               // Phases 1 to 4 only let ticks pass, so the decision at phase 5 comes on the sixth
               // processed tick of this state.
               case 1:
                  break;
               case 2:
                  break;
               case 3:
                  break;
               case 4:
                  break;
               default:
                  if (phase >= 100) {
                     int amount = Progress.getAmount();
                     resetProgress();
                     amount = Math.min(amount + 0, 1000000000);
                     Progress.setAmount(amount);
                     return 2;
                  } else if (CardTable.lastUnlocked != -1) {
                     enterState(STATE_UNLOCK_DIALOG);
                  } else {

                     showMainMenu();

                     return 3;

                  }
                  break;
            }
            phase++;
            break;

         case STATE_LEVEL_PAUSE:
            // While paused the level keeps ticking. The select bit or key 1 returns 1, and without
            // a level the method returns 2.
            if (activeLevel != null) {
               CardTable.advanceTime(delta);
               activeLevel.onTick(delta);
               CardTable.clearAllKeys();
               if (currentState == STATE_LEVEL_PAUSE) {
                  if ((keyFlags & 0x10) != 0
                        || key == 1) {
                     return 1;
                  }

               }

            } else {
               return 2;
            }
            break;
         case STATE_UNLOCK_DIALOG:
            if ((keyFlags & 0x10) != 0
                  || (key != -1))

            {
               // Any key or the select bit leaves the dialog. Fewer than ten claims go back to the
               // main menu; all ten show the all-complete dialog.
               if (clearedCount < 10) {
                  showMainMenu();

                  return 3;

               }

               else {
                  enterState(STATE_ALL_COMPLETE);
               }
            }
            break;
         case STATE_STAGE_COMPLETE:
            mainForm.update(delta);
            if ((keyFlags & 0x10) != 0
                  || (key != -1)) {
               // levelStarted is still true, so the queued play state resumes the running level
               // without loading.
               enterState(STATE_LEVEL_PLAY);
            }
            break;
         case STATE_ALL_COMPLETE:
            mainForm.update(delta);
            if ((keyFlags & 0x10) != 0
                  || (key != -1)) {
               return 5;
            }
            break;

      }

      // Once a level has started, a repaint request is reported once as 7 and then cleared.
      if (levelStarted && (pendingRepaint)) {
         pendingRepaint = false;
         return 7;
      }
      return 0;
   }

   private boolean isCleared(int stage, int levelIndex) {
      // Only the upper bounds are checked; indices of 6 or more stages or 3 or more slots count as
      // not cleared.
      if (stage >= 6 || levelIndex >= 3) {
         return false;
      }
      return cleared[stage][levelIndex];
   }

   private boolean isStageOpen(int stage) {
      // Opens stages lazily. Example: at winnings of 900000, stage 2 (800000) opens and stays open
      // even if winnings drop later, while stage 3 (1000000) stays closed.
      int currentWinnings = CardTable.getWinnings();
      if (!stageUnlocked[stage]) {
         if (stage >= 6 || stage < 0) {
            return false;
         }
         boolean shouldUnlock = currentWinnings >= THRESHOLDS[stage];
         markStageOpen(shouldUnlock, stage);
         return shouldUnlock;
      }
      return true;
   }

   private void markStageOpen(boolean shouldUnlock,
         int stage) {
      // Only ever sets a flag to true; nothing here closes a stage again.
      if (shouldUnlock && !stageUnlocked[stage]) {
         stageUnlocked[stage] = shouldUnlock;
      }
   }

   private boolean isRowCleared(int stage) {
      for (int levelIndex = 0; levelIndex < 3; levelIndex++) {
         if (!isCleared(stage, levelIndex)) {
            return false;
         }
      }
      return true;
   }

   private int getRoomOffset() {
      // Recomputed from zero on each call. In room mode it adds up the sizes of earlier stages
      // (stage 3 gives 6); outside room mode it stays 0.
      roomOffset = 0;
      if (inRoomMode && roomOffset <= 0) {
         for (int stage = 0; stage < stageIndex; stage++) {
            roomOffset += stageSizes[stage];
         }
      }
      return roomOffset;
   }

   private void drawCarousel(Graphics g) {
      int width = GameScreen.getCanvasWidth();
      int originX = width - width;
      int height = GameScreen.getPlayAreaHeight();
      int originY = height - height;
      int width1 = GameScreen.getCanvasWidth();
      int height1 = GameScreen.getPlayAreaHeight();
      // Backdrop, level image and overlay are all centred on the play area. The room animation
      // sits in the corner at (30, 30).
      backdropSprite.draw(g, width1 / 2, height1 / 2);
      if (inRoomMode) {
         animation.draw(g, 30, 30);
      }
      int scrollX = 0;
      int baseY = originY + (height >> 1) + 25;
      int labelWidth = GameScreen3.headerFont
            .stringWidth(labels[selectedIndex]);
      // Half of the width overflow, plus 5 px, is the swing amplitude. The sine angle grows from
      // idleTime, so it restarts whenever navigation zeroes idleTime.
      int excess = (labelWidth - width) / 2;
      if (excess > 0) {
         // swing an over-long title back and forth
         excess += 5;
         scrollX = excess * MathUtil.sin((idleTime / 16) << 8) >> 15;
      }
      // The image frame and the drawn label use the absolute index, the selection position plus
      // the stage offset.
      levelSprite.setFrame(selectedIndex + getRoomOffset());
      levelSprite.draw(g, GameScreen.getCanvasWidth() / 2,
            GameScreen.getPlayAreaHeight() / 2);
      overlaySprite.draw(g, GameScreen.getCanvasWidth() / 2,
            GameScreen.getPlayAreaHeight() / 2);
      GameScreen3.textFont.drawText(g,
            labels[getRoomOffset() + selectedIndex],
            originX + (width >> 1) + scrollX, originY + 25, 17);
      // The left arrow is hidden on the first entry. The right arrow is hidden on entry 1 in room
      // mode (two entries per stage) and on the last of the twelve entries otherwise.
      if (selectedIndex != 0) {
         GameScreen3.leftArrow.draw(g,
               originX + GameScreen3.leftArrow.getWidth(),
               originY + (height >> 1));
      }
      if (inRoomMode) {
         if (selectedIndex != 1) {
            GameScreen3.rightArrow.draw(g, originX + width
                  - GameScreen3.rightArrow.getWidth(),
                  originY + (height >> 1));
         }
      } else {
         if (selectedIndex < countLevels(false) - 1) {
            GameScreen3.rightArrow.draw(g, originX + width
                  - GameScreen3.rightArrow.getWidth(),
                  originY + (height >> 1));
         }
      }
   }

   private void drawStage(Graphics g) {

      // Map mode draws a gradient, grid lines every 22 px, the stage map shifted by (80, 50), and
      // then marker, tint and lock icon for each of the five stages.
      if (!simpleMode) {
         int mapX = 30;

         int screenWidth = GameScreen.getCanvasWidth();
         int screenHeight = GameScreen.getPlayAreaHeight();

         int midX = screenWidth / 2;
         int segmentHeight = (screenHeight - mapX) / 3;

         int mapOffsetX = 40 * 2;
         int mapOffsetY = 50;

         Painter.fillGradient(g, 0, 0,
               GameScreen.getCanvasWidth(),
               GameScreen.getPlayAreaHeight(), 7065310, 277109,
               1);

         g.setColor(0x129bc6);

         int cell = 22;
         int cols = GameScreen.getCanvasWidth() / cell;
         int rows = GameScreen.getPlayAreaHeight() / cell;

         for (int i = 1; i <= cols; i++) {
            g.drawLine(i * cell, 0, i * cell,
                  GameScreen.getPlayAreaHeight());
         }
         for (int i = 1; i <= rows; i++) {
            g.drawLine(0, i * cell,
                  GameScreen.getCanvasWidth(),
                  i * cell);
         }

         stageMap.draw(g, mapOffsetX + offsetX, mapOffsetY + offsetY);

         for (int stage = 0; stage < 5; stage++) {

            int cellX = stageMap.getAnchor(stage).getX();
            int cellY = stageMap.getAnchor(stage).getY();

            int markerX = cellX;
            int markerY = cellY;

            int checkLevel = stage;

            // Drawing calls isStageOpen, so painting the map can open a stage whose threshold has
            // been reached.
            boolean stageOpen = isStageOpen(checkLevel);

            // The selector sprite is centred over the current stage's anchor cell using the same
            // (80, 50) shift as the map.
            int isCurrent = checkLevel == stageIndex ? 1 : 0;

            if (isCurrent != 0) {
               selectorSprite.draw(g, markerX + (selectorSprite.getWidth() / 2) + mapOffsetX,
                     markerY + (selectorSprite.getHeight() / 2) + mapOffsetY);
            }

            int anim = selectorSprite.getModuleIndex();

            if (!stageOpen) {
               GameScreen.getInputHandler().setTint(255, -100, -90, -60);
            }

            if ((1 & isCurrent) != 0) {
               GameScreen.getInputHandler().setTint(255, 10 * anim, 10 * anim,
                     10 * anim);
            }

            // For a closed or current stage the last setTint call passes zero offsets.
            if (!stageOpen || isCurrent != 0) {
               GameScreen.getInputHandler().setTint(255, 00, 00, 00);
            }

            // A lock icon marks stages that are closed and whose three slots are not all cleared.
            if (!stageOpen && !isRowCleared(checkLevel)) {
               menu.setFrame(0);
               menu.getAnchor(0);
               textSprite.setFrame(0);

               textSprite.draw(g, markerX + mapOffsetX,
                     markerY + mapOffsetY);

            }
         }

         GameScreen3.textFont.drawText(g, subtitleText, midX, 2, 17);

         // The requirement banner shows only for a closed current stage; statusLine comes from
         // updateHint. An over-long line swings with a 7 px margin.
         if (!isStageOpen(stageIndex)) {

            int reqY = screenHeight >> 2;
            int reqLineHeight = GameScreen3.textFont.getHeight();
            int scrollX = 0;
            int lineWidth = GameScreen3.textFont.stringWidth(statusLine);
            int diff = (lineWidth - screenWidth) / 2;

            if (diff > 0) {
               // swing an over-long line back and forth
               diff += 7;
               scrollX = diff * MathUtil.sin(((idleTime / 16) << 8)) >> 15;
            }
            Painter.fillGradient(g, 0, reqY - reqLineHeight - 2,
                  screenWidth, reqLineHeight + 4, 0xf6f1,
                  0x2f9b, 1);
            GameScreen3.textFont.drawText(g, statusLine,
                  midX + scrollX, reqY, Graphics.BOTTOM | Graphics.HCENTER);
         }

         // The stage arrows appear only after the intro messages have finished.
         if (!showIntro) {
            GameScreen3.leftArrow.draw(g,
                  GameScreen3.leftArrow.getWidth(),
                  (screenHeight >> 1) + 14);
            GameScreen3.rightArrow.draw(g,
                  screenWidth - GameScreen3.rightArrow.getWidth(),
                  (screenHeight >> 1) + 14);
         }
      }

      else {
         // Simple mode lists five items named by the prefix and a number starting at 0. Closed
         // stages that are not cleared get the lock sprite as their icon.
         Painter form = roomForm;
         String prefix = "Room";
         int index = 1;
         int bgWidth = GameScreen.getCanvasWidth();

         GameScreen3.tileSprite(g, GameScreen3.backgroundTile);

         GameScreen3.textFont.drawText(g, subtitleText, bgWidth >> 1, 2, 17);

         form.setColors(0, 5, 0);

         for (int count = 0; count < 5; ++count) {
            int st = count;

            if (isStageOpen(st) || isRowCleared(st)) {
               form.setItem(count, 0, prefix + " " + count, (Sprite) null, 0);
            } else {
               textSprite.setFrame(0);
               form.setItem(count,
                     0,
                     prefix + " " + count,
                     textSprite,
                     0);
            }
         }

         form.setBounds(0, 0, GameScreen.getCanvasWidth(), 200);
         form.paint(g);

      }
   }

   public void paint(Graphics g) {
      int width = GameScreen.getCanvasWidth();
      int height = GameScreen.getPlayAreaHeight();

      switch (currentState) {
         case STATE_LEVEL_SELECT:
            drawCarousel(g);
            break;
         case STATE_LEVEL_PLAY:

            // The first loading pass fills the bar from 0 to 25 percent and the second from 25 to
            // 100. Example: step 4 of 8 in pass one gives 12, and 10 of 20 in pass two gives 25 +
            // 10 * 75 / 20 = 62. During the final wait it shows 100.
            if (!levelStarted) {
               int progress = 100;
               if (!timerStarted) {
                  int firstPassShare = 25;
                  if (loadDone) {
                     progress = firstPassShare
                           + loadProgress
                                 * (100 - firstPassShare)
                                 / loadTotal;
                  } else {
                     progress = loadProgress * firstPassShare / loadTotal;
                  }
               }
               GameScreen3.drawProgressBar(g, progress);
               break;
            }
            // Level content is drawn first, then the level itself, then CardTable popups on top.
            activeLevel.paintContent(g);
            activeLevel.paint(g);
            CardTable.drawAllPopups(g);
            break;
         case STATE_LEVEL_PAUSE:
            activeLevel.paintOverlay(g);
            break;
         case STATE_MAIN_MENU:
            drawStage(g);
            break;
         case STATE_PROMO:
            GameScreen3.drawBackground(g, true);
            animation.draw(g, 30, 30);
            break;
         case STATE_ROOM_INTRO:

            GameScreen3.drawBackground(g, false);

            int cx;
            int cy;
            // Local variable; here it is the animation length used for the slide, not the phase-1
            // duration.
            int phaseLength;

            switch (roomPhase) {
               case 0:
                  break;

               default:
                  cx = width >> 1;
                  cy = height >> 1;
                  // After the intro the animation rests at (30, 30). In phase 2 it slides from the
                  // centre in proportion to phaseTime. Example: at width 240, cx starts at 120,
                  // deltaX is -90, and halfway through the animation cx = 120 - 45 = 75.
                  if (!isRoomActive()) {
                     cx = 30;
                     cy = 30;
                  } else if (roomPhase == 2) {
                     // slide from the centre towards the corner
                     int deltaX = 30 - cx;
                     int deltaY = 30 - cy;
                     phaseLength = animation.getLength();
                     cx += (deltaX * phaseTime) / phaseLength;
                     cy += (deltaY * phaseTime) / phaseLength;
                  }
                  animation.draw(g, cx, cy);
                  break;

            }
            break;

         case STATE_UNLOCK_DIALOG:
            GameScreen3.drawBackground(g, true);
            mainForm.paint(g);
            GameScreen3.textFont.drawText(g, statusText,
                  GameScreen.getCanvasWidth() / 2, 10,
                  Graphics.TOP | Graphics.HCENTER);
            GameScreen3.captionSprite.draw(g, GameScreen.getCanvasWidth() / 2,
                  ((GameScreen.getPlayAreaHeight() + 20) / 2) - 20 + 0);
            // The portrait frame follows the most recent unlock and is drawn at the same point as
            // the caption.
            GameScreen3.portraitSprite.setFrame(CardTable.lastUnlocked);
            GameScreen3.portraitSprite.draw(g, GameScreen.getCanvasWidth() / 2,
                  ((GameScreen.getPlayAreaHeight() + 20) / 2) - 20 + (0 - 0));
            break;
         case STATE_STAGE_COMPLETE:
            GameScreen3.drawBackground(g, true);
            mainForm.paint(g);
            break;
         case STATE_ALL_COMPLETE:
            GameScreen3.drawBackground(g, true);
            mainForm.paint(g);
            GameScreen3.textFont.drawText(g, statusText,
                  GameScreen.getCanvasWidth() / 2, 10,
                  Graphics.TOP | Graphics.HCENTER);
            break;

         default:
            return;
      }
   }

   /**
    * During the promo the corner animation is drawn again so it stays above whatever overlays the
    * screen.
    */
   public void paintOverlay(Graphics g) {
      switch (currentState) {
         case STATE_PROMO:
            animation.draw(g, 30, 30);
            break;
         default:
            break;
      }

   }

   private CardTable createLevel(int index) {
      // Picks the level class from the game-type column. An unknown type gives null, and
      // startLevel then stops before changing state.
      switch (getLevelValue(inRoomMode, index, 1)) {
         case 1:
            return new GameScreen4();
         case 2:
            return new BlackjackGame();
         case 3:
            return new RouletteScreen();
         case 4:
            return new BettingGame();
         case 5:
            return new PuzzleLevel();
         default:
            return null;
      }
   }

   public void disposeLevel() {
      if (activeLevel != null) {
         // Errors from onReset are swallowed so the reference is dropped in every case.
         try {
            activeLevel.onReset();
         } catch (Exception exception) {
         }
         activeLevel = null;
      }
   }

   private void startLevel(int index) {
      // Resets per-level counters and CardTable unlock flags before the old level is torn down.
      // These resets happen even if the new level cannot be created.
      levelStarted = false;
      clearedCount = 0;
      hintVariant = 1;
      loadProgress = 0;
      loadDone = false;

      for (int k = 0; k < 12; k++) {
         CardTable.unlocked[k] = false;
      }
      CardTable.lastUnlocked = -1;
      GameScreen.releaseSfx();
      CardTable.setUnlockIndex(index);
      if (activeLevel != null) {
         try {
            activeLevel.onReset();
         } catch (Exception exception) {
         }
         activeLevel = null;
      }
      activeLevel = createLevel(index);
      if (activeLevel == null) {

         return;
      }
      loadTotal = activeLevel.getLoadStepCount();
      int rounds = 0;
      // Room mode plays 10 rounds on stage 3 and 5 rounds on other stages; outside room mode 0 is
      // passed.
      if (inRoomMode) {
         if (stageIndex == 3) {
            rounds = 10;
         } else {
            rounds = 5;
         }
      }
      int gameType = getLevelValue(inRoomMode, index, 1);
      CardTable.startGame(inRoomMode, stageIndex, rounds, gameType);

      // enterState only queues the play state, so onAction reaches the new level before the play
      // state is applied on the next update.
      enterState(STATE_LEVEL_PLAY);
      activeLevel.onAction(getLevelValue(inRoomMode, index, 2));
      return;
   }

   private void updateHint() {
      // statusLine is rewritten only for a closed stage. The old text can remain, but drawStage
      // shows it only for closed stages.
      if (!isStageOpen(stageIndex)) {
         statusLine = GameScreen.formatText(
               GameScreen.readString(119),
               new String[] { Integer
                     .toString(THRESHOLDS[stageIndex]) });
      }

   }

   public void keyPressed(int key, int type) {
      if (mainForm != null && pointerMode == 1000) {
         mainForm.keyEvent(key, type);
         return;
      }

      // During play and pause keys go to CardTable first, or to the blackjack overlay when paused
      // in game mode 2. The key is then still handled below.
      if (currentState == STATE_LEVEL_PLAY
            || currentState == STATE_LEVEL_PAUSE) {
         if (currentState == STATE_LEVEL_PAUSE
               && CardTable.gameMode == 2)
            BlackjackGame.overlayPainter.keyEvent(key, type);
         else {
            CardTable.onKey(type, key);

         }
      }

      // Presses and releases update keyFlags. Keys other than 2, 4, 5, 6 and 8 leave bit 0, so the
      // flags stay unchanged.
      if (type == 0
            || type == 1) {
         int gameKey = GameScreen.mapKeyCode(key);
         int bit = 0;
         switch (gameKey) {
            case '2':
               bit = 4;
               break;
            case '4':
               bit = 1;
               break;
            case '5':
               bit = 16;
               break;
            case '6':
               bit = 2;
               break;
            case '8':
               bit = 8;
         }
         if (type == 0) {
            keyFlags |= bit;
         } else {
            keyFlags &= ~bit;
         }
         switch (currentState) {
            case STATE_LEVEL_SELECT:
               if (type == 0) {
                  if (gameKey == '4') {
                     // Left and right move the selection and clamp it to 0 through total - 1
                     // without wrapping.
                     --selectedIndex;
                     if (selectedIndex < 0) {
                        selectedIndex = 0;
                     }
                     idleTime = 0;
                  } else if (gameKey == '6') {
                     int total = countLevels(inRoomMode);
                     selectedIndex += 1;
                     if (selectedIndex == total) {
                        selectedIndex = total - 1;
                     }
                     idleTime = 0;
                  } else if (gameKey == '5') {
                     selectPressed = true;
                  }
               }
               return;
            case STATE_STAGE_COMPLETE:
               mainForm.keyEvent(key, type);
               break;

            case STATE_ALL_COMPLETE:
               mainForm.keyEvent(key, type);
               break;
            case STATE_MAIN_MENU:
               int maxStageIndex = 4;
               int candidate = stageIndex;
               // Only presses made while no state is queued count. In map mode '4' and '6' wrap
               // through stages 0 to 4; in simple mode '2' and '8' are passed to roomForm.
               if (type == 0
                     && pendingState == -1) {
                  switch (gameKey) {
                     case '#':
                        if (cheatEnabled) {
                           stageUnlocked[candidate] = true;
                           CardTable.roundResult = 1;
                        }
                        break;
                     case '2':
                        if (simpleMode) {
                           roomForm.keyEvent(key,
                                 type);
                        }
                        break;
                     case '4':
                        if (!simpleMode && --candidate < 0) {
                           candidate = maxStageIndex;
                        }
                        break;
                     case '6':
                        if (!simpleMode && ++candidate > maxStageIndex) {
                           candidate = 0;
                        }
                        break;
                     case '8':
                        if (simpleMode) {
                           roomForm.keyEvent(key,
                                 type);
                        }
                        break;
                  }
                  // Any press, including keys that change nothing, refreshes the hint and soft
                  // keys and restarts the text swing.
                  stageIndex = candidate;
                  updateHint();
                  dirty = true;
                  idleTime = 0;
               }
               break;
            default:
               break;
         }

      }
      // Type 3 events become pendingKey, which update reads on its next processed tick.
      if (type == 3) {
         pendingKey = key;

      }
   }

   public void pointerPressed(int x, int y, int type) {
      // mainForm sees every pointer event before the state-specific handling.
      if (mainForm != null) {
         mainForm.pointerEvent(x, y, type);
      }
      switch (currentState) {
         case STATE_LEVEL_SELECT:
            if (type == 0) {

               int leftArrowY = GameScreen.getPlayAreaHeight() >> 1;
               int startX = 2;
               int rightArrowY = leftArrowY - 5;
               int width1 = GameScreen.getCanvasWidth();
               // The left hit box is centred near x = 2 at mid height and extends by the arrow
               // size plus 15 px each way.
               if (x > startX
                     - GameScreen3.leftArrow
                           .getWidth()
                     - 15
                     && x < startX
                           + GameScreen3.leftArrow
                                 .getWidth()
                           + 15
                     && y < leftArrowY
                           + GameScreen3.leftArrow
                                 .getHeight()
                           + 15
                     && y > leftArrowY
                           - GameScreen3.leftArrow
                                 .getHeight()
                           - 15) {
                  selectedIndex -= 1;
                  if (selectedIndex < 0) {
                     selectedIndex = 0;
                  }
                  idleTime = 0;

               } else if (x > width1
                     - GameScreen3.rightArrow
                           .getWidth()
                     - 5 - 15
                     && x < width1
                           + GameScreen3.rightArrow
                                 .getWidth()
                           + 15 + 0
                     && y < rightArrowY
                           + GameScreen3.rightArrow
                                 .getHeight()
                           + 15
                     && y > rightArrowY
                           - GameScreen3.rightArrow
                                 .getHeight()
                           - 15) {
                  // Tapping the right arrow advances the selection, clamped at the last entry in
                  // the same way as the '6' key.
                  int total = countLevels(inRoomMode);
                  selectedIndex += 1;
                  if (selectedIndex == total) {
                     selectedIndex = total - 1;
                  }
                  idleTime = 0;
                  break;
               }
            }

            break;
         case STATE_LEVEL_PLAY:
            if (levelStarted) {
               CardTable.handleTouch(x, y, type,
                     false);
            }
            break;
         case STATE_LEVEL_PAUSE:
            CardTable.handleTouch(x, y, type, true);
            break;

         case STATE_MAIN_MENU:
            if (type == 0) {
               int maxStageIndex = 4;
               int candidate = stageIndex;
               int screenWidth = GameScreen.getCanvasWidth();
               int screenHeight = GameScreen.getPlayAreaHeight();

               // The hit boxes roughly follow where drawStage draws the arrows, with 15 px
               // padding.
               int leftArrowX = GameScreen3.leftArrow.getWidth() - 10;
               int rightArrowX = screenWidth
                     - GameScreen3.rightArrow.getWidth();

               int arrowY = (screenHeight >> 1) + 14;
               int centerY = screenHeight / 2;

               if (x > leftArrowX - 15
                     && x < leftArrowX
                           + GameScreen3.leftArrow
                                 .getWidth() + 10
                           + 15
                     && y > arrowY
                           - GameScreen3.leftArrow
                                 .getHeight()
                           - 15
                     && y < arrowY
                           + GameScreen3.leftArrow
                                 .getHeight()
                           / 2 + 15) {
                  if (--candidate < 0) {
                     candidate = maxStageIndex;
                  }
               } else if (x > rightArrowX
                     - GameScreen3.leftArrow.getWidth()
                     - 15
                     && x < rightArrowX
                           + GameScreen3.rightArrow
                                 .getWidth()
                           + 15
                     && y > arrowY
                           - GameScreen3.leftArrow
                                 .getHeight()
                           - 15
                     && y < arrowY
                           + GameScreen3.rightArrow
                                 .getHeight()
                           / 2 + GameScreen3.leftArrow.getHeight()
                           + 15
                     && ++candidate > maxStageIndex) {
                  // The ++candidate in the condition runs only after every earlier test has
                  // passed, so only a right-arrow hit advances the stage, wrapping from 4 to 0.
                  candidate = 0;
               }
               // Tapping the candidate stage's cell uses the same (80, 50) shift as drawing and
               // feeds key 0 as a type 3 event, which update takes as confirmation.
               if (x > stageMap.getAnchor(candidate).getX() + 40 * 2
                     && x < stageMap.getAnchor(candidate).getX() + stageMap.getAnchor(candidate).getWidth()
                           + 40 * 2
                     && y > stageMap.getAnchor(candidate).getY() + 50
                     && y < stageMap.getAnchor(candidate).getY() + stageMap.getAnchor(candidate).getHeight()
                           + 50) {
                  keyPressed(0, 3);
               }

               stageIndex = candidate;
               updateHint();
               dirty = true;
               idleTime = 0;
            }
            break;
         default:
            break;

      }
   }

   public void sizeChanged() {
      if (mainForm != null) {
         // Resizes the main form to 90 percent of the canvas and play area.
         mainForm.setSize(GameScreen.getCanvasWidth() * 9 / 10, GameScreen.getPlayAreaHeight() * 9 / 10);
         needsRepaint = true;
      }
   }

   public void pause() {
      reset();
      dirty = true;
      needsRepaint = true;
      // A paused level is first queued back to play, so resuming does not land in the pause
      // overlay. activeLevel must exist in both states.
      if (currentState == STATE_LEVEL_PLAY) {
         activeLevel.onHide();
      } else if (currentState == STATE_LEVEL_PAUSE) {
         enterState(STATE_LEVEL_PLAY);
         activeLevel.onHide();
      }
      AppHost.getInstance().stopAll();
   }

   public void resume() {

      dirty = true;
      // Leaves room mode and opens the full level list at its first entry.
      inRoomMode = false;
      enterState(STATE_LEVEL_SELECT);
      selectedIndex = 0;
      selectPressed = false;
   }

   public void returnToTitle() {

      // Queues the pause state, whose setup calls activeLevel.resetScroll, so a level must exist.
      enterState(STATE_LEVEL_PAUSE);
   }

   public void showLevelSelect() {

      dirty = true;
      enterState(STATE_LEVEL_SELECT);

   }

   public void showMainMenu() {
      dirty = true;
      // Enters room mode and brings back the stage remembered when the room intro began.
      inRoomMode = true;
      selectedIndex = 0;
      stageIndex = savedStage;
      dirty = true;
      enterState(STATE_MAIN_MENU);
   }

   private static int firstFreeSlot() {
      // Returns the first empty slot of the current stage. When all three are filled it returns 2,
      // so the last slot is marked again.
      for (int j = 0; j < 3; j++) {
         if (!cleared[stageIndex][j]) {
            return j;
         }
      }
      return 2;
   }

   public static void claimSlot() {

      // Marks the slot and saves right away, so the completion survives a restart.
      slot = firstFreeSlot();
      cleared[stageIndex][slot] = true;
      GameScreen3.saveGameData();
   }

   public void reset() {
      // Clears CardTable keys, the pending key, the held-key bits and the select flag together.
      CardTable.releaseAllKeys();
      pendingKey = -1;
      keyFlags = 0;
      selectPressed = false;
   }

   private void refreshSoftKeys() {

      // Clears every slot, then sets soft keys for the current state. On the main menu the second
      // key appears only for an open stage; during play the level sets its own keys once started.
      GameScreen.clearSlots();
      switch (currentState) {
         case STATE_LEVEL_SELECT:
            GameScreen.setSoftKey(13, 0);
            GameScreen.setSoftKey(0, 0);
            break;
         case STATE_LEVEL_PLAY:
            if (levelStarted) {
               activeLevel.onClose();
            }
            break;
         case STATE_MAIN_MENU:
            GameScreen.setSoftKey(13, 3);
            if (isStageOpen(stageIndex)) {
               GameScreen.setSoftKey(0, 0);
            }
            break;
         case STATE_PROMO:
            GameScreen.setSoftKey(1, 0);
            break;
         case STATE_LEVEL_PAUSE:
            GameScreen.setSoftKey(1, 0);
            break;
         case STATE_UNLOCK_DIALOG:
            GameScreen.setSoftKey(1, 0);
            break;
         case STATE_STAGE_COMPLETE:
            GameScreen.setSoftKey(1, 0);
            break;
         case STATE_ALL_COMPLETE:
            GameScreen.setSoftKey(1, 0);
            break;
      }
      needsRepaint = true;
   }

   public void onResume() {
      refreshSoftKeys();
   }

   public boolean isNotInRoom() {
      return !inRoomMode;
   }

   private boolean isRoomActive() {
      // Phase 1 always counts as running, phase 2 until the animation finishes, and nothing counts
      // outside room mode.
      return inRoomMode
            && (roomPhase == 1 || (roomPhase == 2 && !animation.isFinished()));
   }

   private boolean isPlayerPickStyle() {
      return roomStyle == 1;
   }

   public int getCommandId() {
      // A queued state wins, so the command id matches the screen about to be shown.
      int state = (pendingState == -1) ? currentState : pendingState;
      if (state != STATE_LEVEL_PLAY && state != STATE_LEVEL_PAUSE) {
         return 65546;
      }
      return 65550;
   }

   public void unlockAll() {

      cheatEnabled = true;
   }

   public boolean isPlaying() {
      return currentState == STATE_LEVEL_PLAY && levelStarted;
   }

   public boolean isPlayingIdle() {
      // Also requires that no state change is queued.
      return currentState == STATE_LEVEL_PLAY && levelStarted && pendingState == -1;
   }

   private boolean hasElapsedSince() {
      long now = System.currentTimeMillis();
      // The first call starts the timer and returns false. Later calls return true once 150 ms
      // have passed and clear timerStarted, so the next call starts a new wait.
      if (!timerStarted) {
         timerStarted = true;
         timerStart = now;
      }
      if ((int) (now - timerStart) < 150) {
         return false;
      }
      timerStarted = false;

      return true;
   }

}
