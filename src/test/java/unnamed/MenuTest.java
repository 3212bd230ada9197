/*
 * Drives a freshly started game through the map's in-game menu, shop, fee store and prompts, and
 * checks each result against the game's state objects and the painted picture. Every test begins
 * with newGame, which opens a GameDriver at the title menu, switches to a chapter scene and waits
 * in enterMap until the map has faded in. After that, the fields game, map, ui and screen are
 * shared by every helper. Input goes through press, which taps one key, runs one frame and
 * repaints into a Screen, so screen always holds the picture after the latest key. Texts are read
 * with shows and drew, and figures with numberFrom and numberTo, which match sampled pixels
 * against a shade table for each digit.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The in-game menu (GameUI) as the player reaches it on the map of a new game: the left soft key
 * opens it, the right soft key opens the fee store, fire talks to the shopkeeper at (120, 300) or
 * asks to dig at the big stone at (400, 300). Every key goes through the map scene's routing; what
 * a screen shows is read back from its picture: the texts drawn, and the figures, whose digits
 * each have their own shade in the menu's content.
 */
@RunWith(EmulatorRunner.class)
public class MenuTest {

	/**
	 * Record store names handed to GameDriver.atTitleMenu each time newGame starts a game.
	 */
	private static final String[] STORES = { "GYKD_TITLE0", "GYKD_TITLE1", "GYKD_TITLE2", "GYKD_SAVE0", "GYKD_SAVE1",
			"GYKD_SAVE2", "GYKD_FEE_SYMBOL" };
	/**
	 * Aliases for the driver's key codes: MENU is the left soft key and BACK the right one.
	 */
	private static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT,
			RIGHT = GameDriver.RIGHT, FIRE = GameDriver.FIRE, MENU = GameDriver.SOFT_LEFT, BACK = GameDriver.SOFT_RIGHT;

	/**
	 * Set by newGame; its display, taps and frames are what every helper uses.
	 */
	private GameDriver game;
	/**
	 * Re-read by enterMap each time the map scene is reached, including after a load, so tests
	 * never keep a scene from before a load.
	 */
	private RolePlayingCanvas map;
	/**
	 * The map's private gameUI field, read by reflection; tests check its open flags and its state
	 * directly.
	 */
	private GameUI ui;
	/**
	 * The picture after the latest press or enterMap; all text, pixel and number reads look only
	 * at it.
	 */
	private Screen screen;

	// ------------------------------------------------------------ the jobs

	@Test
	public void leftSoftOpensTheMenuArrowsMoveThroughTheTabsAndBackClosesIt() throws Exception {
		newGame();
		assertEquals("the map's menu button", BUTTON, screen.pixel(4, 316));
		press(MENU);
		assertTrue(ui.menuOpen);
		// The menu must finish sliding in before selectedTab samples the tab edges at x = 3.
		settle();
		assertEquals(0, selectedTab());
		for (int i = 0; i < 3; i++) {
			press(DOWN);
		}
		assertEquals(3, selectedTab());
		// Four ups from tab 3 go 2, 1, 0, then wrap to 7.
		for (int i = 0; i < 4; i++) {
			press(UP);
		}
		assertEquals("up from the first tab goes round to the last", 7, selectedTab());
		press(FIRE);
		// After fire the state equals the entered tab's index, and after back it is 9, the value
		// seen on leaving any tab.
		assertEquals("fire enters the selected tab, 系统", 7, state());
		press(BACK);
		assertEquals(9, state());
		press(DOWN);
		assertEquals("down from the last goes round to the first", 0, selectedTab());
		// Holding left must not move the hero, so posX stays at the 240 the new game starts from.
		game.hold(LEFT, 5);
		assertEquals("the hero stays while the menu is open", 240, map.player.posX);
		press(BACK);
		assertFalse(ui.menuOpen);
		assertEquals(BUTTON, screen.pixel(4, 316));
	}

	@Test
	public void theStatusPanelDrawsTheHerosStatsAndLevel() throws Exception {
		newGame();
		PlayerStats hero = map.stats;
		hero.addExperience(150);
		hero.setCurrentHp(hero.getMaxHp() - 7);
		hero.addGold(23);
		openTab(0);
		assertEquals(0, state());
		// level 2: HP 100 + 2 * 20, 布帽 20 and the set 40; 技力 50 + 2 * 5, regained 2 + 2 / 5.
		assertEquals(200, numberFrom(154, 99, WHITE));
		// Each current/max pair sits on either side of one 6-pixel cell: numberTo reads the figure
		// ending at x 148 and numberFrom the one starting at 154, so 193 is the 200 maximum less
		// the 7 taken.
		assertEquals(193, numberTo(148, 99, WHITE));
		assertEquals(hero.skillPower + hero.sumDefense(), numberFrom(154, 129, WHITE));
		assertEquals(60, numberFrom(154, 129, WHITE));
		assertEquals(hero.skillSpeed, numberTo(148, 129, WHITE));
		assertEquals("experience needed and had", 200, numberFrom(154, 157, WHITE));
		assertEquals(50, numberTo(148, 157, WHITE));
		assertEquals("level", 2, numberTo(92, 152, EDGED));
		// 123 is the starting 100 gold plus the 23 added; this figure is drawn in the DARK shades.
		assertEquals("gold", 123, numberFrom(100, 243, DARK));
		assertEquals("attack 10 + 2 * 3, 会阴 5, 木剑 5", 26, numberFrom(80, 184, WHITE));
		assertEquals("defence 5 + 2 * 2, 布衣 3", 12, numberFrom(149, 184, WHITE));
		press(BACK);
		assertEquals(9, state());
	}

