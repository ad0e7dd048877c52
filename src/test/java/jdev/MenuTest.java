/*
 * Drives a running game through its key codes to check the in-game menu, its system submenu,
 * saving and loading. The helpers open the game menu, step a cursor and confirm. Tests then poll
 * scene.statValue(0, 0, false) for the screen state, which is 4 while walking the map and 12 on
 * the system menu, and game.gameState for title-level states. Each test builds its own game, and
 * every wait has a timeout because the game thread updates state on its own.
 */
package jdev;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

// 游戏菜单、系统菜单、存档与读档（P16-P18）
public class MenuTest {

    // 左软键打开游戏菜单，选第item项
    private static void gameMenu(GameCanvas game, int item) {
        assertTrue(Emu.gameMenu(game));
        // The pause lets the menu finish opening before the right-key steps are counted on its
        // cursor.
        Emu.sleep(400);
        Emu.step(game, -4, item, game, "cursor");
        Emu.press(game, -5);
    }

    // 系统菜单第item项
    private static void systemMenu(GameCanvas game, int item) {
        // Index 4 of the game menu opens the system menu, which the next line waits for as screen
        // state 12.
        gameMenu(game, 4);
        GameScreen scene = Emu.scene(game);
        assertTrue(Emu.waitUntil(() -> scene.statValue(0, 0, false) == 12, 3000));
        // The system menu moves with the down key; the assertion makes a lost keypress fail here
        // instead of confirming the wrong entry.
        Emu.step(game, -2, item, scene, "systemCursor");
        assertEquals(item, scene.systemCursor);
        Emu.press(game, -5);
    }

    /**
     * Item i must open screen states[i], so item 2 opens state 10, and the right soft key must
     * bring the screen back to 4 each time.
     */
    @Test
    public void gameMenuOpensEachScreenAndSoftKeyReturns() {
        GameCanvas game = Emu.newGame();
        GameScreen scene = Emu.scene(game);
        assertTrue(Emu.gameMenu(game));
        // Opening the menu fills messageLines with the lines of textTable[1]; the right soft key
        // closes it before the loop reopens it for each item.
        assertArrayEquals(GameCanvas.splitLines(game.textTable[1]), game.messageLines);
        Emu.press(game, -7);
        int[] states = {8, 9, 10, 7, 12};
        for (int i = 0; i < states.length; i++) {
            gameMenu(game, i);
            final int state = states[i];
            assertTrue("item " + i, Emu.waitUntil(() -> scene.statValue(0, 0, false) == state, 3000));
            Emu.press(game, -7);
            assertTrue("item " + i, Emu.waitUntil(() -> scene.statValue(0, 0, false) == 4, 3000));
        }
    }

    @Test
    public void systemMenuResumeSoundHelpAboutAndTitle() {
        GameCanvas game = Emu.newGame();
        GameScreen scene = Emu.scene(game);
        systemMenu(game, 0);
        assertTrue(Emu.waitUntil(() -> scene.statValue(0, 0, false) == 4, 3000));

        // Item 3 leaves sound off, and one confirm turns it back on.
        systemMenu(game, 3);
        assertFalse(scene.soundOn);
        Emu.press(game, -5);
        assertTrue(scene.soundOn);

        // No further pair of down and confirm reopens the menu, so the test expects the system
        // menu to remain with its cursor kept: after sound come help (gameState 3), about (4) and
        // the title (100), with the right soft key returning to 101 in between.
        Emu.press(game, -2);
        Emu.press(game, -5);
        assertTrue(Emu.waitFor(game, "gameState", 3, 3000));
        Emu.press(game, -7);
        assertTrue(Emu.waitFor(game, "gameState", 101, 3000));
        Emu.press(game, -2);
        Emu.press(game, -5);
        assertTrue(Emu.waitFor(game, "gameState", 4, 3000));
        // 进村时项羽的对话（style 1）之后，关于游戏照样画出正文（正文色0xB69D35）
        assertTrue(Arrays.stream(Emu.screen(game)).anyMatch(c -> (c & 0xFFFFFF) == 0xB69D35));
        Emu.press(game, -7);
        assertTrue(Emu.waitFor(game, "gameState", 101, 3000));

        Emu.press(game, -2);
        Emu.press(game, -5);
        assertTrue(Emu.waitFor(game, "gameState", 100, 5000));
    }

    @Test
    public void systemMenuSavesAndRestarts() {
        GameCanvas game = Emu.newGame();
        GameScreen scene = Emu.scene(game);
        systemMenu(game, 1);
        assertTrue(Emu.waitUntil(() -> "游戏已成功保存".equals(Emu.dialog(game)), 3000));
        Emu.pressUntil(game, -5, () -> Emu.dialog(game) == null, 3000);
        // Money changed after saving must not survive the restart picked with down and confirm, so
        // the game starts again with 500 on map 0.
        scene.player.money = 1234;
        Emu.press(game, -2);
        Emu.press(game, -5);
        assertTrue(Emu.waitUntil(() -> scene.player.money == 500, 5000));
        assertEquals(0, game.currentMap);
    }

    @Test
    public void continueBringsBackSavedGame() {
        GameCanvas game = Emu.newGame();
        GameScreen scene = Emu.scene(game);
        Player2 player = scene.player;
        // Holding down for 400 ms moves the player off the start tile, so the saved position
        // differs from a new game's.
        Emu.hold(game, -2, 400);
        player.money = 777;
        player.inventory[1][0] = 1;
        player.inventory[1][1] = 4;
        player.stats[5] = 3;
        player.skillLevels = 1;
        player.equipment[0] = 13;
        scene.questStates[0] = 1;
        systemMenu(game, 1);
        assertTrue(Emu.waitUntil(() -> "游戏已成功保存".equals(Emu.dialog(game)), 3000));
        Emu.pressUntil(game, -5, () -> Emu.dialog(game) == null, 3000);
        // The position is read once the save dialog is gone and compared after loading.
        int x = player.stats[0], y = player.stats[1];

        // A second canvas picks title item 0 (continue) and must reach play (gameState 101) with
        // every value set above restored.
        GameCanvas again = Emu.menu(0);
        assertTrue(Emu.waitFor(again, "gameState", 101, 5000));
        GameScreen loaded = Emu.scene(again);
        Player2 back = loaded.player;
        assertEquals(0, again.currentMap);
        assertEquals(x, back.stats[0]);
        assertEquals(y, back.stats[1]);
        assertEquals(777, back.money);
        assertEquals(4, back.inventory[1][1]);
        assertEquals(13, back.equipment[0]);
        assertEquals(3, back.stats[5]);
        assertEquals(1, back.skillLevels);
        assertEquals(1, loaded.questStates[0]);
    }
}
