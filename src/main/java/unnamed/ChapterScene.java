package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The loading scene between screens. It builds the next scene in its one load step and hands over
 * to it when loading ends: after the sound prompt it applies the music choice and opens the title
 * with the opening CG; a chapter target or a save record (new game or loaded game) leads back to
 * the title for now.
 */
public final class ChapterScene extends ProgressScene {

	private final Display display;
	/** Set only after the sound prompt: the title then starts with the opening CG. */
	private final boolean playIntro;
	private final boolean mute;
	private ProgressScene next;

	/** After the sound prompt; mute is the player's choice (true = music off). */
	public ChapterScene(boolean mute) {
		this.display = Display.getInstance();
		this.playIntro = true;
		this.mute = mute;
	}

	/** Back to the title, e.g. after a defeat or when leaving the game. */
	public ChapterScene(int target) {
		this.display = Display.getInstance();
		this.playIntro = false;
		this.mute = false;
	}

	/** A new game (record null) or a loaded save. */
	public ChapterScene(ShareRecord record, boolean opening) {
		this.display = Display.getInstance();
		this.playIntro = false;
		this.mute = false;
	}

	public final int getState() {
		return 1;
	}

	public final boolean handleKey(int step) {
		if (playIntro) {
			Music.setEnabled(mute);
		}
		next = new MenuCanvas(playIntro);
		return true;
	}

	public final void onExit() {
		display.setScene(next);
	}

	public final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, display.width, display.height);
	}
}
