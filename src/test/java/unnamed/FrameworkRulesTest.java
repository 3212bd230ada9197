/*
 * Checks framework rules with the game started through GameDriver. These are which bit each raw
 * key becomes, the order in which Display drives a scene's load steps and callbacks, text-file
 * reading, MathUtil's string helpers, ExpressionEvaluator and SpriteSet playback. RecordingScene
 * appends one word per callback to a single buffer, so the scene tests assert the exact order of
 * calls, not just that they happened.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rules the front screens rest on: key bits, the load-step protocol, text files, splitting and
 * wrapping, expressions and animation bundles.
 */
@RunWith(EmulatorRunner.class)
public class FrameworkRulesTest {

	/** A scene that writes down what the display asks of it. */
	static final class RecordingScene extends ProgressScene {
		/**
		 * Cleared with setLength(0) when a test wants only what follows.
		 */
		final StringBuffer log = new StringBuffer();
		private final int steps;
		/**
		 * Step whose loadStep throws; -1 matches no step, since steps count from 0.
		 */
		int failingStep = -1;

		RecordingScene(int steps) {
			this.steps = steps;
		}

		public int getLoadStepCount() {
			log.append("count ");
			return steps;
		}

		public boolean loadStep(int step) {
			log.append("step" + step + " ");
			if (step == failingStep) {
				throw new IllegalStateException("step " + step);
			}
			return true;
		}

		public void onEnter() {
			log.append("enter ");
		}

		public void onLoaded() {
			log.append("exit ");
		}

		public void update() {
			log.append("tick ");
		}

		public void onKeyPressed(int key) {
			log.append("key" + key + " ");
		}

		public void onKeyHeld(int key) {
			log.append("held" + key + " ");
		}

		public void paint(Graphics g) {
			log.append("paint ");
		}

		public void paintProgress(Graphics g, int step, int total) {
			log.append("progress" + step + "/" + total + " ");
		}
	}

	@Test
	public void rawKeysReachTheSceneAsBits() throws Exception {
		GameDriver game = GameDriver.start(new String[0]);
		RecordingScene scene = new RecordingScene(0);
		game.display.setScene(scene);
		game.frames(1);
		// The first frame enters the scene; its log is dropped so only key callbacks remain.
		scene.log.setLength(0);
		int[] raw = { GameDriver.FIRE, GameDriver.UP, GameDriver.DOWN, GameDriver.LEFT, GameDriver.RIGHT, '0', '5', '9',
				'*', '#', GameDriver.SOFT_LEFT, GameDriver.SOFT_RIGHT, 'a' };
		for (int i = 0; i < raw.length; i++) {
			game.tap(raw[i]);
		}
		// One bit per key: fire 1, up 2, down 4, left 8, right 16. '0', '5' and '9' give 32, 1024
		// and 16384; * gives 32768 and # 65536. The soft keys give 131072 and 262144, and an
		// unmapped 'a' still arrives as 0.
		assertEquals("key1 key2 key4 key8 key16 key32 key1024 key16384 key32768 key65536 key131072 key262144 key0 ",
				scene.log.toString());
		scene.log.setLength(0);
		game.hold(GameDriver.DOWN, 2);
		game.frames(1);
		// The press is delivered at once. Each of the two held frames calls onKeyHeld before
		// update, and the frame after release only ticks.
		assertEquals("a held key repeats once per frame until released", "key4 held4 tick held4 tick tick ",
				scene.log.toString());
	}

	@Test
	public void aSceneLoadsOneStepPerFrameBeforeItTicks() throws Exception {
		GameDriver game = GameDriver.start(new String[0]);
		RecordingScene scene = new RecordingScene(3);
		game.display.setScene(scene);
		game.frames(1);
		game.paint();
		game.tap(GameDriver.FIRE);
		game.frames(1);
		game.paint();
		game.frames(2);
		game.paint();
		game.frames(1);
		// The first frame enters and counts. Paint during loading gives progress with the steps
		// done so far, and the FIRE tap while loading is not delivered. Each later frame runs one
		// step, and the frame of the last step calls onLoaded without a tick. Only after that does
		// paint reach paint and a frame reach update.
		assertEquals("enter count progress0/3 step0 progress1/3 step1 step2 exit paint tick ", scene.log.toString());

		RecordingScene empty = new RecordingScene(0);
		game.display.setScene(empty);
		game.frames(1);
		game.paint();
		// With zero steps, entering, counting and onLoaded happen in one frame.
		assertEquals("a scene without steps is never asked for progress", "enter count exit paint ",
				empty.log.toString());

		RecordingScene failing = new RecordingScene(2);
		failing.failingStep = 0;
		game.display.setScene(failing);
		game.frames(4);
		// Over four frames: enter and count; step 0 throws and is not retried; step 1 and
		// onLoaded; then a tick.
		assertEquals("a failing step is not repeated", "enter count step0 step1 exit tick ", failing.log.toString());
	}

