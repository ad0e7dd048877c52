/*
 * Holds the player's own state on top of Unit: money, equipment, an experience array, two
 * attributes, 35 inventory rows of {item id, count}, and two quick item and skill slots. onStep
 * turns one key code per call into turning, walking, attacks, quick-item use, blocking or skills.
 * addExp and applyAttribute raise levels and attributes, and updateInventory adjusts or drops
 * items. respawn puts the player back on or beside its home tile with some losses, and reset
 * restores starting values. Many of these changes also set bits in world.dirtyFlags.
 */
package jdev;

public final class Player2 extends Unit {

    protected int money;
    /**
     * Every entry starts at -1, both here and in reset.
     */
    protected byte[] equipment;
    /**
     * [0] is current progress and [2] the amount it must exceed to level up; [1] is only ever
     * zeroed in this class.
     */
    protected int[] experience;
    protected byte[] counters;
    protected short[] attributes;
    /**
     * Hold item ids; a slot becomes -1 once its stack runs out.
     */
    protected byte[] itemSlots;
    /**
     * Rows are {item id, count}; updateInventory only changes rows already holding the id and
     * never fills an empty one.
     */
    protected byte[][] inventory;
    protected byte[] skillSlots;
    private GameCanvas panel;
    protected boolean comboActive;

    public Player2(GameScreen gamescreen) {
        super(gamescreen, 0, 0);
        // Attributes start at zero here; reset is what sets them to 100 and fills the starting
        // inventory.
        experience = new int[]{
                0, 0, 900
        };
        attributes = new short[2];
        inventory = new byte[35][2];
        skillSlots = new byte[2];
        itemSlots = new byte[2];
        counters = new byte[5];
        comboActive = false;
        equipment = new byte[]{
                -1, -1, -1, -1, -1
        };
        money = 500;
        panel = gamescreen.game;
    }

    final void applyAttribute(int attr, int amount) {
        // Attributes 0 and 1 take the amount directly; 2 turns it into experience at 1000 per
        // point through world.player, so 3 gives 3000. Any attr value, known or not, sets
        // pointsAvailable.
        switch (attr) {

            case 0:
                attributes[0] += amount;
                break;

            case 1:
                attributes[1] += amount;
                break;

            case 2:
                world.player.addExp(amount * 1000);
                break;
        }

        world.pointsAvailable = true;

    }

    final void addExp(int amount) {
        // A zero or negative amount sets progress just past the threshold, which forces the
        // level-up below.
        if (amount > 0) {
            experience[0] += amount;
        } else {
            experience[0] = experience[2] + 1;
        }

        // level up
        int level = stats[5];
        // Progress is zeroed whenever it passes the threshold, so any excess is lost; this also
        // happens at level 75, where no level is gained.
        if (experience[0] > experience[2]) {
            experience[0] = 0;

            if (level < 75) {
                level++;
                // Threshold for the new level L is 200(L+1)^2 + 700(L+1); reaching level 2 gives
                // 200*9 + 700*3 = 3900.
                int nextLevelExp = 200 * (level + 1) * (level + 1) + 700 * (level + 1);

                // clamp on overflow
                if (nextLevelExp < 0) {
                    nextLevelExp = Integer.MAX_VALUE;
                }

                experience[2] = nextLevelExp;

                // Each level gives 5 to attributes[0], and even levels from 2 on also give 2 to
                // attributes[1].
                attributes[0] += 5;

                if (level > 1 && level % 2 == 0) {
                    attributes[1] += 2;
                }

                setLevel(level, 0, 0);

                world.dirtyFlags |= 4;

                world.pointsAvailable = true;

            }
        }
    }

