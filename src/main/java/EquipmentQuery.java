/**
 * Answers stat, silver price, forge limit and description queries against Equipment.itemTable, and
 * applies consumable items to combatants. gs is set by the constructor; getSilverPrice and useItem
 * read gs.background2, which the code's own comments treat as the in-battle state, so the same
 * item can give different prices and effects depending on it. getVal sums fused items through
 * Equipment.getVal, which calls back into a fresh EquipmentQuery, so fusions nested inside fused
 * items are added in as well. useItem branches on the item's typeIndex, fills one change value per
 * target and shows messages through gs only when background2 is null.
 */
public final class EquipmentQuery {

	public EquipmentQuery(GameScreen2 gs) {
		this.gs = gs;

	}

	// 获取装备的属性值，含所有融合装备的累加
	// 下标依次为：气血、内力、攻击、防御、暴击率、躲闪率、内防、内攻
	int[] getVal(Equipment equipInst, int nID) {
		int equipGroup = nID / Equipment.groupSize;
		// 获取装备对应的属性数据
		ItemGrade equipMenu = Equipment.itemTable[equipGroup].findById(nID);
		// The result length follows the base entry's data array, and each fused item's array is
		// added index by index, so fused entries need data arrays no longer than the base.
		int[] bonus = new int[equipMenu.data.length];
		for (int k = 0; k < bonus.length; k++) {
			// Values are copied into a new array so that adding fused bonuses below never changes
			// the shared table entry.
			bonus[k] = Equipment.itemTable[equipGroup].findById(nID).data[k];
		}
		// 融合装备属性叠加
		if (equipInst != null) {
			int fusedCount = equipInst.fusedItems.size();
			for (int k = 0; k < fusedCount; k++) {
				// 获取融合装备的属性数据
				Equipment fusedEquip = (Equipment) equipInst.fusedItems
						.elementAt(k);
				// For example, a base attack of 10 plus two fused items with 5 each gives 20; each
				// fused item's own fused list is summed recursively first.
				int[] fusedBonus = Equipment.getVal(fusedEquip, fusedEquip.typeIndex, gs);
				for (int j = 0; j < fusedBonus.length; j++) {
					bonus[j] += fusedBonus[j];
				}
			}
		}
		return bonus;
	}

	// 属性名称
	static String getValName(int nIndex) {
		// Index order matches getVal's array; any index outside 0 to 7 yields an empty name.
		switch (nIndex) {
		default:
			return "";
		case 0:
			return "气血";
		case 1:
			return "内力";
		case 2:
			return "攻击";
		case 3:
			return "防御";
		case 4:
			return "暴击率";
		case 5:
			return "躲闪率";
		case 6:
			return "内防";
		case 7:
			return "内攻";
		}
	}

	// 获取装备的银两价格
	int getSilverPrice(int nID) {
		// 取得耐久
		int equipGroup = nID / Equipment.groupSize;
		int itemDur = Equipment.itemTable[equipGroup].findById(nID).silverPrice;
		if (gs.background2 != null) {
			// 战斗中提高 50%
			itemDur = itemDur * 3 / 2;
		}
		return itemDur;
	}

	// 获取装备可锻造次数上限
	int getForgeLimit(int nID) {
		int equipGroup = Equipment.getGroupIdx(nID, gs);
		return Equipment.itemTable[equipGroup].findById(nID).forgeLimit;
	}

	// 获取装备的描述文本
	String getItemDescription(int nID) {
		int equipGroup = nID / Equipment.groupSize;
		return Equipment.itemTable[equipGroup].findById(nID).description;
	}

