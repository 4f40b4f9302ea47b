/** 一次排队执行的战斗行动 */
public final class Action {
	Combatant actor;
	Combatant[] targets;
	int kind;
	int side;
	int amount;
	int[] amounts;
	boolean damages;
	boolean consumes;
	StatusEffect[] effects;
	/**
	 * Skill id and level default to -1 rather than 0, which is a valid skill table index.
	 */
	int skillId = -1;
	int skillLevel = -1;
	Combatant replacement;
}