	@Test
	public void equippingAPiecePreviewsItPutsItOnAndPutsTheOldOneInTheBag() throws Exception {
		newGame();
		PlayerStats hero = map.stats;
		// Each new piece clones its base item and changes only its script. 铁剑 needs no clone
		// because a new game's bag already holds one.
		piece("铁盔", "布帽", "item.setHuiXinAdj(100)");
		piece("锦衣", "布衣", "item.setDefAdj(9)");
		piece("快靴", "草鞋", "item.setMingZhongAdj(30)");
		openTab(3);
		// The slots top down: head, body, feet, weapon. The figure each piece changes: where it is
		// drawn, with the old piece and with the new one (critical 5.0% to 15.0%, defence 10 to
		// 16, hit 91.0% to 93.0%, attack 23 to 30).
		String[] pieces = { "铁盔", "锦衣", "快靴", "铁剑" };
		String[] old = { "布帽", "布衣", "草鞋", "木剑" };
		// Each row holds the x and y of the figure, then its value with the old piece and with the
		// new one.
		int[][] figure = { { 80, 214, 5, 15 }, { 149, 194, 10, 16 }, { 80, 235, 91, 93 }, { 80, 194, 23, 30 } };
		for (int slot = 0; slot < 4; slot++) {
			int[] f = figure[slot];
			assertEquals(old[slot] + " on", f[2], numberFrom(f[0], f[1], WHITE));
			// The first fire opens the slot's list and previews the highlighted piece, the second
			// asks 是否装备, and the third puts it on.
			press(FIRE);
			assertTrue(shows(pieces[slot]));
			assertEquals(pieces[slot] + " previewed", f[3], numberFrom(f[0], f[1], WHITE));
			press(FIRE);
			assertTrue(shows("是否装备"));
			press(FIRE);
			assertEquals(pieces[slot] + " on", f[3], numberFrom(f[0], f[1], WHITE));
			assertNotNull(old[slot] + " taken off into the bag", hero.inventory.findItem(old[slot]));
			assertNull(hero.inventory.findItem(pieces[slot]));
			// Down moves to the next slot, in the same order as the arrays above.
			press(DOWN);
		}
		assertEquals("铁盔", hero.helmet.id);
		assertEquals("锦衣", hero.armor.id);
		assertEquals("快靴", hero.shoes.id);
		assertEquals("铁剑", hero.weapon.id);
		assertTrue(shows("头部：铁盔") && shows("身体：锦衣") && shows("足部：快靴") && shows("武器：铁剑"));
		assertEquals("the set is broken and 铁盔 adds no HP: 100 + 20", 120, hero.getMaxHp());
	}

	@Test
	public void theBagListsItemsByGroupAndAPotionHeals() throws Exception {
		newGame();
		PlayerStats hero = map.stats;
		// HP is set low so the 50-point heal shows as exactly 20 to 70, without reaching the
		// maximum.
		hero.setCurrentHp(20);
		openTab(2);
		assertTrue("weapons first", shows("铁剑"));
		assertFalse(shows("大补丸"));
		// Right steps to the next group; fire on the empty armour group answers 没有条目.
		press(RIGHT);
		press(FIRE);
		assertTrue("no armour in the bag", shows("没有条目"));
		press(RIGHT);
		assertTrue(shows("大补丸"));
		// The count ends at x 150 and the sell price at 180. The price 15 is half of the 30 the
		// shop charges for 大补丸.
		assertEquals("how many", 2, numberTo(150, 108, EDGED));
		assertEquals("sold for", 15, numberTo(180, 108, EDGED));
		press(FIRE);
		press(FIRE);
		assertTrue(shows("是否使用物品？"));
		press(FIRE);
		assertEquals("healed 50", 70, hero.currentHp);
		assertEquals(1, numberTo(150, 108, EDGED));
		assertEquals(1, hero.inventory.getCount(new Item("大补丸")));
	}

	@Test
	public void aSkillIsBoundToTheNumberKeyTheBattleReads() throws Exception {
		newGame();
		openTab(4);
		// With no acupoint open, tab 4 is not entered: the state stays 9 and only a hint dialog
		// shows.
		assertEquals("closed until an acupoint is open", 9, state());
		assertTrue(answerDialog().startsWith("打通任脉的穴道就能学会招式"));
		// Sets the acupoint flag through the event script instead of opening one in tab 1.
		map.events.evaluate("event11100=1");
		press(FIRE);
		assertEquals(4, state());
		assertTrue(answerDialog().startsWith("选中一个招式"));
		assertTrue(shows("一指追魂"));
		press(FIRE);
		assertTrue(answerDialog().startsWith("再用方向键选一个数字键"));
		// In the key picker, right moves from key 1 to key 2.
		press(RIGHT);
		press(FIRE);
		assertTrue(shows("快捷键设置为 2 键"));
		// equipSlots is indexed by key minus one and holds a skill index; 0 is the plain attack
		// and -1 means no skill.
		assertEquals("key 2 casts 一指追魂 in battle", 1, map.stats.equipSlots[1]);
		assertEquals("key 1 keeps the plain attack", 0, map.stats.equipSlots[0]);
		assertEquals("the key shown beside the skill", 2, numberFrom(164, 109, EDGED));
		press(BACK);
		assertEquals(9, state());
	}

