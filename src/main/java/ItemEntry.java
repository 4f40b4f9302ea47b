/** 天赋: 属性类别 kind (levelUp 的顺序), 点数 value, 每点百分比 rate */
public final class ItemEntry {
	int kind;
	int value;
	int rate;
}
