/*
 * Wraps an AnimSprite so an actor can be updated, painted, hit-tested and collided using its
 * current frame, an ItemState. Each frame supplies a hit shape, offsets and two lists of Effect
 * regions, and each region has x, y, width, height and an optional action. The actor's own buff
 * regions are tested against either the debuff lists or the buff lists of the tile layer and of
 * other actors. Which lists are used is chosen by checkAhead or isSynced. Every hit region with an
 * action is handed to a Combatant's runScript. The three isXxxBy hooks let subclasses filter or
 * mute collisions, and they default to false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Actor extends Sprite {
    /**
     * Current animation; while null, update does nothing, and paint, hitTest, hitsAny and both
     * collision paths treat the actor as empty.
     */
    public AnimSprite animator;
    /**
     * When set, update passes the current frame's owner to this Combatant once per tick, before
     * the frame advances.
     */
    public Combatant onHit;

    public Actor(AnimSprite animator, int posX, int posY) {
        super(posX, posY);
        // Goes through setAnimator so the starting animation is reset like any later one.
        this.setAnimator(animator);
    }

    /**
     * Every newly assigned animator is reset; null is accepted and turns drawing and collision
     * off.
     */
    public final void setAnimator(AnimSprite animSprite) {
        this.animator = animSprite;
        if (this.animator != null) {
            this.animator.reset();
        }
    }

    /**
     * Hook for the buff-list pass (checkAhead or isSynced false): true makes that pass skip this
     * actor's regions entirely for the given mover.
     */
    public boolean isBlockedBy(Actor other) {
        return false;
    }

    /**
     * Hook for the same buff-list pass: true still counts the overlap as a hit but keeps the
     * region's action from running.
     */
    public boolean isPassableBy(Actor other) {
        return false;
    }

    /**
     * Hook for the debuff-list pass (checkAhead or isSynced true): true skips this actor for the
     * given mover.
     */
    public boolean isIgnoredBy(Actor other) {
        return false;
    }

    /**
     * The script sees the frame that was shown this tick, because nextFrame runs only afterwards;
     * the return value is always true.
     */
    public boolean update() {
        if (this.animator != null) {
            ItemState currentFrame;
            if (this.onHit != null && (currentFrame = this.animator.currentFrame()) != null && currentFrame.owner != null) {
                this.onHit.runScript(currentFrame.owner, this);
            }
            this.animator.nextFrame();
        }
        return true;
    }

    /**
     * Returns false with no animator or no current frame.
     */
    public boolean hitTest(int offsetX, int offsetY, int regionX, int regionY, int regionW, int regionH) {
        if (this.animator != null) {
            ItemState currentFrame;
            if ((currentFrame = this.animator.currentFrame()) == null) {
                return false;
            }
            // The hit shape is shifted by the frame's offsetX and offsetY plus the caller's
            // offset.
            LayeredSprite hitShape = currentFrame.getHitShape();
            return hitShape.hitTest(currentFrame.offsetX + offsetX, currentFrame.offsetY + offsetY, regionX, regionY, regionW, regionH);
        } else {
            return false;
        }
    }

    /**
     * The actor's own position is not used here; the caller passes screen coordinates, and the
     * images and scene inherited from Sprite go to the animator.
     */
    public void paint(Graphics g, int screenX, int screenY, int clipX, int clipY, int clipW, int clipH) {
        if (this.animator != null) {
            this.animator.paint(g, this.images, screenX, screenY, clipX, clipY, clipW, clipH, this.scene);
        }
    }

    public final boolean checkCollisions(TileLayer layer, boolean checkAhead, boolean skipTileCheck, boolean skipActorCheck, Combatant onHit) {
        // The actor's current position serves as the offset for its own regions.
        return collideWithGroup(this.posX, this.posY, this, layer, checkAhead, skipTileCheck, skipActorCheck, onHit);
    }

    public final boolean checkCollisionsWith(Actor other, boolean isSynced, Combatant onHit) {
        return collideWithActor(this.posX, this.posY, this, other, isSynced, onHit);
    }

    /**
     * Tests each of this actor's current buff regions, shifted by the offset, against one
     * rectangle and stops at the first overlap; e.g. offsetX 100 and a region at x -8, width 16
     * gives a span starting at 92, width 16, for MathUtil.overlaps.
     */
    public final boolean hitsAny(int offsetX, int offsetY, int regionX, int regionY, int regionW, int regionH) {
        ItemState currentFrame;
        if (this.animator == null || (currentFrame = this.animator.currentFrame()) == null) {
            return false;
        }
        int buffCount = currentFrame.getBuffCount();
        for (int i = 0; i < buffCount; i++) {
            Effect buffRegion = currentFrame.getBuff(i);
            if (MathUtil.overlaps(offsetX + buffRegion.x, buffRegion.width, regionX, regionW)
                    && MathUtil.overlaps(offsetY + buffRegion.y, buffRegion.height, regionY, regionH)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Never stops at the first hit: every overlapping region counts, so one call can run several
     * actions. Layer regions are used as absolute coordinates, while actor regions are shifted by
     * that actor's posX and posY.
     */
    private static boolean collideWithGroup(int offsetX, int offsetY, Actor sprite, TileLayer layer, boolean checkAhead, boolean skipTileCheck, boolean skipActorCheck, Combatant onHit) {
        boolean hitOccurred = false;
        AnimSprite otherSprite;
        ItemState currentFrame;
        // The ahead pass reads the debuff lists of the layer and of each actor, filtered by
        // isIgnoredBy.
        if (checkAhead) {
            int buffCount;
            Effect buffRegion;
            if (!skipTileCheck) {
                buffCount = layer.getDebuffCount();
                for (int i = 0; i < buffCount; i++) {
                    buffRegion = layer.getDebuff(i);
                    // A layer region's action runs with the layer itself as its target.
                    if (sprite.hitsAny(offsetX, offsetY, buffRegion.x, buffRegion.y, buffRegion.width, buffRegion.height)) {
                        if (onHit != null && buffRegion.action != null) {
                            onHit.runScript(buffRegion.action, layer);
                        }
                        hitOccurred = true;
                    }
                }
            }
            if (!skipActorCheck) {
                buffCount = layer.getSpriteCount();
                for (int i = 0; i < buffCount; i++) {
                    Sprite currentSprite = layer.getSprite(i);
                    // Skips the mover itself and any sprite that is not an Actor.
                    if (currentSprite != sprite && currentSprite instanceof Actor) {
                        Actor currentActor = (Actor) currentSprite;
                        otherSprite = currentActor.animator;
                        // The hook is asked of the other actor, with the mover as argument.
                        if (otherSprite != null && (currentFrame = otherSprite.currentFrame()) != null && !currentActor.isIgnoredBy(sprite)) {
                            int playerBuffCount = currentFrame.getDebuffCount();
                            for (int j = 0; j < playerBuffCount; j++) {
                                buffRegion = currentFrame.getDebuff(j);
                                if (sprite.hitsAny(offsetX, offsetY, currentSprite.posX + buffRegion.x, currentSprite.posY + buffRegion.y, buffRegion.width, buffRegion.height)) {
                                    if (onHit != null && buffRegion.action != null) {
                                        onHit.runScript(buffRegion.action, currentActor);
                                    }
                                    hitOccurred = true;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // The normal pass reads buff lists instead, filtered by isBlockedBy and muted by
            // isPassableBy.
            int buffCount;
            Effect buffRegion;
            if (!skipTileCheck) {
                buffCount = layer.getBuffCount();
                for (int i = 0; i < buffCount; i++) {
                    buffRegion = layer.getBuff(i);
                    if (sprite.hitsAny(offsetX, offsetY, buffRegion.x, buffRegion.y, buffRegion.width, buffRegion.height)) {
                        if (onHit != null && buffRegion.action != null) {
                            onHit.runScript(buffRegion.action, layer);
                        }
                        hitOccurred = true;
                    }
                }
            }
            if (!skipActorCheck) {
                buffCount = layer.getSpriteCount();
                for (int i = 0; i < buffCount; i++) {
                    Sprite currentSprite = layer.getSprite(i);
                    if (currentSprite != sprite && currentSprite instanceof Actor) {
                        Actor currentActor = (Actor) currentSprite;
                        otherSprite = currentActor.animator;
                        if (otherSprite != null && (currentFrame = otherSprite.currentFrame()) != null && !currentActor.isBlockedBy(sprite)) {
                            int playerBuffCount = currentFrame.getBuffCount();
                            for (int j = 0; j < playerBuffCount; j++) {
                                buffRegion = currentFrame.getBuff(j);
                                if (sprite.hitsAny(offsetX, offsetY, currentSprite.posX + buffRegion.x, currentSprite.posY + buffRegion.y, buffRegion.width, buffRegion.height)) {
                                    // A passable actor still sets hitOccurred; only the script is
                                    // withheld.
                                    if (onHit != null && !currentActor.isPassableBy(sprite) && buffRegion.action != null) {
                                        onHit.runScript(buffRegion.action, currentActor);
                                    }
                                    hitOccurred = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return hitOccurred;
    }

    /**
     * Same actor logic as collideWithGroup but for a single target, with isSynced taking the place
     * of checkAhead. Returns false unless both actors have an animator with a current frame.
     */
    private static boolean collideWithActor(int offsetX, int offsetY, Actor sprite, Actor targetActor, boolean isSynced, Combatant onHit) {
        boolean hitOccurred = false;
        AnimSprite targetAnim;
        ItemState targetFrame;
        if (sprite.animator != null && sprite.animator.currentFrame() != null && (targetAnim = targetActor.animator) != null && (targetFrame = targetAnim.currentFrame()) != null) {
            int buffCount;
            Effect buffRegion;
            if (isSynced) {
                if (!targetActor.isIgnoredBy(sprite)) {
                    buffCount = targetFrame.getDebuffCount();
                    for (int i = 0; i < buffCount; i++) {
                        buffRegion = targetFrame.getDebuff(i);
                        if (sprite.hitsAny(offsetX, offsetY, targetActor.posX + buffRegion.x, targetActor.posY + buffRegion.y, buffRegion.width, buffRegion.height)) {
                            if (onHit != null && buffRegion.action != null) {
                                onHit.runScript(buffRegion.action, targetActor);
                            }
                            hitOccurred = true;
                        }
                    }
                }
            } else if (!targetActor.isBlockedBy(sprite)) {
                buffCount = targetFrame.getBuffCount();
                for (int i = 0; i < buffCount; i++) {
                    buffRegion = targetFrame.getBuff(i);
                    if (sprite.hitsAny(offsetX, offsetY, targetActor.posX + buffRegion.x, targetActor.posY + buffRegion.y, buffRegion.width, buffRegion.height)) {
                        if (onHit != null && !targetActor.isPassableBy(sprite) && buffRegion.action != null) {
                            onHit.runScript(buffRegion.action, targetActor);
                        }
                        hitOccurred = true;
                    }
                }
            }
        }
        return hitOccurred;
    }
}
