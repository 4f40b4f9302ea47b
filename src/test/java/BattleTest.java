import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** Battles as the player fights them: the commands, the enemy turn, status effects and the outcome. */
public class BattleTest {
	private GameScreen2 game;

	@Before
	public void newGame() throws Exception {
		game = GameDriver.newGame("阿飞");
	}

	/** Every roll of ImageUtil.randomInt(random, n) gives v % n, taking the values in turn. */
	private static Random rolls(final int... v) {
		return new Random() {
			int i;

			public int nextInt() {
				// Cycles through v, so a single value repeats on every roll.
				return v[i++ % v.length] << 1;
			}
		};
	}

	/**
	 * From the map into the wild place and "探索": 1 + roll % 3 monsters of type [18, 19, 20][roll % 3].
	 * Enemies attack hero row roll % 3, which must be filled.
	 */
	private void explore(int roll) throws Exception {
		GameScreen2.random = rolls(roll);
		GameDriver.key(-4, -5, -2, -5);
		toCommand();
	}

	/** Runs the battle until the party picks again or the battle has ended. */
	private void toCommand() throws Exception {
		// Lets the action begin first, since the condition below can still hold from the turn just
		// chosen.
		GameDriver.frames(3);
		GameDriver.until(() -> game.attackCount == 1 && game.effectList.size() == 0 || GameScreen2.state != GameScreen2.BATTLE);
	}

	/** Picks the hero in row `row`, then the coin slot: 0 attack, 1 items, 2 escape, 3 skills, 4 ultimate. */
	private void command(int row, int slot) {
		// Down at most 3 times, so a row that is never reached cannot loop forever.
		for (int i = 0; i < 3 && game.activeRole != row; i++)
			GameDriver.key(-2);
		GameDriver.key(-5);
		for (int i = 0; i < 2 && game.actionIndex != 0; i++)
			GameDriver.key(-1);
		if (slot > 0)
			GameDriver.key(new int[] {0, -4, -1, -3, -2}[slot]);
		GameDriver.key(-5);
	}

	/** Skill k of the hero in row `row`; fire also picks the first target when it asks for one. */
	private void skill(int row, int k) {
		command(row, 3);
		for (int i = 0; i < k; i++)
			GameDriver.key(-2);
		GameDriver.key(-5);
		// State 88 asks for a target, and fire takes the first one.
		if (GameScreen2.state == 88)
			GameDriver.key(-5);
	}

	private Combatant hero(int row) {
		return game.units[row];
	}

	private Combatant enemy(int row) {
		return game.backupSlots[row];
	}

	@Test
	public void exploringStartsARandomBattleReadyForCommands() throws Exception {
		// 60 % 3 = 0: one monster of type 18, attacking row 0.
		explore(60);
		assertEquals(GameScreen2.BATTLE, GameScreen2.state);
		assertFalse(game.fixedBattle);
		assertEquals(new Integer(1), GameScreen2.encounterMap);
		assertSame(game.heros.elementAt(0), hero(0));
		assertEquals(18, enemy(0).typeId);
		assertNull(enemy(1));
		assertEquals(0, game.activeRole);
		assertFalse(game.confirmed);
	}

	/** (attack x 100% - defense) x (100 + tier)%, landing once, shown as a number over the enemy. */
	@Test
	public void attackHitsTheEnemyOnceForAttackLessDefense() throws Exception {
		explore(60);
		Combatant wolf = enemy(0);
		int damage = (hero(0).attack - wolf.defense) * (100 + hero(0).affection) / 100;
		command(0, 0);
		assertEquals(88, GameScreen2.state);
		GameDriver.key(-5);
		GameDriver.until(() -> wolf.queue.size() > 0);
		DamageText number = (DamageText) wolf.queue.elementAt(0);
		assertEquals(-damage, number.value);
		assertFalse(number.critical);
		toCommand();
		assertEquals(wolf.maxHp - damage, wolf.hp);
		assertEquals(0, wolf.queue.size());
	}

