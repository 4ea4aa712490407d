/*
 * Holds a tree of XmlSections under one root and gives the operations the client uses to build,
 * search and read it. A section keeps its children in a Vector and its attributes in a Hashtable
 * of XmlParams, both created only on the first add, so every reader treats a null list as empty.
 * Adding with a null parent or section targets the root, while lookups with a null section return
 * null or an empty enumeration. getValue is the base read; the text and int forms return a default
 * when the attribute or its value is missing.
 */
package com.nokia.mid.appl.mupe.xml;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A parsed XML document: a tree of XmlSections whose attributes are XmlParams.
 */
public class XmlDocument {
    private XmlSection root;

    public XmlDocument(XmlSection root) {
        this.root = root;
    }

    public XmlDocument(String rootTag) {
        this(new XmlSection(false, false, false, rootTag, 0, 0));
    }

    public XmlSection getRoot() {
        return root;
    }

    /** Adds section to parent (the root when parent is null) and returns it. */
    public XmlSection addSection(XmlSection parent, XmlSection section) {
        if (parent == null) {
            parent = root;
        }
        // The child list is created on first use, so a section that never had children keeps null
        // here.
        if (parent.children == null) {
            parent.children = new Vector();
        }
        parent.children.addElement(section);
        return section;
    }

    /** Adds a new element (or, with isPCData, a text) named tag. */
    public XmlSection addSection(XmlSection parent, String tag, boolean isPCData) {
        return addSection(parent, new XmlSection(false, isPCData, isPCData, tag, 0, 0));
    }

    public void deleteSection(XmlSection parent, XmlSection section) {
        if (parent != null && parent.children != null) {
            parent.children.removeElement(section);
        }
    }

    /** The first child of parent named tag, searched in depth with recursive. */
    public XmlSection findSection(XmlSection parent, String tag, boolean recursive) {
        // A null parent or a parent without children gives null rather than an error.
        if (parent == null || parent.children == null) {
            return null;
        }
        for (int i = 0; i < parent.children.size(); i++) {
            XmlSection s = (XmlSection) parent.children.elementAt(i);
            if (s.equals(tag)) {
                return s;
            }
            // The search is depth first: a match inside an earlier child is returned before a
            // later sibling with the tag is looked at.
            if (recursive) {
                XmlSection f = findSection(s, tag, true);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** As findSection, matching a compiled section (its tag replaced by its code) by code. */
    public XmlSection findSection(XmlSection parent, String tag, int code, boolean recursive) {
        if (parent == null || parent.children == null) {
            return null;
        }
        for (int i = 0; i < parent.children.size(); i++) {
            XmlSection s = (XmlSection) parent.children.elementAt(i);
            // A section whose tag is null is matched only by tagCode; any other is matched by its
            // tag text.
            if (s.tag == null ? s.tagCode == code : s.equals(tag)) {
                return s;
            }
            if (recursive) {
                XmlSection f = findSection(s, tag, code, true);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    public XmlParam getParameter(XmlSection section, String key) {
        return getValue(section, null, key);
    }

    public void deleteParameter(XmlSection section, String key) {
        if (section != null && section.parms != null) {
            // Removing a key that is not there leaves the table unchanged.
            section.parms.remove(key);
        }
    }

    public void addParameter(XmlSection section, String key, Object value, int type) {
        if (section == null) {
            section = root;
        }
        if (section.parms == null) {
            section.parms = new Hashtable();
        }
        // put replaces any earlier param held under the same key.
        section.parms.put(key, new XmlParam(value, type));
    }

    public void addParameter(XmlSection section, String key, String value) {
        // Type 0 marks the value as plain text.
        addParameter(section, key, value, 0);
    }

    public Enumeration getChildren(XmlSection section) {
        // A missing section or child list yields an empty enumeration rather than null, so callers
        // can loop without checks.
        return (section == null || section.children == null ? new Vector() : section.children).elements();
    }

    public XmlSection getNextSection(Enumeration e) {
        return (XmlSection) e.nextElement();
    }

    public Enumeration getParameters(XmlSection section) {
        return (section == null || section.parms == null ? new Hashtable() : section.parms).keys();
    }

    public String getNextParameter(Enumeration e) {
        return (String) e.nextElement();
    }

    /**
     * The attribute key of section (child null or "parms", the section's parameter list), else of
     * its first child section named child.
     */
    public XmlParam getValue(XmlSection section, String child, String key) {
        // The name "parms" means the section's own parameter list, the same as a null child.
        if (child != null && !child.equals("parms")) {
            section = findSection(section, child, false);
        }
        if (section == null || section.parms == null) {
            return null;
        }
        return (XmlParam) section.parms.get(key);
    }

    public String getValue(XmlSection section, String child, String key, String def) {
        XmlParam p = getValue(section, child, key);
        // A present value is returned through toString, so an Int value comes back as its digits.
        return p == null || p.value == null ? def : p.value.toString();
    }

    public int getInt(XmlSection section, String child, String key, int def) {
        try {
            // The default goes in as text so a missing attribute parses back to def; a value " 12
            // " gives 12 after trim, and "abc" gives def.
            return Integer.parseInt(getValue(section, child, key, "" + def).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
