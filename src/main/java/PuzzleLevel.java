/*
 * Runs a two-hand card table. A hand's total is the sum of its card ranks, each capped at 10,
 * taken modulo 10. Stakes sit on three spots: hand 1 wins, hand 0 wins, or a tie. update steps a
 * phase machine through advancePhase and then ticks two animation pools: a 100-row entity table
 * for dealt cards and effects, and 100 bit-packed chip records for stake stacks. Deal, clear-away
 * and collect steps allocate blocking entities, park in phase 34 until hasPending finds none left,
 * and then hop to nextPhase. All game state is static and shared, so onSelect must load steps 1 to
 * 8 and onStart must run before update or paintContent.
 */
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives inherited CardTable members (credits, bet amount, control commands, deck, key flags such
 * as fireKeyDown and touchActive) from its own per-frame phase logic.
 */
public class PuzzleLevel extends CardTable {
    /**
     * Selects the step advancePhase runs each frame; paintContent and showHints also branch on it.
     * Only onStart sets it to 0.
     */
    public static int phase = 0;
    /**
     * Targets for phase 9: the left key goes to phaseIfFirst and the right key to phaseIfSecond.
     * offerDouble sets them to 7 and 10.
     */
    private static int phaseIfFirst = 0;
    private static int phaseIfSecond = 0;
    private static int prevPhase = 0;
    /**
     * Where phases 10, 33 and 34 continue, reset to -1 after the hop. paintContent hides hand
     * totals while it is 2 or 39.
     */
    private static int nextPhase = 0;
    /**
     * Where phase 35 goes after placing a dealt card; queueDeal sets it to 7 so resolveRound runs
     * again.
     */
    private static int jumpPhase = 0;
    private static int timeLimit = 0;
    /**
     * Clamped to timeLimit in advancePhase, so phase 33 can test for equality and phase 8 ends
     * exactly at its limit.
     */
    private static int elapsed = 0;
    private static boolean playerWon = false;
    private static boolean handsTied = false;
    /**
     * Stake index that won in tallyPayout (0, 1 or 2). checkRetry sends that index's chips back to
     * the staking side and all other chips to side 0.
     */
    private static int winningSlot = 0;
    private static int payoutA = 0;
    private static int payoutB = 0;
    public static int deckCount = 6;
    /**
     * Limits the double offer to once per round; placeBets clears it.
     */
    private static boolean doubleOffered = false;
    /**
     * Set only when stakesA are doubled in phase 10; clearAwayCards halves stakesA back and clears
     * it.
     */
    private static boolean stakesDoubled = false;
    /**
     * Stakes of the getCredits(true) side. Index 0 pays when hand 1 wins, 1 when hand 0 wins, and
     * 2 on a tie; chip targets 0-2 and anchors 0-2 match these indices.
     */
    private static int[] stakesA = new int[3];
    /**
     * Stakes of the getCredits(false) side, on chip targets 3-5. commitBets fills them only in
     * playerMode, and placeBets clears them each round.
     */
    private static int[] stakesB = new int[3];
    private static boolean skipCheck = false;
    /**
     * Card, packed slot and entity of the deal in flight: queueDeal sets them and phase 35
     * consumes them.
     */
    private static int pendingCard;
    private static int roundIndex;
    private static int pendingSlot;
    private static int pendingEntity;
    /**
     * Set by onAction; offerDouble offers a double only while it is 1.
     */
    private static int mode;
    private static Painter painter = new Painter();
    private boolean isRunning = false;
    private static boolean betOpen;
    private static boolean startPending = false;
    private static boolean overlayShown = false;
    private static boolean arrowsCloseOverlay = false;
    private static boolean overlayNonModal = false;
    private static int overlayX = 0;
    private static int overlayY = 0;
    /**
     * Height of cardSprite, added to the x of any entity drawn with nonzero flags.
     */
    private static int imageOffset = 0;
    private static int spareCount = 0;
    private static String[][] messageLines2;
    /**
     * Text ids wrapped into messageLines2 at load step 8. Entry 0 is the double prompt, and
     * tallyPayout shows 1, 2 or 3 for a hand 0 win, a tie or a hand 1 win.
     */
    private static final int[] textIds3 = {222, 308, 307, 309};
    private static String[] labels3;
    private static final int[] labelIds3 = {108};
    /**
     * Frame id lists turned into sprites by onSelect: A the background, C and B the two deal
     * sprites, D the card faces, G the cards, E, F and H the button, icon and chip sprites.
     */
    private static final int[] frameIdsA = {65616, 65636, 65640};
    private static final int[] frameIdsB = {65604, 65576, 65567};
    private static final int[] frameIdsC = {65664, 65663, 65662};
    private static final int[] frameIdsD = {65594};
    private static final int[] frameIdsE = {65566};
    private static final int[] frameIdsF = {65609};
    private static final int[] frameIdsG = {65575};
    private static final int[] frameIdsH = {65610};
    private static Sprite background;
    private static Sprite playerDealSprite;
    private static Sprite bankerDealSprite;
    private static Sprite cardFaceSprite;
    private static Sprite cardSprite;
    private static Sprite buttonSprite2;
    private static Sprite iconSprite;
    private static Sprite chipSprite;
    /**
     * Animation sequence per card index for the deal and collect effects; both tables are the
     * identity, so card n plays sequence n.
     */
    private static final int[] bankerSequences = {0, 1, 2, 3, 4, 5, 6};
    private static final int[] playerSequences = {0, 1, 2, 3, 4, 5, 6};
    /**
     * One row of 16 ints per entity: 0 state (1 live, 4 finished but kept, 5 free), 1 sequence, 2
     * frame, 3-4 position, 5 progress ms, 6 duration ms, 7 sprite type, 8 play mode (2 runs frames
     * backward, 4 holds the stored frame), 9 loops left (-1 repeats), 10 timed, 11 locked, 12
     * packed slot, 13 layer, 14 first-frame offset, 15 draw flags.
     */
    private static int[][] entities = new int[100][16];
    /**
     * Bit masks over entity indices, with bits 0-31 in Lo and higher indices in Hi shifted down by
     * 32. Active marks entities still running; blocking marks the ones phase 34 waits for.
     */
    private static int activeLo = 0;
    private static int activeHi = 0;
    private static int blockingLo = 0;
    private static int blockingHi = 0;
    /**
     * Resume point of findNext, so one search can yield several matches; resetCursor must precede
     * each new search.
     */
    private static int scanCursor = 0;
    /**
     * Interleaved (layer, entity) pairs for all 100 entities, rebuilt and sorted on every paint.
     */
    private static int[] drawOrder = new int[200];
    /**
     * Declared above the hand arrays so that their static values 4 and 3 are already set when
     * those arrays are sized; reading a static field through a null-cast reference does not throw.
     */
    public static int handCount = 4;
    public static int maxCards = 3;
    /**
     * Cards held per hand, in column 0 only. Only hands 0 and 1 are dealt.
     */
    private static int[][] handCardCounts = new int[((PuzzleLevel) null).handCount][1];
    private static int[][] handCards = new int[((PuzzleLevel) null).handCount][((PuzzleLevel) null).maxCards];
    /**
     * Fourteen x,y anchor pairs read from the background sprite: 0-2 hold the stakesA spots, 3-5
     * the stakesB spots, 6-8 and 9-11 the card spots of hands 1 and 0, and 12 and 13 the total
     * labels of hands 0 and 1.
     */
    private static int[] positions;
    /**
     * One packed chip per int; packBits gives the field layout. A record whose bit 0 is clear is
     * free.
     */
    private static int[] chipRecords = new int[100];
    /**
     * Amount printed beside each stake target 0-5. spawnStakes sets it and sendStakesOff zeroes
     * it.
     */
    private static int[] badgeAmounts = new int[6];
    /**
     * Start of the free-record probe in spawnStakes, advanced past each chip it writes.
     */
    private static int nextSlot = 0;
    /**
     * Scroll panel painter, created on the first resetScroll and kept after that.
     */
    public static Painter screen;

