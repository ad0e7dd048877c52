/*
 * Runs a full-screen phone game canvas. The constructor reads one packed resource file into
 * memory, indexes its sections and starts a thread whose run method drives the start-up countdown,
 * the loading step, the title menu and the per-frame GameScreen updates on a 50 ms budget.
 * Blocking helpers such as runMenu, runDialog, runDialogLoop and changeState each run their own
 * input and repaint loop on that thread, so the main loop waits until they return. Key callbacks
 * only set shared input fields, which nextInput reads once per poll. paint picks what to draw from
 * shared fields such as gameState, cursor, selectedFrame, wrappedLines and animStep.
 */
package jdev;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏画布类，继承FullCanvas用于全屏显示和处理游戏逻辑
public final class GameCanvas extends FullCanvas implements Runnable {

    // 各种向量用于存储游戏不同元素
    protected Vector uiFrames;
    /**
     * Frame sets filled by loadSprites. In each vector, element 0 is the short[] of image
     * references and element 1 is the int[] of frame entries. drawVectorFrame draws nothing until
     * both are present.
     */
    protected Vector questPanel;
    protected Vector attrPanel;
    protected Vector skillPanel;
    protected Vector equipPanel;
    protected Vector itemPanel;
    protected Vector bgFrames;
    protected Vector effectFrames;
    protected Vector systemPanel;
    public Vector scrollArrows;
    public Vector currentMenu;
    protected Vector overlayFrames;
    protected Vector textFrames;
    protected Vector hudFrames;

    // 按键映射数组
    private byte[] keyMap;
    /**
     * Last key code from keyPressed, after key-map translation. Zero means no key is held.
     * nextInput returns it on each poll while it is set.
     */
    private int pendingKey;
    /**
     * Set non-zero when the key is released. nextInput then delivers the held key one more time
     * and clears all input state, so a tap shorter than one poll is still seen once.
     */
    private int releasePending;

    /**
     * Top edge of the stepped colour bands that drawTextBox uses in viewMode 5. runDialogLoop sets
     * it to 165, or to 10 when subState is 1.
     */
    protected short baseY;
    /**
     * Geometry of the current dialog box, set by runDialogLoop and read by paint and drawTextBox.
     * panelY is the top edge, panelHeight the clamped height and contentWidth the screen width
     * minus 8.
     */
    private short panelY;
    private short panelHeight;
    private short contentWidth;
    /**
     * Copy of the dialog type passed to runDialogLoop. Its low three bits decide which keys end
     * the dialog and which button hints paint draws. The bit of value 8 asks for a full scene
     * redraw when the dialog closes.
     */
    private byte menuFlags;
    /**
     * Frame index that drawTitle draws behind the menu label. runDialog steps it by one every 50
     * ms to animate between entries. The value -1 suppresses the title frame after the title menu
     * is left.
     */
    protected byte selectedFrame;

    /**
     * Index of the highlighted option in itemLabels. runDialogLoop packs it into the upper bits of
     * its result.
     */
    private byte selectedItem;
    /**
     * Number of scroll positions for the current page or dialog. moveCursor treats it as the item
     * count, so cursor ranges from 0 to scrollLines - 1.
     */
    private int scrollLines;
    /**
     * Positive while paint draws the top and bottom letterbox bars. playTransition sets it to 1
     * when opening and back to -1 after closing.
     */
    private byte transitionMode;
    /**
     * Fade mask selector for paint: -1 means none, 0 uses animStep directly for the alpha and 1
     * uses 15 - animStep. Only fadeScreen sets it.
     */
    private byte flashMode;
    protected byte lineHeight;
    /**
     * Text box layout chosen by runDialogLoop from the dialog style. 1 shows a speaker box with
     * typewriter text, 5 shows a sliding box with stepped colours, and 0 is the plain box. It is
     * reset to 0 when the dialog ends.
     */
    protected byte viewMode;
    /**
     * When not -1, paint shows only scene.texts[40 + errorIndex] on a black screen and skips
     * everything else.
     */
    protected byte errorIndex;
    private boolean showLoadingBar;
    protected boolean overlayVisible;

    public int dialogX;
    public int dialogY;
    /**
     * Ends the main loop in run once set; choice 5 of the title menu sets it before exiting.
     */
    private boolean quitRequested;
    private boolean paused;
    protected boolean playingIntro;
    protected boolean initialized;
    /**
     * While true, drawTextBox uses the framed panel background and paint uses box style 1, as
     * during the load-failure message in handleMenuChoice.
     */
    protected boolean inDialog;
    private boolean allowCancel;
    private boolean showAnyKeyHint;

    /**
     * Value 1 moves the style-5 text region to the top: baseY becomes 10 and the bottom margin
     * becomes nearly the full screen height.
     */
    protected byte subState;

    /**
     * Percentage shown by the loading bar. It goes from 10 to 100 while updateImageRefs loads
     * images and is set to -1 afterwards; paint draws the bar only while it is positive.
     */
    private byte loadProgress;
    /**
     * Top and bottom edges of the letterbox bars. paint recomputes bottomY from animStep on each
     * frame that shows bars.
     */
    private int topY;
    private int bottomY;
    /**
     * Kept above zero by nothing in this class. keyPressed sets it to -1 for a fresh press, and
     * nextInput turns -1 back to 0.
     */
    private byte repeatDelay;
    /**
     * Counts down by one on each nextInput call after a release. keyPressed uses it to tell a
     * fresh press from a quick re-press.
     */
    private byte keyCooldown;

    /**
     * Shared selection and scroll index. Menus use it as the highlighted entry, and scrolling
     * pages and dialogs use it as the first visible line. Each blocking loop resets it on entry.
     */
    private int cursor;
    /**
     * Typewriter state. currentLine is the wrapped line being revealed. textPos counts characters
     * revealed across all lines and is compared with line lengths when earlier lines are drawn.
     */
    protected int currentLine;
    public byte textPos;
    private Thread gameThread;
    /**
     * Scene that owns the map, player and sound. It is created in the constructor and used by run,
     * paint and the dialogs.
     */
    private GameScreen scene;

    // 记录按下的按键
    protected final void keyPressed(int key) {
        // Translates the raw code through keyMap pairs: an even entry holds a device code and the
        // following odd entry holds the code the game uses. A code with no match passes through
        // unchanged.
        if (keyMap != null) {
            for (int i = 0; i < keyMap.length; i += 2) {
                if (key == keyMap[i]) {
                    key = keyMap[i + 1];
                    break;
                }
            }
        }

        // 加载倒计时中按键可缩短等待
        if (gameState == 0 && frameCounter > 1) {
            // During the start-up countdown (state 0) a press only shortens the remaining count
            // and is not queued. A count of 9 becomes 7, 5 becomes 3 and 2 becomes 1.
            if (frameCounter > 7)
                frameCounter = 7;
            else if (frameCounter > 3)
                frameCounter = 3;
            else
                frameCounter = 1;
            return;
        }
        // Only a change of key resets state, so repeat events for the key already held do nothing.
        // repeatDelay becomes -1 only when nothing was held and the cooldown has run out. The
        // earlier release flag is cleared so the new key is not dropped on the next poll.
        if (pendingKey != key) {
            repeatDelay = (byte) ((pendingKey == 0 && keyCooldown <= 0) ? -1 : 0);
            pendingKey = key;
            releasePending = 0;
        }
    }

    // 按键释放后结束当前按键并设置冷却
    protected final void keyReleased(int key) {
        // The cooldown of 8 lasts eight nextInput polls, and keyPressed reads it to tell a quick
        // re-press from a fresh one. The key itself stays pending until nextInput has returned it
        // once more.
        if (pendingKey != 0) {
            releasePending = -1;
            if (keyCooldown <= 0) keyCooldown = 8;
        }
        // While playing, releasing any key also zeroes the scene's blockTime and calls release on
        // the player, whatever key was released.
        if (gameState == 101) {
            scene.blockTime = 0;
            scene.player.release();
        }
    }

    /**
     * Frame entries drawn behind the current dialog, passed to showDialog. runDialogLoop clears it
     * when the dialog ends.
     */
    private int[] subFrames;            // 子帧数组
    protected int[] frameSetInfo;       // 帧集合信息
    /**
     * Two ints per sprite. The first packs the image index in bits 24-31 and the atlas x and y,
     * each stored plus 2048, in two 12-bit fields. The second packs the transform code in bits
     * 24-31 and the width and height in 12 bits each.
     */
    private int[] spriteTable;          // 精灵表
    protected int[] metaTable;          // 元数据表
    /**
     * Multi-part frames. A frame entry with bit 31 set is an index into this table. Each element
     * packs a sprite index in bits 20-30 and x and y offsets, each stored plus 512, in 10 bits
     * each.
     */
    protected int[][] frameTable;       // 帧表
    protected int[][][] frameSets;      // 帧集合
    /**
     * Offset tables from the resource header. Table 1 feeds loadTable, table 2 loadBytes and table
     * 4 loadSprites; table 5 feeds loadScene and sizes the scene. Only the length of table 3 is
     * used, as the image count.
     */
    private int[][] resourceIndex;      // 资源索引

    protected Image[] images;           // 图像数组
    protected Font font;                // 字体
    public int frameCounter;            // 帧计数器
    /**
     * One reference count per image slot. updateImageRefs loads an image whose count is positive
     * and drops it once the count is zero or below.
     */
    public byte imageRefCounts[];       // 图像引用计数

    protected String[] textTable;       // 文本表
    public String[] helpLines;          // 帮助文本行
    private String[] wrappedLines;      // 文本换行后的行
    public String[] messageLines;       // 消息文本行
    private String[] itemLabels;        // 物品标签
    private String resourcePath = "/cgs1.png";  // 资源路径
    /**
     * Indexed by image slot: updateImageRefs passes the path at index i to Image.createImage for
     * slot i. Its order must therefore match the image references stored in the resource data.
     */
    private String[] imagePaths = {
            "/st.png",
            "/mt.png",
            "/xg5.png",
            "/xg1.png",
            "/staff01.png",
            "/xg2.png",
            "/sc00.png",
            "/map3.png",
            "/yuan.png",
            "/djzb.PNG",
            "/map2.png",
            "/tiger.png",
            "/wolf.png",
            "/pig.png",
            "/main_ui.png",
            "/xg4.png",
            "/shinei2.png",
            "/i.PNG",
            "/bridge.png",
            "/house1.png",
            "/g3.png",
            "/xiangyu.png",
            "/yl2.PNG",
            "/yuji.png",
            "/ting.png",
            "/map4.png",
            "/map1.png",
            "/pf.png",
            "/x.png",
            "/leshen.png",
            "/qinbing.png",
            "/shusheng.png",
            "/tufeilouluo.png",
            "/tufeitoumu.png",
            "/xiangliang.png",
            "/yingbu.png",
            "/yintong.png",
            "/zhuangshi.png",
            "/cunfu.png",
            "/guanjia.png",
            "/laozhe-.png",
            "/g1.png",
            "/woman.png",
            "/s.png",
            "/2.png",
            "/mouse.png",
            "/house3.png",
            "/house.png",
            "/house2.png",
            "/tiewu.png",
            "/qb.png",
            "/map.png",
            "/tree.png",
            "/r1.png",
            "/g2.png",
            "/shinei1.png",
            "/lanshan.png",
            "/fish.png",
            "/gui.png",
            "/tiejiang.png",
            "/helm.png",
            "/lu.png",
            "/bird.png",
            "/xg3.PNG",
            "/wall.png",
            "/jiantou.PNG",
            "/qing.png",
            "/gao.png",
            "/num.png",
            "/fuhao.png",
            "/butterfly.png",
            "/log2.png",
            "/mbox_logo.png",
            "/onion.png",
    };

    /**
     * Screen size used for clipping, centring and layout throughout the class. It is static, so it
     * is shared by every instance.
     */
    static short screenHeight;              // 屏幕高度
    static short screenWidth = 128;         // 屏幕宽度

    static {
        screenHeight = 128;
    }

    /**
     * Screen selector for run and paint: 0 is the start-up countdown, 1 loading, 2 the settings
     * page, 3 the scrolling text page, 4 the help page, 100 the title menu and 101 play.
     */
    public byte gameState;

    /**
     * The whole resource file after its first byte, kept in memory. The first four bytes stay
     * zero, so stored offsets count from the start of the header int. Each loader opens a new
     * stream over this array and skips to its offset.
     */
    private byte resourceData[];
    protected byte currentMap;

    /**
     * Row count that drawMenu shows at once. A value of 0 or less means all rows.
     */
    public byte visibleItems;

