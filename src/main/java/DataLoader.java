/*
 * Loads the game's data tables into static arrays here and on other classes, either by scanning a
 * text file read whole into memory or from a DataInputStream. Each load*Text method calls open,
 * which reads /option/<name>.txt, resets the parse position and clears the stream, then passes
 * that null to the matching read* method. read* stores its stream argument, so the shared helpers
 * num, str, ints, shorts and block read from the stream when one is set and from the text
 * otherwise. Fields must be read in the exact order they appear, because text parsing only
 * searches forward from pos and binary reads are positional.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * 数据载入: fills the game's tables, from the UTF-8 text files under /option/ or from the packed
 * binary stream.
 * 文本: "@count=N" 后是 N 条记录, 每条由标记 (如 "@item|") 开头, 字段 "@key=value|" 按固定顺序,
 * 最后一个字段到行尾 (CRLF)。二进制: 同样的字段依次排列, 数字为 writeInt, 文字和列表为 writeUTF
 * (列表写法同文本: "id,count;id,count")。read*(null) 解析 open 读入的文本。
 */
public final class DataLoader {
	/** 场景: 名称, NPC, 探索时遇到的怪物类型, 怪物等级 */
	static String[] sceneNames = null;
	/**
	 * Per scene, indices into the NPC tables; enterPlace turns each into a menu entry.
	 */
	static int[][] sceneNpcs = null;
	/**
	 * Monster type ids per scene; an empty row means the place offers no exploration entry.
	 */
	static int[][] sceneMonsters = null;
	static int[] sceneLevels = null;
	/** NPC: 名称, 对话号, 任务号 (-1 无) */
	static String[] npcNames = null;
	/**
	 * Index into dialogs for the NPC's normal line.
	 */
	static int[] npcDialogs = null;
	/**
	 * talk treats a value of 0 or more as a task number.
	 */
	static int[] npcTasks = null;
	/** 任务: 对话号, 怪物, 怪物等级, 奖励银两, 经验, 道具 {id,count}, 加入的角色类型 (-1 无) */
	static int[] taskDialogs = null;
	static int[][] taskMonsters = null;
	static int[] taskLevels = null;
	static int[] taskGold = null;
	static int[] taskExp = null;
	/**
	 * Rows of {item id, count}, or null when the task's items field is empty.
	 */
	static int[][][] taskItems = null;
	/**
	 * Read with num, so -1 means no character joins; grantReward checks for 0 or more.
	 */
	static int[] taskHeroes = null;
	/** 掉落: 每个怪物类型的 {道具号, 几率%} */
	static int[][][] drops = null;
	/** 对话 */
	static String[] dialogs = null;
	/** 配方: 可以锻造的装备号 */
	static int[] recipes = null;

	/** 文本模式的全文与解析位置; 二进制模式的数据流 (文本模式为 null) */
	private static String text;
	/**
	 * Text offset where the next field search starts; each str call leaves it at the end of the
	 * value it returned.
	 */
	private static int pos;
	/**
	 * Non-null selects binary mode for every field helper.
	 */
	private static DataInputStream in;

	private GameScreen game;

	DataLoader(GameScreen game) {
		this.game = game;
	}

	/**
	 * In text mode no helper reads the stream, so this catch does not fire; malformed text raises
	 * an unchecked exception instead.
	 */
	final void loadItemText() {
		try {
			readItems(open(game, "item"));
		} catch (IOException e) {
		}
	}

	final void loadEquipText() {
		try {
			readEquips(open(game, "equip"));
		} catch (IOException e) {
		}
	}

	final void loadLevelText(GameScreen game) {
		try {
			readLevels(open(game, "level"));
		} catch (IOException e) {
		}
	}

	static void loadSkillText(GameScreen game) {
		try {
			readSkills(open(game, "skill"));
		} catch (IOException e) {
		}
	}

	static void loadMonsterText(GameScreen game) {
		try {
			readMonsters(open(game, "monster"));
		} catch (IOException e) {
		}
	}

	static void loadNpcText(GameScreen game) {
		try {
			readNpcs(open(game, "npc"));
		} catch (IOException e) {
		}
	}

	static void loadSceneText(GameScreen game) {
		try {
			readScenes(open(game, "scene"));
		} catch (IOException e) {
		}
	}

	static void loadTaskText(GameScreen game) {
		try {
			readTasks(open(game, "task"));
		} catch (IOException e) {
		}
	}

	static void loadDropText(GameScreen game) {
		try {
			readDrops(open(game, "drop"));
		} catch (IOException e) {
		}
	}

