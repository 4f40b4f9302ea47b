/*
 * Plays a fresh game in each test with the keys a player would press, then checks the game's
 * static state. The tests cover the world map, entering places, NPC dialogue and shops, tasks,
 * titles, every game menu entry, and saving then reloading. Before each test a new game starts
 * with the hero named 阿飞, so each test begins on the world map with one hero and 1100 gold.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** A new game, the world map, the places and their NPCs, the game menu, saving and continuing. */
public class WorldTest {
	/**
	 * The game instance returned by GameDriver.newGame, the one that holds the hero and party
	 * lists.
	 */
	private GameScreen2 game;

	@Before
	public void newGame() throws Exception {
		game = GameDriver.newGame("阿飞");
	}

	/**
	 * Moves the selection down i entries with key -2 and does not confirm.
	 */
	private static void toEntry(int i) {
		for (int k = 0; k < i; k++)
			GameDriver.key(-2);
	}

	/** The town is location 0, the wild place location 1; fire enters the selected one. */
	private void enter(int location) {
		for (int k = 0; k < location; k++)
			GameDriver.key(-4);
		GameDriver.key(-5);
	}

	@Test
	public void newGameStartsWithANamedHeroOnTheMap() {
		assertEquals(GameScreen2.WORLD, GameScreen2.state);
		assertEquals(1, game.members.size());
		Combatant hero = (Combatant) game.heros.elementAt(0);
		assertEquals(0, hero.typeId);
		assertEquals(1, hero.level);
		assertEquals("阿飞", hero.label);
		assertEquals(1100, GameScreen2.gold);
		assertTrue(GameScreen2.getMapList(0).size() > 0);
	}

	@Test
	public void arrowsPickALocationAndEnteringItAutosaves() {
		// The test expects two presses of -3 to leave the cursor back on 1. It then expects the
		// next -4 and fire to enter location 0's place.
		GameDriver.key(-4);
		assertEquals(1, game.cursor);
		GameDriver.key(-3, -3);
		assertEquals(1, game.cursor);
		GameDriver.key(-4, -5);
		assertEquals(GameScreen2.PLACE, GameScreen2.state);
		assertEquals(ActionPanel.locations[0].targetId, game.place);
		// Entering a place writes an autosave, and its label in archive slot 2 carries the hero's
		// name.
		assertTrue(GameScreen2.archiveLabels[2].indexOf("阿飞") >= 0);
		toEntry(3);
		GameDriver.key(-5);
		assertEquals(GameScreen2.WORLD, GameScreen2.state);
	}

	@Test
	public void talkingShowsTheDialogueAndTheShopkeeperOpensHisShop() {
		enter(0);
		toEntry(2);
		GameDriver.key(-5);
		assertEquals(7, GameScreen2.state);
		GameDriver.paint();
		GameDriver.key(-5);
		assertEquals(GameScreen2.PLACE, GameScreen2.state);
		// Moves the selection up twice to the shopkeeper. Talking to him opens the effect panel,
		// and fire there shows the bag.
		GameDriver.key(-1, -1, -5);
		assertNotNull(game.effectPanel);
		GameDriver.key(-5);
		assertEquals(GameScreen2.BAG, GameScreen2.state);
	}

	/** The village head's task: a fixed battle, then its reward once, with hero 1 joining. */
	@Test
	public void aTaskIsAFixedBattleWhoseRewardComesOnce() {
		enter(0);
		toEntry(1);
		GameDriver.key(-5);
		assertTrue(game.fixedBattle);
		assertEquals(7, GameScreen2.state);
		GameDriver.key(-5);
		assertEquals(GameScreen2.BATTLE, GameScreen2.state);
		long gold = GameScreen2.gold;
		// Called twice on purpose: the party must still grow only to two, which shows the reward
		// is granted once.
		game.settleBattleReward();
		game.settleBattleReward();
		assertEquals(2, game.members.size());
		assertEquals(1, ((Combatant) game.members.elementAt(1)).typeId);
		// Checked with >= because the battle's own settlement may add gold on top of the task's.
		assertTrue(GameScreen2.gold >= gold + DataLoader.taskGold[0]);
		long after = GameScreen2.gold;
		GameDriver.key(-5, -5);
		assertEquals(GameScreen2.PLACE, GameScreen2.state);
		GameDriver.key(-5);
		assertEquals(7, GameScreen2.state);
		// Talking to the village head again after the task pays nothing more.
		assertEquals(after, GameScreen2.gold);
	}

