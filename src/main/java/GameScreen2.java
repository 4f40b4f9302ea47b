/*
 * Runs the in-game scenes as one Scene: the world map, places with NPC talk and exploration, the
 * game menu, the status and title screens, the bag and shops, saving and loading, message and
 * yes/no boxes, and battle setup and settlement. update, paint and keyPressed each switch on the
 * static state; battle states pass control to the BattleScreen in host, and the bag state to the
 * BagScreen in effectPanel. open pushes the current state onto logEntries and popHistory returns
 * to it, while enterWorld and enterPlace clear that history. Messages wait in a queue and show one
 * at a time over the screen that was current when each opened.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 游戏场景: the world map, the places, the game menu, the dialogs, the bag and shops, and the
 * battle. Paint, update and keys are routed by GameScreen2.state.
 */
public final class GameScreen2 implements Scene {
	/** 场景状态 */
	static final int WORLD = 30, PLACE = 31, MENU = 32, STATUS = 33, TITLES = 34, BAG = 35, SAVE = 36,
			ROSTER = 17, BATTLE = 16;

	static GameScreen canvas;
	static Audio audio;
	/** 音量 0..100, 0 为静音 */
	static int phase;
	static GameScreen2 instance;
	static boolean countdownActive;
	/**
	 * Besides the named constants: 7 is a message box, 8 a yes/no box, 15 loading, 18 and 19
	 * battle menus, 78 to 80 help and music, 88 target choice and 139 combo.
	 */
	static int state;
	static int menuSel;
	static short[][] locationPoints;
	/** 称号天赋的百分比加成 */
	static int[][] talentPercents;
	static String message;
	/**
	 * True only while a yes key from a yes/no box is being handled again by the screen that asked.
	 */
	static boolean confirmPending;
	/**
	 * State restored when a message or yes/no box closes, and drawn beneath it.
	 */
	static int dialogReturnState;
	static int saveSlot;
	/**
	 * One label per save slot, written together as record 1 of the save store.
	 */
	static String[] archiveLabels = {"", "", ""};
	static int tick;
	/**
	 * Grow step of the message box from 0 to 5; the text is drawn only at 5.
	 */
	static int nextState;
	static Image[] bitmapFonts;
	static Image[] barImages;
	/**
	 * Wraps to 0 after 1000; drives the scroll timing in drawTextLines.
	 */
	static int frameCounter;
	static Random random;
	static Animation bgAnim;
	static Image cursorImage;
	static int settingsReturnState;
	/** 等级表: 成长, 职业加成, 天赋行, 天赋, 替换造型标记, 升级经验 */
	static int[][] growthTable;
	static int[][] cellTable;
	static int[] talentRows;
	static ItemEntry[][] talentEntries;
	static int[][] altSpriteFlags;
	static int[] expTable;
	/** 技能特效脚本, by key */
	static Hashtable scripts = new Hashtable();
	static boolean loggingOn;
	static int specialFrame = -1;
	static int resultFrame;
	static int mode2 = 3;
	static String[] textLines;
	/**
	 * State history as strings "state@0"; lastState reads back only the part before '@'.
	 */
	static Vector logEntries = new Vector();
	static long gold;
	/** 出售所得的总数 */
	static long saleIncome;
	static boolean messageActive;
	/** 遭遇: the monster types met, the place, and the task of a fixed battle */
	static int[] encounter;
	static Integer encounterMap;
	/**
	 * Task number of a fixed battle, or null for exploration; settleBattleReward grants that
	 * task's reward.
	 */
	static Integer encounterEvent;
	static int menuIndex;
	static boolean skillInfoVisible;
	static Integer currentEvent;
	static Image[] icons;
	static int animFrame;
	static Animation cursorSprite;
	/** 包裹: one Vector of Equipment per item group */
	private static Vector[] bag;
	/** 等待显示的对话 */
	private static Vector dialogs = new Vector();
	private static String dialogText = "";
	private static int loadingFrames;

	// ---- 游戏 ----
	private GameScreen game;
	Vector itemList = new Vector();
	/**
	 * The fighting party: the first mode2 members to join.
	 */
	Vector heros = new Vector();
	/**
	 * Every character in join order; element 0 is the leader used for titles, new heroes' level
	 * and save labels.
	 */
	Vector members = new Vector();
	/** 修炼点数 */
	int trainingPoints;
	/**
	 * Set by checkBagFull; addItem refuses new items while it is true.
	 */
	boolean bagFull;
	boolean inTutorial;
	/** 当前地点 (-1: 大地图) 与光标 */
	int place = -1;
	int cursor;
	/** 游戏菜单光标 */
	private int menuCursor;
	/** 完成的任务 */
	Vector tasksDone = new Vector();
	/** 获得的称号, by index in SkillTable.skills */
	Vector titlesDone = new Vector();
	private String[] placeItems;
	private boolean askName;
	private String[] menuItems = {"包裹", "商城", "状态", "成就", "存档", "音乐", "帮助", "主菜单"};
	Image itemIcons;
	Image mapImage;
	Image markImage;

	// ---- 战斗 ----
	BattleScreen host;
	BagScreen effectPanel;
	Combatant[] units;
	Combatant[] backupSlots;
	Combatant[] actors;
	Combatant activeUnit;
	Combatant itemTarget;
	Combatant feetItem;
	Combatant swapUnit;
	Object itemUnit;
	Object itemOptions;
	Vector enemyList;
	Vector effectList;
	Vector damageLog;
	Vector boxQueue;
	Vector pendingHints;
	Slot activeBox;
	int attackCount;
	int battleResult;
	boolean playersActing;
	int actionDelay;
	int phaseAfterSlide;
	int slideOffset;
	int slideEnd;
	int rowInset;
	int activeRole;
	boolean confirmed;
	int actionIndex;
	String[] commandLabels;
	/** 每个角色类型的光标记忆: 0 指令, 1 技能, 2 包裹, 3 商城 */
	byte[][] lastChoice = new byte[18][4];
	int moveDistance;
	boolean targetEnemies;
	int targetMode;
	int mode;
	int scrollOffset;
	int[][] comboSkills = new int[3][6];
	String[] menuOptions;
	boolean freeUltimate;
	boolean fixedBattle;
	int[] aiParams = {0, 30, 20};
	boolean inputBlocked;
	boolean modal;
	int boxCloseKey;
	String pendingText;
	String promptLabel;
	int[] hpValues;
	int[] highlight;
	int[] atkValues;
	int[] cooldowns2;
	/**
	 * Screen positions of the acting hero and its foe; update copies them into attackX/Y and
	 * counterX/Y before calling host.update.
	 */
	int opponentDrawX, opponentDrawY, activeDrawX, activeDrawY;
	int shakeTimer;
	int fadeStep;
	int attackX, attackY, counterX, counterY;
	boolean criticalHit;
	boolean finished;
	boolean active;
	boolean dirty3;
	Image background2;
	Image readyMark;
	Image coinIcon;
	Image portrait;
	Image[] digitImages;
	Image[] effectFrames;
	Animation coinAnim, resultAnim, muAnim, hitAnim, dashAnim, dieAnim, specialAnim, itemAnimLow, itemAnimMid,
			itemAnimHigh;
	/** 战斗已结算 */
	private boolean settled;

	GameScreen2(GameScreen game) {
		this.game = game;
	}

