/*
 * MIDlet entry point: creates the Display, loads game configuration, sets the SoundMenuScreen as
 * the first scene and starts the display, then forwards start, pause and destroy calls to it.
 */
package cyrotor.gykd.system;

import javax.microedition.midlet.MIDlet;

import unnamed.Display;
import unnamed.GameConfig;
import unnamed.SoundMenuScreen;

public final class Startup extends MIDlet {
	
	private Display view;
	
	public Startup() {
		view = Display.create(this, 240, 320, -6, -7);
		view.frameDelay = 0;
		view.autoRepaint = true;
		Runtime.getRuntime();
		// 读取配置
		try {
			GameConfig.loadConfig();
		} catch (Throwable error) {
			// A configuration failure is only reported, and startup still goes on to the first
			// screen.
			view.reportError(error, "Startup()", 1);
		}
		// 进入首个屏幕
		view.setScene(new SoundMenuScreen());
		view.init();
		view.resume();
	}
	
	public final void startApp() {
		view.resume();
	}
	
	public final void pauseApp() {
		view.pause();
	}
	
	public final void destroyApp(boolean unconditional) {
		view.destroy();
	}
}
