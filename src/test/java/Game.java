import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs RotateItApp in MicroEmulator's headless host and presses keys through GameScreen, as the host does. */
class Game {
    /**
     * Key codes as GameScreen.keyPressed receives them; digit keys go in as their characters, such
     * as '0'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static RotateItApp app;
    static GameScreen screen;
    /**
     * Each screen state seen while the last start loaded, recorded once per change, in order.
     */
    static final List<Integer> statesSeen = new ArrayList<Integer>();

    /** The game at its main menu, started (again, after an exit) when it is not running. */
    static RotateItApp menu() throws Exception {
        // A null app or another current MIDlet means an earlier test ended this one, so a new
        // instance is started.
        if (app == null || MIDletBridge.getCurrentMIDlet() != app) start();
        // The step count is capped so a state that leave() cannot get out of ends in the assertion
        // below instead of hanging.
        for (int i = 0; i < 20 && !atMenu(); i++) leave();
        if (!atMenu()) throw new AssertionError("stuck in state " + app.screenState);
        return app;
    }

    private static boolean atMenu() {
        // Both must read -1, because the screen draws a state some time after the game enters it.
        return app.screenState == -1 && screen.lastState == -1;
    }

    /**
     * Starts a new instance and returns once its scene has begun to advance, with statesSeen
     * holding the states passed on the way.
     */
    static void start() throws Exception {
        // The home directory is set only on the first start, so a later start in the same run
        // reads the records an earlier one wrote.
        if (app == null) System.setProperty("user.home", Files.createTempDirectory("rotateit").toString());
        // Reset so that the wait below sees progress from this instance and not from the one
        // before it.
        GameScreen.sceneProgress = 0;
        // a phone starts each run of the MIDlet with fresh classes: no board is left from an earlier start
        RotateItApp.groupSize = 0;
        RotateItApp.gridRows = 0;
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320", "RotateItApp"});
        app = (RotateItApp) MIDletBridge.getCurrentMIDlet();
        statesSeen.clear();
        // The check also records the states, so every change seen while polling every 5 ms is
        // kept, for up to 60 s.
        waitFor(() -> {
            if (statesSeen.isEmpty() || statesSeen.get(statesSeen.size() - 1) != app.screenState) statesSeen.add(app.screenState);
            return GameScreen.sceneProgress > 0;
        }, 60000);
        // Read only after the scene has advanced, when the game has put its screen on the display.
        screen = (GameScreen) Display.getDisplay(app).getCurrent();
    }

    /** One step from wherever the game is towards the main menu. */
    private static void leave() {
        int state = app.screenState;
        // While a high-score row is being edited, the centre key first ends the editing.
        if (state == -13 && RotateItApp.selectedHigh != -1) press(FIRE, () -> RotateItApp.selectedHigh == -1);
        else if (state == 28) press(SOFT_RIGHT, () -> app.screenState == 31);
        else if (state == 31) {
            // The selection is set directly to entry 2, which leads from the pause menu to state
            // 36.
            app.menuSelection = 2;
            press(FIRE, () -> app.screenState == 36);
        } else if (state == 36) press(SOFT_LEFT, () -> app.screenState != state);
        else if (state >= 32) press(FIRE, () -> app.screenState != state);
        else press(SOFT_LEFT, () -> app.screenState != state);
    }

    /** Holds the key until {@code until} holds and the screen has caught up with the state. */
    static void press(int key, BooleanSupplier until) {
        // Also waits for the screen's last state to equal the game's, so the next press reaches a
        // screen that is drawn.
        BooleanSupplier done = () -> until.getAsBoolean() && screen.lastState == app.screenState;
        // the game clears all keys after each frame, so a press that lands just before that is lost: press again
        int tries = 0;
        // Each try waits up to 250 ms, and 80 tries give up after about 20 s.
        do {
            screen.keyPressed(key);
            long end = System.currentTimeMillis() + 250;
            while (!done.getAsBoolean() && System.currentTimeMillis() < end) sleep();
        } while (!done.getAsBoolean() && ++tries < 80);
        // With zero time this passes only if done already holds, so a press that never took effect
        // fails here.
        waitFor(done, 0);
        screen.keyReleased(key);
    }

    /** Moves to entry {@code index} of the menu on screen with Down and selects it with the centre key. */
    static void choose(int index, BooleanSupplier until) {
        while (app.menuSelection != index) {
            int was = app.menuSelection;
            press(DOWN, () -> app.menuSelection != was);
        }
        press(FIRE, until);
    }

    static void inState(int state) {
        waitFor(() -> app.screenState == state && screen.lastState == state, 20000);
    }

    /** New game from the main menu: mode and board are entries of their menus; returns in play. */
    static void newGame(int mode, int board) throws Exception {
        menu();
        // With a saved game, entry 0 would lead to the resume menu (-15) and not to the mode menu
        // (-9).
        java.util.Arrays.fill(RotateItApp.savedState, 0);
        choose(0, () -> app.screenState == -9);
        choose(mode, () -> app.screenState == -10);
        choose(board, () -> app.screenState == 42);
        press(FIRE, () -> app.screenState == 28);
    }

    static void waitFor(BooleanSupplier until, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!until.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out in state " + app.screenState);
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Gives every piece of the group of {@code cell} the colour of its first piece. */
    static void matchGroup(int cell) throws Exception {
        // A group's pieces are listed in cellSlots from cellStarts[cell] on, and each slot indexes
        // tileColors.
        int[] colors = (int[]) get("tileColors"), slots = (int[]) get("cellSlots");
        int start = ((int[]) get("cellStarts"))[cell];
        // Starts at piece 1 because piece 0 supplies the colour; a group size below 2 changes
        // nothing.
        for (int piece = 1; piece < RotateItApp.groupSize; piece++) colors[slots[start + piece]] = colors[slots[start]];
    }

    static Object get(String name) throws Exception {
        Field field = RotateItApp.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(app);
    }

    static Object call(String name, Object... args) throws Exception {
        // Matches the name and the argument count only; arguments are boxed, and invoke unboxes
        // them, so (byte) 1 reaches a byte parameter.
        for (Method method : RotateItApp.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(app, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