	/**
	 * Lazily creates the shared instance; load and initGame also store themselves into it.
	 */
	static GameScreen2 getInstance(GameScreen game) {
		if (instance == null)
			instance = new GameScreen2(game);
		return instance;
	}

	// ------------------------------------------------------------------ 载入

	static void setLoading(boolean done) {
		// Switches to loading state 15 and restarts its frame count.
		state = 15;
		loadingFrames = 0;
	}

	/** 载入画面; each frame advances the game's frame count, and the menu opens once it has shown */
	void drawLoadingScreen(Graphics g) {
		GameScreen.frameCount++;
		loadingFrames++;
		g.setColor(0);
		g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		int w = GameScreen.screenWidth - 40;
		int y = GameScreen.screenHeight / 2;
		g.setColor(0xffffff);
		g.drawRect(20, y, w, 6);
		// The bar refills every 67 frames: at loadingFrames 33 its width is w*33/66, half the
		// frame.
		g.fillRect(20, y, w * (loadingFrames % 67) / 66, 6);
		BitmapFont.drawText(g, "载入中", GameScreen.screenWidth - BitmapFont.measureText("载入中") >> 1, y - 20, 0xffffff);
		// With menuSel 5, the state moves to 21 after ten frames.
		if (menuSel == 5 && loadingFrames > 10)
			state = 21;
	}

	/**
	 * Loads 12 font images, 4 bar images, 14 icons and the cursor.
	 */
	static void initResources() {
		random = new Random();
		bitmapFonts = new Image[12];
		for (int i = 0; i < bitmapFonts.length; i++)
			bitmapFonts[i] = ImageUtil.loadImage(null, "/ui/f" + i + ".png");
		barImages = new Image[4];
		for (int i = 0; i < barImages.length; i++)
			barImages[i] = ImageUtil.loadImage(null, "/ui/bar" + i + ".png");
		icons = new Image[14];
		for (int i = 0; i < icons.length; i++)
			icons[i] = ImageUtil.loadImage(null, "/ui/icon" + i + ".png");
		cursorImage = ImageUtil.loadImage(null, "/ui/cursor.png");
		cursorSprite = new Animation("/ui/cursor.ani");
	}

	// ------------------------------------------------------------------ Scene

	public void load() {
		// New game: a fresh party and bag on the world map, then any titles the level-1 leader
		// already qualifies for are granted and announced.
		instance = this;
		newGame();
		enterWorld();
		StringBuffer text = new StringBuffer();
		checkTitles(text);
		if (text.length() > 0)
			queueDialog(text.toString(), null);
		// The next update asks the game for action 11.
		askName = true;
	}

	/** 读取存档 saveSlot 继续游戏 */
	void initGame() {
		instance = this;
		// A missing or unreadable save falls back to a new game.
		if (!loadGame(saveSlot)) {
			newGame();
			enterWorld();
			return;
		}
		// place is -1 when the game was saved on the world map.
		if (place < 0)
			enterWorld();
		else
			enterPlace(place);
	}

	public void release() {
		Equipment.releaseImages();
		host = null;
		effectPanel = null;
		instance = null;
	}

	public void update() {
		// 新游戏的第一帧请玩家输入名字 (GameScreen clears pendingAction after load)
		if (askName) {
			askName = false;
			game.pendingAction = 11;
		}
		// Keeps the counter within 0..1000.
		if (++frameCounter > 1000)
			frameCounter = 0;
		if (shakeTimer > 0)
			shakeTimer--;
		// States not listed here do nothing per update.
		switch (state) {
		case BATTLE:
		case 88:
		case 19:
			if (host != null) {
				// 出手的位置: where paint last drew the acting hero and its foe
				attackX = activeDrawX;
				attackY = activeDrawY;
				counterX = opponentDrawX;
				counterY = opponentDrawY;
				host.update();
			}
			break;
		case 139:
			host.updateCombo();
			break;
		case 7:
			advanceMessage();
			break;
		case 8:
			stepFadeIn();
			break;
		}
	}

	public void paint(Graphics g) {
		paintState(g, state);
	}

	private void paintState(Graphics g, int s) {
		switch (s) {
		case WORLD:
			drawWorld(g);
			break;
		case PLACE:
			drawPlace(g);
			break;
		case MENU:
			// The menu is drawn over the state it was opened from, read from the top of the
			// history.
			paintState(g, lastState());
			drawPopupMenu(g, menuItems, GameScreen.screenWidth - 80 >> 1, 20, 80,
					menuItems.length * BitmapFont.getFontHeight() + 10, menuCursor);
			drawFooter(g, true, true);
			break;
		case STATUS:
			drawStatus(g);
			break;
		case TITLES:
			drawTitles(g);
			break;
		case BAG:
			if (effectPanel != null)
				effectPanel.drawScreen(g);
			break;
		case SAVE:
			MainScreen.drawSaveScreen(g);
			break;
		case 78:
		case 79:
			MainScreen.drawHelp(g);
			break;
		case 80:
			// The music panel is drawn over the screen that opened it.
			paintState(g, settingsReturnState);
			MainScreen.drawMusicPanel(g);
			break;
		case BATTLE:
		case 88:
			host.paint(g);
			break;
		case 19:
			host.paint(g);
			drawSkillMenu(g);
			break;
		case ROSTER:
			host.paint(g);
			host.paintRoster(g);
			break;
		case 18:
			host.paint(g);
			host.paintRosterMenu(g);
			break;
		case 139:
			host.paintCombo(g);
			break;
		case 7:
		case 8:
			// A box returning to another box state would recurse without end, so the screen below
			// is drawn only for other states.
			if (dialogReturnState != 7 && dialogReturnState != 8)
				paintState(g, dialogReturnState);
			drawDialog(g);
			break;
		// Unknown states clear the screen to black.
		default:
			g.setColor(0);
			g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		}
	}

	public void keyPressed(int key) {
		switch (state) {
		case WORLD:
			worldKey(key);
			break;
		case PLACE:
			placeKey(key);
			break;
		case MENU:
			menuKey(key);
			break;
		case STATUS:
			statusKey(key);
			break;
		case TITLES:
			titlesKey(key);
			break;
		case BAG:
			if (effectPanel != null)
				effectPanel.onKey(key);
			// The bag screen can drop effectPanel while handling a key; the bag then closes by
			// returning to the previous state.
			if (effectPanel == null && state == BAG)
				popHistory();
			break;
		case SAVE:
			saveKey(key);
			break;
		case 78:
		case 79:
			MainScreen.handleScrollKey(key);
			break;
		case 80:
			MainScreen.handleSettingsKey(key);
			break;
		case BATTLE:
			// 选人时右软键打开队伍 (换人, 状态)
			if (key == -7 && attackCount == 1 && !confirmed) {
				activeUnit = units[activeRole];
				mode = 0;
				open(ROSTER);
			} else
				host.handleKey(key);
			break;
		case 88:
			host.handleTargetKey(key);
			break;
		case 19:
			host.handleSkillKey(key);
			break;
		case ROSTER:
			host.handleRosterKey(key);
			break;
		case 18:
			host.handleRosterMenuKey(key);
			break;
		case 7:
			closeMessage();
			break;
		case 8:
			// A yes key sets confirmPending, leaves the box and handles the same key again in the
			// asking screen, which can test the flag; the flag is cleared afterwards. The right
			// soft key (-7) only returns.
			if (key == -6 || key == -5 || key == 53) {
				confirmPending = true;
				state = dialogReturnState;
				keyPressed(key);
				confirmPending = false;
			} else if (key == -7) {
				state = dialogReturnState;
			}
			break;
		}
	}