	@Test
	public void anAcupointOpensWithEnoughCultivationAndRaisesTheStats() throws Exception {
		newGame();
		PlayerStats hero = map.stats;
		int hp = hero.getMaxHp();
		openTab(1);
		assertTrue(answerDialog().startsWith("先选中任脉"));
		// A new game starts with 30 修为, exactly the cost of 曲骨.
		assertEquals("修为", 30, numberFrom(90, 88, EDGED));
		press(FIRE);
		assertTrue(answerDialog().startsWith("选中一个穴道"));
		// Back during the tutorial keeps the row open, since its first acupoint is still closed.
		press(BACK);
		assertTrue("the row stays open until its first acupoint is", ui.pointOpen);
		answerDialog();
		press(RIGHT);
		assertTrue(shows("曲骨：需修为30"));
		press(FIRE);
		assertTrue(shows("是否打通穴道？"));
		press(FIRE);
		assertTrue(shows("开通成功！消耗修为30点"));
		assertTrue(hero.isMeridianOpen(0, 1));
		// The 30 cost leaves 0, drawn as a single digit.
		assertEquals(0, numberFrom(90, 88, EDGED));
		assertEquals("HP + 20", hp + 20, hero.getMaxHp());
		assertTrue("七星连珠 learnt", hero.skills[2].unlocked);
		// The next acupoint, 气海, costs 70, which the remaining 0 cannot pay, so it stays closed.
		press(RIGHT);
		press(FIRE);
		press(FIRE);
		assertTrue("气海 costs 70", shows("修为值不够,穴道可在商城开通"));
		assertFalse(hero.isMeridianOpen(0, 2));
		press(BACK);
		assertFalse(ui.pointOpen);
	}

	@Test
	public void thePersonOffersTheSideTaskWhichTheTasksTabListsOnceAccepted() throws Exception {
		newGame();
		talkToThePerson();
		assertTrue(shows("接受"));
		assertTrue(shows("拒绝"));
		// Down moves from 接受 to 拒绝.
		press(DOWN);
		press(FIRE);
		assertEquals("拒绝 answers", "也罢，改日再说。", answerDialog());
		openTab(6);
		assertTrue(shows("初入江湖"));
		assertTrue(shows("到村口找到师父，听他讲述下山的缘由。"));
		assertFalse("not taken", shows("采药"));
		// The first back leaves the tab and the second closes the menu.
		press(BACK);
		press(BACK);

		talkToThePerson();
		// Fire on the default 接受 takes the task and closes the prompt.
		press(FIRE);
		assertFalse(ui.promptOpen);
		openTab(6);
		assertTrue(shows("采药(支线)"));
		// Down selects the side task's row, and its description is drawn.
		press(DOWN);
		assertTrue(shows("替村里的药师采回三株灵草。"));
		press(BACK);
		assertEquals(9, state());
	}

	@Test
	public void craftingChargesAndUpgradesWithTheirIngredientsAndRefusesWithoutThem() throws Exception {
		newGame();
		Inventory bag = map.stats.inventory;
		// A second 木剑 gives the upgrade something to consume while the starting one stays, so 铁剑
		// count reaches 2 afterwards.
		bag.addItem(new Item("木剑"));
		openTab(5);
		assertTrue(answerDialog().startsWith("先按右键切到充能"));
		press(FIRE);
		// Fire on the upgrade page before the charge tutorial only repeats the hint.
		assertTrue("upgrades wait for the charge tutorial", answerDialog().startsWith("先按右键切到充能"));
		press(RIGHT);
		press(FIRE);
		assertTrue(answerDialog().startsWith("选中灵器按确定键"));
		assertTrue(shows("灵珠"));
		assertTrue(shows("需要材料：灵石1个"));
		press(BACK);
		assertTrue("the list stays until a charge is done", answerDialog().startsWith("选中灵器按确定键"));
		press(FIRE);
		assertTrue(shows("是否充能？"));
		press(FIRE);
		assertTrue(shows("充能成功"));
		// One 灵石 at five charges brings the level to 6.
		assertEquals("5 charges per 灵石", 6, numberTo(151, 184, EDGED));
		assertEquals(0, bag.getCount(new Item("灵石")));
		// With no 灵石 left, a second charge is refused and the level stays 6.
		press(FIRE);
		press(FIRE);
		assertTrue(shows("材料不足,商城可开启无限灵力"));
		assertEquals(6, bag.findItem("灵珠").level);

		// Back leaves the charge list, and fire now opens the upgrade list.
		press(BACK);
		press(FIRE);
		assertTrue(shows("木剑"));
		assertTrue(shows("需要材料：玄铁2个"));
		press(FIRE);
		assertTrue(shows("是否升级？"));
		press(FIRE);
		assertTrue(shows("升级成功"));
		assertNull(bag.findItem("木剑"));
		assertEquals(0, bag.getCount(new Item("玄铁")));
		assertEquals(2, bag.getCount(new Item("铁剑")));
		// A fresh 木剑 with no 玄铁 left is refused and stays in the bag.
		bag.addItem(new Item("木剑"));
		press(FIRE);
		press(FIRE);
		assertTrue(shows("材料不足"));
		assertNotNull(bag.findItem("木剑"));
	}