	// 使用装备/道具，对目标列表生效，返回每个目标的数值变化量数组
	int[] useItem(Equipment equipInst, Combatant[] targets) {
		int targetCnt = targets.length;
		// Entries stay 0 for null targets and for item types that produce no numeric change.
		int changeData[] = new int[targetCnt]; // 记录每个目标的变化量
		String infoString = "";  // 用于显示消息的字符串
		// 效果数据
		int hpGains[] = { 100 * 3, 100 * 8, 100 * 15, 100 * 30 };
		int mpGains[] = { 100 * 3, 100 * 5, 100 * 7 + 5 * 10,
				100 * 10 };
		int item8Percents[] = { 60, 30 };  			// 类型 8 的气血、内力恢复百分比
		int item9Percents[] = { 100, 70 }; 			// 类型 9 的气血、内力恢复百分比
		int tierStep[] = { 1 };					// 好感提升值

		for (byte k = 0; k < targetCnt; k++) {
			Combatant pObj = targets[k];
			infoString = "";
			// 活着的目标
			if (pObj != null && pObj.standing) {
				switch (equipInst.typeIndex) {
				// 气血类道具
				case 0:
				case 1:
				case 2:
				case 3:
					// 保存当前气血值
					changeData[k] = pObj.hp;
					// 增加HP，不能超过最大HP
					changeData[k] += hpGains[equipInst.typeIndex];
					// For example, hp 900, maxHp 1000 and type 1 give 900 + 800 = 1700, which is
					// capped to 1000, so the change is 100.
					if (changeData[k] > pObj.maxHp) {
						changeData[k] = pObj.maxHp;
					}
					// 计算HP差值
					changeData[k] -= pObj.hp;

					// 显示信息
					if (gs.background2 == null) {
						// When background2 is set, hp is not changed here; only the capped amount
						// is returned in changeData.
						pObj.hp += changeData[k];
						infoString = gs.unitName(pObj, true) + "气血恢复了"
								+ changeData[k]; 
					}
					break;

				// 内力类道具
				case 4:
				case 5:
				case 6:
				case 7:
					// 保存当前内力值
					changeData[k] = pObj.mp;
					// 增加MP，不能超过最大MP
					changeData[k] += mpGains[equipInst.typeIndex
							- 4];
					if (changeData[k] > pObj.maxMp) {
						changeData[k] = pObj.maxMp;
					}
					// 计算MP差值
					changeData[k] -= pObj.mp;

					// 显示信息
					if (gs.background2 == null) {
						pObj.mp += changeData[k];
						infoString = gs.unitName(pObj, true) + "内力恢复了"
								+ changeData[k]; 
					}
					break;

				// 气血和内力（百分比）
				case 8:
					// 保存当前气血值
					changeData[k] = pObj.hp;

					// 增加HP，不能超过最大HP
					changeData[k] += item8Percents[0] * pObj.maxHp
							/ 100;

					// Type 8 restores a share of the maximum, rounded down; for example, maxHp 500
					// gives 300, so with hp 400 the total is capped at 500 and the gain is 100.
					// This case changes hp and mp whatever background2 is.
					if (changeData[k] > pObj.maxHp) {
						changeData[k] = pObj.maxHp;
					}

					// 计算HP差值
					changeData[k] -= pObj.hp;

					// 增加HP
					pObj.hp += changeData[k];
					infoString = gs.unitName(pObj, true) + "气血恢复了"
							+ changeData[k];

					// 计算增加的内力值
					changeData[k] = pObj.mp;

					// 增加MP，不能超过最大MP
					changeData[k] += item8Percents[1] * pObj.maxMp
							/ 100;

					// changeData[k] is reused for MP, so for types 8 and 9 the returned value is
					// the MP gain, not the HP gain.
					if (changeData[k] > pObj.maxMp) {
						changeData[k] = pObj.maxMp;
					}

					// 计算差值
					changeData[k] -= pObj.mp;

					// 增加MP
					pObj.mp += changeData[k];

					// 显示信息
					infoString = gs.unitName(pObj, true) + "内力恢复了"
							+ changeData[k];
					break;

				// Same steps as type 8, using 100% of maxHp and 70% of maxMp.
				case 9:
					// 保存当前气血值
					changeData[k] = pObj.hp;

					// 增加HP，不能超过最大HP
					changeData[k] += item9Percents[0] * pObj.maxHp
							/ 100;

					if (changeData[k] > pObj.maxHp) {
						changeData[k] = pObj.maxHp;
					}

					// 计算差值
					changeData[k] -= pObj.hp;

					// 增加HP
					pObj.hp += changeData[k];
					infoString = gs.unitName(pObj, true) + "气血恢复了"
							+ changeData[k];

					// 计算增加的内力值
					changeData[k] = pObj.mp;

					// 增加MP，不能超过最大MP
					changeData[k] += item9Percents[1] * pObj.maxMp
							/ 100;

					if (changeData[k] > pObj.maxMp) {
						changeData[k] = pObj.maxMp;
					}

					// 计算差值
					changeData[k] -= pObj.mp;
					// 增加MP
					pObj.mp += changeData[k];
					// 显示信息
					infoString = gs.unitName(pObj, true) + "内力恢复了"
							+ changeData[k];
					break;

				// 复活道具（对活着的角色使用）
				case 10:
					// 角色复活
					pObj.standing = true;

					// 气血值计算
					changeData[k] = (pObj.maxHp >> 1);

					// 最小值为1
					if (changeData[k] == 0) {
						changeData[k] = 1;
					}

					// 恢复气血
					if (gs.background2 == null) {
						// The heal is half the maximum, rounded down by the shift, with a minimum
						// of 1; for example, maxHp 301 gives 150, and the sum is capped at maxHp.
						pObj.hp += changeData[k];
						if (pObj.hp > pObj.maxHp)
							pObj.hp = pObj.maxHp;
					}

					// 内力值计算
					changeData[k] = (pObj.maxMp >> 1);

					// 最小值为1
					if (changeData[k] == 0) {
						changeData[k] = 1;
					}

					// 恢复内力
					if (gs.background2 == null) {
						pObj.mp += changeData[k];
						if (pObj.mp > pObj.maxMp)
							pObj.mp = pObj.maxMp;
						infoString = gs.unitName(pObj, true) + "复活了"; // 显示信息
					}
					// The value returned for this target is the MP amount, since the HP amount was
					// overwritten.
					break;

				// 解除中毒道具（对活着的角色使用）
				case 11:
					// 不在战斗中
					if (gs.background2 == null) {
						infoString = "只能在战斗中使用";
						break;
					}
					if (Combatant.hasBuff(pObj, 5)) { // 清除中毒
						infoString = "解除" + gs.unitName(pObj, true) + "中毒状态";
						Combatant.removeBuff(pObj, 5);
					}
					break;

				// 好感提升道具（对活着的角色使用）
				case 12:
					// 取得当前好感
					changeData[k] = pObj.affection;

					// 加上好感提升量
					changeData[k] += tierStep[0];

					// Affection (affection) is capped at maxAffection, so a capped target returns 0.
					if (changeData[k] > pObj.maxAffection) {
						changeData[k] = pObj.maxAffection;
					}

					// 计算差值
					changeData[k] -= pObj.affection;

					// 增加好感
					if (gs.background2 == null) {
						// Outside that state the capped gain is applied; otherwise only the amount
						// is returned.
						pObj.affection += changeData[k];

						// 显示信息
						infoString = gs.unitName(pObj, true) + "好感增加了"
								+ changeData[k];
					}
					break;

				default:
					break;
				}
			} else if (pObj != null && pObj.standing == false) {
				// 在死亡角色上使用道具
				// 复活道具
				if (equipInst.typeIndex == 10) {
					// 角色复活
					pObj.standing = true;
					// A fallen target is set to 1 HP and 1 MP, then gains half of maxHp; for
					// example, maxHp 301 ends at 1 + 150 = 151 HP, and this happens whatever
					// background2 is.
					pObj.hp = 1;
					pObj.mp = 1;
					changeData[k] = pObj.maxHp / 2;
					pObj.hp += changeData[k];

					// 清除中毒状态
					if (Combatant.hasBuff(pObj, 5)) {
						Combatant.removeBuff(pObj, 5);
					}

					// 清除状态 4
					if (Combatant.hasBuff(pObj, 4)) {
						// Revival also clears buff 4 in addition to the buff 5 cleared above.
						Combatant.removeBuff(pObj, 4);
					}

					if (gs.background2 == null) {
						// 显示信息
						infoString = gs.unitName(pObj, true) + "复活了";
					}
				} else if (equipInst.typeIndex == 11) {
					// 不在战斗中
					if (gs.background2 == null) {
						infoString = "只能在战斗中使用";
					} else if (Combatant.hasBuff(pObj, 5)) { // 清除中毒状态
						infoString = "解除" + gs.unitName(pObj, true) + "中毒状态";
						Combatant.removeBuff(pObj, 5);
					}
				} else if (equipInst.typeIndex == 12) {
					// 取得当前好感
					changeData[k] = pObj.affection;

					// 加上好感提升量
					changeData[k] += tierStep[0];

					if (changeData[k] > pObj.maxAffection) {
						changeData[k] = pObj.maxAffection;
					}

					// 计算差值
					changeData[k] -= pObj.affection;

					// 增加好感度
					if (gs.background2 == null) {
						pObj.affection += changeData[k];

						// 显示信息
						infoString = gs.unitName(pObj, true) + "好感增加了"
								+ changeData[k];
					}
				}
			}

			// 显示消息
			if (!infoString.equals("")) {
				// Messages are shown only when background2 is null; in the other state, callers
				// receive only the returned changes.
				if (gs.background2 == null) {
					gs.showMessage(infoString);
				}
			}
		}
		return changeData;
	}
	
	GameScreen2 gs = null;
}
