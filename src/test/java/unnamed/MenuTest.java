/*
 * Runs the MIDlet once for the whole class and drives its start-up, menus and saved data through
 * the Emulator helpers. startGame polls while start-up runs, recording each new state and whether
 * a tune has started, until state 0 holds with menuIndex 4. Each test first reaches a known state
 * with enter, so the tests don't depend on their order. Keys are MIDP codes: 53 is '5', 52 '4', 54
 * '6' and 35 '#'; the negative codes are the arrows and soft keys.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start-up and the menu screens, on one run of the real MIDlet. */
public class MenuTest {

    /**
     * (0x10010000 >> 16) & 0xFFF is 1, so the saved task is byte 0 of record 1.
     */
    private static final int SAVED_TASK = 0x10010000;
    private static List<Integer> startStates = new ArrayList<>();
    private static boolean tuneStarted;

    @BeforeClass
    public static void startGame() throws Exception {
        start();
        waitFor(() -> {
            // Adds a state only when it differs from the last one added, so startStates lists the
            // changes in order.
            if (startStates.isEmpty() || startStates.get(startStates.size() - 1) != state()) {
                startStates.add(state());
            }
            Player tune = (Player) getStatic("SoundManager", "player");
            tuneStarted |= tune != null && tune.getState() == Player.STARTED;
            return state() == 0 && getInt(screen, "menuIndex") == 4;
        });
    }

    @Test
    public void startUpShowsLogoThenTitleWithTuneAndAnyKeyOpensMenu() throws Exception {
        // The list is taken from state 60 on, so any states seen before the logo don't matter.
        assertEquals(Arrays.asList(60, 61, 62, 0), startStates.subList(startStates.indexOf(60), startStates.size()));
        assertTrue(tuneStarted);
        enter(0);
        key(35);
        waitState(1);
    }