	/** A roll under the crit rate (out of 500) doubles a skill; its mp is paid. */
	@Test
	public void skillOnOneEnemyPaysItsMpAndCritsDouble() throws Exception {
		// Every roll is 3: one type-18 monster, and 3 is under the crit rate, so damage doubles.
		explore(3);
		Combatant h = hero(0), wolf = enemy(0);
		int mp = h.mp;
		int damage = 2 * ((h.magic * SkillData.getPower(0, game, 1) / 100 - wolf.resistance) * (100 + h.affection) / 100);
		skill(0, 0);
		assertEquals(mp - SkillData.getEnergyCost(0, game), h.mp);
		toCommand();
		assertEquals(wolf.maxHp - damage, wolf.hp);
	}

	@Test
	public void skillOnAllEnemiesHitsEach() throws Exception {
		// 61 % 3 = 1: two type-19 monsters attack row 1, so a second hero fills it.
		game.addHero(1, 1);
		explore(61);
		skill(0, 1);
		toCommand();
		for (int i = 0; i < 2; i++)
			assertTrue(enemy(i).hp < enemy(i).maxHp);
	}

	@Test
	public void skillOnOneAllyHealsThePickedHero() throws Exception {
		// The caster is the hero in row 1.
		game.addHero(1, 1);
		explore(60);
		hero(0).hp = 10;
		skill(1, 0);
		toCommand();
		assertEquals(10 + hero(0).maxHp * SkillData.getPower(3, game, 1) / 100, hero(0).hp);
	}

	@Test
	public void skillOnAllAlliesHealsTheParty() throws Exception {
		game.addHero(1, 1);
		explore(60);
		hero(0).hp = 10;
		hero(1).hp = 10;
		skill(1, 1);
		toCommand();
		for (int i = 0; i < 2; i++)
			assertEquals(10 + hero(i).maxHp * SkillData.getPower(4, game, 1) / 100, hero(i).hp);
	}

	/** 蓄力 adds its value in percent (tenths of attack) to the caster's attack. */
	@Test
	public void skillOnSelfRaisesAttack() throws Exception {
		explore(60);
		int attack = hero(0).attack;
		skill(0, 2);
		toCommand();
		// attack / 10 comes first; for example attack 47 and value 20 give 4 x 20 / 10 = 8.
		assertEquals(attack + attack / 10 * SkillData.getEffectValue(5, game, 1) / 10, hero(0).attack);
		assertTrue(Combatant.hasBuff(hero(0), 1));
	}

	@Test
	public void skillIsRefusedWhenMpIsShort() throws Exception {
		explore(60);
		hero(0).mp = SkillData.getEnergyCost(0, game) - 1;
		skill(0, 0);
		// Refused before anything is spent: state 7 shows the refusal, the hero can still act and
		// no effect starts.
		assertEquals(7, GameScreen2.state);
		assertEquals(SkillData.getEnergyCost(0, game) - 1, hero(0).mp);
		assertFalse(hero(0).finished);
		assertEquals(0, game.effectList.size());
	}

	/** 八宝散 from the bag: 60% hp and 30% mp, counted once. */
	@Test
	public void itemFromTheBagRestoresTheHeroAndTheBattleGoesOn() throws Exception {
		game.addItem(game.createItem(8, 1));
		explore(60);
		Combatant h = hero(0);
		h.hp = 10;
		h.mp = 1;
		command(0, 1);
		assertEquals(GameScreen2.BAG, GameScreen2.state);
		GameDriver.key(-5, -4, -4, -5, -5);
		assertEquals(88, GameScreen2.state);
		GameDriver.key(-5);
		assertEquals(GameScreen2.BATTLE, GameScreen2.state);
		// Waits for mode 11 and then back to 0, so the restore is read after it has been applied
		// once.
		GameDriver.until(() -> h.mode == 11);
		GameDriver.until(() -> h.mode == 0);
		assertEquals(10 + h.maxHp * 60 / 100, h.hp);
		assertEquals(1 + h.maxMp * 30 / 100, h.mp);
		for (int i = 0; i < GameScreen2.getMapList(0).size(); i++)
			assertTrue(((Equipment) GameScreen2.getMapList(0).elementAt(i)).typeIndex != 8);
	}

