import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes every resource that the game opens, in its plainest working form, into the folder named by the
 * first argument (the built classes). Run by the build. All numbers are big-endian as DataInputStream reads
 * them; "UTF" is DataOutputStream.writeUTF. Each writer below names the reader that fixes its format.
 */
public final class ResourceMaker {
    /**
     * Set by main before any file is written; write resolves every name against it.
     */
    static File out;

    public static void main(String[] args) throws IOException {
        // args[0] is required. The mkdirs result is not checked, so an existing folder is
        // accepted.
        out = new File(args[0]);
        out.mkdirs();
        String[] langs = { "en", "de" };
        // The order of langs is the order of the STRINGS rows: index i writes /l18n__ plus
        // langs[i] from STRINGS[i].
        writeLang(langs, false);
        for (int i = 0; i < langs.length; ++i) {
            writeStrings("/l18n__" + langs[i], STRINGS[i]);
        }
        writeFont("/font");
        writeImagesAndMusic();
        writeSprites();
        TableRooms.write();
        CannonRooms.write();
        LabyrinthRooms.write();
    }

    // ---------------------------------------------------------------- helpers

    interface Body {
        void write(DataOutputStream d) throws IOException;
    }

    static byte[] bytes(Body body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        body.write(d);
        // Flushed before the array is taken, so nothing stays behind in the stream.
        d.flush();
        return b.toByteArray();
    }

    static void file(String name, Body body) throws IOException {
        write(name, bytes(body));
    }

    static void write(String name, byte[] data) throws IOException {
        // substring(1) drops the leading slash of the resource name, so every name must start with
        // one.
        FileOutputStream f = new FileOutputStream(new File(out, name.substring(1)));
        f.write(data);
        f.close();
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(image, "png", b);
        return b.toByteArray();
    }

    static BufferedImage image(int width, int height) {
        return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    static Graphics2D painter(BufferedImage image) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }

    /** A picture filled with one colour, with a darker border. */
    static BufferedImage box(int width, int height, int rgb) {
        BufferedImage image = image(width, height);
        Graphics2D g = painter(image);
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(rgb).darker().darker());
        // The border is drawn to width - 1 and height - 1 so that it stays inside the image.
        g.drawRect(0, 0, width - 1, height - 1);
        g.dispose();
        return image;
    }

    /**
     * An IMAGE record (FrameRenderer.readImage): byte span, ushort n, n PNG bytes; or n = 0, short width,
     * short height for a blank picture of that size (0 x 0: no picture).
     */
    static void imageRecord(DataOutputStream d, int span, BufferedImage image) throws IOException {
        d.writeByte(span);
        // A null picture writes n = 0 and a 0 x 0 size, which the format reads as no picture.
        if (image == null) {
            d.writeShort(0);
            d.writeShort(0);
            d.writeShort(0);
            return;
        }
        byte[] data = png(image);
        // The length is a ushort, so a PNG must stay below 65536 bytes; writeShort keeps only the
        // low 16 bits.
        d.writeShort(data.length);
        d.write(data);
    }

    /** A STRING ARRAY (FrameRenderer.readStringArray): short count, count UTF strings. */
    static void stringArray(DataOutputStream d, String[] strings) throws IOException {
        d.writeShort(strings.length);
        for (int i = 0; i < strings.length; ++i) {
            // writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes.
            d.writeUTF(strings[i]);
        }
    }

    // ---------------------------------------------------------------- room records

    /**
     * LINES (GameCore.readLines): short n; per line short x1, y1, x2, y2, byte id (its index), byte kick (tenths
     * of a pixel per frame), byte friction 0, byte one-sided 0. A row is x1, y1, x2, y2 and, if given, the kick.
     */
    static void lines(DataOutputStream d, int[][] lines) throws IOException {
        d.writeShort(lines.length);
        for (int i = 0; i < lines.length; ++i) {
            for (int k = 0; k < 4; ++k) {
                d.writeShort(lines[i][k]);
            }
            // The id and the kick are single bytes, and writeByte keeps only the low 8 bits, so
            // more than 256 lines repeat ids.
            d.writeByte(i);
            // A row of four gets kick 0.
            d.writeByte(lines[i].length > 4 ? lines[i][4] : 0);
            d.writeByte(0);
            d.writeByte(0);
        }
    }

    /**
     * A sprite of a SPRITES layer (GameCore.readSprites): short type, x, y, byte kind, id, direction, short param,
     * originX, originY, byte flags (1 touchable, 2 stepping, 4 hidden at start), byte animation.
     */
    static void sprite(DataOutputStream d, int type, int x, int y, int kind, int id, int direction, int param,
            int originX, int originY, int flags, int animation) throws IOException {
        d.writeShort(type);
        d.writeShort(x);
        d.writeShort(y);
        d.writeByte(kind);
        d.writeByte(id);
        d.writeByte(direction);
        d.writeShort(param);
        d.writeShort(originX);
        d.writeShort(originY);
        d.writeByte(flags);
        d.writeByte(animation);
    }

    // ---------------------------------------------------------------- room backgrounds

    static final int TILE = 20;

    /**
     * /m<room> (TileMap.load, then GameCore.loadBackground): byte version 0, byte tile size, byte 0, short width,
     * short height (in tiles), a tile byte per cell row by row (1 or 2: the first or second tile of the picture),
     * ubyte 0 (no tile table), ubyte 0, byte 0 (tile flags), short 0, short 0, short 0, ubyte tiles per row.
     * /t<room>: the PNG of the two tiles side by side, a plain floor in the room's colour and a checker.
     */
    static void writeBackground(int room, final int width, final int height, int rgb) throws IOException {
        file("/m" + room, new Body() {
            public void write(DataOutputStream d) throws IOException {
                d.writeByte(0);
                d.writeByte(TILE);
                d.writeByte(0);
                d.writeShort(width);
                d.writeShort(height);
                for (int row = 0; row < height; ++row) {
                    for (int col = 0; col < width; ++col) {
                        // Tiles 1 and 2 alternate along rows and columns: row 0 reads 1, 2, 1, ...
                        // and row 1 reads 2, 1, 2, ..., which makes the checker.
                        d.writeByte(1 + ((row + col) & 1));
                    }
                }
                d.writeByte(0);
                d.writeByte(0);
                d.writeByte(0);
                d.writeShort(0);
                d.writeShort(0);
                d.writeShort(0);
                // Two tiles per row, matching the picture below, which is 2 x TILE wide.
                d.writeByte(2);
            }
        });
        BufferedImage tiles = image(TILE * 2, TILE);
        Graphics2D g = painter(tiles);
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, TILE * 2, TILE);
        // The second tile is the room colour brightened, over the right half.
        g.setColor(new Color(rgb).brighter());
        g.fillRect(TILE, 0, TILE, TILE);
        g.dispose();
        write("/t" + room, png(tiles));
    }

    // ---------------------------------------------------------------- /lang

    /**
     * /lang (AppScreen.step): a STRING ARRAY of language codes, then UTF key / UTF value pairs to the end;
     * the key "demo" has no value and turns the demo clock on.
     */
    static void writeLang(final String[] langs, final boolean demo) throws IOException {
        file("/lang", new Body() {
            public void write(DataOutputStream d) throws IOException {
                // The code list comes first; key and value pairs then run to the end of the file.
                stringArray(d, langs);
                d.writeUTF("portalURL");
                d.writeUTF("http://localhost/games");
                d.writeUTF("communityURL");
                d.writeUTF("http://localhost/community");
                if (demo) {
                    // "demo" stands alone, so the next UTF read is the next key.
                    d.writeUTF("demo");
                    for (int i = 0; i < langs.length; ++i) {
                        // Per-language keys end in "__" and the code, the same suffix as the
                        // /l18n__ file names.
                        d.writeUTF("demoMsg__" + langs[i]);
                        d.writeUTF(i == 0 ? "The demo is over. Get the full game!" : "Die Demo ist zu Ende.");
                        d.writeUTF("demoURL__" + langs[i]);
                        d.writeUTF("http://localhost/full");
                    }
                }
            }
        });
    }

    // ---------------------------------------------------------------- /l18n__xx

    static final String[][][] STRINGS = {
        { // en
            { "New game", "Continue", "Options", "Help", "About", "Exit", "Sound", "Back", "Vibration",
              "Language", "More games", "Yes", "OK", "Select", "No", "Off", "On", "Low", "Medium", "High",
              "Enable sound?", "Paused", "Resume", "Main menu", "Community", "Full game", "Change",
              "-", "-", "-", "-", "-", "-", "-", "-", "-", "-", "Loading" },
            { "Flippers: 4 and 6, both: 2. Fire: 5. Tilt the labyrinth with 2, 4, 6 and 8. "
              + "Clear a table by filling its bar with bonuses. Right soft key: pause.",
              "Haunted pinball. A MIDP game." },
            { "Hint", "Hint", "Hint", "Hint", "The last ball is lost.", "Hint", "Hint",
              "You fell through to the next room.", "Hint", "The bar is full: the exit is open!",
              "Loop!", "3 balls left", "2 balls left", "Last ball!", "All the ghosts are caught!" },
            { "The ghosts stand still.", "The ball passes through ghosts.", "-", "A faster ball.",
              "An extra ball.", "A capsule bonus.", "A second ball.", "A bigger ball.", "The bar fills up.",
              "Bonus points." },
            { "Freeze", "Ghost ball", "*", "Fast ball", "Extra ball", "*", "Multiball", "Big ball", "Bar bonus",
              "Points" },
            { "Tables: flippers with 4 and 6.", "Cannon: aim with 4 and 6, fire with 5.",
              "Labyrinth: tilt with 2, 4, 6 and 8." },
            {},
            { "The house is haunted.", "Ghosts fill every room.", "Only a pinball can stop them.",
              "Hit the ghosts with the ball.", "Fill the bar to clear a room.", "Find the way through.",
              "Good luck!" },
            { "Too many hits: 50 ghosts got away.", "Too slow: 20 ghosts got away.", "Free play is open.",
              "Play any room you like.", "Catch the ghosts of each room.", "You found a key!",
              "You found the last key!", "The house is free of ghosts.", "Well done!", "Game over" }
        },
        { // de
            { "Neues Spiel", "Weiter", "Optionen", "Hilfe", "Info", "Ende", "Ton", "Zurück", "Vibration",
              "Sprache", "Mehr Spiele", "Ja", "OK", "Wählen", "Nein", "Aus", "An", "Leise", "Mittel", "Laut",
              "Ton einschalten?", "Pause", "Weiter", "Hauptmenü", "Gemeinschaft", "Vollversion", "Ändern",
              "-", "-", "-", "-", "-", "-", "-", "-", "-", "-", "Laden" },
            { "Flipper: 4 und 6, beide: 2. Feuer: 5. Das Labyrinth kippt mit 2, 4, 6 und 8. "
              + "Fülle den Balken mit Boni. Rechte Taste: Pause.",
              "Geister-Flipper. Ein MIDP-Spiel." },
            { "Tipp", "Tipp", "Tipp", "Tipp", "Der letzte Ball ist verloren.", "Tipp", "Tipp",
              "Durchgefallen in den nächsten Raum.", "Tipp", "Der Balken ist voll: der Ausgang ist offen!",
              "Looping!", "Noch 3 Bälle", "Noch 2 Bälle", "Letzter Ball!", "Alle Geister gefangen!" },
            { "Die Geister stehen still.", "Der Ball fliegt durch Geister.", "-", "Ein schneller Ball.",
              "Ein Ball mehr.", "Ein Kapsel-Bonus.", "Ein zweiter Ball.", "Ein großer Ball.", "Der Balken füllt sich.",
              "Bonuspunkte." },
            { "Frost", "Geisterball", "*", "Schneller Ball", "Extra-Ball", "*", "Zwei Bälle", "Großer Ball",
              "Balken", "Punkte" },
            { "Tische: Flipper mit 4 und 6.", "Kanone: zielen mit 4 und 6, Feuer mit 5.",
              "Labyrinth: kippen mit 2, 4, 6 und 8." },
            {},
            { "Im Haus spukt es.", "Geister in jedem Raum.", "Nur eine Flipperkugel hilft.",
              "Triff die Geister mit dem Ball.", "Fülle den Balken.", "Finde den Weg.", "Viel Glück!" },
            { "Zu viele Treffer: 50 Geister entkommen.", "Zu langsam: 20 Geister entkommen.",
              "Freies Spiel ist offen.", "Spiele jeden Raum.", "Fange die Geister jedes Raums.",
              "Ein Schlüssel!", "Der letzte Schlüssel!", "Das Haus ist geisterfrei.", "Gut gemacht!",
              "Spiel vorbei" }
        }
    };

    /**
     * /l18n__xx (AppScreen.loadStrings, GameMenu.readStrings): short 0, ushort picture count, that many IMAGE
     * records, short 0, short group count, then a STRING ARRAY per group (AppScreen.messages[group]).
     */
    static void writeStrings(String name, final String[][] groups) throws IOException {
        file(name, new Body() {
            public void write(DataOutputStream d) throws IOException {
                // Short 0, then a picture count of 0 so no IMAGE records follow, then short 0.
                d.writeShort(0);
                d.writeShort(0);
                d.writeShort(0);
                // Groups are read by index, so STRINGS keeps empty groups and "-" fillers in both
                // languages. In group 0 the ten "-" hold indexes 27 to 36, so "Loading" stays at
                // 37. Group 6 is empty, so the seven intro lines keep index 7.
                d.writeShort(groups.length);
                for (int g = 0; g < groups.length; ++g) {
                    stringArray(d, groups[g]);
                }
            }
        });
    }

    // ---------------------------------------------------------------- /font

    static final String EXTRAS = "0123456789.,:;!?'\"-+/()%*&=<>_[]@#\u00e4\u00f6\u00fc\u00c4\u00d6\u00dc\u00df";
    static final int CELL_W = 12, CELL_H = 14, COLUMNS = 20;
    static final int[] FONT_COLOURS = { 0xffffff, 0xffff40, 0xffffff, 0xffff40, 0xffffff, 0xffa020 };

    /**
     * /font (FontRenderer.loadFont): short font count, an IMAGE record per font, UTF mapFrom, UTF mapTo,
     * short n + n bytes of accent marks, short 0, short 0, then per font: UTF extra characters, short property
     * count and (byte tag, value) properties: 0 boolean caps only, 1 short n + n bytes of cells (5 bytes each:
     * x, y, width, height, y offset), 2 byte spacing, 8 byte space width. Cells: A-Z, a-z, the extra characters,
     * then 10 accent cells, the last of which centres text vertically.
     */
    static void writeFont(String name) throws IOException {
        Font awtFont = new Font(Font.SANS_SERIF, Font.BOLD, 11);
        StringBuffer chars = new StringBuffer();
        for (char c = 'A'; c <= 'Z'; ++c) {
            chars.append(c);
        }
        for (char c = 'a'; c <= 'z'; ++c) {
            chars.append(c);
        }
        // The last seven EXTRAS characters get no cells; the mapFrom and mapTo strings below draw
        // them with the plain letters a, o, u, A, O, U and s.
        final String extras = EXTRAS.substring(0, EXTRAS.length() - 7);
        chars.append(extras);
        // 26 + 26 + 34 extras make 86 character cells, plus 10 accent cells, 96 in all.
        final int cellCount = chars.length() + 10;
        // Rounded up: 96 cells in 20 columns need 5 rows, a 240 x 70 sheet.
        final int rows = (cellCount + COLUMNS - 1) / COLUMNS;
        final byte[] cells = new byte[cellCount * 5];
        final BufferedImage[] sheets = new BufferedImage[FONT_COLOURS.length];
        for (int f = 0; f < sheets.length; ++f) {
            // There is one sheet per entry of FONT_COLOURS, all with the same layout.
            sheets[f] = image(COLUMNS * CELL_W, rows * CELL_H);
        }
        // The 1 x 1 image only supplies a Graphics for the font metrics.
        BufferedImage probe = image(1, 1);
        FontMetrics metrics = probe.createGraphics().getFontMetrics(awtFont);
        for (int i = 0; i < cellCount; ++i) {
            int x = (i % COLUMNS) * CELL_W;
            int y = (i / COLUMNS) * CELL_H;
            int width;
            int height = CELL_H;
            if (i < chars.length()) {
                char c = chars.charAt(i);
                // Width is capped at CELL_W, so the recorded size never runs into the next cell.
                width = Math.min(CELL_W, metrics.charWidth(c));
                for (int f = 0; f < sheets.length; ++f) {
                    Graphics2D g = painter(sheets[f]);
                    g.setFont(awtFont);
                    // The clip keeps the shadow and wide glyphs inside this cell.
                    g.setClip(x, y, CELL_W, CELL_H);
                    g.setColor(Color.BLACK);
                    // A black copy one pixel right and down goes first, then the colour on top,
                    // giving a drop shadow.
                    g.drawString(String.valueOf(c), x + 1, y + metrics.getAscent() + 1);
                    g.setColor(new Color(FONT_COLOURS[f]));
                    g.drawString(String.valueOf(c), x, y + metrics.getAscent());
                    g.dispose();
                }
            } else {
                // accent marks: a small dot; the last cell is one pixel high
                width = 3;
                height = i == cellCount - 1 ? 1 : 2;
                for (int f = 0; f < sheets.length; ++f) {
                    Graphics2D g = painter(sheets[f]);
                    g.setColor(new Color(FONT_COLOURS[f]));
                    // Nothing is drawn in the last cell; only its recorded size is used.
                    if (i != cellCount - 1) {
                        g.fillRect(x, y, width, height);
                    }
                    g.dispose();
                }
            }
            // Cell x reaches 228 and y reaches 56, each stored in one byte, so COLUMNS x CELL_W
            // and rows x CELL_H must stay within 256.
            cells[i * 5] = (byte) x;
            cells[i * 5 + 1] = (byte) y;
            cells[i * 5 + 2] = (byte) width;
            cells[i * 5 + 3] = (byte) height;
            cells[i * 5 + 4] = 0;
        }
        // The space width is written as one byte per font.
        final int space = metrics.charWidth(' ');
        file(name, new Body() {
            public void write(DataOutputStream d) throws IOException {
                d.writeShort(sheets.length);
                for (int f = 0; f < sheets.length; ++f) {
                    imageRecord(d, 1, sheets[f]);
                }
                // accented letters drawn as their plain letter with a dot above
                d.writeUTF("\u00e4\u00f6\u00fc\u00c4\u00d6\u00dc\u00df");
                d.writeUTF("aouAOUs");
                // One accent byte per mapped character: 3 for each of the six umlauts, 0 for the
                // last one.
                d.writeShort(7);
                d.write(new byte[] { 3, 3, 3, 3, 3, 3, 0 });
                d.writeShort(0);
                d.writeShort(0);
                for (int f = 0; f < sheets.length; ++f) {
                    d.writeUTF(extras);
                    // Four properties: caps only (false), the cells, spacing 1 and the space
                    // width. Every font shares the same cells, because the sheets differ only in
                    // colour.
                    d.writeShort(4);
                    d.writeByte(0);
                    d.writeBoolean(false);
                    d.writeByte(1);
                    // 96 cells x 5 give 480 bytes.
                    d.writeShort(cells.length);
                    d.write(cells);
                    d.writeByte(2);
                    d.writeByte(1);
                    d.writeByte(8);
                    d.writeByte(space);
                }
            }
        });
    }

    // ---------------------------------------------------------------- /l

    /** The pictures of AppScreen.images, by slot. */
    static BufferedImage picture(int slot) throws IOException {
        // Slots without a case return null and are written as no picture.
        switch (slot) {
            case 0: { // arrows: up over down
                BufferedImage image = image(12, 16);
                Graphics2D g = painter(image);
                g.setColor(Color.WHITE);
                g.fillPolygon(new int[] { 0, 6, 12 }, new int[] { 7, 1, 7 }, 3);
                g.fillPolygon(new int[] { 0, 6, 12 }, new int[] { 9, 15, 9 }, 3);
                g.dispose();
                return image;
            }
            case 1: // menu background
                return box(240, 320, 0x203050);
            case 5: // loading picture
                return box(64, 64, 0x6040a0);
            case 18: { // soft key icons: 6 cells of 16 x 16
                // Six 16-pixel cells side by side make it 96 wide.
                BufferedImage image = image(96, 16);
                Graphics2D g = painter(image);
                int[] colours = { 0x40c040, 0xc04040, 0x4080c0, 0xc0c040, 0xc040c0, 0x40c0c0 };
                for (int i = 0; i < 6; ++i) {
                    g.setColor(new Color(colours[i]));
                    g.fillOval(i * 16 + 2, 2, 12, 12);
                }
                g.dispose();
                return image;
            }
            case 20: { // a dot of the cannon room's aim trail (PlayLevel)
                BufferedImage image = image(6, 6);
                Graphics2D g = painter(image);
                g.setColor(Color.WHITE);
                g.fillOval(0, 0, 6, 6);
                g.dispose();
                return image;
            }
            case 24: { // dialog frame, 3 x 3 cells
                // At 24 x 24, each of the 3 x 3 cells is 8 x 8.
                BufferedImage image = box(24, 24, 0x102040);
                Graphics2D g = painter(image);
                g.setColor(new Color(0xa0c0ff));
                g.drawRect(1, 1, 21, 21);
                g.dispose();
                return image;
            }
            case 33: { // soft key arrow
                BufferedImage image = image(16, 16);
                Graphics2D g = painter(image);
                g.setColor(Color.WHITE);
                g.fillPolygon(new int[] { 12, 3, 12 }, new int[] { 2, 8, 14 }, 3);
                g.dispose();
                return image;
            }
            case 34:
            case 35:
                return box(32, 32, 0x40a080);
            default:
                // With SHEET_FIRST 2 and SHEETS 1, only slot 2 holds a sprite sheet.
                if (slot >= SHEET_FIRST && slot < SHEET_FIRST + SHEETS) {
                    return sheet(slot - SHEET_FIRST);
                }
                return null;
        }
    }

    /**
     * /l (AppScreen.step): ubyte picture count, an IMAGE record per slot of AppScreen.images (span 1), then
     * the music (MusicPlayer.load): short player count; per player byte type (2: loops), short n + n bytes of a
     * MIDI file, short count + that many music ids (LevelController.playRoomMusic: 0 menu and tables,
     * 1 labyrinths, 2 room 20 while locked, 3 room 10 while its lock runs), short 0.
     */
    static void writeImagesAndMusic() throws IOException {
        final BufferedImage[] pictures = new BufferedImage[36];
        for (int i = 0; i < pictures.length; ++i) {
            pictures[i] = picture(i);
            if (i >= SHEET_FIRST && i < SHEET_FIRST + SHEETS) {
                // a sprite sheet that a scene dropped is loaded again from /i<slot>
                write("/i" + i, png(pictures[i]));
            }
        }
        file("/l", new Body() {
            public void write(DataOutputStream d) throws IOException {
                // The slot count is one byte, so the array can hold at most 255 pictures.
                d.writeByte(pictures.length);
                for (int i = 0; i < pictures.length; ++i) {
                    imageRecord(d, 1, pictures[i]);
                }
                // Four tunes for music ids 0 to 3, each made of four MIDI note numbers, which must
                // stay within 0 to 127.
                int[][] tunes = { { 60, 64, 67, 72 }, { 62, 65, 69, 65 }, { 67, 71, 74, 71 }, { 57, 60, 64, 60 } };
                d.writeShort(tunes.length);
                for (int id = 0; id < tunes.length; ++id) {
                    byte[] midi = midi(tunes[id]);
                    // Type 2 loops; each player carries one music id, the tune's own index.
                    d.writeByte(2);
                    d.writeShort(midi.length);
                    d.write(midi);
                    d.writeShort(1);
                    d.writeByte(id);
                    d.writeShort(0);
                }
            }
        });
    }

    /** A standard MIDI file (format 0, one track) playing the notes one after another. */
    static byte[] midi(final int[] notes) throws IOException {
        // The track is built first, because its byte length comes before it in the file.
        final byte[] track = bytes(new Body() {
            public void write(DataOutputStream d) throws IOException {
                // Delta 0, then a program change on channel 0 to program 0.
                d.write(new byte[] { 0, (byte) 0xc0, 0 });
                for (int i = 0; i < notes.length; ++i) {
                    // Note on at delta 0 with velocity 0x60.
                    d.write(new byte[] { 0, (byte) 0x90, (byte) notes[i], 0x60 });
                    // The delta 0x81 0x40 is a variable-length 1 x 128 + 64 = 192 ticks, two
                    // quarter notes at 96 per quarter. Then comes note off with velocity 0.
                    d.write(new byte[] { (byte) 0x81, 0x40, (byte) 0x80, (byte) notes[i], 0 });
                }
                // The end-of-track meta event closes the track.
                d.write(new byte[] { 0, (byte) 0xff, 0x2f, 0 });
            }
        });
        return bytes(new Body() {
            public void write(DataOutputStream d) throws IOException {
                d.writeBytes("MThd");
                // Header length 6, format 0, one track, 96 ticks per quarter note.
                d.writeInt(6);
                d.writeShort(0);
                d.writeShort(1);
                d.writeShort(96);
                d.writeBytes("MTrk");
                d.writeInt(track.length);
                d.write(track);
            }
        });
    }

    // ---------------------------------------------------------------- /spr

    static final int SHEET_FIRST = 2, SHEETS = 1;

    /** Animations of every sprite type: animation a is drawn in colour a (pickups show their type). */
    static final int ANIMATIONS = 16;

    /** Sprite types by index (GameCore, LevelController and the rooms name them): width, height, colour. */
    static final int[][] TYPES = {
        { 0, 0, 0 },            // 0 empty
        { 14, 14, 0xe0c020 },   // 1 bonus and effect pictures (GameCore.defaultSheet)
        { 8, 8, 0xe0e0e0 },     // 2 ball
        { 12, 12, 0xffffff },   // 3 big ball
        { 14, 14, 0x40e0e0 },   // 4 item icon
        { 10, 10, 0xff4040 },   // 5 hint marker
        { 16, 16, 0x808080 },   // 6 wall
        { 36, 8, 0xd04040 },    // 7 flipper
        { 16, 16, 0xc0c0ff },   // 8 ghost
        { 64, 64, 0x8060c0 },   // 9 page picture
        { 20, 20, 0x40c040 },   // 10 exit
        { 20, 20, 0xc08040 },   // 11 door
        { 20, 20, 0xe0e040 },   // 12 goal
        { 10, 20, 0x4040c0 },   // 13 launcher
        { 12, 12, 0xff8000 },   // 14 hint arrow
        { 12, 12, 0x40ff40 },   // 15 pickup
        { 20, 12, 0x4080ff },   // 16 capsule
        { 16, 16, 0x606060 },   // 17 cannon
        { 12, 12, 0xff40ff },   // 18 switch
        { 16, 16, 0xff2020 },   // 19 hazard
        { 16, 16, 0xa07040 },   // 20 breakable wall
        { 20, 20, 0x8040ff },   // 21 warp zone
        { 16, 16, 0x20a0a0 },   // 22 bumper
        { 6, 6, 0xffffff },     // 23 aim trail dot
        { 40, 20, 0xff2020 },   // 24 labyrinth gate (LevelScreen hazard, 40 x 20 like its two lines)
        { 40, 20, 0xa07040 },   // 25 labyrinth breakable wall (40 x 20 like its two lines)
        { 34, 44, 0xd04040 },   // 26 table flipper of room 0 (animation 0 down, 1 up; TableRooms.draw)
        { 46, 44, 0xd04040 },   // 27 long table flipper (TableRooms.draw)
        { 50, 50, 0x8080a0 },   // 28 paddle of room 6 (a bumper of radius 20 that crosses the table)
        { 16, 16, 0x40a0ff },   // 29 labyrinth pusher (LevelScreen kind 10)
        { 12, 12, 0x605030 },   // 30 labyrinth lamp (LevelScreen kind 11; animation 0 out)
    };

    /**
     * There is one colour per animation: sheet indexes this with every a below ANIMATIONS, so it
     * needs 16 entries.
     */
    static final int[] ANIMATION_COLOURS = { 0xffffff, 0xff4040, 0x40ff40, 0x4040ff, 0xffff40, 0xff40ff,
        0x40ffff, 0xff8000, 0x80ff00, 0x0080ff, 0xff0080, 0x80ffff, 0xc0c0c0, 0x804000, 0x008040, 0x400080 };

    static int sheetWidth() {
        // The widest row is the 64-pixel page picture times 16 animations, which gives 1024.
        // Starting at 1 keeps the width above zero.
        int width = 1;
        for (int t = 0; t < TYPES.length; ++t) {
            width = Math.max(width, TYPES[t][0] * ANIMATIONS);
        }
        return width;
    }

    static int rowTop(int type) {
        // This is the sum of the heights of all earlier types, so rowTop(TYPES.length) is the full
        // sheet height, 586 pixels.
        int top = 0;
        for (int t = 0; t < type; ++t) {
            top += TYPES[t][1];
        }
        return top;
    }

    /** The sprite sheet: a row per type, a cell per animation, each a filled shape in its colours. */
    static BufferedImage sheet(int index) throws IOException {
        BufferedImage image = image(sheetWidth(), rowTop(TYPES.length));
        Graphics2D g = painter(image);
        // Type 0 is 0 x 0 and gets nothing drawn.
        for (int t = 1; t < TYPES.length; ++t) {
            int w = TYPES[t][0];
            int h = TYPES[t][1];
            for (int a = 0; a < ANIMATIONS; ++a) {
                int x = a * w;
                int y = rowTop(t);
                // When TableRooms.draw has painted the cell itself, the plain shape is skipped.
                if (TableRooms.draw(g, t, a, x, y)) {
                    continue;
                }
                g.setColor(new Color(TYPES[t][2]));
                // Round shapes for the ball, the big ball, the ghost, the bumper and the trail
                // dot; boxes for the rest.
                if (t == 2 || t == 3 || t == 8 || t == 22 || t == 23) {
                    g.fillOval(x, y, w, h);
                } else {
                    g.fillRect(x, y, w, h);
                }
                // Animation 0 is the plain shape; the others add a centre patch in their own
                // colour.
                if (a > 0) {
                    g.setColor(new Color(ANIMATION_COLOURS[a]));
                    g.fillRect(x + w / 4, y + h / 4, Math.max(1, w / 2), Math.max(1, h / 2));
                }
            }
        }
        g.dispose();
        return image;
    }

    /**
     * /spr (Sprite.allocFrames, loadSpriteData, allocSprites, read): short frame count; per frame byte sheet
     * (slot of AppScreen.images), short x, y, width, height in the sheet, short dx, dy where it is drawn from
     * the sprite's x, y; short type count; per type byte typeId (0 empty: nothing follows), short left, top,
     * width, height of the bounding box, byte animation count, per animation byte event, byte loop, byte step
     * count, per step short frame, byte ticks.
     */
    static void writeSprites() throws IOException {
        file("/spr", new Body() {
            public void write(DataOutputStream d) throws IOException {
                // One frame per type and animation, skipping type 0: 30 x 16 = 480 frames, in the
                // order that the index (t - 1) x 16 + a below relies on.
                d.writeShort((TYPES.length - 1) * ANIMATIONS);
                for (int t = 1; t < TYPES.length; ++t) {
                    int w = TYPES[t][0];
                    int h = TYPES[t][1];
                    for (int a = 0; a < ANIMATIONS; ++a) {
                        // Every frame lies on the sheet in slot SHEET_FIRST.
                        d.writeByte(SHEET_FIRST);
                        d.writeShort(a * w);
                        d.writeShort(rowTop(t));
                        d.writeShort(w);
                        d.writeShort(h);
                        // Offsets of minus half the size centre the frame on the sprite's x, y;
                        // the bounding box below uses the same numbers.
                        d.writeShort(-w / 2);
                        d.writeShort(-h / 2);
                    }
                }
                // All 31 types are listed, type 0 included, so a type's position in the list is
                // its index.
                d.writeShort(TYPES.length);
                for (int t = 0; t < TYPES.length; ++t) {
                    if (t == 0) {
                        // Type id 0 marks an empty type, and nothing else follows for it.
                        d.writeByte(0);
                        continue;
                    }
                    int w = TYPES[t][0];
                    int h = TYPES[t][1];
                    d.writeByte(1);
                    d.writeShort(-w / 2);
                    d.writeShort(-h / 2);
                    d.writeShort(w);
                    d.writeShort(h);
                    // the labyrinth's breakable wall has four: 0 whole to 3 broken (LevelScreen)
                    int animations = t == LabyrinthRooms.BREAKABLE_WALL ? 4 : ANIMATIONS;
                    d.writeByte(animations);
                    for (int a = 0; a < animations; ++a) {
                        // Each animation has event 0, loop 1 and one step that shows this type's
                        // frame for animation a for 1 tick. The breakable wall's four animations
                        // use the frames of animations 0 to 3 of its row.
                        d.writeByte(0);
                        d.writeByte(1);
                        d.writeByte(1);
                        // This must match the frame order written above.
                        d.writeShort((t - 1) * ANIMATIONS + a);
                        d.writeByte(1);
                    }
                }
            }
        });
    }
}
