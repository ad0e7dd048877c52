/*
 * Checks the title screen from launch: the any-key hint, the six-item menu wheel, and each entry:
 * continue without a save, new game with its intro, the sound setting, help and about. Each test
 * starts from Emu.midletCanvas or Emu.menu(n), which opens title item n. Progress is read from
 * gameState: 1 for the title, 100 for the menu, 101 in play, and 2 to 4 for the sound, help and
 * about screens, each waited for with a timeout.
 */
package jdev;

import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

// 标题画面的各项功能（T1-T7）
public class TitleTest {

    @Test
    public void startShowsLogoTitleAndMenuWheel() {
        GameCanvas game = Emu.midletCanvas();
        assertNotNull(Emu.scene(game));
        assertTrue(Emu.waitFor(game, "gameState", 1, 10000));
        assertTrue(Emu.waitUntil(() -> (Boolean) Emu.get(game, "showAnyKeyHint"), 5000));
        // Key code 49 is the MIDP number key 1, used here as the any-key; the menu then holds
        // textTable[0] split into six lines.
        Emu.press(game, 49);
        Emu.waitFor(game, "gameState", 100, 3000);
        assertEquals(100, game.gameState);
        assertTrue(Emu.waitFor(game, "selectedFrame", 4, 3000));
        assertArrayEquals(game.splitLines(game.textTable[0]), game.messageLines);
        assertEquals(6, game.messageLines.length);
        // The wheel wraps: right and down advance, up and left go back. From 0, right gives 1,
        // down gives 2, up twice returns to 0, and left from 0 wraps to the last item, 5.
        Emu.step(game, -4, 1, game, "cursor");
        assertEquals(1, Emu.getInt(game, "cursor"));
        Emu.step(game, -2, 1, game, "cursor");
        assertEquals(2, Emu.getInt(game, "cursor"));
        Emu.step(game, -1, 2, game, "cursor");
        assertEquals(0, Emu.getInt(game, "cursor"));
        Emu.step(game, -3, 1, game, "cursor");
        assertEquals(5, Emu.getInt(game, "cursor"));
    }

    @Test
    public void continueWithoutSaveStartsNewGame() throws Exception {
        // The store is deleted and a failure, as when none exists, is ignored, so no save can be
        // found.
        try {
            RecordStore.deleteRecordStore("game");
        } catch (Exception e) {
        }
        GameCanvas game = Emu.menu(0);
        Emu.waitUntil(() -> Emu.dialog(game) != null, 5000);
        assertEquals(game.getLine(game.textTable[4], 2), Emu.dialog(game));
        Emu.press(game, -5);
        assertTrue(Emu.waitFor(game, "gameState", 101, 5000));
        assertEquals(0, game.currentMap);
    }

    @Test
    public void newGamePlaysIntroThenFirstMap() {
        GameCanvas game = Emu.menu(1);
        assertTrue(Emu.waitFor(game, "gameState", 101, 5000));
        GameScreen scene = Emu.scene(game);
        assertTrue(Emu.waitUntil(() -> game.playingIntro && "项羽".equals(scene.speakerName), 5000));
        assertTrue(Emu.waitUntil(() -> game.getLine(game.textTable[17], 0).equals(Emu.dialog(game)), 5000));
        assertTrue(Emu.pressUntil(game, -5, () -> "项梁".equals(scene.speakerName), 5000));
        assertTrue(Emu.pressUntil(game, -5, () -> Emu.idle(game), 20000));
        assertEquals(0, game.currentMap);
        // A stats[7] of -1 marks a hidden unit, so the player must be shown, with a positive
        // values[15], after the intro.
        assertTrue(scene.player.stats[7] >= 0);
        assertTrue(scene.player.values[15] > 0);
    }

    @Test
    public void soundSettingSwitchesMusicOffAndOn() {
        GameCanvas game = Emu.menu(2);
        assertTrue(Emu.waitFor(game, "gameState", 2, 3000));
        GameScreen scene = Emu.scene(game);
        // Down then confirm picks the second option, which turns sound off, stops the title music
        // and returns to the menu. Stepping right twice reaches item 2 again, where confirming the
        // first option turns both back on.
        Emu.press(game, -2);
        Emu.press(game, -5);
        assertTrue(Emu.waitFor(game, "gameState", 100, 3000));
        assertFalse(scene.soundOn);
        assertNotEquals(Player.STARTED, ((Player) Emu.get(scene, "titleMusic")).getState());
        Emu.step(game, -4, 2, game, "cursor");
        Emu.press(game, -5);
        assertTrue(Emu.waitFor(game, "gameState", 2, 3000));
        Emu.press(game, -5);
        assertTrue(Emu.waitFor(game, "gameState", 100, 3000));
        assertTrue(scene.soundOn);
        assertEquals(Player.STARTED, ((Player) Emu.get(scene, "titleMusic")).getState());
    }

    @Test
    public void helpScrollsAndReturns() {
        GameCanvas game = Emu.menu(3);
        assertTrue(Emu.waitFor(game, "gameState", 3, 3000));
        // Down scrolls the help text one step, seen as cursor 1, and the right soft key returns to
        // the menu.
        Emu.press(game, -2);
        assertEquals(1, Emu.getInt(game, "cursor"));
        Emu.press(game, -7);
        assertTrue(Emu.waitFor(game, "gameState", 100, 3000));
        // splitLines keeps an empty string for the blank line between two newlines.
        assertArrayEquals(new String[]{"方向键：行走", "", "5：攻击"}, GameCanvas.splitLines("方向键：行走\n\n5：攻击"));
    }

    @Test
    public void aboutWrapsTextWithHeadings() {
        GameCanvas game = Emu.menu(4);
        assertTrue(Emu.waitFor(game, "gameState", 4, 3000));
        // The about text is wrapped into several lines, the first of them a heading marked with
        // '#'.
        assertTrue(game.helpLines.length > 1);
        assertTrue(game.helpLines[0].startsWith("#"));
        Emu.press(game, -5);
        assertTrue(Emu.waitFor(game, "gameState", 100, 3000));
    }
}
