/*
 * Test harness. start launches the MIDlet in MicroEmulator without a window, waits for its canvas
 * to be shown, then takes the canvas, its GameScreen and its SceneManager by field name. The other
 * helpers read and write private fields and call methods by name, press keys through the display,
 * and poll until a condition holds or 20 s pass. Tests reach the game only through these names, so
 * renaming a game field or method breaks them at run time, not at compile time.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet headless in MicroEmulator, in this JVM. Its classes live in the
 * emulator's class loader, so its objects are reached by reflection.
 */
class Emulator {

    static DisplayAccess display;
    static Object canvas;
    static Object screen;
    static Object stage;

    static void start() throws Exception {
        // Set before MicroEmulator starts, so AWT opens no window.
        System.setProperty("java.awt.headless", "true");
        // A 128 by 128 screen fits the 128 by 112 play area plus the 16 px status bar.
        Headless.main(new String[] {"--resizableDevice", "128", "128",
                "--appclasspath", "target/classes", "unnamed.GameMIDlet"});
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        waitFor(() -> display.getCurrent() != null);
        canvas = display.getCurrent();
        screen = get(canvas, "screen");
        stage = get(screen, "stage");
    }

    /** A new object of one of the game's classes, made in the MIDlet's class loader. */
    static Object create(String className) throws Exception {
        return gameClass(className).newInstance();
    }

    /**
     * A class of the same name loaded by the test's own loader is a different class, so game
     * classes are always loaded through the canvas's loader.
     */
    static Class<?> gameClass(String className) throws Exception {
        return canvas.getClass().getClassLoader().loadClass("unnamed." + className);
    }

    static Object getStatic(String className, String name) throws Exception {
        Field f = gameClass(className).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    static int getInt(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }

    /**
     * Only fields declared by the object's own class are found, not inherited ones.
     */
    private static Field field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object call(Object o, String name, Object... args) throws Exception {
        // Matches on name and argument count only and takes the first match, so overloads with the
        // same count are not told apart. Arguments must already fit the parameter types after
        // unboxing.
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Calls a paint method of the game, and returns the strings drawn and the x of each line. */
    static List<String> paintedText(Object target, String method) throws Exception {
        List<String> drawn = new ArrayList<>();
        // A Graphics that records the text drawn and the start x of each line, and ignores fonts,
        // colours, rectangles, images and clips.
        call(target, method, new Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                drawn.add(text);
            }
            public void drawLine(int x1, int y1, int x2, int y2) {
                drawn.add("line " + x1);
            }
            public void setFont(Font font) {
            }
            public void setColor(int rgb) {
            }
            public void fillRect(int x, int y, int w, int h) {
            }
            public void drawRect(int x, int y, int w, int h) {
            }
            public void drawImage(Image img, int x, int y, int anchor) {
            }
            public void setClip(int x, int y, int w, int h) {
            }
        });
        return drawn;
    }

    /** A press held 150 ms, less than the game loop's wait before a held key repeats. */
    static void key(int keyCode) throws Exception {
        hold(keyCode, 150);
    }

    /**
     * The 120 ms wait after release is longer than one 100 ms loop pass, so the key's effect can
     * be seen before the next check.
     */
    static void hold(int keyCode, long ms) throws Exception {
        display.keyPressed(keyCode);
        Thread.sleep(ms);
        display.keyReleased(keyCode);
        Thread.sleep(120);
    }

    static int state() throws Exception {
        return getInt(screen, "state");
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms and fails after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static void waitState(int s) throws Exception {
        waitFor(() -> state() == s);
    }

    /** Requests a state as the game's own code does, and waits for the loop to enter it. */
    static void enter(int s) throws Exception {
        call(screen, "requestState", s);
        // Also waits for nextState to drop below 0, meaning the loop has taken the request, so
        // entering a state that is already current still waits for the request to be applied.
        waitFor(() -> getInt(screen, "nextState") < 0 && state() == s);
    }
}