	/** 对话只有文本格式, 二进制模式也读它 */
	static void loadDialogText(GameScreen game) {
		try {
			// Calls open directly rather than a read* method, so dialogs come from text regardless
			// of the mode used elsewhere.
			open(game, "dialog");
			// The count sizes the array and each record's id picks its slot, so ids must lie in
			// 0..count-1.
			dialogs = new String[num("count")];
			for (int i = 0; i < dialogs.length; i++) {
				rec("@dialog|");
				dialogs[num("id")] = str("text");
			}
		} catch (IOException e) {
		}
	}

	static void loadRecipeText(GameScreen game) {
		try {
			readRecipes(open(game, "recipe"));
		} catch (IOException e) {
		}
	}

	/** 帮助页由 MainScreen 直接读 "help"; 这里只读入帮助文件, 没有表要填 */
	static void loadHelpText(GameScreen game) {
		// The text returned is not kept here.
		game.readText("/option/help.txt");
	}

	/** "id,count;id,count" to rows {id,count}; null when empty */
	static int[][] parseItemList(String s) {
		// Empty input returns null rather than an empty array; giveItems and settleBattleReward
		// test for null.
		if (s.equals(""))
			return null;
		Vector rows = split(s, ";");
		int[][] list = new int[rows.size()][];
		for (int i = 0; i < list.length; i++) {
			Vector cells = split((String) rows.elementAt(i), ",");
			list[i] = new int[cells.size()];
			for (int k = 0; k < list[i].length; k++)
				list[i][k] = Integer.parseInt((String) cells.elementAt(k));
		}
		return list;
	}

	/** 道具文件: 分组总数, 然后是草药和杂项两组 */
	static void readItems(DataInputStream dis) throws IOException {
		in = dis;
		// The table is sized here from the groups count; readEquips does not allocate it, so
		// readItems must run first and both files fill the same table by group id.
		Equipment.itemTable = new MenuItem[num("groups")];
		readGroups();
	}

	/** 装备文件: 武器, 防具, 法宝三组 */
	static void readEquips(DataInputStream dis) throws IOException {
		in = dis;
		readGroups();
	}

	/** 技能, 然后是特效脚本 */
	static void readSkills(DataInputStream dis) throws IOException {
		in = dis;
		// Arrays are sized by count but indexed by each record's id, so ids must be below count.
		int n = num("count");
		SkillData.names = new String[n];
		SkillData.descriptions = new String[n];
		SkillData.table = new int[n][];
		SkillCost.texts = new String[n];
		SkillCost.costs = new int[n];
		for (int i = 0; i < n; i++) {
			// Field order in each record: id, name, row, fx, rage, intro.
			rec("@skill|");
			int id = num("id");
			SkillData.names[id] = str("name");
			SkillData.table[id] = ints("row");
			SkillCost.texts[id] = str("fx");
			SkillCost.costs[id] = num("rage");
			SkillData.descriptions[id] = str("intro");
		}
		// A second count follows the skill records and gives the number of effect scripts; a
		// repeated key replaces the earlier script in GameScreen2.scripts.
		n = num("count");
		for (int i = 0; i < n; i++) {
			rec("@script|");
			GameScreen2.scripts.put(str("key"), block());
		}
	}

	/** 角色与怪物类型; 每个类型一个动画缓存位, 键为类型号 */
	static void readMonsters(DataInputStream dis) throws IOException {
		in = dis;
		// size sets the table length and count the number of records, so ids may leave gaps that
		// stay null.
		Combatant.unitTypes = new UnitType[num("size")];
		// One cache slot per type slot, at the same index.
		AnimationCache.entries = new CacheEntry[Combatant.unitTypes.length];
		int n = num("count");
		for (int i = 0; i < n; i++) {
			rec("@unit|");
			UnitType u = new UnitType();
			CacheEntry c = new CacheEntry();
			int id = num("id");
			u.name = str("name");
			u.element = num("element");
			u.baseStats = ints("stats");
			u.skills = ints("skills");
			// The type's cache key and the entry's key are both the id, which is how
			// AnimationCache.getEntry pairs them.
			u.cacheKey = c.key = id;
			c.name = str("ani");
			Combatant.unitTypes[id] = u;
			AnimationCache.entries[id] = c;
		}
	}

	static void readNpcs(DataInputStream dis) throws IOException {
		in = dis;
		// Array length equals count, so every NPC id must be below count.
		int n = num("count");
		npcNames = new String[n];
		npcDialogs = new int[n];
		npcTasks = new int[n];
		for (int i = 0; i < n; i++) {
			rec("@npc|");
			int id = num("id");
			npcNames[id] = str("name");
			npcDialogs[id] = num("dialog");
			npcTasks[id] = num("task");
		}
	}

