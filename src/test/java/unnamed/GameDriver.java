package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import cyrotor.gykd.system.Startup;

/**
 * Starts the game as the emulator does and then drives its frame loop by hand, one frame per call,
 * so tests do not depend on timing. Keys are sent as the device's raw codes.
 */
final class GameDriver {

	/**
	 * The device's raw key codes for the arrows, FIRE and the soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int STAR = 42;

	final Startup midlet;
	final Display display;

	private GameDriver() throws Exception {
		midlet = new Startup();
		display = Display.getInstance();
		// Let the emulator deliver showNotify, then stop the frame thread and take over.
		Thread.sleep(300);
		display.stopTimer();
		Thread.sleep(150);
	}

	/** Starts the game with the given record stores removed first. */
	static GameDriver start(String[] storesToClear) throws Exception {
		for (int i = 0; i < storesToClear.length; i++) {
			try {
				// Deleting a store that does not exist throws, and that case is expected.
				RecordStore.deleteRecordStore(storesToClear[i]);
			} catch (Exception e) {
				// the store did not exist
			}
		}
		return new GameDriver();
	}

	void frames(int n) {
		for (int i = 0; i < n; i++) {
			display.frame();
		}
	}

	/** Runs frames until the current scene is of the given class (and loaded), at most max frames. */
	ProgressScene until(Class<?> sceneClass, int max) {
		for (int i = 0; i < max; i++) {
			display.frame();
			// The scene is checked after each frame. A scene still loading does not count.
			if (sceneClass.isInstance(display.scene) && !loading()) {
				return display.scene;
			}
		}
		throw new AssertionError("no " + sceneClass.getName() + " after " + max + " frames, scene " + display.scene);
	}

	boolean loading() {
		return (Boolean) get(display, "loading");
	}

	void tap(int keyCode) {
		// Press and release happen with no frame between them, so no held repeat is sent.
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
	}

	/** Holds the key down for the given number of frames. */
	void hold(int keyCode, int frameCount) {
		display.keyPressed(keyCode);
		// The key stays down for frameCount frames, so each of those frames sees it held.
		frames(frameCount);
		display.keyReleased(keyCode);
	}

	Image paint() {
		Image screen = Image.createImage(display.width, display.height);
		display.paint(screen.getGraphics());
		return screen;
	}

	static Object get(Object owner, String name) {
		try {
			// getDeclaredField looks only at the runtime class, so a field declared in a
			// superclass is not found.
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object owner, String name, Object value) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(owner, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static int getInt(Object owner, String name) {
		// Number also covers fields of type byte, short and long.
		return ((Number) get(owner, name)).intValue();
	}

	/** Title menu (state 1) of a fresh game, music switched off at the sound prompt. */
	static GameDriver atTitleMenu(String[] storesToClear) throws Exception {
		GameDriver game = start(storesToClear);
		game.until(SoundMenuScreen.class, 5);
		game.tap(SOFT_RIGHT);
		MenuCanvas menu = (MenuCanvas) game.until(MenuCanvas.class, 200);
		game.tap(SOFT_RIGHT);
		// 70 frames covers the 66-frame title animation.
		game.frames(70);
		if (getInt(menu, "state") != 1) {
			throw new AssertionError("title menu not reached");
		}
		return game;
	}
}