    /**
     * Must run before any allocEntity. Entity rows start at state 0, which isFree rejects, and the
     * cancelAnimation below moves every row to state 5. Reading imageOffset needs cardSprite from
     * load step 6.
     */
    public void onStart() {
       phase = 0;
       nextPhase = 0;
       elapsed = 0;
       pendingEntity = -1;
       activeHi = 0;
       activeLo = 0;
       blockingHi = 0;
       blockingLo = 0;
       cancelAnimation();
       clearChips();
       painter.setPadding(1, 1, 1);
       painter.setCentered(1);
       painter.setFonts(GameScreen3.headerFont, GameScreen3.buttonFont, GameScreen3.buttonFont);
       overlayShown = false;
       imageOffset = cardSprite.getHeight();
       // Centers a 240-wide layout. A canvas width of 320 gives (320-240)>>1 = 40; narrower
       // canvases give a negative value, which is clamped to 0.
       centerX = GameScreen.getCanvasWidth() - 240 >> 1;
       centerX = Math.max(centerX, 0);
       centerY = 0;
    }

    /**
     * Afterwards getSpriteFor, loadAnchors and the paint methods see null sprites, anchors and
     * text until onSelect loads steps 1-8 again.
     */
    public void onReset() {
       releaseSprite(background);
       releaseSprite(bankerDealSprite);
       releaseSprite(playerDealSprite);
       releaseSprite(cardFaceSprite);
       releaseSprite(cardSprite);
       releaseSprite(buttonSprite2);
       releaseSprite(iconSprite);
       releaseSprite(chipSprite);
       background = null;
       bankerDealSprite = null;
       playerDealSprite = null;
       cardFaceSprite = null;
       cardSprite = null;
       buttonSprite2 = null;
       iconSprite = null;
       chipSprite = null;
       positions = null;
       messageLines2 = (String[][])null;
       labels3 = null;
    }

    public void onAction(int newMode) {
       mode = newMode;
    }

    /**
     * Returns 1 when the level should end and 0 otherwise. Entities and chips are ticked on every
     * frame, even while a modal overlay holds the phases still.
     */
    public int update(int delta) {
       // Checked only in phase 2, when the next bets are taken. If a side in play cannot cover
       // betStep, a single-side game ends at once; in playerMode the round is settled and phase 8
       // shows for up to 5000 ms.
       if (phase == 2 && (this.getCredits(true) < betStep || playerMode && this.getCredits(false) < betStep)) {
          if (!playerMode) {
             return 1;
          }

          timeLimit = 5000;
          elapsed = 0;
          settleRound();
          phase = 8;
       }

       int result = 0;
       showHints();
       if (overlayShown) {
          if (lastTouchType != -1) {
             painter.pointerEvent(lastTouchX, lastTouchY, lastTouchType);
          }

          // A modal overlay closes on the arrow keys or on fire, depending on arrowsCloseOverlay;
          // any other key, or any key in non-modal mode, goes to the painter.
          if (touchActive) {
             if (!overlayNonModal && arrowsCloseOverlay && (leftKeyDown || rightKeyDown)) {
                overlayShown = false;
             } else if (!overlayNonModal && !arrowsCloseOverlay && fireKeyDown) {
                overlayShown = false;
             } else {
                painter.keyEvent(eventArg, eventType);
             }
          }

          painter.update(delta);
       }

       // While an overlay is shown, the round is paused unless overlayNonModal lets it run
       // underneath.
       if (!overlayShown || overlayNonModal) {
          result = advancePhase(delta);
       }

       tickEntities(delta);
       tickChips(delta);
       return result;
    }

    public void onSlotChanged(int slot) {
    }

    /**
     * Each case does one step and sets the phase for the next frame, so a round is spread across
     * many frames. Only phase 8 returns 1.
     */
    private int advancePhase(int delta) {
       int result = 0;
       elapsed = Math.min(timeLimit, elapsed + delta);
       prevPhase = phase;
       switch(phase) {
       case 0:
          beginBetting();
          break;
       case 1:
          beginRound();
          break;
       case 2:
          placeBets();
          break;
       case 3:
          adjustBets();
          break;
       case 4:
          commitBets();
          break;
       case 5:
          waitFrame();
          break;
       case 6:
          prepareDeck();
          break;
       case 7:
          resolveRound();
          break;
       case 8:
          // Ends at timeLimit, or on fire once more than 1000 ms have passed.
          if (elapsed >= timeLimit || elapsed > 1000 && touchActive && fireKeyDown) {
             return 1;
          }
          break;
       case 9:
          // Left returns to resolveRound with doubleOffered already set, so the deal goes on
          // without a second offer; right goes to phase 10, which doubles stakesA. Either key also
          // lets opponentDoubles decide for the other side.
          if (touchActive && (leftKeyDown || rightKeyDown)) {
             if (leftKeyDown) {
                phase = phaseIfFirst;
             } else {
                phase = phaseIfSecond;
             }

             setPopupVisible(0, false);
             if (opponentDoubles()) {
                doubleStakes(2);
             }
          }
          break;
       case 10:
          // Doubles stakesA and resumes at nextPhase, which offerDouble set to 7.
          doubleStakes(1);
          stakesDoubled = true;
          phase = nextPhase;
          nextPhase = -1;
          break;
       case 18:
          tallyPayout();
          break;
       case 19:
          checkRetry();
          if (playerMode && roundNumber >= totalRounds) {
             timeLimit = 5000;
             elapsed = 0;
             settleRound();
             phase = 8;
          }
          break;
       case 33:
          // Timed pause: continues on fire or when elapsed reaches timeLimit.
          if (touchActive && fireKeyDown || elapsed == timeLimit) {
             phase = nextPhase;
             nextPhase = -1;
          }
          break;
       case 34:
          // Waits until every blocking entity has finished or been freed.
          if (!hasPending()) {
             phase = nextPhase;
             nextPhase = -1;
          }
          break;
       case 35:
          int hand = 0;
          int drawFlags = 0;
          // The owner in the upper half picks the hand: owner 1 gives hand 0 and owner 2 gives
          // hand 1. Any other owner falls back to hand 0.
          switch(getSlot(pendingEntity) >> 16 & '\uffff') {
          case 1:
             hand = 0;
             break;
          case 2:
             hand = 1;
             break;
          }

          addCard(hand, pendingCard);
          // The third card of a hand is drawn with the transform flag, offset by the card height.
          if (handCardCounts[hand][0] == 3) {
             drawFlags = 16384;
          }

          // The low half of the slot is the card index, which picks the anchor. The deal entity is
          // freed only here: it was allocated locked, so it stayed in state 4 after its animation,
          // and its slot could still be read above.
          dealCard(hand, getSlot(pendingEntity) & '\uffff', pendingEntity, pendingSlot, pendingCard, drawFlags);
          freeEntity(pendingEntity);
          phase = jumpPhase;
          break;
       case 38:
          clearAwayCards();
          break;
       case 39:
          collectCards();
       }

       return result;
    }

    private final void clearAllStakes() {
       for(int index = 0; index < 3; ++index) {
          stakesA[index] = 0;
          stakesB[index] = 0;
       }

    }

    private final void clearStakesB() {
       for(int index = 0; index < 3; ++index) {
          stakesB[index] = 0;
       }

    }

    private static final int sumStakesA() {
       int sum = 0;

       for(int index = 0; index < 3; ++index) {
          sum += stakesA[index];
       }

       return sum;
    }

    /**
     * Spots 0 and 1 exclude each other, since each is open only while the other holds zero; the
     * tie spot is always open.
     */
    private static final boolean canStake(int slot) {
       switch(slot) {
       case 0:
          return stakesA[1] == 0;
       case 1:
          return stakesA[0] == 0;
       case 2:
          return true;
       default:
          return true;
       }
    }

    private static final int sumStakesB() {
       int sum = 0;

       for(int index = 0; index < 3; ++index) {
          sum += stakesB[index];
       }

       return sum;
    }

    /**
     * Flies each nonzero stake in from side 1 to targets 0-2; spawnStakesB below does the same
     * from side 2 to targets 3-5.
     */
    private void spawnStakesA() {
       for(int index = 0; index < 3; ++index) {
          if (stakesA[index] > 0) {
             spawnStakes(0 + index, 1, stakesA[index], true);
          }
       }

    }

