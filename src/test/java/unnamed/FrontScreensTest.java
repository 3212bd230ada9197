/*
 * Drives the title flow as the emulator runs it. Start-up loads the config and shows
 * SoundMenuScreen, whose soft keys set music on or off, store that choice and lead to MenuCanvas.
 * The menu's fields are read by reflection through GameDriver. Its state is 100 during the
 * opening, 0 during the title animation, 1 on the main menu, 2 on the save list, 3 in settings and
 * 4 in the help text. Each test deletes the stores it names before starting, so settings and saves
 * left by earlier tests in this JVM do not carry over.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The front screens, each job through Startup and Display as the emulator runs them.
 */
@RunWith(EmulatorRunner.class)
public class FrontScreensTest {

	private static final String AUDIO = "audio_VFdPssRg==";
	/**
	 * The stores deleted before most tests.
	 */
	private static final String[] STORES = { AUDIO, "GYKD_TITLE0", "GYKD_TITLE1", "GYKD_TITLE2", "GYKD_FEE_SYMBOL" };

	/**
	 * Record 1 of the store, which is created if missing; the store is closed even when the read
	 * throws.
	 */
	private static byte[] record(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		try {
			return rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}

	private static MenuCanvas menu(GameDriver game) {
		// Throws ClassCastException unless the menu is the current scene.
		return (MenuCanvas) game.display.scene;
	}

	private static int state(GameDriver game) {
		return GameDriver.getInt(menu(game), "state");
	}

	@Test
	public void startLoadsTheConfigAndAsksForMusic() throws Exception {
		GameDriver game = GameDriver.start(STORES);
		assertNotNull(GameConfig.helpText);
		// 22 fee texts are loaded at start.
		assertEquals(22, GameConfig.feeTexts.length);
		assertFalse("fee flags loaded and unpaid", GameConfig.isFeePaid(12));
		// The sound prompt must be the loaded scene within three frames.
		game.until(SoundMenuScreen.class, 3);
		Image screen = game.paint();
		int[] row = new int[240];
		boolean text = false;
		// Scans rows 140 to 159 of the 240-wide screen. Any pixel whose colour, with alpha masked
		// off, is not black counts as drawn text, and the scan stops after the first such row.
		for (int y = 140; y < 160 && !text; y++) {
			screen.getRGB(row, 0, 240, 0, y, 240, 1);
			for (int x = 0; x < 240; x++) {
				text |= (row[x] & 0xFFFFFF) != 0;
			}
		}
		assertTrue("prompt drawn above the centre", text);
	}

	@Test
	public void leftSoftKeyTurnsMusicOnAndPlaysTheOpening() throws Exception {
		GameDriver game = GameDriver.start(STORES);
		game.until(SoundMenuScreen.class, 3);
		game.tap(GameDriver.SOFT_LEFT);
		game.until(MenuCanvas.class, 200);
		assertFalse(Music.isMuted());
		// The first byte of the audio record is 0 with music on and 1 with it off.
		assertEquals(0, record(AUDIO)[0]);
		assertNotNull("title music started", Music.player);
		// State 100 is the opening.
		assertEquals(100, state(game));
		// The opening CG plays its four chapter cards, then the title animation and the menu follow.
		for (int i = 0; i < 2000 && state(game) == 100; i++) {
			game.frames(1);
		}
		// After the opening comes the title animation, state 0; chapter ends at 3 after the four
		// cards.
		assertEquals(0, state(game));
		assertEquals(3, GameDriver.getInt(menu(game), "chapter"));
		// 66 frames cover the title animation.
		game.frames(66);
		assertEquals(1, state(game));
		// Music is static, so the player is stopped before the next test, which may expect none.
		Music.stop();
	}

	@Test
	public void rightSoftKeyTurnsMusicOffAndSkipsTheOpening() throws Exception {
		GameDriver game = GameDriver.start(STORES);
		game.until(SoundMenuScreen.class, 3);
		game.tap(GameDriver.SOFT_RIGHT);
		game.until(MenuCanvas.class, 200);
		assertTrue(Music.isMuted());
		assertEquals(1, record(AUDIO)[0]);
		assertNull(Music.player);
		game.frames(3);
		// The right soft key during the opening skips straight to the title animation.
		game.tap(GameDriver.SOFT_RIGHT);
		assertEquals(0, state(game));
		game.frames(66);
		assertEquals(1, state(game));
	}

	@Test
	public void mainMenuMovesOverSixEntriesAndSelects() throws Exception {
		GameDriver game = GameDriver.atTitleMenu(STORES);
		game.tap(GameDriver.RIGHT);
		game.tap(GameDriver.RIGHT);
		assertEquals(2, GameDriver.getInt(menu(game), "select"));
		game.tap(GameDriver.LEFT);
		game.tap(GameDriver.LEFT);
		game.tap(GameDriver.LEFT);
		// Three steps left from 2: 1, 0, then back to 5, the last of six entries.
		assertEquals("wraps to the last entry", 5, GameDriver.getInt(menu(game), "select"));
		game.tap(GameDriver.RIGHT);
		game.tap(GameDriver.RIGHT);
		game.tap(GameDriver.RIGHT);
		// Three steps right from 5: 0, 1, 2; fire on entry 2 opens settings.
		game.tap(GameDriver.FIRE);
		assertEquals("游戏设置", 3, state(game));
		game.tap(GameDriver.SOFT_RIGHT);
		game.tap(GameDriver.SOFT_LEFT);
		assertEquals(3, state(game));
	}

	@Test
	public void settingsKeepTheVolumeLevel() throws Exception {
		GameDriver game = GameDriver.atTitleMenu(STORES);
		// Unmuted at volume 50 before settings open.
		Music.setMuted(false);
		Music.setVolume(50);
		game.tap(GameDriver.RIGHT);
		game.tap(GameDriver.RIGHT);
		game.tap(GameDriver.FIRE);
		// Volume 50 shows as level 2 of 0 to 4.
		assertEquals(2, GameDriver.getInt(menu(game), "volumeLevel"));
		game.tap(GameDriver.LEFT);
		game.tap(GameDriver.LEFT);
		// Two steps left reach level 0, which mutes and writes 1 to the first byte.
		assertTrue("level 0 mutes", Music.isMuted());
		assertEquals(1, record(AUDIO)[0]);
		for (int i = 0; i < 6; i++) {
			game.tap(GameDriver.RIGHT);
		}
		assertFalse(Music.isMuted());
		// Six steps right from 0 stop at level 4.
		assertEquals(4, GameDriver.getInt(menu(game), "volumeLevel"));
		// Mute flag 0 and volume 100: level 4 is saved as 100, just as level 2 came from 50.
		assertArrayEquals(new byte[] { 0, 100 }, record(AUDIO));
		game.tap(GameDriver.SOFT_RIGHT);
		// The right soft key leaves settings for the main menu.
		assertEquals(1, state(game));
		Music.stop();
	}

	@Test
	public void helpAndAboutScrollWhileAKeyIsHeld() throws Exception {
		GameDriver game = GameDriver.atTitleMenu(STORES);
		MenuCanvas menu = menu(game);
		// More lines than a page whatever the font's glyph widths, so the scrolling does not depend
		// on the fonts of the machine.
		String[] lines = new String[30];
		java.util.Arrays.fill(lines, "帮助");
		GameDriver.set(menu, "helpLines", lines);
		// Three steps left from entry 0 wrap to 3, the help entry.
		game.tap(GameDriver.LEFT);
		game.tap(GameDriver.LEFT);
		game.tap(GameDriver.LEFT);
		game.tap(GameDriver.FIRE);
		assertEquals(4, state(game));
		// Help shows the very array set above.
		assertSame(GameDriver.get(menu, "helpLines"), GameDriver.get(menu, "textLines"));
		game.hold(GameDriver.DOWN, 3);
		// One line per held frame: three frames, offset 3.
		assertEquals(3, GameDriver.getInt(menu, "scrollOffset"));
		// Frames without a key leave the offset alone, so one held frame up gives 2.
		game.frames(2);
		game.hold(GameDriver.UP, 1);
		assertEquals(2, GameDriver.getInt(menu, "scrollOffset"));
		game.paint();
		game.tap(GameDriver.SOFT_RIGHT);
		assertEquals(1, state(game));
		// The menu is still on entry 3; one step right selects 4, the about text.
		game.tap(GameDriver.RIGHT);
		game.tap(GameDriver.FIRE);
		assertSame(GameDriver.get(menu, "aboutLines"), GameDriver.get(menu, "textLines"));
		game.hold(GameDriver.DOWN, 2);
		assertEquals("a text shorter than the page does not scroll", 0, GameDriver.getInt(menu, "scrollOffset"));
	}

	@Test
	public void savedGamesShowInThreeSlots() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// A title record as the menu reads it: a count of 1600, that many thumbnail pixels, a
		// long, then three UTF strings, the first being the save time shown in the slot.
		out.writeInt(1600);
		for (int i = 0; i < 1600; i++) {
			out.writeInt(0xFF00FF00);
		}
		out.writeLong(0L);
		out.writeUTF("12/01 08:30");
		out.writeUTF("");
		out.writeUTF("");
		// GYKD_TITLE1 gets this record and is left out of the stores cleared below, so slot 1
		// starts filled while slots 0 and 2 are empty.
		RecordStore.deleteRecordStore("GYKD_TITLE1");
		RecordStore rs = RecordStore.openRecordStore("GYKD_TITLE1", true);
		rs.addRecord(bytes.toByteArray(), 0, bytes.size());
		rs.closeRecordStore();
		GameDriver game = GameDriver.atTitleMenu(new String[] { AUDIO, "GYKD_TITLE0", "GYKD_TITLE2" });
		// Title records are read at start into GameConfig.shareRecords, with null for an empty
		// slot.
		assertNull(GameConfig.shareRecords[0]);
		assertEquals("12/01 08:30", GameConfig.shareRecords[1].saveTime);
		game.tap(GameDriver.RIGHT);
		game.tap(GameDriver.FIRE);
		assertEquals(2, state(game));
		game.paint();
		// Fire on empty slot 0 stays on the list.
		game.tap(GameDriver.FIRE);
		assertEquals("an empty slot does nothing", 2, state(game));
		// Up from slot 0 wraps to slot 2; two downs then go to 0 and 1.
		game.tap(GameDriver.UP);
		assertEquals(2, GameDriver.getInt(menu(game), "saveSlot"));
		game.tap(GameDriver.DOWN);
		game.tap(GameDriver.DOWN);
		assertEquals(1, GameDriver.getInt(menu(game), "saveSlot"));
		game.tap(GameDriver.SOFT_RIGHT);
		assertEquals(1, state(game));
	}

