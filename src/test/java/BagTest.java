/*
 * Drives a new game through key codes alone, then reads the game's fields to check the bag, item
 * use, selling, forging, wearing and both shops. Each test counts from the same starting point:
 * five of the first herb in bag slot 0, 清心散 in slot 1 and 1100 silver. menu and popup turn menu
 * rows, tabs and slots into key presses, toBattle reaches a seeded battle, and dialog reads the
 * private message text. -6 and -7 are the soft keys, -5 is fire, and -1 to -4 are up, down, left
 * and right.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** The bag, selling, forging, the NPC shop and the 商城 shop, driven by keys from a new game. */
public class BagTest {
	private GameScreen2 game;

	@Before
	public void newGame() throws Exception {
		// Each test builds its own game, so bag contents, silver and training points changed by
		// one test are not the next test's starting point.
		game = GameDriver.newGame("阿飞");
	}

	/**
	 * The bag group is the item id divided by 100, so createItem(100, 1) lands in group 1 and
	 * createItem(400, 1) in group 4.
	 */
	private static Equipment slot(int group, int k) {
		return (Equipment) GameScreen2.getMapList(group).elementAt(k);
	}

	/** The text of the open message or yes/no dialog. */
	private static String dialog() throws Exception {
		// dialogText is private and static, so it is opened with setAccessible and read with
		// get(null).
		Field f = GameScreen2.class.getDeclaredField("dialogText");
		f.setAccessible(true);
		return (String) f.get(null);
	}

	/** Game menu (left soft key), then row k: 0 包裹, 1 商城. */
	private static void menu(int k) {
		// The left soft key opens the game menu, and k presses of down move to the row before fire
		// enters it.
		GameDriver.key(-6);
		for (int i = 0; i < k; i++)
			GameDriver.key(-2);
		GameDriver.key(-5);
	}

	/** In the bag: tab t, then into the grid to slot k and open its popup. */
	private static void popup(int t, int k) {
		// Right steps across tabs before the grid is entered; with t = 0 the bag stays on the tab
		// it already shows.
		for (int i = 0; i < t; i++)
			GameDriver.key(-4);
		// Down leaves the tab row for the grid, and right then walks along the slots.
		GameDriver.key(-2);
		for (int i = 0; i < k; i++)
			GameDriver.key(-4);
		GameDriver.key(-5);
	}

	/** Explores the wild place until the party chooses its first command. */
	private void toBattle() throws Exception {
		// A fixed seed makes the encounter and every later roll the same on each run.
		GameScreen2.random = new Random(1);
		// Right, fire, down, fire: from the map into the wild place and its explore command.
		GameDriver.key(-4, -5, -2, -5);
		GameDriver.until(() -> {
			// Whenever state 7 is showing, fire is pressed to move past it, so the loop does not
			// wait forever for input.
			if (GameScreen2.state == 7)
				GameDriver.key(-5);
			// This is the point where the party picks its first command: one attack pending, still
			// in battle and no effect playing.
			return game.attackCount == 1 && GameScreen2.state == GameScreen2.BATTLE && game.effectList.size() == 0;
		});
	}

	@Test
	public void theBagShowsATabPerGroupTheGridAndTheDescription() {
		menu(0);
		assertEquals(GameScreen2.BAG, GameScreen2.state);
		BagScreen bag = game.effectPanel;
		// The 武器 tab is empty, so down does not enter its grid and mode stays 0.
		GameDriver.key(-4, -2);
		assertEquals("the 武器 tab is empty", 0, bag.mode);
		// Left back to the first tab, down into the grid and right to slot 1 show that herb's
		// description.
		GameDriver.key(-3, -2, -4);
		assertEquals(1, bag.mode);
		String text = String.join("", bag.descImage);
		assertTrue(text, text.contains("清心散") && text.contains("恢复内力300"));
		// Two right-soft-key presses leave the bag entirely, dropping effectPanel and going back
		// to the game menu.
		GameDriver.key(-7, -7);
		assertNull(game.effectPanel);
		assertEquals(GameScreen2.MENU, GameScreen2.state);
	}

