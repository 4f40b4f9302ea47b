/** 技能特效的一个实例 */
public final class ActionBlock {
	int offset;
	int timer;
	int x, y;
	/**
	 * Starts false, so a new instance counts as still running.
	 */
	boolean finished;
}
