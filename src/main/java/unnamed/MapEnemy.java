/*
 * Drives a map monster through a three-state machine run from update: wandering inside its home
 * box (posX, posY, width, height), chasing the player, and returning home. Each update first
 * refreshes targetX and targetY from the player's position, or sets the placeholder -30,-30 when
 * the player is flying, targeting is disabled or the player is out of range. State changes are
 * mirrored into map.enemyChasing, and all movement goes through collideWith against tile layer 1.
 * When a chase closes to within 30 pixels, the map is notified through onObjectTriggered and
 * engaged is set, which stops painting.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapEnemy extends MapSprite {

    private int direction = 0;

    public PausableTimer moveTimer;
    public boolean engaged = false;
    private final int STATE_WANDER = 5;
    private final int STATE_RETURN = 6;
    private final int STATE_CHASE = 8;

    private int state;
    public int width;
    public int height;

    public int posX;
    public int posY;

    private int targetX;
    private int targetY;

    public RolePlayingCanvas map;

    public RolePlayingCanvas target;

    public SpriteSet game;
    private MapPlayer player;

    public MapEnemy(SpriteSet game,
            Image[] images,
            int startX,
            int startY,
            RolePlayingCanvas map,
            MapPlayer player) {
        super(game.findSequence("guaiwu"), startX, startY);


        this.width = 50;
        this.height = 50;
        this.state = STATE_WANDER;
        // The wander cycle walks one way for about this many milliseconds before picking a new
        // direction.
        this.moveTimer = new PausableTimer(1000L);
        this.game = game;

        this.posX = startX;
        this.posY = startY;

        super.setImages(images);
        this.engaged = false;
        this.map = map;
        this.target = map;

        this.player = player;

        // Leaves the timer running with endTime at the current time, so the first wander tick
        // inside the box picks a direction.
        moveTimer.pause();
        moveTimer.clear();
        moveTimer.resume();
        moveTimer.start();
    }

    /**
     * Acts only on a real change; enemyChasing is true only while in the chase state.
     */
    private void setState(int newState) {
        if (state != newState) {
            switch (newState) {
                case STATE_WANDER:
                case STATE_RETURN:
                    map.enemyChasing = false;
                    break;

                case STATE_CHASE:
                    map.enemyChasing = true;
                    break;
            }
            this.state = newState;
        }
    }

    public final void paint(Graphics graphics, int screenX, int screenY, int clipX, int clipY, int clipW, int clipH) {
        // Once engaged, the enemy is no longer drawn.
        if (game == null || engaged) {
            return;
        }
        DebugLog.logText(65, "paint enemy!!!");
        super.paint(graphics, screenX, screenY, clipX, clipY, clipW, clipH);
    }

    private boolean isNearTarget(int x, int y, int threshold) {
        // Strict per-axis box test against the stored target, not a distance.
        if (Math.abs(x - targetX) < threshold && Math.abs(y - targetY) < threshold) {
            return true;
        }
        return false;
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    private void setTarget(int x, int y) {
        // The player counts as target only within 60 pixels of the sprite; otherwise the target
        // becomes -30,-30 and an enemy that is not wandering switches to returning.
        if (isWithinRange(x, y, 60)) {
            targetX = x;
            targetY = y;
        } else {
            targetX = -30;
            targetY = -30;
            if (state != STATE_WANDER) {
                setState(STATE_RETURN);
            }
        }
    }

    private boolean containsPoint(int x, int y) {
        int maxX = posX + width;
        int maxY = posY + height;

        // Inclusive on all edges, so the box spans width + 1 pixels.
        if (x >= posX && x <= maxX && y >= posY && y <= maxY) {
            return true;
        }
        return false;
    }

    private void chaseTarget(int targetX, int targetY) {
        // Steps at most once per axis per call: code 8 toward larger x and 4 toward smaller x,
        // code 2 toward larger y and 1 toward smaller y.
        if (targetX == spriteX && targetY == spriteY) {
            return;
        }

        if (targetX > spriteX) {
            collideWith(map.tiles.layers[1],
                    8, 9, 5, 5, false, false, true);
        } else if (targetX < spriteX) {
            collideWith(map.tiles.layers[1],
                    4, 9, 5, 5, false, false, true);
        }

        if (targetY > spriteY) {
            collideWith(map.tiles.layers[1],
                    2, 9, 5, 5, false, false, true);
        } else if (targetY < spriteY) {
            collideWith(map.tiles.layers[1],
                    1, 9, 5, 5, false, false, true);
        }
    }

    private void setDirection(int newDirection) {
        // Maps wander directions 1-4 to the movement codes 1, 2, 4 and 8; any other value,
        // including 0, moves nothing but is still stored.
        switch (newDirection) {
            case 1:
                collideWith(map.tiles.layers[1],
                        1, 5, 0, 0, false, false, true);
                break;

            case 2:
                collideWith(map.tiles.layers[1],
                        2, 5, 0, 0, false, false, true);
                break;

            case 3:
                collideWith(map.tiles.layers[1],
                        4, 5, 0, 0, false, false, true);
                break;

            case 4:
                collideWith(map.tiles.layers[1],
                        8, 5, 0, 0, false, false, true);
                break;

            default:
                break;
        }
        direction = newDirection;
    }

    public final boolean update() {
        // With enemies inactive, the state is forced back to wandering and no movement happens.
        if (!map.enemiesActive) {
            setState(STATE_WANDER);
            return super.update();
        }
        if (player.flying || map.targetingDisabled) {
            setTarget(-30, -30);
        } else {
            setTarget(player.spriteX, player.spriteY);
        }

        // These locals hold the sprite's own position and shadow the target fields; below,
        // this.targetX and this.targetY mean the target.
        int targetX = spriteX;
        int targetY = spriteY;
        DebugLog.logText(66, new StringBuffer("currentState=").append(state).append("  ").append(Math.abs(posX - spriteX) < width + 30)
                .append("--").append(Math.abs(posY - spriteY) < height + 30).toString());
        switch (state) {
            default:
                break;

            case STATE_WANDER:
                // Enters the chase when the sprite is within 80 pixels of the target on both axes.
                if (isNearTarget(targetX, targetY, 80)) {
                    setState(STATE_CHASE);
                    break;
                }
                if (containsPoint(targetX, targetY)) {
                    // Timer cycle: a running timer means pick a direction, then start and pause so
                    // remaining counts down from duration; while remaining > 0 the enemy steps
                    // that way; at zero, resume and start so the next tick picks again.
                    if (moveTimer.running) {
                        direction = MathUtil.randomInt(0, 4);
                        moveTimer.start();
                        moveTimer.pause();
                        break;
                    }
                    if (moveTimer.getRemaining() > 0L) {
                        setDirection(direction);
                        break;
                    }
                    moveTimer.resume();
                    moveTimer.start();
                    break;
                }
                // Outside the home box the enemy steps back toward it; x and y may both move, and
                // the y call decides the stored direction.
                if (targetX < posX) {
                    setDirection(4);
                } else if (targetX > posX + width) {
                    setDirection(3);
                }
                if (targetY < posY) {
                    setDirection(2);
                } else if (targetY > posY + height) {
                    setDirection(1);
                }
                moveTimer.resume();
                moveTimer.start();
                break;

            case STATE_RETURN:
                // The home point is 5 pixels inside the box's top-left corner, and being within 8
                // pixels of it on both axes counts as arrived.
                targetX = posX + 5;
                targetY = posY + 5;
                if (Math.abs(targetX - spriteX) < 8 && Math.abs(targetY - spriteY) < 8) {
                    setState(STATE_WANDER);
                    break;
                }
                chaseTarget(targetX, targetY);
                break;

            case STATE_CHASE:
                DebugLog.logText(72, new StringBuffer("遇敌!-->").append(target).toString());
                // The chase goes on only while the sprite is within 60 pixels of the home box
                // centre and the target is within 60 pixels of the sprite; e.g. a 50x50 box at
                // (100,100) has its centre at (125,125).
                if (isWithinRange(posX + (width >> 1), posY + (height >> 1), 60)
                    && isWithinRange(this.targetX, this.targetY, 60)) {
                    chaseTarget(this.targetX, this.targetY);
                    // Compares the sprite position with the target: under 30 pixels on both axes,
                    // the map is told of the encounter.
                    if (isNearTarget(targetX, targetY, 30)) {
                        target.onObjectTriggered(this);
                        engaged = true;
                    }
                } else {
                    DebugLog.logText(72, "返回！！");
                    setState(STATE_RETURN);
                }
                break;
        }
        return super.update();
    }

    private boolean isWithinRange(int x, int y, int range) {
        // Squared Euclidean distance with a strict test: dx 36 and dy 48 give 3600, which is not
        // under 60*60, so exactly 60 is out of range.
        int deltaX = Math.abs(spriteX - x);
        int deltaY = Math.abs(spriteY - y);
        int distanceSquared = deltaX * deltaX + deltaY * deltaY;
        if (distanceSquared < range * range) {
            return true;
        }
        return false;
    }
}
