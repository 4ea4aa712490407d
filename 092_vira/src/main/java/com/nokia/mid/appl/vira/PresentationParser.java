/*
 * Builds a Sequence presentation from a tokenized XML stream in two phases. loadPresentation needs
 * a BLOCK element. It buffers every token up to the HEAD end tag, parses the BODY slides straight
 * from the reader, checks the BLOCK end tag, and only then parses the buffered head, because
 * SEQUENCE shows and WIDGETFOCUS entries refer to slides by ID and widget events refer to shows
 * already read. The later load call links subsequences to their parents, adds text-input rules to
 * each show, binds rule sets to frame items and reorders them by widget focus. The shared
 * instance's baseUrl, set on each loadPresentation, goes into every UrlAction created afterwards,
 * including those made in load.
 */
package com.nokia.mid.appl.vira;

import java.util.Vector;

public final class PresentationParser  {

    // fields
    private static PresentationParser instance = null;
    /**
     * Passed to every UrlAction built here and replaced on each loadPresentation, so actions
     * created in load use the URL of the most recent loadPresentation call.
     */
    private String baseUrl = null;

    // constructors
    private PresentationParser() {
    }

    // methods
    public static PresentationParser getInstance(){
        // Created on first request; every caller then shares this one instance and its baseUrl.
        if (instance == null) {
            instance = new PresentationParser();
        } 
        return instance;        
    } // public static PresentationParser getInstance(){

    /**
     * Returns true only when the stream holds a BLOCK start tag, a head closed by a HEAD end tag,
     * a complete BODY, a BLOCK end tag and a head that parses. comp is filled while the head is
     * parsed, so a false result can leave it partly built.
     */
    public final boolean loadPresentation(XmlTokenReader reader,
                                          ContentLoader loader, Sequence comp,
                                          int kind, String url) {
        baseUrl = url;
        // store all temporary shows and slides
        Vector shows = new Vector(2, 2);
        // slides is filled by parseBody in document order and shows by the sequence parsers; both
        // exist only for this call and serve the ID lookups.
        Vector slides = new Vector(2, 2);

    	// start tag
        XmlTag tag = reader.nextToken();
        // An empty stream fails before any scanning.
        if (tag == null) {
            return false;
        }

        // skip everything up to the first begin tag
        while (tag.getType() == XmlTag.CONTENT_TAG
               || tag.getType() == XmlTag.END_TAG
               || tag.getType() == XmlTag.EMPTY_TAG) {
            // Leading content, end and empty tags are skipped so that the first start tag decides
            // whether this is a BLOCK.
            tag = reader.nextToken();
        }

        // block tag?
        if (tag.getType() == XmlTag.START_TAG
            && tag.getName().equals("BLOCK")) {
            // head start
            tag = reader.nextToken();
            // Head tokens are buffered rather than parsed now because the head refers to slides
            // the body defines. The buffer keeps the HEAD end tag, which parseHead uses as its
            // stop marker.
            Vector head = new Vector();
            while (tag.getType() != XmlTag.END_TAG
                   || !tag.getName().equals("HEAD")) {
                head.addElement(tag);
                tag = reader.nextToken();
            }
            head.addElement(tag);
            head.trimToSize();
            // The body is read directly from the reader and fills slides before any head token is
            // examined.
            if (!parseBody(reader, loader, slides)) {
                return false;
            }

            // skip everything up to the next end tag
            tag = reader.nextToken();
            // Anything between the BODY end tag and the next end tag is skipped; that end tag must
            // close BLOCK.
            while (tag.getType() == XmlTag.CONTENT_TAG
                   || tag.getType() == XmlTag.START_TAG
                   || tag.getType() == XmlTag.EMPTY_TAG) {
                tag = reader.nextToken();
            }
            if (tag.getType() != XmlTag.END_TAG
                || !tag.getName().equals("BLOCK")) {
                return false;
            }
            // kind only takes effect when the HEAD tag has no TYPE attribute or when kind is 110.
            if (!parseHead(head, comp, shows, slides, kind)) {
                return false;
            }
            return true;
        } // if block tag

        // if block tag missing
        return false;
    } // public boolean loadPresentation( ... )

    /**
     * The caller must make sure in is not empty; Vector.elementAt(0) on an empty vector throws
     * ArrayIndexOutOfBoundsException instead of returning null.
     */
    private static XmlTag popToken(Vector in) {
        // pop front
        XmlTag res = (XmlTag) in.elementAt(0);
        in.removeElementAt(0);
        return res;
    }

