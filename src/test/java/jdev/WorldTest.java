/*
 * Plays through the village (map 0) and the field (map 1) of a new game to check walking and
 * blocking, the HUD, scripted talks and questions, a map timer, a door, quests and the ending.
 * Helpers at the bottom start a village game, press a key until a dialog line appears, place the
 * player on a tile, find objects by the script number in stats[8] and read pixels from a
 * 176-pixel-wide frame. The game thread keeps running during tests, so writes to units or timers
 * it also updates are repeated until they hold, and every wait has a timeout.
 */
package jdev;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

// 地图中的世界：行走、交谈与脚本事件、门与地图、任务、结局（P1-P4、P19）
public class WorldTest {

    // 村庄(地图0)和荒野(地图1)中对象的脚本号（data/cgs1_content.py）
    static final int TALKER = 2, HUNTER = 4, WOMAN = 8, CHILD = 9, WOLF = 3;

    // P1：方向键行走，视野跟着滚动；墙、水、树挡路；HUD有生命、内力、经验条和快捷栏
    @Test
    public void arrowsWalkScrollTheViewAndAreBlocked() {
        GameCanvas game = village(false);
        GameScreen scene = Emu.scene(game);
        // The player starts on (4,6); the view offsets in scratch[6] and scratch[7] are noted so
        // the scrolling after walking left and up can be compared.
        tile(scene, 4, 6);
        short viewX = scene.scratch[6], viewY = scene.scratch[7];
        Emu.hold(game, -3, 1500);            // 左边是墙
        tile(scene, 1, 6);
        assertTrue(scene.scratch[6] > viewX);
        Emu.hold(game, -2, 1200);            // (1,8)是水
        tile(scene, 1, 7);
        Emu.hold(game, -1, 2500);            // (1,1)是树
        tile(scene, 1, 2);
        assertTrue(scene.scratch[7] > viewY);
        // 满血满内力、半满的经验条、快捷栏1/3上的药
        scene.player.experience[0] = scene.player.experience[2] / 2;
        int[] rgb = repaint(game);
        assertEquals(0xB60633, at(rgb, 52 + 47, 184));
        assertEquals(0x3104B1, at(rgb, 38 + 47, 196));
        assertEquals(0xEDEEB8, at(rgb, 40 + 20, 201));
        assertNotEquals(0xEDEEB8, at(rgb, 40 + 30, 201));
        assertEquals(0xE04060, at(rgb, 118, 194));
        assertEquals(0xE04060, at(rgb, 136, 194));
    }

    // P2：走向老人：'^'老人、'@'项羽说话，带名字和头像；给药(6)，标志(3)改了以后换一句话
    @Test
    public void talkingShowsSpeakersGivesItemsAndSetsFlag() {
        GameCanvas game = village(false);
        GameScreen scene = Emu.scene(game);
        // The subFrames checks expect the talker's last frame set as its portrait and the player's
        // second-last one.
        Unit talker = object(scene, TALKER);
        place(scene, 2, 3);
        until(game, -1, "你就是项家籍儿？");
        assertEquals("老人", scene.speakerName);
        assertEquals(0, scene.dialogSide);
        assertSame(talker.frames[talker.frames.length - 1], Emu.get(game, "subFrames"));
        until(game, -5, "正是晚辈。");
        assertEquals("项羽", scene.speakerName);
        assertSame(scene.player.frames[scene.player.frames.length - 2], Emu.get(game, "subFrames"));
        until(game, -5, "这两包药拿着。");
        assertEquals("老人", scene.speakerName);
        // The talk leaves 5 in the count of slot 0 and sets this object's map flag to 2, so the
        // second talk picks another line and the count stays 5.
        done(game);
        assertEquals(5, scene.player.inventory[0][1]);
        assertEquals(2, scene.mapFlag(0, TALKER, 0, false));
        until(game, -1, "荒野狼多，小心。");
        done(game);
        assertEquals(5, scene.player.inventory[0][1]);
    }

