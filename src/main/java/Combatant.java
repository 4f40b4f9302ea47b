/*
 * Holds one battle unit's stats, learned skills, buffs and animation state, and runs its per-frame
 * battle behaviour through static helpers. Stat methods rebuild values in a fixed order: level and
 * growth tables, then cellTable, talent percents, equipment, class talents and finally buffs.
 * Starter methods such as startAttack, startSkill, startGroupAction, startSwapOut and startFlee
 * set `mode` and reset counters, then updateState advances that mode once per frame and render
 * draws the same mode and phase. Damage flows from applyDamage to addDamageEvent to changeHp and
 * queues a DamageText for display. The static `phase` and `phaseTimer` are shared by every
 * Combatant, so starting a new action on any unit also resets the phase of whichever unit is
 * already animating.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 角色战斗信息的数据载体(在场单位 + 站位)

public final class Combatant {

    // Static / global state
    static UnitType[] unitTypes = null;
    /** 最高等级 */
    public static int maxLevel = 50;

    boolean active = true;
    /**
     * Anchor point for skill effects: startSkill places each effect block at the target's
     * screenX/screenY, and render writes the acting unit's position here while it draws a skill in
     * phases 3 and 5.
     */
    int screenX;
    int screenY;
    /**
     * Random ranges used by startSkill. The horizontal offset is drawn from spreadX. Vertically,
     * randomall draws from two thirds of spreadY, randomBottom adds exactly two thirds and
     * randomMiddle adds half.
     */
    int spreadX;
    int spreadY;
    String label = "";
    /**
     * Effect array handed in by startSkill and read in parallel with game.actors, so skills[idx]
     * is the effect aimed at actors[idx]. It must be at least as long as actors when a hit frame
     * or the resolution step runs.
     */
    private StatusEffect[] skills;
    /**
     * Set when an attack, skill or flee completes; mode 4 clears it again when its slide-out
     * counter runs dry.
     */
    boolean finished = false;
    boolean locked = false;

    /**
     * Selects the row in unitTypes. Values 0-8 and 9-17 share the same class row (typeId - 9 for
     * the second group), and values 18 and above use growth row 9 and a different levelling
     * formula.
     */
    int typeId;
    /**
     * Index into GameScreen2.talentEntries used by applyClassBonuses; the constructor starts it
     * equal to typeId.
     */
    int formId;
    /**
     * Current values are rebuilt by recalcAll from the matching base* field plus cellTable,
     * talent, equipment, class and buff bonuses. The base* fields hold only what level and growth
     * tables give.
     */
    int hp;
    int baseHp;
    int maxHp;
    int attack;
    int baseAttack;
    int defense;
    int baseDefense;
    /**
     * DamageText events are appended here in the order hits and heals happen, by addDamageEvent
     * and by the mp-restore paths in updateState.
     */
    Vector queue;
    int magic;
    int baseMagic;
    int agility;
    int baseAgility;
    int resistance;
    int baseResistance;
    int accuracy;
    int baseAccuracy;
    int mp;
    int maxMp;
    /** 怒气 */
    int sp;
    int boundW = 300;
    int boundH = 300;

    int baseMp;
    /**
     * State selector shared by updateState and render. Values: 0 idle, 1 melee attack, 2 hit
     * reaction, 3 dying wait, 4 counter drain, 5 and 9 hit variants, 6 skill, 7 swap out, 8 after
     * the swap (no case of its own), 10 short wait, 11 group effect, 12 reset cycle, 13 flee.
     */
    int mode;
    /**
     * Counts down once per render call while mode 2 draws the extra effect region above the unit.
     */
    private int effectTimer;
    int[] offset = new int[2];
    int affection = 0;
    int maxAffection = 8;

    /**
     * Hit-reaction countdown that applyDamage sets to 20. updateState lowers it each call, and
     * render reads it: above 16 draws the recoil, above 0 the slide back, and 10 or more the hit
     * animation.
     */
    private int actionTimer = 0;

    /**
     * Counts frames of dieAnim sequence 0 in mode 3; mode 3 ends when it reaches that sequence's
     * frame count.
     */
    private int waitTimer = 0;

    /**
     * The damage of the last applyDamage call after sharing and reductions. It is cleared when the
     * hit reaction ends and when a skill starts.
     */
    int pendingDamage = 0;
    /**
     * Amount carried by the current action. In mode 1 it is the damage passed to the opponent on
     * each hit tick. In mode 11 it is the hp or mp amount from startGroupAction, and startIdleWait
     * clears it.
     */
    private int bonus = 0;

    private int comboTimer = 0;
    /**
     * startSkill sets this to 10, and the resolution step in mode 6 runs once per call until it
     * reaches 0. Kinds guarded by `comboCount == 10` therefore act only on the first of those ten
     * passes.
     */
    private int comboCount = 0;

    boolean dead;
    /**
     * SkillData of the skill in progress. Mode 6 phase 3 dereferences it, and it is set to null
     * once the skill's effects have resolved.
     */
    SkillData action = null;

    int level = 0;
    int exp = 0;
    /**
     * Experience needed for the next level. levelUp subtracts it from exp, clamping exp at 0, and
     * then recomputes it for the new level.
     */
    int expToNext = 0;
    /**
     * Width of each slots row: column 0 holds a skill id (-1 when empty) and column 1 that skill's
     * level.
     */
    static byte slotColumns = 2;
    /**
     * Up to 30 learned skills. removeSkill keeps the filled rows contiguous at the front, which
     * addSkill relies on when it starts searching at the used count.
     */
    int[][] slots = new int[30][Combatant.slotColumns];

    /**
     * Cleared by changeHp when hp reaches 0. While it is false, recalcAll forces hp back to 0.
     * levelUp and skill kinds 6, 36 and 44 set it true again.
     */
    boolean standing = true;
    /**
     * Six equipment slots; null entries are skipped by applyItemBonus.
     */
    Equipment[] items;
    int[] statBases;
    /**
     * Countdown lowered by 2 at the end of every updateState call while it is 0 or more; every
     * starter method sets it to -1.
     */
    private int target = -1;
    /**
     * Counts of learned skills: ids 27 to 35 are counted in backCount and every other id in
     * frontCount. Their sum is where addSkill starts looking for a free row.
     */
    int frontCount = 0;
    int backCount = 0;
    int queued = 0;
    /**
     * Side the unit acts for. In applyDamage, -1 enables damage sharing and the buff 43/45
     * reductions. Modes 4 and 7 use it to pick hpValues or atkValues, and render uses it for slide
     * and recoil direction.
     */
    int side = 0;
    int hitCount = 0;
    static boolean battleFlag = false;
    /**
     * Animation sequence index: 0 is the idle loop and 1 the action sequence that attacks and
     * skills switch to. `tick` is the frame within that sequence.
     */
    int frame = 0;
    /**
     * Multi-use counter. Phase 5 of modes 1 and 6 stores phaseTimer modulo the frame count here,
     * mode 11 counts its effect frames, and render mode 0 counts host animation frames while
     * effectActive is set.
     */
    private int attackTimer = 0;
    boolean effectActive;
    int tick = 0;

    /**
     * Set in mode 6 once the action frame has played through after the wind-up. Together with
     * action.state 0 it gates the resolution step, and it is cleared when comboCount reaches 0.
     */
    private boolean turnDone = false;

    /**
     * For skills, true ends through phase 6 then 5 before phase 4. In mode 11, true applies bonus
     * to hp through addDamageEvent; false restores mp instead.
     */
    private boolean deferred = false;

    /**
     * StatusEffect entries. replaceBuff keeps at most one entry per kind. enterWait can set
     * another unit's vector to null, and every buff helper treats null as having no buffs.
     */
    Vector buffs = null;
    boolean[] flags = new boolean[2];
    boolean skipTurn = false;

    /**
     * Copied into each DamageText by addDamageEvent, so they must be set before damage is queued;
     * endAction clears both.
     */
    private boolean critical = false;
    private boolean pierce = false;

    /**
     * Shared by all units: updateState and render for modes 1, 6, 12 and 13 read the same pair,
     * and mode 10 counts with phaseTimer.
     */
    private static int phase = 0;
    private static int phaseTimer = 0;
    /**
     * Set to 10 when a triggered effect lands on a target at or below 3% of max hp. While it is
     * positive, triggered effects are refused; render lowers it by one per draw.
     */
    int guardTimer;
    /**
     * While positive, render draws an icon above the unit and lowers it by one per draw; triggered
     * effects are refused meanwhile.
     */
    int alertTimer;
    /**
     * Written by render mode 2 on critical hits: [0] is set to 1, and [1],[2] hold the recoil x
     * and the sprite's mid-height y.
     */
    static int[] effectPos = new int[3];

    /**
     * Rebuilds all base stats straight from level instead of adding per-level steps. It then
     * recomputes current values in the same order as recalcAll, without buffs. Example: a class
     * unit at level 5 with base hp 100 and growth 12 gets baseHp 100 + 12 × 4 = 148.
     */
    static void applyLevelStats(Combatant unit) {
        unit.expToNext = GameScreen2.calcExperience(unit.level);
        int[] baseStats = loadBaseStats(unit.typeId, unit.game);
        int[] growth = new int[8];
        int[] perLevel = null;
        // Both class groups use the same growth row, so typeId 12 reads row 3, just as typeId 3
        // does.
        if (unit.typeId < 18) {
            int classIdx = unit.typeId;
            if (unit.typeId > 8) classIdx = unit.typeId - 9;
            perLevel = GameScreen2.growthTable[classIdx];
        } else {
            perLevel = GameScreen2.growthTable[9];
            growth[0] = 5 * unit.level * unit.level;
            growth[1] = unit.level * unit.level;
            growth[2] = unit.level * unit.level;
            growth[3] = unit.level * unit.level;
            growth[4] = 0;
            growth[5] = 0;
            growth[6] = 0;
            growth[7] = 0;
        }
        // Base stats use level - 1 steps, so at level 1 they equal the table's starting values.
        // Index layout here is 0 hp, 1 mp, 2 attack, 3 magic, 4 defense, 5 resistance, 6 agility,
        // 7 accuracy; levelUp reads its arrays with a different layout.
        unit.baseHp = baseStats[0] + perLevel[0] * (unit.level - 1) + growth[0];
        unit.baseMp = baseStats[1] + perLevel[1] * (unit.level - 1) + growth[1];
        unit.baseAttack = baseStats[2] + perLevel[2] * (unit.level - 1) + growth[2];
        unit.baseAccuracy = baseStats[7] + perLevel[7] * (unit.level - 1) + growth[7];
        unit.baseMagic = baseStats[3] + perLevel[3] * (unit.level - 1) + growth[3];
        unit.baseResistance = baseStats[5] + perLevel[5] * (unit.level - 1) + growth[5];
        unit.baseDefense = baseStats[4] + perLevel[4] * (unit.level - 1) + growth[4];
        unit.baseAgility = baseStats[6] + perLevel[6] * (unit.level - 1) + growth[6];
        // clipOnly false keeps the amount of hp and mp missing from the old maximum. A freshly
        // built unit has hp 0, so this refills it to full.
        recalcMaxStats(unit, false);
        if (unit.typeId < 18) {
            int classIdx = unit.typeId;
            if (unit.typeId > 8) classIdx = unit.typeId - 9;
            // A talent row of -1 means the class has no percent talent. The percents scale stats
            // before equipment is added, so item bonuses are not scaled by them.
            if (GameScreen2.talentRows[classIdx] != -1) {
                applyBonusPercent(unit, GameScreen2.talentPercents[GameScreen2.talentRows[classIdx]]);
            }
        }
        for (int i = 0; i < unit.items.length; i++) {
            applyItemBonus(unit, unit.items[i]);
        }
        // Class talents apply only to typeId 0-8 and scale the values already raised by equipment.
        if (unit.typeId < 9) {
            applyClassBonuses(unit);
        }
        if (unit.hp < 0) unit.hp = 0;
        if (unit.mp < 0) unit.mp = 0;
    }

    public static Animation getUnitSprite(int typeIdx, GameScreen2 game) {
        int forceAlt = 1;
        new AnimationCache(game);
        Animation sprite;
        // For typeIdx 0..8 the alternate sprite (typeIdx + 9) is used only when altSpriteFlags is absent or
        // every altSpriteFlags entry for this type equals 1.
        if (typeIdx < 9) {
            if (GameScreen2.altSpriteFlags != null && typeIdx < 9) {
                int maxSlots = GameScreen2.altSpriteFlags[typeIdx].length;
                // A single entry other than 1 clears forceAlt, and later entries cannot set it
                // back. Example: flags {1,1,1} for type 2 give sprite 11, while {1,0,1} give
                // sprite 2.
                for (byte i = 0; i < maxSlots; i++) {
                    if (GameScreen2.altSpriteFlags[typeIdx][i] != 1) {
                        forceAlt = 0;
                    }
                }
            }
            if (forceAlt != 0) {
                sprite = AnimationCache.getAnimation(typeIdx + 9);
            } else {
                sprite = AnimationCache.getAnimation(typeIdx);
            }
        } else {
            sprite = AnimationCache.getAnimation(typeIdx);
        }
        return sprite;
    }

    /**
     * While GameScreen2.instance.active is set, this returns the cache entry's full animation,
     * built from the entry name on first use and kept until releaseUnusedSprites clears it.
     * Otherwise it returns the animation at typeIdx, without getUnitSprite's alternate-sprite
     * rule.
     */
    public static Animation getFullSprite(int typeIdx, GameScreen2 game) {
        new AnimationCache(game);
        Animation full;
        if (GameScreen2.instance.active) {
            // Lazy init: load the full animation of the cache entry on first use
            UnitType type = unitTypes[typeIdx];
            CacheEntry cache = AnimationCache.getEntry(type.cacheKey);
            if (cache.fullAnimation == null) {
                cache.fullAnimation = new Animation(cache.name);
            }
            full = cache.fullAnimation;
        } else {
            full = AnimationCache.getAnimation(typeIdx);
        }
        return full;
    }

    /**
     * Maps the raw category byte of an equipment entry to a rank: below 3 gives 0, 3 gives 1, 4
     * gives 4, 5 gives 3, 6 gives 2, 7 to 9 give 5, and any other value is returned unchanged.
     * typeIndex % 100 picks the entry, so ids 5 and 105 share one.
     */
    static int getItemClass(Equipment item, int category) {
        byte rawRank = Equipment.itemTable[category].entries[item.typeIndex % 100].category;
        byte rank;
        if (rawRank < 3) {
            rank = 0;
        } else if (rawRank == 3) {
            rank = 1;
        } else if (rawRank == 4) {
            rank = 4;
        } else if (rawRank == 5) {
            rank = 3;
        } else if (rawRank == 6) {
            rank = 2;
        } else if (rawRank == 7) {
            rank = 5;
        } else if (rawRank == 8) {
            rank = 5;
        } else if (rawRank == 9) {
            rank = 5;
        } else {
            rank = rawRank;
        }
        return rank;
    }

    /**
     * Raw categories below 3 match only the exact rank asked for, and 5 to 9 match any rank.
     * Categories 3, 4 and 10 or more never match. Example: raw 1 with rank 1 is true, and raw 7 is
     * true for every rank.
     */
    static boolean isItemOfKind(Equipment item, int category, int rank) {
        byte rawRank = Equipment.itemTable[category].entries[item.typeIndex % 100].category;
        if (rawRank < 3) {
            return rawRank == rank;
        }
        if (rawRank > 4 && rawRank < 10) {
            return true;
        }
        return false;
    }

    /**
     * Class units jump straight to targetLevel through applyLevelStats. Units 18 and above restart
     * from level 1 and call levelUp until they reach it; each call also subtracts expToNext from
     * exp, clamped at 0. A targetLevel of 1 or less leaves them at level 1.
     */
    static void setLevelTo(Combatant unit, int targetLevel, boolean noAnimation) {
        if (unit.typeId < 18) {
            unit.level = targetLevel;
            applyLevelStats(unit);
        } else {
            unit.level = 1;
            int[] baseStats = loadBaseStats(unit.typeId, unit.game);
            // This branch reads baseStats with levelUp's layout (3 accuracy, 4 magic, 5 agility, 6
            // resistance, 7 defense), not the one applyLevelStats uses.
            unit.baseHp = baseStats[0];
            unit.baseMp = baseStats[1];
            unit.baseAttack = baseStats[2];
            unit.baseAccuracy = baseStats[3];
            unit.baseMagic = baseStats[4];
            unit.baseResistance = baseStats[6];
            unit.baseDefense = baseStats[7];
            unit.baseAgility = baseStats[5];
            recalcMaxStats(unit, false);
            // For units 18 and above, levelUp always increments level, since the maxLevel cap
            // applies only below 18, so this loop ends. Each call assigns stats outright, so the
            // last call decides them.
            while (unit.level < targetLevel) {
                levelUp(unit);
            }
        }
    }

    /**
     * unitTypes must be loaded first, because the element is read from it. Stats stay 0 until
     * applyLevelStats or setLevelTo runs, and since hp is then 0, the first recalculation fills hp
     * and mp to their maxima.
     */
    public Combatant(GameScreen2 game, int typeId) {
        this.queue = new Vector();
        this.dead = false;
        this.skipTurn = false;
        this.hitCount = 0;
        this.effectActive = false;
        this.frontCount = 0;
        this.queued = 0;
        for (int i = 0; i < this.flags.length; i++) {
            this.flags[i] = false;
        }
        this.typeId = typeId;
        // formId starts equal to typeId; applyClassBonuses indexes talentEntries by formId, not by
        // typeId.
        this.formId = this.typeId;
        this.statBases = new int[6];
        this.items = new Equipment[6];
        this.statBases[0] = unitTypes[this.typeId].element;
        this.statBases[1] = 3;
        this.statBases[2] = 6;
        this.statBases[3] = 5;
        this.statBases[4] = 4;
        this.statBases[5] = 7;
        if (typeId < 18) {
            this.affection = 4;
        }
        this.game = game;
        this.locked = false;
        this.level = 1;
        // Only the skill-id column is marked empty; the level column keeps the array's initial 0.
        for (int i = 0; i < this.slots.length; i++) {
            this.slots[i][0] = -1;
        }
        this.buffs = new Vector();
        this.standing = true;
        this.exp = 0;
        this.expToNext = GameScreen2.calcExperience(this.level);
    }

    private GameScreen2 game;

    /**
     * A displayOnly event is only queued for display and leaves hp unchanged. Any other event
     * is also applied through changeHp, where a negative amount reduces hp.
     */
    private static void addDamageEvent(Combatant target, int damage, boolean displayOnly) {
        DamageText event = new DamageText();
        event.heal = displayOnly;
        // The display flags come from the target's own critical and pierce fields, which is why
        // applyDamage and startAttack set those before damage is queued. changeHp's death result
        // is not used here.
        event.critical = target.critical;
        event.burst = target.pierce;
        event.value = damage;
        target.queue.addElement(event);
        if (!displayOnly) {
            Combatant.changeHp(target, damage);
        }
    }

    /**
     * 判断是否有技能
     *
     * @return 1 有任一技能，0 无技能
     */
    static int hasSkill(Combatant target) {
        for (int i = 0; i < target.slots.length; i++) {
            if (target.slots[i][0] != -1) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Class units at maxLevel only consume experience and keep their level. Otherwise the level
     * rises by one, the unit stands again, and the remaining experience carries over, clamped at
     * 0.
     */
    static void levelUp(Combatant unit) {
        if (unit.typeId < 18 && unit.level == Combatant.maxLevel) {
            unit.exp -= unit.expToNext;
            if (unit.exp < 0) {
                unit.exp = 0;
            }
            return;
        }
        unit.level++;
        unit.standing = true;
        unit.exp -= unit.expToNext;
        if (unit.exp < 0) {
            unit.exp = 0;
        }
        unit.expToNext = GameScreen2.calcExperience(unit.level);
        int[] growthGain = new int[8];
        int[] baseGain = null;
        // Class units add their growth row to current, max and base values, so a level-up also
        // restores the gained hp and mp. Index layout here is 0 hp, 1 mp, 2 attack, 3 accuracy, 4
        // magic, 5 agility, 6 resistance, 7 defense.
        if (unit.typeId < 18) {
            int classIdx = unit.typeId;
            if (unit.typeId > 8) classIdx = unit.typeId - 9;
            baseGain = GameScreen2.growthTable[classIdx];
        } else {
            baseGain = GameScreen2.growthTable[9];
            // Example for a unit 18 or above reaching level 10: base = 10 × 100 = 1000, so hp gets
            // row 9's value + 1000, mp + 350, and attack + 170 + 50 = +220. Indices 6 and 7 keep
            // the array's initial 0.
            int base = unit.level * (unit.level + 90);
            growthGain[0] = base;
            growthGain[1] = base * 35 / 100;
            growthGain[2] = base * 17 / 100 + unit.level * 5;
            growthGain[3] = 0;
            growthGain[4] = 0;
            growthGain[5] = 0;
        }
        for (int i = 0; i < baseGain.length; i++) {
            if (unit.typeId < 18) {
                int gain = baseGain[i] + growthGain[i];
                switch (i) {
                    case 0 -> {
                        unit.hp += gain;
                        unit.maxHp += gain;
                        unit.baseHp += gain;
                    }
                    case 1 -> {
                        unit.mp += gain;
                        unit.maxMp += gain;
                        unit.baseMp += gain;
                    }
                    case 2 -> {
                        unit.attack += gain;
                        unit.baseAttack += gain;
                    }
                    case 3 -> {
                        unit.accuracy += gain;
                        unit.baseAccuracy += gain;
                    }
                    case 4 -> {
                        unit.magic += gain;
                        unit.baseMagic += gain;
                    }
                    case 5 -> {
                        unit.agility += gain;
                        unit.baseAgility += gain;
                    }
                    case 6 -> {
                        unit.resistance += gain;
                        unit.baseResistance += gain;
                    }
                    case 7 -> {
                        unit.defense += gain;
                        unit.baseDefense += gain;
                    }
                }
            } else {
                // For units 18 and above, each stat is assigned outright rather than added. hp and
                // mp refill to the new maximum, and equipment, talent and buff bonuses are
                // overwritten until recalcAll runs.
                int gain = baseGain[i] + growthGain[i];
                switch (i) {
                    case 0 -> {
                        unit.baseHp = gain;
                        unit.hp = gain;
                        unit.maxHp = gain;
                    }
                    case 1 -> {
                        unit.mp = gain;
                        unit.maxMp = gain;
                        unit.baseMp = gain;
                    }
                    case 2 -> {
                        unit.attack = gain;
                        unit.baseAttack = gain;
                    }
                    case 3 -> {
                        unit.accuracy = gain;
                        unit.baseAccuracy = gain;
                    }
                    case 4 -> {
                        unit.magic = gain;
                        unit.baseMagic = gain;
                    }
                    case 5 -> {
                        unit.agility = gain;
                        unit.baseAgility = gain;
                    }
                    case 6 -> {
                        unit.resistance = gain;
                        unit.baseResistance = gain;
                    }
                    case 7 -> {
                        unit.defense = gain;
                        unit.baseDefense = gain;
                    }
                }
            }
        }
    }

    static int getElement(int typeIdx) {
        return unitTypes[typeIdx].element;
    }

    /**
     * Clears the matching row and lowers the counter for its group. The cleared row array is then
     * moved to the end while the rows after it shift up one place. Example: ids [4, 9, 27, -1, …]
     * become [4, 27, -1, …] when 9 is removed.
     */
    static void removeSkill(Combatant target, int skillId) {
        byte idx = -1;
        for (byte i = 0; i < target.slots.length; i++) {
            if (skillId == target.slots[i][0]) {
                target.slots[i][0] = -1;
                target.slots[i][1] = 0;
                if (skillId >= 27 && skillId <= 35) {
                    target.backCount--;
                } else {
                    target.frontCount--;
                }
                idx = i;
            }
        }
        if (idx != -1) {
            int[] removedSlot = target.slots[idx];
            for (byte i = idx; i < target.slots.length - 1; i++) {
                target.slots[i] = target.slots[i + 1];
            }
            target.slots[target.slots.length - 1] = removedSlot;
        }
    }

    /**
     * Fails when 30 skills are already held, when the id is already learned, or when no empty row
     * is found after the used count. Example: with 3 skills held the search starts at row 3. Ids
     * 27 to 35 raise backCount and all others frontCount.
     */
    static boolean addSkill(Combatant target, int skillId, int level) {
        int slotUsed = target.backCount + target.frontCount;
        if (slotUsed >= 30) {
            return false;
        }
        boolean alreadyHas = false;
        for (int i = 0; i < target.slots.length; i++) {
            if (skillId == target.slots[i][0]) {
                alreadyHas = true;
                break;
            }
        }
        if (alreadyHas) {
            return false;
        }
        for (int i = target.backCount + target.frontCount; i < target.slots.length; i++) {
            if (target.slots[i][0] == -1) {
                target.slots[i][0] = skillId;
                target.slots[i][1] = level;
                if (skillId >= 27 && skillId <= 35) {
                    target.backCount++;
                } else if (target.frontCount <= 30) {
                    target.frontCount++;
                }
                return true;
            }
        }
        return false;
    }

    static void startSkill(Combatant actor, int skillId, StatusEffect[] effects, int skillLevel, Combatant[] targets, int side, boolean critical, boolean deferred, boolean pierce) {
        actor.frame = 0;
        actor.frame = 0;
        actor.critical = critical;
        actor.pierce = pierce;
        actor.action = null;
        actor.action = new SkillData(actor.game, skillId);
        SkillData skillData = actor.action;
        // Effects face +1 when the actor is the game's active unit and -1 otherwise; a step marked
        // @myOwn flips this.
        int direction = actor == actor.game.activeUnit ? 1 : -1;
        skillData.targets = targets;
        skillData.template = new SkillTemplate(skillData.game);
        SkillTemplate template = skillData.template;
        new SkillCost(skillData.game);
        String cmds = SkillCost.getSkillText(skillData.skillId);
        int commas = 0;
        // The comma count sizes the step array: "a,b,c" has two commas and gives three steps.
        for (byte i = 0; i < cmds.length(); i++) {
            String szCmd = cmds.substring(i, i + 1);
            if (szCmd.equals(",")) {
                commas++;
            }
        }
        template.steps = new SkillTemplate[commas + 1];
        int start = 0;
        int index = 0;
        int numSteps;
        while (true) {
            int end = cmds.indexOf(",", start);
            if (end == -1) {
                end = cmds.length();
            }
            String word = cmds.substring(start, end);
            start = end + 1;
            String value = GameScreen2.instance.getSkillScript(word);
            // A missing or empty script stops parsing and sets numSteps to 0, so no action blocks
            // are built by the loop below, even for steps parsed earlier.
            if (value == null || value.equals("")) {
                numSteps = 0;
                break;
            }
            int tmpSt = value.indexOf("<init>", 0);
            String strTemp = value.substring(tmpSt + 1, value.indexOf("</init>", tmpSt));
            SkillTemplate step = new SkillTemplate(template.game);
            // Each value is the text after the key's colon up to the next \r\n. If that line break
            // is missing, indexOf returns -1 and substring throws StringIndexOutOfBoundsException,
            // and a count or frame that is not a number makes parseInt throw.
            int nameStart = strTemp.indexOf(":", strTemp.indexOf("@name:", 0));
            String animName = strTemp.substring(nameStart + 1, strTemp.indexOf("\r\n", nameStart));
            step.anim = new Animation(animName);
            // The markers are tested in a fixed order and later matches overwrite earlier ones, so
            // a script with both @middle and @randomall ends up as randomall.
            if (strTemp.indexOf("@middle", 0) != -1) {
                step.position = "middle";
            }
            if (strTemp.indexOf("@randomtop!", 0) != -1) {
                step.position = "randomTop";
            }
            if (strTemp.indexOf("@randombottom!", 0) != -1) {
                step.position = "randomBottom";
            }
            if (strTemp.indexOf("@randommiddle!", 0) != -1) {
                step.position = "randomMiddle";
            }
            if (strTemp.indexOf("@randomtopleft!", 0) != -1) {
                step.position = "randomTopLeft";
            }
            if (strTemp.indexOf("@randomall", 0) != -1) {
                step.position = "randomall";
            }
            if (strTemp.indexOf("@myOwn", 0) != -1) {
                step.ownOnly = true;
            }
            int countStart = strTemp.indexOf(":", strTemp.indexOf("@count", 0));
            step.count = Integer.parseInt(strTemp.substring(countStart + 1, strTemp.indexOf("\r\n", countStart)));
            int frameStart = strTemp.indexOf(":", strTemp.indexOf("@frame", 0));
            step.frame = Integer.parseInt(strTemp.substring(frameStart + 1, strTemp.indexOf("\r\n", frameStart)));
            template.steps[index] = step;
            index++;
            // After the last name, `end` is the text length and no comma follows, so the number of
            // parsed steps becomes numSteps.
            if (cmds.indexOf(",", end) == -1) {
                numSteps = index;
                break;
            }
        }
        for (byte k = 0; k < numSteps; k++) {
            skillData.direction = direction;
            skillData.state = 2;
            // Blocks are laid out target by target: block n × count + p is target n's p-th repeat.
            // The offset delays each repeat by p × frame calls; for example count 3 and frame 4
            // give offsets 0, 4 and 8.
            skillData.blocks = new ActionBlock[skillData.template.steps[k].count * skillData.targets.length];
            if (skillData.template.steps[k].ownOnly) {
                if (skillData.direction == -1) {
                    skillData.direction = 1;
                } else if (skillData.direction == 1) {
                    skillData.direction = -1;
                }
            }
            for (int n = 0; n < skillData.targets.length; n++) {
                for (int p = 0; p < skillData.template.steps[k].count; p++) {
                    ActionBlock event = new ActionBlock();
                    event.offset = p * skillData.template.steps[k].frame;
                    skillData.blocks[n * skillData.template.steps[k].count + p] = event;
                    Combatant unit = skillData.targets[n];
                    SkillTemplate stepData = skillData.template.steps[k];
                    int ux = unit.screenX;
                    int uy = unit.screenY;
                    int spreadX = unit.spreadX;
                    int spreadY = unit.spreadY;
                    // `spreadY / 3 << 1` is (spreadY / 3) × 2 because division binds tighter than
                    // the shift: spreadY 61 gives 40. randomTopLeft moves the point by the full
                    // spreadX only when direction is -1, and middle keeps the anchor unchanged.
                    if (!stepData.position.equals("middle")) {
                        if (stepData.position.equals("randomall")) {
                            ux += ImageUtil.randomInt(GameScreen2.random, spreadX);
                            uy += ImageUtil.randomInt(GameScreen2.random, spreadY / 3 << 1);
                        } else if (stepData.position.equals("randomTop")) {
                            ux += ImageUtil.randomInt(GameScreen2.random, spreadX);
                        } else if (stepData.position.equals("randomBottom")) {
                            ux += ImageUtil.randomInt(GameScreen2.random, spreadX);
                            uy += spreadY / 3 << 1;
                        } else if (stepData.position.equals("randomMiddle")) {
                            ux += ImageUtil.randomInt(GameScreen2.random, spreadX);
                            uy += spreadY / 2;
                        } else if (stepData.position.equals("randomTopLeft") && skillData.direction == -1) {
                            ux += spreadX;
                        }
                    }
                    event.x = ux;
                    event.y = uy;
                }
            }
        }
        // comboCount 10 makes the resolution step in mode 6 run ten times. comboTimer starts the
        // wind-up count, and skills holds this cast's per-actor effects.
        actor.mode = 6;
        actor.comboTimer = 20;
        actor.comboCount = 10;
        actor.skills = effects;
        actor.pendingDamage = 0;
        actor.tick = 0;
        GameScreen2.specialFrame = -1;
        // Special skills open with phase 10, three calls during which render overlays specialAnim
        // at frame skillId - 27. Other skills start in phase 0 and keep specialFrame at -1, which
        // endAction restores.
        if (GameScreen2.isSpecialSkill(skillId)) {
            Combatant.phase = 10;
            GameScreen2.specialFrame = (byte) (skillId - 27);
            actor.game.host.initStars();
        } else {
            Combatant.phase = 0;
        }
        Combatant.phaseTimer = 0;
        actor.target = -1;
        actor.deferred = deferred;
        actor.side = side;
    }

    /**
     * Puts the unit in mode 4 with side -1, so updateState drains the unit's atkValues entry by 10
     * per call until it drops below 0.
     */
    static void resetToIdle(Combatant unit, int action) {
        unit.side = -1;
        unit.target = -1;
        unit.mode = 4;
    }

    /**
     * Resets the shared phase and puts every non-null actor into mode 12, which loops its current
     * animation through phases 0, 1 and 2.
     */
    static void resetAll(Combatant[] actors) {
        Combatant.phase = 0;
        Combatant.phaseTimer = 0;
        for (byte i = 0; i < actors.length; i++) {
            Combatant actor = actors[i];
            if (actor == null) {
                continue;
            }
            actor.mode = 12;
            actor.frame = 0;
            actor.tick = 0;
        }
    }

    /**
     * Mode 7 grows the unit's hpValues or atkValues entry by 15 per call until it passes the
     * sprite width plus 30. On side -1 it also brings in game.swapUnit.
     */
    static void startSwapOut(Combatant unit, int side) {
        unit.side = side;
        unit.target = -1;
        unit.mode = 7;
    }

    /**
     * Returns the unit to idle mode 0 and clears the per-action flags. The shared phase is left as
     * it is; each starter method sets it again.
     */
    static void endAction(Combatant unit) {
        unit.target = -1;
        unit.comboTimer = 0;
        unit.mode = 0;
        unit.frame = 0;
        unit.tick = 0;
        unit.deferred = false;
        unit.critical = false;
        unit.pierce = false;
        GameScreen2.specialFrame = -1;
    }

    /**
     * Damage is stored in bonus and passed unchanged to the opponent's applyDamage on each hit
     * tick. It must be negative to lower hp, because changeHp adds it and applyDamage shares only
     * negative amounts.
     */
    static void startAttack(Combatant attacker, int damage, boolean critical, int side, boolean deferred, boolean pierce) {
        Combatant.phase = 0;
        Combatant.phaseTimer = 0;
        attacker.critical = critical;
        attacker.target = -1;
        attacker.pierce = pierce;
        attacker.mode = 1;
        attacker.side = side;
        attacker.deferred = deferred;
        attacker.bonus = damage;
        attacker.frame = 0;
        attacker.tick = 0;
    }

    static boolean hasBuff(Combatant unit, int buffId) {
        if (unit.buffs == null) {
            return false;
        }
        for (byte i = 0; i < unit.buffs.size(); i++) {
            StatusEffect eff = (StatusEffect) unit.buffs.elementAt(i);
            if (eff.kind == buffId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 1 when the buff is absent, so effect-value lookups for a missing buff fall back to
     * level 1.
     */
    private static int getBuffLevel(Combatant unit, int buffId) {
        if (unit.buffs == null) {
            return 1;
        }
        for (byte i = 0; i < unit.buffs.size(); i++) {
            StatusEffect eff = (StatusEffect) unit.buffs.elementAt(i);
            if (eff.kind == buffId) {
                return eff.level;
            }
        }
        return 1;
    }

    /**
     * Compares by identity, so only this exact StatusEffect object counts. That is what lets the
     * resolution step apply an effect once across its ten passes while a new cast's object still
     * gets in.
     */
    private static boolean hasBuffEntry(Combatant unit, StatusEffect effect) {
        if (unit.buffs == null) {
            return false;
        }
        for (byte i = 0; i < unit.buffs.size(); i++) {
            StatusEffect buff = (StatusEffect) unit.buffs.elementAt(i);
            if (buff == effect) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps one entry per kind: the new effect is appended and the old one of the same kind
     * removed, so the new effect moves to the end. Render places some icons by vector index, so
     * this order shows on screen.
     */
    private static boolean replaceBuff(Combatant unit, StatusEffect effect) {
        if (unit.buffs == null) {
            return false;
        }
        for (byte i = 0; i < unit.buffs.size(); i++) {
            StatusEffect buff = (StatusEffect) unit.buffs.elementAt(i);
            if (buff.kind == effect.kind) {
                unit.buffs.addElement(effect);
                unit.buffs.removeElement(buff);
                return true;
            }
        }
        unit.buffs.addElement(effect);
        return true;
    }

    /**
     * Returns the first buff of kind 28, or null; counters dereference the result directly after
     * hasBuff has confirmed kind 28 is there.
     */
    private static StatusEffect findStatusBuff(Combatant unit, int skillId) {
        if (unit.buffs == null) {
            return null;
        }
        for (byte i = 0; i < unit.buffs.size(); i++) {
            StatusEffect eff = (StatusEffect) unit.buffs.elementAt(i);
            if (eff.kind == 28) {
                return eff;
            }
        }
        return null;
    }

    /**
     * Removes only the first entry of that kind.
     */
    static void removeBuff(Combatant unit, int buffId) {
        if (unit.buffs == null) {
            return;
        }
        for (byte i = 0; i < unit.buffs.size(); i++) {
            StatusEffect eff = (StatusEffect) unit.buffs.elementAt(i);
            if (eff.kind == buffId) {
                unit.buffs.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * Every hit first removes buffs 3, 26 and 32 from the target. On side -1, damage is then
     * shared with the holder of buff 31 and zeroed by buff 38. It is halved by buff 45 or cut to
     * 80% by buff 43, and finally queued, and applied unless skipEffect is set.
     */
    private static void applyDamage(Combatant unit, int damage, StatusEffect effect, boolean critical, boolean skipEffect, boolean pierce) {
        unit.game.criticalHit = critical;
        unit.critical = critical;
        unit.pierce = pierce;
        removeBuff(unit, 3);
        removeBuff(unit, 26);
        removeBuff(unit, 32);
        if (damage < 0 && unit.side == -1 && !skipEffect) {
            Combatant shareHolder = findUnitWithBuff(unit.game.units, 31);
            // Example with damage -200 and a share value of 30: the holder takes -200 × 30 / 100 =
            // -60 and this unit keeps -200 × 70 / 100 = -140. A holder of the same typeId as the
            // target shares nothing.
            if (shareHolder != null && shareHolder.typeId != unit.typeId) {
                addDamageEvent(shareHolder, damage * SkillData.getEffectValue(5, unit.game, getBuffLevel(shareHolder, 31)) / 100, false);
                damage = damage * (100 - SkillData.getEffectValue(5, unit.game, getBuffLevel(shareHolder, 31))) / 100;
            }
            if (Combatant.hasBuff(unit, 38)) {
                damage = 0;
            }
        }
        if (unit.side == -1) {
            Combatant halfTarget = Combatant.findUnitWithBuff(unit.game.units, 45);
            Combatant reduceTarget = Combatant.findUnitWithBuff(unit.game.units, 43);
            // findUnitWithBuff returns the first unit holding the buff, so the reduction applies
            // only when that unit is this one. The shift rounds down: -141 >> 1 is -71, while -141
            // × 80 / 100 truncates to -112.
            if (halfTarget != null && halfTarget.typeId == unit.typeId) {
                damage >>= 1;
            } else if (reduceTarget != null && reduceTarget.typeId == unit.typeId) {
                damage = damage * 80 / 100;
            }
        }
        unit.mode = 2;
        unit.actionTimer = 20;
        unit.pendingDamage = damage;
        Combatant.addDamageEvent(unit, unit.pendingDamage, skipEffect);
    }

    /** 状态判定成功时, the status icons flash once. */
    static void onEffectTriggered() {
        StatusOverlay.flash = true;
    }

    static boolean canAct() {
        return true;
    }

    /**
     * Mode 3 plays dieAnim before returning to idle. On side -1 it also drops the whole buff
     * vector of the first unit holding buff 32, which need not be this unit; replaceBuff then adds
     * nothing to that unit.
     */
    private static void enterWait(Combatant unit) {
        unit.target = -1;
        unit.mode = 3;
        unit.waitTimer = 0;
        Combatant crystal;
        if (unit.side == -1 && (crystal = Combatant.findUnitWithBuff(unit.game.units, 32)) != null) {
            crystal.buffs = null;
        }
    }

    private static Combatant findUnitWithBuff(Combatant[] list, int buffId) {
        for (byte i = 0; i < list.length; i++) {
            if (list[i] != null && Combatant.hasBuff(list[i], buffId)) {
                return list[i];
            }
        }
        return null;
    }

    /**
     * Advances one unit by one frame according to its mode. Starter methods must have set mode,
     * frame, tick and, where used, the shared phase beforehand.
     */
    public static void updateState(Combatant unit) {
        switch (unit.mode) {
            // Melee attack, in this order: phase 0 for 2 calls, phase 1 for 7, phase 2 for 6,
            // phase 3 playing the action frame, then the ending branch for phase 4. Phase 5 loops
            // back into phase 3.
            case 1: {
                if (phase == 0) {
                    // phaseTimer steps by 10, so phase 0 ends on the second call (10, then 20).
                    if ((phaseTimer += 10) >= 20) {
                        phaseTimer = 0;
                        phase = 1;
                    }
                    break;
                }
                if (phase == 1) {
                    if (++phaseTimer > 6) {
                        phaseTimer = 0;
                        phase = 2;
                    }
                    break;
                }
                if (phase == 2) {
                    if (++phaseTimer > 5) {
                        phaseTimer = 0;
                        unit.tick = 0;
                        phase = 3;
                        unit.frame = 1;
                    }
                    break;
                }
                if (phase == 3) {
                    phaseTimer++;
                    boolean shouldAdvance = false;
                    // The tick advances only on odd frame counters, so the action frame plays at
                    // half rate. Damage is applied on every advanced tick whose attack box is
                    // non-empty, so a box spanning two ticks hits twice.
                    if (GameScreen2.frameCounter % 2 > 0) {
                        unit.tick++;
                        shouldAdvance = true;
                    }
                    Bounds box = Animation.getAttackBox(getUnitSprite(unit.typeId, unit.game), unit.frame, unit.tick);
                    if (box != null && box.width > 0 && box.height > 0 && shouldAdvance) {
                        unit.game.shakeTimer = 5;
                        // The active unit and feetItem are each other's opponent; a unit that is
                        // neither deals no damage.
                        if (unit == unit.game.activeUnit) {
                            applyDamage(unit.game.feetItem, unit.bonus, null, unit.critical, false, unit.pierce);
                        } else if (unit == unit.game.feetItem) {
                            applyDamage(unit.game.activeUnit, unit.bonus, null, unit.critical, false, unit.pierce);
                        }
                    }
                    if (unit.tick >= Animation.getFrameCount(getUnitSprite(unit.typeId, unit.game), unit.frame)) {
                        unit.tick = 0;
                        phase = 4;
                        unit.frame = 0;
                    }
                    break;
                }
                if (phase == 5) {
                    if (0 == 0) {
                        phaseTimer++;
                    }
                    unit.attackTimer = phaseTimer % Animation.getFrameCount(getUnitSprite(unit.typeId, unit.game), unit.frame);
                    if (phaseTimer >= Animation.getFrameCount(getUnitSprite(unit.typeId, unit.game), unit.frame)) {
                        phaseTimer = 0;
                        phase = 3;
                        unit.frame = 1;
                        unit.attackTimer = 0;
                    }
                    break;
                }
                // The ending branch: single-frame sequences advance every 6th frame and longer
                // ones every odd frame. When the sequence ends, the opponent's counter buffs and
                // this unit's buff 46 act before the attack finishes.
                if (Animation.getFrameCount(getUnitSprite(unit.typeId, unit.game), unit.frame) <= 1) {
                    if (GameScreen2.frameCounter % 6 == 0) {
                        unit.tick++;
                    }
                } else if (GameScreen2.frameCounter % 2 > 0) {
                    unit.tick++;
                }
                if (unit.tick >= Animation.getFrameCount(getUnitSprite(unit.typeId, unit.game), unit.frame)) {
                    Combatant opponent = null;
                    if (unit == unit.game.activeUnit) {
                        opponent = unit.game.feetItem;
                    } else if (unit == unit.game.feetItem) {
                        opponent = unit.game.activeUnit;
                    }
                    // Buff 25 counters with attack × effect value %, and buff 28 with accuracy ×
                    // its amount %. Example: attack 150 and value 40 queue -60 on the attacker.
                    if (hasBuff(opponent, 25) || hasBuff(opponent, 28)) {
                        int counterDamage;
                        if (hasBuff(opponent, 25)) {
                            counterDamage = opponent.attack * SkillData.getEffectValue(91, unit.game, getBuffLevel(opponent, 25)) / 100;
                        } else {
                            counterDamage = opponent.accuracy * findStatusBuff(opponent, 28).amount / 100;
                        }
                        addDamageEvent(unit, -counterDamage, false);
                    }
                    // Buff 46 heals 20% of max hp; maxHp 500 heals 100.
                    if (hasBuff(unit, 46)) {
                        addDamageEvent(unit, unit.maxHp * 20 / 100, false);
                    }
                    unit.finished = true;
                    endAction(unit);
                }
                break;
            }
            case 2:
            case 5:
            case 9: {
                // The hit animation advances on two of every three frames and loops. actionTimer
                // starts at 20, so the reaction lasts 20 calls.
                if (GameScreen2.frameCounter % 3 > 0) {
                    unit.tick++;
                    if (unit.tick >= Animation.getFrameCount(getUnitSprite(unit.typeId, unit.game), unit.frame)) {
                        unit.tick = 0;
                    }
                }
                unit.actionTimer--;
                if (unit.actionTimer <= 0) {
                    unit.game.criticalHit = false;
                    unit.pendingDamage = 0;
                    // A unit still standing goes straight back to idle. A fallen hero waits here,
                    // re-checking each call, while the battle is finished with no active unit and
                    // dirty3 is set. Fallen non-heroes go to the dying wait.
                    if (unit.standing) {
                        endAction(unit);
                        break;
                    }
                    if (unit.game.heros.indexOf(unit) != -1) {
                        if (GameScreen2.state != 8 && unit.game.finished && !unit.game.hasActiveUnit(true)) {
                            if (!GameScreen2.instance.dirty3) {
                                enterWait(unit);
                            }
                            break;
                        }
                        endAction(unit);
                        break;
                    }
                    enterWait(unit);
                }
                break;
            }
            case 3: {
                // Holds the unit until dieAnim sequence 0 has played once, then returns it to mode
                // 0; standing stays false.
                if (unit.waitTimer < Animation.getFrameCount(unit.game.dieAnim, 0)) {
                    unit.waitTimer++;
                    break;
                }
                unit.waitTimer = 0;
                endAction(unit);
                break;
            }
            case 4: {
                // Side 1 drains hpValues and others drain atkValues at the unit's index. Example:
                // 35 becomes 25, 15, 5, then -5, which is clamped to 0 and ends the mode on the
                // fourth call.
                if (unit.side == 1) {
                    int index = unit.game.indexOfUnit(unit, true);
                    unit.game.hpValues[index] -= 10;
                    if (unit.game.hpValues[index] < 0) {
                        unit.game.hpValues[index] = 0;
                        unit.finished = false;
                        endAction(unit);
                    }
                    break;
                }
                int index = unit.game.indexOfUnit(unit, false);
                unit.game.atkValues[index] -= 10;
                if (unit.game.atkValues[index] < 0) {
                    unit.game.atkValues[index] = 0;
                    unit.finished = false;
                    endAction(unit);
                }
                break;
            }
            // Skill flow: phase 10 (special only) for 3 calls, then phase 0, which jumps straight
            // to phase 3 with frame 1. After the effects resolve, the skill goes to phase 6 and 5
            // if deferred, otherwise directly to phase 4, which is handled by the ending branch at
            // the bottom.
            case 6: {
                if (phase == 0) {
                    phase = 3;
                    unit.frame = 1;
                    break;
                }
                if (phase == 10) {
                    if (++phaseTimer == 3) {
                        phaseTimer = 0;
                        phase = 0;
                    }
                    break;
                }
                if (phase == 1) {
                    if (++phaseTimer > 2) {
                        phaseTimer = 0;
                        phase = 2;
                    }
                    break;
                }
                if (phase == 2) {
                    if (++phaseTimer > 1) {
                        phaseTimer = 0;
                        phaseTimer = 0;
                        phase = 3;
                    }
                    break;
                }
                if (phase == 5) {
                    if (0 == 0) {
                        phaseTimer++;
                    }
                    unit.attackTimer = phaseTimer % Animation.getFrameCount(unit.game.hitAnim, 1);
                    // The deferred delay (phase 6, then 5) ends the finished action in phase 4.
                    if (phaseTimer >= Animation.getFrameCount(unit.game.hitAnim, 1)) {
                        phaseTimer = 0;
                        phase = 4;
                        unit.attackTimer = 0;
                    }
                    break;
                }
                if (phase == 3) {
                    boolean advanceFrame = false;
                    // Wind-up: while the skill is still in state 2 the action frame loops.
                    // Single-frame sequences advance every third frame and longer ones every call,
                    // and comboTimer counts down to a floor of -1.
                    if (unit.action.state == 2 && unit.frame == 1) {
                        unit.comboTimer--;
                        if (unit.comboTimer < 0) {
                            unit.comboTimer = -1;
                        }
                        if (Animation.getFrameCount(getUnitSprite(unit.typeId, unit.game), unit.frame) <= 1) {
                            if (GameScreen2.frameCounter % 3 == 0) {
                                unit.tick++;
                                advanceFrame = true;
                            }
                        } else {
                            if (0 == 0) {
                                unit.tick++;
                                advanceFrame = true;
                            }
                        }
                        if (unit.tick >= Animation.getFrameCount(getUnitSprite(unit.typeId, unit.game), unit.frame)) {
                            unit.frame = 1;
                            unit.tick = 0;
                            unit.comboTimer = -1;
                        }
                    } else if (!unit.turnDone) {
                        if (0 == 0) {
                            unit.tick++;
                            advanceFrame = true;
                        }
                        if (unit.tick >= Animation.getFrameCount(getUnitSprite(unit.typeId, unit.game), unit.frame)) {
                            advanceFrame = true;
                            unit.tick = 0;
                            unit.turnDone = true;
                        }
                    }
                    if (unit.turnDone) {
                        unit.tick = 0;
                        unit.frame = 0;
                    }
                    Bounds box = Animation.getAttackBox(getUnitSprite(unit.typeId, unit.game), unit.frame, unit.tick);
                    // On each advanced tick with a non-empty attack box, every actor takes its
                    // effect's amount. The first such tick moves the skill from state 2 to 1,
                    // which ends the wind-up and starts the effect blocks. The kinds listed are
                    // resolved later instead, and affectsEnergy makes the hit display-only.
                    if (advanceFrame && !unit.turnDone) {
                        if (box != null && box.width > 0 && box.height > 0) {
                            unit.game.shakeTimer = 10;
                        }
                        for (int idx = 0; idx < unit.game.actors.length; idx++) {
                            if (box != null && box.width > 0 && box.height > 0) {
                                if (unit.action.state == 2) {
                                    unit.action.state = 1;
                                }
                                int kind = unit.skills[idx].kind;
                                if (kind != 8 && kind != 6 && kind != 44
                                        && kind != 1 && kind != 2 && kind != 3
                                        && kind != 6 && kind != 26 && kind != 36
                                        && kind != 38 && kind != 43 && kind != 45
                                        && kind != 13 && kind != 46) {
                                    applyDamage(unit.game.actors[idx], unit.skills[idx].amount, null, unit.critical, unit.skills[idx].affectsEnergy, unit.pierce);
                                }
                            }
                        }
                    }
                    // The counter wraps at 1000 so `counter % 3` keeps working; effect blocks
                    // advance one frame per three counts.
                    SkillData skill = unit.action;
                    skill.counter++;
                    if (skill.counter > 1000) {
                        skill.counter = 0;
                    }
                    if (skill.state == 1) {
                        // Each block first waits out its offset, then plays the current step's
                        // animation. When it reaches the end, the skill's stepIndex moves on; past
                        // the last step the block finishes and stepIndex returns to 0.
                        for (int i = 0; i < skill.blocks.length; i++) {
                            if (skill.blocks[i] != null && !skill.blocks[i].finished) {
                                if (skill.blocks[i].offset > 0) {
                                    skill.blocks[i].offset--;
                                } else {
                                    ActionBlock ev = skill.blocks[i];
                                    if (ev.timer < Animation.getFrameCount(skill.template.steps[skill.stepIndex].anim, 0)) {
                                        if (skill.counter % 3 == 0) {
                                            ev.timer++;
                                        }
                                        if (ev.timer >= Animation.getFrameCount(skill.template.steps[skill.stepIndex].anim, 0)) {
                                            skill.stepIndex++;
                                            if (skill.stepIndex >= skill.template.steps.length) {
                                                ev.finished = true;
                                                skill.stepIndex = 0;
                                            } else {
                                                ev.timer = 0;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The skill reaches state 0 only when every block is null or finished;
                        // until then the resolution step below cannot run.
                        int doneCount = 0;
                        for (int i = 0; i < skill.blocks.length; i++) {
                            if (skill.blocks[i] == null || skill.blocks[i].finished) {
                                doneCount++;
                            }
                        }
                        if (doneCount == skill.blocks.length) {
                            skill.state = 0;
                        }
                    }
                    // Resolution runs once per call while both conditions hold, ten calls in all
                    // because of comboCount. Kinds guarded by hasBuffEntry or `comboCount == 10`
                    // act once, while kind 39 acts on every pass.
                    if (unit.action.state == 0 && unit.turnDone) {
                        for (int idx = 0; idx < unit.game.actors.length; idx++) {
                            Combatant target = unit.game.actors[idx];
                            // On side 1, the first pass lets a target with buff 25 or 28 counter,
                            // using the same formulas as the melee counter, for every effect
                            // except kinds 6 and 44.
                            if (unit.side == 1 && unit.comboCount == 10 && unit.skills[idx] != null && unit.skills[idx].kind != 6
                                    && unit.skills[idx].kind != 44 && (hasBuff(target, 25) || hasBuff(target, 28))) {
                                int counterDamage;
                                if (hasBuff(target, 25)) {
                                    counterDamage = target.attack * SkillData.getEffectValue(91, unit.game, getBuffLevel(target, 25)) / 100;
                                } else {
                                    counterDamage = target.accuracy * findStatusBuff(target, 28).amount / 100;
                                }
                                addDamageEvent(unit, -counterDamage, false);
                            }
                            // Stat buffs and debuffs are added once per cast and the target's
                            // stats are rebuilt right away.
                            switch (unit.skills[idx].kind) {
                                case 1:
                                case 2:
                                case 7:
                                case 8:
                                case 18:
                                case 19:
                                case 22:
                                case 35:
                                case 38:
                                case 43:
                                case 45:
                                case 46:
                                    if (!hasBuffEntry(target, unit.skills[idx])) {
                                        replaceBuff(target, unit.skills[idx]);
                                        recalcAll(target);
                                    }
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                case 11:
                                case 12:
                                case 26:
                                case 27:
                                case 29:
                                case 30:
                                case 31:
                                case 32:
                                case 34:
                                case 41:
                                case 42:
                                    // Triggered effects land only if their triggered flag is set,
                                    // the target is above 3% of max hp and both its guard and
                                    // alert timers are 0. Example: with maxHp 1000, hp 30 or less
                                    // sets guardTimer to 10 and refuses the effect.
                                    if (unit.skills[idx].triggered) {
                                        boolean canApply;
                                        if (target.hp <= target.maxHp * 3 / 100) {
                                            target.guardTimer = 10;
                                            canApply = false;
                                        } else {
                                            canApply = target.guardTimer <= 0 && target.alertTimer <= 0;
                                        }
                                        if (canApply && !hasBuffEntry(target, unit.skills[idx])) {
                                            replaceBuff(target, unit.skills[idx]);
                                            // Kind 34 also restores mp by its value, capped at
                                            // max, and shows that amount as a heal.
                                            if (unit.skills[idx].kind == 34) {
                                                addDamageEvent(target, unit.skills[idx].value, true);
                                                target.mp += unit.skills[idx].value;
                                                if (target.mp >= target.maxMp) {
                                                    target.mp = target.maxMp;
                                                }
                                            }
                                            recalcAll(unit.game.actors[idx]);
                                        }
                                    }
                                    break;
                                // Kinds 6, 36 and 44 act only on the first pass: they stand the
                                // target up and apply the amount through changeHp, and kinds 6 and
                                // 44 also stay as buffs.
                                case 6:
                                case 36:
                                case 44:
                                    if (unit.comboCount == 10) {
                                        target.standing = true;
                                        addDamageEvent(target, unit.skills[idx].amount, false);
                                        if (unit.skills[idx].kind == 6) {
                                            replaceBuff(target, unit.skills[idx]);
                                        }
                                        if (unit.skills[idx].kind == 44) {
                                            replaceBuff(target, unit.skills[idx]);
                                        }
                                    }
                                    break;
                                case 9:
                                    // If the target already holds this exact effect, the acting
                                    // unit falls when it is its own target, and any other target
                                    // is fully healed. The effect is stored again either way.
                                    if (hasBuffEntry(target, unit.skills[idx]) && unit == target) {
                                        unit.hp = 0;
                                        unit.standing = false;
                                    } else if (hasBuffEntry(target, unit.skills[idx])) {
                                        target.hp = target.maxHp;
                                    }
                                    replaceBuff(target, unit.skills[idx]);
                                    break;
                                case 13:
                                    if (hasBuff(target, 5)) {
                                        removeBuff(target, 5);
                                        recalcAll(target);
                                    }
                                    break;
                                // Kind 24 applies once: the amount goes through hp and 35% of max
                                // mp is restored. Example: maxMp 200 restores 70, shown as a
                                // separate heal text.
                                case 24:
                                    if (!hasBuffEntry(target, unit.skills[idx])) {
                                        replaceBuff(target, unit.skills[idx]);
                                        addDamageEvent(target, unit.skills[idx].amount, false);
                                        target.mp += target.maxMp * 35 / 100;
                                        if (target.mp > target.maxMp) {
                                            target.mp = target.maxMp;
                                        }
                                        DamageText eve = new DamageText();
                                        eve.critical = target.critical;
                                        eve.burst = target.pierce;
                                        eve.value = target.maxMp * 35 / 100;
                                        eve.heal = true;
                                        target.queue.addElement(eve);
                                    }
                                    break;
                                case 25:
                                case 28:
                                    if (!hasBuffEntry(target, unit.skills[idx])) {
                                        replaceBuff(target, unit.skills[idx]);
                                    }
                                    break;
                                case 39: {
                                    // Kind 39 sets the acting unit's own hp, not the target's:
                                    // level 1 leaves 1 hp, and higher levels leave a percentage of
                                    // max hp with a minimum of 1. Example: maxHp 400 at 25% gives
                                    // 100, and mp is always set to 1.
                                    int level = unit.skills[idx].level;
                                    if (level == 1) {
                                        unit.hp = 1;
                                    } else {
                                        unit.hp = unit.maxHp * SkillData.getHpPercent(unit.skills[idx].skillId, unit.game, level) / 100;
                                    }
                                    if (unit.hp <= 0) {
                                        unit.hp = 1;
                                    }
                                    unit.mp = 1;
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        // When the count reaches 0, the skill ends: turnDone is cleared, deferred
                        // skills go to phase 6 and others to phase 4, and the SkillData is
                        // finished and dropped.
                        unit.comboCount--;
                        if (unit.comboCount <= 0) {
                            unit.comboCount = 0;
                        }
                        if (unit.comboCount == 0) {
                            unit.turnDone = false;
                            if (unit.deferred) {
                                phase = 6;
                            } else {
                                phase = 4;
                            }
                            unit.frame = 0;
                            unit.action.finish();
                            unit.action = null;
                        }
                    }
                    break;
                }
                // The deferred delay lasts 12 calls before the phase 5 hit animation.
                if (phase == 6) {
                    if (++phaseTimer >= 12) {
                        phaseTimer = 0;
                        phase = 5;
                    }
                    break;
                }
                // Ending branch for phase 4: single-frame sequences advance every 20th frame and
                // others on two of three. The buff 46 heal needs unit.action to be non-null, but
                // the resolution step above sets it to null before moving to phase 4 or 6.
                if (Animation.getFrameCount(getUnitSprite(unit.typeId, unit.game), unit.frame) <= 1) {
                    if (GameScreen2.frameCounter % 20 == 0) {
                        unit.tick++;
                    }
                } else if (GameScreen2.frameCounter % 3 > 0) {
                    unit.tick++;
                }
                if (unit.tick >= Animation.getFrameCount(getUnitSprite(unit.typeId, unit.game), unit.frame)) {
                    if (unit.action != null && unit.action.skillId != 21 && unit.action.skillId != 22 && unit.action.skillId != 23
                            && unit.action.skillId != 19 && unit.action.skillId != 18 && unit.action.skillId != 20
                            && unit.action.skillId != 12 && unit.action.skillId != 8 && unit.action.skillId != 7
                            && unit.action.skillId != 6 && unit.action.skillId != 13 && unit.action.skillId != 1
                            && unit.action.skillId != 2 && unit.action.skillId != 3 && hasBuff(unit, 46)) {
                        addDamageEvent(unit, unit.maxHp * 20 / 100, false);
                    }
                    unit.action = null;
                    unit.finished = true;
                    endAction(unit);
                }
                break;
            }
            case 7: {
                // Example: with a sprite 48 px wide the threshold is 78, so the entry goes 15, 30
                // … 90 and the swap happens on the sixth call. Mode 8 has no case here, so the
                // unit stays where it is.
                if (unit.side == -1) {
                    int index = unit.game.indexOfUnit(unit, true);
                    unit.game.hpValues[index] += 15;
                    if (unit.game.hpValues[index] >= Animation.getFrameSize(getUnitSprite(unit.typeId, unit.game),
                            unit.game.units[index].frame, unit.game.units[index].tick)[0] + 30) {
                        unit.mode = 8;
                        // 换人: the member picked in the roster takes the row and slides back in
                        Combatant next = unit.game.swapUnit;
                        if (next != null) {
                            unit.game.units[index] = next;
                            // The incoming member takes the outgoing unit's place in both units
                            // and heros, becomes the active unit, and starts mode 4 on side 1,
                            // which drains its hpValues entry.
                            unit.game.heros.setElementAt(next, unit.game.heros.indexOf(unit));
                            unit.game.activeUnit = next;
                            unit.game.swapUnit = null;
                            next.side = 1;
                            next.mode = 4;
                        }
                    }
                    break;
                }
                int index = unit.game.indexOfUnit(unit, false);
                unit.game.atkValues[index] += 15;
                if (unit.game.atkValues[index] >= Animation.getFrameSize(getUnitSprite(unit.game.backupSlots[index].typeId, unit.game),
                        unit.game.backupSlots[index].frame, unit.game.backupSlots[index].tick)[0] + 30) {
                    unit.mode = 8;
                }
                break;
            }
            case 10: {
                // Counts on the shared phaseTimer, which startIdleWait does not reset. From 0 the
                // wait lasts 10 calls, and a larger starting value shortens it.
                if (++phaseTimer > 9) {
                    phaseTimer = 0;
                    endAction(unit);
                }
                break;
            }
            case 11: {
                // Group effect: on the fourth call the bonus is applied, through hp when deferred
                // and otherwise as mp capped at max and shown as a heal. After twelve calls the
                // bonus is cleared and the unit returns to idle.
                unit.attackTimer++;
                if (unit != null && unit.standing) {
                    if (unit.attackTimer == 4 && unit.bonus != 0) {
                        if (unit.deferred) {
                            addDamageEvent(unit, unit.bonus, false);
                        } else {
                            DamageText eve = new DamageText();
                            eve.critical = unit.critical;
                            eve.burst = unit.pierce;
                            eve.value = unit.bonus;
                            eve.heal = true;
                            unit.queue.addElement(eve);
                            unit.mp += unit.bonus;
                            if (unit.mp > unit.maxMp) {
                                unit.mp = unit.maxMp;
                            }
                        }
                    }
                    if (unit.attackTimer > 11) {
                        unit.attackTimer = 0;
                        unit.bonus = 0;
                        endAction(unit);
                    }
                }
                break;
            }
            case 12: {
                // Reset cycle on the shared phase: phase 0 waits until the tick passes the frame
                // count, phase 1 then resets the tick, and phase 2 returns to phase 0 with frame
                // 0. Nothing here leaves mode 12.
                if (GameScreen2.frameCounter % 3 > 0) {
                    unit.tick++;
                }
                if (phase == 0) {
                    if (unit.tick >= Animation.getFrameCount(getUnitSprite(unit.typeId, unit.game), unit.frame)) {
                        phase = 1;
                    }
                    break;
                }
                if (phase == 1) {
                    if (unit.tick >= Animation.getFrameCount(getUnitSprite(unit.typeId, unit.game), unit.frame)) {
                        unit.tick = 0;
                        phase = 2;
                    }
                    break;
                }
                if (phase == 2 && unit.tick >= Animation.getFrameCount(getUnitSprite(unit.typeId, unit.game), unit.frame)) {
                    phase = 0;
                    unit.tick = 0;
                    unit.frame = 0;
                }
                break;
            }
            case 13: {
                // Flee: phases take 6, 10, 2, 4 and 3 calls, 25 calls in all. At the end the unit
                // is marked finished and no longer standing before it returns to mode 0.
                if (phase == 0) {
                    if (++phaseTimer > 5) {
                        phase = 1;
                        phaseTimer = 0;
                    }
                    break;
                }
                if (phase == 1) {
                    if (++phaseTimer == 10) {
                        phaseTimer = 0;
                        phase = 2;
                    }
                    break;
                }
                if (phase == 2) {
                    if ((phaseTimer += 10) >= 20) {
                        phaseTimer = 0;
                        phase = 3;
                    }
                    break;
                }
                if (phase == 3) {
                    if (++phaseTimer > 3) {
                        phaseTimer = 0;
                        phase = 4;
                    }
                    break;
                }
                if (phase == 4 && ++phaseTimer == 3) {
                    phase = 0;
                    phaseTimer = 0;
                    unit.finished = true;
                    unit.standing = false;
                    endAction(unit);
                }
                break;
            }
            default:
                break;
        }
        if (unit.target >= 0) {
            unit.target -= 2;
        }
    }

    /**
     * Adds the amount, caps it at max hp and clamps it at 0. Example: hp 30 and amount -50 give 0,
     * set standing false and return true. A zero amount on a unit already at 0 also returns true,
     * and healing does not set standing again.
     */
    static boolean changeHp(Combatant u, int amount) {
        u.hp += amount;
        if (u.hp > u.maxHp) {
            u.hp = u.maxHp;
        }
        if (u.hp <= 0) {
            u.hp = 0;
            u.standing = false;
            // Units below 18 restart their animation tick when they fall.
            if (u.typeId < 18) {
                u.tick = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Draws one unit for its current mode and phase, then lowers the guard and alert timers and
     * draws its buff icons. The portrait image is drawn first for standing units except in modes
     * 1, 3, 6 and 7, which place it themselves.
     */
    public static void render(Combatant unit, Graphics g, Animation anim, int x, int y, int side) {
        if (unit.mode != 3 && unit.mode != 7 && unit.standing && unit.mode != 1 && unit.mode != 6) {
            g.drawImage(unit.game.portrait, x - unit.game.portrait.getWidth() / 2, y - unit.game.portrait.getHeight() / 2, 0);
        }
        switch (unit.mode) {
            case 0:
            case 4:
            case 7: {
                // Fallen units on side 1 are not drawn in these modes, and a fallen unit loses
                // buff 5 the first time it is drawn here.
                if (!unit.standing && unit.side == 1) {
                    break;
                }
                if (!unit.standing && hasBuff(unit, 5)) {
                    removeBuff(unit, 5);
                }
                unit.frame = 0;
                // While the host effect plays, the unit's own sprite is hidden only on the frame
                // two before the effect's end. Side 1 units that are fallen or hold buff 32 draw
                // muAnim instead.
                if (!unit.effectActive || unit.attackTimer != Animation.getFrameCount(unit.game.host.animation, 0) - 2) {
                    if (side == 1 && (!unit.standing || hasBuff(unit, 32))) {
                        Animation.paint(unit.game.muAnim, g, x, y, 0, unit.tick, ImageUtil.isFlipped(side));
                    } else {
                        Animation.paint(anim, g, x, y, unit.frame, unit.tick, ImageUtil.facesLeft(side));
                    }
                }
                // The host effect advances every second frame. At its last frame it stands this
                // unit up, marks every backup as not standing, releases the effect and cache, and
                // resets all units to mode 12.
                if (unit.effectActive && unit.attackTimer < Animation.getFrameCount(unit.game.host.animation, 0)) {
                    Animation.paint(unit.game.host.animation, g, x, y, 0, unit.attackTimer, false);
                    if (GameScreen2.frameCounter % 2 == 0) {
                        unit.attackTimer++;
                    }
                    if (unit.attackTimer == Animation.getFrameCount(unit.game.host.animation, 0) - 1) {
                        unit.standing = true;
                        unit.effectActive = false;
                        unit.attackTimer = 0;
                        for (byte i = 0; i < unit.game.backupSlots.length; i++) {
                            if (unit.game.backupSlots[i] != null) {
                                unit.game.backupSlots[i].effectActive = false;
                                unit.game.backupSlots[i].attackTimer = 0;
                                unit.game.backupSlots[i].standing = false;
                            }
                        }
                        Animation.clear(unit.game.host.animation);
                        unit.game.host.animation = null;
                        GameScreen2.clearCache();
                        resetAll(unit.game.units);
                        unit.game.attackCount = 10;
                        if (unit.game.host.effect == -1) {
                            unit.game.host.effect = 0;
                        }
                    }
                }
                break;
            }
            case 1: {
                switch (phase) {
                    case 0: {
                        // Phase 0 slides the unit by phaseTimer: side 1 moves right by phaseTimer,
                        // other sides move left by twice as much.
                        int drawX = x + (side == 1 ? phaseTimer : -2 * phaseTimer);
                        g.drawImage(unit.game.portrait, drawX - unit.game.portrait.getWidth() / 2,
                                y - unit.game.portrait.getHeight() / 2, 0);
                        Animation.paint(anim, g, drawX, y, unit.frame, unit.tick, ImageUtil.isFlipped(1));
                        break;
                    }
                    case 1: {
                        int drawX = x + (side == 1 ? phaseTimer : -2 * phaseTimer);
                        Animation.paint(unit.game.dashAnim, g, drawX - (side == 1 ? 5 : -5), y, 0, phaseTimer, ImageUtil.isFlipped(unit.typeId));
                        break;
                    }
                    case 2: {
                        int baseX;
                        int baseY;
                        // In mode 1 a unit other than the active one moves to the attack
                        // coordinates and the active unit to the counter coordinates; mode 6 uses
                        // the opposite pairing.
                        if (unit != unit.game.activeUnit) {
                            baseX = unit.game.attackX;
                            baseY = unit.game.attackY;
                        } else {
                            baseX = unit.game.counterX;
                            baseY = unit.game.counterY;
                        }
                        if (phaseTimer >= 3) {
                            int drawX = baseX - (side == 1 ? -60 : 50);
                            int drawY = baseY;
                            g.drawImage(unit.game.portrait, drawX - unit.game.portrait.getWidth() / 2,
                                    drawY - unit.game.portrait.getHeight() / 2, 0);
                            Animation.paint(anim, g, drawX, drawY, unit.frame, unit.tick, ImageUtil.isFlipped(1));
                        }
                        break;
                    }
                    case 3:
                    case 5: {
                        int baseX;
                        int baseY;
                        if (unit != unit.game.activeUnit) {
                            baseX = unit.game.attackX;
                            baseY = unit.game.attackY;
                        } else {
                            baseX = unit.game.counterX;
                            baseY = unit.game.counterY;
                        }
                        int drawX = baseX - (side == 1 ? -50 : 45);
                        int drawY = baseY;
                        g.drawImage(unit.game.portrait, drawX - unit.game.portrait.getWidth() / 2,
                                drawY - unit.game.portrait.getHeight() / 2, 0);
                        Animation.paint(anim, g, drawX, drawY, unit.frame, unit.tick, ImageUtil.isFlipped(1));
                        break;
                    }
                    default: {
                        int baseX;
                        int baseY;
                        if (unit != unit.game.activeUnit) {
                            baseX = unit.game.attackX;
                            baseY = unit.game.attackY;
                        } else {
                            baseX = unit.game.counterX;
                            baseY = unit.game.counterY;
                        }
                        int drawX = baseX - (side == 1 ? -60 : 45);
                        int drawY = baseY;
                        g.drawImage(unit.game.portrait, drawX - unit.game.portrait.getWidth() / 2,
                                drawY - unit.game.portrait.getHeight() / 2, 0);
                        Animation.paint(anim, g, drawX, drawY, unit.frame, unit.tick, ImageUtil.isFlipped(1));
                        break;
                    }
                }
                break;
            }
            // Hit reaction: for the first four calls (actionTimer 20 to 17) the full sprite
            // recoils 8 px, then it slides back by actionTimer / 2. Example: actionTimer 12 gives
            // a 6 px shift. The hit animation shows while actionTimer is 10 or more.
            case 2: {
                Animation sprite = anim;
                int shift = 0;
                if (side == -1) {
                    // Side -1 recoils to the left and other sides to the right; a critical hit
                    // also records the effect position.
                    int hitFrame = 0;
                    if (unit.actionTimer > 16) {
                        shift = -8;
                        Animation.paint(sprite = getFullSprite(unit.typeId, unit.game), g, x - 8, y, unit.frame, unit.tick, ImageUtil.isFlipped(1));
                        hitFrame = unit.actionTimer / 2 % Animation.getFrameCount(unit.game.hitAnim, 0);
                        if (unit.game.criticalHit) {
                            effectPos[0] = 1;
                            effectPos[1] = x - 8;
                            effectPos[2] = y - Animation.getFrameSize(sprite, unit.frame, unit.tick)[1] / 2;
                        }
                    } else if (unit.actionTimer > 0) {
                        shift = -unit.actionTimer / 2;
                        Animation.paint(sprite, g, x + shift, y, unit.frame, unit.tick, ImageUtil.isFlipped(1));
                        hitFrame = unit.actionTimer / 2 % Animation.getFrameCount(unit.game.hitAnim, 0);
                    }
                    if (unit.effectTimer > 0) {
                        ImageUtil.drawRegion(g, unit.game.effectFrames[1], 40, 0, 40, 24, 0, x + shift - 21,
                                y - 22 - 22 - Animation.getFrameSize(sprite, unit.frame, unit.tick)[1], 0);
                        unit.effectTimer--;
                    }
                    if (unit.actionTimer >= 10) {
                        Animation.paint(unit.game.hitAnim, g, x + shift, y - Animation.getFrameSize(sprite, unit.frame, unit.tick)[1] / 2, 1, hitFrame, false);
                    }
                } else {
                    int hitFrame = 0;
                    if (unit.actionTimer > 16) {
                        shift = 8;
                        Animation.paint(sprite = getFullSprite(unit.typeId, unit.game), g, x + 8, y, unit.frame, unit.tick, ImageUtil.isFlipped(1));
                        hitFrame = unit.actionTimer / 2 % Animation.getFrameCount(unit.game.hitAnim, 0);
                        if (unit.game.criticalHit) {
                            effectPos[0] = 1;
                            effectPos[1] = x + 8;
                            effectPos[2] = y - Animation.getFrameSize(sprite, unit.frame, unit.tick)[1] / 2;
                        }
                    } else if (unit.actionTimer > 0) {
                        shift = unit.actionTimer / 2;
                        Animation.paint(sprite, g, x + shift, y, unit.frame, unit.tick, ImageUtil.isFlipped(1));
                        hitFrame = unit.actionTimer / 2 % Animation.getFrameCount(unit.game.hitAnim, 0);
                    }
                    if (unit.effectTimer > 0) {
                        ImageUtil.drawRegion(g, unit.game.effectFrames[1], 40, 0, 40, 24, 0, x + shift - 16,
                                y - 16 - 22 - Animation.getFrameSize(sprite, unit.frame, unit.tick)[1], 0);
                        unit.effectTimer--;
                    }
                    if (unit.actionTimer >= 10) {
                        Animation.paint(unit.game.hitAnim, g, x + shift, y - Animation.getFrameSize(sprite, unit.frame, unit.tick)[1] / 2, 1, hitFrame, false);
                    }
                }
                // The hp bar follows the same shift and sits above the sprite's current frame
                // height.
                unit.game.drawHpBar(g, unit, x + shift - 12, y - Animation.getFrameSize(sprite, unit.frame, unit.tick)[1]);
                break;
            }
            case 3:
                Animation.paint(unit.game.dieAnim, g, x, y, 0, unit.waitTimer, false);
                break;
            case 5:
            case 9: {
                // Mode 5 shakes the sprite by a small random offset with random sign on each axis
                // every frame; mode 9 draws the same full sprite without shaking.
                int jitterX = (ImageUtil.randomInt(GameScreen2.random, 2) == 0 ? 1 : -1) * ImageUtil.randomInt(GameScreen2.random, 3);
                int jitterY = (ImageUtil.randomInt(GameScreen2.random, 2) == 0 ? 1 : -1) * ImageUtil.randomInt(GameScreen2.random, 3);
                if (unit.mode == 9) {
                    jitterX = 0;
                    jitterY = 0;
                }
                Animation.paint(getFullSprite(unit.typeId, unit.game), g, x + jitterX, y + jitterY, unit.frame, unit.tick, ImageUtil.facesLeft(unit.typeId));
                break;
            }
            case 6: {
                Animation sprite = anim;
                // Cases that `break drawAt` skip the shared portrait and sprite draw at the end of
                // the block. Phase 2 after its third call and phases 4, 6 and others fall through
                // to that draw.
                drawAt: {
                    int drawX;
                    int drawY;
                    switch (phase) {
                        case 0:
                        case 10: {
                            int slideX = x + (side != -1 ? -1 * phaseTimer : phaseTimer);
                            g.drawImage(unit.game.portrait, slideX - unit.game.portrait.getWidth() / 2,
                                    y - unit.game.portrait.getHeight() / 2, 0);
                            Animation.paint(sprite, g, slideX, y, unit.frame, unit.tick, ImageUtil.isFlipped(1));
                            if (phase == 10) {
                                Animation.paint(unit.game.specialAnim, g, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 0, GameScreen2.specialFrame, false);
                            }
                            break drawAt;
                        }
                        case 1:
                            if (phaseTimer < 2) {
                                Animation.paint(unit.game.dashAnim, g, x, y, 0, phaseTimer, ImageUtil.isFlipped(side * -1));
                            }
                            break drawAt;
                        case 2: {
                            int baseX;
                            int baseY;
                            if (unit == unit.game.activeUnit) {
                                baseX = unit.game.attackX;
                                baseY = unit.game.attackY;
                            } else {
                                baseX = unit.game.counterX;
                                baseY = unit.game.counterY;
                            }
                            if (phaseTimer >= 3) {
                                drawX = baseX - (side != -1 ? 40 : -40);
                                drawY = baseY;
                                break;
                            }
                            break drawAt;
                        }
                        case 3:
                        case 5: {
                            int baseX;
                            int baseY;
                            if (unit == unit.game.activeUnit) {
                                baseX = unit.game.attackX;
                                baseY = unit.game.attackY;
                            } else {
                                baseX = unit.game.counterX + 20;
                                baseY = unit.game.counterY;
                            }
                            // The position is stored in screenX/screenY, which startSkill later
                            // uses as this unit's anchor when it is targeted.
                            unit.screenX = baseX;
                            unit.screenY = baseY;
                            if (phase == 5 && phaseTimer >= 3) {
                                sprite = getFullSprite(unit.typeId, unit.game);
                            }
                            Animation.paint(sprite, g, baseX, baseY, unit.frame, unit.tick, ImageUtil.isFlipped(1));
                            if (phase == 5) {
                                Animation.paint(unit.game.hitAnim, g, baseX, baseY - Animation.getFrameSize(sprite, unit.frame, unit.tick)[1] / 2, 1,
                                        phaseTimer, false);
                            }
                            g.drawImage(unit.game.portrait, baseX - unit.game.portrait.getWidth() / 2,
                                    baseY - unit.game.portrait.getHeight() / 2, 0);
                            break drawAt;
                        }
                        default:
                            if (unit == unit.game.activeUnit) {
                                drawX = unit.game.attackX;
                                drawY = unit.game.attackY;
                                break;
                            }
                            drawY = unit.game.counterY;
                            drawX = unit.game.counterX;
                            break;
                    }
                    g.drawImage(unit.game.portrait, drawX - unit.game.portrait.getWidth() / 2,
                            drawY - unit.game.portrait.getHeight() / 2, 0);
                    Animation.paint(sprite, g, drawX, drawY, unit.frame, unit.tick, ImageUtil.isFlipped(1));
                }
                // The attack and counter coordinates are zeroed after every mode 6 draw, so any
                // later mode 1 or 6 draw reads 0 unless they are set again.
                unit.game.counterX = 0;
                unit.game.counterY = 0;
                unit.game.attackY = 0;
                unit.game.attackX = 0;
                break;
            }
            case 10: {
                g.drawImage(unit.game.portrait, x - unit.game.portrait.getWidth() / 2, y - unit.game.portrait.getHeight() / 2, 0);
                Animation.paint(anim, g, x, y, unit.frame, unit.tick, ImageUtil.facesLeft(unit.typeId));
                break;
            }
            case 11: {
                int itemKind = unit.game.effectPanel.selected.typeIndex;
                g.drawImage(unit.game.portrait, x - unit.game.portrait.getWidth() / 2, y - unit.game.portrait.getHeight() / 2, 0);
                Animation.paint(anim, g, x, y, unit.frame, unit.tick, ImageUtil.facesLeft(unit.typeId));
                // The item animation depends on the selected item: typeIndex 4 to 7 use the middle
                // one, 10 and above the high one, and below 4 or 8 and 9 the low one. It plays at
                // half the rate of attackTimer.
                if (itemKind >= 4 && itemKind != 8 && itemKind != 9) {
                    if (itemKind < 8) {
                        Animation.paint(unit.game.itemAnimMid, g, x, y, 0, unit.attackTimer / 2, false);
                        break;
                    }
                    Animation.paint(unit.game.itemAnimHigh, g, x, y, 0, unit.attackTimer / 2, false);
                    break;
                }
                Animation.paint(unit.game.itemAnimLow, g, x, y, 0, unit.attackTimer / 2, false);
                break;
            }
            case 12: {
                if (unit.standing) {
                    g.drawImage(unit.game.portrait, x - unit.game.portrait.getWidth() / 2, y - unit.game.portrait.getHeight() / 2, 0);
                    Animation.paint(anim, g, x, y, unit.frame, unit.tick, ImageUtil.facesLeft(unit.typeId));
                }
                break;
            }
            case 13: {
                if (phase == 0) {
                    int height = Animation.getFrameSize(anim, unit.frame, unit.tick)[1];
                    Animation.paint(anim, g, x, y, unit.frame, unit.tick, ImageUtil.facesLeft(unit.typeId));
                    // Phase 0 moves the icon toward screen centre over five steps. Example: x 200
                    // on a 240-wide screen with phaseTimer 5 gives 200 - 21 - 80 = 99, the centred
                    // position.
                    ImageUtil.drawRegion(g, unit.game.effectFrames[1], 129, 0, 43, 22, 0, x - 21 - phaseTimer * (x - GameScreen.screenWidth / 2) / 5,
                            y - 22 - height / 2, 0);
                    break;
                }
                if (phase == 1) {
                    int height = Animation.getFrameSize(anim, unit.frame, unit.tick)[1];
                    Animation.paint(anim, g, x, y, unit.frame, unit.tick, !ImageUtil.facesLeft(unit.typeId));
                    ImageUtil.drawRegion(g, unit.game.effectFrames[1], 129, 0, 43, 22, 0, GameScreen.screenWidth / 2 - 21, y - 22 - height / 2, 0);
                    break;
                }
                if (phase == 2) {
                    int drawX = x + phaseTimer;
                    g.drawImage(unit.game.portrait, drawX - unit.game.portrait.getWidth() / 2,
                            y - unit.game.portrait.getHeight() / 2, 0);
                    Animation.paint(anim, g, drawX, y, unit.frame, unit.tick, !ImageUtil.facesLeft(unit.typeId));
                    break;
                }
                if (phase == 3) {
                    if (phaseTimer < 2) {
                        Animation.paint(unit.game.dashAnim, g, x, y, 0, phaseTimer, ImageUtil.isFlipped(side * -1));
                    }
                }
                break;
            }
            default:
                break;
        }
        // Guard and alert timers count down once per draw, so their duration is measured in
        // rendered frames.
        int height = Animation.getFrameSize(anim, unit.frame, unit.tick)[1];
        if (unit.guardTimer > 0) {
            unit.guardTimer--;
        }
        if (unit.alertTimer > 0) {
            ImageUtil.drawRegion(g, unit.game.effectFrames[1], 86, 0, 43, 22, 0, x - 21, y - 30 - height, 0);
            unit.alertTimer--;
        }
        int topY = y - height;
        if (unit.mode != 3 && unit.mode != 7 && unit.mode != 1 && unit.mode != 6 && unit.standing
                && unit.buffs != null && unit.buffs.size() > 0) {
            // Kinds 1, 2, 3, 5, 45 and 46 are drawn in a row above the head, 15 px apart by vector
            // position starting 30 px left. Other kinds are drawn at mid-body. Every icon drawn
            // clears the flash flag that onEffectTriggered sets.
            for (byte i = 0; i < unit.buffs.size(); i++) {
                StatusEffect eff = (StatusEffect) unit.buffs.elementAt(i);
                if (eff.kind != 45 && eff.kind != 46 && eff.kind != 2 && eff.kind != 1 && eff.kind != 5
                        && eff.kind != 3) {
                    StatusEffect.draw(g, unit.game, eff.kind, x, y - height / 2, eff.iconFrame);
                    StatusOverlay.flash = false;
                } else {
                    StatusEffect.draw(g, unit.game, eff.kind, x - 30 + i * 15, topY - 15, eff.iconFrame);
                    StatusOverlay.flash = false;
                }
            }
        }
    }

    /**
     * Copies the type's eight base stats into a new array, so callers can change it without
     * touching unitTypes.
     */
    private static int[] loadBaseStats(int typeIdx, GameScreen2 game) {
        new AnimationCache(game);
        int[] stats = new int[8];
        for (int i = 0; i < stats.length; i++) {
            stats[i] = unitTypes[typeIdx].baseStats[i];
        }
        return stats;
    }

    /**
     * typeIdx 0 with logging on gets a fixed literal name; every other case uses the type table's
     * name.
     */
    static String getDisplayName(int typeIdx) {
        String name;
        if (typeIdx == 0 && GameScreen2.loggingOn) {
            name = "\u5b89\u5e73";
        } else {
            name = unitTypes[typeIdx].name;
        }
        return name;
    }

    /**
     * With clipOnly true, current values are only clipped to the new maximum. With it false, the
     * amount missing from the old maximum is kept (for example 80/100 with a new max of 120
     * becomes 100/120), and a value of exactly 0 refills completely.
     */
    private static void recalcMaxStats(Combatant unit, boolean clipOnly) {
        int formIdx = unit.typeId;
        if (unit.typeId > 17) {
            formIdx = 9;
        } else if (unit.typeId > 8) {
            formIdx = unit.typeId - 9;
        }
        if (clipOnly) {
            unit.maxHp = unit.baseHp + GameScreen2.cellTable[formIdx][0];
            if (unit.hp > unit.maxHp) {
                unit.hp = unit.maxHp;
            }
            unit.maxMp = unit.baseMp + GameScreen2.cellTable[formIdx][1];
            if (unit.mp > unit.maxMp) {
                unit.mp = unit.baseMp;
            }
        } else {
            // Exactly 0 counts as empty, so new and fallen units refill to the maximum; recalcAll
            // then forces a fallen unit's hp back to 0. Other values keep the missing amount and
            // may go negative until callers clamp them.
            if (unit.hp == 0) {
                unit.hp = unit.baseHp + GameScreen2.cellTable[formIdx][0];
                unit.maxHp = unit.baseHp + GameScreen2.cellTable[formIdx][0];
            } else {
                unit.hp = unit.baseHp + GameScreen2.cellTable[formIdx][0] - (unit.maxHp - unit.hp);
            }
            unit.maxHp = unit.baseHp + GameScreen2.cellTable[formIdx][0];
            if (unit.mp == 0) {
                unit.mp = unit.baseMp + GameScreen2.cellTable[formIdx][1];
                unit.maxMp = unit.baseMp + GameScreen2.cellTable[formIdx][1];
            } else {
                unit.mp = unit.baseMp + GameScreen2.cellTable[formIdx][1] - (unit.maxMp - unit.mp);
            }
            unit.maxMp = unit.baseMp + GameScreen2.cellTable[formIdx][1];
        }
        unit.attack = unit.baseAttack + GameScreen2.cellTable[formIdx][2];
        unit.accuracy = unit.baseAccuracy + GameScreen2.cellTable[formIdx][7];
        unit.defense = unit.baseDefense + GameScreen2.cellTable[formIdx][4];
        unit.magic = unit.baseMagic + GameScreen2.cellTable[formIdx][3];
        unit.resistance = unit.baseResistance + GameScreen2.cellTable[formIdx][5];
        unit.agility = unit.baseAgility + GameScreen2.cellTable[formIdx][6];
        unit.resistance = unit.baseResistance;
    }

    /**
     * The value array uses the same index layout as applyLevelStats. Current and max hp and mp
     * rise together, so equipping keeps the amount missing.
     */
    private static void applyItemBonus(Combatant unit, Equipment item) {
        if (item == null) {
            return;
        }
        int[] stats = Equipment.getVal(item, item.typeIndex, unit.game);
        if (stats[0] != 0) {
            unit.hp += stats[0];
            unit.maxHp += stats[0];
        }
        if (stats[1] != 0) {
            unit.mp += stats[1];
            unit.maxMp += stats[1];
        }
        if (stats[2] != 0) {
            unit.attack += stats[2];
        }
        if (stats[7] != 0) {
            unit.accuracy += stats[7];
        }
        if (stats[3] != 0) {
            unit.magic += stats[3];
        }
        if (stats[5] != 0) {
            unit.resistance += stats[5];
        }
        if (stats[4] != 0) {
            unit.defense += stats[4];
        }
        if (stats[6] != 0) {
            unit.agility += stats[6];
        }
    }

    /**
     * hp, mp, attack, accuracy, magic and agility grow by a percentage, while resistance and
     * defense get the value added flat. Example: maxHp 400 with 10 gives +40 to both max and
     * current hp, while resistance with 5 simply gets +5.
     */
    private static void applyBonusPercent(Combatant unit, int[] percents) {
        if (percents == null) {
            return;
        }
        int gain = 0;
        if (percents[0] != 0) {
            gain = unit.maxHp;
            unit.maxHp += unit.maxHp * percents[0] / 100;
            gain = unit.maxHp - gain;
            unit.hp += gain;
        }
        if (percents[1] != 0) {
            gain = unit.maxMp;
            unit.maxMp += unit.maxMp * percents[1] / 100;
            gain = unit.maxMp - gain;
            unit.mp += gain;
        }
        if (percents[2] != 0) {
            unit.attack += unit.attack * percents[2] / 100;
        }
        if (percents[7] != 0) {
            unit.accuracy += unit.accuracy * percents[7] / 100;
        }
        if (percents[3] != 0) {
            unit.magic += unit.magic * percents[3] / 100;
        }
        if (percents[5] != 0) {
            unit.resistance += percents[5];
        }
        if (percents[4] != 0) {
            unit.defense += percents[4];
        }
        if (percents[6] != 0) {
            unit.agility += unit.agility * percents[6] / 100;
        }
    }

    /**
     * Full rebuild in a fixed order: maxima keep the missing amounts, then talent percents,
     * equipment and class talents, then buffs in vector order. Example: attack 100 with kind 1
     * (20) then kind 18 (10) becomes 120, then 120 - 12 = 108.
     */
    public static void recalcAll(Combatant unit) {
        recalcMaxStats(unit, false);
        if (unit.typeId < 18) {
            int formIdx = unit.typeId;
            if (unit.typeId > 8) {
                formIdx = unit.typeId - 9;
            }
            if (GameScreen2.talentRows[formIdx] != -1) {
                applyBonusPercent(unit, GameScreen2.talentPercents[GameScreen2.talentRows[formIdx]]);
            }
        }
        for (int i = 0; i < unit.items.length; i++) {
            applyItemBonus(unit, unit.items[i]);
        }
        if (unit.typeId < 9) {
            applyClassBonuses(unit);
        }
        if (unit.buffs != null && unit.buffs.size() > 0) {
            for (byte i = 0; i < unit.buffs.size(); i++) {
                StatusEffect eff = (StatusEffect) unit.buffs.elementAt(i);
                if (eff == null) {
                    continue;
                }
                switch (eff.kind) {
                    case 1:
                        // Rounding to tenths: attack 125 with value 20 gives 125 / 10 × 20 / 10 =
                        // 24.
                        unit.attack += unit.attack / 10 * eff.value / 10;
                        break;
                    case 2:
                        unit.resistance += unit.resistance / 10 * eff.value / 10;
                        break;
                    case 7:
                        unit.magic += unit.magic / 10 * eff.value / 10;
                        break;
                    case 17:
                        unit.defense += unit.defense / 10 * eff.value / 10;
                        break;
                    case 18:
                        unit.attack -= unit.attack / 10 * eff.value / 10;
                        break;
                    case 19:
                        // Kind 19 uses a whole percentage without the tenths rounding: magic 125
                        // with value 20 loses exactly 25.
                        unit.magic -= unit.magic * eff.value / 100;
                        break;
                    case 20:
                        unit.defense -= unit.defense / 10 * eff.value / 10;
                        break;
                    case 22:
                        unit.resistance -= unit.resistance / 10 * eff.value / 10;
                        break;
                }
            }
        }
        if (unit.hp < 0) {
            unit.hp = 0;
        }
        if (unit.mp < 0) {
            unit.mp = 0;
        }
        // Fallen units keep hp 0 whatever the bonuses added.
        if (!unit.standing) {
            unit.hp = 0;
        }
    }

    /**
     * Talent entries with a negative kind or a value of 0 or less are skipped. Percent stats grow
     * by value × rate percent (value 2, rate 5 gives +10%). Resistance and defense get value ×
     * rate × 10 flat, so the same entry adds 100.
     */
    private static void applyClassBonuses(Combatant unit) {
        // When talentEntries is null this check passes, and the loop below then dereferences it.
        if (GameScreen2.talentEntries != null && unit.formId >= GameScreen2.talentEntries.length) {
            return;
        }
        int value = 0;
        for (byte i = 0; i < GameScreen2.talentEntries[unit.formId].length; i++) {
            ItemEntry effect = GameScreen2.talentEntries[unit.formId][i];
            if (effect.kind < 0 || effect.value <= 0) {
                continue;
            }
            switch (effect.kind) {
                case 0:
                    value = unit.maxHp;
                    unit.maxHp += unit.maxHp * effect.value * effect.rate / 100;
                    value = unit.maxHp - value;
                    unit.hp += value;
                    break;
                case 1:
                    value = unit.maxMp;
                    unit.maxMp += unit.maxMp * effect.value * effect.rate / 100;
                    value = unit.maxMp - value;
                    unit.mp += value;
                    break;
                case 2:
                    unit.attack += unit.attack * effect.value * effect.rate / 100;
                    break;
                case 3:
                    unit.accuracy += unit.accuracy * effect.value * effect.rate / 100;
                    break;
                case 4:
                    unit.magic += unit.magic * effect.value * effect.rate / 100;
                    break;
                case 5:
                    unit.agility += unit.agility * effect.value * effect.rate / 100;
                    break;
                case 6:
                    unit.resistance += effect.value * effect.rate * 10;
                    break;
                case 7:
                    unit.defense += effect.value * effect.rate * 10;
                    break;
            }
        }
    }

    static int[][] getStatTable(int typeIdx) {
        return unitTypes[typeIdx].statTable;
    }

    /**
     * Returns the same element field as getElement.
     */
    static int getTypeRank(int typeIdx) {
        return unitTypes[typeIdx].element;
    }

    /**
     * Collects the cache keys of the active members, then releases both animations of every loaded
     * cache entry whose key is not among them. Entries whose ordinary animation is already null
     * are left untouched.
     */
    static void releaseUnusedSprites(GameScreen2 game) {
        Vector active = game.getActiveMembers();
        int[] needed = new int[active.size()];
        for (byte i = 0; i < active.size(); i++) {
            Combatant unit = (Combatant) active.elementAt(i);
            needed[i] = unitTypes[unit.typeId].cacheKey;
        }
        boolean used = false;
        for (int j = 0; j < AnimationCache.entries.length; j++) {
            for (byte k = 0; k < needed.length; k++) {
                if (AnimationCache.entries[j] != null && AnimationCache.entries[j].animation != null
                        && AnimationCache.entries[j].key == needed[k]) {
                    used = true;
                    break;
                }
            }
            if (!used && AnimationCache.entries[j] != null && AnimationCache.entries[j].animation != null) {
                Animation.clear(AnimationCache.entries[j].animation);
                AnimationCache.entries[j].animation = null;
                Animation.clear(AnimationCache.entries[j].fullAnimation);
                AnimationCache.entries[j].fullAnimation = null;
            }
            used = false;
        }
    }

    /**
     * Mode 10 returns to idle once the shared phaseTimer passes 9.
     */
    static void startIdleWait(Combatant unit, int side) {
        unit.target = -1;
        unit.mode = 10;
        unit.side = side;
        unit.bonus = 0;
        unit.frame = 0;
        unit.tick = 0;
    }

    /**
     * targetEntries[i] is the amount for actors[i], and the loop runs over targetEntries, so it
     * must not be longer than actors. Null or fallen actors are skipped, each standing one enters
     * mode 11 with its amount, and the source itself keeps its mode.
     */
    static void startGroupAction(Combatant source, int[] targetEntries, boolean critical, int side, boolean deferred, boolean pierce) {
        source.critical = critical;
        source.pierce = pierce;
        source.target = -1;
        source.side = side;
        source.deferred = deferred;
        for (byte i = 0; i < targetEntries.length; i++) {
            if (source.game.actors[i] == null || !source.game.actors[i].standing) {
                continue;
            }
            source.game.actors[i].bonus = targetEntries[i];
            source.game.actors[i].mode = 11;
            source.game.actors[i].frame = 0;
            source.game.actors[i].tick = 0;
            source.game.actors[i].target = -1;
            source.game.actors[i].attackTimer = 0;
            source.game.actors[i].deferred = deferred;
        }
        source.frame = 0;
        source.tick = 0;
    }

    /**
     * Flee resets the shared phase, which also restarts the phase of any other unit that is
     * animating.
     */
    static void startFlee(Combatant unit) {
        unit.target = -1;
        unit.side = 1;
        unit.frame = 0;
        unit.tick = 0;
        unit.mode = 13;
        phase = 0;
        phaseTimer = 0;
    }

}
