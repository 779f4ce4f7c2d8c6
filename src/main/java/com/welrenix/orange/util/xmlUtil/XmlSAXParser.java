/*
 * Wraps JAXP SAX setup and parsing for the handlers in this package. getXmlReader builds a
 * namespace-aware reader with external entity loading turned off where the parser allows it.
 * excuteXmlParser attaches a caller's handler, parses the whole stream and reports success as a
 * boolean instead of throwing, so results are read from the handler afterwards.
 */
package com.welrenix.orange.util.xmlUtil;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XmlSAXParser {
    private static final String LOGCAT = "XmlSAXParser";

    public XmlSAXParser() {
    }

    /**
     * Returns null instead of throwing when the factory cannot build a parser or reader; the stack
     * trace is printed.
     */
    public static XMLReader getXmlReader() throws SAXException {
        try {
            SAXParserFactory saxPF = SAXParserFactory.newInstance();
            // The handlers compare localName. Android's reader fills it by default; a JDK
            // reader fills it only when namespace aware.
            saxPF.setNamespaceAware(true);
            SAXParser saxP = saxPF.newSAXParser();
            XMLReader xmlR = saxP.getXMLReader();
            // 禁止加载外部实体
            try {
                xmlR.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlR.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // 解析器不支持该特性时保持默认设置
            }
            return xmlR;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true only if parse runs to the end without an exception; any exception, including
     * one thrown by the handler, is printed and gives false. The stream is closed in finally
     * whenever it is non-null, even when the handler is null and nothing was parsed, so it cannot
     * be read again afterwards.
     */
    public static boolean excuteXmlParser(DefaultHandler dafaultHandler, InputStream is) {
        try {
            if (dafaultHandler == null || is == null) {
                Log.d(LOGCAT, "setXmlReader params is null.");
                return false;
            }
            XMLReader xmlReader = getXmlReader();
            if (xmlReader == null) {
                Log.d(LOGCAT, "xmlReader is null.");
                return false;
            }
            xmlReader.setContentHandler(dafaultHandler);
            InputSource ins = new InputSource(is);
            xmlReader.parse(ins);
            return true;

        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;

    }

}