    // P2：问题(12)的两个回答走不同分支：第一项给药，第二项给钱
    @Test
    public void questionAnswersTakeTheirOwnBranches() {
        GameCanvas game = village(false);
        GameScreen scene = Emu.scene(game);
        int money = scene.player.money;
        place(scene, 4, 3);
        until(game, -1, "你可知楚国名将项燕？");
        // Confirming at once takes the first of the two labels.
        assertArrayEquals(new String[]{"愿闻其详", "给点盘缠吧"}, (String[]) Emu.get(game, "itemLabels"));
        Emu.press(game, -5);
        see(game, "项燕是你祖父。");
        done(game);
        assertEquals(1, scene.player.inventory[1][1]);
        assertEquals(money, scene.player.money);
        // The question can be asked again; down then confirm takes the second answer, adding 50
        // money while slot 1 keeps its count of 1.
        until(game, -1, "你可知楚国名将项燕？");
        Emu.press(game, -2);
        Emu.press(game, -5);
        see(game, "拿去，省着花。");
        done(game);
        assertEquals(money + 50, scene.player.money);
        assertEquals(1, scene.player.inventory[1][1]);
    }

    // P2：进村时地图脚本设定时器(2)，约10秒后8号事件放全屏字幕(14模式2)，改标志不再重来
    @Test
    public void mapTimerFiresACaptionLater() {
        GameCanvas game = village(true);
        GameScreen scene = Emu.scene(game);
        assertTrue(scene.statValue(5, 0, false) > 0);
        // errorIndex turns 0 while the caption shows, allowed 15 s for the roughly 10 s timer, and
        // -1 once it is over; map flag 2 and a zero timer then keep it from repeating.
        assertTrue(Emu.waitUntil(() -> game.errorIndex == 0, 15000));
        assertTrue(Emu.waitUntil(() -> game.errorIndex == -1, 5000));
        assertEquals(2, scene.mapFlag(0, 0, 0, false));
        assertEquals(0, scene.statValue(5, 0, false));
    }

    // P3：村东的门淡出淡入到荒野：首访(0)、进入(1)事件、地图音乐；走回去时离开(3)事件；村民在动
    @Test
    public void doorLeadsToTheFieldAndBack() {
        GameCanvas game = village(false);
        GameScreen scene = Emu.scene(game);
        // A result of 3 means both a fade-out (bit 1) and a fade-in (bit 2) were seen while
        // walking east.
        assertEquals(3, walkUntilDialog(game, -4));
        assertEquals(1, game.currentMap);
        see(game, "荒野狼多，须小心。");
        assertEquals(Player.STARTED, music(scene, "mapMusic"));
        assertNotEquals(Player.STARTED, music(scene, "titleMusic"));
        done(game);
        tile(scene, 2, 5);
        // 有脚本的狼在进入时现身，在视野里走动
        Unit wolf = object(scene, WOLF);
        // A stats[7] at or above 0 shows the scripted wolf has appeared on entry.
        assertTrue(wolf.stats[7] >= 0);
        assertTrue(Emu.waitUntil(() -> wolf.onScreen, 3000));
        short wolfX = wolf.values[0], wolfY = wolf.values[1];
        assertTrue(Emu.waitUntil(() -> wolf.values[0] != wolfX || wolf.values[1] != wolfY, 10000));
        // 类型15（鱼）在水边游，半径内的格子是空的（图块0）：照样游过去，游戏照常运行
        Unit found = null;
        // The fish is a unit with stats[13] of 1 and no script; if several match, the last in the
        // list is kept.
        for (int i = 0; i < scene.objects.size(); i++) {
            Unit unit = (Unit) scene.objects.elementAt(i);
            if (unit.stats[13] == 1 && unit.stats[8] == 0) found = unit;
        }
        Unit fish = found;
        for (int y = 1; y < 5; y++) {
            // Clearing the low byte of each cell in rows 1 to 4 and columns 3 to 6 sets those
            // tiles to 0.
            for (int x = 3; x < 7; x++) scene.mapCells[y][x] &= ~0xFF;
        }
        // The game thread keeps moving the unit, so the setup is reapplied every 120 ms until the
        // unit shows on screen at (5,3).
        assertTrue(Emu.waitUntil(() -> {
            fish.path.removeAllElements();
            // Masking with ~(63 << 4) clears bits 4 to 9 of packed, and | 15 << 4 writes 15 there,
            // the value also put in stats[13].
            fish.packed = fish.packed & ~(63 << 4) | 15 << 4;
            fish.stats[13] = 15;
            fish.stats[18] = 2;
            fish.stats[0] = fish.stats[16] = 5;
            fish.stats[1] = fish.stats[17] = 3;
            // tileToScreen writes the pixel position of (5,3) into values; stats[16] and stats[17]
            // hold the same tile as home.
            scene.tileToScreen(5, 3, fish.values);
            fish.setState(0, 0);
            scene.dirtyFlags |= 2;
            Emu.sleep(120);
            return fish.onScreen && fish.stats[0] == 5 && fish.stats[1] == 3;
        }, 10000));
        // The fish must leave (5,3), and the tick counter stat[0] must climb by more than 20,
        // showing the game loop kept running.
        assertTrue(Emu.waitUntil(() -> fish.stats[0] != 5 || fish.stats[1] != 3, 10000));
        int tick = scene.stat[0];
        assertTrue(Emu.waitUntil(() -> scene.stat[0] > tick + 20, 5000));
        walkUntilDialog(game, -3);
        see(game, "离开荒野，回到村中。");
        assertTrue(Emu.pressUntil(game, -5, () -> Emu.idle(game) && game.currentMap == 0, 8000));
        tile(scene, 7, 5);
        assertEquals(Player.STARTED, music(scene, "mapMusic"));
        // 没有首访对话；视野里(updateVisible)的村民不时转身
        assertTrue(Emu.waitUntil(() -> villagerTurned(scene), 15000));
        assertNull(Emu.dialog(game));
    }

