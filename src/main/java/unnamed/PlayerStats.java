/*
 * Holds one player character's stats, equipment, skills, meridian points, tasks and money, and
 * derives combat values from expression strings read from config. loadConfig reads a property
 * table and stores the expression texts. It then sets the level, equips the starting items, builds
 * the 13-entry skill table, sets the meridian flags and fills the inventory. A single
 * ExpressionEvaluator is shared state: setLevel stores lv in it. refreshStats evaluates the stored
 * texts, publishes the results as named variables, runs the extra expressions of open meridian
 * points and reads the variables back into fields. Open points of rows 0 and 2 unlock skills,
 * which buildActiveSkillNames turns into the active list, while equipping runs each item's use
 * hook and a set-bonus scan.
 */
package unnamed;

import java.io.IOException;

public final class PlayerStats {
    public String name;
    public int spareValue;
    public int moveSpeed;
    public int attackOffset;
    public int defenseOffset;
    public int battleOffsetX;
    public int battleOffsetY;
    /**
     * These ten text fields hold expressions rather than numbers, so refreshStats can re-evaluate
     * them whenever lv or other evaluator variables change; loadConfig fills them.
     */
    public String expToLevelText; // 升级所需经验
    public String maxHpText; // 最大生命值
    public String maxSkillText; // 最大技力值
    public String staminaRegenText; // 体力恢复
    public String attackText; // 攻击
    public String defenseText; // 防御
    public String critText; // 会心一击
    public String counterText; // 反击
    public String hitText; // 命中
    public String battleWillText; // 战意

    /**
     * Change the level through setLevel, which also sets the evaluator's lv variable and
     * recomputes the stats; writing this field directly leaves both stale.
     */
    public int level; // 等级
    /**
     * setCurrentHp keeps this within 0 to getMaxHp(), but addBaseHp writes it directly.
     */
    public int currentHp; // 当前生命值
    public int spare;
    public int exp; // 经验
    public int gold; // 金钱
    /**
     * refreshStats recomputes this from expToLevelText, and addExperience compares the running
     * total against it.
     */
    public int requiredExp; // 升级所需经验
    /**
     * refreshStats overwrites baseHp, skillPower, skillSpeed, attack, defense, critRate, hitRate,
     * counterRate and battleWill, so a change made through an add method on any of them lasts only
     * until the next refresh.
     */
    private int baseHp; // 生命
    public int skillPower; // 技力
    public int skillSpeed; // 技速
    private int attack; // 攻击
    private int defense; // 防御
    private int critRate; // 暴击率
    private int hitRate; // 命中率
    public int counterRate; // 反击率
    public int battleWill; // 战意
    public int spareSpeed;
    /**
     * getMeridianRequirement compares this against its thresholds, and levelUp adds 25 per level.
     */
    public int cultivation; // 修为
    /**
     * refreshStats never touches the bonus fields, so they persist across level changes.
     * getAttackTotal, getDefenseTotal, getSkillSpeedTotal, getHitTotal and getCritTotal each add
     * one of them to a base value.
     */
    public int attackBonus; // 攻击加成
    public int defenseBonus; // 防御加成
    public int hpBonus;
    public int spiritBonus;
    public int hitBonus; // 命中加成
    public int skillSpeedBonus; // 技速加成
    /**
     * Each meridian point is a separate flag. isMeridianOpen and setMeridianOpen map a (row,
     * index) pair onto these flags: row 0 has points 0-5, row 1 has 0-3, row 2 has 0-5 and row 3
     * has 0-3.
     */
    public boolean meridian0Point0;// 任脉穴位0
    public boolean meridian0Point1;// 任脉穴位1
    public boolean meridian0Point2;// 任脉穴位2
    public boolean meridian0Point3;// 任脉穴位3
    public boolean meridian0Point4;// 任脉穴位4
    public boolean meridian0Point5;// 任脉穴位5
    public boolean meridian2Point0;// 督脉穴位0
    public boolean meridian2Point1;// 督脉穴位1
    public boolean meridian2Point2;// 督脉穴位2
    public boolean meridian2Point3;// 督脉穴位3
    public boolean meridian2Point4;// 督脉穴位4
    public boolean meridian2Point5;// 督脉穴位5
    public boolean meridian3Point0;// 冲脉穴位0
    public boolean meridian3Point1;// 冲脉穴位1
    public boolean meridian3Point2;// 冲脉穴位2
    public boolean meridian3Point3;// 冲脉穴位3
    public boolean meridian1Point0;// 带脉穴位0
    public boolean meridian1Point1;// 带脉穴位1
    public boolean meridian1Point2;// 带脉穴位2
    public boolean meridian1Point3;// 带脉穴位3
    /**
     * Built from the flag values at construction time, when all of them are false. The accessors
     * below read the individual fields, not this array.
     */
    public boolean[][] meridianOpen = { { meridian0Point0, meridian0Point1,
            meridian0Point2, meridian0Point3, meridian0Point4, meridian0Point5 }, { meridian1Point0, meridian1Point1,
            meridian1Point2, meridian1Point3 }, { meridian2Point0, meridian2Point1, meridian2Point2, meridian2Point3,
            meridian2Point4, meridian2Point5 }, { meridian3Point0, meridian3Point1, meridian3Point2, meridian3Point3 } };

