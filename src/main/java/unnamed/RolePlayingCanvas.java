package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The map scene: the hero walks a tile map, talks to people, moves and throws stones, scares
 * squirrels and meets the enemies that roam it. It loads in steps with a progress bar, runs the
 * map's scripts (the same language as the battle's) and saves and loads the game.
 * <p>
 * Map objects are made what their tag says: "hero" marks the start, "stone" and "bigstone" are
 * stones, "squirrel" a squirrel, "enemy(idsA,idsB,stage,escape%)" a roaming enemy; anything else
 * stays as it is (a person, whose collision boxes carry its talk script).
 */
public final class RolePlayingCanvas extends ProgressScene implements Combatant, Animatable {

	/** While set, a lost battle goes back to the map instead of the title. */
	public static boolean skipDefeat;
	/** The stone that is breaking, while it breaks. */
	public static Object activeObject;

	private static final String MAP = "/map/map0.map";
	/** Game data of a save slot, beside its title record GYKD_TITLE + slot. */
	private static final String SAVE_STORE = "GYKD_SAVE";
	/**
	 * loadStep handles steps 0 to 3, and step 4 falls to default.
	 */
	private static final int LOAD_STEPS = 5;

	public TileMap tiles;
	public MapPlayer player;
	/** The map's stones (BreakableStone only). */
	public Vector obstacles = new Vector();
	public boolean enemyChasing;
	public boolean enemiesActive = true;
	public boolean targetingDisabled;
	public Target target;
	/** The story's event marks and script variables, saved with the game. */
	public ExpressionEvaluator events;
	public PlayerStats stats;

	private final Display display;
	private final ShareRecord record;
	private boolean loaded;
	private SpriteSet mapSet;
	private Image[] mapImages;
	private Image[] heroImages;
	private TileLayer actors;
	private DialogView view;
	private TextBox dialogBox;
	/** The battle that starts once the map has faded out. */
	private BattleCanvas battle;
	/** The menu, shops, prompts and the fee store. */
	private GameUI gameUI;
	private int camX;
	private int camY;
	/** Input waits while the map fades in. */
	private boolean fading;
	private boolean paused;

	private int heldKey;
	private int lastTapKey;
	private long lastTapTime;
	private boolean running;
	/** The stone the hero holds (state 3). */
	private BreakableStone held;

	/** Scripts touched by the hero's last move; a contact fires only when it is new. */
	private Vector contacts = new Vector();
	private Vector newContacts;

	private final Vector scriptQueue = new Vector();
	private boolean scriptListOpen;
	private boolean scriptListSkip;
	private final PausableTimer waitTimer = new PausableTimer(0L);
	private final Hashtable scriptCache = new Hashtable();

	/** A new game (record null) or the saved game of the record's slot. */
	public RolePlayingCanvas(ShareRecord record) {
		this.display = Display.getInstance();
		this.record = record;
		this.events = new ExpressionEvaluator();
		try {
			this.view = GameConfig.getShareSprites();
		} catch (IOException e) {
			display.reportError(e, "RolePlayingCanvas()", 1);
		}
	}

	public final int getLoadStepCount() {
		// Once loaded, no steps are left, so the scene is not built again when a battle returns
		// here.
		return loaded ? 0 : LOAD_STEPS;
	}

	public final boolean loadStep(int step) {
		try {
			switch (step) {
			case 0:
				// A quarter of the screen high and 4 pixels in from each side: 240x320 gives
				// 232x80.
				dialogBox = new TextBox(GameConfig.dialogBgColor, display.width - 8, display.height >> 2,
						GameConfig.defaultFont, GameConfig.dialogLineSpacing);
				stats = new PlayerStats();
				stats.loadConfig("/str/config_player.str", this);
				break;
			case 1:
				SpriteSet heroSet = SpriteSet.load("/ant/hero.ant");
				heroImages = loadImages("hero");
				// At (0, 0) until the map's "hero" object places it in filter, so the hero must
				// exist before step 2.
				player = new MapPlayer(heroSet, this, 0, 0);
				player.onHit = this;
				break;
			case 2:
				mapSet = SpriteSet.load("/ant/map.ant");
				mapImages = loadImages("map");
				tiles = TileMap.load(MAP, mapSet, this);
				tiles.bindImages(mapImages);
				// Layer 1 holds the actors. The hero joins it after loading, and the hero's images
				// are set after that.
				actors = tiles.layers[1];
				actors.addObject(player);
				player.setImages(heroImages);
				break;
			case 3:
				if (record != null) {
					// Runs after the map loads, so the saved position replaces the "hero" start
					// position.
					load(record.slot);
				}
				break;
			default:
				// Built after the save is loaded, so the menu holds the loaded bag.
				gameUI = new GameUI(SpriteSet.load("/ant/ui.ant"), loadImages("ui"), this, stats);
				// The menu's notices are drawn at the system box position.
				view.setTextPosition(display.centerX, display.centerY);
				// A snap puts the camera on the hero at once.
				moveCamera(true);
				loaded = true;
				break;
			}
			return true;
		} catch (Throwable t) {
			display.reportError(t, "RolePlayingCanvas.loadResource(" + step + ")", 1);
			return false;
		}
	}

