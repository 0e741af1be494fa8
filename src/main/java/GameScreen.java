/*
 * Runs a full-screen game canvas whose state is almost all static, shared by one instance made in
 * setGame. Key and touch input goes to the AppHost, tagged with an action code: 0 press, 1
 * release, 2 repeat or drag, 3 soft-key command. Resources and localized strings come from packed
 * archives; one archive at a time is cached in dataBuffer, and extractEntry or loadChunk slice
 * entries out of it through an offset table. renderFrame draws the game, the soft-key bar and the
 * overlay each frame, or a hint screen in landscape. setGame must run before loadConfig, and
 * loadConfig before registerCommand, setSoftKey or any string lookup.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import net.rim.device.api.system.GlobalEventListener;
import net.rim.device.api.ui.UiApplication;

/**
 * Registered in the constructor as a global event listener, so eventOccurred can route device-wide
 * events to hideNotify and showNotify.
 */
public final class GameScreen extends GameCanvas implements PlayerListener, GlobalEventListener {

    // 软键触摸区域宽度
    private static int leftLabelWidth;
    /**
     * drawHud sets both values and pointerPressed reads them. A touch in the bar counts as left
     * when x < leftLabelWidth and as right when x > rightLabelWidth, so rightLabelWidth is
     * compared as an x position.
     */
    private static int rightLabelWidth;

    // 游戏实例和状态
    private static GameScreen instance;
    private static AppHost host;
    /**
     * Set by setFullScreen(false) so that hideNotify does not pause the host while the canvas is
     * deliberately out of full screen.
     */
    private static boolean suspended;
    /**
     * Set when full screen is restored, so that the showNotify caused by re-showing the canvas
     * skips host.startApp once.
     */
    private static boolean skipResume;

    private static int frameStartTime = 1000;

    public static boolean gameEnabled = false;
    public static boolean flipEnabled = false;
    public static boolean infoEnabled = false;

    // 屏幕尺寸
    private static int canvasWidth;
    private static int canvasHeight;
    private static Graphics graphics;
    private static Font font;
    private static int menuBarHeight;

    // 输入相关数组
    private static int[] keyBuffer;
    /**
     * keyBuffer holds the codes of keys currently down, in press order; keyBufferIndex is the last
     * used slot, and -1 means no key is held.
     */
    private static int keyBufferIndex;
    private static int[] pressBuffer1;
    private static int pressBufferIndex1;
    private static int[] pressBuffer2;
    private static int pressBufferIndex2;
    private static int[] releaseBuffer1;
    private static int releaseBufferPos;

    // 软键
    private static int leftSoftKeyId;
    /**
     * A soft-key id of -1 marks an empty slot. The name is the label drawn by drawHud, and the
     * priority comes from the flags given to registerCommand.
     */
    private static String leftSoftKeyName;
    private static int leftSoftKeyPriority;
    private static int rightSoftKeyId;
    private static String rightSoftKeyName;
    private static int rightSoftKeyPriority;

    private static final int[] keyArray = {65546, 65547, 65548, 65549, 65550};

    // 为 true 时只允许强制保存记录
    private static boolean saveDisabled;

    // 提示相关
    private static boolean hintActive;
    /**
     * Cached wrapped lines of the landscape hint. drawHint builds them only when null, and
     * renderFrame rebuilds them on each switch to landscape.
     */
    private static String[] hintText;
    /**
     * Keyed by a command id OR'd with a tag in the high byte: tag 0 maps to the string refid,
     * 0x1000000 to the label text, and 0x3000000 to the flags used as soft-key priority.
     */
    private static Hashtable refTable;

    // 数据和映射
    private static String[] deviceInfo;
    /**
     * Maps the language code followed by a resource id, as one string, to an Integer target id.
     * When null, no remapping happens at all.
     */
    private static Hashtable resourceRemap;
    /**
     * loadArchive only handles value 0; any other value leaves dataBuffer null and makes every
     * archive load fail.
     */
    private static int dataEncodingType;
    /**
     * Holds the bytes of the archive named by currentFile. Bytes 4 to 7 hold the entry count, and
     * from byte 8 on, one 4-byte big-endian start offset per entry.
     */
    private static byte[] dataBuffer;
    /**
     * Name of the archive now in dataBuffer, or null when none is loaded; loadArchive compares
     * against it to skip reloading.
     */
    private static String currentFile;
    private static int languageIndex;
    private static String[] languageCodes;
    /**
     * One row per language: element 0 is string 0 and element 1 is string 315 of that language,
     * while string 1 goes to languageCodes.
     */
    private static String[][] languageTable;

    // MIME类型
    private static final String[] MIME_TYPES = {
        "audio/midi", "audio/wav", "audio/amr", "audio/mpeg"
    };
    /**
     * Parallel to MIME_TYPES, index for index; createPlayer picks the MIME type through
     * getFormatIndex.
     */
    private static final String[] FILE_EXTENSIONS = {
        ".mid", ".wav", ".amr", ".mp3"
    };

    // 播放器状态
    private static Player sfxPlayer;
    /**
     * Id of the effect now loaded, reset to -1 by releaseSfx.
     */
    private static int currentSfxId;

    private UiApplication uiApplication;

    /**
     * The four input buffers start with 5 slots and index -1, meaning empty. Registering with the
     * running UiApplication is what lets eventOccurred receive device events.
     */
    public GameScreen() {
        super(false);
        setFullScreenMode(true);
        keyBuffer = new int[5];
        pressBuffer1 = new int[5];
        pressBuffer2 = new int[5];
        releaseBuffer1 = new int[5];
        keyBufferIndex = -1;
        pressBufferIndex1 = -1;
        pressBufferIndex2 = -1;
        releaseBufferPos = -1;
        uiApplication = UiApplication.getUiApplication();
        uiApplication.addGlobalEventListener(this);
    }