	/** Rolls 0..33 of 100 escape: the party is back in the place; 34 fails and the enemy acts. */
	@Test
	public void escapeSucceedsOnRollsUpTo33() throws Exception {
		// 34 % 3 = 1: enemies attack row 1, so a second hero fills it.
		game.addHero(1, 1);
		explore(34);
		int hp = hero(1).hp;
		command(0, 2);
		GameDriver.key(-5, -5);
		assertNotNull(game.background2);
		toCommand();
		// 34 is above 33, so the escape fails and the enemy's hit lands on hero 1.
		assertTrue(hero(1).hp < hp);
		// A new Random: every later roll is 33.
		GameScreen2.random = rolls(33);
		command(0, 2);
		GameDriver.key(-5);
		assertNull(game.background2);
		assertNull(GameScreen2.encounter);
		GameDriver.key(-5);
		assertEquals(GameScreen2.PLACE, GameScreen2.state);
		assertEquals(1, game.place);
	}

	@Test
	public void escapeIsRefusedInAFixedBattle() throws Exception {
		GameScreen2.random = rolls(0);
		GameDriver.key(-5, -2, -5, -5);
		toCommand();
		assertTrue(game.fixedBattle);
		command(0, 2);
		GameDriver.key(-5);
		assertNotNull(game.background2);
		assertFalse(game.playersActing);
		GameDriver.key(-5);
		toCommand();
		assertEquals(GameScreen2.BATTLE, GameScreen2.state);
		assertTrue(hero(0).hp < hero(0).maxHp);
	}

	/** The first ultimate is free and downs every enemy; the next needs 2000 silver. */
	@Test
	public void ultimateIsFreeOnceThenCosts2000Silver() throws Exception {
		game.addHero(1, 1);
		explore(61);
		command(0, 4);
		// Cleared as soon as the free one is used.
		assertFalse(game.freeUltimate);
		GameDriver.until(() -> GameScreen2.state == GameScreen2.PLACE || GameScreen2.state == 7 && game.background2 == null);
		assertFalse(enemy(0).standing);
		assertFalse(enemy(1).standing);
		GameDriver.key(-5, -2, -5);
		toCommand();
		long gold = GameScreen2.gold;
		command(0, 4);
		// Short of 2000 silver: refused with state 7 and nothing charged.
		assertEquals(7, GameScreen2.state);
		assertEquals(gold, GameScreen2.gold);
		GameDriver.key(-5, -7);
		GameScreen2.gold = 2500;
		command(0, 4);
		// 2500 - 2000 = 500.
		assertEquals(500, GameScreen2.gold);
		GameDriver.until(() -> game.background2 == null);
	}

	/** The right soft key opens the roster: status of a member, and swapping a bench member in. */
	@Test
	public void rosterShowsStatusAndSwapsABenchMemberIn() throws Exception {
		game.addHero(1, 1);
		game.addHero(2, 1);
		Combatant bench = game.addHero(1, 1);
		explore(60);
		Combatant leader = hero(0);
		GameDriver.key(-7);
		assertEquals(GameScreen2.ROSTER, GameScreen2.state);
		GameDriver.key(-2, -2, -2, -5);
		assertEquals(18, GameScreen2.state);
		GameDriver.key(-2, -5);
		assertEquals(GameScreen2.STATUS, GameScreen2.state);
		GameDriver.key(-7);
		assertEquals(18, GameScreen2.state);
		GameDriver.key(-1, -5);
		assertEquals(GameScreen2.BATTLE, GameScreen2.state);
		// The swap spends the leader's turn; the bench member takes row 0 ready to act.
		assertTrue(leader.finished);
		GameDriver.until(() -> hero(0) == bench && bench.mode == 0 && game.attackCount == 1);
		assertSame(bench, game.heros.elementAt(0));
		assertEquals(0, game.hpValues[0]);
		assertFalse(bench.finished);
	}

	/** The enemy's plain attack: 90..110% of its attack less the hero's defense. */
	@Test
	public void enemyTurnAttacksAHero() throws Exception {
		explore(60);
		Combatant h = hero(0), wolf = enemy(0);
		command(0, 0);
		GameDriver.key(-5);
		toCommand();
		// Rolls of 60 give the low end, 90%: attack x 9 / 10 less defense.
		assertEquals(h.maxHp - (wolf.attack * 9 / 10 - h.defense), h.hp);
	}