    final boolean updateInventory(int itemId, int amount, boolean dropOnGround, int mode, int extra) {

        // With mode 1 this only asks whether a row with the id holds more than -amount, so amount
        // -2 needs a count of at least 3; any other mode adds amount to the first row holding the
        // id.
        if (!dropOnGround) {
            if (mode == 1) {
                for (int i = 0; i < inventory.length; i++) {
                    if (inventory[i][0] == itemId) {
                        if (inventory[i][1] > -amount) {
                            return true;
                        }
                    }
                }
                return false;
            }
            for (int j = 0; j < inventory.length; j++) {
                if (inventory[j][0] == itemId) {
                    inventory[j][1] += amount;
                    return true;
                }
            }
            return false;
        }

        // Ids below 43 go to world.droppedItems as {id, mode, extra}; higher ids go straight into
        // the inventory. Either way the result is false.
        if (itemId < 43) {
            short drop[] = new short[3];
            drop[0] = (short) itemId;
            drop[1] = (short) mode;
            drop[2] = (short) extra;
            world.droppedItems.addElement(drop);
        } else {
            updateInventory(itemId, amount, false, 0, extra);
        }
        return false;
    }

    // key released while walking: stand still, same direction
    final void release() {
        if (stats[10] == 1) {
            setState(stats[9], 0);
        }
    }

    final void respawn() {

        // Refills values[15] and values[16] to half of values[11] and values[12], so 120 gives 60.
        values[15] = (short) (values[11] >> 1);
        values[16] = (short) (values[12] >> 1);

        world.showMessage(panel.textTable[9]);

        boolean homeTaken = false;
        int j;
        // Checks whether any world object stands on the home tile held in stats[29] and stats[30].
        for (j = 0; j < world.objects.size(); j++) {
            Unit other = (Unit) world.objects.elementAt(j);
            if (other.stats[0] != stats[29] || other.stats[1] != stats[30]) {
                continue;
            }
            homeTaken = true;
            break;
        }

        // home tile is taken: try the neighbouring tiles
        if (homeTaken) {
            for (j = 0; j < GameScreen.DIR4.length; j++) {
                byte tileX = (byte) (stats[29] + GameScreen.DIR4[j][0]);
                byte tileY = (byte) (stats[30] + GameScreen.DIR4[j][1]);
                // tileToScreen writes the neighbour's screen position into values[0] and values[1]
                // even when that tile turns out occupied, so the fallback below recomputes it for
                // the home tile.
                world.tileToScreen(tileX, tileY, values);
                Unit occupant = world.findActorAt(values[0], values[1], packed >> 16 & 0xff,
                        packed >> 24 & 0xff, this, true);
                if (occupant == null && occupant != this) {
                    stats[0] = tileX;
                    stats[1] = tileY;
                    world.tileToScreen(stats[0], stats[1], values);
                    break;
                }
            }

        }

        // The home tile is used when it was free, or when all four neighbours were occupied and
        // the loop ended with j equal to DIR4.length.
        if (!homeTaken || j == GameScreen.DIR4.length) {
            world.tileToScreen(stats[29], stats[30], values);
            stats[0] = stats[29];
            stats[1] = stats[30];
        }

        // randomly lose some items
        for (j = 0; j < inventory.length; j++) {
            // Slot 12 and ids of 43 and above are never lost; a stack reduced to zero clears the
            // first quick slot holding its id.
            if (inventory[j][1] > 0 && world.randomInt(10) > 8 && j != 12 && inventory[j][0] < 43) {
                inventory[j][1]--;
                if (inventory[j][1] <= 0) {
                    if (itemSlots[0] == inventory[j][0]) {
                        itemSlots[0] = -1;
                    } else if (itemSlots[1] == inventory[j][0]) {
                        itemSlots[1] = -1;
                    }
                }
            }
        }

        // reduce exp by 2/3
        experience[0] = experience[0] / 3;

        setState(stats[9] % 4, 0);

        // The back buffer is invalidated both before and after refreshScreen, and 0x7f sets each
        // of the seven low bits of dirtyFlags.
        world.backBufferValid = false;

        world.centerView(values[0], values[1], false, false);
        world.game.refreshScreen();
        world.backBufferValid = false;
        world.dirtyFlags = 0x7f;

    }

