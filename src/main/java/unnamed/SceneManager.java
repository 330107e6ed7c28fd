/*
 * Runs the play field. setLevel loads a task's briefing values and units from /map. Input and
 * handleKey turn keys into cursor moves, selections and orders. update counts flashes down every
 * frame, runs fights and moves every fourth frame, then checks for a win or a loss. drawScene
 * paints the visible tiles, the units, the cursor and the status bar. The cursor position lives in
 * GameScreen in view pixels. viewX and viewY are the map pixel at the play area's top-left corner.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The play field (state 16): a map of 16 px cells seen through the 128 by 112 play area above the
 * 16 px status bar, the units of both sides, the cursor, and the orders given with it.
 */
public class SceneManager {

    public byte[] mapBytes;
    public byte[] tileBytes;
    public Image stageImage;
    public Image overlayImage;
    public MapData mapData;
    public AppController host = AppController.instance;
    public int level;
    public Input input = new Input();

    // One row a unit: side (0 player, 1 enemy), sprite, cell, hp, attack, ordered cell, and the
    // frames left of its flash.
    private static final int SIDE = 0, SPRITE = 1, COL = 2, ROW = 3, HP = 4, ATTACK = 5,
            GOAL_COL = 6, GOAL_ROW = 7, FLASH = 8;
    /**
     * Starts empty, so update and drawScene do nothing to units before setLevel.
     */
    private int[][] units = new int[0][];
    /**
     * Index into units of the player's chosen unit, or -1 for none.
     */
    private int selected;
    /**
     * Kept between 0 and cols * 16 - 128 by clamp. viewY is kept the same way, against rows * 16 -
     * 112.
     */
    private int viewX;
    private int viewY;
    /**
     * Counts update calls. Units act only when it is a multiple of 4.
     */
    private int frame;
    private GameScreen screen;

    public SceneManager(GameScreen screen) {
        this.screen = screen;
    }

    /** Reads task n's entry of /map: the briefing, the cursor spot and the units. */
    public void setLevel(int n) {
        level = n;
        screen.seekResource("/map", n - 1);
        DataInputStream in = GameScreen.mapStream;
        try {
            screen.dialogText = new StringTable(in);
            screen.packedCounts = in.readLong();
            screen.stepTotal = in.readUnsignedByte();
            screen.cursorX = in.readUnsignedByte();
            screen.cursorY = in.readUnsignedByte();
            // Only SIDE through ATTACK are read from the stream. The goal starts on the unit's own
            // cell, so player units stand still until ordered, and FLASH starts at 0.
            units = new int[in.readUnsignedByte()][9];
            for (int i = 0; i < units.length; i++) {
                for (int j = SIDE; j <= ATTACK; j++) {
                    units[i][j] = in.readUnsignedByte();
                }
                units[i][GOAL_COL] = units[i][COL];
                units[i][GOAL_ROW] = units[i][ROW];
            }
        } catch (Exception ex) {
        }
        // The selection and the view are reset after every load, so a task reloaded after a loss
        // starts with nothing selected and the view at the map's corner.
        GameScreen.closeStream(in);
        selected = -1;
        viewX = 0;
        viewY = 0;
    }

    public class Input {

        /** Keys 2, 8, 4, 6 and the arrows move the cursor 4 px; at the edge of the play area the view scrolls instead. */
        public void press(int keyCode) {
            switch (keyCode) {
            case Canvas.KEY_NUM2:
            case -1:
                move(0, -4);
                break;
            case Canvas.KEY_NUM8:
            case -2:
                move(0, 4);
                break;
            case Canvas.KEY_NUM4:
            case -3:
                move(-4, 0);
                break;
            case Canvas.KEY_NUM6:
            case -4:
                move(4, 0);
                break;
            }
        }

