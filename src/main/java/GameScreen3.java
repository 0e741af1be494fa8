/*
 * Runs a group of menu, intro, option and selection screens for a card game host, and draws the
 * shared overlay that puts text on top of any screen. The host calls it in a fixed way: enterState
 * on each screen switch, handleKey once per frame with elapsed milliseconds, paintScreen or
 * paintWithForm to draw, and onKeyEvent or onPointerEvent for input. Form-building callbacks such
 * as layoutItems, addItem and layoutForm filter and style the host's menu items, and onLoadStep
 * and onUnload create and release sprites in load groups. Static fields hold the overlay state, so
 * startTransition, showHintOnce and finishTransition work from any caller, and handleKey, the
 * input handlers and the painters all read that state. Settings and progress are kept in the
 * "settings" and "gamedata" records, and the byte layout written on save must match the order read
 * on load.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen3 implements Screen
{
  /**
   * Used only to apply a language choice through setLanguage.
   */
  private GameHost host;
  /**
   * Owns screen 28: it supplies that screen's per-frame selection codes, its painting and its
   * input, and saves and loads part of the progress record.
   */
  private GameScreen2 menu;
  private Sprite splashSprite;
  private Sprite tipSprite;
  private Sprite tipBackSprite;
  public static Sprite portraitSprite;
  private static Sprite logoSprite;
  public static Sprite captionSprite;
  /**
   * Set in handleKey for screen 40 from CardTable.claimed and read by drawSelectionScreen to pick
   * the portrait module.
   */
  private static boolean selectionClaimed = false;
  /**
   * Holds 24 entries. Because onKeyEvent keeps selectedIndex within 0 to 9, titles come from
   * indices 0 to 9 and descriptions from indices 12 to 21.
   */
  public static final int[] unlockTextIds = {
          73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 81, 82,
          85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 93, 94};

  /**
   * Milliseconds left before screens 22 and 39 report -2 from handleKey. enterState sets it back
   * to 5000.
   */
  private int idleTimer = 5000;
  /**
   * Set by a key or pointer press on screens 22 and 39 so that the next handleKey leaves the
   * screen before the timer runs out.
   */
  private boolean timerExpired;
  /**
   * Set when the overlay is dismissed with raw key code 14 on screen 37. The next handleKey on
   * that screen then returns 5.
   */
  private boolean exitRequested;
  private Painter currentForm;
  public static Sprite highlightSprite;
  public static Sprite cursorSprite;
  public static Sprite leftArrow;
  public static Sprite rightArrow;
  public static int screenId;
  /**
   * Intro step counter for screen 37. enterState sets it to 0, handleKey raises it by one per
   * overlay shown, and drawIntroScreen picks a backdrop from it.
   */
  private int stage;
  /**
   * Set by requestRestart and cleared by the next handleKey, which returns 8 when screen 28 is
   * playing.
   */
  private boolean pendingRestart;
  /**
   * Last id passed to playSfx. Setting it to -1 makes the next updateScreenSound start sound again
   * even if the id is the same.
   */
  private int lastSoundId = -1;
  /**
   * Records whether the options menu last finished with result 1. updateScreenSound then leaves
   * sound unchanged around screen 24.
   */
  private boolean skipNext;
  /**
   * Saved as byte 3 of the settings record. It decides which of items 1 and 5 screen 0 shows.
   */
  private boolean soundOn;
  private int previousScreen;
  /**
   * -1 until a language is chosen or loaded. isFeatureEnabled(41) is true only while it is -1.
   */
  private int languageIndex = -1;
  /**
   * Saved at the end of the gamedata record. isFeatureEnabled(50) reports it, and entering screen
   * 37 clears it.
   */
  private static boolean firstRun = true;
  public static boolean firstGamePending = true;
  // key codes that, typed in this order on screen 0, switch on cheat mode
  private static final int[] cheatCode = {50, 52, 52, 54, 54, 54, 51, 57};
  /**
   * Once true, it stays true for the rest of the run: saveGameData stops writing and a red border
   * is drawn over every screen.
   */
  private static boolean cheatUnlocked;
  /**
   * Ring buffer of the last cheatCode.length mapped key codes, created on the first press on
   * screen 0.
   */
  private int[] inputHistory;
  private int inputCount;
  /**
   * Small message form shown on screen 0 after cheat mode switches on. paintWithForm draws it
   * until popupTimer runs out.
   */
  private Painter popupForm;
  private int popupTimer;
  private boolean musicPaused;
  private boolean hasSaved;
  private boolean hasMusic;
  /**
   * Starts true when the sound engine is in mode 4 and is updated from service-module results. It
   * swaps text and animation on screens 0 and 2.
   */
  private boolean smallScreen = false;
  private SoundEngine serviceModule;
  /**
   * When true, the next handleKey skips Scheduler.tick. It holds the menu's idle state from the
   * previous frame.
   */
  private boolean pendingCheck;
  private boolean hasTouch;
  /**
   * Set by requestClose so that the next handleKey returns 0 at once and does nothing else.
   */
  private boolean skipCycle;

  /**
   * Loads progress before settings, because loadSettings may call host.setLanguage and so must run
   * after the record state is ready. It then builds the fonts, the menu and the overlay forms, and
   * loads the sprites. If a frame load throws IOException, the sprites built from it get null
   * frames instead of stopping construction.
   */
  public GameScreen3(GameHost host, Font2 a_labelFont, Font2 font3, Font2 a_fallbackFont)
  {
    super();
    this.host = host;
    this.fallbackFont = a_fallbackFont;
    this.labelFont = a_labelFont;
    this.musicPaused = false;
    this.hasMusic = GameScreen.getDeviceInfo(5) != null;
    this.hasSaved = false;
    this.serviceModule = GameScreen.getSoundEngine();
    this.smallScreen = (this.serviceModule.getMode() == 4);
    this.hasTouch = this.serviceModule.hasOption(2);
    // A missing or unreadable gamedata record resets progress here through resetGameData.
    loadGameData();
    this.lastSoundId = -1;
    loadSettings();
    Frame l_bannerFrame = null;
    Frame l_backgroundFrame = null;
    Frame l_borderFrame = null;
    Frame l_railFrame = null;
    try {
      l_bannerFrame = new Frame(65621, true);
      l_backgroundFrame = new Frame(65635, true);
      l_borderFrame = new Frame(65704, true);
      l_railFrame = new Frame(65709, true);
    }
    catch (IOException localIOException1) {
      l_bannerFrame = null;
      l_backgroundFrame = null;
      l_borderFrame = null;
      l_railFrame = null;
    }
    bannerSprite = new Sprite(l_bannerFrame);
    backgroundTile = new Sprite(l_backgroundFrame);
    borderSprite = new Sprite(l_borderFrame);
    railSprite = new Sprite(l_railFrame, false);
    try {
      DataInputStream l_data = GameScreen.openStream(65541);
      GameScreen3.headerFont = new Font2(GameScreen.loadImage(65540), l_data, defaultFont, 0, 0xFFFFFF);
      l_data = GameScreen.openStream(65543);
      GameScreen3.buttonFont = new Font2(GameScreen.loadImage(65542), l_data, defaultFont, 0, 0xFFFFFFFF);
      l_data = GameScreen.openStream(65539);
      GameScreen3.textFont = new Font2(GameScreen.loadImage(65538), l_data, defaultFont, 0, 0xFFFFFF);
    }
    catch (IOException localIOException2) {
    }
    // The defaults are set before the menu and forms are built, so every Painter created
    // afterwards starts with these fonts.
    Painter.setDefaultFonts(GameScreen3.textFont, GameScreen3.headerFont, GameScreen3.headerFont);
    this.menu = new GameScreen2(GameScreen3.textFont, GameScreen3.buttonFont, GameScreen3.buttonFont);
    this.introForm = new Painter();
    // introForm and overlayForm use the same layout, but start in different modes. startTransition
    // later changes introForm's mode for each kind of overlay.
    this.introForm.setup(1, 2, 3);
    this.introForm.setMode(4);
    this.introForm.setFonts(GameScreen3.headerFont, GameScreen3.buttonFont, GameScreen3.buttonFont);
    this.overlayForm = new Painter();
    this.overlayForm.setup(1, 2, 3);
    this.overlayForm.setMode(2);
    this.overlayForm.setFonts(GameScreen3.headerFont, GameScreen3.buttonFont, GameScreen3.buttonFont);
    // dialogForm is static, so it is built once and shared by every instance and by the screen 40
    // code in handleKey.
    if (GameScreen3.dialogForm == null)
    {
      GameScreen3.dialogForm = new Painter();
      GameScreen3.dialogForm.setFonts(GameScreen3.textFont, GameScreen3.buttonFont, GameScreen3.buttonFont);
      GameScreen3.dialogForm.setup(1, 5, 1);
    }
    Frame l_iconFrame = null;
    Frame l_highlightFrame = null;
    Frame l_cursorFrame = null;
    Frame l_leftArrowFrame = null;
    Frame l_rightArrowFrame = null;
    Frame l_backdropAFrame = null;
    Frame l_backdropBFrame = null;
    Frame l_backdropCFrame = null;
    try {
      l_iconFrame = new Frame(65667, true);
      l_highlightFrame = new Frame(65712, true);
      l_cursorFrame = new Frame(65711, true);
      l_leftArrowFrame = new Frame(65733, true);
      l_rightArrowFrame = new Frame(65734, true);
      l_backdropAFrame = new Frame(65727, true);
      l_backdropBFrame = new Frame(65726, true);
      l_backdropCFrame = new Frame(65725, true);
    }
    catch (IOException localIOException3) {
      l_highlightFrame = null;
      l_cursorFrame = null;
      l_leftArrowFrame = null;
      l_rightArrowFrame = null;
    }
    iconSprites = new Sprite(l_iconFrame, false);
    highlightSprite = new Sprite(l_highlightFrame, false);
    cursorSprite = new Sprite(l_cursorFrame, false);
    leftArrow = new Sprite(l_leftArrowFrame, false);
    rightArrow = new Sprite(l_rightArrowFrame, false);
    backdropA = new Sprite(l_backdropAFrame, false);
    backdropB = new Sprite(l_backdropBFrame, false);
    backdropC = new Sprite(l_backdropCFrame, false);
    // Example: an icon sheet 300 px high on a 320 px play area gives a region of 200 px and a
    // scrollMax of 96. A sheet shorter than the region gives 0.
    int l_iconRegionHeight = GameScreen.getPlayAreaHeight() - 120;
    this.scrollMax = Math.max(iconSprites.getHeight() - l_iconRegionHeight - 4, 0);
    CardTable.loadTableSprites();
    // effectsSupported is static, so after one failed load later instances do not try again, and
    // effectSprite stays unset.
    if (effectsSupported) {
      try {
        effectSprite = new Sprite(new Frame(65586, true), true);
      }
      catch (IOException localIOException4) {
        effectsSupported = false;
      }
    }
  }

  private void disposePopup()
  {
    if (this.popupForm != null)
    {
      this.popupForm.dispose();
      this.popupForm = null;
    }
  }

  /**
   * Sizes the popup to three quarters of the canvas and centres it; shift binds more loosely than
   * minus, so x is (width - popupWidth) >> 1. Example: width 240 gives a 180 px popup at x 30. It
   * stays for 2000 ms, counted down by handleKey.
   */
  private void showPopup()
  {
    int l_popupWidth = GameScreen.getCanvasWidth() - (GameScreen.getCanvasWidth() >> 2);
    int l_popupHeight = GameScreen.getPlayAreaHeight() - (GameScreen.getPlayAreaHeight() >> 2) - GameScreen.getDefaultFlags();
    int l_popupX = GameScreen.getCanvasWidth() - l_popupWidth >> 1;
    int l_popupY = GameScreen.getPlayAreaHeight() - l_popupHeight >> 1;
    this.popupTimer = 2000;
    this.popupForm = new Painter();
    this.popupForm.setup(1, 1, 3);
    this.popupForm.setItem(0, 1, GameScreen.readString(336), (Image[]) null, -1);
    this.popupForm.setFocus(1, 0);
    this.popupForm.setMode(4);
    this.popupForm.setBounds(l_popupX, l_popupY, l_popupWidth, l_popupHeight);
  }

  /**
   * Positions are stored times 1000, and speeds are added once per millisecond of delta. A new
   * spark starts at a random x, one sprite height above the top, with an x speed from -19 to 19
   * and a y speed from 40 to 59. The slot index wraps at 20, so the oldest spark is overwritten.
   */
  private static final void spawnParticle()
  {
    int l_startX = Math.abs(CardTable.random.nextInt()) % GameScreen.getCanvasWidth();
    particles[particleIndex][2] = l_startX * 1000;
    particles[particleIndex][3] = sparkSprite.getHeight() * -1000;
    particles[particleIndex][0] = CardTable.random.nextInt() % 20;
    particles[particleIndex][1] = (Math.abs(CardTable.random.nextInt()) % 20 + 40);
    // State 0 marks the slot as live. Both updateParticles and drawParticles skip slots in state
    // -1.
    particles[particleIndex][5] = 0;
    particleIndex = (particleIndex + 1) % 20;
  }

  /**
   * Loads the spark sheet and frees all slots, but only on the first call while sparkSprite is
   * still null.
   */
  private static final void initParticles()
  {
    if (sparkSprite == null) {
      try {
        sparkSprite = new Sprite(new Frame(65623, true), true);
      }
      catch (IOException ignored) {
      }
      clearParticles();
      return;
    }
  }

  private static final void clearParticles()
  {
    for (int l_i = 0; l_i < 20; l_i++) {
      particles[l_i][5] = -1;
    }
  }

  /**
   * Example: a y speed of 50 over 100 ms adds 5000, which is 5 px. A spark is freed once y passes
   * 1.2 times the play area height, so on a 320 px area it is freed below 384 px.
   */
  private static final void updateParticles(int a_deltaTime)
  {
    for (int l_i = 0; l_i < 20; l_i++)
      if (particles[l_i][5] != -1)
      {
        particles[l_i][4] += a_deltaTime;
        particles[l_i][2] += particles[l_i][0] * a_deltaTime;
        particles[l_i][3] += particles[l_i][1] * a_deltaTime;
        if (particles[l_i][3] > GameScreen.getPlayAreaHeight() * 1200) {
          particles[l_i][5] = -1;
        }
      }
  }

  /**
   * The age counter chooses the animation frame: age / 100 taken modulo the module count, so the
   * frame advances every 100 ms.
   */
  private static final void drawParticles(Graphics a_graphics)
  {
    if (sparkSprite == null) {
      return;
    }
    for (int l_i = 0; l_i < 20; l_i++)
      if (particles[l_i][5] != -1)
      {
        sparkSprite.setModule(particles[l_i][4] / 100 % sparkSprite.getModuleCount());
        sparkSprite.draw(a_graphics, particles[l_i][2] / 1000, particles[l_i][3] / 1000);
      }
  }

  public void requestRestart()
  {
    this.pendingRestart = true;
    this.lastSoundId = -1;
  }

  /**
   * Called when the host resumes this screen. It resets the options menu on screen 24 or restarts
   * the service module on its screens, and it always resumes the menu.
   */
  public void updateScreen() {
    if (screenId != 23) {
      if (screenId == 24) {
        OptionsMenu.reset();
      }
      else if ((screenId == 27) || (screenId == 25) || (screenId == 30) || (screenId == 31) || (screenId == 26))
      {
        this.serviceModule.start();
      }
    }
    this.menu.onResume();
  }

  /**
   * Advances the current screen by a_deltaTime ms and returns a code for the host. -1 is the
   * default when no case returns its own value. The delta is clamped to 0 to 1000 so that a long
   * stall cannot move particles or timers too far in one step.
   */
  public int handleKey(int a_screen, int a_deltaTime) {
    a_deltaTime = Math.max(0, Math.min(a_deltaTime, 1000));
    if (!this.pendingCheck) {
      Scheduler.tick();
    }
    this.pendingCheck = false;
    if (this.skipCycle) {
      this.skipCycle = false;
      return 0;
    }
    // A restart request is used up here whether or not it applies. It only returns 8 while screen
    // 28's menu is playing, and it closes any open overlay first.
    if (this.pendingRestart) {
      this.pendingRestart = false;
      if ((a_screen == 28) && (this.menu.isPlaying())) {
        if (transitioning) {
          finishTransition();
        }
        return 8;
      }
    }
    // finishTransition sets pendingExit. Once the menu on screen 28 is idle, the overlay is raised
    // again here with its forms' last contents.
    if ((a_screen == 28) && (this.menu.isPlayingIdle()) && (pendingExit)) {
      pendingExit = false;
      transitioning = true;
      GameScreen.clearSlots();
      GameScreen.setSoftKey(1, 0);
    }
    // While the overlay is up, only the two forms and the effect animation advance. The screen
    // logic and the particles are frozen, but the popup countdown below still runs.
    if (transitioning) {
      this.introForm.update(a_deltaTime);
      this.overlayForm.update(a_deltaTime);
      if (effectX > 0) {
        effectSprite.update(a_deltaTime);
      }
    }
    else {
      // A new spark is spawned after more than 500 ms have built up since the last one.
      if (sparkSprite != null) {
        spawnElapsed += a_deltaTime;
        if (spawnElapsed > 500) {
          spawnParticle();
          spawnElapsed = 0;
        }
        updateParticles(a_deltaTime);
      }
      switch (a_screen)
      {
        // Entering the idle state of screen 0 also clears confirmPressed, which screen 40 leaves
        // set after it returns 9.
        case 0:
          this.menu.reset();
          confirmPressed = false;
          break;
        case 22:
        case 39:
          this.idleTimer -= a_deltaTime;
          if ((this.timerExpired) || (this.idleTimer < 0)) {
            this.timerExpired = false;
            return -2;
          }
          break;
        case 23:
        case 24:
        case 29:
        case 32:
        {
          int l_menuAction = OptionsMenu.update(a_deltaTime);
          if (l_menuAction != 0) {
            // A menu result of 1 sets skipNext, which stops updateScreenSound from changing the sound
            // when it is entered from or leaving screen 24.
            this.skipNext = (l_menuAction == 1);
            return -3;
          }
          break;
        }
        // Any non-zero result ends these screens: screen 27 returns -3 and the others return -2.
        case 25:
        case 26:
        case 27:
        case 30:
        case 31:
        {
          int l_serviceResult = this.serviceModule.update(a_deltaTime);
          if (l_serviceResult != 0) {
            // Result 4 from the service module is remembered as smallScreen; getItemText and
            // addItem read it later.
            this.smallScreen = (l_serviceResult == 4);
            if (a_screen == 27) {
              return -3;
            }
            return -2;
          }
          break;
        }
        case 28:
        {
          // Maps the menu's result to host codes: 2 gives 6, 4 gives 9, 1 gives 8, 6 gives 10, and
          // 5 saves and then gives 6. Result 3 saves and stays, and result 7 only refreshes the
          // sound.
          int l_selection = this.menu.update(a_deltaTime);
          this.pendingCheck = this.menu.isPlayingIdle();
          if (l_selection == 2) {
            return 6;
          }
          if (l_selection == 4) {
            return 9;
          }
          if (l_selection == 1) {
            return 8;
          }
          if (l_selection == 3) {
            saveGameData();
            break;
          }
          if (l_selection == 5) {
            saveGameData();
            return 6;
          }
          if (l_selection == 6) {
            return 10;
          }
          if (l_selection == 7) {
            updateScreenSound(a_screen);
          }
          break;
        }
        // Each pass with no overlay shows the next intro text and raises stage. Example: at stage
        // 0, string 3 is shown and stage becomes 1, so drawIntroScreen draws backdropA behind it.
        // After the fourth overlay, which has no text, stage 4 returns -2.
        case 37:
          if (exitRequested) {
            return 5;
          }
          if (!transitioning) {
            switch (stage) {
              case 0:
                startScreen(GameScreen.readString(3), 0);
                break;
              case 1:
                startScreen(GameScreen.readString(4), 0);
                break;
              case 2:
                startScreen(GameScreen.readString(5), 0);
                break;
              case 3:
                startScreen((String) null, 0);
                break;
              default:
                return -2;
            }
            updateScreenSound(a_screen);
            stage += 1;
            return -1;
          }
          break;
        case 38:
          return 19;
        // Rebuilds the dialog text every frame from selectedIndex, so a change made by a key or
        // pointer appears on the next frame.
        case 40:
        {
          int l_currentIndex = selectedIndex;
          if (l_currentIndex < 10) {
            if (CardTable.claimed[selectedIndex]) {
              GameScreen2.statusText = GameScreen.readString(72);
              selectionClaimed = true;
            } else {
              selectionClaimed = false;
              GameScreen2.statusText = GameScreen.readString(71);
            }
          }
          // unlockTextIds holds the title string id at selectedIndex and the description id at
          // selectedIndex + 12. For example, index 3 uses 76 as the title and 88 as the
          // description.
          int l_labelId = unlockTextIds[selectedIndex];
          GameScreen3.dialogForm.setFonts(GameScreen3.textFont, GameScreen3.headerFont, GameScreen3.buttonFont);
          GameScreen3.dialogForm.setItem(0, 1, GameScreen.readString(l_labelId), (Image[]) null, 0);
          if (!CardTable.claimed[selectedIndex]) {
            GameScreen3.dialogForm.setItem(2, 1, GameScreen.readString(unlockTextIds[selectedIndex + 12]), (Image[]) null, 0);
          } else {
            GameScreen3.dialogForm.setItem(2, 1, (String) null, (Image[]) null, 0);
          }
          GameScreen3.dialogForm.setBounds(10, 60, GameScreen.getCanvasWidth() - 20, GameScreen.getPlayAreaHeight() - 20);
          GameScreen3.dialogForm.refresh();
          // A confirm resets the selection to 0 and returns 9. confirmPressed stays true until
          // screen 0 clears it.
          if (confirmPressed) {
            selectedIndex = 0;
            return 9;
          }
          break;
        }
        default:
          break;
      }
    }
    // The popup closes on the frame where the countdown reaches zero or below.
    if (popupTimer > 0) {
      popupTimer -= a_deltaTime;
      if (popupTimer <= 0) {
        disposePopup();
      }
    }
    return -1;
  }

  /**
   * Claimed entries use portrait module selectedIndex and unclaimed ones use selectedIndex + 10.
   * The left arrow is hidden at index 0 and the right arrow at index 9.
   */
  private void drawSelectionScreen(Graphics a_graphics)
  {
    logoSprite.draw(a_graphics, GameScreen.getCanvasWidth() / 2, GameScreen.getPlayAreaHeight() / 2);
    GameScreen3.textFont.drawString(a_graphics, GameScreen2.statusText, GameScreen.getCanvasWidth() / 2, 10, 17);
    captionSprite.draw(a_graphics, GameScreen.getCanvasWidth() / 2, GameScreen.getPlayAreaHeight() / 2 - 20);
    // The height is cached here for getCaptionHeight, so it is 0 until this screen has been
    // painted once.
    captionHeight = captionSprite.getHeight();
    if (selectionClaimed) {
      portraitSprite.setModule(selectedIndex);
    } else {
      portraitSprite.setModule(selectedIndex + 10);
    }
    portraitSprite.draw(a_graphics, GameScreen.getCanvasWidth() / 2, GameScreen.getPlayAreaHeight() / 2 - 20);
    dialogForm.paint(a_graphics);
    if (selectedIndex != 0) {
      leftArrow.draw(a_graphics, leftArrow.getWidth(), GameScreen.getPlayAreaHeight() >> 1);
    }
    if (selectedIndex != 9) {
      rightArrow.draw(a_graphics, GameScreen.getCanvasWidth() - rightArrow.getWidth(), GameScreen.getPlayAreaHeight() >> 1);
    }
    GameScreen.setSoftKey(1, 1);
  }

  public static int getCaptionHeight()
  {
    return captionHeight;
  }

  private void drawBlankScreen(Graphics a_graphics) {
    a_graphics.setColor(16777215);
    a_graphics.fillRect(0, 0, GameScreen.getCanvasWidth(), GameScreen.getPlayAreaHeight());
    a_graphics.setColor(16777215);
    a_graphics.fillRect(0, 0, GameScreen.getCanvasWidth(), GameScreen.getPlayAreaHeight());
    this.tipBackSprite.draw(a_graphics, GameScreen.getCanvasWidth() >> 1, GameScreen.getPlayAreaHeight() >> 1);
  }

  /**
   * At stage 0 or above 3, the form is painted first and backdropC is drawn over it. Stages 1 to 3
   * draw the backdrop first.
   */
  private void drawIntroScreen(Graphics a_graphics) {
    a_graphics.setColor(0);
    a_graphics.fillRect(0, 0, GameScreen.getCanvasWidth(), GameScreen.getPlayAreaHeight());
    switch (this.stage)
    {
      case 1:
        backdropA.draw(a_graphics, 0, 0);
        this.introForm.paint(a_graphics);
        this.overlayForm.paint(a_graphics);

        break;
      case 2:
        backdropB.draw(a_graphics, 0, 0);
        this.introForm.paint(a_graphics);
        this.overlayForm.paint(a_graphics);

        break;
      case 3:
        backdropB.draw(a_graphics, 0, 0);
        this.introForm.paint(a_graphics);
        this.overlayForm.paint(a_graphics);
        break;
      default:
        this.introForm.paint(a_graphics);
        backdropC.draw(a_graphics, 0, 0);
    }
  }

  /**
   * Screen 37 returns early because drawIntroScreen paints the forms itself. Every other screen
   * gets the overlay, the menu overlay and the debug border drawn on top.
   */
  public void paintScreen(int a_screen, Graphics a_graphics) {
    switch (a_screen)
    {
      case 22:
        a_graphics.setColor(16777215);
        a_graphics.fillRect(0, 0, GameScreen.getCanvasWidth(), GameScreen.getPlayAreaHeight());

        splashSprite.draw(a_graphics, GameScreen.getCanvasWidth() >> 1, GameScreen.getPlayAreaHeight() >> 1);
        break;
      case 23:
      case 24:
      case 29:
      case 32:
        drawTitle(a_graphics, a_screen);
        OptionsMenu.paint(a_graphics);
        break;
      case 25:
      case 26:
      case 27:
      case 30:
      case 31:
        drawTitle(a_graphics, a_screen);
        this.serviceModule.paint(a_graphics);
        break;
      case 28:
        this.menu.paint(a_graphics);
        break;
      case 33:
      case 34:
      case 35:
      case 36:
        a_graphics.setColor(0);
        a_graphics.fillRect(0, 0, GameScreen.getCanvasWidth(), GameScreen.getPlayAreaHeight());
        break;
      case 37:
        drawIntroScreen(a_graphics);
        return;
      case 39:
        drawBlankScreen(a_graphics);
        break;
      case 40:
        drawSelectionScreen(a_graphics);
        break;
      default:
        break;
    }
    if (transitioning) {
      this.introForm.paint(a_graphics);
      this.overlayForm.paint(a_graphics);
      if (transitionIcon != null) {
        // When transitionIcon is module 0 of iconSprites, which startTransition sets for modes 0
        // and 1, the whole intro view is drawn in place of an icon.
        if (transitionIcon == iconSprites.getFrame().getModule(0)) {
          drawIntroScreen(a_graphics);
        } else {
          transitionIcon.draw(a_graphics, iconX, iconY, 0);
        }
      }
      if (effectX > 0) {
        effectSprite.draw(a_graphics, effectX, effectY);
      }
    }
    if (a_screen == 28) {
      this.menu.paintOverlay(a_graphics);
    }
    if (cheatUnlocked)
      drawDebugBorder(a_graphics);
  }

  /**
   * Draws a red outline inset 2 px from the canvas edges.
   */
  public void drawDebugBorder(Graphics g)
  {
    if (cheatUnlocked) {
      g.setColor(16711680);
      g.drawRect(2, 2, GameScreen.getCanvasWidth() - 4, GameScreen.getPlayAreaHeight() - 4);
    }
  }

  /**
   * Saves progress on every screen switch and sets the intro stage back to 0 before the new
   * screen's setup. previousScreen is set before updateScreenSound so that its screen 24 check
   * sees the screen being left.
   */
  public void enterState(int a_oldScreen, int a_newScreen, Painter form) {
    saveGameData();
    this.stage = 0;
    switch (a_newScreen)
    {
      case 0:
        pendingExit = false;
        if (a_oldScreen == 24) {
          form.select(5);
        }
        break;
      case 22:
      case 39:
        this.timerExpired = false;
        this.idleTimer = 5000;
        break;
      case 36:
        Scheduler.getInstance().active = true;
        break;
      case 37:
        exitRequested = false;
        firstRun = false;
        break;
      case 38:
      {
        Sprite l_icon = GameScreen2.getMenu(5);
        // Opens a mode 2 overlay whose corner icon is the current module of menu sprite 5.
        startTransition(GameScreen.readString(12), l_icon.getFrame().getModule(l_icon.getModuleIndex()), 2);
        Progress.setCurrent(-1);
        break;
      }
      default:
        break;
    }
    if (a_oldScreen == 3)
      saveSettings();
    this.previousScreen = a_oldScreen;
    if ((!this.skipNext) || (a_oldScreen != 24)) {
      updateScreenSound(a_newScreen);
    }
    this.currentForm = form;
    screenId = a_newScreen;
  }

  /**
   * Only step 0 does any work. It loads the selection-screen sprites and the particles and tries
   * to load tipFont, keeping fallbackFont if that load fails. Setting loaded makes
   * getItemHeight(0) report 0.
   */
  private void initSprites(int a_step) {
    if (a_step == 0) {
      try {
        portraitSprite = new Sprite(new Frame[]{ new Frame(65721, false)}, false);
        logoSprite = new Sprite(new Frame(65729, false), false);
        captionSprite = new Sprite(new Frame(65735, false), false);
      }
      catch (IOException localIOException) {
        portraitSprite = null;
        logoSprite = null;
        captionSprite = null;
      }
      initParticles();
      this.tipFont = this.fallbackFont;
      try
      {
        this.tipFont = new Font2(GameScreen.loadImage(65544), GameScreen.openStream(65545), null, 16711680, 0);
      }
      catch (IOException localIOException1)
      {
      }
      this.loaded = true;
    }
  }

  /**
   * Clearing loaded makes load group 0 report 1 again, so initSprites runs again on the next load.
   */
  private void clearOverlay() {
    this.tipFont = null;
    this.loaded = false;
  }

  /**
   * Raw key codes are mapped once for the screen handlers. Some checks test both the raw and the
   * mapped code.
   */
  public void onKeyEvent(int a_screen, int a_keyCode, int a_eventType) {
    int converted = GameScreen.mapKeyCode(a_keyCode);
    // l_confirm is 1 for a press of key code 53 or an event of type 3 whose resource flags are 0.
    // Screens 22, 39 and 40 treat it as confirm.
    int l_confirm = ((a_eventType == 0) && (converted == 53)) || ((a_eventType == 3) && (GameScreen.getResourceFlags(a_keyCode) == 0)) ? 1 : 0;

    // While the overlay is up, event type 3 or a press of mapped key 53 dismisses it. Screen 28
    // then resumes its menu and other screens refresh their form. Any other event goes to the
    // overlay forms.
    if (transitioning) {
      if ((a_eventType == 3) || ((a_eventType == 0) && (GameScreen.mapKeyCode(a_keyCode) == 53)))
      {
        transitioning = false;
        transitionIcon = null;
        GameScreen.clearSlots();
        if ((screenId == 37) && (a_keyCode == 14)) {
          exitRequested = true;
        }
        if (screenId == 28)
          this.menu.onResume();
        else if (currentForm != null)
          currentForm.refresh();
      }
      else {
        this.introForm.keyEvent(a_keyCode, a_eventType);
        this.overlayForm.keyEvent(a_keyCode, a_eventType);
      }
    }
    else
      switch (a_screen)
      {
        case 0:

          // Example: on the eighth press inputCount is 7, so slot 7 is written and slots 0 to 7
          // are compared in order. cheatCode contains no 0, so the zeroed buffer cannot match
          // before eight keys have been typed.
          if ((a_eventType == 0) && (GameScreen.getDeviceInfo(16) != null))
          {
            if (this.inputHistory == null) {
              this.inputHistory = new int[cheatCode.length];
            }
            this.inputHistory[(this.inputCount % cheatCode.length)] = converted;
            // compare the last keys typed, oldest first, with the cheat sequence
            int i = 0;
            int l_failed = 0;
            while ((i < cheatCode.length) && (l_failed == 0)) {
              if (this.inputHistory[((this.inputCount + i + 1) % cheatCode.length)] != cheatCode[i]) {
                l_failed = 1;
              }
              i++;
            }
            if (l_failed == 0) {
              cheatUnlocked = true;
              this.menu.unlockAll();
              CardTable.enableCheats();
              showPopup();
            }
            // inputCount keeps growing, so after a match every later key is compared again with a
            // shifted window.
            this.inputCount += 1;
          }
          break;
        case 6:
          // A press of mapped key 50 or 56 stores the second language-table column of the
          // highlighted row as string 0.
          if ((a_eventType == 0) &&
                  ((converted == 50) || (converted == 56))) {
            int l_menuIndex = currentForm.getSelectedIndex();
            GameScreen.putString(0, GameScreen.getLanguageTable()[l_menuIndex][1]);
          }
          break;
        case 22:
        case 39:

          // Any press event (type 0) ends the idle screen. Other event types end it only when they
          // count as confirm.
          if ((l_confirm == 0) && (a_eventType != 0)) {
            break;
          }
          this.timerExpired = true;
          break;
        case 23:
        case 24:
        case 29:
        case 32:
          OptionsMenu.keyEvent(a_keyCode, a_eventType);
          break;
        case 25:
        case 26:
        case 27:
        case 30:
        case 31:
          this.serviceModule.keyEvent(a_keyCode, a_eventType);
          break;
        case 28:
        case 33:
        case 34:
        case 35:
          this.menu.keyPressed(a_keyCode, a_eventType);
          break;
        case 40:
          // On screen 40, confirm or any type 3 event sets confirmPressed. A press of key 52 moves
          // left and a press of key 54 moves right, and both are clamped to 0 to 9. Example: at
          // index 9, 54 leaves it at 9.
          if ((l_confirm == 0) && (a_eventType != 3))
          {
            if (((converted != 52) && (a_keyCode != 52)) || (a_eventType != 0))
            {
              if (((converted != 54) && (a_keyCode != 54)) || (a_eventType != 0))
              {
                break;
              }
              selectedIndex += 1;
              if (selectedIndex > 9) {
                selectedIndex = 9;
              }
              break;
            }
            selectedIndex = (selectedIndex - 1);
            if (selectedIndex < 0) {
              selectedIndex = 0;
            }
            break;
          }
          confirmPressed = true;
          break;
        default:
          break;
      }
  }

  /**
   * While the overlay is up, pointer events go only to the two overlay forms and reach no screen.
   */
  public void onPointerEvent(int screen, int x, int y, int a_eventType)
  {
    if (transitioning) {
      this.introForm.pointerEvent(x, y, a_eventType);
      this.overlayForm.pointerEvent(x, y, a_eventType);
    }
    else
      switch (screen)
      {
        case 6:
          if (a_eventType == 0) {
            int l_menuIndex = this.currentForm.getSelectedIndex();
            GameScreen.putString(0, GameScreen.getLanguageTable()[l_menuIndex][1]);
          }
          break;
        case 22:
        case 39:
          if (a_eventType == 0) {
            this.timerExpired = true;
          }
          break;
        case 23:
        case 24:
        case 29:
        case 32:
          OptionsMenu.pointerEvent(x, y, a_eventType);
          break;
        case 25:
        case 26:
        case 27:
        case 30:
        case 31:
          this.serviceModule.pointerEvent(x, y, a_eventType);
          break;
        case 28:
          this.menu.pointerPressed(x, y, a_eventType);
          break;
        case 33:
        case 34:
        case 35:
        case 40:
        {
          int padding = 5;

          if (a_eventType == 0) {
            if ((x > padding - leftArrow.getWidth() - 15)
                    && (x < padding + leftArrow.getWidth() + 15)
                    && (y < GameScreen.getPlayAreaHeight() / 2 + leftArrow.getHeight() + 15)
                    && (y > GameScreen.getPlayAreaHeight() / 2 - leftArrow.getHeight() - 15))
            {
              onKeyEvent(40, 52, 0);
            }
            else if ((x > GameScreen.getCanvasWidth() - rightArrow.getWidth() - padding - 15)
                    && (x < GameScreen.getCanvasWidth() + rightArrow.getWidth() + 15)
                    && (y < GameScreen.getPlayAreaHeight() / 2 - padding + rightArrow.getHeight() + 15)
                    && (y > GameScreen.getPlayAreaHeight() / 2 - padding - rightArrow.getHeight() - 15))
            {
              onKeyEvent(40, 54, 0);
            }
          }
          break;
        }
        default:
          break;
      }
  }

  /**
   * Returns fixed answers for feature ids 41 to 50, and false for any other id.
   */
  public boolean isFeatureEnabled(int a_featureId)
  {
    switch (a_featureId) {
      case 41:
        return this.languageIndex == -1;
      case 42:
        return this.hasTouch;
      case 43:
        return true;
      case 44:
        return false;
      case 45:
        return this.serviceModule.hasOption(3);
      case 46:
        return this.serviceModule.hasOption(5);
      case 47:
        return false;
      case 48:
        return false;
      case 49:
        return true;
      case 50:
        return firstRun;
    }
    return false;
  }

  /**
   * Dialog forms of type 4 or 5 go on plain white. Other forms get the screen's title background
   * first.
   */
  public void paintWithForm(int screen, Graphics graphics, Painter form) {
    if (isDialogForm(form)) {
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, GameScreen.getCanvasWidth(), GameScreen.getPlayAreaHeight());
    } else {
      drawTitle(graphics, screen);
    }
    form.paint(graphics);
    if ((screen == 0) && (this.popupForm != null)) {
      this.popupForm.paint(graphics);
    }
    if (cheatUnlocked)
      drawDebugBorder(graphics);
  }

  /**
   * The border is drawn only when it is at least as wide as the canvas. Passing false also frees
   * every spark, so particles restart empty.
   */
  public static void drawBackground(Graphics g, boolean a_withParticles)
  {
    tileSprite(g, backgroundTile);

    if (a_withParticles) {
      drawParticles(g);
    } else {
      clearParticles();
    }
    if (borderSprite.getWidth() >= GameScreen.getCanvasWidth())
    {
      borderSprite.draw(g, 0, 0);
    }
  }

  /**
   * Clears to black, then draws the banner horizontally centred at the top for screen 0, or the
   * tiled background with sparks for any other screen.
   */
  private void drawTitle(Graphics g, int a_screen)
  {
    g.setColor(0);
    g.fillRect(0, 0, GameScreen.getCanvasWidth(), GameScreen.getPlayAreaHeight());
    switch (a_screen) {
      case 0:
        bannerSprite.draw(g, GameScreen.getCanvasWidth() >> 1, 0);
        break;
      default:
        drawBackground(g, true);
    }
  }

  /**
   * Builds a rail from three modules: 0 is the left cap at a_padding, 1 is repeated across the
   * middle, and 2 is drawn at canvas width minus a_padding. The middle is clipped at l_endX so the
   * last piece stops before the right cap. Example: width 240, padding 10 and 8 px caps give a
   * start of 18 and an end of 222. With 16 px pieces that is 13 pieces, and the last is cut at
   * 222. The caller's clip is restored at the end.
   */
  public static void drawRepeatedRail(Graphics a_graphics, int a_y, int a_padding) {
    Frame l_frame = railSprite.getFrame();
    int l_chunkWidth = l_frame.getModule(1).getWidth();
    int l_startX = a_padding + l_frame.getModule(0).getWidth();
    int l_endX = GameScreen.getCanvasWidth() - a_padding - l_frame.getModule(2).getWidth();
    int l_origClipX = a_graphics.getClipX();
    int l_origClipY = a_graphics.getClipY();
    int l_origClipH = a_graphics.getClipHeight();
    int l_origClipW = a_graphics.getClipWidth();
    railSprite.setModule(1);
    a_graphics.setClip(0, 0, l_endX, GameScreen.getPlayAreaHeight());
    for (int l_x = l_startX; l_x < l_endX; l_x += l_chunkWidth) {
      railSprite.draw(a_graphics, l_x, a_y);
    }
    a_graphics.setClip(0, 0, GameScreen.getCanvasWidth(), GameScreen.getPlayAreaHeight());
    railSprite.setModule(0);
    railSprite.draw(a_graphics, a_padding, a_y);
    railSprite.setModule(2);
    railSprite.draw(a_graphics, GameScreen.getCanvasWidth() - a_padding, a_y);
    a_graphics.setClip(l_origClipX, l_origClipY, l_origClipW, l_origClipH);
  }

  /**
   * Item actions from the host's forms. The volume actions read slider item 1 for action 22 and
   * item 4 otherwise, apply that level, play a test sound and save settings.
   */
  public void onItemAction(int screen, int action)
  {
    switch (action) {
      case 2:
        this.soundOn = true;
        break;
      case 4:
        this.menu.returnToTitle();
        break;
      case 5:
        this.menu.pause();
        break;
      case 11:
        this.menu.showMainMenu();
        break;
      case 12:
        this.menu.resume();
        break;
      case 14:
      case 15:
      case 21:
      case 22:
      {
        int l_valueItem = action == 22 ? 1 : 4;
        GameScreen.setSfxVolume(this.currentForm.getValue(l_valueItem));
        GameScreen.playSfx(65549, 1);
        saveSettings();
        break;
      }
      case 18:
        pendingExit = false;
        transitioning = false;
        this.menu.showLevelSelect();
        break;
      case 16:
      case 17:
      case 23:
      case 24:
      case 26:
        resetGameData();
        break;
      // Action 25 saves only when the chosen language differs from the current one. Action 29
      // always applies and saves.
      case 25:
        this.languageIndex = this.currentForm.getSelectedIndex();
        if (this.languageIndex != GameScreen.getLanguageIndex()) {
          this.host.setLanguage(this.languageIndex);
          saveSettings();
        }
        break;
      case 27:
        setSoundOption(true);
        break;
      case 28:
        setSoundOption(false);
        break;
      case 29:
        this.languageIndex = this.currentForm.getSelectedIndex();
        this.host.setLanguage(this.languageIndex);
        saveSettings();
    }
  }

  /**
   * Screen 2 item 0 shows string 335 while smallScreen is set, and screen 0 item 0 shows the
   * service module's status. On other screens, ids 218 and 212 are filled with preset numbers into
   * strings 217 and 211. An empty string is returned as null.
   */
  public String getItemText(int screen, int stringId, int itemIndex) {
    int textId = stringId;
    if (screen == 2) {
      if ((itemIndex == 0) && (this.smallScreen)) {
        textId = 335;
      }
    } else if (screen == 0) {
      if (itemIndex == 0) {
        return this.serviceModule.getStatusText();
      }
    } else if ((textId != -2) || ((screen != 3) || (itemIndex != 3)) && ((screen != 8) || (itemIndex != 6))) {
      if (textId != -2) {
        if (textId == 218) {
          return GameScreen.formatText(GameScreen.readString(217), new String[]{Integer.toString(BlackjackGame.presets[2][0][0])});
        }
        if (textId == 212) {
          return GameScreen.formatText(GameScreen.readString(211), new String[]{Integer.toString(BlackjackGame.presets[1][0][4]), Integer.toString(BlackjackGame.presets[1][0][0])});
        }
      }
    }
    String l_text = GameScreen.readString(textId);
    if ((l_text != null) && (l_text.length() == 0)) {
      l_text = null;
    }
    return l_text;
  }

  /**
   * Phase 1 sets title fonts for screens 5 and 6. Phase 2 copies the current sound level into the
   * same slider items that onItemAction reads: item 1 on screen 3 and item 4 on screen 8.
   */
  public void onChoiceAction(int a_screen, Painter a_form, int a_phase)
  {
    if (a_phase != 0) {
      if (a_phase == 1) {
        switch (a_screen) {
          case 5:
            a_form.setFonts(null, GameScreen3.titleFont, GameScreen3.titleFont);
            break;
          case 6:
            a_form.setFonts(null, GameScreen3.titleFont, GameScreen3.titleFont);
            break;
        }
      }
      else if (a_phase == 2) {
        int sfxLevel = GameScreen.getSfxLevel();
        switch (a_screen) {
          case 3:
            a_form.setValue(1, sfxLevel);
            break;
          case 8:
            a_form.setValue(4, sfxLevel);
            break;
        }
      }
    }
  }

  /**
   * The language list, screen 7, is hidden when only one language is available.
   */
  public boolean isItemVisible(int targetScreen) {
    if ((targetScreen == 7) &&
            (GameScreen.getLanguageTable().length == 1)) {
      return false;
    }

    return true;
  }

  /**
   * Returns true when either argument equals 1.
   */
  public boolean canSelect(int a, int b) {
    if ((b != 1) && (a != 1)) {
      return false;
    }
    return true;
  }

  /**
   * Returns a fixed count for each load group, used with onLoadStep. Group 0 counts 1 until
   * initSprites has set loaded and 0 after that. Group 4 counts 20, and onLoadStep acts on its
   * steps 0, 1 and 2.
   */
  public int getItemHeight(int loadGroup)
  {
    switch (loadGroup) {
      case 0:
        return this.loaded ? 0 : 1;
      case 2:
        return 1;
      case 3:
        return 3;
      case 4:
        return 20;
    }
    return 0;
  }

  public void onLoadStep(int loadGroup, int step) {
    switch (loadGroup) {
      case 0:
        initSprites(step);
        break;
      case 3:
        if (step == 0) {
          if (this.hasTouch) {
            this.serviceModule.start();
          }
        }
        break;
      case 4:
        if (step == 0) {
          // Load step 0 of load group 4 creates splashSprite, which onUnload of load group 4 releases
          // unconditionally.
          this.splashSprite = new Sprite(Score.load(65707), false);
        }
        else if (step == 1) {
          loadBackdrops(false);
          initParticles();
        }
        else if (step == 2) {
          onReset();
        }
        break;
    }
  }

  /**
   * Creates the two sprites that onUnload releases for group 0. a_loadNow is passed straight to
   * Score.load.
   */
  private void loadBackdrops(boolean a_loadNow) {
    this.tipSprite = new Sprite(Score.load(65703, a_loadNow), false);
    this.tipBackSprite = new Sprite(Score.load(65730, a_loadNow), false);
  }

  /**
   * Group 0 releases the tip sprites and clears tipFont and loaded. Group 4 releases the splash
   * sprite.
   */
  public void onUnload(int loadGroup, int step)
  {
    switch (loadGroup) {
      case 0:
        if (this.tipSprite != null) {
          this.tipSprite.release();
          this.tipSprite = null;
        }
        if (this.tipBackSprite != null) {
          this.tipBackSprite.release();
          this.tipBackSprite = null;
        }
        clearOverlay();
        break;
      case 4:
        this.splashSprite.release();
        this.splashSprite = null;
    }
  }

  /**
   * Screens 23, 24, 27 and 35 return 100, and any other screen returns 0.
   */
  public int getScrollSpeed(int screen) {
    switch (screen) {
      case 23:
      case 24:
      case 27:
      case 35:
        return 100;
    }
    return 0;
  }

  public int getMaxItems(int screen) {
    return 75;
  }

  /**
   * Regaining focus stops sound effects and forgets the last id, so the next screen change starts
   * sound again. Losing focus pauses the scheduler.
   */
  public void onFocusChange(int a_screen, boolean a_active)
  {
    if (a_active) {
      GameScreen.releaseSfx();
      this.lastSoundId = -1;
    } else {
      Scheduler.getInstance().pause();
    }
  }

  /**
   * Event type 1 resumes and type 2 pauses or saves, depending on the screen.
   */
  public void onSystemEvent(int a_screen, int a_eventType)
  {
    switch (a_screen) {
      case 24:
        if (a_eventType == 1) {
          OptionsMenu.reset();
        } else if (a_eventType == 2) {
          saveSettings();
        }
        break;
      case 27:
        if (a_eventType == 1) {
          this.serviceModule.hasOption(4);
          this.serviceModule.start();
        }
        break;
      case 28:
      case 35:
        if (a_eventType == 2) {
          this.menu.pause();
        } else if (a_eventType == 1) {
          this.menu.onResume();
        }
        break;
      default:
        break;
    }
  }

  private void onReset()
  {
    this.menu.loadMenus(1);
  }

  public void onCustomEvent(int screen, int a_eventType)
  {
  }

  /**
   * Turning sound on keeps the current level, or uses 3 if the level is 0. Turning it off sets the
   * level to 0.
   */
  private void setSoundOption(boolean a_enabled)
  {
    int l_soundLevel = GameScreen.getSfxLevel();
    if (a_enabled) {
      if (l_soundLevel == 0) {
        l_soundLevel = 3;
      }
    }
    else l_soundLevel = 0;
    GameScreen.setSfxVolume(l_soundLevel);
  }

  /**
   * Screens 0 to 2, 12 to 18, 21, 39 and 40 use 65546. Screen 28 uses the menu's id. Screen 37 and
   * the mode 0 and 1 overlay force 65548. With no id, sound effects and music stop, and the same
   * id as before is not restarted. Example: going from screen 0 to 39 keeps 65546 playing.
   */
  private void updateScreenSound(int a_screen)
  {
    if ((this.skipNext) && ((a_screen == 24) || (this.previousScreen == 24))) {
      return;
    }
    int l_newSoundId = -1;
    switch (a_screen) {
      case 0:
      case 1:
      case 2:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 21:
      case 39:
      case 40:
        l_newSoundId = 65546;
        break;
      case 28:
        l_newSoundId = this.menu.getCommandId();
        break;
    }
    if ((a_screen == 37) || ((this.transitioning) && (transitionIcon == iconSprites.getFrame().getModule(0))))
    {
      l_newSoundId = 65548;
    }
    if (l_newSoundId == -1) {
      GameScreen.releaseSfx();
      GameScreen.releaseMusic();
    } else if (l_newSoundId != this.lastSoundId) {
      GameScreen.playSfx(l_newSoundId, -1);
    }
    this.lastSoundId = l_newSoundId;
  }

  /**
   * Byte layout: 0 is the language index, with -1 stored as is; 1 is the sound level; 2 stays 0; 3
   * is soundOn. loadSettings reads these same positions.
   */
  private void saveSettings() {
    byte[] l_data = new byte[4];
    l_data[0] = (byte)this.languageIndex;
    l_data[1] = (byte)GameScreen.getSfxLevel();
    l_data[3] = (this.soundOn ? (byte)1 : 0);
    GameScreen.saveRecord("settings", l_data, 1);
  }

  /**
   * Device info 7 or a single-language table gives the starting language. A saved record overrides
   * it, and any out-of-range value, including a saved -1, becomes 0 before host.setLanguage is
   * called.
   */
  private void loadSettings()
  {
    if (GameScreen.getDeviceInfo(7) != null) {
      this.languageIndex = GameScreen.getLanguageIndex();
    }
    else if (GameScreen.getLanguageTable().length == 1) {
      this.languageIndex = 0;
    }
    byte[] l_data = GameScreen.readRecord("settings");
    if (l_data != null) {
      this.languageIndex = l_data[0];
      if ((this.languageIndex < 0) || (this.languageIndex >= GameScreen.getLanguageTable().length)) {
        this.languageIndex = 0;
      }
      this.host.setLanguage(this.languageIndex);
      GameScreen.setSfxVolume(l_data[1]);
      this.soundOn = (l_data[3] == 1);
    }
  }

  /**
   * Clears both progress stores and writes a null gamedata record. firstRun is set again only when
   * the current screen is 9.
   */
  public static void resetGameData()
  {
    Progress.reset();
    GameScreen2.resetProgress();
    if (screenId == 9) {
      firstRun = true;
    }
    GameScreen.saveRecord("gamedata", null, 1);
  }

  /**
   * Nothing is written in sound engine mode 4 or after cheat mode. The order here, Progress, then
   * the menu progress, then firstRun, must match loadGameData. An IOException leaves the old
   * record in place.
   */
  public static void saveGameData()
  {
    if (GameScreen.getSoundEngine().getMode() == 4) {
      return;
    }
    if (cheatUnlocked)
      return;
    ByteArrayOutputStream l_output = new ByteArrayOutputStream();
    DataOutputStream l_dataOutput = new DataOutputStream(l_output);
    try {
      Progress.save(l_dataOutput);
      GameScreen2.saveProgress(l_dataOutput);
      l_dataOutput.writeBoolean(firstRun);
      l_dataOutput.close();
      byte[] l_data = l_output.toByteArray();
      GameScreen.saveRecord("gamedata", l_data, 0);
    }
    catch (IOException ignored) {
    }
  }

  /**
   * Any exception while reading, such as a record shorter than the expected layout, resets all
   * progress instead of keeping partly loaded state.
   */
  private void loadGameData() {
    byte[] l_data = GameScreen.readRecord("gamedata");
    if (l_data != null) {
      try {
        ByteArrayInputStream l_input = new ByteArrayInputStream(l_data);
        DataInputStream l_dataInput = new DataInputStream(l_input);
        Progress.load(l_dataInput);
        GameScreen2.loadProgress(l_dataInput);
        firstRun = l_dataInput.readBoolean();
      }
      catch (Exception e) {
        resetGameData();
      }
    } else {
      resetGameData();
    }
  }

  public void requestClose() {
    this.skipCycle = true;
  }

  private boolean isDialogForm(Painter a_form)
  {
    return (a_form.getType() == 4) || (a_form.getType() == 5);
  }

  /**
   * Per-screen item filter used by addItem, addChoice and addSlider. Any screen or item not listed
   * is allowed. On screen 0, items 1 and 5 both need hasMusic and exclude each other through
   * soundOn.
   */
  private boolean isItemAllowed(int screen, int itemIndex)
  {
    switch (screen) {
      case 0:
        if (itemIndex == 6) {
          return false;
        }
        if (itemIndex == 1) {
          return (this.hasMusic) && (!this.soundOn);
        }
        if (itemIndex == 5) {
          return (this.hasMusic) && (this.soundOn);
        }
        if (itemIndex == 0) {
          return this.serviceModule.getStatusText() != null;
        }
        if (itemIndex == 10) {
          return false;
        }
        if (itemIndex == 3) {
          return false;
        }
        if (itemIndex == 8)
          return false;
        break;
      case 1:
        if (itemIndex == 1)
          return true;
        if (itemIndex == 0) {
          return false;
        }
        if (itemIndex == 2) {
          return true;
        }

        if (itemIndex == 3) {
          return true;
        }

        if (itemIndex == 4) {
          return true;
        }

        if (itemIndex == 6) {
          return true;
        }

        break;
      case 3:

        if (itemIndex == 0) {
          return false;
        }

        if (itemIndex == 1) {
          return true;
        }

        if (itemIndex == 2) {
          return false;
        }

        if (itemIndex == 4) {
          return GameScreen.getLanguageTable().length > 1;
        }

        if (itemIndex == 3) {
          return false;
        }
        break;
      case 8:

        if (itemIndex == 3) {
          return false;
        }

        if (itemIndex == 4) {
          return true;
        }

        if (itemIndex == 5) {
          return false;
        }

        if (itemIndex == 6) {
          return false;
        }

        if (itemIndex == 2) {
          return this.menu.isNotInRoom();
        }

        if (itemIndex == 7) {
          return true;
        }

    }

    return true;
  }

  /**
   * Screens 6 and 7 ignore itemCount and list one row per language-table entry. Screen 6 rows fire
   * action 29, which always applies, and screen 7 rows fire action 25, which applies only on a
   * change.
   */
  public void layoutItems(int screen, Painter form, int gap, int itemCount, int align) {
    if ((screen == 6) || (screen == 7)) {
      String[][] l_levelTable = GameScreen.getLanguageTable();
      form.setup(gap, l_levelTable.length, align);
      int l_itemAction = screen == 6 ? 29 : 25;
      for (int l_i = 0; l_i < l_levelTable.length; l_i++) {
        form.setItem(l_i, 0, l_levelTable[l_i][0], (Image[]) null, l_itemAction);
      }
    } else {
      form.setup(gap, itemCount, align);
    }
  }

  public void addTextItem(int screen, Painter form, String label, Sprite icon, int flags) {
    // When an icon is given, the text label is dropped and only the icon is used as the title.
    form.setTitle(icon == null ? label : null, icon, flags);
  }

  public void addImageItem(int screen, Painter form, String label, Image icon, int flags) {
    form.setTitle(icon == null ? label : null, icon, flags);
  }

  public void setArea(int screen, Painter form, int index, int scroll) {
    form.setFocus(index, scroll);
  }

  /**
   * Items refused by isItemAllowed are never added. On screens 13 to 17, items with id above 0 get
   * the two characters backslash and n in front of their label.
   */
  public void addItem(int screen, Painter form, int itemId, int type, String label, Sprite icon, Image[] variants, int action) {
    if (!isItemAllowed(screen, itemId)) {
      return;
    }
    if (itemId > 0) {
      switch (screen) {
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
          label = "\\n" + label;
          break;
      }
    }
    if (icon != null) {
      form.setItem(itemId, type, label, icon, action);
    } else {
      form.setItem(itemId, type, label, variants, action);
    }
    // On screen 0, item 1 passed the filter to get here, so it is animated only when smallScreen
    // is off. Item 0 is animated only when smallScreen is on. Animated items use tipFont and the
    // frame timings in the array.
    if (screen == 0) {
      int scrollingFlag = 0;
      if (itemId == 1) {
        if ((!isItemAllowed(0, 1)) || (!this.smallScreen)) {
          scrollingFlag = 1;
        }
      } else if ((itemId == 0) && (this.smallScreen)) {
        scrollingFlag = 1;
      }
      if (scrollingFlag != 0) {
        form.setItemAnimation(itemId, new int[]{300, 300, 300, 300, 1000, 300});
        form.setItemFont(itemId, this.tipFont);
      }
    }
  }

  public void addChoice(int screen, Painter form, int itemId, String label, Sprite icon, Image[] variants, String[] desc, Sprite sprite2, Image[] images2, int defaultIndex) {
    if (!isItemAllowed(screen, itemId)) {
      return;
    }
    if ((icon == null) && (sprite2 == null)) {
      form.setChoice(itemId, label, variants, desc, images2, defaultIndex);
    } else {
      form.setChoice(itemId, label, icon, desc, sprite2, defaultIndex);
    }
  }

  public void addSlider(int screen, Painter form, int itemId, String label,
                        Sprite icon, Image[] images, int min, int max, int action) {
    if (!isItemAllowed(screen, itemId))
      return;
    if (icon != null)
    {
      form.setSlider(itemId, label, icon, min, max, action);
    } else {
      form.setSlider(itemId, label, images, min, max, action);
    }
  }

  /**
   * Unlike the other add methods, this one does not consult isItemAllowed.
   */
  public void addDualItem(int screen, Painter form, int itemId, int type, String label, String label2, Sprite icon, Image[] images, int value, int action) {
    if (icon != null){
      form.setDualItem(itemId, type, label, label2, icon, value, action);
    }else {
      form.setDualItem(itemId, type, label, label2, images, value, action);
    }

  }

  public void addSpacer(int screen, Painter form, int mode) {
    form.setMode(mode);
  }

  /**
   * Dialog forms are sized to their preferred size within the play area minus the default flags
   * and are centred there. Example: a 200 px wide form on 240 px sits at x 20. Any other form
   * fills the whole screen.
   */
  public void layoutForm(int screen, Painter form) {
    int l_maxItemWidth = GameScreen.getCanvasWidth();
    int l_maxItemHeight = GameScreen.getPlayAreaHeight();
    int l_formX = 0;
    int l_formY = 0;
    if (isDialogForm(form)) {
      int l_availWidth = GameScreen.getCanvasWidth();
      int l_availHeight = GameScreen.getPlayAreaHeight() - GameScreen.getDefaultFlags();
      int l_formWidth = form.getPreferredWidth(l_availWidth);
      int l_formHeight = form.getPreferredHeight(l_formWidth, l_availHeight);
      l_maxItemWidth = l_formWidth;
      l_maxItemHeight = l_formHeight;
      l_formX = l_availWidth - l_maxItemWidth >> 1;
      l_formY = l_availHeight - l_maxItemHeight >> 1;
    }
    form.setBounds(l_formX, l_formY, l_maxItemWidth, l_maxItemHeight);
  }

  /**
   * Returns false only for screens 5, 6, 22 and 39.
   */
  public boolean isHiddenScreen(int a_screen)
  {
    switch (a_screen) {
      case 5:
      case 6:
      case 22:
      case 39:
        return false;
    }
    return true;
  }

  /**
   * The grid steps by backgroundTile's size, whichever sprite is passed. A zero size returns
   * early, because otherwise the loops would never advance.
   */
  public static final void tileSprite(Graphics g, Sprite sprite)
  {
    int l_tileWidth = backgroundTile.getWidth();
    int l_tileHeight = backgroundTile.getHeight();
    if ((l_tileWidth == 0) || (l_tileHeight == 0)) {
      return;
    }
    for (int l_tileX = 0; l_tileX < GameScreen.getCanvasWidth(); l_tileX += l_tileWidth) {
      for (int l_tileY = 0; l_tileY < GameScreen.getPlayAreaHeight(); l_tileY += l_tileHeight) {
        sprite.draw(g, l_tileX, l_tileY);
      }
    }
  }

  public static void drawProgressBar(Graphics g, int percent)
  {
    int l_screenWidth = GameScreen.getCanvasWidth();
    int l_screenHeight = GameScreen.getPlayAreaHeight();
    drawBackground(g, false);
    // The bar is two thirds of the width, and percent is a percentage of the inner width. For
    // example, a width of 240 gives a 160 px bar, and 50 fills 78 px.
    int l_barWidth = l_screenWidth * 2 / 3;
    int l_barHeight = 10;
    int l_barX = l_screenWidth - l_barWidth >> 1;
    int l_barY = l_screenHeight * 1 / 2 - l_barHeight / 2;
    int l_fillWidth = (l_barWidth - 4) * percent / 100;
    // The outline is white and the fill is red, inset 2 px inside the outline.
    g.setColor(16777215);
    g.drawRect(l_barX, l_barY, l_barWidth - 1, l_barHeight - 1);
    g.setColor(16711680);
    g.fillRect(l_barX + 2, l_barY + 2, l_fillWidth, l_barHeight - 4);
  }

  public void drawProgress(Graphics g, int percent)
  {
    drawProgressBar(g, percent);
  }

  /**
   * Splits the screen into cells about a quarter wide and high, adding the remainder to each cell.
   * Example: width 250 gives 62 + 2 = 64 px cells, so 4 columns cover it. The colour is then set
   * back to fully opaque.
   */
  private void fillPattern(int a_color, int a_alphaNumerator, int a_alphaDenominator, Graphics g)
  {
    int l_screenWidth = GameScreen.getCanvasWidth();
    int l_screenHeight = GameScreen.getPlayAreaHeight();
    InputHandler l_canvas = GameScreen.getInputHandler();
    l_canvas.bind(g);
    l_canvas.setClip(0, 0, l_screenWidth, l_screenHeight);
    int l_numerator = a_alphaNumerator;
    int l_denominator = a_alphaDenominator;
    // alpha is the fraction a_alphaNumerator / a_alphaDenominator of full opacity
    l_canvas.setColor(l_numerator * 255 / l_denominator << 24 | a_color & 0xFFFFFF);
    int l_cellWidth = l_screenWidth >> 2;
    l_cellWidth += l_screenWidth % l_cellWidth;
    int l_cellHeight = l_screenHeight >> 2;
    l_cellHeight += l_screenHeight % l_cellHeight;
    for (int y1 = 0; y1 < l_screenHeight; y1 += l_cellHeight) {
      for (int x1 = 0; x1 < l_screenWidth; x1 += l_cellWidth) {
        l_canvas.fillRect(x1, y1, l_cellWidth, l_cellHeight);
      }
    }
    l_canvas.setColor(0xFF000000 | a_color & 0xFFFFFF);
  }

  /**
   * Always returns 0.
   */
  public int getFrameHeight(int param1, int param2, int param3)
  {
    int i = 0;
    return i;
  }

  /**
   * Always returns 0.
   */
  public int getFrameWidth(int param1, int param2, int param3)
  {
    boolean flag1 = (param1 & 0x1) != 0;
    int i = 0;

    return i;
  }

  /**
   * Fills with translucent white, or with black when param3 is 36. Bit 0 of param1 uses the alpha
   * fraction (i - param4) / i instead of param4 / i.
   */
  public void drawFrame(int param1, int param2, int param3, int param4, Graphics param5, Painter param6)
  {
    boolean flag1 = (param1 & 0x1) != 0;
    boolean flag2 = (param1 & 0x2) != 0;

    int i = getFrameHeight(param1, param2, param3);
    int col = 16777215;
    if (flag2) {
      if (param2 == -1) {
        col = 16777215;
      }
      else {
        col = 16777215;
      }
    }
    if (param3 == 36)
      col = 0;
    if (flag1) {
      fillPattern(col, i - param4, i, param5);
    }
    else {
      fillPattern(col, param4, i, param5);
    }
  }

  /**
   * Same fill as drawFrame but always white. Bit 0 of param1 selects the fraction (i - param4) /
   * i.
   */
  public void drawBar(int param1, int param2, int param3, int param4, Graphics param5)
  {
    boolean flag1 = (param1 & 0x1) != 0;
    int i = getFrameWidth(param1, param2, param3);
    if (flag1) {
      fillPattern(16777215, i - param4, i, param5);
    }
    else if (param2 == -1)
      fillPattern(16777215, param4, i, param5);
    else
      fillPattern(16777215, param4, i, param5);
  }

  public void onLayoutEmpty(int param1, int param2, int param3, int param4, Painter param5)
  {
  }

  public void onBoundsEmpty(int param1, int param2, int param3, int param4)
  {
  }

  public void onVisibilityChange(int param1, boolean param2)
  {
    boolean flag1 = (param1 & 0x1) != 0;
  }

  public void onEnabledChange(int param1, boolean param2)
  {
    boolean flag1 = (param1 & 0x1) != 0;
  }

  /**
   * An overlay with text only and no corner icon.
   */
  public static void startScreen(String a_text, int a_mode) {
    startTransition(a_text, null, a_mode);
  }

  /**
   * Ignored while an overlay is already up. Each mode sets the bounds of both forms, the icon and
   * the soft keys, and showTextForm raises transitioning.
   */
  public static void startTransition(String a_text, Message a_icon, int a_mode) {
    if (transitioning) {
      return;
    }
    GameScreen.clearSlots();
    CardTable.clearAllKeys();
    transitionIcon = null;
    effectX = 0;
    effectY = 0;
    switch (a_mode) {
      case 0:
      case 1:
      {
        // Example: a 300 px play area puts the band from y 100 to 200, 100 px high.
        int l_overlayY = GameScreen.getPlayAreaHeight() / 3;
        int l_overlayBottom = GameScreen.getPlayAreaHeight() - l_overlayY;
        transitionIcon = iconSprites.getFrame().getModule(0);
        overlayForm.setFonts(headerFont, headerFont, buttonFont);
        introForm.setMode(2);
        showTextForm(introForm, null, 0, l_overlayY, GameScreen.getCanvasWidth(), l_overlayBottom - l_overlayY);
        showTextForm(overlayForm, a_text, 0, l_overlayY, GameScreen.getCanvasWidth(), l_overlayBottom - l_overlayY);
        if (a_mode == 1) {
          GameScreen.setSoftKey(15, 1);
          GameScreen.setSoftKey(14, 0);
        } else {
          GameScreen.setSoftKey(1, 0);
          GameScreen.setSoftKey(14, 0);
        }
        break;
      }
      case 2:
      case 3:
      {
        // Example: on a 240 by 320 canvas, x is 30, width 180 and height 320 - 30 - 80 = 210. Both
        // forms sit at y 30, and the text form is 32 px shorter.
        int l_overlayY = 0;
        int l_overlayX = GameScreen.getCanvasWidth() / 8;
        l_overlayY = GameScreen.getPlayAreaHeight() / 4;
        int l_overlayWidth = GameScreen.getCanvasWidth() - l_overlayX * 2;
        int l_overlayHeight = GameScreen.getPlayAreaHeight() - l_overlayX - l_overlayY;
        int l_captionYOffset = GameScreen.getPlayAreaHeight() / 10;
        int l_captionThreshold = 0;
        transitionIcon = a_icon;
        iconX = GameScreen.getCanvasWidth() - 40;
        iconY = GameScreen.getPlayAreaHeight() - 40;
        // Mode 3 places the icon at the bottom-right corner instead of 40 px in from it.
        if (a_mode == 3) {
          iconX = GameScreen.getCanvasWidth();
          iconY = GameScreen.getPlayAreaHeight();
        }
        if (a_mode == 2) {
          l_captionThreshold += 0;
        }
        overlayForm.setFonts(headerFont, buttonFont, buttonFont);
        introForm.setMode(4);
        showTextForm(introForm, null, l_overlayX, l_overlayX, l_overlayWidth, l_overlayHeight);
        showTextForm(overlayForm, a_text, l_overlayX, l_overlayX + l_captionThreshold, l_overlayWidth, l_overlayHeight - l_captionYOffset);

        GameScreen.setSoftKey(1, 0);

        break;
      }
      case 4:
      {
        int l_screenWidth = GameScreen.getCanvasWidth();
        int l_screenHeight = GameScreen.getPlayAreaHeight();
        int l_overlayWidth = l_screenWidth * 5 / 6;
        int l_overlayHeight = l_screenHeight * 2 / 3;
        int l_overlayX = l_screenWidth - l_overlayWidth >> 1;
        int l_overlayY = 20;
        // Mode 4, used for hints, also restores the controls before showing the text.
        CardTable.restoreControls();
        CardTable.clearAllKeys();
        overlayForm.setFonts(headerFont, buttonFont, buttonFont);
        introForm.setMode(4);
        showTextForm(introForm, null, l_overlayX, l_overlayY, l_overlayWidth, l_overlayHeight);
        showTextForm(overlayForm, a_text, l_overlayX, l_overlayY, l_overlayWidth, l_overlayHeight);

        GameScreen.setSoftKey(1, 0);
        break;
      }
      default:
      {
        int l_screenWidth = GameScreen.getCanvasWidth();
        int l_screenHeight = GameScreen.getPlayAreaHeight();
        int l_overlayWidth = l_screenWidth * 5 / 6;
        int l_overlayHeight = l_screenHeight * 4 / 5;
        int l_overlayX = l_screenWidth - l_overlayWidth >> 1;
        int l_overlayY = l_screenHeight - l_overlayHeight >> 1;
        overlayForm.setFonts(headerFont, buttonFont, buttonFont);
        introForm.setMode(4);
        showTextForm(introForm, null, l_overlayX, l_overlayY, l_overlayWidth, l_overlayHeight);
        showTextForm(overlayForm, a_text, l_overlayX, l_overlayY, l_overlayWidth, l_overlayHeight);

        GameScreen.setSoftKey(1, 0);
      }
    }
  }

  /**
   * Every call raises the shared overlay flag, so a caller that only lays out a form still opens
   * the overlay.
   */
  public static void showTextForm(Painter a_form, String a_text, int a_x, int a_y, int a_w, int a_h) {
    if (a_text != null) {
      a_form.setItem(0, 1, a_text, (Image[]) null, 0);
    } else {
      a_form.clearItem(0);
    }
    a_form.setBounds(a_x, a_y, a_w, a_h);
    a_form.refresh();
    transitioning = true;
  }

  /**
   * Each hint index is shown at most once, as Progress records it. Returns false when an overlay
   * is already up or the hint was seen.
   */
  public static boolean showHintOnce(int index)
  {
    if (transitioning) return false;
    if (Progress.isShown(index)) {
      return false;
    }
    CardTable.clearAllKeys();
    CardTable.clearArrowKeys();
    startTransition(GameScreen.readString(HintTable.textIds[index]), null, 4);
    Progress.markShown(index);
    return true;
  }

  /**
   * Like showHintOnce but with caller-set bounds. A positive a_effectX also turns on the effect
   * sprite at that point.
   */
  public static boolean showHintWithEffect(int index, int a_xOffset, int a_yOffset, int a_width, int a_height, int a_effectX, int a_effectY)
  {
    if (transitioning) return false;
    if (Progress.isShown(index)) {
      return false;
    }
    CardTable.restoreControls();
    CardTable.clearAllKeys();
    showTextForm(introForm, null, a_xOffset, a_yOffset, a_width, a_height);
    showTextForm(overlayForm, GameScreen.readString(HintTable.textIds[index]), a_xOffset, a_yOffset, a_width, a_height);
    GameScreen.setSoftKey(1, 0);
    effectX = a_effectX;
    effectY = a_effectY;
    Progress.markShown(index);
    return true;
  }

  /**
   * pendingExit makes handleKey raise the overlay again once screen 28's menu becomes idle.
   */
  public static void finishTransition() {
    transitioning = false;
    pendingExit = true;
  }

  public static Font2 titleFont;
  public static Font2 textFont;
  public static Font2 headerFont;
  public static Font2 buttonFont;
  /**
   * Font fallback passed to the bitmap fonts built in the constructor.
   */
  public static final Font defaultFont;
  public static Font2 labelFont;
  private Font2 tipFont;
  private Font2 fallbackFont;
  private boolean loaded;
  public static Sprite bannerSprite;
  public static Sprite backgroundTile;
  public static Sprite borderSprite;
  public static Sprite railSprite;
  private static Painter introForm;
  private static Painter dialogForm;
  private static Painter overlayForm;
  /**
   * Shared overlay flag. It is raised by showTextForm and cleared by a dismiss key, action 18 or
   * finishTransition.
   */
  private static boolean transitioning;
  private static int effectX;
  private static int effectY;
  private static Sprite effectSprite;
  /**
   * Corner icon of the current overlay, or module 0 of iconSprites to mark a mode 0 or 1 overlay.
   */
  private static Message transitionIcon;
  private static Sprite iconSprites;
  private static Sprite backdropA;
  private static Sprite backdropB;
  private static Sprite backdropC;
  private static int iconX;
  private static int iconY;
  /**
   * Set by finishTransition and used up by handleKey on screen 28.
   */
  private static boolean pendingExit;
  private static int captionHeight;
  private static int particleIndex;
  private static int spawnElapsed;
  private static Sprite sparkSprite;
  private int scrollMax;
  // per particle: x speed, y speed, x, y (both scaled by 1000), age, state (-1 = free)
  private static final int[][] particles = new int[20][6];
  /**
   * Index of the entry on screen 40. It is static, so it keeps its value across screens.
   */
  private static int selectedIndex = 0;

  private static boolean confirmPressed = false;

  static {
    // Font.getFont(32, 0, 8) asks MIDP for a monospace, plain, small system font. titleFont wraps
    // it with no image or metrics.
    try {
      GameScreen3.titleFont = new Font2(null, null, Font.getFont(32, 0, 8), 0, -1);
    }
    catch (IOException localIOException) {
    }
    defaultFont = Font.getFont(0, 0, 8);
  }

  /**
   * Its initializer runs after the static block, before any constructor reads it.
   */
  private static boolean effectsSupported = true;
}
