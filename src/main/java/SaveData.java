/** 一个 NPC 商店: NPC 编号和出售的道具编号 */
public final class SaveData {
	int npcId;
	int[] itemIds;
}
