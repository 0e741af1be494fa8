/*
 * Runs the shared state of a card table game: balances, bets, key and touch input, five animated
 * on-screen controls, five sliding popup slots, a packed deck and a scrolling rules panel.
 * startGame loads the text tables and sets the balances, bet limits, controls and popups. After
 * that, each frame tickGame advances the credit count-up, the control timers and the popups, while
 * paint, drawAllPopups and paintPanel draw from the same static fields. onKey and handleTouch only
 * set input flags and control phases, and updateBet reads those flags to change the bet. When a
 * round ends, settleRound compares the two balances, sets roundResult and roundMargin and marks an
 * unlock, and tryUnlock then uses those values to claim entries.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Almost all state is static, so every subclass instance shares one set of balances, bets, input
 * flags, controls and popups. Only the cached status strings and their last-shown values belong to
 * each instance. Subclasses supply the abstract hooks.
 */
abstract class CardTable {
   /**
    * Index into unlocked that markUnlocked sets when the settled round is a win; chosen through
    * setUnlockIndex.
    */
   private static int unlockIndex;

   /**
    * Signed credit difference of the last settled round, written by settleRound and compared by
    * tryUnlock with requirements other than 0 and 1.
    */
   public static int roundMargin;
   /**
    * Id most recently claimed by tryUnlock, or -1 until a claim succeeds.
    */
   public static int lastUnlocked = -1;
   /**
    * Flags that markUnlocked sets on a win and tryUnlock only reads. The score and requirement
    * tables have ten entries, so tryUnlock takes ids 0 to 9 only.
    */
   public static boolean[] unlocked = {
           false, false, false, false, false, false, false, false, false, false, false, false
   };
   /**
    * Set by tryUnlock on success and never cleared here, so each entry can be claimed a single
    * time.
    */
   public static boolean[] claimed = {
           false, false, false, false, false, false, false, false, false, false, false, false
   };
   /**
    * Minimum winnings per entry, ascending; tryUnlock checks these before anything else.
    */
   private static final int[] unlockScores = {
           50000, 100000, 250000, 500000, 800000, 900000, 1000000, 1200000,
           1500000, 2000000
   };
   /**
    * Condition per entry read by tryUnlock: 1 needs the unlock flag, 0 needs nothing, and any
    * other value is a minimum roundMargin that also needs the flag.
    */
   private static final int[] unlockRequirements = {
           1, 1, 5000, 1, 1, 1, 10000, 1,
           1, 1
   };

   protected static int centerX;
   protected static int centerY;
   /**
    * A press clears all four held directions before setting one, so only one direction counts as
    * held at a time; a release clears only its own flag.
    */
   protected static boolean leftHeld;
   protected static boolean rightHeld;
   protected static boolean upHeld;
   protected static boolean downHeld;
   protected static boolean dismissed;
   /**
    * Set by every key event and every control touch, and cleared by clearTouchFlags; updateBet
    * refreshes its repeat timer only on frames where this is true.
    */
   protected static boolean touchActive;
   /**
    * These flags stay set from a press until clearAllKeys; pressing one direction clears only its
    * opposite. The fire flag is also cleared by clearTouchFlags.
    */
   protected static boolean leftKeyDown;
   protected static boolean rightKeyDown;
   protected static boolean upKeyDown;
   protected static boolean downKeyDown;
   protected static boolean fireKeyDown;
   /**
    * keyEvent and keyCode are set only for event type 3, while eventArg and eventType record every
    * event.
    */
   protected static boolean keyEvent;
   protected static int keyCode;
   protected static int eventArg;
   protected static int eventType;
   protected static boolean key1Held;
   protected static boolean key3Held;
   protected static boolean key7Held;
   protected static boolean key9Held;
   protected static boolean keyHashHeld;
   /**
    * -1 means no repeat time is recorded; holdActive stays true while left or right was held at
    * the last input update, so repeats can continue without new events.
    */
   private static long lastHoldTime = -1;
   private static boolean holdActive;
   protected static boolean cheatsEnabled;
   protected static int totalRounds;
   protected static int roundNumber;
   protected static boolean playerMode;
   protected static int menuSlot;
   /**
    * In player mode this decides isInteractive and thus whether controls are drawn; tickGame flags
    * a redraw when it changes.
    */
   protected static boolean playerTurn = true;
   public static Random random;
   /**
    * Balance shown in the status panel; it can lag the real balance while a credit count-up runs.
    */
   private static int displayedChips;
   /**
    * -1 when no count-up is running; otherwise the milliseconds since startCreditAnimation,
    * advanced by updateCreditAnimation.
    */
   private static int animTimer = -1;
   private static int animStart;
   private static int animAmount;
   /**
    * Board balance used for the primary side in player mode; the rival balance starts at 1000
    * until setAllCredits overwrites it.
    */
   private static int boardCredits;
   private static int rivalCredits = 1000;
   protected static int rivalBet;
   /**
    * Bet granularity: getMaxBet rounds the balance down to a multiple of it, and updateBet uses it
    * as the base step.
    */
   protected static int betStep;
   protected static boolean menuOpen;
   private static Sprite panelSprite;
   private static String countFormat;
   private static String amountFormat;
   public static int gameMode;
   private static boolean menuPressed;
   /**
    * Wrapped texts for messageIds, read by index: 0 for the primary credit notice, 1 for the
    * secondary notice, 2 and 3 for the turn messages.
    */
   private static String[][] messageLines;
   private static final int[] messageIds = {52, 51, 301, 300};
   /**
    * Read by index: 0 result header, 1 win format, 2 loss format, 3 push text, 5 replacement
    * bubble label, 7 rules panel text.
    */
   private static String[] labels;
   private static final int[] labelIds = {115, 116, 117, 118, 176, 173, 147, 155};
   /**
    * Set from the board balance at settlement in player mode; startGame carries it over as the
    * next starting balance, and tryUnlock compares it with unlockScores.
    */
   public static int winnings;
   /**
    * 0 while unsettled (reset by startGame), then 1 win, 2 loss, 3 push.
    */
   public static int roundResult;
   private static boolean wasPlayerTurn;
   public static boolean redrawNeeded;
   private static boolean resultShown;
   private static int minBet;
   private static int currentBet;
   /**
    * -1 shows currentBet in the status panel, -2 shows 0, and any other value is shown as it is.
    */
   private static int betOverride = -1;
   /**
    * Milliseconds that left or right has been held; added in advanceControls and reset on every
    * release, and it drives the doubling in updateBet.
    */
   private static int holdTicks;
   private static boolean holdReset;
   /**
    * Exclusive upper bound for selectedIndex when the up control steps the selection.
    */
   protected static int maxSlotIndex = 1;
   protected static int selectedIndex;
   /**
    * Copied from selectedIndex at the start of each updateBet so callers can tell whether the
    * selection moved.
    */
   protected static int prevSelectedIndex;
   private String creditsText = "";
   private String betText = "";
   private String rivalCreditsText = "";
   private String rivalBetText = "";
   /**
    * Start at -1 so the first drawStatus always formats its text; later frames reformat only when
    * a value changes.
    */
   private int lastCreditsShown = -1;
   private int lastBetShown = -1;
   private int lastRivalCreditsShown = -1;
   private int lastRivalBetShown = -1;
   private int lastRoundShown = -1;
   private String roundText = "";
   /**
    * 113 ints hold 452 one-byte cards; for example 8 decks of 52 cards plus 4 jokers each use 448
    * of them.
    */
   public static final int[] cards;
   public static final int[] packShifts;
   public static final int[] packMasks;
   protected static int deckSize;
   /**
    * Position of the next card nextCard returns; reset only by initDeck.
    */
   private static int dealIndex;
   private static final int[][] cardPairs;
   protected static int[] chipValues;
   public static Sprite controlSprite;
   private static Sprite commandSprite;
   private static Sprite highlightSprite;
   private static boolean showBubbles;
   /**
    * String ids for control command labels; startGame reads them into localizedLabels, which
    * drawControls indexes by command number.
    */
   protected static final int[] textIds;
   private static String[] localizedLabels;
   /**
    * Milliseconds since each control's last phase change, advanced by advanceControls; values of
    * 500 or more mean a slide has finished.
    */
   private static int[] controlTimers;
   private static int[] controlStates;
   public static int controlOriginX;
   public static int controlOriginY;
   /**
    * controlsShown decides whether keys and touches affect the controls and whether bubbles may
    * appear; controlsVisible decides whether the controls are drawn and hit-tested.
    */
   private static boolean controlsShown;
   private static boolean controlsVisible;
   private static boolean infoVisible;
   private static boolean labelsVisible;
   /**
    * Hides the credits text and the rival side of the status panel, yet forces paint to draw the
    * status even when infoVisible is false.
    */
   protected static boolean hideBank;
   protected static Sprite buttonSprite;
   private static int ticks;
   /**
    * Width of "WW" in the button font, added as padding to each bubble's width.
    */
   private static int padWidth;
   private static int[] controlCommands;
   private static int[] popupProgress;
   private static int[] popupY;
   /**
    * Total lifetime in milliseconds including 400 ms of slide time; a negative value keeps the
    * popup until setPopupVisible ends it.
    */
   private static int[] popupDuration;
   private static String[][] popupLines;
   private static int[] popupWidth;
   private static int[] popupValue;
   private static boolean[] popupActive;
   /**
    * Makes the next tickPopups skip advancing, so a popup shown mid-frame starts its slide-in at
    * progress 0.
    */
   private static boolean popupJustShown;
   protected static int scrollOffset;
   protected static int maxScroll;
   protected static int panelTime;
   protected static boolean scrollable;
   protected static int panelWidth;
   protected static int panelHeight;
   protected static int panelX;
   protected static int panelY;
   protected static String[] panelLines;
   protected static int animClock;
   protected static int lastTouchX;
   protected static int lastTouchY;
   protected static int lastTouchType;

