/*
 * Models a short-lived moving effect on the game map, such as a projectile or a hit flash. setup()
 * unpacks a flags word and a frame table into motion and stats, and places the sprite a few units
 * ahead of its origin along a direction table chosen by its type. Each update() advances the
 * animation and moves the sprite by its step. It then asks GameScreen for a unit or another effect
 * at the next position. On a hit, or on reaching its range, the sprite switches to state 4 or 8,
 * plays that row once, then becomes -1. paint() draws the current frame shifted by the offsets in
 * world.scratch[6..7]; collides() tests a box against the sprite's extent in tile space.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * Holds no state of its own beyond the arrays below; every position and hit test goes through the
 * shared GameScreen.
 */
public final class Sprite {

    /**
     * Index 0 and 1 hold the map position, 2 the range limit, 3 the distance travelled so far, and
     * 4 the damage subtracted from a unit that is hit.
     */
    protected short[] motion;
    // bits 0-3 : vitesse d'animation, 4-9 : type, 10-15 : pas, 16-23 : largeur, 24-31 : hauteur
    protected int flags;
    /**
     * Index 0 and 1 hold the tile from screenToTile, 2 the step per tick, 3 the direction or state
     * (4 or 8 ending, -1 finished), 5 the current frame; 4 and 6 store side and level.
     */
    protected byte[] stats;
    /**
     * Rows are indexed by stats[3], so rows 4 and 8 also serve as the ending animations once the
     * state replaces the direction.
     */
    protected int[][] frames;
    private GameScreen world;

    public Sprite(GameScreen gamescreen) {
        world = gamescreen;
        stats = new byte[7];
        motion = new short[5];
    }

    /**
     * Half-extents come from the top two flag bytes; without frames they fall back to half of
     * mapParams[10] and [11] plus 2, so 20 gives 12.
     */
    final boolean collides(short[] box) {
        int width = (flags >> 16) & 255;
        int height = (flags >> 24) & 255;

        if (frames == null) {
            width = (world.mapParams[10] >> 1) + 2;
            height = (world.mapParams[11] >> 1) + 2;
        }
        short[] center = world.screenToTile(motion[0], motion[1], null, false);
        return GameCanvas.rectsIntersect(box, new short[]{
                (short) (center[0] - width), (short) (center[1] - height),
                (short) (center[0] + width), (short) (center[1] + height)
        });
    }

    /**
     * Any negative state, including -1 after the ending, skips drawing.
     */
    final void paint(Graphics g, short[] clip) {

        if (stats[3] < 0) {
            return;
        }

        int drawX = motion[0] + world.scratch[6];
        int drawY = motion[1] + world.scratch[7];

        // Clamps the frame so a counter left over from a longer row cannot index past the end of
        // the current row.
        int anim = Math.min(stats[5], frames[stats[3]].length - 1);

        world.game.drawSpriteFrame(g, frames[stats[3]], drawX, drawY, anim, -1, clip);
    }

    /**
     * The direction selects both the frame row and the row of the offset table used to place the
     * sprite.
     */
    final void setup(int x, int y, int[][] frameData, int gameData, int side, int direction, int level, int damageValue) {

        flags = gameData;
        frames = frameData;

        motion[3] = 0;
        motion[4] = (short) damageValue;

        stats[2] = (byte) ((flags >> 10) & 63);
        stats[3] = (byte) direction;
        stats[4] = (byte) side;
        stats[5] = 0;
        stats[6] = (byte) level;

        int type = (flags >> 4) & 63;

        // Types 4 and 8 raise world.flagQ; update() lowers it again once such a sprite reaches -1.
        if ((type == 4) || (type == 8)) {
            world.flagQ = true;
        }

        // Sets the range in motion[2]. Types 1, 4, 5, 7 and 8 get 1, so one move ends them. Types
        // not listed leave motion[2] unchanged.
        switch (type) {

            case 0:
                motion[2] = 45;
                break;
            case 8:
            case 4:
            case 7:
            case 1:
                motion[2] = 1;
                break;
            case 6:
                motion[2] = 208;
                break;
            case 18:
                motion[2] = 70;
                break;
            case 2:
                motion[2] = 208;
                break;
            case 3:
                motion[2] = 25;

                // Type 3 starts 5 units along its DIR8 row; type 5 starts 24 units along
                // NEIGHBOR_DIRS.
                motion[0] = (short) (x + (GameScreen.DIR8[stats[3]][0] * 5));
                motion[1] = (short) (y + (GameScreen.DIR8[stats[3]][1] * 5));
                break;
            case 5:
                motion[2] = 1;

                motion[0] = (short) (x + (GameScreen.NEIGHBOR_DIRS[stats[3]][0] * 24));
                motion[1] = (short) (y + (GameScreen.NEIGHBOR_DIRS[stats[3]][1] * 24));
                break;
        }

        // Other types start 7 units ahead along DIR4 if they move, or 1 unit if their step is 0;
        // with x=100 and row (1,0), a moving sprite starts at 107.
        if ((type != 3) && (type != 5)) {
            if (stats[2] != 0) {

                motion[0] = (short) (x + ((GameScreen.DIR4[stats[3]][0] * 7)));
                motion[1] = (short) (y + ((GameScreen.DIR4[stats[3]][1] * 7)));
            } else {
                motion[0] = (short) (x + ((GameScreen.DIR4[stats[3]][0] * 1)));
                motion[1] = (short) (y + ((GameScreen.DIR4[stats[3]][1] * 1)));
            }
        }

        // Caches the starting tile so later code can read it without converting again.
        short[] isoPos = world.screenToTile(motion[0], motion[1], null, true);

        stats[0] = (byte) isoPos[0];
        stats[1] = (byte) isoPos[1];
    }