    /**
     * Rows match the meridianOpen layout: row 0 has 6 points, row 1 has 4, row 2 has 6 and row 3
     * has 4. loadConfig fills each entry with the raw config text for that point. The first comma
     * field decides whether the point starts open, and any later fields are expressions that
     * refreshStats runs while the point is open.
     */
    public String[][] meridianText = { { "", "", "", "", "", "" }, { "", "", "", "" }, { "", "", "", "", "", "" },
            { "", "", "", "" } };
    /**
     * Six slots holding item indexes, with -1 meaning empty; setSlot keeps any index in at most
     * one slot.
     */
    public byte[] equipSlots = { 0, -1, -1, -1, -1, -1 };
    /**
     * In Item.equipSlot terms, weapon, armor, shoes and helmet are slots 1, 2, 3 and 4; the equip
     * methods check these numbers.
     */
    public Item weapon; // 武器装备位
    public Item armor; // 盔甲装备位
    public Item shoes; // 鞋子装备位
    public Item helmet; // 头盔装备位
    /**
     * applySetBonus rebuilds this after each equip. When non-null it is added into every sum and
     * preview total.
     */
    private Item setBonusItem; // 套装效果
    public Inventory inventory; // 背包
    public StatBonus bag;
    /**
     * Keeps variables such as lv, hp and atk between calls, so the order of setLevel, refreshStats
     * and other evaluate calls matters.
     */
    private ExpressionEvaluator expressionParser;
    /**
     * Scratch counts, one per set in GameConfig.assembleItems; applySetBonus zeroes each entry
     * after using it.
     */
    public int[] setCounts;
    /**
     * buildActiveSkillNames fills these two arrays; both stay null until it first runs.
     */
    public AttackSkill[] activeSkills;
    public byte[] activeSkillIndex;
    public AttackSkill[] skills; // 技能表
    /**
     * taskFlags has one byte per main task and taskStates one per side task; stored values are
     * narrowed to byte.
     */
    public byte[] taskFlags;
    public byte[] taskStates;
    public int mainTaskIndex; // 当前主线任务
    public boolean upgradeBonusSmall; // 强化成功率加成
    public boolean upgradeBonusLarge;
    public boolean chargeBonusSmall; // 充能成功率加成
    public boolean chargeBonusLarge;
    /**
     * The three task and set arrays are sized from GameConfig, so its tables must be loaded before
     * a PlayerStats is created. The skill table has 13 slots, which loadConfig fills from "技能1"
     * to "技能13".
     */
    public PlayerStats() {
        this.expressionParser = new ExpressionEvaluator();
        this.inventory = new Inventory();
        this.bag = new StatBonus();
        this.skills = new AttackSkill[13];
        this.taskFlags = new byte[GameConfig.mainTasks.length];
        this.taskStates = new byte[GameConfig.sideTasks.length];
        this.setCounts = new int[GameConfig.assembleItems.length];
    }

    /**
     * Returns the unlocked skills as "index|name" strings in table order and rebuilds activeSkills
     * and activeSkillIndex to match. For example, if skills 0, 2 and 7 are unlocked, the result is
     * ["0|…", "2|…", "7|…"] and activeSkillIndex is {0, 2, 7}. Every entry in skills must be
     * non-null first, which means loadConfig has to run before this.
     */
    public final String[] buildActiveSkillNames() {
        // Unlock flags are refreshed first, so meridian points opened since the last call are
        // counted.
        this.unlockSkills();
        int k = 0;

        int i;
        // The first pass counts the unlocked skills so that all three arrays can be sized exactly.
        for (i = 0; i < this.skills.length; ++i) {
            if (this.skills[i].unlocked) {
                ++k;
            }
        }

        DebugLog.logText(54, "------->>size===" + k);
        String[] skillNames = new String[k];
        this.activeSkills = new AttackSkill[k];
        this.activeSkillIndex = new byte[k];
        i = 0;

        // The second pass keeps table order, and the i < k test stops it early once every counted
        // skill is placed.
        for (int j = 0; j < this.skills.length && i < k; ++j) {
            DebugLog.logText(56,
                    "加载技能是否可用：i=" + j + "  " + this.skills[j].unlocked + "  " + this.skills[j].name);
            if (this.skills[j].unlocked) {
                skillNames[i] = j + "|" + this.skills[j].name;
                this.activeSkills[i] = this.skills[j];
                this.activeSkillIndex[i] = (byte) j;
                DebugLog.logText(54, "skillName[k]===" + skillNames[i]);
                ++i;
            }
        }

        return skillNames;
    }

    public final AttackSkill[] getActiveSkills() {
        // Rebuilds on every call, so the returned array is newly allocated and reflects the
        // current unlock flags.
        this.buildActiveSkillNames();
        return this.activeSkills;
    }

    public final void setSlot(int slot, byte itemIndex) {
        // Clears any slot already holding itemIndex before storing it. For example, with
        // {0,-1,-1,-1,-1,-1}, setSlot(2, 0) gives {-1,-1,0,-1,-1,-1}.
        for (int i = 0; i < this.equipSlots.length; ++i) {
            if (itemIndex == this.equipSlots[i]) {
                this.equipSlots[i] = -1;
            }
        }

        // An out-of-range slot throws ArrayIndexOutOfBoundsException, but only after the clearing
        // loop has already run.
        this.equipSlots[slot] = itemIndex;
    }