	/** Enemy skills, cast on rolls of 0: 横扫 hits every standing hero, not only the one picked. */
	@Test
	public void enemySkillOnAllHeroesHitsEach() throws Exception {
		game.addHero(1, 1);
		explore(0);
		// Slot 0 becomes skill 1, and rolls of 0 make the wolf cast it.
		enemy(0).slots[0][0] = 1;
		enemy(0).magic = 100;
		skill(0, 2);
		toCommand();
		skill(1, 2);
		toCommand();
		for (int i = 0; i < 2; i++)
			assertTrue(hero(i).hp < hero(i).maxHp);
	}

	/** An enemy's single heal goes to the standing ally with the lowest hp, not to a fallen one. */
	@Test
	public void enemyHealSkipsAFallenAlly() throws Exception {
		game.addHero(1, 1);
		// 1 % 3 = 1 gives two type-19 monsters; enemy 1 is then downed by hand.
		explore(1);
		enemy(1).hp = 0;
		enemy(1).standing = false;
		enemy(0).hp = 10;
		enemy(0).slots[0][0] = 3;
		// The table is static and shared with later tests, so the value is put back in finally.
		int value = SkillData.table[3][6];
		SkillData.table[3][6] = 50;
		try {
			skill(0, 2);
			toCommand();
			skill(1, 2);
			toCommand();
		} finally {
			SkillData.table[3][6] = value;
		}
		// maxHp / 10 comes first; for example 95 gives 9 x 50 / 10 = 45.
		assertEquals(10 + enemy(0).maxHp / 10 * 50 / 10, enemy(0).hp);
	}

	/** The sacrifice skill (kind 9) with empty enemy slots: the caster falls and the battle is won. */
	@Test
	public void enemySacrificeBesideEmptySlotsEndsTheCaster() throws Exception {
		explore(0);
		Combatant wolf = enemy(0);
		assertNull(enemy(1));
		int kind = SkillData.table[8][1];
		// Restored in finally, like the heal value above.
		SkillData.table[8][1] = 9;
		try {
			skill(0, 2);
			toCommand();
		} finally {
			SkillData.table[8][1] = kind;
		}
		assertEquals(0, wolf.hp);
		assertNull(game.background2);
	}

	/** Poison takes value% of max hp at each turn's end while its turns last. */
	@Test
	public void poisonTicksEachTurnUntilItWearsOff() throws Exception {
		// Gives the hero skill 2 at level 1, which takes skill slot 3.
		Combatant.addSkill((Combatant) game.heros.elementAt(0), 2, 1);
		explore(60);
		Combatant h = hero(0), wolf = enemy(0);
		int tick = wolf.maxHp * SkillData.getEffectValue(2, game, 1) / 100;
		skill(0, 3);
		// hp is taken after the hit lands and before the first tick.
		GameDriver.until(() -> Combatant.hasBuff(wolf, 5));
		int hp = wolf.hp;
		// This hit uses magic less defense, not resistance.
		assertEquals(wolf.maxHp - (h.magic - wolf.defense) * (100 + h.affection) / 100, hp);
		toCommand();
		// The casting turn counts as one, so poison ticks duration - 1 times in all.
		for (int turn = 1; turn < SkillData.getDuration(2, game, 1); turn++) {
			assertEquals(hp - turn * tick, wolf.hp);
			skill(0, 2);
			toCommand();
		}
		assertFalse(Combatant.hasBuff(wolf, 5));
		assertEquals(hp - (SkillData.getDuration(2, game, 1) - 1) * tick, wolf.hp);
	}

	/** Hero buffs lose a turn after the party acts, also the one behind a buff that runs out. */
	@Test
	public void buffsAgeEachTurnAndRunOut() throws Exception {
		game.addHero(1, 1);
		explore(60);
		int attack = hero(0).attack;
		skill(1, 0);
		toCommand();
		skill(0, 2);
		toCommand();
		assertEquals(1, hero(0).buffs.size());
		StatusEffect up = (StatusEffect) hero(0).buffs.elementAt(0);
		assertEquals(1, up.kind);
		// One turn has already gone by the time it is checked.
		assertEquals(SkillData.getDuration(5, game, 1) - 1, up.turns);
		while (Combatant.hasBuff(hero(0), 1)) {
			// Rolls stay 60, above 33, so escape always fails and only spends a turn.
			command(0, 2);
			GameDriver.key(-5, -5);
			toCommand();
		}
		assertEquals(attack, hero(0).attack);
	}

