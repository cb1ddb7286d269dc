/*
 * Runs the game headless inside the test JVM and acts as the player: launch starts MicroEmulator,
 * start and fresh step through loading and title to the main menu, and press, hold and open send
 * key codes to the canvas with 70 ms frame waits between them. Every helper goes through
 * RacingCanvas.instance, which stop clears and launch waits for, so only one game runs at a time
 * and each launch first ends the previous one. The static block sets user.home before any launch
 * can read it, since it runs on the class's first use.
 */
import java.io.File;
import java.security.Permission;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts CTmidlet the way a player's phone does, in MicroEmulator's headless mode, and drives it
 * with key codes. Record stores are files under a fresh home folder, so a second start in the same
 * test sees what the first one saved.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final File HOME;

    static {
        try {
            HOME = File.createTempFile("phone", "");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Deleting the temp file leaves a unique path that does not exist yet, used as the home
        // folder.
        HOME.delete();
        System.setProperty("user.home", HOME.getPath());
        // MicroEmulator ends the whole JVM when a MIDlet it started ends; here that ends the MIDlet.
        System.setSecurityManager(new SecurityManager() {
            // Every permission is granted; only checkExit refuses anything.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // An exit is refused only with an org.microemu frame on the stack, so exits from
                // other callers go through.
                for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                    if (frame.getClassName().startsWith("org.microemu")) {
                        throw new SecurityException("the MIDlet ended");
                    }
                }
            }
        });
    }

    /** A first start: no saved record. */
    static RacingCanvas fresh() {
        freshLaunch();
        return start(RacingCanvas.instance);
    }

    /** A first start with no key pressed. */
    static RacingCanvas freshLaunch() {
        // The running game is asked to end before its record files are removed.
        stop();
        delete(HOME);
        return launch();
    }

    /** Starts the game again, keeping what was saved, and waits for the main menu. */
    static RacingCanvas start() {
        return start(launch());
    }

    /** Skips the loading screen and the title with fire, as a player may, up to the main menu. */
    private static RacingCanvas start(RacingCanvas game) {
        while (game.stateMachine != 1 || !game.menuEntered) {
            if (game.stateMachine == 3) {
                press(FIRE);
            }
            frames(2);
        }
        return game;
    }

    /** Moves the highlight of a list menu to an item and confirms it with fire. */
    static void open(int item) {
        while (RacingCanvas.instance.menuSelection != item) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** The number n of the menu shown, whose id is Integer.MIN_VALUE | n. */
    static int menu() {
        return RacingCanvas.instance.currentMenuId & 0xFF;
    }

    /** Starts the game as the phone does, with no key pressed. */
    static RacingCanvas launch() {
        stop();
        // --rms file keeps record stores as files under user.home; --appclassloader system loads
        // the game with the test's class loader, so RacingCanvas.instance here is the game's own
        // field.
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "CTmidlet"});
        // If no instance appears within ten seconds the wait gives up and null is returned.
        waitFor(() -> RacingCanvas.instance != null, 10000);
        return RacingCanvas.instance;
    }

    static void stop() {
        RacingCanvas game = RacingCanvas.instance;
        if (game != null) {
            game.stopRequested = true;
            waitFor(() -> game.midlet.screen == null, 3000);
        }
        // Cleared after the wait, so the next launch's wait sees only the new game.
        RacingCanvas.instance = null;
    }

    static void press(int key) {
        // Two frames separate press from release, and two more the next key.
        RacingCanvas.instance.keyPressed(key);
        frames(2);
        RacingCanvas.instance.keyReleased(key);
        frames(2);
    }

    /** Holds a key for a number of frames. */
    static void hold(int key, int count) {
        RacingCanvas.instance.keyPressed(key);
        frames(count);
        RacingCanvas.instance.keyReleased(key);
        frames(1);
    }

    static void frames(int count) {
        try {
            // A frame is taken as 70 ms; an interrupt ends the sleep early and keeps the flag set.
            Thread.sleep(70L * count);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is tested before the deadline, so one true reading returns true even at
        // the last moment.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            frames(1);
        }
        return true;
    }

    /** Record 1 of the store "S", as the game saved it. */
    static byte[] record() throws Exception {
        // false: the store is not created, so opening throws if the game has saved nothing yet.
        RecordStore store = RecordStore.openRecordStore("S", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    private static void delete(File file) {
        // Children go first because File.delete does not remove a folder that still holds files.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
