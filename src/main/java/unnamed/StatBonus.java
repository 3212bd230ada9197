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
}
