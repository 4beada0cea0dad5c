/*
 * STAND-IN DATA. The game reads the original PC data files, which cannot be had here. This
 * generator writes a folder of our own made-up content (neutral names and lines, plain tiles) in
 * the layouts that the project's readers parse: WORLD.MAP, SHAPES.EGA, the .ULT/.TLK settlements,
 * the .CON arenas, the .DNG dungeons, and the string tables of AVATAR.EXE and TITLE.EXE.
 *
 *   java stubs/DataStub.java U4Data
 *
 * The settlements place a shopkeeper at slot 17 + the shop type's ordinal (weapons ... guild),
 * for each shop that assets/vendors.json names in that settlement (SHOPS below).
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

public class DataStub {

    static final String[] VIRTUES = {"Honesty", "Compassion", "Valor", "Justice", "Sacrifice", "Honor",
            "Spirituality", "Humility"};

    public static void main(String[] args) throws IOException {
        Path dir = Path.of(args.length > 0 ? args[0] : "U4Data");
        Files.createDirectories(dir);
        Files.write(dir.resolve("WORLD.MAP"), world());
        Files.write(dir.resolve("SHAPES.EGA"), shapes());
        settlements(dir);
        arenas(dir);
        dungeons(dir);
        Files.write(dir.resolve("AVATAR.EXE"), avatarExe());
        Files.write(dir.resolve("TITLE.EXE"), titleExe());
        System.out.println("Stand-in data written to " + dir.toAbsolutePath());
    }

    // ---------------------------------------------------------------- WORLD.MAP

    static int[][] w = new int[256][256]; // [y][x]

    static double wave(double k, double v) { return Math.sin(2 * Math.PI * k * v / 256); }

    static byte[] world() {
        for (int y = 0; y < 256; y++) for (int x = 0; x < 256; x++) {
            double h = wave(3, x) + Math.cos(2 * Math.PI * 2 * y / 256) + 0.7 * wave(1, 2 * x + 3 * y)
                    + 0.5 * Math.cos(2 * Math.PI * (5 * x - 4 * y) / 256);
            double g = wave(7, x + 9) * Math.cos(2 * Math.PI * 5 * y / 256) + 0.5 * wave(1, 4 * x - 6 * y);
            int t;
            if (h < -1.5) t = 0;
            else if (h < -1.0) t = 1;
            else if (h < -0.85) t = 2;
            else if (g > 1.05) t = 8;
            else if (g > 0.8) t = 7;
            else if (g > 0.5) t = 6;
            else if (g > 0.3) t = 5;
            else if (g < -1.1) t = 3;
            else t = 4;
            w[y][x] = t;
        }
        // the sea round the whirlpool's exit
        patch(127, 78, 4, 1);
        int[][] towns = {{86, 107, 11}, {218, 107, 11}, {28, 50, 11}, {146, 241, 11}, {232, 135, 10},
                {82, 106, 10}, {36, 222, 10}, {58, 43, 10}, {159, 20, 10}, {106, 184, 10}, {22, 128, 10},
                {187, 169, 10}, {98, 145, 12}, {136, 158, 12}, {201, 59, 10}, {136, 90, 12}};
        for (int[] p : towns) place(p[0], p[1], p[2]);
        int[][] dungeons = {{240, 73}, {91, 67}, {72, 168}, {126, 20}, {156, 27}, {58, 102}, {239, 240}, {233, 233}};
        for (int[] p : dungeons) place(p[0], p[1], 9);
        int[][] shrines = {{233, 66}, {128, 92}, {36, 229}, {73, 11}, {205, 45}, {81, 207}, {231, 216}};
        for (int[] p : shrines) place(p[0], p[1], 30);
        int[][] grass = {{224, 133}, {96, 102}, {38, 224}, {50, 37}, {166, 19}, {104, 194}, {23, 126}, {187, 167},
                {86, 108}, {233, 242}, {182, 54}, {100, 165}, {46, 149}, {205, 44}, {176, 208}, {45, 173},
                {96, 215}, {197, 245}, {64, 80}, {231, 136}, {83, 105}, {35, 221}, {59, 44}, {158, 21},
                {105, 183}, {23, 129}, {186, 171}, {239, 77}, {100, 100}};
        for (int[] p : grass) if (w[p[1]][p[0]] != 10 && w[p[1]][p[0]] != 11 && w[p[1]][p[0]] != 30) place(p[0], p[1], 4);
        // Castle Britannia: walls either side of the gate, and a row behind
        w[106][85] = 13; w[106][86] = 13; w[106][87] = 15; w[107][85] = 13; w[107][86] = 14; w[107][87] = 15;
        w[107][84] = 4; w[107][88] = 4;
        // a stretch of sea off Britain's coast for ships, and a bridge over it
        for (int y = 112; y < 120; y++) for (int x = 70; x < 80; x++) w[y][x] = y < 114 || y > 117 ? 2 : 1;
        for (int x = 70; x < 80; x++) w[115][x] = 23;
        byte[] out = new byte[65536];
        for (int y = 0; y < 256; y++) for (int x = 0; x < 256; x++)
            out[((y / 32) * 8 + x / 32) * 1024 + (y % 32) * 32 + x % 32] = (byte) w[y][x];
        return out;
    }

    static void patch(int cx, int cy, int r, int tile) {
        for (int y = cy - r; y <= cy + r; y++) for (int x = cx - r; x <= cx + r; x++)
            w[Math.floorMod(y, 256)][Math.floorMod(x, 256)] = tile;
    }

    /** A place on a small clearing of grass, so it can be walked to from its neighbours. */
    static void place(int x, int y, int tile) {
        for (int yy = y - 1; yy <= y + 1; yy++) for (int xx = x - 1; xx <= x + 1; xx++)
            if (w[yy][xx] <= 3 || w[yy][xx] == 8) w[yy][xx] = 4;
        w[y][x] = tile;
    }

    // ---------------------------------------------------------------- SHAPES.EGA

    static int[] px;

    static byte[] shapes() {
        byte[] out = new byte[32768];
        for (int id = 0; id < 256; id++) {
            px = new int[256];
            draw(id);
            for (int i = 0; i < 128; i++) out[id * 128 + i] = (byte) ((px[i * 2] << 4) | px[i * 2 + 1]);
        }
        return out;
    }

    static void fill(int c) { Arrays.fill(px, c); }
    static void set(int x, int y, int c) { if (x >= 0 && y >= 0 && x < 16 && y < 16) px[y * 16 + x] = c; }
    static void rect(int x0, int y0, int x1, int y1, int c) { for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) set(x, y, c); }
    static void box(int x0, int y0, int x1, int y1, int c) {
        for (int x = x0; x <= x1; x++) { set(x, y0, c); set(x, y1, c); }
        for (int y = y0; y <= y1; y++) { set(x0, y, c); set(x1, y, c); }
    }
    static void dots(int c, int step, int off) { for (int i = off; i < 256; i += step) px[i] = c; }

    static void draw(int id) {
        switch (id) {
            case 0 -> { fill(1); dots(9, 37, 5); }
            case 1 -> { fill(1); for (int y = 3; y < 16; y += 6) rect(2 + y % 4, y, 7 + y % 4, y, 9); }
            case 2 -> { fill(3); dots(11, 23, 3); }
            case 3 -> { fill(2); dots(6, 5, 1); dots(8, 11, 4); }
            case 4 -> { fill(2); dots(10, 29, 7); }
            case 5 -> { fill(2); for (int i = 0; i < 4; i++) rect(2 + i * 4 - (i % 2), 4 + (i % 2) * 7, 3 + i * 4 - (i % 2), 5 + (i % 2) * 7, 10); }
            case 6 -> { fill(2); rect(2, 2, 6, 6, 10); rect(9, 8, 13, 12, 10); set(4, 7, 6); set(11, 13, 6); }
            case 7 -> { fill(2); rect(3, 8, 12, 11, 6); rect(5, 6, 10, 7, 6); }
            case 8 -> { fill(8); for (int y = 2; y < 14; y++) rect(8 - (y - 2) / 2, y, 8 + (y - 2) / 2, y, 7); rect(7, 2, 9, 3, 15); }
            case 9 -> { fill(8); rect(4, 5, 11, 15, 0); box(3, 4, 12, 15, 7); }
            case 10 -> { fill(2); rect(2, 5, 13, 13, 14); rect(6, 9, 9, 13, 6); rect(1, 3, 14, 4, 4); }
            case 11 -> { fill(2); rect(2, 6, 13, 14, 7); rect(2, 3, 4, 6, 7); rect(11, 3, 13, 6, 7); rect(6, 10, 9, 14, 0); }
            case 12 -> { fill(2); rect(4, 7, 11, 13, 6); rect(3, 5, 12, 6, 12); rect(7, 10, 8, 13, 0); }
            case 13, 15 -> { fill(7); for (int y = 0; y < 16; y += 4) rect(0, y, 15, y, 8); }
            case 14 -> { fill(7); rect(4, 4, 11, 15, 0); box(3, 3, 12, 15, 14); }
            case 16, 17, 18, 19 -> { fill(1); rect(3, 6, 12, 11, 6); rect(7, 1, 8, 6, 15); rect(4, 2, 11, 4, 15); }
            case 20, 21 -> { fill(2); rect(3, 6, 12, 9, 15); rect(id == 20 ? 11 : 2, 3, id == 20 ? 13 : 4, 6, 15); rect(4, 10, 4, 13, 15); rect(11, 10, 11, 13, 15); }
            case 22 -> { fill(7); for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) if (((x / 4) + (y / 4)) % 2 == 0) set(x, y, 8); }
            case 23, 25, 26 -> { fill(1); rect(0, 3, 15, 12, 6); for (int x = 1; x < 16; x += 3) rect(x, 3, x, 12, 0); }
            case 24 -> { fill(2); rect(3, 1, 12, 9, 12); rect(6, 12, 9, 14, 6); rect(5, 10, 5, 11, 7); rect(10, 10, 10, 11, 7); }
            case 27, 28 -> { fill(8); rect(4, 0, 4, 15, 6); rect(11, 0, 11, 15, 6); for (int y = 2; y < 16; y += 4) rect(4, y, 11, y, 6); set(7, id == 27 ? 0 : 15, 15); }
            case 29 -> { fill(2); rect(2, 8, 5, 13, 8); rect(9, 5, 12, 13, 8); }
            case 30 -> { fill(2); rect(3, 3, 12, 14, 11); rect(7, 5, 8, 12, 15); rect(5, 7, 10, 8, 15); }
            case 31 -> { fill(0); person(15, 14, false); }
            case 48 -> { fill(8); rect(5, 1, 10, 14, 7); }
            case 53, 63 -> { fill(6); for (int y = 3; y < 16; y += 4) rect(0, y, 15, y, 0); }
            case 54 -> { fill(6); box(3, 3, 12, 12, 14); rect(7, 1, 8, 14, 14); rect(1, 7, 14, 8, 14); }
            case 55 -> { fill(8); rect(3, 4, 7, 8, 7); rect(8, 9, 12, 12, 7); }
            case 56 -> { fill(8); rect(4, 10, 11, 12, 15); rect(6, 6, 9, 9, 15); }
            case 57 -> { fill(8); box(0, 0, 15, 15, 0); rect(7, 0, 7, 15, 0); rect(0, 7, 15, 7, 0); }
            case 58 -> { fill(6); box(0, 0, 15, 15, 8); rect(10, 7, 12, 9, 14); rect(2, 2, 13, 2, 0); }
            case 59 -> { fill(6); box(0, 0, 15, 15, 8); rect(10, 7, 11, 8, 0); }
            case 60 -> { fill(8); rect(2, 5, 13, 13, 6); rect(2, 8, 13, 8, 14); rect(7, 7, 8, 10, 14); }
            case 61 -> { fill(0); rect(7, 5, 8, 15, 14); rect(4, 7, 11, 8, 14); box(6, 1, 9, 5, 14); }
            case 62 -> { fill(4); for (int y = 0; y < 16; y += 4) rect(0, y, 15, y, 6); for (int y = 0; y < 16; y++) set((y / 4) % 2 == 0 ? 7 : 15, y, 6); }
            case 64, 65, 66, 67 -> { fill(0); int r = 2 + (id - 64) * 2; box(8 - r, 14 - 2 * r, 7 + r, 15, 9); rect(8 - r + 1, 15 - 2 * r, 6 + r, 14, 11); }
            case 68 -> { fill(2); dots(10, 3, 0); }
            case 69 -> { fill(1); dots(13, 3, 1); }
            case 70 -> { fill(4); dots(12, 3, 2); dots(14, 7, 0); }
            case 71 -> { fill(5); dots(13, 3, 0); }
            case 72 -> { fill(7); box(0, 0, 15, 15, 15); }
            case 74 -> { fill(8); rect(2, 6, 13, 12, 7); rect(3, 4, 12, 5, 15); }
            case 76 -> { fill(4); dots(12, 5, 1); dots(14, 13, 2); }
            case 127 -> { fill(8); for (int y = 0; y < 16; y += 4) rect(0, y, 15, y, 7); for (int y = 0; y < 16; y++) set((y / 4) % 2 == 0 ? 3 : 11, y, 7); }
            default -> {
                if ((id >= 32 && id <= 47) || (id >= 80 && id <= 95)) { fill(0); person(1 + (id / 2) % 14, 2 + (id * 5) % 13, (id & 1) == 1); }
                else if (id >= 96 && id <= 125) { fill(6); box(0, 0, 15, 15, 0); if (id <= 121) letter(id - 96); }
                else if (id >= 128) { fill(0); creature(id); }
                else { fill(0); box(1, 1, 14, 14, id % 15 + 1); set(7, 7, 15); set(8, 8, 15); }
            }
        }
    }

    static void person(int body, int head, boolean step) {
        rect(6, 1, 9, 4, head);
        rect(5, 5, 10, 10, body);
        rect(step ? 3 : 4, 6, step ? 4 : 4, step ? 7 : 9, body);
        rect(11, step ? 5 : 6, step ? 12 : 11, step ? 6 : 9, body);
        rect(6, 11, 6, 15, 7); rect(9, 11, 9, step ? 14 : 15, 7);
    }

    /** A plain mark per sign tile: a bar pattern from the letter's index, pale on the wood. */
    static void letter(int n) {
        for (int b = 0; b < 5; b++) if ((n + 1 & (1 << b)) != 0) rect(3 + b * 2, 4, 3 + b * 2, 11, 14);
    }

    static void creature(int id) {
        int c = 1 + ((id - 128) / 4) % 15;
        int f = id & 3;
        rect(3, 4 + (f & 1), 12, 12 + (f & 1), c);
        rect(2 - (f >> 1), 8, 13 + (f >> 1), 9, c);
        rect(5, 6 + (f & 1), 6, 7 + (f & 1), 15);
        rect(9, 6 + (f & 1), 10, 7 + (f & 1), 15);
        rect(5, 13 + (f & 1) - 1, 5, 14, c); rect(10, 13 + (f & 1) - 1, 10, 14, c);
    }

    // ---------------------------------------------------------------- settlements

    record Town(String name, String ult, String tlk, boolean castle, String home, String shops) {}

    /** Shop types in Vendors.Type order; a settlement's shopkeepers stand at slot 17 + index. */
    static final List<String> SHOP_TYPES = List.of("weapons", "armor", "food", "tavern", "reagents", "healer", "inn",
            "stable", "guild");

    static final Town[] TOWNS = {
        new Town("Castle Britannia", "LCB_1", "LCB", true, null, "food healer"),
        new Town("The Lycaeum", "LYCAEUM", "LYCAEUM", true, null, "reagents healer"),
        new Town("Empath Abbey", "EMPATH", "EMPATH", true, null, "healer"),
        new Town("Serpents Hold", "SERPENT", "SERPENT", true, null, "armor healer"),
        new Town("Moonglow", "MOONGLOW", "MOONGLOW", false, "Mariah", "food reagents inn"),
        new Town("Britain", "BRITAIN", "BRITAIN", false, "Iolo", "weapons armor food tavern healer inn"),
        new Town("Jhelom", "JHELOM", "JHELOM", false, "Geoffrey", "weapons armor tavern inn"),
        new Town("Yew", "YEW", "YEW", false, "Jaana", "armor food healer"),
        new Town("Minoc", "MINOC", "MINOC", false, "Julia", "weapons inn"),
        new Town("Trinsic", "TRINSIC", "TRINSIC", false, "Dupre", "weapons armor tavern stable"),
        new Town("Skara Brae", "SKARA", "SKARA", false, "Shamino", "food reagents healer inn"),
        new Town("Magincia", "MAGINCIA", "MAGINCIA", false, "Katrina", "reagents inn"),
        new Town("Paws", "PAWS", "PAWS", false, null, "food tavern stable"),
        new Town("Buccaneers Den", "DEN", "DEN", false, null, "weapons armor tavern guild"),
        new Town("Vesper", "VESPER", "VESPER", false, null, "weapons food tavern guild"),
        new Town("Cove", "COVE", "COVE", false, null, "healer reagents"),
    };

    static final int[][] ITEM_CELLS = {{4, 8, 6}, {5, 25, 1}, {6, 30, 30}, {7, 13, 6}, {8, 28, 30}, {9, 2, 29},
            {0, 17, 8}, {11, 29, 29}, {1, 6, 6}, {15, 22, 1}, {2, 22, 4}, {3, 8, 15}};

    static final String[] NAMES = {"Alder", "Brisa", "Corwin", "Delia", "Edric", "Fenna", "Garrick", "Hollis",
            "Ivo", "Jessa", "Kestrel", "Lorna", "Maddox", "Nell", "Osric", "Petra", "Quill", "Rowan", "Sabel",
            "Tamsin", "Ulric", "Vanya", "Wendel", "Yara", "Zeb", "Anselm", "Bryony", "Cadell", "Dorran", "Elowen"};
    static final String[] JOBS = {"I mend nets by the water.", "I keep the town's ledgers.",
            "I tend the herb garden.", "I carve wooden toys.", "I watch the gate at night.",
            "I bake bread at dawn.", "I copy old books.", "I shoe horses."};
    static final String[] TOPICS = {"nets", "ledgers", "herbs", "toys", "gate", "bread", "books", "horses"};
    static final String[] LOOKS = {"a stout figure in an apron", "a thin figure with inky hands",
            "a cheerful soul in a wide hat", "a quiet figure in grey", "a weathered traveller",
            "a young and curious face"};

    static void settlements(Path dir) throws IOException {
        for (int t = 0; t < TOWNS.length; t++) {
            Town town = TOWNS[t];
            byte[] tlk = new byte[16 * 288];
            int people = town.castle() && t == 0 ? 8 : 7;
            for (int r = 0; r < (t == 0 ? 14 : people); r++) record(tlk, r, t, town);
            Files.write(dir.resolve(town.tlk() + ".TLK"), tlk);
            Files.write(dir.resolve(town.ult() + ".ULT"), ult(t, town, 0, people));
            if (t == 0) Files.write(dir.resolve("LCB_2.ULT"), ult(t, town, 8, 6));
        }
    }

    static void record(byte[] tlk, int r, int t, Town town) {
        String name = NAMES[(t * 7 + r * 3) % NAMES.length];
        String job = JOBS[(t + r) % JOBS.length];
        String topic1 = TOPICS[(t + r) % TOPICS.length];
        String topic2 = VIRTUES[(t + r) % 8].toLowerCase();
        String resp1 = "Ah, " + topic1 + ". It keeps me busy.";
        String resp2 = VIRTUES[(t + r) % 8] + " guides me.";
        if (r == 0 && town.home() != null) {
            name = town.home();
            job = "I wander and fight for the virtues.";
        }
        if (r == 6 && (town.name().equals("Britain") || town.name().equals("Magincia"))) {
            name = "Begley";
            job = "I beg for a few coins.";
        }
        String pronoun = (t + r) % 2 == 0 ? "He" : "She";
        String look = LOOKS[(t + r) % LOOKS.length];
        if (r == 0 && town.home() != null) pronoun = "Mariah Jaana Julia Katrina".contains(name) ? "She" : "He";
        // the reader puts "a " before these two companions' looks itself
        if (name.equals("Iolo") || name.equals("Dupre")) look = look.substring(2);
        String[] s = {name, pronoun, look, job, "I am well.", resp1, resp2,
                "Dost thou hold to " + VIRTUES[(t + r) % 8].toLowerCase() + "?", "I am glad to hear it.",
                "Then think on it.", topic1, topic2};
        int p = r * 288;
        tlk[p] = (byte) (3 + r % 4);
        tlk[p + 1] = (byte) (r == 3 ? 1 : 0);
        tlk[p + 2] = 0;
        p += 3;
        for (String str : s) {
            byte[] b = str.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(b, 0, tlk, p, b.length);
            p += b.length + 1;
        }
        if (p > (r + 1) * 288) throw new IllegalStateException("talk record too long: " + name);
    }

    static byte[] ult(int t, Town town, int firstRecord, int people) {
        byte[] u = new byte[1280];
        int[][] m = new int[32][32];
        for (int[] row : m) Arrays.fill(row, town.castle() ? 62 : 4);
        String[] shops = town.shops().split(" ");
        boolean upper = firstRecord > 0;
        // eight buildings round a central square; shops fill the first ones
        int b = 0;
        for (int cy = 0; cy < 3; cy++) for (int cx = 0; cx < 3; cx++) {
            if (cx == 1 && cy == 1) continue;
            int x0 = 2 + cx * 10, y0 = 2 + cy * 10;
            if (t == 0 && cx == 1 && cy == 0) { hall(m); continue; }
            for (int y = y0; y <= y0 + 6; y++) for (int x = x0; x <= x0 + 7; x++)
                m[y][x] = y == y0 || y == y0 + 6 || x == x0 || x == x0 + 7 ? 127 : 62;
            m[y0 + 6][x0 + 3] = 59;
            if (b < shops.length && !upper) {
                for (int x = x0 + 1; x <= x0 + 6; x++) m[y0 + 3][x] = 96 + (b * 3 + x) % 26;
                person(u, 17 + SHOP_TYPES.indexOf(shops[b]), 80 + 2 * b, x0 + 3, y0 + 2, 0, 0);
            } else if (b == 6) {
                m[y0 + 6][x0 + 3] = 58;
                m[y0 + 2][x0 + 2] = 60;
                m[y0 + 2][x0 + 5] = 60;
            } else {
                m[y0 + 2][x0 + 6] = 60;
            }
            b++;
        }
        m[14][14] = 61;
        if (t == 0) m[13][13] = upper ? 28 : 27;
        for (int[] c : ITEM_CELLS) if (c[0] == t && !upper) m[c[2]][c[1]] = town.castle() ? 62 : 4;
        for (int i = 0; i < people; i++) {
            int x = 12 + (i % 4) * 2, y = 12 + (i / 4) * 3 + (i % 2);
            person(u, i + 1, 32 + 2 * ((t + i) % 8), x, y, i % 3 == 2 ? 1 : 0, firstRecord + i + 1);
        }
        if (t == 0 && !upper) person(u, 30, 38, 15, 5, 0, 0);
        if (t == 0 && upper) person(u, 32, 94, 19, 7, 0, 0);
        for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++) u[y * 32 + x] = (byte) m[y][x];
        return u;
    }

    /** The middle north building of Castle Britannia: an open hall (the throne room above). */
    static void hall(int[][] m) {
        for (int y = 2; y <= 8; y++) for (int x = 12; x <= 19; x++) m[y][x] = y == 2 ? 127 : 22;
    }

    static void person(byte[] u, int slot, int tile, int x, int y, int behaviour, int talk) {
        int i = slot - 1;
        u[1024 + i] = (byte) tile;
        u[1056 + i] = (byte) x;
        u[1088 + i] = (byte) y;
        u[1216 + i] = (byte) behaviour;
        u[1248 + i] = (byte) talk;
    }

    // ---------------------------------------------------------------- arenas

    static void arenas(Path dir) throws IOException {
        String[] names = {"GRASS", "BRUSH", "FOREST", "HILL", "MARSH", "BRICK", "BRIDGE", "SHORE", "SHIPSEA",
                "SHIPSHIP", "SHIPSHOR", "DNG0", "DNG1", "DNG2", "DNG3", "DNG4", "DNG5", "DNG6"};
        int[] ground = {4, 5, 6, 7, 4, 62, 4, 4, 1, 63, 4, 62, 62, 62, 62, 62, 62, 62};
        for (int n = 0; n < names.length; n++) {
            byte[] c = new byte[192];
            int[][] m = new int[11][11];
            for (int y = 0; y < 11; y++) for (int x = 0; x < 11; x++) {
                int t = ground[n];
                switch (names[n]) {
                    case "MARSH" -> t = (x * 3 + y * 5) % 7 == 0 ? 3 : 4;
                    case "BRIDGE" -> t = x < 2 || x > 8 ? 1 : y == 5 ? 23 : 4;
                    case "SHORE" -> t = y <= 5 ? 1 : 4;
                    case "SHIPSEA" -> t = y >= 8 ? 63 : 1;
                    case "SHIPSHOR" -> t = y >= 8 ? 63 : y >= 6 ? 2 : 4;
                    case "FOREST" -> t = (x + y) % 4 == 0 && y > 3 && y < 7 ? 6 : 4;
                    default -> { if (names[n].startsWith("DNG") && (x == 0 || x == 10) && y % 3 == 0) t = 57; }
                }
                m[y][x] = t;
            }
            if (names[n].equals("SHIPSHOR")) for (int y = 6; y < 8; y++) m[y][5] = 63;
            for (int i = 0; i < 16; i++) {
                c[i] = (byte) (2 + (i % 7));
                c[16 + i] = (byte) (1 + i / 7);
            }
            for (int i = 0; i < 8; i++) {
                c[32 + i] = (byte) (3 + (i % 5));
                c[40 + i] = (byte) (9 + i / 5);
            }
            for (int y = 0; y < 11; y++) for (int x = 0; x < 11; x++) c[64 + y * 11 + x] = (byte) m[y][x];
            Files.write(dir.resolve(names[n] + ".CON"), c);
        }
    }

    // ---------------------------------------------------------------- dungeons

    static final String[] DUNGEONS = {"DECEIT", "DESPISE", "DESTARD", "WRONG", "COVETOUS", "SHAME", "HYTHLOTH", "ABYSS"};
    /** Stone cells by dungeon: level, x, y. */
    static final int[][] STONES = {{6, 1, 7}, {4, 3, 5}, {6, 3, 7}, {7, 6, 3}, {6, 7, 1}, {1, 7, 7}, {}, {}};
    static final int[] CREATURES = {144, 148, 160, 192, 196, 200, 152, 208, 212, 216, 228, 224, 164, 184, 240, 248};

    static void dungeons(Path dir) throws IOException {
        for (int d = 0; d < 8; d++) {
            boolean abyss = d == 7;
            byte[] f = new byte[512 + 16 * 256];
            for (int l = 0; l < 8; l++) {
                int[] c = new int[64];
                for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++) c[y * 8 + x] = x % 2 == 1 && y % 2 == 1 ? 0xF0 : 0x00;
                c[1 * 8 + 1] = abyss ? 0x10 : l == 7 ? 0x10 : 0x30;
                c[1 * 8 + 3] = 0x40;
                c[1 * 8 + 7] = 0xA0 | new int[]{0, 2, 3}[l % 3];
                c[3 * 8 + 1] = 0xC0;
                c[3 * 8 + 5] = 0xD0 | l;
                c[5 * 8 + 1] = 0x80 | (l % 3);
                c[5 * 8 + 3] = 0x70;
                c[5 * 8 + 5] = abyss ? 0xB0 : 0x90 | (1 + l % 4);
                c[5 * 8 + 7] = 0xE0;
                if (l < 7) c[7 * 8 + 5] = 0xD0 | (8 + l);
                else if (!abyss) c[7 * 8 + new int[]{1, 3, 5}[d % 3]] = 0xD0 | 15;
                if (!abyss && l % 2 == 0 && l < 6) c[7 * 8 + 7] = 0x60;
                if (!abyss && l % 2 == 1) c[7 * 8 + 7] = 0x00;
                if (STONES[d].length > 0 && STONES[d][0] == l) c[STONES[d][2] * 8 + STONES[d][1]] = 0x00;
                for (int i = 0; i < 64; i++) f[l * 64 + i] = (byte) c[i];
            }
            for (int r = 0; r < 16; r++) room(f, 512 + r * 256, d, r);
            Files.write(dir.resolve(DUNGEONS[d] + ".DNG"), f);
        }
    }

    static void room(byte[] f, int base, int d, int r) {
        int n = 2 + (r % 3);
        for (int i = 0; i < n; i++) {
            f[base + 16 + i] = (byte) CREATURES[(d * 3 + r + i) % CREATURES.length];
            f[base + 32 + i] = (byte) (4 + i % 3);
            f[base + 48 + i] = (byte) (4 + i / 3 * 2);
        }
        // party starts by the facing it entered with: moving north it comes in at the south edge
        int[][] at = {{3, 9}, {1, 3}, {3, 1}, {9, 3}};
        for (int dir = 0; dir < 4; dir++) for (int i = 0; i < 8; i++) {
            boolean across = dir % 2 == 0;
            f[base + 64 + dir * 16 + i] = (byte) (at[dir][0] + (across ? i % 5 : i / 5));
            f[base + 64 + dir * 16 + 8 + i] = (byte) (at[dir][1] + (across ? i / 5 : i % 5));
        }
        for (int y = 0; y < 11; y++) for (int x = 0; x < 11; x++) {
            int t = 62;
            if ((x == 2 || x == 8) && (y == 2 || y == 8)) t = 57;
            if (r == 15 && x == 5 && y == 5) t = 74;
            f[base + 128 + y * 11 + x] = (byte) t;
        }
    }

    // ---------------------------------------------------------------- AVATAR.EXE, TITLE.EXE

    static byte[] avatarExe() {
        // Apart from the strings written by put, the array stays zero, so this file holds no
        // program code, unlike a real executable of that name.
        byte[] exe = new byte[0x17800];
        String[] codex = new String[11];
        for (int i = 0; i < 8; i++) codex[i] = "What is the virtue of the " + ordinal(i) + " path?";
        codex[8] = "What is the first principle?";
        codex[9] = "What is the second principle?";
        codex[10] = "What is the third principle?";
        put(exe, 0xFC7B, codex);
        put(exe, 0xFEE4, lines("The voice grows still.", 7));
        put(exe, 0x10187, new String[]{"Light fills the chamber.", "The quest is done.", "Thou art the example now.",
                "Thy journey took", "Farewell."});
        String[] hw = new String[53];
        String[] bands = {"Thou hast strayed far from", "Thou art wavering in", "Thou hast made some steps in",
                "Thou art steady in", "Thou art ready to seek the elevation in"};
        for (int band = 0; band < 5; band++) for (int v = 0; v < 8; v++) hw[band * 8 + v] = bands[band] + " " + VIRTUES[v] + ".";
        String[] rest = {"I speak only with the living.", "Return when thou art whole.", "Thou art restored.",
                "Welcome, seeker.", "I am the seer of this hall.", "Which virtue dost thou ask of?",
                "Which other virtue?", "Seek the shrines.", "Mind thy steps.", "I know not that virtue.",
                "Thou art already an example to all.", "Go now to the shrine.", "Fare thee well."};
        System.arraycopy(rest, 0, hw, 40, rest.length);
        put(exe, 0x123E9, hw);
        String[] keys = {"name", "job", "truth", "love", "courage", "honesty", "compassion", "valor", "justice",
                "sacrifice", "honor", "spirituality", "humility", "pride", "avatar", "quest", "britannia", "ankh",
                "abyss", "mondain", "minax", "exodus", "virtue", "stones"};
        String[] lb = new String[49];
        System.arraycopy(keys, 0, lb, 0, 24);
        lb[24] = "";
        for (int k = 0; k < 24; k++) lb[25 + k] = "Of " + keys[k] + " I can tell thee but little; ask the townsfolk.";
        lb[25] = "I am the ruler of this land.";
        lb[26] = "I watch over the realm.";
        put(exe, 0x1561D, lb);
        String[] advice = new String[24];
        for (int v = 0; v < 8; v++) for (int c = 0; c < 3; c++) advice[v * 3 + c] = "Meditate on " + VIRTUES[v] + ", step " + (c + 1) + ".";
        put(exe, 0x16DF2, advice);
        return exe;
    }

    static byte[] titleExe() {
        byte[] exe = new byte[0x6000];
        String[] all = new String[28 + 24 + 15];
        int i = 0;
        for (int a = 0; a < 8; a++) for (int b = a + 1; b < 8; b++)
            all[i++] = "A choice between " + VIRTUES[a] + " (A) and " + VIRTUES[b] + " (B): which dost thou follow?";
        for (int s = 0; s < 24; s++) all[i++] = "Story page " + (s + 1) + ": a road, a fair, a tent of cards.";
        for (int g = 0; g < 15; g++) all[i++] = "The seer speaks (" + (g + 1) + ").";
        put(exe, 17444, all);
        return exe;
    }

    static String ordinal(int i) { return new String[]{"first", "second", "third", "fourth", "fifth", "sixth", "seventh", "eighth"}[i]; }

    static String[] lines(String s, int n) { String[] a = new String[n]; Arrays.fill(a, s); return a; }

    static void put(byte[] exe, int offset, String[] strings) {
        int p = offset;
        for (String s : strings) {
            byte[] b = s.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(b, 0, exe, p, b.length);
            p += b.length + 1;
        }
    }
}