    /**
     * Expects in to begin with optional content tokens and the HEAD start tag, whose TITLE and
     * TYPE set the sequence title and kind. SEQUENCE, SUBSEQUENCE and WIDGET blocks then go to
     * their parsers, which remove their own tokens from in. Parsing succeeds at the HEAD end tag,
     * and any other token is dropped.
     */
    private boolean parseHead(Vector in, Sequence comp,
                              Vector shows, Vector slides,
                              int kind) {
        // head start
        XmlTag tag = popToken(in);

        // skip CONTENT_TAG tokens
        while (tag.getType() == XmlTag.CONTENT_TAG) {
            tag = popToken(in);
        }

        // head?
        if (tag.getType() == XmlTag.START_TAG) {
            if (!tag.getName().equals("HEAD")) {
                return false;
            }
        } else {
            return false;
        }

        // head tags present
        comp.setTitle((String) tag.getAttributes().get("TITLE"));

        //  assign kind: 110 logo, 111 public, 112 private
        String c = null;
        // A caller kind of 110 overrides any TYPE. Otherwise LOGO maps to 110, PRIVATE in any case
        // to 112, and any other value to 111. For example, TYPE=private gives 112 with kind 111
        // but 110 with kind 110. The kind is set before any sequence is parsed because
        // parseSequence reads it for soft-key mapping.
        if ((c = (String) tag.getAttributes().get("TYPE")) != null) {
            if (c.equalsIgnoreCase("LOGO") || kind == 110) {
                comp.setKind(110);
            } else if (c.equalsIgnoreCase("PRIVATE")) {
                comp.setKind(112);
            } else {
                comp.setKind(111);
            }
        } else {
            // Without TYPE, the caller's kind is kept exactly.
            comp.setKind(kind);
        }

        // head parts
        while ((tag = popToken(in)) != null) {
            // head end
            if (tag.getType() == XmlTag.END_TAG
                && tag.getName().equals("HEAD")) {
                return true;
            }

            // sequence/subsequence
            if (tag.getType() == XmlTag.START_TAG
                && (tag.getName().equals("SEQUENCE")
                    || tag.getName().equals("SUBSEQUENCE"))) {
                // parse head parts
                if (!parseSequence(tag, in, comp, shows, slides)) {
                    return false;
                }
            }

            // widgets
            if (tag.getType() == XmlTag.START_TAG
                && tag.getName().equals("WIDGET")) {
                // Widget events look shows up by SHOWID in shows, so they only find shows from
                // sequences that came earlier in the head.
                if (!parseWidgets(in, comp, slides, shows)) {
                    return false;
                }
            }
        }
        // Reached only if a popped token is null.
        return false;
    } // private boolean parseHead( ... )

