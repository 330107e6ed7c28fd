/*
 * On the first start, creates the canvas controller, shows it and runs its game loop on a new
 * thread. Pause and destroy do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

    private AppController controller;

    /** Called again when the MIDlet resumes from a pause; the game then goes on as it was. */
    protected void startApp() {
        if (controller == null) {
            controller = new AppController(this);
            Display.getDisplay(this).setCurrent(controller);
            new Thread(controller).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
