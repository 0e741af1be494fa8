/*
 * Runs a blackjack table as a state machine that advances one step per tick. update() handles
 * overlay input, then calls updateState, then moves card-slot animations and chip markers forward.
 * Dealing pushes a card code into handCards and allocates animated slots. STATE_SLOT_BUSY waits
 * for pending slots to finish, then jumps to returnState. STATE_FLIP_CARD or STATE_HOLE_CARD then
 * lays the card and jumps to afterState, so both must be set before handing off. mode picks the
 * bet rules: mode 0 bets from credits, modes 1 and 2 play from chipPool, and mode 2 doubles the
 * stake each hand. playerMode adds a computer rival on hands 3 and 4, and the table slides between
 * the two sides.
 */
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost all state is held in static fields, so only one table exists at a time. The public
 * instance methods are the entry points called from outside; the helpers are static.
 */
public class BlackjackGame extends CardTable
{

	public BlackjackGame()
	{
	}

	/**
	 * Ticks into the current table slide, or -1 when no slide is running.
	 */
	private static int animProgress = -1;
	/**
	 * playerTurn as seen on the previous tick; when it differs from the current value, a slide
	 * starts.
	 */
	private static boolean prevPlayerTurn = true;
	private static final int ANIM_DURATION = 500;
	/**
	 * Start and end of the current slide in pixels. 0 shows the player's side and -screenWidth
	 * shows the rival's side.
	 */
	private static int animFrom;
	private static int animTo;
	/**
	 * loadStageConfig reads each row as targetScore, initialBet, maxBet, minBet2, roundCount,
	 * addAmount, deckSize2. For example, the row in presetB gives a buy-in target of 100 and a
	 * maxBet of 50.
	 */
	public static final int presetA[][] = { { 0, 0, 1, 10, -1, 0, -1 } };

	public static final int presetB[][] = { { 100, 100, 50, 50, 10, 500, -1 } };

	public static final int presetC[][] = { { 50, 10, 10, 655360, 7, 1280, -1 } };

	/**
	 * Indexed as [mode][roundIndex]. Each mode has a single row, so roundIndex must be 0.
	 */
	public static final int presets[][][] = { presetA, presetB, presetC };

	/**
	 * Read once when the class loads. Rival cards and chips are drawn this many pixels further
	 * right, so they come into view when slideOffset reaches -screenWidth.
	 */
	public static final int screenWidth = GameScreen.getCanvasWidth();
	private static int slideOffset;

	/**
	 * loadStageConfig reads entries 0 to 5, 7 and 8 as tableRule, blackjackPayout, fiveCardPayout,
	 * insurancePayout, fastDeal, hardMode, deckCount and bonusB. With rulesA, blackjack uses
	 * payout code 0 (3:2) and five-card and insurance use code 3 (2:1).
	 */
	public static final int rulesA[] = { 1, 0, 3, 3, 1, 1, 0, 4, 5 };

	public static final int rulesB[] = { 1, 1, 1, 3, 1, 1, 0, 4, 5 };

	public static final int rulesC[] = { 1, 1, 1, 3, 1, 1, 0, 4, 5 };

	public static final int rulesByPreset[][] = { rulesA, rulesB, rulesC };

	/**
	 * Puts the state machine back to STATE_INIT, clears every slot and marker, and sets up the
	 * overlay painter.
	 */
	public void onStart()
	{
		state = STATE_INIT;
		returnState = STATE_INIT;
		timer = 0;
		centerY = 0;
		livesLeft = 3;
		menuOpen = false;
		cardSlot = -1;
		activeMaskHi = 0;
		activeMaskLo = 0;
		pendingMaskHi = 0;
		pendingMaskLo = 0;
		// Frees all 50 slots and clears the pending masks. Slots start with state 0, which
		// isSlotFree does not treat as free, so this step is what makes allocSlot usable.
		cancelAnimation();
		resetMarkers();

		painter.setAlignment(1, 1, 1);
		painter.setLineSpacing(4);
		painter.setFonts(GameScreen3.headerFont, GameScreen3.buttonFont, GameScreen3.buttonFont);
		overlayVisible = false;
		// Centres a 240-pixel-wide table. The shift binds looser than the subtraction, so a
		// 320-wide canvas gives (320-240)>>1 = 40. A canvas narrower than 240 clamps to 0.
		centerX = GameScreen.getCanvasWidth() - 240 >> 1;
		centerX = Math.max(centerX, 0);
		centerY = 0;
	}

	/**
	 * Drops every sprite and the layout and text tables. onSelect steps 1 to 8 must run again
	 * before paintContent or the dealing code touches them.
	 */
	public void onReset()
	{
		releaseSprite(tablePile);
		releaseSprite(handPileC);
		releaseSprite(handPileA);
		releaseSprite(handPileB);
		releaseSprite(cardFacePile);
		releaseSprite(cardFramePile);
		releaseSprite(holeCardPile);
		releaseSprite(discardPile);
		releaseSprite(chipPile);
		tablePile = null;
		handPileC = null;
		handPileA = null;
		handPileB = null;
		cardFacePile = null;
		cardFramePile = null;
		holeCardPile = null;
		discardPile = null;
		chipPile = null;

		layoutCoords = null;
		layoutOrder = null;
		messages = null;
		formats = null;
	}

	/**
	 * mode selects the preset and rule rows in loadStageConfig and decides whether getChips,
	 * addChips and removeChips use chipPool or credits. Set it before STATE_INIT runs.
	 */
	public void onAction(int newMode)
	{
		mode = newMode;
	}

	/**
	 * Each tick runs in this order: end-of-money check, HUD sync, overlay input, one state step,
	 * slot animation, marker decay, hints. It returns 1 when the caller should leave the table,
	 * otherwise 0.
	 */
	public int update(int ticks)
	{
		// Checked only at STATE_NEW_HAND. In mode 0 the player's credits must cover betStep, and
		// in playerMode the rival's must too. Without a rival, a failed check ends the session at
		// once. With a rival, the match is settled and STATE_MATCH_OVER runs for up to 5000 ticks.
		if ((getCredits(true) < betStep && mode == 0 && state == STATE_NEW_HAND)
				|| (getCredits(false) < betStep && playerMode && state == STATE_NEW_HAND))
		{
			if (!playerMode)
			{
				return 1;
			}

			timerLimit = 5000;
			timer = 0;
			settleRound();
			state = STATE_MATCH_OVER;
		}

		// In modes 1 and 2 the HUD shows chipPool rather than the credit balance.
		if (mode == 2 || mode == 1)
		{
			setDisplayedChips(chipPool);
		}

		// In playerMode, menuOpen simply mirrors whether the rival is acting.
		if (playerMode)
		{
			menuOpen = !playerTurn;
		}

		int result = 0;

		// While an overlay is up, pointer events go to its painter every tick. A non-prompt
		// overlay that offers a choice closes on left or right. A non-prompt overlay without a
		// choice closes on fire. Any other key is passed to the painter.
		if (overlayVisible)
		{
			if (lastTouchType != -1)
			{
				painter.pointerEvent(lastTouchX, lastTouchY, lastTouchType);
			}

			if (touchActive)
			{
				if (!overlayIsPrompt && overlayCanAct && (leftKeyDown || rightKeyDown))
				{
					overlayVisible = false;
				}
				else if (!overlayIsPrompt && !overlayCanAct && fireKeyDown)
				{
					overlayVisible = false;
				}
				else
				{
					painter.keyEvent(eventArg, eventType);
				}
			}

			painter.update(ticks);
		}

		// Runs after the input block. The key that closes an overlay is therefore still seen by
		// updateState in the same tick: left both dismisses a choice overlay and selects
		// nextStateA in STATE_AWAIT_CHOICE.
		if (!overlayVisible || overlayIsPrompt)
		{
			result = updateState(ticks);
		}

		// Slot animation continues even while an overlay holds the state machine.
		updateSlots(ticks);

		decayMarkers(true, ticks);
		decayMarkers(false, ticks);

		showStateHints();

		return result;
	}

	public void onSlotChanged(int delta)
	{
		scrollY += delta;
	}

