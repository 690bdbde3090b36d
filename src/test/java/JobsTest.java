/*
 * Each test drives the running game from its main menu through Game, pressing keys until a
 * condition on RotateItApp's fields holds and then checking those fields. Tests run in name order,
 * and static fields such as extraUnlock, maxLevel and savedState carry over from one test to the
 * next, so tests set them before starting a game. Game.menu() starts a new run when an earlier
 * test has ended the MIDlet, as job05 and job16 do. Fields like progress, timeLeft and score are
 * written directly to reach level ends, timeouts and rankings without playing.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import javax.microedition.media.Player;

import org.microemu.MIDletBridge;

/** One test a job of ../shared/JOBS.md, each from the main menu of the game running in MicroEmulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    static final int UP = Game.UP, DOWN = Game.DOWN, LEFT = Game.LEFT, RIGHT = Game.RIGHT, FIRE = Game.FIRE,
            SOFT_LEFT = Game.SOFT_LEFT, SOFT_RIGHT = Game.SOFT_RIGHT;

    @Test
    public void job01StartGoesThroughSplashIntroAndLoadingToTheMenu() throws Exception {
        Game.menu();
        // statesSeen holds each distinct screenState seen while Game.start waited for the scene,
        // so from the splash (-6) on, the run must have passed exactly through -5 and -3 to the
        // menu (-1). This works only because this test comes first and starts the game.
        assertEquals(Arrays.asList(-6, -5, -3, -1), Game.statesSeen.subList(Game.statesSeen.indexOf(-6), Game.statesSeen.size()));
        assertEquals("Loading", Game.screen.getString(67));
        // A string index past the table comes back as "?" plus the index (see RulesTest), so a
        // leading "?" here means a menu entry has no text.
        for (int entry = 0; entry <= 5; entry++) assertFalse(Game.screen.getString(entry).startsWith("?"));
        TileEngine renderer = (TileEngine) Game.get("renderer");
        assertTrue(renderer.buildTileImage(0, 0));
        assertNotNull(renderer.tileImages[0][0]);
        // The scene must keep advancing after the menu is reached, not just once during loading.
        int step = GameScreen.sceneProgress;
        Game.waitFor(() -> GameScreen.sceneProgress > step, 5000);
    }

    @Test
    public void job02InstructionsScrollAndAboutGoBack() throws Exception {
        RotateItApp app = Game.menu();
        Game.choose(1, () -> app.screenState == -12);
        Game.press(DOWN, () -> Game.screen.scrollLine > 0);
        Game.press(UP, () -> Game.screen.scrollLine == 0);
        Game.press(SOFT_LEFT, () -> app.screenState == -1);
        Game.choose(4, () -> app.screenState == -14);
        Game.press(SOFT_LEFT, () -> app.screenState == -1);
    }

    @Test
    public void job03HighScoresShowTheNewTable() throws Exception {
        RotateItApp app = Game.menu();
        Game.choose(2, () -> app.screenState == -13);
        assertArrayEquals(new String[] {"JACK", "KATE", "DAVE", "SEAN", "JOHN"}, RotateItApp.highNames);
        assertArrayEquals(new int[] {10000, 6000, 4500, 3000, 1500}, RotateItApp.highScores);
        Game.press(SOFT_LEFT, () -> app.screenState == -1);
    }

    @Test
    public void job04OptionsToggleSoundStepTheBackgroundAndResetHighScores() throws Exception {
        RotateItApp app = Game.menu();
        Game.choose(3, () -> app.screenState == -11);
        boolean sound = app.soundOn;
        Game.press(FIRE, () -> app.soundOn != sound);
        Game.press(FIRE, () -> app.soundOn == sound);
        int background = RotateItApp.backgroundIndex;
        // Entry 2 steps the background by one, wrapping at 6; each further FIRE steps it again.
        // For example, from 4 the loop expects 5, 0, 1, 2, 3, 4, and each step must also replace
        // the renderer's background object within 2 s.
        Game.choose(2, () -> RotateItApp.backgroundIndex == (background + 1) % 6);
        TileEngine renderer = (TileEngine) Game.get("renderer");
        for (int step = 2; step <= 6; step++) {
            int next = (background + step) % 6;
            Object shown = renderer.background;
            Game.press(FIRE, () -> RotateItApp.backgroundIndex == next);
            Game.waitFor(() -> renderer.background != shown, 2000);
        }
        // highScores[0] = 1 is a marker. Cancelling the reset prompt (state 7) with SOFT_RIGHT
        // must leave it, and confirming with SOFT_LEFT must restore the first table's 10000.
        RotateItApp.highScores[0] = 1;
        Game.choose(1, () -> app.screenState == 7);
        Game.press(SOFT_RIGHT, () -> app.screenState == -11);
        assertEquals(1, RotateItApp.highScores[0]);
        Game.choose(1, () -> app.screenState == 7);
        Game.press(SOFT_LEFT, () -> app.screenState == -13);
        assertEquals(10000, RotateItApp.highScores[0]);
    }

    @Test
    public void job05ExitSavesAndEndsTheMidlet() throws Exception {
        RotateItApp app = Game.menu();
        Game.choose(5, () -> app.screenState == 6);
        Game.press(SOFT_RIGHT, () -> app.screenState == -1);
        Game.choose(5, () -> app.screenState == 6);
        // The raw keyPressed is used because Game.press waits for the screen to catch up with the
        // state, which cannot happen once the MIDlet has ended. The next test's Game.menu() sees a
        // different current MIDlet and starts again.
        Game.screen.keyPressed(SOFT_LEFT);
        Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != app, 10000);
    }

    @Test
    public void job06NewGameGoesThroughModeAndBoardMenusToPlay() throws Exception {
        RotateItApp app = Game.menu();
        // With no saved game, entry 0 opens the mode menu (-9) instead of the resume prompt (-15).
        // With extraUnlock at 0, FIRE on the second mode entry must leave the state at -9; that
        // press ends once keyStates[8] is cleared.
        RotateItApp.extraUnlock = 0;
        Arrays.fill(RotateItApp.savedState, 0);
        Game.choose(0, () -> app.screenState == -9);
        Game.press(DOWN, () -> app.menuSelection == 1);
        Game.press(FIRE, () -> !Game.screen.keyStates[8]);
        assertEquals(-9, app.screenState);
        Game.press(UP, () -> app.menuSelection == 0);
        Game.press(FIRE, () -> app.screenState == -10);
        // Mode entry 0 with board entry 2 gives mode 1 and groups of six pieces.
        Game.choose(2, () -> app.screenState == 42);
        assertEquals(1, RotateItApp.mode);
        assertEquals(6, RotateItApp.groupSize);
        Game.press(FIRE, () -> app.screenState == 28);
        assertEquals(1, RotateItApp.level);
    }

    @Test
    public void job07RotateBurstAndCompleteALevel() throws Exception {
        Game.newGame(0, 1);
        RotateItApp app = Game.app;
        Game.press(RIGHT, () -> RotateItApp.cursorCol == 1);
        int[] colors = (int[]) Game.get("tileColors"), slots = (int[]) Game.get("cellSlots"), anim = (int[]) Game.get("tileAnim");
        // cellStarts[1] is where cell 1's pieces begin in cellSlots, so slots[start + piece] is
        // the tile of each piece of the cell under the cursor.
        int start = ((int[]) Game.get("cellStarts"))[1], size = RotateItApp.groupSize;
        int[] before = new int[size];
        for (int piece = 0; piece < size; piece++) before[piece] = colors[slots[start + piece]];
        // A rotation shifts each piece's colour one place on: piece i takes the colour piece i - 1
        // had, and piece 0 takes the last one. With four pieces, piece 0 gets before[3]. tileAnim
        // of the first piece is negative while it turns.
        Game.press(FIRE, () -> anim[slots[start]] < 0);
        for (int piece = 0; piece < size; piece++) assertEquals(before[(piece + size - 1) % size], colors[slots[start + piece]]);

        Game.waitFor(() -> anim[slots[start]] == 0, 2000);
        // Once the turn has finished, matchGroup makes the cell one colour, so it bursts and adds
        // at least groupSize to matched plus locked pieces.
        Game.matchGroup(1);
        Game.waitFor(() -> RotateItApp.matchedCount + RotateItApp.lockedCount >= size && RotateItApp.progress > 0, 5000);
        RotateItApp.progress = 100;
        Game.inState(32);
        // The score is the weighted sum of the counters: 5 per matched, 10 per locked, 50 per
        // bonus and 250 per special.
        assertEquals(RotateItApp.matchedCount * 5 + RotateItApp.lockedCount * 10 + RotateItApp.bonus * 50 + RotateItApp.specialCount * 250, RotateItApp.score);
        assertTrue(RotateItApp.score > 0);
        Game.press(FIRE, () -> RotateItApp.level == 2);
    }

    @Test
    public void job08AnItemShowsItsTutorialAndWorksWhenItsGroupBursts() throws Exception {
        Game.newGame(0, 0);
        RotateItApp app = Game.app;
        // Clearing tipShown lets the tutorials appear again, so finishing level 1 passes through
        // state 60 before play resumes.
        Arrays.fill(app.tipShown, (byte) 0);
        RotateItApp.progress = 100;
        Game.inState(32);
        Game.press(FIRE, () -> app.screenState == 60);
        Game.press(FIRE, () -> app.screenState == 28);
        // This timeLeft value must bring up state 47. The item it introduces is the object whose
        // field 0 is 1, with its row in field 2 and its column in field 3.
        RotateItApp.timeLeft = 2851;
        Game.inState(47);
        int[] item = null;
        for (int[] object : (int[][]) Game.get("objects")) if (object[0] == 1) item = object;
        Game.press(FIRE, () -> app.screenState == 28);
        // Bursting the item's cell must give the bonus, lock at least three pieces, and clear the
        // item's field 0.
        Game.matchGroup(item[2] * RotateItApp.gridCols + item[3]);
        Game.waitFor(() -> RotateItApp.bonus == 1 && RotateItApp.lockedCount >= 3, 5000);
        assertEquals(0, item[0]);
    }

    @Test
    public void job09ASpecialLevelEndsWhenItsTimeIsUp() throws Exception {
        Game.newGame(0, 0);
        RotateItApp app = Game.app;
        // Ending level 4 leads to state 44 and level 5, with phase 1 or 2. Its clock starts at up
        // to 1800 and has already counted down a little by the time play is reached.
        RotateItApp.level = 4;
        RotateItApp.progress = 100;
        Game.inState(32);
        Game.press(FIRE, () -> app.screenState == 44);
        assertEquals(5, RotateItApp.level);
        assertTrue(RotateItApp.phase == 1 || RotateItApp.phase == 2);
        Game.press(FIRE, () -> app.screenState == 28);
        assertTrue(RotateItApp.timeLeft > 1700 && RotateItApp.timeLeft <= 1800);
        RotateItApp.timeLeft = 1;
        // Running out of time on this level goes to state 34, and FIRE returns to play at the same
        // level with phase back to 0.
        Game.inState(34);
        Game.press(FIRE, () -> app.screenState == 28 && RotateItApp.phase == 0);
        assertEquals(5, RotateItApp.level);
    }

    @Test
    public void job10TimeAttackEndsWhenTheClockRunsOutAndRanksTheScore() throws Exception {
        // extraUnlock 2 makes the second mode entry usable, and it selects mode 2.
        RotateItApp.extraUnlock = 2;
        Game.newGame(1, 0);
        RotateItApp app = Game.app;
        RotateItApp.maxLevel = 5;
        assertEquals(2, RotateItApp.mode);
        long time = RotateItApp.timeLeft;
        Game.waitFor(() -> RotateItApp.timeLeft < time, 2000);
        RotateItApp.score = 20000;
        // A score of 20000 beats the whole table, so at game over (33) FIRE opens the high scores
        // with row 0 selected, holding the default name "NAME" and the score.
        RotateItApp.timeLeft = 3;
        Game.inState(33);
        Game.press(FIRE, () -> app.screenState == -13);
        assertEquals(0, RotateItApp.selectedHigh);
        assertEquals("NAME", RotateItApp.highNames[0]);
        assertEquals(RotateItApp.score, RotateItApp.highScores[0]);
    }

    @Test
    public void job11SurvivalDrainsTheBarToGameOver() throws Exception {
        RotateItApp.extraUnlock = 2;
        Game.newGame(2, 0);
        RotateItApp app = Game.app;
        assertEquals(4, RotateItApp.mode);
        int progress = RotateItApp.progress;
        // Mode entry 2 starts mode 4 with the bar just below 50, and the bar must fall by itself.
        assertTrue(progress > 45 && progress <= 50);
        Game.waitFor(() -> RotateItApp.progress < progress, 3000);
        RotateItApp.progress = 1;
        Game.inState(33);
        Game.press(FIRE, () -> app.screenState == -1);
    }

    @Test
    public void job12NameEntryEditsTheRankedRow() throws Exception {
        Game.newGame(0, 0);
        RotateItApp app = Game.app;
        RotateItApp.highNames = new String[] {"JACK", "KATE", "DAVE", "SEAN", "JOHN"};
        RotateItApp.highScores = new int[] {10000, 6000, 4500, 3000, 1500};
        // 7000 falls between 10000 and 6000, so ending through the pause menu (31, entry 2, state
        // 36, SOFT_LEFT) ranks it in row 1. The rows below shift down and JOHN drops off.
        RotateItApp.score = 7000;
        Game.press(SOFT_RIGHT, () -> app.screenState == 31);
        Game.choose(2, () -> app.screenState == 36);
        Game.press(SOFT_LEFT, () -> app.screenState == 33);
        Game.press(FIRE, () -> app.screenState == -13);
        assertEquals(1, RotateItApp.selectedHigh);
        assertArrayEquals(new String[] {"JACK", "NAME", "KATE", "DAVE", "SEAN"}, RotateItApp.highNames);
        assertArrayEquals(new int[] {10000, 7000, 6000, 4500, 3000}, RotateItApp.highScores);
        // Down steps the letter at menuSelection forward (N to O), and Up steps it back, wrapping
        // from A to Z. Left from the first letter wraps to the last one, index 3. SOFT_RIGHT ends
        // editing and keeps the edited name.
        Game.press(DOWN, () -> RotateItApp.highNames[1].equals("OAME"));
        Game.press(RIGHT, () -> app.menuSelection == 1);
        Game.press(UP, () -> RotateItApp.highNames[1].equals("OZME"));
        Game.press(LEFT, () -> app.menuSelection == 0);
        Game.press(LEFT, () -> app.menuSelection == 3);
        Game.press(SOFT_RIGHT, () -> RotateItApp.selectedHigh == -1);
        assertEquals("OZME", RotateItApp.highNames[1]);
        Game.press(SOFT_LEFT, () -> app.screenState == -1);
    }

    @Test
    public void job13PauseContinuesTogglesSoundAndEndsTheGame() throws Exception {
        Game.newGame(0, 0);
        RotateItApp app = Game.app;
        Game.press(SOFT_RIGHT, () -> app.screenState == 31);
        boolean sound = app.soundOn;
        // Pause entry 1 toggles the sound while staying in the pause menu. SOFT_RIGHT on the end
        // prompt (36) goes back to pause (31) rather than ending the game. The sound setting is
        // then restored by hand.
        Game.choose(1, () -> app.soundOn != sound);
        Game.press(DOWN, () -> app.menuSelection == 2);
        Game.press(FIRE, () -> app.screenState == 36);
        Game.press(SOFT_RIGHT, () -> app.screenState == 31);
        Game.press(FIRE, () -> app.screenState == 28);
        app.soundOn = sound;
        Game.press(SOFT_RIGHT, () -> app.screenState == 31);
        Game.choose(2, () -> app.screenState == 36);
        Game.press(SOFT_LEFT, () -> app.screenState == 33);
        Game.press(FIRE, () -> app.screenState == -1);
    }

    @Test
    public void job14ASavedGameResumesOrIsDiscarded() throws Exception {
        Game.newGame(0, 0);
        RotateItApp app = Game.app;
        // With tipShown[9] set, FIRE at the level end is expected to reach level 2. savedState
        // then holds that run, including its score in field 2, and a resume must bring back level
        // 2, groups of three and that score.
        app.tipShown[9] = 1;
        RotateItApp.progress = 100;
        Game.inState(32);
        int score = RotateItApp.score;
        Game.press(FIRE, () -> RotateItApp.level == 2);
        assertArrayEquals(new int[] {1, 3, score, 1, 0}, RotateItApp.savedState);
        Game.menu();
        Game.choose(0, () -> app.screenState == -15);
        Game.press(FIRE, () -> app.screenState == 28);
        assertEquals(2, RotateItApp.level);
        assertEquals(3, RotateItApp.groupSize);
        assertEquals(score, RotateItApp.score);
        Game.menu();
        Game.choose(0, () -> app.screenState == -15);
        // Starting a new game over a save goes through state -16, and SOFT_LEFT from there opens
        // the board menu and clears savedState[0], which marks that there is no saved game.
        Game.choose(1, () -> app.screenState == -9);
        Game.press(FIRE, () -> app.screenState == -16);
        Game.press(SOFT_LEFT, () -> app.screenState == -10);
        assertEquals(0, RotateItApp.savedState[0]);
    }

    @Test
    public void job15ScoresUnlockSoundtracksAndModes() throws Exception {
        RotateItApp.maxLevel = 0;
        RotateItApp.extraUnlock = 0;
        Game.newGame(0, 0);
        RotateItApp app = Game.app;
        app.soundOn = true;
        // Key '0' is pressed during play until warnCode is set.
        Game.press('0', () -> RotateItApp.warnCode > 0);
        // 1600 raises maxLevel to 1 through state 41. Later, 4100 passes first through state 45,
        // which sets extraUnlock to 2, and then through 41, which raises maxLevel to 2. Once
        // soundtrackTimer reaches 40, key '0' changes musicTrack to 1.
        RotateItApp.score = 1600;
        Game.inState(41);
        assertEquals(1, RotateItApp.maxLevel);
        Game.press(FIRE, () -> app.screenState == 28);
        Game.waitFor(() -> RotateItApp.soundtrackTimer == 40, 5000);
        Game.press('0', () -> RotateItApp.musicTrack == 1);
        RotateItApp.score = 4100;
        Game.inState(45);
        assertEquals(2, RotateItApp.extraUnlock);
        Game.press(FIRE, () -> app.screenState == 41);
        assertEquals(2, RotateItApp.maxLevel);
    }

    @Test
    public void job16RecordsAreReadBackAtTheNextStart() throws Exception {
        RotateItApp app = Game.menu();
        app.soundOn = false;
        app.tipShown[3] = 1;
        RotateItApp.backgroundIndex = 3;
        RotateItApp.maxLevel = 2;
        RotateItApp.extraUnlock = 2;
        RotateItApp.highNames[4] = "ZED";
        RotateItApp.highScores[4] = 1600;
        RotateItApp.savedState = new int[] {4, 6, 5000, 2, 0};
        Game.choose(5, () -> app.screenState == 6);
        Game.screen.keyPressed(SOFT_LEFT);
        Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != app, 10000);
        // These statics are zeroed after the exit has saved, so the values checked below must come
        // from the record store when the next run starts. tipShown and soundOn are read on the new
        // instance.
        RotateItApp.backgroundIndex = 0;
        RotateItApp.maxLevel = 0;
        RotateItApp.extraUnlock = 0;

        RotateItApp next = Game.menu();
        assertNotSame(app, next);
        assertFalse(next.soundOn);
        assertEquals(1, next.tipShown[3]);
        assertEquals(3, RotateItApp.backgroundIndex);
        assertEquals(2, RotateItApp.maxLevel);
        assertEquals(2, RotateItApp.extraUnlock);
        assertEquals("ZED", RotateItApp.highNames[4]);
        assertEquals(1600, RotateItApp.highScores[4]);
        assertArrayEquals(new int[] {4, 6, 5000, 2, 0}, RotateItApp.savedState);
        // Sound was saved as off. It is switched back on because the tests after this one run on
        // this instance.
        next.soundOn = true;
    }

    @Test
    public void job17HidingPausesAndShowingRestartsTheMusic() throws Exception {
        Game.newGame(0, 0);
        RotateItApp app = Game.app;
        // Hiding the screen pauses the game (31) and closes the music player. Showing it again
        // must restart the music at once, with no wait, and reset soundtrackTimer.
        Game.screen.hideNotify();
        Game.inState(31);
        Game.waitFor(() -> RotateItApp.musicPlayer.getState() == Player.CLOSED, 2000);
        Game.screen.showNotify();
        assertEquals(Player.STARTED, RotateItApp.musicPlayer.getState());
        assertEquals(0, RotateItApp.soundtrackTimer);
    }
}
