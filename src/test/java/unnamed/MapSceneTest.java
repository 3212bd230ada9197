/*
 * Drives a new game to RolePlayingCanvas and checks the map against the content map. It covers
 * walking, running, walls and collision boxes, the camera, dialogs and event areas, carrying and
 * throwing stones, the squirrel, the enemy chase, saving and loading back, and the script
 * commands. newGame runs the title flow, starts a ChapterScene with no record and waits out the
 * load and the fade. Tests then place the hero with put and hold keys for a counted number of
 * frames, so each expected position is a per-frame speed times a frame count. Double taps are
 * timed by the clock, so tests sleep past GameConfig.doubleTapWindow between holds that must stay
 * walks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The map scene, reached as after the tutorial battle of 新的旅程 and from 旧的回忆, on the
 * content map: the hero starts at (240, 400), a person stands at (240, 300), a small stone at
 * (340, 400), a big one at (400, 300), a squirrel at (120, 120) and an enemy at (360, 120); an
 * event area marks event 1 at (200..280, 440..456); walls are 16 pixels thick around 480x480.
 */
@RunWith(EmulatorRunner.class)
public class MapSceneTest {

	/**
	 * GYKD_SAVE0 is cleared too, so a game saved by another test does not carry over.
	 */
	private static final String[] STORES = { "GYKD_TITLE0", "GYKD_TITLE1", "GYKD_TITLE2", "GYKD_SAVE0" };

	private GameDriver game;
	private RolePlayingCanvas map;

	/** A new game's map, as the tutorial battle leads to it, after the loading and the fade-in. */
	private void newGame() throws Exception {
		game = GameDriver.atTitleMenu(STORES);
		// Static config, set before the map is built; the squirrel test relies on this value.
		GameConfig.squirrelAppearChance = 100;
		// A ChapterScene without a record leads to the new game's map, which is given up to 300
		// frames to load.
		game.display.setScene(new ChapterScene((ShareRecord) null, false));
		map = (RolePlayingCanvas) game.until(RolePlayingCanvas.class, 300);
		waitForFade();
	}

	private void waitForFade() {
		// At most 100 frames, while the map's fading flag is set.
		for (int i = 0; i < 100 && (Boolean) GameDriver.get(map, "fading"); i++) {
			game.frames(1);
		}
	}

	private TextBox dialog() {
		return (TextBox) GameDriver.get(map, "dialogBox");
	}

	/** Fire closes the person's line, then the right soft key its prompt. */
	private void closeTalk() {
		game.tap(GameDriver.FIRE);
		game.frames(1);
		game.tap(GameDriver.SOFT_RIGHT);
	}

	private void put(int x, int y, int direction) {
		// Moves the hero at once. Directions match the key bits: 1 up, 2 down, 4 left, 8 right.
		map.player.setPosition(x, y);
		map.player.setDirection(direction);
	}

	@Test
	public void newGameShowsTheHeroOnTheMap() throws Exception {
		newGame();
		assertSame(map, game.display.scene);
		assertEquals(240, map.player.posX);
		assertEquals(400, map.player.posY);
		// Layer 1 holds the actors, so it has more sprites than the hero alone.
		assertTrue(map.tiles.layers[1].getSpriteCount() > 1);
		assertEquals("the starting equipment is on", "木剑", map.stats.weapon.id);
		assertEquals("its script ran on the map", 5, map.stats.weapon.attackBonus);
		Image screen = game.paint();
		int[] pixel = new int[1];
		// The camera stops at the map's bottom edge: camera y 160, so the hero's body is at y 216..240.
		screen.getRGB(pixel, 0, 1, 120, 230, 1, 1);
		assertEquals("the hero is drawn", 0xC82828, pixel[0] & 0xFFFFFF);
	}