	/**
	 * Advances the table by one state and returns 1 only from the quit, exit and match-over
	 * states. STATE_DOUBLE and STATE_HIT leave the switch and share the card-drawing code at the
	 * end. Every other case returns from inside the switch.
	 */
	private int updateState(int ticks)
	{
		int result = 0;

		// timer is capped at timerLimit, so a test like timer == timerLimit in STATE_AWAIT_TIMEOUT
		// is reached exactly.
		timer = Math.min(timerLimit, timer + ticks);

		// When the state changed since the last call, timer restarts at 0. Each state's first tick
		// therefore sees 0, whatever ticks was.
		if (state != lastState)
		{
			timer = 0;
		}

		lastState = state;

		if (playerMode)
		{
			// Linear interpolation between the slide ends. For example, from 0 to -240 with
			// animProgress 250 gives 0 + (-240)*250/500 = -120. At 500 or more the slide snaps to
			// animTo and stops.
			if (animProgress >= 0 && animFrom != animTo)
			{
				animProgress += ticks;

				if (animProgress >= ANIM_DURATION)
				{
					animProgress = -1;
					animFrom = animTo;
					slideOffset = animFrom;
				}
				else
				{
					slideOffset = animFrom + (animTo - animFrom) * animProgress / ANIM_DURATION;
				}
			}
			else
			{
				// With no slide running, the table rests at animFrom, which holds the last target
				// once a slide has finished.
				slideOffset = animFrom;
			}

			// A turn change, seen as playerTurn flipping, starts a new slide from wherever the
			// table is now. This lets a slide reverse cleanly partway through. The player's side
			// rests at 0 and the rival's side at -screenWidth.
			if (prevPlayerTurn != playerTurn)
			{
				animProgress = 0;
				animFrom = slideOffset;
				animTo = playerTurn ? 0 : -screenWidth;
			}

			prevPlayerTurn = playerTurn;
		}

		switch (state)
		{
			// Each of these states does its work in a helper that sets the next state, so the
			// switch returns straight away.
			case STATE_INIT:
				loadStageConfig();
				return result;

			case STATE_INTRO:
				startRound();
				return result;

			case STATE_NEW_HAND:
				dealRound();
				return result;

			case STATE_BETTING:
				placeBet();
				return result;

			case STATE_PLACE_BETS:
				commitBets();
				return result;

			case STATE_WAIT:
				waitState();
				return result;

			case STATE_START_DEAL:
				startDeal();
				return result;

			case STATE_DEAL_CARDS:
				dealOpeningCards();
				return result;

			case STATE_INSURANCE:
				handleInsurance();
				return result;

			case STATE_AFTER_INSURANCE:
				advanceToActions();
				return result;

			case STATE_SHOW_ACTIONS:
				// A command is offered only when its action is legal; otherwise 30 is passed in
				// its slot. The split test always looks at hand 1. Cash-out is offered only in
				// mode 2.
				setControlCommands(canSplitHand(1) ? 4 : 30, canDoubleHand(activeHand) ? 5 : 30,
						24, mode != 2 ? 30 : (canQuitRound(activeHand) ? 14 : 30), 6);
				setControlsVisible(true);
				setShowControls(true);

				// The commands are built once here. STATE_PLAYER_TURN then polls keys every tick
				// without rebuilding them.
				state = STATE_PLAYER_TURN;
				return result;

			case STATE_PLAYER_TURN:
				playerTurn = true;

				highlightHand(1, false);
				highlightHand(2, false);
				highlightHand(activeHand, true);

				// Right after a split, each hand holds one card. The hand is given its second card
				// automatically before the player is offered any choice.
				if (handCardCount(activeHand) == 1)
				{
					state = STATE_HIT;
					return result;
				}

				// Keys are tested in a fixed order: right doubles, left splits, up stands, down
				// cashes out, fire hits. A key whose action is illegal falls through to the later
				// tests in the same tick.
				if (touchActive
						&& (fireKeyDown || leftKeyDown || rightKeyDown || upKeyDown || downKeyDown))
				{
					if (rightKeyDown && canDoubleHand(activeHand))
					{
						state = STATE_DOUBLE;
						return result;
					}

					if (leftKeyDown && canSplitHand(1))
					{
						state = STATE_SPLIT;
						return result;
					}

					if (upKeyDown)
					{
						state = STATE_STAND;
						return result;
					}

					if (downKeyDown && canQuitRound(activeHand))
					{
						state = STATE_CASH_OUT;
						return result;
					}

					if (fireKeyDown)
					{
						state = STATE_HIT;
						return result;
					}
				}

				return result;

			case STATE_SPLIT:
			{
				// The player's second hand takes a stake equal to the first, paid through
				// removeChips. The top card of hand 1 then moves to hand 2. The rival pays from
				// its own credits and moves hand 3's top card to hand 4.
				if (playerTurn)
				{
					splitPlayer = true;
					secondBet = firstBet;
					handsPlayed++;
					removeChips(secondBet, false);
					pushHandCard(2, popHandCard(1));
				}
				else
				{
					splitRival = true;
					rivalSecondBet = rivalFirstBet;
					adjustCredits(rivalSecondBet, false);
					pushHandCard(4, popHandCard(3));
				}

				// Marker place 1 is the second hand's chip stack, so the new stake appears beside
				// the first.
				addMarker(playerTurn, 1, 1, playerTurn ? secondBet : rivalSecondBet, true);

				// The moved card was card 1 of the first hand. Its slots are now re-addressed as
				// card 0 of the second hand's group.
				int group = makeGroup(playerTurn ? 2 : 4, 1);

				// findSlot resumes from slotCursor, so the cursor must be rewound before each new
				// search.
				resetSlotCursor();

				int slot;

				// the split card moves to the second hand position
				while ((slot = findSlot(group)) != -1)
				{
					// Entries 26 and 27 are layout entry 13, which getLayoutCoord uses for card 0
					// of a second hand. Layer 1548 matches the layer base the draw code gives
					// second hands. After this, highlightHand, collectCards and later draws find
					// the card under its new hand.
					cardSlots[slot][3] = layoutCoords[26];
					cardSlots[slot][4] = layoutCoords[27];
					cardSlots[slot][12] = makeGroup(playerTurn ? 3 : 5, 0);
					cardSlots[slot][13] = 1548;
				}

				// The player goes back through STATE_SHOW_ACTIONS so the commands are rebuilt for
				// the changed hand. The rival resumes its own turn.
				state = playerTurn ? STATE_SHOW_ACTIONS : STATE_RIVAL_TURN;
				return result;
			}

			// Pays the stake again, doubles it, and rebuilds the marker stack by sweeping the old
			// chips (direction 1) and adding the doubled amount. The break then falls into the
			// shared draw code, so exactly one card is dealt. After that card, STATE_CHECK_HAND
			// sees the doubled flag and ends the hand.
			case STATE_DOUBLE:
				if (playerTurn)
				{
					if (activeHand == 1)
					{
						removeChips(firstBet, false);
						firstDoubled = true;
						firstBet *= 2;
						clearMarker(playerTurn, 0, 1);
						addMarker(playerTurn, 0, 1, firstBet, true);
					}
					else
					{
						removeChips(secondBet, false);
						secondDoubled = true;
						secondBet *= 2;
						clearMarker(playerTurn, 1, 1);
						addMarker(playerTurn, 1, 1, secondBet, true);
					}
				}
				else if (activeHand == 3)
				{
					adjustCredits(rivalFirstBet, false);
					rivalFirstDoubled = true;
					rivalFirstBet *= 2;
					clearMarker(playerTurn, 0, 1);
					addMarker(playerTurn, 0, 1, rivalFirstBet, true);
				}
				else
				{
					adjustCredits(rivalSecondBet, false);
					rivalSecondDoubled = true;
					rivalSecondBet *= 2;
					clearMarker(playerTurn, 1, 1);
					addMarker(playerTurn, 1, 1, rivalSecondBet, true);
				}
				break;

			// Nothing is needed here; the draw code after the switch deals the card.
			case STATE_HIT:
				break;

			// Hands are played in this order: player hand 1, hand 2 if split, rival hand 3 in
			// playerMode, rival hand 4 if the rival split, then the dealer as activeHand 0.
			case STATE_STAND:
				if (playerTurn)
				{
					if (splitPlayer && activeHand == 1)
					{
						activeHand = 2;
						state = STATE_SHOW_ACTIONS;
						return result;
					}

					if (playerMode)
					{
						activeHand = 3;
						state = STATE_RIVAL_TURN;
						return result;
					}

					activeHand = 0;
					state = STATE_DEALER_TURN;
					return result;
				}

				if (splitRival && activeHand == 3)
				{
					activeHand = 4;
					state = STATE_RIVAL_TURN;
					return result;
				}

				activeHand = 0;
				state = STATE_DEALER_TURN;
				return result;

			// Runs after every drawn card has been laid. It decides whether the active hand goes
			// on, passes to the next hand, or hands play on. A hand that is blackjack or five-card
			// is finished first. Otherwise a total over 21 busts the hand, and a doubled hand or
			// exactly 21 ends it.
			case STATE_CHECK_HAND:
			{
				// The card hand-off chain is over, so neither return target should carry into the
				// next state.
				returnState = -1;
				afterState = -1;

				boolean split;
				int firstHand;
				int secondHand;

				if (playerTurn)
				{
					split = splitPlayer;
					firstHand = 1;
					secondHand = 2;
				}
				else
				{
					split = splitRival;
					firstHand = 3;
					secondHand = 4;
				}

				// Every path inside this block returns. Code after it therefore only sees hands
				// that are blackjack or five-card.
				if (!isBlackjack(activeHand) && !isFiveCard(activeHand))
				{
					// Bust. On a split the first hand passes play to the second. The second hand,
					// or an unsplit hand, passes play to the next participant.
					if (handTotal(activeHand) > 21)
					{
						if (split)
						{
							if (activeHand == firstHand)
							{
								activeHand = secondHand;

								if (playerTurn)
								{
									firstBusted = true;
									state = STATE_SHOW_ACTIONS;
									showMessageAtSlot(messages[2], 2500);
									return result;
								}

								rivalFirstBusted = true;
								state = STATE_RIVAL_TURN;
								return result;
							}

							if (playerTurn)
							{
								secondBusted = true;

								// Without a rival, a player whose every hand has busted skips the
								// dealer and goes straight to settling.
								if (firstBusted && secondBusted)
								{
									if (playerMode)
									{
										activeHand = 3;
										state = STATE_RIVAL_TURN;
										return result;
									}

									state = STATE_SETTLE;
									return result;
								}

								if (playerMode)
								{
									activeHand = 3;
									state = STATE_RIVAL_TURN;
									return result;
								}

								activeHand = 0;
								state = STATE_DEALER_TURN;
								return result;
							}

							rivalSecondBusted = true;
							activeHand = 0;
							state = STATE_DEALER_TURN;
							return result;
						}

						// An unsplit player bust with no rival settles at once, since the dealer
						// has no hand left to beat.
						if (playerTurn)
						{
							firstBusted = true;

							if (playerMode)
							{
								activeHand = 3;
								state = STATE_RIVAL_TURN;
								return result;
							}

							state = STATE_SETTLE;
							return result;
						}

						rivalFirstBusted = true;
						activeHand = 0;
						state = STATE_DEALER_TURN;
						return result;
					}

					// On a split, a hand is finished once it is doubled or reaches exactly 21;
					// otherwise its owner keeps acting on it.
					if (split)
					{
						if (playerTurn)
						{
							if (activeHand == firstHand && (firstDoubled || handTotal(activeHand) == 21))
							{
								activeHand = secondHand;
								state = STATE_SHOW_ACTIONS;
								return result;
							}

							if (activeHand == secondHand && (secondDoubled || handTotal(activeHand) == 21))
							{
								if (playerMode)
								{
									activeHand = 3;
									state = STATE_RIVAL_TURN;
									return result;
								}

								activeHand = 0;
								state = STATE_DEALER_TURN;
								return result;
							}

							state = STATE_SHOW_ACTIONS;
							return result;
						}

						if (activeHand == firstHand && (firstDoubled || handTotal(activeHand) == 21))
						{
							activeHand = secondHand;
							state = STATE_RIVAL_TURN;
							return result;
						}

						if (activeHand == secondHand && (secondDoubled || handTotal(activeHand) == 21))
						{
							activeHand = 0;
							state = STATE_DEALER_TURN;
							return result;
						}

						state = STATE_RIVAL_TURN;
						return result;
					}

					// An unsplit hand is hand 1 for the player and hand 3 for the rival; each is
					// judged by its own doubled flag.
					if (!(playerTurn ? firstDoubled : rivalFirstDoubled) && handTotal(activeHand) != 21)
					{
						if (playerTurn)
						{
							state = STATE_SHOW_ACTIONS;
							return result;
						}

						state = STATE_RIVAL_TURN;
						return result;
					}

					// The hand is finished. The rival plays next in playerMode; otherwise the
					// dealer plays.
					if (playerMode && playerTurn)
					{
						activeHand = 3;
						state = STATE_RIVAL_TURN;
						return result;
					}

					activeHand = 0;
					state = STATE_DEALER_TURN;
					return result;
				}

				// Blackjack or five-card on a split hand. The first hand passes to the second.
				// From the second hand, if either hand is still undecided, play passes to the
				// rival or the dealer; if not, the round settles and the dealer is skipped.
				if (split)
				{
					boolean showMessage = true;
					boolean firstDone = playerTurn ? firstBusted : rivalFirstBusted;
					boolean secondDone = playerTurn ? secondBusted : rivalSecondBusted;
					// Captured before activeHand moves on, because afterwards activeHand names the
					// next hand.
					boolean firstWasBlackjack = activeHand == firstHand && isBlackjack(activeHand);

					if (activeHand == firstHand)
					{
						activeHand = secondHand;

						if (playerTurn)
						{
							state = STATE_SHOW_ACTIONS;
						}
						else
						{
							state = STATE_RIVAL_TURN;
						}
					}
					else if ((!isBlackjack(firstHand) && !isFiveCard(firstHand) && !firstDone)
							|| (!isBlackjack(secondHand) && !isFiveCard(secondHand) && !secondDone))
					{
						if (playerMode && playerTurn)
						{
							playerTurn = false;
							activeHand = 3;
							state = STATE_RIVAL_TURN;
						}
						else
						{
							state = STATE_DEALER_TURN;
						}
					}
					else if (playerMode && playerTurn)
					{
						activeHand = 3;
						state = STATE_RIVAL_TURN;
					}
					else
					{
						// showHandResult shows its own result text, so the interim message is
						// skipped.
						state = STATE_SETTLE;
						showMessage = false;
					}

					if (showMessage)
					{
						if (!isBlackjack(activeHand) && !firstWasBlackjack)
						{
							showMessageAtSlot(messages[1], 2500);
							return result;
						}

						showMessageAtSlot(messages[0], 2500);
					}

					return result;
				}

				if (!isBlackjack(activeHand) && !isFiveCard(activeHand))
				{
					if (playerMode && playerTurn)
					{
						activeHand = 3;
						state = STATE_RIVAL_TURN;
						return result;
					}

					state = STATE_DEALER_TURN;
					return result;
				}

				// An unsplit hand that reached blackjack or five cards. The rival plays next in
				// playerMode. Without a rival, the dealer is skipped and the hand settles.
				if (playerMode && playerTurn)
				{
					activeHand = 3;
					state = STATE_RIVAL_TURN;
					return result;
				}

				state = playerMode ? STATE_DEALER_TURN : STATE_SETTLE;
				return result;
			}

			// The dealer draws until it reaches 17, holds five cards, or every player or rival hand
			// is already decided (busted, blackjack or five-card). An ace counts as 11 in handTotal
			// whenever that does not bust, so a soft 17 also stands.
			case STATE_DEALER_DRAW:
			{
				// A rival hand counts as decided when there is no rival, or when the hand busted,
				// is blackjack or holds five cards. The second rival hand also counts as decided
				// when the rival never split.
				boolean rivalFirstDone = !playerMode || rivalFirstBusted || isBlackjack(3) || isFiveCard(3);
				boolean rivalSecondDone = !splitRival || rivalSecondBusted || isBlackjack(4) || isFiveCard(4);

				dealerDrawing = true;

				int count = handCardCount(0);
				int total = handTotal(0);

				boolean firstSettled = firstBusted || isBlackjack(1) || isFiveCard(1);
				boolean secondSettled = secondBusted || isBlackjack(2) || isFiveCard(2);

				if (firstSettled && (!splitPlayer || secondSettled) && rivalFirstDone && rivalSecondDone
						|| count >= 5 || total >= 17)
				{
					returnState = -1;
					afterState = -1;
					state = STATE_SETTLE;
					return result;
				}

				// Deals one dealer card per pass. SLOT_BUSY waits for it, FLIP_CARD lays it, and
				// control returns here, so the dealer's total is checked again after every card.
				pushHandCard(0, cardCode = nextCard());

				cardGroup = makeGroup(1, count);

				cardSlot = allocSlot(1, 1536 + count, cardValuesA[count], 0, 0, 0, 1, 1, 1, 0,
						cardGroup, 0, false, true, true);

				afterState = STATE_DEALER_DRAW;
				returnState = STATE_FLIP_CARD;
				state = STATE_SLOT_BUSY;
				return result;
			}

			case STATE_SETTLE:
				showHandResult();
				return result;

			case STATE_SHOW_RESULT:
				tickResult();

				// tickResult runs first, so the last round's result is handled before the
				// match-over screen replaces it.
				if (playerMode && roundNumber >= totalRounds)
				{
					timerLimit = 5000;
					timer = 0;
					settleRound();
					state = STATE_MATCH_OVER;
				}

				return result;

			// update passes this 1 on to the caller.
			case STATE_QUIT:
			case STATE_EXIT:
				return 1;

			case STATE_OUT_OF_CHIPS:
				showOutOfChips();
				return result;

			case STATE_ROUNDS_DONE:
				showWinMessage();
				return result;

			// Left takes nextStateA and right takes nextStateB. The callers set nextStateA to
			// STATE_QUIT and put the continue target in nextStateB.
			case STATE_AWAIT_CHOICE:
				if (touchActive && (leftKeyDown || rightKeyDown))
				{
					if (leftKeyDown)
					{
						state = nextStateA;
						return result;
					}

					state = nextStateB;
				}

				return result;

			// returnState is kept, unlike in the timeout and busy waits below.
			case STATE_AWAIT_CONFIRM:
				if (touchActive && fireKeyDown)
				{
					state = returnState;
				}

				return result;

			case STATE_AWAIT_TIMEOUT:
				if (touchActive && fireKeyDown || timer == timerLimit)
				{
					state = returnState;
					returnState = -1;
				}

				return result;

			// Waits until no slot is both active and pending, then resumes returnState.
			case STATE_SLOT_BUSY:
				if (!isAnimating())
				{
					state = returnState;
					returnState = -1;
				}

				return result;

			// The high 16 bits of the slot's group give the seat type (1 dealer, 2 and 3 player
			// hands, 4 and 5 rival hands). The type is mapped to the hand number used by
			// getLayoutCoord. The low 16 bits give the card index within the hand.
			case STATE_FLIP_CARD:
			{
				int handType = 0;

				switch (getSlotGroup(cardSlot) >> 16 & 0xffff)
				{
				case 1:
					handType = 0;
					break;
				case 2:
					handType = 1;
					break;
				case 3:
					handType = 2;
					break;
				case 4:
					handType = 3;
					break;
				case 5:
					handType = 4;
					break;
				default:
					break;
				}

				// Lays the card frame and face at the hand's layout anchor, on the dealing slot's
				// layer. The dealing slot is then freed.
				placeCardPair(handType, getSlotGroup(cardSlot) & 0xffff, cardSlot, cardGroup, cardCode);

				freeSlot(cardSlot);

				state = afterState;
				return result;
			}

			// The dealer's second card is laid face down through dealHoleCard instead of
			// placeCardPair.
			case STATE_HOLE_CARD:
				dealHoleCard(cardSlot, cardGroup);

				freeSlot(cardSlot);

				state = afterState;
				return result;

			case STATE_DEALER_TURN:
				// If every hand of the player (and of the rival) has busted, the dealer's cards
				// are neither revealed nor drawn.
				if ((playerMode && firstBusted && rivalFirstBusted && (!splitPlayer || secondBusted) && (!splitRival || rivalSecondBusted))
						|| (!playerMode && firstBusted && (!splitPlayer || secondBusted)))
				{
					state = STATE_SETTLE;
					return result;
				}

				highlightHand(1, false);
				highlightHand(2, false);
				highlightHand(3, false);
				highlightHand(4, false);
				highlightHand(0, true);

				// FLIP_CARD lays the face from cardCode, so cardCode must be set to the hole card
				// here.
				cardCode = peekHandCard(0, 1);

				cardGroup = makeGroup(1, 1);

				resetSlotCursor();

				// Finds the face-down slot for dealer card 1 and starts it. It is marked pending
				// so SLOT_BUSY waits for it before FLIP_CARD lays the real face.
				cardSlot = findSlot(cardGroup);

				markGroupPending(cardGroup);

				startGroupSlots(cardGroup);

				setControlCommands(30, 30, 30, 30, 30);
				setControlsVisible(true);
				setShowControls(true);

				state = STATE_SLOT_BUSY;
				returnState = STATE_FLIP_CARD;
				afterState = STATE_DEALER_DRAW;
				return result;

			case STATE_COLLECT_CARDS:
				collectCards();
				return result;

			case STATE_RESTACK_CARDS:
				restackCards();
				return result;

			// Pays the buy-in for a mode 1 or 2 run out of credits, since fromCredits is true.
			case STATE_PAY_BUY_IN:
				removeChips(targetScore, true);

				state = STATE_NEW_HAND;
				return result;

			case STATE_CASH_OUT:
			{
				// Refunds every stake on the table to credits. The overlay reports only firstBet.
				// Left quits; right starts a new run.
				addChips(firstBet + (splitPlayer ? secondBet : 0), true);

				final int width = GameScreen.getCanvasWidth();

				final int height = GameScreen.getPlayAreaHeight();

				showOverlay(214, new String[] { Integer.toString(firstBet) },
						5 * width / 100, 30 * height / 100, 90 * width / 100,
						40 * height / 100, true, false);

				setControlCommands(20, 22, 30, 30, 30);
				setControlsVisible(true);
				setShowControls(true);

				state = STATE_AWAIT_CHOICE;
				nextStateB = STATE_INTRO;
				nextStateA = STATE_QUIT;
				return result;
			}

			// Computer play for the rival. It waits 700 ticks, then decides in priority order:
			// draw to a single card, double, split, stand, otherwise hit. Standing also waits
			// until timer reaches 1400. timer restarts on every state change, so each card brings
			// a new pause.
			case STATE_RIVAL_TURN:
			{
				playerTurn = false;

				timerLimit = 1400;

				highlightHand(3, false);
				highlightHand(4, false);
				highlightHand(activeHand, true);

				// Face cards clamp to 10. An ace keeps rank 1, which the stand rule below treats
				// separately.
				int dealerUpCard = Math.min(getRank(peekHandCard(0, 0)), 10);

				// the rival waits a moment before acting
				if (timer < 700)
				{
					return result;
				}

				if (handCardCount(activeHand) == 1)
				{
					state = STATE_HIT;
					return result;
				}

				// Doubles whenever doubling is legal and the hand's total beats the dealer's
				// up-card value. For example, 10 against a 6 up doubles.
				if (canDoubleHand(activeHand) && handTotal(activeHand) > dealerUpCard)
				{
					state = STATE_DOUBLE;
					return result;
				}

				// Splits aces and ten-value pairs only.
				if (canSplitHand(activeHand)
						&& (getRank(peekHandCard(activeHand, 0)) == 1
								|| Math.min(10, getRank(peekHandCard(activeHand, 0))) == 10))
				{
					state = STATE_SPLIT;
					return result;
				}

				// Stands on 18 or more. It also stands on 16 or 17 when the total is at least the
				// up-card plus 10, unless the dealer shows an ace. For example, 16 stands against
				// a 6 (16 >= 16) but hits against a 7.
				if (handTotal(activeHand) >= 16
						&& (handTotal(activeHand) >= 18
								|| handTotal(activeHand) >= dealerUpCard + 10 && dealerUpCard != 1))
				{
					if (timer >= 1400)
					{
						state = STATE_STAND;
					}

					return result;
				}

				state = STATE_HIT;
				return result;
			}

			case STATE_MATCH_OVER:
				// Leaves once timer reaches timerLimit, or earlier on fire after the first 1000
				// ticks.
				if (timer < timerLimit && (timer <= 1000 || !touchActive || !fireKeyDown))
				{
					return result;
				}

				return 1;

			default:
				return result;
		}

		// hit or double: draw one more card to the active hand
		int count = handCardCount(activeHand);

		// A hand holds at most five cards, the width of a handCards row.
		if (count < 5)
		{
			// Card layers start at 1536 for hand 1 and at 1548 for every other hand.
			int layerBase = activeHand == 1 ? 0 : 12;

			int groupType;

			if (playerTurn)
			{
				groupType = activeHand == 1 ? 2 : 3;
			}
			else
			{
				groupType = activeHand == 3 ? 4 : 5;
			}

			pushHandCard(activeHand, cardCode = nextCard());

			cardGroup = makeGroup(groupType, count);

			// Hands with group types 3 and 5 use cardValuesC and sprite kind 6; types 2 and 4 use
			// cardValuesB and kind 2.
			cardSlot = allocSlot(1, 1536 + layerBase + count,
					groupType != 2 && groupType != 4 ? cardValuesC[count] : cardValuesB[count], 0, 0, 0,
					groupType != 2 && groupType != 4 ? 6 : 2, 1, 1, 0, cardGroup, 0, false, true, true);

			// The chain runs SLOT_BUSY until the card has landed, then FLIP_CARD to lay it, then
			// CHECK_HAND to judge the hand.
			state = STATE_SLOT_BUSY;
			returnState = STATE_FLIP_CARD;
			afterState = STATE_CHECK_HAND;
		}

		return result;
	}

