/*
 * Runs a 128-by-128 screen as a state machine keyed on the int state, with key presses, per-frame
 * updates and painting each dispatched on it. A transition only records nextState through
 * requestState; applyPendingState later commits it, resets tick and count and runs setup for the
 * new state. initGame must run first: it reads the "/raw" resource in one pass into image bytes,
 * map and tile bytes, several images and data handed to other loaders, then indexes the "/map"
 * resource. Images are decoded on demand from the shared imageData block into currentImage, which
 * the paint code of several states draws. Startup passes through states 60, 61 and 62 to state 0,
 * whose paint animates on its own sub-step kept in menuIndex.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {

    public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Image titleImage;
    private Image footerImage;

    /**
     * Stays -1 until the first applyPendingState, so until then no key, update or paint case
     * matches.
     */
    public int state;
    /**
     * -1 means no change is pending; any other value is committed and cleared by
     * applyPendingState.
     */
    public int nextState = -1;
    /**
     * Reset to 0 with count on every committed state change; each state uses the pair in its own
     * way, as a frame counter, an animation offset or a sub-screen selector.
     */
    public int tick;
    public int count;

    /**
     * Shared between states: animation phase in state 0, menu entry in 1, 1-based task number in
     * 2, option in 20.
     */
    private int menuIndex;
    public int scrollOffset;
    private AppController gameHost;

    private StringTable stringTable;

    private int pageIndex;
    private int pageCount;
    /**
     * The help list in state 4 shows this many strings per page, and pageCount is itemCount
     * divided by it, rounded up.
     */
    private int linesPerPage = 8;
    private int itemCount;
    
    public SceneManager stage;//游戏的舞台场景
    private static Random random;
    
    /**
     * The first 16 offset entries index images inside imageData; later entries index the blocks
     * that follow them in the same stream.
     */
    private final int imageCount = 16;
    /**
     * Together with loadedFrame this is the cache key for currentImage; -1 marks it as invalid.
     */
    private int loadedImage = -1;
    private int loadedFrame = -1;
    /**
     * Holds the encoded images back to back, each found by its start in imageOffsets and the next
     * entry.
     */
    private byte[] imageData;
    private int[] imageOffsets;
    public Image currentImage;
    
    /**
     * Static and reopened by seekResource, which leaves it positioned at a block for the caller to
     * read.
     */
    public static DataInputStream mapStream;
    private int[] mapOffsets;
    private int mapOffsetCount;
    /**
     * Each entry is the length of one line of aboutText, and they must add up to its length:
     * 65.
     */
    private byte aboutLineLengths[] = {10, 1, 7, 7, 10, 1, 13, 16};
    /**
     * drawAboutScreen cuts this into eight lines using aboutLineLengths as a running offset.
     */
    private String aboutText = "魔兽争霸（即时战略） 版本：V1.0" +
                               "中国大陆地区由示例软件公司独家发行 (C) 样例工坊 2004" +
                               "Power by EXAMPLE";
    /**
     * Two four-character labels; drawOptionBar picks the one starting at menuIndex * 4.
     */
    private String optionBarText = "继续游戏退出游戏";
    /**
     * Five eight-character entries padded with spaces, so the entry count is length / labelWidth =
     * 40 / 8 = 5, matching the five cases of handleMenuKey.
     */
    private String menuLabels = "  开始游戏    选择任务    游戏说明  关      于  退出游戏  ";
    private final int labelWidth = 8;

    public SaveData saveData;
    public StringTable dialogText;
    public long packedCounts;
    /**鼠标精灵位置*/
    public int cursorX;
    /**
     * With cursorX, the centre of the pulsing red square drawn by drawStepDialog.
     */
    public int cursorY;
    /**
     * The last step, stepTotal - 1, shows the start label and leaves the dialog on confirm.
     */
    public int stepTotal;
    private int stepIndex;
    private String headerText;
    private String leftLabelText;
    private String rightLabelText;
    /**
     * confirmAction and cancelAction act only on 1 and 2; any other value leaves the screen in
     * state 6.
     */
    private int actionType;
    private final int hudHeight = 90;
    private final int gapHeight = 10;
    private final int panelHeight = 74;
    /**
     * drawMenuBar places the menu label this far above the bottom edge.
     */
    private final int labelHeight = 15;
    
    /**
     * state starts at -1, so nothing runs until initGame queues a state and the next
     * applyPendingState commits it.
     */
    public GameScreen( AppController gameHost ) {
        this.gameHost = gameHost;
        AppController.init();
        state = -1;
        random = new Random( System.currentTimeMillis( ) );
        random.setSeed(System.currentTimeMillis());
    }

    /*
     * decode image idx from the raw image data
     */
    public void loadImage( int idx ) {
        // Only the upper bound is checked, and a request for the image already decoded returns
        // without work.
        if (idx >= imageCount || loadedImage == idx) {
            return;
        }
        // The cache is cleared before decoding, so a failed decode leaves currentImage null and
        // the next call tries again.
        loadedImage = -1;
        loadedFrame = -1;
        this.currentImage = null;
        try {
            int off = imageOffsets[idx];
            // The length is the gap to the next offset, so entry idx + 1 must exist.
            int len = imageOffsets[idx + 1] - imageOffsets[idx];
            this.currentImage = Image.createImage(imageData, off, len);
            loadedImage = idx;
        } catch (Exception ex) {
        }
    }

    /**
     * The cache key includes the frame, so switching frames on the same image forces a new decode.
     */
    public void loadImageFrame(int idata, byte[] effects, int iframe) {
        if (idata >= imageCount || (loadedImage == idata && loadedFrame == iframe)) {
            return;
        }
        loadedImage = -1;
        loadedFrame = -1;
        this.currentImage = null;
        try {
            int off = imageOffsets[idata];
            int len = imageOffsets[idata + 1] - imageOffsets[idata];

            if (effects != null) {
                // Each frame record is effects[0] * 3 + 4 bytes long, and records start after
                // the leading count byte. With effects[0] = 16 a record is 52 bytes and frame 2
                // starts at byte 1 + 2 * 52 = 105.
                int ilen = effects[0] * 3 + 4;
                // The record is copied into imageData from byte 41 of the image, so the change
                // remains for later decodes of that image.
                System.arraycopy(effects, iframe * ilen + 1, this.imageData, off + 41, ilen);

            }
            this.currentImage = Image.createImage(this.imageData, off, len);
            loadedImage = idata;
            loadedFrame = iframe;
        } catch (Exception ex) {
        }
    }

    /**
     * The argument is used as an index into the 16 images and the result is the single signed byte
     * at offset 23 of that image's bytes.
     */
    public int getFrameHeight( int iframe ) {
        if ( iframe >= imageCount ) {
            return 0;
        }
        int off = imageOffsets[iframe];
        return imageData[off + 23];
    }

    /**
     * Same lookup as getFrameHeight, but from the byte at offset 19.
     */
    public int getFrameWidth( int iframe ) {
        if ( iframe >= imageCount ) {
            return 0;
        }
        int off = imageOffsets[iframe];
        return imageData[off + 19];
    }

    public void initGame( ) {
        saveData = new SaveData( );
        // A stored value of 0 becomes 1, so the task count read in state 2 and by drawTaskScreen
        // is at least 1.
        if ( saveData.read( 268500992 ) == 0 ) {
            saveData.write( ( byte ) 1, 268500992 );
            saveData.flush( );
        }
        // stage must exist before loadResources, which fills its fields directly.
        stage = new SceneManager( this );//游戏的舞台场景
        loadResources( );
        itemCount = stringTable.length;
        // Rounds up: 20 strings make 20 / 8 = 2 pages plus one for the remaining 4, so 3.
        pageCount = itemCount / linesPerPage;
        if ( itemCount % linesPerPage != 0 ) {
            pageCount++;
        }

        openResource("/map");
        SoundManager.play(8, 6);
        // Only queued; the logo screen starts once applyPendingState runs.
        requestState(60);// logo screen
        scrollOffset = -100;
    }

    /**
     * Reads the stream strictly in block order, so each read must match the resource layout: an
     * entry count byte, that many int offsets, then the blocks.
     */
    private void loadResources( ) {        
        int idata = -1;
        DataInputStream dtin = null;
        try {
            // "".getClass() is String.class, used only to reach getResourceAsStream with an
            // absolute path.
            dtin = new DataInputStream("".getClass().getResourceAsStream("/raw"));
            int entryCount = dtin.readUnsignedByte();
            imageOffsets = new int[entryCount];
            for (int i = 0; i < entryCount; i++) {
                imageOffsets[i] = dtin.readInt();
            }
            if (imageCount > 0) {
                // Entry imageCount marks the end of the last image, so one readFully takes every
                // image block at once.
                imageData = new byte[imageOffsets[imageCount]];
                dtin.readFully(imageData);
            }
            // idata tracks the block being read so the error message reports where loading
            // stopped; an exception skips all later loads and leaves their fields unset.
            idata = imageCount;
            //map data
            this.stage.mapBytes = new byte[imageOffsets[idata + 1] - imageOffsets[idata]];
            dtin.readFully(this.stage.mapBytes);
            idata++;
            //tile data
            this.stage.tileBytes = new byte[imageOffsets[idata + 1] - imageOffsets[idata]];
            dtin.readFully(this.stage.tileBytes);
            idata++;
            this.stage.stageImage = this.loadRawImage(dtin, idata);
            idata++;
            this.stage.overlayImage = this.loadRawImage(dtin, idata);
            idata++;
            this.titleImage = this.loadRawImage(dtin, idata);
            idata++;
            this.footerImage = this.loadRawImage(dtin, idata);
            idata++;
            this.stage.host.hostImage = this.loadRawImage(dtin, idata);
            idata++;
            //effect data
            EffectLoader.load(dtin);
            //sound data
            SoundManager.load(dtin);
            //map data
            stage.mapData = new MapData(dtin);
            stringTable = new StringTable(dtin);
        } catch (Exception ex) {
            System.out.println("read raw data error at idata = " + idata);
        }
        closeStream(dtin);
    }

    /**
     * The whole block is read before decoding, so a decode failure returns null and still leaves
     * the stream at the next block.
     */
    private Image loadRawImage( DataInputStream in, int idata ) {
        try {
            byte dt[] = new byte[imageOffsets[idata + 1] - imageOffsets[idata]];
            in.readFully(dt);
            Image img = Image.createImage(dt, 0, dt.length);
            return img;
        } catch (Exception ex) {
            System.out.println("load raw image " + idata + " faild");
            return null;
        }
    }

    /**
     * Close errors are ignored so callers can close in any path without their own try.
     */
    public static void closeStream( DataInputStream dtin ) {
        if ( dtin != null ) {
            try {
                dtin.close();
            } catch ( Exception ex ) {
            }
        }
    }

    /**
     * Reads only the header (count byte and int offsets) and closes the stream; seekResource
     * reopens it for each block.
     */
    public void openResource(String respath) {
        try {
            mapStream = new DataInputStream("".getClass().getResourceAsStream(respath));
            mapOffsetCount = mapStream.readUnsignedByte();
            mapOffsets = new int[mapOffsetCount];
            for (int i = 0; i < mapOffsetCount; i++) {
                mapOffsets[i] = mapStream.readInt();
            }
        } catch (Exception ex) {
        }
        closeStream(mapStream);
    }

    public void seekResource(String respath, int idata) {
        closeStream(mapStream);
        try {
            mapStream = new DataInputStream("".getClass().getResourceAsStream(respath));
            // Skips the one count byte, four bytes per offset, then the block's offset. With 3
            // offsets and mapOffsets[2] = 500 it skips 1 + 12 + 500 = 513 bytes.
            mapStream.skip(1 + (mapOffsetCount << 2) + mapOffsets[idata]);
        } catch (Exception ex) {
            closeStream(mapStream);
        }
    }

    /**
     * Shows a clipW by clipH window of img, starting at (clipX, clipY) inside the image, at screen
     * position (x, y), then restores the full-screen clip.
     */
    public static void drawClippedImage( Graphics g, Image img, int x, int y, int clipX, int clipY, int clipW, int clipH ) {
        g.setClip( x, y, clipW, clipH );
        g.drawImage( img, x - clipX, y - clipY, Graphics.TOP | Graphics.LEFT );
        g.setClip( 0, 0, 128, 128 );
    }
    
    /**
     * If wrap is set, the value wraps to 0 past n - 1; otherwise it stays at n - 1. With n = 5, 4
     * becomes 0 or 4. n must be at least 1, or the result is -1.
     */
    public static int wrapIncrement( int i, int n, boolean wrap ) {
        i++;
        if ( i >= n ) {
            if ( wrap ) {
                i = 0;
            } else {
                i = n - 1;
            }
        }
        return i;
    }

    /**
     * Mirror of wrapIncrement: with n = 5, 0 becomes 4 with wrap or stays 0 without.
     */
    public static int wrapDecrement( int i, int n, boolean wrap ) {
        i--;
        if ( i < 0 ) {
            if ( wrap ) {
                i = n - 1;
            } else {
                i = 0;
            }
        }
        return i;
    }

    private void handleOptionKey( int keyCode ) {
        switch ( keyCode ) {
        // Code -7 returns to state 16 whatever option is selected.
        case -7:
            requestState( 16 );
            break;
        case -6:
        case Canvas.KEY_NUM5:
            // Option 0 resumes state 16 and option 1 goes to the main menu.
            switch ( menuIndex ) {
            case 0:
                requestState( 16 );
                break;
            case 1:
                requestState( 1 );
                break;
            }
            // confirm option
            break;
        case -3:
        case Canvas.KEY_NUM4:
            // previous option
            menuIndex = wrapDecrement( menuIndex, 2, true );
            break;
        case -4:
        case Canvas.KEY_NUM6:
            // next option
            menuIndex = wrapIncrement( menuIndex, 2, true );
            break;
        }
    }
    
    private void handleMenuKey( int keyCode ) {
        switch ( keyCode ) {
        case -6:
        case Canvas.KEY_NUM5:
            switch ( menuIndex ) {
            case 0:
                // The first entry always starts from level 1 and passes through the step dialog of
                // state 17.
                stage.setLevel( 1 );
                requestState( 17 );
                break;
            case 1:
                requestState( 2 );
                break;
            case 2:
                requestState( 4 );
                break;
            case 3:
                requestState( 3 );
                break;
            case 4:
                // The last entry leaves through gameHost instead of changing state.
                gameHost.exitGame( );
                break;
            }
            break;
        case -4:
        case Canvas.KEY_NUM6:
            // next link
            menuIndex = wrapIncrement( menuIndex, menuLabels.length( ) / labelWidth, true );
            break;
        case -3:
        case Canvas.KEY_NUM4:
            // previous link
            menuIndex = wrapDecrement( menuIndex, menuLabels.length( ) / labelWidth, true );
            break;
        }
    }

    public void handleSceneKey( int keyCode, int heldFrames ) {
        switch ( state ) {
        case 16:
            // A held key is forwarded in its first frame and from its fourth on.
            if ( heldFrames == 1 ) {
                stage.input.press( keyCode );
            }
            if ( heldFrames > 3 ) {
                stage.input.press( keyCode );
            }
            break;
        default:
            break;
        }
    }

    public void handleKeyRelease( int keyCode ) {
        switch ( state ) {
        case 16:
            break;
        }
    }

    public void handleKeyPress( int keyCode ) {
        switch ( state ) {
        case 0:
            // Any code except 0x0fffffff moves from the title to the menu.
            if ( keyCode != 0x0fffffff ) {
                requestState( 1 );
            }
            break;

        case 1:
            handleMenuKey(keyCode);
            break;

        case 2:
            switch ( keyCode ) {
            case -7:
                requestState( 1 );
                break;
            case -6:
            case Canvas.KEY_NUM5:
                stage.setLevel( menuIndex );
                requestState( 17 );
                break;
            case -4:
            case Canvas.KEY_NUM6:
                // menuIndex is a 1-based task number up to the saved count, so it is shifted to
                // 0-based for the wrap and back. With a count of 3, task 3 becomes 2, wraps to 0,
                // and returns as 1.
                menuIndex = wrapIncrement( menuIndex - 1, saveData.read( 268500992 ), true ) + 1;
                break;
            case -3:
            case Canvas.KEY_NUM4:
                menuIndex = wrapDecrement( menuIndex - 1, saveData.read( 268500992 ), true ) + 1;
                break;
            }
            break;
        case 3:
            switch ( keyCode ) {
            case -7:
                requestState( 1 );
                break;
            }
            break;
        case 4:
            handlePageKey( keyCode );
            break;
        case 6:
            switch ( keyCode ) {
            case -6:
                confirmAction();
                break;
            case -7:
                cancelAction();
                break;
            }
            break;

        case 16:
            stage.handleKey( keyCode );
            break;

        case 17:
            handleStepKey( keyCode );
            break;
        
        // count picks the sub-screen drawn by drawTaskScreen: 1 offers the next level or the menu,
        // 2 offers only the menu, and 0 ignores keys.
        case 18:
            switch ( count ) {
            case 1:
                switch ( keyCode ) {
                case -7:
                    requestState( 1 );
                    break;
                case -6:
                    requestState( 17 );
                    break;
                }
                break;
            case 2:
                switch ( keyCode ) {
                case -7:
                    requestState( 1 );
                    break;
                }
                break;
            }
            
            break;

        case 20:
            handleOptionKey( keyCode );
            break;
        }

    }

    public void updateState( ) {
        switch ( state ) {
        case 16:
            stage.update( );
            break;
        case 60:
            // tick keeps counting past 20 until the queued state is committed.
            tick++;
            if ( tick > 20 ) {
                requestState( 61 );
            }
            break;
        case 61:
            // The first phase lasts six frames while the footer slides in; count then switches to
            // the second phase, which runs six more frames before state 62.
            if ( count == 0 ) {
                tick++;
                if ( tick > 5 ) {
                    count = 1;
                    tick = 0;
                }
            } else {
                tick++;
                if ( tick > 5 ) {
                    requestState( 62 );
                }
            }
            break;
        case 62:
            // Holds the final logo frame for 20 updates, then queues the title.
            count++;
            if ( count == 20 ) {
                requestState( 0 );
            }
            break;
        default:
            break;
        }
    }

    /**
     * Does nothing if no state is pending, so it can be called every frame.
     */
    public void applyPendingState( ) {
        if ( nextState < 0 ) {
            return;
        }

        state = nextState;
        nextState = -1;

        tick = 0;
        count = 0;

        switch ( state ) {
        case 0:
            // The logo images are needed only by states 60 to 62, so they are released when the
            // title starts.
            titleImage = null;
            footerImage = null;
            loadImage( 13 );
            menuIndex = 0;
            AppController.delay( 50L );
            break;

        case 1:
            menuIndex = 0;
            loadImage( 13 );
            AppController.init( );
            break;
        case 2:
            // Task numbers start at 1, so the selection starts there.
            menuIndex = 1;
            break;
        case 4:
            pageIndex = 0;
            break;
        case 17:
            // setStep resets tick to 112 after the reset above, which starts the dialog's slide;
            // image 14 becomes its background.
            setStep( 0 );
            loadImage( 14 );
            break;
        case 20:
            menuIndex = 0;
            break;
        default:
            break;
        }

    }

    public void requestState( int newState ) {
        this.nextState = newState;
    }

    private void drawAboutScreen( Graphics g ) {
        g.setColor( 11098 );
        g.fillRect( 0, 0, 128, 128 );

        g.setColor( 5878527 );
        g.drawRect( 1, 1, 128 - 3, 128 - 3 );

        g.setColor( 0xFFFFFF );
        int y = 10;
        int substringOffset = 0;
        for ( int i = 0; i < 8; i++ ) {
            g.drawSubstring( aboutText, substringOffset, aboutLineLengths[ i ], 5, y, Graphics.TOP | Graphics.LEFT );
            y += 13;
            substringOffset += aboutLineLengths[ i ];
        }

        drawRightLabel( g, "返回", 0xFFFFFF );
    }

    public void fillScreen( Graphics g, int color ) {
        g.setColor( color );
        g.fillRect( 0, 0, 128, 128);
    }
    /**
     * 绘制当前显示
     * @param g
     */
    public void paint( Graphics g ) {
        // Painting also advances animation by changing tick, count and menuIndex, so each paint
        // call is one frame.
        g.setFont( defaultFont );
        int y;

        switch ( state ) {
        case 0:
            // menuIndex runs the title's sub-steps: 0 opens the bands, 1 fades in the picture, 2
            // and 3 load images, 4 loops the prompt.
            switch ( menuIndex ) {
            case 0:
                fillScreen( g, 0xFFFFFF );
                drawTransition( g, tick );
                // At tick 4, count increments and while it is under 4 the frame breaks before tick
                // advances, so the bands hold for four frames before moving on.
                if ( tick == 4 ) {
                    count++;
                    if ( count < 4 ) {
                        break;
                    }
                }
                tick++;
                if ( tick >= 32 ) {
                    // tick 15 seeds the fade of sub-step 1.
                    tick = 15;
                    menuIndex = 1;
                }
                break;

            case 1:
                g.drawImage( currentImage, 0, 47, Graphics.TOP | Graphics.LEFT );
                //设置像素点的Alpha值,设置tick的原因在于,颜色从白转另一张图,
                DirectUtils.getDirectGraphics( g ).setARGBColor( ( tick << 28 ) | 0xFFFFFF );
                g.fillRect( 0, 47, 128, 63 );
                tick--;
                if ( tick == 0 ) {
                    menuIndex = 2;
                }
                drawTransition( g, 32 );
                break;

            case 2:
                loadImage( 15 );
                g.drawImage( currentImage, 64, 2, Graphics.HCENTER | Graphics.TOP );
                menuIndex = 3;
                break;

            case 3:
                loadImage( 13 );
                menuIndex = 4;
                break;

            case 4:
                g.drawImage( currentImage, 0, 47, Graphics.TOP | Graphics.LEFT );
                y = 82;
                tick++;
                // tick cycles 0 to 7 and the prompt shows for the first four, so it blinks four
                // frames on and four off.
                tick &= 7;
                if ( tick < 4 ) {
                    g.setColor( 0xFFFFFF );                    
                    g.drawString( "按任意键开始", 64, y, Graphics.HCENTER | Graphics.TOP );
                }
                g.setColor( 0xFFFFFF );
                g.drawString( "示例站", 64, 128 - 14, Graphics.HCENTER | Graphics.BOTTOM );
                g.drawString( "www.game.example", 64, 128 - 1, Graphics.HCENTER | Graphics.BOTTOM );
                break;
            }
            break;

        case 1:
            // tick is 0 only on the first paint after entering the menu, so the background is
            // drawn once; later frames repaint only the bottom bar.
            if ( tick == 0 ) {
                g.drawImage( currentImage, 0, 47, Graphics.TOP | Graphics.LEFT );
                drawTransition( g, 32 );
                loadImage( 15 );
                g.drawImage( currentImage, 64, 2, Graphics.HCENTER | Graphics.TOP );
            }
            tick = 1;
            g.setColor( 0 );
            g.fillRect( 0, 128 - 16, 128, 16 );
            drawMenuBar( g );
            break;
            
        case 2:
            drawTransition( g, 32 );
            g.setColor( 0xFFFFFF );
            g.drawString( "选  择  任  务", 64, 10, Graphics.HCENTER | Graphics.TOP );
            g.drawString( "任    务", 64, 128 - 30, Graphics.HCENTER | Graphics.TOP );
            g.drawString( menuIndex + "", 64, 128 - 14, Graphics.HCENTER | Graphics.TOP );
            tick++;
            // tick cycles 0 to 7 and moves both arrows; the right arrow mirrors the left about x =
            // 127.
            tick &= 7;
            g.drawLine( 41 + tick, 128 - 6, 41 + tick, 128 - 6 - 6 );
            g.drawLine( 40 + tick, 128 - 6, 37 + tick, 128 - 6 - 3 );
            g.drawLine( 37 + tick, 128 - 6 - 3, 40 + tick, 128 - 6 - 6 );

            g.drawLine( 128 - 1 - 41 - tick, 128 - 6, 128 - 1 - 41 - tick, 128 - 6 - 6 );
            g.drawLine( 128 - 1 - 40 - tick, 128 - 6, 128 - 1 - 37 - tick, 128 - 6 - 3 );
            g.drawLine( 128 - 1 - 37 - tick, 128 - 6 - 3, 128 - 1 - 40 - tick, 128 - 6 - 6 );
            
            drawLeftLabel( g, "开始", 0xFFFFFF );
            drawRightLabel( g, "返回", 0xFFFFFF );
            break;

        case 3:
            drawAboutScreen( g );
            break;

        case 4:
            drawPageList( g );
            break;
            
        case 6:
            g.setColor( 0x220000 );
            g.fillRect( 0, 98, 128, 30 );
            g.setColor( 0xFF2233 );
            g.drawRect( 0, 97, 128 - 1, 30 );
            g.setColor( 0xFFFFFF );
            g.drawString( headerText, 64, 100, Graphics.HCENTER | Graphics.TOP );
            drawLeftLabel( g, leftLabelText, 0xFFFFFF );
            drawRightLabel( g, rightLabelText, 0xFFFFFF );
            break;

        case 16:
            stage.drawScene( g );
            break;

        case 17:
            drawStepDialog( g );
            break;
        case 18:
            drawTaskScreen( g );
            break;
        case 20:
            drawOptionBar( g );
            break;
        case 60:
            fillScreen( g, 16777215 );
            g.drawImage( titleImage, 5, 5, Graphics.TOP | Graphics.LEFT );
            break;
        case 61:
            fillScreen( g, 16777215 );
            g.drawImage( titleImage, 5, 5, Graphics.TOP | Graphics.LEFT );
            
            if ( count == 0) {
                // In the first phase x = tick * 26 - width, moving from fully off the left edge at
                // tick 0 to 130 - width at tick 5.
                g.drawImage( footerImage, tick * 26 - footerImage.getWidth( ), 128, Graphics.LEFT | Graphics.BOTTOM );
            } else {
                // In the second phase the footer drifts a pixel left per frame, and state 62 holds
                // it at the final 5-pixel offset.
                g.drawImage( footerImage, 130 - footerImage.getWidth( )- tick, 128, Graphics.LEFT | Graphics.BOTTOM );
            }
            break;
        case 62:
            fillScreen( g, 16777215 );
            g.drawImage( titleImage, 5, 5, Graphics.TOP | Graphics.LEFT );
            g.drawImage( footerImage, 130 - footerImage.getWidth( ) - 5, 128, Graphics.LEFT | Graphics.BOTTOM );
            break;
        
        default:
            break;
        }
    }
    
    public void drawLeftLabel( Graphics g, String text, int color ) {
        g.setColor( color );
        g.drawString( text, 6, 128 - 14, Graphics.TOP | Graphics.LEFT );
    }

    public void drawRightLabel( Graphics g, String text, int color ) {
        g.setColor( color );
        g.drawString( text, 128 - 6, 128 - 14, Graphics.TOP | Graphics.RIGHT );
    }
    
    private void drawOptionBar( Graphics g ) {
        // Option 0 draws characters 0 to 3 and option 1 draws characters 4 to 7.
        int offset = menuIndex << 2;
        int y = 114;
        g.fillRect( 0, 112, 128, 16 );
        g.setColor( 0xFFFFFF );
        g.drawSubstring( optionBarText, offset, 4, 64, y, Graphics.HCENTER | Graphics.TOP );
        y++;
        g.setColor( 0xFFFFFF );
        // Each arrow is drawn twice, two pixels apart, so it reads thicker.
        g.drawString( "<", 2, y, Graphics.TOP | Graphics.LEFT );
        g.drawString( "<", 4, y, Graphics.TOP | Graphics.LEFT );        
        g.drawString( ">", 128 - 3, y, Graphics.TOP | Graphics.RIGHT );
        g.drawString( ">", 128 - 5, y, Graphics.TOP | Graphics.RIGHT );
    }

    private void drawMenuBar( Graphics g ) {
        int y = 128 - labelHeight;
        g.setColor( 0xFFFFFF );
        // The entry at menuIndex is the eight characters from menuIndex * labelWidth.
        g.drawSubstring( menuLabels, menuIndex * labelWidth, labelWidth, 64,
                y, Graphics.HCENTER | Graphics.TOP );
        y++;
        g.setColor( 0xFFFFFF );
        g.drawString( "<", 2, y, Graphics.TOP | Graphics.LEFT );
        g.drawString( "<", 4, y, Graphics.TOP | Graphics.LEFT );
        g.drawString( ">", 128 - 3, y, Graphics.TOP | Graphics.RIGHT );
        g.drawString( ">", 128 - 5, y, Graphics.TOP | Graphics.RIGHT );
    }

    private void drawPageList( Graphics g ) {
        g.setColor( 11098 );
        g.fillRect( 0, 0, 128, 128 );

        g.setColor( 5878527 );
        g.drawRect( 1, 1, 128 - 3, 128 - 3 );

        g.setColor( 0xFFFFFF );
        int index;
        // The left arrow appears only when an earlier page exists and the right arrow only when a
        // later one does.
        if ( pageIndex > 0 ) {
            g.drawLine( 6, 128 >> 1, 6, ( 128 >> 1 ) - 6 );
            g.drawLine( 5, 128 >> 1, 2, ( 128 >> 1 ) - 3 );
            g.drawLine( 2, ( 128 >> 1 ) - 3, 5, ( 128 >> 1 ) - 6 );
        }
        if ( pageIndex < pageCount - 1 ) {
            g.drawLine( 121, 128 >> 1, 121, ( 128 >> 1 ) - 6 );
            g.drawLine( 122, 128 >> 1, 125, ( 128 >> 1 ) - 3 );
            g.drawLine( 125, ( 128 >> 1 ) - 3, 122, ( 128 >> 1 ) - 6 );
        }

        int y = 7;
        // Page p starts at string p * 8; page 1 shows strings 8 to 15, or fewer on the last page.
        index = pageIndex * linesPerPage;
        for ( int i = 0; i < linesPerPage && index < itemCount; i++, index++ ) {
            g.drawString( stringTable.get( index ), 10, y, Graphics.TOP | Graphics.LEFT );
            y += 13;
        }
        g.drawString( "- " + ( pageIndex + 1 ) + "/" + pageCount + " -", 128 >> 1, 128 - 3, Graphics.HCENTER | Graphics.BOTTOM );

        drawRightLabel( g, "返回", 0xFFFFFF );
    }

    private void handlePageKey( int keyCode ) {
        switch ( keyCode ) {
        case -7:
            requestState( 1 );
            break;
        case -4:
        case Canvas.KEY_NUM6:
            pageIndex++;
            // pageIndex is clamped to 0 through pageCount - 1 instead of wrapping.
            if ( pageIndex >= pageCount ) {
                pageIndex = pageCount - 1;
            }
            break;
        case -3:
        case Canvas.KEY_NUM4:
            pageIndex--;
            if ( pageIndex < 0 ) {
                pageIndex = 0;
            }
            break;
        }
    }

    private void drawStepDialog( Graphics g ) {
        g.drawImage( currentImage, 0, 0, Graphics.TOP | Graphics.LEFT );

        int lineCount = ( int ) ( packedCounts >> ( stepIndex << 2 ) & 0x0F );// 描述的行数
        int idx = 1;
        int line;
        for ( line = 0; line < stepIndex; line++ ) {
            // A step's first dialog line is 1 plus the line counts of all earlier steps.
            idx += ( int ) ( packedCounts >> ( line << 2 ) & 0x0F );
        }

        // The panel is drawn at the old tick, which then moves up 14 pixels per frame until minY.
        // With 3 lines minY = 128 - 42 - 16 = 70, so it is drawn at 112, 98, 84, then 70.
        int y = tick;
        tick -= 14;
        int minY = 128 - lineCount * 14 - 16;
        if ( tick < minY ) {
            tick = minY;
        }
        g.setColor( 0x22 );
        g.fillRect( 0, y - 2, 128, 128 - y );

        g.setColor( 0x2233FF );
        g.drawRect( 0, y - 3, 128 - 1, 128 - y );

        g.setColor( 0xFFFFFF );
        for ( line = 0; line < lineCount; line++ ) {
            g.drawString( dialogText.get( idx + line ), 4, y, Graphics.TOP | Graphics.LEFT );
            y += 14;
        }

        g.setColor( 0x22 );
        g.fillRect( 0, 128 - 16, 128, 16 );
        if ( this.stepIndex < this.stepTotal - 1 ) {
            drawLeftLabel( g, "继续", 0xFFFFFF );
            drawRightLabel( g, "跳过", 0xFFFFFF );
        } else {
            drawLeftLabel( g, "开始", 0xFFFFFF );
        }

        count--;
        // count cycles 7 down to 0, shrinking the square each frame; at 7 it is 29 pixels wide,
        // reaching from cursorX - 15.
        count &= 7;
        g.setColor( 0xFF0000 );
        g.drawRect( cursorX - count - 8, cursorY - count - 8, ( count << 1 ) + 15, ( count << 1 ) + 15 );
    }

    private void setStep( int idx ) {
        stepIndex = idx;
        // 112 places the panel's top near the bottom so it slides in again for each step.
        tick = 112;
    }

    private void handleStepKey( int keyCode ) {
        switch ( keyCode ) {
        // Code -7 skips all remaining steps and goes straight to state 16.
        case -7:
            requestState( 16 );
            break;
        case -6:
        case Canvas.KEY_NUM5:
            if ( stepIndex < stepTotal - 1 ) {
                setStep( stepIndex + 1 );
            } else {
                requestState( 16 );
            }
            break;
        }
    }

    private void drawTaskScreen( Graphics g ) {
        g.setColor( 0x22 );
        g.fillRect( 0, 0, 128, 128 );

        g.setColor( 0x2233FF );
        g.drawRect( 1, 1, 128 - 3, 128 - 3 );
        
        g.setColor( 0xFFFFFF );
        tick++;
        // count 0 shows the completion text for 21 frames, then becomes 2 for the ending after
        // level 3 or 1 for the next task.
        switch ( count ) {
        case 0:
            g.drawString( "任  务  完  成", 64, 44, Graphics.HCENTER | Graphics.TOP );
            if ( tick > 20 ) {
                tick = 0;
                if ( stage.level == 3 ) {
                    count = 2;
                    loadImage( 14 );
                } else {
                    count = 1;
                    // The saved value only grows, so replaying an earlier task keeps later tasks
                    // selectable.
                    if ( saveData.read( 268500992 ) < stage.level + 1 ) {
                        saveData.write( ( byte ) ( stage.level + 1 ), 268500992 );
                        saveData.flush( );
                    }
                    // The level is advanced here, so screen 1 shows the new level number and its
                    // start key runs that level's step dialog.
                    stage.setLevel( stage.level + 1 );
                }
            }
            break;
        case 1:
            g.drawString( "任务 （ " + stage.level + " ）", 64, 30, Graphics.HCENTER | Graphics.TOP );
            g.drawString( "以后你将可以", 64, 60, Graphics.HCENTER | Graphics.TOP );
            g.drawString( "直接选择该关", 64, 73, Graphics.HCENTER | Graphics.TOP );
            
            drawLeftLabel( g, "开始", 0xFFFFFF );
            drawRightLabel( g, "主菜单", 0xFFFFFF );
            break;
        case 2:
            g.setColor( 0x2233FF );
            // The line is drawn at the image's height so it borders the image's lower edge.
            g.drawLine( 0, currentImage.getHeight( ), 128, currentImage.getHeight( ) );
            g.drawImage( currentImage, 0, 0, Graphics.TOP | Graphics.LEFT );
            g.setColor(16777215);            
            g.drawString( "——终——", 128 >> 1, 128 - 30, Graphics.HCENTER | Graphics.TOP );

            drawRightLabel( g, "结束", 0xFFFFFF );
            break;
        }
    }

    /**
     * The stored texts are drawn by paint in state 6, and actionType later decides what
     * confirmAction and cancelAction do.
     */
    public void setDialog( String title, String leftLabel, String rightLabel, int action ) {
        headerText = title;
        leftLabelText = leftLabel;
        rightLabelText = rightLabel;
        actionType = action;

        requestState(6);
    }

    private void confirmAction( ) {
        switch ( actionType ) {
        case 1:
            // Action 1 calls exitGame on stage.host and still queues state 16.
            stage.host.exitGame( );
            requestState(16);
            break;

        case 2:
            requestState( 16 );
            break;
        }
    }

    private void cancelAction( ) {
        switch ( actionType ) {
        case 1:
            requestState( 16 );
            break;
        case 2:
            requestState( 16 );
            break;
        }
    }

    /**
     * step is the half-gap between two bands around y = 78. The top band has a 90-wide notch 10
     * tall (x 19 to 108) and the bottom one a 74-wide panel 15 tall (x 27 to 100); at step 32 the
     * bands sit at y 46 and 110.
     */
    private void drawTransition( Graphics g, int step ) {
        g.setColor( 0x0033FF );
        g.drawLine( 0, 78 - step, 128, 78 - step );
        g.drawLine( 0, 78 - step + 10 - 1, ( 128 - 90 ) >> 1, 78 - step + 10 - 1 );
        g.drawLine( 128, 78 - step + 10 - 1, ( 128 + 90 ) >> 1, 78 - step + 10 - 1 );
        g.drawLine( ( 128 - 90 ) >> 1, 78 - step + 10 - 1, ( 128 - 90 ) >> 1, 78 - step );
        g.drawLine( ( ( 128 + 90 ) >> 1 ) - 1, 78 - step + 10 - 1, ( ( 128 + 90 ) >> 1 ) - 1, 78 - step );
        g.drawLine( ( 128 - 74 ) >> 1, 78 + step - 15 + 1, ( ( 128 + 74 ) >> 1 ) - 1, 78 + step - 15 + 1 );
        
        g.drawLine( 0, 78 + step, 128, 78 + step );
        g.drawLine( ( 128 - 74 ) >> 1, 78 + step - 15 + 1, ( 128 - 74 ) >> 1, 78 + step );
        g.drawLine( ( ( 128 + 74 ) >> 1 ) - 1, 78 + step - 15 + 1, ( ( 128 + 74 ) >> 1 ) - 1, 78 + step );

        // 填充遮罩区域
        g.setColor( 0x000000 );
        // Everything above the top band is blacked out, and everything below the bottom band down
        // to 156 at step 0, past the 128-pixel screen.
        g.fillRect( 0, 0, 128, 78 - step );// 填充上面的
        g.fillRect( 0, 78 + step + 1, 128, 78 - step );// 填充下面的
        g.fillRect( 1 + ( ( 128 - 74 ) >> 1 ), 78 + step - 15 + 2, 72, 15 );// 填充下方面板内部
        // Black 19-pixel strips either side of the notch leave only its centre open.
        g.fillRect( 0, 78 - step, ( 128 - 90 ) >> 1, 9 );// 填充 上左区域
        g.fillRect( ( 128 + 90 ) >> 1, 78 - step, ( 128 - 90 ) >> 1, 9 );// 填充 上右区域
    }
    
}