	@Test
	public void theSystemSetsTheMusicShowsHelpSavesLoadsAndQuitsToTheTitleWhoseOldMemoriesLoad() throws Exception {
		newGame();
		// Music is read through static calls, so its settings are saved here and restored in
		// finally for the tests that follow.
		int volume = Music.getVolume();
		boolean muted = Music.isMuted();
		try {
			openTab(7);
			// Two downs reach the third entry of 系统, the music settings.
			press(DOWN);
			press(DOWN);
			press(FIRE);
			assertTrue(shows("音乐设置"));
			assertTrue("music is off", Music.isMuted());
			// Each step is 25, so four steps reach 100 and a fifth changes nothing.
			press(RIGHT);
			assertFalse("a step up turns it on", Music.isMuted());
			assertEquals(25, Music.getVolume());
			for (int i = 0; i < 4; i++) {
				press(RIGHT);
			}
			assertEquals("four steps at most", 100, Music.getVolume());
			assertEquals("the fourth bar is lit", BAR, screen.pixel(124, 160));
			for (int i = 0; i < 4; i++) {
				press(LEFT);
			}
			assertTrue("the last step down turns it off", Music.isMuted());
			assertFalse(BAR == screen.pixel(124, 160));
		} finally {
			Music.setVolume(volume);
			Music.setMuted(muted);
		}
		press(FIRE);
		press(DOWN);
		press(FIRE);
		// The help lines are read by reflection, so the test checks scrolling without restating
		// their text.
		String[] help = (String[]) GameDriver.get(ui, "helpLines");
		assertTrue(help[0].startsWith("方向键上下左右移动"));
		assertTrue(shows(help[0]));
		press(DOWN);
		assertFalse("scrolled a line", shows(help[0]));
		assertTrue(shows(help[1]));
		press(BACK);

		// Makes the saved state differ from a new game: four 大补丸 and side task 0 taken.
		map.stats.inventory.addItem(new Item("大补丸", 2));
		map.stats.setTaskState(0, 1);
		press(FIRE);
		assertTrue("empty slots", shows("--/-- --:--"));
		press(FIRE);
		String time = GameConfig.shareRecords[0].saveTime;
		assertTrue("saved to slot 1", shows(time));
		// Gold added after the save must be gone after the load, which brings it back to 100.
		map.stats.addGold(500);
		press(BACK);
		press(DOWN);
		press(FIRE);
		press(FIRE);
		// A load reaches a new map scene, so map, ui and screen are read again.
		enterMap();
		assertEquals("loaded", 100, map.stats.gold);
		openTab(2);
		press(RIGHT);
		press(RIGHT);
		assertEquals("the bag shows the saved 大补丸", 4, numberTo(150, 108, EDGED));
		press(BACK);
		press(BACK);

		// Gold is changed again so the check after loading from the title proves the record was
		// read there.
		map.stats.addGold(500);
		openTab(7);
		// Four downs reach the fifth entry, which quits to the title.
		for (int i = 0; i < 4; i++) {
			press(DOWN);
		}
		press(FIRE);
		// The title scene is awaited, then 70 frames let it reach state 1 before keys are sent.
		MenuCanvas title = (MenuCanvas) game.until(MenuCanvas.class, 300);
		game.frames(70);
		assertEquals(1, GameDriver.getInt(title, "state"));
		press(RIGHT);
		press(FIRE);
		assertTrue("旧的回忆 lists the save", shows(time));
		press(FIRE);
		enterMap();
		assertEquals(100, map.stats.gold);
		assertEquals(4, map.stats.inventory.getCount(new Item("大补丸")));
		assertEquals("the side task is still taken", 1, map.stats.getTaskState(0));
	}