	@Test
	public void usingAHerbHealsTheLeaderAndTheLastOneClosesThePopup() throws Exception {
		Combatant hero = (Combatant) game.heros.elementAt(0);
		// With hp at 1 the heal is 300 capped at maxHp, so the expected value is min(301, maxHp).
		hero.hp = 1;
		menu(0);
		popup(0, 0);
		GameDriver.key(-5);
		assertEquals(Math.min(301, hero.maxHp), hero.hp);
		assertEquals(4, slot(0, 0).count);
		assertTrue(dialog(), dialog().contains("气血恢复了"));
		// The further presses go on using the herb and dismissing its messages until the remaining
		// four are gone.
		GameDriver.key(-5, -5, -5, -5, -5, -5, -5, -5, -5);
		// With slot 0 removed, 清心散 (type 4) moves up and is the group's only entry.
		assertEquals(4, slot(0, 0).typeIndex);
		assertEquals(1, GameScreen2.getMapList(0).size());
		assertEquals(GameScreen2.BAG, GameScreen2.state);
		assertEquals(0, game.effectPanel.mode);
		assertNull(game.effectPanel.selected);
	}

	@Test
	public void reviveIsRefusedOutsideBattle() throws Exception {
		// Item 10 goes to herb slot 2, behind the two starting herbs.
		game.addItem(game.createItem(10, 1));
		menu(0);
		popup(0, 2);
		GameDriver.key(-5);
		assertEquals("只能在战斗中使用", dialog());
		assertEquals(1, slot(0, 2).count);
	}

	@Test
	public void inBattleTheBagHandsTheItemToTargeting() throws Exception {
		toBattle();
		Combatant hero = game.units[0];
		hero.hp = 10;
		GameDriver.key(-5);
		// Right is pressed until actionIndex reaches the items slot, at most five times, so a
		// different layout makes the test fail instead of looping.
		for (int i = 0; i < 5 && game.actionIndex != 1; i++)
			GameDriver.key(-4);
		GameDriver.key(-5);
		assertEquals(GameScreen2.BAG, GameScreen2.state);
		popup(0, 0);
		GameDriver.key(-5);
		// In battle, using the herb does not apply it: the game waits in state 88 with targetMode
		// 3 and the herb still selected.
		assertEquals(88, GameScreen2.state);
		assertEquals(3, game.targetMode);
		assertSame(slot(0, 0), game.effectPanel.selected);
		// Fire on the first target takes the herb at once, but the hp rises only as frames run.
		GameDriver.key(-5);
		assertEquals(4, slot(0, 0).count);
		GameDriver.until(() -> hero.hp > 10);
	}

	@Test
	public void sellingAHerbPaysATenthOfItsPriceAtLeastTen() {
		long gold = GameScreen2.gold, income = GameScreen2.saleIncome;
		menu(0);
		popup(0, 0);
		// Down to the second popup row, fire to sell and fire to confirm. A tenth of 止血草's price
		// of 20 is 2, which is raised to the minimum of 10.
		GameDriver.key(-2, -5, -5);
		assertEquals(gold + 10, GameScreen2.gold);
		assertEquals(income + 10, GameScreen2.saleIncome);
		assertEquals(4, slot(0, 0).count);
	}

	@Test
	public void stackedSundriesSellThroughTheQuantityPicker() throws Exception {
		game.addItem(game.createItem(400, 5));
		long gold = GameScreen2.gold, income = GameScreen2.saleIncome;
		menu(0);
		popup(4, 0);
		// Selling a stack first names the most that can be sold, and the next fire opens the
		// quantity picker.
		GameDriver.key(-2, -5);
		assertEquals("最多可出售5个", dialog());
		GameDriver.key(-5);
		// up and right raise the quantity, down and left lower it
		GameDriver.key(-1, -1, -1, -2, -4);
		// The keys add 3 to the starting amount and the dialog names 4, so the picker starts at 1.
		// Four at 10 each pay 40 and leave one 兽皮.
		GameDriver.key(-5);
		assertTrue(dialog(), dialog().contains("兽皮4个"));
		GameDriver.key(-5);
		assertEquals(gold + 40, GameScreen2.gold);
		assertEquals(income + 40, GameScreen2.saleIncome);
		assertEquals(1, slot(4, 0).count);
	}

