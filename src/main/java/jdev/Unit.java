/*
 * Drives one map actor through a per-tick state machine kept in two packed arrays: stats holds
 * byte-sized tile positions, facing, state, animation row and counters, and values holds
 * short-sized screen position, timers and combat figures. The screen calls update every tick; it
 * advances the animation, then dispatches on the state in stats[10], and each handler chooses the
 * next state through setState, which also picks the animation row. Type-driven decisions read the
 * unit type from bits 4-9 of packed: runState picks idle, roaming or chasing moves, while
 * seekEnemy, moveNearPlayer and moveAdjacent set a target tile and hand off to the path state 6.
 * init places the unit and fills packed, frames and the per-type figures that the rest of the code
 * reads, and save and load write and read values and then stats in that order.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Unit
{
  /**
   * True while the unit is still lining up on its own tile centre after a path was found; update
   * clears it once the unit is within one step of that centre and then turns toward the first
   * waypoint.
   */
  protected boolean following;
  /**
   * Set the first time a chasing unit sends itself toward the player through state 6, so later
   * runState calls track the player directly instead of finding a path again.
   */
  protected boolean guarding;
  /**
   * True once the walking direction for the current leg has been chosen; update clears it after
   * stats[24] reaches 24 pixels of travel, so the next tick re-aims at the current waypoint.
   */
  protected boolean routed;
  /**
   * Waypoints from PathFinder as byte[2] tile pairs; the first element is the next cell to walk to
   * and the last one becomes the target tile.
   */
  protected Vector path;
  /**
   * Last result of updateVisible; runState skips its roaming and chasing logic for units that are
   * not visible.
   */
  protected boolean onScreen;
  protected GameScreen world;
  /**
   * Hit marker state: set on the victim of a melee hit, its frame counts up to 3 in update and
   * paint draws it at markerX and markerY.
   */
  protected boolean marked;
  protected byte markerFrame;
  protected short markerX;
  protected short markerY;
  /**
   * When set, paint draws the bar panel for units whose type is not 0; set by hits and by the
   * knockback and block states.
   */
  protected boolean showBar;
  protected int skillLevels;
  /**
   * Action script run by update for triggered units that have no map script of their own (stats[8]
   * not positive).
   */
  static int[] defaultScript = {
    424673700, 689963808, -1991245422
  };
  /**
   * Stops one attack swing from advancing the combo counter more than once.
   */
  protected boolean fired;
  /**
   * Byte fields indexed by position: 0-1 current tile, 2-3 target tile, 4 countdown, 5 level, 6
   * frame index, 7 animation row (negative means inactive), 9 facing, 10 state, 13 type, 14 speed,
   * 16-17 home tile, 18 roam radius, 19 walk budget, 23 animation divisor, 24 distance walked, 25
   * knockback step, 27 overlay frame.
   */
  protected byte[] stats;
  /**
   * Animation rows of frame ids, indexed by stats[7]; the last rows are also read by getRunFrames
   * and getPortraitFrames.
   */
  protected int[][] frames;
  protected int[] overlayFrames;
  /**
   * Bit fields: bits 0-3 animation divisor, 4-9 unit type, 10-15 speed, 16-23 and 24-31 the half
   * width and half height used for collision checks.
   */
  protected int packed;
  /**
   * Short fields: 0-1 screen position, 2 a timer that fires trigger 8 at zero, 4-7 base figures
   * from the unit table, 9-12 derived figures, 14 a skill bit mask, 15 the pool that hits subtract
   * from (values[11] is its maximum) and 16 the current value paired with values[12].
   */
  protected short[] values;

  /**
   * Non-positive sizes fall back to 17 values and 31 stats; stats[7] starts at -1 so paint draws
   * nothing and isIdle reports true until setState gives the unit an animation row.
   */
  public Unit(GameScreen world2, int size, int statSize) {
    world = world2;
    if (size <= 0) {
      size = 17;
    }
    if (statSize <= 0) {
      statSize = 31;
    }
    values = new short[size];
    stats = new byte[statSize];

    path = new Vector();
    stats[7] = -1;
  }

  /**
   * Sends this unit toward another unit when the map has more than two npcs and none of the others
   * is within 3 tiles of the player; otherwise the unit stands idle facing its current direction.
   */
  final void seekEnemy() {
    if (world.npcs.size() > 2) {
      Unit entry;
      int i;
      for (i = 0; i < world.npcs.size(); i++) {
        entry = (Unit) world.npcs.elementAt(i);
        if ((entry != this) && (entry != world.player)) {
          // Manhattan distance in tiles, so a unit at (5,7) with the player at (6,9) is 3 away and
          // keeps this unit idle.
          int dist = Math.abs(entry.stats[0] - world.player.stats[0]) + Math.abs(entry.stats[1] - world.player.stats[1]);
          if (dist <= 3) {
            setState(stats[9] % 4, 0);
            return;
          }
        }
      }
      // The first unit whose type is not 2 or 4 becomes the partner: this unit takes role 1 in
      // stats[22], the partner role 2, and this unit heads for the partner's tile through the path
      // state.
      for (i = 0; i < world.npcs.size(); i++) {
        entry = (Unit) world.npcs.elementAt(i);
        if ((entry != this) && (entry != world.player) && (entry.stats[13] != 2) && (entry.stats[13] != 4)) {
          stats[22] = 1;
          entry.stats[22] = 2;
          stats[2] = entry.stats[0];
          stats[3] = entry.stats[1];
          setState(stats[9] % 4, 6);
          return;
        }
      }
    } else {
      setState(stats[9] % 4, 0);
    }
  }

  /**
   * Picks a target tile from the player's tile plus a randomInt(4) draw minus 1 on each axis, then
   * pathfinds there; for example a draw of 3 with the player at x=10 targets x=12.
   */
  final void moveNearPlayer() {
    stats[2] = (byte) (world.randomInt(4) + world.player.stats[0] - 1);
    stats[3] = (byte) (world.randomInt(4) + world.player.stats[1] - 1);
    // The last column and row are excluded, so a target on the map edge or outside it leaves the
    // unit idle instead of pathfinding.
    if ((stats[2] < 0) || (stats[2] >= world.mapCells[0].length - 1) || (stats[3] < 0) || (stats[3] >= world.mapCells.length - 1)) {
      setState(stats[9] % 4, 0);
      return;
    }
    setState(stats[9] % 4, 6);
  }

  /**
   * With retreat set and a randomInt(10) draw of 3 or more, walks one or two tiles straight back
   * without pathfinding; otherwise picks a tile around the player and pathfinds there, falling
   * back to runState(kind) when that tile is off the map.
   */
  final void moveAdjacent(int kind, boolean retreat) {
    if ((world.randomInt(10) >= 3) && (retreat)) {
      // step away in the opposite direction
      byte back = (byte) (stats[9] % 4 + 2 > 3 ? stats[9] % 4 - 2 : stats[9] % 4 + 2);
      stats[2] = (byte) (stats[0] + GameScreen.DIR4[back][0] * (world.randomInt(2) + 1));
      stats[3] = (byte) (stats[1] + GameScreen.DIR4[back][1] * (world.randomInt(2) + 1));
      setState(back, 1);
    } else {
      stats[2] = (byte) (world.randomInt(3) + world.player.stats[0] - 1);
      stats[3] = (byte) (world.randomInt(3) + world.player.stats[1] - 1);
      // Adds one more random nudge to both axes in the same sign, so the spot near the player
      // drifts diagonally.
      if (world.randomInt(2) == 1) {
        stats[2] += world.randomInt(2);
        stats[3] = (byte) (stats[3] + world.randomInt(2));
      } else {
        stats[2] -= world.randomInt(2);
        stats[3] = (byte) (stats[3] - world.randomInt(2));
      }
      // Unlike the other target checks this one allows the last column and row.
      if ((stats[2] < 0) || (stats[2] >= world.mapCells[0].length) || (stats[3] < 0) || (stats[3] >= world.mapCells.length)) {
        runState(kind);
        return;
      }
      setState(stats[9] % 4, 6);
    }
  }

  /**
   * Returns the second-to-last animation row, which paint draws in the bar panel; null for
   * frameless units.
   */
  final int[] getRunFrames() {
    if (frames == null) {
      return null;
    }
    return frames[frames.length - 2];
  }

  /**
   * Types above 11 count as neutral; isIdle(true) uses the same test to exclude them from melee
   * hits.
   */
  final int isNeutral() {
    if ((packed >> 4 & 63) > 11) {
      return 1;
    }
    return 0;
  }

  /**
   * Chooses the next action for a unit of the given type once it has finished its current one;
   * callers pass the type from packed, and the states it sets drive the following update ticks.
   */
  private void runState(int kind) {
    if (frames == null) {
      return;
    }
    switch (kind) {
      case 0:
        setState(stats[9] % 4, 0);
        return;
      // Type 12 units only turn: rare draws face direction 1 or 2, otherwise they face 0 with a
      // random idle countdown in stats[4].
      case 12:
        if (onScreen) {
          if (world.randomInt(15) == 5) {
            setState(1, 0);
            return;
          }
          if (world.randomInt(15) == 3) {
            setState(2, 0);
            return;
          }
          stats[4] = (byte) world.randomInt(30);
          setState(0, 0);
          return;
        }
        break;
      case 13:
      case 14:
      case 16:
        // Roaming types move when a randomInt(15) draw is below 4, when another unit is within 2
        // tiles, or always for type 14; otherwise they idle for a random countdown.
        if (onScreen) {
          boolean crowded = false;
          for (int i = 0; i < world.npcs.size(); i++) {
            Unit other = (Unit) world.npcs.elementAt(i);
            if (other != this) {
              if (Math.abs(stats[0] - other.stats[0]) + Math.abs(stats[1] - other.stats[1]) <= 2) {
                crowded = true;
                break;
              }
            }
          }
          if ((world.randomInt(15) < 4) || crowded || (kind == 14)) {
            byte[] dirs = new byte[]{0, 0, 0, 0};
            // pick a random tile around the home position
            stats[2] = (byte) (world.randomInt(stats[18] * 3) + stats[16] - stats[18]);
            stats[3] = (byte) (world.randomInt(stats[18] * 3) + stats[17] - stats[18]);
            if ((stats[2] < 0) || (stats[2] >= world.mapCells[0].length - 1) || (stats[3] < 0) || (stats[3] >= world.mapCells.length - 1)) {
              setState(stats[9] % 4, 0);
              return;
            }
            int dist = Math.abs(stats[0] - stats[16]) + Math.abs(stats[1] - stats[17]);
            // A type 16 unit already farther from home than its radius re-draws a narrower window
            // spanning twice the radius, pulling it back toward home.
            if ((dist > stats[18]) && (kind == 16)) {
              stats[2] = (byte) (world.randomInt(stats[18] * 2) + stats[16] - stats[18]);
              stats[3] = (byte) (world.randomInt(stats[18] * 2) + stats[17] - stats[18]);
            }
            // faceToward expects screen coordinates, so the target tile is converted first.
            short[] pos = new short[2];
            world.tileToScreen(stats[2], stats[3], pos);
            faceToward(dirs, pos[0], pos[1]);
            // Even directions are the vertical ones chosen by faceToward; except for type 14 they
            // use half the packed speed, so speed 6 becomes 3 when walking up or down.
            if (dirs[0] % 2 == 0 && kind != 14) {
              stats[14] = (byte) ((packed >> 10 & 63) / 2);
            } else {
              stats[14] = (byte) (packed >> 10 & 63);
            }
            setState(dirs[0], 1);
            return;
          }
          setState(stats[9] % 4, 0);
          stats[4] = (byte) world.randomInt(20);
        }
        break;
      case 15:
        // Type 15 relocates instantly to a random tile near home when idle (state 0) and otherwise
        // walks toward one; both paths accept only a tile code below 2 or one whose tileData entry
        // has its four low bits set.
        if (onScreen) {
          boolean valid = false;
          if (stats[10] == 0) {
            int tx = world.randomInt(stats[18] * 2) + stats[16] - stats[18];
            int ty = world.randomInt(stats[18] * 2) + stats[17] - stats[18];
            if ((tx < 0) || (tx >= world.mapCells[0].length - 1) || (ty < 0) || (ty >= world.mapCells.length - 1)) {
              setState(stats[9] % 4, 0);
              return;
            }
            // Tile code is the cell field selected by mapParams[1] and cellMasks[0], doubled;
            // codes 0 and 1 skip the tileData lookup.
            int tile = (world.mapCells[ty][tx] >> world.mapParams[1] & world.cellMasks[0]) * 2;
            if (tile < 2) {
              valid = true;
            }
            if (!valid) {
              if (world.tileData[tile - 1] == 15) {
                valid = true;
              }
              if (world.tileData[tile - 1] != 0) {
                valid = true;
              }
              for (int bit = 0; bit < 4; bit++) {
                if ((world.tileData[tile - 1] >> bit & 1) == 0) {
                  valid = false;
                  break;
                }
              }
            }
            if ((tx >= 0) && (tx < world.mapCells[0].length - 1) && (ty >= 0) && (ty < world.mapCells.length - 1) && valid) {
              if (valid) {
                stats[0] = (byte) tx;
                stats[1] = (byte) ty;
                world.tileToScreen(stats[0], stats[1], values);
                setState(2, 1);
              }
              break;
            }
            // A rejected tile sends the unit back to its home tile, updates its screen position
            // and starts a walk facing direction 2.
            stats[0] = stats[2] = stats[16];
            stats[1] = stats[3] = stats[17];
            world.tileToScreen(stats[0], stats[1], values);
            setState(2, 1);
            return;
          }
          // Walking branch: the target tile is checked the same way, and only an even first
          // direction starts a walk; an odd one leaves the state as it was.
          byte[] dirs = new byte[]{0, 0, 0, 0};
          stats[2] = (byte) (world.randomInt(stats[18] * 2) + stats[16] - stats[18]);
          stats[3] = (byte) (world.randomInt(stats[18] * 2) + stats[17] - stats[18]);
          if ((stats[2] < 0) || (stats[2] >= world.mapCells[0].length - 1) || (stats[3] < 0) || (stats[3] >= world.mapCells.length - 1)) {
            setState(stats[9] % 4, 0);
            return;
          }
          int tile = (world.mapCells[stats[3]][stats[2]] >> world.mapParams[1] & world.cellMasks[0]) * 2;
          if (tile < 2) {
            valid = true;
          }
          if (!valid) {
            if (world.tileData[tile - 1] == 15) {
              valid = true;
            }
            if (world.tileData[tile - 1] != 0) {
              valid = true;
            }
            for (int bit = 0; bit < 4; bit++) {
              if ((world.tileData[tile - 1] >> bit & 1) == 0) {
                valid = false;
                break;
              }
            }
          }
          if ((stats[2] < 0) || (stats[2] >= world.mapCells[0].length - 1) || (stats[3] < 0) || (stats[3] >= world.mapCells.length - 1) || (!valid)) {
            setState(stats[9] % 4, 0);
            return;
          }
          if (valid) {
            short[] pos = new short[2];
            world.tileToScreen(stats[2], stats[3], pos);
            faceToward(dirs, pos[0], pos[1]);
            if (dirs[0] % 2 == 0) {
              setState(dirs[0], 1);
            }
          }
          return;
        }
        break;
      // Behaviour for hostile types; stats[11] acts as a delay counter, so while it is positive
      // each call only decrements it.
      default:
        if (onScreen) {
          if (stats[11] <= 0) {
            // A unit with pairing role 1 walks to the first role-2 unit; once they are within one
            // tile both face each other and enter state 7.
            if (stats[22] == 1) {
              int i = 0;
              while (i < world.npcs.size()) {
                Unit partner = (Unit) world.npcs.elementAt(i);
                if (partner == this || partner.stats[22] != 2) {
                  i++;
                  continue;
                }
                int dist = Math.abs(stats[0] - partner.stats[0]) + Math.abs(stats[1] - partner.stats[1]);
                byte[] dirs = new byte[]{0, 0, 0, 0};
                if (dist <= 1) {
                  faceToward(dirs, partner.values[0], partner.values[1]);
                  setState(dirs[0], 7);
                  partner.faceToward(dirs, values[0], values[1]);
                  partner.setState(dirs[0], 7);
                  return;
                }
                faceToward(dirs, partner.values[0], partner.values[1]);
                stats[2] = partner.stats[0];
                stats[3] = partner.stats[1];
                setState(dirs[0], 1);
                return;
              }
            }
            // Resets the walk budget that update spends one per walking tick.
            stats[19] = 12;
            int dist = Math.abs(stats[0] - world.player.stats[0]) + Math.abs(stats[1] - world.player.stats[1]);
            byte[] dirs = new byte[]{0, 0, 0, 0};
            // Compares tile distance with the engage range in stats[15]: closer than the range
            // chases, exactly the range or one more holds, anything farther roams; with range 4,
            // distance 2 chases, 4 or 5 holds and 7 roams.
            if ((dist != stats[15]) && (dist != stats[15] + 1)) {
              if (dist < stats[15]) {
                // Chasing uses full packed speed and animation divisor; units with stats[12] equal
                // to 2 animate at three quarters of the divisor, and maps 11 to 13 add one to
                // speed.
                stats[14] = (byte) (packed >> 10 & 63);
                stats[23] = (byte) (packed & 15);
                if (stats[12] == 2) {
                  stats[23] = (byte) ((packed & 15) * 3 / 4);
                }
                if (world.game.currentMap > 10 && world.game.currentMap < 14) {
                  stats[14]++;
                }
                switch (kind) {
                  case 1:
                  case 2:
                  case 4:
                  case 5:
                  case 6: {
                    // First approach pathfinds to the player and sets guarding; later calls face
                    // the player, refresh the player's tile from its screen position and target it
                    // directly.
                    if (!guarding) {
                      stats[2] = world.player.stats[0];
                      stats[3] = world.player.stats[1];
                      setState(stats[9] % 4, 6);
                      guarding = true;
                      break;
                    }
                    faceToward(dirs, world.player.values[0], world.player.values[1]);
                    short[] tile = world.screenToTile(world.player.values[0], world.player.values[1], null, true);
                    world.player.stats[0] = stats[2] = (byte) tile[0];
                    world.player.stats[1] = stats[3] = (byte) tile[1];
                    break;
                  }
                  case 3:
                  case 7: {
                    if (!guarding) {
                      stats[2] = world.player.stats[0];
                      stats[3] = world.player.stats[1];
                      setState(stats[9] % 4, 6);
                      guarding = true;
                      break;
                    }
                    faceToward(dirs, world.player.values[0], world.player.values[1]);
                    short[] tile = world.screenToTile(world.player.values[0], world.player.values[1], null, true);
                    world.player.stats[0] = (byte) tile[0];
                    world.player.stats[1] = (byte) tile[1];
                    // Types 3 and 7 then pick a spot next to the player through moveAdjacent
                    // instead of walking straight at it.
                    moveAdjacent(kind, false);
                    break;
                  }
                  default:
                    break;
                }
              } else {
                // Out of range: the unit drops its bar, walks at two thirds speed and animates at
                // four thirds of the divisor, and with a randomInt(15) draw of 11 or more idles
                // for a random countdown.
                guarding = false;
                showBar = false;
                stats[14] = (byte) (packed >> 10 & 63);
                stats[14] = (byte) (stats[14] * 2 / 3);
                stats[23] = (byte) (packed & 15);
                stats[23] = (byte) (stats[23] * 4 / 3);
                if (world.randomInt(15) >= 11) {
                  stats[4] = (byte) (5 + world.randomInt(15));
                  setState(stats[9] % 4, 0);
                  return;
                }
                stats[2] = (byte) (world.randomInt(stats[18] * 2) + stats[16] - stats[18]);
                stats[3] = (byte) (world.randomInt(stats[18] * 2) + stats[17] - stats[18]);
                if ((stats[2] < 0) || (stats[2] >= world.mapCells[0].length - 1) || (stats[3] < 0) || (stats[3] >= world.mapCells.length - 1)) {
                  setState(stats[9] % 4, 0);
                  return;
                }
                short[] pos = new short[2];
                world.tileToScreen(stats[2], stats[3], pos);
                faceToward(dirs, pos[0], pos[1]);
                int homeDist = Math.abs(stats[0] - stats[16]) + Math.abs(stats[1] - stats[17]);
                // Already farther from home than the roam radius: pathfinds toward the random tile
                // instead of stepping toward it.
                if (homeDist > stats[18]) {
                  setState(stats[9] % 4, 6);
                  return;
                }
              }
            } else {
              // Holding band: three quarters speed, idle on a randomInt(10) draw of 7 or more,
              // otherwise roam to a random tile around home.
              guarding = false;
              showBar = false;
              stats[14] = (byte) (packed >> 10 & 63);
              stats[14] = (byte) (stats[14] * 3 / 4);
              stats[23] = (byte) (packed & 15);
              stats[23] = (byte) (stats[23] * 4 / 3);
              if (world.randomInt(10) >= 7) {
                stats[4] = (byte) (5 + world.randomInt(18));
                setState(stats[9] % 4, 0);
                return;
              }
              stats[2] = (byte) (world.randomInt(stats[18] * 2) + stats[16] - stats[18]);
              stats[3] = (byte) (world.randomInt(stats[18] * 2) + stats[17] - stats[18]);
              if ((stats[2] < 0) || (stats[2] >= world.mapCells[0].length - 1) || (stats[3] < 0) || (stats[3] >= world.mapCells.length - 1)) {
                setState(stats[9] % 4, 0);
                return;
              }
              short[] pos = new short[2];
              world.tileToScreen(stats[2], stats[3], pos);
              faceToward(dirs, pos[0], pos[1]);
            }
            // take the first direction whose next step is free
            int index = 0;
            while (true) {
              if (index >= dirs.length) {
                return;
              }
              short[] step = world.stepPosition(values[0], values[1], stats[14], dirs[index]);
              Unit blocker = world.findActorAt(step[0], step[1], packed >> 16 & 255, packed >> 24 & 255, this, true);
              if (blocker == null || blocker == world.player || blocker.stats[7] < 0) {
                break;
              }
              index++;
            }
            setState(dirs[index], 1);
            break;
          }
          // Still counting down, so this call only consumes one tick of delay.
          stats[11] = (byte) (stats[11] - 1);
        } else {
          // Off screen the unit idles and stats[11] is set to 1, so after it becomes visible one
          // more call passes before it acts again.
          setState(stats[9] % 4, 0);
          stats[11] = 1;
        }
        break;
    }
  }

  /**
   * Runs the unit's map script with trigger 12, puts the unit back on its home tile as inactive
   * (row -1) and rewards the player with experience.
   */
  void respawn() {
    if (stats[8] > 0) {
      world.runActions(world.mapScripts[stats[8]], 12, world.mapFlag(-1, stats[8], 0, false), world.mapFlag(-1, 0, 0, false), world.mapTexts[stats[8]], this);
    }
    stats[0] = stats[16];
    stats[1] = stats[17];
    world.tileToScreen(stats[0], stats[1], values);
    marked = false;
    showBar = false;
    stats[7] = -1;
    // Units at or below the player's level give 200 plus 1000 per full ten player levels (player
    // level 25 gives 2200); stronger units give 200 per level of difference (30 against 25 gives
    // 1000).
    if (stats[5] - world.player.stats[5] <= 0) {
      world.player.addExp(200 + world.player.stats[5] / 10 * 1000);
    } else {
      world.player.addExp((stats[5] - world.player.stats[5]) * 200);
    }
    world.dirtyFlags |= 4;
  }

  /**
   * Empty hook that update calls in states 0 and 1 with the key and whether the animation advanced
   * this tick; subclasses can override it.
   */
  void onStep(int key, boolean animated) {
  }

  /**
   * Draws the current animation frame at the screen position plus the offsets in world.scratch[6]
   * and [7], then the hit marker and the bar panel when enabled.
   */
  final void paint(Graphics g, short[] clip) {
    if (stats[7] < 0) {
      return;
    }
    int px = values[0] + world.scratch[6];
    int py = values[1] + world.scratch[7];
    // Frame index is clamped to the row length, so a stale stats[6] after a row change cannot
    // index past the row.
    world.game.drawSpriteFrame(g, frames[stats[7]], px, py, Math.min(stats[6], frames[stats[7]].length - 1), -1, clip);
    if (marked) {
      world.game.drawSpriteFrame(g, world.game.frameSets[world.spriteTable[0][0]][0], markerX + world.scratch[6], markerY + world.scratch[7], markerFrame, -1, clip);
    }
    if ((showBar) && (stats[13] != 0)) {
      world.game.drawVectorFrame(g, world.game.uiFrames, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 34, -1);
      g.setColor(16711680);
      // Bar width is 49 pixels scaled by values[15] over values[11]; 150 out of 300 gives 24
      // pixels.
      g.fillRect(GameCanvas.screenWidth - 52, 6, 49 * values[15] / values[11], 2);
      int[] runFrames = getRunFrames();
      world.game.drawSpriteFrame(g, runFrames, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, -1, null);
    }
  }

  /**
   * Draws the optional overlay row with the same offsets, clamping stats[27] to the overlay length
   * as paint does for the main row.
   */
  final void paintOverlay(Graphics g, short[] clip) {
    if (overlayFrames != null) {
      world.game.drawSpriteFrame(g, overlayFrames, values[0] + world.scratch[6], values[1] + world.scratch[7], Math.min(stats[27], overlayFrames.length - 1), -1, clip);
    }
  }

  /**
   * Fills dirs with four directions in preference order toward a screen point: the dominant axis
   * first, then the other axis, its opposite, and the dominant opposite last; for a tile delta of
   * dx=3, dy=-1 the order is 1, 2, 0, 3.
   */
  final void faceToward(byte[] dirs, int targetX, int targetY) {
    // Extends the offset from the unit ten times, so a target only a few pixels away still lands
    // on a tile other than the unit's own.
    targetX = (targetX - values[0]) * 10 + values[0];
    targetY = (targetY - values[1]) * 10 + values[1];
    short[] tile = world.screenToTile(targetX, targetY, null, true);
    // The parameters are reused as tile deltas from the unit's tile; a tie goes to the x axis and
    // a zero delta picks the negative direction (2 or 3).
    if (Math.abs(targetY = tile[1] - stats[1]) > Math.abs(targetX = tile[0] - stats[0])) {
      if (targetY > 0) {
        dirs[0] = 0;
        dirs[3] = 2;
      } else {
        dirs[0] = 2;
        dirs[3] = 0;
      }
      if (targetX > 0) {
        dirs[1] = 1;
        dirs[2] = 3;
      } else {
        dirs[1] = 3;
        dirs[2] = 1;
      }
    } else {
      if (targetX > 0) {
        dirs[0] = 1;
        dirs[3] = 3;
      } else {
        dirs[0] = 3;
        dirs[3] = 1;
      }
      if (targetY > 0) {
        dirs[1] = 0;
        dirs[2] = 2;
      } else {
        dirs[1] = 2;
        dirs[2] = 0;
      }
    }
  }

  /**
   * A digit character picks a row counted back from the end, so '0' gives the last row and '2' the
   * third from last; any other character gives the last row, and frameless units get null.
   */
  final int[] getPortraitFrames(char ch) {
    byte isDigit = 0;
    if (ch <= '9' && ch >= '0') {
      isDigit = 1;
    }
    byte index = 0;
    if (frames == null) {
      return null;
    }
    if (isDigit != 0) {
      index = (byte) (ch - 48);
    }
    return frames[frames.length - 1 - index];
  }

  /**
   * Below layer 2 units sort by screen y; otherwise by tile row times 100 plus 100 minus the
   * column, so tile (3,5) gives 597 and a larger column in the same row sorts earlier.
   */
  final int getSortKey(int layer) {
    if (layer < 2) {
      return values[1];
    }
    return stats[1] * 100 + 100 - stats[0];
  }

  /**
   * Types 1 to 11 are hostile; melee hits only land between units whose hostility values differ.
   */
  final int isHostile() {
    int type;
    if (((type = packed >> 4 & 63) > 0) && (type < 12)) {
      return 1;
    }
    return 0;
  }

  /**
   * Builds a box of the half extents around the unit's centre and tests it against rect; frameless
   * units use extents from mapParams[10] and mapParams[11], and animated units that are idle never
   * collide.
   */
  final boolean collides(short[] rect) {
    int halfWidth = packed >> 16 & 255;
    int halfHeight = packed >> 24 & 255;
    if (frames == null) {
      halfWidth = world.mapParams[10] / 6;
      halfHeight = world.mapParams[11] / 2;
    } else {
      if (isIdle(false)) {
        return false;
      }
    }
    // The centre comes from screenToTile with false as its last argument, so rect must be in the
    // same coordinates.
    short[] center = world.screenToTile(values[0], values[1], null, false);
    short[] box = new short[4];
    box[0] = (short) (center[0] - halfWidth);
    box[1] = (short) (center[1] - halfHeight);
    box[2] = (short) (center[0] + halfWidth);
    box[3] = (short) (center[1] + halfHeight);
    return GameCanvas.rectsIntersect(rect, box);
  }

  /**
   * Reads table columns 1-4 of the unit table into values[4..7] and column 5 into stats[15],
   * derives the combat figures and sets per-type roaming parameters; the home tile is copied from
   * the current tile, so stats[0] and stats[1] must already be set.
   */
  final void loadStats(int type) {
    stats[11] = 0;
    values[4] = (short) GameCanvas.getPackedValue(world.unitStats, type, 1, 0, null, false);
    values[5] = (short) GameCanvas.getPackedValue(world.unitStats, type, 2, 0, null, false);
    values[6] = (short) GameCanvas.getPackedValue(world.unitStats, type, 3, 0, null, false);
    values[7] = (short) GameCanvas.getPackedValue(world.unitStats, type, 4, 0, null, false);
    stats[15] = (byte) GameCanvas.getPackedValue(world.unitStats, type, 5, 0, null, false);
    // With values[4]=20, values[6]=50 and values[7]=10 this gives values[9]=27, values[10]=27,
    // values[11]=500 and values[12]=60.
    values[9] = (short) (values[6] / 10 + values[4] + values[7] / 5);
    values[10] = (short) (values[6] / 2 + values[7] / 5);
    values[11] = (short) (values[6] * 10);
    values[12] = (short) (values[7] * 6);
    values[13] = 0;
    // Pools start full at their maxima.
    values[15] = values[11];
    values[16] = values[12];
    stats[14] = (byte) (packed >> 10 & 63);
    stats[13] = (byte) type;
    stats[16] = stats[0];
    stats[17] = stats[1];
    stats[20] = -1;
    stats[22] = 0;
    following = false;
    showBar = false;
    marked = false;
    stats[23] = (byte) (packed & 15);
    switch (type) {
      // Type 0 has no engage range, roam radius or walk budget, and its skill mask and skill
      // levels are cleared.
      case 0: {
        stats[12] = 0;
        stats[15] = 0;
        stats[18] = -1;
        stats[19] = -1;
        stats[21] = -1;
        values[14] = 0;
        skillLevels = 0;
        break;
      }
      case 1: {
        stats[12] = 1;
        stats[18] = 3;
        stats[19] = 12;
        stats[21] = 5;
        break;
      }
      case 13:
      case 14: {
        stats[18] = 12;
        break;
      }
      case 15: {
        stats[18] = 3;
        break;
      }
      case 16: {
        stats[18] = 5;
        break;
      }
      case 2: {
        stats[12] = 1;
        stats[18] = 3;
        stats[19] = 10;
        stats[21] = 6;
        break;
      }
      case 3: {
        stats[12] = 0;
        stats[18] = 2;
        stats[19] = 12;
        stats[21] = 5;
        break;
      }
      case 4: {
        stats[12] = 1;
        stats[18] = 2;
        stats[19] = 12;
        stats[21] = 5;
        break;
      }
      case 5: {
        stats[12] = 0;
        stats[18] = 4;
        stats[19] = 15;
        stats[21] = 5;
        break;
      }
      case 6: {
        stats[12] = 0;
        stats[18] = 2;
        stats[19] = 10;
        stats[21] = 7;
        break;
      }
      case 7: {
        stats[12] = 0;
        stats[18] = 4;
        stats[19] = 12;
        stats[21] = 5;
        break;
      }
      case 8: {
        stats[12] = 0;
        stats[18] = 3;
        stats[19] = 12;
        stats[21] = 5;
        break;
      }
      case 9:
      case 10:
      case 11:
        stats[12] = 0;
        stats[18] = 4;
        stats[19] = 12;
        stats[21] = 5;
        break;
      default:
        break;
    }
    values[14] = 0;
  }

  /**
   * Reports inactive units (row -1), dying ones (state 9) and, when checkNeutral is set, neutral
   * types.
   */
  final boolean isIdle(boolean checkNeutral) {
    if (stats[7] < 0) {
      return true;
    }
    if (stats[10] == 9) {
      return true;
    }
    if ((checkNeutral) && ((packed >> 4 & 63) > 11)) {
      return true;
    }
    return false;
  }

  /**
   * Recomputes onScreen from the tile window in world.scratch[2..5], left and top inclusive and
   * right and bottom exclusive; frameless units get a one-tile margin and animated units with a
   * negative stats[11] count as hidden.
   */
  final boolean updateVisible() {
    boolean visible;
    if (visible = stats[11] >= 0 || frames == null) {
      int margin = frames == null ? 1 : 0;
      visible = (stats[0] >= world.scratch[2] - margin) && (stats[0] < world.scratch[4] + margin) && (stats[1] >= world.scratch[3] - margin) && (stats[1] < world.scratch[5] + margin);
    }
    // A change of visibility sets bit 4 of the dirty flags.
    if (onScreen != visible) {
      world.dirtyFlags |= 4;
      onScreen = visible;
    }
    return visible;
  }

  /**
   * Reads values and then stats, the same order save writes them.
   */
  final void load(DataInputStream stream) throws Exception {
    values = (short[]) GameCanvas.readArray(stream, 0, 2);
    stream.read(stats);
  }

  /**
   * Adds a drop entry of id, x and y to world.droppedItems when a randomInt(50) draw is below
   * column 7 of the victim type's table row; a randomInt(10) draw below 3 picks the id from
   * randomInt(43), otherwise from randomInt(5).
   */
  final void dropItem(int px, int py, Unit victim) {
    short[] drop = new short[3];
    if (world.randomInt(50) < GameCanvas.getPackedValue(world.unitStats, victim.stats[13], 7, 0, null, false)) {
      if (world.randomInt(10) < 3) {
        do {
          // Draws again while the id is one of the twelve listed values, so those ids are never
          // dropped from this range.
          drop[0] = (short) world.randomInt(43);
        } while (drop[0] == 16 || drop[0] == 17 || drop[0] == 20 || drop[0] == 21 || drop[0] == 25 || drop[0] == 26 || drop[0] == 29 || drop[0] == 30 || drop[0] == 35 || drop[0] == 36 || drop[0] == 41 || drop[0] == 42);
      } else {
        drop[0] = (short) world.randomInt(5);
      }
      drop[1] = (short) px;
      drop[2] = (short) py;
      world.droppedItems.addElement(drop);
    }
  }

  /**
   * Advances one tick, or with trigger non-negative runs the unit's script for that trigger;
   * returns a script result, true when a type 0 unit walks into a frameless actor or one whose
   * trigger-4 script returns true, and false otherwise.
   */
  final boolean update(int trigger, int key) {
    int type = packed >> 4 & 63;
    // The hit marker keeps animating even while the world is paused.
    if (marked && markerFrame < 3) {
      markerFrame++;
    }
    if (world.paused) {
      return false;
    }
    // a non-negative id only triggers an effect on this unit
    if (trigger >= 0) {
      // Animated units of type 0 ignore triggers; frameless units run them whatever their type.
      if (type <= 0 && frames != null) {
        return false;
      }
      if (stats[8] > 0) {
        return world.runActions(world.mapScripts[stats[8]], trigger, world.mapFlag(-1, stats[8], 0, false), world.mapFlag(-1, 0, 0, false), world.mapTexts[stats[8]], this);
      }
      // Units without a map script run defaultScript with a fixed flag of 1.
      return world.runActions(defaultScript, trigger, 1, world.mapFlag(-1, 0, 0, false), world.mapTexts[0], this);
    }
    boolean animated = false;
    boolean cycleDone = false;
    // Frames advance every tick when the divisor in stats[23] is below 2, otherwise only when
    // world.stat[0] is a multiple of it; a divisor of 3 advances every third tick.
    if (stats[7] >= 0 && frames != null && (stats[23] < 2 || world.stat[0] % stats[23] == 0)) {
      int overlayLength = 0;
      int length = frames[stats[7]].length;
      if (overlayFrames != null) {
        overlayLength = overlayFrames.length;
      }
      if (stats[27] + 1 < overlayLength) {
        stats[27]++;
      } else {
        stats[27] = 0;
      }
      // cycleDone marks the tick on which the main row wraps to frame 0; most states wait for it
      // before switching.
      if (stats[6] + 1 < length) {
        stats[6]++;
      } else {
        stats[6] = 0;
        cycleDone = true;
      }
      world.dirtyFlags |= 1;
      animated = true;
    }
    switch (stats[10]) {
      // Idle: the countdown runs every tick, and at the end of a cycle the unit either waits in
      // state 8 or, for positive types, asks runState for the next action.
      case 0:
        if (stats[4] > 0) {
          stats[4]--;
        }
        if (!cycleDone) {
          break;
        }
        if (stats[4] > 0) {
          setState(stats[9], 8);
          break;
        }
        if (type > 0) {
          runState(type);
        }
        break;
      // Walking: picks the facing, steps by stats[14] pixels, handles blocking and movement, then
      // lets hostile types pick an attack.
      case 1: {
        if (frames != null) {
          byte[] dirs = {0, 0, 0, 0};
          short[] pos = new short[2];
          if (type != 0) {
            if (path != null && path.size() != 0) {
              // Still lining up after pathfinding, so the unit aims at the centre of its own tile;
              // rows 4-7 are the walking rows for directions 0-3.
              if (following) {
                world.tileToScreen(stats[0], stats[1], pos);
                faceToward(dirs, pos[0], pos[1]);
                stats[9] = dirs[0];
                stats[7] = (byte) (dirs[0] + 4);
              } else {
                // Aims at the first waypoint once per leg; routed stops the facing from being
                // recomputed every tick.
                byte[] next = (byte[]) path.firstElement();
                world.tileToScreen(next[0], next[1], pos);
                if (!routed) {
                  faceToward(dirs, pos[0], pos[1]);
                  stats[9] = dirs[0];
                  stats[7] = (byte) (dirs[0] + 4);
                  routed = true;
                }
              }
            } else {
              world.tileToScreen(stats[2], stats[3], pos);
              if (!routed) {
                faceToward(dirs, pos[0], pos[1]);
                stats[9] = dirs[0];
                stats[7] = (byte) (dirs[0] + 4);
                routed = true;
              }
            }
            // Spends one tick of the walk budget that runState refilled.
            stats[19]--;
          }
          short nx = (short) (values[0] + GameScreen.DIR4[stats[9]][0] * stats[14]);
          short ny = (short) (values[1] + GameScreen.DIR4[stats[9]][1] * stats[14]);
          Unit blocker = world.findActorAt(nx, ny, packed >> 16 & 255, packed >> 24 & 255, this, true);
          // Type 15 may only step onto tiles that pass the same tile-code test as runState; an
          // invalid step sends it home and lets runState choose again.
          if (stats[13] == 15) {
            short[] tile = world.screenToTile(nx, ny, null, true);
            boolean valid = false;
            if (tile[0] >= 0 && tile[0] < world.mapCells[0].length - 1 && tile[1] >= 0 && tile[1] < world.mapCells.length - 1) {
              int tileValue = (world.mapCells[tile[1]][tile[0]] >> world.mapParams[1] & world.cellMasks[0]) * 2;
              if (tileValue < 2) {
                valid = true;
              }
              if (!valid) {
                if (world.tileData[tileValue - 1] == 15) {
                  valid = true;
                }
                if (world.tileData[tileValue - 1] != 0) {
                  valid = true;
                }
                for (int bit = 0; bit < 4; bit++) {
                  if ((world.tileData[tileValue - 1] >> bit & 1) == 0) {
                    valid = false;
                    break;
                  }
                }
              }
            }
            if (!valid) {
              stats[0] = stats[2] = stats[16];
              stats[1] = stats[3] = stats[17];
              world.tileToScreen(stats[0], stats[1], values);
              runState(type);
              return false;
            }
            if (blocker == null) {
              setState(stats[9] % 4, 0);
              return false;
            }
            blocker = null;
          }
          // Type 0 hitting an actor returns true when the actor has no frames or its trigger-4
          // script returns true, so the caller can handle the interaction.
          if (blocker != null && blocker != this) {
            if (type == 0) {
              if (blocker.frames == null) {
                return true;
              }
              if (blocker.update(4, 0)) {
                return true;
              }
            } else if (type > 0) {
              // Hostile units spend budget when blocked; without a path or with the budget gone
              // they drop the path, face the player and either re-plan through runState, attack
              // (state 3) or stand idle, per the randomInt(10) draws.
              stats[19]--;
              if (path.size() == 0 || path.size() != 0 && stats[19] < 0) {
                path.removeAllElements();
                faceToward(dirs, world.player.values[0], world.player.values[1]);
                switch (type) {
                  case 3:
                  case 7:
                    if (world.randomInt(10) >= 4) {
                      runState(type);
                      break;
                    }
                    setState(dirs[0], 3);
                    break;
                  default:
                    if (world.randomInt(10) >= 8) {
                      runState(type);
                      break;
                    }
                    if (world.randomInt(10) < 2) {
                      setState(dirs[0], 0);
                      break;
                    }
                    setState(dirs[0], 3);
                    break;
                }
              }
            }
            // Frameless blockers do not stop movement.
            if (blocker.frames == null) {
              blocker = null;
            }
          }
          if (blocker == null) {
            values[0] = nx;
            values[1] = ny;
            if (type > 0) {
              // stats[24] accumulates pixels walked since the last re-aim.
              stats[24] += stats[14];
            }
            short[] tile = world.screenToTile(values[0], values[1], null, true);
            stats[0] = (byte) tile[0];
            stats[1] = (byte) tile[1];
            if (following && path.size() != 0) {
              world.tileToScreen(stats[0], stats[1], pos);
              // Within one step of its tile centre the unit stops lining up and turns toward the
              // first waypoint.
              if (Math.abs(values[0] - pos[0]) <= stats[14] && Math.abs(values[1] - pos[1]) <= stats[14]) {
                following = false;
                stats[24] = 0;
                byte[] next = (byte[]) path.firstElement();
                world.tileToScreen(next[0], next[1], pos);
                faceToward(dirs, pos[0], pos[1]);
                stats[9] = dirs[0];
                stats[7] = (byte) (dirs[0] + 4);
              }
            }
            // After 24 pixels (six steps at speed 4) the next tick re-aims.
            if (stats[24] >= 24) {
              routed = false;
              stats[24] = 0;
            }
            // Types 1, 5 and 6 leave the switch with a plain break and also run the shared roll
            // below it; types 2, 3, 4, 7 and others skip it with break decide.
            decide: {
              switch (type) {
                case 1:
                  // With a randomInt(10) draw of 8 or more and speed above 4, type 1 may start a
                  // skill windup: skill 3 within a 50 by 30 pixel box when bit 3 of values[14] is
                  // set, or skill 0 or 1 within a 10 by 55 cross, with bit 0 gating skill 0.
                  if (world.randomInt(10) >= 8) {
                    faceToward(dirs, world.player.values[0], world.player.values[1]);
                    if (world.randomInt(10) > 6) {
                      if (stats[14] > 4) {
                        if ((Math.abs(world.player.values[0] - values[0]) < 50
                            && Math.abs(world.player.values[1] - values[1]) < 30
                            || Math.abs(world.player.values[0] - values[0]) < 30
                            && Math.abs(world.player.values[1] - values[1]) < 50)
                            && (values[14] >> 3 & 1) == 1) {
                          stats[20] = 3;
                        } else {
                          if ((Math.abs(world.player.values[0] - values[0]) >= 10
                              || Math.abs(world.player.values[1] - values[1]) >= 55)
                              && (Math.abs(world.player.values[0] - values[0]) >= 55
                              || Math.abs(world.player.values[1] - values[1]) >= 10)) {
                            break;
                          }
                          if (world.randomInt(2) != 0 && (values[14] >> 0 & 1) == 1) {
                            stats[20] = 0;
                          } else {
                            stats[20] = 1;
                          }
                        }
                        // Adding 12 to the direction selects rows 12-15 for the windup, since
                        // setState keeps the given direction as the row for state 10.
                        setState(dirs[0] + 12, 10);
                      }
                      break;
                    }
                    // Otherwise, inside a narrow cross around the player, type 1 attacks (state 3)
                    // when it has no path, or sometimes switches to state 4.
                    if (Math.abs(world.player.values[0] - values[0]) < 9
                        && Math.abs(world.player.values[1] - values[1]) < 25
                        || Math.abs(world.player.values[0] - values[0]) < 25
                        && Math.abs(world.player.values[1] - values[1]) < 9) {
                      if (world.randomInt(10) >= 4 && path.size() == 0) {
                        faceToward(dirs, world.player.values[0], world.player.values[1]);
                        setState(dirs[0], 3);
                      } else {
                        if (world.randomInt(10) < 6 || path.size() != 0 || type == 2 || type == 4) {
                          break;
                        }
                        faceToward(dirs, world.player.values[0], world.player.values[1]);
                        setState(dirs[0], 4);
                      }
                    }
                    break;
                  }
                  // Reached on the draws that skip the skill roll: the same attack choice with a
                  // slightly wider 10 by 25 cross.
                  if (Math.abs(world.player.values[0] - values[0]) < 10 && Math.abs(world.player.values[1] - values[1]) < 25
                      || Math.abs(world.player.values[0] - values[0]) < 25
                      && Math.abs(world.player.values[1] - values[1]) < 10) {
                    if (world.randomInt(10) >= 3 && path.size() == 0) {
                      faceToward(dirs, world.player.values[0], world.player.values[1]);
                      setState(dirs[0], 3);
                    } else {
                      if (world.randomInt(10) < 6 || path.size() != 0 || type == 2 || type == 4) {
                        break;
                      }
                      faceToward(dirs, world.player.values[0], world.player.values[1]);
                      setState(dirs[0], 4);
                    }
                  }
                  break;
                case 2:
                case 4:
                  // Types 2 and 4 only attack when the player is inside the 10 by 25 cross and
                  // they have no path.
                  if ((Math.abs(world.player.values[0] - values[0]) < 10
                      && Math.abs(world.player.values[1] - values[1]) < 25
                      || Math.abs(world.player.values[0] - values[0]) < 25
                      && Math.abs(world.player.values[1] - values[1]) < 10)
                      && (world.randomInt(10) >= 3 && path.size() == 0)) {
                    faceToward(dirs, world.player.values[0], world.player.values[1]);
                    setState(dirs[0], 3);
                  }
                  break decide;
                case 3:
                  if (Math.abs(world.player.values[0] - values[0]) < 8 && Math.abs(world.player.values[1] - values[1]) < 60
                      || Math.abs(world.player.values[0] - values[0]) < 60
                      && Math.abs(world.player.values[1] - values[1]) < 8) {
                    faceToward(dirs, world.player.values[0], world.player.values[1]);
                    setState(dirs[0], 3);
                  }
                  break decide;
                case 5:
                case 6:
                  break;
                case 7:
                  if (Math.abs(world.player.values[0] - values[0]) < 8 && Math.abs(world.player.values[1] - values[1]) < 85
                      || Math.abs(world.player.values[0] - values[0]) < 85
                      && Math.abs(world.player.values[1] - values[1]) < 8) {
                    faceToward(dirs, world.player.values[0], world.player.values[1]);
                    setState(dirs[0], 3);
                  }
                  break decide;
                default:
                  break decide;
              }
              // Shared roll for types 1, 5 and 6: type 5 may wind up skill 5 or 7 in a 40 by 20
              // box and type 6 skill 6 in a 12 by 60 cross when its mask bit is set; otherwise the
              // unit attacks or blocks when close.
              if (world.randomInt(10) >= 8) {
                faceToward(dirs, world.player.values[0], world.player.values[1]);
                if (world.randomInt(10) > 7) {
                  switch (type) {
                    case 5:
                      if (Math.abs(world.player.values[0] - values[0]) < 40
                          && Math.abs(world.player.values[1] - values[1]) < 20
                          || Math.abs(world.player.values[0] - values[0]) < 20
                          && Math.abs(world.player.values[1] - values[1]) < 40) {
                        if (world.randomInt(2) != 0 && (values[14] >> 7 & 1) == 1) {
                          stats[20] = 7;
                        } else {
                          stats[20] = 5;
                        }
                        setState(dirs[0] + 12, 10);
                      }
                      break;
                    case 6:
                      if ((Math.abs(world.player.values[0] - values[0]) < 12
                          && Math.abs(world.player.values[1] - values[1]) < 60
                          || Math.abs(world.player.values[0] - values[0]) < 60
                          && Math.abs(world.player.values[1] - values[1]) < 12)
                          && (values[14] >> 6 & 1) == 1) {
                        stats[20] = 6;
                        setState(dirs[0] + 12, 10);
                      }
                      break;
                    default:
                      break;
                  }
                } else if (Math.abs(world.player.values[0] - values[0]) + Math.abs(world.player.values[1] - values[1]) < 35
                    && world.randomInt(10) >= 4 && path.size() == 0) {
                  faceToward(dirs, world.player.values[0], world.player.values[1]);
                  setState(dirs[0], 3);
                }
              } else if (Math.abs(world.player.values[0] - values[0]) < 10 && Math.abs(world.player.values[1] - values[1]) < 35
                  || Math.abs(world.player.values[0] - values[0]) < 35 && Math.abs(world.player.values[1] - values[1]) < 10) {
                if (world.randomInt(10) >= 4 && path.size() == 0) {
                  faceToward(dirs, world.player.values[0], world.player.values[1]);
                  setState(dirs[0], 3);
                } else if (world.randomInt(10) >= 7 && path.size() == 0 && type != 2 && type != 4) {
                  faceToward(dirs, world.player.values[0], world.player.values[1]);
                  setState(dirs[0], 4);
                }
              }
            }
            // Consumes the first waypoint on ticks where routed is false, so the next aim goes at
            // the following cell.
            if (path.size() != 0 && !routed) {
              path.removeElementAt(0);
            }
            if (type == 0) {
              world.centerView(values[0], values[1], false, false);
            }
            world.dirtyFlags |= 2;
          } else if (type != 0) {
            path.removeAllElements();
            stats[19] -= 2;
            if (blocker != world.player) {
              setState(stats[9] % 4, 0);
            }
          }
        }
        // At the end of a walk cycle a hostile unit asks runState for a new action once its budget
        // is spent or once it is inside engage range with no path left.
        int dist = Math.abs(stats[0] - world.player.stats[0]) + Math.abs(stats[1] - world.player.stats[1]);
        if (cycleDone && type != 0 && (stats[19] <= 0 || dist < stats[15] && path.size() == 0)) {
          runState(type);
        }
        break;
      }
      case 2:
      case 4:
        // Type 0 blocking (state 4): frame 1 is held while blockTime is positive and no hit has
        // been blocked; when blockTime runs out the block ends and the unit goes idle.
        if (stats[13] == 0 && stats[10] == 4) {
          if (world.blockTime > 0) {
            if (!world.blockHit) {
              stats[6] = 1;
            }
          } else {
            stats[25] = 0;
            stats[6] = 0;
            cycleDone = true;
            setState(stats[9] % 4, 0);
          }
        }
        showBar = true;
        world.dirtyFlags |= 2;
        // Every fourth tick the divisor drops to 1, so knockback and block animations run at full
        // rate.
        if (world.stat[0] % 4 == 0) {
          stats[23] = 1;
        }
        if (frames != null) {
          // Slides along the facing by stats[25] pixels per tick; hits store negative values
          // there, so the slide runs against the facing the hit set.
          short nx = (short) (values[0] + GameScreen.DIR4[stats[9] % 4][0] * stats[25]);
          short ny = (short) (values[1] + GameScreen.DIR4[stats[9] % 4][1] * stats[25]);
          if (world.findActorAt(nx, ny, packed >> 16 & 255, packed >> 24 & 255, this, true) == null) {
            values[0] = nx;
            values[1] = ny;
            if (type == 0) {
              world.centerView(values[0], values[1], false, false);
            }
          }
        }
        if (!cycleDone) {
          break;
        }
        // End of the reaction cycle: knockback, divisor and marker are reset and the unit picks
        // its reaction.
        world.blockHit = false;
        stats[25] = 0;
        stats[23] = (byte) (packed & 15);
        if (stats[12] == 2) {
          stats[23] = (byte) ((packed & 15) * 3 / 4);
        }
        marked = false;
        if (world.randomInt(10) >= 4 + world.randomInt(type) && type > 0 && type != 2 && type != 4) {
          setState(stats[9] % 4, 4);
          break;
        }
        if (world.randomInt(10) <= 6 && type > 0 && type != 3 && type != 7) {
          // Below 20 percent of values[11] (under 100 of 500) and without pairing role 1, a unit
          // may seek another unit instead of approaching the player.
          if (stats[22] != 1 && values[15] < values[11] * 20 / 100 && world.randomInt(10) <= 4) {
            if (type > 0 && type != 2 && type != 4) {
              seekEnemy();
            }
            break;
          }
          moveNearPlayer();
          break;
        }
        if (world.randomInt(10) <= 7 && type > 0 && (type == 3 || type == 7)) {
          moveAdjacent(type, true);
          break;
        }
        setState(stats[9] % 4, 0);
        break;
      // Attacking: ranged types fire at the end of the cycle, melee types test their weapon box
      // against every npc on each frame that passes the windup check.
      case 3: {
        boolean windup = false;
        switch (type) {
          case 1:
          case 2:
          case 4:
          case 5:
          case 6:
            // Types 1, 2, 4, 5 and 6 skip frame 1, and frame 0 is skipped below for all but types
            // 3 and 7, so their hits only land from frame 2.
            if (stats[6] < 2) {
              windup = true;
            }
            break;
          default:
            break;
        }
        if (windup && stats[6] != 0) {
          break;
        }
        if (stats[6] > 0 || stats[13] == 7 || stats[13] == 3) {
          switch (stats[13]) {
            case 3: {
              if (!cycleDone) {
                break;
              }
              // Damage is (3 times level + 20 times values[9] - 20) / 7, reduced by a percentage
              // from the target's defence; level 10 with values[9]=27 gives 78, and against
              // values[10]=20, values[5]=30 the reduction is 43 percent, leaving 44.
              int damage = (stats[5] * 3 + values[9] * 20 - 20) / 7
                  * (100 - (world.player.values[10] * 2 + world.player.values[5] * 2 / (stats[5] + 8))) / 100;
              world.spawnMissile(values[0], values[1], 1, stats[9] % 4, 19, stats[26], damage);
              break;
            }
            case 7: {
              if (!cycleDone) {
                break;
              }
              int damage = (stats[5] * 3 + values[9] * 20 - 20) / 7
                  * (100 - (world.player.values[10] * 2 + world.player.values[5] * 2 / (stats[5] + 8))) / 100;
              world.spawnMissile(values[0], values[1], 1, stats[9] % 4, 19, stats[26], damage);
              // Type 7 fires a second missile 5 pixels further along its facing.
              world.spawnMissile(values[0] + GameScreen.DIR4[stats[9] % 4][0] * 5, values[1] + GameScreen.DIR4[stats[9] % 4][1] * 5, 1,
                  stats[9] % 4, 19, stats[26], damage);
              break;
            }
            default: {
              short[] box = {0, 0, 0, 0};
              // A frame entry with its top bit set is an index into the shared frame table; the
              // entry's length then decides which part of the frame computeBounds measures.
              int[] frame = new int[]{frames[stats[7]][stats[6]]};
              // a set high bit refers to a shared frame table entry
              if (frame[0] >> 31 != 0) {
                frame = world.game.frameTable[frame[0] & 0x7fffffff];
              }
              switch (type) {
                case 0: {
                  switch (world.comboStep) {
                    case 0:
                    case 1:
                      if (world.swordMode) {
                        world.game.computeBounds(values[0], values[1], frames[stats[7]][stats[6]], box, frame.length - 1);
                        break;
                      }
                      world.game.computeBounds(values[0], values[1], frames[stats[7]][stats[6]], box, 1);
                      break;
                    case 2:
                      if (stats[9] % 4 != 3) {
                        world.game.computeBounds(values[0], values[1], frames[stats[7]][stats[6]], box, frame.length - 1);
                        break;
                      }
                      if (world.swordMode) {
                        world.game.computeBounds(values[0], values[1], frames[stats[7]][stats[6]], box, frame.length - 1);
                        break;
                      }
                      world.game.computeBounds(values[0], values[1], frames[stats[7]][stats[6]], box, 0);
                      break;
                    default:
                      break;
                  }
                  // Type 0 boxes are widened by a few pixels when facing directions 2 or 0.
                  if (stats[9] % 4 == 2) {
                    box[1] -= 2;
                    box[3] += 2;
                  }
                  if (stats[9] % 4 == 0) {
                    box[2] += 4;
                    box[3] += 5;
                  }
                  break;
                }
                case 1: {
                  // Type 1 measures the last part for directions 0 and 1, the first part for
                  // direction 2 or outside frames 7 and 8, and the second-to-last part otherwise.
                  int part = stats[9] % 4 < 2 ? frame.length - 1
                      : stats[9] % 4 == 2 || stats[6] != 7 && stats[6] != 8 ? 0
                      : frame.length - 2;
                  world.game.computeBounds(values[0], values[1], frames[stats[7]][stats[6]], box, part);
                  if (stats[9] % 4 == 2) {
                    box[1] -= 4;
                    box[3] -= 4;
                    break;
                  }
                  if (stats[9] % 4 == 0) {
                    box[3] += 10;
                    break;
                  }
                  if (stats[9] % 4 == 1) {
                    box[0] += 3;
                    box[2] += 3;
                    break;
                  }
                  box[0] -= 3;
                  box[2] -= 3;
                  break;
                }
                case 2:
                case 4: {
                  int part = frame.length - 1;
                  world.game.computeBounds(values[0], values[1], frames[stats[7]][stats[6]], box, part);
                  if (stats[9] % 4 == 2) {
                    box[1] -= 4;
                    box[3] -= 4;
                    break;
                  }
                  if (stats[9] % 4 == 0) {
                    box[3] += 10;
                    break;
                  }
                  if (stats[9] % 4 == 1) {
                    box[0] += 3;
                    box[2] += 3;
                    break;
                  }
                  box[0] -= 3;
                  box[2] -= 3;
                  break;
                }
                case 5:
                case 6: {
                  int part;
                  // Types 5 and 6 pick the part from the frame entry's length, treating lengths 7
                  // and 6 specially.
                  if (stats[9] % 4 < 2) {
                    part = frame.length - (frame.length == 7 ? 1 : 3);
                  } else if (stats[9] % 4 == 2) {
                    part = frame.length == 7 ? 1 : frame.length == 6 ? frame.length - 1 : 0;
                  } else {
                    part = frame.length == 7 ? frame.length - 1 : 0;
                  }
                  world.game.computeBounds(values[0], values[1], frames[stats[7]][stats[6]], box, part);
                  break;
                }
                default:
                  break;
              }
              boolean soundPlayed = false;
              for (int i = 0; i < world.npcs.size(); i++) {
                Unit victim = (Unit) world.npcs.elementAt(i);
                // Hits only land on active, non-neutral units of the other hostility that overlap
                // the box; a sound plays at most once per swing.
                if (!victim.isIdle(true) && isHostile() != victim.isHostile() && victim.collides(box)) {
                  byte back = (byte) (stats[9] % 4 + 2 > 3 ? stats[9] % 4 - 2 : stats[9] % 4 + 2);
                  // A victim blocking (state 4) while facing the attacker, with blockTime below 4,
                  // is only pushed back and the hit is marked as blocked.
                  if (victim.stats[10] == 4 && back == victim.stats[9] % 4 && world.blockTime < 4) {
                    // blocked from the front
                    victim.stats[25] = -2;
                    world.blockHit = true;
                    if (!soundPlayed) {
                      soundPlayed = true;
                      world.playSound(1, 1);
                    }
                  } else {
                    if (!soundPlayed) {
                      soundPlayed = true;
                      world.playSound(world.swordMode ? 5 : 0, 1);
                    }
                    world.blockTime = 0;
                    // The victim is stunned in knockback state 2 for one tick less than the
                    // attacker's row length, facing back toward the attacker, with a marker
                    // jittered by world.stat[0] % 6.
                    victim.stats[4] = (byte) (frames[stats[7]].length - 1);
                    victim.setState(back, 2);
                    victim.marked = true;
                    victim.markerFrame = 0;
                    victim.markerX = (short) (victim.values[0] - 3 + world.stat[0] % 6);
                    victim.markerY = (short) (victim.values[1] - 12 + world.stat[0] % 6);
                    if (type == 0) {
                      victim.showBar = true;
                      // Hits from type 0 push harder on the third combo step and start or continue
                      // the combo; the player hit by others gets the strongest push and a short
                      // stun.
                      if (world.comboStep == 2) {
                        victim.stats[25] = -3;
                      } else {
                        victim.stats[25] = -1;
                      }
                      world.player.comboActive = true;
                    } else {
                      victim.stats[25] = -2;
                      if (victim == world.player) {
                        victim.stats[4] = 1;
                        victim.stats[25] = -3;
                        world.dirtyFlags |= 4;
                      }
                    }
                    int damage = (stats[5] * 3 + values[9] * 20 - 20) / 7
                        * (100 - (victim.values[10] * 2 + victim.values[5] * 2 / (stats[5] + 8))) / 100;
                    int scale = 10;
                    // Type 0 damage is scaled by combo step: steps 0, 1 and 2 give times 1, 1.5
                    // and 2, so 44 becomes 66 on step 1; every hit deals at least 1.
                    if (stats[13] == 0) {
                      switch (world.comboStep) {
                        case 1:
                          scale = 15;
                          break;
                        case 2:
                          scale = 20;
                          break;
                        default:
                          break;
                      }
                    }
                    int total;
                    if ((total = damage * scale / 10) <= 1) {
                      total = 1;
                    }
                    victim.values[15] -= (short) total;
                    // The pool stops at zero; typed victims may drop an item and, when the
                    // attacker has no map script, run their trigger 2 script before entering the
                    // dying state.
                    if (victim.values[15] <= 0) {
                      victim.values[15] = 0;
                      if (victim.stats[13] > 0) {
                        dropItem(victim.values[0], victim.values[1], victim);
                        if (stats[8] <= 0) {
                          victim.update(2, 0);
                        }
                      }
                      victim.marked = false;
                      victim.setState(stats[9] % 4, 9);
                    }
                  }
                }
              }
              // Records the combo time and advances the combo step once per swing up to 2; after
              // step 2 the next swing wraps back to 0.
              if (stats[13] == 0 && world.player.comboActive && !fired) {
                world.comboTime = System.currentTimeMillis();
                if (world.comboStep < 2 && !fired) {
                  world.comboStep++;
                  fired = true;
                  break;
                }
                world.comboStep = 0;
              }
              break;
            }
          }
        }
        world.dirtyFlags |= 2;
        if (!cycleDone) {
          break;
        }
        // After the cycle, hostile units approach, back off or go idle by draw, and type 0 returns
        // to idle through runState.
        if (world.randomInt(10) <= 3 && type > 0 && type != 3 && type != 7) {
          moveNearPlayer();
          break;
        }
        if (world.randomInt(10) <= 5 && (type == 3 || type == 7)) {
          moveAdjacent(type, true);
          break;
        }
        if (type > 0) {
          setState(stats[9] % 4, 0);
          break;
        }
        runState(type);
        break;
      }
      // Skill release at the end of the cycle: stats[20] selects the pattern and stats[26] raises
      // the damage, so pattern 0 with values[9]=27 and stats[26]=3 deals 67.
      case 5: {
        if (!cycleDone) {
          break;
        }
        if (type == 0) {
          stats[23] = (byte) (packed & 15);
        }
        switch (stats[20]) {
          case 0:
            world.spawnMissile(values[0], values[1], 0, stats[9] % 4, 10, stats[26], values[9] + 10 + (stats[26] - 1) * 15);
            break;
          case 1:
            world.spawnMissile(values[0] + GameScreen.DIR4[stats[9] % 4][0] * 36, values[1] + GameScreen.DIR4[stats[9] % 4][1] * 36, 0,
                stats[9] % 4, 11, stats[26], values[9] + 50 + (stats[26] - 1) * 25);
            world.spawnMissile(values[0] + GameScreen.DIR4[stats[9] % 4][0] * 60, values[1] + GameScreen.DIR4[stats[9] % 4][1] * 60, 0,
                stats[9] % 4, 11, stats[26], values[9] + 50 + (stats[26] - 1) * 25);
            break;
          case 2:
            world.spawnMissile(values[0], values[1], 0, stats[9] % 4, 12, stats[26], values[9] + 100 + (stats[26] - 1) * 30);
            break;
          case 3:
            // Pattern 3 fires one missile in each of the direction ids 0-7.
            for (int i = 0; i < 8; i++) {
              world.spawnMissile(values[0], values[1], 0, i, 13, stats[26], values[9] + 160 + (stats[26] - 1) * 40);
            }
            break;
          case 4:
            world.spawnMissile(values[0], values[1], 0, 0, 14, stats[26], values[9] + 260 + (stats[26] - 1) * 50);
            break;
          case 5:
            // Pattern 5 fires three missiles with ids facing*3 to facing*3+2.
            world.spawnMissile(values[0], values[1], 0, stats[9] % 4 * 3, 15, stats[26],
                values[9] + 120 + (stats[26] - 1) * 30);
            world.spawnMissile(values[0], values[1], 0, stats[9] % 4 * 3 + 1, 15, stats[26],
                values[9] + 120 + (stats[26] - 1) * 30);
            world.spawnMissile(values[0], values[1], 0, stats[9] % 4 * 3 + 2, 15, stats[26],
                values[9] + 120 + (stats[26] - 1) * 30);
            break;
          case 6:
            world.spawnMissile(values[0], values[1], 0, stats[9] % 4, 16, stats[26], values[9] + 180 + (stats[26] - 1) * 40);
            break;
          case 7:
            world.spawnMissile(values[0], values[1], 0, 0, 17, stats[26], values[9] + 260 + (stats[26] - 1) * 30);
            break;
          case 8:
            // Pattern 8 fires one missile at the position of every hostile npc.
            for (int i = 0; i < world.npcs.size(); i++) {
              Unit other = (Unit) world.npcs.elementAt(i);
              if (other.isHostile() != 0) {
                world.spawnMissile(other.values[0], other.values[1], 0, 0, 18, stats[26], values[9] + 320 + (stats[26] - 1) * 40);
              }
            }
            break;
          default:
            break;
        }
        runState(type);
        break;
      }
      // Path state: rebuilds a path from the current tile to stats[2] and stats[3], treating every
      // other npc's tile as an obstacle, then walks it or lets runState choose again when no path
      // exists.
      case 6: {
        stats[19] = 12;
        stats[14] = (byte) (packed >> 10 & 63);
        if (world.game.currentMap > 10 && world.game.currentMap < 14) {
          stats[14]++;
        }
        stats[23] = (byte) (packed & 15);
        // Speed, divisor and budget are reset to their full values before each path search.
        path = new Vector();
        Vector obstacles = new Vector();
        for (int i = 0; i < world.npcs.size(); i++) {
          Unit other = (Unit) world.npcs.elementAt(i);
          if (other != this) {
            byte[] cell = new byte[2];
            cell[0] = other.stats[0];
            cell[1] = other.stats[1];
            obstacles.addElement(cell);
          }
        }
        PathFinder finder = new PathFinder(this, obstacles, stats[0], stats[1], stats[2], stats[3], GameScreen.DIR4, world.mapCells);
        path = finder.path;
        if (path.size() == 0) {
          runState(type);
          break;
        }
        following = true;
        // The target becomes the last waypoint, so walking stops where the path actually ends.
        byte[] last = (byte[]) path.lastElement();
        stats[2] = last[0];
        stats[3] = last[1];
        setState(stats[9], 1);
        finder.dispose();
        break;
      }
      // After the partner-meeting animation the pairing role is cleared and the unit pathfinds to
      // the player.
      case 7:
        if (!cycleDone) {
          break;
        }
        stats[22] = 0;
        stats[2] = world.player.stats[0];
        stats[3] = world.player.stats[1];
        setState(stats[9] % 4, 6);
        break;
      // Waiting: counts stats[4] down each tick and then idles.
      case 8:
        if (stats[4] > 0) {
          stats[4]--;
          break;
        }
        setState(stats[9] % 4, 0);
        break;
      // Dying: a sound at frame 1 for types other than 2 and 4, then respawn when the row
      // finishes.
      case 9:
        if (stats[6] == 1 && stats[13] != 4 && stats[13] != 2) {
          world.playSound(4, 1);
        }
        world.dirtyFlags |= 2;
        if (cycleDone) {
          respawn();
        }
        break;
      // Skill windup: once the frame index reaches 7 the same patterns as state 5 fire, with 1 as
      // the third argument to spawnMissile, and runState picks the next action.
      case 10:
        if (stats[6] < 7) {
          break;
        }
        switch (stats[20]) {
          case 0:
            world.spawnMissile(values[0], values[1], 1, stats[9] % 4, 10, stats[26], values[9] + 10 + (stats[26] - 1) * 15);
            break;
          case 1:
            world.spawnMissile(values[0] + GameScreen.DIR4[stats[9] % 4][0] * 36, values[1] + GameScreen.DIR4[stats[9] % 4][1] * 36, 1, stats[9] % 4,
                11, stats[26], values[9] + 10 + (stats[26] - 1) * 15);
            world.spawnMissile(values[0] + GameScreen.DIR4[stats[9] % 4][0] * 60, values[1] + GameScreen.DIR4[stats[9] % 4][1] * 60, 1, stats[9] % 4,
                11, stats[26], values[9] + 10 + (stats[26] - 1) * 15);
            break;
          case 2:
            world.spawnMissile(values[0], values[1], 1, stats[9] % 4, 12, stats[26], values[9] + 100 + (stats[26] - 1) * 30);
            break;
          case 3:
            for (int i = 0; i < 8; i++) {
              world.spawnMissile(values[0], values[1], 1, i, 13, stats[26], values[9] + 160 + (stats[26] - 1) * 40);
            }
            break;
          case 4:
            world.spawnMissile(values[0], values[1], 1, 0, 14, stats[26], values[9] + 260 + (stats[26] - 1) * 50);
            break;
          case 5:
            world.spawnMissile(values[0], values[1], 1, stats[9] % 4 * 3, 15, stats[26], values[9] + 120 + (stats[26] - 1) * 30);
            world.spawnMissile(values[0], values[1], 1, stats[9] % 4 * 3 + 1, 15, stats[26],
                values[9] + 120 + (stats[26] - 1) * 30);
            world.spawnMissile(values[0], values[1], 1, stats[9] % 4 * 3 + 2, 15, stats[26],
                values[9] + 120 + (stats[26] - 1) * 30);
            break;
          case 6:
            world.spawnMissile(values[0], values[1], 1, stats[9] % 4, 16, stats[26], values[9] + 180 + (stats[26] - 1) * 40);
            break;
          case 7:
            world.spawnMissile(values[0], values[1], 1, 0, 17, stats[26], values[9] + 260 + (stats[26] - 1) * 30);
            break;
          case 8:
            for (int i = 0; i < world.npcs.size(); i++) {
              Unit other = (Unit) world.npcs.elementAt(i);
              if (other.isHostile() != 0) {
                world.spawnMissile(other.values[0], other.values[1], 1, 0, 18, stats[26], values[9] + 120 + (stats[26] - 1) * 30);
              }
            }
            break;
          default:
            break;
        }
        runState(type);
        break;
      // After the stats[4] countdown and the current cycle, a draw may raise inventory slot 8 or
      // slot 9 by a small random amount, capped at 9 with a message when the cap is hit.
      case 11: {
        if (stats[4] > 0) {
          stats[4]--;
          break;
        }
        if (!cycleDone) {
          break;
        }
        if (world.randomInt(10) >= 8) {
          world.player.inventory[8][0] = 8;
          world.player.inventory[8][1] += world.randomInt(3) + 1;
          if (world.player.inventory[8][1] > 9) {
            world.player.inventory[8][1] = 9;
            world.showMessage("\u8be5\u7269\u54c1\u5df2\u8fbe\u4e0a\u9650");
          }
          world.showMessage("\u5f97\u5230\u94c1\u77ff\u77f3");
        } else if (world.randomInt(10) == 7) {
          world.player.inventory[9][0] = 9;
          world.player.inventory[9][1] += world.randomInt(2) + 1;
          if (world.player.inventory[9][1] > 9) {
            world.player.inventory[9][1] = 9;
            world.showMessage("\u8be5\u7269\u54c1\u5df2\u8fbe\u4e0a\u9650");
          }
          world.showMessage("\u5f97\u5230\u94dc\u77ff\u77f3");
        }
        runState(type);
        break;
      }
      default:
        break;
    }
    // The onStep hook only runs for idle and walking states.
    if (stats[10] < 2) {
      onStep(key, animated);
    }
    // values[2] counts down once per tick; reaching zero runs the trigger 8 script and returns its
    // result.
    if (values[2] > 0) {
      values[2]--;
      if (values[2] <= 0) {
        return update(8, 0);
      }
    }
    return false;
  }

  /**
   * Writes values and then stats; load must read them in the same order.
   */
  final void save(DataOutputStream stream) throws Exception {
    GameCanvas.writeArray(stream, values, 2);
    stream.write(stats);
  }

  /**
   * Stores facing and state, restarts the animation at frame 0 and picks the row; frameless units
   * always get row -1.
   */
  final void setState(int dir, int state) {
    stats[9] = (byte) dir;
    stats[10] = (byte) state;
    if (frames == null) {
      stats[7] = -1;
      return;
    }
    stats[7] = (byte) dir;
    stats[6] = 0;
    // States 6, 7, 8 and 10 keep the direction itself as the row, which is why state 10 is entered
    // with direction plus 12.
    if (stats[10] >= 6 && stats[10] != 9) {
      if (stats[10] != 11) {
        return;
      }
    }
    int row;
    switch (packed >> 4 & 63) {
      default:
        // Dying uses row 20 for most types and row 17 for types 2 and 4.
        if (stats[10] == 9) {
          if (((packed >> 4 & 63) != 4 && ((packed >> 4 & 63) != 2))) {
            stats[7] = (byte) (stats[10] * 2 + 2);
          } else {
            stats[7] = (byte) (stats[10] * 2 - 1);
          }
          return;
        }
        // Other states use four rows per state, so state 3 facing 2 gives row 14.
        row = stats[10] * 4 + stats[9];
        break;
      case 15:
        row = stats[10] * 4 + stats[9];
        break;
      case 12:
      case 14:
      case 16:
        row = dir;
        break;
      // Type 0 has separate layouts with and without sword mode: dying is row 48 or 52, state 4
      // uses rows 24 + facing, and state 11 in sword mode uses rows 48 + facing.
      case 0:
        if (!world.swordMode) {
          if (stats[10] == 9) {
            stats[7] = (byte) (stats[10] * 5 + 3);
          } else if (stats[10] == 4) {
            stats[7] = (byte) (stats[10] * 6 + stats[9]);
          } else {
            stats[7] = (byte) (stats[10] * 4 + stats[9]);
          }
          return;
        }
        if (stats[10] == 9) {
          stats[7] = (byte) (stats[10] * 5 + 7);
        } else if (stats[10] == 4) {
          stats[7] = (byte) (stats[10] * 6 + stats[9]);
        } else if (stats[10] == 11) {
          stats[7] = (byte) (stats[10] * 4 + stats[9] + 4);
        } else {
          stats[7] = (byte) (stats[10] * 4 + stats[9]);
        }
        return;
    }
    stats[7] = (byte) row;
  }

  /**
   * Places the unit on its start tile, which is also its first target, converts it to screen
   * position and records the script index; animated units also take packed and frames, and
   * non-zero types load their table figures.
   */
  final void init(int tileX, int tileY, int[][] frameData, int packedInfo, int scriptIndex) {
    stats[0] = stats[2] = (byte) tileX;
    stats[1] = stats[3] = (byte) tileY;
    onScreen = false;
    overlayFrames = null;
    world.tileToScreen(stats[2], stats[3], values);
    stats[8] = (byte) scriptIndex;
    stats[7] = -1;
    if (frameData != null) {
      packed = packedInfo;
      frames = frameData;
      int type;
      if ((type = packed >> 4 & 63) != 0) {
        loadStats(type);
      }
      stats[14] = (byte) (packed >> 10 & 63);
      // stats[13] is tested here before the next line sets it to the type, and a match adds one to
      // the speed in sword mode.
      if ((world.swordMode) && (stats[13] == 0)) {
        stats[14] = (byte) ((packed >> 10 & 63) + 1);
      }
      stats[13] = (byte) type;
      stats[23] = (byte) (packed & 15);
    }
    // Clears the trigger-8 timer so a new unit does not fire it on its first tick.
    values[2] = 0;
  }

  /**
   * Sets the level, or derives it from baseLevel with a random spread when level is not positive,
   * then recomputes all combat figures and resets the unit to full pools at its current tile.
   */
  final void setLevel(int level, int baseLevel, int bonus) {
    stats[5] = (byte) level;
    if (stats[5] <= 0) {
      stats[5] = (byte) baseLevel;
      if (bonus != 0) {
        stats[5] = (byte) (stats[5] + world.randomInt(5) - 2);
      }
      // A random spread below zero is raised to 1 before the bonus is added.
      if (stats[5] < 0) {
        stats[5] = 1;
      }
      if (bonus >= 1) {
        stats[5] = (byte) (stats[5] + bonus);
      }
    }
    if (stats[13] != 0) {
      // Typed units are capped at level 75 and gain their table value times level over 17 on top
      // of it; a base of 20 at level 34 becomes 60.
      if (stats[5] > 75) {
        stats[5] = 75;
      }
      byte type = stats[13];
      values[4] = (short) GameCanvas.getPackedValue(world.unitStats, type, 1, 0, null, false);
      values[5] = (short) GameCanvas.getPackedValue(world.unitStats, type, 2, 0, null, false);
      values[6] = (short) GameCanvas.getPackedValue(world.unitStats, type, 3, 0, null, false);
      values[7] = (short) GameCanvas.getPackedValue(world.unitStats, type, 4, 0, null, false);
      stats[15] = (byte) GameCanvas.getPackedValue(world.unitStats, type, 5, 0, null, false);
      values[4] = (short) (values[4] + (short) GameCanvas.getPackedValue(world.unitStats, type, 1, 0, null, false) * stats[5] / 17);
      values[5] = (short) (values[5] + (short) GameCanvas.getPackedValue(world.unitStats, type, 2, 0, null, false) * stats[5] / 17);
      values[6] = (short) (values[6] + (short) GameCanvas.getPackedValue(world.unitStats, type, 3, 0, null, false) * stats[5] / 17);
      values[7] = (short) (values[7] + (short) GameCanvas.getPackedValue(world.unitStats, type, 4, 0, null, false) * stats[5] / 17);
      // Units with a map script get 25 percent more, so 60 becomes 75.
      if (stats[8] > 0) {
        values[4] += values[4] * 25 / 100;
        values[5] += values[5] * 25 / 100;
        values[6] += values[6] * 25 / 100;
        values[7] += values[7] * 25 / 100;
      }
    }
    // Same derivation as loadStats, so a level change also refills the pools and resets home,
    // pairing and skill choice.
    values[9] = (short) (values[6] / 10 + values[4] + values[7] / 5);
    values[10] = (short) (values[6] / 2 + values[7] / 5);
    values[11] = (short) (values[6] * 10);
    values[12] = (short) (values[7] * 6);
    values[13] = 0;
    values[15] = values[11];
    values[16] = values[12];
    stats[14] = (byte) (packed >> 10 & 63);
    stats[16] = stats[0];
    stats[17] = stats[1];
    stats[22] = 0;
    following = false;
    showBar = false;
    marked = false;
    stats[23] = (byte) (packed & 15);
    stats[20] = -1;
  }
}
