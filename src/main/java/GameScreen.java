/*
 * Runs a game in which the player lays roads, places buildings and buys vehicles that carry cargo
 * between towns, all drawn on a Nokia full-screen canvas. The constructor starts one thread whose
 * run loop changes screens through changeScreen, sets up each screen lazily while screenInit is
 * false, polls the held key every 80 ms and repaints about every 75 ms. All state is static and
 * shared between that thread, the system's paint and key callbacks, and the helpers. On the map
 * screen (7) the loop also moves vehicles, charges costs through showCost, advances months and
 * tests the level's win or loss rule. Progress and settings go to two record stores, written by
 * saveGame and saveSettings in exactly the field order that loadGame and the constructor read
 * back.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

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
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is also the Runnable run by gameThread. Every field is static, so a second instance
 * would share and reset the same game state rather than own a separate one.
 */
final class GameScreen extends FullCanvas implements Runnable
{
    /**
     * Tool index saved when the shop (screen 15) is opened with key -6, so that leaving the shop
     * with key -7 restores the tool that was active before browsing.
     */
    private static byte           savedSelection      = 0;
    /**
     * Raw tone data for the five sounds, loaded from resource pack 0 by the constructor. The index
     * passed to playSound selects the entry.
     */
    private static byte [][]      sounds              = new byte [5][];
    /**
     * Sound object currently playing. It stays null until the first playSound, and stopSound
     * swallows the exception that a null gives.
     */
    private static Sound          currentSound        = null;
    /**
     * Owning MIDlet. It is used to put this canvas on the display, to share the paused flag, to
     * read the version property and to end the application when run finishes.
     */
    private static TruckTycoon    midlet              = null;
    public  static Thread         gameThread          = null;
    public  static Font           boldFont            = null;
    private static Font           plainFont           = null;
    private static Random         random              = null;
    /**
     * Off-screen image that menu screens paint their static background into once in changeScreen;
     * paint then copies it each frame. On the minimap screens (16 and 17) it holds the minimap
     * itself instead and is drawn at the map position.
     */
    private static Image          backBuffer          = null;
    private static Graphics       backGraphics        = null;
    /**
     * Lines of the text currently shown. Most screens fill it from a text resource through
     * loadScreen; others append live values to chosen lines before display, so index positions
     * must match the resource layout.
     */
    public  static StringBuffer [] menuLines          = null;
    private static ResourceLoader   resources           = null;
    private static Image          tileImage           = null;
    private static Image          iconImage           = null;
    private static Image          spriteImage         = null;
    /**
     * Tile id per map cell, row-major as mapTiles[row][col]. Ids 1 and 2 are free ground and
     * 22..28 are road pieces. The top bit is not part of the id: setEdge uses it as a visited
     * mark, so readers mask with 0x7f.
     */
    public  static byte [][]      mapTiles;
    /**
     * Per-cell flags. The low nibble holds a building kind (2..9, or 11 for a depot). The high
     * nibble holds road directions: 0x10 row above, 0x20 column right, 0x40 row below and 0x80
     * column left, matching the steps setEdge takes.
     */
    public  static byte [][]      mapFlags;
    /**
     * Number of towns in the level. It is set in loadLevel from the length of the level's town
     * list and bounds every units and connected loop.
     */
    private static byte           unitCount;
    /**
     * One Stats record per town, holding its map rectangle, counters of buildings and stock, and
     * its depot position. findUnitAt maps a cell to an index in this array.
     */
    public  static Stats []       units;
    /**
     * Vehicles owned by the player. The array is grown by one element each time a vehicle is
     * bought, and it is null before the first purchase in a new game.
     */
    private static Vehicle []      workers;
    /**
     * Symmetric town-to-town reachability over roads, as connected[a][b]. It is cleared and
     * rebuilt by setEdge floods from every depot, and route editing and the level 2 goal read it.
     */
    private static boolean [][]   connected           = null;
    /**
     * Set while the canvas is hidden and cleared when it is shown again, unless the game is
     * exiting.
     */
    private static boolean        paused              = false;
    /**
     * False while a screen change is pending or running. paint then draws only the loading
     * message, so half-built screens are never shown.
     */
    private static boolean        ready               = false;
    public  static boolean        exiting             = false;
    public  static boolean        soundOn             = true;
    public  static boolean        backlight           = false;
    private static int            anchor              = Graphics.TOP | Graphics.LEFT;
    private static int            textAnchor          = Graphics.TOP | Graphics.HCENTER;
    /**
     * Raw key code and game action of the key currently held. They are written by the key
     * callbacks and read and cleared by the game thread's input handlers.
     */
    private static int            lastKey             = 0;
    private static int            gameAction          = 0;
    private static int            screenWidth         = 0;
    private static int            screenHeight        = 0;
    /**
     * Screen being shown and driven: 3 menu, 7 map, 15 shop, 16 and 17 minimaps, 18 message box,
     * 19 to 22 vehicle panels, 24 stats, among others. Writing it directly switches overlays
     * without freeing or reloading images.
     */
    public  static byte           currentScreen       = 0;
    /**
     * Screen requested through a full change. A non-zero value makes run call changeScreen, which
     * frees images, loads the new screen and then resets this field to 0.
     */
    private static byte           nextScreen          = 0;
    /**
     * Screen to go to when a message box (18) is dismissed or when a splash screen's autoTimeout
     * runs out.
     */
    private static byte           pendingScreen       = 0;
    /**
     * Cursor index on the current menu or panel. Its meaning depends on the screen: a menu item, a
     * level, a route stop, a model or a stats page.
     */
    private static byte           selection           = 0;
    /**
     * Number of lines or items on the current screen. loadScreen sets it to the line count, and
     * the menu and panel code use it as the selection bound.
     */
    private static byte           itemCount           = 4;
    /**
     * Time at the start of the current loop pass. It is shared as the single clock for flashes,
     * pay reports and saving the elapsed game time.
     */
    public  static long           now                 = 0;
    /**
     * Time of the last handled input. The loop acts on a held key only when more than 80 ms have
     * passed since then, which gives key repeat.
     */
    private static long           lastInput           = 0;
    /**
     * screenStart is when the current screen appeared. autoTimeout, when above zero, is the delay
     * after which run moves on to pendingScreen without input, as on the splash screens.
     */
    private static long           screenStart         = 0;
    private static long           autoTimeout         = 0;
    /**
     * Time of the last repaint. Code sets it to now - 84 to force a repaint on the next pass,
     * since 84 is more than the 74 ms threshold.
     */
    private static long           lastRepaint         = 0;
    public  static int            mapCols             = 0;
    public  static int            mapRows             = 0;
    public  static byte           levelIndex          = 0;
    public  static byte           levelTier           = 0;
    /**
     * Pixel offset of the map inside the screen. It is zero or negative: offsetX -512 means map
     * column 32 is at the left edge.
     */
    public  static int            offsetX             = 0;
    public  static int            offsetY             = 0;
    /**
     * Number of 16-pixel cells needed to cover the screen, rounded up, which bounds the tiles
     * drawMap and drawBackground draw.
     */
    private static int            viewRows            = 0;
    private static int            viewCols            = 0;
    /**
     * Score worked out in changeScreen for screen 11, then compared against highScores when the
     * name is confirmed.
     */
    public  static int            score               = 0;
    /**
     * Makes sure the "out of money" message box opens only once each time money falls to zero or
     * below. It is cleared again once money is positive.
     */
    private static boolean        bankrupt            = false;
    private static int            listY               = 0;
    private static int            textY               = 0;
    /**
     * frameCounter drives the scrolling stop ticker on screen 20 (0..30 per step). animFrame is
     * the route stop the ticker is showing.
     */
    private static int            frameCounter        = 0;
    private static int            animFrame           = 0;
    /**
     * Flipped on every paint, so arrows and cursors drawn only when it is true flash at half the
     * repaint rate.
     */
    private static boolean        blink               = false;
    /**
     * Shop strip state in pixels. shopScrollX is zero or negative and shifts the icon strip left.
     * shopCursorX is the cursor's position inside the visible part. Together they give
     * selectedTool = (-shopScrollX + shopCursorX) / 16.
     */
    private static int            shopScrollX         = 0;
    private static int            shopCursorX         = 0;
    /**
     * Map cell under the build cursor. It is drawn at cursorCol * 16 + offsetX, and most build
     * actions read or write the cells at and right of or below it.
     */
    private static int            cursorRow           = 0;
    private static int            cursorCol           = 0;
    /**
     * Active tool. It indexes buildCosts, screenNames and toolDescriptions, and it chooses what
     * canPlace checks and what FIRE does on the map.
     */
    private static byte           selectedTool        = 0;
    /**
     * Tool names and tool descriptions, loaded once from text resources 0 and 1 the first time a
     * game starts, and kept across games.
     */
    private static StringBuffer [] screenNames        = null;
    private static StringBuffer [] toolDescriptions   = null;
    /**
     * Price of each tool as shown to the player, by tool index. The internal money value is
     * lowered by cost / 50, so the road price 100 takes 2 from money.
     */
    private static final int [] buildCosts =
    {
        0, 0, 0, 0,
        50, 1000, 100, 0,
        1500, 1000, 800, 1000,
        2000, 4000, 4000
    };
    /**
     * Cursor cell before the last move. Road dragging joins this cell to the new cursor cell.
     */
    private static int            prevRow;
    private static int            prevCol;
    /**
     * True between the two FIRE presses of the road tool. While set, cursor moves lay road, and
     * the vehicle and month simulation is held.
     */
    private static boolean        dragging            = false;
    /**
     * Scrolling state for drawList. listScroll is a key-driven speed on the help screen, clamped
     * to -16..16. listOffset is the pixel shift of the first line and is lowered every paint by
     * listScroll + scrollPad.
     */
    private static int            listScroll          = 0;
    private static int            listOffset          = 0;
    private static byte           selectedUnit        = 0;
    /**
     * False until the current screen's per-screen setup in run has happened. paint shows only a
     * title until it is true, and handlers set it false to ask for setup again.
     */
    private static boolean        screenInit          = false;
    /**
     * Game speed factor. Vehicle steps wait 10 * speed ms per part and a month lasts speed * 15000
     * ms, so a smaller value runs faster; the shop shows it as 12 - speed.
     */
    private static byte           speed               = 10;
    private static byte           workerCount         = 0;
    private static byte           selectedWorker      = 0;
    /**
     * Set by the menu's first item so that the next entry to screen 7 restores the saved game
     * instead of starting the chosen level.
     */
    private static boolean        loadSaved           = false;
    /**
     * Result of canPlace for the cursor cell and the active tool. It is rechecked after every map
     * key, and build actions do nothing when it is false.
     */
    private static boolean        canAct              = true;
    /**
     * Twenty slots of floating cost labels. A slot shows its value at its map position for 2 s
     * after flashTime and is then marked free in paint so showCost can reuse it.
     */
    private static long []        flashTime           = null;
    private static int  []        flashValue          = null;
    private static int  []        flashX              = null;
    private static int  []        flashY              = null;
    private static boolean []     flashActive         = null;
    /**
     * Toggled for each new flash so that labels added in a row alternate between two heights and
     * do not cover each other.
     */
    private static boolean        flashAlt            = false;
    /**
     * Per-month series for the stats graph, 50 slots with index 49 reused for later months.
     * moneyHistory holds money at each month end plus profits booked during the month;
     * profitHistory holds spending from showCost.
     */
    private static int  []        moneyHistory        = null;
    private static int  []        profitHistory       = null;
    /**
     * Settings for setEdge. With searchMode false, a flood from dragUnit's depot marks every town
     * it reaches as connected. With it true, the flood returns the first direction that leads to
     * targetUnit.
     */
    public  static boolean        searchMode          = false;
    public  static byte           dragUnit            = 0;
    public  static byte           targetUnit          = -1;
    /**
     * Cargo kind being picked on screen 21, from -1 (none) to 4. It is assigned to the vehicle's
     * ordered trailer slot on FIRE.
     */
    public  static byte           upgradeChoice       = 0;
    /**
     * Player money in internal units. Displays multiply it by 50, and costs are divided by 50
     * before being taken off.
     */
    public  static long           money               = 500;
    /**
     * Time of the last delivery. The map paints the delivery report for 2 s after it.
     */
    private static long           lastPayTime         = 0;
    /**
     * Months passed in the current level, and the month count at which the level is lost.
     */
    private static byte           month               = 0;
    private static byte           monthLimit          = 0;
    /**
     * Counter raised once for each road cell laid. It is shown on the stats page, tested by level
     * 5's goal and added to the score.
     */
    private static int            trips               = 0;
    /**
     * Cursor footprint set by canPlace: 1 single cell, 2 two cells wide, 4 two by two. paint sizes
     * the cursor frame from it, and the value 9 draws as one cell.
     */
    private static int            buildSpan           = 1;
    /**
     * Won levels as bits: bit levelIndex + 1 is set on a win. It gates locked levels, marks won
     * levels on the level screen and is stored in the settings record.
     */
    private static short          unlockedBits        = 0;
    /**
     * Start of the current month. Loading a game sets it back by the saved elapsed time, so a
     * month in progress resumes where it stopped.
     */
    private static long           startTime           = 0;
    /**
     * Five-entry high-score table, best first. The default scores here are replaced by those in
     * the settings record when one exists.
     */
    private static StringBuffer [] highNames          = null;
    private static int  []        highScores =
    {
        10001, 8840, 5600, 3680, 2200
    };
    /**
     * Name entry state for screen 11: the character under the cursor, the cursor position (0..5),
     * how many presses of the same digit key have cycled letters, and the last confirmed name,
     * which is reused as the default next time.
     */
    private static char           inputChar           = '\0';
    private static byte           nameCursor          = 0;
    private static byte           charIndex           = 0;
    private static String         playerName          = null;
    /**
     * True when no saved game can be resumed. The menu then skips its first item, and a finished
     * level sets it so the deleted save is not offered.
     */
    private static boolean        noSave              = false;
    /**
     * When set, the draw helpers intersect with the current clip instead of replacing it. drawList
     * sets it so pictures in the help text stay inside the list box.
     */
    private static boolean        clipMode            = false;
    /**
     * Extra upward drift added each paint by drawList, set to 2 once any line reaches below the
     * box, so long text scrolls by itself.
     */
    private static int            scrollPad           = 0;
    /**
     * Title of the level shown on screen 10, read in changeScreen from the level text pack.
     */
    private static String         titleText           = null;
    /**
     * One-shot request that the next loadScreen word-wraps the text to 110 pixels instead of
     * splitting it at line ends; loadScreen clears it again.
     */
    private static boolean        wantLargeList       = false;
    private static StringBuffer [] strings            = null;

    /**
     * Sets up fonts, the random source and the view size, restores settings and high scores, finds
     * out whether a saved game exists, loads sounds and the string table, and finally starts the
     * game thread on the splash screen (6).
     */
    public GameScreen( TruckTycoon tycoon )
    {
        exiting = false;
        midlet = tycoon;
        boldFont = Font.getFont(
                Font.FACE_SYSTEM,
                Font.STYLE_BOLD,
                Font.SIZE_SMALL );
        plainFont = Font.getFont(
                Font.FACE_SYSTEM,
                Font.STYLE_PLAIN,
                Font.SIZE_SMALL );
        random = new Random();
        random.setSeed( System.currentTimeMillis() );
        resources = new ResourceLoader();
        screenWidth = getWidth();
        screenHeight = getHeight();
        // The view is rounded up so a part cell at the edge is drawn too: a 130-pixel-wide screen
        // gives 8 cells, and the check below raises that to 9.
        viewCols = screenWidth / 16;
        viewRows = screenHeight / 16;
        if ( viewRows * 16 < screenHeight )
        {
            viewRows++;
        }
        if ( viewCols * 16 < screenWidth )
        {
            viewCols++;
        }
        // First screen is the splash screen. The thread's first pass runs changeScreen because
        // nextScreen is non-zero.
        nextScreen = 6;
        ready = false;
        highNames = new StringBuffer [5];
        try
        {
            RecordStore recordStore;
            RecordEnumeration enumeration;
            // The settings record is read in the order saveSettings writes it: a short of unlocked
            // bits, sound flag, backlight flag, then five UTF name and int score pairs. Any read
            // failure keeps the defaults, since the catch block is empty.
            recordStore = RecordStore.openRecordStore( "TT_S", true );
            enumeration = recordStore.enumerateRecords( null, null, false );
            if ( enumeration.hasNextElement() )
            {
                DataInputStream inputStream;
                inputStream = new DataInputStream(
                    new ByteArrayInputStream(
                    recordStore.getRecord( enumeration.nextRecordId() ) ) );
                unlockedBits = inputStream.readShort();
                soundOn = inputStream.readBoolean();
                backlight = inputStream.readBoolean();
                for ( int i = 0; i < 5; i++ )
                {
                    highNames[i] = new StringBuffer( inputStream.readUTF() );
                    highScores[i] = inputStream.readInt();
                }
                inputStream.close();
            }
            else
            {
                // With no settings record yet, the default high-score names come from text
                // resource 29.
                TextParser table = new TextParser();
                table.loadText( 29 );
                highNames = table.splitLines();
            }
            enumeration.destroy();
            recordStore.closeRecordStore();
        } catch ( Exception e )
        {
        }
        try
        {
            RecordStore recordStore;
            // The game record is opened without creating it, so its absence throws and sets
            // noSave; the first menu item is then hidden.
            recordStore = RecordStore.openRecordStore( "TT_Da", false );
            recordStore.closeRecordStore();
        } catch ( Exception e )
        {
            noSave = true;
        }
        // Sound data sits in resource pack 0, items 0..4. Any failure to load one turns sound off
        // for the whole session.
        ResourceLoader.setResourceIndex( 0 );
        for ( int i = 0; i < 5; i++ )
        {
            try
            {
                ResourceLoader.loadResource( i );
                sounds[i] = ResourceLoader.data;
                ResourceLoader.release();
            } catch ( Exception e )
            {
                soundOn = false;
            }
        }
        // Text 34 is loaded through loadScreen and its lines are kept as the permanent strings
        // table before menuLines is reused by other screens.
        loadScreen( 34 );
        strings = menuLines;
        // The thread is started last, after every field that run and paint read has been set.
        gameThread = new Thread( this );
        gameThread.start();
    }

    /**
     * Stops whatever sound is playing. Exceptions are swallowed, including the one from a null
     * currentSound before any sound has played.
     */
    private static final void stopSound()
    {
        try
        {
            currentSound.stop();
        } catch ( Exception e )
        {
        }
    }

