/*
 * Starts the Poker MIDlet in a headless MicroEmulator and drives it the way a player would. launch
 * boots the emulator or restarts the MIDlet, then polls the display until a fresh PokerCanvas
 * appears. press sends keys through the emulator's DisplayAccess and counts frames, while until
 * and at poll the canvas state under its lock. Every helper shares the static canvas field, so
 * launch must run first. The scripted walks build on one another: mainMenu, newGame, storyToTable,
 * then playerWinsDeal or playerLosesDeal.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet Poker headless in MicroEmulator, as the emulator itself starts it,
 * and drives its PokerCanvas with key presses through the emulator's display, each held over a
 * frame. Game state is read and set under the canvas lock, which paint holds while a frame runs.
 */
class Emu {
    /**
     * Key codes as the emulator's display takes them: negative codes for the arrows, fire and the
     * right soft key, and 49, the character code of '1', for KEY_1.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7,
            KEY_1 = 49;
    /**
     * Set once Headless.main has booted the emulator and never cleared, so every later launch
     * restarts the MIDlet inside the same emulator and the same in-memory stores.
     */
    static boolean running;
    /**
     * The canvas on screen now; launch replaces it, and every other helper reads it and locks on
     * it.
     */
    static PokerCanvas canvas;

    /** A new start of the game: quits the running one by its own quit, and with wipe drops the saves. */
    static PokerCanvas launch(boolean wipe) throws Exception {
        // Kept so the wait below can tell the new canvas apart from the one left over from the
        // previous start.
        PokerCanvas old = canvas;
        if (!running) {
            running = true;
            // The first start boots the emulator with in-memory record stores and the system class
            // loader for the MIDlet.
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Poker"});
        } else {
            // A later start first quits the running game through its own quit, then has the
            // emulator start the MIDlet again.
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet instanceof Poker) {
                ((Poker) midlet).quit();
            }
            if (wipe) {
                // Wiping deletes every record store, so the new start finds no saves; without it,
                // the saves of the last run are read back, as the restart tests need.
                MIDletBridge.getRecordStoreManager().deleteStores();
            }
            ((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        // Polls every 20 ms for up to ten seconds until the current screen is a PokerCanvas other
        // than the old one.
        long end = System.currentTimeMillis() + 10000;
        while (canvas == old || canvas == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no PokerCanvas shown");
            Thread.sleep(20);
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            // Until the new MIDlet exists the current MIDlet can be null, which counts as nothing
            // shown yet.
            Object current = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
            if (current instanceof PokerCanvas) canvas = (PokerCanvas) current;
        }
        return canvas;
    }

    /**
     * A condition on the game's state; the helpers always evaluate it while holding the canvas
     * lock.
     */
    interface Check { boolean ok(PokerCanvas c); }

    /** Waits, frame by frame, until the check holds on the game's state. */
    static void until(String what, Check check) throws InterruptedException {
        // Each check runs under the canvas lock, so it never sees a frame half painted, while the
        // sleep runs outside the lock so paint can go on.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            synchronized (canvas) {
                if (check.ok(canvas)) return;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    /**
     * Read under the same lock that paint holds while it advances a frame.
     */
    static int frames() {
        synchronized (canvas) {
            return canvas.frameCount;
        }
    }

    static void frames(int n) throws InterruptedException {
        // The target is fixed before waiting, so frames are counted from now: at frame 100,
        // frames(2) returns once frameCount reaches 102.
        final int target = frames() + n;
        until(n + " frames", c -> c.frameCount >= target);
    }

    /** Presses a key, keeps it down over two frames, releases it and lets one more frame pass. */
    static void press(int key) throws InterruptedException {
        // Two frames with the key down make sure at least one whole frame runs with it held; the
        // frame after the release lets the game see it let go before the next press.
        display().keyPressed(key);
        frames(2);
        display().keyReleased(key);
        frames(1);
    }

    static DisplayAccess display() {
        // Looked up on every call, since each launch creates a new MIDlet with its own display.
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    /** Waits for a scene to finish loading and reach a step. */
    static void at(final int scene, final int step) throws InterruptedException {
        // loading is checked as well, so a scene that already shows the right numbers is not taken
        // as reached while it is still loading.
        until("scene " + scene + " step " + step, c -> c.scene == scene && !c.loading && c.step == step);
    }

    /** Presses a key again and again, at most ten times, until the check holds. */
    static void pressUntil(int key, String what, Check check) throws InterruptedException {
        // The check comes before each press, so no extra key is sent once it holds; after ten
        // presses it only waits, for up to a minute.
        for (int i = 0; i < 10; i++) {
            synchronized (canvas) {
                if (check.ok(canvas)) return;
            }
            press(key);
        }
        until(what, check);
    }

    /** A new start, past the title into the main menu. */
    static PokerCanvas mainMenu(boolean wipe) throws Exception {
        launch(wipe);
        // Step 5 of scene 0 is the title, which waits for a key; step 7 is the main menu.
        at(0, 5);
        press(FIRE);
        at(0, 7);
        return canvas;
    }

    /** From the main menu: start, new game, then story (free false) or free mode. */
    static void newGame(boolean free) throws InterruptedException {
        press(FIRE);
        // Each FIRE goes one menu deeper: step 9 is the start submenu and step 11 the mode choice,
        // where DOWN moves from story to free.
        at(0, 9);
        press(FIRE);
        at(0, 11);
        if (free) press(DOWN);
        press(FIRE);
        // Scene 1 step 1 is where both modes begin.
        at(1, 1);
    }

    /** Story with face 0: the kingdom page, the stage title and both speeches, up to the ante. */
    static void storyToTable() throws Exception {
        mainMenu(true);
        newGame(false);
        press(FIRE);
        at(1, 4);
        press(FIRE);
        at(2, 1);
        press(FIRE);
        // FIRE repeats until the table, scene 3, begins, however many presses the stage title and
        // the two speeches take.
        pressUntil(FIRE, "the table", c -> c.scene == 3);
        // Step 2 of scene 3 is where a deal waits for FIRE, which the deal helpers below rely on.
        at(3, 2);
    }

    /** Sets how a computer hand plays: every action in [0, 100) below fold folds, below raise raises. */
    static void plays(PokerAgent hand, int fold, int raise) {
        // Both arrays take a single value, so every action of the hand uses the same bands: fold
        // 100 always folds, fold 0 with raise 100 always raises, and 0 with 0 always calls.
        java.util.Arrays.fill(hand.weights, fold);
        java.util.Arrays.fill(hand.thresholds, raise);
    }

    /** Hand 0 in a debt past 20 drops at once, and so do hands 1 and 2: hand 3 wins the deal. */
    static void playerWinsDeal() throws InterruptedException {
        synchronized (canvas) {
            // A debt of 20 makes decide fold at once, as RulesTest checks with chips of -20.
            canvas.hands[0].chips = -20;
            plays(canvas.hands[1], 100, 0);
            plays(canvas.hands[2], 100, 0);
        }
        press(FIRE);
        // After FIRE starts the deal the three computer hands drop and the deal reaches step 21;
        // one more FIRE leaves the table for the result scene.
        at(3, 21);
        press(FIRE);
        until("the result", c -> c.scene != 3 && !c.loading);
    }

    /** Hands 1 and 2 drop, hand 3 has no chips left after the ante and drops: hand 0 wins. */
    static void playerLosesDeal() throws InterruptedException {
        synchronized (canvas) {
            // Hand 0 calls everything while hands 1 and 2 fold, so the deal is settled between
            // hand 0 and the player's keys at step 10.
            canvas.hands[3].chips = 1;
            plays(canvas.hands[0], 0, 0);
            plays(canvas.hands[1], 100, 0);
            plays(canvas.hands[2], 100, 0);
        }
        press(FIRE);
        at(3, 10);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        at(3, 21);
        press(FIRE);
        until("the result", c -> c.scene != 3 && !c.loading);
    }

    /** Text of a layout entry. */
    static String text(UiScene layout, String name) {
        // indexOf finds an entry by name; texts is indexed the same way as the layout's other
        // per-entry arrays.
        return layout.texts[layout.indexOf(name)];
    }
}
