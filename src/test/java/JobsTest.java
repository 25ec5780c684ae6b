/*
 * Drives the game from its start through the Phone helper. Each test presses keys, then polls
 * until on-screen text, pixel colours, canvas fields or record-store bytes reach the expected
 * state. The polling means the game thread's timing never has to be matched. An assertion made
 * outside a wait relies on an earlier wait or press having already completed. Record 1 holds the
 * high-score table and record 2 the sound and auto-fire bytes. Every test gets a new phone with an
 * in-memory store from PhoneTest.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One short test for each job of the game, from GameMIDlet's start in the phone. */
public class JobsTest extends PhoneTest {

    /**
     * Exact colours the tests match after Phone.pixel drops the alpha byte: LOGO on the logo,
     * COVER in the cover's corner, SAD and FRAME on the hero-select page.
     */
    static final int LOGO = 0xE08020, COVER = 0x602020, SAD = 0x808080, FRAME = 0x888888;

    /**
     * Scans row 205 left to right across the 176-pixel screen and returns the leftmost pixel of
     * the hero's colour, or -1 if the row has none, so two results compare the hero's left edge.
     */
    int heroX() {
        for (int x = 0; x < 176; x++) {
            if (phone.pixel(x, 205) == Phone.HERO) {
                return x;
            }
        }
        return -1;
    }

    @Test
    public void startUpShowsLogoLoadsAndGoesThroughCoverAndStoryToMenu() throws Exception {
        // Each wait polls, so a screen that went by between two polls is missed and the wait times
        // out after 30 seconds.
        phone.waitUntil("the logo", () -> phone.pixel(88, 80) == LOGO);
        phone.waitShows("Press left menu key", Phone.YELLOW);
        phone.waitUntil("the cover", () -> phone.pixel(5, 5) == COVER);
        // The first run creates the store: five "XXX" at 20, then sound and auto fire on.
        assertEquals("XXX 20, XXX 20, XXX 20, XXX 20, XXX 20", phone.scores());
        // Both option bytes are already in the store by the time the cover shows, before any key
        // is pressed.
        assertArrayEquals(new byte[] { 1, 1 }, phone.record(2));
        // The first left soft key leaves the cover for the story, the second leaves the story for
        // the menu.
        phone.press(Phone.LEFT_SOFT);
        phone.waitShows("In ancient China myths, the", Phone.WHITE);
        phone.press(Phone.LEFT_SOFT);
        phone.waitShows("New Game", Phone.WHITE);
    }

    @Test
    public void menuMovesWrappingAtBothEndsAndOpensTheSelectedItem() {
        phone.toMenu();
        // Up from the first item, New Game, wraps round to the last, Quit; Down from Quit wraps
        // back to New Game.
        phone.press(Phone.UP);
        phone.waitShows("Quit", Phone.WHITE);
        phone.press(Phone.DOWN);
        phone.waitShows("New Game", Phone.WHITE);
        // Two steps down from New Game reach Option, whose page carries the Shooting label.
        phone.press(Phone.DOWN, Phone.DOWN);
        phone.waitShows("Option", Phone.WHITE);
        phone.press(Phone.LEFT_SOFT);
        phone.waitShows("Shooting", Phone.WHITE);
    }

    @Test
    public void hiScorePageShowsTheFiveEntriesOfRecordOne() throws Exception {
        // writeScores opens the store without creating it, so it waits until the cover, by which
        // time the first run has made the store; the restart then makes the game read the new
        // table.
        phone.waitShows("Press left menu key", Phone.YELLOW);
        // The names are five three-letter names run together, in the same order as the scores.
        phone.writeScores(new int[] { 500, 400, 300, 200, 100 }, "ACEBOBCATDOGEEL");
        phone.restart();
        phone.toMenu();
        phone.press(Phone.DOWN, Phone.LEFT_SOFT);
        phone.waitShows("High Score", Phone.WHITE);
        // The page puts two spaces between name and score; each entry is waited for on its own
        // because shows matches one string at a time.
        for (String entry : new String[] { "ACE  500", "BOB  400", "CAT  300", "DOG  200", "EEL  100" }) {
            phone.waitShows(entry, Phone.WHITE);
        }
        // Back in the menu the item reads Hi-Score, not the page's title.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitShows("Hi-Score", Phone.WHITE);
    }

