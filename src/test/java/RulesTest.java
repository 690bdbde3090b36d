/*
 * Checks the rules the jobs depend on by calling RotateItApp's methods and setting its fields
 * directly on the game running in MicroEmulator, without going through menus by key except where a
 * level end is needed. The tests cover board building, ranking, default records, string lookup and
 * the soundtrack cap.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the jobs rest on, on the game running in MicroEmulator. */
public class RulesTest {
    @Test
    public void aNewBoardOfEachShapeStartsWithoutAGroupOfOneColour() throws Exception {
        RotateItApp app = Game.menu();
        RotateItApp.phase = 0;
        // Each row is {groupSize, cellCount, gridRows, gridCols}: groups of 3 on 28 cells in 4 by
        // 7, and groups of 4 and of 6 on 25 cells in 5 by 5. Each shape is built 50 times, and
        // every build must pass.
        int[][] boards = {{3, 28, 4, 7}, {4, 25, 5, 5}, {6, 25, 5, 5}};
        for (int[] board : boards) {
            RotateItApp.groupSize = board[0];
            RotateItApp.cellCount = board[1];
            RotateItApp.gridRows = board[2];
            RotateItApp.gridCols = board[3];
            for (int build = 0; build < 50; build++) {
                app.buildBoard();
                int[] colors = (int[]) Game.get("tileColors"), slots = (int[]) Game.get("cellSlots");
                for (int cell = 0; cell < board[1]; cell++) {
                    Set<Integer> seen = new HashSet<Integer>();
                    // A cell's pieces sit at consecutive cellSlots entries starting at cell *
                    // groupSize, and they must show at least two colours.
                    for (int piece = 0; piece < board[0]; piece++) seen.add(colors[slots[cell * board[0] + piece]]);
                    assertTrue("cell " + cell + " of a board of " + board[0], seen.size() > 1);
                }
            }
        }
    }

    @Test
    public void rankScoreShiftsTheRowsBelowAndRanksOnlyHigherScores() throws Exception {
        RotateItApp app = Game.menu();
        RotateItApp.highNames = new String[] {"A", "B", "C", "D", "E"};
        RotateItApp.highScores = new int[] {500, 400, 300, 200, 100};
        RotateItApp.score = 0;
        // Ranking returns 0 for a score of 0 and for 100, which only ties the last row. For 350 it
        // returns 1 and selects row 2. It shifts rows 2 to 3 down, drops "E", and leaves row 2
        // holding its old name and score for the caller to fill in.
        assertEquals(0, app.rankScore());
        RotateItApp.score = 100;
        assertEquals(0, app.rankScore());
        RotateItApp.score = 350;
        assertEquals(1, app.rankScore());
        assertEquals(2, RotateItApp.selectedHigh);
        assertArrayEquals(new String[] {"A", "B", "C", "C", "D"}, RotateItApp.highNames);
        assertArrayEquals(new int[] {500, 400, 300, 300, 200}, RotateItApp.highScores);
        // selectedHigh is cleared so that Game.leave does not treat the table as being in name
        // entry.
        RotateItApp.selectedHigh = -1;
    }

    @Test
    public void anEmptyRecordStoreGivesTheFirstSettingsAndTable() throws Exception {
        RotateItApp app = Game.menu();
        // accessRecords is called with 1 before the store is deleted and with 0 afterwards. That
        // second call must reset the changed fields to the first-start values: sound on,
        // background 0, maxLevel 0 and a top score of 10000.
        Game.call("accessRecords", (byte) 1);
        RecordStore.deleteRecordStore("rotateit06");
        app.soundOn = false;
        RotateItApp.backgroundIndex = 4;
        RotateItApp.maxLevel = 3;
        RotateItApp.highScores[0] = 1;
        Game.call("accessRecords", (byte) 0);
        assertTrue(app.soundOn);
        assertEquals(0, RotateItApp.backgroundIndex);
        assertEquals(0, RotateItApp.maxLevel);
        assertEquals(10000, RotateItApp.highScores[0]);
    }

    @Test
    public void stringsPastTheTableShowTheirIndexAndSurvivalHasItsOwnItemTwoTutorial() throws Exception {
        Game.menu();
        GameScreen screen = Game.screen;
        // Index 78 is past the string table, so it comes back as "?78".
        assertEquals("?78", screen.getString(78));
        int mode = RotateItApp.mode;
        RotateItApp.mode = 1;
        assertNotEquals(screen.getString(65), screen.getString(53));
        // In mode 4, string 53 is the same as string 65. In mode 1 they differ.
        RotateItApp.mode = 4;
        assertEquals(screen.getString(65), screen.getString(53));
        RotateItApp.mode = mode;
    }

    @Test
    public void soundtracksStopUnlockingAtTheFifth() throws Exception {
        // extraUnlock is set to 2 beforehand, the value that job15's score reaches through state
        // 45. Even with a score of 100000, maxLevel must stop at 5.
        RotateItApp.extraUnlock = 2;
        Game.newGame(0, 0);
        RotateItApp.maxLevel = 0;
        RotateItApp.score = 100000;
        Game.inState(41);
        assertEquals(5, RotateItApp.maxLevel);
    }
}
