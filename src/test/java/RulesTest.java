/*
 * Checks rules the game's jobs depend on, along with inputs the game accepts without complaint,
 * using the same Phone helper as JobsTest. Each test sets up its case by writing canvas fields or
 * rows of the shared enemy, bonus and shot tables directly, then polls until the game thread has
 * reacted. give places a bonus item on the hero and waits until the game has consumed it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The rules that the jobs rest on, and mistakes the game lets pass. */
public class RulesTest extends PhoneTest {

    @Test
    public void coverAndStoryMoveOnByThemselves() {
        // No key is pressed here; once scrollOffset is set to -440, the menu must open by itself.
        phone.waitShows("Press left menu key", Phone.YELLOW);
        phone.waitShows("In ancient China myths, the", Phone.WHITE);
        phone.set("scrollOffset", -440);
        phone.waitShows("New Game", Phone.WHITE);
    }

    @Test
    public void continueIsOfferedThreeTimesCountedInTheScoresLastDigit() throws Exception {
        phone.toMenu();
        phone.play(2);
        // 12342 ends in 2, so one continue is left: taking it makes 12343, and the next game over
        // offers none.
        phone.set("score", 12342);
        phone.gameOver();
        phone.waitShows("Countine?", Phone.BROWN);
        phone.press(Phone.LEFT_SOFT);
        phone.waitUntil("play", () -> (int) phone.get("gameState") == 3);
        phone.gameOver();
        phone.waitShows("Press left menu key to back", Phone.GOLD);
        // A check made once, right after the back prompt has shown.
        assertFalse(phone.shows("Countine?", Phone.BROWN));
        phone.press(Phone.LEFT_SOFT);
        phone.waitShows("Your score is  12343", Phone.BROWN);
        saveNameAndAssertNewGamePlaysStageOne();
    }

    @Test
    public void newHighScoreStaysBehindAnEqualEarlierOne() throws Exception {
        phone.waitShows("Press left menu key", Phone.YELLOW);
        // Two entries of 300 sit second and third.
        phone.writeScores(new int[] { 500, 300, 300, 100, 50 }, "ACEBOBCATDOGEEL");
        phone.restart();
        phone.toMenu();
        phone.play(1);
        // An equal score goes in after both earlier 300s, so DOG 100 moves to fifth and EEL 50
        // drops out.
        phone.set("score", 300);
        phone.gameOver();
        phone.press(Phone.RIGHT, Phone.LEFT_SOFT);
        phone.waitShows("Break the record", Phone.BROWN);
        phone.press(Phone.LEFT_SOFT);
        phone.waitShows("WWW  300", Phone.WHITE);
        assertEquals("ACE 500, BOB 300, CAT 300, WWW 300, DOG 100", phone.scores());
    }

    @Test
    public void scoreTooLowForTheTableGoesStraightBackToTheMenu() throws Exception {
        phone.toMenu();
        // Read before play so the table can be compared byte for byte afterwards; 10 is below the
        // lowest entry, 20.
        byte[] table = phone.record(1);
        phone.play(1);
        phone.set("score", 10);
        phone.gameOver();
        phone.press(Phone.RIGHT, Phone.LEFT_SOFT);
        phone.waitShows("New Game", Phone.WHITE);
        assertArrayEquals(table, phone.record(1));
    }

    @Test
    public void keysThatMeanNothingOnAPageLeaveItOpen() {
        phone.toMenu();
        phone.press(Phone.UP, Phone.UP, Phone.LEFT_SOFT);
        phone.waitShows("All Rights Reserved", Phone.GREEN);
        // Up, the left soft key, key 5 and Select are all ignored on the About page.
        phone.press(Phone.UP, Phone.LEFT_SOFT, Canvas.KEY_NUM5, Phone.SELECT);
        phone.ticks(3);
        phone.waitShows("All Rights Reserved", Phone.GREEN);
        // 9 is the state the About page keeps.
        assertEquals(9, (int) phone.get("gameState"));
    }

    /** Drops a bonus item of that kind on the hero and waits until the hero has taken it. */
    void give(int kind) {
        // Row 0 of the bonus table; its coordinates are ten times those of playerState, so a hero
        // at (80, 180) puts the item at (890, 1890).
        int[] item = phone.table("bonusTable")[0];
        int[] hero = phone.get("playerState");
        item[0] = (hero[0] + 9) * 10;
        item[1] = (hero[1] + 9) * 10;
        item[2] = kind;
        item[4] = 1;
        item[5] = 1;
        item[6] = 12;
        item[7] = 12;
        item[8] = 0;
        // Column 3 is set last because the wait watches it turn -1; the row is complete before it
        // counts.
        item[3] = 1;
        phone.waitUntil("bonus " + kind + " taken", () -> item[3] == -1);
        // The item is freed before its effect is given, on the game's thread.
        phone.ticks(1);
    }

