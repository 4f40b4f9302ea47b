/** 正在播放的过场; null 表示没有 */
public final class Cutscene {
	/**
	 * startBattle sets this back to null at the start of every battle.
	 */
	static Object active = null;
}
