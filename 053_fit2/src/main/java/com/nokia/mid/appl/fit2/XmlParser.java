/*
 * Parses a small XML subset into a flat table with one row per start tag in document order: row[0]
 * is the Integer position of the tag in tagTable, row[1] the lowercased text directly after the
 * start tag, and row[2] a String array of attribute values aligned with that tag's known attribute
 * names. Parsing is a single forward scan over a char array, with the cursor and the current
 * element's name, index, text and attributes kept in fields, so parse is synchronized and the
 * helpers rely on the order parseDocument calls them in. An optional XmlHandler hears about each
 * element, each end tag and errors, and can stop the table from being allocated. Nesting is not
 * recorded in the table.
 */
package com.nokia.mid.appl.fit2;

/**
 * This class is used for parsing XML documents.
 */
public class XmlParser
{

    private XmlHandler listener = null;
    /**
     * Each row holds the tag name at [0] and a String array of attribute names, or null, at [1];
     * both are compared with lowercased input, so entries must be lowercase to match.
     */
    private Object[][] tagTable = null;
    private String declaration = null;
    private String comment = null;
    private int elementCount = 0;
    /**
     * Index of the next char to read.
     */
    private int position = 0;

    /**
     * Name of the first element, recorded only when a listener is set.
     */
    private String openTag = null;
    private String tagName = null;
    private Integer tagIndex = null;
    /**
     * Holds the text read after a start tag, not an attribute name.
     */
    private String attrName = null;
    private String[] knownAttrs = null;
    private String[] attrValues = null;


    /**
     * Constructor
     *
     * @param tagTable  the table to be used for indexing the element names
     */
    public XmlParser(Object[][] tagTable)
    {
        setTagTable(tagTable);
    }

    /**
     * Sets the tag table.
     *
     * @param tagTable the table to be used for indexing the element names
     */
    public void setTagTable(Object[][] tagTable)
    {
        this.tagTable = tagTable;
        this.declaration = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
        this.comment = "<!-- (C) Example Vendor 2004 - 2005 -->";
    }

    /**
     * Sets the <code>XmlHandler</code> which is used to notify on the
     * actions to take.
     *
     * @param handler <code>XmlHandler</code>
     */
    public void setListener(XmlHandler handler)
    {
        this.listener = handler;
    }

    /**
     * Parses the given xml document storing the contents
     * in a two-dimensional array.
     *
     * @param xmlDoc  the xml document to parse
     *
     * @return an array with indexed elements and their attributes as values.
     */
    public synchronized Object[][] parse(String xmlDoc)
    {
        Object[][] structure = null;

        if ((xmlDoc == null) || (tagTable == null))
        {
            return null;
        }

        this.openTag = null;
        // Scanning skips the declaration only when the document starts with exactly this text,
        // compared ignoring case; otherwise it starts at 0 and any other declaration is parsed as
        // an element named like "?xml", which fails unless tagTable holds that name.
        this.position = this.declaration.length();

        String header =
            xmlDoc.substring(0, Math.min(this.position, xmlDoc.length())).toLowerCase();

        if (!header.equals(this.declaration.toLowerCase()))
        {
            this.position = 0;
        }

        countElements(xmlDoc);

        int structLength = 3;

        // When a listener's handleStatus returns false the table stays null, yet the document is
        // still parsed for the callbacks and parse returns null.
        if (allocateTable())
        {
            structure = new Object[this.elementCount][structLength];
        }

        try
        {
            // Any exception during parsing, including the first read of an empty document, ends in
            // null.
            if (parseDocument(xmlDoc.toCharArray(), structure))
            {
                return structure;
            }
            else
            {
                return null;
            }
        }
        catch (Throwable th)
        {
            th.printStackTrace();
            return null;
        }
    }


    private char parseAttributes(char[] ch,
        Object[][] structure, int elementNumber)
    {
        char c = readChar(ch);
        this.attrValues = null;

        while ((c == ' ') && (this.position < ch.length))
        {
            c = readChar(ch);
        }

        while ((c != '/') && (c != '>'))
        {
            // The first char of the name was already read into c, so the name starts one position
            // back; readName stops at '=', which endPos then excludes.
            int startPos = this.position - 1;

            // Expects name="value" with no spaces around '=' and a double quote, since the next
            // step skips one char blindly.
            c = readName(ch);

            int endPos = this.position - 1;

            String attrRead = new String(ch, startPos, endPos - startPos);
            attrRead = attrRead.toLowerCase();

            // Steps over the opening quote of the value.
            this.position++;
            startPos = this.position;
            c = readUntil(ch, '"');
            endPos = this.position - 1;

            String value = new String(ch, startPos, endPos  - startPos);

            Integer elementIndex = this.tagIndex;
            int attributeIndex =
                findAttr(attrRead, elementIndex.intValue());

            // Attributes not listed for the tag are dropped. The value array is created on the
            // first match with one slot per known name, so unmatched names stay null; with names
            // {"id","name"}, name="X" id="7" gives ["7","X"]. If none match, row[2] is null;
            // values keep their case.
            if (attributeIndex != -1)
            {
                this.knownAttrs =
                    (String[])this.tagTable[elementIndex.intValue()][1];

                if ((this.attrValues == null) && (this.knownAttrs
                    != null))
                {
                    this.attrValues = new String[this.knownAttrs.length];
                }

                if (this.knownAttrs != null)
                {
                    this.attrValues[attributeIndex] = value;
                }
            }

            c = readChar(ch);
            while ((c == ' ') && (this.position < ch.length))
            {
                c = readChar(ch);
            }
        }

        if (structure != null)
        {
            structure[elementNumber][2] = this.attrValues;
        }

        return c;
    }

