/** NPC 商店表 */
public final class NpcShopTable {
	/**
	 * Null until filled; each entry is one NPC's shop.
	 */
	static SaveData[] shops = null;
}