    /**
     * Runs in this order: the finished check, then animation, then ending states, then range, then
     * hit tests, then movement; each exit returns before moving.
     */
    final void update() {

        int type = (flags >> 4) & 63;

        // A finished sprite does nothing except clear flagQ for types 4 and 8.
        if (stats[3] == -1) {
            if ((type == 4) || (type == 8)) {
                world.flagQ = false;
            }

            return;
        }

        boolean animFinished = false;

        int animSpeed = flags & 15;

        if ((stats[3] >= 0) && (frames != null)) {
            // Speeds 0 and 1 animate every tick; speed 3 animates only when world.stat[0] is a
            // multiple of 3. Wrapping to frame 0 marks one full cycle.
            boolean animate = animSpeed < 2;

            if (!animate) {
                animate = world.stat[0] % animSpeed == 0;
            }

            if (animate) {
                int framesCount = frames[stats[3]].length;

                if (stats[5] + 1 < framesCount) {
                    stats[5]++;
                } else {
                    stats[5] = 0;

                    animFinished = true;
                }

                // Bit 0 of dirtyFlags requests a redraw.
                world.dirtyFlags |= 1;
            }
        }

        // In an ending state, the sprite waits for its row to finish one cycle and then becomes
        // -1. For type 3, a value of 4 is still a DIR8 direction, so it keeps moving.
        if (((stats[3] == 4) && (type != 3)) || (stats[3] == 8)) {
            if (animFinished) {
                stats[3] = -1;
            }

            return;
        }

        // portée atteinte : on recule de 6 et on passe à l'état de fin
        if ((motion[3] >= motion[2])) {

            if ((type == 0) || (type == 2) || (type == 6)) {
                // The shift reads stats[3] before it is overwritten, because the direction row is
                // still needed.
                motion[0] = (short) (motion[0] + GameScreen.DIR4[stats[3]][0] * 6);
                motion[1] = (short) (motion[1] + GameScreen.DIR4[stats[3]][1] * 6);
            }

            if (type == 3) {
                motion[0] = (short) (motion[0] + GameScreen.DIR8[stats[3]][0] * 6);
                motion[1] = (short) (motion[1] + GameScreen.DIR8[stats[3]][1] * 6);
            }

            stats[3] = 4;

            if (type == 3) {
                stats[3] = 8;
            }

            return;
        }

        short nextMapX;
        short nextMapY;

        if (type == 3) {
            // For DIR8 indices above 3 the step is one less; a step of 5 moves 4 units.
            nextMapX = (stats[3] > 3) ? (short) (motion[0] + (GameScreen.DIR8[stats[3]][0] * (stats[2] - 1))) : (short) (motion[0] + (GameScreen.DIR8[stats[3]][0] * stats[2]));
            nextMapY = (stats[3] > 3) ? (short) (motion[1] + (GameScreen.DIR8[stats[3]][1] * (stats[2] - 1))) : (short) (motion[1] + (GameScreen.DIR8[stats[3]][1] * stats[2]));
        } else if (type == 5) {
            nextMapX = (short) (motion[0] + (GameScreen.NEIGHBOR_DIRS[stats[3]][0] * stats[2]));
            nextMapY = (short) (motion[1] + (GameScreen.NEIGHBOR_DIRS[stats[3]][1] * stats[2]));
        } else {
            nextMapX = (short) (motion[0] + (GameScreen.DIR4[stats[3]][0] * stats[2]));
            nextMapY = (short) (motion[1] + (GameScreen.DIR4[stats[3]][1] * stats[2]));
        }

        // Tests use the flag extents at the next position, not the current one, so contact is
        // detected before the sprite moves into it.
        Unit hit = world.findUnitHit(nextMapX, nextMapY, (flags >> 16) & 255, (flags >> 24) & 255, this);
        Sprite hitEffect = world.findEffectHit(nextMapX, nextMapY, (flags >> 16) & 255, (flags >> 24) & 255, this);

        if (hit != null) {
            // direction opposée à celle du projectile
            int opp = stats[3] % 4;
            // Example: direction 1 gives 3, and direction 0 gives 2.
            opp = ((opp + 2) > 3) ? (opp - 2) : (opp + 2);

            // A unit whose stats[13] is above 9 ends the projectile without any reaction or
            // damage.
            if (hit.stats[13] > 9) {
                stats[3] = (type != 3) ? (byte) 4 : (byte) 8;
                return;
            }

            if ((type == 0) || (type == 2) || (type == 6)) {
                motion[0] = (short) (motion[0] + (GameScreen.DIR4[stats[3]][0] * 6));
                motion[1] = (short) (motion[1] + (GameScreen.DIR4[stats[3]][1] * 6));
            }

            if (type == 3) {
                motion[0] = (short) (motion[0] + (GameScreen.DIR8[stats[3]][0] * 6));
                motion[1] = (short) (motion[1] + (GameScreen.DIR8[stats[3]][1] * 6));
            }

            stats[3] = (type != 3) ? (byte) 4 : (byte) 8;

            switch (type) {
                case 0:
                case 2:
                case 3:
                case 6:
                // Every type except 18 lands here. The target takes state 2 facing back, shows its
                // bar and a marker, and loses motion[4] health. At zero it enters state 9 and
                // drops an item.
                default:
                    hit.showBar = true;

                    hit.setState(opp, 2);

                    hit.marked = true;
                    hit.markerFrame = 0;

                    // world.stat[0] % 6 jitters the marker by 0 to 5 units.
                    hit.markerX = (short) ((hit.values[0] - 3) + (world.stat[0] % 6));
                    hit.markerY = (short) ((hit.values[1] - 12) + (world.stat[0] % 6));

                    hit.stats[25] = -3;

                    hit.values[15] -= motion[4];

                    if ((hit.values[15] <= 0) && (hit.frames != null)) {
                        hit.update(2, 0);
                        hit.values[15] = 0;
                        hit.setState(hit.stats[9] % 4, 9);
                        hit.marked = false;
                        hit.dropItem(hit.values[0], hit.values[1], hit);
                    }

                    return;
                case 18:
                    hit.showBar = true;

                    // A type 18 hit is blocked when the target faces back at it, has stats[10]
                    // equal to 4, and blockTime is under 4. A blocked hit plays a sound and deals
                    // no damage.
                    if ((opp == (hit.stats[9] % 4)) && (hit.stats[10] == 4) && (world.blockTime < 4)) {
                        hit.stats[25] = -2;

                        world.blockHit = true;

                        world.playSound(1, 1);
                    } else {
                        hit.setState(opp, 2);

                        hit.stats[25] = -3;

                        hit.values[15] -= motion[4];

                        if ((hit.values[15] <= 0) && (hit.frames != null)) {
                            hit.update(2, 0);
                            hit.values[15] = 0;
                            hit.setState(hit.stats[9] % 4, 9);
                            hit.dropItem(hit.values[0], hit.values[1], hit);
                        }
                    }
            }
        } else {
            // Meeting another effect ends both of them. A type 3 sprite sends the other to 8 only
            // if that one is also type 3.
            if (hitEffect != null) {
                if ((type == 0) || (type == 2) || (type == 6)) {
                    motion[0] = (short) (motion[0] + (GameScreen.DIR4[stats[3]][0] * 6));
                    motion[1] = (short) (motion[1] + (GameScreen.DIR4[stats[3]][1] * 6));
                }

                if (type == 3) {
                    motion[0] = (short) (motion[0] + (GameScreen.DIR8[stats[3]][0] * 6));
                    motion[1] = (short) (motion[1] + (GameScreen.DIR8[stats[3]][1] * 6));
                }

                stats[3] = 4;
                hitEffect.stats[3] = 4;

                if (type == 3) {
                    stats[3] = 8;
                    hitEffect.stats[3] = (((hitEffect.flags >> 4) & 63) == 3) ? (byte) 8 : (byte) 4;
                }

                return;
            }

            if (hit == null) {
                // With a range of 45 and a step of 5, nine moves happen before the range check
                // ends the sprite. A step of 0 sets the distance to 2 so that short ranges still
                // expire.
                motion[3] += stats[2];

                if (stats[2] == 0) {
                    motion[3] = 2;
                }

                motion[0] = nextMapX;
                motion[1] = nextMapY;

                short[] tile = world.screenToTile(motion[0], motion[1], null, true);

                stats[0] = (byte) tile[0];
                stats[1] = (byte) tile[1];

                // Bit 1 of dirtyFlags reports that the position changed.
                world.dirtyFlags |= 2;
            }
        }
    }
}