    /**
     * type is passed to MenuEntry.mapSoftKey, with 0 for the main sequence and 1 for a subsequence.
     * Either kind of end tag closes the block, whatever the opener was.
     */
    private boolean parseSequence(XmlTag tag, Vector in, Sequence comp,
                                  Vector shows, Vector slides) {
        // 0 for a sequence, 1 for a subsequence
        int type = 0;
        // mediaSeq refers to the new container in both branches, so the shows and loops below are
        // added the same way. actualGroup is set only for a subsequence.
        TrackGroup actualGroup = null;
        MediaSequence mediaSeq = null;
        // sequence/subsequence tag
        String s = null;

        // sequence ID
        if ((s = (String) tag.getAttributes().get("ID"))
            == null) {
            // A missing ID fails before comp is changed.
            return false;
        }

        // subsequence?
        if (tag.getName().equals("SUBSEQUENCE")) {
            type = 1;
            // nextSeqID
            String nextSeqID = null;
            if ((nextSeqID = (String) tag.getAttributes().get("NEXTSEQID"))
                == null) {
                // A subsequence needs NEXTSEQID. resolveLinks later matches the group's getName2
                // against sequence names to pick its parent.
                return false;
            }
            mediaSeq = actualGroup = new TrackGroup(s, nextSeqID);
            // optional end-time synchronization attribute
            String sync = null;
            if ((sync = (String) tag.getAttributes().get(
                    "IGNOREBLOCKENDTIME")) != null) {
                // Only YES in any letter case turns looping on; other values leave the group
                // untouched.
                if (sync.toUpperCase().equals("YES")) {
                    actualGroup.setLooping(true);
                }
            }
            // register the subsequence
            comp.addElement(actualGroup);
        } else { // sequence tag
            // create a MediaSequence and link it to the container object
            mediaSeq = new MediaSequence(s);
            comp.setMainBlock(mediaSeq);
        }

        // contents
        if (in.isEmpty()) {
            return false;
        }
        // Each step removes the first token from in. Running out of tokens before a SEQUENCE or
        // SUBSEQUENCE end tag fails the parse.
        tag = (XmlTag) in.firstElement();
        in.removeElement(tag);
        if (tag == null) {
            return false;
        }

        while (tag.getType() != XmlTag.END_TAG ||
               (!tag.getName().equals("SEQUENCE") &&
                !tag.getName().equals("SUBSEQUENCE"))) {
            // single show
            if (tag.getType() == XmlTag.EMPTY_TAG
                && tag.getName().equals("SHOW")) {

                String id = null, slideID = null;
                int dur = 0;

                // menu entry id
                if ((id = (String) tag.getAttributes().get("ID")) == null) {
                    return false;
                }

                // frame id
                slideID = (String) tag.getAttributes().get("SLIDEID");
                // A missing SLIDEID, or one naming no parsed slide, finds no slide and fails at
                // the frame check below.
                ItemContainer frame = findSlideById(slideID, slides);

                // duration
                String durS = null;
                try {
                    if ( ( durS = (String) tag.getAttributes()
                          .get("DUR") ) == null) {
                        return false;
                    } else {
                        // DUR must be a plain decimal integer; for example, DUR=5s throws
                        // NumberFormatException and fails the parse.
                        dur = Integer.parseInt(durS);
                    }
                } catch (NumberFormatException e) {
                    return false;
                }

                if (id != null && frame != null) {
                    // construct
                    MenuEntry entry = new MenuEntry(id, frame, dur);
                    // The soft-key mapping depends on the kind that parseHead set and on whether
                    // this is a subsequence (type 1) or the main sequence (type 0).
                    entry.mapSoftKey(comp.getKind(), type);
                    // store for rule filtering
                    shows.addElement(entry);
                    // add as a link in parent renderable
                    mediaSeq.addChild(entry);
                    shows.addElement(entry);
                } else {
                    return false;
                }
            }

            // A LOOP start tag begins a SegmentTimeline with a required DUR. Integer.parseInt also
            // throws NumberFormatException for a null string, so a missing DUR fails too.
            if (tag.getType() == XmlTag.START_TAG
                && tag.getName().equals("LOOP")) {
                int dur = 0;
                // show loop
                try {
                    dur = Integer.parseInt((String) tag.getAttributes()
                                           .get("DUR"));
                } catch(NumberFormatException e) {
                    return false;
                }
                SegmentTimeline containee = new SegmentTimeline(dur);
                // The first pass sees the LOOP start tag itself, which matches neither branch, and
                // then advances. The loop ends only at the LOOP end tag, which adds the whole
                // timeline to the sequence as a single child.
                do {
                    // loop end
                    if (tag.getType() == XmlTag.END_TAG &&
                        tag.getName().equals("LOOP")) {
                        // attach the loop to its sequence
                        mediaSeq.addChild(containee);
                        break;
                    }
                    // show in loop
                    if ((tag.getType() == XmlTag.EMPTY_TAG ||
                         tag.getType() == XmlTag.START_TAG) &&
                        tag.getName().equals("SHOW")) {
                        String id = null, slideID = null;
                        int duration = 0;

                        // menu entry id
                        if ((id = (String) tag.getAttributes()
                             .get("ID")) == null) {
                            return false;
                        }

                        // frame id
                        slideID = (String) tag.getAttributes().get("SLIDEID");
                        ItemContainer frame = findSlideById(slideID, slides);

                        // duration
                        String durS = null;
                        try {
                            if ( ( durS = (String) tag.getAttributes().get("DUR") ) == null) {
                                return false;
                            }
                            else {
                                duration = Integer.parseInt(durS);
                            }
                        } catch (NumberFormatException e) {
                            return false;
                        }

                        if (id != null && frame != null) {
                            // construct, schedule and store
                            MenuEntry show = new MenuEntry(id, frame, duration);
                            show.mapSoftKey(comp.getKind(), type);
                            // Shows inside a loop may be start or empty tags. They are scheduled
                            // on the timeline instead of being added to the sequence, but still go
                            // into shows so that widget events can find them.
                            containee.addSegment(show);
                            shows.addElement(show);
                        } else {
                            return false;
                        }
                    }
                    if (in.isEmpty()) {
                        return false;
                    }
                    tag = (XmlTag) in.firstElement();
                    in.removeElement(tag);
                    if (tag == null) {
                        return false;
                    }
                } while (true);
            }
            // The LOOP branch leaves tag on the LOOP end tag, so this advance moves past it; after
            // a show or an ignored token it simply takes the next one.
            if (in.isEmpty()) {
                return false;
            }
            tag = (XmlTag) in.firstElement();
            in.removeElement(tag);
        }
        return true;
    } // private boolean parseSequence( ... )

    /**
     * Skips tokens until a BODY start tag. Inside the body, each SLIDE start or empty tag goes to
     * parseSlide, which consumes that slide's tokens, and every other token is ignored. Succeeds
     * at the BODY end tag and fails if the stream ends first.
     */
    private boolean parseBody(XmlTokenReader reader,
                              ContentLoader loader, Vector slides) {
        XmlTag tag = null;
        // slides, images and buttons
        tag = reader.nextToken();
        if (tag == null) {
            return false;
        }

        do {
            // body start
            if (tag.getType() == XmlTag.START_TAG
                && tag.getName().equals("BODY")) {
                // body parts
                while (null != tag) {
                    // body end
                    if (tag.getType() == XmlTag.END_TAG
                        && tag.getName().equals("BODY")) {
                        return true;
                    }
                    // slide parts
                    if ( ( tag.getType() == XmlTag.START_TAG
                          || tag.getType() == XmlTag.EMPTY_TAG )
                         && tag.getName().equals("SLIDE")) {
                        // parseSlide reads up to the SLIDE end tag, so the nextToken below sees
                        // what follows the slide.
                        if (!parseSlide(tag, reader, loader, slides)) {
                            return false;
                        }
                    }
                    tag = reader.nextToken();
                } // while ( null != tag )
                // The stream ended inside the body.
                return false;
            } // if ( tag.getType() == XmlTag.START_TAG && ...
            tag = reader.nextToken();
        } while (null != tag);
        return false;
    } //  private boolean parseBody( ... )

