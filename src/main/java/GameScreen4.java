/*
 * Runs a slot machine with three variants, chosen by gameType through onAction and drawn and
 * advanced once per frame. onSelect loads sprites and strings in numbered steps, and onStart
 * resets bets, lines and the board. update then calls handleInput and tickState, which move the
 * integer stage in m_inputState through spin, reveal, hold, collect and double stages, always by
 * way of transitionState. evaluateBoard deals weighted symbols line by line through
 * spinAndScoreLine, grades each line with gradeLine and sums the prize multipliers times the
 * per-line bet. All state is static and shared with inherited fields such as playerTurn, betStep
 * and the credit calls; in playerMode a computer side takes alternate turns, handed over by
 * completeBet. paintContent and paintOverlay draw the board and the pay table from this same
 * state.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class GameScreen4 extends CardTable {
	/**
	 * 1 marks a fresh spin, which chargeBet charges for; 2 marks a respin after holds, which
	 * chargeBet lets through without charging.
	 */
	private static int m_spinningState = 0;
	/**
	 * Current stage, written only at the end of transitionState; stage 5 is bet editing, stage 6
	 * the hold choice, stage 7 the collect-or-double choice, stage 8 the double game and stage 9
	 * the end of the match.
	 */
	private static int m_inputState = 0;
	/**
	 * Milliseconds that stage 4 lasts before the round is closed.
	 */
	private static int m_reelSpinTime = 200;
	/**
	 * Idle time before the computer side spins; transitionState sets it to 3500 ms after a win and
	 * 1000 ms otherwise.
	 */
	private static int m_lockTime = 3000;
	/**
	 * Milliseconds spent in the current stage; transitionState resets it to zero, and the double
	 * game also resets or jumps it.
	 */
	private static int m_stateDelta;
	private static int m_timedKey = 0;
	private static int gameType;
	private static int m_startBet = 0;
	private static int m_betAmount; // bet per line
	/**
	 * Counts winning lines in the six-line variant only.
	 */
	private static int m_splitLineWins;
	private static boolean m_hasWon;
	private static boolean m_bonusRun;
	private static int m_wonLines;
	/**
	 * Round win: the sum of the line multipliers times the per-line bet, then times m_bonusType +
	 * 1 in variant 1, and doubled on each won double.
	 */
	private static int m_caughtPrize;
	/**
	 * In variant 1, set once the bonus multiplier has been picked; until then the reels keep
	 * spinning and the board is not evaluated.
	 */
	private static boolean m_multiplierPicked;
	/**
	 * Index of the picked multiplier; evaluateBoard multiplies the prize by this value plus one.
	 */
	private static int m_bonusType = 1;
	/**
	 * Wait in milliseconds, 1000 to 2999, before the computer side picks a multiplier.
	 */
	private static int m_multiDelay;
	private static int m_multiChoice;
	/**
	 * Set when fire is pressed during the computer's turn, so its timed waits end early; entering
	 * stage 4 clears it.
	 */
	private static boolean m_skipWait;
	private static boolean showLines = true;
	/**
	 * Hidden outcome of the double game: true means a right-key guess wins and false means a
	 * left-key guess wins.
	 */
	private static boolean m_doubleResult;
	private static boolean m_doubleIsUp;
	private static boolean m_doubleEnded;
	private static int m_tickCount;
	/**
	 * The first m_numActiveLines entries are true; setActiveLines keeps this in step.
	 */
	private static boolean[] m_activeLines = new boolean[6];
	private static int m_numActiveLines = 0;
	/**
	 * Wrapped popup texts from the MESS_ORDER1 ids; index 0 is shown on the hold stage, 1 on the
	 * double game and 2 while a multiplier is being picked.
	 */
	private static String m_globalMessages[][]; // popups
	private static final int[] MESS_ORDER1 = new int[] { 109, 105, 113 };
	/**
	 * Index 0 is the win message template, formatted with the prize; index 1 is the text shown
	 * when credits do not cover the bet.
	 */
	private static String[] m_globalLabels;
	private static final int[] SM_LABELS = new int[] { 297, 278, 113 };
	/**
	 * Built in onSelect step 4 as "x" followed by the multiplier of each row of the variant's
	 * prize table, so index i labels prize row i.
	 */
	private static String m_payLabels2[];
	
	// per game type: reels, symbol count, rows, lines, reel bounce, holds allowed, ...
	private static int[][] levelConfig = { { 3, 6, 3, 1, 1, 1, 98, 300 }, { 3, 6, 3, 1, 0, 0, 97, 500 }, { 4, 6, 4, 6, 0, 0, 99, 200 } };
	/**
	 * Count of each symbol id over the visible board, refilled by withinSymbolLimits; its size of
	 * six bounds the symbol ids.
	 */
	private static int[] m_symbolCounts = new int[6];
	/**
	 * Symbol ids indexed [reel][row]; only the first reels-by-rows corner of the array is used by
	 * a variant.
	 */
	private static int[][] m_slotsArray = new int[4][4];
	/**
	 * Highlight flags with the same [reel][row] indexing, set for the matching cells of winning
	 * lines.
	 */
	private static boolean[][] m_slotsStates = new boolean[4][4];
	/**
	 * Held reels; the keys toggle only the first three.
	 */
	private static boolean[] m_holdArray = new boolean[4];
	private static Sprite m_spriteSelect;
	private static Sprite m_spriteLeft;
	private static Sprite m_spriteRight;
	private static Sprite m_spriteScore;
	private static Sprite m_spriteDouble;
	private static Sprite m_spriteTable;
	private static Sprite m_spriteBackdrop;
	/**
	 * Reset to 2 before each evaluation and raised to the highest win level of any winning line;
	 * tickState then uses it as the character animation index.
	 */
	private static int m_topWinLevel = 2;
	private static int m_lowsym2 = 0;
	private static Sprite m_spriteWinDollar;
	private static boolean m_drawSpr;
	private static Sprite[] m_spriteMachine;
	private static Sprite[] m_spriteBorders;
	private static Sprite[] m_spriteEffects;
	private static Sprite m_spriteOverframe;
	private static Sprite m_spriteHold;
	/**
	 * The resource tables below are indexed by gameType unless another index is named.
	 */
	private static final int[] WAARDEN_RESOURCES = new int[] { 65627, 65657, 65698 };
	private static final int[] HIGHLIGHT_RESOURCES = new int[] { -1, -1, 65676 };
	private static final int[] FRAMEBIG_RESOURCES = new int[] { 65618, 65651, 65683 };
	/**
	 * Indexed [gameType][line]; the row lengths 1, 1 and 6 match the line counts in levelConfig.
	 */
	private static final int[][] LINE_RESOURCES = { { 65617 }, { -1 }, { 65686, 65678, 65679, 65685, 65677, 65684 } };
	/**
	 * Seven character animations per variant, indexed by setSpritesSelection.
	 */
	private static final int[][] EXTRAS_RESOURCES = { { 65631, 65633, 65631, 65634, 65634, 65634, 65637 }, { 65659, 65659, 65661, 65656, 65656, 65656, 65656 },
					{ 65695, 65695, 65692, 65697, 65697, 65697, 65697 } };
	private static final int[] SUB_RESOURCES = new int[] { 65626, 65653, 65691 };
	private static final int[] OVERFRAME_RESOURCES = new int[] { -1, 65655, -1 };
	private static final int[] BORDER_RESOURCES = new int[] { 65620, 65660, 65693 };
	/**
	 * Four win effects, used only by variant 0 and chosen in tickState by prize size.
	 */
	private static final int[] EFFECT_RESOURCES = new int[] { 65687, 65699, 65690, 65682 };
	private static Sprite[] m_spriteSymbols;
	private static Sprite[] m_spriteSymbolsLit;
	private static Sprite[] m_spriteSpin;
	private static Sprite[][] m_spriteLines;
	private static Sprite[][] m_spriteCharacter;
	private static int m_borderMarginX;
	
	// prize tables: { combination, symbol, multiplier, win level }, weights: { symbol, weight }
	private static int[][] m_fixedPrizes = new int[][] { { 2, 1, 100, 5 }, { 2, 5, 50, 4 }, { 2, 0, 40, 4 }, { 2, 4, 30, 4 }, { 2, 3, 20, 3 }, { 2, 2, 10, 3 }, { 4, 1, 20, 5 }, { 4, 5, 8, 4 },
					{ 4, 0, 5, 4 }, { 4, 4, 3, 4 }, { 4, 3, 2, 3 }, { 4, 2, 1, 3 }, { 5, 1, 8, 5 }, { 5, 5, 5, 4 }, { 5, 0, 3, 4 }, { 5, 4, 2, 4 } };
	
	private static int[][] m_fixedWeights = new int[][] { { 1, 10 }, { 5, 15 }, { 0, 20 }, { 4, 30 }, { 3, 40 }, { 2, 50 } };
	
	/**
	 * Prize table for variant 2, used with the m_linePrizes weights.
	 */
	private static int[][] m_frequentPrizes = new int[][] { { 1, 0, 30, 5 }, { 1, 1, 20, 5 }, { 1, 2, 10, 5 }, { 1, 3, 8, 5 }, { 1, 4, 6, 5 }, { 1, 5, 5, 5 }, { 2, 0, 10, 5 },
					{ 2, 1, 8, 5 }, { 2, 2, 6, 5 }, { 2, 3, 5, 5 }, { 2, 4, 4, 5 }, { 2, 5, 3, 5 } };
	
	/**
	 * Symbol weights for variant 2; they total 135.
	 */
	private static int[][] m_linePrizes = new int[][] { { 0, 10 }, { 1, 15 }, { 2, 20 }, { 3, 25 }, { 4, 30 }, { 5, 35 } };
	
	/**
	 * Prize table for variant 1, used with the m_molenPrizes weights.
	 */
	private static int[][] m_rarePrizes = new int[][] { { 2, 1, 200, 5 }, { 2, 2, 100, 4 }, { 2, 0, 50, 4 }, { 2, 5, 30, 4 }, { 2, 4, 20, 3 }, { 2, 3, 10, 3 }, { 4, 1, 20, 5 },
					{ 4, 2, 15, 4 }, { 4, 0, 8, 4 }, { 4, 5, 4, 4 }, { 4, 4, 2, 3 }, { 4, 3, 1, 3 }, { 5, 1, 10, 5 }, { 5, 2, 7, 4 }, { 5, 0, 4, 4 }, { 5, 5, 2, 4 } };
	
	/**
	 * Symbol weights for variant 1; they total 155.
	 */
	private static int[][] m_molenPrizes = new int[][] { { 1, 5 }, { 2, 10 }, { 0, 20 }, { 5, 30 }, { 4, 40 }, { 3, 50 } };
	
	/**
	 * The statistics below change only on the human side's evaluations.
	 */
	private static int m_roundsWon;
	private static int m_roundsLost;
	private static int m_highestWin;
	private static int m_highestWinType;
	private static int m_totalWon;
	/**
	 * Running sum of the values passed to onSlotChanged.
	 */
	private static int m_slotChangeTotal;
	private static int[] m_spinCounts = new int[3];
	/**
	 * Multiplier won on each line in the last evaluation, or zero.
	 */
	private static int[] m_lineWins = new int[6];
	private static final int[] LINE_ROWS = new int[] { 1, 2, 0, 3, 4, 5 }; // line -> row
	private static final int[] LINE_ORDER = new int[] { 2, 0, 1, 3, 4, 5 }; // line evaluation order
	static int[] LINE_SYMBOL_COUNTS = new int[6]; // symbol counts on a line
	static int[] LINE_MATCH = new int[2]; // combination, symbol
	/**
	 * The human's line count, kept across the computer's turn and restored by completeBet.
	 */
	private static int m_savedActiveLines;
	
	/**
	 * Clears all sixteen highlight flags; it is called before every evaluation attempt and at
	 * start.
	 */
	private static final void clearHighlights () {
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				m_slotsStates[i][j] = false;
			}
		}
	}
	
	/**
	 * Starts a session with round 1, one line and a per-line bet of betStep for both sides. It
	 * fills an unweighted board and places the machine so that its bottom edge meets the bottom of
	 * the play area.
	 */
	public void onStart () {
		m_tickCount = 0;
		transitionState(0);
		roundNumber = 1;
		m_numActiveLines = 1;
		setActiveLines(m_numActiveLines);
		m_betAmount = betStep;
		setBetAmount(totalBet(m_betAmount), false);
		setBetAmount(totalBet(m_betAmount), true);
		m_hasWon = false;
		m_startBet = getBetAmount(true);
		// Variant 1 draws no pay lines.
		showLines = gameType != 1;
		fillRandomBoard();
		setSpritesSelection(0);
		selectWinEffect(-1);
		clearHighlights();
		setControlsVisible(true);
		setShowControls(true);
		// For example, a machine 200 px tall with an offset of 20 in a 320 px play area gives a
		// centerY of 140.
		int fullHeight = m_spriteMachine[gameType].getHeight() - m_spriteMachine[gameType].getOffsetY();
		centerY = GameScreen.getPlayAreaHeight() - fullHeight;
		if (gameType == 1) {
			centerY += 0;
		}
		playerTurn = true;
	}
	
	// fills the rows of a line with weighted random symbols and evaluates its prize
	private static final boolean spinAndScoreLine (int line, int[][] weights, int[][] prizes) {
		// Returns true only when the line is active and its graded combination matches a prize
		// row. If several rows match, the last one is used, because the search does not stop at
		// the first match.
		int reels = levelConfig[gameType][0];
		boolean sticky = levelConfig[gameType][5] == 1;
		int prizeIndex = -1;
		int totalWeight = 0;
		int rows = levelConfig[gameType][2];
		// Clears the previous win on this line, so a line that is inactive or has no matching row
		// reads as zero.
		m_lineWins[line] = 0;
		// Only straight lines map to a board row through LINE_ROWS; diagonal lines reuse the
		// symbols already dealt on the rows.
		if (line < rows) {
			for (int i = 0; i < weights.length; i++) {
				totalWeight += weights[i][1];
			}
			for (int i = 0; i < reels; i++) {
				// In the hold variant a held reel keeps its symbol, so a respin redeals only the
				// free reels.
				if (!sticky || !isHeld(i)) {
					// Picks a symbol by cumulative weight: with the first weights { 1, 10 }, { 5,
					// 15 }, the total is 165, a roll of 0..9 gives symbol 1 and 10..24 gives
					// symbol 5. The modulo of a negative int is negative, so the abs keeps the
					// roll in 0..totalWeight-1.
					int rand = Math.abs(random.nextInt() % totalWeight);
					m_slotsArray[i][LINE_ROWS[line]] = 0;
					int cum = 0;
					for (int j = 0; j < weights.length; j++) {
						cum += weights[j][1];
						if (cum > rand) {
							m_slotsArray[i][LINE_ROWS[line]] = weights[j][0];
							break;
						}
					}
				}
			}
		}
		// Inactive lines are still dealt, so the whole board holds fresh symbols, but they score
		// nothing.
		if (!m_activeLines[line]) return false;
		gradeLine(line);
		for (int i = 0; i < prizes.length; i++) {
			if (LINE_MATCH[0] == prizes[i][0] && LINE_MATCH[1] == prizes[i][1]) {
				prizeIndex = i;
			}
		}
		if (prizeIndex == -1) return false;
		int multiplier = prizes[prizeIndex][2];
		int winLevel = prizes[prizeIndex][3];
		boolean highlight = false;
		if (m_activeLines[line]) {
			highlight = true;
			// m_topWinLevel keeps the highest win level over all winning lines; it later picks the
			// character animation.
			if (winLevel > m_topWinLevel) {
				m_topWinLevel = winLevel;
			}
		}
		// Highlights only the cells that show the best symbol along the line's path, so a gap cell
		// in a split combination stays unlit.
		for (int i = 0; i < reels; i++) {
			if (m_slotsArray[i][rowIndex(line, i)] == LINE_MATCH[1]) {
				m_slotsStates[i][rowIndex(line, i)] = highlight;
			}
		}
		m_lineWins[line] = multiplier;
		return true;
	}
	
	// false when a symbol occurs too often on the board
	private static final boolean withinSymbolLimits () {
		// Caps each symbol at 4 cells in variants 0 and 1, which have nine cells, and at 7 cells
		// in variant 2, which has sixteen; evaluateBoard and fillRandomBoard redeal until this
		// returns true.
		int reels = levelConfig[gameType][0];
		int rows = levelConfig[gameType][2];
		for (int i = 0; i < m_symbolCounts.length; i++) {
			m_symbolCounts[i] = 0;
		}
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < reels; j++) {
				m_symbolCounts[m_slotsArray[j][i]]++;
			}
		}
		for (int i = 0; i < m_symbolCounts.length; i++) {
			if (gameType == 0 && m_symbolCounts[i] > 4) {
				return false;
			}
			if (gameType == 1 && m_symbolCounts[i] > 4) {
				return false;
			}
			if (gameType == 2 && m_symbolCounts[i] > 7) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Only a fresh spin in state 1 passes the bet to adjustCredits; a respin returns true without
	 * touching credits. It returns false when the side's credits are below its bet.
	 */
	private static final boolean chargeBet () {
		int amount = getBetAmount(playerTurn);
		int funds = getCredits(playerTurn);
		if (m_spinningState == 1) {
			if (funds < amount) return false;
			adjustCredits(amount, playerTurn);
		}
		return true;
	}
	
	/**
	 * Redeals and rescores every line, resetting all tallies on each try, until the board passes
	 * withinSymbolLimits; the scaling and statistics then use the last try.
	 */
	private static final boolean evaluateBoard () {
		do {
			m_topWinLevel = 2;
			m_caughtPrize = 0;
			m_wonLines = 0;
			m_hasWon = false;
			m_bonusRun = false;
			m_splitLineWins = 0;
			clearHighlights();
			int lines = levelConfig[gameType][3];
			int rows = levelConfig[gameType][2];
			switch (gameType) {
				case 0:
					for (int i = 0; i < rows; i++) {
						int line = LINE_ORDER[i];
						if (spinAndScoreLine(line, m_fixedWeights, m_fixedPrizes) && m_activeLines[line]) {
							m_hasWon = true;
							m_wonLines++;
							m_caughtPrize += m_lineWins[line];
						}
					}
				break;
				case 1:
					for (int i = 0; i < rows; i++) {
						int line = LINE_ORDER[i];
						if (spinAndScoreLine(line, m_molenPrizes, m_rarePrizes) && m_activeLines[line]) {
							m_hasWon = true;
							m_wonLines++;
							m_caughtPrize += m_lineWins[line];
						}
					}
				break;
				case 2:
					for (int i = 0; i < lines; i++) {
						if (spinAndScoreLine(i, m_linePrizes, m_frequentPrizes) && m_activeLines[i]) {
							m_hasWon = true;
							m_wonLines++;
							m_caughtPrize += m_lineWins[i];
							m_splitLineWins++;
						}
					}
				break;
				default:
				break;
			}
		} while (!withinSymbolLimits());
		if (m_caughtPrize > 0) {
			// Example: in variant 0, three adjacent symbol 1 match { 2, 1, 100, 5 }, so a per-line
			// bet of 10 gives 1000.
			m_caughtPrize *= m_betAmount;
		}
		if (gameType == 1) {
			// A pick index of 2 triples the prize. When the product is zero, the round counts as
			// lost even if a line matched.
			int multiplier = m_bonusType + 1;
			m_caughtPrize *= multiplier;
			if (m_caughtPrize == 0) m_hasWon = false;
		}
		// Statistics are only kept when playerTurn is set; the other side returns before them.
		if (!playerTurn) return true;
		if (m_caughtPrize > m_highestWin) {
			m_highestWin = m_caughtPrize;
			m_highestWinType = gameType;
		}
		if (m_hasWon) {
			m_roundsWon++;
		} else {
			m_roundsLost++;
		}
		m_totalWon += m_caughtPrize;
		return true;
	}
	
	/**
	 * Picks each cell uniformly from 0 to symbols - 1, retrying until the symbol caps hold; no
	 * weights apply.
	 */
	private static final void fillRandomBoard () {
		int reels = levelConfig[gameType][0];
		int rows = levelConfig[gameType][2];
		int symbols = levelConfig[gameType][1];
		do {
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < reels; j++) {
					m_slotsArray[j][i] = Math.abs(random.nextInt() % symbols);
				}
			}
		} while (!withinSymbolLimits());
	}
	
	// row of a reel on a line; lines past the rows are the two diagonals
	private static int rowIndex (int line, int reel) {
		int rows = levelConfig[gameType][2];
		if (line < rows) {
			return LINE_ROWS[line];
		}
		if (line == rows) {
			return reel;
		}
		return rows - 1 - reel;
	}
	
	/**
	 * Writes the line's combination code and most frequent symbol into LINE_MATCH; on a tie the
	 * lowest symbol id wins.
	 */
	private static void gradeLine (int line) {
		int reels = levelConfig[gameType][0];
		for (int i = 0; i < LINE_SYMBOL_COUNTS.length; i++) {
			LINE_SYMBOL_COUNTS[i] = 0;
		}
		for (int i = 0; i < reels; i++) {
			LINE_SYMBOL_COUNTS[m_slotsArray[i][rowIndex(line, i)]]++;
		}
		int bestCount = 0;
		int bestSymbol = 0;
		for (int i = 0; i < LINE_SYMBOL_COUNTS.length; i++) {
			if (LINE_SYMBOL_COUNTS[i] > bestCount) {
				bestCount = LINE_SYMBOL_COUNTS[i];
				bestSymbol = i;
			}
		}
		// Walks the line until the best symbol has been seen bestCount times. Reels 2, 2, 5, 2
		// give bestCount 3, but the 5 interrupts the run, so the result is split and code 3. Reels
		// 5, 2, 2, 2 skip the leading 5 and reach three without a gap, so the code is 2.
		int count = 0;
		boolean split = false;
		for (int i = 0; i < reels; i++) {
			if (m_slotsArray[i][rowIndex(line, i)] == bestSymbol) {
				if (++count >= bestCount) break;
			} else if (count > 0) {
				split = true;
				break;
			}
		}
		// A best count of 1 leaves combination 0, which no prize row uses.
		int combination = 0;
		switch (bestCount) {
			case 2:
				combination = split ? 5 : 4;
			break;
			case 3:
				combination = split ? 3 : 2;
			break;
			case 4:
				combination = 1;
			break;
			default:
			break;
		}
		LINE_MATCH[0] = combination;
		LINE_MATCH[1] = bestSymbol;
	}
	
	/**
	 * Reel x positions come from the machine sprite's anchors 0 to 3.
	 */
	private static final int getXPos (int reel) {
		return m_spriteMachine[gameType].getAnchor(reel).getX();
	}
	
	/**
	 * Vertical centre of the symbol area, 10 px below anchor 0.
	 */
	private static final int getYPos () {
		return m_spriteMachine[gameType].getAnchor(0).getY() + 10;
	}
	
	/**
	 * Does not draw symbols while the double game covers the board.
	 */
	private static final void renderSlotSymbols (Graphics g) {
		int reels = levelConfig[gameType][0];
		boolean bounce = levelConfig[gameType][4] != 0;
		switch (m_inputState) {
			case 0:
			case 1:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 9: {
				if (m_doubleIsUp) break;
				int bounceTime = 0;
				for (int i = 0; i < reels; i++) {
					// In stages 4 and 6 only the last reel bounces, for its first 200 ms, unless
					// it is held.
					if (bounce && (m_inputState == 4 || m_inputState == 6) && i == reels - 1 && m_stateDelta < 200 && !m_holdArray[i]) {
						bounceTime = m_stateDelta;
					}
					renderReelSymbols(g, i, MathUtil.sin((bounceTime << 8) / 1000 * 18) >> 12);
				}
			}
			break;
			case 2:
				for (int i = 0; i < reels; i++) {
					// The reels stop one after another; three reels stop at 666, 1333 and 2000 ms,
					// the same 2000 ms that tickState waits in stage 2.
					int stopTime = (i + 1) * 2000 / reels; // stop time of this reel
					// A reel shows the spin band until its stop time, unless it is held, or while
					// variant 1 is still waiting for the multiplier pick.
					if (m_stateDelta < stopTime && !isHeld(i) && (gameType != 1 || m_multiplierPicked)) {
						renderBand(g, i);
					} else {
						int bounceTime = 0;
						// After its stop time a reel bounces for 200 ms; the elapsed time feeds
						// MathUtil.sin, and the result is shifted down to a pixel offset.
						if (bounce && m_stateDelta < stopTime + 200 && !m_holdArray[i]) {
							bounceTime = m_stateDelta - stopTime;
						}
						renderReelSymbols(g, i, MathUtil.sin((bounceTime << 8) / 1000 * 18) >> 12);
					}
				}
			break;
			default:
			break;
		}
	}
	
	private static final void renderBand (Graphics g, int reel) {
		int x = getXPos(reel);
		int y = getYPos();
		if (gameType == 2) {
			x += 0;
		}
		if (gameType == 0) {
			y += 0;
		}
		if (gameType == 1) {
			x += 0;
		}
		m_spriteSpin[gameType].draw(g, x + centerX, y + centerY);
	}
	
	/**
	 * Draws the reel's rows top to bottom, centred on getYPos with variant-specific row spacing
	 * and shifts, with bounceY added to every row.
	 */
	private static void renderReelSymbols (Graphics g, int reel, int bounceY) {
		int rowHeight = m_spriteSymbols[gameType].getHeight() + 1;
		if (gameType == 2) {
			rowHeight -= 2;
		} else if (gameType == 1) {
			rowHeight -= 7;
		}
		int rows = levelConfig[gameType][2];
		// In stage 1, after 250 ms, reels that are not held are lifted by 4 px.
		boolean late = m_inputState == 1 && m_stateDelta > 250;
		int rowYPos = getYPos() - (rows - 1) * rowHeight / 2 - (late && !isHeld(reel) ? 4 : 0);
		if (gameType == 2) {
			rowYPos += 14;
		} else if (gameType == 1) {
			rowYPos -= 14;
		} else if (gameType == 0) {
			rowYPos += 0;
		}
		int x = getXPos(reel);
		if (gameType == 2) {
			x += 0;
		}
		if (gameType == 1) {
			x += 0;
		}
		int y = rowYPos + bounceY;
		for (int j = 0; j < rows; j++) {
			int symbol = m_slotsArray[reel][j];
			boolean lit = false;
			if (gameType == 2) {
				// m_tickCount >> 2 repeats every 1000 ms through % 250, so winning cells in
				// variant 2 blink lit for about half of each second.
				lit = (m_tickCount >> 2) % 250 > 125;
			}
			if (lit && m_slotsStates[reel][j] && m_caughtPrize > 0 && (m_inputState == 4 || m_inputState == 7 || m_inputState == 0 || m_inputState == 3)) {
				m_spriteSymbolsLit[gameType].setFrame(symbol);
				m_spriteSymbolsLit[gameType].draw(g, x + centerX + 1, y + centerY);
			} else {
				m_spriteSymbols[gameType].setFrame(symbol);
				m_spriteSymbols[gameType].draw(g, x + centerX + 1, y + centerY);
			}
			y += rowHeight;
		}
	}
	
	/**
	 * Only the hold variant draws hold markers; frame i marks held reel i.
	 */
	private static final void drawHolds (Graphics g) {
		if (levelConfig[gameType][5] != 1) return;
		int holdSlots = Math.min(3, levelConfig[gameType][0]);
		for (int i = 0; i < holdSlots; i++) {
			if (m_holdArray[i]) {
				m_spriteHold.setFrame(i);
				m_spriteHold.draw(g, centerX, centerY);
			}
		}
	}
	
	/**
	 * Variant 2 shows every active line. The others show a line only when it won and the stage is
	 * 0, 5 or 7.
	 */
	private static final void renderLines (Graphics g) {
		int lines = levelConfig[gameType][3];
		if (m_spriteLines[gameType][0] == null) return;
		for (int i = 0; i < lines; i++) {
			int line = i;
			// on a diagonal win the two diagonal lines swap drawing order
			if (gameType == 2 && m_lineWins[lines - 2] > 0) {
				if (i == lines - 1) line = lines - 2;
				if (i == lines - 2) line = lines - 1;
			}
			boolean show = false;
			boolean won = false;
			int spriteIndex = (lines > 1) ? LINE_ROWS[line] : 0;
			if (m_activeLines[line]) {
				if (gameType == 2) show = true;
				if (m_hasWon && m_lineWins[line] > 0 && (m_inputState == 0 || m_inputState == 5 || m_inputState == 7)) {
					won = true;
				}
			}
			// A line that is not currently won is reset to frame 0, so its animation restarts on
			// the next win.
			if (!won) {
				m_spriteLines[gameType][spriteIndex].setFrame(0);
			}
			if (show || won) {
				m_spriteLines[gameType][spriteIndex].draw(g, centerX, centerY);
			}
		}
	}
	
	/**
	 * Value -1 hides the effect; 0 to 3 pick an entry of m_spriteEffects and restart it.
	 */
	private static final void selectWinEffect (int value) {
		if (value == -1) {
			m_drawSpr = false;
		} else {
			m_spriteWinDollar = m_spriteEffects[value];
			m_spriteWinDollar.setFrame(0);
			m_drawSpr = true;
		}
	}
	
	/**
	 * Each call also clears m_multiplierPicked. The animation restarts only when the selected
	 * sprite actually changes.
	 */
	private static final void setSpritesSelection (int index) {
		m_multiplierPicked = false;
		if (m_spriteSelect != m_spriteCharacter[gameType][index]) {
			m_spriteSelect = m_spriteCharacter[gameType][index];
			m_spriteSelect.setFrame(0);
		}
	}
	
	/**
	 * A finished animation falls back to index 0. In variant 1, once the pick is made, the
	 * character stops updating.
	 */
	private static final void updateCharacter (int deltaTime) {
		if (gameType == 1 && m_multiplierPicked) return;
		m_spriteSelect.update(deltaTime);
		if (m_spriteSelect.isFinished()) {
			setSpritesSelection(0);
		}
	}
	
	private static final void renderCharacter (Graphics g) {
		m_spriteSelect.draw(g, centerX, centerY);
	}
	
	/**
	 * Begins a fresh spin. For the human side it recomputes the per-line bet from the total bet
	 * and the active line count.
	 */
	private static final void startSpin () {
		m_spinningState = 1;
		clearHeld();
		transitionState(1);
		setSpritesSelection(1);
		setPopupVisible(0, false);
		m_drawSpr = false;
		getBetAmount(playerTurn);
		getCredits(playerTurn);
		if (!playerMode || playerTurn) {
			m_betAmount = getBetAmount(true) / m_numActiveLines;
		}
		m_spinCounts[gameType]++;
	}
	
	/**
	 * Reel indices outside the array count as not held.
	 */
	private static boolean isHeld (int reel) {
		if (reel >= 0 && reel < m_holdArray.length) {
			return m_holdArray[reel];
		}
		return false;
	}
	
	private static void clearHeld () {
		for (int i = 0; i < m_holdArray.length; i++) {
			m_holdArray[i] = false;
		}
	}
	
	/**
	 * Enters stage 2. In variant 1 it first sets up the multiplier pick: a popup for the human, or
	 * a timed choice for the computer.
	 */
	private static final void beginRound () {
		transitionState(2);
		if (gameType == 1) {
			m_multiplierPicked = false;
			m_bonusType = 1;
			if (playerMode && !playerTurn) {
				// num ranges over 0 to 9: 0 to 2 choose index 0 (30%), 3 to 6 choose 1 (40%) and 7
				// to 9 choose 2 (30%).
				int num = random.nextInt(10);
				m_multiDelay = 1000 + random.nextInt(2000);
				if (num <= 2) {
					m_multiChoice = 0;
				} else if (num <= 6) {
					m_multiChoice = 1;
				} else {
					m_multiChoice = 2;
				}
			} else {
				showPopup(m_globalMessages[2], 0, -1, GameScreen.getPlayAreaHeight() * 2 / 5, false);
			}
		} else {
			GameScreen.playMusic(-1, 1);
		}
	}
	
	/**
	 * The current character sprite's first anchor present among 0 to 2 gives the picked multiplier
	 * index, or -1 when none is present.
	 */
	private static final int firstPickIndex () {
		for (int i = 0; i <= 2; i++) {
			if (m_spriteSelect.getAnchor(i) != null) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Variant 1 evaluates the board only here, after the pick. Re-entering stage 2 restarts the
	 * timer, so the reels run their full stop sequence after the pick.
	 */
	private static final void finishPick () {
		m_bonusType = firstPickIndex();
		evaluateBoard();
		setPopupVisible(0, false);
		if (playerTurn) showMessageAtSlot(CardTable.wrapText(new StringBuffer().append("x").append(m_bonusType + 1).toString()), 800);
		transitionState(2);
		m_multiplierPicked = true;
		GameScreen.playMusic(-1, 1);
	}
	
	/**
	 * Resets the stage timer and runs the entry actions of the new stage; m_inputState is set
	 * last, after any nested calls.
	 */
	private static final void transitionState (int state) {
		m_stateDelta = 0;
		switch (state) {
			case 0:
				// A computer side that cannot cover the minimum bet ends the match; the early
				// return keeps stage 9.
				if (playerMode && !playerTurn && getCredits(false) < betStep) {
					transitionState(9);
					return;
				}
				m_doubleIsUp = false;
				setPopupVisible(0, false);
				clearHeld();
				if (m_hasWon) {
					m_lockTime = 3500;
				} else {
					m_lockTime = 1000;
				}
				// Single-line variants get a control set without the line commands.
				if (levelConfig[gameType][3] <= 1) {
					setControlCommands(30, 30, 30, 15, 19);
					break;
				}
				setControlCommands(9, 8, 30, 15, 19);
			break;
			case 1:
			case 2:
			case 3:
			case 4:
				// the computer player picks its own lines and bet
				if (state == 1 && playerMode && !playerTurn && m_spinningState == 1) {
					int lines = levelConfig[gameType][3];
					int lineBet = betStep;
					// When the human leads, the computer raises its bet to catch up over the turns
					// left, capped at the maximum bet and rounded down to a multiple of the
					// minimum bet, but never below one. Example: a minimum bet of 10 with 4 turns
					// left gives 20.
					if (playerMode && getCredits(true) > getCredits(false)) {
						int turnsLeft = Math.max(totalRounds - roundNumber, 1);
						int catchUpBet = Math.min(getMaxBet(false), lineBet * 8 / turnsLeft);
						lineBet = Math.max(catchUpBet - catchUpBet % betStep, betStep);
					}
					// setActiveLines may lower this count when the computer's credits are short.
					m_numActiveLines = random.nextInt(lines) + 1;
					setActiveLines(m_numActiveLines);
					setBetAmount(lineBet * m_numActiveLines, false);
					m_betAmount = getBetAmount(false) / m_numActiveLines;
				}
				setControlCommands(30, 30, 30, 30, 19);
				if (state == 4) m_skipWait = false;
			break;
			case 5:
				applyLayoutA();
			break;
			case 6:
				setControlCommands(12, 11, 13, 30, 19);
				if (playerTurn) {
					showPopup(m_globalMessages[0], 0, -1, GameScreen.getPlayAreaHeight() / 8, false);
				}
			break;
			case 7:
				// The first label is formatted with the prize amount.
				showMessageAtSlot(CardTable.wrapText(GameScreen.formatText(m_globalLabels[0], new String[] { new Integer(m_caughtPrize).toString() })), -1);
				setControlCommands(30, 30, 22, 20, 30);
			break;
			case 8:
				m_doubleIsUp = true;
				m_spriteDouble.setAnimation(0, -1, false);
				// The outcome is a coin flip; when cheatsEnabled is set it is forced to false.
				m_doubleResult = random.nextInt(2) == 1;
				if (cheatsEnabled) m_doubleResult = false;
				m_doubleEnded = false;
				setPopupVisible(0, false);
				showPopup(m_globalMessages[1], 0, -1, GameScreen.getPlayAreaHeight() / 4, false);
				setControlCommands(29, 28, 30, 30, 30);
			break;
			case 9:
				settleRound();
			break;
			default:
			break;
		}
		m_inputState = state;
	}
	
	/**
	 * In playerMode, hands the turn to the other side at the end of a round. The round counter
	 * advances when the turn returns to the human.
	 */
	private static final void completeBet () {
		if (playerMode) {
			if (playerTurn) m_savedActiveLines = m_numActiveLines;
			// After the computer's last round, the match ends here only if the computer still has
			// credits; otherwise this returns without switching sides.
			if (!playerTurn && (roundNumber >= totalRounds || getCredits(false) < betStep)) {
				if (getCredits(false) >= betStep) {
					transitionState(9);
				}
				return;
			}
			// Flips the active side; every playerTurn test after this line refers to the new side.
			setPlayerTurn(!playerTurn);
			if (playerTurn) m_numActiveLines = m_savedActiveLines;
			m_betAmount = getBetAmount(playerTurn) / m_numActiveLines;
			if (playerTurn) {
				// A human who cannot cover the restored bet drops to one line.
				if (getCredits(true) < getBetAmount(true)) {
					m_numActiveLines = 1;
				}
				setActiveLines(m_numActiveLines);
				setBetAmount(m_betAmount * m_numActiveLines, true);
			}
			if (playerTurn && roundNumber < totalRounds) roundNumber++;
		}
	}
	
	/**
	 * Advances the current stage by delta milliseconds. It returns 4 when stage 4 closes a round
	 * without a collect stage, 1 when the end stage finishes and 0 otherwise.
	 */
	private static final int tickState (int delta) {
		m_stateDelta += delta;
		switch (m_inputState) {
			case 0:
				if (!playerTurn && m_stateDelta >= m_lockTime) {
					startSpin();
				}
			break;
			case 1:
				// Stage 1 waits 500 ms; the computer's wait ends early when fire was pressed.
				if (m_stateDelta <= 500 && (!m_skipWait || playerTurn)) break;
				if (chargeBet()) {
					// Variants 0 and 2 evaluate now; variant 1 waits for the pick.
					if (gameType != 1) evaluateBoard();
					beginRound();
					break;
				}
				if (!playerTurn) {
					transitionState(9);
					break;
				}
				// The human lacks credits for the bet: the message screen is shown and play
				// returns to idle.
				GameScreen3.startScreen(m_globalLabels[1], 5);
				transitionState(0);
			break;
			case 2:
				if (gameType == 1 && !m_multiplierPicked) {
					// The computer picks once its delay has passed, or fire was pressed, and
					// firstPickIndex shows its chosen index.
					if (playerMode && (m_stateDelta >= m_multiDelay || m_skipWait) && !playerTurn && firstPickIndex() == m_multiChoice) {
						finishPick();
					}
					break;
				}
				// The 2000 ms wait matches the stop time of the last reel.
				if (m_stateDelta < 2000 && (!m_skipWait || playerTurn)) break;
				// In the hold variant, a fresh spin with no win offers holds instead of closing
				// the round.
				if (levelConfig[gameType][5] == 1 && m_spinningState == 1 && m_caughtPrize == 0) {
					setSpritesSelection(6);
					transitionState(6);
					break;
				}
				if (m_caughtPrize > 0 && gameType != 2) {
					CardTable.startCreditAnimation(m_caughtPrize, playerTurn, true);
				}
				if (gameType != 1 || m_hasWon) {
					if (m_caughtPrize == 0) {
						setSpritesSelection(2);
					} else if (m_caughtPrize <= 4) {
						setSpritesSelection(3);
					} else if (m_caughtPrize <= 10) {
						setSpritesSelection(4);
					} else {
						setSpritesSelection(5);
					}
					// This final selection, by the highest win level, decides the animation that
					// is shown.
					setSpritesSelection(m_topWinLevel);
				}
				if (gameType == 0) {
					// Example: a prize of 30 selects effect 1.
					if (m_caughtPrize == 0) {
						selectWinEffect(-1);
					} else if (m_caughtPrize <= 20) {
						selectWinEffect(0);
					} else if (m_caughtPrize <= 50) {
						selectWinEffect(1);
					} else if (m_caughtPrize <= 500) {
						selectWinEffect(2);
					} else {
						selectWinEffect(3);
					}
				}
				transitionState(4);
			break;
			case 3:
				if (m_stateDelta >= 8000) {
					transitionState(0);
				}
			break;
			case 4:
				if (m_stateDelta >= m_reelSpinTime) {
					// A variant 2 win goes to the collect-or-double stage unless the prize has
					// reached 1000000000; below that cap, doubling stays within int range.
					if (m_hasWon && gameType == 2 && m_caughtPrize < 1000000000) {
						transitionState(7);
						return 0;
					}
					transitionState(0);
					completeBet();
					return 4;
				}
			break;
			case 6:
				if (!playerTurn && (m_stateDelta >= 1000 || m_skipWait)) {
					// The computer holds reel delta % 3, using the frame time as its choice.
					m_holdArray[delta % 3] = true;
					setPopupVisible(0, false);
					m_spinningState = 2;
					transitionState(1);
					setSpritesSelection(1);
				}
			break;
			case 7:
				if (!playerTurn && m_stateDelta >= 2000) {
					// The computer doubles only while it trails the human; otherwise it collects.
					if (getCredits(true) > getCredits(false) && !m_doubleIsUp) {
						transitionState(8);
						break;
					}
					CardTable.startCreditAnimation(m_caughtPrize, playerTurn, true);
					transitionState(0);
					completeBet();
				}
			break;
			case 8:
				if (m_caughtPrize > 0 && m_doubleEnded && m_spriteDouble.isFinished()) {
					m_stateDelta = 0;
				}
				// After a lost guess the stage closes 2000 ms after the outcome, once the
				// animation ends; fire in handleInput jumps the timer to 2000.
				if (m_caughtPrize <= 0 && m_stateDelta >= 2000 && m_spriteDouble.isFinished()) {
					transitionState(0);
					completeBet();
				}
				// The computer guesses 1500 ms after entering the stage; a correct guess doubles
				// the prize and returns to stage 7.
				if (!playerTurn && m_caughtPrize > 0 && m_stateDelta >= 1500) {
					boolean guess = random.nextInt(2) == 1;
					m_spriteDouble.setAnimation(m_doubleResult ? 2 : 1, 1, false);
					m_doubleEnded = true;
					m_stateDelta = 0;
					if (m_caughtPrize < 1000000000 && (guess && m_doubleResult || !guess && !m_doubleResult)) {
						m_caughtPrize *= 2;
						transitionState(7);
						break;
					}
					m_caughtPrize = 0;
					m_hasWon = false;
					setControlCommands(30, 30, 30, 30, 21);
				}
			break;
			case 9:
				// The end stage lasts at least 1000 ms and ends on fire after that, or by itself
				// at 5000 ms.
				if (m_stateDelta < 5000 && (m_stateDelta < 1000 || !touchActive || !fireKeyDown)) break;
				return 1;
			default:
			break;
		}
		return 0;
	}
	
	/**
	 * Releases the loaded sprites and drops the string tables. Only the current variant's spin
	 * sprite is released.
	 */
	public void onReset () {
		m_globalMessages = null;
		m_globalLabels = null;
		m_payLabels2 = null;
		for (int i = 0; i < 3; i++) {
			releaseSprite(m_spriteMachine[i]);
			releaseSprite(m_spriteSymbols[i]);
			releaseSprite(m_spriteSymbolsLit[i]);
		}
		m_spriteMachine = null;
		m_spriteSymbols = null;
		m_spriteSymbolsLit = null;
		m_spriteHold = null;
		m_spriteLeft = null;
		m_spriteRight = null;
		m_spriteScore = null;
		m_spriteTable = null;
		m_spriteBackdrop = null;
		m_spriteDouble = null;
		releaseSprite(m_spriteOverframe);
		m_spriteOverframe = null;
		for (int i = 0; i < BORDER_RESOURCES.length; i++) {
			releaseSprite(m_spriteBorders[i]);
		}
		m_spriteBorders = null;
		releaseSprite(m_spriteSpin[gameType]);
		m_spriteSpin = null;
		if (m_spriteLines != null) {
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < m_spriteLines[i].length; j++) {
					releaseSprite(m_spriteLines[i][j]);
				}
			}
		}
		m_spriteLines = null;
		if (m_spriteEffects != null) {
			for (int i = 0; i < EFFECT_RESOURCES.length; i++) {
				releaseSprite(m_spriteEffects[i]);
			}
		}
		m_spriteEffects = null;
		if (m_spriteCharacter != null) {
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 7; j++) {
					releaseSprite(m_spriteCharacter[i][j]);
				}
			}
		}
		m_spriteCharacter = null;
	}
	
	/**
	 * Draws the current variant's pay table inside the panel, scrolled by scrollOffset. Each row
	 * shows the combination's icons and its multiplier label, aligned with m_payLabels2.
	 */
	public final void paintOverlay (Graphics g) {
		int canvasW = GameScreen.getCanvasWidth();
		int areaH = GameScreen.getPlayAreaHeight();
		paintPanel(g, 0xFFFFFF);
		int drawX = panelX;
		int drawY = panelY;
		int[][] prizes = null;
		switch (gameType) {
			case 0:
				prizes = m_fixedPrizes;
			break;
			case 1:
				prizes = m_rarePrizes;
			break;
			case 2:
				prizes = m_frequentPrizes;
			break;
			default:
			break;
		}
		int entries = prizes.length;
		int lineEntryHeight = m_spriteSymbols[gameType].getHeight() * 120 / 100; // extra spacing
		int lineIconWidth = m_spriteSymbols[gameType].getWidth() * 4 / 4;
		int iconOffsetY = m_spriteSymbols[gameType].getOffsetY();
		// Subtraction binds tighter than the shift, so this halves the gap between the row height
		// and the font height, centring the label.
		int labelOffsetY = lineEntryHeight - GameScreen3.labelFont.getHeight() >> 1;
		// The scroll range covers every row plus one header-height row; a table shorter than the
		// panel gives 0.
		maxScroll = Math.max(0, (entries + 1) * lineEntryHeight - panelHeight);
		int startY = drawY + lineEntryHeight - scrollOffset;
		g.setClip(panelX, panelY, panelWidth, panelHeight);
		for (int i = 0; i < entries; i++) {
			int[] prize = prizes[i];
			int combination = prize[0];
			int symbol = prize[1];
			String label = m_payLabels2[i];
			int icons = 0;
			boolean split = false;
			switch (combination) {
				case 1:
					icons = 4;
				break;
				case 2:
					icons = 3;
				break;
				case 3:
					icons = 3;
					split = true;
				break;
				case 4:
					icons = 2;
				break;
				case 5:
					icons = 2;
					split = true;
				break;
				default:
				break;
			}
			int startX = drawX + lineIconWidth;
			for (int k = 0; k < icons; k++) {
				m_spriteSymbols[gameType].setFrame(symbol);
				m_spriteSymbols[gameType].draw(g, startX, startY);
				// A split combination leaves one empty icon width after the first icon, so code 3
				// draws icon, gap, icon, icon.
				if (k == 0 && split) startX += lineIconWidth;
				startX += lineIconWidth;
			}
			GameScreen3.labelFont.drawString(g, label, canvasW - panelX * 5 - 0, startY - iconOffsetY + labelOffsetY, 20);
			startY += lineEntryHeight;
		}
		g.setClip(0, 0, canvasW, areaH);
	}
	
	/**
	 * Layers the background, machine, symbols, borders, lines and character; variant 2 adds its
	 * table, score and double overlays.
	 */
	public void paintContent (Graphics g) {
		int canvasW = GameScreen.getCanvasWidth();
		int areaH = GameScreen.getPlayAreaHeight();
		int fancyOffset = canvasW / 9;
		int textm = areaH;
		int mapOffset = areaH * 2 / 3;
		int boardY = areaH * 3 / 4;
		if (m_borderMarginX > 0) {
			g.setColor(0xEFE300);
			g.fillRect(0, centerY - m_borderMarginX, canvasW, m_borderMarginX);
		}
		Painter.fillGradient(g, 0, 0, canvasW, areaH, 0x8C0C95, 0, 4);
		if (gameType == 2) {
			m_spriteScore.setAnimation(0, 0, false);
			m_spriteScore.draw(g, centerX, centerY);
		} else if (m_spriteOverframe != null) {
			m_spriteOverframe.draw(g, centerX, centerY);
		} else {
			Painter.fillGradient(g, 0, centerY, canvasW, areaH - centerY, 0xEFE300, 0xB87C00, 2);
		}
		if (gameType == 2) {
			if (!m_doubleIsUp) {
				m_spriteBackdrop.draw(g, centerX, centerY);
			}
		} else {
			Anchor gamebox = m_spriteMachine[gameType].getAnchor(13);
			if (gamebox != null) {
				g.setColor(0xFFFFFF);
				g.fillRect(gamebox.getX() + centerX, gamebox.getY() + centerY, gamebox.getWidth(), gamebox.getHeight());
			}
		}
		if (gameType == 1 && !m_doubleIsUp) {
			m_spriteLeft.draw(g, centerX, centerY);
			m_spriteRight.draw(g, centerX, centerY);
		}
		if (gameType == 1) renderCharacter(g);
		m_spriteMachine[gameType].draw(g, centerX, centerY);
		// In variant 1 the symbols are clipped to the machine's anchor 13 window, inset 10 px at
		// top and bottom; the clip is restored right after.
		if (gameType == 1) g.setClip(m_spriteMachine[gameType].getAnchor(13).getX() + centerX, m_spriteMachine[1].getAnchor(13).getY() + centerY + 10,
						m_spriteMachine[1].getAnchor(13).getWidth(), m_spriteMachine[1].getAnchor(13).getHeight() - 20);
		renderSlotSymbols(g);
		if (gameType == 1) g.setClip(0, 0, GameScreen.getCanvasWidth(), GameScreen.getPlayAreaHeight());
		if (!m_doubleIsUp) m_spriteBorders[gameType].draw(g, centerX, centerY);
		if (gameType == 2) {
			if (m_doubleIsUp) {
				m_spriteDouble.draw(g, centerX, centerY);
			} else {
				m_spriteTable.draw(g, centerX, centerY);
			}
			if (showLines && !m_doubleIsUp) renderLines(g);
			m_spriteScore.setAnimation(1, 0, false);
			m_spriteScore.draw(g, centerX, centerY);
		}
		if (gameType != 1) renderCharacter(g);
		if (gameType == 0 && m_drawSpr) {
			m_spriteWinDollar.draw(g, centerX, centerY + 0);
		}
		drawHolds(g);
		if (showLines && gameType != 2 && !m_doubleIsUp) renderLines(g);
	}
	
	// drops lines until the credits cover them
	private static final void setActiveLines (int amount) {
		// Lowers the line count one step at a time until the credits cover count times betStep,
		// but never below one. Example: credits 25 and betStep 10 reduce a request for 4 lines to
		// 2.
		if (getCredits(playerTurn) < amount * betStep && amount > 1) {
			setActiveLines(amount - 1);
			return;
		}
		for (int i = 0; i < amount; i++)
			m_activeLines[i] = true;
		for (int i = amount; i < 6; i++)
			m_activeLines[i] = false;
		m_numActiveLines = amount;
	}
	
	/**
	 * Reads the key flags for the current stage. Nothing is read while touchActive is off, except
	 * in bet editing.
	 */
	private static final void handleInput () {
		if (!touchActive && m_inputState != 5) return;
		switch (m_inputState) {
			case 0: {
				int lines = levelConfig[gameType][3];
				if (fireKeyDown) {
					if (m_numActiveLines > 0) startSpin();
					break;
				}
				if (playerTurn) {
					if (leftKeyDown) {
						// Removing a line keeps the per-line bet. If the new total does not divide
						// evenly, the bet falls back to one line at betStep. Example: 10 per line
						// on 3 lines goes to 2 lines at 20, and 20 / 2 = 10, so it is kept.
						m_numActiveLines--;
						if (m_numActiveLines < 1) m_numActiveLines = 1;
						if (lines > 1) {
							GameScreen.playMusic(-1, 1);
							setBetAmount(totalBet(m_betAmount), true);
							if (getBetAmount(true) / m_numActiveLines != m_betAmount) {
								m_numActiveLines = 1;
								m_betAmount = betStep;
								setBetAmount(m_betAmount, true);
							} else {
								m_betAmount = getBetAmount(true) / m_numActiveLines;
							}
						}
					}
					// Adding a line requires credits that cover one more line at the current
					// per-line bet, or one more betStep in single-line variants.
					if (rightKeyDown && (lines == 1 && getCredits(true) >= getBetAmount(true) + betStep || lines > 1 && getCredits(true) >= getBetAmount(true) + m_betAmount)) {
						m_numActiveLines++;
						if (m_numActiveLines >= lines) m_numActiveLines = lines;
						if (lines > 1) {
							GameScreen.playMusic(-1, 1);
							setBetAmount(totalBet(m_betAmount), true);
							m_betAmount = getBetAmount(true) / m_numActiveLines;
						}
					}
					setActiveLines(m_numActiveLines);
					if (downKeyDown) transitionState(5);
				}
			}
			break;
			case 1:
			case 2:
				if (!playerTurn && fireKeyDown) {
					m_skipWait = true;
				}
				if (gameType == 1 && m_inputState == 2 && fireKeyDown && !m_multiplierPicked && playerTurn) {
					finishPick();
				}
			break;
			case 5: {
				// the bet step covers all active lines while the bet is edited
				int lineStep = betStep;
				betStep = lineStep * m_numActiveLines;
				// updateBet returning true ends bet editing. Example: betStep 10 on 3 lines gives
				// a step of 30, so a bet of 75 is rounded down to 60.
				if (updateBet()) {
					transitionState(0);
				}
				int bet = getBetAmount(true);
				setBetAmount(Math.max(bet - bet % betStep, betStep), true);
				betStep = lineStep;
				m_betAmount = getBetAmount(true) / m_numActiveLines;
			}
			break;
			case 6: {
				int reels = levelConfig[gameType][0];
				// Holds are offered only in three-reel variants.
				if (reels >= 4) break;
				if (!playerTurn && fireKeyDown) {
					m_skipWait = true;
					break;
				}
				if (!playerTurn) break;
				if (fireKeyDown) {
					if (m_numActiveLines > 0) {
						setPopupVisible(0, false);
						CardTable.setPopupVisible(2, false);
						m_spinningState = 2;
						transitionState(1);
						setSpritesSelection(1);
					}
					break;
				}
				if (leftKeyDown) {
					m_holdArray[0] = !m_holdArray[0];
					// A toggle that would hold every reel is undone, so at least one reel always
					// spins.
					if (countHoldingReels() >= reels) m_holdArray[0] = false;
					if (m_holdArray[0]) {
						GameScreen.playMusic(-1, 1);
					} else {
						GameScreen.playMusic(-1, 1);
					}
				}
				if (upKeyDown) {
					m_holdArray[1] = !m_holdArray[1];
					if (countHoldingReels() >= reels) m_holdArray[1] = false;
					if (m_holdArray[1]) {
						GameScreen.playMusic(-1, 1);
					} else {
						GameScreen.playMusic(-1, 1);
					}
				}
				if (rightKeyDown) {
					m_holdArray[2] = !m_holdArray[2];
					if (countHoldingReels() >= reels) m_holdArray[2] = false;
					if (m_holdArray[2]) {
						GameScreen.playMusic(-1, 1);
					} else {
						GameScreen.playMusic(-1, 1);
					}
				}
			}
			break;
			case 7:
				if (!playerTurn) break;
				// Up starts the double game; down collects the prize and ends the turn.
				if (upKeyDown) {
					m_doubleIsUp = true;
					transitionState(8);
					break;
				}
				if (downKeyDown) {
					if (m_caughtPrize > 0 && gameType == 2) {
						CardTable.startCreditAnimation(m_caughtPrize, playerTurn, true);
					}
					if (playerMode) {
						completeBet();
					}
					transitionState(0);
				}
			break;
			case 8:
				if (fireKeyDown && m_caughtPrize <= 0) {
					// After a lost double, fire jumps the timer so tickState closes the stage at
					// once.
					m_stateDelta = 2000;
				}
				if (!playerTurn || !rightKeyDown && !leftKeyDown || m_caughtPrize <= 0) break;
				m_spriteDouble.setAnimation(m_doubleResult ? 2 : 1, 1, false);
				m_doubleEnded = true;
				m_stateDelta = 0;
				setPopupVisible(0, false);
				// Right guesses true and left guesses false; a correct guess below the cap doubles
				// the prize and returns to stage 7.
				if (m_caughtPrize < 1000000000 && (rightKeyDown && m_doubleResult || leftKeyDown && !m_doubleResult)) {
					m_caughtPrize *= 2;
					transitionState(7);
					break;
				}
				m_caughtPrize = 0;
				m_hasWon = false;
				setControlCommands(30, 30, 30, 30, 21);
			break;
			default:
			break;
		}
	}
	
	/**
	 * Returns 0 in variants without holds.
	 */
	private static int countHoldingReels () {
		if (levelConfig[gameType][5] == 0) return 0;
		int held = 0;
		int reels = levelConfig[gameType][0];
		for (int i = 0; i < reels; i++) {
			if (m_holdArray[i]) {
				held++;
			}
		}
		return held;
	}
	
	private static final boolean shouldSkipInput () {
		// Returns true when one of the listed showHintOnce calls returns true; the || chain asks
		// later hints only when earlier ones return false.
		if (!playerTurn) return false;
		switch (m_inputState) {
			case 0:
				if (!GameScreen3.showHintOnce(12) && !GameScreen3.showHintOnce(13)) {
					switch (gameType) {
						case 0:
							return GameScreen3.showHintOnce(14) || GameScreen3.showHintOnce(57);
						case 1:
							return GameScreen3.showHintOnce(16) || GameScreen3.showHintOnce(57);
						case 2:
							return GameScreen3.showHintOnce(15) || GameScreen3.showHintOnce(17);
						default:
							return false;
					}
				}
				return true;
			case 5:
				return GameScreen3.showHintOnce(18);
			default:
			break;
		}
		return false;
	}
	
	/**
	 * Runs one frame in this order: hint check, input, stage tick, then animation updates.
	 */
	public int update (int deltaTime) {
		m_tickCount += deltaTime;
		if (playerTurn && shouldSkipInput()) return 0;
		if (m_doubleIsUp) {
			m_spriteDouble.update(deltaTime);
		}
		handleInput();
		int result = tickState(deltaTime);
		updateCharacter(deltaTime);
		if (m_drawSpr) {
			m_spriteWinDollar.update(deltaTime);
		}
		m_spriteOverframe.update(deltaTime);
		switch (m_inputState) {
			case 2:
				for (int i = 0; i < levelConfig[gameType][0]; i++) {
					m_spriteSpin[gameType].update(deltaTime);
				}
			break;
			default:
			break;
		}
		if (showLines) {
			for (int i = 0; i < levelConfig[gameType][3]; i++) {
				m_spriteLines[gameType][i].update(deltaTime);
			}
		}
		if (!playerTurn) {
			// menuOpen is set during the computer's turn and cleared during the human's.
			menuOpen = true;
		} else {
			menuOpen = false;
		}
		// A human idle without credits for the minimum bet ends the match in playerMode; otherwise
		// update returns 1.
		if (getCredits(true) < betStep && m_inputState == 0) {
			if (playerMode) {
				transitionState(9);
				return 0;
			}
			return 1;
		}
		return result;
	}
	
	public void onSlotChanged (int slot) {
		m_slotChangeTotal += slot;
	}
	
	public void onAction (int action) {
		// Selects the variant. onSelect and onStart index their tables by gameType, so this call
		// comes before them.
		gameType = action;
	}
	
	public int getLoadStepCount () {
		// onSelect handles steps 1 to 7; other values do nothing.
		return 8;
	}
	
	// loads the resources of one preparation step
	public void onSelect (int type) {
		// Most sprites are created only when still null, so repeated steps reuse what was loaded
		// earlier. The hold, backdrop, score, table, double and side sprites are created anew on
		// each call.
		try {
			switch (type) {
				case 1:
					if (m_spriteMachine == null) {
						m_spriteMachine = new Sprite[SUB_RESOURCES.length];
					}
					if (m_spriteMachine[gameType] == null) {
						m_spriteMachine[gameType] = new Sprite(new Frame(SUB_RESOURCES[gameType], false), false);
					}
					if (m_spriteOverframe == null) {
						m_spriteOverframe = new Sprite(new Frame(OVERFRAME_RESOURCES[gameType], false), true);
					}
					if (m_spriteBorders == null) {
						m_spriteBorders = new Sprite[BORDER_RESOURCES.length];
						for (int i = 0; i < BORDER_RESOURCES.length; i++) {
							m_spriteBorders[i] = new Sprite(new Frame(BORDER_RESOURCES[i], false), false);
						}
					}
					m_spriteHold = new Sprite(new Frame(65625, false), false);
					if (gameType == 1) {
						m_spriteLeft = new Sprite(new Frame(65652, false), false);
						m_spriteRight = new Sprite(new Frame(65658, false), false);
					}
				break;
				case 2:
					if (m_spriteSymbols == null) {
						m_spriteSymbols = new Sprite[3];
					}
					if (m_spriteSymbols[gameType] == null) {
						m_spriteSymbols[gameType] = new Sprite(new Frame(WAARDEN_RESOURCES[gameType], false), true);
					}
					if (m_spriteSymbolsLit == null) {
						m_spriteSymbolsLit = new Sprite[3];
					}
					if (m_spriteSymbolsLit[gameType] == null) {
						m_spriteSymbolsLit[gameType] = new Sprite(new Frame(HIGHLIGHT_RESOURCES[gameType], false), true);
					}
					if (gameType == 2) {
						m_spriteBackdrop = new Sprite(new Frame(65696, false), false);
						m_spriteScore = new Sprite(new Frame[] { new Frame(65694, false), new Frame(65680, false) }, false);
						m_spriteTable = new Sprite(new Frame(65688, false), false);
						m_spriteDouble = new Sprite(new Frame[] { new Frame(65622, false), new Frame(65629, false), new Frame(65632, false) }, true);
					}
				break;
				case 3:
					if (m_spriteSpin == null) {
						m_spriteSpin = new Sprite[3];
					}
					if (m_spriteSpin[gameType] == null) {
						m_spriteSpin[gameType] = new Sprite(new Frame(FRAMEBIG_RESOURCES[gameType], false), true);
					}
				break;
				case 4: {
					// Builds the strings and, from the variant's prize table, the pay labels; the
					// table choice here matches paintOverlay.
					m_globalMessages = new String[MESS_ORDER1.length][];
					m_globalLabels = new String[SM_LABELS.length];
					int[][] prizes = m_rarePrizes;
					switch (gameType) {
						case 0:
							prizes = m_fixedPrizes;
						break;
						case 2:
							prizes = m_frequentPrizes;
						break;
						default:
						break;
					}
					m_payLabels2 = new String[prizes.length];
					for (int i = 0; i < prizes.length; i++) {
						m_payLabels2[i] = new StringBuffer().append("x").append(prizes[i][2]).toString();
					}
					for (int i = 0; i < MESS_ORDER1.length; i++) {
						m_globalMessages[i] = CardTable.wrapText(GameScreen.readString(MESS_ORDER1[i]));
					}
					for (int i = 0; i < SM_LABELS.length; i++) {
						m_globalLabels[i] = GameScreen.readString(SM_LABELS[i]);
					}
				}
				break;
				case 5:
					if (m_spriteLines == null) {
						m_spriteLines = new Sprite[3][6];
					}
					if (m_spriteLines[gameType][0] == null) {
						for (int i = 0; i < levelConfig[gameType][3]; i++) {
							m_spriteLines[gameType][i] = new Sprite(new Frame(LINE_RESOURCES[gameType][i], false), true);
						}
					}
				break;
				case 6:
					// Win effects are loaded only for variant 0, the only variant that shows them.
					if (gameType == 0 && m_spriteEffects == null) {
						m_spriteEffects = new Sprite[EFFECT_RESOURCES.length];
						for (int i = 0; i < EFFECT_RESOURCES.length; i++) {
							m_spriteEffects[i] = new Sprite(new Frame(EFFECT_RESOURCES[i], false), false);
						}
					}
				break;
				case 7:
					if (m_spriteCharacter == null) {
						m_spriteCharacter = new Sprite[3][7];
					}
					if (m_spriteCharacter[gameType][0] == null) {
						for (int i = 0; i < 7; i++) {
							m_spriteCharacter[gameType][i] = new Sprite(new Frame(EXTRAS_RESOURCES[gameType][i], false), true);
						}
					}
				break;
				default:
				break;
			}
		} catch (IOException e) {
		}
	}
	
	/**
	 * The result is the per-line bet times the active line count.
	 */
	private static int totalBet (int betPerLine) {
		return betPerLine * m_numActiveLines;
	}
}