    @Test
    public void optionsAreWrittenToRecordTwoOnLeavingAndReadAtTheNextStart() throws Exception {
        phone.toMenu();
        phone.press(Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
        // These changes stay in memory while the page is open: the record still holds 1, 1 until
        // the right soft key leaves the page.
        phone.press(Phone.RIGHT, Phone.DOWN, Phone.LEFT);
        assertArrayEquals(new byte[] { 1, 1 }, phone.record(2));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitShows("Option", Phone.WHITE);
        assertArrayEquals(new byte[] { 0, 0 }, phone.record(2));

        // The restart keeps the in-memory store, so the Off choices seen next must have been read
        // back from record 2.
        phone.restart();
        phone.toMenu();
        phone.press(Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
        // The underline is looked for one pixel below a line of the small system font, the font
        // Phone.shows also uses; with a font height of 13, below is 14 and the sound row's pixel
        // is (105, 74).
        int below = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 1;
        phone.waitUntil("sound: Off underlined", () -> phone.pixel(105, 60 + below) == Phone.GOLD);
        phone.press(Phone.DOWN);
        phone.waitUntil("shooting: Off underlined", () -> phone.pixel(105, 120 + below) == Phone.GOLD);
    }

    @Test
    public void helpScrollsWithUpAndDownBetweenItsLimits() {
        phone.toMenu();
        // Three steps up from New Game wrap past Quit and About to Help.
        phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.LEFT_SOFT);
        phone.waitShows("Instructions", Phone.WHITE);
        assertNotEquals("no arrow up at the top", Phone.WHITE, phone.pixel(88, 5));
        // Down is held, not pressed, so the text keeps scrolling until the down arrow at (88, 203)
        // goes, which marks the bottom limit.
        phone.hold(Phone.DOWN, "the last line", () -> phone.pixel(88, 203) != Phone.WHITE);
        phone.waitShows("6- Fire manually", Phone.WHITE);
        assertEquals("arrow up", Phone.WHITE, phone.pixel(88, 5));
        // Holding Up scrolls back until the up arrow goes; at the top the title and the down arrow
        // are back.
        phone.hold(Phone.UP, "the first line", () -> phone.pixel(88, 5) != Phone.WHITE);
        phone.waitShows("Instructions", Phone.WHITE);
        assertEquals("arrow down", Phone.WHITE, phone.pixel(88, 203));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitShows("Help", Phone.WHITE);
    }

    @Test
    public void aboutShowsTheCredits() {
        phone.toMenu();
        // About is two steps up from New Game, after the wrap to Quit.
        phone.press(Phone.UP, Phone.UP, Phone.LEFT_SOFT);
        phone.waitShows("All Rights Reserved", Phone.GREEN);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitShows("About", Phone.WHITE);
    }

    @Test
    public void newGamePicksAHeroAndPlaysStageOne() throws Exception {
        phone.toMenu();
        phone.press(Phone.LEFT_SOFT);
        // Two pixels are checked at once, SAD at (150, 175) and the frame round the first hero at
        // (25, 40), since either alone could match another screen.
        phone.waitUntil("hero select", () -> phone.pixel(150, 175) == SAD && phone.pixel(25, 40) == FRAME);
        // Up from the first hero moves the frame to the third hero's place, and Down moves it
        // back.
        phone.press(Phone.UP);
        phone.waitUntil("the third hero framed", () -> phone.pixel(25, 150) == FRAME);
        // The set gathers the animFrame values seen across polls; add returns false on a repeat,
        // so the wait ends on the poll that adds a third distinct frame.
        Set<Integer> frames = new HashSet<Integer>();
        phone.waitUntil("the hero animating", () -> frames.add(phone.get("animFrame")) && frames.size() == 3);
        phone.press(Phone.DOWN);
        phone.waitUntil("the first hero framed", () -> phone.pixel(25, 40) == FRAME);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitShows("New Game", Phone.WHITE);

        // New Game, then the framed first hero; gameState 3 is the value the tests take as play.
        phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        phone.waitUntil("play", () -> (int) phone.get("gameState") == 3);
        assertStageLoaded(1);
        phone.waitUntil("the hero at the bottom", () -> phone.pixel(88, 200) == Phone.HERO);
    }

    @Test
    public void playScrollsBringsMonstersAndMovesAndFiresTheHero() throws Exception {
        phone.toMenu();
        phone.play(1);
        // scrollY falls as the map scrolls, so the map has moved when it is more than 10 below its
        // start.
        int scroll = phone.tileMap().scrollY;
        phone.waitUntil("the map scrolling", () -> phone.tileMap().scrollY < scroll - 10);
        // Monsters are looked for in the top 150 rows and bullets in the top 170, above the hero's
        // row.
        phone.waitUntil("a monster", () -> phone.anywhere(Phone.MONSTER, 0, 0, 176, 150));
        phone.waitUntil("bullets", () -> phone.anywhere(Phone.BULLET, 0, 0, 176, 170));
        int x = heroX();
        phone.hold(Phone.LEFT, "the hero going left", () -> heroX() < x - 20);
        // Pound toggles auto fire and writes record 2 at once, clearing its second byte; Star then
        // clears the first byte, sound.
        phone.press(Canvas.KEY_POUND);
        assertArrayEquals(new byte[] { 1, 0 }, phone.record(2));
        phone.press(Canvas.KEY_STAR);
        assertArrayEquals(new byte[] { 0, 0 }, phone.record(2));
    }

    @Test
    public void tenthLargeKillsBringBossesWhoseDeathsClearTheStagesToTheEnd() throws Exception {
        phone.toMenu();
        phone.play(2);
        // play(2) starts on stage 2 and stage 3 must follow; playing copies the loop variable
        // because a lambda can only use effectively final locals.
        for (int stage = 2; stage <= 3; stage++) {
            int playing = stage;
            phone.waitUntil("play", () -> (int) phone.get("gameState") == 3 && (int) phone.get("stage") == playing);
            assertStageLoaded(stage);
            // The shield keeps the hero alive through the long waits for monsters and the boss.
            phone.shield();
            // At 9, the next large kill is the tenth, which calls the boss.
            phone.set("bossTriggerCount", 9);
            phone.waitUntil("a large monster", () -> phone.enemy(2) >= 0);
            phone.shoot(phone.enemy(2));
            phone.waitShows(stage == 2 ? "The Millenary Monkey." : "What is so smelly? ", Phone.WHITE);
            // The boss must both be in the enemy table as kind 3 and be drawn in the top 104 rows.
            phone.waitUntil("the boss", () -> phone.enemy(3) >= 0 && phone.anywhere(Phone.BOSS, 0, 0, 176, 104));
            phone.shoot(phone.enemy(3));
            phone.waitShows("Pass this stage", Phone.BROWN);
            // The bonus is 20 for each kill counted in destroyedCount, so with 7 kills the page
            // must show "Bonus  140".
            int kills = phone.get("destroyedCount");
            phone.waitShows("Bonus  " + kills * 20, Phone.BROWN);
        }
        // After the stage 3 boss the game is won, and the left soft key leads on to name entry.
        phone.waitShows("Congratulations", Phone.GOLD);
        phone.press(Phone.LEFT_SOFT);
        phone.waitShows("Break the record", Phone.BROWN);
        saveNameAndAssertNewGamePlaysStageOne();
    }

    @Test
    public void pauseContinuesOrGoesBackToTheMenuWithTheGameReset() {
        phone.toMenu();
        phone.play(1);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitShows("Pause", Phone.GREEN);
        int scroll = phone.tileMap().scrollY;
        // About five game ticks of 80 ms pass, during which the paused map must not move.
        phone.ticks(5);
        assertEquals("the map holds", scroll, phone.tileMap().scrollY);
        phone.press(Phone.LEFT_SOFT);
        phone.waitUntil("play again", () -> phone.tileMap().scrollY < scroll);
        // A score other than 0 makes the reset visible.
        phone.set("score", 120);
        // Down then the left soft key picks the pause menu's second item, which returns to the
        // menu.
        phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.LEFT_SOFT);
        phone.waitShows("New Game", Phone.WHITE);
        assertEquals(0, (int) phone.get("score"));
        // The map is back at its starting scroll, 816, above the 812 that play waits for it to
        // pass.
        assertEquals(816, phone.tileMap().scrollY);
    }