	@Test
	public void arrowsWalkWallsAndPeopleStopADoubleTapRunsAndTheCameraFollows() throws Exception {
		newGame();
		// With the hero at y 400 on a 480-high map, the camera stops at 160 rather than pass the
		// bottom edge.
		assertEquals("the camera stays inside the map", 160, GameDriver.getInt(map, "camY"));
		game.hold(GameDriver.UP, 10);
		// Ten frames of walking up at heroWalkSpeed each, now facing 1.
		assertEquals(400 - 10 * GameConfig.heroWalkSpeed, map.player.posY);
		assertEquals(1, map.player.direction);
		// Past the double-tap window, so the hero walks on.
		Thread.sleep(GameConfig.doubleTapWindow + 50);
		game.hold(GameDriver.UP, 40);
		// The person stands at y 300; the hero stops at 304 against its box.
		assertEquals("the person's collision box stops the hero", 304, map.player.posY);
		game.frames(20);
		// The camera catches up over frames: 304 - 160 = 144.
		assertEquals("the camera follows the hero", 304 - 160, GameDriver.getInt(map, "camY"));

		// The bump opened the person's talk, which is closed before the hero is moved.
		closeTalk();
		put(100, 400, 4);
		game.hold(GameDriver.LEFT, 60);
		assertEquals("the wall stops the hero", 22, map.player.posX);

		put(100, 400, 8);
		game.tap(GameDriver.RIGHT);
		// The tap and the press of this hold fall within the window, so the hold runs: 2 frames at
		// getRunStep each.
		game.hold(GameDriver.RIGHT, 2);
		assertEquals("a double tap runs", 100 + 2 * GameConfig.getRunStep(), map.player.posX);
	}

	@Test
	public void bumpingAPersonOpensItsDialogAndTheEventAreaRunsItsScript() throws Exception {
		newGame();
		put(240, 310, 1);
		// From y 310, five frames up reach the person, which opens the dialog.
		game.hold(GameDriver.UP, 5);
		assertTrue(dialog().isActive());
		assertEquals("the included talk script marks event 2", 1, map.events.evaluate("event2"));
		// Arrows do not move the hero while the dialog is open.
		game.hold(GameDriver.UP, 3);
		assertEquals("the hero waits while the dialog is open", 304, map.player.posY);
		game.paint();
		closeTalk();
		assertFalse("fire closes the dialog at its end", dialog().isActive());

		// After closing, the hero still faces the person from y 304, so fire talks again.
		game.tap(GameDriver.FIRE);
		assertTrue("fire in front of the person talks too", dialog().isActive());
		closeTalk();

		// The event area spans y 440 to 456; from 420, eight frames down enter it.
		put(240, 420, 2);
		assertEquals(0, map.events.evaluate("event1"));
		game.hold(GameDriver.DOWN, 8);
		assertEquals(1, map.events.evaluate("event1"));

		StringBuffer manyLines = new StringBuffer();
		for (int i = 0; i < 12; i++) {
			// The doubled backslash puts a literal backslash-n into the script, which becomes a
			// line break; twelve lines are more than the box shows.
			manyLines.append("少侠请留步。\\n");
		}
		map.runScript("dialogBox.showDialogBox(type_left," + manyLines + ")", null);
		boolean cursorShown = false;
		for (int i = 0; i < 20; i++) {
			game.frames(1);
			int[] pixel = new int[1];
			// Samples where the more-lines arrow is drawn; it blinks, so 20 frames are checked for
			// a white sample.
			game.paint().getRGB(pixel, 0, 1, 229, 313, 1, 1);
			cursorShown |= (pixel[0] & 0xFFFFFF) == 0xFFFFFF;
		}
		assertTrue("the blinking arrow below more lines than fit shows that more follows", cursorShown);
	}

	@Test
	public void aStoneIsTakenPulledThrownAndBreaksIntoOre() throws Exception {
		newGame();
		// Obstacle 0 is the small stone at (340, 400).
		BreakableStone stone = (BreakableStone) map.obstacles.elementAt(0);
		// Ore in the bag before the stone breaks.
		int ore = map.stats.inventory.getCount(new Item(GameConfig.rockOreDrop));
		put(340, 420, 4);
		game.tap(GameDriver.FIRE);
		// At (340, 420) facing left, the hero is outside the stone's taking zone and state stays
		// 0.
		assertEquals("outside its zone the stone is not taken", 0, map.player.state);
		put(340, 404, 1);
		game.tap(GameDriver.FIRE);
		// Just below the stone and facing it, fire takes hold: state 3.
		assertEquals(3, map.player.state);
		game.hold(GameDriver.DOWN, 5);
		// Pulling down moves stone and hero together by heroPushSpeed per frame.
		assertEquals("the stone comes along", 400 + 5 * GameConfig.heroPushSpeed, stone.spriteY);
		assertEquals(404 + 5 * GameConfig.heroPushSpeed, map.player.posY);
		game.hold(GameDriver.LEFT, 3);
		assertEquals("no sideways move while holding", 340, map.player.posX);
		// The hero keeps facing the stone while pulling.
		assertEquals(1, map.player.direction);

		// Fire throws the stone the way the hero faces, up, and leaves state 3.
		game.tap(GameDriver.FIRE);
		assertEquals(0, map.player.state);
		int y = stone.spriteY;
		game.frames(3);
		// Three frames at stoneFlySpeed each.
		assertEquals("thrown the way the hero faces", y - 3 * GameConfig.stoneFlySpeed, stone.spriteY);
		game.frames(30);
		assertFalse("broken and gone", stone.visible);
		// A broken stone hits nothing, even over a huge box.
		assertFalse(stone.hitTest(0, 0, -1000, -1000, 5000, 5000));
		// Breaking adds one GameConfig.rockOreDrop item.
		assertEquals(ore + 1, map.stats.inventory.getCount(new Item(GameConfig.rockOreDrop)));

		put(400, 305, 1);
		game.tap(GameDriver.FIRE);
		// The big stone at (400, 300) cannot be taken from just below.
		assertEquals("a big stone cannot be taken", 0, map.player.state);
	}

