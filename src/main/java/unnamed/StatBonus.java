package unnamed;

/**
 * Temporary stat bonuses (buffs) of a fighter, kept until reset.
 */
public final class StatBonus {

	public int attackBonus;
	public int defenseBonus;
	public int critBonus;
	public int hitBonus;
	public int counterBonus;
	public int maxHpBonus;
	public int maxJiLiBonus;
	public int jiLiRegenBonus;
	public int zhanYiBonus;

	/**
	 * Zeroes every bonus; a field added to this class must be zeroed here too, or its bonus
	 * outlives the reset.
	 */
	public final void reset() {
		attackBonus = 0;
		defenseBonus = 0;
		critBonus = 0;
		hitBonus = 0;
		counterBonus = 0;
		maxHpBonus = 0;
		maxJiLiBonus = 0;
		jiLiRegenBonus = 0;
		zhanYiBonus = 0;
	}

	/** Adds the adjustments an item's script set on it (see Item's field notes). */
	public final void addItemBonus(Item item) {
		// Bonuses add up, so adding the same item twice counts it twice; only reset takes them off
		// again.
		maxHpBonus += item.attack;
		maxJiLiBonus += item.defense;
		jiLiRegenBonus += item.speed;
		attackBonus += item.attackBonus;
		defenseBonus += item.critical;
		counterBonus += item.hitRate;
		zhanYiBonus += item.maxHp;
		critBonus += item.accuracy;
		hitBonus += item.evasion;
	}

	/** Per-frame hooks of the battle; the bonuses are kept until reset. */
	public final void refresh() {
	}

	public final void applyBuffs() {
	}

	public final void clearBuffs() {
	}
}