	/** 横扫 plays its script "fx1": two effects per enemy in the middle of each, from /magic/fx1.ani. */
	@Test
	public void skillPlaysTheEffectsOfItsScript() throws Exception {
		game.addHero(1, 1);
		explore(61);
		skill(0, 1);
		Combatant h = hero(0);
		GameDriver.until(() -> h.action != null);
		SkillTemplate step = h.action.template.steps[0];
		assertEquals("middle", step.position);
		// 2 effects x 2 enemies = 4 blocks; blocks[2] is the first one on enemy 1.
		assertEquals(2 * 2, h.action.blocks.length);
		assertEquals(3, h.action.blocks[1].offset);
		assertEquals(enemy(1).screenX, h.action.blocks[2].x);
		// Compared by frame count, since the step's animation and a fresh load are different
		// objects.
		assertEquals(Animation.getFrameCount(new Animation("/magic/fx1.ani"), 0), Animation.getFrameCount(step.anim, 0));
		toCommand();
	}

	/** Victory: exp (baseHp / 10 + 5) and silver (baseAttack + 10) per monster, drops, a level-up. */
	@Test
	public void victoryGivesExpSilverAndDropsThenGoesBack() throws Exception {
		explore(0);
		Combatant h = hero(0);
		UnitType wolf = Combatant.unitTypes[18];
		int exp = wolf.baseStats[0] / 10 + 5;
		// Exactly one wolf's exp short of the next level, so the win leaves exp at 0.
		h.exp = h.expToNext - exp;
		long gold = GameScreen2.gold;
		while (game.background2 != null) {
			command(0, 0);
			GameDriver.key(-5);
			toCommand();
		}
		assertEquals(2, h.level);
		assertEquals(0, h.exp);
		assertEquals(GameScreen2.calcExperience(2), h.expToNext);
		assertEquals(gold + wolf.baseStats[2] + 10, GameScreen2.gold);
		// The wolf's drops fill two sundry slots.
		assertEquals(2, GameScreen2.getMapList(4).size());
		GameDriver.key(-5);
		assertEquals(GameScreen2.PLACE, GameScreen2.state);
		assertEquals(1, game.place);
		// Down and fire explore again; the new battle starts from row 0.
		GameDriver.key(-2, -5);
		toCommand();
		assertEquals(0, game.activeRole);
	}

	/** Defeat: the party wakes on the world map, healed. */
	@Test
	public void defeatWakesThePartyOnTheMap() throws Exception {
		explore(60);
		// With hp 1, and escape failing at roll 60, the wolf's hit downs the only hero.
		hero(0).hp = 1;
		command(0, 2);
		GameDriver.key(-5, -5);
		GameDriver.until(() -> GameScreen2.state != GameScreen2.BATTLE);
		assertEquals(7, GameScreen2.state);
		GameDriver.key(-5);
		assertEquals(GameScreen2.WORLD, GameScreen2.state);
		Combatant h = (Combatant) game.members.elementAt(0);
		assertTrue(h.standing);
		assertEquals(h.maxHp, h.hp);
	}

	/** The village head's bandits, beaten: the task's reward once, and no second battle. */
	@Test
	public void aTaskBattleWonGrantsItsRewardOnce() throws Exception {
		GameScreen2.random = rolls(0);
		GameDriver.key(-5, -2, -5, -5);
		toCommand();
		long gold = GameScreen2.gold;
		while (game.background2 != null) {
			command(0, 0);
			GameDriver.key(-5);
			toCommand();
		}
		// Past every message after the win, including the task's.
		while (GameScreen2.state == 7)
			GameDriver.key(-5);
		assertTrue(game.tasksDone.contains(new Integer(0)));
		assertEquals(2, game.members.size());
		long reward = GameScreen2.gold - gold;
		// More than the task's silver, since the battle's own silver is in it too.
		assertTrue(reward > DataLoader.taskGold[0]);
		// A second visit gives only a message: no battle, no reward and no second member.
		GameDriver.key(-2, -5);
		assertEquals(7, GameScreen2.state);
		assertNull(game.background2);
		GameDriver.key(-5);
		assertEquals(gold + reward, GameScreen2.gold);
		assertEquals(2, game.members.size());
	}
}
