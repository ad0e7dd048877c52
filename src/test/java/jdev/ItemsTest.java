/*
 * Tests the bag, quick slots, shop, smith and mining, starting in the village with village(). Each
 * test writes Player2 arrays directly to set up goods and money, drives menus with pressUntil on
 * cursor fields, and answers dialogs by exact text through ask and answer. Each inventory slot is
 * an [id, count] pair: low slots hold stackable goods under their own id, and slots from 13 up are
 * treated as equipment slots. place and talkTo move the player beside a target, so a single arrow
 * press starts the interaction.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

// 物品与经济：包裹和装备、快捷物品、商店、冶炼打造、挖矿（P11-P15）
public class ItemsTest {

    // 村庄(地图0)中掌柜和铁匠的脚本号，见data/cgs1_content.py
    static final int SHOPKEEPER = 5, SMITH = 6;

    // P11：游戏菜单→包裹：装备长戟（力量和外形改变）、看详情、卸下；'#'换到消耗品页，放上快捷栏，服用虎骨酒
    @Test
    public void bagEquipsTakesOffAndUsesConsumables() {
        GameCanvas game = village();
        GameScreen scene = Emu.scene(game);
        Player2 player = scene.player;
        player.inventory[5][0] = 5; // 准备：一坛虎骨酒，快捷栏清空
        player.inventory[5][1] = 1;
        player.itemSlots[0] = player.itemSlots[1] = -1;
        int strength = player.values[4];
        int[][] look = player.frames;
        assertTrue(Emu.pressUntil(game, -6, () -> game.messageLines != null, 3000)); // 左软键：游戏菜单转盘
        // Cursor 1 on the menu wheel leads to the bag, and statValue 9 is the bag screen the test
        // waits for.
        assertTrue(Emu.pressUntil(game, -4, () -> Emu.getInt(game, "cursor") == 1, 3000));
        assertTrue(Emu.pressUntil(game, -5, () -> scene.statValue(0, 0, false) == 9, 3000));
        // 从装备栏往下走到包裹格，确定看详情，再确定装备
        assertTrue(Emu.pressUntil(game, -2, () -> Emu.getInt(scene, "equipFocus") == 1, 5000));
        assertTrue(Emu.pressUntil(game, -5, () -> scene.itemDetailShown, 3000));
        ask(game, -5, "装备此物品？", true);
        // Equipment slot 2 takes item 29, its bag count drops to 0, and strength values[4] rises
        // by 5.
        assertEquals(29, player.equipment[2]);
        assertEquals(0, player.inventory[29][1]);
        assertEquals(strength + 5, player.values[4]);
        assertFalse(scene.swordMode); // 戟是B类兵器：换一套外形
        // The new look is the frame set that spriteTable[1][5] picks, a different array from the
        // one saved earlier.
        assertSame(game.frameSets[scene.spriteTable[1][5]], player.frames);
        assertNotSame(look, player.frames);
        // 往上回到装备栏，右移到兵器栏，卸下
        assertTrue(Emu.pressUntil(game, -1, () -> Emu.getInt(scene, "equipFocus") == 0, 3000));
        assertTrue(Emu.pressUntil(game, -4, () -> Emu.getInt(scene, "slotCursor") == 2, 3000));
        ask(game, -5, "卸下此装备？", true);
        assertEquals(-1, player.equipment[2]);
        assertEquals(strength, player.values[4]);
        assertTrue(scene.swordMode);
        assertSame(look, player.frames);
        // The removed item returns to slot 20.
        assertEquals(29, player.inventory[20][0]);
        // '#'：消耗品页（止血散、回气丹、虎骨酒）
        assertTrue(Emu.pressUntil(game, 35, () -> scene.bagPage == 1, 3000));
        ask(game, -5, "放入快捷栏1", true);
        assertTrue(Emu.pressUntil(game, -4, () -> Emu.getInt(scene, "itemCursor") == 1, 3000));
        ask(game, -5, "放入快捷栏3", true);
        // After two assignments, quick slot 1 holds item 0 and quick slot 3 holds item 3.
        assertArrayEquals(new byte[]{0, 3}, player.itemSlots);
        int con = player.values[6];
        assertTrue(Emu.pressUntil(game, -4, () -> Emu.getInt(scene, "itemCursor") == 2, 3000));
        ask(game, -5, "感觉更强了", false);
        assertEquals(con + 2, player.values[6]);
        assertEquals(0, player.inventory[5][1]);
        // The derived values follow: max health is ten times values[6], max inner power is six
        // times values[7], and health refills to the new max.
        assertEquals((con + 2) * 10, player.values[11]);
        assertEquals(player.values[7] * 6, player.values[12]);
        assertEquals(player.values[11], player.values[15]);
        assertTrue(Emu.pressUntil(game, -7, () -> scene.statValue(0, 0, false) == 4, 3000));
    }

    // P12：1、3键服用快捷栏上的药：生命、内力回升，数量减少；用完一格就清空
    @Test
    public void quickKeysUsePotionsAndEmptySlot() {
        GameCanvas game = village();
        Player2 player = Emu.scene(game).player;
        player.values[15] = 10;
        player.values[16] = 0;
        // 49 is '1': it is pressed until slot 0 has 2 left, one use.
        assertTrue(Emu.pressUntil(game, 49, () -> player.inventory[0][1] == 2, 3000));
        // 10 + 40 = 50, with a tolerance of 6 for natural regeneration between polls.
        assertEquals(50, player.values[15], 6); // 止血散：生命+40（另有自然回复）
        // 51 is '3'; one dose of slot 3 takes inner power from 0 to 30.
        assertTrue(Emu.pressUntil(game, 51, () -> player.inventory[3][1] == 1, 3000));
        assertEquals(30, player.values[12]);
        assertEquals(30, player.values[16]); // 回气丹：内力+30，正好到上限
        // 满血时不超过上限；最后一瓶用完，快捷栏1清空，再按无效
        assertTrue(Emu.pressUntil(game, 49, () -> player.inventory[0][1] == 0, 3000));
        assertEquals(player.values[11], player.values[15]);
        assertEquals(-1, player.itemSlots[0]);
        Emu.press(game, 49);
        assertEquals(0, player.inventory[0][1]);
    }

    // P13：掌柜打开商店：买药扣钱，'#'换到卖出，半价卖出，右软键离开
    @Test
    public void shopBuysAndSellsAtHalfPrice() {
        GameCanvas game = village();
        GameScreen scene = Emu.scene(game);
        Player2 player = scene.player;
        openShop(game);
        assertFalse(scene.sellMode);
        ask(game, -5, "是否购买?", true);
        // Money worked back from the sale below: selling at half price pays 10, so the potion
        // costs 20, and 480 + 20 means 500 to start.
        assertEquals(480, player.money);
        assertEquals(4, player.inventory[0][1]);
        // 光标能到的最后一格（第17格）也有货：玉佩，80
        assertTrue(Emu.pressUntil(game, -1, () -> Emu.getInt(scene, "itemCursor") == 15, 3000));
        assertTrue(Emu.pressUntil(game, -4, () -> Emu.getInt(scene, "itemCursor") == 16, 3000));
        ask(game, -5, "是否购买?", true);
        // 480 - 80 = 400.
        assertEquals(400, player.money);
        assertEquals(37, player.inventory[13][0]);
        assertTrue(Emu.pressUntil(game, 35, () -> scene.sellMode, 3000));
        ask(game, -5, "是否卖出?", true);
        assertEquals(410, player.money);
        assertEquals(3, player.inventory[0][1]);
        assertTrue(Emu.pressUntil(game, -7, () -> scene.statValue(0, 0, false) == 4, 3000));
    }

    // P13：钱不够、药满9个、包裹没有空格时不卖给你；任务道具不收
    @Test
    public void shopRefusesWithoutMoneyWhenFullAndQuestItems() {
        GameCanvas game = village();
        GameScreen scene = Emu.scene(game);
        Player2 player = scene.player;
        openShop(game);
        player.money = 10;
        ask(game, -5, "是否购买?", true);
        answer(game, "金钱不足", false);
        assertEquals(10, player.money);
        assertEquals(3, player.inventory[0][1]);
        player.money = 5000;
        // 9 is the stack size at which buying stops.
        player.inventory[0][1] = 9;
        ask(game, -5, "是否购买?", true);
        answer(game, "包裹已满", false);
        assertEquals(9, player.inventory[0][1]);
        for (int s = 13; s < player.inventory.length; s++) { // 装备格全满
            player.inventory[s][0] = 13;
            player.inventory[s][1] = 1;
        }
        // Down to cursor 5 and right to 6, the pickaxe; it goes into slot 7 and so needs no free
        // equipment slot.
        assertTrue(Emu.pressUntil(game, -2, () -> Emu.getInt(scene, "itemCursor") == 5, 3000));
        assertTrue(Emu.pressUntil(game, -4, () -> Emu.getInt(scene, "itemCursor") == 6, 3000));
        ask(game, -5, "是否购买?", true); // 铁镐：放在物品格7，不占装备格
        assertEquals(1, player.inventory[7][1]);
        assertEquals(4900, player.money);
        // Cursor 9 is an item that needs an equipment slot, and slots 13 and up are all full.
        assertTrue(Emu.pressUntil(game, -4, () -> Emu.getInt(scene, "itemCursor") == 9, 3000));
        ask(game, -5, "是否购买?", true); // 布巾：需要空的装备格
        answer(game, "包裹已满", false);
        assertEquals(4900, player.money);
        // 卖出：第4件（物品格13）是任务道具狼牙
        player.inventory[13][0] = 43;
        assertTrue(Emu.pressUntil(game, 35, () -> scene.sellMode, 3000));
        assertTrue(Emu.pressUntil(game, -4, () -> Emu.getInt(scene, "itemCursor") == 3, 3000));
        ask(game, -5, "是否卖出?", true);
        answer(game, "此物品为任务道具", false);
        assertEquals(1, player.inventory[13][1]);
        assertEquals(4900, player.money);
        // 玉佩不再上架：只有16件货，第17格是空的，买不到东西
        GameCanvas.getPackedValue(scene.itemData, 37, 10, 0, null, true);
        assertTrue(Emu.pressUntil(game, 35, () -> !scene.sellMode, 3000));
        assertTrue(Emu.pressUntil(game, -1, () -> Emu.getInt(scene, "itemCursor") == 15, 3000));
        assertTrue(Emu.pressUntil(game, -4, () -> Emu.getInt(scene, "itemCursor") == 16, 3000));
        Emu.press(game, -5);
        // No dialog within 1 s means the confirm on the empty cell bought nothing.
        assertFalse(Emu.waitUntil(() -> Emu.dialog(game) != null, 1000));
        assertEquals(4900, player.money);
    }

    // P14：铁匠的五格转盘，确定打开冶炼单；两块铁矿炼成一块铁锭
    @Test
    public void smithSmeltsIronFromOre() {
        GameCanvas game = village();
        GameScreen scene = Emu.scene(game);
        Player2 player = scene.player;
        // Three ore in slot 8. Smelting uses two, leaving 1, and puts one ingot (id 10) into slot
        // 10.
        player.inventory[8][0] = 8;
        player.inventory[8][1] = 3;
        openSmith(game);
        assertEquals(0, scene.craftCursor);
        // Cursor 2 on the smith's wheel is smelting.
        assertTrue(Emu.pressUntil(game, -4, () -> scene.craftCursor == 2, 5000));
        assertTrue(Emu.pressUntil(game, -5, () -> game.messageLines != null, 3000));
        // The confirm window shows textTable[10] split into lines.
        assertArrayEquals(GameCanvas.splitLines(game.textTable[10]), game.messageLines);
        ask(game, -5, "冶炼成功", false);
        assertEquals(1, player.inventory[8][1]);
        assertEquals(10, player.inventory[10][0]);
        assertEquals(1, player.inventory[10][1]);
        // After crafting, statValue stays 13, the smith screen that openSmith waits for.
        assertEquals(13, scene.statValue(0, 0, false));
    }

    // P14：没有材料时“材料不足”，装备格全满时“包裹已满”，都不出成品
    @Test
    public void smithRefusesWithoutMaterialsOrRoom() {
        GameCanvas game = village();
        GameScreen scene = Emu.scene(game);
        Player2 player = scene.player;
        openSmith(game);
        assertTrue(Emu.pressUntil(game, -4, () -> scene.craftCursor == 1, 5000));
        assertTrue(Emu.pressUntil(game, -5, () -> game.messageLines != null, 3000)); // 铸剑：铁剑要一块铁锭
        ask(game, -5, "材料不足", false);
        assertEquals(0, player.inventory[10][1]);
        // Slots from 20 are filled with id 13, so the product has no room; one ingot in slot 10
        // makes the materials check pass.
        for (int s = 20; s < player.inventory.length; s++) {
            player.inventory[s][0] = 13;
            player.inventory[s][1] = 1;
        }
        player.inventory[10][0] = 10;
        player.inventory[10][1] = 1;
        assertTrue(Emu.pressUntil(game, -5, () -> game.messageLines != null, 3000));
        ask(game, -5, "包裹已满", false);
        for (int s = 0; s < player.inventory.length; s++) {
            // No slot may hold id 22, so nothing was crafted.
            assertNotEquals(22, player.inventory[s][0]);
        }
    }

    // P15：荒野的矿石：没有铁镐“需要铁镐”；有铁镐问“是否挖矿？”，挖一阵，迟早得到铁矿或铜矿
    @Test
    public void miningNeedsPickaxeAndYieldsOre() {
        GameCanvas game = village();
        GameScreen scene = Emu.scene(game);
        Player2 player = scene.player;
        // Tile (8,5) facing right; holding right from there crosses into map 1.
        place(scene, 8, 5, 1);
        assertTrue(Emu.pressUntil(game, -4, () -> game.currentMap == 1, 8000));
        answer(game, "荒野狼多，须小心。", true); // 初到荒野的独白
        assertTrue(Emu.waitUntil(() -> Emu.idle(game), 5000));
        for (int i = 0; i < scene.objects.size(); i++) { // 准备：藏起狼和弓手，免得挖矿被打断
            Unit unit = (Unit) scene.objects.elementAt(i);
            if (unit.isHostile() != 0) Emu.hide(unit);
        }
        // 木箱：包裹里只有卖空的两格（数量0、编号还在），一对玉玦就放进这两格
        for (int s = 20; s < player.inventory.length; s++) {
            player.inventory[s][0] = (byte) (s < 22 ? 22 : 13);
            player.inventory[s][1] = (byte) (s < 22 ? 0 : 1);
        }
        // Tile (2,8) facing left, next to the box.
        place(scene, 2, 8, 3);
        ask(game, -3, "木箱里有一对玉玦。", true);
        answer(game, "箱底还有一包金创药。", true);
        // Slot 21 takes id 45, and slot 20 ends up as id 44 with count 1.
        assertTrue(Emu.waitUntil(() -> player.inventory[21][0] == 45, 3000));
        assertArrayEquals(new byte[]{44, 1}, player.inventory[20]);
        assertEquals(1, player.inventory[21][1]);
        // Tile (2,1) facing left, next to the ore.
        place(scene, 2, 1, 3);
        ask(game, -3, "需要铁镐", false);
        player.inventory[7][0] = 7;
        player.inventory[7][1] = 1;
        long end = System.currentTimeMillis() + 90000;
        // Keeps digging until slot 8 or slot 9 has any ore, for up to 90 s.
        while (player.inventory[8][1] + player.inventory[9][1] == 0 && System.currentTimeMillis() < end) {
            ask(game, -3, "是否挖矿？", true);
            // 11 is the digging action, set right after answering yes.
            assertEquals(11, player.stats[10]);
            // Digging ends either with no find, when stats[10] leaves 11, or with a dialog naming
            // the ore.
            assertTrue(Emu.waitUntil(() -> player.stats[10] != 11 || Emu.dialog(game) != null, 8000));
            if (Emu.dialog(game) != null) {
                assertTrue(Emu.waitUntil(() -> "得到铁矿石".equals(Emu.dialog(game)) || "得到铜矿石".equals(Emu.dialog(game)), 3000));
                assertTrue(Emu.pressUntil(game, -5, () -> Emu.idle(game), 5000));
            }
        }
        // Whichever slot holds ore must also hold the matching id.
        assertTrue(player.inventory[8][1] > 0 ? player.inventory[8][0] == 8 : player.inventory[9][1] > 0 && player.inventory[9][0] == 9);
    }

    // 准备：新游戏，停掉村庄的定时字幕（游戏线程每帧也在写它，写到稳定为止）
    private static GameCanvas village() {
        GameCanvas game = Emu.newGame();
        GameScreen scene = Emu.scene(game);
        assertTrue(Emu.pressUntil(game, -5, () -> Emu.idle(game) && scene.statValue(0, 0, false) == 4, 20000));
        do {
            scene.statValue(5, 0, true);
            Emu.sleep(150);
        } while (scene.statValue(5, 0, false) != 0);
        return game;
    }

    // 准备：把玩家放到(col,row)格，朝向dir（0下1右2上3左）
    private static void place(GameScreen scene, int col, int row, int dir) {
        Player2 player = scene.player;
        scene.tileToScreen(col, row, player.values);
        player.stats[0] = (byte) col;
        player.stats[1] = (byte) row;
        player.setState(dir, 0);
        // Moves the view to the player's new pixel position.
        scene.centerView(player.values[0], player.values[1], false, true);
        Emu.sleep(200);
    }

    // 把玩家放到脚本号为script的村民右边，按左键走过去，听完它的话
    private static void talkTo(GameCanvas game, int script, String text) {
        GameScreen scene = Emu.scene(game);
        for (int i = 0; i < scene.objects.size(); i++) {
            Unit unit = (Unit) scene.objects.elementAt(i);
            // The player stands one column to the right, facing left; when several units match,
            // the last one wins.
            if (unit.stats[8] == script) place(scene, unit.stats[0] + 1, unit.stats[1], 3);
        }
        ask(game, -3, text, true);
    }

    private static void openShop(GameCanvas game) {
        talkTo(game, SHOPKEEPER, "客官看看货吧。");
        assertTrue(Emu.waitUntil(() -> Emu.scene(game).statValue(0, 0, false) == 11, 3000));
    }

    private static void openSmith(GameCanvas game) {
        talkTo(game, SMITH, "打铁炼钢找我。");
        assertTrue(Emu.waitUntil(() -> Emu.scene(game).statValue(0, 0, false) == 13, 3000));
    }

    // 按key直到出现对话框，再回答它
    private static void ask(GameCanvas game, int key, String text, boolean yes) {
        assertTrue(Emu.pressUntil(game, key, () -> Emu.dialog(game) != null, 5000));
        answer(game, text, yes);
    }

    // 等对话框显示text，然后确定（yes）或用右软键关掉
    private static void answer(GameCanvas game, String text, boolean yes) {
        assertTrue(text + " / " + Emu.dialog(game), Emu.waitUntil(() -> text.equals(Emu.dialog(game)), 8000));
        // Presses until the text changes rather than until the dialog is gone, so a follow-up
        // dialog can come next.
        assertTrue(Emu.pressUntil(game, yes ? -5 : -7, () -> !text.equals(Emu.dialog(game)), 3000));
        Emu.sleep(150);
    }
}
