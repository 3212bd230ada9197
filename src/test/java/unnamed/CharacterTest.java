/*
 * Checks the hero's PlayerStats as the map scene builds them: levelling and gold, the level cap,
 * equipment totals with the set bonus, the bag's groups and item use, recipes, meridian points and
 * skill keys. Every test starts a fresh game with no record stores cleared. It then runs only the
 * map's first load step and works on the stats object that step left on the map. The map is passed
 * as host wherever items or equipment are used. The expected numbers follow from the data the game
 * loads at start.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The hero's character model as the game builds it: the config loaded at start, then PlayerStats
 * from /str/config_player.str with the map scene as its script host.
 */
@RunWith(EmulatorRunner.class)
public class CharacterTest {

	/**
	 * Handed to item use and equip calls as their host.
	 */
	private RolePlayingCanvas host;
	private PlayerStats hero;

	/** The map scene's first load step builds the hero's stats with the map as their script host. */
	@Before
	public void loadHero() throws Exception {
		GameDriver.start(new String[0]);
		host = new RolePlayingCanvas(null);
		// hero must be read after this step, since the step is what fills host.stats.
		host.loadStep(0);
		hero = host.stats;
	}

	@Test
	public void experienceRaisesTheLevelAndGoldIsAddedAndSpent() {
		assertEquals(1, hero.level);
		assertEquals(100, hero.requiredExp);
		int hpBefore = hero.getMaxHp();
		// 250 exp at level 1: 100 is spent on level 2, and the 150 left is under the new
		// requirement of 200. So exactly one level is gained, and true reports it.
		assertTrue(hero.addExperience(250));
		assertEquals(2, hero.level);
		assertEquals("the rest carries over", 150, hero.exp);
		assertEquals(200, hero.requiredExp);
		// The level-up adds 20 to max HP and refills current HP to the new maximum.
		assertEquals(hpBefore + 20, hero.getMaxHp());
		assertEquals(hero.getMaxHp(), hero.currentHp);
		// 10 + 2 * 3 + 5 = 21 at level 2.
		assertEquals("level 2, with 任脉1 open from the start", 10 + 2 * 3 + 5, hero.getAttackTotal());
		// Cultivation starts at 30 and the level-up adds 25.
		assertEquals(30 + 25, hero.cultivation);
		// 150 + 10 = 160 is still under 200, so false: no level was gained.
		assertFalse(hero.addExperience(10));

		hero.addGold(50);
		assertEquals(150, hero.gold);
		// A negative amount spends: 150 - 120 = 30.
		hero.addGold(-120);
		assertEquals(30, hero.gold);
		// The total stops at 99999 instead of reaching 200030.
		hero.addGold(200000);
		assertEquals(99999, hero.gold);
	}

	@Test
	public void levelFortyIsTheCapWhileItsFeeIsUnpaid() {
		assertFalse(GameConfig.isFeePaid(13));
		hero.setLevel(40);
		// With fee 13 unpaid, level 40 takes no more experience: addExperience returns false and
		// exp stays 0.
		assertFalse(hero.addExperience(100000));
		assertEquals(40, hero.level);
		assertEquals(0, hero.exp);
	}

	@Test
	public void equipmentChangesTheTotalsAndAFullSetAddsItsBonus() {
		assertEquals("木剑", hero.weapon.id);
		assertEquals("布衣", hero.armor.id);
		assertEquals("草鞋", hero.shoes.id);
		assertEquals("布帽", hero.helmet.id);
		// Attack, critical and evasion sums of the four starting pieces.
		assertEquals(5, hero.sumAttackBonus());
		assertEquals(3, hero.sumCritical());
		assertEquals(10, hero.sumEvasion());
		// 布帽 adds 20 HP and the four pieces of 布衣套装 40 more.
		assertEquals(100 + 20 + 20 + 40, hero.getMaxHp());

		Item sword = hero.inventory.findItem("铁剑");
		sword.use(host);
		// The preview gives the attack sum as if the sword replaced the current weapon: 12, the
		// same value the sum shows once it is equipped.
		assertEquals("preview before equipping", 12, hero.previewAttackBonus(sword));
		hero.equipWeapon(sword, host);
		assertSame(sword, hero.weapon);
		assertEquals(12, hero.sumAttackBonus());
		// Swapping 木剑 out leaves three pieces of the set, so its bonus drops from 40 to 20.
		assertEquals("three pieces left of the set", 100 + 20 + 20 + 20, hero.getMaxHp());

		// The armor slot checks the item's kind, so a weapon id is refused and the old armor
		// stays.
		hero.equipArmor(new Item("铁剑"), host);
		assertEquals("a weapon does not go on the body", "布衣", hero.armor.id);
	}