	/** The images of /bin/name/: one per line of its index, .png or .pix. */
	private static Image[] loadImages(String name) throws IOException {
		Image[] images = new Image[FileUtil.countLines("/bin/" + name + "/" + name + ".str")];
		for (int i = 0; i < images.length; i++) {
			Resource r = GameConfig.loadShareResource("/bin/", name + ".bin", i);
			if (r.name.endsWith(".png")) {
				images[i] = Image.createImage(r.data, 0, r.data.length);
			} else if (r.name.endsWith(".pix")) {
				PixelMatrix pix = PixelMatrix.readMatrix(MathUtil.bytesToStream(r.data, 0, r.data.length));
				images[i] = Image.createRGBImage(pix.pixels, pix.width, pix.height, true);
			}
		}
		return images;
	}

	/**
	 * The map fades in and its entry script (the map's label) runs, also when a battle returns
	 * here; the menu listens to purchases again, since the battle took the SMS page over.
	 */
	public final void onLoaded() {
		heldKey = 0;
		player.setState(0, false, false);
		gameUI.attachSmsListener();
		fading = true;
		view.startTransition(2, this);
		// The map's label is its entry script.
		runScript(tiles.label, null);
	}

	public final void paintProgress(Graphics g, int step, int total) {
		view.drawProgressBar(g, step, total, display.width, display.height);
	}

	/**
	 * Turns the objects of the map into what their tags say while the map loads.
	 */
	public final Sprite filter(Sprite obj) {
		String tag = (String) obj.tag;
		Actor actor = (Actor) obj;
		// Set before the tag test, so untagged objects also report to this scene.
		actor.onHit = this;
		if (tag == null) {
			return obj;
		}
		int x = obj.posX;
		int y = obj.posY;
		if (tag.equals("hero")) {
			player.setPosition(x, y);
			// The "hero" object is only a marker and leaves the map.
			return null;
		}
		if (tag.equals("stone") || tag.equals("bigstone")) {
			BreakableStone stone = new BreakableStone(mapSet, actor.animator, this, x, y, tag.equals("stone"));
			obstacles.addElement(stone);
			return stone;
		}
		if (tag.equals("squirrel")) {
			// squirrelAppearChance is a percentage: 30 gives a squirrel on 30 of 100 loads.
			if (!MathUtil.chance(GameConfig.squirrelAppearChance, 100)) {
				return null;
			}
			Squirrel squirrel = new Squirrel(mapSet, this, x, y);
			// The guard area is 80 by 80, starting at (-40, -40).
			squirrel.addGuardArea(-40, -40, 80, 80);
			// It flees out of sight on the side away from the hero: side 0 when the hero is on its
			// left (it runs right), side 1 when the hero is on its right.
			squirrel.queueTarget(x + 60, y, 0);
			squirrel.queueTarget(x + 120, y, 0);
			squirrel.queueTarget(x - 60, y, 1);
			squirrel.queueTarget(x - 120, y, 1);
			return squirrel;
		}
		if (tag.startsWith("enemy(")) {
			MapEnemy enemy = new MapEnemy(mapSet, mapImages, x, y, this, player);
			// The tag is kept, since onObjectTriggered reads the battle's arguments from it.
			enemy.tag = tag;
			return enemy;
		}
		return obj;
	}

	/** Whether the player is busy: a key is held, or a dialog or the menu is open. */
	public final boolean isActive() {
		return heldKey != 0 || dialogBox.isActive() || menuShown();
	}

	/** Whether the menu, a shop, a prompt or the dig prompt is open. */
	private boolean menuShown() {
		return gameUI.menuOpen || gameUI.shopOpen || gameUI.promptOpen || gameUI.digPromptOpen;
	}

