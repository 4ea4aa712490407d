package com.nokia.mid.appl.vira;

/**
 * Collects the paragraphs and headings of a TEXT element into a list of text blocks.
 */
public final class TextParser
{
    private static TextParser instance = null;

    private TextParser()
    {
    }

    public static TextParser getInstance()
    {
        if(instance == null)
            instance = new TextParser();
        return instance;
    }

    /**
     * Expects the reader to be at the opening TEXT tag, which the caller pushes back. Returns null
     * when the stream ends before an END_TAG TEXT tag, and the blocks collected so far are lost.
     */
    public synchronized static ScrollableList parseText(XmlTokenReader xmlreader)
    {
        ScrollableList scrollablelist = new ScrollableList();
        String styleId = null;
        StringBuffer newBuffer = null;
        StringBuffer buffer = null;
        XmlTag tag;
        if ((tag = xmlreader.nextToken()) == null)
            return null;
        else if (tag.getType() == XmlTag.EMPTY_TAG) {
            // An EMPTY_TAG first tag reads nothing more and gives an empty text with no style.
            scrollablelist.setText("", null);
        }
        else {
            // Skip to the first element after the TEXT tag, or to the TEXT end
            while (((tag.getType() != XmlTag.START_TAG && tag.getType() != XmlTag.EMPTY_TAG)
                    || tag.getName().equals("TEXT"))
                    && !(tag.getType() == XmlTag.END_TAG && "TEXT".equals(tag.getName()))) {
                if ((tag = xmlreader.nextToken()) == null)
                    return null;
            }
            buffer = new StringBuffer();
            while (tag != null && (tag.getName() == null
                    || !tag.getName().equals("TEXT") || tag.getType() != XmlTag.END_TAG))
            {
                // An opening P or H starts a new buffer and takes its STYLEID. Text gathered
                // before it is dropped unless a closing P or H came first.
                if ((tag.getType() == XmlTag.START_TAG || tag.getType() == XmlTag.EMPTY_TAG)
                        && tag.getName().equals("P"))
                {
                    styleId = (String) tag.getAttributes().get("STYLEID");
                    newBuffer = new StringBuffer();
                    buffer = newBuffer;
                }
                else if (tag.getType() == XmlTag.START_TAG && tag.getName().equals("H"))
                {
                    styleId = (String) tag.getAttributes().get("STYLEID");
                    newBuffer = new StringBuffer();
                    buffer = newBuffer;
                }
                else if (tag.getType() == XmlTag.START_TAG && tag.getName().equals("S"))
                {
                }
                else if (tag.getType() == XmlTag.CONTENT_TAG)
                {
                    String content;
                    if ((content = tag.getContent()) != null)
                        buffer.append(content);
                }
                else if (tag.getType() == XmlTag.EMPTY_TAG && tag.getName().equals("BR"))
                {
                    buffer.append("\n");
                }
                else if (tag.getType() == XmlTag.END_TAG && tag.getName().equals("S"))
                {
                }
                else if (tag.getType() == XmlTag.END_TAG && (tag.getName().equals("P") || tag.getName().equals("H")))
                {
                    // A block is added only on a closing P or H, using the style of the latest
                    // opening tag.
                    scrollablelist.addItem(new TextBlock(buffer.toString(), styleId));
                    newBuffer = new StringBuffer();
                    buffer = newBuffer;
                }
                if ((tag = xmlreader.nextToken()) == null)
                    return null;
            }

        }

        return scrollablelist;
    }
}