    public final void loadConfig(String configFileName, Combatant combatant) throws IOException {
        // Counts completed stages, 0 to 6, so the error report shows how far loading got. For
        // example, a non-numeric 初始等级 is reported as stage 2.
        int progress = 0;

        try {
            PropertyTable config = new PropertyTable(configFileName);
            this.name = config.get("名字");
            // Integer.parseInt throws on a missing key or a non-numeric value, which ends loading
            // at the current stage.
            this.moveSpeed = Integer.parseInt(config.get("移动速度"));
            this.attackOffset = Integer.parseInt(config.get("攻击偏移"));
            this.defenseOffset = Integer.parseInt(config.get("防御偏移"));
            this.battleOffsetX = Integer.parseInt(config.get("战斗数值起点水平偏移"));
            this.battleOffsetY = Integer.parseInt(config.get("战斗数值起点垂直偏移"));
            ++progress;
            this.expToLevelText = config.get("升级所需经验");
            this.maxHpText = config.get("最大生命值");
            this.maxSkillText = config.get("最大技力值");
            this.staminaRegenText = config.get("体力恢复");
            this.cultivation = Integer.parseInt(config.get("初始修为值"));
            DebugLog.logText(45, "唐风playerdata：jili_max_expression=" + this.maxSkillText + " jiliSpeed_expression="
                    + this.staminaRegenText);
            this.attackText = config.get("攻击");
            this.defenseText = config.get("防御");
            this.critText = config.get("会心一击");
            // Crit, counter and hit are evaluated here, and refreshStats evaluates them again
            // later along with the other texts.
            this.critRate = this.critText != null ? (int) this.expressionParser.evaluate(this.critText) : 0;
            this.counterText = config.get("反击");
            this.counterRate = this.counterText != null ? (int) this.expressionParser.evaluate(this.counterText) : 0;
            this.hitText = config.get("命中");
            this.hitRate = this.hitText != null ? (int) this.expressionParser.evaluate(this.hitText) : 0;
            this.battleWillText = config.get("战意");
            // When GameConfig.isFeePaid(12) holds, the expression is replaced by its value plus
            // 500 as plain text. For example, a value of 100 becomes "600", so later refreshes see
            // a constant.
            if (GameConfig.isFeePaid(12)) {
                this.battleWillText = String
                        .valueOf((int) this.expressionParser.evaluate(this.battleWillText) + 500);
            }

            this.battleWill = this.battleWillText != null ? (int) this.expressionParser.evaluate(this.battleWillText)
                    : 0;
            config.get("灵力值");
            ++progress;
            // setLevel evaluates every stored text, so it must come after all of them are read
            // above. On a fresh object every meridian flag is still false here, so the
            // unlockSkills inside refreshStats touches none of the not-yet-built skill entries.
            this.setLevel(Integer.parseInt(config.get("初始等级")));
            DebugLog.logText(45, "唐风lv=" + config.get("初始等级"));
            this.exp = Integer.parseInt(config.get("初始经验"));
            // setGold caps the starting money at 99999.
            this.setGold(Integer.parseInt(config.get("初始金钱")));
            ++progress;
            // Each starting item is kept only if its equipSlot matches the method, and each equip
            // reruns the set-bonus scan with the given combatant.
            this.equipWeapon(new Item(config.get("初始武器")), combatant);
            this.equipArmor(new Item(config.get("初始护甲")), combatant);
            this.equipShoes(new Item(config.get("初始鞋子")), combatant);
            this.equipHelmet(new Item(config.get("初始头盔")), combatant);
            ++progress;

            int i;
            for (i = 0; i < this.skills.length; ++i) {
                DebugLog.logText(60, "k=" + i);
                // Keys run from 技能1 to 技能13. Each value is a |-separated list of at least 12
                // fields: fields 2, 3, 9 and 10 are evaluated as expressions, and field 8 counts
                // as true only for the exact text "true".
                String[] skillSplit = MathUtil.split(config.get("技能" + (i + 1)), "|");
                this.skills[i] = new AttackSkill(skillSplit[0], skillSplit[1],
                        (int) this.expressionParser.evaluate(skillSplit[2]),
                        (int) this.expressionParser.evaluate(skillSplit[3]), skillSplit[4], skillSplit[5],
                        skillSplit[6], skillSplit[7],
                        skillSplit[8].equals("true"), (int) this.expressionParser.evaluate(skillSplit[9]),
                        (int) this.expressionParser.evaluate(skillSplit[10]), skillSplit[11]);
            }

            ++progress;

            String[] parts;
            // Config keys are 1-based, but the points are stored 0-based. A point opens when its
            // first comma field is 是 or GameConfig.isFeePaid(8) holds; otherwise it is explicitly
            // closed, which also clears flags left by an earlier load.
            for (i = 0; i < 6; ++i) {
                this.meridianText[0][i] = config.get("任脉" + (i + 1));
                parts = MathUtil.split(this.meridianText[0][i], ",");
                DebugLog.logText(49, parts[0] + "+++++++++++++++++++++++");
                if ((parts.length > 0 && parts[0].equals("是")) || GameConfig.isFeePaid(8)) {
                    this.setMeridianOpen(0, i, true);
                } else {
                    this.setMeridianOpen(0, i, false);
                }
            }

            for (i = 0; i < 4; ++i) {
                this.meridianText[1][i] = config.get("带脉" + (i + 1));
                parts = MathUtil.split(this.meridianText[1][i], ",");
                if ((parts.length > 0 && parts[0].equals("是")) || GameConfig.isFeePaid(8)) {
                    this.setMeridianOpen(1, i, true);
                } else {
                    this.setMeridianOpen(1, i, false);
                }
            }

            // 带脉 above fills row 1, 督脉 here fills row 2 and 冲脉 below fills row 3, under the same
            // open rule; only rows 0 and 2 unlock skills.
            for (i = 0; i < 6; ++i) {
                this.meridianText[2][i] = config.get("督脉" + (i + 1));
                parts = MathUtil.split(this.meridianText[2][i], ",");
                if ((parts.length > 0 && parts[0].equals("是")) || GameConfig.isFeePaid(8)) {
                    this.setMeridianOpen(2, i, true);
                } else {
                    this.setMeridianOpen(2, i, false);
                }
            }

            for (i = 0; i < 4; ++i) {
                this.meridianText[3][i] = config.get("冲脉" + (i + 1));
                parts = MathUtil.split(this.meridianText[3][i], ",");
                if ((parts.length > 0 && parts[0].equals("是")) || GameConfig.isFeePaid(8)) {
                    this.setMeridianOpen(3, i, true);
                } else {
                    this.setMeridianOpen(3, i, false);
                }
            }

            // Now that the skill table exists, open points of rows 0 and 2 can mark their skills
            // unlocked. The meridians' extra expressions enter the stats at the next refreshStats
            // call.
            this.unlockSkills();
            ++progress;
            this.inventory.clear();
            this.bag.reset();
            // Initial items are comma-separated ids, and empty pieces, such as one left by a
            // trailing comma, are skipped.
            parts = MathUtil.split(config.get("初始物品"), ",");

            for (int j = 0; j < parts.length; ++j) {
                if (parts[j].length() > 0) {
                    DebugLog.logText(100, "<<<===" + parts[j]);
                    this.inventory.addItem(new Item(parts[j]));
                }
            }

            ++progress;
            DebugLog.logText(57, "maxHp=" + this.getMaxHp());
            // Start at full health, which through getMaxHp includes equipment.
            this.setCurrentHp(this.getMaxHp());
        } catch (Exception e) {
            // Any failure, such as a missing key or a non-numeric value, is reported with the
            // stage number instead of propagating. Fields set before the failure keep their new
            // values.
            Display.getInstance().reportError(e, "loadConfig(" + configFileName + ") " + progress, 1);
        }

    }

