/*
 * Drives the battle scene end to end in the emulator. Each test starts from the title menu or from
 * a new game's map, builds or triggers a BattleCanvas, then steps frames, taps keys and paints,
 * and reads the scene's private state through GameDriver's reflection helpers. The fields game,
 * map and fight are set per test and most helpers read fight, so battle() or caughtByTheMapEnemy()
 * must run before hero(), enemy() and the rest. Every test runs between a log appender that
 * collects "Error " messages and an @After check that fails on any of them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * The battle, reached as the game reaches it: the tutorial from 新的旅程, a map enemy that catches
 * the hero, or a battle built the way the map builds one. Enemy 0 is the bandit (人类, 40 HP at level
 * 1, gives 30 exp and 15 gold), enemy 1 the wolf (动物, gives 30..35 exp, no gold, drops one 大补丸).
 * Where the game rolls dice the stats are set so that the outcome is certain.
 */
@RunWith(EmulatorRunner.class)
public class BattleTest {

	/**
	 * Record store names handed to GameDriver.atTitleMenu by every test; the three title stores
	 * follow the GYKD_TITLE + slot naming of the save slot headers.
	 */
	private static final String[] STORES = { "GYKD_TITLE0", "GYKD_TITLE1", "GYKD_TITLE2", "GYKD_SAVE0",
			"GYKD_FEE_SYMBOL" };

	/**
	 * JUnit makes a new instance for each test method, so these fields never carry a scene from
	 * one test into another.
	 */
	private GameDriver game;
	private RolePlayingCanvas map;
	private BattleCanvas fight;
	/** Errors the game reported (Display.reportError prints "Error ..."): each fails the test. */
	private final List<String> errors = new ArrayList<String>();
	/**
	 * Only non-null messages that start with "Error " are kept; other log output from the game
	 * passes without effect.
	 */
	private final LoggerAppender errorLog = new LoggerAppender() {
		public void append(LoggingEvent event) {
			String message = event.getMessage();
			if (message != null && message.startsWith("Error ")) {
				errors.add(message);
			}
		}
	};

	@Before
	public void listenForErrors() {
		// Added before each test so errors raised while the title or map loads are caught too.
		Logger.addAppender(errorLog);
	}

	@After
	public void noErrorReported() {
		// Logger is called statically, so the appender has to come off here or it would keep
		// filling the list of a finished test.
		Logger.removeAppender(errorLog);
		// Comparing the list's text to "[]" makes the failure message show every collected error,
		// not just a count.
		assertEquals("errors reported by the game", "[]", errors.toString());
	}

	// ------------------------------------------------------------ set-up and driving

	/** A new game's map after its fade-in. */
	private void newMap() throws Exception {
		// The map is reached by setting a ChapterScene built from no save record, then waiting for
		// the RolePlayingCanvas to appear.
		game = GameDriver.atTitleMenu(STORES);
		game.display.setScene(new ChapterScene((ShareRecord) null, false));
		map = (RolePlayingCanvas) game.until(RolePlayingCanvas.class, 300);
		// Steps one frame at a time while the map's fading flag is set, capped at 100 frames so a
		// fade that never ends cannot hang the test.
		for (int i = 0; i < 100 && (Boolean) GameDriver.get(map, "fading"); i++) {
			game.frames(1);
		}
	}

	/** A battle built as the map builds one (enemy ids of slot 1 and 2, escape %), once loaded. */
	private BattleCanvas battle(String idsA, String idsB, int escape) {
		// The battle shares map.stats, so gold, inventory, equip slots and HP changed in the fight
		// are read back from map.stats afterwards; "-1" for the second slot leaves it empty.
		fight = new BattleCanvas(map, idsA, idsB, "yewai", false, null, null, escape, 0, map.stats, 1);
		game.display.setScene(fight);
		// Calling battle() again in the same test replaces fight, so every helper then reads the
		// new battle.
		game.until(BattleCanvas.class, 200);
		return fight;
	}

	private BattleUnit hero() {
		// Reads BattleCanvas's private field by name, so renaming playerActor there breaks every
		// helper built on hero().
		return (BattleUnit) GameDriver.get(fight, "playerActor");
	}

	private Enemy enemy(int slot) {
		// A slot reads null when it was built empty or once its enemy has left the battle, as the
		// two-enemy test checks.
		return ((Enemy[]) GameDriver.get(fight, "enemyActors"))[slot];
	}

