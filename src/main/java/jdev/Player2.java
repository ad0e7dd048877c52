package jdev;

public final class Player2 extends Actor {

    protected int limit;
    protected byte[] keys;
    protected int[] experience;
    protected byte[] counters;
    protected short[] attributes;
    protected byte[] itemSlots;
    protected byte[][] inventory;
    protected byte[] equipSlots;
    private GameCanvas panel;
    protected boolean comboActive;

    public Player2(GameScreen gamescreen) {
        super(gamescreen, 0, 0);
        experience = (new int[]{
                0, 0, 900
        });
        attributes = new short[2];
        inventory = new byte[35][2];
        equipSlots = new byte[2];
        itemSlots = new byte[2];
        counters = new byte[5];
        comboActive = false;
        keys = new byte[]{
                -1, -1, -1, -1, -1
        };
        limit = 500;
        panel = gamescreen.game;
    }/// end of constructor

    final void applyAttribute(int attr, int amount) {
        switch (attr) {

            case 0:
                attributes[0] += amount;
                break;

            case 1:
                attributes[1] += amount;
                break;

            case 2:
                game.player.runState(amount * 1000);
                break;
        }

        game.dialogDone = true;

    }/// end of applyAttribute()

    final void runState(int amount) {
        if (amount > 0) {
            experience[0] += amount;
        } else {
            experience[0] = (short) (experience[2] + 1);
        }

        // level up
        int i = props[5];
        if (experience[0] > experience[2]) {
            experience[0] = 0;

            if (i < 75) {
                i++;
                int j = 200 * (i + 1) * (i + 1) + 700 * (i + 1);

                // clamp on overflow
                if (j < 0) {
                    j = 0x7fffffff;
                }

                experience[2] = j;

                attributes[0] += 5;

                if (i > 1 && i % 2 == 0) {
                    attributes[1] += 2;
                }

                setLevel(i, 0, 0);

                game.dirtyFlags |= 4;

                game.dialogDone = true;

            }
        }
    }

    final boolean updateInventory(int indx, int amount, boolean flag, int mode, int extra) {

        if (!flag) {
            if (mode == 1) {
                for (int i = 0; i < inventory.length; i++) {
                    if (inventory[i][0] == indx) {
                        if (inventory[i][1] > -amount) {
                            return true;
                        }
                    }
                }
                return false;
            }
            for (int j = 0; j < inventory.length; j++) {
                if (inventory[j][0] == indx) {
                    inventory[j][1] += amount;
                    return true;
                }
            }
            return false;
        }

        if (indx < 43) {
            short a[] = new short[3];
            a[0] = (short) indx;
            a[1] = (short) mode;
            a[2] = (short) extra;
            game.sprites.addElement(a);
        } else {
            inventory[indx][0] += (byte) amount;
        }
        return false;
    }/// end of updateInventory()