    public final void equipWeapon(Item item, Combatant combatant) {
        // Only an item whose equipSlot is 1 is used and stored; any other item is ignored and
        // triggers no set-bonus scan. The old weapon is simply replaced.
        if (item.equipSlot == 1) {
            item.use(combatant);
            this.weapon = item;
            this.applySetBonus(combatant);
            return;
        }

    }

    public final void equipArmor(Item item, Combatant combatant) {
        if (item.equipSlot == 2) {
            item.use(combatant);
            this.armor = item;
            this.applySetBonus(combatant);
            return;
        }

    }

    public final void equipShoes(Item item, Combatant combatant) {
        if (item.equipSlot == 3) {
            item.use(combatant);
            this.shoes = item;
            this.applySetBonus(combatant);
            return;
        }

    }

    public final void equipHelmet(Item item, Combatant combatant) {
        // Unlike the other three equip methods, this one runs the set-bonus scan below even when
        // the item's equipSlot is not 4.
        if (item.equipSlot == 4) {
            item.use(combatant);
            this.helmet = item;
        }

        this.applySetBonus(combatant);
    }

    public final void setLevel(int level) {
        this.level = level;
        // Stores the level as the evaluator variable lv, so level-based texts see it when
        // refreshStats evaluates them.
        this.expressionParser.evaluate("lv=" + level);
        this.refreshStats();
    }

    public final void levelUp() {
        this.setLevel(this.level + 1);
        // Health is refilled after the refresh, so a raised max HP is used.
        this.setCurrentHp(this.getMaxHp());
        this.cultivation += 25;
    }

    public final boolean addExperience(int expGain) {
        int required = this.requiredExp;
        int currentLevel = this.level;
        int total = this.exp + expGain;
        DebugLog.logText(14, "exp=" + total + "  lv=" + currentLevel + "  require=" + required);
        // At level 40 or above, without GameConfig.isFeePaid(13), all experience is discarded,
        // this gain included. The check uses the level before the gain, so a gain at level 39 can
        // still reach 40.
        if (currentLevel >= 40 && !GameConfig.isFeePaid(13)) {
            this.exp = 0;
            return false;
        } else if (total >= required) {

            // Overflow carries into the next level by recursion after levelUp recomputes
            // requiredExp. For example, with exp 80, required 100 and a gain of 150, the player
            // levels up, then the call recurses with 130 against the new requirement. requiredExp
            // must be positive, or the carry never shrinks; true means at least one level was
            // gained.
            this.exp = 0;
            this.levelUp();
            this.addExperience(total - required);
            return true;
        } else {
            this.exp = total;
            return false;
        }
    }

    public final void setGold(int gold) {
        // Only the upper bound is enforced, so a negative amount is stored as given.
        this.gold = Math.min(gold, 99999);
    }

    public final void addGold(int gainAmount) {
        this.setGold(this.gold + gainAmount);
    }

    /**
     * Max HP is the expression-derived base plus the equipment contribution from sumEquipHp.
     */
    public final int getMaxHp() {
        return this.baseHp + this.sumEquipHp();
    }

    public final void addBaseHp(int amount) {
        // Ignored unless the new base stays above zero; for example, base 100 with amount -150
        // does nothing. currentHp becomes the new base, not getMaxHp(), and the next refreshStats
        // recomputes baseHp from maxHpText.
        if (this.baseHp + amount > 0) {
            this.baseHp += amount;
            this.currentHp = this.baseHp;
        }

    }

    public final int getSkillSpeedTotal() {
        return this.skillSpeed + this.skillSpeedBonus;
    }

    public final int getAttackTotal() {
        return this.attack + this.attackBonus;
    }

    /**
     * Lasts only until refreshStats recomputes attack from attackText; addDefenseBase behaves the
     * same way for defense.
     */
    public final void addAttackBase(int amount) {
        this.attack += amount;
    }

    public final int getDefenseTotal() {
        return this.defense + this.defenseBonus;
    }

    public final void addDefenseBase(int amount) {
        this.defense += amount;
    }

    public final int getCritTotal() {
        // The crit total is critRate plus hpBonus.
        return this.critRate + this.hpBonus;
    }

    public final void setCurrentHp(int hp) {
        // Clamps to the range 0 to getMaxHp(); for example, with a max of 120, -5 stores 0 and 200
        // stores 120.
        this.currentHp = Math.min(Math.max(hp, 0), this.getMaxHp());
    }

    private int sumEquipHp() {
        // Uses each item's attack field as its HP contribution, with empty slots and a missing set
        // bonus counting as 0.
        return (this.weapon != null ? this.weapon.attack : 0) + (this.armor == null ? 0 : this.armor.attack)
                + (this.shoes == null ? 0 : this.shoes.attack) + (this.helmet == null ? 0 : this.helmet.attack)
                + (this.setBonusItem == null ? 0 : this.setBonusItem.attack);
    }