    /**
     * Puts this canvas back on the display and paints it at once. Painting is skipped while the
     * MIDlet reports itself paused, and a hidden canvas passes its paused state on to the MIDlet
     * first.
     */
    public final void refresh()
    {
        Display.getDisplay( midlet ).setCurrent( this );
        if ( midlet.paused )
        {
            return;
        }
        if ( paused )
        {
            midlet.paused = true;
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Runs when the canvas is hidden. During a game it queues screen 3, so the next pass of the
     * loop goes through changeScreen and saves the game.
     */
    protected final void hideNotify()
    {
        paused = true;
        if ( currentScreen == 7 )
        {
            nextScreen = 3;
            ready = false;
        }
        try
        {
            gameThread.wait();
        } catch ( Exception e )
        {
        }
    }

    /**
     * Runs when the canvas is shown again and clears the pause flag, unless the application is
     * shutting down.
     */
    protected final void showNotify()
    {
        if ( ! exiting )
        {
            paused = false;
        }
        try
        {
            gameThread.notify();
        } catch ( Exception e )
        {
        }
    }

    /**
     * Keeps only the latest key and its game action. The game thread polls them, so a held key
     * keeps acting until keyReleased clears both.
     */
    protected final void keyPressed( int key )
    {
        lastKey = key;
        gameAction = getGameAction( key );
    }

    protected final void keyReleased( int key )
    {
        lastKey = 0;
        gameAction = 0;
    }

    /**
     * Draws one 16x16 cell of spriteImage, a sheet eight cells wide. For t = 12 the column is 12 %
     * 8 = 4 and the row 12 / 8 = 1, so the sheet is drawn shifted by (-64, -16) under a 16x16
     * clip.
     */
    private static final void drawTile(
            Graphics graphics,
            int t,
            int x,
            int y )
    {
        if ( clipMode )
        {
            graphics.clipRect( x, y, 16, 16 );
        }
        else
        {
            graphics.setClip( x, y, 16, 16 );
        }
        graphics.drawImage( spriteImage,
            x - ( ( t % 8 ) * 16 ),
            y - ( ( t / 8 ) * 16 ),
            anchor );
    }

    /**
     * Draws a 32x24 picture from iconImage. Frames are stacked downward from source y 64 at source
     * x 32, so t = 2 takes the frame at source y 64 + 48 = 112.
     */
    private static final void drawBuilding(
            Graphics graphics,
            int t,
            int x,
            int y )
    {
        if ( clipMode )
        {
            graphics.clipRect( x, y, 32, 24 );
        }
        else
        {
            graphics.setClip( x, y, 32, 24 );
        }
        graphics.drawImage( iconImage,
            x - 32,
            y - 64 - t * 24,
            anchor );
    }

    /**
     * Draws the 16x16 cell of iconImage whose top-left is at (sx, sy) at screen position (x, y),
     * using the clip to cut it out.
     */
    private static final void drawIcon(
            Graphics graphics,
            int x,
            int y,
            int sx,
            int sy )
    {
        if ( clipMode )
        {
            graphics.clipRect( x, y, 16, 16 );
        }
        else
        {
            graphics.setClip( x, y, 16, 16 );
        }
        graphics.drawImage(
            iconImage,
            x - sx,
            y - sy,
            anchor );
    }

    /**
     * Draws menuLines centred in a box, 12 pixels per line, shifted by listOffset, and then
     * scrolls the list for the next paint. On the help screen (5), a line holding only a number
     * draws a picture instead of text.
     */
    private static final void drawList(
            Graphics graphics,
            int x,
            int y,
            int width,
            int height )
    {
        int count = menuLines.length;
        int n = 0;
        for ( int u = 0; u < count; u++ )
        {
            // The clip is reset for every line because the picture helpers below replace or narrow
            // it.
            graphics.setClip( x, y, width, height );
            // Top of line u. With listOffset 0 the first line starts at the box top, and the
            // offset moves all lines up as it falls.
            int t = y + ( u * 12 ) + listOffset;
            // Only lines at least partly inside the box are drawn; lines left null by the text
            // parser are skipped.
            if ( ( t > y - 12 ) && ( t < y + height ) && ( menuLines[u] != null ) )
            {
                if ( currentScreen == 5 )
                {
                    try
                    {
                        // n is cleared before parsing so that a text line, whose parse throws, is
                        // drawn as text and not as the previous picture.
                        n = 0;
                        n = Integer.parseInt( menuLines[u].toString() );
                    } catch ( Exception e )
                    {
                    }
                }
                if ( n == 0 )
                {
                    graphics.drawString(
                        menuLines[u].toString(),
                        x + width / 2,
                        t,
                        textAnchor );
                }
            }
            // Once the last line has scrolled above the box top, the list restarts from half the
            // box height.
            if ( ( t < y - 12 ) && ( u == count - 1 ) )
            {
                listOffset = ( height / 2 );
            }
            // Any line reaching the bottom edge turns on the automatic drift of 2 pixels per
            // paint.
            if ( t > y + height - 11 )
            {
                scrollPad = 2;
            }
            // While the first line is still below the box top, upward scrolling is limited to
            // cancelling the drift, so the text cannot be pushed down past its start.
            if ( ( u == 0 ) && ( t > y ) && ( listScroll < -scrollPad ) )
            {
                listScroll = -scrollPad;
            }
            // numbered lines of the help text stand for map pictures
            if ( ( currentScreen == 5 ) && ( n != 0 ) )
            {
                // Pictures intersect with the list clip set above, so a picture half scrolled out
                // is cut at the box edge.
                clipMode = true;
                switch( n )
                {
                    case 1:
                        drawTile( graphics, 0, 16, t );
                        break;
                    case 2:
                        drawTile( graphics, 2, 16, t );
                        break;
                    case 3:
                        drawTile( graphics, 1, 16, t );
                        break;
                    case 4:
                        drawTile( graphics, 3, 16, t );
                        break;
                    case 5:
                        drawTile( graphics, 4, 16, t );
                        break;
                    case 6:
                        drawTile( graphics, 5, 16, t );
                        break;
                    case 7:
                        drawTile( graphics, 6, 16, t );
                        break;
                    case 8:
                        drawTile( graphics, 7, 16, t );
                        break;
                    case 9:
                        drawTile( graphics, 8, 16, t );
                        break;
                    case 10:
                        drawTile( graphics, 9, 16, t );
                        break;
                    case 11:
                        drawTile( graphics, 10, 16, t );
                        break;
                    case 12:
                        drawTile( graphics, 11, 16, t );
                        break;
                    case 13:
                        drawTile( graphics, 14, 16, t );
                        break;
                    case 14:
                        drawTile( graphics, 12, 16, t );
                        break;
                    case 15:
                        drawTile( graphics, 13, 16, t );
                        break;
                    case 16:
                        drawBuilding( graphics, 0, 16, t - 16 );
                        break;
                    case 17:
                        drawBuilding( graphics, 1, 16, t - 16 );
                        break;
                    case 18:
                        drawBuilding( graphics, 2, 16, t - 16 );
                        break;
                    case 19:
                        drawBuilding( graphics, 3, 16, t - 16 );
                        break;
                    case 20:
                        drawIcon( graphics, 16, t,  16, 80 );
                        break;
                    case 21:
                        drawIcon( graphics, 16, t,  16, 96 );
                        break;
                    case 22:
                        drawIcon( graphics, 16, t,  16, 112 );
                        break;
                    case 23:
                        drawIcon( graphics, 16, t,  16, 64 );
                        break;
                    case 24:
                        drawIcon( graphics, 16, t,  16, 128 );
                        break;
                    default:
                        break;
                }
            }
        }
        // The scroll is applied after drawing. With listScroll 0 and scrollPad 2 the text rises 2
        // pixels per paint, about 27 pixels per second at the loop's repaint rate.
        listOffset -= ( listScroll + scrollPad );
    }

    /**
     * Paints the current screen. A loading message covers everything until ready; a title alone
     * shows until screenInit; after that the saved background is copied and the screen's own layer
     * is drawn over it.
     */
    protected final void paint( Graphics graphics )
    {
        if ( boldFont != null )
        {
            graphics.setFont( boldFont );
        }
        if ( ! ready )
        {
            graphics.setColor( 0, 0, 0 );
            // The fill goes 16 pixels below the screen height, covering any row under the reported
            // canvas height.
            graphics.fillRect( 0, 0, screenWidth, screenHeight + 16 );
            graphics.setColor( 255, 255, 255 );
            graphics.drawString(
                strings[1].toString(),
                screenWidth / 2,
                ( screenHeight / 2 ) - 10,
                textAnchor );
            graphics.drawString(
                strings[2].toString(),
                screenWidth / 2,
                ( screenHeight / 2 ) + 5,
                textAnchor );
            return;
        }
        // The screen's setup in run has not happened yet, so only its title is drawn. The shop
        // (15) draws nothing here and keeps the previous frame.
        if ( ! screenInit )
        {
            if ( currentScreen != 15 )
            {
                drawOutlinedText(
                    graphics,
                    strings[1].toString(),
                    ( screenWidth -
                    boldFont.stringWidth( strings[1].toString() ) ) / 2,
                    screenHeight / 2 - 10 );
            }
            return;
        }
        // The minimap screens keep their map image in backBuffer, so it is not drawn full-screen
        // for them.
        if ( ( backBuffer != null ) && ( currentScreen != 16 ) && ( currentScreen != 17 ) )
        {
            graphics.setClip( 0, 0, screenWidth, screenHeight );
            graphics.drawImage( backBuffer, 0, 0, anchor );
        }
        // Flips on each paint, so elements drawn only when blink is set flash on and off.
        blink = ! blink;
        switch ( currentScreen )
        {
            case 3:
                drawOutlinedText(
                    graphics,
                    strings[7].toString(),
                    ( screenWidth - boldFont.stringWidth( strings[7].toString() ) ) / 2,
                    8 );
                graphics.setColor( 255, 255, 255 );
                // When no saved game exists, item 0 is skipped so the menu starts at item 1.
                for ( int i = noSave ? 1 : 0; i < itemCount; i++ )
                {
                    graphics.drawString(
                        menuLines[i].toString(),
                        36,
                        27 + i * 14,
                        anchor );
                }
                graphics.setColor( 255, 0, 0 );
                // The selection marker is cut from iconImage into a 16x16 box beside item
                // selection, 14 pixels per item.
                graphics.setClip( 16, 23 + selection * 14, 16, 16 );
                graphics.drawImage( iconImage, -32, 23 - 48 + selection * 14, anchor );
                return;
            case 4:
                graphics.drawString(
                    strings[0].toString(),
                    screenWidth - boldFont.stringWidth( strings[0].toString() ),
                    screenHeight - boldFont.getHeight(),
                    anchor );
                drawOutlinedText(
                    graphics,
                    strings[3].toString(),
                    ( screenWidth - boldFont.stringWidth( strings[3].toString() ) ) / 2,
                    11 );
                graphics.setColor( 255, 255, 255 );
                graphics.drawString(
                    strings[0].toString(),
                    screenWidth - boldFont.stringWidth( strings[0].toString() ),
                    screenHeight - boldFont.getHeight(),
                    anchor );
                // The first score line is red and the others white; the lines were built from
                // highNames and highScores in changeScreen.
                for ( int i = 0; i < menuLines.length; i++ )
                {
                    if ( i == 0 )
                    {
                        graphics.setColor( 255, 0, 0 );
                    }
                    else
                    {
                        graphics.setColor( 255, 255, 255 );
                    }
                    graphics.drawString(
                        menuLines[i].toString(),
                        screenWidth / 2,
                        30 + i * 12,
                        textAnchor );
                }
                return;
            case 5:
                drawOutlinedText(
                    graphics,
                    strings[39].toString(),
                    ( screenWidth - boldFont.stringWidth(
                    strings[39].toString() ) ) / 2,
                    11 );
                graphics.setColor( 255, 255, 255 );
                graphics.drawString(
                    strings[0].toString(),
                    screenWidth - boldFont.stringWidth( strings[0].toString() ),
                    screenHeight - boldFont.getHeight(),
                    anchor );
                drawList( graphics, 12, 34, screenWidth - 24, screenHeight - 64 );
                return;
            case 7:
            {
                drawMap( graphics );
                graphics.setClip( 0, 0, screenWidth, screenHeight );
                graphics.setColor( 255, 255, 255 );
                graphics.drawString(
                    strings[14].toString(),
                    1,
                    screenHeight - boldFont.getHeight(),
                    anchor );
                graphics.drawString(
                    strings[15].toString(),
                    screenWidth - boldFont.stringWidth(
                    strings[15].toString() ),
                    screenHeight - boldFont.getHeight(),
                    anchor );
                // Town names are drawn only when their map position falls inside the view, which
                // spans from -offsetX to -offsetX + screenWidth horizontally.
                for ( int i = unitCount - 1; i > -1; i-- )
                {
                    Stats town = units[i];
                    if ( ( town.labelX + boldFont.stringWidth( town.name ) > -offsetX )
                        && ( town.labelX < -offsetX + screenWidth )
                        && ( town.labelY > -offsetY )
                        && ( town.labelY < -offsetY + screenHeight ) )
                    {
                        drawOutlinedText(
                                 graphics,
                                 town.name,
                                 town.labelX + offsetX,
                                 town.labelY + offsetY );
                    }
                }
                for ( int i = 0; i < workerCount; i++ )
                {
                    Vehicle driver = workers[i];
                    graphics.setColor( 255, 255, 255 );
                    int sx = 0;
                    // Each vehicle model has its own sprite row. New vehicles hold model -1 until
                    // their first load and are drawn with row 0.
                    int sy = ( driver.model < 0 ? 0 : driver.model ) * 16;
                    // The heading picks the sprite column. The four values are the same direction
                    // codes that setEdge steps with: -128 column left, 16 row above, 32 column
                    // right, 64 row below.
                    switch ( driver.heading )
                    {
                        case -128:
                            sx = 16;
                            break;
                        case 16:
                            sx = 0;
                            break;
                        case 32:
                            sx = 48;
                            break;
                        case 64:
                            sx = 32;
                            break;
                        default:
                            break;
                    }
                    drawIcon( graphics,
                        driver.posX + offsetX,
                        driver.posY + offsetY,
                        sx,
                        sy );
                    // A trailer is drawn only when it carries a cargo kind (0..4). Its picture row
                    // is kind * 16 + 64, and the column depends only on whether its heading is
                    // horizontal or vertical.
                    if ( driver.trailerGoods1 > -1 )
                    {
                        int cargoY = driver.trailerGoods1 * 16 + 64;
                        switch ( driver.trailer1Heading )
                        {
                            case -128:
                            case 32:
                                sx = 16;
                                break;
                            case 16:
                            case 64:
                                sx = 0;
                                break;
                            default:
                                break;
                        }
                        drawIcon( graphics,
                            driver.trailer1X + offsetX,
                            driver.trailer1Y + offsetY,
                            sx,
                            cargoY );
                        if ( driver.trailerGoods2 > -1 )
                        {
                            int cargo2Y = driver.trailerGoods2 * 16 + 64;
                            switch ( driver.trailer2Heading )
                            {
                                case -128:
                                case 32:
                                    sx = 16;
                                    break;
                                case 16:
                                case 64:
                                    sx = 0;
                                    break;
                                default:
                                    break;
                            }
                            drawIcon( graphics,
                                driver.trailer2X + offsetX,
                                driver.trailer2Y + offsetY,
                                sx,
                                cargo2Y );
                        }
                    }
                }
                // The cursor frame covers buildSpan: two cells wide for spans 2 and 4, and two
                // cells high for span 4.
                int cx = cursorCol * 16 + offsetX;
                int cy = cursorRow * 16 + offsetY;
                drawPanel( graphics, cx, cy,
                    16 * ( ( buildSpan == 2 ) || ( buildSpan == 4 ) ? 2 : 1 ),
                    16 * ( buildSpan == 4 ? 2 : 1 ), 4 );
                drawBuilding( graphics, selectedTool, cx, cy );
                // With the road tool the frame is green while a road drag is active and red
                // otherwise; every other tool draws it white.
                if ( selectedTool != 6 )
                {
                    graphics.setColor( 255, 255, 255 );
                }
                else if ( dragging )
                {
                    graphics.setColor( 0, 255, 0 );
                }
                else
                {
                    graphics.setColor( 255, 0, 0 );
                }
                graphics.setClip( cx, cy,
                    16 * ( ( buildSpan == 2 ) || ( buildSpan == 4 ) ? 2 : 1 ) + 1,
                    16 * ( buildSpan == 4 ? 2 : 1 ) + 1 );
                graphics.drawRect( cx, cy,
                    16 * ( ( buildSpan == 2 ) || ( buildSpan == 4 ) ? 2 : 1 ),
                    16 * ( buildSpan == 4 ? 2 : 1 ) );
                // A red cross marks a cell where the active tool cannot be used, except during a
                // drag, where it would cover the road being laid.
                if ( ( ! canAct ) && ( ! dragging ) )
                {
                    graphics.setColor( 255, 0, 0 );
                    graphics.drawLine( cx, cy, cx + 16, cy + 16 );
                    graphics.drawLine( cx, cy + 16, cx + 16, cy );
                }
                graphics.setFont( plainFont );
                // Cost labels live for 2 seconds. Expired slots are marked free here, which is
                // where showCost looks for space.
                for ( int i = 0; i < 20; i++ )
                {
                    if ( now - flashTime[i] < 2000 )
                    {
                        graphics.setColor( 255, 255, 0 );
                        graphics.setClip(
                            flashX[i] + offsetX,
                            flashY[i] + offsetY,
                            boldFont.stringWidth( String.valueOf( flashValue[i] ) ),
                            boldFont.getHeight() );
                        graphics.drawString(
                            String.valueOf( flashValue[i] ),
                            flashX[i] + offsetX,
                            flashY[i] + offsetY,
                            anchor );
                    }
                    else
                    {
                        flashActive[i] = false;
                    }
                }
                int centerX = screenWidth / 2;
                // For 2 seconds after a delivery the map shows the delivery report built in run
                // instead of the status bar; strings 50..58 already hold the town and the amounts.
                if ( now - lastPayTime < 2000 )
                {
                    // delivery report of the last unloaded truck
                    listY = 14;
                    drawTile( graphics, 12, 2, listY );
                    listY += 16;
                    drawTile( graphics, 10, 2, listY );
                    listY += 16;
                    drawTile( graphics, 11, 2, listY );
                    listY += 16;
                    drawTile( graphics, 9, 2, listY );
                    listY += 16;
                    drawTile( graphics, 5, 2, listY );
                    listY += 16;
                    drawTile( graphics, 15, 2, listY );
                    graphics.setFont( plainFont );
                    listY = 30;
                    textY = 0;
                    graphics.setClip( screenWidth - 35, 16, 35, 9 );
                    graphics.drawImage( spriteImage,
                        ( screenWidth - 35 ) - 61,
                        -16,
                        anchor );
                    graphics.setClip( screenWidth - 35, 36, 35, 9 );
                    graphics.drawImage( spriteImage,
                        ( screenWidth - 35 ) - 61,
                        -5,
                        anchor );
                    graphics.setClip( 0, 0, 60, 128 );
                    drawOutlinedText(
                        graphics,
                        strings[50].toString(),
                        2,
                        2 );
                    graphics.setColor( 255, 255, 255 );
                    for ( int i = 1; i < itemCount; i++ )
                    {
                        textY = ( ( i - 1 ) * 16 + 16 );
                        graphics.drawString(
                            strings[50 + i].toString(),
                            20,
                            textY,
                            anchor );
                    }
                    graphics.setClip( screenWidth - 35, 16, 35, 48 );
                    graphics.drawString(
                        strings[57].toString(),
                        screenWidth - 35,
                        24,
                        anchor );
                    graphics.drawString(
                        strings[58].toString(),
                        screenWidth - 35,
                        45,
                        anchor );
                    return;
                }
                // The status bar shows only while no key is held, so it does not hide the map
                // during scrolling.
                if ( ( gameAction == 0 ) && ( lastKey == 0 ) )
                {
                    int x = centerX - 48 + 3;
                    graphics.setColor( 255, 0, 0 );
                    // The red bar shrinks as months pass: with monthLimit 25 and month 5 it is 90
                    // - 450 / 25 = 72 pixels wide.
                    graphics.setClip( x, 19, 90 - ( ( month * 90 ) / monthLimit ), 1 );
                    graphics.drawRect( x, 19, 90 - ( ( month * 90 ) / monthLimit ), 1 );
                    graphics.setColor( 255, 255, 255 );
                    drawPanel( graphics, centerX - 48, 0, 96, 18, 0 );
                    drawPanel( graphics, centerX - 48 + 2, 2, 92, 14, 1 );
                    // Money is shown multiplied by 50, the display unit used everywhere for
                    // prices.
                    graphics.drawString(
                        (new StringBuffer( strings[16].toString() )).append( month ).append( "    $" ).append( money * 50 ).toString(),
                        centerX - 48 + 8,
                        4,
                        anchor );
                    return;
                }
                break;
            }
            case 10:
            {
                drawOutlinedText(
                    graphics,
                    titleText,
                    ( screenWidth - boldFont.stringWidth(
                    titleText ) ) / 2 - 4,
                    11 );
                graphics.setColor( 255, 255, 255 );
                // Levels are numbered from 1 on screen while selection counts from 0.
                String s = (new StringBuffer(
                    strings[4].toString() )).append( " " ).append( selection + 1 ).toString();
                graphics.drawString(
                    s,
                    ( screenWidth - boldFont.stringWidth( s ) ) / 2,
                    screenHeight - 36,
                    anchor );
                graphics.drawString(
                    strings[5].toString(),
                    1,
                    screenHeight - boldFont.getHeight(),
                    anchor );
                graphics.drawString(
                    strings[6].toString(),
                    screenWidth - boldFont.stringWidth( strings[6].toString() ),
                    screenHeight - boldFont.getHeight(),
                    anchor );
                if ( blink )
                {
                    graphics.setColor( 255, 0, 0 );
                    graphics.drawString(
                        "<",
                        14,
                        screenHeight - 36,
                        anchor );
                    graphics.drawString(
                        ">",
                        screenWidth - 21,
                        screenHeight - 36,
                        anchor );
                    graphics.setColor( 255, 255, 255 );
                }
                graphics.setColor( 200, 200, 200 );
                drawList(
                    graphics,
                    10,
                    29,
                    screenWidth - 20,
                    screenHeight - 72 );
                return;
            }
            case 11:
            {
                graphics.setColor( 255, 255, 255 );
                graphics.drawString(
                    strings[5].toString(),
                    0,
                    screenHeight - 11,
                    anchor );
                int h = 10 + itemCount * 10;
                int tw = boldFont.stringWidth( menuLines[0].toString() );
                graphics.setColor( 255, 255, 255 );
                if ( menuLines[0] != null )
                {
                    graphics.drawString(
                        menuLines[0].toString(),
                        ( screenWidth - tw ) / 2,
                        ( screenHeight - h ) / 2 + 6,
                        anchor );
                }
                for ( int i = 1; i < itemCount; i++ )
                {
                    tw = boldFont.stringWidth( menuLines[i].toString() );
                    // Lines after the seventh are placed one slot higher, using i - 1 in the
                    // position.
                    int lineY = ( i > 7 ? i - 1 : i ) * 11 + ( screenHeight - h ) / 2;
                    if ( menuLines[i] != null )
                    {
                        graphics.drawString(
                            menuLines[i].toString(),
                            ( screenWidth - tw ) / 2,
                            lineY,
                            anchor );
                    }
                }
                if ( blink )
                {
                    String s = menuLines[11].toString();
                    graphics.setColor( 255, 0, 0 );
                    graphics.drawChar( inputChar,
                            ( screenWidth -
                            boldFont.stringWidth( s ) ) / 2 +
                            boldFont.stringWidth( s.substring( 0, nameCursor ) ),
                            110 + ( screenHeight - h ) / 2,
                            anchor );
                    return;
                }
                break;
            }
            case 12:
            {
                drawOutlinedText(
                    graphics,
                    strings[8].toString(),
                    ( screenWidth - boldFont.stringWidth( strings[8].toString() ) ) / 2,
                    11 );
                graphics.setColor( 255, 255, 255 );
                int heightZ = 32;
                graphics.drawString(
                    strings[9].toString(),
                    16,
                    heightZ,
                    anchor );
                graphics.drawString(
                    strings[11].toString(),
                    0,
                    screenHeight - boldFont.getHeight(),
                    anchor );
                graphics.drawString(
                    strings[0].toString(),
                    screenWidth - boldFont.stringWidth( strings[0].toString() ),
                    screenHeight - boldFont.getHeight(),
                    anchor );
                graphics.setColor( 255, 0, 0 );
                // Shows the current sound state; strings 12 and 13 are its two labels.
                if ( soundOn )
                {
                    graphics.drawString(
                        strings[12].toString(),
                        screenWidth - 34,
                        heightZ,
                        anchor );
                }
                else
                {
                    graphics.drawString(
                        strings[13].toString(),
                        screenWidth - 34,
                        heightZ,
                        anchor );
                }
                graphics.setColor( 0, 0, 0 );
                return;
            }
            case 13:
                drawOutlinedText(
                    graphics,
                    menuLines[0].toString(),
                    ( screenWidth - boldFont.stringWidth(
                    menuLines[0].toString() ) ) / 2,
                    11 );
                graphics.setColor( 255, 255, 255 );
                graphics.drawString(
                    strings[0].toString(),
                    screenWidth - boldFont.stringWidth( strings[0].toString() ),
                    screenHeight - boldFont.getHeight(),
                    anchor );
                drawList( graphics, 12, 28, screenWidth - 24, screenHeight - 52 );
                return;
            case 15:
            {
                drawMap( graphics );
                // firstTile and tileCount describe the 2x2 or 2x1 preview of the chosen building,
                // picked by the switch further down; -1 means none.
                int firstTile = -1;
                int tileCount = -1;
                int xx = ( screenWidth - 110 ) / 2;
                int yy = ( screenHeight - 88 ) / 2;
                drawPanel( graphics, screenWidth / 2 - 48, 0, 96, 18, 0 );
                drawPanel( graphics, screenWidth / 2 - 48 + 2, 2, 92, 14, 1 );
                drawPanel( graphics, xx, yy, 110, 88, 0 );
                graphics.setColor( 0, 0, 0 );
                graphics.fillRect( xx + 40, yy + 23, 65, 40 );
                graphics.setColor( 255, 255, 255 );
                graphics.drawRect( xx + 40, yy + 23, 65, 40 );
                graphics.drawLine( xx, yy + 20, xx + 110, yy + 20 );
                drawPanel( graphics, xx + 22, yy + 3, 84, 15, 2 );
                drawPanel( graphics, xx + 4, yy + 70, 96, 15, 1 );
                drawBuilding( graphics,
                    selectedTool,
                    ( ( screenWidth - 110 ) / 2 ) + 2,
                    ( screenHeight - 88 ) / 2 + 2 );
                // ew is the right soft-key label width plus 2, used to place that label at the
                // screen's right edge.
                int ew = boldFont.stringWidth( strings[0].toString() ) + 2;
                // spacerWidth is the width left for the tool strip after the soft-key label and a
                // margin. shopX centres the whole 16-pixel icons in it: with spacerWidth 92, shopX
                // = (6 + 92 - 80) / 2 = 9.
                int spacerWidth = ( screenWidth -
                    boldFont.stringWidth( strings[0].toString() ) ) - 6;
                int shopX = ( 6 + spacerWidth -
                    ( ( spacerWidth / 16 ) * 16 ) ) / 2;
                graphics.setClip( shopX, screenHeight - 16,
                    ( spacerWidth / 16 ) * 16, 16 );
                // The icon strip is the top row of spriteImage, eight tools per 128-pixel row.
                // Later rows are drawn 128 pixels further right and 16 pixels higher, so tool k
                // always sits at strip position k * 16.
                graphics.drawImage( spriteImage,
                    shopX + shopScrollX,
                    screenHeight - 16,
                    anchor );
                int secondRow = shopScrollX + 128;
                if ( ( secondRow > shopX - 128 ) && ( secondRow < shopX + spacerWidth ) )
                {
                    graphics.drawImage( spriteImage,
                        shopX + secondRow,
                        screenHeight - 32,
                        anchor );
                }
                int thirdRow = secondRow + 128;
                if ( ( thirdRow > shopX - 128 ) && ( thirdRow < shopX + spacerWidth ) )
                {
                    graphics.drawImage( spriteImage,
                        shopX + thirdRow,
                        screenHeight - 48,
                        anchor );
                }
                graphics.setClip( 0, 0, screenWidth, screenHeight );
                graphics.setColor( 255, 255, 255 );
                graphics.setFont( plainFont );
                graphics.drawString(
                        (new StringBuffer(
                        strings[16].toString() ) ).append( month ).append( "    $" ).append( money * 50 ).toString(),
                        screenWidth / 2 - 48 + 8,
                        4,
                        anchor );
                graphics.setFont( boldFont );
                graphics.drawString(
                    screenNames[ selectedTool ].toString(),
                    screenWidth / 2 + 8,
                    ( ( screenHeight - 88 ) / 2 + 4 ),
                    textAnchor );
                // Tools with cost 0 (inspect, the stats and map pages, speed) show no price.
                if ( buildCosts[selectedTool] != 0 )
                {
                    graphics.drawString(
                        (new StringBuffer( strings[17].toString() )).append( buildCosts[selectedTool] ).toString(),
                        screenWidth / 2,
                        ( ( screenHeight - 88 ) / 2 + 76 ),
                        textAnchor );
                }
                ew -= 2;
                graphics.drawString(
                    strings[0].toString(),
                    screenWidth - ew,
                    screenHeight - boldFont.getHeight(),
                    anchor );
                graphics.setColor( 255, 255, 0 );
                graphics.setClip( 0, screenHeight - 16, 10, 10 );
                if ( blink ) { graphics.drawString( "<", 0, screenHeight - 16, anchor ); }
                graphics.setClip( spacerWidth + 4, screenHeight - 16, 10, 10 );
                if ( blink ) { graphics.drawString( ">", spacerWidth + 4, screenHeight - 16, anchor ); }
                graphics.setColor( 0, 0, 0 );
                // The strip cursor is a box with a red bar above it at shopCursorX within the
                // visible strip.
                graphics.setClip( shopCursorX + shopX, screenHeight - 16 - 2, 17, 20 );
                graphics.drawRect( shopCursorX + shopX, screenHeight - 16, 16, 16 );
                graphics.setColor( 255, 0, 0 );
                graphics.fillRect( shopCursorX + shopX, screenHeight - 16 - 2, 16, 2 );
                graphics.setFont( plainFont );
                graphics.setColor( 255, 255, 255 );
                // menuLines here is the tool description wrapped in run's setup for screen 15.
                drawList( graphics, xx + 44, yy + 30, 57, 30 );
                int ix = ( ( screenWidth - 110 ) / 2 ) + 4;
                int iy = screenHeight / 2 - 16;
                graphics.setFont( boldFont );
                switch ( selectedTool )
                {
                    case 3:
                        graphics.setClip( ix, iy, 32, 32 );
                        graphics.setColor( 255, 255, 255 );
                        graphics.setFont(
                            Font.getFont(
                            Font.FACE_SYSTEM,
                            Font.STYLE_BOLD,
                            Font.SIZE_LARGE ) );
                        // Speed is shown as 12 - speed, so the slowest value 11 shows 1 and the
                        // fastest value 1 shows 11.
                        graphics.drawString( String.valueOf( 12 - speed ), ( screenWidth - 114 ) / 2 + 24, screenHeight / 2 - 16, textAnchor );
                        graphics.setFont( boldFont );
                        break;
                    case 5:
                        firstTile = 53;     tileCount = 4;
                        break;
                    case 6:
                        firstTile = 22;     tileCount = 4;
                        break;
                    case 7:
                        drawBuilding( graphics, 3, ix, iy + 4 );
                        break;
                    case 8:
                        firstTile = 57;     tileCount = 4;
                        break;
                    case 9:
                        firstTile = 61;     tileCount = 2;
                        break;
                    case 10:
                        firstTile = 43;     tileCount = 2;
                        break;
                    case 11:
                        firstTile = 45;     tileCount = 2;
                        break;
                    case 12:
                        firstTile = 47;     tileCount = 2;
                        break;
                    case 13:
                        firstTile = 49;     tileCount = 4;
                        break;
                    case 14:
                        firstTile = 39;     tileCount = 4;
                        break;
                    default:
                        break;
                }
                // Draws the preview tiles as a 2x2 block: i = 0 top-left, 1 top-right, 2
                // bottom-left, 3 bottom-right. Tile ids count from 1, so id 53 is sheet cell 52:
                // row 6, column 4.
                for ( int i = 0; i < tileCount; i++ )
                {
                    int n = firstTile + i;
                    int x = ( ( screenWidth - 110 ) / 2 ) + 4 + ( ( i != 0 ) && ( i != 2 ) ? 16 : 0 );
                    int y = ( screenHeight / 2 ) + ( i > 1 ? 0 : -16 );
                    graphics.setClip( x, y, 16, 16 );
                    n = n - 1;
                    int tileRow = n / 8;
                    int tileCol = n - ( tileRow * 8 );
                    graphics.drawImage(
                        tileImage,
                        x - tileCol * 16,
                        y - ( tileRow * 16 ),
                        anchor );
                }
                return;
            }
            case 16:
            case 17:
            {
                // Maps 100 columns wide or more are halved, one pixel per two cells, so the
                // minimap fits the screen.
                int sc = mapCols < 100 ? 1 : 2;
                int x = ( screenWidth - ( mapCols / sc ) ) / 2;
                drawMap( graphics );
                drawPanel( graphics, x - 6, 0, mapCols / sc + 12, mapCols / sc + 40, 0 );
                graphics.drawImage( backBuffer, x, 16, anchor );
                drawPanel( graphics, x, 2, mapCols / sc, 14, 2 );
                if ( currentScreen == 17 )
                {
                    drawPanel( graphics, x, mapCols / sc + 19, mapCols / sc, 14, 1 );
                }
                graphics.setClip( 0, 0, screenWidth, screenHeight );
                graphics.setColor( 255, 255, 255 );
                graphics.drawString(
                    currentScreen == 16 ? strings[18].toString() : strings[19].toString(),
                    screenWidth / 2,
                    4,
                    textAnchor );
                graphics.drawString(
                    strings[0].toString(),
                    screenWidth - boldFont.stringWidth( strings[0].toString() ),
                    screenHeight - boldFont.getHeight(),
                    anchor );
                graphics.setColor( 255, 0, 0 );
                // A red square marks the cursor cell's position on the minimap.
                graphics.fillRect( x + cursorCol / sc, 16 + cursorRow / sc, 4, 4 );
                if ( currentScreen == 17 )
                {
                    graphics.setColor( 255, 140, 30 );
                    // Route lines join each stop's depot to the next, wrapping from the last stop
                    // back to the first, and only for pairs the road flood found connected.
                    if ( workers[selectedWorker].route.length > 1 )
                    {
                        for ( int i = 0; i < workers[selectedWorker].route.length; i++ )
                        {
                            int rr = i + 1;
                            if ( rr == workers[selectedWorker].route.length )
                            {
                                rr = 0;
                            }
                            byte rType1 = workers[selectedWorker].route[i];
                            byte rType2 = workers[selectedWorker].route[rr];
                            if ( connected[rType1][rType2] )
                            {
                                graphics.drawLine( x + units[rType1].depotCol / sc,
                                    16 + units[rType1].depotRow / sc,
                                    x + units[rType2].depotCol / sc,
                                    16 + units[rType2].depotRow / sc );
                            }
                        }
                    }
                    graphics.setColor( 255, 255, 255 );
                    // The depot of the town being picked blinks on the route minimap.
                    if ( blink && units[selectedUnit].hasDepot )
                    {
                        graphics.fillRect( x + units[selectedUnit].depotCol / sc,
                            16 + units[selectedUnit].depotRow / sc, 3, 3 );
                    }
                    graphics.setColor( 255, 255, 255 );
                    graphics.drawString( units[selectedUnit].name,
                        screenWidth / 2,
                        16 + mapCols / sc + 6,
                        textAnchor );
                    graphics.setColor( 255, 0, 0 );
                    graphics.setClip( 0, 0, screenWidth, screenHeight );
                    if ( blink ) { graphics.drawString( "<", x - 5, 16 + mapCols / sc + 8, anchor ); }
                    if ( blink )
                    {
                        graphics.drawString( ">", x + mapCols / sc + 1, 16 + mapCols / sc + 8, anchor );
                        return;
                    }
                    break;
                }
                graphics.setColor( 255, 255, 255 );
                // On the plain minimap the town under the cursor is named. The label is moved left
                // when it would run past the right edge.
                String s = units[findUnitAt( cursorRow, cursorCol )].name;
                int nameX = x + cursorCol / sc;
                graphics.drawString( s,
                    ( nameX + boldFont.stringWidth( s ) < screenWidth ?
                    nameX : screenWidth - boldFont.stringWidth( s ) - 10 ),
                    16 + cursorRow / sc + 8,
                    anchor );
                return;
            }
            case 18:
            case 23:
            {
                drawMap( graphics );
                // The box grows 12 pixels per line but never beyond screenHeight - 16.
                int wh = 12 + itemCount * 12;
                wh = wh < ( screenHeight - 16 ) ? wh : ( screenHeight - 16 );
                int xf = ( screenWidth - 114 ) / 2;
                int wy = ( screenHeight - wh ) / 2;
                drawPanel( graphics,
                    xf,
                    wy,
                    114,
                    wh,
                    0 );
                drawPanel( graphics,
                    xf + 4,
                    wy + 4,
                    106,
                    15,
                    2 );
                int tw = boldFont.stringWidth( menuLines[0].toString() );
                graphics.setClip( 0, 0, screenWidth, screenHeight );
                graphics.setColor( 255, 255, 255 );
                if ( menuLines[0] != null )
                {
                    graphics.drawString( menuLines[0].toString(),
                        ( screenWidth - tw ) / 2,
                        ( screenHeight - wh ) / 2 + 6, anchor );
                }
                // Plain message boxes show a single dismiss hint. The breakdown box (23) shows a
                // left and a right soft-key label instead, matching its pay or skip keys.
                if ( currentScreen != 23 )
                {
                    graphics.drawString(
                        strings[59].toString(),
                        screenWidth / 2,
                        screenHeight - boldFont.getHeight(),
                        textAnchor );
                }
                else
                {
                    graphics.drawString(
                        strings[38].toString(),
                        1,
                        screenHeight - boldFont.getHeight(),
                        anchor );
                    graphics.drawString(
                        strings[6].toString(),
                        screenWidth - boldFont.stringWidth( strings[6].toString() ),
                        screenHeight - boldFont.getHeight(),
                        anchor );
                }
                graphics.setColor( 255, 255, 255 );
                drawList( graphics, ( screenWidth - 114 ) / 2,
                    ( screenHeight - wh ) / 2 + 24, 114, wh - 26 );
                return;
            }
            case 19:
            {
                drawMap( graphics );
                int by = ( screenHeight - 108 ) / 2;
                int bx = ( screenWidth - 118 ) / 2;
                drawPanel( graphics, bx, by, 118, 108, 0 );
                drawPanel( graphics, bx + 8, by + 7, 48, 15, 2 );
                drawPanel( graphics, bx + 8, by + 27, 102, 68, 1 );
                graphics.setClip( 0, 0, screenWidth, screenHeight );
                graphics.setColor( 255, 255, 255 );
                graphics.drawString(
                    strings[20].toString(),
                    bx + 12,
                    by + 10,
                    anchor );
                graphics.drawString(
                    strings[0].toString(),
                    screenWidth - boldFont.stringWidth( strings[0].toString() ),
                    screenHeight - boldFont.getHeight(),
                    anchor );
                graphics.drawString(
                    strings[21].toString(),
                    2,
                    screenHeight - boldFont.getHeight(),
                    anchor );
                // Stops are listed top to bottom, 12 pixels apart, and the red frame marks the
                // stop at selection.
                for ( int i = workers[selectedWorker].route.length - 1; i > -1; i-- )
                {
                    graphics.drawString( units[ workers[selectedWorker].route[i] ].name,
                        bx + 14, by + i * 12 + 34, anchor );
                }
                graphics.drawString(
                    strings[22].toString(),
                    screenWidth / 2,
                    by + 98,
                    textAnchor );
                if ( blink )
                {
                    graphics.setColor( 255, 0, 0 );
                    graphics.drawRect( bx + 9, by + selection * 12 + 33, 98, 12 );
                    return;
                }
                break;
            }
            case 20:
            {
                drawMap( graphics );
                int bx = ( screenWidth - 100 ) / 2;
                int by = ( screenHeight - 126 ) / 2;
                drawPanel( graphics, bx, by, 100, 42, 0 );
                drawPanel( graphics, bx, by + 43, 100, 42, 0 );
                drawPanel( graphics, bx, by + 86, 100, 40, 0 );
                drawPanel( graphics, bx + 46, by + 4, 50, 14, 2 );
                drawPanel( graphics, bx + 46, by + 47, 50, 14, 2 );
                drawPanel( graphics, bx + 46, by + 90, 50, 14, 2 );
                drawPanel( graphics, bx + 4, by + 20, 92, 20, 1 );
                drawPanel( graphics, bx + 4, by + 63, 92, 20, 1 );
                drawPanel( graphics, bx + 4, by + 106, 92, 18, 1 );
                graphics.setClip( bx + 4, by + 3, 26, 8 );
                graphics.drawImage( spriteImage, bx - 32, by + 3 - 32, anchor );
                graphics.setClip( bx + 4, by + 46, 26, 8 );
                graphics.drawImage( spriteImage, bx - 32, by + 46 - 32, anchor );
                graphics.setClip( bx + 4, by + 89, 26, 8 );
                graphics.drawImage( spriteImage, bx - 32, by + 89 - 32, anchor );
                graphics.setClip( 0, 0, screenWidth, screenHeight );
                graphics.setColor( 255, 255, 255 );
                graphics.drawString(
                    strings[0].toString(),
                    screenWidth - boldFont.stringWidth( strings[0].toString() ),
                    screenHeight - boldFont.getHeight(),
                    anchor );
                graphics.drawString(
                    strings[23].toString(),
                    1,
                    screenHeight - boldFont.getHeight(),
                    anchor );
                graphics.drawString(
                    strings[34].toString(),
                    bx + 54,
                    by + 5,
                    anchor );
                graphics.drawString(
                    strings[35].toString(),
                    bx + 54,
                    by + 48,
                    anchor );
                graphics.drawString(
                    strings[36].toString(),
                    bx + 54,
                    by + 91,
                    anchor );
                // A counter from 0 to 30 raises the ticker line one pixel per paint; when it
                // wraps, the ticker moves to the next stop of the route, back to 0 after the last.
                if ( frameCounter < 30 )
                {
                    frameCounter++;
                }
                else
                {
                    frameCounter = 0;
                    if ( animFrame < workers[selectedWorker].route.length - 1 )
                    {
                        animFrame++;
                    }
                    else
                    {
                        animFrame = 0;
                    }
                }
                // Highlights one of the three option boxes, 43 pixels apart, by cutting a
                // different sprite frame into its label area.
                graphics.setClip( bx + 4, by + 3 + selection * 43, 26, 8 );
                graphics.drawImage( spriteImage, bx - 32, by + 3 + selection * 43 - 40, anchor );
                drawBuilding( graphics, workers[selectedWorker].orderedModel,
                    screenWidth / 2 - 12, by + 16 );
                // Model 0 carries no trailers, so it shows a fixed text instead of cargo icons.
                if ( workers[selectedWorker].orderedModel != 0 )
                {
                    if ( workers[selectedWorker].orderedGoods1 > -1 )
                    {
                        drawIcon( graphics, bx + 10, by + 66, 16, workers[selectedWorker].orderedGoods1 * 16 + 64 );
                        // A trailer count is drawn grey when the ordered cargo differs from what
                        // is loaded, which means the change is still waiting for the next load.
                        if ( workers[selectedWorker].orderedGoods1 != workers[selectedWorker].trailerGoods1 )
                        {
                            graphics.setColor( 125, 125, 125 );
                        }
                        else
                        {
                            graphics.setColor( 255, 255, 255 );
                        }
                        graphics.setClip( bx + 28, by + 66, 32, 16 );
                        graphics.drawString( new StringBuffer( "(" ).append( workers[selectedWorker].trailerLoad1 ).append( ")" ).toString(),
                            bx + 28, by + 66, anchor );
                    }
                    if ( workers[selectedWorker].orderedGoods2 > -1 )
                    {
                        drawIcon( graphics, bx + 58, by + 66, 16, workers[selectedWorker].orderedGoods2 * 16 + 64 );
                        if ( workers[selectedWorker].orderedGoods2 != workers[selectedWorker].trailerGoods2 )
                        {
                            graphics.setColor( 125, 125, 125 );
                        }
                        else
                        {
                            graphics.setColor( 255, 255, 255 );
                        }
                        graphics.setClip( bx + 76, by + 66, 32, 16 );
                        graphics.drawString( new StringBuffer( "(" ).append( workers[selectedWorker].trailerLoad2 ).append( ")" ).toString(),
                            bx + 76, by + 66, anchor );
                    }
                }
                else
                {
                    graphics.setColor( 255, 255, 255 );
                    graphics.setClip( bx + 12, by + 66, 100, 15 );
                    graphics.drawString( strings[37].toString(), bx + 12, by + 66, anchor );
                }
                graphics.setColor( 230, 230, 230 );
                graphics.setClip( bx + 10, by + 107, 106, 18 );
                graphics.drawString( new StringBuffer().append( animFrame ).append( ". " )
                    .append( units[workers[selectedWorker].route[animFrame]].name ).toString(),
                    screenWidth / 2,
                    by + 126 - frameCounter, textAnchor );
                return;
            }
            case 21:
            {
                drawMap( graphics );
                int bx = ( screenWidth - 118 ) / 2;
                drawPanel( graphics, bx, 0, 118, 60, 0 );
                drawPanel( graphics, bx + 8, 7, 48, 15, 2 );
                drawPanel( graphics, bx + 64, 7, 48, 15, 2 );
                drawPanel( graphics, bx + 8, 24, 48, 30, 1 );
                drawPanel( graphics, bx + 64, 24, 48, 30, 1 );
                drawPanel( graphics, bx, 60, 118, 60, 0 );
                drawPanel( graphics, bx + 8, 67, 48, 15, 2 );
                drawPanel( graphics, bx + 64, 67, 48, 15, 2 );
                drawPanel( graphics, bx + 8, 84, 48, 30, 1 );
                drawPanel( graphics, bx + 64, 84, 48, 30, 1 );
                graphics.setClip( 0, 0, screenWidth, screenHeight );
                graphics.setColor( 255, 255, 255 );
                graphics.drawString(
                    strings[0].toString(),
                    screenWidth - boldFont.stringWidth( strings[0].toString() ),
                    screenHeight - boldFont.getHeight(),
                    anchor );
                graphics.drawString(
                    strings[23].toString(),
                    1,
                    screenHeight - boldFont.getHeight(),
                    anchor );
                String wt;
                // Cargo kinds 0..4 map to strings 26..30. Any other value, including -1 for an
                // empty slot, shows string 31 for the first slot and 32 for the second.
                switch ( workers[selectedWorker].orderedGoods1 )
                {
                    case 0:
                        wt = strings[26].toString();
                        break;
                    case 1:
                        wt = strings[27].toString();
                        break;
                    case 2:
                        wt = strings[28].toString();
                        break;
                    case 3:
                        wt = strings[29].toString();
                        break;
                    case 4:
                        wt = strings[30].toString();
                        break;
                    default:
                        wt = strings[31].toString();
                        break;
                }
                graphics.drawString( wt, bx + 10, 10, anchor );
                switch ( workers[selectedWorker].orderedGoods2 )
                {
                    case 0:
                        wt = strings[26].toString();
                        break;
                    case 1:
                        wt = strings[27].toString();
                        break;
                    case 2:
                        wt = strings[28].toString();
                        break;
                    case 3:
                        wt = strings[29].toString();
                        break;
                    case 4:
                        wt = strings[30].toString();
                        break;
                    default:
                        wt = strings[32].toString();
                        break;
                }
                graphics.drawString( wt, bx + 10, 70, anchor );
                // The fixed price shown matches the 500 charged per changed trailer when the
                // vehicle next loads.
                graphics.drawString( "$500", bx + 74, 10, anchor );
                graphics.drawString( "$500", bx + 74, 70, anchor );
                if ( blink )
                {
                    graphics.setColor( 255, 0, 0 );
                    graphics.drawRect( bx - 1, selection * 60 - 1, 120, 60 );
                    graphics.drawString( "<", bx + 58, 32 + selection * 60, anchor );
                    graphics.drawString( ">", bx + 112, 32 + selection * 60, anchor );
                    graphics.setColor( 255, 255, 255 );
                }
                if ( workers[selectedWorker].orderedGoods1 > -1 )
                {
                    drawIcon( graphics, bx + 24, 32, 16, workers[selectedWorker].orderedGoods1 * 16 + 64 );
                }
                else
                {
                    graphics.setClip( bx + 20, 34, boldFont.stringWidth( strings[33].toString() ), 16 );
                    graphics.drawString( strings[33].toString(), bx + 20, 34, anchor );
                }
                if ( workers[selectedWorker].orderedGoods2 > -1 )
                {
                    drawIcon( graphics, bx + 24, 92, 16, workers[selectedWorker].orderedGoods2 * 16 + 64 );
                }
                else
                {
                    graphics.setClip( bx + 20, 94, boldFont.stringWidth( strings[33].toString() ), 16 );
                    graphics.drawString( strings[33].toString(), bx + 20, 94, anchor );
                }
                // The cargo being chosen is previewed next to the selected slot; -1 shows nothing.
                if ( upgradeChoice > -1 )
                {
                    drawIcon( graphics, bx + 78, ( selection != 0 ? 92 : 32 ), 16, upgradeChoice * 16 + 64 );
                    return;
                }
                break;
            }
            case 22:
            {
                drawMap( graphics );
                int vy = ( screenHeight - 81 ) / 2;
                int bx = ( screenWidth - 118 ) / 2;
                drawPanel( graphics, bx, vy, 118, 81, 0 );
                drawPanel( graphics, bx + 8, vy + 7, 48, 15, 2 );
                drawPanel( graphics, bx + 64, vy + 7, 48, 15, 2 );
                drawPanel( graphics, bx + 8, vy + 24, 48, 30, 1 );
                drawPanel( graphics, bx + 64, vy + 24, 48, 30, 1 );
                drawPanel( graphics, bx + 34, vy + 58, 78, 15, 1 );
                graphics.setClip( 0, 0, screenWidth, screenHeight );
                graphics.setColor( 255, 255, 255 );
                graphics.drawString(
                    strings[0].toString(),
                    screenWidth - boldFont.stringWidth( strings[0].toString() ),
                    screenHeight - boldFont.getHeight(),
                    anchor );
                graphics.drawString(
                    strings[23].toString(),
                    1,
                    screenHeight - boldFont.getHeight(),
                    anchor );
                graphics.drawString(
                    strings[24].toString(),
                    bx + 18,
                    vy + 10,
                    anchor );
                int upgradeCost = 0;
                int upgradeAmount = 0;
                // Price and capacity shown for each model index 0..3, which the selection cycles
                // through.
                switch ( selection )
                {
                    case 0:
                        upgradeCost = 1200; upgradeAmount = 80;
                        break;
                    case 1:
                        upgradeCost = 1000; upgradeAmount = 40;
                        break;
                    case 2:
                        upgradeCost = 1500; upgradeAmount = 80;
                        break;
                    case 3:
                        upgradeCost = 2000; upgradeAmount = 160;
                        break;
                    default:
                        break;
                }
                graphics.drawString( new StringBuffer( "$" ).append( upgradeCost ).toString(), bx + 70,
                    vy + 10, anchor );
                graphics.drawString( (new StringBuffer( strings[25].toString() )).append( upgradeAmount ).toString(),
                    bx + 38, vy + 60, anchor );
                if ( blink )
                {
                    graphics.setColor( 255, 0, 0 );
                    graphics.drawString( "<", bx + 58, vy + 30, anchor );
                    graphics.drawString( ">", bx + 112, vy + 30, anchor );
                }
                // The model under selection is drawn on the right and the vehicle's ordered model
                // on the left for comparison.
                drawBuilding( graphics, selection, bx + 72, vy + 28 );
                drawBuilding( graphics, workers[selectedWorker].orderedModel, bx + 16, vy + 28 );
                return;
            }
            case 24:
            {
                graphics.setColor( 255, 255, 255 );
                graphics.drawString(
                    strings[0].toString(),
                    screenWidth - boldFont.stringWidth( strings[0].toString() ),
                    screenHeight - boldFont.getHeight(),
                    anchor );
                int bx = ( screenWidth - 114 ) / 2;
                int by = ( screenHeight - 98 ) / 2;
                drawPanel( graphics, bx, by, 114, 98, 0 );
                drawPanel( graphics, bx + 4, by + 4, 106, 15, 2 );
                drawPanel( graphics, bx + 4, by + 24, 106, 71, 1 );
                graphics.setClip( 0, 0, screenWidth, screenHeight );
                if ( menuLines[selection] != null )
                {
                    graphics.drawString( menuLines[selection].toString(),
                        ( screenWidth - boldFont.stringWidth( menuLines[selection].toString() ) ) / 2, by + 6,
                        anchor );
                }
                if ( blink )
                {
                    graphics.setColor( 255, 0, 0 );
                    graphics.drawString( "<", bx + 8, by + 6, anchor );
                    graphics.drawString( ">", bx + 114 - 13, by + 6, anchor );
                    graphics.setColor( 255, 255, 255 );
                }
                // Page 0 is the level goal, page 1 the money graph and page 2 the vehicle and road
                // counters filled in during setup.
                switch ( selection )
                {
                    case 0:
                        graphics.setFont( plainFont );
                        if ( menuLines[5 + levelIndex * 5] != null )
                        {
                            graphics.drawString( menuLines[5 + levelIndex * 5].toString(), screenWidth / 2, by + 28, textAnchor );
                        }
                        if ( menuLines[6 + levelIndex * 5] != null )
                        {
                            graphics.drawString( menuLines[6 + levelIndex * 5].toString(), screenWidth / 2, by + 40, textAnchor );
                        }
                        if ( menuLines[7 + levelIndex * 5] != null )
                        {
                            graphics.drawString( menuLines[7 + levelIndex * 5].toString(), screenWidth / 2, by + 52, textAnchor );
                        }
                        if ( menuLines[8 + levelIndex * 5] != null )
                        {
                            graphics.drawString( menuLines[8 + levelIndex * 5].toString(), screenWidth / 2, by + 64, textAnchor );
                        }
                        if ( menuLines[9 + levelIndex * 5] != null )
                        {
                            graphics.drawString( menuLines[9 + levelIndex * 5].toString(), screenWidth / 2, by + 76, textAnchor );
                        }
                        break;
                    case 1:
                    {
                        // money (green) and spending (red) per month
                        int baseY = by + 98 - 10;
                        graphics.setColor( 125, 125, 125 );
                        graphics.drawLine( bx + 8, by + 98 - 10, bx + 8, by + 98 - 90 );
                        graphics.drawLine( bx + 8, baseY, bx + 100, baseY );
                        graphics.drawLine( bx + 8, baseY - 40, bx + 100, baseY - 40 );
                        // Each month moves the graph 2 pixels right, with values divided by 16;
                        // months past 49 reuse the last slot. Money is drawn on the lower baseline
                        // and spending 40 pixels above it.
                        for ( int i = 1; i <= ( month < 49 ? month : 49 ); i++ )
                        {
                            int x = bx + 6 + i * 2;
                            graphics.setColor( 0, 255, 0 );
                            graphics.drawLine( x, baseY - moneyHistory[i - 1] / 16, x + 2, baseY - moneyHistory[i] / 16 );
                            graphics.setColor( 255, 0, 0 );
                            graphics.drawLine( x, baseY - 40 - profitHistory[i - 1] / 16, x + 2, baseY - 40 - profitHistory[i] / 16 );
                        }
                        graphics.setColor( 125, 125, 125 );
                        graphics.drawString( strings[40].toString(),
                            bx + 114 - boldFont.stringWidth( strings[40].toString() ) - 20, by + 70, anchor );
                        graphics.drawString( strings[41].toString(),
                            bx + 114 - boldFont.stringWidth( strings[41].toString() ) - 20, by + 40, anchor );
                        return;
                    }
                    case 2:
                        graphics.setFont( plainFont );
                        graphics.drawString( menuLines[50].toString(), screenWidth / 2, by + 28, textAnchor );
                        graphics.drawString( menuLines[51].toString(), screenWidth / 2, by + 40, textAnchor );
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

    /**
     * Draws a box of width x height at (x, y). Style 0 is a light raised panel with a dark shadow,
     * 1 a black inset, 2 an inset with dark lines every second row, 3 a title bar tiled from
     * iconImage with a shadow, and 4 an outline with grey lines.
     */
    private static final void drawPanel( Graphics graphics, int x, int y, int width, int height, int style )
    {
        // The clip includes the 2-pixel shadow that styles 0 and 3 draw outside the box.
        graphics.setClip( x, y, width + 3, height + 3 );
        if ( style == 0 || style == 3 )
        {
            graphics.setColor( 0, 0, 0 );
            graphics.drawLine( x + width + 2, y + 1, x + width + 2, y + height + 1 );
            graphics.drawLine( x + 1, y + height + 2, x + width + 2, y + height + 2 );
        }
        if ( style == 3 )
        {
            graphics.drawLine( x, y + height + 1, x + width + 2, y + height + 1 );
            x++;
            y++;
            // Style 3 tiles 8-pixel slices of a bar image across the middle and puts 4-pixel end
            // caps at each side.
            for ( int tx = x + 4; tx < x + width - 8; tx += 8 )
            {
                graphics.setClip( tx, y, 8, 16 );
                graphics.drawImage( iconImage, tx - 4, y - 144, anchor );
            }
            graphics.setClip( x, y, 4, 16 );
            graphics.drawImage( iconImage, x, y - 144, anchor );
            graphics.setClip( x + width - 4, y, 4, 16 );
            graphics.drawImage( iconImage, x + width - 4 - 12, y - 144, anchor );
        }
        else if ( style == 4 )
        {
            graphics.drawRect( x, y, width, height );
        }
        else
        {
            if ( style != 0 )
            {
                graphics.setColor( 0, 0, 0 );
            }
            else
            {
                graphics.setColor( 109, 118, 143 );
            }
            graphics.fillRect( x, y, width, height );
            if ( style != 0 )
            {
                graphics.setColor( 49, 49, 49 );
            }
            else
            {
                graphics.setColor( 255, 255, 255 );
            }
            graphics.drawLine( x, y, x, y + height );
            graphics.drawLine( x, y, x + width, y );
            if ( style != 0 )
            {
                graphics.setColor( 208, 208, 208 );
            }
            else
            {
                graphics.setColor( 205, 202, 202 );
            }
            graphics.drawLine( x + width, y + ( style != 0 ? 1 : 0 ), x + width, y + height );
            graphics.drawLine( x + ( style != 0 ? 1 : 0 ), y + height, x + width, y + height );
        }
        if ( style == 2 || style == 4 )
        {
            graphics.setColor( 49, 49, 49 );
            if ( style == 4 )
            {
                graphics.setColor( 125, 125, 125 );
            }
            // Every second row inside the box gets a line, giving the striped look of styles 2 and
            // 4.
            for ( int ly = y + 1; ly < y + height; ly += 2 )
            {
                graphics.drawLine( x + 1, ly, x + width - 2, ly );
            }
        }
    }

    /**
     * Sets the month limit, starting money and map tier for levelIndex, then builds the towns from
     * resources: names from pack 5 item id * 2, and the label position and rectangle from item id
     * * 2 + 1. It must run before loadMap, since loadMap reads levelTier.
     */
    private static final void loadLevel()
    {
        units = null;
        ResourceLoader.setResourceIndex( 4 );
        // Per level: months allowed, starting money in internal units, and which map (tier) is
        // used. Levels 0 and 5, 1 and 6, 2 and 7, and 3 and 4 share maps.
        switch ( levelIndex )
        {
            case 0:
                monthLimit = 25;
                money = 500;
                levelTier = 0;
                break;
            case 1:
                monthLimit = 50;
                money = 500;
                levelTier = 1;
                break;
            case 2:
                monthLimit = 20;
                money = 300;
                levelTier = 2;
                break;
            case 3:
                monthLimit = 20;
                money = 500;
                levelTier = 3;
                break;
            case 4:
                monthLimit = 25;
                money = 200;
                levelTier = 3;
                break;
            case 5:
                monthLimit = 20;
                money = 500;
                levelTier = 0;
                break;
            case 6:
                monthLimit = 25;
                money = 500;
                levelTier = 1;
                break;
            case 7:
                monthLimit = 20;
                money = 300;
                levelTier = 2;
                break;
            case 8:
                monthLimit = 127;
                money = 500;
                levelTier = 4;
                break;
            default:
                break;
        }
        // The town list of a tier is item tier * 4 + 3 of pack 4, so tier 2 reads item 11; level 8
        // has its own list at item 35.
        int rid = levelTier * 4 + 3;
        if ( levelIndex == 8 )
        {
            rid = 35;
        }
        ResourceLoader.loadResource( rid );
        byte [] b = ResourceLoader.data;
        // Each byte of the list is one town's resource id, so the list length is the town count.
        unitCount = (byte) b.length;
        ResourceLoader.release();
        ResourceLoader.setResourceIndex( 5 );
        units = new Stats[unitCount];
        connected = new boolean[unitCount][unitCount];
        for ( int i = unitCount - 1; i > -1; i-- )
        {
            units[i] = new Stats();
            ResourceLoader.loadResource( b[i] * 2 );
            units[i].name = new String( ResourceLoader.data );
            ResourceLoader.release();
            ResourceLoader.loadResource( b[i] * 2 + 1 );
            // Label positions are stored in cells and turned into pixels. The rectangle bytes are
            // read unsigned, giving 0..255, and right and bottom are exclusive in findUnitAt.
            units[i].labelX = ( ( ResourceLoader.data[0] & 0xff ) * 16 );
            units[i].labelY = ( ( ResourceLoader.data[1] & 0xff ) * 16 );
            units[i].left = (short) ( ResourceLoader.data[2] & 0xff );
            units[i].top = (short) ( ResourceLoader.data[3] & 0xff );
            units[i].right = (short) ( ResourceLoader.data[4] & 0xff );
            units[i].bottom = (short) ( ResourceLoader.data[5] & 0xff );
            units[i].passengers = 50;
            ResourceLoader.release();
        }
        // Leaves pack 1 selected, the pack that loadImages and other readers take as the default.
        ResourceLoader.setResourceIndex( 1 );
    }

    /**
     * Restores a game from the record store: level, changed tiles, towns, vehicles, money and
     * history, view and cursor. The read order must match saveGame field for field. Without a
     * record it starts the level afresh, and any failure leaves whatever was already restored.
     */
    private static final void loadGame()
    {
        DataInputStream inputStream = null;
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore( "TT_Da", true );
            RecordEnumeration enumeration;
            enumeration = recordStore.enumerateRecords( null, null, false );
            if ( enumeration.hasNextElement() )
            {
                inputStream = new DataInputStream(
                    new ByteArrayInputStream(
                    recordStore.getRecord( enumeration.nextRecordId() ) ) );
                levelIndex = inputStream.readByte();
                // The level and its base map are rebuilt first; the starting money loadLevel sets
                // is overwritten by the saved value further on.
                loadLevel();
                loadMap();
                // changed tiles are stored as row, column, tile until a -1
                byte row;
                while ( ( row = inputStream.readByte() ) != -1 )
                {
                    // Java evaluates the index expressions left to right, so the column byte is
                    // read before the tile byte, the same order saveGame writes them.
                    mapTiles[row & 0xff][inputStream.readByte() & 0xff] = inputStream.readByte();
                }
                // Flags and town counts are derived only after the stored tile changes are
                // applied, so buildings placed by the player are counted.
                assignTiles();
                computeStats();
                // The saved value is the time elapsed in the month, so the month timer resumes
                // with the same remaining time.
                startTime = System.currentTimeMillis() - inputStream.readLong();
                Stats ld = null;
                // Towns are read from the highest index down, the order saveGame writes them.
                for ( int i = unitCount - 1; i > -1; i-- )
                {
                    ld = units[i];
                    ld.population = inputStream.readLong();
                    ld.goods = inputStream.readShort();
                    ld.ore = inputStream.readShort();
                    ld.oreDelivered = inputStream.readShort();
                    ld.fish = inputStream.readShort();
                    ld.timber = inputStream.readShort();
                    ld.passengers = inputStream.readShort();
                    ld.produce = inputStream.readShort();
                    ld.fishDelivered = inputStream.readShort();
                    ld.goodsDelivered = inputStream.readShort();
                    ld.passengersDelivered = inputStream.readShort();
                    ld.timberDelivered = inputStream.readShort();
                }
                workerCount = inputStream.readByte();
                workers = new Vehicle[workerCount];
                Vehicle lby = null;
                for ( int i = 0; i < workerCount; i++ )
                {
                    lby = new Vehicle();
                    lby.state = inputStream.readByte();
                    lby.placed = true;
                    lby.model = inputStream.readByte();
                    lby.delay = inputStream.readByte();
                    lby.tileY = inputStream.readInt();
                    lby.tileX = inputStream.readInt();
                    // Pixel positions are rebuilt from the tile cell, so a vehicle saved between
                    // two cells restarts on its tile.
                    lby.posX = lby.tileX * 16;
                    lby.posY = lby.tileY * 16;
                    lby.tripLength = inputStream.readInt();
                    lby.heading = inputStream.readByte();
                    lby.targetRow = inputStream.readInt();
                    lby.targetCol = inputStream.readInt();
                    lby.destStop = inputStream.readByte();
                    lby.fromStop = inputStream.readByte();
                    lby.routeIndex = inputStream.readByte();
                    lby.trailerLoad1 = inputStream.readByte();
                    lby.trailerLoad2 = inputStream.readByte();
                    lby.trailerGoods1 = inputStream.readByte();
                    lby.trailerGoods2 = inputStream.readByte();
                    lby.orderedGoods1 = inputStream.readByte();
                    lby.orderedGoods2 = inputStream.readByte();
                    lby.orderedModel = inputStream.readByte();
                    lby.cargoLoad = inputStream.readByte();
                    lby.dirty = inputStream.readByte();
                    lby.tempo = inputStream.readByte();
                    lby.kind = inputStream.readByte();
                    lby.timer = inputStream.readByte();
                    lby.frames = inputStream.readByte();
                    // The route is stored as a length byte followed by that many town indexes.
                    byte n = inputStream.readByte();
                    lby.route = new byte[n];
                    for ( int u = 0; u < n; u++ )
                    {
                        lby.route[u] = inputStream.readByte();
                    }
                    lby.unloadPending = inputStream.readBoolean();
                    lby.loadPending = inputStream.readBoolean();
                    workers[i] = lby;
                }
                money = inputStream.readLong();
                month = inputStream.readByte();
                trips = inputStream.readInt();
                for ( int i = 0; i < 50; i++ )
                {
                    moneyHistory[i] = inputStream.readInt();
                    profitHistory[i] = inputStream.readInt();
                }
                offsetX = inputStream.readInt();
                offsetY = inputStream.readInt();
                selectedTool = inputStream.readByte();
                cursorRow = inputStream.readInt();
                cursorCol = inputStream.readInt();
                inputStream.close();
            }
            else
            {
                // An empty store starts the selected level fresh.
                newGame();
            }
            enumeration.destroy();
            recordStore.closeRecordStore();
        } catch ( Exception e )
        {
        }
    }

    /**
     * Removes a whole record store, ignoring failure when it does not exist.
     */
    private static final void deleteRecord( String recordStoreName )
    {
        try
        {
            RecordStore.deleteRecordStore( recordStoreName );
        } catch ( Exception e )
        {
        }
    }

    /**
     * Writes the running game to store TT_Da: level, tiles that differ from the level map, elapsed
     * month time, town counters, vehicles, money, history, view and cursor. loadGame reads the
     * same sequence.
     */
    private static final void saveGame()
    {
        // On roughly one call in ten the store is deleted first, so the write below goes into a
        // newly made store through addRecord.
        if ( randomInt( 10 ) == 1 )
        {
            deleteRecord( "TT_Da" );
        }
        DataOutputStream outputStream = null;
        RecordStore recordStore = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        outputStream = new DataOutputStream( baos );
        try
        {
            outputStream.writeByte( levelIndex );
            // The level's original map is loaded to compare against, so only changed cells are
            // stored.
            ResourceLoader.setResourceIndex( 6 + levelTier );
            ResourceLoader.loadResource( 0 );
            byte t = 0;
            byte t1 = 0;
            // only tiles that differ from the level map are stored
            for ( int row = 0; row < mapRows; row++ )
            {
                for ( int col = 0; col < mapCols; col++ )
                {
                    // The visit mark bit is stripped before comparing, so a tile marked by setEdge
                    // is not taken for a change.
                    t = (byte) ( mapTiles[row][col] & 0x7f );
                    t1 = ResourceLoader.data[row * mapCols + col + 2];
                    // assignTiles turns ground tile 1 into 1 or 2 at random, so ground id 2 on a
                    // cell whose base id is below 3 is not counted as a change.
                    if ( ( t != t1 ) && ( ! ( ( t == 2 ) && ( t1 < 3 ) ) ) )
                    {
                        outputStream.writeByte( (byte) row );
                        outputStream.writeByte( (byte) col );
                        outputStream.writeByte( t );
                    }
                }
            }
            ResourceLoader.release();
            // A row value of -1 ends the tile list, which the read loop in loadGame stops at.
            outputStream.writeByte( -1 );
            outputStream.writeLong( now - startTime );
            Stats ld = null;
            for ( int i = unitCount - 1; i > -1; i-- )
            {
                ld = units[i];
                outputStream.writeLong( ld.population );
                outputStream.writeShort( ld.goods );
                outputStream.writeShort( ld.ore );
                outputStream.writeShort( ld.oreDelivered );
                outputStream.writeShort( ld.fish );
                outputStream.writeShort( ld.timber );
                outputStream.writeShort( ld.passengers );
                outputStream.writeShort( ld.produce );
                outputStream.writeShort( ld.fishDelivered );
                outputStream.writeShort( ld.goodsDelivered );
                outputStream.writeShort( ld.passengersDelivered );
                outputStream.writeShort( ld.timberDelivered );
            }
            Vehicle lby = null;
            outputStream.writeByte( workerCount );
            for ( int i = 0; i < workerCount; i++ )
            {
                lby = workers[i];
                outputStream.writeByte( lby.state );
                outputStream.writeByte( lby.model );
                outputStream.writeByte( lby.delay );
                outputStream.writeInt( lby.tileY );
                outputStream.writeInt( lby.tileX );
                outputStream.writeInt( lby.tripLength );
                outputStream.writeByte( lby.heading );
                outputStream.writeInt( lby.targetRow );
                outputStream.writeInt( lby.targetCol );
                outputStream.writeByte( lby.destStop );
                outputStream.writeByte( lby.fromStop );
                outputStream.writeByte( lby.routeIndex );
                outputStream.writeByte( lby.trailerLoad1 );
                outputStream.writeByte( lby.trailerLoad2 );
                outputStream.writeByte( lby.trailerGoods1 );
                outputStream.writeByte( lby.trailerGoods2 );
                outputStream.writeByte( lby.orderedGoods1 );
                outputStream.writeByte( lby.orderedGoods2 );
                outputStream.writeByte( lby.orderedModel );
                outputStream.writeByte( lby.cargoLoad );
                outputStream.writeByte( lby.dirty );
                outputStream.writeByte( lby.tempo );
                outputStream.writeByte( lby.kind );
                outputStream.writeByte( lby.timer );
                outputStream.writeByte( lby.frames );
                outputStream.writeByte( (byte) ( lby.route.length ) );
                for ( int u = 0; u < lby.route.length; u++ )
                {
                    outputStream.writeByte( lby.route[u] );
                }
                outputStream.writeBoolean( lby.unloadPending );
                outputStream.writeBoolean( lby.loadPending );
            }
            outputStream.writeLong( money );
            outputStream.writeByte( month );
            outputStream.writeInt( trips );
            for ( int i = 0; i < 50; i++ )
            {
                outputStream.writeInt( moneyHistory[i] );
                outputStream.writeInt( profitHistory[i] );
            }
            outputStream.writeInt( offsetX );
            outputStream.writeInt( offsetY );
            outputStream.writeByte( selectedTool );
            outputStream.writeInt( cursorRow );
            outputStream.writeInt( cursorCol );
            RecordEnumeration enumeration;
            // The single record is replaced when present and added otherwise.
            recordStore = RecordStore.openRecordStore( "TT_Da", true );
            enumeration = recordStore.enumerateRecords( null, null, false );
            if ( enumeration.hasNextElement() )
            {
                recordStore.setRecord(
                        enumeration.nextRecordId(),
                        baos.toByteArray(),
                        0,
                        baos.toByteArray().length );
            }
            else
            {
                recordStore.addRecord( baos.toByteArray(), 0, baos.toByteArray().length );
            }
            enumeration.destroy();
            recordStore.closeRecordStore();
            outputStream.close();
            baos.close();
        } catch ( Exception e )
        {
        }
    }

    /**
     * Draws text in black with a white outline, painting white copies at the four diagonal
     * one-pixel offsets first.
     */
    private static final void drawOutlinedText( Graphics graphics, String text, int x, int y )
    {
        graphics.setColor( 255, 255, 255 );
        graphics.drawString( text, x - 1, y - 1, anchor );
        graphics.drawString( text, x + 1, y - 1, anchor );
        graphics.drawString( text, x + 1, y + 1, anchor );
        graphics.drawString( text, x - 1, y + 1, anchor );
        graphics.setColor( 0, 0, 0 );
        graphics.drawString( text, x, y, anchor );
    }

    /**
     * Returns how many units of cargo kind the vehicle delivers. Kind 5 on model 0 is the whole
     * first load; otherwise both trailers whose cargo equals kind add up. With timber (1) loads 6
     * and 4 in both trailers it returns 10.
     */
    private static final byte getPayout( int index, int kind )
    {
        byte n = 0;
        Vehicle lb = workers[index];
        if ( ( kind == 5 ) && ( lb.model == 0 ) )
        {
            n = lb.trailerLoad1;
        }
        else
        {
            if ( ( lb.trailerGoods1 == kind ) && ( lb.trailerLoad1 != 0 ) )
            {
                n = (byte) ( 0 + lb.trailerLoad1 );
            }
            if ( ( lb.trailerGoods2 == kind ) && ( lb.trailerLoad2 != 0 ) )
            {
                n += lb.trailerLoad2;
            }
        }
        return n;
    }

    /**
     * Loads text resource n into menuLines, split at line ends or, when wantLargeList is set,
     * wrapped to 110 pixels using the width of 'B' per character. It sets itemCount to the line
     * count and resets list scrolling and the wrap request.
     */
    private static final void loadScreen( int n )
    {
        menuLines = null;
        TextParser table = new TextParser();
        table.loadText( n );
        table.columns = boldFont.charWidth( 'B' );
        if ( wantLargeList )
        {
            menuLines = table.wrapLines( 110 );
        }
        else
        {
            menuLines = table.splitLines();
        }
        itemCount = (byte) menuLines.length;
        wantLargeList = false;
        listOffset = 0;
        listScroll = 0;
        scrollPad = 0;
    }

    /**
     * Game thread body. Each pass reads the clock and then either performs a queued screen change,
     * or runs a menu screen's setup and input, or, on the map, handles input and steps the
     * simulation. It repaints at most about every 75 ms and, once exiting is set, frees resources
     * and ends the application.
     */
    public final void run()
    {
        if ( backlight )
        {
            // Turns the display light on at full level when the backlight setting is on.
            DeviceControl.setLights( 0, 100 );
        }
        while ( ! exiting )
        {
            now = System.currentTimeMillis();
            if ( nextScreen != 0 )
            {
                changeScreen();
                // A screen change drops large images and arrays, so a collection is asked for at
                // once.
                System.gc();
            }
            else if ( currentScreen != 7 )
            {
                // Splash screens move on by themselves: after autoTimeout ms the pending screen
                // becomes a full screen change.
                if ( ( pendingScreen != 0 ) && ( autoTimeout > 0 ) && ( now - screenStart > autoTimeout ) )
                {
                    nextScreen = pendingScreen;
                    pendingScreen = 0;
                    ready = false;
                    continue;
                }
                if ( ! screenInit )
                {
                    switch ( currentScreen )
                    {
                        case 15:
                        {
                            if ( selectedTool == 0 )
                            {
                                shopCursorX = 0;
                                shopScrollX = 0;
                            }
                            selection = selectedTool;
                            TextParser table = new TextParser();
                            // The description gets a line end so the parser ends its last line,
                            // and it is wrapped to 40 pixels to fit the shop's description box.
                            table.setData( new StringBuffer( toolDescriptions[selectedTool].toString() ).append( '\r' ).append( '\n' ).toString().getBytes() );
                            table.columns = boldFont.charWidth( 'B' );
                            menuLines = table.wrapLines( 40 );
                            break;
                        }
                        case 16:
                        case 17:
                        {
                            // minimap
                            int sc = mapCols < 100 ? 1 : 2;
                            // Builds the minimap as a one-pixel-per-cell image, or per two cells
                            // on wide maps, coloured by tile range.
                            backBuffer = Image.createImage( mapCols / sc, mapRows / sc );
                            backGraphics = backBuffer.getGraphics();
                            backGraphics.setColor( 255, 255, 255 );
                            for ( int row = 0; row < mapRows; row++ )
                            {
                                for ( int col = 0; col < mapCols; col++ )
                                {
                                    byte tile = mapTiles[row][col];
                                    // Ground ids 1 and 2 are green. Other ranges get their own
                                    // colours, and anything unlisted, such as buildings, is black.
                                    if ( ( tile != 1 ) && ( tile != 2 ) )
                                    {
                                        if ( tile > 2 && tile < 20 )
                                        {
                                            backGraphics.setColor( 0, 0, 150 );
                                        }
                                        else if ( tile > 21 && tile < 29 )
                                        {
                                            backGraphics.setColor( 200, 200, 200 );
                                        }
                                        else if ( tile > 28 && tile < 33 )
                                        {
                                            backGraphics.setColor( 0, 100, 0 );
                                        }
                                        else if ( tile > 52 && tile < 57 )
                                        {
                                            backGraphics.setColor( 255, 0, 0 );
                                        }
                                        else if ( tile > 32 && tile < 35 )
                                        {
                                            backGraphics.setColor( 20, 125, 200 );
                                        }
                                        else if ( tile > 34 && tile < 37 )
                                        {
                                            backGraphics.setColor( 125, 125, 125 );
                                        }
                                        else if ( tile > 36 && tile < 39 )
                                        {
                                            backGraphics.setColor( 128, 64, 0 );
                                        }
                                        else
                                        {
                                            backGraphics.setColor( 0, 0, 0 );
                                        }
                                    }
                                    else
                                    {
                                        backGraphics.setColor( 0, 120, 0 );
                                    }
                                    backGraphics.fillRect( col / sc, row / sc, 1, 1 );
                                }
                            }
                            selection = 0;
                            break;
                        }
                        case 23:
                            itemCount = 5;
                            wantLargeList = true;
                            loadScreen( 28 );
                        // Screen 23 loads its text and then falls through so it also gets screen
                        // 18's resets.
                        case 18:
                            lastPayTime = 0;
                            selection = 0;
                            break;
                        case 19:
                        case 21:
                        case 22:
                            selection = 0;
                            break;
                        case 20:
                            selection = 0;
                            frameCounter = 0;
                            animFrame = 0;
                            break;
                        case 24:
                            if ( selection == 0 )
                            {
                                loadScreen( 24 );
                                menuLines[50].append( workerCount );
                                menuLines[51].append( trips );
                                itemCount = 3;
                            }
                            break;
                        default:
                            break;
                    }
                    screenInit = true;
                }
                else if ( ( ( lastKey != 0 ) || ( gameAction != 0 ) ) && ( now - lastInput > 80 ) )
                {
                    handleMenuInput();
                    lastInput = now;
                    if ( ! screenInit )
                    {
                        // A handler that asked for screen setup gets a repaint on the next pass,
                        // since now - 84 is past the 74 ms threshold.
                        lastRepaint = now - 74 - 10;
                    }
                }
            }
            else
            {
                if ( screenInit && ( ( lastKey != 0 ) || ( gameAction != 0 ) ) && ( now - lastInput > 80 ) )
                {
                    lastInput = now;
                    handleInput();
                }
                // handleInput may have switched to an overlay screen, so the simulation runs only
                // while the map is still current.
                if ( currentScreen == 7 )
                {
                    screenInit = true;
                    // Vehicles and the calendar stand still while a road is being dragged.
                    if ( ! dragging )
                    {
                        for ( int i = 0; i < workerCount; i++ )
                        {
                            Vehicle lw = workers[i];
                            if ( lw != null )
                            {
                                // Each vehicle acts once its wait has passed: 10 * speed ms for
                                // each delay unit and each trailer. At speed 4 with delay 3 and
                                // one trailer that is 40 * 4 = 160 ms.
                                int comEtaFactor = ( 10 * speed );
                                int parts = lw.delay + ( lw.trailerGoods1 > -1 ? 1 : 0 );
                                int extra = lw.trailerGoods2 > -1 ? 1 : 0;
                                if ( System.currentTimeMillis() - lw.lastUpdate > comEtaFactor * ( parts + extra ) )
                                {
                                    switch ( lw.state )
                                    {
                                        case 2:
                                            // State 2 with loadPending is the vehicle's stop at a
                                            // depot. It applies ordered changes and loads cargo,
                                            // then breaks so the vehicle does not move on the same
                                            // step.
                                            if ( lw.loadPending )
                                            {
                                                lw.loadPending = false;
                                                int fine = 0;
                                                // A new model is charged and sets the step delay.
                                                // The charge appears at the build cursor because
                                                // showCost is given the cursor cell.
                                                if ( lw.orderedModel != lw.model )
                                                {
                                                    lw.model = lw.orderedModel;
                                                    switch ( lw.model )
                                                    {
                                                        case 0:
                                                            fine = 1200;
                                                            lw.delay = 3;
                                                            break;
                                                        case 1:
                                                            fine = 1500;
                                                            lw.delay = 7;
                                                            break;
                                                        case 2:
                                                            fine = 1500;
                                                            lw.delay = 3;
                                                            break;
                                                        case 3:
                                                            fine = 2500;
                                                            lw.delay = 1;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    showCost( cursorRow, cursorCol, fine );
                                                }
                                                int workerActions = 0;
                                                // Each trailer whose ordered cargo differs from the
                                                // current one costs 500 (shown value), charged
                                                // together below.
                                                if ( ( lw.orderedGoods1 != -1 ) && ( lw.orderedGoods1 != lw.trailerGoods1 ) )
                                                {
                                                    workerActions++;
                                                }
                                                if ( ( lw.orderedGoods2 != -1 ) && ( lw.orderedGoods2 != lw.trailerGoods2 ) )
                                                {
                                                    workerActions++;
                                                }
                                                lw.trailerGoods1 = lw.orderedGoods1;
                                                lw.trailerGoods2 = lw.orderedGoods2;
                                                // If only the second slot is ordered, its cargo
                                                // moves into the first slot so trailer 1 is always
                                                // used first.
                                                if ( ( lw.trailerGoods1 == -1 ) && ( lw.trailerGoods2 != -1 ) )
                                                {
                                                    lw.trailerGoods1 = lw.trailerGoods2;
                                                    lw.trailerGoods2 = -1;
                                                }
                                                if ( workerActions != 0 )
                                                {
                                                    showCost( cursorRow + 1,
                                                        cursorCol, workerActions * 500 );
                                                }
                                                // Cargo is taken from the town whose rectangle holds
                                                // the vehicle's cell: ore and fish one unit, timber
                                                // up to 6, produce up to 10 and goods up to 12, or
                                                // less when the town has fewer.
                                                byte entityId2 = findUnitAt( lw.tileY, lw.tileX );
                                                switch ( lw.trailerGoods1 )
                                                {
                                                    case 0:
                                                        lw.trailerLoad1 = (byte) ( units[entityId2].ore > 0 ? 1 : 0 );
                                                        units[entityId2].ore -= lw.trailerLoad1;
                                                        break;
                                                    case 1:
                                                        lw.trailerLoad1 = (byte) ( units[entityId2].timber > 5 ? 6 : units[entityId2].timber );
                                                        units[entityId2].timber -= lw.trailerLoad1;
                                                        break;
                                                    case 2:
                                                        lw.trailerLoad1 = (byte) ( units[entityId2].fish > 0 ? 1 : 0 );
                                                        units[entityId2].fish -= lw.trailerLoad1;
                                                        break;
                                                    case 3:
                                                        lw.trailerLoad1 = (byte) ( units[entityId2].produce > 9 ? 10 : units[entityId2].produce );
                                                        units[entityId2].produce -= lw.trailerLoad1;
                                                        break;
                                                    case 4:
                                                        lw.trailerLoad1 = (byte) ( units[entityId2].goods > 11 ? 12 : units[entityId2].goods );
                                                        units[entityId2].goods -= lw.trailerLoad1;
                                                        break;
                                                    default:
                                                        // A model 0 vehicle with no cargo kind takes up to
                                                        // 10 passengers into its first load.
                                                        if ( lw.model == 0 )
                                                        {
                                                            lw.trailerLoad1 = (byte) ( units[entityId2].passengers > 9 ? 10 : units[entityId2].passengers );
                                                            units[entityId2].passengers -= lw.trailerLoad1;
                                                        }
                                                        break;
                                                }
                                                switch ( lw.trailerGoods2 )
                                                {
                                                    case 0:
                                                        lw.trailerLoad2 = (byte) ( units[entityId2].ore > 0 ? 1 : 0 );
                                                        units[entityId2].ore -= lw.trailerLoad2;
                                                        break;
                                                    case 1:
                                                        lw.trailerLoad2 = (byte) ( units[entityId2].timber > 5 ? 6 : units[entityId2].timber );
                                                        units[entityId2].timber -= lw.trailerLoad2;
                                                        break;
                                                    case 2:
                                                        lw.trailerLoad2 = (byte) ( units[entityId2].fish > 0 ? 1 : 0 );
                                                        units[entityId2].fish -= lw.trailerLoad2;
                                                        break;
                                                    case 3:
                                                        lw.trailerLoad2 = (byte) ( units[entityId2].produce > 9 ? 10 : units[entityId2].produce );
                                                        units[entityId2].produce -= lw.trailerLoad2;
                                                        break;
                                                    case 4:
                                                        lw.trailerLoad2 = (byte) ( units[entityId2].goods > 11 ? 12 : units[entityId2].goods );
                                                        units[entityId2].goods -= lw.trailerLoad2;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            }
                                            // a truck on a tile boundary may break down
                                            if ( ( ( lw.posX % 16 ) == 0 ) && ( ( lw.posY % 16 ) == 0 )
                                                && ( randomInt( 100 ) < 3 ) && ( randomInt( lw.delay * 20 ) == 0 ) )
                                            {
                                                lw.state = 4;
                                                // A breakdown opens the message box naming the town
                                                // of the current route stop and returns to the map
                                                // when dismissed.
                                                currentScreen = 18;
                                                screenInit = false;
                                                itemCount = 4;
                                                loadScreen( 2 );
                                                menuLines[2].append( units[lw.route[lw.routeIndex]].name );
                                                pendingScreen = 7;
                                                lw.state = 4;
                                                break;
                                            }
                                            lw.move();
                                            break;
                                        case 3:
                                            // At a stop after travelling, the vehicle is paid for
                                            // each cargo kind, its loads are emptied and
                                            // loadPending makes it reload on the next step.
                                            if ( lw.unloadPending )
                                            {
                                                lw.unloadPending = false;
                                                lw.loadPending = true;
                                                for ( int u = 50; u < 59; u++ )
                                                {
                                                    int length = strings[u].length();
                                                    if ( length > 1 )
                                                    {
                                                        strings[u].delete( 1, length );
                                                    }
                                                }
                                                strings[50].append( units[findUnitAt( lw.tileY, lw.tileX )].name );
                                                byte p = getPayout( i, 0 );
                                                units[findUnitAt( lw.tileY, lw.tileX )].oreDelivered += p;
                                                // Pay per unit in internal money: ore 20, timber 2,
                                                // fish 10, produce 1, goods 2, passengers 1. The
                                                // report shows each amount times 50.
                                                int amount = p * 20;
                                                int income = 0 + amount;
                                                strings[51].append( amount * 50 );
                                                p = getPayout( i, 1 );
                                                units[findUnitAt( lw.tileY, lw.tileX )].timberDelivered += p;
                                                amount = p * 2;
                                                income += amount;
                                                strings[52].append( amount * 50 );
                                                p = getPayout( i, 2 );
                                                units[findUnitAt( lw.tileY, lw.tileX )].fishDelivered += p;
                                                amount = p * 10;
                                                income += amount;
                                                strings[53].append( amount * 50 );
                                                p = getPayout( i, 3 );
                                                income += p;
                                                strings[54].append( p * 50 );
                                                p = getPayout( i, 4 );
                                                units[findUnitAt( lw.tileY, lw.tileX )].goodsDelivered += p;
                                                amount = p * 2;
                                                income += amount;
                                                strings[55].append( amount * 50 );
                                                p = getPayout( i, 5 );
                                                units[findUnitAt( lw.tileY, lw.tileX )].passengersDelivered += p;
                                                income += p;
                                                strings[56].append( p * 50 );
                                                int num = 1;
                                                if ( lw.trailerGoods1 > -1 ) { num++; }
                                                if ( lw.trailerGoods2 > -1 ) { num++; }
                                                lw.trailerLoad1 = 0;
                                                lw.trailerLoad2 = 0;
                                                // Running cost grows with distance and trailer
                                                // count. A 30-cell trip with one trailer costs 30 *
                                                // 2 / 50 + 1 = 2, shown as 100, so 6 timber paying
                                                // 12 gives a profit of 10.
                                                int costA = lw.tripLength * num / 50 + 1;
                                                strings[57].append( costA * 50 );
                                                int profit = income - costA;
                                                strings[58].append( profit * 50 );
                                                money += profit;
                                                // Profit is booked into the coming month's money
                                                // slot, which the month tick later overwrites with
                                                // the money balance.
                                                moneyHistory[month < 49 ? month + 1 : 49] += profit;
                                                itemCount = 7;
                                                lastPayTime = now;
                                                break;
                                            }
                                            if ( lw.route.length > 0 )
                                            {
                                                // The route may have been shortened on screen 19, so
                                                // an index past the end is moved back to the last
                                                // stop.
                                                if ( lw.routeIndex >= lw.route.length )
                                                {
                                                    lw.routeIndex = (byte) ( lw.route.length - 1 );
                                                }
                                                byte oldPz = lw.route[lw.routeIndex];
                                                byte pz = oldPz;
                                                int cn = 0;
                                                // Advances around the route, wrapping to 0, until a
                                                // stop different from the current one is found,
                                                // trying at most length - 1 steps.
                                                while ( ( pz == oldPz ) && ( cn < lw.route.length - 1 ) )
                                                {
                                                    cn++;
                                                    lw.routeIndex++;
                                                    if ( lw.routeIndex == lw.route.length ) { lw.routeIndex = 0; }
                                                    pz = lw.route[lw.routeIndex];
                                                }
                                                // All stops are the same town, as on a new
                                                // single-stop route, so the vehicle waits where it
                                                // is.
                                                if ( pz == oldPz )
                                                {
                                                    break;
                                                }
                                                int fromRow = units[oldPz].depotRow;
                                                int fromCol = units[oldPz].depotCol;
                                                if ( cn < lw.route.length )
                                                {
                                                    // The vehicle jumps to the current stop's depot and
                                                    // heads for the next one. Its trip length is the
                                                    // Manhattan distance between the two depots, which
                                                    // the running cost uses.
                                                    lw.targetRow = units[pz].depotRow;
                                                    lw.targetCol = units[pz].depotCol;
                                                    lw.tileY = fromRow;
                                                    lw.tileX = fromCol;
                                                    lw.posX = fromCol * 16;
                                                    lw.posY = fromRow * 16;
                                                    lw.destStop = pz;
                                                    lw.fromStop = oldPz;
                                                    lw.state = 2;
                                                    lw.tripLength = Math.abs( units[pz].depotRow - units[oldPz].depotRow )
                                                        + Math.abs( units[pz].depotCol - units[oldPz].depotCol );
                                                    break;
                                                }
                                                lw.state = 1;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    lw.lastUpdate = System.currentTimeMillis();
                                }
                            }
                        }
                        // A month lasts speed * 15000 ms, 60 seconds at the starting speed 4.
                        // Every town ticks, and the month's money balance is recorded for the
                        // graph.
                        if ( System.currentTimeMillis() - startTime > speed * 15000 )
                        {
                            for ( int i = unitCount - 1; i > -1; i-- )
                            {
                                units[i].tick();
                            }
                            month++;
                            moneyHistory[month < 49 ? month : 49] = (int) money;
                            startTime = System.currentTimeMillis();
                        }
                        // 1 = level won, 2 = out of money, 3 = out of time
                        int outcome = 0;
                        // Money below -20 (shown as -1000) loses the level, unless a goal met
                        // before the month limit overrides it with a win below.
                        if ( money < -20 ) { outcome = 2; }
                        if ( month < monthLimit )
                        {
                            switch ( levelIndex )
                            {
                                case 0:
                                    // Each level has its own goal, tested only while months
                                    // remain; running out of months sets outcome 3 instead.
                                    if ( ( units[0].fishDelivered > 19 ) && ( units[0].goodsDelivered > 19 ) )
                                    {
                                        outcome = 1;
                                    }
                                    break;
                                case 1:
                                    if ( ( units[0].population >= 50000L ) && ( units[0].goodsDelivered > 10 )
                                        && ( units[1].goodsDelivered > 10 ) && ( units[2].goodsDelivered > 10 )
                                        && ( units[3].goodsDelivered > 10 ) && ( units[4].goodsDelivered > 10 ) )
                                    {
                                        outcome = 1;
                                    }
                                    break;
                                case 2:
                                    if ( connected[0][1] && connected[0][2] && connected[0][3]
                                        && connected[1][2] && connected[1][3] && connected[2][3]
                                        && ( units[0].farms > 0 ) && ( units[1].farms > 0 )
                                        && ( units[2].farms > 0 ) && ( units[3].farms > 0 ) )
                                    {
                                        outcome = 1;
                                    }
                                    break;
                                case 3:
                                    if ( money > 1000 )
                                    {
                                        outcome = 1;
                                    }
                                    break;
                                case 4:
                                    if ( workerCount > 24 )
                                    {
                                        outcome = 1;
                                    }
                                    break;
                                case 5:
                                    if ( ( trips > 100 ) && ( units[0].fishDelivered > 9 ) && ( units[1].fishDelivered > 9 )
                                        && ( units[0].timberDelivered > 9 ) && ( units[1].timberDelivered > 9 ) )
                                    {
                                        outcome = 1;
                                    }
                                    break;
                                case 6:
                                    if ( ( units[0].farms > 0 ) && ( units[1].farms > 0 ) && ( units[2].farms > 0 )
                                        && ( units[3].farms > 0 ) && ( units[4].farms > 0 )
                                        && ( units[0].landmarks > 0 ) && ( units[1].landmarks > 0 ) && ( units[2].landmarks > 0 )
                                        && ( units[3].landmarks > 0 ) && ( units[4].landmarks > 0 )
                                        && ( units[0].houses > 4 ) && ( units[1].houses > 4 ) && ( units[2].houses > 4 )
                                        && ( units[3].houses > 4 ) && ( units[4].houses > 4 ) )
                                    {
                                        outcome = 1;
                                    }
                                    break;
                                case 7:
                                    // Level 7 is won only when for each of timber, fish and
                                    // passengers at least one of towns 0..3 has received more than
                                    // the threshold; if every town in any one group is still at or
                                    // below it, the check breaks without a win.
                                    if ( ( units[0].timberDelivered <= 49 ) && ( units[1].timberDelivered <= 49 )
                                        && ( units[2].timberDelivered <= 49 ) && ( units[3].timberDelivered <= 49 )
                                        || ( units[0].fishDelivered <= 9 ) && ( units[1].fishDelivered <= 9 )
                                        && ( units[2].fishDelivered <= 9 ) && ( units[3].fishDelivered <= 9 )
                                        || ( units[0].passengersDelivered <= 49 ) && ( units[1].passengersDelivered <= 49 )
                                        && ( units[2].passengersDelivered <= 49 ) && ( units[3].passengersDelivered <= 49 ) )
                                    {
                                        break;
                                    }
                                    outcome = 1;
                                    break;
                                default:
                                    break;
                            }
                        }
                        else
                        {
                            outcome = 3;
                        }
                        // Any outcome ends the level: the saved game is deleted, a message is
                        // loaded and its dismissal leads to the menu, or to name entry after a
                        // win.
                        if ( outcome != 0 )
                        {
                            currentScreen = 18;
                            screenInit = false;
                            itemCount = 4;
                            pendingScreen = 3;
                            deleteRecord( "TT_Da" );
                            noSave = true;
                            wantLargeList = true;
                            switch ( outcome )
                            {
                                case 1:
                                    itemCount = 4;
                                    loadScreen( 3 );
                                    // A win unlocks bit levelIndex + 1, which counts towards
                                    // opening later levels on screen 10.
                                    unlockedBits |= 1 << ( levelIndex + 1 );
                                    playSound( 1 );
                                    pendingScreen = 11;
                                    break;
                                case 2:
                                    itemCount = 4;
                                    loadScreen( 4 );
                                    playSound( 2 );
                                    break;
                                case 3:
                                    itemCount = 5;
                                    loadScreen( 5 );
                                    playSound( 2 );
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                else
                {
                    // Off the map the screen is repainted on every pass.
                    lastRepaint = now - 74 - 10;
                }
            }
            // Repaints happen when more than 74 ms have passed, so at most about 13 frames a
            // second are drawn.
            if ( now - lastRepaint > 74 )
            {
                repaint();
                serviceRepaints();
                lastRepaint = now;
            }
            Thread.yield();
        }
        // On exit, large objects are dropped, the sound is released and the MIDlet is told to
        // destroy itself.
        boldFont = null;
        random = null;
        mapTiles = null;
        mapFlags = null;
        if ( backBuffer != null ) { backBuffer = null; }
        if ( backGraphics != null ) { backGraphics = null; }
        if ( tileImage != null ) { tileImage = null; }
        if ( iconImage != null ) { iconImage = null; }
        menuLines = null;
        try
        {
            sounds = null;
            currentSound.release();
        } catch ( Exception e )
        {
        }
        midlet.destroyApp( true );
    }

    /**
     * Checks whether the active tool can act on the cell and sets buildSpan to its footprint.
     * Buildings need free ground (ids 1 or 2) in every footprint cell inside the map, and some
     * need a resource nearby; the vehicle tool needs a depot cell.
     */
    private static final boolean canPlace( int row, int col )
    {
        boolean a = false;
        switch ( selectedTool )
        {
            case 0:
                a = true;
                break;
            case 4:
                // The clearing tool (4) works on flagged cells other than flag 8 that are ground,
                // roads or other ids above 19, and also on the tile ranges 29..32, 37..38 and
                // 3..8.
                if ( ( mapFlags[row][col] != 0 ) && ( mapFlags[row][col] != 8 ) &&
                    ( ( mapTiles[row][col] < 3 ) || ( mapTiles[row][col] > 19 ) ) )
                {
                    a = true;
                    break;
                }
                if ( ( mapTiles[row][col] > 28 ) && ( mapTiles[row][col] < 33 ) )
                {
                    a = true;
                    break;
                }
                if ( ( mapTiles[row][col] > 36 ) && ( mapTiles[row][col] < 39 ) )
                {
                    a = true;
                    break;
                }
                if ( ( mapTiles[row][col] > 2 ) && ( mapTiles[row][col] < 9 ) )
                {
                    a = true;
                }
                break;
            case 5:
            case 8:
            case 13:
            case 14:
                buildSpan = 4;
                break;
            case 6:
                buildSpan = 1;
                break;
            case 7:
                // Vehicles can only be bought on a depot cell (flag 11).
                if ( mapFlags[row][col] == 11 )
                {
                    a = true;
                }
                buildSpan = 9;
                break;
            case 9:
            case 10:
            case 11:
            case 12:
                buildSpan = 2;
                break;
            default:
                break;
        }
        if ( ( selectedTool > 4 ) && ( selectedTool < 15 ) )
        {
            if ( ( mapTiles[row][col] == 1 ) || ( mapTiles[row][col] == 2 ) )
            {
                switch ( buildSpan )
                {
                    case 1:
                        a = true;
                        break;
                    case 2:
                        // Two-cell buildings also need the cell to the right free. Tools 10 and 12
                        // further need a matching tile near the footprint, checked by hasNeighbor.
                        if ( ( col + 1 < mapCols ) &&
                            ( ( mapTiles[row][col + 1] == 1 ) || ( mapTiles[row][col + 1] == 2 ) ) )
                        {
                            a = true;
                            if ( selectedTool == 10 )
                            {
                                a = hasNeighbor( row, col, 9 );
                                break;
                            }
                            if ( selectedTool == 12 )
                            {
                                a = hasNeighbor( row, col, 11 );
                            }
                        }
                        break;
                    case 4:
                        // Two-by-two buildings need the three cells to the right, below and
                        // diagonal free and inside the map.
                        if ( ( selectedTool == 11 ) || ( col + 1 >= mapCols )
                            || ( ( mapTiles[row][col + 1] != 1 ) && ( mapTiles[row][col + 1] != 2 ) )
                            || ( row + 1 >= mapRows )
                            || ( ( mapTiles[row + 1][col] != 1 ) && ( mapTiles[row + 1][col] != 2 ) )
                            || ( ( mapTiles[row + 1][col + 1] != 1 ) && ( mapTiles[row + 1][col + 1] != 2 ) ) )
                        {
                            break;
                        }
                        a = true;
                        break;
                    default:
                        break;
                }
            }
            // Tool 11 may also be placed on ids below 22 other than 15, for both cells, and is
            // then allowed only next to tiles in the range 3..21.
            if ( ( selectedTool == 11 ) && ( mapTiles[row][col] < 22 ) && ( mapTiles[row][col] != 15 )
                && ( col < mapCols - 1 ) && ( mapTiles[row][col + 1] < 22 ) && ( mapTiles[row][col + 1] != 15 ) )
            {
                a = hasNeighbor( row, col, 10 );
            }
        }
        else
        {
            // Tools 0..4 act on a single cell.
            buildSpan = 1;
        }
        return a;
    }

    /**
     * Looks for a tile in the range for buildingType, exclusive bounds, around a two-cell
     * footprint: columns col - 1 to col + 2 and rows row - 1 to row + 1, clamped to the map and
     * skipping the footprint's own two cells. Type 9 accepts ids 29..32.
     */
    private static final boolean hasNeighbor( int row, int col, int buildingType )
    {
        boolean a = false;
        int x1 = 0;
        int x2 = 0;
        switch ( buildingType )
        {
            case 9:
                x1 = 28; x2 = 33;
                break;
            case 10:
                x1 = 2; x2 = 22;
                break;
            case 11:
                x1 = 32; x2 = 35;
                break;
            default:
                break;
        }
        for ( int ci = col > 0 ? col - 1 : 0; ci <= ( col < mapCols - 2 ? col + 2 : mapCols - 1 ); ci++ )
        {
            for ( int r = ( row > 0 ? row - 1 : 0 );
                r <= ( row < mapRows - 1 ? row + 1 : mapRows - 1 ); r++ )
            {
                if ( ( ( mapTiles[r][ci] & 0xff ) > x1 ) &&
                    ( ( mapTiles[r][ci] & 0xff ) < x2 ) &&
                    ( ( row != r ) || ( ( ci != col ) && ( ci != col + 1 ) ) ) )
                {
                    a = true;
                    // This break leaves only the row loop; the column loop goes on, but the result
                    // stays true.
                    break;
                }
            }
        }
        return a;
    }

    /**
     * Returns the index of the last-listed town whose rectangle (right and bottom exclusive) holds
     * the cell, or 0 when none does, so cells outside all towns count as town 0.
     */
    private static final byte findUnitAt( int row, int col )
    {
        byte d = 0;
        for ( int i1 = unitCount - 1; i1 > -1; i1-- )
        {
            Stats ld = units[i1];
            if ( ( col >= ld.left ) && ( col < ld.right )
                && ( row >= ld.top ) && ( row < ld.bottom ) )
            {
                d = (byte) i1;
                break;
            }
        }
        return d;
    }

    /**
     * Charges a shown price and floats it over the map. The label takes the first free of 20 slots
     * and the cost is charged even when none is free. A price of 100 takes 2 from money and adds 2
     * to this month's spending.
     */
    private static final void showCost( int row, int col, int cost )
    {
        int f = 0;
        while ( f < 20 )
        {
            if ( flashActive[f] )
            {
                f++;
                continue;
            }
            flashAlt = ! flashAlt;
            flashTime[f] = now;
            flashValue[f] = cost;
            flashX[f] = col * 16 - 16;
            // Two labels placed over the same column in a row would share a height, so the
            // alternation is flipped back once more.
            if ( ( f > 0 ) && ( flashX[f - 1] == flashX[f] ) )
            {
                flashAlt = ! flashAlt;
            }
            flashY[f] = row * 16 - ( flashAlt ? 16 : 0 );
            flashActive[f] = true;
            break;
        }
        money -= cost / 50;
        profitHistory[month < 49 ? month + 1 : 49] += cost / 50;
        // Falling to zero or below opens the warning message once; it opens again only after money
        // has been positive in between.
        if ( ( ! bankrupt ) && ( money <= 0 ) )
        {
            bankrupt = true;
            screenInit = false;
            currentScreen = 18;
            pendingScreen = 7;
            wantLargeList = true;
            loadScreen( 32 );
        }
        if ( money > 0 ) { bankrupt = false; }
    }

    /**
     * Handles one key on the map. Key -7 returns to the menu, -6 opens the shop, '0' (48) opens
     * the minimap, arrow actions move the cursor and scroll or extend a road drag, and FIRE
     * applies the active tool. Arrow keys stay set so a held key repeats.
     */
    private static final void handleInput()
    {
        Vehicle lb = null;
        boolean handled = false;
        boolean found = false;
        // Key -7 asks for the menu; leaving the map through changeScreen saves the game.
        if ( lastKey == -7 )
        {
            nextScreen = 3;
            ready = false;
        }
        else if ( ( lastKey == -6 ) && ! dragging )
        {
            // After roads were laid or cleared, connections are rebuilt: every pair is cleared,
            // then each depot is flooded twice, first marking tiles with -128 and then clearing
            // the marks with 0.
            if ( ( selectedTool == 4 ) || ( selectedTool == 6 ) )
            {
                for ( int i = unitCount - 1; i > -1; i-- )
                {
                    for ( int j = unitCount - 1; j > -1; j-- )
                    {
                        connected[i][j] = false;
                    }
                }
                for ( int i = unitCount - 1; i > -1; i-- )
                {
                    Stats ld = units[i];
                    if ( ld.hasDepot )
                    {
                        dragUnit = (byte) i;
                        searchMode = false;
                        setEdge( ld.depotRow, ld.depotCol, (byte) 0, (byte) -128 );
                        setEdge( ld.depotRow, ld.depotCol, (byte) 0, (byte) 0 );
                    }
                }
            }
            savedSelection = selectedTool;
            // The shop opens with the strip scrolled so the active tool is visible. With a
            // 64-pixel visible strip and tool 6 the cursor would be 96, so the strip scrolls 32
            // and the cursor sits at 64.
            int spacerWidth = ( screenWidth -
                boldFont.stringWidth( strings[0].toString() ) ) - 6;
            int shopX = ( 6 + spacerWidth - ( ( spacerWidth / 16 ) * 16 ) ) / 2;
            shopCursorX = selectedTool * 16;
            shopScrollX = shopCursorX -
                ( spacerWidth - ( 2 * shopX ) ) / 16 * 16;
            if ( shopScrollX > 0 )
            {
                shopCursorX -= shopScrollX;
                shopScrollX = -shopScrollX;
            }
            else
            {
                shopScrollX = 0;
            }
            currentScreen = 15;
            screenInit = false;
            dragging = false;
        }
        else if ( gameAction != 0 )
        {
            // The cursor's screen position is used to decide when the view scrolls and when the
            // cursor may move.
            int yt = cursorRow * 16 + offsetY;
            int xz = cursorCol * 16 + offsetX;
            prevRow = cursorRow;
            prevCol = cursorCol;
            byte unitIdx = findUnitAt( cursorRow, cursorCol );
            Stats ld = units[unitIdx];
            switch ( gameAction )
            {
                // Game action 1 is UP. Without a drag the cursor moves while it is below the
                // screen top; during a drag it moves only onto a cell canPlace accepts.
                case 1:
                    if ( ( yt > 0 ) && ! dragging )
                    {
                        cursorRow--;
                    }
                    else if ( ( yt > 0 ) && canPlace( cursorRow - 1, cursorCol ) )
                    {
                        cursorRow--;
                    }
                    // The view scrolls one cell once the cursor is within 32 pixels of the top and
                    // the map is not already at its edge.
                    if ( ( yt <= 32 ) && ( offsetY < 0 ) )
                    {
                        offsetY += 16;
                    }
                    // A drag step joins the old and new cells: moving up gives the old cell the
                    // row-above bit (16) and the new one the row-below bit (64). The step is
                    // charged at the road price and counted in trips.
                    if ( dragging && ( cursorRow != prevRow ) )
                    {
                        setTile( prevRow, prevCol, ( byte ) 16 );
                        setTile( cursorRow, cursorCol, ( byte ) 64 );
                        linkNeighbors( cursorRow, cursorCol );
                        showCost( cursorRow, cursorCol, buildCosts[selectedTool] );
                        trips++;
                    }
                    handled = true;
                    break;
                // Game action 2 is LEFT. Drag steps give the old cell the column-left bit (-128)
                // and the new cell the column-right bit (32).
                case 2:
                    if ( ( xz > 0 ) && ! dragging )
                    {
                        cursorCol--;
                    }
                    else if ( ( xz > 0 ) && canPlace( cursorRow, cursorCol - 1 ) )
                    {
                        cursorCol--;
                    }
                    if ( ( xz <= 32 ) && ( offsetX < 0 ) )
                    {
                        offsetX += 16;
                    }
                    if ( dragging && ( cursorCol != prevCol ) )
                    {
                        setTile( prevRow, prevCol, ( byte ) -128 );
                        setTile( cursorRow, cursorCol, ( byte ) 32 );
                        linkNeighbors( cursorRow, cursorCol );
                        showCost( cursorRow, cursorCol, buildCosts[selectedTool] );
                        trips++;
                    }
                    handled = true;
                    break;
                // Game action 5 is RIGHT. The view scrolls left until its right edge meets the
                // map's last column.
                case 5:
                    if ( ( xz < screenWidth - 16 ) && ! dragging )
                    {
                        cursorCol++;
                    }
                    else if ( ( xz < screenWidth - 16 ) && canPlace( cursorRow, cursorCol + 1 ) )
                    {
                        cursorCol++;
                    }
                    if ( ( xz >= screenWidth - 48 ) && ( offsetX > -mapCols * 16 + screenWidth ) )
                    {
                        offsetX -= 16;
                    }
                    if ( dragging && ( cursorCol != prevCol ) )
                    {
                        setTile( prevRow, prevCol, ( byte ) 32 );
                        setTile( cursorRow, cursorCol, ( byte ) -128 );
                        linkNeighbors( cursorRow, cursorCol );
                        showCost( cursorRow, cursorCol, buildCosts[selectedTool] );
                        trips++;
                    }
                    handled = true;
                    break;
                // Game action 6 is DOWN, mirroring UP with the direction bits swapped.
                case 6:
                    if ( ( yt < screenHeight - 16 ) && ! dragging )
                    {
                        cursorRow++;
                    }
                    else if ( ( yt < screenHeight - 16 ) && canPlace( cursorRow + 1, cursorCol ) )
                    {
                        cursorRow++;
                    }
                    if ( ( yt >= screenHeight - 48 ) && ( offsetY > -mapRows * 16 + screenHeight ) )
                    {
                        offsetY -= 16;
                    }
                    if ( dragging && ( cursorRow != prevRow ) )
                    {
                        setTile( prevRow, prevCol, ( byte ) 64 );
                        setTile( cursorRow, cursorCol, ( byte ) 16 );
                        linkNeighbors( cursorRow, cursorCol );
                        showCost( cursorRow, cursorCol, buildCosts[selectedTool] );
                        trips++;
                    }
                    handled = true;
                    break;
                // Game action 8 is FIRE. It plays the action sound only when the tool can act,
                // then looks for a vehicle on the cursor cell, remembered in selectedWorker.
                case 8:
                    if ( canAct )
                    {
                        playSound( 3 );
                    }
                    for ( int i = 0; i < workerCount; i++ )
                    {
                        lb = workers[i];
                        if ( ( lb.tileY == cursorRow ) && ( lb.tileX == cursorCol ) )
                        {
                            found = true;
                            selectedWorker = (byte) i;
                            break;
                        }
                    }
                    switch ( selectedTool )
                    {
                        case 0:
                            // Inspect tool: a vehicle opens its panel, screen 23 when broken down
                            // and 20 otherwise. A building opens a message filled with the town's
                            // stock for that kind, and any other cell shows the town summary, cell
                            // position and a land type picked by tile range.
                            if ( found )
                            {
                                if ( lb.state == 4 )
                                {
                                    currentScreen = 23;
                                }
                                else
                                {
                                    currentScreen = 20;
                                }
                                pendingScreen = 7;
                                screenInit = false;
                                break;
                            }
                            if ( ( cursorRow < mapRows ) && ( cursorCol < mapCols ) )
                            {
                                screenInit = false;
                                currentScreen = 18;
                                pendingScreen = 7;
                                switch ( mapFlags[cursorRow][cursorCol] )
                                {
                                    case 2:
                                        itemCount = 3;
                                        loadScreen( 14 );
                                        menuLines[2].append( ld.produce );
                                        break;
                                    case 3:
                                        itemCount = 3;
                                        loadScreen( 15 );
                                        menuLines[2].append( ld.timber );
                                        break;
                                    case 4:
                                        itemCount = 3;
                                        loadScreen( 16 );
                                        menuLines[2].append( ld.fish );
                                        break;
                                    case 5:
                                        itemCount = 3;
                                        loadScreen( 17 );
                                        menuLines[2].append( ld.ore );
                                        break;
                                    case 6:
                                        itemCount = 5;
                                        loadScreen( 18 );
                                        menuLines[2].append( ld.goods );
                                        menuLines[4].append( ld.factories - ld.ore / 2 );
                                        break;
                                    case 7:
                                        itemCount = 1;
                                        loadScreen( 19 );
                                        break;
                                    case 8:
                                        itemCount = 1;
                                        loadScreen( 20 );
                                        break;
                                    case 9:
                                        itemCount = 1;
                                        loadScreen( 21 );
                                        break;
                                    case 11:
                                        itemCount = 14;
                                        loadScreen( 13 );
                                        menuLines[2].append( ld.passengers );
                                        menuLines[3].append( ld.produce );
                                        menuLines[4].append( ld.goods );
                                        menuLines[5].append( ld.timber );
                                        menuLines[6].append( ld.ore );
                                        menuLines[7].append( ld.fish );
                                        menuLines[10].append( ld.passengersDelivered );
                                        menuLines[11].append( ld.goodsDelivered );
                                        menuLines[12].append( ld.timberDelivered );
                                        menuLines[13].append( ld.fishDelivered );
                                        break;
                                    default:
                                        itemCount = 7;
                                        loadScreen( 22 );
                                        menuLines[0].append( ld.name );
                                        menuLines[1].append( ld.left ).append( "," ).append( ld.top ).append( ")-(" )
                                                .append( ld.right ).append( "," ).append( ld.bottom ).append( ")" );
                                        menuLines[2].append( ld.room );
                                        menuLines[3].append( ld.population );
                                        menuLines[5].append( cursorCol ).append( " y: " ).append( cursorRow );
                                        byte n = mapTiles[cursorRow][cursorCol];
                                        if ( ( n > 0 ) && ( n < 3 ) )
                                        {
                                            menuLines[6].append( strings[42].toString() );
                                        }
                                        else if ( ( n > 2 ) && ( n < 22 ) )
                                        {
                                            menuLines[6].append( strings[43].toString() );
                                        }
                                        else if ( ( n > 21 ) && ( n < 29 ) )
                                        {
                                            menuLines[6].append( strings[44].toString() );
                                        }
                                        else if ( ( n > 28 ) && ( n < 33 ) )
                                        {
                                            menuLines[6].append( strings[45].toString() );
                                        }
                                        else if ( ( n > 32 ) && ( n < 35 ) )
                                        {
                                            menuLines[6].append( strings[46].toString() );
                                        }
                                        else if ( ( n > 34 ) && ( n < 37 ) )
                                        {
                                            menuLines[6].append( strings[47].toString() );
                                        }
                                        else if ( ( n > 36 ) && ( n < 39 ) )
                                        {
                                            menuLines[6].append( strings[48].toString() );
                                        }
                                        else
                                        {
                                            menuLines[6].append( strings[49].toString() );
                                        }
                                        break;
                                }
                            }
                            break;
                        case 4:
                            // Clearing tool: the building kind on the cell lowers the town's
                            // counter. A depot is forgotten, and a road cell is removed along with
                            // the matching direction bits of its four neighbours.
                            if ( canAct && ! found )
                            {
                                switch ( mapFlags[cursorRow][cursorCol] )
                                {
                                    case 2:
                                        ld.farms--;
                                        break;
                                    case 3:
                                        ld.sawmills--;
                                        break;
                                    case 4:
                                        ld.fisheries--;
                                        break;
                                    case 5:
                                        ld.mines--;
                                        break;
                                    case 6:
                                        ld.factories--;
                                        break;
                                    case 7:
                                        ld.landmarks--;
                                        break;
                                    case 8:
                                        break;
                                    case 9:
                                        ld.houses--;
                                        // Each house block gave 40000 room, so removing one takes
                                        // that back.
                                        ld.room -= 40000L;
                                        break;
                                    case 11:
                                        ld.hasDepot = false;
                                        ld.depotRow = -1;
                                        ld.depotCol = -1;
                                        break;
                                    default:
                                        // The neighbour above loses its row-below bit and is
                                        // redrawn; the neighbours below, right and left lose their
                                        // row-above, column-left and column-right bits in turn.
                                        if ( ( cursorRow > 0 ) && ( ( mapFlags[cursorRow - 1][cursorCol] & ~0x0f ) != 0 ) )
                                        {
                                            mapFlags[cursorRow - 1][cursorCol] &= ~0x40;
                                            setTile( cursorRow - 1, cursorCol,
                                                mapFlags[cursorRow - 1][cursorCol] );
                                        }
                                        if ( ( cursorRow < mapRows - 1 ) && ( ( mapFlags[cursorRow + 1][cursorCol] & ~0x0f ) != 0 ) )
                                        {
                                            mapFlags[cursorRow + 1][cursorCol] &= ~0x10;
                                            setTile( cursorRow + 1, cursorCol,
                                                mapFlags[cursorRow + 1][cursorCol] );
                                        }
                                        if ( ( cursorCol < mapCols - 1 ) && ( ( mapFlags[cursorRow][cursorCol + 1] & ~0x0f ) != 0 ) )
                                        {
                                            mapFlags[cursorRow][cursorCol + 1] &= 0x7f;
                                            setTile( cursorRow, cursorCol + 1,
                                                mapFlags[cursorRow][cursorCol + 1] );
                                        }
                                        if ( ( cursorCol > 0 ) && ( ( mapFlags[cursorRow][cursorCol - 1] & ~0x0f ) != 0 ) )
                                        {
                                            mapFlags[cursorRow][cursorCol - 1] &= ~0x20;
                                            setTile( cursorRow, cursorCol - 1,
                                                mapFlags[cursorRow][cursorCol - 1] );
                                        }
                                        // Clearing a road turns the cell back into plain ground
                                        // with no flags.
                                        mapTiles[cursorRow][cursorCol] = 1;
                                        mapFlags[cursorRow][cursorCol] = 0;
                                        break;
                                }
                                // clear all tiles of a multi-tile building
                                switch ( mapTiles[cursorRow][cursorCol] )
                                {
                                    case 39: case 49: case 53: case 57:
                                        mapTiles[cursorRow + 1][cursorCol] = 1;
                                        mapFlags[cursorRow + 1][cursorCol] = 0;
                                        mapTiles[cursorRow + 1][cursorCol + 1] = 1;
                                        mapFlags[cursorRow + 1][cursorCol + 1] = 0;
                                    case 43: case 45: case 47: case 61:
                                        mapTiles[cursorRow][cursorCol + 1] = 1;
                                        mapFlags[cursorRow][cursorCol + 1] = 0;
                                    case 27: case 28: case 29: case 30:
                                        mapTiles[cursorRow][cursorCol] = 1;
                                        mapFlags[cursorRow][cursorCol] = 0;
                                        break;
                                    case 40: case 50: case 54: case 58:
                                        mapTiles[cursorRow + 1][cursorCol - 1] = 1;
                                        mapFlags[cursorRow + 1][cursorCol - 1] = 0;
                                        mapTiles[cursorRow + 1][cursorCol] = 1;
                                        mapFlags[cursorRow + 1][cursorCol] = 0;
                                    case 44: case 46: case 48: case 62:
                                        mapTiles[cursorRow][cursorCol - 1] = 1;
                                        mapFlags[cursorRow][cursorCol - 1] = 0;
                                        mapTiles[cursorRow][cursorCol] = 1;
                                        mapFlags[cursorRow][cursorCol] = 0;
                                        break;
                                    case 41: case 51: case 55: case 59:
                                        mapTiles[cursorRow - 1][cursorCol + 1] = 1;
                                        mapFlags[cursorRow - 1][cursorCol + 1] = 0;
                                        mapTiles[cursorRow - 1][cursorCol] = 1;
                                        mapFlags[cursorRow - 1][cursorCol] = 0;
                                        mapTiles[cursorRow][cursorCol + 1] = 1;
                                        mapFlags[cursorRow][cursorCol + 1] = 0;
                                        mapTiles[cursorRow][cursorCol] = 1;
                                        mapFlags[cursorRow][cursorCol] = 0;
                                        break;
                                    case 42: case 52: case 56: case 60:
                                        mapTiles[cursorRow - 1][cursorCol - 1] = 1;
                                        mapFlags[cursorRow - 1][cursorCol - 1] = 0;
                                        mapTiles[cursorRow - 1][cursorCol] = 1;
                                        mapFlags[cursorRow - 1][cursorCol] = 0;
                                        mapTiles[cursorRow][cursorCol - 1] = 1;
                                        mapFlags[cursorRow][cursorCol - 1] = 0;
                                        mapTiles[cursorRow][cursorCol] = 1;
                                        mapFlags[cursorRow][cursorCol] = 0;
                                        break;
                                    default:
                                        break;
                                }
                                showCost( cursorRow, cursorCol, buildCosts[selectedTool] );
                            }
                            break;
                        case 5:
                            // Depot tool: only one depot per town. The 2x2 depot gets flag 11, and
                            // each road touching its sides gets a direction bit pointing into the
                            // depot.
                            if ( ! ld.hasDepot )
                            {
                                if ( canAct )
                                {
                                    mapTiles[cursorRow][cursorCol] = 53;
                                    mapTiles[cursorRow][cursorCol + 1] = 54;
                                    mapTiles[cursorRow + 1][cursorCol] = 55;
                                    mapTiles[cursorRow + 1][cursorCol + 1] = 56;
                                    mapFlags[cursorRow][cursorCol] = 11;
                                    mapFlags[cursorRow][cursorCol + 1] = 11;
                                    mapFlags[cursorRow + 1][cursorCol] = 11;
                                    mapFlags[cursorRow + 1][cursorCol + 1] = 11;
                                    // Roads on the right side get the column-left bit, those below
                                    // the row-above bit, those on the left the column-right bit
                                    // and those above the row-below bit.
                                    if ( ( cursorCol < mapCols - 2 ) && ( ( mapFlags[cursorRow][cursorCol + 2] & ~0x0f ) != 0 ) )
                                    {
                                        setTile( cursorRow, cursorCol + 2, ( byte ) -128 );
                                    }
                                    if ( ( cursorCol < mapCols - 2 ) && ( ( mapFlags[cursorRow + 1][cursorCol + 2] & ~0x0f ) != 0 ) )
                                    {
                                        setTile( cursorRow + 1, cursorCol + 2, ( byte ) -128 );
                                    }
                                    if ( ( cursorRow < mapRows - 2 ) && ( ( mapFlags[cursorRow + 2][cursorCol] & ~0x0f ) != 0 ) )
                                    {
                                        setTile( cursorRow + 2, cursorCol, ( byte ) 16 );
                                    }
                                    if ( ( cursorRow < mapRows - 2 ) && ( ( mapFlags[cursorRow + 2][cursorCol + 1] & ~0x0f ) != 0 ) )
                                    {
                                        setTile( cursorRow + 2, cursorCol + 1, ( byte ) 16 );
                                    }
                                    if ( ( cursorCol > 0 ) && ( ( mapFlags[cursorRow][cursorCol - 1] & ~0x0f ) != 0 ) )
                                    {
                                        setTile( cursorRow, cursorCol - 1, ( byte ) 32 );
                                    }
                                    if ( ( cursorCol > 0 ) && ( ( mapFlags[cursorRow + 1][cursorCol - 1] & ~0x0f ) != 0 ) )
                                    {
                                        setTile( cursorRow + 1, cursorCol - 1, ( byte ) 32 );
                                    }
                                    if ( ( cursorRow > 0 ) && ( ( mapFlags[cursorRow - 1][cursorCol] & ~0x0f ) != 0 ) )
                                    {
                                        setTile( cursorRow - 1, cursorCol, ( byte ) 64 );
                                    }
                                    if ( ( cursorRow > 0 ) && ( ( mapFlags[cursorRow - 1][cursorCol + 1] & ~0x0f ) != 0 ) )
                                    {
                                        setTile( cursorRow - 1, cursorCol + 1, ( byte ) 64 );
                                    }
                                    // The new depot is recorded on the town and the town is
                                    // flooded at once, so routes to it can be built without
                                    // reopening the shop.
                                    ld.depotRow = (byte) cursorRow;
                                    ld.depotCol = (byte) cursorCol;
                                    ld.hasDepot = true;
                                    dragUnit = unitIdx;
                                    searchMode = false;
                                    setEdge( ld.depotRow, ld.depotCol, (byte) 0, (byte) -128 );
                                    setEdge( ld.depotRow, ld.depotCol, (byte) 0, (byte) 0 );
                                    showCost( cursorRow, cursorCol, buildCosts[selectedTool] );
                                }
                                break;
                            }
                            // A second depot in the same town is refused with a message naming the
                            // town.
                            if ( canAct )
                            {
                                currentScreen = 18;
                                screenInit = false;
                                itemCount = 4;
                                loadScreen( 6 );
                                menuLines[4].append( ld.name ).append( "." );
                                pendingScreen = 7;
                            }
                            break;
                        case 6:
                            // First FIRE with the road tool starts a drag at the cursor and links
                            // it both ways to any road next to it. It charges one road cell and
                            // holds input for an extra 200 ms so the same press does not end the
                            // drag.
                            if ( ! dragging && canAct )
                            {
                                prevRow = cursorRow;
                                prevCol = cursorCol;
                                dragging = true;
                                lastInput += 200;
                                if ( ( prevRow > 0 ) && ( ( mapFlags[prevRow - 1][prevCol] & ~0x0f ) != 0 ) )
                                {
                                    setTile( prevRow - 1, prevCol, ( byte ) 64 );
                                    setTile( prevRow, prevCol, ( byte ) 16 );
                                }
                                if ( ( prevRow < mapRows - 1 ) && ( ( mapFlags[prevRow + 1][prevCol] & ~0x0f ) != 0 ) )
                                {
                                    setTile( prevRow + 1, prevCol, ( byte ) 16 );
                                    setTile( prevRow, prevCol, ( byte ) 64 );
                                }
                                if ( ( prevCol > 0 ) && ( ( mapFlags[prevRow][prevCol - 1] & ~0x0f ) != 0 ) )
                                {
                                    setTile( prevRow, prevCol - 1, ( byte ) 32 );
                                    setTile( prevRow, prevCol, ( byte ) -128 );
                                }
                                if ( ( prevCol < mapCols - 1 ) && ( ( mapFlags[prevRow][prevCol + 1] & ~0x0f ) != 0 ) )
                                {
                                    setTile( prevRow, prevCol + 1, ( byte ) -128 );
                                    setTile( prevRow, prevCol, ( byte ) 32 );
                                }
                                linkNeighbors( cursorRow, cursorCol );
                                showCost( cursorRow, cursorCol, buildCosts[selectedTool] );
                                trips++;
                                break;
                            }
                            // Second FIRE ends the drag, linking the final cell to neighbouring
                            // roads. A cell left with no direction gets a column-left bit so it
                            // still shows a road tile.
                            if ( dragging )
                            {
                                if ( ( cursorRow > 0 ) && ( ( mapFlags[cursorRow - 1][cursorCol] & ~0x0f ) != 0 ) )
                                {
                                    setTile( cursorRow - 1, cursorCol, ( byte ) 64 );
                                    setTile( cursorRow, cursorCol, ( byte ) 16 );
                                }
                                if ( ( cursorRow < mapRows - 1 ) && ( ( mapFlags[cursorRow + 1][cursorCol] & ~0x0f ) != 0 ) )
                                {
                                    setTile( cursorRow + 1, cursorCol, ( byte ) 16 );
                                    setTile( cursorRow, cursorCol, ( byte ) 64 );
                                }
                                if ( ( cursorCol > 0 ) && ( ( mapFlags[cursorRow][cursorCol - 1] & ~0x0f ) != 0 ) )
                                {
                                    setTile( cursorRow, cursorCol - 1, ( byte ) 32 );
                                    setTile( cursorRow, cursorCol, ( byte ) -128 );
                                }
                                if ( ( cursorCol < mapCols - 1 ) && ( ( mapFlags[cursorRow][cursorCol + 1] & ~0x0f ) != 0 ) )
                                {
                                    setTile( cursorRow, cursorCol + 1, ( byte ) -128 );
                                    setTile( cursorRow, cursorCol, ( byte ) 32 );
                                }
                                if ( ( mapFlags[cursorRow][cursorCol] & ~0x0f ) == 0 )
                                {
                                    setTile( cursorRow, cursorCol, ( byte ) -128 );
                                }
                                linkNeighbors( cursorRow, cursorCol );
                            }
                            dragging = false;
                            break;
                        case 7:
                            // Vehicle tool: a vehicle under the cursor opens its panel instead of
                            // buying another.
                            if ( found )
                            {
                                if ( lb.state == 4 )
                                {
                                    currentScreen = 23;
                                }
                                else
                                {
                                    currentScreen = 20;
                                }
                                pendingScreen = 7;
                                screenInit = false;
                                break;
                            }
                            // Buying a vehicle, limited to 127, copies the array into one a slot
                            // larger and adds a vehicle parked at the town's depot. It starts with
                            // a one-stop route, no cargo, model -1 ordered to become model 0, and
                            // opens its panel.
                            if ( canAct && ( workerCount < 127 ) )
                            {
                                Vehicle[] ldarr = workers;
                                workerCount++;
                                workers = new Vehicle[workerCount];
                                for ( int i = 0; i < workerCount - 1; i++ )
                                {
                                    workers[i] = ldarr[i];
                                }
                                selectedWorker = (byte) ( workerCount - 1 );
                                workers[ selectedWorker ] = new Vehicle();
                                Vehicle leee = workers[ selectedWorker ];
                                leee.state = 3;
                                leee.route = new byte[1];
                                leee.routeIndex = 0;
                                leee.route[0] = unitIdx;
                                leee.posY = ld.depotRow * 16;
                                leee.posX = ld.depotCol * 16;
                                leee.tileY = ld.depotRow;
                                leee.tileX = ld.depotCol;
                                leee.model = -1;
                                leee.orderedModel = 0;
                                leee.trailerGoods1 = -1;
                                leee.orderedGoods1 = -1;
                                leee.orderedGoods2 = -1;
                                leee.trailerGoods2 = -1;
                                leee.trailerLoad1 = 0;
                                leee.trailerLoad2 = 0;
                                leee.loadPending = true;
                                currentScreen = 20;
                                pendingScreen = 7;
                                screenInit = false;
                                break;
                            }
                            // On a cell that is not a depot, a message explains instead.
                            currentScreen = 18;
                            screenInit = false;
                            itemCount = 5;
                            wantLargeList = true;
                            loadScreen( 7 );
                            pendingScreen = 7;
                            break;
                        case 8:
                            if ( canAct )
                            {
                                mapTiles[cursorRow][cursorCol] = 57;
                                mapTiles[cursorRow][cursorCol + 1] = 58;
                                mapTiles[cursorRow + 1][cursorCol] = 59;
                                mapTiles[cursorRow + 1][cursorCol + 1] = 60;
                                mapFlags[cursorRow][cursorCol] = 9;
                                mapFlags[cursorRow][cursorCol + 1] = 9;
                                mapFlags[cursorRow + 1][cursorCol] = 9;
                                mapFlags[cursorRow + 1][cursorCol + 1] = 9;
                                // A house block adds 40000 room and 4000 population to the town
                                // under the cursor.
                                if ( ld.houses < 128 )
                                {
                                    ld.houses++;
                                }
                                ld.room += 40000L;
                                ld.population += 4000L;
                                showCost( cursorRow, cursorCol, buildCosts[selectedTool] );
                            }
                            break;
                        case 9:
                            if ( canAct )
                            {
                                mapTiles[cursorRow][cursorCol] = 61;
                                mapTiles[cursorRow][cursorCol + 1] = 62;
                                mapFlags[cursorRow][cursorCol] = 2;
                                mapFlags[cursorRow][cursorCol + 1] = 2;
                                if ( ld.farms < 128 )
                                {
                                    ld.farms++;
                                }
                                showCost( cursorRow, cursorCol, buildCosts[selectedTool] );
                            }
                            break;
                        case 10:
                            if ( canAct )
                            {
                                mapTiles[cursorRow][cursorCol] = 43;
                                mapTiles[cursorRow][cursorCol + 1] = 44;
                                mapFlags[cursorRow][cursorCol] = 3;
                                mapFlags[cursorRow][cursorCol + 1] = 3;
                                if ( ld.sawmills < 128 )
                                {
                                    ld.sawmills++;
                                }
                                showCost( cursorRow, cursorCol, buildCosts[selectedTool] );
                                break;
                            }
                            // When the building cannot be placed, a message appears only if the
                            // missing nearby tile is the reason.
                            if ( ! hasNeighbor( cursorRow, cursorCol, 9 ) )
                            {
                                currentScreen = 18;
                                screenInit = false;
                                itemCount = 3;
                                wantLargeList = true;
                                loadScreen( 8 );
                                pendingScreen = 7;
                            }
                            break;
                        case 11:
                            if ( canAct )
                            {
                                mapTiles[cursorRow][cursorCol] = 45;
                                mapTiles[cursorRow][cursorCol + 1] = 46;
                                mapFlags[cursorRow][cursorCol] = 4;
                                mapFlags[cursorRow][cursorCol + 1] = 4;
                                if ( ld.fisheries < 128 )
                                {
                                    ld.fisheries++;
                                }
                                showCost( cursorRow, cursorCol, buildCosts[selectedTool] );
                                break;
                            }
                            if ( ! hasNeighbor( cursorRow, cursorCol, 10 ) )
                            {
                                currentScreen = 18;
                                screenInit = false;
                                itemCount = 3;
                                wantLargeList = true;
                                loadScreen( 9 );
                                pendingScreen = 7;
                            }
                            break;
                        case 12:
                            if ( canAct )
                            {
                                mapTiles[cursorRow][cursorCol] = 47;
                                mapTiles[cursorRow][cursorCol + 1] = 48;
                                mapFlags[cursorRow][cursorCol] = 5;
                                mapFlags[cursorRow][cursorCol + 1] = 5;
                                if ( ld.mines < 128 )
                                {
                                    ld.mines++;
                                }
                                showCost( cursorRow, cursorCol, buildCosts[selectedTool] );
                                break;
                            }
                            if ( ! hasNeighbor( cursorRow, cursorCol, 11 ) )
                            {
                                currentScreen = 18;
                                screenInit = false;
                                itemCount = 5;
                                wantLargeList = true;
                                loadScreen( 10 );
                                pendingScreen = 7;
                            }
                            break;
                        case 13:
                            if ( canAct )
                            {
                                mapTiles[cursorRow][cursorCol] = 49;
                                mapTiles[cursorRow][cursorCol + 1] = 50;
                                mapTiles[cursorRow + 1][cursorCol] = 51;
                                mapTiles[cursorRow + 1][cursorCol + 1] = 52;
                                mapFlags[cursorRow][cursorCol] = 6;
                                mapFlags[cursorRow][cursorCol + 1] = 6;
                                mapFlags[cursorRow + 1][cursorCol] = 6;
                                mapFlags[cursorRow + 1][cursorCol + 1] = 6;
                                if ( ld.factories < 128 )
                                {
                                    ld.factories++;
                                }
                                showCost( cursorRow, cursorCol, buildCosts[selectedTool] );
                            }
                            break;
                        case 14:
                            if ( canAct )
                            {
                                mapTiles[cursorRow][cursorCol] = 39;
                                mapTiles[cursorRow][cursorCol + 1] = 40;
                                mapTiles[cursorRow + 1][cursorCol] = 41;
                                mapTiles[cursorRow + 1][cursorCol + 1] = 42;
                                mapFlags[cursorRow][cursorCol] = 7;
                                mapFlags[cursorRow][cursorCol + 1] = 7;
                                mapFlags[cursorRow + 1][cursorCol] = 7;
                                mapFlags[cursorRow + 1][cursorCol + 1] = 7;
                                if ( ld.landmarks < 128 )
                                {
                                    ld.landmarks++;
                                }
                                showCost( cursorRow, cursorCol, buildCosts[selectedTool] );
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // The new cursor cell is checked for the active tool, which also updates the cursor
            // footprint drawn in paint.
            canAct = canPlace( cursorRow, cursorCol );
        }
        else if ( lastKey == 48 )
        {
            currentScreen = 16;
            screenInit = false;
        }
        // Only cursor moves keep the key set, giving repeat every 80 ms while held; every other
        // key acts once per press.
        if ( ! handled )
        {
            lastKey = 0;
            gameAction = 0;
        }
    }

    /**
     * Gives a road cell a direction bit towards an adjacent depot cell, checking left, above,
     * right and below in that order and using only the first depot found.
     */
    private static final void linkNeighbors( int row, int col )
    {
        if ( ( col > 0 ) && ( mapFlags[row][col - 1] == 11 ) )
        {
            setTile( row, col, ( byte ) -128 );
            return;
        }
        if ( ( row > 0 ) && ( mapFlags[row - 1][col] == 11 ) )
        {
            setTile( row, col, ( byte ) 16 );
            return;
        }
        if ( ( col < mapCols - 1 ) && ( mapFlags[row][col + 1] == 11 ) )
        {
            setTile( row, col, ( byte ) 32 );
            return;
        }
        if ( ( row < mapRows - 1 ) && ( mapFlags[row + 1][col] == 11 ) )
        {
            setTile( row, col, ( byte ) 64 );
        }
    }

    // adds road directions to a tile and picks the matching road tile
    private static final void setTile( int row, int col, byte d )
    {
        // Cells outside the map are ignored, so callers may pass neighbours of edge cells.
        if ( ( row < 0 ) || ( col < 0 ) || ( row > mapRows - 1 )
            || ( col > mapCols - 1 ) )
        {
            return;
        }
        // Bits are only added here; removal is done by the caller masking mapFlags before calling
        // with the flags themselves.
        mapFlags[row][col] |= d;
        // The byte is widened with its sign, so the column-left bit makes the value negative.
        // Single or straight directions give straight pieces (23, 25), two-way corners give 22,
        // 24, 27 and 28, and three or four ways give the junction 26; no direction bits give
        // ground (1).
        switch ( mapFlags[row][col] & ~0x0f )
        {
            case -0x80:
            case -0x60:
            case  0x20: mapTiles[row][col] = 23; return;
            case -0x70: mapTiles[row][col] = 28; return;
            case -0x50:
            case -0x30:
            case -0x20:
            case -0x10:
            case  0x70: mapTiles[row][col] = 26; return;
            case -0x40: mapTiles[row][col] = 24; return;
            case  0x10:
            case  0x40:
            case  0x50: mapTiles[row][col] = 25; return;
            case  0x30: mapTiles[row][col] = 27; return;
            case  0x60: mapTiles[row][col] = 22; return;
            default:    mapTiles[row][col] =  1; return;
        }
    }

    /**
     * Returns 0..n-1 from the low byte of a random int: for n = 10, 10 * 255 >> 8 = 9. The values
     * are close to even but not exactly.
     */
    public final static int randomInt( int n )
    {
        return n * ( random.nextInt() & 0xff ) >> 8;
    }

    /**
     * Draws the visible part of the map. The translation lets cells be drawn at their map pixel
     * positions. Tile ids count from 1 in an eight-wide sheet, so id 23 is sheet cell 22, row 2,
     * column 6; id 0 takes a cell from spriteImage.
     */
    private final void drawMap( Graphics graphics )
    {
        // Only cells inside the view are drawn: offsetY -512 starts at row 32 and covers viewRows
        // rows, cut at the map edge.
        int rowA = -offsetY / 16;
        int colA = -offsetX / 16;
        int rowB = rowA + viewRows;
        int colB = colA + viewCols;
        if ( rowB > mapRows ) { rowB = mapRows; }
        if ( colB > mapCols ) { colB = mapCols; }
        graphics.translate( offsetX, offsetY );
        for ( int row = rowA; row < rowB; row++ )
        {
            for ( int col = colA; col < colB; col++ )
            {
                // The visit mark bit is masked so marked tiles still draw their piece.
                int t = mapTiles[row][col] & 0x7f;
                int x = col * 16;
                int y = row * 16;
                graphics.setClip( x, y, 16, 16 );
                if ( t > 0 )
                {
                    t = t - 1;
                    int tc = t / 8;
                    int tw = t - tc * 8;
                    graphics.drawImage(
                        tileImage,
                        x - tw * 16,
                        y - tc * 16,
                        anchor );
                }
                else
                {
                    graphics.drawImage( spriteImage, x - 96, y - 32, anchor );
                }
            }
        }
        // The translation is undone so later drawing uses screen coordinates again.
        graphics.translate( -offsetX, -offsetY );
    }

    /**
     * Turns a direction code a quarter turn per step through column-left, row-above, column-right,
     * row-below; two steps reverse it. Any other value, such as 0, comes back unchanged.
     */
    public final static byte rotateDir( byte oldDir, int direction )
    {
        byte newDir = oldDir;
        for ( int i = direction; i != 0; --i )
        {
            switch ( newDir )
            {
                case -128: newDir = 16; break;
                case 16: newDir = 32; break;
                case 32: newDir = 64; break;
                case 64: newDir = -128; break;
                default: break;
            }
        }
        return newDir;
    }

    /**
     * Recounts every town's buildings by scanning its rectangle in mapFlags, dividing cell counts
     * by footprint size (a 2x2 house block has four cells). It records the first depot cell found,
     * sets the land flags from tile ranges and derives room as offices * 1000 + houses * 40000.
     */
    private static final void computeStats()
    {
        for ( int i = unitCount - 1; i > -1; i-- )
        {
            short x = 0;
            short y = 0;
            short z = 0;
            short k = 0;
            short t = 0;
            short p = 0;
            short e = 0;
            short w = 0;
            Stats ld = units[i];
            // The depot is found again from the map, so it is cleared first; scanning row by row
            // finds the depot's top-left cell.
            ld.hasDepot = false;
            for ( int r = ld.top; r < ld.bottom; r++ )
            {
                for ( int q = ld.left; q < ld.right; q++ )
                {
                    switch ( mapFlags[r][q] )
                    {
                        case  2: x++; break;
                        case  3: y++; break;
                        case  4: z++; break;
                        case  5: k++; break;
                        case  6: t++; break;
                        case  7: p++; break;
                        case  8: e++; break;
                        case  9: w++; break;
                        case 11:
                            if ( ! ld.hasDepot )
                            {
                                ld.hasDepot = true;
                                ld.depotRow = r;
                                ld.depotCol = q;
                            }
                            break;
                        default:
                            break;
                    }
                    if ( ! ld.hasForest && ( mapTiles[r][q] > 28 ) && ( mapTiles[r][q] < 33 ) )
                    {
                        ld.hasForest = true;
                    }
                    if ( ! ld.hasLake && ( mapTiles[r][q] > 2 ) && ( mapTiles[r][q] < 9 ) )
                    {
                        ld.hasLake = true;
                    }
                    if ( ! ld.hasRiver && ( mapTiles[r][q] > 8 ) && ( mapTiles[r][q] < 22 ) )
                    {
                        ld.hasRiver = true;
                    }
                    if ( ! ld.hasDeposit && ( mapTiles[r][q] > 32 ) && ( mapTiles[r][q] < 35 ) )
                    {
                        ld.hasDeposit = true;
                    }
                }
            }
            ld.farms = ( byte ) ( x / 2 );
            ld.sawmills = ( byte ) ( y / 2 );
            ld.fisheries = ( byte ) ( z / 2 );
            ld.mines = ( byte ) ( k / 2 );
            ld.factories = ( byte ) ( t / 4 );
            ld.landmarks = ( byte ) ( p / 4 );
            ld.offices = ( byte ) ( e / 2 );
            ld.houses = ( byte ) ( w / 4 );
            ld.room = ld.offices * 1000 + ld.houses * 40000;
        }
    }

    /**
     * Handles one key on any screen other than the map. Menus move selection with wrap-around,
     * FIRE or key -6 confirm, key -7 usually goes back. Keys are cleared at the end unless a
     * screen asked for its action to repeat through lastGameAction.
     */
    private static final void handleMenuInput()
    {
        int lastGameAction = -999;
        switch ( currentScreen )
        {
            case 1:
                nextScreen = 2;
                ready = false;
                break;
            case 2:
                nextScreen = 3;
                ready = false;
                break;
            case 3:
                // Up and left move up, down and right move down, both wrapping; the first item is
                // unreachable while noSave is set.
                if ( ( gameAction != Canvas.FIRE ) && ( lastKey != -6 ) )
                {
                    if ( ( gameAction != Canvas.UP ) && ( gameAction != Canvas.LEFT ) )
                    {
                        if ( ( gameAction != Canvas.DOWN ) && ( gameAction != Canvas.RIGHT ) )
                        {
                            break;
                        }
                        if ( selection < itemCount - 1 )
                        {
                            selection++;
                            break;
                        }
                        selection = (byte) ( noSave ? 1 : 0 );
                        break;
                    }
                    if ( selection > ( noSave ? 1 : 0 ) )
                    {
                        selection--;
                        break;
                    }
                    selection = (byte) ( itemCount - 1 );
                    break;
                }
                playSound( 4 );
                // Items in order: resume saved game, choose level, sound, help, high scores,
                // about, and exit, which ends the run loop.
                switch ( selection )
                {
                    case 0:
                        nextScreen = 7;
                        ready = false;
                        loadSaved = true;
                        break;
                    case 1:
                        nextScreen = 10;
                        ready = false;
                        break;
                    case 2:
                        nextScreen = 12;
                        break;
                    case 3:
                        nextScreen = 5;
                        ready = false;
                        break;
                    case 4:
                        nextScreen = 4;
                        ready = false;
                        break;
                    case 5:
                        ready = false;
                        nextScreen = 13;
                        break;
                    case 6:
                        exiting = true;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
            case 13:
                if ( lastKey == -7 )
                {
                    nextScreen = 3;
                    ready = false;
                }
                // These screens keep the held action so nothing repeats beyond the -7 check.
                lastGameAction = gameAction;
                break;
            case 5:
                if ( lastKey == -7 )
                {
                    nextScreen = 3;
                    ready = false;
                    break;
                }
                if ( ( lastKey == 0 ) && ( gameAction == 0 ) )
                {
                    break;
                }
                switch( gameAction )
                {
                    case Canvas.UP:
                    case Canvas.LEFT:
                        lastGameAction = gameAction;
                        // Scrolling is a speed, not a position: each press changes the drift by
                        // one pixel per paint, up to 16 either way.
                        if ( listScroll > -16 )
                        {
                            listScroll--;
                        }
                        break;
                    case Canvas.RIGHT:
                    case Canvas.DOWN:
                        lastGameAction = gameAction;
                        if ( listScroll < 16 )
                        {
                            listScroll++;
                        }
                        break;
                    default:
                        if ( lastKey == -7 )
                        {
                            nextScreen = 3;
                            ready = false;
                        }
                        break;
                }
                break;
            case 10:
            {
                if ( lastKey == -7 )
                {
                    nextScreen = 3;
                    break;
                }
                if ( ( gameAction != Canvas.FIRE ) && ( lastKey != -6 ) )
                {
                    // Left and right cycle through levels 0..8 by rebuilding screen 10 for the new
                    // selection.
                    if ( gameAction == Canvas.LEFT )
                    {
                        screenInit = false;
                        listScroll = 0; listOffset = 0; scrollPad = 0;
                        if ( selection > 0 )
                        {
                            selection--;
                        }
                        else
                        {
                            selection = 8;
                        }
                        nextScreen = 10;
                        break;
                    }
                    if ( gameAction == Canvas.RIGHT )
                    {
                        screenInit = false;
                        listScroll = 0; listOffset = 0; scrollPad = 0;
                        if ( selection < 8 )
                        {
                            selection++;
                        }
                        else
                        {
                            selection = 0;
                        }
                        nextScreen = 10;
                    }
                    break;
                }
                // Counts won levels before the chosen one. Levels 3..7 open only when all earlier
                // levels are won: level 4 needs v = 4.
                int v = 0;
                for ( int i = 0; i < selection; i++ )
                {
                    if ( ( unlockedBits & ( 1 << ( i + 1 ) ) ) > 0 )
                    {
                        v++;
                    }
                }
                if ( ( selection > 2 ) && ( selection != 8 ) && ( v < selection ) )
                {
                    currentScreen = 18;
                    pendingScreen = 10;
                    screenInit = false;
                    itemCount = 7;
                    wantLargeList = true;
                    loadScreen( 26 );
                    break;
                }
                loadSaved = false;
                nextScreen = 7;
                ready = false;
                levelIndex = selection;
                break;
            }
            case 11:
                // Key -6 confirms the name and inserts the score above the first lower entry,
                // shifting the rest down. A score of 6000 against 10001, 8840, 5600 goes into slot
                // 2, and the screen then moves to the high scores or the menu.
                if ( lastKey == -6 )
                {
                    boolean placed = false;
                    playerName = menuLines[11].toString();
                    for ( int i = 0; i < 5; i++ )
                    {
                        if ( score > highScores[i] )
                        {
                            for ( int j = 4; j > i; j-- )
                            {
                                highScores[j] = highScores[j - 1];
                                highNames[j] = highNames[j - 1];
                            }
                            highScores[i] = score;
                            highNames[i] = new StringBuffer( playerName );
                            placed = true;
                            break;
                        }
                    }
                    nextScreen = ( placed ? ( byte ) 4 : ( byte ) 3 );
                    ready = false;
                    break;
                }
                // phone keys 2..9 cycle through their letters
                if ( ( lastKey > 49 ) && ( lastKey <= 57 ) )
                {
                    inputChar = (char) ( lastKey - 50 );
                    inputChar *= 3;
                    if ( lastKey > 55 )
                    {
                        inputChar++;
                    }
                    inputChar += 65 + charIndex;
                    if ( charIndex < ( lastKey != 55 && lastKey != 57 ? 2 : 3 ) )
                    {
                        charIndex++;
                    }
                    else
                    {
                        charIndex = 0;
                    }
                    menuLines[11].setCharAt( nameCursor, inputChar );
                    break;
                }
                switch ( gameAction )
                {
                    case Canvas.LEFT:
                        if ( nameCursor > 0 )
                        {
                            nameCursor--;
                        }
                        else
                        {
                            nameCursor = 5;
                        }
                        inputChar = menuLines[11].charAt( nameCursor );
                        break;
                    case Canvas.RIGHT:
                    case Canvas.FIRE:
                        if ( nameCursor < 5 )
                        {
                            nameCursor++;
                        }
                        else
                        {
                            nameCursor = 0;
                        }
                        inputChar = menuLines[11].charAt( nameCursor );
                        break;
                    // Any other key writes '-' at the cursor.
                    default:
                        inputChar = '-';
                        menuLines[11].setCharAt( nameCursor, inputChar );
                        break;
                }
                break;
            case 12:
                if ( lastKey == -7 )
                {
                    nextScreen = 3;
                    ready = false;
                    break;
                }
                if ( ( gameAction != Canvas.FIRE ) && ( lastKey != -6 ) )
                {
                    break;
                }
                // Confirming toggles sound; turning it off also stops a playing tune, and leaving
                // this screen saves the setting.
                soundOn = ! soundOn;
                if ( ! soundOn )
                {
                    stopSound();
                }
                break;
            case 15:
            {
                if ( ( lastKey != -6 ) && ( gameAction != Canvas.FIRE ) )
                {
                    if ( lastKey == -7 )
                    {
                        selectedTool = savedSelection;
                        currentScreen = 7;
                        dragging = false;
                        break;
                    }
                    int spacerWidth = ( screenWidth -
                        boldFont.stringWidth( strings[0].toString() ) ) - 6;
                    int shopX = ( 6 + spacerWidth - ( ( spacerWidth / 16 ) * 16 ) ) / 2;
                    switch( gameAction )
                    {
                        case Canvas.UP:
                            // With the speed tool, up raises speed (slower game) to at most 11 and
                            // down lowers it to at least 1.
                            if ( ( selectedTool == 3 ) && ( speed < 11 ) )
                            {
                                speed++;
                            }
                            break;
                        case Canvas.LEFT:
                            // Left moves the cursor inside the visible strip and scrolls only at
                            // its left end; right does the same and stops scrolling at tool 14.
                            if ( shopCursorX > 0 )
                            {
                                shopCursorX -= 16;
                            }
                            else if ( shopScrollX < 0 )
                            {
                                shopScrollX += 16;
                            }
                            screenInit = false;
                            listScroll = 0; listOffset = 0; scrollPad = 0;
                            break;
                        case Canvas.RIGHT:
                            if ( shopCursorX < ( spacerWidth - 2 * shopX ) / 16 * 16 )
                            {
                                shopCursorX += 16;
                            }
                            else if ( selectedTool < 14 )
                            {
                                shopScrollX -= 16;
                            }
                            screenInit = false;
                            listScroll = 0; listOffset = 0; scrollPad = 0;
                            break;
                        case Canvas.DOWN:
                            if ( ( selectedTool == 3 ) && ( speed > 1 ) )
                            {
                                speed--;
                            }
                            break;
                        default:
                            break;
                    }
                    // The selected tool follows from scroll and cursor, for example (32 + 64) / 16
                    // = 6.
                    selectedTool = (byte) ( ( -shopScrollX + shopCursorX ) / 16 );
                    lastGameAction = gameAction;
                    break;
                }
                // FIRE on tool 1 opens the stats pages, tool 2 the minimap, tool 3 stays here for
                // speed changes, and any other tool returns to the map with its placement checked.
                if ( selectedTool == 1 )
                {
                    currentScreen = 24;
                    selection = 0;
                    screenInit = false;
                    break;
                }
                if ( selectedTool == 2 )
                {
                    currentScreen = 16;
                    screenInit = false;
                    break;
                }
                if ( selectedTool != 3 )
                {
                    currentScreen = 7;
                    canAct = canPlace( cursorRow, cursorCol );
                }
                break;
            }
            case 16:
            {
                // Arrows move the build cursor across the minimap and scroll the main view as on
                // the map. FIRE or key -7 drops the minimap image and returns to the map.
                if ( ( lastKey != -7 ) && ( gameAction != Canvas.FIRE ) )
                {
                    int yt = cursorRow * 16 + offsetY;
                    int xt = cursorCol * 16 + offsetX;
                    switch ( gameAction )
                    {
                        case Canvas.UP:
                            if ( cursorRow > 0 )
                            {
                                cursorRow--;
                            }
                            if ( ( yt <= 32 ) && ( offsetY < 0 ) )
                            {
                                offsetY += 16;
                            }
                            break;
                        case Canvas.LEFT:
                            if ( xt > 0 )
                            {
                                cursorCol--;
                            }
                            if ( ( xt <= 32 ) && ( offsetX < 0 ) )
                            {
                                offsetX += 16;
                            }
                            break;
                        case Canvas.RIGHT:
                            if ( ( xt < screenWidth - 16 ) && ( cursorCol < mapCols - 2 ) )
                            {
                                cursorCol++;
                            }
                            if ( ( xt >= screenWidth - 48 ) && ( offsetX > -mapCols * 16 + screenWidth ) )
                            {
                                offsetX -= 16;
                            }
                            break;
                        case Canvas.DOWN:
                            if ( ( yt < screenHeight - 16 ) && ( cursorRow < mapRows - 1 ) )
                            {
                                cursorRow++;
                            }
                            if ( ( yt >= screenHeight - 48 ) && ( offsetY > -mapRows * 16 + screenHeight ) )
                            {
                                offsetY -= 16;
                            }
                            break;
                        default:
                            break;
                    }
                    lastGameAction = gameAction;
                    break;
                }
                backBuffer = null;
                backGraphics = null;
                currentScreen = 7;
                screenInit = false;
                break;
            }
            case 17:
                // Key -7 goes back to the route list; left and right pick a town and FIRE adds it
                // to the route.
                if ( lastKey == -7 )
                {
                    backBuffer = null;
                    backGraphics = null;
                    currentScreen = 19;
                    screenInit = false;
                }
                switch( gameAction )
                {
                    case Canvas.LEFT:
                        if ( selectedUnit > 0 )
                        {
                            selectedUnit--;
                            break;
                        }
                        selectedUnit = (byte) ( unitCount - 1 );
                        break;
                    case Canvas.RIGHT:
                        if ( selectedUnit < unitCount - 1 )
                        {
                            selectedUnit++;
                            break;
                        }
                        selectedUnit = 0;
                        break;
                    case Canvas.FIRE:
                    {
                        int length = workers[selectedWorker].route.length;
                        // The last stop is where the new stop must connect from; a one-stop route
                        // uses its only stop.
                        byte end = workers[selectedWorker].route[length > 1 ? length - 1 : 0];
                        if ( end == selectedUnit )
                        {
                            break;
                        }
                        // A town is added only when it has a depot and is connected by road to the
                        // last stop; otherwise a message explains which condition failed and
                        // returns here.
                        if ( units[selectedUnit].hasDepot )
                        {
                            if ( connected[selectedUnit][end] )
                            {
                                byte[] oldRoute = workers[selectedWorker].route;
                                length++;
                                workers[selectedWorker].route = new byte[length];
                                for ( int i = 0; i < length - 1; i++ )
                                {
                                    workers[selectedWorker].route[i] = oldRoute[i];
                                }
                                workers[selectedWorker].route[length - 1] = selectedUnit;
                                break;
                            }
                            currentScreen = 18;
                            screenInit = false;
                            itemCount = 5;
                            loadScreen( 12 );
                            menuLines[1].append( units[selectedUnit].name );
                            menuLines[4].append( units[end].name );
                            pendingScreen = 17;
                            break;
                        }
                        currentScreen = 18;
                        screenInit = false;
                        itemCount = 4;
                        loadScreen( 25 );
                        menuLines[1].append( units[selectedUnit].name );
                        pendingScreen = 17;
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 18:
                // Dismissing a message returns to its pending screen. Screens 3, 10 and 11 need a
                // full change that reloads their images, the rest just become current again.
                if ( pendingScreen == 3 )
                {
                    nextScreen = 3;
                }
                else if ( pendingScreen == 10 )
                {
                    nextScreen = 10;
                }
                else if ( pendingScreen == 11 )
                {
                    nextScreen = 11;
                }
                else
                {
                    currentScreen = pendingScreen;
                }
                screenInit = false;
                break;
            case 19:
                // Key -6 deletes the selected stop, keeping at least one and shifting routeIndex
                // if it pointed past the removed stop. The stop the vehicle is at cannot be
                // removed and a message explains.
                if ( lastKey == -6 )
                {
                    int rr = workers[selectedWorker].route.length;
                    if ( workers[selectedWorker].routeIndex != selection )
                    {
                        if ( rr > 1 )
                        {
                            byte[] oldRoute = workers[selectedWorker].route;
                            workers[selectedWorker].route = new byte[rr - 1];
                            int idn = 0;
                            for ( int i = 0; i < rr; i++ )
                            {
                                if ( i != selection )
                                {
                                    workers[selectedWorker].route[idn] = oldRoute[i];
                                    idn++;
                                }
                            }
                            if ( workers[selectedWorker].routeIndex > selection )
                            {
                                workers[selectedWorker].routeIndex--;
                            }
                            if ( selection > 0 ) { selection--; }
                        }
                    }
                    else
                    {
                        currentScreen = 18;
                        itemCount = 5;
                        wantLargeList = true;
                        loadScreen( 11 );
                        pendingScreen = 19;
                    }
                    screenInit = false;
                    break;
                }
                if ( lastKey == -7 )
                {
                    currentScreen = 20;
                    screenInit = false;
                    break;
                }
                switch ( gameAction )
                {
                    case Canvas.UP:
                        if ( selection > 0 )
                        {
                            selection--;
                            break;
                        }
                        selection = (byte) ( workers[selectedWorker].route.length - 1 );
                        break;
                    case Canvas.DOWN:
                        if ( selection < workers[selectedWorker].route.length - 1 )
                        {
                            selection++;
                            break;
                        }
                        selection = 0;
                        break;
                    case Canvas.FIRE:
                        screenInit = false;
                        currentScreen = 17;
                        break;
                    default:
                        break;
                }
                break;
            case 20:
                if ( lastKey == -7 )
                {
                    currentScreen = 7;
                    screenInit = false;
                    break;
                }
                // Key -6 acts like FIRE on the vehicle panels.
                if ( lastKey == -6 ) { gameAction = Canvas.FIRE; }
                switch ( gameAction )
                {
                    case Canvas.UP:
                        if ( selection > 0 )
                        {
                            selection--;
                            break;
                        }
                        selection = 2;
                        break;
                    case Canvas.DOWN:
                        if ( selection < 2 )
                        {
                            selection++;
                            break;
                        }
                        selection = 0;
                        break;
                    case Canvas.FIRE:
                        switch ( selection )
                        {
                            case 0:
                                currentScreen = 22;
                                break;
                            case 1:
                                // Cargo can only be chosen for models other than 0, which have
                                // trailers.
                                if ( workers[selectedWorker].orderedModel != 0 )
                                {
                                    currentScreen = 21;
                                }
                                break;
                            case 2:
                                currentScreen = 19;
                                screenInit = false;
                                break;
                            default:
                                break;
                        }
                        screenInit = false;
                        break;
                    default:
                        break;
                }
                break;
            case 21:
                if ( lastKey == -7 )
                {
                    currentScreen = 20;
                    screenInit = false;
                    break;
                }
                if ( lastKey == -6 ) { gameAction = Canvas.FIRE; }
                switch ( gameAction )
                {
                    case Canvas.UP:
                        selection = 0;
                        break;
                    case Canvas.LEFT:
                        if ( upgradeChoice > -1 )
                        {
                            upgradeChoice--;
                        }
                        break;
                    case Canvas.RIGHT:
                        if ( upgradeChoice < 4 )
                        {
                            upgradeChoice++;
                        }
                        break;
                    case Canvas.DOWN:
                        selection = 1;
                        break;
                    case Canvas.FIRE:
                        // The choice is only an order; run applies and charges it at the vehicle's
                        // next load.
                        if ( workers[selectedWorker].orderedModel != 0 )
                        {
                            switch ( selection )
                            {
                                case 0: workers[selectedWorker].orderedGoods1 = upgradeChoice; break;
                                case 1: workers[selectedWorker].orderedGoods2 = upgradeChoice; break;
                                default: break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 22:
                if ( lastKey == -7 )
                {
                    currentScreen = 20;
                    screenInit = false;
                    break;
                }
                if ( lastKey == -6 ) { gameAction = Canvas.FIRE; }
                switch ( gameAction )
                {
                    case Canvas.LEFT:
                        if ( selection > 0 )
                        {
                            selection--;
                        }
                        break;
                    case Canvas.RIGHT:
                        if ( selection < 3 )
                        {
                            selection++;
                        }
                        break;
                    case Canvas.FIRE:
                        // Choosing model 0 also cancels any ordered trailer cargo.
                        workers[selectedWorker].orderedModel = selection;
                        if ( workers[selectedWorker].orderedModel == 0 )
                        {
                            workers[selectedWorker].orderedGoods1 = -1;
                            workers[selectedWorker].orderedGoods2 = -1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 23:
                if ( lastKey == -6 )
                {
                    // Paying the repair charge of 200 sets the broken vehicle moving again.
                    showCost( workers[selectedWorker].tileY, workers[selectedWorker].tileX, 200 );
                    workers[selectedWorker].state = 2;
                    currentScreen = 7;
                    screenInit = false;
                    break;
                }
                if ( lastKey == -7 )
                {
                    currentScreen = 7;
                    screenInit = false;
                }
                break;
            case 24:
                if ( lastKey == -7 )
                {
                    currentScreen = 15;
                    screenInit = false;
                    break;
                }
                switch ( gameAction )
                {
                    case Canvas.LEFT:
                        if ( selection > 0 )
                        {
                            selection--;
                        }
                        else
                        {
                            selection = (byte) ( itemCount - 1 );
                        }
                        screenInit = false;
                        break;
                    case Canvas.RIGHT:
                        if ( selection < itemCount - 1 )
                        {
                            selection++;
                        }
                        else
                        {
                            selection = 0;
                        }
                        screenInit = false;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Keys are cleared so each press acts once; screens that stored lastGameAction keep their
        // action set, so the next pass repeats it.
        lastKey = 0;
        gameAction = 0;
        if ( lastGameAction != -999 )
        {
            gameAction = lastGameAction;
        }
    }

    /**
     * Fills backBuffer with ground cells chosen at random from the first two cells of tileImage.
     * It needs tileImage and backGraphics loaded first.
     */
    private static final void drawBackground()
    {
        for ( int r = 0; r < viewRows; r++ )
        {
            for ( int q = 0; q < viewCols; q++ )
            {
                int xt = q * 16;
                int yt = r * 16;
                backGraphics.setClip( xt, yt, 16, 16 );
                switch ( randomInt( 2 ) )
                {
                    case 0:
                        backGraphics.drawImage(
                            tileImage,
                            xt,
                            yt,
                            anchor );
                        break;
                    case 1:
                        backGraphics.drawImage(
                            tileImage,
                            xt - 16,
                            yt,
                            anchor );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Writes unlocked levels, the sound and backlight settings and the high-score table to store
     * TT_S, in the order the constructor reads them.
     */
    private static final void saveSettings()
    {
        // On roughly one call in ten the store is deleted first and then made again below.
        if ( randomInt( 10 ) == 1 )
        {
            deleteRecord( "TT_S" );
        }
        DataOutputStream outputStream = null;
        RecordStore recordStore = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        outputStream = new DataOutputStream( baos );
        try
        {
            RecordEnumeration enumeration;
            recordStore = RecordStore.openRecordStore( "TT_S", true );
            enumeration = recordStore.enumerateRecords( null, null, false );
            outputStream.writeShort( unlockedBits );
            outputStream.writeBoolean( soundOn );
            outputStream.writeBoolean( backlight );
            for ( int i = 0; i < 5; i++ )
            {
                outputStream.writeUTF( highNames[i].toString() );
                outputStream.writeInt( highScores[i] );
            }
            if ( enumeration.hasNextElement() )
            {
                recordStore.setRecord(
                    enumeration.nextRecordId(),
                    baos.toByteArray(),
                    0,
                    baos.toByteArray().length );
            }
            else
            {
                recordStore.addRecord( baos.toByteArray(), 0, baos.toByteArray().length );
            }
            enumeration.destroy();
            recordStore.closeRecordStore();
            outputStream.close();
            baos.close();
        } catch ( Exception e )
        {
        }
    }

    /**
     * Loads images selected by bits: 4 the map tiles, 2 the icons, 8 the sprites, and 1 a
     * screen-sized back buffer. Each image is decoded from the resource's data before release.
     */
    private static final void loadImages( int n )
    {
        if ( ( n & 4 ) != 0 )
        {
            ResourceLoader.setResourceIndex( 1 );
            ResourceLoader.loadResource( 0 );
            tileImage = Image.createImage( ResourceLoader.data, 0, ResourceLoader.getDataSize() );
            ResourceLoader.release();
        }
        if ( ( n & 2 ) != 0 )
        {
            ResourceLoader.setResourceIndex( 11 );
            ResourceLoader.loadResource( 0 );
            iconImage = Image.createImage( ResourceLoader.data, 0, ResourceLoader.getDataSize() );
            ResourceLoader.release();
        }
        if ( ( n & 8 ) != 0 )
        {
            ResourceLoader.setResourceIndex( 11 );
            ResourceLoader.loadResource( 1 );
            spriteImage = Image.createImage( ResourceLoader.data, 0, ResourceLoader.getDataSize() );
            ResourceLoader.release();
        }
        if ( ( n & 1 ) != 0 )
        {
            backBuffer = Image.createImage( screenWidth, screenHeight );
            backGraphics = backBuffer.getGraphics();
        }
    }

    /**
     * Performs a full screen change: frees images and per-game arrays, saves when leaving the map
     * or a settings screen, then builds nextScreen's images, text and background. It ends by
     * making nextScreen current and setting ready.
     */
    private static final void changeScreen()
    {
        autoTimeout = 0;
        backBuffer = null;
        backGraphics = null;
        tileImage = null;
        iconImage = null;
        spriteImage = null;
        ResourceLoader.setResourceIndex( 1 );
        switch ( currentScreen )
        {
            case 3:
                if ( nextScreen == 10 )
                {
                    selection = 0;
                }
                break;
            case 7:
                flashTime = null;
                flashValue = null;
                flashX = null;
                flashY = null;
                flashActive = null;
                // Leaving the map always saves the game, so the menu's resume item can restore it.
                saveGame();
                gameAction = 0;
                break;
            case 11:
            case 12:
                saveSettings();
                break;
            default:
                break;
        }
        // The map is freed on every change, so returning to the map always rebuilds it through
        // loadGame or newGame.
        mapTiles = null;
        mapFlags = null;
        listScroll = 0;
        listOffset = 0;
        scrollPad = 0;
        menuLines = null;
        switch ( nextScreen )
        {
            case 1:
            case 6:
            {
                loadImages( 1 );
                autoTimeout = 2000;
                pendingScreen = 2;
                ResourceLoader.setResourceIndex( 3 );
                ResourceLoader.loadResource( 0 );
                Image image = Image.createImage( ResourceLoader.data, 0, ResourceLoader.getDataSize() );
                ResourceLoader.release();
                int w = image.getWidth();
                int h = image.getHeight();
                // The fill colour behind the splash image depends on the image's width.
                if ( w == 84 )
                {
                    backGraphics.setColor( 0, 0, 0 );
                    backGraphics.fillRect( 0, 0, screenWidth, screenHeight );
                }
                else if ( w == 119 )
                {
                    backGraphics.setColor( 246, 7, 8 );
                    backGraphics.fillRect( 0, 0, screenWidth, screenHeight );
                }
                backGraphics.setClip( ( screenWidth - w ) / 2, ( screenHeight - h ) / 2, w, h );
                backGraphics.drawImage( image, ( screenWidth - w ) / 2, ( screenHeight - h ) / 2, anchor );
                break;
            }
            case 2:
            {
                loadImages( 1 );
                autoTimeout = 3000;
                pendingScreen = 3;
                ResourceLoader.setResourceIndex( 3 );
                ResourceLoader.loadResource( 1 );
                Image image = Image.createImage( ResourceLoader.data, 0, ResourceLoader.getDataSize() );
                ResourceLoader.release();
                int w = image.getWidth();
                int h = image.getHeight();
                backGraphics.setClip( ( screenWidth - w ) / 2, ( screenHeight - h ) / 2, w, h );
                backGraphics.drawImage( image, ( screenWidth - w ) / 2, ( screenHeight - h ) / 2, anchor );
                break;
            }
            case 3:
                selection = (byte) ( noSave ? 1 : 0 );
                itemCount = 6;
                playSound( 0 );
                // All images are loaded to draw the background and title bar; tiles and sprites
                // are then dropped, and only icons stay for the menu arrow.
                loadImages( 1 | 2 | 4 | 8 );
                drawBackground();
                tileImage = null;
                spriteImage = null;
                itemCount = 7;
                loadScreen( 23 );
                drawPanel( backGraphics, ( screenWidth - 96 ) / 2, 4, 96, 16, 3 );
                break;
            case 4:
                loadImages( 1 | 4 );
                drawBackground();
                drawPanel( backGraphics, 8, 4, screenWidth - 16, screenHeight - 24, 0 );
                drawPanel( backGraphics, 12, 8, screenWidth - 24, 15, 2 );
                drawPanel( backGraphics, 12, 28, screenWidth - 24, screenHeight - 52, 1 );
                frameCounter = screenHeight / 2;
                menuLines = null;
                menuLines = new StringBuffer[5];
                for ( int i = 0; i < 5; i++ )
                {
                    menuLines[i] = new StringBuffer();
                    menuLines[i].append( highNames[i].toString() ).append( " " ).append( highScores[i] );
                }
                break;
            case 5:
            {
                loadImages( 1 | 2 | 4 | 8 );
                frameCounter = screenHeight / 2;
                drawBackground();
                tileImage = null;
                drawPanel( backGraphics, 8, 4, screenWidth - 16, screenHeight - 24, 0 );
                drawPanel( backGraphics, 12, 8, screenWidth - 24, 15, 2 );
                drawPanel( backGraphics, 12, 28, screenWidth - 24, screenHeight - 52, 1 );
                ResourceLoader.setResourceIndex( 2 );
                ResourceLoader.loadResource( 33 );
                TextParser table = new TextParser();
                table.setData( ResourceLoader.data );
                ResourceLoader.release();
                table.columns = boldFont.charWidth( 'B' );
                menuLines = table.wrapLines( 110 );
                break;
            }
            case 7:
            {
                gameAction = 0;
                selectedUnit = 0;
                canAct = false;
                dragging = false;
                bankrupt = false;
                noSave = false;
                TextParser table = new TextParser();
                table.loadText( 0 );
                // Tool names and descriptions are loaded only once and kept across games.
                if ( screenNames == null )
                {
                    screenNames = table.splitLines();
                }
                table.loadText( 1 );
                if ( toolDescriptions == null )
                {
                    toolDescriptions = table.splitLines();
                }
                loadImages( 4 | 8 );
                // Flash slots and history arrays are allocated before loading, since loadGame and
                // newGame fill the history.
                flashTime  = new long [20];
                flashValue = new int  [20];
                flashX     = new int  [20];
                flashY     = new int  [20];
                flashActive = new boolean  [20];
                moneyHistory = new int [50];
                profitHistory = new int [50];
                if ( loadSaved )
                {
                    loadGame();
                }
                else
                {
                    newGame();
                }
                loadSaved = false;
                // Each depot is flooded twice, marking with -128 and then clearing the marks with
                // 0, to rebuild the connected table for the restored map.
                for ( int i = unitCount - 1; i > -1; i-- )
                {
                    Stats lv = units[i];
                    if ( lv.hasDepot )
                    {
                        dragUnit = (byte) i;
                        searchMode = false;
                        setEdge( lv.depotRow, lv.depotCol, (byte) 0, (byte) -128 );
                        setEdge( lv.depotRow, lv.depotCol, (byte) 0, (byte) 0 );
                    }
                }
                // Every game starts at speed 4, shown as 8 in the shop.
                speed = 4;
                loadImages( 2 );
                break;
            }
            case 10:
            {
                loadImages( 1 | 4 );
                titleText = null;
                ResourceLoader.setResourceIndex( 4 );
                // Pack 4 holds four items per level: title at selection * 4 and description at
                // selection * 4 + 1.
                ResourceLoader.loadResource( selection * 4 );
                titleText = new String( ResourceLoader.data );
                ResourceLoader.release();
                ResourceLoader.loadResource( selection * 4 + 1 );
                TextParser table = new TextParser();
                table.setData( ResourceLoader.data );
                ResourceLoader.release();
                table.columns = boldFont.charWidth( 'B' );
                menuLines = table.wrapLines( 110 );
                drawBackground();
                drawPanel( backGraphics, 8, 4, screenWidth - 16, screenHeight - 24, 0 );
                drawPanel( backGraphics, 12, 8, screenWidth - 24, 15, 2 );
                drawPanel( backGraphics, 12, 28, screenWidth - 24, screenHeight - 72, 1 );
                drawPanel( backGraphics, 12, screenHeight - 38, screenWidth - 24, 14, 1 );
                loadImages( 8 );
                // Won levels get a mark cut from the sprite sheet; locked levels get a different
                // mark, using the same count of earlier wins as the selection check.
                if ( ( unlockedBits & ( 1 << ( selection + 1 ) ) ) > 0 )
                {
                    backGraphics.setClip( screenWidth - 36 + 8, 16, 16, 8 );
                    backGraphics.drawImage( spriteImage, screenWidth - 36 + 8 - 112, -16, anchor );
                }
                if ( selection > 2 && selection != 8 )
                {
                    int v = 0;
                    for ( int i = 0; i < selection; i++ )
                    {
                        if ( ( unlockedBits & ( 1 << ( i + 1 ) ) ) > 0 )
                        {
                            v++;
                        }
                    }
                    if ( v < selection )
                    {
                        backGraphics.setClip( screenWidth - 36 + 8, 16, 16, 8 );
                        backGraphics.drawImage( spriteImage, screenWidth - 36 + 8 - 112, -24, anchor );
                    }
                }
                break;
            }
            case 11:
            {
                loadImages( 1 | 4 );
                drawBackground();
                nameCursor = 0;
                charIndex = 0;
                itemCount = 12;
                loadScreen( 27 );
                if ( playerName != null )
                {
                    menuLines[11].delete( 0, menuLines[11].length() ).append( playerName );
                }
                inputChar = menuLines[11].charAt( 0 );
                selection = 0;
                int w = screenWidth - 16;
                int h = 10 + itemCount * 10;
                int bix = ( screenWidth - w ) / 2;
                int biy = ( screenHeight - h ) / 2;
                drawPanel( backGraphics, bix, biy, w, h - 8, 0 );
                drawPanel( backGraphics, bix + 4, biy + 4, w - 8, 15, 2 );
                // Score = 1000 per level reached plus a share of unused months plus 50 per vehicle
                // plus the road counter plus money and all spending. Level 2 with 12 of 20 months
                // left, 5 vehicles, 40 roads, money 300 and spending 200 gives 3000 + 600 + 250 +
                // 40 + 500 = 4390.
                menuLines[2].append( levelIndex * 1000 + 1000 );
                score = levelIndex * 1000 + 1000;
                menuLines[3].append( ( monthLimit - month ) * 1000 / monthLimit );
                score += ( monthLimit - month ) * 1000 / monthLimit;
                menuLines[4].append( workerCount * 50 );
                score += workerCount * 50;
                menuLines[5].append( trips );
                score += trips;
                int n = (int) money;
                for ( int i = 0; i < 50; i++ )
                {
                    n += profitHistory[i];
                }
                // The history arrays are replaced after their spending is summed into the score.
                moneyHistory = new int [50];
                profitHistory = new int [50];
                menuLines[6].append( n );
                score += n;
                menuLines[9].append( score );
                screenInit = false;
                break;
            }
            case 12:
                loadImages( 1 | 4 );
                drawBackground();
                drawPanel( backGraphics, 8, 4, screenWidth - 16, screenHeight - 24, 0 );
                drawPanel( backGraphics, 12, 8, screenWidth - 24, 15, 2 );
                drawPanel( backGraphics, 12, 28, screenWidth - 24, screenHeight - 52, 1 );
                selection = 0;
                itemCount = 1;
                break;
            case 13:
                loadImages( 1 | 4 );
                drawBackground();
                drawPanel( backGraphics, 8, 4, screenWidth - 16, screenHeight - 24, 0 );
                drawPanel( backGraphics, 12, 8, screenWidth - 24, 15, 2 );
                drawPanel( backGraphics, 12, 28, screenWidth - 24, screenHeight - 52, 1 );
                itemCount = 11;
                loadScreen( 30 );
                screenInit = false;
                menuLines[9].append( midlet.getAppProperty( "MIDlet-Version" ) );
                break;
            default:
                break;
        }
        // The new screen becomes current only after all its setup is done, and ready lets paint
        // draw it.
        currentScreen = nextScreen;
        nextScreen = 0;
        screenStart = System.currentTimeMillis();
        ready = true;
        screenInit = true;
    }

    /**
     * Starts the current level from its base map: towns, map, flags and counts, no vehicles, zero
     * road counter, a fresh month timer and history with month 0 set to the starting money.
     * moneyHistory must already be allocated.
     */
    private static final void newGame()
    {
        loadLevel();
        loadMap();
        assignTiles();
        computeStats();
        for ( int i = 0; i < workerCount; i++ )
        {
            if ( workers[i] != null )
            {
                workers[i] = null;
            }
        }
        workers = null;
        workerCount = 0;
        trips = 0;
        startTime = now;
        for ( int i = 0; i < 50; i++ )
        {
            moneyHistory[i] = 0;
            profitHistory[i] = 0;
        }
        month = 0;
        moneyHistory[0] = (int) money;
    }

    /**
     * Reads the map for levelTier from pack 6 + levelTier: byte 0 rows, byte 1 columns, then rows
     * * cols tile ids row by row. It centres the view and the cursor; a 64-column map gives
     * offsetX -512 and cursorCol 32.
     */
    public static final void loadMap()
    {
        mapTiles = null;
        mapFlags = null;
        ResourceLoader.setResourceIndex( 6 + levelTier );
        ResourceLoader.loadResource( 0 );
        mapRows = ResourceLoader.data[0] & 0xff;
        mapCols = ResourceLoader.data[1] & 0xff;
        offsetX = -( mapCols * 16 ) / 2;
        offsetY = -( mapRows * 16 ) / 2;
        cursorRow = -offsetY / 16;
        cursorCol = -offsetX / 16;
        mapTiles = new byte[mapRows][mapCols];
        mapFlags = new byte[mapRows][mapCols];
        for ( int row = 0; row < mapRows; row++ )
        {
            System.arraycopy( ResourceLoader.data, row * mapCols + 2, mapTiles[row], 0, mapCols );
        }
        ResourceLoader.release();
        ResourceLoader.setResourceIndex( 1 );
    }

    // derives the building and road flags from the map tiles
    private static final void assignTiles()
    {
        for ( int row = 0; row < mapRows; row++ )
        {
            for ( int col = 0; col < mapCols; col++ )
            {
                // Plain ground becomes id 1 or 2 at random for variety, which saveGame knows to
                // ignore.
                if ( mapTiles[row][col] == 1 )
                {
                    mapTiles[row][col] = (byte) ( randomInt( 2 ) + 1 );
                }
                else
                {
                    switch ( mapTiles[row][col] )
                    {
                        // Road pieces get the direction bits setTile would give them, so both
                        // mappings stay inverse; building tiles get their building kind.
                        case 22:
                            mapFlags[row][col] = 96;
                            break;
                        case 23:
                            mapFlags[row][col] = -96;
                            break;
                        case 24:
                            mapFlags[row][col] = -64;
                            break;
                        case 25:
                            mapFlags[row][col] = 80;
                            break;
                        case 26:
                            mapFlags[row][col] = -16;
                            break;
                        case 27:
                            mapFlags[row][col] = 48;
                            break;
                        case 28:
                            mapFlags[row][col] = -112;
                            break;
                        case 39: case 40: case 41: case 42:
                            mapFlags[row][col] = 7;
                            break;
                        case 43: case 44:
                            mapFlags[row][col] = 3;
                            break;
                        case 45: case 46:
                            mapFlags[row][col] = 4;
                            break;
                        case 47: case 48:
                            mapFlags[row][col] = 5;
                            break;
                        case 49: case 50: case 51: case 52:
                            mapFlags[row][col] = 6;
                            break;
                        case 53: case 54: case 55: case 56:
                            mapFlags[row][col] = 11;
                            break;
                        case 57: case 58: case 59: case 60:
                            mapFlags[row][col] = 9;
                            break;
                        case 61: case 62:
                            mapFlags[row][col] = 2;
                            break;
                        case 63: case 64:
                            mapFlags[row][col] = 8;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Counts the road directions of a cell, 0..4. The last test catches the column-left bit, which
     * is the sign bit of the byte.
     */
    public static final int countLinks( int row, int col )
    {
        int n = 0;
        if ( ( mapFlags[row][col] & 0x10 ) != 0 )
        {
            n++;
        }
        if ( ( mapFlags[row][col] & 0x40 ) != 0 )
        {
            n++;
        }
        if ( ( mapFlags[row][col] & 0x20 ) != 0 )
        {
            n++;
        }
        if ( ( mapFlags[row][col] & ~0x7f ) != 0 )
        {
            n++;
        }
        return n;
    }

    // follows the roads leaving a tile, marks them and records which towns get connected
    public static final byte setEdge( int row, int col, byte fromDir, byte mark )
    {
        // A tile whose mark bit already equals mark has been visited in this pass and is skipped;
        // that stops loops in the road network.
        if ( (byte) ( mapTiles[row][col] & 0x80 ) != mark )
        {
            mapTiles[row][col] = (byte) ( mapTiles[row][col] & 0x7f | mark );
            // From the start tile (fromDir 0) all four directions are tried, beginning with the
            // row above. From a junction the directions are tried round from the one after fromDir
            // and stop before returning to it, so the way back is not walked.
            byte dir = rotateDir( fromDir, 1 );
            if ( dir == 0 )
            {
                dir = 16;
            }
            int tries = 0;
            for ( ; fromDir != 0 && dir != fromDir || fromDir == 0 && tries < 4; dir = rotateDir( dir, 1 ) )
            {
                tries++;
                int links = 2;
                int r = row;
                int c = col;
                byte heading = dir;
                // Walks straight and curved road, which always have exactly two links, turning at
                // corners through turnAlong, until reaching a junction, a dead end, or a cell with
                // no road.
                while ( links == 2 )
                {
                    switch ( heading )
                    {
                        case -128:
                            c--;
                            break;
                        case 16:
                            r--;
                            break;
                        case 32:
                            c++;
                            break;
                        case 64:
                            r++;
                            break;
                        default:
                            break;
                    }
                    links = countLinks( r, c );
                    heading = turnAlong( r, c, heading );
                }
                // A junction is explored recursively, entering with the direction pointing back
                // the way the walk came.
                if ( links > 2 )
                {
                    byte result = setEdge( r, c, rotateDir( heading, 2 ), mark );
                    if ( searchMode && result != 0 )
                    {
                        return dir;
                    }
                }
                else if ( mapFlags[r][c] == 11 )
                {
                    // A depot of the starting town is passed through and explored further. A depot
                    // of another town is either the search target or is marked connected both ways
                    // before exploring beyond it.
                    byte town = findUnitAt( r, c );
                    if ( town == dragUnit )
                    {
                        byte result = setEdge( r, c, rotateDir( heading, 2 ), mark );
                        if ( searchMode && result != 0 )
                        {
                            return dir;
                        }
                    }
                    else
                    {
                        if ( searchMode && town == targetUnit )
                        {
                            return dir;
                        }
                        if ( ! searchMode )
                        {
                            connected[town][dragUnit] = true;
                            connected[dragUnit][town] = true;
                            setEdge( r, c, rotateDir( heading, 2 ), mark );
                        }
                        else
                        {
                            byte result;
                            if ( ( result = setEdge( r, c, rotateDir( heading, 2 ), mark ) ) != 0 )
                            {
                                return dir;
                            }
                        }
                    }
                }
            }
        }
        return 0;
    }

    // new heading after entering a curved road tile
    public static final byte turnAlong( int row, int col, byte dir )
    {
        // For each corner piece, one entry direction turns one way and the other entry turns the
        // other way. For example, entering the left-and-above corner while heading right turns to
        // head up, otherwise the walk turns left. Other tiles keep the heading.
        switch ( mapFlags[row][col] )
        {
            case -112:
                if ( dir == 32 )
                {
                    dir = 16;
                    break;
                }
                dir = -128;
                break;
            case -96:
                if ( dir == -128 )
                {
                    dir = -128;
                    break;
                }
                dir = 32;
                break;
            case -64:
                if ( dir == 32 )
                {
                    dir = 64;
                    break;
                }
                dir = -128;
                break;
            case 48:
                if ( dir == -128 )
                {
                    dir = 16;
                    break;
                }
                dir = 32;
                break;
            case 80:
                if ( dir == 16 )
                {
                    dir = 16;
                    break;
                }
                dir = 64;
                break;
            case 96:
                if ( dir == -128 )
                {
                    dir = 64;
                    break;
                }
                dir = 32;
                break;
            default:
                break;
        }
        return dir;
    }

    /**
     * Plays sound index as tone data; the first sound repeats 10 times and the others play once. A
     * failure to create or play it turns sound off.
     */
    private static final void playSound( int index )
    {
        if ( soundOn )
        {
            stopSound();
            try
            {
                currentSound = new Sound( sounds[index], 1 );
                currentSound.play( index != 0 ? 1 : 10 );
            } catch ( Exception e )
            {
                soundOn = false;
            }
        }
    }
}
