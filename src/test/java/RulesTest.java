/*
 * Checks game rules against the live game instance from Phone: rectangle overlap, tile collision
 * flags, block placement, end-of-level scoring, score record persistence and rank parsing, text
 * wrapping, text drawing, animation stepping and coin walking. Tests overwrite the shared level
 * map, indexed [column][row] with -1 as free, so each test builds the map it needs before using
 * it. Rank requests go to an in-process HttpServer through the HTTP proxy properties.
 */
import static org.junit.Assert.*;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /**
     * A 4 x 4 map, all free but the cells given as col, row pairs, which hold tile 0.
     */
    private static GameScreen2 map(int... solid) {
        GameScreen2 game = Phone.game();
        game.tileMap = new int[4][4];
        for (int c = 0; c < 4; c++) {
            // New int arrays hold 0, which is the solid tile, so every cell must first be cleared
            // to -1.
            java.util.Arrays.fill(game.tileMap[c], -1);
        }
        for (int i = 0; i < solid.length; i += 2) {
            // Arguments are read in pairs, so an odd count throws on the missing row.
            game.tileMap[solid[i]][solid[i + 1]] = 0;
        }
        return game;
    }

    private static Sprite box(int x, int y, int velX, int velY) {
        // The single animation's bounds give the sprite a 16 by 16 hit box at its position.
        Sprite s = new Sprite(x, y, new Animation[]{new Animation(12, 0, 16, 1, 0, false, new Bounds(0, 0, 16, 16))});
        s.velX = velX;
        s.velY = velY;
        return s;
    }

    @Test
    public void rectOverlapCountsTouchingEdges() {
        GameScreen2 game = Phone.game();
        // Arguments are x, y, width, height of each rectangle: a shared edge at x 16 counts as
        // overlap, a 1 px gap does not, and the same holds vertically.
        assertTrue(game.rectOverlap(0, 0, 16, 16, 16, 0, 16, 16));
        assertFalse(game.rectOverlap(0, 0, 16, 16, 17, 0, 16, 16));
        assertTrue(game.rectOverlap(0, 0, 16, 16, 0, 16, 16, 16));
        assertFalse(game.rectOverlap(0, 17, 16, 16, 0, 0, 16, 16));
    }

    @Test
    public void collideTilesFlagsFloorWallsAndCeiling() {
        GameScreen2 game = map(1, 3);
        // standing still on the floor still touches it
        assertEquals(2, game.collideTiles(box(16, 32, 0, 0)));
        game = map(1, 3, 2, 2, 0, 2, 1, 1);
        // Moving right against (2, 2) adds 8 and 0x20 to the floor bit 2, and moving left against
        // (0, 2) adds 4 and 0x10.
        assertEquals(2 | 8 | 0x20, game.collideTiles(box(16, 32, 1, 0)));
        assertEquals(2 | 4 | 0x10, game.collideTiles(box(16, 32, -1, 0)));
        // Rising into (1, 1) sets bit 1; the mask ignores whatever other bits are set.
        assertEquals(1, game.collideTiles(box(16, 32, 0, -2)) & 1);
        // free cells never collide, and a probe outside the map reads the edge cells
        game = map();
        assertEquals(0, game.collideTiles(box(16, 16, 1, 1)));
        game = map(0, 3);
        // Half of this box lies left of column 0, yet the floor under it is still found through
        // cell (0, 3).
        assertEquals(2, game.collideTiles(box(-8, 32, 0, 0)));
        // A box well past the corner, at (-40, 80), gets no flags.
        assertEquals(0, game.collideTiles(box(-40, 80, 0, 0)));
    }

    @Test
    public void canPlaceBlockNeedsFreeCellsInsideTheMap() {
        // Row 3 is solid across the whole map, so only rows 0 to 2 are free.
        map(0, 3, 1, 3, 2, 3, 3, 3);
        // a turn fills its own cell, a gate two cells toward facing
        assertTrue(Sprite.canPlaceBlock(4, 1, 2, 1));
        assertTrue(Sprite.canPlaceBlock(3, 1, 2, 1));
        assertFalse(Sprite.canPlaceBlock(3, 3, 2, 1));
        assertTrue(Sprite.canPlaceBlock(3, 1, 2, 0));
        assertFalse(Sprite.canPlaceBlock(3, 0, 2, 0));
        // a column needs four rows above the feet
        assertFalse(Sprite.canPlaceBlock(2, 1, 2, 1));
        // Two columns of six rows: column 0 stays all tile 0 and column 1 all free, giving the
        // height a column needs.
        Phone.game().tileMap = new int[2][6];
        java.util.Arrays.fill(Phone.game().tileMap[1], -1);
        assertTrue(Sprite.canPlaceBlock(2, 1, 4, 1));
        // Tile 104 blocks the cell as well, so any occupied cell counts as taken, not only tile 0.
        Phone.game().tileMap[1][1] = 104;
        assertFalse(Sprite.canPlaceBlock(2, 1, 4, 1));
        // a bridge needs a free cell in the row under the feet
        map(0, 3, 1, 3, 3, 3);
        assertTrue(Sprite.canPlaceBlock(1, 2, 2, 1));
        assertTrue(Sprite.canPlaceBlock(1, 1, 2, 0));
        assertFalse(Sprite.canPlaceBlock(1, 0, 2, 0));
        assertFalse(Sprite.canPlaceBlock(4, 1, 3, 1));
    }

    @Test
    public void endLevelPercentagesAndTheBestResult() {
        PlayScene scene = Phone.playLevel(2);
        GameScreen2 game = Phone.game();
        scene.coins = 5;
        game.items[0].setState(2);
        game.elapsedFrames = 2430;
        game.endLevel();
        assertEquals(50, game.killPercent);
        assertEquals(100, game.itemPercent);
        // the bridge pickup was not taken; the two markers do not count
        assertEquals(0, game.coinPercent);
        assertEquals(50, game.timePercent);
        // The total is the sum of the four percentages: 50 + 100 + 0 + 50 = 200.
        assertEquals(200, game.totalScore);
        assertEquals(200, ScoreStore.getInstance().getTime(2));
        assertEquals(50, ScoreStore.getInstance().getScore(2));
        assertEquals(6, scene.state);
        // no coin home: nothing is stored
        Phone.playLevel(2);
        // The replay leaves coins unset, and 4000 frames give a time share of 0; the stored total
        // stays 200, so this run overwrote nothing.
        game.elapsedFrames = 4000;
        game.endLevel();
        assertEquals(0, game.killPercent);
        assertEquals(0, game.timePercent);
        assertEquals(200, ScoreStore.getInstance().getTime(2));
    }

    @Test
    public void scoreRecordRoundTripAndRankAnswers() throws Exception {
        ScoreStore store = ScoreStore.getInstance();
        // playTime is assigned directly; the read-back match shows the setter calls after it
        // persist it with the rest of the record.
        store.playTime = 5000;
        store.setScore(9, 100);
        store.setTime(4, 321);
        store.setUserId(0);
        ScoreStore read = new ScoreStore();
        assertEquals(100, read.getScore(9));
        assertEquals(321, read.getTime(4));
        assertEquals(store.playCount, read.playCount);
        assertEquals(5000, read.playTime);

        // One-element arrays let the anonymous handler read the answer to send and count the
        // requests it gets.
        final String[] answer = new String[1];
        final int[] requests = {0};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                requests[0]++;
                byte[] body = answer[0].getBytes("US-ASCII");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        // fetchRank is private, so it is reached by reflection; invoke returns the int result
        // boxed, and the argument is the score sent.
        Method fetchRank = ScoreStore.class.getDeclaredMethod("fetchRank", int.class);
        fetchRank.setAccessible(true);
        try {
            // Leading spaces are tolerated; the number after '~' is the rank, and id 77 is adopted
            // because the store's id was 0.
            answer[0] = "  *r|ok|77|~45;";
            assertEquals(45, fetchRank.invoke(store, 10));
            assertEquals(77, store.userId);
            answer[0] = "*r|ok|78|~3;";
            // Once the store holds 77, a different id in an answer leaves it unchanged.
            assertEquals(3, fetchRank.invoke(store, 10));
            assertEquals(77, store.userId);
            answer[0] = "*r|invalidentry;";
            // An invalidentry answer yields -1 and is the third request served.
            assertEquals(-1, fetchRank.invoke(store, 10));
            assertEquals(3, requests[0]);
            // A score of 0 gives -1 without any request, so the count stays at 3.
            assertEquals(-1, fetchRank.invoke(store, 0));
            assertEquals(3, requests[0]);
            // an answer without a rank still shows the failure popup
            answer[0] = "*r|ok|77|~;";
            MenuScreen before = Phone.scene();
            // Clearing the scene lets the loop below see when submit's background work shows
            // something, polling up to 100 × 20 ms.
            Phone.display.setScene(null);
            store.submit(10, MenuScreen.createScreen(5, null));
            for (int i = 0; i < 100 && Phone.scene() == null; i++) {
                Thread.sleep(20);
            }
            assertTrue(((PopupPanel) Phone.until(PopupPanel.class, 5)).items[1].startsWith(Strings.strings[120]));
            // Restoring the earlier scene leaves later tests where they started.
            Phone.display.setScene(before);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void wrapTextPacksWordsGreedily() {
        javax.microedition.lcdui.Font font = MenuScreen.smallFont;
        // One word plus its trailing space, in pixels, so twice this fits exactly two words per
        // line.
        int word = font.stringWidth("aaaa") + font.stringWidth(" ");
        String[] lines = PopupPanel.wrapText("aaaa aaaa aaaa", font, 2 * word);
        assertArrayEquals(new String[]{"aaaa aaaa ", "aaaa "}, lines);
        // The newline forces a break, every word keeps a trailing space, and the space after the
        // newline adds no empty word.
        assertArrayEquals(new String[]{"aaaa ", "aaaa "}, PopupPanel.wrapText("aaaa \n aaaa", font, 10 * word));
        // a word wider than the line stays on a line of its own
        assertArrayEquals(new String[]{"aaaa "}, PopupPanel.wrapText("aaaa", font, 1));
        // With a width of 1, each word gets a line of its own.
        assertArrayEquals(new String[]{"aaaa ", "aaaa "}, PopupPanel.wrapText("aaaa aaaa", font, 1));
    }

    @Test
    public void rightAnchoredTextIsDrawn() {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(40, 12);
        MenuScreen.drawText("12", 20, 0, 2, 24, image.getGraphics());
        int[] pixel = new int[1];
        // Reads back the pixel at (24, 6), and the mask drops the alpha before its RGB is compared
        // with the expected colour.
        image.getRGB(pixel, 0, 1, 24, 6, 1, 1);
        assertEquals(0x378791, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void animationEndsCallTheirOwner() {
        final int[] ends = {0};
        // The anonymous sprite counts trigger() calls, which is what an animation calls on its
        // owner when it ends.
        Sprite owner = new Sprite(0, 0, null) {
            public void trigger() {
                ends[0]++;
            }
        };
        // a strip of three 10 px frames, one step every two calls
        Animation strip = new Animation(12, 2, 10, 3, 0, false, Bounds.EMPTY);
        strip.owner = owner;
        for (int i = 0; i < 5; i++) {
            strip.advance();
        }
        // Steps happen on calls 2 and 4, moving the offset to 10 and then 20; call 6 wraps it to 0
        // and triggers the owner once.
        assertEquals(20, strip.currentOffset);
        strip.advance();
        assertEquals(0, strip.currentOffset);
        assertEquals(1, ends[0]);
        // a frame list ends at its last slot
        Animation list = new Animation(12, 1, 10, 3, 0, false, Bounds.EMPTY);
        list.frames = new int[]{2, 1, -1};
        list.owner = owner;
        list.advance();
        // With a step every call, slot 1 holds frame 1, giving offset 10; the next call reaches
        // the -1 slot and triggers the owner.
        assertEquals(10, list.currentOffset);
        list.advance();
        assertEquals(2, ends[0]);
        // a delay of 0 freezes it
        Animation still = new Animation(12, 0, 10, 3, 0, false, Bounds.EMPTY);
        still.advance();
        assertEquals(0, still.currentOffset);
    }

    private static Coin walkingCoin(int x, int y) {
        Coin coin = new Coin(x, y, new Animation[]{new Animation(12, 2, 16, 4, 0, false, new Bounds(2, 1, 10, 15)),
            new Animation(14, 2, 16, 3, 0, false, new Bounds(2, 1, 10, 15)), new Animation(28, 5, 16, 2, 0, false, Bounds.EMPTY)});
        // Mode 1 with velX 1 and active set gives a coin walking right, as the coin tests below
        // use it.
        coin.mode = 1;
        coin.velX = 1;
        coin.active = true;
        return coin;
    }

    @Test
    public void coinsTurnAtATurnAndClimbAColumn() {
        GameScreen2 game = Phone.game();
        game.doorRow = -1;
        // Eight columns and six rows with row 5 solid; the coin standing on that floor sits at y
        // 64.
        game.tileMap = new int[8][6];
        for (int c = 0; c < 8; c++) {
            java.util.Arrays.fill(game.tileMap[c], -1);
            game.tileMap[c][5] = 0;
        }
        // thrown left by an elevator, it faces left at once and lands walking at 1 px a frame
        Coin coin = walkingCoin(80, 64);
        coin.velX = -2;
        coin.facing = 0;
        coin.velY = -16;
        coin.update();
        // The very first update already flips the walking animation to face left.
        assertTrue(coin.animations[0].flipped);
        for (int i = 0; i < 40; i++) {
            coin.update();
        }
        assertEquals(64, coin.posY);
        // After landing, the throw's -2 has settled to the walking speed of -1.
        assertEquals(-1, coin.velX);
        // Tile 104 on the floor row in column 4 turns the coin before x 52, facing left at -1 px a
        // frame.
        game.tileMap[4][4] = 104;
        coin = walkingCoin(16, 64);
        for (int i = 0; i < 60; i++) {
            coin.update();
        }
        assertEquals(-1, coin.velX);
        assertEquals(0, coin.facing);
        assertTrue(coin.posX < 52);
        assertEquals(64, coin.posY);
        // a column four cells high: the coin climbs it, crosses its top and drops behind it
        for (int r = 1; r < 5; r++) {
            game.tileMap[4][r] = 102;
        }
        coin = walkingCoin(16, 64);
        boolean climbed = false;
        boolean onTop = false;
        // Stops once the coin is past x 80 and back at floor level, or after 300 frames.
        for (int i = 0; i < 300 && !(coin.posX > 80 && coin.posY == 64); i++) {
            coin.update();
            climbed |= coin.state == 1;
            // State 1 marks climbing; state 0 at y 0 past x 56 means walking on the column's top.
            onTop |= coin.state == 0 && coin.posY == 0 && coin.posX > 56;
        }
        assertTrue(climbed);
        assertTrue(onTop);
        assertTrue(coin.posX > 80);
        assertEquals(64, coin.posY);
    }
}