    /**
     * Builds one ItemContainer from a SLIDE tag. TEMPLATE names a font context held by the loader
     * and ID names the slide; both are required. Child elements fill regions by REGIONID until the
     * SLIDE end tag, and an empty SLIDE tag has no children. A missing attribute, an unloadable
     * resource or a region that setActionByName refuses fails the whole slide, and then nothing is
     * added to slides.
     */
    private static boolean parseSlide(XmlTag tag, XmlTokenReader reader,
                                      ContentLoader loader, Vector slides) {
        ItemContainer slide = null;
        ResourceRegistry res = null; 
        SortedEntryList fontAtt = null;
        ScrollableList text = null;
        ContextHolder cont = null;
        String attValue = (String) tag.getAttributes().get("TEMPLATE");
        String slid = (String) tag.getAttributes().get("ID");
        String stylesheetID = (String) tag.getAttributes().get("STYLESHEET");

        if (attValue != null && slid != null) {
            // attach font attributes
            if ((cont = loader.getFont(attValue)) == null) {
                return false;
            }
            // create the slide
            if ( ( fontAtt = cont.getContext() ) == null) {
                return false;
            }
            slide = new ItemContainer(slid, fontAtt);
        }
        else {
            return false;
        }
        
        // an empty slide tag has no regions
        if (tag.getType() != XmlTag.EMPTY_TAG) {
            // regions with contents
            tag = reader.nextToken();
            if (tag == null) {
                return false;
            }

            // All end tags, and start or empty tags with names other than the five handled here,
            // are skipped.
            while (tag.getType() != XmlTag.END_TAG ||
                   !tag.getName().equals("SLIDE")) {
                // REGIONID
                attValue = (String) tag.getAttributes().get("REGIONID");
                if ((tag.getType() == XmlTag.START_TAG ||
                     tag.getType() == XmlTag.EMPTY_TAG)) {
                    // image regions
                    if (tag.getName().equals("IMG")) {
                        String img_url = (String) tag.getAttributes()
                                             .get("SRC");
                        if (attValue == null || img_url == null) {
                            return false;
                        }
                        else {
                            // The image comes from the loader under SRC exactly as written; a
                            // false from setActionByName fails the slide.
                            if (!slide.setActionByName(attValue,
                                                       loader.openStream(img_url))) {
                                return false;
                            }
                        }
                    } // if img tag
                    // text regions
                    else if (tag.getName().equals("TEXT")) {
                        // store reg id
                        String reg = (String) tag.getAttributes()
                                         .get("REGIONID");
                        // pass head to TextParser
                        XmlTag t_head = tag;
                        // The TEXT tag is pushed back so that parseText starts from the element's
                        // own tag; REGIONID is read before that, and a null result fails the
                        // slide.
                        reader.pushBack(t_head);
                        // try to parse primary text content
                        if ( ( text = TextParser
                                          .getInstance()
                                          .parseText(reader) ) == null ) {
                            return false;
                        }
                        // commit text region
                        if (reg != null) {
                            if (!slide.setActionByName(reg, text)) {
                                return false;
                            }
                        }
                        else {
                            return false;
                        }
                    } // text tag
                    else if (tag.getName().equals("TEXTREF")) {
                        // store region ID
                        String reg = (String) tag.getAttributes()
                                         .get("REGIONID");
                        String actualID = (String) tag.getAttributes()
                                              .get("SRC");
                        if (reg == null || actualID == null) {
                            return false;
                        }
                        // TEXTREF uses a ScrollableList the loader holds under SRC instead of
                        // parsing inline text; an unknown SRC fails the slide.
                        text = loader.getTemplate(actualID);
                        if (text == null) {
                            return false;
                        }
                        else {
                            if (!slide.setActionByName(reg, text)) {
                                return false;
                            }
                        }
                    } // textref tag
                    // textinput tags
                    else if (tag.getName().equals("TEXTINPUT")) {
                        // store reg id
                        String reg = (String) tag.getAttributes()
                                         .get("REGIONID");
                        // store head
                        XmlTag t_head = tag;
                        // pass head to TextInputParser
                        reader.pushBack(t_head);
                        // try to parse text input
                        FramedTextItem ep = TextInputParser.getInstance()
                                             .parseTextInput(reader);
                        // As with TEXT, the TEXTINPUT tag was pushed back for parseTextInput, and
                        // a null item fails the slide.
                        if (ep == null) {
                            return false;
                        }
                        
                        // commit input region
                        if (reg != null) {
                            if (!slide.setActionByName(reg, ep)) {
                                return false;
                            }
                        }
                        else {
                            return false;
                        }
                    } // textinput tag
                    else if (tag.getName().equals("IMGBUTTON")) {
                        // store region ID
                        String reg = (String) tag.getAttributes()
                                         .get("REGIONID");
                        // store IDs
                        ImageItem upImg = loader.openStream((String)tag.getAttributes()
                                                        .get("UPIMG"));
                        // All three image attributes are passed to openStream before any null
                        // check. The button ID, all three images and REGIONID must be present to
                        // build the TriStateItem.
                        ImageItem downImg = loader.openStream((String)tag.getAttributes()
                                                        .get("DOWNIMG"));
                        ImageItem selImg = loader.openStream((String)tag.getAttributes()
                                                        .get("SELECTEDIMG"));
                        String bid = (String) tag.getAttributes()
                                         .get("ID");
                        // resolve images and ID
                        if (bid == null || upImg == null || downImg == null
                            || selImg == null || reg == null) {
                            return false;
                        }
                        else {
                            if (!slide.setActionByName(reg, 
                                    new TriStateItem(bid, upImg , downImg,
                                                            selImg))) {
                                    return  false;
                            }
                        }
                    } // imgbutton tag
                } // if begin-or-empty
                // next token
                tag = reader.nextToken();
                // A stream that ends inside a slide fails it.
                if (tag == null) {
                    return false;
                }

            } // while not the end of this slide
        } // if (tag.getType() != XmlTag.EMPTY_TAG)

        // attach pre-defined layout properties, if any
        if (stylesheetID != null) {
            // STYLESHEET names a resource that is applied after all regions are set; an unknown ID
            // fails the slide even when its regions parsed.
            res = loader.getResource(stylesheetID);
            if (res == null) {
                return false;
            }
            slide.applyTheme(res);
        }

        // Slides are appended in document order, so for duplicate IDs findSlideById returns the
        // first one.
        slides.addElement(slide);
        return true;
    } //  private boolean parseSlide( ... )

