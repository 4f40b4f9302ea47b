/*
 * Runs the startup sequence as one shared scene: load() prepares a MIDI player and the logo
 * images, then each update() call advances an internal state from data loading, through a short
 * title pause, a soft-key prompt and a scripted three-column logo animation, to setting the game's
 * pending action. In the loading state the game tables are built either by parsing text resources
 * or by reading one packed binary resource, with a forced repaint after each step. paint()
 * switches first on GameScreen2.state and then on this scene's state. Callers get the instance,
 * call load() before update(), and call release() to drop it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Boot logo / title sequence scene: logo music, game data loading,
 * the title screen and the logo animation.
 */
public final class LogoScene implements Scene {
    /**
     * Scene phase: -1 loads data, 0 pauses on the title, 1 waits for a soft key, 2 plays the
     * animation script, 3 stops the music and signals the game; 4 matches no case, so update()
     * then does nothing.
     */
    private int state;
    /**
     * Images /logo/logo0.png to /logo/logo5.png; paint() uses a script mode value directly as the
     * index, so modes 0 to 5 must stay within these six.
     */
    private Image[] logoFrames;
    /**
     * Drawn in place of a logo frame when a mode 5 pair carries codes[0]; logo52 plays the same
     * role for codes[2].
     */
    private Image logo51;
    private Image logo52;
    private Image background;
    /**
     * Drawn twice in state 1, at the bottom-left and bottom-right corners, with frame indexes 0
     * and 1.
     */
    private Image softKeyImage;
    private Image titleImage;
    private Image marker0;
    private Image promptImage;
    /**
     * Horizontal centre of each of the three animation columns, measured from the left edge of the
     * centred background; column c uses entry c unless its mode is 3 or 4.
     */
    private int[] columnOffsets;
    /**
     * Vertical offsets added to 100 pixels below the background top; for example pieceOffsets[0] =
     * 16 centres a frame at y + 116.
     */
    private int[] pieceOffsets;
    /**
     * Selector values read only for mode 5 pairs: codes[0] picks logo51, codes[1] picks
     * logoFrames[5], codes[2] picks logo52, and codes[3] draws nothing for that column.
     */
    private int[] codes;
    /**
     * One row per animation step; entries 0 to 5 are (mode, value) pairs for columns 0, 1 and 2,
     * where mode -1 hides the column, mode 5 chooses an image by code, and any other mode is a
     * logoFrames index with the value as vertical offset.
     */
    private int[][] script;
    private static int defaultDelay = 40;
    /**
     * Row of script currently painted; update() raises it by one per call in state 2 and never
     * past script.length - 1.
     */
    private int scriptStep;

    private GameScreen game;

    /**
     * Shared instance handed out by getInstance; release() clears it so the next request builds a
     * fresh scene.
     */
    private static LogoScene instance;

    /**
     * Counts update() calls spent in state 0 before the prompt appears.
     */
    private int frameCounter;
    /**
     * One image per entry of game.logoLines, loaded from "/" plus that entry.
     */
    private Image[] chapterImages;

    /**
     * MIDI player created in load(); null when creation failed, which every later use checks
     * before touching it.
     */
    private Player music;



    /**
     * Creates the scene on first use only; later calls return the same object and ignore g until
     * release() clears the instance.
     */
    public static LogoScene getInstance(GameScreen g) {
        if (instance == null) instance = new LogoScene(g);
        return instance;
    }

