/*
 * Drives play on one run of the MIDlet. Before each test, task 1 is loaded while in the option bar
 * and play is then resumed. Most tests then pause in the option bar, so the loop stops updating,
 * move units by hand and step the rules with tick. Results are read back from the live units table
 * and from drawScene drawn into a 128 by 128 image. The test and the game share the same unit
 * arrays, so changes made while paused take effect as soon as play resumes.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Play (state 16) on the real MIDlet. Task 1 has the player's units A at cell (1, 1) and B at
 * (1, 4), 20 hp and attack 2, and one enemy E at (5, 1), 44 hp and attack 2; the cursor starts on
 * B. Rocks block cells (3, 6) and (4, 6).
 */
public class PlayTest {

    /**
     * Column indices of SceneManager's unit rows.
     */
    private static final int SIDE = 0, COL = 2, ROW = 3, HP = 4, GOAL_COL = 6, GOAL_ROW = 7, FLASH = 8;
    /**
     * Rows of task 1's units in the units table.
     */
    private static final int A = 0, B = 1, E = 2;
    /**
     * Colours expected in the drawn scene: the grass tile, the player and enemy palette colours,
     * and the white of flashes and the selection box.
     */
    private static final int GRASS = 0x40A040, PLAYER = 0x3060FF, ENEMY = 0xE02020, WHITE = 0xFFFFFF;

    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Before
    public void playTaskOne() throws Exception {
        enter(20);
        // setLevel is called while in the option bar, so no update runs between loading the task
        // and entering play.
        call(stage, "setLevel", 1);
        enter(16);
    }

    /** Stops the game loop's updates: in the option bar (state 20) play is not updated. */
    private static int[][] pause() throws Exception {
        enter(20);
        // Gives a loop pass already under way time to finish before the table is handed back.
        Thread.sleep(120);
        return (int[][]) get(stage, "units");
    }

    /** Updates up to and including the next one in which units act (every fourth). */
    private static void tick() throws Exception {
        // At least one update always runs. For example, with frame at 5, updates run for frames 6,
        // 7 and 8, and units act only on 8.
        do {
            call(stage, "update");
        } while (getInt(stage, "frame") % 4 != 0);
    }

    private static void place(int[] unit, int col, int row) {
        unit[COL] = unit[GOAL_COL] = col;
        unit[ROW] = unit[GOAL_ROW] = row;
    }

    /**
     * Puts the cursor at the cell's centre, 8 px in, assuming the view is at (0, 0).
     */
    private static void cursorOn(int col, int row) throws Exception {
        set(screen, "cursorX", col * 16 + 8);
        set(screen, "cursorY", row * 16 + 8);
    }

    private static int[] drawScene() throws Exception {
        Image image = Image.createImage(128, 128);
        call(stage, "drawScene", image.getGraphics());
        int[] rgb = new int[128 * 128];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        return rgb;
    }

    private static int pixel(int[] rgb, int x, int y) {
        // The mask drops alpha so colours compare as plain RGB.
        return rgb[y * 128 + x] & 0xFFFFFF;
    }

    @Test
    public void mapShowsTilesUnitsInTheirColoursCursorAndStatusBar() throws Exception {
        // '5' with the cursor on B selects it, so the selection box and the HP text appear.
        key(53);
        int[][] units = pause();
        int[] rgb = drawScene();
        // (8, 40) lies in grass cell (0, 2) and (8, 70) in the tile at (0, 4). (24, 72) is under
        // the cursor on B, (19, 67) is on B's sprite, (16, 64) is the box's corner and (120, 124)
        // is on the status bar.
        assertEquals(GRASS, pixel(rgb, 8, 40));
        assertEquals(0xC0A060, pixel(rgb, 8, 70));
        assertEquals(PLAYER, pixel(rgb, 24, 24));
        assertEquals(ENEMY, pixel(rgb, units[E][COL] * 16 + 8, units[E][ROW] * 16 + 8));
        assertEquals(0xFFFF00, pixel(rgb, 24, 72));
        assertEquals(PLAYER, pixel(rgb, 19, 67));
        assertEquals(WHITE, pixel(rgb, 16, 64));
        assertEquals(0x202020, pixel(rgb, 120, 124));
        assertTrue(paintedText(stage, "drawScene").contains("HP 20"));
    }

