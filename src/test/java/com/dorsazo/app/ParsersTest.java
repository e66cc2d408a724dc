/*
 * Checks the string and date helpers the pages use: thousands grouping, cutting amounts kept in
 * hundredths, periods between Gregorian and ROC years, and version comparison.
 */
package com.dorsazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorsazo.app.GlobalUtils.StringCheck;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.GlobalUtils.TimeParser;
import com.dorsazo.app.GlobalUtils.VersionParser;

import org.junit.Test;

/** Amounts, periods, dates and versions as the pages show and compare them. */
public class ParsersTest {

    @Test
    public void amountsAreGroupedAndServerCentsCutToWholeUnits() {
        // Commas every three digits; 999 stays as it is.
        assertEquals("1,234,567", StringParser.formatMoney(1234567));
        assertEquals("999", StringParser.formatMoney(999));
        assertEquals("1,234", StringParser.getThousandCount("1234"));
        // The last two digits are dropped, so 12345 becomes 123; text that is not a number comes
        // back unchanged.
        assertEquals("123", StringParser.formatTheNumber("12345"));
        assertEquals("abc", StringParser.formatTheNumber("abc"));
    }

    @Test
    public void periodsTurnBetweenGregorianAndRocYears() {
        // The ROC year is the Gregorian year minus 1911, so 2018 gives 107; months pair up two by
        // two, so month 04 falls in 03-04 and month 01 in 01-02.
        assertEquals("107 年 03 - 04 月", StringParser.getCurrentPeriod("201804"));
        assertEquals("107 年 01 - 02 月", StringParser.getCurrentPeriod("201801"));
        // The reverse gives the Gregorian year and the first month of the pair.
        assertEquals("201803", StringParser.getApiTypeCurrentPeriod("107 年 03 - 04 月"));
        assertEquals("201803", StringParser.transferMonthROCToDC("10703"));
        assertEquals("2018/4/7", StringParser.getDateFormat("20180407"));
        assertEquals("09:30:05", StringParser.getTimeFormat("093005"));
        assertEquals("03 / 15 / 1990", StringParser.rebuildTheBirthdayString("19900315"));
        // The third argument is the day checked: the last day of the range counts, the day after
        // does not.
        assertTrue(TimeParser.isTodayInDuration(20240101, 20240131, 20240131));
        assertFalse(TimeParser.isTodayInDuration(20240101, 20240131, 20240201));
    }

    @Test
    public void versionsCompareByTheirFirstThreeNumbers() {
        // True when the first version equals or is newer than the second, comparing numbers and
        // not text: 1.10 is newer than 1.2, and a fourth part does not lift 3.0.7 to 3.1.
        assertTrue(VersionParser.getCompareTheSame("3.0.7", "3.0.7"));
        assertTrue(VersionParser.getCompareTheSame("2.0", "1.9.9"));
        assertFalse(VersionParser.getCompareTheSame("1.2", "1.10"));
        assertFalse(VersionParser.getCompareTheSame("3.0.7.2501081459", "3.1"));
        // Padded with zeros to three parts.
        assertEquals("3.0.0", VersionParser.makeSafeVersionString("3", 0));
        assertEquals(3, StringCheck.countCharInString("3.0.7.1", "."));
    }
}
