/*
 * Loads game tuning values, text tables, crafting recipes, shared sprite images, save-slot headers
 * and purchase flags into static fields that the rest of the game reads directly. loadConfig must
 * run first. It parses a key/value table and several line-based files, then ends by reading save
 * headers and purchase flags from record stores, and the fee methods depend on that last step.
 * Shared images load lazily on the first getShareSprites call and are then cached. Purchase flags
 * are held as expression-evaluator variables and written back to the record store on every change.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameConfig {
	
	// ------------------------------------------------------------
	// 存档标题记录
	public final static ShareRecord[] shareRecords = new ShareRecord[3];

	/**
	 * Returned by the extract helpers whenever no arguments are present, so the same shared
	 * instance can come back from many calls.
	 */
	private static final String[] EMPTY_STRINGS = new String[0];
	
	/**
	 * 默认字体
	 */
	public static Font defaultFont = Display.defaultFont;
	
	// ------------------------------------------------------------
	private static Image[] shareImages;
	private static DialogView shareSprites;
	
	/**
	 * 共享资源图片加载
	 */
	public static void loadShareImages() throws IOException {
		// Once shareSprites is set, repeated calls do no I/O.
		if (shareSprites == null) {
			if (shareImages == null) {
				// One resource per line of the share list file; each line names an entry resolved
				// by loadShareResource, which may follow a '#' reference into another bin.
				final Resource[] r = new Resource[FileUtil.countLines("/bin/share/share.str")];
				for (int i = 0; i < r.length; i++) {
					r[i] = loadShareResource("/bin/", "share.bin", i);
				}
				shareImages = new Image[r.length];
				for (int i = 0; i < shareImages.length; i++) {
					// Only .png and .pix entries become images; any other name leaves its slot
					// null, so indexes still line up with the list file.
					if (r[i].name.endsWith(".png")) {
						shareImages[i] = Image.createImage(r[i].data, 0, r[i].data.length);
					}
					else if (r[i].name.endsWith(".pix")) {
						// A .pix entry is decoded into a pixel matrix, and createRGBImage is told
						// to keep its alpha channel.
						PixelMatrix pix = PixelMatrix.readMatrix(MathUtil.bytesToStream(r[i].data, 0, r[i].data.length));
						shareImages[i] = Image.createRGBImage(pix.pixels, pix.width, pix.height, true);
					}
				}
			}
			// Built last, so a failure here leaves shareSprites null and the next call retries.
			shareSprites = new DialogView(shareImages, SpriteSet.load("/ant/share.ant"));
		}
	}
	
	/**
	 * 共享资源
	 */
	public static DialogView getShareSprites() throws IOException {
		if (shareSprites == null) {
			loadShareImages();
		}
		return shareSprites;
	}
	
	// ------------------------------------------------------------
	public static int parseDirection(String name) {
		if (name.equals("up")) {
			return 1;
		}
		if (name.equals("down")) {
			return 2;
		}
		if (name.equals("left")) {
			return 4;
		}
		if (name.equals("right")) {
			return 8;
		}
		if (name.equals("keep")) {
			return -1;
		}
		throw new IllegalArgumentException();
	}
	
	public static int cameraFollowSpeed;
	public static int dialogBgColor;
	public static int dialogLineSpacing;
	public static int dialogScrollSpeed;
	/**
	 * Fixed colours in 0xRRGGBB form, not read from the config file.
	 */
	public static final int[] palette = {0xFFFFFF, 0x22D903, 0x419FFF, 0xFF3FC7, 0xFD9C03};

	/**
	 * npc配置
	 */
	public static int npcCount;
	public static int npcMinMoveDistance;
	public static int npcMaxMoveDistance;
	public static int npcMinStandTime;
	public static int npcMaxStandTime;

	public static int doubleTapWindow;
	public static int warpDelay;
	public static int screenBorderColor;
	public static int screenBorderFadeSpeed;

	/**
	 * 系统框
	 */
	public static int systemBoxMinVMargin;
	public static int systemBoxMaxVMargin;
	public static int systemBoxMaxHMargin;
	public static int systemBoxBgColor;

	/**
	 * 主角移动速度
	 */
	public static int heroWalkSpeed;
	public static int heroRunSpeed;
	public static int heroPushSpeed;
	public static int heroCarrySpeed;
	public static int heroAutoDetourDistance;
	public static int stoneFlySpeed;

	// 获取跑步步数
	public static int getRunStep() {
		return heroRunSpeed + 3;
	}

	public static int birdFlySpeed;
	public static int squirrelFleeSpeed;
	public static int squirrelAppearChance;

	/**
	 * 战斗
	 */
	public static int battleCameraMaxSpeed;
	public static int hpGhostFadeSpeed;

	public static int hpMaxDigits;
	public static int battleNumberMaxHSpeed2;
	public static int battleNumberMaxHSpeed;
	public static int battleNumberVSpeed;
	public static int battleNumberVAccel;
	public static int damageNumberGap;
	public static int critNumberGap;
	public static int healNumberGap;

	/**
	 * 技能图标
	 */
	public static int skillIconGap;
	public static int skillQueueLength;

	/**
	 * 石头控制区域
	 */
	public static int[][] smallRockControlZones;
	public static int[][] bigRockControlZones;

	// ------------------------------------------------------------
	public static String systemBoxX;
	public static String systemBoxY;
	public static String heroBattleX;
	public static String heroBattleY;
	public static String enemy1BattleX;
	public static String enemy1BattleY;
	public static String enemy2BattleX;
	public static String enemy2BattleY;
	public static String keyHintX;
	public static String keyHintY;
	public static String heroStatX;
	public static String heroStatY;
	public static String enemy1StatX;
	public static String enemy1StatY;
	public static String enemy2StatX;
	public static String enemy2StatY;
	public static String leftStatX;
	public static String leftStatY;
	public static String rightStatX;
	public static String rightStatY;
	public static String hitterHpBarX;
	public static String hitterHpBarY;
	public static String skillIconX;
	public static String skillIconY;

	public static String helpText;
	public static String aboutText;

	// ------------------------------------------------------------
	public static String[] tipsInLoading;
	public static String[] tips;
	public static String[] gotoFeeTexts;
	public static String[] feeMenuItems;
	public static String[] feeMenuExtra;
	public static String[] feeTexts;
	public static String[][] configItems;
	public static String[][] assembleItems;
	public static String[][] mainTasks;
	public static String[][] sideTasks;
	public static String lottery;
	public static String rockOreDrop;
	public static Trade[] strengthenItems;
	public static Trade[] otherItems;
	public static String[] skillNames;

	/**
	 * Holds purchase flags as variables named "fee" plus an index; it stays null until loadConfig
	 * reaches loadFeeSymbols, so the fee methods need loadConfig to have run first.
	 */
	private static ExpressionEvaluator feeSymbols;
	/**
	 * 地图名称的标记符
	 */
	public static String mapNameMarker;
	// ------------------------------------------------------------

	public static void loadConfig() throws IOException {
	    String[] tmp1;
		// Progress counter, printed on failure to show which block was reached.
		int dd = 0;
		try {
			PropertyTable t = new PropertyTable("/str/config_game.str");
			dd++;
			doubleTapWindow = Integer.parseInt(t.get("双击按键"));
			warpDelay = Integer.parseInt(t.get("扭曲延迟"));
			// 以下单独解析的项只校验格式，数值不保存
			Integer.parseInt(t.get("白天时间"));
			Integer.parseInt(t.get("晚上时间"));
			cameraFollowSpeed = Integer.parseInt(t.get("镜头跟随速度"));
			screenBorderColor = Integer.parseInt(t.get("屏幕黑边颜色"));
			screenBorderFadeSpeed = Integer.parseInt(t.get("屏幕黑边渐变速度"));
			Integer.parseInt(t.get("面板背景色"));
			Integer.parseInt(t.get("面板边框色"));
			Integer.parseInt(t.get("容器背景色"));

			systemBoxMinVMargin = Integer.parseInt(t.get("系统框最小上下边距"));
			systemBoxMaxVMargin = Integer.parseInt(t.get("系统框最大上下边距"));
			Integer.parseInt(t.get("系统框最小左右边距"));
			systemBoxMaxHMargin = Integer.parseInt(t.get("系统框最大左右边距"));
			systemBoxBgColor = Integer.parseInt(t.get("系统框背景色"));

			dialogBgColor = Integer.parseInt(t.get("对话框背景色"));
			dialogLineSpacing = Integer.parseInt(t.get("对话框文字行间距"));
			dialogScrollSpeed = Integer.parseInt(t.get("对话框文字滚动速度"));

			heroWalkSpeed = Integer.parseInt(t.get("主角走路速度"));
			heroRunSpeed = Integer.parseInt(t.get("主角跑步速度"));
			heroPushSpeed = Integer.parseInt(t.get("主角推重物移动速度"));
			heroCarrySpeed = Integer.parseInt(t.get("主角举东西移动速度"));
			heroAutoDetourDistance = Integer.parseInt(t.get("主角自动绕路距离"));
			stoneFlySpeed = Integer.parseInt(t.get("主角扔出的石头飞行速度"));

			npcCount = Integer.parseInt(t.get("NPC数量"));
			npcMinMoveDistance = Integer.parseInt(t.get("NPC最小移动距离"));
			npcMaxMoveDistance = Integer.parseInt(t.get("NPC最大移动距离"));
			npcMinStandTime = Integer.parseInt(t.get("NPC最短站立时间"));
			npcMaxStandTime = Integer.parseInt(t.get("NPC最长站立时间"));
			birdFlySpeed = Integer.parseInt(t.get("小鸟飞行速度"));

			// ---------------------------------------
			squirrelFleeSpeed = Integer.parseInt(t.get("松鼠逃跑速度"));
			squirrelAppearChance = Integer.parseInt(t.get("松鼠出现概率"));
			// ---------------------------------------
			Integer.parseInt(t.get("战地摄像机最大角度"));
			Integer.parseInt(t.get("战地摄像机仰角修正系数"));
			battleCameraMaxSpeed = Integer.parseInt(t.get("战地摄像机最大移动速度"));
			Integer.parseInt(t.get("敌人种类"));
			hpGhostFadeSpeed = Integer.parseInt(t.get("被攻击方生命残影消逝速度"));
			hpMaxDigits = Integer.parseInt(t.get("生命值最大显示位数"));
			battleNumberMaxHSpeed = Integer.parseInt(t.get("战斗数值水平最大速度"));
			battleNumberVSpeed = Integer.parseInt(t.get("战斗数值垂直速度"));
			battleNumberVAccel = Integer.parseInt(t.get("战斗数值垂直加速度"));
			damageNumberGap = Integer.parseInt(t.get("伤害数值间距"));
			critNumberGap = Integer.parseInt(t.get("爆击数值间距"));
			healNumberGap = Integer.parseInt(t.get("恢复数值间距"));
			skillIconGap = Integer.parseInt(t.get("技能图标间距"));
			skillQueueLength = Integer.parseInt(t.get("技能列队长度"));
			smallRockControlZones = parseIntGrid(t.get("小石头控制区域"));
			bigRockControlZones = parseIntGrid(t.get("大石头控制区域"));
			rockOreDrop = t.get("砸石头掉落矿石");
			lottery = t.get("抽奖");
			systemBoxX = (t.get("系统框X坐标"));
			systemBoxY = (t.get("系统框Y坐标"));

			heroBattleX = (t.get("主角战斗X坐标"));
			heroBattleY = (t.get("主角战斗Y坐标"));
			enemy1BattleX = (t.get("敌一战斗X坐标"));
			enemy1BattleY = (t.get("敌一战斗Y坐标"));
			enemy2BattleX = (t.get("敌二战斗X坐标"));
			enemy2BattleY = (t.get("敌二战斗Y坐标"));
			keyHintX = (t.get("按键提示X坐标"));
			keyHintY = (t.get("按键提示Y坐标"));

			heroStatX = (t.get("主角战斗属性框X坐标"));
			heroStatY = (t.get("主角战斗属性框Y坐标"));
			enemy1StatX = (t.get("敌一战斗属性框X坐标"));
			enemy1StatY = (t.get("敌一战斗属性框Y坐标"));
			enemy2StatX = (t.get("敌二战斗属性框X坐标"));
			enemy2StatY = (t.get("敌二战斗属性框Y坐标"));
			leftStatX = (t.get("左战斗属性框X坐标"));
			leftStatY = (t.get("左战斗属性框Y坐标"));
			rightStatX = (t.get("右战斗属性框X坐标"));
			rightStatY = (t.get("右战斗属性框Y坐标"));
			hitterHpBarX = (t.get("被攻击方生命槽X坐标"));
			hitterHpBarY = (t.get("被攻击方生命槽Y坐标"));
			skillIconX = (t.get("技能图标X坐标"));
			skillIconY = (t.get("技能图标Y坐标"));
			helpText = t.get("帮助");
			aboutText = t.get("关于");
			dd++;
			mapNameMarker = t.get("对话框中地图名的标记符");
			tipsInLoading = FileUtil.readLines("/str/tips_in_loading.str");
			tips = FileUtil.readLines("/str/tips.str");
			gotoFeeTexts = FileUtil.readLines("/str/GotoFee.str");
			final String[] tmp2 = FileUtil.readLines("/str/fee_menu.str");
			// The fee menu file needs at least 15 lines: the first 11 become menu items and the
			// next 4 the extra entries. Fewer lines throw ArrayIndexOutOfBoundsException and abort
			// loading.
			feeMenuItems = new String[11];
			for (int i = 0; i < feeMenuItems.length; i++) {
				feeMenuItems[i] = tmp2[i];
			}
			feeMenuExtra = new String[4];
			for (int i = 0; i < feeMenuExtra.length; i++) {
				feeMenuExtra[i] = tmp2[i + feeMenuItems.length];
			}
			feeTexts = FileUtil.readLines("/str/fee.str");
			tmp1 = FileUtil.readLines("/str/config_item.str");
			configItems = new String[tmp1.length][];
			dd++;
			for (int i = 0; i < configItems.length; i++) {
				// Each line is split on "|" into its own field array, with no fixed field count.
				configItems[i] = MathUtil.split(tmp1[i], "|");
			}
			tmp1 = FileUtil.readLines("/str/assemble.str");
			assembleItems = new String[tmp1.length][];
			for (int i = 0; i < assembleItems.length; i++) {
				assembleItems[i] = MathUtil.split(tmp1[i], "|");
			}
			final String[] taskLines = FileUtil.readLines("/str/task.str");
			int mainTaskCount = 0;
			int sideTaskCount = 0;
			// The first pass only counts "主线" lines against all other lines, so both arrays can be
			// sized before they are filled.
			for (int i = 0; i < taskLines.length; i++) {
				tmp1 = MathUtil.split(taskLines[i], "|");
				if (tmp1[0].equals("主线")) {
					mainTaskCount++;
				} else {
					sideTaskCount++;
				}
			}
			dd++;
			System.out.println("out");
			mainTasks = new String[mainTaskCount][2];
			sideTasks = new String[sideTaskCount][2];
			// Main tasks come from the first mainTaskCount lines and side tasks from the lines
			// after them, so the task file must list every main task before any side task. Each
			// line needs at least three "|" fields, of which fields 1 and 2 are kept.
			for (int i = 0; i < mainTasks.length; i++) {
				tmp1 = MathUtil.split(taskLines[i], "|");
				mainTasks[i][0] = tmp1[1];
				mainTasks[i][1] = tmp1[2];
				DebugLog.logText(23, "********" + tmp1[0]);
			}

			for (int i = 0; i < sideTasks.length; i++) {
				tmp1 = MathUtil.split(taskLines[i + mainTaskCount], "|");
				sideTasks[i][0] = tmp1[1];
				sideTasks[i][1] = tmp1[2];
				DebugLog.logText(23, "////////" + tmp1[0]);
			}

			dd++;
			final String[] recipeLines = FileUtil.readLines("/str/config_make.str");
			int length1 = 0;
			int length2 = 0;
			// Same two-pass scheme as the tasks: count the lines whose second comma field is "强化",
			// then take those from the start of the file and the rest after them. Strengthen
			// recipes must therefore come first.
			for (int i = 0; i < recipeLines.length; i++) {
				System.out.println("tmp1[i]" + recipeLines[i]);
				final String[] fields = MathUtil.split(recipeLines[i], ",");
				DebugLog.logText(23, "============>>>" + fields[1]);
				if (fields[1].equals("强化")) {
					length1++;
				} else {
					length2++;
				}
			}
			dd++;
			System.out.println("length1" + length1);
			strengthenItems = new Trade[length1];
			for (int j = 0; j < strengthenItems.length; j++) {
				final String[] fields = MathUtil.split(recipeLines[j], ",");
				// The trade type is 0 for a strengthen recipe and 1 otherwise.
				strengthenItems[j] = new Trade(fields[0], fields[1].equals("强化") ? 0 : 1);
				// The third field lists inputs separated by "|", each shaped like "name(count)";
				// for "ore(3)" extractName gives "ore" and the first extractArgs value gives a
				// count of 3. Any further arguments are ignored.
				final String[] inputs = MathUtil.split(fields[2], "|");
				for (int m = 0; m < inputs.length; m++) {
					final Item item = new Item(extractName(inputs[m]),
							Integer.parseInt(extractArgs(inputs[m])[0]));
					strengthenItems[j].addItem(item);
				}
			}
			dd++;
			otherItems = new Trade[length2];
			for (int n = 0; n < otherItems.length; n++) {
				final String[] fields = MathUtil.split(recipeLines[n + length1], ",");
				otherItems[n] = new Trade(fields[0], fields[1].equals("强化") ? 0 : 1);
				DebugLog.logText(23, "22 ============>>>" + fields[0]);
				final String[] inputs = MathUtil.split(fields[2], "|");
				for (int m = 0; m < inputs.length; m++) {
					final Item item = new Item(extractName(inputs[m]),
							Integer.parseInt(extractArgs(inputs[m])[0]));
					otherItems[n].addItem(item);
				}
			}
			dd++;
			// Each skill is read with its own readLine call, so the array length equals the file's
			// line count.
			skillNames = new String[FileUtil.countLines("/str/skill.str")];
			for (int i = 0; i < skillNames.length; i++) {
				skillNames[i] = FileUtil.readLine("/str/skill.str", i);
			}
			// Save headers and purchase flags are read only if every earlier step succeeded.
			loadShareRecords();
			loadFeeSymbols();
		} catch (final Exception e) {
			System.out.println("loadConfig()-->dd==" + dd);
			Display.getInstance().reportError(e, "loadConfig()", 1);
		}
	}

	public static String[] splitSemicolon(String s) {
		return MathUtil.split(s, ";");
	}

	/**
	 * Returns the text after the first '.' up to the first '('. With no '.', indexOf gives -1, so
	 * the name starts at index 0. Both "item.wood(2)" and "wood(2)" give "wood". A string with no
	 * '(' makes substring throw.
	 */
	public static String extractName(String s) {
		return s.substring(s.indexOf(".") + 1, s.indexOf("("));
	}

	/**
	 * Takes the text between the first '(' and the first ')' and splits it on commas: "give(a,3)"
	 * gives ["a","3"], while "give()" or "give( )" gives the shared empty array.
	 */
	public static String[] extractArgs(String s) {
		final String s2 = s.substring(s.indexOf("(") + 1, s.indexOf(")"));
		if (s2.trim().length() > 0) {
			return MathUtil.split(s2, ",");
		} else {
			return EMPTY_STRINGS;
		}
	}

	/**
	 * Works like extractArgs but splits on "|", so "(a|b)" gives ["a","b"].
	 */
	public static String[] extractPipeArgs(String s) {
		final String s0 = s.substring(s.indexOf("(") + 1, s.indexOf(")"));
		if (s0.trim().length() > 0) {
			return MathUtil.split(s0, "|");
		} else {
			return EMPTY_STRINGS;
		}
	}

	/**
	 * A missing '[' yields no arguments instead of an exception, and "x[1,2]" gives ["1","2"]. A
	 * '[' with no later ']' makes substring throw.
	 */
	public static String[] extractBracketArgs(String s) {
		final int index = s.indexOf("[");
		if (index == -1) {
			return EMPTY_STRINGS;
		}
		final String s2 = s.substring(index + 1, s.indexOf("]"));
		if (s2.trim().length() > 0) {
			return MathUtil.split(s2, ",");
		} else {
			return EMPTY_STRINGS;
		}
	}

	/**
	 * 解析形如 {x,y,w,h,dir},{...} 的区域列表
	 */
	public static int[][] parseIntGrid(String s) {
		if (s == null || !s.startsWith("{") || !s.endsWith("}")) {
			return null;
		}
		final String[] zones = MathUtil.split(s.substring(1, s.length() - 1), "},{");
		final int[][] r = new int[zones.length][];
		try {
			for (int i = 0; i < r.length; i++) {
				final String[] fields = MathUtil.split(zones[i], ",");
				r[i] = new int[] { Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), Integer.parseInt(fields[2]),
						Integer.parseInt(fields[3]), parseDirection(fields[4]) };
			}
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
		return r;
	}

	// ------------------------------------------------------------
	public static boolean anyMatches(SpriteSet[] r, int region) {
		for (int i = 0; i < r.length; i++) {
			if (r[i] != null && r[i].hasRegion(region)) {
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------
	/**
	 * 加载共享资源
	 */
	public static Resource loadShareResource(String path, String binFileName, int index) throws IllegalArgumentException, IOException {
		String binFileTitle = binFileName.substring(0, binFileName.indexOf(".bin"));
		String entryName = FileUtil.readLine(path +binFileTitle +"/"+ binFileTitle+".str", index);
		String fileName = path + binFileTitle +"/"+ entryName;
		// 以#开头表示引用另一个bin中的资源：#名称_序号
		if (entryName.charAt(0) == '#') {
			String[] reference = MathUtil.split(entryName.substring(1), "_");
			return loadShareResource(path, reference[0]+".bin", Integer.parseInt(reference[1]));
		}
		// The lookup runs through String's class, so fileName must be an absolute classpath path.
		InputStream inputStream = fileName.getClass().getResourceAsStream(fileName);
		return new Resource(entryName, MathUtil.readAllBytes(inputStream));
	}

	// ------------------------------------------------------------
	private static void loadShareRecords() {
		for (int i = 0; i < shareRecords.length; i++) {
			RecordStore g = null;
			DataInputStream dis = null;
			try {
				// Passing true creates the store if it is absent, so an empty store yields a null
				// slot instead of an exception.
				g = RecordStore.openRecordStore("GYKD_TITLE" + i, true);
				if (g.getNumRecords() != 0) {
					byte[] data = g.getRecord(1);
					dis = MathUtil.bytesToStream(data, 0, data.length);
					final int[] thumbnail = new int[dis.readInt()];
					for (int j = 0; j < thumbnail.length; j++) {
						thumbnail[j] = dis.readInt();
					}
					shareRecords[i] = new ShareRecord(i, thumbnail, dis.readLong(), dis.readUTF(), dis.readUTF(),
							dis.readUTF());
				} else {
					shareRecords[i] = null;
				}
			} catch (final Exception e) {
				Display.getInstance().reportError(e, "Share.initRecord()", 1);
			} finally {
				if (dis != null) {
					try {
						dis.close();
					} catch (final IOException e) {
						e.printStackTrace();
					}
				}
				if (g != null) {
					try {
						g.closeRecordStore();
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	// ------------------------------------------------------------

	public static void setFeePaid(int feeIndex) {
		// Assigns 1 to this index's variable and then rewrites the whole flag record, so every
		// call costs a full save.
		feeSymbols.evaluate("fee" + feeIndex + "=1");
		saveFeeSymbols();
	}

	// ------------------------------------------------------------
	public static void setFeeUnpaid(int feeIndex) {
		feeSymbols.evaluate("fee" + feeIndex + "=0");
		saveFeeSymbols();
	}

	// ------------------------------------------------------------
	public static boolean isFeePaid(int feeIndex) {
		// Only a value of exactly 1 counts as paid; setFeeUnpaid stores 0.
		if (feeSymbols.evaluate("fee" + feeIndex) == 1) {
			return true;
		}
		return false;
	}

	// ------------------------------------------------------------
	private static void loadFeeSymbols() {
		feeSymbols = new ExpressionEvaluator();
		RecordStore g = null;
		int tr = 0;
		DataInputStream dis = null;
		try {
			g = RecordStore.openRecordStore("GYKD_FEE_SYMBOL", true);
			if (g.getNumRecords() > 0) {
				byte[] data = g.getRecord(1);
				dis = MathUtil.bytesToStream(data, 0, data.length);
				tr = dis.readInt();
				for (int i = 0; i < tr; i++) {
					feeSymbols.evaluate(dis.readUTF() + "=" + dis.readLong());
				}
			}
		} catch (final Exception e) {
			Display.getInstance().reportError(e, "Share.initFeeSymbol()", 1);
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
			if (g != null) {
				try {
					g.closeRecordStore();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// ------------------------------------------------------------
	private static void saveFeeSymbols() {
		RecordStore g = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try {
			g = RecordStore.openRecordStore("GYKD_FEE_SYMBOL", true);
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			final String[] r = feeSymbols.keys();
			dos.writeInt(r.length);
			for (int i = 0; i < r.length; i++) {
				dos.writeUTF(r[i]);
				dos.writeLong(feeSymbols.evaluate(r[i]));
			}
			final byte[] data = baos.toByteArray();
			// On an empty store, the first addRecord creates record id 1, the id that every later
			// getRecord and setRecord uses.
			if (g.getNumRecords() == 0) {
				g.addRecord(data, 0, data.length);
			} else {
				g.setRecord(1, data, 0, data.length);
			}
		} catch (final Throwable b) {
			Display.getInstance().reportError(b, "Share.saveFeeSymbol()", 1);
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
			if (baos != null) {
				try {
					baos.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
			if (g != null) {
				try {
					g.closeRecordStore();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