	@Test
	public void aSquirrelIsScaredRunsAndDisappears() throws Exception {
		newGame();
		Squirrel squirrel = (Squirrel) actor(Squirrel.class);
		// The squirrel at (120, 120) stays put while the hero waits at (130, 175).
		put(130, 175, 1);
		game.frames(5);
		assertEquals(120, squirrel.posX);
		// Walking up five frames brings the hero near enough to scare it.
		game.hold(GameDriver.UP, 5);
		game.frames(40);
		// The hero is to its right, so it ran left, to x 0.
		assertEquals("it fled to the left, away from the hero", 0, squirrel.posX);
		assertFalse("gone", squirrel.hitTest(squirrel.posX, squirrel.posY, -1000, -1000, 5000, 5000));
	}

	@Test
	public void anEnemyChasesTheHeroWhenNear() throws Exception {
		newGame();
		MapEnemy enemy = (MapEnemy) actor(MapEnemy.class);
		// The hero starts at (240, 400), far from the enemy at (360, 120).
		game.frames(2);
		assertFalse("far from the hero it stays home", map.enemyChasing);
		put(390, 150, 1);
		game.frames(2);
		assertTrue(map.enemyChasing);
		// Vertical distance before the next frame, to check that it shrinks.
		int dy = Math.abs(enemy.spriteY - 150);
		game.frames(1);
		assertTrue("it comes closer", Math.abs(enemy.spriteY - 150) < dy);
		game.frames(20);
		// Reaching the hero removes the enemy from the actor layer, so actor returns null.
		assertNull("reaching the hero takes it off the map", actor(MapEnemy.class));
	}

	/** The map's actor of that class, or null. */
	private Sprite actor(Class<?> c) {
		// Actors live on layer 1; the first one of the class is returned.
		TileLayer actors = map.tiles.layers[1];
		for (int i = 0; i < actors.getSpriteCount(); i++) {
			if (c.isInstance(actors.getSprite(i))) {
				return actors.getSprite(i);
			}
		}
		return null;
	}

	@Test
	public void aSavedGameIsListedAfterARestartAndLoadsBack() throws Exception {
		newGame();
		put(200, 350, 8);
		map.stats.addGold(55);
		// 150 exp at level 1: 100 for level 2, with 50 left.
		map.stats.addExperience(150);
		map.stats.cultivation = 77;
		map.stats.setMeridianOpen(0, 0, true);
		// The bag already holds one 灵石, so this makes 4.
		map.stats.inventory.addItem(new Item("灵石", 3));
		map.runScript("game.markEvent(42)", null);
		// Current HP below max, to see it restored exactly.
		int hp = map.stats.getMaxHp() - 7;
		map.stats.setCurrentHp(hp);
		// Saves to slot 0 and refreshes its title record.
		map.saveGame(0);
		String time = GameConfig.shareRecords[0].saveTime;
		// The save time has the 11-character form also used in the save list test.
		assertEquals(11, time.length());
		assertEquals(1600, GameConfig.shareRecords[0].thumbnail.length);

		// Restarts without clearing stores; the in-memory stores last for the JVM, so the save is
		// still there.
		game = GameDriver.start(new String[0]);
		assertEquals("the title record is read at start", time, GameConfig.shareRecords[0].saveTime);
		game.until(SoundMenuScreen.class, 5);
		game.tap(GameDriver.SOFT_RIGHT);
		game.until(MenuCanvas.class, 200);
		game.tap(GameDriver.SOFT_RIGHT);
		game.frames(70);
		// Menu entry 1 opens the save list; fire on slot 0 loads it.
		game.tap(GameDriver.RIGHT);
		game.tap(GameDriver.FIRE);
		game.paint();
		game.tap(GameDriver.FIRE);
		map = (RolePlayingCanvas) game.until(RolePlayingCanvas.class, 300);
		assertEquals(200, map.player.posX);
		assertEquals(350, map.player.posY);
		assertEquals(8, map.player.direction);
		assertEquals(2, map.stats.level);
		assertEquals(50, map.stats.exp);
		assertEquals(155, map.stats.gold);
		assertEquals(77, map.stats.cultivation);
		assertEquals(hp, map.stats.currentHp);
		assertTrue(map.stats.isMeridianOpen(0, 0));
		assertFalse(map.stats.isMeridianOpen(0, 1));
		// 1 + 3 灵石, as saved.
		assertEquals(4, map.stats.inventory.getCount(new Item("灵石")));
		assertEquals(1, map.events.evaluate("event42"));
		assertEquals("木剑", map.stats.weapon.id);
		// The weapon's script runs again on the loaded map.
		assertEquals(5, map.stats.weapon.attackBonus);
		// newGame cleared slot 1's title store and nothing was saved there.
		assertNull(GameConfig.shareRecords[1]);
	}

