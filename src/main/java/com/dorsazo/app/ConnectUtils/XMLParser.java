/*
 * Parses an XML string into a DOM Document and reads element text by tag name. getDomElement
 * returns the Document, or null on a parse error. getValue and getChildValue take an Element, pick
 * the first or the num-th matching descendant, and read its first text child. They then URL-decode
 * that text unless it holds a URL scheme or a plus sign.
 */
package com.dorsazo.app.ConnectUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLParser {


    public String getValue(Element item, String str) {
        Node n = item.getElementsByTagName(str).item(0);
        String value = this.getElementValue(n);
        // URLDecoder turns '+' into a space, so values containing '+' are left as they are.
        if (!value.contains("http://") && !value.contains("https://") && !value.contains("ftp://") && !value.contains("+")) {
            try {
                // A malformed % escape throws IllegalArgumentException; the value is then kept
                // raw.
                value = URLDecoder.decode(value, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        return value;
    }


    /**
     * Returns the value of the first direct TEXT_NODE child; CDATA sections and nested elements
     * are skipped, and a null node gives "".
     */
    private String getElementValue(Node elem) {
        Node child;
        if (elem != null) {
            if (elem.hasChildNodes()) {
                for (child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child.getNodeType() == Node.TEXT_NODE) {
                        return child.getNodeValue();
                    }
                }
            }
        }
        return "";
    }

    public String getChildValue(Element item, String str, int num) {
        // num is zero-based over matching descendants in document order; an index past the end
        // gives a null node and therefore "".
        Node n = item.getElementsByTagName(str).item(num);
        String value = this.getElementValue(n);
        if (!value.contains("http://") && !value.contains("https://") && !value.contains("ftp://") && !value.contains("+")) {
            try {
                value = URLDecoder.decode(value, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    public Document getDomElement(String xml) {
        Document doc = null;
        // The default factory is not namespace-aware, so getElementsByTagName matches prefixed
        // names as written, such as "soap:Body".
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }

        return doc;
    }

}
