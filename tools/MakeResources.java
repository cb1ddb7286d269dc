// Writes the game's resources "/0" to "/15" into src/main/resources, in the formats
// RacingCanvas reads (see ../shared/resources.md). Art is a blank placeholder: single-colour
// images and sprites of the sizes and counts the code indexes. Data the code interprets (texts,
// menus, tables, tracks) is written for real. Run from the project root:
//     java tools/MakeResources.java
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class MakeResources {
    /**
     * Relative to the working directory; main creates it if missing.
     */
    static final File DIR = new File("src/main/resources");
    /** Size steps of roadside objects and pickups: every such tile has one cell per step. */
    static final int STEPS = 6;

    /**
     * The four steps write separate files that together cover /0 to /15: images 2, 3, 5-11 and 13,
     * sprites 0, 1, 14 and 15, palettes 4, data 12.
     */
    public static void main(String[] args) throws IOException {
        // Created first, since FileOutputStream and ImageIO fail on a missing folder.
        DIR.mkdirs();
        images();
        sprites();
        palettes();
        data();
    }

    // ---- images ------------------------------------------------------------------------------

    static void png(String name, int w, int h, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha, so these images are fully opaque.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ImageIO.write(image, "png", new File(DIR, name));
    }

    /** The road strip: two frames of 27 depth rows, 196 wide, the road centred on x 98. */
    static void roadStrip(String name, int road) throws IOException {
        // A row's road half-width is 64 px scaled by its depth's slope: depth 0 has slope 7, half
        // 448 >> 8 = 1, so 2 px of road; depth 26 has 256, half 64, x 34 to 161.
        int[] slopes = slopeTable();
        BufferedImage image = new BufferedImage(196, 54, BufferedImage.TYPE_INT_ARGB);
        // Rows 27-53 repeat depths 0-26 as the second frame; pixels off the road keep the ARGB
        // buffer's zero, fully transparent.
        for (int y = 0; y < 54; y++) {
            int half = 64 * slopes[y % 27] >> 8;
            for (int x = 98 - half; x < 98 + half; x++) {
                image.setRGB(x, y, road);
            }
        }
        ImageIO.write(image, "png", new File(DIR, name));
    }

    static void images() throws IOException {
        png("13", 128, 128, 0x202040);
        png("5", 128, 128, 0x304870);
        png("3", 128, 128, 0x283858);
        png("2", 128, 128, 0x383838);
        png("6", 160, 33, 0x505050);
        png("7", 160, 10, 0x505050);
        roadStrip("8", 0xFF707070);
        roadStrip("9", 0xFF606060);
        png("10", 128, 20, 0x4A7A3A);
        png("11", 128, 20, 0x8A7A5A);
    }

    // ---- sprite files ------------------------------------------------------------------------

    static final class SpriteFile {
        /**
         * Sprites and tiles go to separate buffers because the header in write precedes both and
         * holds counts known only at the end.
         */
        final ByteArrayOutputStream spriteBytes = new ByteArrayOutputStream();
        final DataOutputStream sprites = new DataOutputStream(spriteBytes);
        final ByteArrayOutputStream tileBytes = new ByteArrayOutputStream();
        final DataOutputStream tiles = new DataOutputStream(tileBytes);
        /**
         * Copies count as sprites; cellCount and entryCount total the cells and cell entries of
         * all tiles.
         */
        int spriteCount, tileCount, cellCount, entryCount;

        /** A single-colour sprite: every pixel is palette entry 1, four bits a pixel. */
        int sprite(int w, int h) throws IOException {
            // Four 4-bit pixels fill a short, rounded up: 5x7 is 35 pixels, 9 shorts, the last
            // nibble padding.
            int shorts = (w * h + 3) / 4;
            sprites.writeShort(shorts);
            // Four header shorts: length in shorts, width in the high byte and height in the low,
            // then two zeros; w and h must stay under 256.
            sprites.writeShort(w << 8 | h);
            sprites.writeShort(0);
            sprites.writeShort(0);
            for (int i = 0; i < shorts; i++) {
                sprites.writeShort(0x1111);
            }
            // The new sprite's index, counted from 0 in the order of calls.
            return spriteCount++;
        }

        int copy(int of) throws IOException {
            // A copy is one short, flag 0x4000 with an earlier sprite's index, which must stay
            // below 0x4000.
            sprites.writeShort(0x4000 | of);
            return spriteCount++;
        }

        /** A tile; each cell is {x, y, sprite} or empty. */
        void tile(int[][] cells) throws IOException {
            // Cell count in the high byte, so at most 255 cells a tile; each cell then leads with
            // its entry count in the top four bits, at most 15, and an empty cell writes 0.
            tiles.writeShort(cells.length << 8);
            for (int[] cell : cells) {
                int entries = cell.length / 3;
                tiles.writeShort(entries << 12);
                for (int i = 0; i < cell.length; i += 3) {
                    tiles.writeShort(cell[i]);
                    tiles.writeShort(cell[i + 1]);
                    tiles.writeShort(cell[i + 2]);
                }
                entryCount += entries;
                cellCount++;
            }
            tileCount++;
        }

        void write(String name, int limit) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            // A 20-byte header: an int 0, the short 4, the four counts and six zero bytes; sprite
            // data follows, tile data last.
            data.writeInt(0);
            data.writeShort(4);
            data.writeShort(spriteCount);
            data.writeShort(tileCount);
            data.writeShort(cellCount);
            data.writeShort(entryCount);
            data.write(new byte[6]);
            data.write(spriteBytes.toByteArray());
            data.write(tileBytes.toByteArray());
            // Checked before writing, so an oversized file stops the run and is never written.
            check(out.size() <= limit, name + " is " + out.size() + " bytes, over " + limit);
            MakeResources.write(name, out.toByteArray());
        }
    }

    /** One cell per size step, the sprite standing on the drawing point. */
    static int[][] sized(int firstSprite, int[] widths, int[] heights) {
        int[][] cells = new int[STEPS][];
        for (int s = 0; s < STEPS; s++) {
            // The sprite is centred on x and stands on y: step 5 of the roadside objects, 22 by
            // 44, gives {-11, -44, firstSprite + 5}.
            cells[s] = new int[] {-(widths[s] >> 1), -heights[s], firstSprite + s};
        }
        return cells;
    }

    static int[][] same(int count, int x, int y, int sprite) {
        int[][] cells = new int[count][];
        for (int i = 0; i < count; i++) {
            cells[i] = new int[] {x, y, sprite};
        }
        return cells;
    }

    static void sprites() throws IOException {
        // "/0", the menu font: icons 0-6, then 239 glyphs (all copies of one block).
        SpriteFile font = new SpriteFile();
        font.sprite(8, 6);
        font.sprite(8, 6);
        font.sprite(10, 8);
        font.sprite(10, 8);
        font.sprite(10, 8);
        font.sprite(8, 10);
        font.sprite(8, 10);
        // Each copy costs two bytes against 26 for the glyph itself, four header shorts and nine
        // of pixels.
        int glyph = font.sprite(5, 7);
        while (font.spriteCount < 246) {
            font.copy(glyph);
        }
        font.write("0", 6704);

        // "/1", palette slot 0 of every race.
        SpriteFile hud = new SpriteFile();
        // Indices here: sign 0, icon 1, nine 10x6 sprites 2-10, pickups 11-16, dashboard 17, icon
        // copies up to 31, then 32-45.
        int sign = hud.sprite(12, 10);
        int icon = hud.sprite(8, 8);
        for (int i = 2; i <= 10; i++) {
            hud.sprite(10, 6);
        }
        int[] pickupW = {3, 4, 6, 8, 10, 12};
        for (int s = 0; s < STEPS; s++) {
            hud.sprite(pickupW[s], pickupW[s]);
        }
        int dashboard = hud.sprite(40, 12);
        while (hud.spriteCount < 32) {
            hud.copy(icon);
        }
        for (int i = 32; i <= 41; i++) {
            hud.sprite(5, 6);
        }
        hud.sprite(1, 6);
        for (int i = 43; i <= 45; i++) {
            hud.sprite(10, 5);
        }
        // The order of calls numbers the tiles 0-9; tile 0 is one empty cell.
        hud.tile(new int[][] {{}});
        hud.tile(same(1, -4, -4, icon));
        hud.tile(same(1, -6, 0, sign));
        hud.tile(same(3, -6, 0, sign));
        hud.tile(new int[][] {{-24, -40, icon}, {-24, -40, icon}, {-12, -40, icon}, {-12, -40, icon}});
        hud.tile(same(1, -84, -12, dashboard));
        // Tiles 6, 7 and 8, the loop's values, each hold the six size steps of sprites 11-16;
        // RaceTest counts hitSprite 6-8 as a pickup taken.
        for (int pickup = 6; pickup <= 8; pickup++) {
            hud.tile(sized(11, pickupW, pickupW));
        }
        hud.tile(same(3, -6, 0, sign));
        hud.write("1", 8224);

        // "/15" and "/14": the thirteen roadside object tiles.
        int[] objectW = {3, 5, 8, 12, 16, 22};
        int[] objectH = {6, 10, 16, 24, 32, 44};
        for (String name : new String[] {"15", "14"}) {
            SpriteFile objects = new SpriteFile();
            for (int s = 0; s < STEPS; s++) {
                // Both files get the same six sprites and thirteen identical tiles: 1032 bytes of
                // sprites, 650 of tiles (50 each) and the 20-byte header, 1702 in all, under
                // either limit.
                objects.sprite(objectW[s], objectH[s]);
            }
            for (int t = 0; t < 13; t++) {
                objects.tile(sized(0, objectW, objectH));
            }
            objects.write(name, name.equals("15") ? 5120 : 6128);
        }
        // hud has 32 cells (1+1+1+3+4+1+18+3), so the check is 32 + 72 = 104 against 256.
        check(hud.cellCount + 12 * STEPS < 256, "object cells must stay under 256");
    }

    // ---- palettes "/4" -----------------------------------------------------------------------

    static void page(DataOutputStream out, int at, int[] colours) throws IOException {
        // Pads with zeros up to the page's fixed offset; padding only goes forward, so each page
        // must end before the next one's offset.
        while (out.size() < at) {
            out.writeByte(0);
        }
        // 16 entries a palette, then the palette count; each palette is 16 shorts, entry 0 always
        // 0 and entries 1-15 the colour, so sprites, which use entry 1, take that colour.
        out.writeShort(16);
        out.writeShort(colours.length);
        for (int colour : colours) {
            out.writeShort(0);
            out.writeShort(colour);
            for (int i = 2; i < 16; i++) {
                out.writeShort(colour);
            }
        }
    }

    static void palettes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A page is 4 + 32 bytes a palette: 100 at 0, 164 at 112 ending at 276, 100 at 320 ending
        // at 420, 100 at 432.
        page(out, 0, new int[] {0xFFFF, 0xFFFF, 0xFFE0});
        page(out, 112, new int[] {0xFFFF, 0xFF80, 0xFFFF, 0xF0F0, 0xF333});
        page(out, 320, new int[] {0xF2A2, 0xF852, 0xF999});
        page(out, 432, new int[] {0xF393, 0xF963, 0xFAAA});
        write("4", bytes.toByteArray());
    }

    // ---- the data file "/12" -----------------------------------------------------------------

    static final String[] TEXTS = {
        "1.You", "2.Max", "3.Leo", "4.Ada", "5.Kim", "6.Sam", "7.Eva", "8.Tom",
        "Racing", "Race", "Standings", "Championship", "Time trial", "Best times", "Options", "Help",
        "Out of", "fuel!", "Finish!", "New best", "time!", "Your time", "Time not", "beaten",
        "Resume", "Quit", "Total", "About", "Level", "Level ", "Sound", "Vibration",
        "Reset times", "No", "Yes", "Select level",
        "Up and down or 2 and 8 choose, 5 or fire confirms. In a race the car speeds up by itself, 8 or"
            + " 5 (fire) brakes, 4 and 6 steer, 1 and 7, 3 and 9 steer and brake. Pick up fuel, repair and"
            + " grip. Soft keys pause.",
        "Off", "On", "You are the", "champion!", "New best total", "Race lost", "Try again",
        "Get ready", "", "", "", "", "Locked",
    };

    // Text indices used by the menus.
    static final int CHAMPIONSHIP = 11, TIME_TRIAL = 12, BEST_TIMES = 13, OPTIONS = 14, HELP = 15,
            ABOUT = 27, LEVEL = 28, LEVEL_ROW = 29, SOUND = 30, VIBRATION = 31, RESET = 32, NO = 33,
            YES = 34, SELECT_LEVEL = 35, HELP_TEXT = 36, CHAMPION_1 = 39, CHAMPION_2 = 40,
            BEST_TOTAL = 41, LOST_1 = 42, LOST_2 = 43, GET_READY = 44, TOTAL = 26;

    /**
     * A menu header sets bit 31 and Phone.menu reads its number back as the low byte, so menus
     * stay below 256; LABEL_BY_SESSION uses the same bit in item words.
     */
    static final int MENU = Integer.MIN_VALUE;
    static final int LABEL_BY_SESSION = 0x80000000, LABEL_NUMBER = 0x20000000, LABEL_ON_OFF = 0x40000000;

    static int item(int id, int text) {
        // Id in the low 16 bits, text index from bit 16: item(1, CHAMPIONSHIP) is 0x000B0001.
        return text << 16 | id;
    }

    static int item(int id, int text, int style, int saveByte) {
        // The save byte sits at bit 23 above the text, so text must stay below 128 and the save
        // byte below 64 to keep clear of the style bits 29-31: item(8, VIBRATION, LABEL_ON_OFF, 1)
        // is 0x409F0008.
        return style | saveByte << 23 | text << 16 | id;
    }

    static int[] menus() {
        // Each menu is its header, a type word, its items and -1; the tests read the type word as
        // menuType 0 for 0x0F0, and 4, 3, 1 and 6 for level select, best times, help and about.
        // Item ids 1-11 are the numbers of the scripts below.
        return new int[] {
            MENU | 0, 0x0F0, item(1, CHAMPIONSHIP), item(2, TIME_TRIAL), item(3, BEST_TIMES),
                item(4, OPTIONS), item(5, HELP), item(6, ABOUT), -1,
            MENU | 1, 2, item(0, CHAMPIONSHIP, LABEL_BY_SESSION, 0), item(0, LEVEL, LABEL_NUMBER, 1),
                item(0, GET_READY), -1,
            MENU | 2, 0x0F0, item(7, SOUND, LABEL_ON_OFF, 0), item(8, VIBRATION, LABEL_ON_OFF, 1),
                item(9, RESET), -1,
            MENU | 3, 0, item(10, NO), item(11, YES), -1,
            MENU | 4, 4, item(0, TIME_TRIAL), item(0, SELECT_LEVEL), -1,
            MENU | 5, 3, item(0, LEVEL_ROW), item(0, LEVEL_ROW), item(0, LEVEL_ROW), item(0, LEVEL_ROW),
                item(0, LEVEL_ROW), item(0, LEVEL_ROW), item(0, TOTAL), -1,
            MENU | 6, 1, item(0, HELP_TEXT), -1,
            MENU | 7, 6, -1,
            MENU | 9, 5, item(0, CHAMPION_1), item(0, CHAMPION_2), -1,
            MENU | 10, 5, item(0, CHAMPION_1), item(0, CHAMPION_2), item(0, BEST_TOTAL), item(0, TOTAL), -1,
            MENU | 11, 5, item(0, LOST_1), item(0, LOST_2), -1,
        };
    }

    // Script opcodes (the high nibble of a word); slot and value are bits 8-15 and 0-7.
    static int op(int code, int slot, int value) {
        // op(SET, 64, 1) is 0x80004001; codes 8 and up set bit 31, so those words are negative,
        // but none equals the terminator -1 while slot stays below 256.
        return code << 28 | slot << 8 | value;
    }

    static final int IF = 1, ELSE = 2, END_IF = 3, SET = 8, COPY = 5, OPEN = 7, MUSIC = 0xC, SILENCE = 0xD,
            VIBRATE = 0xE, BACK = 0xF, RELABEL = 0xA;

    static int relabel(int text, int saveByte) {
        // The low half rebuilds the label half of an item word: relabel(VIBRATION, 1) ends in
        // 0x409F, as item 8's 0x409F0008 does shifted down 16.
        return RELABEL << 28 | (LABEL_ON_OFF >>> 16 | saveByte << 7 | text);
    }

    static int[] scripts() {
        // Each script is its id, its ops and -1. Script 1 with byte 2 at 6 sets it to 0, closes
        // the IF, sets byte 64 to 0, copies byte 2 into 65 and opens menu 1; with byte 2 at 3 the
        // IF is skipped and 65 becomes 3, as MenuTest checks. Scripts 7 and 8 flip save bytes 0
        // and 1 and relabel; 7 also silences or plays, 8 vibrates when turned on.
        return new int[] {
            // Championship: a finished championship (progress 6) starts again at level 1.
            1, op(IF, 2, 6), op(SET, 2, 0), op(END_IF, 0, 0), op(SET, 64, 0), op(COPY, 65, 2), op(OPEN, 1, 0), -1,
            2, op(SET, 64, 1), op(OPEN, 4, 0), -1,
            3, op(OPEN, 5, 0), -1,
            4, op(OPEN, 2, 0), -1,
            5, op(OPEN, 6, 0), -1,
            6, op(OPEN, 7, 0), -1,
            7, op(IF, 0, 1), op(SET, 0, 0), op(SILENCE, 0, 0), op(ELSE, 0, 0), op(SET, 0, 1), op(MUSIC, 0, 0),
                op(END_IF, 0, 0), relabel(SOUND, 0), -1,
            8, op(IF, 1, 1), op(SET, 1, 0), op(ELSE, 0, 0), op(SET, 1, 1), op(VIBRATE, 0, 0), op(END_IF, 0, 0),
                relabel(VIBRATION, 1), -1,
            9, op(OPEN, 3, 0), -1,
            10, op(BACK, 0, 0), -1,
            11, op(SET, 68, 1), op(BACK, 0, 0), -1,
        };
    }

    /** 1024 steps a turn, amplitude 65536. */
    static int[] sineTable() {
        int[] table = new int[1024];
        for (int i = 0; i < 1024; i++) {
            // Entry 256 is 65536, a quarter turn; entry 512 rounds to 0.
            table[i] = (int) Math.round(65536 * Math.sin(2 * Math.PI * i / 1024));
        }
        return table;
    }

    /** Segments ahead of each of the 35 road rows, near (0) to far (34): a perspective 1/z. */
    static int[] laneOffsets() {
        int[] offsets = new int[35];
        for (int row = 1; row < 35; row++) {
            // Row 1 gives 545/1406 = 0.39, rounded to 0; row 34 gives 545 x (1/4 - 1/38) = 121.9,
            // rounded to 122.
            int z = (int) Math.round(545.0 * (1.0 / (38 - row) - 1.0 / 38));
            // The max keeps offsets strictly rising, so row 1 becomes 1 and every row is at least
            // one segment beyond the last.
            offsets[row] = Math.max(z, offsets[row - 1] + 1);
        }
        check(offsets[34] < 123, "laneOffsets must stay in the ring");
        return offsets;
    }

    /** Perspective scale of each depth of the road strip, far (0) to near (26), 256 = 1:1. */
    static int[] slopeTable() {
        int[] slopes = new int[27];
        for (int depth = 0; depth < 27; depth++) {
            // Linear from depth 0, 256/35 = 7.3 rounded to 7, to depth 26, 256.
            slopes[depth] = (int) Math.round(256.0 * (depth * 34.0 / 26 + 1) / 35);
        }
        return slopes;
    }

    /** Size step of an object at each segment distance: the nearest are drawn largest. */
    static byte[] carFrames() {
        int[] offsets = laneOffsets();
        int[] slopes = slopeTable();
        // One entry per distance from 0 to offsets[34] = 122, so 123, the ring's length.
        byte[] steps = new byte[offsets[34] + 1];
        int row = 0;
        for (int distance = 0; distance < steps.length; distance++) {
            // row becomes the first road row at or beyond the distance; it never passes 34, since
            // offsets[34] is the last distance.
            while (offsets[row] < distance) {
                row++;
            }
            // Row 0 maps to depth 34 x 197 >> 8 = 26 (slope 256) and row 34 to depth 0 (slope 7);
            // 256 x 6 / 200 = 7 is capped at step 5, while 7 x 6 / 200 gives 0.
            int scale = slopes[(34 - row) * 197 >> 8];
            steps[distance] = (byte) Math.min(STEPS - 1, scale * STEPS / 200);
        }
        return steps;
    }

    /** Entry i is 2^24/(i+1): multiplying by it divides by a slope's length. */
    static int[] sineRamp() {
        int[] ramp = new int[257];
        for (int i = 0; i < ramp.length; i++) {
            // i = 0 gives 2^24 and i = 255 gives 65536; a value times ramp[n - 1], shifted right
            // 24, is divided by n.
            ramp[i] = (1 << 24) / (i + 1);
        }
        return ramp;
    }

    static byte[] sound(int length, int seed) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // A rising byte ramp from the seed, wrapping at 256; the Sound class used in tests
            // plays one millisecond a byte, so the 2000-byte sound lasts two seconds a loop.
            bytes[i] = (byte) (seed + i);
        }
        return bytes;
    }

    static void data() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(TEXTS.length);
        for (String text : TEXTS) {
            // Each text: length plus one as a short, the bytes and a terminating 0; writeBytes
            // keeps only the low byte of each char.
            out.writeShort(text.length() + 1);
            out.writeBytes(text);
            out.writeByte(0);
        }
        // The texts must end below 1120, and the block is padded to exactly 1120, where the table
        // directory begins.
        check(out.size() < 1120, "the text block is " + out.size() + " bytes, over 1120");
        while (out.size() < 1120) {
            out.writeByte(0);
        }
        List<byte[]> tables = new ArrayList<>();
        int[] soundLengths = {300, 2000, 150, 200, 400, 200, 150};
        for (int i = 0; i < 7; i++) {
            // Tables 0-6 are the sounds; then sine 7, carFrames 8, laneOffsets 9, slopes 10,
            // sineRamp 11, levels 12-17, menus 18, scripts 19.
            tables.add(byteTable(sound(soundLengths[i], i * 17)));
        }
        tables.add(intTable(sineTable()));
        tables.add(byteTable(carFrames()));
        tables.add(intTable(laneOffsets()));
        tables.add(intTable(slopeTable()));
        tables.add(intTable(sineRamp()));
        for (int level = 0; level < 6; level++) {
            tables.add(matrix(Tracks.level(level)));
        }
        tables.add(intTable(menus()));
        tables.add(intTable(scripts()));
        // A directory of 20 shorts in which entry i holds the distance from itself to table i:
        // entry 0 is 40, so table 0 starts at 1160, and entry 1 is 40 - 2 + table 0's length.
        int at = 2 * tables.size();
        for (int i = 0; i < tables.size(); i++) {
            out.writeShort(at - 2 * i);
            at += tables.get(i).length;
        }
        for (byte[] table : tables) {
            out.write(table);
        }
        write("12", bytes.toByteArray());
    }

    static byte[] byteTable(byte[] values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A count short, then the bytes.
        out.writeShort(values.length);
        out.write(values);
        return bytes.toByteArray();
    }

    static byte[] intTable(int[] values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A count short, then big-endian ints as DataOutputStream writes them; a count above 65535
        // would be cut to 16 bits.
        out.writeShort(values.length);
        for (int value : values) {
            out.writeInt(value);
        }
        return bytes.toByteArray();
    }

    static byte[] matrix(int[][] rows) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A row count, then each row as an int table, so rows may differ in length.
        out.writeShort(rows.length);
        for (int[] row : rows) {
            out.write(intTable(row));
        }
        return bytes.toByteArray();
    }

    static void write(String name, byte[] bytes) throws IOException {
        // Replaces any earlier file of that name.
        try (FileOutputStream out = new FileOutputStream(new File(DIR, name))) {
            out.write(bytes);
        }
    }

    static void check(boolean ok, String message) {
        // Throwing stops main; files the earlier steps wrote stay in place.
        if (!ok) {
            throw new IllegalStateException(message);
        }
    }
}