	@Test
	public void aGemIsForgedIntoAWeapon() throws Exception {
		game.addItem(game.createItem(100, 1));
		game.addItem(game.createItem(300, 1));
		// Each of the two items is alone in its group, so both sit at slot 0.
		Equipment sword = slot(1, 0), gem = slot(3, 0);
		menu(0);
		popup(3, 0);
		GameDriver.key(-5);
		GameDriver.key(-5, -5);
		assertTrue(dialog(), dialog().contains("赤玉") && dialog().contains("铁剑"));
		GameDriver.key(-5);
		assertEquals("已经锻造完成！", dialog());
		// The gem object itself moves into the sword and leaves group 3.
		assertSame(gem, sword.fusedItems.elementAt(0));
		assertEquals(0, GameScreen2.getMapList(3).size());
		// Stat 2 of the sword reads 10 once the gem is fused in.
		assertEquals(10, Equipment.getVal(sword, 100, game)[2]);
	}

	@Test
	public void forgingIsRefusedPastTheSlotsOrTheLevel() throws Exception {
		game.addItem(game.createItem(100, 1));
		game.addItem(game.createItem(200, 1));
		game.addItem(game.createItem(300, 1));
		game.addItem(game.createItem(301, 1));
		Equipment sword = slot(1, 0);
		// Two gems added by hand take the sword's forging room without ever passing through the
		// bag.
		sword.fusedItems.addElement(game.createItem(300, 1));
		sword.fusedItems.addElement(game.createItem(300, 1));
		menu(0);
		popup(3, 0);
		GameDriver.key(-5, -5, -5, -5);
		assertEquals("此装备不可以锻造", dialog());
		assertEquals(2, sword.fusedItems.size());
		// Fire closes the message and the right soft key backs out. popup(0, 1) then moves no tab,
		// so it opens slot 1 of the tab still shown.
		GameDriver.key(-5, -7, -7, -7, -7);
		popup(0, 1);
		// This time the target is the armour 200, and gem 301 is refused because its level is
		// above the piece's.
		GameDriver.key(-5, -5, -5);
		assertEquals("宝石等级高于物品等级，无法锻造", dialog());
		assertEquals(0, slot(2, 0).fusedItems.size());
		assertEquals(2, GameScreen2.getMapList(3).size());
	}

	/** 给予装备 puts a piece on the leader, gives back the one worn there and refuses one above his level. */
	@Test
	public void wearingAPieceRaisesTheLeadersStatsAndSwapsOutTheOldOne() throws Exception {
		Combatant hero = (Combatant) game.heros.elementAt(0);
		int attack = hero.attack;
		game.addItem(game.createItem(100, 1));
		Equipment sword = slot(1, 0);
		menu(0);
		popup(1, 0);
		// The second popup row gives the piece to the leader.
		GameDriver.key(-2, -5);
		assertSame(sword, hero.items[0]);
		assertEquals(attack + 5, hero.attack);
		assertEquals(0, GameScreen2.getMapList(1).size());
		// Fire closes the message and three right-soft-key presses leave the bag, so menu(0) can
		// open it again.
		GameDriver.key(-5, -7, -7, -7);
		game.addItem(game.createItem(101, 1));
		menu(0);
		popup(1, 0);
		GameDriver.key(-2, -5);
		assertEquals(101, hero.items[0].typeIndex);
		// Attack is compared with the value before anything was worn: piece 101 adds 12 in place
		// of the sword's 5, not on top of it.
		assertEquals(attack + 12, hero.attack);
		// The piece that was taken off comes back to the bag as the same object.
		assertSame(sword, slot(1, 0));
		GameDriver.key(-5, -7, -7, -7);
		game.addItem(game.createItem(201, 1));
		menu(0);
		popup(2, 0);
		GameDriver.key(-2, -5);
		// A new hero is below level 2, so piece 201 stays in the bag and slot 1 stays empty.
		assertEquals("等级达到2级才能装备", dialog());
		assertNull(hero.items[1]);
		assertEquals(201, slot(2, 0).typeIndex);
	}

