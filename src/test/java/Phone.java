import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The phone of the tests: MicroEmulator, headless, starting GameMIDlet as the program starts. The
 * tests press the phone's keys and look at its screen and its record store.
 */
class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int HERO = 0x2060FF, MONSTER = 0xC020C0, BOSS = 0x800000, BULLET = 0xFFFF40, WHITE = 0xFFFFFF,
            YELLOW = 0xFFFF00, GREEN = 0x00FF00, RED = 0xFF0000, BROWN = 0x915D39, GOLD = 0xFAC156;

    PhoenixGameCanvas canvas;

    Phone() {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "176", "208",
                "GameMIDlet" });
        findCanvas();
    }

    /** Ends the game and starts it again on the same phone, which keeps its record store. */
    void restart() throws Exception {
        stop();
        Field common = Common.class.getDeclaredField("instance");
        common.setAccessible(true);
        ((Common) common.get(null)).initMIDlet(true);
        findCanvas();
    }

    private void findCanvas() {
        canvas = null;
        waitUntil("the game's canvas", () -> {
            try {
                canvas = (PhoenixGameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            } catch (RuntimeException e) {
                // not shown yet
            }
            return canvas != null;
        });
    }

    void stop() throws Exception {
        Thread game = get("gameThread");
        set("exitRequested", true);
        if (game != null) {
            game.join(5000);
        }
    }

    /** Skips the cover and the story with the left soft key. */
    void toMenu() {
        waitShows("Press left menu key", YELLOW);
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        waitShows("New Game", WHITE);
    }

    /** From the menu: New Game, the first hero, and play on the given stage. */
    void play(int stage) {
        press(LEFT_SOFT);
        set("stage", stage);
        press(LEFT_SOFT);
        waitUntil("play", () -> (int) get("gameState") == 3 && tileMap().scrollY < 812);
    }

    /** A short press: down and up before the game's next tick, taken once. */
    void press(int... keys) {
        for (int key : keys) {
            waitUntil("the game ready for a key", () -> (int) get("inputDelay") == 0 && !(boolean) get("keyPending"));
            canvas.keyPressed(key);
            canvas.keyReleased(key);
            waitUntil("the key taken", () -> !(boolean) get("keyPending"));
        }
    }

    /** Holds a key down until the condition holds. */
    void hold(int key, String what, BooleanSupplier until) {
        canvas.keyPressed(key);
        try {
            waitUntil(what, until);
        } finally {
            canvas.keyReleased(key);
        }
    }

    void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    void ticks(int n) {
        sleep(80L * n);
    }

    /** A copy of the phone's screen, taken between two paints. */
    BufferedImage screen() {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        while (true) {
            if (display.getDisplayImage() != null && (boolean) get("painted")) {
                BufferedImage live = (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
                BufferedImage copy = new BufferedImage(live.getWidth(), live.getHeight(), BufferedImage.TYPE_INT_RGB);
                copy.getGraphics().drawImage(live, 0, 0, null);
                if ((boolean) get("painted")) {
                    return copy;
                }
            }
            sleep(5);
        }
    }

    int pixel(int x, int y) {
        return screen().getRGB(x, y) & 0xFFFFFF;
    }

    /** Whether any pixel of the colour is in the rectangle. */
    boolean anywhere(int rgb, int x, int y, int w, int h) {
        BufferedImage s = screen();
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                if ((s.getRGB(i, j) & 0xFFFFFF) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether the text stands on the screen in that colour: it is drawn with the game's font, and
     * its fully inked pixels are looked for; the rest of its box must not be that colour too.
     */
    boolean shows(String text, int rgb) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int w = font.stringWidth(text), h = font.getHeight();
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(~rgb & 0xFFFFFF);
        g.fillRect(0, 0, w, h);
        g.setColor(rgb);
        g.setFont(font);
        g.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] ink = new int[w * h];
        image.getRGB(ink, 0, w, 0, 0, w, h);
        BufferedImage s = screen();
        for (int y = 0; y + h <= s.getHeight(); y++) {
            for (int x = 0; x + w <= s.getWidth(); x++) {
                int inked = 0, same = 0;
                boolean found = true;
                for (int k = 0; k < w * h && found; k++) {
                    boolean isRgb = (s.getRGB(x + k % w, y + k / w) & 0xFFFFFF) == rgb;
                    if ((ink[k] & 0xFFFFFF) == rgb) {
                        found = isRgb;
                        inked++;
                    } else if (isRgb) {
                        same++;
                    }
                }
                if (found && same * 2 < w * h - inked) {
                    return true;
                }
            }
        }
        return false;
    }

    void waitShows(String text, int rgb) {
        waitUntil("\"" + text + "\" on the screen", () -> shows(text, rgb));
    }

    @SuppressWarnings("unchecked")
    <T> T get(String field) {
        try {
            return (T) field(field).get(canvas);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    void set(String field, Object value) {
        try {
            field(field).set(canvas, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(String name) {
        try {
            Field f = PhoenixGameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    int[][] table(String name) {
        return get(name);
    }

    TileMap tileMap() {
        return get("tileMap");
    }

    byte[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("RedLark", false);
        try {
            return store.getRecord(id);
        } finally {
            store.closeRecordStore();
        }
    }

    /** Record 1, the high-score table, as "name score" entries in their stored order. */
    String scores() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record(1)));
        int[] scores = new int[5];
        for (int i = 0; i < 5; i++) {
            scores[i] = in.readInt();
        }
        String names = in.readUTF();
        StringBuilder table = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            table.append(i == 0 ? "" : ", ").append(names, 3 * i, 3 * i + 3).append(' ').append(scores[i]);
        }
        return table.toString();
    }

    /** Writes a high-score table to record 1, as the game stores it. */
    void writeScores(int[] scores, String names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int score : scores) {
            out.writeInt(score);
        }
        out.writeUTF(names);
        RecordStore store = RecordStore.openRecordStore("RedLark", false);
        store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    /** The first enemy row of that kind (1 small, 2 large, 3 boss) in play, or -1. */
    int enemy(int kind) {
        int[][] enemies = table("enemyTable");
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i][4] != -1 && enemies[i][15] == kind) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Once the enemy has come in (column 17 is -1 while it enters), leaves it one hit short of
     * dying and puts a player bullet on its middle.
     */
    void shoot(int row) {
        int[][] enemies = table("enemyTable");
        waitUntil("the enemy in", () -> enemies[row][17] != -1);
        enemies[row][3] = 0;
        launch(table("bulletTable")[0], enemies[row][0] + enemies[row][8] * 5 - 20, enemies[row][1] + enemies[row][9] * 5 - 60,
                16, 5);
    }

    /** Puts an enemy shot of one damage on the hero, once the hero can be hit again. */
    void hitHero() {
        waitUntil("the hero open to hits", () -> (int) get("invulnTimer") <= 0);
        int[] state = get("playerState");
        launch(table("shotTable")[29], (state[0] + 13) * 10, (state[1] + 12) * 10, 15, 1);
    }

    /** Fills a row of the bullet or the shot table, which share their columns, standing still. */
    private static void launch(int[] row, int x, int y, int sprite, int damage) {
        row[0] = x;
        row[1] = y;
        row[3] = sprite;
        row[4] = 0;
        row[5] = 0;
        row[6] = damage;
        row[2] = 1;
    }

    /** Keeps the hero under a shield that outlasts the test. */
    void shield() {
        set("shieldDuration", 1000000);
        set("shieldActive", true);
    }

    /** Takes the hero's last health and life with a hit, which ends the game. */
    void gameOver() {
        set("livesLeft", 0);
        ((int[]) get("playerState"))[3] = 0;
        hitHero();
        waitShows("Game Over", BROWN);
    }
}