/**
 * The six tracks, one matrix each: row 0 is the main line and ends at the finish, rows 1 and 2 are
 * the branches of its fork and end with type 4. An entry is three ints: the section word (signed
 * height << 24 | type << 20 | length << 8 | sharpness) and the left and right lane codes.
 */
class Tracks {
    /**
     * Types sit in bits 20-23 of a section word; JUMP is a flag added to a type, as in STRAIGHT |
     * JUMP (10).
     */
    static final int LEFT = 0, RIGHT = 1, STRAIGHT = 2, FORK = 3, BRANCH_END = 4, FINISH = 5, JUMP = 8;
    /**
     * KEEP fills a lane code's low byte; objects are ORed above it, as in KEEP | FUEL.
     */
    static final int KEEP = 255;
    /** Single objects: an eventCodes index, a side distance and a pickup kind. */
    static final int STABILITY = 0 << 8 | 70 << 16 | 1 << 28, REPAIR = 1 << 8 | 70 << 16 | 2 << 28,
            FUEL = 2 << 8 | 70 << 16 | 3 << 28;
    /** Per level: target time in tenths (lapTimes), first bend direction, its laneTable rows. */
    static final int[] TARGETS = {1946, 1904, 1753, 2055, 1696, 1689};
    /**
     * lap uses rows[0] to rows[3], the start, finish and branches use them again; all values fall
     * in 1-12.
     */
    static final int[][] ROWS = {{1, 2, 3, 4}, {7, 8, 9, 10}, {11, 12, 7, 8}, {5, 6, 1, 2}, {3, 4, 5, 6}, {9, 10, 11, 12}};