	private static Object actorField(BattleActor actor, String name) {
		try {
			// getDeclaredField on BattleActor.class finds only fields declared in that class, so a
			// field moved into Enemy or BattleUnit would no longer be found here.
			Field f = BattleActor.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(actor);
		} catch (Exception e) {
			// Reflection failures are turned into AssertionError so the test fails with the cause
			// instead of needing a checked exception.
			throw new AssertionError(e);
		}
	}

	private static int state(BattleActor actor) {
		// The tests compare against 0 for an actor that refused a key and 1 for one that set off
		// to act.
		return (Integer) actorField(actor, "state");
	}

	private TextBox dialog() {
		return (TextBox) GameDriver.get(fight, "dialogBox");
	}

	private long event(int n) {
		// Events are read by evaluating "event" + n in the battle's ExpressionEvaluator: a marked
		// event reads 1 and an unmarked one 0 in these tests.
		return ((ExpressionEvaluator) GameDriver.get(fight, "gameVars")).evaluate("event" + n);
	}

	private int phase() {
		return GameDriver.getInt(fight, "phase");
	}

	private String popup() {
		return (String) GameDriver.get(fight.menuUi, "popupText");
	}

	/** Frames until the hero's gauge is full and the battle waits for a command. */
	private void untilHeroReady() {
		// Checks before stepping, so it returns at once if the gauge is already full; certainRolls
		// sets enemy regen to 0 so no enemy takes the turn before the hero's gauge fills.
		for (int i = 0; i < 300; i++) {
			if (fight.inBattle && hero().jiLi == hero().getMaxJiLi()) {
				return;
			}
			game.frames(1);
		}
		throw new AssertionError("the hero's gauge did not fill");
	}

	/** Frames until the running exchange is over and the gauges run again. */
	private void untilTurnOver() {
		for (int i = 0; i < 400; i++) {
			// A scene change also ends the wait, because a won or fled battle leaves the display;
			// the check comes first, so the caller must have started an exchange (inBattle false)
			// or this returns immediately.
			if (fight.inBattle || game.display.scene != fight) {
				return;
			}
			game.frames(1);
		}
		throw new AssertionError("the exchange did not end");
	}

	/** A key, then a frame and its paint, as on the device (panels learn their list lengths when drawn). */
	private void press(int key) {
		game.tap(key);
		game.frames(1);
		game.paint();
	}

	/** Plays the running exchange to its end, painting each frame; whether the colour was ever drawn. */
	private boolean turnShows(int rgb) {
		// The loop runs while inBattle is false, painting every frame and comparing only the low
		// 24 bits, since countColor masks alpha off.
		boolean shown = false;
		for (int i = 0; i < 400 && !fight.inBattle; i++) {
			game.frames(1);
			shown |= countColor(game.paint(), rgb) > 0;
		}
		assertTrue("the exchange ended", fight.inBattle);
		return shown;
	}

	/** Rolls made certain: the hero always hits and never crits, nobody counters, the enemies never act. */
	private void certainRolls() {
		// With enemy gauge regen at 0 the enemies never act; tests that want an enemy to strike
		// set baseJiLiRegen back to 5. Only slots 0 and 1 are checked, and empty slots are
		// skipped.
		hero().baseHitRate = 1000;
		hero().baseCritRate = -1000;
		hero().counterRate = 0;
		for (int i = 0; i < 2; i++) {
			if (enemy(i) != null) {
				enemy(i).counterRate = 0;
				enemy(i).baseJiLiRegen = 0;
				enemy(i).baseCritRate = -1000;
				enemy(i).baseHitRate = 1000;
			}
		}
	}

	/** A timer of the game runs out now instead of after its real-time duration. */
	private void expire(String timer) {
		((PausableTimer) GameDriver.get(fight, timer)).clear();
	}

	/** Strikes the enemy in slot 0, left with 1 HP, with key 1: the battle is won. */
	private void strikeToVictory() {
		// One HP on the slot-0 enemy means any landed blow ends the battle, and phase 1 is what
		// the tests read as victory.
		certainRolls();
		enemy(0).setHp(1);
		untilHeroReady();
		press('1');
		untilTurnOver();
		assertEquals("victory", 1, phase());
	}

	/** Wins as strikeToVictory does and plays the result screen to its end. */
	private void winWithKeyOne() {
		strikeToVictory();
		// Each pass expires resultTimer, paints and steps a frame, moving the result screen one
		// stage; at most four passes, stopping early once the display leaves the battle.
		for (int stage = 0; stage < 4 && game.display.scene == fight; stage++) {
			expire("resultTimer");
			game.paint();
			game.frames(1);
		}
	}