   static {
      random = new Random();
      betStep = 10;
      winnings = 0;
      minBet = 1;
      currentBet = minBet;
      cards = new int[113];
      // Card slot n of a word lives at shift packShifts[n], so index 0 sits in the high byte; card
      // 5 is word 1, slot 1, bits 16 to 23.
      packShifts = new int[]{24, 16, 8, 0};
      packMasks = new int[]{255, 255, 255, 255};
      cardPairs = new int[][]{{0, 3}, {2, 1}, {2, 6}, {2, 13}, {0, 5}};
      chipValues = new int[]{1, 5, 10, 25, 50, 100, 500, 1000, 5000, 10000};
      textIds = new int[]{160, 161, 162, 163, 164, 165, 166, 168, 169, 170, 171, 175, 174, 172, 189, 176, 177, 178, 179, 180, 182, 183, 181, 185, 167, 186, 187, 188, 104, 103};
      // Each per-control array and each popup array has five entries: left, right, up, down and
      // fire controls, and popup slots 0 to 4.
      controlTimers = new int[5];
      controlStates = new int[5];
      labelsVisible = true;
      controlCommands = new int[5];
      popupProgress = new int[5];
      popupY = new int[5];
      popupDuration = new int[5];
      popupLines = new String[5][];
      popupWidth = new int[5];
      popupValue = new int[5];
      popupActive = new boolean[5];

      for (int i = 0; i < 5; ++i) {
         popupActive[i] = false;
      }

      popupJustShown = false;
      panelLines = null;
      animClock = 0;
   }

   /**
    * primary selects the board balance in player mode, or the shared Progress value otherwise;
    * non-primary always means the rivalCredits field.
    */
   protected static int getCredits(boolean primary) {
      if (!primary) {
         return rivalCredits;
      } else if (playerMode) {
         return boardCredits;
      } else {
         return Progress.getAmount();
      }
   }

   /**
    * An addition that would pass the cap is dropped, not clamped: 999,999,000 plus 2,000 leaves
    * the balance unchanged. The Progress path checks no cap here.
    */
   protected static void addCredits(int amount, boolean primary) {
      // Credits are capped at one billion
      if (!primary) {
         if (rivalCredits + amount <= 1000000000) {
            rivalCredits += amount;
         }
      } else if (playerMode) {
         if (boardCredits + amount <= 1000000000) {
            boardCredits += amount;
         }
      } else {
         Progress.add(amount);
      }

   }

   /**
    * Subtracts from the selected balance and clamps board and rival balances at zero, e.g. 300
    * minus 500 gives 0; a negative amount raises them with no cap.
    */
   protected static void adjustCredits(int amount, boolean primary) {
      if (!primary) {
         rivalCredits -= amount;
         if (rivalCredits < 0) {
            rivalCredits = 0;
         }
      } else if (playerMode) {
         boardCredits -= amount;
         if (boardCredits < 0) {
            boardCredits = 0;
         }
      } else {
         Progress.subtract(amount);
      }

   }

   /**
    * Writes the value without any cap or clamp.
    */
   protected static void setCredits(int amount, boolean primary) {
      if (!primary) {
         rivalCredits = amount;
      } else if (playerMode) {
         boardCredits = amount;
      } else {
         Progress.setAmount(amount);
      }

   }

   /**
    * Ignored outside player mode, so winnings keep their last player-mode value there.
    */
   protected static void setWinnings(int amount) {
      if (playerMode) {
         winnings = amount;
      }

   }

   protected static int getWinnings() {
      return winnings;
   }

   /**
    * Gives the board and the rival the same starting value, which lets settleRound treat the rival
    * balance as the round's starting point.
    */
   protected static void setAllCredits(int amount) {
      if (playerMode) {
         setCredits(amount, true);
         setCredits(amount, false);
      }

   }

   /**
    * The count-up holds the displayed value for the first 2000 ms, moves it linearly to the
    * balance over the next 1000 ms, and at 3000 ms starts slot 4's exit slide. The balance has
    * already been raised by startCreditAnimation. Example: start 10000, balance 12000, amount
    * 2000, timer 2500 gives 10000 + 2000*500/1000 = 11000 shown, and the popup counts down to 2000
    * - 2000*500/1000 = 1000.
    */
   protected static void updateCreditAnimation(int delta) {
      int target = getCredits(true);
      if (animTimer >= 0) {
         animTimer += delta;
         if (animTimer >= 3000) {
            animTimer = -1;
            setPopupVisible(4, true);
         } else if (animTimer >= 2000) {
            int duration = 1000;
            displayedChips = animStart;
            // The long arithmetic keeps products of large balances and times from overflowing int.
            displayedChips = (int)((long)displayedChips + (long)(target - animStart) * (long)(animTimer - 2000) / (long)duration);
            setPopupValue(4, (int)(animAmount - (long)animAmount * (animTimer - 2000) / duration));
         }
      }

      // With no count-up running, the display tracks the balance every tick.
      if (animTimer < 0) {
         displayedChips = getCredits(true);
      }

   }

   private static void cancelAnimation() {
      animTimer = -1;
   }

   public static void markUnlocked() {
      // roundResult must already be set, so this runs after settleRound decides the result.
      if(isWin()) {
         unlocked[unlockIndex] = true;
      }
   }

   public static boolean isUnlocked(int id) {
      return unlocked[id];
   }

   public static void setRoundMargin(int margin) {
      roundMargin = margin;
   }

   /**
    * An entry is claimed once: the winnings must reach its score, a requirement of 1 needs only
    * the unlock flag, 0 needs nothing, and other values also need roundMargin to be at least the
    * requirement.
    */
   public static boolean tryUnlock(int id) {
      if (winnings < unlockScores[id]) {
         return false;
      } else if (claimed[id]) {
         return false;
      } else if (unlockRequirements[id] == 1) {
         if (isUnlocked(id)) {
            claimed[id] = true;
            lastUnlocked = id;
            return claimed[id];
         }
      } else if (unlockRequirements[id] == 0) {
         claimed[id] = true;
         lastUnlocked = id;
         return claimed[id];
      } else if (unlockRequirements[id] <= roundMargin && isUnlocked(id)) {
         claimed[id] = true;
         lastUnlocked = id;
         return claimed[id];
      }

      return false;
   }

