package unnamed;

/**
 * An item stack. Its id is looked up in /str/config_item.str (GameConfig.configItems), whose
 * columns are: 0 id (also the name), 1 category, 2 use type, 3 equip slot, 4 price, 5 and 6 two
 * status values, 7 script, 8 description, 9 quality. An unknown id keeps the defaults. The stat
 * adjustments are set by the item's script on its host.
 */
public final class Item {

	/**
	 * Each array's order gives the stored index. Text that is not found maps to 0, the first
	 * entry.
	 */
	private static final String[] CATEGORIES = { "武器类", "防具类", "道具类", "灵器类", "材料类" };
	private static final String[] USE_TYPES = { "无", "恢复" };
	private static final String[] SLOTS = { "无", "武器", "护甲", "鞋子", "头盔" };
	private static final String[] QUALITIES = { "白色", "绿色", "蓝色", "紫色", "橙色" };

	public String id;
	public String name;
	public String description = "";
	public String script = "";
	/** Inventory bucket 0..4. */
	public int category;
	/** 0 cannot be used; 1 recovers. */
	public int useType;
	/** 1 weapon, 2 armour, 3 shoes, 4 helmet; 0 none. */
	public int equipSlot;
	/** Index into GameConfig.palette. */
	public int quality;
	public int price;
	/** The stack count (for chargeable items also their charge). */
	public int level;
	/** Given to a fighter using the item: statusA joins its critical roll, statusB its battle will roll. */
	public int statusA;
	public int statusB;

	/** Max HP adjustment. */
	public int attack;
	/** Max 技力 adjustment. */
	public int defense;
	/** 技力 regeneration adjustment. */
	public int speed;
	public int attackBonus;
	/** Defence adjustment. */
	public int critical;
	/** Counter rate adjustment. */
	public int hitRate;
	/** Battle will adjustment. */
	public int maxHp;
	/** Critical rate adjustment. */
	public int accuracy;
	/** Hit rate adjustment. */
	public int evasion;
	public int magic;

	public Item(String id) {
		this(id, 1);
	}

	public Item(String id, int count) {
		this.id = id;
		this.name = id;
		// The count is stored in level. The one-argument constructor gives 1.
		this.level = count;
		// The first row with a matching id wins. Rows need at least ten columns, and columns 4 to
		// 6 must be numeric.
		for (int i = 0; i < GameConfig.configItems.length; i++) {
			String[] row = GameConfig.configItems[i];
			if (row[0].equals(id)) {
				category = indexOf(CATEGORIES, row[1]);
				useType = indexOf(USE_TYPES, row[2]);
				equipSlot = indexOf(SLOTS, row[3]);
				// A non-numeric price or status throws NumberFormatException out of the
				// constructor.
				price = Integer.parseInt(row[4]);
				statusA = Integer.parseInt(row[5]);
				statusB = Integer.parseInt(row[6]);
				script = row[7];
				description = row[8];
				quality = indexOf(QUALITIES, row[9]);
				// Returning here leaves name equal to id, since column 0 serves as both.
				return;
			}
		}
	}

	private static int indexOf(String[] names, String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				return i;
			}
		}
		return 0;
	}

	public final void setAttackBonus(int value) {
		attackBonus = value;
	}

	/** Price per piece when sold: half the buying price. */
	public final int sellPrice() {
		// Integer division rounds down, so a price of 15 sells for 7.
		return price / 2;
	}

	/** Runs the item's script on its host, with this item as the script's object. */
	public final void use(Combatant host) {
		// An empty script, the default for an unknown id, is still passed to the host.
		host.runScript(script, this);
	}
}