    public final int sumDefense() {
        // Unlike sumEquipHp, this and the other sum and preview methods read all four slots
        // directly, so each slot must be equipped; only the set bonus may be null.
        return this.weapon.defense + this.armor.defense + this.shoes.defense + this.helmet.defense
                + (this.setBonusItem == null ? 0 : this.setBonusItem.defense);
    }

    public final int sumSpeed() {
        return this.weapon.speed + this.armor.speed + this.shoes.speed + this.helmet.speed
                + (this.setBonusItem == null ? 0 : this.setBonusItem.speed);
    }

    public final int sumAttackBonus() {
        return this.weapon.attackBonus + this.armor.attackBonus + this.shoes.attackBonus + this.helmet.attackBonus
                + (this.setBonusItem == null ? 0 : this.setBonusItem.attackBonus);
    }

    public final int previewAttackBonus(Item targetItem) {
        int total = 0;
        // Puts targetItem in the slot its equipSlot names and sums it with the other three current
        // items, giving the total as if it were equipped; an equipSlot outside 1 to 4 returns 0.
        switch (targetItem.equipSlot) {
            case 1:
                total = targetItem.attackBonus + this.armor.attackBonus + this.shoes.attackBonus
                        + this.helmet.attackBonus
                        + (this.setBonusItem == null ? 0 : this.setBonusItem.attackBonus);
                break;
            case 2:
                total = this.weapon.attackBonus + targetItem.attackBonus + this.shoes.attackBonus
                        + this.helmet.attackBonus
                        + (this.setBonusItem == null ? 0 : this.setBonusItem.attackBonus);
                break;
            case 3:
                total = this.weapon.attackBonus + this.armor.attackBonus + targetItem.attackBonus
                        + this.helmet.attackBonus
                        + (this.setBonusItem == null ? 0 : this.setBonusItem.attackBonus);
                break;
            case 4:
                total = this.weapon.attackBonus + this.armor.attackBonus + this.shoes.attackBonus
                        + targetItem.attackBonus
                        + (this.setBonusItem == null ? 0 : this.setBonusItem.attackBonus);
        }

        return total;
    }

    public final int sumCritical() {
        return this.weapon.critical + this.armor.critical + this.shoes.critical + this.helmet.critical
                + (this.setBonusItem == null ? 0 : this.setBonusItem.critical);
    }

    public final int previewCritical(Item targetItem) {
        int total = 0;
        // For example, a weapon target with critical 5, plus current armor 2, shoes 1, helmet 0
        // and no set bonus, gives 8.
        switch (targetItem.equipSlot) {
            case 1:
                total = targetItem.critical + this.armor.critical + this.shoes.critical + this.helmet.critical
                        + (this.setBonusItem == null ? 0 : this.setBonusItem.critical);
                break;
            case 2:
                total = this.weapon.critical + targetItem.critical + this.shoes.critical + this.helmet.critical
                        + (this.setBonusItem == null ? 0 : this.setBonusItem.critical);
                break;
            case 3:
                total = this.weapon.critical + this.armor.critical + targetItem.critical + this.helmet.critical
                        + (this.setBonusItem == null ? 0 : this.setBonusItem.critical);
                break;
            case 4:
                total = this.weapon.critical + this.armor.critical + this.shoes.critical + targetItem.critical
                        + (this.setBonusItem == null ? 0 : this.setBonusItem.critical);
        }

        return total;
    }

    public final int sumHitRate() {
        return this.weapon.hitRate + this.armor.hitRate + this.shoes.hitRate + this.helmet.hitRate
                + (this.setBonusItem == null ? 0 : this.setBonusItem.hitRate);
    }

    public final int previewHitRate(Item targetItem) {
        int total = 0;
        // Same slot swap as previewAttackBonus, applied to hitRate.
        switch (targetItem.equipSlot) {
            case 1:
                total = targetItem.hitRate + this.armor.hitRate + this.shoes.hitRate + this.helmet.hitRate
                        + (this.setBonusItem == null ? 0 : this.setBonusItem.hitRate);
                break;
            case 2:
                total = this.weapon.hitRate + targetItem.hitRate + this.shoes.hitRate + this.helmet.hitRate
                        + (this.setBonusItem == null ? 0 : this.setBonusItem.hitRate);
                break;
            case 3:
                total = this.weapon.hitRate + this.armor.hitRate + targetItem.hitRate + this.helmet.hitRate
                        + (this.setBonusItem == null ? 0 : this.setBonusItem.hitRate);
                break;
            case 4:
                total = this.weapon.hitRate + this.armor.hitRate + this.shoes.hitRate + targetItem.hitRate
                        + (this.setBonusItem == null ? 0 : this.setBonusItem.hitRate);
        }

        return total;
    }

    public final int sumMaxHp() {
        return this.weapon.maxHp + this.armor.maxHp + this.shoes.maxHp + this.helmet.maxHp
                + (this.setBonusItem == null ? 0 : this.setBonusItem.maxHp);
    }

    public final int previewMaxHp(Item targetItem) {
        int total = 0;
        switch (targetItem.equipSlot) {
            case 1:
                total = targetItem.maxHp + this.armor.maxHp + this.shoes.maxHp + this.helmet.maxHp
                        + (this.setBonusItem == null ? 0 : this.setBonusItem.maxHp);
                break;
            case 2:
                total = this.weapon.maxHp + targetItem.maxHp + this.shoes.maxHp + this.helmet.maxHp
                        + (this.setBonusItem == null ? 0 : this.setBonusItem.maxHp);
                break;
            case 3:
                total = this.weapon.maxHp + this.armor.maxHp + targetItem.maxHp + this.helmet.maxHp
                        + (this.setBonusItem == null ? 0 : this.setBonusItem.maxHp);
                break;
            case 4:
                total = this.weapon.maxHp + this.armor.maxHp + this.shoes.maxHp + targetItem.maxHp
                        + (this.setBonusItem == null ? 0 : this.setBonusItem.maxHp);
        }
        return total;
    }

