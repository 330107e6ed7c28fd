/*
 * Checks that both ways out of the game end the MIDlet: the exit entry of the main menu, and the
 * quit soft key of the lost-task dialog. Each test starts the MIDlet anew and waits until
 * MicroEmulator's current MIDlet is no longer the game.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Each test ends the MIDlet, so each starts it anew. */
public class ExitTest {

    @Before
    public void startGame() throws Exception {
        start();
        enter(1);
    }

    private static void assertMidletEnded() throws Exception {
        waitFor(() -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("unnamed.GameMIDlet"));
    }

    @Test
    public void exitGameInTheMenuEndsTheMidlet() throws Exception {
        // Left from entry 0 wraps round to the last entry, which '5' then picks.
        key(-3);
        key(53);
        assertMidletEnded();
    }

    @Test
    public void quitAfterALostTaskEndsTheMidlet() throws Exception {
        call(screen, "setDialog", "任务失败", "退出", "重来", 1);
        waitState(6);
        // -6 picks the dialog's first label, 退出, which ends the game.
        key(-6);
        assertMidletEnded();
    }
}