    private void spawnStakesB() {
       for(int index = 0; index < 3; ++index) {
          if (stakesB[index] > 0) {
             spawnStakes(3 + index, 2, stakesB[index], true);
          }
       }

    }

    /**
     * Entered only from phase 0, which only onStart sets, so this runs once per level before the
     * first round.
     */
    private final void beginBetting() {
       startPending = true;
       setMinBet(0);
       setBetAmount(betStep, true);
       phase = 1;
    }

    /**
     * Phase 1 starts a round with no stakes left over. The repeat-bet path skips it and enters
     * phase 2 directly.
     */
    private final void beginRound() {
       clearAllStakes();
       betOpen = false;
       phase = 2;
       clearChips();
    }

    /**
     * If the stakesA kept from the last round still fit the credits, they are replayed as the bet
     * and the round goes to phase 4. Otherwise, or when none remain, the betting controls open in
     * phase 3 with the cursor on spot 0.
     */
    private final void placeBets() {
       clearStakesB();
       cancelAnimation();
       betOpen = true;
       playerWon = false;
       handsTied = false;
       skipCheck = false;
       doubleOffered = false;
       int credits = this.getCredits(true);
       if (PuzzleLevel.sumStakesA() > credits) {
          setBetAmount(0, true);
          clearAllStakes();
       }

       if (PuzzleLevel.sumStakesA() == 0) {
          setControlCommands(9, 8, 13, 14, 21);
          setControlsVisible(true);
          setShowControls(true);
          phase = 3;
          maxSlotIndex = 3;
          selectedIndex = 0;
          setBetAmount(0, true);
       } else {
          spawnStakesA();
          phase = 4;
       }

    }

    private final void adjustBets() {
       // The bet amount works as an editor for the selected spot; it is compared at the end to
       // decide whether the chip stacks need redrawing.
       int previousBet = getBetAmount(true);
       // Confirming with some stake moves on to phase 4, but the rest of this method still runs in
       // the same frame.
       if (updateBet() && PuzzleLevel.sumStakesA() > 0) {
          phase = 4;
       }

       // Moving the selection loads that spot's stake into the bet amount, and staying on it
       // writes the edited amount back. On a closed spot the edit is undone.
       if (canStake(selectedIndex)) {
          if (selectedIndex != prevSelectedIndex) {
             setBetAmount(stakesA[selectedIndex], true);
          } else {
             stakesA[selectedIndex] = getBetAmount(true);
          }
       } else {
          setBetAmount(previousBet, true);
       }

       // Caps the total at the max bet. Example: a max of 100 with spots holding 60 and 50 lowers
       // the bet amount by 10.
       if (PuzzleLevel.sumStakesA() > this.getMaxBet(true)) {
          setBetAmount(this.getBetAmount(true) - (PuzzleLevel.sumStakesA() - this.getMaxBet(true)), true);
       }

       // Rebuilds all three stacks without the fly-in, so the chips match the stakes at once.
       if (previousBet != this.getBetAmount(true)) {
          for(int index = 0; index <= 2; ++index) {
             PuzzleLevel.respawnStakes(index, stakesA[index - 0]);
          }
       }

    }

    /**
     * Locks in the stakes. In playerMode it also counts the round and places the other side's
     * single stake, then passes both sides' totals to adjustCredits before the deal.
     */
    private final void commitBets() {
       setControlCommands(30, 30, 30, 30, 30);
       setControlsVisible(true);
       setShowControls(false);
       setBetAmount(PuzzleLevel.sumStakesA(), true);
       if (playerMode) {
          ++roundNumber;
       }

       if (playerMode) {
          // When the true side is ahead, the stake scales with the rounds left, rounded down to a
          // betStep multiple. Example: betStep 10, 10 rounds, round 6 gives roundsLeft 4, then
          // min(max bet, 100/4 = 25) = 25, which rounds down to 20.
          int stake = betStep;
          if (this.getCredits(true) > this.getCredits(false)) {
             int roundsLeft = Math.max(totalRounds - roundNumber, 1);
             int limited = Math.min(this.getMaxBet(false), stake * 10 / roundsLeft);
             stake = limited - limited % betStep;
          }

          // Rolls 0-9 (10%) pick the tie spot, 10-54 (45%) spot 0, and 55-99 (45%) spot 1.
          int roll = random.nextInt(100);
          if (roll < 10) {
             stakesB[2] = stake;
          } else if (roll < 55) {
             stakesB[0] = stake;
          } else {
             stakesB[1] = stake;
          }

          spawnStakesB();
          setBetAmount(PuzzleLevel.sumStakesB(), false);
       }

       adjustCredits(PuzzleLevel.sumStakesA(), true);
       adjustCredits(PuzzleLevel.sumStakesB(), false);
       phase = 5;
    }

    private final void waitFrame() {
       phase = 6;
    }

    /**
     * Gives each round a fresh shuffled deck, built from deckCount by initDeck, so hands never
     * carry cards over.
     */
    private final void prepareDeck() {
       roundIndex = 1;
       clearHands();
       initDeck(0, deckCount);
       shuffleDeck();
       phase = 7;
    }

    /**
     * Sets up one deal: it draws the card and starts a blocking, locked deal animation. Phase 34
     * waits for it, phase 35 places the card, and jumpPhase 7 returns to resolveRound. A higher
     * card index gives a higher layer, so later cards draw on top.
     */
    private final void queueDeal(boolean isPlayer, int cardIndex) {
       int sequence;
       int spriteType;
       int owner;
       int layer;
       if (isPlayer) {
          sequence = playerSequences[cardIndex];
          spriteType = 2;
          owner = 2;
          layer = 1536 + cardIndex;
       } else {
          sequence = bankerSequences[cardIndex];
          spriteType = 1;
          owner = 1;
          layer = 1536 + cardIndex;
       }

       pendingCard = nextCard();
       // Example: hand 1 (owner 2), card 1 gives (2 << 16) | 1 = 131073.
       pendingSlot = packCard(owner, cardIndex);
       pendingEntity = allocEntity(1, layer, sequence, 0, 0, 0, spriteType, 1, 1, 0, pendingSlot, 0, false, true, true, 0);
       phase = 34;
       nextPhase = 35;
       jumpPhase = 7;
    }

    /**
     * Offers at most one double per round, only in mode 1, and only when the true side's credits
     * cover its current stakes again. When it returns false the caller deals the card at once.
     */
    private boolean offerDouble() {
       if (mode == 1 && !doubleOffered && this.getCredits(true) >= PuzzleLevel.sumStakesA()) {
          doubleOffered = true;
          setControlCommands(20, 22, 30, 30, 30);
          setControlsVisible(true);
          setShowControls(true);
          phase = 9;
          phaseIfSecond = 10;
          phaseIfFirst = 7;
          nextPhase = 7;
          this.showPopup(messageLines2[0], 0, -1, GameScreen.getPlayAreaHeight() / 6, false);
          return true;
       } else {
          return false;
       }
    }

    /**
     * Side 1 doubles stakesA on targets 0-2 and side 2 doubles stakesB on targets 3-5. Each spot's
     * stake goes to adjustCredits once more before doubling; its chips fly back to that side and
     * the doubled stack flies in. Spots at zero only reset their badge.
     */
    private void doubleStakes(int side) {
       int first = 0;
       int last = 2;
       int[] stakes = side == 1 ? stakesA : stakesB;
       int offset = side == 1 ? 0 : 3;

       for(int index = first; index <= last; ++index) {
          adjustCredits(stakes[index], side == 1);
          stakes[index] *= 2;
          sendStakesOff(offset + index, side);
          spawnStakes(offset + index, side, stakes[index], true);
       }

       if (side == 1) {
          setBetAmount(PuzzleLevel.sumStakesA(), true);
       } else {
          setBetAmount(PuzzleLevel.sumStakesB(), false);
       }

    }