    final void respawn() {

        values[15] = (short) (values[11] >> 1);
        values[16] = (short) (values[12] >> 1);

        game.showMessage(panel.textTable[9]);

        boolean flag = false;
        int j;
        for (j = 0; j < game.objects.size(); j++) {
            Actor other = (Actor) game.objects.elementAt(j);
            if (other.props[0] != props[29] || other.props[1] != props[30]) {
                continue;
            }
            flag = true;
            break;
        }

        // home tile is taken: try the neighbouring tiles
        if (flag) {
            for (j = 0; j < GameScreen.DIR4.length; j++) {
                byte tileX = (byte) (props[29] + GameScreen.DIR4[j][0]);
                byte tileY = (byte) (props[30] + GameScreen.DIR4[j][1]);
                game.tileToScreen(tileX, tileY, values);
                Actor occupant = game.findActorAt(values[0], values[1], packed >> 16 & 0xff,
                        packed >> 24 & 0xff, this, true);
                if (occupant == null && occupant != this) {
                    props[0] = tileX;
                    props[1] = tileY;
                    game.tileToScreen(props[0], props[1], values);
                    break;
                }
            }

        }

        if (!flag) {
            game.tileToScreen(props[29], props[30], values);
            props[0] = props[29];
            props[1] = props[30];
        }

        // randomly lose some items
        for (j = 0; j < inventory.length; j++) {
            if (inventory[j][1] > 0 && game.randomInt(10) > 8 && j != 12 && inventory[j][0] < 43) {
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

        setState(props[9] % 4, 0);

        game.bgDirty = false;

        game.centerView(values[0], values[1], false, false);
        game.game.refresh();
        game.bgDirty = false;
        game.dirtyFlags = 0x7f;

    }/// end of respawn()

    final void onStep(int key, boolean state) {
        byte dir;

        if (key == 0) {
            if (state) {
                if (props[10] != 0) {
                    setState(props[9], 0);
                }
            }

            game.stage = 0;

            if (game.stats[0] % 25 == 0) {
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

        if (props[10] == 8) {
            return;
        }

        dir = -1;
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
                props[23] = (byte) (packed & 0xf);

                long elapsed = System.currentTimeMillis() - game.seed;

                if (elapsed > 1200L) {
                    comboActive = false;
                    fired = false;
                    game.seed = 0L;
                    game.mode = 0;
                    setState(props[9] % 4, 3);
                } else {
                    fired = false;
                    setState(props[9] % 4 + (game.mode << 2), 3);
                }

                // nearby actors of another team react to the attack

                for (int j = 0; j < game.npcs.size(); j++) {
                    Actor monster = (Actor) game.npcs.elementAt(j);

                    if (monster == this || getTeam() == monster.getTeam()
                            || (!(Math.abs(values[0] - monster.values[0]) < 9 && Math
                            .abs(values[1] - monster.values[1]) < 25))
                            && (!(Math.abs(values[0] - monster.values[0]) < 25 && Math
                            .abs(values[1] - monster.values[1]) < 9))) {
                        continue;
                    }

                    byte opposite = (byte) ((props[9] % 4) + 2 <= 3 ? (props[9] % 4) + 2 : (props[9] % 4) + -2);
                    if (opposite != (monster.props[9] % 4)
                            || (game.randomInt(5) < 3 || monster.props[13] == 2 || monster.props[13] == 4)) {
                        if (game.randomInt(10) >= 6 + game.randomInt(props[13])
                                && monster.props[13] != 2 && monster.props[13] != 4) {
                            byte facing[] = {
                                    0, 0, 0, 0
                            };
                            monster.faceToward(facing, values[0], values[1]);
                            monster.setState(facing[0], 4);
                        }
                    } else if (monster.props[13] != 2 && monster.props[13] != 4) {
                        monster.setState(monster.props[9] % 4, 4);
                    }
                }
                panel.resetInput();
                break;

            case 35: // '#'
                game.statValue(0, 6, true);
                panel.resetInput();
                break;

            case 54: // '6'
                game.statValue(0, 7, true);
                panel.resetInput();
                break;

            case 52: // '4'
                game.statValue(0, 8, true);
                panel.resetInput();
                break;

            case 49: // '1': use the item in the first slot
                for (int slot = 0; slot < inventory.length; slot++) {
                    if (inventory[slot][0] == itemSlots[0] && inventory[slot][1] > 0) {
                        inventory[slot][1]--;
                        values[15] += GameCanvas.getPackedValue(game.itemData,
                                inventory[slot][0], 7, 0, null, false);
                        values[16] += GameCanvas.getPackedValue(game.itemData,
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
                game.dirtyFlags |= 4;
                break;

            case 51: // '3': use the item in the second slot
                for (int slot = 0; slot < inventory.length; slot++) {
                    if (inventory[slot][0] == itemSlots[1] && inventory[slot][1] > 0) {
                        inventory[slot][1]--;
                        values[15] += GameCanvas.getPackedValue(game.itemData,
                                inventory[slot][0], 7, 0, null, false);
                        values[16] += GameCanvas.getPackedValue(game.itemData,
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
                game.dirtyFlags |= 4;
                break;

            case 42: // '*'
                props[25] = 0;
                setState(props[9] % 4, 4);
                game.stage++;
                break;

            case '7':
            case '9':

                game.lastKey = equipSlots[key == '7' ? 0 : 1];
                // three bits per skill hold its level
                int bits = skillBits >> (game.lastKey * 3) & 7;
                int level = 0;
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
                props[26] = (byte) level;
                props[20] = game.lastKey;

                switch (game.lastKey) {

                    case 0:
                        if (values[16] - (5 + level * 5) >= 0) {
                            values[16] -= 5 + level * 5;
                            setState((props[9] % 4) + 8, 5);
                            used = true;
                        }
                        break;

                    case 1:
                        if (values[16] - (5 + level * 15) >= 0) {
                            values[16] -= 5 + level * 15;
                            setState((props[9] % 4) + 12, 5);
                            used = true;
                        }
                        break;

                    case 2:
                        if (values[16] - (10 + level * 10) >= 0) {
                            values[16] -= 10 + level * 10;
                            setState((props[9] % 4) + 16, 5);
                            used = true;
                        }
                        break;

                    case 3:
                        if (values[16] - (5 + level * 2) >= 0) {
                            values[16] -= 5 + level * 2;
                            setState((props[9] % 4) + 20, 5);
                            used = true;
                        }
                        break;

                    case 4:
                        if (values[16] - (10 - level * 2) >= 0) {
                            values[16] -= 10 - level * 2;
                            setState((props[9] % 4) + 24, 5);
                            used = true;
                        }

                        break;

                    case 5:
                        if (values[16] - (8 + level * 5) >= 0) {
                            values[16] -= 8 + level * 5;
                            setState((props[9] % 4) + 8, 5);
                            used = true;
                        }
                        break;

                    case 6:
                        if (values[16] - level * 10 >= 0) {
                            values[16] -= level * 10;
                            setState((props[9] % 4) + 12, 5);
                            used = true;
                        }
                        break;

                    case 7:
                        if (values[16] - (12 + level * 15) >= 0) {
                            values[16] -= 12 + level * 15;
                            setState((props[9] % 4) + 16, 5);
                            used = true;
                        }

                        break;

                    case 8:
                        if (values[16] - level * 12 >= 0) {
                            values[16] -= level * 12;
                            setState((props[9] % 4) + 20, 5);
                            used = true;
                        }

                        break;
                }

                if (used) {
                    props[23] = 0;
                }

                game.dirtyFlags |= 4;
                panel.resetInput();
                break;

        }/// end of switch

        if (dir >= 0) {
            if (props[9] != dir) {
                setState(dir, props[10]);
                return;
            }

            if (props[10] != 1) {
                setState(dir, 1);
                props[6] = 1;
                game.dirtyFlags |= 1;
            }
        }
    }/// end of onStep()

    final void reset() {
        counters = new byte[5];
        inventory = new byte[35][2];
        itemSlots = new byte[2];

        inventory[0][0] = 0;
        inventory[0][1] = 3;

        inventory[3][0] = 3;
        inventory[3][1] = 2;

        itemSlots[0] = 0;
        itemSlots[1] = 3;

        inventory[29][0] = 29;
        inventory[29][1] = 1;
        props[13] = 0;

        equipSlots[0] = -1;
        equipSlots[1] = -1;

        for (int i = 0; i < keys.length; i++) {
            keys[i] = -1;
        }

        experience[0] = 0;
        experience[1] = 0;
        experience[2] = 900;
        attributes = new short[2];
        attributes[0] = 100;
        attributes[1] = 100;
        limit = 500;
        skillBits = 0;

        values[14] = 0;

        showBar = false;
        marked = false;

        game.isDay = true;
        game.dialogDone = false;
        game.saveBytes = new byte[13];
        for (int j = 0; j < game.saveBytes.length; j++) {
            game.saveBytes[j] = -1;
        }

        values[4] = (short) GameCanvas.getPackedValue(game.effects, props[13], 1, 0, null, false);
        values[5] = (short) GameCanvas.getPackedValue(game.effects, props[13], 2, 0, null, false);
        values[6] = (short) GameCanvas.getPackedValue(game.effects, props[13], 3, 0, null, false);
        values[7] = (short) GameCanvas.getPackedValue(game.effects, props[13], 4, 0, null, false);

        setLevel(1, 0, 0);
    }

}///~