   public static boolean isWin() {
      return roundResult == 1;
   }

   public static boolean isLose() {
      return roundResult == 2;
   }

   public static boolean isPush() {
      return roundResult == 3;
   }

   /**
    * Ends a round: clears popups and controls, compares the two balances, shows the result popup,
    * records an unlock on a win and stores the margin. Returns true only when the board gained
    * credits.
    */
   protected static boolean settleRound() {
      redrawNeeded = true;
      resultShown = true;
      // false starts each slot's 200 ms exit slide instead of removing it at once.
      setAllPopups(false);
      cancelAnimation();
      setControlsVisible(false);
      String header = labels[0];
      int resetValue = 0;
      int boardTotal = getCredits(true);
      int startTotal = getCredits(false);
      // The round result compares the board balance with the rival's credits, which startGame set to
      // the same value in player mode.
      int difference = boardTotal - startTotal;
      setWinnings(getCredits(true));
      String msg;
      // Example: board 12500 against 10000 gives a difference of 2500, a win message containing
      // "2500", and a call to GameScreen2.claimSlot.
      if (difference > 0) {
         msg = header + GameScreen.formatText(labels[1], new String[]{"" + difference});
         GameScreen2.claimSlot();
         roundResult = 1;
      } else if (difference < 0) {
         // After a loss the status panel shows a bet of $0 until the override is reset.
         setBetOverride(-2);
         roundResult = 2;
         msg = header + GameScreen.formatText(labels[2], new String[]{"" + (-difference)});
      } else {
         roundResult = 3;
         msg = header + labels[3];
      }
      // Result popup in slot 2 for 5000 ms plus 400 ms of slides, a third of the way down, full
      // width; the amount it shows is reset to 0.
      showPopup(wrapText(msg), 2, 5000, GameScreen.getPlayAreaHeight() / 3, true);
      setPopupValue(2, resetValue);
      // markUnlocked reads roundResult, so it must come after the branch above.
      markUnlocked();
      // The round margin is set to the signed credit difference, which tryUnlock then compares against
      // its requirement.
      setRoundMargin(difference);
      if(difference>0) return true;
      return false;
   }

   /**
    * Per-frame update; the order matters because the credit count-up may end popup slot 4 before
    * tickPopups advances it.
    */
   public static void tickGame(int delta) {
      if (wasPlayerTurn != playerTurn) {
         redrawNeeded = true;
      }

      wasPlayerTurn = playerTurn;
      updateCreditAnimation(delta);
      // Draws one value each tick so the later shuffle depends on how many ticks have passed.
      random.nextInt();
      advanceControls(delta);
      tickPopups(delta);
   }

   /**
    * Draws the bottom bar, controls and status; popups are drawn separately through drawAllPopups.
    * The bar appears only in player mode while the menu is open, the table is not interactive or
    * slot 3 is showing.
    */
   public void paint(Graphics g) {
      if ((menuOpen || !isInteractive() || popupActive[3]) && playerMode) {
         int width = GameScreen.getCanvasWidth();
         int barHeight = GameScreen.getPlayAreaHeight() / 6;
         Painter.fillGradient(g, 0, GameScreen.getPlayAreaHeight() - barHeight, width, barHeight, 63217, 12187, 2);
         if (menuOpen) {
            GameScreen2.menu.setFrame(0);
            GameScreen2.menu.draw(g, GameScreen.getCanvasWidth() - 30, GameScreen.getPlayAreaHeight() - 30);
         }
      }

      // Controls are hidden while soft key 1 has id 1, even if visible and interactive.
      if (controlsVisible && isInteractive() && GameScreen.getSoftKeyId(1) != 1) {
         drawControls(g);
      }

      if (infoVisible || hideBank) {
         drawStatus(g);
      }

   }

   public static void loadTableSprites() {
      loadSprites();
   }

   /**
    * Type 0 is a press, 1 a release and 3 a non-key event whose code goes to keyCode. Mapped codes
    * 50, 52, 54 and 56 act as up, left, right and down, 53 as fire.
    */
   public static void onKey(int type, int code) {
      eventArg = code;
      eventType = type;
      touchActive = true;
      int key;
      if (type == 0) {
         key = GameScreen.mapKeyCode(code);
         downHeld = false;
         upHeld = false;
         rightHeld = false;
         leftHeld = false;
         switch(key) {
         case 50:
            upHeld = true;
            break;
         case 52:
            leftHeld = true;
            break;
         case 54:
            rightHeld = true;
            break;
         case 56:
            downHeld = true;
            break;
         default:
            break;
         }

         switch(key) {
         case 50:
            upKeyDown = true;
            downKeyDown = false;
            break;
         case 52:
            leftKeyDown = true;
            rightKeyDown = false;
            break;
         case 53:
            fireKeyDown = true;
            break;
         case 54:
            rightKeyDown = true;
            leftKeyDown = false;
            break;
         case 56:
            downKeyDown = true;
            upKeyDown = false;
            break;
         default:
            break;
         }

         switch(key) {
         case 35:
            keyHashHeld = true;
            break;
         case 49:
            key1Held = true;
            break;
         case 51:
            key3Held = true;
            break;
         case 55:
            key7Held = true;
            break;
         case 57:
            key9Held = true;
            break;
         default:
            break;
         }

         // Presses reach the controls only while they are shown, but releases below are always
         // forwarded so a pressed control can return to phase 1.
         if (controlsShown) {
            applyKeyToControl(key, false);
         }

         // With cheats enabled, key 0 sets the rival's credits to zero.
         if (cheatsEnabled && key == 48) {
            setCredits(0, false);
         }
      } else if (type == 1) {
         key = GameScreen.mapKeyCode(code);
         switch(key) {
         case 35:
            keyHashHeld = false;
            break;
         case 49:
            key1Held = false;
            break;
         case 51:
            key3Held = false;
            break;
         case 55:
            key7Held = false;
            break;
         case 57:
            key9Held = false;
            break;
         default:
            break;
         }

         switch(key) {
         case 50:
            upHeld = false;
            break;
         case 52:
            leftHeld = false;
            break;
         case 54:
            rightHeld = false;
            break;
         case 56:
            downHeld = false;
            break;
         default:
            break;
         }

         applyKeyToControl(key, true);
         holdTicks = 0;
         holdReset = false;
      }

      if (type == 3) {
         keyEvent = true;
         keyCode = code;
         // Code 27 toggles the control label bubbles and restarts the tick counter.
         if (code == 27) {
            showBubbles = !showBubbles;
            ticks = 0;
         }
      }

   }

   /**
    * Must run before drawStatus, settleRound, showMessage or initScrollPanel, because it loads the
    * format strings, labels and message lines they read. In player mode betStep becomes 1000 and
    * outside it 10.
    */
   public static void startGame(boolean playerGame, int slot, int rounds, int mode) {
      countFormat = GameScreen.readString(147);
      amountFormat = GameScreen.readString(292);
      padWidth = GameScreen3.buttonFont.stringWidth("WW");
      messageLines = new String[messageIds.length][];
      labels = new String[labelIds.length];
      localizedLabels = new String[textIds.length];

      int i;
      for (i = 0; i < messageIds.length; ++i) {
         messageLines[i] = wrapText(GameScreen.readString(messageIds[i]));
      }

      for (i = 0; i < labelIds.length; ++i) {
         labels[i] = GameScreen.readString(labelIds[i]);
      }

      for (i = 0; i < localizedLabels.length; ++i) {
         localizedLabels[i] = GameScreen.readString(textIds[i]);
      }

      hideBank = false;
      roundResult = 0;
      totalRounds = rounds;
      playerMode = playerGame;
      playerTurn = true;
      redrawNeeded = false;
      wasPlayerTurn = playerTurn;
      resultShown = false;
      gameMode = mode;
      if (playerMode) {
         roundNumber = 0;
         menuSlot = slot;
         // A first game with firstGamePending set starts both balances at 10000 and clears the flag;
         // otherwise earlier winnings carry over, with 10000 when none exist.
         if (GameScreen3.firstGamePending && winnings == 0) {
            setAllCredits(10000);
            GameScreen3.firstGamePending = false;
         } else {
            if (winnings == 0) {
               winnings = 10000;
            }

            setAllCredits(winnings);
         }

         if (mode == 3) {
            if (playerMode) {
               betStep = 1000;
            } else {
               betStep = 100;
            }
         } else {
            betStep = 1000;
         }

         menuOpen = false;
         // The rival bet is set here, before setMinBet, so it is clamped against the previous
         // minimum.
         setBetAmount(betStep, false);
      } else {
         betStep = 10;
      }

      // The minimum bet equals the step, and the player's bet starts at that minimum, clamped by
      // setBetAmount.
      setMinBet(betStep);
      setBetAmount(betStep, true);
      setControlsVisible(false);
      setInfoVisible(true);
      setLabelsVisible(true);
      resetControls();
      setBetOverride(-1);
      cancelAnimation();
      setAllPopups(true);
      // The display starts at the real balance with no count-up.
      setDisplayedChips(getCredits(true));
      int width = GameScreen.getCanvasWidth();
      int height = GameScreen.getPlayAreaHeight();
      // Centre of the play area, used by drawBorder.
      centerX = width >> 1;
      centerY = height >> 1;
   }

