/*
 * Models one combatant in a side-view battle: clamped stats, a queue of attack skills, and an
 * integer state that drives running to a target, striking, taking hits, dying and running back. A
 * per-frame update refreshes stat bonuses, fades the ghost damage on the health bar, runs any
 * script string attached to the current animation frame, regenerates jiLi, steps movement and
 * steers the camera of the shared BattleCanvas. A turn starts in addAttackCommand;
 * moveTowardTarget calls resolveAction on arrival, and resolveAction calls nextAttack, which plays
 * a skill animation with this actor as listener. Each animation loop calls onAnimationLoop, which
 * resolves the target and then this actor. Frame scripts run through runScript, which applies
 * damage, counter or dodge rolls, rings, effects and camera moves. Two actors share state through
 * each other's countered, dodged and chargeZhanYi flags and through fight.currentActor.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 战斗参战单位
public class BattleActor extends Actor  implements Attackable, Animatable,Combatant{
	
	// 基础属性
    public int baseMaxHp;       // 最大体力
    /**
     * Base value that getMaxJiLi adds stats.maxJiLiBonus to; setJiLi clamps jiLi to that sum.
     */
    public int baseMaxJiLi;       // 最大集力
    /**
     * Upper bound for zhanYi in setZhanYi and reduceZhanYi; unlike the other maxima, no bonus is
     * added to it.
     */
    public int maxZhanYi;      // 基础最大战意
    /**
     * Added to jiLi by update only on frames where fight.inBattle is true and fight.isIdle()
     * returns true.
     */
    public int baseJiLiRegen;     // 每帧集力恢复
    /** Current hit points. */
    public int hp;
    /** 集力 */
    public int jiLi;
    /**
     * getAttack adds stats.attackBonus to this value with no lower bound.
     */
    public int baseAttack;      // 基础攻击力
    /**
     * getDefense adds stats.defenseBonus and floors the sum at 0.
     */
    public int baseDefense;     // 基础防御力
    /**
     * Per-thousand scale: getCritRate adds skill and stat bonuses, caps the sum at 1000, and
     * attackTarget rolls it out of 1000.
     */
    public int baseCritRate;    // 基础会心率
    /**
     * Per-thousand scale like the crit rate; in tryCounterOrDodge the dodge chance is |1000 -
     * getHitRate()| out of 1000, so a rate of 900 gives 100/1000.
     */
    public int baseHitRate;     // 基础命中率
    /** 战意 */
    public int zhanYi;
    //反击率
    public int counterRate;
    /**
     * Written into debug logs by tryCounterOrDodge, which reads it from fight.currentActor as well
     * as from this actor.
     */
    public String name;         // 角色名称
    // 本回合是否可增加 战意
    public  boolean chargeZhanYi;
    //本回合是否发生反击
    public  boolean countered;
    //本回合是否发生闪避
    public boolean dodged;
    /**
     * Element 0 is the basic attack: getBasicAttack returns it, pendingCounter is set from it, and
     * nextAttack shows no name notice for it.
     */
    public AttackSkill[] attackSkills;// 可用技能数组
    /**
     * The item "remove" script command takes one unit out of this inventory when the item's level
     * is 1 or lower.
     */
    public Inventory inventory;
    /**
     * The constructor does not assign this, so it must be set before update, the stat getters or
     * useItem run, since each of them dereferences it.
     */
    public StatBonus stats;   // buff/装备加成
    /**
     * Shared battle controller: it holds the camera, currentActor, autoFight and the inBattle flag
     * that all the turn logic reads.
     */
    public BattleCanvas fight;
    /**
     * Evaluates the numeric argument strings of script commands; its result is cast to int
     * wherever a value is needed.
     */
    public ExpressionEvaluator scriptEvaluator;

    //绘制文字左边起始点
    public int effectX;
    /**
     * Passed with effectX to each DamageText created by takeDamage and showText.
     */
    public int effectY;
    //镜头目标位置
    public int targetX;
    //本回合停止后续攻击
    public boolean actionLocked;

    // 渲染相关
    private SpriteSet sprites;

    /** 魔法/特效动画支持*/
    private AnimSprite magicEffect;
    /** 伤害/飘字特效（Vector） */
    private Vector damageEffects;
    /** 攻击指令队列（Vector<AttackSkill>） */
    public Vector attackQueue;
    /** 已加入的攻击指令记录 */
    private Vector attackHistory;
    /** 目标 Character（作为实体） */
    public BattleActor target;

    /** 固定 X 位置 */
    public int fixedX;
    /** 固定 Y 位置 */
    public int fixedY;
    /** X 偏移 */
    private int offsetX;
    /** Y 偏移 */
    private int offsetY;

    /** 缩放绘制的基准高度 */
    private int fullHeight = 1;
    /** 缩放绘制的当前高度 */
    private int curHeight = 1;
    //行动状态
    private int state;
    //移动速度
    private int moveSpeed;
    //攻击横对齐
    public int attackOffset;
    //攻击站位间距
    private int spacing;
    /** 是否使用固定瞄准点（而非跟随目标） */
    private boolean useFixedTurn=false;

    //是否绘制圆环特效
    private boolean flashPending;
    //镜头由脚本控制，不随角色移动
    private boolean cameraScripted;
    /** 圆环数据（8个 int，分两组圆环） */
    private int[] flashRects;
    /**当前攻击行为*/
    public AttackSkill currentSkill;
    /** 累积伤害（显示在血条上） */
    private int damageAccumulated;
    //闲置角色操作
    private boolean idlePending;
    //反击回合
    private AttackSkill pendingCounter;
    //战法回合
    private String pendingTalent;
    /**
     * Amount nextAttack moves offsetX when switching between the basic attack and any other skill:
     * it subtracts when facing changes to left and adds it back when facing changes to right.
     */
    public int backOffset;
    //是否 面向 右侧
    private boolean facingRight=true;
    /**
     * Starts the actor standing at offset 0,0 with empty queues; position comes later from
     * setPosition, and the stat fields, stats, target and attackSkills must be set by the caller
     * before a battle.
     */
    public BattleActor(SpriteSet sprites, int moveSpeed, int attackOffset,
			int spacing, BattleCanvas fight) {
		// The base Actor starts on the "stand" sequence; the 0,0 arguments are the initial
		// coordinates handed to Actor.
		super(sprites.findSequence("stand"), 0, 0);
        this.fight = fight;
        this.sprites = sprites;
        this.moveSpeed = moveSpeed;
        this.attackOffset = attackOffset;
        this.spacing = spacing;

        // The three collections are created before returnToStand, which clears attackQueue and
        // attackHistory and would fail on null.
        damageEffects = new Vector();
        attackQueue = new Vector();
        attackHistory = new Vector();
        flashRects = new int[8];
        scriptEvaluator=new ExpressionEvaluator();
        sprites.findSequence("shadow");
        // Puts the actor in state 0 with the "stand" animation, the state addAttackCommand needs
        // to begin a turn.
        returnToStand();
	}

    

    /**
     * 是否有某个资源区域.
     */
    public final boolean usesRegion(int index) {
        // Answers from the sprite set alone; no actor state is involved.
        return sprites.hasRegion(index);
    }
    
    /**
     * 切换动画动作.
     * @param actionName 动画动作名
     */
    public final void playAnimation(final String actionName) {
        DebugLog.logText(100, "动画序列名称："+actionName);
        // Replaces the animator without setting its listener, so callers that need
        // onAnimationLoop, such as nextAttack, die and enterHitState, set animator.listener right
        // after this call.
        setAnimator(AnimSprite.copyOf(sprites.findSequence(actionName)));
    }
    
    /**
     * 设置固定位置.
     * @param x 固定X
     * @param y 固定Y
     */
    public final void setPosition(final int x, final int y) {
    	// Only the base position changes; offsetX and offsetY are kept, so the absolute position
    	// moves by the same amount as the base.
    	DebugLog.logText(34, "=x="+x+"=y="+y);
        this.fixedX = x;
        this.fixedY = y;
    }
    /**
     * 获取 绝对坐标.
     * @return absolute coordinate
     */
    public final int getAbsoluteX2() {
        // The drawn position is the base plus the movement offset, e.g. fixedX 100 with offsetX 30
        // gives 130; moveTowardTarget changes only the offset.
        return this.fixedX + this.offsetX;
    }
    /**
     * 获取 绝对坐标.
     * @return absolute coordinate
     */
    public final int getAbsoluteY2() {
        return this.fixedY + this.offsetY;
    }
    /**
     * 获取 攻击力
     * @return 攻击力
     */
    public int getAttack() {
        // Not clamped, so a negative bonus can make the attack fall below zero, and attackTarget's
        // difference with defense can then be negative before its floor of 1.
        return this.baseAttack + stats.attackBonus;
    }

    /**
     * 获取 防御力
     * @return 防御力
     */
    public final int getDefense() {
        // E.g. base 5 with a bonus of -8 gives 0, not -3.
        return Math.max(this.baseDefense + this.stats.defenseBonus,0);
    }
    /**
     * 获取 会心率
     * @return 会心率
     */
    public final int getCritRate() {
        // The skill bonus is a string parsed on each call, so a non-numeric critBonus throws
        // NumberFormatException; with no current skill "0" is parsed and the sum is only capped
        // above at 1000.
        return Math.min(baseCritRate + Integer.parseInt(currentSkill != null ? currentSkill.critBonus : "0") + this.stats.critBonus,1000);
    }
    /**
     * 获取 命中率
     * @return 命中率
     */
    public int getHitRate() {
        // Same shape as getCritRate: the skill's hitBonus string is parsed, "0" is used with no
        // current skill, and the sum is capped at 1000 with no lower bound.
        return Math.min(baseHitRate + Integer.parseInt(currentSkill != null ? currentSkill.hitBonus : "0") + this.stats.hitBonus,1000);
    }

    /**
     * 设置体力值（考虑上下限）.
     * @param hp 新 HP
     */
    public final void setHp(final int hp) {
        // E.g. with getMaxHp() 500, a value of -20 stores 0 and 600 stores 500.
        this.hp = Math.min(Math.max(hp, 0), this.getMaxHp());
    }
    
    /**
     * 获取当前体力（含累积伤害）.
     * @return 当前体力
     */
    public final int getHp() {
        // Includes the ghost damage that update fades out, e.g. 300 hp hit for 50 stores 250 with
        // 50 accumulated, so this returns 300 and falls back toward 250 as the ghost fades.
        return this.hp + this.damageAccumulated;
    }
    
    /**
     * 获取最大体力（含加成）.
     * @return 最大体力
     */
    public final int getMaxHp() {
        // Both setHp and the ghost fade in update use this value, so a change in the bonus changes
        // the clamp and the fade rate.
        return this.baseMaxHp + this.stats.maxHpBonus;
    }
    /**
     * 设置集力.
     * @param jiLi 新集力
     */
    public void setJiLi(final int jiLi) {
        // Clamps to [0, getMaxJiLi()], so callers such as useItem may subtract freely.
        this.jiLi = Math.min(Math.max(jiLi, 0), this.getMaxJiLi());
    }
    
    /**
     * 获取最大集力（含加成）.
     * @return 最大集力
     */
    public final int getMaxJiLi() {
        return this.baseMaxJiLi + this.stats.maxJiLiBonus;
    }
    /**
     * 设置战意.
     * @param zhanYi 战意新值
     */
    public void setZhanYi(final int zhanYi) {
        // Clamps to [0, maxZhanYi]; the script command addZhanYi and attackTarget both go through
        // here.
        this.zhanYi = Math.min(Math.max(zhanYi, 0), this.maxZhanYi);
    }
    /**
     * 减少战意
     * @param zhanYi 战意减少量
     */
    public final void reduceZhanYi(final int zhanYi) {
        // A negative argument raises zhanYi, still within [0, maxZhanYi].
        this.zhanYi = Math.min(Math.max(this.zhanYi-zhanYi, 0), this.maxZhanYi);
    }
    /**
     * 获取集力恢复速度（含加成）.
     * @return 集力恢复速度
     */
    public final int getJiLiRegen() {
        // update adds this value to jiLi on each idle battle frame.
        return this.baseJiLiRegen + this.stats.jiLiRegenBonus;
    }
    
    /**
     * 判断是否在目标左侧.
     * @return true 如果该角色在目标左边
     */
    public final boolean isLeftOfTarget() {
        // Needs a non-null target; equal base X returns false, so takeDamage then marks the text
        // as side 2.
        if ( this.fixedX < this.target.fixedX) {
            return true;
        }
        return false;
    }
    

    /**
     * 渲染角色（含圆环、魔法动画等效果）.
     * @param g 渲染目标图像
     * @param aimX 目标X
     * @param aimY 目标Y
     * @param aimClipX 剪切区域X
     * @param aimClipY 剪切区域Y
     * @param aimClipWidth 剪切宽度
     * @param aimClipHeight 剪切高度
     */
    public final void paint(final Graphics g, final int aimX, final int aimY, final int aimClipX, final int aimClipY, final int aimClipWidth, final int aimClipHeight) {
        // The body is drawn first so the rings and magic effect overlay it.
        super.paint(g, aimX, aimY, aimClipX, aimClipY, aimClipWidth, aimClipHeight);
        //需要时画两个圆环
        if (this.flashPending) {
            // Cleared at once, so rings set by one setFlashRects call appear in only the next
            // paint.
            this.flashPending = false;
            // 0xFFFFFF, white in the RGB form that Graphics.setColor takes.
            g.setColor(16777215);
            g.setClip(aimClipX, aimClipY, aimClipWidth, aimClipHeight);
            // Each group is x, y offsets from the aim point and width, height of the arc's
            // bounding box; 0 to 360 degrees draws a full ellipse.
            g.drawArc( aimX + this.flashRects[0],   aimY + this.flashRects[1], this.flashRects[2], this.flashRects[3], 0, 360);
            g.drawArc( aimX + this.flashRects[4],    aimY + this.flashRects[5], this.flashRects[6], this.flashRects[7], 0, 360);
        }
        // The effect is drawn with this actor's images until it reports finished; update advances
        // its frames.
        if (this.magicEffect != null && !this.magicEffect.isFinished()) {
        	DebugLog.logText(44, "-----magic---------------------x="+aimX+" y="+aimY);
            this.magicEffect.paint(g, super.images, aimX, aimY, aimClipX, aimClipY, aimClipWidth, aimClipHeight, null);
        }
    }
    
    /**
     * 渲染所有伤害飘字等效果.
     * @param g 画笔
     * @param targetX 目标X
     * @param aimY    目标Y
     * @param panel FightPanel
     */
    public final void paintEffects(Graphics g ,final int targetX, final int aimY, final FightPanel panel) {
        for (int i = 0; i < this.damageEffects.size(); ++i) {
            final DamageText text = (DamageText)this.damageEffects.elementAt(i);
            // Each text is placed relative to the given X, shifted back by this actor's absolute X
            // and forward by the text's own offset.
            text.paint(g, targetX - this.getAbsoluteX2() + text.offsetX, aimY, panel);
        }
    }
    /**
     * 更新角色逻辑（包括动画、行为、状态恢复等）.
     * @return 父类更新结果
     */
    public  boolean update() {
    	//计算buff状态
    	this.stats.refresh();
    	DebugLog.logText(61, "11111");
    	// The frame is taken before the animator advances, so its script runs for the frame
    	// currently shown.
    	ItemState frame = this.animator.currentFrame();

        // E.g. hpGhostFadeSpeed 2, maxHp 500 and a bar 100 pixels wide remove 2*500/100 = 10 per
        // update, so 35 ghost points take four updates to reach 0.
        if (this.damageAccumulated > 0) {
            // This fades the ghost damage drawn on the health bar by
            // hpGhostFadeSpeed*maxHp/getHpBarWidth() per update, and never lets it drop below zero.
            // getHpBarWidth() must not return 0, or this division throws.
            this.damageAccumulated = Math.max(this.damageAccumulated - GameConfig.hpGhostFadeSpeed * this.getMaxHp() / this.fight.menuUi.getHpBarWidth(), 0);
        }
        //脚本执行
        if (frame != null && frame.owner != null) {
            // The script runs with null args, so its "item" commands do nothing here.
            this.runScript(frame.owner,null);
            // Clearing the script stops it from running again on later updates that still show the
            // same frame.
            frame.owner = null;
        }
        DebugLog.logText(61, "222222");
        //集力恢复
        DebugLog.logText(40, this.fight.inBattle+"======="+this.fight.isIdle()+"-------------------");

        // Buffs are applied and jiLi regenerates only while the battle runs with no action in
        // progress; otherwise buffs are cleared on each frame.
        if (this.fight.inBattle &&
                this.fight.isIdle()) {
        	DebugLog.logText(68, ">>>>>>>fight.actionEnabled()&&fight.isFighting()-------------------");
            this.stats.applyBuffs();
            // E.g. jiLi 95, regen 8 and max 100 store 100.
            this.setJiLi(Math.min(this.getMaxJiLi(), this.jiLi+this.getJiLiRegen()));
        }else{
            this.stats.clearBuffs();
        }

        //是否在移动
        if(this.state == 1){
        	// State 1 means moving, either toward the attack spot or back to the base position.
        	moveTowardTarget();
            
        }
        DebugLog.logText(61, "3333333");
        
        // Only the actor whose turn it is steers the camera and can hand control back to the
        // battle.
        if(this.fight.currentActor == this){
        	if(isAlive()){
        		// Saved before moveCamera so the arrival test below compares against where the
        		// camera was before this frame's move.
        		int oldX = this.fight.cameraX;
        		if (!this.cameraScripted){
                    // An immediate skill pans at speed 120; a run to the target pans at the
                    // actor's own move speed.
                    this.fight.moveCamera(targetX, useFixedTurn?120:moveSpeed);
                    DebugLog.logText(37, targetX+"==*updateupdateupdateupdateupdate**====");
                }
                //到达指定位置
                if (this.state == 0 && targetX == oldX && damageEffects.size()==0) {
                	DebugLog.logText(14, "===update11====");
                    this.fight.setBattleActive(true);
                }
        	}else{
        		if(this instanceof BattleUnit){
        			// A dying or dead BattleUnit pans the camera at speed 1, and the battle
        			// resumes only when moveCamera returns true and the state has reached 5.
        			if(this.fight.moveCamera(targetX, 1)&&this.isDead()){
        				DebugLog.logText(14, "===update222====");
        				this.fight.setBattleActive(true);
        			}
        		}
        	}
			
		}
        DebugLog.logText(71, "44444444");
        // Set by resolveAction when this actor struck before its target was ready; the retry
        // happens one frame later.
        if (this.idlePending) {
            this.idlePending = false;
            this.resolveAction(true);
        }
        // The index advances only when a text is kept, so removing one does not skip the text that
        // shifts into its slot.
        for (int i = 0; i < this.damageEffects.size();) {
            final DamageText text = (DamageText)this.damageEffects.elementAt(i);
            if (text.update()) {
                ++i;
            }
            else {
                this.damageEffects.removeElementAt(i);
            }
        }
        DebugLog.logText(61, "5555555555");
        if (this.magicEffect != null) {
            // The magic effect advances after it has been painted at its current frame.
            this.magicEffect.nextFrame();
        }
        return super.update();
    }
    /**
     * 添加当前攻击指令到攻击队列.
     */
    public final boolean addAttackCommand(AttackSkill currentSkill) {
        // Returns true when the skill was taken: a turn started or the skill was queued. It
        // returns false for a missing or dead target, too little jiLi, an actor running back, or a
        // state other than 0, 1, 2, 6 or 7.
        if(target!=null && target.isAlive()){
            DebugLog.logText(100, "-----------addAttackCommand---------------");
            if(state != 0){
            	// Mid-turn the jiLi must cover this skill plus every queued one unless autoFight
            	// is on, e.g. jiLi 30 with queued costs 10 and 15 rejects a new cost of 10, since
            	// 35 > 30.
            	int enCost =  currentSkill.cost;
                for ( int i = 0; i < attackQueue.size(); i++) {
                	enCost += ((AttackSkill)attackQueue.elementAt(i)).cost;
                }
                if (this.jiLi < enCost && !this.fight.autoFight){
                	DebugLog.logText(100, "-----------getJiLi()<enCost---------------");
                    return false;
                }
            }else{
            	// Starting a turn from state 0 needs a full jiLi bar, and this check applies even
            	// in autoFight.
            	if (this.jiLi < this.getMaxJiLi()){
            		return false;
            	}
            }
            DebugLog.logText(100, "-----------addAttackCommand-------------state--"+state);
            switch (this.state) {
                case 0: {
                	// A turn can start only while the battle runs; it pauses the battle and makes
                	// this actor the current one.
                	if(fight.inBattle){
                		fight.setBattleActive(false);
                	}else{
                		return false;
                	}
                	
                    this.fight.setCameraX(this.getAbsoluteX2());
                    this.fight.currentActor = this;
                    this.attackQueue.addElement(currentSkill);
                    this.attackHistory.addElement(currentSkill);
                    // An immediate skill attacks from where the actor stands: nextAttack sets the
                    // state, and the camera pans at fixed speed to the target.
                    if (currentSkill.immediate) {
                    	this.nextAttack();
                        this.useFixedTurn = true;
                        this.targetX = this.target.getAbsoluteX2();
                        break;
                    }
                    this.useFixedTurn = false;
                    this.state = 1;
                    this.playAnimation("run");
                    // Shift binds looser than + and -, so the whole sum is halved, e.g. target
                    // fixedX 200, spacing 40 and attackOffset 20 give (400 + 40 - 20) >> 1 = 210;
                    // this is a camera target, not the actor's own stop point.
                    int newX = 2*this.target.fixedX+this.target.spacing-this.attackOffset>>1;
                    if(this instanceof BattleUnit)
                    	newX-=40;
                    this.targetX = newX;
                    break;
                }
                case 6:
                case 7:
                // While already acting, the skill is appended only below
                // GameConfig.skillQueueLength; when the queue is full it is dropped but true is
                // still returned.
                case 2: {
                    if (this.attackQueue.size() < GameConfig.skillQueueLength) {
                        this.attackQueue.addElement(currentSkill);
                        this.attackHistory.addElement(currentSkill);
                    }
                    break;
                }
                case 1: {
                    // An actor running back to its base no longer takes new commands.
                    if (this.animator.name.equals("runback")) {
                    	DebugLog.logText(100, "-----------getSequence().label.equals('moveback')---------------");
                        return false;
                    }
                    if (this.attackQueue.size() < GameConfig.skillQueueLength) {
                        this.attackQueue.addElement(currentSkill);
                        this.attackHistory.addElement(currentSkill);
                    }
                    break;
                }
                // Covers states 3, 4, 5 and 8: hit, dying, dead and waiting.
                default: {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    /**
     * 判断当前角色是否比对方角色更"高"，用于排序或优先级判定.
     * @param aim 对比角色
     * @return true 表示自己优先级高
     */
    public final boolean hasPriorityOver(final BattleActor aim) {
        // A larger absolute Y wins; on equal Y only a striking actor wins, and a null aim never
        // loses to this one.
        if (aim == null) {
            return false;
        }
        final int y = this.getAbsoluteY2();
        final int aimY = aim.getAbsoluteY2();
        if (y > aimY) {
            return true;
        }
        if (y == aimY) {
            if (this.state == 2) {
                return true;
            }
            return false;
        }
        return false;
    }
    /**
     * 对指定角色造成致命一击（强制击杀）.
     * @param actor 攻击目标
     */
    public final void applyLethalHit(final BattleActor actor) {
        // Hits when the victim is alive and either neither countered nor dodged, or this actor has
        // no pending counter but a pending talent.
        if (actor.isAlive() &&
                (!actor.countered && !actor.dodged ||
                this.pendingCounter == null && this.pendingTalent!=null)) {
            // setHp clamps at 0, so the damage text shows only the hp the victim actually had.
            int damage = 999999;
            if (this.fight.autoFight) {
                damage *= 2;
            }
            actor.takeDamage(damage,false);
        }
    }
    /**
     * 攻击目标.
     * @param value 战意增加值
     */
    public final void attackTarget(final int value) {
        final BattleActor actor = this.target;
        // A dodged or countered target takes nothing, and chargeZhanYi is read only after both
        // checks pass.
        if (actor.isAlive() && !actor.dodged) {
            if (!actor.countered) {
                if (chargeZhanYi) {
                    this.fight.restartFadeTimer();
                    if(!this.fight.autoFight){
                    	this.setZhanYi(this.zhanYi + value);
                    }
                }
                // Normal hit: (percent + 100) * (attack - defense) / 100 plus a random term, at
                // least 1, e.g. percent 50, attack 120 and defense 70 give 150 * 50 / 100 = 75
                // before the random part.
                int damage = Math.max((Integer.parseInt(currentSkill.attackPercent)+100)*(this.getAttack() - actor.getDefense())/100 + MathUtil.randomInt(this.currentSkill.damageBase, this.currentSkill.damageRange), 1);
                // The crit roll adds fight.statusKindA to the per-thousand crit rate; a crit
                // ignores defense, e.g. 150 * 120 / 100 = 180 plus the random part, and returns
                // after its own autoFight doubling.
                if (MathUtil.chance(this.getCritRate()+fight.statusKindA,1000)) {
                    damage = Math.max((Integer.parseInt(currentSkill.attackPercent)+100)*this.getAttack()/100 + MathUtil.randomInt(this.currentSkill.damageBase, this.currentSkill.damageRange), 1);
                    if (this.fight.autoFight) {
                        damage *= 2;
                    }
                    actor.takeDamage(damage, true);
                    this.fight.showNameNotice("会心一击");
                    return;
                }
                if (this.fight.autoFight) {
                    damage *= 2;
                }
                actor.takeDamage(damage,false);
            }
        }
    }
    /**
     * 受到伤害并触发飘字、HP下限控制.
     * @param damage 伤害值
     * @param critical 是否为暴击
     */
    public final void takeDamage(int damage,boolean critical) {
        // Dead or dying actors ignore damage.
        if (!this.isAlive()) {
            return;
        }
        final int prevHp = this.hp;
        this.setHp(this.hp - damage);
        // Recomputed as the hp actually lost, e.g. 30 hp hit for 100 loses 30, so the ghost bar
        // and the text show 30.
        damage = prevHp - this.hp;

        if (damage > 0) {    	
            this.damageAccumulated += damage;
            System.out.println("伤害 "+this.damageAccumulated);
            // Kind 1 marks a crit and 0 a normal hit; side is 1 when left of the target and 2
            // otherwise, so a target must be set.
            this.damageEffects.addElement(new DamageText(critical?1:0,this.isLeftOfTarget() ? 1 : 2, damage, this.getAbsoluteX2(), this.effectX, this.effectY));
        }
    }
    /**
     * 受击状态切换（设置动画为 hit 或 duck）.
     * @param animName 受击动画
     */
    public final void enterHitState(final String animName) {
        if (!isAlive()) {
            return;
        }
        // A dodge set on this actor turns any requested hit animation into "duck".
        final String name = this.dodged ? "duck" : animName;
        // Repeated beAttacked commands do not restart the animation while this actor is already in
        // state 3 playing it.
        if (this.state != 3 || !this.animator.name.equals(name)) {
            this.state = 3;
            this.playAnimation(name);
            (this.animator).listener = this;
        }
    }
    /**
     * 尝试进行反击或闪避判定.
     * @param counterAllowed 是否允许反击（非立即攻击时为 true）
     * @return true 表示发生反击或闪避
     */
    public boolean tryCounterOrDodge(final boolean counterAllowed) {
        // Runs on the attacker: counter uses the target's counterRate and marks the target, while
        // dodge uses this attacker's hit rate. fight.currentActor must be non-null for the first
        // log line.
        DebugLog.logText(100, "--"+fight.currentActor.name+"--------"+this.name);
    	DebugLog.logText(100, "---反击："+this.counterRate+"  -->命中："+this.getHitRate());
        DebugLog.logText(100, "---防御："+this.getDefense()+"  -->攻击："+this.getAttack());
        DebugLog.logText(100, "---HP："+this.hp);
        DebugLog.logText(100, "---会心："+(this.getCritRate()+fight.statusKindA));
    	// The counter roll is tested before counterAllowed, so a random number is drawn even when countering
    	// is not allowed. A counter is checked first and excludes a dodge in the same call.
    	if (MathUtil.chance(this.target.counterRate,1000) && counterAllowed) {
    	DebugLog.logText(100, "------反击---");
            this.target.countered = true;
            this.target.pendingCounter = this.target.getBasicAttack();
            this.fight.showNameNotice("反击");
            return true;
        }
        // E.g. hit rate 900 gives a 100/1000 dodge; getHitRate is capped at 1000, so the chance
        // falls to 0 at a rate of exactly 1000.
        if (MathUtil.chance(Math.abs(1000-this.getHitRate()),1000)) {
        	DebugLog.logText(100, "------闪避---"+Math.abs(1000-this.getHitRate()));  
        	this.fight.showNameNotice("闪避");
            this.target.dodged = true;
            return true;
        }
        
        return false;
    }


    /**
     * 是否有等待中的反击.
     * @return true 表示有等待中的反击
     */
    public final boolean hasPendingCounter() {
        // A pending counter counts only for an actor who is not the current one, that is, a
        // defender waiting to strike back.
        if (this.fight.currentActor != this && this.pendingCounter != null) {
            return true;
        }
        return false;
    }


    /**
     * 是否存活（未进入死亡状态）.
     * @return true 表示存活
     */
    public final boolean isAlive() {
        // State 4 is set by die and state 5 by resolveAction once the death animation has looped.
        return this.state != 4 && this.state != 5;
    }
    
    /**
     * 是否已死亡.
     * @return true 表示死亡
     */
    public final boolean isDead() {
        return this.state == 5;
    }
    
   /**
    * 是否正在攻击.
    * @return true 表示正在攻击
    */
    public final boolean isStriking() {
        if (this.state == 2) {
            return true;
        }
        return false;
    }
    
    /**
     * 是否准备就绪（可开始行动）.
     * @return true 表示可以行动
     */
    public final boolean isReadyToAct() {
        // State 0 is standing and state 8 is waiting during a counter exchange; resolveAction
        // holds a striker back until its target is in one of them.
        return this.state == 0 || this.state == 8;
    }
    
    /**
     * 显示飘字特效（跳字）.
     * @param text 显示文字
     */
    public final void showText(String text) {
        // Kind 3 with side 0 marks plain text instead of a damage number.
        this.damageEffects.addElement(new DamageText(3,0, text, this.getAbsoluteX2(), this.effectX, this.effectY));
    }

    /**
     * 设置魔法动画特效.
     * @param magicEffect 魔法/动画
     */
    public final void setMagicEffect(final AnimSprite magicEffect) {
        // A null argument clears the effect so paint skips it; otherwise the effect starts from
        // frame 0 and plays once.
        if ((this.magicEffect = magicEffect) != null) {
            this.magicEffect.setFrame(0);
            this.magicEffect.setPlayCount(1);
            this.magicEffect.start();
        }
    }

    /**
     * 设置显示动画.
     * @param displayEffect 动画
     */
    public final void setDisplayEffect(final AnimSprite displayEffect) {
        // Uses the same magicEffect slot as setMagicEffect, so either call replaces the other's
        // effect.
        if ((this.magicEffect = displayEffect) != null) {
            this.magicEffect.setFrame(0);
            this.magicEffect.setPlayCount(1);
            this.magicEffect.start();
        }
    }
    /**
     * 使用道具.
     * @param item 道具
     */
    public final void useItem( Item item) {
        // targetX set to the actor's own X keeps the camera on the user while the item takes
        // effect.
        this.targetX = this.getAbsoluteX2();
        DebugLog.logText(14, "===useItem====");
        this.fight.setBattleActive(false);
        this.fight.setCameraX(this.getAbsoluteX2());
        this.fight.currentActor = this;
        this.fight.showMessage( "使用" + item.id);
        this.showText(item.description);
        // The item acts first, then its bonus is added to stats, then 10 jiLi is taken, clamped at
        // 0.
        item.use(this);
        this.stats.addItemBonus(item);
        this.setJiLi(this.jiLi - 10);
    }
    /**
     * 重置角色战斗数值.
     */
    public final void resetState() {
        // Needs a non-null target, since it clears the target's countered, dodged and chargeZhanYi
        // flags rather than this actor's.
        this.damageAccumulated = 0;
        DebugLog.logText(100, "reset!!!");
        this.setZhanYi(0);
        this.actionLocked=false;
        this.pendingCounter=null;
        this.pendingTalent=null;
        this.target.countered=false;
        this.target.dodged=false;
        this.target.chargeZhanYi=false;
    }
    /**
     * 设置圆环范围（两个圆环区域）.
     * @param x 外圈X
     * @param y 外圈Y
     * @param w 外圈宽
     * @param h 外圈高
     * @param x2 内圈X
     * @param y2 内圈Y
     * @param w2 内圈宽
     * @param h2 内圈高
     */
    private void setFlashRects(final int x, final int y, final int w, final int h, final int x2, final int y2, final int w2, final int h2) {
        // Slots 0 to 3 hold the first ring and slots 4 to 7 the second, in the order paint reads
        // them.
        this.flashRects[0] = x;
        this.flashRects[1] = y;
        this.flashRects[2] = w;
        this.flashRects[3] = h;
        this.flashRects[4] = x2;
        this.flashRects[5] = y2;
        this.flashRects[6] = w2;
        this.flashRects[7] = h2;
        // Read and cleared by the next paint, which draws the rings once.
        this.flashPending = true;
    }
    /**
     * 执行角色移动到目标位置
     */
    public final void moveTowardTarget() {
        // Each call also turns control of the camera back to update.
        this.facingRight = true;
        this.cameraScripted = false;
        final BattleActor actor = this.target;
        DebugLog.logText(42, this.attackQueue.size()+"-----move-------------------------");
        int dx;
        int dy;
        // The attack spot is the goal while the target lives, a skill is queued and attacks are
        // not locked; otherwise the goal is offset 0, the base position.
        if (actor.isAlive() && this.attackQueue.size()>0 &&!this.actionLocked) {
        	//计算攻击位置
            dx = actor.getAbsoluteX2() + actor.spacing - (this.getAbsoluteX2() + this.attackOffset);
            dy = actor.getAbsoluteY2() - this.getAbsoluteY2();
        }
        else {
            dx = this.fixedX - this.getAbsoluteX2();
            dy = this.fixedY - this.getAbsoluteY2();
        }
        final int abs = Math.abs(dx);
        final int abs2 = Math.abs(dy);
        int stepX;
        int slopeY;
        int stepY;
        int slopeX;
        int remainingY;
        // The longer axis moves up to moveSpeed and the shorter one in proportion, using 10-bit
        // fixed point, e.g. dx 100, dy 20 and speed 10 give stepX 10 and slopeY (20 << 10) * 10 /
        // 100 >> 10 = 2.
        if (abs > abs2) {
            stepX = Math.min(moveSpeed, abs);
            slopeY = (abs2 << 10) * stepX / ((abs > 0) ? abs : 1) >> 10;
            if (dx > 0) {
                this.offsetX += stepX;
                dx = dx - stepX;
            }
            else if (dx < 0) {
                this.offsetX -= stepX;
                dx = dx + stepX;
            }
            DebugLog.logText(60, "=====move===" + "distanceX="+dx+"   displacementX="+abs+"  offsetX="+this.offsetX+"   velocityX="+stepX);
            // On reaching the goal along X the remaining Y gap is added at once so both axes land
            // exactly, then resolveAction is called.
            if (dx == 0) {
                this.offsetY += dy;
                this.resolveAction(false);
            }
            else if (dy > 0) {
                this.offsetY += slopeY;
            }
            else if (dy < 0) {
                this.offsetY -= slopeY;
            }
        }
        else {
            // Also taken when the gaps are equal, including both 0, so an actor already at its
            // goal resolves on the first call.
            stepY = Math.min(moveSpeed, abs2);
            slopeX = (abs << 10) * stepY / ((abs2 > 0) ? abs2 : 1) >> 10;
            if (dy > 0) {
                this.offsetY += stepY;
                remainingY = dy - stepY;
            }
            else if (dy < 0) {
                this.offsetY -= stepY;
                remainingY = dy + stepY;
            }
            else {
                remainingY = dy;
            }
            // Mirror of the X branch: the X gap is added in full on arrival before resolveAction.
            if (remainingY == 0) {
                this.offsetX += dx;
                this.resolveAction(false);
            }
            else if (dx > 0) {
                this.offsetX += slopeX;
            }
            else if (dx < 0) {
                this.offsetX -= slopeX;
            }
        }
    }
    

    /**
     * 获取基础攻击
     * @return 攻击对象
     */
    public final AttackSkill getBasicAttack() {
        // Assumes attackSkills has at least one element.
        return this.attackSkills[0];
    }

    
    /**
     * 判断集力是否足够使用攻击.
     * @param currentSkill 攻击对象
     * @return true表示可使用
     */
    public final boolean canPayCost(final AttackSkill currentSkill) {
        // In autoFight every skill is treated as affordable, and nextAttack then takes no jiLi.
        if (this.fight.autoFight) {
            return true;
        }
        if (this.jiLi >= (currentSkill).cost) {
            return true;
        }
        return false;
    }
    
    /**
     * 执行下一个攻击指令.
     * @return true 表示成功执行攻击
     */
    public final boolean nextAttack() {
        // A target with a pending counter goes first: this actor waits in state 8 and the target's
        // nextAttack plays the counter.
        if (this.target.hasPendingCounter()) {
            this.state = 8;
            this.playAnimation("stand");
            this.target.nextAttack();
            return true;
        }
        // An actor's own pending counter is played before anything queued; pendingTalent is shown
        // as the message and may be null.
        if (this.pendingCounter != null) {
            this.state = 2;
            this.fight.showMessage(this.pendingTalent);
            this.playAnimation(this.pendingCounter.animation);
            this.animator.listener = this;
            this.currentSkill = this.pendingCounter;
            this.pendingCounter = null;
            return true;
        }
        // Nothing queued or attacks locked by a counter or dodge ends the turn with false.
        if (this.attackQueue.size() == 0 || this.actionLocked) {
            return false;
        }
        final AttackSkill command = (AttackSkill)this.attackQueue.firstElement();
        // 玩家单位需检查技能是否可用
        if(!(this instanceof BattleUnit) || this.fight.useItemFromList(command.costItems)){
        	//走位
        	currentSkill = command;
        	
        	// The basic attack shifts the actor back by backOffset once and other skills shift it
        	// forward once, so repeated uses of the same kind do not stack the shift.
        	if(currentSkill == this.fight.getBasicAttack()){
        		if(facingRight){
        			facingRight= false;
        			this.offsetX -= backOffset;
        		}
        	}else{
        		if(!facingRight){
        			facingRight= true;
        			this.offsetX += backOffset;
        		}
        	}
            this.attackQueue.removeElementAt(0);
        }else{
        	DebugLog.logText(73, "remove lost!!");
        	currentSkill =null;
        	this.attackQueue.removeAllElements();
        	return false;
        }
        DebugLog.logText(73, "---------------------->>>>");
        // An unaffordable skill is skipped and the next queued one is tried by recursion, so the
        // depth is bounded by the queue length.
        if (!this.canPayCost(currentSkill)) {
            return this.nextAttack();
        }
        if (!this.fight.autoFight) {
            // jiLi is charged after the skill has left the queue and only outside autoFight.
            this.setJiLi(this.jiLi - currentSkill.cost);
        }
        this.state = 2;
        DebugLog.logText(30, "---------攻击名字"+currentSkill.name);
        // The basic attack plays with no name notice; other skills show their names.
        if(currentSkill!=attackSkills[0]){
        	fight.showNameNotice(currentSkill.name);
        }
        this.playAnimation(currentSkill.animation);
        // The listener makes onAnimationLoop fire when this attack animation loops.
        this.animator.listener = this;
        return true;
    }
    
    /**
     * 死亡处理（选择是否播放倒地动画或直接死亡）.
     */
    public void die() {
        // State 4 makes isAlive false at once; "dead" plays if the last animation was "hit3",
        // otherwise "die".
        this.state = 4;
        if (this.animator.name.equals("hit3")) {
            this.playAnimation("dead");
            System.out.println("siwang");
        }
        else {
            this.playAnimation("die");
            System.out.println("siwang--die");
        }
        // The loop callback reaches resolveAction case 4, which moves to state 5 and plays "dead".
        this.animator.listener = this;
    }

    /**
     * 角色恢复站立状态，并清空攻击队列.
     */
    public final void returnToStand() {
        // Clears both the pending queue and the record of added commands.
        this.state = 0;
        this.playAnimation("stand");
        this.attackQueue.removeAllElements();
        attackHistory.removeAllElements();
    }
    
    /**
     * 执行当前动作解析.
     * @param interrupted 调用来源标志（未使用）
     */
    public void resolveAction(final boolean interrupted) {
        // Central step called on arrival, on each animation loop, and from update for a deferred
        // strike; the interrupted flag is not read.
        final BattleActor actor = this.target;
        // Only an Enemy target's death is handled here. If the dead enemy was the current actor,
        // this actor stands and the battle resumes; otherwise autoFight is switched off and the
        // actor runs back or stands.
        if (actor.isDead()) {
        	if(actor instanceof Enemy){
        		if(this.fight.currentActor == actor){
        			returnToStand();
        			DebugLog.logText(14, "===missionCompleted====");
        			this.fight.setBattleActive(true);
        		}else{
        			fight.setAutoFight(false);
        			if(getAbsoluteX2()!=fixedX||getAbsoluteY2()!=fixedY){
        				DebugLog.logText(37, targetX+"=====getAbsoluteX()!=getFixedX()||getAbsoluteY()!=getFixedY()=");
        				state = 1;
        				targetX =fixedX;
        				playAnimation("runback");
        			}else{
        				returnToStand();
        			}
        			
        		}
        	}
        	return;
        }
        // A striker whose target is not yet in state 0 or 8 shows "stand" and retries one update
        // later through idlePending.
        if (this.isStriking() && !actor.isReadyToAct()) {
            if (!(this.animator).name.equals("stand")) {
                this.playAnimation("stand");
            }
            this.idlePending = true;
            return;
        }
        // Cases fall through: state 3 continues into case 2 and case 2 into the 1/7/8 branch
        // unless a return intervenes.
        switch (this.state) {
            case 3: {
                // A hit defender with a counter waiting stands down if its target is still
                // striking; otherwise it retargets the current actor and starts the counter.
                if (this.hasPendingCounter()) {
                    if (this.target.isStriking()) {
                        this.returnToStand();
                        return;
                    }
                    this.target = this.fight.currentActor;
                    this.nextAttack();
                    return;
                }else if(fight.currentActor==this){
                	if(target.isStriking()){
                		this.state = 8;
                		this.playAnimation("stand");
                		return;
                	}
                }
            }
            case 2: {
            	// The talent message is kept only while a counter is still pending.
            	if(this.pendingCounter==null)
            		this.pendingTalent = null;
                // A striker who is not the current actor has finished a counter: it stands and
                // lets its target resolve.
                if (this.state == 2 && this.fight.currentActor != this) {
                	this.returnToStand();
                    this.target.resolveAction(false);
                    return;
                }
            }
            case 1:
            case 7:
            case 8: {
                // Plays the next queued attack if any; otherwise the actor runs back when away
                // from its base or stands when already there.
                if (!this.nextAttack()) {
                	if(this.getAbsoluteX2()!=this.fixedX||this.getAbsoluteY2()!=this.fixedY){
                		this.state = 1;
                		targetX =fixedX;
                		this.playAnimation("runback");
                	}else{
                		this.returnToStand();
                	}
                    
                }
                return;
            }
            case 6: {
            	// Snaps the offset straight to the attack spot, so the absolute position becomes
            	// the target's absolute X plus spacing less attackOffset, with Y level with the
            	// target.
            	offsetX = target.getAbsoluteX2() + target.spacing - (fixedX + attackOffset);
        		offsetY = target.getAbsoluteY2() - getAbsoluteY2();
        		DebugLog.logText(5, "==offsetX="+offsetX+"========offsetY="+offsetY+"===");
            	this.state = 7;
            	this.playAnimation("comeout");
            	this.animator.listener = this;
                return;
            }
            // Second step of dying: state 5 makes isDead true.
            case 4: {
                this.state = 5;
                this.playAnimation("dead");
                return;
            }
        }
    }
    
    /**
     * 动画播放结束后回调.
     * @param effect 当前动画
     */
    public final void onAnimationLoop(AnimSprite effect) {
        // After a strike the target acts first, dying at 0 hp or resolving its hit, so this
        // actor's resolveAction then sees the target's new state.
        if (this.state == 2) {
            if (this.target.hp == 0) {
                this.target.die();
            }
            else {
                this.target.resolveAction(false);
            }
        }
        this.resolveAction(false);
    }
    public final void onAnimationEnd(AnimSprite sprite) {
      
    }
    /**
     * 按比例缩放高度渲染图像.
     * @param g 渲染图像
     * @param imgSrc image
     * @param srcX src x
     * @param srcY src y
     * @param imgWidth 显示宽度
     * @param height src height
     * @param transform transform
     * @param x 目标X
     * @param y 目标Y
     * @param anchor anchor
     */
    public final void drawRegion(Graphics g,final Image imgSrc, final int srcX, final int srcY, final int imgWidth, final int height, final int transform, final int x, final int y, final int anchor) {
        // Height scales by curHeight / fullHeight, e.g. 1 / 1 leaves an image 48 high at 48, so
        // the height difference passed to Display.drawImage is 0.
        final int imgHeight = imgSrc.getHeight();
        final int drawHeight = imgHeight * this.curHeight / this.fullHeight;
        Display.drawImage(g,imgSrc, srcX, 0, imgWidth, imgHeight, 1, drawHeight - imgHeight, 0, x, y, anchor);
    }
    /**
     * 解析并执行脚本指令（包括对攻击者、受击者、道具、镜头、战斗状态等的控制）.
     * @param script 脚本文本
     * @param args args
     */
    public final void runScript( final Object script,Object args) {
        // The script must be a String; after trimming and dropping one trailing semicolon it is
        // split on semicolons, and each statement's prefix picks the actor it acts on.
        String code=(String)script;
        code=code.trim();
        if (code.length() > 0) {
            if (code.endsWith(";")) {
                code=code.substring(0, code.length() - 1);
            }
            String[] lines=GameConfig.splitSemicolon(code);
            for ( int i = 0; i < lines.length; i++) {
            	lines[i]=lines[i].trim();
            	// The handle is the command name and params its raw argument strings; numeric ones
            	// go through scriptEvaluator.
            	String handle=GameConfig.extractName(lines[i]);
                String[] params=GameConfig.extractArgs(lines[i]);
                // "attacker" commands act on this actor.
                if(lines[i].startsWith("attacker")){
                	if(handle.equals("eval")){
                		this.scriptEvaluator.evaluate(params[0]);
                	}else if(handle.equals("attack")){
                		onAttacked();
                		// The evaluated argument becomes the zhanYi gain if this hit charges it.
                		attackTarget((int)this.scriptEvaluator.evaluate(params[0]));
                    } else if(handle.equals("attackALL")){
                    	// The evaluated value is passed to the fight, which handles hitting all
                    	// targets.
                    	this.fight.applyLethalHits((int)this.scriptEvaluator.evaluate(params[0]));
                    }else if (handle.equals("drawUltrasonic")) {
                        // Eight evaluated arguments, outer ring then inner, trigger one ring paint
                        // on this actor.
                        this.setFlashRects((int)this.scriptEvaluator.evaluate(params[0]), (int)this.scriptEvaluator.evaluate(params[1]), (int)this.scriptEvaluator.evaluate(params[2]), (int)this.scriptEvaluator.evaluate(params[3]), (int)this.scriptEvaluator.evaluate(params[4]), (int)this.scriptEvaluator.evaluate(params[5]), (int)this.scriptEvaluator.evaluate(params[6]), (int)this.scriptEvaluator.evaluate(params[7]));
                    }
                }else if(lines[i].startsWith("target")){
                	 // "target" commands act on this actor's target.
                	 if (handle.equals("beAttacked")) {
                         this.target.enterHitState(params[0]);
                    }else if (handle.equals("checkTalent")) {
                    	DebugLog.logText(57, "------checkTalent---talentName="+pendingTalent);
                        // Counter and dodge are rolled only when no talent is pending, counters
                        // only for non-immediate skills; either result locks this actor's further
                        // attacks.
                        if (this.pendingTalent==null && this.tryCounterOrDodge(!this.currentSkill.immediate)) {
                        	this.actionLocked=true;
                        }
                    }else if (handle.equals("drawUltrasonic")) {
                    	this.target.setFlashRects((int)this.scriptEvaluator.evaluate(params[0]), (int)this.scriptEvaluator.evaluate(params[1]), (int)this.scriptEvaluator.evaluate(params[2]), (int)this.scriptEvaluator.evaluate(params[3]), (int)this.scriptEvaluator.evaluate(params[4]), (int)this.scriptEvaluator.evaluate(params[5]), (int)this.scriptEvaluator.evaluate(params[6]), (int)this.scriptEvaluator.evaluate(params[7]));
                    }else if (handle.equals("playMagic")) {
                    	DebugLog.logText(43, "==========playMagic==============");
                        this.target.setMagicEffect(fight.getAnimation(params[0]));
                    }else if (handle.equals("playMovies")) {
                        // The sequence comes from this actor's sprites but plays on the target.
                        this.target.setDisplayEffect(this.sprites.findSequence(params[0]));
                    }
                }else if(lines[i].startsWith("user")){
                	// "user" commands change this actor's own values through the clamping setters.
                	if (handle.equals("addHP")) {
                        this.setHp(this.hp + (int)this.scriptEvaluator.evaluate(params[0]));
                    }
                    else if (handle.equals("addJiLi")) {
                        this.setJiLi(Math.min(this.jiLi + (int)this.scriptEvaluator.evaluate(params[0]), this.getMaxJiLi()));
                    }else if (handle.equals("addZhanYi")) {
                    	DebugLog.logText(45, "addZhanYi!!!");
                        this.setZhanYi(Math.min(this.zhanYi + (int)this.scriptEvaluator.evaluate(params[0]), this.maxZhanYi));
                    }
                }else if(lines[i].startsWith("camera")){
                    if (handle.equals("moveCameraToTarget")) {
                    	DebugLog.logText(43, "==========moveCameraToTarget==============");
                        // While cameraScripted is true, update leaves the camera alone; the next
                        // moveTowardTarget call turns it back.
                        this.cameraScripted = true;
                        this.fight.setCameraTarget(this.target.fixedX);
                    }
                    else if (handle.equals("moveCameraToAttacker")) {
                        // Scripted control is taken when no argument is given or the first one is
                        // "true".
                        this.cameraScripted = (params.length<=0 || params[0].equals("true"));
                        this.fight.setCameraTarget(this.getAbsoluteX2());
                        
                    }else if (handle.equals("ZhengDong")) {
                    	this.fight.startShake(params[0].equals("true"));
                    }else if (handle.equals("ShanPing")) {
                    	if(params.length>0){
                    		// The duration is parsed from the first argument, or 200 is used when
                    		// there is none.
                    		fight.startFlashFor(false, Integer.parseInt(params[0]));
                    	}else{
                    		fight.startFlashFor(false, 200l);
                    	}
                    }
                }else if(lines[i].startsWith("item")){
                	// Item commands need an Item as args; frame scripts run from update pass null,
                	// so they are skipped there.
                	if(args instanceof Item){
                		if (handle.equals("remove")) {
                            final Item item = (Item)args;
                            // A level above 1 is lowered by one; at level 1 or below one unit is
                            // removed from the inventory.
                            if (item.level>1) {
                                --item.level;
                            }
                            else {
                                this.inventory.removeItem(item, 1);
                            }
                        }
                        else if (handle.equals("setHpAdj")) {
                            ((Item)args).attack = (int)this.scriptEvaluator.evaluate(params[0]);
                        }
                        else if (handle.equals("setJiLiAdj")) {
                            ((Item)args).defense = (int)this.scriptEvaluator.evaluate(params[0]);
                        }
                        else if (handle.equals("setJiLiSpeedAdj")) {
                            ((Item)args).speed = (int)this.scriptEvaluator.evaluate(params[0]);
                        }
                        else if (handle.equals("setAtkAdj")) {
                            ((Item)args).setAttackBonus((int)this.scriptEvaluator.evaluate(params[0]));
                        }
                        else if (handle.equals("setDefAdj")) {
                            ((Item)args).critical = (int)this.scriptEvaluator.evaluate(params[0]);
                        }
                        else if (handle.equals("setFanJiAdj")) {
                            ((Item)args).hitRate = (int)this.scriptEvaluator.evaluate(params[0]);
                        }
                        else if (handle.equals("setZhanYiAdj")) {
                            ((Item)args).maxHp = (int)this.scriptEvaluator.evaluate(params[0]);
                        }
                        else if (handle.equals("setHuiXinAdj")) {
                            ((Item)args).accuracy = (int)this.scriptEvaluator.evaluate(params[0]);
                        }
                        else if (handle.equals("setMingZhongAdj")) {
                            ((Item)args).evasion = (int)this.scriptEvaluator.evaluate(params[0]);
                        }
                        else if (handle.equals("setJinkRateAdj")) {
                            ((Item)args).defense = (int)this.scriptEvaluator.evaluate(params[0]);
                        }
                        else if (handle.equals("setJinkRateAdj")) {
                            ((Item)args).defense = (int)this.scriptEvaluator.evaluate(params[0]);
                        }else if (handle.equals("setValorRateAdj")) {
                        }else if (handle.equals("setCounterattackRateAdj")) {
                        }else if (handle.equals("setImpertinenceRateAdj")) {
                        }else if (handle.equals("setWeakenArmorRateAdj")) {
                        }else if (handle.equals("setTelesportRateAdj")) {
                        }else if (handle.equals("setHitAgainRateAdj")) {
                        }else if (handle.equals("setVengeanceRateAdj")) {
                        }
                		
                	}
                }
            }
        }
    }
	/**
	 * Called by the attack script command before damage; it only writes a log line, which differs
	 * for a BattleUnit.
	 */
	public void onAttacked(){
		if(this instanceof BattleUnit){
			DebugLog.logText(48, "==========PlayerModel=attacked()==========");
		}else{
			DebugLog.logText(48, "===========attacked()==========");
		}
	}
}