    /**
     * Consumes a WIDGET block from the head buffer up to its end tag. WIDGETEVENT tags become rule
     * sets on shows. WIDGETFOCUS tags queue a FieldHolder holding WIDGETID and a numeric FOCUSSEQ
     * on the slide named by SLIDEID. Running out of tokens before the WIDGET end tag fails.
     */
    private boolean parseWidgets(Vector in, Sequence comp, Vector slides,
                                 Vector shows) {
        XmlTag tag = null;

        if (in.size() > 0) {
            tag = (XmlTag) in.firstElement();
            in.removeElement(tag);
        }

        if (tag == null) {
            return false;
        }

        do {
            // widget end
            if (tag.getType() == XmlTag.END_TAG
                    && tag.getName().equals("WIDGET")) {
                return true;
            }

            // rule stuff
            if (tag.getType() == XmlTag.START_TAG
                || tag.getType() == XmlTag.EMPTY_TAG) {
                // widget event
                if (tag.getName().equals("WIDGETEVENT")) {
                    if (!parseWidgetEvent(tag, in, comp, shows)) {
                        return false;
                    }
                }

                // widget focus
                if (tag.getName().equals("WIDGETFOCUS")){
                    String slideID = (String) tag.getAttributes().get("SLIDEID");
                    String widgetID = (String) tag.getAttributes().get("WIDGETID");
                    String s_focusSequence = (String) tag.getAttributes().get("FOCUSSEQ");
                    int focusSequence = 0;

                    // SLIDEID, WIDGETID and FOCUSSEQ are all required, FOCUSSEQ must parse as an
                    // int, and the slide must already exist.
                    if (slideID == null || widgetID == null || s_focusSequence == null) {
                        return false;
                    }
                    try{
                        focusSequence = Integer.parseInt(s_focusSequence);
                    } catch(NumberFormatException e) {
                        return false;
                    }
                    ItemContainer slide = null;
                    if ((slide = findSlideById(slideID, slides)) == null) {
                        return false;
                    }
                    slide.enqueue(new FieldHolder(widgetID, focusSequence));
                }
            }

            if (in.size() > 0) {
                tag = (XmlTag) in.firstElement();
                in.removeElement(tag);
            } else {
                tag = null;
            }
        } while (tag != null);
        return false;
    }