	/**
	 * Copies the preset row and the rule row for the current mode into the table fields, then
	 * starts the intro.
	 */
	private final void loadStageConfig()
	{
		targetScore = presets[mode][roundIndex][0];
		initialBet = presets[mode][roundIndex][1];
		maxBet = presets[mode][roundIndex][2];
		minBet2 = presets[mode][roundIndex][3];
		roundCount = presets[mode][roundIndex][4];
		addAmount = presets[mode][roundIndex][5];
		deckSize2 = presets[mode][roundIndex][6];

		// Only mode 1 takes betStep from the preset's maxBet entry. For example, presetB sets
		// betStep to 50.
		if (mode == 1)
		{
			betStep = presets[mode][roundIndex][2];
		}

		tableRule = rulesByPreset[mode][0];
		blackjackPayout = rulesByPreset[mode][1];
		fiveCardPayout = rulesByPreset[mode][2];
		insurancePayout = rulesByPreset[mode][3];
		fastDeal = rulesByPreset[mode][4] == 1;
		hardMode = rulesByPreset[mode][5] == 1;
		deckCount = rulesByPreset[mode][7];
		bonusB = rulesByPreset[mode][8];

		streak = 0;
		bestStreakRun = 0;

		firstRoundFlag = true;

		// Both sides' bets start at maxBet, and betStep becomes the minimum.
		setMinBet(betStep);
		setBetAmount(maxBet, true);
		setBetAmount(maxBet, false);
		state = STATE_INTRO;
		playerTurn = true;
		menuOpen = false;
	}

	/**
	 * Resets per-run values, such as the hand counter, chipPool and lives, then gates entry for
	 * modes 1 and 2. The first time, if credits reach targetScore, it offers the buy-in (left
	 * quits, right pays). Later runs pay without asking. If credits fall short, it shows a notice
	 * and quits once the player confirms.
	 */
	private final void startRound()
	{
		handIndex = 0;

		lastBet = -1;

		chipPool = initialBet;

		wasShown = false;

		livesLeft = 3;

		state = STATE_NEW_HAND;

		resetMarkers();

		final int width = GameScreen.getCanvasWidth();

		final int height = GameScreen.getPlayAreaHeight();

		if (mode == 1 || mode == 2)
		{
			if (getChips(true) >= targetScore && firstRoundFlag)
			{
				showOverlay(mode == 1 ? 212 : 218,
						mode == 1
								? new String[] { Integer.toString(roundCount),
										Integer.toString(targetScore) }
								: new String[] { Integer.toString(targetScore) },
						5 * width / 100, 30 * height / 100, 90 * width / 100,
						40 * height / 100, true, false);

				setControlCommands(20, 22, 30, 30, 30);
				setControlsVisible(true);
				setShowControls(true);

				state = STATE_AWAIT_CHOICE;

				nextStateB = STATE_PAY_BUY_IN;
				nextStateA = STATE_QUIT;

				firstRoundFlag = false;
			}
			else if (getChips(true) < targetScore)
			{
				showOverlay(157, null,
						5 * width / 100, 30 * height / 100, 90 * width / 100,
						40 * height / 100, false, false);

				setControlCommands(30, 30, 30, 30, 21);
				setControlsVisible(true);
				setShowControls(true);

				state = STATE_AWAIT_CONFIRM;

				returnState = STATE_QUIT;

				CardTable.setInfoVisible(false);
			}
			else
			{
				state = STATE_PAY_BUY_IN;
			}
		}
	}

	/**
	 * Clears every per-hand flag and stake for both sides. It then either opens betting or reuses
	 * the last bet.
	 */
	private final void dealRound()
	{
		cancelAnimation();

		wasShown = true;

		insured = false;
		firstBet = 0;
		secondBet = 0;
		firstWon = false;
		secondWon = false;
		firstPush = false;
		secondPush = false;
		firstBusted = false;
		secondBusted = false;
		firstDoubled = false;
		secondDoubled = false;
		rivalFirstBet = 0;
		rivalSecondBet = 0;
		rivalFirstWon = false;
		rivalSecondWon = false;
		rivalFirstPush = false;
		rivalSecondPush = false;
		rivalFirstBusted = false;
		rivalSecondBusted = false;
		rivalFirstDoubled = false;
		rivalSecondDoubled = false;
		dealerDrawing = false;
		playerTurn = true;

		// In mode 0 a remembered bet larger than the credits is clamped to them. lastBet is then
		// reset to -1, which forces the betting screen again.
		if (mode == 0)
		{
			int credits = getCredits(true);

			if (getBetAmount(true) > credits)
			{
				setBetAmount(credits, true);

				resetMarkerSlot(true, 0, credits);

				lastBet = -1;
			}
		}

		// Counted per deal; a split adds a further count.
		handsPlayed++;

		if (mode == 0 && lastBet == -1)
		{
			setControlCommands(9, 8, 3, 2, 21);
			setControlsVisible(true);
			setShowControls(true);

			state = STATE_BETTING;
		}
		else
		{
			// Modes 1 and 2 never set lastBet, so it stays -1 and no chips are added here;
			// commitBets adds their stake.
			addMarker(true, 0, 1, lastBet, true);

			if (playerMode)
			{
				addMarker(false, 0, 1, rivalLastBet, true);
			}

			state = STATE_PLACE_BETS;
		}

		if (mode == 1 || mode == 2)
		{
			// Shows the number of the hand about to be played, counting from 1.
			showMessageAtSlot(CardTable.wrapText(GameScreen.formatText(formats[0],
					new String[] { Integer.toString(handIndex + 1) })), 2500);
		}
	}

	/**
	 * Runs every tick in STATE_BETTING. It copies the current bet into firstBet and lastBet, moves
	 * on when updateBet returns true, and rebuilds the bet stack without animation so it follows
	 * the chosen amount.
	 */
	private final void placeBet()
	{
		firstBet = lastBet = getBetAmount(true);

		if (updateBet())
		{
			state = STATE_PLACE_BETS;
		}

		resetMarkerSlot(true, 0, firstBet);
	}

	/**
	 * Takes both sides' stakes and moves on to the deal. roundNumber is increased before the
	 * rival's stake is sized.
	 */
	private final void commitBets()
	{
		setControlCommands(30, 30, 30, 30, 30);

		setControlsVisible(true);
		setShowControls(false);

		if (playerMode)
		{
			roundNumber++;
		}

		setBetAmount(defaultBet(), true);

		if (playerMode)
		{
			int rivalBet = betStep;

			// a rival that is behind raises its stake to catch up in the remaining rounds
			if (getCredits(true) > getCredits(false))
			{
				// For example, with betStep 10, totalRounds 10 and roundNumber 6, remaining is 4.
				// The bet is min(max, 10*8/4) = 20, and 20 is already a multiple of betStep.
				int remaining = Math.max(totalRounds - roundNumber, 1);

				int bet = Math.min(getMaxBet(false), rivalBet * 8 / remaining);

				rivalBet = bet - bet % betStep;
			}

			rivalLastBet = rivalBet;
			rivalFirstBet = rivalBet;
			setBetAmount(rivalBet, false);
			resetMarkerSlot(false, 0, rivalFirstBet);
		}

		// In mode 2 the stake is initialBet doubled once per hand already won. With initialBet 10,
		// hand index 3 stakes 80.
		firstBet = mode == 2 ? defaultBet() : getBetAmount(true);

		// The ladder's stake can pass the bankroll that clamps the current bet, so the HUD is
		// told the stake itself.
		if (mode == 2)
		{
			setBetOverride(firstBet);
		}

		if (mode != 0)
		{
			addMarker(true, 0, 1, firstBet, true);
		}

		// Modes 1 and 2 take the stake from chipPool; mode 0 takes it from credits.
		removeChips(firstBet, false);

		if (playerMode)
		{
			adjustCredits(rivalFirstBet, false);
		}

		state = STATE_WAIT;
	}

	/**
	 * A one-tick pause between taking the stakes and dealing.
	 */
	private final void waitState()
	{
		state = STATE_START_DEAL;
	}

	/**
	 * Resets the player's per-hand flags, empties all five hands, and builds and shuffles a deck
	 * of deckCount.
	 */
	private final void startDeal()
	{
		activeHand = 1;
		splitPlayer = false;
		firstDoubled = false;
		secondDoubled = false;
		firstBusted = false;
		secondBusted = false;

		clearHands();
		initDeck(0, deckCount);
		shuffleDeck();

		state = STATE_DEAL_CARDS;
	}

	/**
	 * Deals one card per call and re-enters through the slot chain. With a rival the order is
	 * player, rival, dealer, twice over; otherwise it is player, dealer, twice over. For example,
	 * with counts player 1, rival 1, dealer 0, the dealer is next; with player 1, rival 0, the
	 * rival is next.
	 */
	private final void dealOpeningCards()
	{
		final int playerCount = handCardCount(1);

		final int dealerCount = handCardCount(0);

		final int rivalCount = handCardCount(3);

		final boolean toPlayers = (playerMode && rivalCount == dealerCount) || (!playerMode && playerCount == dealerCount);

		final boolean toPlayer = (playerMode && playerCount == rivalCount) || !playerMode;

		if (toPlayers && ((rivalCount < 2 && playerMode) || (!playerMode && playerCount < 2)))
		{
			pushHandCard(toPlayer ? 1 : 3, cardCode = nextCard());

			cardGroup = makeGroup(toPlayer ? 2 : 4, toPlayer ? playerCount : rivalCount);

			cardSlot = allocSlot(1, 1536 + (toPlayer ? playerCount : rivalCount),
					cardValuesB[toPlayer ? playerCount : rivalCount], 0, 0, 0, 2, 1, 1, 0, cardGroup, 0,
					false, true, true);

			state = STATE_SLOT_BUSY;

			returnState = STATE_FLIP_CARD;

			afterState = STATE_DEAL_CARDS;
		}
		else if (!toPlayers && dealerCount < 2)
		{
			pushHandCard(0, cardCode = nextCard());

			if (dealerCount == 0)
			{
				// dealerShowsTen records whether the up-card is one of these four codes.
				// dealHoleCard shifts the hole card 8 pixels when it is.
				if (cardCode != 10 && cardCode != 26 && cardCode != 42 && cardCode != 58)
				{
					dealerShowsTen = false;
				}
				else
				{
					dealerShowsTen = true;
				}
			}

			cardGroup = makeGroup(1, dealerCount);

			cardSlot = allocSlot(1, 1536 + dealerCount, cardValuesA[dealerCount], 0, 0, 0, 1, 1, 1, 0,
					cardGroup, 0, false, true, true);

			state = STATE_SLOT_BUSY;

			// The dealer's first card is laid face up through FLIP_CARD; the second goes face down
			// through HOLE_CARD.
			returnState = dealerCount < 1 ? STATE_FLIP_CARD : STATE_HOLE_CARD;

			afterState = STATE_DEAL_CARDS;
		}
		else
		{
			// Only the player's opening blackjack is checked here; it skips the player's turn.
			// Otherwise an ace up-card offers insurance when canInsure allows it.
			if (isBlackjack(1))
			{
				if (playerMode)
				{
					activeHand = 3;
					state = STATE_RIVAL_TURN;
				}
				else
				{
					state = STATE_SETTLE;
				}
			}
			else if (isAce(peekHandCard(0, 0)) && canInsure())
			{
				showMessageAtSlot(messages[3], -1);

				setControlCommands(20, 22, 30, 30, 30);
				setControlsVisible(true);
				setShowControls(true);

				state = STATE_INSURANCE;
			}
			else
			{
				state = STATE_SHOW_ACTIONS;
			}

			afterState = -1;
			returnState = -1;
		}
	}

	/**
	 * Right buys insurance for half the first bet, rounded up (a bet of 25 costs 13), shown as
	 * marker place 2. Left declines. Either choice hides popup 0.
	 */
	private final void handleInsurance()
	{
		if (touchActive)
		{
			if (rightKeyDown)
			{
				insured = true;

				insuranceBet = (firstBet + 1) / 2;

				removeChips(insuranceBet, false);

				addMarker(true, 2, 1, insuranceBet, true);

				state = STATE_AFTER_INSURANCE;

				setPopupVisible(0, false);
			}
			else if (leftKeyDown)
			{
				insured = false;

				insuranceBet = 0;

				state = STATE_SHOW_ACTIONS;

				setPopupVisible(0, false);
			}
		}
	}