   public static void setUnlockIndex(int id) {
      unlockIndex = id;
   }

   public static void clearTouchFlags() {
      touchActive = false;
      keyEvent = false;
      fireKeyDown = false;
   }

   public static void clearArrowKeys() {
      leftHeld = false;
      rightHeld = false;
      upHeld = false;
      downHeld = false;
   }

   public static void clearAllKeys() {
      clearTouchFlags();
      leftKeyDown = false;
      rightKeyDown = false;
      upKeyDown = false;
      downKeyDown = false;
   }

   public void onSlotChanged(int slot) {
   }

   protected static int getBetAmount(boolean primary) {
      return primary ? currentBet : rivalBet;
   }

   /**
    * Rounds the balance down to a multiple of betStep, with a floor of 1: 12345 with step 1000
    * gives 12000, and 500 gives 1.
    */
   protected static int getMaxBet(boolean primary) {
      return Math.max(getCredits(primary) - getCredits(primary) % betStep, 1);
   }

   /**
    * The minimum wins over the maximum: with a maximum of 1 and minBet 1000, any request of 1 or
    * more stores 1000. Returns the stored bet.
    */
   public static int setBetAmount(int amount, boolean primary) {
      if (!primary) {
         rivalBet = Math.max(minBet, Math.min(getMaxBet(primary), amount));
         return rivalBet;
      } else {
         currentBet = Math.max(minBet, Math.min(getMaxBet(primary), amount));
         return currentBet;
      }
   }

   // Held left/right keys repeat every 500 ms; the step doubles for every 500 ms held.
   public static boolean updateBet() {
      prevSelectedIndex = selectedIndex;
      if (touchActive) {
         if (leftHeld || rightHeld) {
            lastHoldTime = System.currentTimeMillis();
            holdActive = true;

         } else {
            lastHoldTime = -1;
            holdActive = false;
         }
      } else if (holdActive && (lastHoldTime == -1 || System.currentTimeMillis() - lastHoldTime >= 500)) {
         lastHoldTime = System.currentTimeMillis();
      } else {
         return false;
      }
      int step;
      if (fireKeyDown) {
         return true;
      } else {
         if (leftHeld || rightHeld) {
            step = betStep;
            int holdStep = 0;
            // Example: step 1000 held for 1600 ms gives 1600/500 = 3 doublings, so 8000; doubling
            // stops once the step passes 100,000,000.
            while (holdStep < holdTicks / 500 && step <= 100000000) {
               step <<= 1;
               holdStep++;
            }
            if (leftHeld) {
               currentBet -= step;
               currentBet = Math.max(currentBet, minBet);
            }
            if (rightHeld) {
               currentBet += step;
               currentBet = Math.min(currentBet, getMaxBet(true));
            }
         }
         // When the up control has command 13, up moves the selection, capped at maxSlotIndex - 1;
         // otherwise it jumps the bet to the maximum, limited by the balance.
         if (upKeyDown) {
            if (controlCommands[2] == 13) {
               selectedIndex++;
               if (selectedIndex >= maxSlotIndex) {
                  selectedIndex = maxSlotIndex - 1;
               }
            } else {
               currentBet = Math.min(getMaxBet(true), getCredits(true));
            }
         }
         // Down with command 14 moves the selection, not below 0; otherwise it drops the bet to
         // the minimum.
         if (downKeyDown) {
            if (controlCommands[3] == 14) {
               selectedIndex--;
               if (selectedIndex < 0) {
                  selectedIndex = 0;
               }
            } else {
               currentBet = minBet;
            }
         }
         return false;
      }
   }

   public static final void setMinBet(int amount) {
      minBet = amount;
   }

   public static final void setBetOverride(int amount) {
      betOverride = amount;
   }

   /**
    * Left side shows credits on row 0 and the bet on row 1, each row 14 px tall. In player mode
    * the right side shows the rival's figures and the centre shows the round. Texts are rebuilt
    * only when their value changes.
    */
   private final void drawStatus(Graphics g) {

      int chips = getDisplayedChips();
      if (chips != lastCreditsShown) {
         creditsText = GameScreen.formatText(countFormat, new String[]{Integer.toString(chips)});
         lastCreditsShown = chips;
      }

      // Example: betOverride -1 with currentBet 2000 shows "$2000", -2 shows "$0", and 500 shows
      // "$500".
      int bet = betOverride == -2 ? 0 : (betOverride == -1 ? currentBet : betOverride);
      if (bet != lastBetShown) {
         betText = "$" + bet;
         lastBetShown = bet;
      }

      Font2 font = GameScreen3.textFont;
      int fontHeight = font.getHeight();
      if (labelsVisible) {
         if (!hideBank) {
            panelSprite.setFrame(0);
            panelSprite.draw(g, font.stringWidth(creditsText) + 3, 0);
         }

         panelSprite.setFrame(1);
         panelSprite.draw(g, font.stringWidth(betText) + 3, 0);
      }

      if (!hideBank) {
         font.drawString(g, creditsText, 1, (14 - fontHeight) / 2 - 2, 20);
      }

      font.drawString(g, betText, 1, 14 + (14 - fontHeight) / 2 - 2, 20);
      if (playerMode && !hideBank) {
         if (rivalCredits != lastRivalCreditsShown) {
            rivalCreditsText = GameScreen.formatText(countFormat, new String[]{Integer.toString(rivalCredits)});
            lastRivalCreditsShown = rivalCredits;
         }

         if (rivalBet != lastRivalBetShown) {
            rivalBetText = "$" + rivalBet;
            lastRivalBetShown = rivalBet;
         }

         if (labelsVisible) {
            panelSprite.setFrame(2);
            panelSprite.draw(g, GameScreen.getCanvasWidth() - font.stringWidth(rivalCreditsText) - 3, 0);
            panelSprite.setFrame(3);
            panelSprite.draw(g, GameScreen.getCanvasWidth() - font.stringWidth(rivalBetText) - 3, 0);
            panelSprite.setFrame(4);
            panelSprite.draw(g, GameScreen.getCanvasWidth() / 2, 0);
         }

         if (lastRoundShown != roundNumber) {
            // Round 0 of 5 shows as "1/5", so the count starts at 1 before the first round is
            // counted.
            roundText = Math.max(roundNumber, 1) + "/" + totalRounds;
            lastRoundShown = roundNumber;
         }

         font.drawString(g, roundText, GameScreen.getCanvasWidth() / 2, (14 - fontHeight) / 2 - 2, 17);
         int width = GameScreen.getCanvasWidth();
         GameScreen.getPlayAreaHeight();
         font.drawString(g, rivalCreditsText, width - 1, (14 - fontHeight) / 2 - 2, 24);
         font.drawString(g, rivalBetText, width - 1, 14 + (14 - fontHeight) / 2 - 2, 24);
      }

   }

   abstract void onStart();

   abstract void onReset();

   abstract int update(int value);