	@Test
	public void textFilesDropMarksAndBlankLines() throws Exception {
		String[] lines = FileUtil.readLines("/test/lines.str");
		assertArrayEquals(new String[] { "第一行", "第二行|二", "third" }, lines);
		assertEquals(3, FileUtil.countLines("/test/lines.str"));
		// readLine counts from 0 over the kept lines.
		assertEquals("third", FileUtil.readLine("/test/lines.str", 2));
		try {
			// A missing resource raises IOException.
			FileUtil.readLines("/test/missing.str");
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void splitKeepsEmptyPiecesAndWrapBreaksLines() {
		// Splitting an empty string gives one empty piece, not none.
		assertArrayEquals(new String[] { "" }, MathUtil.split("", ","));
		// Empty pieces between and after separators are kept.
		assertArrayEquals(new String[] { "a", "", "b", "" }, MathUtil.split("a,,b,", ","));
		// A multi-character separator splits as one unit.
		assertArrayEquals(new String[] { "1,2,3,4,up", "5,6,7,8,keep" }, MathUtil.split("1,2,3,4,up},{5,6,7,8,keep", "},{"));
		// Turns the two characters backslash and n into a newline.
		assertEquals("a\nb\nc", MathUtil.replace("a\\nb\\nc", "\\n", "\n"));

		javax.microedition.lcdui.Font font = Display.defaultFont;
		int w = font.charWidth('字');
		// The width fits two glyphs, so five wrap as 2, 2, 1. The newline ends that line, and the
		// blank line after it survives as an empty string.
		String[] lines = MathUtil.wrapText("字字字字字\n\n字", w * 2, font);
		assertArrayEquals(new String[] { "字字", "字字", "字", "", "字" }, lines);
		assertEquals(3, MathUtil.digitCount(305));
		// Zero has one digit.
		assertEquals(1, MathUtil.digitCount(0));
	}

	@Test
	public void expressionsAssignReadAndKeepPrecedence() {
		ExpressionEvaluator e = new ExpressionEvaluator();
		// An unknown name reads as 0.
		assertEquals(0, e.evaluate("event808"));
		// Assignment returns the assigned value.
		assertEquals(5, e.evaluate("lv=5"));
		assertEquals(240, e.evaluate("screen.width = 240"));
		assertEquals(100 + 5 * 20, e.evaluate("100+lv*20"));
		// -(5 + 1) * 5 = -30.
		assertEquals(-30, e.evaluate("-(lv+1)*5"));
		// Integer division: 240 / 2 - 5 / 2 - 1 = 120 - 2 - 1 = 117.
		assertEquals(120 - 3, e.evaluate("screen.width/2-lv/2-1"));
		// atk was unset, so 0 + 7.
		assertEquals(7, e.evaluate("atk=atk+7"));
		// Three names hold values: lv, screen.width and atk; reading event808 added none.
		assertEquals(3, e.keys().length);
		try {
			// A trailing operator is rejected.
			e.evaluate("lv*");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	/** Counts the two callbacks of a sequence. */
	static final class Listener implements Animatable {
		int loops;
		int ends;

		public void onAnimationLoop(AnimSprite sprite) {
			loops++;
		}

		public void onAnimationEnd(AnimSprite sprite) {
			ends++;
		}
	}

	@Test
	public void animationBundlesPlayTheirSequences() throws Exception {
		SpriteSet set = SpriteSet.load("/ant/share.ant");
		AnimSprite fade = AnimSprite.copyOf(set.findSequence("淡出1"));
		assertEquals(6, fade.states.length);
		Listener listener = new Listener();
		fade.listener = listener;
		fade.setPlayCount(1);
		for (int i = 0; i < 11; i++) {
			fade.nextFrame();
		}
		assertEquals(0, listener.loops);
		// The twelfth call completes the six states; with a play count of 1, it reports one loop
		// and the end together.
		fade.nextFrame();
		assertEquals(1, listener.loops);
		assertEquals(1, listener.ends);
		assertTrue(fade.isFinished());
		assertTrue("the last frame is held", fade.currentFrame() == fade.states[5]);
		// A finished sequence reports nothing more.
		fade.nextFrame();
		assertEquals(1, listener.loops);

		AnimSprite cursor = set.findSequence("箭头");
		cursor.listener = listener;
		for (int i = 0; i < 20; i++) {
			cursor.nextFrame();
		}
		// The listener already held one loop from the fade, so the cursor reported two cycles in
		// 20 calls.
		assertEquals("an endless sequence reports each cycle", 3, listener.loops);
		assertFalse(cursor.isFinished());
		assertNotNull(set.findSequence("进度条亮").currentFrame().getSprite());
		try {
			// A malformed bundle raises IllegalArgumentException, and a missing one raises
			// IOException.
			SpriteSet.load("/test/bad.ant");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			SpriteSet.load("/ant/missing.ant");
			fail();
		} catch (IOException expected) {
		}
	}
}
