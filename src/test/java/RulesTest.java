/*
 * Calls the game's rules directly while the loop is parked: general lookup and scores, one AI
 * city's turn, drawing a full battle, save and load, key mapping, the packed image reader with
 * palette recolouring, message paging and the stored unlock flag. Several tests replace
 * generalStats, generalNames, random or mapGrid on the shared canvas, so each builds the state it
 * needs before calling a rule rather than relying on an earlier test.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;

/** The rules the jobs rest on, called while the game loop is parked. */
public class RulesTest {
    /** Generals as {city, status, infantry, cavalry, archers}. */
    static BattleCanvas roster(int[]... rows) throws Exception {
        // Replaces the roster with one 15-column row per argument, filling only column 13 (city),
        // column 14 (status) and troop columns 8 to 10; the other columns stay 0, generals are
        // named g0, g1 and so on, and mapGrid is set to null.
        BattleCanvas g = GameDriver.park();
        g.generalStats = new byte[rows.length][15];
        g.generalNames = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            g.generalStats[i][13] = (byte) rows[i][0];
            g.generalStats[i][14] = (byte) rows[i][1];
            g.generalStats[i][8] = (byte) rows[i][2];
            g.generalStats[i][9] = (byte) rows[i][3];
            g.generalStats[i][10] = (byte) rows[i][4];
            g.generalNames[i] = "g" + i;
        }
        g.mapGrid = null;
        return g;
    }

    @Test
    public void findGeneralCountsListedGeneralsAndCityUnitsSumTheirScores() throws Exception {
        BattleCanvas g = roster(new int[] {5, -2, 1, 2, 3}, new int[] {5, -1, 4, 0, 0}, new int[] {6, -2, 1, 0, 0},
                new int[] {5, -30, 0, 0, 1}, new int[] {5, 0, 2, 0, 0}, new int[] {5, -2, 0, 0, 0});
        // In this roster the listed city-5 generals are rows 0, 3 and 5 (status -2, -30, -2),
        // while row 1 (-1) and row 4 (0) are skipped; index 3 is past the end and gives -1, and -1
        // returns the count, 3.
        assertEquals(0, g.findGeneral(5, 0));
        assertEquals(3, g.findGeneral(5, 1));
        assertEquals(5, g.findGeneral(5, 2));
        assertEquals(-1, g.findGeneral(5, 3));
        assertEquals(3, g.findGeneral(5, -1));
        // Row 0 holds 1 + 2 + 3 units and scores 600, which here works out to 100 per unit;
        // calcScore(-1), for no general, gives 0.
        assertEquals(600, g.calcScore(0));
        assertEquals(0, g.calcScore(-1));
        // Mode 0 counts the listed generals (3); mode 1 sums their scores, 600 + 100 + 0 = 700, so
        // rows 1 and 4 are left out.
        assertEquals(3, g.countCityUnits(5, 0));
        assertEquals(700, g.countCityUnits(5, 1));
    }

    @Test
    public void aiTurnTrainsForGoldAttacksOnlyWhenAbleAndCaptureMovesTwo() throws Exception {
        BattleCanvas g = roster(new int[] {7, -2, 3, 0, 0}, new int[] {8, -2, 1, 0, 0});
        g.initCityData();
        // One general with 3 infantry and 130 gold: the turn spends all the gold, and the
        // general's score divided by 100 becomes 6.
        g.cityStats[7][9] = 130;
        g.resolveCityTurn(7);
        assertEquals(0, g.cityStats[7][9]);
        assertEquals(6, g.calcScore(0) / 100);

        g = roster(new int[] {7, -2, 4, 0, 0}, new int[] {7, -2, 4, 0, 0}, new int[] {7, -2, 4, 0, 0},
                new int[] {8, -2, 1, 0, 0});
        g.initCityData();
        // Cities 2, 10 and 11 get owner 0, and the random source's no-argument nextInt() always
        // returns 10, so the turn's choices repeat between calls.
        g.cityStats[2][4] = g.cityStats[10][4] = g.cityStats[11][4] = 0;
        g.cityStats[7][9] = 0;
        g.random = new Random() {
            public int nextInt() {
                return 10;
            }
        };
        g.activeFaction = 0;
        g.cityStats[8][4] = 3;
        // At turn 4, city 8 stays with faction 3; at turn 5 a defender with 20 infantry still
        // holds it and row 0 stays in city 7; with the defender down to 1 infantry, city 8 passes
        // to activeFaction 0.
        g.gameTurn = 4;
        g.resolveCityTurn(7);
        assertEquals(3, g.cityStats[8][4]);
        g.gameTurn = 5;
        g.generalStats[3][8] = 20;
        g.resolveCityTurn(7);
        assertEquals(3, g.cityStats[8][4]);
        assertEquals(7, g.generalStats[0][13]);
        g.generalStats[3][8] = 1;
        g.resolveCityTurn(7);
        assertEquals(0, g.cityStats[8][4]);
        // After the capture, rows 0 and 1 are in city 8 and row 2 stays in 7; row 3, the former
        // defender, is also in 8 with status -1, while the attackers keep -2.
        assertArrayEquals(new byte[] {8, 8, 7, 8}, new byte[] {g.generalStats[0][13], g.generalStats[1][13], g.generalStats[2][13], g.generalStats[3][13]});
        assertEquals(-2, g.generalStats[0][14]);
        assertEquals(-1, g.generalStats[3][14]);
        assertEquals(-2, g.generalStats[2][14]);
        // Puts back an ordinary Random so that later tests do not get the fixed value.
        g.random = new Random();
    }

    @Test
    public void aFullBattleDrawsAllTwentyFourUnits() throws Exception {
        BattleCanvas g = GameDriver.park();
        for (int i = 0; i < 24; i++) {
            // Fills all 24 battle slots at their start positions, with the first field cycling 0,
            // 1, 2; the test expects every slot's unitDrawn entry to be 1 after one draw.
            g.battleUnits[i] = new short[] {(short) (i % 3), g.unitStartPositions[i][0], g.unitStartPositions[i][1], 70, 0};
        }
        g.rightScores[0] = 100;
        g.battleAction = -1;
        g.drawUnits(new GameDriver.Strings(), 0);
        for (int i = 0; i < 24; i++) {
            assertEquals("unit " + i, 1, g.unitDrawn[i]);
        }
    }

    @Test
    public void saveAndLoadRoundTripTheSavedColumnsAndResetTheRest() throws Exception {
        BattleCanvas g = GameDriver.park();
        // Map and city data are loaded first so that start holds the values a load should restore
        // for the columns that are not saved.
        g.loadMap();
        g.initCityData();
        short[][] start = new short[26][];
        for (int c = 0; c < 26; c++) {
            start[c] = g.cityStats[c].clone();
        }
        Random r = new Random(3);
        // Random values go into columns 0 to 12 of cities 1 to 25 and into all 15 columns of each
        // general, and are copied as the expected saved state.
        for (int c = 1; c < 26; c++) {
            for (int col = 0; col < 13; col++) {
                g.cityStats[c][col] = (short) r.nextInt(5000);
            }
        }
        for (byte[] general : g.generalStats) {
            for (int col = 0; col < 15; col++) {
                general[col] = (byte) r.nextInt(100);
            }
        }
        g.paymentCosts[1] = 1;
        g.gameTurn = 77;
        g.playerFaction = 4;
        short[][] saved = new short[26][];
        for (int c = 0; c < 26; c++) {
            saved[c] = g.cityStats[c].clone();
        }
        byte[][] generals = new byte[g.generalStats.length][];
        for (int i = 0; i < generals.length; i++) {
            generals[i] = g.generalStats[i].clone();
        }
        g.saveGame();
        // Everything is overwritten with 1s so that each checked value has to come from the load.
        for (int c = 1; c < 26; c++) {
            java.util.Arrays.fill(g.cityStats[c], (short) 1);
        }
        for (byte[] general : g.generalStats) {
            java.util.Arrays.fill(general, (byte) 1);
        }
        g.paymentCosts[1] = 0;
        g.gameTurn = 1;
        assertEquals(1, g.loadGame());
        assertEquals(77, g.gameTurn);
        assertEquals(4, g.playerFaction);
        assertEquals(14, g.cursorCity);
        assertEquals(1, g.paymentCosts[1]);
        for (int c = 1; c < 26; c++) {
            for (int col = 0; col < 13; col++) {
                // City columns 0 to 4, 9 and 10 must come back from the save; the others must
                // match their values in start.
                boolean kept = col < 5 || col == 9 || col == 10;
                assertEquals("city " + c + " column " + col, kept ? saved[c][col] : start[c][col], g.cityStats[c][col]);
            }
        }
        for (int i = 0; i < generals.length; i++) {
            // These general columns must come back as saved; the others are not checked.
            for (int col : new int[] {1, 2, 7, 8, 9, 10, 13, 14}) {
                assertEquals(generals[i][col], g.generalStats[i][col]);
            }
        }
        // Reads and closes any message box left open, so the next test does not find input
        // pending.
        GameDriver.message();
    }

    @Test
    public void digitKeysActAsArrowsAndFireAsFive() throws Exception {
        BattleCanvas g = GameDriver.park();
        // Each pair is {key pressed, keyCode expected}: digits 2, 4, 6 and 8 (codes 50, 52, 54,
        // 56) become -1, -3, -4 and -2, fire -5 becomes 53, and 42 and -7 pass unchanged; keyCode
        // keeps the value after release too.
        int[][] keys = {{50, -1}, {52, -3}, {54, -4}, {56, -2}, {-5, 53}, {42, 42}, {-7, -7}};
        for (int[] k : keys) {
            g.keyPressed(k[0]);
            assertEquals(k[1], g.keyCode);
            g.keyReleased(k[0]);
            assertEquals(k[1], g.keyCode);
        }
        // Clears the key left behind by the last press.
        g.clearKey();
    }

    /**
     * Builds one PNG chunk: a 4-byte big-endian length, of which only the low byte is set, so data
     * must be shorter than 256 bytes; then the type, the data, and a CRC-32 over the type and the
     * data.
     */
    static byte[] chunk(String type, byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("ISO-8859-1"));
        crc.update(data);
        out.write(new byte[] {0, 0, 0, (byte) data.length});
        out.write(type.getBytes("ISO-8859-1"));
        out.write(data);
        long c = crc.getValue();
        out.write(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
        return out.toByteArray();
    }

    @Test
    public void imagePackReaderAndPaletteRecolouring() throws Exception {
        BattleCanvas g = GameDriver.park();
        // With dist 0, map.png is read from the pack /c.d at 256 wide, and a name that is not in
        // the pack gives null.
        g.dist = 0;
        assertEquals(256, g.loadPackedImage("map.png", "/c.d").getWidth());
        assertNull(g.loadPackedImage("none.png", "/c.d"));

        // A 1×1 8-bit palette image: IDAT holds a filter byte and one index byte, and PLTE holds
        // two colours, 0xCB 0xC9 0x6D and 1 2 3.
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(idat);
        z.write(new byte[] {0, 0});
        z.close();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        png.write(chunk("IHDR", new byte[] {0, 0, 0, 1, 0, 0, 0, 1, 8, 3, 0, 0, 0}));
        png.write(chunk("PLTE", new byte[] {(byte) 0xCB, (byte) 0xC9, 0x6D, 1, 2, 3}));
        png.write(chunk("IDAT", idat.toByteArray()));
        png.write(chunk("IEND", new byte[0]));
        byte[] data = png.toByteArray();
        // The 8-byte signature and the 25-byte IHDR chunk (4 length + 4 type + 13 data + 4 CRC)
        // end at 33, and 4 more skips PLTE's length field, so plte points at the type and plte + 4
        // at the first colour.
        int plte = 33 + 4;
        // 13355373 is 0xCBC96D, the first palette colour, which must become 14656887; the second
        // colour must stay 1 2 3, the CRC over the 10 type-and-data bytes must be recomputed, and
        // the image must still decode.
        g.recolorPalette(data, new int[] {13355373}, new int[] {14656887});
        assertEquals(14656887, (data[plte + 4] & 0xff) << 16 | (data[plte + 5] & 0xff) << 8 | data[plte + 6] & 0xff);
        assertEquals(1, data[plte + 7]);
        byte[] rewritten = new byte[10];
        System.arraycopy(data, plte, rewritten, 0, 10);
        CRC32 crc = new CRC32();
        crc.update(rewritten);
        long stored = ((data[plte + 10] & 0xffL) << 24) | ((data[plte + 11] & 0xff) << 16) | ((data[plte + 12] & 0xff) << 8) | (data[plte + 13] & 0xff);
        assertEquals(crc.getValue(), stored);
        assertEquals(1, javax.microedition.lcdui.Image.createImage(data, 0, data.length).getWidth());
    }

    @Test
    public void messageBoxPagesNineCharactersAtATime() throws Exception {
        BattleCanvas g = GameDriver.park();
        g.messageText = "";
        // Twelve characters fill a first page of nine and a second page of three.
        g.appendText("一二三四五六七八九", -1);
        g.appendText("十甲乙", -1);
        GameDriver.Strings s = new GameDriver.Strings();
        g.drawMessage(s);
        assertEquals("[一二三四五六七八九]", s.drawn.toString());
        // -6 turns to the second page; -1 goes back to page 0; after -2 and 53 the box is closed,
        // with inputPending false and messageText empty.
        g.keyCode = -6;
        g.handleMessageKey();
        g.drawMessage(s);
        // Index 1, because s still holds the first page's string at index 0.
        assertEquals("十甲乙", s.drawn.get(1));
        g.keyCode = -1;
        g.handleMessageKey();
        assertEquals(0, g.messagePage);
        g.keyCode = -2;
        g.handleMessageKey();
        g.keyCode = 53;
        g.handleMessageKey();
        g.drawMessage(s);
        assertFalse(g.inputPending);
        assertEquals("", g.messageText);
    }

    @Test
    public void unlockFlagIsKeptForANewCanvas() throws Exception {
        BattleCanvas g = GameDriver.park();
        // The new canvas must read back the flag that saveProgress stored; the finally block sets
        // instance back to g and saves 0 again, so other tests start locked.
        g.unlockFlag = 1;
        g.saveProgress();
        try {
            assertEquals(1, new BattleCanvas().unlockFlag);
        } finally {
            BattleCanvas.instance = g;
            g.unlockFlag = 0;
            g.saveProgress();
        }
    }
}