    /**
     * The other side doubles when its larger stake backs the hand that currently leads: more on
     * spot 0 with hand 1 ahead, or not more on spot 0 with hand 1 not ahead. It also needs credits
     * that cover its stakes again.
     */
    private boolean opponentDoubles() {
       boolean firstStakeHigher = stakesB[0] > stakesB[1];
       boolean firstHandAhead = handTotal(1) > handTotal(0);
       return firstStakeHigher == firstHandAhead && this.getCredits(false) >= PuzzleLevel.sumStakesB();
    }

    /**
     * Deals two cards to each hand by alternating, using the counts to decide which hand is next.
     * After that it applies the third-card rules: the player draws on 0-5 unless either hand has a
     * natural 8 or 9. If the player stands, the banker draws on 0-5. Each draw first offers the
     * double-down choice through offerDouble.
     */
    private final void resolveRound() {
       int playerCount = cardCount(1);
       int bankerCount = cardCount(0);
       boolean sameCount = playerCount == bankerCount;
       // Trace from empty hands: counts (0,0) deal hand 1 card 0, (1,0) hand 0 card 0, (1,1) hand
       // 1 card 1, and (2,1) hand 0 card 1; at (2,2) the drawing rules apply.
       if (sameCount && playerCount < 2) {
          // On a tie in counts the player receives next. sameCount is passed as isPlayer, so true
          // here selects the player branch of queueDeal.
          queueDeal(sameCount, playerCount);
       } else if (!sameCount && bankerCount < 2) {
          queueDeal(sameCount, bankerCount);
       } else {
          int playerTotal = handTotal(1);
          int bankerTotal = handTotal(0);
          if (playerCount == 2) {
             if (playerTotal < 8 && bankerTotal < 8) {
                if (playerTotal <= 5) {
                   if (!offerDouble()) {
                      queueDeal(true, playerCount);
                   }
                } else if (bankerTotal <= 5 && bankerCount == 2) {
                   if (!offerDouble()) {
                      queueDeal(false, bankerCount);
                   }
                } else {
                   phase = 18;
                }
             } else {
                phase = 18;
             }
          } else if (bankerCount == 2) {
             // the other hand's third card decides whether this hand draws
             int thirdRank = Math.min(getRank(handCards[1][2]), 10);
             if ((thirdRank != 2 && thirdRank != 3 || bankerTotal > 4) && (thirdRank != 4 && thirdRank != 5 || bankerTotal > 5) && (thirdRank != 6 && thirdRank != 7 || bankerTotal > 6) && (thirdRank != 8 || bankerTotal > 2) && (thirdRank != 9 && thirdRank != 10 && thirdRank != 1 || bankerTotal > 3)) {
                phase = 18;
             } else if (!offerDouble()) {
                queueDeal(false, bankerCount);
             }
          } else {
             phase = 18;
          }

       }
    }

    /**
     * Settles the round. A hand 1 win pays spot 0 double, a tie pays spot 2 eight times, and a
     * hand 0 win pays spot 1 double. On a tie, stakes on spots 0 and 1 are not paid back and go to
     * side 0 in checkRetry.
     */
    private final void tallyPayout() {
       playerWon = false;
       handsTied = false;
       payoutA = 0;
       payoutB = 0;
       // Resets every dealt card's back sprite to frame 0 before the result is shown.
       setCardFrames(1, true);
       setCardFrames(0, true);
       handsTied = PuzzleLevel.isTie();
       playerWon = PuzzleLevel.isPlayerWin();
       if (playerWon) {
          winningSlot = 0;
          payoutA = stakesA[winningSlot] * 2;
          payoutB = stakesB[winningSlot] * 2;
          if (playerMode && payoutA > 0) {
             this.showMessage(messageLines2[3]);
          }
       } else if (handsTied) {
          winningSlot = 2;
          payoutA = stakesA[winningSlot] * 8;
          payoutB = stakesB[winningSlot] * 8;
          if (playerMode && payoutA > 0) {
             this.showMessage(messageLines2[2]);
          }
       } else {
          winningSlot = 1;
          payoutA = stakesA[winningSlot] * 2;
          payoutB = stakesB[winningSlot] * 2;
          if (playerMode && payoutA > 0) {
             this.showMessage(messageLines2[1]);
          }
       }

       // Only the profit flies in from side 0 to the winnings pile (target + 6), because the stake
       // is already on the table. Example: a tie stake of 10 pays 80, so a 70 pile spawns at
       // target 8.
       if (payoutA > 0) {
          int target = 0 + winningSlot + 6;
          startCreditAnimation(payoutA, true, true);
          spawnStakes(target, 0, payoutA - stakesA[winningSlot], true);
       }

       if (payoutB > 0) {
          int target = 3 + winningSlot + 6;
          startCreditAnimation(payoutB, false, payoutA <= 0);
          spawnStakes(target, 0, payoutB - stakesB[winningSlot], true);
       }

       setControlCommands(30, 30, 30, 15, 10);
       setControlsVisible(true);
       setShowControls(true);
       phase = 19;
    }

    /**
     * Waits for fire, which keeps stakesA for a repeat bet, or down, which clears them so the next
     * round opens the betting controls. Either key sends every chip away and moves to phase 38.
     */
    private final void checkRetry() {
       boolean forced = false;
       if (touchActive && downKeyDown) {
          clearAllStakes();
       }

       if (touchActive && (fireKeyDown || downKeyDown) || forced) {
          setControlCommands(30, 30, 30, 30, 30);
          setControlsVisible(true);
          setShowControls(true);

          // The winning spot's chips, winnings pile included, return to side 1 or side 2; all
          // other spots go to side 0.
          for(int target = 0; target <= 2; ++target) {
             int side = 0;
             if (winningSlot == target - 0) {
                side = 1;
             }

             sendStakesOff(target, side);
          }

          for(int target = 3; target <= 5; ++target) {
             int side = 0;
             if (winningSlot == target - 3) {
                side = 2;
             }

             sendStakesOff(target, side);
          }

          phase = 38;
       }

    }

    /**
     * Undoes the doubling so the next round starts from the original stakes. It then replaces each
     * dealt card with a timed clear-away animation, waits for the blocking ones in phase 34, and
     * continues to 39. pass only reaches 0 and 1, so the readCardAnchor branch is never taken.
     */
    private final void clearAwayCards() {
       // Phase 1 is the fallback: if no card entity is found, the next frame runs beginRound,
       // which clears the stakes. Once a card is found, the path goes 34, 39, 34 and then 2, which
       // keeps stakesA.
       phase = 1;
       if (stakesDoubled) {
          for(int index = 0; index <= 2; ++index) {
             stakesA[index] /= 2;
          }

          stakesDoubled = false;
       }

       for(int pass = 0; pass < 2; ++pass) {
          int hand = pass == 0 ? 1 : 0;
          int owner = pass == 0 ? 2 : 1;

          for(int card = 0; card < cardCount(hand); ++card) {
             boolean found = false;
             int layer = 0;
             int posX = 0;
             int posY = 0;
             resetCursor();

             int entity;
             // Each dealt card has a back and a face entity from dealCard, sharing one slot. Both
             // are freed, and a single 200 ms reversed icon effect replaces them at the last
             // match's position and layer.
             while((entity = findNext(packCard(owner, card))) != -1) {
                found = true;
                posX = skipCheck || pass != 2 || card != 1 ? entities[entity][3] : readCardAnchor(hand, card, true);
                posY = skipCheck || pass != 2 || card != 1 ? entities[entity][4] : readCardAnchor(hand, card, false);
                layer = getLayer(entity);
                freeEntity(entity);
             }

             if (found) {
                allocEntity(1, layer, 0, 0, posX, posY, 7, 2, 1, 200, packCard(owner, card), 0, true, false, true, 0);
                phase = 34;
                nextPhase = 39;
             }
          }
       }

    }

