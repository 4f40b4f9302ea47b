/*
 * Checks the game's data tables three ways. After a real boot, it checks that the shipped text
 * files fill every table and that ids in one table point to existing rows in another. It feeds the
 * binary readers a hand-built stream and checks that each field lands where the text loader would
 * put it. It also checks that the text formats keep the rules the parsers depend on. The binary
 * test saves the shipped tables with Tables.save and restores them in finally, so later tests in
 * the same JVM still see shipped data.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import org.junit.Test;

public class DataLoaderTest {

	/** LogoScene's text loading fills every table the game reads, and the tables agree with each other. */
	@Test
	public void shippedTextFilesFillConsistentTables() throws Exception {
		// boot runs the start-up text loading, and everything below reads the static tables it
		// fills.
		GameDriver.boot();

		// 道具: 五组, entries[id%100] 连续无空
		assertEquals(5, Equipment.itemTable.length);
		// Entry k of group g must have id g*100+k, so an id finds its group by id/100 and its
		// entry by id%100 with no gaps.
		for (int g = 0; g < 5; g++) {
			MenuItem group = Equipment.itemTable[g];
			assertEquals(g, group.type);
			for (int k = 0; k < group.entries.length; k++) {
				assertEquals(g * 100 + k, group.entries[k].id);
				assertEquals(8, group.entries[k].data.length);
			}
		}
		assertEquals(13, Equipment.itemTable[0].entries.length);
		assertTrue(Equipment.itemTable[0].enabled && Equipment.itemTable[3].visible);
		assertEquals(6, Equipment.itemTable[3].entries[0].category);
		// Every recipe id must name an existing item.
		for (int i = 0; i < DataLoader.recipes.length; i++)
			assertItem(DataLoader.recipes[i]);

		// 技能: 每个脚本键都有 <init> 段, 特效动画存在
		for (int s = 0; s < SkillData.table.length; s++) {
			assertEquals(11, SkillData.table[s].length);
			// A skill's text is a comma-separated list of script keys.
			String[] keys = SkillCost.getSkillText(s).split(",");
			for (int k = 0; k < keys.length; k++) {
				String script = (String) GameScreen2.scripts.get(keys[k]);
				assertTrue(keys[k], script.indexOf("<init>") != -1 && script.indexOf("</init>") != -1);
				// The animation path runs from "@name:" to the next CRLF. A line without CRLF
				// makes indexOf return -1, and substring throws.
				String ani = script.substring(script.indexOf("@name:") + 6, script.indexOf("\r\n", script.indexOf("@name:")));
				assertResource(ani);
			}
		}

		// 角色: 英雄 0-2 与替换造型, 场景和任务用到的怪物都有类型, 技能和动画
		for (int t = 0; t < 3; t++) {
			assertUnit(t);
			assertUnit(t + 9);
		}
		for (int s = 0; s < DataLoader.sceneNames.length; s++) {
			for (int k = 0; k < DataLoader.sceneMonsters[s].length; k++)
				assertUnit(DataLoader.sceneMonsters[s][k]);
			for (int k = 0; k < DataLoader.sceneNpcs[s].length; k++)
				assertTrue(DataLoader.sceneNpcs[s][k] < DataLoader.npcNames.length);
		}
		for (int t = 0; t < DataLoader.taskDialogs.length; t++) {
			assertTrue(DataLoader.taskDialogs[t] < DataLoader.dialogs.length);
			for (int k = 0; k < DataLoader.taskMonsters[t].length; k++)
				assertUnit(DataLoader.taskMonsters[t][k]);
			// taskItems may be null for a task with no items, which the loop condition checks
			// before indexing; each row starts with the item id.
			for (int k = 0; DataLoader.taskItems[t] != null && k < DataLoader.taskItems[t].length; k++)
				assertItem(DataLoader.taskItems[t][k][0]);
		}
		assertEquals(1, DataLoader.taskHeroes[0]);
		assertEquals(2, DataLoader.taskHeroes[1]);
		for (int n = 0; n < DataLoader.npcNames.length; n++) {
			assertTrue(DataLoader.npcDialogs[n] < DataLoader.dialogs.length);
			// npcTasks is only bounded from above, so negative values pass here.
			assertTrue(DataLoader.npcTasks[n] < DataLoader.taskDialogs.length);
		}
		for (int u = 0; u < DataLoader.drops.length; u++) {
			for (int k = 0; DataLoader.drops[u] != null && k < DataLoader.drops[u].length; k++)
				assertItem(DataLoader.drops[u][k][0]);
		}

		// 大地图, 商店, 称号
		for (int i = 0; i < ActionPanel.locations.length; i++)
			assertTrue(ActionPanel.locations[i].targetId < DataLoader.sceneNames.length);
		// The first shop's NPC must have a task index below zero.
		assertTrue(DataLoader.npcTasks[NpcShopTable.shops[0].npcId] < 0);
		for (int i = 0; i < NpcShopTable.shops[0].itemIds.length; i++)
			assertItem(NpcShopTable.shops[0].itemIds[i]);
		assertEquals(5, SkillTable.titles[1].requiredLevel);

		// 等级表
		assertEquals(10, GameScreen2.growthTable.length);
		assertEquals(8, GameScreen2.cellTable[9].length);
		assertEquals(9, GameScreen2.talentRows.length);
		for (int f = 0; f < 9; f++) {
			assertNotNull(GameScreen2.talentEntries[f]);
			assertTrue(GameScreen2.talentRows[f] < GameScreen2.talentPercents.length);
		}
		assertEquals(51, GameScreen2.expTable.length);
	}

	/** The binary readers read the same records field for field, in LogoScene's order. */
	@Test
	public void binaryReadersFillTheSameTables() throws Exception {
		// Each write call below lays down the records for one reader, in the same order as the
		// read calls that follow.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// 道具: 分组数, 组数; 组: id 名称 七个标记 大小; 道具: id 名称 数据 买入数 银两 修炼点 商城 宝石 可卖 图标 锻造 等级 类别 说明
		write(out, 5, 1, 0, "草药", 0, 1, 1, 0, 1, 0, 0, 1,
				0, "止血草", "0,0,0,0,0,0,0,0", 1, 20, 0, 1, 0, 1, 0, 0, 0, -1, "恢复气血");
		write(out, 1, 1, "武器", 0, 0, 0, 1, 1, 1, 1, 1,
				100, "铁剑", "0,0,5,0,0,0,0,0", 1, 100, 0, 1, 0, 1, 6, 2, 0, 0, "");
		// 技能: id 名称 行 脚本键 怒气 说明; 脚本: 键 脚本
		write(out, 1, 0, "剑气", "0,0,10,200,10,0,0,0,100,0,0", "fx0", 0, "",
				1, "fx0", "<init>\r\n@name:/magic/fx0.ani\r\n@count:1\r\n@frame:2\r\n</init>");
		// 角色: 大小, 数目; id 名称 属性 能力 技能 动画
		write(out, 19, 1, 18, "野狼", 0, "50,10,14,8,8,8,8,8", "8", "/unit/u20.ani");
		// The remaining lines hold the records for NPCs, scenes, tasks, drops, levels, recipes,
		// titles and shops, in read order.
		write(out, 1, 0, "掌柜", 0, -1);
		write(out, 1, 0, "青石镇", "0", "", 1);
		write(out, 1, 0, 0, "18,18", 1, 200, 30, "0,3", 1);
		// Drops also declare size 19 with a row only for type 18, so drops[0] stays null.
		write(out, 19, 1, 18, "0,50");
		write(out, 1, 0, "60,10,8,4,4,4,4,4", "0,0,0,0,0,0,0,0", "-1,-1,-1,-1,-1,-1,-1,-1,-1", "0,30,80");
		write(out, "100");
		write(out, 1, 0, 0, 0, 1, 0, "0,2", 100, 10, "0,0,5,0,0,0,0,0", "初出茅庐", "说明", 1, "5,0,5,0,0,0,0,0");
		write(out, 1, 0, "0,100");
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		// The readers overwrite shared static tables; saving them first lets finally put the
		// shipped data back even when an assertion fails.
		Object[] shipped = Tables.save();
		try {
			DataLoader.readItems(dis);
			DataLoader.readEquips(dis);
			DataLoader.readSkills(dis);
			DataLoader.readMonsters(dis);
			DataLoader.readNpcs(dis);
			DataLoader.readScenes(dis);
			DataLoader.readTasks(dis);
			DataLoader.readDrops(dis);
			DataLoader.readLevels(dis);
			DataLoader.readRecipes(dis);
			DataLoader.readTitles(dis);
			DataLoader.readShops(dis);
			// Zero bytes left means each reader used exactly the fields written for it; a reader
			// reading one field too many or too few would leave bytes or shift every later record.
			assertEquals(0, dis.available());

			assertEquals("止血草", Equipment.itemTable[0].entries[0].name);
			assertTrue(Equipment.itemTable[0].enabled);
			assertEquals(5, Equipment.itemTable[1].findById(100).data[2]);
			// The energy cost is read with a null game, from the skill row alone.
			assertEquals(10, SkillData.getEnergyCost(0, null));
			assertTrue(((String) GameScreen2.scripts.get("fx0")).startsWith("<init>"));
			// The unit's animation path is reached through AnimationCache under the type's
			// cacheKey.
			assertEquals("/unit/u20.ani", AnimationCache.getEntry(Combatant.unitTypes[18].cacheKey).name);
			assertEquals(8, Combatant.unitTypes[18].skills[0]);
			assertEquals("青石镇", DataLoader.sceneNames[0]);
			assertEquals(0, DataLoader.sceneMonsters[0].length);
			// List fields become rows of an id and a number: the task items "0,3" give 3 at
			// [0][0][1], and the drops "0,50" give 50 for type 18.
			assertEquals(3, DataLoader.taskItems[0][0][1]);
			assertEquals(50, DataLoader.drops[18][0][1]);
			assertNull(DataLoader.drops[0]);
			assertEquals(60, GameScreen2.growthTable[0][0]);
			assertEquals(9, GameScreen2.talentEntries.length);
			assertEquals(80, GameScreen2.expTable[2]);
			assertEquals(100, DataLoader.recipes[0]);
			assertEquals(2, SkillTable.titles[0].itemRewards[0][1]);
			assertEquals(5, SkillTable.titles[0].attributeBonuses[2]);
			assertEquals(5, GameScreen2.talentPercents[0][2]);
			assertEquals(100, NpcShopTable.shops[0].itemIds[1]);
		} finally {
			Tables.restore(shipped);
		}
	}

	/** The formats the parsers rely on: item lists, and CRLF line ends in every shipped text file. */
	@Test
	public void formatRules() throws Exception {
		// An empty list gives null, not an empty array, which is why the task and drop loops above
		// check for null.
		assertNull(DataLoader.parseItemList(""));
		// ';' separates rows and ',' separates the values within a row.
		int[][] rows = DataLoader.parseItemList("300,1;0,3");
		assertArrayEquals(new int[] {300, 1}, rows[0]);
		assertArrayEquals(new int[] {0, 3}, rows[1]);
		String[] files = {"/tt", "/help", "set", "bigWorldMap", "chenghao", "NpcItemShop", "item", "equip", "skill",
				"monster", "npc", "scene", "task", "drop", "dialog", "level", "recipe", "help"};
		for (int i = 0; i < files.length; i++) {
			// Names starting with '/' are used as resource paths as given; the others are files
			// under /option/ with .txt added.
			String name = files[i].startsWith("/") ? files[i] : "/option/" + files[i] + ".txt";
			String s = new String(read(name), "UTF-8");
			// Each file must end with CRLF and have no LF outside a CRLF pair.
			assertTrue(name, s.endsWith("\r\n") && s.replace("\r\n", "").indexOf('\n') == -1);
		}
		// /help starts with a UTF-8 byte-order mark, which decodes to U+FEFF as the first char.
		assertEquals('\uFEFF', new String(read("/help"), "UTF-8").charAt(0));
	}

	/**
	 * One game at a time: stops the running one and waits for its thread to end (which destroys its
	 * MIDlet's context), then clears what the game keeps for the next one started in this JVM: the
	 * LogoScene, which loads only once, and this thread's MIDlet context.
	 */
	private static void write(DataOutputStream out, Object... fields) throws Exception {
		for (int i = 0; i < fields.length; i++) {
			// Strings are written with writeUTF (a two-byte length, then modified UTF-8) and every
			// other field as a four-byte int. Anything that is neither a String nor an Integer
			// throws ClassCastException.
			if (fields[i] instanceof String)
				out.writeUTF((String) fields[i]);
			else
				out.writeInt((Integer) fields[i]);
		}
	}

	private static byte[] read(String name) throws Exception {
		InputStream is = DataLoaderTest.class.getResourceAsStream(name);
		// A missing resource fails with its name before any read is tried.
		assertNotNull(name, is);
		return is.readAllBytes();
	}

	private static void assertResource(String name) throws Exception {
		assertNotNull(name, DataLoaderTest.class.getResourceAsStream(name));
	}

	private static void assertItem(int id) {
		// id / 100 picks the group, so with five groups an id of 500 or more throws
		// ArrayIndexOutOfBoundsException instead of failing the assertion.
		assertNotNull("item " + id, Equipment.itemTable[id / 100].findById(id));
	}

	private static void assertUnit(int type) throws Exception {
		UnitType u = Combatant.unitTypes[type];
		assertNotNull("unit " + type, u);
		assertEquals(8, u.baseStats.length);
		// Every skill id of the unit must have a name, and its cached animation file must be on
		// the classpath.
		for (int k = 0; k < u.skills.length; k++)
			assertNotNull(SkillData.names[u.skills[k]]);
		assertResource(AnimationCache.getEntry(u.cacheKey).name);
	}
}