	@Test
	public void theBagKeepsItemsByGroupAndUsesThemThroughTheHost() {
		Inventory bag = hero.inventory;
		Item pill = bag.findItem("大补丸");
		assertEquals(2, bag.getCount(pill));
		assertSame(pill, bag.getBucket(2).elementAt(0));
		// getCount matches by id, so a new Item with the same id counts the stored one.
		assertEquals(1, bag.getCount(new Item("灵珠")));
		assertTrue(bag.getBucket(3).contains(bag.findItem("灵珠")));
		assertEquals(2, bag.getCount(new Item("玄铁")));
		assertTrue(bag.getBucket(4).contains(bag.findItem("玄铁")));
		assertTrue("weapons are grouped by slot", bag.firstGroup.contains(bag.findItem("铁剑")));

		hero.setCurrentHp(10);
		// Using the pill heals 50 (10 to 60) and takes one from the stack of 2.
		pill.use(host);
		assertEquals("a pill heals 50", 60, hero.currentHp);
		assertEquals(1, bag.getCount(pill));
		bag.removeItem(pill, 1);
		// Removing the last pill drops its entry.
		assertNull(bag.findItem("大补丸"));
		Item ore = bag.findItem("玄铁");
		// Removing 5 of 2 stops the count at 0, and this material keeps its entry, the same object
		// as before.
		bag.removeItem(ore, 5);
		assertEquals("materials stay listed at zero", 0, bag.getCount(ore));
		assertSame(ore, bag.findItem("玄铁"));
	}

	@Test
	public void recipesCheckTheirIngredientsBeforeTheyApply() {
		Inventory bag = hero.inventory;
		Trade upgrade = GameConfig.strengthenItems[0];
		Trade charge = GameConfig.otherItems[0];
		assertEquals("木剑", upgrade.getResultName());
		// Only bag items count: the equipped 木剑 does not satisfy the recipe. A failed apply
		// consumes nothing, so 玄铁 stays at 2.
		assertFalse("no 木剑 in the bag", upgrade.apply(hero));
		assertEquals(2, bag.getCount(new Item("玄铁")));

		bag.addItem(new Item("木剑"));
		// With a 木剑 in the bag, the recipe takes it and both 玄铁, and adds a 铁剑, making 2.
		assertTrue(upgrade.apply(hero));
		assertNull(bag.findItem("木剑"));
		assertEquals(2, bag.getCount(new Item("铁剑")));
		assertEquals(0, bag.getCount(new Item("玄铁")));

		Item pearl = bag.findItem("灵珠");
		// The charge recipe raises 灵珠 by 5 levels and uses up the 灵石.
		assertTrue(charge.apply(hero));
		assertEquals(1 + 5, pearl.level);
		assertEquals(0, bag.getCount(new Item("灵石")));
		// Without 灵石 the second apply fails and the level stays at 6.
		assertFalse("no 灵石 left", charge.apply(hero));
		assertEquals(6, pearl.level);
	}

	@Test
	public void meridianPointsOpenWhenTheirCostIsMet() {
		assertTrue("任脉1 starts open", hero.isMeridianOpen(0, 0));
		// The requirement is the cultivation cost, or -1 when the cost is above current
		// cultivation: 30 fits, 70 does not.
		assertEquals(30, hero.getMeridianRequirement(0, 1));
		assertEquals("70 is more than the 30 cultivation", -1, hero.getMeridianRequirement(0, 2));
		assertFalse(hero.isMeridianOpen(0, 1));
		int hp = hero.getMaxHp();
		// The caller pays the cost and opens the point; the new max HP shows only after
		// refreshStats.
		hero.cultivation -= hero.getMeridianRequirement(0, 1);
		hero.setMeridianOpen(0, 1, true);
		hero.refreshStats();
		assertTrue(hero.isMeridianOpen(0, 1));
		assertEquals("任脉2: hp=hp+20", hp + 20, hero.getMaxHp());
		assertEquals(-1, hero.getMeridianRequirement(1, 0));
		assertArrayEquals(new String[] { "1|一指追魂", "2|七星连珠" }, hero.buildActiveSkillNames());
	}

	@Test
	public void aSkillBoundToAKeyIsInTheActiveList() {
		hero.setMeridianOpen(0, 0, true);
		hero.setMeridianOpen(2, 0, true);
		hero.refreshStats();
		// Opening 任脉1 and point (2, 0) gives skills 1 and 7; activeSkillIndex holds these numbers
		// in the same order.
		assertArrayEquals(new String[] { "1|一指追魂", "7|封喉" }, hero.buildActiveSkillNames());
		hero.setSlot(1, hero.activeSkillIndex[1]);
		hero.setSlot(2, hero.activeSkillIndex[0]);
		// equipSlots holds one skill number per key, with -1 for an empty key; entry 0 holds 0
		// from the start.
		assertArrayEquals(new byte[] { 0, 7, 1, -1, -1, -1 }, hero.equipSlots);
		// Binding 7 to key 3 clears it from key 1, where it was.
		hero.setSlot(3, (byte) 7);
		assertArrayEquals("a skill sits on one key only", new byte[] { 0, -1, 1, 7, -1, -1 }, hero.equipSlots);
		// getActiveSkills gives the two active skills, 一指追魂 first.
		assertEquals(2, hero.getActiveSkills().length);
		assertEquals("一指追魂", hero.getActiveSkills()[0].name);
	}
}