    final List<Integer> main = new ArrayList<>();
    /**
     * Segments added to main so far, compared against the budget in level.
     */
    int length;

    static int section(int type, int length, int sharpness, int height) {
        // Height is masked to its low byte, so -20 becomes 0xEC in bits 24-31 and reads back
        // negative as a signed top byte; length must fit bits 8-19, sharpness the low 8.
        // section(STRAIGHT, 80, 0, 20) is 0x14205000.
        return (height & 0xFF) << 24 | type << 20 | length << 8 | sharpness;
    }

    static void add(List<Integer> row, int word, int left, int right) {
        row.add(word);
        row.add(left);
        row.add(right);
    }

    void add(int type, int length, int sharpness, int height, int left, int right) {
        // The hill of 24 over 160 segments passes, 160 > 32; a change of 20 over 20 segments would
        // not.
        MakeResources.check(length > Math.abs(height) + 8, "a height change needs more segments than its size");
        add(main, section(type, length, sharpness, height), left, right);
        this.length += length;
    }

    /** One lap of the level's pattern: bends both ways at the three sign sharpnesses, a hill, a jump, pickups. */
    void lap(int turn, int[] rows, int obstacle) {
        // other is the opposite turn, so each lap bends both ways; a lap adds 1980 segments.
        int other = 1 - turn;
        add(turn, 150, 40, 0, rows[0], rows[1]);
        add(STRAIGHT, 250, 0, 0, KEEP | STABILITY, KEEP);
        add(STRAIGHT, 80, 0, 20, 0, 0);
        add(STRAIGHT | JUMP, 60, 0, 0, 0, 0);
        add(other, 120, 80, 0, rows[2], rows[3]);
        add(STRAIGHT, 160, 0, 24, KEEP, KEEP);
        add(STRAIGHT, 160, 0, 0, KEEP, KEEP);
        add(turn, 100, 120, 0, rows[1], rows[0]);
        // An eventCodes index at side distance 110 with no pickup kind, on the right lane.
        add(STRAIGHT, 200, 0, 0, KEEP, KEEP | obstacle << 8 | 110 << 16);
        add(STRAIGHT, 200, 0, 0, rows[3], rows[2] | FUEL);
        add(other, 200, 60, 0, KEEP, KEEP);
        add(STRAIGHT, 300, 0, 0, KEEP | REPAIR, KEEP);
    }