	@Test
	public void theShopkeeperSellsForGoldRefusesWithoutEnoughAndBuysBack() throws Exception {
		newGame();
		PlayerStats hero = map.stats;
		// The hero stands just below the shopkeeper at (120, 300), facing direction 1.
		put(120, 304, 1);
		press(FIRE);
		assertTrue(ui.shopOpen);
		assertTrue(shows("购买") && shows("卖出"));
		press(FIRE);
		assertTrue("its weapons first", shows("铁剑"));
		assertEquals("at its price", 300, numberTo(180, 108, EDGED));
		press(FIRE);
		press(FIRE);
		press(FIRE);
		assertTrue(shows("是否购买？"));
		press(FIRE);
		// The 300 price is more than the 100 gold, so nothing changes.
		assertTrue(shows("金钱不足"));
		assertEquals(100, hero.gold);
		assertEquals(1, hero.inventory.getCount(new Item("铁剑")));
		press(BACK);
		// Two rights reach the potion group.
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		press(FIRE);
		// In the count picker left raises the count, so two lefts make 3; 100 - 3 * 30 = 10.
		press(LEFT);
		press(LEFT);
		press(FIRE);
		press(FIRE);
		assertTrue(shows("已放入背包"));
		assertEquals("three 大补丸 at 30", 10, hero.gold);
		assertEquals(5, hero.inventory.getCount(new Item("大补丸")));
		press(BACK);
		press(BACK);
		// Down moves from 购买 to 卖出.
		press(DOWN);
		press(FIRE);
		assertTrue("the bag's weapons", shows("铁剑"));
		assertEquals("bought back at half the price", 150, numberTo(180, 108, EDGED));
		press(FIRE);
		press(FIRE);
		press(FIRE);
		assertTrue(shows("是否卖出？"));
		press(FIRE);
		assertTrue(shows("已卖出"));
		// Selling the 铁剑 at 150 gives 10 + 150 = 160.
		assertEquals(160, hero.gold);
		assertNull(hero.inventory.findItem("铁剑"));
		press(BACK);
		press(BACK);
		assertFalse(ui.shopOpen);
	}

	@Test
	public void theFeeStoreListsItsOffersAndAPurchaseIsAnsweredNotPaid() throws Exception {
		newGame();
		// On the map the right soft key opens the menu straight into the fee store, state 8.
		press(BACK);
		assertTrue(ui.menuOpen);
		assertEquals(8, state());
		assertTrue(shows("经验加倍") && shows("金钱加倍") && shows("购买金钱") && shows("修为丹"));
		assertFalse("four rows", shows("打通经脉"));
		assertTrue(shows("战斗获得的经验和金钱变为四倍。"));
		press(FIRE);
		assertTrue(ui.smsOpen);
		assertTrue(shows("购买经验加倍。") && shows("资费：4元"));
		// Fire on the SMS dialog closes both it and the menu without unlocking anything.
		press(FIRE);
		assertFalse(ui.smsOpen);
		assertFalse(ui.menuOpen);
		assertFalse("nothing unlocked", GameConfig.isFeePaid(7));
		assertEquals(BUTTON, screen.pixel(4, 316));

		press(BACK);
		// Ten downs end on the 更多 row; the store stops there rather than wrapping.
		for (int i = 0; i < 10; i++) {
			press(DOWN);
		}
		assertTrue(shows("更多"));
		press(FIRE);
		assertTrue("the further offers", shows("潜能爆发试用") && shows("神兵礼包"));
		press(FIRE);
		assertTrue(ui.smsOpen);
		assertTrue(shows("资费：4元"));
		press(BACK);
		assertFalse("back answers not paid too", ui.menuOpen);
		assertEquals(100, map.stats.gold);
	}

	@Test
	public void theDigPromptDigsOnYesAndEitherWayReleasesThePendingAction() throws Exception {
		newGame();
		// Relies on the map listing this stone second among its obstacles.
		BreakableStone stone = (BreakableStone) map.obstacles.elementAt(1);
		Item ore = new Item(GameConfig.rockOreDrop);
		int count = map.stats.inventory.getCount(ore);
		// Puts the hero facing the stone at (400, 300).
		put(400, 305, 1);
		press(FIRE);
		assertTrue(ui.digPromptOpen);
		assertTrue(shows("是否挖掘？"));
		press(DOWN);
		// heldBlock is set after the prompt opens, so each way of closing the prompt must clear
		// it.
		holding(stone);
		press(FIRE);
		assertFalse("no", ui.digPromptOpen);
		assertEquals(null, GameDriver.get(map.player, "heldBlock"));
		press(FIRE);
		holding(stone);
		press(BACK);
		assertFalse("back", ui.digPromptOpen);
		assertEquals(null, GameDriver.get(map.player, "heldBlock"));
		assertEquals(count, map.stats.inventory.getCount(ore));
		assertTrue(stone.visible);
		press(FIRE);
		holding(stone);
		press(FIRE);
		assertFalse(ui.digPromptOpen);
		assertEquals(null, GameDriver.get(map.player, "heldBlock"));
		assertEquals(count + 1, map.stats.inventory.getCount(ore));
		assertTrue(shows("获得" + GameConfig.rockOreDrop));
		// The stone disappears only after the following frames.
		game.frames(30);
		assertFalse("dug away", stone.visible);
	}

	// ------------------------------------------------------------ the rules they rest on

	@Test
	public void theShopCountsFromOneUpToNinetyNineOrWhatTheBagHolds() throws Exception {
		newGame();
		put(120, 304, 1);
		press(FIRE);
		press(FIRE);
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		press(FIRE);
		press(RIGHT);
		assertTrue("not below one", drew("1"));
		// The taps come without frames between them; press(0) then runs one frame and paints the
		// result.
		for (int i = 0; i < 100; i++) {
			game.tap(LEFT);
		}
		press(0);
		assertTrue("at most 99", drew("99"));
		press(BACK);
		press(BACK);
		press(BACK);
		press(DOWN);
		press(FIRE);
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		press(FIRE);
		for (int i = 0; i < 5; i++) {
			press(LEFT);
		}
		// Five lefts would make 6, but the count stops at the 2 the bag holds.
		assertTrue("no more than the bag holds", drew("2"));
		press(FIRE);
		press(FIRE);
		// Selling both at 15 gives 100 + 2 * 15 = 130.
		assertEquals("two at 15", 130, map.stats.gold);
		assertNull(map.stats.inventory.findItem("大补丸"));
	}