	private final void advanceToActions()
	{
		state = STATE_SHOW_ACTIONS;
	}

	/**
	 * Decides win or push for each hand, pays out, updates the markers, streaks and statistics,
	 * then shows the result.
	 */
	private final void showHandResult()
	{
		firstWon = false;
		secondWon = false;
		firstPush = false;
		secondPush = false;
		firstPayout = 0;
		secondPayout = 0;
		insuranceWin = 0;

		highlightHand(1, true);
		highlightHand(2, true);

		if (playerMode)
		{
			highlightHand(3, true);
			highlightHand(4, true);
		}

		highlightHand(0, true);

		firstPush = isPush(1);
		firstWon = isWin(1);

		if (playerMode)
		{
			rivalFirstPush = isPush(3);
			rivalFirstWon = isWin(3);
		}

		if (firstWon)
		{
			if (isBlackjack(1))
			{
				// A win returns the stake plus bet*numerator plus rounding, divided by the
				// denominator. For example, code 0 with a bet of 25 pays (75+1)/2 = 38 on top of
				// the 25.
				firstPayout = (payoutNumerator(blackjackPayout) * firstBet
						+ payoutRounding(blackjackPayout)) / payoutDenominator(blackjackPayout);
			}
			else if (isFiveCard(1))
			{
				firstPayout = (payoutNumerator(fiveCardPayout) * firstBet
						+ payoutRounding(fiveCardPayout)) / payoutDenominator(fiveCardPayout);
			}
			else
			{
				firstPayout = firstBet;
			}

			firstPayout += firstBet;
		}

		if (rivalFirstWon && playerMode)
		{
			if (isBlackjack(3))
			{
				rivalFirstPayout = (payoutNumerator(blackjackPayout) * rivalFirstBet
						+ payoutRounding(blackjackPayout)) / payoutDenominator(blackjackPayout);
			}
			else if (isFiveCard(3))
			{
				rivalFirstPayout = (payoutNumerator(fiveCardPayout) * rivalFirstBet
						+ payoutRounding(fiveCardPayout)) / payoutDenominator(fiveCardPayout);
			}
			else
			{
				rivalFirstPayout = rivalFirstBet;
			}

			rivalFirstPayout += rivalFirstBet;
		}

		if (splitPlayer)
		{
			secondPush = isPush(2);
			secondWon = isWin(2);

			if (secondWon)
			{
				if (isBlackjack(2))
				{
					secondPayout = (payoutNumerator(blackjackPayout) * secondBet
							+ payoutRounding(blackjackPayout)) / payoutDenominator(blackjackPayout);
				}
				else if (isFiveCard(2))
				{
					secondPayout = (payoutNumerator(fiveCardPayout) * secondBet
							+ payoutRounding(fiveCardPayout)) / payoutDenominator(fiveCardPayout);
				}
				else
				{
					secondPayout = secondBet;
				}

				secondPayout += secondBet;
			}
		}

		// Insurance pays only when the dealer has blackjack and some player hand is still
		// standing. Otherwise, if the dealer has blackjack, the insurance stack is swept away.
		// With code 3 a 13 stake pays 26.
		if (isBlackjack(0) && (!firstBusted || (splitPlayer && !secondBusted)))
		{
			if (insured)
			{
				insuranceWin = (payoutNumerator(insurancePayout) * insuranceBet
						+ payoutRounding(insurancePayout)) / payoutDenominator(insurancePayout);

				addMarker(true, 5, 0, insuranceBet, true);
			}
			else
			{
				clearMarker(true, 2, 0);
			}
		}

		// total is the chips returned to the player this hand, before insurance.
		int total = 0;

		if (firstWon)
		{
			addChips(firstPayout, false);

			total += firstPayout;
		}
		else if (firstPush)
		{
			addChips(firstBet, false);

			total += firstBet;
		}

		if (secondWon)
		{
			addChips(secondPayout, false);

			total += secondPayout;
		}
		else if (secondPush)
		{
			addChips(secondBet, false);

			total += secondBet;
		}

		if (playerMode)
		{
			if (rivalFirstWon)
			{
				addCredits(rivalFirstPayout, false);
			}
			else if (rivalFirstPush)
			{
				addCredits(rivalFirstBet, false);
			}

			if (rivalSecondWon)
			{
				addCredits(rivalSecondPayout, false);
			}
			else if (rivalSecondPush)
			{
				addCredits(rivalSecondBet, false);
			}
		}

		addChips(insuranceWin, false);

		int grandTotal = total + insuranceWin;

		// streak counts winning hands in a row. A split's second hand counts as a further hand: a
		// win extends the run and a loss resets it.
		if (firstWon)
		{
			streak++;

			if (streak > bestStreakRun)
			{
				bestStreakRun = streak;
			}

			if (mode == 2 && streak > bestStreak)
			{
				bestStreak = streak;
			}
		}
		else if (!firstWon)
		{
			streak = 0;
		}

		if (splitPlayer)
		{
			if (secondWon)
			{
				streak++;

				if (streak > bestStreakRun)
				{
					bestStreakRun = streak;
				}

				if (mode == 2 && streak > bestStreak)
				{
					bestStreak = streak;
				}
			}
			else if (!secondWon)
			{
				streak = 0;
			}
		}

		// Winnings stack at places 3 and 4 beside the bets. A lost bet is swept away with
		// direction 0, and a pushed stack stays.
		if (firstWon)
		{
			addMarker(true, 3, 0, firstPayout - firstBet, true);
		}
		else if (!firstPush)
		{
			clearMarker(true, 0, 0);
		}

		if (rivalFirstWon)
		{
			addMarker(false, 3, 0, rivalFirstPayout - rivalFirstBet, true);
		}
		else if (!rivalFirstPush)
		{
			clearMarker(false, 0, 0);
		}

		if (splitPlayer)
		{
			if (secondWon)
			{
				addMarker(true, 4, 0, secondPayout - secondBet, true);
			}
			else if (!secondPush)
			{
				clearMarker(true, 1, 0);
			}
		}

		// Only mode 0 offers a command in the fourth slot.
		if (mode == 0)
		{
			setControlCommands(30, 30, 30, 15, 10);
		}
		else
		{
			setControlCommands(30, 30, 30, 30, 10);
		}

		setControlsVisible(true);
		setShowControls(true);

		showResultMessage(2500);

		// handIndex is increased before tickResult compares it with roundCount. tickResult may
		// undo this in mode 2.
		handIndex++;

		state = STATE_SHOW_RESULT;

		if (grandTotal > bestTotal)
		{
			bestTotal = grandTotal;
		}

		if (firstBusted)
		{
			bustCount++;
		}

		if (firstWon)
		{
			handsWon++;
		}

		if (isBlackjack(1))
		{
			blackjackCount++;
		}

		if (splitPlayer)
		{
			if (secondBusted)
			{
				bustCount++;
			}

			if (secondWon)
			{
				handsWon++;
			}

			if (isBlackjack(2))
			{
				blackjackCount++;
			}
		}
	}

	/**
	 * Runs each tick while the result shows. Mode 0 waits for the player. Modes 1 and 2 continue
	 * on their own unless one of the run-ending checks sends them to a 2500-tick wait first.
	 */
	private final void tickResult()
	{
		boolean autoContinue = false;

		boolean advance = true;

		playerTurn = true;

		switch (mode)
		{
		case 0:
			// Only down matters here. It clears lastBet, so the next deal reopens the betting
			// screen.
			if (touchActive && (fireKeyDown || downKeyDown) && downKeyDown)
			{
				lastBet = -1;
			}
			break;

		case 1:
		case 2:
			autoContinue = true;

			// In mode 2, a lost hand with lives left costs a life and replays the same stake.
			// handIndex is stepped back and chipPool is refilled to that stake. For example, with
			// initialBet 10, a loss on hand index 2 refills chipPool to 40.
			if (mode == 2 && (!firstWon || (splitPlayer && !firstWon && !secondWon)) && livesLeft > 0 && !isPush(1))
			{
				handIndex--;
				livesLeft--;

				chipPool = getBetLimit();

				state = STATE_AWAIT_TIMEOUT;
				returnState = STATE_COLLECT_CARDS;
				timer = 0;
				timerLimit = 2500;
				advance = false;
				break;
			}

			// The run ends when chipPool cannot cover the next stake.
			if (getChips(false) < getBetLimit())
			{
				state = STATE_AWAIT_TIMEOUT;
				returnState = STATE_OUT_OF_CHIPS;
				timer = 0;
				timerLimit = 2500;
				advance = false;
				break;
			}

			// The run is complete once roundCount hands have been played.
			if (handIndex == roundCount)
			{
				state = STATE_AWAIT_TIMEOUT;
				returnState = STATE_ROUNDS_DONE;
				timer = 0;
				timerLimit = 2500;
				advance = false;
				break;
			}

			autoContinue = false;
			break;

		default:
			break;
		}

		// On continuing, stacks that won or pushed fly off in direction 1. Insurance leaves the
		// same way on a win and downward on a loss. The cards are collected unless a wait state
		// was set above.
		if ((touchActive && (fireKeyDown || (mode == 0 && downKeyDown))) || autoContinue)
		{
			setControlCommands(30, 30, 30, 30, 30);
			setControlsVisible(true);
			setShowControls(true);

			if (firstWon || firstPush)
			{
				clearMarker(true, 0, 1);
				clearMarker(true, 3, 1);
			}

			if (rivalFirstWon || rivalFirstPush)
			{
				clearMarker(false, 0, 1);
				clearMarker(false, 3, 1);
			}

			if (splitPlayer && (secondWon || secondPush))
			{
				clearMarker(true, 1, 1);
				clearMarker(true, 4, 1);
			}

			if (splitRival && (rivalSecondWon || rivalSecondPush))
			{
				clearMarker(false, 1, 1);
				clearMarker(false, 4, 1);
			}

			if (insured)
			{
				if (insuranceWin > 0)
				{
					clearMarker(true, 2, 1);
					clearMarker(true, 5, 1);
				}
				else
				{
					clearMarker(true, 2, 0);
				}
			}

			if (advance)
			{
				state = STATE_COLLECT_CARDS;
			}
		}
	}

	/**
	 * Replaces every card's slots with one discard slot at the same place and layer, running for
	 * 200 ticks. If no card is found, the state stays STATE_INTRO; otherwise SLOT_BUSY waits and
	 * then restacks.
	 */
	private final void collectCards()
	{
		state = STATE_INTRO;

		// Seats 0 and 1 are the player's hands, 2 the dealer, 3 and 4 the rival. Without a rival
		// only the first three are visited.
		for (int seat = 0; seat < (playerMode ? 5 : 3); seat++)
		{
			int hand = 0;

			int groupType = 0;

			switch (seat)
			{
			case 0:
				hand = 1;
				groupType = 2;
				break;
			case 1:
				hand = 2;
				groupType = 3;
				break;
			case 2:
				hand = 0;
				groupType = 1;
				break;
			case 3:
				hand = 3;
				groupType = 4;
				break;
			case 4:
				hand = 4;
				groupType = 5;
				break;
			default:
				break;
			}

			for (int card = 0; card < handCardCount(hand); card++)
			{
				boolean found = false;
				int layer = 0;
				int cardX = 0;
				int cardY = 0;

				resetSlotCursor();

				int slot;

				while ((slot = findSlot(makeGroup(groupType, card))) != -1)
				{
					found = true;

					// If the dealer never drew, card 1 is still the face-down slot, whose stored
					// position is an offset rather than a table spot. Its position is therefore
					// taken from the layout anchor.
					cardX = (!dealerDrawing && seat == 2 && card == 1) ? getLayoutCoord(hand, card, true) : cardSlots[slot][3];

					cardY = (!dealerDrawing && seat == 2 && card == 1) ? getLayoutCoord(hand, card, false) : cardSlots[slot][4];

					layer = getSlotLayer(slot);

					freeSlot(slot);
				}

				if (found)
				{
					allocSlot(1, layer, 0, 0, cardX, cardY, 7, 2, 1, 200, makeGroup(groupType, card), 0, true, false, true);

					state = STATE_SLOT_BUSY;

					returnState = STATE_RESTACK_CARDS;
				}
			}
		}
	}

	/**
	 * Plays each seat's deal animation backwards (direction 2) over 300 ticks, then waits for the
	 * slots and returns to STATE_NEW_HAND.
	 */
	private final void restackCards()
	{
		for (int seat = 0; seat < (playerMode ? 5 : 3); seat++)
		{
			int[] animations;

			int layerBase;

			int kind;

			int hand;

			int groupType;

			switch (seat)
			{
			case 0:
				animations = cardValuesB;
				layerBase = 1536;
				kind = 2;
				hand = 1;
				groupType = 2;
				break;
			case 1:
				animations = cardValuesC;
				layerBase = 1548;
				kind = 6;
				hand = 2;
				groupType = 3;
				break;
			case 3:
				animations = cardValuesB;
				layerBase = 1536;
				kind = 2;
				hand = 3;
				groupType = 4;
				break;
			case 4:
				animations = cardValuesC;
				layerBase = 1548;
				kind = 6;
				hand = 4;
				groupType = 5;
				break;
			default:
				animations = cardValuesA;
				layerBase = 1536;
				kind = 1;
				hand = 0;
				groupType = 1;
				break;
			}

			for (int card = 0; card < handCardCount(hand); card++)
			{
				allocSlot(1, layerBase + card, animations[card], 0, 0, 0, kind, 2, 1, 300,
						makeGroup(groupType, card), 2, true, false, true);
			}
		}

		state = STATE_SLOT_BUSY;

		returnState = STATE_NEW_HAND;
	}

	/**
	 * On finishing a run, adds addAmount to credits and shows it. Left quits; right starts again.
	 * Modes 1 and 2 differ only in the overlay text.
	 */
	private final void showWinMessage()
	{
		final int width = GameScreen.getCanvasWidth();

		final int height = GameScreen.getPlayAreaHeight();

		switch (mode)
		{
		case 1:
			addChips(addAmount, true);

			showMessageAtSlot(CardTable.wrapText(GameScreen.formatText(
					formats[1], new String[] { Integer.toString(addAmount) })),
					2500);

			showOverlay(216,
					new String[] { Integer.toString(addAmount) }, 5 * width / 100,
					30 * height / 100, 90 * width / 100, 40 * height / 100, true, false);

			setControlCommands(20, 22, 30, 30, 30);
			setControlsVisible(true);
			setShowControls(true);

			state = STATE_AWAIT_CHOICE;

			nextStateB = STATE_INTRO;

			nextStateA = STATE_QUIT;

			break;

		case 2:
			addChips(addAmount, true);

			showMessageAtSlot(CardTable.wrapText(GameScreen.formatText(
					formats[1], new String[] { Integer.toString(addAmount) })),
					2500);

			showOverlay(215, new String[] { Integer.toString(addAmount) },
					5 * width / 100, 30 * height / 100, 90 * width / 100,
					40 * height / 100, true, false);

			setControlCommands(20, 22, 30, 30, 30);
			setControlsVisible(true);
			setShowControls(true);

			state = STATE_AWAIT_CHOICE;

			nextStateB = STATE_INTRO;

			nextStateA = STATE_QUIT;

			break;

		default:
			break;
		}
	}