    /**
     * Stops at stopCharacter, which is excluded; newlines inside the text are dropped by readChar,
     * and the text is lowercased but not trimmed.
     */
    private char parseText(char[] ch, Object[][] structure,
        int elementNumber, char stopCharacter)
    {
        int startPos = this.position;
        char c = readUntil(ch, stopCharacter);
        int endPos = this.position - 1;
        this.attrName = new String(ch, startPos, endPos - startPos);
        this.attrName = this.attrName.toLowerCase();

        if (structure != null)
        {
            structure[elementNumber][1] = this.attrName;
        }

        return c;
    }

    /**
     * The block ends at the first '>' after "<!", whatever it contains; the char following that
     * '>' is returned.
     */
    private char skipComment(char[] ch)
    {
        char c = readChar(ch);
        while ((c != '>') && (this.position < ch.length))
        {
            c = readChar(ch);
        }

        return readChar(ch);
    }

    /**
     * End tags only reach the listener; the table is not changed by them.
     */
    private char parseEndTag(char[] ch)
    {
        int startPos = this.position;
        char c = readName(ch);
        int endPos = this.position - 1;
        this.tagName = new String(ch, startPos, endPos - startPos);
        this.tagName = this.tagName.toLowerCase();
        parseEndName(this.tagName);
        c = readChar(ch);
        return c;
    }

    private char parseStartTagName(char[] ch,
        Object[][] structure, int elementNumber)
    {
        char c;
        int startPos = this.position;
        c = readName(ch);
        int endPos = this.position - 1;
        this.tagName = new String(ch, startPos, endPos - startPos);
        this.tagName = this.tagName.toLowerCase();
        this.tagIndex = findTag(this.tagName);

        // An unknown tag name aborts the whole parse, which parseDocument turns into false.
        if (this.tagIndex == null)
        {
            reportError("Element:" + this.tagName + " not found");
            throw new IllegalArgumentException(this.tagName
                + " not found");
        }

        if (structure != null)
        {
            structure[elementNumber][0] = this.tagIndex;
        }

        return c;
    }