    final void onStep(int key, boolean animated) {
        byte dir;

        // Key 0 means no key on this call: an animating player returns to state 0, the block
        // counter is cleared, and on every 25th count of world.stat[0] values[15] and values[16]
        // regenerate.
        if (key == 0) {
            if (animated) {
                if (stats[10] != 0) {
                    setState(stats[9], 0);
                }
            }

            world.blockTime = 0;

            if (world.stat[0] % 25 == 0) {
                // Regeneration is 1% of the cap plus 2, e.g. a cap of 350 gives 5, then clamped to
                // the cap.
                values[15] += values[11] / 100 + 2;
                values[16] += values[12] / 100 + 2;
                if (values[15] > values[11]) {
                    values[15] = values[11];
                }
                if (values[16] > values[12]) {
                    values[16] = values[12];
                }
            }

            return;
        }

        // While stats[10] is 8, every key except 0 is ignored.
        if (stats[10] == 8) {
            return;
        }

        dir = -1;
        // The negative codes -1 to -4 only pick a direction here; the turn or walk is applied
        // after the switch.
        switch (key) {

            case -1:
                dir = 2;
                break;

            case -2:
                dir = 0;
                break;

            case -3:
                dir = 3;
                break;

            case -4:
                dir = 1;
                break;

            case '5':
            case -5:
                stats[23] = (byte) (packed & 0xf);

                // A press more than 1200 ms after world.comboTime restarts the combo at the plain
                // attack state; a quicker one uses state facing + 4 * comboStep, so facing 1 at
                // step 2 gives 9. comboTime and comboStep are only cleared here, not advanced.
                long elapsed = System.currentTimeMillis() - world.comboTime;

                if (elapsed > 1200L) {
                    comboActive = false;
                    fired = false;
                    world.comboTime = 0L;
                    world.comboStep = 0;
                    setState(stats[9] % 4, 3);
                } else {
                    fired = false;
                    setState(stats[9] % 4 + (world.comboStep << 2), 3);
                }

                // nearby actors of another team react to the attack

                for (int j = 0; j < world.npcs.size(); j++) {
                    Unit monster = (Unit) world.npcs.elementAt(j);

                    // Skips itself, units on the same side, and any unit outside a cross of 9 by
                    // 25 around the player in either orientation, so dx 20, dy 5 is inside and dx
                    // 20, dy 10 is outside.
                    if (monster == this || isHostile() == monster.isHostile()
                            || (!(Math.abs(values[0] - monster.values[0]) < 9 && Math
                            .abs(values[1] - monster.values[1]) < 25))
                            && (!(Math.abs(values[0] - monster.values[0]) < 25 && Math
                            .abs(values[1] - monster.values[1]) < 9))) {
                        continue;
                    }

                    // The direction opposite the player's facing, (d + 2) mod 4: 0 gives 2 and 3
                    // gives 1.
                    byte opposite = (byte) ((stats[9] % 4) + 2 <= 3 ? (stats[9] % 4) + 2 : (stats[9] % 4) - 2);
                    // A unit not facing that opposite direction, or hit by randomInt(5) below 3,
                    // may turn toward the player and enter state 4 after a further random check;
                    // otherwise it enters state 4 keeping its facing. Units whose stats[13] is 2
                    // or 4 never change state here.
                    if (opposite != (monster.stats[9] % 4)
                            || (world.randomInt(5) < 3 || monster.stats[13] == 2 || monster.stats[13] == 4)) {
                        if (world.randomInt(10) >= 6 + world.randomInt(stats[13])
                                && monster.stats[13] != 2 && monster.stats[13] != 4) {
                            byte facing[] = {
                                    0, 0, 0, 0
                            };
                            monster.faceToward(facing, values[0], values[1]);
                            monster.setState(facing[0], 4);
                        }
                    } else if (monster.stats[13] != 2 && monster.stats[13] != 4) {
                        monster.setState(monster.stats[9] % 4, 4);
                    }
                }
                panel.resetInput();
                break;

            case '#':
                world.statValue(0, 6, true);
                panel.resetInput();
                break;

            case '6':
                world.statValue(0, 7, true);
                panel.resetInput();
                break;

            case '4':
                world.statValue(0, 8, true);
                panel.resetInput();
                break;

            case '1': // use the item in the first slot
                for (int slot = 0; slot < inventory.length; slot++) {
                    // Takes one from the first row holding the quick item, adds item fields 7 and
                    // 8 to values[15] and values[16], caps them, and empties the quick slot when
                    // the row runs out. If no row matches, nothing is used but flag 4 is still
                    // set.
                    if (inventory[slot][0] == itemSlots[0] && inventory[slot][1] > 0) {
                        inventory[slot][1]--;
                        values[15] += GameCanvas.getPackedValue(world.itemData,
                                inventory[slot][0], 7, 0, null, false);
                        values[16] += GameCanvas.getPackedValue(world.itemData,
                                inventory[slot][0], 8, 0, null, false);
                        if (values[15] > values[11]) {
                            values[15] = values[11];
                        }
                        if (values[16] > values[12]) {
                            values[16] = values[12];
                        }
                        if (inventory[slot][1] <= 0) {
                            itemSlots[0] = -1;
                        }
                        break;
                    }
                }
                panel.resetInput();
                world.dirtyFlags |= 4;
                break;

            case '3': // use the item in the second slot
                for (int slot = 0; slot < inventory.length; slot++) {
                    // Same as the first slot, using itemSlots[1].
                    if (inventory[slot][0] == itemSlots[1] && inventory[slot][1] > 0) {
                        inventory[slot][1]--;
                        values[15] += GameCanvas.getPackedValue(world.itemData,
                                inventory[slot][0], 7, 0, null, false);
                        values[16] += GameCanvas.getPackedValue(world.itemData,
                                inventory[slot][0], 8, 0, null, false);
                        if (values[15] > values[11]) {
                            values[15] = values[11];
                        }
                        if (values[16] > values[12]) {
                            values[16] = values[12];
                        }
                        if (inventory[slot][1] <= 0) {
                            itemSlots[1] = -1;
                        }
                        break;
                    }
                }
                panel.resetInput();
                world.dirtyFlags |= 4;
                break;

            case '*':
                stats[25] = 0;
                setState(stats[9] % 4, 4);
                // blockTime counts consecutive calls with this key, since a call with key 0 resets
                // it.
                world.blockTime++;
                break;

            case '7':
            case '9':

                world.activeSkill = skillSlots[key == '7' ? 0 : 1];
                // three bits per skill hold its level
                int bits = skillLevels >> (world.activeSkill * 3) & 7;
                int level = 0;
                // The bits for skill 2, for example, sit at positions 6 to 8. Pattern 0 means not
                // learned and ends the call; 1, 3 and 7 give levels 1 to 3, and any other pattern
                // leaves level 0.
                switch (bits) {

                    case 0:
                        panel.resetInput();
                        return;

                    case 1:
                        level = 1;
                        break;

                    case 3:
                        level = 2;
                        break;

                    case 7:
                        level = 3;
                        break;
                }

                boolean used = false;
                // Level and skill id are stored even when the cost cannot be paid.
                stats[26] = (byte) level;
                stats[20] = world.activeSkill;

                switch (world.activeSkill) {

                    case 0:
                        // Each skill spends values[16] and is refused when that would go below
                        // zero; skill 0 at level 2 costs 5 + 10 = 15 and starts state facing + 8.
                        if (values[16] - (5 + level * 5) >= 0) {
                            values[16] -= 5 + level * 5;
                            setState((stats[9] % 4) + 8, 5);
                            used = true;
                        }
                        break;

                    case 1:
                        if (values[16] - (5 + level * 15) >= 0) {
                            values[16] -= 5 + level * 15;
                            setState((stats[9] % 4) + 12, 5);
                            used = true;
                        }
                        break;

                    case 2:
                        if (values[16] - (10 + level * 10) >= 0) {
                            values[16] -= 10 + level * 10;
                            setState((stats[9] % 4) + 16, 5);
                            used = true;
                        }
                        break;

                    case 3:
                        if (values[16] - (5 + level * 2) >= 0) {
                            values[16] -= 5 + level * 2;
                            setState((stats[9] % 4) + 20, 5);
                            used = true;
                        }
                        break;

                    case 4:
                        // Here the cost falls with level: level 3 costs 10 - 6 = 4.
                        if (values[16] - (10 - level * 2) >= 0) {
                            values[16] -= 10 - level * 2;
                            setState((stats[9] % 4) + 24, 5);
                            used = true;
                        }

                        break;

                    case 5:
                        if (values[16] - (8 + level * 5) >= 0) {
                            values[16] -= 8 + level * 5;
                            // Skills 5 to 8 reuse the state offsets 8 to 20 of skills 0 to 3.
                            setState((stats[9] % 4) + 8, 5);
                            used = true;
                        }
                        break;

                    case 6:
                        if (values[16] - level * 10 >= 0) {
                            values[16] -= level * 10;
                            setState((stats[9] % 4) + 12, 5);
                            used = true;
                        }
                        break;

                    case 7:
                        if (values[16] - (12 + level * 15) >= 0) {
                            values[16] -= 12 + level * 15;
                            setState((stats[9] % 4) + 16, 5);
                            used = true;
                        }

                        break;

                    case 8:
                        if (values[16] - level * 12 >= 0) {
                            values[16] -= level * 12;
                            setState((stats[9] % 4) + 20, 5);
                            used = true;
                        }

                        break;
                }

                if (used) {
                    // stats[23], set from packed by an attack, is cleared once a skill is used.
                    stats[23] = 0;
                }

                world.dirtyFlags |= 4;
                panel.resetInput();
                break;

        }

        // A direction press first only turns the player, keeping the current state. A press toward
        // the facing direction then starts walking in state 1, unless already walking, and sets
        // stats[6] and dirty flag 1.
        if (dir >= 0) {
            if (stats[9] != dir) {
                setState(dir, stats[10]);
                return;
            }

            if (stats[10] != 1) {
                setState(dir, 1);
                stats[6] = 1;
                world.dirtyFlags |= 1;
            }
        }
    }

