/*
 * Controls a squirrel that starts idle in a randomly chosen stand clip, then flees along queued
 * points once scared or told to run. state 0 is idle and is the only state in which scare or run
 * react. state 1 moves the squirrel toward targets taken from the left or right queue, chosen by
 * direction. state 2 is reached when that queue runs out; update then stops advancing the
 * animation and hitTest always fails. scare plays a fear clip and sets this squirrel as its
 * listener, so onAnimationLoop switches it to running. walkTo tries a candidate position and then
 * jumps to a random position it has accepted so far.
 */
package unnamed;

import java.util.Vector;

public final class Squirrel extends Actor implements Animatable 
{
    private SpriteSet spriteSet;
    private RolePlayingCanvas level;
    /**
     * Holds 0 when the squirrel is to the right of the player and 1 otherwise; it selects both the
     * queue and the clip.
     */
    private int direction;
    private int state;
    /**
     * Seeded with the spawn point, so it is never empty and the random pick in walkTo always has a
     * valid index.
     */
    private Vector waypoints;
    private Vector leftQueue;
    private Vector rightQueue;
    /**
     * stepX and stepY hold the displacement still left to the current target; both being zero
     * means the next target is due.
     */
    private int stepX;
    private int stepY;
    
    // constructor
    public Squirrel(SpriteSet spriteSet, RolePlayingCanvas level, int x, int y)
    {
        // MathUtil.chance picks which of the two stand clips the squirrel starts with.
        super(spriteSet.findSequence(MathUtil.chance(1, 2) ? "squirrelstand_left" : "squirrelstand_right"), x, y);
        this.spriteSet = spriteSet;
        this.level = level;
        this.waypoints = new Vector();
        this.leftQueue = new Vector();
        this.rightQueue = new Vector();
        waypoints.addElement(new int[] { x, y });
        state = 0;
        AnimSprite animator = this.animator;
        if (animator.states.length > 0)
        {
            // The start frame index is randomInt(1, n) - 1, so the clip does not always begin on
            // its first frame.
            animator.setFrame(MathUtil.randomInt(1, animator.states.length) - 1);
        }
    }

    // public methods
    public final void walkTo(int x, int y)
    {        
        Actor player = level.player;
        Vector obstacles = level.obstacles;
        // The squirrel is moved onto the candidate first because the collision checks below test
        // its current position.
        setX(x);
        setY(y);
        
        // The player is checked with both flag values and each obstacle with false; every obstacle
        // is cast to BreakableStone.
        boolean overlaps = player.checkCollisionsWith(this, false, null) || 
                            player.checkCollisionsWith(this, true, null);
        int i = 0;
        for (int count = obstacles.size(); i < count; ++i)
        {
            BreakableStone object = (BreakableStone)obstacles.elementAt(i);
            if (object.checkCollisionsWith(this, false, null))
            {
                overlaps = true;
                break;
            }
        }
        // Only a free candidate is recorded, and the same point may be recorded more than once.
        if (!overlaps)
        {
            waypoints.addElement(new int[] { x, y });
        }
        // The squirrel then jumps to any recorded point, which may be an earlier one; with only
        // the spawn point recorded it returns there.
        int index = MathUtil.randomInt(0, waypoints.size() - 1);
        int[] point = (int[])waypoints.elementAt(index);
        setX(point[0]);
        setY(point[1]);
    }
    
    public final void addGuardArea(int x, int y, int width, int height)
    {
        // The guard area goes only on the states of the current animator, so a later setAnimator
        // with another clip leaves it behind.
        ItemState[] currentStates = animator.states;
        int i = 0;
        for (int count = currentStates.length; i < count; ++i)
        {
            currentStates[i].addDebuff(new Effect(x, y, width, height, "squirrel.guard()"));
        }
    }
    
    public final void queueTarget(int x, int y, int side)
    {
    	// Side values other than 0 and 1 are ignored.
    	switch (side) 
        {
        case 0:
            leftQueue.addElement(new int[] { x, y });
            break;
    	case 1:
    		rightQueue.addElement(new int[] { x, y });
    		break;
    	}
        
    }
    
    /**
     * Only an idle squirrel reacts; the fear clip reports back through onAnimationLoop, which starts
     * the run.
     */
    public final void scare()
    {
        if (state == 0)
        {
            direction = ((posX > level.player.posX) ? 0 : 1);
            String clipName = (direction == 0) ? "squirrelfear_left" : "squirrelfear_right";
            setAnimator(AnimSprite.copyOf(spriteSet.findSequence(clipName)));
            animator.listener = this;
        }
    }
    