   abstract void paintContent(Graphics g);

   abstract void onAction(int action);

   abstract int getLoadStepCount();

   abstract void onSelect(int index);

   protected static final void releaseSprite(Sprite sprite) {
      if (sprite != null) {
         sprite.release();
      }

   }

   public void onHide() {
   }

   public void onClose() {
      // Soft key 27 is set only while it is the player's turn and no result has been shown.
      GameScreen.setSoftKey(9, 0);
      if (playerTurn && !resultShown) {
         GameScreen.setSoftKey(27, 0);
      }

   }

   protected static boolean isJoker(int card) {
      return getRank(card) == 0;
   }

   protected static boolean isAce(int card) {
      return getRank(card) == 1;
   }

   /**
    * Cards are one byte: rank in bits 0 to 3 (0 joker, 1 ace, up to 13) and suit in bits 4 and 5.
    * Example: 45 is suit 45>>4&3 = 2, rank 13.
    */
   protected static int getSuit(int card) {
      return card >> 4 & 3;
   }

   protected static int getRank(int card) {
      return card >> 0 & 15;
   }

   /**
    * With aceHigh an ace counts 14; all other ranks return their own value.
    */
   protected static int getRankValue(int card,boolean aceHigh) {
      int rank = card >> 0 & 15;
      if(aceHigh && rank == 1) return 14;
      return rank;
   }

   /**
    * Suit and rank are masked, so suit 5 stores as 1: packCard(2, 13) = 32|13 = 45.
    */
   private static int packCard(int suit, int rank) {
      return (suit & 3) << 4 | (rank & 15) << 0;
   }

   // Cards are stored four to an int, one byte each.
   protected static int getCard(int index) {
      int word = index / 4;
      int slot = index % 4;
      int shift = packShifts[slot];
      int mask = packMasks[slot];
      return cards[word] >> shift & mask;
   }

   protected static int nextCard() {
      // Deals in stored order; after shuffleDeck this is the shuffled order.
      return getCard(dealIndex++);
   }

   private static void storeCard(int index, int card) {
      int word = index / 4;
      int slot = index % 4;
      int shift = packShifts[slot];
      int mask = packMasks[slot];
      // Clears the target byte before OR-ing the masked card in, so neighbouring cards in the same
      // word are unchanged.
      cards[word] = cards[word] & ~(mask << shift) | (card & mask) << shift;
   }

   protected static void swapCards(int first, int second) {
      // -1 stands for no card and makes the call do nothing; both cards are read before either is
      // written.
      if (first != -1 && second != -1) {
         int firstCard = getCard(first);
         int secondCard = getCard(second);
         storeCard(second, firstCard);
         storeCard(first, secondCard);
      }
   }

   /**
    * Each deck adds ranks 1 to 13 in suits 0 to 3, then its jokers with rank 0 and the joker
    * number as suit; deckSize grows in the loop headers. Two decks with two jokers give 108 cards.
    * The deck is not shuffled here.
    */
   protected static void initDeck(int jokers, int decks) {
      Assert.check(decks > 8, "initDeck: too many decks");
      deckSize = 0;
      dealIndex = 0;

      for(int deck = 0; deck < decks; ++deck) {
         for(int suit = 0; suit <= 3; ++suit) {
            for(int rank = 1; rank <= 13; ++deckSize) {
               storeCard(deckSize, packCard(suit, rank));
               ++rank;
            }
         }

         for(int joker = 0; joker < jokers; ++deckSize) {
            storeCard(deckSize, packCard(joker, 0));
            ++joker;
         }
      }

   }

   /**
    * Walks the deck once: position i swaps with a random position in the range i to deckSize - 1,
    * since remaining shrinks by one each step.
    */
   protected static void shuffleDeck() {
      int i = 0;

      for(int remaining = deckSize; i < deckSize; --remaining) {
         int target = i + Math.abs(random.nextInt()) % remaining;
         swapCards(i, target);
         ++i;
      }

   }

   /**
    * Tiles the top and bottom edges with frames 1 and 4, puts corner frames 0, 2, 3 and 5 at the
    * ends, then draws animation 0 at centerX, centerY set by startGame.
    */
   protected static final void drawBorder(Graphics g, Sprite sprite) {
      if (sprite != null) {
         sprite.setAnimation(1, 0, false);
         int tileWidth = sprite.getFrameWidth(0);
         int width = GameScreen.getCanvasWidth();
         int height = GameScreen.getPlayAreaHeight();
         int tiles = width / tileWidth;

         for(int tile = 1; tile < tiles; ++tile) {
            sprite.setFrame(1);
            sprite.draw(g, tile * tileWidth, 0);
            sprite.setFrame(4);
            sprite.draw(g, tile * tileWidth, height);
         }

         sprite.setFrame(0);
         sprite.draw(g, 0, 0);
         sprite.setFrame(2);
         sprite.draw(g, width - tileWidth, 0);
         sprite.setFrame(3);
         sprite.draw(g, 0, height);
         sprite.setFrame(5);
         sprite.draw(g, width - tileWidth, height);
         sprite.setAnimation(0, 0, false);
         sprite.draw(g, centerX + 0, centerY + 0);
      }

   }

   // A control state holds the command (bits 0-7), the previous command (bits 8-15) and the animation phase (bits 16-23).
   private static void setControlState(int control, int shift, int value) {
      // Clears the 8-bit field at shift before writing the masked value, so the other fields are
      // unchanged.
      controlStates[control] = controlStates[control] & ~(255 << shift) | (value & 255) << shift;
   }

   private static int getControlState(int control, int shift) {
      return controlStates[control] >> shift & 255;
   }

   /**
    * Phase 0 is hidden, 1 shown, 2 changing command and 3 pressed; each control slides up to 16 px
    * along its own axis, left and right in opposite directions.
    */
   private static final void drawControls(Graphics g) {
      int width = GameScreen.getCanvasWidth();
      GameScreen.getPlayAreaHeight();

      for(int control = 0; control < 5; ++control) {
         int offsetX = 0;
         int offsetY = 0;
         int slide = 0;
         int phase = getControlState(control, 16);
         switch(phase) {
         case 1:
            slide = 16;
         // Phase 1 falls through from 16 so it slides in, e.g. at 250 ms |16 - 8| = 8 px; phase 0
         // starts at 0 and slides out to 16 px over 500 ms.
         case 0:
            slide = Math.abs(slide - 16 * Math.min(controlTimers[control], 500) / 500);
            break;
         case 2:
            // Phase 2 moves out 16 px over 250 ms and back over the next 250 ms.
            if (controlTimers[control] < 250) {
               slide = 16 * controlTimers[control] / 250;
            } else {
               slide = Math.max(16 - 16 * (controlTimers[control] - 250) / 250, 0);
            }
            break;
         default:
            break;
         }

         switch(control) {
         case 0:
            offsetX = slide;
            break;
         case 1:
            offsetX = -slide;
            break;
         case 2:
            offsetY = slide;
            break;
         case 3:
            offsetY = -slide;
            break;
         default:
            break;
         }

         // Even frames show the control at rest and odd frames show it pressed in phase 3.
         int frame = 2 * control + (phase == 3 ? 1 : 0);
         controlSprite.setFrame(frame);
         controlSprite.draw(g, controlOriginX + offsetX, controlOriginY + offsetY);
         // A control is drawn only when its command is not 30, the fire control is not hidden, and
         // hidden controls are still within their 500 ms exit slide.
         if (getControlState(control, 0) != 30 && (control != 4 || phase != 0) && (controlTimers[control] < 500 || phase != 0)) {
            // In the first 250 ms of a command change the previous command shows; the new one
            // appears once the slide peaks.
            int command = phase != 2 || controlTimers[control] >= 250 ? getControlState(control, 0) : getControlState(control, 8);
            commandSprite.setFrame(command);
            commandSprite.draw(g, controlOriginX + controlX(frame) + offsetX, controlOriginY + controlY(frame) + offsetY);
            if (showBubbles && controlsShown && (phase == 3 || controlTimers[control] >= 250) && phase != 0) {
               highlightSprite.setFrame(control);
               highlightSprite.draw(g, controlOriginX + offsetX, controlOriginY + offsetY);
               String label = localizedLabels[command];
               // Command 14 uses labels[5] in mode 5, or in player mode with mode 2.
               if (gameMode == 5 && command == 14 || playerMode && gameMode == 2 && command == 14) {
                  label = labels[5];
               }

               int boxWidth = GameScreen3.buttonFont.stringWidth(label) + padWidth;
               int textHeight = GameScreen3.buttonFont.getHeight();
               int boxX = controlOriginX + offsetX + highlightSprite.getAnchor(0).getWidth() - 0;
               int boxY = controlOriginY + offsetY + highlightSprite.getAnchor(0).getHeight();
               // The bubble is narrowed to stay 2 px inside the right edge.
               boxWidth = Math.min(boxWidth, width - boxX - 2);
               g.setColor(13548188);
               g.fillRect(boxX, boxY - textHeight - 0, boxWidth, textHeight + 0);
               g.setColor(0);
               g.drawRect(boxX, boxY - textHeight - 0, boxWidth, textHeight + 0);
               GameScreen3.buttonFont.drawString(g, label, boxX + GameScreen3.buttonFont.stringWidth("W"), boxY, 36);
            }
         }
      }

   }

