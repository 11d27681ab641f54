/**
 * Draws and measures bitmap text using glyph sheets that loadFont reads into static arrays indexed
 * by font slot. switchLocale sets the letter code ranges and the font path for the current
 * language, and loadFont calls it before reading, because row numbers depend on those ranges.
 * drawText and measureChar map each character to a row of glyphRegions, five bytes per row: source
 * x, source y, width, height and y offset. The rows hold capitals first, then small letters, then
 * the extra characters listed in glyphChars, and the last rows hold marks drawn over letters. All
 * state is shared, so a new load replaces it for every caller.
 */
public final class FontRenderer {
    private static int fontCount;
    private static OffscreenImage[] glyphImages;
    private static byte[] glyphSpans;
    private static int upperStart;
    private static int upperEnd;
    private static int lowerStart;
    private static int lowerEnd;
    /**
     * upperCount and lowerCount hold end minus start, one less than the number of letters, so for
     * A–Z upperCount is 25 and small letters begin at row 26.
     */
    private static int upperCount;
    private static int lowerCount;
    /**
     * letterCount + 2 is the first extra-character row in a mixed-case font: 52 for A–Z/a–z.
     */
    private static int letterCount;
    /**
     * mapFrom and mapTo are parallel: a character at index m of mapFrom is drawn as mapTo's
     * character at m, and mapMarks[m] picks the mark drawn over it.
     */
    private static String mapFrom;
    private static String mapTo;
    private static byte[] mapMarks;
    private static String[] glyphChars;
    private static byte[] glyphGaps;
    private static byte[] lineHeights;
    private static byte[] glyphXShifts;
    private static byte[] glyphLowerShifts;
    private static byte[] glyphYShifts;
    private static byte[][] glyphRegions;
    private static boolean[] capsOnly;
    private static boolean[] glyphSticky;
    private static byte[] spaceWidths;
    private static byte[] glyphSpacings;
    /**
     * Sheet chosen by the latest '#' escape in drawText; reset to the font argument at the start
     * of each call.
     */
    private static int currentSheet;
    public static String fontPath;

    /**
     * Reused by drawText so each call avoids an allocation; replaced by a larger array when the
     * text is longer.
     */
    private static char[] charBuffer;

    static {
        upperStart = 65;
        upperEnd = 90;
        lowerStart = 97;
        lowerEnd = 122;
        upperCount = upperEnd - upperStart;
        lowerCount = lowerEnd - lowerStart;
        letterCount = upperCount + lowerCount;
        charBuffer = new char[64];
    }

    /**
     * Reads the language from AppScreen.langs[langIndex]. "el" and "ru" get their own ranges and
     * paths, and any other or missing language gets A–Z/a–z and "/font". Returns true when the
     * path differs from the previous one, which is always the case on the first call since
     * fontPath starts null; in that case every glyphImages entry is cleared.
     */
    public static boolean switchLocale() {
        String locale;
        String path;

        locale = AppScreen.langs == null || AppScreen.langIndex < 0 ? "" : AppScreen.langs[AppScreen.langIndex].toLowerCase();
        if (locale.equals("el")) {
            path = "/font__el";
            upperStart = 913;
            upperEnd = 937;
            lowerStart = 945;
            lowerEnd = 969;
        } else if (locale.equals("ru")) {
            path = "/font__ru";
            upperStart = 1040;
            upperEnd = 1071;
            lowerStart = 1072;
            lowerEnd = 1103;
        } else {
            path = "/font";
            upperStart = 65;
            upperEnd = 90;
            lowerStart = 97;
            lowerEnd = 122;
        }
        // Recomputed here because every glyph row number in drawText and measureChar is derived
        // from these counts.
        upperCount = upperEnd - upperStart;
        lowerCount = lowerEnd - lowerStart;
        letterCount = upperCount + lowerCount;
        boolean changed = !path.equals(fontPath);
        if (changed && glyphImages != null && glyphImages.length > 0) {
            for (int i = glyphImages.length - 1; i > -1; i--) {
                glyphImages[i] = null;
            }
        }
        fontPath = path;
        return changed;
    }

