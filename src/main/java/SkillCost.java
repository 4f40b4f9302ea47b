/** 技能的特效脚本键与合体技的怒气消耗 */
public final class SkillCost {
	/** per skill: comma list of effect-script keys */
	static String[] texts = null;
	/** per skill: rage cost of a combo */
	static int[] costs = null;

	/**
	 * Nothing is kept per instance; all data is in the static arrays.
	 */
	SkillCost(GameScreen2 game) {
	}

	/**
	 * The arrays must be filled first, as skillId indexes them directly.
	 */
	static String getSkillText(int skillId) {
		return texts[skillId];
	}

	static int costOf(int skillId) {
		return costs[skillId];
	}
}
