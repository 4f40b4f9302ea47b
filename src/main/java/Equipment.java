/*
 * Holds one owned item as a type ID, a count and a list of fused items, and offers static lookups
 * over the shared itemTable. An item ID finds its group by integer division by groupSize (for
 * example, 305 / 100 = group 3), and that group's findById finds the ItemGrade entry, so itemTable
 * must be filled before any lookup runs. Many methods build a fresh EquipmentQuery on each call
 * and forward to it, and stat totals include fused items. getDesc builds a marked-up text from
 * these lookups with '#', '/', '*', '$' and '&' markers, and getRandVal picks a random ID from a
 * group, narrowed to a silverPrice band for any group other than 1.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// 装备类：表示一件装备或道具
public final class Equipment {

	// 装备类型索引（对应 itemTable 中的编号）
	int typeIndex;
	// 数量
	int count;
	// 最大数量
	int maxCount;
	// 锻造融合进来的装备列表
	Vector fusedItems = new Vector();
	// 装备数据表（静态共享）
	static MenuItem itemTable[] = null;
	// 当前选中装备名称（临时存储）
	static String txtEquipSelected;
	static int equipSelected;
	// 装备分组步长（每 groupSize 个编号为一组）
	static int groupSize = 100;

	// 构造函数：创建装备
	public Equipment(GameScreen2 gs, int type, int cnt) {
		typeIndex = type;               // 设置装备类型
		count = cnt;                    // 设置数量
		// maxCount is derived only here from the starting count; for example, cnt 3 gives 15, and
		// nothing in this class recomputes it when count changes.
		maxCount = count * 5;           // 最大数量设为当前数量的5倍
	}

	// 获取装备图标（static）
	static Image getBitMap(int equipType, GameScreen2 gs) {
		// Every type gets the same icon sheet, reloaded into gs.itemIcons and returned, so all
		// callers share that one field.
		//加载图标
		gs.itemIcons = ImageUtil.loadImage(gs.itemIcons, "/item/weaponicon.png");
		return gs.itemIcons;
	}

	// 释放所有装备图标（清空 MenuItem 数组的图片引用）
	static void releaseImages() {
		if (itemTable == null) {
			return;// 表未初始化，直接返回
		} else {
			// 将每个 MenuItem 的图片置空，允许 GC 回收
			for (int m = 0; m < itemTable.length; m++) {
				itemTable[m].icon = null;
			}
			System.gc();// 请求垃圾回收
		}
	}

	// 获取装备属性值数组（静态 -> 调用 EquipmentQuery）
	static int[] getVal(Equipment equipInst, int equipType, GameScreen2 gs) {
		// Each call builds a new EquipmentQuery that holds only gs, so no state carries over
		// between calls.
		EquipmentQuery einfo = new EquipmentQuery(gs);
		return einfo.getVal(equipInst, equipType);
	}

	// 获取装备描述文本（根据锻造情况动态显示）
	static String getDesc(Equipment equipInst, int equipType, GameScreen2 gs) {
		// 查询
		EquipmentQuery einfo = new EquipmentQuery(gs);
		// 结果字符串，后续拼接
		String desc_txt = "";
		// 解析组号
		int equipGroup = equipType / groupSize;
		// 找到装备项
		ItemGrade equipMenu = itemTable[equipGroup].findById(equipType);
		// 所在组可见或为特殊装备时显示属性，否则只显示描述
		if (itemTable[equipGroup].visible || equipMenu.isSpecial) {
			// 获取属性数组（含融合累加）
			int bns[] = einfo.getVal(equipInst, equipType);
			// Forge counts appear only when the entry's forgeLimit is non-zero; for example, a
			// limit of 3 with two fused items gives "已经锻造过#2/次，还能锻造#1/次&", while a null instance,
			// used when no owned copy exists, shows only the limit.
			if (!equipMenu.isSpecial) {// 普通装备
				int maxForgeCount = 0;
				int fusionCnt = 0;// 已锻造次数
				// The limit is assigned inside the condition, so it stays available for the
				// remaining-count arithmetic below.
				if ((maxForgeCount = einfo.getForgeLimit(equipType)) != 0) {
					if (equipInst != null) {
						fusionCnt = equipInst.fusedItems.size();
						desc_txt += "已经锻造过#" + fusionCnt + "/次，还能锻造#"
								+ (maxForgeCount - fusionCnt) + "/次&";
					} else {
						desc_txt += "此装备能锻造#" + maxForgeCount + "/次&";
					}
				}
			} else {
				// 特殊装备
				desc_txt += "锻造后能增加装备如下属性：&";
			}
			int levelLimit = 0;// 装备等级要求
			// getLimit clamps negative requirements to 0, so any entry with limit at or below 0
			// prints 无限制.
			desc_txt += "装备等级：#"
					+ (((levelLimit = Equipment.getLimit(equipType, gs)) <= 0) ? "无限制"
							: (levelLimit + "")) + "/&";
			// shownCount counts the printed stats; after every second one an "&" breaks the line, so
			// stats appear two per line.
			int shownCount = 0;
			// Zero stats are skipped, so the line layout depends only on the non-zero ones; for
			// example, bns starting {50, 0, 12} gives "*气血/$+50/ *攻击/$+12/&". The first stat
			// always adds a space because shownCount is 1 at that point.
			if (bns[0] != 0) {
				shownCount++;
				// Non-zero values get "+" when positive and "-" otherwise, followed by the
				// absolute value, so -8 prints as "-8".
				desc_txt += "*" + EquipmentQuery.getValName(0) + "/$"
						+ ((bns[0] <= 0) ? "-" : "+") + Math.abs(bns[0])
						+ "/";
				desc_txt += " ";
			}
			if (bns[1] != 0) {
				shownCount++;
				desc_txt += "*" + EquipmentQuery.getValName(1) + "/$"
						+ ((bns[1] <= 0) ? "-" : "+") + Math.abs(bns[1])
						+ "/";
				if (shownCount % 2 == 0) {
					desc_txt += "&";
				} else {
					desc_txt += " ";
				}
			}
			if (bns[2] != 0) {
				shownCount++;
				desc_txt += "*" + EquipmentQuery.getValName(2) + "/$"
						+ ((bns[2] <= 0) ? "-" : "+") + Math.abs(bns[2])
						+ "/";
				if (shownCount % 2 == 0) {
					desc_txt += "&";
				} else {
					desc_txt += " ";
				}
			}
			if (bns[3] != 0) {
				shownCount++;
				desc_txt += "*" + EquipmentQuery.getValName(3) + "/$"
						+ ((bns[3] <= 0) ? "-" : "+") + Math.abs(bns[3])
						+ "/";
				if (shownCount % 2 == 0) {
					desc_txt += "&";
				} else {
					desc_txt += " ";
				}
			}
			if (bns[4] != 0) {
				shownCount++;
				desc_txt += "*" + EquipmentQuery.getValName(4) + "/$"
						+ ((bns[4] <= 0) ? "-" : "+") + Math.abs(bns[4])
						+ "/";
				if (shownCount % 2 == 0) {
					desc_txt += "&";
				} else {
					desc_txt += " ";
				}
			}
			if (bns[5] != 0) {
				shownCount++;
				desc_txt += "*" + EquipmentQuery.getValName(5) + "/$"
						+ ((bns[5] <= 0) ? "-" : "+") + Math.abs(bns[5])
						+ "/";
				if (shownCount % 2 == 0) {
					desc_txt += "&";
				} else {
					desc_txt += " ";
				}
			}
			if (bns[6] != 0) {
				shownCount++;
				// Stats 6 and 7 are stored in tenths and shown as percentages: 7 prints as "0.7%",
				// and 25 prints as "2.5%" (25 / 10 = 2, 25 % 10 = 5).
				desc_txt += "*" + EquipmentQuery.getValName(6) + "/$"
						+ ((bns[6] <= 0) ? "-" : "+")
						+ ((Math.abs(bns[6]) < 10) ? ("0." + Math.abs(bns[6])) : ((Math
								.abs(bns[6]) / 10) + "." + (Math.abs(bns[6]) % 10)))
						+ "%/";
				if (shownCount % 2 == 0) {
					desc_txt += "&";
				} else {
					desc_txt += " ";
				}
			}
			if (bns[7] != 0) {
				shownCount++;
				desc_txt += "*" + EquipmentQuery.getValName(7) + "/$"
						+ ((bns[7] <= 0) ? "-" : "+")
						+ ((Math.abs(bns[7]) < 10) ? ("0." + Math.abs(bns[7])) : ((Math
								.abs(bns[7]) / 10) + "." + (Math.abs(bns[7]) % 10)))
						+ "%/";
				if (shownCount % 2 == 0) {
					desc_txt += "&";
				} else {
					desc_txt += " ";
				}
			}
			// The item's own description always follows the stat block after an "&" break.
			if (shownCount % 2 == 0) {
				desc_txt += "&" + einfo.getItemDescription(equipType);
			} else {
				desc_txt += "&" + einfo.getItemDescription(equipType);
			}
		} else {
			// Entries that are hidden and not special skip stats and forge counts, and show only
			// the description text.
			desc_txt += einfo.getItemDescription(equipType);
		}
		// 备用方案：如果描述为空，则使用名称
		if (desc_txt == null || desc_txt.equals("")) {
			// An empty result falls back to the item name, so callers never receive an empty
			// string from this path.
			desc_txt = getName(equipInst, equipType, gs);
		}
		return desc_txt;
	}

	// 从第 nType 组中随机取一个装备编号（非 1 组时按耐久值分 5 档，只取第 nQuality 档）
	static int getRandVal(int nType, int nQuality, Random r, GameScreen2 gs) {
		int itemIds[] = null;
		// 查询
		EquipmentQuery eInfo = new EquipmentQuery(gs);
		// nType is used directly as an index into itemTable, so it must be a valid group index.
		switch (nType) {
			case 1:
				itemIds = getAllIds(1);
				break;
			default:
				// 获取该组全部装备编号
				itemIds = getAllIds(nType);
				// min and max start at opposite extremes, so the first scanned item sets both.
				int minSilver = 9999;
				int maxSilver = 0;
				// 遍历所有装备，找出耐久的范围（minSilver~maxSilver）
				for (int l = 0; l < itemIds.length; l++) {
					// getSilverPrice raises values by half when gs.background2 is set, so the bands
					// depend on battle state.
					int silver = eInfo.getSilverPrice(itemIds[l]);
					if (silver < minSilver)
						minSilver = silver;
					if (silver >= maxSilver)
						maxSilver = silver;
				}

				// Band width uses integer division; for example, durabilities 10..60 give 10, and
				// band 2 covers 30..50. Both bounds are inclusive, so neighbouring bands share
				// their edge value. The last band (4) reaches up to the maximum.
				int bandWidth = (maxSilver - minSilver) / 5;// 5个档
				int bandLow = minSilver + nQuality * bandWidth; // 下限
				int bandHigh = nQuality == 4 ? maxSilver : minSilver + (nQuality + 1) * bandWidth;// 上限
				// 将耐久在范围内的装备编号收集到 vTemp
				Vector vTemp = new Vector();
				for (int i = 0; i < itemIds.length; i++) {
					int silver = eInfo.getSilverPrice(itemIds[i]);
					if (silver < bandLow || silver > bandHigh)
						continue;
					// Matching IDs are kept as strings in the Vector and parsed back into ints
					// below, which keeps the order of the group's entries.
					vTemp.addElement((new StringBuffer()).append(
							itemIds[i]).toString());
				}

				// A band without items leaves the whole group to pick from.
				if (vTemp.size() == 0)
					break;
				// 转换为 int 数组
				int bandIds[] = new int[vTemp.size()];
				for (int k = 0; k < bandIds.length; k++)
					bandIds[k] = Integer.parseInt((String) vTemp
							.elementAt(k));

				// The band array replaces the full group, so the random pick below draws only from
				// the chosen band.
				vTemp.removeAllElements();
				itemIds = bandIds;
				break;
		}
		// Group 1 skips banding and picks from the whole group.
		int rIndx = ImageUtil.randomInt(r, itemIds.length);
		return itemIds[rIndx];
	}

	// 返回装备所在组的 locked 标记
	static boolean isConsumable(int equipIdx, GameScreen2 gs) {
		// The flag belongs to the whole group, so every ID in the same group gets the same answer.
		int equipGroup = Equipment.getGroupIdx(equipIdx, gs);
		return Equipment.itemTable[equipGroup].locked;
	}

	// 返回装备项的 isSellable 标记
	static boolean isSellable(int equipIdx, GameScreen2 gs) {
		int equipGroup = Equipment.getGroupIdx(equipIdx, gs);
		// Unlike the group-level flags, this one is read from the individual entry, so items in
		// one group can differ.
		ItemGrade equipMenu = Equipment.itemTable[equipGroup].findById(equipIdx);
		return equipMenu.isSellable;
	}

	// 判断装备是否为特殊装备（使用 isSpecial 字段）
	static boolean hasSpecialFlag(int equipIdx, GameScreen2 gs) {
		int equipGroup = equipIdx / groupSize;
		ItemGrade equipMenu = itemTable[equipGroup].findById(equipIdx);
		return equipMenu.isSpecial;
	}

	// 判断装备所在组是否可见（visible）
	static boolean isAvailable(int equipIdx, GameScreen2 gs) {
		int equipGroup = equipIdx / groupSize;
		return itemTable[equipGroup].visible;
	}

	// 装备是否在锻造配方中（可以锻造）
	static boolean canForge(int equipIdx, GameScreen2 gs) {
		// Plain linear scan of DataLoader.recipes; the first match returns true, and an empty
		// array gives false.
		for (int i = 0; i < DataLoader.recipes.length; i++) {
			if (DataLoader.recipes[i] == equipIdx)
				return true;
		}
		return false;
	}

	// 返回装备所在组的 enabled 标记
	static boolean isRepeatable(int equipIdx, GameScreen2 gs) {
		int equipGroup = equipIdx / groupSize;
		return itemTable[equipGroup].enabled;
	}

	// 获取装备价格
	static int getPrice(int equipIdx, GameScreen2 gs) {
		int equipGroup = equipIdx / groupSize;
		ItemGrade equipMenu = itemTable[equipGroup].findById(equipIdx);
		return equipMenu.price;
	}

	// 根据装备 ID 获取装备的 value 值
	static int getValue(int equipIdx, GameScreen2 gs) {
		int equipGroup = equipIdx / groupSize;
		ItemGrade equipMenu = itemTable[equipGroup].findById(equipIdx);
		return equipMenu.value;
	}

	// 获取装备的银两价格（委托给 EquipmentQuery）
	static int getSilverPrice(int nEquipID, GameScreen2 gs) {
		EquipmentQuery einfo = new EquipmentQuery(gs);
		return einfo.getSilverPrice(nEquipID);
	}

	// 获取装备可锻造次数上限
	static int getForgeLimit(int nEquipID, GameScreen2 gs) {
		EquipmentQuery einfo = new EquipmentQuery(gs);
		return einfo.getForgeLimit(nEquipID);
	}

	// 获取装备等级要求（负值按 0 处理）
	static int getLimit(int nEquipID, GameScreen2 gs) {
		int equipGroup = nEquipID / groupSize;
		ItemGrade equipMenu = itemTable[equipGroup].findById(nEquipID);
		int nValue = 0;
		nValue = equipMenu.limit;
		// Negative requirements become 0, which getDesc then shows as no restriction.
		if (nValue < 0) {
			nValue = 0;
		}
		return nValue;
	}

	// 获取装备名称
	static String getName(Equipment equipInst, int equipIndex, GameScreen2 gs) {
		int equipGroup = equipIndex / groupSize;
		ItemGrade equipMenu = itemTable[equipGroup].findById(equipIndex);
		return equipMenu.name;
	}

	// 获取装备组别名称（-1 为“所有武器”，其他为组名）
	static String getTypeName(int nType) {
		// -1 is a sentinel for all groups; any other value indexes itemTable directly.
		if (nType == -1) {
			return "所有武器";
		}
		return itemTable[nType].name;
	}

	// 根据装备 ID 获取组索引（itemIndx / groupSize）
	static int getGroupIdx(int itemIndx, GameScreen2 gs) {
		return itemIndx / groupSize;
	}

	// 根据装备 ID 获取图标帧号
	static int getIconIndex(int itemIndx, GameScreen2 gs) {
		int equipGroup = getGroupIdx(itemIndx, gs);
		ItemGrade equipMenu = itemTable[equipGroup].findById(itemIndx);
		return equipMenu.iconIndex;
	}

	// 使用装备（委托给 EquipmentQuery 执行实际逻辑）
	static void useItem(Equipment equipInst, GameScreen2 gs, Combatant[] cArray) {
		EquipmentQuery equipInfo = new EquipmentQuery(gs);
		equipInfo.useItem(equipInst, cArray);
	}

	// 使用装备并返回数值变化数组（委托给 EquipmentQuery）
	static int[] getUseItemVal(Equipment equipInst, GameScreen2 gs, Combatant[] units) {
		EquipmentQuery equipInfo = new EquipmentQuery(gs);
		return equipInfo.useItem(equipInst, units);
	}

	// 获取已锻造次数
	final int getFusionCount() {
		return fusedItems.size();
	}

	// 获取某个组中所有 isWeapon 为真的装备编号
	static int[] getItemEquipLstFlag(int nType) {
		Vector vTemp = new Vector();
		// IDs come out in the group's entry order, limited to entries flagged isWeapon.
		for (int i = 0; i < itemTable[nType].entries.length; i++) {
			if (itemTable[nType].entries[i].isWeapon) {
				// id is the item ID that the other lookups divide by groupSize.
				vTemp.addElement((new StringBuffer()).append(itemTable[nType].entries[i].id).toString());
			}
		}

		int mItems[] = new int[vTemp.size()];
		for (int k = 0; k < mItems.length; k++) {
			mItems[k] = Integer.parseInt((String) vTemp.elementAt(k));
		}
		return mItems;
	}

	// 获取某个组中所有 value > 0 的装备编号
	static int[] getItemEquipList(int nType) {
		Vector vTemp = new Vector();
		for (int i = 0; i < itemTable[nType].entries.length; i++) {
			// Entries with value 0 or less are left out, so the result can be shorter than the
			// group or empty.
			if (itemTable[nType].entries[i].value > 0) {
				vTemp.addElement((new StringBuffer()).append(itemTable[nType].entries[i].id).toString());
			}
		}

		int mItems[] = new int[vTemp.size()];
		for (int k = 0; k < mItems.length; k++) {
			mItems[k] = Integer.parseInt((String) vTemp.elementAt(k));
		}
		return mItems;
	}

	// 获取某个组中所有装备项的编号
	static int[] getAllIds(int nType) {
		// Unlike the filtered variants, this returns every entry's ID in table order with no flag
		// check.
		int mItems[] = new int[itemTable[nType].entries.length];
		for (int i = 0; i < mItems.length; i++) {
			mItems[i] = itemTable[nType].entries[i].id;
		}
		return mItems;
	}

	// 按组过滤：从给定的数组中选出所有属于 groupIndx 组的编号
	static int[] filterByGroup(int groupIndx, int selIndx[]) {
		Vector vTemp = new Vector();
		for (int i = 0; i < selIndx.length; i++) {
			// Group membership uses the same integer division as the lookups, so ID 305 matches
			// group 3, and because Java truncates toward zero, -5 would match group 0.
			if (selIndx[i] / groupSize == groupIndx) {
				vTemp.addElement((new StringBuffer()).append(selIndx[i]).toString());
			}
		}
		int mItems[] = new int[vTemp.size()];
		for (int j = 0; j < mItems.length; j++) {
			mItems[j] = Integer.parseInt((String) vTemp.elementAt(j));
		}
		return mItems;
	}

}
