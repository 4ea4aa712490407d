/*
 * Builds a ContextHolder from a token stream: parseTemplate skips to the TEMPLATE element, passes
 * each LAYOUT element to parseLayout and each BASESLIDE element to parseBaseSlide, and wraps their
 * shared SortedEntryList when TEMPLATE closes. parseLayout stores the layout geometry and adds one
 * Region per REGION tag; parseBaseSlide then finds those regions by id and sets their content from
 * images, text, referenced text, text inputs and image buttons. Elements whose REGIONID names no
 * region are skipped, so the LAYOUT must come before the BASESLIDE for that content to be placed.
 * All three methods read from the same reader, and any failure makes the whole parse return null.
 */
package com.nokia.mid.appl.vira;

/**
 * Parses a template: the regions of its layout and the content of its base slide.
 */
public final class TemplateParser
{
    /**
     * Created by the first getInstance call and then reused.
     */
    private static TemplateParser instance = null;

    private TemplateParser()
    {
    }

    public static TemplateParser getInstance()
    {
        if(instance == null)
            instance = new TemplateParser();
        return instance;
    }

    /**
     * Tokens before the first START_TAG TEMPLATE tag are skipped. Returns null when the stream ends
     * before an END_TAG TEMPLATE tag or when a layout or base slide fails. Synchronized on the one
     * shared instance.
     */
    public synchronized ContextHolder parseTemplate(XmlTokenReader xmlreader, ContentLoader cloader)
    {
        // One list is shared by every LAYOUT and BASESLIDE element inside the template.
        SortedEntryList sortedentrylist = new SortedEntryList();
        XmlTag xmltag;
        // An empty stream gives null.
        if((xmltag = xmlreader.nextToken()) == null)
            return null;
        do
        {
            // Only the first START_TAG TEMPLATE is entered; once inside, the inner loop returns in
            // every case.
            if(xmltag.getType() == XmlTag.START_TAG && xmltag.getName().equals("TEMPLATE"))
            {
                do
                {
                    // On its first pass this loop sees the TEMPLATE start tag itself, which
                    // matches no branch and is passed over.
                    if(xmltag.getType() == XmlTag.END_TAG && xmltag.getName().equals("TEMPLATE"))
                        return new ContextHolder(sortedentrylist);
                    if(xmltag.getType() == XmlTag.START_TAG && xmltag.getName().equals("LAYOUT"))
                    {
                        // The LAYOUT tag is passed in because its attributes are read from it,
                        // while the reader has already moved past it.
                        if(!parseLayout(xmltag, xmlreader, sortedentrylist))
                            return null;
                    } else
                    if(xmltag.getType() == XmlTag.START_TAG && xmltag.getName().equals("BASESLIDE"))
                    {
                        if(!parseBaseSlide(xmlreader, sortedentrylist, cloader))
                            return null;
                    }
                }
                while((xmltag = xmlreader.nextToken()) != null);
                // The stream ended inside TEMPLATE.
                return null;
            }
        } while((xmltag = xmlreader.nextToken()) != null);
        return null;
    }

    /**
     * Reads the LAYOUT attributes and its REGION children into the list. Returns true only on an
     * END_TAG LAYOUT tag; a missing HEIGHT or WIDTH, any number that does not parse, or the end of
     * the stream gives false.
     */
    private static boolean parseLayout(XmlTag layoutTag, XmlTokenReader xmlreader, SortedEntryList sortedentrylist)
    {
        XmlTag tag;
        // The token after LAYOUT is read before the attributes are checked, and the loop below
        // starts from it, so a LAYOUT closed straight after its start tag returns true with no
        // regions.
        if((tag = xmlreader.nextToken()) == null)
            return false;
        int height;
        int width;
        // HEIGHT and WIDTH are required and go to setRange with height first; for example
        // HEIGHT="160" WIDTH="128" gives setRange(160, 128).
        if(((String)layoutTag.getAttributes().get("HEIGHT")) != null && ((String)layoutTag.getAttributes().get("WIDTH")) != null)
        {
            try
            {
                height = Integer.parseInt((String)layoutTag.getAttributes().get("HEIGHT"));
                width = Integer.parseInt((String)layoutTag.getAttributes().get("WIDTH"));
            }
            catch(NumberFormatException e)
            {
                return false;
            }
            sortedentrylist.setRange(height, width);
        } else
        {
            return false;
        }
        // TOP goes to setPriority and LEFT to setIndex; both are optional but must parse when
        // present.
        if(((String)layoutTag.getAttributes().get("TOP")) != null)
            try
            {
                sortedentrylist.setPriority(Integer.parseInt((String)layoutTag.getAttributes().get("TOP")));
            }
            catch(NumberFormatException e)
            {
                return false;
            }
        if(((String)layoutTag.getAttributes().get("LEFT")) != null)
            try
            {
                sortedentrylist.setIndex(Integer.parseInt((String)layoutTag.getAttributes().get("LEFT")));
            }
            catch(NumberFormatException e)
            {
                return false;
            }
        if(((String)layoutTag.getAttributes().get("STYLEID")) != null)
            sortedentrylist.setKey((String)layoutTag.getAttributes().get("STYLEID"));
        do
        {
            String regionId = null;
            if(tag.getType() == XmlTag.END_TAG && tag.getName().equals("LAYOUT"))
                return true;
            // Tags other than REGION, such as CONTENT_TAG tokens and unknown elements, are
            // skipped.
            if(tag.getType() == XmlTag.START_TAG || tag.getType() == XmlTag.EMPTY_TAG)
                if(tag.getName().equals("REGION"))
                {
                    regionId = (String)tag.getAttributes().get("ID");
                    String styleId = (String)tag.getAttributes().get("STYLEID");
                    // A REGION without an ID fails the whole layout.
                    if(regionId == null)
                        return false;
                    int top;
                    int left;
                    int regionHeight;
                    int regionWidth;
                    int zIndex;
                    try
                    {
                        // All five attributes are required: Integer.parseInt throws
                        // NumberFormatException on null as well, so a missing one also returns
                        // false.
                        top = Integer.parseInt((String)tag.getAttributes().get("TOP"));
                        left = Integer.parseInt((String)tag.getAttributes().get("LEFT"));
                        regionHeight = Integer.parseInt((String)tag.getAttributes().get("HEIGHT"));
                        regionWidth = Integer.parseInt((String)tag.getAttributes().get("WIDTH"));
                        zIndex = Integer.parseInt((String)tag.getAttributes().get("Z-INDEX"));
                    }
                    catch(NumberFormatException e)
                    {
                        return false;
                    }
                    boolean flag = true;
                    // The flag is false only when string 42, upper-cased, is exactly "N", and
                    // every region gets the same value.
                    if(StringTable.get(42).toUpperCase().equals("N"))
                        flag = false;
                    // Region takes width before height, the reverse of the order in which they
                    // were read.
                    Region region = new Region(regionId, top, left, regionWidth, regionHeight, zIndex, flag);
                    if(styleId != null)
                        region.setStyleName(styleId);
                    sortedentrylist.addEntry(region);
                }
        } while((tag = xmlreader.nextToken()) != null);
        // The stream ended before END_TAG LAYOUT.
        return false;
    }

