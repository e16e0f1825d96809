/*
 * Renders text and numbers with a bitmap font and loads the per-language UI strings. init creates
 * the singleton, whose constructor loads the glyph strip images, the character list and the
 * per-glyph widths into static tables. loadLanguage then fills strings and the cached labelWidths
 * from one column of a semicolon-separated file. Every draw call maps a char through charToIndex
 * and charIndex to a glyph number, then copies that glyph's slice of the strip using charOffsets
 * and charWidths. All state is static, so init must run before any measure or draw call, and reset
 * clears it again.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {
    /**
     * Set by init; loadLanguage reaches getResourceAsStream through it, so it must exist before
     * the language file is read.
     */
    private static TextRenderer instance;
    private static int[] titleColor = {220, 250, 150};
    private static int[] redColor = {150, 0, 0};
    private static int[] greenColor = {0, 150, 0};
    /**
     * One label per data line of the language file, indexed 0..158.
     */
    public static String[] strings;
    /**
     * Decoded language file and a read cursor into it; both are used only while loadLanguage runs.
     */
    private static String langText = null;
    private static int langPos = 0;
    /**
     * Pixel width of each glyph, in the same order as the characters file; stored as signed bytes.
     */
    private static byte[] charWidths;
    private static int fontHeight;
    /**
     * Maps a charToIndex value (0..255) to a glyph number, or to -1 when the font has no such
     * character.
     */
    private static int[] charIndex;
    private static final char zeroChar = "0".charAt(0);
    private static final char spaceChar = " ".charAt(0);
    private static final char oneChar = "1".charAt(0);
    private static final char twoChar = "2".charAt(0);
    private static final char threeChar = "3".charAt(0);
    private static final char fourChar = "4".charAt(0);
    private static final char fiveChar = "5".charAt(0);
    private static final char sixChar = "6".charAt(0);
    private static final char sevenChar = "7".charAt(0);
    private static final char eightChar = "8".charAt(0);
    private static final char nineChar = "9".charAt(0);
    private static final char[] digitChars = new char[]{zeroChar, oneChar, twoChar, threeChar, fourChar, fiveChar, sixChar, sevenChar, eightChar, nineChar};
    private static final char dollarChar = "$".charAt(0);
    private static final char openParenChar = "(".charAt(0);
    private static final char closeParenChar = ")".charAt(0);
    /**
     * Pixel width of each entry in strings, cached so that labelWidth does not re-measure.
     */
    private static int[] labelWidths;
    /**
     * When params[7] is nonzero, fontImage is the only strip and fontImageAlt stays null; that
     * null also switches spaces and backgrounds to filled rectangles.
     */
    private static Image fontImage;
    private static Image fontImageAlt;
    private static int[] charOffsets;
    /**
     * Negative spacing makes neighbouring glyphs overlap by 2 pixels; measurements leave it off
     * after the last glyph.
     */
    public static int charSpacing = -2;
    public static int lineSpacing = -1;
    public static int spaceWidth = 5;
    /**
     * Eight place values, so values from 0 to 99999999 are printed digit by digit.
     */
    private static int[] placeValues = new int[]{10000000, 1000000, 100000, 10000, 1000, 100, 10, 1};

    private TextRenderer(String activeImagePath, String imagePath, String charsPath, String widthsPath) {
        try {
            // The first path always goes into fontImage; the second is loaded into fontImageAlt
            // only when params[7] is 0.
            if (GameScreen.params[7] == 0) {
                fontImage = Image.createImage(activeImagePath);
                fontImageAlt = Image.createImage(imagePath);
            } else {
                fontImage = Image.createImage(activeImagePath);
                fontImageAlt = null;
            }
        } catch (Exception e) {
            // On a failed image load the remaining tables stay unset, and later measuring or
            // drawing depends on them.
            return;
        }

        String chars;
        try {
            InputStream resourceStream = this.getClass().getResourceAsStream(charsPath);
            // skip the UTF-8 byte order mark
            resourceStream.read();
            resourceStream.read();
            resourceStream.read();
            // Reads until read returns 0 or -1, so the whole character list is decoded at once.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[128];

            int count;
            while ((count = resourceStream.read(chunk)) > 0) {
                buffer.write(chunk, 0, count);
            }

            chars = new String(buffer.toByteArray(), "UTF-8");
            resourceStream.close();
        } catch (Exception e) {
            return;
        }

        int charsLength = chars.length();
        // One width byte per character, in the same order as the characters.
        charWidths = new byte[charsLength];
        (new StringBuffer()).append("Font loaded, chars used == ").append(charsLength).append(".").toString();

        try {
            InputStream widthStream = this.getClass().getResourceAsStream(widthsPath);
            widthStream.read(charWidths);
            widthStream.close();
        } catch (Exception e) {
            (new StringBuffer()).append("read widths ").append(e).toString();
            return;
        }

        // 256 slots cover ASCII and Latin-1 in 0..255, with Cyrillic from U+0401 folded into
        // 128..255 by charToIndex.
        charIndex = new int[256];

        int i;
        for (i = 0; i < charIndex.length; ++i) {
            charIndex[i] = -1;
        }

        for (i = 0; i < charsLength; ++i) {
            char c = chars.charAt(i);
            int idx;
            // The first occurrence of a character wins, and characters mapping above 255 are
            // skipped; for example 'A' (65) lands in slot 65, while U+0410 becomes 1040-1025+128 =
            // 143.
            if ((idx = charToIndex(c)) <= 255 && charIndex[idx] == -1) {
                charIndex[idx] = i;
            }
        }

        // Every glyph is a full-height slice of a single-row strip.
        fontHeight = fontImage.getHeight();
        // Example: widths 4, 6, 5 give offsets 0, 4, 10.
        charOffsets = new int[charWidths.length];
        charOffsets[0] = 0;

        // x offset of each glyph in the font strip
        for (i = 1; i < charWidths.length; ++i) {
            charOffsets[i] = charOffsets[i - 1] + charWidths[i - 1];
        }

    }

    /**
     * Restores the spacing defaults as well; init must be called again before anything is drawn.
     */
    public static void reset() {
        instance = null;
        strings = null;
        labelWidths = null;
        langText = null;
        langPos = 0;
        charWidths = null;
        fontHeight = 0;
        charIndex = null;
        fontImage = null;
        fontImageAlt = null;
        charOffsets = null;
        charSpacing = -2;
        lineSpacing = -1;
        spaceWidth = 5;
    }

    public static void init() {
        // A value of -1 means no language has been chosen yet, so one is picked from the device
        // locale and stored.
        if (GameScreen.params[13] == -1) {
            GameScreen.params[13] = getLocaleIndex();
        }

        instance = new TextRenderer("/font_active.png", "/font.png", "/font.txt", "/font.cfg");
        langPos = 0;
        // 159 matches the loop bound in loadLanguage; every label index must stay below it.
        strings = new String[159];
        labelWidths = new int[159];
        loadLanguage("/lang.csv", GameScreen.params[13]);
    }

    public static int getFontHeight() {
        return fontHeight;
    }

    // maps Cyrillic characters into the upper half of the 256-entry table
    private static int charToIndex(char c) {
        // Example: U+0401 maps to 128 and U+0480 to 255; characters from 256 to 1024 keep their
        // own value, which lies above 255, so callers reject them.
        return c >= 1025 ? c - 1025 + 128 : c;
    }

    private static int getLocaleIndex() {
        String locale = System.getProperty("microedition.locale");
        // Locales starting with "ru" select column 1; everything else selects column 0.
        if (locale != null && locale.startsWith("ru")) {
            return 1;
        }

        return 0;
    }

    private static int getGlyphIndex(char c) {
        int idx;
        if ((idx = charToIndex(c)) >= 0 && idx <= 255) {
            return charIndex[idx];
        }
        return -1;
    }

    /**
     * Reads the whole file into langText, then parses 160 lines in order: the header first, then
     * labels 0..158, each taken from column lang.
     */
    private static void loadLanguage(String path, int lang) {
        InputStream input = null;

        try {
            input = instance.getClass().getResourceAsStream(path);
            // skip the UTF-8 byte order mark
            input.read();
            input.read();
            input.read();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];

            int count;
            do {
                // Reading stops at the end of the stream.
                if ((count = input.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } while (count >= 0);

            langText = new String(out.toByteArray(), "UTF-8");

            // the first line is a header and is skipped
            for (int lineIndex = -1; lineIndex < 159; ++lineIndex) {
                if (lineIndex >= 0) {
                    strings[lineIndex] = readLangEntry(lang);
                    // This must come after the assignment above, because measureLabel reads
                    // strings[lineIndex].
                    labelWidths[lineIndex] = measureLabel(lineIndex);
                } else {
                    readLangEntry(lang);
                }
            }

            langText = null;
            input.close();
        } catch (Exception e) {
            // If the resource is missing, input is null; the close fails and that failure is
            // caught here.
            try {
                input.close();
            } catch (Exception closeError) {
            }
            (new StringBuffer()).append("failed to load lang file ").append(path).append(", ").append(e).toString();
        }

        System.gc();
    }

    // reads the next line and returns the quoted field for the given language column
    private static String readLangEntry(int lang) {
        String separator = ";";
        String newline = "\n";
        // Takes the text from langPos up to, but not including, the next "\n".
        String block = langText.substring(langPos, langText.indexOf(newline, langPos) - newline.length() + 1);
        // Cutting after the last quote drops anything that follows it on the line, such as a
        // carriage return; the next step re-adds the closing quote and separator, so every field
        // ends with "';".
        block = block.substring(0, block.lastIndexOf("'".charAt(0)));
        block = (new StringBuffer()).append(block).append("'").append(separator).toString();
        // Moves the cursor past the newline so the next call reads the following line.
        langPos = langText.indexOf(newline, langPos) + newline.length();
        int start = 0;

        int end;
        // Each pass jumps past the next ";'", so column 0 of the line is always skipped. Example,
        // lang 1 on 'key';'Hello';'Privet': pass 0 sets start to 7 ('H'), pass 1 sets start to 15,
        // and the "';" search returns Privet.
        for (int k = 0; k <= lang; ++k) {
            end = block.indexOf((new StringBuffer()).append(separator).append("'").toString(), start);
            start = end + (separator.length() + 1);
        }

        end = block.indexOf((new StringBuffer()).append("'").append(separator).toString(), start);
        return block.substring(start, end);
    }

    private static String replaceAll(String text, String target, String replacement) {
        int pos = text.indexOf(target, 0);
        int targetLength = target.length();

        // Rescans from the beginning after each replacement until the target no longer occurs.
        for (; pos >= 0; pos = text.indexOf(target, 0)) {
            text = (new StringBuffer()).append(text.substring(0, pos)).append(replacement).append(text.substring(pos + targetLength)).toString();
        }

        return text;
    }

    /**
     * Spaces add spaceWidth with no spacing; each glyph adds its width plus charSpacing, except
     * the final character; characters the font lacks add nothing. Example: "AB" with widths 6 and
     * 5 gives 6-2+5 = 9.
     */
    private static int measureLabel(int index) {
        int width = 0;
        int length = strings[index].length();

        for (int k = 0; k < length; ++k) {
            char ch;
            if ((ch = strings[index].charAt(k)) == spaceChar) {
                width += spaceWidth;
            } else {
                int glyph;
                if ((glyph = getGlyphIndex(ch)) != -1) {
                    if (k == strings[index].length() - 1) {
                        width += charWidths[glyph];
                    } else {
                        width += charWidths[glyph] + charSpacing;
                    }
                }
            }
        }

        return width;
    }

    public static int labelWidth(int index) {
        return sumWidths(index, -1, -1, -1);
    }

    /**
     * Adds up to three more cached label widths; a negative index means that slot is unused.
     */
    private static int sumWidths(int index, int extra1, int extra2, int extra3) {
        int total = labelWidths[index];
        if (extra1 >= 0) {
            total += labelWidths[extra1];
        }
        if (extra2 >= 0) {
            total += labelWidths[extra2];
        }
        if (extra3 >= 0) {
            total += labelWidths[extra3];
        }
        return total;
    }

    /**
     * Same rule as measureLabel over the range [start, end): charSpacing is left off only when the
     * glyph is at end-1.
     */
    public static int measureText(String text, int start, int end) {
        int width = 0;

        for (int k = start; k < end; ++k) {
            char ch;
            if ((ch = text.charAt(k)) == spaceChar) {
                width += spaceWidth;
            } else {
                int glyph;
                if ((glyph = getGlyphIndex(ch)) != -1) {
                    if (k == end - 1) {
                        width += charWidths[glyph];
                    } else {
                        width += charWidths[glyph] + charSpacing;
                    }
                }
            }
        }

        return width;
    }

    public static int getWrappedLabelHeight(int index, int width) {
        return index < 0 ? 0 : getWrappedHeight(strings[index], width);
    }

    /**
     * An estimate rather than a real wrap: the total width divided by the wrap width, plus one
     * line. Example: 250 px of text, width 100 and fontHeight 12 give 3 lines of 11 px, so 33.
     */
    public static int getWrappedHeight(String text, int width) {
        if (text == null) {
            return 0;
        }

        if (width > GameScreen.screenWidth) {
            width = GameScreen.screenWidth;
        }

        int lineCount = measureText(text, 0, text.length()) / width + 1;
        return lineCount * (lineSpacing + fontHeight);
    }

    /**
     * Format 1 prefixes "$" and format 2 wraps the number in parentheses; returns the total pixel
     * advance. Example, 1050: higher places are skipped until 1000 gives a 1, then 100 prints 0
     * (50 < 100), 10 prints 5, and 1 prints 0.
     */
    public static int drawNumber(Graphics graphics, int value, int x, int y, int format, int mode) {
        int startX = x;
        if (format == 1) {
            x += drawGlyph(graphics, dollarChar, x, y, mode);
        } else if (format == 2) {
            x += drawGlyph(graphics, openParenChar, x, y, mode);
        }

        boolean started = false;

        for (int k = 0; k < placeValues.length; ++k) {
            if (value >= placeValues[k]) {
                int digit = value / placeValues[k];
                value %= placeValues[k];
                if (digit > 0) {
                    started = true;
                }
                if (started) {
                    x += drawDigit(graphics, digit, x, y, mode);
                }
            } else if (started) {
                x += drawDigit(graphics, 0, x, y, mode);
            }
        }

        // Zero, and any negative value, never passes a place test, so a single 0 is drawn.
        if (!started) {
            x += drawDigit(graphics, 0, x, y, mode);
        }

        if (format == 2) {
            x += drawGlyph(graphics, closeParenChar, x, y, mode);
        }

        return x - startX;
    }

    private static int drawDigit(Graphics graphics, int digit, int x, int y, int mode) {
        return digit >= 0 && digit < 10 ? drawGlyph(graphics, digitChars[digit], x, y, mode) : 0;
    }

    /**
     * Mode 0 draws a background first: sprite 51 in two-image mode, otherwise a red rectangle.
     * Returns 0, and draws nothing, for characters the font lacks.
     */
    private static int drawGlyph(Graphics graphics, char c, int x, int y, int mode) {
        int advance = 0;
        int glyph;
        if ((glyph = getGlyphIndex(c)) != -1) {
            Image image = fontImage;
            if (GameScreen.params[7] == 0) {
                if (mode == 0) {
                    SpriteAtlas.drawSpriteRaw(graphics, 51, 0, x, y);
                }
            } else if (mode == 0) {
                graphics.setColor(redColor[0], redColor[1], redColor[2]);
                graphics.fillRect(x, y, charWidths[glyph], fontHeight);
            }
            graphics.drawRegion(image, charOffsets[glyph], 0, charWidths[glyph], fontHeight, 0, x, y, 0);
            advance = charWidths[glyph] + charSpacing;
        }
        return advance;
    }

    /**
     * A width of zero or less falls back to the label's natural width.
     */
    public static int drawLabel(Graphics graphics, int index, int x, int y, int width, int style, int align, boolean wrap) {
        if (width <= 0) {
            width = labelWidth(index);
        }

        return drawFormatted(graphics, strings[index], null, null, null, x, y, width, style, align, wrap);
    }

    public static int drawText(Graphics graphics, String text, int x, int y, int width, int style, int align, boolean wrap) {
        if (width <= 0) {
            width = measureText(text, 0, text.length());
        }

        return drawFormatted(graphics, text, null, null, null, x, y, width, style, align, wrap);
    }

    /**
     * Same as drawLabel, but always wraps.
     */
    public static int drawLabelDefault(Graphics graphics, int index, int x, int y, int width, int style, int align) {
        if (width <= 0) {
            width = labelWidth(index);
        }

        return drawFormatted(graphics, strings[index], null, null, null, x, y, width, style, align, true);
    }

    // draws word-wrapped text, replacing ~1..~3 with the given values; returns the number of lines
    public static int drawFormatted(Graphics graphics, String text, String repl1, String repl2, String repl3, int x, int y, int width, int style, int align, boolean wrap) {
        int maxWidth = width;
        int lastSpace = -1;
        int lines = 1;
        // Placeholders are replaced only when the text contains "~" and the matching value is
        // non-null.
        if (text.indexOf("~") >= 0) {
            if (repl1 != null) {
                text = replaceAll(text, "~1", repl1);
            }

            if (repl2 != null) {
                text = replaceAll(text, "~2", repl2);
            }

            if (repl3 != null) {
                text = replaceAll(text, "~3", repl3);
            }
        }

        if (maxWidth > GameScreen.screenWidth) {
            maxWidth = GameScreen.screenWidth;
        }

        // Align 1 treats x as the right edge and align 2 as the centre, shifting it to the box's
        // left edge.
        if (align == 1) {
            x -= maxWidth;
        } else if (align == 2) {
            x -= maxWidth >> 1;
        }

        int originX = x;
        // For centring, this first measures how many whole words fit on the first line, so that
        // line can start offset by half the leftover space.
        if (align == 2) {
            int nextSpace = text.indexOf(" ", 0);
            int pad = 0;
            int lineWidth = 0;
            int prevSpace;
            for (int wordWidth = measureText(text, 0, nextSpace >= 0 ? nextSpace : text.length()) + (nextSpace >= 0 ? charSpacing : 0); lineWidth + wordWidth <= maxWidth; wordWidth = measureText(text, prevSpace, nextSpace >= 0 ? nextSpace : text.length()) + (nextSpace >= 0 ? charSpacing : 0)) {
                lineWidth += wordWidth;
                prevSpace = nextSpace;
                nextSpace = text.indexOf(" ", nextSpace + 1);
                if (prevSpace < 0) {
                    break;
                }
            }

            x = originX + (maxWidth - lineWidth >> 1);
        }

        if (!wrap) {
            // With wrapping off, the huge width means no break test below can fire.
            maxWidth = 1000000;
        }

        int length = text.length();

        for (int pos = 0; pos < length; ++pos) {
            char ch;
            // At the first character and at each space, checks whether the following word still
            // fits on the current line.
            if ((ch = text.charAt(pos)) == spaceChar || pos == 0) {
                // lastSpace walks forward one space per check; -1 means the current word is the
                // last one.
                if ((lastSpace = text.indexOf(" ", lastSpace + 1)) <= -1) {
                    // For the last word, the rest of the text must fit; otherwise it moves to a
                    // new line, centred again when align is 2.
                    if (pos > 0 && x + measureText(text, pos, text.length()) > originX + maxWidth) {
                        y += fontHeight + lineSpacing;
                        ++lines;
                        x = originX;
                        if (align == 2) {
                            x += maxWidth - measureText(text, pos, text.length()) >> 1;
                        }
                    }
                } else {
                    // Measures the word that starts after this space and ends at the next space;
                    // the first word stays on the first line.
                    if (pos > 0 && x + measureText(text, pos + 1, lastSpace) + charSpacing > originX + maxWidth) {
                        y += fontHeight + lineSpacing;
                        ++lines;
                        int nextSpace = lastSpace;
                        int wordStart = pos;
                        int lineFit = 0;
                        int wordWidth;
                        if (nextSpace >= 0) {
                            wordWidth = measureText(text, wordStart, nextSpace) + charSpacing;
                        } else {
                            wordWidth = measureText(text, wordStart, text.length());
                        }

                        // measure how much of the next line fits for alignment
                        while (lineFit + wordWidth <= maxWidth) {
                            lineFit += wordWidth;
                            int prevSpace = nextSpace;
                            nextSpace = text.indexOf(" ", nextSpace + 1);
                            if (prevSpace < 0) {
                                break;
                            }

                            if (nextSpace >= 0) {
                                wordWidth = measureText(text, prevSpace, nextSpace) + charSpacing;
                            } else {
                                wordWidth = measureText(text, prevSpace, text.length());
                            }
                        }

                        x = originX;
                        // Steps over the space where the break happens, so the new line starts
                        // with the next character.
                        ch = text.charAt(++pos);
                        if (align == 1) {
                            x += maxWidth - lineFit;
                        } else if (align == 2) {
                            x += maxWidth - lineFit >> 1;
                        }
                    }
                }
            }

            int glyph;
            // A space only advances x; the red (style 0) or green (style 3) fill is drawn only in
            // single-image mode.
            if (ch == spaceChar) {
                if (fontImageAlt == null) {
                    switch (style) {
                        case 0:
                            graphics.setColor(redColor[0], redColor[1], redColor[2]);
                            graphics.fillRect(x, y, spaceWidth, fontHeight);
                            break;
                        case 3:
                            graphics.setColor(greenColor[0], greenColor[1], greenColor[2]);
                            graphics.fillRect(x, y, spaceWidth, fontHeight);
                    }
                }
                x += spaceWidth;
            } else {
                if ((glyph = getGlyphIndex(ch)) != -1) {
                    Image image = fontImage;
                    // Style 0 draws sprite 51 behind the glyph; style 1 swaps in fontImageAlt
                    // when it is loaded; style 3 fills green in single-image mode.
                    switch (style) {
                        case 0:
                            SpriteAtlas.drawSpriteRaw(graphics, 51, 0, x, y);
                            break;
                        case 1:
                            if (fontImageAlt != null) {
                                image = fontImageAlt;
                            }
                            break;
                        case 3:
                            if (fontImageAlt == null) {
                                graphics.setColor(greenColor[0], greenColor[1], greenColor[2]);
                                graphics.fillRect(x, y, charWidths[glyph], fontHeight);
                            }
                    }

                    if (image != null) {
                        graphics.drawRegion(image, charOffsets[glyph], 0, charWidths[glyph], fontHeight, 0, x, y, 0);
                    }

                    x += charWidths[glyph] + charSpacing;
                }
            }
        }

        // The count includes the first line, so it is at least 1.
        return lines;
    }
}
