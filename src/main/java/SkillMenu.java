/** 技能菜单: the lines of the current skill's page and the cursor over them */
public final class SkillMenu {
	/**
	 * Both are static, so one menu page is shared by the whole game.
	 */
	static String[] items = null;
	static int cursor = 0;
}
