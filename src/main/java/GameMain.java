/*
 * Runs a 128x128 side-scrolling action game on a MIDP canvas. The constructor starts a game thread
 * that, once per frame, runs one line of a small line-based script interpreter, advances the
 * player and nearby enemies while in play, and repaints. Key events arrive on the platform thread
 * and change the static state byte, which both paint and keyPressed switch on. Scripts read from
 * resource packages drive the game flow: they declare variables, switch packages, load tile maps,
 * spawn actors and hand control back to play. saveGame and startGame write and read those
 * variables, the camera and the player as one record in a record store. Most game data sits in
 * static fields that both threads touch, and the synchronized script-stepping methods keep line
 * execution from overlapping.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public class GameMain extends BaseCanvas implements Runnable, MenuListener {
    /**
     * Shared stage and SMS bookkeeping object. The constructor creates it only when it is still
     * null, so it survives a new canvas being built.
     */
    public static StageManager session;
    /**
     * Lines painted by state 15, produced by showTextPage through wrapText at 108 pixels wide.
     */
    String[] wrappedLines;
    /**
     * Built when a key is pressed on a text page with menuKind 1. onMenuSelect compares the source
     * against this reference to tell the menus apart.
     */
    PagedListBox gameOverMenu;
    /**
     * Built when a key is pressed on a text page with menuKind 2. It is set to null again when
     * that menu is closed.
     */
    PagedListBox purchaseMenu;
    static final String[] gameOverOptions = {"排名", "复活"};
    static final String[] lifeOptions = {"3条生命1元"};
    /**
     * Chooses what a key press on the state-15 text page does next: 1 opens the game-over menu, 2
     * opens the purchase menu and 5 asks for an SMS confirmation.
     */
    int menuKind = 0;
    String debugText = "";
    static final String[] helpText = {"      - 按键说明 - \n上键(2键)：跳跃\n左方向键(4键)：向左走，双击向左冲\n右方向键(6键)：向右走，双击向右冲\n下键(8键)：旋转金箍棒\n5键：攻击敌人\n*键：聚集能量、发射冲击波\n左软键：确定、打开游戏菜单\n右软键：返回\n\n", "版本号：1.0.0\n\n"};
    static final String[] mainMenuItems = {"开始游戏", "继续游戏", "游戏帮助", "关于游戏", "退出游戏"};
    static final String[] pauseMenuItems = {"返回游戏", "保存游戏", "游戏帮助", "退出游戏"};
    /**
     * Screen and mode selector read by run, paint and keyPressed. Values used here: 100 title, 101
     * main menu, 11 play, 13 loading, 15 text page, 18 pause menu, 99 just after starting a game,
     * 102 game over, 103 closing text, 105 and 106 help, 107 about, 108 save notice, 109 purchase
     * menu, 110 game-over menu. The value -1 ends the game loop.
     */
    static byte state;
    /**
     * State that was active when showTextPage replaced it with 15.
     */
    byte savedState;
    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private Thread gameThread;
    /**
     * Minimum length of one loop pass in milliseconds. At 100 the loop runs at most ten frames per
     * second, and that rate scales every per-frame counter in the game.
     */
    public static int frameDelay;
    /**
     * Fallback package. runScript and loadTileImages use it when the current package lacks the
     * requested entry, and the level-3 blast image is read from it.
     */
    static ResourcePak commonPak;
    /**
     * Package that assets and scripts are read from first. loadPackage, openMainMenu and
     * resetToMenu replace it.
     */
    static ResourcePak resourcePak;
    /**
     * Logical screen size. Every layout uses 128x128, and paint centres that square on the real
     * canvas.
     */
    public static int screenWidth2;
    public static int screenHeight2;
    static String spaceText = " ";
    static Random random = new Random();
    public Image titleImage;
    public Image menuBackground;
    public Image[] loadingFrames;
    public Image gameOverImage;
    public Image blastImage;
    public Image[] blastHeadFrames;
    public Image[] blastFrames;
    public Image blast3Image;
    public Image hudBar;
    public Image hudBarEnd;
    public Image hudItem;
    public Image frameBorderImage;
    int nextScene;
    PagedListBox mainMenu;
    /**
     * Counts play frames. Enemy attack timing and patrol turns use it modulo a period.
     */
    int frameCounter;
    int heldKey = 0;
    /**
     * When set, the next play paint puts the player back at a checkpoint, refills the HUD health
     * and grants 20 flicker frames.
     */
    static boolean respawnRequested = false;
    /**
     * Sky style set by an 'H' script line. 0 paints a gradient that gets darker downward; any
     * other value paints one that gets brighter.
     */
    int backgroundStyle = 0;
    Image[] iconFrames;
    /**
     * One item drop can exist at a time. burstKind picks both its icon frame and its effect in
     * applyHit: 2 gives 20 hp, 1 gives 50 hp, 3 gives a life up to 7, and 0 gives another HUD
     * heart up to 3.
     */
    static boolean showBurst = false;
    static int burstX;
    static int burstY;
    static int burstKind;
    /**
     * Level (1 to 3) of the wave fired when the charge key is released. Wave hits index
     * player.stats with it minus one.
     */
    static int attackLevel;
    /**
     * Energy available to spend on waves. Melee hits raise it by 2 while it is below 12 *
     * heartCount, and waves spend 12, 24 or all of it.
     */
    static int maxCharge = 12;
    /**
     * Energy gathered while '*' is held, 2 per frame up to maxCharge. Every key release sets it
     * back to 0.
     */
    static int charge = 0;
    /**
     * Health value shown on the HUD. Paint lowers it by 2 per frame toward player.hp, so damage
     * drains the bar gradually.
     */
    static int displayedHp = 100;
    /**
     * Scale of the loading bar: the number of script lines queued before the first '4' or 'I'
     * line, or all lines when neither appears.
     */
    public int loadTotal;
    int loadBarWidth;
    int saveMessageTimer = 0;
    int scrollY = 0;
    /**
     * State 103 ignores key presses until two seconds after this time.
     */
    public static long lastDeathTime;
    /**
     * Set when startGame reads a save. The replayed map load resets the player, so the saved
     * camera and player values are held in the fields below until resumeGame puts them back.
     */
    boolean restorePending;
    int savedOffsetX;
    int savedOffsetY;
    int savedActorX;
    int savedActorY;
    int savedSpawnX;
    int savedSpawnY;
    byte savedDirection;
    /**
     * Current map. Bytes 0 to 3 are columns, rows, tile width and tile height. Then come two bytes
     * per cell, one per layer; a negative byte marks the cell as solid in that layer. After those
     * come the trigger entries and the start tile.
     */
    static byte[] mapData;
    /**
     * Raw sprite table file. Its first two bytes give the number of key/value pairs parsed into
     * spriteKeys and spriteValues.
     */
    public static byte[] spriteData;
    public static String[] spriteKeys;
    public static String[] spriteValues;
    public static byte spriteSize = 24;
    Image[] tileImages;
    static Fighter player;
    /**
     * Slot 0 holds the player and slots 1 to actorCount - 1 hold spawned actors, with room for 30.
     * Removal shifts later entries down, so the order is kept.
     */
    static Fighter[] actors = new Fighter[30];
    static int actorCount;
    static byte mapLayers = 2;
    int mapOffsetX;
    int mapOffsetY;
    String mapScriptPath;
    String[] tileNames;
    int[] tileIds;
    static int mapCols;
    static int mapRows;
    static int tileWidth;
    static int tileHeight;
    int visibleCols;
    int visibleRows;
    /**
     * Name-keyed cache of split sprite sheets, used by loadCachedImages. cachedNames[i] names
     * cachedImages[i], and only the first cachedImageCount entries are valid.
     */
    static byte cachedImageCount;
    static byte maxCachedImages = 50;
    static String[] cachedNames = new String[maxCachedImages];
    static Image[][] cachedImages = new Image[maxCachedImages][1];
    /**
     * Set to -1 when the player's probe leaves the map in canMoveTo and whenever an actor is
     * removed.
     */
    static int lastBlockedIndex;
    /**
     * Cell index of the last probe that canMoveTo checked. Together with blockedFlag it records
     * which cell stopped the last move.
     */
    int lastCheckedTile;
    boolean blockedFlag;
    /**
     * Read cursor into mapData, used only while loadMapFile parses the header and the trigger
     * table.
     */
    int mapReadPos;
    /**
     * Frames since the last showStageTitle. The title screen uses it for its timing, and the stage
     * title is drawn while it is below 40.
     */
    static int frameTick;
    static int globalTick;
    static int keyDelay;
    /**
     * Package named by the last 'M' line. runScriptFile copies it to mapPakPath so that a save
     * records it.
     */
    String pendingPakPath = null;
    /**
     * Cell under the player on the previous step. walkPlayer runs a trigger script only when the
     * cell changes, so standing on a trigger does not repeat it.
     */
    int lastTileIndex;
    String tileSheetPath;
    String mapPakPath;
    /**
     * Package currently open. loadPackage skips the reload when asked for the same path, and
     * resetToMenu sets it to " " to force the next load.
     */
    String currentPakPath = new String(" ");
    /**
     * Id source for spawned actors. loadMapFile sets it back to 0, so spawned ids restart from 1
     * on every map while the player keeps id 0.
     */
    int actorIdCounter;
    int startTile;
    static long lastTapTime;
    static long lastSecondTapTime;
    static long lastSpinTime = 0;
    public static long lastHitTime;
    int tapCount;
    static int comboHits = 0;
    /**
     * HUD heart segments, 1 to 3. It also caps what melee hits can add to maxCharge at 12 per
     * heart.
     */
    static int heartCount = 1;
    /**
     * Wave state. attackX is the moving head, attackOriginX the start of a level-2 beam, attackDir
     * the player's facing when fired, and attackTimer the frames left.
     */
    int attackX;
    int attackY;
    int attackOriginX;
    int attackDir;
    static int attackTimer;
    /**
     * Frames of screen shake left after a wave is fired.
     */
    int flashTimer = 0;
    static byte maxImages = 20;
    int overlayCount = 0;
    /**
     * Background images placed by 'W' lines, drawn at their stored x plus mapShiftX. Only the
     * first overlayCount entries are used.
     */
    Image[] overlayImages = new Image[maxImages];
    static int[] overlayXs = new int[maxImages];
    static int[] overlayYs = new int[maxImages];
    static String[] overlayNames = new String[maxImages];
    /**
     * Parallax offset for overlays. tryScroll moves it one pixel for every five horizontal scroll
     * steps, so overlays move at a fifth of the tile speed.
     */
    int mapShiftX;
    int stepCount;
    /**
     * Pause menu, non-null while state is 18. Play painting draws it over the scene.
     */
    PagedListBox menuOverlay;
    boolean canInput = true;
    String stageTitle;
    /**
     * Script interpreter state. scriptLines is the queue of lines and lineIndex the next one to
     * run. scriptState is 3 while lines are stepped, 4 while a load or spawn is in progress, and 5
     * when the queue is idle.
     */
    private static int lineIndex;
    private static Vector scriptLines;
    public static Vector variables;
    public static int scriptState;
    String currentScriptPath;
    /**
     * Frames of flicker after the player is hit. Paint counts it down and sets canDamage again
     * when it reaches zero.
     */
    public static int invulnTimer = 0;
    public long lastUpdateTime = 0;
    public static boolean canDamage = true;
    public int idleTicks = 0;
    public boolean running = true;
    public boolean debugEnabled = false;

    /**
     * Sets up the logical 128x128 screen, opens the first package and the title image, and starts
     * the loop thread. The thread starts last, so every field it reads is already set.
     */
    public GameMain() {
        setFullScreenMode(true);
        screenWidth2 = 128;
        screenWidth = screenWidth2;
        screenHeight2 = 128;
        screenHeight = screenHeight2;
        if (session == null) {
            session = new StageManager();
        }
        // Must run before any package is opened.
        ResourcePak.load();
        // Menus report selections through this static listener, which routes every menu choice to
        // onMenuSelect.
        PagedListBox.listener = this;
        resourcePak = new ResourcePak("/ma.pak", true);
        titleImage = resourcePak.getImage("/m8.png");
        // The border image is optional. If it cannot be created, paint skips drawing it.
        try {
            frameBorderImage = Image.createImage("/kuang.png");
        } catch (Exception ex) {
        }
        // The run loop shows the title until frameTick reaches 22, about 2.2 seconds at 100 ms per
        // frame, and then calls openMainMenu.
        state = 100;
        frameDelay = 100;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Frees the title and game-over images and loads the menu background from the package still
     * open. Only then does it switch resourcePak, so the background has to be read before the
     * switch.
     */
    public void openMainMenu() {
        titleImage = null;
        gameOverImage = null;
        System.gc();
        if (menuBackground == null) {
            menuBackground = resourcePak.getImage("/m.png");
        }
        mainMenu = new PagedListBox(null, mainMenuItems, 0, 0, 4, 1, 100);
        resourcePak = new ResourcePak("/oe.pak", true);
        resetPlayerStats();
        nextScene = 0;
        state = 101;
    }

    public void resetPlayerStats() {
        displayedHp = 100;
        heartCount = 1;
        maxCharge = 12;
        backgroundStyle = 0;
    }

    /**
     * Game loop: one script line, then play updates while in state 11, then a repaint and a wait.
     * For example, if a frame's work takes 30 ms, the loop then yields for about 70 ms so that
     * each pass lasts at least frameDelay.
     */
    @Override
    public void run() {
        while (this.running && state != -1) {

            // the game loop idles while an SMS is being sent
            if (session.sent) {
                continue;
            }

            long startTime = System.currentTimeMillis();
            // Scripts advance one line per frame whatever the state is. This is also what moves
            // the loading bar forward, since the bar is drawn from lineIndex.
            this.runNextScriptLine();
            ++frameTick;
            ++globalTick;
            switch (state) {
                case 11: {
                    this.updatePlayer();
                    // The wave head travels 12 * attackLevel pixels per frame. A level-2 beam
                    // fired while facing 2 therefore moves 24 pixels left each frame for its 10
                    // frames.
                    if (attackTimer > 0) {
                        switch (this.attackDir) {
                            case 2: {
                                this.attackX -= 12 * attackLevel;
                                break;
                            }
                            case 4: {
                                this.attackX += 12 * attackLevel;
                                break;
                            }
                        }
                        --attackTimer;
                    }
                    if (charging) {
                        this.chargePower();
                    }
                    this.updateActorState(player);

                    // Starts at 1 to skip the player in slot 0. Enemies outside the visible window
                    // are not updated, so they wait where they are.
                    int i = 1;
                    while (i < actorCount) {
                        if (this.isOnScreen(actors[i])) {
                            this.updateEnemy(actors[i]);
                        }
                        i++;
                    }
                    ++this.frameCounter;
                    break;
                }
                case 100: {
                    // The title image is fetched again at frames 10 and 20, and the menu
                    // background is also fetched at frame 20.
                    if (frameTick == 10) {
                        this.titleImage = resourcePak.getImage("/m8.png");
                    }
                    if (frameTick == 20) {
                        this.titleImage = resourcePak.getImage("/m8.png");
                        this.menuBackground = resourcePak.getImage("/m.png");
                    }
                    if (frameTick >= 22) {
                        this.openMainMenu();
                    }
                    this.repaint();
                    break;
                }
            }
            this.repaintNow();
            // Waits out the rest of frameDelay, yielding to other threads instead of sleeping.
            while (System.currentTimeMillis() - startTime < frameDelay) {
                Thread.yield();
            }

        }
    }

    /**
     * Clears every held key, because a release that happens while the canvas is hidden would
     * otherwise leave movement or charging stuck on. During play it also opens the pause menu.
     */
    @Override
    protected void hideNotify() {
        this.fireHeld = false;
        this.rightHeld = false;
        this.leftHeld = false;
        this.downHeld = false;
        this.upHeld = false;
        charging = false;
        if (state == 11) {
            this.openPauseMenu();
        }
    }

    /**
     * Adds up charWidth for each character, so the width is whatever those per-character widths
     * sum to.
     */
    public static int measureText(String s, Font font) {
        int width = 0;
        final int length = s.length();
        int i = 0;
        while (i < length) {
            width += font.charWidth(s.charAt(i));
            ++i;
        }
        return width;
    }

    public static void drawImageAt(final Graphics g, final Image img, final int x, final int y) {
        if (img != null) {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * A new Image is created on every call.
     */
    public static void drawRotatedImage(final Graphics g, final Image img, final int x, final int y, final int degrees) {
        // Callers in this code pass 0, which is TRANS_NONE, and Sprite.TRANS_MIRROR, whose value
        // is not 90, 180 or 270, so both go through unchanged. A degree value is read
        // counter-clockwise: 90 becomes TRANS_ROT270.
        if (img != null) {
            // 90/180/270 are mapped to sprite transforms, any other value is used as a transform as is
            int transform = degrees;
            if (degrees == 90) {
                transform = Sprite.TRANS_ROT270;
            } else if (degrees == 180) {
                transform = Sprite.TRANS_ROT180;
            } else if (degrees == 270) {
                transform = Sprite.TRANS_ROT90;
            }
            Image rotated = Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), transform);
            g.drawImage(rotated, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The text is drawn in outlineColor offset by one pixel in four directions, then in color on
     * top.
     */
    public static void drawOutlinedText(final Graphics g, final String text, final int x, final int y, final int outlineColor, final int color) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Cuts a sheet into row-major frames and drops any pixels left over at the edges. For example,
     * a 45x30 sheet cut into 15x15 frames gives 3 columns and 2 rows, so 6 frames, and frame 4
     * starts at (15, 15). A null sheet gives null.
     */
    public static Image[] splitImage(final Image img, final int frameWidth, final int frameHeight) {
        if (img == null) {
            return null;
        }
        int cols = img.getWidth() / frameWidth;
        int rows = img.getHeight() / frameHeight;
        Image[] frames = new Image[cols * rows];
        // One pixel buffer is filled again for every frame before that frame's image is created.
        int[] buffer = new int[frameWidth * frameHeight];
        int i = 0;
        while (i < cols * rows) {
            img.getRGB(buffer, 0, frameWidth, i % cols * frameWidth, i / cols * frameHeight, frameWidth, frameHeight);
            frames[i] = Image.createRGBImage(buffer, frameWidth, frameHeight, true);
            ++i;
        }
        return frames;
    }

    /**
     * Breaks text into lines when a newline is met or when the summed smallFont widths reach
     * maxWidth. The character at the break goes to the next line; a newline is dropped. Appending
     * '\n' first makes sure the last line is flushed.
     */
    public static String[] wrapText(String text, int maxWidth) {
        int start = 0;
        int charCount = 0;
        int lineCount = 0;
        Vector lines = new Vector();
        text = String.valueOf(text) + '\n';
        int i = 0;
        while (i < text.length()) {
            charCount += smallFont.charWidth(text.charAt(i));
            if (charCount >= maxWidth || text.charAt(i) == '\n') {
                lines.addElement(new String(text.substring(start, i)));
                start = i;
                if (text.charAt(i) == '\n') {
                    ++start;
                }
                ++lineCount;
                charCount = 0;
            }
            ++i;
        }
        String[] result = new String[lines.size()];
        int j = 0;
        while (j < lines.size()) {
            result[j] = (String) lines.elementAt(j);
            ++j;
        }
        return result;
    }

    /**
     * Loads the play assets, parses the sprite table, creates the player and drains var.s. If
     * tryLoad is set and a save exists, it restores from the save; otherwise it runs the start
     * script. The fields it reads back must follow saveGame's write order exactly.
     */
    public void startGame(final boolean tryLoad) {
        showStageTitle("");
        blastImage = resourcePak.getImage("/blast.png");
        blastHeadFrames = splitImage(resourcePak.getImage("/blast_head.png"), 12, 18);
        blastFrames = splitImage(resourcePak.getImage("/blast2.png"), 8, 10);
        hudBar = resourcePak.getImage("/wu.png");
        hudBarEnd = resourcePak.getImage("/wuend.png");
        hudItem = resourcePak.getImage("/wuitem.png");
        iconFrames = splitImage(resourcePak.getImage("/Icon.png"), 15, 15);
        loadingFrames = splitImage(resourcePak.getImage("/swk_w.png"), 25, 25);
        gameOverImage = resourcePak.getImage("/gameover.png");
        spriteData = resourcePak.getBytes("/x.spr");
        // Big-endian pair count from the first two bytes of the table file. For example, bytes
        // 0x01 0x2C give 300.
        int count = ((spriteData[0] << 8) | (spriteData[1] & 0xFF));
        spriteKeys = new String[count];
        spriteValues = new String[count];
        parseSpriteTable("/x.sps", count, spriteKeys, spriteValues);
        (player = new Fighter(0, 0)).type = 1;
        running = true;
        canDamage = true;
        mapOffsetY = 0;
        mapOffsetX = 0;
        // State 13 shows the loading screen while the scripts below run.
        state = 13;
        repaintNow();
        runStartScript();
        commonPak = new ResourcePak("/co.pak", true);
        if (tryLoad) {
            try {
                // The store is created if it does not exist. An empty store means there is no
                // save, so the game starts fresh from start.s.
                RecordStore rs = RecordStore.openRecordStore("Ssss", true);
                if (rs.getNumRecords() <= 0) {
                    runScript(commonPak, "/start.s");
                    scriptState = 3;
                    rs.closeRecordStore();
                    return;
                }
                // State 5 stops runNextScriptLine on the game thread while the queue is rebuilt
                // below, until scriptState is set back to 3 at the end.
                scriptState = 5;
                scriptLines.removeAllElements();
                currentPakPath = " ";
                showStageTitle("");
                repaintNow();
                byte[] data = rs.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                // Values are restored by position. This works only because var.s has just declared
                // the variables in the same order as when the game was saved.
                short count2 = dis.readShort();
                int i = 0;
                while (i < count2) {
                    ((Variable) variables.elementAt(i)).value = dis.readInt();
                    ++i;
                }
                mapOffsetX = dis.readShort();
                mapOffsetY = dis.readShort();
                displayedHp = dis.readShort();
                heartCount = dis.readShort();
                maxCharge = dis.readShort();
                player.hp = dis.readShort();
                player.posX = dis.readShort();
                player.posY = dis.readShort();
                player.velX = dis.readShort();
                player.velY = dis.readShort();
                player.lives = dis.readShort();
                player.state = dis.readShort();
                player.screenX = dis.readShort();
                player.screenY = dis.readShort();
                player.facing = dis.readShort();
                player.frameIndex = dis.readShort();
                player.stepCount = dis.readShort();
                player.flagG = dis.readShort();
                player.flagB = dis.readShort();
                player.facingCode = dis.readByte();
                // The string lengths were written as one byte each by saveGame and are read back
                // the same way.
                byte[] pakBytes = new byte[dis.readByte()];
                dis.read(pakBytes);
                mapPakPath = new String(pakBytes);
                byte[] scriptBytes = new byte[dis.readByte()];
                dis.read(scriptBytes);
                String savedScript = new String(scriptBytes);
                // The 'M' and '6' lines queued below reload the map, and loadMapFile resets the
                // camera and the player. These copies let resumeGame put the saved values back
                // once the replayed script reaches its 'I' line.
                savedOffsetX = mapOffsetX;
                savedOffsetY = mapOffsetY;
                savedActorX = player.posX;
                savedActorY = player.posY;
                savedSpawnX = player.velX;
                savedSpawnY = player.velY;
                savedDirection = player.facingCode;
                restorePending = true;
                lineIndex = 0;
                // reload the saved package and script through the script queue
                addScriptLine("M" + mapPakPath);
                addScriptLine("6" + savedScript);
                dis.close();
                rs.closeRecordStore();
            } catch (Exception ex) {
                // A save that can't be read back starts a new game, as when there is none.
                resetPlayerStats();
                startGame(false);
            }
            System.gc();
            scriptState = 3;
        } else {
            runScript(commonPak, "/start.s");
            scriptState = 3;
        }
    }

    /**
     * Reads '|'-terminated fields that alternate between key and value. For example, "a|1|b|2|"
     * gives keys a and b with values 1 and 2. Text after the last '|' is ignored, and the arrays
     * must hold at least count pairs.
     */
    private void parseSpriteTable(final String path, final int count, final String[] keys, final String[] values) {
        String content = resourcePak.getText(path);
        int idx = 0;
        int start = 0;
        int i = 0;
        while (i < content.length()) {
            if (content.charAt(i) == '|') {
                if (idx % 2 == 0) {
                    keys[idx / 2] = new String(content.substring(start, i));
                } else {
                    values[idx / 2] = new String(content.substring(start, i));
                }
                ++idx;
                start = i + 1;
            }
            ++i;
        }
    }

    /**
     * Drops every spawned actor reference (slots 1 onward) along with the split-frame cache. New
     * empty arrays replace the old ones so the old frames can be collected; actorCount itself is
     * left as it is.
     */
    public static void clearImageCache() {
        int i = 1;
        while (i < actorCount) {
            actors[i] = null;
            ++i;
        }
        cachedNames = null;
        cachedImages = null;
        System.gc();
        cachedNames = new String[maxCachedImages];
        cachedImages = new Image[maxCachedImages][1];
        cachedImageCount = 0;
    }

    /**
     * Linear lookup by name with compareTo. The first request for a name decides how it is split,
     * so a later call with the same name but a different frame size gets the first split back. New
     * names take the next of maxCachedImages slots.
     */
    public static Image[] loadCachedImages(final ResourcePak pak, final String name, final int frameWidth, final int frameHeight) {
        int index = -1;
        int i = 0;
        while (i < cachedImageCount) {
            if (name.compareTo(cachedNames[i]) == 0) {
                index = i;
                break;
            }
            ++i;
        }
        if (index == -1) {
            cachedNames[cachedImageCount] = name;
            cachedImages[cachedImageCount] = splitImage(pak.getImage(name), frameWidth, frameHeight);
            ++cachedImageCount;
            return cachedImages[cachedImageCount - 1];
        }
        return cachedImages[index];
    }

    /**
     * Always switches to the loading state and records newPak for runScriptFile. When newPak is
     * already open it returns early, keeping the tiles and the cache; otherwise it frees both
     * before opening the new package.
     */
    public void loadPackage(final String newPak) {
        state = 13;
        pendingPakPath = newPak;
        if (currentPakPath.compareTo(newPak) == 0) {
            return;
        }
        clearTiles();
        clearImageCache();
        resourcePak = null;
        System.gc();
        currentPakPath = newPak;
        resourcePak = new ResourcePak(newPak, true);
    }

    /**
     * mapOffsetX is zero or negative as the map scrolls, so its absolute value is the scroll
     * distance. For example, an offset of -50 with 16-pixel tiles gives column 3. The guard covers
     * the time before any map is loaded.
     */
    public final int getFirstVisibleCol() {
        if (tileWidth <= 0) {
            return 0;
        }

        return Math.abs(this.mapOffsetX) / tileWidth;
    }

    public final int getFirstVisibleRow() {
        if (tileHeight <= 0) {
            return 0;
        }
        return Math.abs(this.mapOffsetY) / tileHeight;
    }

    /**
     * Adds one column for a partly visible tile unless the map's right edge lines up exactly with
     * the screen edge. For example, 128 / 16 gives 8 visible columns, and an offset of -20 makes
     * it 9.
     */
    public final int getVisibleCols() {
        if (mapCols * tileWidth + this.mapOffsetX == screenWidth2) {
            return this.visibleCols;
        }
        return this.visibleCols + 1;
    }

    public final int getVisibleRows() {
        if (mapRows * tileHeight + this.mapOffsetY == screenHeight2) {
            return this.visibleRows;
        }
        return this.visibleRows + 1;
    }

    /**
     * Row-major cell lookup. A cell value v is drawn with tileImages[v - 1], and 0 means the cell
     * is empty in that layer.
     */
    public final byte getTileAt(final int col, final int row, final int layer) {
        int offset = mapCols * row + col;
        return this.getMapByte(offset, layer);
    }

    /**
     * Skips the 4 header bytes and takes the byte for this layer; the two layers are stored side
     * by side for each cell. abs removes the negative sign that marks a solid cell. For example,
     * with 100 columns, col 5, row 2, layer 1 gives offset 205 and byte 205 * 2 + 1 + 4 = 415.
     */
    public final byte getMapByte(final int offset, final int layer) {
        return (byte) Math.abs(mapData[offset * 2 + layer + 4]);
    }

    public byte readMapByte() {
        return mapData[this.mapReadPos++];
    }

    /**
     * Parses a map from the current package and resets the camera, overlays and actors, leaving
     * only the player in slot 0. It then loads the tile sheet. Known map paths also set
     * session.stage. scriptState is 4 during the load and 3 afterward, so the queue carries on
     * with the next line.
     */
    public boolean loadMapFile(final String path, final String imagePath) {
        if (path.compareTo("/1.m") == 0) {
            session.stage = 1;
        } else if (path.compareTo("/2.m") == 0) {
            session.stage = 2;
        } else if (path.compareTo("/3.m") == 0) {
            session.stage = 3;
        } else if (path.compareTo("/4.m") == 0) {
            session.stage = 4;
        } else if (path.compareTo("/5.m") == 0) {
            session.stage = 5;
        } else if (path.compareTo("/6.m") == 0) {
            session.stage = 6;
        }
        scriptState = 4;
        mapOffsetY = 0;
        mapOffsetX = 0;
        overlayCount = 0;
        mapShiftX = 0;
        actorCount = 1;
        mapScriptPath = currentScriptPath;
        tileNames = null;
        clearImageCache();
        overlayImages = new Image[maxImages];
        System.gc();
        actorIdCounter = 0;
        actors[0] = player;
        player.resetState();
        mapReadPos = 0;
        mapData = resourcePak.getBytes(path);
        mapCols = readMapByte();
        mapRows = readMapByte();
        tileWidth = readMapByte();
        tileHeight = readMapByte();
        // Skips the cell bytes. getMapByte reads them in place later, without any copy.
        mapReadPos += mapCols * mapRows * mapLayers;
        byte tileCount = readMapByte();
        tileNames = new String[tileCount];
        tileIds = new int[tileCount];
        int slot = 0;
        byte i = 0;
        while (i < tileCount) {
            // Each trigger entry is a big-endian 16-bit cell index, a one-byte name length and the
            // name bytes. The name is the script run when the player steps on that cell.
            int id = (readMapByte() << 8) | (readMapByte() & 0xFF);
            byte nameLen = readMapByte();
            tileIds[slot] = id;
            String tileName = new String(mapData, mapReadPos, nameLen);
            mapReadPos += nameLen;
            tileNames[slot] = tileName;
            ++slot;
            ++i;
        }
        startTile = readMapByte();
        loadTileImages(imagePath);
        tileSheetPath = imagePath;
        // Counts of whole tiles that fit on screen. For example, 128 / 16 gives 8.
        visibleCols = screenWidth2 / tileWidth;
        visibleRows = screenHeight2 / tileHeight;
        scriptState = 3;
        return true;
    }

    public void clearTiles() {
        tileImages = null;
        System.gc();
    }

    /**
     * Takes the sheet from the current package, or from commonPak if the current one lacks it, and
     * cuts it into frames of one tile each. The frame order must match the 1-based cell values in
     * the map.
     */
    public void loadTileImages(final String imageName) {
        System.gc();
        clearTiles();
        Image sheet = resourcePak.getImage(imageName);
        if (sheet == null) {
            sheet = commonPak.getImage(imageName);
        }
        tileImages = splitImage(sheet, tileWidth, tileHeight);
        System.gc();
    }

    /**
     * tileIds holds cell indices, so a match means the cell at that index has a trigger script
     * named tileNames[i]. Returns -1 when the cell has no trigger.
     */
    public int findTileIndex(final int id) {
        int i = 0;
        while (i < tileIds.length) {
            if (id == tileIds[i] && tileNames[i] != null) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    /**
     * Keys 5, '5' and 7 count as confirm.
     */
    public static boolean isFireKey(final int k) {
        return k == 7 || k == KEY_NUM5 || k == 5;
    }

    /**
     * Ignored while tipShown is set, which is from showStageTitle until resumeGame. Each state
     * handles its keys separately; in play every press also runs updatePlayer and clears keyDelay.
     */
    @Override
    public void keyPressed(final int rawKey) {
        if (tipShown) {
            return;
        }
        // Making the code positive lets negative handset codes for arrows and soft keys share
        // cases with 1..7.
        int key = Math.abs(rawKey);
        switch (state) {
            case 11: {
                // Keys do nothing while the player has no health left.
                if (player.hp <= 0) {
                    break;
                }
                switch (key) {
                    case 1:
                    case KEY_NUM2: {
                        if (player.state != 1) {
                            this.upHeld = true;
                            player.setState((byte) 1);
                        }
                        break;
                    }
                    case 2:
                    case KEY_NUM8: {
                        // The spin needs three seconds since the last spin key release.
                        // keyReleased sets lastSpinTime.
                        if (System.currentTimeMillis() - lastSpinTime > 3000L) {
                            this.downHeld = true;
                            player.setState((byte) 6);
                        }
                        break;
                    }
                    case 3:
                    case KEY_NUM4: {
                        this.leftHeld = true;
                        // double tap dashes
                        if (System.currentTimeMillis() - lastSecondTapTime < 500L && player.state != 2 && player.state != 1) {
                            player.facing = 2;
                            player.setState((byte) 7);
                        }
                        lastSecondTapTime = System.currentTimeMillis();
                        break;
                    }
                    case 4:
                    case KEY_NUM6: {
                        this.rightHeld = true;
                        if (System.currentTimeMillis() - lastSecondTapTime < 500L && player.state != 2 && player.state != 1) {
                            player.facing = 4;
                            player.setState((byte) 7);
                        }
                        lastSecondTapTime = System.currentTimeMillis();
                        break;
                    }
                    case 5:
                    case KEY_NUM5: {
                        this.fireHeld = true;
                        // On the ground (state 0), taps less than 800 ms apart form a combo. The
                        // first tap sets attack type 0. The second lunges three steps forward and
                        // sets type 1; walk direction 4 goes the way facing 2 looks. The third
                        // sets type 2, and later taps set no new type.
                        if (player.state == 0) {
                            // quick taps chain the attack combo
                            if (System.currentTimeMillis() - lastTapTime < 800L) {
                                ++this.tapCount;
                            } else {
                                this.tapCount = 0;
                            }
                            lastTapTime = System.currentTimeMillis();
                            if (this.tapCount == 0) {
                                player.setAttackType((byte) 0);
                                break;
                            }
                            if (this.tapCount == 1) {
                                if (player.facing == 2) {
                                    this.walkPlayer(4, 3);
                                } else {
                                    this.walkPlayer(2, 3);
                                }
                                player.setAttackType((byte) 1);
                                break;
                            }
                            if (this.tapCount == 2) {
                                player.setAttackType((byte) 2);
                            }
                            break;
                        }
                        // In states 1 and 2 the fire key starts an air attack instead, restarting
                        // the animation from frame 0.
                        if (player.state != 1 && player.state != 2) {
                            break;
                        }
                        player.attacking = true;
                        player.setState((byte) 2);
                        player.frameIndex = 0;
                        player.frameClock = 0L;
                        break;
                    }
                    case 7: {
                        this.openPauseMenu();
                        break;
                    }
                    case KEY_POUND: {
                        // The next key on this page opens the purchase menu, because menuKind is
                        // 2.
                        this.showTextPage("您可以发送短信来购买生命，1元购买3条生命，短信收费1元/条。请按任意键。", 2);
                        break;
                    }
                    case KEY_STAR: {
                        // Charging needs the player to be standing and to have at least 12 energy,
                        // the cost of the weakest wave.
                        if (player.state == 0 && maxCharge >= 12) {
                            charging = true;
                            player.setState((byte) 8);
                        }
                        break;
                    }
                }
                this.updatePlayer();
                keyDelay = 0;
                break;
            }
            case 15: {
                // A key on the text page moves on according to the menuKind that showTextPage
                // stored.
                switch (this.menuKind) {
                    case 1: {
                        int length = gameOverOptions.length;
                        String[] options = new String[length];
                        int i = 0;
                        while (i < length) {
                            options[i] = gameOverOptions[i];
                            ++i;
                        }
                        (this.gameOverMenu = new PagedListBox(null, options, 22, 12, length, 1, 76)).centerY();
                        this.gameOverMenu.centerX();
                        this.gameOverMenu.activate();
                        this.gameOverMenu.setShown(true);
                        state = 110;
                        break;
                    }
                    case 2: {
                        int length = lifeOptions.length;
                        String[] options = new String[length];
                        int i = 0;
                        while (i < length) {
                            options[i] = lifeOptions[i];
                            ++i;
                        }
                        (this.purchaseMenu = new PagedListBox(null, options, 22, 12, length, 1, 76)).centerY();
                        this.purchaseMenu.centerX();
                        this.purchaseMenu.activate();
                        this.purchaseMenu.setShown(true);
                        state = 109;
                        break;
                    }
                    case 5: {
                        // Key 6 backs out to the main menu. Keys other than the confirm keys and 6
                        // leave the page open. If the SMS is not sent, the game also goes back to
                        // the menu.
                        if (key != 7 && key != 5 && key != KEY_NUM5) {
                            if (key == 6) {
                                this.resetToMenu();
                            }
                            break;
                        }
                        if (session.sendSms(String.valueOf(session.versionTag) + " " + session.smsText + " " + "短信买关 《幻想西游》第" + session.stage + "关购买成功！请继续游戏！")) {
                            state = 11;
                            MainMidlet.display.setCurrent(MainMidlet.gameScreen);
                            this.repaintNow();
                            break;
                        }
                        this.resetToMenu();
                        break;
                    }
                }
                break;
            }
            case 18: {
                // The overlay takes the key first. Choices come back through onMenuSelect, while
                // key 6 closes the menu here.
                this.menuOverlay.handleKey(key);
                if (key == 6) {
                    this.menuOverlay = null;
                    state = 11;
                }
                break;
            }
            case 101: {
                this.mainMenu.handleKey(key);
                // Starting or continuing frees the menu background and the menu before assets are
                // loaded. Choosing "exit" sets state -1, which also ends the run loop.
                if (isFireKey(key)) {
                    switch (this.mainMenu.getSelectedIndex()) {
                        case 0: {
                            menuBackground = null;
                            this.mainMenu = null;
                            System.gc();
                            this.startGame(false);
                            state = 99;
                            break;
                        }
                        case 1: {
                            menuBackground = null;
                            this.mainMenu = null;
                            System.gc();
                            this.startGame(true);
                            state = 99;
                            break;
                        }
                        case 2: {
                            state = 106;
                            break;
                        }
                        case 3: {
                            state = 107;
                            break;
                        }
                        case 4: {
                            state = -1;
                            MainMidlet.exit();
                            return;
                        }
                    }
                }
                this.repaint();
                break;
            }
            case 102: {
                // Any key on the game-over screen shows the explanation page. Its menuKind of 1
                // leads on to the game-over menu.
                this.showTextPage("游戏结束！点击排名将获得系统战绩评估并退出;点击复活人物在原地满血复活，资费1元。请按任意键。", 1);
                break;
            }
            case 103: {
                if (System.currentTimeMillis() - lastDeathTime > 2000L) {
                    this.resetToMenu();
                }
                break;
            }
            case 105: {
                // Help opened from the pause menu goes back to it. Up and down scroll the text 16
                // pixels per press between 0 and -96: starting at 0, six presses down reach -96,
                // and the check against -95 then stops further scrolling.
                if (key == 6 || key == 7) {
                    this.openPauseMenu();
                    scrollY = 0;
                }
                if (key == 1 && scrollY < 0) {
                    scrollY += 16;
                }
                if (key == 2 && scrollY > -95) {
                    scrollY -= 16;
                }
                break;
            }
            case 106: {
                // Help opened from the main menu returns there with key 6 and scrolls the same way
                // as state 105.
                if (key == 6) {
                    this.openMainMenu();
                    scrollY = 0;
                }
                if (key == 1 && scrollY < 0) {
                    scrollY += 16;
                }
                if (key == 2 && scrollY > -95) {
                    scrollY -= 16;
                }
                break;
            }
            case 107: {
                if (key == 6) {
                    this.openMainMenu();
                }
                break;
            }
            case 109: {
                this.purchaseMenu.handleKey(key);
                if (key == 6) {
                    this.purchaseMenu = null;
                    state = 11;
                }
                break;
            }
            case 110: {
                this.gameOverMenu.handleKey(key);
                break;
            }
        }
    }

    /**
     * Values are stored as shorts, so anything outside -32768..32767 would come back changed. The
     * single record has id 1 and is replaced if it exists. Any exception is dropped without
     * notice.
     */
    public void saveGame() {
        try {
            // record layout: variables, map offsets, HUD values, player state, map title, script path
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeShort(variables.size());
            int i = 0;
            while (i < variables.size()) {
                dos.writeInt(((Variable) variables.elementAt(i)).value);
                ++i;
            }
            dos.writeShort(mapOffsetX);
            dos.writeShort(mapOffsetY);
            dos.writeShort(displayedHp);
            dos.writeShort(heartCount);
            dos.writeShort(maxCharge);
            dos.writeShort(player.hp);
            dos.writeShort(player.posX);
            dos.writeShort(player.posY);
            dos.writeShort(player.velX);
            dos.writeShort(player.velY);
            dos.writeShort(player.lives);
            dos.writeShort(player.state);
            dos.writeShort(player.screenX);
            dos.writeShort(player.screenY);
            dos.writeShort(player.facing);
            dos.writeShort(player.frameIndex);
            dos.writeShort(player.stepCount);
            dos.writeShort(player.flagG);
            dos.writeShort(player.flagB);
            dos.writeByte(player.facingCode);
            // One-byte length prefixes, read back in startGame with readByte.
            dos.writeByte(mapPakPath.length());
            dos.write(mapPakPath.getBytes());
            // mapScriptPath is the script that was current when the map was loaded. Loading replays
            // it through a '6' line.
            dos.writeByte(mapScriptPath.length());
            dos.write(mapScriptPath.getBytes());
            RecordStore rs = RecordStore.openRecordStore("Ssss", true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
            } else {
                rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            }
            dos.close();
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Any key release ends all held movement and charging, not only the key that was let go. If
     * the player was charging (state 8), the gathered charge picks the wave level.
     */
    @Override
    protected void keyReleased(int k) {
        if (player != null) {
            switch (player.state) {
                case 8: {
                    // releasing the charge key fires a wave whose strength depends on the charge
                    if (charge >= 36) {
                        attackTimer = 9;
                        if (player.facing == 2) {
                            this.attackX = player.posX + 40;
                        } else {
                            this.attackX = player.posX - 30;
                        }
                        this.attackY = player.posY + 12;
                        this.attackDir = player.facing;
                        this.flashTimer = 10;
                        attackLevel = 3;
                        maxCharge = 0;
                        break;
                    }
                    if (charge >= 24) {
                        attackTimer = 10;
                        if (player.facing == 2) {
                            this.attackOriginX = player.posX - 5;
                            this.attackX = player.posX - 5;
                        } else {
                            this.attackOriginX = player.posX + player.frameWidth;
                            this.attackX = player.posX + player.frameWidth;
                        }
                        this.attackY = player.posY + 15;
                        this.attackDir = player.facing;
                        this.flashTimer = 10;
                        attackLevel = 2;
                        maxCharge -= 24;
                        break;
                    }
                    if (charge >= 12) {
                        attackTimer = 8;
                        if (player.facing == 2) {
                            this.attackX = player.posX - 15;
                        } else {
                            this.attackX = player.posX + 5;
                        }
                        this.attackY = player.posY + 18;
                        this.attackDir = player.facing;
                        this.flashTimer = 10;
                        attackLevel = 1;
                        maxCharge -= 12;
                    }
                    break;
                }
            }
        }
        // The spin cooldown in keyPressed counts from this release.
        if (this.downHeld) {
            lastSpinTime = System.currentTimeMillis();
        }
        this.fireHeld = false;
        this.rightHeld = false;
        this.leftHeld = false;
        this.downHeld = false;
        this.upHeld = false;
        charging = false;
        charge = 0;
    }

    /**
     * index is the chosen row. Revive and purchase grant lives only when sendSms
     * returns true.
     */
    @Override
    public void onMenuSelect(final Object source, final int command, final int index) {
        // In the game-over menu, choosing "rank" returns to the main menu whether or not the
        // message was sent. Choosing "revive" sets lives to 3 and resumes only on success. The
        // pause menu's second choice saves and shows the notice for 15 frames.
        if (source == this.gameOverMenu) {
            switch (index) {
                case 0: {
                    if (session.sendSms(String.valueOf(session.stageTag) + " " + session.smsText + " " + session.smsCount + "ABIRD")) {
                        this.resetToMenu();
                        break;
                    }
                    this.resetToMenu();
                    break;
                }
                case 1: {
                    if (session.sendSms(String.valueOf(session.channelTag) + " " + session.smsText + " " + "复活 已经复活，补满生命，继续游戏！")) {
                        player.lives = 3;
                        state = 11;
                        MainMidlet.display.setCurrent(MainMidlet.gameScreen);
                        break;
                    }
                    this.resetToMenu();
                    break;
                }
            }
        } else if (source == this.purchaseMenu) {
            switch (index) {
                case 0: {
                    if (session.sendSms(String.valueOf(session.buildTag) + " " + session.smsText + " " + "短信买命 购买成功，继续游戏！")) {
                        player.lives += 3;
                    }
                    this.purchaseMenu = null;
                    state = 11;
                    break;
                }
            }
        } else if (source == this.menuOverlay) {
            switch (index) {
                case 0: {
                    this.menuOverlay = null;
                    state = 11;
                    break;
                }
                case 1: {
                    this.saveGame();
                    this.menuOverlay = null;
                    this.saveMessageTimer = 15;
                    state = 108;
                    break;
                }
                case 2: {
                    state = 105;
                    this.repaintNow();
                    break;
                }
                case 3: {
                    this.repaintNow();
                    this.resetToMenu();
                    break;
                }
            }
        }
    }

    public void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Has no per-state work: every player state falls into the default case and returns.
     */
    public void updatePlayer() {
        switch (player.state) {
            default: {
                return;
            }
        }
    }

    /**
     * Moves the player up to steps times in direction dir. Before each step it checks the cell
     * under the centre of the hit box. A trigger cell starts its script only when that cell is new
     * and no script is running (scriptState 5). A blocked step makes the result false, but the
     * loop still tries the remaining steps.
     */
    public boolean walkPlayer(final int dir, final int steps) {
        player.setDirectionFromKey(dir);
        boolean moved = true;
        int i = 0;
        while (i < steps) {
            int tileIdx = getTileIndex(player.posX + player.boxX + player.boxWidth / 2, player.posY + player.boxY + player.boxHeight / 2);
            int tileType = findTileIndex(tileIdx);
            // stepping onto a trigger tile runs its script once
            if (tileType != -1 && this.lastTileIndex != tileIdx && scriptState == 5) {
                runScript(resourcePak, "/" + tileNames[tileType]);
                scriptState = 3;
            }
            this.lastTileIndex = tileIdx;
            // backDirection gets the opposite code: 2 and 4 swap, 1 and 3 swap.
            if (dir == 2) {
                player.backDirection = 4;
            }
            if (dir == 4) {
                player.backDirection = 2;
            }
            if (dir == 3) {
                player.backDirection = 1;
            }
            if (dir == 1) {
                player.backDirection = 3;
            }
            // canMoveTo tests one moveStep ahead. Only if that is clear does moveHero either
            // scroll the map or move the sprite.
            if (this.canMoveTo(player)) {
                this.moveHero(dir);
            } else {
                moved = false;
            }
            ++i;
        }
        return moved;
    }

    /**
     * Probes direction 1, which adds to y, so it asks whether there is room below the actor. On
     * success the actor's facingCode stays 1 for the fall that follows; on failure the old facing
     * is put back. Aggressive type-2 actors never fall.
     */
    private boolean tryMoveActor(final Fighter actor) {
        if (actor.type == 2 && actor.aggressive) {
            return false;
        }
        byte saved = actor.facingCode;
        actor.setFacing(1);
        if (this.canMoveTo(actor)) {
            return true;
        }
        actor.facingCode = saved;
        return false;
    }

    /**
     * Drops the actor while there is room below. The player falls through walkPlayer, so trigger
     * cells still fire; other actors move 4 steps down. With no room below, the actor lands in
     * state 0.
     */
    private boolean updateActorWalk(final Fighter actor, final int steps) {
        if (this.tryMoveActor(actor)) {
            // The player switches to the falling state unless an air attack is in progress.
            if (actor.id == 0 && !player.attacking) {
                actor.setState((byte) 2);
            }
            if (actor.id == 0) {
                this.walkPlayer(3, steps);
            } else {
                this.moveActorSteps(actor, 1, 4);
            }
            return true;
        }
        actor.setState((byte) 0);
        return false;
    }

    /**
     * Held left or right keeps steering while airborne.
     */
    private void handleHeldDirection(final int steps) {
        // Walk direction 4 goes the way facing 2 looks, so the two codes are swapped between these
        // lines.
        if (this.leftHeld) {
            this.walkPlayer(4, steps);
            player.facing = 2;
        } else if (this.rightHeld) {
            this.walkPlayer(2, steps);
            player.facing = 4;
        }
    }

    /**
     * Adds 2 each frame while below maxCharge. keyReleased reads the total and sets it back to
     * zero.
     */
    private void chargePower() {
        if (charge < maxCharge) {
            charge += 2;
        }
    }

    /**
     * Player state machine, run once per play frame: 0 standing, 1 rising, 2 falling, 3 walking, 7
     * dashing, 8 charging.
     */
    private void updateActorState(final Fighter actor) {
        switch (actor.state) {
            case 0: {
                // With no floor, a standing player starts to fall. Otherwise fallSteps is preset
                // to 10 for the next fall. A held direction then switches to walking, even over a
                // fall just chosen; state 3 checks the floor again on the next frame.
                if (this.tryMoveActor(actor)) {
                    actor.setState((byte) 2);
                } else {
                    actor.fallSteps = 10;
                }
                if (this.leftHeld || this.rightHeld) {
                    actor.setState((byte) 3);
                }
                break;
            }
            case 1: {
                // The player rises jumpStep per frame until jumpHeight reaches maxJumpHeight, then
                // switches to state 2. Held keys add two steps of sideways control.
                if (actor.jumpHeight < actor.maxJumpHeight) {
                    // For example, jumpStep 4 with maxJumpHeight 40 gives 10 frames of rising
                    // before the fall begins.
                    this.walkPlayer(1, actor.jumpStep);
                    actor.jumpHeight += actor.jumpStep;
                } else {
                    actor.setState((byte) 2);
                    actor.fallSteps = 10;
                }
                this.handleHeldDirection(actor.steerSteps + 2);
                break;
            }
            case 2: {
                // The step count per frame grows by one each frame up to maxFallSteps - 1.
                if (actor.fallSteps < actor.maxFallSteps - 1) {
                    ++actor.fallSteps;
                }
                // falling below the map costs a life and respawns the player
                if (actor.posY + actor.frameHeight >= 130) {
                    // The player respawns at column 51, row 1 when past x 850, and otherwise at
                    // column 3, row 1. Losing the last life switches to the game-over screen.
                    if (actor.posX > 850) {
                        this.scrollByTiles(51, 1);
                    } else {
                        this.scrollByTiles(3, 1);
                    }
                    actor.lives--;
                    actor.hp = actor.maxHp;
                    displayedHp = 100;
                    if (actor.lives <= 0) {
                        state = 102;
                    }
                } else if (!this.updateActorWalk(actor, actor.fallSteps)) {
                    // Landing ends the air attack and resets the effect.
                    actor.resetEffect();
                    player.attacking = false;
                }
                this.handleHeldDirection(actor.steerSteps);
                break;
            }
            case 3: {
                if (this.tryMoveActor(actor)) {
                    actor.setState((byte) 2);
                    break;
                }
                if (!this.leftHeld && !this.rightHeld) {
                    actor.setState((byte) 0);
                }
                this.handleHeldDirection(actor.steerSteps);
                break;
            }
            case 7: {
                // A dash keeps going only while its steps are not blocked and a direction is held.
                // Running out of floor turns it into a fall.
                if (this.tryMoveActor(actor)) {
                    actor.setState((byte) 2);
                    break;
                }
                boolean moved;
                if (player.facing == 2) {
                    moved = this.walkPlayer(4, actor.dashSteps);
                } else {
                    moved = this.walkPlayer(2, actor.dashSteps);
                }
                if (moved && (this.leftHeld || this.rightHeld)) {
                    break;
                }
                actor.setState((byte) 0);
                break;
            }
            case 8: {
                // Releasing '*' clears charging in keyReleased, which moves the player on to state
                // 13.
                if (!charging) {
                    actor.setState((byte) 13);
                }
                break;
            }
        }
    }

    /**
     * Only on-screen enemies are updated (see run). State 3 chases or patrols, walkSteps at a
     * time.
     */
    public void updateEnemy(final Fighter enemy) {
        // An enemy in state 0 always ends the frame in state 3. The fall chosen just before is
        // overwritten, and state 3's own floor check moves it to falling on the next frame.
        switch (enemy.state) {
            case 0: {
                if (this.tryMoveActor(enemy)) {
                    enemy.setState((byte) 2);
                } else {
                    enemy.fallSteps = 10;
                }
                enemy.setState((byte) 3);
                break;
            }
            case 2: {
                this.updateActorWalk(enemy, enemy.maxFallSteps);
                break;
            }
            case 3: {
                if (this.tryMoveActor(enemy)) {
                    enemy.setState((byte) 2);
                    break;
                }
                // Chasing starts within chaseRange pixels horizontally. Type 1 must also be within
                // 10 pixels vertically, and type 2 chases at any height unless its kind is 3.
                if (Math.abs(player.screenX - enemy.screenX) < enemy.chaseRange && ((enemy.screenY > player.screenY - 10 && enemy.screenY < player.screenY + 10 && enemy.type == 1) || (enemy.type == 2 && enemy.kind != 3))) {
                    if (player.screenX - enemy.screenX > 0) {
                        enemy.facingCode = 4;
                        enemy.facing = 4;
                    } else {
                        enemy.facingCode = 2;
                        enemy.facing = 2;
                    }
                    // Within 30 + heavyDamage pixels of a living player the enemy stands still and
                    // attacks on schedule. Farther away it walks toward the player 3 steps per
                    // frame.
                    if (Math.abs(player.screenX - enemy.screenX) < 30 + enemy.heavyDamage && player.hp > 0 && enemy.visible) {
                        enemy.walkSteps = 0;
                        // This attacks every (100 - attackRate) frames, e.g. attackRate 70 gives
                        // every 30 frames, 3 s. attackRate must stay below 100 for the modulus to
                        // be positive.
                        if (this.frameCounter % (100 - enemy.attackRate) == 0) {
                            enemy.setState((byte) 5);
                        }
                    } else {
                        enemy.walkSteps = 3;
                    }
                } else {
                    // When not chasing, the enemy patrols 2 steps per frame and turns around on
                    // frame 14 of every 15.
                    enemy.walkSteps = 2;
                    if (this.frameCounter % 15 == 14) {
                        this.turnActor(enemy);
                    }
                }
                // turn around at ledges
                if (enemy.facing == 2 && enemy.type == 1) {
                    // The probe point is 15 pixels below the feet at the left edge. Facing 4, it
                    // also checks the next one or two cells to the right in row-major order, so
                    // the enemy turns when there is open space below where it would step.
                    if (isPassable(getTileIndex(enemy.posX, enemy.posY + enemy.frameHeight + 15))) {
                        this.turnActor(enemy);
                    }
                } else if (enemy.facing == 4 && enemy.type == 1 && (isPassable(getTileIndex(enemy.posX, enemy.posY + enemy.frameHeight + 15) + 1) || isPassable(getTileIndex(enemy.posX, enemy.posY + enemy.frameHeight + 15) + 2))) {
                    this.turnActor(enemy);
                }
                // Walks in the facing direction; canMoveTo stops each step that is blocked.
                this.moveActorSteps(enemy, enemy.facingCode, enemy.walkSteps);
                break;
            }
        }
    }

    private void turnActor(final Fighter enemy) {
        if (enemy.facing == 4) {
            enemy.facingCode = 2;
            enemy.facing = 2;
        } else {
            enemy.facingCode = 4;
            enemy.facing = 4;
        }
    }

    /**
     * Applies a player attack box, given in screen coordinates, to every living actor from the
     * last slot down to slot 1. The overlap test is: x in (screenX - width, screenX + frameWidth)
     * and y in (screenY - height, screenY + frameHeight). The two facing branches differ only in
     * where a drop appears, 10 pixels right or left of the enemy.
     */
    public static void hitEnemies(final int x, final int y, final int width, final int height) {
        int i = actorCount - 1;
        while (i > 0) {
            Fighter hitTarget = actors[i];

            if (hitTarget.hp > 0) {
                if (player.facing == 4) {
                    if (x > hitTarget.screenX - width && x < hitTarget.screenX + hitTarget.frameWidth && y > hitTarget.screenY - height && y < hitTarget.screenY + hitTarget.frameHeight) {
                        hitTarget.flashShown = true;
                        // In state 4, heavyDamage or damage serve as the melee damage. The spin in
                        // state 6 deals 3, and an active wave deals stats[level - 1].
                        if (player.state == 4) {
                            if (player.attackKind == 2) {
                                hitTarget.hp -= player.heavyDamage;
                            } else {
                                hitTarget.hp -= player.damage;
                            }
                            // Melee hits refill 2 energy while below 12 per heart. For example,
                            // with 2 hearts the refill stops once maxCharge reaches 24.
                            if (maxCharge < 12 * heartCount) {
                                maxCharge += 2;
                            }
                        } else if (player.state == 6) {
                            hitTarget.hp -= 3;
                        } else if (attackTimer > 0) {
                            hitTarget.hp -= player.stats[attackLevel - 1];
                            if (attackLevel == 1) {
                                // A level-1 wave ends at its first hit. Higher levels go on
                                // through further enemies.
                                attackTimer = 0;
                            }
                        } else {
                            hitTarget.hp -= player.damage;
                            if (maxCharge < 12 * heartCount) {
                                maxCharge += 2;
                            }
                        }
                        if (player.state == 7) {
                            player.setState((byte) 0);
                        }
                        if (hitTarget.hp <= 0) {
                            // defeated enemies may drop an item
                            if (hitTarget.kind <= 6 && hitTarget.type == 1) {
                                // nextInt can be negative, so the remainder runs from -4 to 4, and
                                // only 0 drops an item, about one kill in five. The second draw
                                // runs from -9 to 9: the 15 values below 6 give kind 2, 6 gives
                                // kind 3, and 7 to 9 give kind 1.
                                if (random.nextInt() % 5 == 0) {
                                    showBurst = true;
                                    burstX = hitTarget.posX + 10;
                                    burstY = hitTarget.posY + hitTarget.frameHeight - (hitTarget.posY / 3);
                                    final int randomValue = random.nextInt() % 10;
                                    if (randomValue < 6) {
                                        burstKind = 2;
                                    } else if (randomValue == 6) {
                                        burstKind = 3;
                                    } else {
                                        burstKind = 1;
                                    }
                                }
                            } else if (hitTarget.kind == 7 || hitTarget.kind == 8) {
                                showBurst = true;
                                burstX = hitTarget.posX;
                                burstY = hitTarget.posY + hitTarget.frameHeight - 35;
                                if (hitTarget.kind == 8) {
                                    burstY += 20;
                                }
                                burstKind = 0;
                            }
                            hitTarget.setState((byte) 9);
                        } else {
                            // Hits less than 700 ms apart build up comboHits; a longer gap starts
                            // over at 0.
                            if (System.currentTimeMillis() - lastHitTime < 700L) {
                                ++comboHits;
                            } else {
                                comboHits = 0;
                            }
                            lastHitTime = System.currentTimeMillis();
                            hitTarget.setState((byte) 10);
                        }
                    }
                } else if (x > hitTarget.screenX - width && x < hitTarget.screenX + hitTarget.frameWidth && y > hitTarget.screenY - height && y < hitTarget.screenY + hitTarget.frameHeight) {
                    hitTarget.flashShown = true;
                    if (player.state == 4) {
                        if (player.attackKind == 2) {
                            hitTarget.hp -= player.heavyDamage;
                        } else {
                            hitTarget.hp -= player.damage;
                        }
                        if (maxCharge < 12 * heartCount) {
                            maxCharge += 2;
                        }
                    } else if (player.state == 6) {
                        hitTarget.hp -= 3;
                    } else if (attackTimer > 0) {
                        hitTarget.hp -= player.stats[attackLevel - 1];
                        if (attackLevel == 1) {
                            attackTimer = 0;
                        }
                    } else {
                        hitTarget.hp -= player.damage;
                        if (maxCharge < 12 * heartCount) {
                            maxCharge += 2;
                        }
                    }
                    if (player.state == 7) {
                        player.setState((byte) 0);
                    }
                    if (hitTarget.hp <= 0) {
                        if (hitTarget.kind <= 6 && hitTarget.type == 1) {
                            if (random.nextInt() % 5 == 0) {
                                showBurst = true;
                                burstX = hitTarget.posX - 10;
                                burstY = hitTarget.posY + hitTarget.frameHeight - (hitTarget.posY / 3);
                                final int randomValue2 = random.nextInt() % 10;
                                if (randomValue2 < 6) {
                                    burstKind = 2;
                                } else if (randomValue2 == 6) {
                                    burstKind = 3;
                                } else {
                                    burstKind = 1;
                                }
                            }
                        } else if (hitTarget.kind == 7 || hitTarget.kind == 8) {
                            showBurst = true;
                            burstX = hitTarget.posX;
                            burstY = hitTarget.posY + hitTarget.frameHeight - 35;
                            if (hitTarget.kind == 8) {
                                burstY += 20;
                            }
                            burstKind = 0;
                        }
                        hitTarget.setState((byte) 9);
                    } else {
                        if (System.currentTimeMillis() - lastHitTime < 700L) {
                            ++comboHits;
                        } else {
                            comboHits = 0;
                        }
                        lastHitTime = System.currentTimeMillis();
                        hitTarget.setState((byte) 10);
                    }
                }
            }
            // Also clears the combo once 700 ms pass with no hit. This check runs once for every
            // actor slot visited.
            if (System.currentTimeMillis() - lastHitTime > 700L) {
                comboHits = 0;
            }
            --i;
        }
    }

    /**
     * With damage 0 the box is an item: if it overlaps the 25 pixels on the player's facing side,
     * the burstKind effect is applied, hp is capped at maxHp and the drop is removed. Otherwise
     * the box is an enemy hit against a 24x24 area. It applies only while canDamage is set and the
     * player is alive. The result tells whether anything was applied.
     */
    public static boolean applyHit(final int x, final int y, final int width, final int height, final int damage) {
        // damage 0 means an item pickup
        if (damage == 0) {
            if (player.facing == 4) {
                if (x <= player.screenX - width || x >= player.screenX + 25 || y >= player.screenY + player.frameHeight || y <= player.screenY - height) {
                    return false;
                }
                if (burstKind == 2) {
                    player.hp += 20;
                } else if (burstKind == 1) {
                    player.hp += 50;
                } else if (burstKind == 3) {
                    if (player.lives < 7) {
                        player.lives++;
                    } else {
                        player.lives = 7;
                    }
                } else if (heartCount < 3) {
                    // Kind 0 adds a HUD heart up to 3, which raises the melee energy cap by 12.
                    ++heartCount;
                }
                if (player.hp > player.maxHp) {
                    player.hp = player.maxHp;
                }
                // The HUD jumps straight to the healed value instead of sliding toward it.
                displayedHp = player.hp;
                showBurst = false;
                return true;
            } else {
                if (x <= player.screenX + player.frameWidth - 25 - width || x >= player.screenX + player.frameWidth || y >= player.screenY + player.frameHeight || y <= player.screenY - height) {
                    return false;
                }
                if (burstKind == 2) {
                    player.hp += 20;
                } else if (burstKind == 1) {
                    player.hp += 50;
                } else if (burstKind == 3) {
                    if (player.lives < 7) {
                        player.lives++;
                    } else {
                        player.lives = 7;
                    }
                } else if (heartCount < 3) {
                    ++heartCount;
                }
                if (player.hp > player.maxHp) {
                    player.hp = player.maxHp;
                }
                displayedHp = player.hp;
                showBurst = false;
                return true;
            }
        } else if (canDamage && player.hp > 0) {
            if (player.facing == 4) {
                if (x <= player.screenX - width || x >= player.screenX + 24 || y >= player.screenY + 24 || y <= player.screenY - height) {
                    return false;
                }
                // A hit starts 20 frames of flicker. Paint counts it down and only then allows
                // damage again, so the player cannot be hit twice in a row.
                canDamage = false;
                invulnTimer = 20;
                player.flashShown = true;
                // reversed records which side the hit came from: it is false when the box centre
                // is right of the player's centre.
                if (x + width / 2 > player.screenX + player.frameWidth / 2) {
                    player.reversed = false;
                } else {
                    player.reversed = true;
                }
                player.hp -= damage;
                if (player.hp <= 0) {
                    player.setState((byte) 9);
                } else {
                    player.setState((byte) 10);
                }
                // Being hit also cancels charging, throwing away any gathered charge.
                charge = 0;
                charging = false;
                return true;
            } else {
                if (x <= player.screenX + player.frameWidth - 24 - width || x >= player.screenX + player.frameWidth || y >= player.screenY + 24 || y <= player.screenY - height) {
                    return false;
                }
                canDamage = false;
                invulnTimer = 20;
                player.flashShown = true;
                if (x + width / 2 > player.screenX + player.frameWidth / 2) {
                    player.reversed = false;
                } else {
                    player.reversed = true;
                }
                player.hp -= damage;
                if (player.hp <= 0) {
                    player.setState((byte) 9);
                } else {
                    player.setState((byte) 10);
                }
                charge = 0;
                charging = false;
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Draws the optional border centred on the real canvas, then shifts the origin so the 128x128
     * game area sits in the middle. For example, a 176x208 canvas gives a shift of (24, 40). The
     * clip keeps drawing inside the square.
     */
    @Override
    protected void paint(final Graphics g) {
        if (frameBorderImage != null) {
            g.drawImage(frameBorderImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
        }
        g.translate(this.getWidth() / 2 - 64, this.getHeight() / 2 - 64);
        g.setClip(0, 0, 128, 128);
        g.setFont(smallFont);
        g.setColor(185, 89, 10);
        switch (state) {
            // Play and the pause overlay share this scene, drawn back to front: sky, overlays,
            // tile layer 0, actors, lives, item drop, waves, tile layer 1, HUD, pause menu, stage
            // title and the level-3 flash.
            case 11:
            case 18: {
                int shakeY = 0;
                int shakeX = 0;
                // Tiles and actors are drawn only once a map has been loaded and given non-zero
                // tile sizes.
                if (tileWidth != 0 && tileHeight != 0 && state != 13) {
                    // sky gradient
                    if (this.backgroundStyle == 0) {
                        int r = 40;
                        int ggg = 113;
                        int b = 147;
                        // Displays with 4096 colours get one flat fill. Others get 35 bands of 128
                        // / 30 = 4 pixels each, starting from (39, 112, 146) and losing 1 per
                        // channel per band.
                        if (MainMidlet.display.numColors() == 4096) {
                            g.setColor(r, ggg, b);
                            g.fillRect(0, 0, screenWidth2, 170);
                        } else {
                            final int stepY = screenHeight2 / 30;
                            int paintY = 0;
                            while (paintY < 35) {
                                --r;
                                --ggg;
                                --b;
                                g.setColor(r, ggg, b);
                                g.fillRect(0, paintY * stepY, screenWidth2, stepY);
                                ++paintY;
                            }
                        }
                    } else {
                        int r = 60;
                        int ggg = 150;
                        int b = 200;
                        // The bright style adds 2 per channel per band, held at 255, starting from
                        // (62, 152, 202).
                        if (MainMidlet.display.numColors() == 4096) {
                            g.setColor(r, ggg, b);
                            g.fillRect(0, 0, screenWidth2, 170);
                        } else {
                            final int stepY = screenHeight2 / 30;
                            int paintY = 0;
                            while (paintY < 35) {
                                r += 2;
                                ggg += 2;
                                b += 2;
                                if (r > 255) {
                                    r = 255;
                                }
                                if (ggg > 255) {
                                    ggg = 255;
                                }
                                if (b > 255) {
                                    b = 255;
                                }
                                g.setColor(r, ggg, b);
                                g.fillRect(0, paintY * stepY, screenWidth2, stepY);
                                ++paintY;
                            }
                        }
                    }
                    int oi = 0;
                    while (oi < this.overlayCount) {
                        drawImageAt(g, this.overlayImages[oi], overlayXs[oi] + this.mapShiftX, overlayYs[oi]);
                        ++oi;
                    }
                    // screen shake
                    if (this.flashTimer > 0) {
                        // Shake is up to 3 pixels, falling to 2 and 1 over the last frames. The
                        // remainder of nextInt can be negative, so the offset moves both ways.
                        int amp = 3;
                        if (this.flashTimer < 3) {
                            amp = this.flashTimer;
                        }
                        shakeX = random.nextInt() % amp;
                        shakeY = random.nextInt() % amp;
                        --this.flashTimer;
                    }
                    int row = this.getFirstVisibleRow();
                    while (row < this.getFirstVisibleRow() + this.getVisibleRows()) {
                        int col = this.getFirstVisibleCol();
                        while (col < this.getFirstVisibleCol() + this.getVisibleCols()) {
                            // Layer 0 is the background behind actors. Cells outside the map are
                            // skipped, since the visible counts can run one past the edge.
                            if (row < mapRows && col < mapCols && row >= 0 && col >= 0 && this.getTileAt(col, row, 0) != 0) {
                                drawImageAt(g, this.tileImages[this.getTileAt(col, row, 0) - 1], col * tileWidth + this.mapOffsetX + shakeX, row * tileHeight + this.mapOffsetY + shakeY);
                            }
                            ++col;
                        }
                        ++row;
                    }
                    // The player flickers by toggling visibility each frame. When the timer ends,
                    // damage is allowed again unless the player is in state 13.
                    if (invulnTimer > 0) {
                        player.visible = !player.visible;
                        --invulnTimer;
                    } else if (player.state != 13) {
                        canDamage = true;
                        player.visible = true;
                    }
                    if (respawnRequested) {
                        if (player.posX > 850) {
                            this.scrollByTiles(51, 1);
                        } else {
                            this.scrollByTiles(3, 1);
                        }
                        displayedHp = 100;
                        invulnTimer = 20;
                        player.visible = true;
                        respawnRequested = false;
                    }
                    // Drawn from the last slot to the first, so the player in slot 0 ends up on
                    // top. Enemy health bars are 28 pixels scaled by hp / maxHp; for example, 5 of
                    // 10 gives 14 pixels.
                    int actorIndex = actorCount - 1;
                    while (actorIndex >= 0) {
                        Fighter actor = actors[actorIndex];
                        if (this.isOnScreen(actor)) {
                            actor.draw(g, this.mapOffsetX, this.mapOffsetY);
                            if (actor.id != 0 && actor.state != 12) {
                                g.setColor(0);
                                g.drawRect(actor.screenX + (actor.frameWidth - 28) / 2, actor.screenY - 7, 29, 5);
                                g.setColor(255, 0, 0);
                                g.fillRect(actor.screenX + 1 + (actor.frameWidth - 28) / 2, actor.screenY - 6, 28, 4);
                                g.setColor(255, 255, 0);
                                g.fillRect(actor.screenX + 1 + (actor.frameWidth - 28) / 2, actor.screenY - 6, 28 * actor.hp / actor.maxHp, 4);
                            }
                        } else if (actor.id == 0) {
                            actor.draw(g, this.mapOffsetX, this.mapOffsetY);
                        }
                        // Enemies that fall below y 130 are removed. Removal shifts higher slots
                        // down, but those slots have already been visited in this downward loop,
                        // so none is skipped.
                        if (actor.posY + actor.frameHeight >= 130 && actorIndex != 0) {
                            actor.hp = 0;
                            actor.visible = false;
                            removeActor(actor.id);
                        }
                        if (actor.type == 2 && actor.hp <= 0) {
                            actor.aggressive = false;
                        }
                        --actorIndex;
                    }
                }
                g.drawImage(this.iconFrames[3], 81, 3, 0);
                g.setColor(16711680);
                g.drawString("X", 101, 5, 0);
                // Shows spare lives (lives - 1), with two digits up to 99. For example, lives 15
                // gives 14: "4" at x 111 and "1" at x 100.
                if (player.lives <= 10) {
                    g.drawString("" + (player.lives - 1), 111, 5, 0);
                } else if (player.lives < 100) {
                    g.drawString("" + (player.lives - 1) % 10, 111, 5, 0);
                    g.drawString("" + (player.lives - 1) / 10, 100, 5, 0);
                }
                if (showBurst) {
                    // The drop is drawn each frame and offered to applyHit as a 13x13 pickup box,
                    // so walking into it collects it.
                    drawRotatedImage(g, this.iconFrames[burstKind], burstX + this.mapOffsetX, burstY, 0);
                    applyHit(burstX + this.mapOffsetX + 1, burstY + 1, 13, 13, 0);
                }
                if (attackTimer > 0) {
                    // A level-2 beam is drawn as 8-pixel segments between origin and head, two
                    // images 12 pixels apart per segment, with the frame alternating as the beam
                    // grows. For example, a length of 48 gives 6 segments using frame 0. Its hit
                    // box covers the whole length plus 12, and is 10 pixels high.
                    if (attackLevel == 2) {
                        if (this.attackDir == 4) {
                            int offsetX = 0;
                            while (offsetX < (this.attackX - this.attackOriginX) / 8) {
                                drawImageAt(g, this.blastFrames[(this.attackX - this.attackOriginX) / 8 % 2], this.attackOriginX + this.mapOffsetX + 8 * offsetX, this.attackY + this.mapOffsetY + 4);
                                drawImageAt(g, this.blastFrames[(this.attackX - this.attackOriginX) / 8 % 2], this.attackOriginX + this.mapOffsetX + 8 * offsetX + 12, this.attackY + this.mapOffsetY + 4);
                                ++offsetX;
                            }
                            drawImageAt(g, this.blastHeadFrames[0], this.attackOriginX + this.mapOffsetX, this.attackY + this.mapOffsetY);
                            drawImageAt(g, this.blastHeadFrames[1], this.attackX + this.mapOffsetX, this.attackY + this.mapOffsetY);
                            hitEnemies(this.attackOriginX + this.mapOffsetX, this.attackY + this.mapOffsetY + 4, this.attackX - this.attackOriginX + 12, 10);
                        } else {
                            int offsetX = 0;
                            while (offsetX < (this.attackOriginX - this.attackX) / 8) {
                                drawRotatedImage(g, this.blastFrames[(this.attackOriginX - this.attackX) / 8 % 2], this.attackOriginX + this.mapOffsetX - 8 * offsetX, this.attackY + this.mapOffsetY + 4, Sprite.TRANS_MIRROR);
                                drawRotatedImage(g, this.blastFrames[(this.attackOriginX - this.attackX) / 8 % 2], this.attackOriginX + this.mapOffsetX - 8 * offsetX - 12, this.attackY + this.mapOffsetY + 4, Sprite.TRANS_MIRROR);
                                ++offsetX;
                            }
                            drawRotatedImage(g, this.blastHeadFrames[0], this.attackOriginX + this.mapOffsetX, this.attackY + this.mapOffsetY, Sprite.TRANS_MIRROR);
                            drawRotatedImage(g, this.blastHeadFrames[1], this.attackX + this.mapOffsetX, this.attackY + this.mapOffsetY, Sprite.TRANS_MIRROR);
                            hitEnemies(this.attackX + this.mapOffsetX, this.attackY + this.mapOffsetY + 4, this.attackOriginX - this.attackX + 12, 10);
                        }
                    } else if (attackLevel == 1) {
                        // A level-1 wave is one image with a 24x11 hit box.
                        if (this.attackDir == 4) {
                            drawImageAt(g, this.blastImage, this.attackX + this.mapOffsetX, this.attackY + this.mapOffsetY);
                            hitEnemies(this.attackX + this.mapOffsetX, this.attackY + this.mapOffsetY, 24, 11);
                        } else {
                            drawRotatedImage(g, this.blastImage, this.attackX + this.mapOffsetX, this.attackY + this.mapOffsetY, Sprite.TRANS_MIRROR);
                            hitEnemies(this.attackX + this.mapOffsetX, this.attackY + this.mapOffsetY, 24, 11);
                        }
                    }
                }
                // Layer 1 is the foreground, drawn over actors and waves.
                int row = this.getFirstVisibleRow();
                while (row < this.getFirstVisibleRow() + this.getVisibleRows()) {
                    int col = this.getFirstVisibleCol();
                    while (col < this.getFirstVisibleCol() + this.getVisibleCols()) {
                        if (row < mapRows && col < mapCols && row >= 0 && col >= 0 && this.getTileAt(col, row, 1) != 0) {
                            drawImageAt(g, this.tileImages[this.getTileAt(col, row, 1) - 1], col * tileWidth + this.mapOffsetX + shakeX, row * tileHeight + this.mapOffsetY + shakeY);
                        }
                        ++col;
                    }
                    ++row;
                }
                drawImageAt(g, this.iconFrames[3], 0, 5);
                g.setColor(0);
                g.drawRect(16, 10, 48, 5);
                g.setColor(255, 220, 0);
                g.fillRect(17, 11, 47, 4);
                // The HUD value slides toward hp 2 per frame. The red part grows from the right:
                // with maxHp 100 and a shown value of 60, it is 47 * 40 / 100 = 18 pixels wide,
                // starting at x 46.
                if (displayedHp > player.hp) {
                    displayedHp -= 2;
                }
                g.setColor(150, 0, 0);
                if (displayedHp >= 0) {
                    g.fillRect(64 - 47 * (player.maxHp - displayedHp) / 100, 11, 47 * (player.maxHp - displayedHp) / 100, 4);
                } else {
                    g.fillRect(17, 11, 47, 4);
                }
                // The energy bar gets one extra segment per heart. The yellow line is maxCharge
                // pixels long, and the red line over it is the current charge.
                drawImageAt(g, this.hudBar, 3, screenHeight2 - this.hudBar.getHeight() - 5);
                if (heartCount == 2) {
                    drawImageAt(g, this.hudItem, this.hudBar.getWidth() - 2 + 5, screenHeight2 - this.hudBar.getHeight() - 5 + 3);
                    drawImageAt(g, this.hudBarEnd, this.hudBar.getWidth() - 2 + this.hudItem.getWidth() + 5, screenHeight2 - this.hudBar.getHeight() - 5 + 3);
                }
                if (heartCount == 3) {
                    drawImageAt(g, this.hudItem, this.hudBar.getWidth() - 2 + 5, screenHeight2 - this.hudBar.getHeight() - 5 + 3);
                    drawImageAt(g, this.hudItem, this.hudBar.getWidth() - 2 + this.hudItem.getWidth() + 5, screenHeight2 - this.hudBar.getHeight() - 5 + 3);
                    drawImageAt(g, this.hudBarEnd, this.hudBar.getWidth() - 2 + this.hudItem.getWidth() * 2 + 5, screenHeight2 - this.hudBar.getHeight() - 5 + 3);
                } else if (heartCount == 1) {
                    drawImageAt(g, this.hudBarEnd, this.hudBar.getWidth() - 2 + 5, screenHeight2 - this.hudBar.getHeight() - 5 + 3);
                }
                g.setColor(255, 255, 0);
                g.fillRect(12, screenHeight2 - this.hudBar.getHeight() + 1, maxCharge, 1);
                g.setColor(255, 0, 0);
                g.fillRect(12, screenHeight2 - this.hudBar.getHeight() + 1, charge, 1);
                if (this.menuOverlay != null) {
                    this.menuOverlay.paint(g);
                }
                // The stage title shows for the first 40 frames after showStageTitle, about four
                // seconds.
                if (frameTick < 40 && this.stageTitle != null) {
                    g.setFont(largeFont);
                    drawOutlinedText(g, this.stageTitle, screenWidth2 - measureText(this.stageTitle, largeFont) - 3, screenHeight2 - 24, 16777215, 10044416);
                }
                // A level-3 wave flashes the whole screen red and white while attackTimer is above
                // 6, right after firing.
                if (attackLevel == 3 && attackTimer > 6) {
                    if (frameTick % 2 == 0) {
                        g.setColor(255, 0, 0);
                    } else {
                        g.setColor(255, 255, 255);
                    }
                    g.fillRect(0, 0, this.getWidth(), this.getHeight());
                }
                if (attackTimer > 0 && attackLevel == 3) {
                    // The level-3 image is loaded on demand from commonPak and released below once
                    // no level-3 wave is active.
                    if (this.blast3Image == null) {
                        this.blast3Image = commonPak.getImage("/blast3_1.png");
                    }
                    if (attackLevel == 3) {
                        if (this.attackDir == 4) {
                            drawImageAt(g, this.blast3Image, this.attackX + this.mapOffsetX, this.attackY + this.mapOffsetY);
                            hitEnemies(this.attackX + this.mapOffsetX + 22, this.attackY + this.mapOffsetY, 25, 20);
                            break;
                        }
                        drawRotatedImage(g, this.blast3Image, this.attackX + this.mapOffsetX, this.attackY + this.mapOffsetY, Sprite.TRANS_MIRROR);
                        hitEnemies(this.attackX + this.mapOffsetX, this.attackY + this.mapOffsetY, 25, 20);
                    }
                    break;
                }
                this.blast3Image = null;
                break;
            }
            case 13: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth2, screenHeight2);
                g.setColor(16777215);
                g.drawString("加载中...", 5, 5, Graphics.TOP | Graphics.LEFT);
                // The bar is 110 pixels scaled by lineIndex / loadTotal. For example, 20 of 40
                // lines gives 55 pixels. It is drawn only when more than 5 lines are counted, and
                // repaint keeps the screen refreshing while loading runs.
                if (this.loadTotal <= 0) {
                    return;
                }
                g.drawRect(8, 100, 112, 10);
                g.setColor(255, 0, 0);
                this.loadBarWidth = lineIndex * 110 / this.loadTotal;
                if (this.loadBarWidth > 110) {
                    this.loadBarWidth = 110;
                }
                if (this.loadTotal > 5) {
                    g.fillRect(9, 101, this.loadBarWidth, 9);
                    g.drawImage(this.loadingFrames[lineIndex % 3], this.loadBarWidth - 4, 70, 0);
                }
                this.repaint();
                break;
            }
            case 15: {
                // The negative int is an ARGB colour, and fillRectColor draws it with alpha, so
                // the scene below shows through. Lines are centred and spaced 15 pixels apart.
                fillRectColor(g, -1610547456, 0, 0, screenWidth2, screenHeight2);
                g.setFont(smallFont);
                int line = 0;
                while (line < this.wrappedLines.length) {
                    drawOutlinedText(g, this.wrappedLines[line], (screenWidth2 - smallFont.stringWidth(this.wrappedLines[line])) / 2 + 0, 5 + line * 15, 16776960, 0);
                    ++line;
                }
                break;
            }
            case 100: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth2, screenHeight2);
                if (this.titleImage != null) {
                    g.drawImage(this.titleImage, (screenWidth2 - this.titleImage.getWidth()) / 2, (screenHeight2 - this.titleImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            case 101: {
                // Only the currently selected menu entry is drawn, as outlined text over the
                // background.
                g.drawImage(this.menuBackground, (screenWidth2 - this.menuBackground.getWidth()) / 2, (screenHeight2 - this.menuBackground.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                drawOutlinedText(g, mainMenuItems[this.mainMenu.getSelectedIndex()], (screenWidth2 - measureText(mainMenuItems[this.mainMenu.getSelectedIndex()], smallFont)) / 2, 81, 0, 16777215);
                break;
            }
            case 102: {
                g.setColor(0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                drawRotatedImage(g, this.gameOverImage, 29, 40, 0);
                g.setColor(255, 255, 255);
                g.drawString("按右软键返回!", 28, 90, 0);
                break;
            }
            case 103: {
                fillRectColor(g, -1862270977, 0, 0, this.getWidth(), this.getHeight());
                g.setColor(255, 0, 0);
                final String dieText = "悟空打败太上老君";
                g.drawString(dieText, (screenWidth2 - measureText(dieText, smallFont)) / 2, 10, 0);
                final String dieText2 = "，欢喜中回去做他";
                g.drawString(dieText2, (screenWidth2 - measureText(dieText2, smallFont)) / 2, 30, 0);
                final String dieText3 = "的“齐天大圣”了";
                g.drawString(dieText3, (screenWidth2 - measureText(dieText3, smallFont)) / 2, 50, 0);
                final String dieText4 = "敬请期待";
                g.drawString(dieText4, (screenWidth2 - measureText(dieText4, smallFont)) / 2, 80, 0);
                final String dieText5 = "《幻想西游II》";
                g.drawString(dieText5, (screenWidth2 - measureText(dieText5, smallFont)) / 2, 100, 0);
                break;
            }
            case 105:
            case 106: {
                g.setColor(16777215);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                g.setColor(0);
                g.drawString("        悟空学艺归来，", 10, 0 + scrollY, 0);
                g.drawString("却发现花果山已经", 0, 16 + scrollY, 0);
                g.drawString("成为别人的洞府，", 0, 32 + scrollY, 0);
                g.drawString("顿时勃然大怒，", 0, 48 + scrollY, 0);
                g.drawString("一路打杀而去。", 0, 64 + scrollY, 0);
                g.drawString("          - 按键说明 - ", 0, 90 + scrollY, 0);
                g.drawString("上键(2键):跳跃", 0, 106 + scrollY, 0);
                g.drawString("左右键(4,6键):行走", 0, 122 + scrollY, 0);
                g.drawString("下/8键:旋转金箍棒", 0, 138 + scrollY, 0);
                g.drawString("5键:攻击敌人", 0, 154 + scrollY, 0);
                g.drawString("*键:聚能量,冲击波", 0, 170 + scrollY, 0);
                g.drawString("左软键:确定,菜单", 0, 186 + scrollY, 0);
                g.drawString("右软键:返回", 5, 202 + scrollY, 0);
                break;
            }
            case 107: {
                g.setColor(16777215);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                g.setColor(0);
                g.drawString("版本号：1.0.0 ", 5, 1, 0);
                break;
            }
            case 108: {
                // Shows the save notice for saveMessageTimer frames and then goes back to play.
                if (this.saveMessageTimer > 0) {
                    g.setColor(16777215);
                    g.fillRoundRect(23, 40, 80, 20, 15, 15);
                    g.setColor(16711680);
                    g.drawRoundRect(23, 40, 80, 20, 15, 15);
                    g.drawString("保存成功", 33, 40, 0);
                    --this.saveMessageTimer;
                    break;
                }
                state = 11;
                break;
            }
            case 109: {
                if (this.purchaseMenu != null) {
                    this.purchaseMenu.paint(g);
                }
                break;
            }
            case 110: {
                if (this.gameOverMenu != null) {
                    this.gameOverMenu.paint(g);
                }
                break;
            }
        }
    }

    /**
     * Checks whether f can move one moveStep in its facingCode direction: 1 down, 2 left, 3 up, 4
     * right. The first test looks at the player, not f, so while the player is within frameWidth
     * of the right screen edge and faces 4, every call returns false.
     */
    public boolean canMoveTo(final Fighter f) {
        boolean passable = false;
        if (player.screenX > screenWidth2 - player.frameWidth && player.facing == 4) {
            return false;
        }
        lastCheckedTile = -1;
        blockedFlag = false;
        int tileIndex = 0;
        int cx = f.posX + f.boxX;
        int cy = f.posY + f.boxY;
        int nextX = f.posX;
        int nextY = f.posY;
        switch (f.facingCode) {
            case 1: {
                cy += f.moveStep;
                nextY += f.moveStep;
                break;
            }
            case 2: {
                cx -= f.moveStep;
                nextX -= f.moveStep;
                break;
            }
            case 3: {
                cy -= f.moveStep;
                nextY -= f.moveStep;
                break;
            }
            case 4: {
                cx += f.moveStep;
                nextX += f.moveStep;
                break;
            }
        }
        // The whole frame must stay inside the map. For example, a 60-column map with 16-pixel
        // tiles is 960 wide, so nextX + frameWidth must stay below 960.
        if (nextX < 0 || nextY < 0 || nextX + f.frameWidth >= mapCols * tileWidth || nextY + f.frameHeight >= mapRows * tileHeight) {
            if (f.id == 0) {
                lastBlockedIndex = -1;
            }
            return false;
        }
        // probe the centre, edges and corners of the hit box
        tileIndex = getTileIndex(cx + f.boxWidth / 2, cy);
        lastCheckedTile = tileIndex;
        passable = isPassable(tileIndex);
        if (!passable) {
            blockedFlag = true;
            return false;
        }
        tileIndex = getTileIndex(cx + f.boxWidth / 2, cy + f.boxHeight);
        lastCheckedTile = tileIndex;
        passable = isPassable(tileIndex);
        if (!passable) {
            blockedFlag = true;
            return false;
        }
        tileIndex = getTileIndex(cx, cy + f.boxHeight / 2);
        lastCheckedTile = tileIndex;
        passable = isPassable(tileIndex);
        if (!passable) {
            blockedFlag = true;
            return false;
        }
        tileIndex = getTileIndex(cx + f.boxWidth, cy + f.boxHeight / 2);
        lastCheckedTile = tileIndex;
        passable = isPassable(tileIndex);
        if (!passable) {
            blockedFlag = true;
            return false;
        }
        tileIndex = getTileIndex(cx, cy);
        lastCheckedTile = tileIndex;
        passable = isPassable(tileIndex);
        if (!passable) {
            blockedFlag = true;
            return false;
        }
        tileIndex = getTileIndex(cx + f.boxWidth, cy);
        lastCheckedTile = tileIndex;
        passable = isPassable(tileIndex);
        if (!passable) {
            blockedFlag = true;
            return false;
        }
        tileIndex = getTileIndex(cx + f.boxWidth, cy + f.boxHeight);
        lastCheckedTile = tileIndex;
        passable = isPassable(tileIndex);
        if (!passable) {
            blockedFlag = true;
            return false;
        }
        tileIndex = getTileIndex(cx, cy + f.boxHeight);
        lastCheckedTile = tileIndex;
        passable = isPassable(tileIndex);
        if (!passable) {
            blockedFlag = true;
            return false;
        }
        tileIndex = getTileIndex(cx + f.boxWidth / 2, cy + f.boxHeight / 2);
        lastCheckedTile = tileIndex;
        passable = isPassable(tileIndex);
        if (!passable) {
            blockedFlag = true;
            return false;
        }
        return true;
    }

    /**
     * Steps that canMoveTo blocks are skipped, not stopped, so the loop always runs steps times.
     */
    public void moveActorSteps(final Fighter f, final int dir, final int steps) {
        f.facingCode = (byte) dir;
        int i = 0;
        while (i < steps) {
            if (this.canMoveTo(f)) {
                switch (f.facingCode) {
                    case 1: {
                        f.posY += f.moveStep;
                        break;
                    }
                    case 2: {
                        f.posX -= f.moveStep;
                        break;
                    }
                    case 3: {
                        f.posY -= f.moveStep;
                        break;
                    }
                    case 4: {
                        f.posX += f.moveStep;
                        break;
                    }
                }
            }
            ++i;
        }
    }

    /**
     * A cell is solid if any of its layer bytes is negative. For example, bytes (3, -5) block the
     * cell even though layer 0 is walkable.
     */
    public static boolean isPassable(final int tileIndex) {
        int layer = 0;
        while (layer < mapLayers) {
            if (mapData[tileIndex * 2 + layer + 4] < 0) {
                return false;
            }
            ++layer;
        }
        return true;
    }

    /**
     * Converts map pixels to a row-major cell index. For example, (40, 35) with 16-pixel tiles on
     * a 100-column map gives 2 * 100 + 2 = 202.
     */
    public static int getTileIndex(final int x, final int y) {
        return y / tileHeight * mapCols + x / tileWidth;
    }

    /**
     * True when the actor's frame overlaps the visible window, which starts at the scroll distance
     * given by the absolute camera offsets.
     */
    public boolean isOnScreen(final Fighter f) {
        return f.posX + f.frameWidth > Math.abs(this.mapOffsetX) && f.posY + f.frameHeight > Math.abs(this.mapOffsetY) && f.posX < Math.abs(this.mapOffsetX) + screenWidth2 && f.posY < Math.abs(this.mapOffsetY) + screenHeight2;
    }

    /**
     * Tells whether the player's screen centre (velX/velY plus half the frame) has reached the
     * middle on the side it is moving toward, which is when moveHero scrolls instead of moving the
     * sprite. On a 128-pixel screen, side 2 needs a centre x of 64 or more. Any other side code
     * answers true.
     */
    public boolean isHeroOnSide(final int side) {
        final int px = player.velX + player.frameWidth / 2;
        final int py = player.velY + player.frameHeight / 2;
        final int halfW = screenWidth2 / 2;
        final int halfH = screenHeight2 / 2;
        if (side == 2) {
            if (px < halfW) {
                return false;
            }
            return true;
        } else {
            if (side == 4) {
                if (px > halfW) {
                    return false;
                }
                return true;
            } else if (side == 3) {
                if (py < halfH) {
                    return false;
                }
                return true;
            } else {
                if (side == 1) {
                    if (py > halfH) {
                        return false;
                    }
                    return true;
                }
                return true;
            }
        }
    }

    public Fighter getActorById(final int id) {
        try {
            final int index = findActorIndex(id);
            return actors[index];
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Actors are found by their id; the player is created with id 0.
     */
    public static int findActorIndex(final int id) {
        int i = 0;
        while (i < actorCount) {
            if (actors[i].id == id) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    /**
     * Moves the camera one step toward side and reports whether it moved. The right-hand limit on
     * side 2 works out to mapOffsetX > 128 - mapWidth; for example, a 960-pixel map stops at -832.
     * Horizontal scrolls update mapShiftX every fifth step for the parallax.
     */
    public boolean tryScroll(final int side, final int step) {
        // a living boss behind the player blocks scrolling
        int i = actorCount - 1;
        while (i >= 1) {
            final Fighter enemy = actors[i];
            if (this.isOnScreen(enemy) && enemy.kind >= 7 && enemy.screenX < player.screenX && enemy.hp > 0 && player.screenX > 50) {
                return false;
            }
            --i;
        }
        switch (side) {
            case 1: {
                if (this.mapOffsetY < 0) {
                    this.mapOffsetY += step;
                    return true;
                }
                return false;
            }
            case 2: {
                if (this.mapOffsetX - step > screenWidth2 - mapCols * tileWidth - step) {
                    this.mapOffsetX -= step;
                    ++this.stepCount;
                    if (this.stepCount % 5 == 0) {
                        --this.mapShiftX;
                    }
                    return true;
                }
                return false;
            }
            case 3: {
                if (this.mapOffsetY - step > screenHeight2 - mapRows * tileHeight - step) {
                    this.mapOffsetY -= step;
                    return true;
                }
                return false;
            }
            case 4: {
                if (this.mapOffsetX < 0) {
                    this.mapOffsetX += step;
                    --this.stepCount;
                    if (this.stepCount % 5 == 0) {
                        ++this.mapShiftX;
                    }
                    return true;
                }
                return false;
            }
            default: {
                return true;
            }
        }
    }

    /**
     * Once the player passes the screen middle in direction dir, the map scrolls and only the
     * animation advances. At a scroll limit, or before the middle, the sprite moves instead, kept
     * within the 128x128 screen.
     */
    private void moveHero(final int dir) {
        if (this.isHeroOnSide(dir)) {
            if (this.tryScroll(dir, player.moveStep)) {
                player.advanceFrame(dir);
            } else {
                player.moveTowards(dir, 0, 0, screenWidth2, screenHeight2);
            }
        } else {
            player.moveTowards(dir, 0, 0, screenWidth2, screenHeight2);
        }
    }

    /**
     * Puts the camera and the player back at the map origin, then replays single-pixel moves: cols
     * * tileWidth to the right and rows * tileHeight down. For example, cols 3 with 16-pixel tiles
     * gives 48 moves. These moves skip canMoveTo, so walls do not stop them.
     */
    public void scrollByTiles(final int cols, final int rows) {
        scriptState = 4;
        mapOffsetY = 0;
        mapOffsetX = 0;
        player.resetState();
        player.backDirection = 1;
        final int tmpMoveStep = player.moveStep;
        player.moveStep = 1;
        int i = 0;
        while (i < cols * tileWidth) {
            this.moveHero(2);
            ++i;
        }
        int j = 0;
        while (j < rows * tileHeight) {
            this.moveHero(3);
            ++j;
        }
        player.moveStep = tmpMoveStep;
        scriptState = 3;
    }

    /**
     * Frees every stage asset and player frame set before reopening the menu package, so memory is
     * clear before the menu loads. openMainMenu then switches packages again.
     */
    public void resetToMenu() {
        state = 13;
        repaintNow();
        currentPakPath = " ";
        tileSheetPath = null;
        tileImages = null;
        tileNames = null;
        clearImageCache();
        mapData = null;
        menuOverlay = null;
        resourcePak = null;
        spriteData = null;
        blast3Image = null;
        blastImage = null;
        blastHeadFrames = null;
        blastFrames = null;
        hudBar = null;
        hudBarEnd = null;
        hudItem = null;
        iconFrames = null;
        loadingFrames = null;
        overlayImages = null;
        System.gc();
        Fighter.fireImage = null;
        Fighter.powerFrames = null;
        Fighter.smokeFrames = null;
        player.currentFrames = null;
        player.attackFrames = null;
        player.chargeFrames = null;
        player.fallFrames = null;
        player.downFrames = null;
        player.jumpFrames = null;
        player.dashFrames = null;
        player.standFrames = null;
        player.walkFrames = null;
        player.spinFrames = null;
        player.airAttackFrames = null;
        System.gc();
        resourcePak = new ResourcePak("/ma.pak", true);
        this.openMainMenu();
    }

    /**
     * Appends an actor with the next id and converts tile coordinates to pixels. For example, x 10
     * with 16-pixel tiles gives posX 160.
     */
    public Fighter spawnActor(final int kind, final int facing, final int x, final int y) {
        ++this.actorIdCounter;
        scriptState = 4;
        ++actorCount;
        actors[actorCount - 1] = new Fighter(kind, this.actorIdCounter);
        actors[actorCount - 1].setFacing(facing);
        actors[actorCount - 1].posX = x * tileWidth;
        actors[actorCount - 1].posY = y * tileHeight;
        scriptState = 3;
        return actors[actorCount - 1];
    }

    /**
     * Wraps to 108 pixels and remembers menuKind, so the next key press in state 15 knows which
     * menu or action follows.
     */
    public void showTextPage(final String text, final int kind) {
        this.wrappedLines = wrapText(text, screenWidth2 - 20);
        this.menuKind = kind;
        this.savedState = state;
        state = 15;
    }

    /**
     * Compacts the array by shifting higher slots down, keeping their order. Each removal is also
     * counted in session.smsCount, which the ranking message sends.
     */
    public static void removeActor(final int id) {
        lastBlockedIndex = -1;
        int i = findActorIndex(id);
        while (i < actorCount - 1) {
            actors[i] = actors[i + 1];
            ++i;
        }
        actors[actorCount - 1] = null;
        --actorCount;
        ++session.smsCount;
    }

    /**
     * Puts the game in the loading state and blocks keys through tipShown until resumeGame.
     * Setting frameTick to 0 starts the 40-frame title display.
     */
    public void showStageTitle(final String title) {
        int i = 0;
        while (i < actorCount - 1) {
            actors[i] = null;
            ++i;
        }
        this.stageTitle = title;
        frameTick = 0;
        state = 13;
        tipShown = true;
        this.canInput = false;
        this.repaintNow();
    }

    /**
     * Run by an 'I' line. It applies a pending save restore, raises negative health to 0 and turns
     * play and input back on.
     */
    public void resumeGame() {
        if (this.restorePending) {
            this.restorePending = false;
            mapOffsetX = this.savedOffsetX;
            mapOffsetY = this.savedOffsetY;
            player.posX = this.savedActorX;
            player.posY = this.savedActorY;
            player.velX = this.savedSpawnX;
            player.velY = this.savedSpawnY;
            player.facingCode = this.savedDirection;
        }
        if (player.hp < 0) {
            player.hp = 0;
        }
        state = 11;
        this.canInput = true;
        tipShown = false;
    }

    /**
     * Unlike normal scripts, var.s is drained synchronously here, so all variables exist before
     * startGame tries to load a save. It runs on the key thread and holds the game thread's
     * runNextScriptLine off until the drain ends, so no line runs twice or is skipped.
     */
    public synchronized void runStartScript() {
        // Fresh variable and line queues are created here, before any script runs.
        variables = new Vector();
        scriptLines = new Vector();
        runScript(resourcePak, "/var.s");
        scriptState = 3;
        while (scriptState != 5) {
            runNextScriptLine();
        }
    }

    private boolean runScript(ResourcePak pak, final String scriptPath) {
        this.loadTotal = 0;
        if (scriptPath == null) {
            return false;
        }
        // A missing "/1.s" moves lineIndex back two. With the +1 from runNextScriptLine, the line
        // before the current one runs again on the next frame.
        if (pak.findEntry(scriptPath) < 0 && scriptPath.equals("/1.s")) {
            System.gc();
            lineIndex -= 2;
            scriptState = 3;
            return false;
        }
        // scripts missing from the current package come from the common one
        if (pak.findEntry(scriptPath) < 0) {
            pak = commonPak;
        }
        scriptState = 4;
        this.currentScriptPath = scriptPath;
        final String text = String.valueOf(pak.getText(scriptPath)) + '\r';
        int start = 0;
        lineIndex = 0;
        scriptLines.removeAllElements();
        for (int j = 0; j < text.length(); ++j) {
            if (text.charAt(j) == '\r') {
                final String readLine = new String(text.substring(start, j).trim());
                start = j;
                if (readLine.trim().length() > 0) {
                    // loadTotal counts the lines before the first '4' or 'I' line. For example, a
                    // script whose first 'I' is its 30th line fills the loading bar once 29 lines
                    // have run.
                    if ((readLine.charAt(0) == '4' || readLine.charAt(0) == 'I') && this.loadTotal == 0) {
                        this.loadTotal = scriptLines.size();
                    }
                    scriptLines.addElement(readLine);
                }
            }
        }
        if (this.loadTotal == 0) {
            this.loadTotal = scriptLines.size();
        }
        System.gc();
        scriptState = 3;
        return true;
    }

    private void setVariable(final String varName, final int value) {
        ((Variable) variables.elementAt(this.findVariable(varName))).value = value;
    }

    /**
     * The package named by the last 'M' line becomes mapPakPath, which saveGame writes.
     */
    private void runScriptFile(final String scriptPath) {
        // scriptState 5 is in place before runScript swaps the queue. runScript sets it back to 3
        // when the new lines are ready.
        mapPakPath = pendingPakPath;
        scriptState = 5;
        this.runScript(resourcePak, scriptPath);
    }

    /**
     * Runs one queued line. The first character is the command and the rest is a comma-separated
     * list of arguments, 1-based. A line ending in ':' is a label. Unknown commands do nothing,
     * and the screen is repainted after every line.
     */
    public final boolean executeScriptLine(final String line) {
        // labels are not executed
        if (line.charAt(line.length() - 1) == ':') {
            return true;
        }
        this.debugText = "CID:" + (int) line.charAt(0) + "[" + line + "]";
        switch (line.charAt(0)) {
            case '0': {
                // '0' moves the camera to a cell (columns, rows); '2' returns to the menu; '3'
                // loads a map and its tile sheet; '6' runs another script.
                this.scrollByTiles(this.getScriptArgInt(line, 1), this.getScriptArgInt(line, 2));
                break;
            }
            case '2': {
                this.resetToMenu();
                break;
            }
            case '3': {
                this.loadMapFile(this.getScriptArg(line, 1), this.getScriptArg(line, 2));
                break;
            }
            case '6': {
                this.runScriptFile(this.getScriptArg(line, 1));
                break;
            }
            case '7': {
                // '7' declares a variable with a starting value. A name that already exists keeps
                // its current value.
                final String varNameTmp = this.getScriptArg(line, 1);
                final int expr = this.getScriptArgInt(line, 2);
                if (this.findVariable(varNameTmp) == -1) {
                    final Variable v2 = new Variable();
                    v2.name = varNameTmp;
                    v2.value = expr;
                    variables.addElement(v2);
                }
                break;
            }
            case '8': {
                // assignment: name = a op b, or name = value
                final String[] ops = {"+", "-", "*", "/", "%"};
                String tmp = line.substring(1, line.length());
                // The target is the text before '='. The operator is the first of + - * / % that
                // appears anywhere in the line, searched in that order. For example, "8x = y + 3"
                // sets x to y's value plus 3. An operand that names a variable holding 0 is read
                // as a number instead, which also gives 0.
                final Variable var = (Variable) variables.elementAt(this.findVariable(substringBetween(tmp, 1, "=").trim()));
                final int p2 = tmp.indexOf('=');
                int tmpPos = 0;
                int opIx = -1;
                int pp = 0;
                while (pp < ops.length) {
                    tmpPos = tmp.indexOf(ops[pp]);
                    if (tmpPos >= 0) {
                        opIx = pp;
                        break;
                    }
                    ++pp;
                }
                if (opIx >= 0) {
                    final String left = tmp.substring(p2 + 1, tmpPos).trim();
                    final String right = tmp.substring(tmpPos + 1, tmp.length()).trim();
                    int v = this.getVariableValue(left);
                    if (v == 0) {
                        v = parseIntSafe(left);
                    }
                    int v2 = this.getVariableValue(right);
                    if (v2 == 0) {
                        v2 = parseIntSafe(right);
                    }
                    int rr = 0;
                    switch (opIx) {
                        case 0: {
                            rr = v + v2;
                            break;
                        }
                        case 1: {
                            rr = v - v2;
                            break;
                        }
                        case 2: {
                            rr = v * v2;
                            break;
                        }
                        case 3: {
                            // Dividing by zero leaves the result at 0.
                            if (v2 != 0) {
                                rr = v / v2;
                            }
                            break;
                        }
                        case 4: {
                            rr = v % v2;
                            break;
                        }
                    }
                    this.setVariable(var.name, rr);
                    break;
                }
                tmp = tmp.substring(p2 + 1, tmp.length()).trim();
                if (this.findVariable(tmp) >= 0) {
                    this.setVariable(var.name, this.getVariableValue(tmp));
                    break;
                }
                this.setVariable(var.name, parseIntSafe(tmp));
                break;
            }
            case '9': {
                // '9' jumps to the label in argument 2 when the condition holds. With no label, a
                // false condition skips ahead to the next line that is exactly "a".
                if (this.evalCondition(this.getScriptArg(line, 1))) {
                    this.jumpToLabel(this.getScriptArg(line, 2));
                    break;
                }
                if (this.getScriptArg(line, 2).length() > 0) {
                    break;
                }
                // no target label: skip ahead to the next "a" line
                int forIx = lineIndex;
                while (forIx < scriptLines.size() && ((String) scriptLines.elementAt(forIx)).compareTo("a") != 0) {
                    ++lineIndex;
                    ++forIx;
                }
                break;
            }
            case ':': {
                this.jumpToLabel(this.getScriptArg(line, 1));
                break;
            }
            case ';': {
                // ';' ends the script by moving lineIndex past the last line.
                scriptState = 5;
                lineIndex = scriptLines.size();
                break;
            }
            case '<': {
                // '<' spawns an actor with kind, direction letter and tile x and y. '>' turns the
                // player, and '@' removes an actor by id.
                this.spawnActor(this.getScriptArgInt(line, 1), this.parseDirection(this.getScriptArg(line, 2).toLowerCase()), this.getScriptArgInt(line, 3), this.getScriptArgInt(line, 4));
                break;
            }
            case '>': {
                player.setFacing(this.parseDirection(this.getScriptArg(line, 1).toLowerCase()));
                break;
            }
            case '@': {
                removeActor(this.getScriptArgInt(line, 1));
                break;
            }
            case 'C': {
                // 'C' sets an actor's active flag from "true" or any other text. 'H' shows a stage
                // title and sets the sky style.
                this.getActorById(this.getScriptArgInt(line, 1)).active = this.getScriptArgBool(line, 2);
                break;
            }
            case 'H': {
                this.showStageTitle(this.getScriptArg(line, 1));
                this.backgroundStyle = this.getScriptArgInt(line, 2);
                break;
            }
            case 'I': {
                // 'I' resumes play and has the session load the stage. 'M' switches packages, and
                // 'W' places an overlay image.
                this.resumeGame();
                session.loadStage();
                break;
            }
            case 'M': {
                this.loadPackage(this.getScriptArg(line, 1));
                break;
            }
            case 'W': {
                this.addOverlayImage(this.getScriptArg(line, 1), this.getScriptArgInt(line, 2), this.getScriptArgInt(line, 3));
                break;
            }
        }
        this.repaintNow();
        return true;
    }

    /**
     * Images already placed under the same name are reused instead of being read from the package
     * again. Entries are added at overlayCount, up to maxImages.
     */
    private void addOverlayImage(final String name, final int x, final int y) {
        overlayNames[this.overlayCount] = name;
        int cachedIndex = -1;
        int i = 0;
        while (i < this.overlayCount) {
            if (name.compareTo(overlayNames[i]) == 0) {
                cachedIndex = i;
                break;
            }
            ++i;
        }
        if (cachedIndex >= 0) {
            this.overlayImages[this.overlayCount] = this.overlayImages[cachedIndex];
        } else {
            this.overlayImages[this.overlayCount] = resourcePak.getImage(name);
        }
        overlayXs[this.overlayCount] = x;
        overlayYs[this.overlayCount] = y;
        ++this.overlayCount;
    }

    /**
     * Only the first letter counts: l gives 2, r gives 4, u gives 3 and anything else gives 1.
     * These match the facing codes used here.
     */
    public int parseDirection(final String s) {
        final char c = s.charAt(0);
        if (c == 'l') {
            return 2;
        }
        if (c == 'r') {
            return 4;
        }
        if (c == 'u') {
            return 3;
        }
        return 1;
    }

    /**
     * Splits at the first operator found in the order < = > !, where '!' means not-equal. The left
     * side is a variable (0 if unknown) and the right side a literal number. So "hp<10" works,
     * while "hp<=10" compares against parseIntSafe("=10"), which is 0.
     */
    public final boolean evalCondition(final String str) {
        final String[] operators = {"<", "=", ">", "!"};
        int opIndex = 0;
        int pos = 0;
        int i = 0;
        while (i < operators.length) {
            pos = str.indexOf(operators[i]);
            if (pos >= 0) {
                opIndex = i;
                break;
            }
            ++i;
        }
        if (pos < 0) {
            System.out.println("error[" + (lineIndex + 1) + "]");
            return false;
        }
        final int left = getVariableValue(str.substring(0, pos));
        final int right = parseIntSafe(str.substring(pos + 1, str.length()));
        switch (opIndex) {
            case 0: {
                return left < right;
            }
            case 1: {
                return left == right;
            }
            case 2: {
                return left > right;
            }
            case 3: {
                return left != right;
            }
            default: {
                return true;
            }
        }
    }

    /**
     * Case-insensitive search for "label:". It sets lineIndex to the label's line, and
     * runNextScriptLine then adds one, so the next line to run is the one after the label. An
     * unknown label leaves the position unchanged.
     */
    public final void jumpToLabel(String label) {
        int i = 0;
        while (i < scriptLines.size()) {
            final String line = ((String) scriptLines.elementAt(i)).toLowerCase();
            label = label.toLowerCase();
            if (line.compareTo(String.valueOf(label) + ":") == 0) {
                lineIndex = i;
                return;
            }
            ++i;
        }
    }

    /**
     * Case-insensitive lookup that returns a position in variables, or -1.
     */
    public final int findVariable(final String name) {
        int i = 0;
        while (i < variables.size()) {
            if (((Variable) variables.elementAt(i)).name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    /**
     * Unknown names give 0, the same as a variable that holds 0.
     */
    public final int getVariableValue(final String name) {
        int i = 0;
        while (i < variables.size()) {
            final Variable v = (Variable) variables.elementAt(i);
            if (v.name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return v.value;
            }
            ++i;
        }
        return 0;
    }

    /**
     * Drops the command character and returns the argument with the given 1-based index. For
     * example, "<3,l,10,2" gives "3" for index 1 and "10" for index 3. A missing argument gives
     * null.
     */
    public final String getScriptArg(final String line, final int index) {
        try {
            final String sub = new String(line.substring(1, line.length()).trim());
            return substringBetween(String.valueOf(sub) + ",", index, ",");
        } catch (Exception ex) {
            return null;
        }
    }

    public final boolean getScriptArgBool(final String cmdText, final int argIdx) {
        try {
            return this.getScriptArg(cmdText, argIdx).toLowerCase().compareTo("true") == 0;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * A variable name takes precedence over a literal. Anything that cannot be parsed gives 0.
     */
    public final int getScriptArgInt(final String cmdText, final int argIdx) {
        try {
            final String tmpStr = this.getScriptArg(cmdText, argIdx).trim();
            if (this.findVariable(tmpStr) >= 0) {
                return this.getVariableValue(tmpStr);
            }
            return parseIntSafe(this.getScriptArg(cmdText, argIdx));
        } catch (Exception ex) {
            return 0;
        }
    }

    public final void addScriptLine(final String s) {
        scriptLines.addElement(s);
    }

    /**
     * Runs the line at lineIndex while scriptState is 3. At the end of the queue it goes idle
     * (state 5), clears the queue and resets the loading bar scale. Being synchronized keeps it
     * from overlapping runStartScript.
     */
    public final synchronized void runNextScriptLine() {
        if (scriptState == 3) {
            if (lineIndex < scriptLines.size()) {
                executeScriptLine((String) scriptLines.elementAt(lineIndex));
                lineIndex++;
            } else {
                scriptState = 5;
                scriptLines.removeAllElements();
                loadTotal = 0;
            }
        }
    }

    /**
     * Builds a w * h ARGB buffer and draws it with alpha processing, so the top byte of color sets
     * the transparency. A full 128x128 fill needs 16384 ints.
     */
    public static void fillRectColor(final Graphics g, final int color, final int x, final int y, final int w, final int h) {
        final int[] buf = new int[w * h];
        int i = 0;
        while (i < w * h) {
            buf[i] = color;
            ++i;
        }
        g.drawRGB(buf, 0, w, x, y, w, h, true);
    }

    /**
     * Returns segment n (1-based) of s split by s2, or null when there are fewer segments. For
     * example, "a,b,c," with n 2 gives "b".
     */
    public static String substringBetween(final String s, final int n, final String s2) {
        final int index = indexOfNth(s, n, s2);
        if (index == -1) {
            return null;
        }
        return new String(s.substring(index, endOfNthSegment(s, n, s2)));
    }

    /**
     * Start index of segment n. Tracing "a,b,c," with n 2: the first comma is found at 1, count
     * becomes 2 and the result is 2.
     */
    public static int indexOfNth(final String s, final int n, final String s2) {
        if (n == 1) {
            return 0;
        }
        int nextStart = 0;
        int count = 1;
        do {
            int found = s.indexOf(s2, nextStart);
            ++count;
            if (found == -1) {
                return -1;
            }
            nextStart = found + s2.length();
        } while (count != n);
        return nextStart;
    }

    /**
     * Index of the delimiter that ends segment maxCount, or the string length if there is none.
     * For "a,b,c," with 2 it returns 3.
     */
    public static int endOfNthSegment(final String text, final int maxCount, final String delimiter) {
        int occurrenceCount = 0;
        int searchStart = 0;
        while (true) {
            int foundIndex = text.indexOf(delimiter, searchStart);
            occurrenceCount++;
            if (foundIndex == -1) {
                return text.length();
            }
            if (occurrenceCount == maxCount) {
                return foundIndex;
            }
            searchStart = foundIndex + delimiter.length();
        }
    }

    /**
     * Returns 0 for null or for text that is not a whole decimal number.
     */
    public static int parseIntSafe(final String string) {
        try {
            return Integer.valueOf(string);
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Copies the pause items into a new centred menu and switches to state 18. Its choices come
     * back through onMenuSelect.
     */
    public void openPauseMenu() {
        String[] items = new String[pauseMenuItems.length];
        int i = 0;
        while (i < pauseMenuItems.length) {
            items[i] = pauseMenuItems[i];
            ++i;
        }
        (this.menuOverlay = new PagedListBox(null, items, 22, 12, pauseMenuItems.length, 1, 76)).centerY();
        this.menuOverlay.centerX();
        this.menuOverlay.activate();
        this.menuOverlay.setShown(true);
        state = 18;
    }
}