        private void move(int dx, int dy) {
            int x = screen.cursorX + dx;
            int y = screen.cursorY + dy;
            // A move that would leave 0..127 keeps the cursor where it is and scrolls instead. For
            // example, cursor 124 + 4 = 128, so viewX goes from 124 to 128, the limit for a
            // 16-column map (256 - 128).
            if (x < 0 || x >= 128) {
                // On a map narrower than 128 px the limit is negative, and clamp holds viewX at 0.
                viewX = clamp(viewX + dx, mapData.cols * 16 - 128);
            } else {
                screen.cursorX = x;
            }
            if (y < 0 || y >= 112) {
                viewY = clamp(viewY + dy, mapData.rows * 16 - 112);
            } else {
                screen.cursorY = y;
            }
        }
    }

    /**
     * Caps v at max first and then raises it to at least 0, so a negative max yields 0.
     */
    private static int clamp(int v, int max) {
        return Math.max(0, Math.min(v, max));
    }

    public void handleKey(int keyCode) {
        switch (keyCode) {
        // -7 requests the option bar, state 20.
        case -7:
            screen.requestState(20);
            break;
        case -6:
        case Canvas.KEY_NUM5:
            // The cursor's cell in map coordinates. For example, view (0, 0) and cursor (24, 72)
            // give cell (1, 4).
            int col = (viewX + screen.cursorX) / 16;
            int row = (viewY + screen.cursorY) / 16;
            int u = unitAt(col, row);
            // Pressing on one of the player's living units selects it. Otherwise, with a unit
            // selected, a passable cell becomes that unit's goal, even a cell an enemy stands on.
            if (u >= 0 && units[u][SIDE] == 0) {
                selected = u;
            } else if (selected >= 0 && isPassable(col, row)) {
                units[selected][GOAL_COL] = col;
                units[selected][GOAL_ROW] = row;
                SoundManager.play(0, 1);
            }
            break;
        }
    }

    /**
     * Bounds are checked before indexing, so cells off the map are never passable. An on-map cell
     * is passable when its tile's entry in tileBytes is 0.
     */
    private boolean isPassable(int col, int row) {
        return col >= 0 && row >= 0 && col < mapData.cols && row < mapData.rows
                && tileBytes[mapBytes[row * mapData.cols + col]] == 0;
    }

    /**
     * Units with hp 0 or less don't occupy cells, so others may step onto them. The first living
     * unit in table order is returned.
     */
    private int unitAt(int col, int row) {
        for (int i = 0; i < units.length; i++) {
            if (units[i][HP] > 0 && units[i][COL] == col && units[i][ROW] == row) {
                return i;
            }
        }
        return -1;
    }

    /** The cell distance of two units, counting a diagonal step as one. */
    private int distance(int[] a, int[] b) {
        return Math.max(Math.abs(a[COL] - b[COL]), Math.abs(a[ROW] - b[ROW]));
    }

    /** The nearest living unit of the other side within range cells, or null. */
    private int[] nearestFoe(int[] unit, int range) {
        int[] nearest = null;
        for (int i = 0; i < units.length; i++) {
            int[] other = units[i];
            // The strict less-than keeps the earliest unit in table order when several are equally
            // near.
            if (other[HP] > 0 && other[SIDE] != unit[SIDE] && distance(unit, other) <= range
                    && (nearest == null || distance(unit, other) < distance(unit, nearest))) {
                nearest = other;
            }
        }
        return nearest;
    }

    /**
     * One step toward the cell, onto a passable empty cell only: diagonal first, then straight.
     * A zero step finds the unit itself on the cell, so the unit stays.
     */
    private void stepToward(int[] unit, int col, int row) {
        int dc = col > unit[COL] ? 1 : col < unit[COL] ? -1 : 0;
        int dr = row > unit[ROW] ? 1 : row < unit[ROW] ? -1 : 0;
        // For example, a unit at (2, 5) heading for (4, 7) tries (3, 6), then (3, 5), then (2, 6).
        int[][] steps = {{dc, dr}, {dc, 0}, {0, dr}};
        for (int i = 0; i < steps.length; i++) {
            int c = unit[COL] + steps[i][0];
            int r = unit[ROW] + steps[i][1];
            if (isPassable(c, r) && unitAt(c, r) < 0) {
                unit[COL] = c;
                unit[ROW] = r;
                return;
            }
        }
    }