    // P4：妇人头上的任务标记，接任务后变'?'；检查(11)通过就完成：+5属性点、+1技能点、经验；任务日志
    @Test
    public void questIsGivenCompletedAndListed() {
        GameCanvas game = village(false);
        GameScreen scene = Emu.scene(game);
        Unit woman = object(scene, WOMAN);
        // The marker comes from the sprite set at spriteTable[1][20]: frame 0 before the quest,
        // frame 1 after accepting it, and no overlay once it is done.
        int[][] marker = game.frameSets[scene.spriteTable[1][20]];
        assertSame(marker[0], woman.overlayFrames);
        place(scene, 7, 5);
        until(game, -1, "家传玉玦丢了。");
        done(game);
        assertEquals(1, scene.questStates[1]);
        assertSame(marker[1], woman.overlayFrames);
        // 带着木箱里的一对玉玦再去
        scene.player.inventory[20] = new byte[]{44, 1};
        scene.player.inventory[21] = new byte[]{45, 1};
        scene.player.experience[0] = 200;
        short points = scene.player.attributes[0], skills = scene.player.attributes[1];
        until(game, -1, "正是这对玉玦！");
        done(game);
        assertEquals(2, scene.questStates[1]);
        assertEquals(points + 5, scene.player.attributes[0]);
        assertEquals(skills + 1, scene.player.attributes[1]);
        assertEquals(230, scene.player.experience[0]);
        assertNull(woman.overlayFrames);
        assertEquals(0, scene.player.inventory[20][1] + scene.player.inventory[21][1]);
        // 左软键 → 任务日志：列出任务，确定键显示描述，右软键返回
        assertTrue(Emu.gameMenu(game));
        Emu.step(game, -4, 2, game, "cursor");
        Emu.press(game, -5);
        assertTrue(Emu.waitUntil(() -> scene.statValue(0, 0, false) == 10, 3000));
        // After a down press the log lists only quest 1, since quest 0 was never given; confirm
        // shows its detail and the right soft key returns to play.
        Emu.press(game, -2);
        assertArrayEquals(new byte[]{1}, scene.questIndices);
        assertFalse(scene.showQuestDetail);
        Emu.press(game, -5);
        assertTrue(scene.showQuestDetail);
        Emu.press(game, -7);
        assertTrue(Emu.waitUntil(() -> scene.statValue(0, 0, false) == 4, 3000));
    }

