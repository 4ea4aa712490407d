/*
 * Parses small XML texts and checks the tree the screens are built from. The canvas element comes
 * out as a section found under the name template with its kind in type, an on_ element as a hook
 * section whose name attribute holds the element name, and loose text as a PCData section whose
 * tag is the text. A document whose root element is never closed yields null instead of a partial
 * tree.
 */
package com.nokia.mid.appl.mupe.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import org.junit.Test;

/** The parser the screens come through: sections, leaves, hooks, text, comments, &u16; text. */
public class XmlParserTest {
    private final XmlParser parser = new XmlParser(null);

    @Test
    public void readsTheScreenTree() {
        // The comment node is expected to leave no section, so the canvas's children are string,
        // group and hook in that order.
        XmlDocument doc = parser.parseXml("<mupe><canvas id='c'><!-- note --><string text='a&u16;QQA=&u16;'/>"
                + "<group id='g'></group><on_select><send v=\"1\"/>hi</on_select></canvas></mupe>", "mupe");
        XmlSection canvas = doc.findSection(doc.getRoot(), "template", false);
        assertEquals("canvas", doc.getValue(canvas, null, "type", null));
        assertEquals("c", doc.getValue(canvas, null, "id", null));
        Enumeration e = doc.getChildren(canvas);
        XmlSection string = doc.getNextSection(e);
        assertEquals("string", string.tag);
        assertEquals("aA", doc.getValue(string, null, "text", null));
        XmlSection group = doc.getNextSection(e);
        assertEquals("g", doc.getValue(group, null, "id", null));
        XmlSection hook = doc.getNextSection(e);
        assertEquals("hook", hook.tag);
        assertEquals("on_select", doc.getValue(hook, null, "name", null));
        assertEquals("1", doc.getValue(doc.findSection(hook, "send", false), null, "v", null));
        // Child 1 of the hook, after the send section, is the text hi.
        XmlSection text = (XmlSection) hook.children.elementAt(1);
        assertTrue(text.isPCData);
        assertEquals("hi", text.tag);
    }

    @Test
    public void anUnclosedDocumentIsNoDocument() {
        // The closing mupe tag is missing here.
        assertNull(parser.parseXml("<mupe><canvas id='c'></canvas>", "mupe"));
    }
}
