/**
 * Holds one achievement's costs, level requirement and rewards, and turns them into a markup
 * string through describe. describe builds a header from the title and a status suffix, then a
 * conditions section, then a rewards section with silver, exp, item pairs and non-zero attribute
 * bonuses. Only when attribute bonuses exist does it also append the text from
 * SkillTable.getDescription. Item names come from Equipment.getName with the given GameScreen2,
 * and bonus labels come from getAttributeName. Every field is package-private and starts as zero,
 * null or an empty string until other code sets it.
 */
public final class Achievement {
    byte kind = 0;
    /**
     * Appears as a consumption condition in describe only when it is above zero.
     */
    int cost = 0;
    /**
     * Appears as a level condition only when it is above zero.
     */
    int requiredLevel = 0; // 等级需求

    /**
     * The silver and exp lines appear in the rewards section only when their values are above
     * zero.
     */
    int silverReward = 0; // 银两
    int expReward = 0; // 经验
    /**
     * Once this is non-null, describe reads indexes 0 through 7 without checking the length, so
     * the array needs at least eight entries. Indexes 4 and 5 are stored in tenths and shown as
     * percentages with one decimal.
     */
    short[] attributeBonuses=null; // 属性加成

    /**
     * describe reads each row as [itemId, count], so every row needs at least two entries.
     */
    int[][] itemRewards = null; // 物品奖励,{物品,物品数量},...是个二维数据
    /**
     * Printed right after the leading '#' of the header.
     */
    String title = "";
    /**
     * Returned by SkillTable.getDescription and appended by describe only when attributeBonuses is
     * non-null.
     */
    String description = "";