	static void readScenes(DataInputStream dis) throws IOException {
		in = dis;
		// Same sizing rule as NPCs: scene ids must be below count.
		int n = num("count");
		sceneNames = new String[n];
		sceneNpcs = new int[n][];
		sceneMonsters = new int[n][];
		sceneLevels = new int[n];
		for (int i = 0; i < n; i++) {
			rec("@scene|");
			int id = num("id");
			sceneNames[id] = str("name");
			sceneNpcs[id] = ints("npcs");
			sceneMonsters[id] = ints("monsters");
			sceneLevels[id] = num("level");
		}
	}

	static void readTasks(DataInputStream dis) throws IOException {
		in = dis;
		int n = num("count");
		taskDialogs = new int[n];
		taskMonsters = new int[n][];
		taskLevels = new int[n];
		taskGold = new int[n];
		taskExp = new int[n];
		taskItems = new int[n][][];
		taskHeroes = new int[n];
		for (int i = 0; i < n; i++) {
			rec("@task|");
			int id = num("id");
			taskDialogs[id] = num("dialog");
			taskMonsters[id] = ints("monsters");
			taskLevels[id] = num("level");
			taskGold[id] = num("gold");
			taskExp[id] = num("exp");
			// An empty items field stores null.
			taskItems[id] = parseItemList(str("items"));
			taskHeroes[id] = num("hero");
		}
	}

	/** 按怪物类型号存放; 没有掉落的类型为 null */
	static void readDrops(DataInputStream dis) throws IOException {
		in = dis;
		// Types with no drop record stay null; settleBattleReward skips them.
		drops = new int[num("size")][][];
		int n = num("count");
		for (int i = 0; i < n; i++) {
			rec("@drop|");
			drops[num("unit")] = parseItemList(str("items"));
		}
	}

	/** 成长与职业加成 (行 9 为怪物), 天赋行, 升级经验; 天赋表都为空 */
	static void readLevels(DataInputStream dis) throws IOException {
		in = dis;
		// Rows of growth and bonus, then three trailing fields read once after all grow records.
		int n = num("count");
		GameScreen2.growthTable = new int[n][];
		GameScreen2.cellTable = new int[n][];
		for (int i = 0; i < n; i++) {
			rec("@grow|");
			int id = num("id");
			GameScreen2.growthTable[id] = ints("growth");
			GameScreen2.cellTable[id] = ints("bonus");
		}
		// talent and exp are single lines read after the last grow record.
		GameScreen2.talentRows = ints("talent");
		// Each talent row gets a zero-length entry array.
		GameScreen2.talentEntries = new ItemEntry[GameScreen2.talentRows.length][0];
		// Read by calcExperience, which clamps the level to the last entry.
		GameScreen2.expTable = ints("exp");
	}

	static void readRecipes(DataInputStream dis) throws IOException {
		in = dis;
		// A single line of ids, or a zero-length array when empty.
		recipes = ints("ids");
	}

	/** 称号, 字段同 chenghao.txt */
	static void readTitles(DataInputStream dis) throws IOException {
		in = dis;
		// Unlike the other readers there is no rec call and the slot is the loop counter, not the
		// id; id and imgid are read only to move past them.
		SkillTable.titles = new Achievement[num("count")];
		for (int i = 0; i < SkillTable.titles.length; i++) {
			Achievement a = new Achievement();
			num("id");
			a.kind = (byte) num("type");
			a.cost = num("needmoney");
			a.requiredLevel = num("needlev");
			num("imgid");
			a.itemRewards = parseItemList(str("additem"));
			a.silverReward = num("addmoney");
			a.expReward = num("addexp");
			// addTitleBonus reads eight values from this array.
			a.attributeBonuses = shorts("addatt");
			a.title = str("name");
			a.description = str("intro");
			SkillTable.titles[i] = a;
		}
		// A count, then that many appadd lines, one per row of talentPercents.
		GameScreen2.talentPercents = new int[num("tianfuzhiye")][];
		for (int i = 0; i < GameScreen2.talentPercents.length; i++)
			GameScreen2.talentPercents[i] = ints("appadd");
	}

	/** NPC 商店, 字段同 NpcItemShop.txt */
	static void readShops(DataInputStream dis) throws IOException {
		in = dis;
		// Shops are stored in file order; talk finds a shop by comparing npcId.
		NpcShopTable.shops = new SaveData[num("count")];
		for (int i = 0; i < NpcShopTable.shops.length; i++) {
			SaveData shop = new SaveData();
			shop.npcId = num("id");
			shop.itemIds = ints("item");
			NpcShopTable.shops[i] = shop;
		}
	}