    private LogoScene(GameScreen g) {
        columnOffsets = new int[]{67, 120, 172};
        final int[] doorOffsets = {16, 12, 2, -8, -12};
        pieceOffsets = new int[]{16, 14, 5, 1, -3, -2, 2};
        codes = new int[]{18, 15, -2, 0};
        // Trace of the first row: column 0 is mode 2 with offset 2, column 1 mode 0 and column 2
        // mode 1, so frames 2, 0 and 1 are centred at x 67, 120 and 172 and all at y + 102.
        script = new int[][]
                {
                        {2, pieceOffsets[6], 0, pieceOffsets[6], 1, pieceOffsets[6], 500},
                        {2, pieceOffsets[2], 0, pieceOffsets[2], 1, pieceOffsets[2], defaultDelay},
                        {2, pieceOffsets[1], 0, pieceOffsets[1], 1, pieceOffsets[1], defaultDelay},
                        {2, pieceOffsets[0], 0, pieceOffsets[0], 1, pieceOffsets[0], defaultDelay, 2},
                        {-1, codes[0], -1, codes[0], -1, codes[0], defaultDelay},
                        {-1, codes[0], 5, codes[0], -1, codes[0], defaultDelay},
                        {-1, codes[0], 5, codes[1], -1, codes[0], defaultDelay},
                        {-1, codes[0], 5, codes[2], -1, codes[0], defaultDelay},
                        {-1, codes[0], 5, codes[3], -1, codes[0], defaultDelay},
                        {-1, codes[0], 5, codes[0], -1, codes[0], defaultDelay},
                        {-1, codes[0], 5, codes[1], 5, codes[0], defaultDelay, 1},
                        {-1, codes[0], 5, codes[2], 5, codes[1], defaultDelay},
                        {5, codes[0], 5, codes[3], 5, codes[2], defaultDelay},
                        {5, codes[1], 5, codes[0], 5, codes[3], defaultDelay},
                        {5, codes[2], 5, codes[1], 5, codes[0], defaultDelay},
                        {5, codes[3], 5, codes[2], 5, codes[1], defaultDelay},
                        {5, codes[0], 5, codes[3], 5, codes[2], defaultDelay},
                        {5, codes[1], 5, codes[0], 5, codes[3], defaultDelay},
                        {5, codes[2], 2, pieceOffsets[0], 5, codes[0], defaultDelay},
                        {5, codes[3], 2, pieceOffsets[1], 5, codes[1], defaultDelay},
                        {5, codes[0], 2, pieceOffsets[2], 5, codes[2], defaultDelay},
                        {5, codes[1], 2, pieceOffsets[3], 5, codes[3], defaultDelay},
                        {5, codes[2], 2, pieceOffsets[4], 5, codes[0], defaultDelay},
                        {5, codes[3], 2, pieceOffsets[5], 5, codes[1], defaultDelay},
                        {3, pieceOffsets[0], 2, pieceOffsets[6], 5, codes[2], defaultDelay},
                        {3, pieceOffsets[1], 2, pieceOffsets[6], 5, codes[3], defaultDelay},
                        {3, pieceOffsets[2], 2, pieceOffsets[6], 5, codes[0], defaultDelay},
                        {3, pieceOffsets[3], 2, pieceOffsets[6], 5, codes[1], defaultDelay},
                        {3, pieceOffsets[4], 2, pieceOffsets[6], 5, codes[2], defaultDelay},
                        {3, pieceOffsets[5], 2, pieceOffsets[6], 5, codes[3], defaultDelay},
                        {4, pieceOffsets[0], 2, pieceOffsets[6], 3, pieceOffsets[6], defaultDelay},
                        {4, pieceOffsets[1], 2, pieceOffsets[6], 3, pieceOffsets[6], defaultDelay},
                        {4, pieceOffsets[2], 2, pieceOffsets[6], 3, pieceOffsets[6], defaultDelay},
                        {4, pieceOffsets[6], 2, pieceOffsets[6], 3, pieceOffsets[6], 1000}
                };
        // The animation always starts from the first row; scriptStep is never reset afterwards.
        scriptStep = 0;
        frameCounter = 0;
        game = g;
    }

    /**
     * Clearing the static instance and game.logoLines lets a later getInstance start over;
     * System.gc() asks the VM to reclaim the dropped images.
     */
    public void release() {
        chapterImages = null;
        instance = null;
        game.logoLines = null;
        System.gc();
    }

