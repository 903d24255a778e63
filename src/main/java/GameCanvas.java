import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class GameCanvas extends Canvas implements Runnable {
    private static byte savedMenuItem = 0;
    private static MusicPlayer soundPlayer = null;
    private static TruckTycoon app = null;
    public static Thread gameThread = null;
    private static Random random = null;
    private static Image backBuffer = null;
    private static Graphics backGraphics = null;
    public static StringBuffer[] menuText = null;
    private static ResourceLoader loader = null;
    private static Image tilesImage = null;
    private static Image spriteImage = null;
    private static Image iconsImage = null;
    public static byte[][] tiles;
    public static byte[][] tileFlags;
    private static boolean[][] linked = null;
    private static byte entityCount;
    public static Stats[] entities;
    private static Vehicle[] trucks;
    private static Vehicle selectedTruck;
    private static boolean paused = false;
    private static boolean drawn = false;
    public static boolean quitting = false;
    public static boolean soundOn = true;
    public static boolean hintsShown = false;
    private static int anchor = Graphics.TOP | Graphics.LEFT;
    private static int textAnchor = Graphics.TOP | Graphics.HCENTER;
    private static int keyCode = 0;
    private static int gameAction = 0;
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    public static byte mode = 0;
    private static byte nextMode = 0;
    private static byte returnMode = 0;
    private static byte menuIndex = 0;
    private static byte menuCount = 4;
    public static long now = 0L;
    private static long lastKeyTime = 0L;
    private static long lastFrameTime = 0L;
    private static long timeoutMs = 0L;
    private static long lastRepaint = 0L;
    public static int mapCols = 0;
    public static int mapRows = 0;
    public static byte levelIndex = 0;
    public static byte levelTier = 0;
    public static int offsetX = 0;
    public static int offsetY = 0;
    private static int viewTilesY = 0;
    private static int viewTilesX = 0;
    public static int score = 0;
    private static boolean bankrupt = false;
    private static int pendingIndex = 0;
    private static int idleTicks = 0;
    private static int midY = 0;
    private static int routeStep = 0;
    private static char leftKey = '\0';
    private static char rightKey = '\0';
    private static char upKey = '\0';
    private static char downKey = '\0';
    private static char fireKey = '\0';
    private static boolean blink = false;
    private static int cursorY = 0;
    private static int cursorX = 0;
    private static byte toolType = 0;
    private static StringBuffer[] buildingNames = null;
    private static StringBuffer[] descriptions = null;
    private static final int[] costs;
    private static int prevY;
    private static int prevX;
    public static boolean searchMode = false;
    public static byte carrierIndex = 0;
    private static boolean holdingItem = false;
    private static int textScroll = 0;
    private static int textLimit = 0;
    private static int textOffset = 0;
    private static byte routeEntity = 0;
    private static boolean redraw = false;
    private static byte speed = 5;
    private static byte truckCount = 0;
    private static boolean exitRequested = false;
    private static boolean loadSaved = false;
    private static boolean canBuild = true;
    private static long[] entryTimes = new long[20];
    private static int[] popupValues = new int[20];
    private static int[] popupX = new int[20];
    private static int[] popupY = new int[20];
    private static boolean[] popupActive = new boolean[20];
    private static boolean popupSide = false;
    private static int[] incomeHistory = new int[50];
    private static int[] expenseHistory = new int[50];
    public static byte lastPartner = -1;
    public static byte iconIndex = 0;
    public static long cash = 500L;
    private static long lastMessageTime = 0L;
    private static byte roundNumber = 0;
    private static byte maxRounds = 0;
    private static int moveCount = 0;
    private static int footprint = 1;
    private static short unlockedFlags = 0;
    private static long roundStart = 0L;
    private static StringBuffer[] highScoreNames = null;
    private static int[] highScores = new int[]{10001, 8840, 5600, 3680, 2200};
    private static char inputChar = '\0';
    private static byte inputPos = 0;
    private static byte inputCharIndex = 0;
    private static String playerName = null;
    private static boolean menuStartsAtOne = false;
    private static boolean clipAdditive = false;
    private static String titleText = null;
    private static boolean needsTextLoad = false;
    private static StringBuffer[] stringTable = null;
    private static BitmapFont smallFont = null;
    private static BitmapFont largeFont = null;
    private static int visibleCols = 0;
    private static int panelWidth = 0;
    private static int panelHeight = 0;
    private static int panelX = 0;
    private static int panelY = 0;
    private static int rowHeight = 0;
    private static int headerHeight = 0;
    private static int cellCount = 0;
    static boolean pressedLeft = false;
    static boolean pressedRight = false;
    static boolean pressedUp = false;
    static boolean pressedDown = false;

    static {
        // cost of each tool, indexed by tool type
        int[] values = new int[15];
        values[4] = 50;
        values[5] = 1000;
        values[6] = 100;
        values[8] = 1500;
        values[9] = 1000;
        values[10] = 800;
        values[11] = 1000;
        values[12] = 2000;
        values[13] = 4000;
        values[14] = 4000;
        costs = values;
    }

    private final synchronized void resizeBuffer(int width, int height) {
        System.out.println(new StringBuffer("=====> oSC H: ").append(getHeight()).toString());
        screenWidth = width;
        screenHeight = height;
        viewTilesX = screenWidth / 16;
        viewTilesY = screenHeight / 16;
        if (viewTilesY * 16 < screenHeight) {
            viewTilesY++;
        }
        if (viewTilesX * 16 < screenWidth) {
            viewTilesX++;
        }
        if (backBuffer != null) {
            backBuffer = null;
        }
        if (backGraphics != null) {
            backGraphics = null;
        }
        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();
        visibleCols = (screenWidth - smallFont.stringWidth(stringTable[0].toString()) - 16) / 16;
        if (visibleCols % 2 == 0) {
            visibleCols--;
        }
    }

    public GameCanvas(TruckTycoon tycoon) {
        setFullScreenMode(true);
        System.out.println(new StringBuffer("=====> Constructor H:").append(getHeight()).toString());
        drawn = false;
        quitting = false;
        app = tycoon;
        random = new Random();
        random.setSeed(System.currentTimeMillis());
        loader = new ResourceLoader();
        largeFont = new BitmapFont(0);
        smallFont = new BitmapFont(1);
        mapKey(KEY_NUM0, '0');
        mapKey(KEY_NUM1, '1');
        mapKey(KEY_NUM2, '2');
        mapKey(KEY_NUM3, '3');
        mapKey(KEY_NUM4, '4');
        mapKey(KEY_NUM5, '5');
        mapKey(KEY_NUM6, '6');
        mapKey(KEY_NUM7, '7');
        mapKey(KEY_NUM8, '8');
        mapKey(KEY_NUM9, '9');
        mapKey(KEY_STAR, '*');
        mapKey(KEY_POUND, '#');
        highScoreNames = new StringBuffer[5];
        try {
            RecordStore store = RecordStore.openRecordStore("TT_S", true);
            if (store.getNumRecords() != 0) {
                DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                unlockedFlags = dataIn.readShort();
                soundOn = dataIn.readBoolean();
                hintsShown = dataIn.readBoolean();
                for (int i = 0; i < 5; i++) {
                    highScoreNames[i] = new StringBuffer(dataIn.readUTF());
                    highScores[i] = dataIn.readInt();
                }
                dataIn.close();
            } else {
                TextParser p = new TextParser();
                p.loadText(29);
                highScoreNames = p.splitLines();
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        try {
            RecordStore.openRecordStore("TT_Da", false).closeRecordStore();
        } catch (Exception e) {
            // no saved game: the "continue" entry is hidden
            menuStartsAtOne = true;
        }
        soundPlayer = new MusicPlayer();
        soundPlayer.load();
        trucks = new Vehicle[126];
        loadTextPage(34);
        stringTable = menuText;
        gameThread = new Thread(this);
        gameThread.start();
    }

    private static void drawPanel(byte panel, Graphics graphics) {
        panelWidth = 4 * screenWidth / 5;
        panelHeight = 4 * screenHeight / 5;
        if (panelHeight > 9 * panelWidth / 8) {
            panelHeight = 9 * panelWidth / 8;
        }
        if (panelWidth < 120) {
            panelWidth = 120;
        }
        panelX = (screenWidth - panelWidth) / 2;
        panelY = (screenHeight - panelHeight) / 2;
        switch (panel) {
            case 0:
                rowHeight = (screenHeight - 16 - 16) / 7;
                panelY = 24 + (screenHeight - 16 - 7 * rowHeight - 8 >> 1);
                panelWidth = screenWidth < 144 ? screenWidth - 2 : 144;
                panelX = screenWidth - panelWidth >> 1;
                drawFrame(backGraphics, panelX, 0, panelWidth, 16, 3);
                if (rowHeight < 18) {
                    break;
                }
                rowHeight = 18;
                panelY = 24 + (screenHeight - 16 - 7 * rowHeight - 8 >> 1);
                for (int row = menuStartsAtOne ? 1 : 0; row < 7; row++) {
                    drawFrame(backGraphics, panelX, panelY + row * rowHeight, panelWidth, 16, 3);
                }
                break;
            case 1:
                headerHeight = smallFont.charHeight + 8;
                rowHeight = headerHeight - 8;
                drawFrame(graphics, panelX, 4, panelWidth, headerHeight, 0);
                drawFrame(graphics, panelX + 4, 8, panelWidth - 4 - 4, rowHeight, 1);
                graphics.setColor(255, 0, 0);
                graphics.setClip(panelX, 4, panelWidth, headerHeight + 2);
                graphics.drawLine(panelX + 4, 4 + headerHeight + 1, panelX + panelWidth - 4 - roundNumber * (panelWidth - 8) / maxRounds, 4 + headerHeight + 1);
                smallFont.drawString(graphics, new StringBuffer(stringTable[16].toString()).append(roundNumber).append("    $").append(cash * 50L).toString(),
                        screenWidth >> 1, 8, textAnchor);
                break;
            case 2:
                headerHeight = smallFont.charHeight + 8;
                rowHeight = panelHeight - headerHeight - 12;
                drawFrame(graphics, panelX, panelY, panelWidth, panelHeight, 0);
                drawFrame(graphics, panelX + 4, panelY + 4, panelWidth - 4 - 4, headerHeight, 2);
                drawFrame(graphics, panelX + 4, panelY + panelHeight - rowHeight - 4, panelWidth - 4 - 4, rowHeight, 1);
                break;
            case 3: {
                headerHeight = smallFont.charHeight + 8;
                rowHeight = panelHeight - 2 * headerHeight - 16;
                if (panelY < smallFont.charHeight + 16) {
                    panelY = smallFont.charHeight + 16;
                }
                if (panelY + panelHeight > screenHeight - 16 - 4) {
                    panelY = screenHeight - 16 - panelHeight >> 1;
                }
                int minWidth = smallFont.stringWidth("Passengers") + 20 + 32;
                if (panelWidth < minWidth) {
                    panelWidth = minWidth;
                }
                panelX = screenWidth - panelWidth >> 1;
                drawFrame(graphics, panelX, panelY, panelWidth, panelHeight, 0);
                drawTile(graphics, toolType, panelX + 4, panelY + 4);
                drawFrame(graphics, panelX + 8 + 16, panelY + 4, panelWidth - 12 - 16, headerHeight, 2);
                drawFrame(graphics, panelX + 4, panelY + panelHeight - 4 - headerHeight, panelWidth - 8, headerHeight, 1);
                graphics.setClip(panelX + 2 * panelWidth / 5, panelY + headerHeight + 8, 3 * panelWidth / 5 - 4, rowHeight);
                graphics.setColor(0);
                graphics.fillRect(panelX + 2 * panelWidth / 5, panelY + headerHeight + 8, 3 * panelWidth / 5 - 4, rowHeight);
                graphics.setColor(16777215);
                graphics.drawRect(panelX + 2 * panelWidth / 5, panelY + headerHeight + 8, 3 * panelWidth / 5 - 4 - 1, rowHeight - 1);
                break;
            }
            case 4: {
                headerHeight = 24;
                rowHeight = smallFont.charHeight;
                panelHeight = 3 * rowHeight + 3 * headerHeight + 28;
                panelY = screenHeight - panelHeight >> 1;
                drawFrame(graphics, panelX, panelY, panelWidth, panelHeight, 0);
                drawFrame(graphics, panelX + 4, panelY + rowHeight + 8, panelWidth - 8, headerHeight, 1);
                drawFrame(graphics, panelX + 4, panelY + 2 * rowHeight + headerHeight + 16, panelWidth - 8, headerHeight, 1);
                drawFrame(graphics, panelX + 4, panelY + 3 * rowHeight + 2 * headerHeight + 24, panelWidth - 8, headerHeight, 1);
                int labelWidth = smallFont.stringWidth(stringTable[36].toString()) + 8;
                if (screenHeight >= 117) {
                    drawFrame(graphics, panelX + panelWidth - labelWidth - 4, panelY + 4, labelWidth, rowHeight, 2);
                }
                drawFrame(graphics, panelX + panelWidth - labelWidth - 4, panelY + rowHeight + headerHeight + 12, labelWidth, rowHeight, 2);
                drawFrame(graphics, panelX + panelWidth - labelWidth - 4, panelY + 2 * rowHeight + 2 * headerHeight + 20, labelWidth, rowHeight, 2);
                if (screenHeight < 117) {
                    graphics.setClip(panelX + 4, 1, 26, 8);
                    graphics.drawImage(iconsImage, panelX + 4 - 36, -31, anchor);
                } else {
                    graphics.setClip(panelX + 4, panelY + 4, 26, 8);
                    graphics.drawImage(iconsImage, panelX + 4 - 36, panelY + 4 - 32, anchor);
                }
                graphics.setClip(panelX + 4, panelY + 4 + (8 + rowHeight + headerHeight), 26, 8);
                graphics.drawImage(iconsImage, panelX + 4 - 36, panelY + 4 + (8 + rowHeight + headerHeight) - 32, anchor);
                graphics.setClip(panelX + 4, panelY + 4 + (8 + rowHeight + headerHeight) * 2, 26, 8);
                graphics.drawImage(iconsImage, panelX + 4 - 36, panelY + 4 + (8 + rowHeight + headerHeight) * 2 - 32, anchor);
                break;
            }
            case 5:
                headerHeight = smallFont.charHeight + 8;
                rowHeight = 32;
                panelHeight = headerHeight * 2 + rowHeight + 16;
                panelY = screenHeight - panelHeight >> 1;
                drawFrame(graphics, panelX, panelY, panelWidth, panelHeight, 0);
                drawFrame(graphics, panelX + 4, panelY + 4, (panelWidth - 12) / 2, headerHeight, 2);
                drawFrame(graphics, panelX + 8 + (panelWidth - 12) / 2, panelY + 4, (panelWidth - 12) / 2, headerHeight, 2);
                drawFrame(graphics, panelX + 4, panelY + panelHeight - headerHeight - 4, panelWidth - 8, headerHeight, 2);
                drawFrame(graphics, panelX + 4, panelY + 8 + headerHeight, (panelWidth - 12) / 2, rowHeight, 1);
                drawFrame(graphics, panelX + 8 + (panelWidth - 12) / 2, panelY + 8 + headerHeight, (panelWidth - 12) / 2, rowHeight, 1);
                break;
            case 6:
                headerHeight = smallFont.charHeight + 8;
                rowHeight = 24;
                panelHeight = headerHeight + rowHeight + 12;
                panelY = (screenHeight >> 1) - panelHeight;
                drawFrame(graphics, panelX, panelY, panelWidth, panelHeight, 0);
                drawFrame(graphics, panelX + 4, panelY + 4, (panelWidth - 12) / 2, headerHeight, 2);
                drawFrame(graphics, panelX + 8 + (panelWidth - 12) / 2, panelY + 4, (panelWidth - 12) / 2, headerHeight, 2);
                drawFrame(graphics, panelX + 4, panelY + 8 + headerHeight, (panelWidth - 12) / 2, rowHeight, 1);
                drawFrame(graphics, panelX + 8 + (panelWidth - 12) / 2, panelY + 8 + headerHeight, (panelWidth - 12) / 2, rowHeight, 1);
                panelY += panelHeight;
                drawFrame(graphics, panelX, panelY, panelWidth, panelHeight, 0);
                drawFrame(graphics, panelX + 4, panelY + 4, (panelWidth - 12) / 2, headerHeight, 2);
                drawFrame(graphics, panelX + 8 + (panelWidth - 12) / 2, panelY + 4, (panelWidth - 12) / 2, headerHeight, 2);
                drawFrame(graphics, panelX + 4, panelY + 8 + headerHeight, (panelWidth - 12) / 2, rowHeight, 1);
                drawFrame(graphics, panelX + 8 + (panelWidth - 12) / 2, panelY + 8 + headerHeight, (panelWidth - 12) / 2, rowHeight, 1);
                panelY -= panelHeight;
                break;
            case 7:
                panelWidth = screenWidth - 32;
                panelHeight = screenHeight - 32;
                headerHeight = smallFont.charHeight + 8;
                rowHeight = panelHeight - headerHeight - 12;
                cellCount = (rowHeight < panelWidth - 8 ? rowHeight : panelWidth - 8) / mapRows;
                if (cellCount < 1) {
                    cellCount = 1;
                    rowHeight = cellCount * mapCols;
                    panelWidth = rowHeight + 8;
                    panelHeight = rowHeight + 12 + headerHeight;
                }
                panelX = (screenWidth - panelWidth) / 2;
                panelY = (screenHeight - panelHeight) / 2;
                drawFrame(graphics, panelX, panelY, panelWidth, panelHeight, 0);
                drawFrame(graphics, panelX + 4, panelY + 4, panelWidth - 8, headerHeight, 2);
                drawFrame(graphics, panelX + 4, panelY + 8 + headerHeight, panelWidth - 8, rowHeight, 1);
                break;
            case 8:
                panelWidth = screenWidth - 32;
                panelHeight = screenHeight - 32;
                headerHeight = smallFont.charHeight + 8;
                rowHeight = panelHeight - 2 * headerHeight - 16;
                cellCount = (rowHeight < panelWidth - 8 ? rowHeight : panelWidth - 8) / mapRows;
                if (cellCount < 1) {
                    cellCount = 1;
                    rowHeight = cellCount * mapCols;
                    panelWidth = rowHeight + 8;
                    panelHeight = rowHeight + 16 + 2 * headerHeight;
                }
                panelX = (screenWidth - panelWidth) / 2;
                panelY = (screenHeight - panelHeight) / 2;
                drawFrame(graphics, panelX, panelY, panelWidth, panelHeight, 0);
                drawFrame(graphics, panelX + 4, panelY + 4, panelWidth - 8, headerHeight, 2);
                drawFrame(graphics, panelX + 4, panelY + 8 + headerHeight, panelWidth - 8, rowHeight, 1);
                drawFrame(graphics, panelX + 4, panelY + panelHeight - headerHeight - 4, panelWidth - 8, headerHeight, 1);
                break;
            case 9:
                headerHeight = smallFont.charHeight + 8;
                rowHeight = panelHeight - 2 * headerHeight - 16;
                drawFrame(graphics, panelX, panelY, panelWidth, panelHeight, 0);
                drawFrame(graphics, panelX + 4, panelY + 4, panelWidth - 4 - 4, headerHeight, 2);
                drawFrame(graphics, panelX + 4, panelY + 8 + headerHeight, panelWidth - 4 - 4, rowHeight, 1);
                drawFrame(graphics, panelX + 4, panelY + panelHeight - headerHeight - 4, panelWidth - 4 - 4, headerHeight, 1);
                break;
            case 10:
                headerHeight = 0;
                rowHeight = panelHeight - 8;
                drawFrame(graphics, panelX, panelY, panelWidth, panelHeight, 0);
                drawFrame(graphics, panelX + 4, panelY + 4, panelWidth - 8, rowHeight, 1);
                break;
            default:
                break;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static final void loadTextPage(int page) {
        menuText = null;
        TextParser p = new TextParser();
        p.loadText(page);
        if (needsTextLoad) {
            menuText = p.wrapLines(panelWidth - 8);
        } else {
            menuText = p.splitLines();
        }
        menuCount = (byte) menuText.length;
        p = null;
        needsTextLoad = false;
        textOffset = 0;
        textScroll = 0;
        textLimit = 0;
    }

    private void mapKey(int keyCode, char c) {
        switch (getGameAction(keyCode)) {
            case UP: {
                if (upKey == '\u0000') {
                    upKey = c;
                }
                return;
            }
            case LEFT: {
                if (leftKey == '\u0000') {
                    leftKey = c;
                }
                return;
            }
            case RIGHT: {
                if (rightKey == '\u0000') {
                    rightKey = c;
                }
                return;
            }
            case DOWN: {
                if (downKey == '\u0000') {
                    downKey = c;
                }
                return;
            }
            case FIRE: {
                if (fireKey == '\u0000') {
                    fireKey = c;
                }
                return;
            }
        }
    }

    public final void showScreen() {
        Display.getDisplay(app).setCurrent(this);
        if (app.paused) {
            return;
        }
        if (paused) {
            app.paused = true;
        }
        repaint();
        serviceRepaints();
    }

    protected void hideNotify() {
        paused = true;
        if (mode == 7) {
            nextMode = 3;
            exitRequested = true;
            drawn = false;
        }
        soundPlayer.stopAll();
        try {
            gameThread.wait();
        }
        catch (Exception e) {
        }
    }

    protected void showNotify() {
        System.out.println(new StringBuffer("=====> sN H: ").append(this.getHeight()).toString());
        if (!quitting) {
            paused = false;
            if (mode == 3) {
                soundPlayer.play(0);
            }
        }
        try {
            gameThread.notify();
        }
        catch (Exception e) {
        }
    }

    protected void keyPressed(int keyCode) {
        GameCanvas.keyCode = keyCode;
        GameCanvas.gameAction = getGameAction(keyCode);
        pressedLeft = gameAction == LEFT;
        pressedRight = gameAction == RIGHT;
        pressedUp = gameAction == UP;
        pressedDown = gameAction == DOWN;
        if (GameCanvas.keyCode == 6) {
            GameCanvas.keyCode = -6;
        }
        if (GameCanvas.keyCode == 7) {
            GameCanvas.keyCode = -7;
        }
    }

    protected void keyReleased(int keyCode) {
        GameCanvas.keyCode = 0;
        GameCanvas.gameAction = 0;
    }

    private static void drawTile(Graphics graphics, int tileIndex, int x, int y) {
        if (clipAdditive) {
            graphics.clipRect(x, y, 16, 16);
        } else {
            graphics.setClip(x, y, 16, 16);
        }
        graphics.drawImage(iconsImage, x - tileIndex % 8 * 16, y - tileIndex / 8 * 16, anchor);
    }

    private static void drawSprite(Graphics graphics, int whichSprite, int x, int y) {
        if (clipAdditive) {
            graphics.clipRect(x, y, 32, 24);
        } else {
            graphics.setClip(x, y, 32, 24);
        }
        graphics.drawImage(spriteImage, x - 32, y - 64 - whichSprite * 24, anchor);
    }

    private static void drawIcon(Graphics graphics, int x, int y, int sx, int sy) {
        if (clipAdditive) {
            graphics.clipRect(x, y, 16, 16);
        } else {
            graphics.setClip(x, y, 16, 16);
        }
        graphics.drawImage(spriteImage, x - sx, y - sy, anchor);
    }

    protected void paint(Graphics graphics) {
        if (!drawn) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight + 16);
            graphics.setColor(255, 255, 255);
            largeFont.drawString(graphics, stringTable[1].toString(), screenWidth >> 1, (screenHeight >> 1) - 10, textAnchor);
            smallFont.drawString(graphics, stringTable[2].toString(), screenWidth >> 1, (screenHeight >> 1) + 5, textAnchor);
            return;
        }
        if (!redraw) {
            if (mode != 15) {
                smallFont.drawString(graphics, stringTable[1].toString(), screenWidth >> 1, (screenHeight >> 1) - 10, textAnchor);
            }
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(backBuffer, 0, 0, anchor);
        blink = !blink;
        switch (mode) {
            case 3: {
                for (int i = menuStartsAtOne ? 1 : 0; i < menuCount; ++i) {
                    if (menuText[i] != null) {
                        smallFont.drawString(graphics, menuText[i].toString(), panelX + 32 + 12, i * rowHeight + panelY + 2, anchor);
                    }
                }
                drawIcon(graphics, panelX + 8, menuIndex * rowHeight + panelY + 1, 48, 48);
                break;
            }
            case 5:
            case 11:
            case 18:
            case 23: {
                drawList(graphics, panelX + 8, panelY + headerHeight + 12, panelWidth - 16, rowHeight - 8);
                break;
            }
            case 7: {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(255, 255, 255);
                smallFont.drawString(graphics, stringTable[14].toString(), 1, screenHeight - smallFont.charHeight, anchor);
                smallFont.drawString(graphics, stringTable[15].toString(), screenWidth, screenHeight - smallFont.charHeight, Graphics.RIGHT);
                Stats entity = null;
                for (int entityIndex = entityCount - 1; entityIndex > -1; --entityIndex) {
                    entity = entities[entityIndex];
                    if (entity.labelX + smallFont.stringWidth(entity.name) > -offsetX && entity.labelX < -offsetX + screenWidth && entity.labelY > -offsetY && entity.labelY < -offsetY + screenHeight) {
                        smallFont.drawString(graphics, entity.name, entity.labelX + offsetX, entity.labelY + offsetY, anchor);
                    }
                }
                Vehicle vehicle = null;
                for (int vehicleIndex = 0; vehicleIndex < truckCount; ++vehicleIndex) {
                    vehicle = trucks[vehicleIndex];
                    if (vehicle.state != 0) {
                        graphics.setColor(255, 255, 255);
                        int spriteX = 0;
                        int spriteY = (vehicle.model < 0 ? 0 : vehicle.model) * 16;
                        switch (vehicle.heading) {
                            case -128:
                                spriteX = 16;
                                break;
                            case 16:
                                spriteX = 0;
                                break;
                            case 32:
                                spriteX = 48;
                                break;
                            case 64:
                                spriteX = 32;
                                break;
                            default:
                                break;
                        }
                        if (vehicle.posX + offsetX > -16 && vehicle.posX + offsetX < screenWidth + 16 && vehicle.posY + offsetY > -16 && vehicle.posY + offsetY < screenHeight + 16) {
                            drawIcon(graphics, vehicle.posX + offsetX, vehicle.posY + offsetY, spriteX, spriteY);
                        }
                        if (vehicle.trailerGoods1 > -1) {
                            int trailerSpriteY = vehicle.trailerGoods1 * 16 + 64;
                            switch (vehicle.trailer1Heading) {
                                case -128:
                                case 32:
                                    spriteX = 16;
                                    break;
                                case 16:
                                case 64:
                                    spriteX = 0;
                                    break;
                                default:
                                    break;
                            }
                            if (vehicle.trailer1X + offsetX > -16 && vehicle.trailer1X + offsetX < screenWidth + 16 && vehicle.trailer1Y + offsetY > -16 && vehicle.trailer1Y + offsetY < screenHeight + 16) {
                                drawIcon(graphics, vehicle.trailer1X + offsetX, vehicle.trailer1Y + offsetY, spriteX, trailerSpriteY);
                            }
                            if (vehicle.trailerGoods2 > -1) {
                                int secondSpriteY = vehicle.trailerGoods2 * 16 + 64;
                                switch (vehicle.trailer2Heading) {
                                    case -128:
                                    case 32:
                                        spriteX = 16;
                                        break;
                                    case 16:
                                    case 64:
                                        spriteX = 0;
                                        break;
                                    default:
                                        break;
                                }
                                if (vehicle.trailer2X + offsetX > -16 && vehicle.trailer2X + offsetX < screenWidth + 16 && vehicle.trailer2Y + offsetY > -16 && vehicle.trailer2Y + offsetY < screenHeight + 16) {
                                    drawIcon(graphics, vehicle.trailer2X + offsetX, vehicle.trailer2Y + offsetY, spriteX, secondSpriteY);
                                }
                            }
                        }
                    }
                }
                int cursorPx = cursorX * 16 + offsetX;
                int cursorPy = cursorY * 16 + offsetY;
                drawFrame(graphics, cursorPx, cursorPy, (footprint != 2 && footprint != 4 ? 1 : 2) * 16, (footprint == 4 ? 2 : 1) * 16, 4);
                drawTile(graphics, toolType, cursorPx, cursorPy);
                if (toolType != 6) {
                    graphics.setColor(255, 255, 255);
                } else if (holdingItem) {
                    graphics.setColor(0, 255, 0);
                } else {
                    graphics.setColor(255, 0, 0);
                }
                graphics.setClip(cursorPx, cursorPy, (footprint != 2 && footprint != 4 ? 1 : 2) * 16 + 1, (footprint == 4 ? 2 : 1) * 16 + 1);
                graphics.drawRect(cursorPx, cursorPy, (footprint != 2 && footprint != 4 ? 1 : 2) * 16, (footprint == 4 ? 2 : 1) * 16);
                if (!canBuild && !holdingItem) {
                    graphics.setColor(255, 0, 0);
                    graphics.drawLine(cursorPx, cursorPy, cursorPx + 16, cursorPy + 16);
                    graphics.drawLine(cursorPx, cursorPy + 16, cursorPx + 16, cursorPy);
                }
                for (int i = 0; i < 20; ++i) {
                    if (now - entryTimes[i] < 2000L) {
                        smallFont.drawString(graphics, String.valueOf(popupValues[i]), popupX[i] + offsetX, popupY[i] + offsetY, anchor);
                    } else {
                        popupActive[i] = false;
                    }
                }
                drawPanel((byte) 1, graphics);
                // delivery report
                if (now - lastMessageTime < 3000L) {
                    int top = smallFont.charHeight + 16;
                    boolean framed = false;
                    if (screenHeight > top + 128 + 12 + smallFont.charHeight) {
                        framed = true;
                        drawFrame(graphics, 0, top, 88, 132 + smallFont.charHeight, 0);
                    }
                    smallFont.clipped = true;
                    smallFont.drawString(graphics, stringTable[50].toString(), 2, top + 2, anchor);
                    smallFont.clipped = false;
                    int rowY = top + (smallFont.charHeight + 4);
                    int icon = 0;
                    int iconx = 0;
                    for (int row = 0; row < 8; row++) {
                        if (rowY + row * 16 > screenHeight - 16) {
                            rowY -= row * 16;
                            iconx = screenWidth - 87;
                        }
                        switch (row) {
                            case 0:
                                icon = 12;
                                break;
                            case 1:
                                icon = 10;
                                break;
                            case 2:
                                icon = 11;
                                break;
                            case 3:
                                icon = 9;
                                break;
                            case 4:
                                icon = 5;
                                break;
                            case 5:
                                icon = 15;
                                break;
                            case 6:
                                graphics.setClip(iconx + 4, rowY + row * 16, 35, 9);
                                graphics.drawImage(iconsImage, iconx + 4 - 61, rowY + row * 16 - 32, anchor);
                                break;
                            case 7:
                                graphics.setClip(iconx + 4, rowY + row * 16, 35, 9);
                                graphics.drawImage(iconsImage, iconx + 4 - 61, rowY + row * 16 - 41, anchor);
                                break;
                            default:
                                break;
                        }
                        if (framed) {
                            drawFrame(graphics, iconx + 36 + 4, rowY + row * 16 + 1, 40, 14, 1);
                        }
                        if (row < 6) {
                            drawTile(graphics, icon, iconx + 4, rowY + row * 16);
                        }
                        smallFont.drawString(graphics, stringTable[51 + row].toString(), iconx + 36 + 8, rowY + row * 16 + 1, anchor);
                    }
                }
                break;
            }
            case 10: {
                drawList(graphics, panelX + 8, panelY + 12 + headerHeight, panelWidth - 8, rowHeight - 8);
                if (blink) {
                    smallFont.drawString(graphics, "<", panelX + 8, panelY + panelHeight - headerHeight, anchor);
                    smallFont.drawString(graphics, ">", panelX + panelWidth - 8, panelY + panelHeight - headerHeight, Graphics.RIGHT);
                }
                break;
            }
            case 12: {
                if (soundOn) {
                    smallFont.drawString(graphics, stringTable[12].toString(), screenWidth >> 1, panelY + headerHeight + 12 + (rowHeight >> 1), textAnchor);
                    break;
                }
                smallFont.drawString(graphics, stringTable[13].toString(), screenWidth >> 1, panelY + headerHeight + 12 + (rowHeight >> 1), textAnchor);
                break;
            }
            case 13: {
                drawList(graphics, panelX + 8, panelY + headerHeight + 12, panelWidth - 16, rowHeight - 8);
                break;
            }
            case 15: {
                int firstTile = -1;
                int tileCount = -1;
                largeFont.drawString(graphics, buildingNames[toolType].toString(), (panelWidth >> 1) + 16 + panelX, panelY + 4 + 4, textAnchor);
                if (costs[toolType] != 0) {
                    smallFont.drawString(graphics, new StringBuffer(stringTable[17].toString()).append(costs[toolType]).toString(), screenWidth >> 1,
                            panelY + 16 + rowHeight + headerHeight, textAnchor);
                }
                smallFont.drawString(graphics, stringTable[0].toString(), screenWidth - 1, screenHeight - smallFont.charHeight, Graphics.RIGHT);
                int centerX = (visibleCols >> 1) * 16 + 8;
                for (int i = 1; i <= visibleCols - 1 >> 1; i++) {
                    int nextTool = toolType + i;
                    if (nextTool > 14) {
                        nextTool -= 15;
                    }
                    drawTile(graphics, nextTool, centerX + i * 16, screenHeight - 16 - 4);
                    int prevTool = toolType - i;
                    if (prevTool < 0) {
                        prevTool += 15;
                    }
                    drawTile(graphics, prevTool, centerX - i * 16, screenHeight - 16 - 4);
                }
                drawTile(graphics, toolType, centerX, screenHeight - 16 - 4);
                if (blink) {
                    graphics.setColor(255, 0, 0);
                    smallFont.drawString(graphics, "<", 0, screenHeight - smallFont.charHeight - 4, anchor);
                    smallFont.drawString(graphics, ">", 16 + visibleCols * 16, screenHeight - smallFont.charHeight - 4, Graphics.RIGHT);
                } else {
                    graphics.setColor(16777215);
                }
                graphics.setClip(centerX, screenHeight - 16 - 4, 17, 17);
                graphics.drawRect(centerX, screenHeight - 16 - 4, 16, 16);
                drawList(graphics, panelX + 2 * panelWidth / 5 + 4, panelY + headerHeight + 16, 3 * panelWidth / 5 - 8, rowHeight - 8);
                int previewX = panelX + panelWidth / 5 - 16;
                int previewY = panelY + headerHeight + 12 + rowHeight / 2 - 16;
                switch (toolType) {
                    case 3:
                        graphics.setClip(previewX, previewY, 32, 32);
                        graphics.setColor(255, 255, 255);
                        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                        graphics.drawString(String.valueOf(12 - speed), previewX + 4, previewY, anchor);
                        break;
                    case 5:
                        firstTile = 53;
                        tileCount = 4;
                        break;
                    case 6:
                        firstTile = 22;
                        tileCount = 4;
                        break;
                    case 7:
                        drawSprite(graphics, 3, previewX, previewY + 8);
                        break;
                    case 8:
                        firstTile = 57;
                        tileCount = 4;
                        break;
                    case 9:
                        firstTile = 61;
                        tileCount = 2;
                        break;
                    case 10:
                        firstTile = 43;
                        tileCount = 2;
                        break;
                    case 11:
                        firstTile = 45;
                        tileCount = 2;
                        break;
                    case 12:
                        firstTile = 47;
                        tileCount = 2;
                        break;
                    case 13:
                        firstTile = 49;
                        tileCount = 4;
                        break;
                    case 14:
                        firstTile = 39;
                        tileCount = 4;
                        break;
                    default:
                        break;
                }
                for (int i = 0; i < tileCount; i++) {
                    int tile = firstTile + i;
                    int tileX = panelX + panelWidth / 5 - 16 + (i != 0 && i != 2 ? 16 : 0);
                    int tileY = panelY + headerHeight + 12 + rowHeight / 2 + (i > 1 ? 0 : -16);
                    graphics.setClip(tileX, tileY, 16, 16);
                    tile--;
                    int tileRow = tile / 8;
                    graphics.drawImage(tilesImage, tileX - (tile - tileRow * 8) * 16, tileY - tileRow * 16, anchor);
                }
                break;
            }
            case 16:
            case 17: {
                graphics.setColor(255, 255, 255);
                int mapX = screenWidth - mapCols * cellCount >> 1;
                int mapY = panelY + headerHeight + 8 + (rowHeight - mapRows * cellCount >> 1);
                largeFont.drawString(graphics, mode == 16 ? stringTable[18].toString() : stringTable[19].toString(), screenWidth >> 1, panelY + 8, textAnchor);
                smallFont.drawString(graphics, stringTable[0].toString(), screenWidth - 1, screenHeight - smallFont.charHeight, Graphics.RIGHT);
                graphics.setColor(255, 255, 0);
                if (blink) {
                    graphics.fillRect(mapX + cursorX * cellCount, mapY + cursorY * cellCount, cellCount, cellCount);
                }
                if (mode == 17) {
                    graphics.setColor(255, 140, 30);
                    if (selectedTruck.route.length > 1) {
                        for (int i = 0; i < selectedTruck.route.length; ++i) {
                            int next = i + 1;
                            if (next == selectedTruck.route.length) {
                                next = 0;
                            }
                            byte startNode = selectedTruck.route[i];
                            byte endNode = selectedTruck.route[next];
                            if (linked[startNode][endNode]) {
                                graphics.drawLine(mapX + entities[startNode].depotCol * cellCount, mapY + entities[startNode].depotRow * cellCount, mapX + entities[endNode].depotCol * cellCount,
                                        mapY + entities[endNode].depotRow * cellCount);
                            }
                        }
                    }
                    graphics.setColor(255, 255, 255);
                    if (blink && entities[routeEntity].hasDepot) {
                        graphics.fillRect(mapX + entities[routeEntity].depotCol * cellCount, mapY + entities[routeEntity].depotRow * cellCount, 4, 4);
                    }
                    smallFont.drawString(graphics, entities[routeEntity].name, screenWidth >> 1, panelY + panelHeight - headerHeight + 4, textAnchor);
                    if (blink) {
                        smallFont.drawString(graphics, "<", panelX + 8, panelY + panelHeight - headerHeight + 4 - 9, anchor);
                        smallFont.drawString(graphics, ">", panelX + panelWidth - 8, panelY + panelHeight - headerHeight + 4 - 9, Graphics.RIGHT);
                    }
                    break;
                }
                String name = entities[findEntityAt(cursorY, cursorX)].name;
                int labelX = mapX + cursorX * cellCount;
                int textX = labelX + smallFont.stringWidth(name) < screenWidth ? labelX : screenWidth - smallFont.stringWidth(name) - 10;
                smallFont.drawString(graphics, name, textX, mapY + cursorY * cellCount + 8, anchor);
                break;
            }
            case 19: {
                smallFont.drawString(graphics, stringTable[20].toString(), screenWidth >> 1, panelY + 8, textAnchor);
                smallFont.drawString(graphics, stringTable[0].toString(), screenWidth - 1, screenHeight - smallFont.charHeight, Graphics.RIGHT);
                smallFont.drawString(graphics, stringTable[21].toString(), 1, screenHeight - smallFont.charHeight, anchor);
                for (int i = selectedTruck.route.length - 1; i > -1; --i) {
                    smallFont.drawString(graphics, entities[selectedTruck.route[i]].name, panelX + 8, panelY + headerHeight + 12 + i * smallFont.charHeight, anchor);
                }
                largeFont.drawString(graphics, stringTable[22].toString(), screenWidth >> 1, panelY + panelHeight - 4 - largeFont.charHeight, textAnchor);
                if (blink) {
                    graphics.setColor(255, 0, 0);
                    graphics.drawRect(panelX + 4, panelY + headerHeight + 12 + menuIndex * smallFont.charHeight, panelWidth - 8, smallFont.charHeight);
                }
                break;
            }
            case 20: {
                smallFont.drawString(graphics, stringTable[0].toString(), screenWidth - 1, screenHeight - smallFont.charHeight, Graphics.RIGHT);
                smallFont.drawString(graphics, stringTable[23].toString(), 1, screenHeight - smallFont.charHeight, anchor);
                if (screenHeight >= 117) {
                    smallFont.drawString(graphics, stringTable[34].toString(), panelX + panelWidth - 4, panelY + 4, Graphics.RIGHT);
                }
                smallFont.drawString(graphics, stringTable[35].toString(), panelX + panelWidth - 4, panelY + 12 + rowHeight + headerHeight, Graphics.RIGHT);
                smallFont.drawString(graphics, stringTable[36].toString(), panelX + panelWidth - 4, panelY + 20 + 2 * rowHeight + 2 * headerHeight, Graphics.RIGHT);
                if (blink) {
                    if (screenHeight < 117 && menuIndex == 0) {
                        graphics.setClip(panelX + 4, 1, 26, 8);
                        graphics.drawImage(iconsImage, panelX + 4 - 36, -39, anchor);
                    } else {
                        graphics.setClip(panelX + 4, panelY + 4 + (8 + rowHeight + headerHeight) * menuIndex, 26, 8);
                        graphics.drawImage(iconsImage, panelX + 4 - 36, panelY + 4 + (8 + rowHeight + headerHeight) * menuIndex - 40, anchor);
                    }
                }
                drawSprite(graphics, selectedTruck.orderedModel, panelX + (panelWidth - 16) >> 1, panelY + 8 + rowHeight);
                if (selectedTruck.orderedModel != 0) {
                    if (selectedTruck.orderedGoods1 > -1) {
                        drawIcon(graphics, panelX + 8, panelY + 4 + (12 + 2 * rowHeight + headerHeight) + 1, 16, selectedTruck.orderedGoods1 * 16 + 64);
                        smallFont.drawString(graphics, new StringBuffer("(").append(selectedTruck.trailerLoad1).append(")").toString(), panelX + 12 + 16,
                                panelY + 4 + (12 + 2 * rowHeight + headerHeight), anchor);
                    }
                    if (selectedTruck.orderedGoods2 > -1) {
                        drawIcon(graphics, panelX + panelWidth - 12 - 32, panelY + 4 + (12 + 2 * rowHeight + headerHeight) + 1, 16, selectedTruck.orderedGoods2 * 16 + 64);
                        smallFont.drawString(graphics, new StringBuffer("(").append(selectedTruck.trailerLoad2).append(")").toString(),
                                panelX + panelWidth - 12 - 16, panelY + 4 + (12 + 2 * rowHeight + headerHeight), anchor);
                    }
                } else {
                    smallFont.drawString(graphics, stringTable[37].toString(), screenWidth >> 1, panelY + 4 + (16 + 2 * rowHeight + headerHeight), textAnchor);
                }
                // scrolling list of the route's stops
                int tickerY = panelY + 4 + (24 + 2 * headerHeight + 3 * rowHeight);
                graphics.setClip(panelX + 8, tickerY, panelWidth - 8, headerHeight - 4);
                smallFont.clipped = true;
                smallFont.drawString(graphics, new StringBuffer().append(routeStep).append(". ").append(entities[selectedTruck.route[routeStep]].name).toString(),
                        screenWidth >> 1, tickerY + textOffset, textAnchor);
                smallFont.clipped = false;
                --textOffset;
                if (textOffset < -smallFont.charHeight) {
                    textOffset = headerHeight;
                    if (routeStep < selectedTruck.route.length - 1) {
                        ++routeStep;
                        break;
                    }
                    routeStep = 0;
                }
                break;
            }
            case 21: {
                smallFont.drawString(graphics, stringTable[0].toString(), screenWidth - 1, screenHeight - smallFont.charHeight, Graphics.RIGHT);
                smallFont.drawString(graphics, stringTable[23].toString(), 1, screenHeight - smallFont.charHeight, anchor);
                String firstName;
                switch (selectedTruck.orderedGoods1) {
                    case 0:
                        firstName = stringTable[26].toString();
                        break;
                    case 1:
                        firstName = stringTable[27].toString();
                        break;
                    case 2:
                        firstName = stringTable[28].toString();
                        break;
                    case 3:
                        firstName = stringTable[29].toString();
                        break;
                    case 4:
                        firstName = stringTable[30].toString();
                        break;
                    default:
                        firstName = stringTable[31].toString();
                        break;
                }
                smallFont.drawString(graphics, firstName, panelX + 8, panelY + 8, anchor);
                String secondName;
                switch (selectedTruck.orderedGoods2) {
                    case 0:
                        secondName = stringTable[26].toString();
                        break;
                    case 1:
                        secondName = stringTable[27].toString();
                        break;
                    case 2:
                        secondName = stringTable[28].toString();
                        break;
                    case 3:
                        secondName = stringTable[29].toString();
                        break;
                    case 4:
                        secondName = stringTable[30].toString();
                        break;
                    default:
                        secondName = stringTable[32].toString();
                        break;
                }
                int half = panelWidth - 12 >> 1;
                smallFont.drawString(graphics, secondName, panelX + 8, panelHeight + panelY + 8, anchor);
                smallFont.drawString(graphics, "$500", panelX + 12 + half, panelY + 8, anchor);
                smallFont.drawString(graphics, "$500", panelX + 12 + half, panelY + 8 + panelHeight, anchor);
                if (blink) {
                    smallFont.drawString(graphics, "<", panelX + 12 + half, 12 + panelY + headerHeight + menuIndex * panelHeight, anchor);
                    smallFont.drawString(graphics, ">", panelX + panelWidth - 8, 12 + panelY + headerHeight + menuIndex * panelHeight, Graphics.RIGHT);
                }
                if (selectedTruck.orderedGoods1 > -1) {
                    drawIcon(graphics, panelX + 8, panelY + headerHeight + 12, 16, selectedTruck.orderedGoods1 * 16 + 64);
                } else {
                    smallFont.drawString(graphics, stringTable[33].toString(), panelX + 8, panelY + headerHeight + 12, anchor);
                }
                if (selectedTruck.orderedGoods2 > -1) {
                    drawIcon(graphics, panelX + 8, panelY + headerHeight + 12 + panelHeight, 16, selectedTruck.orderedGoods2 * 16 + 64);
                } else {
                    smallFont.drawString(graphics, stringTable[33].toString(), panelX + 8, panelY + headerHeight + 12 + panelHeight, anchor);
                }
                if (iconIndex > -1) {
                    drawIcon(graphics, panelX + panelWidth - half + (half - 16 >> 1), panelY + headerHeight + 12 + (menuIndex != 0 ? panelHeight : 0), 16, iconIndex * 16 + 64);
                }
                break;
            }
            case 22: {
                smallFont.drawString(graphics, stringTable[0].toString(), screenWidth - 1, screenHeight - smallFont.charHeight, Graphics.RIGHT);
                smallFont.drawString(graphics, stringTable[23].toString(), 1, screenHeight - smallFont.charHeight, anchor);
                int price = 0;
                int capacity = 0;
                switch (menuIndex) {
                    case 0:
                        price = 1200;
                        capacity = 80;
                        break;
                    case 1:
                        price = 1000;
                        capacity = 40;
                        break;
                    case 2:
                        price = 1500;
                        capacity = 80;
                        break;
                    case 3:
                        price = 2000;
                        capacity = 160;
                        break;
                    default:
                        break;
                }
                int half = panelWidth - 12 >> 1;
                smallFont.drawString(graphics, new StringBuffer("$").append(price).toString(), panelX + 12 + half, panelY + 8, anchor);
                smallFont.drawString(graphics, new StringBuffer(stringTable[25].toString()).append(":").append(capacity).toString(), screenWidth >> 1,
                        panelY + panelHeight - headerHeight, textAnchor);
                smallFont.drawString(graphics, stringTable[24].toString(), panelX + 8, panelY + 8, anchor);
                if (blink) {
                    smallFont.drawString(graphics, "<", panelX + 8 + half, panelY + headerHeight + (rowHeight >> 1), anchor);
                    smallFont.drawString(graphics, ">", panelX + panelWidth - 4, panelY + headerHeight + (rowHeight >> 1), Graphics.RIGHT);
                }
                drawSprite(graphics, menuIndex, panelX + panelWidth - half + (half - 32 >> 1), panelY + headerHeight + 12);
                drawSprite(graphics, selectedTruck.orderedModel, panelX + 4 + (half - 32 >> 1), panelY + headerHeight + 12);
                break;
            }
            case 24: {
                if (blink) {
                    smallFont.drawString(graphics, "<", panelX + 8, panelY + 8, anchor);
                    smallFont.drawString(graphics, ">", panelX + panelWidth - 8, panelY + 8, Graphics.RIGHT);
                }
                switch (menuIndex) {
                    case 0:
                        drawList(graphics, panelX + 8, panelY + headerHeight + 12, panelWidth - 16, rowHeight - 8);
                        break;
                    case 1:
                        smallFont.drawString(graphics, stringTable[40].toString(), panelX + 16, panelY + headerHeight + 12, anchor);
                        smallFont.drawString(graphics, stringTable[41].toString(), panelX + 16, panelY + headerHeight + 12 + (rowHeight >> 1), anchor);
                        break;
                    case 2:
                        smallFont.drawString(graphics, new StringBuffer(stringTable[63].toString()).append(truckCount).toString(), screenWidth >> 1,
                                panelY + headerHeight + 16, textAnchor);
                        smallFont.drawString(graphics, new StringBuffer(stringTable[64].toString()).append(moveCount).toString(), screenWidth >> 1,
                                panelY + headerHeight + 16 + smallFont.charHeight + 4, textAnchor);
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    private static final void drawFrame(Graphics graphics, int x, int y, int w, int h, int style) {
        graphics.setClip(x, y, w + 3, h + 3);
        if (style == 0 || style == 3) {
            graphics.setColor(0, 0, 0);
            graphics.drawLine(x + w + 2, y + 1, x + w + 2, y + h + 1);
            graphics.drawLine(x + 1, y + h + 2, x + w + 2, y + h + 2);
        }
        if (style == 3) {
            graphics.drawLine(x, y + h + 1, x + w + 2, y + h + 1);
            ++x;
            ++y;
            int px = x + 4;
            while (px < x + w - 8) {
                graphics.setClip(px, y, 8, 16);
                graphics.drawImage(spriteImage, px - 4, y - 144, anchor);
                px += 8;
            }
            graphics.setClip(x, y, 4, 16);
            graphics.drawImage(spriteImage, x, y - 144, anchor);
            graphics.setClip(x + w - 4, y, 4, 16);
            graphics.drawImage(spriteImage, x + w - 4 - 12, y - 144, anchor);
        } else if (style == 4) {
            graphics.drawRect(x, y, w, h);
        } else {
            if (style != 0) {
                graphics.setColor(0, 0, 0);
            } else {
                graphics.setColor(109, 118, 143);
            }
            graphics.fillRect(x, y, w, h);
            if (style != 0) {
                graphics.setColor(49, 49, 49);
            } else {
                graphics.setColor(255, 255, 255);
            }
            graphics.drawLine(x, y, x, y + h);
            graphics.drawLine(x, y, x + w, y);
            if (style != 0) {
                graphics.setColor(208, 208, 208);
            } else {
                graphics.setColor(205, 202, 202);
            }
            graphics.drawLine(x + w, y + (style != 0 ? 1 : 0), x + w, y + h);
            graphics.drawLine(x + (style != 0 ? 1 : 0), y + h, x + w, y + h);
        }
        if (style != 2 && style != 4) {
            return;
        }
        graphics.setColor(49, 49, 49);
        if (style == 4) {
            graphics.setColor(125, 125, 125);
        }
        int lineY = y + 1;
        while (lineY < y + h) {
            graphics.drawLine(x + 1, lineY, x + w - 2, lineY);
            lineY += 2;
        }
    }

    private static final void loadLevel() {
        entities = null;
        loader.setResourceIndex(4);
        switch (levelIndex) {
            case 0: {
                maxRounds = 25;
                cash = 500L;
                levelTier = 0;
                break;
            }
            case 1: {
                maxRounds = 50;
                cash = 500L;
                levelTier = 1;
                break;
            }
            case 2: {
                maxRounds = 20;
                cash = 300L;
                levelTier = 2;
                break;
            }
            case 3: {
                maxRounds = 20;
                cash = 500L;
                levelTier = 3;
                break;
            }
            case 4: {
                maxRounds = 25;
                cash = 200L;
                levelTier = 3;
                break;
            }
            case 5: {
                maxRounds = 20;
                cash = 500L;
                levelTier = 0;
                break;
            }
            case 6: {
                maxRounds = 25;
                cash = 500L;
                levelTier = 1;
                break;
            }
            case 7: {
                maxRounds = 20;
                cash = 300L;
                levelTier = 2;
                break;
            }
            case 8: {
                maxRounds = 127;
                cash = 500L;
                levelTier = 4;
                break;
            }
            default:
                break;
        }
        loader.loadResource(levelIndex == 8 ? 35 : levelTier * 4 + 3);
        byte[] buffer = loader.data;
        entityCount = (byte) buffer.length;
        loader.release();
        loader.setResourceIndex(5);
        entities = new Stats[entityCount];
        linked = new boolean[entityCount][entityCount];
        for (int i = entityCount - 1; i > -1; --i) {
            entities[i] = new Stats();
            loader.loadResource(buffer[i] * 2);
            entities[i].name = new String(loader.data);
            loader.release();
            loader.loadResource(buffer[i] * 2 + 1);
            entities[i].resourceId = buffer[i];
            entities[i].labelX = (loader.data[0] & 0xff) * 16;
            entities[i].labelY = (loader.data[1] & 0xff) * 16;
            entities[i].left = (short) (loader.data[2] & 0xff);
            entities[i].top = (short) (loader.data[3] & 0xff);
            entities[i].right = (short) (loader.data[4] & 0xff);
            entities[i].bottom = (short) (loader.data[5] & 0xff);
            entities[i].passengers = 50;
            loader.release();
        }
        buffer = null;
        loader.setResourceIndex(1);
    }

    private static final void loadGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("TT_Da", true);
            if (store.getNumRecords() != 0) {
                DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                levelIndex = dataIn.readByte();
                loadLevel();
                loadMap();
                // changed tiles as (row, column, tile) triples, ended by -1
                byte row;
                while ((row = dataIn.readByte()) != -1) {
                    tiles[row & 0xff][dataIn.readByte() & 0xff] = dataIn.readByte();
                }
                assignTiles();
                computeStats();
                roundStart = System.currentTimeMillis() - dataIn.readLong();
                for (int i = entityCount - 1; i > -1; --i) {
                    Stats stats = entities[i];
                    stats.population = dataIn.readLong();
                    stats.goods = dataIn.readShort();
                    stats.ore = dataIn.readShort();
                    stats.oreDelivered = dataIn.readShort();
                    stats.fish = dataIn.readShort();
                    stats.timber = dataIn.readShort();
                    stats.passengers = dataIn.readShort();
                    stats.produce = dataIn.readShort();
                    stats.fishDelivered = dataIn.readShort();
                    stats.goodsDelivered = dataIn.readShort();
                    stats.passengersDelivered = dataIn.readShort();
                    stats.timberDelivered = dataIn.readShort();
                }
                truckCount = dataIn.readByte();
                for (int i = 0; i < truckCount; ++i) {
                    Vehicle trk = new Vehicle();
                    trk.state = dataIn.readByte();
                    trk.placed = true;
                    trk.model = dataIn.readByte();
                    trk.delay = dataIn.readByte();
                    trk.tileY = dataIn.readInt();
                    trk.tileX = dataIn.readInt();
                    trk.posX = trk.tileX * 16;
                    trk.posY = trk.tileY * 16;
                    trk.tripLength = dataIn.readInt();
                    trk.heading = dataIn.readByte();
                    trk.targetRow = dataIn.readInt();
                    trk.targetCol = dataIn.readInt();
                    trk.destStop = dataIn.readByte();
                    trk.fromStop = dataIn.readByte();
                    trk.routeIndex = dataIn.readByte();
                    trk.trailerLoad1 = dataIn.readByte();
                    trk.trailerLoad2 = dataIn.readByte();
                    trk.trailerGoods1 = dataIn.readByte();
                    trk.trailerGoods2 = dataIn.readByte();
                    trk.orderedGoods1 = dataIn.readByte();
                    trk.orderedGoods2 = dataIn.readByte();
                    trk.orderedModel = dataIn.readByte();
                    trk.cargoLoad = dataIn.readByte();
                    trk.dirty = dataIn.readByte();
                    trk.tempo = dataIn.readByte();
                    trk.kind = dataIn.readByte();
                    trk.timer = dataIn.readByte();
                    trk.frames = dataIn.readByte();
                    byte pathEntries = dataIn.readByte();
                    trk.route = new byte[pathEntries];
                    for (int b = 0; b < pathEntries; ++b) {
                        trk.route[b] = dataIn.readByte();
                    }
                    trk.unloadPending = dataIn.readBoolean();
                    trk.loadPending = dataIn.readBoolean();
                    trucks[i] = trk;
                }
                cash = dataIn.readLong();
                roundNumber = dataIn.readByte();
                moveCount = dataIn.readInt();
                for (int i = 0; i < 50; ++i) {
                    incomeHistory[i] = dataIn.readInt();
                    expenseHistory[i] = dataIn.readInt();
                }
                offsetX = dataIn.readInt();
                offsetY = dataIn.readInt();
                toolType = dataIn.readByte();
                cursorY = dataIn.readInt();
                cursorX = dataIn.readInt();
                dataIn.close();
            } else {
                startNewGame();
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static final void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    private static final void saveGame() {
        if (randomScaled(10) == 1) {
            deleteStore("TT_Da");
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(bos);
        try {
            dataOut.writeByte(levelIndex);
            loader.setResourceIndex(6 + levelTier);
            loader.loadResource(0);
            // only tiles that differ from the original map are stored
            for (int row = 0; row < mapRows; ++row) {
                for (int col = 0; col < mapCols; ++col) {
                    byte tile = (byte) (tiles[row][col] & 0x7f);
                    byte original = loader.data[row * mapCols + col + 2];
                    if (tile != original && (tile != 2 || original >= 3)) {
                        dataOut.writeByte((byte) row);
                        dataOut.writeByte((byte) col);
                        dataOut.writeByte(tile);
                    }
                }
            }
            loader.release();
            dataOut.writeByte(-1);
            dataOut.writeLong(now - roundStart);
            for (int i = entityCount - 1; i > -1; --i) {
                Stats stats = entities[i];
                dataOut.writeLong(stats.population);
                dataOut.writeShort(stats.goods);
                dataOut.writeShort(stats.ore);
                dataOut.writeShort(stats.oreDelivered);
                dataOut.writeShort(stats.fish);
                dataOut.writeShort(stats.timber);
                dataOut.writeShort(stats.passengers);
                dataOut.writeShort(stats.produce);
                dataOut.writeShort(stats.fishDelivered);
                dataOut.writeShort(stats.goodsDelivered);
                dataOut.writeShort(stats.passengersDelivered);
                dataOut.writeShort(stats.timberDelivered);
            }
            dataOut.writeByte(truckCount);
            for (int i = 0; i < truckCount; ++i) {
                Vehicle vhcl = trucks[i];
                dataOut.writeByte(vhcl.state);
                dataOut.writeByte(vhcl.model);
                dataOut.writeByte(vhcl.delay);
                dataOut.writeInt(vhcl.tileY);
                dataOut.writeInt(vhcl.tileX);
                dataOut.writeInt(vhcl.tripLength);
                dataOut.writeByte(vhcl.heading);
                dataOut.writeInt(vhcl.targetRow);
                dataOut.writeInt(vhcl.targetCol);
                dataOut.writeByte(vhcl.destStop);
                dataOut.writeByte(vhcl.fromStop);
                dataOut.writeByte(vhcl.routeIndex);
                dataOut.writeByte(vhcl.trailerLoad1);
                dataOut.writeByte(vhcl.trailerLoad2);
                dataOut.writeByte(vhcl.trailerGoods1);
                dataOut.writeByte(vhcl.trailerGoods2);
                dataOut.writeByte(vhcl.orderedGoods1);
                dataOut.writeByte(vhcl.orderedGoods2);
                dataOut.writeByte(vhcl.orderedModel);
                dataOut.writeByte(vhcl.cargoLoad);
                dataOut.writeByte(vhcl.dirty);
                dataOut.writeByte(vhcl.tempo);
                dataOut.writeByte(vhcl.kind);
                dataOut.writeByte(vhcl.timer);
                dataOut.writeByte(vhcl.frames);
                dataOut.writeByte((byte) vhcl.route.length);
                for (int b = 0; b < vhcl.route.length; ++b) {
                    dataOut.writeByte(vhcl.route[b]);
                }
                dataOut.writeBoolean(vhcl.unloadPending);
                dataOut.writeBoolean(vhcl.loadPending);
            }
            dataOut.writeLong(cash);
            dataOut.writeByte(roundNumber);
            dataOut.writeInt(moveCount);
            for (int i = 0; i < 50; ++i) {
                dataOut.writeInt(incomeHistory[i]);
                dataOut.writeInt(expenseHistory[i]);
            }
            dataOut.writeInt(offsetX);
            dataOut.writeInt(offsetY);
            dataOut.writeByte(toolType);
            dataOut.writeInt(cursorY);
            dataOut.writeInt(cursorX);
            RecordStore store = RecordStore.openRecordStore("TT_Da", true);
            if (store.getNumRecords() != 0) {
                store.setRecord(1, bos.toByteArray(), 0, bos.toByteArray().length);
            } else {
                store.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
            }
            store.closeRecordStore();
            dataOut.close();
            bos.close();
        } catch (Exception e) {
        }
    }

    private static final byte getBonus(int truckIndex, int goods) {
        byte amount = 0;
        Vehicle vhcl = trucks[truckIndex];
        if (goods == 5 && vhcl.model == 0) {
            amount = vhcl.trailerLoad1;
        } else {
            if (vhcl.trailerGoods1 == goods && vhcl.trailerLoad1 != 0) {
                amount += vhcl.trailerLoad1;
            }
            if (vhcl.trailerGoods2 == goods && vhcl.trailerLoad2 != 0) {
                amount += vhcl.trailerLoad2;
            }
        }
        return amount;
    }

    public void run() {
        try {
            if (screenWidth == 0) {
                resizeBuffer(getWidth(), getHeight());
            }
            nextMode = 6;
            while (!quitting) {
                now = System.currentTimeMillis();
                block10:
                {
                    if (nextMode != 0) {
                        changeScene();
                        System.gc();
                    } else if (mode != 7) {
                        if (timeoutMs > 0L && now - lastFrameTime > timeoutMs) {
                            nextMode = returnMode;
                            returnMode = 0;
                            drawn = false;
                        }
                        if (!redraw) {
                            int savedAction = gameAction;
                            gameAction = 0;
                            keyCode = 0;
                            redraw = true;
                            drawBackground(backGraphics);
                            switch (mode) {
                                case 15: {
                                    if (panelY + 4 * screenHeight / 5 + 16 + smallFont.charHeight < screenHeight) {
                                        drawPanel((byte) 1, backGraphics);
                                    }
                                    gameAction = savedAction;
                                    menuIndex = toolType;
                                    drawPanel((byte) 3, backGraphics);
                                    TextParser p = new TextParser();
                                    p.setData(new StringBuffer(descriptions[toolType].toString()).append('\r').append('\n').toString().getBytes());
                                    p.columns = 8;
                                    menuText = p.wrapLines(2 * panelWidth / 5 - 8);
                                    p = null;
                                    break block10;
                                }
                                case 16:
                                case 17: {
                                    menuIndex = 0;
                                    drawPanel(mode == 17 ? (byte) 8 : (byte) 7, backGraphics);
                                    int mapX = screenWidth - mapCols * cellCount >> 1;
                                    int mapY = panelY + headerHeight + 8 + (rowHeight - mapRows * cellCount >> 1);
                                    backGraphics.setClip(mapX, mapY, mapCols * cellCount, mapRows * cellCount);
                                    for (int row = 0; row < mapRows; ++row) {
                                        for (int col = 0; col < mapCols; ++col) {
                                            byte tile = tiles[row][col];
                                            if (tile != 1 && tile != 2) {
                                                if (tile > 2 && tile < 20) {
                                                    backGraphics.setColor(0, 0, 150);
                                                } else if (tile > 21 && tile < 29) {
                                                    backGraphics.setColor(200, 200, 200);
                                                } else if (tile > 28 && tile < 33) {
                                                    backGraphics.setColor(0, 100, 0);
                                                } else if (tile > 52 && tile < 57) {
                                                    backGraphics.setColor(255, 0, 0);
                                                } else if (tile > 32 && tile < 35) {
                                                    backGraphics.setColor(20, 125, 200);
                                                } else if (tile > 34 && tile < 37) {
                                                    backGraphics.setColor(125, 125, 125);
                                                } else if (tile > 36 && tile < 39) {
                                                    backGraphics.setColor(128, 64, 0);
                                                } else {
                                                    backGraphics.setColor(0, 0, 0);
                                                }
                                            } else {
                                                backGraphics.setColor(0, 120, 0);
                                            }
                                            backGraphics.fillRect(mapX + col * cellCount, mapY + row * cellCount, cellCount, cellCount);
                                        }
                                    }
                                    break block10;
                                }
                                case 18: {
                                    break;
                                }
                                case 19: {
                                    menuIndex = 0;
                                    drawPanel((byte) 2, backGraphics);
                                    break block10;
                                }
                                case 20: {
                                    routeStep = 0;
                                    menuIndex = 0;
                                    drawPanel((byte) 4, backGraphics);
                                    break block10;
                                }
                                case 21: {
                                    menuIndex = 0;
                                    drawPanel((byte) 6, backGraphics);
                                    break block10;
                                }
                                case 22: {
                                    menuIndex = 0;
                                    drawPanel((byte) 5, backGraphics);
                                    break block10;
                                }
                                case 23: {
                                    needsTextLoad = true;
                                    loadTextPage(28);
                                    smallFont.drawString(backGraphics, stringTable[6].toString(), screenWidth - 1, screenHeight - smallFont.charHeight, Graphics.RIGHT);
                                    smallFont.drawString(backGraphics, stringTable[38].toString(), 1, screenHeight - smallFont.charHeight, anchor);
                                    break;
                                }
                                case 24: {
                                    drawPanel((byte) 2, backGraphics);
                                    smallFont.drawString(backGraphics, stringTable[0].toString(), screenWidth - 1, screenHeight - smallFont.charHeight, Graphics.RIGHT);
                                    largeFont.drawString(backGraphics, stringTable[menuIndex + 60].toString(), screenWidth >> 1, panelY + 8, textAnchor);
                                    switch (menuIndex) {
                                        case 0: {
                                            needsTextLoad = true;
                                            loadTextPage(35 + levelIndex);
                                            routeStep = 3;
                                            break;
                                        }
                                        case 1: {
                                            // income (green) and expense (red) history graph
                                            int step = (panelWidth - 24) / 50;
                                            int graphX = panelX + 12;
                                            int middle = panelY + headerHeight + 8 + (rowHeight >> 1);
                                            backGraphics.setColor(125, 125, 125);
                                            backGraphics.drawLine(graphX, panelY + headerHeight + 8, graphX, panelY + headerHeight + 8 + rowHeight);
                                            backGraphics.drawLine(graphX - 4, middle, panelX + panelWidth, middle);
                                            for (int i = 1; i <= (roundNumber < 49 ? roundNumber : 49); ++i) {
                                                backGraphics.setColor(255, 0, 0);
                                                backGraphics.drawLine(graphX, middle + (rowHeight >> 1) - expenseHistory[i - 1] / 16, graphX + step,
                                                        middle + (rowHeight >> 1) - expenseHistory[i] / 16);
                                                backGraphics.setColor(0, 255, 0);
                                                backGraphics.drawLine(graphX, middle - incomeHistory[i - 1] / 16, graphX + step, middle - incomeHistory[i] / 16);
                                                graphX += step;
                                            }
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                    break block10;
                                }
                                default:
                                    break block10;
                            }
                            lastMessageTime = 0L;
                            menuIndex = 0;
                            drawPanel((byte) 10, backGraphics);
                            if (mode == 18) {
                                smallFont.drawString(backGraphics, stringTable[59].toString(), screenWidth >> 1, screenHeight - smallFont.charHeight, textAnchor);
                            }
                        } else if ((keyCode != 0 || gameAction != 0) && now - lastKeyTime > 180L) {
                            handleMenu();
                            lastKeyTime = now;
                            if (!redraw) {
                                lastRepaint = now - 32L - 10L;
                            }
                        }
                    } else {
                        if (redraw && (keyCode != 0 || gameAction != 0) && now - lastKeyTime > 90L) {
                            lastKeyTime = now;
                            handleKeys();
                        }
                        if (mode == 7) {
                            redraw = true;
                            Vehicle vehicle = null;
                            if (!holdingItem) {
                                if (truckCount > 0) {
                                    for (int vi = 0; vi < truckCount; ++vi) {
                                        vehicle = trucks[vi];
                                        if (vehicle == null || vehicle.state == 0) continue;
                                        int delay = 10 * speed;
                                        int steps = vehicle.delay + (vehicle.trailerGoods1 > -1 ? 1 : 0);
                                        int extraSteps = vehicle.trailerGoods2 > -1 ? 1 : 0;
                                        if (System.currentTimeMillis() - vehicle.lastUpdate <= delay * (steps + extraSteps)) continue;
                                        switch (vehicle.state) {
                                            case 2: {
                                                if (vehicle.loadPending) {
                                                    vehicle.loadPending = false;
                                                    int penalty = 0;
                                                    if (vehicle.orderedModel != vehicle.model) {
                                                        vehicle.model = vehicle.orderedModel;
                                                        switch (vehicle.model) {
                                                            case 0: {
                                                                penalty = 1200;
                                                                vehicle.delay = 3;
                                                                break;
                                                            }
                                                            case 1: {
                                                                penalty = 1500;
                                                                vehicle.delay = 7;
                                                                break;
                                                            }
                                                            case 2: {
                                                                penalty = 1500;
                                                                vehicle.delay = 3;
                                                                break;
                                                            }
                                                            case 3: {
                                                                penalty = 2500;
                                                                vehicle.delay = 1;
                                                                break;
                                                            }
                                                            default:
                                                                break;
                                                        }
                                                        chargeCost(cursorY, cursorX, penalty);
                                                    }
                                                    int trailerChanges = 0;
                                                    if (vehicle.orderedGoods1 != -1 && vehicle.orderedGoods1 != vehicle.trailerGoods1) {
                                                        ++trailerChanges;
                                                    }
                                                    if (vehicle.orderedGoods2 != -1 && vehicle.orderedGoods2 != vehicle.trailerGoods2) {
                                                        ++trailerChanges;
                                                    }
                                                    vehicle.trailerGoods1 = vehicle.orderedGoods1;
                                                    vehicle.trailerGoods2 = vehicle.orderedGoods2;
                                                    if (vehicle.trailerGoods1 == -1 && vehicle.trailerGoods2 != -1) {
                                                        vehicle.trailerGoods1 = vehicle.trailerGoods2;
                                                        vehicle.trailerGoods2 = -1;
                                                    }
                                                    if (trailerChanges != 0) {
                                                        chargeCost(cursorY + 1, cursorX, trailerChanges * 500);
                                                    }
                                                    byte stop = findEntityAt(vehicle.tileY, vehicle.tileX);
                                                    switch (vehicle.trailerGoods1) {
                                                        case 0:
                                                            vehicle.trailerLoad1 = (byte) (entities[stop].ore > 0 ? 1 : 0);
                                                            entities[stop].ore -= vehicle.trailerLoad1;
                                                            break;
                                                        case 1:
                                                            vehicle.trailerLoad1 = (byte) (entities[stop].timber > 5 ? 6 : entities[stop].timber);
                                                            entities[stop].timber -= vehicle.trailerLoad1;
                                                            break;
                                                        case 2:
                                                            vehicle.trailerLoad1 = (byte) (entities[stop].fish > 0 ? 1 : 0);
                                                            entities[stop].fish -= vehicle.trailerLoad1;
                                                            break;
                                                        case 3:
                                                            vehicle.trailerLoad1 = (byte) (entities[stop].produce > 9 ? 10 : entities[stop].produce);
                                                            entities[stop].produce -= vehicle.trailerLoad1;
                                                            break;
                                                        case 4:
                                                            vehicle.trailerLoad1 = (byte) (entities[stop].goods > 11 ? 12 : entities[stop].goods);
                                                            entities[stop].goods -= vehicle.trailerLoad1;
                                                            break;
                                                        default:
                                                            if (vehicle.model == 0) {
                                                                vehicle.trailerLoad1 = (byte) (entities[stop].passengers > 9 ? 10 : entities[stop].passengers);
                                                                entities[stop].passengers -= vehicle.trailerLoad1;
                                                            }
                                                            break;
                                                    }
                                                    switch (vehicle.trailerGoods2) {
                                                        case 0:
                                                            vehicle.trailerLoad2 = (byte) (entities[stop].ore > 0 ? 1 : 0);
                                                            entities[stop].ore -= vehicle.trailerLoad2;
                                                            break;
                                                        case 1:
                                                            vehicle.trailerLoad2 = (byte) (entities[stop].timber > 5 ? 6 : entities[stop].timber);
                                                            entities[stop].timber -= vehicle.trailerLoad2;
                                                            break;
                                                        case 2:
                                                            vehicle.trailerLoad2 = (byte) (entities[stop].fish > 0 ? 1 : 0);
                                                            entities[stop].fish -= vehicle.trailerLoad2;
                                                            break;
                                                        case 3:
                                                            vehicle.trailerLoad2 = (byte) (entities[stop].produce > 9 ? 10 : entities[stop].produce);
                                                            entities[stop].produce -= vehicle.trailerLoad2;
                                                            break;
                                                        case 4:
                                                            vehicle.trailerLoad2 = (byte) (entities[stop].goods > 11 ? 12 : entities[stop].goods);
                                                            entities[stop].goods -= vehicle.trailerLoad2;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                }
                                                // random breakdown on a tile boundary
                                                if (vehicle.posX % 16 == 0 && vehicle.posY % 16 == 0 && randomScaled(100) < 3 && randomScaled(vehicle.delay * 20) == 0) {
                                                    vehicle.state = 4;
                                                    mode = 18;
                                                    redraw = false;
                                                    needsTextLoad = true;
                                                    loadTextPage(2);
                                                    for (int i = 0; i < menuCount; ++i) {
                                                        if (menuText[i].toString().endsWith(" ")) {
                                                            menuText[i].append(entities[vehicle.route[vehicle.routeIndex]].name);
                                                            break;
                                                        }
                                                    }
                                                    returnMode = 7;
                                                    vehicle.state = 4;
                                                    break;
                                                }
                                                vehicle.move();
                                                break;
                                            }
                                            case 3: {
                                                if (vehicle.unloadPending) {
                                                    vehicle.unloadPending = false;
                                                    vehicle.loadPending = true;
                                                    for (int i = 50; i < 59; ++i) {
                                                        int length = stringTable[i].length();
                                                        if (length > 1) {
                                                            stringTable[i].delete(1, length);
                                                        }
                                                    }
                                                    int earnings = 0;
                                                    stringTable[50].append(entities[findEntityAt(vehicle.tileY, vehicle.tileX)].name);
                                                    byte delivered = getBonus(vi, 0);
                                                    entities[findEntityAt(vehicle.tileY, vehicle.tileX)].oreDelivered += delivered;
                                                    int value = delivered * 20;
                                                    earnings += value;
                                                    stringTable[51].append(value * 50);
                                                    delivered = getBonus(vi, 1);
                                                    entities[findEntityAt(vehicle.tileY, vehicle.tileX)].timberDelivered += delivered;
                                                    value = delivered * 2;
                                                    earnings += value;
                                                    stringTable[52].append(value * 50);
                                                    delivered = getBonus(vi, 2);
                                                    entities[findEntityAt(vehicle.tileY, vehicle.tileX)].fishDelivered += delivered;
                                                    value = delivered * 10;
                                                    earnings += value;
                                                    stringTable[53].append(value * 50);
                                                    delivered = getBonus(vi, 3);
                                                    earnings += delivered;
                                                    stringTable[54].append(delivered * 50);
                                                    delivered = getBonus(vi, 4);
                                                    entities[findEntityAt(vehicle.tileY, vehicle.tileX)].goodsDelivered += delivered;
                                                    value = delivered * 2;
                                                    earnings += value;
                                                    stringTable[55].append(value * 50);
                                                    delivered = getBonus(vi, 5);
                                                    entities[findEntityAt(vehicle.tileY, vehicle.tileX)].passengersDelivered += delivered;
                                                    earnings += delivered;
                                                    stringTable[56].append(delivered * 50);
                                                    int trailers = 1;
                                                    if (vehicle.trailerGoods1 > -1) {
                                                        ++trailers;
                                                    }
                                                    if (vehicle.trailerGoods2 > -1) {
                                                        ++trailers;
                                                    }
                                                    vehicle.trailerLoad1 = 0;
                                                    vehicle.trailerLoad2 = 0;
                                                    int tripCost = vehicle.tripLength * trailers / 50 + 1;
                                                    stringTable[57].append(tripCost * 50);
                                                    int profit = earnings - tripCost;
                                                    stringTable[58].append(profit * 50);
                                                    cash += profit;
                                                    incomeHistory[roundNumber < 49 ? roundNumber + 1 : 49] += profit;
                                                    menuCount = 7;
                                                    lastMessageTime = now;
                                                    break;
                                                }
                                                if (vehicle.route.length > 0) {
                                                    if (vehicle.routeIndex >= vehicle.route.length) {
                                                        vehicle.routeIndex = (byte) (vehicle.route.length - 1);
                                                    }
                                                    byte startNode = vehicle.route[vehicle.routeIndex];
                                                    byte endNode = startNode;
                                                    int routeStart;
                                                    for (routeStart = 0; startNode == endNode && routeStart < vehicle.route.length - 1; endNode = vehicle.route[vehicle.routeIndex]) {
                                                        ++routeStart;
                                                        ++vehicle.routeIndex;
                                                        if (vehicle.routeIndex == vehicle.route.length) {
                                                            vehicle.routeIndex = 0;
                                                        }
                                                    }
                                                    if (endNode == startNode) break;
                                                    int startRow = entities[startNode].depotRow;
                                                    int startCol = entities[startNode].depotCol;
                                                    if (routeStart < vehicle.route.length) {
                                                        vehicle.targetRow = entities[endNode].depotRow;
                                                        vehicle.targetCol = entities[endNode].depotCol;
                                                        vehicle.tileY = startRow;
                                                        vehicle.tileX = startCol;
                                                        vehicle.posX = startCol * 16;
                                                        vehicle.posY = startRow * 16;
                                                        vehicle.destStop = endNode;
                                                        vehicle.fromStop = startNode;
                                                        vehicle.state = 2;
                                                        vehicle.tripLength = Math.abs(entities[endNode].depotRow - entities[startNode].depotRow)
                                                                + Math.abs(entities[endNode].depotCol - entities[startNode].depotCol);
                                                        break;
                                                    }
                                                    vehicle.state = 1;
                                                }
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                        vehicle.lastUpdate = System.currentTimeMillis();
                                    }
                                }
                                if (System.currentTimeMillis() - roundStart > speed * 15000) {
                                    for (int i = entityCount - 1; i > -1; --i) {
                                        entities[i].tick();
                                    }
                                    ++roundNumber;
                                    incomeHistory[roundNumber < 49 ? roundNumber : 49] = (int) cash;
                                    roundStart = System.currentTimeMillis();
                                }
                                int endMode = 0;
                                if (roundNumber < maxRounds) {
                                    switch (levelIndex) {
                                        case 0: {
                                            if (entities[0].fishDelivered > 19 && entities[0].goodsDelivered > 19) {
                                                endMode = 1;
                                            }
                                            break;
                                        }
                                        case 1: {
                                            if (entities[0].population >= 50000L && entities[0].goodsDelivered > 10 && entities[1].goodsDelivered > 10 && entities[2].goodsDelivered > 10
                                                    && entities[3].goodsDelivered > 10 && entities[4].goodsDelivered > 10) {
                                                endMode = 1;
                                            }
                                            break;
                                        }
                                        case 2: {
                                            if (linked[0][1] && linked[0][2] && linked[0][3] && linked[1][2] && linked[1][3]
                                                    && linked[2][3] && entities[0].farms > 0 && entities[1].farms > 0 && entities[2].farms > 0
                                                    && entities[3].farms > 0) {
                                                endMode = 1;
                                            }
                                            break;
                                        }
                                        case 3: {
                                            if (cash > 1000L) {
                                                endMode = 1;
                                            }
                                            break;
                                        }
                                        case 4: {
                                            if (truckCount > 24) {
                                                endMode = 1;
                                            }
                                            break;
                                        }
                                        case 5: {
                                            if (moveCount > 100 && entities[0].fishDelivered > 9 && entities[1].fishDelivered > 9 && entities[0].timberDelivered > 9 && entities[1].timberDelivered > 9) {
                                                endMode = 1;
                                            }
                                            break;
                                        }
                                        case 6: {
                                            if (entities[0].farms > 0 && entities[1].farms > 0 && entities[2].farms > 0 && entities[3].farms > 0
                                                    && entities[4].farms > 0 && entities[0].landmarks > 0 && entities[1].landmarks > 0
                                                    && entities[2].landmarks > 0 && entities[3].landmarks > 0 && entities[4].landmarks > 0
                                                    && entities[0].houses > 4 && entities[1].houses > 4 && entities[2].houses > 4
                                                    && entities[3].houses > 4 && entities[4].houses > 4) {
                                                endMode = 1;
                                            }
                                            break;
                                        }
                                        case 7: {
                                            if (entities[0].timberDelivered <= 49 && entities[1].timberDelivered <= 49 && entities[2].timberDelivered <= 49 && entities[3].timberDelivered <= 49
                                                    || entities[0].fishDelivered <= 9 && entities[1].fishDelivered <= 9 && entities[2].fishDelivered <= 9 && entities[3].fishDelivered <= 9
                                                    || entities[0].passengersDelivered <= 49 && entities[1].passengersDelivered <= 49 && entities[2].passengersDelivered <= 49 && entities[3].passengersDelivered <= 49) {
                                                break;
                                            }
                                            endMode = 1;
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                } else {
                                    endMode = 3;
                                }
                                if (endMode != 0) {
                                    endGame(endMode);
                                }
                            }
                        } else {
                            lastRepaint = now - 32L - 10L;
                        }
                    }
                }
                if (now - lastRepaint > 32L) {
                    if (mode == 7) {
                        drawBackground(backGraphics);
                    }
                    repaint();
                    serviceRepaints();
                    lastRepaint = now;
                }
                Thread.yield();
                try {
                    Thread.sleep(16L);
                }
                catch (Exception e) {
                }
            }
            random = null;
            tiles = null;
            tileFlags = null;
            if (backBuffer != null) {
                backBuffer = null;
            }
            if (backGraphics != null) {
                backGraphics = null;
            }
            if (tilesImage != null) {
                tilesImage = null;
            }
            if (spriteImage != null) {
                spriteImage = null;
            }
            menuText = null;
            soundPlayer.release();
            app.destroyApp(true);
            return;
        }
        catch (Exception e) {
        }
    }

    private static final void endGame(int type) {
        mode = 18;
        redraw = false;
        menuCount = 4;
        returnMode = 3;
        deleteStore("TT_Da");
        menuStartsAtOne = true;
        needsTextLoad = true;
        switch (type) {
            case 1: {
                loadTextPage(3);
                unlockedFlags |= 1 << levelIndex + 1;
                soundPlayer.play(1);
                returnMode = 11;
                break;
            }
            case 2: {
                loadTextPage(4);
                soundPlayer.play(2);
                break;
            }
            case 3: {
                loadTextPage(5);
                soundPlayer.play(2);
                break;
            }
            default:
                break;
        }
    }

    private static final boolean canMoveTo(int testY, int testX) {
        if (testY >= 1 && testX >= 1 && testY <= mapRows - 2 && testX <= mapCols - 2) {
            boolean b = false;
            switch (toolType) {
                case 0: {
                    b = true;
                    break;
                }
                case 4: {
                    if (tileFlags[testY][testX] != 0 && tileFlags[testY][testX] != 8 && (tiles[testY][testX] < 3 || tiles[testY][testX] > 19)) {
                        b = true;
                        break;
                    }
                    if (tiles[testY][testX] > 28 && tiles[testY][testX] < 33) {
                        b = true;
                        break;
                    }
                    if (tiles[testY][testX] > 36 && tiles[testY][testX] < 39) {
                        b = true;
                        break;
                    }
                    if (tiles[testY][testX] > 2 && tiles[testY][testX] < 9) {
                        b = true;
                    }
                    break;
                }
                case 5:
                case 8:
                case 13:
                case 14: {
                    footprint = 4;
                    break;
                }
                case 6: {
                    footprint = 1;
                    break;
                }
                case 7: {
                    if (tileFlags[testY][testX] == 11) {
                        b = true;
                    }
                    footprint = 9;
                    break;
                }
                case 9:
                case 10:
                case 11:
                case 12: {
                    footprint = 2;
                    break;
                }
                default:
                    break;
            }
            if (toolType > 4 && toolType < 15) {
                if (tiles[testY][testX] == 1 || tiles[testY][testX] == 2) {
                    switch (footprint) {
                        case 1: {
                            b = true;
                            break;
                        }
                        case 2: {
                            if (testX + 1 < mapCols && (tiles[testY][testX + 1] == 1 || tiles[testY][testX + 1] == 2)) {
                                b = true;
                                if (toolType == 10) {
                                    b = hasAdjacentTile(testY, testX, 9);
                                    break;
                                }
                                if (toolType == 12) {
                                    b = hasAdjacentTile(testY, testX, 11);
                                }
                            }
                            break;
                        }
                        case 4: {
                            if (toolType == 11 || testX + 1 >= mapCols || tiles[testY][testX + 1] != 1 && tiles[testY][testX + 1] != 2 || testY + 1 >= mapRows
                                    || tiles[testY + 1][testX] != 1 && tiles[testY + 1][testX] != 2
                                    || tiles[testY + 1][testX + 1] != 1 && tiles[testY + 1][testX + 1] != 2) {
                                break;
                            }
                            b = true;
                            break;
                        }
                        default:
                            break;
                    }
                }
                if (toolType == 11 && tiles[testY][testX] < 22 && tiles[testY][testX] != 15 && testX < mapCols - 1 && tiles[testY][testX + 1] < 22
                        && tiles[testY][testX + 1] != 15) {
                    b = hasAdjacentTile(testY, testX, 10);
                }
            } else {
                footprint = 1;
            }
            return b;
        }
        return false;
    }

    private static final boolean hasAdjacentTile(int row, int col, int tool) {
        boolean b = false;
        int low = 0;
        int high = 0;
        switch (tool) {
            case 9: {
                low = 28;
                high = 33;
                break;
            }
            case 10: {
                low = 2;
                high = 22;
                break;
            }
            case 11: {
                low = 32;
                high = 35;
                break;
            }
            default:
                break;
        }
        for (int c = col > 0 ? col - 1 : 0; c <= (col < mapCols - 2 ? col + 2 : mapCols - 1); ++c) {
            for (int r = row > 0 ? row - 1 : 0; r <= (row < mapRows - 1 ? row + 1 : mapRows - 1); ++r) {
                if ((tiles[r][c] & 0xff) > low && (tiles[r][c] & 0xff) < high && (row != r || c != col && c != col + 1)) {
                    b = true;
                    break;
                }
            }
        }
        return b;
    }

    private static final byte findEntityAt(int row, int col) {
        byte index = 0;
        for (int i = entityCount - 1; i > -1; --i) {
            Stats stats = entities[i];
            if (col >= stats.left && col < stats.right && row >= stats.top && row < stats.bottom) {
                index = (byte) i;
                break;
            }
        }
        return index;
    }

    private static final void chargeCost(int y, int x, int amount) {
        int i = 0;
        while (i < 20) {
            if (popupActive[i]) {
                ++i;
                continue;
            }
            popupSide = !popupSide;
            entryTimes[i] = now;
            popupValues[i] = amount;
            popupX[i] = x * 16 - 16;
            if (i > 0 && popupX[i - 1] == popupX[i]) {
                popupSide = !popupSide;
            }
            popupY[i] = y * 16 - (popupSide ? 16 : 0);
            popupActive[i] = true;
            break;
        }
        cash -= amount / 50;
        expenseHistory[roundNumber < 49 ? roundNumber + 1 : 49] += amount / 50;
        if (!bankrupt && cash <= 0L) {
            bankrupt = true;
            redraw = false;
            mode = 18;
            returnMode = 7;
            needsTextLoad = true;
            loadTextPage(32);
        }
        if (cash > 0L) {
            bankrupt = false;
        } else if (cash < -20L) {
            endGame(2);
        }
    }

    private static final void handleKeys() {
        Stats town = null;
        Vehicle vhcl = null;
        boolean keepKey = false;
        boolean truckFound = false;
        if (GameCanvas.keyCode == -7) {
            nextMode = 3;
            drawn = false;
            GameCanvas.keyCode = 0;
            exitRequested = true;
            if (holdingItem) {
                releaseCarry();
            }
        } else if (GameCanvas.keyCode == -6) {
            if (holdingItem) {
                releaseCarry();
            }
            if (toolType == 4 || toolType == 6) {
                for (int i = entityCount - 1; i > -1; --i) {
                    for (int j = entityCount - 1; j > -1; --j) {
                        linked[i][j] = false;
                    }
                }
                for (int i = entityCount - 1; i > -1; --i) {
                    town = entities[i];
                    if (town.hasDepot) {
                        carrierIndex = (byte) i;
                        searchMode = false;
                        propagateFlag(town.depotRow, town.depotCol, (byte) 0, (byte) -128);
                        propagateFlag(town.depotRow, town.depotCol, (byte) 0, (byte) 0);
                    }
                }
            }
            savedMenuItem = toolType;
            mode = 15;
            redraw = false;
            holdingItem = false;
        } else if (GameCanvas.keyCode == KEY_NUM0) {
            mode = 16;
            redraw = false;
        } else if (gameAction != 0) {
            int cursorPy = cursorY * 16 + offsetY;
            int cursorPx = cursorX * 16 + offsetX;
            prevY = cursorY;
            prevX = cursorX;
            byte entityIndex = findEntityAt(cursorY, cursorX);
            town = entities[entityIndex];
            switch (gameAction) {
                case UP: {
                    if (cursorPy > 0 && !holdingItem) {
                        --cursorY;
                    } else if (cursorPy > 0 && canMoveTo(cursorY - 1, cursorX)) {
                        --cursorY;
                    }
                    if (cursorPy <= 32 && offsetY < 0) {
                        offsetY += 16;
                    }
                    if (holdingItem && cursorY != prevY) {
                        setTileFlag(prevY, prevX, (byte) 16);
                        setTileFlag(cursorY, cursorX, (byte) 64);
                        refreshAdjacent(cursorY, cursorX);
                        chargeCost(cursorY, cursorX, costs[toolType]);
                        ++moveCount;
                    }
                    keepKey = true;
                    break;
                }
                case LEFT: {
                    if (cursorPx > 0 && !holdingItem) {
                        --cursorX;
                    } else if (cursorPx > 0 && canMoveTo(cursorY, cursorX - 1)) {
                        --cursorX;
                    }
                    if (cursorPx <= 32 && offsetX < 0) {
                        offsetX += 16;
                    }
                    if (holdingItem && cursorX != prevX) {
                        setTileFlag(prevY, prevX, (byte) -128);
                        setTileFlag(cursorY, cursorX, (byte) 32);
                        refreshAdjacent(cursorY, cursorX);
                        chargeCost(cursorY, cursorX, costs[toolType]);
                        ++moveCount;
                    }
                    keepKey = true;
                    break;
                }
                case RIGHT: {
                    if (cursorPx < screenWidth - 16 && !holdingItem && cursorX < mapCols - 1) {
                        ++cursorX;
                    } else if (cursorPx < screenWidth - 16 && canMoveTo(cursorY, cursorX + 1) && cursorX < mapCols - 1) {
                        ++cursorX;
                    }
                    if (cursorPx >= screenWidth - 48 && offsetX > -mapCols * 16 + screenWidth && cursorX < mapCols - 2) {
                        offsetX -= 16;
                    }
                    if (holdingItem && cursorX != prevX) {
                        setTileFlag(prevY, prevX, (byte) 32);
                        setTileFlag(cursorY, cursorX, (byte) -128);
                        refreshAdjacent(cursorY, cursorX);
                        chargeCost(cursorY, cursorX, costs[toolType]);
                        ++moveCount;
                    }
                    keepKey = true;
                    break;
                }
                case DOWN: {
                    if (cursorPy < screenHeight - 16 && !holdingItem && cursorY < mapRows - 1) {
                        ++cursorY;
                    } else if (cursorPy < screenHeight - 16 && canMoveTo(cursorY + 1, cursorX) && cursorY < mapRows - 1) {
                        ++cursorY;
                    }
                    if (cursorPy >= screenHeight - 48 && offsetY > -mapRows * 16 + screenHeight && cursorY < mapRows - 2) {
                        offsetY -= 16;
                    }
                    if (holdingItem && cursorY != prevY) {
                        setTileFlag(prevY, prevX, (byte) 64);
                        setTileFlag(cursorY, cursorX, (byte) 16);
                        refreshAdjacent(cursorY, cursorX);
                        chargeCost(cursorY, cursorX, costs[toolType]);
                        ++moveCount;
                    }
                    keepKey = true;
                    break;
                }
                case FIRE: {
                    if (canBuild) {
                        soundPlayer.play(3);
                    }
                    for (int i = 0; i < truckCount; ++i) {
                        vhcl = trucks[i];
                        if (vhcl.state != 0 && vhcl.tileY == cursorY && vhcl.tileX == cursorX) {
                            truckFound = true;
                            selectedTruck = vhcl;
                            break;
                        }
                    }
                    switch (toolType) {
                        case 0: {
                            if (truckFound) {
                                if (vhcl.state == 4) {
                                    mode = 23;
                                } else {
                                    mode = 20;
                                }
                                returnMode = 7;
                                redraw = false;
                                break;
                            }
                            if (cursorY < mapRows && cursorX < mapCols) {
                                redraw = false;
                                mode = 18;
                                returnMode = 7;
                                switch (tileFlags[cursorY][cursorX]) {
                                    case 2: {
                                        menuCount = 3;
                                        loadTextPage(14);
                                        menuText[2].append(town.produce);
                                        break;
                                    }
                                    case 3: {
                                        menuCount = 3;
                                        loadTextPage(15);
                                        menuText[2].append(town.timber);
                                        break;
                                    }
                                    case 4: {
                                        menuCount = 3;
                                        loadTextPage(16);
                                        menuText[2].append(town.fish);
                                        break;
                                    }
                                    case 5: {
                                        menuCount = 3;
                                        loadTextPage(17);
                                        menuText[2].append(town.ore);
                                        break;
                                    }
                                    case 6: {
                                        menuCount = 5;
                                        loadTextPage(18);
                                        menuText[2].append(town.goods);
                                        menuText[4].append(town.factories - town.ore / 2);
                                        break;
                                    }
                                    case 7: {
                                        menuCount = 1;
                                        loadTextPage(19);
                                        break;
                                    }
                                    case 8: {
                                        menuCount = 1;
                                        loadTextPage(20);
                                        break;
                                    }
                                    case 9: {
                                        menuCount = 1;
                                        loadTextPage(21);
                                        break;
                                    }
                                    case 11: {
                                        menuCount = 14;
                                        loadTextPage(13);
                                        menuText[2].append(town.passengers);
                                        menuText[3].append(town.produce);
                                        menuText[4].append(town.goods);
                                        menuText[5].append(town.timber);
                                        menuText[6].append(town.ore);
                                        menuText[7].append(town.fish);
                                        menuText[10].append(town.passengersDelivered);
                                        menuText[11].append(town.goodsDelivered);
                                        menuText[12].append(town.timberDelivered);
                                        menuText[13].append(town.fishDelivered);
                                        break;
                                    }
                                    default: {
                                        menuCount = 7;
                                        loadTextPage(22);
                                        menuText[0].append(town.name);
                                        menuText[1].append(town.left).append(",").append(town.top).append(")-(").append(town.right).append(",").append(town.bottom).append(")");
                                        menuText[2].append(town.room);
                                        menuText[3].append(town.population);
                                        menuText[5].append(cursorX).append(" y: ").append(cursorY);
                                        byte tile = tiles[cursorY][cursorX];
                                        if (tile > 0 && tile < 3) {
                                            menuText[6].append(stringTable[42].toString());
                                            break;
                                        }
                                        if (tile > 2 && tile < 22) {
                                            menuText[6].append(stringTable[43].toString());
                                            break;
                                        }
                                        if (tile > 21 && tile < 29) {
                                            menuText[6].append(stringTable[44].toString());
                                            break;
                                        }
                                        if (tile > 28 && tile < 33) {
                                            menuText[6].append(stringTable[45].toString());
                                            break;
                                        }
                                        if (tile > 32 && tile < 35) {
                                            menuText[6].append(stringTable[46].toString());
                                            break;
                                        }
                                        if (tile > 34 && tile < 37) {
                                            menuText[6].append(stringTable[47].toString());
                                            break;
                                        }
                                        if (tile > 36 && tile < 39) {
                                            menuText[6].append(stringTable[48].toString());
                                            break;
                                        }
                                        menuText[6].append(stringTable[49].toString());
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        case 4: {
                            if (canBuild && !truckFound) {
                                switch (tileFlags[cursorY][cursorX]) {
                                    case 2: {
                                        town.farms--;
                                        break;
                                    }
                                    case 3: {
                                        town.sawmills--;
                                        break;
                                    }
                                    case 4: {
                                        town.fisheries--;
                                        break;
                                    }
                                    case 5: {
                                        town.mines--;
                                        break;
                                    }
                                    case 6: {
                                        town.factories--;
                                        break;
                                    }
                                    case 7: {
                                        town.landmarks--;
                                        break;
                                    }
                                    case 8: {
                                        break;
                                    }
                                    case 9: {
                                        town.houses--;
                                        town.room -= 40000L;
                                        break;
                                    }
                                    case 11: {
                                        town.hasDepot = false;
                                        town.depotRow = -1;
                                        town.depotCol = -1;
                                        break;
                                    }
                                    default: {
                                        // unlink neighbouring road pieces
                                        if ((tileFlags[cursorY - 1][cursorX] & ~0xf) != 0) {
                                            tileFlags[cursorY - 1][cursorX] &= ~0x40;
                                            setTileFlag(cursorY - 1, cursorX, tileFlags[cursorY - 1][cursorX]);
                                        }
                                        if ((tileFlags[cursorY + 1][cursorX] & ~0xf) != 0) {
                                            tileFlags[cursorY + 1][cursorX] &= ~0x10;
                                            setTileFlag(cursorY + 1, cursorX, tileFlags[cursorY + 1][cursorX]);
                                        }
                                        if ((tileFlags[cursorY][cursorX + 1] & ~0xf) != 0) {
                                            tileFlags[cursorY][cursorX + 1] &= 0x7f;
                                            setTileFlag(cursorY, cursorX + 1, tileFlags[cursorY][cursorX + 1]);
                                        }
                                        if ((tileFlags[cursorY][cursorX - 1] & ~0xf) != 0) {
                                            tileFlags[cursorY][cursorX - 1] &= ~0x20;
                                            setTileFlag(cursorY, cursorX - 1, tileFlags[cursorY][cursorX - 1]);
                                        }
                                        tiles[cursorY][cursorX] = 1;
                                        tileFlags[cursorY][cursorX] = 0;
                                        break;
                                    }
                                }
                                // clear the remaining parts of multi-tile buildings
                                switch (tiles[cursorY][cursorX]) {
                                    case 39:
                                    case 49:
                                    case 53:
                                    case 57: {
                                        tiles[cursorY + 1][cursorX] = 1;
                                        tileFlags[cursorY + 1][cursorX] = 0;
                                        tiles[cursorY + 1][cursorX + 1] = 1;
                                        tileFlags[cursorY + 1][cursorX + 1] = 0;
                                    }
                                    case 43:
                                    case 45:
                                    case 47:
                                    case 61: {
                                        tiles[cursorY][cursorX + 1] = 1;
                                        tileFlags[cursorY][cursorX + 1] = 0;
                                    }
                                    case 27:
                                    case 28:
                                    case 29:
                                    case 30: {
                                        tiles[cursorY][cursorX] = 1;
                                        tileFlags[cursorY][cursorX] = 0;
                                        break;
                                    }
                                    case 40:
                                    case 50:
                                    case 54:
                                    case 58: {
                                        tiles[cursorY + 1][cursorX - 1] = 1;
                                        tileFlags[cursorY + 1][cursorX - 1] = 0;
                                        tiles[cursorY + 1][cursorX] = 1;
                                        tileFlags[cursorY + 1][cursorX] = 0;
                                    }
                                    case 44:
                                    case 46:
                                    case 48:
                                    case 62: {
                                        tiles[cursorY][cursorX - 1] = 1;
                                        tileFlags[cursorY][cursorX - 1] = 0;
                                        tiles[cursorY][cursorX] = 1;
                                        tileFlags[cursorY][cursorX] = 0;
                                        break;
                                    }
                                    case 41:
                                    case 51:
                                    case 55:
                                    case 59: {
                                        tiles[cursorY - 1][cursorX + 1] = 1;
                                        tileFlags[cursorY - 1][cursorX + 1] = 0;
                                        tiles[cursorY - 1][cursorX] = 1;
                                        tileFlags[cursorY - 1][cursorX] = 0;
                                        tiles[cursorY][cursorX + 1] = 1;
                                        tileFlags[cursorY][cursorX + 1] = 0;
                                        tiles[cursorY][cursorX] = 1;
                                        tileFlags[cursorY][cursorX] = 0;
                                        break;
                                    }
                                    case 42:
                                    case 52:
                                    case 56:
                                    case 60: {
                                        tiles[cursorY - 1][cursorX - 1] = 1;
                                        tileFlags[cursorY - 1][cursorX - 1] = 0;
                                        tiles[cursorY - 1][cursorX] = 1;
                                        tileFlags[cursorY - 1][cursorX] = 0;
                                        tiles[cursorY][cursorX - 1] = 1;
                                        tileFlags[cursorY][cursorX - 1] = 0;
                                        tiles[cursorY][cursorX] = 1;
                                        tileFlags[cursorY][cursorX] = 0;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                chargeCost(cursorY, cursorX, costs[toolType]);
                            }
                            break;
                        }
                        case 5: {
                            if (!town.hasDepot) {
                                if (canBuild) {
                                    tiles[cursorY][cursorX] = 53;
                                    tiles[cursorY][cursorX + 1] = 54;
                                    tiles[cursorY + 1][cursorX] = 55;
                                    tiles[cursorY + 1][cursorX + 1] = 56;
                                    tileFlags[cursorY][cursorX] = 11;
                                    tileFlags[cursorY][cursorX + 1] = 11;
                                    tileFlags[cursorY + 1][cursorX] = 11;
                                    tileFlags[cursorY + 1][cursorX + 1] = 11;
                                    if ((tileFlags[cursorY][cursorX + 2] & ~0xf) != 0) {
                                        setTileFlag(cursorY, cursorX + 2, (byte) -128);
                                    }
                                    if ((tileFlags[cursorY + 1][cursorX + 2] & ~0xf) != 0) {
                                        setTileFlag(cursorY + 1, cursorX + 2, (byte) -128);
                                    }
                                    if ((tileFlags[cursorY + 2][cursorX] & ~0xf) != 0) {
                                        setTileFlag(cursorY + 2, cursorX, (byte) 16);
                                    }
                                    if ((tileFlags[cursorY + 2][cursorX + 1] & ~0xf) != 0) {
                                        setTileFlag(cursorY + 2, cursorX + 1, (byte) 16);
                                    }
                                    if ((tileFlags[cursorY][cursorX - 1] & ~0xf) != 0) {
                                        setTileFlag(cursorY, cursorX - 1, (byte) 32);
                                    }
                                    if ((tileFlags[cursorY + 1][cursorX - 1] & ~0xf) != 0) {
                                        setTileFlag(cursorY + 1, cursorX - 1, (byte) 32);
                                    }
                                    if ((tileFlags[cursorY - 1][cursorX] & ~0xf) != 0) {
                                        setTileFlag(cursorY - 1, cursorX, (byte) 64);
                                    }
                                    if ((tileFlags[cursorY - 1][cursorX + 1] & ~0xf) != 0) {
                                        setTileFlag(cursorY - 1, cursorX + 1, (byte) 64);
                                    }
                                    town.depotRow = (byte) cursorY;
                                    town.depotCol = (byte) cursorX;
                                    town.hasDepot = true;
                                    carrierIndex = entityIndex;
                                    searchMode = false;
                                    propagateFlag(town.depotRow, town.depotCol, (byte) 0, (byte) -128);
                                    propagateFlag(town.depotRow, town.depotCol, (byte) 0, (byte) 0);
                                    chargeCost(cursorY, cursorX, costs[toolType]);
                                }
                                break;
                            }
                            if (canBuild) {
                                mode = 18;
                                redraw = false;
                                menuCount = 4;
                                loadTextPage(6);
                                menuText[4].append(town.name).append(".");
                                returnMode = 7;
                            }
                            break;
                        }
                        case 6: {
                            if (!holdingItem && canBuild) {
                                prevY = cursorY;
                                prevX = cursorX;
                                holdingItem = true;
                                lastKeyTime += 200L;
                                if ((tileFlags[prevY - 1][prevX] & ~0xf) != 0) {
                                    setTileFlag(prevY - 1, prevX, (byte) 64);
                                    setTileFlag(prevY, prevX, (byte) 16);
                                }
                                if ((tileFlags[prevY + 1][prevX] & ~0xf) != 0) {
                                    setTileFlag(prevY + 1, prevX, (byte) 16);
                                    setTileFlag(prevY, prevX, (byte) 64);
                                }
                                if ((tileFlags[prevY][prevX - 1] & ~0xf) != 0) {
                                    setTileFlag(prevY, prevX - 1, (byte) 32);
                                    setTileFlag(prevY, prevX, (byte) -128);
                                }
                                if ((tileFlags[prevY][prevX + 1] & ~0xf) != 0) {
                                    setTileFlag(prevY, prevX + 1, (byte) -128);
                                    setTileFlag(prevY, prevX, (byte) 32);
                                }
                                refreshAdjacent(cursorY, cursorX);
                                chargeCost(cursorY, cursorX, costs[toolType]);
                                ++moveCount;
                                break;
                            }
                            if (holdingItem) {
                                releaseCarry();
                            }
                            break;
                        }
                        case 7: {
                            if (truckFound) {
                                if (vhcl.state == 4) {
                                    mode = 23;
                                } else {
                                    mode = 20;
                                }
                                returnMode = 7;
                                redraw = false;
                                break;
                            }
                            if (canBuild && truckCount < 126) {
                                ++truckCount;
                                int i = 0;
                                try {
                                    for (i = 0; i < truckCount; ++i) {
                                        if (trucks[i].state == 0) {
                                            vhcl = trucks[i];
                                            break;
                                        }
                                    }
                                }
                                catch (Exception e) {
                                    trucks[i] = new Vehicle();
                                    vhcl = trucks[i];
                                }
                                vhcl.state = 3;
                                vhcl.route = new byte[1];
                                vhcl.placed = true;
                                vhcl.routeIndex = 0;
                                vhcl.route[0] = entityIndex;
                                vhcl.posY = town.depotRow * 16;
                                vhcl.posX = town.depotCol * 16;
                                vhcl.tileY = town.depotRow;
                                vhcl.tileX = town.depotCol;
                                vhcl.model = -1;
                                vhcl.orderedModel = 0;
                                vhcl.trailerGoods1 = -1;
                                vhcl.orderedGoods1 = -1;
                                vhcl.orderedGoods2 = -1;
                                vhcl.trailerGoods2 = -1;
                                vhcl.trailerLoad1 = 0;
                                vhcl.trailerLoad2 = 0;
                                vhcl.loadPending = true;
                                selectedTruck = vhcl;
                                mode = 20;
                                returnMode = 7;
                                redraw = false;
                                break;
                            }
                            mode = 18;
                            redraw = false;
                            menuCount = 5;
                            needsTextLoad = true;
                            loadTextPage(7);
                            returnMode = 7;
                            break;
                        }
                        case 8: {
                            if (canBuild) {
                                tiles[cursorY][cursorX] = 57;
                                tiles[cursorY][cursorX + 1] = 58;
                                tiles[cursorY + 1][cursorX] = 59;
                                tiles[cursorY + 1][cursorX + 1] = 60;
                                tileFlags[cursorY][cursorX] = 9;
                                tileFlags[cursorY][cursorX + 1] = 9;
                                tileFlags[cursorY + 1][cursorX] = 9;
                                tileFlags[cursorY + 1][cursorX + 1] = 9;
                                if (town.houses < 128) {
                                    town.houses++;
                                }
                                town.room += 40000L;
                                town.population += 4000L;
                                chargeCost(cursorY, cursorX, costs[toolType]);
                            }
                            break;
                        }
                        case 9: {
                            if (canBuild) {
                                tiles[cursorY][cursorX] = 61;
                                tiles[cursorY][cursorX + 1] = 62;
                                tileFlags[cursorY][cursorX] = 2;
                                tileFlags[cursorY][cursorX + 1] = 2;
                                if (town.farms < 128) {
                                    town.farms++;
                                }
                                chargeCost(cursorY, cursorX, costs[toolType]);
                            }
                            break;
                        }
                        case 10: {
                            if (canBuild) {
                                tiles[cursorY][cursorX] = 43;
                                tiles[cursorY][cursorX + 1] = 44;
                                tileFlags[cursorY][cursorX] = 3;
                                tileFlags[cursorY][cursorX + 1] = 3;
                                if (town.sawmills < 128) {
                                    town.sawmills++;
                                }
                                chargeCost(cursorY, cursorX, costs[toolType]);
                                break;
                            }
                            if (!hasAdjacentTile(cursorY, cursorX, 9)) {
                                mode = 18;
                                redraw = false;
                                menuCount = 3;
                                needsTextLoad = true;
                                loadTextPage(8);
                                returnMode = 7;
                            }
                            break;
                        }
                        case 11: {
                            if (canBuild) {
                                tiles[cursorY][cursorX] = 45;
                                tiles[cursorY][cursorX + 1] = 46;
                                tileFlags[cursorY][cursorX] = 4;
                                tileFlags[cursorY][cursorX + 1] = 4;
                                if (town.fisheries < 128) {
                                    town.fisheries++;
                                }
                                chargeCost(cursorY, cursorX, costs[toolType]);
                                break;
                            }
                            if (!hasAdjacentTile(cursorY, cursorX, 10)) {
                                mode = 18;
                                redraw = false;
                                menuCount = 3;
                                needsTextLoad = true;
                                loadTextPage(9);
                                returnMode = 7;
                            }
                            break;
                        }
                        case 12: {
                            if (canBuild) {
                                tiles[cursorY][cursorX] = 47;
                                tiles[cursorY][cursorX + 1] = 48;
                                tileFlags[cursorY][cursorX] = 5;
                                tileFlags[cursorY][cursorX + 1] = 5;
                                if (town.mines < 128) {
                                    town.mines++;
                                }
                                chargeCost(cursorY, cursorX, costs[toolType]);
                                break;
                            }
                            if (!hasAdjacentTile(cursorY, cursorX, 11)) {
                                mode = 18;
                                redraw = false;
                                menuCount = 5;
                                needsTextLoad = true;
                                loadTextPage(10);
                                returnMode = 7;
                            }
                            break;
                        }
                        case 13: {
                            if (canBuild) {
                                tiles[cursorY][cursorX] = 49;
                                tiles[cursorY][cursorX + 1] = 50;
                                tiles[cursorY + 1][cursorX] = 51;
                                tiles[cursorY + 1][cursorX + 1] = 52;
                                tileFlags[cursorY][cursorX] = 6;
                                tileFlags[cursorY][cursorX + 1] = 6;
                                tileFlags[cursorY + 1][cursorX] = 6;
                                tileFlags[cursorY + 1][cursorX + 1] = 6;
                                if (town.factories < 128) {
                                    town.factories++;
                                }
                                chargeCost(cursorY, cursorX, costs[toolType]);
                            }
                            break;
                        }
                        case 14: {
                            if (canBuild) {
                                tiles[cursorY][cursorX] = 39;
                                tiles[cursorY][cursorX + 1] = 40;
                                tiles[cursorY + 1][cursorX] = 41;
                                tiles[cursorY + 1][cursorX + 1] = 42;
                                tileFlags[cursorY][cursorX] = 7;
                                tileFlags[cursorY][cursorX + 1] = 7;
                                tileFlags[cursorY + 1][cursorX] = 7;
                                tileFlags[cursorY + 1][cursorX + 1] = 7;
                                if (town.landmarks < 128) {
                                    town.landmarks++;
                                }
                                chargeCost(cursorY, cursorX, costs[toolType]);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
            canBuild = canMoveTo(cursorY, cursorX);
        }
        if (!keepKey) {
            GameCanvas.keyCode = 0;
            gameAction = 0;
        }
    }

    private static final void releaseCarry() {
        if (cursorY > 0 && (tileFlags[cursorY - 1][cursorX] & -16) != 0) {
            setTileFlag(cursorY - 1, cursorX, (byte) 64);
            setTileFlag(cursorY, cursorX, (byte) 16);
        }
        if (cursorY < mapRows - 1 && (tileFlags[cursorY + 1][cursorX] & -16) != 0) {
            setTileFlag(cursorY + 1, cursorX, (byte) 16);
            setTileFlag(cursorY, cursorX, (byte) 64);
        }
        if (cursorX > 0 && (tileFlags[cursorY][cursorX - 1] & -16) != 0) {
            setTileFlag(cursorY, cursorX - 1, (byte) 32);
            setTileFlag(cursorY, cursorX, Byte.MIN_VALUE);
        }
        if (cursorX < mapCols - 1 && (tileFlags[cursorY][cursorX + 1] & -16) != 0) {
            setTileFlag(cursorY, cursorX + 1, Byte.MIN_VALUE);
            setTileFlag(cursorY, cursorX, (byte) 32);
        }
        if ((tileFlags[cursorY][cursorX] & -16) == 0) {
            setTileFlag(cursorY, cursorX, Byte.MIN_VALUE);
        }
        refreshAdjacent(cursorY, cursorX);
        holdingItem = false;
    }

    private static final void refreshAdjacent(int y, int x) {
        if (x > 0 && tileFlags[y][x - 1] == 11) {
            setTileFlag(y, x, Byte.MIN_VALUE);
        } else if (y > 0 && tileFlags[y - 1][x] == 11) {
            setTileFlag(y, x, (byte) 16);
        } else if (x < mapCols - 1 && tileFlags[y][x + 1] == 11) {
            setTileFlag(y, x, (byte) 32);
        } else if (y < mapRows - 1 && tileFlags[y + 1][x] == 11) {
            setTileFlag(y, x, (byte) 64);
        }
    }

    private static final void setTileFlag(int y, int x, byte f) {
        if (y < 0 || x < 0 || y > mapRows - 1 || x > mapCols - 1) return;
        tileFlags[y][x] |= f;
        // pick the road tile that matches the connection bits
        switch (tileFlags[y][x] & ~0xf) {
            case -128:
            case -96:
            case 32: {
                tiles[y][x] = 23;
                break;
            }
            case -112: {
                tiles[y][x] = 28;
                break;
            }
            case -80:
            case -48:
            case -32:
            case -16:
            case 112: {
                tiles[y][x] = 26;
                break;
            }
            case -64: {
                tiles[y][x] = 24;
                break;
            }
            case 16:
            case 64:
            case 80: {
                tiles[y][x] = 25;
                break;
            }
            case 48: {
                tiles[y][x] = 27;
                break;
            }
            case 96: {
                tiles[y][x] = 22;
                break;
            }
            default: {
                tiles[y][x] = 1;
                break;
            }
        }
    }

    public static final int randomScaled(int scale) {
        return scale * (random.nextInt() & 255) >> 8;
    }

    private final void drawBackground(Graphics graphics) {
        int firstRow = -offsetY / 16;
        int firstCol = -offsetX / 16;
        int lastRow = firstRow + viewTilesY;
        int lastCol = firstCol + viewTilesX;
        int endRow = lastRow > mapRows ? mapRows : lastRow;
        int endCol = lastCol > mapCols ? mapCols : lastCol;
        graphics.translate(offsetX, offsetY);
        for (int y = firstRow; y < endRow; y++) {
            for (int x = firstCol; x < endCol; x++) {
                int tileIndex = tiles[y][x] & 0x7f;
                int px = x * 16;
                int py = y * 16;
                graphics.setClip(px, py, 16, 16);
                if (tileIndex > 0) {
                    --tileIndex;
                    int tileRow = tileIndex / 8;
                    graphics.drawImage(tilesImage, px - (tileIndex - tileRow * 8) * 16, py - tileRow * 16, anchor);
                } else {
                    graphics.drawImage(iconsImage, px - 96, py - 32, anchor);
                }
            }
        }
        graphics.translate(-offsetX, -offsetY);
    }

    public static final byte rotateDirection(byte dir, int r) {
        while (r != 0) {
            switch (dir) {
                case -128: {
                    dir = 16;
                    break;
                }
                case 16: {
                    dir = 32;
                    break;
                }
                case 32: {
                    dir = 64;
                    break;
                }
                case 64: {
                    dir = -128;
                    break;
                }
                default:
                    break;
            }
            --r;
        }
        return dir;
    }

    private static final void computeStats() {
        Stats entity = null;
        for (int i = entityCount - 1; i > -1; --i) {
            short flag2Count = 0;
            short flag3Count = 0;
            short flag4Count = 0;
            short flag5Count = 0;
            short flag6Count = 0;
            short flag7Count = 0;
            short flag8Count = 0;
            short flag9Count = 0;
            entity = entities[i];
            entity.hasDepot = false;
            for (int row = entity.top; row < entity.bottom; ++row) {
                for (int col = entity.left; col < entity.right; ++col) {
                    switch (tileFlags[row][col]) {
                        case 2: {
                            ++flag2Count;
                            break;
                        }
                        case 3: {
                            ++flag3Count;
                            break;
                        }
                        case 4: {
                            ++flag4Count;
                            break;
                        }
                        case 5: {
                            ++flag5Count;
                            break;
                        }
                        case 6: {
                            ++flag6Count;
                            break;
                        }
                        case 7: {
                            ++flag7Count;
                            break;
                        }
                        case 8: {
                            ++flag8Count;
                            break;
                        }
                        case 9: {
                            ++flag9Count;
                            break;
                        }
                        case 11: {
                            if (!entity.hasDepot) {
                                entity.hasDepot = true;
                                entity.depotRow = row;
                                entity.depotCol = col;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    if (!entity.hasForest && tiles[row][col] > 28 && tiles[row][col] < 33) {
                        entity.hasForest = true;
                    }
                    if (!entity.hasLake && tiles[row][col] > 2 && tiles[row][col] < 9) {
                        entity.hasLake = true;
                    }
                    if (!entity.hasRiver && tiles[row][col] > 8 && tiles[row][col] < 22) {
                        entity.hasRiver = true;
                    }
                    if (!entity.hasDeposit && tiles[row][col] > 32 && tiles[row][col] < 35) {
                        entity.hasDeposit = true;
                    }
                }
            }
            // two-tile buildings count 2 tiles, four-tile buildings 4
            entity.farms = (byte) (flag2Count / 2);
            entity.sawmills = (byte) (flag3Count / 2);
            entity.fisheries = (byte) (flag4Count / 2);
            entity.mines = (byte) (flag5Count / 2);
            entity.factories = (byte) (flag6Count / 4);
            entity.landmarks = (byte) (flag7Count / 4);
            entity.offices = (byte) (flag8Count / 2);
            entity.houses = (byte) (flag9Count / 4);
            entity.room = entity.offices * 1000 + entity.houses * 40000;
        }
    }

    private static final void handleMenu() {
        int heldAction = -999;
        switch (mode) {
            case 1: {
                nextMode = 2;
                drawn = false;
                break;
            }
            case 2: {
                nextMode = 3;
                drawn = false;
                break;
            }
            case 3: {
                if (gameAction != FIRE && GameCanvas.keyCode != -6) {
                    if (gameAction != UP && gameAction != LEFT) {
                        if (gameAction != DOWN && gameAction != RIGHT) {
                            break;
                        }
                        if (menuIndex < menuCount - 1) {
                            ++menuIndex;
                            break;
                        }
                        menuIndex = (byte) (menuStartsAtOne ? 1 : 0);
                        break;
                    }
                    if (menuIndex > (menuStartsAtOne ? 1 : 0)) {
                        --menuIndex;
                        break;
                    }
                    menuIndex = (byte) (menuCount - 1);
                    break;
                }
                soundPlayer.play(4);
                switch (menuIndex) {
                    case 0: {
                        nextMode = 7;
                        drawn = false;
                        loadSaved = true;
                        break;
                    }
                    case 1: {
                        nextMode = 10;
                        drawn = false;
                        break;
                    }
                    case 2: {
                        nextMode = 12;
                        break;
                    }
                    case 3: {
                        nextMode = 5;
                        drawn = false;
                        break;
                    }
                    case 4: {
                        nextMode = 4;
                        drawn = false;
                        break;
                    }
                    case 5: {
                        drawn = false;
                        nextMode = 13;
                        break;
                    }
                    case 6: {
                        quitting = true;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 4:
            case 13: {
                if (GameCanvas.keyCode == -7) {
                    nextMode = 3;
                    drawn = false;
                } else if (gameAction == DOWN) {
                    if (textLimit != 0 && textScroll < 8) {
                        ++textScroll;
                    }
                } else if (gameAction == UP && textLimit != 0 && textScroll > -8) {
                    --textScroll;
                }
                heldAction = gameAction;
                break;
            }
            case 5: {
                if (GameCanvas.keyCode == -7) {
                    nextMode = 3;
                    drawn = false;
                }
                if (GameCanvas.keyCode == 0 && gameAction == 0) break;
                switch (gameAction) {
                    case UP:
                    case LEFT: {
                        heldAction = gameAction;
                        if (textScroll > -8) {
                            --textScroll;
                        }
                        break;
                    }
                    case RIGHT:
                    case DOWN: {
                        heldAction = gameAction;
                        if (textScroll < 8) {
                            ++textScroll;
                        }
                        break;
                    }
                    default: {
                        if (GameCanvas.keyCode == -7) {
                            nextMode = 3;
                            drawn = false;
                        }
                        break;
                    }
                }
                break;
            }
            case 10: {
                if (GameCanvas.keyCode == -7) {
                    nextMode = 3;
                    break;
                }
                if (gameAction != FIRE && GameCanvas.keyCode != -6) {
                    if (gameAction == LEFT) {
                        redraw = false;
                        textScroll = 0;
                        textOffset = 0;
                        textLimit = 0;
                        if (menuIndex > 0) {
                            --menuIndex;
                        } else {
                            menuIndex = 8;
                        }
                        nextMode = 10;
                        break;
                    }
                    if (gameAction == RIGHT) {
                        redraw = false;
                        textScroll = 0;
                        textOffset = 0;
                        textLimit = 0;
                        if (menuIndex < 8) {
                            ++menuIndex;
                        } else {
                            menuIndex = 0;
                        }
                        nextMode = 10;
                        break;
                    }
                    if (gameAction == DOWN) {
                        heldAction = gameAction;
                        if (textLimit != 0 && textScroll < 8) {
                            ++textScroll;
                        }
                        break;
                    }
                    if (gameAction == UP) {
                        heldAction = gameAction;
                        if (textLimit != 0 && textScroll > -8) {
                            --textScroll;
                        }
                    }
                    break;
                }
                // levels after the third need all earlier ones completed
                int completed = 0;
                for (int b = 0; b < menuIndex; ++b) {
                    if ((unlockedFlags & 1 << b + 1) > 0) {
                        ++completed;
                    }
                }
                if (menuIndex > 2 && menuIndex != 8 && completed < menuIndex) {
                    mode = 18;
                    returnMode = 10;
                    redraw = false;
                    menuCount = 7;
                    needsTextLoad = true;
                    drawGround();
                    loadTextPage(26);
                    break;
                }
                exitRequested = false;
                loadSaved = false;
                nextMode = 7;
                drawn = false;
                levelIndex = menuIndex;
                break;
            }
            case 11: {
                if (GameCanvas.keyCode == -6) {
                    boolean flag = false;
                    playerName = menuText[11].toString();
                    for (int i = 0; i < 5; ++i) {
                        if (score > highScores[i]) {
                            for (int j = 4; j > i; --j) {
                                highScores[j] = highScores[j - 1];
                                highScoreNames[j] = highScoreNames[j - 1];
                            }
                            highScores[i] = score;
                            highScoreNames[i] = new StringBuffer(playerName);
                            flag = true;
                            break;
                        }
                    }
                    nextMode = flag ? (byte) 4 : (byte) 3;
                    drawn = false;
                    break;
                }
                // multi-tap letter entry on the number keys
                if (GameCanvas.keyCode > KEY_NUM1 && GameCanvas.keyCode <= KEY_NUM9) {
                    inputChar = (char) (GameCanvas.keyCode - KEY_NUM2);
                    inputChar *= 3;
                    if (GameCanvas.keyCode > KEY_NUM7) {
                        inputChar++;
                    }
                    inputChar += 'A' + inputCharIndex;
                    if (inputCharIndex < (GameCanvas.keyCode != KEY_NUM7 && GameCanvas.keyCode != KEY_NUM9 ? 2 : 3)) {
                        ++inputCharIndex;
                    } else {
                        inputCharIndex = 0;
                    }
                    menuText[11].setCharAt(inputPos, inputChar);
                    break;
                }
                switch (gameAction) {
                    case UP: {
                        heldAction = gameAction;
                        if (textLimit != 0 && textScroll > -8) {
                            --textScroll;
                        }
                        break;
                    }
                    case LEFT: {
                        if (inputPos > 0) {
                            --inputPos;
                        } else {
                            inputPos = 5;
                        }
                        inputChar = menuText[11].charAt(inputPos);
                        break;
                    }
                    case RIGHT:
                    case FIRE: {
                        if (inputPos < 5) {
                            ++inputPos;
                        } else {
                            inputPos = 0;
                        }
                        inputChar = menuText[11].charAt(inputPos);
                        break;
                    }
                    case DOWN: {
                        heldAction = gameAction;
                        if (textLimit != 0 && textScroll < 8) {
                            ++textScroll;
                        }
                        break;
                    }
                    default: {
                        inputChar = '-';
                        menuText[11].setCharAt(inputPos, inputChar);
                        break;
                    }
                }
                break;
            }
            case 12: {
                if (GameCanvas.keyCode == -7) {
                    nextMode = 3;
                    drawn = false;
                    break;
                }
                if (gameAction != FIRE && GameCanvas.keyCode != -6) break;
                soundOn = !soundOn;
                if (!soundOn) {
                    soundPlayer.stopAll();
                }
                break;
            }
            case 15: {
                if (GameCanvas.keyCode != -6 && gameAction != FIRE) {
                    if (GameCanvas.keyCode == -7) {
                        toolType = savedMenuItem;
                        mode = 7;
                        holdingItem = false;
                        break;
                    }
                    if (pressedLeft) {
                        if (toolType > 0) {
                            --toolType;
                        } else {
                            toolType = 14;
                        }
                        redraw = false;
                        textScroll = 0;
                        textOffset = 0;
                        textLimit = 0;
                        pressedLeft = false;
                    }
                    if (pressedRight) {
                        if (toolType < 14) {
                            ++toolType;
                        } else {
                            toolType = 0;
                        }
                        redraw = false;
                        textScroll = 0;
                        textOffset = 0;
                        textLimit = 0;
                        pressedRight = false;
                    }
                    if (pressedUp) {
                        if (toolType == 3 && speed < 11) {
                            ++speed;
                        }
                        pressedUp = false;
                    }
                    if (pressedDown) {
                        if (toolType == 3 && speed > 1) {
                            --speed;
                        }
                        pressedDown = false;
                    }
                    heldAction = gameAction;
                    break;
                }
                if (toolType == 1) {
                    mode = 24;
                    menuIndex = 0;
                    redraw = false;
                    break;
                }
                if (toolType == 2) {
                    mode = 16;
                    redraw = false;
                    break;
                }
                if (toolType != 3) {
                    mode = 7;
                    canBuild = canMoveTo(cursorY, cursorX);
                }
                break;
            }
            case 16: {
                if (GameCanvas.keyCode != -7 && gameAction != FIRE) {
                    int cursorPy = cursorY * 16 + offsetY;
                    int cursorPx = cursorX * 16 + offsetX;
                    switch (gameAction) {
                        case UP: {
                            if (cursorY > 0) {
                                --cursorY;
                            }
                            if (cursorPy <= 32 && offsetY < 0) {
                                offsetY += 16;
                            }
                            break;
                        }
                        case LEFT: {
                            if (cursorPx > 0) {
                                --cursorX;
                            }
                            if (cursorPx <= 32 && offsetX < 0) {
                                offsetX += 16;
                            }
                            break;
                        }
                        case RIGHT: {
                            if (cursorPx < screenWidth - 16 && cursorX < mapCols - 2) {
                                ++cursorX;
                            }
                            if (cursorPx >= screenWidth - 48 && offsetX > -mapCols * 16 + screenWidth && cursorX < mapCols - 2) {
                                offsetX -= 16;
                            }
                            break;
                        }
                        case DOWN: {
                            if (cursorPy < screenHeight - 16 && cursorY < mapRows - 2) {
                                ++cursorY;
                            }
                            if (cursorPy >= screenHeight - 48 && offsetY > -mapRows * 16 + screenHeight && cursorY < mapRows - 2) {
                                offsetY -= 16;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    heldAction = gameAction;
                    break;
                }
                mode = 7;
                redraw = false;
                canBuild = canMoveTo(cursorY, cursorX);
                break;
            }
            case 17: {
                if (GameCanvas.keyCode == -7) {
                    mode = 19;
                    redraw = false;
                }
                switch (gameAction) {
                    case LEFT: {
                        if (routeEntity > 0) {
                            --routeEntity;
                            break;
                        }
                        routeEntity = (byte) (entityCount - 1);
                        break;
                    }
                    case RIGHT: {
                        if (routeEntity < entityCount - 1) {
                            ++routeEntity;
                            break;
                        }
                        routeEntity = 0;
                        break;
                    }
                    case FIRE: {
                        int length = selectedTruck.route.length;
                        byte lastStop = selectedTruck.route[length > 1 ? length - 1 : 0];
                        if (lastStop == routeEntity) break;
                        if (entities[routeEntity].hasDepot) {
                            if (linked[routeEntity][lastStop]) {
                                byte[] list = selectedTruck.route;
                                length++;
                                selectedTruck.route = new byte[length];
                                System.arraycopy(list, 0, selectedTruck.route, 0, list.length);
                                selectedTruck.route[length - 1] = routeEntity;
                                break;
                            }
                            mode = 18;
                            redraw = false;
                            menuCount = 5;
                            loadTextPage(12);
                            menuText[1].append(entities[routeEntity].name);
                            menuText[4].append(entities[lastStop].name);
                            returnMode = 17;
                            break;
                        }
                        mode = 18;
                        redraw = false;
                        menuCount = 4;
                        loadTextPage(25);
                        menuText[1].append(entities[routeEntity].name);
                        returnMode = 17;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 18: {
                if (returnMode == 3) {
                    nextMode = 3;
                } else if (returnMode == 10) {
                    nextMode = 10;
                } else if (returnMode == 11) {
                    nextMode = 11;
                } else {
                    mode = returnMode;
                }
                redraw = false;
                break;
            }
            case 19: {
                if (keyCode == -6) {
                    int length = selectedTruck.route.length;
                    if (selectedTruck.routeIndex != menuIndex) {
                        if (length > 1) {
                            byte[] nList = selectedTruck.route;
                            selectedTruck.route = new byte[length - 1];
                            int target = 0;
                            for (int x = 0; x < length; ++x) {
                                if (x != menuIndex) {
                                    selectedTruck.route[target] = nList[x];
                                    ++target;
                                }
                            }
                            if (selectedTruck.routeIndex > menuIndex) {
                                selectedTruck.routeIndex--;
                            }
                            nList = null;
                            if (menuIndex > 0) {
                                --menuIndex;
                            }
                        }
                    } else {
                        mode = 18;
                        menuCount = 5;
                        needsTextLoad = true;
                        loadTextPage(11);
                        returnMode = 19;
                    }
                    redraw = false;
                    break;
                }
                if (keyCode == -7) {
                    mode = 20;
                    redraw = false;
                    break;
                }
                switch (gameAction) {
                    case UP: {
                        if (menuIndex > 0) {
                            --menuIndex;
                            break;
                        }
                        menuIndex = (byte) (selectedTruck.route.length - 1);
                        break;
                    }
                    case DOWN: {
                        if (menuIndex < selectedTruck.route.length - 1) {
                            ++menuIndex;
                            break;
                        }
                        menuIndex = 0;
                        break;
                    }
                    case FIRE: {
                        if (selectedTruck.route.length < 9) {
                            mode = 17;
                        }
                        redraw = false;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 20: {
                if (GameCanvas.keyCode == -7) {
                    mode = 7;
                    redraw = false;
                    break;
                }
                if (GameCanvas.keyCode == -6) {
                    gameAction = FIRE;
                }
                switch (gameAction) {
                    case UP: {
                        if (menuIndex > 0) {
                            --menuIndex;
                            break;
                        }
                        menuIndex = 2;
                        break;
                    }
                    case DOWN: {
                        if (menuIndex < 2) {
                            ++menuIndex;
                            break;
                        }
                        menuIndex = 0;
                        break;
                    }
                    case FIRE: {
                        switch (menuIndex) {
                            case 0:
                                mode = 22;
                                break;
                            case 1:
                                if (selectedTruck.orderedModel != 0) {
                                    mode = 21;
                                }
                                break;
                            case 2:
                                mode = 19;
                                redraw = false;
                                break;
                            default:
                                break;
                        }
                        redraw = false;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 21: {
                if (GameCanvas.keyCode == -7) {
                    mode = 20;
                    redraw = false;
                    break;
                }
                if (GameCanvas.keyCode == -6) {
                    gameAction = FIRE;
                }
                switch (gameAction) {
                    case UP: {
                        menuIndex = 0;
                        break;
                    }
                    case LEFT: {
                        if (iconIndex > -1) {
                            --iconIndex;
                        }
                        break;
                    }
                    case RIGHT: {
                        if (iconIndex < 4) {
                            ++iconIndex;
                        }
                        break;
                    }
                    case DOWN: {
                        menuIndex = 1;
                        break;
                    }
                    case FIRE: {
                        if (selectedTruck.orderedModel != 0) {
                            switch (menuIndex) {
                                case 0:
                                    selectedTruck.orderedGoods1 = iconIndex;
                                    break;
                                case 1:
                                    selectedTruck.orderedGoods2 = iconIndex;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 22: {
                if (GameCanvas.keyCode == -7) {
                    mode = 20;
                    redraw = false;
                    break;
                }
                if (GameCanvas.keyCode == -6) {
                    gameAction = FIRE;
                }
                switch (gameAction) {
                    case LEFT: {
                        if (menuIndex > 0) {
                            --menuIndex;
                        }
                        break;
                    }
                    case RIGHT: {
                        if (menuIndex < 3) {
                            ++menuIndex;
                        }
                        break;
                    }
                    case FIRE: {
                        selectedTruck.orderedModel = menuIndex;
                        if (selectedTruck.orderedModel == 0) {
                            selectedTruck.orderedGoods1 = -1;
                            selectedTruck.orderedGoods2 = -1;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 23: {
                if (GameCanvas.keyCode == -6) {
                    chargeCost(selectedTruck.tileY, selectedTruck.tileX, 200);
                    selectedTruck.state = 2;
                    mode = 7;
                    redraw = false;
                    break;
                }
                if (GameCanvas.keyCode == -7) {
                    mode = 7;
                    redraw = false;
                }
                break;
            }
            case 24: {
                if (GameCanvas.keyCode == -7) {
                    mode = 15;
                    redraw = false;
                    break;
                }
                switch (gameAction) {
                    case LEFT: {
                        if (menuIndex > 0) {
                            --menuIndex;
                        } else {
                            menuIndex = (byte) (routeStep - 1);
                        }
                        redraw = false;
                        break;
                    }
                    case RIGHT: {
                        if (menuIndex < routeStep - 1) {
                            ++menuIndex;
                        } else {
                            menuIndex = 0;
                        }
                        redraw = false;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        GameCanvas.keyCode = 0;
        gameAction = 0;
        if (heldAction != -999) {
            gameAction = heldAction;
        }
    }

    private static final void drawGround() {
        for (int y = 0; y < viewTilesY; ++y) {
            for (int x = 0; x < viewTilesX; ++x) {
                int px = x * 16;
                int py = y * 16;
                backGraphics.setClip(px, py, 16, 16);
                switch (randomScaled(2)) {
                    case 0: {
                        backGraphics.drawImage(tilesImage, px, py, anchor);
                        break;
                    }
                    case 1: {
                        backGraphics.drawImage(tilesImage, px - 16, py, anchor);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    private static final void saveSettings() {
        if (randomScaled(10) == 1) {
            deleteStore("TT_S");
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(bos);
        try {
            RecordStore store = RecordStore.openRecordStore("TT_S", true);
            dataOut.writeShort(unlockedFlags);
            dataOut.writeBoolean(soundOn);
            dataOut.writeBoolean(hintsShown);
            for (int i = 0; i < 5; ++i) {
                dataOut.writeUTF(highScoreNames[i].toString());
                dataOut.writeInt(highScores[i]);
            }
            if (store.getNumRecords() != 0) {
                store.setRecord(1, bos.toByteArray(), 0, bos.toByteArray().length);
            } else {
                store.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
            }
            store.closeRecordStore();
            dataOut.close();
            bos.close();
        } catch (Exception e) {
        }
    }

    private static final void changeScene() {
        clipAdditive = false;
        timeoutMs = 0L;
        textScroll = 0;
        textOffset = 0;
        textLimit = 0;
        menuText = null;
        loader.setResourceIndex(1);
        if (nextMode == 1) {
            backGraphics.setColor(255, 255, 255);
        } else {
            backGraphics.setColor(0, 0, 0);
        }
        switch (mode) {
            case 3: {
                if (nextMode == 10) {
                    menuIndex = 0;
                }
                break;
            }
            case 7: {
                saveGame();
                roundStart = now - roundStart;
                gameAction = 0;
                break;
            }
            case 11:
            case 12: {
                saveSettings();
                break;
            }
            case 18: {
                if (nextMode == 3) {
                    exitRequested = false;
                }
                break;
            }
            default:
                break;
        }
        backGraphics.setClip(0, 0, screenWidth, screenHeight);
        backGraphics.fillRect(0, 0, screenWidth, screenHeight);
        System.gc();
        switch (nextMode) {
            case 1: {
                timeoutMs = 3000L;
                returnMode = 3;
                Image splash = null;
                try {
                    splash = Image.createImage("/ttsplash.png");
                } catch (Exception e) {
                }
                int width = splash.getWidth();
                int height = splash.getHeight();
                backGraphics.setColor(0, 0, 0);
                backGraphics.fillRect(0, 0, screenWidth, screenHeight);
                backGraphics.drawImage(splash, (screenWidth - width) / 2, (screenHeight - height) / 2, anchor);
                break;
            }
            case 2: {
                timeoutMs = 3000L;
                returnMode = 3;
                loader.loadResource(1);
                Image splash = Image.createImage(loader.data, 0, loader.getDataSize());
                loader.release();
                int width = splash.getWidth();
                int height = splash.getHeight();
                backGraphics.setColor(0, 0, 0);
                backGraphics.fillRect(0, 0, screenWidth, screenHeight);
                backGraphics.drawImage(splash, (screenWidth - width) / 2, (screenHeight - height) / 2, anchor);
                break;
            }
            case 3: {
                menuIndex = (byte) (menuStartsAtOne ? 1 : 0);
                menuCount = 6;
                if (!paused) {
                    soundPlayer.play(0);
                }
                if (spriteImage == null) {
                    loader.setResourceIndex(1);
                    loader.loadResource(3);
                    spriteImage = Image.createImage(loader.data, 0, loader.getDataSize());
                    loader.release();
                    loader.loadResource(2);
                    tilesImage = Image.createImage(loader.data, 0, loader.getDataSize());
                    loader.release();
                }
                if (iconsImage == null) {
                    loader.loadResource(4);
                    iconsImage = Image.createImage(loader.data, 0, loader.getDataSize());
                    loader.release();
                }
                drawGround();
                menuCount = 7;
                loadTextPage(23);
                drawPanel((byte) 0, backGraphics);
                largeFont.drawString(backGraphics, stringTable[7].toString(), screenWidth >> 1, 4, textAnchor);
                break;
            }
            case 4: {
                drawGround();
                drawPanel((byte) 2, backGraphics);
                smallFont.drawString(backGraphics, stringTable[0].toString(), screenWidth, screenHeight - smallFont.charHeight, Graphics.RIGHT);
                largeFont.drawString(backGraphics, stringTable[3].toString(), screenWidth >> 1, panelY + 4 + 4, textAnchor);
                int y = panelY + 12 + headerHeight;
                for (int x = 0; x < 5; ++x) {
                    smallFont.drawString(backGraphics, new StringBuffer().append(highScoreNames[x].toString()).append(" ").append(highScores[x]).toString(),
                            screenWidth >> 1, y + x * rowHeight / 5 - 4, textAnchor);
                }
                break;
            }
            case 5: {
                midY = screenHeight / 2;
                drawGround();
                drawPanel((byte) 2, backGraphics);
                loader.setResourceIndex(2);
                loader.loadResource(33);
                TextParser p = new TextParser();
                p.setData(loader.data);
                loader.release();
                menuText = p.wrapLines(panelWidth - 8);
                p = null;
                // replace the digit placeholders in lines marked with '[' by the device's keys
                for (int x = 0; x < menuText.length; ++x) {
                    String line = menuText[x].toString();
                    if (line.indexOf('[') != -1) {
                        line = line.replace('2', upKey);
                        line = line.replace('6', rightKey);
                        line = line.replace('8', downKey);
                        line = line.replace('4', leftKey);
                        menuText[x] = new StringBuffer(line.replace('5', fireKey));
                    }
                }
                largeFont.drawString(backGraphics, stringTable[39].toString(), screenWidth >> 1, panelY + 8, textAnchor);
                smallFont.drawString(backGraphics, stringTable[0].toString(), screenWidth - 1, screenHeight - smallFont.charHeight, Graphics.RIGHT);
                break;
            }
            case 6: {
                timeoutMs = 2000L;
                returnMode = 1;
                try {
                    Image tmp = Image.createImage("/splash.png");
                    if (tmp.getWidth() > 84) {
                        backGraphics.setColor(246, 7, 8);
                        backGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    backGraphics.drawImage(tmp, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                } catch (Exception e) {
                    timeoutMs = 1L;
                }
                break;
            }
            case 7: {
                gameAction = 0;
                routeEntity = 0;
                canBuild = false;
                holdingItem = false;
                bankrupt = false;
                menuStartsAtOne = false;
                TextParser p = new TextParser();
                p.loadText(0);
                if (buildingNames == null) {
                    buildingNames = p.splitLines();
                }
                p.loadText(1);
                if (descriptions == null) {
                    descriptions = p.splitLines();
                }
                if (!exitRequested) {
                    if (loadSaved) {
                        loadGame();
                    } else {
                        startNewGame();
                    }
                    loadSaved = false;
                    for (int i = entityCount - 1; i > -1; i--) {
                        Stats entity = entities[i];
                        if (entity.hasDepot) {
                            carrierIndex = (byte) i;
                            searchMode = false;
                            propagateFlag(entity.depotRow, entity.depotCol, (byte) 0, (byte) -128);
                            propagateFlag(entity.depotRow, entity.depotCol, (byte) 0, (byte) 0);
                        }
                    }
                    loader.setResourceIndex(1);
                    speed = 5;
                    break;
                }
                roundStart = now - roundStart;
                break;
            }
            case 10: {
                titleText = null;
                loader.setResourceIndex(4);
                loader.loadResource(menuIndex * 4);
                titleText = new String(loader.data);
                loader.release();
                drawGround();
                drawPanel((byte) 9, backGraphics);
                loader.loadResource(menuIndex * 4 + 1);
                TextParser p = new TextParser();
                p.setData(loader.data);
                loader.release();
                p.columns = 8;
                menuText = p.wrapLines(panelWidth - 8);
                largeFont.drawString(backGraphics, titleText, screenWidth >> 1, panelY + 8, textAnchor);
                String levelLabel = new StringBuffer(stringTable[4].toString()).append(" ").append(menuIndex + 1).toString();
                smallFont.drawString(backGraphics, levelLabel, screenWidth >> 1, panelY + panelHeight - headerHeight, textAnchor);
                smallFont.drawString(backGraphics, stringTable[5].toString(), 2, screenHeight - smallFont.charHeight, anchor);
                smallFont.drawString(backGraphics, stringTable[6].toString(), screenWidth, screenHeight - smallFont.charHeight, Graphics.RIGHT);
                if ((unlockedFlags & 1 << menuIndex + 1) > 0) {
                    backGraphics.setClip(screenWidth - 16, 0, 16, 15);
                    backGraphics.setColor(109, 118, 143);
                    backGraphics.fillRect(screenWidth - 16, 0, 16, 15);
                    backGraphics.setColor(255, 255, 255);
                    backGraphics.drawRect(screenWidth - 16, 0, 15, 13);
                    backGraphics.setClip(screenWidth - 16, 4, 16, 8);
                    backGraphics.drawImage(iconsImage, screenWidth - 16 - 112, -28, anchor);
                }
                if (menuIndex > 2 && menuIndex != 8) {
                    int completed = 0;
                    for (int b = 0; b < menuIndex; b++) {
                        if ((unlockedFlags & 1 << b + 1) > 0) {
                            completed++;
                        }
                    }
                    if (completed < menuIndex) {
                        backGraphics.setClip(screenWidth - 16, 0, 16, 15);
                        backGraphics.setColor(109, 118, 143);
                        backGraphics.fillRect(screenWidth - 16, 0, 16, 15);
                        backGraphics.setColor(255, 255, 255);
                        backGraphics.drawRect(screenWidth - 16, 0, 15, 13);
                        backGraphics.setClip(screenWidth - 16, 4, 16, 8);
                        backGraphics.drawImage(iconsImage, screenWidth - 16 - 112, -36, anchor);
                    }
                }
                break;
            }
            case 11: {
                drawGround();
                drawPanel((byte) 2, backGraphics);
                inputPos = 0;
                inputCharIndex = 0;
                loadTextPage(27);
                if (playerName != null) {
                    menuText[11].delete(0, menuText[11].length()).append(playerName);
                }
                inputChar = menuText[11].charAt(0);
                menuIndex = 0;
                menuText[2].append(levelIndex * 1000 + 1000);
                score = levelIndex * 1000 + 1000;
                menuText[3].append((maxRounds - roundNumber) * 1000 / maxRounds);
                score += (maxRounds - roundNumber) * 1000 / maxRounds;
                menuText[4].append(truckCount * 50);
                score += truckCount * 50;
                menuText[5].append(moveCount);
                score += moveCount;
                int money = (int) cash;
                for (int i = 0; i < 50; ++i) {
                    money += expenseHistory[i];
                }
                menuText[6].append(money);
                score += money;
                menuText[9].append(score);
                redraw = false;
                largeFont.drawString(backGraphics, menuText[0].toString(), screenWidth >> 1, panelY + 8, textAnchor);
                smallFont.drawString(backGraphics, stringTable[5].toString(), 1, screenHeight - smallFont.charHeight, anchor);
                break;
            }
            case 12: {
                drawGround();
                drawPanel((byte) 2, backGraphics);
                largeFont.drawString(backGraphics, stringTable[8].toString(), screenWidth >> 1, panelY + 8, textAnchor);
                smallFont.drawString(backGraphics, stringTable[9].toString(), screenWidth >> 1, panelY + headerHeight + 12 + (rowHeight >> 1) - headerHeight, textAnchor);
                smallFont.drawString(backGraphics, stringTable[11].toString(), 1, screenHeight - smallFont.charHeight, anchor);
                smallFont.drawString(backGraphics, stringTable[0].toString(), screenWidth, screenHeight - smallFont.charHeight, Graphics.RIGHT);
                menuIndex = 0;
                menuCount = 1;
                break;
            }
            case 13: {
                drawGround();
                drawPanel((byte) 2, backGraphics);
                needsTextLoad = true;
                loadTextPage(30);
                redraw = false;
                for (int x = 9; x < menuCount; ++x) {
                    if (menuText[x].toString().equals("Version")) {
                        menuText[x].append(app.getAppProperty("MIDlet-Version"));
                        break;
                    }
                }
                largeFont.drawString(backGraphics, menuText[0].toString(), screenWidth >> 1, panelY + 8, textAnchor);
                smallFont.drawString(backGraphics, stringTable[0].toString(), screenWidth, screenHeight - smallFont.charHeight, Graphics.RIGHT);
                break;
            }
            default:
                break;
        }
        mode = nextMode;
        nextMode = 0;
        lastFrameTime = System.currentTimeMillis();
        drawn = true;
        redraw = true;
    }

    private static final void startNewGame() {
        loadLevel();
        loadMap();
        assignTiles();
        computeStats();
        int truck = 0;
        try {
            for (; truck < truckCount; ++truck) {
                if (trucks[truck] != null) {
                    trucks[truck].state = 0;
                }
            }
        }
        catch (Exception e) {
        }
        truckCount = 0;
        moveCount = 0;
        roundStart = now;
        for (int i = 0; i < 50; ++i) {
            incomeHistory[i] = 0;
            expenseHistory[i] = 0;
        }
        roundNumber = 0;
        incomeHistory[0] = (int) cash;
    }

    public static final void loadMap() {
        tiles = null;
        tileFlags = null;
        loader.setResourceIndex(6 + levelTier);
        loader.loadResource(0);
        mapRows = loader.data[0] & 255;
        mapCols = loader.data[1] & 255;
        offsetX = -(mapCols * 16) / 2;
        offsetY = -(mapRows * 16) / 2;
        cursorY = -offsetY / 16;
        cursorX = -offsetX / 16;
        tiles = new byte[mapRows][mapCols];
        tileFlags = new byte[mapRows][mapCols];
        for (int row = 0; row < mapRows; ++row) {
            System.arraycopy(loader.data, row * mapCols + 2, tiles[row], 0, mapCols);
        }
        loader.release();
        loader.setResourceIndex(1);
    }

    private static void assignTiles() {
        for (int y = 0; y < mapRows; ++y) {
            for (int x = 0; x < mapCols; ++x) {
                if (tiles[y][x] == 1) {
                    tiles[y][x] = (byte) (randomScaled(2) + 1);
                    continue;
                }
                switch (tiles[y][x]) {
                    case 22:
                        tileFlags[y][x] = 96;
                        break;
                    case 23:
                        tileFlags[y][x] = -96;
                        break;
                    case 24:
                        tileFlags[y][x] = -64;
                        break;
                    case 25:
                        tileFlags[y][x] = 80;
                        break;
                    case 26:
                        tileFlags[y][x] = -16;
                        break;
                    case 27:
                        tileFlags[y][x] = 48;
                        break;
                    case 28:
                        tileFlags[y][x] = -112;
                        break;
                    case 39:
                    case 40:
                    case 41:
                    case 42:
                        tileFlags[y][x] = 7;
                        break;
                    case 43:
                    case 44:
                        tileFlags[y][x] = 3;
                        break;
                    case 45:
                    case 46:
                        tileFlags[y][x] = 4;
                        break;
                    case 47:
                    case 48:
                        tileFlags[y][x] = 5;
                        break;
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                        tileFlags[y][x] = 6;
                        break;
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                        tileFlags[y][x] = 11;
                        break;
                    case 57:
                    case 58:
                    case 59:
                    case 60:
                        tileFlags[y][x] = 9;
                        break;
                    case 61:
                    case 62:
                        tileFlags[y][x] = 2;
                        break;
                    case 63:
                    case 64:
                        tileFlags[y][x] = 8;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public static final int countFlags(int i, int j) {
        int k = 0;
        if ((tileFlags[i][j] & 16) != 0) {
            ++k;
        }
        if ((tileFlags[i][j] & 64) != 0) {
            ++k;
        }
        if ((tileFlags[i][j] & 32) != 0) {
            ++k;
        }
        if ((tileFlags[i][j] & -128) != 0) {
            ++k;
        }
        return k;
    }

    public static final byte propagateFlag(int row, int col, byte dir, byte connection) {
        if ((byte) (tiles[row][col] & 0x80) != connection) {
            tiles[row][col] = (byte) (tiles[row][col] & 0x7f | connection);
            byte currentOut = rotateDirection(dir, 1);
            if (currentOut == 0) {
                currentOut = 16;
            }
            int safetyCount = 0;
            // try every exit except the one we came from; a zero direction tries all four
            for (; dir != 0 && currentOut != dir || dir == 0 && safetyCount < 4; currentOut = rotateDirection(currentOut, 1)) {
                ++safetyCount;
                int flagsCount = 2;
                int searchY = row;
                int searchX = col;
                byte currentDirection = currentOut;
                // follow the road until a junction or a dead end
                while (flagsCount == 2) {
                    switch (currentDirection) {
                        case -128: {
                            --searchX;
                            break;
                        }
                        case 16: {
                            --searchY;
                            break;
                        }
                        case 32: {
                            ++searchX;
                            break;
                        }
                        case 64: {
                            ++searchY;
                            break;
                        }
                        default:
                            break;
                    }
                    flagsCount = countFlags(searchY, searchX);
                    currentDirection = transformDirection(searchY, searchX, currentDirection);
                }
                if (flagsCount > 2) {
                    byte out = propagateFlag(searchY, searchX, rotateDirection(currentDirection, 2), connection);
                    if (searchMode && out != 0) {
                        return currentOut;
                    }
                } else if (tileFlags[searchY][searchX] == 11) {
                    byte entityIndex = findEntityAt(searchY, searchX);
                    if (entityIndex == carrierIndex) {
                        byte out = propagateFlag(searchY, searchX, rotateDirection(currentDirection, 2), connection);
                        if (searchMode && out != 0) {
                            return currentOut;
                        }
                    } else {
                        if (searchMode && entityIndex == lastPartner) {
                            return currentOut;
                        }
                        if (!searchMode) {
                            linked[entityIndex][carrierIndex] = true;
                            linked[carrierIndex][entityIndex] = true;
                            propagateFlag(searchY, searchX, rotateDirection(currentDirection, 2), connection);
                        } else if (propagateFlag(searchY, searchX, rotateDirection(currentDirection, 2), connection) != 0) {
                            return currentOut;
                        }
                    }
                }
            }
        }
        return 0;
    }

    public static final byte transformDirection(int r, int c, byte heading) {
        switch (tileFlags[r][c]) {
            case -112: {
                if (heading == 32) {
                    heading = 16;
                    break;
                }
                heading = -128;
                break;
            }
            case -96: {
                if (heading == -128) {
                    heading = -128;
                    break;
                }
                heading = 32;
                break;
            }
            case -64: {
                if (heading == 32) {
                    heading = 64;
                    break;
                }
                heading = -128;
                break;
            }
            case 48: {
                if (heading == -128) {
                    heading = 16;
                    break;
                }
                heading = 32;
                break;
            }
            case 80: {
                if (heading == 16) {
                    heading = 16;
                    break;
                }
                heading = 64;
                break;
            }
            case 96: {
                if (heading == -128) {
                    heading = 64;
                    break;
                }
                heading = 32;
                break;
            }
            default:
                break;
        }
        return heading;
    }

    private static final void drawList(Graphics graphics, int x, int y, int width, int height) {
        int lineCount = menuText.length;
        int iconId = 0;
        smallFont.clipped = true;
        for (int line = 0; line < lineCount; ++line) {
            graphics.setClip(x, y, width, height);
            int lineY = y + line * 12 + textOffset;
            if (lineY > y - 12 && lineY < y + height && menuText[line] != null) {
                // on the help screen a line holding only a number is an icon id
                if (mode == 5) {
                    try {
                        iconId = 0;
                        iconId = Integer.parseInt(menuText[line].toString());
                    } catch (Exception e) {
                    }
                }
                if (iconId == 0) {
                    String tmp = menuText[line].toString();
                    if (tmp.endsWith("#")) {
                        tmp = new StringBuffer(tmp.replace('#', ' ')).append(11).toString();
                    }
                    graphics.setClip(x, y, width, height);
                    smallFont.drawString(graphics, tmp, x + (width >> 1), lineY, textAnchor);
                    if (mode == 11 && line == 11 && blink) {
                        graphics.setColor(255, 0, 0);
                        graphics.fillRect((screenWidth - smallFont.stringWidth(tmp) >> 1) + smallFont.stringWidth(tmp.substring(0, inputPos)), lineY, smallFont.stringWidth("A"), smallFont.charHeight);
                        if (textLimit != textScroll && lineY < panelY + panelHeight - smallFont.charHeight - 8) {
                            textScroll = -textLimit;
                        }
                    }
                }
            }
            if (lineY < y - 12 && line == lineCount - 1) {
                textOffset = height / 2;
            }
            if (lineY > y + height - 12) {
                textLimit = 2;
            }
            if (line == 0 && lineY > y && textScroll < -textLimit) {
                textScroll = -textLimit;
            }
            if (mode == 5 && iconId != 0) {
                clipAdditive = true;
                switch (iconId) {
                    case 1: {
                        drawTile(graphics, 0, panelX + 16, lineY);
                        break;
                    }
                    case 2: {
                        drawTile(graphics, 2, panelX + 16, lineY);
                        break;
                    }
                    case 3: {
                        drawTile(graphics, 1, panelX + 16, lineY);
                        break;
                    }
                    case 4: {
                        drawTile(graphics, 3, panelX + 16, lineY);
                        break;
                    }
                    case 5: {
                        drawTile(graphics, 4, panelX + 16, lineY);
                        break;
                    }
                    case 6: {
                        drawTile(graphics, 5, panelX + 16, lineY);
                        break;
                    }
                    case 7: {
                        drawTile(graphics, 6, panelX + 16, lineY);
                        break;
                    }
                    case 8: {
                        drawTile(graphics, 7, panelX + 16, lineY);
                        break;
                    }
                    case 9: {
                        drawTile(graphics, 8, panelX + 16, lineY);
                        break;
                    }
                    case 10: {
                        drawTile(graphics, 9, panelX + 16, lineY);
                        break;
                    }
                    case 11: {
                        drawTile(graphics, 10, panelX + 16, lineY);
                        break;
                    }
                    case 12: {
                        drawTile(graphics, 11, panelX + 16, lineY);
                        break;
                    }
                    case 13: {
                        drawTile(graphics, 14, panelX + 16, lineY);
                        break;
                    }
                    case 14: {
                        drawTile(graphics, 12, panelX + 16, lineY);
                        break;
                    }
                    case 15: {
                        drawTile(graphics, 13, panelX + 16, lineY);
                        break;
                    }
                    case 16: {
                        drawSprite(graphics, 0, panelX + 16, lineY - 16);
                        break;
                    }
                    case 17: {
                        drawSprite(graphics, 1, panelX + 16, lineY - 16);
                        break;
                    }
                    case 18: {
                        drawSprite(graphics, 2, panelX + 16, lineY - 16);
                        break;
                    }
                    case 19: {
                        drawSprite(graphics, 3, panelX + 16, lineY - 16);
                        break;
                    }
                    case 20: {
                        drawIcon(graphics, panelX + 16, lineY, 16, 80);
                        break;
                    }
                    case 21: {
                        drawIcon(graphics, panelX + 16, lineY, 16, 96);
                        break;
                    }
                    case 22: {
                        drawIcon(graphics, panelX + 16, lineY, 16, 112);
                        break;
                    }
                    case 23: {
                        drawIcon(graphics, panelX + 16, lineY, 16, 64);
                        break;
                    }
                    case 24: {
                        drawIcon(graphics, panelX + 16, lineY, 16, 128);
                        break;
                    }
                    default:
                        break;
                }
                iconId = 0;
            }
        }
        textOffset -= textScroll + textLimit;
        smallFont.clipped = false;
    }
}