    // 构造函数初始化游戏画布
    public GameCanvas() {

        // Input and text state start empty. frameCounter 10 is the countdown that run steps down
        // every 500 ms and that keyPressed can shorten.
        this.showLoadingBar = true;
        this.keyMap = null;
        this.pendingKey = 0;
        this.repeatDelay = 0;
        this.keyCooldown = 0;
        this.releasePending = 0;
        this.frameCounter = 10;
        // 初始化字体和行高
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // Row pitch for all text layout: the font height plus 2 pixels of spacing.
        this.lineHeight = (byte) (this.font.getHeight() + 2);
        // 初始化各种向量
        this.scrollArrows = new Vector();
        this.currentMenu = new Vector();
        this.textFrames = new Vector();
        // 游戏状态初始化
        this.quitRequested = false;
        this.paused = false;
        this.allowCancel = true;
        this.messageLines = null;
        this.uiFrames = new Vector();
        this.attrPanel = new Vector();
        this.skillPanel = new Vector();
        this.equipPanel = new Vector();
        this.itemPanel = new Vector();
        this.questPanel = new Vector();
        this.systemPanel = new Vector();
        this.effectFrames = new Vector();
        this.bgFrames = new Vector();
        this.overlayFrames = new Vector();
        this.hudFrames = new Vector();
        this.selectedFrame = -1;
        this.errorIndex = -1;
        this.subState = -1;
        this.wrappedLines = null;
        this.itemLabels = null;
        this.subFrames = null;
        this.currentLine = 0;
        this.textPos = 0;
        this.transitionMode = -1;
        this.topY = 0;
        this.bottomY = 0;
        this.flashMode = -1;
        try {
            // 获取资源输入流
            InputStream resourceStream = this.getClass().getResourceAsStream(this.resourcePath);
            // The file is read in two passes. First the header int is read and the rest is copied
            // into resourceData. Then a second stream over that array parses the index tables and
            // global tables in a fixed order.
            DataInputStream dataInput = new DataInputStream(resourceStream);

            // 读取资源头部信息
            dataInput.skip(1);
            // Header int: bits 24-31 give the number of offset tables, bit 23 says a screen size
            // and key map follow, and the low 23 bits give the size counted from this int. For
            // example, 0x05800400 means 5 tables, the flag set and a size of 1024.
            int resourceInfo = dataInput.readInt();
            boolean hasScreenInfo = (resourceInfo >> 23 & 1) != 0;
            this.resourceIndex = new int[resourceInfo >> 24][];

            // 读取资源数据
            int resourceSize = resourceInfo & 8388607;
            this.resourceData = new byte[resourceSize];
            // Filling from index 4 leaves room for the header int already read, so stored offsets
            // match positions in resourceData.
            dataInput.readFully(resourceData, 4, resourceSize - 4);
            dataInput.close();

            // 创建数据输入流
            ByteArrayInputStream byteStream = new ByteArrayInputStream(resourceData);
            dataInput = new DataInputStream(byteStream);
            // Skips the four zero bytes that stand in for the header int, reaching the offset
            // tables.
            dataInput.skip(4);

            // 读取资源索引
            for (int i = 0; i < this.resourceIndex.length; ++i) {
                // Each offset table is a short count followed by that many ints.
                this.resourceIndex[i] = (int[]) readArray(dataInput, 0, 1);
            }
            // 初始化图像数组
            this.images = new Image[this.resourceIndex[3].length];
            // Every slot starts with a count of 1. A slot becomes free only after more releases
            // than loads.
            this.imageRefCounts = new byte[this.images.length];
            for (int i = 0; i < this.imageRefCounts.length; ++i) {
                this.imageRefCounts[i] = 1;
            }
            // 跳过资源路径并读取文本表
            dataInput.readUTF();
            this.textTable = (String[]) readArray(dataInput, 0, 0);

            // 读取各种表
            this.metaTable = (int[]) readArray(dataInput, 0, 1);

            // 初始化精灵表
            this.spriteTable = new int[dataInput.readShort() << 1];
            // The short read here is a sprite count. Each sprite takes two ints, hence the shift:
            // 40 sprites read 80 ints.
            this.spriteTable = (int[]) readArray(dataInput, this.spriteTable.length, 1);

            // 读取帧表
            int frameTableLength = dataInput.readShort();
            this.frameTable = new int[frameTableLength][];
            for (int i = 0; i < frameTableLength; ++i) {
                this.frameTable[i] = (int[]) readArray(dataInput, 0, 1);
            }

            // 初始化帧集合
            int frameSetsLength = dataInput.readByte();
            if (frameSetsLength < 0) frameSetsLength += 256;
            this.frameSetInfo = new int[frameSetsLength];
            this.frameSets = new int[frameSetsLength][][];
            for (int i = 0; i < frameSetsLength; ++i) {
                // Each frame set is one info int, a signed byte count, and that many int arrays,
                // each prefixed by its own short count.
                this.frameSetInfo[i] = dataInput.readInt();
                int frameSetLength = dataInput.readByte();
                this.frameSets[i] = new int[frameSetLength][];
                for (int j = 0; j < frameSetLength; ++j) {
                    this.frameSets[i][j] = (int[]) readArray(dataInput, 0, 1);
                }
            }

            // 读取额外信息（屏幕尺寸、按键映射）
            if (hasScreenInfo) {
                // The optional block is one skipped byte, then a short width and a short height,
                // then a byte count of key-map pairs read as 2 * count raw bytes.
                dataInput.readByte();
                this.screenWidth = dataInput.readShort();
                this.screenHeight = dataInput.readShort();
                int keyMapSize;
                if ((keyMapSize = dataInput.readByte()) > 0) {
                    this.keyMap = (byte[]) readArray(dataInput, keyMapSize << 1, 3);
                }
            }

            dataInput.close();
            this.screenWidth = 176;
            this.screenHeight = 208;
            // 创建游戏场景
            this.scene = new GameScreen(this, this.resourceIndex[5] == null ? 0 : this.resourceIndex[5].length);
            // 加载精灵和启动游戏线程
            this.loadSprites(0, this.currentMenu, true);
            // The game thread starts only after the tables, scene and menu sprites are in place,
            // and run reads all of them.
            this.gameThread = new Thread(this);
            this.gameThread.start();
        } catch (Exception e) {
        }
    }

    // 绘制菜单界面，包括菜单项和选中箭头
    private void drawMenu(Graphics graphics, String[] menuItems, int x, int y, int visibleCount) {
        // Draws the title menu list. Each row is lineHeight + 15 pixels high, and the rows are
        // centred on a column as wide as the widest label plus 16. A negative x or y centres the
        // block on the screen.
        graphics.setColor(3353934);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        int[] itemWidths = new int[menuItems.length];
        int maxItemWidth = this.measureLines(menuItems, itemWidths);
        maxItemWidth += 16;
        int itemHeight;
        if (visibleCount <= 0) visibleCount = menuItems.length;
        itemHeight = this.lineHeight + 15;
        int totalMenuWidth = maxItemWidth;
        int totalMenuHeight = itemHeight * visibleCount;
        if (x < 0) {
            // Subtraction binds tighter than the shift, so this is half the free width: a 176-wide
            // screen and a 96-wide menu give x = 40.
            x = this.screenWidth - totalMenuWidth >> 1;
        }
        if (y < 0) {
            y = this.screenHeight - totalMenuHeight >> 1;
        }

        this.drawVectorFrame(graphics, this.uiFrames, this.screenWidth / 2, this.screenHeight / 2, 33, -1);
        // The first visible row trails the cursor, so the cursor sits on the last visible row.
        // With visibleCount 3 and cursor 4, rows 2, 3 and 4 are drawn.
        int visible_item_index = this.cursor - visibleCount + 1;
        if (visible_item_index < 0) {
            visible_item_index = 0;
        }

        int drawX = x + totalMenuWidth / 2;
        int drawY = y + 1;
        for (int i = 0; i < visibleCount; ++i, drawY += itemHeight) {
            // The modulo keeps the index inside the list when visibleCount exceeds the rows left
            // after the first visible row.
            int drawIndex = (i + visible_item_index) % menuItems.length;
            if (this.scene.craftCursor == 4) {
                this.drawVectorFrame(graphics, this.uiFrames, drawX - itemWidths[0] / 2 + 3, drawY, 35, -1);
            } else {
                this.drawVectorFrame(graphics, this.uiFrames, drawX - itemWidths[0] / 2, drawY, 35, -1);
            }
            // The selected row gets its own colour and arrow frames placed 30 pixels beyond each
            // side of its label. Segment 1 of frame 36 is drawn on the left and segment 0 on the
            // right.
            graphics.setColor(drawIndex == this.cursor ? 15447552 : 16777215);
            graphics.drawString(menuItems[drawIndex], drawX - itemWidths[drawIndex] / 2, drawY + 2, Graphics.TOP | Graphics.LEFT);
            if (drawIndex == this.cursor) {
                int halfItemWidth = 1 + itemWidths[drawIndex] / 2;
                // 左侧箭头
                drawVectorFrame(graphics, uiFrames, drawX - halfItemWidth - 30,
                        drawY + (itemHeight / 2) - 3, 36, 1);
                // 右侧箭头
                drawVectorFrame(graphics, uiFrames, drawX + halfItemWidth + 30,
                        drawY + (itemHeight / 2) - 3, 36, 0);
            }
        }
    }

    // 显示选择菜单并等待确认，取消时返回-1
    final int runMenu(String[] items, int maxItems, int x, int y, boolean allowCancel) {
        // Blocks the calling thread and polls every 50 ms until a confirm key (-5, -6 or KEY_NUM5)
        // or, when allowCancel is true, a cancel key (-7 or -8) is pressed. It returns the cursor
        // index, or -1 on cancel. Every key first moves the cursor with wrapping in both axes.
        if (maxItems > items.length) maxItems = items.length;
        this.allowCancel = allowCancel;
        this.messageLines = items;
        this.cursor = 0;
        this.frameCounter = 0;
        this.visibleItems = (byte) maxItems;
        this.dialogX = x;
        this.dialogY = y;
        // Sets the scene's dirtyFlags to 127 before the loop and again on exit, the same value
        // used after every other overlay closes.
        this.scene.dirtyFlags = 127;
        this.resetInput();
        boolean running = true;
        while (running) {
            ++this.frameCounter;
            int input;
            if ((input = this.nextInput()) != 0) {
                // Mode 7 allows both axes and wraps: pressing -2 on the last of 5 items moves to
                // item 0.
                this.cursor = moveCursor(this.cursor, items.length, input, 7);
                switch (input) {
                    case -8:
                    case -7:
                        if (!this.allowCancel) {
                            break;
                        }
                        running = false;
                        this.cursor = -1;
                        this.scene.talking = false;
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        this.scene.talking = false;
                        running = false;
                        break;
                    default:
                        break;
                }
                this.resetInput();
            }
            if (running) {
                this.refreshScreen();
                this.pause(50);
            }
        }
        this.resetInput();
        this.messageLines = null;
        this.scene.dirtyFlags = 127;
        this.refreshScreen();
        return this.cursor;
    }

    // 上下黑边过渡动画，step>0时收起，否则展开
    final void playTransition(int step) {
        // With a positive step the bars close. animStep falls from 34 by step every 40 ms while
        // paint draws bars animStep * 2 pixels tall, and then the bars are switched off. Otherwise
        // animStep rises by -step from 1 to 35 with transitionMode 1; step -1 takes 35 frames of
        // 50 ms.
        if (step > 0) {
            for (animStep = 34; animStep >= 0; animStep = (short) (animStep - step)) {
                scene.dirtyFlags = 3;
                refreshScreen();
                pause(40);
            }
            transitionMode = -1;
            scene.dirtyFlags = 35;
            return;
        }
        topY = 0;
        bottomY = screenHeight - 2;
        transitionMode = 1;
        for (animStep = 1; animStep <= 35; animStep = (short) (animStep - step)) {
            // Near the end of the opening, the seven lines of text 17 are queued as scene
            // messages. At step 34, text 16 is shown as a style-5 dialog, which returns as soon as
            // it has slid in.
            if (animStep == 33) {
                scene.addMessage(getLine(textTable[17], 0), 3);
                scene.addMessage(getLine(textTable[17], 1), 4);
                scene.addMessage(getLine(textTable[17], 2), 3);
                scene.addMessage(getLine(textTable[17], 3), 4);
                scene.addMessage(getLine(textTable[17], 4), 3);
                scene.addMessage(getLine(textTable[17], 5), 4);
                scene.addMessage(getLine(textTable[17], 6), 4);
            }
            if (animStep == 34) {
                showDialog(textTable[16], null, 5);
                viewMode = 0;
            }
            refreshScreen();
            pause(50);
        }
    }

