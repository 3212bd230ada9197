/*
 * Builds a battle enemy from its own property table plus a class-wide table of base formulas, then
 * drives it during a fight. The constructor parses skills, drops and carried items, then picks a
 * level and passes it to the script evaluator before it evaluates the stats, so every later
 * expression is evaluated with that level set. In battle, update chooses an action once jiLi is
 * full, and resolveAction may chain another skill after a strike. When the enemy dies, die hands
 * experience, gold and item drops to the fight.
 */
package unnamed;

import java.io.IOException;

public final class Enemy extends BattleActor {

	/**
	 * Loaded once by the static initializer and shared by every enemy; it holds the base stat
	 * expressions, and each enemy adds its own min/max modifier ranges to them. It stays null if
	 * loading fails.
	 */
	private static PropertyTable enemyConfig;

	private int aiType;
	private int goldDrop;
	private int expDrop;
	/**
	 * Parallel to dropRates: entry i drops dropNames[i] at base chance dropRates[i], and die sets
	 * each name to null once it drops.
	 */
	private String[] dropNames;
	private int[] dropRates;
	private int dropCount;
	public int slot;
	private PlayerStats player;

	public Enemy(SpriteSet[] sprites, int slot, PropertyTable config, BattleCanvas fight, PlayerStats player) {
		super(sprites[slot], Integer.parseInt(config.get("移动速度")), Integer.parseInt(config.get("攻击偏移")),
				Integer.parseInt(config.get("防御偏移")), fight);
		this.slot = slot;
		this.player = player;
		this.inventory = new Inventory();
		stats = new StatBonus();
		// Each comma-separated skill entry is split on '|' and needs at least 12 fields. An empty
		// entry leaves a null slot in attackSkills, and the skill picker skips null slots.
		String[] skillArray = MathUtil.split(config.get("普通技能"), ",");
		attackSkills = new AttackSkill[skillArray.length];
		baseHitRate = 800;
		for (int i = 0; i < skillArray.length; i++) {
			skillArray[i] = skillArray[i].trim();
			String[] s = MathUtil.split(skillArray[i], "|");
			DebugLog.logText(44, "++++++++++++++++++++++");
			if (skillArray[i].length() > 0) {
				attackSkills[i] = new AttackSkill(s[0], s[1],
						(int) scriptEvaluator.evaluate(s[2]), (int) scriptEvaluator.evaluate(s[3]), s[4], s[5],
						s[6], s[7], s[8].equals("true"), (int) scriptEvaluator.evaluate(s[9]),
						(int) scriptEvaluator.evaluate(s[10]), s[11]);
			}
			DebugLog.logText(44, "----------------" + i);
		}
		// skillArray is reused for the drop list; each entry gives an item name through
		// GameConfig.extractName, and its evaluated first argument is the drop rate.
		skillArray = MathUtil.split(config.get("掉落物品"), ",");
		dropNames = new String[skillArray.length];
		dropRates = new int[skillArray.length];
		dropCount = Integer.parseInt(config.get("掉落数量"));
		for (int i = 0; i < skillArray.length; i++) {
			skillArray[i] = skillArray[i].trim();
			if (skillArray[i].length() > 0) {
				dropNames[i] = GameConfig.extractName(skillArray[i]);
				dropRates[i] = (int) scriptEvaluator.evaluate(GameConfig.extractArgs(skillArray[i])[0]);
			}
		}
		// Carried items fill the inventory that the second AI type draws medicine from with
		// pickRandom.
		skillArray = MathUtil.split(config.get("携带物品"), ",");
		for (int i = 0; i < skillArray.length; i++) {
			if (skillArray[i].length() > 0)
				inventory.addItem(new Item(GameConfig.extractName(skillArray[i]), (int) scriptEvaluator.evaluate(GameConfig.extractArgs(skillArray[i])[0])));
		}
		String ultimateSkill;
		if ((ultimateSkill = config.get("终极技能").trim()).length() > 0) {
			// 终极技能只做拆分，结果不使用
			MathUtil.split(ultimateSkill, "|");
		}
		int minLevel = (int) scriptEvaluator.evaluate(config.get("最低等级"));
		int maxLevel = (int) scriptEvaluator.evaluate(config.get("最高等级"));
		name = config.get("名字");
		int lv = 0;
		// 以 "lv=等级" 的形式交给表达式求值器
		if (fight.isTutorial) {
			lv = minLevel;
			scriptEvaluator.evaluate("lv=" + lv);
		} else {
			// The roll is capped at the player's level but never falls below minLevel. With levels
			// 3..8, a roll of 7 and player level 5 give 5, and player level 1 gives 3.
			lv = Math.max(Math.min(MathUtil.randomInt(minLevel, maxLevel), player.level), minLevel);
			scriptEvaluator.evaluate("lv=" + lv);
		}
		System.out.println("<Script> 敌等级：" + lv);
		DebugLog.logText(14, name + " minLv=" + minLevel + " maxLv=" + maxLevel);
		// Max HP is the shared formula plus a random modifier from this enemy's own range;
		// regeneration, defense, experience and gold use the same pattern.
		baseMaxHp = (int) scriptEvaluator.evaluate(enemyConfig.get("生命值"))
				+ MathUtil.randomInt((int) scriptEvaluator.evaluate(config.get("最小生命修正值")),
						(int) scriptEvaluator.evaluate(config.get("最大生命修正值")));
		baseMaxJiLi = (int) scriptEvaluator.evaluate(config.get("体力值"));
		DebugLog.logText(45, "enemy===jili_max==" + baseMaxJiLi);
		baseJiLiRegen = Math.max(
				(int) scriptEvaluator.evaluate(enemyConfig.get("体力恢复"))
						+ MathUtil.randomInt(
								(int) scriptEvaluator.evaluate(config.get("最小体力恢复修正值")),
								(int) scriptEvaluator.evaluate(config.get("最大体力恢复修正值"))),
				0);
		baseAttack = (int) scriptEvaluator.evaluate(enemyConfig.get("攻击"));
		this.baseDefense = (int) (scriptEvaluator.evaluate(enemyConfig.get("防御")) + MathUtil.randomInt(
				(int) scriptEvaluator.evaluate(config.get("最小防御修正值")),
				(int) scriptEvaluator.evaluate(config.get("最大防御修正值"))));
		counterRate = (int) scriptEvaluator.evaluate(config.get("反击率"));
		baseCritRate = (int) scriptEvaluator.evaluate(enemyConfig.get("会心一击"));
		expDrop = (int) scriptEvaluator.evaluate(enemyConfig.get("经验值")) + MathUtil.randomInt(
				(int) scriptEvaluator.evaluate(config.get("最小经验修正值")),
				(int) scriptEvaluator.evaluate(config.get("最大经验修正值")));
		goldDrop = (int) scriptEvaluator.evaluate(enemyConfig.get("金钱")) + MathUtil.randomInt(
				(int) scriptEvaluator.evaluate(config.get("最小金钱修正值")),
				(int) scriptEvaluator.evaluate(config.get("最大金钱修正值")));
		aiType = parseAiType(config.get("AI类型"));
		effectX = (int) scriptEvaluator.evaluate(config.get("战斗数值起点水平偏移"));
		effectY = (int) scriptEvaluator.evaluate(config.get("战斗数值起点垂直偏移"));
		setHp(baseMaxHp);
	}