	/**
	 * When a run's chips run out: if credits still cover targetScore, another run is offered;
	 * otherwise a notice leads to quitting. Any insurance stack is swept away.
	 */
	private final void showOutOfChips()
	{
		final int width = GameScreen.getCanvasWidth();

		final int height = GameScreen.getPlayAreaHeight();

		switch (mode)
		{
		case 1:
		case 2:
			if (getChips(true) >= targetScore)
			{
				wasShown = false;

				showOverlay(213, null,
						5 * width / 100, 30 * height / 100, 90 * width / 100,
						40 * height / 100, true, false);

				setControlCommands(20, 22, 30, 30, 30);
				setControlsVisible(true);
				setShowControls(true);

				state = STATE_AWAIT_CHOICE;

				nextStateB = STATE_INTRO;

				nextStateA = STATE_QUIT;
			}
			else
			{
				showOverlay(157, null, 5 * width / 100,
						30 * height / 100, 90 * width / 100, 40 * height / 100, false, false);

				setControlCommands(30, 30, 30, 30, 21);
				setControlsVisible(true);
				setShowControls(true);

				state = STATE_AWAIT_CONFIRM;

				returnState = STATE_QUIT;
			}

			clearMarker(true, 2, 0);

			break;

		default:
			break;
		}
	}

	/**
	 * Payout codes 0 to 3 give the ratios 3:2, 1:1, 6:5 and 2:1. payoutRounding is added before
	 * the integer division. An unknown code gives 1:1 with rounding 1, which pays bet+1.
	 */
	private static int payoutNumerator(int rule)
	{
		int value = 1;

		switch (rule)
		{
		case 0:
			value = 3;
			break;
		case 1:
			value = 1;
			break;
		case 2:
			value = 6;
			break;
		case 3:
			value = 2;
			break;
		default:
			break;
		}

		return value;
	}

	/**
	 * Denominator of the payout ratio for each code, paired with payoutNumerator.
	 */
	private static int payoutDenominator(int rule)
	{
		int value = 1;

		switch (rule)
		{
		case 0:
			value = 2;
			break;
		case 1:
			value = 1;
			break;
		case 2:
			value = 5;
			break;
		case 3:
			value = 1;
			break;
		default:
			break;
		}

		return value;
	}

	/**
	 * Rounding added before dividing. Code 0 rounds a half up, so a bet of 5 pays 8. Code 2 rounds
	 * up from 0.4, so a bet of 2 pays 3 while a bet of 1 pays 1.
	 */
	private static int payoutRounding(int rule)
	{
		int value = 1;

		switch (rule)
		{
		case 0:
			value = 1;
			break;
		case 1:
			value = 0;
			break;
		case 2:
			value = 3;
			break;
		case 3:
			value = 0;
			break;
		default:
			break;
		}

		return value;
	}

	/**
	 * Lays a face-down card (kind 8) on the dealing slot's layer, at x offset 8 when
	 * dealerShowsTen is set and 0 otherwise. It runs for 500 ticks and is not pending, so
	 * SLOT_BUSY does not wait for it.
	 */
	private static void dealHoleCard(int slot, int group)
	{
		int offsetX = dealerShowsTen ? 8 : 0;

		allocSlot(2, getSlotLayer(slot), 0, 0, offsetX, 0, 8, 1, 1, 500, group,
				0, true, true, false);
	}

	/**
	 * Lays two slots at the hand's anchor: a frame (kind 4) and a face (kind 5) at frame
	 * suit*13+rank-1, so suit 2 rank 5 is frame 30. Both use direction 4, so drawSlots keeps their
	 * stored frame. The frame is allocated first and takes the lower free index, and the stable
	 * sort then draws it under the face.
	 */
	private static void placeCardPair(int handType, int index, int slot, int group, int card)
	{
		int cardX = getLayoutCoord(handType, index, true);
		int cardY = getLayoutCoord(handType, index, false);

		allocSlot(1, getSlotLayer(slot), 0, 0, cardX, cardY, 4, 4,
				0, 0, group, 0, true, true, false);

		allocSlot(2, getSlotLayer(slot), 0, getSuit(card) * 13 + getRank(card) - 1, cardX, cardY, 5, 4,
				0, 0, group, 0, true, true, false);
	}

	/**
	 * Sets frame 0 on the card-frame slots of a highlighted hand and frame 1 otherwise. Hand 1
	 * maps to group type 2, hand 2 to type 3, and any other value to type 1.
	 */
	private static void highlightHand(int hand, boolean highlight)
	{
		int count = handCardCount(hand);

		int groupType;

		if (hand == 1)
		{
			groupType = 2;
		}
		else if (hand == 2)
		{
			groupType = 3;
		}
		else
		{
			groupType = 1;
		}

		for (int card = 0; card < count; card++)
		{
			int group = makeGroup(groupType, card);

			resetSlotCursor();

			int slot;

			while ((slot = findSlot(group)) != -1)
			{
				if (getSlotKind(slot) == 4)
				{
					if (highlight)
					{
						setSlotFrame(slot, 0);
					}
					else
					{
						setSlotFrame(slot, 1);
					}
				}
			}
		}
	}

	/**
	 * Moves the top edge down to at least two text lines, shrinking the height by the same amount
	 * so the bottom stays put. For example, with a font height of 12 and y 10, y becomes 24 and
	 * height loses 14. A prompt overlay gets no text. The flags set last are read by update and
	 * paintContent.
	 */
	private void showOverlay(int id,
			String substrings[], int x, int y, int width, int height, boolean canAct, boolean prompt)
	{
		Font2 font = GameScreen3.textFont;

		if (y < font.getHeight() * 2)
		{
			height -= font.getHeight() * 2 - y;

			y = font.getHeight() * 2;
		}

		GameScreen.clearSlots();

		if (substrings == null)
		{
			painter.setItem(0, 1, prompt ? null : GameScreen.readString(id), (Image[]) null, 0);
		}
		else
		{
			painter.setItem(0, 1, prompt ? null : GameScreen.formatText(GameScreen.readString(id), substrings), (Image[]) null, 0);
		}

		painter.setSize(width, height);
		painter.refresh();

		onClose();

		overlayX = x;
		overlayY = y;
		overlayW = width;
		overlayH = height;
		overlayCanAct = canAct;
		overlayIsPrompt = prompt;
		overlayVisible = true;
	}

	/**
	 * Picks one result text in priority order: blackjack, five-card, win, push, bust, loss. In
	 * mode 2 with lives left, a loss shows livesLeft-1, because tickResult takes the life later.
	 */
	private static void showResultMessage(int time)
	{
		boolean blackjack = isBlackjack(1) || (splitPlayer && isBlackjack(2));

		boolean fiveCard = isFiveCard(1) || (splitPlayer && isFiveCard(2));

		boolean busted = firstBusted || (splitPlayer && secondBusted);

		boolean push = firstPush || (splitPlayer && secondPush);

		boolean won = firstWon || (splitPlayer && secondWon);

		int winnings = 0;

		if (firstWon)
		{
			winnings += firstPayout - firstBet;
		}

		if (splitPlayer && secondWon)
		{
			winnings += secondPayout - secondBet;
		}

		String winText = GameScreen.formatText(formats[1],
				new String[] { Integer.toString(winnings) });

		String lines[];

		if (blackjack)
		{
			lines = messages[0];
		}
		else if (fiveCard)
		{
			lines = messages[1];
		}
		else if (won)
		{
			lines = messages[6];
		}
		else if (push)
		{
			lines = messages[4];
		}
		else if (busted)
		{
			if (mode == 2 && livesLeft >= 1)
			{
				lines = CardTable.wrapText(GameScreen.formatText(formats[5],
						new String[] { Integer.toString(livesLeft - 1) }));
			}
			else
			{
				lines = messages[2];
			}
		}
		else if (mode == 2 && livesLeft >= 1)
		{
			lines = CardTable.wrapText(GameScreen.formatText(formats[5],
					new String[] { Integer.toString(livesLeft - 1) }));
		}
		else
		{
			lines = messages[5];
		}

		// A winning final hand in mode 2 always shows the win text.
		if (mode == 2 && handIndex == roundCount && (firstWon || (splitPlayer && secondWon)))
		{
			lines = messages[6];
		}

		// Winning texts get one more line with the net winnings, the payouts minus the stakes.
		if (won || blackjack || fiveCard)
		{
			String[] extended = new String[lines.length + 1];

			for (int i = 0; i < lines.length; i++)
			{
				extended[i] = lines[i];
			}

			extended[extended.length - 1] = winText;

			lines = extended;
		}

		if (!blackjack && !fiveCard && !won)
		{
			showMessageAtSlot(lines, time);
		}
		else
		{
			showMessageAtSlot(lines, time);
		}
	}

	/**
	 * Allowed only in mode 0, and only when half the first bet, rounded up, fits within the
	 * credits.
	 */
	private static boolean canInsure()
	{
		boolean result = false;

		if ((firstBet + 1) / 2 <= getChips(false) && mode == 0)
		{
			result = true;
		}

		return result;
	}

	/**
	 * Needs a pair of equal rank, a mode other than 2, no earlier split, and a stake that fits the
	 * side's credits or chips. A rival hand is treated as already split, so this is true only for
	 * player hands.
	 */
	private static boolean canSplitHand(int hand)
	{
		boolean result = false;

		boolean playerHand = hand == 1 || hand == 2;

		if (mode != 2)
		{
			int bet = playerHand ? firstBet : rivalFirstBet;

			boolean alreadySplit = playerHand ? splitPlayer : true;

			if (!alreadySplit && isSamePair(hand) && ((playerMode && bet <= getCredits(playerHand)) || (!playerMode && bet <= getChips(false))))
			{
				result = true;
			}
		}

		return result;
	}