    /**
     * Plays each hand's deal animation backward over 300 ms from frame offset 2. The entities are
     * unlocked, so tickEntities frees them after one run. Phase 34 waits for them, and phase 2
     * then opens the next round without beginRound.
     */
    private final void collectCards() {
        for (int team = 0; team < 2; ++team) {
           int[] sequences;
           int base;
           int spriteType;
           int hand;
           int owner;
            switch (team) {
               case 0: {
                  sequences = playerSequences;
                  base = 1536;
                  spriteType = 2;
                  hand = 1;
                  owner = 2;
                  break;
               }
               default: {
                  sequences = bankerSequences;
                  base = 1536;
                  spriteType = 1;
                  hand = 0;
                  owner = 1;
               }
            }
            for (int i = 0; i < cardCount(hand); ++i) {
               PuzzleLevel.allocEntity(1, base + i, sequences[i], 0, 0, 0, spriteType, 2, 1, 300, packCard(owner, i), 2, true, false, true, 0);
            }
        }
        PuzzleLevel.phase = 34;
        PuzzleLevel.nextPhase = 2;
    }

    /**
     * The face frame is suit*13 + rank - 1; suit 2, rank 5 gives 30. Both entities are timed with
     * duration 0 and loops 0, so the first tick moves them to state 4. Because they are locked
     * they stay drawn at their stored frame (play mode 4) until clearAwayCards frees them.
     */
    private static void dealCard(int hand, int cardIndex, int entity, int slot, int card, int flags) {
       int posX = readCardAnchor(hand, cardIndex, true);
       int posY = readCardAnchor(hand, cardIndex, false);
       allocEntity(1, getLayer(entity), 0, 0, posX, posY, 4, 4, 0, 0, slot, 0, true, true, false, flags);
       allocEntity(2, getLayer(entity), 0, getSuit(card) * 13 + getRank(card) - 1, posX, posY, 5, 4, 0, 0, slot, 0, true, true, false, flags);
    }

    /**
     * Touches only the card-back entities (sprite type 4) of each card, giving frame 0 when reset
     * is true and frame 1 otherwise.
     */
    private static void setCardFrames(int hand, boolean reset) {
       int count = cardCount(hand);
       int owner = hand == 1 ? 2 : 1;

        for (int index = 0; index < count; ++index) {
            int slot = packCard(owner, index);
            int entity;
            PuzzleLevel.resetCursor();
            while ((entity = PuzzleLevel.findNext(slot)) != -1) {
                if (PuzzleLevel.getSpriteType(entity) != 4) continue;
                if (reset) {
                    PuzzleLevel.setFrame(entity, 0);
                    continue;
                }
                PuzzleLevel.setFrame(entity, 1);
            }
        }
    }

    private static boolean isPlayerWin() {
       return handTotal(1) > handTotal(0);
    }

    private static boolean isTie() {
       return handTotal(1) == handTotal(0);
    }

    /**
     * Owner in the high 16 bits, card index in the low 16: packCard(1, 2) = 65538. Phase 35 and
     * clearAwayCards split it the same way.
     */
    private static int packCard(int owner, int index) {
       return owner << 16 & -65536 | index & '\uffff';
    }

    /**
     * Each hint id goes to showHintOnce, on the true side's turn only, in phases 1, 2 and 9.
     */
    private static final void showHints() {
       if (playerTurn) {
          switch(phase) {
          case 1:
             GameScreen3.showHintOnce(52);
             break;
          case 2:
             GameScreen3.showHintOnce(54);
             break;
          case 9:
             GameScreen3.showHintOnce(53);
          }
       }

    }

    private static final int getState(int entity) {
       return entities[entity][0];
    }

    private static final int getSlot(int entity) {
       return entities[entity][12];
    }

    private static final int getSpriteType(int entity) {
       return entities[entity][7];
    }

    private static final int getProgress(int entity) {
       return entities[entity][5];
    }

    private static final int getDuration(int entity) {
       return entities[entity][6];
    }

    private static final void setState(int entity, int state) {
       entities[entity][0] = state;
    }

    /**
     * Progress is floored at 0; tickEntities caps it at the duration.
     */
    private static final void setProgress(int entity, int progress) {
       entities[entity][5] = Math.max(0, progress);
    }

    /**
     * Clamps into the sprite's frame range, so a type without a sprite cannot be used here.
     */
    private static final void setFrame(int entity, int frame) {
       entities[entity][2] = Math.max(0, Math.min(frame, getSpriteFor(entities[entity][7]).getFrameCount() - 1));
    }

    private static final boolean isFree(int entity) {
       return getState(entity) == 5;
    }

    private static final boolean isTimed(int entity) {
       return entities[entity][10] == 1;
    }

    private static final boolean isLocked(int entity) {
       return entities[entity][11] == 1;
    }

    /**
     * Sprite types 1, 2, 4, 5, 7 and 8 have sprites; any other type gives null. The sprite object
     * is shared by every entity of that type.
     */
    private static Sprite getSpriteFor(int type) {
       Sprite sprite = null;
       switch(type) {
       case 1:
          sprite = bankerDealSprite;
          break;
       case 2:
          sprite = playerDealSprite;
          break;
       case 4:
          sprite = cardSprite;
          break;
       case 5:
          sprite = cardFaceSprite;
          break;
       case 7:
          sprite = iconSprite;
          break;
       case 8:
          sprite = buttonSprite2;
       }

       return sprite;
    }

    /**
     * Returns true while any entity that is both live and blocking remains. Phase 34 waits on this
     * before moving to nextPhase.
     */
    private static final boolean hasPending() {
       return (activeLo & blockingLo) != 0 || (activeHi & blockingHi) != 0;
    }

    /**
     * Indices below 32 use the Lo word; others use Hi shifted by 32, so index 40 is bit 8 of Hi.
     * The same split holds for the three methods below.
     */
    private static final void setBlocking(int bit) {
       if (bit < 32) {
          blockingLo |= 1 << bit;
       } else {
          blockingHi |= 1 << bit - 32;
       }

    }

    private static final void clearBlocking(int bit) {
       if (bit < 32) {
          blockingLo &= ~(1 << bit);
       } else {
          blockingHi &= ~(1 << bit - 32);
       }

    }

    private static final void setActive(int bit) {
       if (bit < 32) {
          activeLo |= 1 << bit;
       } else {
          activeHi |= 1 << bit - 32;
       }

    }

    private static final void clearActive(int bit) {
       if (bit < 32) {
          activeLo &= ~(1 << bit);
       } else {
          activeHi &= ~(1 << bit - 32);
       }

    }

    private static final void resetCursor() {
       scanCursor = 0;
    }

    /**
     * Scans on from scanCursor and leaves the cursor just past the match, so repeated calls after
     * resetCursor list every live entity with the slot. Freeing the match is fine, since the
     * cursor has already passed it. Returns -1 once all 100 have been scanned.
     */
    private static final int findNext(int slot) {
       int found = -1;

       while(scanCursor < 100) {
          if (!isFree(scanCursor) && getSlot(scanCursor) == slot) {
             found = scanCursor++;
             break;
          }

          ++scanCursor;
       }

       return found;
    }

    /**
     * Play mode 2 runs backward, so its shared sprite starts on the last frame; every other mode
     * starts on frame 0.
     */
    private static final void resetSpriteFrame(int entity) {
       int[] data = entities[entity];
       int type = data[7];
       if (data[8] == 2) {
          getSpriteFor(type).setFrame(getSpriteFor(type).getFrameCount() - 1);
       } else {
          getSpriteFor(type).setFrame(0);
       }

    }

