/*
 * Pins down by example how request tags are built and how replies are read: the two tag builders
 * differ on empty values, and the parser decodes values, gives "" for anything absent and picks
 * repeated groups by position.
 */
package com.dorsazo.app;

import static org.junit.Assert.assertEquals;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.XMLParser;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The request tags and the reply parsing that every back-end call rests on. */
public class WireFormatTest {

    @Test
    public void xmlTagLeavesOutEmptyValuesAndConstraintTagKeepsThem() {
        assertEquals("<T0300>390001</T0300>", ConnectData.xmlTag("0300", "390001"));
        // Empty and null values both yield no tag at all.
        assertEquals("", ConnectData.xmlTag("0200", ""));
        assertEquals("", ConnectData.xmlTag("0200", null));
        // This variant keeps an empty pair for "" and drops the tag only for null.
        assertEquals("<T554903></T554903>", ConnectData.xmlTagConstraintTag("554903", ""));
        assertEquals("", ConnectData.xmlTagConstraintTag("554903", null));
    }

    @Test
    public void parserDecodesValuesAgainAndReadsRepeatedGroupsByIndex() {
        XMLParser parser = new XMLParser();
        Document doc = parser.getDomElement("<TransXML><T3900>00</T3900><T3920>%E6%88%90%E5%8A%9F</T3920>"
                + "<T0210>https://a.example/x?y=1%202</T0210><T0211>a+b</T0211>"
                + "<T5549><T554901>A1</T554901><T554902></T554902></T5549>"
                + "<T5549><T554901>B2</T554901><T554902>%E5%88%B8</T554902></T5549></TransXML>");
        Element e = (Element) doc.getElementsByTagName("TransXML").item(0);
        assertEquals("00", parser.getValue(e, "T3900"));
        assertEquals("成功", parser.getValue(e, "T3920"));
        // values holding a URL or a '+' stay as they are
        assertEquals("https://a.example/x?y=1%202", parser.getValue(e, "T0210"));
        assertEquals("a+b", parser.getValue(e, "T0211"));
        assertEquals("", parser.getValue(e, "T9999"));
        // Index 1 is the second T5549 group; index 2 lies past the last group and reads as "",
        // just as the empty T554902 of group 0 does.
        assertEquals("B2", parser.getChildValue(e, "T554901", 1));
        assertEquals("", parser.getChildValue(e, "T554902", 0));
        assertEquals("券", parser.getChildValue(e, "T554902", 1));
        assertEquals("", parser.getChildValue(e, "T554901", 2));
    }
}