	@Override
	public final boolean update() {
		// The enemy acts only while it is alive and in battle, and only when jiLi has filled to
		// its maximum.
		if (isAlive() && fight.inBattle && jiLi == getMaxJiLi()) {
			switch (this.aiType) {
				case 0:
					useRandomSkill();
					break;
				case 1:
					// Integer percentage: 30 HP out of 200 gives 15, which takes the 50% medicine
					// branch. If pickRandom(1) finds no item, the enemy simply attacks.
					int hpPercent = hp * 100 / getMaxHp();
					Item medicine;
					if ((medicine = inventory.pickRandom(1)) != null) {
						if (hpPercent <= 20) {
							if (MathUtil.chance(50, 100)) // 50% 可能使用药品
								useItem(medicine);
							else
								useRandomSkill();
						} else if (hpPercent <= 40) {
							if (MathUtil.chance(30, 100)) // 30% 可能使用药品
								useItem(medicine);
							else
								useRandomSkill();
						} else // 随机使用技能
							useRandomSkill();
					} else // 随机使用技能
						useRandomSkill();
					break;
			}
		}
		return super.update();
	}

	@Override
	public final void die() {
		super.die();
		// Outside a role-playing session the enemy gives no rewards.
		if (fight.rolePlaying == null)
			return;
		fight.addExp(expDrop);
		// Only non-zero AI types give gold; type 0 gives experience and items only.
		if (aiType != 0)
			fight.addGold(goldDrop);
		int num = 0;
		boolean dropsLeft;
		// Passes over the drop list repeat until dropCount items have dropped, or until no entry
		// that can drop is left. Each entry is nulled once it drops, so it drops at most once.
		do {
			dropsLeft = false;
			for (int i = 0; i < dropNames.length; i++) {
				System.out.println("Drop Rate[" + dropRates[i] + "][" + player.spareSpeed + "][" + player.sumMagic() + "]");
				// The base rate is raised by the player's spareSpeed plus sumMagic as a percent
				// bonus: rate 20 with a bonus of 25 gives 20 * 125 / 100 = 25 out of 100.
				if (dropNames[i] != null && MathUtil.chance(
						dropRates[i] * (100 + player.spareSpeed + player.sumMagic()) / 100, 100)) {
					fight.addRewardItem(new Item(dropNames[i]));
					dropNames[i] = null;
					num++;
				}
				// An entry still counts as droppable only if it has not dropped and its rate is
				// positive, so zero-rate entries cannot keep the loop running.
				dropsLeft |= dropNames[i] != null && dropRates[i] > 0;
				if (num == dropCount)
					break;
			}
		} while (num < dropCount && dropsLeft);
	}

