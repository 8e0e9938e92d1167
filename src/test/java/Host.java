import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host inside the test JVM (one JVM a test class),
 * with its record stores in a folder of its own, and hands it key presses as the host does.
 */
final class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * A fresh folder for each JVM, so no record store from an earlier run is found and the
     * first-start steps in toTitle appear.
     */
    private static final File HOME = new File("target/home-" + System.nanoTime());

    private Host() {
    }

    static void start() {
        HOME.mkdirs();
        // This must be set before Headless.main starts, so the file record stores are kept under
        // HOME.
        System.setProperty("user.home", HOME.getAbsolutePath());
        GameMIDlet before = GameMIDlet.getInstance();
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320",
                "FantasyWarrior2_Good" });
        // A new instance shows that this start took effect, and state -1 is waited out.
        await(() -> GameMIDlet.getInstance() != before && game().state != -1);
    }

    static FantasyWarrior2_Good game() {
        return (FantasyWarrior2_Good) GameMIDlet.getInstance();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** A key pressed and let go. */
    static void press(int keyCode) {
        hold(keyCode, 60);
    }

    /** A key held down for a while; returns once the game has run two frames after it. */
    static void hold(int keyCode, int ms) {
        display().keyPressed(keyCode);
        sleep(ms);
        display().keyReleased(keyCode);
        sleep(40);
        // Two frames, so the release has been handled by the time this returns.
        frames(2);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // totalTime changes once each frame and serves here as a frame counter. While the loop
            // is paused this times out after 15 s.
            Object time = get(game(), "totalTime");
            await(() -> !time.equals(get(game(), "totalTime")));
        }
    }

    /** From the first start to the main menu: the first language, no sound, past the title. */
    static void toMenu() {
        toTitle(false);
        press(FIRE);
        await(() -> shows(2));
    }

    /** From the first start to the title step: the first language, then sound on or off. */
    static void toTitle(boolean sound) {
        await(() -> game().state == 1 && label(true) != null);
        press(SOFT_LEFT);
        await(() -> game().state == 2 && label(false) != null);
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        await(() -> game().state == 3);
    }

    /** From the main menu, or from a game through its pause list, into a new game. */
    static void newGame() {
        // Scene 1 is the game: its pause list's second row, Quit, leads back to the menu.
        if (SaveStore.getSceneId() == 1) {
            press(SOFT_RIGHT);
            await(() -> shows(13));
            press(DOWN);
            press(FIRE);
        }
        await(() -> shows(2));
        // Up to six presses bring the bar back to row 0.
        for (int i = 0; i < 6 && SaveStore.selection > 0; i++) {
            press(UP);
        }
        press(FIRE);
        await(() -> SaveStore.getSceneId() == 1 && label(false) != null);
    }

    /** Stops the game loop, as a host pause does, so a test can set things up between frames. */
    static void pause() {
        game().pauseApp();
        // Leaves time for a frame already running to finish.
        sleep(150);
    }

    static void resume() {
        game().resumeApp();
        sleep(100);
    }

    /** Puts the player on a tile while the loop stands. */
    static void teleport(int column, int row) {
        pause();
        FantasyWarrior2_Good.player.setPixelPos(column * 17 + 8, row * 17 + 8);
        resume();
    }

    /** The menu shows this screen, built. */
    static boolean shows(int stage) {
        // buildPending still true means the screen's rows or pages are not yet built.
        return SaveStore.getStage() == stage && SaveStore.getSceneId() == 0
                && !((Boolean) get(StoryScene.class, "buildPending")).booleanValue();
    }

    /** Steps on a tile from the south. */
    static void stepOn(int column, int row) {
        // Starting one row south, 250 ms of Up walks him onto the tile.
        teleport(column, row + 1);
        hold(UP, 250);
    }

    /** Fire pages the message box, and closes it on its last page. */
    static void closeMessage() {
        for (int i = 0; i < 10 && DialogPanel.active; i++) {
            press(FIRE);
        }
        if (DialogPanel.active) {
            throw new AssertionError("the message stays open");
        }
    }

    /** The elder's trigger, then the gate north to the Keep. */
    static void toTheKeep() {
        stepOn(2, 13);
        closeMessage();
        stepOn(10, 0);
        awaitFrame(() -> FantasyWarrior2_Good.levelIndex == 1);
    }

    /** The label of the left or right soft key, or null. */
    static String label(boolean left) {
        Command c = (Command) get(game().canvas, left ? "leftCommand" : "rightCommand");
        return c == null ? null : c.getLabel();
    }

    /** The text of the dialog's current page. */
    static String page() {
        String[][] pages = (String[][]) get(DialogPanel.class, "pages");
        int at = ((Integer) get(DialogPanel.class, "scrollPos")).intValue();
        StringBuffer text = new StringBuffer();
        // With no pages this gives an empty string.
        for (int i = 0; pages != null && i < pages[at].length; i++) {
            text.append(i > 0 ? " " : "").append(pages[at][i]);
        }
        return text.toString();
    }

    /** The rows of the list on show. */
    static String rows() {
        String[][] items = (String[][]) get(DialogPanel.class, "elementText");
        int count = ((Integer) get(DialogPanel.class, "listItems")).intValue();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < count; i++) {
            text.append(i > 0 ? "|" : "").append(items[i][0]);
        }
        return text.toString();
    }

    static int settingsRecord() throws Exception {
        return SaveStore.openReader("settings").readInt();
    }

    static Object get(Object target, String name) {
        try {
            // For a Class target the field is static and read with a null instance. The search
            // climbs superclasses; once past Object the type is null, and the NullPointerException
            // that follows comes out as a RuntimeException.
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            while (true) {
                try {
                    Field f = type.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(target instanceof Class ? null : target);
                } catch (NoSuchFieldException e) {
                    type = type.getSuperclass();
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until a frame of the game makes the condition true, then for that frame to end. */
    static void awaitFrame(BooleanSupplier condition) {
        await(condition);
        frames(1);
    }

    static void await(BooleanSupplier condition) {
        // Polls every 20 ms for up to 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            sleep(20);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static int digit(int n) {
        // MIDP numbers KEY_NUM0 through KEY_NUM9 in a row, so n must be 0 to 9.
        return Canvas.KEY_NUM0 + n;
    }
}