    /**
     * Builds a RuleSet keyed by WIDGETID that targets GOTOSEQID and collects POST and LINK rules
     * from its children. When the WIDGETEVENT end tag arrives, the rule set is attached to the
     * show named by SHOWID. An empty WIDGETEVENT attaches a rule set with no rules at once.
     */
    private boolean parseWidgetEvent(XmlTag tag, Vector in, Sequence comp,
                                     Vector shows) {
      RuleSet rule = null;
      MenuEntry e = null;
      String showID = (String)tag.getAttributes().get("SHOWID");
      String eventID = (String)tag.getAttributes().get("WIDGETID");
      String gotoSeqID = (String)tag.getAttributes().get("GOTOSEQID");
      XmlTag t_head = null;

      if (showID == null || eventID == null || gotoSeqID == null ) {
        return false;
      }

      rule =  new RuleSet(eventID, gotoSeqID, comp);

      if (tag.getType() != XmlTag.EMPTY_TAG) {
        //rules start
        if (in.size() > 0) {
            t_head = (XmlTag)in.firstElement();
            in.removeElement(t_head);
        }
        else {
            t_head = null;
        }

        if (t_head == null) {
          return false;
        }
        do {
            // rule block end tag?
            if (t_head.getType() == XmlTag.END_TAG
                && t_head.getName().equals("WIDGETEVENT")) {
                // The show lookup waits until the child tokens are read, so an unknown SHOWID
                // fails only after the whole block is consumed.
                if ((e = findShowById(showID, shows)) == null) {
                    return false;
                }
                e.addChild(rule);
                return true;
            }

            // rules
            if  (t_head.getType() == XmlTag.START_TAG ||
                t_head.getType() == XmlTag.EMPTY_TAG) {
                // post rule
                if (t_head.getName().equals("POST")) {
                    UrlAction act = null;
                    if ((act = parsePost(t_head, comp)) == null){
                        return false;
                    } else {
                        rule.addRule(act);
                    }
                } else if (t_head.getName().equals("LINK")) { // link rule
                    // parseLink adds its own UrlAction to rule and handles any POST tags nested in
                    // the LINK.
                    if (!parseLink(rule, t_head, in, comp)) {
                        return false;
                    }
                }
            }

            // next token
            if (in.size() > 0) {
                t_head = (XmlTag)in.firstElement();
                in.removeElement(t_head);
            }
            else {
                t_head = null;
            }

        } while(t_head != null);
        return false;
      } else {
        if ((e = findShowById(showID, shows)) == null) {
          return false;
        }
        e.addChild(rule);
        return true;
      }
    }

    /**
     * Adds one UrlAction for the LINK's HREF to rule, with ALTSEQID as label and a title taken
     * from any %%...%% part of the HREF. Nested POST tags become follow-on actions via setNext.
     * For a non-empty LINK, tokens are read until the LINK end tag, and running out first fails.
     */
    private boolean parseLink(RuleSet rule, XmlTag t_head, Vector in,
                                           Sequence comp) {
      UrlAction oURL = null;
      UrlAction oPost = null;
      String attValue = null;
      String subtitle = null;
      String label = null;
      XmlTag tag = null;

      // peek at the next token without removing it
      if (in.size() > 0) {
        // The next token is only peeked, not removed, so an empty LINK leaves it in place for
        // parseWidgetEvent. An empty in still fails, even for an empty LINK.
        tag = (XmlTag)in.firstElement();
      }
      else {
        tag = null;
      }

        if (tag == null) {
            return false;
        }
        String txtTitle = (String)t_head.getAttributes().get("HREF");
        label = (String)t_head.getAttributes().get("ALTSEQID");

        if (txtTitle == null) {
            return false;
        }

        // try to figure out a subtitle
        if (txtTitle.startsWith("sms:")) {
            // For an sms: HREF with a query, the title comes from the query and the value is
            // everything after the first =. For example, sms:123?body=%%name%% gives title name,
            // value %%name%% and txtTitle sms:123. Without a ?, both stay null.
            int to = txtTitle.indexOf("?");
            if (to != -1) {
                subtitle = findBetweenPercents(txtTitle.substring(to, txtTitle.length()));
                attValue = txtTitle.substring(txtTitle.indexOf("=")+1,
                                              txtTitle.length());
                txtTitle = txtTitle.substring(0,to);
            }
        } else{
            // For other HREFs, the whole HREF becomes the value and the title is any %%...%% text
            // in it; for example, x%%pin%% gives title pin.
            subtitle = findBetweenPercents(txtTitle);
            attValue = txtTitle;
        }

        oURL = new UrlAction(2, txtTitle, null, attValue, baseUrl);
        // linkPosts later uses this title to bind the action to the text input with that ID.
        oURL.setTitle(subtitle);
        oURL.setLabel(label);
        rule.addRule(oURL);

        if (t_head.getType() != XmlTag.EMPTY_TAG) {
            do {
                if(tag.getType() == XmlTag.END_TAG &&
                   tag.getName().equals("LINK")) {
                    return true;
                }
                if (tag.getType() == XmlTag.START_TAG
                    || tag.getType() == XmlTag.EMPTY_TAG) {
                    if(tag.getName().equals("POST")) {
                        if ((oPost = parsePost(tag,comp)) == null){
                            return false;
                        } else {
                            oURL.setNext(oPost);
                        }
                    }
                }
                if (in.size() > 0) {
                    tag = (XmlTag)in.firstElement();
                    in.removeElement(tag);
                } else {
                    tag = null;
                }
            } while(tag != null);
            return false;
        } else {
            return true;
        }
    }

