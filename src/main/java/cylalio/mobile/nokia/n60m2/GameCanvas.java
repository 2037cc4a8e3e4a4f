/*
 * Turns phone key events into per-key flags that the game thread polls. keyPressed latches a
 * one-shot press and sets held, while keyReleased clears only held, so a short tap is still seen
 * once. All state is static, shared by every instance and by the tests, and quitGame ends the loop
 * and the MIDlet.
 */
package cylalio.mobile.nokia.n60m2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * The device layer: a full-screen canvas that keeps the key state for the game thread. Game keys
 * by index: 12 up, 13 down, 14 left, 15 right, 16 select/fire, 17 left soft key, 18 right soft
 * key.
 */
public abstract class GameCanvas extends Canvas {
    /** -1 start and loading, 1 menu, 5 level list, 6 character choice, 10 play, 11 ending, 12 page. */
    public static int screenState = -1;
    /** The frame loop runs while this is set. */
    protected static volatile boolean running;
    private static MIDlet midlet;
    private static final boolean[] pressed = new boolean[19];
    private static final int[] held = new int[19];

    protected GameCanvas(MIDlet midlet) {
        GameCanvas.midlet = midlet;
        setFullScreenMode(true);
    }

    // The phone's key codes: up -1, down -2, left -3, right -4, select -5, soft keys -6 and -7.
    private static int gameKey(int keyCode) {
        // Maps -1 to -7 onto 12 to 18, so right, -4, gives 15; any other code gives -1 and is
        // ignored.
        return keyCode <= -1 && keyCode >= -7 ? 11 - keyCode : -1;
    }

    protected void keyPressed(int keyCode) {
        int key = gameKey(keyCode);
        if (key != -1) {
            // The press stays latched after release until wasKeyPressed reads it.
            pressed[key] = true;
            held[key] = 1;
        }
    }

    protected void keyReleased(int keyCode) {
        int key = gameKey(keyCode);
        if (key != -1) {
            held[key] = 0;
        }
    }

    /** True once for each press of the key. */
    public static boolean wasKeyPressed(int key) {
        boolean was = pressed[key];
        // Reading clears the latch, so a second call in the same frame returns false.
        pressed[key] = false;
        return was;
    }

    /** Non-zero while the key is down. */
    public static int keyHeld(int key) {
        return held[key];
    }

    public static boolean isSelectHeld() {
        return held[16] != 0;
    }

    public static void flushKeys() {
        for (int i = 0; i < pressed.length; ++i) {
            pressed[i] = false;
            held[i] = 0;
        }
    }

    public static void quitGame() {
        running = false;
        midlet.notifyDestroyed();
    }
}
