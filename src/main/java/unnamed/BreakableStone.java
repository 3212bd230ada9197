/*
 * Models a map stone that blocks the player while visible, can be set moving, and breaks through
 * an animation before disappearing. collidesWithPlayer tests trigger zones that depend on the
 * player's facing and are picked by stone size. Once triggered is set, update moves the stone each
 * tick by flyDirection and flySpeed against tile layer 1. The animation listener drives the break:
 * the first loop after a trigger notifies the map and swaps in the break sequence, and the next
 * loop hides the stone and clears RolePlayingCanvas.activeObject.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BreakableStone extends MapSprite implements Animatable {

    // Trigger zones {dx, dy, w, h, direction}, one set per stone kind.
    private static final int[][][] FRAME_ZONES = new int[][][]{
        GameConfig.smallRockControlZones,
        GameConfig.bigRockControlZones
    };

    private SpriteSet spriteSet;
    private RolePlayingCanvas mapData;
    private int size;

    public boolean ignore;
    public boolean triggered;
    public boolean visible;
    public int flyDirection;
    public int flySpeed;

    public BreakableStone(SpriteSet spriteSet,
            AnimSprite sequence, RolePlayingCanvas mapData, int x, int y, boolean small) {
        super(sequence, x, y);
        this.spriteSet = spriteSet;
        this.mapData = mapData;
        // size indexes FRAME_ZONES: 0 for a small stone, 1 for a large one.
        this.size = small ? 0 : 1;
        visible = true;
    }

    public final boolean isSmallStone() {
        if (size == 0) {
            return true;
        }
        return false;
    }

    public final boolean isBlockedBy(Actor player) {
        // As written, this returns true only once the stone is no longer visible.
        if (visible) {
            return false;
        }
        return true;
    }

    public final boolean isPassableBy(Actor player) {
        // A visible stone blocks unless ignore is set; hidden or ignored stones are passable.
        if (visible && !ignore) {
            return false;
        }
        return true;
    }

    public final boolean isIgnoredBy(Actor actor) {
        // Only a MapPlayer interacts with a visible, non-ignored stone; any other actor ignores
        // it.
        if (!visible || ignore || !(actor instanceof MapPlayer)) {
            return true;
        }
        return false;
    }

    public final boolean collidesWithPlayer() {
        DebugLog.logText(8, new StringBuffer("visible=").append(visible)
                .append("  ignore=")
                .append(ignore).toString());
        if (!visible || ignore) {
            return false;
        }
        MapPlayer player = mapData.player;
        int direction = player.direction;
        int mapX = spriteX;
        int mapY = spriteY;
        int[][] zones = FRAME_ZONES[size];
        if (zones == null) {
            return false;
        }
        int len = zones.length;
        for (int i = 0; i < len; i++) {
            int[] zone = zones[i];
            // Only zones whose fifth entry matches the player's facing count, and each box is
            // offset from the stone's position by the zone's dx and dy.
            if (zone[4] != direction) {
                continue;
            }
            if (player.containsPoint(mapX + zone[0], mapY + zone[1], zone[2], zone[3])) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean update() {
        if (visible && triggered) {
            collideWith(mapData.tiles.layers[1],
                    flyDirection, flySpeed,
                    0, 0, false, false, true);
        }
        return super.update();
    }

    public final boolean hitTest(int mapX, int mapY, int x, int y, int w, int h) {
        if (visible) {
            return super.hitTest(mapX, mapY, x, y, w, h);
        }
        return false;
    }

    public final void paint(Graphics graphics, int screenX, int screenY, int clipX, int clipY, int clipW, int clipH) {
        super.paint(graphics, screenX, screenY, clipX, clipY, clipW, clipH);
    }

    public final void onAnimationEnd(AnimSprite sequence) {
    }

    public final void onAnimationLoop(AnimSprite sequence) {
        // This is the first loop after a trigger: the map is notified and the "smallstone_break"
        // sequence takes over for both sizes, with this stone still listening for its loop.
        if (triggered) {
            triggered = false;
            mapData.onObjectTriggered(this);
            setAnimator(AnimSprite.copyOf(spriteSet.findSequence("smallstone_break")));
            animator.listener = this;
            RolePlayingCanvas.activeObject = this;
            return;
        }
        // Reached on a loop with no pending trigger, such as the end of the break animation;
        // hiding the stone also stops its hit tests and blocking.
        RolePlayingCanvas.activeObject = null;
        visible = false;
    }
}