    @Test
    public void gameOverContinueResumesTheStageWithTheScheduleRefilled() throws Exception {
        phone.toMenu();
        phone.play(1);
        // The test holds the game's own array, so it sees each change; the second row's column 3
        // dropping below its column 4, the count from the stage file, shows that wave has begun.
        byte[][] schedule = phone.get("monsterSchedule");
        phone.waitUntil("the second wave", () -> schedule[1][3] < schedule[1][4]);
        phone.set("score", 340);
        phone.gameOver();
        phone.waitShows("Countine?", Phone.BROWN);
        phone.press(Phone.LEFT_SOFT);
        phone.waitUntil("play", () -> (int) phone.get("gameState") == 3);
        // Continuing refills the wave's column 3 to its column 4 again.
        assertEquals(schedule[1][4], schedule[1][3]);
        // A continue adds one to the score, so 340 becomes 341, and lives come back to 2 from the
        // 0 set by gameOver.
        assertEquals(341, (int) phone.get("score"));
        assertEquals(2, (int) phone.get("livesLeft"));
        phone.waitUntil("the map scrolling", () -> phone.tileMap().scrollY < 810);
    }

    @Test
    public void nameEntryChangesLettersAndSavesTheTableInOrder() throws Exception {
        phone.toMenu();
        phone.play(1);
        // 550 beats every entry of the first-run table, which are all 20.
        phone.set("score", 550);
        phone.gameOver();
        // Right moves to the other choice on the continue offer, which turns it down and leads to
        // name entry.
        phone.press(Phone.RIGHT, Phone.LEFT_SOFT);
        phone.waitShows("Your score is  550", Phone.BROWN);
        // The name starts as WWW: Right moves to the second letter, Down steps it from W to X,
        // Right moves to the third, and Up steps it from W to V, giving WXV.
        phone.press(Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.UP, Phone.LEFT_SOFT);
        phone.waitShows("WXV  550", Phone.WHITE);
        // The new entry goes first and the table keeps five entries, so one XXX 20 drops out.
        assertEquals("WXV 550, XXX 20, XXX 20, XXX 20, XXX 20", phone.scores());
    }