	private static int countColor(Image screen, int rgb) {
		// Reads one screen row at a time into a buffer of the screen's width. The alpha byte is
		// masked, so 0xFFFF9900 matches rgb 0xFF9900.
		int[] row = new int[screen.getWidth()];
		int n = 0;
		for (int y = 0; y < screen.getHeight(); y++) {
			screen.getRGB(row, 0, row.length, 0, y, row.length, 1);
			for (int x = 0; x < row.length; x++) {
				if ((row[x] & 0xFFFFFF) == rgb) {
					n++;
				}
			}
		}
		return n;
	}

	private static int pixel(Image screen, int x, int y) {
		// Reads one pixel and drops its alpha byte so it compares with plain 0xRRGGBB values.
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	private int mapEnemies() {
		int n = 0;
		// Only layer index 1 of the map's tiles is searched, and only MapEnemy sprites on it are
		// counted.
		TileLayer actors = map.tiles.layers[1];
		for (int i = 0; i < actors.getSpriteCount(); i++) {
			if (actors.getSprite(i) instanceof MapEnemy) {
				n++;
			}
		}
		return n;
	}

	/** The map enemy reaches the hero; returns the battle it starts, once loaded. */
	private BattleCanvas caughtByTheMapEnemy() {
		// The hero is placed at the same point the map-enemy test uses; then up to 200 frames run
		// until the display holds a BattleCanvas, which is then waited on until it has loaded.
		map.player.setPosition(390, 150);
		for (int i = 0; i < 200 && !(game.display.scene instanceof BattleCanvas); i++) {
			game.frames(1);
		}
		fight = (BattleCanvas) game.until(BattleCanvas.class, 200);
		return fight;
	}

	// ------------------------------------------------------------ the jobs

	@Test
	public void newJourneyPlaysTheTutorialBattleWithItsHintsThenGoesToTheMap() throws Exception {
		game = GameDriver.atTitleMenu(STORES);
		// FIRE on the title menu takes the first entry, which starts the tutorial battle without a
		// map, so rolePlaying is null.
		game.tap(GameDriver.FIRE);
		fight = (BattleCanvas) game.until(BattleCanvas.class, 300);
		assertTrue(fight.isTutorial);
		assertNull(fight.rolePlaying);
		assertEquals("山贼", enemy(0).name);
		assertTrue("battle.str line 0 opens with a hint", dialog().isActive());
		assertEquals(1, event(808));
		game.frames(5);
		// Five frames pass with the hint open and the hero's gauge stays at 0.
		assertEquals("the gauges wait while the hint is open", 0, hero().jiLi);
		press(GameDriver.FIRE);
		assertFalse(dialog().isActive());

		// Only the hit rate is fixed here, so the first blow surely lands while other rolls stay
		// random.
		hero().baseHitRate = 1000;
		untilHeroReady();
		// While the mask is 64 only key 1 is accepted: key 2 leaves the mask and inBattle
		// unchanged.
		assertEquals("the first full gauge asks for key 1", 64, fight.pendingKeyMask);
		assertEquals("按数字键1出招", GameDriver.get(fight, "keyPrompt"));
		press('2');
		assertEquals("other keys wait", 64, fight.pendingKeyMask);
		assertTrue(fight.inBattle);
		press('1');
		assertEquals(0, fight.pendingKeyMask);
		assertFalse("key 1 attacks", fight.inBattle);
		int hp = enemy(0).hp;
		// Runs frames until the next hint opens, capped at 200, so the HP drop is checked once
		// that blow's hint has appeared.
		for (int i = 0; i < 200 && !dialog().isActive(); i++) {
			game.frames(1);
		}
		assertTrue("the first blow lands", enemy(0).hp < hp);
		assertTrue("and its hint follows", dialog().isActive());
		assertEquals(1, event(811));

		// The hero fights on with key 1 until the bandit falls; the map comes next.
		for (int i = 0; i < 3000 && game.display.scene == fight; i++) {
			if (dialog().isActive()) {
				game.paint();
				game.tap(GameDriver.FIRE);
			} else if (fight.inBattle && hero().jiLi == hero().getMaxJiLi()) {
				game.tap('1');
			}
			game.frames(1);
		}
		// The slot may already be null once the bandit has left the battle, hence the null check
		// before isAlive.
		assertFalse(enemy(0) != null && enemy(0).isAlive());
		assertTrue(hero().isAlive());
		game.until(RolePlayingCanvas.class, 300);
	}

	@Test
	public void anEnemyThatCatchesTheHeroStartsABattleWhoseGaugesFill() throws Exception {
		newMap();
		assertEquals(1, mapEnemies());
		map.player.setPosition(390, 150);
		// Up to 30 frames for the map to start fading; the display still shows the map at that
		// point, and the battle scene only follows the fade.
		for (int i = 0; i < 30 && !(Boolean) GameDriver.get(map, "fading"); i++) {
			game.frames(1);
		}
		assertTrue("the map fades out", (Boolean) GameDriver.get(map, "fading"));
		assertSame(map, game.display.scene);
		for (int i = 0; i < 200 && !(game.display.scene instanceof BattleCanvas); i++) {
			game.frames(1);
		}
		fight = (BattleCanvas) game.display.scene;
		game.frames(10);
		assertTrue(game.loading());
		// The count of pixels in that colour must be positive now and larger five frames later,
		// which is how growth is measured.
		int bar = countColor(game.paint(), 0xFF9900);
		game.frames(5);
		assertTrue("a progress bar grows while it loads", bar > 0 && countColor(game.paint(), 0xFF9900) > bar);
		game.until(BattleCanvas.class, 200);
		assertSame(map, fight.rolePlaying);
		assertFalse(fight.isTutorial);
		assertEquals("the tag's enemy", "野狼", enemy(0).name);
		assertNull(enemy(1));
		assertEquals("the tag's escape chance", 50, GameDriver.getInt(fight, "escapeChance"));
		assertSame(enemy(0), hero().target);
		assertEquals(0, hero().jiLi);
		assertEquals(0, enemy(0).jiLi);

		game.frames(10);
		// Both gauges fill by their regen each frame from 0, so after 10 frames each holds 10 ×
		// regen.
		assertEquals(10 * hero().getJiLiRegen(), hero().jiLi);
		assertEquals(10 * enemy(0).getJiLiRegen(), enemy(0).jiLi);
		untilHeroReady();
		game.paint();
		// A scrollX below the display width means the menu has slid at least partly onto the
		// screen.
		assertTrue("the command menu is shown", GameDriver.getInt(fight.menuUi, "scrollX") < game.display.width);
		// The hero waits at a full gauge while the enemy's keeps filling; once the enemy acts,
		// inBattle goes false and currentActor is the enemy.
		for (int i = 0; i < 100 && fight.inBattle; i++) {
			game.frames(1);
		}
		assertSame("a full gauge makes the enemy act", enemy(0), fight.currentActor);
		assertEquals(1, state(enemy(0)));
	}

	@Test
	public void numberKeysAttackWithTheirSkillsAsAComboAndTheEnemyStrikesBack() throws Exception {
		newMap();
		// Slot 1 is the one key 2 reads, just as equipSlots[2] is key 3's in the skill-list test.
		map.stats.setSlot(1, (byte) 1);
		battle("0", "-1", 50);
		certainRolls();
		// Attack 9 against defence 4 gives a base of 5 per blow, and 500 HP keeps the enemy alive
		// through the combo.
		hero().baseAttack = 9;
		enemy(0).baseDefense = 4;
		enemy(0).baseMaxHp = 500;
		enemy(0).setHp(500);
		Item pearl = map.stats.inventory.findItem("灵珠");
		assertEquals(1, pearl.level);
		untilHeroReady();
		int full = hero().jiLi;
		press('1');
		assertEquals("key 1 runs at the enemy", 1, state(hero()));
		press('2');
		Vector queue = hero().attackQueue;
		assertEquals(2, queue.size());
		assertEquals("普通攻击", ((AttackSkill) queue.elementAt(0)).name);
		assertEquals("key 2 queues the skill bound to it", "一指追魂", ((AttackSkill) queue.elementAt(1)).name);

		int hp = enemy(0).hp;
		boolean numberShown = false;
		// Frames run until the enemy has lost the whole 26 of both blows (10 + 16), capped at 200,
		// while each painted frame is checked for that colour.
		for (int i = 0; i < 200 && enemy(0).hp > hp - 26; i++) {
			game.frames(1);
			numberShown |= countColor(game.paint(), 0xFF5050) > 0;
		}
		assertTrue("a damage number shows", numberShown);
		// 普通攻击: 100% of (9 - 4) + 5; 一指追魂: 120% of (9 - 4) + 10.
		assertEquals(500 - 10 - 16, enemy(0).hp);
		assertEquals("一指追魂", GameDriver.get(fight, "nameNotice"));
		assertEquals("both costs are paid", full - 30 - 10, hero().jiLi);
		assertEquals("the skill drew on the 灵珠", 0, pearl.level);
		untilTurnOver();

		untilHeroReady();
		press('2');
		assertTrue("no 灵力 left: key 2 does nothing", fight.inBattle);
		assertEquals(0, state(hero()));

		// Regen 5 lets the enemy's gauge fill again, so its AI takes a turn and the hero's HP drop
		// can be checked.
		enemy(0).baseJiLiRegen = 5;
		int heroHp = hero().hp;
		for (int i = 0; i < 300 && hero().hp == heroHp; i++) {
			game.frames(1);
		}
		assertSame("the enemy's AI attacks at a full gauge", enemy(0), fight.currentActor);
		int damage = enemy(0).getAttack() - hero().getDefense();
		// Damage must fall within attack − defence plus 1 to 3, the range the enemy's blow is
		// expected to add.
		assertTrue("100% of (attack - defence) + 1..3", heroHp - hero().hp >= damage + 1 && heroHp - hero().hp <= damage + 3);
	}

	@Test
	public void criticalHitsCountersAndDodgesFollowTheStats() throws Exception {
		newMap();
		battle("1", "-1", 50);
		certainRolls();
		hero().baseAttack = 9;
		enemy(0).baseDefense = 4;
		enemy(0).baseMaxHp = 500;
		enemy(0).setHp(500);

		// A crit rate of 1000 makes this blow critical: 9 attack plus 5, with defence ignored,
		// takes 500 to 486.
		hero().baseCritRate = 1000;
		untilHeroReady();
		press('1');
		assertTrue("in the critical digits", turnShows(0xFFDC00));
		assertEquals("a critical hit ignores defence: 9 + 5", 500 - 14, enemy(0).hp);
		assertEquals("会心一击", GameDriver.get(fight, "nameNotice"));

		hero().baseCritRate = -1000;
		// With the counter rate at 1000 the enemy counters, so its HP stays 486 while the hero's
		// drops.
		enemy(0).counterRate = 1000;
		int heroHp = hero().hp;
		untilHeroReady();
		press('1');
		untilTurnOver();
		assertEquals("a countered blow does no damage", 500 - 14, enemy(0).hp);
		assertTrue("the enemy strikes back", hero().hp < heroHp);
		assertEquals("反击", GameDriver.get(fight, "nameNotice"));

		enemy(0).counterRate = 0;
		hero().baseHitRate = 0;
		heroHp = hero().hp;
		untilHeroReady();
		press('1');
		boolean ducked = false;
		// Watches the enemy animation name each frame, because the dodge shows only as a "duck"
		// animation and leaves both HPs unchanged.
		for (int i = 0; i < 400 && !fight.inBattle; i++) {
			game.frames(1);
			ducked |= "duck".equals(enemy(0).animator.name);
		}
		assertTrue("a hit rate of 0 is always dodged", ducked);
		assertEquals(500 - 14, enemy(0).hp);
		assertEquals(heroHp, hero().hp);
		assertEquals("闪避", GameDriver.get(fight, "nameNotice"));
	}

	@Test
	public void theSkillListBindsASkillToANumberKey() throws Exception {
		newMap();
		battle("1", "-1", 50);
		certainRolls();
		untilHeroReady();
		// -1 in equipSlots[2] means key 3 starts unbound.
		assertEquals(-1, map.stats.equipSlots[2]);
		// The menu cursor starts on entry 0, so FIRE here opens the skill list.
		press(GameDriver.FIRE);
		assertTrue("menu entry 招式 opens the skill list", fight.menuUi.skillPanelOpen);
		assertEquals("the unlocked skills", 1, fight.menuUi.activeSkills.length);
		assertEquals("一指追魂", fight.menuUi.activeSkills[0].name);
		int jiLi = enemy(0).jiLi;
		game.frames(5);
		assertEquals("the battle waits", jiLi, enemy(0).jiLi);
		press(GameDriver.FIRE);
		assertTrue(fight.menuUi.awaitingKeyBind);
		assertEquals("请按数字键！", popup());
		// Key 3 stores the chosen skill's number, 1, into equipSlots[2].
		press('3');
		assertEquals("bound to key 3", 1, map.stats.equipSlots[2]);
		assertEquals("定义为数字3键", popup());
		press(GameDriver.SOFT_RIGHT);
		assertFalse(fight.menuUi.skillPanelOpen);
		// With the panel closed, key 3 now queues the bound skill as the first attack.
		press('3');
		assertEquals("key 3 now strikes with it", "一指追魂", ((AttackSkill) hero().attackQueue.elementAt(0)).name);
	}

	@Test
	public void theShopSellsPotionsForGoldAndTheItemMenuUsesThem() throws Exception {
		newMap();
		battle("1", "-1", 50);
		certainRolls();
		Item potion = new Item("大补丸");
		int potions = map.stats.inventory.getCount(potion);
		assertEquals(100, map.stats.gold);
		untilHeroReady();
		// DOWN moves from entry 0 to the shop entry before FIRE opens it.
		press(GameDriver.DOWN);
		press(GameDriver.FIRE);
		assertTrue("menu entry 商店 opens the shop", fight.menuUi.shopPanelOpen);
		assertEquals(1, fight.menuUi.shopItems.length);
		assertEquals("大补丸", fight.menuUi.shopItems[0][0]);
		press(GameDriver.FIRE);
		// The shop charges 60 gold for one potion, taking 100 down to 40.
		assertEquals("at twice its price", 100 - 60, map.stats.gold);
		assertEquals(potions + 1, map.stats.inventory.getCount(potion));
		assertEquals("购买成功！！", popup());
		// A second buy would need 60 gold but only 40 is left, so it fails, the gold stays 40 and
		// the shop closes.
		press(GameDriver.FIRE);
		assertEquals("金钱不足！！", popup());
		assertEquals(40, map.stats.gold);
		assertFalse("short of gold the shop closes", fight.menuUi.shopPanelOpen);

		hero().setHp(20);
		int jiLi = hero().jiLi;
		press('0');
		assertTrue("key 0 opens the items", fight.menuUi.itemPanelOpen);
		press(GameDriver.FIRE);
		assertFalse(fight.menuUi.itemPanelOpen);
		// HP set to 20 first, so a heal of 50 reads 70.
		assertEquals("大补丸 heals 50", 70, hero().hp);
		assertEquals(potions, map.stats.inventory.getCount(potion));
		assertEquals("using an item costs 10", jiLi - 10, hero().jiLi);
		assertEquals("使用大补丸", popup());
		assertFalse("it takes the turn", fight.inBattle);
		untilTurnOver();
	}

	@Test
	public void withTwoEnemiesTheArrowsChooseTheTarget() throws Exception {
		newMap();
		battle("1", "1", 50);
		certainRolls();
		assertNotNull(enemy(0));
		assertNotNull(enemy(1));
		assertSame(enemy(0), hero().target);
		untilHeroReady();
		// LEFT switches the arrows to choosing targets, shown by toMenu going false; DOWN then UP
		// move the target between slots 1 and 0.
		press(GameDriver.LEFT);
		assertFalse("left picks targets", (Boolean) GameDriver.get(fight, "toMenu"));
		press(GameDriver.DOWN);
		assertSame(enemy(1), hero().target);
		press(GameDriver.UP);
		assertSame(enemy(0), hero().target);
		// DOWN picks slot 1 again before RIGHT returns to the menu, so key 1 strikes the second
		// enemy while menu entry 0 stays selected.
		press(GameDriver.DOWN);
		press(GameDriver.RIGHT);
		assertTrue("right goes back to the menu", (Boolean) GameDriver.get(fight, "toMenu"));
		assertEquals("the arrows did not move the menu", 0, fight.menuUi.selectedFrame);
		Enemy first = enemy(0);
		Enemy second = enemy(1);
		int hp = first.hp;
		// One HP on the second enemy means the single blow removes it while the first enemy's HP
		// is left untouched.
		second.setHp(1);
		press('1');
		untilTurnOver();
		assertEquals(hp, first.hp);
		assertFalse("the chosen enemy is struck", second.isAlive());
		assertNull("and leaves the battle", enemy(1));
		assertSame("the survivor is the next target", first, hero().target);
		assertEquals("the battle goes on", 0, phase());
	}

	@Test
	public void escapeSucceedsOrFailsByTheStagesChance() throws Exception {
		newMap();
		battle("1", "-1", 0);
		certainRolls();
		untilHeroReady();
		// With a 0 escape chance key 9 fails and the battle stays on screen.
		press('9');
		assertSame(fight, game.display.scene);
		assertEquals("逃跑失败", popup());
		// The gauge is emptied and press() then runs one frame, so it reads exactly one frame's
		// regen.
		assertEquals("a failed escape empties the gauge", hero().getJiLiRegen(), hero().jiLi);

		battle("1", "-1", 100);
		certainRolls();
		untilHeroReady();
		hero().setHp(77);
		// UP from entry 0 wraps to the last entry, 4.
		press(GameDriver.UP);
		assertEquals("menu entry 逃跑", 4, fight.menuUi.selectedFrame);
		press(GameDriver.FIRE);
		game.frames(1);
		assertSame("back on the map", map, game.display.scene);
		// The hero's 77 HP is written back to map.stats.currentHp on escape.
		assertEquals("with the hurt hero", 77, map.stats.currentHp);
	}

	@Test(timeout = 60000)
	public void winningGivesExperienceAndDropsShowsTheResultsAndReturnsToTheMapWithoutTheEnemy() throws Exception {
		newMap();
		caughtByTheMapEnemy();
		Item potion = new Item("大补丸");
		int potions = map.stats.inventory.getCount(potion);
		// A drop count above its one drop entry: that entry drops and the drops end.
		GameDriver.set(enemy(0), "dropCount", 2);
		strikeToVictory();
		int exp = GameDriver.getInt(fight, "rewardExp");
		// The wolf's experience lies between 30 and 35, and the whole amount goes to
		// map.stats.exp.
		assertTrue(exp >= 30 && exp <= 35);
		assertEquals(exp, map.stats.exp);
		assertEquals("no gold from an animal", 100, map.stats.gold);
		assertEquals("its drop", potions + 1, map.stats.inventory.getCount(potion));
		assertEquals("获得阅历  " + exp, ((String[]) GameDriver.get(fight, "resultLines"))[0]);
		assertTrue(((String[]) GameDriver.get(fight, "itemLines"))[0].indexOf("大补丸") >= 0);
		assertEquals(hero().hp, map.stats.currentHp);
		// Each stage is checked before its timer is expired and a frame stepped; after the fourth,
		// the display is back on the map.
		for (int stage = 0; stage < 4; stage++) {
			assertEquals(stage, GameDriver.getInt(fight, "resultStage"));
			assertSame(fight, game.display.scene);
			expire("resultTimer");
			Image screen = game.paint();
			if (stage == 0) {
				// Slid in: the rewards above, the level below, each in its frame.
				assertTrue(pixel(screen, 30, 140) != pixel(screen, 5, 140));
				assertTrue(pixel(screen, 30, 290) != pixel(screen, 5, 290));
			}
			game.frames(1);
		}
		assertSame(map, game.display.scene);
		// The defeated enemy's sprite has gone from layer 1 of the map.
		assertEquals("the enemy is gone from the map", 0, mapEnemies());
	}

	@Test
	public void rewardsAreMultipliedByFourWithFeeZeroAndByEightWithFeeOne() throws Exception {
		newMap();
		try {
			// Fee 0 multiplies the bandit's rewards by 4: 15 gold gives 60 and 30 exp gives 120.
			GameConfig.setFeePaid(0);
			battle("0", "-1", 50);
			winWithKeyOne();
			assertEquals("15 gold from a human, times 4", 100 + 60, map.stats.gold);
			assertEquals("获得阅历  120", ((String[]) GameDriver.get(fight, "resultLines"))[0]);
			assertSame(map, game.display.scene);

			// With both fees paid the multiplier is 8, not 12: 120 gold (160 to 280) and 240 exp.
			GameConfig.setFeePaid(1);
			battle("0", "-1", 50);
			winWithKeyOne();
			assertEquals("fee 1 wins over fee 0: times 8", 160 + 120, map.stats.gold);
			assertEquals("获得阅历  240", ((String[]) GameDriver.get(fight, "resultLines"))[0]);
		} finally {
			// GameConfig is used statically, so its fee state would outlive this test; the finally
			// block resets both fees to unpaid even after a failed assertion.
			GameConfig.setFeeUnpaid(0);
			GameConfig.setFeeUnpaid(1);
		}
	}

	@Test
	public void theInstantKillAndTheReviveStayLockedWhenNotPaid() throws Exception {
		newMap();
		battle("0", "-1", 50);
		certainRolls();
		untilHeroReady();
		// Two UPs from entry 0 go 0 → 4 → 3, the instant-kill entry.
		press(GameDriver.UP);
		press(GameDriver.UP);
		assertEquals("menu entry 秒杀", 3, fight.menuUi.selectedFrame);
		press(GameDriver.FIRE);
		assertTrue("the SMS page opens", fight.menuUi.chargeOpen);
		// The charge page's title is entry 9 of gotoFeeTexts.
		assertEquals(GameConfig.gotoFeeTexts[9], fight.menuUi.chargeDialog.title);
		assertEquals("the stand-in's page is drawn", 0x202020, pixel(game.paint(), 12, game.display.centerY));
		// Confirming on an unpaid page only closes it: phase stays 0, the enemy lives and gold is
		// still 100.
		press(GameDriver.FIRE);
		assertFalse(fight.menuUi.chargeOpen);
		assertEquals(0, phase());
		assertTrue("not paid: the enemy lives", enemy(0).isAlive());
		assertEquals(100, map.stats.gold);
		// Enemy regen 5 shows the gauges run again after the page closes, and it also lets the
		// enemy strike the 1-HP hero below.
		enemy(0).baseJiLiRegen = 5;
		int jiLi = enemy(0).jiLi;
		game.frames(1);
		assertTrue("the battle goes on", enemy(0).jiLi > jiLi);

		hero().setHp(1);
		// Frames run until the charge page opens, which happens after the hero's HP reaches 0,
		// capped at 300.
		for (int i = 0; i < 300 && !fight.menuUi.chargeOpen; i++) {
			game.frames(1);
		}
		assertEquals(0, hero().hp);
		assertTrue("the revive offer opens the SMS page", fight.menuUi.chargeOpen);
		assertTrue(fight.reviveOffered);
		assertEquals(GameConfig.gotoFeeTexts[19], fight.menuUi.chargeDialog.title);
		assertEquals(0x202020, pixel(game.paint(), 12, game.display.centerY));
		// SOFT_RIGHT declines the revive, and the game then moves to the MenuCanvas.
		press(GameDriver.SOFT_RIGHT);
		assertFalse(fight.menuUi.chargeOpen);
		game.until(MenuCanvas.class, 300);
	}

	@Test
	public void anInterruptionPausesTheBattleUntilStar() throws Exception {
		newMap();
		battle("1", "-1", 50);
		game.frames(3);
		int jiLi = hero().jiLi;
		// hideNotify then showNotify stands for the device interrupting the game; the battle then
		// waits for a key.
		game.display.hideNotify();
		game.display.showNotify();
		game.display.stopTimer();
		assertTrue((Boolean) GameDriver.get(fight, "waitingForKey"));
		game.frames(5);
		assertEquals("the gauges wait", jiLi, hero().jiLi);
		int paused = pixel(game.paint(), game.display.centerX, game.display.centerY);
		// Key 1 and FIRE are both ignored while waitingForKey is set, and only STAR clears it.
		press('1');
		press(GameDriver.FIRE);
		assertTrue("other keys wait for *", (Boolean) GameDriver.get(fight, "waitingForKey"));
		press(GameDriver.STAR);
		assertFalse((Boolean) GameDriver.get(fight, "waitingForKey"));
		// The centre pixel read earlier is compared with the one painted after STAR, and they must
		// differ.
		assertTrue("按*键继续 was shown in the middle", pixel(game.paint(), game.display.centerX, game.display.centerY) != paused);
		game.frames(1);
		assertTrue("the battle goes on", hero().jiLi > jiLi);
	}

	// ------------------------------------------------------------ the rules

	@Test
	public void battleScriptsCheckConditionsAndQueueWaitsAndBreaks() throws Exception {
		newMap();
		battle("1", "-1", 50);
		// Each bracketed condition list is checked before its call: eventMarked(5) passes, its
		// negation fails, any unknown condition like other(5) fails the whole list, and an empty
		// list passes.
		fight.runScript("game.markEvent(5);game.markEvent(6)[eventMarked(5)];game.markEvent(7)[!eventMarked(5)];"
				+ "game.markEvent(8)[eventMarked(5),other(5)];game.markEvent(9)[ ];", null);
		assertEquals(1, event(6));
		assertEquals(0, event(7));
		assertEquals("an unknown condition fails", 0, event(8));
		assertEquals("an empty list passes", 1, event(9));

		// The list's opening condition fails, so nothing up to closeScriptList runs, even after
		// two frames.
		fight.runScript("script.openScriptList()[eventMarked(99)];game.markEvent(10);script.closeScriptList()", null);
		game.frames(2);
		assertEquals("a list whose condition fails is dropped", 0, event(10));

		// A list between open and close is queued and runs from the next frame on; wait(200) stops
		// it, and the battle's gauges stand still while the script waits.
		fight.runScript("script.openScriptList();game.markEvent(11);script.wait(200);game.markEvent(12);"
				+ "script.wait(5000)[eventMarked(99)];script.break();game.markEvent(13);script.closeScriptList()", null);
		assertEquals("queued, not run yet", 0, event(11));
		int jiLi = hero().jiLi;
		game.frames(1);
		assertEquals(1, event(11));
		assertEquals(0, event(12));
		assertEquals("the battle waits for its script", jiLi, hero().jiLi);
		// With the wait timer cleared, the next frame runs markEvent(12), skips the wait whose
		// condition fails, and stops at break, so event 13 is set only on the frame after.
		expire("waitTimer");
		game.frames(1);
		assertEquals("the wait is over; a failing wait is skipped", 1, event(12));
		assertEquals("break ends this frame's run", 0, event(13));
		game.frames(1);
		assertEquals(1, event(13));
	}
}