    @Test
    public void bonusItemsGiveTheirEffectOrAHundredPointsAtTheLimit() {
        phone.toMenu();
        phone.play(1);
        phone.press(Canvas.KEY_POUND);
        give(1);
        // Kind 1 gives a shield of 100.
        assertEquals(100, (int) phone.get("shieldDuration"));
        phone.shield();
        // Two kind-0 items raise weaponLevel to 3; a third one at that limit adds 100 points
        // instead.
        give(0);
        give(0);
        assertEquals(3, (int) phone.get("weaponLevel"));
        int score = phone.get("score");
        give(0);
        assertEquals(score + 100, (int) phone.get("score"));
        // Kinds 2, 3, 4 and 6 set speed, playerState[2], the bullet sprite and the fire rate; kind
        // 4 also sets playerState[2] back to 1.
        give(2);
        assertEquals(6, (int) phone.get("playerSpeed"));
        give(3);
        assertEquals(2, ((int[]) phone.get("playerState"))[2]);
        give(4);
        assertEquals(17, (int) phone.get("bulletSprite"));
        assertEquals(1, ((int[]) phone.get("playerState"))[2]);
        give(6);
        assertEquals(5, (int) phone.get("fireRate"));
        ((int[]) phone.get("playerState"))[3] = 2;
        // With health at 2, one kind-7 item makes it 5 and a second one stops at 6.
        give(7);
        assertEquals(5, ((int[]) phone.get("playerState"))[3]);
        give(7);
        assertEquals(6, ((int[]) phone.get("playerState"))[3]);
        // Kind 8 adds a life, taking livesLeft from 2 to 3.
        give(8);
        assertEquals(3, (int) phone.get("livesLeft"));
    }

    @Test
    public void hitsCostHealthThenALifeButNotUnderTheShield() {
        phone.toMenu();
        phone.play(1);
        phone.set("fireChance", Integer.MAX_VALUE);
        phone.hitHero();
        phone.waitUntil("health 5 of 6 on the bar", () -> phone.pixel(125, 4) == Phone.YELLOW && phone.pixel(128, 4) == Phone.RED);
        ((int[]) phone.get("playerState"))[3] = 0;
        // With health at 0 the next hit costs a life instead, taking livesLeft from 2 to 1 and
        // refilling the health bar.
        phone.hitHero();
        phone.waitUntil("a life lost", () -> (int) phone.get("livesLeft") == 1);
        phone.waitUntil("health full again", () -> phone.pixel(132, 4) == Phone.YELLOW);
        phone.shield();
        phone.hitHero();
        // Under the shield the shot row is freed, but health stays at 6; one more tick lets the
        // game finish handling the hit.
        phone.waitUntil("the shot used up", () -> phone.table("shotTable")[29][2] == -1);
        phone.ticks(1);
        assertEquals(6, ((int[]) phone.get("playerState"))[3]);
    }

    @Test
    public void largeMonstersHoldTheMapAndTheTenthKillCallsTheBoss() {
        phone.toMenu();
        phone.play(1);
        phone.press(Canvas.KEY_POUND);
        phone.shield();
        phone.waitUntil("a large monster", () -> phone.enemy(2) >= 0);
        // The map must not scroll while a large monster is on screen.
        int scroll = phone.tileMap().scrollY;
        phone.ticks(5);
        assertEquals("the map held", scroll, phone.tileMap().scrollY);
        int large = phone.enemy(2);
        // The expected score adds the monster's column 19, read before the kill.
        int score = (int) phone.get("score") + phone.table("enemyTable")[large][19];
        phone.shoot(large);
        phone.waitUntil("the map going on", () -> phone.tileMap().scrollY < scroll);
        assertEquals(score, (int) phone.get("score"));
        // One large kill counts bossTriggerCount up to 1.
        assertEquals(1, (int) phone.get("bossTriggerCount"));

        // At 9, the next large kill is the tenth.
        phone.set("bossTriggerCount", 9);
        phone.waitUntil("a large monster", () -> phone.enemy(2) >= 0);
        phone.shoot(phone.enemy(2));
        phone.waitShows("Listen! What's bellowing?", Phone.WHITE);
        phone.waitUntil("the boss", () -> phone.enemy(3) >= 0 && phone.anywhere(Phone.BOSS, 0, 0, 176, 104));
    }

    @Test
    public void withAutoFireOffKeySixAndSelectFire() {
        phone.toMenu();
        phone.play(1);
        phone.press(Canvas.KEY_POUND);
        // After Pound, bullets already in flight are left to leave the screen, then ten ticks show
        // that no new ones are fired.
        phone.waitUntil("the last bullets gone", () -> !phone.anywhere(Phone.BULLET, 0, 0, 176, 180));
        phone.ticks(10);
        assertFalse(phone.anywhere(Phone.BULLET, 0, 0, 176, 180));
        // Holding key 6 fires, and so does holding Select, both with auto fire off.
        phone.hold(Canvas.KEY_NUM6, "bullets from key 6", () -> phone.anywhere(Phone.BULLET, 0, 0, 176, 180));
        phone.waitUntil("the bullets gone", () -> !phone.anywhere(Phone.BULLET, 0, 0, 176, 180));
        phone.hold(Phone.SELECT, "bullets from select", () -> phone.anywhere(Phone.BULLET, 0, 0, 176, 180));
    }
}