   private static final void advanceControls(int delta) {
      ticks += delta;

      for(int control = 0; control < 5; ++control) {
         controlTimers[control] += delta;
      }

      if (leftHeld || rightHeld) {
         holdTicks += delta;
      }

   }

   /**
    * Maps up, left, fire, right and down codes to controls 2, 0, 4, 1 and 3; other codes are
    * ignored.
    */
   private static final void applyKeyToControl(int key, boolean released) {
      int control;
      switch(key) {
      case 50:
         control = 2;
         break;
      case 52:
         control = 0;
         break;
      case 53:
         control = 4;
         break;
      case 54:
         control = 1;
         break;
      case 56:
         control = 3;
         break;
      default:
         return;
      }

      // Inactive controls (phase 0) ignore keys; a press sets phase 3 and a release from phase 3 goes
      // to phase 1 with the timer at 500 so no slide-in plays.
      if (getControlState(control, 16) != 0) {
         if (released) {
            if (getControlState(control, 16) == 3) {
               setControlState(control, 16, 1);
               controlTimers[control] = 500;
            }
         } else {
            setControlState(control, 16, 3);
            controlTimers[control] = 0;
         }

      }
   }

   protected static final void setShowControls(boolean shown) {
      controlsShown = shown;
   }

   /**
    * Also clears every key flag and returns pressed controls to phase 1, so no press or hold
    * survives a show or hide; hiding also turns off the bubbles.
    */
   public static final void setControlsVisible(boolean visible) {
      ticks = 0;
      controlsVisible = visible;
      if (!visible) {
         showBubbles = false;
      }

      clearAllKeys();
      clearArrowKeys();
      releaseAllKeys();
   }

   public static final void setLabelsVisible(boolean visible) {
      labelsVisible = visible;
   }

   public static final void setInfoVisible(boolean visible) {
      infoVisible = visible;
   }

   protected static final boolean areControlsShown() {
      return controlsShown;
   }

   /**
    * An active control enters phase 2 and keeps its old command in bits 8 to 15 for the switch; a
    * hidden control enters phase 1 and slides in.
    */
   protected static final void setControlCommand(int control, int command) {
      ticks = 0;
      if (getControlState(control, 16) != 0) {
         // Giving an active control the same command again does nothing, so its animation is not
         // restarted.
         if (getControlState(control, 0) == command) {
            return;
         }

         setControlState(control, 16, 2);
         setControlState(control, 8, getControlState(control, 0));
      } else {
         setControlState(control, 16, 1);
      }

      setControlState(control, 0, command);
      controlTimers[control] = 0;
   }

   /**
    * Does nothing when the control already has the requested state, so running animations are not
    * restarted.
    */
   protected static final void setControlActive(int control, boolean active) {
      if (active) {
         if (getControlState(control, 16) != 0) {
            return;
         }

         setControlState(control, 16, 1);
      } else {
         if (getControlState(control, 16) == 0) {
            return;
         }

         setControlState(control, 16, 0);
      }

      controlTimers[control] = 0;
   }

   protected static final void setControlCommands(int left, int right, int up, int down, int fire) {
      controlCommands[0] = left;
      controlCommands[1] = right;
      controlCommands[2] = up;
      controlCommands[3] = down;
      controlCommands[4] = fire;

      for(int control = 0; control < 5; ++control) {
         // Command 30 hides a control instead of showing it.
         if (controlCommands[control] == 30) {
            setControlActive(control, false);
         } else {
            setControlCommand(control, controlCommands[control]);
         }
      }
   }

   private static final void loadSprites() {
      try {
         // A failed image load is ignored, leaving the sprite fields as they were; control positions
         // are still set below.
         panelSprite = new Sprite(new Frame(65705, false), false);
         buttonSprite = new Sprite(new Frame[]{new Frame(65614, false), new Frame(65577, false), new Frame(65712, false), new Frame(65711, false), new Frame(65710, false), new Frame(65713, false)}, false);
         controlSprite = new Sprite(new Frame(65570, false), false);
         commandSprite = new Sprite(new Frame(65585, false), false);
         highlightSprite = new Sprite(new Frame(65589, false), false);
      } catch (IOException e) {
      }

      int height = GameScreen.getPlayAreaHeight();
      controlOriginX = 48;
      // The control block is anchored 48 px in from the left and 48 px above the play area's bottom
      // edge.
      controlOriginY = height - 48;
   }

   /**
    * The anchor of the control frame gives the offset of the command icon and hit centre; the call
    * leaves controlSprite on that frame.
    */
   private static final int controlX(int frame) {
      controlSprite.setFrame(frame);
      return controlSprite.getAnchor(0).getWidth();
   }

   private static final int controlY(int frame) {
      controlSprite.setFrame(frame);
      return controlSprite.getAnchor(0).getHeight();
   }

   protected static final int getControlX(int control) {
      // Uses the unpressed frame, so the hit centre does not move while a control is pressed.
      return controlOriginX + controlX(2 * control);
   }

   protected static final int getControlY(int control) {
      return controlOriginY + controlY(2 * control);
   }

   /**
    * Hides every control with its timer already at 500, so no exit slide is drawn.
    */
   public static final void resetControls() {
      for(int control = 0; control < 5; ++control) {
         setControlActive(control, false);
         controlTimers[control] = 500;
      }

   }

   /**
    * Setting timers to 500 finishes any slide at once before pressed controls are released.
    */
   public static final void restoreControls() {
      for(int control = 0; control < 5; ++control) {
         controlTimers[control] = 500;
      }

      releaseAllKeys();
   }

   /**
    * Sends a release for every mapped key, so any control in phase 3 returns to phase 1, and
    * resets the hold timing.
    */
   public static final void releaseAllKeys() {
      applyKeyToControl(56, true);
      applyKeyToControl(50, true);
      applyKeyToControl(52, true);
      applyKeyToControl(54, true);
      applyKeyToControl(53, true);
      holdTicks = 0;
      holdReset = false;
   }

   protected static final void applyLayoutA() {
      setControlCommands(9, 8, 3, 2, 21);
   }

   /**
    * Hides the four direction controls and gives fire command 21.
    */
   protected static final void clearLayout() {
      setControlCommands(30, 30, 30, 30, 21);
   }

   protected static final void setAllPopups(boolean immediate) {
      for(int slot = 0; slot < 5; ++slot) {
         setPopupVisible(slot, immediate);
      }

   }

   /**
    * Both branches end the popup: immediate clears it at once, otherwise its progress jumps to 200
    * ms before its duration so the exit slide plays. An indefinite popup first gets a 1000 ms
    * duration.
    */
   protected static final void setPopupVisible(int slot, boolean immediate) {
      if (slot < 5) {
         if (immediate) {
            popupActive[slot] = false;
         } else {
            if (popupDuration[slot] < 0) {
               popupDuration[slot] = 1000;
            }

            popupProgress[slot] = popupDuration[slot] - 200;
         }
      }

   }

