/** 角色或怪物的类型 */
public final class UnitType {
	String name;
	int element;
	/** 一级属性: 气血 内力 攻击 法攻 防御 法防 敏捷 命中 */
	int[] baseStats = new int[8];
	int[][] statTable;
	/** 会的技能号 (一级) */
	int[] skills;
	/** 动画缓存键 */
	int cacheKey;
}