    /**
     * Reads content elements until an END_TAG BASESLIDE tag and attaches each one to the region
     * named by its REGIONID. Returns false when the stream ends first or when any element fails.
     */
    private static boolean parseBaseSlide(XmlTokenReader xmlreader, SortedEntryList sortedentrylist, ContentLoader cloader)
    {
        XmlTag tag;
        if((tag = xmlreader.nextToken()) == null)
            return false;
        // The loop ends only on END_TAG BASESLIDE; each pass reads the next token before looping
        // again.
        while(tag.getType() != XmlTag.END_TAG || !tag.getName().equals("BASESLIDE"))
        {
            String s = null;
            Region region = null;
            Renderable2 content = null;
            if(tag.getType() == XmlTag.START_TAG || tag.getType() == XmlTag.EMPTY_TAG)
            {
                // Elements naming an unknown region are skipped
                if((s = (String)tag.getAttributes().get("REGIONID")) != null && (region = sortedentrylist.findEntry(s)) == null)
                {
                    if((tag = xmlreader.nextToken()) == null)
                        return false;
                    continue;
                }
                if(tag.getName().equals("IMG"))
                {
                    String src = (String)tag.getAttributes().get("SRC");
                    // IMG needs a REGIONID naming a known region and a SRC; with no REGIONID the
                    // region stays null and the slide fails.
                    if(s == null || src == null || region == null)
                        return false;
                    ImageItem image;
                    if((image = cloader.openStream(src)) == null)
                        return false;
                    content = image;
                    region.setContent(content);
                } else
                if(tag.getName().equals("TEXT"))
                {
                    // The TEXT tag is pushed back for TextParser to read, and the region is
                    // checked only afterwards, so a TEXT with no REGIONID is read up to its end
                    // and then fails the slide.
                    xmlreader.pushBack(tag);
                    TextParser textparser;
                    ScrollableList scrollablelist;
                    if((scrollablelist = (textparser = TextParser.getInstance()).parseText(xmlreader)) == null)
                        return false;
                    if(region == null)
                        return false;
                    content = scrollablelist;
                    region.setContent(content);
                } else
                if(tag.getName().equals("TEXTREF"))
                {
                    String src = (String)tag.getAttributes().get("SRC");
                    if(s == null || src == null || region == null)
                        return false;
                    ScrollableList referencedText;
                    // TEXTREF gets its text list from the content loader's getTemplate, using SRC.
                    if((referencedText = cloader.getTemplate(src)) == null)
                        return false;
                    content = referencedText;
                    region.setContent(content);
                } else
                if(tag.getName().equals("TEXTINPUT"))
                {
                    // As with TEXT, the tag is pushed back for the parser and the region is
                    // checked after the element has been read.
                    xmlreader.pushBack(tag);
                    TextInputParser textinputparser;
                    FramedTextItem framedtextitem;
                    if((framedtextitem = (textinputparser = TextInputParser.getInstance()).parseTextInput(xmlreader)) == null)
                        return false;
                    if(region == null)
                        return false;
                    content = framedtextitem;
                    region.setContent(content);
                } else
                if(tag.getName().equals("IMGBUTTON"))
                {
                    // All three images are opened before the ID and region checks; a missing image
                    // or ID fails the slide.
                    ImageItem upImage = cloader.openStream((String)tag.getAttributes().get("UPIMG"));
                    ImageItem downImage = cloader.openStream((String)tag.getAttributes().get("DOWNIMG"));
                    ImageItem selectedImage = cloader.openStream((String)tag.getAttributes().get("SELECTEDIMG"));
                    String id;
                    if((id = (String)tag.getAttributes().get("ID")) == null || upImage == null || downImage == null || selectedImage == null)
                        return false;
                    TriStateItem tristateitem;
                    tristateitem = new TriStateItem(id, upImage, downImage, selectedImage);
                    if(region == null)
                        return false;
                    content = tristateitem;
                    region.setContent(content);
                }
            }
            // Tags with other names, closing tags and CONTENT_TAG tokens fall through to here
            // and are skipped.
            if((tag = xmlreader.nextToken()) == null)
                return false;
        }
        // Reached only after END_TAG BASESLIDE has been consumed.
        return true;
    }
}