    @Test
    public void cursorMovesRepeatsWhenHeldAndScrollsTheViewToTheMapEdge() throws Exception {
        // The cursor starts at B's centre (24, 72), and one move is 4 px.
        key(-4);
        assertEquals(28, getInt(screen, "cursorX"));
        key(56);
        assertEquals(76, getInt(screen, "cursorY"));
        // Held for 220 ms, the key moves the cursor once; held for 900 ms, it repeats at least
        // three more times, 24 down to 12 or less.
        hold(-3, 220);
        assertEquals(24, getInt(screen, "cursorX"));
        hold(-3, 900);
        assertTrue(getInt(screen, "cursorX") <= 12);

        set(screen, "cursorX", 124);
        set(stage, "viewX", 124);
        key(-4);
        assertEquals(128, getInt(stage, "viewX"));
        key(54);
        assertEquals(124, getInt(screen, "cursorX"));
        assertEquals(128, getInt(stage, "viewX"));
    }

    @Test
    public void selectedUnitIsOrderedToPassableCellsOnly() throws Exception {
        int[][] units = pause();
        // E is moved far away so no fight happens during the test.
        place(units[E], 15, 15);
        enter(16);
        key(-6);
        assertEquals(B, getInt(stage, "selected"));
        // (3, 6) is rock, so B's goal stays at column 1. (3, 5) is passable, and B walks there.
        cursorOn(3, 6);
        key(53);
        assertEquals(1, units[B][GOAL_COL]);
        cursorOn(3, 5);
        key(53);
        waitFor(() -> units[B][COL] == 3 && units[B][ROW] == 5);
    }

    @Test
    public void neighboursOfOppositeSidesStrikeTheStruckFlashesAndIsGoneAtNoHp() throws Exception {
        int[][] units = pause();
        place(units[E], 2, 1);
        units[E][HP] = 3;
        // A at (1, 1) and E at (2, 1) strike each other in one pass: E goes from 3 to 1 hp and A
        // from 20 to 18.
        tick();
        assertEquals(1, units[E][HP]);
        assertEquals(18, units[A][HP]);
        // (40, 24) is the centre of E's cell, white while E flashes after the hit.
        assertEquals(WHITE, pixel(drawScene(), 40, 24));
        tick();
        // The next pass takes E to -1 hp. It is no longer drawn and its cell shows grass.
        assertEquals(GRASS, pixel(drawScene(), 40, 24));
    }

    @Test
    public void winningShowsTaskCompleteSavesNextTaskAndTaskThreeEnds() throws Exception {
        int[][] units = pause();
        // E at 1 hp next to A dies on the first acting frame after play resumes, which wins the
        // task.
        place(units[E], 2, 1);
        units[E][HP] = 1;
        enter(16);
        waitState(18);
        waitFor(() -> getInt(screen, "count") == 1);
        assertEquals(2, getInt(stage, "level"));
        // Winning task 1 saves 2 as the saved task, at record 1, offset 0.
        assertEquals((byte) 2, call(create("SaveData"), "read", 0x10010000));
        key(-6);
        waitState(17);

        pause();
        call(stage, "setLevel", 3);
        units = (int[][]) get(stage, "units");
        for (int[] unit : units) {
            unit[HP] = 0;
        }
        // In task 3 only the first and last units are left: the first at 20 hp next to the last at
        // 1 hp, so the next pass wins.
        place(units[units.length - 1], 2, 1);
        place(units[0], 1, 1);
        units[units.length - 1][HP] = 1;
        units[0][HP] = 20;
        enter(16);
        waitState(18);
        waitFor(() -> getInt(screen, "count") == 2);
        key(-7);
        waitState(1);
    }

    @Test
    public void losingSetsTheTaskUpAgainAndRetryPlaysIt() throws Exception {
        int[][] units = pause();
        // E at (2, 1) neighbours both A and B, each at 1 hp. It strikes one of them each acting
        // frame, so both die within two passes and the task is lost.
        place(units[E], 2, 1);
        place(units[B], 1, 2);
        units[A][HP] = 1;
        units[B][HP] = 1;
        enter(16);
        waitState(6);
        assertEquals("任务失败", get(screen, "headerText"));
        units = (int[][]) get(stage, "units");
        // Losing reloaded the task, so A's hp is back to 20 and B is back on row 4.
        assertEquals(20, units[A][HP]);
        assertEquals(4, units[B][ROW]);
        // -7 picks the dialog's retry label and resumes play.
        key(-7);
        waitState(16);
    }