  // returns the text between a "%%" pair and the next "%%", or null
  private static String findBetweenPercents(String s) {
    // Only the first % in s is examined, so a lone % before the pair yields null. For
    // ab%%name%%cd, p moves to 3, e is 8, the character at 9 is %, and the result is name. A % at
    // the very end makes charAt go past the string, which is caught and returns null.
    String str = null;
    int p = 0;
    int e = 0;
    try{

      if ((p = s.indexOf("%")) != -1 &&
          s.charAt(p+1) == '%') {
        p++;
        if ( ( e = s.indexOf("%", p+1) ) != -1 && s.charAt(e+1) == '%') {
          str = s.substring(p+1, e);
        }
      }
    } catch(IndexOutOfBoundsException err) {
      return null;
    }
     return str;
  }

    /**
     * Builds a UrlAction from a POST tag; only ID is required, and null means failure. The target
     * is the owner's baseUrl followed by HREF and a slash, or by intres/ when HREF is absent, so
     * base B with HREF up gives Bup/. CONTENT is passed through, and TEXTINPUTID becomes the title
     * that linkPosts later resolves to a text input.
     */
    private UrlAction parsePost(XmlTag tag, Sequence comp) {
        String attValue = null;
        String title = null;
        String content = null;
        String id = null;
        UrlAction post = null;

        id = (String)tag.getAttributes().get("ID");
        content = (String)tag.getAttributes().get("CONTENT");
        title = (String)tag.getAttributes().get("TEXTINPUTID");
        attValue = (String)tag.getAttributes().get("HREF");

        if (id == null) {
          return null;
        } else {
          StringBuffer sb = new StringBuffer(comp.getOwner().baseUrl);
          if (attValue != null) {
            sb.append(attValue);
            sb.append('/');
          } else {
            sb.append("intres/");
          }
          post = new UrlAction(1, sb.toString(),
                                          id, content, baseUrl);
          post.setClientInfo(comp.getOwner());
          if (title != null) {
            post.setTitle(title);
          }
          return post;
        }
    }

    /**
     * Second phase, for a Sequence filled by loadPresentation. It links subsequences to their
     * parents, then adds text-input rules and binds rule sets, and returns the result of
     * resolveTargets.
     */
    public final boolean load(Sequence comp) {
        boolean res = false;
        resolveLinks(comp);
        res = resolveActions(comp);
        return res;
    } // public final boolean load( ... )

    /**
     * A subsequence whose getName2 equals the main block's name gets the main block as parent.
     * Otherwise the group of that name, if any, becomes its parent, and an unmatched group is left
     * as it is.
     */
    private static void resolveLinks(Sequence comp) {
        TrackGroup tg = null;

        for (int i=0; i<comp.elements.size(); i++) {
           tg = (TrackGroup)comp.elements.elementAt(i);
            if (tg.getName2().equals(comp.mainBlock.getName())) {
                tg.setParent(comp.mainBlock);
                continue;
            }
            TrackGroup peer = comp.findElementByName(tg.getName2());
            if (peer != null) {
                tg.setParent(peer);
            }
        }
    } // private static void resolveLinks( ... )

    private boolean resolveActions(Sequence comp) {
        // attachPosts runs first so that the rule sets it adds are also bound and filtered by
        // resolveTargets.
        attachPosts(comp);
        return resolveTargets(comp);
    } // private boolean resolveActions( ... )

    /**
     * For each show, every FramedTextItem among getParentChildren gets a rule set keyed by its
     * title. That rule set holds a UrlAction built with 0 whose input source is the item, and the
     * item is then told to ensureText.
     */
    private void attachPosts(Sequence comp) {
        Vector allSlides = null;
        Vector links = null;
        MenuEntry e = null;
        RuleSet m = null;
        UrlAction act = null;
        Renderable2 child = null;

        allSlides = collectSlides(comp);

        if (allSlides != null) {
            // for all shows
            for (int i=0; i<allSlides.size(); i++) {
                // current show
                e = (MenuEntry)allSlides.elementAt(i);
                links = e.getParentChildren();
                // for all fields
                for (int j=0; j<links.size(); j++) {
                    // get next child
                    child = (Renderable2)links.elementAt(j);
                    // set a rule
                    if (child instanceof FramedTextItem) {
                        m = new RuleSet(((RequestState)child).getTitle(), null, comp);
                        act = new UrlAction(0, null, null, null,
                                            baseUrl);
                        act.setTitle(((FramedTextItem)child).getTitle());
                        act.setIpSource((FramedTextItem)child);
                        m.addRule(act);
                        e.addChild(m);
                        ((FramedTextItem) child).ensureText();
                    } // if
                } // for all children
            } // for all entries
        } // if resolvable
    } // attachPosts( ... )

    /**
     * Gathers the items of the main block, then those of each subsequence in comp.elements order;
     * callers treat each item as a MenuEntry. comp.mainBlock must be set, which happens only when
     * the head had a SEQUENCE.
     */
    private static Vector collectSlides(Sequence comp) {
        Vector allSlides = null;
        Vector linkSlides = null;

        allSlides = new Vector(comp.mainBlock.getAllItems().size());
        linkSlides = comp.mainBlock.getAllItems();

        for (int i=0, s = linkSlides.size(); i < s; i++) {
            allSlides.addElement(linkSlides.elementAt(i));
        }

        TrackGroup tg = null;
        for (int i=0; i<comp.elements.size(); i++) {
            tg = (TrackGroup)comp.elements.elementAt(i);
            linkSlides = tg.getAllItems();
            for (int j=0, s = linkSlides.size(); j < s; j++){
                allSlides.addElement(linkSlides.elementAt(j));
            }
        }
        return allSlides;
    } // collectSlides( ... )