    /**
     * Stream order: slot count, images, the character map (from, to, mark bytes), two ignored
     * shorts, then one character string and one tagged property list per image group.
     */
    public static void loadFont(DataReader reader) {
        switchLocale();
        int propertyCount;
        int i;
        fontCount = reader.readShort();
        glyphImages = new OffscreenImage[fontCount];
        glyphSpans = new byte[fontCount];
        // After readImage fills slot i, glyphSpans[i] gives how many consecutive slots share that
        // image, and the loop jumps past all of them.
        for (i = 0; i < fontCount; i += glyphSpans[i]) {
            FrameRenderer.readImage(reader, glyphImages, glyphSpans, i, -1);
        }
        mapFrom = reader.readUTF();
        mapTo = reader.readUTF();
        mapMarks = new byte[reader.readShort()];
        if (mapMarks.length > 0) {
            reader.readFully(mapMarks);
        }
        reader.readShort();
        glyphChars = new String[fontCount];
        lineHeights = new byte[fontCount];
        glyphGaps = new byte[fontCount];
        glyphXShifts = new byte[fontCount];
        glyphLowerShifts = new byte[fontCount];
        glyphYShifts = new byte[fontCount];
        capsOnly = new boolean[fontCount];
        glyphSticky = new boolean[fontCount];
        glyphRegions = new byte[fontCount][];
        glyphSpacings = new byte[fontCount];
        spaceWidths = new byte[fontCount];
        reader.readShort();
        int j = 0;
        int span;
        // Properties are read once per group, at its first slot, then copied to the group's other
        // slots.
        while (j < fontCount) {
            span = glyphSpans[j];
            glyphChars[j] = reader.readUTF();
            capsOnly[j] = false;
            glyphRegions[j] = null;
            glyphSpacings[j] = 0;
            // Each property is a tag byte and its value, applied in stream order, so a tag 4 after
            // tag 1 overrides the derived line height and a tag 1 after tag 4 replaces it.
            for (propertyCount = reader.readShort(); --propertyCount >= 0; ) {
                switch (reader.readByte()) {
                    case 8: {
                        spaceWidths[j] = reader.readByte();
                        break;
                    }
                    case 2: {
                        glyphSpacings[j] = reader.readByte();
                        break;
                    }
                    case 1: {
                        i = reader.readShort();
                        glyphRegions[j] = new byte[i];
                        if (i > 0) {
                            reader.readFully(glyphRegions[j]);
                        }
                        // Line height comes from row 0: its height plus its y offset, e.g. 9 and 2
                        // give 11.
                        lineHeights[j] = (byte)(glyphRegions[j][3] + glyphRegions[j][4]);
                        break;
                    }
                    case 4: {
                        lineHeights[j] = reader.readByte();
                        break;
                    }
                    case 7: {
                        glyphSticky[j] = reader.readByte() != 0;
                        break;
                    }
                    case 0: {
                        capsOnly[j] = reader.readBoolean();
                        break;
                    }
                    case 5: {
                        glyphXShifts[j] = reader.readByte();
                        break;
                    }
                    case 6: {
                        glyphLowerShifts[j] = reader.readByte();
                        break;
                    }
                    case 3: {
                        glyphYShifts[j] = reader.readByte();
                        break;
                    }
                }
            }
            // Without a positive explicit space width, the width of row 0 is used.
            if (spaceWidths[j] <= 0 && glyphRegions != null && glyphRegions[j] != null) {
                spaceWidths[j] = glyphRegions[j][2];
            }
            // fonts sharing one image span several slots and copy the settings
            for (int k = span; k > 1; --k) {
                // For span 3, slots j+1 and j+2 take slot j's values, then the outer ++j moves
                // past the group.
                ++j;
                glyphChars[j] = glyphChars[j - 1];
                lineHeights[j] = lineHeights[j - 1];
                glyphGaps[j] = glyphGaps[j - 1];
                capsOnly[j] = capsOnly[j - 1];
                glyphRegions[j] = glyphRegions[j - 1];
                glyphSpacings[j] = glyphSpacings[j - 1];
                spaceWidths[j] = spaceWidths[j - 1];
                glyphXShifts[j] = glyphXShifts[j - 1];
                glyphLowerShifts[j] = glyphLowerShifts[j - 1];
                glyphYShifts[j] = glyphYShifts[j - 1];
                glyphSticky[j] = glyphSticky[j - 1];
            }
            ++j;
        }
    }