    // P4：计数检查(11)：没打死狼王走失败分支(10)；计数到了才完成，给钱，8号操作藏起小童
    @Test
    public void counterCheckFailsUntilTheWolfIsKilled() {
        GameCanvas game = village(false);
        GameScreen scene = Emu.scene(game);
        // The first talk gives the quest; the second, with the counter still 0, takes the failure
        // branch and leaves questStates[0] at 1.
        place(scene, 6, 3);
        until(game, -1, "荒野有头狼王。");
        done(game);
        until(game, -1, "狼王还在吗？");
        done(game);
        assertEquals(1, scene.questStates[0]);
        scene.player.counters[0] = 1;        // 狼王死时(12)计数加一
        int money = scene.player.money;
        Unit child = object(scene, CHILD);
        assertTrue(child.stats[7] >= 0);
        scene.player.experience[0] = 0;      // 经验为0时完成任务直接升一级，12级起升级经验过了32767也一样
        scene.player.experience[2] = 42900;
        int level = scene.player.stats[5];
        until(game, -1, "好身手！");
        child.stats[4] = 1;                  // 对话时游戏线程停着：让小童处在站着等待(8)里，藏起来后不能再露面
        child.stats[10] = 8;
        done(game);
        assertEquals(2, scene.questStates[0]);
        assertEquals(level + 1, scene.player.stats[5]);
        assertEquals(money + 200, scene.player.money);
        assertTrue(Emu.waitUntil(() -> child.stats[7] == -1, 2000)); // 脚本在对话之后接着藏小童，可能还差一步
        // Once hidden, the child must stay hidden for a full second, so its waiting state may not
        // bring it back.
        assertFalse(Emu.waitUntil(() -> child.stats[7] >= 0, 1000));
        assertEquals(2, scene.mapFlag(0, CHILD, 0, false));
        until(game, -1, "多谢少侠。");
        done(game);
    }