	@Test
	public void theShopkeeperSellsForSilver() throws Exception {
		// From a new game these three fires reach the shopkeeper's goods, which open in the bag
		// screen.
		GameDriver.key(-5, -5);
		GameDriver.key(-5);
		assertEquals(GameScreen2.BAG, GameScreen2.state);
		GameDriver.key(-2, -5);
		assertTrue(dialog(), dialog().contains("止血草") && dialog().contains("20"));
		GameDriver.key(-5);
		assertEquals("购买成功！已经放入行囊", dialog());
		// 1100 less the price of 20.
		assertEquals(1080, GameScreen2.gold);
		assertEquals(6, slot(0, 0).count);
	}

	@Test
	public void silverThatFallsShortBuysNothing() throws Exception {
		GameScreen2.gold = 10;
		menu(1);
		GameDriver.key(-2, -5, -5);
		assertEquals("金钱不足", dialog());
		assertEquals(10, GameScreen2.gold);
		assertEquals(5, slot(0, 0).count);
	}

	@Test
	public void theMallTradesTrainingPointsForExchangeGoods() throws Exception {
		game.trainingPoints = 60;
		menu(1);
		// Right to the mall's second tab, down into it and right twice to the good that costs 50
		// training points and no silver.
		GameDriver.key(-4, -2, -4, -4, -5);
		assertTrue(dialog(), dialog().contains("50 点修炼点数"));
		GameDriver.key(-5);
		assertEquals(10, game.trainingPoints);
		assertEquals(1100, GameScreen2.gold);
		assertEquals(102, slot(1, 0).typeIndex);
		// With 10 points left, the second purchase is refused and adds no weapon.
		GameDriver.key(-5, -5, -5);
		assertEquals("修炼点数不足", dialog());
		assertEquals(1, GameScreen2.getMapList(1).size());
	}

	@Test
	public void aFullBagRefusesPurchasesWithoutCharging() throws Exception {
		// A hundred one-slot pieces plus the two starting herbs are more than the bag takes; the
		// last assertion shows it stops at 100 entries.
		for (int i = 0; i < 100; i++)
			game.addItem(game.createItem(200, 1));
		game.trainingPoints = 60;
		menu(1);
		GameDriver.key(-2, -5, -5);
		assertEquals("背包已满！请及时清理背包", dialog());
		assertEquals(1100, GameScreen2.gold);
		assertEquals(5, slot(0, 0).count);
		// The same path as the mall test, up to the good that costs 50 points.
		GameDriver.key(-5, -7, -4, -2, -4, -4, -5, -5);
		assertEquals("背包已满！请及时清理背包", dialog());
		assertEquals(60, game.trainingPoints);
		assertEquals(100, GameScreen2.getMapList(0).size() + GameScreen2.getMapList(2).size());
	}

	@Test
	public void theShopChargesHalfAgainInBattle() throws Exception {
		toBattle();
		GameDriver.key(-5);
		// The shop is opened directly during the battle. It charges 20 x 1.5 = 30, so 1100 becomes
		// 1070.
		game.openShop();
		GameDriver.key(-2, -5, -5);
		assertEquals(1070, GameScreen2.gold);
		assertEquals(6, slot(0, 0).count);
	}

	/** 防具's durabilities 60..200 make 5 bands of 28; band 1 (88..116) is empty, so any piece of the group. */
	@Test
	public void aRandomPieceFromAnEmptyBandComesFromTheWholeGroup() {
		int id = Equipment.getRandVal(2, 1, new Random(1), game);
		// Only the group is checked, because after the fallback the id can be any piece in group
		// 2.
		assertEquals(2, Equipment.getGroupIdx(id, game));
	}

	@Test
	public void herbsAndSundriesStackButEquipmentTakesASlotEach() {
		// Herb 0 joins the starting stack of five, the two 400s share one slot, and each 100 takes
		// a slot of its own.
		game.addItem(game.createItem(0, 2));
		game.addItem(game.createItem(400, 1));
		game.addItem(game.createItem(400, 1));
		game.addItem(game.createItem(100, 1));
		game.addItem(game.createItem(100, 1));
		assertEquals(7, slot(0, 0).count);
		assertEquals(1, GameScreen2.getMapList(4).size());
		assertEquals(2, slot(4, 0).count);
		assertEquals(2, GameScreen2.getMapList(1).size());
	}
}