    final void reset() {
        // counters, inventory and itemSlots get fresh arrays, while skillSlots and equipment are
        // cleared in place.
        counters = new byte[5];
        inventory = new byte[35][2];
        itemSlots = new byte[2];

        // Items 0, 3 and 29 go into the rows of the same index, with counts 3, 2 and 1, and items
        // 0 and 3 fill the two quick slots.
        inventory[0][0] = 0;
        inventory[0][1] = 3;

        inventory[3][0] = 3;
        inventory[3][1] = 2;

        itemSlots[0] = 0;
        itemSlots[1] = 3;

        inventory[29][0] = 29;
        inventory[29][1] = 1;
        stats[13] = 0;

        skillSlots[0] = -1;
        skillSlots[1] = -1;

        for (int i = 0; i < equipment.length; i++) {
            equipment[i] = -1;
        }

        experience[0] = 0;
        experience[1] = 0;
        experience[2] = 900;
        attributes = new short[2];
        attributes[0] = 100;
        attributes[1] = 100;
        money = 500;
        // With skillLevels 0 every skill reads as not learned, so the skill keys do nothing until
        // one is set.
        skillLevels = 0;

        values[14] = 0;

        showBar = false;
        marked = false;

        world.swordMode = true;
        world.pointsAvailable = false;
        // Quest states are recreated with all 13 entries set to -1.
        world.questStates = new byte[13];
        for (int j = 0; j < world.questStates.length; j++) {
            world.questStates[j] = -1;
        }

        // values[4] to values[7] come from fields 1 to 4 of the unitStats entry for stats[13], set
        // to 0 above, and setLevel(1, 0, 0) runs only after them.
        values[4] = (short) GameCanvas.getPackedValue(world.unitStats, stats[13], 1, 0, null, false);
        values[5] = (short) GameCanvas.getPackedValue(world.unitStats, stats[13], 2, 0, null, false);
        values[6] = (short) GameCanvas.getPackedValue(world.unitStats, stats[13], 3, 0, null, false);
        values[7] = (short) GameCanvas.getPackedValue(world.unitStats, stats[13], 4, 0, null, false);

        setLevel(1, 0, 0);
    }

}