    /**
     * Takes the first free entity (state 5) and fills all 16 fields. Returns -1 when all 100 are
     * in use, and then nothing is written or started. Callers that store the result, such as
     * queueDeal, must tolerate -1.
     */
    private static final int allocEntity(int state, int layer, int sequence, int frame, int posX, int posY, int spriteType, int playMode, int loops, int duration, int slot, int frameOffset, boolean timed, boolean locked, boolean blocking, int flags) {
       int found = -1;

       int index;
       for(index = 0; index < entities.length; ++index) {
          if (isFree(index)) {
             found = index;
             break;
          }
       }

       if (found != -1) {
          entities[index][13] = layer;
          entities[index][0] = state;
          entities[index][1] = sequence;
          entities[index][2] = frame;
          entities[index][3] = posX;
          entities[index][4] = posY;
          entities[index][5] = 0;
          entities[index][6] = duration;
          entities[index][7] = spriteType;
          entities[index][8] = playMode;
          entities[index][9] = loops;
          entities[index][10] = timed ? 1 : 0;
          entities[index][11] = locked ? 1 : 0;
          entities[index][12] = slot;
          entities[index][14] = frameOffset;
          entities[index][15] = flags;
          setActive(index);
          if (blocking) {
             setBlocking(index);
          } else {
             clearBlocking(index);
          }

          // Sets the animation on the shared sprite of that type. For timed entities drawEntities
          // resets it and recomputes the frame on each paint.
          if (timed) {
             getSpriteFor(spriteType).setAnimation(sequence, 0, false);
          } else if (loops > -1) {
             getSpriteFor(spriteType).setAnimation(sequence, loops, false);
          } else {
             getSpriteFor(spriteType).setAnimation(sequence, 1, false);
          }

          if (frame != 0) {
             getSpriteFor(spriteType).setFrame(Math.min(Math.max(0, frame), getSpriteFor(spriteType).getFrameCount() - 1));
          } else {
             resetSpriteFrame(index);
          }
       }

       return found;
    }

    /**
     * Frees all 100 entities and clears both masks, so hasPending is false afterwards.
     */
    public static final void cancelAnimation() {
       for(int entity = 0; entity < 100; ++entity) {
          freeEntity(entity);
       }

       blockingLo = (blockingHi = 0);
    }

    /**
     * The active bit is only cleared when the entity was live, so freeing twice has no effect.
     */
    private static final void freeEntity(int entity) {
       if (!isFree(entity)) {
          setState(entity, 5);
          clearActive(entity);
       }

    }

    /**
     * A free entity reports the base layer 1536, which queueDeal also uses for card 0.
     */
    private static final int getLayer(int entity) {
       int layer = 1536;
       if (!isFree(entity)) {
          layer = entities[entity][13];
       }

       return layer;
    }

    /**
     * Advances only live entities (state 1). When an entity ends, a locked one is kept in state 4
     * and drawn but stops counting for hasPending; an unlocked one is freed.
     */
    private static final void tickEntities(int delta) {
       for(int entity = 0; entity < 100; ++entity) {
          int[] data = entities[entity];
          if (getState(entity) == 1) {
             if (isTimed(entity)) {
                // Example: duration 200, progress 150 and delta 80 cap progress at 200, which ends
                // one loop; loops 1 becomes 0 and the entity ends, while loops 3 becomes 2 and the
                // loop restarts from 0.
                setProgress(entity, Math.min(getDuration(entity), getProgress(entity) + delta));
                if (getProgress(entity) == getDuration(entity)) {
                   if (data[9] == -1) {
                      setProgress(entity, 0);
                      resetSpriteFrame(entity);
                   } else {
                      data[9] = Math.max(0, data[9] - 1);
                      if (data[9] == 0) {
                         setState(entity, 4);
                         if (!isLocked(entity)) {
                            freeEntity(entity);
                         } else {
                            clearActive(entity);
                         }
                      } else {
                         setProgress(entity, 0);
                         resetSpriteFrame(entity);
                      }
                   }
                }
             } else {
                // An untimed entity follows its shared sprite's own clock and ends when that
                // sprite reports finished.
                Sprite sprite = getSpriteFor(getSpriteType(entity));
                sprite.update(delta);
                if (sprite.isFinished()) {
                   if (data[9] == -1) {
                      resetSpriteFrame(entity);
                   } else {
                      setState(entity, 4);
                      if (!isLocked(entity)) {
                         freeEntity(entity);
                      } else {
                         clearActive(entity);
                      }
                   }
                }
             }
          }
       }

    }

    /**
     * Paints live and kept entities in ascending layer order; free rows are skipped but still take
     * a place in the sort.
     */
    private static final void drawEntities(Graphics graphics) {
       buildDrawOrder();

       for(int order = 0; order < 100; ++order) {
          int entity = drawOrder[2 * order + 1];
          int[] data = entities[entity];
          if (!isFree(entity)) {
             Sprite sprite = getSpriteFor(getSpriteType(entity));
             int frame = 0;
             if (isTimed(entity)) {
                sprite.setAnimation(data[1], 0, false);
                frame = 0;
                // Timed entities map progress to a frame, unless they are in play mode 4 or state
                // 2, which hold data[2]. Forward example: 8 frames, offset 0, 100 of 200 ms gives
                // frame 4, clamped to 7 at most.
                if (data[8] != 4 && data[0] != 2) {
                   int progress = getProgress(entity);
                   int frames = sprite.getFrameCount() - data[14];
                   if (getDuration(entity) > 0) {
                      if (data[8] == 2) {
                         // Backward example: 5 frames at 100 of 200 ms gives -(4*100/200) + 4 = 2,
                         // falling to 0 at the end.
                         frame = data[2] = Math.max(-(frames - 1) * progress / getDuration(entity) + (frames - 1), 0);
                      } else {
                         frame = data[2] = Math.min(frames * progress / getDuration(entity) + data[14], frames - 1);
                      }
                   } else if (data[8] == 2) {
                      frame = 0;
                   } else {
                      frame = frames - 1;
                   }
                } else {
                   frame = data[2];
                }

                sprite.setFrame(frame);
             }

             int drawX = data[3] + centerX;
             int drawY = data[4] + centerY;

             int flags;
             // A nonzero flags value shifts the entity right by the card height and sets a
             // transform for this one paint only, then resets it to 0 so later sprites are not
             // affected.
             if ((flags = data[15]) != 0) {
                drawX += imageOffset;
                GameScreen.getInputHandler().setFlags(flags);
             }

             sprite.draw(graphics, drawX + 0, drawY);
             if (flags != 0) {
                GameScreen.getInputHandler().setFlags(0);
             }
          }
       }

    }

    /**
     * Pairs every entity index with its layer, including free ones, and then sorts by layer.
     */
    static void buildDrawOrder() {
       int pos = 0;

       int entity;
       for(entity = 0; pos < drawOrder.length; ++entity) {
          drawOrder[pos + 0] = entities[entity][13];
          drawOrder[pos + 1] = entity;
          pos += 2;
       }

       sortPairs(drawOrder);
    }

    /**
     * Bubble sort over (key, value) pairs, keyed on even positions. It swaps only on a strictly
     * greater key, so equal layers keep their index order and lower indices draw first.
     */
    static void sortPairs(int[] pairs) {
       for(int end = pairs.length - 2; end >= 0; end -= 2) {
          for(int pos = 2; pos <= end; pos += 2) {
             if (pairs[pos - 2 + 0] > pairs[pos + 0]) {
                int key = pairs[pos - 2 + 0];
                int value = pairs[pos - 2 + 1];
                pairs[pos - 2 + 0] = pairs[pos + 0];
                pairs[pos - 2 + 1] = pairs[pos + 1];
                pairs[pos + 0] = key;
                pairs[pos + 1] = value;
             }
          }
       }

    }

    /**
     * Hand 0 reads anchors 9-11 and any other hand reads 6-8; cardIndex must stay below 3.
     */
    private static final int readCardAnchor(int hand, int cardIndex, boolean wantX) {
       int value = 0;
       int base;
       switch(hand) {
       case 0:
          base = 9;
          break;
       default:
          base = 6;
       }

       if (wantX) {
          value = positions[2 * (base + cardIndex)];
       } else {
          value = positions[2 * (base + cardIndex) + 1];
       }

       return value;
    }

    /**
     * Paint order is the fill, border, seat highlight or hand totals, chips, badges, entities and
     * then the overlay, so cards cover chips.
     */
    public void paintContent(Graphics graphics) {
       graphics.setColor(7799051);
       graphics.fillRect(0, 0, GameScreen.getCanvasWidth(), GameScreen.getPlayAreaHeight());
       drawBorder(graphics, background);
       switch(phase) {
       case 3:
          // In phase 3 the selected spot's anchor gets the background's animation 2 as a
          // highlight.
          drawSeatHighlight(graphics, 0 + selectedIndex);
         break;
       case 7:
       case 9:
       case 18:
       case 19:
       case 34:
       case 35:
       case 37:
          // Totals show during the deal and settle phases but are hidden while the table is being
          // cleared toward phase 39 or 2.
          if (nextPhase != 2 && nextPhase != 39) {
             if (cardCount(1) >= 1) {
                drawHandTotal(graphics, 1, cardCount(0) - 1);
             }

             if (cardCount(0) >= 1) {
                drawHandTotal(graphics, 0, cardCount(0) - 1);
             }
          }
       }

       drawChips(graphics);
       drawBadges(graphics);
       drawEntities(graphics);
       if (overlayShown) {
          painter.drawAt(graphics, overlayX, overlayY);
       }

    }

