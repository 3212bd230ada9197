/*
 * Player sprite on the map that chooses its animation from a private SpriteSet by direction (1, 2,
 * 4, 8) and state, and listens to its own sequences through Animatable. States 0, 1, 2 and 6 have
 * sequences; states 3, 4 and 5 freeze the direction, and state -1 blocks setState unless
 * ignoreLock is passed. While the map is inactive, onAnimationLoop and loopTimer switch between
 * idle state 0 and standby state 6. In state 3 a held BreakableStone is moved first, and the
 * player moves along only one axis. flashTimer lifts the drawing by 3 pixels during the first half
 * of its run.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MapPlayer extends MapSprite implements Animatable {
    public int speed = 1;
    /**
     * In state 0, chooses sequences 20 to 23 instead of 0 to 3.
     */
    public boolean flying = false;
    public boolean grounded = true;
    /**
     * Taken from SpriteSet.copy; sequences 0 to 7 of this set, not of the passed set, get this
     * player as listener.
     */
    private SpriteSet frameSet;
    private RolePlayingCanvas map;
    /**
     * Besides the animated states, 3 means pushing the held block and -1 is the lock set by
     * playAnimationOnce.
     */
    public int state;
    /**
     * Only 1, 2, 4 or 8 is ever stored by setDirection.
     */
    public int direction;
    /**
     * Set by takeBlock, cleared by releaseBlock; collideWith needs it to be non-null whenever
     * state is 3.
     */
    private BreakableStone heldBlock;
    private PausableTimer stateTimer;
    private PausableTimer flashTimer;
    private RandomSource rng;
    /**
     * Set by playAnimation so that the next loop callback forces a return to state 0.
     */
    public boolean pendingAnimation;
    private PausableTimer loopTimer;
    /**
     * Tracks state 6: setState sets it exactly when entering state 6.
     */
    public boolean standingBy;

    public MapPlayer(SpriteSet spriteSet, RolePlayingCanvas map, int startX, int startY) {
        // Starts with sequence 0 of the passed set only until setDirection below assigns a
        // sequence from frameSet.
        super(spriteSet.sequences[0], startX, startY);
        this.map = map;
        this.frameSet = SpriteSet.copy(spriteSet);
        this.frameSet.sequences[0].listener = this;
        this.frameSet.sequences[1].listener = this;
        this.frameSet.sequences[2].listener = this;
        this.frameSet.sequences[3].listener = this;
        this.frameSet.sequences[4].listener = this;
        this.frameSet.sequences[5].listener = this;
        this.frameSet.sequences[6].listener = this;
        this.frameSet.sequences[7].listener = this;

        this.rng = RandomSource.getInstance();
        this.loopTimer = new PausableTimer(10000L);
        // Starts cleared; leaving state 2 restarts it and pauses it again.
        this.stateTimer = new PausableTimer(GameConfig.doubleTapWindow);
        this.stateTimer.clear();
        // Duration is twice a random value; the timer starts paused and cleared, so paint draws at
        // normal height.
        this.flashTimer = new PausableTimer(this.rng.next() << 1);
        this.flashTimer.pause();
        this.flashTimer.clear();

        // direction is still 0, so this succeeds and, with state 0 and not flying, picks sequence
        // 1; the following setState(0, false, true) then returns false, because the state is
        // unchanged.
        this.setDirection(2);
        this.setState(0, false, true);
    }

    /**
     * Only while the map is inactive. A running timer is restarted and paused and false is
     * returned; otherwise true is returned once the remaining time reaches 0, and the timer is
     * restarted.
     */
    private boolean shouldLoop() {
        if (!this.map.isActive()) {
            if (this.loopTimer.running) {
                this.loopTimer.start();
                this.loopTimer.pause();
                return false;
            }
            if (this.loopTimer.getRemaining() == 0L) {
                this.loopTimer.start();
                return true;
            }
        }
        return false;
    }

    public final void setDirection(int newDir) {
        // A repeated direction, or states 3, 4 and 5, leave both direction and animation
        // untouched; values other than 1, 2, 4 and 8 fall to default and are ignored.
        if (this.direction == newDir || this.state == 4 || this.state == 5 || this.state == 3) {
            return;
        }
        switch (newDir) {
            case 1:
            case 2:
            case 4:
            case 8:
                this.direction = newDir;
                DebugLog.logText(55, "setDirection");
                this.updateFrame();
                return;
            default:
        }
    }

    /**
     * Returns whether the state changed. In state -1 it refuses unless ignoreLock is set, and an
     * unchanged state is skipped unless forceUpdate is set.
     */
    public final synchronized boolean setState(int newState, boolean forceUpdate, boolean ignoreLock) {
        DebugLog.logText(64, new StringBuffer().append("-->>this.state=").append(this.state).append("  state=").append(newState).toString());
        if (this.state == -1 && !ignoreLock) {
            return false;
        }
        if (!forceUpdate && this.state == newState) {
            return false;
        }

        switch (this.state) {
            // Case 2 falls through into default, so leaving state 2 also pauses stateTimer before
            // the common change.
            case 2:
                this.stateTimer.start();
                this.stateTimer.pause();
            default:
                DebugLog.logText(64, new StringBuffer().append("-->>this.state=").append(this.state).append("  state=").append(newState)
                        .append("  unconditional=").append(forceUpdate).toString());
                // standingBy is true exactly when the new state is 6.
                if (newState == 6) {
                    this.standingBy = true;
                } else {
                    this.standingBy = false;
                }
                this.state = newState;
                this.updateFrame();
                return true;
        }
    }

    public final boolean takeBlock(BreakableStone block) {
        DebugLog.logText(67, "条件    handleBlock!!!!!");
        // Only one block at a time, and only one that collides with the player and is a small
        // stone.
        if (this.heldBlock == null && block != null && block.collidesWithPlayer() && block.isSmallStone()) {
            DebugLog.logText(67, "handleBlock!!!!!");
            this.heldBlock = block;
            return true;
        }
        return false;
    }

    public final void releaseBlock() {
        this.heldBlock = null;
    }

    public static boolean isEnabled() {
        return true;
    }

    private static int frameOffset() {
        // Added to the indexes of the flying and state-2 sequences, so these start at 20 and 24.
        return 8;
    }

    /**
     * Index table: state 0 gives 0 to 3 (20 to 23 when flying), state 1 gives 8 to 11, state 2
     * gives 24 to 27 and state 6 gives 4 to 7, in the order of directions 1, 2, 4, 8. For example,
     * direction 4 in state 2 gives 18 + 8 = 26. Any other state or direction returns early,
     * leaving the animator as it was.
     */
    private void updateFrame() {
        DebugLog.logText(55, new StringBuffer().append("dir==").append(this.direction).append("  state=").append(this.state).append("  isFLY()=").append(this.flying).toString());
        switch (this.direction) {
            case 1:
                switch (this.state) {
                    case 0:
                        if (this.flying) {
                            this.setAnimator(this.frameSet.sequences[12 + frameOffset()]);
                            break;
                        }
                        this.setAnimator(this.frameSet.sequences[0]);
                        break;
                    case 1:
                        this.setAnimator(this.frameSet.sequences[8]);
                        break;
                    case 2:
                        this.setAnimator(this.frameSet.sequences[16 + frameOffset()]);
                        break;
                    case 6:
                        this.setAnimator(this.frameSet.sequences[4]);
                        break;
                    default:
                        return;
                }
                break;
            case 2:
                switch (this.state) {
                    case 0:
                        if (this.flying) {
                            this.setAnimator(this.frameSet.sequences[13 + frameOffset()]);
                            break;
                        }
                        this.setAnimator(this.frameSet.sequences[1]);
                        break;
                    case 1:
                        this.setAnimator(this.frameSet.sequences[9]);
                        break;
                    case 2:
                        this.setAnimator(this.frameSet.sequences[17 + frameOffset()]);
                        break;
                    case 6:
                        this.setAnimator(this.frameSet.sequences[5]);
                        break;
                    default:
                        return;
                }
                break;
            case 4:
                switch (this.state) {
                    case 0:
                        if (this.flying) {
                            this.setAnimator(this.frameSet.sequences[14 + frameOffset()]);
                            break;
                        }
                        this.setAnimator(this.frameSet.sequences[2]);
                        break;
                    case 1:
                        this.setAnimator(this.frameSet.sequences[10]);
                        break;
                    case 2:
                        this.setAnimator(this.frameSet.sequences[18 + frameOffset()]);
                        break;
                    case 6:
                        this.setAnimator(this.frameSet.sequences[6]);
                        break;
                    default:
                        return;
                }
                break;
            case 8:
                switch (this.state) {
                    case 0:
                        if (this.flying) {
                            this.setAnimator(this.frameSet.sequences[15 + frameOffset()]);
                            break;
                        }
                        this.setAnimator(this.frameSet.sequences[3]);
                        break;
                    case 1:
                        this.setAnimator(this.frameSet.sequences[11]);
                        break;
                    case 2:
                        this.setAnimator(this.frameSet.sequences[19 + frameOffset()]);
                        break;
                    case 6:
                        this.setAnimator(this.frameSet.sequences[7]);
                        break;
                    default:
                        return;
                }
                break;
            default:
                return;
        }
        // Reached only when a sequence was chosen; it rewinds that sequence to frame 0.
        animator.setFrame(0);
    }

    public final void resetFlashTimer() {
        // Only an expired flash is restarted, and it is left paused.
        if (this.flashTimer.getRemaining() == 0L) {
            this.flashTimer.start();
            this.flashTimer.pause();
        }
    }

    /**
     * Ignored in states 4 and 5; the state itself is not changed, so a later loop callback is what
     * ends the animation.
     */
    public final void playAnimation(String animName) {
        if (this.state == 4 || this.state == 5) {
            return;
        }
        this.pendingAnimation = true;
        AnimSprite anim = this.frameSet.findSequence(animName);
        anim.setFrame(0);
        anim.listener = this;
        this.setAnimator(anim);
    }

    /**
     * Writes state -1 directly, without setState, so updateFrame does not replace this sequence
     * and later setState calls without ignoreLock are refused.
     */
    public final void playAnimationOnce(String animName, int refRate) {
        AnimSprite anim = this.frameSet.findSequence(animName);
        anim.setFrame(0);
        anim.setRate(refRate);
        this.setAnimator(anim);
        this.state = -1;
    }

    public final boolean isHoldingBlock() {
        if (this.heldBlock != null && this.heldBlock.isSmallStone()) {
            return true;
        }
        return false;
    }

    public final boolean containsPoint(int x, int y, int width, int height) {
        int px = this.posX;
        int py = this.posY;
        // Tests only the player's anchor point, inclusive on all edges; e.g. x 10, width 5 accepts
        // posX from 10 to 15.
        if (px >= x && px <= x + width && py >= y && py <= y + height) {
            return true;
        }
        return false;
    }

    public final void setPosition(int x, int y) {
        // Calls the superclass setters directly, so the state-3 axis lock below does not apply.
        super.setX(x);
        super.setY(y);
    }

    public final void setX(int dx) {
        // While pushing in state 3, x moves only when facing 4 or 8, and setY only when facing 1
        // or 2.
        if (this.state != 3 || this.direction == 4 || this.direction == 8) {
            super.setX(dx);
        }
    }

    public final void setY(int dy) {
        if (this.state != 3 || this.direction == 1 || this.direction == 2) {
            super.setY(dy);
        }
    }

    /**
     * Stones and the map's current target skip the buff-list pass against this player.
     */
    public final boolean isBlockedBy(Actor other) {
        if (other instanceof BreakableStone) {
            return true;
        }
        if (other instanceof Target && other == this.map.target) {
            DebugLog.logText(21, "------------------");
            return true;
        }
        DebugLog.logText(21, "++++++++++++++++++");
        return false;
    }

    public final boolean isIgnoredBy(Actor other) {
        if (other instanceof BreakableStone) {
            return true;
        }
        return false;
    }

    public final boolean collideWith(TileLayer tileLayer, int direction, int speed, int detourA, int detourB, boolean skipTiles, boolean skipActors, boolean silent) {
        if (this.state == 3) {
            // The held block moves first and the map is told about it, before the player moves
            // itself.
            this.heldBlock.collideWith(tileLayer, direction, speed, detourA, detourB, skipTiles, skipActors, true);
            this.map.onBlockMoved(this.heldBlock);
        }
        // The block's own collision always passes silent as true, whatever the caller's flag.
        return super.collideWith(tileLayer, direction, speed, detourA, detourB, skipTiles, skipActors, silent);
    }

    public final void paint(Graphics g, int x, int y, int cx, int cy, int cw, int ch) {
        // E.g. with duration 200 and 150 remaining, 150 is at least 100, so the player is drawn 3
        // pixels higher.
        super.paint(g, x, this.flashTimer.getRemaining() >= this.flashTimer.duration >> 1 ? y - 3 : y, cx, cy, cw, ch);
    }

    public final void onAnimationLoop(AnimSprite anim) {
        // Idle loops may enter standby; a standby loop restarts the timer and returns to idle;
        // otherwise a pending one-off animation ends with a forced return to state 0.
        if (this.state == 0 && this.shouldLoop()) {
            this.standingBy = true;
            DebugLog.logText(64, "looped--------------------------->>");
            this.setState(6, false, true);
        } else if (this.state == 6) {
            this.loopTimer.start();
            this.loopTimer.resume();
            DebugLog.logText(55, new StringBuffer().append("looped=state==STA_STANDBY_WAIT=").append(anim.name).toString());
            this.standingBy = false;
            this.setState(0, false, true);
        } else if (this.pendingAnimation) {
            this.standingBy = false;
            this.pendingAnimation = false;
            DebugLog.logText(55, "===========");
            this.setState(0, true, true);
        } else {
            this.standingBy = false;
        }
    }

    public final void onAnimationEnd(AnimSprite anim) {
    }
}