	@Test
	public void theMenuRefusesEmptySlotsUnmetOrOpenAcupointsEmptySavesAndBoughtOffers() throws Exception {
		newGame();
		// These flags mark acupoints as open without going through tab 1.
		map.events.evaluate("event11000=1");
		map.events.evaluate("event11100=1");
		openTab(3);
		press(FIRE);
		assertTrue("no spare helmet", shows("没有可用装备"));
		assertFalse(ui.equipListOpen);
		press(BACK);
		// Back leaves tab 3, and two ups reach tab 1, the meridians.
		press(UP);
		press(UP);
		press(FIRE);
		press(FIRE);
		assertTrue(ui.pointOpen);
		press(FIRE);
		assertTrue(shows("穴道已开通"));
		// Left moves to 膻中, whose prerequisites are not all met, so no choice opens.
		press(LEFT);
		assertTrue(shows("膻中"));
		press(FIRE);
		assertTrue(shows("请先打通曲骨、会阴、巨厥！"));
		assertFalse(ui.choiceOpen);
		press(BACK);
		press(BACK);
		// Six downs from tab 1 reach tab 7, 系统.
		for (int i = 0; i < 6; i++) {
			press(DOWN);
		}
		press(FIRE);
		// Fire on the load entry over an empty slot keeps the same map scene and state 7.
		press(DOWN);
		press(FIRE);
		press(FIRE);
		assertSame("nothing to load from an empty slot", map, game.display.scene);
		assertEquals(7, state());
		press(BACK);
		press(BACK);
		press(BACK);

		// Fee 7 is marked paid through static config, so finally marks it unpaid again.
		GameConfig.setFeePaid(7);
		try {
			press(BACK);
			// Up at the first offer stays there.
			press(UP);
			assertTrue("the store stops at its first offer", shows("战斗获得的经验和金钱变为四倍。"));
			press(FIRE);
			assertTrue("bought already", shows("已购买"));
			assertFalse(ui.smsOpen);
			for (int i = 0; i < 12; i++) {
				press(DOWN);
			}
			assertTrue("and at its last", shows("更多商品。"));
			press(FIRE);
			press(BACK);
			assertTrue("back from the further offers", shows("经验加倍"));
			press(BACK);
			assertFalse("back closes the store", ui.menuOpen);
		} finally {
			GameConfig.setFeeUnpaid(7);
		}
	}

	@Test
	public void aKeyHoldsOneSkillAndASkillOneKeyOfTheSix() throws Exception {
		newGame();
		map.events.evaluate("event11100=1");
		map.events.evaluate("event21000=1");
		map.events.evaluate("event21100=1");
		map.stats.setMeridianOpen(0, 1, true);
		openTab(4);
		assertTrue(shows("一指追魂") && shows("七星连珠"));
		press(FIRE);
		// Eight rights and one down end on key 6; a later up from there lands on key 3, as the
		// asserted slots show.
		for (int i = 0; i < 8; i++) {
			press(RIGHT);
		}
		press(DOWN);
		press(FIRE);
		assertTrue("the last key is 6", shows("快捷键设置为 6 键"));
		assertArrayEquals(new byte[] { 0, -1, -1, -1, -1, 1 }, map.stats.equipSlots);
		// Fire reopens the picker for 一指追魂, and up then fire moves it to key 3, clearing key 6.
		press(FIRE);
		press(UP);
		press(FIRE);
		assertArrayEquals("moved to key 3", new byte[] { 0, -1, 1, -1, -1, -1 }, map.stats.equipSlots);
		// Down selects 七星连珠, and two fires give it key 3, which 一指追魂 loses.
		press(DOWN);
		press(FIRE);
		press(FIRE);
		assertArrayEquals("七星连珠 takes key 3", new byte[] { 0, -1, 2, -1, -1, -1 }, map.stats.equipSlots);
		assertEquals(3, numberFrom(164, 129, EDGED));
		// No digit is drawn beside 一指追魂, so numberFrom returns -1.
		assertEquals("一指追魂 has none", -1, numberFrom(164, 109, EDGED));
	}

	// ------------------------------------------------------------ helpers

	private static final int BUTTON = 0xE0C8A0;
	/**
	 * The colour of a lit volume bar in the music settings.
	 */
	private static final int BAR = 0x00FF00;
	/**
	 * The tables of digit shades that digitAt matches against, filled by the static block below.
	 */
	private static final int[] DARK = new int[10];
	private static final int[] WHITE = new int[10];
	private static final int[] EDGED = new int[10];

	static {
		// Each digit of the three sets of the menu's content has its own shade (tools/make_resources.py).
		for (int i = 0; i < 10; i++) {
			// + binds tighter than |, so digit 3 gets 0x281800 | 12 = 0x28180C. Each set's low
			// byte differs by digit, so a single pixel names the digit.
			DARK[i] = 0x281800 | 9 + i;
			// For digit 3: 0xFFFF00 | 251 = 0xFFFFFB.
			WHITE[i] = 0xFFFF00 | 254 - i;
			// For digit 3: 0xFFEC00 | 188 = 0xFFECBC.
			EDGED[i] = 0xFFEC00 | 191 - i;
		}
	}