    private boolean parseDocument(char[] ch, Object[][] structure)
    {
        char c = '\0';
        int len = ch.length;
        int elementNumber = -1;
        c = readChar(ch);

        try
        {
        while (this.position < len)
        {
            if (c == '<')
            {
                c = readChar(ch);
                switch (c)
                {
                case '!':
                    c = skipComment(ch); // Ignores the commentary block.
                    break;

                case '/':
                    c = parseEndTag(ch); // Handles an end element tag.
                    break;

                default:
                    // Puts back the first char of the name, which the switch consumed.
                    this.position--;
                    elementNumber++;
                    c = parseStartTagName(ch, structure, elementNumber);

                    // After the name only '>' or a space may follow, so <a/> without attributes is
                    // rejected below, while <a x="1"/> is accepted through parseAttributes.
                    switch (c)
                    {
                    case '>':
                        c = readChar(ch);
                        // Text is taken only right after a start tag; text after an end tag or a
                        // self-closed element reaches the outer else and is rejected.
                        if (c != '<')
                        {
                            --this.position;
                            c = parseText(ch, structure, elementNumber, '<');
                        }
                        break;

                    case ' ':
                        c = parseAttributes(ch, structure, elementNumber);

                        switch (c)
                        {
                            case '/' :
                            {
                                // Consumes the '>' of "/>" and reads the char after it.
                                readChar(ch);
                                c = readChar(ch);
                                break;
                            }
                            case '>' :
                                c = readChar(ch);

                                if (c != '<')
                                {
                                    --this.position;
                                    c = parseText(ch, structure, elementNumber, '<');
                                }
                                break;
                        }
                        break;

                    default:
                        reportError("Document not valid");
                        throw
                            new IllegalArgumentException("Document not valid");
                    }

                    // Fires after the start tag and its text are read, not at the matching end
                    // tag.
                    notifyElementEnd(elementNumber);
                    break;
                }
            }
            else
            {
                // Between markup only newlines are skipped by readChar, so a space, tab or
                // carriage return where '<' is expected lands here.
                reportError("Document not valid");
                throw new IllegalArgumentException("Document not valid");
            }
        }
        }
        catch (IndexOutOfBoundsException iEx)
        {
            // Reading outside the array or slicing with bad bounds on malformed input ends here
            // with false.
            reportError("IndexOutOfBoundsException");
            iEx.printStackTrace();
            return false;
        }
        catch (IllegalArgumentException iEx)
        {
            iEx.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * At the end of input the last char is returned again without advancing, which lets the
     * callers' loops stop on their position checks. Every '\n' is skipped, so newlines never reach
     * names, values or text.
     */
    private char readChar(char[] ch)
    {
        char c = '\0';

        if (this.position >= ch.length)
        {
            return ch[this.position - 1];
        }

        c = ch[this.position++];

        while (c == '\n')
        {
            if (this.position >= ch.length)
            {
                return c;
            }

            c = ch[this.position++];
        }

        return c;
    }

    /**
     * Stops on a space, '=', '/', '>' or '"', returning that char with the cursor just past it.
     */
    private char readName(char[] ch)
    {
        char c = readChar(ch);

        while ((c != ' ') && (c != '=') && (c != '/') && (c != '>')
            && (c != '"') && (this.position < ch.length))
        {
            c = readChar(ch);
        }

        return c;
    }

    private char readUntil(char[] ch, char breakAt)
    {
        char c = readChar(ch);

        while ((c != breakAt) && (this.position < ch.length))
        {
            c = readChar(ch);
        }

        return c;
    }

    /**
     * The first row whose name equals the key wins.
     */
    private Integer findTag(String key)
    {
        int dimension = this.tagTable.length;

        for (int index = 0; index < dimension; ++index)
        {
            if (key.equals(this.tagTable[index][0]))
            {
                return new Integer(index);
            }
        }
        // If no such element tag name was found.
        return null;
    }

    private int findAttr(String key, int tagPosition)
    {
        String[] attrs = (String[])this.tagTable[tagPosition][1];

        if (attrs == null)
        {
            return -1;
        }

        int attrsDimension = attrs.length;

        for (int index = 0; index < attrsDimension; ++index)
        {
            if (key.equals(attrs[index]))
            {
                return index;
            }
        }
        // If no such attribute was found.
        return -1;
    }

    /**
     * Sizes the table as the '<' count minus the "</" and "<!--" counts from the cursor; every '<'
     * counts, including one inside a comment. Example: <a><b x="1"/></a> has 3, 1 and 0, giving 2
     * rows.
     */
    private void countElements(String doc)
    {
        int startTags = 0;
        int endTags = 0;
        int commentarry = 0;

        int startCount = doc.indexOf('<', this.position);

        while (startCount != -1)
        {
            startCount = doc.indexOf('<', startCount + 1);
            ++startTags;
        }

        int endCount = doc.indexOf("</", this.position);

        while (endCount != -1)
        {
            endCount = doc.indexOf("</", endCount + 1);
            ++endTags;
        }

        int comentarryCount =
            doc.indexOf("<!--", this.position);

        while (comentarryCount != -1)
        {
            comentarryCount =
                doc.indexOf("<!--", comentarryCount + 1);
            ++commentarry;
        }

        this.elementCount = startTags - endTags - commentarry;
    }

    /**
     * Without a listener the table is always allocated.
     */
    private boolean allocateTable()
    {
        if (this.listener == null)
        {
            return true;
        }

        return this.listener.handleStatus(this.elementCount, this.tagTable);
    }

    /**
     * For the first element the listener also gets startElement with the estimated count, and the
     * name is kept in openTag. The per-element fields are then cleared so values cannot carry into
     * the next element.
     */
    private void notifyElementEnd(int elementNumber)
    {
        if (this.listener != null)
        {
            if (elementNumber == 0)
            {
                this.listener.startElement(this.tagName, this.elementCount, tagTable);
                this.openTag = this.tagName;
            }

            this.listener.handleElement(this.tagName, this.attrName, this.knownAttrs, this.attrValues);
        }

        this.tagName = null;
        this.tagIndex = null;
        this.attrName = null;
        this.knownAttrs = null;
        this.attrValues = null;
    }


    /**
     * Every end tag calls endElement; one whose name equals the first element's also triggers
     * startDocument with that name, including a nested element of the same name.
     */
    private void parseEndName(String tagName)
    {
        if (this.listener != null)
        {
            this.listener.endElement(tagName);

            if (this.openTag.equals(tagName))
            {
                this.listener.startDocument(this.openTag);
            }
        }
    }

    /**
     * handleCount receives the message and the cursor position at the failure.
     */
    private void reportError(String message)
    {
        if (this.listener != null)
        {
            this.listener.handleCount(message, this.position);
        }
    }
}