    /**
     * Draws each character's glyph region on Platform.getCanvas(), advancing x by glyph width plus
     * the font's spacing.
     */
    public static void drawText(int font, String text, int x, int y, int anchor) {
        int total = text.length();
        if (charBuffer.length < total) {
            charBuffer = new char[total];
        }
        text.getChars(0, total, charBuffer, 0);
        char[] chars = charBuffer;
        Painter painter = Platform.getCanvas();
        if (glyphRegions == null || font >= glyphRegions.length) {
            return;
        }
        OffscreenImage glyphImage = glyphImages[font];
        byte xOffset = glyphXShifts[font];
        byte lowerOffset = glyphLowerShifts[font];
        byte yOffset = glyphYShifts[font];
        boolean upperOnly = capsOnly[font];
        int glyphRows = glyphRegions[font].length / 5;
        // Bit 8 moves the start left by the full measured width and bit 1 by half of it.
        // measureChars keeps the spacing after the last glyph, so a width of 12 plus spacing 1
        // centres at x - 6.
        if ((anchor & 8) != 0) {
            x -= measureChars(font, chars, 0, total);
        } else if ((anchor & 1) != 0) {
            x -= measureChars(font, chars, 0, total) >> 1;
        }
        // Bit 32 lifts text by the line height. Bits 2 and 16 add the height of the last region
        // row plus the y shift, and bit 2 also subtracts half the line height.
        if ((anchor & 32) != 0) {
            y -= lineHeights[font];
        } else if ((anchor & 2) != 0) {
            y = y - (lineHeights[font] >> 1) + (glyphRegions[font][(glyphRows - 10 + 9) * 5 + 3] + yOffset);
        } else if ((anchor & 16) != 0) {
            y += glyphRegions[font][(glyphRows - 10 + 9) * 5 + 3] + yOffset;
        }
        byte spaceWidth = spaceWidths[font];
        int glyphIndex = 0;
        byte spacing = glyphSpacings[font];
        // A caps-only font has capital rows only, so its extras start at lowerCount + 1, which is
        // 26 for A–Z.
        int extraStart = letterCount + 2;
        if (upperOnly) {
            extraStart = lowerCount + 1;
        }
        currentSheet = font;
        for (int i = 0; i < total; i++) {
            char ch = chars[i];
            if (ch == '#') {
                // '#' followed by a digit switches the glyph image
                i++;
                // The character after '#' counts from '0', so "#1" switches to glyphImages[1].
                // Region rows and metrics still come from the font argument.
                currentSheet = (byte) chars[i] - 48;
                glyphImage = glyphImages[currentSheet];
                continue;
            }
            // Caps-only fonts draw every letter in the locale's ranges as a capital. In Greek and
            // Cyrillic locales ASCII a–z is also uppercased, because toUpper's offset there is
            // -32, as in ASCII: 'b' 98 becomes 'B' 66.
            if (upperOnly && (ch >= upperStart && ch <= upperEnd || ch >= lowerStart && ch <= lowerEnd || lowerStart != 97 && ch >= 'a' && ch <= 'z')) {
                ch = toUpper(ch);
            } else if (lowerStart != 97 && ch >= 'a' && ch <= 'z') {
                ch = toUpper(ch);
            }
            byte mark = 0;
            boolean isUpper = ch >= upperStart && ch <= upperEnd;
            boolean isLower = false;
            if (!isUpper && !upperOnly) {
                isLower = ch >= lowerStart && ch <= lowerEnd;
            }
            // A character outside both letter ranges is looked up in mapFrom. A hit replaces it
            // and takes its mark, then the letter test is repeated on the result.
            if (!isUpper && !isLower) {
                int mapLength = mapFrom.length();
                int m = 0;
                while (m < mapLength) {
                    if (mapFrom.charAt(m) != ch) {
                        ++m;
                        continue;
                    }
                    ch = mapTo.charAt(m);
                    mark = mapMarks[m];
                    if (upperOnly) {
                        ch = toUpper(ch);
                    }
                    break;
                }
                isUpper = ch >= upperStart && ch <= upperEnd;
                isLower = false;
                if (!isUpper && !upperOnly) {
                    isLower = ch >= lowerStart && ch <= lowerEnd;
                }
            }
            if (isUpper) {
                glyphIndex = ch - upperStart;
            } else if (!isLower) {
                // Spaces and no-break spaces only advance x by the space width plus spacing.
                if (ch == ' ' || ch == '\u00a0') {
                    x += spaceWidth + spacing;
                    continue;
                }
                int charsLength = glyphChars[font].length();
                char alternate = ch;
                glyphIndex = 0;
                // In caps-only fonts, four fixed codes also match a paired code in glyphChars.
                if (upperOnly) {
                    if (ch == 231) {
                        alternate = 199;
                    } else if (ch == 261) {
                        alternate = 260;
                    } else if (ch == 281) {
                        alternate = 280;
                    } else if (ch == 322) {
                        alternate = 321;
                    }
                }
                // A character missing from glyphChars keeps row 0 and draws as the first capital.
                for (int k = 0; k < charsLength; k++) {
                    char glyphChar = glyphChars[font].charAt(k);
                    if (glyphChar == ch || upperOnly && glyphChar == alternate) {
                        glyphIndex = k + extraStart;
                        break;
                    }
                }
            } else {
                // Small letters follow the capitals: for Latin, 'c' is 99 - 97 + 25 + 1 = 28.
                glyphIndex = ch - lowerStart + upperCount + 1;
                // A plain 'i' or 'j' gets mark 10, which selects the last region row as its dot.
                if (ch == 'i' && mark == 0) {
                    mark = 10;
                }
                if (ch == 'j' && mark == 0) {
                    mark = 10;
                }
            }
            int offset = glyphIndex * 5;
            // Source coordinates are masked to 0–255, while width, height and y offset stay
            // signed. Anchor 20 is MIDP TOP|LEFT.
            int srcX = glyphRegions[font][offset++] & 255;
            int srcY = glyphRegions[font][offset++] & 255;
            byte width = glyphRegions[font][offset++];
            byte height = glyphRegions[font][offset++];
            byte glyphY = glyphRegions[font][offset];
            painter.drawRegion(glyphImage, srcX, srcY, width, height, 0, x, y + glyphY, 20);
            // accent or dot drawn above the glyph
            if (mark > 0 && (mark != 10 || ch != 'i' || font != 0 && font != 1)) {
                int markX = width >> 1;
                byte baseY = glyphY;
                // Mark 2 centres on the right edge: with width 8, markX is 4 + 4 = 8.
                if (mark == 2) {
                    markX += width >> 1;
                }
                // Codes above 1 drop by one before the row is chosen, so marks 1 and 2 both use
                // row glyphRows - 9, and mark 10 uses glyphRows - 1.
                if (mark > 1) {
                    --mark;
                }
                int markOffset = (glyphRows - 10 + mark) * 5;
                int markSrcX = glyphRegions[font][markOffset++] & 255;
                int markSrcY = glyphRegions[font][markOffset++] & 255;
                byte markWidth = glyphRegions[font][markOffset++];
                byte markHeight = glyphRegions[font][markOffset];
                int markDx = markX + xOffset;
                // After lowering, mark 1 (originally 1 or 2) shifts right by half the mark width,
                // and mark 2 (originally 3) shifts left by the same amount.
                if (mark == 1) {
                    markDx += markWidth >> 1;
                } else if (mark == 2) {
                    markDx -= markWidth >> 1;
                }
                int markDy;
                // The mark's bottom sits at the glyph's y offset plus the small-letter or capital
                // shift. Anchor 17 centres the mark at x + markDx.
                if (isLower) {
                    markDy = baseY + lowerOffset;
                } else {
                    markDy = baseY + yOffset;
                }
                painter.drawRegion(glyphImage, markSrcX, markSrcY, markWidth, markHeight, 0, x + markDx, y + markDy - markHeight, 17);
            }
            x += width + spacing;
        }
    }