    // P19：荒野石碑选“离开”没事；选“参悟”：经验、瞬移(13)、脚本行走(14模式0/1)、藏狼(8)、字幕，
    // 然后结局(14模式3)滚动textTable[18]，回到标题
    @Test
    public void steleEndingPlaysAndReturnsToTitle() {
        GameCanvas game = village(false);
        GameScreen scene = Emu.scene(game);
        walkUntilDialog(game, -4);
        done(game);
        for (int i = 0; i < scene.objects.size(); i++) { // 准备：藏起没有脚本的狼和弓手，免得在石碑前被打倒
            Unit unit = (Unit) scene.objects.elementAt(i);
            if (unit.isHostile() != 0 && unit.stats[8] == 0) Emu.hide(unit);
        }
        // 有脚本的狼要留给结局去藏：挪到左上角(2,1)当家，石碑和脚本路线都在它的警戒范围(4格)外
        Unit wolf = object(scene, WOLF);
        // The game thread may move the wolf between writes, so its tile and home are reset to
        // (2,1) every 120 ms until both stats read that tile.
        do {
            wolf.path.removeAllElements();
            wolf.setState(0, 0);
            wolf.stats[0] = wolf.stats[16] = 2;
            wolf.stats[1] = wolf.stats[17] = 1;
            scene.tileToScreen(2, 1, wolf.values);
            Emu.sleep(120);
        } while (wolf.stats[0] != 2 || wolf.stats[1] != 1);
        // Walking up from (8,2) reaches the stele; down then confirm picks leaving, which only
        // shows a line.
        place(scene, 8, 2);
        walkUntilDialog(game, -1);
        see(game, "石碑上刻着碑文。");
        Emu.press(game, -2);
        Emu.press(game, -5);
        see(game, "先做些准备。");
        done(game);
        // Level and attribute points are noted before a plain confirm picks studying the stele.
        place(scene, 8, 2);
        int level = scene.player.stats[5];
        short points = scene.player.attributes[0];
        walkUntilDialog(game, -1);
        see(game, "石碑上刻着碑文。");
        Emu.press(game, -5);
        see(game, "楚虽三户，");
        until(game, -5, "亡秦必楚！");
        // 字刚打完时按下的键会被清掉：按到这句话关掉为止
        assertTrue(Emu.pressUntil(game, -5, () -> !"亡秦必楚！".equals(Emu.dialog(game)), 8000));
        // 瞬移到(5,6)（也是复活点），走到(5,7)，再走到(4,7)施放技能（效果12）
        assertTrue(Emu.waitUntil(() -> scene.effectList.size() > 0, 10000));
        assertTrue(Emu.waitUntil(() -> game.errorIndex == 2, 10000));
        tile(scene, 4, 7);
        // stats[29] and stats[30] hold the respawn tile set by the teleport; the level rises by
        // one, attribute points by 7 in all, and the script has hidden the wolf and set its map
        // flag to 7.
        assertEquals("5,6", scene.player.stats[29] + "," + scene.player.stats[30]);
        assertEquals(level + 1, scene.player.stats[5]);
        assertEquals(points + 2 + 5, scene.player.attributes[0]);
        assertEquals(-1, wolf.stats[7]);
        assertEquals(7, scene.mapFlag(1, WOLF, 0, false));
        see(game, "叔父，起兵吧！");
        // viewMode 5 is the ending, whose dialog holds every line of textTable[18] joined without
        // breaks; confirming returns to the title menu.
        assertTrue(Emu.pressUntil(game, -5, () -> game.viewMode == 5, 8000));
        assertEquals(String.join("", game.splitLines(game.textTable[18])), Emu.dialog(game));
        assertTrue(Emu.pressUntil(game, -5, () -> game.gameState == 100, 20000));
        // 标题音乐重新响起；之后的对话框照常等按键（继续游戏，没有存档）
        assertTrue(Emu.waitUntil(() -> music(scene, "titleMusic") == Player.STARTED, 5000));
        assertNotEquals(Player.STARTED, music(scene, "mapMusic"));
        assertTrue(Emu.waitFor(game, "selectedFrame", 4, 3000));
        assertEquals(0, Emu.getInt(game, "cursor"));
        // On the title menu, the confirm must bring the no-save line, which stays for a second
        // until confirmed and then starts a new game.
        assertTrue(Emu.pressUntil(game, -5, () -> Emu.dialog(game) != null || game.gameState != 100, 5000));
        String noSave = game.getLine(game.textTable[4], 2);
        see(game, noSave);
        Emu.sleep(1000);
        assertEquals(noSave, Emu.dialog(game));
        Emu.press(game, -5);
        assertTrue(Emu.waitFor(game, "gameState", 101, 5000));
    }

    // 新游戏并说完进村对话；timer为false时停掉村里的定时字幕（游戏线程也在写，写到稳定）
    private static GameCanvas village(boolean timer) {
        GameCanvas game = Emu.newGame();
        GameScreen scene = Emu.scene(game);
        // Confirms through the opening talk until play is idle on screen state 4, within 20 s.
        assertTrue(Emu.pressUntil(game, -5, () -> Emu.idle(game) && scene.statValue(0, 0, false) == 4, 20000));
        // statValue(5, 0, true) is repeated until the timer reads 0, since the game thread also
        // writes it.
        while (!timer && scene.statValue(5, 0, false) != 0) {
            scene.statValue(5, 0, true);
            Emu.sleep(150);
        }
        return game;
    }

    // 一直按key，直到对话框显示text
    private static void until(GameCanvas game, int key, String text) {
        // The text doubles as the failure message; pressing stops once it shows or after 8 s.
        assertTrue(text, Emu.pressUntil(game, key, () -> text.equals(Emu.dialog(game)), 8000));
    }

    // 按确定键把对话说完，回到操作
    private static void done(GameCanvas game) {
        assertTrue(Emu.pressUntil(game, -5, () -> Emu.idle(game), 10000));
    }

