/*
 * Builds a battle actor from a player's stats and adds player-side rules on top of BattleActor:
 * skill costs, a capped hit rate, a randomized attack and the zhanYi meter. The constructor copies
 * inventory, bag and combat values from PlayerStats once, and later calls read these fields rather
 * than PlayerStats. The optional skillActions array holds script names that owner.runScript
 * executes at three moments: index 0 when jiLi is full or the tutorial check fails, index 1 when
 * attacked, and index 2 when zhanYi reaches its maximum. Reaching that maximum switches the owner
 * to auto fight, which also lifts the jiLi cost check in castSkill.
 */
package unnamed;

public final class BattleUnit extends BattleActor {

    private int ownZhanYi;
    private PlayerStats playerStats;
    private String[] skillActions;
    public BattleCanvas owner;

    public BattleUnit(SpriteSet sprites,
            BattleCanvas owner,
            PlayerStats ps,
            String[] actions) {

        super(sprites, ps.moveSpeed,
                ps.attackOffset,
                ps.defenseOffset,
                owner);

        this.owner = owner;
        this.name = ps.name;
        this.attackSkills = ps.skills;
        this.effectX = ps.battleOffsetX;
        this.effectY = ps.battleOffsetY;
        // Sum of the player's own will, the bag bonus and sumMaxHp; tryCounterOrDodge uses it as
        // the base of its chance roll.
        this.ownZhanYi = ps.battleWill + ps.bag.zhanYiBonus
                      + ps.sumMaxHp();
        this.playerStats = ps;
        // When actions is null, skillActions stays null and the null-checked script hooks below do
        // nothing.
        if (actions != null) {
            this.skillActions = actions;
        }
        // Fixed cap that setZhanYi compares against and that tryCounterOrDodge rolls out of.
        this.maxZhanYi = 1000;

        inventory = ps.inventory;
        stats = ps.bag;

        // Sets lv in the script evaluator to the player's level before the base values are
        // derived.
        scriptEvaluator.evaluate(
                new StringBuffer("lv=").append(ps.level).toString());

        baseAttack = ps.getAttackTotal() + ps.sumAttackBonus();
        baseDefense = ps.getDefenseTotal() + ps.sumCritical();
        baseCritRate = ps.getCritTotal() + ps.sumAccuracy();
        counterRate = ps.counterRate + ps.sumHitRate();
        baseHitRate = ps.getHitTotal() + ps.sumEvasion();
        baseMaxHp = ps.getMaxHp();
        baseMaxJiLi = ps.skillPower + ps.sumDefense();
        baseJiLiRegen = ps.getSkillSpeedTotal() + ps.sumSpeed();

        DebugLog.logText(76, new StringBuffer("唐风：atk=").append(baseAttack)
                .append(" def=").append(baseDefense)
                .append(" huixin=").append(baseCritRate).toString());
        DebugLog.logText(76, new StringBuffer("唐风：fanji=")
                .append(counterRate).append(" mingzhong=")
                .append(baseHitRate)
                .append(" hp_max=").append(baseMaxHp).toString());
        DebugLog.logText(76, new StringBuffer("唐风：jili_max=")
                .append(baseMaxJiLi).append(" jilispeed=")
                .append(baseJiLiRegen).toString());

        // HP is set last, once baseMaxHp has been assigned.
        setHp(ps.currentHp);
    }

    public final void castSkill(int type) {
        // backOffset is set to 40 even when the skill is refused.
        backOffset = 40;
        DebugLog.logText(26, new StringBuffer(String.valueOf(attackSkills.length)).append("  ").append(type).toString());
        DebugLog.logText(60, new StringBuffer("getJiLi()=").append(jiLi).append("   ").append(attackSkills[type].cost).toString());
        // The cost check applies only in manual play; with owner.autoFight on, the skill is queued
        // whatever jiLi is.
        if (jiLi < attackSkills[type].cost
            && !owner.autoFight) {
            DebugLog.logText(60, "技力值不够！");
            owner.showMessage("技力值不足！");
            return;
        } else {
            addAttackCommand(attackSkills[type]);
            return;
        }
    }

    public final AttackSkill getDefaultSkill() {
        return attackSkills[0];
    }

    public final AttackSkill getSkill(int type) {
        return attackSkills[type];
    }