	private void newGame() throws Exception {
		game = GameDriver.atTitleMenu(STORES);
		// A chapter scene with a null record is shown, and enterMap waits for the map scene it
		// leads to.
		game.display.setScene(new ChapterScene((ShareRecord) null, false));
		enterMap();
	}

	/** The map scene once loaded and faded in. */
	private void enterMap() {
		// Waits up to 300 for the display's scene to become a RolePlayingCanvas.
		map = (RolePlayingCanvas) game.until(RolePlayingCanvas.class, 300);
		// Steps one frame at a time while the private fading flag is set, for at most 100 frames.
		for (int i = 0; i < 100 && (Boolean) GameDriver.get(map, "fading"); i++) {
			game.frames(1);
		}
		ui = (GameUI) GameDriver.get(map, "gameUI");
		// A first picture, so tests can read the screen before any key.
		screen = paint();
	}

	private Screen paint() {
		Screen s = new Screen();
		game.display.paint(s);
		return s;
	}

	/** A key as the player taps it, then a frame and the picture that follows. */
	private void press(int key) {
		// Key 0 means no tap: settle, answerDialog and the count test use it to run a frame and
		// repaint.
		if (key != 0) {
			game.tap(key);
		}
		game.frames(1);
		screen = paint();
	}

	/** Frames until the menu has slid in. */
	private void settle() {
		for (int i = 0; i < 10; i++) {
			press(0);
		}
	}