    @Test
    public void quitInTheMenuOrThePauseMenuEndsTheMidlet() throws Exception {
        phone.toMenu();
        // Up from New Game wraps to Quit.
        phone.press(Phone.UP, Phone.LEFT_SOFT);
        phone.waitUntil("the MIDlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));

        phone.restart();
        phone.toMenu();
        phone.play(1);
        // In the pause menu, Up from the first item wraps to Quit.
        phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.LEFT_SOFT);
        phone.waitUntil("the MIDlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
    }

    @Test
    public void soundPlaysMenuAndHitSoundsOnlyWhileSoundIsOn() {
        // Clips are told apart by the frame length RecordingMixer records when each is opened;
        // these are the expected lengths of the menu and hit sounds.
        long menuWav = 4078 - 44, hitWav = 3354 - 44;
        phone.toMenu();
        // Cleared after reaching the menu, so only sounds from here on count.
        RecordingMixer.PLAYED.clear();
        phone.press(Phone.DOWN);
        phone.waitUntil("menu.wav", () -> RecordingMixer.PLAYED.contains(menuWav));
        // Back to New Game first, since play starts with the left soft key on that item.
        phone.press(Phone.UP);
        phone.play(1);
        phone.waitUntil("a monster", () -> phone.enemy(1) >= 0);
        phone.shoot(phone.enemy(1));
        phone.waitUntil("hit.wav", () -> RecordingMixer.PLAYED.contains(hitWav));

        // Star turns sound off during play, and PLAYED is cleared after it, so anything recorded
        // from here on was played with sound off.
        phone.press(Canvas.KEY_STAR);
        RecordingMixer.PLAYED.clear();
        phone.waitUntil("a monster", () -> phone.enemy(1) >= 0);
        phone.shoot(phone.enemy(1));
        // A kill, a pause and a menu move would each make a sound if sound were still on.
        phone.press(Phone.RIGHT_SOFT, Phone.DOWN);
        phone.ticks(5);
        // On failure the message lists the lengths that were recorded.
        assertTrue(RecordingMixer.PLAYED.toString(), RecordingMixer.PLAYED.isEmpty());
    }
}
