import static org.junit.Assert.assertEquals;

import java.io.InputStream;

import org.junit.After;
import org.junit.Before;

/** A new phone for each test, started as the program starts, and stopped after it. */
public abstract class PhoneTest {

    Phone phone;

    @Before
    public void startPhone() {
        phone = new Phone();
    }

    @After
    public void stopPhone() throws Exception {
        phone.stop();
    }

    static byte[] resource(String name) throws Exception {
        try (InputStream in = PhoneTest.class.getResourceAsStream("/" + name)) {
            return in.readAllBytes();
        }
    }

    /** Asserts that the stage plays on the map and the schedule of its number. */
    void assertStageLoaded(int stage) throws Exception {
        byte[] map = resource("map" + stage + ".png");
        byte[][] tiles = phone.tileMap().tiles;
        for (int i = 0; i < map.length; i++) {
            assertEquals("map" + stage + " cell " + i, map[i], tiles[i / 64][i % 64]);
        }
        byte[] schedule = resource("mon" + stage + ".dat");
        byte[][] rows = phone.get("monsterSchedule");
        assertEquals(schedule[0], rows.length);
        for (int i = 0; i < rows.length; i++) {
            assertEquals(schedule[2 + 4 * i + 1], rows[i][1]);
            assertEquals(schedule[2 + 4 * i + 3], rows[i][4]);
        }
    }

    /** From name entry: saves the name, goes back to the menu, and asserts that New Game plays stage 1. */
    void saveNameAndAssertNewGamePlaysStageOne() throws Exception {
        phone.press(Phone.LEFT_SOFT, Phone.RIGHT_SOFT, Phone.UP);
        phone.waitShows("New Game", Phone.WHITE);
        phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        phone.waitUntil("play", () -> (int) phone.get("gameState") == 3);
        assertStageLoaded(1);
    }
}