    public void update() {
        for (int i = 0; i < units.length; i++) {
            // Flashes count down on every frame. A flash of 2 set on an acting frame is drawn on
            // that frame and the next.
            if (units[i][FLASH] > 0) {
                units[i][FLASH]--;
            }
        }
        frame++;
        if (frame % 4 != 0) {
            return;
        }
        // Units act in table order and damage applies at once. A unit killed earlier in the pass
        // neither strikes nor moves, but two neighbours can both strike each other in one pass.
        for (int i = 0; i < units.length; i++) {
            int[] unit = units[i];
            if (unit[HP] <= 0) {
                continue;
            }
            // A foe in a neighbouring cell is struck first. Each unit strikes only one foe a pass,
            // and only units with no adjacent foe move.
            int[] foe = nearestFoe(unit, 1);
            if (foe != null) {
                // hp may drop below 0. Every check treats hp <= 0 as dead.
                foe[HP] -= unit[ATTACK];
                foe[FLASH] = 2;
            } else if (unit[SIDE] == 0) {
                stepToward(unit, unit[GOAL_COL], unit[GOAL_ROW]);
            } else if ((foe = nearestFoe(unit, 4)) != null) {
                stepToward(unit, foe[COL], foe[ROW]);
            }
        }
        if (selected >= 0 && units[selected][HP] <= 0) {
            selected = -1;
        }
        // alive is indexed by SIDE, so every side value must be 0 or 1.
        boolean[] alive = new boolean[2];
        for (int i = 0; i < units.length; i++) {
            if (units[i][HP] > 0) {
                alive[units[i][SIDE]] = true;
            }
        }
        // The win is checked before the loss, so if both sides die in the same pass the task
        // counts as won.
        if (!alive[1]) {
            SoundManager.play(1, 1);
            screen.requestState(18);
        } else if (!alive[0]) {
            // Losing reloads the task at once, so the units are already fresh when the dialog's
            // retry resumes play.
            setLevel(level);
            screen.setDialog("任务失败", "退出", "重来", 1);
        }
    }

    public void drawScene(Graphics g) {
        int cols = mapData.cols;
        // Rows viewY / 16 to (viewY + 111) / 16 cover the 112 px area. For example, viewY 8 draws
        // rows 0 to 7, the first and last only in part.
        for (int row = viewY / 16; row <= (viewY + 111) / 16; row++) {
            for (int col = viewX / 16; col <= (viewX + 127) / 16; col++) {
                GameScreen.drawClippedImage(g, stageImage, col * 16 - viewX, row * 16 - viewY,
                        mapBytes[row * cols + col] * 16, 0, 16, 16);
            }
        }
        for (int i = 0; i < units.length; i++) {
            int[] unit = units[i];
            if (unit[HP] <= 0) {
                continue;
            }
            int x = unit[COL] * 16 - viewX;
            int y = unit[ROW] * 16 - viewY;
            // While a unit flashes it takes palette frame 2; otherwise it takes its side's frame.
            // The sprite is then centred in its 16 px cell by its frame size.
            screen.loadImageFrame(unit[SPRITE], EffectLoader.effects, unit[FLASH] > 0 ? 2 : unit[SIDE]);
            g.drawImage(screen.currentImage, x + (16 - screen.getFrameWidth(unit[SPRITE])) / 2,
                    y + (16 - screen.getFrameHeight(unit[SPRITE])) / 2, Graphics.TOP | Graphics.LEFT);
            if (i == selected) {
                g.setColor(0xFFFFFF);
                g.drawRect(x, y, 15, 15);
            }
        }
        g.drawImage(overlayImage, screen.cursorX, screen.cursorY, Graphics.HCENTER | Graphics.VCENTER);
        // The status bar image sits below the play area at y 112, and the selected unit's hp is
        // written over it.
        g.drawImage(host.hostImage, 0, 112, Graphics.TOP | Graphics.LEFT);
        if (selected >= 0) {
            g.setColor(0xFFFFFF);
            g.drawString("HP " + units[selected][HP], 4, 113, Graphics.TOP | Graphics.LEFT);
        }
    }
}
