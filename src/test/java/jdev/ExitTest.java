package jdev;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// 退出（T7）：保存设置，询问是否存档，结束MIDlet；单独一个类，因为MIDlet结束后不能再开新局
public class ExitTest {

    @Test
    public void exitAsksToSaveThenEndsMidlet() throws Exception {
        GameCanvas game = Emu.menu(5);
        Emu.waitUntil(() -> Emu.dialog(game) != null, 5000);
        assertEquals(game.getMessage(7, -1), Emu.dialog(game));
        Emu.press(game, -5);
        assertTrue(Emu.waitUntil(() -> Emu.get(CatMID.class, "instance") == null, 5000));
        RecordStore store = RecordStore.openRecordStore("game", false);
        assertTrue(store.getNumRecords() >= 2);
    }
}
