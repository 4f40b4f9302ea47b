/** 大地图上的地点 */
public final class ActionPanel {
	/**
	 * Stays null until filled; GameScreen2 reads targetId, x, y and name from each entry.
	 */
	static menuLeft[] locations = null;
}