    @Test
    public void optionBarContinuesOrLeavesForTheMenu() throws Exception {
        // The cursor is moved to 28 before the bar opens, and it is checked to be unchanged after
        // continuing.
        key(-4);
        key(-7);
        waitState(20);
        // In the bar, -4 moves to entry 1 and '4' back to 0, whose '5' continues play. -7 toggles
        // between the bar and play, and entry 1 with -6 leaves for the menu.
        key(-4);
        assertEquals(1, getInt(screen, "menuIndex"));
        key(52);
        key(53);
        waitState(16);
        assertEquals(28, getInt(screen, "cursorX"));
        key(-7);
        waitState(20);
        key(-7);
        waitState(16);
        key(-7);
        waitState(20);
        key(54);
        key(-6);
        waitState(1);
    }

    @Test
    public void hidingTheCanvasInPlayPausesUntilASoftKey() throws Exception {
        // Showing another Displayable hides the canvas, which during play opens the pause dialog
        // (state 6); either soft key then resumes play.
        display.setCurrent(new Form("call"));
        waitState(6);
        assertEquals("游戏暂停", get(screen, "headerText"));
        display.setCurrent((javax.microedition.lcdui.Displayable) canvas);
        key(-6);
        waitState(16);
        display.setCurrent(new Form("call"));
        waitState(6);
        display.setCurrent((javax.microedition.lcdui.Displayable) canvas);
        key(-7);
        waitState(16);

        // Outside play, in the menu (state 1), hiding the canvas opens no dialog.
        enter(1);
        display.setCurrent(new Form("call"));
        Thread.sleep(300);
        display.setCurrent((javax.microedition.lcdui.Displayable) canvas);
        assertEquals(1, state());
    }

    @Test
    public void unitsStepOnlyOntoPassableEmptyCells() throws Exception {
        int[][] units = pause();
        place(units[E], 15, 15);
        // A at (2, 6) heading east with no row change tries (3, 6), which is rock, twice and then
        // its own cell, so it stays.
        place(units[A], 2, 6);
        units[A][GOAL_COL] = 5;
        tick();
        assertEquals(2, units[A][COL]);
        // B stands on (3, 5), so A's only step is blocked and A stays at column 2.
        place(units[A], 2, 5);
        place(units[B], 3, 5);
        units[A][GOAL_COL] = 4;
        tick();
        assertEquals(2, units[A][COL]);
        // With goal (4, 7) and B gone, the diagonal (3, 6) is rock, so A steps straight to (3, 5).
        units[A][GOAL_ROW] = 7;
        place(units[B], 1, 1);
        tick();
        assertEquals(3, units[A][COL]);
        assertEquals(5, units[A][ROW]);
    }

    @Test
    public void onlyNeighboursOfOppositeSidesStrikeAndEnemiesComeFromFourCells() throws Exception {
        int[][] units = pause();
        // E at (6, 1) is 5 cells from both A and B, beyond its range of 4, so it stays.
        place(units[B], 1, 2);
        place(units[E], 6, 1);
        tick();
        assertEquals(6, units[E][COL]);
        // B at (2, 2) is 4 cells from E at (6, 2), so E steps to column 5. No unit is adjacent to
        // another, so no hp changes.
        place(units[E], 6, 2);
        place(units[B], 2, 2);
        tick();
        assertEquals(5, units[E][COL]);
        assertEquals(20, units[A][HP]);
        assertEquals(20, units[B][HP]);
        // E at (3, 3) neighbours only B at (2, 2); A at (1, 1) is 2 cells away. So only E and B
        // trade 2 hp.
        place(units[E], 3, 3);
        tick();
        assertEquals(18, units[B][HP]);
        assertEquals(20, units[A][HP]);
        assertEquals(42, units[E][HP]);
    }

    @Test
    public void taskIsWonOnlyWithNoEnemyLeftAndLostOnlyWithNoUnitLeft() throws Exception {
        // For each side in turn, all of its units but the last are killed. With that last unit at
        // 1 hp a pass leaves the state at 20. At 0 hp the next pass ends the task: state 18 when
        // no enemy is left, the loss dialog (state 6) when no player unit is.
        for (int side = 1; side >= 0; side--) {
            pause();
            call(stage, "setLevel", 2);
            int[][] units = (int[][]) get(stage, "units");
            int last = -1;
            for (int i = 0; i < units.length; i++) {
                if (units[i][SIDE] == side) {
                    units[i][HP] = 0;
                    last = i;
                }
            }
            units[last][HP] = 1;
            tick();
            // Gives the loop time to apply any requested state before the check.
            Thread.sleep(150);
            assertEquals(20, state());
            units[last][HP] = 0;
            tick();
            waitState(side == 1 ? 18 : 6);
        }
    }
}