	public final void onBlockMoved(BreakableStone stone) {
	}

	/**
	 * A map object fired: an enemy reached the hero and leaves the map for the battle its tag
	 * describes, which starts once the map has faded out; or a thrown stone breaks and drops its
	 * ore.
	 */
	public final void onObjectTriggered(MapSprite obj) {
		if (obj instanceof MapEnemy) {
			// Removed first, so the enemy cannot fire a second time while the map fades.
			actors.removeObject(obj);
			String[] args = GameConfig.extractArgs((String) obj.tag);
			// The fourth argument must be an integer, or parseInt throws.
			battle = new BattleCanvas(this, args[0], args[1], args[2], false, null, null, Integer.parseInt(args[3]), 0,
					stats, 1);
			fading = true;
			// Transition 0 fades the map out; onAnimationEnd then starts the battle. onLoaded
			// fades in with transition 2.
			view.startTransition(0, this);
		} else if (obj instanceof BreakableStone) {
			finishDig();
		}
	}

	/** The stone with the given index in obstacles breaks where it stands. */
	public final void startDig(int target) {
		BreakableStone stone = (BreakableStone) obstacles.elementAt(target);
		stone.setAnimator(AnimSprite.copyOf(mapSet.findSequence("smallstone_break")));
		// The stone hears the end of its own break animation.
		stone.animator.listener = stone;
		activeObject = stone;
	}

	/** What digging finds: the stone's ore. */
	public final void finishDig() {
		stats.inventory.addItem(new Item(GameConfig.rockOreDrop));
		gameUI.showToast("获得" + GameConfig.rockOreDrop);
	}

	/** The purchase's own script has run; nothing else on the map depends on the fees. */
	public final void onPurchased() {
	}

	// ------------------------------------------------------------ frame loop and input

	public final void update() {
		if (!paused) {
			view.update();
			gameUI.tick();
			// Scripts and map objects wait during a fade, a dialog or the menu. The view and the
			// UI still tick, so those go on animating.
			if (!fading && !dialogBox.isActive() && !menuShown()) {
				runScriptQueue();
				tiles.update();
			}
			// The camera keeps following even while the map waits.
			moveCamera(false);
		}
		((Canvas) display).repaint();
		// serviceRepaints blocks until the requested paint is done, so each update is drawn before
		// the next one starts.
		display.serviceRepaints();
	}

	/** The camera follows the hero at cameraFollowSpeed and stays inside the map. */
	private void moveCamera(boolean snap) {
		// The camera is clamped to the map's size minus the screen's, then to 0, so a map smaller
		// than the screen stays at 0. Hero x 500, centre 120, map 640, screen 240 gives min(380,
		// 400) = 380.
		int x = Math.max(Math.min(player.posX - display.centerX, tiles.width - display.width), 0);
		int y = Math.max(Math.min(player.posY - display.centerY, tiles.height - display.height), 0);
		// At least 1, since speed is a divisor.
		int speed = snap ? 1 : Math.max(GameConfig.cameraFollowSpeed, 1);
		// Each frame the camera closes 1/speed of the gap: at speed 4, a gap of 100 moves 25.
		camX += (x - camX) / speed;
		camY += (y - camY) / speed;
		// Integer division alone would stall short of the target: a gap of 3 at speed 4 moves 0,
		// so the camera jumps the rest.
		if (Math.abs(x - camX) < speed) {
			camX = x;
		}
		if (Math.abs(y - camY) < speed) {
			camY = y;
		}
	}

	public final void paint(Graphics g) {
		paintMap(g);
		gameUI.drawAll(g);
		if (!menuShown()) {
			gameUI.drawMenuIcon(g, 0, display.height, 0);
			gameUI.drawMenuIcon(g, display.width, display.height, 1);
		}
		g.setClip(0, 0, display.width, display.height);
		// Anchor 33 is HCENTER | BOTTOM: centred, 4 pixels above the bottom edge.
		dialogBox.paint(g, display.centerX, display.height - 4, 33, null);
		if (fading) {
			view.drawTransitionFrame(g, 0, 0, display.width, display.height);
		}
		if (paused) {
			view.drawBorderedText(g, "按*键继续", display.centerX, display.centerY, GameConfig.defaultFont, 3);
		}
	}

	private void paintMap(Graphics g) {
		tiles.draw(g, mapImages, 0, 0, display.width, display.height, camX, camY, true);
		// Also used for the save thumbnail, which should hold the map without the UI.
		g.setClip(0, 0, display.width, display.height);
	}