	/**
	 * Allowed once per hand, on exactly two cards totalling 9, 10 or 11, in a mode other than 2,
	 * when the hand's stake fits. handTotal counts an ace as 11 whenever it can, so a two-card
	 * hand with an ace totals at least 12 and never qualifies.
	 */
	private static boolean canDoubleHand(int hand)
	{
		boolean result = false;

		boolean playerHand = hand == 1 || hand == 2;

		if (mode != 2 && ((hand == 1 && !firstDoubled) || (hand == 2 && !secondDoubled)
				|| (hand == 3 && !rivalFirstDoubled) || (hand == 4 && !rivalSecondDoubled)))
		{
			int total = handTotal(hand);

			if (handCardCount(hand) == 2 && (total == 9 || total == 10 || total == 11))
			{
				if (playerMode)
				{
					int first = playerHand ? firstBet : rivalFirstBet;

					int second = playerHand ? secondBet : rivalSecondBet;

					if ((hand == 1 || hand == 3 ? first : second) <= getCredits(playerHand))
					{
						result = true;
					}
				}
				else if ((hand == 1 ? firstBet : secondBet) <= getChips(false))
				{
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * The cash-out in STATE_PLAYER_TURN is offered only in mode 2, on a two-card hand.
	 */
	private static boolean canQuitRound(int hand)
	{
		return mode == 2 && handCardCount(hand) == 2;
	}

	/**
	 * Modes 1 and 2 read chipPool when fromCredits is false; every other case reads the player's
	 * credits.
	 */
	private static final int getChips(boolean fromCredits)
	{
		int result;

		if (mode != 0 && !fromCredits)
		{
			result = chipPool;
		}
		else
		{
			result = getCredits(true);
		}

		return result;
	}

	/**
	 * totalChips adds every amount, whichever balance receives it.
	 */
	private static final void addChips(int amount, boolean toCredits)
	{
		if (mode != 0 && !toCredits)
		{
			chipPool += amount;
		}
		else
		{
			addCredits(amount, true);
		}

		totalChips += amount;
	}

	/**
	 * Modes 1 and 2 with fromCredits false take the amount from chipPool; otherwise it goes
	 * through adjustCredits on the player's side.
	 */
	private static final void removeChips(int amount, boolean fromCredits)
	{
		if (mode != 0 && !fromCredits)
		{
			chipPool -= amount;
		}
		else
		{
			adjustCredits(amount, true);
		}
	}

	/**
	 * In mode 2 this is the stake for the current hand index (initialBet 10 at index 3 gives 80);
	 * otherwise it is maxBet.
	 */
	private static int getBetLimit()
	{
		return mode == 2 ? (1 << handIndex) * initialBet : maxBet;
	}

	private static final int defaultBet()
	{
		int result = 0;

		switch (mode)
		{
		case 0:
			// lastBet is -1 until a bet has been chosen, and maxBet stands in for it until then.
			result = lastBet == -1 ? maxBet : lastBet;
			break;

		case 1:
			result = maxBet;
			break;

		case 2:
			result = (1 << handIndex) * initialBet;
			break;

		default:
			break;
		}

		return result;
	}

	/**
	 * Blackjack and five-card always win, even against a dealer blackjack. Otherwise a dealer
	 * blackjack beats the hand, a bust loses even when the dealer also busts, a dealer bust wins,
	 * and a higher total wins. In mode 2 a tie also counts as a win.
	 */
	private static boolean isWin(int hand)
	{
		boolean result = false;

		if (!isBlackjack(hand) && !isFiveCard(hand))
		{
			if (isBlackjack(0))
			{
				result = false;
			}
			else if (handTotal(hand) > 21)
			{
				result = false;
			}
			else if (handTotal(0) > 21)
			{
				result = true;
			}
			else if (handTotal(hand) > handTotal(0))
			{
				result = true;
			}
			else if (isPush(hand) && mode == 2)
			{
				result = true;
			}
		}
		else
		{
			result = true;
		}

		return result;
	}

	/**
	 * A tie on totals of 21 or less, when neither the hand nor the dealer holds blackjack. For
	 * example, three-card 21 against three-card 21 is a push.
	 */
	private static boolean isPush(int hand)
	{
		boolean result = false;

		if (isBlackjack(hand))
		{
			return false;
		}

		if (isBlackjack(0))
		{
			return false;
		}

		if (handTotal(hand) <= 21 && handTotal(hand) == handTotal(0))
		{
			result = true;
		}

		return result;
	}

	// packs a hand group type into the high 16 bits and a card index into the low 16 bits
	private static int makeGroup(int type, int index)
	{
		// For example, type 3 with index 1 gives 0x00030001.
		return type << 16 & ~0xffff | index & 0xffff;
	}

	/**
	 * Shows no hints on the rival's turn. Each state sends its hint id at most once per tick.
	 */
	private static final void showStateHints()
	{
		if (!playerTurn)
		{
			return;
		}

		switch (state)
		{
		case STATE_INIT:
		case STATE_INTRO:
			GameScreen3.showHintOnce(32);
			break;

		case STATE_NEW_HAND:
			GameScreen3.showHintOnce(33);
			break;

		case STATE_BETTING:
			GameScreen3.showHintOnce(34);
			break;

		case STATE_START_DEAL:
			if (playerMode)
			{
				GameScreen3.showHintOnce(56);
				break;
			}

			GameScreen3.showHintOnce(35);
			break;

		case STATE_INSURANCE:
			GameScreen3.showHintOnce(36);
			break;

		case STATE_PLAYER_TURN:
			if (canSplitHand(1))
			{
				GameScreen3.showHintOnce(37);
			}

			if (canDoubleHand(1))
			{
				GameScreen3.showHintOnce(38);
			}

			GameScreen3.showHintOnce(39);
			GameScreen3.showHintOnce(40);
			break;

		case STATE_SHOW_RESULT:
		{
			int id;

			// The hint is chosen from the first hand only.
			if (firstWon)
			{
				id = 42;
			}
			else if (firstBusted)
			{
				id = 43;
			}
			else if (firstPush)
			{
				id = 45;
			}
			else
			{
				id = 44;
			}

			GameScreen3.showHintOnce(id);
			break;
		}

		default:
			break;
		}
	}

	// card slot columns: 0 state, 1 animation, 2 frame, 3 x, 4 y, 5 elapsed, 6 duration,
	// 7 sprite kind, 8 direction, 9 loops, 10 timed, 11 kept, 12 group, 13 layer, 14 first frame
	private static final int getSlotState(int slot)
	{
		return cardSlots[slot][0];
	}

	private static final int getSlotGroup(int slot)
	{
		return cardSlots[slot][12];
	}

	private static final int getSlotKind(int slot)
	{
		return cardSlots[slot][7];
	}

	private static final int getSlotElapsed(int slot)
	{
		return cardSlots[slot][5];
	}

	private static final int getSlotDuration(int slot)
	{
		return cardSlots[slot][6];
	}

	private static final void setSlotState(int slot, int value)
	{
		cardSlots[slot][0] = value;
	}

	private static final void setSlotElapsed(int slot, int value)
	{
		cardSlots[slot][5] = Math.max(0, value);
	}

	/**
	 * Clamped to the frame range of the slot's sprite.
	 */
	private static final void setSlotFrame(int slot, int value)
	{
		cardSlots[slot][2] = Math.max(0,
				Math.min(value, getPile(cardSlots[slot][7]).getFrameCount() - 1));
	}

	/**
	 * State 5 marks a free slot. freeSlot sets it and allocSlot searches for it.
	 */
	private static final boolean isSlotFree(int slot)
	{
		return getSlotState(slot) == 5;
	}

	private static final boolean isSlotTimed(int slot)
	{
		return cardSlots[slot][10] == 1;
	}

	private static final boolean isSlotKept(int slot)
	{
		return cardSlots[slot][11] == 1;
	}

	/**
	 * Maps a slot's sprite kind to its shared sprite. Kinds other than 1, 2, 4, 5, 6, 7 and 8 give
	 * null.
	 */
	private static Sprite getPile(int kind)
	{
		Sprite sprite = null;

		switch (kind)
		{
		case 1:
			sprite = handPileC;
			break;

		case 2:
			sprite = handPileA;
			break;

		case 4:
			sprite = cardFramePile;
			break;

		case 5:
			sprite = cardFacePile;
			break;

		case 6:
			sprite = handPileB;
			break;

		case 7:
			sprite = discardPile;
			break;

		case 8:
			sprite = holeCardPile;
			break;

		default:
			break;
		}

		return sprite;
	}

	/**
	 * A slot holds up STATE_SLOT_BUSY only while both its active and pending bits are set. Slots
	 * allocated with pending false never do.
	 */
	private static final boolean isAnimating()
	{
		return (activeMaskLo & pendingMaskLo) != 0 || (activeMaskHi & pendingMaskHi) != 0;
	}

	private static final void markGroupPending(int group)
	{
		for (int slot = 0; slot < 50; slot++)
		{
			if (!isSlotFree(slot) && getSlotGroup(slot) == group)
			{
				markSlotPending(slot);
			}
		}
	}

	/**
	 * Two 32-bit masks cover the 50 slots: slots 0 to 31 in Lo and 32 to 49 in Hi. The shift is 1
	 * << (slot - 32), so slot 40 is bit 8 of Hi.
	 */
	private static final void markSlotPending(int slot)
	{
		if (slot < 32)
		{
			pendingMaskLo |= 1 << slot;
		}
		else
		{
			pendingMaskHi |= 1 << slot - 32;
		}
	}

	private static final void unmarkSlotPending(int slot)
	{
		if (slot < 32)
		{
			pendingMaskLo &= ~(1 << slot);
		}
		else
		{
			pendingMaskHi &= ~(1 << slot - 32);
		}
	}

	private static final void markSlotOn(int slot)
	{
		if (slot < 32)
		{
			activeMaskLo |= 1 << slot;
		}
		else
		{
			activeMaskHi |= 1 << slot - 32;
		}
	}

	private static final void markSlotOff(int slot)
	{
		if (slot < 32)
		{
			activeMaskLo &= ~(1 << slot);
		}
		else
		{
			activeMaskHi &= ~(1 << slot - 32);
		}
	}

	private static final void resetSlotCursor()
	{
		slotCursor = 0;
	}

	/**
	 * Continues from slotCursor and steps past each match, so repeated calls list every live slot
	 * of the group once. Freeing the returned slot inside the loop is fine because the cursor has
	 * already moved on.
	 */
	private static final int findSlot(int group)
	{
		int slot = -1;

		while (slotCursor < 50)
		{
			if (!isSlotFree(slotCursor) && getSlotGroup(slotCursor) == group)
			{
				slot = slotCursor++;

				break;
			}

			slotCursor++;
		}

		return slot;
	}

	/**
	 * Sets the frame on the shared sprite of the slot's kind: the last frame for direction 2 and
	 * frame 0 otherwise.
	 */
	private static final void rewindSlot(int slot)
	{
		int[] data = cardSlots[slot];

		int kind = data[7];

		if (data[8] == 2)
		{
			getPile(kind).setFrame(getPile(kind).getFrameCount() - 1);
		}
		else
		{
			getPile(kind).setFrame(0);
		}
	}

	/**
	 * Takes the lowest free slot and fills its 15 columns. It returns -1 with nothing changed when
	 * all 50 are taken. The slot's active bit is always set, and its pending bit follows the
	 * argument. The shared sprite is primed with the animation and either the given frame, clamped
	 * to range, or the rewound frame.
	 */
	private static final int allocSlot(int slotState, int layer, int animation, int frame, int x, int y, int kind,
			int direction, int loops, int duration, int group, int firstFrame, boolean timed, boolean kept,
			boolean pending)
	{
		int result = -1;

		int slot;

		for (slot = 0; slot < cardSlots.length; slot++)
		{
			if (isSlotFree(slot))
			{
				result = slot;

				break;
			}
		}

		if (result != -1)
		{
			cardSlots[slot][13] = layer;
			cardSlots[slot][0] = slotState;
			cardSlots[slot][1] = animation;
			cardSlots[slot][2] = frame;
			cardSlots[slot][3] = x;
			cardSlots[slot][4] = y;
			cardSlots[slot][5] = 0;
			cardSlots[slot][6] = duration;
			cardSlots[slot][7] = kind;
			cardSlots[slot][8] = direction;
			cardSlots[slot][9] = loops;
			cardSlots[slot][10] = timed ? 1 : 0;
			cardSlots[slot][11] = kept ? 1 : 0;
			cardSlots[slot][12] = group;
			cardSlots[slot][14] = firstFrame;

			markSlotOn(slot);

			if (pending)
			{
				markSlotPending(slot);
			}
			else
			{
				unmarkSlotPending(slot);
			}

			if (timed)
			{
				getPile(kind).setAnimation(animation, 0, false);
			}
			else if (loops > -1)
			{
				getPile(kind).setAnimation(animation, loops, false);
			}
			else
			{
				getPile(kind).setAnimation(animation, 1, false);
			}

			if (frame != 0)
			{
				getPile(kind).setFrame(Math.min(Math.max(0, frame), getPile(kind).getFrameCount() - 1));
			}
			else
			{
				rewindSlot(slot);
			}
		}

		return result;
	}

	/**
	 * freeSlot clears each active bit, and the pending masks are wiped here, so isAnimating
	 * becomes false.
	 */
	public static final void cancelAnimation()
	{
		for (int slot = 0; slot < 50; slot++)
		{
			freeSlot(slot);
		}

		pendingMaskHi = 0;
		pendingMaskLo = 0;
	}

	/**
	 * Does nothing for a slot that is already free.
	 */
	private static final void freeSlot(int slot)
	{
		if (!isSlotFree(slot))
		{
			setSlotState(slot, 5);

			markSlotOff(slot);
		}
	}

	/**
	 * A free slot reports the base layer 1536.
	 */
	private static final int getSlotLayer(int slot)
	{
		int layer = 1536;

		if (!isSlotFree(slot))
		{
			layer = cardSlots[slot][13];
		}

		return layer;
	}

	/**
	 * State 1 is the only state updateSlots advances.
	 */
	public static final void startGroupSlots(int group)
	{
		for (int slot = 0; slot < 50; slot++)
		{
			if (!isSlotFree(slot) && getSlotGroup(slot) == group)
			{
				setSlotState(slot, 1);
			}
		}
	}

	/**
	 * Timed slots add ticks to elapsed, capped at the duration. At the end, loops -1 restarts the
	 * slot; otherwise one loop is used up, and at 0 the slot reaches state 4. A slot that is not
	 * kept is then freed, and a kept one keeps its data but drops its active bit. For example,
	 * loops 1 with duration 200 ends after 200 ticks. Untimed slots follow their sprite's own
	 * finish.
	 */
	private static final void updateSlots(int ticks)
	{
		for (int slot = 0; slot < 50; slot++)
		{
			int[] data = cardSlots[slot];

			if (getSlotState(slot) != 1)
			{
				continue;
			}

			if (isSlotTimed(slot))
			{
				setSlotElapsed(slot, Math.min(getSlotDuration(slot), getSlotElapsed(slot) + ticks));

				if (getSlotElapsed(slot) == getSlotDuration(slot))
				{
					if (data[9] == -1)
					{
						setSlotElapsed(slot, 0);

						rewindSlot(slot);
					}
					else
					{
						data[9] = Math.max(0, data[9] - 1);

						if (data[9] == 0)
						{
							setSlotState(slot, 4);

							if (!isSlotKept(slot))
							{
								freeSlot(slot);
							}
							else
							{
								markSlotOff(slot);
							}
						}
						else
						{
							setSlotElapsed(slot, 0);

							rewindSlot(slot);
						}
					}
				}
			}
			else
			{
				Sprite sprite = getPile(getSlotKind(slot));

				sprite.update(ticks);

				if (sprite.isFinished())
				{
					if (data[9] == -1)
					{
						rewindSlot(slot);
					}
					else
					{
						setSlotState(slot, 4);

						if (!isSlotKept(slot))
						{
							freeSlot(slot);
						}
						else
						{
							markSlotOff(slot);
						}
					}
				}
			}
		}
	}

	/**
	 * Draws slots from the lowest layer up. Dealer and other fixed slots sit at their position
	 * plus centerX and centerY. Player and rival slots also move with slideOffset, and rival slots
	 * are drawn one screen further right.
	 */
	private static final void drawSlots(Graphics g)
	{
		sortSlots();

		for (int i = 0; i < 50; i++)
		{
			int slot = sortedSlots[2 * i + 1];

			int[] data = cardSlots[slot];

			if (isSlotFree(slot))
			{
				continue;
			}

			Sprite sprite = getPile(getSlotKind(slot));

			int groupType = data[12] >> 16;

			boolean isPlayer = groupType == 2 || groupType == 3;
			boolean isRival = groupType == 4 || groupType == 5;
			boolean isFixed = !isPlayer && !isRival;

			if (isSlotTimed(slot))
			{
				sprite.setAnimation(data[1], 0, false);

				int frame;

				// Timed slots not in direction 4 and not in state 2 take their frame from elapsed.
				// Forward, frames*elapsed/duration + firstFrame is capped at frames-1: with 7
				// frames, elapsed 100 and duration 200, that is frame 3. Direction 2 runs from
				// frames-1 down to 0.
				if (data[8] != 4 && data[0] != 2)
				{
					int elapsed = getSlotElapsed(slot);

					int frames = sprite.getFrameCount() - data[14];

					if (getSlotDuration(slot) > 0)
					{
						if (data[8] == 2)
						{
							frame = data[2] = Math.max(-(frames - 1) * elapsed / getSlotDuration(slot) + frames - 1, 0);
						}
						else
						{
							frame = data[2] = Math.min(frames * elapsed / getSlotDuration(slot) + data[14], frames - 1);
						}
					}
					else if (data[8] == 2)
					{
						frame = 0;
					}
					else
					{
						frame = frames - 1;
					}
				}
				else
				{
					frame = data[2];
				}

				sprite.setFrame(frame);
			}

			int drawX = data[3] + centerX;

			int drawY = data[4] + centerY;

			if (!isFixed)
			{
				drawX += slideOffset;
			}

			if (isRival)
			{
				drawX += screenWidth;
			}

			sprite.draw(g, drawX, drawY);
		}
	}

	/**
	 * Builds 50 (layer, slot) pairs, slot i at positions 2i and 2i+1.
	 */
	static void sortSlots()
	{
		int slot = 0;

		for (int j = 0; j < sortedSlots.length; j += 2)
		{
			sortedSlots[j + 0] = cardSlots[slot][13];

			sortedSlots[j + 1] = slot;

			slot++;
		}

		sortSlotOrder(sortedSlots);
	}

	/**
	 * A bubble sort on the even-position keys that swaps only when one key is strictly greater.
	 * Slots on the same layer therefore stay in slot-index order.
	 */
	static void sortSlotOrder(int pairs[])
	{
		for (int i = pairs.length - 2; i >= 0; i -= 2)
		{
			for (int j = 2; j <= i; j += 2)
			{
				if (pairs[j - 2 + 0] > pairs[j + 0])
				{
					int key = pairs[j - 2 + 0];

					int value = pairs[j - 2 + 1];

					pairs[j - 2 + 0] = pairs[j + 0];

					pairs[j - 2 + 1] = pairs[j + 1];

					pairs[j + 0] = key;

					pairs[j + 1] = value;
				}
			}
		}
	}

	/**
	 * Layout anchors are stored as x,y pairs. Dealer cards start at entry 3, second hands (hands 2
	 * and 4) at entry 13, and all other hands at entry 8. Entries 0 to 2 are the chip places.
	 */
	private static final int getLayoutCoord(int hand, int index, boolean isX)
	{
		int base;

		switch (hand)
		{
		case 0:
			base = 3;
			break;

		case 2:
		case 4:
			base = 13;
			break;

		default:
			base = 8;
			break;
		}

		int result;

		if (isX)
		{
			// For example, hand 2 card 1 is entry 14, so x is layoutCoords[28] and y is
			// layoutCoords[29]. The dealer's five cards use entries 3 to 7, up to the entry 8
			// where the first hands start.
			result = layoutCoords[2 * (base + index)];
		}
		else
		{
			result = layoutCoords[2 * (base + index) + 1];
		}

		return result;
	}

	/**
	 * Draws in this order: background, table border, chip stacks and their totals, cards, hand
	 * totals, then the overlay (which returns early) or the mode 2 lives.
	 */
	public void paintContent(Graphics g)
	{
		final int width = GameScreen.getCanvasWidth();

		final int height = GameScreen.getPlayAreaHeight();

		g.setColor(481905);

		g.fillRect(0, 0, width, height);

		drawBorder(g, tablePile);

		drawMarkerChips(true, g);

		drawMarkerCounts(true, g);

		if (playerMode)
		{
			drawMarkerChips(false, g);

			drawMarkerCounts(false, g);
		}

		drawSlots(g);

		switch (state)
		{
		case STATE_PLAYER_TURN:
		case STATE_SPLIT:
		case STATE_DOUBLE:
		case STATE_HIT:
		case STATE_STAND:
		case STATE_CHECK_HAND:
		case STATE_DEALER_DRAW:
		case STATE_SETTLE:
		case STATE_SHOW_RESULT:
		case STATE_SLOT_BUSY:
		case STATE_FLIP_CARD:
		case STATE_DEALER_TURN:
		case STATE_RIVAL_TURN:
			// Visits the player side, plus the rival side in playerMode. pushHandCard adds a card
			// before its animation lands, so totals are left out during SLOT_BUSY and FLIP_CARD,
			// except while the dealer is drawing.
			for (int side = 0; side <= (playerMode ? 1 : 0); side++)
			{
				boolean player = side == 0;

				int handOffset = player ? 0 : 2;

				boolean split = player ? splitPlayer : false;

				if (handCardCount(1) > 1 && (state != STATE_FLIP_CARD && state != STATE_SLOT_BUSY || afterState == STATE_DEALER_DRAW
						|| split && activeHand != 1 + handOffset && returnState != STATE_RESTACK_CARDS && returnState != STATE_NEW_HAND))
				{
					drawHandCount(g, 1 + handOffset, handCardCount(0) - 1);
				}

				if (split && handCardCount(2) > 1 && (state != STATE_FLIP_CARD && state != STATE_SLOT_BUSY || afterState == STATE_DEALER_DRAW))
				{
					drawHandCount(g, 2 + handOffset, handCardCount(0) - 1);
				}
			}

			break;

		default:
			break;
		}

		switch (state)
		{
		case STATE_DEALER_DRAW:
		case STATE_SETTLE:
		case STATE_SHOW_RESULT:
			// The dealer's total appears only once it starts drawing, after the hole card is
			// revealed.
			if (dealerDrawing)
			{
				drawHandCount(g, 0, handCardCount(0) - 1);

				if (playerMode)
				{
					drawHandCount(g, 0, handCardCount(0) - 1);
				}
			}
			break;

		default:
			break;
		}

		if (overlayVisible)
		{
			painter.drawAt(g, overlayX, overlayY);
			return;
		}

		if (mode == 2)
		{
			// One star per life, placed leftward from the right edge at 1.25 character widths.
			// With a star width of 8 the step is 10, giving stars at width-10, width-20 and
			// width-30.
			int step = GameScreen3.textFont.charWidth('*') * 5 / 4;

			for (int i = 0; i < livesLeft; i++)
			{
				GameScreen3.textFont.drawChar(g, '*', width - step - i * step, 2, 20);
			}
		}
	}

	/**
	 * Draws a hand's total 40 pixels right of its last card's anchor. Player totals move with the
	 * slide. Rival totals are also shifted one screen right and raised by one header line. While
	 * the player side is shown, a rival total is also drawn right-aligned at the screen edge. Only
	 * type 0 uses index.
	 */
	private static void drawHandCount(Graphics g, int type, int index)
	{
		int total = 0;

		int shiftX = 0;

		int liftY = 0;

		int lastCard = 0;

		switch (type)
		{
		case 0:
			total = handTotal(0);
			lastCard = index;
			break;

		case 1:
			total = handTotal(1);
			lastCard = handCardCount(1) - 1;
			shiftX = slideOffset;
			break;

		case 2:
			total = handTotal(2);
			lastCard = handCardCount(2) - 1;
			shiftX = slideOffset;
			break;

		case 3:
			total = handTotal(3);
			lastCard = handCardCount(3) - 1;
			shiftX = slideOffset + screenWidth;
			liftY = GameScreen3.headerFont.getHeight();
			break;

		case 4:
			total = handTotal(4);
			lastCard = handCardCount(4) - 1;
			shiftX = slideOffset + screenWidth;
			liftY = GameScreen3.headerFont.getHeight();
			break;

		default:
			break;
		}

		int drawX = getLayoutCoord(type, lastCard, true) + shiftX + centerX;

		int drawY = getLayoutCoord(type, lastCard, false) + centerY - liftY;

		if (playerMode && (type == 3 || type == 4) && slideOffset == 0)
		{
			GameScreen3.headerFont.drawString(g, Integer.toString(total), GameScreen.getCanvasWidth() - 5, drawY, 24);
		}

		GameScreen3.headerFont.drawString(g, Integer.toString(total), drawX + 40, drawY + 0, 20);
	}

	/**
	 * Empties all five hands: 0 dealer, 1 and 2 player, 3 and 4 rival.
	 */
	private static void clearHands()
	{
		for (int hand = 0; hand < 5; hand++)
		{
			for (int j = 0; j < 1; j++)
			{
				handCounts[hand][j] = 0;
			}

			for (int j = 0; j < 5; j++)
			{
				handCards[hand][j] = 0;
			}
		}
	}

	private static int handCardCount(int hand)
	{
		return handCounts[hand][0];
	}

	/**
	 * Has no bounds check. The draw code keeps a hand at five cards or fewer.
	 */
	private static void pushHandCard(int hand, int code)
	{
		handCards[hand][handCounts[hand][0]++] = code;
	}

	private static int popHandCard(int hand)
	{
		return handCards[hand][--handCounts[hand][0]];
	}

	private static int peekHandCard(int hand, int index)
	{
		Assert.check(index >= handCounts[hand][0], "hand_peekCard: index out of bounds");

		return handCards[hand][index];
	}

	private static int countAces(int hand)
	{
		int aces = 0;

		int count = handCounts[hand][0];

		for (int i = 0; i < count; i++)
		{
			if (isAce(handCards[hand][i]))
			{
				aces++;
			}
		}

		return aces;
	}

	private static boolean hasTwoCardsWithAce(int hand)
	{
		return handCounts[hand][0] == 2 && countAces(hand) > 0;
	}

	/**
	 * Two cards, one an ace, totalling 21. A split hand dealt an ace and a ten-value card also
	 * counts.
	 */
	private static boolean isBlackjack(int hand)
	{
		return hasTwoCardsWithAce(hand) && handTotal(hand) == 21;
	}

	private static boolean isFiveCard(int hand)
	{
		// Five cards totalling under 21; five cards at exactly 21 do not count.
		return handCardCount(hand) == 5 && handTotal(hand) < 21;
	}

	private static boolean isSamePair(int hand)
	{
		return handCounts[hand][0] == 2 && getRank(handCards[hand][0]) == getRank(handCards[hand][1]);
	}

	/**
	 * Non-aces count their rank capped at 10. One ace counts 11 when that keeps the total at 21 or
	 * less, and any other aces count 1. For example, A, A, 9 gives 9+1+11 = 21, while A, 9, 5
	 * gives 14+1 = 15.
	 */
	private static int handTotal(int hand)
	{
		int sum = 0;

		int aces = 0;

		int count = handCounts[hand][0];

		for (int i = 0; i < count; i++)
		{
			int card = handCards[hand][i];

			if (!isAce(card))
			{
				sum += Math.min(getRank(card), 10);
			}
			else
			{
				aces++;
			}
		}

		int total;

		if (aces == 0)
		{
			total = sum;
		}
		else if (sum + (aces - 1) < 11)
		{
			total = sum + (aces - 1) + 11;
		}
		else
		{
			total = sum + aces;
		}

		return total;
	}

	/**
	 * Matches onSelect, which loads resources in steps 1 to 8.
	 */
	public int getLoadStepCount()
	{
		return 9;
	}

	private Frame[] buildFrames(int ids[]) throws EOFException
	{
		Frame frames[] = new Frame[ids.length];

		for (int i = 0; i < ids.length; i++)
		{
			frames[i] = new Frame(ids[i], false);
		}

		return frames;
	}

	/**
	 * Loads one resource group per step. Step 7 needs tablePile from step 1, because loadLayout
	 * reads its anchors. An IOException is caught here and leaves that step's fields unset.
	 */
	public void onSelect(int index)
	{
		try
		{
			switch (index)
			{
			case 1:
				tablePile = new Sprite(buildFrames(spriteIdsA), false);
				break;

			case 2:
				handPileC = new Sprite(buildFrames(spriteIdsD), false);
				break;

			case 3:
				handPileA = new Sprite(buildFrames(spriteIdsB), false);
				break;

			case 4:
				handPileB = new Sprite(buildFrames(spriteIdsC), false);
				break;

			case 5:
				cardFacePile = new Sprite(buildFrames(spriteIdsE), false);
				break;

			case 6:
				cardFramePile = new Sprite(buildFrames(spriteIdsH), false);
				break;

			case 7:
				holeCardPile = new Sprite(buildFrames(spriteIdsF), false);
				discardPile = new Sprite(buildFrames(spriteIdsG), false);
				chipPile = new Sprite(buildFrames(spriteIdsI), false);
				// Holds 18 anchors as x,y pairs.
				layoutCoords = new int[2 * 18];
				// Anchor i of the table sprite is stored at layout entry layoutOrder[i]. For
				// example, anchor 1 goes to entry 2, anchor 3 to entry 12 and anchor 13 to entry
				// 8.
				layoutOrder = new int[]
					{
						0, 0x02, 1, 0x0c, 3, 4, 5, 6, 7,
						0x11, 9, 10, 11, 8, 13, 14, 15, 16
					};

				loadLayout();
				break;

			case 8:
				messages = new String[messageIds.length][];

				formats = new String[formatIds.length];

				for (int i = 0; i < messageIds.length; i++)
				{
					// Messages are stored pre-wrapped into lines; formats stay as raw templates
					// for formatText.
					messages[i] = CardTable.wrapText(GameScreen.readString(messageIds[i]));
				}

				for (int i = 0; i < formatIds.length; i++)
				{
					formats[i] = GameScreen.readString(formatIds[i]);
				}

				break;

			default:
				break;
			}
		}
		catch (IOException ioexception)
		{
		}
	}

	// markers are bit fields: 0 used, 1 leaving, 2 direction, 3 place, 4 stack height, 5 chip, 6 timer
	private static final int getMarkerValue(boolean player, int index, int field, int value, int write)
	{
		int markers[] = player ? playerMarkers : rivalMarkers;

		int mask = 0;

		int shift = 0;

		switch (field)
		{
		case 0:
			mask = 1;
			shift = 0;
			break;

		case 1:
			mask = 1;
			shift = 1;
			break;

		case 2:
			mask = 1;
			shift = 2;
			break;

		case 3:
			mask = 7;
			shift = 3;
			break;

		case 4:
			mask = 63;
			shift = 6;
			break;

		case 5:
			mask = 15;
			shift = 12;
			break;

		case 6:
			mask = 65535;
			shift = 16;
			break;

		default:
			break;
		}

		int clamped = Math.min(Math.max(value, 0), mask);

		if (write == 0)
		{
			return markers[index] >> shift & mask;
		}

		markers[index] = markers[index] & ~(mask << shift) | (clamped & mask) << shift;

		return 0;
	}

	/**
	 * Breaks the amount into chips greedily, from the largest denomination in chipValues down.
	 * Each chip takes the next unused marker entry. Up to 101 probes cover all 100 entries; if
	 * every entry is in use, the last one probed is overwritten.
	 */
	private static final void addMarker(boolean player, int place, int direction, int amount, boolean animate)
	{
		int counts[] = player ? playerCounts : rivalCounts;

		// The free-entry search restarts at 0 on every call.
		int next = 0;

		int remaining = amount;

		int stacked = 0;

		for (int chip = chipValues.length - 1; chip >= 0; chip--)
		{
			int chipCount = remaining / chipValues[chip];

			for (int k = 0; k < chipCount; k++)
			{
				int tries = 101;

				while (getMarkerValue(player, next, 0, 0, 0) == 1 && tries != 0)
				{
					next = (next + 1) % 100;
					tries--;
				}

				getMarkerValue(player, next, 0, 1, 1);

				getMarkerValue(player, next, 1, 0, 1);

				getMarkerValue(player, next, 3, place, 1);

				getMarkerValue(player, next, 2, direction, 1);

				getMarkerValue(player, next, 4, stacked, 1);

				getMarkerValue(player, next, 5, chip, 1);

				// Later chips in a stack start with larger timers, 500 for the first and 560 for
				// the fourth, so the stack arrives one chip after another.
				getMarkerValue(player, next, 6, animate ? 500 + 20 * stacked : 0, 1);

				next = (next + 1) % 100;

				stacked++;
			}

			remaining %= chipValues[chip];
		}

		// Places 0 to 2 record the amount that drawMarkerCounts prints above the stack.
		if (place <= 2)
		{
			counts[place] = amount;
		}

		if (player)
		{
			playerMarkerNext = next;
		}
		else
		{
			rivalMarkerNext = next;
		}
	}

	/**
	 * Marks each resting chip at the place as leaving, in the given direction. Timers are
	 * staggered at 500, 480 and so on, and stop at 0 for the 26th chip onward. decayMarkers frees
	 * each chip once its timer runs out.
	 */
	private static final void clearMarker(boolean player, int place, int direction)
	{
		int counts[] = player ? playerCounts : rivalCounts;

		int moved = 0;

		for (int i = 0; i < playerMarkers.length; i++)
		{
			if (getMarkerValue(player, i, 0, 0, 0) == 1 && getMarkerValue(player, i, 3, 0, 0) == place && getMarkerValue(player, i, 1, 0, 0) == 0)
			{
				getMarkerValue(player, i, 1, 1, 1);

				getMarkerValue(player, i, 2, direction, 1);

				getMarkerValue(player, i, 6, 500 - 20 * moved, 1);

				moved++;
			}
		}

		if (place <= 2)
		{
			counts[place] = 0;
		}
	}

	private static final void drawMarkerCounts(boolean player, Graphics g)
	{
		int counts[] = player ? playerCounts : rivalCounts;

		for (int j = 0; j <= 2; j++)
		{
			if (counts[j] > 0)
			{
				// The text sits at the stack's anchor but is kept above the control bar. Its x is
				// at least half the text's width, which stops a left-side stack's number from
				// being cut off.
				int drawY = Math.min(layoutCoords[2 * (0 + j) + 1], controlOriginY - (controlSprite.getHeight() >> 1) - (2 - j) * chipPile.getHeight())
						+ ((chipPile.getHeight() >> 1) + 0) + centerY;

				GameScreen3.headerFont.drawString(g, Integer.toString(counts[j]),
						Math.max((GameScreen3.headerFont.stringWidth(Integer.toString(counts[j])) >> 1) + slideOffset,
								layoutCoords[2 * (0 + j)] + centerX - 0 + slideOffset + (player ? 0 : screenWidth)),
						drawY, 17);
			}
		}
	}

	/**
	 * Two passes: pass 0 draws winnings at places 3 to 5, and pass 1 draws bets at places 0 to 2
	 * on top. Each chip moves from a start point to its stack spot as its timer falls from 500 to
	 * 0. A leaving chip swaps the two points and flies out.
	 */
	private static final void drawMarkerChips(boolean player, Graphics g)
	{
		int width = GameScreen.getCanvasWidth();

		int height = GameScreen.getPlayAreaHeight();

		int markers[] = player ? playerMarkers : rivalMarkers;

		for (int pass = 0; pass < 2; pass++)
		{
			for (int i = 0; i < markers.length; i++)
			{
				if (getMarkerValue(player, i, 0, 0, 0) == 1)
				{
					int place = getMarkerValue(player, i, 3, 0, 0);

					if ((pass != 0 || place != 0 && place != 2 && place != 1) && (pass != 1 || place != 3 && place != 5 && place != 4))
					{
						int targetX = 0;

						int targetY = 0;

						switch (place)
						{
						case 0:
						case 3:
							targetX = layoutCoords[0];
							targetY = Math.min(controlOriginY - (controlSprite.getHeight() >> 1) - 2 * chipPile.getHeight(), layoutCoords[1]);
							break;

						case 1:
						case 4:
							targetX = layoutCoords[2];
							targetY = Math.min(controlOriginY - (controlSprite.getHeight() >> 1) - chipPile.getHeight(), layoutCoords[3]);
							break;

						case 2:
						case 5:
							targetX = layoutCoords[4];
							targetY = layoutCoords[5];
							break;

						default:
							break;
						}

						// Winnings share the bet anchors but are shifted half a chip left, and
						// half a chip plus 4 pixels up.
						if (place == 3 || place == 5 || place == 4)
						{
							targetX -= chipPile.getWidth() >> 1;

							targetY -= (chipPile.getHeight() >> 1) + 4;
						}

						// Each chip sits 4 pixels above the one below it, so a stack height of 3
						// rises 12 pixels.
						int stackY = targetY - getMarkerValue(player, i, 4, 0, 0) * 4;

						int startX = width >> 1;

						// Chips come from the screen's horizontal centre, entering from above for
						// direction 0 and from below for direction 1.
						int startY = getMarkerValue(player, i, 2, 0, 0) == 0 ? -2 * chipPile.getHeight() : height + 2 * chipPile.getHeight();

						if (getMarkerValue(player, i, 1, 0, 0) == 1)
						{
							int swap = targetX;

							targetX = startX;

							startX = swap;

							swap = stackY;

							stackY = startY;

							startY = swap;
						}

						// Progress is (500 - timer)/500. For example, with start 120, target 40
						// and timer 250, dx is 40 and the chip is drawn at 80.
						int dx = Math.abs(targetX - startX) * (500 - Math.min(getMarkerValue(player, i, 6, 0, 0), 500)) / 500;

						int drawX;

						if (startX <= targetX)
						{
							drawX = startX + dx;
						}
						else
						{
							drawX = startX - dx;
						}

						int dy = Math.abs(stackY - startY) * (500 - getMarkerValue(player, i, 6, 0, 0)) / 500;

						int drawY;

						if (startY <= stackY)
						{
							drawY = startY + dy;
						}
						else
						{
							drawY = startY - dy;
						}

						chipPile.setFrame(getMarkerValue(player, i, 5, 0, 0));

						if (drawY + centerY - 20 < 35)
						{
							drawY = 36;
						}

						chipPile.draw(g, drawX + centerX - 0 + slideOffset + (player ? 0 : screenWidth), drawY + centerY - 20);
					}
				}
			}
		}
	}

	/**
	 * Counts every chip's timer down by ticks. A leaving chip whose timer is already 0 is removed;
	 * an arriving chip stays in its stack.
	 */
	private static final void decayMarkers(boolean player, int ticks)
	{
		int markers[] = player ? playerMarkers : rivalMarkers;

		for (int j = 0; j < markers.length; j++)
		{
			if (getMarkerValue(player, j, 0, 0, 0) == 1)
			{
				int remaining = getMarkerValue(player, j, 6, 0, 0);

				if (remaining == 0)
				{
					if (getMarkerValue(player, j, 1, 0, 0) == 1)
					{
						getMarkerValue(player, j, 0, 0, 1);
					}
				}
				else
				{
					getMarkerValue(player, j, 6, Math.max(remaining - ticks, 0), 1);
				}
			}
		}
	}

	/**
	 * Drops the resting chips at the place at once and re-adds the amount without animation.
	 * Betting calls this every tick, so the stack follows the current bet.
	 */
	private static final void resetMarkerSlot(boolean player, int place, int amount)
	{
		for (int k = 0; k < playerMarkers.length; k++)
		{
			if (getMarkerValue(player, k, 0, 0, 0) == 1 && getMarkerValue(player, k, 3, 0, 0) == place && getMarkerValue(player, k, 1, 0, 0) == 0)
			{
				getMarkerValue(player, k, 0, 0, 1);
			}
		}

		playerMarkerNext = 0;

		addMarker(player, place, 0, amount, false);
	}

	/**
	 * Clears every player marker and total. The rival's are cleared only in playerMode.
	 */
	private static final void resetMarkers()
	{
		for (int i = 0; i < playerMarkers.length; i++)
		{
			getMarkerValue(true, i, 0, 0, 1);
		}

		playerMarkerNext = 0;

		playerCounts[0] = 0;
		playerCounts[2] = 0;
		playerCounts[1] = 0;

		if (playerMode)
		{
			for (int j = 0; j < rivalMarkers.length; j++)
			{
				getMarkerValue(false, j, 0, 0, 1);
			}

			rivalMarkerNext = 0;

			rivalCounts[0] = 0;
			rivalCounts[2] = 0;
			rivalCounts[1] = 0;
		}
	}

	/**
	 * Reads the table sprite's anchors from animation 0 into layoutCoords, in the order given by
	 * layoutOrder.
	 */
	private static final void loadLayout()
	{
		tablePile.setAnimation(0, 0, false);

		Anchor[] anchors = tablePile.getAnchors();

		for (int i = 0; i < 18; i++)
		{
			Anchor anchor = anchors[i];

			layoutCoords[2 * layoutOrder[i]] = anchor.getX();

			layoutCoords[2 * layoutOrder[i] + 1] = anchor.getY();
		}
	}

	/**
	 * Builds the info panel text. Mode 0 and any playerMode game use formats[2]. Modes 1 and 2
	 * fill their templates from presets row 0 (mode 2 also shows the lives and double firstBet).
	 * formats must be loaded by onSelect step 8 first.
	 */
	public void resetScroll() {
		scrollOffset = 0;
		panelTime = 0;
		if (overlayPainter == null) {
			overlayPainter = new Painter();
		}
		String text = formats[2];
		if (!playerMode) {
			switch (mode) {
			case 0:
				text = formats[2];
				break;
			case 1:
				text = GameScreen.formatText(formats[3], new String[] { Integer.toString(presets[1][0][0]), Integer.toString(presets[1][0][4]), Integer.toString(presets[1][0][5]), Integer.toString(presets[1][0][2]) });
				break;
			case 2:
				text = GameScreen.formatText(formats[4], new String[] { Integer.toString(presets[2][0][0]), Integer.toString(presets[2][0][4]), Integer.toString(livesLeft), Integer.toString(firstBet * 2) });
				break;
			default:
				break;
			}
		}
		overlayPainter.setAlignment(1, 1, 0);
		overlayPainter.setItem(0, 1, text, (Image[]) null, 0);
		initScrollPanel(false);
		overlayPainter.setSize(panelWidth, panelHeight);
		overlayPainter.setLineSpacing(2);
		overlayPainter.setFonts(GameScreen3.buttonFont, GameScreen3.buttonFont, GameScreen3.buttonFont);
	}

	public final void paintOverlay(Graphics g) {
		paintPanel(g, 16777215);
		overlayPainter.drawAt(g, panelX, panelY);
	}

	/**
	 * overlayPainter is created in resetScroll, so this must not run before it.
	 */
	public void onTick(int ticks) {
		overlayPainter.update(ticks);
	}

	private static final int STATE_INIT = 0;

	private static final int STATE_INTRO = 1;

	private static final int STATE_NEW_HAND = 2;

	private static final int STATE_BETTING = 3;

	private static final int STATE_PLACE_BETS = 4;

	private static final int STATE_WAIT = 5;

	private static final int STATE_START_DEAL = 6;

	private static final int STATE_DEAL_CARDS = 7;

	private static final int STATE_INSURANCE = 8;

	private static final int STATE_AFTER_INSURANCE = 9;

	private static final int STATE_SHOW_ACTIONS = 10;

	private static final int STATE_PLAYER_TURN = 11;

	private static final int STATE_SPLIT = 12;

	private static final int STATE_DOUBLE = 13;

	private static final int STATE_HIT = 14;

	private static final int STATE_STAND = 15;

	private static final int STATE_CHECK_HAND = 16;

	private static final int STATE_DEALER_DRAW = 17;

	private static final int STATE_SETTLE = 18;

	private static final int STATE_SHOW_RESULT = 19;

	private static final int STATE_QUIT = 20;

	private static final int STATE_OUT_OF_CHIPS = 21;

	private static final int STATE_ROUNDS_DONE = 22;

	/**
	 * The wait states park the machine until a key or a timeout, then resume at nextStateA or B or
	 * at returnState.
	 */
	private static final int STATE_AWAIT_CHOICE = 31;

	private static final int STATE_AWAIT_CONFIRM = 32;

	private static final int STATE_AWAIT_TIMEOUT = 33;

	private static final int STATE_SLOT_BUSY = 34;

	private static final int STATE_FLIP_CARD = 35;

	private static final int STATE_HOLE_CARD = 36;

	private static final int STATE_DEALER_TURN = 37;

	private static final int STATE_COLLECT_CARDS = 38;

	private static final int STATE_RESTACK_CARDS = 39;

	private static final int STATE_PAY_BUY_IN = 40;

	private static final int STATE_CASH_OUT = 41;

	private static final int STATE_EXIT = 42;

	private static final int STATE_RIVAL_TURN = 53;

	private static final int STATE_MATCH_OVER = 58;

	public static int state = STATE_INIT;

	/**
	 * The states taken on left (A) and right (B) in STATE_AWAIT_CHOICE.
	 */
	private static int nextStateA = STATE_INIT;

	private static int nextStateB = STATE_INIT;

	private static int lastState = STATE_INIT;

	/**
	 * Where STATE_SLOT_BUSY, STATE_AWAIT_CONFIRM and STATE_AWAIT_TIMEOUT go next.
	 */
	private static int returnState = STATE_INIT;

	/**
	 * Where STATE_FLIP_CARD and STATE_HOLE_CARD go after laying a card.
	 */
	private static int afterState = STATE_INIT;

	/**
	 * Ticks spent in the current state (timer) and its cap (timerLimit).
	 */
	private static int timerLimit;

	private static int timer;

	private static boolean splitPlayer;

	private static boolean splitRival;

	private static boolean firstDoubled;

	private static boolean secondDoubled;

	private static boolean firstBusted;

	private static boolean secondBusted;

	private static boolean firstWon;

	private static boolean secondWon;

	private static boolean firstPush;

	private static boolean secondPush;

	private static boolean rivalFirstDoubled;

	private static boolean rivalSecondDoubled;

	private static boolean rivalFirstBusted;

	private static boolean rivalSecondBusted;

	private static boolean rivalFirstWon;

	private static boolean rivalSecondWon;

	private static boolean rivalFirstPush;

	private static boolean rivalSecondPush;

	private static int firstPayout;

	private static int secondPayout;

	private static int rivalFirstPayout;

	private static int rivalSecondPayout;

	/**
	 * The run's own bankroll in modes 1 and 2, separate from the credits.
	 */
	private static int chipPool;

	public static int targetScore;

	public static int initialBet;

	public static int maxBet;

	public static int minBet2;

	public static int roundCount;

	public static int addAmount;

	public static int deckSize2;

	public static int tableRule;

	public static int blackjackPayout;

	public static int fiveCardPayout;

	public static boolean fastDeal;

	public static boolean hardMode;

	public static int deckCount;

	public static int bonusB;

	/**
	 * -1 means no bet has been chosen yet, which sends mode 0 to STATE_BETTING.
	 */
	private static int lastBet;

	private static int firstBet;

	private static int secondBet;

	private static int insuranceBet;

	private static int insuranceWin;

	private static int rivalLastBet;

	private static int rivalFirstBet;

	private static int rivalSecondBet;

	private static boolean insured;

	private static int insurancePayout;

	/**
	 * Hands finished in the current run. Mode 2 doubles the stake per step.
	 */
	private static int handIndex;

	/**
	 * Replays allowed after a loss in mode 2; startRound sets it to 3.
	 */
	private static int livesLeft;

	private static boolean dealerDrawing;

	private static int cardCode;

	/**
	 * 0 is the dealer, 1 and 2 the player's hands, 3 and 4 the rival's.
	 */
	private static int activeHand;

	private static int cardGroup;

	private static int cardSlot;

	private static int mode = 0;

	private static int roundIndex;

	private static Painter painter = new Painter();

	private static String messages[][];

	/**
	 * The code shows index 0 for blackjack, 1 for five-card and split-hand finishes, 2 for a bust,
	 * 3 for the insurance offer, 4 for a push, 5 for a loss and 6 for a win.
	 */
	private static final int messageIds[] = { 284, 285, 286, 298, 283, 296, 287 };

	private static String formats[];

	/**
	 * The code uses index 0 for the hand number, 1 for the winnings, 2 to 4 for the info panel and
	 * 5 for lives left.
	 */
	private static final int formatIds[] = { 299, 292, 219, 220, 221, 293 };

	private static int handsPlayed;

	private static int handsWon;

	private static int totalChips;

	private static int bustCount;

	private static int blackjackCount;

	private static int scrollY;

	private static int bestTotal;

	private static int streak;

	private static int bestStreakRun;

	public static int bestStreak;

	private static boolean wasShown;

	private static boolean firstRoundFlag;

	public static boolean overlayVisible;

	private static boolean overlayCanAct;

	private static boolean overlayIsPrompt;

	private static int overlayX;

	private static int overlayY;

	private static int overlayW;

	private static int overlayH;

	private static final int spriteIdsA[] = { 65587, 65606 };

	private static final int spriteIdsB[] = { 65604, 65576, 65567, 65605, 65579 };

	private static final int spriteIdsC[] = { 65569, 65571, 65608, 65580, 65561 };

	private static final int spriteIdsD[] = { 65590, 65592, 65568, 65581, 65612 };

	private static final int spriteIdsE[] = { 65594 };

	private static final int spriteIdsF[] = { 65566 };

	private static final int spriteIdsG[] = { 65609 };

	private static final int spriteIdsH[] = { 65575 };

	private static final int spriteIdsI[] = { 65610 };

	private static Sprite tablePile;

	private static Sprite handPileA;

	private static Sprite handPileB;

	private static Sprite handPileC;

	private static Sprite cardFacePile;

	private static Sprite cardFramePile;

	private static Sprite holeCardPile;

	private static Sprite discardPile;

	private static Sprite chipPile;

	private static final int cardValuesA[] = { 0, 1, 2, 3, 4, 5, 6 };

	private static final int cardValuesB[] = { 0, 1, 2, 3, 4, 5, 6 };

	private static final int cardValuesC[] = { 0, 1, 2, 3, 4, 5, 6 };

	/**
	 * 50 slots of 15 columns. The array starts at zero, which is state 0 and not free, so
	 * cancelAnimation must run before allocSlot can find a slot.
	 */
	private static int cardSlots[][] = new int[50][15];

	/**
	 * The active bit is set when a slot is allocated and cleared when it is freed or finishes
	 * while kept.
	 */
	private static int activeMaskLo;

	private static int activeMaskHi;

	private static int pendingMaskLo;

	private static int pendingMaskHi;

	private static boolean dealerShowsTen = false;

	private static int slotCursor;

	private static int sortedSlots[] = new int[100];

	/**
	 * Each hand keeps its count in a one-element row, and up to five card codes in handCards.
	 */
	private static int handCounts[][] = new int[5][1];

	private static int handCards[][] = new int[5][5];

	private static int layoutCoords[];

	private static int layoutOrder[];

	/**
	 * 100 packed chip markers per side. The counts arrays hold the totals for places 0 to 2.
	 */
	private static int playerMarkers[] = new int[100];

	private static int playerCounts[] = new int[3];

	private static int playerMarkerNext;

	private static int rivalMarkers[] = new int[100];

	private static int rivalCounts[] = new int[3];

	private static int rivalMarkerNext;

	public static Painter overlayPainter;
}
