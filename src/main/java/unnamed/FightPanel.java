/*
 * Draws the battle HUD and runs three list panels (items, shop and skills), plus the paid charge
 * dialog, for a BattleCanvas. The constructor builds the shop list from GameConfig rows and loads
 * sprite sequences into fixed array slots, which each draw method reads by number; the set*
 * methods must place the anchors before anything is drawn. The open* methods reset the selection,
 * and each frame the draw* methods set listCount and visibleRows. The key handlers then move
 * selectedEntry or selectedSkillIndex, visibleCursor and topIndex against those values, and
 * refresh the wrapped detail text in textLines. Popups use showMessage, drawPopup and hidePopup
 * around frameTimer. The charge dialog reports back through onPurchaseFailed and
 * onPurchaseSucceeded, which hand control back to the canvas.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//战斗ui
public final class FightPanel implements Attackable, SmsCallback
{

    /**
     * Image array handed to every sprite paint call made by this panel; the sprite layers index
     * into it.
     */
    private Image[] images;
    
    //动画精灵集
    private SpriteSet loader;
    //所有界面动画
    private AnimSprite[] uiElements;
    //数值数字
    private AnimSprite[] numberElements;
    //伤害数字
    private AnimSprite[] damageElements;
    //暴击数字
    private AnimSprite[] critElements;
    //菜单锚点
    private int anchorX;

    /**
     * Vertical position of the action menu; drawMenu also sets its horizontal target from anchorX
     * minus the menu width.
     */
    private int anchorY;

    //位置0-4
    private int pos0X;

    /**
     * Each posNX/posNY pair is the origin drawCombatant uses when its style argument equals N;
     * they are written only through setPos0 to setPos4.
     */
    private int pos0Y;

    private int pos1X;

    private int pos1Y;

    private int pos2X;

    private int pos2Y;

    private int pos3X;

    private int pos3Y;

    private int pos4X;

    private int pos4Y;

    //血条信息
    private int infoX;

    /**
     * Top-left origin of the single HP bar drawn by drawHpBar, set through setInfoPos.
     */
    private int infoY;

    //图标列表
    private int listX;

    /**
     * Start of the icon row drawn by drawIcons; each following icon moves right by
     * GameConfig.skillIconGap.
     */
    private int listY;
    //绘制偏移
    private int lastFlash;
    //屏幕宽度
    private int screenWidth;
    
    //屏幕高度
    private int screenHeight;
    //绘图
    private DialogView renderer;

    //道具栏
    private Inventory battleRoster;
    
    //玩家状态
    private PlayerStats battleState;
    
    //画布，BattleCanvas
    private BattleCanvas navigator;
    //提示框计时器
    public PausableTimer frameTimer;
    //菜单当前x
    public int scrollX;
    //滚动目标位置
    private int scrollTarget;
    // 可见范围内的第几个
    private int visibleCursor;
    //选择了第几个

    private int selectedEntry;
    //当前文本行
    private String[] textLines;
    
    //分页文本
    private PagedText textWrapper;
    
    //行高
    private int lineHeight;

    /**
     * Added to lineHeight for each text row in drawTextBox, giving 18 + 5 = 23 pixels per line.
     */
    private int lineGap;

    //文本滚动偏移
    private int textScroll;

    //物品面板是否打开
    public boolean itemPanelOpen;
    
    //商店面板是否打开
    public boolean shopPanelOpen;
    
    //滚动是否停顿，初始化默认是true
    private boolean scrollResting;
    //是否滚动到底
    private boolean scrollReturning;
    //有多少个
    private int listCount;
    //显示多少行
    private int visibleRows;
    //从第几个开始显示
    private int topIndex;
    
    //文本滚动计时器
    private PausableTimer messageTimer;
    //信息文本
    private String popupText;
    
    //信息是否开启
    private boolean popupOpen;
    
    //面板宽度
    private int panelWidth;
    //面板高度
    private int panelHeight;
    // 菜单帧数量
    private int frameCycle;
    //商店道具
    public String[][] shopItems;
    /**
     * Filled by openSkillPanel from battleState.getActiveSkills(). Row i pairs with
     * battleState.activeSkillIndex[i], which gives the skill number that equipSlots stores.
     */
    public AttackSkill[] activeSkills;
    /**
     * Frame of the menu sequence that drawMenu shows; prevFrame and nextFrame keep it in
     * 0..frameCycle-1 and resetMenuState returns it to 0.
     */
    public int selectedFrame;
    /**
     * Cleared by resetMenuState; nothing else in this class reads or sets it.
     */
    public boolean dirty;
    /**
     * While this flag, itemPanelOpen or shopPanelOpen is true, drawMenu returns without drawing or
     * sliding the menu.
     */
    public boolean skillPanelOpen;
    /**
     * Absolute index into activeSkills, unlike visibleCursor, which counts from topIndex; it wraps
     * at both ends in onKey.
     */
    public int selectedSkillIndex;
    /**
     * True after confirm on a bindable skill: the next number key binds it, back cancels it, and
     * up, down and confirm do nothing meanwhile.
     */
    public boolean awaitingKeyBind;
    /**
     * Passed to drawPopup as its clear flag by drawSkillPanel, so while false the "press a number
     * key" prompt stays up instead of timing out.
     */
    public boolean keyBound;
    /**
     * Fourth '$' field of the chosen fee text; onPurchaseSucceeded runs it as a script.
     */
    public String hint;
    /**
     * Fifth '$' field of the chosen fee text; onPurchaseFailed runs it as a script unless
     * skipNavigation is set.
     */
    public String nextScene;
    public boolean chargeOpen;
    /**
     * Fetched lazily by openChargeDialog, which registers this panel as its listener once;
     * drawBackdrop and forwardKey need it to be non-null.
     */
    public SmsPurchaseScreen chargeDialog;
    /**
     * Set when a shop purchase lacks gold outside the tutorial; onPurchaseSucceeded then reopens
     * the shop, and onPurchaseFailed clears it.
     */
    public boolean pendingReturn;
    /**
     * One-shot flag: onPurchaseFailed skips running nextScene once and clears the flag.
     */
    public boolean skipNavigation;

    /**
     * Builds the shop list in two passes over GameConfig.configItems, first counting the matching
     * rows and then copying them, because the array size must be known first. It then reads the
     * screen size, wires the shared renderer, inventory, stats and canvas, and looks up every
     * sprite sequence this panel paints.
     */
    public FightPanel(SpriteSet sprites, Image[] imgs, PlayerStats stats, BattleCanvas canvas)
        throws IOException
    {
        //可用道具的数量
        int count = 0;
        //顺手把商店道具初始化了
        for(int i = 0;i < GameConfig.configItems.length;i++){
            // The second loop repeats this three-column test; the two must stay identical, or the
            // copy pass writes past or stops short of the array sized from this count.
            if(GameConfig.configItems[i][1].equals("道具类") && GameConfig.configItems[i][9].equals("白色") && GameConfig.configItems[i][2].equals("恢复")){
            	count++;
            }
        }

        // With no matching rows this is an empty array; drawShopList and refreshShopDetail test
        // its length before indexing it.
        shopItems = new String[count][];
        
        int idx = 0;
        for(int i = 0;i < GameConfig.configItems.length;i++){
        	 if(GameConfig.configItems[i][1].equals("道具类") && GameConfig.configItems[i][9].equals("白色") && GameConfig.configItems[i][2].equals("恢复")){
        		 // Stores the config row itself. Later code reads column 0 as the name, column 4
        		 // as the base price and column 8 as the description text.
        		 shopItems[idx] = GameConfig.configItems[i];	 
        		 idx++;
             }
        }
        
        //帧循环
        frameCycle = 5;
        // The highlight box in the list panels is lineHeight + 2 = 20 pixels tall, sized from this
        // value.
        lineHeight=18;
        lineGap=5;
        itemPanelOpen=false;
        shopPanelOpen=false;
        // Starting at rest makes the first overflowing drawTextBox call arm a pause before any
        // scrolling.
        scrollResting=true;
        scrollReturning=false;
        // Only the starting duration; drawTextBox rewrites it to 2000 ms before scrolling and to
        // 1500 ms when the text reaches the bottom.
        messageTimer = new PausableTimer(1500L);
        loader = sprites;
        this.images = imgs;
        // Read once here, and every centring and clip calculation in this class uses these cached
        // values.
        screenWidth = Display.getInstance().width;
        screenHeight = Display.getInstance().height;
        // Used only by drawBackdrop to fill the screen behind the charge dialog.
        renderer = GameConfig.getShareSprites();
        // Buckets 2 and 3 of this inventory feed the item panel: bucket 2 first, then bucket 3
        // through getListedItem.
        battleRoster = stats.inventory;
        battleState = stats;
        navigator = canvas;
        // Popup lifetime timer; showMessage arms it and drawPopup closes the popup once
        // getRemaining() reaches 0.
        frameTimer = new PausableTimer(1000L);
        // The constructor fills slots 0 to 18, and draw methods refer to them by number, so moving
        // a sequence to another slot means changing every reader.
        uiElements = new AnimSprite[21];
        // 菜单
        uiElements[0] = loader.findSequence("菜单");
        // 技力 气血
        uiElements[1] = loader.findSequence("技力_气血");
        // Slots 4 and 6, and 10 and 11, look up the same sequence names; drawHpBar paints slot 6,
        // then 10, then 11.
        uiElements[2] = loader.findSequence("怪框");
        uiElements[3] = loader.findSequence("技力框");
        uiElements[4] = loader.findSequence("血条框");
        uiElements[5] = loader.findSequence("怪技力");
        uiElements[6] = loader.findSequence("血条框");
        // 战意
        uiElements[7] = loader.findSequence("战意");
        uiElements[8] = loader.findSequence("战意框");
        uiElements[9] = loader.findSequence("战意条");
        uiElements[10] = loader.findSequence("血条");
        uiElements[11] = loader.findSequence("血条");
        uiElements[12] = loader.findSequence("技力条");
        uiElements[13] = loader.findSequence("技能框");
        uiElements[14] = loader.findSequence("气血");
        uiElements[15] = loader.findSequence("怪血条");
        uiElements[16] = loader.findSequence("潜能爆发");
        uiElements[17] = loader.findSequence("目标选择");
        uiElements[18]=loader.findSequence("物品框");
        // 隐藏目标选择
        uiElements[17].stop();
        // Slots 0 to 9 of numberElements hold the digit sequences; slot 10 is the overflow
        // placeholder and slot 11 the slash between current and maximum values.
        numberElements = new AnimSprite[12];
        damageElements = new AnimSprite[10];
        critElements = new AnimSprite[10];
        // Fills the three digit arrays together, one digit per pass: for i = 3 it looks up "数值3",
        // "伤害3" and "暴击3". The break at 10 ends the loop.
        int i = 0;
        do
        {
            if(i >= 10)
                break;
            // 数值
            numberElements[i] = loader.findSequence((new StringBuffer()).append("数值").append(i).toString());
            // 伤害
            damageElements[i] = loader.findSequence((new StringBuffer()).append("伤害").append(i).toString());
            // 暴击
            critElements[i] = loader.findSequence((new StringBuffer()).append("暴击").append(i).toString());
            i++;
        } while(true);
        // drawCombatant and drawHpBar paint slot 10 once per allowed digit when a number has more
        // than GameConfig.hpMaxDigits digits.
        numberElements[10] = loader.findSequence("数值?");
        // 斜杠
        numberElements[11] = loader.findSequence("数值/");
        return;
    }

    /**
     * Jumps the menu straight to the target last computed by drawMenu, so the next draw shows it
     * in place without sliding.
     */
    public final void resetScroll()
    {
        scrollX = scrollTarget;
    }

    /**
     * Moves the menu to the right screen edge and shows frame 0, so the following drawMenu calls
     * slide it back in from the right.
     */
    public final void resetCamera()
    {
        // 宽度
        this.scrollX = screenWidth;
        // 设置当前帧
        this.uiElements[0].setFrame(0);
    }

    //画出菜单
    public final void drawMenu(Graphics g)
    {
        // Nothing moves while a panel is open, so scrollX keeps its value until the panel closes.
        if(shopPanelOpen ||itemPanelOpen || skillPanelOpen)
            return;
        uiElements[0].setFrame(selectedFrame);
        LayeredSprite tbl = uiElements[0].currentFrame().getSprite();
        // Aligns the menu's right edge with anchorX; the target follows the width of the current
        // frame.
        scrollTarget = anchorX - tbl.width;
        //每帧向目标移动一半距离
        int  step = Math.abs(scrollX - scrollTarget)/2;

        if(scrollX > scrollTarget + 5){
        	scrollX -= step;
        }else{
        	scrollX = scrollTarget;
        }
        DebugLog.logText(29, "====="+ scrollX+"="+scrollTarget+"  "+screenWidth); 
        // The destination point is the draw position plus the sprite's origin offsets, the pattern
        // every paint call in this class follows.
        tbl.paint(g, images, scrollX, anchorY,scrollX + tbl.originX, anchorY + tbl.originY,tbl.width, tbl.height,null, null);
    }

    /**
     * Stores duration in lastFlash before painting, because passing this as the callback makes
     * drawRegion read it for every layer of the burst sprite.
     */
    public final void drawBurst(Graphics g,int duration)
    {
        lastFlash=duration;
        
        // Halving by shift gives the screen centre, which the frame's own offsets then move.
        int centerX=screenWidth >>1;
        int centerY=screenHeight >>1;
        
        ItemState state;
        state = uiElements[16].currentFrame();
        LayeredSprite tbl = state.getSprite();
        int drawX = centerX + state.offsetX;
        int drawY = centerY + state.offsetY;
        // The frame's offsetX and offsetY are used as offsets from the screen centre.
        tbl.paint(g, images, drawX, drawY,drawX + tbl.originX, drawY + tbl.originY,tbl.width, tbl.height,null, this);
    }


    //画出目标选择
    public final void drawTargetSelect(Graphics g, int x, int y)
    {
        LayeredSprite select;
        // Paints whichever frame sequence 17 is on at the given point; clearTarget resets that
        // same sequence.
        ItemState state = uiElements[17].currentFrame();
        select = state.getSprite();
        select.paint(g, images, x, y,x + select.originX, y + select.originY,select.width, select.height,null, null);
    }

    /**
     * Draws one combatant's status block at the position chosen by style. Styles 0 and 4 get the
     * player layout: skill frame and one icon per equip slot. Styles 1 to 3 get the monster layout
     * with its skill and HP bars. Both then print "value/maxValue". Bar widths divide by skillMax
     * and maxValue, so those must be nonzero.
     */
    private void drawCombatant(Graphics graphics, String name, int value, int maxValue, int skillValue, int skillMax, int style)
    {
        // Only feeds the debug log lines below; each log call increments it.
        int variableLevelNo= 0;
        int baseX;
        int baseY;
        
        
        switch(style)
        {
        // Any style outside 0 to 4 returns here, before anything is painted.
        default:
            return;

        case 4:
        	baseX = pos4X;
        	baseY = pos4Y;
            break;

        case 0:
        	baseX = pos0X;
        	baseY = pos0Y;
            break;

        case 1:
        	baseX = pos1X;
        	baseY = pos1Y;
            break;

        case 2:
        	baseX = pos2X;
        	baseY = pos2Y;
            break;

        case 3:
        	baseX = pos3X;
        	baseY = pos3Y;
            break;
        }

        //0和4为玩家
        if(style == 0 || style == 4)
        {
        	// Frame 0 is the player version and frame 1 the monster version; the number offsets
        	// read later come from whichever frame is set here.
        	uiElements[1].setFrame(0);
        }else
        {
        	uiElements[1].setFrame(1);
        }
        //[1] 技力_气血
        LayeredSprite tbl = uiElements[1].currentFrame().getSprite();
        tbl.paint(graphics, images, baseX, baseY, baseX + tbl.originX, baseY + tbl.originY, tbl.width, tbl.height, null, null);
        //画角色名
        tbl = loader.findSequence(name).currentFrame().getSprite();
        tbl.paint(graphics, images, baseX, baseY,baseX + tbl.originX, baseY + tbl.originY, tbl.width, tbl.height, null, null);
        int techBias_X;
        int techBias_Y;
        //画一排技能图标
        if(style == 0 || style == 4)
        {
            // 3 技力框
            tbl = uiElements[3].currentFrame().getSprite();

            tbl.paint(graphics, images, baseX, baseY, baseX + tbl.originX, baseY + tbl.originY, tbl.width, tbl.height, null, null);
            // 13 技能框
            tbl = uiElements[13].currentFrame().getSprite();
            tbl.paint(graphics, images, baseX, baseY, baseX + tbl.originX, baseY + tbl.originY, tbl.width, tbl.height, null, null);
            // 用 "," 切割 owner 得到偏移信息
            String[] offsets = MathUtil.split((String)uiElements[13].currentFrame().owner, ",");
            techBias_X = baseX + Integer.parseInt(offsets[0]);
            techBias_Y = baseY + Integer.parseInt(offsets[1]);
            // 技能图标区域宽度，分成 6份
            int posInterval  = Integer.parseInt(offsets[2]);
            // Each equip slot holds an index into battleState.skills, or a negative value for an
            // empty slot, which draws the "无攻击icon" sequence instead.
            byte[] equipSlots = battleState.equipSlots;
            AttackSkill[] skl = battleState.skills;
            int invalidSkillCount = 0;
            for(int i = 0; i < equipSlots.length;i++){
            	 byte skillIndex = equipSlots[i];
            	 if(skillIndex>=0){
                    // Icon sequences are named after the skill plus "icon", the same rule
                    // drawIcons uses.
                    tbl = loader.findSequence((new StringBuffer()).append(skl[skillIndex].name).append("icon").toString()).currentFrame().getSprite();
                    
            	 }else{
            		//空键位
            		tbl =  loader.findSequence(("无攻击icon")).currentFrame().getSprite();
            	 }
            	 tbl.paint(graphics, images, techBias_X, techBias_Y, techBias_X + tbl.originX, techBias_Y + tbl.originY, tbl.width, tbl.height, null, null);
            	 //键位编号
            	 DialogView.drawNumber(graphics, images, i+1, techBias_X, techBias_Y, 6, 0, numberElements, 20);
            	 //下一个
                 techBias_X += posInterval / 6;
            }
        } else
        {
        	StringBuffer buffer  = new StringBuffer();  
        	buffer.append("Debug=========");
            DebugLog.logText(45, buffer.append(++variableLevelNo).toString());
            //2 怪框
            tbl = uiElements[2].currentFrame().getSprite();
            // The monster frame's owner gives the offset for the second copy of the frame and for
            // the monster skill bar painted below.
            String[] offsets = MathUtil.split((String)uiElements[2].currentFrame().owner, ",");
            techBias_X = baseX + Integer.parseInt(offsets[0]);
            techBias_Y = baseY + Integer.parseInt(offsets[1]);
           
            // 2 怪框
            tbl.paint(graphics, images, baseX, baseY, baseX + tbl.originX, baseY + tbl.originY, tbl.width, tbl.height,null, null);
            tbl.paint(graphics, images, techBias_X, techBias_Y, techBias_X + tbl.originX, techBias_Y + tbl.originY, tbl.width, tbl.height,null, null);
        }

        DebugLog.logText(45, "Debug=========" + ++variableLevelNo + "-----");
        // techBias_X and techBias_Y come from the branch above: the monster frame offset here, the
        // icon row end for players.
        if(style != 0 && style != 4)
        {
            DebugLog.logText(45, "Debug=========" + ++variableLevelNo + "--====-");
            LayeredSprite legen=null;
            // 怪技力
            legen = uiElements[5].currentFrame().getSprite();
            legen.paint(
                    graphics, images,
                    techBias_X, techBias_Y,
                    techBias_X + legen.originX, techBias_Y + legen.originY,
                    (skillValue * legen.width) / skillMax, legen.height,
                    null, null
            );
            //怪血条
            legen = uiElements[15].currentFrame().getSprite();
            legen.paint(
                    graphics, images,
                    baseX, baseY,
                    baseX + legen.originX, baseY + legen.originY,
                    value * legen.width / maxValue, legen.height,
                    null, null
            );

        } else
        {
            DebugLog.logText(45, "Debug=========" + ++variableLevelNo + "--=---" + ((skillValue * tbl.width) / skillMax));
            //技力条
            tbl = uiElements[12].currentFrame().getSprite();
            // The player skill bar is scaled the same way but drawn at the base position rather
            // than at an owner offset.
            tbl.paint(graphics, images, baseX, baseY, baseX + tbl.originX, baseY + tbl.originY, (skillValue * tbl.width) / skillMax, tbl.height, null, null);
        }
        DebugLog.logText(44, "Debug=========" + ++variableLevelNo);

        //切割
        String[] iInfos = MathUtil.split((String)uiElements[1].currentFrame().owner, ",");
        // 数字间距
        int digitGap = Integer.parseInt(iInfos[2]);
        int digitHeight = Integer.parseInt(iInfos[3]);
        // 偏移
        int bias_x = baseX + Integer.parseInt(iInfos[0]);
        int bias_y = baseY + Integer.parseInt(iInfos[1]);
        DebugLog.logText(44, "Debug=========" + ++variableLevelNo);
        // Too many digits prints hpMaxDigits question marks instead: with a limit of 4, a value of
        // 12345 shows as "????".
        if(MathUtil.digitCount(value) > GameConfig.hpMaxDigits)
        {
            //位数过多时画问号
            tbl = numberElements[10].currentFrame().getSprite();
            for(int i = 0; i < GameConfig.hpMaxDigits; i++)
            {
                tbl.paint(graphics, images, bias_x, bias_y, bias_x + tbl.originX, bias_y + tbl.originY, tbl.width, tbl.height, null, null);
                bias_x += digitGap;
            }

        } else
        {
            // drawNumber returns the x after the last digit, which places the slash directly after
            // the number.
            bias_x = DialogView.drawNumber(graphics, images, value, bias_x, bias_y, digitGap, digitHeight, numberElements, 20);
        }

        DebugLog.logText(44, "Debug=========" + ++variableLevelNo);
        tbl = numberElements[11].currentFrame().getSprite();
        //画一个斜杠
        tbl.paint(graphics, images, bias_x, bias_y, bias_x + tbl.originX, bias_y + tbl.originY, tbl.width, tbl.height, null, null);
        // Steps one digit gap past the slash before the maximum is printed.
        bias_x += digitGap;
        //最大值
        if(MathUtil.digitCount((long)maxValue) > GameConfig.hpMaxDigits)
        {
            tbl = numberElements[10].currentFrame().getSprite();
            for(int i = 0; i < GameConfig.hpMaxDigits; i++)
            {
                tbl.paint(graphics, images, bias_x, bias_y, bias_x + tbl.originX, bias_y + tbl.originY, tbl.width, tbl.height, null, null);
                bias_x += digitGap;
            }

        } else
        {
            DialogView.drawNumber(graphics, images, maxValue, bias_x, bias_y, digitGap, digitHeight, numberElements, 20);
        }
    }
    
    //画战意
    public final void drawMorale(Graphics graphics, String name, int value, int maxValue, int skillValue, int skillMax, int morale, int moraleMax, int style)
    {
        // The morale bar is drawn only when both morale values are positive, and it always sits at
        // screenWidth - 90, y 5, whatever the style.
        drawCombatant(graphics, name, value, maxValue, skillValue, skillMax, style);
        if(moraleMax > 0 && morale > 0)
        {
            switch(style)
            {
            case 0:
            case 4:
            case 1:
            case 2:
            case 3:
                break;

            default:
                return;
            }

            int moraleX = screenWidth - 90;
            
            // 7 战意
            LayeredSprite tbl = uiElements[7].currentFrame().getSprite();

            tbl.paint(graphics, images, moraleX, 5, moraleX + tbl.originX, 5 + tbl.originY, tbl.width, tbl.height, null, null);
            // 8 战意框
            tbl = uiElements[8].currentFrame().getSprite();

            tbl.paint(graphics, images, moraleX, 5, moraleX + tbl.originX, 5 + tbl.originY, tbl.width, tbl.height, null, null);
            // 9 战意条
            tbl = uiElements[9].currentFrame().getSprite();
            // Fills the bar in proportion: morale 50 of 200 on a 100-pixel bar gives 25 pixels.
            tbl.paint(graphics, images, moraleX, 5, moraleX + tbl.originX, 5 + tbl.originY, (morale * tbl.width) / moraleMax, tbl.height, null, null);
        }
    }

    //返回血条的宽度
    public final int getHpBarWidth()
    {
        // Width of the front HP bar sprite, letting callers turn HP into pixels on the same scale
        // drawHpBar uses.
        return uiElements[11].currentFrame().getSprite().width;
    }

    /**
     * 画血条
     * @param graphics
     * @param teamName 角色名
     * @param numerator 当前血量
     * @param midnumerator 血条底层的血量
     * @param dominatorValue 最大血量
     * @param attackFullHp 是否画数值和名字
     */
    public final void drawHpBar(Graphics graphics, String teamName, int numerator, int midnumerator, int dominatorValue, boolean attackFullHp)
    {
        // Paints back to front: frame, the lagging bar at midnumerator, then the current bar at
        // numerator on top. With max 1000, mid 600, current 400 and a 100-pixel sprite, the layers
        // are 60 and 40 pixels, leaving 20 pixels of the lag bar visible.
        LayeredSprite tbl = uiElements[6].currentFrame().getSprite();
        tbl.paint(graphics, images, infoX, infoY, infoX + tbl.originX, infoY + tbl.originY, tbl.width, tbl.height, null, null);
        // 10 血条
        tbl = uiElements[10].currentFrame().getSprite();
        // midnumerator 对应的分量
        tbl.paint(graphics, images, infoX, infoY, infoX + tbl.originX, infoY + tbl.originY, (midnumerator * tbl.width) / dominatorValue, tbl.height, null, null);
        // 11 血条
        tbl = uiElements[11].currentFrame().getSprite();
        // numerator 对应的分量
        tbl.paint(graphics, images, infoX, infoY, infoX + tbl.originX, infoY + tbl.originY, (numerator * tbl.width) / dominatorValue, tbl.height, null, null);
        // When false only the bars are drawn, with no numbers or name.
        if(attackFullHp)
        {
        
        	//14 气血
            tbl = uiElements[14].currentFrame().getSprite();
           
            tbl.paint(graphics, images, infoX, infoY, infoX + tbl.originX, infoY + tbl.originY, tbl.width, tbl.height, null, null);
            // 14 气血 坐标偏移量
            String[] offsets = MathUtil.split((String)uiElements[14].currentFrame().owner, ",");
            int bias_x = infoX + Integer.parseInt(offsets[0]);
            int dia_y = infoY + Integer.parseInt(offsets[1]);
            int gap = Integer.parseInt(offsets[2]);
            int digitHeight = Integer.parseInt(offsets[3]);
            //当前血量
            if(MathUtil.digitCount(numerator) > GameConfig.hpMaxDigits)
            {
            	tbl = numberElements[10].currentFrame().getSprite();
            	for(int i = 0; i < GameConfig.hpMaxDigits; i++)
                {
                    tbl.paint(graphics, images, bias_x, dia_y, bias_x + tbl.originX, dia_y + tbl.originY, tbl.width, tbl.height, null, null);
                    bias_x += gap;
                }
            } else
            {
            	// Keeps the end x so the slash lands right after the current value.
            	bias_x = DialogView.drawNumber(graphics, images, numerator, bias_x, dia_y, gap, digitHeight, numberElements, 20);
            }
            
            tbl = numberElements[11].currentFrame().getSprite();
            //画个斜杠
            tbl.paint(graphics, images, bias_x, dia_y, bias_x + tbl.originX, dia_y + tbl.originY, tbl.width, tbl.height, null, null);
            bias_x += gap;
            //最大血量
            if(MathUtil.digitCount(dominatorValue) > GameConfig.hpMaxDigits)
            {
                tbl = numberElements[10].currentFrame().getSprite();
                for(int i = 0; i < GameConfig.hpMaxDigits; i++)
                {
                    tbl.paint(graphics, images, bias_x, dia_y, bias_x + tbl.originX, dia_y + tbl.originY, tbl.width, tbl.height, null, null);
                    bias_x += gap;
                }

            } else
            {
            	DialogView.drawNumber(graphics, images, dominatorValue, bias_x, dia_y, gap, digitHeight, numberElements, 20);
            }
           
            // 名字偏移量
            int nameX = infoX + Integer.parseInt(offsets[4]);
            int nameY = infoY + Integer.parseInt(offsets[5]);
            DebugLog.logText(27, "HP name="+teamName+" " + nameX +" " + nameY);
            // The team name is looked up as a sequence name, as drawCombatant does.
            tbl = loader.findSequence(teamName).currentFrame().getSprite();
            tbl.paint(graphics, images, nameX, nameY, nameX + tbl.originX, nameY + tbl.originY, tbl.width, tbl.height, null, null);
        }
    }

    /**
     * 画数值
     * @param graphics
     * @param x X
     * @param y Y
     * @param value 数值
     * @param type 类型
     */
    public final void drawTypeNumber(Graphics graphics, int x, int y, int value, int type)
    {
        // Type 0 draws damage digits and type 1 crit digits. Type 2 also uses the crit digit
        // sprites but with GameConfig.healNumberGap spacing. Any other type draws nothing.
        DebugLog.logText(28, "-----------type-"+type+"----value="+value);
        switch(type)
        {
        case 1:
            DialogView.drawNumber(graphics, images, value, x, y, GameConfig.critNumberGap, 0, critElements, 17);
            break;

        case 2:
            DialogView.drawNumber(graphics, images, value, x, y, GameConfig.healNumberGap, 0, critElements, 17);
            break;
        
        //伤害
        case 0:
            DialogView.drawNumber(graphics, images, value, x, y, GameConfig.damageNumberGap, 0, damageElements, 17);
            break;
        
        default:
            break;
        }
    }

    /**
     * Draws one icon per element from listX, listY; each element must be an AttackSkill, and its
     * name plus "icon" names the sequence.
     */
    public final void drawIcons(Graphics g, Vector list)
    {
        //把面板坐标，赋值给x,y
    	int x = listX;
        int y = listY;
        for(int idx = 0; idx < list.size(); idx++)
        {
            DebugLog.logText(26, idx+"  "+((AttackSkill)list.elementAt(idx)).name);
            LayeredSprite icon = loader.findSequence((new StringBuffer()).append(((AttackSkill)list.elementAt(idx)).name).append("icon").toString()).currentFrame().getSprite();
            //技能图标
            icon.paint(g, images, x, y, x + icon.originX, y + icon.originY, icon.width, icon.height, null, null);
            // 图标间距
            x += GameConfig.skillIconGap;
        }

    }

    //在屏幕中央画图标
    public final void drawIconAt(Graphics g, String name, int pass)
    {
        // As in drawBurst, the value is kept for drawRegion, but here the icon is placed at the
        // exact screen centre with no frame offset.
        lastFlash=pass;
        AnimSprite sprite = loader.findSequence(name);
        LayeredSprite tbl = sprite.currentFrame().getSprite();
        int centerX = screenWidth / 2;
        int centerY = screenHeight / 2;
        // This panel is passed as the callback, so the painted layers go through drawRegion using
        // the pass value stored above.
        tbl.paint(g, images, centerX, centerY, centerX + tbl.originX, centerY + tbl.originY, tbl.width, tbl.height,null, this);
    }


    /**
     * Draws wrapped lines inside a clipped box. When they are taller than h and autoPage is set,
     * it runs a small cycle over textScroll: pause, scroll 3 pixels per call, pause at the bottom,
     * then jump back to the top. refreshShopDetail and refreshItemDetail reset textScroll and
     * scrollResting so new text restarts the cycle.
     */
    private void drawTextBox(Graphics g, String[] msgs, int x, int y, int w, int h, boolean autoPage)
    {
    	int lineCount=msgs.length;
    	//每行高=文字高+gap
        int charHeight=lineHeight+lineGap;
        // Three lines give 3 * 23 = 69 pixels; in a 35-pixel box that allows up to 34 pixels of
        // scroll.
        int msgH=lineCount*charHeight;
        // The clip starts one pixel left of and above the box, so glyph edges at x and y are not
        // cut.
        g.setClip(x-1,y-1,w+1,h+1);
        g.setColor(255,255,255);
        //文本超出高度时滚动显示
        if(msgH>h)
        {
            DialogView.drawRichText(g, 0, msgs, 0, msgs.length,
                    x,
                    y - textScroll,
                    charHeight,
                    GameConfig.defaultFont);

            if(autoPage){
                //开始前停顿
                if(scrollResting){
                    // Arms the 2000 ms pause before scrolling with the same start-then-pause pair
                    // showMessage uses, and leaves the resting state at once so this runs only
                    // once per cycle.
                    messageTimer.duration = 2000L;
                    messageTimer.start();
                    messageTimer.pause();
                    scrollResting=false;
                    scrollReturning=false;
                }

                if(!scrollResting && !scrollReturning){
                    if(messageTimer.getRemaining() == 0L)
                    {
                        // Each call after the pause adds 3 pixels; for the 34-pixel limit above,
                        // the twelfth call reaches 36 and is clamped to 34.
                        textScroll+=3;
                        if(textScroll>(msgH-h))
                        {
                            textScroll=(msgH-h);
                            scrollResting=false;
                            scrollReturning=true;
                            messageTimer.duration = 1500L;
                            messageTimer.start();
                            messageTimer.pause();
                        }
                    }
                }

                // This check runs in every state but only acts when returning: once the bottom
                // pause ends it goes back to the top, and the resting flag arms the next start
                // pause.
                if(messageTimer.getRemaining() == 0L)
                {	
                	
                	if(scrollReturning){
                		scrollResting=true;
                		//回到顶部
                		textScroll=0;
                	}
                }
            }
        }
        else
        {
        	//不用滚动
        	DialogView.drawRichText(g, 0, msgs, 0, msgs.length,
                    x,
                    y,
                    charHeight,
                    GameConfig.defaultFont);
           
        }

    }
    //战斗道具菜单
    public final void drawCombatMenu(Graphics g,int x, int y, int anchor)
    {
    	Object entry = null;
        // Converts an anchor point to the panel's top-left using the MIDP bits: 8 (RIGHT)
        // subtracts the full width, 1 (HCENTER) half of it. Anchor 3 at x 120 with width 176 gives
        // left 32.
        int left = x - ((anchor & 8) == 0 ? (anchor & 1) == 0 ? 0 : panelWidth >> 1 : panelWidth);
        int top = y - ((anchor & 0x20) == 0 ? (anchor & 2) == 0 ? 0 : panelHeight >> 1 : panelHeight);
        // Removes items whose useType is 0 from the vector getBucket(2) returns. idx-- makes the
        // loop re-check the slot the next element shifts into.
        Vector usable = ((Vector)battleRoster.getBucket(2));
        int idx;
        for(idx = 0; idx < usable.size(); idx++){
        	entry =   usable.elementAt(idx);
            if(((Item) entry ).useType==0){
            	// 移除不可用的道具
            	usable.removeElementAt(idx--);
            }
        }

        Vector whiteItems = new Vector();
        for(int k=0;k < usable.size();k++){
           entry =   usable.elementAt(k);
           if(((Item) entry ).quality==0){
              whiteItems.addElement(entry);
           }
        }

        // listCount counts every usable item of bucket 2, the list that drawItemList,
        // getListedItem and handleItemKey index.
        listCount = usable.size();
        // handleItemKey pages with this visibleRows and listCount, so the panel must be drawn once
        // before its keys are handled.
        visibleRows=5;//可以显示5行
        g.setFont(GameConfig.defaultFont);
        drawItemList(g, left, top, panelWidth, panelHeight, topIndex, listCount, visibleRows);
        // Clear is true, so item-panel messages close when frameTimer runs out.
        drawPopup(g,true);
    }

    //提示框
    public final void drawPopup(Graphics g,boolean clear)
    {
        // Shows the popup only while it is open with text. The frame is drawn 50 pixels above the
        // screen centre, with the text centred on it. With clear false the popup stays until
        // something else calls hidePopup.
        if(popupOpen && popupText != null)
        {
            int bias_y = screenHeight >> 1;
            bias_y-=50;
            LayeredSprite tbl =  loader.findSequence("提示框").currentFrame().getSprite();

            tbl.paint(g, images, screenWidth/2, bias_y-10, screenWidth/2 + tbl.originX, bias_y-10 + tbl.originY, tbl.width, tbl.height, null, null);

            // Resets the clip to the full screen because the panel drawers leave a narrow clip
            // behind.
            g.setClip(0, 0, screenWidth, screenHeight);

            g.setColor(0xffffff);

            g.setFont(GameConfig.defaultFont);

            DialogView.drawPlainText(g,0,popupText,screenWidth/2,bias_y-3,17);

            if(frameTimer.getRemaining() == 0L && clear){
            	hidePopup();
            }
        }

    }
    
    
    
    //画商店面板
    public final void drawShopPanel(Graphics g,int x, int y, int anchor)
    {
    	// Uses the same anchor conversion as drawCombatMenu, then lists every shop row six at a
    	// time.
    	int left = x - ((anchor & 8) == 0 ? (anchor & 1) == 0 ? 0 : panelWidth >> 1 : panelWidth);
        int top = y - ((anchor & 0x20) == 0 ? (anchor & 2) == 0 ? 0 : panelHeight >> 1 : panelHeight);
        System.out.println("=================================");
        listCount = shopItems.length;
        visibleRows=6;//可以显示6行
        g.setFont(GameConfig.defaultFont);
        drawShopList(g, left, top, panelWidth, panelHeight, topIndex, listCount, visibleRows);
        drawPopup(g,true);

    }

    //画招式面板
    public final void drawSkillPanel(Graphics g,int x, int y, int anchor)
    {

    	// Passes keyBound as the clear flag, so the binding prompt stays on screen until a key is
    	// bound or the request is refused.
    	int left = x - ((anchor & 8) == 0 ? (anchor & 1) == 0 ? 0 : panelWidth >> 1 : panelWidth);
        int top = y - ((anchor & 0x20) == 0 ? (anchor & 2) == 0 ? 0 : panelHeight >> 1 : panelHeight);
        listCount = activeSkills.length;
        visibleRows=5;//可以显示5行
        g.setFont(GameConfig.defaultFont);
        drawSkillList(g, left, top, panelWidth, panelHeight, topIndex, listCount, visibleRows);
        drawPopup(g,keyBound);
        DebugLog.logText(42,"zhaoshiIndex==="+selectedSkillIndex);
    }

    //技能
    private void drawSkillList(Graphics g, int x, int y, int w, int h, int listIdx, int listCount, int visibleRows)
    {
    	// The inner margins come from GameConfig, and the list layout below is measured from newx
    	// and newy.
    	int newx= x+GameConfig.systemBoxMaxHMargin+1;
    	int newy= y+GameConfig.systemBoxMinVMargin+5;
    	int ofsY = h / 12;
        newy += ofsY;
        int newW = w - (newx - x) * 2;
        int newH = h - (newy - y + 8);
        g.setColor(0xae8139);
        g.fillRect(46, 70, 150, 182);
        
        //画面板图像
        uiElements[18].paint(g, images,  screenWidth/2, screenHeight/2,  0, 0, screenWidth, screenHeight, null);
    	//裁剪
        g.setClip(x,y,w+5,h);
        
        g.setColor(0xffffff);
        Display.drawText(g, 0, "招式", newx + 24, newy + 4, 33);
       
        int fx = newx + 19;
        int fy = y + 27;
        // Row pitch is 110 / visibleRows with integer division: 22 pixels for 5 rows, 18 for 6.
        int wy=(110/visibleRows);
        fy += 10;
        int nameIdx = listIdx;
        byte[] slot;
        // Assigns and tests in one step: the list and its description are drawn only when
        // equipSlots is non-null and non-empty.
        if((slot = battleState.equipSlots) != null && slot.length > 0)
        {
            //选中行的底框
            drawFrameBox(g, newx+15, fy + (visibleCursor * (wy)) - 1, 132, lineHeight + 2, 20);
            DebugLog.logText(56, "totalElements："+listCount);
         
            // Draws from topIndex until the list ends or visibleRows rows are shown.
            for(Object str = null;
                nameIdx < listCount && nameIdx < listIdx + visibleRows;
                fy += wy)
            {
                str = activeSkills[nameIdx];
                g.setClip(x,y,w,h);
                g.setColor(255, 255, 255);
                DebugLog.logText(60, "战斗中招式名称："+((AttackSkill)str).name+" i="+battleState.activeSkillIndex[nameIdx]);
                DialogView.drawPlainText(g, 0, ((AttackSkill)str).name, fx, fy, 20);
                // For bindable skills, shows the 1-based equip slot holding this skill, with -100
                // meaning not bound. A skill found in slot index 2 shows "---> 3".
                if(((AttackSkill)str).bindable)
                {
                    int pos = -100;
                    for(int j = 0; j < slot.length; j++)
                    {	
                    	DebugLog.logText(60,"**"+slot[j]+" i="+battleState.activeSkillIndex[nameIdx]);	
                        if(slot[j] == battleState.activeSkillIndex[nameIdx])
                        {
                            pos = j + 1;
                            DebugLog.logText(60,"*****************"+pos);
                            break;
                        }
                    }
                    DebugLog.logText(38, "-----------");
                    if(pos != -100)
                    {
                        DialogView.drawPlainText(g, 0, (new StringBuffer()).append("---> ").append(pos).toString(), newx + 9 + 142 - 15, fy, 24);
                    }
                }
                nameIdx++;
            }
            g.setClip(x,y+160,panelWidth,35);
            g.setColor(255, 255, 255);
            //技能说明
            drawTextBox(g, MathUtil.wrapText(GameConfig.skillNames[battleState.activeSkillIndex[selectedSkillIndex]], w - 35, GameConfig.defaultFont), x+27, y+150, panelWidth-40, 35, true);
        }
        fx = newx + newW - 10;
        DebugLog.logText(46,fx+"  =================x4="+(fx)+"==  "+newy);
        g.setClip(0, 0, screenWidth, screenHeight);
        // The scroll thumb follows selectedSkillIndex, not topIndex.
        drawScrollBar(g,fx+5, newy + 5, 6, newH - 55, selectedSkillIndex, listCount, visibleRows);
        
    }

    /**
     * 画道具列表
     * @param g
     * @param x
     * @param y
     * @param w
     * @param h
     * @param listIdx = topIndex 可见的第一行序号
     * @param listCount
     * @param visibleRows
     */
    private void drawItemList(Graphics g, int x, int y, int w, int h, int listIdx, int listCount, int visibleRows)
    {
    	// Draws the item rows, count labels and description box. Every row passes listCount as the
    	// split point to getListedItem, so all rows come from bucket 2.
    	Object entry = null;
    	int newx= x+GameConfig.systemBoxMaxHMargin+1;
    	int newy= y+GameConfig.systemBoxMinVMargin+5;
    	int ofsY = h / 12;
        newy += ofsY;
        int newW = w - (newx - x) * 2;
        int newH = h - (newy - y + 8);
        
        g.setColor(0xae8139);

        g.fillRect(46, 70, 150, 182);
        
        //画面板图像
        uiElements[18].paint(g, images,  screenWidth/2, screenHeight/2,  0, 0, screenWidth, screenHeight, null);
    	//裁剪
        g.setClip(x,y,w,h);
        
        g.setColor(0xffffff);
        Display.drawText(g, 0, "物品", newx + 24, newy + 4, 33);
        Display.drawText(g, 0, new StringBuffer().append("金钱：").append(battleState.gold).toString(), newx + 50, newy + 4, 36);
       
        int fx = newx + 19;
        int fy = y + 27;
        // Same pitch as the skill list: 22 pixels for its 5 rows.
        int wy=(110/visibleRows);
        fy += 10;
        int nameIdx = listIdx;
        int usableCount=listCount;
        if(usableCount > 0)
        {
            //选中行的底框
            drawFrameBox(g, newx+15, fy + (visibleCursor * (wy)) - 1, 127, lineHeight + 2, 20);
            
            for(;
                nameIdx < usableCount && nameIdx < listIdx + visibleRows;
                fy += wy)
            {
            	// Passing usableCount as the split point means every visible row is read from bucket 2.
            	entry = getListedItem(usableCount, nameIdx);
                g.setClip(x,y,w,h);
                g.setColor(255, 255, 255);
                //道具名称
                DialogView.drawPlainText(g, 0, ((Item)entry).name, fx, fy, 20);
                //数量
                DialogView.drawPlainText(g, 0, (new StringBuffer()).append("X ").append(((Item)entry).level).toString(), newx + 9 + 142 - 15-30, fy, 20);
                nameIdx++;
            }
            g.setClip(x,y+160,panelWidth,35);
            g.setColor(255, 255, 255);
            //道具说明
            drawTextBox(g, textLines, x+30, y+150, panelWidth-40, 35, true);
        }
        System.out.println("777");
        // The thumb position follows selectedEntry over listCount entries.
        drawScrollBar(g, newx + newW - 10+5, newy + 5, 6, newH - 55, selectedEntry, listCount, visibleRows);
        
    }

    //可用道具在前，不可用道具在后
    private Item getListedItem(int usableCount, int nIndex)
    {
        Item item;
       
        // Index nIndex below usableCount reads bucket 2. Anything past it reads bucket 3 at nIndex - usableCount,
        // which places bucket 3's items after bucket 2's in one continuous list.
        if(nIndex < usableCount)
        {
        	// 可用道具栏
        	item = (Item)battleRoster.getBucket(2).elementAt(nIndex);
            DebugLog.logText(100, "s1=" + usableCount+"  i="+item.name);
        } else
        {
        	//不可用道具栏
        	item = (Item)battleRoster.getBucket(3).elementAt(nIndex - usableCount);
        }
        return item;
    }
    
    
    /**
     * Same layout as the item list, but each row pitch is wy + 1 (19 pixels for 6 rows). The
     * highlight uses the same pitch so it stays lined up with the rows.
     */
    private void drawShopList(Graphics g,int x,int y,int w,int h,int listIdx,int listCount,int visibleRows){

    	int newx= x+GameConfig.systemBoxMaxHMargin+1;
    	int newy= y+GameConfig.systemBoxMinVMargin+5;
		int ofsY = h / 12;
	    newy += ofsY;
	    int newW = w - (newx - x) * 2;
	    int newH = h - (newy - y + 8);
	    g.setColor(0xae8139);
	    g.fillRect(46, 70, 150, 182);
	    
	    //画面板图像
	    uiElements[18].paint(g, images,  screenWidth/2, screenHeight/2,  0, 0, screenWidth, screenHeight, null);
		//裁剪
	    g.setClip(x,y,w,h);
	    g.setColor(0xffffff);
	    Display.drawText(g, 0, "商店", newx + 24, newy + 4, 33);
	    Display.drawText(g, 0, (new StringBuffer()).append("金钱:").append(battleState.gold).toString(), newx + 50, newy + 4, 36);
	    int fx = newx + 19;
	    int fy = y + 27;
	    int wy=(110/visibleRows);
	    fy += 10;
	    // Tests the array itself; listCount was set from the same length by drawShopPanel.
	    int t1=shopItems.length;
	    if(t1 > 0)
        {
            //选中行的底框
            drawFrameBox(g, newx+15, fy + (visibleCursor * (wy+1)), 127, lineHeight + 2, 20);
            int gy = listIdx;
            String str = null;
            int price;
            for(;
                    gy < listCount && gy < listIdx + visibleRows; fy += wy+1)
            {
                str = shopItems[gy][0];
                price = Integer.parseInt(shopItems[gy][4]);
                // The listed price is twice column 4, matching what handleShopKey charges; a base
                // of "50" shows "$ 100". Both places must change together.
                price=price*2;
                g.setClip(x,y,w,h);
                g.setColor(255, 255, 255);
                //道具名称
                DialogView.drawPlainText(g, 0, str, fx, fy, 20);
                //价格
                DialogView.drawPlainText(g, 0, (new StringBuffer()).append("$ ").append(price).toString(),  newx + 142 - 60, fy, 20);
                gy++;
            }
            g.setClip(x,y+160,panelWidth,35);
            g.setColor(255, 255, 255);
            //道具说明
            drawTextBox(g, textLines, x+30, y+150, panelWidth-40, 35, true);
        }
	    fx = newx + newW - 10;
        DebugLog.logText(46,fx+"  =================x4="+(fx)+"==  "+newy);
        drawScrollBar(g,fx+5, newy + 5, 6, newH - 55, selectedEntry, listCount, visibleRows);
	  
   }

    /**
     * Rebuilds the description as "name：" plus the description column, wrapped to 140 pixels, and
     * keeps page 1. It also resets the scroll cycle so the new text starts at the top.
     */
    private void refreshShopDetail()
    {
        textScroll=0;
        scrollResting=true;
        if(shopItems.length > 0)
        {
            textWrapper = new PagedText((new StringBuffer()).append(shopItems[selectedEntry][0]).append("：\n").append(shopItems[selectedEntry][8]).toString(), 140, 3200, 5, GameConfig.defaultFont);
            textLines = textWrapper.getPage(1);
        }
    }
    
    /**
     * Builds the detail for list index nIndex, with bucket 2 size as the split, so indexes past
     * bucket 2 read bucket 3. nIndex must be below the two sizes combined.
     */
    private void refreshItemDetail(int nIndex)
    {
    	textScroll=0;
        scrollResting=true;
        //可用道具
        int usableCount=battleRoster.getBucket(2).size();
        //不可用道具
        int unusableCount=battleRoster.getBucket(3).size();
        // With both buckets empty, textLines keeps whatever text it held before.
        if(usableCount>0 || unusableCount>0){
          Item item = getListedItem(usableCount, nIndex);
          //道具说明
          textWrapper = new PagedText((new StringBuffer()).append(item.name).append("：\n").append(item.description).toString(), 140, 3200, 5, GameConfig.defaultFont);
          textLines = textWrapper.getPage(1);
        }
	     	
	}
    
    //招式面板按键
    public final void onKey(int key, int code)
    {
        // Handles keys for the skill panel. The six bit values 64 to 2048 are number keys 1 to 6
        // and bind to slots 0 to 5 while a bind is pending. Other listed bits are ignored, and
        // anything else is decoded through code: confirm, up, down or back.
        switch(key)
        {
        case 64:
        	// Outside bind mode this break leaves the outer switch, so the number key does
        	// nothing.
        	if(awaitingKeyBind)
            {
            	if(activeSkills[selectedSkillIndex].bindable){
        			battleState.setSlot(0,battleState.activeSkillIndex[selectedSkillIndex]);
        			// Closes the prompt first so showMessage restarts frameTimer for the new
        			// message.
        			hidePopup();
                    showMessage("定义为数字1键");
                    keyBound=true;
    			}
            	// Bind mode ends after one number key whether or not a slot was written.
            	awaitingKeyBind=false;
            	return;
            }
        	break;
        case 128:
        	if(awaitingKeyBind)
            {
            	if(activeSkills[selectedSkillIndex].bindable){
        			battleState.setSlot(1,battleState.activeSkillIndex[selectedSkillIndex]);
        			hidePopup();
                    showMessage("定义为数字2键");
                    keyBound=true;
    			}
            	awaitingKeyBind=false;
            	return;
            }
        	break;
        case 256:
        	if(awaitingKeyBind)
            {
            	if(activeSkills[selectedSkillIndex].bindable){
        			battleState.setSlot(2,battleState.activeSkillIndex[selectedSkillIndex]);
        			hidePopup();
                    showMessage("定义为数字3键");
                    keyBound=true;
    			}
            	awaitingKeyBind=false;
            	return;
            }
        	break;
        case 512:
        	if(awaitingKeyBind)
            {
            	if(activeSkills[selectedSkillIndex].bindable){
        			battleState.setSlot(3,battleState.activeSkillIndex[selectedSkillIndex]);
        			hidePopup();
                    showMessage("定义为数字4键");
                    keyBound=true;
    			}
            	awaitingKeyBind=false;
            	return;
            }
        	break;
        case 1024:
        	if(awaitingKeyBind)
            {
            	if(activeSkills[selectedSkillIndex].bindable){
        			battleState.setSlot(4,battleState.activeSkillIndex[selectedSkillIndex]);
        			hidePopup();
                    showMessage("定义为数字5键");
                    keyBound=true;
    			}
            	awaitingKeyBind=false;
            	return;
            }
        	break;
        	    
        case 2048:
            if(awaitingKeyBind)
            {
            	if(activeSkills[selectedSkillIndex].bindable){
            		battleState.setSlot(5,battleState.activeSkillIndex[selectedSkillIndex]);
            		hidePopup();
                    showMessage("定义为数字6键");
                    keyBound=true;
        		}
                awaitingKeyBind=false;
            	return;
            }
            break;
        case 8192:
        case 16384:
        case 32:
        case 32768:
        case 4096:
        case 65536:
            return;
    		default:
    		  DebugLog.logText(42, "kkkkkkkkkkkkkkkkkkkkkk");
              switch(code)
              {
                  case 1:
                  case 131072:
                     	// Confirm starts bind mode only for bindable skills. keyBound false keeps
                     	// the prompt up, and the refusal message sets it true so it times out.
                     	// Confirm during bind mode does nothing.
                     	if(!awaitingKeyBind){
                  		if(activeSkills[selectedSkillIndex].bindable){
                  			showMessage("请按数字键！");
                  			keyBound=false;
                    	    awaitingKeyBind=true;
              			}else{
                  			showMessage("技能无法定义!");
                  			keyBound=true;
              			}
                  		return;
                  	}
                  	break;
                  case 2:
                  	if(awaitingKeyBind)
                  		return;
                  	// listCount comes from the last drawSkillPanel call.
                  	if(listCount <= 0) break;
                  	// Up wraps from the first row to the last. With 8 skills and 5 visible rows it
                  	// lands on index 7 with topIndex 3 and the cursor on row 4.
                  	selectedSkillIndex--;
                  	visibleCursor--;
                  	if(visibleCursor < 0){
                  	 visibleCursor=0;
                  	 topIndex--;
                  	}
                  	if(selectedSkillIndex < 0){
                  	 selectedSkillIndex = listCount - 1;
                  	 topIndex = Math.max(listCount - visibleRows,0);
                  	 visibleCursor = Math.min(visibleRows - 1,selectedSkillIndex);
                  	}
                  	break;
                  case 4:
                  	if(awaitingKeyBind)return;
                  	if(listCount <= 0) break;
                  	// Down moves the cursor until row visibleRows - 1, then scrolls the window
                  	// instead; past the last skill everything resets to 0.
                  	selectedSkillIndex++;
                  	visibleCursor++;
                  	if(visibleCursor > visibleRows - 1){
                  	 visibleCursor=visibleRows - 1;
                  	 topIndex++;
                  	}
                  	if(selectedSkillIndex > listCount - 1){
                  	 selectedSkillIndex = 0;
                  	 visibleCursor = 0;
                  	 topIndex = 0;
                  	}
                  	break;
                  case 262144:
                  	// Back first cancels a pending bind and keeps the panel open.
                  	if(awaitingKeyBind){
         	       		awaitingKeyBind=false;
         	       		hidePopup();
         	        	return;
         	        }
                	// When the canvas refuses, the panel stays open and nothing else changes.
                	if(!navigator.checkShortcutKey()){
    	        		DebugLog.logText(57, "+++++++++++");
    	           		return;
    	        	}
                	closeSkillPanel();
                	// Restores the menu to frame 0 and snaps it to its target, so the action menu
                	// reappears in place.
                	resetMenuState();
                	resetScroll();
                	break;
              }
        }
    }
    
    //消息
    public final void showMessage(String msg)
    {
        // Replaces any popup text already showing; drawPopup closes it once frameTimer reports 0
        // remaining.
        popupText = msg;
        popupOpen = true;
        frameTimer.start();//倒计时
        frameTimer.pause();//暂停
    }
    
    //隐藏信息
    private void hidePopup()
    {
        // Resumes frameTimer and restarts it with a 1000 ms duration after clearing the popup.
        popupText = null;
        popupOpen = false;
        frameTimer.resume();
        frameTimer.duration = 1000L;
        frameTimer.start();
    }

    //商店时的按键
    public final void handleShopKey(int key)
    {
        // Handles keys for the shop. Confirm buys the selected row, and up and down move with
        // wrap-around and rebuild the description. Back closes the shop and item panels and
        // restores the menu. Number and other listed keys are ignored.
        switch(key)
        {	
        case 1:
        case 131072: //确定 
        {	
        	if(listCount > 0 ){
        	  String str = null;
        	  str=shopItems[selectedEntry][0];
        	  int price = Integer.parseInt(shopItems[selectedEntry][4]);
        	  price=price*2;
        	  // Equal gold is enough: 100 gold buys a 100 price and leaves 0.
        	  if(battleState.gold>=price){
        	   battleState.setGold((battleState.gold-price));
        	   // Adds a new Item built from the row's name column.
        	   battleRoster.addItem(new Item(str));
        	   showMessage("购买成功！！");
        	  }else{
        		  showMessage("金钱不足！！");
        		  // Outside the tutorial, running short of gold closes the shop and sets
        		  // pendingReturn. onPurchaseSucceeded then reopens the shop once the charge flow reports
        		  // back.
        		  if(!navigator.isTutorial){
           		    pendingReturn=true;
           		    resetMenuState();
           		    closeShopMenu();
           		  }
        	  }
        	  break;
        	}
        	break;
        }
        case 2: //UP
        		if(listCount > 0)
                {
                    // Same wrap rules as the skill list, then refreshShopDetail rebuilds the
                    // description for the new row.
                    selectedEntry--;
                    visibleCursor--;
                    if(visibleCursor < 0)
                    {
                        visibleCursor = 0;
                        topIndex--;
                    }
                    if(selectedEntry < 0)
                    {
                        selectedEntry = listCount - 1;
                        topIndex = Math.max(listCount - visibleRows,0);
                        visibleCursor = Math.min(visibleRows - 1,selectedEntry);
                    }
                     refreshShopDetail();
                }
        	   break;

        case 4: //DOWN
        	 if(listCount > 0)
             {
                 selectedEntry++;
                 visibleCursor++;
                 if(visibleCursor > visibleRows - 1)
                 {
                     visibleCursor = visibleRows - 1;
                     topIndex++;
                 }
                 if(selectedEntry > listCount - 1)
                 {
                     selectedEntry = 0;
                     visibleCursor = 0;
                     topIndex = 0;
                 }
                 refreshShopDetail();
             }
        	 	
        	   break;
        case 8192:
        case 16384:
        case 32:
        case 32768:
        case 4096:
        case 65536:
        case 64:
        case 128:
        case 256:
        case 512:
        case 1024:
        case 2048:
        	break;
        case 262144:
        	DebugLog.logText(38, "==================fightUI.keyPressed===================");
        	//行动指令菜单还原
            closeShopMenu();
            closeItemMenu();
            resetMenuState();
            resetScroll();
    		break;
        }
    }
    
    //处理道具

    public final void handleItemKey(int key, BattleUnit player)
    {
    	// Handles keys for the item panel. Confirm uses the selected bucket 2 item when its
    	// useType is nonzero, then closes the panel. Up and down wrap and refresh the detail, and
    	// back closes the panel and restores the menu.
    	switch(key)
        {
        case 1:
        case 131072:
        	if(listCount > 0){
        		// Only entries in bucket 2 can be used; an index past it falls through to the
        		// "cannot use" message.
        		if(selectedEntry<(battleRoster.getBucket(2).size())){
        			Item item = (Item)battleRoster.getBucket(2).elementAt(selectedEntry);
        			if(selectedEntry>(battleRoster.getBucket(2).size()-1)){
        				selectedEntry= (battleRoster.getBucket(2).size()-1);
        				if(selectedEntry<0)
        					selectedEntry=0;
        				listCount=selectedEntry+1;
        				topIndex = Math.max(listCount - visibleRows,0);
                        visibleCursor = Math.min(visibleRows - 1,selectedEntry);
        			}
        			// A useType of 0 leaves the panel open and shows no message.
        			if(item.useType!=0){
        				player.useItem(item);
        				closeItemMenu();
        				return;
        			}
        			break;
        		}
        		showMessage("无法使用！");
        	}
        	 break;
        case 2:
        	if(listCount > 0)
            {
                selectedEntry--;
                visibleCursor--;
                if(visibleCursor < 0)
                {
                    visibleCursor = 0;
                    topIndex--;
                }
                if(selectedEntry < 0)
                {
                    selectedEntry = listCount - 1;
                    topIndex = Math.max(listCount - visibleRows,0);
                    visibleCursor = Math.min(visibleRows - 1,selectedEntry);
                }
                // Rebuilds the description for the new selection and restarts its scroll cycle.
                refreshItemDetail(selectedEntry);
            }
        	  break;
           
        case 4:
        	  if(listCount > 0)
              {
                  selectedEntry++;
                  visibleCursor++;
                  if(visibleCursor > visibleRows - 1)
                  {
                      visibleCursor = visibleRows - 1;
                      topIndex++;
                  }
                  if(selectedEntry > listCount - 1)
                  {
                      selectedEntry = 0;
                      visibleCursor = 0;
                      topIndex = 0;
                  }
                  refreshItemDetail(selectedEntry);
              }
        	   break;
        case 8192:
        case 16384:
        case 32:
        case 32768:
        case 4096:
        case 65536:
        case 64:
        case 128:
        case 256:
        case 512:
        case 1024:
        case 2048:
        	
        	break;
        case 262144:
        	DebugLog.logText(38, "==================fightUI.keyPressed===================");
        	//行动指令菜单还原
            closeItemMenu();
            resetMenuState();
            resetScroll();
    		break;
        }
    	
    }
    
    /**
     * Draws a track and a 10-pixel thumb only when the list is longer than the window. The thumb
     * offset is listIdx * (h - 10) / listCount: with h 100, 8 entries and index 7 that gives 78.
     */
    private void drawScrollBar(Graphics graphics, int x, int y, int w, int h, int listIdx, int listCount, int visibleRows)
    {
    	//可滚动
    	if(listCount>visibleRows){
    	int count=listCount;
    	graphics.setClip(x - w / 3, y, w, h);
    	graphics.setClip(0, 0, screenWidth, screenHeight);
    	graphics.setColor(0xFFFFEB);
    	//右侧单线
        graphics.drawRect(x, y, 1, h-1);
        graphics.fillRect(x, y, 1, h);
        //滑块高度
        int hp=10;
        graphics.fillRect(x - w / 3, y + ((listIdx * (h-hp)) / count), w, hp);
    	}
    	
    }

    //打开商店菜单
    public final void openShopMenu()
    {
    	// Sets the shared panel size and resets selection and scrolling. listCount and visibleRows
    	// stay stale until drawShopPanel runs.
    	shopPanelOpen= true;
    	panelWidth= 176;
    	panelHeight= 204;
    	selectedEntry= 0;
    	topIndex= 0;
    	visibleCursor= 0;
    	refreshShopDetail();
    }
    
    /**
     * Only hides the panel; the selection is reset on the next openShopMenu.
     */
    private void closeShopMenu()
    {
        shopPanelOpen=false;
    }
    //重置菜单状态
    public final void resetMenuState()
    {
        // Returns the menu to its first frame.
        selectedFrame=0;
        dirty=false;
    }
      
    /**
     * Fetches the active skills again on each open, so changes between battles' turns show up.
     */
    public final void openSkillPanel()
    {
    	skillPanelOpen=true;
    	panelWidth= 176;
    	panelHeight= 204;
    	selectedSkillIndex=0;
    	topIndex= 0;
    	visibleCursor= 0;
    	activeSkills=battleState.getActiveSkills();
    	DebugLog.logText(56,"---->>sk="+activeSkills.length);
    }
    
    //关闭菜单
    public final void closeSkillPanel()
    {
    	skillPanelOpen=false;
    }

    public final void prevFrame()
    {
        // Adding frameCycle - 1 keeps the result non-negative: from 0 it goes to (0 + 4) % 5 = 4.
        selectedFrame=(selectedFrame + frameCycle - 1) % frameCycle;
    }
    
    public final void nextFrame()
    {
    	// Wraps forward, from 4 back to 0.
    	selectedFrame=(selectedFrame + 1) % frameCycle;
    }
    

    // x = posX
    // y = posY
    // w = 宽度
    // h = 高度
    // anchor = 锚点
	private static void drawFrameBox(Graphics graphics, int x, int y, int w, int h, int anchor) {
		// 按锚点换算左上角
		int offsetX = x - ((anchor & 8) != 0 ? w : (anchor & 1) != 0 ? (w >> 1)
				: 0);
		// Uses the same MIDP anchor bits as the panels: 32 (BOTTOM) lifts the box by its full
		// height, 2 (VCENTER) by half. The clip is left at the box, so callers set their own clip
		// afterwards.
		int offsetY = y - ((anchor & 32) != 0 ? h : (anchor & 2) != 0 ? (h >> 1)
				: 0);
		// 更改绘制区域
		graphics.setClip(offsetX, offsetY, w, h);
		// Fills the box, then draws an inner outline inset by one pixel and an outer outline on
		// the edge.
		graphics.setColor(0xFFFFB0);
		// 填充
		graphics.fillRect(offsetX, offsetY, w, h);
		graphics.setColor(0x995F26);
		// 内框
		graphics.drawRect(offsetX + 1, offsetY + 1, w - 3, h - 3);
		graphics.setColor(0xFFEE4F);
		// 外框
		graphics.drawRect(offsetX, offsetY, w, h);
	}
    
    /**
     * Resets the target-selection sequence that drawTargetSelect paints.
     */
    public final void clearTarget()
    {
        uiElements[17].reset();
    }
    
    /**
     * drawMenu reads both values: x as the menu's right edge target, y as its row.
     */
    public final void setAnchor(int x,int y)
    {
        anchorX=x;
        anchorY=y;
    }
    
    /**
     * drawCombatant reads this pair when style is 0; setPos1 to setPos4 serve styles 1 to 4 the
     * same way.
     */
    public final void setPos0(int x, int y)
    {
       pos0X=x;
       pos0Y=y;
    }

    public final void setPos1(int x,int y)
    {
        pos1X=x;
        pos1Y=y;
    }
 
    public final void setPos2(int x,int y)
    {
        pos2X=x;
        pos2Y=y;
    }

    public final void setPos3(int x,int y)
    {
        pos3X=x;
        pos3Y=y;
    }

    public final void setPos4(int x, int y)
    {
        pos4X=x;
        pos4Y=y;
    }

    /**
     * Origin for drawHpBar's frame, bars, numbers and name offsets.
     */
    public final void setInfoPos(int x,int y)
    {
        infoX=x;
        infoY=y;
    }
   
    /**
     * Origin for the row drawn by drawIcons.
     */
    public final void setListPos(int x,int y)
    {
    	listX=x;
        listY=y;
    }

    //开启道具界面
    public final void openItemMenu()
    {
    	// Resets the selection to the first entry and builds its description; listCount is set on
    	// the next drawCombatMenu.
    	itemPanelOpen=true;
    	panelWidth= 176;
    	panelHeight= 204;
    	selectedEntry= 0;
    	topIndex= 0;
    	visibleCursor= 0;
    	refreshItemDetail(selectedEntry);
    }
    
    /**
     * Only hides the panel; openItemMenu resets the selection next time.
     */
    public final void closeItemMenu()
    {
        itemPanelOpen=false;
    }

    /**
     * Covers the whole screen with the system box colour, then lets the charge dialog paint over
     * it; openChargeDialog must have run first.
     */
    public final void drawBackdrop(Graphics g) {
        renderer.fillAndDrawBox(g,0,0,screenWidth,screenHeight,GameConfig.systemBoxBgColor,0);
        chargeDialog.paint(g);
    }

    /**
     * Passes keys straight to the charge dialog, which must already exist.
     */
    public final void forwardKey(int key){
    	chargeDialog.keyPressed(key);
    }

    /**
     * Creates the dialog on first use and stops the music, which the callbacks restart. It splits
     * the fee text for nStyle on '$' into at least five parts: message, detail, cost, success
     * script and failure script. The cost is half the third part with integer division, so "400"
     * gives 200 and "5" gives 2.
     */
    public final void openChargeDialog(int nStyle) {
    	DebugLog.logText(75, "战斗--》》计费点");
        if(chargeDialog == null)
        {
            chargeDialog = SmsPurchaseScreen.getInstance();
            chargeDialog.listener = this;
        }
        chargeOpen=true;
        Music.stop();
        String[] feeNames = GameConfig.gotoFeeTexts;

        chargeDialog.mode = 2;
        chargeDialog.title=feeNames[nStyle];
        String price = GameConfig.feeTexts[nStyle];
        String[] parts = MathUtil.split(price, "$");
        chargeDialog.message = parts[0];
        chargeDialog.detail = parts[1];
        chargeDialog.cost = Integer.parseInt(parts[2]) / 2;
        hint = parts[3];
        nextScene = parts[4];
        chargeDialog.begin(new Integer(nStyle));
        
    }
    
    /**
     * Only clears the open flag; music is not restarted here.
     */
    public final void closeChargeDialog()
    {
        chargeOpen=false;
    }

    /**
     * Restarts the music and runs nextScene unless skipNavigation asks to skip it once. If a
     * revive was on offer, the battle is ended as lost. The menu is always reset to slide back in.
     */
    public final void onPurchaseFailed() {
        chargeOpen=false;
        pendingReturn=false;
        Music.play();
        if(skipNavigation)
            skipNavigation=false;
        else
            navigator.runScript(nextScene,null);
        if(navigator.reviveOffered)
        {
            navigator.setBattleActive(false);
            navigator.loseBattle();
            navigator.reviveOffered=false;
        }
        navigator.resetCamera();
    }

    /**
     * Checks in order: a pending revive, then an instant-kill request, then a shop reopen after
     * failed gold. Only the first match runs, and the hint script runs in every case.
     */
    public final void onPurchaseSucceeded(Object result) {
        chargeOpen=false;
        Music.play();
        if(navigator.reviveOffered) {
            navigator.revive();
            navigator.reviveOffered=false;
        } else
        if(navigator.instantKillRequested) {
            navigator.instantKillRequested=false;
            navigator.instantKill();
        } else
        if(pendingReturn) {
        	pendingReturn=false;
        	resetMenuState();
        	openShopMenu();
        }
        navigator.runScript(hint,null);
    }

    /**
     * Paint callback used when this panel is passed to LayeredSprite.paint. The alpha argument is
     * not passed on. lastFlash, set by drawBurst or drawIconAt before painting, goes in negated
     * and is also added to flags halved: with lastFlash 6, -6 is passed and flags gains 3.
     */
    public final void drawRegion(Graphics graphics, Image img, int srcX, int srcY, int dstX, int dstY, int alpha, int flags, int scale, int anchor) {
        Display.drawImage(graphics, img, srcX, srcY, dstX, dstY, 1, 0, -lastFlash, flags + (lastFlash >> 1), scale, anchor);
    }



}
