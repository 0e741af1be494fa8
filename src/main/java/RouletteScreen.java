import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class RouletteScreen extends CardTable {

  /**
   * Screen states, listed out of flow order; setMode switches between them, and update,
   * handleKeys, paintContent and onClose each branch on the current one. A round runs cover, bet,
   * table and bet edit, then autobet in player mode only, then wheel, cash and bet result, and it
   * ends in round end or history.
   */
  private static final int mode_cover = 1;
  private static final int mode_bet = 0;
  private static final int mode_table = 2;
  private static final int mode_wheel = 3;
  private static final int mode_cash = 4;
  private static final int mode_bet_result = 5;
  private static final int mode_message_reset = 8;
  private static final int mode_help = 9;
  private static final int mode_round_end = 10;
  private static final int mode_bet_edit = 7;
  private static final int mode_autobet = 11;
  private static final int mode_history = 12;
  /**
   * Set once the help panel has been shown. From then on a down press in bet mode with bets on the
   * table clears them and opens the table directly instead of showing help.
   */
  private boolean hintShown;
  /**
   * Stays -1 until the first setMode call. previousMode keeps the mode active before the latest
   * setMode, so hints, table entry and bet edit can tell where the screen came from.
   */
  private int mode = -1;
  private int previousMode = -1;
  /**
   * Size of the drawing area in pixels, set by initLayout. offsetX is a horizontal margin, and
   * every x position adds offsetX / 2 to it.
   */
  private int width = 0;
  private int offsetX = 0;
  private int height = 0;
  /**
   * Slot indices into sprites, in the order onSelect loads them. Slots 14 to 17 are two pairs of
   * result animations, and slot 18 is the animation played once the result is known.
   */
  private static final int spriteTypeDigits = 6;
  private static final int spriteTypeFelt = 7;
  private static final int spriteTypeFeltButtons = 8;
  private static final int spriteCursor = 9;
  private static final int spriteChip = 10;
  private static final int spriteRivalChip = 11;
  private static final int spriteStripFrame = 12;
  private static final int spriteStripCell = 13;
  private static final int spriteResultAnimStart = 14;
  private static final int spriteWheelLayer1 = 1;
  private static final int spriteWheelLayer2 = 2;
  private static final int spriteWheelLayer3 = 3;
  private static final int spriteWheelLayer4 = 4;
  private static final int spriteWheelLayer5 = 5;
  /**
   * Number of sprite slots. onSelect loads one sprite for each index below this value and uses the
   * index equal to it for layout and text setup.
   */
  private static final int spriteCount = 19;
  private static final int minCoord = 0;
  /**
   * Length in milliseconds of one board slide. It is used for the slide-in in cover mode and for
   * the slide-out and slide-back around the spin.
   */
  private static final int maxProgress = 700;
  private int progress;
  /**
   * Cursor coordinates use 10000 units per table cell: x spans 5 columns (0 to 49999) and y spans
   * 14 rows (0 to 139999), so col = x / 10000 and row = y / 10000.
   */
  private static final int maxCursorX = 50000;
  private static final int maxCursorY = 140000;
  /**
   * Cursor speed in hundredths of a unit per millisecond. handleKeys raises it from 1000 to at
   * most 6000 while a direction is held and drops it back once the cursor stops.
   */
  private int cursorSpeed = 1000;
  /**
   * The cursor starts at x 25000, the middle of column 2, and y 17500, which is in row 1, the
   * first row of numbers.
   */
  private int cursorX = maxCursorX >> 1;
  private int cursorY = maxCursorY >> 3;
  /**
   * Parallel arrays for up to 20 player bets. Entry i of each array describes one bet, only the
   * first placedCount entries are valid, and sortBets keeps them ordered by y. A cell array may be
   * the very same array as one of the number lists below, such as firstColumn.
   */
  private int[] placedX = new int[20];
  private int[] placedY = new int[20];
  private int[] placedKind = new int[20];
  private int[] placedAmount = new int[20];
  private int[][] placedCells = new int[20][];
  int placedCount;
  /**
   * Same layout for the opponent's bets, filled by autoBet through storeRivalBet and kept in y
   * order by sortRivalBets.
   */
  private int rivalX[] = new int[20];
  private int rivalY[] = new int[20];
  private int rivalKind[] = new int[20];
  private int rivalAmount[] = new int[20];
  private int rivalCells[][] = new int[20][];
  int rivalCount;
  /**
   * Payout multiple of the spot last chosen by chooseCell: 35, 17, 11, 8, 5, 2 or 1. A winning bet
   * returns its amount times (kind + 1).
   */
  private int currentKind;
  private int totalBet;
  /**
   * Numbers covered by the chosen spot; the array is empty when the cursor is on no spot. Board
   * numbers 0 to 35 are shown as 1 to 36, and 36 and 37 are shown as 0 and 00.
   */
  private int[] currentCells;
  /**
   * True from the moment the cursor moves until the first frame it stands still, when handleKeys
   * clears it and recomputes the cells. While it is true the selection does not blink and the
   * header shows no payout label.
   */
  private boolean cursorIdle;
  private boolean lastWon;
  /**
   * tick counts milliseconds, wraps at 999000 and drives the blinking and idle animations; setMode
   * resets it when the result or history screen starts. idleTicks measures how long the cursor has
   * rested on a spot in table mode.
   */
  int tick, idleTicks;
  private int rivalTotal;
  private boolean rivalWon;
  /**
   * Number lists in the internal numbering, 0 to 35 for the shown 1 to 36. chooseCell hands them
   * out as bet cells, and the drawing code uses redNumbers and blackNumbers to colour cells.
   */
  int[] redNumbers = {
          1, 3, 5, 7, 9, 10, 12, 14, 16, 19, 21, 23, 25, 27, 28, 30, 32, 34
  };
  int[] blackNumbers = {
          0, 2, 4, 6, 8, 11, 13, 15, 17, 18, 20, 22, 24, 26, 29, 31, 33, 35
  };
  int[] firstColumn = {
          0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 30, 33
  };
  int[] secondColumn = {
          1, 4, 7, 10, 13, 16, 19, 22, 25, 28, 31, 34
  };
  int[] thirdColumn = {
          2, 5, 8, 11, 14, 17, 20, 23, 26, 29, 32, 35
  };
  int[] lowNumbers = {
          0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17
  };
  int[] highNumbers = {
          18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35
  };
  int[] firstDozen = {
          0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11
  };
  int[] secondDozen = {
          12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23
  };
  int[] thirdDozen = {
          24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35
  };
  int[] oddNumbers = {
          1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 23, 25, 27, 29, 31, 33, 35
  };
  int[] evenNumbers = {
          0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34
  };
  /**
   * The 38 pockets in wheel order. The pocket at index i covers wheel positions i * 1000 to i *
   * 1000 + 999, which drawStatus and drawTable use to scroll the result strip.
   */
  final int wheelOrder[] = {
          36, 27, 8, 25, 29, 10, 6, 19, 31, 16,
          4, 21, 33, 14, 2, 23, 35, 12, 0, 37,
          26, 9, 24, 28, 11, 7, 18, 30, 17, 5,
          20, 32, 15, 3, 22, 34, 13, 1};
  /**
   * Milliseconds spent in autobet mode; each further 500 reveals one more opponent chip.
   */
  private int ticksInMode = 0;
  /**
   * Spin state: spinTicks is the time since the spin began, spinPosition the number of wheel
   * frames advanced, spinStep the milliseconds each frame takes, and spinRemainder the leftover
   * time not yet worth a frame.
   */
  private int spinTicks;
  private int spinRemainder;
  private int spinStep;
  private int spinPosition;
  /**
   * Pocket value drawn in cash mode, 0 to 37. wheelOffset is the centre of that pocket's wheel
   * position (index * 1000 + 500), and cashTicks runs from 0 to 4000 while the strip scrolls
   * toward it.
   */
  private int resultNumber;
  private int wheelOffset;
  private int cashTicks;
  /**
   * Scrolling text panel for the help and full-table messages, created by initLayout.
   */
  Painter panel;
  Sprite[] sprites;
  /**
   * Text loaded in onSelect: textTable holds wrapped strings for the ids in textIds2, and labels2
   * holds the plain strings for labelIds3.
   */
  private static String[][] textTable;
  private static final int[] textIds2 = {
          312,
  };
  private static String[] labels2;
  /**
   * String ids. labels2[0] and labels2[1] are templates for the payout table rows, labels2[2] is
   * the blinking header hint, labels2[3] fills the help panel and labels2[4] the full-table
   * message.
   */
  private static final int[] labelIds3 = {
          281,
          282,
          270,
          269,
          267,
  };
  /**
   * Statistics shared by all instances: rounds played, total and biggest win, the number of
   * winning rounds and the current run of winning rounds. totalSpins changes only in
   * onSlotChanged.
   */
  private static int totalRounds2;
  private static int totalWinnings;
  private static int totalSpins;
  private static int biggestWin;
  private static int winCount;
  private static int winStreak;
  /**
   * One row per bet type, as {numbers covered, payout to 1}, from a single number down to an
   * even-money bet. In every row, numbers times (payout + 1) is 36; for example, 4 numbers at 8:1
   * gives 4 * 9.
   */
  private static final int[][] payoutTable = new int[][]{
          {1, 35},
          {2, 17},
          {3, 11},
          {4, 8},
          {6, 5},
          {12, 2},
          {18, 1},
  };
  /**
   * Ratio text for each payoutTable row, such as 35:1. drawTable picks a row by bet kind, and
   * paintOverlay lists the rows beside tableLabels.
   */
  private static final String[] payoutLabels = new String[]{
          payoutTable[0][1] + ":1",
          payoutTable[1][1] + ":1",
          payoutTable[2][1] + ":1",
          payoutTable[3][1] + ":1",
          payoutTable[4][1] + ":1",
          payoutTable[5][1] + ":1",
          payoutTable[6][1] + ":1",
  };

  /**
   * Row titles for the payout overlay, built in onSelect from labels2 and each row's number count.
   */
  private String[] tableLabels;
  /**
   * Touch gesture state: the last touch position in pixels, the time since the press, and
   * dragState. dragState is -1 with no gesture, 0 while dragging the cursor, 1 while scrolling the
   * table and 2 while the touch belongs to the on-screen controls.
   */
  private int dragStartX;
  private int dragStartY;
  private int dragTicks;
  private int dragState;

  /**
   * Pixel y of the table top in the full table view: 14 when scrolled to the top, and lower as the
   * table is dragged up. handleDrag clamps it so the bottom row stays reachable.
   */
  private int tableTop;

  /**
   * Only resets the autobet timer; the rest of the setup happens in onSelect and onStart.
   */
  public RouletteScreen() {
    super();
    ticksInMode = 0;

  }

  /**
   * Sizes the drawing area, resets both modes, builds the message panel and empties the player's
   * bets. onSelect calls it in its last loading step.
   */
  private void initLayout() {
    width = GameScreen.getCanvasWidth() - offsetX;
    height = GameScreen.getPlayAreaHeight() - 0;
    mode = -1;
    previousMode = -1;
    panel = new Painter();
    panel.setup(1, 2, 0);
    panel.setMode(1);
    panel.setFonts(GameScreen3.headerFont, GameScreen3.buttonFont, GameScreen3.buttonFont);
    clearBets();
  }

  /**
   * Starts a session in cover mode, where the board slides in, with no opponent bets on the table.
   */
  public void onStart() {
    setInfoVisible(false);

    setMode(mode_cover);
    clearRivalBets();
  }

  /**
   * Replaces the opponent arrays with new ones instead of clearing them, so this also recreates
   * them after onReset has set them to null.
   */
  public void clearRivalBets() {
    rivalX = new int[20];
    rivalY = new int[20];
    rivalKind = new int[20];
    rivalAmount = new int[20];
    rivalCells = new int[20][];
    rivalCount = 0;
    rivalTotal = 0;
  }

  /**
   * Like clearRivalBets, it allocates new player arrays, which also undoes the nulling done by
   * onReset.
   */
  public void clearBets() {
    placedX = new int[20];
    placedY = new int[20];
    placedKind = new int[20];
    placedAmount = new int[20];
    placedCells = new int[20][];
    placedCount = 0;
    totalBet = 0;
  }

  // Places the opponent's random bets for this round.
  private void autoBet() {
    if (!playerMode) return;

    // chooseCell(true) snaps the cursor to each random spot, so the player's cursor is saved here
    // and put back at the end.
    int savedX = cursorX;
    int savedY = cursorY;
    showMessage(textTable[0]);

    clearRivalBets();
    // Number of betStep units the opponent's credits can pay for. Each opponent bet is exactly one
    // unit.
    int unit = getCredits(false) / betStep;

    // Picks between 1 and max(unit / 3, 3) bets; with unit 20 that is 1 to 6.
    int count = 1 + random.nextInt(Math.max(unit / 3, 3));
    // When the player holds more credits than the opponent and fewer than three rounds remain, the
    // count moves halfway toward unit: a count of 4 with unit 20 becomes (4 + 20) >> 1 = 12.
    if (playerMode && getCredits(true) > getCredits(false) && Math.max(totalRounds - roundNumber, 1) < 3) {
      count += unit;
      count >>= 1;
    }

    // The bet arrays hold 20 entries and the credits cover unit steps, so the count may never
    // exceed either.
    count = Math.min(count, Math.min(unit, 20));

    int betIndex = 0;
    while (betIndex < count) {
      // Draws random points until one lies outside the two empty corners of the outside columns,
      // where x is below 20000 and y is below 10000 or above 130000.
      do {
        cursorX = random.nextInt(maxCursorX);
        cursorY = random.nextInt(maxCursorY);
      } while (cursorX < maxCursorX * 2 / 5 && (cursorY < maxCursorY * 1 / 14 || cursorY > maxCursorY * 13 / 14));

      chooseCell(true);
      // Spots that cover no numbers, such as the left and right edges, are drawn again.
      if (currentCells.length == 0) continue;
      // Records one opponent bet of betStep at the snapped cursor in the rival bet arrays.
      storeRivalBet(betStep);

      betIndex++;
    }

    cursorX = savedX;
    cursorY = savedY;
  }

  /**
   * Releases every sprite and drops the text and bet arrays. The loading steps in onSelect rebuild
   * the sprites and text and call clearBets through initLayout, and clearRivalBets rebuilds the
   * opponent arrays.
   */
  public void onReset() {
    textTable = null;
    labels2 = null;
    tableLabels = null;

    if (sprites != null) {
      for (int i1 = 0; i1 < spriteCount; i1++) {
        releaseSprite(sprites[i1]);
        sprites[i1] = null;
      }
      sprites = null;
    }

    placedX = null;
    placedY = null;
    placedKind = null;
    placedAmount = null;
    placedCells = null;
    rivalX = null;
    rivalY = null;
    rivalKind = null;
    rivalAmount = null;
    rivalCells = null;
  }

  /**
   * Draws the current mode. This is the wheel with the small board sliding in from the right, the
   * full-screen table for choosing bets, the centred message panel, or the wheel alone.
   */
  public void paintContent(Graphics graphics) {
    if (mode == mode_cover) {
      drawWheel(graphics);
      // percent grows from 0 to 100 as progress goes from 0 to 700; at progress 350 the board is
      // half way in.
      drawBoard(graphics, progress * 100 / maxProgress, false);
    } else if (mode == mode_bet) {
      drawWheel(graphics);
      drawBoard(graphics, 100, false);
    } else if (mode == mode_autobet) {
      drawWheel(graphics);
      // Passes the number of opponent chips to show, one more every 500 ms, so the bets appear one
      // by one.
      drawTable(graphics, 100, false, ticksInMode / 500);
    } else if (mode == mode_wheel) {
      drawWheel(graphics);
      // The board slides out during the first 700 ms of the spin and back in after 2800 ms. At
      // spinTicks 3150 the percent is (700 + 3150 - 3500) * 100 / 700 = 50; between the two slides
      // it is not drawn at all.
      if (spinTicks < maxProgress) {
        drawBoard(graphics, (maxProgress - spinTicks) * 100 / maxProgress, false);
      } else if (spinTicks > 4 * maxProgress) {
        drawBoard(graphics, (maxProgress + spinTicks - 5 * maxProgress) * 100 / maxProgress, false);
      }
    } else if (mode == mode_cash || mode == mode_bet_result) {
      drawWheel(graphics);
      // The strip of pockets is painted after the wheel and before the board.
      drawStatus(graphics);
      drawBoard(graphics, 100, false);
    } else if (mode == mode_table) {
      // The table and message views paint a plain backdrop instead of the wheel.
      graphics.setColor(0x440619);
      graphics.fillRect(offsetX >> 1, 0, width, height);
      drawBoard(graphics, 100, true);
    } else if (mode == mode_bet_edit) {
      graphics.setColor(0x440619);
      graphics.fillRect(offsetX >> 1, 0, width, height);
      drawBoard(graphics, 100, true);
    } else if (mode == mode_message_reset || mode == mode_help) {
      graphics.setColor(0x440619);
      graphics.fillRect(offsetX >> 1, 0, width, height);
      panel.drawAt(graphics, offsetX / 2 + (width - panel.getWidth()) / 2, 0 + (height - panel.getHeight()) / 2);
    } else if (mode == mode_history) {
      drawWheel(graphics);
    }
  }

  /**
   * Runs one frame of delta milliseconds and returns 0 to keep the screen, 1 to leave it or 2 to
   * end the round. Touch is handled before keys. If either one changed the mode, the frame stops
   * there, so the new mode's timers start on the next frame.
   */
  public int update(int delta) {
    // At the start of a round, if the player cannot cover one betStep, or in player mode the
    // opponent cannot, the screen leaves at once outside player mode and shows the history screen
    // in player mode.
    if ((getCredits(true) < betStep || playerMode && getCredits(false) < betStep) && mode == mode_cover) {
      if (!playerMode) {
        return 1;
      }
      setMode(mode_history);
    }
    // Wraps at 999000 so the counter stays bounded while the screen runs.
    tick = (tick + delta) % (999000);
    int prevMode = mode;
    handleDrag(delta);

    handleKeys(delta);
    if (prevMode != mode) {
      return 0;
    }
    showHints();
    // The cover slide-in runs for maxProgress milliseconds, and then betting opens.
    if (mode == mode_cover) {
      progress += delta;
      if (progress >= maxProgress) {
        progress = maxProgress;
        setMode(mode_bet);
      }
    } else {
      if (mode == mode_message_reset) {
        panel.update(delta);
      } else if (mode == mode_help) {
        panel.update(delta);

      } else if (mode == mode_autobet) {
        ticksInMode += delta;
        // Waits 500 ms for each opponent bet, plus another 500 ms after the last chip appears,
        // before the spin starts.
        if (ticksInMode >= 500 * (rivalCount + 1)) {
          setMode(mode_wheel);
        }
      } else if (mode == mode_wheel) {
        // The wheel slows down. Time collected in spinRemainder turns into whole frames of
        // spinStep ms, and spinStep then grows linearly from 20 ms to 80 ms over 3500 ms, giving
        // 50 ms at spinTicks 1750. Each division uses the step computed on the previous frame.
        spinTicks += delta;
        spinRemainder += delta;
        spinPosition += spinRemainder / spinStep;
        spinRemainder %= spinStep;
        spinStep = 20 + spinTicks * 60 / (3500);
        // After 3500 ms the spin ends and the strip starts from cashTicks 0; setMode picks the
        // result number.
        if (spinTicks > 3500) {
          spinTicks = 3500;
          spinStep = 80;
          cashTicks = 0;
          setMode(mode_cash);
        }
      } else if (mode == mode_cash) {
        cashTicks += delta;
        // resultNumber / 19 is 0 for results 0..18 and 1 for 19..37, so one of two sprite pairs
        // starting at spriteResultAnimStart is used.
        sprites[spriteResultAnimStart + resultNumber / 19].setFrame(0);
        // The two result animations are given elapsed time through setValue, the first 1000 ms
        // ahead of the second, both capped at 4999.
        sprites[spriteResultAnimStart + resultNumber / 19].setValue(Math.min(cashTicks + 1000, 4999));
        sprites[spriteResultAnimStart + 2 + resultNumber / 19].setFrame(0);
        sprites[spriteResultAnimStart + 2 + resultNumber / 19].setValue(Math.min(cashTicks, 4999));
        // The strip stops after 4000 ms, when it reaches wheelOffset, and the bets are then
        // settled.
        if (cashTicks >= (3500 + 500)) {
          cashTicks = 3500 + 500;
          setMode(mode_bet_result);
        }
      } else if (mode == mode_table) {
        // idleTicks times the header label cycle in drawTable. It only runs while the cursor rests
        // on a spot that covers numbers.
        if (!cursorIdle && currentCells.length > 0) {
          idleTicks += delta;
        } else {
          idleTicks = 0;
        }
      } else {
        // Round end hands control back at once. The history screen leaves after 5000 ms, or after
        // 1000 ms when a touch is active and fire is pressed.
        if (mode == mode_round_end) {
          return 2;
        }
        if (mode == mode_history && (tick >= 5000 || (tick >= 1000 && touchActive && fireKeyDown))) {
          return 1;
        }
      }
    }
    return 0;
  }

  public void onAction(int action) {

  }

  /**
   * Loading takes spriteCount + 1 steps: one for each sprite and one for the layout and text.
   */
  public int getLoadStepCount() {
    return 20;
  }

  /**
   * One loading step per index. Indices below spriteCount load the sprite for that slot, and index
   * spriteCount builds the layout, reads the strings and formats the payout table titles.
   */
  public void onSelect(int index) {
    if (index < spriteCount) {
      if (sprites == null) sprites = new Sprite[spriteCount];
      // Resource ids, one for each sprite slot, in slot order.
      int[] ids = new int[]{
              65598, 65603, 65588, 65591, 65558,
              65564, 65595, 65613, 65572, 65611,
              65593, 65615, 65559, 65578, 65602,
              65600, 65582, 65597, 65563};
      // A sprite that fails to load leaves its slot null. The drawing code checks several slots
      // for null and falls back to plain shapes or text.
      try {
        sprites[index] = new Sprite(new Frame(ids[index], false), false);
        sprites[index].setAnimation(0, 1, false);
      } catch (IOException ex) {

      }
    } else if (index == spriteCount) {
      initLayout();
      textTable = new String[textIds2.length][];
      labels2 = new String[labelIds3.length];

      tableLabels = new String[payoutTable.length];
      for (int i2 = 0; i2 < textIds2.length; ++i2) {
        textTable[i2] = wrapText(GameScreen.readString(textIds2[i2]));
      }
      for (int i2 = 0; i2 < labelIds3.length; i2++) {
        labels2[i2] = GameScreen.readString(labelIds3[i2]);
      }
      // Rows that cover a single number use labels2[0] as the template and all others use
      // labels2[1]; each is formatted with the row's number count, for example 12 for the dozen
      // and column row.
      for (int i2 = 0; i2 < payoutTable.length; i2++) {
        int labelIndex;
        if (payoutTable[i2][0] == 1) {
          labelIndex = 0;
        } else {
          labelIndex = 1;
        }
        tableLabels[i2] = GameScreen.formatText(labels2[labelIndex], new String[]{Integer.toString(payoutTable[i2][0])});
      }
    }
  }

  /**
   * Shows each contextual hint at most once, and only on the player's turn. On the cover screen
   * the hint depends on whether the player just left the table with bets placed, or has just seen
   * a winning or a losing result.
   */
  private void showHints() {
    if (!playerTurn) return;
    if (mode == mode_cover) {
      GameScreen3.showHintOnce(46);
      if (totalBet > 0 && previousMode == mode_table) {
        GameScreen3.showHintOnce(49);
      } else if (lastWon && previousMode == mode_bet_result) {
        GameScreen3.showHintOnce(50);
      } else if (!lastWon && previousMode == mode_bet_result) {
        GameScreen3.showHintOnce(51);
      }
    } else if (mode == mode_bet_edit) {
      GameScreen3.showHintOnce(48);
    } else if (mode == mode_table) {
      GameScreen3.showHintOnce(47);
    }
  }

  /**
   * Switches mode, runs the entry actions of the new mode, and finally resets the soft keys
   * through onClose. previousMode is recorded first, so the entry actions can tell where they came
   * from.
   */
  public void setMode(int newMode) {
    previousMode = mode;
    mode = newMode;
    // Leaving the table brings back the info display that table mode hid.
    if (previousMode == mode_table) setInfoVisible(true);
    if (mode == mode_message_reset) {
      // The full-table message fills five sixths of the width and three quarters of the height,
      // and the panel gets one update before its first paint.
      panel.setItem(0, 1, labels2[4], (Sprite) null, 0);
      panel.setSize(5 * width / 6, 3 * height / 4);
      panel.show();
      panel.update(1);
    } else if (mode == mode_help) {
      setControlsVisible(false);
      setInfoVisible(false);
      panel.setItem(0, 1, labels2[3], (Sprite) null, 0);
      panel.setSize(5 * width / 6, 3 * height / 4);
      panel.show();
      panel.update(1);
    } else if (mode == mode_cover) {
      // Restarts the slide-in and puts the player's current total into the bet display with no
      // minimum.
      hideBank = false;
      progress = 0;
      setInfoVisible(true);
      setMinBet(0);
      setBetAmount(totalBet, true);
    } else if (mode == mode_bet) {
      hideBank = false;
      setControlsVisible(true);
      setShowControls(true);
      setInfoVisible(true);

      setBetAmount(totalBet, true);

      resetControls();
      // The fourth and fifth commands depend on whether any bet is on the table; the first three
      // are fixed.
      setControlCommands(
              30,
              30,
              15,
              totalBet > 0 ? 23 : 30,
              totalBet > 0 ? 19 : 30);
    } else if (mode == mode_table) {
      hideBank = true;
      setControlsVisible(false);
      setShowControls(false);
      setInfoVisible(false);

      setBetAmount(totalBet, true);
      // Coming back from bet edit keeps the cursor and the scroll position. Any other entry
      // recentres the cursor and scrolls to the top. currentCells stays empty until the cursor
      // first stands still.
      if (previousMode != mode_bet_edit) {
        cursorX = maxCursorX >> 1;
        cursorY = maxCursorY >> 3;
        tableTop = 14;
      }
      cursorSpeed = 1000;
      cursorIdle = true;
      idleTicks = 0;
      currentCells = new int[0];
    } else if (mode == mode_bet_edit) {
      hideBank = false;
      menuOpen = false;
      cursorIdle = false;
      // Snaps the cursor to the spot under it. If that spot covers nothing, the mode field is set
      // straight back to the previous mode without running its entry actions.
      chooseCell(true);
      if (currentCells.length == 0) {
        mode = previousMode;
      } else {
        setControlsVisible(true);
        setShowControls(true);
        setInfoVisible(true);
        setMinBet(0);
        // Any bet already on this spot is taken off the table and its amount loaded into the bet
        // control, so the edit replaces it; a new spot starts at betStep. Confirming zero leaves
        // the spot empty.
        int removed = removeBet(true);
        setBetAmount(removed == 0 ? betStep : removed, true);
        clearLayout();
        applyLayoutA();
      }
    } else if (mode == mode_autobet) {
      // Places the opponent bets now, puts their total into the opponent's bet display and passes
      // rivalBet to adjustCredits for the opponent side.
      menuOpen = true;
      setControlsVisible(false);
      ticksInMode = 0;
      autoBet();
      setBetAmount(rivalTotal, false);
      adjustCredits(rivalBet, false);
    } else if (mode == mode_wheel) {
      // Counts the round, passes the player's total bet to adjustCredits, and starts the spin
      // counters at the fast end of 20 ms per frame.
      setPopupVisible(3, true);
      menuOpen = false;
      roundNumber++;
      adjustCredits(totalBet, true);
      setControlsVisible(false);
      spinTicks = 0;
      spinRemainder = 0;
      spinStep = 20;
      spinPosition = 0;
      totalRounds2++;
    } else if (mode == mode_cash) {
      // Draws one of the 38 pockets. With cheatsEnabled, the cursor at the left edge, the right
      // edge or the top forces result 0, 35 or 36; when several of these match, the later check
      // wins.
      resultNumber = Math.abs(random.nextInt()) % 38;
      if (cheatsEnabled) {
        if (cursorX == 0) {
          resultNumber = 0;
        }
        if (cursorX == 49999) {
          resultNumber = 35;
        }
        if (cursorY == 0) {
          resultNumber = 36;
        }
      }
      // Finds the result in wheelOrder and stores the centre of its position; index 3 gives 3500.
      wheelOffset = 0;
      for (int i1 = 0; i1 < wheelOrder.length; i1++) {
        if (resultNumber == wheelOrder[i1]) {
          wheelOffset = i1 * 1000 + 500;
        }
      }
      sprites[spriteResultAnimStart + resultNumber / 19].setFrame(0);
    } else if (mode == mode_bet_result) {
      // Each bet that covers the result returns (kind + 1) times its amount: 10 on a single number
      // pays 360, and 10 on a column pays 30. A number appears at most once in each cell list, so
      // a bet pays at most once.
      tick = 0;
      int winA = 0;
      int winB = 0;

      for (int idx = 0; idx < placedCount; idx++) {
        for (int j = 0; j < placedCells[idx].length; j++) {
          if (resultNumber == placedCells[idx][j]) {
            winA += (placedKind[idx] + 1) * placedAmount[idx];
          }
        }
      }
      lastWon = false;
      for (int idx = 0; idx < rivalCount; idx++) {
        for (int j = 0; j < rivalCells[idx].length; j++) {
          if (resultNumber == rivalCells[idx][j]) {
            // Opponent bets are settled the same way.
            winB += (rivalKind[idx] + 1) * rivalAmount[idx];
          }
        }
      }
      rivalWon = false;
      // A player win adds to the shared statistics and extends the streak; a round with no player
      // win resets the streak.
      if (winA > 0) {
        startCreditAnimation(winA, true, true);
        lastWon = true;
        totalWinnings += winA;
        biggestWin = Math.max(biggestWin, winA);
        winCount++;
        winStreak++;
      } else {
        winStreak = 0;
      }
      if (winB > 0) {
        // The opponent is always paid; its notice shows only when the player's bets won nothing.
        startCreditAnimation(winB, false, winA <= 0);
        rivalWon = true;
      }
    } else if (mode == mode_history) {
      // The history screen restarts tick for its own timeout and settles the round.
      tick = 0;
      settleRound();
    }
    onClose();
  }


  /**
   * Looks for a bet placed exactly at the cursor. Bets are stored at snapped positions, and
   * chooseCell(true) snaps the cursor before this is called, so equal coordinates mean the same
   * spot. Returns that bet's amount, or 0 if there is none. With remove set, the bet is also taken
   * out, and later entries shift down so the y order is kept.
   */
  public int removeBet(boolean remove) {
    int amount = 0;
    for (int index = 0; index < placedCount; index++) {
      if (cursorX == placedX[index] && cursorY == placedY[index]) {
        amount = placedAmount[index];
        if (remove) {
          for (int j = index; j < placedCount - 1; j++) {
            placedAmount[j] = placedAmount[j + 1];
            placedCells[j] = placedCells[j + 1];
            placedX[j] = placedX[j + 1];
            placedY[j] = placedY[j + 1];
            placedKind[j] = placedKind[j + 1];
          }

          placedCount--;
          totalBet -= amount;
        }
        break;
      }
    }

    return amount;
  }

  /**
   * Clears the soft key slots and registers the keys for the current mode. The ids match the
   * keyCode values handleKeys checks, such as 10 to leave the table and 14 to skip the spin.
   */
  public void onClose() {
    GameScreen.clearSlots();
    if (mode != mode_help && mode != mode_message_reset) {
      GameScreen.setSoftKey(9, 0);
    }
    if (mode == mode_bet || mode == mode_bet_edit) {
      GameScreen.setSoftKey(27, 0);
    } else if (mode == mode_table) {

      GameScreen.setSoftKey(10, 0);
    } else if (mode == mode_message_reset || mode == mode_bet_result) {

      GameScreen.setSoftKey(1, 0);
    } else if (mode == mode_wheel || mode == mode_cash) {
      GameScreen.setSoftKey(14, 0);
    } else if (mode == mode_help) {
      GameScreen.setSoftKey(2, 0);
      GameScreen.setSoftKey(7, 0);
    }
  }

  /**
   * Draws three pockets of the scrolling strip below the wheel, centred on the pocket the strip
   * has reached, and the result animation to the left of it. The strip advances 5 units per
   * millisecond, one pocket every 200 ms, for 20 pockets over the 4000 ms of cash mode.
   */
  public void drawStatus(Graphics graphics) {
    int cellW = sprites[spriteStripCell].getWidth();
    int cellH = sprites[spriteStripCell].getHeight();
    // The strip sits one and a half cell heights above the bottom of the drawing area, and its
    // clip is two cells wide.
    int rowY = 0 + height - 3 * cellH / 2;
    int startX = offsetX / 2 + cellW / 2 + 20;
    // Without the frame sprite, a gold border is filled behind the cells instead.
    if (sprites[spriteStripFrame] != null) {
      sprites[spriteStripFrame].draw(graphics, startX + cellW, rowY + cellH / 2);
    } else {
      graphics.setColor(0xC9A454);
      graphics.fillRect(startX - 2, rowY - 2, 2 * cellW + 4, cellH + 4);
    }
    graphics.setClip(startX, rowY, 2 * cellW, 2 * cellH);
    // Position of the strip's left pocket. The scroll starts 20000 units before wheelOffset and
    // reaches it at cashTicks 4000. Adding 2000 * 38 keeps the value positive before the modulo,
    // and the -1000 puts the result in the middle of the three cells. With wheelOffset 500 at the
    // end this gives 37500: pockets 37, 0 and 1, with pocket 0 centred in the clip.
    int offset = ((wheelOffset - (3500 + 500 - cashTicks) * 5 + 2000 * wheelOrder.length) % (1000 * wheelOrder.length) - 1000 + 1000 * wheelOrder.length) % (1000 * wheelOrder.length);
    // The fractional part of offset scrolls the first cell left by up to one cell width, e.g.
    // offset 12500 with cellW=20 gives cellX = startX - 10.
    int cellX = startX - offset % 1000 * cellW / 1000;
    // Whole-pocket part of the position. It steps by 1000 for each drawn cell and wraps at 38000.
    int wheelIdx = offset - offset % 1000;
    for (int cell = 0; cell < 3; cell++) {
      if (sprites[spriteStripCell] != null) {
        // The cell frame or colour comes from the list the pocket is in; pockets 36 and 37
        // override both lists.
        for (int idx = 0; idx < blackNumbers.length; idx++) {
          if (wheelOrder[wheelIdx / 1000] == blackNumbers[idx]) {
            sprites[spriteStripCell].setFrame(1);
          }
        }
        for (int idx = 0; idx < redNumbers.length; idx++) {
          if (wheelOrder[wheelIdx / 1000] == redNumbers[idx]) {
            sprites[spriteStripCell].setFrame(0);
          }
        }

        if (wheelOrder[wheelIdx / 1000] == 36 || wheelOrder[wheelIdx / 1000] == 37) {
          sprites[spriteStripCell].setFrame(2);
        }
        sprites[spriteStripCell].draw(graphics, cellX + cellW / 2, rowY + cellH / 2);
      } else {

        for (int idx = 0; idx < blackNumbers.length; idx++) {
          if (wheelOrder[wheelIdx / 1000] == blackNumbers[idx]) {
            graphics.setColor(0xA71400);
          }
        }
        for (int idx = 0; idx < redNumbers.length; idx++) {
          if (wheelOrder[wheelIdx / 1000] == redNumbers[idx]) {
            graphics.setColor(0x242728);
          }
        }

        if (wheelOrder[wheelIdx / 1000] == 36 || wheelOrder[wheelIdx / 1000] == 37) {
          graphics.setColor(0x440619);
        }
        graphics.fillRect(cellX, rowY, cellW, cellH);
      }
      graphics.setColor(0xFFFFFF);

      int number = wheelOrder[wheelIdx / 1000];
      if (sprites[spriteTypeDigits] != null) {
        // Digit frames: frame f shows digit f + 1 and frame 9 shows 0. Label 0 uses frame 9, 00
        // draws frame 9 twice side by side, and a two-digit label such as 27 draws tens frame 1
        // and units frame 6.
        int label = number == 36 ? 0 : (number == 37 ? -1 : number + 1);
        if (label == -1) {
          sprites[spriteTypeDigits].setFrame(9);
          sprites[spriteTypeDigits].draw(graphics, cellX + cellW / 2 - sprites[spriteTypeDigits].getWidth() / 2, rowY + cellH / 2);
          sprites[spriteTypeDigits].draw(graphics, cellX + cellW / 2 + sprites[spriteTypeDigits].getWidth() / 2, rowY + cellH / 2);
        } else {
          if (label > 9) {
            sprites[spriteTypeDigits].setFrame((label % 10 - 1 + 10) % 10);
            sprites[spriteTypeDigits].draw(graphics, cellX + cellW / 2 + sprites[spriteTypeDigits].getWidth() / 2, rowY + cellH / 2);
            sprites[spriteTypeDigits].setFrame(label / 10 - 1);
            sprites[spriteTypeDigits].draw(graphics, cellX + cellW / 2 - sprites[spriteTypeDigits].getWidth() / 2, rowY + cellH / 2);
          } else {
            sprites[spriteTypeDigits].setFrame((label - 1 + 10) % 10);
            sprites[spriteTypeDigits].draw(graphics, cellX + cellW / 2, rowY + cellH / 2);
          }
        }
      } else {
        // Without digit sprites, the same label is drawn as centred text.
        graphics.drawString(
                (number == 36 ? "0" : (number == 37 ? "00" : (number + 1 + "")))
                , cellX + cellW / 2, rowY + cellH / 2 - graphics.getFont().getHeight() / 2, Graphics.HCENTER | Graphics.TOP);

      }

      cellX += cellW;
      wheelIdx = (wheelIdx + 1000) % (wheelOrder.length * 1000);
    }
    // The result animation is drawn left of the strip while the clip is still set.
    sprites[spriteResultAnimStart + resultNumber / 19].draw(graphics, offsetX / 2 + 3 * cellW / 2 + 20, rowY + cellH / 2);
    // Restores the full clip for the rest of the paint.
    graphics.setClip(0, 0, GameScreen.getCanvasWidth(), GameScreen.getPlayAreaHeight());
  }

  /**
   * Paints the backdrop and the stacked wheel layers at the top left of the drawing area. Layers 1
   * to 3 follow the spin frame while spinning, advance every 100 ms during the strip and every 150
   * ms of tick otherwise; layer 4 does not animate.
   */
  public void drawWheel(Graphics graphics) {

    graphics.setColor(0x440619);
    graphics.fillRect(offsetX >> 1, 0, width, height);
    int y = 14;
    int x = offsetX >> 1;
    if (mode == mode_wheel) {
      sprites[spriteWheelLayer1].setFrame(spinPosition % sprites[spriteWheelLayer1].getFrameCount());
    } else if (mode == mode_cash) {
      sprites[spriteWheelLayer1].setFrame((cashTicks / 100) % sprites[spriteWheelLayer1].getFrameCount());
    } else {
      sprites[spriteWheelLayer1].setFrame((tick / 150) % sprites[spriteWheelLayer1].getFrameCount());
    }
    sprites[spriteWheelLayer1].draw(graphics, x, y);

    if (mode == mode_wheel) {
      sprites[spriteWheelLayer2].setFrame(spinPosition % sprites[spriteWheelLayer2].getFrameCount());
    } else if (mode == mode_cash) {
      sprites[spriteWheelLayer2].setFrame((cashTicks / 100) % sprites[spriteWheelLayer2].getFrameCount());
    } else {
      sprites[spriteWheelLayer2].setFrame((tick / 150) % sprites[spriteWheelLayer2].getFrameCount());
    }
    sprites[spriteWheelLayer2].draw(graphics, x, y);

    if (mode == mode_wheel) {
      sprites[spriteWheelLayer3].setFrame(spinPosition % sprites[spriteWheelLayer3].getFrameCount());
    } else if (mode == mode_cash) {
      sprites[spriteWheelLayer3].setFrame((cashTicks / 100) % sprites[spriteWheelLayer3].getFrameCount());
    } else {
      sprites[spriteWheelLayer3].setFrame((tick / 150) % sprites[spriteWheelLayer3].getFrameCount());
    }
    sprites[spriteWheelLayer3].draw(graphics, x, y);

    sprites[spriteWheelLayer4].draw(graphics, x, y);

    // Layer 5 turns with the wheel only for its first four passes through its frames and then
    // rests on frame 0. In cash mode the second result animation is drawn in its place.
    if (mode == mode_wheel) {
      if (spinPosition < 4 * sprites[spriteWheelLayer5].getFrameCount()) {
        sprites[spriteWheelLayer5].setFrame(spinPosition % sprites[spriteWheelLayer5].getFrameCount());
      } else {
        sprites[spriteWheelLayer5].setFrame(0);
      }
      sprites[spriteWheelLayer5].draw(graphics, x, y);
    } else if (mode == mode_cash) {

      sprites[spriteResultAnimStart + 2 + resultNumber / 19].draw(graphics, x, y);
    } else if (mode == mode_bet_result) {
      // After the result, slot 18 plays one pass of its frames, then stays hidden for as long, and
      // repeats. A pocket in blackNumbers starts it 300 ms late and one in redNumbers 150 ms late,
      // compared with 36 and 37.
      sprites[18].setFrame((tick / 150) % sprites[18].getFrameCount());
      int shift = 0;
      for (int idx = 0; idx < blackNumbers.length; idx++) {
        if (resultNumber == blackNumbers[idx]) {
          shift -= 2;
        }
      }
      for (int idx = 0; idx < redNumbers.length; idx++) {
        if (resultNumber == redNumbers[idx]) {
          shift--;
        }
      }
      int frame = shift + tick / 150;
      if (frame >= 0 && frame % (2 * sprites[18].getFrameCount()) < sprites[18].getFrameCount()) {
        sprites[18].setFrame(frame % sprites[18].getFrameCount());
        sprites[18].draw(graphics, x, y);
      }
    }
  }

  /**
   * Applies key input for the current mode. This may call setMode, and update then ends the frame.
   */
  public void handleKeys(int delta) {

    if (mode == mode_bet) {
      // Up opens the table. Down with bets shows help the first time and afterwards clears the
      // bets and opens the table. Fire with bets starts the round, with the opponent's bets first
      // in player mode.
      if (upKeyDown) {
        setMode(mode_table);
      } else if (downKeyDown && totalBet > 0) {
        if (hintShown) {
          clearBets();
          setMode(mode_table);
        } else {
          setMode(mode_help);
          hintShown = true;
        }
      } else if (fireKeyDown && totalBet > 0) {
        if (playerMode) {
          setMode(mode_autobet);
        } else {
          setMode(mode_wheel);
        }
      }
    } else if (mode == mode_autobet) {
      if (fireKeyDown || keyEvent) {
        setMode(mode_wheel);
      }
    } else if (mode == mode_table) {
      // The cursor moves delta * (cursorSpeed / 100) units and is clamped to the board; 50 ms at
      // the starting speed gives 500 units, a twentieth of a cell. Left and right exclude each
      // other, as do up and down, and fire is read only when neither up nor down is held.
      int savedX = cursorX;
      int savedY = cursorY;
      if (leftHeld) {
        cursorX = Math.max(minCoord, cursorX - delta * (cursorSpeed / 100));
      } else if (rightHeld) {
        cursorX = Math.min(maxCursorX - 1, cursorX + delta * (cursorSpeed / 100));
      }
      if (upHeld) {
        cursorY = Math.max(minCoord, cursorY - delta * (cursorSpeed / 100));
      } else if (downHeld) {
        cursorY = Math.min(maxCursorY - 1, cursorY + delta * (cursorSpeed / 100));
      } else if (fireKeyDown) {
        cursorIdle = false;
        chooseCell(true);
        // Once 20 bets are stored, a new spot cannot take another, so the full-table message is
        // shown instead, unless a bet already lies on this spot and can be edited.
        if (placedCount >= 20 && removeBet(false) <= 0) {
          setMode(mode_message_reset);
        } else {
          setMode(mode_bet_edit);
        }
      }
      // keyCode 10 is the soft key onClose registers for table mode; the dismissed flag does the
      // same and is cleared here.
      if (keyEvent && keyCode == 10 || dismissed) {
        dismissed = false;
        setMode(mode_cover);
      }
      // Runs only if the mode is still table. A frame without movement resets the speed and, on
      // the first such frame, recomputes the cells without snapping. A moving frame raises the
      // speed by 3 per millisecond, so it reaches the 6000 cap after about 1.7 s.
      if (mode == mode_table) {
        if (savedX == cursorX && savedY == cursorY) {
          cursorSpeed = 1000;
          if (cursorIdle) {
            cursorIdle = false;
            chooseCell(false);
          }
        } else {
          cursorSpeed = Math.min(6000, cursorSpeed + 3 * delta);
          cursorIdle = true;
        }
      }
    } else if (mode == mode_message_reset || mode == mode_help) {
      // Fire or key 1 closes the full-table message. In help, fire or key 2 clears the bets and
      // opens the table, and key 7 returns to the cover. Every frame, up and down are passed to
      // the panel as key codes 50 and 56, with 0 while held and 1 otherwise.
      if (mode == mode_message_reset && (fireKeyDown || (keyEvent && keyCode == 1))) {
        setMode(mode_table);
      } else if (mode == mode_help && (fireKeyDown || (keyEvent && keyCode == 2))) {
        clearBets();
        setMode(mode_table);
      } else if (mode == mode_help && keyEvent && keyCode == 7) {
        setMode(mode_cover);
      }
      if (downHeld) {
        panel.keyEvent(56, 0);
      } else {
        panel.keyEvent(56, 1);
      }
      if (upHeld) {
        panel.keyEvent(50, 0);
      } else {
        panel.keyEvent(50, 1);
      }
    } else if (mode == mode_bet_edit) {
      // updateBet reports when the bet control is confirmed. The amount is capped so the total
      // stays within getMaxBet: with a maximum of 1000, 800 already bet and 300 chosen, it becomes
      // 200. On confirm, a positive amount is stored at the snapped cursor and the table reopens.
      boolean hadUpdate = updateBet();
      int betAmount = getBetAmount(true);
      if (totalBet + betAmount > getMaxBet(true)) {
        setBetAmount(betAmount - (totalBet + betAmount - getMaxBet(true)), true);
      }
      if (hadUpdate) {
        if (getBetAmount(true) > 0) {
          storeBet();
        }
        setControlsVisible(false);
        setShowControls(false);
        setMode(mode_table);
      }
    } else if (mode == mode_bet_result) {
      // Confirming the result ends the session after the last round in player mode, or otherwise
      // ends the round. The player's bets stay on the table for the next round only while the
      // player's credits still cover their total.
      if (fireKeyDown || (keyEvent && keyCode == 1)) {
        if (playerMode && roundNumber >= totalRounds) {
          setMode(mode_history);
        } else {
          if (totalBet > getCredits(true)) {
            clearBets();
          }
          clearRivalBets();
          setMode(mode_round_end);
        }
      }
    }
    // Fire or key 14 skips the rest of the spin and the strip: cashTicks jumps to 4000, so the
    // next cash frame settles the bets. The music is released in both cases.
    if (fireKeyDown || (keyEvent && keyCode == 14)) {
      if (mode == mode_wheel) {
        cashTicks = 3500 + 500;
        GameScreen.releaseMusic();
        setMode(mode_cash);
      } else if (mode == mode_cash) {
        cashTicks = 3500 + 500;
        GameScreen.releaseMusic();
      }
    }
  }

  /**
   * Appends the chosen bet at the cursor, with the amount from the bet control, and moves it into
   * y order. placedCount must be below 20: the table checks this before bet edit opens, and bet
   * edit removes any bet on the same spot first.
   */
  public void storeBet() {
    placedKind[placedCount] = currentKind;
    placedAmount[placedCount] = getBetAmount(true);
    placedX[placedCount] = cursorX;
    placedY[placedCount] = cursorY;
    totalBet += placedAmount[placedCount];
    placedCells[placedCount] = currentCells;
    placedCount++;
    sortBets();
  }

  /**
   * Appends one opponent bet. autoBet clears the arrays first and never asks for more than 20 in a
   * round.
   */
  private void storeRivalBet(int bet) {

    rivalKind[rivalCount] = currentKind;
    rivalAmount[rivalCount] = bet;
    rivalX[rivalCount] = cursorX;
    rivalY[rivalCount] = cursorY;
    rivalTotal += rivalAmount[rivalCount];
    rivalCells[rivalCount] = currentCells;
    rivalCount++;
    sortRivalBets();
  }

  /**
   * Moves the newest bet into y order, so drawTable, which paints chips in array order, draws
   * chips lower on the table over those above them. After a swap the index steps back one pair, so
   * an out-of-place entry keeps moving until it fits; y values 10, 30, 20 become 10, 20, 30 after
   * one swap.
   */
  public void sortBets() {
    for (int idx = 0; idx < placedCount - 1; idx++) {
      if (placedY[idx] > placedY[idx + 1]) {
        int tmpKind = placedKind[idx];
        placedKind[idx] = placedKind[idx + 1];
        placedKind[idx + 1] = tmpKind;
        int tmpAmount = placedAmount[idx];
        placedAmount[idx] = placedAmount[idx + 1];
        placedAmount[idx + 1] = tmpAmount;
        int tmpX = placedX[idx];
        placedX[idx] = placedX[idx + 1];
        placedX[idx + 1] = tmpX;
        int tmpY = placedY[idx];
        placedY[idx] = placedY[idx + 1];
        placedY[idx + 1] = tmpY;
        int[] tmpCells = placedCells[idx];
        placedCells[idx] = placedCells[idx + 1];
        placedCells[idx + 1] = tmpCells;
        idx = Math.max(idx - 2, -1);
      }
    }
  }

  /**
   * Same y-order pass for the opponent arrays, as in sortBets.
   */
  public void sortRivalBets() {
    for (int idx = 0; idx < rivalCount - 1; idx++) {
      if (rivalY[idx] > rivalY[idx + 1]) {
        int tmpKind = rivalKind[idx];
        rivalKind[idx] = rivalKind[idx + 1];
        rivalKind[idx + 1] = tmpKind;
        int tmpAmount = rivalAmount[idx];
        rivalAmount[idx] = rivalAmount[idx + 1];
        rivalAmount[idx + 1] = tmpAmount;
        int tmpX = rivalX[idx];
        rivalX[idx] = rivalX[idx + 1];
        rivalX[idx + 1] = tmpX;
        int tmpY = rivalY[idx];
        rivalY[idx] = rivalY[idx + 1];
        rivalY[idx + 1] = tmpY;
        int[] tmpCells = rivalCells[idx];
        rivalCells[idx] = rivalCells[idx + 1];
        rivalCells[idx + 1] = tmpCells;
        idx = Math.max(idx - 2, -1);
      }
    }
  }

  // Maps the cursor position to the covered numbers and the payout of that bet;
  // when apply is set the cursor snaps to the bet's spot.
  public void chooseCell(boolean apply) {
    // Column 0 holds the even-money boxes, two rows each; column 1 the dozens, four rows each;
    // columns 2 to 4 the numbers in rows 1 to 12; row 0 the 0 and 00 boxes; and row 13 the column
    // bets. A board number n sits at row n / 3 + 1 and column n % 3 + 2.
    int col = cursorX / 10000;
    int row = cursorY / 10000;
    // The outermost 12 units on the left and 1200 units on the right cover nothing.
    if (cursorX < 0 + 12 || cursorX > 5 * 10000 - 1200) {
      currentCells = new int[0];
    } else if (cursorX > 20000 - 1200 && row > 0 && row < 13) {
      // Band on the left edge of the number grid: street and six-line bets.
      if (cursorX > 20000 - 1200 && cursorX < 20000 + 1700) {
        // Only the lines between two number rows, y 20000 to 120000 give or take the band width,
        // give six-line bets. For x 20500 and y 60500, just below the line at row 6, the bet
        // covers 12 to 17 (shown 13 to 18) and snaps to 20000, 60000.
        if (cursorY > 10000 + 8300 && cursorY < 12 * 10000 + 1700) {
          if (cursorY % 10000 < 1700) {
            currentCells = new int[]{(row - 2) * 3, (row - 2) * 3 + 1, (row - 2) * 3 + 2, (row - 1) * 3, (row - 1) * 3 + 1, (row - 1) * 3 + 2};
            if (apply) {
              cursorY = (row) * 10000;
              // col is 1 or 2 in this band, so x always snaps to the grid edge at 20000.
              cursorX = col > 3 ? 50000 : 20000;
            }
            currentKind = 5;
          } else if (cursorY % 10000 > 10000 - 1700) {
            currentCells = new int[]{(row - 1) * 3, (row - 1) * 3 + 1, (row - 1) * 3 + 2, ((row - 0)) * 3, ((row - 0)) * 3 + 1, (row - 0) * 3 + 2};
            if (apply) {
              cursorY = (row + 1) * 10000;
              cursorX = col > 3 ? 50000 : 20000;
            }
            currentKind = 5;
          } else {
            // Away from the row lines, the bet is a street on the three numbers of this row.
            currentCells = new int[]{(row - 1) * 3, (row - 1) * 3 + 1, (row - 1) * 3 + 2};
            if (apply) {
              cursorY = (row) * 10000 + 5000;
              cursorX = col > 3 ? 50000 : 20000;
            }
            currentKind = 11;
          }
        } else {
          currentCells = new int[]{(row - 1) * 3, (row - 1) * 3 + 1, (row - 1) * 3 + 2};
          if (apply) {
            cursorY = (row) * 10000 + 5000;
            cursorX = col > 3 ? 50000 : 20000;
          }
          currentKind = 11;
        }
      } else if ((cursorX > 30000 - 1200 && cursorX < 30000 + 1700) || (cursorX > 40000 - 1200 && cursorX < 40000 + 1700)) {
        if (cursorY > 10000 + 8300 && cursorY < 12 * 10000 + 1700 && (cursorY % 10000 < 1700 || cursorY % 10000 > 10000 - 1700)) {
          // The quadrant shows which side of each line the cursor is on: x % 10000 below 5000 puts
          // the column line at col * 10000, otherwise at (col + 1) * 10000, and the same holds for
          // y and the row line.
          if (cursorX % 10000 < 5000 && cursorY % 10000 < 5000) {
            currentCells = new int[]{(row - 2) * 3 + col - 3, (row - 2) * 3 + col - 2, (row - 1) * 3 + col - 3, (row - 1) * 3 + col - 2};
            if (apply) {
              cursorY = row * 10000;
              cursorX = col * 10000;
            }
            currentKind = 8;
          } else if (cursorX % 10000 > 5000 && cursorY % 10000 < 5000) {
            currentCells = new int[]{(row - 2) * 3 + col - 2, (row - 2) * 3 + col - 1, (row - 1) * 3 + col - 2, (row - 1) * 3 + col - 1};
            if (apply) {
              cursorY = row * 10000;
              cursorX = (col + 1) * 10000;
            }
            currentKind = 8;
          } else if (cursorX % 10000 < 5000 && cursorY % 10000 > 5000) {
            currentCells = new int[]{(row - 1) * 3 + col - 3, (row - 1) * 3 + col - 2, ((row - 0)) * 3 + col - 3, ((row - 0)) * 3 + col - 2};
            if (apply) {
              cursorY = (row + 1) * 10000;
              cursorX = col * 10000;
            }
            currentKind = 8;
          } else if (cursorX % 10000 > 5000 && cursorY % 10000 > 5000) {
            currentCells = new int[]{(row - 1) * 3 + col - 2, (row - 1) * 3 + col - 1, ((row - 0)) * 3 + col - 2, ((row - 0)) * 3 + col - 1};
            if (apply) {
              cursorY = (row + 1) * 10000;
              cursorX = (col + 1) * 10000;
            }
            currentKind = 8;
          }
        } else {
          // Away from the row lines, the bet splits the two numbers on either side of the column
          // line.
          if (cursorX % 10000 < 5000) {
            currentCells = new int[]{(row - 1) * 3 + col - 3, (row - 1) * 3 + col - 2};
            if (apply) {
              cursorY = (row) * 10000 + 5000;
              cursorX = col * 10000;
            }
            currentKind = 17;
          } else {
            currentCells = new int[]{(row - 1) * 3 + col - 2, (row - 1) * 3 + col - 1};
            if (apply) {
              cursorY = (row) * 10000 + 5000;
              cursorX = (col + 1) * 10000;
            }
            currentKind = 17;
          }
        }
      } else if (cursorY > 10000 + 8300 && cursorY < 12 * 10000 + 1700 && (cursorY % 10000 < 1700 || cursorY % 10000 > 10000 - 1700)) {
        if (cursorY % 10000 < 5000) {
          currentCells = new int[]{(row - 2) * 3 + col - 2, (row - 1) * 3 + col - 2};
          if (apply) {
            cursorY = row * 10000;
            cursorX = col * 10000 + 5000;
          }
          currentKind = 17;
        } else {
          currentCells = new int[]{(row - 1) * 3 + col - 2, ((row - 0)) * 3 + col - 2};
          if (apply) {
            cursorY = (row + 1) * 10000;
            cursorX = col * 10000 + 5000;
          }
          currentKind = 17;
        }
      } else if (col > 1) {
        currentCells = new int[]{(row - 1) * 3 + (col - 2)};
        if (apply) {
          cursorY = (row) * 10000 + 5000;
          cursorX = (col) * 10000 + 5000;
        }
        currentKind = 35;
      }
    } else if (col > 1 && row > 12) {
      if (col == 2) {
        currentCells = firstColumn;
      }
      if (col == 3) {
        currentCells = secondColumn;
      }
      if (col == 4) {
        currentCells = thirdColumn;
      }
      if (apply) {
        cursorY = (row) * 10000 + 5000;
        cursorX = (col) * 10000 + 5000;
      }
      currentKind = 2;
    } else if (cursorX > 3 * 10000 + 3800 && cursorX < 3 * 10000 + 6700 && row == 0) {
      currentCells = new int[]{36, 37};
      if (apply) {
        cursorY = 0 * 10000 + 5000;
        cursorX = 3 * 10000 + 5000;
      }
      currentKind = 17;
    } else if (cursorX > 2 * 10000 && cursorX < 3 * 10000 + 5000 && row == 0) {
      currentCells = new int[]{36};
      if (apply) {
        cursorY = 0 * 10000 + 5000;
        cursorX = 2 * 10000 + 7500;
      }
      currentKind = 35;
    } else if (col > 2 && row == 0) {
      currentCells = new int[]{37};
      if (apply) {
        cursorY = 0 * 10000 + 5000;
        cursorX = 4 * 10000 + 2500;
      }
      currentKind = 35;
    } else if (col == 1 && row > 0 && row < 5) {
      // Each dozen takes four rows of column 1 and snaps to the row line at its middle.
      currentCells = firstDozen;
      if (apply) {
        cursorY = 3 * 10000;
        cursorX = 1 * 10000 + 5000;
      }
      currentKind = 2;
    } else if (col == 1 && row > 4 && row < 9) {
      currentCells = secondDozen;
      if (apply) {
        cursorY = 7 * 10000;
        cursorX = 1 * 10000 + 5000;
      }
      currentKind = 2;
    } else if (col == 1 && row > 8 && row < 13) {
      currentCells = thirdDozen;
      if (apply) {
        cursorY = 11 * 10000;
        cursorX = 1 * 10000 + 5000;
      }
      currentKind = 2;
    } else if (col == 0 && row > 0 && row < 3) {
      currentCells = lowNumbers;
      if (apply) {
        cursorY = 2 * 10000;
        cursorX = 0 * 10000 + 5000;
      }
      currentKind = 1;
    } else if (col == 0 && row > 2 && row < 5) {
      currentCells = oddNumbers;
      if (apply) {
        cursorY = 4 * 10000;
        cursorX = 0 * 10000 + 5000;
      }
      currentKind = 1;
    } else if (col == 0 && row > 4 && row < 7) {
      currentCells = blackNumbers;
      if (apply) {
        cursorY = 6 * 10000;
        cursorX = 0 * 10000 + 5000;
      }
      currentKind = 1;
    } else if (col == 0 && row > 6 && row < 9) {
      currentCells = redNumbers;
      if (apply) {
        cursorY = 8 * 10000;
        cursorX = 0 * 10000 + 5000;
      }
      currentKind = 1;
    } else if (col == 0 && row > 8 && row < 11) {
      currentCells = evenNumbers;
      if (apply) {
        cursorY = 10 * 10000;
        cursorX = 0 * 10000 + 5000;
      }
      currentKind = 1;
    } else if (col == 0 && row > 10 && row < 13) {
      currentCells = highNumbers;
      if (apply) {
        cursorY = 12 * 10000;
        cursorX = 0 * 10000 + 5000;
      }
      currentKind = 1;
    } else {
      // Everything else covers nothing, such as rows 0 and 13 of columns 0 and 1.
      currentCells = new int[0];
    }
  }

  /**
   * Draws the table with every opponent chip visible.
   */
  public void drawBoard(Graphics graphics, int percent, boolean full) {
    drawTable(graphics, percent, full, -1);
  }


  /**
   * Draws the betting table. With full set, it is the scrollable full-screen view built from felt
   * sprites, with box labels, the player's chips, the cursor and a header. Otherwise it is a small
   * board of plain cells on the right, slid in by percent, with opponent and player chips. count
   * limits the opponent chips shown, and a negative count shows them all.
   */
  public void drawTable(Graphics graphics, int percent, boolean full, int count) {
    int margin = full ? 4 : 2;
    // On the small board, six cell widths fit into the width left beside the wheel layer 5 sprite,
    // and 15 cell heights fit into the height.
    int cellW = full ? sprites[spriteTypeFelt].getWidth() : ((width - sprites[spriteWheelLayer5].getWidth()) / 6);
    int cellH = full ? sprites[spriteTypeFelt].getHeight() : (height / 15);
    int show0 = 1;
    int show00 = 1;
    int visibleCount = count < 0 ? rivalCount : count;

    int tableW = 5 * cellW + 2 * margin;
    int tableH = 14 * cellH + 2 * margin;

    // The full view is centred. The small board is right-aligned and slides in from the right
    // edge; at percent 50, half of it is still past the edge.
    int left = full ? offsetX / 2 + (width - percent * tableW / 100) / 2 : offsetX / 2 + width - percent * tableW / 100;
    int top = tableTop;
    // Cursor position in pixels: the table top plus the border, plus the cursor units scaled at
    // 10000 units per cell.
    int markerX = left + margin - 1 + 5 * cellW * cursorX / maxCursorX;
    int markerY = top + margin - 1 + 14 * cellH * cursorY / (10000 * 14);

    // The small board always sits just below the 14-pixel header; only the full view scrolls.
    if (!full) {
      top = 14;
    }

    if (full) {
      Painter.drawPanel(graphics, offsetX / 2, top, width, tableH + height / 5, 0x85033D, 0x440619, cellH >> 1);
    } else {
      Painter.drawPanel(graphics, left, top, tableW, tableH, 0x85033D, 0x440619, cellH >> 1);
    }


    // On the small board, or when the felt sprite is missing, cells are plain rectangles: a base
    // colour over the whole number grid, with the redNumbers cells painted over it.
    if (!full || sprites[spriteTypeFelt] == null) {
      graphics.setColor(0xA71400);
      graphics.fillRect(left + margin - 1 + 2 * cellW, top + margin - 1 + 1 * cellH, 3 * cellW, 12 * cellH);
      graphics.setColor(0x242728);
      for (int n = 0; n < 18; n++) {
        graphics.fillRect(left + margin - 1 + (2 + redNumbers[n] % 3) * cellW, top + margin - 1 + (1 + redNumbers[n] / 3) * cellH, cellW,
                cellH);
      }
      if (full) {
        // In the full view the chosen cells blink, shown for 200 ms of every 400, while the cursor
        // rests.
        if (!cursorIdle && ((tick % 400) < 200)) {

          for (int n = 0; n < currentCells.length; n++) {
            graphics.setColor(0xEEEE);
            // Pockets 36 and 37 fill the left and right halves of row 0.
            if (currentCells[n] == 36) {
              graphics.fillRect(left + margin - 1 + 2 * cellW, top + margin - 1, 3 * cellW / 2, cellH);
            } else if (currentCells[n] == 37) {
              graphics.fillRect(left + margin - 1 + 7 * cellW / 2 + 2, top + margin - 1, 3 * cellW / 2, cellH);
            } else {
              graphics.fillRect(left + margin - 1 + (2 + currentCells[n] % 3) * cellW, top + margin - 1 + (1 + currentCells[n] / 3) * cellH,
                      cellW, cellH);
            }
          }
        }
      }
    } else {
      for (int n = 0; n < 18; n++) {
        sprites[spriteTypeFelt].setFrame(0);
        sprites[spriteTypeFelt].draw(graphics, left + margin - 1 + (2 + blackNumbers[n] % 3) * cellW + cellW / 2, top + margin - 1 + (1 + blackNumbers[n] / 3) * cellH + cellH / 2);
        sprites[spriteTypeFelt].setFrame(1);
        sprites[spriteTypeFelt].draw(graphics, left + margin - 1 + (2 + redNumbers[n] % 3) * cellW + cellW / 2, top + margin - 1 + (1 + redNumbers[n] / 3) * cellH + cellH / 2);
      }
      if (full) {
        if (!cursorIdle && ((tick % 400) < 200)) {
          sprites[spriteTypeFelt].setFrame(2);

          // Chosen 0 and 00 boxes are drawn highlighted here, and show0 and show00 keep the normal
          // boxes from being drawn over them later.
          for (int n = 0; n < currentCells.length; n++) {
            if (currentCells[n] == 36) {
              show0 = 0;
              if (sprites[spriteTypeFeltButtons] != null) {
                sprites[spriteTypeFeltButtons].setFrame(12);
                sprites[spriteTypeFeltButtons].draw(graphics, left + margin - 1 + 2 * cellW + 3 * cellW / 4, top + margin - 1 + cellH / 2);
              } else {
                sprites[spriteTypeFelt].draw(graphics, left + margin - 1 + 2 * cellW + 3 * cellW / 4, top + margin - 1 + cellH / 2);
              }
            } else if (currentCells[n] == 37) {
              show00 = 0;
              if (sprites[spriteTypeFeltButtons] != null) {
                sprites[spriteTypeFeltButtons].setFrame(13);
                sprites[spriteTypeFeltButtons].draw(graphics, left + margin - 1 + 7 * cellW / 2 + 2 + 3 * cellW / 4, top + margin - 1 + cellH / 2);
              } else {
                sprites[spriteTypeFelt].draw(graphics, left + margin - 1 + 7 * cellW / 2 + 2 + 3 * cellW / 4, top + margin - 1 + cellH / 2);
              }
            } else {
              sprites[spriteTypeFelt].draw(graphics, left + margin - 1 + (2 + currentCells[n] % 3) * cellW + cellW / 2, top + margin - 1 + (1 + currentCells[n] / 3) * cellH + cellH / 2);
            }
          }
        }
      }
    }

    // Gold grid lines, 2 pixels wide: every row line across the number columns, every second row
    // line in column 0, every fourth in column 1, the column lines, and the divider in row 0
    // between 0 and 00.
    graphics.setColor(0xC9A454);
    graphics.fillRect(left + margin - 1 + 2 * cellW, top + margin - 1 + 0 * cellH, 3 * cellW, 2);
    graphics.fillRect(left + margin - 1 + 0 * cellW, top + margin - 1 + 1 * cellH, 5 * cellW, 2);
    graphics.fillRect(left + margin - 1 + 2 * cellW, top + margin - 1 + 2 * cellH, 3 * cellW, 2);
    graphics.fillRect(left + margin - 1 + 0 * cellW, top + margin - 1 + 3 * cellH, 1 * cellW, 2);
    graphics.fillRect(left + margin - 1 + 2 * cellW, top + margin - 1 + 3 * cellH, 3 * cellW, 2);
    graphics.fillRect(left + margin - 1 + 2 * cellW, top + margin - 1 + 4 * cellH, 3 * cellW, 2);
    graphics.fillRect(left + margin - 1 + 0 * cellW, top + margin - 1 + 5 * cellH, 5 * cellW, 2);
    graphics.fillRect(left + margin - 1 + 2 * cellW, top + margin - 1 + 6 * cellH, 3 * cellW, 2);
    graphics.fillRect(left + margin - 1 + 0 * cellW, top + margin - 1 + 7 * cellH, 1 * cellW, 2);
    graphics.fillRect(left + margin - 1 + 2 * cellW, top + margin - 1 + 7 * cellH, 3 * cellW, 2);
    graphics.fillRect(left + margin - 1 + 2 * cellW, top + margin - 1 + 8 * cellH, 3 * cellW, 2);
    graphics.fillRect(left + margin - 1 + 0 * cellW, top + margin - 1 + 9 * cellH, 5 * cellW, 2);
    graphics.fillRect(left + margin - 1 + 2 * cellW, top + margin - 1 + 10 * cellH, 3 * cellW, 2);
    graphics.fillRect(left + margin - 1 + 0 * cellW, top + margin - 1 + 11 * cellH, 1 * cellW, 2);
    graphics.fillRect(left + margin - 1 + 2 * cellW, top + margin - 1 + 11 * cellH, 3 * cellW, 2);
    graphics.fillRect(left + margin - 1 + 2 * cellW, top + margin - 1 + 12 * cellH, 3 * cellW, 2);
    graphics.fillRect(left + margin - 1 + 0 * cellW, top + margin - 1 + 13 * cellH, 5 * cellW, 2);
    graphics.fillRect(left + margin - 1 + 2 * cellW, top + margin - 1 + 14 * cellH, 3 * cellW + 2, 2);
    graphics.fillRect(left + margin - 1 + 0 * cellW, top + margin - 1 + 1 * cellH, 2, 12 * cellH);
    graphics.fillRect(left + margin - 1 + 1 * cellW, top + margin - 1 + 1 * cellH, 2, 12 * cellH);
    graphics.fillRect(left + margin - 1 + 2 * cellW, top + margin - 1 + 0 * cellH, 2, 14 * cellH);
    graphics.fillRect(left + margin - 1 + 3 * cellW, top + margin - 1 + 1 * cellH, 2, 13 * cellH);
    graphics.fillRect(left + margin - 1 + 7 * cellW / 2, top + margin - 1 + 0 * cellH, 2, 1 * cellH);
    graphics.fillRect(left + margin - 1 + 4 * cellW, top + margin - 1 + 1 * cellH, 2, 13 * cellH);
    graphics.fillRect(left + margin - 1 + 5 * cellW, top + margin - 1 + 0 * cellH, 2, 14 * cellH);

    if (full) {
      graphics.setColor(0xFFFFFF);
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

      // Numbers 1 to 36 use the same digit frames as the strip, frame d - 1 for digit d and frame
      // 9 for 0; 30 draws tens frame 2 and units frame 9.
      if (sprites[spriteTypeDigits] != null) {
        for (int n = 0; n < 36; n++) {
          int next = n + 1;
          if (next > 9) {
            sprites[spriteTypeDigits].setFrame((next % 10) == 0 ? 9 : (next % 10) - 1);
            sprites[spriteTypeDigits].draw(graphics, left + margin + (2 + n % 3) * cellW + cellW / 2 + sprites[spriteTypeDigits].getWidth() / 2, top + margin - 1 + (1 + n / 3) * cellH + cellH / 2);
            sprites[spriteTypeDigits].setFrame((next / 10) - 1);
            sprites[spriteTypeDigits].draw(graphics, left + margin + (2 + n % 3) * cellW + cellW / 2 - sprites[spriteTypeDigits].getWidth() / 2, top + margin - 1 + (1 + n / 3) * cellH + cellH / 2);
          } else {
            sprites[spriteTypeDigits].setFrame(n);
            sprites[spriteTypeDigits].draw(graphics, left + margin + (2 + n % 3) * cellW + cellW / 2, top + margin - 1 + (1 + n / 3) * cellH + cellH / 2);
          }

        }
      } else {
        for (int n = 0; n < 36; n++) {
          graphics.drawString(
                  (n + 1 + "")
                  , left + margin - 1 + (2 + n % 3) * cellW + cellW / 2, top + margin - 1 + (1 + n / 3) * cellH + cellH / 2 - graphics.getFont().getHeight() / 2, Graphics.HCENTER | Graphics.TOP);

        }
      }

      // Box labels come from felt button frames when that sprite has loaded, and otherwise from
      // text, with the vertical words spelled letter by letter and centred in their two-row boxes.
      if (sprites[spriteTypeFeltButtons] != null) {
        if (show0 != 0) {
          sprites[spriteTypeFeltButtons].setFrame(0);
          sprites[spriteTypeFeltButtons].draw(graphics, left + margin - 1 + 11 * cellW / 4, top + margin - 1 + cellH / 2);
        }
        if (show00 != 0) {
          sprites[spriteTypeFeltButtons].setFrame(1);
          sprites[spriteTypeFeltButtons].draw(graphics, left + margin - 1 + 17 * cellW / 4, top + margin - 1 + cellH / 2);
        }
        sprites[spriteTypeFeltButtons].setFrame(11);
        sprites[spriteTypeFeltButtons].draw(graphics, left + margin - 1 + 5 * cellW / 2, top + margin - 1 + 27 * cellH / 2);
        sprites[spriteTypeFeltButtons].draw(graphics, left + margin - 1 + 7 * cellW / 2, top + margin - 1 + 27 * cellH / 2);
        sprites[spriteTypeFeltButtons].draw(graphics, left + margin - 1 + 9 * cellW / 2, top + margin - 1 + 27 * cellH / 2);
        sprites[spriteTypeFeltButtons].setFrame(8);
        sprites[spriteTypeFeltButtons].draw(graphics, left + margin - 1 + 3 * cellW / 2, top + margin - 1 + 6 * cellH / 2);
        sprites[spriteTypeFeltButtons].setFrame(9);
        sprites[spriteTypeFeltButtons].draw(graphics, left + margin - 1 + 3 * cellW / 2, top + margin - 1 + 6 * cellH / 2 + 8 * cellH / 2);
        sprites[spriteTypeFeltButtons].setFrame(10);
        sprites[spriteTypeFeltButtons].draw(graphics, left + margin - 1 + 3 * cellW / 2, top + margin - 1 + 6 * cellH / 2 + 16 * cellH / 2);
        sprites[spriteTypeFeltButtons].setFrame(2);
        sprites[spriteTypeFeltButtons].draw(graphics, left + margin - 1 + 1 * cellW / 2, top + margin - 1 + 4 * cellH / 2);
        sprites[spriteTypeFeltButtons].setFrame(7);
        sprites[spriteTypeFeltButtons].draw(graphics, left + margin - 1 + 1 * cellW / 2, top + margin - 1 + 4 * cellH / 2 + 20 * cellH / 2);
        sprites[spriteTypeFeltButtons].setFrame(3);
        sprites[spriteTypeFeltButtons].draw(graphics, left + margin - 1 + 1 * cellW / 2, top + margin - 1 + 4 * cellH);
        sprites[spriteTypeFeltButtons].setFrame(6);
        sprites[spriteTypeFeltButtons].draw(graphics, left + margin - 1 + 1 * cellW / 2, top + margin - 1 + 10 * cellH);
        sprites[spriteTypeFeltButtons].setFrame(4);
        sprites[spriteTypeFeltButtons].draw(graphics, left + margin - 1 + 1 * cellW / 2, top + margin - 1 + 6 * cellH);
        sprites[spriteTypeFeltButtons].setFrame(5);
        sprites[spriteTypeFeltButtons].draw(graphics, left + margin - 1 + 1 * cellW / 2, top + margin - 1 + 8 * cellH);
      } else {
        graphics.drawString("0", left + margin - 1 + 11 * cellW / 4, top + margin - 1 + cellH / 2 - graphics.getFont().getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("00", left + margin - 1 + 17 * cellW / 4, top + margin - 1 + cellH / 2 - graphics.getFont().getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("2:1", left + margin - 1 + 5 * cellW / 2, top + margin - 1 + 27 * cellH / 2 - graphics.getFont().getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("2:1", left + margin - 1 + 7 * cellW / 2, top + margin - 1 + 27 * cellH / 2 - graphics.getFont().getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("2:1", left + margin - 1 + 9 * cellW / 2, top + margin - 1 + 27 * cellH / 2 - graphics.getFont().getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("1st", left + margin - 1 + 3 * cellW / 2, top + margin - 1 + 5 * cellH / 2 - graphics.getFont().getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("12", left + margin - 1 + 3 * cellW / 2, top + margin - 1 + 7 * cellH / 2 - graphics.getFont().getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("2nd", left + margin - 1 + 3 * cellW / 2, top + margin - 1 + 13 * cellH / 2 - graphics.getFont().getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("12", left + margin - 1 + 3 * cellW / 2, top + margin - 1 + 15 * cellH / 2 - graphics.getFont().getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("3rd", left + margin - 1 + 3 * cellW / 2, top + margin - 1 + 21 * cellH / 2 - graphics.getFont().getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("12", left + margin - 1 + 3 * cellW / 2, top + margin - 1 + 23 * cellH / 2 - graphics.getFont().getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("1 -", left + margin - 1 + 1 * cellW / 2, top + margin - 1 + 3 * cellH / 2 - graphics.getFont().getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("18", left + margin - 1 + 1 * cellW / 2, top + margin - 1 + 5 * cellH / 2 - graphics.getFont().getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("18 -", left + margin - 1 + 1 * cellW / 2, top + margin - 1 + 23 * cellH / 2 - graphics.getFont().getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("36", left + margin - 1 + 1 * cellW / 2, top + margin - 1 + 25 * cellH / 2 - graphics.getFont().getHeight() / 2, Graphics.HCENTER
                | Graphics.TOP);


        int yE = top + margin - 1 + 3 * cellH + (2 * cellH - 4 * graphics.getFont().getHeight()) / 2;
        graphics.drawString("E", left + margin - 1 + 1 * cellW / 2, yE, Graphics.HCENTER | Graphics.TOP);
        int yV = yE + graphics.getFont().getHeight();
        graphics.drawString("V", left + margin - 1 + 1 * cellW / 2, yV, Graphics.HCENTER | Graphics.TOP);
        int yE2 = yV + graphics.getFont().getHeight();
        graphics.drawString("E", left + margin - 1 + 1 * cellW / 2, yE2, Graphics.HCENTER | Graphics.TOP);
        int yN = yE2 + graphics.getFont().getHeight();
        graphics.drawString("N", left + margin - 1 + 1 * cellW / 2, yN, Graphics.HCENTER | Graphics.TOP);

        int yO = top + margin - 1 + 9 * cellH + (2 * cellH - 3 * graphics.getFont().getHeight()) / 2;
        graphics.drawString("O", left + margin - 1 + 1 * cellW / 2, yO, Graphics.HCENTER | Graphics.TOP);
        int yD = yO + graphics.getFont().getHeight();
        graphics.drawString("D", left + margin - 1 + 1 * cellW / 2, yD, Graphics.HCENTER | Graphics.TOP);
        int yD2 = yD + graphics.getFont().getHeight();
        graphics.drawString("D", left + margin - 1 + 1 * cellW / 2, yD2, Graphics.HCENTER | Graphics.TOP);


        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        graphics.setColor(0);

        graphics.drawString("B",
                left + margin - 1 + 1 * cellW / 2,
                top + margin - 1 + 8 * cellH - graphics.getFont().getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(0xA71400);
        graphics.drawString("R",
                left + margin - 1 + 1 * cellW / 2,
                top + margin - 1 + 6 * cellH - graphics.getFont().getHeight() / 2, Graphics.HCENTER | Graphics.TOP);

      }

      // Player chips change frame with the amount: frame 1 below 1000, frame 2 from 1000 to 5000,
      // and frame 3 above 5000.
      for (int n = 0; n < placedCount; n++) {
        int markerPx = left + margin - 1 + 5 * cellW * placedX[n] / maxCursorX;
        int markerPy = top + margin - 1 + 14 * cellH * placedY[n] / (10000 * 14);
        if (sprites[spriteChip] != null) {
          int frame = 1;
          if (placedAmount[n] > 5000) {
            frame = 3;
          } else if (placedAmount[n] >= 1000) {
            frame = 2;
          }
          sprites[spriteChip].setFrame(frame);
          sprites[spriteChip].draw(graphics, markerPx, markerPy);
        } else {
          graphics.setColor(0xBB8800);
          graphics.fillRect(markerPx - 5, markerPy - 5, 10, 10);
        }
      }

      // Only while choosing a bet are the cursor and the header drawn. Without its sprite, the
      // cursor is a square that changes shade every 300 ms.
      if (mode == mode_table) {
        if (sprites[spriteCursor] != null) {
          sprites[spriteCursor].draw(graphics, markerX, markerY);
        } else {

          if (tick % 600 < 300) {

            graphics.setColor(0x88);
          } else {

            graphics.setColor(0xBB);
          }
          graphics.fillRect(markerX - 5, markerY - 5, 10, 10);
        }


        // Alternates between the payout of the selected bet and a blinking hint.
        String label = "";
        if (!cursorIdle && currentCells.length > 0) {
          // For idleTicks 0 to 1999 the payout shows, from 2000 to 5999 the hint blinks 250 ms on
          // and 250 ms off, and then 4000 ms of payout and 4000 ms of hint follow in turn.
          if ((idleTicks + 2000) % (8000) < (4000)) {
            int labelIndex = 0;
            // Maps the payout multiple to its row in payoutLabels.
            switch (currentKind) {
              case 35:
                labelIndex = 0;
                break;
              case 17:
                labelIndex = 1;
                break;
              case 11:
                labelIndex = 2;
                break;
              case 8:
                labelIndex = 3;
                break;
              case 5:
                labelIndex = 4;
                break;
              case 2:
                labelIndex = 5;
                break;
              case 1:
                labelIndex = 6;
                break;
            }
            label = payoutLabels[labelIndex];
          } else {
            if (idleTicks % 500 < 250) {
              label = labels2[2];
            } else {
              label = "";
            }
          }
        }

        // The header spans the whole canvas width, not just the drawing area.
        int canvasWidth = GameScreen.getCanvasWidth();
        Painter.drawPanel(graphics, 0, 0, canvasWidth, 14, 0, 0xAA3300, 2);
        graphics.setColor(0x000000);
        graphics.drawLine(0, 13, canvasWidth, 13);
        GameScreen3.textFont.drawText(graphics, label, GameScreen.getCanvasWidth() >> 1, 16, Graphics.BOTTOM | Graphics.HCENTER);
      }

    } else {
      // On the small board, rows 5-6 and 7-8 of column 0 are filled in two colours. Then the first
      // visibleCount opponent chips are drawn, and the player's chips are painted over them.
      graphics.setColor(0x242728);
      graphics.fillRect(left + margin - 1 + 3, top + margin - 1 + 3 + 7 * cellH, cellW - 4, 2 * cellH - 4);
      graphics.setColor(0xA71400);
      graphics.fillRect(left + margin - 1 + 3, top + margin - 1 + 3 + 5 * cellH, cellW - 4, 2 * cellH - 4);
      for (int n = 0; n < visibleCount; n++) {
        int markerPx = left + margin - 1 + 5 * cellW * rivalX[n] / maxCursorX;
        int markerPy = top + margin - 1 + 14 * cellH * rivalY[n] / (10000 * 14);

        if (sprites[spriteRivalChip] != null) {
          sprites[spriteRivalChip].setFrame(0);
          sprites[spriteRivalChip].draw(graphics, markerPx, markerPy);
        } else {
          graphics.setColor(0xBB4400);
          graphics.fillRect(markerPx - Math.max(1, cellW / 4), markerPy - Math.max(1, cellH / 4), Math.max(3, cellW / 2), Math.max(3, cellH / 2));
        }
      }

      for (int n = 0; n < placedCount; n++) {
        int markerPx = left + margin - 1 + 5 * cellW * placedX[n] / maxCursorX;
        int markerPy = top + margin - 1 + 14 * cellH * placedY[n] / (10000 * 14);

        if (sprites[spriteChip] != null) {
          sprites[spriteChip].setFrame(0);
          sprites[spriteChip].draw(graphics, markerPx, markerPy);
        } else {
          graphics.setColor(0xBB8800);
          graphics.fillRect(markerPx - Math.max(1, cellW / 4), markerPy - Math.max(1, cellH / 4), Math.max(3, cellW / 2), Math.max(3, cellH / 2));
        }
      }
    }
    // While the strip scrolls on the small board, and in any view once the result is known, the
    // pocket under the strip centre is marked on the table; after settling it is resultNumber.
    // With the chip sprite, the result uses chip frame 4; otherwise the cell is filled.
    if ((!full && mode == mode_cash) || mode == mode_bet_result) {
      int pos = (wheelOffset - (3500 + 500 - cashTicks) * 5 + 2000 * wheelOrder.length) % (1000 * wheelOrder.length);
      int value = wheelOrder[pos / 1000];
      graphics.setColor(0xEEEE);

      if (value == 36) {
        if ((sprites[spriteChip]) != null && mode == (mode_bet_result)) {
          sprites[spriteChip].setFrame(4);
          sprites[spriteChip].draw(graphics, left + margin - 1 + 11 * cellW / 4, top + margin - 1 + cellH / 2);
        } else {
          graphics.fillRect(left + margin - 1 + 2 * cellW, top + margin - 1, 3 * cellW / 2, cellH);
        }
      } else if (value == 37) {
        if (sprites[spriteChip] != null && mode == (mode_bet_result)) {
          sprites[spriteChip].setFrame(4);
          sprites[spriteChip].draw(graphics, left + margin - 1 + 17 * cellW / 4, top + margin - 1 + cellH / 2);
        } else {
          graphics.fillRect(left + margin - 1 + 7 * cellW / 2 + 2, top + margin - 1, 3 * cellW / 2, cellH);
        }
      } else {
        if (sprites[spriteChip] != null && mode == (mode_bet_result)) {
          sprites[spriteChip].setFrame(4);
          sprites[spriteChip].draw(graphics, left + margin - 1 + (2 + value % 3) * cellW + cellW / 2, top + margin - 1 + (1 + value / 3) * cellH + cellH / 2);
        } else {
          graphics.fillRect(left + margin - 1 + (2 + value % 3) * cellW, top + margin - 1 + (1 + value / 3) * cellH, cellW, cellH);
        }
      }
    }
  }

  public void onSlotChanged(int amount) {
    totalSpins += amount;
  }

  /**
   * Lists the payout table in the overlay panel, one row per payoutTable entry, with its title on
   * the left and its ratio on the right, starting one row below the panel top minus the scroll
   * offset. maxScroll leaves room for one empty row after the last: 7 rows of 12 pixels in a
   * 60-pixel panel give (7 + 1) * 12 - 60 = 36.
   */
  public final void paintOverlay(Graphics graphics) {
    paintPanel(graphics, 0x367C);
    int rows = 0;
    int rowHeight = GameScreen3.textFont.getHeight();
    int y = panelY + rowHeight - scrollOffset;
    graphics.setClip(panelX, panelY, panelWidth, panelHeight);
    int canvasWidth = GameScreen.getCanvasWidth();
    int canvasHeight = GameScreen.getPlayAreaHeight();
    for (int i4 = 0; i4 < payoutTable.length; i4++) {

      GameScreen3.headerFont.drawText(graphics, tableLabels[i4], panelX + 2, y, Graphics.BOTTOM | Graphics.LEFT);
      GameScreen3.textFont.drawText(graphics, payoutLabels[i4], canvasWidth - panelX - 2, y, Graphics.BOTTOM |
              Graphics.RIGHT);
      rows++;
      y += rowHeight;
    }

    maxScroll = Math.max(0, (rows + 1) * rowHeight - panelHeight);
    graphics.setClip(0, 0, canvasWidth, canvasHeight);
  }

  // Touch handling on the betting table: dragging the cursor, scrolling the table and tapping to bet.
  private void handleDrag(int delta) {
    int touchX = lastTouchX;
    int touchY = lastTouchY;
    if (touchY > GameScreen.getPlayAreaHeight()) touchY = GameScreen.getPlayAreaHeight();
    // Touch type 0 starts a gesture, 2 moves it and 1 ends it.
    int touchType = lastTouchType;


    // A move while no gesture is in progress is treated as a new press.
    if (touchType == 2 && dragState == -1) touchType = 0;
    if (touchType == 0) {
      // A press while controls are shown belongs to them; this handler ignores touches until release.
      if (areControlsShown()) {
        dragState = 2;
      } else {
        dragState = -1;
      }
    }
    dragTicks += delta;
    // Clearing the type after reading means each press, move or release is handled in a single
    // frame.
    lastTouchType = -1;
    // The touch stays with the controls until it is released, and then dragState is cleared.
    if (dragState == 2) {
      if (touchType == 1) dragState = -1;
      return;
    }
    // Touch acts only on the full table view, whose geometry here matches drawTable's full view
    // with a 4-pixel border.
    if (mode == mode_table) {

      int cw = sprites[spriteTypeFelt].getWidth();
      int ch = sprites[spriteTypeFelt].getHeight();
      int scale = 100;

      int boardW = 5 * cw + 8;
      int boardH = 14 * ch + 8;
      int boardX = offsetX / 2 + (width - scale * boardW / 100) / 2;
      int boardY = 14;

      if (touchType == -1) return;
      // Converts the touch point to cursor units against a table at y 14: with 20-pixel cells, a
      // touch 23 pixels right of boardX maps to (23 - 3) * 50000 / 100 = 10000. topOff turns the
      // scroll offset tableTop into units, so the cursor position is hitY - topOff, and tol is
      // half a cell, 5000 units.
      int hitX = ((touchX - boardX - 4 + 1) * maxCursorX) / (cw * 5);
      int hitY = ((touchY - boardY - 4 + 1 + 0 + (14)) * maxCursorY) / (ch * 14);
      int tol = ((1 * cw) * maxCursorX / (5 * cw)) >> 1;
      int topOff = (tableTop * maxCursorY) / (ch * 14);
      switch (touchType) {
        case 0:
          dragStartX = touchX;
          dragStartY = touchY;
          dragState = 1;
          dragTicks = 0;
          // A press within half a cell of the cursor grabs it (state 0); any other press scrolls
          // the table (state 1). With no break, the press falls through into the move case and
          // takes effect at once.
          if (cursorX - tol < hitX && cursorX + tol > hitX && cursorY + topOff - tol < hitY && cursorY + topOff + tol > hitY)
            dragState = 0;
        case 2:
          // Dragging the cursor recomputes its cells without snapping; scrolling moves tableTop by
          // the finger's vertical movement.
          if (dragState == 0) {
            cursorX = hitX;
            cursorY = hitY - topOff;
            chooseCell(false);
          } else if (dragState == 1) {
            tableTop -= (dragStartY - touchY);
            dragStartX = touchX;
            dragStartY = touchY;
          }
          break;
        // On release, a grabbed cursor snaps to its spot, and a tap on it (under 200 ms and under
        // 5 pixels of movement) opens bet edit or the full-table message, as the fire key does. A
        // tap elsewhere moves the cursor there and snaps it without opening anything.
        case 1:
          if (dragState == 0) {
            cursorX = hitX;
            cursorY = hitY - topOff;
            chooseCell(true);
            if (dragTicks <= 200 && dragStartX - 5 < touchX && dragStartX + 5 > touchX && dragStartY - 5 < touchY && dragStartY + 5 > touchY) {
              cursorIdle = false;
              chooseCell(true);
              if (placedCount >= 20 && removeBet(false) <= 0) {
                setMode(mode_message_reset);
              } else {
                setMode(mode_bet_edit);
              }
            }

          } else if (dragState == 1) {
            if (dragTicks <= 200 && dragStartX - 5 < touchX && dragStartX + 5 > touchX && dragStartY - 5 < touchY && dragStartY + 5 > touchY) {
              cursorX = hitX;
              cursorY = hitY - topOff;
              chooseCell(true);
            }
            tableTop -= (dragStartY - touchY);
            dragStartX = touchX;
            dragStartY = touchY;
          }
          dragState = -1;
          break;
      }

      // Keeps the table between the header and its bottom edge; with 24-pixel cells and height
      // 280, tableTop stays between -70 and 14.
      if (tableTop > (14)) {
        tableTop = (14);
      }
      if (tableTop < -(14 + (14 * ch) - height)) {
        tableTop = -(14 + (14 * ch) - height);
      }

    }
  }
}