	private long event(int n) {
		// Event flags read as expressions: 1 when marked, 0 when not.
		return map.events.evaluate("event" + n);
	}

	@Test
	public void scriptsCheckConditionsQueueWaitBreakAndInclude() throws Exception {
		newGame();
		// Conditions in brackets follow a command. All must pass, ! negates, an unknown condition
		// fails and an empty list passes.
		map.runScript("game.markEvent(5);game.markEvent(6)[eventMarked(5)];game.markEvent(7)[!eventMarked(5)];"
				+ "game.markEvent(8)[eventMarked(5),other(5)];game.markEvent(9)[ ];", null);
		assertEquals(1, event(6));
		assertEquals(0, event(7));
		assertEquals("an unknown condition fails", 0, event(8));
		assertEquals("an empty list passes", 1, event(9));

		// A list opened under a failing condition is dropped whole, including the commands added
		// after it.
		map.runScript("script.openScriptList()[eventMarked(99)];game.markEvent(10);script.closeScriptList()", null);
		game.frames(2);
		assertEquals("a list whose condition fails is dropped", 0, event(10));

		// Queued commands run on later frames. The first frame runs 11 and stops at wait(200).
		// After 250 ms, a frame runs 12, skips the wait whose condition fails and stops at break;
		// the next frame runs 13.
		map.runScript("script.openScriptList();game.markEvent(11);script.wait(200);game.markEvent(12);"
				+ "script.wait(5000)[eventMarked(99)];script.break();game.markEvent(13);script.closeScriptList()", null);
		assertEquals("queued, not run yet", 0, event(11));
		game.frames(1);
		assertEquals(1, event(11));
		assertEquals(0, event(12));
		Thread.sleep(250);
		game.frames(1);
		assertEquals("the wait is over; a failing wait is skipped", 1, event(12));
		assertEquals("break ends this frame's run", 0, event(13));
		game.frames(1);
		assertEquals(1, event(13));

		// Loads the npc script and includes its entry 0, the talk that opens the dialog and marks
		// event 2.
		map.runScript("script.load(npc);script.include(npc,0)", null);
		assertTrue(dialog().isActive());
		assertEquals(1, event(2));
	}

	@Test
	public void eventAreasFireOncePerEntryAndTheHeroSlidesAroundCorners() throws Exception {
		newGame();
		put(240, 430, 2);
		// From y 430, four frames down enter the area at y 440.
		game.hold(GameDriver.DOWN, 4);
		assertEquals(1, event(1));
		// Unmarked, so a second run would show.
		map.runScript("game.unmarkEvent(1)", null);
		// The sleeps keep each hold a walk, not a double-tap run.
		Thread.sleep(GameConfig.doubleTapWindow + 50);
		game.hold(GameDriver.DOWN, 2);
		assertEquals("no second run while the hero stays inside", 0, event(1));
		Thread.sleep(GameConfig.doubleTapWindow + 50);
		// Up and out of the area, then back in.
		game.hold(GameDriver.UP, 8);
		Thread.sleep(GameConfig.doubleTapWindow + 50);
		game.hold(GameDriver.DOWN, 8);
		assertEquals("it runs again on the next entry", 1, event(1));

		// At x 384 the hero overlaps only the edge of the big stone's box; walking up, it is moved
		// aside to 382 and goes on past.
		put(384, 310, 1);
		game.hold(GameDriver.UP, 10);
		assertEquals("the hero stepped aside from the big stone's box", 382, map.player.posX);
		assertTrue("and went on past it", map.player.posY < 290);
	}
}