	/** 初出茅庐 comes with a new game; level 5 brings 小有名气's silver, exp and bonuses, each title once. */
	@Test
	public void aTitleIsObtainedAtItsLevelWithItsRewardsOnce() {
		Combatant hero = (Combatant) game.heros.elementAt(0);
		assertEquals(5, ((Equipment) GameScreen2.getMapList(0).elementAt(0)).count);
		assertEquals(10, hero.exp);
		// With this much experience, granting reward 0 raises the hero to level 5 and leaves 50
		// exp over.
		hero.exp = 470;
		GameScreen2.grantReward(new Integer(0));
		assertEquals(5, hero.level);
		assertEquals(50, hero.exp);
		// The expected gold is the start's 1100, plus taskGold[0], plus the 500 silver of the
		// level-5 title.
		assertEquals(1100 + DataLoader.taskGold[0] + 500, GameScreen2.gold);
		// A level-5 hero built without titles is the baseline, so the differences are the title's
		// bonuses of 50 hp and 5 attack.
		Combatant plain = new Combatant(game, 0);
		Combatant.setLevelTo(plain, 5, true);
		assertEquals(plain.baseHp + 50, hero.baseHp);
		assertEquals(plain.baseAttack + 5, hero.baseAttack);
		assertTrue(hero.attack >= plain.attack + 5);
		long gold = GameScreen2.gold;
		GameScreen2.grantReward(new Integer(1));
		assertEquals(gold + DataLoader.taskGold[1], GameScreen2.gold);
		assertEquals(2, game.titlesDone.size());
		GameDriver.key(-5, -5);
		assertEquals(GameScreen2.WORLD, GameScreen2.state);
	}

	@Test
	public void everyGameMenuEntryOpensItsScreenAndComesBack() throws Exception {
		// The screen each game menu entry opens, by position. Entries 5 and 6 reuse the main
		// menu's volume (80) and help (78) screens.
		int[] states = {GameScreen2.BAG, GameScreen2.BAG, GameScreen2.STATUS, GameScreen2.TITLES, GameScreen2.SAVE, 80, 78};
		for (int i = 0; i < states.length; i++) {
			GameDriver.key(-6);
			assertEquals(GameScreen2.MENU, GameScreen2.state);
			toEntry(i);
			GameDriver.key(-5);
			assertEquals(states[i], GameScreen2.state);
			GameDriver.paint();
			// Some screens are nested, so -7 is pressed until the world map returns.
			while (GameScreen2.state != GameScreen2.WORLD)
				GameDriver.key(-7);
		}
		GameDriver.key(-6);
		// Entry 7 leaves the game and goes back to the main menu.
		toEntry(7);
		GameDriver.key(-5);
		GameDriver.until(() -> GameScreen2.state == 21);
	}

	@Test
	public void savingThenContinuingRestoresTheGame() throws Exception {
		Combatant hero = (Combatant) game.heros.elementAt(0);
		hero.exp = 470;
		GameScreen2.grantReward(new Integer(0));
		GameDriver.key(-5);
		enter(0);
		GameScreen2.gold = 1234;
		game.addItem(game.createItem(100, 1));
		((Equipment) GameScreen2.getMapList(1).elementAt(0)).fusedItems.addElement(game.createItem(300, 1));
		hero.items[1] = game.createItem(200, 1);
		hero.items[1].fusedItems.addElement(game.createItem(301, 1));
		// Stats are recomputed after equipping, so maxHp and hp include the fused item before they
		// are recorded for comparison.
		Combatant.recalcAll(hero);
		int maxHp = hero.maxHp, hp = hero.hp;
		GameDriver.key(-6);
		toEntry(4);
		// Game menu entry 4 is saving: fire opens the slot list, -2 picks the next slot, and fire
		// saves, which shows the state-7 dialog.
		GameDriver.key(-5, -2, -5);
		assertEquals(7, GameScreen2.state);
		GameDriver.key(-5);

		GameDriver.toMenu();
		// Gold is cleared before loading, so the 1234 seen afterwards can only come from the save.
		GameScreen2.gold = 0;
		GameDriver.key(-5, -2, -5);
		GameDriver.until(() -> GameScreen2.state == GameScreen2.PLACE);
		GameScreen2 loaded = GameScreen2.instance;
		assertEquals(1234, GameScreen2.gold);
		assertEquals(0, loaded.place);
		Combatant leader = (Combatant) loaded.heros.elementAt(0);
		assertEquals("阿飞", leader.label);
		Equipment sword = (Equipment) GameScreen2.getMapList(1).elementAt(0);
		assertEquals(100, sword.typeIndex);
		assertEquals(300, ((Equipment) sword.fusedItems.elementAt(0)).typeIndex);
		assertEquals(200, leader.items[1].typeIndex);
		assertEquals(301, ((Equipment) leader.items[1].fusedItems.elementAt(0)).typeIndex);
		// Equal maxHp after loading shows the equipment and its fused items were restored and
		// applied to the stats again.
		assertEquals(maxHp, leader.maxHp);
		assertEquals(2, loaded.titlesDone.size());
		assertEquals(hp, leader.hp);
	}
}