    // 等对话框逐字显示完text
    private static void see(GameCanvas game, String text) {
        // The wait's result is ignored, so the assertion after it reports the actual dialog when
        // the text never arrived.
        Emu.waitUntil(() -> text.equals(Emu.dialog(game)), 8000);
        assertEquals(text, Emu.dialog(game));
    }

    // 准备：把玩家放到(col,row)格，面朝上
    private static void place(GameScreen scene, int col, int row) {
        Unit player = scene.player;
        // Pixel position in values and the tile in stats[0] and stats[1] are written together so
        // they agree; setState(2, 0) faces up and the view is centred on the player.
        scene.tileToScreen(col, row, player.values);
        player.stats[0] = (byte) col;
        player.stats[1] = (byte) row;
        player.setState(2, 0);
        scene.centerView(player.values[0], player.values[1], false, true);
        Emu.sleep(200);
    }

    // 当前地图上脚本号为script的对象
    private static Unit object(GameScreen scene, int script) {
        for (int i = 0; i < scene.objects.size(); i++) {
            Unit unit = (Unit) scene.objects.elementAt(i);
            // stats[8] holds the script number; if no object has it, the test fails with an
            // AssertionError.
            if (unit.stats[8] == script) return unit;
        }
        throw new AssertionError("no object " + script);
    }

    // 视野中有村民转过身来（不再朝下）
    private static boolean villagerTurned(GameScreen scene) {
        for (int i = 0; i < scene.objects.size(); i++) {
            Unit unit = (Unit) scene.objects.elementAt(i);
            // Units without frames or off screen are skipped; a stats[9] that is not a multiple of
            // 4 counts as no longer facing down.
            if (unit.frames != null && unit.onScreen && unit.stats[9] % 4 != 0) return true;
        }
        return false;
    }

    // 按住方向键直到出现对话框；返回途中见到的淡出(1)和淡入(2)
    private static int walkUntilDialog(GameCanvas game, int key) {
        int fades = 0;
        // The key is held, not tapped, and is released even when the 10 s limit ends the loop.
        game.keyPressed(key);
        long end = System.currentTimeMillis() + 10000;
        while (Emu.dialog(game) == null && System.currentTimeMillis() < end) {
            int mode = Emu.getInt(game, "flashMode");
            // flashMode is polled every 2 ms: mode 0 sets bit 1 and mode 1 sets bit 2, so a
            // fade-out then a fade-in returns 3, and a negative mode adds nothing.
            if (mode >= 0) fades |= 1 << mode;
            Emu.sleep(2);
        }
        game.keyReleased(key);
        return fades;
    }

    /**
     * Compares col and row as one string so that a failure shows both.
     */
    private static void tile(GameScreen scene, int col, int row) {
        assertEquals(col + "," + row, scene.player.stats[0] + "," + scene.player.stats[1]);
    }

    private static int music(GameScreen scene, String player) {
        // Reads the named Player field of the scene and returns its state, for comparing with
        // Player.STARTED.
        return ((Player) Emu.get(scene, player)).getState();
    }

    // 整个重画后的画面（HUD底板是/mt.png的颜色才算画完）
    private static int[] repaint(GameCanvas game) {
        // Up to 40 full redraws (dirtyFlags 3), 50 ms apart, until pixel (1, 200) matches the HUD
        // base colour; the last frame is returned even if it never does.
        int[] rgb = null;
        for (int i = 0; i < 40; i++) {
            Emu.scene(game).dirtyFlags = 3;
            rgb = Emu.screen(game);
            if ((rgb[200 * 176 + 1] & 0xFFFFFF) == 0x1E1E24) break;
            Emu.sleep(50);
        }
        return rgb;
    }

    private static int at(int[] rgb, int x, int y) {
        // Frames are 176 pixels wide and stored row by row; masking off alpha lets colours compare
        // as 0xRRGGBB.
        return rgb[y * 176 + x] & 0xFFFFFF;
    }
}
