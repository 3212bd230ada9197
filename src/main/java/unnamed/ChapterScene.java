package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The loading scene between screens. It builds the next scene in its one load step and hands over
 * to it when loading ends: after the sound prompt it applies the music choice and opens the title
 * with the opening CG; a chapter target leads back to the title; a save record, or none for a new
 * game, leads to the map, except that a new game from the title opens with the tutorial battle.
 */
public final class ChapterScene extends ProgressScene {

	private final Display display;
	/** Set only after the sound prompt: the title then starts with the opening CG. */
	private final boolean playIntro;
	private final boolean mute;
	/** Set for a new or loaded game. */
	private final boolean toMap;
	/** A new game from the title, which starts with the tutorial battle. */
	private final boolean opening;
	private final ShareRecord record;
	private ProgressScene next;

	/** After the sound prompt; mute is the player's choice (true = music off). */
	public ChapterScene(boolean mute) {
		this.display = Display.getInstance();
		this.playIntro = true;
		this.mute = mute;
		this.toMap = false;
		this.opening = false;
		this.record = null;
	}

	/** Back to the title, e.g. after a defeat or when leaving the game. */
	public ChapterScene(int target) {
		this.display = Display.getInstance();
		this.playIntro = false;
		this.mute = false;
		this.toMap = false;
		this.opening = false;
		this.record = null;
	}

	/** A new game (record null) or a loaded save. */
	public ChapterScene(ShareRecord record, boolean opening) {
		this.display = Display.getInstance();
		this.playIntro = false;
		this.mute = false;
		this.toMap = true;
		this.opening = opening;
		this.record = record;
	}

	/**
	 * One step: the next scene is built within a single frame.
	 */
	public final int getLoadStepCount() {
		return 1;
	}

	public final boolean loadStep(int step) {
		if (playIntro) {
			// Only the sound prompt sets muting; other routes keep the current setting.
			Music.setMuted(mute);
		}
		if (opening) {
			// The tutorial battle has no map to return to; the map only lends the hero's
			// equipment scripts their host.
			PlayerStats stats = new PlayerStats();
			try {
				stats.loadConfig("/str/config_player.str", new RolePlayingCanvas(null));
			} catch (IOException e) {
				// A failed config load is reported, and the battle still starts with the stats as
				// constructed.
				display.reportError(e, "ChapterScene.loadStep()", 1);
			}
			next = new BattleCanvas(null, "0", "-1", "yewai", true, null, null, 0, 0, stats, 1);
		} else {
			// The cast gives both branches of the conditional one type.
			next = toMap ? (ProgressScene) new RolePlayingCanvas(record) : new MenuCanvas(playIntro);
		}
		return true;
	}

	public final void onLoaded() {
		// setScene only queues next; Display switches to it on a later frame and loads it there.
		display.setScene(next);
	}

	public final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, display.width, display.height);
	}
}
