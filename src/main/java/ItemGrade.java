// 装备项类：表示一个装备的详细信息
public final class ItemGrade {

	/**
	 * The full item ID; its group is id / Equipment.groupSize.
	 */
	short id;                // 装备编号（用于查找）
	String name;             // 装备名称
	short[] data = null;     // 属性数组（气血、内力、攻击、防御等）
	String description = ""; // 装备描述文本
	short price;             // 装备价格
	short silverPrice;       // 购买价格（银两）
	short value = 0;         // 数值（大于 0 时列入 getItemEquipList）
	boolean isWeapon;        // 武器标记
	boolean isSpecial;       // 特殊装备标记（描述中显示锻造可增加的属性）
	boolean isSellable;      // 可出售标记
	byte minLevel;           // 等级字段
	byte iconIndex;          // 图标帧号
	byte forgeLimit;         // 可锻造次数上限
	byte category;           // 类别: 0-5 装备部位, 6-11 宝石 (嵌入部位 category-6)
	/**
	 * getLimit treats negative values as 0.
	 */
	short limit = 0;         // 装备等级要求（小于等于 0 表示无限制）
}