    /**
     * Dragging is passed on as action 2. Like every touch handler, it is ignored while the hint
     * screen is up, and exceptions go to Assert.report instead of the event thread.
     */
    public void pointerDragged(int x, int y) {
        if (hintActive) {
            return;
        }
        try {
            host.handlePointer(x, y, 2);
        } catch (Exception ex) {
            Assert.report(ex, "MIDP2TouchScreenCanvas::pointerDragged()");
        }

    }

    // 播放器资源
    private static Player musicPlayer;
    private static int currentMusicId;
    /**
     * Levels from 0 to 5 for effects and music; startPlayer multiplies a level by 20, so level 5
     * gives VolumeControl level 100 and 0 means off.
     */
    private static int sfxVolume;
    private static int musicVolume;
    private static int musicLoopCount;
    private static int[] channelStates;
    private static int musicRate;
    /**
     * Percentage that applyVolume scales the music level by. resetSettings sets it to 127 before
     * each new track, and applyMusicSettings reapplies it after the track starts.
     */
    private static int volumePercent;
    /**
     * These flags gate which settings resetSettings clears and applyMusicSettings reapplies around
     * playMusic.
     */
    private static boolean rateEnabled = false;
    private static boolean volumeEnabled = false;
    private static boolean channelStatesEnabled = false;

    public static void setMusicRate(int rate) {
        if (musicPlayer != null) {
            applyMusicRate();
        }
    }

    /**
     * flushKeys(3) returns at once, since only mode 0 flushes. A touch below the play area is
     * treated as a soft-key press and sends the command id with action 3. Example: width 240 and a
     * left label 40 px wide give leftLabelWidth = max(min(40,120),80) = 80, so x < 80 hits the
     * left key. Touches inside the play area go to the host as action 0.
     */
    public void pointerPressed(int x, int y) {
        try {
            flushKeys(3);
            if (hintActive) {
                return;
            }
            if (y > getPlayAreaHeight()) {
                boolean inLeftZone = x < leftLabelWidth;
                boolean inRightZone = x > rightLabelWidth;
                if (leftSoftKeyId != -1 && inLeftZone) {
                    host.handleKey(leftSoftKeyId, 3);
                } else if (rightSoftKeyId != -1 && inRightZone) {
                    host.handleKey(rightSoftKeyId, 3);
                }
            } else {
                host.handlePointer(x, y, 0);
            }
        } catch (Exception ex) {
            Assert.report(ex, "MIDP2TouchScreenCanvas::pointerPressed()");
        }
    }

