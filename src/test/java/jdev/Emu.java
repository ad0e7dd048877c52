/*
 * Runs the game inside a headless MicroEmulator in the test process and gives tests key input,
 * waits and field access. start boots the emulator and the MIDlet once per JVM. title makes a
 * fresh GameCanvas current and pushes through to the title menu; menu picks an entry from there,
 * and newGame goes on through the opening until the player is idle. Key helpers call keyPressed
 * and keyReleased directly with fixed sleeps, and the wait helpers poll a condition or a reflected
 * field against a deadline. Private fields go through get, set and getInt, which wrap reflection
 * errors in RuntimeException.
 */
package jdev;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// 测试辅助：在进程内的无界面MicroEmulator中运行CatMID，按键输入，读取状态和画面
final class Emu {

    /**
     * Shared by every test in the JVM; last is the canvas of the previous session, which title
     * stops.
     */
    static CatMID midlet;
    static GameCanvas last;

    // 启动一次模拟器和MIDlet（内存RMS，与测试共用类加载器）
    static synchronized CatMID start() {
        // The null check inside a synchronized method boots the emulator only once, even when
        // tests call start from several places.
        if (midlet == null) {
            Headless.main(new String[]{"--usesystemclassloader", "jdev.CatMID"});
            midlet = (CatMID) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    // MIDlet自己的画布
    static GameCanvas midletCanvas() {
        // Reads the MIDlet's private canvas field by reflection and makes it the current display.
        GameCanvas game = (GameCanvas) get(start(), "canvas");
        Display.getDisplay(midlet).setCurrent(game);
        return game;
    }

    // 新开一局：新画布成为当前画面，等到标题菜单
    static GameCanvas title() {
        start();
        // 停掉上一局的游戏线程，免得和这一局抢CPU
        if (last != null) set(last, "quitRequested", true);
        GameCanvas game = last = new GameCanvas();
        Display.getDisplay(midlet).setCurrent(game);
        // Holds confirm until gameState reaches 1, then taps confirm until it reaches 100, with no
        // deadline on the tapping.
        game.keyPressed(-5);
        waitFor(game, "gameState", 1, 10000);
        game.keyReleased(-5);
        while (game.gameState != 100) {
            press(game, -5);
        }
        waitFor(game, "selectedFrame", 4, 3000);
        sleep(200);
        return game;
    }

    // 新开一局，选主菜单第item项
    static GameCanvas menu(int item) {
        GameCanvas game = title();
        // Moves right item times, each press waiting for cursor to change, then asserts that the
        // cursor index equals item.
        step(game, -4, item, game, "cursor");
        org.junit.Assert.assertEquals(item, getInt(game, "cursor"));
        press(game, -5);
        return game;
    }

    // 新游戏：看完开场，回到玩家操作
    static GameCanvas newGame() {
        GameCanvas game = menu(1);
        // Waits for play state 101 and for the intro to start before pressing through it, so
        // confirm presses are not spent on the menu.
        waitFor(game, "gameState", 101, 5000);
        waitUntil(() -> game.playingIntro, 5000);
        pressUntil(game, -5, () -> idle(game), 30000);
        return game;
    }

    // 玩家可以操作：没有对话框、开场或过渡
    static boolean idle(GameCanvas game) {
        // transitionMode is read by reflection; zero or below counts as no transition.
        return game.gameState == 101 && !game.inDialog && !game.playingIntro && dialog(game) == null
                && getInt(game, "transitionMode") <= 0;
    }

    // 一次按下并松开
    static void press(GameCanvas game, int key) {
        game.keyPressed(key);
        // 60 ms down and 300 ms after release, about 360 ms per press; every helper built on press
        // runs at this pace.
        sleep(60);
        game.keyReleased(key);
        sleep(300);
    }

    static void press(GameCanvas game, int key, int times) {
        for (int i = 0; i < times; i++) {
            press(game, key);
        }
    }

    // 按times次方向键，每次等到光标o.field变了再按下一次（菜单动画中按下的键会被清掉，重按）
    static void step(GameCanvas game, int key, int times, Object o, String field) {
        for (int i = 0; i < times; i++) {
            int before = getInt(o, field);
            // Up to five presses per step, each followed by up to 1 s of waiting for the field to
            // change.
            for (int tries = 0; tries < 5 && getInt(o, field) == before; tries++) {
                press(game, key);
                waitUntil(() -> getInt(o, field) != before, 1000);
            }
        }
    }

    // 左软键打开游戏菜单（地图字幕等占住画面时按键不起作用，重按）
    static boolean gameMenu(GameCanvas game) {
        // A non-null messageLines means the menu opened; up to 10 tries of about 1.5 s each.
        for (int tries = 0; tries < 10 && game.messageLines == null; tries++) {
            press(game, -6);
            waitUntil(() -> game.messageLines != null, 1500);
        }
        return waitFor(game, "selectedFrame", 4, 3000);
    }

    // 按住一段时间
    static void hold(GameCanvas game, int key, int millis) {
        game.keyPressed(key);
        sleep(millis);
        game.keyReleased(key);
        // The pause after release gives the game a frame or more to see the key go up before the
        // next input.
        sleep(160);
    }

    // 让单位隐身（隐身的单位不动也不被打）；游戏线程可能正改它的状态，写到稳定为止
    static void hide(Unit u) {
        do {
            u.setState(0, 0);
            u.stats[7] = -1;
            sleep(120);
        } while (u.stats[7] >= 0 || u.stats[10] != 0);
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    static Object get(Object o, String name) {
        try {
            // Also takes a Class, for static fields; f.get then gets null as its target.
            Class c = o instanceof Class ? (Class) o : o.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o instanceof Class ? null : o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object o, String name, boolean value) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.setBoolean(o, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int getInt(Object o, String name) {
        return ((Number) get(o, name)).intValue();
    }

    /**
     * Polls every 20 ms and returns false on timeout rather than failing, so callers choose
     * whether to assert.
     */
    static boolean waitFor(Object o, String name, int value, int millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (getInt(o, name) == value) return true;
            sleep(20);
        }
        return false;
    }

    // 一直按某键，直到条件成立
    static boolean pressUntil(GameCanvas game, int key, BooleanSupplier done, int millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (done.getAsBoolean()) return true;
            press(game, key);
        }
        // One last check after the deadline, so a condition met during the final press still
        // counts.
        return done.getAsBoolean();
    }

    static boolean waitUntil(BooleanSupplier done, int millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (done.getAsBoolean()) return true;
            sleep(20);
        }
        return done.getAsBoolean();
    }

    // 当前对话框的文字（没有对话框时为null）
    static String dialog(GameCanvas game) {
        // wrappedLines holds the dialog's text split into lines. Joining them with no separator
        // gives the string that tests compare to texts and literals.
        String[] lines = (String[]) get(game, "wrappedLines");
        if (lines == null) return null;
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) text.append(lines[i]);
        return text.toString();
    }

    static GameScreen scene(GameCanvas game) {
        return (GameScreen) get(game, "scene");
    }

    // 画面：把画布画到一张图上，取像素
    static int[] screen(GameCanvas game) {
        // An off-screen image of 176 by 208; paint draws into it and getRGB copies its pixels with
        // a row stride of 176.
        Image image = Image.createImage(176, 208);
        Graphics g = image.getGraphics();
        game.paint(g);
        int[] rgb = new int[176 * 208];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
        return rgb;
    }
}