	public void keyReleased(int key) {
	}

	// ------------------------------------------------------------------ 历史

	/** 进入新状态, remembering the current one for popHistory */
	static void open(int newState) {
		// Pushes the state being left; enterWorld and enterPlace clear this stack, so popHistory
		// stops at the map or place.
		logEntries.addElement(state + "@0");
		state = newState;
	}

	static void popHistory() {
		// An empty history leaves the state unchanged.
		if (logEntries.size() == 0)
			return;
		state = lastState();
		logEntries.removeElementAt(logEntries.size() - 1);
	}

	private static int lastState() {
		// Needs a non-empty history; MENU is entered through open, so it has one.
		String entry = (String) logEntries.lastElement();
		return Integer.parseInt(entry.substring(0, entry.indexOf('@')));
	}

	// ------------------------------------------------------------------ 对话框

	static void queueDialog(String text, Object owner) {
		// When no box is showing the text opens at once; otherwise it waits until closeMessage.
		dialogs.addElement(text);
		if (state != 7 && state != 8)
			nextMessage();
	}

	void showMessage(String text) {
		queueDialog(text, null);
	}

	/** 是否对话框: "yes" sets confirmPending and hands the key back to the screen that asked */
	static void askConfirm(String text) {
		// Does not use the message queue; a queued message opens only after a message box closes.
		dialogText = text;
		dialogReturnState = state;
		nextState = 0;
		state = 8;
	}

	private static void nextMessage() {
		// Requires a non-empty queue; queueDialog and closeMessage call it only then.
		dialogText = (String) dialogs.elementAt(0);
		dialogs.removeElementAt(0);
		dialogReturnState = state;
		nextState = 0;
		state = 7;
	}

	private static void closeMessage() {
		// The next queued message opens over the same return state, because nextMessage records
		// the state just restored.
		state = dialogReturnState;
		messageActive = false;
		if (dialogs.size() > 0)
			nextMessage();
	}

	static void advanceMessage() {
		// One grow step per update, stopping at 5.
		if (nextState < 5)
			nextState++;
	}

	static void stepFadeIn() {
		if (nextState < 5)
			nextState++;
	}

	static void drawDialog(Graphics g) {
		int lh = BitmapFont.getFontHeight();
		String[] lines = ImageUtil.wrapText(dialogText, 140, BitmapFont.measureText("一"));
		// Height grows with nextState: three 12-pixel lines give a full height of 52, drawn as
		// 52*1/5 = 10 at steps 0 and 1 and 52 at step 5.
		int h = (lines.length * lh + 16) * Math.max(1, nextState) / 5;
		int w = 156;
		int x = GameScreen.screenWidth - w >> 1;
		int y = GameScreen.screenHeight - h >> 1;
		drawButton(g, x, y, w, h, 0);
		if (nextState >= 5) {
			g.setColor(0xffffff);
			for (int i = 0; i < lines.length; i++)
				ImageUtil.drawString(g, lines[i], x + 8, y + 8 + i * lh);
		}
		// The right label shows only on a yes/no box.
		drawFooter(g, true, state == 8);
	}

	// ------------------------------------------------------------------ 画图工具

	static void drawHud(Graphics g, int x, int y) {
		drawButton(g, x, y, 176, 208, 0);
	}

	static void drawPanel(Graphics g, int x, int y) {
		drawButton(g, x, y, GameScreen.screenWidth - 2 * x, 96, 0);
	}

	static void blank(Graphics g, int x, int y, int w, int h) {
		g.setColor(0xe8d8b0);
		g.fillRect(x, y, w, h);
	}

	/** 按钮: style 0 panel, 1 selected, others plain */
	static void drawButton(Graphics g, int x, int y, int w, int h, int style) {
		// Dark fill for panels, brighter for the selected style, a third shade otherwise.
		g.setColor(style == 0 ? 0x3a2a1a : style == 1 ? 0x8a5a2a : 0x5a4030);
		g.fillRect(x, y, w, h);
		g.setColor(style == 1 ? 0xffe080 : 0xc0a070);
		g.drawRect(x, y, w - 1, h - 1);
	}

	static void drawFooter(Graphics g, boolean left, boolean right) {
		int y = GameScreen.screenHeight - BitmapFont.getFontHeight() - 2;
		if (left)
			BitmapFont.drawText(g, "确定", 2, y, 0xffffff);
		if (right)
			BitmapFont.drawText(g, "返回", GameScreen.screenWidth - 2 - BitmapFont.measureText("返回"), y, 0xffffff);
	}

	static void drawHeading(Graphics g, String s, int x, int y) {
		BitmapFont.drawText(g, s, x, y, 0xffe080);
	}