   public static final void setPopupValue(int slot, int value) {
      if (slot >= 0 && slot < 5) {
         popupValue[slot] = value;
      }

   }

   /**
    * Slots 0 to 4 are kept; any other request takes the first free slot, or slot 0 when all five
    * are busy.
    */
   private static int resolveSlot(int slot) {
      if (slot >= 0 && slot < 5) {
         return slot;
      } else {
         for(int i = 0; i < 5; ++i) {
            if (!popupActive[i]) {
               return i;
            }
         }

         return 0;
      }
   }

   /**
    * Row positions split the play area into eighths, e.g. height 320 puts slot 2 at 3*320/8 = 120.
    */
   private static final int slotY(int slot) {
      if (slot < 0 || slot >= 5) {
         slot = 0;
      }

      return (slot + 1) * GameScreen.getPlayAreaHeight() / 8;
   }

   /**
    * A negative y picks a row automatically: the slot's own row if no active popup uses it, else
    * the last free row of the five, else the slot's own row anyway.
    */
   protected static final void showPopup(String[] lines, int requestedSlot, int duration, int y, boolean fullWidth) {
      int popupPosY = y - 0;
      int slot = resolveSlot(requestedSlot);
      if (popupPosY < 0) {
         popupPosY = slotY(slot);

         for(int candidate = 0; candidate < 5; ++candidate) {
            boolean free = true;

            for(int other = 0; other < 5; ++other) {
               if (popupActive[other] && slotY(candidate) == popupY[other]) {
                  free = false;
               }
            }

            if (free) {
               popupPosY = slotY(candidate);
               if (candidate == slot) {
                  break;
               }
            }
         }
      }

      popupLines[slot] = lines;
      popupActive[slot] = true;
      if (duration >= 0) {
         // The 400 ms extra covers the 200 ms slide-in and 200 ms slide-out, so 5000 becomes 5400.
         popupDuration[slot] = duration + 400;
      } else {
         popupDuration[slot] = duration;
      }

      popupProgress[slot] = 0;
      popupY[slot] = popupPosY;
      popupWidth[slot] = 0;
      // Full-width popups span the canvas; otherwise the width is the widest wrapped line plus 10
      // px.
      if (fullWidth) {
         popupWidth[slot] = GameScreen.getCanvasWidth();
      } else {
         for(int line = 0; line < popupLines[slot].length; ++line) {
            int lineWidth = GameScreen3.textFont.stringWidth(popupLines[slot][line]);
            if (lineWidth > popupWidth[slot]) {
               popupWidth[slot] = lineWidth;
            }
         }

         popupWidth[slot] += 10;
      }

      popupJustShown = true;
   }

   protected static final void showMessage(String[] lines) {
      // Player mode only: slot 3 for 4000 ms at 14/16 of the play area, which lies inside the
      // bottom bar paint draws while slot 3 is active.
      if (playerMode) {
         showPopup(lines, 3, 4000, GameScreen.getPlayAreaHeight() * 14 / 16, true);
      }

   }

   protected static final void showMessageAtSlot(String[] lines, int duration) {
      showPopup(lines, 0, duration, GameScreen.getPlayAreaHeight() / 3, true);
   }

   private static final void fillPopupBox(Graphics g, int slot, int boxCenterX, int boxWidth, int boxHeight) {
      // The box is centred on boxCenterX using the stored popup width.
      int boxX = boxCenterX - (popupWidth[slot] >> 1);
      int boxY = popupY[slot] - (boxHeight >> 1) + 0;
      Painter.fillGradient(g, boxX, boxY, boxWidth, boxHeight, 63217, 12187, 2);
      g.setColor(0);
      g.drawRect(boxX, boxY, boxWidth, boxHeight);
   }

   private static final void drawPopupText(Graphics g, String text, Font2 font, int x, int y) {
      font.drawString(g, text, x, y, 16);
   }

   public static final void drawAllPopups(Graphics g) {
      for(int slot = 0; slot < 5; ++slot) {
         drawPopup(g, slot);
      }

   }

   /**
    * Slot 3 sweeps its centre from -width/2 to 1.5 times width over its whole life and has no box.
    * The other slots slide in from the left over 200 ms, rest at the centre, and leave to the
    * right in the last 200 ms. Text is drawn at width minus the box centre, so it meets the box
    * only at the centre.
    */
   private static final void drawPopup(Graphics g, int slot) {
      if (popupActive[slot] && popupProgress[slot] >= 0) {
         GameScreen.getPlayAreaHeight();
         int width = GameScreen.getCanvasWidth();
         Font2 labelFont = GameScreen3.labelFont;
         int lineHeight = labelFont.getHeight();
         int boxHeight = popupLines[slot].length * lineHeight + 4;
         int textWidth = 0;

         int boxCenterX;
         for(int line = 0; line < popupLines[slot].length; ++line) {
            Font2 font = GameScreen3.labelFont;
            String text = popupLines[slot][line];
            // A lone "$" line shows the slot's amount
            if (text.charAt(0) == '$' && text.length() == 1) {
               text = GameScreen.formatText(amountFormat, new String[]{Integer.toString(popupValue[slot])});
               font = GameScreen3.textFont;
            }

            textWidth = Math.max(font.stringWidth(text), textWidth);
         }

         if (slot == 3) {
            boxCenterX = -(width >> 1) + width * 2 * popupProgress[slot] / popupDuration[slot];
         } else if (popupProgress[slot] < 200 && slot != 3) {
            // Example: width 240, progress 100, text 80 wide gives 120*100/200 - 80 = -20.
            boxCenterX = width / 2 * popupProgress[slot] / 200 - textWidth;
         } else if (popupProgress[slot] > popupDuration[slot] - 200 && popupDuration[slot] >= 0 && slot != 3) {
            boxCenterX = (width >> 1) + 3 * (width >> 2) * (popupProgress[slot] - (popupDuration[slot] - 200)) / 200;
         } else {
            boxCenterX = width >> 1;
         }

         int textX = GameScreen.getCanvasWidth() - boxCenterX;
         if (slot != 3) {
            fillPopupBox(g, slot, boxCenterX, popupWidth[slot], boxHeight);
         }

         int textY = popupY[slot] - (boxHeight >> 1);

         for(int line = 0; line < popupLines[slot].length; ++line) {
            Font2 font = GameScreen3.labelFont;
            String text = popupLines[slot][line];
            if (text.charAt(0) == '$' && text.length() == 1) {
               text = GameScreen.formatText(amountFormat, new String[]{Integer.toString(popupValue[slot])});
               font = GameScreen3.textFont;
            }

            drawPopupText(g, text, font, textX - (font.stringWidth(text) >> 1), textY + 0);
            textY += lineHeight;
         }

      }
   }

   private static final void tickPopups(int delta) {
      // The tick right after showPopup advances no slot, including slots that were already
      // running.
      if (popupJustShown) {
         popupJustShown = false;
      } else {
         for(int slot = 0; slot < 5; ++slot) {
            if (popupActive[slot]) {
               popupProgress[slot] += delta;
               // Popups with a negative duration never expire here.
               if (popupProgress[slot] > popupDuration[slot] && popupDuration[slot] >= 0) {
                  popupActive[slot] = false;
               }
            }
         }

      }
   }

   /**
    * Needs buttonSprite from loadTableSprites and labels from startGame. Width 240 gives panelX 15
    * and panelWidth 210; the top margin holds a text line plus, with buttons, a button.
    */
   public void initScrollPanel(boolean withButtons) {
      animClock = 0;
      int width = GameScreen.getCanvasWidth();
      int height = GameScreen.getPlayAreaHeight();
      panelX = width >> 4;
      scrollable = withButtons;
      buttonSprite.setAnimation(2, 0, false);
      panelY = GameScreen3.textFont.getHeight() + 2 + (withButtons ? buttonSprite.getHeight() : 0);
      panelWidth = width - 2 * panelX;
      panelHeight = height - 2 * panelY;
      panelLines = Painter.wrapLines(labels[7], GameScreen3.textFont, width);
   }