    /**
     * Builds the markup string shown for this entry. status == -1 selects one status suffix, and any
     * other value selects the other. Cost, level, silver and exp lines are added only when
     * positive.
     */
    static String describe(Achievement a, GameScreen2 gs, byte status) {
        // The header is '#', the title, one of two suffixes and '/&'. The conditions heading that
        // follows is added even when neither the cost line nor the level line follows it.
        String header = (new StringBuffer()).append("#").append(a.title).append(status == -1 ? "\uff08\u672a\u83b7\u5f97\uff09"
                : "\uff08\u5df2\u83b7\u5f97\uff09").append("/&").toString();
        String conditions = (new StringBuffer()).append(header).append("#\u6761\u4ef6:/&").toString();

        // A zero or negative cost is skipped; a cost of 30 adds one line with 30 between '*' and
        // '/'.
        if (a.cost > 0) {
            conditions = (new StringBuffer()).append(conditions).append("\u6d88\u8017*").append(a.cost).append("/\u6210\u5c31\u70b9&").toString();
        }

        if (a.requiredLevel > 0) {
            conditions = (new StringBuffer()).append(conditions).append("\u7b49\u7ea7\u8fbe\u5230*").append(a.requiredLevel).append("/&").toString();
        }

        // The rewards heading is added unconditionally, just like the conditions heading.
        String text = (new StringBuffer()).append(conditions).append("$\u5956\u52b1:/&").toString();

        if (a.silverReward > 0) {
            text = (new StringBuffer()).append(text).append("\u94f6\u4e24:*").append(a.silverReward).append("/&").toString();
        }

        if (a.expReward > 0) {
            text = (new StringBuffer()).append(text).append("\u7ecf\u9a8c:*").append(a.expReward).append("/&").toString();
        }

        if (a.itemRewards != null) {
            String itemText = (new StringBuffer()).append(text).append("*").toString();
            for (byte j = 0; j < a.itemRewards.length; j++) {
                itemText = (new StringBuffer()).append(itemText).append(Equipment.getName(null, a.itemRewards[j][0], gs)).append("/#X").append(a.itemRewards[j][1]).append("/*").toString();

            }
            text = (new StringBuffer()).append(itemText).append("/&").toString();
        }

        // shownCount counts the non-zero bonuses printed so far, and zero entries are skipped
        // without counting. After each shown entry, an even count appends '&' and an odd count
        // appends a space, so the entries are grouped two at a time.
        if (a.attributeBonuses != null) {
            byte shownCount = 0;
            short bonus;//显示属性值,加号或减号，气血，内力的剔除小数点
            String bonusText;//属性值
            if (a.attributeBonuses[0] != 0) {
                shownCount++;
                bonus = a.attributeBonuses[0];
                // The sign is written separately from Math.abs, so -5 prints as '-5' and 5 prints
                // as '+5'.
                bonusText = (new StringBuffer()).append(text).append(getAttributeName(0)).append("/$").append(bonus <= 0
							   ? "-"
							   : "+").append(Math.abs(
							   bonus)).append("/").toString();

                // When index 0 is shown it is always the first entry (count 1), so it always ends
                // with a space and needs no parity test.
                text = (new StringBuffer()).append(bonusText).append(" ").toString();//气血值
            }

            if (a.attributeBonuses[1] != 0) {
                shownCount++;
                bonus = a.attributeBonuses[1];
                bonusText = (new StringBuffer()).append(text).append(getAttributeName(1)).append("/$").append(bonus <= 0
							   ? "-"
							   : "+").append(Math.abs(
							   bonus)).append("/").toString();

                if (shownCount % 2 == 0) {
                    text = (new StringBuffer()).append(bonusText).append("&").toString();
                } else {
                    text = (new StringBuffer()).append(bonusText).append(" ").toString();
                }
            }

            if (a.attributeBonuses[2] != 0) {
                shownCount++;
                bonus = a.attributeBonuses[2];
                bonusText = (new StringBuffer()).append(text).append(getAttributeName(2)).append("/$").append(bonus <= 0
							   ? "-"
							   : "+").append(Math.abs(
							   bonus)).append("/").toString();

                if (shownCount % 2 == 0) {
                    text = (new StringBuffer()).append(bonusText).append("&").toString();
                } else {
                    text = (new StringBuffer()).append(bonusText).append(" ").toString();
                }
            }

            if (a.attributeBonuses[3] != 0) {
                shownCount++;
                bonus = a.attributeBonuses[3];
                bonusText = (new StringBuffer()).append(text).append(getAttributeName(3)).append("/$").append(bonus <= 0
							   ? "-"
							   : "+").append(Math.abs(
							   bonus)).append("/").toString();
                if (shownCount % 2 == 0) {
                    text = (new StringBuffer()).append(bonusText).append("&").toString();
                } else {
                    text = (new StringBuffer()).append(bonusText).append(" ").toString();
                }
            }

            if (a.attributeBonuses[4] != 0) {
                shownCount++;
                String percent;
                // The value is in tenths. Below 10 in magnitude it prints '0.' and the digit;
                // otherwise it prints the tens part, '.', and the units digit. For example, 7
                // gives '0.7' and -125 gives '12.5' with a '-' sign in front.
                if (Math.abs(bonus = a.attributeBonuses[4]) < 10) {
                    percent = (new StringBuffer()).append("0.").append(Math.abs(bonus)).toString();
                } else {
                    percent = (new StringBuffer()).append("").append(Math.abs(bonus) / 10).append(".").append((Math.abs(
							 bonus)) % 10).toString();
                }

                bonusText = (new StringBuffer()).append(text).append(getAttributeName(4)).append("/$").append(bonus <= 0
							   ? "-"
							   : "+").append(percent).append("%/").toString();

                if (shownCount % 2 == 0) {
                    text = (new StringBuffer()).append(bonusText).append("&").toString();
                } else {
                    text = (new StringBuffer()).append(bonusText).append(" ").toString();
                }
            }

            if (a.attributeBonuses[5] != 0) {
                shownCount++;
                String percent;
                // Uses the same tenths formatting as index 4; for example, 30 becomes '+3.0%'.
                if (Math.abs(bonus = a.attributeBonuses[5]) < 10) {
                    percent = (new StringBuffer()).append("0.").append(Math.abs(bonus)).toString();
                } else {
                    percent = (new StringBuffer()).append("").append(Math.abs(bonus) / 10).append(".").append((Math.abs(
							 bonus)) % 10).toString();
                }

                bonusText = (new StringBuffer()).append(text).append(getAttributeName(5)).append("/$").append(bonus <= 0
							   ? "-"
							   : "+").append(percent).append("%/").toString();

                if (shownCount % 2 == 0) {
                    text = (new StringBuffer()).append(bonusText).append("&").toString();
                } else {
                    text = (new StringBuffer()).append(bonusText).append(" ").toString();
                }
            }

            if (a.attributeBonuses[6] != 0) {
                shownCount++;
                bonus = a.attributeBonuses[6];
                bonusText = (new StringBuffer()).append(text).append(getAttributeName(6)).append("/$").append(bonus <= 0
							   ? "-"
							   : "+").append(Math.abs(
							   bonus)).append("/").toString();

                if (shownCount % 2 == 0) {
                    text = (new StringBuffer()).append(bonusText).append("&").toString();
                } else {
                    text = (new StringBuffer()).append(bonusText).append(" ").toString();
                }
            }

            if (a.attributeBonuses[7] != 0) {
                shownCount++;
                bonus = a.attributeBonuses[7];
                bonusText = (new StringBuffer()).append(text).append(getAttributeName(7)).append("/$").append(bonus <= 0
							   ? "-"
							   : "+").append(Math.abs(
							   bonus)).append("/").toString();

                if (shownCount % 2 == 0) {
                    text = (new StringBuffer()).append(bonusText).append("&").toString();
                } else {
                    text = (new StringBuffer()).append(bonusText).append(" ").toString();
                }
            }

            // Either parity appends '&' followed by the description from
            // SkillTable.getDescription.
            if (shownCount % 2 == 0) {
                text = (new StringBuffer()).append(text).append("&").append(SkillTable.getDescription(a)).toString();
            } else {
                text = (new StringBuffer()).append(text).append("&").append(SkillTable.getDescription(a)).toString();
            }
        }
        return text;
    }
    
	/**
	 * Maps indexes 0 to 7 to the fixed labels that describe uses; any other index returns an empty
	 * string.
	 */
	private static String getAttributeName(int i){
		switch(i){
		case 0: return "\u6c14\u8840";
		case 1: return "\u5185\u529b";
		case 2: return "\u5916\u653b";
		case 3: return "\u9632\u5fa1";
		case 4: return "\u66b4\u51fb\u7387";
		case 5: return "\u81f4\u6b7b\u7387";
		case 6: return "\u5185\u9632";
		case 7: return "\u5185\u653b";
		default: return "";
		}
	}
}
