/*
 * Opens main-menu item 2, presses down and confirm there, goes back, steps left and confirms the
 * exit, then confirms the message getMessage(7, -1) and waits until the static CatMID.instance is
 * null. A fresh GameCanvas must then report sound off and a positive saveRecordId.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

// 退出（T7）：保存设置，询问是否存档，结束MIDlet；单独一个类，因为MIDlet结束后不能再开新局
public class ExitTest {

    @Test
    public void exitKeepsSettingsAsksToSaveThenEndsMidlet() {
        GameCanvas game = Emu.menu(2);
        Emu.waitFor(game, "gameState", 2, 3000);
        Emu.press(game, -2);
        Emu.press(game, -5);
        assertTrue(Emu.waitFor(game, "selectedFrame", 4, 3000));
        Emu.sleep(200);
        Emu.step(game, -3, 1, game, "cursor");
        Emu.press(game, -5);
        Emu.waitUntil(() -> Emu.dialog(game) != null, 5000);
        assertEquals(game.getMessage(7, -1), Emu.dialog(game));
        Emu.press(game, -5);
        assertTrue(Emu.waitUntil(() -> Emu.get(CatMID.class, "instance") == null, 5000));
        GameScreen again = Emu.scene(new GameCanvas());
        assertFalse(again.soundOn);
        assertTrue(again.saveRecordId > 0);
    }
}