    /**
     * Returns -1 if no font is loaded; otherwise a '#' and the character after it add nothing. One
     * trailing spacing is removed: widths 5 and 6 with spacing 1 give 6 + 7 - 1 = 12. Empty text
     * gives minus the spacing.
     */
    public static int measureText(int font, String text) {
        if (glyphRegions == null || font >= glyphRegions.length) {
            return -1;
        }
        int x = 0;
        int j = text.length();
        int i = 0;
        while (i < j) {
            char ch = text.charAt(i);
            if (ch == '#') {
                ++i;
            } else {
                x += measureChar(font, ch);
            }
            ++i;
        }
        return x - glyphSpacings[font];
    }

    /**
     * Same sum as measureText, but keeps the trailing spacing and counts length characters from
     * index 0.
     */
    private static int measureChars(int font, char[] chars, int start, int length) {
        int x = 0;
        int i = 0;
        while (i < length) {
            char ch = chars[i];
            if (ch == '#') {
                ++i;
            } else {
                x += measureChar(font, ch);
            }
            ++i;
        }
        return x;
    }

    /**
     * Returns the advance of one character, or -1 if no font is loaded. Unlike drawText, it
     * applies mapFrom before caps conversion, reads no mark, tries no paired codes, and does not
     * uppercase ASCII letters in mixed-case fonts.
     */
    public static int measureChar(int font, char ch) {
        if (glyphRegions == null || font >= glyphRegions.length) {
            return -1;
        }
        boolean upperOnly = capsOnly[font];
        int id = 0;
        boolean isUpper = ch >= upperStart && ch <= upperEnd;
        boolean isLower = false;
        if (!isUpper && !upperOnly) {
            isLower = ch >= lowerStart && ch <= lowerEnd;
        }
        if (!isUpper && !isLower) {
            int mapLength = mapFrom.length();
            int i = 0;
            while (i < mapLength) {
                if (mapFrom.charAt(i) == ch) {
                    ch = mapTo.charAt(i);
                    break;
                }
                ++i;
            }
        }
        if (upperOnly && (ch >= upperStart && ch <= upperEnd || ch >= lowerStart && ch <= lowerEnd || lowerStart != 97 && ch >= 'a' && ch <= 'z')) {
            ch = toUpper(ch);
        }
        if (ch >= upperStart && ch <= upperEnd) {
            id = ch - upperStart;
        } else if (ch >= lowerStart && ch <= lowerEnd) {
            id = ch - lowerStart + upperCount + 1;
            // In a caps-only font a small letter measures as its capital: Latin 'c' gives 28 - 26
            // = 2, the row of 'C'.
            if (upperOnly) {
                id -= upperCount + 1;
            }
        } else if (ch == ' ' || ch == '\u00a0') {
            return spaceWidths[font] + glyphSpacings[font];
        } else {
            int i = 0;
            int charsLength = glyphChars[font].length();
            while (i < charsLength) {
                if (glyphChars[font].charAt(i) == ch) {
                    // The caps-only start equals i + upperCount + 1. This matches drawText's
                    // lowerCount + 1 for each of the three range sets, since their two counts are
                    // equal.
                    id = upperOnly ? i + letterCount - lowerCount + 1 : i + letterCount + 2;
                    break;
                }
                ++i;
            }
        }
        // A character found nowhere keeps id 0, the first capital's width.
        return glyphRegions[font][id * 5 + 2] + glyphSpacings[font];
    }

    /**
     * Shifts by the distance between the range starts, so with A–Z/a–z, 'q' becomes 'Q'. Capitals
     * pass through, and code 962 maps to 931 as a special case.
     */
    private static char toUpper(char c) {
        if (c >= upperStart && c <= upperEnd) {
            return c;
        }
        if (c == 962) {
            return 931;
        }
        return (char)(c + upperStart - lowerStart);
    }

    /**
     * Returns 0 before loading or for an index outside the loaded fonts.
     */
    public static int getLineHeight(int font) {
        if (lineHeights == null || font < 0 || font >= lineHeights.length) {
            return 0;
        }
        return lineHeights[font];
    }
}
