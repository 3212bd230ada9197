/*
 * Draws and drives an in-game menu layer: a main menu of eight tabs that slides up from the
 * bottom, the panels those tabs open (attributes, meridians, bag, equipment, skills, crafting,
 * tasks, system and a paid-feature list), a buy/sell shop, a two-option prompt, a dig
 * confirmation, a toast line, a quantity box and an SMS purchase screen. drawAll is the paint
 * entry point, tick advances animation, and menuKeyPressed, shopKeyPressed, promptKeyPressed and
 * digKeyPressed take keys for whichever layer the caller has open. The int `state` picks the
 * panel, and the menuOpen, shopOpen, promptOpen and smsOpen flags pick the layer. Key handlers
 * mostly just step indices up or down. The next paint then clamps or wraps them, so a key press
 * and the paint after it work as one step. As the SmsCallback, it receives the purchase screen's
 * results and runs the scripts stored by openPurchase.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUI
        implements SmsCallback {

    /**
     * Names of the craft entries on screen, rebuilt on every paint of the craft panel. craftKey
     * matches names[craftIndex] against recipe names with ==, so the entries must be the same
     * String references taken from GameConfig.
     */
    public String[] names;
    /**
     * Image array handed to every LayeredSprite.paint call. The sprites draw from it.
     */
    private Image[] images;
    /**
     * Four icons. drawFooter puts index 3 at the bottom-right corner and index 2 at the
     * bottom-left. The main menu shows only index 3.
     */
    private AnimSprite[] menuIcons;
    /**
     * Eight direction arrows, started in the constructor, stepped by tick and drawn by drawArrow.
     * The direction argument indexes this array directly (0 up, 1 down, 2 left, 3 right, then the
     * four diagonals).
     */
    private AnimSprite[] arrowImages;
    private AnimSprite panelBg;
    private AnimSprite[] mainMenuItems;
    private AnimSprite[] subPanels;
    private AnimSprite[] systemItems;
    private AnimSprite systemTab;
    private AnimSprite pulseTab;
    private AnimSprite pulseLine;
    private AnimSprite pointMark;
    private AnimSprite pointCursor;
    private AnimSprite pulseDivider;
    private AnimSprite equipPanelTab;
    private AnimSprite equipPanelAttr;
    private AnimSprite bagTab;
    private AnimSprite skillTab;
    private AnimSprite[] skillKeys;
    private AnimSprite skillButtonTab;
    private AnimSprite[] skillItems;
    private AnimSprite spiritTab;
    private AnimSprite taskTab;
    private AnimSprite shopTab;
    /**
     * Plain digits 0-9 in slots 0-9, plus the percent and slash glyphs in slots 10 and 11.
     */
    private AnimSprite[] digitImages;
    /**
     * White digits 0-9, then percent, slash and a dot in slots 10-12. drawItemStats builds its
     * "whole.fraction%" readouts from these.
     */
    private AnimSprite[] whiteDigits;
    /**
     * Bordered digits 0-9, then an "x" glyph and a "none" glyph in slots 10 and 11. Counts,
     * levels, prices and hotkey numbers use these.
     */
    private AnimSprite[] whiteBorderDigits;
    private static byte bytePercent = 10;
    private static byte byteSlash = 11;
    private static byte byteDot = 12;
    private static byte byteX = 10;
    private static byte byteNone = 11;
    private AnimSprite divider;
    private AnimSprite[] yesNoChoices;
    /**
     * Option sprites of the open yes/no box, set by openChoices and nulled by closeChoices.
     */
    private LayeredSprite[] choices;
    private LayeredSprite arrowPlus;
    private LayeredSprite arrowMinus;
    /**
     * Selected option in the yes/no box. Handlers step it without bounds, and drawChoiceBox clamps
     * it to 0..choiceCount-1 on the next paint. digKeyPressed clamps it itself.
     */
    private int choiceIndex;
    private int choiceCount = 2;
    private DialogView background;
    /**
     * Size of the box drawn by drawShopChoice and drawPrompt. menuHeight also sets where tick
     * stops the menu slide, and the lowest y at which help lines are drawn.
     */
    private int menuWidth = 45;
    private int menuHeight = 180;
    /**
     * Panel code. Values 0-8 match the main-menu tab indices and 9 is the main menu. 110 is shop
     * buying and 120 is shop selling. setState also recognises 70 and 90 for box sizes.
     */
    private int state = 9;
    /**
     * Position and speed set by setState and passed into paintContent. tick also slides sceneY
     * toward its resting height while the main menu is shown.
     */
    private int sceneX;
    private int sceneY;
    private int sceneSpeed;
    /**
     * Music volume in steps of 0-4. The music volume is this times 25, so 0, 25, 50, 75 or 100.
     */
    private int volumeLevel = 4;
    /**
     * Quantity in the shop's count box. It is 1 when the box opens and reset to 0 when the box or
     * its yes/no closes.
     */
    private int buyCount;
    private boolean confirmOpen;    // 数量选择框是否打开
    public boolean choiceOpen;
    public boolean menuOpen;
    public boolean smsOpen;
    public boolean shopOpen;
    public boolean promptOpen;
    public boolean shopChoiceOpen;
    /**
     * When true, choosing the second prompt option closes the prompt without running failScript.
     * openPrompt resets it to false.
     */
    private boolean suppressSecond;
    /**
     * Set by showChoice and cleared by closeDialog. While set, drawDialogs paints the yes/no box
     * over everything else.
     */
    private boolean choiceActive;
    private String[] prayerTexts;
    private String dialogText;
    private String toastText;   // 弹出框文字
    private String[] helpLines;
    /**
     * One-second timer. drawToast shows toastText while this timer has time remaining.
     */
    private PausableTimer timerShort;
    /**
     * Ten-second timer that paces the upward scroll of long descriptions in drawTextLines and
     * drawColoredTextLines.
     */
    private PausableTimer timerLong;
    private Display display;
    private int lineHeight;
    private int charWidth;
    private PlayerStats player;
    private Inventory bagList;
    private Inventory shopList;
    private RolePlayingCanvas gameController;
    public boolean digPromptOpen;
    private int digTarget;
    /**
     * 500 ms timer that, together with keyReady, decides when menuKeyPressed passes keys on.
     */
    private PausableTimer keyTimer;
    /**
     * Written while the main menu is painted and used as the x position of each tab. It is 6 for
     * the highlighted tab and 1 for the others, so the selected tab sits 5 px further right.
     */
    public int layoutMode;
    /**
     * Y of the first main-menu tab. It starts at the screen height and eases up to the menu's
     * resting height.
     */
    public int scrollY;
    public int tabIndex;
    /**
     * Index of the last main-menu tab. The constructor resets it to 7, one less than the eight
     * tabs.
     */
    public byte maxLevel = 8;
    /**
     * Becomes true once the main menu has finished sliding in. Only then is the selected tab
     * highlighted.
     */
    public boolean pulseMoving;
    public int systemIndex;
    public int slotIndex;
    public boolean volumeOpen;
    /**
     * First help line shown. The system keys wrap it between 0 and helpLines.length - 1.
     */
    private int helpScroll;
    public int categoryIndex;
    public int itemIndex;
    public boolean inItemList;
    /**
     * Craft sub-tab: 0 lists upgrade recipes, 1 lists charge recipes and 2 lists the items of bag
     * bucket 3.
     */
    public int craftTab;
    public boolean craftListOpen;
    public int craftIndex;
    /**
     * Success rate recomputed by updateCraftRate from a base of 5 and the player's bonus flags.
     */
    public int craftRate = 5;
    public int pointRow; // 经脉第一二三四图形选择
    public int pointIndex;  // 所选经脉点
    public boolean pointOpen; // 是否进入二级点
    public int skillIndex;
    public int keySlot; // 招式按下选几
    public boolean skillOpen;
    /**
     * Vertical pixel offset of the scrolling description text. All panels share it, and most key
     * handlers reset it to 0 so a new description starts at its top.
     */
    public int scrollOffset;
    public int equipIndex;
    /**
     * Set when the equipment panel was opened by equipping from the bag, so that backing out
     * returns to the bag instead of the main menu.
     */
    public boolean fromBag;
    public boolean equipListOpen;
    /**
     * Size of the candidate list cached by loadEquipList, along with the parallel itemNames and
     * itemColors arrays.
     */
    public int itemTotal;
    public String[] itemNames;
    public int[] itemColors;
    public int equipItemIndex;
    public Item currentItem;
    public int taskIndex;
    /**
     * Count of active side tasks. drawTaskPanel raises it as it counts rows, and taskKey resets it
     * to 0 on leaving so it is counted again.
     */
    public int taskCount;
    /**
     * Index into GameConfig.sideTasks of the row under the cursor. drawTaskPanel records it during
     * its own row loop.
     */
    public int selectedTask;
    /**
     * Size of the current shop bucket, taken in paintContent. shopKeyPressed uses it to decide
     * whether the list can be entered.
     */
    private int itemCount;
    private Item shopItem;
    private int screenWidth;
    private int screenHeight;
    /**
     * Pixel offsets of the meridian points from the panel corner, one row per meridian chart. Rows
     * 0 and 2 hold six points and rows 1 and 3 hold four, which matches pointCount in
     * drawStatPanel.
     */
    private short[][][] pointGrid;
    private SmsPurchaseScreen smsScreen;
    /**
     * Cursor in the fee list. feeExtra switches between GameConfig.feeMenuItems and
     * GameConfig.feeMenuExtra.
     */
    public int feeIndex;
    public boolean feeExtra;
    /**
     * Skill entries in the form "id|name", built by the player when the skill tab is entered.
     */
    public String[] skillList;
    public int skillId;
    public boolean shopSms;
    /**
     * Set by updateKeyTimer and cleared by onKeyReleased. menuKeyPressed needs it before it
     * handles any key.
     */
    public boolean keyReady;
    /**
     * When true, backing out of the fee list closes the whole menu instead of returning to the
     * main menu. Entering the fee list from the main menu clears it.
     */
    public boolean closeMenuOnExit;
    /**
     * The two labels shown by drawShopChoice and drawPrompt, indexed by optionIndex.
     */
    private String[] optionTexts;
    private int optionIndex;
    public int shopCategory;
    /**
     * Scripts run on the two outcomes. openPrompt sets them for the prompt's two options, and
     * openPurchase sets them for SMS success and failure.
     */
    private String successScript;
    private String failScript;
    /**
     * While true, the back key on the SMS screen is ignored. Both purchase callbacks and
     * onSmsDismissed clear it.
     */
    public boolean smsLocked;
    /**
     * When true, backing out of the SMS screen also closes the menu and resets it to the main-menu
     * state.
     */
    public boolean closeMenuOnCancel;
    /**
     * Set when the user backs out of the SMS screen. onPurchaseFailed then clears it instead of
     * running failScript.
     */
    public boolean smsCancelled;

    /**
     * Looks up every sprite sequence by name in spriteSet, caches screen size and font metrics,
     * and creates the three timers. Any exception during that setup is passed to
     * display.reportError, and construction goes on with whatever was assigned before the failure.
     */
    public GameUI(SpriteSet spriteSet, Image[] imageArray, RolePlayingCanvas controller,
                  PlayerStats player) {
        scrollOffset = 0;
        taskCount = 0;
        // Offsets are added to the panel's top-left corner when drawing; for example, row 1 point
        // 2 is drawn at (x + 127, y + 71).
        pointGrid = new short[][][]{{{82, 40}, {125, 94}, {90, 119}, {59, 107}, {70, 84}, {107, 73}},
                {{35, 72}, {86, 55}, {127, 71}, {125, 109}},
                {{59, 71}, {43, 99}, {84, 101}, {96, 84}, {130, 42}, {84, 72}},
                {{106, 114}, {112, 41}, {60, 69}, {104, 74}}};
        try {
            gameController = controller;
            images = imageArray;
            this.player = player;
            display = Display.getInstance();
            background = GameConfig.getShareSprites();
            screenWidth = display.width;
            screenHeight = display.height;
            // Width of one CJK glyph. drawChoiceBox multiplies the prompt's character count by it
            // to size the box.
            charWidth = GameConfig.defaultFont.stringWidth("汉");
            lineHeight = GameConfig.defaultFont.getHeight();
            // Remaining time of these timers drives the toast, description scrolling and key
            // gating. Their lengths here are 1 s, 10 s and, below, 500 ms.
            timerShort = new PausableTimer(1000L);
            timerLong = new PausableTimer(10000L);
            // Cleared right after creation. drawToast shows the toast only while this timer
            // reports time remaining.
            timerShort.clear();
            keyTimer = new PausableTimer(500L);
            menuIcons = new AnimSprite[4];
            menuIcons[0] = spriteSet.findSequence("菜单");
            menuIcons[1] = spriteSet.findSequence("商城图标");
            menuIcons[2] = spriteSet.findSequence("确定");
            menuIcons[3] = spriteSet.findSequence("返回");
            yesNoChoices = new AnimSprite[2];
            yesNoChoices[0] = spriteSet.findSequence("是");
            yesNoChoices[1] = spriteSet.findSequence("否");
            // The plus and minus sprites are taken once from their sequences' current frames, so
            // the count box draws them as still images.
            arrowPlus = spriteSet.findSequence("+").currentFrame().getSprite();
            arrowMinus = spriteSet.findSequence("-").currentFrame().getSprite();
            panelBg = spriteSet.findSequence("背景");
            divider = spriteSet.findSequence("分割线");
            digitImages = new AnimSprite[12];
            whiteDigits = new AnimSprite[13];
            whiteBorderDigits = new AnimSprite[12];

            // The digit tables use indices 0-9 for digits. Higher slots hold symbols through the
            // bytePercent, byteSlash, byteDot, byteX and byteNone constants. byteX and byteNone
            // reuse slots 10 and 11 but apply only to whiteBorderDigits.
            for (int i = 0; i < 10; i++) {
                digitImages[i] = spriteSet.findSequence(new StringBuffer().append(
                        i).toString());
                whiteDigits[i] = spriteSet.findSequence(new StringBuffer("白_").append(
                        i).toString());
                whiteBorderDigits[i] = spriteSet.findSequence(new StringBuffer("白边_").append(
                        i).toString());
            }
            whiteDigits[bytePercent] = spriteSet.findSequence("白_%");
            whiteDigits[byteSlash] = spriteSet.findSequence("白_/");
            whiteDigits[byteDot] = spriteSet.findSequence("点");
            whiteBorderDigits[byteX] = spriteSet.findSequence("x");
            whiteBorderDigits[byteNone] = spriteSet.findSequence("无");
            digitImages[bytePercent] = spriteSet.findSequence("%");
            digitImages[byteSlash] = spriteSet.findSequence("/");
            mainMenuItems = new AnimSprite[8];
            mainMenuItems[0] = spriteSet.findSequence("属性");
            mainMenuItems[1] = spriteSet.findSequence("经脉");
            mainMenuItems[2] = spriteSet.findSequence("背包");
            mainMenuItems[3] = spriteSet.findSequence("装备");
            mainMenuItems[4] = spriteSet.findSequence("招式");
            mainMenuItems[5] = spriteSet.findSequence("合成");
            mainMenuItems[6] = spriteSet.findSequence("任务");
            mainMenuItems[7] = spriteSet.findSequence("系统");
            // Recomputed from the eight tabs, so maxLevel ends up as 7 whatever its initial value
            // was.
            maxLevel = (byte) (mainMenuItems.length - 1);
            layoutMode = 1;
            // The main menu starts below the screen so its first paint begins the slide upward.
            scrollY = display.height;
            subPanels = new AnimSprite[2];
            subPanels[0] = spriteSet.findSequence("属性界面");
            subPanels[1] = spriteSet.findSequence("属性标签");
            pulseTab = spriteSet.findSequence("经脉标签");
            pulseLine = spriteSet.findSequence("经脉图");
            pointMark = spriteSet.findSequence("穴道");
            pointCursor = spriteSet.findSequence("穴道按钮");
            pulseDivider = spriteSet.findSequence("经脉分割线");
            equipPanelTab = spriteSet.findSequence("装备标签");
            equipPanelAttr = spriteSet.findSequence("装备界面属性");
            bagTab = spriteSet.findSequence("背包标签");
            skillTab = spriteSet.findSequence("招式标签");
            skillKeys = new AnimSprite[3];
            skillKeys[0] = spriteSet.findSequence("方向键选择按键");
            skillKeys[1] = spriteSet.findSequence("定义技能按键");
            skillKeys[2] = spriteSet.findSequence("定义到该键");
            skillButtonTab = spriteSet.findSequence("技能按钮标签");
            skillItems = new AnimSprite[13];
            skillItems[0] = spriteSet.findSequence("普通攻击");
            skillItems[1] = spriteSet.findSequence("一指追魂");
            skillItems[2] = spriteSet.findSequence("七星连珠");
            skillItems[3] = spriteSet.findSequence("含沙射影");
            skillItems[4] = spriteSet.findSequence("满天花雨");
            skillItems[5] = spriteSet.findSequence("暴雨梨花");
            skillItems[6] = spriteSet.findSequence("佛怒唐莲");
            skillItems[7] = spriteSet.findSequence("封喉");
            skillItems[8] = spriteSet.findSequence("断肠");
            skillItems[9] = spriteSet.findSequence("夺命");
            skillItems[10] = spriteSet.findSequence("嗜心");
            skillItems[11] = spriteSet.findSequence("摄魂");
            skillItems[12] = spriteSet.findSequence("斩魄");
            spiritTab = spriteSet.findSequence("灵器标签");
            taskTab = spriteSet.findSequence("任务标签");
            systemTab = spriteSet.findSequence("系统标签");
            systemItems = new AnimSprite[5];
            systemItems[0] = spriteSet.findSequence("保存游戏");
            systemItems[1] = spriteSet.findSequence("读取游戏");
            systemItems[2] = spriteSet.findSequence("游戏设置");
            systemItems[3] = spriteSet.findSequence("游戏帮助");
            systemItems[4] = spriteSet.findSequence("退出游戏");
            shopTab = spriteSet.findSequence("商城标签");
            arrowImages = new AnimSprite[8];
            arrowImages[0] = spriteSet.findSequence("箭头上");
            arrowImages[1] = spriteSet.findSequence("箭头下");
            arrowImages[2] = spriteSet.findSequence("箭头左");
            arrowImages[3] = spriteSet.findSequence("箭头右");
            arrowImages[4] = spriteSet.findSequence("箭头左上");
            arrowImages[5] = spriteSet.findSequence("箭头右上");
            arrowImages[6] = spriteSet.findSequence("箭头左下");
            arrowImages[7] = spriteSet.findSequence("箭头右下");

            // Started here so the nextFrame calls in tick animate the arrows.
            arrowImages[0].start();
            arrowImages[1].start();
            arrowImages[2].start();
            arrowImages[3].start();
            arrowImages[4].start();
            arrowImages[5].start();
            arrowImages[6].start();
            arrowImages[7].start();

        } catch (Exception ex) {
            // After a reported failure the remaining sprite fields stay null, and the statements
            // after the try block still run.
            display.reportError(ex, "GameUI()", 1);
        }
        // Loaded outside the try block, so a failure in sprite loading does not skip the meridian
        // texts.
        this.loadPrayers();
        bagList = player.inventory;
        // Help text is paged to a width of 130 with the default font, and page 1 is kept as the
        // help lines.
        helpLines = new PagedText(GameConfig.helpText, 130, 3200, 5, GameConfig.defaultFont).getPage(1);
        state = 9;
        // The purchase screen is created at 240x320 with the key codes 131072 and 262144, the same
        // two codes the handlers here use for accept and back-out. Setting the listener routes its
        // results to the callbacks at the end of this class.
        smsScreen = SmsPurchaseScreen.create(240, 320, 131072, 262144, false, GameConfig.defaultFont);
        smsScreen.listener = this;
    }

    /**
     * Paints the topmost open layer: the shop first, then the prompt, then the menu. Each branch
     * returns, so at most one of them draws per frame. With none open it draws nothing.
     */
    private void paintContent(Graphics g, int x, int y, int mode) {
        if (shopOpen) {
            // During an SMS purchase started from the shop, the purchase screen replaces the shop
            // list.
            if (shopSms && smsOpen) {
                paintScene(g);
                return;
            }
            if (shopChoiceOpen) {
                drawShopChoice(g, display.width - 100 >> 1, display.height - 80 >> 1);
                return;
            }
            // Clamped to 0..3 here to match the shop's four buckets. drawBagList then narrows it
            // to 0..2 for its tabs.
            categoryIndex = categoryIndex < 0 ? 0 : categoryIndex > 3 ? 3 : categoryIndex;
            // In the buying state (110) the list shows the shop's stock. In any other state it
            // shows the player's bag, whose items are sold.
            Inventory inventory = state == 110 ? shopList : bagList;
            itemCount = inventory.getBucket(categoryIndex).size();
            // The cursor is clamped into the bucket and the item under it is stored in shopItem
            // for shopKeyPressed. For example, with 5 items and itemIndex 7 the cursor becomes 4.
            if (itemCount > 0) {
                itemIndex = itemIndex > itemCount - 1 ? itemCount - 1
                        : itemIndex < 0 ? 0 : itemIndex;
                shopItem = (Item) inventory.getBucket(categoryIndex).elementAt(itemIndex);
            } else {
                // An empty bucket drops back out of list mode so the next key picks a category
                // again.
                inItemList = false;
                itemIndex = 0;
                shopItem = null;
            }
            drawBagList(g, null, inventory);
            return;
        }
        if (promptOpen) {
            drawPrompt(g, display.width - 100 >> 1, display.height - 80 >> 1);
            return;
        }
        if (menuOpen) {
            if (smsOpen) {
                paintScene(g);
                return;
            }
            drawStateScreen(g, null, mode);
        }
    }

    /**
     * Fills the whole screen with the dialog background color, then lets the purchase screen draw
     * over it.
     */
    private void paintScene(Graphics g) {
        background.fillAndDrawBox(g, 0, 0, screenWidth, screenHeight, GameConfig.dialogBgColor, 0);
        smsScreen.paint(g);
    }

    /**
     * Draws the panel chosen by state. The main menu (state 9) is animated here; states 0-8
     * delegate to one drawing method each, and any other value draws nothing.
     */
    private void drawStateScreen(Graphics g, LayeredSprite sprite, int mode) {
        if (state == 9) { // 一级菜单，从底部滑入
            // Total menu height assumes every tab is as tall as the first tab's current frame.
            int totalHeightPx = mainMenuItems.length * mainMenuItems[0].currentFrame().getSprite().height;
            // Resting y of the first tab, which leaves an 8 px margin under the last tab.
            int shiftY = display.height - totalHeightPx - 8;
            if (scrollY <= shiftY) {
                scrollY = shiftY;
                pulseMoving = true;
            } else {
                // Eases the slide by moving two thirds of the remaining gap per paint, or 1 px
                // once the gap is under 3. Example with a 320 px screen and a target of 200: 320,
                // 240, 214, 205, 202, 201, 200, and on the next paint the clamp above sets
                // pulseMoving.
                scrollY -= Math.abs(scrollY - shiftY) < 3 ? 1 : 2 * Math.abs(scrollY - shiftY) / 3;
            }
            // Wraps the tab index: past maxLevel goes to 0 and below 0 goes to maxLevel. The key
            // handler steps it one beyond either end and relies on this wrap.
            tabIndex = tabIndex > maxLevel ? 0 : tabIndex < 0 ? maxLevel : tabIndex;
            for (int i = 0; i < mainMenuItems.length; i++) {
                // The highlight appears only once the slide has finished. layoutMode is also left
                // holding the last tab's value after the loop.
                if (i == tabIndex && pulseMoving) {
                    layoutMode = 6;
                } else {
                    layoutMode = 1;
                }
                LayeredSprite tab = mainMenuItems[i].currentFrame().getSprite();
                // The clip starts at the menu's resting top and runs to the screen bottom, so tabs
                // still below their final place are drawn only inside that band.
                tab.paint(g, images, layoutMode, scrollY + i * tab.height, layoutMode + tab.originX,
                        display.height - totalHeightPx - 8, tab.width,
                        8 + tab.height * mainMenuItems.length, null, null);
            }
            DebugLog.logText(24, "一级菜单" + tabIndex + "  " + layoutMode);
            // The main menu draws only the icon at index 3, in the bottom-right corner.
            drawMenuIcon(g, screenWidth, screenHeight, 3);
            return;
        }
        // States 0-8 use the same numbering as the main-menu tabs, so handleMenuKey can call
        // setState(tabIndex) directly.
        if (state == 0) {       // 属性
            drawAttrPanel(g, sprite);
            return;
        }
        if (state == 7) { // 系统
            drawSystemPanel(g, sprite);
            return;
        }
        if (state == 1) { // 经脉
            drawStatPanel(g, sprite);
            return;
        }
        if (state == 2) { // 背包
            drawBagList(g, sprite, bagList);
            return;
        }
        if (state == 3) { // 装备
            drawEquipDetail(g, sprite);
            return;
        }
        if (state == 4) { // 招式
            drawSkillPanel(g, sprite);
            return;
        }
        if (state == 5) { // 合成
            drawAssemblePanel(g, sprite);
            return;
        }
        if (state == 6) { // 任务
            drawTaskPanel(g, sprite);
            return;
        }
        if (state == 8) { // 商城
            drawFeeList(g, sprite);
        }
    }

    /**
     * Draws the paid-feature list. Entries are "name$description" strings; a four-row window
     * follows the cursor and the selected entry's description scrolls below it.
     */
    private void drawFeeList(Graphics g, LayeredSprite layeredSprite) {
        LayeredSprite menuBg = panelBg.currentFrame().getSprite();
        // The panel background is centred, and every coordinate below is relative to its top-left
        // corner (x, y).
        int x = (display.width - menuBg.width) / 2;
        int y = (display.height - menuBg.height) / 2;
        int clipW = menuBg.width;
        int clipH = menuBg.height;
        menuBg.paint(g, images, x, y, x + menuBg.originX, y + menuBg.originY, menuBg.width, menuBg.height, null, null);
        LayeredSprite title = shopTab.currentFrame().getSprite();
        title.paint(g, images, x, y, x + title.originX, y + title.originY, clipW, clipH, null, null);
        LayeredSprite divide = divider.currentFrame().getSprite();
        divide.paint(g, images, x, y + 10, x + divide.originX, y + divide.originY, clipW, clipH, null, null);
        int spText = x + 31, ssTextY = y + 30;
        // The main and the extra fee list share this panel. feeKey switches between them.
        String[] temp = feeExtra ? GameConfig.feeMenuExtra : GameConfig.feeMenuItems;
        g.setClip(x, y, clipW, clipH);
        // The cursor is clamped to the list. The key handler steps it without bounds.
        feeIndex = feeIndex <= 0 ? 0 : feeIndex >= temp.length - 1 ? temp.length - 1
                : feeIndex;
        int h = 0;
        // The visible window is four rows and keeps the cursor on the last row once it passes row
        // 3. For example, feeIndex 6 shows entries 3-6.
        for (int i = feeIndex > 3 ? feeIndex - 3 : 0; i < temp.length && h < 4; i++, h++) {
            // The part before the first "$" is the entry name, and the part after it is the
            // description shown lower down.
            String[] s2 = MathUtil.split(temp[i], "$");
            // The selected row gets a 20 px highlight bar behind its text.
            if (i == feeIndex) {
                g.setColor(0xBE986E);
                g.fillRect(spText - 5, ssTextY - 2 + h * 20, clipW - 50, 20);
            }
            g.setColor(0);
            DialogView.drawPlainText(g, 0x99B0AD, s2[0], spText, ssTextY + h * 20, 20);
        }
        // 滚动条
        drawScrollBar(g, x + clipW - 15, ssTextY, 5, 75, feeIndex, temp.length - 1, 2, 0x4F2203);
        // The description area starts 130 px below the panel top.
        int decX = x + 22, decY = y + 130;
        g.setClip(x, y, clipW, clipH);
        String[] ss = MathUtil.split(temp[feeIndex], "$");
        // The description is wrapped to the panel width minus 35 and shown three lines at a time,
        // scrolling when longer.
        String[] helGame = MathUtil.wrapText(ss[1], clipW - 35,
                GameConfig.defaultFont);
        drawTextLines(g, decX + 3, decY, clipW, lineHeight,
                helGame, 3);
        this.drawFooter(g);
    }

    /**
     * Draws the equipment panel. With the list closed it shows the four equipped slots. With it
     * open it shows the candidate items loaded by loadEquipList, and the stat box previews
     * currentItem.
     */
    private void drawEquipDetail(Graphics g, LayeredSprite layeredSprite) {
        LayeredSprite menuBg = panelBg.currentFrame().getSprite();
        int x = (display.width - menuBg.width) / 2;
        int y = (display.height - menuBg.height) / 2;
        int clipW = menuBg.width;
        int clipH = menuBg.height;

        menuBg.paint(g, images, x, y, x + menuBg.originX, y + menuBg.originY, menuBg.width, menuBg.height, null, null);

        LayeredSprite title = equipPanelTab.currentFrame().getSprite();
        title.paint(g, images, x, y, x + title.originX, y + title.originY, clipW, clipH, null, null);

        LayeredSprite divide = divider.currentFrame().getSprite();
        divide.paint(g, images, x, y + 5, x + divide.originX, y + divide.originY, clipW, clipH, null, null);

        int attrY = y + 10;
        LayeredSprite attr = equipPanelAttr.currentFrame().getSprite();
        attr.paint(g, images, x, attrY, x + attr.originX, attrY + attr.originY, clipW, clipH, null, null);

        // 属性框显示内容
        drawItemStats(g, x, attrY, clipW, clipH, currentItem);

        int spText = x + 31, ssTextY = y + 25;
        g.setClip(x, y, clipW, clipH);
        // Slot view. equipIndex picks the row: 0 head, 1 body, 2 feet, 3 weapon, which is the
        // order loadEquipList maps to inventory groups.
        if (!equipListOpen) {
            // equipIndex wraps between 0 and 3 in both directions.
            equipIndex = equipIndex < 0 ? 3 : equipIndex > 3 ? 0 : equipIndex;
            g.setColor(0xBE986E);
            g.fillRect(spText - 10, ssTextY - 2 + equipIndex * 20 + 5, clipW - 35, 20);
            g.setClip(x, y, clipW, clipH);
            // Each equipped item is coloured by its quality's palette entry, and an empty slot
            // shows a "none equipped" text in black.
            String helmetName = player.helmet != null ? player.helmet.name : "没有装备";
            g.setColor(player.helmet != null ? GameConfig.palette[player.helmet.quality] : 0);
            DialogView.drawPlainText(g, 0, "头部：" + helmetName, spText, ssTextY + 5, 20);
            String armorName = player.armor != null ? player.armor.name : "没有装备";
            g.setColor(player.armor != null ? GameConfig.palette[player.armor.quality] : 0);
            DialogView.drawPlainText(g, 0, "身体：" + armorName, spText, ssTextY + 25, 20);
            String shoesName = player.shoes != null ? player.shoes.name : "没有装备";
            g.setColor(player.shoes != null ? GameConfig.palette[player.shoes.quality] : 0);
            DialogView.drawPlainText(g, 0, "足部：" + shoesName, spText, ssTextY + 45, 20);
            g.setColor(player.weapon != null ? GameConfig.palette[player.weapon.quality] : 0);
            String weaponName = player.weapon != null ? player.weapon.name : "没有装备";
            DialogView.drawPlainText(g, 0, "武器：" + weaponName, spText, ssTextY + 65, 20);

            // The four slot labels are drawn a second time over the same spots, with the fixed
            // colour argument 0x99B0AD.
            g.setColor(0);
            DialogView.drawPlainText(g, 0x99B0AD, "头部：", spText, ssTextY + 5, 20);
            DialogView.drawPlainText(g, 0x99B0AD, "身体：", spText, ssTextY + 25, 20);
            DialogView.drawPlainText(g, 0x99B0AD, "足部：", spText, ssTextY + 45, 20);
            DialogView.drawPlainText(g, 0x99B0AD, "武器：", spText, ssTextY + 65, 20);
        } else {
            // The list cursor is clamped to 0..itemTotal-1.
            equipItemIndex = equipItemIndex <= 0 ? 0 : equipItemIndex >= itemTotal - 1 ? itemTotal - 1 : equipItemIndex;
            int h = 0;
            // A four-row window keeps the cursor on the last row once it passes row 3, and each
            // name uses its cached quality colour.
            for (int i = equipItemIndex > 3 ? equipItemIndex - 3 : 0; i < itemTotal && h < 4; i++, h++) {
                if (i == equipItemIndex) {
                    g.setColor(0xBE986E);
                    g.fillRect(spText - 5, ssTextY - 2 + h * 20 + 5, clipW - 50, 20);
                }
                g.setColor(GameConfig.palette[itemColors[i]]);
                DialogView.drawPlainText(g, 0, itemNames[i], spText, ssTextY + h * 20 + 5, 20);
            }
            // 滚动条
            drawScrollBar(g, x + clipW - 10, ssTextY, 5, 80, equipItemIndex, itemTotal - 1, 4, 0x4F2203);
        }
        this.drawFooter(g);
    }

    /**
     * Draws the task list: the main quest on row 0, then every side task whose state is 1. It
     * counts those rows into taskCount and records the highlighted side task for the description
     * area.
     */
    private void drawTaskPanel(Graphics g, LayeredSprite layeredSprite) {
        LayeredSprite menuBg = panelBg.currentFrame().getSprite();
        int x = (display.width - menuBg.width) / 2;
        int y = (display.height - menuBg.height) / 2;
        int clipW = menuBg.width;
        int clipH = menuBg.height;

        menuBg.paint(g, images, x, y, x + menuBg.originX, y + menuBg.originY, menuBg.width, menuBg.height, null, null);
        LayeredSprite title = taskTab.currentFrame().getSprite();
        title.paint(g, images, x, y, x + title.originX, y + title.originY, clipW, clipH, null, null);
        LayeredSprite divide = divider.currentFrame().getSprite();
        divide.paint(g, images, x, y, x + divide.originX, y + divide.originY, clipW, clipH, null, null);

        int spText = x + 31, ssTextY = y + 25;
        g.setClip(x, y, clipW, clipH);

        // Clamped to 0..taskCount inclusive, because row 0 is the main quest and rows 1..taskCount
        // are side tasks.
        taskIndex = taskIndex >= taskCount ? taskCount : taskIndex < 0 ? 0 : taskIndex;
        int listShift = 0;
        // Past row 2 the list scrolls up 20 px per row. For example, taskIndex 4 shifts it by -40,
        // so the highlight stays on the third visible row.
        if (taskIndex > 2) {
            listShift = -(taskIndex - 2) * 20;
        }
        g.setColor(0xBE986E);
        g.fillRect(spText - 13, ssTextY - 2 + listShift + taskIndex * 20 + 5, clipW - 30, 20);

        g.setColor(0);
        // Column 0 of each task entry is its title and column 1 is its description.
        String mainDesc = GameConfig.mainTasks[player.mainTaskIndex][0];
        g.setClip(spText, ssTextY, clipW, 60);
        int h = 0;
        // Loop index -1 stands for the main quest. The side tasks then take rows 1, 2 and so on in
        // the order they appear in GameConfig.sideTasks.
        for (int task = -1; task < GameConfig.sideTasks.length; task++) {
            if (task == -1) { // 主线任务
                DialogView.drawPlainText(g, 0x99B0AD, mainDesc, spText, ssTextY + listShift + h * 20 + 5, 20);
            } else if (player.getTaskState(task) == 1) {
                // taskCount only grows here, so it reaches the number of active side tasks during
                // this paint's loop.
                h++; // 支线任务
                if (h >= taskCount) {
                    taskCount = h;
                }
                if (h == taskIndex) {
                    selectedTask = task;
                }
                DialogView.drawPlainText(g, 0x99B0AD, GameConfig.sideTasks[task][0] + "(支线)", spText,
                        ssTextY + listShift + h * 20 + 5, 20);
            }
        }
        g.setClip(x, y, clipW, clipH);
        drawScrollBar(g, x + clipW - 10, ssTextY, 5, 60, taskIndex, taskCount, 3, 0x4F2203);

        // 下方信息区
        int infoLeft = x + 22;
        int infoTop = y + 107;
        String[] wrapped;
        // Row 0 shows the main quest description. Any other row uses selectedTask, which was set
        // by the loop above in this same paint.
        if (taskIndex == 0) {
            wrapped = MathUtil.wrapText(GameConfig.mainTasks[player.mainTaskIndex][1], clipW - 35,
                    GameConfig.defaultFont);
        } else {
            wrapped = MathUtil.wrapText(GameConfig.sideTasks[selectedTask][1], clipW - 35,
                    GameConfig.defaultFont);
        }
        drawTextLines(g, infoLeft + 3, infoTop + 25, clipW, lineHeight,
                wrapped, 3);
        this.drawFooter(g);
    }

    /**
     * Draws the craft panel. Tabs 0 and 1 list the recipes whose result the player owns, with
     * their materials once the list is open. Tab 2 lists bag bucket 3 with counts, or prices in
     * the shop.
     */
    private void drawAssemblePanel(Graphics g, LayeredSprite layeredSprite) {
        LayeredSprite panel = panelBg.currentFrame().getSprite();
        int x = (display.width - panel.width) / 2;
        int y = (display.height - panel.height) / 2;
        int clipW = panel.width;
        int clipH = panel.height;

        panel.paint(g, images, x, y, x + panel.originX, y + panel.originY, panel.width, panel.height, null, null);
        // The title frame follows the tab, clamped to 0..2.
        spiritTab.setFrame(craftTab > 2 ? 2 : craftTab < 0 ? 0 : craftTab);
        LayeredSprite title = spiritTab.currentFrame().getSprite();
        title.paint(g, images, x, y, x + title.originX, y + title.originY, clipW, clipH, null, null);
        LayeredSprite divide = divider.currentFrame().getSprite();
        divide.paint(g, images, x, y - 10, x + divide.originX, y + divide.originY - 10, clipW, clipH, null, null);

        // Branch for the upgrade (0) and charge (1) tabs. The else branch handles tab 2.
        if (craftTab != 2) {
            // 升级 / 充能列表
            int sx = x + 31;
            int sy = y + 25;
            g.setClip(0, 0, display.width, display.height);
            // The list of available recipes is rebuilt on every paint, so it follows inventory
            // changes at once.
            Vector available = new Vector();
            // Within this branch the tab is narrowed to 0 or 1.
            craftTab = craftTab < 0 ? 0 : craftTab > 1 ? 1 : craftTab;
            if (craftTab == 0) {
                for (int i = 0; i < GameConfig.strengthenItems.length; i++) {
                    // An upgrade recipe is listed when the inventory holds an item with the
                    // recipe's result name. Charge recipes below are matched by their id the same
                    // way.
                    if (player.inventory.findItem(GameConfig.strengthenItems[i].getResultName()) != null) {
                        available.addElement(GameConfig.strengthenItems[i].getResultName());
                    }
                }
            } else if (craftTab == 1) {
                for (int i = 0; i < GameConfig.otherItems.length; i++) {
                    if (player.inventory.findItem(GameConfig.otherItems[i].id) != null) {
                        available.addElement(GameConfig.otherItems[i].id);
                    }
                }
            }
            if (available.size() > 0) {
                // names is replaced on every paint. craftKey reads it to find the recipe for the
                // cursor.
                names = new String[available.size()];
                available.copyInto(names);
                if (craftIndex < 0) {
                    craftIndex = 0;
                }
                if (craftIndex > names.length - 1) {
                    craftIndex = names.length - 1;
                }
                // With the list open, the selected item's description is followed by a text naming
                // each material and the quantity it needs.
                if (craftListOpen) {
                    String text = bagList.findItem(names[craftIndex]).description + "需要材料：";
                    if (craftTab == 0) {
                        for (int i = 0; i < GameConfig.strengthenItems.length; i++) {
                            if (names[craftIndex] == GameConfig.strengthenItems[i].getResultName()) {
                                Vector materials = GameConfig.strengthenItems[i].items;
                                // The owned item's level is drawn in bordered digits near the
                                // description.
                                DialogView.drawNumber(g, images,
                                        player.inventory.findItem(GameConfig.strengthenItems[i].getResultName()).level,
                                        sx + 90, sy + 99, 6, 0, whiteBorderDigits, 24);
                                // Upgrade recipes list materials from element 1, leaving out
                                // element 0. Charge recipes below start at element 0. Each
                                // material's level field is printed as its quantity.
                                for (int k = 1; k < materials.size(); k++) {
                                    g.setColor(GameConfig.palette[((Item) materials.elementAt(k)).quality]);
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                    text = text + ((Item) materials.elementAt(k)).name
                                            + ((Item) materials.elementAt(k)).level + "个 ";
                                }
                                break;
                            }
                        }
                    } else if (craftTab == 1) {
                        for (int i = 0; i < GameConfig.otherItems.length; i++) {
                            if (names[craftIndex] == GameConfig.otherItems[i].id) {
                                Vector materials = GameConfig.otherItems[i].items;
                                DialogView.drawNumber(g, images, player.inventory.findItem(names[craftIndex]).level,
                                        sx + 90, sy + 99, 6, 0, whiteBorderDigits, 24);
                                for (int k = 0; k < materials.size(); k++) {
                                    g.setColor(GameConfig.palette[((Item) materials.elementAt(k)).quality]);
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                    text = text + ((Item) materials.elementAt(k)).name
                                            + ((Item) materials.elementAt(k)).level + "个 ";
                                }
                                break;
                            }
                        }
                    }
                    g.setColor(0);
                    drawTextLines(g, sx, sy + 120, 120, lineHeight,
                            MathUtil.wrapText(text, 120, GameConfig.defaultFont), 2);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                // Three-row window with the cursor on the middle row once it passes row 1. For
                // example, craftIndex 4 shows entries 3, 4 and 5.
                int first = craftIndex > 1 ? craftIndex - 1 : 0;
                for (int row = 0; row < 3 && first + row < names.length; row++) {
                    if (first + row == craftIndex && craftListOpen) {
                        g.setColor(0xBE986E);
                        g.fillRect(sx - 5, sy + 5 + row * 20, 128, 20);
                    }
                    // Each name is coloured by the quality of the bag item that has that name.
                    g.setColor(GameConfig.palette[bagList.findItem(names[first + row]).quality]);
                    DialogView.drawPlainText(g, 0, names[first + row], sx, sy + 5 + row * 20, 20);
                }
            } else {
                // With nothing available the cursor resets to 0.
                craftIndex = 0;
            }
            // names stays null until the first non-empty list, which is why the scroll bar's
            // maximum is guarded.
            drawScrollBar(g, x + clipW - 15, sy, 5, 60, craftIndex, names == null ? 0 : names.length - 1, 2,
                    0x4F2203);
        } else {
            // 灵器列表
            LayeredSprite panel2 = panelBg.currentFrame().getSprite();
            // Spirit-item tab. It repaints the panel background and tab title before listing bag
            // bucket craftTab + 1, which is bucket 3.
            panel2.paint(g, images, x, y, x + panel2.originX, y + panel2.originY, panel2.width, panel2.height, null,
                    null);
            craftTab = craftTab >= 2 ? 2 : craftTab <= 0 ? 0 : craftTab;
            spiritTab.setFrame(craftTab);
            LayeredSprite title2 = spiritTab.currentFrame().getSprite();
            title2.paint(g, images, x, y, x + title2.originX, y + title2.originY, clipW, clipH + title2.height,
                    null, null);
            LayeredSprite divide2 = divider.currentFrame().getSprite();
            divide2.paint(g, images, x, y - 10, x + divide2.originX, y + divide2.originY - 10, clipW, clipH, null,
                    null);
            int sx = x + 31;
            int sy = y + 28;
            Vector items = bagList.getBucket(craftTab + 1);
            LayeredSprite times = whiteBorderDigits[byteX].currentFrame().getSprite();
            // An empty bucket closes list mode and draws only the footer before returning.
            if (items.size() == 0) {
                craftListOpen = false;
                drawFooter(g);
                return;
            }
            // The cursor is clamped to the bucket, and the three-row window keeps it on the last
            // row once it passes row 2.
            craftIndex = craftIndex <= 0 ? 0 : craftIndex >= items.size() - 1 ? items.size() - 1 : craftIndex;
            int index = craftIndex > 2 ? craftIndex - 2 : 0;
            for (int row = 0; index < items.size() && row < 3; row++, index++) {
                g.setClip(x, y, clipW, clipH);
                int rowY = sy + row * 20;
                if (craftListOpen && index == craftIndex) {
                    g.setColor(0xBE986E);
                    g.fillRect(sx - 5, rowY - 2, clipW - 44, 20);
                }
                Item item = (Item) items.elementAt(index);
                g.setColor(GameConfig.palette[item.quality]);
                DialogView.drawPlainText(g, 0, item.name, sx, rowY, 20);
                // Inside the shop this shows a price, the sell price while selling (120);
                // elsewhere it shows an "x" glyph and the item count.
                if (shopOpen) {
                    g.setClip(x, y, clipW, clipH);
                    DialogView.drawPlainText(g, 0x99B0AD, "" + (state == 120 ? item.sellPrice() : item.price),
                            sx + 73, rowY + 1, 20);
                } else {
                    times.paint(g, images, sx + 90, rowY + 3, sx + 90 + times.originX, rowY + 3 + times.originY,
                            times.width, times.height, null, null);
                    DialogView.drawNumber(g, images, item.level, sx + 100, rowY + 3, 6, 0, whiteBorderDigits, 20);
                }
            }
            drawScrollBar(g, x + clipW - 15, sy, 5, 60, craftIndex, items.size() - 1, 2, 0x4F2203);
            int infoLeft = x + 22;
            int infoTop = y + 115;
            // The selected item's description is wrapped to the panel width minus 35 and shown
            // three lines at a time.
            if (craftListOpen) {
                g.setColor(0);
                Item item = (Item) items.elementAt(craftIndex);
                String[] lines = MathUtil.wrapText(item.description, clipW - 35, GameConfig.defaultFont);
                g.setColor(GameConfig.palette[item.quality]);
                drawColoredTextLines(g, infoLeft + 8, infoTop, clipW, lineHeight, lines, 3, 0);
            }
        }
        this.drawFooter(g);
    }

    /**
     * Draws the skill list with each skill's icon and its hotkey number, or "none". Below the list
     * it shows either the selected skill's description or, while a key is being assigned, the six
     * hotkey slots.
     */
    private void drawSkillPanel(Graphics g, LayeredSprite c) {
        LayeredSprite panel = panelBg.currentFrame().getSprite();
        int x = (display.width - panel.width) / 2;
        int y = (display.height - panel.height) / 2;
        int w = panel.width;
        int h = panel.height;
        panel.paint(g, images, x, y, x + panel.originX, y + panel.originY, panel.width, panel.height, null, null);
        LayeredSprite tab = skillTab.currentFrame().getSprite();
        tab.paint(g, images, x, y, x + tab.originX, y + tab.originY, w, h, null, null);
        LayeredSprite lineTop = divider.currentFrame().getSprite();
        lineTop.paint(g, images, x, y, x + lineTop.originX, y - 12 + lineTop.originY, w,
                h, null, null);

        // 方向键选择按键
        LayeredSprite keys = skillKeys[0].currentFrame().getSprite();
        keys.paint(g, images, x, y, x + keys.originX, y + keys.originY, w, h, null, null);

        // 定义技能按键或定义到该键
        LayeredSprite defineKeys;
        if (!skillOpen) {
            defineKeys = skillKeys[1].currentFrame().getSprite();
        } else {
            defineKeys = skillKeys[2].currentFrame().getSprite();
        }
        defineKeys.paint(g, images, x, y, x + defineKeys.originX, y
                + defineKeys.originY, w, h, null, null);

        int sx = x + 31, sy = y + 45;
        int clipW = w;
        // skillList is filled by handleMenuKey just before it enters this state.
        int itemCounts = skillList.length;
        // At most three skill rows are shown at once.
        int visibleRows = itemCounts < 3 ? itemCounts : 3;
        int keyX = x + 130;
        int keyY = sy;

        // The cursor is clamped to the list.
        skillIndex = skillIndex <= 0 ? 0 : skillIndex >= itemCounts - 1 ? itemCounts - 1
                : skillIndex;

        DebugLog.logText(47, "===zsIndex=" + skillIndex);

        // equipSlots holds the skill id bound to each hotkey, and slot k is shown as key k + 1.
        byte[] hotkeys = player.equipSlots;
        int h1 = 0;
        // The window keeps the cursor on the third visible row once it passes row 2.
        for (int i = skillIndex > 2 ? skillIndex - 2 : 0; i < itemCounts
                && h1 < visibleRows; i++, h1++) {
            g.setClip(sx, sy, clipW, 60);

            int offId = h1 * 20;

            // 每项为 id|招式名
            DebugLog.logText(54, "招式=" + i + "=" + skillList[i]);
            String[] temp = MathUtil.split(skillList[i], "|");
            // The id before the "|" picks the icon from skillItems, which holds 13 icons, and the
            // text after it is the displayed name.
            int id = Integer.parseInt(temp[0]);
            LayeredSprite icon = skillItems[id].currentFrame().getSprite();
            icon.paint(g, images, sx - 3, sy + offId, sx - 3 + icon.originX, sy
                    + offId + icon.originY, icon.width, icon.height, null, null);

            g.setClip(x, y, w, h);
            // The selected row uses button frame 1 and a different text colour. Other rows use
            // frame 0.
            if (i == skillIndex) {
                skillButtonTab.setFrame(1);
                DialogView.drawPlainText(g, 0x99B0AD, temp[1], sx + icon.width,
                        sy + offId, 20);
            } else {
                skillButtonTab.setFrame(0);
                DialogView.drawPlainText(g, 0xDDC7A9, temp[1], sx
                        + icon.width, sy + offId, 20);
            }

            LayeredSprite button = skillButtonTab.currentFrame().getSprite();
            button.paint(g, images, keyX + 2, keyY + offId + 3, sx, sy,
                    clipW, 60, null, null);

            // 已配置快捷键则显示键号，否则显示无
            int slot = -100;
            // Scans every hotkey slot for this skill's id; if several slots hold it, the last one
            // wins. For example, equipSlots {3, 0, 5, ...} and id 0 give key 2.
            for (int k = 0; k < hotkeys.length; k++) {
                if (hotkeys[k] == id) {
                    slot = k + 1;
                }
            }
            // -100 means no slot matched, so the "none" glyph is drawn in place of a number.
            if (slot != -100) {
                DialogView.drawNumber(g, images, slot, keyX + 4, keyY + 4
                        + offId, 6, 0, whiteBorderDigits, 20);
            } else {
                LayeredSprite noneKey = whiteBorderDigits[byteNone].currentFrame().getSprite();
                noneKey.paint(g, images, keyX + 2, keyY + offId + 3, sx, sy,
                        clipW, 60, null, null);
            }
        }

        drawScrollBar(g, x + w - 15, sy, 5, 60, skillIndex, itemCounts - 1,
                2, 0x4F2203);
        int infoLeft = x + 22;
        int infoTop = y + 130;
        g.setClip(x, y, w, h);

        // While a key is being assigned, the six slots are drawn as two rows of three, 40 px
        // apart, and keySlot is highlighted.
        if (skillOpen) {
            // 六个快捷键位
            infoLeft += 20;
            infoTop += 10;
            // keySlot is clamped to 0..5. The skill keys step it without bounds.
            keySlot = keySlot < 0 ? 0 : keySlot > 5 ? 5 : keySlot;
            for (int i = 0; i < 6; i++) {
                if (i == keySlot) {
                    skillButtonTab.setFrame(1);
                } else {
                    skillButtonTab.setFrame(0);
                }
                LayeredSprite skillBtn = skillButtonTab.currentFrame().getSprite();
                if (i < 3) {
                    skillBtn.paint(g, images, infoLeft + i * 40, infoTop - 10, x, y,
                            w, h, null, null);
                    DialogView.drawNumber(g, images, i + 1, infoLeft + 2 + i * 40,
                            infoTop - 9, 6, 0, whiteBorderDigits, 20);
                } else {
                    skillBtn.paint(g, images, infoLeft + (i - 3) * 40, infoTop + 20, x,
                            y, w, h, null, null);
                    DialogView.drawNumber(g, images, i + 1, infoLeft + 2 + (i - 3)
                            * 40, infoTop + 1 + 20, 6, 0, whiteBorderDigits, 20);
                }
            }
        } else {
            // 招式解释
            skillId = Integer.parseInt(MathUtil.split(skillList[skillIndex], "|")[0]);
            // skillId is refreshed from the cursor on every paint, and skillKey uses it to bind.
            // The description comes from GameConfig.skillNames at that id.
            String[] wrapped = MathUtil.wrapText(GameConfig.skillNames[skillId], w
                    - 35, GameConfig.defaultFont);
            drawTextLines(g, infoLeft + 3, infoTop, w, lineHeight,
                    wrapped, 2);
        }
        this.drawFooter(g);
    }

    /**
     * Draws wrapped text lines clipped to a window of count lines and scrolls them upward over
     * time. The offset lives in the shared scrollOffset, and timerLong paces it.
     */
    private void drawTextLines(Graphics g, int x, int y, int width,
                               int lineH, String[] lines, int count) {
        // 超过两行时随计时器向上滚动
        if (lines.length < 3) {
            // Two lines or fewer always fit, so the offset stays at 0.
            scrollOffset = 0;
        } else if (timerLong.running) {
            // A running timer is paused on the first paint after a key handler starts it.
            timerLong.pause();
        } else if (timerLong.getRemaining() == 0L) {
            // Once the timer runs out it is started, paused again and the text jumps back to the
            // top, which loops the scroll.
            timerLong.start();
            timerLong.pause();
            scrollOffset = 0;
        } else if (timerLong.getRemaining() <= timerLong.duration * 4L / 5L) {
            // When the remaining time is at most four fifths of the duration (8 s of 10 s), the
            // text rises count pixels per paint until the last line reaches the window. For
            // example, 5 lines, count 2 and lineH 16 stop at -48.
            scrollOffset = scrollOffset <= -(lines.length - count) * lineH ? -(lines.length - count) * lineH
                    : scrollOffset - count;
        }
        // The clip hides lines that have scrolled outside the count-line window.
        g.setClip(x, y, width, count * lineH);
        for (int h = 0; h < lines.length; h++) {
            DialogView.drawPlainText(g, 0xDDC7A9, lines[h], x, scrollOffset + y + h * lineH, 20);
        }
    }

    /**
     * Same scrolling as drawTextLines, but the colour argument passed to drawPlainText comes from
     * the caller, not a fixed value.
     */
    private void drawColoredTextLines(Graphics g, int x, int y, int width,
                                      int lineH, String[] lines, int count, int color) {
        if (lines.length < 3) {
            scrollOffset = 0;
        } else if (timerLong.running) {
            timerLong.pause();
        } else if (timerLong.getRemaining() == 0L) {
            timerLong.start();
            timerLong.pause();
            scrollOffset = 0;
        } else if (timerLong.getRemaining() <= timerLong.duration * 4L / 5L) {
            scrollOffset = scrollOffset <= -(lines.length - count) * lineH ? -(lines.length - count) * lineH
                    : scrollOffset - count;
        }
        g.setClip(x, y, width, count * lineH);
        for (int h = 0; h < lines.length; h++) {
            DialogView.drawPlainText(g, color, lines[h], x, scrollOffset + y + h * lineH, 20);
        }
    }

    /**
     * Draws a list of items from the given inventory with name, count and price columns, and the
     * selected item's description. The bag panel uses it with the bag, and the shop with the stock
     * or the bag.
     */
    private void drawBagList(Graphics g, LayeredSprite c, Inventory inventory) {
        LayeredSprite attr = panelBg.currentFrame().getSprite();
        int x = (display.width - attr.width) / 2;
        int y = (display.height - attr.height) / 2;
        int clipW = attr.width;
        int clipH = attr.height;
        attr.paint(g, images, x, y, x + attr.originX, y + attr.originY, attr.width, attr.height, null, null);
        // Clamped to 0..2 for the three bag tab frames, which also limits the shop to its first
        // three buckets here.
        categoryIndex = categoryIndex >= 2 ? 2 : categoryIndex <= 0 ? 0 : categoryIndex;
        bagTab.setFrame(categoryIndex);
        LayeredSprite title = bagTab.currentFrame().getSprite();
        title.paint(g, images, x, y, x + title.originX, y + title.originY, clipW, clipH + title.height, null, null);
        LayeredSprite divide = divider.currentFrame().getSprite();
        divide.paint(g, images, x, y, x + divide.originX, y + divide.originY, clipW, clipH, null, null);
        // The player's gold is drawn near the panel's bottom edge.
        DialogView.drawNumber(g, images, player.gold, x + 75, y + 181, 6, 0, whiteBorderDigits, 20);
        int spText = x + 20;
        int ssTextY = y + 25;
        g.setClip(x, y, clipW, clipH);
        g.setColor(0);
        // The column headers are drawn with g.drawString anchors 0 and 24, where 24 is TOP|RIGHT
        // in MIDP, so the two number columns are right-aligned.
        g.drawString("名称", spText, ssTextY, 0);
        g.drawString("量", spText + 100, ssTextY, 24);
        g.drawString("价", spText + 130, ssTextY, 24);
        ssTextY += 20;
        Vector items = inventory.getBucket(categoryIndex);
        // The cursor is clamped to the bucket before the empty check below.
        itemIndex = itemIndex <= 0 ? 0 : itemIndex >= items.size() - 1 ? items.size() - 1 : itemIndex;
        // An empty bucket leaves list mode and draws only the footer.
        if (items.size() == 0) {
            inItemList = false;
            this.drawFooter(g);
            return;
        }
        // The three-row window keeps the cursor on the last row once it passes row 2.
        int index = itemIndex > 2 ? itemIndex - 2 : 0;
        for (int row = 0; index < items.size() && row < 3; row++, index++) {
            g.setClip(x, y, clipW, clipH);
            int rowY = ssTextY + row * 20;
            if (inItemList && index == itemIndex) {
                g.setColor(0xBE986E);
                g.fillRect(x + 18, rowY - 2, clipW - 30, 20);
            }
            Item item = (Item) items.elementAt(index);
            g.setColor(GameConfig.palette[item.quality]);
            DialogView.drawPlainText(g, 0, item.name, spText, rowY, 20);
            DialogView.drawNumber(g, images, item.level, spText + 100, rowY + 3, 6, 0, whiteBorderDigits, 24);
            // The shop's buying state (110) shows the buy price, and any other state shows the
            // sell price.
            DialogView.drawNumber(g, images, state == 110 ? item.price : item.sellPrice(), spText + 130, rowY + 3,
                    6, 0, whiteBorderDigits, 24);
        }
        drawScrollBar(g, x + clipW - 10, ssTextY, 5, 60, itemIndex, items.size() - 1, 2, 0x4F2203);
        int infoLeft = x + 15;
        int infoTop = y + 123;
        // Only in list mode is the selected item's description shown, two lines at a time.
        if (inItemList) {
            Item item = (Item) items.elementAt(itemIndex);
            g.setColor(GameConfig.palette[item.quality]);
            String[] lines = MathUtil.wrapText(item.description, clipW - 40, GameConfig.defaultFont);
            drawColoredTextLines(g, infoLeft + 8, infoTop, clipW, lineHeight, lines, 2, 0);
        }
        this.drawFooter(g);
    }

    /**
     * Draws the meridian chart for pointRow, marks each point open or closed, and shows the
     * player's cultivation. Below it shows either the chart's description or the selected point's
     * description.
     */
    private void drawStatPanel(Graphics g, LayeredSprite layeredSprite) {
        LayeredSprite menuBg = panelBg.currentFrame().getSprite();
        int x = (display.width - menuBg.width) / 2;
        int y = (display.height - menuBg.height) / 2;
        int clipW = menuBg.width;
        int clipH = menuBg.height;
        menuBg.paint(g, images, x, y, x + menuBg.originX, y + menuBg.originY, menuBg.width, menuBg.height, null, null);

        LayeredSprite title = pulseTab.currentFrame().getSprite();
        title.paint(g, images, x, y, x + title.originX, y + title.originY, clipW, clipH, null, null);

        // The chart frame follows pointRow, clamped to 0..3.
        pulseLine.setFrame(pointRow < 0 ? 0 : pointRow > 3 ? 3 : pointRow);
        LayeredSprite map = pulseLine.currentFrame().getSprite();
        map.paint(g, images, x, y, x + map.originX, y + map.originY, clipW, clipH, null, null);

        // 修为
        g.setClip(x, y, clipW, clipH);
        g.setColor(0);
        DialogView.drawNumber(g, images, player.cultivation, x + 60,
                y + 28, 6, 0, whiteBorderDigits, 20);

        pulseDivider.paint(g, images, x, y, x, y, clipW, clipH, null);

        int pointCount;
        // Rows 0 and 2 have six points and rows 1 and 3 have four, matching the rows of pointGrid.
        if (pointRow != 0 && pointRow != 2) {
            pointCount = 4;
        } else {
            pointCount = 6;
        }

        if (pointOpen) {
            // In point mode the cursor wraps around the chart's points. Outside it, the cursor is
            // held at 0.
            pointIndex = pointIndex < 0 ? pointCount - 1 : pointIndex > pointCount - 1 ? 0 : pointIndex;
        } else {
            pointIndex = 0;
        }

        for (int h = 0; h < pointCount; h++) {
            // Frame 0 marks an open point and frame 1 a closed one.
            if (player.isMeridianOpen(pointRow, h)) {
                pointMark.setFrame(0);
            } else {
                pointMark.setFrame(1);
            }
            LayeredSprite point = pointMark.currentFrame().getSprite();
            point.paint(g, images, x + pointGrid[pointRow][h][0], y + pointGrid[pointRow][h][1], x, y, clipW, clipH,
                    null, null);
        }

        if (pointOpen) {
            pointCursor.paint(g, images, x + pointGrid[pointRow][pointIndex][0],
                    y + pointGrid[pointRow][pointIndex][1], x, y, clipW, clipH, null);
        }

        g.setColor(0xA37F4B);
        g.setClip(x, y, clipW, clipH);
        // The description box is a filled 130x50 rectangle under the chart.
        g.fillRect(x + 23, y + 140, 130, 50);
        g.setColor(0);
        int firstPointText = 0;
        String[] wrapped;
        // Outside point mode the first four lines of prayerTexts describe the four charts, indexed
        // by pointRow.
        if (!pointOpen) {
            wrapped = MathUtil.wrapText(prayerTexts[pointRow], 130,
                    GameConfig.defaultFont);
        } else {
            // 各经脉穴道说明在文本中的起始位置
            if (pointRow == 0) {
                firstPointText = 4;
            } else if (pointRow == 1) {
                firstPointText = 10;
            } else if (pointRow == 2) {
                firstPointText = 14;
            } else if (pointRow == 3) {
                firstPointText = 20;
            }
            wrapped = MathUtil.wrapText(prayerTexts[pointIndex + firstPointText], 130,
                    GameConfig.defaultFont);
        }
        drawTextLines(g, x + 23 + 4, y + 140, 130, lineHeight,
                wrapped, 2);

        this.drawFooter(g);
    }

    /**
     * Draws the system panel: the five system entries or, once an entry is opened (volumeOpen),
     * its sub-screen of save slots, volume bars or help text.
     */
    private void drawSystemPanel(Graphics g, LayeredSprite layeredSprite) {
        LayeredSprite menuBg = panelBg.currentFrame().getSprite();
        int x = (display.width - menuBg.width) / 2;
        int y = (display.height - menuBg.height) / 2;
        int clipW = menuBg.width;
        int clipH = menuBg.height;
        menuBg.paint(g, images, x, y, x + menuBg.originX, y + menuBg.originY, menuBg.width, menuBg.height, null, null);
        LayeredSprite title = systemTab.currentFrame().getSprite();
        title.paint(g, images, x, y, x + title.originX, y + title.originY, title.width, title.height, null, null);

        // volumeOpen marks any opened sub-screen, not only the volume one.
        if (!volumeOpen) {
            // The selected entry uses frame 1, and the rest use frame 0.
            for (int i = 0; i < systemItems.length; i++) {
                if (i == systemIndex) {
                    systemItems[i].setFrame(1);
                } else {
                    systemItems[i].setFrame(0);
                }
                LayeredSprite itemSys = systemItems[i].currentFrame().getSprite();
                itemSys.paint(g, images, x, y, x + itemSys.originX, y + itemSys.originY, clipW, clipH, null, null);
            }
        } else if (systemIndex == 0 || systemIndex == 1) {
            // 存档位
            int spText = x + 20, spTextY = y + 40;
            // Three save slots, with slotIndex clamped to 0..2.
            slotIndex = slotIndex <= 0 ? 0 : slotIndex > 2 ? 2 : slotIndex;
            g.setClip(x, y, clipW, clipH);
            for (int i = 0; i < 3; i++) {
                if (i == slotIndex) {
                    g.setColor(0xBE986E);
                    // Slot rows are 54 px apart, with a 50 px highlight behind the selected row.
                    g.fillRect(spText - 2, spTextY - 15 + i * 54, clipW - 30, 50);
                }
                g.setColor(0xFFFFFF);
                g.setClip(x, y, clipW, clipH);
                // A filled slot shows its save time and a 40x40 thumbnail read from its pixel
                // array with a scanline length of 40. An empty slot shows a placeholder time.
                if (GameConfig.shareRecords[i] != null) {
                    Display.drawText(g, 0, GameConfig.shareRecords[i].saveTime, display.centerX + 20,
                            spTextY + i * 54, Graphics.HCENTER | Graphics.TOP);
                    g.drawRGB(GameConfig.shareRecords[i].thumbnail, 0, 40,
                            spText + 5,
                            spTextY - 10 + i * 54, 40, 40, false);
                } else {
                    Display.drawText(g, 0, "--/-- --:--", display.centerX + 20, spTextY + i * 54,
                            Graphics.HCENTER | Graphics.TOP);
                }
            }
        } else if (systemIndex == 2) {
            // 音量
            int spText = x + 60, spTextY = y + 80;
            g.setClip(x, y, clipW, clipH);
            g.setColor(0xFFFFFF);
            Display.drawText(g, 0, "音乐设置", display.centerX, spTextY - 24, Graphics.HCENTER | Graphics.TOP);
            // Four bars, 6, 12, 18 and 24 px tall. Bar i is filled green when volumeLevel is at
            // least i, so level 2 fills the first two, and every bar gets an outline.
            for (int i = 1; i < 5; i++) {
                if (volumeLevel >= i) {
                    g.setColor(0, 255, 0);
                    g.fillRect(spText + i * 8, spTextY + 24 - i * 6, 4, i * 6);
                }
                g.setColor(0);
                g.drawRect(spText + i * 8, spTextY + 24 - i * 6, 4, i * 6);
            }
        } else if (systemIndex == 3) {
            // 游戏帮助
            int rowHeight = lineHeight + 5;
            // Help lines are lineHeight + 5 apart and shifted up by helpScroll rows.
            int scrollShift = -helpScroll * rowHeight;
            int spText = x + 24, spTextY = y + 16;
            g.setClip(x, y - 28, clipW, clipH);
            g.setColor(0xFFFFFF);
            for (int i = 0; i < helpLines.length; i++) {
                int drawPosition;
                // A line is drawn only when its y lies below the panel top and above menuHeight.
                if ((drawPosition = spTextY + i * rowHeight + scrollShift) > y && drawPosition < menuHeight) {
                    Display.drawText(g, 0, helpLines[i], spText, drawPosition + 20, Graphics.LEFT | Graphics.TOP);
                }
            }
            // The scroll bar appears when the help has at least 10 lines.
            drawScrollBar(g, x + clipW - 11, y + 25, 5, clipH - 40,
                    helpScroll, helpLines.length, 10, 0x4F2203);
        }
        this.drawFooter(g);
    }

    /**
     * Draws the attribute panel: three value/maximum pairs, the equipped stat box, the level and
     * the gold.
     */
    private void drawAttrPanel(Graphics g, LayeredSprite layeredSprite) {
        LayeredSprite menuBg = panelBg.currentFrame().getSprite();
        int x = (display.width - menuBg.width) / 2;
        int y = (display.height - menuBg.height) / 2;
        int clipW = menuBg.width;
        int clipH = menuBg.height;
        menuBg.paint(g, images, x, y, x + menuBg.originX, y + menuBg.originY, menuBg.width, menuBg.height, null, null);

        LayeredSprite attr = subPanels[0].currentFrame().getSprite();
        attr.paint(g, images, x, y, x + attr.originX, y + attr.originY, clipW, clipH, null, null);

        LayeredSprite right = subPanels[1].currentFrame().getSprite();
        right.paint(g, images, x, y, x + right.originX, y + right.originY, clipW, clipH, null, null);

        LayeredSprite divide = divider.currentFrame().getSprite();
        divide.paint(g, images, x, y, x + divide.originX, y + divide.originY, clipW, clipH, null, null);

        // Pairs are drawn as value/max, capped at 99999 by drawStatBlock: hit points first, then
        // skill power plus defence against speed, then experience against the amount required.
        drawStatBlock(g, x, y, clipW, clipH, 88, 39, player.getMaxHp(), player.currentHp);
        drawStatBlock(g, x, y, clipW, clipH, 88, 69, player.skillPower + player.sumDefense(), player.skillSpeed);
        drawStatBlock(g, x, y, clipW, clipH, 88, 97, player.requiredExp, player.exp);
        // A null item makes drawItemStats show totals from the equipment actually worn.
        drawItemStats(g, x, y, clipW, clipH, null);
        // The level uses anchor 24; the gold below uses the plain digit set.
        DialogView.drawNumber(g, images, player.level, x + 62, y + 92, 6, 0, whiteBorderDigits, 24);
        // 金钱
        DialogView.drawNumber(g, images, player.gold, 70 + x, 183 + y, 6, 0,
                digitImages, 20);

        this.drawFooter(g);
    }

    /**
     * Draws six stats in the stat box. Each one is the player's base value plus the bag bonus plus
     * the sum over worn equipment. When item is given, the player's per-item preview value
     * replaces that sum, so the box shows the stats with that item.
     */
    private void drawItemStats(Graphics g, int x, int y, int clipW, int clipH, Item item) {
        int attackX = x + 50;
        int attackY = y + 124;
        // First figure: attack total plus attack bonuses.
        int attackBonus = item != null ? player.previewAttackBonus(item) : 0;
        int attackBase = player.getAttackTotal() + player.bag.attackBonus;
        int attackExtra = item == null ? player.sumAttackBonus() : attackBonus;
        DialogView.drawNumber(g, images, attackBase + attackExtra, attackX, attackY, 6, 0, whiteDigits, 20);
        int defenseX = x + 119;
        int defenseY = y + 124;
        // Second figure: the defence total with the critical sums or preview added.
        int defenseBonus = item != null ? player.previewCritical(item) : 0;
        int defenseBase = player.getDefenseTotal() + player.bag.defenseBonus;
        int defenseExtra = item == null ? player.sumCritical() : defenseBonus;
        DialogView.drawNumber(g, images, defenseBase + defenseExtra, defenseX, defenseY, 6, 0, whiteDigits, 20);

        // 以下数值以千分之一为单位，显示为 整数.小数%
        int critX = x + 50;
        int critY = y + 144;
        int critBonus = item != null ? player.previewAccuracy(item) : 0;
        int crit = player.getCritTotal() + player.bag.critBonus + (item == null ? player.sumAccuracy() : critBonus);
        int[] critDigits;
        (critDigits = new int[4])[0] = crit / 1000;
        // The value is split as thousands, hundreds, tens and units, and the first three digits
        // form the whole part.
        critDigits[1] = crit / 100 % 10;
        critDigits[2] = crit / 10 % 10;
        critDigits[3] = crit % 10;
        // For example, 1234 gives whole part 123 and fraction digit 4, shown as "123.4%".
        int critWhole = critDigits[0] * 100 + critDigits[1] * 10 + critDigits[2];
        // Width of the whole part at 6 px per digit (6, 12 or 18). The dot is drawn 2 px after it,
        // the fraction digit 6 px after it and the percent sign 12 px after it.
        int critWidth = 0;
        if (critWhole < 10) {
            critWidth += 6;
        } else if (critWhole >= 10 && critWhole < 100) {
            critWidth += 12;
        } else {
            critWidth += 18;
        }
        DialogView.drawNumber(g, images, critWhole, critX, critY, 6, 0, whiteDigits, 20);
        LayeredSprite critDot = whiteDigits[byteDot].currentFrame().getSprite();
        critDot.paint(g, images, critX + critWidth + 2, critY + 7, x + critDot.originX, y + critDot.originY, clipW,
                clipH, null, null);
        LayeredSprite critPercent = whiteDigits[bytePercent].currentFrame().getSprite();
        critPercent.paint(g, images, critX + critWidth + 6 + 6, critY, x + critPercent.originX,
                y + critPercent.originY, clipW, clipH, null, null);
        DialogView.drawNumber(g, images, critDigits[3], critX + critWidth + 6, critY, 6, 0, whiteDigits, 20);

        int dodgeX = x + 117;
        int dodgeY = y + 144;
        int dodgeBonus = item != null ? player.previewMaxHp(item) : 0;
        // Third percentage figure: battle will plus its bag bonus plus the max-hp sums or preview,
        // laid out like the one above.
        int dodge = player.battleWill + player.bag.zhanYiBonus + (item == null ? player.sumMaxHp() : dodgeBonus);
        System.out.println(player.battleWill + "-----" + player.bag.zhanYiBonus + "-----"
                + (item == null ? player.sumMaxHp() : dodgeBonus));
        int[] dodgeDigits;
        (dodgeDigits = new int[4])[0] = dodge / 1000;
        dodgeDigits[1] = dodge / 100 % 10;
        dodgeDigits[2] = dodge / 10 % 10;
        dodgeDigits[3] = dodge % 10;
        int dodgeWhole = dodgeDigits[0] * 100 + dodgeDigits[1] * 10 + dodgeDigits[2];
        int dodgeWidth = 0;
        if (dodgeWhole < 10) {
            dodgeWidth += 6;
        } else if (dodgeWhole >= 10 && dodgeWhole < 100) {
            dodgeWidth += 12;
        } else {
            dodgeWidth += 18;
        }
        DialogView.drawNumber(g, images, dodgeWhole, dodgeX, dodgeY, 6, 0, whiteDigits, 20);
        LayeredSprite dodgeDot = whiteDigits[byteDot].currentFrame().getSprite();
        dodgeDot.paint(g, images, dodgeX + dodgeWidth + 2, dodgeY + 7, x + dodgeDot.originX, y + dodgeDot.originY,
                clipW, clipH, null, null);
        LayeredSprite dodgePercent = whiteDigits[bytePercent].currentFrame().getSprite();
        dodgePercent.paint(g, images, dodgeX + dodgeWidth + 6 + 6, dodgeY, x + dodgePercent.originX,
                y + dodgePercent.originY, clipW, clipH, null, null);
        DialogView.drawNumber(g, images, dodgeDigits[3], dodgeX + dodgeWidth + 6, dodgeY, 6, 0, whiteDigits, 20);

        int hitX = x + 50;
        int hitY = y + 165;
        // Fourth figure: hit total plus its bag bonus plus the evasion sums or preview.
        int hitBonus = item != null ? player.previewEvasion(item) : 0;
        int hit = player.getHitTotal() + player.bag.hitBonus + (item == null ? player.sumEvasion() : hitBonus);
        int[] hitDigits;
        (hitDigits = new int[4])[0] = hit / 1000;
        hitDigits[1] = hit / 100 % 10;
        hitDigits[2] = hit / 10 % 10;
        hitDigits[3] = hit % 10;
        int hitWhole = hitDigits[0] * 100 + hitDigits[1] * 10 + hitDigits[2];
        int hitWidth = 0;
        if (hitWhole < 10) {
            hitWidth += 6;
        } else if (hitWhole >= 10 && hitWhole < 100) {
            hitWidth += 12;
        } else {
            hitWidth += 18;
        }
        DialogView.drawNumber(g, images, hitWhole, hitX, hitY, 6, 0, whiteDigits, 20);
        LayeredSprite hitDot = whiteDigits[byteDot].currentFrame().getSprite();
        hitDot.paint(g, images, hitX + hitWidth + 2, hitY + 7, x + hitDot.originX, y + hitDot.originY, clipW, clipH,
                null, null);
        LayeredSprite hitPercent = whiteDigits[bytePercent].currentFrame().getSprite();
        hitPercent.paint(g, images, hitX + hitWidth + 6 + 6, hitY, x + hitPercent.originX, y + hitPercent.originY,
                clipW, clipH, null, null);
        DialogView.drawNumber(g, images, hitDigits[3], hitX + hitWidth + 6, hitY, 6, 0, whiteDigits, 20);

        int blockX = x + 117;
        int blockY = y + 165;
        // Fifth figure: counter rate plus its bag bonus plus the hit-rate sums or preview.
        int blockBonus = item != null ? player.previewHitRate(item) : 0;
        int block = player.counterRate + player.bag.counterBonus + (item == null ? player.sumHitRate() : blockBonus);
        int[] blockDigits;
        (blockDigits = new int[4])[0] = block / 1000;
        blockDigits[1] = block / 100 % 10;
        blockDigits[2] = block / 10 % 10;
        blockDigits[3] = block % 10;
        int blockWhole = blockDigits[0] * 100 + blockDigits[1] * 10 + blockDigits[2];
        int blockWidth = 0;
        if (blockWhole < 10) {
            blockWidth += 6;
        } else if (blockWhole >= 10 && blockWhole < 100) {
            blockWidth += 12;
        } else {
            blockWidth += 18;
        }
        DialogView.drawNumber(g, images, blockWhole, blockX, blockY, 6, 0, whiteDigits, 20);
        LayeredSprite blockDot = whiteDigits[byteDot].currentFrame().getSprite();
        blockDot.paint(g, images, blockX + blockWidth + 2, blockY + 7, x + blockDot.originX, y + blockDot.originY,
                clipW, clipH, null, null);
        LayeredSprite blockPercent = whiteDigits[bytePercent].currentFrame().getSprite();
        blockPercent.paint(g, images, blockX + blockWidth + 6 + 6, blockY, x + blockPercent.originX,
                y + blockPercent.originY, clipW, clipH, null, null);
        DialogView.drawNumber(g, images, blockDigits[3], blockX + blockWidth + 6, blockY, 6, 0, whiteDigits, 20);
    }

    /**
     * Draws "value/max" with the slash 30 px right of the offset. The maximum starts 6 px after
     * the slash, and the value is drawn with anchor 24 at the slash.
     */
    private void drawStatBlock(Graphics g, int x, int y, int clipW, int clipH, int offsetX, int offsetY,
                               int maxValue, int value) {
        LayeredSprite slash = whiteDigits[byteSlash].currentFrame().getSprite();
        slash.paint(g, images, x + offsetX + 30, y + offsetY, x + slash.originX, y + slash.originY, clipW, clipH,
                null, null);
        // Both numbers are capped at five digits so they fit the space around the slash.
        if (value > 99999) {
            value = 99999;
        }
        if (maxValue > 99999) {
            maxValue = 99999;
        }
        DialogView.drawNumber(g, images, maxValue, x + 36 + offsetX, y + offsetY, 6, 0, whiteDigits, 20);
        DialogView.drawNumber(g, images, value, x + 30 + offsetX, y + offsetY, 6, 0, whiteDigits, 24);
    }

    /**
     * Paints one frame of the menu layer in the order content, toast, count box, then the yes/no
     * dialogs, so dialogs cover everything below them.
     */
    public final void drawAll(Graphics g) {
        g.setFont(GameConfig.defaultFont);
        paintContent(g, sceneX, sceneY, sceneSpeed);
        drawToast(g);
        drawCountBox(g);
        drawDialogs(g);
    }

    /**
     * Opens the dig confirmation. digKeyPressed handles keys while digPromptOpen is set, and "yes"
     * digs at the stored target.
     */
    public final void showDigPrompt(int target) {
        digPromptOpen = true;
        this.digTarget = target;
        showChoice("是否挖掘？", new LayeredSprite[]{yesNoChoices[0].currentFrame().getSprite(),
                yesNoChoices[1].currentFrame().getSprite()});
    }

    /**
     * Replaces the toast text and restarts the one-second timer that drawToast checks.
     */
    public final void showToast(String prompt) {
        toastText = prompt;
        timerShort.start();
        timerShort.pause();
    }

    /**
     * Opens a yes/no box with a prompt line. drawDialogs draws it while choiceActive is set.
     */
    private void showChoice(String str, LayeredSprite[] img) {
        this.dialogText = str;
        choiceActive = true;
        openChoices(img);
    }

    /**
     * The cursor starts on the first option, and the option count becomes the clamp limit in
     * drawChoiceBox.
     */
    private void openChoices(LayeredSprite[] img) {
        choiceIndex = 0;
        choiceCount = img.length;
        this.choices = img;
        choiceOpen = true;
    }

    private void closeChoices() {
        choiceIndex = 0;
        choices = null;
        choiceOpen = false;
    }

    /**
     * Clears the prompt text and the options, so no dialog is drawn on the next paint.
     */
    private void closeDialog() {
        choiceActive = false;
        dialogText = null;
        closeChoices();
    }

    /**
     * Switches the panel and applies its entry effects. Meridians, skills and crafting run their
     * tip scripts, the main menu closes the shop and prompt, the 70/110/120 states size the box
     * and 90 reads the volume. It then places the scene position: at the screen bottom for the
     * main menu, centred otherwise.
     */
    public final void setState(int newState) {
        try {
            this.state = newState;
            switch (this.state) {
                case 1:
                    DebugLog.logText(49, "==========经脉==============");
                    // The tip script runs on every entry to these panels, not only the first.
                    gameController.runScript(GameConfig.tips[0], null);
                    break;
                case 4:
                    DebugLog.logText(49, "==========招式==============");
                    gameController.runScript(GameConfig.tips[1], null);
                    break;
                case 5:
                    DebugLog.logText(49, "==========合成==============");
                    gameController.runScript(GameConfig.tips[2], null);
                    break;
                case 9:
                    // Returning to the main menu also closes the shop and prompt layers and sets
                    // the box height that tick slides to.
                    shopOpen = false;
                    promptOpen = false;
                    menuWidth = 45;
                    menuHeight = 240;
                    break;
                case 70:
                    menuWidth = 176;
                    menuHeight = 204;
                    break;
                case 90:
                    menuWidth = 70;
                    menuHeight = 95;
                    // The volume level is the music volume divided by 25, so 60 gives level 2.
                    // Muted or silent gives 0.
                    if (!Music.isMuted() && Music.getVolume() != 0) {
                        volumeLevel = Music.getVolume() / 25;
                        break;
                    }
                    volumeLevel = 0;
                    break;
                case 110:
                    menuWidth = 176;
                    menuHeight = 204;
                    break;
                case 120:
                    menuWidth = 176;
                    menuHeight = 204;
                    break;
                default:
                    break;
            }
            // The main menu starts its scene at the screen bottom so tick can slide it up.
            if (this.state == 9) {
                sceneX = 0;
                sceneY = display.height;
                sceneSpeed = 20;
                return;
            }
            sceneX = display.width >> 1;
            sceneY = display.height >> 1;
            sceneSpeed = 3;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadPrayers() {
        try {
            prayerTexts = new String[FileUtil.countLines("/str/prayer.str")];
            for (int i = 0; i < prayerTexts.length; i++) {
                prayerTexts[i] = FileUtil.readLine("/str/prayer.str", i);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles keys for the two-option prompt. Key 1 or 131072 accepts the selected option, 2 and 4
     * cycle the selection, 262144 closes the prompt without running a script, and other keys are
     * ignored.
     */
    public final void promptKeyPressed(int key) {
        switch (key) {
            case 1:
            case 131072:
                // Option 0 runs successScript. Option 1 runs failScript unless suppressSecond is
                // set. Both close the prompt.
                switch (optionIndex) {
                    case 0:
                        gameController.runScript(successScript, null);
                        promptOpen = false;
                        return;
                    case 1:
                        if (!suppressSecond) {
                            gameController.runScript(failScript, null);
                        }
                        promptOpen = false;
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                // Adding the length before subtracting keeps the modulo non-negative; with two
                // options, 0 becomes (0 + 2 - 1) % 2 = 1.
                optionIndex = (optionIndex + optionTexts.length - 1) % optionTexts.length;
                return;
            case 4:
                optionIndex = (optionIndex + 1) % optionTexts.length;
                return;
            case 262144:
                break;
            default:
                return;
        }
        // Reached only by the 262144 case.
        promptOpen = false;
    }

    /**
     * Handles shop keys in two layers. First the buy/sell choice box, then the item list, in which
     * accepting goes through the count box and a yes/no box before gold and items change hands.
     */
    public final void shopKeyPressed(int key) {
        // Choice-box layer: accepting enters buying (110) or selling (120), and back closes the
        // whole shop.
        if (shopChoiceOpen) {
            DebugLog.logText(76, "\\\\\\\\\\\\\\\\\\\\\\\\");
            switch (key) {
                case 1:
                case 131072:
                    switch (optionIndex) {
                        case 0:
                            shopChoiceOpen = false;
                            // Buying opens on the first stocked category found by openShop.
                            // Selling keeps the current category.
                            categoryIndex = shopCategory;
                            setState(110);
                            return;
                        case 1:
                            shopChoiceOpen = false;
                            setState(120);
                            break;
                        default:
                            break;
                    }
                    return;
                case 2:
                    optionIndex = (optionIndex + optionTexts.length - 1) % optionTexts.length;
                    return;
                case 4:
                    optionIndex = (optionIndex + 1) % optionTexts.length;
                    return;
                case 262144:
                    shopOpen = false;
                    break;
                default:
                    break;
            }
            return;
        }
        switch (key) {
            case 1:
            case 131072:
                // In list mode each accept press moves one stage further: count box, then yes/no,
                // then the trade.
                if (inItemList) {
                    if (choiceOpen) {
                        if (choiceIndex == 0) {
                            if (state == 110) {
                                // Buying needs gold of at least price times count. For example,
                                // price 30 and count 3 need 90.
                                if (player.gold >= shopItem.price * buyCount) {
                                    player.setGold(player.gold - shopItem.price * buyCount);
                                    DebugLog.logText(73, "购买物品：=" + shopItem.name + "-->>" + buyCount);
                                    // A new item with the shop item's name and the chosen count
                                    // goes into the bag.
                                    bagList.addItem(new Item(shopItem.name, buyCount));
                                    showToast("已放入背包");
                                } else {
                                    showToast("金钱不足");
                                }
                            } else if (state == 120) {
                                // Selling pays sellPrice times count, then removes that many from
                                // the bag.
                                if (shopItem != null) {
                                    player.addGold(shopItem.sellPrice() * buyCount);
                                    bagList.removeItem(shopItem, buyCount);
                                    showToast("已卖出");
                                } else {
                                    inItemList = false;
                                    itemIndex = 0;
                                }
                            }
                        }
                        // Any answer closes both the yes/no and the count box and resets the
                        // count.
                        closeDialog();
                        buyCount = 0;
                        confirmOpen = false;
                        return;
                    }
                    if (confirmOpen) {
                        String text = null;
                        if (state == 110) {
                            text = "是否购买？";
                        } else if (state == 120) {
                            text = "是否卖出？";
                        }
                        showChoice(text, new LayeredSprite[]{yesNoChoices[0].currentFrame().getSprite(),
                                yesNoChoices[1].currentFrame().getSprite()});
                        return;
                    }
                    // The first accept in the list opens the count box at 1.
                    buyCount = 1;
                    confirmOpen = true;
                    return;
                }
                // Outside list mode the list can be entered only when the bucket counted by
                // paintContent has items.
                if (itemCount > 0) {
                    inItemList = true;
                    itemIndex = 0;
                    return;
                }
                showToast("没有物品");
                return;
            case 2:
                if (choiceOpen) {
                    choiceIndex--;
                    return;
                }
                if (inItemList && !confirmOpen) {
                    itemIndex--;
                    return;
                }
                break;
            case 4:
                if (choiceOpen) {
                    choiceIndex++;
                    return;
                }
                if (inItemList && !confirmOpen) {
                    itemIndex++;
                    return;
                }
                break;
            case 8:
                // Outside list mode key 8 steps the category down, and paintContent clamps it.
                if (!inItemList) {
                    categoryIndex = categoryIndex < 0 ? 0 : categoryIndex - 1;
                }
                // With only the count box open, key 8 raises the count: up to 99 when buying, up
                // to the number owned when selling.
                if (confirmOpen && !choiceOpen) {
                    switch (state) {
                        case 110:
                            if (buyCount < 99) {
                                buyCount++;
                                return;
                            }
                            return;
                        case 120:
                            if (buyCount < player.inventory.getCount(shopItem)) {
                                buyCount++;
                                break;
                            }
                            return;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 16:
                if (!inItemList) {
                    // Outside list mode key 16 steps the category up. With the count box open it
                    // lowers the count to a minimum of 1.
                    categoryIndex = categoryIndex > 3 ? 3 : categoryIndex + 1;
                }
                if (confirmOpen && !choiceOpen && buyCount > 1) {
                    buyCount--;
                    return;
                }
                break;
            case 262144:
                // Back undoes one stage: the yes/no, then the count box, then list mode.
                if (inItemList) {
                    if (choiceOpen) {
                        closeDialog();
                        buyCount = 0;
                        confirmOpen = false;
                        return;
                    }
                    if (confirmOpen) {
                        buyCount = 0;
                        confirmOpen = false;
                        return;
                    }
                    itemIndex = 0;
                    inItemList = false;
                    return;
                }
                // Back from the category level returns to the buy/sell box with the first stocked
                // category and the small box size.
                categoryIndex = shopCategory;
                itemIndex = 0;
                shopChoiceOpen = true;
                menuWidth = 100;
                menuHeight = 70;
                break;
            default:
                break;
        }
    }

    /**
     * Passes keys to handleMenuKey only when keyReady is set, the menu is open and keyTimer is
     * either at zero or within 100 ms of its full duration, which is 400-500 ms remaining for this
     * 500 ms timer.
     */
    public final void menuKeyPressed(int key) {
        DebugLog.logText(51, keyReady + "==keyPressed==" + keyTimer.getRemaining() + "    ===keyCode=" + key);
        if (keyReady && menuOpen && (keyTimer.getRemaining() == 0L || keyTimer.getRemaining() >= keyTimer.duration - 100L)) {
            handleMenuKey(key);
        }
    }

    /**
     * When the running key timer reports its full duration remaining, it is paused and keys are
     * accepted again. onKeyReleased starts it and clears keyReady.
     */
    public final void updateKeyTimer() {
        if (keyTimer.running && keyTimer.getRemaining() == keyTimer.duration) {
            keyTimer.pause();
            keyReady = true;
        }
    }

    /**
     * Handles keys only while the dig prompt is open. Accepting "yes" starts and finishes the dig.
     * Accepting either answer or backing out releases the player's block and closes the prompt.
     */
    public final void digKeyPressed(int key) {
        if (digPromptOpen) {
            DebugLog.logText(50, "inblock=" + digPromptOpen);
            switch (key) {
                case 1:
                case 131072:
                    if (choiceIndex == 0) {
                        gameController.startDig(digTarget);
                        gameController.finishDig();
                    }
                    gameController.player.releaseBlock();
                    closeDialog();
                    digPromptOpen = false;
                    return;
                case 2:
                    // The cursor is clamped to the two options here, not left to the paint.
                    choiceIndex = choiceIndex <= 0 ? 0 : choiceIndex - 1;
                    return;
                case 4:
                    choiceIndex = choiceIndex >= 1 ? 1 : choiceIndex + 1;
                    return;
                case 262144:
                    gameController.player.releaseBlock();
                    closeDialog();
                    digPromptOpen = false;
                    break;
                default:
                    break;
            }
        }
    }

    private void handleMenuKey(int key) {
        // While the purchase screen is up it takes every menu key.
        if (smsOpen) {
            smsScreen.keyPressed(key);
            return;
        }
        switch (state) {
            case 0:
                attrKey(key);
                return;
            case 1:
                pulseKey(key);
                return;
            case 2:
                bagKey(key);
                return;
            case 3:
                equipKey(key);
                return;
            case 4:
                skillKey(key);
                return;
            case 5:
                craftKey(key);
                // The craft rate is recomputed after every craft key so it follows tab changes.
                updateCraftRate();
                return;
            case 6:
                taskKey(key);
                return;
            case 7:
                systemKey(key);
                return;
            case 8:
                feeKey(key);
                break;
            case 9:
                switch (key) {
                    case 1:
                    case 131072:
                        switch (tabIndex) {
                            case 0:
                                setState(0);
                                return;
                            case 1:
                                setState(1);
                                return;
                            case 2:
                                setState(2);
                                return;
                            case 3:
                                setState(3);
                                return;
                            case 4:
                                // The skill tab stays locked, showing only its tip script, until
                                // event11100 is non-zero or fee 8 is paid.
                                if (gameController.events.evaluate("event11100") == 0L && !GameConfig.isFeePaid(8)) {
                                    gameController.runScript(GameConfig.tips[1], null);
                                    return;
                                }
                                // The skill list is built at this point because drawSkillPanel
                                // reads skillList directly.
                                skillList = player.buildActiveSkillNames();
                                setState(4);
                                return;
                            case 5:
                                updateCraftRate();
                                setState(5);
                                return;
                            case 6:
                                setState(6);
                                return;
                            case 7:
                                setState(7);
                                return;
                            case 8:
                                // Entering the fee list from the menu clears closeMenuOnExit, so
                                // backing out returns to the main menu.
                                closeMenuOnExit = false;
                                setState(8);
                                break;
                            default:
                                break;
                        }
                        return;
                    case 2:
                        // Steps one beyond the range at either end. drawStateScreen wraps the
                        // value on the next paint.
                        tabIndex = tabIndex < 0 ? maxLevel : tabIndex - 1;
                        return;
                    case 4:
                        tabIndex = tabIndex > maxLevel ? 0 : tabIndex + 1;
                        return;
                    case 262144:
                        // Closing the menu resets the tab, highlight and slide position so the
                        // next opening slides in again.
                        menuOpen = false;
                        tabIndex = 0;
                        layoutMode = 5;
                        scrollY = display.height;
                        pulseMoving = false;
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Handles fee-list keys. Accepting maps the entry to a purchase id and opens the SMS screen
     * unless the matching fee flag is already paid, 2 and 4 move the cursor, and back closes the
     * SMS screen or the list.
     */
    private void feeKey(int key) {
        scrollOffset = 0;
        timerLong.start();
        switch (key) {
            case 1:
            case 131072:
                // In the main list most entries open one purchase id and skip it when their fee
                // flag is set. For example, entry 1 opens purchase 1 while fee 0 is unpaid,
                // otherwise purchase 10 while fee 1 is unpaid.
                if (!feeExtra) {
                    switch (feeIndex) {
                        case 0:
                            if (!GameConfig.isFeePaid(7)) {
                                openPurchase(0);
                                return;
                            }
                            break;
                        case 1:
                            if (!GameConfig.isFeePaid(0)) {
                                openPurchase(1);
                                return;
                            }
                            if (!GameConfig.isFeePaid(1)) {
                                openPurchase(10);
                                return;
                            }
                            break;
                        case 2:
                            openPurchase(2);
                            return;
                        case 3:
                            if (!GameConfig.isFeePaid(4)) {
                                openPurchase(3);
                                return;
                            }
                            break;
                        case 4:
                            if (!GameConfig.isFeePaid(8)) {
                                openPurchase(4);
                                return;
                            }
                            break;
                        case 5:
                            if (!GameConfig.isFeePaid(5)) {
                                openPurchase(5);
                                return;
                            }
                            break;
                        case 6:
                            if (!GameConfig.isFeePaid(12)) {
                                // Entry 6 opens purchase 18 when fees 101, 102 and 103 are all
                                // paid, and purchase 17 otherwise.
                                if (GameConfig.isFeePaid(101) && GameConfig.isFeePaid(102)
                                        && GameConfig.isFeePaid(103)) {
                                    openPurchase(18);
                                    return;
                                }
                                openPurchase(17);
                                return;
                            }
                            break;
                        case 7:
                            if (!GameConfig.isFeePaid(13)) {
                                openPurchase(20);
                                return;
                            }
                            break;
                        case 8:
                            if (!GameConfig.isFeePaid(14)) {
                                openPurchase(21);
                                return;
                            }
                            break;
                        case 9:
                            if (!GameConfig.isFeePaid(15)) {
                                openPurchase(7);
                                return;
                            }
                            break;
                        case 10:
                            // Entry 10 switches to the extra list, whose first four entries always
                            // open purchases 6, 11, 12 and 13.
                            feeExtra = true;
                            feeIndex = 0;
                            return;
                        default:
                            break;
                    }
                } else {
                    switch (feeIndex) {
                        case 0:
                            openPurchase(6);
                            return;
                        case 1:
                            openPurchase(11);
                            return;
                        case 2:
                            openPurchase(12);
                            return;
                        case 3:
                            openPurchase(13);
                            return;
                        default:
                            break;
                    }
                }
                // Reached when the chosen entry is already paid or has no case, and shows an
                // "already bought" toast.
                showToast("已购买");
                return;
            case 2:
                feeIndex--;
                return;
            case 4:
                feeIndex++;
                return;
            case 262144:
                // Back on the SMS screen does nothing while smsLocked is set. Otherwise it hides
                // the screen and sets smsCancelled, which onPurchaseFailed reads.
                if (smsOpen) {
                    if (smsLocked) {
                        return;
                    }
                    smsOpen = false;
                    // With closeMenuOnCancel the whole menu closes and is reset to the main-menu
                    // state directly, without setState.
                    if (closeMenuOnCancel) {
                        menuOpen = false;
                        tabIndex = 0;
                        layoutMode = 5;
                        scrollY = display.height;
                        pulseMoving = false;
                        state = 9;
                        feeIndex = 0;
                    }
                    smsCancelled = true;
                    return;
                }
                feeIndex = 0;
                // Back from the extra list returns to the main list. Back from the main list
                // returns to the main menu.
                if (feeExtra) {
                    feeExtra = false;
                    return;
                }
                setState(9);
                // With closeMenuOnExit the menu also closes and its slide resets.
                if (closeMenuOnExit) {
                    menuOpen = false;
                    tabIndex = 0;
                    layoutMode = 5;
                    scrollY = display.height;
                    pulseMoving = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles meridian keys in three layers: chart selection, point selection (pointOpen) and a
     * yes/no box to open a point. Several branches check or set tutorial event flags and run the
     * meridian tip script.
     */
    private void pulseKey(int key) {
        scrollOffset = 0;
        timerLong.start();
        switch (key) {
            case 1:
            case 131072:
                // In point mode, accepting first checks the chart's prerequisites, then asks
                // yes/no. Answering yes opens the point when cultivation allows.
                if (pointOpen) {
                    if (choiceOpen) {
                        if (choiceIndex == 0) {
                            int cost;
                            // A point opens only if it has a positive cost and is not yet open.
                            // The cost is -1 while cultivation is below it. Cultivation is
                            // deducted after the stats are recalculated.
                            if ((cost = player.getMeridianRequirement(pointRow, pointIndex)) > 0
                                    && !player.isMeridianOpen(pointRow, pointIndex)) {
                                // While event11100 is 0 the tip script runs on opening a point. A
                                // point on chart 0 also sets event11100 to 1.
                                if (gameController.events.evaluate("event11100") == 0L) {
                                    DebugLog.logText(59, "------------>>>>>>xdIndex=" + pointRow);
                                    if (pointRow == 0) {
                                        DebugLog.logText(59, "------------标记事件>>>>>>event11100=1");
                                        gameController.events.evaluate("event11100=1");
                                    }
                                    gameController.runScript(GameConfig.tips[0], null);
                                }
                                // The point is marked open, stats are recomputed and hit points
                                // are refilled to the new maximum before the cost is deducted.
                                player.setMeridianOpen(pointRow, pointIndex, true);
                                player.refreshStats();
                                player.setCurrentHp(player.getMaxHp());
                                player.cultivation = player.cultivation - cost;
                                showToast("开通成功！消耗修为" + cost + "点");
                            } else {
                                showToast("修为值不够,穴道可在商城开通");
                            }
                        }
                        closeDialog();
                        return;
                    }
                    DebugLog.logText(23, "------");
                    if (!player.isMeridianOpen(pointRow, pointIndex)) {
                        // Point 5 of chart 0 needs chart 0's flags for points 0, 1 and 4. Point 5
                        // of chart 2 needs points 1, 2 and 3 of chart 2.
                        if (pointRow == 0 && pointIndex == 5) {
                            if (player.meridian0Point1 && player.meridian0Point0 && player.meridian0Point4) {
                                showChoice("是否打通穴道？", new LayeredSprite[]{
                                        yesNoChoices[0].currentFrame().getSprite(),
                                        yesNoChoices[1].currentFrame().getSprite()});
                                return;
                            }
                            showToast("请先打通曲骨、会阴、巨厥！");
                            return;
                        }
                        if (pointRow == 2 && pointIndex == 5) {
                            if (player.meridian2Point1 && player.meridian2Point2 && player.meridian2Point3) {
                                showChoice("是否打通穴道？", new LayeredSprite[]{
                                        yesNoChoices[0].currentFrame().getSprite(),
                                        yesNoChoices[1].currentFrame().getSprite()});
                                return;
                            }
                            showToast("请先打通腰俞、命门、灵台！");
                            return;
                        }
                        showChoice("是否打通穴道？", new LayeredSprite[]{yesNoChoices[0].currentFrame().getSprite(),
                                yesNoChoices[1].currentFrame().getSprite()});
                        return;
                    }
                    showToast("穴道已开通");
                    return;
                }
                // Entering point mode on chart 0 the first time sets event11000 and runs the tip.
                // On another chart before event11000 is set, it runs the tip and stays at chart
                // level.
                if (pointRow == 0 && gameController.events.evaluate("event11000") == 0L) {
                    DebugLog.logText(49, "------------>标记事件>>>>>>event11000=1");
                    gameController.events.evaluate("event11000=1");
                    gameController.runScript(GameConfig.tips[0], null);
                } else if (gameController.events.evaluate("event11000") == 0L) {
                    gameController.runScript(GameConfig.tips[0], null);
                    return;
                }
                pointOpen = true;
                return;
            case 2:
                if (!choiceOpen) {
                    if (pointOpen) {
                        pointIndex--;
                        if (pointRow != 0) {
                            return;
                        }
                        break;
                    }
                    // Outside point mode, keys 2 and 16 step the chart by +2, wrapping past 3 to
                    // 1, so 0 goes to 2, then 1, then 3.
                    if (pointRow < 3) {
                        pointRow += 2;
                    }
                    if (pointRow > 3) {
                        pointRow = 1;
                        return;
                    }
                    break;
                }
                choiceIndex--;
                return;
            case 4:
                if (!choiceOpen) {
                    if (pointOpen) {
                        pointIndex++;
                        if (pointRow != 0) {
                            return;
                        }
                        break;
                    }
                    // Keys 4 and 8 step the chart by -2, wrapping below 0 to 2, so 3 goes to 1,
                    // then 2, then 0.
                    if (pointRow > 0) {
                        pointRow -= 2;
                    }
                    if (pointRow < 0) {
                        pointRow = 2;
                        return;
                    }
                    break;
                }
                choiceIndex++;
                return;
            case 8:
                if (!choiceOpen) {
                    if (pointOpen) {
                        pointIndex--;
                        if (pointRow != 0) {
                            return;
                        }
                        break;
                    }
                    if (pointRow > 0) {
                        pointRow -= 2;
                    }
                    if (pointRow < 0) {
                        pointRow = 2;
                        return;
                    }
                }
                break;
            case 16:
                if (!choiceOpen) {
                    if (pointOpen) {
                        pointIndex++;
                        if (pointRow != 0) {
                            return;
                        }
                        break;
                    }
                    if (pointRow < 3) {
                        pointRow += 2;
                    }
                    if (pointRow > 3) {
                        pointRow = 1;
                        return;
                    }
                }
                break;
            // Back closes the yes/no box, then leaves point mode unless the tutorial state blocks
            // it. From chart level it resets the cursor and returns to the main menu.
            case 262144: {
                if (choiceOpen) {
                    closeDialog();
                    return;
                }
                if (pointOpen) {
                    if (gameController.events.evaluate("event11100") == 0L
                            && gameController.events.evaluate("event11000") == 1L && !GameConfig.isFeePaid(8)) {
                        gameController.runScript(GameConfig.tips[0], null);
                        return;
                    }
                    pointOpen = false;
                    return;
                }
                pointRow = 0;
                pointIndex = 0;
                setState(9);
                DebugLog.logText(49, "----------返回主菜单--------------");
                // event11110 is set to 1 only while event11000 is 0, and is reset to 0 right after
                // the tip script runs, so the script sees it during this one call.
                if (gameController.events.evaluate("event11000") == 0L) {
                    gameController.events.evaluate("event11110=1");
                }
                gameController.runScript(GameConfig.tips[0], null);
                gameController.events.evaluate("event11110=0");
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles system keys. At entry level, accepting opens the selected entry's sub-screen, except
     * exit, which leaves for a new ChapterScene(2). Inside a sub-screen, accept saves, loads or
     * closes, 2 and 4 move the slot or help line, and 8 and 16 change the volume.
     */
    private void systemKey(int key) {
        switch (key) {
            case 1:
            case 131072:
                if (!volumeOpen) {
                    // Exit stops the music and replaces the scene. The volume entry first reads
                    // the current volume into volumeLevel.
                    if (systemIndex == 4) {
                        Music.stop();
                        display.setScene(new ChapterScene(2));
                    } else if (systemIndex == 2) {
                        if (!Music.isMuted() && Music.getVolume() != 0) {
                            volumeLevel = Music.getVolume() / 25;
                        } else {
                            volumeLevel = 0;
                        }
                        DebugLog.logText(60, "volume=" + volumeLevel);
                    }
                    volumeOpen = true;
                    return;
                }
                // Sub-screen actions: save into the selected slot, load it only when it holds a
                // record, or close the volume or help screen.
                switch (systemIndex) {
                    case 0:
                        gameController.saveGame(slotIndex);
                        return;
                    case 1:
                        if (GameConfig.shareRecords[slotIndex] != null) {
                            Music.stop();
                            display.setScene(new ChapterScene(GameConfig.shareRecords[slotIndex], false));
                            return;
                        }
                        return;
                    case 2:
                        volumeOpen = false;
                        return;
                    case 3:
                        volumeOpen = false;
                        return;
                    default:
                        return;
                }
            case 2:
                if (volumeOpen) {
                    if (systemIndex == 3) {
                        // Help scrolling wraps between the first and last line.
                        helpScroll = helpScroll == 0 ? helpLines.length - 1 : helpScroll - 1;
                        return;
                    }
                    // Slot stepping is unbounded here, and drawSystemPanel clamps it to 0..2.
                    slotIndex--;
                    return;
                }
                systemIndex = systemIndex <= 0 ? 4 : systemIndex - 1;
                return;
            case 4:
                if (volumeOpen) {
                    if (systemIndex == 3) {
                        helpScroll = helpScroll == helpLines.length - 1 ? 0 : helpScroll + 1;
                        return;
                    }
                    slotIndex++;
                    return;
                }
                systemIndex = systemIndex >= 4 ? 0 : systemIndex + 1;
                return;
            case 8:
                // Lowering to 0 mutes the music. Otherwise the volume becomes level times 25, so
                // level 3 sets 75.
                if (systemIndex == 2) {
                    volumeLevel--;
                    if (volumeLevel <= 0) {
                        volumeLevel = 0;
                        Music.setMuted(true);
                        return;
                    }
                    Music.setVolume(volumeLevel * 25);
                    return;
                }
                break;
            case 16:
                if (systemIndex == 2) {
                    // Raising is capped at 4. Reaching level 1 unmutes before the volume is set.
                    volumeLevel++;
                    if (volumeLevel > 4) {
                        volumeLevel = 4;
                        return;
                    }
                    if (volumeLevel == 1) {
                        Music.setMuted(false);
                    }
                    Music.setVolume(volumeLevel * 25);
                    return;
                }
                break;
            // Both cursors reset first, then back closes the sub-screen or returns to the main
            // menu.
            case 262144:
                slotIndex = 0;
                systemIndex = 0;
                if (volumeOpen) {
                    volumeOpen = false;
                    return;
                }
                setState(9);
                break;
            default:
                break;
        }
    }

    /**
     * Handles skill keys. Accepting on a bindable skill opens the slot picker, and accepting there
     * binds skillId to keySlot. Several branches advance the skill tutorial events 21000 and
     * 21100.
     */
    private void skillKey(int key) {
        switch (key) {
            case 1:
            case 131072:
                DebugLog.logText(48, "------------->KEY_SOFTKEY_LEFT " + skillOpen);
                if (skillOpen) {
                    keySlot = keySlot < 0 ? 0 : keySlot > 5 ? 5 : keySlot;
                    // With event21000 set and event21100 still 0, the first binding sets
                    // event21100 and runs the skill tip.
                    if (gameController.events.evaluate("event21000") == 1L
                            && gameController.events.evaluate("event21100") == 0L) {
                        DebugLog.logText(49, "------------>标记事件>>>>>>event21100=1");
                        gameController.events.evaluate("event21100=1");
                        gameController.runScript(GameConfig.tips[1], null);
                    }
                    if (player.skills[skillId].bindable) {
                        player.setSlot(keySlot, (byte) skillId);
                        showToast("快捷键设置为 " + (keySlot + 1) + " 键");
                    } else {
                        showToast("无法定义");
                    }
                    skillOpen = false;
                    return;
                }
                if (gameController.events.evaluate("event21000") == 0L
                        && gameController.events.evaluate("event21100") == 0L) {
                    DebugLog.logText(49, "------------标记事件>>>>>>event21000=1");
                    gameController.events.evaluate("event21000=1");
                    gameController.runScript(GameConfig.tips[1], null);
                }
                // Non-bindable skills get a "cannot assign" toast instead of the picker.
                if (player.skills[skillId].bindable) {
                    scrollOffset = 0;
                    timerLong.start();
                    timerLong.resume();
                    skillOpen = true;
                    return;
                }
                showToast("无法定义");
                return;
            case 2:
                if (skillOpen) {
                    // The slots form two rows of three, so 2 and 4 jump between rows. For example,
                    // slot 4 goes to 1 and slot 0 goes to 3.
                    keySlot = keySlot >= 3 ? keySlot - 3 : keySlot;
                    return;
                }
                skillIndex--;
                scrollOffset = 0;
                timerLong.start();
                return;
            case 4:
                if (skillOpen) {
                    keySlot = keySlot < 3 ? keySlot + 3 : keySlot;
                    return;
                }
                skillIndex++;
                scrollOffset = 0;
                timerLong.start();
                return;
            case 8:
                if (skillOpen) {
                    // Keys 8 and 16 step the slot without bounds, and drawSkillPanel clamps it to
                    // 0..5.
                    keySlot--;
                    return;
                }
                break;
            case 16:
                if (skillOpen) {
                    keySlot++;
                    return;
                }
                break;
            case 262144:
                DebugLog.logText(60, "右软件");
                // Back works only when event21000 is non-zero and the state is not event21000 = 1
                // with event21100 = 0. Otherwise it just reruns the skill tip.
                if (gameController.events.evaluate("event21000") != 0L
                        && (gameController.events.evaluate("event21100") != 0L
                        || gameController.events.evaluate("event21000") != 1L)) {
                    if (skillOpen) {
                        skillOpen = false;
                        return;
                    }
                    timerLong.start();
                    timerLong.resume();
                    skillIndex = 0;
                    keySlot = 0;
                    scrollOffset = 0;
                    setState(9);
                    DebugLog.logText(60, "-------招式返回主菜单--------------");
                    gameController.runScript(GameConfig.tips[1], null);
                    break;
                }
                DebugLog.logText(60, "条件符合");
                gameController.runScript(GameConfig.tips[1], null);
                return;
            default:
                break;
        }
    }

    /**
     * Handles task keys. 2 and 4 move the cursor, back resets the count and returns to the menu,
     * and every key restarts the description scroll.
     */
    private void taskKey(int key) {
        timerLong.start();
        timerLong.resume();
        scrollOffset = 0;
        switch (key) {
            case 1:
            case 131072:
                return;
            case 2:
                taskIndex--;
                return;
            case 4:
                taskIndex++;
                return;
            case 8:
                return;
            case 262144:
                // taskCount is cleared so drawTaskPanel counts active side tasks again on the next
                // visit.
                taskCount = 0;
                taskIndex = 0;
                setState(9);
                break;
            default:
                break;
        }
    }

    /**
     * Handles craft keys. Accepting opens the list, then a yes/no, and applies the recipe on yes.
     * 8 and 16 switch tabs outside the list. Cases that break out of the switch end by running the
     * craft tip script.
     */
    private void craftKey(int action) {
        timerLong.start();
        timerLong.resume();
        scrollOffset = 0;
        switch (action) {
            case 1:
            case 131072:
                if (craftListOpen) {
                    if (!choiceOpen) {
                        if (craftTab != 2) {
                            if (craftTab == 0) {
                                showChoice("是否升级？", new LayeredSprite[]{
                                        yesNoChoices[0].currentFrame().getSprite(),
                                        yesNoChoices[1].currentFrame().getSprite()});
                                return;
                            }
                            if (craftTab == 1) {
                                showChoice("是否充能？", new LayeredSprite[]{
                                        yesNoChoices[0].currentFrame().getSprite(),
                                        yesNoChoices[1].currentFrame().getSprite()});
                                return;
                            }
                        }
                        return;
                    }
                    // The recipe is found by comparing names[craftIndex] with each recipe name
                    // using ==, relying on the shared String references.
                    if (choiceIndex == 0) {
                        if (craftTab == 0) {
                            for (int i = 0; i < GameConfig.strengthenItems.length; i++) {
                                if (names[craftIndex] == GameConfig.strengthenItems[i].getResultName()) {
                                    if (GameConfig.strengthenItems[i].apply(player)) {
                                        showToast("升级成功");
                                        break;
                                    }
                                    showToast("材料不足");
                                    break;
                                }
                            }
                        } else if (craftTab == 1) {
                            for (int i = 0; i < GameConfig.otherItems.length; i++) {
                                if (names[craftIndex] == GameConfig.otherItems[i].id) {
                                    if (GameConfig.otherItems[i].apply(player)) {
                                        showToast("充能成功");
                                        // A successful charge sets event30004, which the back key
                                        // checks before closing the charge list.
                                        gameController.events.evaluate("event30004=1");
                                        gameController.runScript(GameConfig.tips[2], null);
                                        break;
                                    }
                                    showToast("材料不足,商城可开启无限灵力");
                                    break;
                                }
                            }
                        }
                    }
                    closeDialog();
                    return;
                }
                // Opening the list on tabs 0 and 2 needs event30002 = 1. Otherwise only the tip
                // runs.
                if (craftTab != 1 && gameController.events.evaluate("event30002") != 1L) {
                    gameController.runScript(GameConfig.tips[2], null);
                    return;
                }
                // Tabs 0 and 1 need entries in bag bucket 4 and tab 2 needs entries in bucket 3.
                // Opening the charge tab sets event30002 and falls through to the tip script.
                if (bagList.getBucket(4).size() != 0 && craftTab < 2
                        || bagList.getBucket(3).size() != 0 && craftTab == 2) {
                    craftListOpen = true;
                    if (craftTab == 1) {
                        gameController.events.evaluate("event30002=1");
                        break;
                    }
                    return;
                }
                showToast("没有条目");
                return;
            case 2:
                if (choiceOpen) {
                    choiceIndex--;
                    return;
                }
                if (craftListOpen) {
                    craftIndex--;
                    return;
                }
                return;
            case 4:
                if (choiceOpen) {
                    choiceIndex++;
                    return;
                }
                if (craftListOpen) {
                    craftIndex++;
                    return;
                }
                return;
            case 8:
                if (!choiceOpen && !craftListOpen) {
                    // Tab stepping is unbounded here, and the paint clamps the tab to 0..2.
                    craftTab = craftTab < 0 ? 0 : craftTab - 1;
                    return;
                }
                return;
            case 16:
                if (!choiceOpen && !craftListOpen) {
                    craftTab = craftTab > 2 ? 2 : craftTab + 1;
                    return;
                }
                return;
            case 262144:
                if (craftListOpen) {
                    if (!choiceOpen) {
                        // The charge list cannot be closed until event30004 is set.
                        if (craftTab == 1 && gameController.events.evaluate("event30004") != 1L) {
                            gameController.runScript(GameConfig.tips[2], null);
                            return;
                        }
                        // Closing the list also returns to tab 0.
                        craftTab = 0;
                        craftIndex = 0;
                        craftListOpen = false;
                        return;
                    }
                    closeDialog();
                    return;
                }
                // Leaving the panel needs event30002. Otherwise control falls through to the tip
                // script.
                if (gameController.events.evaluate("event30002") == 1L) {
                    setState(9);
                    return;
                }
                break;
            default:
                return;
        }
        gameController.runScript(GameConfig.tips[2], null);
    }

    /**
     * Rebuilds craftRate from a base of 5. The small bonus adds 5 * 4 / 10 = 2 and the large adds
     * 5 * 8 / 10 = 4, so both give 11. Tab 0 uses the upgrade flags and tabs 1 and 2 use the
     * charge flags.
     */
    private void updateCraftRate() {
        this.craftRate = 5;
        craftTab = craftTab < 0 ? 0 : craftTab > 2 ? 2 : craftTab;
        int baseRate = this.craftRate;
        if (craftTab == 0) {
            if (player.upgradeBonusSmall) {
                this.craftRate += baseRate * 4 / 10;
            }
            if (player.upgradeBonusLarge) {
                this.craftRate += baseRate * 8 / 10;
            }
        } else {
            if (player.chargeBonusSmall) {
                this.craftRate += baseRate * 4 / 10;
            }
            if (player.chargeBonusLarge) {
                this.craftRate += baseRate * 8 / 10;
            }
        }
    }

    /**
     * Handles equipment keys. Accepting opens the candidate list, then a yes/no, and "yes" swaps
     * the chosen item into its slot. After each key with the list open and no dialog, currentItem
     * is reloaded so the stat preview follows the cursor.
     */
    private void equipKey(int key) {
        switch (key) {
            case 1:
            case 131072:
                // Opening fails quietly, after the toast from loadEquipList, when the slot has no
                // candidates.
                if (!equipListOpen) {
                    equipItemIndex = 0;
                    currentItem = loadEquipList();
                    if (currentItem == null) {
                        return;
                    }
                    equipListOpen = true;
                    break;
                }
                if (!choiceOpen) {
                    showChoice("是否装备", new LayeredSprite[]{yesNoChoices[0].currentFrame().getSprite(),
                            yesNoChoices[1].currentFrame().getSprite()});
                    break;
                }
                // On "yes" the item under the cursor is reloaded, the worn item of its slot goes
                // back to the bag, the new item is equipped and stats are refreshed before the new
                // item leaves the bag.
                if (choiceIndex == 0) {
                    currentItem = loadEquipList();
                    switch (currentItem.equipSlot) {
                        case 1:
                            bagList.addItem(player.weapon);
                            player.equipWeapon(currentItem, gameController);
                            break;
                        case 2:
                            bagList.addItem(player.armor);
                            player.equipArmor(currentItem, gameController);
                            break;
                        case 3:
                            bagList.addItem(player.shoes);
                            player.equipShoes(currentItem, gameController);
                            break;
                        case 4:
                            bagList.addItem(player.helmet);
                            player.equipHelmet(currentItem, gameController);
                            break;
                        default:
                            break;
                    }
                    player.refreshStats();
                    bagList.removeItem(currentItem, 1);
                    currentItem = null;
                }
                equipListOpen = false;
                closeDialog();
                break;
            case 2:
                if (equipListOpen) {
                    if (choiceOpen) {
                        choiceIndex--;
                        break;
                    }
                    equipItemIndex--;
                    break;
                }
                equipIndex--;
                break;
            case 4:
                if (equipListOpen) {
                    if (choiceOpen) {
                        choiceIndex++;
                        break;
                    }
                    equipItemIndex++;
                    break;
                }
                equipIndex++;
                break;
            case 262144:
                if (!choiceOpen) {
                    if (equipListOpen) {
                        equipListOpen = false;
                        currentItem = null;
                        break;
                    }
                    // When the panel was reached from the bag, back returns to the bag instead of
                    // the main menu.
                    if (fromBag) {
                        fromBag = false;
                        setState(2);
                        break;
                    }
                    equipIndex = 0;
                    setState(9);
                    break;
                }
                closeDialog();
                break;
            default:
                break;
        }
        // Reloading here keeps itemNames, itemColors and currentItem in step with equipItemIndex.
        if (equipListOpen && !choiceOpen) {
            currentItem = loadEquipList();
        }
    }

    /**
     * Loads the candidate list for the slot at equipIndex into itemNames and itemColors, clamps
     * the cursor and returns the item under it after running that item's script. It returns null,
     * with a toast, when the list is empty.
     */
    private Item loadEquipList() {
        Vector list = null;
        // Slot rows map to groups as 0 to fourthGroup, 1 to secondGroup, 2 to thirdGroup and 3 to
        // firstGroup. bagKey uses the same mapping for equip slots 4, 2, 3 and 1.
        if (equipIndex == 0) {
            list = bagList.fourthGroup;
        } else if (equipIndex == 1) {
            list = bagList.secondGroup;
        } else if (equipIndex == 2) {
            list = bagList.thirdGroup;
        } else if (equipIndex == 3) {
            list = bagList.firstGroup;
        }
        if (list.size() <= 0) {
            showToast("没有可用装备");
            return null;
        }
        DebugLog.logText(73, equipItemIndex + "<====");
        // The name and colour caches are rebuilt on every call, so they match the group's current
        // contents.
        itemTotal = list.size();
        itemNames = new String[list.size()];
        itemColors = new int[list.size()];
        for (int i = 0; i < itemTotal; i++) {
            itemNames[i] = ((Item) list.elementAt(i)).name;
            itemColors[i] = ((Item) list.elementAt(i)).quality;
        }
        equipItemIndex = equipItemIndex <= 0 ? 0 : equipItemIndex >= itemTotal - 1 ? itemTotal - 1 : equipItemIndex;
        DebugLog.logText(73, equipItemIndex + "====>" + list.elementAt(equipItemIndex));
        Item item;
        // The item's script runs with the item, and stats are refreshed, on every load, which
        // means on every cursor move in the list.
        if ((item = (Item) list.elementAt(equipItemIndex)) != null) {
            gameController.runScript(item.script, item);
            player.refreshStats();
            return item;
        }
        return null;
    }

    /**
     * Handles bag keys. Accepting enters the list, then asks yes/no. "Yes" uses items of category
     * 2 and equips items of categories 0 and 1, then jumps to the equipment panel.
     */
    private void bagKey(int key) {
        switch (key) {
            case 1:
            case 131072:
                if (inItemList) {
                    if (choiceOpen) {
                        if (choiceIndex == 0) {
                            if (categoryIndex == 2) {
                                Item item = (Item) bagList.getBucket(categoryIndex).elementAt(itemIndex);
                                item.use(gameController);
                            } else if (categoryIndex == 1 || categoryIndex == 0) {
                                // Equipping sets equipIndex to the matching equipment row, returns
                                // the worn item to the bag and marks fromBag so back returns here.
                                Item item = (Item) bagList.getBucket(categoryIndex).elementAt(itemIndex);
                                switch (item.equipSlot) {
                                    case 1:
                                        equipIndex = 3;
                                        bagList.addItem(player.weapon);
                                        player.equipWeapon(item, gameController);
                                        break;
                                    case 2:
                                        equipIndex = 1;
                                        bagList.addItem(player.armor);
                                        player.equipArmor(item, gameController);
                                        break;
                                    case 3:
                                        equipIndex = 2;
                                        bagList.addItem(player.shoes);
                                        player.equipShoes(item, gameController);
                                        break;
                                    case 4:
                                        equipIndex = 0;
                                        bagList.addItem(player.helmet);
                                        player.equipHelmet(item, gameController);
                                        break;
                                    default:
                                        break;
                                }
                                bagList.removeItem(item, 1);
                                fromBag = true;
                                setState(3);
                            }
                        }
                        System.out.println(choiceOpen);
                        closeDialog();
                        return;
                    }
                    Item item = (Item) bagList.getBucket(categoryIndex).elementAt(itemIndex);
                    // Category 3 items can never be used, and category 2 items need a non-zero
                    // useType. Other cases get a "cannot use" toast.
                    if (categoryIndex != 3 && (categoryIndex != 2 || item.useType != 0)) {
                        String text;
                        if (categoryIndex == 2) {
                            text = "是否使用物品？";
                        } else if (categoryIndex == 1) {
                            text = "是否装备？";
                        } else {
                            text = "是否使用？";
                        }
                        showChoice(text, new LayeredSprite[]{yesNoChoices[0].currentFrame().getSprite(),
                                yesNoChoices[1].currentFrame().getSprite()});
                        return;
                    }
                    showToast("无法使用");
                    return;
                }
                // The list opens only when the current category has items.
                if (bagList.getBucket(categoryIndex).size() != 0) {
                    inItemList = true;
                    return;
                }
                showToast("没有条目");
                return;
            case 2:
                if (choiceOpen) {
                    choiceIndex--;
                    return;
                }
                if (inItemList) {
                    itemIndex--;
                    return;
                }
                break;
            case 4:
                if (choiceOpen) {
                    choiceIndex++;
                    return;
                }
                if (inItemList) {
                    itemIndex++;
                    return;
                }
                break;
            case 8:
                if (!choiceOpen && !inItemList) {
                    // Category stepping outside the list is unbounded here, and drawBagList clamps
                    // it to 0..2.
                    categoryIndex = categoryIndex < 0 ? 0 : categoryIndex - 1;
                    return;
                }
                break;
            case 16:
                if (!choiceOpen && !inItemList) {
                    categoryIndex = categoryIndex > 2 ? 2 : categoryIndex + 1;
                    return;
                }
                break;
            case 262144:
                if (choiceOpen) {
                    closeDialog();
                    return;
                }
                if (inItemList) {
                    itemIndex = 0;
                    inItemList = false;
                    return;
                }
                // Leaving the bag resets category, cursor and fromBag.
                fromBag = false;
                categoryIndex = 0;
                itemIndex = 0;
                setState(9);
                break;
            default:
                break;
        }
    }

    /**
     * The attribute panel only reacts to back, which returns to the main menu.
     */
    private void attrKey(int key) {
        switch (key) {
            case 262144:
                setState(9);
                break;
            default:
                break;
        }
    }

    /**
     * Starts the key timer and blocks keys on release, unless it is already running.
     * updateKeyTimer later re-enables keys.
     */
    public final void onKeyReleased() {
        if (!keyTimer.running) {
            keyTimer.start();
            keyTimer.resume();
            keyReady = false;
        }
        DebugLog.logText(51, keyTimer.running + "----keyReleased==" + keyTimer.getRemaining());
    }

    /**
     * Called once per frame. It advances the eight arrow animations and, on the main menu, slides
     * sceneY up by a quarter of its value until display.height - menuHeight. With height 320 and
     * menuHeight 240: 320, 240, 180, 135, 102, then clamped to 80.
     */
    public final void tick() {
        arrowImages[0].nextFrame();
        arrowImages[1].nextFrame();
        arrowImages[2].nextFrame();
        arrowImages[3].nextFrame();
        arrowImages[4].nextFrame();
        arrowImages[5].nextFrame();
        arrowImages[6].nextFrame();
        arrowImages[7].nextFrame();
        if (state == 9 && sceneY > display.height - menuHeight) {
            sceneY -= sceneY / 4;
            if (sceneY <= display.height - menuHeight) {
                sceneY = display.height - menuHeight;
            }
        }
    }

    /**
     * Draws one animated arrow with the whole screen as clip. direction indexes arrowImages.
     */
    public final void drawArrow(Graphics g, int x, int y, int direction) {
        arrowImages[direction].paint(g, images, x, y, 0, 0, display.width, display.height, null);
    }

    /**
     * Draws icon 3 at the bottom-right corner and icon 2 at the bottom-left. Each sprite's origin
     * offset places it inside the screen.
     */
    private void drawFooter(Graphics g) {
        drawMenuIcon(g, screenWidth, screenHeight, 3);
        drawMenuIcon(g, 0, screenHeight, 2);
    }

    public final void drawMenuIcon(Graphics graphics, int x, int y, int index) {
        LayeredSprite icon = menuIcons[index].currentFrame().getSprite();
        icon.paint(graphics, images, x, y, x + icon.originX, y + icon.originY, icon.width, icon.height, null, null);
    }

    /**
     * The toast text stays on screen for as long as timerShort has time remaining.
     */
    private void drawToast(Graphics graphics) {
        if (timerShort.getRemaining() > 0L) {
            background.drawLabel(graphics, toastText);
        }
    }

    /**
     * Draws the quantity box while confirmOpen is set: a 100x80 box at screen centre with plus and
     * minus sprites and the count right-aligned (anchor 24 = TOP|RIGHT) in a white field.
     */
    private void drawCountBox(Graphics g) {
        if (confirmOpen) {
            background.fillAndDrawBox(g, display.centerX - 50, display.centerY - 40, 100, 80,
                    GameConfig.systemBoxBgColor, 0);
            arrowPlus.paint(g, images, display.centerX - 20, display.centerY, 0, 0, display.width,
                    display.height, null, null);
            arrowMinus.paint(g, images, display.centerX + 20, display.centerY, 0, 0, display.width,
                    display.height, null, null);
            g.setClip(0, 0, display.width, display.height);
            g.setColor(0xFFFFFF);
            g.fillRect(display.centerX - 20, display.centerY - 15, 40, 30);
            g.setColor(0);
            g.drawString(String.valueOf(buyCount), display.centerX + 18, display.centerY, 24);
        }
    }

    /**
     * Fills a highlight box positioned by a MIDP-style anchor: bit 8 (RIGHT) shifts left by w, bit
     * 1 (HCENTER) by w/2, bit 32 (BOTTOM) up by h and bit 2 (VCENTER) by h/2. For example, anchor
     * 17 gives left = x - w/2, top = y. It leaves the clip set to the box.
     */
    private static void drawHighlight(Graphics g, int x, int y, int w, int h, int anchor) {
        int left = x - ((anchor & 8) != 0 ? w : (anchor & 1) != 0 ? w >> 1 : 0);
        int top = y - ((anchor & 0x20) != 0 ? h : (anchor & 2) != 0 ? h >> 1 : 0);
        g.setClip(left, top, w, h);
        g.setColor(0xFFFFB0);
        g.fillRect(left, top, w, h);
        g.setColor(0x995F26);
        g.drawRect(left + 1, top + 1, w - 3, h - 3);
        g.setColor(0xFFEE4F);
        g.drawRect(left, top, w, h);
    }

    /**
     * Draws a 1 px track and a 10 px knob. The knob sits at now * (h - 10) / max, so now 3, max 9
     * and h 60 put it 16 px down. Every caller passes a positive visible, so max is never zero
     * when the division runs.
     */
    private static void drawScrollBar(Graphics gr, int x, int y, int w, int h,
                                      int now, int max, int visible, int color) {
        // 条目少于一屏时不画
        if (max >= visible) {
            gr.setClip(x - w / 2, y, w, h);
            gr.setColor(color);
            gr.fillRect(x, y, 1, h);
            int yIndex = now * (h - 10) / max;
            gr.fillRect(x - w / 2, y + yIndex, w, 10);
        }
    }

    /**
     * Draws the yes/no box sized to fit its prompt line and options, with options stacked in
     * evenly spaced rows and the selected one highlighted. It also clamps choiceIndex into range.
     */
    private void drawChoiceBox(Graphics g, String text, LayeredSprite[] options, int selected, int x, int y,
                               int anchor) {
        DebugLog.logText(23, "----drawChoiceBox--2222222");
        if (choiceOpen) {
            // This clamp is what bounds the unbounded choiceIndex steps made by the key handlers.
            choiceIndex = choiceIndex >= choiceCount - 1 ? choiceCount - 1 : choiceIndex <= 0 ? 0 : choiceIndex;
            // Width is twice the option width plus margin. The loop replaces it with the wider of
            // each neighbouring pair of options.
            int optionsWidth = (options[0].width + GameConfig.systemBoxMaxHMargin) * 2;
            for (int i = 0; i < options.length - 1; i++) {
                if (options[i].width < options[i + 1].width) {
                    optionsWidth = (options[i + 1].width + GameConfig.systemBoxMaxHMargin) * 2;
                }
            }
            // Height leaves room for one row more than there are options, plus the vertical
            // margins.
            int optionsHeight = (options.length + 1) * (options[0].height + 2) + GameConfig.systemBoxMaxVMargin * 2;
            // Text width assumes every character is as wide as one CJK glyph.
            int textWidth = text.length() * charWidth + GameConfig.systemBoxMaxHMargin;
            int textHeight = lineHeight + GameConfig.systemBoxMinVMargin;
            int boxWidth = optionsWidth > textWidth ? optionsWidth : textWidth;
            // Callers pass anchor 3 (HCENTER|VCENTER), so the box is centred horizontally and
            // vertically around (x, y) with the 5 and 10 px adjustments.
            int left = x + 5 - ((anchor & 8) != 0 ? boxWidth + 10 : (anchor & 1) != 0 ? boxWidth + 10 >> 1 : 0);
            int top = y - ((anchor & 0x20) != 0 ? optionsHeight : (anchor & 2) != 0 ? optionsHeight >> 1 : 0);
            background.fillAndDrawBox(g, left - 2, top, optionsWidth > textWidth ? optionsWidth : textWidth,
                    optionsHeight + textHeight, GameConfig.dialogBgColor, 0);
            g.setClip(left, top, optionsWidth > textWidth ? optionsWidth : textWidth, optionsHeight + textHeight);
            Display.drawText(g, 0, text, left + 2 + GameConfig.systemBoxMinVMargin, top + GameConfig.systemBoxMinVMargin, 20);
            int centerX = left + (boxWidth >> 1) - 5;
            int rowY = top + GameConfig.systemBoxMinVMargin + textHeight;
            // Row spacing divides the height minus the margins by one more than the number of
            // options.
            int step = (optionsHeight - (GameConfig.systemBoxMinVMargin << 1)) / (options.length + 1);
            for (int i = 0; i < options.length; i++) {
                rowY += step;
                if (i == selected) {
                    drawHighlight(g, centerX - options[i].width / 2 - 10, rowY - options[i].height / 2 - 2,
                            options[i].width + 20, options[i].height + 5, 20);
                    // drawHighlight leaves the clip on the highlight; the options below need the box.
                    g.setClip(left, top, boxWidth, optionsHeight + textHeight);
                }
                // Sprites with a zero origin are centred by hand. Others are drawn at the row
                // centre and rely on their own origin.
                if (options[i].originX == 0 && options[i].originY == 0) {
                    options[i].paint(g, images, centerX - options[i].width / 2, rowY - options[i].height / 2,
                            centerX - options[i].width / 2 + options[i].originX,
                            rowY - options[i].height / 2 + options[i].originY, options[i].width,
                            options[i].height, null, null);
                } else {
                    options[i].paint(g, images, centerX, rowY, centerX + options[i].originX,
                            rowY + options[i].originY, options[i].width, options[i].height, null, null);
                }
            }
        }
    }

    /**
     * Draws the yes/no box for either a general choice or the dig prompt. Both use the same prompt
     * and options, and only one draw happens per frame.
     */
    private void drawDialogs(Graphics g) {
        if (choiceActive && !digPromptOpen) {
            DebugLog.logText(23, "+++++++++");
            drawChoiceBox(g, dialogText, choices, choiceIndex, display.centerX, display.centerY, 3);
            return;
        }
        if (digPromptOpen) {
            drawChoiceBox(g, dialogText, choices, choiceIndex, display.centerX, display.centerY, 3);
        }
    }

    /**
     * Draws the shop's buy/sell box with the two optionTexts in rows a third of the box height
     * apart, highlighting optionIndex.
     */
    private void drawShopChoice(Graphics g, int x, int y) {
        System.out.println("123231");
        background.fillAndDrawBox(g, x, y, menuWidth, menuHeight, GameConfig.dialogBgColor, 0);
        // For example, with menuHeight 70 and a margin m, step = (70 - 2m) / 3, and the first row
        // starts half a step above the margin so the two rows sit in the middle.
        int step = (menuHeight - (GameConfig.systemBoxMinVMargin << 1)) / 3;
        int rowY = y + GameConfig.systemBoxMinVMargin - (step >> 1);
        g.setFont(GameConfig.defaultFont);
        for (int i = 0; i < 2; i++) {
            rowY += step;
            if (i == optionIndex) {
                drawHighlight(g, x + (menuWidth >> 1), rowY, menuWidth - 20, step + 1, 17);
            }
            g.setColor(0xFFFFFF);
            g.setClip(0, 0, 240, 320);
            DialogView.drawPlainText(g, 0, optionTexts[i], x + (menuWidth >> 1), rowY + 1, 17);
        }
    }

    /**
     * Draws the two-option prompt with the same layout as the shop's buy/sell box.
     */
    private void drawPrompt(Graphics g, int x, int y) {
        background.fillAndDrawBox(g, x, y, menuWidth, menuHeight, GameConfig.dialogBgColor, 0);
        int step = (menuHeight - (GameConfig.systemBoxMinVMargin << 1)) / 3;
        int rowY = y + GameConfig.systemBoxMinVMargin - (step >> 1);
        g.setFont(GameConfig.defaultFont);
        for (int i = 0; i < 2; i++) {
            rowY += step;
            if (i == optionIndex) {
                drawHighlight(g, x + (menuWidth >> 1), rowY, menuWidth - 20, step + 1, 17);
            }
            g.setColor(0xFFFFFF);
            g.setClip(0, 0, 240, 320);
            DialogView.drawPlainText(g, 0, optionTexts[i], x + (menuWidth >> 1), rowY + 1, 17);
        }
    }

    /**
     * Opens the shop on its buy/sell box with the given stock, hides the menu and prompt layers
     * and preselects buying or selling.
     */
    public final void openShop(Inventory shop, boolean buying) {
        System.out.println("23222222222222");
        this.shopList = shop;
        optionTexts = new String[]{"购买", "卖出"};
        choiceOpen = false;
        menuOpen = false;
        promptOpen = false;
        shopOpen = true;
        shopChoiceOpen = true;
        optionIndex = buying ? 0 : 1;
        menuWidth = 100;
        menuHeight = 70;
        // 默认打开第一个有商品的分类
        int category = 0;
        int size;
        // Picks the first of the four buckets with stock. If all are empty, the loop ends with
        // bucket 3.
        do {
            size = shop.getBucket(category).size();
            shopCategory = category;
            category++;
        } while (size <= 0 && category < 4);
        DebugLog.logText(55, "-------->>>>typeShop=" + shopCategory);
    }

    /**
     * Opens the two-option prompt with its labels and the script for each option, and hides the
     * other layers. promptKeyPressed handles the keys.
     */
    public final void openPrompt(String firstOption, String firstScript, String secondOption, String secondScript) {
        this.successScript = firstScript;
        this.failScript = secondScript;
        optionTexts = new String[]{firstOption, secondOption};
        choiceOpen = false;
        menuOpen = false;
        shopOpen = false;
        promptOpen = true;
        suppressSecond = false;
        optionIndex = 0;
        menuWidth = 100;
        menuHeight = 70;
    }

    /**
     * Opens the SMS purchase screen for a purchase id: it stops the music, sets the title and
     * texts from the GameConfig tables at that index and stores the success and failure scripts
     * for the callbacks.
     */
    public final void openPurchase(int index) {
        menuOpen = true;
        smsOpen = true;
        Music.stop();
        String[] titles = GameConfig.gotoFeeTexts;
        smsScreen.mode = 2;
        smsScreen.title = titles[index];
        // 描述$详情$价格$成功脚本$失败脚本
        String[] info = MathUtil.split(GameConfig.feeTexts[index], "$");
        smsScreen.message = info[0];
        smsScreen.detail = info[1];
        // The screen's cost is half the price field; for example, a field of 400 gives 200.
        smsScreen.cost = Integer.parseInt(info[2]) / 2;
        successScript = info[3];
        failScript = info[4];
        // The boxed index comes back as the argument of onPurchaseSucceeded, which uses it for
        // special cases.
        smsScreen.begin(new Integer(index));
    }

    /**
     * Points the purchase screen's callbacks back at this object again.
     */
    public final void attachSmsListener() {
        smsScreen.listener = this;
    }

    /**
     * Hides the purchase screen and unlocks the back key without closing the menu.
     */
    public final void onSmsDismissed() {
        smsOpen = false;
        smsLocked = false;
    }

    /**
     * Closes the menu and purchase screen, resumes music and runs failScript unless the user
     * cancelled. It then asks the display canvas to repaint at once.
     */
    public final void onPurchaseFailed() {
        DebugLog.logText(67, "购买失败！！" + failScript);
        menuOpen = false;
        smsOpen = false;
        feeExtra = false;
        smsLocked = false;
        shopSms = false;
        Music.play();
        // A user cancel is consumed here, so the next failure runs the script again.
        if (smsCancelled) {
            smsCancelled = false;
        } else {
            gameController.runScript(failScript, null);
        }
        ((Canvas) display).repaint();
        ((Canvas) display).serviceRepaints();
    }

    /**
     * Closes the menu and purchase screen, resumes music, runs successScript, applies effects tied
     * to the purchase id, notifies the controller and repaints at once.
     */
    public final void onPurchaseSucceeded(Object purchase) {
        DebugLog.logText(67, "成功！！" + successScript);
        menuOpen = false;
        smsOpen = false;
        feeExtra = false;
        smsLocked = false;
        shopSms = false;
        Music.play();
        gameController.runScript(successScript, null);
        // Purchases 0 and 4 open every meridian point on every chart, then refresh stats.
        if (((Integer) purchase).intValue() == 4 || ((Integer) purchase).intValue() == 0) {
            // 打通全部穴道
            for (int row = 0; row < player.meridianOpen.length; row++) {
                for (int col = 0; col < player.meridianOpen[row].length; col++) {
                    player.setMeridianOpen(row, col, true);
                }
            }
            player.refreshStats();
        }
        // Purchases 17 and 18 call clearScroll on the shared dialog view.
        if (((Integer) purchase).intValue() == 17 || ((Integer) purchase).intValue() == 18) {
            background.clearScroll();
        }
        gameController.onPurchased();
        ((Canvas) display).repaint();
        ((Canvas) display).serviceRepaints();
    }
}