	private static boolean isBlocked() {
		return false;
	}

	private boolean useRandomSkill() {
		backOffset = 0;
		int usableCount = 0;
		int currentJiLi = jiLi;
		int currentZhanYi = zhanYi;
		// When the zhanYi gauge is full, skills are counted by requiredZhanYi; otherwise they are
		// counted by whether the current jiLi covers their cost.
		if (maxZhanYi > 0 && currentZhanYi >= maxZhanYi) {
			for (int i = 0; i < attackSkills.length; i++) {
				if (attackSkills[i] != null && currentZhanYi >= attackSkills[i].requiredZhanYi)
					usableCount++;
			}
			if (usableCount > 0) {
				int seen = 0;
				// The pick is matched against the non-null skills in array order: pick 2 queues
				// the second non-null skill. The method returns false if no skill was counted.
				int pick = MathUtil.randomInt(1, usableCount);
				for (int i = 0; i < attackSkills.length; i++) {
					if (attackSkills[i] != null) {
						seen++;
						if (seen == pick) {
							addAttackCommand(attackSkills[i]);
							return true;
						}
					}
				}
			}
		} else {
			for (int i = 0; i < attackSkills.length; i++) {
				if (attackSkills[i] != null && currentJiLi >= attackSkills[i].cost)
					usableCount++;
			}
			if (usableCount > 0) {
				int seen = 0;
				int pick = MathUtil.randomInt(1, usableCount);
				for (int i = 0; i < attackSkills.length; i++) {
					if (attackSkills[i] != null) {
						seen++;
						if (seen == pick) {
							addAttackCommand(attackSkills[i]);
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Any unrecognised string falls back to 0, the same value as "动物".
	 */
	private static int parseAiType(String type) {
		if (type.equals("动物"))
			return 0;
		else if (type.equals("人类"))
			return 1;
		return 0;
	}

	public final void resolveAction(boolean interrupted) {
		// After an uninterrupted strike there is a 65% chance, or certainty when
		// DebugFlags.enabled is set, of queuing another random skill before the base class
		// resolves the action.
		if (isStriking() && !interrupted) {
			switch (aiType) {
				case 0:
				case 1:
					if (!isBlocked() && (MathUtil.chance(65, 100) || DebugFlags.enabled))
						useRandomSkill();
					break;
			}
		}
		super.resolveAction(interrupted);
	}

	static {
		try {
			enemyConfig = new PropertyTable("/str/config_enemy.str");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