	public final void onKeyPressed(int key) {
		if (paused) {
			// Only 32768, the * key named by the pause text, unpauses.
			if (key == 32768) {
				paused = false;
				Music.play();
			}
			return;
		}
		// Set before the fade test, so isActive reports busy even while input is ignored.
		heldKey = key;
		if (fading) {
			return;
		}
		if (dialogBox.isActive()) {
			// Keys 1 (fire) and 131072 both advance the dialog.
			if (key == 1 || key == 131072) {
				dialogBox.update();
			}
		} else if (gameUI.digPromptOpen) {
			gameUI.digKeyPressed(key);
		} else if (gameUI.shopOpen) {
			gameUI.shopKeyPressed(key);
		} else if (gameUI.promptOpen) {
			gameUI.promptKeyPressed(key);
		} else if (gameUI.menuOpen) {
			gameUI.updateKeyTimer();
			gameUI.menuKeyPressed(key);
		} else if (key == 131072) {
			gameUI.menuOpen = true;
			gameUI.setState(9);
		} else if (key == 262144) {
			gameUI.closeMenuOnExit = true;
			gameUI.menuOpen = true;
			gameUI.setState(8);
		} else if (key == 1) {
			fire();
		} else if (isDirection(key)) {
			long now = System.currentTimeMillis();
			// The same direction pressed again within doubleTapWindow ms makes the hero run. Only
			// direction keys update the last tap.
			running = key == lastTapKey && now - lastTapTime <= GameConfig.doubleTapWindow;
			lastTapKey = key;
			lastTapTime = now;
		}
	}

	/** Called every frame while a key is held: the hero walks, or runs after a double tap. */
	public final void onKeyHeld(int key) {
		if (paused || fading || dialogBox.isActive() || menuShown() || !isDirection(key)) {
			return;
		}
		// Key codes 2, 4, 8 and 16 give directions 1 up, 2 down, 4 left and 8 right.
		int dir = key == 2 ? 1 : key == 4 ? 2 : key == 8 ? 4 : 8;
		int speed;
		int detour = GameConfig.heroAutoDetourDistance;
		if (player.state == 3) {
			// A held stone is pushed or pulled along the hero's axis only.
			if (dir != player.direction && dir != opposite(player.direction)) {
				return;
			}
			speed = GameConfig.heroPushSpeed;
			// Without a detour, a pushed stone never slides around corners.
			detour = 0;
		} else {
			// The direction is left alone while holding, so the hero keeps facing the stone.
			player.setDirection(dir);
			player.setState(running ? 2 : 1, false, false);
			speed = running ? GameConfig.getRunStep() : GameConfig.heroWalkSpeed;
		}
		// Collects the scripts touched during this move. Once it is swapped into contacts, a
		// script left out of it fires again the next time it is touched. Outside a move it stays
		// null, so other scripts are not filtered.
		newContacts = new Vector();
		player.collideWith(actors, dir, speed, detour, detour, false, false, false);
		contacts = newContacts;
		newContacts = null;
	}

	public final void onKeyReleased(int key) {
		if (key == heldKey) {
			heldKey = 0;
		}
		gameUI.onKeyReleased();
		// Walking (1) or running (2) returns to standing. A held stone (3) stays held.
		if (isDirection(key) && (player.state == 1 || player.state == 2)) {
			player.setState(0, false, false);
		}
	}

	private static boolean isDirection(int key) {
		return key == 2 || key == 4 || key == 8 || key == 16;
	}

	private static int opposite(int dir) {
		// Any value other than 1, 2 or 4 gives 4.
		return dir == 1 ? 2 : dir == 2 ? 1 : dir == 4 ? 8 : 4;
	}