	static void drawNumber(Graphics g, long value, int x, int y, byte style) {
		String s = String.valueOf(value);
		g.setColor(0xffffff);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** 包裹格子 */
	static void drawBagCell(Graphics g, int x, int y, boolean selected, boolean flag) {
		g.setColor(selected ? 0xffe080 : 0x806040);
		g.drawRect(x, y, 24, 24);
	}

	/** 标签条, the labels ending 5 pixels below y (above the bag's divider line) */
	static void drawTabs(Graphics g, int x, int y, int sel, String[] labels, int style) {
		y += 5 - BitmapFont.getFontHeight();
		for (int i = 0; i < labels.length; i++) {
			int w = BitmapFont.measureText(labels[i]) + 6;
			if (i == sel) {
				g.setColor(0x8a5a2a);
				g.fillRect(x, y - 2, w, BitmapFont.getFontHeight() + 2);
			}
			BitmapFont.drawText(g, labels[i], x + 3, y - 1, i == sel ? 0xffffff : 0xc0a070);
			x += w;
		}
	}

	/** 背景: the world under an overlay, or black with no game */
	static void drawBackground(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		if (instance != null && instance.mapImage != null)
			g.drawImage(instance.mapImage, 0, 0, 0);
	}

	void drawPopupMenu(Graphics g, String[] options, int x, int y, int w, int h, int sel) {
		drawButton(g, x, y, w, h, 0);
		int lh = BitmapFont.getFontHeight();
		for (int i = 0; i < options.length; i++) {
			// Rows start 5 pixels below the panel top, one font height apart.
			int ty = y + 5 + i * lh;
			if (i == sel) {
				g.setColor(0x8a5a2a);
				g.fillRect(x + 3, ty, w - 6, lh);
			}
			BitmapFont.drawText(g, options[i], x + (w - BitmapFont.measureText(options[i]) >> 1), ty,
					i == sel ? 0xffffff : 0xc0a070);
		}
	}

	void drawTextLines(Graphics g, String[] lines, int x, int y, int w, int h) {
		if (lines == null)
			return;
		g.setClip(x, y, w, h);
		g.setColor(0xffffff);
		// 放不下时逐行上卷
		int over = lines.length - h / BitmapFont.getFontHeight();
		if (over > 0)
			y -= frameCounter / 15 % (over + 1) * BitmapFont.getFontHeight();
		for (int i = 0; i < lines.length; i++)
			ImageUtil.drawString(g, lines[i], x, y + i * BitmapFont.getFontHeight());
		// Restores the full-screen clip for later drawing.
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}

	void drawScrollBar(Graphics g, int x, int y, int pos, int total, int height) {
		g.setColor(0x806040);
		g.drawRect(x, y, 3, height);
		// A total of 0 draws no thumb. Example: height 60, pos 2, total 6 puts a 10-pixel thumb 20
		// pixels down.
		if (total > 0)
			g.fillRect(x, y + height * pos / total, 4, Math.max(2, height / total));
	}

	void drawHpBar(Graphics g, Combatant unit, int x, int y) {
		// A maxHp of 0 or less would divide by zero, so nothing is drawn.
		if (unit == null || unit.maxHp <= 0)
			return;
		g.setColor(0x400000);
		g.fillRect(x - 15, y, 30, 4);
		g.setColor(0xff2020);
		// 50 of 200 hp gives 30*50/200 = 7 pixels.
		g.fillRect(x - 15, y, 30 * unit.hp / unit.maxHp, 4);
	}

	void drawCharacterPanel(Graphics g, Combatant unit, int side) {
		if (unit == null)
			return;
		int lh = BitmapFont.getFontHeight();
		int y = GameScreen.screenHeight - 3 * lh - 10;
		drawButton(g, 0, y, GameScreen.screenWidth, 2 * lh + 8, 0);
		BitmapFont.drawText(g, unitName(unit, true) + " LV" + unit.level, 4, y + 4, 0xffffff);
		BitmapFont.drawText(g, "气血" + unit.hp + "/" + unit.maxHp + " 内力" + unit.mp, 4, y + 4 + lh, 0xffffff);
	}

	void drawStatusBar(Graphics g) {
		int lh = BitmapFont.getFontHeight();
		for (int i = 0; i < textLines.length; i++)
			BitmapFont.drawText(g, textLines[i], 4, 4 + i * lh, 0xffffff);
	}

	/** 技能菜单: the skills of the acting hero, the cursor on game.mode */
	private void drawSkillMenu(Graphics g) {
		Combatant u = activeUnit;
		int n = u.frontCount + u.backCount;
		String[] names = new String[n];
		for (int i = 0; i < n; i++)
			names[i] = SkillData.names[u.slots[i][0]] + " " + SkillData.getEnergyCost(u.slots[i][0], this);
		int lh = BitmapFont.getFontHeight();
		drawPopupMenu(g, names, 10, 10, GameScreen.screenWidth - 20, n * lh + 10, mode);
		// The description reads slots[mode], so it needs at least one skill.
		if (n > 0) {
			SkillMenu.items = ImageUtil.wrapText(SkillData.descriptions[u.slots[mode][0]], GameScreen.screenWidth - 28,
					BitmapFont.measureText("一"));
			drawTextLines(g, SkillMenu.items, 14, n * lh + 26, GameScreen.screenWidth - 28, 3 * lh);
		}
		drawFooter(g, true, true);
	}

	// ------------------------------------------------------------------ 新游戏

	private void newGame() {
		members.removeAllElements();
		heros.removeAllElements();
		tasksDone.removeAllElements();
		titlesDone.removeAllElements();
		// One Vector per item group, sized from Equipment.itemTable, so item data must be loaded
		// first.
		bag = new Vector[Equipment.itemTable.length];
		for (int i = 0; i < bag.length; i++)
			bag[i] = new Vector();
		gold = 1000;
		trainingPoints = 0;
		freeUltimate = true;
		// Start: 1000 silver, one type-0 hero at level 1, three of item 0 and two of item 4.
		addHero(0, 1);
		addItem(createItem(0, 3));
		addItem(createItem(4, 2));
	}

	/** 加入一个角色 */
	Combatant addHero(int type, int level) {
		Combatant hero = new Combatant(this, type);
		Combatant.setLevelTo(hero, level, true);
		int[] skills = Combatant.unitTypes[type].skills;
		for (int i = 0; skills != null && i < skills.length; i++)
			Combatant.addSkill(hero, skills[i], 1);
		members.addElement(hero);
		// Only the first mode2 members join the fighting party; later ones stay in members as
		// reserves.
		if (heros.size() < mode2)
			heros.addElement(hero);
		return hero;
	}

	// ------------------------------------------------------------------ 大地图与地点

	void enterWorld() {
		cursor = 0;
		// Puts the cursor on the location leading to the place being left, so it must run before
		// place is reset to -1.
		for (int i = 0; i < ActionPanel.locations.length; i++) {
			if (ActionPanel.locations[i].targetId == place)
				cursor = i;
		}
		mapImage = ImageUtil.loadImage(mapImage, "/world/map.png");
		markImage = ImageUtil.loadImage(markImage, "/world/mark.png");
		place = -1;
		logEntries.removeAllElements();
		state = WORLD;
	}

	private void drawWorld(Graphics g) {
		drawBackground(g);
		menuLeft[] locs = ActionPanel.locations;
		for (int i = 0; i < locs.length; i++) {
			g.drawImage(markImage, locs[i].x, locs[i].y, Graphics.HCENTER | Graphics.VCENTER);
			if (i == cursor) {
				g.setColor(0xffff00);
				g.drawRect(locs[i].x - 6, locs[i].y - 6, 12, 12);
			}
		}
		String name = locs[cursor].name;
		int y = GameScreen.screenHeight - 2 * BitmapFont.getFontHeight() - 6;
		BitmapFont.drawText(g, name, GameScreen.screenWidth - BitmapFont.measureText(name) >> 1, y, 0xffffff);
		drawFooter(g, true, false);
	}

	private void worldKey(int key) {
		cursor = moveCursor(cursor, ActionPanel.locations.length, key);
		if (key == -5 || key == 53) {
			enterPlace(ActionPanel.locations[cursor].targetId);
			// Entering a place saves to slot 2.
			saveGame(2);
		} else if (key == -6) {
			openMenu();
		}
	}

	/** 光标移动, wrapping over n entries: up, left, 2 and 4 go back; down, right, 8 and 6 on */
	private static int moveCursor(int cursor, int n, int key) {
		// Example: with n 4, up from 0 gives (0+3)%4 = 3.
		if (key == -1 || key == -3 || key == 50 || key == 52)
			return (cursor + n - 1) % n;
		if (key == -2 || key == -4 || key == 56 || key == 54)
			return (cursor + 1) % n;
		return cursor;
	}

	void enterPlace(int scene) {
		place = scene;
		int[] npcs = DataLoader.sceneNpcs[scene];
		Vector v = new Vector();
		for (int i = 0; i < npcs.length; i++)
			v.addElement(DataLoader.npcNames[npcs[i]]);
		// The menu is NPCs, then an explore entry only when the scene has monsters, then a return
		// entry; placeKey relies on that order.
		if (DataLoader.sceneMonsters[scene].length > 0)
			v.addElement("探索");
		v.addElement("返回大地图");
		placeItems = new String[v.size()];
		v.copyInto(placeItems);
		cursor = 0;
		logEntries.removeAllElements();
		state = PLACE;
	}

	private void drawPlace(Graphics g) {
		drawBackground(g);
		String name = DataLoader.sceneNames[place];
		BitmapFont.drawText(g, name, GameScreen.screenWidth - BitmapFont.measureText(name) >> 1, 6, 0xffff00);
		int lh = BitmapFont.getFontHeight();
		drawPopupMenu(g, placeItems, 30, 26, GameScreen.screenWidth - 60, placeItems.length * lh + 10, cursor);
		drawFooter(g, true, false);
	}

	private void placeKey(int key) {
		int n = placeItems.length;
		int npcs = DataLoader.sceneNpcs[place].length;
		cursor = moveCursor(cursor, n, key);
		switch (key) {
		case -5:
		case 53:
			// Below npcs is an NPC, the last entry is return, and anything else is explore.
			if (cursor < npcs) {
				talk(DataLoader.sceneNpcs[place][cursor]);
			} else if (cursor == n - 1) {
				enterWorld();
			} else {
				int[] types = DataLoader.sceneMonsters[place];
				// The count is one plus a random value bounded by min(3, number of types); each
				// monster is a random type from the scene's list, and repeats are allowed.
				int[] met = new int[1 + ImageUtil.randomInt(random, Math.min(3, types.length))];
				for (int i = 0; i < met.length; i++)
					met[i] = types[ImageUtil.randomInt(random, types.length)];
				encounter = met;
				encounterMap = new Integer(place);
				encounterEvent = null;
				startBattle(met, DataLoader.sceneLevels[place], false);
			}
			break;
		case -6:
			openMenu();
			break;
		}
	}

	/** 和 NPC 说话: the dialogue, then its shop or its task */
	private void talk(int npc) {
		int task = DataLoader.npcTasks[npc];
		// A shop belonging to this NPC opens the bag screen in shop form; the dialogue below is
		// still queued over it.
		for (int i = 0; i < NpcShopTable.shops.length; i++) {
			if (NpcShopTable.shops[i].npcId == npc) {
				effectPanel = new BagScreen(this, game, 0, NpcShopTable.shops[i]);
				open(BAG);
			}
		}
		// An unfinished task starts a fixed battle and queues its dialogue over it, skipping the
		// NPC's normal line.
		if (task >= 0 && !tasksDone.contains(new Integer(task))) {
			encounter = DataLoader.taskMonsters[task];
			encounterMap = new Integer(place);
			encounterEvent = new Integer(task);
			startBattle(encounter, DataLoader.taskLevels[task], true);
			queueDialog(DataLoader.dialogs[DataLoader.taskDialogs[task]], null);
			return;
		}
		queueDialog(DataLoader.npcNames[npc] + ":&" + DataLoader.dialogs[DataLoader.npcDialogs[npc]], null);
	}

	/** 任务奖励, granted once */
	static void grantReward(Integer task) {
		GameScreen2 gs = instance;
		// Completed tasks are skipped, so each reward is given once.
		if (gs.tasksDone.contains(task))
			return;
		gs.tasksDone.addElement(task);
		int t = task.intValue();
		gold += DataLoader.taskGold[t];
		StringBuffer text = new StringBuffer("任务完成&获得银两*" + DataLoader.taskGold[t] + "/&");
		gs.gainExp(DataLoader.taskExp[t], text);
		gs.giveItems(DataLoader.taskItems[t], text);
		if (DataLoader.taskHeroes[t] >= 0) {
			// A joining character starts at the leader's level.
			Combatant hero = gs.addHero(DataLoader.taskHeroes[t], ((Combatant) gs.members.elementAt(0)).level);
			text.append(gs.unitName(hero, true) + "加入队伍");
		}
		queueDialog(text.toString(), null);
	}

	/** 奖励的道具 {id, count}: into the bag, and named in the reward text */
	private void giveItems(int[][] items, StringBuffer text) {
		// A null list, as for a task with no items, adds nothing.
		for (int i = 0; items != null && i < items.length; i++) {
			addItem(createItem(items[i][0], items[i][1]));
			text.append(Equipment.getName(null, items[i][0], this) + "X" + items[i][1] + "&");
		}
	}

	/** 经验: every standing party member gains it and levels up */
	private void gainExp(int exp, StringBuffer text) {
		text.append("经验*" + exp + "/&");
		for (int i = 0; i < heros.size(); i++) {
			Combatant u = (Combatant) heros.elementAt(i);
			// Fallen members gain no experience.
			if (!u.standing)
				continue;
			u.exp += exp;
			// Levels up repeatedly while exp reaches expToNext, so one large gain can give several
			// levels, each announced.
			while (u.exp >= u.expToNext && u.level < Combatant.maxLevel) {
				Combatant.levelUp(u);
				text.append(unitName(u, true) + "升到" + u.level + "级&");
			}
		}
		// checkTitles can call gainExp, which calls checkTitles again; this ends because each
		// title is recorded before its rewards are given.
		checkTitles(text);
	}

	/** 称号: each one the leader's level has reached is obtained once, with its rewards and bonuses */
	private void checkTitles(StringBuffer text) {
		Combatant leader = (Combatant) members.elementAt(0);
		for (int i = 0; i < SkillTable.titles.length; i++) {
			Achievement a = SkillTable.titles[i];
			if (leader.level < a.requiredLevel || titlesDone.contains(new Integer(i)))
				continue;
			// Recorded before the rewards, so the nested gainExp and checkTitles calls skip this
			// title.
			titlesDone.addElement(new Integer(i));
			addTitleBonus(leader, a);
			// Derived stats are recomputed after the base stats change.
			Combatant.recalcAll(leader);
			gold += a.silverReward;
			text.append("获得称号" + a.title + "&银两*" + a.silverReward + "/&");
			giveItems(a.itemRewards, text);
			gainExp(a.expReward, text);
		}
	}

	/** 称号加成 on the base stats, in describe's order: 气血, 内力, 外攻, 防御, 暴击率, 致死率, 内防, 内攻 */
	private static void addTitleBonus(Combatant u, Achievement a) {
		short[] b = a.attributeBonuses;
		// A title without bonuses changes no stats; otherwise eight values are read.
		if (b == null)
			return;
		u.baseHp += b[0];
		u.baseMp += b[1];
		u.baseAttack += b[2];
		u.baseDefense += b[3];
		u.baseAccuracy += b[4];
		u.baseAgility += b[5];
		u.baseResistance += b[6];
		u.baseMagic += b[7];
	}

	void updateMenuItems() {
	}

	// ------------------------------------------------------------------ 游戏菜单

	private void openMenu() {
		menuCursor = 0;
		open(MENU);
	}

	private void menuKey(int key) {
		menuCursor = moveCursor(menuCursor, menuItems.length, key);
		switch (key) {
		case -7:
			popHistory();
			menuCursor = 0;
			break;
		case -5:
		// -6 selects here, while on the map and in places it opens this menu.
		case -6:
		case 53:
			switch (menuCursor) {
			case 0:
				openItems();
				break;
			case 1:
				openShop();
				break;
			case 2:
				mode = 0;
				showUnitStatus();
				break;
			case 3:
				mode = 0;
				open(TITLES);
				break;
			case 4:
				MainScreen.tick = 0;
				open(SAVE);
				break;
			case 5:
				MainScreen.openMusicSettings(state);
				break;
			case 6:
				MainScreen.showHelp(game);
				break;
			case 7:
				// Leaves for the main menu through the game's pending action.
				game.subCode = 21;
				game.pendingAction = 1;
				break;
			}
			break;
		}
	}

	void openItems() {
		// Same screen as the shop but with the bag's items loaded.
		effectPanel = new BagScreen(this, game, 0);
		effectPanel.loadAllItems();
		open(BAG);
	}

	void openShop() {
		effectPanel = new BagScreen(this, game, 0);
		open(BAG);
	}

	/** 状态: the roster member under game.mode */
	static void showUnitStatus() {
		open(STATUS);
	}

	private void drawStatus(Graphics g) {
		drawBackground(g);
		// mode indexes members here, and statusKey wraps it over their count.
		Combatant u = (Combatant) members.elementAt(mode);
		drawHud(g, GameScreen.screenWidth - 176 >> 1, GameScreen.screenHeight - 208 >> 1);
		int lh = BitmapFont.getFontHeight();
		String[] rows = {unitName(u, true) + " LV" + u.level, "经验 " + u.exp + "/" + u.expToNext,
				"气血 " + u.hp + "/" + u.maxHp, "内力 " + u.mp + "/" + u.maxMp, "攻击 " + u.attack,
				"法攻 " + u.magic, "防御 " + u.defense, "法防 " + u.resistance, "敏捷 " + u.agility,
				"命中 " + u.accuracy, "银两 " + gold, "修炼点数 " + trainingPoints};
		int x = (GameScreen.screenWidth - 176 >> 1) + 16;
		for (int i = 0; i < rows.length; i++)
			BitmapFont.drawText(g, rows[i], x, (GameScreen.screenHeight - 208 >> 1) + 12 + i * lh, 0xffffff);
		drawFooter(g, false, true);
	}

	private void statusKey(int key) {
		mode = moveCursor(mode, members.size(), key);
		if (key == -7)
			popHistory();
	}

	/** 成就: each title, obtained once the leader's level reaches it */
	private void drawTitles(Graphics g) {
		drawBackground(g);
		Achievement a = SkillTable.titles[mode];
		// 0 marks an obtained title and -1 one not yet obtained.
		String text = Achievement.describe(a, this, (byte) (titlesDone.contains(new Integer(mode)) ? 0 : -1));
		String[] lines = ImageUtil.wrapText(text, GameScreen.screenWidth - 20, BitmapFont.measureText("一"));
		drawButton(g, 4, 4, GameScreen.screenWidth - 8, GameScreen.screenHeight - 24, 0);
		g.setColor(0xffffff);
		drawTextLines(g, lines, 10, 10, GameScreen.screenWidth - 20, GameScreen.screenHeight - 34);
		drawFooter(g, false, true);
	}

	private void titlesKey(int key) {
		mode = moveCursor(mode, SkillTable.titles.length, key);
		if (key == -7)
			popHistory();
	}

	// ------------------------------------------------------------------ 存档

	private void saveKey(int key) {
		// Three slots, wrapping.
		saveSlot = moveCursor(saveSlot, 3, key);
		switch (key) {
		case -5:
		case -6:
		case 53:
			// Saves, returns to the menu, then shows the message over it.
			saveGame(saveSlot);
			popHistory();
			queueDialog("存档完成", null);
			break;
		case -7:
			popHistory();
			break;
		}
	}

	/** 存档: the game into gameName+"Game"+slot, the label into record 1 of gameName+"save" */
	void saveGame(int slot) {
		// The field order here must match loadGame exactly, since the record has no tags.
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(titlesDone.size());
			for (int i = 0; i < titlesDone.size(); i++)
				out.writeByte(((Integer) titlesDone.elementAt(i)).intValue());
			out.writeByte(members.size());
			for (int i = 0; i < members.size(); i++) {
				Combatant u = (Combatant) members.elementAt(i);
				out.writeByte(u.typeId);
				out.writeByte(u.level);
				// Each equipment slot goes through writeItem, which writes -1 for an empty one.
				for (int k = 0; k < u.items.length; k++)
					writeItem(out, u.items[k]);
				out.writeInt(u.exp);
				out.writeInt(u.hp);
				out.writeInt(u.mp);
				out.writeUTF(u.label);
				out.writeByte(u.frontCount + u.backCount);
				// Each skill slot is two shorts, passed back to addSkill on load.
				for (int k = 0; k < u.frontCount + u.backCount; k++) {
					out.writeShort(u.slots[k][0]);
					out.writeShort(u.slots[k][1]);
				}
			}
			out.writeLong(gold);
			out.writeInt(trainingPoints);
			for (int gi = 0; gi < bag.length; gi++) {
				out.writeShort(bag[gi].size());
				for (int k = 0; k < bag[gi].size(); k++)
					writeItem(out, (Equipment) bag[gi].elementAt(k));
			}
			out.writeShort(place);
			out.writeByte(tasksDone.size());
			for (int i = 0; i < tasksDone.size(); i++)
				out.writeShort(((Integer) tasksDone.elementAt(i)).intValue());
			out.writeByte(phase);
			out.writeBoolean(freeUltimate);
			writeStore(GameScreen.gameName + "Game" + slot, bytes.toByteArray());

			Combatant leader = (Combatant) members.elementAt(0);
			// Label such as name, level and the place, or the world map when place is -1.
			archiveLabels[slot] = unitName(leader, true) + " LV" + leader.level + " "
					+ (place < 0 ? "大地图" : DataLoader.sceneNames[place]);
			bytes = new ByteArrayOutputStream();
			out = new DataOutputStream(bytes);
			// All three labels are rewritten each time, so the save store's record holds every
			// slot's label.
			for (int i = 0; i < 3; i++)
				out.writeUTF(archiveLabels[i]);
			writeStore(GameScreen.gameName + "save", bytes.toByteArray());
		} catch (Exception e) {
			System.out.println("save: " + e);
		}
	}