    static int[][] level(int level) {
        Tracks track = new Tracks();
        // Even levels open with left bends (0), odd ones with right (1).
        int turn = level & 1;
        int[] rows = ROWS[level];
        // A straight longer than the ring (123 segments) fills the whole view before the start.
        track.add(STRAIGHT, 200, 40, 0, rows[0], rows[1]);
        // Flat out is about 9 segments a frame and the target time 1.5 frames a tenth; the track
        // is sized so that a clean run takes about two thirds of the target time and a little more
        // than a tank of fuel.
        int budget = TARGETS[level] * 3 / 2 * 9 * 45 / 100;
        // The fork word goes straight into main with length field 1, skipping the height check,
        // and 384 is counted for it in the budget instead.
        add(track.main, FORK << 20 | 1 << 8 | 2, level & 1, 0);
        track.length += 384;
        // Level 0: budget 1946 x 3 / 2 = 2919, x 9 x 45 / 100 = 11821; the length starts at 200 +
        // 384 = 584, six laps bring it to 12464, and the finish makes 12664.
        for (int laps = 0; track.length < budget; laps++) {
            // Obstacle indices run from 3 to 17: level 0's first lap uses 3, level 5's fifth lap 3
            // + 19 % 15 = 7.
            track.lap(laps % 2 == 0 ? turn : 1 - turn, rows, 3 + (level * 3 + laps) % 15);
        }
        track.add(FINISH, 200, 80, 0, rows[0], rows[1]);
        List<Integer> first = new ArrayList<>();
        List<Integer> second = new ArrayList<>();
        // Each branch bends for 100 segments, runs 300 straight with one pickup, fuel on the first
        // and repair on the second, and ends in a BRANCH_END of length 0.
        add(first, section(LEFT, 100, 60, 0), rows[2], rows[3]);
        add(first, section(STRAIGHT, 300, 0, 0), KEEP | FUEL, KEEP);
        add(first, section(BRANCH_END, 0, 0, 0), 0, 0);
        add(second, section(RIGHT, 100, 60, 0), rows[3], rows[2]);
        add(second, section(STRAIGHT, 300, 0, 0), KEEP, KEEP | REPAIR);
        add(second, section(BRANCH_END, 0, 0, 0), 0, 0);
        // Row 0 is the main line, 1 the left branch and 2 the right one.
        return new int[][] {ints(track.main), ints(first), ints(second)};
    }

    static int[] ints(List<Integer> list) {
        // Unboxes the list so intTable can write it.
        int[] values = new int[list.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = list.get(i);
        }
        return values;
    }
}
