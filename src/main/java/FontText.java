/*
 * Renders text and numbers from a bitmap font strip, and loads a table of localized, pre-wrapped
 * strings. init builds the instance, whose constructor loads the font images, the character list
 * and the glyph widths, then reads the language file, wrapping each row to the screen width and
 * caching its line widths and heights. Drawing methods map each character to a glyph index, then
 * copy that glyph's slice of the strip image, overlapping neighbours by two pixels. Free-form
 * strings are wrapped on demand through a small round-robin cache. reset clears every static, so
 * init must run again before any drawing or lookup.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontText {
   public static FontText instance;
   private static final int[] redColor = new int[]{150, 0, 0};
   private static final int[] greenColor = new int[]{0, 150, 0};
   private static final char zeroChar = "0".charAt(0);
   private static final char spaceChar = " ".charAt(0);
   private static final char newlineChar = "\n".charAt(0);
   /**
    * Digit weights from eight digits down to units, used by drawNumber to pick digits from the
    * most significant one down.
    */
   private static final int[] placeValues = new int[]{10000000, 1000000, 100000, 10000, 1000, 100, 10, 1};
   /**
    * Wrapped lines of each language-file row, indexed by row; each row holds up to 30 lines, and
    * unused slots are null.
    */
   public static String[][] lines;
   private static String langText;
   /**
    * Character offset in langText where the next unread row starts; parseLangLine advances it.
    */
   private static int langOffset;
   /**
    * Keys of the 15-slot wrap cache, paired by slot with cacheValues; cacheNext is the next slot
    * to overwrite.
    */
   private static String[] cacheKeys;
   private static String[][] cacheValues;
   /**
    * Pixel width of each wrapped line per row, precomputed so that drawLines can align lines
    * without measuring them again.
    */
   private static int[][] lineWidths;
   private static int[] maxLineWidths;
   private static int[] lineHeights;
   private static int cacheNext;
   private static int charHeight;
   private static byte[] charWidths;
   /**
    * Maps a glyph index from 0 to 255 to the character's position in the font character list, or
    * -1 when that character has no glyph.
    */
   private static int[] charIndex;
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
   private static Image fontImage;
   private static Image fontImageAlt;
   /**
    * Left x of each glyph inside the strip image, the running sum of the widths before it.
    */
   private static int[] charOffsets;

   private FontText(String activeImagePath, String imagePath, String charsPath, String widthsPath) {
      // Any failure breaks out of this block and leaves the later statics unset, so the remaining
      // setup silently doesn't happen.
      loading: {
         try {
            // With setting 7 equal to 0 a second image is kept for style 1; otherwise fontImageAlt
            // stays null, and drawTextLine then paints coloured backgrounds instead.
            if(GameState.settings[7] == 0) {
               fontImage = Image.createImage(activeImagePath);
               fontImageAlt = Image.createImage(imagePath);
            } else {
               fontImage = Image.createImage(activeImagePath);
               fontImageAlt = null;
            }
         } catch (Exception e) {
            break loading;
         }

         String chars = "";

         int n;
         try {
            InputStream charsStream = this.getClass().getResourceAsStream(charsPath);
            // skip the 3-byte UTF-8 byte order mark
            n = charsStream.read();
            n = charsStream.read();
            n = charsStream.read();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[128];

            while((n = charsStream.read(chunk)) > 0) {
               buffer.write(chunk, 0, n);
            }

            chars = new String(buffer.toByteArray(), "UTF-8");
            charsStream.close();
         } catch (Exception e) {
            break loading;
         }

         // One width byte per character, in the same order as the character list.
         charWidths = new byte[chars.length()];

         try {
            InputStream widthsStream = this.getClass().getResourceAsStream(widthsPath);
            widthsStream.read(charWidths);
            widthsStream.close();
         } catch (Exception e) {
            break loading;
         }

         charIndex = new int[256];

         for(n = 0; n < charIndex.length; ++n) {
            charIndex[n] = -1;
         }

         // Only the first occurrence of a character is recorded, so a duplicate later in the list
         // never replaces it; characters whose index exceeds 255 are not mapped.
         for(n = 0; n < chars.length(); ++n) {
            int glyph;
            if((glyph = toGlyphIndex(chars.charAt(n))) <= 255 && charIndex[glyph] == -1) {
               charIndex[glyph] = n;
            }
         }

         // Glyphs sit side by side in one row, so the strip height is the glyph height.
         charHeight = fontImage.getHeight();
         charOffsets = new int[charWidths.length];
         charOffsets[0] = 0;

         // For example, widths 5, 7 and 4 give offsets 0, 5 and 12.
         for(n = 1; n < charWidths.length; ++n) {
            charOffsets[n] = charOffsets[n - 1] + charWidths[n - 1];
         }

      }
   }

   public static final void reset() {
      instance = null;
      lines = null;
      lineWidths = null;
      maxLineWidths = null;
      langText = null;
      langOffset = 0;
      charWidths = null;
      charHeight = 0;
      charIndex = null;
      fontImage = null;
      fontImageAlt = null;
      charOffsets = null;
      cacheKeys = null;
      cacheValues = null;
      lineHeights = null;
      cacheNext = 0;
   }

   /**
    * Does nothing while settings are null. The instance must exist before loadLangFile, which
    * loads through instance.getClass() and measures lines with the glyph widths the constructor
    * loads.
    */
   public static final void init() {
      if(GameState.settings != null) {
         // -1 means no language chosen yet, so one is taken from the device locale and stored.
         if(GameState.settings[10] == -1) {
            GameState.settings[10] = getLocaleIndex();
         }

         instance = new FontText("/font_active.png", "/font.png", "/font.txt", "/font.cfg");
         langOffset = 0;
         lines = new String[156][];
         cacheKeys = new String[15];
         cacheValues = new String[15][30];
         cacheNext = 0;
         lineWidths = new int[156][30];
         maxLineWidths = new int[156];
         lineHeights = new int[156];
         loadLangFile("/lang.csv", GameState.settings[10]);
      }
   }

   public static final int getLineHeight(int index) {
      return lineHeights[index];
   }

   public static final int getTextHeight(String text) {
      String[] wrapped = getWrappedLines(text);

      int count;
      for(count = 0; count < wrapped.length && wrapped[count] != null; ++count) {
         ;
      }

      // Lines are stacked charHeight - 1 pixels apart, so three lines with a 10-pixel glyph height
      // take 27 pixels.
      return count * (charHeight - 1);
   }

   /**
    * The result is the column index passed to parseLangLine: 1 for a locale starting with "ru", 0
    * for any other.
    */
   private static int getLocaleIndex() {
      String locale = System.getProperty("microedition.locale");
      if(locale.startsWith("ru")) {
         return 1;
      } else {
         return 0;
      }
   }

   /**
    * Joins the row's wrapped lines with a space after each, trailing one included.
    */
   public static final String getLineText(int index) {
      String result = "";

      for(int i = 0; i < lines[index].length && lines[index][i] != null; ++i) {
         result = (new StringBuffer()).append(result).append(lines[index][i]).append(" ").toString();
      }

      return result;
   }

   // maps Cyrillic characters into the 0..255 glyph range
   private static final int toGlyphIndex(char ch) {
      // For example, char 1040 maps to 143; characters from 256 to 1024 keep their code, exceed
      // 255 and so find no glyph.
      return ch >= 1025?ch - 897:ch;
   }

   /**
    * Returns -1 for characters outside the 0..255 range after mapping, including any above 1152,
    * and for mapped indexes that have no glyph.
    */
   private static final int getGlyphIndex(char ch) {
      int glyph;
      return (glyph = toGlyphIndex(ch)) >= 0 && glyph <= 255?charIndex[glyph]:-1;
   }

   /**
    * Reads the whole file into langText, then parses the header row and the next 156 rows in
    * order, since parseLangLine consumes rows sequentially through langOffset.
    */
   private static final void loadLangFile(String path, int language) {
      InputStream stream = null;

      try {
         stream = instance.getClass().getResourceAsStream(path);
         // skip the 3-byte UTF-8 byte order mark
         int n = stream.read();
         n = stream.read();
         n = stream.read();
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         byte[] chunk = new byte[256];

         while(true) {
            // A zero-length read stores nothing and the loop simply reads again.
            if((n = stream.read(chunk)) > 0) {
               buffer.write(chunk, 0, n);
            }

            // A read returning -1 is the end of the file.
            if(n < 0) {
               langText = new String(buffer.toByteArray(), "UTF-8");

               // the first row is the header and is skipped
               for(n = -1; n < 156; ++n) {
                  if(n >= 0) {
                     lines[n] = parseLangLine(language);
                     int lineCount = 0;
                     int maxWidth = 0;

                     // Lines are measured until the first null slot or the 30-line limit.
                     while(lineCount < 30 && lines[n][lineCount] != null) {
                        lineWidths[n][lineCount] = measureLine(lines[n][lineCount]);
                        if(lineWidths[n][lineCount] > maxWidth) {
                           maxWidth = lineWidths[n][lineCount];
                        }

                        ++lineCount;
                     }

                     maxLineWidths[n] = maxWidth;
                     // The row's block height uses the same charHeight - 1 spacing as drawing.
                     lineHeights[n] = lineCount * (charHeight - 1);
                  } else {
                     parseLangLine(language);
                  }
               }

               // The raw text is released once every row is parsed.
               langText = null;
               break;
            }
         }

         stream.close();
      } catch (Exception e) {
         try {
            stream.close();
         } catch (Exception closeError) {
            ;
         }

         path = (new StringBuffer()).append("failed to load lang file ").append(path).append(", ").append(e).toString();
      }

      // Runs whether or not loading succeeded.
      System.gc();
   }

   private static final String[] parseLangLine(int language) {
      int pos = langOffset;
      String line;
      String body;
      // Cuts the row at its newline, then keeps only the part before its last apostrophe, so
      // anything after it, such as a carriage return, is dropped; appending "';" gives every row
      // the same terminator.
      body = (line = langText.substring(pos, langText.indexOf("\n", pos) - "\n".length() + 1)).substring(0, line.lastIndexOf("'".charAt(0)));
      line = (new StringBuffer()).append(body).append("';").toString();
      langOffset = langText.indexOf("\n", langOffset) + "\n".length();
      pos = 0;

      // Each pass jumps two characters past the next ";'" cell opener, so column 0 is the cell
      // after the first field. For the row key;'Hi';'Bye' the line becomes key;'Hi';'Bye'; so
      // language 0 yields Hi and language 1 yields Bye.
      for(int column = 0; column <= language; ++column) {
         int found = line.indexOf(";'", pos);
         pos = found + (";".length() + 1);
      }

      String cell = line.substring(pos, line.indexOf("';", pos));
      return wrapText(cell);
   }

   public static final int getLineSpacing() {
      return charHeight - 1;
   }

   // splits text into at most 30 lines that fit the screen width
   private static final String[] wrapText(String text) {
      // lineStart is where the current line begins; nextBreak is the next space or newline found
      // after the previous one.
      int lineStart = 0;
      int lineCount = 0;
      int nextSpace = 0;
      int width = 0;
      int nextBreak = 0;
      // Lines may be at most the screen width minus 20 pixels.
      int maxWidth = Screen.screenWidth - 20;
      String[] result = new String[30];
      int length = text.length();

      for(int pos = 0; pos < length; ++pos) {
         char ch;
         // Break decisions are made only at position 0, at spaces and at newlines, so a word is
         // never split.
         if((ch = text.charAt(pos)) == spaceChar || pos == 0 || ch == newlineChar) {
            nextSpace = text.indexOf(" ", nextBreak + 1);
            int nextNewline = text.indexOf("\n", nextBreak + 1);
            nextBreak = -1;
            if(nextSpace > -1) {
               nextBreak = nextSpace;
            }

            // The nearer of the next space and the next newline becomes the candidate break.
            if(nextNewline > -1 && (nextNewline < nextSpace || nextSpace < 0)) {
               nextBreak = nextNewline;
            }

            if(nextBreak > -1) {
               // If the text up to the next break would overflow, or the current character is a
               // newline, the line ends at the current separator and the next line starts just
               // after it.
               if((width = measureRange(text, lineStart, nextBreak)) > maxWidth || ch == newlineChar) {
                  // With 30 lines already filled, the rest of the text is dropped.
                  if(lineCount >= 30) {
                     return result;
                  }

                  result[lineCount] = text.substring(lineStart, pos);
                  ++lineCount;
                  lineStart = pos + 1;
               }
            } else {
               // No later separator exists, so the tail is measured to the end of the text; after
               // a possible break, the remainder becomes the final line.
               if((width = measureRange(text, lineStart, text.length())) > maxWidth || ch == newlineChar) {
                  if(lineCount >= 30) {
                     return result;
                  }

                  result[lineCount] = text.substring(lineStart, pos);
                  ++lineCount;
                  lineStart = pos + 1;
               }

               if(lineCount < 30) {
                  result[lineCount] = text.substring(lineStart, length);
               }

               return result;
            }
         }
      }

      // Empty text gives an array of 30 nulls, that is, zero lines; callers stop at the first
      // null.
      return result;
   }

   /**
    * Rescans from the start after each replacement, rebuilding the string each time.
    */
   private static final String replaceAll(String text, String target, String replacement) {
      int index = text.indexOf(target, 0);
      int targetLength = target.length();

      while(index >= 0) {
         text = (new StringBuffer()).append(text.substring(0, index)).append(replacement).append(text.substring(index + targetLength, text.length())).toString();
         index = text.indexOf(target, 0);
      }

      return text;
   }

   public static final int getMaxLineWidth(int index) {
      // An index beyond the row table gives width 0 instead of an exception.
      return index < maxLineWidths.length?maxLineWidths[index]:0;
   }

   /**
    * Widest wrapped line of the text, in pixels, with the wrap taken from the shared cache.
    */
   public static final int getMaxWidth(String text) {
      String[] wrapped = getWrappedLines(text);
      int maxWidth = 0;

      for(int i = 0; i < wrapped.length && wrapped[i] != null; ++i) {
         int width;
         if(maxWidth < (width = measureLine(wrapped[i]))) {
            maxWidth = width;
         }
      }

      return maxWidth;
   }

   private static final int measureLine(String text) {
      return measureRange(text, 0, text.length());
   }

   /**
    * A space adds 3; each glyph adds its width minus 2 to overlap the next one, except the last
    * character in the range, which adds its full width; unknown characters add nothing. Glyphs 6
    * and 5 wide give 4 + 5 = 9 for the pair.
    */
   private static final int measureRange(String text, int start, int end) {
      int width = 0;

      for(int pos = start; pos < end; ++pos) {
         char ch;
         if((ch = text.charAt(pos)) == spaceChar) {
            width += 3;
         } else {
            int glyph;
            if((glyph = getGlyphIndex(ch)) != -1) {
               if(pos == end - 1) {
                  width += charWidths[glyph];
               } else {
                  width += charWidths[glyph] - 2;
               }
            }
         }
      }

      return width;
   }

   /**
    * Prefix 1 draws a leading "$" and prefix 2 wraps the number in parentheses; the return value
    * is the total advance in pixels.
    */
   public static final int drawNumber(Graphics g, int value, int x, int y, int prefix, int style) {
      int startX = x;
      if(prefix == 1) {
         x += drawChar(g, dollarChar, x, y, style);
      } else if(prefix == 2) {
         x += drawChar(g, openParenChar, x, y, style);
      }

      // Leading zeros are skipped until the first non-zero digit; after that, zero digits are
      // drawn.
      boolean started = false;

      // For 1005: the thousands place gives 1 and starts output, hundreds and tens give 0, and
      // units give 5, so "1005" is drawn.
      for(int place = 0; place < placeValues.length; ++place) {
         if(value >= placeValues[place]) {
            int digit = value / placeValues[place];
            value %= placeValues[place];
            if(digit > 0) {
               started = true;
            }

            if(started) {
               x += drawDigit(g, digit, x, y, style);
            }
         } else if(started) {
            x += drawDigit(g, 0, x, y, style);
         }
      }

      // A value of 0 never starts output, so a single 0 is drawn.
      if(!started) {
         x += drawDigit(g, 0, x, y, style);
      }

      if(prefix == 2) {
         x += drawChar(g, closeParenChar, x, y, style);
      }

      return x - startX;
   }

   private static final int drawDigit(Graphics g, int digit, int x, int y, int style) {
      return digit >= 0 && digit < 10?drawChar(g, digitChars[digit], x, y, style):0;
   }

   /**
    * Always draws from fontImage. For style 0 the background is sprite 43 when setting 7 is 0, and
    * a red box the glyph's width otherwise. The 2-pixel-short advance matches measureRange.
    */
   private static final int drawChar(Graphics g, char ch, int x, int y, int style) {
      int advance = 0;
      int glyph;
      if((glyph = getGlyphIndex(ch)) != -1) {
         Image image = fontImage;
         if(GameState.settings[7] == 0) {
            if(style == 0) {
               SpriteBank.drawSprite(g, 43, 0, x, y);
            }
         } else if(style == 0) {
            g.setColor(redColor[0], redColor[1], redColor[2]);
            g.fillRect(x, y, charWidths[glyph], charHeight);
         }

         g.drawRegion(image, charOffsets[glyph], 0, charWidths[glyph], charHeight, 0, x, y, 0);
         advance = charWidths[glyph] - 2;
      }

      return advance;
   }

   /**
    * The wrap cache is searched linearly; on a miss the result replaces the oldest slot. The
    * returned array is the cached one, so changing it would alter later results for the same text.
    */
   private static final String[] getWrappedLines(String text) {
      String[] wrapped = null;

      for(int i = 0; i < cacheKeys.length; ++i) {
         if(cacheKeys[i] != null && cacheKeys[i].equals(text)) {
            wrapped = cacheValues[i];
         }
      }

      if(wrapped == null) {
         wrapped = wrapText(text);
         cacheKeys[cacheNext] = text;
         cacheValues[cacheNext] = wrapped;
         ++cacheNext;
         if(cacheNext >= cacheKeys.length) {
            cacheNext = 0;
         }
      }

      return wrapped;
   }

   /**
    * Replaces ~1, ~2 and ~3 only for the arguments that are not null; text with no tilde is
    * returned unchanged.
    */
   public static final String fillPlaceholders(String text, String first, String second, String third) {
      if(text.indexOf("~") >= 0) {
         if(first != null) {
            text = replaceAll(text, "~1", first);
         }

         if(second != null) {
            text = replaceAll(text, "~2", second);
         }

         if(third != null) {
            text = replaceAll(text, "~3", third);
         }
      }

      return text;
   }

   /**
    * Align 1 treats x as the right edge, 2 as the centre, and any other value as the left edge,
    * using the widths stored at load time.
    */
   public static final void drawLines(Graphics g, int index, int x, int y, int style, int align) {
      int lineX = 0;

      for(int i = 0; i < lines[index].length && lines[index][i] != null; ++i) {
         lineX = x;
         if(align == 1) {
            lineX = x - lineWidths[index][i];
         } else if(align == 2) {
            lineX = x - (lineWidths[index][i] >> 1);
         }

         drawTextLine(g, lines[index][i], lineX, y, style);
         y += -1 + charHeight;
      }

   }

   /**
    * Like drawLines, but measures each wrapped line as it goes; returns the number of lines drawn.
    */
   public static final int drawText(Graphics g, String text, int x, int y, int style, int align) {
      String[] wrapped = getWrappedLines(text);
      int count = 0;
      int lineX = 0;

      while(count < wrapped.length && wrapped[count] != null) {
         lineX = x;
         if(align == 1) {
            lineX = x - measureLine(wrapped[count]);
         } else if(align == 2) {
            lineX = x - (measureLine(wrapped[count]) >> 1);
         }

         drawTextLine(g, wrapped[count], lineX, y, style);
         y += -1 + charHeight;
         ++count;
      }

      return count;
   }

   private static final void drawTextLine(Graphics g, String text, int x, int y, int style) {
      int length = text.length();

      for(int pos = 0; pos < length; ++pos) {
         char ch;
         // A newline ends this line's drawing; wrapText places newlines as separators, so they
         // stop output early.
         if((ch = text.charAt(pos)) == newlineChar) {
            return;
         }

         if(ch == spaceChar) {
            // Without an alternate image, spaces in styles 0 and 3 get a 5-pixel red or green
            // background so the band stays continuous.
            if(fontImageAlt == null) {
               switch(style) {
               case 0:
                  g.setColor(redColor[0], redColor[1], redColor[2]);
                  g.fillRect(x, y, 5, charHeight);
                  break;
               case 3:
                  g.setColor(greenColor[0], greenColor[1], greenColor[2]);
                  g.fillRect(x, y, 5, charHeight);
               }
            }

            x += 3;
         } else {
            int glyph;
            if((glyph = getGlyphIndex(ch)) != -1) {
               Image image = fontImage;
               switch(style) {
               case 0:
                  SpriteBank.drawSprite(g, 43, 0, x, y);
                  break;
               // Style 1 switches to the alternate image when it exists, then falls through to the
               // break, drawing no background.
               case 1:
                  if(fontImageAlt != null) {
                     image = fontImageAlt;
                  }
               case 2:
               default:
                  break;
               case 3:
                  if(fontImageAlt == null) {
                     g.setColor(greenColor[0], greenColor[1], greenColor[2]);
                     g.fillRect(x, y, charWidths[glyph], charHeight);
                  }
               }

               // The glyph image is drawn only when the chosen image is not null; the advance
               // applies either way.
               if(image != null) {
                  g.drawRegion(image, charOffsets[glyph], 0, charWidths[glyph], charHeight, 0, x, y, 0);
               }

               x += charWidths[glyph] - 2;
            }
         }
      }

   }

   /**
    * Joins the row's lines with "& ", and a negative index gives an empty string.
    */
   public static String getLineTextSeparated(int index) {
      if(index < 0) {
         return "";
      } else {
         String result = "";

         for(int i = 0; i < lines[index].length && lines[index][i] != null; ++i) {
            result = (new StringBuffer()).append(result).append(lines[index][i]).append("& ").toString();
         }

         // The last two characters, the final "& " separator, are removed; an empty cell has none.
         return result.length() < 2 ? result : result.substring(0, result.length() - 2);
      }
   }
}