	/** 一件道具: id (-1 for none), count, then the pieces forged into it */
	private static void writeItem(DataOutputStream out, Equipment e) throws Exception {
		// Pieces forged into an item are written recursively in the same form.
		out.writeShort(e == null ? -1 : e.typeIndex);
		if (e == null)
			return;
		out.writeShort(e.count);
		out.writeByte(e.fusedItems.size());
		for (int k = 0; k < e.fusedItems.size(); k++)
			writeItem(out, (Equipment) e.fusedItems.elementAt(k));
	}

	private Equipment readItem(DataInputStream in) throws Exception {
		// Mirrors writeItem: -1 returns null, otherwise the count and forged pieces follow.
		int id = in.readShort();
		if (id < 0)
			return null;
		Equipment e = createItem(id, in.readShort());
		int fused = in.readByte();
		for (int k = 0; k < fused; k++)
			e.fusedItems.addElement(readItem(in));
		return e;
	}

	private static void writeStore(String name, byte[] data) throws Exception {
		// The first write adds the record, which gets id 1 in a new RMS store; later writes
		// replace record 1.
		RecordStore rs = RecordStore.openRecordStore(name, true);
		if (rs.getNumRecords() == 0)
			rs.addRecord(data, 0, data.length);
		else
			rs.setRecord(1, data, 0, data.length);
		rs.closeRecordStore();
	}