    public final int sumAccuracy() {
        return this.weapon.accuracy + this.armor.accuracy + this.shoes.accuracy + this.helmet.accuracy
                + (this.setBonusItem == null ? 0 : this.setBonusItem.accuracy);
    }

    public final int previewAccuracy(Item targetItem) {
        int total = 0;
        switch (targetItem.equipSlot) {
            case 1:
                total = targetItem.accuracy + this.armor.accuracy + this.shoes.accuracy + this.helmet.accuracy
                        + (this.setBonusItem == null ? 0 : this.setBonusItem.accuracy);
                break;
            case 2:
                total = this.weapon.accuracy + targetItem.accuracy + this.shoes.accuracy + this.helmet.accuracy
                        + (this.setBonusItem == null ? 0 : this.setBonusItem.accuracy);
                break;
            case 3:
                total = this.weapon.accuracy + this.armor.accuracy + targetItem.accuracy + this.helmet.accuracy
                        + (this.setBonusItem == null ? 0 : this.setBonusItem.accuracy);
                break;
            case 4:
                total = this.weapon.accuracy + this.armor.accuracy + this.shoes.accuracy + targetItem.accuracy
                        + (this.setBonusItem == null ? 0 : this.setBonusItem.accuracy);
        }

        return total;
    }

    public final int sumEvasion() {
        return this.weapon.evasion + this.armor.evasion + this.shoes.evasion + this.helmet.evasion
                + (this.setBonusItem == null ? 0 : this.setBonusItem.evasion);
    }

    public final int previewEvasion(Item targetItem) {
        int total = 0;
        switch (targetItem.equipSlot) {
            case 1:
                total = targetItem.evasion + this.armor.evasion + this.shoes.evasion + this.helmet.evasion
                        + (this.setBonusItem == null ? 0 : this.setBonusItem.evasion);
                break;
            case 2:
                total = this.weapon.evasion + targetItem.evasion + this.shoes.evasion + this.helmet.evasion
                        + (this.setBonusItem == null ? 0 : this.setBonusItem.evasion);
                break;
            case 3:
                total = this.weapon.evasion + this.armor.evasion + targetItem.evasion + this.helmet.evasion
                        + (this.setBonusItem == null ? 0 : this.setBonusItem.evasion);
                break;
            case 4:
                total = this.weapon.evasion + this.armor.evasion + this.shoes.evasion + targetItem.evasion
                        + (this.setBonusItem == null ? 0 : this.setBonusItem.evasion);
        }

        return total;
    }

    public final int sumMagic() {
        return this.weapon.magic + this.armor.magic + this.shoes.magic + this.helmet.magic
                + (this.setBonusItem == null ? 0 : this.setBonusItem.magic);
    }

    public final void refreshStats() {
        // Unlocking first dereferences the skill entries of open points, so the skill table must
        // already be built.
        this.unlockSkills();
        // Phase one evaluates each stored text against the current evaluator variables such as lv;
        // a null text gives 0.
        this.requiredExp = this.expToLevelText != null ? (int) this.expressionParser.evaluate(this.expToLevelText) : 0;
        this.baseHp = this.maxHpText != null ? (int) this.expressionParser.evaluate(this.maxHpText) : 0;
        this.skillPower = this.maxSkillText != null ? (int) this.expressionParser.evaluate(this.maxSkillText) : 0;
        this.skillSpeed = this.staminaRegenText != null ? (int) this.expressionParser.evaluate(this.staminaRegenText)
                : 0;
        this.attack = this.attackText != null ? (int) this.expressionParser.evaluate(this.attackText) : 0;
        this.defense = this.defenseText != null ? (int) this.expressionParser.evaluate(this.defenseText) : 0;
        this.battleWill = this.battleWillText != null ? (int) this.expressionParser.evaluate(this.battleWillText) : 0;
        this.counterRate = this.counterText != null ? (int) this.expressionParser.evaluate(this.counterText) : 0;
        this.hitRate = this.hitText != null ? (int) this.expressionParser.evaluate(this.hitText) : 0;
        this.critRate = this.critText != null ? (int) this.expressionParser.evaluate(this.critText) : 0;
        DebugLog.logText(75, "-------》》》生命值：" + this.baseHp);
        // Phase two publishes the results as evaluator variables, so meridian expressions can read
        // and change them.
        this.expressionParser.evaluate("hp=" + this.baseHp);
        this.expressionParser.evaluate("jili=" + this.skillPower);
        this.expressionParser.evaluate("atk=" + this.attack);
        this.expressionParser.evaluate("def=" + this.defense);
        this.expressionParser.evaluate("jilispeed=" + this.skillSpeed);
        this.expressionParser.evaluate("zhanyi=" + this.battleWill);
        this.expressionParser.evaluate("mingzhong=" + this.hitRate);
        this.expressionParser.evaluate("fanji=" + this.counterRate);
        this.expressionParser.evaluate("huixin=" + this.critRate);

        // open meridian points apply their extra expressions
        for (int i = 0; i < meridianText.length; i++) {
            for (int j = 0; j < meridianText[i].length; j++) {
                DebugLog.logText(75, "==jingmaiXD==" + meridianText[i][j]);
                // Points are visited row by row and index by index, so a later expression sees
                // changes made by an earlier one. Field 0 is the open flag and is not evaluated.
                if (isMeridianOpen(i, j)) {

                    String[] parts = MathUtil.split(meridianText[i][j], ",");
                    if (parts.length > 1) {
                        for (int k = 1; k < parts.length; k++) {
                            DebugLog.logText(75, "==jingmaiXD==" + j + "=" + k + "=|" + parts[k]);
                            this.expressionParser.evaluate(parts[k]);
                        }
                    }
                }
            }
        }

        // Phase three reads the possibly changed variables back. For example, base attack 50 with
        // an open point whose extra field sets atk to 60 ends with attack 60.
        this.baseHp = (int) this.expressionParser.evaluate("hp");
        this.skillPower = (int) this.expressionParser.evaluate("jili");
        this.attack = (int) this.expressionParser.evaluate("atk");
        this.defense = (int) this.expressionParser.evaluate("def");
        this.skillSpeed = (int) this.expressionParser.evaluate("jilispeed");
        this.battleWill = (int) this.expressionParser.evaluate("zhanyi");
        this.hitRate = (int) this.expressionParser.evaluate("mingzhong");
        this.counterRate = (int) this.expressionParser.evaluate("fanji");
        this.critRate = (int) this.expressionParser.evaluate("huixin");
        DebugLog.logText(75, "---END----》》》生命值：" + this.baseHp);
        // Current health is re-clamped here, since max HP may have dropped.
        this.setCurrentHp(this.currentHp);
    }