	/** Opens the menu on the map and enters tab n (0 属性 ... 7 系统). */
	private void openTab(int n) {
		// Relies on the menu opening on tab 0, as the first test asserts.
		press(MENU);
		for (int i = 0; i < n; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	private int state() {
		return GameDriver.getInt(ui, "state");
	}

	/** Whether the last picture has the text, also across the lines it was wrapped to. */
	private boolean shows(String text) {
		// Checks the concatenation of all drawn texts, so a phrase split across several draw calls
		// still matches.
		return screen.texts.indexOf(text) >= 0;
	}

	/** Whether the last picture has a string drawn that is just the text. */
	private boolean drew(String text) {
		// Needs one drawn string equal to the text, so drew("1") does not match a drawn "15".
		return screen.strings.contains(text);
	}

	/** The open dialog's text, after fire has closed it; null when none was open. */
	private String answerDialog() {
		TextBox box = (TextBox) GameDriver.get(map, "dialogBox");
		// The text is captured first, because the loop below closes the box.
		String text = box.isActive() ? (String) GameDriver.get(box, "text") : null;
		// Runs at most ten rounds of three empty frames and a fire; the assertion fails if the box
		// is still open after them.
		for (int i = 0; i < 10 && box.isActive(); i++) {
			press(0);
			press(0);
			press(0);
			press(FIRE);
		}
		assertFalse(box.isActive());
		return text;
	}

	/** Fire in front of the person at (240, 300), then fire through its line: its prompt opens. */
	private void talkToThePerson() {
		// The hero is placed just below the person, facing direction 1, as in the other uses of
		// put.
		put(240, 304, 1);
		press(FIRE);
		assertTrue(answerDialog().startsWith("少侠请留步。"));
		// One frame is needed for the prompt to open after the dialog closes.
		press(0);
		assertTrue(ui.promptOpen);
	}

	private void put(int x, int y, int direction) {
		// Sets the position before the facing; callers pass direction 1 with the target 4 or 5
		// pixels above.
		map.player.setPosition(x, y);
		map.player.setDirection(direction);
	}

	/** The hero holds a stone, an action the dig prompt must release. */
	private void holding(BreakableStone stone) {
		// The private heldBlock field is set by reflection, since the tests cannot reach it
		// through play.
		GameDriver.set(map.player, "heldBlock", stone);
	}

	/** A piece like base, under another name and with its own script, put in the bag. */
	private void piece(String name, String base, String script) {
		// Starts as a copy of base; id and name are then replaced, so lookups by the new name find
		// this piece.
		Item item = new Item(base);
		item.id = name;
		item.name = name;
		item.script = script;
		map.stats.inventory.addItem(item);
	}

	/** The menu tab drawn pulled out to the right, the selected one; -1 when none is. */
	private int selectedTab() {
		// Keeps the last tab whose sample is neither of the two plain tab shades, and returns -1
		// when every tab matches one of them.
		int selected = -1;
		for (int i = 0; i < 8; i++) {
			// Samples the middle of each 24-pixel tab from y 120; tab 3, for example, is sampled
			// at (3, 204).
			int p = screen.pixel(3, 120 + 24 * i + 12);
			if (p != 0xA07040 && p != 0x885C34) {
				selected = i;
			}
		}
		return selected;
	}

	/** The digit of set drawn in the 6-pixel cell at (x, y), or -1. */
	private int digitAt(int x, int y, int[] set) {
		// A single pixel inside the cell decides the digit, and it is matched against the given
		// set only.
		int p = screen.pixel(x + 2, y + 4);
		for (int i = 0; i < 10; i++) {
			if (set[i] == p) {
				return i;
			}
		}
		return -1;
	}

	/** The number drawn from x on; -1 when none is. */
	private int numberFrom(int x, int y, int[] set) {
		int n = -1;
		// Reads cells left to right while they hold digits; Math.max turns the -1 start into 0
		// before the first digit, so the digits 1, 2, 3 give 1, 12, 123.
		for (int d; (d = digitAt(x, y, set)) >= 0; x += 6) {
			n = Math.max(n, 0) * 10 + d;
		}
		return n;
	}

	/** The number drawn up to x; -1 when none is. */
	private int numberTo(int x, int y, int[] set) {
		int n = -1;
		int scale = 1;
		// Reads right to left from the cell just before x, with the scale going 1, 10, 100; 3, 9,
		// 1 give 3, 93, 193.
		for (int d; (d = digitAt(x - 6, y, set)) >= 0; x -= 6, scale *= 10) {
			n = Math.max(n, 0) + d * scale;
		}
		return n;
	}

	/** Paints as the screen does and keeps the texts drawn, each once, in order. */
	static final class Screen extends Graphics {
		/**
		 * A 240 by 320 offscreen image that receives every draw; pixel reads come from it.
		 */
		final Image image = Image.createImage(240, 320);
		final StringBuffer texts = new StringBuffer();
		final Vector strings = new Vector();
		private final Graphics g = image.getGraphics();
		/**
		 * The last text noted; only consecutive repeats are skipped, so a string drawn again later
		 * in the paint is recorded again.
		 */
		private String last;

		private void note(String s) {
			if (!s.equals(last)) {
				texts.append(s);
				strings.addElement(s);
			}
			last = s;
		}

		int pixel(int x, int y) {
			int[] p = new int[1];
			// Reads one pixel into a one-element array, and the mask below drops the alpha byte so
			// it compares with the plain RGB constants.
			image.getRGB(p, 0, 1, x, y, 1, 1);
			return p[0] & 0xFFFFFF;
		}

		/**
		 * The text-drawing calls note their text before forwarding; drawSubstring and drawChars
		 * note only the part drawn.
		 */
		public void drawString(String s, int x, int y, int a) { note(s); g.drawString(s, x, y, a); }
		public void drawSubstring(String s, int o, int n, int x, int y, int a) { note(s.substring(o, o + n)); g.drawSubstring(s, o, n, x, y, a); }
		public void drawChar(char c, int x, int y, int a) { note(String.valueOf(c)); g.drawChar(c, x, y, a); }
		public void drawChars(char[] c, int o, int n, int x, int y, int a) { note(new String(c, o, n)); g.drawChars(c, o, n, x, y, a); }
		/**
		 * Every other call is forwarded unchanged to the image's graphics.
		 */
		public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
		public void drawArc(int x, int y, int w, int h, int s, int a) { g.drawArc(x, y, w, h, s, a); }
		public void drawImage(Image i, int x, int y, int a) { g.drawImage(i, x, y, a); }
		public void drawLine(int x, int y, int x2, int y2) { g.drawLine(x, y, x2, y2); }
		public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
		public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { g.drawRoundRect(x, y, w, h, aw, ah); }
		public void fillArc(int x, int y, int w, int h, int s, int a) { g.fillArc(x, y, w, h, s, a); }
		public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
		public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { g.fillRoundRect(x, y, w, h, aw, ah); }
		public int getBlueComponent() { return g.getBlueComponent(); }
		public int getClipHeight() { return g.getClipHeight(); }
		public int getClipWidth() { return g.getClipWidth(); }
		public int getClipX() { return g.getClipX(); }
		public int getClipY() { return g.getClipY(); }
		public int getColor() { return g.getColor(); }
		public Font getFont() { return g.getFont(); }
		public int getGrayScale() { return g.getGrayScale(); }
		public int getGreenComponent() { return g.getGreenComponent(); }
		public int getRedComponent() { return g.getRedComponent(); }
		public int getStrokeStyle() { return g.getStrokeStyle(); }
		public int getTranslateX() { return g.getTranslateX(); }
		public int getTranslateY() { return g.getTranslateY(); }
		public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
		public void setColor(int c) { g.setColor(c); }
		public void setColor(int r, int gr, int b) { g.setColor(r, gr, b); }
		public void setFont(Font f) { g.setFont(f); }
		public void setGrayScale(int v) { g.setGrayScale(v); }
		public void setStrokeStyle(int s) { g.setStrokeStyle(s); }
		public void translate(int x, int y) { g.translate(x, y); }
		public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) { g.drawRegion(i, sx, sy, w, h, t, x, y, a); }
		public void drawRGB(int[] d, int o, int l, int x, int y, int w, int h, boolean a) { g.drawRGB(d, o, l, x, y, w, h, a); }
		public void fillTriangle(int x, int y, int x2, int y2, int x3, int y3) { g.fillTriangle(x, y, x2, y2, x3, y3); }
		public void copyArea(int x, int y, int w, int h, int dx, int dy, int a) { g.copyArea(x, y, w, h, dx, dy, a); }
		public int getDisplayColor(int c) { return g.getDisplayColor(c); }
	}
}