   public void paintOverlay(Graphics g) {
   }

   public void paintPanel(Graphics g, int delta) {
      boolean hasScroll = maxScroll > 0;
      int buttonSpace = scrollable ? buttonSprite.getHeight() + 4 : 0;
      GameScreen3.drawBackground(g, true);
      Painter.fillGradient(g, panelX, panelY - buttonSpace, panelWidth, panelHeight + 2 * buttonSpace, 3462885, 268190, 1);
      g.setColor(0);
      g.drawRect(panelX, panelY - buttonSpace, panelWidth, panelHeight + 2 * buttonSpace);
      int lineIndex = (animClock >> 11) % panelLines.length;
      GameScreen3.textFont.drawString(g, panelLines[lineIndex], GameScreen.getCanvasWidth() / 2, GameScreen3.textFont.getHeight(), 33);
      // Each arrow appears only when scrolling that way is possible, using its pressed animation
      // while held.
      if (scrollable && hasScroll) {
         int width = GameScreen.getCanvasWidth();
         int height = GameScreen.getPlayAreaHeight();
         if (scrollOffset > 0) {
            buttonSprite.setAnimation(upHeld ? 4 : 2, 0, false);
            buttonSprite.draw(g, width >> 1, panelY - (buttonSprite.getHeight() >> 1) - 1);
         }

         if (scrollOffset < maxScroll) {
            buttonSprite.setAnimation(downHeld ? 5 : 3, 0, false);
            buttonSprite.draw(g, width >> 1, height - panelY + (buttonSprite.getHeight() >> 1) + 1);
         }
      }

   }

   /** Advances the clock that cycles the rules panel header; runs in play and in the panel. */
   public static void advanceTime(int delta) {
      animClock += delta;
   }

   public void onTick(int delta) {
      panelTime += delta;
      // Scrolls 10 px per call regardless of delta, then clamps to 0 to maxScroll.
      if (downHeld) {
         scrollOffset += 10;
      }

      if (upHeld) {
         scrollOffset -= 10;
      }

      scrollOffset = Math.max(0, scrollOffset);
      scrollOffset = Math.min(maxScroll, scrollOffset);
   }

   public void resetScroll() {
      panelTime = 0;
      scrollOffset = 0;
      initScrollPanel(true);
   }

   /**
    * touchType 0 is a press and 1 a release. In the panel, presses on the arrow buttons set the
    * held flags; in play, presses drive the controls and the menu button.
    */
   public static final void handleTouch(int touchX, int touchY, int touchType, boolean inPanel) {
      lastTouchX = touchX;
      lastTouchY = touchY;
      lastTouchType = touchType;
      int width;
      int height;
      int phase;
      if (inPanel) {
         if (scrollable) {
            if (touchType == 0) {
               if (scrollOffset > 0) {
                  width = GameScreen.getCanvasWidth();
                  GameScreen.getPlayAreaHeight();
                  buttonSprite.setAnimation(2, 0, false);
                  // The up button's box spans the button width centred on the canvas, from one
                  // button height above panelY down to panelY.
                  if (touchX >= (width - buttonSprite.getWidth() >> 1) - 0 && touchX <= (width + buttonSprite.getWidth() >> 1) + 0 && touchY >= panelY - buttonSprite.getHeight() - 0 && touchY <= panelY + 0) {
                     upHeld = true;
                  }
               }

               if (scrollOffset < maxScroll) {
                  width = GameScreen.getCanvasWidth();
                  height = GameScreen.getPlayAreaHeight();
                  buttonSprite.setAnimation(3, 0, false);
                  if (touchX >= (width - buttonSprite.getWidth() >> 1) - 0 && touchX <= (width + buttonSprite.getWidth() >> 1) + 0 && touchY >= height - panelY - 0 && touchY <= height - panelY + buttonSprite.getHeight() + 0) {
                     downHeld = true;
                  }
               }
            } else if (touchType == 1) {
               upHeld = false;
               downHeld = false;
            }
         }
      } else {
         if (controlsVisible) {
            if ((touchType == 0 || touchType == 1) && controlsShown) {
               // Controls are hit-tested from fire down to left within a 16 px radius, and only the
               // first control hit takes the press.
               for(int control = 4; control >= 0; --control) {
                  phase = getControlState(control, 16);
                  if (getControlState(control, 0) != 30 && (control != 4 || phase != 0) && (controlTimers[control] < 500 || phase != 0) && touchX >= getControlX(control) - 16 && touchX <= getControlX(control) + 16 && touchY >= getControlY(control) - 16 && touchY <= getControlY(control) + 16 && touchType == 0) {
                     touchActive = true;
                     switch(control) {
                     case 0:
                        leftKeyDown = true;
                        leftHeld = true;
                        applyKeyToControl(52, false);
                        break;
                     case 1:
                        rightKeyDown = true;
                        rightHeld = true;
                        applyKeyToControl(54, false);
                        break;
                     case 2:
                        upKeyDown = true;
                        upHeld = true;
                        applyKeyToControl(50, false);
                        break;
                     case 3:
                        downKeyDown = true;
                        downHeld = true;
                        applyKeyToControl(56, false);
                        break;
                     case 4:
                        fireKeyDown = true;
                        applyKeyToControl(53, false);
                        break;
                     default:
                        break;
                     }
                     break;
                  }
               }
            }

            // Any release clears all direction holds and returns pressed controls, even when the
            // press was off the controls.
            if (touchType == 1) {
               clearArrowKeys();
               releaseAllKeys();
               holdTicks = 0;
               holdReset = false;
            }
         }

         if (touchType == 0 && menuOpen) {
            // A press in the corner box left of and above the menu image, 30 px in from the
            // bottom-right, counts as fire via code 53; the matching release is sent only if that
            // press happened.
            if (touchX >= GameScreen.getCanvasWidth() - 30 - GameScreen2.getMenu(menuSlot).getWidth() && touchY >= GameScreen.getPlayAreaHeight() - 30 - GameScreen2.getMenu(menuSlot).getHeight()) {
               menuPressed = true;
               onKey(0, 53);
            }
         } else if (touchType == 1 && menuPressed) {
            menuPressed = false;
            onKey(1, 53);
         }
      }

   }

   public static void enableCheats() {
      cheatsEnabled = true;
   }

   public boolean isInteractive() {
      // Outside player mode the table is always interactive; in player mode it depends on
      // playerTurn.
      return playerTurn || !playerMode;
   }

   protected static int getDisplayedChips() {
      return displayedChips;
   }

   protected static void setDisplayedChips(int chips) {
      displayedChips = chips;
   }

   /**
    * The primary side gets its credits at once, while the display counts up in
    * updateCreditAnimation and the indefinite slot 4 popup lasts until that count-up ends. The
    * secondary side has no count-up and a 2000 ms notice. animStart holds the old display value
    * because displayedChips updates only on the next tick.
    */
   public static void startCreditAnimation(int amount, boolean primary, boolean showNotice) {
      if (primary) {
         addCredits(amount, primary);
         animAmount = amount;
         if (showNotice) {
            showPopup(messageLines[0], 4, -1, GameScreen.getPlayAreaHeight() / 6, true);
            setPopupValue(4, animAmount);
         }
         animTimer = 0;
         animStart = displayedChips;
      } else {
         addCredits(amount, primary);
         if (showNotice) {
            showPopup(messageLines[1], 4, 2000, GameScreen.getPlayAreaHeight() / 6, true);
            setPopupValue(4, amount);
         }
      }

   }

   /**
    * The turn message shows only in player mode, since showMessage ignores other modes.
    */
   protected static final void setPlayerTurn(boolean enabled) {
      playerTurn = enabled;
      if (enabled) {
         showMessage(messageLines[2]);
      } else {
         showMessage(messageLines[3]);
      }

   }

   public static String[] wrapText(String text) {
      // Leaves a 4 px margin so wrapped lines fit inside popups and messages.
      return Painter.wrapLines(text, GameScreen3.textFont, GameScreen.getCanvasWidth() - 4);
   }
}