    // 主要的游戏运行方法，包含游戏状态管理和主循环
    public final void run() {
        // Body of gameThread. It runs the start-up sequence once and then the main loop until
        // quitRequested is set.
        long lastTime;
        int state;
        this.loadBytes(0);
        this.frameCounter = 10;
        // 预加载阶段
        while (this.frameCounter > 0) {
            --this.frameCounter;
            if (this.frameCounter <= 0) {
                this.loadSprites(1, this.currentMenu, false);
                this.gameState = 1;
            }
            this.pause(500);
            this.refreshScreen();
        }

        // Data tables and sprite sets load in order. Only the last loadSprites call passes true,
        // so the images referenced by every set are loaded in a single pass with one progress
        // sequence.
        this.loadTable(2, this.scene.unitStats);
        this.scene.texts = splitLines(this.textTable[8]);
        this.loadTable(0, this.scene.itemData);
        this.loadTable(1, this.scene.recipes);
        this.loadTable(3, this.scene.questData);
        this.loadSprites(2, this.scrollArrows, false);
        this.loadSprites(3, this.uiFrames, false);
        this.loadSprites(4, this.attrPanel, false);
        this.loadSprites(5, this.skillPanel, false);
        this.loadSprites(6, this.equipPanel, false);
        this.loadSprites(7, this.itemPanel, false);
        this.loadSprites(8, this.questPanel, false);
        this.loadSprites(9, this.systemPanel, false);
        this.loadSprites(10, this.bgFrames, false);
        this.loadSprites(11, this.effectFrames, false);
        this.loadSprites(12, this.overlayFrames, true);
        this.loadProgress = -1;
        // Help text is wrapped once to the page width, 38 pixels narrower than the screen, and the
        // raw string is dropped.
        this.helpLines = this.wrapText(this.textTable[3], this.screenWidth - 38);
        this.textTable[3] = null;
        // 等待任意键进入主游戏
        while (this.nextInput() == 0) {
            this.showAnyKeyHint = true;
            ++this.frameCounter;
            this.refreshScreen();
            this.pause(20);
        }
        this.showAnyKeyHint = false;

        this.gameState = 100;
        this.refreshScreen();

        // 主游戏循环
        try {
            lastTime = System.currentTimeMillis();
            // The main loop keeps running while paused, sleeping 50 ms per pass, and resumes
            // updates when showNotify clears the flag.
            while (!this.quitRequested) {
                if (!this.paused) {
                    // 根据游戏状态更新
                    switch (this.gameState) {
                        // Title state: music 0 plays and runDialog blocks, with cancel not
                        // allowed, until a menu entry is chosen. The list is placed three text
                        // rows above the bottom.
                        case 100:
                            this.scene.playMusic(0);
                            state = this.runDialog(this.splitLines(this.textTable[0]), 3, -1, this.screenHeight - this.lineHeight * 3 - 10, false);
                            this.handleMenuChoice(state);
                            this.resetInput();
                            break;
                        case 101:
                            state = this.nextInput();

                            // scene.update returning true ends play: the title sprites reload and
                            // the next pass shows the title menu. Otherwise keys -9 and -6 open
                            // the in-game menu from text 1, with cancel allowed.
                            if (this.scene.update(state)) {
                                this.gameState = 100;
                                this.loadSprites(1, this.currentMenu, true);
                            } else if (state != 0 && !this.scene.isNotPlaying()) {
                                switch (state) {
                                    case -9:
                                    case -6:
                                        state = this.runDialog(this.splitLines(this.textTable[1]), 0, -1, -1, true);
                                        this.handleMenuChoice(state);
                                        this.resetInput();
                                        break;
                                    default:
                                }
                            }
                            break;
                        default:
                    }
                } else {
                    this.pause(50);
                }
                // 帧时间控制和帧计数
                long currentTime = System.currentTimeMillis();
                // Sleeps for the rest of the 50 ms frame. If the work took 18 ms the thread sleeps
                // 32 ms; a frame that ran over starts the next one at once.
                if (currentTime - lastTime < 50L) {
                    Thread.sleep(50L - (currentTime - lastTime));
                }
                lastTime = System.currentTimeMillis();
                ++this.frameCounter;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 绘制当前选中项的标题
    private void drawTitle(Graphics graphics, String[] menuItems) {
        // Draws the label under the cursor over the frame picked by selectedFrame. In play the
        // frame comes from bgFrames and the label sits 47 pixels above the bottom; on the title it
        // comes from scrollArrows at y 9.
        int itemX;
        int itemY;
        String currentItem;
        if (gameState == 101) {
            drawVectorFrame(graphics, bgFrames, screenWidth / 2, screenHeight / 2, selectedFrame, -1);
            currentItem = menuItems[cursor];
            itemX = 98;
            itemY = screenHeight - 47;
        } else {
            drawVectorFrame(graphics, scrollArrows, screenWidth / 2, screenHeight / 2, selectedFrame, -1);
            currentItem = menuItems[cursor];
            itemX = 118;
            itemY = 9;
        }
        drawText(currentItem, itemX, itemY, graphics, 16777215, 0);
    }

    /**
     * 绘制文本框和相关内容
     */
    private void drawTextBox(Graphics graphics, int x, int y, int width, int height, String[] textLines,
                             int scrollOffset, int[] spriteFrames, int boxStyle) {
        // 根据不同的viewMode绘制文本框背景
        if (viewMode == 0) {
            // In viewMode 0, a plain full-screen panel is drawn when boxStyle is 0 outside dialog
            // mode, or when option labels are shown. Otherwise frame 51 of equipPanel is the
            // background.
            if (boxStyle == 0 && !inDialog || itemLabels != null) {
                // 普通对话框
                graphics.setColor(4079166);
                graphics.fillRect(0, 0, screenWidth, screenHeight); // 全屏填充
                drawVectorFrame(graphics, uiFrames, screenWidth / 2, screenHeight / 2, 33, -1);
            } else {
                // 带边框的对话框
                drawVectorFrame(graphics, equipPanel, screenWidth / 2, screenHeight / 2, 51, -1);
            }
        }
        if (spriteFrames != null) {
            short[] bounds = {0, 0, 0, 0};
            computeBounds(0, 0, spriteFrames[0], bounds, -1);
            drawSpriteFrame(graphics, spriteFrames, screenWidth / 2,
                    screenHeight / 2, frameCounter, -1, null);
        }
        graphics.setClip(x, y, width, height + 25);
        // 设置文本绘制参数
        int textY = y + 1;  // 文本起始Y坐标
        // Rows that fit in the box, less one for the button hint row when menuFlags has any low
        // bit set. A height of 184 with lineHeight 18 gives 10 rows, or 9 with a hint.
        int maxVisibleLines = height / lineHeight;  // 最大可见行数

        // 如果有按钮提示，需要留出空间
        if (wrappedLines != null && (menuFlags & 7) != 0) {
            maxVisibleLines--;
        }

        if (textLines == null) {
            return;
        }

        // 绘制文本行
        if (viewMode == 0 || viewMode == 5) {
            // Starts at line scrollOffset, so cursor scrolls the text, and stops at the end of
            // textLines.
            for (int index = 0, lineIndex = scrollOffset; index < maxVisibleLines; index++, lineIndex++) {
                if (lineIndex >= textLines.length) break;

                if (viewMode == 5) {
                    int lineColor;
                    // Lines at y 30 or above are drawn in six passes of lighter colours. Each pass
                    // starts its clip 4 pixels lower than the last, so every pass after the first
                    // covers all but the top 4 pixel rows of the one before, giving stepped bands
                    // below baseY. Lower lines get a single colour under a clip from baseY.
                    if (textY <= 30) {
                        // 顶部的行分段着色形成渐变
                        int startY = baseY, endY = baseY + 4;
                        lineColor = 12433078;
                        graphics.setClip(0, startY, screenWidth, endY);
                        drawText(textLines[lineIndex], x + 1, textY, graphics, lineColor, 0);
                        startY += 4;
                        endY += 4;
                        lineColor = 13617866;
                        graphics.setClip(0, startY, screenWidth, endY);
                        drawText(textLines[lineIndex], x + 1, textY, graphics, lineColor, 0);
                        startY += 4;
                        endY += 4;
                        lineColor = 14276053;
                        graphics.setClip(0, startY, screenWidth, endY);
                        drawText(textLines[lineIndex], x + 1, textY, graphics, lineColor, 0);
                        startY += 4;
                        endY += 4;
                        lineColor = 14868190;
                        graphics.setClip(0, startY, screenWidth, endY);
                        drawText(textLines[lineIndex], x + 1, textY, graphics, lineColor, 0);
                        startY += 4;
                        endY += 4;
                        lineColor = 15459813;
                        graphics.setClip(0, startY, screenWidth, endY);
                        drawText(textLines[lineIndex], x + 1, textY, graphics, lineColor, 0);
                        startY += 4;
                        endY += 4;
                        lineColor = 16052207;
                        graphics.setClip(0, startY, screenWidth, endY);
                        drawText(textLines[lineIndex], x + 1, textY, graphics, lineColor, 0);
                    } else {
                        graphics.setClip(0, baseY, screenWidth, screenHeight - 4);
                        lineColor = 16777215;
                    }
                    graphics.setColor(lineColor);
                    graphics.drawString(textLines[lineIndex], x + 1, textY, Graphics.TOP | Graphics.LEFT);
                } else if (textLines[lineIndex].length() > 0 &&
                        textLines[lineIndex].charAt(0) == '#') {

                    // 特殊格式的标题行
                    textY += 1;
                    // A line that starts with '#' is drawn without the marker, in a heading
                    // colour, with one extra pixel above and below.
                    drawText(textLines[lineIndex].substring(1), x + 2, textY,
                            graphics, 10453799, 2763306);
                    textY += 1;
                } else {
                    // 普通文本行
                    drawText(textLines[lineIndex], x + 2, textY,
                            graphics, 11967797, 2763306);
                }

                textY += lineHeight;
            }
        } else {
            // 逐字显示模式
            for (int scrollRow = 0; scrollRow < 1; scrollRow++) {
                // Typewriter view; the loop body runs once. It draws the line above once textPos
                // has passed that line's length, then the current partial line that runDialogLoop
                // is growing.
                textY = textY + scrollRow * lineHeight;
                // 绘制当前行之前的行
                int startRow = 0;
                if (currentLine > 0) startRow = currentLine - 1;
                for (int complRow = startRow; complRow < currentLine; complRow++) {
                    if (textPos > wrappedLines[currentLine - 1].length()) {
                        drawText(textLines[startRow], x + 1, textY + 6, graphics, 16777215, 0);
                        textY += lineHeight;
                    }
                }
                // 绘制当前行
                if (textLines != null)
                    drawText(textLines[currentLine], x + 1, textY + 6, graphics, 16777215, 0);
                // 如果是最后一行且全部绘制完成，结束
                if (currentLine + 1 == wrappedLines.length) {
                    if (textPos >= wrappedLines[currentLine].length()) {
                        break;
                    }
                }
            }
        }

        // Restores the full-screen clip so later drawing in paint is not cut to the box.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * 绘制消息框
     */
    private void drawMessage(Graphics graphics) {
        // In talk mode the list is drawn as a full menu. Otherwise only the entry under the cursor
        // is drawn over the animated title frame.
        if (messageLines == null) return;

        if (scene.talking) {
            drawMenu(graphics, messageLines, dialogX, dialogY, visibleItems);
        } else {
            drawTitle(graphics, messageLines);
        }
    }

    /**
     * 绘制数字
     */
    protected final void drawNumber(Graphics graphics, int x, int y, String numStr, boolean rightAlign, short[] clip) {
        // 根据对齐方式调整位置
        if (rightAlign) x -= (numStr.length() << 2);
        // 数字精灵表索引
        final int frames[] = (int[]) uiFrames.elementAt(1);
        // Draws numStr from a strip of 4-pixel-wide glyphs anchored at segment entry 37 of the ui
        // frames. Digits map to glyphs 0-9, and '-', '/' and '+' map to 10, 11 and 12. Each glyph
        // shifts the atlas x by 4 per glyph index, so '/' shifts by 44. Other characters leave a
        // 4-pixel gap.
        if (frames.length < 4) return;
        int spriteIndex = (frames[37] >> 20) & 2047;
        int offX = ((frames[37] >> 10) & 1023) - 512;
        int offY = (frames[37] & 1023) - 512;
        // 绘制每个字符
        for (int i = 0; i < numStr.length(); i++) {
            int glyph = numStr.charAt(i) - 48;
            switch (numStr.charAt(i)) {
                case '/':  // 斜杠
                    glyph = 11;
                    break;
                case '-':  // 负号
                    glyph = 10;
                    break;
                case '+':  // 加号
                    glyph = 12;
                    break;
            }

            // Characters outside the glyph range, such as letters or a space, are skipped but
            // still advance x.
            if (glyph >= 0 && glyph <= 12) {
                int sourceShiftX = glyph << 2;
                drawSprite(graphics, spriteIndex, offX + x, offY + y, clip, sourceShiftX);
            }
            x += 4;
        }
    }

    /**
     * 绘制向量帧
     */
    final void drawVectorFrame(Graphics graphics, Vector vector, int x, int y, int frameIndex, int segment) {
        // 向量至少需要两个元素
        if (vector.size() < 2) return;
        // frameIndex wraps modulo the number of frames inside drawSpriteFrame, so a running
        // counter animates the set.
        drawSpriteFrame(graphics, (int[]) vector.elementAt(1), x, y, frameIndex, segment, null);
    }

    /**
     * 格式化消息字符串，%0-%9 替换为参数
     */
    static String formatMessage(String messageFormat, String[] args) {
        // A '%' followed by a digit inserts that argument; missing or null arguments insert
        // nothing. A '%' followed by any other character inserts that character, so "%%" gives
        // '%', and a trailing '%' is kept. For example, "HP %0/%1" with {"5", "9"} gives "HP 5/9".
        String formattedMessage = "";
        for (int i = 0; i < messageFormat.length(); i++) {
            char ch = messageFormat.charAt(i);
            if (ch == '%' && i + 1 < messageFormat.length()) {
                if ((ch = messageFormat.charAt(++i)) >= '0' && ch <= '9') {
                    int argIndex = ch - '0';
                    if (argIndex < args.length && args[argIndex] != null)
                        formattedMessage += args[argIndex];
                } else
                    formattedMessage += ch;
            } else
                formattedMessage += ch;
        }
        return formattedMessage;
    }

    /**
     * 清理场景对象
     */
    private void clearScene(GameScreen scene) {
        // Lowers the counts of the scene's images without loading or freeing any, then drops every
        // per-map array so that loadScene can rebuild them.
        scene.npcs.removeAllElements();
        scene.objects.removeAllElements();
        updateImageRefs(scene.sceneImageRefs, 0);

        scene.sceneImageRefs = null;
        scene.mapParams = null;
        scene.cellMasks = null;
        scene.tileData = null;
        scene.mapTexts = null;
        scene.mapScripts = null;
        scene.mapCells = null;
    }

    /**
     * 释放向量中的资源
     */
    final void releaseVector(Vector vector) {
        // Only lowers the image counts. Images are dropped at the next updateImageRefs call with
        // bit 2 set, so an image shared with a set loaded right after stays in memory.
        if (vector.size() > 0) updateImageRefs((short[]) vector.elementAt(0), 0);
        vector.removeAllElements();
    }


    /**
     * 计算边界矩形
     */
    final void computeBounds(int centerX, int centerY, int frameIndex, short[] bounds, int segment) {
        // 初始化临时矩形
        short[] tempBounds = new short[]{0, 0, 0, 0};
        // Fills bounds (left, top, right, bottom) with the union of the sprite rectangles of one
        // frame entry around the centre. A segment of 0 or more limits it to that segment.
        // Example: two 10 by 10 sprites at offsets (-5, 0) and (5, 0) around (0, 0) give (-10, -5,
        // 10, 5).
        int[] frameData = new int[]{frameIndex};
        boolean firstSegment = false;

        // 获取帧数据
        if (frameIndex >> 31 != 0) {
            frameData = frameTable[frameIndex & 2147483647];
        }

        if (frameData.length <= 0) return;
        // 处理每个段
        for (int i = 0; i < frameData.length; i++) {
            if (segment >= 0 && i != segment) continue;
            // 提取段信息
            int spriteIndex = (frameData[i] >> 20) & 2047;
            // Offsets are stored plus 512, so a field value of 500 means -12 pixels.
            int x = ((frameData[i] >> 10) & 1023) - 512;
            int y = (frameData[i] & 1023) - 512;
            if (!firstSegment) {
                computeSpriteRect(centerX + x, centerY + y, spriteIndex, bounds);
                firstSegment = true;
            } else {
                // 计算精灵矩形并合并
                computeSpriteRect(centerX + x, centerY + y, spriteIndex, tempBounds);

                if (bounds[0] > tempBounds[0]) bounds[0] = tempBounds[0];
                if (bounds[1] > tempBounds[1]) bounds[1] = tempBounds[1];
                if (bounds[2] < tempBounds[2]) bounds[2] = tempBounds[2];
                if (bounds[3] < tempBounds[3]) bounds[3] = tempBounds[3];
            }
        }
    }

    /**
     * 计算精灵矩形
     */
    private void computeSpriteRect(int centerX, int centerY, int spriteIndex, short[] rect) {
        // The rectangle is centred on the point: a 10 by 6 sprite at (50, 40) gives (45, 37, 55,
        // 43).
        final int index = spriteIndex << 1;
        final int width = (spriteTable[index + 1] >> 12) & 4095;
        final int height = spriteTable[index + 1] & 4095;

        rect[0] = (short) (centerX - (width >> 1));
        rect[1] = (short) (centerY - (height >> 1));
        rect[2] = (short) (rect[0] + width);
        rect[3] = (short) (rect[1] + height);
    }

    /**
     * 计算向量边界
     */
    final void computeVectorBounds(int centerX, int centerY, Vector vector, int frameIndex, short[] bounds) {
        // frameIndex wraps modulo the frame count, so paint can pass frameCounter directly.
        if (vector.size() < 2) return;

        int[] frameData = (int[]) vector.elementAt(1);
        computeBounds(centerX, centerY, frameData[frameIndex % frameData.length], bounds, -1);
    }

    /**
     * 重置输入状态
     */
    protected final void resetInput() {
        // Drops any held key and the cooldown. The blocking loops call it on entry and exit so
        // that the key that closed one screen is not read by the next.
        releasePending = 0;
        pendingKey = 0;
        repeatDelay = 0;
        keyCooldown = 0;
    }

    /**
     * 处理输入重复和冷却
     */
    protected final int nextInput() {
        // Polled once per frame by every loop. A held key is returned on each call, so holding it
        // repeats once per poll. After a release the key is returned one last time and then all
        // input state is cleared.
        int currentKey = 0;

        if (keyCooldown > 0) keyCooldown--;
        // 处理重复延迟
        if (repeatDelay > 0) {
            repeatDelay--;
            currentKey = 0;
        } else if (pendingKey != 0) {
            currentKey = pendingKey;
            // 重置重复延迟
            if (repeatDelay < 0) repeatDelay = 0;
        }
        // 按键已释放时清除状态
        if (releasePending != 0) {
            releasePending = 0;
            pendingKey = 0;
            repeatDelay = 0;
            keyCooldown = 0;
        }

        return currentKey;
    }

    // 计算多行文本中最大一行的宽度
    private int measureLines(String[] lines, int[] widths) {
        // Fills widths with each line's pixel width, when given, and returns the widest; null
        // lines give 0.
        if (lines == null) {
            return 0;
        } else {
            int maxWidth = this.font.stringWidth(lines[0]);
            if (widths != null) {
                widths[0] = maxWidth;
            }

            for (int i = 1; i < lines.length; ++i) {
                int lineWidth = this.font.stringWidth(lines[i]);
                if (widths != null) {
                    widths[i] = lineWidth;
                }

                if (maxWidth < lineWidth) {
                    maxWidth = lineWidth;
                }
            }

            return maxWidth;
        }
    }

    /**
     * Animation step shared by playTransition, fadeScreen and paint. paint draws letterbox bars
     * animStep * 2 pixels tall and derives the fade alpha from it.
     */
    public short animStep;

    /**
     * Runs the animated title or in-game menu and returns the chosen entry, or -1 on cancel when
     * allowed. selectedFrame follows the cursor: entry n is shown as frame n * 2 + 4, and each
     * move steps the frame through the one in between, one every 50 ms.
     */
    private int runDialog(String[] items, int maxItems, int x, int y, boolean allowCancel) {
        if (maxItems > items.length) maxItems = items.length;
        this.allowCancel = allowCancel;
        this.messageLines = items;
        this.cursor = 0;
        this.frameCounter = 0;
        this.visibleItems = (byte) maxItems;
        this.dialogX = x;
        this.dialogY = y;
        // 过渡动画
        while (this.selectedFrame < 5) {
            ++this.selectedFrame;
            this.refreshScreen();
            this.pause(50);
        }
        boolean alive = true;
        this.selectedFrame = 4;
        this.scene.dirtyFlags = 127;
        this.resetInput();
        // 选择循环
        while (alive) {
            ++this.frameCounter;
            int input;
            if ((input = this.nextInput()) != 0) {
                if (this.gameState == 101) {
                    switch (input) {
                        case -3:
                        case -1:
                            // Moving back from entry 0 starts at the frame after the last entry
                            // and steps down to that entry's frame: 14 to 12 in play, 16 to 14 on
                            // the title. From other entries the frame steps down to cursor * 2 +
                            // 2. The old cursor is used because moveCursor runs afterwards.
                            if (this.cursor == 0) {
                                this.selectedFrame = 14;
                                while (this.selectedFrame > 12) {
                                    this.refreshScreen();
                                    --this.selectedFrame;
                                    this.pause(50);
                                }
                                this.selectedFrame = 12;
                            } else
                                while (this.selectedFrame > this.cursor * 2 + 4 - 2) {
                                    this.refreshScreen();
                                    --this.selectedFrame;
                                    this.pause(50);
                                }
                    }
                    switch (input) {
                        case -4:
                        case -2:
                            // Moving forward steps up to cursor * 2 + 6, so from entry 1 the frame
                            // climbs to 8, the frame for entry 2. From the last entry the frame
                            // resets to 4 as the cursor wraps to 0.
                            while (this.selectedFrame < this.cursor * 2 + 4 + 2) {
                                this.refreshScreen();
                                ++this.selectedFrame;
                                this.pause(50);
                            }
                            if (this.cursor == 4) this.selectedFrame = 4;
                    }
                    // Five entries in play and six on the title, fixed here whatever items.length
                    // is.
                    this.cursor = moveCursor(this.cursor, 5, input, 7);
                } else {
                    switch (input) {
                        case -3:
                        case -1:
                            if (this.cursor == 0) {
                                this.selectedFrame = 16;
                                while (this.selectedFrame > 14) {
                                    this.refreshScreen();
                                    --this.selectedFrame;
                                    this.pause(50);
                                }
                                this.selectedFrame = 14;
                            } else
                                while (this.selectedFrame > this.cursor * 2 + 4 - 2) {
                                    this.refreshScreen();
                                    --this.selectedFrame;
                                    this.pause(50);
                                }
                    }
                    switch (input) {
                        case -4:
                        case -2:
                            while (this.selectedFrame < this.cursor * 2 + 4 + 2) {
                                this.refreshScreen();
                                ++this.selectedFrame;
                                this.pause(50);
                            }
                            if (this.cursor == 5) this.selectedFrame = 4;
                    }
                    this.cursor = moveCursor(this.cursor, 6, input, 7);
                }
                switch (input) {
                    case -8:
                    case -7:
                        if (this.allowCancel) {
                            alive = false;
                            this.cursor = -1;
                        }
                        break;
                    case KEY_NUM5:
                    case -5:
                    case -6:
                        alive = false;
                }
                this.resetInput();
            }
            if (alive) {
                this.refreshScreen();
                this.pause(50);
            }
        }
        this.resetInput();
        this.messageLines = null;
        this.scene.dirtyFlags = 127;
        // Skips the closing repaint when the state is the title menu.
        if (this.gameState != 100) this.refreshScreen();
        return this.cursor;
    }

    // 从资源中读取表格数据到向量
    private boolean loadTable(int index, Vector vector) {
        // Builds a record table. Element 0 holds the column names and element 1 the packed field
        // descriptors used by getPackedValue. Each row then adds a String[] and an int[] whose
        // sizes come from the section header. A read error keeps the rows read so far, and true is
        // returned in every case.
        vector.removeAllElements();
        ByteArrayInputStream byteStream = new ByteArrayInputStream(this.resourceData);
        DataInputStream dataInput = new DataInputStream(byteStream);

        try {
            dataInput.skip(this.resourceIndex[1][index]);
            short headerCount = dataInput.readShort();
            short rowCount = dataInput.readShort();
            String[] names = (String[]) readArray(dataInput, headerCount, 0);
            int[] layout = (int[]) readArray(dataInput, headerCount, 1);
            vector.addElement(names);
            vector.addElement(layout);
            short stringCount = dataInput.readShort();
            short intCount = dataInput.readShort();

            for (int row = 0; row < rowCount; ++row) {
                String[] strings = new String[stringCount];

                for (int i = 0; i < stringCount; ++i) {
                    strings[i] = dataInput.readUTF();
                }

                vector.addElement(strings);
                int[] values = new int[intCount];

                for (int i = 0; i < intCount; ++i) {
                    values[i] = dataInput.readInt();
                }

                vector.addElement(values);
            }
        } catch (Exception e) {
        }

        try {
            dataInput.close();
        } catch (Exception e) {
            return true;
        }

        return true;
    }

    // 加载场景数据
    final boolean loadScene(int index, GameScreen scene, boolean loadImages) {
        // Clears the old map, then reads map section index from table 5 in a fixed order: image
        // references, the first text and script, 12 parameter bytes, cell masks, tiles, two byte
        // tables, the remaining texts and scripts, and the cell rows. An index outside table 5
        // returns false after the clear.
        clearScene(scene);
        if (resourceIndex[5] != null && index >= 0 && index < resourceIndex[5].length) {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(this.resourceData);
            DataInputStream dataInput = new DataInputStream(byteStream);

            try {
                dataInput.skip(resourceIndex[5][index]);
                dataInput.readUTF();
                scene.sceneImageRefs = (short[]) readArray(dataInput, 0, 2);
                String[] firstCommands = (String[]) readArray(dataInput, 0, 0);
                int[] firstMap = (int[]) readArray(dataInput, 0, 1);
                scene.mapParams = new byte[12];
                dataInput.read(scene.mapParams);
                // cellMasks always has five ints. tileData is read only when its short count is
                // positive, as count * 2 shorts.
                scene.cellMasks = (int[]) readArray(dataInput, 5, 1);
                short size;
                if ((size = dataInput.readShort()) > 0) {
                    scene.tileData = (short[]) readArray(dataInput, size * 2, 2);
                }

                for (int table = 0; table < 2; ++table) {
                    size = dataInput.readShort();
                    scene.spriteTable[table] = new short[size];

                    for (int j = 0; j < size; ++j) {
                        // Bytes are stored unsigned, so a stored -1 becomes 255.
                        scene.spriteTable[table][j] = dataInput.readByte();
                        if (scene.spriteTable[table][j] < 0) {
                            scene.spriteTable[table][j] += 256;
                        }
                    }
                }

                size = dataInput.readShort();
                // Entry 0 takes the text and script read before the map parameters; the size pairs
                // that follow fill entries 1 to size.
                scene.mapTexts = new String[size + 1][];
                scene.mapScripts = new int[size + 1][];
                scene.mapTexts[0] = firstCommands;
                scene.mapScripts[0] = firstMap;

                for (int i = 0; i < size; ++i) {
                    scene.mapTexts[i + 1] = (String[]) readArray(dataInput, 0, 0);
                    scene.mapScripts[i + 1] = (int[]) readArray(dataInput, 0, 1);
                }

                size = dataInput.readByte();
                int rowCount = dataInput.readByte();
                scene.mapCells = new int[rowCount][];

                for (int j = 0; j < rowCount; ++j) {
                    scene.mapCells[j] = (int[]) readArray(dataInput, size, 1);
                }
                // Derived map extents: scratch[8] = columns * param6 + rows * param9, and
                // scratch[9] = rows * param8 + columns * param7. With 10 columns, 8 rows, param6
                // 16 and param9 8, the first is 160 + 64 = 224.
                scene.scratch[8] = (short) (size * scene.mapParams[6] + rowCount * scene.mapParams[9]);
                scene.scratch[9] = (short) (rowCount * scene.mapParams[8] + size * scene.mapParams[7]);
                scene.scratch[10] = size;
                scene.scratch[11] = (short) rowCount;
            } catch (Exception e) {
            }
            try {
                dataInput.close();
            } catch (Exception e) {
            }
            // 更新引用
            this.updateImageRefs(scene.sceneImageRefs, loadImages ? 3 : 1);
            // Image counts for the new map are raised above, and the images are loaded only when
            // loadImages is true.
            return true;
        }
        return false;
    }

    // 加载数据字节
    private byte[] loadBytes(int index) {
        // Reads the byte block at offset index of table 2: a short length followed by that many
        // bytes. On a read error it returns null, or an array that may be only partly filled.
        ByteArrayInputStream byteStream = new ByteArrayInputStream(this.resourceData);
        DataInputStream dataInput = new DataInputStream(byteStream);
        byte[] data = null;

        try {
            dataInput.skip(this.resourceIndex[2][index]);
            data = new byte[dataInput.readShort()];
            dataInput.read(data);
        } catch (Exception e) {
        }

        try {
            dataInput.close();
        } catch (Exception e) {
            return data;
        }


        return data;
    }

    // 加载游戏精灵和动画帧
    private boolean loadSprites(int index, Vector vector, boolean loadImages) {
        // 释放向量中原有的资源
        releaseVector(vector);

        // 从字节数组加载精灵数据
        ByteArrayInputStream byteStream = new ByteArrayInputStream(this.resourceData);
        // Replaces the vector contents with sprite section index of table 4. The old references
        // were released above; the new ones are raised below, and with loadImages true missing
        // images are loaded and unreferenced ones dropped.
        DataInputStream dataInput = new DataInputStream(byteStream);
        short[] vectorBounds = null;

        try {
            dataInput.skip(this.resourceIndex[4][index]);
            vectorBounds = (short[]) readArray(dataInput, 0, 2);
            int[] frames = (int[]) readArray(dataInput, 0, 1);
            vector.addElement(vectorBounds);
            vector.addElement(frames);
        } catch (Exception e) {
        }

        try {
            dataInput.close();
        } catch (Exception e) {
            return true;
        }

        // 更新图像引用
        this.updateImageRefs(vectorBounds, loadImages ? 3 : 1);
        return true;
    }

    // 更新图片引用计数并加载或释放相应图片
    private void updateImageRefs(short[] refs, int flag) {
        // Bit 1 of flag raises the count of each listed image and a clear bit lowers it.
        // References outside the image range are ignored.
        if (refs != null) {
            for (int i = 0; i < refs.length; ++i) {
                short ref;
                if ((ref = refs[i]) >= 0 && ref < this.images.length) {
                    if ((flag & 1) != 0) {
                        ++this.imageRefCounts[ref];
                    } else {
                        --this.imageRefCounts[ref];
                    }
                }
            }
        }

        // 加载新图片
        if ((flag & 2) != 0) {
            // With bit 2 set, images with a count of zero or below are dropped, and referenced
            // images not yet loaded are counted so progress can be shown.
            int missing = 0;

            int loaded;
            for (loaded = 0; loaded < this.imageRefCounts.length; ++loaded) {
                if (this.imageRefCounts[loaded] <= 0) {
                    this.images[loaded] = null;
                } else if (this.images[loaded] == null) {
                    ++missing;
                }
            }

            if (missing > 0) {
                if (this.gameState >= 1) {
                    this.loadProgress = 10;
                    this.refreshScreen();
                }

                loaded = 0;

                try {
                    for (int i = 0; i < this.imageRefCounts.length; ++i) {
                        if (this.imageRefCounts[i] > 0 && this.images[i] == null) {
                            this.images[i] = Image.createImage(this.imagePaths[i]);
                            ++loaded;
                            if (this.gameState >= 1) {
                                // Progress runs from 10 to 100: with 4 images missing, after 2
                                // loads it is 10 + 90 * 2 / 4 = 55. It is shown only once the
                                // start-up countdown has finished.
                                this.loadProgress = (byte) (10 + 90 * loaded / missing);
                                this.refreshScreen();
                            }
                        }
                    }
                } catch (Exception e) {
                }

                // Clears the bar and repaints so the screen underneath comes back.
                if (this.loadProgress >= 0) {
                    this.loadProgress = -1;
                    this.refreshScreen();
                }
            }
        }
    }


    // 执行菜单选项
    private void handleMenuChoice(int choice) {
        // Acts on a menu index. In play, entries 0 to 5 each pass a code to scene.statValue and
        // stay in state 101. On the title, 0 continues from a save, 1 starts a new game, 2 opens
        // settings, 3 and 4 open scrolling pages, and 5 offers to save and then exits. -1 and
        // other values do nothing.
        switch (choice) {
            // 继续游戏
            case 0:
                if (gameState == 101) {
                    scene.statValue(0, 8, true);
                    gameState = 101;
                    return;
                }
                // Repaints once, then frees the title sprites and hides the title frame before the
                // game is loaded.
                this.refreshScreen();
                // 预先清除菜单素材
                this.releaseVector(this.currentMenu);
                this.selectedFrame = -1;

                // 加载游戏进度
                if (!this.scene.loadGame(this.gameState == 101)) {
                    this.loadSprites(1, this.currentMenu, true);
                    this.inDialog = true;
                    this.showDialog(this.getLine(this.textTable[4], 2), null, 0);
                    this.inDialog = false;
                    // 若加载失败则开启新的游戏
                    if (!scene.resetGame()) {
                        loadSprites(1, currentMenu, true);
                        return;
                    }
                }
                gameState = 101;
                break;

            // 开始游戏
            case 1:
                if (gameState == 101) {
                    scene.statValue(0, 9, true);
                    scene.itemDetailShown = false;
                    gameState = 101;
                    return;
                }
                this.refreshScreen();
                this.releaseVector(this.currentMenu);
                this.selectedFrame = -1;

                if (scene.resetGame()) gameState = 101;
                break;

            // 设置
            case 2:

                if (gameState == 101) {
                    scene.statValue(0, 10, true);
                    gameState = 101;
                    return;
                }
                byte previousState = gameState;
                gameState = 2;
                this.changeState(2, previousState);
                break;

            // 帮助
            case 3: {
                if (gameState == 101) {
                    scene.statValue(0, 7, true);
                    gameState = 101;
                    return;
                }
                byte fromState = gameState;
                this.gameState = 3;
                short[] bounds = new short[]{0, 0, 0, 0};
                this.computeVectorBounds(0, 0, this.textFrames, 0, bounds);
                // Scroll positions: the rows taken by the header frame (plus 4 pixels), plus the
                // text lines, minus the rows on screen, plus one, then one more when the result is
                // not negative. With a 32-pixel header, lineHeight 18, 12 lines and a 208-pixel
                // screen: 2 + 12 - 11 + 1 = 4, raised to 5.
                int pageCount = (4 + bounds[3] - bounds[1]) / this.lineHeight
                        + splitLines(this.textTable[2]).length - this.screenHeight / this.lineHeight + 1;
                if (pageCount < 0) {
                    pageCount = 0;
                } else {
                    ++pageCount;
                }
                this.changeState(pageCount, fromState);
                // The header frames of this page are released once it closes.
                this.releaseVector(this.textFrames);
                break;
            }

            // 说明文本
            case 4: {
                if (gameState == 101) {
                    scene.statValue(0, 12, true);
                    gameState = 101;
                    return;
                }
                byte fromState = gameState;
                this.gameState = 4;
                // Help scroll range: the line count plus 5 minus the rows on screen, never below
                // zero. 20 lines with 11 rows on screen give 14.
                int itemLimit = this.helpLines.length + 5 - this.screenHeight / this.lineHeight;
                if (itemLimit < 0) {
                    itemLimit = 0;
                }
                changeState(itemLimit, fromState);
                break;
            }
            // 退出
            case 5: {

                if (gameState == 101) {
                    scene.statValue(0, 12, true);
                    gameState = 101;
                    return;
                }
                // The game is saved only when the confirm dialog returns 1, but settings are saved
                // in every case before the scene is cleared and the program exits.
                if (askConfirm(getMessage(7, -1))) {
                    scene.saveGame();
                }
                scene.saveSettings();

                clearScene(scene);
                quitRequested = true;
                CatMID.exit();
                break;
            }
            default:
        }

    }


    // 在屏幕上绘制阴影文字
    static void drawText(String text, int x, int y, Graphics graphics, int textColor, int shadowColor) {
        // The shadow is drawn one pixel down and to the right first, so the text covers it.
        graphics.setColor(shadowColor);
        graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // 在屏幕上绘制带描边的文字
    private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int textColor, int outlineColor) {
        // Four copies of the text in the outline colour, each offset by one pixel up, down, left
        // or right, then the text on top.
        graphics.setColor(outlineColor);
        graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // 绘制精灵帧
    final void drawSpriteFrame(Graphics graphics, int[] frameData, int x, int y, int frameIndex, int segment, short[] clip) {
        // frameIndex wraps modulo the frame count. An entry with bit 31 set expands to its
        // frameTable segments, and a segment below 0 draws them all. Each segment's sprite is
        // drawn centred at the position plus its stored offset.
        int actualFrame = frameIndex % frameData.length;
        int[] frameDataArray = new int[]{frameData[actualFrame]};
        if (frameDataArray[0] >> 31 != 0)
            frameDataArray = this.frameTable[frameDataArray[0] & 2147483647];

        for (int i = 0; i < frameDataArray.length; ++i) {
            if (segment < 0 || i == segment) {
                // 提取精灵索引和位置信息
                int spriteIndex = (frameDataArray[i] >> 20) & 2047;
                int offsetX = ((frameDataArray[i] >> 10) & 1023) - 512;
                int offsetY = (frameDataArray[i] & 1023) - 512;
                drawSprite(graphics, spriteIndex, x + offsetX, y + offsetY, clip, 0);
            }
        }
    }

    // 绘制单个精灵
    final void drawSprite(Graphics g, int spriteIndex, int x, int y, short[] clip, int sourceShiftX) {
        // x and y are the sprite centre. The atlas coordinates, stored plus 2048, locate the
        // sprite inside its image, and sourceShiftX moves that window right. Nothing is drawn
        // while the image slot is not loaded.
        int index;
        int imgIndex = (spriteTable[index = spriteIndex << 1] >> 24) & 255;
        Image image = images[imgIndex];
        int offsetX = ((spriteTable[index] >> 12) & 4095) - 2048 + sourceShiftX;
        int offsetY = (spriteTable[index] & 4095) - 2048;
        int transform = (spriteTable[index + 1] >> 24) & 255;
        int width = (spriteTable[index + 1] >> 12) & 4095;
        int height = spriteTable[index + 1] & 4095;
        // 图像未加载时不绘制
        if (image == null) return;
        // Transforms 1 and 3 rotate by 90 and 270 degrees, so the on-screen width and height swap.
        if (transform == 1 || transform == 3) {
            int tmp = width;
            width = height;
            height = tmp;
        }
        x -= width >> 1;
        y -= height >> 1;
        int left = x;
        int top = y;
        int right = left + width;
        int bottom = top + height;
        // The optional clip is given as left, top, right, bottom. A rectangle that ends up empty
        // or lies fully off screen draws nothing.
        if (clip != null) {
            if (left < clip[0]) left = clip[0];
            if (top < clip[1]) top = clip[1];
            if (right > clip[2]) right = clip[2];
            if (bottom > clip[3]) bottom = clip[3];
        }

        if (right <= left || bottom <= top) return;
        if (left >= this.screenWidth || top >= this.screenHeight) return;
        if (right <= 0 || bottom <= 0) return;

        // Clipping to the sprite rectangle lets the whole atlas be drawn offset so that only the
        // sprite shows: for atlas x 32 the image goes at x - 32. The DirectGraphics transforms
        // measure the offset from the far edge of the atlas, because rotating or flipping moves
        // that edge to the top-left corner.
        g.setClip(left, top, right - left, bottom - top);
        DirectGraphics dg = transform == 0 ? null : DirectUtils.getDirectGraphics(g);
        switch (transform) {
            case 0:
                g.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                dg.drawImage(image, x - offsetY, y - (image.getWidth() - offsetX - height),
                        Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_90);
                break;
            case 2:
                dg.drawImage(image, x - (image.getWidth() - offsetX - width),
                        y - (image.getHeight() - offsetY - height), Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);
                break;
            case 3:
                dg.drawImage(image, x - (image.getHeight() - offsetY - width), y - offsetX,
                        Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_270);
                break;
            case 4:
                dg.drawImage(image, x - (image.getWidth() - offsetX - width), y - offsetY,
                        Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                break;
            case 5:
                dg.drawImage(image, x - offsetX, y - (image.getHeight() - offsetY - height),
                        Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
                break;
        }
        // Restores the full-screen clip for the next draw call.
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * Reads a typed array. A count of zero or less reads a short count from the stream first, and
     * a count that is still not positive returns null. Type 0 reads UTF strings, 1 ints, 2 shorts
     * and 3 raw bytes; any other type returns null after the count has been read.
     */
    protected static Object readArray(DataInputStream in, int count, int type) throws Exception {
        if (count <= 0)
            count = in.readShort();
        if (count <= 0) return null;
        Object array = null;
        switch (type) {
            case 0: { // 字符串数组
                String[] stringArray = new String[count];
                for (int i = 0; i < stringArray.length; ++i) {
                    stringArray[i] = in.readUTF();
                }
                array = stringArray;
            }
            break;
            case 1: {
                int[] intArray = new int[count];
                for (int i = 0; i < intArray.length; ++i) {
                    intArray[i] = in.readInt();
                }

                array = intArray;
            }
            break;
            case 2: {
                short[] shortArray = new short[count];
                for (int i = 0; i < shortArray.length; ++i) {
                    shortArray[i] = in.readShort();
                }
                array = shortArray;

            }
            break;
            case 3:
                byte[] byteArray = new byte[count];
                in.read(byteArray);
                array = byteArray;
                break;
            default:
        }
        return array;
    }


    // 绘制当前画面
    protected final void paint(Graphics graphics) {

        // 初始化渲染状态
        graphics.setFont(this.font);

        // 处理错误状态显示
        if (errorIndex != -1) {
            // While errorIndex is set, only its error text is drawn, centred on black; none of the
            // other layers are painted.
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawOutlinedText(graphics, scene.texts[40 + errorIndex],
                    screenWidth / 2 - font.stringWidth(scene.texts[40 + errorIndex]) / 2,
                    screenHeight / 2, 16777215, 16756224);
            return;
        }
        // 根据游戏状态渲染不同界面
        switch (this.gameState) {
            // Countdown, loading and title states draw the current menu frame set animated by
            // frameCounter. The title state then adds the menu list and stops there.
            case 0:
            case 1:
            case 100:
                // 显示菜单框架
                if (this.currentMenu.size() > 0) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawVectorFrame(graphics, this.currentMenu,
                            this.screenWidth / 2, this.screenHeight / 2,
                            this.frameCounter, -1);
                }
                if (this.gameState == 100) {
                    this.drawMessage(graphics);
                    break;
                }
                if (this.gameState == 0) {
                    this.formatMessage(this.getLine(this.textTable[4], 0),
                            new String[]{"" + this.frameCounter});
                } else {
                    this.getLine(this.textTable[4], 1);
                }
                // Shows the hint on frames divisible by 8, so it blinks.
                if (showAnyKeyHint && frameCounter % 8 == 0) {
                    drawText("按任意键继续", this.screenWidth / 2 - 36,
                            this.screenHeight - lineHeight, graphics, 16777215,
                            0);
                }
                break;
            case 2: // 设置菜单
                // Settings page: the first choice is bright when cursor is 0 and the second when
                // cursor is 1.
                this.drawText("开", 120, 28, graphics,
                        this.cursor == 0 ? 16777215 : 10453799, 0);
                this.drawText("关", 145, 28, graphics,
                        this.cursor == 1 ? 16777215 : 10453799, 0);
                break;
            case 3: { // 帮助菜单
                // Scrolling text page: the header frame and the lines of text 2 are centred
                // vertically when they fit, and otherwise scroll by cursor.
                String[] helpText = this.splitLines(this.textTable[2]);
                short[] bounds = new short[]{0, 0, 0, 0};
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                this.computeVectorBounds(0, 0, textFrames, this.frameCounter, bounds);
                int textHeight = 4 + bounds[3] - bounds[1] + helpText.length *
                        this.lineHeight;
                int textY;
                if (textHeight <= this.screenHeight) {
                    textY = (this.screenHeight - textHeight) / 2;
                } else {
                    // Scrolls one row per cursor step: cursor 3 with lineHeight 18 puts the top at
                    // y = -52.
                    textY = -this.cursor * this.lineHeight + 2;
                }
                // 绘制帮助文本框
                drawVectorFrame(graphics, uiFrames, screenWidth / 2, screenHeight / 2, 33, -1);
                textY += (bounds[3] - bounds[1] + 2); // 文本起始位置
                graphics.setColor(16777184);
                for (int i = 0; i < helpText.length; i++) {
                    graphics.drawString(helpText[i], screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
                    textY += lineHeight;
                }

                // 滚动指示箭头
                if (this.cursor > 0) {
                    // Each arrow segment is shown only when scrolling in that direction is still
                    // possible.
                    this.drawVectorFrame(graphics, this.scrollArrows,
                            this.screenWidth / 2 + 1, this.screenHeight - 1,
                            1, 0);
                }
                if (this.cursor + 1 < this.scrollLines) {
                    this.drawVectorFrame(graphics, this.scrollArrows,
                            this.screenWidth / 2 - 1, this.screenHeight - 1,
                            1, 3);
                }
                break;
            }
            case 4:
                this.drawTextBox(graphics, 20, 16, this.screenWidth - 30,
                        this.screenHeight - 30, this.helpLines,
                        this.cursor, null, 0);
                break;
            case 101:
                // 渲染游戏场景
                this.scene.paint(graphics);
                // In play the menu layer is skipped when isNotPlaying is true and no menu list is
                // set.
                if (this.scene.isNotPlaying() && this.messageLines == null) break;
                drawMessage(graphics);
                break;
            default:
                break;
        }
        if (overlayVisible) {
            drawVectorFrame(graphics, overlayFrames, screenWidth / 2, screenHeight / 2, scene.dialogSide, -1);
        }
        if (loadProgress > 0 && showLoadingBar) {
            // Loading bar made of 2-pixel dots placed 3 pixels apart, 174 * progress / 100 / 2 of
            // them; at 55 percent that is 47 dots. The screen is blanked first.
            short progressBarWidth = (short) (174 * this.loadProgress / 100 / 2);
            int progressBarY = this.screenHeight - this.lineHeight;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // 背景
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);

            // 进度条边框
            graphics.setColor(14037554);
            graphics.drawRect(0, progressBarY - 1, 174, 5);

            // 裁剪区域
            graphics.setClip(0, 0, screenWidth - 2, progressBarY + 5);
            // 进度条填充
            for (int i = 0; i < progressBarWidth; i++) {
                graphics.setColor(16386056);
                graphics.fillRect(1 + i * 3, progressBarY + 1, 2, 2);
            }
        } else if (wrappedLines != null) {
            int boxX;
            int boxY;
            int boxBottom;
            // Speaker view: the name sits right or left depending on dialogSide, and the box
            // starts at x 5 or 63 to leave room on the other side.
            if (viewMode == 1) {
                if (playingIntro) {
                    int h = animStep * 2;
                    if (scene.mapParams[0] == 0) {
                        graphics.setColor(0);
                        graphics.fillRect(0, topY, screenWidth, h);
                        graphics.setColor(0);
                        graphics.fillRect(0, bottomY, screenWidth, h);
                    }
                    if (animStep > 20) {
                        drawVectorFrame(graphics, overlayFrames, screenWidth / 2, screenHeight / 2, 2, -1);
                        drawOutlinedText(graphics, scene.texts[39], screenWidth / 2 - font.stringWidth(scene.texts[39]) / 2, 12, 16777215, 16756224);
                    }
                    drawVectorFrame(graphics, overlayFrames, screenWidth / 2, screenHeight / 2, scene.dialogSide, -1);
                }
                boxY = this.panelY;
                boxBottom = screenHeight - 8;
                if (scene.dialogSide == 0) {
                    boxX = 5;
                    drawText(scene.speakerName, screenWidth - 55 - font.stringWidth(scene.speakerName), boxY - 15, graphics, 16777215, 0);
                } else {
                    boxX = 63;
                    if (scene.speakerName != null) {
                        drawText(scene.speakerName, 55, boxY - 15, graphics, 16777215, 0);
                    }
                }

                drawTextBox(graphics, boxX, boxY,
                        this.contentWidth,
                        this.panelHeight,
                        this.wrappedLines, this.cursor, this.subFrames, 0);
            } else if (viewMode == 5) {
                // Style-5 view: black screen, letterbox bars, then the centred box inside a
                // 4-pixel margin. frameCounter is held at 0 while it shows.
                boxX = (this.screenWidth - this.contentWidth) / 2;
                boxY = this.panelY;
                boxBottom = boxY + this.panelHeight;
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                int h = animStep * 2;
                bottomY = screenHeight - animStep * 2;
                if (scene.mapParams[0] == 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, topY, screenWidth, h);
                    graphics.setColor(0);
                    graphics.fillRect(0, bottomY, screenWidth, h);
                }
                if (animStep > 20) {
                    drawVectorFrame(graphics, overlayFrames, screenWidth / 2, screenHeight / 2, 2, -1);
                    drawOutlinedText(graphics, scene.texts[39], screenWidth / 2 - font.stringWidth(scene.texts[39]) / 2, 12, 16777215, 16756224);
                }
                graphics.setClip(4, 6, screenWidth - 8, screenHeight - 12);
                this.drawTextBox(graphics, boxX + 6, boxY,
                        this.contentWidth,
                        this.panelHeight,
                        this.wrappedLines, this.cursor, this.subFrames, 0);
                this.frameCounter = 0;
            } else {
                boxX = (this.screenWidth - this.contentWidth) / 2;
                boxY = this.panelY;
                boxBottom = boxY + this.panelHeight;
                // Dialogs with a cancel key (bit 2) or opened in dialog mode use box style 1,
                // shifted 25 pixels right unless options are listed.
                if ((menuFlags & 2) == 2 || inDialog) {
                    if (itemLabels == null) {
                        boxX += 25;
                    }
                    drawTextBox(graphics,
                            boxX,
                            boxY,
                            this.contentWidth,
                            this.panelHeight,
                            this.wrappedLines,
                            this.cursor, this.subFrames, 1);
                } else {
                    drawTextBox(graphics,
                            boxX,
                            boxY,
                            this.contentWidth,
                            this.panelHeight,
                            this.wrappedLines,
                            this.cursor, this.subFrames, 0);
                }
            }
            // 设置文本裁剪区域
            graphics.setClip(boxX, boxY, this.contentWidth, this.panelHeight);

            // 绘制物品标签
            if (itemLabels != null) {
                // Options are listed under the wrapped text, centred, until the box bottom is
                // reached. The selected one gets its own colour and arrows 6 pixels beyond each
                // side.
                int labelY = boxY +
                        (wrappedLines.length * this.lineHeight + 2);
                int centerX = boxX + this.contentWidth / 2;
                for (int i = 0; i < this.itemLabels.length && labelY < boxBottom; i++) {
                    int selectedY = labelY + this.lineHeight / 2;
                    // 计算文本宽度
                    int halfWidth = this.font.stringWidth(this.itemLabels[i]) / 2;
                    // 绘制标签文本
                    drawText(this.itemLabels[i], centerX - halfWidth, labelY,
                            graphics, i == selectedItem ? 15447552 : 10453799,
                            2763306);
                    // 绘制选中指示器
                    if (i == this.selectedItem) {
                        this.drawVectorFrame(graphics, this.uiFrames,
                                centerX - halfWidth - 6, selectedY, 36, 1);
                        this.drawVectorFrame(graphics, this.uiFrames,
                                centerX + halfWidth + 6, selectedY, 36, 0);
                    }
                    labelY += this.lineHeight;
                }
            }

            // 清除裁剪区域
            graphics.setClip(0, 0, screenWidth, screenHeight);
            this.splitLines(this.textTable[5]);
            int flags = menuFlags;

            // 绘制箭头和按钮提示
            if ((flags & 7) == 0) {
                // 绘制"下一页"箭头
                if (this.frameCounter / 3 % 3 != 0) {
                    // With no key bits, the next-page marker blinks in groups of three frames:
                    // frames 0-2 hidden, 3-8 shown, 9-11 hidden again.
                    this.drawVectorFrame(
                            graphics,
                            this.hudFrames,
                            this.screenWidth - 1,
                            boxBottom + 2,
                            this.frameCounter,
                            -1);
                }
            }
            if ((flags & 4) == 4) {
                // Each set key bit adds a hint at a corner: segment 0 of frame 38 is the base,
                // with segment 1 or 2 drawn over it. Bits of value 4 and 2 share the right corner
                // and the bit of value 1 uses the left.
                this.drawVectorFrame(
                        graphics,
                        this.uiFrames,
                        this.screenWidth - 12,
                        this.screenHeight - 11,
                        38,
                        0);
                this.drawVectorFrame(
                        graphics,
                        this.uiFrames,
                        this.screenWidth - 12,
                        this.screenHeight - 11,
                        38,
                        1);
            }
            if ((flags & 2) == 2) {
                this.drawVectorFrame(graphics, this.uiFrames,
                        this.screenWidth - 12, this.screenHeight - 11,
                        38, 0);
                this.drawVectorFrame(
                        graphics,
                        this.uiFrames,
                        this.screenWidth - 12,
                        this.screenHeight - 11,
                        38, 2);
            }
            if ((flags & 1) == 1) {
                this.drawVectorFrame(graphics, this.uiFrames, 12,
                        this.screenHeight - 11, 38, 0);
                this.drawVectorFrame(graphics, this.uiFrames, 12,
                        this.screenHeight - 11, 38, 1);
            }
        }
        // 淡入淡出遮罩
        if (flashMode >= 0) {
            // Black mask whose alpha is 48 + animStep * 16 in mode 0, or 48 + (15 - animStep) * 16
            // in mode 1, clamped to 255. animStep 5 gives 128 in mode 0 and 208 in mode 1.
            DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);

            switch (flashMode) {
                case 0: {
                    dg.setARGBColor((255 & Math.min(255, Math.max(0, 3 * 16 + animStep * 16))) << 24);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    break;
                }
                case 1: {
                    dg.setARGBColor((255 & Math.min(255, Math.max(0, 3 * 16 + (15 - animStep) * 16))) << 24);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    break;
                }
            }
        }

        // 过渡效果
        if (transitionMode > 0 && viewMode != 5 && !playingIntro) {
            // 电影式上下黑边
            short y2 = (short) topY;
            // Bars grow from the top and bottom edges with animStep and are filled only when map
            // parameter 0 is zero. Past step 20, frame 2 and text 39 are shown over them.
            short h = (short) (animStep * 2);
            bottomY = screenHeight - animStep * 2;
            if (scene.mapParams[0] == 0) {
                graphics.setColor(0);
                graphics.fillRect(0, y2, screenWidth, h);
                graphics.setColor(0);
                graphics.fillRect(0, bottomY, screenWidth, h);
            }
            if (animStep > 20) {
                drawVectorFrame(graphics, overlayFrames, screenWidth / 2, screenHeight / 2, 2, -1);
                drawOutlinedText(graphics, scene.texts[39], screenWidth / 2 - font.stringWidth(scene.texts[39]) / 2, 12, 16777215, 16756224);
            }
        }
    }

    // 文本分行处理
    final String[] wrapText(String text, int maxWidth) {
        // Greedy wrap, one character at a time. A character goes to a new line when adding it
        // would pass maxWidth. Each '\n' ends a line even when it is empty, a trailing empty line
        // is dropped, and an empty text gives an empty array.
        Vector lines = new Vector();
        int textLength = text.length();
        String currentLine = "";
        for (int i = 0; i < textLength; i++) {
            char c = text.charAt(i);

            // 处理换行符
            if (c == '\n') {
                lines.addElement(currentLine);
                currentLine = "";
            } else {
                // 检查添加字符后是否超出宽度
                String testLine = currentLine + c;
                if (this.font.stringWidth(testLine) > maxWidth) {
                    // 超出宽度，开始新行
                    lines.addElement(currentLine);
                    currentLine = "" + c;
                } else {
                    // 可以添加到当前行
                    currentLine = testLine;
                }
            }
        }

        // 添加最后一行
        if (currentLine.length() > 0) {
            lines.addElement(currentLine);
        }

        // 转换为字符串数组
        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            result[i] = (String) lines.elementAt(i);
        }

        // 清理资源
        lines.removeAllElements();
        return result;
    }

    /**
     * Splits on '\n' and returns at least one element; a trailing newline leaves an empty last
     * entry, so "a\n" gives {"a", ""}.
     */
    static String[] splitLines(String text) {
        Vector lines = new Vector();
        int index;
        while ((index = text.indexOf('\n')) >= 0) {
            lines.addElement(text.substring(0, index));
            text = text.substring(index + 1);
        }
        lines.addElement(text);
        String[] lineArray = new String[lines.size()];
        for (int i = 0; i < lines.size(); ++i) {
            lineArray[i] = (String) lines.elementAt(i);
        }
        lines.removeAllElements();
        return lineArray;
    }


    // 获取消息文本
    final String getMessage(int index, int line) {
        // 检查消息索引的有效性
        if (index >= 0 && index < this.textTable.length) {
            // 如果行号为负数，返回完整的消息
            // 否则，返回指定行的文本内容
            return line < 0 ?
                    this.textTable[index] :
                    this.getLine(this.textTable[index], line);
        } else {
            // An index outside textTable gives null. A negative line returns the whole entry, and
            // any other line is taken through getLine.
            return null;
        }
    }

    // 提取指定行文本
    static String getLine(String text, int lineIndex) {
        // Returns line lineIndex of text. "a\nb\nc" with index 1 gives "b"; an index past the last
        // line gives "".
        while (text.length() > 0) {
            int newlinePos = text.indexOf('\n');
            String line;
            String rest;
            if (newlinePos < 0) {
                line = text;
                rest = "";
            } else {
                line = text.substring(0, newlinePos);
                rest = text.substring(newlinePos + 1);
            }

            text = rest;
            if (lineIndex-- <= 0) {
                return line;
            }
        }

        return "";
    }


    // 画布隐藏时暂停
    protected final void hideNotify() {
        // Stops game updates while the canvas is hidden; the main loop idles in 50 ms sleeps.
        this.paused = true;
    }

    // 计算两个矩形的重叠区域
    // src=rect1, dst=rect2/output
    static boolean rectsIntersect(short[] rect1, short[] rect2) {
        // 计算X轴交集
        rect2[0] = (short) Math.max(rect1[0], rect2[0]);
        // Overwrites rect2 (left, top, right, bottom) with its intersection with rect1. It returns
        // false as soon as one axis is empty, which can leave rect2 partly updated. (0,0,10,10)
        // and (5,5,20,20) give (5,5,10,10).
        rect2[2] = (short) Math.min(rect1[2], rect2[2]);
        if (rect2[2] <= rect2[0]) return false;

        // 计算Y轴交集
        rect2[1] = (short) Math.max(rect1[1], rect2[1]);
        rect2[3] = (short) Math.min(rect1[3], rect2[3]);
        if (rect2[3] <= rect2[1]) return false;

        return true;
    }


    // 立即重绘屏幕
    final void refreshScreen() {
        // serviceRepaints blocks until paint has run, so each loop iteration is on screen before
        // the caller sleeps.
        this.repaint();
        this.serviceRepaints();
    }

    // 处理从暂停状态恢复
    protected final void showNotify() {
        // Resumes updates and marks the whole scene for redraw, since the screen may have been
        // covered.
        this.paused = false;
        // 如果有场景，更新脏标志以重绘
        if (this.scene != null)
            this.scene.dirtyFlags = 127;
    }

    // 暂停线程
    final void pause(int duration) {
        // Sleeps the calling thread; an interruption only ends the sleep early.
        try {
            Thread.sleep(duration);
        } catch (Exception e) {
        }
    }

    // 在新状态的页面中滚动，确认后回到原状态
    public final void changeState(int scrollLines, byte returnState) {
        // Shows a scrolling page in the state the caller has already set, moving cursor over
        // scrollLines positions, until -5, -7, -8 or KEY_NUM5 is pressed. gameState then returns
        // to returnState. On the settings page that key also applies the sound choice.
        this.scrollLines = (short) scrollLines;
        this.cursor = 0;
        this.frameCounter = 0;
        this.refreshScreen();
        // 主动画循环
        for (boolean isLooping = true; isLooping; ++this.frameCounter, this.pause(50)) {
            int input = this.nextInput();
            // 处理按键输入
            if (input != 0) {
                this.cursor = moveCursor(this.cursor, scrollLines, input, 7);
                switch (input) {
                    case -8:
                    case -7:
                    case -5:
                    case KEY_NUM5:
                        // Cursor 1 stops the music and every audio player, leaving sound off.
                        // Cursor 0 turns sound on and restarts music 0 on the title or 1 in play,
                        // but only when the first value of stat group 2 is in the listed set;
                        // otherwise it plays -1.
                        if (this.gameState == 2) {
                            if (this.cursor != 0) {
                                this.scene.soundOn = true;
                                this.scene.playMusic(-1);

                                // 停止所有音效
                                for (int i = 0; i < GameScreen.audioPlayers.length; ++i)
                                    try {
                                        GameScreen.audioPlayers[i].stop();
                                    } catch (Exception e) {
                                    }
                                this.scene.soundOn = false;
                                this.resetInput();
                            } else {
                                this.scene.soundOn = true;
                                int musicType;
                                switch (this.scene.statValue(2, 0, false)) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 10:
                                        if (this.gameState != 101) {
                                            musicType = 0;
                                        } else {
                                            musicType = 1;
                                        }
                                        break;
                                    default:
                                        musicType = -1;
                                }
                                this.scene.playMusic(musicType);
                                this.resetInput();
                            }
                        }
                        isLooping = false;
                        this.gameState = returnState;
                        this.resetInput();
                        this.scene.dirtyFlags = 127;
                }

                this.refreshScreen();
                this.resetInput();
            }
        }
    }

    // 显示带选项的对话框，确认时返回所选序号，否则返回-1
    final int showOptions(String text, String[] options) {
        // Confirm result 1 carries the option index in the upper bits: option 2 gives 1 | 2 << 8 =
        // 513, which is returned as 2. Any other result gives -1.
        int result;
        if (((result = this.runDialogLoop(text, 11, 0, options, null, 0)) & 255) != 1) {
            return -1;
        }
        return result >> 8;
    }

    // 确认对话框
    final boolean askConfirm(String text) {
        // Type 11 has bits 1, 2 and 8 set, so confirm keys give 1, cancel keys give 2, and the
        // scene is redrawn afterwards.
        return this.runDialogLoop(text, 11, 0, null, null, 0) == 1;
    }

    /**
     * Type 8 sets no key bits, so any confirm or cancel key closes it with result 4. Bit 8 redraws
     * the scene afterwards. style picks a slide-in box (5), a typewriter box (other non-zero
     * values) or a static box (0).
     */
    final void showDialog(String text, int[] frames, int style) {
        this.runDialogLoop(text, 8, 0, null, frames, style);
    }

    /**
     * Lays out and runs one dialog. It wraps the text, sizes and places the box, plays any entry
     * animation, then polls every 20 ms until a key or timeout sets a result. The low byte of the
     * result is 1, 2 or 4, and with options the selected index is added in the upper bits. Shared
     * dialog state is cleared on exit.
     */
    private int runDialogLoop(String text, int type, int timeout, String[] options, int[] frames, int style) {
        this.contentWidth = (short) (this.screenWidth - 8);
        this.subFrames = frames;
        int maxLineWidth = this.contentWidth - 8;
        int minPanelHeight = this.lineHeight * 2;
        // Confirm dialogs on the title wrap 18 pixels narrower and are at least 80 pixels tall.
        if (this.gameState == 100 && type == 11) {
            maxLineWidth = this.contentWidth - 26;
            minPanelHeight = 80;
        }
        if (style == 1) {
            maxLineWidth = 110;
        }
        if (this.subFrames != null) {
            short[] bounds = new short[]{0, 0, 0, 0};
            this.computeBounds(0, 0, this.subFrames[0], bounds, -1);
        }

        this.menuFlags = (byte) type;
        this.wrappedLines = this.wrapText(text, maxLineWidth);
        // Height is the wrapped lines but at least minPanelHeight, plus a hint row and 8 pixels
        // when any key bit is set, plus one row per option.
        this.panelHeight = (short) Math.max(this.wrappedLines.length * this.lineHeight, minPanelHeight);
        if ((this.menuFlags & 7) != 0) {
            this.panelHeight = (short) (this.panelHeight + this.lineHeight + 8);
        }
        if (options != null) {
            this.itemLabels = options;
            this.panelHeight = (short) (this.panelHeight + options.length * this.lineHeight);
        }

        // A box taller than the screen minus 24 is clamped and scrolls instead. For a 208 screen,
        // a 220 box with lineHeight 18 gives (220 - 184) / 18 = 2 positions, or 4 when a hint row
        // is shown.
        if (this.panelHeight > this.screenHeight - 24) {
            this.scrollLines = (this.panelHeight - this.screenHeight + 24) / this.lineHeight;
            this.panelHeight = (short) (this.screenHeight - 24);
            if ((this.menuFlags & 7) != 0) {
                this.scrollLines += 2;
            }
        } else {
            this.scrollLines = 0;
        }

        int result = 0;
        this.cursor = 0;
        this.selectedItem = 0;
        if (style != 0) {
            // Style 5 slides the box up from the bottom by 2 pixels every 100 ms, or 12 while a
            // key is returned, stopping exactly at targetY.
            if (style == 5) {
                this.panelHeight = (short) Math.max(this.wrappedLines.length * this.lineHeight, minPanelHeight);
                this.panelY = this.screenHeight;
                this.baseY = 165;
                int bottomMargin = 35;
                if (this.subState == 1) {
                    this.baseY = 10;
                    bottomMargin = this.screenHeight - 2;
                }
                viewMode = (byte) style;
                int targetY = this.screenHeight - this.panelHeight - bottomMargin;
                this.resetInput();
                // 文本框从底部滑入，按键时加速
                while (this.panelY > targetY) {
                    int step;
                    if (this.nextInput() != 0) {
                        step = 12;
                    } else {
                        step = 2;
                    }
                    this.panelY = (short) (this.panelY - step);
                    if (this.panelY < targetY) {
                        this.panelY = (short) targetY;
                    }
                    this.refreshScreen();
                    this.pause(100);
                }
            } else {
                // Other non-zero styles reveal each wrapped line one character every 100 ms.
                // wrappedLines is rebuilt with growing prefixes of the full lines, and currentLine
                // and textPos tell drawTextBox how far the reveal has got.
                viewMode = (byte) style;
                String[] fullLines = new String[this.wrappedLines.length];
                this.panelY = (short) (this.screenHeight - 48);
                for (int i = 0; i < this.wrappedLines.length; ++i) {
                    fullLines[i] = this.wrappedLines[i];
                }
                this.wrappedLines = null;
                this.wrappedLines = new String[fullLines.length];
                // 逐字显示每一行
                for (int i = 0; i < fullLines.length; i++) {
                    int numShown = 1;
                    currentLine = i;
                    while (numShown <= fullLines[i].length()) {
                        this.wrappedLines[i] = fullLines[i].substring(0, numShown);
                        numShown++;
                        textPos++;
                        this.refreshScreen();
                        this.pause(100);
                    }
                }
            }

        } else if (this.itemLabels != null) {
            // A static box with options sits 4 pixels above the bottom, and a box without options
            // sits 52 pixels above it.
            this.panelY = (short) (this.screenHeight - this.panelHeight - 4);
        } else {
            this.panelY = (short) (this.screenHeight - 52);
        }
        // 对话框交互主循环
        int ticks = 0;
        this.resetInput();
        // viewMode 5 skips the wait, so a style-5 dialog returns 0 as soon as its slide finishes.
        while (result == 0 && viewMode != 5) {
            // 处理输入
            int userInput;
            if ((userInput = this.nextInput()) != 0) {
                if (options != null) {
                    this.selectedItem = (byte) moveCursor(this.selectedItem, options.length, userInput, 6);
                    // Moving the option selection down scrolls the box by one when fewer lines
                    // remain below the cursor than options after the selection.
                    if (this.scrollLines > 0 && options.length - this.selectedItem > this.scrollLines - this.cursor) {
                        ++this.cursor;
                    }

                    this.resetInput();
                } else if (this.scrollLines > 0) {
                    this.cursor = moveCursor(this.cursor, this.scrollLines, userInput, 2);
                }

                // Cancel keys give 2 when the bit of value 2 is set, otherwise 4. Confirm keys
                // give 1 when the bit of value 1 is set, but the bit of value 4 overrides with 4.
                // With no key bits both give 4. Other keys keep the loop running.
                switch (userInput) {
                    case -8:
                    case -7:
                        if ((this.menuFlags & 7) == 0) result = 4;
                        if ((this.menuFlags & 2) == 2) result = 2;
                        else if ((this.menuFlags & 4) == 4) result = 4;
                        break;

                    case KEY_NUM5:
                    case -5:
                    case -6:
                        if ((this.menuFlags & 7) == 0) result = 4;
                        if ((this.menuFlags & 1) == 1) result = 1;
                        if ((this.menuFlags & 4) == 4) result = 4;
                        break;
                }
            }

            // 绘制对话框
            this.refreshScreen();
            this.pause(20);
            ticks++;
            ++this.frameCounter;
            // 超时自动关闭
            if (timeout > 0 && ticks > timeout && ((this.menuFlags & 4) == 4 || this.menuFlags == 0)) {
                result = 1;
            }
        }


        this.resetInput();
        this.subFrames = null;
        if (this.itemLabels != null) {
            // The option index goes above the low byte, so callers read the key result with & 255
            // and the option with >> 8.
            result |= this.selectedItem << 8;
        }
        this.wrappedLines = null;
        viewMode = 0;
        this.itemLabels = null;
        if ((type & 8) != 0) {
            this.scene.dirtyFlags = 127;
            this.refreshScreen();
        }

        return result;
    }

    // 移动光标
    static int moveCursor(int index, int count, int key, int mode) {
        // Mode bit 1 lets -3 and -4 move, bit 2 lets -1 and -2 move, and bit 4 wraps at the ends;
        // without it the index stops at the ends. With mode 7, index 4, count 5 and key -2 give 0;
        // with mode 2, -1 at index 0 stays at 0.
        if (key == -2 && (mode & 2) != 0 || key == -4 && (mode & 1) != 0) {
            if (index + 1 < count) ++index;
            else if ((mode & 4) != 0) {
                index = 0;
            }
        }

        if (key == -1 && (mode & 2) != 0 || key == -3 && (mode & 1) != 0) {
            if (index > 0) --index;
            else if ((mode & 4) != 0) {
                index = count - 1;
            }
        }

        return index;
    }

    // 画面淡入淡出，mode>0时使用淡入遮罩
    final void fadeScreen(int mode) {
        // A positive mode steps animStep by mode with flashMode 1 and marks the scene dirty on
        // each step. A negative mode steps by -mode with flashMode 0. Each step takes 10 ms, so
        // mode 1 takes 16 steps. The mask is removed afterwards.
        if (mode > 0) {
            flashMode = 1;
            animStep = 0;
            while (animStep <= 15) {
                scene.dirtyFlags = 127;
                refreshScreen();
                pause(10);
                animStep = (short) (animStep + mode);
            }
        } else {
            flashMode = 0;
            animStep = 0;
            while (animStep <= 15) {
                refreshScreen();
                pause(10);
                animStep = (short) (animStep - mode);
            }
        }
        animStep = 0;
        flashMode = -1;
        scene.dirtyFlags = 127;
    }

    // 读写表格记录中的字段：字段描述的低8位为0时是字符串，否则是整数中的位段
    static int getPackedValue(Vector vector, int record, int field, int value, String[] text, boolean write) {
        // Reads or writes a field of a loadTable record. Record r keeps its strings at element 2r
        // + 2 and its ints at 2r + 3, and an out-of-range record or field gives 0. The
        // descriptor's low byte 0 marks a string field passed through text[0]. Otherwise bits 8-15
        // pick the int slot, bits 16-23 the shift and bits 24-31 the width.
        int base;
        if ((base = record * 2 + 2) + 1 >= vector.size()) {
            return 0;
        }
        int[] layout = (int[]) vector.elementAt(1);
        if (field >= layout.length) {
            return 0;
        }
        int desc = layout[field];
        int slot = desc >> 8 & 0xff;
        int shift = desc >> 16 & 0xff;
        int bits = desc >> 24 & 0xff;
        if ((desc & 0xff) == 0) {
            if (text != null) {
                String[] strings = (String[]) vector.elementAt(base);
                if (write) {
                    strings[slot] = text[0];
                } else {
                    text[0] = strings[slot];
                }
            }
        } else {
            int[] values = (int[]) vector.elementAt(base + 1);
            if (!write) {
                // A read shifts the slot and masks it to the field width: slot value 0x75, shift 4
                // and 3 bits give 7.
                int result = values[slot] >> shift;
                if (bits < 32) {
                    result &= (1 << bits) - 1;
                }
                return result;
            }
            if (bits >= 32) {
                values[slot] = value;
            } else {
                // A write clears the field's bits and ORs in the value cut to its width. With
                // shift 4 and 3 bits, writing 5 leaves the other bits of the slot unchanged.
                int mask = (1 << bits) - 1;
                int masked = value & mask;
                values[slot] &= ~(mask << shift);
                values[slot] = values[slot] | masked << shift;
            }
        }
        return 0;
    }

    // 按类型写出数组，null 写出长度0
    protected static void writeArray(DataOutputStream out, Object array, int type) throws Exception {
        // Writes in the form readArray reads: a short count, then the elements of the given type.
        // null writes a count of 0, which readArray reads back as null. An unknown type writes
        // nothing after the count.
        if (array == null) {
            out.writeShort(0);
            return;
        }
        switch (type) {
            case 0: {
                String[] stringArray = (String[]) array;
                out.writeShort(stringArray.length);
                for (int i = 0; i < stringArray.length; i++) {
                    out.writeUTF(stringArray[i]);
                }
                return;
            }
            case 1: {
                int[] intArray = (int[]) array;
                out.writeShort(intArray.length);
                for (int i = 0; i < intArray.length; i++) {
                    out.writeInt(intArray[i]);
                }
                return;
            }
            case 2: {
                short[] shortArray = (short[]) array;
                out.writeShort(shortArray.length);
                for (int i = 0; i < shortArray.length; i++) {
                    out.writeShort(shortArray[i]);
                }
                return;
            }
            case 3: {
                byte[] byteArray = (byte[]) array;
                out.writeShort(byteArray.length);
                out.write(byteArray);
                break;
            }
            default:
                break;
        }
    }
}