	/**
	 * Fire throws the held stone, takes a small stone the hero faces inside its control zone, asks
	 * whether to dig at a big one, or talks to whoever stands in front of the hero.
	 */
	private void fire() {
		if (player.state == 3) {
			// A thrown stone flies until its animation ends, then breaks.
			player.releaseBlock();
			player.setState(0, true, true);
			held.flyDirection = player.direction;
			held.flySpeed = GameConfig.stoneFlySpeed;
			held.animator.reset();
			held.animator.listener = held;
			held.triggered = true;
			return;
		}
		// Stones are tried in obstacles order, and a big one in reach stops the search before
		// later stones.
		for (int i = 0; i < obstacles.size(); i++) {
			BreakableStone stone = (BreakableStone) obstacles.elementAt(i);
			if (player.takeBlock(stone)) {
				held = stone;
				player.setState(3, false, false);
				return;
			}
			if (!stone.isSmallStone() && stone.collidesWithPlayer()) {
				// startDig uses this index with obstacles, so the vector must keep its order while
				// the prompt is open.
				gameUI.showDigPrompt(i);
				return;
			}
		}
		// Talk: the collision scripts of what is just in front of the hero run.
		int x = player.posX;
		int y = player.posY;
		int d = player.direction;
		int step = GameConfig.heroWalkSpeed;
		// The hero steps one walk step forward, runs the collision scripts there with this scene
		// as hook, then steps back. newContacts is null here, so talking always fires.
		player.setPosition(x + (d == 4 ? -step : d == 8 ? step : 0), y + (d == 1 ? -step : d == 2 ? step : 0));
		player.checkCollisions(actors, false, false, false, this);
		player.setPosition(x, y);
	}

	public final void onShow() {
		display.resume();
	}

	public final void onHide() {
		display.pause();
	}

	public final void onPause() {
		Music.play();
	}

	/** The app was interrupted: the map waits for * and the music stops. */
	public final void onResume() {
		paused = true;
		heldKey = 0;
		Music.stop();
	}

	public final void onAnimationLoop(AnimSprite sprite) {
	}

	/** The fade has ended: the map goes on, or the battle starts. */
	public final void onAnimationEnd(AnimSprite sprite) {
		// battle is set only when an enemy reaches the hero, so a fade-in ending just resumes the
		// map.
		fading = false;
		if (battle != null) {
			display.setScene(battle);
			// Cleared so a later fade's end does not start the same battle again.
			battle = null;
		}
	}

	// ------------------------------------------------------------ scripts

	/**
	 * Runs a map script: commands "prefix.name(args)[conditions]" separated by ';'. Between
	 * script.openScriptList() and script.closeScriptList() commands are queued and run frame by
	 * frame, where script.wait(ms) pauses the queue and script.break() ends this frame's run.
	 * A script that the hero touches while walking runs once per contact.
	 */
	public final void runScript(Object script, Object host) {
		String s;
		// A blank script does nothing and is not recorded as a contact.
		if (script == null || (s = ((String) script).trim()).length() == 0) {
			return;
		}
		if (newContacts != null) {
			newContacts.addElement(script);
			// contains compares by equals, so two objects with the same script text count as one
			// contact.
			if (contacts.contains(script)) {
				return;
			}
		}
		// A trailing ';' is dropped, so it yields no empty last command.
		if (s.endsWith(";")) {
			s = s.substring(0, s.length() - 1);
		}
		String[] commands = GameConfig.splitSemicolon(s);
		for (int i = 0; i < commands.length; i++) {
			String command = commands[i].trim();
			String name = GameConfig.extractName(command);
			boolean open = false;
			// openScriptList starts a list even when its conditions fail. It also sets skip, and
			// only running the command clears that again, so failed conditions drop every command
			// up to closeScriptList.
			if (command.startsWith("script")) {
				if (name.equals("openScriptList")) {
					scriptListOpen = true;
					scriptListSkip = true;
					open = true;
				} else if (name.equals("closeScriptList")) {
					scriptListOpen = false;
					scriptListSkip = false;
					// closeScriptList never runs as a command.
					continue;
				}
			}
			if (scriptListOpen && !open) {
				if (!scriptListSkip) {
					// A queued command keeps its conditions; runScript checks them when the queue
					// runs it.
					scriptQueue.addElement(new Object[] { command, host });
				}
			} else if (conditionsPass(GameConfig.extractBracketArgs(command))) {
				runCommand(command, name, GameConfig.extractArgs(command), host);
			}
		}
	}

	/** "eventMarked(n)" needs event n set, "!eventMarked(n)" needs it not 1; others fail. */
	private boolean conditionsPass(String[] conditions) {
		for (int i = 0; i < conditions.length; i++) {
			String c = conditions[i].trim();
			if (c.length() == 0) {
				continue;
			}
			// Only the eventMarked forms are known, and any other condition fails the command. A
			// mark of 2 passes both forms: the plain one needs nonzero, the negated one fails only
			// on 1.
			boolean negated = c.startsWith("!eventMarked");
			if (!negated && !c.startsWith("eventMarked")) {
				return false;
			}
			long mark = events.evaluate("event" + GameConfig.extractPipeArgs(c)[0]);
			if (negated ? mark == 1L : mark == 0L) {
				return false;
			}
		}
		return true;
	}