    @Test
    public void imageIsReadWholeFromAStreamThatGivesAFewBytesAtATime() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        Object offsets = get(screen, "imageOffsets");
        set(screen, "imageOffsets", new int[] {0, png.size()});
        try {
            assertNotNull(call(screen, "loadRawImage", new DataInputStream(new ByteArrayInputStream(png.toByteArray()) {
                public int read(byte[] b, int off, int len) {
                    // Each read returns at most 16 bytes, so the image loads only if the loader
                    // keeps reading until its buffer is full.
                    return super.read(b, off, Math.min(len, 16));
                }
            }), 0));
        } finally {
            set(screen, "imageOffsets", offsets);
        }
    }

    @Test
    public void mainMenuCyclesFiveEntriesBothWays() throws Exception {
        enter(1);
        // Left from entry 0 wraps to 4 and '6' from 4 wraps to 0. Then -4 and '6' each move right,
        // 0 to 2, and '4' moves left to 1.
        key(-3);
        assertEquals(4, getInt(screen, "menuIndex"));
        key(54);
        assertEquals(0, getInt(screen, "menuIndex"));
        key(-4);
        key(54);
        assertEquals(2, getInt(screen, "menuIndex"));
        key(52);
        assertEquals(1, getInt(screen, "menuIndex"));
    }

    @Test
    public void startGameBriefsTaskOneStepByStepThenPlays() throws Exception {
        enter(1);
        key(53);
        waitState(17);
        assertEquals(1, getInt(stage, "level"));
        // Task 1's briefing has 3 steps. -6 and '5' each advance one step, and '5' on the last
        // step starts play (state 16). -7 skips straight to play.
        assertEquals(3, getInt(screen, "stepTotal"));
        key(-6);
        assertEquals(1, getInt(screen, "stepIndex"));
        key(53);
        assertEquals(2, getInt(screen, "stepIndex"));
        key(53);
        waitState(16);

        enter(1);
        key(53);
        waitState(17);
        key(-7);
        waitState(16);
    }

    @Test
    public void briefingShowsTheLinesOfItsStepOnly() throws Exception {
        enter(1);
        key(53);
        waitState(17);
        Object text = get(screen, "dialogText");
        // One line for step 0, three for step 1, two for step 2.
        set(screen, "packedCounts", 0x231L);
        int[][] lines = {{1}, {2, 3, 4}, {5, 6}};
        for (int step = 0; step < 3; step++) {
            set(screen, "stepIndex", step);
            List<String> expected = new ArrayList<>();
            for (int i : lines[step]) {
                expected.add((String) call(text, "get", i));
            }
            // The lines come first, then the soft key labels: 继续 and 跳过, or 开始 on the last step.
            List<String> painted = paintedText(screen, "paint");
            assertEquals(expected, painted.subList(0, painted.size() - (step < 2 ? 2 : 1)));
        }
    }

    @Test
    public void selectTaskCyclesOverTheSavedTasks() throws Exception {
        enter(1);
        key(-4);
        key(53);
        waitState(2);
        // With task 1 saved there is a single entry, so right stays on 1. Once 2 is saved, right
        // and left cycle over 1 and 2.
        key(-4);
        assertEquals(1, getInt(screen, "menuIndex"));
        call(get(screen, "saveData"), "write", (byte) 2, SAVED_TASK);
        key(-4);
        assertEquals(2, getInt(screen, "menuIndex"));
        key(-4);
        assertEquals(1, getInt(screen, "menuIndex"));
        key(-3);
        assertEquals(2, getInt(screen, "menuIndex"));
        key(53);
        waitState(17);
        assertEquals(2, getInt(stage, "level"));
        // Task 1 is saved back so that the test of saved data, and later runs, find the same saved
        // task.
        call(get(screen, "saveData"), "write", (byte) 1, SAVED_TASK);

        enter(2);
        // -7 in task selection (state 2) returns to the menu.
        key(-7);
        waitState(1);
    }

    @Test
    public void instructionsTurnPagesOfEightLinesAndStopAtTheEnds() throws Exception {
        enter(1);
        key(-4);
        key(-4);
        key(53);
        waitState(4);
        Object table = get(screen, "stringTable");
        int lines = getInt(table, "length");
        // Eight lines a page, rounded up. For example, 20 lines give (20 + 7) / 8 = 3 pages.
        int pages = (lines + 7) / 8;
        assertEquals(pages, getInt(screen, "pageCount"));
        List<String> first = paintedText(screen, "paint");
        assertTrue(first.containsAll(Arrays.asList(call(table, "get", 0), call(table, "get", 7), "- 1/" + pages + " -", "line 121")));
        assertFalse(first.contains(call(table, "get", 8)) || first.contains("line 6"));
        for (int i = 0; i < pages; i++) {
            key(-4);
        }
        assertEquals(pages - 1, getInt(screen, "pageIndex"));
        List<String> last = paintedText(screen, "paint");
        assertTrue(last.containsAll(Arrays.asList(call(table, "get", lines - 1), "- " + pages + "/" + pages + " -", "line 6")));
        assertFalse(last.contains("line 121") || last.contains(call(table, "get", (pages - 1) * 8 - 1)));
        // Extra presses past the first or last page leave pageIndex there.
        for (int i = 0; i < pages; i++) {
            key(52);
        }
        assertEquals(0, getInt(screen, "pageIndex"));
        key(-7);
        waitState(1);
    }

    @Test
    public void aboutShowsTheTitleTextInEightLines() throws Exception {
        enter(1);
        key(-3);
        key(-3);
        key(53);
        waitState(3);
        // The about page draws exactly these nine strings in order, the last being the soft key
        // label.
        List<String> painted = paintedText(screen, "paint");
        assertEquals(Arrays.asList("魔兽争霸（即时战略）", " ", "版本：V1.0", "中国大陆地区由", "示例软件公司独家发行",
                " ", "(C) 样例工坊 2004", "Power by EXAMPLE", "返回"), painted);
        key(-7);
        waitState(1);
    }

    @Test
    public void savedValueLiesAtItsRecordAndOffsetAndOutlivesItsSaveData() throws Exception {
        Object save = create("SaveData");
        // Key 0x10020003 is record 2, offset 3. flush adds any missing records up to id 2 before
        // storing.
        call(save, "write", (byte) 7, 0x10020003);
        call(save, "flush");
        assertEquals(7, RecordStore.openRecordStore("save", false).getRecord(2)[3]);
        assertEquals((byte) 7, call(create("SaveData"), "read", 0x10020003));
        // The saved task is expected to read 1, because the tests that change it put it back.
        assertEquals((byte) 1, call(create("SaveData"), "read", SAVED_TASK));
    }
}
