package unnamed;

/**
 * A script host: runs a script with the object it concerns (an item, an actor, or null).
 */
public interface Combatant {

	/**
	 * host is the layer or actor whose region matched, or the actor being updated.
	 */
	void runScript(Object script, Object host);
}