    public void load() {
        // The MIDI file is read from the MIDlet's own resources.
        InputStream inputStream = game.midlet.getClass().getResourceAsStream("/logo/sound.mid");
        try {
            music = Manager.createPlayer(inputStream, "audio/midi");
            if (music != null) {
                // A loop count of 1 plays the tune once; realize and prefetch acquire the player's
                // resources now, so start() in keyPressed has less to do.
                music.setLoopCount(1);
                music.realize();
                music.prefetch();
            }
        } catch (MediaException mediaException) {
            // If createPlayer throws, music stays null and the animation later runs without sound.
            mediaException.printStackTrace();
        } catch (IOException ioException) {

        } finally {
            try {
                // Runs on every path, including after a failed player creation.
                inputStream.close();
            } catch (IOException ioException) {
            }
        }
        // Makes the first update() run the data-loading state.
        state = -1;
        background = ImageUtil.loadImage(background, "/logo/bg.png");
        logoFrames = new Image[6];
        for (int i = 0; i < 6; ++i) {
            // Builds the paths "/logo/logo0.png" through "/logo/logo5.png".
            logoFrames[i] = ImageUtil.loadImage(logoFrames[i], new StringBuffer().append("/logo/logo").append(i).append(".png").toString());
        }
        logo51 = ImageUtil.loadImage(logo51, "/logo/logo51.png");
        logo52 = ImageUtil.loadImage(logo52, "/logo/logo52.png");
        softKeyImage = ImageUtil.loadImage(softKeyImage, "/logo/button.png");
        titleImage = ImageUtil.loadImage(titleImage, "/logo/show.png");
        promptImage = ImageUtil.loadImage(promptImage, "/logo/G_9.png");
        marker0 = ImageUtil.loadImage(marker0, "/logo/G_8.png");
        // Sized from game.logoLines, so that array must be filled before load() runs; release()
        // clears it again.
        chapterImages = new Image[game.logoLines.length];
        for (int i = 0; i < chapterImages.length; ++i) {
            chapterImages[i] = ImageUtil.loadImage(chapterImages[i], new StringBuffer().append("/").append(game.logoLines[i]).toString());
        }
        // Selects the paint() branch that draws this scene.
        GameScreen2.state = 92;
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so each call between loading steps
     * puts a fresh frame on screen before the next step starts.
     */
    private static void refreshScreen() {
        GameScreen2.canvas.repaint();
        GameScreen2.canvas.serviceRepaints();
    }

    private void waitForLoad() {
        // The loop itself never changes frameCount, so it ends only once other code raises it to
        // 66.
        while (game.frameCount < 66) {
            refreshScreen();
        }
    }

    public void update() {
        switch (state) {
            // Loads every game table in one call, then falls through to the title pause; the whole
            // call blocks until loading and waitForLoad finish.
            case -1: {
                GameScreen2.setLoading(false);
                GameScreen2.menuSel = 0;
                DataLoader loader = new DataLoader(game);
                refreshScreen();
                GameScreen2.initResources();
                refreshScreen();
                // The flag chooses between parsing the readable text resources and reading the
                // packed binary "/option/all".
                if (game.optionReadText) {
                    loader.loadItemText();
                    refreshScreen();
                    loader.loadEquipText();
                    refreshScreen();
                    DataLoader.loadSkillText(game);
                    refreshScreen();
                    DataLoader.loadMonsterText(game);
                    refreshScreen();
                    DataLoader.loadNpcText(game);
                    refreshScreen();
                    DataLoader.loadSceneText(game);
                    refreshScreen();
                    String mapText = game.readText("/option/bigWorldMap.txt");
                    // The file opens with an "@count=N" line ending in CRLF; lineEnd marks where
                    // the record search starts.
                    int cursor = mapText.indexOf("@count=", 0);
                    int eq = mapText.indexOf("=", cursor);
                    int lineEnd = mapText.indexOf("\r\n", eq);
                    // The record count comes from "@count=" and sizes both the locations array and
                    // locationPoints.
                    ActionPanel.locations = new menuLeft[Integer.parseInt(mapText.substring(eq + 1, lineEnd))];
                    GameScreen2.locationPoints = new short[ActionPanel.locations.length][2];
                    int i2 = 0;
                    while (i2 < ActionPanel.locations.length) {
                        // Each field is searched for after the previous one, so within a record
                        // the fields must appear in the order @id, @x, @y, @imgx, @imgy, @name,
                        // @sID, @dx, @dy, @dir; a malformed number throws an unchecked
                        // NumberFormatException that this method does not catch.
                        int idEq = mapText.indexOf("=", mapText.indexOf("@id=", mapText.indexOf("@world|", lineEnd)));
                        int businessId = Integer.parseInt(mapText.substring(idEq + 1, mapText.indexOf("|", idEq)));
                        int xEq = mapText.indexOf("=", mapText.indexOf("@x=", idEq));
                        int x = Integer.parseInt(mapText.substring(xEq + 1, mapText.indexOf("|", xEq)));
                        int yEq = mapText.indexOf("=", mapText.indexOf("@y=", xEq));
                        int y = Integer.parseInt(mapText.substring(yEq + 1, mapText.indexOf("|", yEq)));
                        int imgxEq = mapText.indexOf("=", mapText.indexOf("@imgx=", yEq));
                        int imgx = Integer.parseInt(mapText.substring(imgxEq + 1, mapText.indexOf("|", imgxEq)));
                        int imgyEq = mapText.indexOf("=", mapText.indexOf("@imgy=", imgxEq));
                        int imgy = Integer.parseInt(mapText.substring(imgyEq + 1, mapText.indexOf("|", imgyEq)));
                        int nameEq = mapText.indexOf("=", mapText.indexOf("@name=", imgyEq));
                        String name = mapText.substring(nameEq + 1, mapText.indexOf("|", nameEq));
                        int idSEq = mapText.indexOf("=", mapText.indexOf("@sID=", nameEq));
                        int targetId = Integer.parseInt(mapText.substring(idSEq + 1, mapText.indexOf("|", idSEq)));
                        int dxEq = mapText.indexOf("=", mapText.indexOf("@dx=", idSEq));
                        int dx = Integer.parseInt(mapText.substring(dxEq + 1, mapText.indexOf("|", dxEq)));
                        int dyEq = mapText.indexOf("=", mapText.indexOf("@dy=", dxEq));
                        int dy = Integer.parseInt(mapText.substring(dyEq + 1, mapText.indexOf("|", dyEq)));
                        int dirEq = mapText.indexOf("=", mapText.indexOf("@dir=", dyEq));
                        // Moving lineEnd past this record makes the next "@world|" search start on
                        // the following line.
                        lineEnd = mapText.indexOf("\r\n", dirEq);
                        String dirText = mapText.substring(dirEq + 1, lineEnd);
                        // Any direction text other than up, left, right or down keeps 0, the same
                        // value as up.
                        int direction = 0;
                        if (dirText.equals("up")) {
                            direction = 0;
                        } else if (dirText.equals("left")) {
                            direction = -1;
                        } else if (dirText.equals("right")) {
                            direction = 1;
                        } else if (dirText.equals("down")) {
                            direction = 2;
                        }
                        ActionPanel.locations[i2] = new menuLeft();
                        ActionPanel.locations[i2].name = name;
                        // The narrowing casts wrap out-of-range values; for example a targetId of
                        // 200 becomes the byte -56.
                        ActionPanel.locations[i2].x = (short) x;
                        ActionPanel.locations[i2].y = (short) y;
                        ActionPanel.locations[i2].imgX = (short) imgx;
                        ActionPanel.locations[i2].imgY = (short) imgy;
                        ActionPanel.locations[i2].targetId = (byte) targetId;
                        ActionPanel.locations[i2].dx = (short) dx;
                        ActionPanel.locations[i2].dy = (short) dy;
                        ActionPanel.locations[i2].direction = (byte) direction;
                        // The same x and y are kept in a separate short pair per location, indexed
                        // like ActionPanel.locations.
                        GameScreen2.locationPoints[i2][0] = (short) x;
                        GameScreen2.locationPoints[i2][1] = (short) y;
                        ++i2;
                    }
                    refreshScreen();
                    DataLoader.loadTaskText(game);
                    refreshScreen();
                    DataLoader.loadDropText(game);
                    refreshScreen();
                    DataLoader.loadDialogText(game);
                    refreshScreen();
                    loader.loadLevelText(game);
                    refreshScreen();
                    DataLoader.loadRecipeText(game);
                    refreshScreen();
                    String chText = game.readText("/option/chenghao.txt");
                    // Same header layout as the map file: the number after the first "=" following
                    // "@count" gives the title count.
                    int ci = chText.indexOf("@count", 0);
                    int ce = chText.indexOf("=", ci);
                    int sk = chText.indexOf("\r\n", ce);
                    SkillTable.titles = new Achievement[Integer.parseInt(chText.substring(ce + 1, sk))];
                    for (int titleIndex = 0; titleIndex < SkillTable.titles.length; ++titleIndex) {
                        // Fields of a title record are searched in the fixed order @id, @type,
                        // @needmoney, @needlev, @imgid, @additem, @addmoney, @addexp, @addatt,
                        // @name, @intro, and the intro runs to the end of the line.
                        int idxEq = chText.indexOf("=", chText.indexOf("@id=", sk));
                        int idx = Integer.parseInt(chText.substring(idxEq + 1, chText.indexOf("|", idxEq)));
                        int tEq = chText.indexOf("=", chText.indexOf("@type=", idxEq));
                        byte type = Byte.parseByte(chText.substring(tEq + 1, chText.indexOf("|", tEq)));
                        int cEq = chText.indexOf("=", chText.indexOf("@needmoney=", tEq));
                        int cost = Integer.parseInt(chText.substring(cEq + 1, chText.indexOf("|", cEq)));
                        int lEq = chText.indexOf("=", chText.indexOf("@needlev=", cEq));
                        int lev = Integer.parseInt(chText.substring(lEq + 1, chText.indexOf("|", lEq)));
                        int imgEq = chText.indexOf("=", chText.indexOf("@imgid=", lEq));
                        int imgi = Integer.parseInt(chText.substring(imgEq + 1, chText.indexOf("|", imgEq)));
                        int itemEq = chText.indexOf("=", chText.indexOf("@additem=", imgEq));
                        int[][] addItem = DataLoader.parseItemList(chText.substring(itemEq + 1, chText.indexOf("|", itemEq)));
                        int moneyEq = chText.indexOf("=", chText.indexOf("@addmoney=", itemEq));
                        int addMoney = Integer.parseInt(chText.substring(moneyEq + 1, chText.indexOf("|", moneyEq)));
                        int expEq = chText.indexOf("=", chText.indexOf("@addexp=", moneyEq));
                        // Byte.parseByte only accepts -128 to 127, so a larger experience reward
                        // throws NumberFormatException here.
                        byte addExp = Byte.parseByte(chText.substring(expEq + 1, chText.indexOf("|", expEq)));
                        int attEq = chText.indexOf("=", chText.indexOf("@addatt=", expEq));
                        String attText = chText.substring(attEq + 1, chText.indexOf("|", attEq));
                        int a0 = 0;
                        short[] attributes = new short[8];
                        int pos = 0;
                        // Reads eight comma-separated shorts; for "1,2,3,4,5,6,7,8" step k = 7
                        // finds no comma, so pos becomes the length and "8" is taken, while any
                        // values after the eighth are ignored.
                        for (int k = 0; k < attributes.length; ++k) {
                            pos = attText.indexOf(",", a0);
                            if (pos == -1) {
                                pos = attText.length();
                            }
                            String valText = attText.substring(a0, pos);
                            a0 = pos + 1;
                            attributes[k] = Short.parseShort(valText);
                        }
                        int nmEq = chText.indexOf("=", chText.indexOf("@name=", attEq));
                        String chTitle = chText.substring(nmEq + 1, chText.indexOf("|", nmEq));
                        int inEq = chText.indexOf("=", chText.indexOf("@intro=", nmEq));
                        // sk ends on this record's line end, which is where the next record search
                        // and the talent block search begin.
                        sk = chText.indexOf("\r\n", inEq);
                        String chIntro = chText.substring(inEq + 1, sk);
                        Achievement ach = new Achievement();
                        ach.kind = type;
                        ach.cost = cost;
                        ach.requiredLevel = lev;
                        ach.itemRewards = addItem;
                        ach.silverReward = addMoney;
                        ach.expReward = addExp;
                        ach.attributeBonuses = attributes;
                        ach.title = chTitle;
                        ach.description = chIntro;
                        SkillTable.titles[titleIndex] = ach;
                    }
                    // The @tianfuzhiye block follows the titles; each @appadd line supplies one
                    // 8-int row of talentPercents.
                    int st = chText.indexOf("=", chText.indexOf("@tianfuzhiye", sk));
                    int en = chText.indexOf("\r\n", st);
                    // Each row starts as an 8-int array and is then replaced by the row parsed
                    // below.
                    GameScreen2.talentPercents = new int[Integer.parseInt(chText.substring(st + 1, en))][8];
                    for (byte b = 0; b < GameScreen2.talentPercents.length; ++b) {
                        st = chText.indexOf("=", chText.indexOf("@appadd=", en));
                        en = chText.indexOf("\r\n", st);
                        String valr = chText.substring(st + 1, en);
                        int[] row = new int[8];
                        int p0 = 0;
                        // Same comma splitting as the title attributes, eight ints per @appadd
                        // line.
                        for (int f = 0; f < row.length; ++f) {
                            int ip = valr.indexOf(",", p0);
                            if (ip == -1) {
                                ip = valr.length();
                            }
                            String valc = valr.substring(p0, ip);
                            p0 = ip + 1;
                            row[f] = Integer.parseInt(valc);
                        }
                        GameScreen2.talentPercents[b] = row;
                    }
                    refreshScreen();
                    String npcText = game.readText("/option/NpcItemShop.txt");
                    int nc = npcText.indexOf("@count", 0);
                    int ne = npcText.indexOf("=", nc);
                    int sn = npcText.indexOf("\r\n", ne);
                    // Shop count comes from the "@count" line, as in the other files.
                    NpcShopTable.shops = new SaveData[Integer.parseInt(npcText.substring(ne + 1, sn))];
                    for (int f = 0; f < NpcShopTable.shops.length; ++f) {
                        int nidEq = npcText.indexOf("=", npcText.indexOf("@id=", sn));
                        int nidEnd = npcText.indexOf("|", nidEq);
                        int npcId = Integer.parseInt(npcText.substring(nidEq + 1, nidEnd));
                        // sn is reused as the start of the item list, so the next shop's "@id="
                        // search begins after it.
                        sn = npcText.indexOf("=", npcText.indexOf("@item=", nidEnd));
                        String goodsText = npcText.substring(sn + 1, npcText.indexOf("\r\n", sn));
                        int[] goods = null;
                        // An empty item list leaves itemIds null rather than an empty array.
                        if (goodsText != null && !goodsText.equals("")) {
                            int p0 = 0;
                            int pa = goodsText.indexOf(",", 0);
                            Vector tk = new Vector();
                            // only values followed by a comma are taken
                            while (pa != -1) {
                                String str = goodsText.substring(p0, pa);
                                tk.addElement(str);
                                p0 = pa + 1;
                                pa = goodsText.indexOf(",", p0);
                            }
                            goods = new int[tk.size()];
                            for (byte b = 0; b < goods.length; ++b) {
                                // Items are parsed as shorts and stored as ints, so values outside
                                // the short range throw NumberFormatException.
                                goods[b] = Short.parseShort((String)tk.elementAt(b));
                            }
                        }
                        SaveData nis = new SaveData();
                        nis.npcId = npcId;
                        nis.itemIds = goods;
                        NpcShopTable.shops[f] = nis;
                    }
                    refreshScreen();
                    DataLoader.loadHelpText(game);
                } else {
                    try {
                        // The binary resource holds the tables back to back, so these reads must
                        // stay in this order to match its layout.
                        InputStream resourceAsStream = getClass().getResourceAsStream("/option/all");
                        DataInputStream dis = new DataInputStream(resourceAsStream);
                        DataLoader.readItems(dis);
                        refreshScreen();
                        DataLoader.readEquips(dis);
                        refreshScreen();
                        DataLoader.readSkills(dis);
                        refreshScreen();
                        DataLoader.readMonsters(dis);
                        refreshScreen();
                        DataLoader.readNpcs(dis);
                        refreshScreen();
                        DataLoader.readScenes(dis);
                        refreshScreen();
                        DataLoader.readTasks(dis);
                        refreshScreen();
                        DataLoader.readDrops(dis);
                        refreshScreen();
                        DataLoader.readLevels(dis);
                        refreshScreen();
                        // Dialog text is not given the stream, so this call leaves the stream
                        // position where readLevels left it for readRecipes.
                        DataLoader.loadDialogText(game);
                        refreshScreen();
                        DataLoader.readRecipes(dis);
                        refreshScreen();
                        DataLoader.readTitles(dis);
                        refreshScreen();
                        DataLoader.readShops(dis);
                        dis.close();
                    } catch (IOException exception) {
                        // A read failure is only printed; loading continues with whatever tables
                        // were filled.
                        exception.printStackTrace();
                    }
                }
                refreshScreen();
                waitForLoad();
                // Hands painting back to this scene and starts the title pause.
                GameScreen2.state = 92;
                state = 0;
                break;
            }
            case 0: {
                // Starting from 0, the counter passes 20 on the 21st call, so the title alone is
                // shown for 21 updates before the prompt.
                ++frameCounter;
                if (frameCounter > 20) {
                    frameCounter = 0;
                    ++state;
                }
                break;
            }
            case 1: {
                // Nothing to advance here; keyPressed moves the scene on.
                break;
            }
            case 2: {
                // The step stops at the last row, so paint() never indexes past it; the scene
                // holds that row for 2.5 s.
                if (scriptStep + 1 >= script.length) {
                    try {
                        // Sleeping blocks the thread that calls update() for the whole 2.5 s.
                        Thread.sleep(2500L);
                    } catch (InterruptedException interruptedException) {
                    }
                    ++state;
                } else {
                    ++scriptStep;
                }
                break;
            }
            case 3: {
                // The music, started by the left soft key or only prefetched after the right one,
                // is stopped and closed before the game starts.
                if (music != null) {
                    try {
                        music.stop();
                        music.close();
                    } catch (Exception e) {
                    }
                }
                // Signals the game to act on its pending action; moving to state 4 means this runs
                // only once.
                game.pendingAction = 1;
                game.subCode = 0;
                ++state;
                break;
            }
        }
    }

    private void drawTitle(Graphics g) {
        // The title sits one third of the way down the free vertical space; for a 320-pixel screen
        // and an 80-pixel title that is y = 80.
        int titleY = (game.getHeight() - titleImage.getHeight()) / 3;
        // Subtraction binds tighter than the shift, so this centres the image: (width - image
        // width) / 2.
        int titleX = game.getWidth() - titleImage.getWidth() >> 1;
        g.drawImage(titleImage, titleX, titleY, 0);
        int frameX = game.getWidth() - logoFrames[2].getWidth() >> 1;
        // Logo frame 2 is centred 10 pixels below the bottom of the title.
        int frameY = titleY + (10 + titleImage.getHeight());
        g.drawImage(logoFrames[2], frameX, frameY, 0);
    }

    public void paint(Graphics g) {
        switch (GameScreen2.state) {
            case 15: {
                // A new GameScreen2 is built on every paint while loading.
                new GameScreen2(this.game).drawLoadingScreen(g);
                break;
            }
            case 92: {
                switch (GameScreen2.state) {
                    case 92: {
                    // Clearing to black first means states with no case here (-1, 3 and 4) show a
                    // plain black screen.
                    g.setColor(0);
                    g.fillRect(0, 0, game.getWidth(), game.getHeight());
                    switch (state) {
                        case 0: {
                            drawTitle(g);
                            break;
                        }
                        case 1: {
                            drawTitle(g);
                            // The prompt is centred horizontally with its bottom 20 pixels above
                            // the screen bottom.
                            g.drawImage(promptImage, game.getWidth() - promptImage.getWidth() >> 1, game.getHeight() - promptImage.getHeight() - 20, 0);
                            // Soft key labels sit in 40 by 17 pixel areas flush with the bottom
                            // corners.
                            ImageUtil.drawFrame(g, softKeyImage, 0, game.getHeight() - 17, 40, 17, 0);
                            ImageUtil.drawFrame(g, softKeyImage, game.getWidth() - 40, game.getHeight() - 17, 40, 17, 1);
                            break;
                        }
                        case 2: {
                            // The centred background gives the origin that column offsets and
                            // vertical offsets are added to.
                            int x = game.getWidth() - background.getWidth() >> 1;
                            int y = game.getHeight() - background.getHeight() >> 1;
                            g.drawImage(background, x, y, 0);
                            for (int column = 0; column < 3; ++column) {
                                // Mode -1 leaves this column empty for the current step.
                                if (script[scriptStep][column << 1] == -1) continue;
                                int px = columnOffsets[column];
                                // Modes 3 and 4 draw their frame in another column's position:
                                // mode 3 at column 0 and mode 4 at column 2, whatever column the
                                // pair sits in.
                                if (script[scriptStep][column << 1] == 3) {
                                    px = columnOffsets[0];
                                } else if (script[scriptStep][column << 1] == 4) {
                                    px = columnOffsets[2];
                                }
                                if (script[scriptStep][column << 1] == 5) {
                                    // Columns 1 and 2 shift logo51 and logo52 one pixel left.
                                    int[] dx = new int[]{0, -1, -1};
                                    if (script[scriptStep][(column << 1) + 1] == codes[0]) {
                                        // Anchor 0x11 is HCENTER | TOP, so logo51 hangs from y +
                                        // 73 centred on the column.
                                        g.drawImage(logo51, px + dx[column] + x, y + 73, 0x11);
                                        continue;
                                    }
                                    if (script[scriptStep][(column << 1) + 1] == codes[1]) {
                                        // The mode itself, 5, is the index, so codes[1] shows
                                        // logoFrames[5] centred at y + 100.
                                        g.drawImage(logoFrames[script[scriptStep][column << 1]], px + x, y + 100, 3);
                                        continue;
                                    }
                                    // codes[3] matches none of the cases above, so the column is
                                    // drawn empty for that step.
                                    if (script[scriptStep][(column << 1) + 1] != codes[2]) continue;
                                    g.drawImage(logo52, px + dx[column] + x, y + 72, 0x11);
                                    continue;
                                }
                                // Anchor 3 is HCENTER | VCENTER; for mode 0 with offset 16 in
                                // column 1 the frame is centred at x + 120, y + 116.
                                g.drawImage(logoFrames[script[scriptStep][column << 1]], px + x, script[scriptStep][(column << 1) + 1] + 100 + y, 3);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }

                }
                break;
            }
        }
    }

    /**
     * Only state 1 reacts to keys; both soft keys start the animation, and they differ only in the
     * phase value set and in whether the music starts.
     */
    public void keyPressed(int keyCode) {
        switch (state) {
            case 0: {
                break;
            }
            case 1: {
                switch (keyCode) {
                    // Left soft key: plays the prefetched music along with the animation.
                    case -6: {
                        GameScreen2.phase = 40;
                        ++state;
                        try {
                            // The break inside the try leaves the key switch, so this case does
                            // not fall into the next one.
                            if (music == null) break;
                            music.start();
                            break;
                        }
                        catch (Exception e) {
                            // State has already advanced, so a failing start() only leaves the
                            // animation silent.
                            return;
                        }
                    }
                    case -7: {
                        // Right soft key: the animation runs without starting the music, which
                        // state 3 still stops and closes.
                        GameScreen2.phase = 0;
                        ++state;
                    }
                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * Releases are ignored in every state.
     */
    public void keyReleased(int keyCode) {
    }
}