	/** 道具分组: 组的名称与标记, 然后是组内 size 个道具 (entries[id%100]) */
	private static void readGroups() throws IOException {
		// Each group record is followed directly by its size item records.
		int n = num("count");
		for (int i = 0; i < n; i++) {
			rec("@group|");
			MenuItem m = new MenuItem();
			m.type = (byte) num("id");
			m.name = str("name");
			// A flag is true only for the value 1; any other number reads as false.
			m.visible = num("visible") == 1;
			m.enabled = num("enabled") == 1;
			m.locked = num("locked") == 1;
			m.sellable = num("sellable") == 1;
			m.counter = num("counter") == 1;
			m.maxCount = num("maxCount") == 1;
			m.forgeable = num("forgeable") == 1;
			m.entries = new ItemGrade[num("size")];
			// The group id is used as the table index, so it must be below the groups count read
			// by readItems.
			Equipment.itemTable[m.type] = m;
			for (int k = 0; k < m.entries.length; k++) {
				rec("@item|");
				ItemGrade e = new ItemGrade();
				e.id = (short) num("id");
				e.name = str("name");
				e.data = shorts("data");
				e.price = (short) num("price");
				e.silverPrice = (short) num("silver");
				e.value = (short) num("value");
				e.isWeapon = num("weapon") == 1;
				e.isSpecial = num("special") == 1;
				e.isSellable = num("sell") == 1;
				e.iconIndex = (byte) num("icon");
				e.forgeLimit = (byte) num("forge");
				e.limit = (short) num("limit");
				e.category = (byte) num("type");
				e.description = str("intro");
				// The slot is id % 100, so it must be below size; two ids with the same remainder,
				// such as 203 and 303, share slot 3 and the later one replaces the earlier.
				m.entries[e.id % 100] = e;
			}
		}
	}

	/** 读入 /option/<name>.txt 并从头解析; 返回 null, 交给 read* 表示文本模式 */
	private static DataInputStream open(GameScreen game, String name) {
		// Resets the position and clears the stream before any field is read, so a text load never
		// continues from an earlier file or stream.
		text = game.readText("/option/" + name + ".txt");
		pos = 0;
		in = null;
		// The null return goes into the read* method's stream argument, which keeps it in text
		// mode.
		return null;
	}

	/** 移到下一条以 marker 开头的记录 */
	private static void rec(String marker) {
		// Binary records carry no markers, so nothing moves. A missing marker sets pos to -1, and
		// String.indexOf treats a negative start as 0, so the next field search begins at the
		// start of the text.
		if (in == null)
			pos = text.indexOf(marker, pos);
	}

	/** pos 之后下一个 @key= 的值, 到 '|' 或行尾为止 */
	private static String str(String key) throws IOException {
		if (in != null)
			return in.readUTF();
		// Finds "@key=" at or after pos, then its '='; the value runs to the nearer of the next
		// '|' and the next CRLF. Example: in "@id=4|@name=Sword\r\n" from pos 0, id gives "4" with
		// pos left on the '|'; name then finds no '|' before the CRLF and gives "Sword".
		int eq = text.indexOf("=", text.indexOf("@" + key + "=", pos));
		// The last field on a line ends at CRLF, so that field relies on a CRLF following it.
		int br = text.indexOf("\r\n", eq);
		pos = text.indexOf("|", eq);
		if (pos == -1 || pos > br)
			pos = br;
		return text.substring(eq + 1, pos);
	}

	private static int num(String key) throws IOException {
		// In binary mode the key is ignored and the next 4-byte int is returned.
		return in != null ? in.readInt() : Integer.parseInt(str(key));
	}

	/** 一行数字 "a,b,c"; 空值为空数组 */
	private static int[] ints(String key) throws IOException {
		String s = str(key);
		// Only the first ';' row is kept, so "1,2;3" yields {1,2}.
		return s.equals("") ? new int[0] : parseItemList(s)[0];
	}

	private static short[] shorts(String key) throws IOException {
		int[] v = ints(key);
		// Narrowing keeps the low 16 bits, so 70000 becomes 4464.
		short[] s = new short[v.length];
		for (int i = 0; i < v.length; i++)
			s[i] = (short) v[i];
		return s;
	}

	/** 特效脚本: 从 <init> 到 </init> 的整段 */
	private static String block() throws IOException {
		if (in != null)
			return in.readUTF();
		// Both tags are included in the result, and pos ends just past the 7-character "</init>".
		int start = text.indexOf("<init>", pos);
		pos = text.indexOf("</init>", start) + 7;
		return text.substring(start, pos);
	}

	private static Vector split(String s, String sep) {
		Vector v = new Vector();
		int p = 0;
		// The separator is matched as a whole string: "a;;b" gives "a", "", "b". The text after
		// the last separator is always added, so "" gives one empty element.
		for (int e; (e = s.indexOf(sep, p)) != -1; p = e + 1)
			v.addElement(s.substring(p, e));
		v.addElement(s.substring(p));
		return v;
	}
}
