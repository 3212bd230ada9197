package unnamed;

/**
 * One skill, from a 12-field "|" line: name, animation, 技力 cost, battle will needed, attack %,
 * crit bonus, hit bonus, battle will bonus, immediate ("true": strikes in place), damage base,
 * damage range and the items that power it.
 */
public final class AttackSkill {

	public final String name;
	public final String animation;
	public final int cost;
	public final int requiredZhanYi;
	/**
	 * These four bonus fields keep the line's text as given; no number is parsed here.
	 */
	public final String attackPercent;
	public final String critBonus;
	public final String hitBonus;
	public final String zhanYiBonus;
	public final boolean immediate;
	/**
	 * Stored as given, with no range check.
	 */
	public final int damageBase;
	public final int damageRange;
	public final String costItems;
	/** Set once the meridian point that teaches the skill is open. */
	public boolean unlocked;
	/** The skill may be bound to a number key; the line format has no field for it. */
	public boolean bindable = true;

	public AttackSkill(String name, String animation, int cost, int requiredZhanYi, String attackPercent,
			String critBonus, String hitBonus, String zhanYiBonus, boolean immediate, int damageBase, int damageRange,
			String costItems) {
		this.name = name;
		this.animation = animation;
		this.cost = cost;
		this.requiredZhanYi = requiredZhanYi;
		this.attackPercent = attackPercent;
		this.critBonus = critBonus;
		this.hitBonus = hitBonus;
		this.zhanYiBonus = zhanYiBonus;
		this.immediate = immediate;
		this.damageBase = damageBase;
		this.damageRange = damageRange;
		this.costItems = costItems;
	}
}