    public final int getHitRate() {
        // hitBonus is stored as a string and parsed on every call, so a non-numeric value throws
        // NumberFormatException.
        int h = currentSkill != null ? Integer.parseInt(currentSkill.hitBonus) : 0;

        DebugLog.logText(45, new StringBuffer("================mingzhong====").append(baseHitRate).toString());
        // Example: base 900, skill 80 and bag 50 give 1030, which is returned as 1000.
        return Math.min(baseHitRate + h + stats.hitBonus, 1000);
    }

    public final boolean tryCounterOrDodge(boolean counterAllowed) {
        int z = currentSkill != null ? Integer.parseInt(currentSkill.zhanYiBonus) : 0;

        DebugLog.logText(100, new StringBuffer("本身战意：").append(ownZhanYi).toString());
        DebugLog.logText(100, new StringBuffer("物品战意：").append(owner.statusKindB).toString());

        DebugLog.logText(100, new StringBuffer("技能战意：").append(z).toString());
        DebugLog.logText(100, new StringBuffer("总战意概率：").append(ownZhanYi
                                                                + owner.statusKindB + z)
                .append("/").append(maxZhanYi).toString());
        // The roll uses own zhanYi plus owner.statusKindB plus the skill bonus, out of maxZhanYi;
        // e.g. 300 + 50 + 100 gives 450 out of 1000. A success sets chargeZhanYi only outside auto
        // fight, and the base counter-or-dodge logic runs either way.
        if (MathUtil.chance(ownZhanYi + owner.statusKindB + z, maxZhanYi)
            && !owner.autoFight) {
            DebugLog.logText(53, "---->>setBreaked(true);");
            chargeZhanYi = true;
        }
        return super.tryCounterOrDodge(counterAllowed);
    }

    public final void setZhanYi(int i) {
        DebugLog.logText(45, new StringBuffer("增加战意值!!=zhanyi=").append(ownZhanYi).append("  ").append(i).toString());
        // Zero is always passed through, even during auto fight; a non-zero value is applied only
        // in manual play.
        if (i == 0) {
            super.setZhanYi(i);
            return;
        }
        if (!owner.autoFight) {
            super.setZhanYi(i);
        }
        // The parameter is reused for the stored zhanYi, so the threshold check runs on the
        // current value even when the update was skipped.
        i = zhanYi;
        // Reaching the cap starts the owner's hit timer, switches to auto fight and runs script 2
        // if scripts were supplied.
        if (i >= maxZhanYi) {
            owner.startHitTimer();
            owner.setAutoFight(true);
            if (skillActions != null) {
                DebugLog.logText(47, "ZhanYi=====ZhanYi");
                owner.runScript(skillActions[2], null);
            }
        }
    }

    public final int getAttack() {
        // Integer division gives a spread of a tenth either way, e.g. 250 varies by up to 25
        // within MathUtil.randomInt's bounds; below 10 the offset is 0 and the attack is fixed.
        int offset = baseAttack / 10;
        return baseAttack
               + MathUtil.randomInt(-offset, offset);
    }

    public final void die() {
        super.die();

        // After the base death handling, the unit records its absolute x in targetX and registers
        // itself as the owner's current actor.
        targetX = getAbsoluteX2();
        owner.currentActor = this;
    }

    public final int getMaxZhanYi() {
        return maxZhanYi;
    }

    public final boolean checkJili() {
        // Only in an unfinished tutorial: the first equip slot below 1 runs script 0 and returns
        // false; in every other case the result is true.
        if (owner.isTutorial && owner.isTutorialUnfinished()) {
            byte[] bs = playerStats.equipSlots;
            for (int i = 0; i < bs.length; i++) {
                if (bs[i] < 1) {
                    DebugLog.logText(57, "jili===========jili");
                    owner.runScript(skillActions[0], null);
                    return false;
                }
            }
        }
        return true;
    }

    public final void setJiLi(int value) {
        super.setJiLi(value);
        // Checked after super.setJiLi, so script 0 fires when the stored value equals
        // getMaxJiLi(), not the requested one.
        if (skillActions != null && jiLi == getMaxJiLi()) {
            DebugLog.logText(48, "jili=====jili");
            owner.runScript(skillActions[0], null);
        }
    }

    public final void onAttacked() {
        // Script 1 runs on each attack received, when scripts were supplied.
        if (skillActions != null) {
            DebugLog.logText(48, "attacked=====attacked");
            owner.runScript(skillActions[1], null);
        }
    }
}