    public final void run()
    {
        // Unlike scare, this starts running immediately without the fear clip.
        if (state == 0)
        {
            direction = ((posX > level.player.posX) ? 0 : 1);
            // The run clip names are the reverse of the direction value, the same mapping as in
            // onAnimationLoop.
            String clipName = (direction == 0) ? "squirrelrun_right" : "squirrelrun_left";
            setAnimator(AnimSprite.copyOf(spriteSet.findSequence(clipName)));
            state = 1;
        }
    }
    
    // from Sprite
    public final boolean update()
    {
        // A finished squirrel returns true without calling super.update, so its animation stops.
        if (state == 2)
        {
            return true;
        }
        if (state == 1)
        {
            int x = posX;
            int y = posY;
            // Targets are taken first-in, first-out from the queue that matches direction.
            if (stepX == 0 && stepY == 0)
            {
                int[] nextTarget = null;
                switch (direction)
                {
                case 0:
                    if (leftQueue.size() > 0)
                    {
                        nextTarget = (int[])leftQueue.firstElement();
                        leftQueue.removeElementAt(0);
                    }
                    break;
                case 1:
                    if (rightQueue.size() > 0)
                    {
                        nextTarget = (int[])rightQueue.firstElement();
                        rightQueue.removeElementAt(0);
                    }
                    break;
                }
                // An empty queue ends the run for good.
                if (nextTarget == null)
                {
                    state = 2;
                    return true;
                }
                // Only the displacement is stored here; the movement itself starts on the next
                // update.
                stepX = nextTarget[0] - x;
                stepY = nextTarget[1] - y;
            }
            else
            {
                // step along the longer axis, scale the other one in 10-bit fixed point
                int absX = Math.abs(stepX);
                int absY = Math.abs(stepY);
                if (absX > absY)
                {
                    int travelX = Math.min(GameConfig.squirrelFleeSpeed, absX);
                    // The minor axis is scaled in 10-bit fixed point; with stepX 30, stepY 10 and
                    // speed 6, travelY = (10240 * 6 / 30) >> 10 = 2.
                    int travelY = (absY << 10) * travelX / absX >> 10;
                    if (stepX > 0)
                    {
                        setX(x + travelX);
                        stepX -= travelX;
                    }
                    else if (stepX < 0)
                    {
                        setX(x - travelX);
                        stepX += travelX;
                    }
                    if (stepY > 0)
                    {
                        setY(y + travelY);
                        stepY -= travelY;
                    }
                    else if (stepY < 0)
                    {
                        setY(y - travelY);
                        stepY += travelY;
                    }
                }
                else
                {
                    // This branch also covers equal axes, and absY is nonzero here because both
                    // steps zero were handled above; any remainder truncated from the minor axis
                    // is moved once the roles swap.
                    int travelY = Math.min(GameConfig.squirrelFleeSpeed, absY);
                    int travelX = (absX << 10) * travelY / absY >> 10;
                    if (stepX > 0)
                    {
                        setX(x + travelX);
                        stepX -= travelX;
                    }
                    else if (stepX < 0)
                    {
                        setX(x - travelX);
                        stepX += travelX;
                    }
                    if (stepY > 0)
                    {
                        setY(y + travelY);
                        stepY -= travelY;
                    }
                    else if (stepY < 0)
                    {
                        setY(y - travelY);
                        stepY += travelY;
                    }
                }
            }
        }
        // In states 0 and 1 the animation advances through Actor.update.
        return super.update();
    }
    
    public final boolean hitTest(int x, int y, int width, int height, int anchor, int flags)
    {
        // A finished squirrel never registers a hit.
        if (state != 2 && super.hitTest(x, y, width, height, anchor, flags))
        {
            return true;
        }
        return false;
    }
    
    
    // from Animatable
    public final void onAnimationLoop(AnimSprite sender)
    {
        // The fear clip's loop starts the run, using the direction stored by scare and the same
        // reversed clip mapping as run.
        String clipName = (direction == 0) ? "squirrelrun_right" : "squirrelrun_left";
        setAnimator(AnimSprite.copyOf(spriteSet.findSequence(clipName)));
        state = 1;
    }
    
    public final void onAnimationEnd(AnimSprite sender)
    {
    }
}