    private void unlockSkills() {
        // Open points of row 0 unlock skills 1 to 6, and open points of row 2 unlock skills 7 to
        // 12. Flags are only ever set to true here, so closing a point later does not relock a
        // skill, and skill 0 is never touched.
        for (int i = 0; i < 6; i++) {
            if (this.isMeridianOpen(0, i)) {
                this.skills[i + 1].unlocked = true;
            }
        }

        for (int i = 0; i < 6; i++) {
            if (this.isMeridianOpen(2, i)) {
                this.skills[i + 7].unlocked = true;
            }
        }
    }

    public final int getHitTotal() {
        return this.hitRate + this.hitBonus;
    }

    public final int getMeridianRequirement(int meridianType, int pointIndex) {
        // Returns a point's cultivation threshold when the player already has at least that much,
        // otherwise -1. Thresholds: 30 for (0,0),(0,1),(1,0),(2,0),(2,3),(3,0),(3,1); 40 for
        // (1,1); 50 for (0,3),(0,4),(2,1),(2,4); 60 for (1,2); 70 for
        // (0,2),(0,5),(1,3),(2,2),(3,2),(3,3); 200 for (2,5). For example, cultivation 45 gives 40
        // for (1,1) but -1 for (0,3); nothing is deducted.
        if ((meridianType != 0 || pointIndex != 0) && (meridianType != 0 || pointIndex != 1) && (meridianType != 1 || pointIndex != 0) && (meridianType != 2 || pointIndex != 0) && (meridianType != 2 || pointIndex != 3) && (meridianType != 3 || pointIndex != 0) && (meridianType != 3 || pointIndex != 1)) {
            if (meridianType == 1 && pointIndex == 1) {
                if (this.cultivation >= 40) {
                    return 40;
                } else {
                    return -1;
                }
            } else if ((meridianType != 0 || pointIndex != 3) && (meridianType != 0 || pointIndex != 4) && (meridianType != 2 || pointIndex != 1) && (meridianType != 2 || pointIndex != 4)) {
                if (meridianType == 1 && pointIndex == 2) {
                    if (this.cultivation >= 60) {
                        return 60;
                    } else {
                        return -1;
                    }
                } else if ((meridianType != 0 || pointIndex != 2) && (meridianType != 0 || pointIndex != 5) && (meridianType != 1 || pointIndex != 3) && (meridianType != 2 || pointIndex != 2) && (meridianType != 3 || pointIndex != 2) && (meridianType != 3 || pointIndex != 3)) {
                    if (meridianType == 2 && pointIndex == 5) {
                        if (this.cultivation >= 200) {
                            return 200;
                        } else {
                            return -1;
                        }
                    } else {
                        return -1;
                    }
                } else if (this.cultivation >= 70) {
                    return 70;
                } else {
                    return -1;
                }
            } else if (this.cultivation >= 50) {
                return 50;
            } else {
                return -1;
            }
        } else if (this.cultivation >= 30) {
            return 30;
        } else {
            return -1;
        }
    }

    public final int getTaskState(int taskId) {
        DebugLog.logText(60, "getTask--ID=" + taskId);
        // taskId indexes taskStates directly, which is sized from GameConfig.sideTasks, so an
        // out-of-range id throws.
        return this.taskStates[taskId];
    }

    public final void setTaskState(int taskId, int state) {
        DebugLog.logText(60, "ID=" + taskId + "  state=" + state);
        // Stored as a byte, so a state above 127 wraps; for example, 300 becomes 44.
        this.taskStates[taskId] = (byte) state;
    }

    public final void setTaskFlag(int index, int value) {
        // Indexes taskFlags, which is sized from GameConfig.mainTasks.
        this.taskFlags[index] = (byte) value;
    }

    public final boolean isMeridianOpen(int meridianType, int pointIndex) {
        // Any row or point outside the layout reads as closed.
        switch (meridianType) {
            case 0:

                switch (pointIndex) {
                    case 0:
                        return this.meridian0Point0;
                    case 1:
                        return this.meridian0Point1;
                    case 2:
                        return this.meridian0Point2;
                    case 3:
                        return this.meridian0Point3;
                    case 4:
                        return this.meridian0Point4;
                    case 5:
                        return this.meridian0Point5;
                    default:
                        return false;
                }
            case 1:
                switch (pointIndex) {
                    case 0:
                        return this.meridian1Point0;
                    case 1:
                        return this.meridian1Point1;
                    case 2:
                        return this.meridian1Point2;
                    case 3:
                        return this.meridian1Point3;
                    default:
                        return false;
                }
            case 2:
                switch (pointIndex) {
                    case 0:
                        return this.meridian2Point0;
                    case 1:
                        return this.meridian2Point1;
                    case 2:
                        return this.meridian2Point2;
                    case 3:
                        return this.meridian2Point3;
                    case 4:
                        return this.meridian2Point4;
                    case 5:
                        return this.meridian2Point5;
                    default:
                        return false;
                }
            case 3:
                switch (pointIndex) {
                    case 0:
                        return this.meridian3Point0;
                    case 1:
                        return this.meridian3Point1;
                    case 2:
                        return this.meridian3Point2;
                    case 3:
                        return this.meridian3Point3;
                    default:
                        return false;
                }
            default:
                return false;
        }
    }

