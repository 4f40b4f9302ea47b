/*
 * Runs the bag, shop and forge screen as one state machine keyed on state: 0 is the main menu, 1,
 * 2, 10 and 12 are buy lists, 4 is the sell list, 5 is the bag, 6 and 9 are option popups, 8 is
 * the forge target list and 11 picks a sale quantity. onKey sends each key to a handler chosen by
 * state, and drawScreen paints by the same state. The loader methods fill listIds with the tab
 * entries and set state; mode 0 moves between tabs and mode 1 moves a cursor over a grid five
 * cells wide. Gold, training points and bag contents change only after a second confirming press,
 * once GameScreen2.confirmPending is true. startCrafting snapshots the bag view into the saved
 * fields, and backing out of the forge list restores that snapshot.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BagScreen {
    private GameScreen2 game;
    private GameScreen canvas;
    /**
     * Highlighted row: one of six main-menu rows (0..5) in state 0, or an index into menuOptions
     * while a popup is open. The loaders reset it or reload it from lastChoice.
     */
    private int menuIndex = 0;
    /**
     * Tab entries for the current list. Depending on the loader they are itemTable type values or
     * group indexes; listCursor indexes them, and each item lookup passes listIds[listCursor] on.
     */
    private int[] listIds = null;
    private int listCursor;
    /**
     * 0 means keys move between tabs and 1 means keys move the grid cursor. In states 4 and 5,
     * back from 2 returns to 1.
     */
    int mode;
    /**
     * Linear index into the item grid: column is cursor % columns and row is cursor / columns, so
     * with 5 columns cursor 12 is row 2, column 2.
     */
    int cursor;
    private int state;
    /**
     * Built when an item is confirmed. The option handlers in onKey test the chosen entry with
     * equals against the same literals, so any text added here must match its test exactly.
     */
    private String[] menuOptions = null;
    /**
     * Item the popup acts on. In the forge flow it holds the forge target chosen from the list,
     * while savedSelected holds the item picked from the bag.
     */
    Equipment selected = null;
    /**
     * Cached wrapped description for the current grid cell. Every cursor or tab move sets it to
     * null so drawItemGrid rebuilds it for the new cell.
     */
    String[] descImage = null;
    /**
     * Item ids from SaveData. State 12 narrows them per group with Equipment.filterByGroup.
     */
    private int[] shopItemIds = null;
    /**
     * The saved fields are a snapshot of the bag view taken by startCrafting; backing out of state
     * 8 copies them back.
     */
    private int savedState;
    private int savedCursor;
    private int savedListCursor;
    private Equipment savedSelected;
    private int savedMode;
    private String[] savedOptions;
    /**
     * Grid width. Up and down move the cursor by this amount, and drawItemGrid uses it for column,
     * row and page sums.
     */
    private byte columns = 5;
    static boolean crafting = false;
    /**
     * When true, drawItemGrid labels each tab with categoryNames[listIds[i]]; when false, every
     * tab gets categoryNames[2].
     */
    private static boolean filterFlag = true;
    /**
     * Written only by the quantity sale in state 11, which sets it to 1, 0, 0.
     */
    private byte[] flags = {0, 0, 0};
    /**
     * Count chosen in state 11, kept within 0..selected.count by the arrow keys.
     */
    private short quantity;

    /**
     * Opens directly on the trainable list (state 2) built by loadAllTrainable.
     */
    public BagScreen(GameScreen2 g, GameScreen c, int index) {
        this.game = g;
        this.canvas = c;
        this.loadAllTrainable();
        this.menuIndex = 0;
    }

    /**
     * Opens the shop for a saved item set: loadFromIds turns sd.itemIds into one tab per distinct
     * sellable group and sets state 12.
     */
    public BagScreen(GameScreen2 g, GameScreen c, int index, SaveData sd) {
        this.game = g;
        this.canvas = c;
        this.shopItemIds = sd.itemIds;
        this.menuIndex = 0;
        this.loadFromIds(this.shopItemIds);
    }

    /**
     * Closes an option popup. From the forge popup (9) it returns to the forge list (8) and keeps
     * selected; from any other state it returns to the bag (5) and clears selected.
     */
    final void cancelSelection() {
        this.menuOptions = null;
        if (this.state == 9) {
            this.state = 8;
        } else {
            this.state = 5;
            this.selected = null;
        }
    }

    /**
     * Bag view with one tab per itemTable entry, using that entry's type. While background2 is
     * set, menuIndex comes back from slot 2 of lastChoice for the active unit, the slot that onKey
     * writes when an item is confirmed in the bag.
     */
    final void loadAllItems() {
        if (this.game.background2 != null) {
            this.menuIndex = this.game.lastChoice[this.game.activeUnit.typeId][2];
        } else {
            this.menuIndex = 0;
        }
        this.listCursor = 0;
        this.mode = 0;
        this.cursor = 0;
        this.listIds = new int[Equipment.itemTable.length];
        for (int i = 0; i < this.listIds.length; ++i) {
            this.listIds[i] = Equipment.itemTable[i].type;
        }
        this.descImage = null;
        this.state = 5;
    }

    /**
     * Sell list: one tab per itemTable entry flagged sellable, then state 4. Types go into the
     * Vector as decimal strings and are parsed back, which returns the same ints.
     */
    private void loadSellable() {
        this.menuIndex = 0;
        this.listCursor = 0;
        this.mode = 0;
        this.cursor = 0;
        Vector vector = new Vector();
        for (int i = 0; i < Equipment.itemTable.length; ++i) {
            if (!Equipment.itemTable[i].sellable) continue;
            vector.addElement(new StringBuffer().append("").append(Equipment.itemTable[i].type).toString());
        }
        int count = vector.size();
        this.listIds = new int[count];
        for (int i = 0; i < count; ++i) {
            this.listIds[i] = Integer.parseInt((String)vector.elementAt(i));
        }
        this.descImage = null;
        this.state = 4;
    }

    /**
     * Needs a selected item. Its category chooses the branch: 6, 7 and 8 set crafting and need map
     * list 1 to be non-empty; any other category clears crafting and needs map list 2. Both
     * branches also need filterItemsByType(category - 6) to be non-empty, so category 7 looks at
     * type 1. A failed check shows a dialog and returns with state and cursors unchanged.
     */
    private void startCrafting() {
        byte itemType;
        if ((itemType = Equipment.itemTable[Equipment.getGroupIdx(this.selected.typeIndex, this.game)].findById(this.selected.typeIndex).category) == 6 || itemType == 7 || itemType == 8) {
            crafting = true;
            if (GameScreen2.getMapList(1).size() == 0) {
                GameScreen2.queueDialog("\u6ca1\u6709\u53ef\u4ee5\u953b\u9020\u7684\u7269\u54c1", null);
                return;
            }
            if (GameScreen2.filterItemsByType(itemType - 6).size() == 0) {
                GameScreen2.queueDialog("\u6ca1\u6709\u53ef\u4ee5\u953b\u9020\u7684\u7269\u54c1", null);
                return;
            }
        } else {
            crafting = false;
            if (GameScreen2.getMapList(2).size() == 0) {
                GameScreen2.queueDialog("\u6ca1\u6709\u53ef\u4ee5\u953b\u9020\u7684\u7269\u54c1", null);
                return;
            }
            if (GameScreen2.filterItemsByType(itemType - 6).size() == 0) {
                GameScreen2.queueDialog("\u6ca1\u6709\u53ef\u4ee5\u953b\u9020\u7684\u7269\u54c1", null);
                return;
            }
        }
        // Tabs for the forge list come from itemTable entries flagged forgeable.
        Vector vector = new Vector();
        for (int i = 0; i < Equipment.itemTable.length; ++i) {
            if (!Equipment.itemTable[i].forgeable) continue;
            vector.addElement(new StringBuffer().append("").append(Equipment.itemTable[i].type).toString());
        }
        int count = vector.size();
        this.listIds = new int[count];
        for (int i = 0; i < count; ++i) {
            this.listIds[i] = Integer.parseInt((String)vector.elementAt(i));
        }
        // The snapshot must be taken before the cursor fields below are reset, or back from state
        // 8 could not return to the item and popup it came from.
        this.savedState = this.state;
        this.savedSelected = this.selected;
        this.savedCursor = this.cursor;
        this.savedMode = this.mode;
        this.savedListCursor = this.listCursor;
        this.savedOptions = this.menuOptions;
        this.menuIndex = 0;
        this.listCursor = 0;
        // Mode 1 puts the forge list straight into the grid, skipping the tab row.
        this.mode = 1;
        this.cursor = 0;
        this.descImage = null;
        this.state = 8;
    }

    /**
     * Builds tabs for the shop: the group index of each sellable id, in first-seen order.
     * Duplicates are skipped by checking the Vector for the group's string form, so ids in groups
     * 2, 2 and 0 give listIds {2, 0}.
     */
    private void loadFromIds(int[] ids) {
        this.menuIndex = 0;
        this.listCursor = 0;
        this.mode = 0;
        this.cursor = 0;
        Vector vector = new Vector();
        for (int i = 0; i < ids.length; ++i) {
            boolean enabled = Equipment.isSellable(ids[i], this.game);
            int group = Equipment.getGroupIdx(ids[i], this.game);
            if (!enabled || vector.contains(new StringBuffer().append("").append(group).toString())) continue;
            vector.addElement(new StringBuffer().append("").append(group).toString());
        }
        int count = vector.size();
        this.listIds = new int[count];
        for (int i = 0; i < count; ++i) {
            this.listIds[i] = Integer.parseInt((String)vector.elementAt(i));
        }
        this.descImage = null;
        this.state = 12;
    }

    /**
     * Exchange list: entries that are both sellable and counter, then state 10, where onListKey
     * and drawItemGrid take items from getItemEquipList.
     */
    private void loadExchangeable() {
        this.menuIndex = 0;
        this.listCursor = 0;
        this.mode = 0;
        this.cursor = 0;
        Vector vector = new Vector();
        for (int i = 0; i < Equipment.itemTable.length; ++i) {
            if (!Equipment.itemTable[i].sellable || !Equipment.itemTable[i].counter) continue;
            vector.addElement(new StringBuffer().append("").append(Equipment.itemTable[i].type).toString());
        }
        int count = vector.size();
        this.listIds = new int[count];
        for (int i = 0; i < count; ++i) {
            this.listIds[i] = Integer.parseInt((String)vector.elementAt(i));
        }
        this.descImage = null;
        this.state = 10;
    }

    /**
     * Entries with both maxCount and counter, in state 2. While background2 is set, menuIndex
     * comes back from slot 3 of lastChoice, the slot onListKey writes with the grid cursor when an
     * item is confirmed.
     */
    final void loadTrainable() {
        if (this.game.background2 != null) {
            this.menuIndex = this.game.lastChoice[this.game.activeUnit.typeId][3];
        } else {
            this.menuIndex = 0;
        }
        this.listCursor = 0;
        this.mode = 0;
        this.cursor = 0;
        Vector vector = new Vector();
        for (int i = 0; i < Equipment.itemTable.length; ++i) {
            if (!Equipment.itemTable[i].maxCount || !Equipment.itemTable[i].counter) continue;
            vector.addElement(new StringBuffer().append("").append(Equipment.itemTable[i].type).toString());
        }
        int count = vector.size();
        this.listIds = new int[count];
        for (int i = 0; i < count; ++i) {
            this.listIds[i] = Integer.parseInt((String)vector.elementAt(i));
        }
        this.descImage = null;
        this.state = 2;
    }

    /**
     * Same as loadTrainable but keeps every counter entry and does not restore menuIndex.
     */
    final void loadAllTrainable() {
        this.menuIndex = 0;
        this.listCursor = 0;
        this.mode = 0;
        this.cursor = 0;
        Vector vector = new Vector();
        for (int i = 0; i < Equipment.itemTable.length; ++i) {
            if (!Equipment.itemTable[i].counter) continue;
            vector.addElement(new StringBuffer().append("").append(Equipment.itemTable[i].type).toString());
        }
        int count = vector.size();
        this.listIds = new int[count];
        for (int i = 0; i < count; ++i) {
            this.listIds[i] = Integer.parseInt((String)vector.elementAt(i));
        }
        this.descImage = null;
        this.state = 2;
    }

    /**
     * Main menu keys. -7 leaves; 53, -6 and -5 act on menuIndex; 56 and -2 move down; 50 and -1
     * move up. The digit codes are the characters '5', '8' and '2'.
     */
    private void onMenuKey(int key) {
        switch (key) {
            case -7: {
                this.exitScreen();
                break;
            }
            case 53:
            case -6:
            case -5: {
                switch (this.menuIndex) {
                    // Same filter as loadExchangeable (sellable and counter) but lands in state 1,
                    // which reads items with getItemEquipLstFlag instead of getItemEquipList.
                    case 0: {
                        this.menuIndex = 0;
                        this.listCursor = 0;
                        this.mode = 0;
                        this.cursor = 0;
                        Vector vector = new Vector();
                        for (int i = 0; i < Equipment.itemTable.length; ++i) {
                            if (!Equipment.itemTable[i].sellable || !Equipment.itemTable[i].counter) continue;
                            vector.addElement(new StringBuffer().append("").append(Equipment.itemTable[i].type).toString());
                        }
                        int count = vector.size();
                        this.listIds = new int[count];
                        for (int i = 0; i < count; ++i) {
                            this.listIds[i] = Integer.parseInt((String)vector.elementAt(i));
                        }
                        this.descImage = null;
                        this.state = 1;
                        break;
                    }
                    case 1: {
                        this.loadExchangeable();
                        break;
                    }
                    case 3: {
                        this.loadSellable();
                        break;
                    }
                    case 2: {
                        this.loadTrainable();
                        break;
                    }
                    case 4: {
                        // The first press only raises the prompt and returns; the restore runs on
                        // a later press while confirmPending is true, and the flag is cleared
                        // first so one confirmation pays only once.
                        if (!GameScreen2.confirmPending) {
                            GameScreen2.askConfirm("\u961f\u4f0d\u751f\u547d\u5168\u90e8\u6062\u590d\uff0c\u6536\u8d39200\u94f6\u4e24\uff0c\u662f\u5426\u786e\u5b9a");
                            return;
                        }
                        GameScreen2.confirmPending = false;
                        long remaining;
                        // Costs 200. With gold at 150 the remainder would be -50, so only the
                        // message is queued and gold is left unchanged.
                        if ((remaining = GameScreen2.gold - 200L) < 0L) {
                            GameScreen2.queueDialog("\u91d1\u94b1\u4e0d\u8db3", null);
                            GameScreen2.messageActive = true;
                            break;
                        }
                        GameScreen2.gold = remaining;
                        this.game.restoreAll();
                        GameScreen2.queueDialog("\u961f\u4f0d\u5df2\u7ecf\u6062\u590d\u5230\u6700\u4f73\u72b6\u6001", null);
                        GameScreen2.messageActive = true;
                        break;
                    }
                    case 5: {
                        this.exitScreen();
                    }
                }
                break;
            }
            case 56:
            case -2: {
                // Both directions wrap over the six rows: down from 5 gives 0 and up from 0 gives
                // 5.
                ++this.menuIndex;
                if (this.menuIndex < 6) break;
                this.menuIndex = 0;
                break;
            }
            case 50:
            case -1: {
                --this.menuIndex;
                if (this.menuIndex >= 0) break;
                this.menuIndex = 5;
            }
        }
    }

    /**
     * Key handler for the buy lists (states 1, 2, 10, 12). checkBagFull runs before any key is
     * handled, ahead of the bagFull tests in the confirm branch.
     */
    private void onListKey(int key) {
        GameScreen2.checkBagFull();
        switch (key) {
            case -7: {
                if (this.mode == 0) {
                    if (this.state == 8) {
                        this.loadAllItems();
                        this.state = this.savedState;
                        this.cursor = this.savedCursor;
                        this.listCursor = this.savedListCursor;
                        this.mode = this.savedMode;
                        this.selected = this.savedSelected;
                        break;
                    }
                    GameScreen2.popHistory();
                    this.menuIndex = 0;
                    break;
                }
                if (this.mode != 1) break;
                this.mode = 0;
                this.cursor = 0;
                this.descImage = null;
                break;
            }
            case 53:
            case -6:
            case -5: {
                if (this.mode == 0) {
                    // The item source depends on state: 10 uses getItemEquipList, 12 filters
                    // shopItemIds by group, and anything else uses getItemEquipLstFlag. Each
                    // branch below and drawItemGrid repeat the same choice, so the grid drawn and
                    // the grid navigated hold the same ids.
                    int[] ids = this.state == 10 ? Equipment.getItemEquipList(this.listIds[this.listCursor]) : (this.state == 12 ? Equipment.filterByGroup(this.listIds[this.listCursor], this.shopItemIds) : Equipment.getItemEquipLstFlag(this.listIds[this.listCursor]));
                    // An empty tab does not enter grid mode.
                    if (ids.length == 0) break;
                    this.mode = 1;
                    this.cursor = 0;
                    break;
                }
                if (this.mode != 1) break;
                int[] ids = this.state == 10 ? Equipment.getItemEquipList(this.listIds[this.listCursor]) : (this.state == 12 ? Equipment.filterByGroup(this.listIds[this.listCursor], this.shopItemIds) : Equipment.getItemEquipLstFlag(this.listIds[this.listCursor]));
                if (ids == null) {
                    return;
                }
                if (this.game.background2 != null) {
                    // Remembers the grid cursor in slot 3 of lastChoice for the active unit;
                    // loadTrainable reads that slot back.
                    this.game.lastChoice[this.game.activeUnit.typeId][3] = (byte)this.cursor;
                }
                int itemId = ids[this.cursor];
                if (!GameScreen2.confirmPending) {
                    // Items with a positive value cost training points (trainingPoints); all others cost
                    // gold at the getSilverPrice price.
                    if (Equipment.getValue(itemId, this.game) > 0) {
                        GameScreen2.askConfirm(new StringBuffer().append("\u662f\u5426\u786e\u5b9a\u5151\u6362 ").append(Equipment.getName(null, itemId, this.game)).append(" ? \u9700\u8981 ").append(Equipment.getValue(itemId, this.game)).append(" \u70b9\u4fee\u70bc\u70b9\u6570").toString());
                        return;
                    }
                    GameScreen2.askConfirm(new StringBuffer().append("\u662f\u5426\u786e\u5b9a\u8d2d\u4e70 ").append(Equipment.getName(null, itemId, this.game)).append(" ? \u4ef7\u683c ").append(Equipment.getSilverPrice(itemId, this.game)).append(" \u94f6\u4e24").toString());
                    return;
                }
                GameScreen2.confirmPending = false;
                // Value is read again here because the prompt branch returned. The points check
                // runs even when the bag is full, but points are only taken when it is not.
                if (Equipment.getValue(itemId, this.game) > 0) {
                    int cost = Equipment.getValue(itemId, this.game);
                    if (this.game.trainingPoints - cost < 0) {
                        GameScreen2.queueDialog("\u4fee\u70bc\u70b9\u6570\u4e0d\u8db3", null);
                        return;
                    }
                    if (!this.game.bagFull) {
                        this.game.trainingPoints -= cost;
                    }
                } else {
                    int price = Equipment.getSilverPrice(itemId, this.game);
                    if (GameScreen2.gold - price < 0L) {
                        GameScreen2.queueDialog("\u91d1\u94b1\u4e0d\u8db3", null);
                        return;
                    }
                    // When bagFull is set, nothing is charged, addItem refuses the item and the
                    // full-bag message is shown.
                    if (!this.game.bagFull) {
                        GameScreen2.gold -= price;
                    }
                }
                // The item is created at getPrice and handed to addItem in both cases. The message
                // that follows depends on bagFull as it stands after addItem.
                Equipment equipment = this.game.createItem(itemId, Equipment.getPrice(itemId, this.game));
                this.game.addItem(equipment);
                if (!this.game.bagFull) {
                    GameScreen2.queueDialog("\u8d2d\u4e70\u6210\u529f\uff01\u5df2\u7ecf\u653e\u5165\u884c\u56ca", null);
                    return;
                }
                GameScreen2.queueDialog("\u80cc\u5305\u5df2\u6ee1\uff01\u8bf7\u53ca\u65f6\u6e05\u7406\u80cc\u5305", null);
                break;
            }
            case 56:
            case -2: {
                if (this.mode == 0) {
                    int[] ids = this.state == 10 ? Equipment.getItemEquipList(this.listIds[this.listCursor]) : (this.state == 12 ? Equipment.filterByGroup(this.listIds[this.listCursor], this.shopItemIds) : Equipment.getItemEquipLstFlag(this.listIds[this.listCursor]));
                    if (ids.length == 0) return;
                    this.mode = 1;
                    this.cursor = 0;
                    return;
                }
                if (this.mode != 1) return;
                this.descImage = null;
                int[] ids = this.state == 10 ? Equipment.getItemEquipList(this.listIds[this.listCursor]) : (this.state == 12 ? Equipment.filterByGroup(this.listIds[this.listCursor], this.shopItemIds) : Equipment.getItemEquipLstFlag(this.listIds[this.listCursor]));
                if (ids == null) {
                    return;
                }
                // Down jumps one row and clamps to the last cell: with 12 items and cursor 9, 9 +
                // 5 = 14 becomes 11.
                this.cursor += this.columns;
                if (this.cursor < ids.length) return;
                this.cursor = ids.length - 1;
                return;
            }
            case 50:
            case -1: {
                if (this.mode == 0) {
                    // In tab mode up wraps to the last tab, while left clamps at the first one.
                    --this.listCursor;
                    if (this.listCursor < 0) {
                        this.listCursor = this.listIds.length - 1;
                    }
                    return;
                }
                if (this.mode != 1) return;
                this.descImage = null;
                int[] ids = this.state == 10 ? Equipment.getItemEquipList(this.listIds[this.listCursor]) : (this.state == 12 ? Equipment.filterByGroup(this.listIds[this.listCursor], this.shopItemIds) : Equipment.getItemEquipLstFlag(this.listIds[this.listCursor]));
                if (ids == null) {
                    return;
                }
                // Up jumps back one row and stops at cell 0 instead of wrapping.
                this.cursor -= this.columns;
                if (this.cursor >= 0) return;
                this.cursor = 0;
                return;
            }
            case 52:
            case -3: {
                if (this.mode == 0) {
                    --this.listCursor;
                    if (this.listCursor < 0) {
                        this.listCursor = 0;
                    }
                    return;
                }
                if (this.mode != 1) return;
                this.descImage = null;
                int[] ids = this.state == 10 ? Equipment.getItemEquipList(this.listIds[this.listCursor]) : (this.state == 12 ? Equipment.filterByGroup(this.listIds[this.listCursor], this.shopItemIds) : Equipment.getItemEquipLstFlag(this.listIds[this.listCursor]));
                if (ids == null) {
                    return;
                }
                --this.cursor;
                if (this.cursor >= 0) return;
                this.cursor = 0;
                return;
            }
            case -4:
            case 54: {
                if (this.mode == 0) {
                    ++this.listCursor;
                    if (this.listCursor >= this.listIds.length) {
                        this.listCursor = this.listIds.length - 1;
                    }
                    return;
                }
                if (this.mode != 1) return;
                this.descImage = null;
                int[] ids = this.state == 10 ? Equipment.getItemEquipList(this.listIds[this.listCursor]) : (this.state == 12 ? Equipment.filterByGroup(this.listIds[this.listCursor], this.shopItemIds) : Equipment.getItemEquipLstFlag(this.listIds[this.listCursor]));
                if (ids == null) {
                    return;
                }
                // Right past the last cell wraps to cell 0.
                ++this.cursor;
                if (this.cursor < ids.length) return;
                this.cursor = 0;
            }
        }
    }

    private int sellPrice(Equipment item) {
        int price;
        // Sell price is a tenth of getSilverPrice, with a floor of 10; for example 250 gives 25,
        // and 60 gives 10.
        return (price = Equipment.getSilverPrice(item.typeIndex, this.game) / 10) < 10 ? 10 : price;
    }

    /**
     * Takes one unit of an item out of its group list. Stackable items (isRepeatable, or a type
     * name containing the tested literal) lose one from count and stay while count is above zero:
     * count 3 becomes 2 and the entry stays; count 1 becomes 0 and the entry is removed. Other
     * items are removed outright. Returns the group list's size afterwards, which the drop branch
     * checks for zero.
     */
    private int removeOne(Equipment equipment) {
        int group = Equipment.getGroupIdx(equipment.typeIndex, this.game);
        Vector vector = GameScreen2.getMapList(group);
        if (Equipment.isRepeatable(equipment.typeIndex, this.game) || Equipment.getTypeName(group).indexOf("\u6742\u9879") != -1) {
            --equipment.count;
            if (equipment.count > 0) {
                return vector.size();
            }
        }
        vector.removeElement(equipment);
        return vector.size();
    }

    final void onKey(int key) {
        byte itemType;
        // The forgeList label lets every navigation key in state 8 compute itemType and break out
        // to the shared forge-list code after the switch; every other path returns inside the
        // block.
        forgeList: {
            switch (this.state) {
                case 0: 
                case 2: {
                    // State 0 goes to the menu handler; state 2 falls through into the list
                    // handler shared with states 1, 10 and 12.
                    if (this.state != 2) {
                        this.onMenuKey(key);
                        return;
                    }
                }
                case 1: 
                case 10: 
                case 12: {
                    this.onListKey(key);
                    return;
                }
                case 6: 
                case 9: {
                    switch (key) {
                        case -7: {
                            this.cancelSelection();
                            return;
                        }
                        case 53: 
                        case -6: 
                        case -5: {
                            String option;
                            // Forging requires that the gem's limit not exceed the target's, and
                            // that the target still has fuse slots: getForgeLimit minus fused
                            // count must stay above zero.
                            if ((option = this.menuOptions[this.menuIndex]).equals("\u5f00\u59cb\u953b\u9020")) {
                                // Here selected is the forge target picked from the list and
                                // savedSelected is the item picked from the bag that will be
                                // consumed.
                                if (Equipment.getLimit(this.selected.typeIndex, this.game) < Equipment.getLimit(this.savedSelected.typeIndex, this.game)) {
                                    GameScreen2.queueDialog("\u5b9d\u77f3\u7b49\u7ea7\u9ad8\u4e8e\u7269\u54c1\u7b49\u7ea7\uff0c\u65e0\u6cd5\u953b\u9020", null);
                                    return;
                                }
                                if (!GameScreen2.confirmPending) {
                                    GameScreen2.askConfirm(new StringBuffer().append("\u662f\u5426\u786e\u5b9a\u7528 ").append(Equipment.getName(this.savedSelected, this.savedSelected.typeIndex, this.game)).append(" \u5bf9 ").append(Equipment.getName(this.selected, this.selected.typeIndex, this.game)).append(" \u8fdb\u884c\u953b\u9020?").toString());
                                    return;
                                }
                                GameScreen2.confirmPending = false;
                                int fusedCount = this.selected.getFusionCount();
                                // With getForgeLimit 3 and three items already fused, 3 - 3 = 0
                                // and the forge is refused.
                                if (Equipment.getForgeLimit(this.selected.typeIndex, this.game) - fusedCount <= 0) {
                                    GameScreen2.queueDialog("\u6b64\u88c5\u5907\u4e0d\u53ef\u4ee5\u953b\u9020", null);
                                    return;
                                }
                                // The consumed item is recorded in the target's fusedItems and one
                                // unit is taken from its group list. The screen then rebuilds the
                                // bag view and returns to the saved tab in tab mode.
                                this.selected.fusedItems.addElement(this.savedSelected);
                                this.removeOne(this.savedSelected);
                                this.loadAllItems();
                                this.listCursor = this.savedListCursor;
                                this.mode = 0;
                                this.savedSelected = null;
                                filterFlag = true;
                                GameScreen2.queueDialog("\u5df2\u7ecf\u953b\u9020\u5b8c\u6210\uff01", null);
                                return;
                            }
                            if (option.equals("\u5356\u51fa")) {
                                // Selling and dropping are blocked while a battle tutorial is
                                // running, shown by background2 being set and inTutorial being
                                // true.
                                if (this.game.background2 != null && this.game.inTutorial) {
                                    GameScreen2.queueDialog("\u6218\u6597\u6559\u5b66\u4e0d\u53ef\u5356\u51fa", null);
                                    return;
                                }
                                // A stack of more than one in a group whose type name contains the
                                // tested literal goes to the quantity picker (state 11), starting
                                // at 1.
                                if (Equipment.getTypeName(Equipment.getGroupIdx(this.selected.typeIndex, this.game)).indexOf("\u6742\u9879") != -1 && this.selected.count > 1) {
                                    this.state = 11;
                                    this.quantity = 1;
                                    this.game.showMessage(new StringBuffer().append("\u6700\u591a\u53ef\u51fa\u552e").append(this.selected.count).append("\u4e2a").toString());
                                    return;
                                }
                                int price = this.sellPrice(this.selected);
                                if (!GameScreen2.confirmPending) {
                                    GameScreen2.askConfirm(new StringBuffer().append("\u662f\u5426\u786e\u5b9a\u51fa\u552e ").append(Equipment.getName(this.selected, this.selected.typeIndex, this.game)).append("\uff0c\u53ef\u83b7\u5f97").append(price).append("\u94f6\u4e24?").toString());
                                    return;
                                }
                                GameScreen2.confirmPending = false;
                                GameScreen2.gold += price;
                                // saleIncome is raised by the sale amount along with gold, here
                                // and in the other sell paths.
                                GameScreen2.saleIncome += price;
                                this.removeOne(this.selected);
                                // The cursor steps back one only when the sold entry has left its
                                // list: a stackable item whose count reached zero, or any
                                // non-stackable item. Selling the last unit of the first cell sets
                                // cursor to 0 and returns to tab mode.
                                if ((Equipment.isRepeatable(this.selected.typeIndex, this.game) || Equipment.getTypeName(Equipment.getGroupIdx(this.selected.typeIndex, this.game)).indexOf("\u6742\u9879") != -1) && this.selected.count <= 0 || !Equipment.isRepeatable(this.selected.typeIndex, this.game) && Equipment.getTypeName(Equipment.getGroupIdx(this.selected.typeIndex, this.game)).indexOf("\u6742\u9879") == -1) {
                                    --this.cursor;
                                    if (this.cursor < 0) {
                                        this.cursor = 0;
                                        this.mode = 0;
                                    }
                                }
                                this.cancelSelection();
                                GameScreen2.queueDialog(new StringBuffer().append("\u94f6\u4e24\u589e\u52a0 ").append(price).toString(), null);
                                this.descImage = null;
                                return;
                            }
                            if (option.equals("\u4e22\u5f03")) {
                                if (this.game.background2 != null && this.game.inTutorial) {
                                    GameScreen2.queueDialog("\u6218\u6597\u6559\u5b66\u4e0d\u53ef\u4e22\u5f03", null);
                                    return;
                                }
                                if (!GameScreen2.confirmPending) {
                                    GameScreen2.askConfirm(new StringBuffer().append("\u662f\u5426\u786e\u5b9a\u4e22\u5f03 ").append(Equipment.getName(this.selected, this.selected.typeIndex, this.game)).append(" ?").toString());
                                    return;
                                }
                                GameScreen2.confirmPending = false;
                                // A result of 0 means the group list is now empty, so the screen
                                // returns to tab mode at cell 0; otherwise the cursor steps back
                                // one cell.
                                if (this.removeOne(this.selected) <= 0) {
                                    this.cancelSelection();
                                    this.mode = 0;
                                    this.cursor = 0;
                                    this.descImage = null;
                                } else {
                                    --this.cursor;
                                    if (this.cursor < 0) {
                                        this.cursor = 0;
                                    }
                                    this.cancelSelection();
                                }
                                GameScreen2.queueDialog("\u5df2\u7ecf\u4e22\u5f03", null);
                                return;
                            }
                            if (option.equals("\u53d6\u6d88")) {
                                this.cancelSelection();
                                return;
                            }
                            if (option.equals("\u7ed9\u4e88\u88c5\u5907")) {
                                // Equipping and summoning are handled by GameScreen2; this
                                // screen's state is left as it is.
                                this.game.giveEquipment();
                                return;
                            }
                            if (option.equals("\u53ec\u5524\u4f19\u4f34")) {
                                this.game.summonCompanion();
                                return;
                            }
                            if (option.equals("\u953b\u9020\u88c5\u5907")) {
                                this.startCrafting();
                                return;
                            }
                            if (option.equals("\u7ed9\u4e88\u4f7f\u7528")) {
                                // With background2 null, typeIndex 10 and 11 are refused and only
                                // typeIndex below 20 is used. With background2 set, the history is
                                // popped and targeting starts for typeIndex below 18.
                                if (this.game.background2 == null) {
                                    if (this.selected.typeIndex == 10 || this.selected.typeIndex == 11) {
                                        GameScreen2.queueDialog("\u53ea\u80fd\u5728\u6218\u6597\u4e2d\u4f7f\u7528", null);
                                        return;
                                    }
                                    if (this.selected.typeIndex < 20) {
                                        this.game.useSelectedItem();
                                    }
                                    return;
                                }
                                GameScreen2.popHistory();
                                if (this.selected.typeIndex < 18) {
                                    this.game.host.beginTargeting(3, false);
                                }
                            }
                            return;
                        }
                        case 56: 
                        case -2: {
                            // Wraps over however many options the popup holds, so a two-option
                            // popup toggles between 0 and 1.
                            ++this.menuIndex;
                            if (this.menuIndex < this.menuOptions.length) return;
                            this.menuIndex = 0;
                            return;
                        }
                        case 50: 
                        case -1: {
                            --this.menuIndex;
                            if (this.menuIndex >= 0) return;
                            this.menuIndex = this.menuOptions.length - 1;
                            return;
                        }
                    }
                    return;
                }
                // Sell list keys. Unlike the buy lists, items come from the player's group lists
                // via getMapList(listIds[listCursor]).
                case 4: {
                    GameScreen2.checkBagFull();
                    switch (key) {
                        case -7: {
                            // Back from tab mode returns to the main menu (state 0) with the first
                            // row highlighted.
                            if (this.mode == 0) {
                                this.state = 0;
                                this.menuIndex = 0;
                                return;
                            }
                            if (this.mode == 1) {
                                this.mode = 0;
                                this.cursor = 0;
                                this.descImage = null;
                                return;
                            }
                            if (this.mode == 2) {
                                this.mode = 1;
                                return;
                            }
                            return;
                        }
                        case -3: 
                        case -1: 
                        case 50: 
                        case 52: {
                            if (this.mode == 0) {
                                // Every up or left key clamps the tab index at 0 here; the grid
                                // moves back a row.
                                --this.listCursor;
                                if (this.listCursor >= 0) return;
                                this.listCursor = 0;
                                return;
                            }
                            if (this.mode != 1) return;
                            this.descImage = null;
                            Vector vector = GameScreen2.getMapList(this.listIds[this.listCursor]);
                            if (vector == null) {
                                return;
                            }
                            int size = vector.size();
                            if (size <= 0) return;
                            this.cursor -= this.columns;
                            if (this.cursor >= 0) return;
                            this.cursor = 0;
                            return;
                        }
                        case -4: 
                        case 54: {
                            if (this.mode == 0) {
                                ++this.listCursor;
                                if (this.listCursor >= this.listIds.length) {
                                    this.listCursor = this.listIds.length - 1;
                                }
                                return;
                            }
                            if (this.mode != 1) return;
                            this.descImage = null;
                            Vector vector = GameScreen2.getMapList(this.listIds[this.listCursor]);
                            if (vector == null) {
                                return;
                            }
                            int size = vector.size();
                            if (size <= 0) return;
                            this.cursor += this.columns;
                            if (this.cursor < size) return;
                            this.cursor = size - 1;
                            return;
                        }
                        case 53: 
                        case -6: 
                        case -5: {
                            if (this.mode == 0) {
                                int group = this.listIds[this.listCursor];
                                Vector vector = GameScreen2.getMapList(group);
                                if (vector == null) return;
                                if (vector.size() <= 0) return;
                                this.mode = 1;
                                this.cursor = 0;
                                return;
                            }
                            if (this.mode != 1) return;
                            int group = this.listIds[this.listCursor];
                            // Groups 8, 9 and 10 cannot be sold from this list; only a message is
                            // shown.
                            if (group == 10 || group == 9 || group == 8) {
                                GameScreen2.queueDialog("\u6b64\u9053\u5177\u4e0d\u80fd\u51fa\u552e", null);
                                return;
                            }
                            Vector vector = GameScreen2.getMapList(group);
                            Equipment equipment = (Equipment)vector.elementAt(this.cursor);
                            int price = this.sellPrice(equipment);
                            if (!GameScreen2.confirmPending) {
                                GameScreen2.askConfirm(new StringBuffer().append("\u662f\u5426\u786e\u5b9a\u51fa\u552e ").append(Equipment.getName(equipment, equipment.typeIndex, this.game)).append(" ").append(price).append("?").toString());
                                return;
                            }
                            GameScreen2.confirmPending = false;
                            GameScreen2.gold += price;
                            GameScreen2.saleIncome += price;
                            this.removeOne(equipment);
                            // The cursor steps back one after every sale; only when it falls below
                            // 0 does the screen leave grid mode and show the gold message. The
                            // break then reaches the descImage reset below.
                            --this.cursor;
                            if (this.cursor < 0) {
                                this.mode = 0;
                                this.cursor = 0;
                                GameScreen2.queueDialog(new StringBuffer().append("\u94f6\u4e24\u589e\u52a0 ").append(price).toString(), null);
                            }
                            break;
                        }
                        case -2: 
                        case 56: {
                            if (this.mode == 0) {
                                int group = this.listIds[this.listCursor];
                                Vector vector = GameScreen2.getMapList(group);
                                if (vector == null) return;
                                if (vector.size() <= 0) return;
                                this.mode = 1;
                                this.cursor = 0;
                                return;
                            }
                            if (this.mode != 1) return;
                            this.descImage = null;
                            Vector vector = GameScreen2.getMapList(this.listIds[this.listCursor]);
                            if (vector == null) {
                                return;
                            }
                            int size = vector.size();
                            if (size <= 0) return;
                            this.cursor += this.columns;
                            if (this.cursor < size) return;
                            this.cursor = size - 1;
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                    // Reached only from the sell branch's break; every other key returns earlier.
                    this.descImage = null;
                    return;
                }
                case 5: {
                    Vector vector;
                    switch (key) {
                        case -7: {
                            // Back is ignored while activeBox is set.
                            if (this.game.activeBox != null) return;
                            if (this.mode == 0) {
                                this.exitScreen();
                                this.menuIndex = 0;
                                return;
                            }
                            if (this.mode == 1) {
                                this.mode = 0;
                                this.cursor = 0;
                                this.descImage = null;
                                return;
                            }
                            if (this.mode != 2) return;
                            this.mode = 1;
                            return;
                        }
                        case 53: 
                        case -6: 
                        case -5: {
                            if (this.mode == 0) {
                                int group = this.listIds[this.listCursor];
                                Vector groupItems = GameScreen2.getMapList(group);
                                if (groupItems == null) return;
                                if (groupItems.size() <= 0) return;
                                this.mode = 1;
                                this.cursor = 0;
                                return;
                            }
                            if (this.mode != 1) return;
                            int group = this.listIds[this.listCursor];
                            Vector groupItems = GameScreen2.getMapList(group);
                            Equipment equipment = (Equipment)groupItems.elementAt(this.cursor);
                            if (this.game.background2 != null) {
                                // Remembers the chosen cell in slot 2 of lastChoice, which
                                // loadAllItems restores into menuIndex.
                                this.game.lastChoice[this.game.activeUnit.typeId][2] = (byte)this.cursor;
                            }
                            this.menuOptions = null;
                            this.selected = equipment;
                            Vector options = new Vector();
                            // Options are built in a fixed order: forging or using (isAvailable is
                            // tested first, so an item never gets both), then equip, then sell,
                            // then cancel, which is always added last.
                            if (Equipment.isAvailable(this.selected.typeIndex, this.game)) {
                                options.addElement("\u953b\u9020\u88c5\u5907");
                            } else if (Equipment.isRepeatable(this.selected.typeIndex, this.game)) {
                                options.addElement("\u7ed9\u4e88\u4f7f\u7528");
                            }
                            // Outside battle a piece of an equipment slot (category 0..5) can be worn.
                            itemType = Equipment.itemTable[group].findById(this.selected.typeIndex).category;
                            if (this.game.background2 == null && itemType >= 0 && itemType < 6) {
                                options.addElement("\u7ed9\u4e88\u88c5\u5907");
                            }
                            if (Equipment.isSellable(this.selected.typeIndex, this.game)) {
                                options.addElement("\u5356\u51fa");
                            }
                            options.addElement("\u53d6\u6d88");
                            this.menuOptions = new String[options.size()];
                            options.copyInto(this.menuOptions);
                            options.removeAllElements();
                            this.menuIndex = 0;
                            // The first hero becomes the default item target whenever the party is
                            // not empty.
                            if (this.game.heros.size() > 0) {
                                this.game.itemTarget = (Combatant)this.game.heros.elementAt(0);
                            }
                            this.state = 6;
                            this.descImage = null;
                            return;
                        }
                        case 52: 
                        case -3: {
                            if (this.mode == 0) {
                                // Tab changes are ignored while background2 is set. Moving tabs
                                // calls Equipment.releaseImages.
                                if (this.game.background2 != null) return;
                                --this.listCursor;
                                if (this.listCursor < 0) {
                                    this.listCursor = 0;
                                }
                                Equipment.releaseImages();
                                return;
                            }
                            if (this.mode != 1) return;
                            this.descImage = null;
                            vector = GameScreen2.getMapList(this.listIds[this.listCursor]);
                            if (vector == null) return;
                            int size = vector.size();
                            if (size <= 0) return;
                            --this.cursor;
                            if (this.cursor >= 0) return;
                            // Left from the first cell wraps to the last one in the bag, unlike
                            // the buy lists, which clamp.
                            this.cursor = size - 1;
                            return;
                        }
                        case 50: 
                        case -1: {
                            if (this.mode != 1) return;
                            this.descImage = null;
                            vector = GameScreen2.getMapList(this.listIds[this.listCursor]);
                            if (vector == null) return;
                            int size = vector.size();
                            if (size <= 0) return;
                            this.cursor -= this.columns;
                            if (this.cursor >= 0) return;
                            this.cursor = 0;
                            return;
                        }
                        case -4: 
                        case 54: {
                            if (this.mode == 0) {
                                if (this.game.background2 != null) return;
                                ++this.listCursor;
                                if (this.listCursor >= this.listIds.length) {
                                    this.listCursor = this.listIds.length - 1;
                                }
                                Equipment.releaseImages();
                                return;
                            }
                            if (this.mode != 1) return;
                            this.descImage = null;
                            vector = GameScreen2.getMapList(this.listIds[this.listCursor]);
                            if (vector == null) return;
                            int size = vector.size();
                            if (size <= 0) return;
                            ++this.cursor;
                            if (this.cursor >= size) {
                                this.cursor = 0;
                                this.cursor = 0;
                            }
                            return;
                        }
                        case 56: 
                        case -2: {
                            if (this.mode == 0) {
                                int group = this.listIds[this.listCursor];
                                Vector groupItems = GameScreen2.getMapList(group);
                                if (groupItems == null) return;
                                if (groupItems.size() <= 0) return;
                                this.mode = 1;
                                this.cursor = 0;
                                return;
                            }
                            if (this.mode != 1) return;
                            this.descImage = null;
                            vector = GameScreen2.getMapList(this.listIds[this.listCursor]);
                            if (vector == null) return;
                            int size = vector.size();
                            if (size <= 0) return;
                            this.cursor += this.columns;
                            if (this.cursor < size) return;
                            this.cursor = size - 1;
                            return;
                        }
                    }
                    return;
                }
                case 8: {
                    switch (key) {
                        case -7: {
                            // Back restores the snapshot from startCrafting, including
                            // menuOptions, so the screen returns to savedState, the state
                            // startCrafting was called from.
                            if (this.mode != 1) return;
                            this.mode = 0;
                            this.cursor = 0;
                            this.descImage = null;
                            this.loadAllItems();
                            this.state = this.savedState;
                            this.cursor = this.savedCursor;
                            this.listCursor = this.savedListCursor;
                            this.mode = this.savedMode;
                            this.selected = this.savedSelected;
                            this.menuOptions = this.savedOptions;
                            filterFlag = true;
                            return;
                        }
                        case 50: 
                        case -1: {
                            if (this.mode != 1) return;
                            this.descImage = null;
                            // Each navigation key only works out the selected item's category and
                            // leaves the labelled block; the list and the movement are handled
                            // after the switch.
                            itemType = Equipment.itemTable[Equipment.getGroupIdx(this.selected.typeIndex, this.game)].findById(this.selected.typeIndex).category;
                            break forgeList;
                        }
                        case 52: 
                        case -3: {
                            if (this.mode != 1) return;
                            this.descImage = null;
                            itemType = Equipment.itemTable[Equipment.getGroupIdx(this.selected.typeIndex, this.game)].findById(this.selected.typeIndex).category;
                            break forgeList;
                        }
                        case 56: 
                        case -2: {
                            if (this.mode != 1) return;
                            this.descImage = null;
                            itemType = Equipment.itemTable[Equipment.getGroupIdx(this.selected.typeIndex, this.game)].findById(this.selected.typeIndex).category;
                            break forgeList;
                        }
                        case -4: 
                        case 54: {
                            if (this.mode != 1) return;
                            this.descImage = null;
                            itemType = Equipment.itemTable[Equipment.getGroupIdx(this.selected.typeIndex, this.game)].findById(this.selected.typeIndex).category;
                            break forgeList;
                        }
                        case 53: 
                        case -6: 
                        case -5: {
                            if (this.mode != 1) return;
                            itemType = Equipment.itemTable[Equipment.getGroupIdx(this.selected.typeIndex, this.game)].findById(this.selected.typeIndex).category;
                            break forgeList;
                        }
                    }
                    return;
                }
                case 11: {
                    // The upper bound for quantity is the stack size at the moment of the key
                    // press.
                    short maxQuantity = (short)this.selected.count;
                    switch (key) {
                        case -7: {
                            this.state = 6;
                            this.quantity = 1;
                            return;
                        }
                        case 53: 
                        case -6: 
                        case -5: {
                            if (this.quantity == 0) {
                                GameScreen2.queueDialog("\u60a8\u9009\u62e9\u4e860\u4e2a\u7269\u54c1", null);
                                return;
                            }
                            // Total is the unit sell price times quantity: a unit price of 25 and
                            // a quantity of 4 give 100.
                            int total = this.sellPrice(this.selected) * this.quantity;
                            if (!GameScreen2.confirmPending) {
                                GameScreen2.askConfirm(new StringBuffer().append("\u662f\u5426\u786e\u5b9a\u51fa\u552e ").append(Equipment.getName(this.selected, this.selected.typeIndex, this.game)).append(this.quantity).append("\u4e2a\uff0c\u53ef\u83b7\u5f97").append(total).append("\u94f6\u4e24?").toString());
                                return;
                            }
                            GameScreen2.confirmPending = false;
                            GameScreen2.gold += total;
                            GameScreen2.saleIncome += total;
                            Equipment item = this.selected;
                            short amount = this.quantity;
                            int group = Equipment.getGroupIdx(item.typeIndex, this.game);
                            Vector vector = GameScreen2.getMapList(group);
                            // Same stack rule as removeOne but subtracting the chosen amount:
                            // selling 4 of a stack of 4 removes the entry.
                            if (Equipment.isRepeatable(item.typeIndex, this.game) || Equipment.getTypeName(group).indexOf("\u6742\u9879") != -1) {
                                item.count -= amount;
                                if (item.count <= 0) {
                                    vector.removeElement(item);
                                }
                            } else {
                                vector.removeElement(item);
                            }
                            if ((Equipment.isRepeatable(this.selected.typeIndex, this.game) || Equipment.getTypeName(Equipment.getGroupIdx(this.selected.typeIndex, this.game)).indexOf("\u6742\u9879") != -1) && this.selected.count <= 0 || !Equipment.isRepeatable(this.selected.typeIndex, this.game) && Equipment.getTypeName(Equipment.getGroupIdx(this.selected.typeIndex, this.game)).indexOf("\u6742\u9879") == -1) {
                                --this.cursor;
                                if (this.cursor < 0) {
                                    this.cursor = 0;
                                    this.mode = 0;
                                }
                            }
                            // After the sale the bag is refreshed and the screen goes back to the
                            // bag (state 5) with no selection and no popup.
                            this.quantity = 0;
                            this.flags[0] = 1;
                            this.flags[1] = 0;
                            this.flags[2] = 0;
                            GameScreen2.refreshBag();
                            this.menuOptions = null;
                            this.state = 5;
                            this.selected = null;
                            GameScreen2.queueDialog(new StringBuffer().append("\u94f6\u4e24\u589e\u52a0 ").append(total).toString(), null);
                            this.descImage = null;
                            return;
                        }
                        case -4: 
                        case 54: {
                            // Right and up add one and left and down take one, clamped to
                            // 0..maxQuantity; with a stack of 3, pressing right at 3 stays at 3.
                            ++this.quantity;
                            if (this.quantity > maxQuantity) {
                                this.quantity = maxQuantity;
                            }
                            return;
                        }
                        case -3: 
                        case 52: {
                            --this.quantity;
                            if (this.quantity < 0) {
                                this.quantity = 0;
                            }
                            return;
                        }
                        case -1: 
                        case 50: {
                            ++this.quantity;
                            if (this.quantity > maxQuantity) {
                                this.quantity = maxQuantity;
                            }
                            return;
                        }
                        case -2: 
                        case 56: {
                            --this.quantity;
                            if (this.quantity < 0) {
                                this.quantity = 0;
                            }
                            return;
                        }
                    }
                    return;
                }
            }
            return;
        }
        // Forge target list: items matching the selected item's category
        Vector vector = null;
        // The forge list comes from filterItemsByType: categories 6, 7 and 8 map to types 0, 1 and
        // 2 and set crafting; categories below 3 use their own type and also set crafting;
        // categories 3..5 use their own type and clear crafting. Category 8, for example, lists
        // type 2.
        if (itemType != 6 && itemType != 7 && itemType != 8) {
            if (itemType < 3) {
                crafting = true;
                filterFlag = true;
                vector = GameScreen2.filterItemsByType(itemType);
            } else if (itemType < 6) {
                crafting = false;
                filterFlag = false;
                vector = GameScreen2.filterItemsByType(itemType);
            } else {
                crafting = false;
                filterFlag = false;
                vector = GameScreen2.filterItemsByType(itemType - 6);
            }
        } else {
            crafting = true;
            filterFlag = true;
            vector = GameScreen2.filterItemsByType(itemType - 6);
        }
        // With no forge targets, every key is ignored.
        if (vector == null) return;
        if (vector.size() <= 0) return;
        switch (key) {
            case -3: 
            case 52: {
                --this.cursor;
                if (this.cursor >= 0) return;
                this.cursor = 0;
                return;
            }
            case -1: 
            case 50: {
                // Moving up or down by columns skips one grid row.
                this.cursor -= this.columns;
                if (this.cursor >= 0) return;
                this.cursor = 0;
                return;
            }
            case -4: 
            case 54: {
                // Right wraps to the first cell; left and up clamp at 0; down clamps to the last
                // cell.
                ++this.cursor;
                if (this.cursor < vector.size()) return;
                this.cursor = 0;
                return;
            }
            case -2: 
            case 56: {
                this.cursor += this.columns;
                if (this.cursor < vector.size()) return;
                this.cursor = vector.size() - 1;
                return;
            }
            case 53: 
            case -6: 
            case -5: {
                Equipment equipment = (Equipment)vector.elementAt(this.cursor);
                this.menuOptions = null;
                this.selected = equipment;
                Vector options = new Vector();
                // Confirming a target opens popup state 9. The start option is offered only when
                // canForge allows it, and cancel is always added.
                if (Equipment.canForge(equipment.typeIndex, this.game)) {
                    options.addElement("\u5f00\u59cb\u953b\u9020");
                }
                options.addElement("\u53d6\u6d88");
                this.menuOptions = new String[options.size()];
                options.copyInto(this.menuOptions);
                options.removeAllElements();
                this.menuIndex = 0;
                this.state = 9;
                this.descImage = null;
            }
        }
    }

    /**
     * When currentEvent is set the screen grants that event's reward and refreshes the menu
     * instead of popping history. In both cases item images are released and effectPanel is
     * cleared.
     */
    private void exitScreen() {
        if (GameScreen2.currentEvent == null) {
            GameScreen2.popHistory();
        } else {
            GameScreen2.grantReward(GameScreen2.currentEvent);
            this.game.updateMenuItems();
        }
        Equipment.releaseImages();
        this.game.effectPanel = null;
    }

    /**
     * Draws the grid view shared by every list state inside a 176 by 208 panel centred on the
     * screen; on a 240-pixel-wide screen x is (240 - 176) >> 1 = 32.
     */
    private void drawItemGrid(Graphics g) {
        int color = g.getColor();
        int fontHeight = BitmapFont.getFontHeight();
        int width = GameScreen.screenWidth;
        int height = GameScreen2.canvas.getHeight();
        int x = (width - 176) >> 1;
        int y = (height - 208) >> 1;
        GameScreen2.drawHud(g, x, y);
        GameScreen2.drawHeading(g, "\u5305\u88f9", (width - 26) / 2, y + 8);
        String[] categoryNames = new String[]{"\u8349\u836f", "\u6b66\u5668", "\u9632\u5177", "\u6cd5\u5b9d", "\u6742\u9879"};
        String[] tabNames = new String[this.listIds.length];
        // When filterFlag is true, listIds values index categoryNames directly, so they must lie
        // in 0..4.
        for (byte i = 0; i < this.listIds.length; ++i) {
            if (filterFlag) {
                tabNames[i] = categoryNames[this.listIds[i]];
                continue;
            }
            tabNames[i] = categoryNames[2];
        }
        // The tab row starts further right when there are fewer tabs: at 75 for one tab, 53 for
        // two, 18 for three or more.
        if (tabNames.length == 1) {
            GameScreen2.drawTabs(g, x + 75, y + 35, this.listCursor, tabNames, 0);
        } else if (tabNames.length == 2) {
            GameScreen2.drawTabs(g, x + 53, y + 35, this.listCursor, tabNames, 0);
        } else {
            GameScreen2.drawTabs(g, x + 18, y + 35, this.listCursor, tabNames, 0);
        }
        ImageUtil.drawRegion(g, GameScreen2.icons[12], 0, 0, 150, 2, 0, width - 150 >> 1, y + 23, 0);
        ImageUtil.drawRegion(g, GameScreen2.icons[12], 0, 0, 150, 2, 0, width - 150 >> 1, y + 41, 0);
        ImageUtil.drawRegion(g, GameScreen2.icons[12], 0, 1, 150, 1, 0, width - 150 >> 1, y + 160, 0);
        int gridX = x + 18;
        int gridY = y + 50;
        int[] ids = null;
        Vector vector = null;
        // The item source must match the one the key handlers use for the same state: ids for
        // states 10, 1, 2 and 12, the filtered forge Vector for 8 and 9, and the group list from
        // getMapList for the others, such as 4 and 5.
        if (this.state == 10) {
            ids = Equipment.getItemEquipList(this.listIds[this.listCursor]);
        } else if (this.state == 8 || this.state == 9) {
            byte category = Equipment.itemTable[Equipment.getGroupIdx(this.selected.typeIndex, this.game)].findById(this.selected.typeIndex).category;
            if (category == 6 || category == 7 || category == 8) {
                crafting = true;
                filterFlag = true;
                vector = GameScreen2.filterItemsByType(category - 6);
            } else if (category < 3) {
                crafting = true;
                filterFlag = true;
                vector = GameScreen2.filterItemsByType(category);
            } else if (category < 6) {
                crafting = false;
                filterFlag = false;
                vector = GameScreen2.filterItemsByType(category);
            } else {
                crafting = false;
                filterFlag = false;
                vector = GameScreen2.filterItemsByType(category - 6);
            }
        } else if (this.state == 1 || this.state == 2) {
            ids = Equipment.getItemEquipLstFlag(this.listIds[this.listCursor]);
        } else if (this.state == 12) {
            ids = Equipment.filterByGroup(this.listIds[this.listCursor], this.shopItemIds);
        }
        // Cell count comes from whichever source is non-null; the getMapList fallback covers the
        // bag and sell states.
        int length = ids != null ? ids.length : (vector != null ? vector.size() : GameScreen2.getMapList(this.listIds[this.listCursor]).size());
        int selectedX = -100;
        int selectedY = -100;
        int firstRow;
        // Four rows are visible, and scrolling starts once the cursor's row passes 3: cursor 23 is
        // row 4, so firstRow is 1 and rows 1..4 are shown.
        if ((firstRow = this.cursor / this.columns - 3) < 0) {
            firstRow = 0;
        }
        for (byte col = 0; col < this.columns; ++col) {
            for (byte row = 0; row < 4; ++row) {
                // The highlight and the cursor sprite's position are set only in grid mode;
                // otherwise the sprite is painted at -100, -100, outside the visible area.
                if (col == this.cursor % this.columns && row == this.cursor / this.columns - firstRow && this.mode == 1) {
                    GameScreen2.drawBagCell(g, gridX + col * 25, gridY + row * 25, true, false);
                    selectedX = gridX + col * 25 + 15;
                    selectedY = gridY + row * 25 + 15;
                } else {
                    GameScreen2.drawBagCell(g, gridX + col * 25, gridY + row * 25, false, false);
                }
                // Empty cells past the last item still get a frame but no icon.
                if ((firstRow + row) * this.columns + col >= length) continue;
                if (ids == null) {
                    if (vector != null) {
                        Equipment equipment = (Equipment)vector.elementAt((firstRow + row) * this.columns + col);
                        ImageUtil.drawFrame(g, Equipment.getBitMap(equipment.typeIndex, this.game), gridX + col * 25 + 4, gridY + row * 25 + 4, 14, 14, Equipment.getIconIndex(equipment.typeIndex, this.game));
                        // Stack counts are drawn only for groups 0, 4 and 5 in the forge view and
                        // 0, 3, 4 and 5 in the bag; counts of 10 or more start 5 pixels further
                        // left to fit two digits.
                        if (this.listIds[this.listCursor] != 0 && this.listIds[this.listCursor] != 4 && this.listIds[this.listCursor] != 5) continue;
                        if (equipment.count < 10) {
                            GameScreen2.drawNumber(g, equipment.count, gridX + col * 25 + 12, gridY + row * 25 + 13, (byte)1);
                            continue;
                        }
                        GameScreen2.drawNumber(g, equipment.count, gridX + col * 25 + 7, gridY + row * 25 + 13, (byte)1);
                        continue;
                    }
                    Equipment equipment = (Equipment)GameScreen2.getMapList(this.listIds[this.listCursor]).elementAt((firstRow + row) * this.columns + col);
                    ImageUtil.drawFrame(g, Equipment.getBitMap(equipment.typeIndex, this.game), gridX + col * 25 + 4, gridY + row * 25 + 4, 14, 14, Equipment.getIconIndex(equipment.typeIndex, this.game));
                    if (this.listIds[this.listCursor] != 0 && this.listIds[this.listCursor] != 3 && this.listIds[this.listCursor] != 4 && this.listIds[this.listCursor] != 5) continue;
                    if (equipment.count < 10) {
                        GameScreen2.drawNumber(g, equipment.count, gridX + col * 25 + 12, gridY + row * 25 + 13, (byte)1);
                        continue;
                    }
                    GameScreen2.drawNumber(g, equipment.count, gridX + col * 25 + 7, gridY + row * 25 + 13, (byte)1);
                    continue;
                }
                ImageUtil.drawFrame(g, Equipment.getBitMap(ids[(firstRow + row) * this.columns + col], this.game), gridX + col * 25 + 4, gridY + row * 25 + 4, 14, 14, Equipment.getIconIndex(ids[(firstRow + row) * this.columns + col], this.game));
            }
        }
        // The cursor animation advances one frame every fourth tick of frameCounter and wraps at
        // the sprite's frame count.
        if (GameScreen2.frameCounter % 4 == 0 && ++GameScreen2.animFrame >= Animation.getFrameCount(GameScreen2.cursorSprite, 0)) {
            GameScreen2.animFrame = 0;
        }
        Animation.paint(GameScreen2.cursorSprite, g, selectedX, selectedY, 0, GameScreen2.animFrame, false);
        if (this.mode == 0) {
            // In tab mode the footer shows a state prefix plus the current tab's type name,
            // centred in the 176-pixel panel.
            String prefix = this.state == 8 ? "\u953b\u9020 " : (this.state == 10 ? "\u5151\u6362" : (this.state == 4 ? "\u5356 " : (this.state == 5 ? "" : "\u4e70 ")));
            String title = new StringBuffer().append(prefix).append(Equipment.getTypeName(this.listIds[this.listCursor])).toString();
            g.setColor(65535);
            BitmapFont.drawText(g, title, x + (176 - BitmapFont.measureText(title) >> 1), y + 156 + (39 - fontHeight >> 1), g.getColor());
        } else {
            // The description is wrapped once per cell and cached in descImage until a key clears
            // it. In state 2 it also carries a cost line: training points when getValue is
            // positive, otherwise the silver price.
            if (this.descImage == null) {
                String text;
                if (ids == null) {
                    Equipment equipment;
                    if (vector != null) {
                        equipment = (Equipment)vector.elementAt(this.cursor);
                    } else {
                        Vector groupItems = GameScreen2.getMapList(this.listIds[this.listCursor]);
                        equipment = (Equipment)groupItems.elementAt(this.cursor);
                    }
                    text = new StringBuffer().append("#").append(Equipment.getName(equipment, equipment.typeIndex, this.game)).append("/&").append(this.state == 2 ? new StringBuffer().append(Equipment.getValue(equipment.typeIndex, this.game) > 0 ? "\u4fee\u70bc\u70b9\u6570:#" : "\u4ef7\u683c: #").append(Equipment.getValue(equipment.typeIndex, this.game) > 0 ? Equipment.getValue(equipment.typeIndex, this.game) : Equipment.getSilverPrice(equipment.typeIndex, this.game)).append("/&").toString() : "").append(Equipment.getDesc(equipment, equipment.typeIndex, this.game)).toString();
                } else {
                    text = new StringBuffer().append("#").append(Equipment.getName(null, ids[this.cursor], this.game)).append("/&").append(this.state == 2 ? new StringBuffer().append(Equipment.getValue(ids[this.cursor], this.game) > 0 ? "\u4fee\u70bc\u70b9\u6570:#" : "\u4ef7\u683c:#").append(Equipment.getValue(ids[this.cursor], this.game) > 0 ? Equipment.getValue(ids[this.cursor], this.game) : Equipment.getSilverPrice(ids[this.cursor], this.game)).append("/&").toString() : "").append(Equipment.getDesc(null, ids[this.cursor], this.game)).toString();
                }
                this.descImage = ImageUtil.wrapText(text, 131, BitmapFont.measureText("\u4e00"));
            }
            this.game.drawTextLines(g, this.descImage, gridX, y + 162, 150, 39);
        }
        int pages;
        // Pages is the ceiling of length / columns: 12 items in 5 columns give 3.
        if (length % this.columns == 0) {
            pages = length / this.columns;
        } else {
            pages = length / this.columns + 1;
        }
        this.game.drawScrollBar(g, x + 152, y + 90, this.cursor / this.columns, pages, 70);
        GameScreen2.drawFooter(g, true, true);
        g.setColor(color);
    }

    /**
     * Paints the grid first, then a centred option box sized from the width of a fixed sample
     * string plus 40 and from one line per option plus 10.
     */
    private void drawPopup(Graphics g) {
        this.drawItemGrid(g);
        String sample = "\u4e00\u4e8c\u4e09\u56db";
        int lineHeight = BitmapFont.getFontHeight();
        int boxWidth = BitmapFont.measureText(sample) + 40;
        int boxHeight = this.menuOptions.length * lineHeight + 10;
        int boxX = this.canvas.getWidth() - boxWidth >> 1;
        int boxY = this.canvas.getHeight() - boxHeight >> 1;
        this.game.drawPopupMenu(g, this.menuOptions, boxX, boxY, boxWidth, boxHeight, this.menuIndex);
    }

    /**
     * Paints by state, using the same numbering onKey dispatches on.
     */
    final void drawScreen(Graphics g) {
        switch (this.state) {
            case 0: {
                GameScreen2.drawBackground(g);
                int width = this.canvas.getWidth();
                int height = this.canvas.getHeight();
                int x = (width - 176) >> 1;
                int y = (height - 208) >> 1;
                GameScreen2.drawHud(g, x, y);
                g.drawImage(GameScreen2.icons[3], (width - 96) / 2, y + 9, 0);
                ImageUtil.drawRegion(g, GameScreen2.icons[3], 0, 0, 48, 19, 2, width / 2, y + 9, 0);
                // Six menu rows, 25 pixels apart, each drawn as a left half and a mirrored right
                // half; the highlighted row takes the upper region of the icon.
                for (byte i = 0; i < 6; ++i) {
                    int rowY = y + 38 + i * 25;
                    if (i == this.menuIndex) {
                        ImageUtil.drawRegion(g, GameScreen2.icons[4], 0, 0, 61, 23, 0, x + 27, rowY, 0);
                        ImageUtil.drawRegion(g, GameScreen2.icons[4], 0, 0, 61, 23, 2, x + 88, rowY, 0);
                        continue;
                    }
                    ImageUtil.drawRegion(g, GameScreen2.icons[4], 0, 23, 61, 23, 0, x + 27, rowY, 0);
                    ImageUtil.drawRegion(g, GameScreen2.icons[4], 0, 23, 61, 23, 2, x + 88, rowY, 0);
                }
                GameScreen2.drawFooter(g, true, true);
                break;
            }
            case 1: 
            case 8: 
            case 10: 
            case 12: {
                this.drawItemGrid(g);
                break;
            }
            case 4: 
            case 5: {
                this.drawItemGrid(g);
                break;
            }
            case 9: 
            case 6: {
                this.drawPopup(g);
                break;
            }
            case 2: {
                this.drawItemGrid(g);
                break;
            }
            // The quantity box is drawn over the popup. The text moves 7 pixels left per extra
            // digit, and the arrows show which way the count can still change: only the upper one
            // at 0, only the lower one at the full stack.
            case 11: {
                this.drawPopup(g);
                int width = GameScreen.screenWidth;
                int height = GameScreen.screenHeight;
                int x = width - 50 >> 1;
                int y = height - 40 >> 1;
                GameScreen2.drawButton(g, x, y, 50, 40, 0);
                int color = g.getColor();
                String text = new StringBuffer().append("").append(this.quantity).toString();
                g.setColor(16775581);
                BitmapFont.drawText(g, text, x + 21 - (text.length() - 1) * 7, y + 14, g.getColor());
                if (this.quantity == 0) {
                    ImageUtil.drawRegion(g, GameScreen2.icons[13], 0, 0, 6, 10, 5, x + 22, y + 5, 0);
                } else if (this.quantity == this.selected.count) {
                    ImageUtil.drawRegion(g, GameScreen2.icons[13], 0, 0, 6, 10, 6, x + 22, y + 29, 0);
                } else {
                    ImageUtil.drawRegion(g, GameScreen2.icons[13], 0, 0, 6, 10, 5, x + 22, y + 5, 0);
                    ImageUtil.drawRegion(g, GameScreen2.icons[13], 0, 0, 6, 10, 6, x + 22, y + 29, 0);
                }
                g.setColor(color);
            }
        }
    }
}
