/*
 * Tests the rules of LicenseChecker: parseKey reads parts of a typed key by a part number, and
 * encodeLetters turns a digit string into syllables. The private methods isValidChecksum and
 * parseRecords are reached through reflection. restore sets the static persist back to true after
 * each test, because the parsing test turns it off and the flag is shared by every test.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

/**
 * Rules the registration rests on: how a typed key is read, the letters of the key word, and how
 * country records are refused and parsed.
 */
public class LicenseRulesTest {

    @After
    public void restore() {
        LicenseChecker.persist = true;
    }

    @Test
    public void parseKeyReadsSixHexDigitsThenTheRestSkippingOtherCharactersByPosition() {
        // Part 15 gives the first four hex digits 0x1A2B and part 16 the next two 0x3C; the
        // remaining "45" splits into 0x4 for part 17 and 0x5 for part 18.
        String key = "1a2b3c45";
        assertEquals(0x1A2B, LicenseChecker.parseKey(key, 15));
        assertEquals(0x3C, LicenseChecker.parseKey(key, 16));
        assertEquals(0x4, LicenseChecker.parseKey(key, 17));
        assertEquals(0x5, LicenseChecker.parseKey(key, 18));
        // Non-hex characters take a place among the first six but add no digit.
        key = "1AQ2B3C45";
        // Q takes a place among the first four positions but adds no digit, so part 15 reads only
        // 1, A and 2.
        assertEquals(0x1A2, LicenseChecker.parseKey(key, 15));
        assertEquals(0xB3, LicenseChecker.parseKey(key, 16));
        assertEquals(0xC4, LicenseChecker.parseKey(key, 17));
        assertEquals(0x5, LicenseChecker.parseKey(key, 18));
        // A two-character key still gives 0x12 for part 16, while part 17 finds no digits and
        // gives 0.
        assertEquals(0x12, LicenseChecker.parseKey("12", 16));
        assertEquals(0, LicenseChecker.parseKey("12", 17));
        // Part number 14 gives 0 even for a full key.
        assertEquals(0, LicenseChecker.parseKey("1a2b3c45", 14));
    }

    @Test
    public void encodeLettersWritesBaseSeventyDigitsAsConsonantAndVowel() {
        // 12301 is 2·70² + 35·70 + 51, so it becomes three syllables written most significant
        // first; 70 becomes the digits 1 and 0.
        assertEquals("bimase", LicenseChecker.encodeLetters("12301"));
        assertEquals("zu", LicenseChecker.encodeLetters("69"));
        assertEquals("beba", LicenseChecker.encodeLetters("70"));
        assertEquals("", LicenseChecker.encodeLetters("0"));
        assertEquals("", LicenseChecker.encodeLetters(""));
        assertEquals("", LicenseChecker.encodeLetters(null));
    }

    @Test
    public void recordsWithoutTheirChecksumAreRefused() throws Exception {
        // isValidChecksum is static, so it is invoked with a null receiver.
        Method check = LicenseChecker.class.getDeclaredMethod("isValidChecksum", String.class);
        check.setAccessible(true);
        // The record is followed by a ten-character field that does not match; the short record,
        // the empty section and the empty string are refused as well.
        String record = "Testland;0;1;REG ;BONUS ;01010;02020;1.00 EUR;0.50 EUR;225;";
        assertEquals(false, check.invoke(null, "[Countries]\r" + record + "0000000000\r[end]\r"));
        assertEquals(false, check.invoke(null, "[Countries]\r" + record + "00000abcde\r[end]\r"));
        assertEquals(false, check.invoke(null, "[Countries]\r;short\r[end]\r"));
        assertEquals(false, check.invoke(null, "[Countries]\r[end]\r"));
        assertEquals(false, check.invoke(null, ""));
    }

    @Test
    public void parseRecordsKeepsTheCountriesSectionAndDropsShortRecordsUnlessFromTheJad() throws Exception {
        LicenseChecker.persist = false; // no record store or menu entries outside the emulator
        LicenseChecker checker = new LicenseChecker();
        Method parse = LicenseChecker.class.getDeclaredMethod("parseRecords", String.class);
        parse.setAccessible(true);
        // The line before [Countries] and C after [end] lie outside the section; B has only four
        // fields.
        String data = "before\r\n[Countries]\r\nA;0;1;REG ;BONUS ;01010;02020;1;2;225;\r\nB;1;1;x\r\n[end]\r\nC;2\r\n";
        checker.checkMode = 2; // file
        // From a file, only the full record A is kept.
        assertEquals(true, parse.invoke(checker, data));
        assertEquals(1, LicenseChecker.records.size());
        assertEquals("A;0;1;REG ;BONUS ;01010;02020;1;2;225;", LicenseChecker.records.elementAt(0));
        checker.checkMode = 3; // JAD properties
        // From the JAD, the short record B is kept as well, so two records remain.
        assertEquals(true, parse.invoke(checker, data));
        assertEquals(2, LicenseChecker.records.size());
        // A non-numeric second field makes the parse fail.
        assertEquals(false, parse.invoke(checker, "[Countries]\rA;x;1;a;b;c;d;e;f;225;\r[end]\r"));
        // Without a [Countries] section the parse fails.
        assertEquals(false, parse.invoke(checker, "A;0;1;a;b;c;d;e;f;225;\r"));
    }
}