    /**
     * Hand 0 draws at anchor 12 and hand 1 at anchor 13, 7 pixels below the anchor; the cardIndex
     * argument does not move the text.
     */
    private static void drawHandTotal(Graphics graphics, int hand, int cardIndex) {
       int total = 0;
       int textX = 0;
       int textY = 0;
       int anchor = 0;
       switch(hand) {
       case 0:
          total = handTotal(0);
          anchor = cardIndex;
          anchor = 12;
          break;
       case 1:
          total = handTotal(1);
          anchor = cardCount(1) - 1;
          anchor = 13;
       }

       textX = positions[2 * anchor];
       textY = positions[2 * anchor + 1];
       GameScreen3.headerFont.drawString(graphics, Integer.toString(total), textX + centerX + 0, textY + centerY + 7, 20);
    }

    /**
     * Zeroes counts and cards for all handCount hands so that addCard starts again at index 0.
     */
    private static void clearHands() {
       for(int hand = 0; hand < handCount; ++hand) {
          int index;
          for(index = 0; index < 1; ++index) {
             handCardCounts[hand][index] = 0;
          }

          for(index = 0; index < maxCards; ++index) {
             handCards[hand][index] = 0;
          }
       }

    }

    private static int cardCount(int hand) {
       return handCardCounts[hand][0];
    }

    /**
     * No bounds check. A fourth card in a hand would write past maxCards entries.
     */
    private static void addCard(int hand, int card) {
       handCards[hand][handCardCounts[hand][0]++] = card;
    }

    /**
     * Example: ranks 7, 13 and 5 count as 7 + 10 + 5 = 22, giving a total of 2.
     */
    private static int handTotal(int hand) {
       int total = 0;
       int count = handCardCounts[hand][0];

       for(int index = 0; index < count; ++index) {
          total += Math.min(getRank(handCards[hand][index]), 10);
       }

       return total % 10;
    }

    /**
     * onSelect is run with steps up to this count; steps 0 and 4 load nothing.
     */
    public int getLoadStepCount() {
       return 9;
    }

    private Frame[] loadFrames(int[] ids) throws EOFException {
       Frame[] frames = new Frame[ids.length];

       for(int index = 0; index < ids.length; ++index) {
          frames[index] = new Frame(ids[index], false);
       }

       return frames;
    }

    /**
     * Step 7 reads anchors from the background, so step 1 must run before it, and step 8 supplies
     * the text used by offerDouble, tallyPayout and resetScroll. An IOException leaves that step's
     * fields unset and is not reported.
     */
    public void onSelect(int step) {
       try {
          switch(step) {
          case 1:
             background = new Sprite(this.loadFrames(frameIdsA), false);
             break;
          case 2:
             bankerDealSprite = new Sprite(this.loadFrames(frameIdsC), false);
             break;
          case 3:
             playerDealSprite = new Sprite(this.loadFrames(frameIdsB), false);
             break;
          case 4:
          default:
             break;
          case 5:
             cardFaceSprite = new Sprite(this.loadFrames(frameIdsD), false);
             break;
          case 6:
             cardSprite = new Sprite(this.loadFrames(frameIdsG), false);
             break;
          case 7:
             buttonSprite2 = new Sprite(this.loadFrames(frameIdsE), false);
             iconSprite = new Sprite(this.loadFrames(frameIdsF), false);
             chipSprite = new Sprite(this.loadFrames(frameIdsH), false);
             positions = new int[28];
             loadAnchors();
             break;
          case 8:
             messageLines2 = new String[textIds3.length][];
             labels3 = new String[labelIds3.length];

             for(int index = 0; index < textIds3.length; ++index) {
                messageLines2[index] = CardTable.wrapText(GameScreen.readString(textIds3[index]));
             }

             for(int index = 0; index < labelIds3.length; ++index) {
                labels3[index] = GameScreen.readString(labelIds3[index]);
             }
          }
       } catch (IOException e) {
       }

    }

    /**
     * Reads (write 0) or writes (write nonzero) one field of chipRecords[index]. Fields by number:
     * 0 bit 0 in use, 1 bit 1 leaving, 2 bits 2-3 side, 3 bits 4-7 target, 4 bits 8-12 stack
     * height, 5 bits 13-16 denomination index, 6 bits 17-28 timer ms. Example: target 7 is stored
     * as 7 << 4 = 112.
     */
    private static final int packBits(int index, int field, int value, int write) {
       int mask = 0;
       int shift = 0;
       switch(field) {
       case 0:
          mask = 1;
          shift = 0;
          break;
       case 1:
          mask = 1;
          shift = 1;
          break;
       case 2:
          mask = 3;
          shift = 2;
          break;
       case 3:
          mask = 15;
          shift = 4;
          break;
       case 4:
          mask = 31;
          shift = 8;
          break;
       case 5:
          mask = 15;
          shift = 13;
          break;
       case 6:
          mask = 4095;
          shift = 17;
       }

       // Values are clamped to the field width, so a stack height of 40 is stored as 31 and a
       // negative timer as 0.
       int clamped = Math.min(Math.max(value, 0), mask);
       if (write == 0) {
          return chipRecords[index] >> shift & mask;
       } else {
          chipRecords[index] = chipRecords[index] & ~(mask << shift) | (clamped & mask) << shift;
          return 0;
       }
    }

    /**
     * Breaks the amount into chips and adds one record per chip on the target, with each chip
     * stacked 4 pixels above the one before. animate starts each chip off-screen on the side's
     * edge; without it the chips sit at the anchor at once.
     */
    private static final void spawnStakes(int target, int side, int amount, boolean animate) {
       nextSlot = 0;
       int remaining = amount;
       int chip = 0;

       // Greedy split from the last chipValues entry down: each denomination takes as many chips
       // as fit, and the remainder carries to the next.
       for(int denomination = chipValues.length - 1; denomination >= 0; --denomination) {
          int count = remaining / chipValues[denomination];

          for(int n = 0; n < count; ++n) {

             // Skips records in use, checking at most 101 before writing.
             for(int tries = 101; packBits(nextSlot, 0, 0, 0) == 1 && tries != 0; --tries) {
                nextSlot = (nextSlot + 1) % 100;
             }

             packBits(nextSlot, 0, 1, 1);
             packBits(nextSlot, 1, 0, 1);
             packBits(nextSlot, 3, target, 1);
             packBits(nextSlot, 2, side, 1);
             packBits(nextSlot, 4, chip, 1);
             packBits(nextSlot, 5, denomination, 1);
             // Each chip waits 20 ms longer than the one below it, so a stack arrives bottom
             // first. Example: chip 3 starts at 560 ms.
             packBits(nextSlot, 6, animate ? 500 + 20 * chip : 0, 1);
             nextSlot = (nextSlot + 1) % 100;
             ++chip;
          }

          remaining %= chipValues[denomination];
       }

       // Only the six stake targets have badges; winnings piles (6 and up) do not.
       if (target < 6) {
          badgeAmounts[target] = amount;
       }

       // Records are regrouped by target after every spawn, so the order in chipRecords no longer
       // matches the slots found by the probe above.
       sortChips();
    }

    /**
     * Marks every resting chip on the target and on its winnings pile (target + 6) as leaving
     * toward the given side. Chips already leaving are left alone.
     */
    private static final void sendStakesOff(int target, int side) {
       int moved = 0;

       for(int index = 0; index < chipRecords.length; ++index) {
          int chipTarget = packBits(index, 3, 0, 0);
          if (packBits(index, 0, 0, 0) == 1 && (chipTarget == target || chipTarget == target + 6) && packBits(index, 1, 0, 0) == 0) {
             packBits(index, 1, 1, 1);
             packBits(index, 2, side, 1);
             // Each later chip starts 20 ms further along its path. From the 26th chip on the
             // timer clamps to 0, and tickChips removes that chip on the next tick.
             packBits(index, 6, 500 - 20 * moved, 1);
             ++moved;
          }
       }

       if (target < 6) {
          badgeAmounts[target] = 0;
       }

    }