	private void runCommand(String command, String name, String[] args, Object host) {
		if (command.startsWith("dialogBox")) {
			if (name.equals("showDialogBox")) {
				dialogBox.waiting = args[0].equals("type_right");
				dialogBox.setText(args[1]);
				dialogBox.active = false;
				dialogBox.setOpen(true);
				stats.bag.reset();
				// The hero stops walking while the dialog shows.
				player.setState(0, false, false);
			}
		} else if (command.startsWith("script")) {
			if (name.equals("load")) {
				try {
					// Caches the file's lines, so later includes of it do not read the file again.
					scriptCache.put(args[0], FileUtil.readLines("/str/" + args[0] + ".str"));
				} catch (IOException e) {
					display.reportError(e, "RolePlayingCanvas.runScript(" + command + ")", 1);
				}
			} else if (name.equals("include")) {
				// The line number is an expression, so a variable can choose the line.
				int line = (int) events.evaluate(args[1]);
				try {
					String[] cached = (String[]) scriptCache.get(args[0]);
					// The included line runs with the same host. During a move it is also filtered
					// as a contact.
					runScript(cached != null ? cached[line] : FileUtil.readLine("/str/" + args[0] + ".str", line), host);
				} catch (IOException e) {
					display.reportError(e, "RolePlayingCanvas.runScript(" + command + ")", 1);
				}
			} else if (name.equals("openScriptList")) {
				scriptListSkip = false;
			}
		} else if (command.startsWith("game")) {
			if (name.equals("markEvent")) {
				// A mark is the variable "event" + id, set to 1 or 0.
				events.evaluate("event" + args[0] + "=1");
			} else if (name.equals("unmarkEvent")) {
				events.evaluate("event" + args[0] + "=0");
			}
		} else if (command.startsWith("player")) {
			if (name.equals("addGold")) {
				stats.addGold(Integer.parseInt(args[0]));
			} else if (name.equals("setTaskState")) {
				stats.setTaskState(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
			}
		} else if (command.startsWith("user")) {
			if (name.equals("addHP")) {
				// The amount is an expression; a negative value lowers HP.
				stats.setCurrentHp(stats.currentHp + (int) events.evaluate(args[0]));
			}
		} else if (command.startsWith("item")) {
			if (host instanceof Item) {
				runItemCommand((Item) host, name, args);
			}
		} else if (command.startsWith("squirrel")) {
			if (name.equals("guard") && host instanceof Squirrel) {
				((Squirrel) host).scare();
			}
		} else if (command.startsWith("system")) {
			if (name.equals("openShop")) {
				// The shop's stock: item ids separated by '|'.
				Inventory stock = new Inventory();
				// Empty pieces are kept, so "a||b" asks for an item with an empty id.
				String[] ids = MathUtil.split(args[0], "|");
				for (int i = 0; i < ids.length; i++) {
					stock.addItem(new Item(ids[i]));
				}
				gameUI.openShop(stock, true);
			} else if (name.equals("openPrompt")) {
				// Two options, each with the /str/ file and line of its script: (text,file,line,text,file,line).
				gameUI.openPrompt(args[0], "script.include(" + args[1] + "," + args[2] + ")", args[3],
						"script.include(" + args[4] + "," + args[5] + ")");
			} else if (name.equals("markFee")) {
				GameConfig.setFeePaid(Integer.parseInt(args[0]));
			} else if (name.equals("unmarkFee")) {
				GameConfig.setFeeUnpaid(Integer.parseInt(args[0]));
			}
		} else if (command.startsWith("midi")) {
			if (name.equals("play")) {
				Music.stop();
				Music.setResourceName(null);
				// The loop count is an expression.
				Music.setLoopCount((int) events.evaluate(args[1]));
				Music.setResourceName("/mid/" + args[0] + ".mid");
				Music.play();
			} else if (name.equals("stop")) {
				Music.stop();
				Music.setResourceName(null);
			}
		}
	}

	/** The item's stat adjustments, as in battle, and its removal when used up. */
	private void runItemCommand(Item item, String name, String[] args) {
		if (name.equals("remove")) {
			// A level above 1 is used up one step at a time; at 1 the item leaves the inventory.
			if (item.level > 1) {
				item.level--;
			} else {
				stats.inventory.removeItem(item, 1);
			}
			return;
		}
		// Every command but remove needs args[0], evaluated as an expression.
		int value = (int) events.evaluate(args[0]);
		// Each command name sets the field it is paired with here, whatever the name suggests.
		if (name.equals("setHpAdj")) {
			item.attack = value;
		} else if (name.equals("setJiLiAdj")) {
			item.defense = value;
		} else if (name.equals("setJiLiSpeedAdj")) {
			item.speed = value;
		} else if (name.equals("setAtkAdj")) {
			item.setAttackBonus(value);
		} else if (name.equals("setDefAdj")) {
			item.critical = value;
		} else if (name.equals("setFanJiAdj")) {
			item.hitRate = value;
		} else if (name.equals("setZhanYiAdj")) {
			item.maxHp = value;
		} else if (name.equals("setHuiXinAdj")) {
			item.accuracy = value;
		} else if (name.equals("setMingZhongAdj")) {
			item.evasion = value;
		}
	}

	/** Runs the queued commands until a wait or a break; a failing wait or break is skipped. */
	private void runScriptQueue() {
		// The queue waits while a wait runs or a list is still being written.
		if (waitTimer.getRemaining() > 0L || scriptListOpen) {
			return;
		}
		// Stops when a command opens a dialog. update does not call here while the dialog shows,
		// so the rest waits for it to close.
		while (scriptQueue.size() > 0 && !dialogBox.isActive()) {
			Object[] entry = (Object[]) scriptQueue.firstElement();
			// Removed before it runs, so a nested run never repeats it.
			scriptQueue.removeElementAt(0);
			String command = (String) entry[0];
			String name = GameConfig.extractName(command);
			if (command.startsWith("script") && (name.equals("wait") || name.equals("break"))) {
				if (!conditionsPass(GameConfig.extractBracketArgs(command))) {
					continue;
				}
				if (name.equals("wait")) {
					// The duration is an expression in milliseconds.
					waitTimer.duration = events.evaluate(GameConfig.extractArgs(command)[0]);
					waitTimer.start();
					waitTimer.pause();
				}
				// Both wait and break end this frame's run; after a break the queue goes on next
				// frame.
				return;
			}
			// Runs through runScript, which checks the conditions. A queued openScriptList can
			// start a new list there.
			runScript(command, entry[1]);
		}
	}

	// ------------------------------------------------------------ saving and loading

	/**
	 * Saves to slot 0..2: the title record GYKD_TITLE + slot (a 40x40 picture of the map, the save
	 * time and its text, the map's name and the hero's level), and the game data in GYKD_SAVE +
	 * slot.
	 */
	public final void saveGame(int slot) {
		try {
			Image shot = Image.createImage(display.width, display.height);
			paintMap(shot.getGraphics());
			int[] screen = new int[display.width * display.height];
			shot.getRGB(screen, 0, display.width, 0, 0, display.width, display.height);
			int[] thumbnail = new int[40 * 40];
			for (int i = 0; i < thumbnail.length; i++) {
				// Nearest-pixel sampling. On 240x320, i = 41 is row 1 * 320 / 40 = 8 and column 1
				// * 240 / 40 = 6, so screen index 8 * 240 + 6.
				thumbnail[i] = screen[(i / 40) * display.height / 40 * display.width + (i % 40) * display.width / 40];
			}
			long time = System.currentTimeMillis();
			String timeText = timeText(time);
			String place = String.valueOf(tiles.label);
			String detail = "Lv" + stats.level;

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The count comes first, so a reader knows 1600 ints follow.
			out.writeInt(thumbnail.length);
			for (int i = 0; i < thumbnail.length; i++) {
				out.writeInt(thumbnail[i]);
			}
			out.writeLong(time);
			out.writeUTF(timeText);
			out.writeUTF(place);
			out.writeUTF(detail);
			writeRecord("GYKD_TITLE" + slot, bytes.toByteArray());
			writeRecord(SAVE_STORE + slot, saveData());
			// Keeps the slot list in memory in step with the stores.
			GameConfig.shareRecords[slot] = new ShareRecord(slot, thumbnail, time, timeText, place, detail);
		} catch (Exception e) {
			display.reportError(e, "RolePlayingCanvas.saveGame(" + slot + ")", 1);
		}
	}

	/** "MM/DD hh:mm" */
	private static String timeText(long time) {
		Calendar c = Calendar.getInstance();
		c.setTime(new java.util.Date(time));
		// Calendar months count from 0.
		return two(c.get(Calendar.MONTH) + 1) + "/" + two(c.get(Calendar.DAY_OF_MONTH)) + " "
				+ two(c.get(Calendar.HOUR_OF_DAY)) + ":" + two(c.get(Calendar.MINUTE));
	}

	private static String two(int n) {
		return n < 10 ? "0" + n : String.valueOf(n);
	}

	private static void writeRecord(String store, byte[] data) throws Exception {
		try {
			// Each store is deleted first, so it holds one record, which gets id 1, the id load
			// reads.
			RecordStore.deleteRecordStore(store);
		} catch (Exception e) {
			// there was no such store
		}
		RecordStore rs = RecordStore.openRecordStore(store, true);
		try {
			rs.addRecord(data, 0, data.length);
		} finally {
			rs.closeRecordStore();
		}
	}

	/** Position, stats, meridians, skill keys, side tasks, equipment, bag and event marks. */
	private byte[] saveData() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The field order must match load exactly.
		out.writeInt(player.posX);
		out.writeInt(player.posY);
		out.writeInt(player.direction);
		out.writeInt(stats.level);
		out.writeInt(stats.exp);
		out.writeInt(stats.gold);
		out.writeInt(stats.currentHp);
		out.writeInt(stats.cultivation);
		// The number of flags comes from meridianText's shape, so changing that text changes the
		// save layout.
		for (int i = 0; i < stats.meridianText.length; i++) {
			for (int j = 0; j < stats.meridianText[i].length; j++) {
				out.writeBoolean(stats.isMeridianOpen(i, j));
			}
		}
		// Raw bytes with no length. load reads them into arrays of the same length, so the sizes
		// must not change between saving and loading.
		out.write(stats.equipSlots);
		out.write(stats.taskStates);
		Item[] equipped = { stats.weapon, stats.armor, stats.shoes, stats.helmet };
		for (int i = 0; i < equipped.length; i++) {
			// In the order weapon, armor, shoes, helmet. Each slot needs an item.
			out.writeUTF(equipped[i].id);
		}
		Vector items = new Vector();
		// Buckets 0 to 4 are saved as one list.
		for (int type = 0; type < 5; type++) {
			Vector bucket = stats.inventory.getBucket(type);
			for (int i = 0; i < bucket.size(); i++) {
				items.addElement(bucket.elementAt(i));
			}
		}
		out.writeInt(items.size());
		for (int i = 0; i < items.size(); i++) {
			Item item = (Item) items.elementAt(i);
			out.writeUTF(item.id);
			out.writeInt(item.level);
		}
		String[] keys = events.keys();
		out.writeInt(keys.length);
		for (int i = 0; i < keys.length; i++) {
			out.writeUTF(keys[i]);
			out.writeLong(events.evaluate(keys[i]));
		}
		return bytes.toByteArray();
	}

