/*
 * Plays whole sessions through Emu to check combat and growth. Most tests start with newGame, walk
 * onto map 1 with toField, keep one hostile unit with only, and set it beside the player with
 * place. They then press keys and wait on fields that the game thread changes. Because the game
 * runs on its own thread, the helpers poll against deadlines and rewrite fields until the values
 * stick, and watch catches short-lived conditions on a background thread. walk steers the player
 * by pixel offsets, and learn and wheel go through the skill menus so that later casting has
 * skills bound to keys.
 */
package jdev;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Test;

// 战斗与成长（P5-P10）：连击、敌人AI、掉落、防御、死亡、属性、技能树、技能施放
public class CombatTest {

    // 方向0下1右2上3左的方向键
    private static final int[] ARROW = {-2, -4, -1, -3};

    // 等到连续半秒可以操作（对白之间、换地图途中会有一瞬看似空闲），有对白就按确定
    private static void settle(GameCanvas game, int map) {
        GameScreen scene = Emu.scene(game);
        // The deadline is one minute, and the loop asserts against it, so a stuck game fails the
        // test instead of hanging.
        long end = System.currentTimeMillis() + 60000;
        // calm counts ready polls in a row: ten polls 50 ms apart make the half second, and any
        // poll that is not ready sets it back to zero.
        for (int calm = 0; calm < 10; Emu.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end);
            boolean ready = Emu.idle(game) && game.currentMap == map && scene.statValue(0, 0, false) == 4;
            calm = ready ? calm + 1 : 0;
            // Pressing confirm whenever a dialog shows keeps scripted talk from blocking readiness
            // for good.
            if (Emu.dialog(game) != null) Emu.press(game, -5);
        }
    }

    // 新游戏；停掉村子的地图定时器（到时的字幕让游戏停2秒，按键会丢）
    private static GameCanvas newGame() {
        GameCanvas game = Emu.newGame();
        settle(game, 0);
        // The value is written twice, 100 ms apart, because the game thread may write the same
        // value in between.
        for (int i = 0; i < 2; i++, Emu.sleep(100)) Emu.scene(game).statValue(5, 0, true);
        return game;
    }

    // 向右走进荒野（地图1），再往里走几格、面朝左（被打退时背后是墙，不是门）
    private static GameScreen toField(GameCanvas game) {
        // Holds right for 300 ms at a time, up to 30 times, until currentMap is 1; settle then
        // insists that map 1 was really reached.
        for (int i = 0; i < 30 && game.currentMap != 1; i++) Emu.hold(game, -4, 300);
        settle(game, 1);
        GameScreen scene = Emu.scene(game);
        // Another 700 ms to the right carries the player a few tiles past the entry edge.
        Emu.hold(game, -4, 700);
        // stats[9] is the facing direction in ARROW's order, so 3 is left.
        assertTrue(Emu.pressUntil(game, -3, () -> scene.player.stats[9] == 3, 3000));
        return scene;
    }

    // 布置：只留一个敌人（类型1狼、3弓手；脚本号0为无），其余隐身（隐身的单位不动也不被打）
    private static Unit only(GameScreen scene, int type, int script) {
        Unit foe = null;
        for (int i = 0; i < scene.objects.size(); i++) {
            Unit u = (Unit) scene.objects.elementAt(i);
            // Units without frames and units that are not hostile are skipped, so they are neither
            // picked nor hidden.
            if (u.frames == null || u.isHostile() == 0) continue;
            if (u.stats[13] == type && u.stats[8] == script) foe = u;
            else Emu.hide(u);
        }
        // Fails the test when the map has no hostile unit with this type and script number.
        assertNotNull(foe);
        return foe;
    }

    // 布置：把单位放到玩家左边第n格（也作为它的家），面朝玩家
    private static void place(GameScreen scene, Unit u, int n) {
        // Clearing the path drops any route the unit was following, so it starts from the new
        // tile.
        u.path.removeAllElements();
        // stats[0] and stats[1] are the tile, and stats[16] and stats[17] are the home. For
        // example, with the player in column 10 and n = 3, the unit and its home are in column 7
        // of the same row.
        u.stats[0] = u.stats[16] = (byte) (scene.player.stats[0] - n);
        u.stats[1] = u.stats[17] = scene.player.stats[1];
        // The pixel position in values is derived from the tile, so the drawn spot matches
        // stats[0] and stats[1].
        scene.tileToScreen(u.stats[0], u.stats[1], u.values);
        // Direction 1 is right, toward the player, who stands n tiles to the right.
        u.setState(1, 0);
        // 重排绘制表，单位才知道在画面内
        while (!u.onScreen) {
            // Bit 2 is set again every 60 ms until the game reports the unit as on screen.
            scene.dirtyFlags |= 2;
            Emu.sleep(60);
        }
    }

    // 菜单里按住150毫秒（技能树一帧读两次按键，太短会丢）
    private static void tap(GameCanvas game, int key, int times) {
        for (int i = 0; i < times; i++) Emu.hold(game, key, 150);
    }

    // 在后台每10毫秒看一次，记下条件是否成立过（看120秒，比最长的等待还长）
    private static boolean[] watch(BooleanSupplier cond) {
        // A one-element array lets the worker lambda store the result and lets the caller read it
        // later; once it is true the loop stops, so it stays true.
        boolean[] seen = {false};
        long end = System.currentTimeMillis() + 120000;
        Thread t = new Thread(() -> {
            while (!seen[0] && System.currentTimeMillis() < end) {
                try {
                    // Exceptions from cond are swallowed and the next poll tries again. One such
                    // case is the effect list shrinking between size() and elementAt().
                    seen[0] = cond.getAsBoolean();
                } catch (RuntimeException e) {
                }
                Emu.sleep(10);
            }
        });
        // A daemon thread, so a watcher that is still polling does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return seen;
    }

    // 像玩家一样走向(at[i], at[i+1])：对齐、转向、走近，到了reach像素以内就按5，直到条件成立
    private static boolean walk(GameCanvas game, short[] at, int i, int reach, BooleanSupplier done, int millis) {
        Unit p = Emu.scene(game).player;
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // dx and dy are pixel offsets from the player to the target; along is the larger of
            // the two and across the smaller.
            int dx = at[i] - p.values[0];
            int dy = at[i + 1] - p.values[1];
            int along = Math.max(Math.abs(dx), Math.abs(dy));
            int across = Math.min(Math.abs(dx), Math.abs(dy));
            // Uses the axis with the bigger offset, but switches axis when the target is more than
            // 10 px off it and more than 20 px away along it, so the player lines up first.
            // Example: dx = 40 and dy = 15 give along 40 and across 15; both tests hold, so true
            // != true picks vertical, dir 0 (down), to close dy first.
            boolean horizontal = (Math.abs(dx) >= Math.abs(dy)) != (across > 10 && along > 20);
            int dir = horizontal ? (dx > 0 ? 1 : 3) : (dy > 0 ? 0 : 2);
            // Turning comes first: a single tap of the arrow when the facing differs. Otherwise
            // the player holds the arrow for 80 ms while still out of reach or off-line, and
            // presses 5 once close and aligned.
            if (p.stats[9] % 4 != dir) Emu.press(game, ARROW[dir]);
            else if (along > reach || across > 10) Emu.hold(game, ARROW[dir], 80);
            else Emu.press(game, '5');
        }
        // Checks once more after the loop, so a timeout returns false.
        return done.getAsBoolean();
    }

    // 等到对话框显示这段文字，再按确定关掉
    private static void dismiss(GameCanvas game, String text) {
        assertTrue(Emu.waitUntil(() -> text.equals(Emu.dialog(game)), 3000));
        assertTrue(Emu.pressUntil(game, -5, () -> Emu.dialog(game) == null, 3000));
    }

    // P5：5/确定键三段连击；狼在警戒范围内追来；击中出现火花和血条；击杀得经验，升级加属性点和技能点
    @Test
    public void fightComboKillsChasingWolfForExperienceAndLevel() {
        GameCanvas game = newGame();
        GameScreen scene = toField(game);
        Player2 p = scene.player;
        Unit wolf = only(scene, 1, 0);
        // Experience goes to 100 below experience[2]. After the kill the test expects level 2 with
        // under 100 left over, so experience[2] serves as the next-level mark.
        p.experience[0] = p.experience[2] - 100;
        p.values[11] = p.values[15] = 3000; // 玩家也耐打：缠斗久了被打倒，倒地的对话框会挡住连击
        // Counts before the kill; the level-up must add 5 attribute points and 2 skill points to
        // them.
        int points = p.attributes[0];
        int skillPoints = p.attributes[1];
        place(scene, wolf, 3);
        // 很耐打：狼会格挡打断连击，打到连出第三段为止，再把它打死
        wolf.values[11] = wolf.values[15] = 3000;
        // Attacking starts only once the wolf is guarding and within two columns of the player.
        assertTrue(Emu.waitUntil(() -> wolf.guarding && Math.abs(wolf.stats[0] - p.stats[0]) <= 2, 10000));
        // Watched in the background because comboStep 2 can pass between two of walk's checks.
        boolean[] combo = watch(() -> scene.comboStep == 2 && p.stats[7] >= 20);
        // The spark flag, the health bar and lost health must all be seen in the same poll.
        boolean[] spark = watch(() -> wolf.marked && wolf.showBar && wolf.values[15] < wolf.values[11]);
        // Reach is 22 px: 5 is pressed only within 22 px along the axis and 10 px across it, and
        // the third stage has up to 90 s to appear.
        assertTrue(walk(game, wolf.values, 0, 22, () -> combo[0], 90000));
        assertTrue(spark[0]);
        do { // 游戏线程正在扣血，写到稳定为止
            wolf.values[15] = 1;
            Emu.sleep(100);
        } while (wolf.values[15] > 1);
        // stats[7] below zero is the same state that hide forces with -1; here the wolf reaches it
        // by dying.
        assertTrue(walk(game, wolf.values, 0, 22, () -> wolf.stats[7] < 0, 40000));
        assertTrue(wolf.values[2] > 100); // 近身打死也触发它的死亡事件(2)：内置脚本定时复活
        assertEquals(2, p.stats[5]);
        assertEquals(points + 5, p.attributes[0]);
        assertEquals(skillPoints + 2, p.attributes[1]);
        assertTrue(p.experience[0] < 100);
    }

    // P5：弓手射箭，箭射中玩家掉血
    @Test
    public void archerShootsArrowsThatHurt() {
        GameCanvas game = newGame();
        GameScreen scene = toField(game);
        Player2 p = scene.player;
        Unit archer = only(scene, 3, 0);
        int hp = p.values[15];
        // stats[4] == 1 marks an enemy-side effect, as in the caster test, while the player's bolt
        // checks 0. The watcher starts before place, so an arrow fired at once is still seen.
        boolean[] arrow = watch(() -> scene.effectList.size() > 0 && ((Sprite) scene.effectList.elementAt(0)).stats[4] == 1);
        place(scene, archer, 3);
        // Both must hold: an arrow was seen, and health is below the starting value.
        assertTrue(Emu.waitUntil(() -> arrow[0] && p.values[15] < hp, 30000));
    }

    // P5：有脚本的狼被杀后由脚本计数、定时，定时到了由脚本复活；击杀可能掉落物品，走过去就捡起
    @Test
    public void scriptedWolfComesBackAndDropsArePickedUp() {
        GameCanvas game = newGame();
        GameScreen scene = toField(game);
        Player2 p = scene.player;
        Unit wolf = only(scene, 1, 3);
        // 掉落几率20/50：杀到掉落为止
        for (int kills = 1; kills <= 15 && scene.droppedItems.size() == 0; kills++) {
            place(scene, wolf, 1);
            // At 1 health, a single hit kills.
            wolf.values[15] = 1;
            assertTrue(walk(game, wolf.values, 0, 22, () -> wolf.stats[7] < 0, 40000));
            // counters[0] rises by one per kill, so it equals the loop count.
            assertEquals(kills, p.counters[0]);
            assertTrue(wolf.values[2] > 100);
            wolf.values[2] = 20;   // 缩短40秒的复活等待
            assertTrue(Emu.waitUntil(() -> wolf.stats[7] >= 0, 5000));
            // Respawning restores full health: current equals max.
            assertEquals(wolf.values[11], wolf.values[15]);
        }
        assertEquals(1, scene.droppedItems.size());
        Emu.hide(wolf);
        short[] drop = (short[]) scene.droppedItems.elementAt(0);
        int id = drop[0];
        // Ids under 13 go to the slot with their own number; other ids take the first slot from 20
        // whose count is 0. For example, id 5 goes to slot 5, and id 29 with slots 20 and 21
        // occupied goes to slot 22.
        int slot = id < 13 ? id : 20;
        while (id >= 13 && p.inventory[slot][1] > 0) slot++;
        int before = p.inventory[slot][1];
        // The target is drop[1] and drop[2] as pixel x and y, since drop[0] is the id. Reach 0
        // keeps the player moving until it stands exactly on the spot.
        assertTrue(walk(game, drop, 1, 0, () -> scene.droppedItems.size() == 0, 8000));
        assertEquals(id, p.inventory[slot][0]);
        assertEquals(before + 1, p.inventory[slot][1]);
    }

    // P6：按住*举起防御并一直举着；正面来的攻击被格挡不掉血；背对敌人时照样受伤
    @Test
    public void guardParriesFrontalHitsOnly() {
        GameCanvas game = newGame();
        GameScreen scene = toField(game);
        Player2 p = scene.player;
        Unit wolf = only(scene, 1, 0);
        // Hidden first, so nothing attacks while the guard is being raised.
        Emu.hide(wolf);
        int hp = p.values[15];
        // keyPressed without keyReleased keeps '*' held down, unlike press.
        game.keyPressed('*');
        Emu.sleep(1500);
        assertEquals(4, p.stats[10]);
        assertEquals(1, scene.blockTime);
        // The wolf stands on the very next tile, to the left, in front of the player, who faces
        // left from toField.
        place(scene, wolf, 1);
        // 格挡的一刻没有掉血（一招连挡几次后防御就破了，所以只看这一刻）
        assertTrue(Emu.waitUntil(() -> scene.blockHit, 20000));
        assertEquals(hp, p.values[15]);
        game.keyReleased('*');
        // 转身背对狼再防御：挡不住（直接转身：点一下右键常会走出一格）
        // 放开*后防御还举着，也直接改；被击退的玩家离开了格子中心，放回去，狼才够得着
        Emu.hide(wolf);
        do {
            p.setState(1, 0);
            scene.tileToScreen(p.stats[0], p.stats[1], p.values);
            Emu.sleep(120);
        } while (p.stats[9] != 1 || p.stats[10] != 0);
        int hurt = p.values[15];
        place(scene, wolf, 1);
        game.keyPressed('*');
        assertTrue(Emu.waitUntil(() -> p.values[15] < hurt, 20000));
        game.keyReleased('*');
    }

    // P7：血量归零倒下，提示textTable[9]，回到最后到达的格子，血和内力恢复一半，经验只剩三分之一，任务物品不丢
    @Test
    public void deathRespawnsAtArrivalTileWithHalfHpAndAThirdOfExperience() {
        GameCanvas game = newGame();
        GameScreen scene = toField(game);
        Player2 p = scene.player;
        // An item held in equipment slot 20, used to show that slot contents survive death.
        p.inventory[20][0] = 44;
        p.inventory[20][1] = 1;
        // 600, so a third of it is exactly 200.
        p.experience[0] = 600;
        // With 1 health, the wolf's first hit is fatal.
        p.values[15] = 1;
        place(scene, only(scene, 1, 0), 1);
        assertTrue(Emu.waitUntil(() -> game.textTable[9].equals(Emu.dialog(game)), 20000));
        assertEquals(p.values[11] / 2, p.values[15]);
        assertEquals(p.values[12] / 2, p.values[16]);
        assertTrue(Emu.pressUntil(game, -5, () -> Emu.idle(game), 3000));
        // Tile (2,5) is the tile where the player arrived on map 1.
        assertEquals(2, p.stats[0]);
        assertEquals(5, p.stats[1]);
        assertEquals(200, p.experience[0]);
        assertEquals(44, p.inventory[20][0]);
        assertEquals(1, p.inventory[20][1]);
    }

    // P8：4键打开属性画面，确定键把一点属性点加到所选属性，派生数值随之变化；没有点数时不变
    @Test
    public void attributeScreenSpendsPointOnChosenAttribute() {
        GameCanvas game = newGame();
        GameScreen scene = Emu.scene(game);
        Player2 p = scene.player;
        int points = p.attributes[0];
        int con = p.values[6];
        assertTrue(Emu.pressUntil(game, '4', () -> scene.statValue(0, 0, false) == 8, 3000));
        // Two presses of down must leave attrCursor at 2.
        Emu.press(game, -2, 2);
        assertEquals(2, scene.attrCursor);
        Emu.press(game, -5);
        assertEquals(points - 1, p.attributes[0]);
        // Cursor 2 raises values[6]. Max health values[11] is derived as ten times it; for
        // example, 8 gives 80.
        assertEquals(con + 1, p.values[6]);
        assertEquals((con + 1) * 10, p.values[11]);
        // With no points left, a further confirm must leave values[6] unchanged.
        p.attributes[0] = 0;
        Emu.press(game, -5);
        assertEquals(con + 1, p.values[6]);
        Emu.press(game, -7);
        assertTrue(Emu.waitUntil(() -> scene.statValue(0, 0, false) == 4, 2000));
    }

    // P9：6键打开技能树，确定键用技能点学习、提升技能；前置技能没练满、技能点不够时给出提示
    @Test
    public void skillTreeLearnsWithPointsAndPrerequisites() {
        GameCanvas game = newGame();
        GameScreen scene = Emu.scene(game);
        Player2 p = scene.player;
        int points = p.attributes[1];
        assertTrue(Emu.pressUntil(game, '6', () -> scene.statValue(0, 0, false) == 7, 3000));
        tap(game, -5, 1);
        // Skill 0 has bit 0 of values[14] as its learned flag and the low three bits of
        // skillLevels as its level; learning it costs 2 skill points.
        assertEquals(1, p.values[14] & 1);
        assertEquals(1, p.skillLevels & 7);
        assertEquals(points - 2, p.attributes[1]);
        // 霸王斩要先把破军练到三级
        tap(game, -4, 2);
        assertEquals(2, scene.skillTreeCursor);
        tap(game, -5, 1);
        // Skill 2 is refused: its bit 2 stays clear until skill 0 has been raised.
        dismiss(game, scene.texts[43]);
        assertEquals(0, p.values[14] & 4);
        tap(game, -3, 2);
        tap(game, -5, 2);
        // skillLevels & 7 goes from 1 to 7 over two raises, the value the test treats as level
        // three. Points fall from points - 2 to points - 12, so the two raises cost 10 together.
        assertEquals(7, p.skillLevels & 7);
        assertEquals(points - 12, p.attributes[1]);
        tap(game, -4, 2);
        tap(game, -5, 1);
        assertEquals(4, p.values[14] & 4);
        // Learning skill 2 costs 4 more: points - 12 becomes points - 16.
        assertEquals(points - 16, p.attributes[1]);
        // 技能点不够
        p.attributes[1] = 1;
        // One press left moves the cursor from 2 to 1, whose learned flag is bit 1 (value 2).
        tap(game, -3, 1);
        tap(game, -5, 1);
        dismiss(game, scene.texts[30]);
        assertEquals(0, p.values[14] & 2);
        assertEquals(1, p.attributes[1]);
        tap(game, -7, 1);
        assertTrue(Emu.waitUntil(() -> scene.statValue(0, 0, false) == 4, 2000));
    }

    // 用技能树学会技能
    private static void learn(GameCanvas game, int... skills) {
        GameScreen scene = Emu.scene(game);
        assertTrue(Emu.pressUntil(game, '6', () -> scene.statValue(0, 0, false) == 7, 3000));
        for (int s : skills) {
            // Moves right by the gap to the wanted skill. tap with a negative count does nothing,
            // so skills must be listed in rising order from the cursor.
            tap(game, -4, s - scene.skillTreeCursor);
            tap(game, -5, 1);
            // values[14] >> s & 1 is skill s's learned flag.
            assertEquals(1, scene.player.values[14] >> s & 1);
        }
        tap(game, -7, 1);
        assertTrue(Emu.waitUntil(() -> Emu.idle(game) && scene.statValue(0, 0, false) == 4, 2000));
    }

    // #键打开技能轮盘，右移几格，确定，再确认问话
    private static void wheel(GameCanvas game, int right, String question) {
        GameScreen scene = Emu.scene(game);
        assertTrue(Emu.pressUntil(game, '#', () -> scene.statValue(0, 0, false) == 6, 3000));
        Emu.press(game, -4, right);
        Emu.press(game, -5);
        dismiss(game, question);
        assertTrue(Emu.waitUntil(() -> scene.statValue(0, 0, false) == 4, 2000));
    }

    // P10：#键把学会的技能放到7、9键或取下；7键施放：消耗内力，飞出的特效打伤敌人；内力不够时不施放
    @Test
    public void skillWheelAndCastingOnKeys7And9() {
        GameCanvas game = newGame();
        GameScreen scene = Emu.scene(game);
        Player2 p = scene.player;
        learn(game, 0, 1);
        // texts[37] is the question for binding; the first two calls put skill 0 on slot 0 (key 7)
        // and skill 1 on slot 1 (key 9).
        wheel(game, 0, scene.texts[37]);
        wheel(game, 1, scene.texts[37]);
        assertEquals(0, p.skillSlots[0]);
        assertEquals(1, p.skillSlots[1]);
        // 两格都有技能时，再选其中一个就是取下
        wheel(game, 0, scene.texts[38]);
        assertEquals(-1, p.skillSlots[0]);
        wheel(game, 0, scene.texts[37]);
        assertEquals(0, p.skillSlots[0]);
        toField(game);
        Unit wolf = only(scene, 1, 0);
        place(scene, wolf, 2);
        int mp = p.values[16];
        // Mana must be full before the cast, so the drop of 10 below is the whole cost.
        assertEquals(p.values[12], mp);
        boolean[] bolt = watch(() -> scene.effectList.size() > 0 && ((Sprite) scene.effectList.elementAt(0)).stats[4] == 0);
        game.keyPressed('7');
        // Holding '7' must put the player into action 5 within 1 s, and the mana is paid at once.
        assertTrue(Emu.waitUntil(() -> p.stats[10] == 5, 1000));
        assertEquals(mp - 10, p.values[16]);
        game.keyReleased('7');
        assertTrue(Emu.waitUntil(() -> bolt[0] && wolf.values[15] < wolf.values[11], 3000));
        // 内力不够：9键的横扫不施放
        assertTrue(Emu.waitUntil(() -> p.stats[10] < 2, 2000));
        p.values[16] = 0;
        boolean[] cast = watch(() -> p.stats[10] == 5);
        Emu.press(game, '9');
        // Half a second for the watcher to see action 5; with 0 mana it must not.
        Emu.sleep(500);
        assertFalse(cast[0]);
        // 运动类型2的特效飞208远
        Sprite far = new Sprite(scene);
        // The motion type sits four bits up, the same bit position that the caster test reads from
        // flags >> 4 & 63.
        far.setup(p.values[0], p.values[1], null, 2 << 4, 0, 0, 10, 1);
        assertEquals(208, far.motion[2]);
    }

    // P5：会施法的敌人（类型5）放出的三道扇形气劲都是敌方的；类型11的敌人挨得了近身攻击
    @Test
    public void casterFanIsAllEnemySideAndType11FoesTakeHits() {
        GameCanvas game = newGame();
        GameScreen scene = toField(game);
        Player2 p = scene.player;
        p.values[11] = p.values[15] = 30000; // 气劲伤害很高：玩家要扛得住
        Unit foe = only(scene, 1, 0);
        foe.values[11] = foe.values[15] = 3000;
        // Clears bits 4 to 9 of packed (63 << 4) and writes 5 there, which makes the wolf a type-5
        // caster.
        foe.packed = foe.packed & ~(63 << 4) | 5 << 4;
        boolean[] fan = watch(() -> {
            int mine = 0;
            for (int i = 0; i < scene.effectList.size(); i++) {
                Sprite s = (Sprite) scene.effectList.elementAt(i);
                // Counts effects of type 5 on the enemy side (stats[4] == 1); three present at one
                // poll means the full fan.
                if ((s.flags >> 4 & 63) == 5 && s.stats[4] == 1) mine++;
            }
            return mine == 3;
        });
        place(scene, foe, 2);
        assertTrue(Emu.waitUntil(() -> fan[0], 60000));
        // Same bit field, now set to 11, and then a melee walk must lower its health.
        foe.packed = foe.packed & ~(63 << 4) | 11 << 4;
        int hp = foe.values[15];
        assertTrue(walk(game, foe.values, 0, 22, () -> foe.values[15] < hp, 40000));
    }
}
