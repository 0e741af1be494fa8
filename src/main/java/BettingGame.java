/*
 * Plays a five-card draw poker hand on top of CardTable in one of three variants chosen by mode,
 * with a double-up pick on a single card. update is the per-frame driver: it lowers timers, ticks
 * the per-slot deal and flip animations through tickSlots, and changes the numbered phase only
 * through enterPhase, which also does each phase's deck swaps, payouts and control setup.
 * handleInput turns key flags into the same phase changes, and evaluateHand scores the five slots
 * against scoreTable for the current mode. All state is static and shared, so paintContent and
 * paintOverlay read exactly what the phase logic writes. In playerMode two sides alternate, and
 * the side that is not playerTurn is moved on by timers and a random pick instead of keys.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class BettingGame extends CardTable
{
  /**
   * Current phase; after onStart only enterPhase assigns it. By behaviour: 0 deal-in animation, 2
   * bet, 3 bet change, 4 first deal, 5 hold, 6 unheld cards fall, 7 and 16 first and second
   * redraw, 8 result, 9 to 12 double-up deal, pick, flip and result, 13 round end, 14 match end.
   */
  protected static int phase;
  /**
   * Variant 0..2, the column into scoreTable, jokerCounts, levelImageIds and panelSprites; onStart
   * turns doubling on for mode 1, and mode 2 alone gets a second redraw.
   */
  private static int mode;
  /**
   * Wrapped texts read from labelIds2 in that order; enterPhase shows entry 0 at the hold, 1 after
   * a losing hand with winnings carried, 2 when the multiplier rises and 3 at the pick.
   */
  private static String[][] labelLines;
  private static final int[] labelIds2;
  /**
   * Entry 0 is the heading drawn in mode 1; entry 1 is the template that formatText fills with the
   * amount for the win popup.
   */
  private static String[] hintLines;
  private static final int[] hintIds;
  /**
   * Payout factor indexed by result kind (row, as returned by evaluateHand) and mode (column). A
   * zero disables that rule in that mode because matchesRule rejects it: row 2 counts only in mode
   * 0, row 1 only in modes 1 and 2, and rows 0, 10, 11 and 14 never match. computeWin multiplies
   * the bet by this factor.
   */
  protected static final int[][] scoreTable = {
                                                  {
                                                      0, 
                                                      0, 
                                                      0
                                                  }, 
                                                  {
                                                      0, 
                                                      1, 
                                                      1
                                                  }, 
                                                  {
                                                      1, 
                                                      0, 
                                                      0
                                                  }, 
                                                  {
                                                      1, 
                                                      2, 
                                                      1
                                                  }, 
                                                  {
                                                      2, 
                                                      3, 
                                                      2
                                                  }, 
                                                  {
                                                      3, 
                                                      4, 
                                                      3
                                                  }, 
                                                  {
                                                      5, 
                                                      6, 
                                                      5
                                                  }, 
                                                  {
                                                      7, 
                                                      9, 
                                                      7
                                                  }, 
                                                  {
                                                      17, 
                                                      25, 
                                                      17
                                                  }, 
                                                  {
                                                      50, 
                                                      50, 
                                                      50
                                                  }, 
                                                  {
                                                      0, 
                                                      0, 
                                                      0
                                                  }, 
                                                  {
                                                      0, 
                                                      0, 
                                                      0
                                                  }, 
                                                  {
                                                      100, 
                                                      0, 
                                                      0
                                                  }, 
                                                  {
                                                      500, 
                                                      0, 
                                                      0
                                                  }, 
                                                  {
                                                      0, 
                                                      0, 
                                                      0
                                                  }, 
                                                  {
                                                      750, 
                                                      250, 
                                                      750
                                                  }
                                              };
  /**
   * Joker count per mode passed to initDeck in phase 0: two in mode 0, none in the others, which
   * is why countRanks only looks for rank-0 cards in mode 0.
   */
  protected static final int[][] jokerCounts = {
                                                   {
                                                       2
                                                   }, 
                                                   {
                                                       0
                                                   }, 
                                                   {
                                                       0
                                                   }
                                               };
  /**
   * Paytable text per scoreTable row, wrapped to the panel width in onSelect stage 3 and drawn by
   * paintOverlay.
   */
  protected static String[][] rowTexts;
  /**
   * String ids for the paytable rows, one per scoreTable row in the same index order.
   */
  protected static final int[] rowIds = {
                                            224, 
                                            225, 
                                            226, 
                                            227, 
                                            228, 
                                            229, 
                                            230, 
                                            231, 
                                            232, 
                                            233, 
                                            237, 
                                            238, 
                                            234, 
                                            235, 
                                            236, 
                                            239
                                        };
  // one bit per card slot; a set bit means the card is held
  private static int heldMask;
  /**
   * Slot 0..4 under the hold cursor; left and right wrap around the five slots.
   */
  private static int cursor;
  /**
   * Last evaluateHand result, a scoreTable row or -1 when no enabled rule matched; a lost pick
   * also forces -1 so that computeWin yields 0.
   */
  private static int resultKind;
  /**
   * Win of the current hand waiting to be paid; startPayout pays it and sets it back to 0.
   */
  private static int pot;
  /**
   * Win carried across hands during a mode 1 run; a won pick doubles it, a lost pick or collectWin
   * zeroes it.
   */
  private static int totalWin;
  /**
   * Set when a mode 1 run stops: after a losing hand, when the multiplier is already at 8, or in
   * collectWin. update clears it once totalWin is 0.
   */
  private static boolean wonPot;
  private static boolean winShown;
  /**
   * Side chosen in the pick, 0 from the left key and 1 from the right; phase 12 compares it with
   * the suit of the card at position 2.
   */
  private static int pickSide;
  private static int streak;
  /**
   * Next deck position for double-up cards; phase 0 sets it to 15 and phase 10 steps past jokers.
   */
  private static int cardIndex;
  /**
   * With cheatsEnabled, paintContent shows the replacement cards during hold and the pick card in
   * phase 10; the hash key toggles it.
   */
  protected static boolean showNextCards;
  /**
   * Countdown lowered by update and held at 0; phases pace automatic moves and payout display with
   * it, and enterPhase clears it first.
   */
  private static int timer;
  private static int elapsed;
  private static int[] tileCounts;
  private static int[] tileValues;
  /**
   * Mode 1 win multiplier, doubled after each winning hand up to 8 (1, 2, 4, 8); computeWin
   * applies it and paintContent shows frame log2 of it.
   */
  private static int multiplier;
  private static boolean doubling;
  /**
   * Set by the fire key in phases 4, 5 and 7 when it is not playerTurn, to hurry that turn:
   * tickSlots finishes deal and flip animations at once and the dealing phases skip their 300-unit
   * gaps.
   */
  private static boolean endRequested;
  /**
   * True from phase 4 until mode 2 finishes its first redraw; chooses whether leaving the hold
   * goes to phase 7 (positions 5..9) or 16 (positions 10..14).
   */
  private static boolean firstDraw;
  /**
   * The totalWin value winText was built for; -1 makes the first paint build it.
   */
  private static int shownWin;
  private static String winText;
  private boolean firstCall;
  /**
   * Phase to enter at the start of the next update, or -1 for none.
   */
  private int pendingPhase;
  private static Sprite frontSprite;
  private static Sprite rowSet;
  private static Sprite resultSet;
  /**
   * Per mode, the two image ids loaded into panelSprites[mode][0] and [1].
   */
  private static int[][] levelImageIds;
  private static Sprite[][] panelSprites;
  private static Sprite overlaySprite;
  protected static Sprite cardSprite;
  /**
   * [0] is drawn for a face-down card, [1] for the hold cursor and [2] over each held slot.
   */
  private static Sprite[] markerSprites;
  private static final int[] markerIds;
  protected static Sprite cardBackSprite;
  private static Sprite[] dealSprites;
  private static int[] dealIds;
  /**
   * Per-slot animation state: 0 empty, 1 dealing, 7 face down, 2 flipping, 6 face up. tickSlots
   * and setSlotState move it forward; clearUnheld and resetSlots send it back to 0.
   */
  protected static int[] slotStates;
  protected static int phaseTime;
  /**
   * Phase that phase 6 hands over to once the unheld cards have fallen.
   */
  private static int afterPhase;
  /**
   * Which of dealSprites[5] or [6] the active flip uses; flips are chained one slot after another,
   * so one index serves them all.
   */
  private static int flipIndex;
  /**
   * Sorted copy of the hand written by evaluateHand; hasHelpPending looks at handCards[0] for a
   * rank-0 card.
   */
  private static int[] handCards;
  /**
   * Info array filled by evaluateHand in the layout described there, read by isWinningCard and
   * markHeld.
   */
  private static int[] handInfo;
  /**
   * Player statistics kept by recordResult and the double-up path; bestLevel remembers the mode of
   * bestWin.
   */
  private static int totalPaid;
  private static int bestWin;
  private static int bestLevel;
  private static int doubleCount;
  private static int pickCount;
  private static int bestStreak;
  private static int roundsPlayed;
  private static int[] playCount;
  /**
   * Hands dealt per mode, counted on entering phase 4.
   */
  private static int[] playsPerLevel;
  /**
   * "x" plus this mode's factor for each scoreTable row, right-aligned in the paytable.
   */
  private static String[] rowLabels;
  
  static {
    labelIds2 = new int[]{
                             302, 
                             304, 
                             303, 
                             243
                         };
    hintIds = new int[]{
                           114, 
                           297
                       };
    tileCounts = new int[16];
    tileValues = new int[32];
    multiplier = 1;
    firstDraw = true;
    shownWin = -1;
    levelImageIds = (new int[][] {
                                     {
                                         65715, 
                                         65700
                                     }, 
                                     {
                                         65716, 
                                         65700
                                     }, 
                                     {
                                         65714, 
                                         65700
                                     }
                                 });
    panelSprites = new Sprite[3][2];
    markerSprites = new Sprite[3];
    markerIds = (new int[] {
                               65646, 
                               65719, 
                               65718
                           });
    // Entries 5 and 6 name the same image but are loaded into two separate Sprite objects.
    dealIds = (new int[]{
                            65650, 
                            65643, 
                            65648, 
                            65645, 
                            65649, 
                            65642, 
                            65642, 
                            65641, 
                            65647
                        });
    dealSprites = new Sprite[9];
    handCards = new int[5];
    handInfo = new int[8];
    playCount = new int[3];
    playsPerLevel = new int[3];
  }
  
  public BettingGame(){
    firstCall = true;
    pendingPhase = -1;
  }
  
  /**
   * Clears the win state and sets bets for a new hand; phase is set to 0 directly, and the deck is
   * only built when update later calls enterPhase(0).
   */
  public void onStart(){
    // A roundNumber of 0 is treated as the first round.
    if(roundNumber == 0) {
      roundNumber = 1;
    }
    totalWin = 0;
    multiplier = 1;
    pot = 0;
    elapsed = 0;
    firstCall = true;
    if(mode == 1) {
      doubling = true;
    }
    else {
      doubling = false;
    }
    // Every slot, card and marker position is an offset from centerX and this centerY, placed 8
    // pixels below the middle of the play area.
    centerY = GameScreen.getPlayAreaHeight() >> 1;
    centerY += 8;
    setControlsVisible(true);
    setShowControls(true);
    // The player's bet is capped by the player's credits.
    setBetAmount(Math.min(getCredits(true), getBetAmount(true)), true);
    // The other side bets one betStep, but when the player is ahead it is raised to
    // betStep*8/roundsLeft, capped by getMaxBet(false), rounded down to a betStep multiple and
    // then capped by its credits. Example: betStep 5 with one round left gives 40 before the caps;
    // with eight left, 5. roundsLeft is at least 1, so the division cannot fail.
    if(playerMode) {
      int betLimit = betStep;
      if(getCredits(true) > getCredits(false)) {
        int roundsLeft = Math.max(totalRounds - roundNumber, 1);
        int raisedLimit = Math.min(getMaxBet(false), betLimit * 8 / roundsLeft);
        betLimit = raisedLimit - raisedLimit % betStep;
      }
      setBetAmount(Math.min(getCredits(false), betLimit), false);
    }
    setWinShown(false);
    phase = 0;
  }
  
  /**
   * Draws back to front: gradient, the mode's first panel image, the mode 1 win box, the deal
   * animation, the cards and hold markers, then panel, front, row and overlay sprites.
   */
  public void paintContent(Graphics graphics){
    if(endRequested) {
      return;
    }
    Painter.fillGradient(graphics, 0, 0, GameScreen.getCanvasWidth(), GameScreen.getPlayAreaHeight(), 9178261, 0, 4);
    panelSprites[mode][1].draw(graphics, centerX, centerY);
    if(mode == 1) {
      // shift is log2(multiplier): 1, 2, 4 and 8 select frames 0 to 3.
      int shift = 0;
      for(int value = multiplier;value >= 2;value /= 2) {
        shift++;
      }
      resultSet.setAnimation(0, 0, false);
      resultSet.draw(graphics, centerX, centerY - 0);
      Anchor anchor = resultSet.getAnchor(0);
      GameScreen3.headerFont.drawString(graphics, hintLines[0], anchor.getX() + centerX, anchor.getY() + centerY - 0, 20);
      // The string is rebuilt only when totalWin changes, not on every frame.
      if(shownWin != totalWin) {
        winText = new StringBuffer().append("$").append(totalWin).toString();
        shownWin = totalWin;
      }
      // The amount goes at the second anchor when the sprite defines one, otherwise 13 pixels
      // below the first.
      if(resultSet.getAnchors().length >= 2) {
        Anchor anchor1 = resultSet.getAnchor(1);
        GameScreen3.textFont.drawString(graphics, winText, anchor1.getX() + centerX + 0, anchor1.getY() + centerY - 0, 20);
      }
      else {
        GameScreen3.textFont.drawString(graphics, winText, anchor.getX() + centerX, anchor.getY() + centerY + 13, 20);
      }
      resultSet.setAnimation(1, 0, false);
      resultSet.setFrame(shift);
      resultSet.draw(graphics, centerX, centerY - 0);
    }
    int rowOffset = 0;
    dealSprites[phase == 0 ? 7 : 8].draw(graphics, centerX, centerY);
    drawSlots(graphics);
    // In the hold phase every held slot gets markerSprites[2] and the cursor slot
    // markerSprites[1].
    if(phase == 5) {
      for(int slot = 0;slot < 5;slot++) {
        if(!isUnheld(slot)) {
          markerSprites[2].draw(graphics, columnX(slot) + centerX, 25 + centerY + rowOffset);
        }
      }
      markerSprites[1].draw(graphics, columnX(cursor) + centerX, 25 + centerY + rowOffset);
    }
    // Layer order differs by mode: outside mode 1 panel image 0 lies under the front and row
    // sprites, in mode 1 above them.
    if(mode != 1) {
      panelSprites[mode][0].draw(graphics, centerX, centerY);
    }
    frontSprite.draw(graphics, centerX, centerY);
    rowSet.draw(graphics, centerX, centerY);
    if(mode == 1) {
      panelSprites[mode][0].draw(graphics, centerX, centerY);
    }
    overlaySprite.draw(graphics, centerX, centerY);
    // Debug preview, face up: the replacement cards at deck positions 5..9 during hold, or the
    // pick card at position 2 in phase 10.
    if(cheatsEnabled && showNextCards) {
      if(phase == 5) {
        for(int idx = 5;idx < 10;idx++) {
          int card = getCard(idx);
          drawCard(graphics, columnX(idx - 5) + centerX, 5 + centerY + rowOffset, card, true, false);
        }
      }
      if(phase == 10) {
        drawCard(graphics, columnX(2) + centerX, 5 + centerY + rowOffset, getCard(2), true, false);
      }
    }
  }
  
  /**
   * Returns 0 to keep running, 1 when the match is over or cannot go on, and 2 once a hand ends in
   * phase 13. Input and help popups come before time advances, so a shown hint freezes timers and
   * animations for that frame.
   */
  public int update(int step){
    // blocked is 1 only in phase 0 when the player, or in playerMode either side, holds less than
    // one betStep; a running mode 1 streak is exempt because it charges no new bet.
    int blocked = getCredits(true) >= betStep && (!playerMode || getCredits(false) >= betStep) || phase != 0 ? 0 : 1;
    if(doubling && multiplier > 1) {
      blocked = 0;
    }
    if(blocked != 0) {
      // Without playerMode the caller is told at once; with it phase 14 settles the match and this
      // frame carries on in that phase.
      if(!playerMode) {
        return 1;
      }
      enterPhase(14);
    }
    handleInput();
    if(hasHelpPending()) {
      return 0;
    }
    // The first call after onStart only schedules phase 0, so enterPhase(0) shuffles and empties
    // the slots on the next call.
    if(firstCall) {
      pendingPhase = 0;
      firstCall = false;
      return 0;
    }
    if(pendingPhase != -1) {
      enterPhase(pendingPhase);
      pendingPhase = -1;
    }
    markerSprites[1].update(step);
    for(int idx = 0;idx < 2;idx++) {
      panelSprites[mode][idx].update(step);
    }
    // phaseTime is the elapsed time in the current phase; enterPhase resets it to 0.
    phaseTime += step;
    elapsed += step;
    timer = Math.max(0, timer - step);
    tickSlots(step);
    rowSet.update(step);
    switch(phase){
    // The bet phase opens only when the deal-in animation has finished.
    case 0: 
      dealSprites[7].update(step);
      if(dealSprites[7].isFinished()) {
        enterPhase(2);
      }
      break;
    case 2: 
      // The other side bets by itself once its timer runs out, or at once with endRequested; it is
      // charged only when not inside a mode 1 streak.
      if(playerMode && !playerTurn) {
        if(timer > 0 && !endRequested) {
          break;
        }
        if(!doubling || multiplier == 1) {
          adjustCredits(getBetAmount(false), false);
        }
        enterPhase(4);
        break;
      }
      // A mode 1 streak skips the bet and deals straight away.
      if(doubling && multiplier > 1) {
        enterPhase(4);
      }
      break;
    // Double-up: slot 2 is dealt once it is empty, and tickSlots goes to phase 10 when that deal
    // ends.
    case 9: 
      if(slotStates[2] == 0) {
        setSlotState(1, 2);
      }
      break;
    // After the pick slot 2 starts flipping; tickSlots enters phase 12 when the flip ends.
    case 11: 
      if(slotStates[2] == 7) {
        setSlotState(2, 2);
      }
      break;
    // One empty slot starts dealing every 300 units, or without waiting when endRequested. If
    // every slot is held nothing is dealt, so the phase moves on directly: to hold after the first
    // deal or mode 2's first redraw, otherwise to the result.
    case 4: 
    case 7: 
    case 16: 
      if(!allHeld()) {
        for(int idx = 0;idx < 5;idx++) {
          if(slotStates[idx] == 0 && (phaseTime > 300 || endRequested)) {
            setSlotState(1, idx);
            phaseTime = 0;
          }
        }
      }
      else {
        if(phase == 4 || phase == 7 && mode == 2) {
          enterPhase(5);
        }
        else {
          enterPhase(8);
        }
      }
      break;
    case 5: 
      // The other side leaves the hold when its timer ends, keeping markHeld's automatic holds;
      // endRequested jumps straight to the redraw without the falling animation.
      if(playerMode && !playerTurn) {
        if(timer <= 0) {
          if(firstDraw) {
            afterPhase = 7;
          }
          else {
            afterPhase = 16;
          }
          enterPhase(6);
        }
        else if(endRequested) {
          if(firstDraw) {
            enterPhase(7);
          }
          else {
            enterPhase(16);
          }
        }
      }
      break;
    case 6: 
      // When every card is held nothing falls and afterPhase starts at once.
      if(!allHeld()) {
        // The unheld cards are shown falling for 500 units; drawSlots uses the same 500 to work
        // out the offset, up to 75 pixels.
        if(phaseTime > 500) {
          clearUnheld();
          enterPhase(afterPhase);
        }
      }
      else {
        enterPhase(afterPhase);
      }
      break;
    // While doubling, once the timer ends: an open run goes on to a new hand, a stopped run with
    // nothing carried ends the hand, and a stopped run with winnings is collected automatically on
    // the other side's turn, while the player collects with the down key. Outside doubling the
    // hand ends once the pot is paid and the timer is 0.
    case 8: 
    case 12: 
      if(doubling) {
        if(timer == 0) {
          setPopupVisible(0, false);
          if(!wonPot) {
            afterPhase = 0;
            enterPhase(6);
          }
          else if(totalWin <= 0) {
            wonPot = false;
            afterPhase = 13;
            enterPhase(6);
          }
          else if(!playerTurn) {
            collectWin();
          }
        }
      }
      else if(pot <= 0 && timer == 0) {
        setPopupVisible(0, false);
        afterPhase = 13;
        enterPhase(6);
      }
      break;
    case 10: 
      // The other side picks at random after its timer, or at once with endRequested.
      if(playerMode && !playerTurn && (timer <= 0 || endRequested)) {
        setPopupVisible(0, false);
        pickSide = random.nextInt(2) != 0?1:0;
        enterPhase(11);
      }
      break;
    case 13: 
      return 2;
    // Match end waits for the 5000-unit timer, but fire ends it once at least 1000 units have
    // passed, that is with the timer at 4000 or less.
    case 14: 
      if(timer <= 0 || timer <= 4000 && touchActive && fireKeyDown) {
        return 1;
      }
      break;
    }
    return 0;
  }
  
  /**
   * Must be called before the onSelect stages, which load sprites and labels for the current mode.
   */
  public void onAction(int newMode){
    mode = newMode;
  }
  
  /**
   * Number of load stages; onSelect acts on stages 1 to 5 and ignores the rest.
   */
  public int getLoadStepCount(){
    return 6;
  }
  
  /**
   * Each stage loads one group of resources for the current mode; on an IOException the affected
   * sprite is left or set null.
   */
  public void onSelect(int stage){
    switch(stage) {
    case 1: 
      if(mode == 1) {
        try {
          resultSet = new Sprite(new Frame[]{
                                                new Frame(65668, false), 
                                                new Frame(65672, false)
                                            }, false);
        }
        catch(IOException ex) {
          resultSet = null;
        }
      }
      multiplier = 1;
      break;
    case 4: 
      loadFrontSprites();
      loadCardSprites();
      break;
    case 3: 
      loadPanelSprites();
      // Stage 3 builds the texts: rowLabels from this mode's scoreTable column (factor 3 gives
      // "x3"), wrapped labelLines, plain hintLines and paytable rows wrapped to the canvas width
      // less panelX plus 2 pixels on each side.
      labelLines = new String[labelIds2.length][];
      hintLines = new String[hintIds.length];
      rowTexts = new String[rowIds.length][];
      rowLabels = new String[16];
      for(int idx = 0;idx < 16;idx++) {
        rowLabels[idx] = new StringBuffer().append("x").append(scoreTable[idx][mode]).toString();
      }
      for(int idx = 0;idx < labelIds2.length;idx++) {
        labelLines[idx] = CardTable.wrapText(GameScreen.readString(labelIds2[idx]));
      }
      for(int idx = 0;idx < hintIds.length;idx++) {
        hintLines[idx] = GameScreen.readString(hintIds[idx]);
      }
      for(int idx = 0;idx < 16;idx++) {
        rowTexts[idx] = Painter.wrapLines(GameScreen.readString(rowIds[idx]), GameScreen3.buttonFont, GameScreen.getCanvasWidth() - (panelX + 2) * 2);
      }
      break;
    case 5: 
      loadDealSprites();
      break;
    case 2: 
      try {
        Frame[] frames;
        // Mode 2 has its own row images; modes 0 and 1 share one set.
        switch(mode) {
        case 1: 
          frames = new Frame[]{
                                  new Frame(65665, false), 
                                  new Frame(65644, false)
                              };
          break;
        case 2: 
          frames = new Frame[]{
                                  new Frame(65702, false), 
                                  new Frame(65701, false)
                              };
          break;
        default: 
          frames = new Frame[]{
                                  new Frame(65665, false), 
                                  new Frame(65644, false)
                              };
        break;
        }
        rowSet = new Sprite(frames, true);
      }
      catch(IOException ex) {
        rowSet = null;
      }
      break;
    default: 
      return;
    }
  }
  
  /**
   * Releases what onSelect loaded; only the current mode's panel sprites are released, matching
   * loadPanelSprites, which loads only those.
   */
  public void onReset(){
    releaseSprite(frontSprite);
    frontSprite = null;
    rowTexts = null;
    rowLabels = null;
    labelLines = null;
    hintLines = null;
    releaseSprite(overlaySprite);
    overlaySprite = null;
    releaseSprite(rowSet);
    rowSet = null;
    for(int idx = 0;idx < 2;idx++) {
      releaseSprite(panelSprites[mode][idx]);
      panelSprites[mode][idx] = null;
    }
    releaseSprite(resultSet);
    releaseCardSprites();
    for(int idx = 0;idx < 9;idx++) {
      releaseSprite(dealSprites[idx]);
      dealSprites[idx] = null;
    }
    // slotStates is recreated only by loadDealSprites, and drawSlots and tickSlots read its
    // length, so the load stages must run again before the next update or paint.
    slotStates = null;
  }
  
  /**
   * cardSprite holds the faces, frames 0..51 by suit and rank plus frame 52, and cardBackSprite
   * the background with a plain and a highlighted animation; markerIds entries of -1 are not
   * loaded.
   */
  protected static void loadCardSprites(){
    try {
      cardSprite = new Sprite(new Frame(65594, false), false);
      cardBackSprite = new Sprite(new Frame[]{
                                                 new Frame(65560, false), 
                                                 new Frame(65607, false)
                                             }, false);
      for(int idx = 0;idx < 3;idx++) {
        if(markerIds[idx] != -1) {
          markerSprites[idx] = new Sprite(new Frame(markerIds[idx], false), true);
        }
      }
    }
    catch(IOException ex) {
      cardSprite = null;
      cardBackSprite = null;
    }
  }
  
  protected static void releaseCardSprites(){
    releaseSprite(cardSprite);
    cardSprite = null;
    releaseSprite(cardBackSprite);
    cardBackSprite = null;
    for(int idx = 0;idx < 3;idx++) {
      if(markerIds[idx] != -1) {
        releaseSprite(markerSprites[idx]);
        markerSprites[idx] = null;
      }
    }
  }
  
  /**
   * Empties the slots of unheld cards so the next dealing phase deals only into them.
   */
  private static void clearUnheld(){
    for(int idx = 0;idx < 5;idx++) {
      if(isUnheld(idx)) {
        slotStates[idx] = 0;
      }
    }
  }
  
  /**
   * Also allocates slotStates for five slots; an IOException stops the loop and leaves the later
   * entries null.
   */
  private static void loadDealSprites(){
    slotStates = new int[5];
    int idx = 0;
    try {
      for(;idx < 9;idx++) {
        dealSprites[idx] = new Sprite(new Frame(dealIds[idx], false), false);
      }
    }
    catch(IOException ex) {}
  }
  
  private static void loadFrontSprites(){
    try {
      frontSprite = new Sprite(new Frame(65717, false), false);
      overlaySprite = new Sprite(new Frame(65681, false), false);
    }
    catch(IOException ex) {}
  }
  
  private static void loadPanelSprites(){
    try {
      for(int idx = 0;idx < 2;idx++) {
        panelSprites[mode][idx] = new Sprite(new Frame(levelImageIds[mode][idx], false), true);
      }
    }
    catch(IOException ex) {}
  }
  
  /**
   * Draws each slot by its state, and state 0 draws nothing. The deal animation of state 1 is
   * drawn at centerX, not at the slot's column; the other states are placed with columnX.
   */
  protected static void drawSlots(Graphics graphics){
    for(int idx = 0;idx < slotStates.length;idx++) {
      switch(slotStates[idx]){
      case 2: 
        dealSprites[flipIndex].draw(graphics, columnX(idx) + centerX, 25 + centerY);
        break;
      case 1: 
        dealSprites[0 + idx].draw(graphics, centerX, 25 + centerY);
        break;
      case 7: 
        drawCard(graphics, columnX(idx) + centerX, 25 + centerY, 0, false, false);
        break;
      case 6: 
        int c = getCard(idx);
        int offset = 0;
        if(phase == 6 && isUnheld(idx)) {
          // For example, 250 units into phase 6 gives 250*75/500 = 37 pixels.
          offset = phaseTime * 75 / 500;
        }
        // Highlighting applies only in phase 8, through isWinningCard.
        drawCard(graphics, columnX(idx) + centerX, 25 + offset + centerY, c, true, isWinningCard(idx));
        break;
      }
    }
  }
  
  /**
   * Advances slot animations and chains them: when the last unheld slot finishes dealing, the
   * first unheld one starts flipping, and each finished flip starts the next unheld one. The last
   * flip moves to hold (5) after the first deal or mode 2's first redraw, else to the result (8).
   * During double-up, slot 2's deal leads to phase 10 and its flip to phase 12. endRequested ends
   * any animation on its next tick.
   */
  protected static void tickSlots(int delta){
    for(int idx = 0;idx < slotStates.length;idx++) {
      switch(slotStates[idx]){
      case 2: 
        dealSprites[flipIndex].update(delta);
        if(dealSprites[flipIndex].isFinished() || endRequested) {
          slotStates[idx] = 6;
          if(phase == 11) {
            enterPhase(12);
          }
          else if(isLastUnheld(idx)) {
            if(phase == 4 || phase == 7 && mode == 2) {
              enterPhase(5);
            }
            else {
              enterPhase(8);
            }
          }
          else {
            // Chains the flip animation to the next unheld slot; -1 is never passed here because
            // isLastUnheld was false.
            setSlotState(2, nextUnheld(idx + 1));
          }
        }
        break;
      case 1: 
        dealSprites[0 + idx].update(delta);
        if(dealSprites[0 + idx].isFinished() || endRequested) {
          slotStates[idx] = 7;
          if(phase == 9) {
            enterPhase(10);
          }
          else if(isLastUnheld(idx)) {
            setSlotState(2, nextUnheld(0));
          }
        }
        break;
      }
    }
  }
  
  protected static void setSlotState(int newState, int slot){
    switch(newState){
    case 2: 
      // dealSprites[6] flips the last card of the first redraw and the double-up card;
      // dealSprites[5] flips all other cards.
      flipIndex = phase == 7 && isLastUnheld(slot) || phase == 11 ? 6 : 5;
      dealSprites[flipIndex].setFrame(0);
      break;
    case 1: 
      dealSprites[0 + slot].setFrame(0);
      break;
    }
    slotStates[slot] = newState;
  }
  
  protected static final void resetSlots(){
    for(int idx = 0;idx < slotStates.length;idx++) {
      slotStates[idx] = 0;
    }
  }
  
  /**
   * Restarts both panel sprites at frame 0 and puts rowSet on animation 1 when on, 0 when off;
   * enterPhase turns it off whenever it leaves phase 8 or 12.
   */
  private static final void setWinShown(boolean on){
    for(int idx = 0;idx < 2;idx++) {
      panelSprites[mode][idx].setFrame(0);
    }
    rowSet.setAnimation(on?1:0, -1, true);
    winShown = on;
  }
  
  /**
   * Face up draws the background, highlighted or plain, then the face: frame 52 for a joker, else
   * suit*13 + rank - 1, so suit 2, rank 1 is frame 26. Face down draws markerSprites[0] and
   * ignores card.
   */
  protected static void drawCard(Graphics g, int x, int y, int card, boolean faceUp, boolean highlighted){
    if(faceUp) {
      cardBackSprite.setAnimation(highlighted?1:0, -1, true);
      cardBackSprite.draw(g, x, y);
      if(isJoker(card)) {
        cardSprite.setFrame(52);
        cardSprite.draw(g, x, y);
      }
      else {
        cardSprite.setFrame(getSuit(card) * 13 + (getRank(card) - 1));
        cardSprite.draw(g, x, y);
      }
    }
    else {
      markerSprites[0].draw(g, x, y);
    }
  }
  
  /**
   * Marks the cards that make the current result, only in phase 8. Whole-hand kinds light every
   * card; group kinds light rank-0 cards and cards of either counted run.
   */
  private static final boolean isWinningCard(int slot){
    int rank;
    if(phase != 8) {
      return false;
    }
    switch(resultKind){
    case 5: 
    case 6: 
    case 7: 
    case 9: 
    case 12: 
    case 13: 
    case 15: 
      return true;
    case -1: 
      break;
    case 1: 
    case 2: 
    case 3: 
    case 4: 
    case 8: 
    case 10: 
    case 11: 
    case 14: 
      rank = getRankValue(getCard(slot), true);
      if(rank == 0 || handInfo[0] > 0 && rank == handInfo[1] || handInfo[2] > 0 && rank == handInfo[3]) {
        return true;
      }
      // When jokers alone make up kind 4 or 8, the first slot holding a card of non-zero rank
      // value is lit as well.
      if(resultKind == 4 && handInfo[5] == 2 || resultKind == 8 && handInfo[5] == 3) {
        for(int idx = 0;idx < 5;idx++) {
          if(getRankValue(getCard(idx), true) != 0) {
            return idx == slot;
          }
        }
      }
      // When one rank-0 card makes kind 1 or 2, the card equal to the hand's highest rank value is
      // lit too.
      if((resultKind == 1 || resultKind == 2) && handInfo[5] == 1 && rank == handInfo[7]) {
        return true;
      }
      break;
    }
    return false;
  }
  
  /**
   * Only acts in playerMode. At the end of the other side's turn the match ends in phase 14 if
   * every round is played or that side cannot afford betStep; otherwise the turn passes,
   * roundNumber grows whenever the player's turn begins, and menuOpen is set during the other
   * side's turn.
   */
  private static void advanceRound(){
    if(playerMode) {
      if((roundNumber >= totalRounds || getCredits(false) < betStep) && !playerTurn) {
        enterPhase(14);
        return;
      }
      if(roundNumber > 0) {
        setPlayerTurn(!playerTurn);
      }
      else {
        playerTurn = true;
      }
      if(playerTurn) {
        roundNumber++;
      }
      menuOpen = !playerTurn;
    }
  }
  
  /**
   * Pays the whole carried totalWin through startPayout, then resets the run to pot 0, totalWin 0
   * and multiplier 1.
   */
  private static void collectWin(){
    wonPot = true;
    pot = totalWin;
    startPayout();
    totalWin = 0;
    pot = 0;
    multiplier = 1;
  }
  
  /**
   * Nothing happens when pot is 0 or less. Otherwise the pot is recorded (in mode 1 only for a
   * collected run), the win animation starts, and the display is held for 4000 units, or 6000 when
   * the pot is at least 11 times the current side's credits: credits 100 and pot 1100 give 6000.
   */
  private static void startPayout(){
    setPopupVisible(0, false);
    if(pot <= 0) {
      return;
    }
    endRequested = false;
    if(mode != 1 || wonPot) {
      recordResult();
    }
    setWinShown(true);
    int balance = getCredits(playerTurn);
    if(pot >= balance * 11) {
      timer = 6000;
    }
    else if(pot >= balance * 6) {
      timer = 4000;
    }
    else {
      timer = 4000;
    }
    setControlCommands(30, 30, 30, 30, 21);
    pot = 0;
  }
  
  /**
   * Phase 3 is handled even when touchActive is false, so the bet editor keeps running.
   */
  protected static void handleInput(){
    if(!touchActive && phase != 3) {
      return;
    }
    switch(phase){
    case 2: 
      if(fireKeyDown) {
        // Fire charges the bet unless a mode 1 streak is running; down opens the bet change only
        // on the player's turn before any streak.
        if(!doubling || multiplier == 1) {
          adjustCredits(getBetAmount(playerTurn), playerTurn);
        }
        enterPhase(4);
      }
      else if(downKeyDown && playerTurn && multiplier <= 1) {
        enterPhase(3);
      }
      break;
    case 3: 
      if(updateBet()) {
        enterPhase(2);
      }
      break;
    case 4: 
    case 7: 
      if(fireKeyDown && !playerTurn) {
        endRequested = true;
      }
      break;
    case 5: 
      // Leaving the hold: the unheld cards fall, then the first or second redraw follows.
      if(fireKeyDown || endRequested) {
        afterPhase = firstDraw?7:16;
        enterPhase(6);
        if(!playerTurn) {
          endRequested = true;
        }
      }
      if(!playerTurn) {
        break;
      }
      if(upKeyDown) {
        // The flag is cleared so that one press toggles the hold only once.
        heldMask ^= 1 << cursor;
        upKeyDown = false;
      }
      if(rightKeyDown) {
        if(++cursor >= 5) {
          cursor = 0;
        }
      }
      if(leftKeyDown) {
        if(--cursor < 0) {
          cursor = 4;
        }
      }
      // Debug: key 1 steps the cursor card's rank (13 wraps to 1), key 7 its suit modulo 4, and
      // the matching card is swapped in from anywhere in the deck; holds are cleared and phase 5
      // is entered again, so the hand is rescored and auto-held anew.
      if(cheatsEnabled && (key1Held || key7Held)) {
        int card = getCard(cursor);
        int rank = getRank(card);
        int suit = getSuit(card);
        int nextRank = rank;
        int nextSuit = suit;
        if(key1Held) {
          if(++nextRank > 13) {
            nextRank = 1;
          }
        }
        else {
          nextSuit = (suit + 1) % 4;
        }
        for(int idx = 0;idx < deckSize;idx++) {
          int other = getCard(idx);
          if(getRank(other) == nextRank && getSuit(other) == nextSuit) {
            swapCards(cursor, idx);
            break;
          }
        }
        heldMask = 0;
        enterPhase(5);
        key7Held = false;
        key1Held = false;
      }
      break;
    case 8: 
    case 12: 
      // With something collectable on the player's turn, down pays the whole run when wonPot or
      // else the pot, and up starts the double-up through phase 6 into phase 9; otherwise fire
      // only ends the waiting timer.
      if((pot > 0 && !doubling || totalWin > 0 && wonPot) && playerTurn) {
        if(downKeyDown) {
          if(wonPot) {
            collectWin();
          }
          else {
            startPayout();
          }
        }
        else if(upKeyDown) {
          afterPhase = 9;
          enterPhase(6);
        }
      }
      else if(fireKeyDown) {
        timer = 0;
      }
      break;
    case 10: 
      if(!playerTurn) {
        break;
      }
      if(leftKeyDown) {
        setPopupVisible(0, false);
        pickSide = 0;
        enterPhase(11);
      }
      else if(rightKeyDown) {
        setPopupVisible(0, false);
        pickSide = 1;
        enterPhase(11);
      }
      break;
    }
    // Debug keys: hash toggles the card preview, key 9 passes 1000 to Progress.add.
    if(cheatsEnabled) {
      if(keyHashHeld) {
        showNextCards = !showNextCards;
        keyHashHeld = false;
      }
      if(key9Held) {
        Progress.add(1000);
        key9Held = false;
      }
    }
  }
  
  // info: [0..3] two groups of (count, rank), [4] flush suit, [5] jokers, [6] straight top, [7] highest rank
  protected static final int evaluateHand(int[] cards, int[] sorted, int[] info){
    // Scores five cards, taken from cards or, when it is null, from deck positions 0..4. sorted
    // receives them in ascending rank value and info is filled in order, because straightValue
    // reads what countRanks wrote. Every rule is tested and the highest matching index wins, not
    // the highest payout: a hand meeting rules 5, 6 and 9 returns 9. -1 means no enabled rule
    // matched.
    int best = -1;
    for(int i = 0;i < 5;i++) {
      int card = cards == null?getCard(i):cards[i];
      int rank = getRankValue(card, true);
      if(rank > best) {
        best = rank;
      }
      sorted[i] = card;
    }
    info[7] = best;
    sortHand(sorted);
    countRanks(sorted, info);
    info[4] = flushSuit(sorted);
    info[6] = straightValue(sorted, info);
    int result = -1;
    for(int i = 0;i < 16;i++) {
      if(matchesRule(i, info)) {
        result = i;
      }
    }
    return result;
  }
  
  /**
   * Bubble sort by rank value, ascending, so rank-0 cards come first and hand[4] holds the highest
   * value.
   */
  private static final void sortHand(int[] hand){
    for(int i = 0;i < hand.length - 1;i++) {
      for(int j = hand.length - 1;j > i;j--) {
        if(getRankValue(hand[j - 1], true) > getRankValue(hand[j], true)) {
          int tmp = hand[j - 1];
          hand[j - 1] = hand[j];
          hand[j] = tmp;
        }
      }
    }
  }
  
  /**
   * Finds up to two runs of equal rank value in the sorted hand, stored as count and rank in
   * info[0..1] and info[2..3]; count 0 with rank -1 means none. A run counts from its second card
   * and gets one more when it closes. For 3,3,7,7,9 the 3s close at j=1 as (2,3), the 7s at j=3 as
   * (2,7).
   */
  private static final void countRanks(int[] hand, int[] info){
    int group = 0;
    int lastRank = getRankValue(hand[0], true);
    info[0] = 0;
    info[1] = -1;
    info[2] = 0;
    info[3] = -1;
    for(int j = 1;j < 5;j++) {
      int rank = getRankValue(hand[j], true);
      if(rank == lastRank) {
        info[group]++;
      }
      else {
        lastRank = rank;
      }
      if(info[group] > 0 && (j == 4 || getRankValue(hand[j + 1], true) != rank)) {
        info[group]++;
        info[group + 1] = lastRank;
        group += 2;
        if(group == 4) {
          break;
        }
      }
    }
    // Rank 0 sorts first, so a first run of rank 0 is the joker count and moves to info[5]; a
    // single rank-0 card forms no run and is found through hand[0] instead.
    if(mode == 0) {
      if(info[1] == 0) {
        info[5] = info[0];
        info[0] = 0;
      }
      else if(getRank(hand[0]) == 0) {
        info[5] = 1;
      }
      else {
        info[5] = 0;
      }
    }
    else {
      info[5] = 0;
    }
    // The larger run is kept first: 2,2,9,9,9 ends as (3,9) followed by (2,2).
    if(info[2] > info[0]) {
      int count = info[0];
      info[0] = info[2];
      info[2] = count;
      int rank = info[1];
      info[1] = info[3];
      info[3] = rank;
    }
  }
  
  /**
   * Uses hand[4] as the reference suit and skips rank-0 cards, so a joker fits any suit; returns
   * -1 on any mismatch.
   */
  private static final int flushSuit(int[] hand){
    int which = getSuit(hand[4]);
    for(int i = 0;i < 4;i++) {
      if(getRank(hand[i]) != 0 && getSuit(hand[i]) != which) {
        return -1;
      }
    }
    return which;
  }
  
  /**
   * Returns the top value of five distinct values in a row, or 0; any run of equal values rules it
   * out. Jokers sit first, so the span is measured from the first natural card and they fill gaps
   * when it is under 5, giving low + 4 capped at 14. Examples: joker,5,6,7,9 gives 9; 2,3,4,5,14
   * counts 14 as 1 and gives 5; 10 to 14 gives 14.
   */
  private static final int straightValue(int[] hand, int[] info){
    if(info[5] == 5) {
      return 14;
    }
    if(info[0] > 0) {
      return 0;
    }
    int low = getRankValue(hand[info[5]], true);
    int high = getRankValue(hand[4], true);
    if(high == 14) {
      int third = getRankValue(hand[3], true);
      if(third <= 5 && third > 1) {
        high = third;
        low = 1;
      }
    }
    if(high - low < 5) {
      return Math.min(low + 4, 14);
    }
    return 0;
  }
  
  /**
   * Rows with a zero factor in this mode never match. Rows 0 to 2 need a run of two or one joker,
   * rows 1 and 2 also a value of at least 11 or 13; row 3 two runs of two; rows 4, 8 and 13 reach
   * 3, 4 or 5 with jokers plus the largest run; rows 5, 6 and 9 need the straight value, the flush
   * suit or both; 12 and 15 a flush topping at 14, 15 without jokers.
   */
  private static final boolean matchesRule(int rule, int[] info){
    if(scoreTable[rule][mode] == 0) {
      return false;
    }
    switch(rule){
    case 0: 
      return info[0] == 2 || info[5] == 1;
    case 1: 
      return info[0] == 2 && info[1] >= 11 || info[5] == 1 && info[7] >= 11;
    case 2: 
      return info[0] == 2 && info[1] >= 13 || info[5] == 1 && info[7] >= 13;
    case 12: 
      return info[6] == 14 && info[4] != -1;
    case 14: 
      return info[5] == 4;
    case 4: 
      return info[5] == 2 || info[5] + info[0] == 3;
    case 5: 
      return info[6] > 0;
    case 6: 
      return info[4] != -1;
    case 7: 
      return info[0] + info[2] + info[5] == 5 || info[2] == 0 && info[0] + info[5] == 4;
    case 8: 
      return info[5] == 3 || info[5] + info[0] == 4;
    case 9: 
      return info[6] > 0 && info[4] != -1;
    case 10: 
      return info[0] == 4 && info[1] < 11;
    case 11: 
      return info[0] == 4 && info[1] >= 11;
    case 13: 
      return info[5] + info[0] == 5 || info[5] >= 4;
    case 15: 
      return info[6] == 14 && info[4] != -1 && info[5] == 0;
    case 3: 
      return info[0] == 2 && info[2] == 2;
    }
    return false;
  }
  
  /**
   * Pre-selects holds from resultKind. Whole-hand results hold all five; otherwise rank-0 cards
   * are held, plus cards of the counted runs when a rule matched, plus the highest card when one
   * joker makes kind 1 or 2. Bits are ORed into heldMask, so in mode 2's second hold the earlier
   * holds remain.
   */
  private static final void markHeld(){
    switch(resultKind){
    case 5: 
    case 6: 
    case 7: 
    case 9: 
    case 12: 
    case 13: 
    case 15: 
      heldMask = 31;
      break;
    case -1: 
    case 0: 
    case 1: 
    case 2: 
    case 3: 
    case 4: 
    case 8: 
    case 10: 
    case 11: 
    case 14: 
      int count = 0;
      for(int idx = 0;idx < 5;idx++) {
        int rank = getRankValue(getCard(idx), true);
        int wildA = resultKind == 1 && handInfo[5] == 1 && rank == handInfo[7]?1:0;
        int wildB = resultKind == 2 && handInfo[5] == 1 && rank == handInfo[7]?1:0;
        if(rank == 0 || resultKind != -1 && handInfo[0] > 0 && rank == handInfo[1] || resultKind != -1 && handInfo[2] > 0 && rank == handInfo[3] || wildA != 0 || wildB != 0) {
          heldMask |= 1 << idx;
          count++;
        }
      }
      break;
    }
  }
  
  /**
   * Swaps each unheld slot with the card 5*set positions further down the deck: set 1 uses 5..9,
   * set 2 uses 10..14, so slot 3 in set 2 takes position 13.
   */
  private static final void refillHand(int set){
    for(int idx = 0;idx < 5;idx++) {
      if(isUnheld(idx)) {
        swapCards(idx, idx + 5 * set);
      }
    }
  }
  
  // true when the card in this slot is not held
  private static final boolean isUnheld(int idx){
    return (heldMask & 1 << idx) == 0;
  }
  
  private static final boolean allHeld(){
    return heldMask == 31;
  }
  
  /**
   * True when no slot after idx is unheld; idx itself is not checked.
   */
  private static final boolean isLastUnheld(int idx){
    boolean result = true;
    for(int later = idx + 1;later < 5;later++) {
      if(isUnheld(later)) {
        return false;
      }
    }
    return result;
  }
  
  /**
   * First unheld slot at or after from, or -1 when there is none.
   */
  private static final int nextUnheld(int from){
    for(int idx = from;idx < 5;idx++) {
      if(isUnheld(idx)) {
        return idx;
      }
    }
    return -1;
  }
  
  /**
   * Bet times this mode's factor times multiplier, 0 for -1: bet 10, row 4 in mode 1 (factor 3)
   * and multiplier 2 give 60.
   */
  private static final int computeWin(){
    if(resultKind == -1) {
      return 0;
    }
    return getBetAmount(playerTurn) * scoreTable[resultKind][mode] * multiplier;
  }
  
  /**
   * The order matters: phaseTime and timer are cleared and the win panel closed before the new
   * phase sets its own timer, and phase is updated last so the code above still sees the old phase.
   */
  protected static void enterPhase(int newPhase){
    phaseTime = 0;
    timer = 0;
    if(phase == 8 || phase == 12) {
      setWinShown(false);
    }
    // Phases that run by themselves hide the controls; all others show them.
    switch(newPhase){
    case 0: 
    case 4: 
    case 6: 
    case 7: 
    case 9: 
    case 11: 
    case 13: 
    case 16: 
      setShowControls(false);
      break;
    default: 
      setShowControls(true);
    }
    switch(newPhase){
    // The double-up card is the next non-joker from cardIndex, swapped into position 2, which slot
    // 2 then reveals.
    case 10: 
      streak++;
      pickCount++;
      while(isJoker(getCard(cardIndex))) {
        cardIndex++;
      }
      swapCards(cardIndex++, 2);
      setControlCommands(17, 18, 30, 30, 30);
      if(playerMode) {
        timer = 1000;
      }
      showMessageAtSlot(labelLines[3], -1);
      break;
    // pot is this hand's win and is added to totalWin. A win raises the multiplier in mode 1; a
    // loss in mode 1 stops the run through wonPot and, when winnings are carried, shows them ready
    // to collect.
    case 8: 
      heldMask = 0;
      pot = computeWin();
      totalWin += pot;
      if(pot > 0) {
        doubleMultiplier();
        if(doubling && playerTurn && multiplier < 8) {
          showMessage(labelLines[2]);
        }
      }
      else {
        if(doubling) {
          if(totalWin > 0) {
            wonPot = true;
            setWinShown(true);
            if(playerTurn) {
              showMessage(labelLines[1]);
            }
          }
          else {
            wonPot = true;
          }
        }
        endRequested = false;
      }
      if(playerMode && !playerTurn) {
        startPayout();
        timer = 1000;
      }
      // The popup shows what can be collected: the pot, or the whole run once wonPot is set.
      if(pot > 0 && !doubling || wonPot && totalWin > 0) {
        int shown = pot;
        if(wonPot) {
          shown = totalWin;
        }
        showPopup(CardTable.wrapText(GameScreen.formatText(hintLines[1], new String[]{
                                                                                                Integer.toString(shown)
                                                                                            })), 0, -1, centerY + 25 >> 1, false);
      }
      break;
    case 5: 
      if(playerTurn) {
        showMessage(labelLines[0]);
      }
      // The hand is scored before markHeld, which reads resultKind and handInfo.
      resultKind = evaluateHand(null, handCards, handInfo);
      setControlCommands(12, 11, 16, 30, 10);
      markHeld();
      if(playerMode) {
        timer = 1000;
      }
      break;
    case 0: 
      // A new hand clears holds and the pot but keeps multiplier and totalWin, so a mode 1 run
      // carries into it.
      heldMask = 0;
      pot = 0;
      // The double-up draw starts at position 15 because 0..14 hold the hand and the two
      // replacement sets.
      cardIndex = 15;
      // The deck is rebuilt each round with this mode's joker count.
      initDeck(jokerCounts[mode][0], 1);
      shuffleDeck();
      resetSlots();
      dealSprites[7].setFrame(0);
      break;
    // Second redraw from positions 10..14; only mode 2 clears firstDraw, so only it gets here.
    case 16: 
      if(!allHeld()) {
        clearUnheld();
      }
      refillHand(2);
      resultKind = evaluateHand(null, handCards, handInfo);
      break;
    case 4: 
      // Restores firstDraw so the coming hold leads to the first redraw.
      playsPerLevel[mode]++;
      firstDraw = true;
      break;
    case 12: 
      // Side 0 wins on suits 1 and 2, side 1 on suits 3 and 0. A win doubles pot and totalWin and,
      // in mode 1, the multiplier; a loss zeroes pot through resultKind -1 and also totalWin.
      int suit = getSuit(getCard(2));
      if(pickSide == 0 && (suit == 1 || suit == 2) || pickSide == 1 && (suit == 3 || suit == 0)) {
        pot *= 2;
        totalWin *= 2;
        if(streak > bestStreak) {
          bestStreak++;
        }
        doubleCount++;
        doubleMultiplier();
      }
      else {
        resultKind = -1;
        pot = computeWin();
        totalWin = 0;
        endRequested = false;
      }
      if(pot > 0 && !doubling || wonPot && totalWin > 0) {
        int shown = pot;
        if(wonPot) {
          shown = totalWin;
        }
        showPopup(CardTable.wrapText(GameScreen.formatText(hintLines[1], new String[]{
                                                                                                Integer.toString(shown)
                                                                                            })), 0, -1, centerY + 25 >> 1, false);
      }
      break;
    case 13: 
      setPopupVisible(0, false);
      advanceRound();
      // advanceRound may already have entered phase 14; returning here keeps phase from being
      // overwritten with 13.
      if(phase == 14) {
        return;
      }
      break;
    case 2: 
      // The bet-change command is offered only outside a mode 1 run.
      setControlCommands(30, 30, 30, multiplier <= 1?15:30, 10);
      cursor = 0;
      streak = 0;
      if(playerMode || doubling) {
        timer = 1000;
      }
      break;
    case 3: 
      applyLayoutA();
      break;
    case 7: 
      if(!allHeld()) {
        clearUnheld();
      }
      refillHand(1);
      resultKind = evaluateHand(null, handCards, handInfo);
      // Only mode 2 gets a second hold and redraw.
      if(mode == 2) {
        firstDraw = false;
      }
      break;
    case 14: 
      timer = 5000;
      settleRound();
      break;
    }
    if(newPhase == 4 || newPhase == 7 || newPhase == 16) {
      setControlCommands(30, 30, 30, 30, 10);
    }
    // In the result phases collectable winnings get the collect and double commands; otherwise the
    // screen moves on by itself after 2000 units.
    if(newPhase == 8 || newPhase == 12) {
      if(pot > 0 && !doubling || totalWin > 0 && wonPot) {
        setControlCommands(30, 30, 22, 20, 30);
      }
      else {
        timer = 2000;
        int fireCommand = 21;
        if(mode == 1) {
        }
        setControlCommands(30, 30, 30, 30, fireCommand);
      }
    }
    phase = newPhase;
  }
  
  /**
   * Shows one-time help popups for the phase on the player's turn and returns true if any
   * appeared, which stops update for that frame. Phase 5 runs on into the phase 8 checks, where
   * the pot hint is skipped for phase 5.
   */
  private static final boolean hasHelpPending(){
    if(!playerTurn) {
      return false;
    }
    boolean result = false;
    switch(phase){
    case 2: 
      if(checkPopup(5, 0, 0)) {
        result = true;
      }
      break;
    case 5: 
      if(checkPopup(7, 0, 0)) {
        result = true;
      }
    case 8: 
      // The joker hint points at the first slot holding a rank-0 card.
      if(mode == 0 && getRank(handCards[0]) == 0) {
        if(checkPopup(11, xForValue(0) + 5 + centerX, 30 + centerY)) {
          result = true;
        }
      }
      else if(phase == 8 && mode == 1 && totalWin > 0 && checkPopup(10, 0, 0)) {
        result = true;
      }
      if(phase != 5 && pot > 0 && checkPopup(8, 0, 0)) {
        result = true;
      }
      break;
    case 0: 
      if(GameScreen3.showHintOnce(3)) {
        result = true;
      }
      if(mode == 0) {
        if(GameScreen3.showHintOnce(0)) {
          result = true;
        }
      }
      else if(mode == 1) {
        if(GameScreen3.showHintOnce(1)) {
          result = true;
        }
      }
      else if(mode == 2 && GameScreen3.showHintOnce(2)) {
        result = true;
      }
      if(GameScreen3.showHintOnce(4)) {
        result = true;
      }
      break;
    case 3: 
      if(GameScreen3.showHintOnce(6)) {
        result = true;
      }
      break;
    case 10: 
      if(checkPopup(9, 0, 0)) {
        result = true;
      }
      break;
    }
    return result;
  }
  
  /**
   * Column offset of the first slot whose card has this rank, or 0 when none has it.
   */
  private static final int xForValue(int rank){
    for(int idx = 0;idx < 5;idx++) {
      if(getRank(getCard(idx)) == rank) {
        return columnX(idx);
      }
    }
    return 0;
  }
  
  /**
   * Offsets from centerX, 33 pixels apart: slot 0 at -82, slot 2 at -16, slot 4 at 50.
   */
  private static final int columnX(int idx){
    return -82 + idx * 33;
  }
  
  /**
   * A positive x selects showHintWithEffect, given a region from the canvas width and centerY plus
   * the point (x, y); otherwise showHintOnce is used.
   */
  private static final boolean checkPopup(int id, int x, int y){
    if(x > 0) {
      int canvasWidth = GameScreen.getCanvasWidth();
      return GameScreen3.showHintWithEffect(id, canvasWidth / 12, 18, canvasWidth * 5 / 6, 1 + centerY, x, y);
    }
    return GameScreen3.showHintOnce(id);
  }
  
  /**
   * In mode 1 the multiplier doubles up to 8, and a win while already at 8 sets wonPot, stopping
   * the run; outside mode 1 it stays 1. Either way the win animation is switched on.
   */
  private static final void doubleMultiplier(){
    if(doubling) {
      if(multiplier >= 8) {
        wonPot = true;
      }
      multiplier = Math.min(multiplier * 2, 8);
    }
    else {
      multiplier = 1;
    }
    setWinShown(true);
  }
  
  /**
   * Starts the credit animation of the pot for the current side; the statistics count only the
   * player's wins.
   */
  private static final void recordResult(){
    startCreditAnimation(pot, playerTurn, true);
    if(playerTurn) {
      totalPaid += pot;
      if(pot > bestWin) {
        bestWin = pot;
        bestLevel = mode;
      }
      roundsPlayed++;
    }
  }
  
  public void onSlotChanged(int amount){
    playCount[mode] += amount;
  }
  
  public final void resetScroll(){
    super.resetScroll();
  }
  
  /**
   * Treats y as the bottom edge of a line of the given height; rejects it only when wholly below
   * bottom or wholly above top.
   */
  private static boolean isVisibleRange(int y, int height, int top, int bottom){
    if(y - height > bottom) {
      return false;
    }
    if(y < top) {
      return false;
    }
    return true;
  }
  
  /**
   * Draws the paytable: for each rule enabled in this mode, its wrapped text on the left and its
   * factor label on the right, moved to the next line when the last text line plus label exceed
   * the inner width. count totals the lines, so maxScroll is the content height beyond the panel,
   * at least 0.
   */
  public final void paintOverlay(Graphics g){
    int width = GameScreen.getCanvasWidth();
    int height = GameScreen.getPlayAreaHeight();
    paintPanel(g, 13948);
    int count = 0;
    int lineHeight = GameScreen3.textFont.getHeight();
    // The first row sits one line below panelY, moved up by scrollOffset.
    int rowY = panelY + lineHeight - scrollOffset;
    g.setClip(panelX, panelY, panelWidth, panelHeight);
    for(int idx = 0;idx < 16;idx++) {
      if(scoreTable[idx][mode] > 0) {
        count++;
        String[] texts = rowTexts[idx];
        for(int line = 0;line < texts.length - 1;line++) {
          if(isVisibleRange(rowY, lineHeight, panelY, panelHeight + panelY)) {
            GameScreen3.headerFont.drawString(g, texts[line], panelX + 2 + 0, rowY, 36);
          }
          count++;
          rowY += lineHeight;
        }
        String last = texts[texts.length - 1];
        int lastWidth = GameScreen3.headerFont.stringWidth(last);
        if(isVisibleRange(rowY, lineHeight, panelY, panelHeight + panelY)) {
          GameScreen3.headerFont.drawString(g, last, panelX + 2 + 0, rowY, 36);
        }
        String label = rowLabels[idx];
        if(lastWidth + GameScreen3.textFont.stringWidth(label) > width - (panelX + 2) * 2) {
          count++;
          rowY += lineHeight;
        }
        if(isVisibleRange(rowY, lineHeight, panelY, panelHeight + panelY)) {
          GameScreen3.textFont.drawString(g, label, width - panelX - 2, rowY, 40);
        }
        rowY += lineHeight;
      }
    }
    maxScroll = Math.max(0, count * lineHeight - panelHeight + 2);
    // The clip goes back to the whole play area for later drawing.
    g.setClip(0, 0, width, height);
  }
}