    /**
     * For every show, each child rule set whose key names an item in the show's frame gets that
     * item as context and has its action titles resolved. The children are then replaced by the
     * filterEvents result, so rule sets with no matching frame event are dropped.
     */
    private boolean resolveTargets(Sequence comp) {
        boolean ok = true;
        Vector allSlides = null;
        Vector links = null;
        MenuEntry e = null;
        RuleSet m = null;
        RequestState r  = null;

        ItemContainer frame = null;

        allSlides = collectSlides(comp);

        if (allSlides != null) {
            // for all shows
            for (int i=0; i<allSlides.size(); i++) {
                // current show
                e = (MenuEntry)allSlides.elementAt(i);
                links = e.getChildren();
                // parent frame
                frame = e.getParent();

                if (links != null) {
                    // check for named link events
                    // for all links
                    for (int j=0; j<links.size(); j++) {
                        // get current link
                        m = (RuleSet)links.elementAt(j);

                        if ( (r = frame.findItem(m.getKey())) != null) {
                            m.setContext(r);
                            // attach post destinations
                            if (!linkPosts(m.getRules(), allSlides)){
                                ok = false;
                                break;
                            }
                        }
                    } // for all links
                    // keep the links in the frame's widget order
                    links = filterEvents(links, frame.getEvents());
                    // set event widgets
                    e.setChildren(links);
                } // if children
            } // for all entries
        } // if any
        return ok;
    } // private boolean resolveTargets( ... )

    /**
     * Each action that has a title gets as input source the first text input with that ID across
     * all shows' frames; actions with no title or no match are left unchanged.
     */
    private boolean linkPosts(Vector rules, Vector destinations) {
        // assign post targets
        UrlAction oPost = null;
        FramedTextItem target = null;

        // for each rule get the rule
        for (int i=0; i<rules.size(); i++) {
            oPost = (UrlAction)rules.elementAt(i);
            // if rule has a target for posts
            if (oPost.getTitle() != null) {
                target = findTextInput(oPost.getTitle(), destinations);
                if (target != null) {
                    oPost.setIpSource(target);
                }
            }
        }
        return true;
    }

    /**
     * Frames are searched in collectSlides order, so main-block shows win over subsequence shows
     * for a shared key. The found item is cast to FramedTextItem, so a key naming an item of
     * another type throws ClassCastException.
     */
    private static FramedTextItem findTextInput(String key, Vector slides) {
        FramedTextItem r = null;
        MenuEntry e = null;
        ItemContainer g = null;

        for (int s=0; s < slides.size(); s++) {
            if ( (r = (FramedTextItem)(g = (e = (MenuEntry)slides.elementAt(s)).getParent()).findItem(key)) != null) {
                break;
            }
        }
        return r;
    }

    /**
     * Returns the rule sets reordered to follow events, taking for each event key the first rule
     * set with an equal key. Rules with no matching event are dropped, and a repeated event key
     * takes the same rule twice. For example, rules keyed b, a, c with events a, b give a, b.
     */
    private static Vector filterEvents(Vector rules, Vector events) {
        // size by the smaller of both
        int filterSize = (rules.size() < events.size()) ?
                            rules.size() : events.size();
        Vector out = new Vector(filterSize, 1);

        FieldHolder w = null;
        RuleSet m = null;

        // filter events out of links
        String key = null;
        for (int i=0; i < events.size(); i++) {
            key = (w = (FieldHolder)events.elementAt(i)).getKey();
            for (int l=0; l < rules.size(); l++) {
                m = (RuleSet)rules.elementAt(l);
                if (m.getKey().equals(key)) {
                    out.addElement(m);
                    break;
                }
            }
        }
        out.trimToSize();
        return out;
    } // private static Vector filterEvents( ... )

    /**
     * Linear search that returns the first show whose name equals id, or null; a null id matches
     * nothing.
     */
    private static MenuEntry findShowById(String id, Vector in) {
        MenuEntry out = null;
        MenuEntry rnd = null;

        for (int i=0; i<in.size(); i++) {
            rnd = (MenuEntry)in.elementAt(i);
            if (rnd.getName().equals(id)) {
                out = rnd;
                break;
            }
        }
        return out;
    }

    /**
     * Same first-match linear search over slides; a null or unknown id returns null.
     */
    private static ItemContainer findSlideById(String id, Vector in) {
        ItemContainer g = null;

        for (int i=0; i<in.size(); i++){
            g = (ItemContainer)in.elementAt(i);
            if (g.getName().equals(id)) {
                return g;
            }
        }
        return null;
    }
} // public final class PresentationParser {