    /**
     * Amounts for spots 0-2 are drawn left of the chip and kept on screen at x 0; those for 3-5
     * are drawn right of the chip and pulled in from the canvas's right edge.
     */
    private static final void drawBadges(Graphics graphics) {
       for(int target = 0; target < 6; ++target) {
          if (badgeAmounts[target] > 0) {
             int textX = 0;
             if (target < 3) {
                textX = Math.max(0, positions[2 * target] - (chipSprite.getWidth() >> 1) - GameScreen3.headerFont.stringWidth(Integer.toString(badgeAmounts[target])) + centerX);
             } else {
                textX = Math.min(GameScreen.getCanvasWidth() - GameScreen3.headerFont.stringWidth(Integer.toString(badgeAmounts[target])), positions[2 * target] + (chipSprite.getWidth() >> 1) + centerX);
             }

             GameScreen3.headerFont.drawString(graphics, Integer.toString(badgeAmounts[target]), textX - 0, positions[2 * target + 1] - (GameScreen3.headerFont.getHeight() >> 1) + centerY + 10, 20);
          }
       }

    }

    /**
     * Uses the background sprite's animation 2 as the highlight image at the spot's anchor.
     */
    private static final void drawSeatHighlight(Graphics graphics, int anchor) {
       int posX = positions[anchor * 2];
       int posY = positions[anchor * 2 + 1];
       background.setAnimation(2, 0, false);
       background.draw(graphics, posX + centerX + 0, posY + centerY + 0);
    }

    /**
     * Each chip moves in a straight line between its anchor and a side's edge as its timer counts
     * down from 500 to 0.
     */
    private static final void drawChips(Graphics graphics) {
       int width = GameScreen.getCanvasWidth();
       int height = GameScreen.getPlayAreaHeight();

       for(int index = 0; index < chipRecords.length; ++index) {
          if (packBits(index, 0, 0, 0) == 1) {
             int target = packBits(index, 3, 0, 0);
             boolean isWinnings = target >= 6;
             int anchor = target % 6;
             int startX = 0;
             int startY = 0;
             int drawX = 0;
             int drawY = 0;
             startX = positions[2 * anchor];
             startY = positions[2 * anchor + 1];
             // Winnings piles sit half a chip left of the anchor and half a chip plus 4 pixels
             // above it.
             if (isWinnings) {
                startX -= chipSprite.getWidth() >> 1;
                startY -= (chipSprite.getHeight() >> 1) + 4;
             }

             startY -= packBits(index, 4, 0, 0) * 4;
             int side = packBits(index, 2, 0, 0);
             // Side 2 uses the right edge and other sides the horizontal middle. Side 0 sits two
             // chips above the top and the others two chips below the bottom.
             int endX = side == 2 ? width : width >> 1;
             int endY = side == 0 ? -2 * chipSprite.getHeight() : height + 2 * chipSprite.getHeight();
             // A leaving chip swaps its endpoints, so it moves from the anchor out to the edge.
             if (packBits(index, 1, 0, 0) == 1) {
                int swapX = startX;
                startX = endX;
                endX = swapX;
                int swapY = startY;
                startY = endY;
                endY = swapY;
             }

             // Example: start x 100, end x 240, timer 250 gives 140*250/500 = 70, so the chip is
             // drawn at 240 - 70 = 170, halfway in.
             drawX = Math.abs(startX - endX) * (500 - Math.min(packBits(index, 6, 0, 0), 500)) / 500;
             if (endX <= startX) {
                drawX += endX;
             } else {
                drawX = endX - drawX;
             }

             drawY = Math.abs(startY - endY) * (500 - packBits(index, 6, 0, 0)) / 500;
             if (endY <= startY) {
                drawY += endY;
             } else {
                drawY = endY - drawY;
             }

             chipSprite.setFrame(packBits(index, 5, 0, 0));
             chipSprite.draw(graphics, drawX + centerX - 0, drawY + centerY - 0);
          }
       }

    }

    private static final void clearBadges() {
       for(int target = 0; target < 6; ++target) {
          badgeAmounts[target] = 0;
       }

    }

    /**
     * Counts each chip's timer down by delta; a leaving chip is freed once its timer reaches 0,
     * while arrived chips stay.
     */
    private static final void tickChips(int delta) {
       for(int index = 0; index < chipRecords.length; ++index) {
          if (packBits(index, 0, 0, 0) == 1) {
             int remaining = packBits(index, 6, 0, 0);
             if (remaining == 0) {
                if (packBits(index, 1, 0, 0) == 1) {
                   packBits(index, 0, 0, 1);
                }
             } else {
                packBits(index, 6, Math.max(remaining - delta, 0), 1);
             }
          }
       }

    }

    /**
     * Replaces the resting chips on one target (not its winnings pile, not chips already leaving)
     * with a stack already in place; used while the bet is being edited.
     */
    private static final void respawnStakes(int target, int amount) {
       for(int index = 0; index < chipRecords.length; ++index) {
          if (packBits(index, 0, 0, 0) == 1 && packBits(index, 3, 0, 0) == target && packBits(index, 1, 0, 0) == 0) {
             packBits(index, 0, 0, 1);
          }
       }

       nextSlot = 0;
       spawnStakes(target, 0, amount, false);
    }

    /**
     * Clears the in-use bit of every record and zeroes all badges; the other bits are left as they
     * are.
     */
    private static final void clearChips() {
       for(int index = 0; index < chipRecords.length; ++index) {
          packBits(index, 0, 0, 1);
       }

       nextSlot = 0;
       clearBadges();
    }

    /**
     * Rebuilds chipRecords grouped by target, in the order 11, 5, 10, 4, down to 6, 0, so
     * drawChips paints each stake over its winnings. Records whose target is 12-15 are not
     * copied, and the freed tail is filled with zeros, which are free records.
     */
    private static void sortChips() {
       int length = chipRecords.length;
       int[] sorted = new int[length];
       int filled = 0;

       for(int anchor = 5; anchor >= 0; --anchor) {
          for(int group = 1; group >= 0; --group) {
             int target = anchor + group * 6;

             for(int index = 0; index < length; ++index) {
                if (packBits(index, 3, 0, 0) == target) {
                   sorted[filled++] = chipRecords[index];
                }
             }
          }
       }

       for(int index = 0; index < length; ++index) {
          chipRecords[index] = sorted[index];
       }

    }

    /**
     * Reads the 14 anchors from the background's animation 0 after a reset, so positions match its
     * first frame.
     */
    private static final void loadAnchors() {
       background.setAnimation(0, 0, false);
       background.reset();

       for(int index = 0; index < 14; ++index) {
          Anchor anchor = background.getAnchor(index);
          positions[2 * index] = anchor.getX();
          positions[2 * index + 1] = anchor.getY();
       }

    }

    /**
     * Restarts the panel's scroll and time and sets the title from labels3, so load step 8 must
     * have run first.
     */
    public void resetScroll() {
       panelTime = (scrollOffset = 0);
       if (screen == null) {
          screen = new Painter();
       }

       String title = labels3[0];
       screen.setPadding(1, 1, 0);
       screen.setItem(0, 1, title, (Image[])null, 0);
       initScrollPanel(false);
       screen.setSize(panelWidth, panelHeight);
       screen.setCentered(2);
       screen.setFonts(GameScreen3.buttonFont, GameScreen3.buttonFont, GameScreen3.buttonFont);
    }

    /**
     * Paints the panel frame and then the painter built by resetScroll at the panel's position.
     */
    public final void paintOverlay(Graphics graphics) {
       paintPanel(graphics, 16777215);
       screen.drawAt(graphics, panelX, panelY);
    }

    public void onEvent(int event) {
    }
}