	/** Restores the game data of a slot over the new game that loadConfig set up. */
	private void load(int slot) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(SAVE_STORE + slot, true);
		byte[] data;
		try {
			data = rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
		DataInputStream in = MathUtil.bytesToStream(data, 0, data.length);
		player.setPosition(in.readInt(), in.readInt());
		player.setDirection(in.readInt());
		stats.setLevel(in.readInt());
		stats.exp = in.readInt();
		stats.setGold(in.readInt());
		// Read here but applied last, after the level, meridians and equipment are back.
		int hp = in.readInt();
		stats.cultivation = in.readInt();
		for (int i = 0; i < stats.meridianText.length; i++) {
			for (int j = 0; j < stats.meridianText[i].length; j++) {
				stats.setMeridianOpen(i, j, in.readBoolean());
			}
		}
		// Runs after the meridian flags are restored.
		stats.refreshStats();
		in.readFully(stats.equipSlots);
		in.readFully(stats.taskStates);
		stats.equipWeapon(new Item(in.readUTF()), this);
		stats.equipArmor(new Item(in.readUTF()), this);
		stats.equipShoes(new Item(in.readUTF()), this);
		stats.equipHelmet(new Item(in.readUTF()), this);
		// Replaces the starting items that loadConfig gave.
		stats.inventory = new Inventory();
		for (int n = in.readInt(); n > 0; n--) {
			stats.inventory.addItem(new Item(in.readUTF(), in.readInt()));
		}
		for (int n = in.readInt(); n > 0; n--) {
			// Each saved mark or variable is restored as a "key=value" assignment.
			events.evaluate(in.readUTF() + "=" + in.readLong());
		}
		stats.setCurrentHp(hp);
	}
}