	/** 读档; false when the slot holds no game */
	boolean loadGame(int slot) {
		try {
			// Opening with create true leaves an empty store for an unused slot, which then
			// returns false.
			RecordStore rs = RecordStore.openRecordStore(GameScreen.gameName + "Game" + slot, true);
			if (rs.getNumRecords() == 0) {
				rs.closeRecordStore();
				return false;
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			rs.closeRecordStore();
			members.removeAllElements();
			heros.removeAllElements();
			titlesDone.removeAllElements();
			int titles = in.readByte();
			for (int i = 0; i < titles; i++)
				titlesDone.addElement(new Integer(in.readByte()));
			int n = in.readByte();
			for (int i = 0; i < n; i++) {
				Combatant u = new Combatant(this, in.readByte());
				Combatant.setLevelTo(u, in.readByte(), true);
				for (int k = 0; k < u.items.length; k++)
					u.items[k] = readItem(in);
				// Title bonuses are not saved in the stats, so they are applied again to the
				// leader only, before recalcAll.
				for (int k = 0; i == 0 && k < titlesDone.size(); k++)
					addTitleBonus(u, SkillTable.titles[((Integer) titlesDone.elementAt(k)).intValue()]);
				Combatant.recalcAll(u);
				// Saved exp, hp and mp replace the values setLevelTo set.
				u.exp = in.readInt();
				u.hp = in.readInt();
				u.mp = in.readInt();
				// A member saved with no hp comes back fallen.
				u.standing = u.hp > 0;
				u.label = in.readUTF();
				int skills = in.readByte();
				for (int k = 0; k < skills; k++)
					Combatant.addSkill(u, in.readShort(), in.readShort());
				members.addElement(u);
				if (heros.size() < mode2)
					heros.addElement(u);
			}
			gold = in.readLong();
			trainingPoints = in.readInt();
			// The bag is sized from the current item table, one group per saved count.
			bag = new Vector[Equipment.itemTable.length];
			for (int gi = 0; gi < bag.length; gi++) {
				bag[gi] = new Vector();
				int items = in.readShort();
				for (int k = 0; k < items; k++)
					bag[gi].addElement(readItem(in));
			}
			place = in.readShort();
			tasksDone.removeAllElements();
			int tasks = in.readByte();
			for (int i = 0; i < tasks; i++)
				tasksDone.addElement(new Integer(in.readShort()));
			phase = in.readByte();
			freeUltimate = in.readBoolean();
			return true;
		} catch (Exception e) {
			System.out.println("load: " + e);
			return false;
		}
	}

	// ------------------------------------------------------------------ 包裹

	static Vector getMapList(int group) {
		return bag[group];
	}

	/** 背包中类别为 kind 的装备 */
	static Vector filterItemsByType(int kind) {
		Vector v = new Vector();
		for (int gi = 0; gi < bag.length; gi++) {
			for (int k = 0; k < bag[gi].size(); k++) {
				Equipment e = (Equipment) bag[gi].elementAt(k);
				// The grade is looked up in the group the item sits in.
				ItemGrade grade = Equipment.itemTable[gi].findById(e.typeIndex);
				if (grade != null && grade.category == kind)
					v.addElement(e);
			}
		}
		return v;
	}

	Equipment createItem(int id, int n) {
		return new Equipment(this, id, n);
	}

	/** 放入包裹; stackable groups merge; 包裹满了就放不进 */
	void addItem(Equipment item) {
		checkBagFull();
		// When the bag is full the item is dropped without a message.
		if (bagFull)
			return;
		Vector v = bag[Equipment.getGroupIdx(item.typeIndex, this)];
		// Stackable items merge counts: adding 3 and then 2 of one type leaves one entry of 5.
		if (Equipment.isRepeatable(item.typeIndex, this)) {
			for (int k = 0; k < v.size(); k++) {
				Equipment e = (Equipment) v.elementAt(k);
				if (e.typeIndex == item.typeIndex) {
					e.count += item.count;
					return;
				}
			}
		}
		v.addElement(item);
	}

	/** 用掉一个 */
	void tickItem(Equipment item) {
		// The item is removed from the bag once its count reaches 0.
		if (--item.count <= 0)
			refreshBag();
	}

	/** 清掉用完的道具 */
	static void refreshBag() {
		for (int gi = 0; gi < bag.length; gi++) {
			// Walks backward so a removal does not skip the next entry.
			for (int k = bag[gi].size() - 1; k >= 0; k--) {
				if (((Equipment) bag[gi].elementAt(k)).count <= 0)
					bag[gi].removeElementAt(k);
			}
		}
	}

	/** 包裹已满标记: 包裹里有 100 格道具 */
	static void checkBagFull() {
		int n = 0;
		for (int gi = 0; gi < bag.length; gi++)
			n += bag[gi].size();
		// Counts entries, not items, so a stack of 5 uses one of the 100 places.
		instance.bagFull = n >= 100;
	}

	/** 在战斗外使用道具, on the first party member; 用完了就关掉菜单 */
	void useSelectedItem() {
		Combatant[] targets = {itemTarget};
		Equipment.useItem(effectPanel.selected, this, targets);
		tickItem(effectPanel.selected);
		// When the item runs out, the bag screen returns to its top level.
		if (effectPanel.selected.count <= 0) {
			effectPanel.cancelSelection();
			effectPanel.mode = 0;
			effectPanel.cursor = 0;
			effectPanel.descImage = null;
		}
	}

	void restoreAll() {
		for (int i = 0; i < members.size(); i++) {
			Combatant u = (Combatant) members.elementAt(i);
			u.hp = u.maxHp;
			u.mp = u.maxMp;
			u.standing = true;
		}
	}

	/** 给予装备: the selected piece onto the leader's slot of its category; the piece worn there goes back */
	void giveEquipment() {
		Equipment e = effectPanel.selected;
		int limit = Equipment.getLimit(e.typeIndex, this);
		// A target below the item's level limit gets only a message.
		if (itemTarget.level < limit) {
			queueDialog("等级达到" + limit + "级才能装备", null);
			return;
		}
		int group = Equipment.getGroupIdx(e.typeIndex, this);
		// The equipment slot index is the item's category.
		int slot = Equipment.itemTable[group].findById(e.typeIndex).category;
		Equipment worn = itemTarget.items[slot];
		// The new piece leaves the bag before the worn one is added, so the swap frees a place
		// first.
		bag[group].removeElement(e);
		itemTarget.items[slot] = e;
		if (worn != null)
			addItem(worn);
		Combatant.recalcAll(itemTarget);
		// An emptied group sends the bag screen back to its top level.
		if (bag[group].size() == 0)
			effectPanel.mode = 0;
		effectPanel.cursor = 0;
		effectPanel.cancelSelection();
		effectPanel.descImage = null;
		queueDialog(unitName(itemTarget, true) + "装备了" + Equipment.getName(e, e.typeIndex, this), null);
	}

	void summonCompanion() {
	}

	String unitName(Combatant unit, boolean full) {
		// A custom label is used when set, otherwise the type's display name.
		return unit.label.length() > 0 ? unit.label : Combatant.getDisplayName(unit.typeId);
	}

	// ------------------------------------------------------------------ 战斗

	/** 开始战斗 with the party against the given monster types */
	void startBattle(int[] monsters, int level, boolean fixed) {
		host = new BattleScreen(this, game);
		settled = false;
		// Both sides have mode2 field slots; units holds the party in heros order.
		units = new Combatant[mode2];
		backupSlots = new Combatant[mode2];
		for (int i = 0; i < heros.size(); i++) {
			units[i] = (Combatant) heros.elementAt(i);
			units[i].finished = false;
		}
		activeUnit = null;
		feetItem = null;
		actors = null;
		enemyList = new Vector();
		for (int i = 0; i < monsters.length; i++) {
			Combatant m = new Combatant(this, monsters[i]);
			Combatant.setLevelTo(m, level, true);
			int[] skills = Combatant.unitTypes[monsters[i]].skills;
			for (int k = 0; skills != null && k < skills.length; k++)
				Combatant.addSkill(m, skills[k], 1);
			// The first mode2 monsters take the field and the rest wait in enemyList for
			// findAvailableUnit.
			if (i < mode2)
				backupSlots[i] = m;
			else
				enemyList.addElement(m);
		}
		hpValues = new int[mode2];
		highlight = new int[mode2];
		atkValues = new int[mode2];
		cooldowns2 = new int[mode2];
		effectList = new Vector();
		damageLog = new Vector();
		boxQueue = new Vector();
		pendingHints = new Vector();
		attackCount = 0;
		battleResult = 0;
		actionDelay = 4;
		playersActing = true;
		rowInset = 20;
		slideEnd = GameScreen.screenHeight - 135;
		fixedBattle = fixed;
		activeRole = 0;
		confirmed = false;
		resultFrame = 0;
		specialFrame = -1;
		Cutscene.active = null;
		background2 = ImageUtil.loadImage(null, "/battle/bg.png");
		readyMark = ImageUtil.loadImage(readyMark, "/battle/mark.png");
		coinIcon = ImageUtil.loadImage(coinIcon, "/battle/coin.png");
		portrait = ImageUtil.loadImage(portrait, "/battle/shadow.png");
		// Battle images and animations load on the first battle and are kept; background2 is
		// loaded each time and dropped by leaveBattle.
		if (digitImages == null) {
			digitImages = new Image[5];
			for (int i = 0; i < digitImages.length; i++)
				digitImages[i] = ImageUtil.loadImage(null, "/battle/num" + i + ".png");
			effectFrames = new Image[2];
			for (int i = 0; i < effectFrames.length; i++)
				effectFrames[i] = ImageUtil.loadImage(null, "/battle/effect" + i + ".png");
			coinAnim = new Animation("/battle/coin.ani");
			resultAnim = new Animation("/battle/result.ani");
			muAnim = new Animation("/battle/mu.ani");
			hitAnim = new Animation("/battle/hit.ani");
			dashAnim = new Animation("/battle/dash.ani");
			dieAnim = new Animation("/battle/die.ani");
			specialAnim = new Animation("/battle/special.ani");
			itemAnimLow = new Animation("/battle/item0.ani");
			itemAnimMid = new Animation("/battle/item1.ani");
			itemAnimHigh = new Animation("/battle/item2.ani");
		}
		open(BATTLE);
	}

	/** 胜利: experience, gold and drops, then back to where the battle began */
	void settleBattleReward() {
		// A second call after the battle is settled does nothing.
		if (settled)
			return;
		settled = true;
		int exp = 0;
		long silver = 0;
		StringBuffer text = new StringBuffer("战斗胜利&");
		for (int i = 0; i < encounter.length; i++) {
			UnitType t = Combatant.unitTypes[encounter[i]];
			// Per monster, exp is baseStats[0]/10+5 and silver baseStats[2]+10: 120 and 30 give 17
			// exp and 40 silver.
			exp += t.baseStats[0] / 10 + 5;
			silver += t.baseStats[2] + 10;
			int[][] drop = DataLoader.drops[encounter[i]];
			for (int k = 0; drop != null && k < drop.length; k++) {
				// drop[k][1] is a percent chance for one of item drop[k][0].
				if (ImageUtil.randomInt(random, 100) < drop[k][1]) {
					addItem(createItem(drop[k][0], 1));
					text.append("得到" + Equipment.getName(null, drop[k][0], this) + "&");
				}
			}
		}
		gold += silver;
		text.append("银两*" + silver + "/&");
		gainExp(exp, text);
		// Leaves the battle first, so the message shows over the place.
		leaveBattle();
		queueDialog(text.toString(), null);
		// A task reward queues its own message after the victory text.
		if (encounterEvent != null)
			grantReward(encounterEvent);
		encounter = null;
		encounterEvent = null;
	}

	/** 失败: the party wakes up on the world map with its wounds healed */
	void resetBattle() {
		if (settled)
			return;
		settled = true;
		leaveBattle();
		restoreAll();
		// Ends on the world map, after leaveBattle entered the place; the map cursor lands on the
		// battle's place.
		enterWorld();
		queueDialog("战斗失败", null);
	}

	void escapeBattle() {
		// Ends the battle with no rewards and skips the settled check.
		settled = true;
		leaveBattle();
	}

	private void leaveBattle() {
		for (int i = 0; i < members.size(); i++) {
			Combatant u = (Combatant) members.elementAt(i);
			u.buffs.removeAllElements();
			Combatant.recalcAll(u);
			Combatant.endAction(u);
			// Fallen members come back with 1 hp after any battle.
			if (u.hp <= 0) {
				u.hp = 1;
				u.standing = true;
			}
		}
		background2 = null;
		effectPanel = null;
		// Returns to the place stored when the battle started.
		enterPlace(place);
	}

	boolean hasActiveUnit(boolean heroes) {
		// backupSlots holds the enemies on the field.
		Combatant[] side = heroes ? units : backupSlots;
		for (int i = 0; i < side.length; i++) {
			if (side[i] != null && side[i].standing)
				return true;
		}
		return false;
	}

	int indexOfUnit(Combatant unit, boolean heroes) {
		Combatant[] side = heroes ? units : backupSlots;
		for (int i = 0; i < side.length; i++) {
			if (side[i] == unit)
				return i;
		}
		return -1;
	}

	/**
	 * All members, then the field enemies.
	 */
	Vector getActiveMembers() {
		Vector v = new Vector();
		for (int i = 0; i < members.size(); i++)
			v.addElement(members.elementAt(i));
		for (int i = 0; backupSlots != null && i < backupSlots.length; i++) {
			if (backupSlots[i] != null)
				v.addElement(backupSlots[i]);
		}
		return v;
	}

	/** 替补: the next reserve enemy, or null */
	static Combatant findAvailableUnit(Vector reserves, Combatant[] slots, Vector effects) {
		// Reserves are taken from the front, in the order startBattle queued them.
		if (reserves == null || reserves.size() == 0)
			return null;
		Combatant next = (Combatant) reserves.elementAt(0);
		reserves.removeElementAt(0);
		return next;
	}

	boolean canSwapIn(Combatant unit) {
		// A unit can come in only if it is standing and not already on the field.
		return unit.standing && indexOfUnit(unit, true) == -1;
	}

	static int applyBonusPercent(Combatant attacker, int amount, Combatant target) {
		// The attacker's affection is a percent bonus: 200 with 15 gives 230.
		return amount * (100 + attacker.affection) / 100;
	}

	/** 能用的技能数 */
	static int countUsableSkills(Combatant unit) {
		return unit.frontCount + unit.backCount;
	}

	/** 特技 (ids 27 to 35) get the starfield intro */
	static boolean isSpecialSkill(int skillId) {
		return skillId >= 27 && skillId <= 35;
	}

	static int calcExperience(int level) {
		// Levels past the table read its last entry: level 99 with 50 entries reads entry 49.
		return expTable[Math.min(level, expTable.length - 1)];
	}

	static void clearCache() {
		System.gc();
	}

	/** 技能特效脚本 */
	String getSkillScript(String key) {
		// Returns null for a key with no loaded script.
		return (String) scripts.get(key);
	}

	void updateTyping() {
	}

	void skipTyping() {
	}

	void handleEvent(Slot box) {
	}

	void parseEvents() {
	}
}