    /**
     * Only stops playback. The player and currentMusicId are kept; releaseMusic frees them.
     */
    public static void stopMusic() {
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
            } catch (Exception ex) {
            }
        }
    }

    // 字符常量
    private static final char[] fontsCharBuffer = {'#', 8722, '-'};

    /**
     * Prefix for every resource path opened through getResourceAsStream.
     */
    public static String sBasePath = "";

    private static Service service;
    private static Extension extension;

    /**
     * Compacts keyBuffer in place: each slot takes the entry found removed places further on,
     * where removed counts the matches seen so far, and the index then shrinks by that count.
     * Example: [5,7,5] with index 2 and key 5 released gives [7] with index 0. The soft keys -6
     * and -7 are never reported as releases, because keyPressed turned them into commands.
     */
    protected void keyReleased(int keyCode) {
        if (hintActive) {
            return;
        }
        int removed = 0;
        for (int index = 0; index <= keyBufferIndex; index++) {
            if (keyBuffer[index] == keyCode) {
                removed = 1 + removed;
            }
            if ((index + removed) <= keyBufferIndex) {
                keyBuffer[index] = keyBuffer[index + removed];
            }
        }
        keyBufferIndex -= removed;
        if (keyCode != -6 && keyCode != -7) {
            host.handleKey(keyCode, 1);
        }
    }

    /**
     * Any Throwable from the host is swallowed, so a failing pause cannot escape the system
     * callback.
     */
    protected void hideNotify() {
        try {
            if (!suspended) {
                host.pauseApp();
            }
        } catch (Throwable ex) {
        }
    }

    /**
     * Clears the whole screen to white, then draws the lines centred horizontally and, as a block,
     * vertically. When built here, the text is string 363 with string 2 put in for %U, wrapped to
     * 7/8 of canvasWidth; for example 240 - 30 = 210 px.
     */
    private static void drawHint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, instance.getWidth(), instance.getHeight());
        g.setColor(0x000000);
        g.setFont(font);
        if (hintText == null) {
            hintText = wrapText(formatText(readString(363), new String[]{
                        readString(2)
                    }), canvasWidth - (canvasWidth / 8), font);
        }
        int height = (instance.getHeight() / 2) - ((hintText.length * font.getHeight()) / 2);
        for (int i = 0; i < hintText.length; i++) {
            g.drawString(hintText[i], (instance.getWidth() / 2) - (font.stringWidth(hintText[i]) / 2),
                    height, Graphics.TOP | Graphics.LEFT);
            height += font.getHeight();
        }
    }

    public static byte[] loadResource(int resourceId) {
        byte[] data = null;
        if (resourceId != -1) {
            // A per-language remap table can redirect an id to another id. A remap target of -1 means
            // the resource is absent for this language, and the method returns null.
            if (resourceRemap != null) {
                Integer num = (Integer) resourceRemap.get(getLanguageCode() + resourceId);
                if (num != null) {
                    resourceId = num.intValue();
                    if (resourceId == -1) {
                        return null;
                    }
                }
            }
            // The id packs the archive number in its high 16 bits and the entry index in its low
            // 16. For example, 0x00030005 reads entry 5 of archive "r3".
            int arcIndex = resourceId >>> 16;
            int resIndex = resourceId & 0xFFFF;

            String arcName = "r" + arcIndex;
            loadArchive(arcName);
            data = extractEntry(resIndex);
        }
        return data;
    }

    /**
     * Repeats go to the host as action 2, except for the two soft keys, which only act on the
     * first press.
     */
    protected void keyRepeated(int keyCode) {
        if (hintActive) {
            return;
        }
        if (keyCode != -6 && keyCode != -7) {
            host.handleKey(keyCode, 2);
        }
    }

    /**
     * Returns true at once when the archive is already cached. Otherwise it clears the cache
     * first, so a failed load leaves dataBuffer null and currentFile null, and the next call
     * retries.
     */
    public static boolean loadArchive(String filename) {
        InputStream inputStream = null;
        boolean success = false;

        if (filename.equals(currentFile)) {
            return true;
        }

        AppHost.prepareIo();
        currentFile = null;
        dataBuffer = null;

        try {
            switch (dataEncodingType) {
                case 0: // 简单数据档案
                {
                    // Reads the 4-byte size header first. The size counts the header itself, since
                    // reading starts at offset 4 of a buffer that is size bytes long, so the entry
                    // offsets in the file are absolute positions in dataBuffer.
                    dataBuffer = new byte[4];
                    inputStream = instance.getClass().getResourceAsStream(GameScreen.sBasePath + filename);

                    if (inputStream != null) {
                        inputStream.read(dataBuffer, 0, 4);
                        int size = readInt(0);
                        int totalRead = 4;
                        dataBuffer = new byte[size];

                        while (totalRead < size) {
                            int result = inputStream.read(dataBuffer, totalRead, size - totalRead);
                            totalRead += result;
                        }

                        inputStream.close();
                        currentFile = filename;
                        success = true;
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            // 忽略异常
        }

        return success;
    }

    /**
     * Replaces the label of a command registered earlier. If that command sits in a soft-key slot,
     * the slot's label changes too and shows at the next drawHud.
     */
    public static void putString(int resourceId, String value) {
        Integer key1 = new Integer(0x1000000 | resourceId);
        refTable.put(key1, value);

        if (leftSoftKeyId == resourceId) {
            leftSoftKeyName = value;
        }
        if (rightSoftKeyId == resourceId) {
            rightSoftKeyName = value;
        }
    }

    /**
     * Returns the flags stored by registerCommand. For an id that was never registered, the get
     * returns null and the unboxing throws.
     */
    public static int getResourceFlags(int resourceId) {
        Integer key = new Integer(0x3000000 | resourceId);
        return ((Integer) refTable.get(key)).intValue();
    }

    /**
     * Skips a volume of 100 percent, because startPlayer has already set musicVolume * 20, which
     * is what applyVolume(100) would give.
     */
    private static void applyMusicSettings() {
        if (channelStatesEnabled) {
        }
        if (volumeEnabled && volumePercent != 100) {
            applyVolume(volumePercent);
        }
        if (rateEnabled) {
            setMusicRate(musicRate);
        }
    }

    /**
     * Frees the player and forgets the id, so a later playSfx always builds a new player.
     */
    public static void releaseSfx() {
        closePlayer(sfxPlayer);
        sfxPlayer = null;
        currentSfxId = -1;
    }

    /**
     * Returning to full screen re-shows the canvas through AppHost. skipResume stops the
     * showNotify this causes from calling startApp. Leaving full screen only marks the canvas
     * suspended, so hideNotify will not pause the host.
     */
    public static void setFullScreen(boolean fullScreen) {
        instance.setFullScreenMode(fullScreen);
        if (fullScreen) {
            suspended = false;
            skipResume = true;
            AppHost.showCanvas(instance);
        } else {
            suspended = true;
        }
    }

    /**
     * The canvas is created once and reused, while the host reference is replaced on every call.
     * Everything that touches instance, such as loadConfig and renderFrame, needs this to run
     * first.
     */
    public static void setGame(AppHost app) {
        if (instance == null) {
            instance = new GameScreen();
        }
        host = app;
    }

    private static void applyMusicRate() {
    }

    public static int getCanvasWidth() {
        return instance.getWidth();
    }

    public static int getLanguageIndex() {
        return languageIndex;
    }

    /**
     * Fills deviceInfo first from the resource "p" and then from the application properties
     * "DCHOC-1" to "DCHOC-25", which win. Then it finds the languages, picks one, loads the remap
     * table and resets the command table and soft keys. It also sets the font and the bar height,
     * and takes the off-screen Graphics that renderFrame draws into.
     */
    public static void loadConfig() {
        AppHost.prepareIo();
        deviceInfo = new String[25];

        if (!"null".equals("null")) {
            sBasePath = "null";
        }

        try {
            InputStream inputStream = instance.getClass().getResourceAsStream(sBasePath + "p");

            if (inputStream != null) {
                DataInputStream dataInput = new DataInputStream(inputStream);
                try {
                    // Each record is a 1-based index byte followed by a UTF string, read until
                    // EOF. An index outside 1 to 25 throws, and the outer catch drops the rest of
                    // the file.
                    while (true) {
                        byte index = dataInput.readByte();
                        deviceInfo[index - 1] = dataInput.readUTF();
                    }
                } catch (EOFException e) {
                    dataInput.close();
                }
            }
        } catch (Exception e) {
            // 忽略异常
        }

        for (int i = 1; i <= 25; i++) {
            String property = AppHost.getInstance().getAppProperty("DCHOC-" + i);
            if (property != null) {
                deviceInfo[i - 1] = property;
            }
        }

        int languageCount = 0;
        Vector languageStrings = new Vector();
        Object obj = null;

        // Probes language archives "l1_0", "l2_0" and so on until one fails to load. The count
        // languageCount therefore includes language 0 and every consecutive language after it.
        // Three strings are collected per language, in the same order they are read back below.
        do {
            // The first pass reads from language 0 before any probe, so language 0 is taken to
            // exist. Example: with l0_0, l1_0 and l2_0 present and l3_0 missing, the loop runs
            // three times and stops with languageCount = 3.
            setLanguageIndex(languageCount);
            languageStrings.addElement(readString(0));
            languageStrings.addElement(readString(1));
            languageStrings.addElement(readString(315));

            languageCount++;
        } while (loadArchive("l" + languageCount + "_0"));

        languageTable = new String[languageCount][2];
        languageCodes = new String[languageCount];

        int pos = 0;
        int matchedLanguage = 0;

        for (int i = 0; i < languageCount; i++) {
            languageTable[i][0] = (String) languageStrings.elementAt(pos++);
            languageCodes[i] = (String) languageStrings.elementAt(pos++);
            // Picks the language whose code matches device property 7, the deviceInfo entry at index
            // 6. If none matches, language 0 is used.
            if (languageCodes[i].equals(deviceInfo[6])) {
                matchedLanguage = i;
            }
            languageTable[i][1] = (String) languageStrings.elementAt(pos++);
        }

        setLanguageIndex(matchedLanguage);

        // If the remap resource cannot be read, the outer catch leaves an empty table, so every
        // lookup misses and ids pass through unchanged.
        resourceRemap = new Hashtable();
        try {
            int refid = 786479;
            DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(loadResource(refid)));
            try {
                while (true) {
                    String languageCode = dataInput.readUTF();
                    // A "void" entry turns remapping off entirely; otherwise each record maps
                    // "<languageCode><id>" to a replacement id.
                    if ("void".equals(languageCode)) {
                        resourceRemap = null;
                        break;
                    }
                    int id = dataInput.readInt();
                    int target = dataInput.readInt();
                    resourceRemap.put(languageCode + id, new Integer(target));
                }
            } catch (EOFException e) {
                // 正常结束
            }
            dataInput.close();
        } catch (Exception e) {
            // 忽略异常
        }

        // Re-creating the table here wipes any command registered earlier, so registerCommand
        // calls must come after loadConfig.
        refTable = new Hashtable();
        leftSoftKeyId = -1;
        rightSoftKeyId = -1;
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // The bar is the font height plus 6 px, which leaves room for the outlined labels drawn 2
        // px in from the bottom edge.
        menuBarHeight = font.getHeight() + 2 + 2 + 2;
        graphics = instance.getGraphics();
    }

    public static String[][] getLanguageTable() {
        return languageTable;
    }

    /**
     * Level 0 frees the music player outright. Any other level is applied to the current player at
     * 100 percent, so a percentage set earlier is not kept.
     */
    public static void setMusicVolume(int volume) {
        musicVolume = volume;
        if (musicVolume == 0) {
            releaseMusic();
        } else {
            applyVolume(100);
        }
    }

    /**
     * Prefetches when needed, sets the loop count and the level times 20, then starts. If
     * createPlayer fails, getState throws and this returns null; a later failure returns the
     * player as far as it got.
     */
    private static Player startPlayer(int soundId, int repeat, int volume) {
        Player player = null;
        try {
            player = createPlayer(soundId);

            int state = player.getState();
            if (state != Player.PREFETCHED) {
                player.prefetch();
            }

            player.setLoopCount(repeat);
            VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
            if (volumeControl != null) {
                volumeControl.setLevel(volume * 20);
            }

            player.start();
        } catch (Exception e) {
            // 忽略异常
        }

        return player;
    }

    /**
     * Appends the code to keyBuffer, growing the array by one slot when it is full. The soft keys
     * -6 and -7 turn into the command in that slot, sent with action 3, and do nothing while the
     * slot is empty. Every other key goes to the host as action 0.
     */
    protected void keyPressed(int keyCode) {
        flushKeys(3);
        if (hintActive) {
            return;
        }
        keyBufferIndex++;
        if (keyBufferIndex >= keyBuffer.length) {
            int[] oldBuffer = keyBuffer;
            keyBuffer = new int[(oldBuffer.length + 1)];
            System.arraycopy(oldBuffer, 0, keyBuffer, 0, oldBuffer.length);
        }
        keyBuffer[keyBufferIndex] = keyCode;

        if (keyCode == -6) {
            if (leftSoftKeyId != -1) {
                host.handleKey(leftSoftKeyId, 3);
            }
        } else if (keyCode == -7) {
            if (rightSoftKeyId != -1) {
                host.handleKey(rightSoftKeyId, 3);
            }
        } else {
            host.handleKey(keyCode, 0);
        }
    }

    /**
     * Picks the refid by row inputType and by column, taken from device property 22 parsed as an
     * int. A cell of -1 or -2 gives an empty result, as does any one-character string. Example:
     * inputType 2 with keyboard type 3 reads string 365. A property that is not a number makes
     * parseInt throw to the caller.
     */
    public static String getHintText(int inputType) {
        String hintText = null;

        int[][] locKeyHintText = {
            {-1, -2, -2, -2, -2},
            {-1, -2, -2, -2, -1},
            {-1, 364, -2, 365, 366}
        };

        String keyboardType = getDeviceInfo(22);
        if (keyboardType != null) {
            int keyIndex = Integer.parseInt(keyboardType);
            hintText = readString(locKeyHintText[inputType][keyIndex]);
            if (hintText != null && hintText.length() == 1) {
                hintText = null;
            }
        }
        return hintText != null ? hintText : "";
    }

    /**
     * With one argument, only the first "%U" is replaced. With more, the first "%iU" is replaced
     * for each index i. Example: "Press %0U or %1U" with {"5","#"} gives "Press 5 or #". Any
     * exception returns the text as far as it was substituted.
     */
    public static String formatText(String str, String[] args) {
        try {
            if (args.length == 1) {
                str = replaceFirst(str, "%U", args[0]);
            } else {
                for (int i = 0; i < args.length; i++) {
                    String argkey = "%" + i + "U";
                    str = replaceFirst(str, argkey, args[i]);
                }
            }
        } catch (Exception e) {
            // 忽略异常
        }

        return str;
    }

    public static int getDefaultFlags() {
        return 0;
    }

    /**
     * -1 yields null and -2 yields an empty string. Other ids name archive "l<languageIndex>_<high
     * 16 bits>" and the entry in the low 16 bits, which holds one string in DataInputStream UTF
     * form. Any failure yields null. Loading a string archive replaces the cached resource
     * archive, so mixing string and resource reads reloads files.
     */
    public static String readString(int refid) {
        String str = null;

        if (refid == -1) {
            return null;
        }
        if (refid == -2) {
            return "";
        }

        if (str == null) {
            try {
                // 解析引用ID
                int fileId = refid >>> 16;
                int stringId = refid & 0xFFFF;

                // 加载字符串档案
                String fileName = "l" + languageIndex + "_" + fileId;
                loadArchive(fileName);

                // 提取字符串
                byte[] data = extractEntry(stringId);
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
                str = dataInputStream.readUTF();
                dataInputStream.close();
            } catch (Exception ex) {
                // 忽略异常
            }
        }
        return str;
    }

    /**
     * Splits the value on "!.!". Item i is replaced by property "DCHOC-GMG-i" when that is set and
     * not empty, and a property equal to device property 25 becomes "none". Example: "a!.!b" with
     * GMG-1 equal to property 25 gives "a!.!none". The result is null when every item is "none",
     * and also for an empty string, which yields zero items.
     */
    private static String resolveText(String str) {
        String result = null;
        if (str != null) {
            String noneValue = deviceInfo[24];
            boolean allNone = true;

            int itemCount = 0;
            int index = 0;
            // Counts the items before splitting: for "a!.!b" the first pass finds the separator at
            // 1 and jumps to 4; the second finds none, jumps past the end and stops, giving 2.
            while (index < str.length()) {
                itemCount++;
                index = str.indexOf("!.!", index);
                if (index == -1) {
                    index = str.length();
                }
                index += "!.!".length();
            }

            String[] items = new String[itemCount];
            index = 0;
            for (int i = 0; i < items.length; i++) {
                int endIndex = str.indexOf("!.!", index);
                if (endIndex == -1) {
                    endIndex = str.length();
                }
                String item = str.substring(index, endIndex);
                String subItemText = getAppProperty2("DCHOC-GMG-" + i);
                if (subItemText != null && !subItemText.equals("")) {
                    if (subItemText.equals(noneValue)) {
                        subItemText = "none";
                    }
                    items[i] = subItemText;
                } else {
                    items[i] = item;
                }
                if (!items[i].equals("none")) {
                    allNone = false;
                }
                index = endIndex + "!.!".length();
            }

            if (!allNone) {
                result = items[0];
                for (int i = 1; i < items.length; i++) {
                    result += "!.!" + items[i];
                }
            }
        }
        return result;
    }

    /**
     * Only one player exists at a time, so starting an effect also frees the music. Nothing
     * happens when effects are off or the id is -1.
     */
    public static void playSfx(int soundId, int loopCount) {
        if (sfxVolume != 0 && soundId != -1) {
            releaseMusic();
            releaseSfx();
            sfxPlayer = startPlayer(soundId, loopCount, sfxVolume);
            currentSfxId = soundId;
        }
    }

    /**
     * While saving is disabled, only a call with arg 1 writes. The store is deleted before
     * writing, so it holds at most one record, which is the one readRecord later fetches as record
     * 1. Passing null data only deletes the store.
     */
    public static void saveRecord(String name, byte[] data, int arg) {
        AppHost.prepareIo();

        if (saveDisabled && arg != 1) {
            return;
        }
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
        if (data != null) {
            try {
                RecordStore recordStore = RecordStore.openRecordStore(name, true);
                try {
                    recordStore.addRecord(data, 0, data.length);
                } finally {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Position 1 forces the left slot, and any position other than 0 and 1 forces the right one.
     * For position 0, priorities 0 and 1 prefer the left slot and take it over from an entry with
     * a higher priority; other priorities prefer the right slot and take it over from an entry
     * with a lower priority. Example: left holds priority 1 and a priority 0 command arrives; the
     * old left entry is re-placed on the right, and the new one goes left.
     */
    public static void setSoftKey(int commandId, int position) {
        String name = (String) refTable.get(new Integer(0x1000000 | commandId));
        // Assumes registerCommand has registered this command. A missing flags entry makes the
        // unboxing throw.
        int priority = ((Integer) refTable.get(new Integer(0x3000000 | commandId))).intValue();
        boolean left = true;
        int displaced = -1;
        if (position == 0) {
            if (priority != 0 && priority != 1) {
                if (rightSoftKeyId == -1) {
                    left = false;
                } else if (priority > rightSoftKeyPriority) {
                    displaced = rightSoftKeyId;
                    left = false;
                }
            } else if (leftSoftKeyId != -1) {
                if (priority < leftSoftKeyPriority) {
                    displaced = leftSoftKeyId;
                } else {
                    left = false;
                }
            }
            // 被替换的软键移到另一侧
            if (displaced != -1) {
                clearSlots();
                if (left) {
                    setSoftKey(displaced, 3);
                } else {
                    setSoftKey(displaced, 1);
                }
            }
        } else if (position != 1) {
            left = false;
        }
        if (left) {
            leftSoftKeyId = commandId;
            leftSoftKeyName = name;
            leftSoftKeyPriority = priority;
        } else {
            rightSoftKeyId = commandId;
            rightSoftKeyName = name;
            rightSoftKeyPriority = priority;
        }
    }

    /**
     * Sets the music level to musicVolume * 20 * volume / 100; for example level 3 at 50 percent
     * gives 30. The percentage is stored only when the player has a VolumeControl.
     */
    public static void applyVolume(int volume) {
        if (musicPlayer != null) {
            VolumeControl volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
            if (volumeControl != null) {
                volumeControl.setLevel(musicVolume * 20 * volume / 100);
                volumePercent = volume;
            }
        }
    }

    public void playerUpdate(Player player, String str, Object obj) {
    }

    /**
     * Screen height minus the soft-key bar, which drawHud paints across the bottom.
     */
    public static int getPlayAreaHeight() {
        return instance.getHeight() - menuBarHeight;
    }

    /**
     * Valid only after loadConfig has filled languageCodes.
     */
    public static String getLanguageCode() {
        return languageCodes[languageIndex];
    }

    /**
     * Indexes are 1-based. Index 5 alone goes through resolveText, so it can return null.
     */
    public static String getDeviceInfo(int index) {
        String value = deviceInfo[index - 1];
        if (index == 5) {
            value = resolveText(value);
        }
        return value;
    }

    /**
     * Resets the rate to 10, the same value resetSettings uses.
     */
    public static void releaseMusic() {
        closePlayer(musicPlayer);
        currentMusicId = -1;
        musicPlayer = null;
        musicRate = 10;
    }

    /**
     * Only mode 0 acts: it sends a release (action 1) for every held key, then empties the buffer.
     */
    public static void flushKeys(int mode) {
        if (mode != 0) {
            return;
        }
        for (int i = 0; i <= keyBufferIndex; i++) {
            host.handleKey(keyBuffer[i], 1);
        }
        keyBufferIndex = -1;
    }

    public static String getAppProperty2(String key) {
        return AppHost.getInstance().getAppProperty(key);
    }

    /**
     * Resolves the id like loadResource, but returns a ByteChunk built from the cached buffer with
     * the entry's start and length. Example: in an archive with 3 entries, entry 2 is the last, so
     * its length runs to the end of dataBuffer.
     */
    public static ByteChunk loadChunk(int refid) {
        ByteChunk chunk = null;
        if (refid != -1) {
            if (resourceRemap != null) {
                Integer remapped = (Integer) resourceRemap.get(getLanguageCode() + refid);
                if (remapped != null) {
                    refid = remapped.intValue();
                    if (refid == -1) {
                        return null;
                    }
                }
            }
            int id = refid & 65535;
            loadArchive("r" + (refid >>> 16));
            int size = dataBuffer.length;
            int numEntries = readInt(4);
            int start = readInt(8 + (4 * id));
            int length = (id == numEntries - 1 ? size - start : readInt(4 + (8 + (4 * id))) - start);
            chunk = ByteChunk.create(dataBuffer, start, length);
        }
        return chunk;
    }

    /**
     * Empties both slots; drawHud and the soft-key handlers then skip them until setSoftKey fills
     * one again.
     */
    public static void clearSlots() {
        leftSoftKeyId = -1;
        leftSoftKeyName = null;
        rightSoftKeyId = -1;
        rightSoftKeyName = null;
    }

    /**
     * Returns null for id -1. If the resource resolves to null, the ByteArrayInputStream
     * constructor throws to the caller.
     */
    public static DataInputStream openStream(int refid) {
        if (refid != -1) {
            return new DataInputStream(new ByteArrayInputStream(loadResource(refid)));
        }
        return null;
    }

    /**
     * Wraps text to width maxWidth, breaking at the last space that fits, or mid-word when a word
     * has no space. The literal two characters backslash and n force a break. Empty input yields
     * one empty line.
     */
    private static String[] wrapText(String str, int maxWidth, Font font) {
        int lineStart = 0;
        int paragraphEnd = 0;
        int length = str.length();
        Vector lineList = new Vector();
        if (str.length() == 0) {
            lineList.addElement(str);
        }
        while (paragraphEnd < length) {
            // 文本中以字面量 "\n" 两个字符作为换行标记
            paragraphEnd = str.indexOf("\\n", lineStart);
            if (paragraphEnd == -1) {
                paragraphEnd = length;
            }
            boolean paragraphDone = false;
            while (!paragraphDone) {
                int pos = lineStart;
                int lineWidth = 0;
                int afterSpace = -1;
                // Keeps adding characters while the width is still below maxWidth, so the last
                // character taken may push the line past the limit; the check below then breaks
                // earlier.
                while (lineWidth < maxWidth && pos < paragraphEnd) {
                    char charAt = str.charAt(pos);
                    int newWidth = lineWidth + font.charWidth(charAt);
                    pos++;
                    if (charAt == ' ') {
                        afterSpace = pos;
                    }
                    lineWidth = newWidth;
                }
                // Example with 10 px characters and maxWidth 30: "ab cd" stops after the space at
                // width 30. The break goes before that space, giving "ab". The space is skipped,
                // and "cd" ends the paragraph, giving the lines ["ab","cd"].
                if (pos == paragraphEnd && lineWidth <= maxWidth) {
                    paragraphDone = true;
                } else if (afterSpace != -1) {
                    pos = afterSpace - 1;
                } else {
                    // No space fits on the line, so the last character is dropped and the word is
                    // split mid-word.
                    pos--;
                }
                lineList.addElement(str.substring(lineStart, pos));
                // After a finished paragraph, skips the two-character break marker; after a break
                // at a space, skips the space.
                if (paragraphDone && pos < length) {
                    pos += 2;
                } else if (afterSpace != -1) {
                    pos++;
                }
                lineStart = pos;
            }
        }
        String[] lines = new String[lineList.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = (String) lineList.elementAt(i);
        }
        return lines;
    }

    /**
     * Releases go to the host as action 1.
     */
    public void pointerReleased(int x, int y) {
        if (hintActive) {
            return;
        }
        try {
            host.handlePointer(x, y, 1);
        } catch (Exception ex) {
            Assert.report(ex, "MIDP2TouchScreenCanvas::pointerReleased()");
        }
    }

    /**
     * Clears the gated settings before the new track and reapplies them after it starts. Both
     * players are freed first, since only one plays at a time. Nothing happens when music is off
     * or the id is -1.
     */
    public static void playMusic(int musicId, int loopCount) {
        if (musicVolume != 0 && musicId != -1) {
            resetSettings();
            releaseSfx();
            releaseMusic();
            musicLoopCount = loopCount;
            musicPlayer = startPlayer(musicId, loopCount, musicVolume);
            applyMusicSettings();
            currentMusicId = musicId;
        }
    }

    /**
     * Reads a big-endian 32-bit value from the cached archive at the given byte offset.
     */
    private static int readInt(int offset) {
        return ((dataBuffer[offset] & 255) << 24) | ((dataBuffer[offset + 1] & 255) << 16) | ((dataBuffer[offset + 2] & 255) << 8) | (dataBuffer[offset + 3] & 255);
    }

    /**
     * Digits, '*' and '#' pass through unchanged. Other keys are mapped through the MIDP game
     * action: FIRE to '5', UP to '2', DOWN to '8', LEFT to '4' and RIGHT to '6'. Any other action,
     * or a key with no action, gives 0.
     */
    public static int mapKeyCode(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            return keyCode;
        }
        if (keyCode == '*' || keyCode == '#') {
            return keyCode;
        }

        int gameAction = 0;
        try {
            if (keyCode != -11111) {
                gameAction = instance.getGameAction(keyCode);
            }
        } catch (Exception e) {
        }

        if (gameAction != 0) {
            int res = 0;
            if (gameAction == 8) {
                res = '5';
            } else if (gameAction == 1) {
                res = '2';
            } else if (gameAction == 6) {
                res = '8';
            } else if (gameAction == 2) {
                res = '4';
            } else if (gameAction == 5) {
                res = '6';
            }
            return res;
        }

        return 0;
    }

    /**
     * Builds the player from the resource bytes and registers the canvas for player events; any
     * failure returns null.
     */
    private static Player createPlayer(int soundId) {
        try {
            byte[] musicData = loadResource(soundId);
            InputStream inputStream = new ByteArrayInputStream(musicData);
            Player player = Manager.createPlayer(inputStream, MIME_TYPES[getFormatIndex(soundId)]);
            player.addPlayerListener(instance);
            return player;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The first call records the size, and in landscape it sets the host orientation and shows the
     * hint. Later calls react only when the width or the play area height changes, switching
     * orientation, landscape mode and the hint together. The hint wraps to 5/6 of the width; for
     * example 320 gives 267. While the hint shows, the game is not painted. flushGraphics copies
     * the off-screen buffer to the display.
     */
    public static void renderFrame() {
        if (canvasWidth == 0 && canvasHeight == 0) {
            canvasWidth = getCanvasWidth();
            canvasHeight = getPlayAreaHeight();
            boolean landscape = instance.getWidth() > instance.getHeight();
            if (landscape) {
                host.setOrientation(0);
                hintText = wrapText(formatText(readString(363), new String[]{
                            readString(2)
                        }), canvasWidth - (canvasWidth / 6), font);
                hintActive = true;
            }
        } else if (canvasWidth != getCanvasWidth() || canvasHeight != getPlayAreaHeight()) {
            canvasWidth = getCanvasWidth();
            canvasHeight = getPlayAreaHeight();
            boolean landscape = instance.getWidth() > instance.getHeight();
            if (landscape) {
                host.setOrientation(0);
                host.setLandscape(true);
                hintText = wrapText(formatText(readString(363), new String[]{
                            readString(2)
                        }), canvasWidth - (canvasWidth / 6), font);
                hintActive = true;
            } else {
                host.setOrientation(1);
                host.setLandscape(false);
                hintActive = false;
            }
        }
        if (hintActive) {
            drawHint(graphics);
        } else {
            host.paintGame(graphics);
            drawHud(graphics);
            host.paintOverlay(graphics);
        }
        instance.flushGraphics();
    }

    public static void setSavingEnabled(boolean enabled) {
        saveDisabled = !enabled;
    }

    /**
     * Returns record 1 of the named store, or null when the store is missing or cannot be read.
     */
    public static byte[] readRecord(String name) {
        AppHost.prepareIo();
        byte[] data = null;

        try {
            RecordStore recordStore = RecordStore.openRecordStore(name, false);
            data = recordStore.getRecord(1);
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }

        return data;
    }

    /**
     * Stores three entries per command: the refid, the label and the flags. The label is read in
     * the current language at this moment, so after a language change it stays as it was unless
     * putString replaces it.
     */
    public static void registerCommand(int resourceId, int refid, Image image, int flags) {
        Integer key1 = new Integer(0x0 | resourceId);
        Integer value1 = new Integer(refid);
        refTable.put(key1, value1);

        Integer key2 = new Integer(0x1000000 | resourceId);
        String value2 = readString(refid);
        refTable.put(key2, value2);

        Integer key3 = new Integer(0x3000000 | resourceId);
        Integer value3 = new Integer(flags);
        refTable.put(key3, value3);
    }

    public void paint(Graphics graphics) {
        super.paint(graphics);
    }

    public static int getMusicVolume() {
        return musicVolume;
    }

    public static Image loadImage(int resourceId) {
        return loadImageById(resourceId, (byte) -1);
    }

    /**
     * A remap to -1 returns null. If loadResource yields null, reading bs.length throws to the
     * caller.
     */
    public static Image loadImageById(int resourceId, byte second) {
        Image image = null;
        if (resourceId != -1) {
            if (resourceRemap != null) {
                Integer num = (Integer) resourceRemap.get(getLanguageCode() + resourceId);
                if (num != null) {
                    resourceId = num.intValue();
                    if (resourceId == -1) {
                        return null;
                    }
                }
            }
            if (image == null) {
                byte[] bs = loadResource(resourceId);
                image = Image.createImage(bs, 0, bs.length);
            }
        }
        return image;
    }

    public static void setLanguageIndex(int index) {
        languageIndex = index;
    }

    /**
     * Channel states start at -1. The volume percentage and rate go back to 127 and 10, but only
     * for the features that are enabled.
     */
    private static void resetSettings() {
        if (channelStatesEnabled) {
            channelStates = new int[16];
            for (int i = 0; i < 16; i++) {
                channelStates[i] = -1;
            }
        }
        if (volumeEnabled) {
            volumePercent = 127;
        }
        if (rateEnabled) {
            musicRate = 10;
        }
    }

    /**
     * Replaces only the first match. Example: replacing "%U" in "Hi %U %U" with "Bob" gives "Hi
     * Bob %U".
     */
    private static String replaceFirst(String text, String target, String replacement) {
        int index = text.indexOf(target);
        if (index < 0) {
            return text;
        }
        return new StringBuffer().append(text.substring(0, index)).append(replacement).append(text.substring(target.length() + index)).toString();
    }

    /**
     * Copies one entry out of the cached archive. An entry ends where the next offset starts, and
     * the last entry ends at the buffer's end. Example: entry 1 runs from the offset at byte 12 to
     * the offset at byte 16.
     */
    private static byte[] extractEntry(int entryId) {
        int totalSize = dataBuffer.length;
        int entryCount = readInt(4);
        int startAddress = readInt(8 + (4 * entryId));
        int endAddress;
        if (entryId == entryCount - 1) {
            endAddress = totalSize;
        } else {
            endAddress = readInt(4 + (8 + (4 * entryId)));
        }
        byte[] result = new byte[endAddress - startAddress];
        System.arraycopy(dataBuffer, startAddress, result, 0, result.length);
        return result;
    }

    /**
     * Stops, frees and closes the player in that order; an exception skips the remaining steps
     * without being reported.
     */
    private static void closePlayer(Player player) {
        if (player != null) {
            try {
                player.stop();
                player.deallocate();
                player.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Uses the same numbering as setSoftKey: 1 is the left slot and 3 the right. Any other
     * position returns -1.
     */
    public static int getSoftKeyId(int position) {
        if (position == 1) {
            return leftSoftKeyId;
        }
        if (position == 3) {
            return rightSoftKeyId;
        }
        return -1;
    }

    /**
     * Resumes the host unless the call comes from setFullScreen re-showing the canvas, in which
     * case it only clears the flag.
     */
    protected void showNotify() {
        if (!skipResume) {
            try {
                host.startApp();
            } catch (Throwable th) {
            }
        } else {
            skipResume = false;
        }
    }

    /**
     * Paints the bar white and draws each label in white over four copies offset by one pixel in
     * black, which gives it an outline. Then it sets the touch limits. The left limit is clamped
     * between a third and a half of the width; for example, at 240 a 150 px label gives 120. The
     * right limit ends at two thirds of the width, because the max comes after a min that is at
     * most half.
     */
    private static void drawHud(Graphics graphics) {
        int i = 0;
        int width = getCanvasWidth();
        int height = menuBarHeight + getPlayAreaHeight();
        int y = height - 2;
        graphics.setClip(0, 0, getCanvasWidth(), menuBarHeight + getPlayAreaHeight());
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, getPlayAreaHeight(), getCanvasWidth(), menuBarHeight);
        graphics.setFont(font);
        if (leftSoftKeyId != -1) {
            int leftX = i + 2 + 1;
            int leftY = y - 1;
            leftLabelWidth = font.stringWidth(leftSoftKeyName);
            graphics.setColor(0x000000);
            graphics.drawString(leftSoftKeyName, leftX - 1, leftY, Graphics.LEFT | Graphics.BOTTOM);
            graphics.drawString(leftSoftKeyName, leftX, leftY - 1, Graphics.LEFT | Graphics.BOTTOM);
            graphics.drawString(leftSoftKeyName, leftX + 1, leftY, Graphics.LEFT | Graphics.BOTTOM);
            graphics.drawString(leftSoftKeyName, leftX, leftY + 1, Graphics.LEFT | Graphics.BOTTOM);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(leftSoftKeyName, leftX, leftY, Graphics.LEFT | Graphics.BOTTOM);
            leftLabelWidth = Math.min(leftLabelWidth, getCanvasWidth() / 2);
            leftLabelWidth = Math.max(leftLabelWidth, getCanvasWidth() / 3);
        }
        if (rightSoftKeyId != -1) {
            int rightX = width - 2;
            int rightY = y - 1;
            rightLabelWidth = font.stringWidth(rightSoftKeyName);
            graphics.setColor(0x000000);
            graphics.drawString(rightSoftKeyName, rightX - 1, rightY, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawString(rightSoftKeyName, rightX, rightY - 1, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawString(rightSoftKeyName, rightX + 1, rightY, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawString(rightSoftKeyName, rightX, rightY + 1, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(rightSoftKeyName, rightX, rightY, Graphics.RIGHT | Graphics.BOTTOM);
            rightLabelWidth = Math.min(rightLabelWidth, getCanvasWidth() / 2);
            rightLabelWidth = Math.max(rightLabelWidth, getCanvasWidth() / 3 * 2);
        }
    }

    public static char[] getCharBuffer(int row, int column) {
        return null;
    }

    public static Service getService() {
        if (service == null) {
            service = new DefaultService();
        }
        return service;
    }

    public static Extension getExtension() {
        if (extension == null) {
            extension = new DefaultExtension();
        }
        return extension;
    }

    private static InputHandler inputHandler;
    private static SoundEngine soundEngine;

    /**
     * Created on first use and kept for later calls, like the service, the extension and the sound
     * engine.
     */
    public static InputHandler getInputHandler() {
        if (inputHandler == null) {
            inputHandler = new InputHandler();
        }
        return inputHandler;
    }

    public static SoundEngine getSoundEngine() {
        if (soundEngine == null) {
            // The sound engine is told whether the device reports pointer events.
            soundEngine = new SoundEngine(instance.hasPointerEvents());
        }
        return soundEngine;
    }

    /** Level 0..5 of the sound effects; 0 also stops the one playing. */
    public static void setSfxVolume(int volume) {
        sfxVolume = volume;
        if (sfxVolume == 0) {
            releaseSfx();
        }
    }

    public static int getSfxLevel() {
        return sfxVolume;
    }

    private static int getFormatIndex(int soundId) {
        return 0;
    }

    /**
     * Events with this guid are routed by data0: 1 runs hideNotify and 2 runs showNotify. All
     * other events are ignored.
     */
    public void eventOccurred(long guid, int data0, int data1, Object object0, Object object1) {
        if (guid == 5961289116197897667L) {
            if (data0 == 1) {
                hideNotify();
            } else if (data0 == 2) {
                showNotify();
            }
        }
    }
}