    public final void setMeridianOpen(int meridianType, int pointIndex, boolean isOpen) {
        // An out-of-range row or point is ignored. Setting a flag changes neither skills nor stats
        // until unlockSkills or refreshStats runs.
        switch (meridianType) {
            case 0:
                switch (pointIndex) {
                    case 0:
                        this.meridian0Point0 = isOpen;
                        return;
                    case 1:
                        this.meridian0Point1 = isOpen;
                        return;
                    case 2:
                        this.meridian0Point2 = isOpen;
                        return;
                    case 3:
                        this.meridian0Point3 = isOpen;
                        return;
                    case 4:
                        this.meridian0Point4 = isOpen;
                        return;
                    case 5:
                        this.meridian0Point5 = isOpen;
                        return;
                    default:
                        return;
                }
            case 1:
                switch (pointIndex) {
                    case 0:
                        this.meridian1Point0 = isOpen;
                        return;
                    case 1:
                        this.meridian1Point1 = isOpen;
                        return;
                    case 2:
                        this.meridian1Point2 = isOpen;
                        return;
                    case 3:
                        this.meridian1Point3 = isOpen;
                        return;
                    default:
                        return;
                }
            case 2:
                switch (pointIndex) {
                    case 0:
                        this.meridian2Point0 = isOpen;
                        return;
                    case 1:
                        this.meridian2Point1 = isOpen;
                        return;
                    case 2:
                        this.meridian2Point2 = isOpen;
                        return;
                    case 3:
                        this.meridian2Point3 = isOpen;
                        return;
                    case 4:
                        this.meridian2Point4 = isOpen;
                        return;
                    case 5:
                        this.meridian2Point5 = isOpen;
                        return;
                    default:
                        return;
                }
            case 3:
                switch (pointIndex) {
                    case 0:
                        this.meridian3Point0 = isOpen;
                        return;
                    case 1:
                        this.meridian3Point1 = isOpen;
                        return;
                    case 2:
                        this.meridian3Point2 = isOpen;
                        return;
                    case 3:
                        this.meridian3Point3 = isOpen;
                        return;
                    default:
                        return;
                }
        }
    }

    public final void addSpiritBonus(int amount) {
        this.spiritBonus += amount;
    }

    /**
     * Like the other base-rate adders here, this change lasts only until refreshStats recomputes
     * the field, for example on setLevel.
     */
    public final void addCritRate(int amount) {
        this.critRate += amount;
    }

    public final void addCounterRate(int amount) {
        this.counterRate += amount;
    }

    public final void addHitRate(int amount) {
        this.hitRate += amount;
    }

    public final void addBattleWill(int amount) {
        this.battleWill += amount;
    }

    public final void addBattleWillBonus(int amount) {
        // Folds the bonus into the stored text as a constant. For example, an expression worth 50
        // plus 20 becomes "70", so the bonus survives refreshStats, but the value no longer
        // follows later level changes.
        this.battleWillText = String.valueOf((int) this.expressionParser.evaluate(this.battleWillText) + amount);
        this.battleWill = this.battleWillText != null ? (int) this.expressionParser.evaluate(this.battleWillText) : 0;
    }

    public final void addAttackBonus(int amount) {
        // Bonus adders accumulate without bound, and refreshStats never resets them.
        this.attackBonus += amount;
    }

    public final void addDefenseBonus(int amount) {
        this.defenseBonus += amount;
    }

    public final void addHpBonus(int amount) {
        this.hpBonus += amount;
    }

    public final void addSkillSpeedBonus(int amount) {
        this.skillSpeedBonus += amount;
    }

    public final void addHitBonus(int amount) {
        this.hitBonus += amount;
    }

    private void applySetBonus(Combatant combatant) { // 角色获得的套装数值
        // For each set row j, columns 0 to 3 hold the armor, shoes, helmet and weapon ids to
        // match; an empty slot never matches.
        for (int j = 0; j < GameConfig.assembleItems.length; j++) {
            if (this.armor != null && this.armor.id.equals(GameConfig.assembleItems[j][0])) {
                this.setCounts[j]++;
            }
            if (this.shoes != null && this.shoes.id.equals(GameConfig.assembleItems[j][1])) {
                this.setCounts[j]++;
            }
            if (this.helmet != null && this.helmet.id.equals(GameConfig.assembleItems[j][2])) {
                this.setCounts[j]++;
            }
            if (this.weapon != null && this.weapon.id.equals(GameConfig.assembleItems[j][3])) {
                this.setCounts[j]++;
            }

            // A count of 2, 3 or 4 builds a fresh bonus item and, through the combatant, runs the
            // script from column 5, 6 or 7 on it; any other count sets the bonus item to null. For
            // example, matching armor and helmet gives a count of 2 and uses column 5.
            switch (this.setCounts[j]) {
                case 2:
                    this.setBonusItem = new Item("taoz1");
                    combatant.runScript(GameConfig.assembleItems[j][5], this.setBonusItem);
                    break;
                case 3:
                    this.setBonusItem = new Item("taoz2");
                    combatant.runScript(GameConfig.assembleItems[j][6], this.setBonusItem);
                    break;
                case 4:
                    this.setBonusItem = new Item("taoz3");
                    combatant.runScript(GameConfig.assembleItems[j][7], this.setBonusItem);
                    break;
                default:
                    this.setBonusItem = null;
                    break;
            }
            // Reset so the next scan counts from zero; no count is kept between calls.
            this.setCounts[j] = 0;
        }
    }
}
