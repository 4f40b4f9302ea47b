import javax.microedition.lcdui.Graphics;

/**
 * 技能: the static skill table, and one running skill effect (the blocks of its script).
 */
public final class SkillData {
	/** 技能名与说明 */
	static String[] names = null;
	static String[] descriptions = null;
	/**
	 * One row per skill: target type (0 one enemy, 1 all enemies, 2 one ally, 3 all allies, 4 self),
	 * effect kind, energy cost, power % and its rise per level, turns, value and its rise per level,
	 * hit chance % and its rise per level, hp percent.
	 */
	static int[][] table = null;

	GameScreen2 game;
	int skillId;
	Combatant[] targets;
	SkillTemplate template;
	ActionBlock[] blocks;
	int direction;
	int state;
	int counter;
	int stepIndex;

	SkillData(GameScreen2 game, int skillId) {
		this.game = game;
		this.skillId = skillId;
	}

	/**
	 * These getters do not read game; the duration and hp percent getters also ignore level.
	 */
	static int getTargetType(int id, GameScreen2 game) {
		return table[id][0];
	}

	static int getEffectKind(int id, GameScreen2 game) {
		return table[id][1];
	}

	static int getEnergyCost(int id, GameScreen2 game) {
		return table[id][2];
	}

	static int getPower(int id, GameScreen2 game, int level) {
		// Level 1 gives the base; base 120 rising 10 gives 140 at level 3.
		return table[id][3] + table[id][4] * (level - 1);
	}

	static int getDuration(int id, GameScreen2 game, int level) {
		return table[id][5];
	}

	static int getEffectValue(int id, GameScreen2 game, int level) {
		return table[id][6] + table[id][7] * (level - 1);
	}

	static int getHitChance(int id, GameScreen2 game, int level) {
		return table[id][8] + table[id][9] * (level - 1);
	}

	static int getHpPercent(int id, GameScreen2 game, int level) {
		return table[id][10];
	}

	/** 画正在播放的特效 */
	void paint(Graphics g) {
		// Only state 1 draws anything.
		if (state != 1 || blocks == null)
			return;
		for (int i = 0; i < blocks.length; i++) {
			ActionBlock b = blocks[i];
			// Finished blocks and blocks whose offset is still positive are not drawn.
			if (b != null && !b.finished && b.offset <= 0)
				Animation.paint(template.steps[stepIndex].anim, g, b.x, b.y, 0, b.timer, direction == 1);
		}
	}

	/** 结束时释放特效动画 */
	void finish() {
		// The template, its steps and each step may be absent, so each is checked before its
		// animation is cleared.
		for (int i = 0; template != null && template.steps != null && i < template.steps.length; i++) {
			if (template.steps[i] != null && template.steps[i].anim != null)
				Animation.clear(template.steps[i].anim);
		}
		// With blocks null, paint draws nothing after this.
		blocks = null;
	}
}