	@Test
	public void endJourneyEndsTheMidlet() throws Exception {
		GameDriver game = GameDriver.atTitleMenu(STORES);
		// One step left from entry 0 wraps to entry 5, which ends the MIDlet.
		game.tap(GameDriver.LEFT);
		game.tap(GameDriver.FIRE);
		// The emulator MIDlet's destroyed flag is read by reflection.
		java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		assertTrue(destroyed.getBoolean(game.midlet));
	}

	@Test
	public void anInterruptionPausesUntilStar() throws Exception {
		GameDriver game = GameDriver.atTitleMenu(STORES);
		Music.setMuted(false);
		assertNotNull(Music.player);
		// hideNotify stops the music and pauses the menu.
		game.display.hideNotify();
		assertNull("music stopped", Music.player);
		assertTrue((Boolean) GameDriver.get(menu(game), "paused"));
		// showNotify restarts the frame timer, so it is stopped again to keep frames in the test's
		// hands.
		game.display.showNotify();
		game.display.stopTimer();
		game.tap(GameDriver.RIGHT);
		// While paused, arrow keys are ignored and select stays 0.
		assertEquals("keys wait for *", 0, GameDriver.getInt(menu(game), "select"));
		game.paint();
		// STAR is raw code 42, the * key, which resumes.
		game.tap(GameDriver.STAR);
		assertFalse((Boolean) GameDriver.get(menu(game), "paused"));
		game.tap(GameDriver.RIGHT);
		assertEquals(1, GameDriver.getInt(menu(game), "select"));
		Music.stop();
	}
}
