/*
 * Builds a presentation model from a markup token stream in two phases. loadPresentation checks
 * for a BLOCK start tag and buffers every token up to the HEAD end tag. It then parses BODY slides
 * straight from the parser, and after the BLOCK end tag replays the buffered HEAD tokens to build
 * sequences, subsequences, shows, loops and widget events into the ImageHolder. BODY must be
 * handled before HEAD because shows and widget-focus entries look up slides by id. load is the
 * second phase: it links subsequences to their parents and binds action nodes to slide widgets.
 * The baseUrl field is shared state, so it holds the source URL of the last loadPresentation call
 * when load runs.
 */
package com.nokia.mid.appl.vira;

import java.util.Vector;

public class PresentationLoader {

    /**
     * Created on the first getInstance call and then returned to every caller, so all callers
     * share one baseUrl.
     */
    private static PresentationLoader instance = null;
    
    /**
     * Set by each loadPresentation call and passed to every LinkCommand built by parseLink,
     * parsePost and bindEvents.
     */
    private String baseUrl = null;
    
    private PresentationLoader() {}
    
    public static PresentationLoader getInstance() {
        
        if(instance == null) {
            instance = new PresentationLoader();
        }
        return instance;
    }
    
    /**
     * Returns true only when the BLOCK start tag, the buffered HEAD section, the BODY, the BLOCK
     * end tag and the HEAD replay all succeed. events and slides are local vectors, so parsed
     * results outlive this call only through what is stored into holder. type becomes the default
     * presentation type in parseHeadAndSequences.
     */
    public boolean loadPresentation(ResponseParser parser, 
            ResourceProvider provider, 
            ImageHolder holder, 
            int type, 
            String sourceUrl) {
        
        boolean done = true;
        baseUrl = sourceUrl;
        
        // Initial capacity 2, growing by 2 each time the vector fills.
        Vector events = new Vector(2, 2);        
        Vector slides = new Vector(2, 2);
               
        Element2 element = parser.nextToken();
        
        // At least one token must be read        
        if(element == null) {
            return false;
        }

        // Skip tokens until a start tag
        while(element.getType() == 2|| 
                element.getType() == 3|| 
                element.getType() == 4) {
            element = parser.nextToken();
        }
        
        // The first markup element must be "BLOCK"
        if(element.getType() == 1&& element.getName().equals("BLOCK")) {
            
            // HEAD is buffered, not parsed here, because its SHOW and WIDGETFOCUS entries refer to
            // slides by SLIDEID, and those exist only after parseBody has filled slides.
            element = parser.nextToken();
            Vector headSource = new Vector();                       
               
            // Collects every token up to the first end tag named HEAD.
            while(element.getType() != 3|| !element.getName().equals("HEAD")) {
                headSource.addElement(element);
                element = parser.nextToken();
            }                
            // The HEAD end tag is kept too; parseHeadAndSequences returns true only when it
            // reaches this token.
            headSource.addElement(element);                
            // The buffer only shrinks from here on, as takeNext removes tokens, so spare capacity
            // is released.
            headSource.trimToSize();
            
            // Parse content
            done = parseBody(parser, provider, slides);            
            
            if(!done) {
                return false;
            }                
            
            // Skip tokens until an end tag
            element = parser.nextToken();
            
            while(element.getType() == 2|| 
                    element.getType() == 1|| 
                    element.getType() == 4) {
                element = parser.nextToken();
            }            

            // **** CONTENT END ****                        
            if(element.getType() == 3&& element.getName().equals("BLOCK")) {                
                // The buffered HEAD tokens are parsed only now, when slides is complete.
                done = parseHeadAndSequences(headSource, holder, events, slides, type);
            } else {
                done = false;               
            }
            
        } else {
            done = false;            
        }
        return done;
    }
    
    // Removes the first element from vector
    private Element2 takeNext(Vector tokens) {        
        Element2 next = (Element2)tokens.elementAt(0);  
        tokens.removeElementAt(0);
        return next;
    }

    /**
     * Returns true only on reaching the HEAD end tag. parseSequence and parseWidgets take tokens
     * from the same vector, so when they return, this loop resumes after the end tag they
     * consumed. A WIDGETEVENT can only find shows that were parsed from earlier SEQUENCE blocks,
     * so widgets must follow the sequences they refer to.
     */
    private boolean parseHeadAndSequences(Vector tokens, 
            ImageHolder holder, 
            Vector events, 
            Vector slides,
            int acceleratorId) {
        
        boolean done = true;
        
        // **** HEAD START ****
        Element2 element = takeNext(tokens);
                
        // Type 2 tokens before the HEAD start tag are skipped.
        while(element.getType() == 2) {            
            element = takeNext(tokens);
        }
        
        // Any other first token, or a missing HEAD start, falls through to the final false.
        if(element.getType() == 1&& element.getName().equals("HEAD")) {
          
            // Set page title            
            holder.setTitle((String)element.getAttributes().get("TITLE"));
                
            // The TYPE attribute overrides the given acceleratorId
            String temp = (String)element.getAttributes().get("TYPE");

            // Example: TYPE="logo" gives 110. TYPE="private" gives 112, unless acceleratorId is
            // 110, because the LOGO test also accepts acceleratorId 110 and runs first. Any other
            // TYPE value gives 111, again unless acceleratorId is 110.
            if(temp != null) {

                // Logo pages
                if(temp.equalsIgnoreCase("LOGO")|| acceleratorId == 110) {
                    holder.setType(110);
                } else if(temp.equalsIgnoreCase("PRIVATE")) {
                    holder.setType(112);
                } else {
                    holder.setType(111);
                }
            } else {

                // By default, use the given acceleratorId
                holder.setType(acceleratorId);
            }      

            // Each HEAD child is taken in turn. Tokens that are neither SEQUENCE, SUBSEQUENCE nor
            // WIDGET start tags are dropped.
            element = takeNext(tokens);
           
            while(element != null) {
                
                // **** HEAD END ****
                if(element.getType() == 3&& element.getName().equals("HEAD")) {
                    return true;
                }
                
                // **** SEQUENCE(S) START ****
                if(element.getType() == 1&& 
                        (element.getName().equals("SEQUENCE")
                        || element.getName().equals("SUBSEQUENCE"))) {
                    
                    // Consumes tokens through the next SEQUENCE or SUBSEQUENCE end tag.
                    done = parseSequence(element, 
                            tokens, 
                            holder, 
                            events, 
                            slides);
                    
                    if(!done) {
                        return false;
                    }
                }          
                
                // **** WIDGET START ****
                if(element.getType() == 1&& element.getName().equals("WIDGET")) {
                    // Consumes tokens through the WIDGET end tag.
                    done = parseWidgets(tokens, holder, slides, events);
                    if(!done) {
                        return false;
                    }                    
                }
                element = takeNext(tokens);
            }
        }
        
        return false;
    }
    
    // **** SEQUENCE START ****
    private boolean parseSequence(Element2 element, 
            Vector tokens, 
            ImageHolder holder, 
            Vector events, 
            Vector slides) {
        
        // A subsequence becomes a GroupSegment, which the later linkSequences pass gives a parent.
        // Any other sequence becomes a plain CompositeSegment added as a sequence of holder. done
        // is never set to false, so reaching an end tag returns true.
        CompositeSegment segment = null;
        boolean done = true;
        int accId = 0;
        ScheduledEvent show = null;
        
        // ID is required for both kinds.
        String id = (String)element.getAttributes().get("ID");

        if(id == null) {
            return false;
        }

        // **** SUBSEQUENCE START ****
        if(element.getName().equals("SUBSEQUENCE")) {
            
            // accId is 1 for shows inside a subsequence and 0 for the main sequence; it is passed
            // to mapEvent together with holder's event map.
            accId = 1;
            
            // NEXTSEQID is required for subsequences and is handed to the GroupSegment
            // constructor.
            String nextSeqId = (String)element.getAttributes().get("NEXTSEQID");

            if(nextSeqId == null) {
                return false;
            }
            
            segment = new GroupSegment(id, nextSeqId);
            
            String lock = (String)element.getAttributes().get("IGNOREBLOCKENDTIME");
                        
            // Compared after toUpperCase, so "yes", "Yes" and "YES" all lock the segment.
            if((lock != null)&& lock.toUpperCase().equals("YES")) {
                ((GroupSegment)segment).setLocked(true);
            }

            // Add to holder
            holder.addSubsequence((GroupSegment)segment);
            
        } else {

            // **** SEQUENCE START ****

            segment = new CompositeSegment(id);
            
            // Add to holder
            holder.addSequence(segment);
        }            
        
        // The first token after the sequence start tag. removeElement removes the first equal
        // entry, which is this same first element.
        element = (Element2)tokens.firstElement();
        tokens.removeElement(element);        
        
        if(element == null) {
            return false;
        }
        
        // Parsing ends at the first end tag named SEQUENCE or SUBSEQUENCE, whichever start tag
        // opened this block.
        while((element.getType() != 3) 
                || (!element.getName().equals("SEQUENCE") 
                && !element.getName().equals("SUBSEQUENCE"))) { 
            
            // **** SHOW START ****
            if((element.getType() == 4)&& element.getName().equals("SHOW")) {
                // At this level only an empty SHOW tag (type 4) is accepted. ID, SLIDEID and DUR
                // are read from it.
                String showId = (String)element.getAttributes().get("ID");
                String slideId = (String)element.getAttributes().get("SLIDEID");
                String temp = (String)element.getAttributes().get("DUR");
                
                int duration = 0;

                try {
                    // Integer.parseInt(null) throws NumberFormatException, so a missing DUR also
                    // fails the parse.
                    duration = Integer.parseInt(temp);
                } catch(NumberFormatException nfe) {
                    return false;
                }
                
                // findSlideById never matches a null id, so a missing SLIDEID also makes slide
                // null and fails.
                DrawableGroup slide = findSlideById(slideId, slides);
                
                if((showId == null) || (slide == null)) {
                    return false;
                }
                
                // Create new show and put to global vector
                show = new ScheduledEvent(showId, slide, duration);                
                // Registers the show in holder's event map under accId.
                show.mapEvent(holder.getEventMap(), accId);
                
                events.addElement(show);
                segment.addShow(show);                
                events.addElement(show);
            }
            
            // **** LOOP START ****
            else if(element.getType() == 1&& element.getName().equals("LOOP")) {

                Track track = null;
                String str = (String)element.getAttributes().get("DUR");
                int duration = 0;
                
                try {
                    duration = Integer.parseInt(str);
                } catch(NumberFormatException nfe) {
                    return false;
                }
                
                track = new Track(duration);
                
                element = (Element2)tokens.firstElement();
                tokens.removeElement(element);         
                
                if(element == null) {
                    return false;
                }
                
                // **** LOOP END ****
                while((element.getType() != 3) 
                    || (!element.getName().equals("LOOP"))) { 

                    // Parse [SHOW/] events inside loop
                    if(((element.getType() == 4)
                        || (element.getType() == 1))
                        && element.getName().equals("SHOW")) {
                        
                        String eventId = (String)element.getAttributes().get("ID");
                        
                        String nextSlideId = (String)element.getAttributes().
                                get("SLIDEID");
                        
                        DrawableGroup nextSlide = 
                                findSlideById(nextSlideId, 
                                slides);
                        
                        String eventDuration = (String)element.getAttributes().get("DUR");
                        int timeline = 0;
                        try {
                            timeline = Integer.parseInt(eventDuration);
                        } catch(NumberFormatException nfe) {
                            return false;
                        }
                        
                        // Checked after DUR is parsed, so a bad DUR fails before a missing ID or
                        // slide is noticed.
                        if((eventId == null) || (nextSlide == null)) {
                            return false;
                        }
                        
                        show = new ScheduledEvent(eventId,
                                nextSlide,
                                timeline);
                        
                        show.mapEvent(holder.getEventMap(), accId);
                        // Loop shows go to the track and to events, but not directly to the
                        // segment; the segment receives them through addLoop.
                        track.addSegment(show);
                        events.addElement(show);                        
                    }
                    element = (Element2)tokens.firstElement();
                    tokens.removeElement(element);
                    
                    if(element == null) {
                        return false;
                    }
                }
                
                // **** LOOP END adding segments ****
                segment.addLoop(track);
            }
            
            // Take next token
            element = (Element2)tokens.firstElement();
            // Consumes the token after a top-level SHOW, after a LOOP end tag, or after any other
            // tag, which is ignored.
            tokens.removeElement(element);
        }       
        
        return done;
    }
    
    // **** BODY START ****
    private boolean parseBody(ResponseParser parser, 
            ResourceProvider provider, 
            Vector slides) {
                
        // Reads from parser until a BODY start tag, then hands each SLIDE start or empty tag to
        // parseSlide. Returns true only when the BODY end tag is reached. If the stream ends
        // before BODY starts or before BODY ends, element is null and the result is false.
        boolean done = true;        
        Element2 element = parser.nextToken();
        
        // **** BODY START ****        
        do {
            if(element.getType() == 1&& element.getName().equals("BODY")) {
                element = parser.nextToken();

                // **** BODY END ****
                while(element != null) {
                    if(element.getType() == 3&& element.getName().equals("BODY")) {
                        break;
                    }

                    // **** SLIDE START **** 
                    if((element.getType() == 1|| element.getType() == 4)
                        && element.getName().equals("SLIDE")) {
                        
                        // parseSlide consumes the slide's children through its SLIDE end tag, or
                        // only the tag itself when it is empty; the next token is read below.
                        done = parseSlide(element, parser, provider, slides);
                        
                        if(!done) {
                            return false;
                        }                       
                    } else {
                        // Read next token
                        element = parser.nextToken();
                        // Non-SLIDE tokens inside BODY are skipped without action.
                        continue;
                    }        
                    
                    // SLIDE  content put to slides vector. Next read the body
                    // element.
                    element = parser.nextToken();
                }       
                
                // Break from outer looping
                break;
            }
            // Token was not "BODY", read another.
            element = parser.nextToken();
        } while(element != null);
        
        // A null element here means the stream ended without a BODY end tag.
        if(element == null) {
            return false;
        }
        
        return done;
    }
    
    // **** TAGNAME SLIDE START ****
    private boolean parseSlide(Element2 element, 
            ResponseParser parser, 
            ResourceProvider provider, 
            Vector slides) {
        
        // Requires TEMPLATE and ID. TEMPLATE names a menu from provider, and that menu's
        // ComponentSpec defines the slide's regions. An empty SLIDE tag is added with no content
        // and no stylesheet. Otherwise each child tag fills a region until the SLIDE end tag. On
        // any failure the slide is not added to slides.
        boolean done = true;
        DrawableGroup slide = null;
        String key = null;
        String regionId = null;
        String id = null;
        Holder menu = null;

        String template = (String)element.getAttributes().get("TEMPLATE");
        id = (String)element.getAttributes().get("ID");
        String style = (String)element.getAttributes().get("STYLESHEET");
        
        // Establish new slide
        if((template != null) && 
                (id != null)){ 
            
            // Either a missing menu or a menu without data fails the whole slide.
            menu = provider.getMenu(template);
            if(menu == null) {
                return false;
            }
            
            ComponentSpec resource = menu.getData();
            
            if(resource == null) {
                return false;
            }
            slide = new DrawableGroup(id, resource);
            
        } else {
            // Must be error            
            return false;
        }
        
        // Type 4 is an empty tag, so it has no children and no SLIDE end tag to look for.
        if(element.getType() != 4) {
            
            // Fetch next...
            element = parser.nextToken();
                        
            if(element == null) {
                return false;
            }              

            // **** SLIDE END ****    
            while(element != null) {                
                
                // Slide end found!
                if((element.getType() == 3)&& element.getName().equals("SLIDE")) {
                    break;
                }                

                // REGIONID is read for every child token. Each branch below checks it for null
                // itself.
                regionId = (String)element.getAttributes().get("REGIONID");
                
                // Parse properties                
                if((element.getType() == 1)|| (element.getType() == 4)) {
                    
                    // **** IMG START ****
                    if(element.getName().equals("IMG")) {
                        
                        // SRC is the key under which provider supplies the image; setValue
                        // returning false, for example for an unknown region, fails the slide.
                        key = (String)element.getAttributes().get("SRC");

                        if((regionId == null) || (key == null)) {
                            return false;
                        } 
                        
                        FontHolder image = provider.getFont(key);
                        
                        if(!slide.setValue(regionId, image)) { 
                            return false;                            
                        }
                    
                    // **** TEXT START ****
                    } else if(element.getName().equals("TEXT")) {
                        
                        String rId = (String)element.getAttributes().get("REGIONID");
                        // The TEXT tag is pushed back so MarkupParser reads it again as the start
                        // of the content it parses. The region id is checked only after parsing,
                        // so the text tokens are consumed either way.
                        parser.pushToken(element);
                        
                        TextItem text = MarkupParser.getInstance().parse(parser);
                        
                        if(text == null) {
                            return false;
                        }

                        if(rId == null) {
                            return false;
                        }
                    
                        slide.setValue(rId, text);
                    
                    // **** TEXTREF START ****
                    } else if(element.getName().equals("TEXTREF")) {
                        
                        key = (String)element.getAttributes().get("SRC");
                        
                        // Notice: neither key nor regionId may be null
                        if((regionId == null) || (key == null)) {
                            return false;
                            
                        } 
                        
                        // TEXTREF takes ready-made text from provider under SRC, instead of
                        // parsing inline content as TEXT does.
                        TextItem text = provider.getSprite(key);
                        
                        if(text == null) {
                            return false;
                        }
                        
                        if(!slide.setValue(regionId, text)) {
                            return false;
                        }                        
                        
                    // **** TEXTINPUT START ****
                    } else if(element.getName().equals("TEXTINPUT")) {
                        
                        // Pushed back so TextInputParser reads the TEXTINPUT tag itself along with
                        // its content.
                        parser.pushToken(element);  
                        TextBox2 input = TextInputParser.getInstance().parse(parser);
                        
                        if(input == null) {
                            return false;
                        }
                                                
                        if(regionId == null) {
                            return false;
                        }

                        slide.setValue(regionId, input);
                    
                    // **** IMGBUTTON START ****
                    } else if(element.getName().equals("IMGBUTTON")) {
                        
                        FontHolder up = null;
                        FontHolder down = null;
                        FontHolder selected = null;

                        // Fetch the button images
                        String upKey = (String)element.getAttributes().get("UPIMG");
                        up = provider.getFont(upKey);
                        String downKey = (String)element.getAttributes().get("DOWNIMG");
                        down = provider.getFont(downKey);
                        String selectedKey =
                                (String)element.getAttributes().get("SELECTEDIMG");
                        selected = provider.getFont(selectedKey);
                        
                        // The button's own ID, not SRC, becomes key here.
                        key = (String)element.getAttributes().get("ID");                        
                        
                        if((key == null) || (up == null) || (down == null)
                            || (selected == null) || (regionId == null)) {                            
                            return false;
                        } 
                        
                        if(!slide.setValue(regionId, new ImageButton(key, up, down, selected))) {
                            return false;
                        }                        
                    }            
                }                
                
                // Tags not named above are ignored.
                element = parser.nextToken();
            }
            
            // The stream ended before the SLIDE end tag.
            if(element == null) {
                return false;
            }
            
            // **** SLIDE END ****
            
            // Set theme 
            if(style != null) {
                
                // Fetch theme by its key
                ThemeRegistry theme = provider.getTheme(style);
                
                if(theme != null) {
                    slide.applyStyle(theme);
                } else {
                    return false;
                }
            }
            
            slides.addElement(slide);
        } else {
            slides.addElement(slide);
        }
        
        return done;
    }
    
    // **** WIDGET START ****
    private boolean parseWidgets(Vector tokens,
            ImageHolder holder,
            Vector slides, 
            Vector events) {
        
        // Consumes buffered HEAD tokens up to the WIDGET end tag, returning true only there.
        // WIDGETEVENT children become action nodes on existing shows. WIDGETFOCUS children add
        // pending focus cells to slides. Running out of tokens first returns false.
        Element2 element = null;
        
        // **** WIDGETEVENTS START ****
        if(tokens.size() > 0) {
            element = (Element2)tokens.firstElement();
            tokens.removeElement(element);        
        }
               
        if(element == null) {
            return false;
        }
        
        while(element != null) {
            
            if(element.getType() == 3&& element.getName().equals("WIDGET")) {
                return true;
            }
                                    
            // **** WIDGETEVENT BLOCK ****
            if(element.getType() == 1|| element.getType() == 4) {
                                                                       
                if(element.getName().equals("WIDGETEVENT")) {
                    
                    boolean done = parseWidgetEvent(element, tokens, holder, events);

                    if(!done) {
                        return false;
                    }
                } else if(element.getName().equals("WIDGETFOCUS")) {
                    
                    // All three attributes are required and FOCUSSEQ must be an integer. For
                    // example, SLIDEID="s1" WIDGETID="b" FOCUSSEQ="2" adds Cell("b", 2) to slide
                    // s1's pending list. matchWidgetEvents later uses that list to choose and
                    // order the slide's action nodes.
                    String pslideId = (String)element.getAttributes().get("SLIDEID");
                    String pwidgetId = (String)element.getAttributes().get("WIDGETID");                    
                    String pfocusSeq = (String)element.getAttributes().get("FOCUSSEQ");
                    int focusSeq = -1;
                    
                    // **** ERROR CAPTURE ****
                    if((pslideId == null) || (pwidgetId == null)
                           || (pfocusSeq == null)) {
                        return false;
                    } else {
                        try {
                            focusSeq = Integer.parseInt(pfocusSeq);
                        } catch(NumberFormatException nfe) {
                            return false;
                        }
                    }
                    
                    DrawableGroup slide = findSlideById(pslideId, slides);
                    
                    if(slide == null) {
                        return false;
                    }
                    
                    // Set focus value
                    slide.addPending(new Cell(pwidgetId, focusSeq));                               
                }            
            }
            
            // An empty buffer sets element to null, which ends the loop with false.
            if(tokens.size() > 0) {
                element = (Element2)tokens.firstElement();
                tokens.removeElement(element);
            } else {
                element = null;
            }
        }        
        
        return false;
    }
    
    // **** WIDGETEVENT START ****
    private boolean parseWidgetEvent(Element2 element, 
            Vector tokens, 
            ImageHolder holder,
            Vector events) {
        
        // Requires SHOWID, WIDGETID and GOTOSEQID to build an ActionNode. The node is attached to
        // the show whose name equals SHOWID. The show is searched in events, so it must come from
        // a sequence parsed earlier in HEAD. A non-empty tag first collects POST and LINK rules,
        // and the node is attached only on its WIDGETEVENT end tag.
        boolean done = true;
        
        // Show item where to put this widget event
        ScheduledEvent parent = null;        
        
        // **** WIDGETEVENT INIT ****
        String showId = (String)element.getAttributes().get("SHOWID");
        String widgetId = (String)element.getAttributes().get("WIDGETID");
        String gotoSeq = (String)element.getAttributes().get("GOTOSEQID");
        
        ActionNode widget = null;
        
        if((showId != null)
                && (widgetId != null)
                && (gotoSeq != null)) {
            
            widget = new ActionNode(widgetId, gotoSeq, holder);
                        
        } else {
            return false;
        }        
        
        // Is this empty tag '< ... />'
        if(element.getType() == 4) {
            parent = findShowById(showId, events);    
            if(parent == null) {
                return false;
            }
            parent.addChild(widget);
            return true;
        }
        
        // The first child token. An empty buffer leaves sub null and fails.
        Element2 sub = null;
        if(tokens.size() > 0) {
        
            sub = (Element2)tokens.firstElement();
            tokens.removeElement(sub);
        }
                
        if(sub == null) {
            return false;
        }
        
        while(sub != null) {
            
            if(sub.getType() == 3&& sub.getName().equals("WIDGETEVENT")) {
                
                // Put widget event
                parent = findShowById(showId, events);    
                if(parent == null) {
                    return false;
                }
                parent.addChild(widget);
                
                return true;
            }

            if(sub.getType() == 1|| sub.getType() == 4) {
                
                // **** POST START ****
                if(sub.getName().equals("POST")) {
                    
                    // Null if post could not be made
                    LinkCommand cmd = parsePost(sub, holder);
                    
                    if(cmd == null) {
                        return false;
                    }
                    widget.addRule(cmd);
                    
                // **** LINK START ****
                } else if(sub.getName().equals("LINK")) {
                    // parseLink consumes the LINK's children through its end tag.
                    done = parseLink(widget, sub, tokens, holder);
                    
                    if(!done) {
                        return false;
                    }
                }                
            }
            // Running out of tokens before the WIDGETEVENT end tag returns false.
            if(tokens.size() > 0) {
                sub = (Element2)tokens.firstElement();
                tokens.removeElement(sub);
            } else {
                sub = null;
            }
        }                
        return false;
    }
    
    // **** LINK START ****
    private boolean parseLink(ActionNode widget, Element2 element, Vector tokens,
            ImageHolder holder) {
        
        // Builds a type 2 LinkCommand from HREF, adds it as a rule of widget, and chains any POST
        // children to it. Returns true for an empty LINK tag, or when a non-empty one reaches its
        // LINK end tag. It returns false when HREF is missing or tokens runs out.
        LinkCommand link = null;
        String id = null;
        String param = null;
        
        // Immediate next event from here
        Element2 naive = null;
        
        // Return if is null        
        if(tokens.size() > 0) {
            // The next token is read without being removed. An empty LINK leaves it in tokens for
            // the caller, but the buffer must still be non-empty or the link fails.
            naive = (Element2)tokens.firstElement();
        }
        
        if(naive == null) {
            return false;
        }
        
        String action = (String)element.getAttributes().get("HREF");
        String altSeqId = (String)element.getAttributes().get("ALTSEQID");
        
        if(action == null){
            return false;
        } else {
            
            // Example: "sms:123?body=%%ID%%" gives id2 7. extractPlaceholder("?body=%%ID%%")
            // returns "ID". param is everything after the first '=', "%%ID%%", and action becomes
            // "sms:123". An sms: HREF without '?' leaves id and param null. Any other HREF keeps
            // its full text as param and gets its placeholder from the whole string.
            if(action.startsWith("sms:")) {
                int id2 = action.indexOf("?");
                
                if(id2 != -1) {
                    id = extractPlaceholder(action.substring(id2, action.length()));
                    param = action.substring(action.indexOf("=") + 1, action.length());
                    action = action.substring(0, id2);
                }
            } else {
                id = extractPlaceholder(action);
                param = action;
            }            
        }
        
        // Put this link to action node
        link = new LinkCommand(2, action, null, param, baseUrl);
        link.setLabel(id);
        link.setInputValue(altSeqId);                
        widget.addRule(link);
        
        // Link contain text inside ("POST" command)
        if(element.getType() != 4) {
            
            // **** LINK END ****
            while(naive != null) {
                
                if(naive.getType() == 3&& naive.getName().equals("LINK")) {                    
                    return true;
                }                

                if((naive.getType() == 1|| naive.getType() == 4) 
                        && naive.getName().equals("POST")) {
                    
                    // Null if post could not be made
                    LinkCommand cmd = parsePost(naive, holder);
                    
                    if(cmd == null) {
                        return false;
                    }                    
                    // Each POST found is passed to setNext on the link.
                    link.setNext(cmd);
                }
                
                if(tokens.size() > 0) {                    
                    naive = (Element2)tokens.firstElement();
                    tokens.removeElement(naive);
                } else {
                    naive = null;
                    return false;
                }
            }
            return false;
        }
        return true;
    }
    
    // Returns the text between "%%" and "%%" in the given url, or null
    private String extractPlaceholder(String url) {
        
        int beginIndex = -1;
        int endIndex = -1;
        String id = null;

        if ((beginIndex = url.indexOf("%")) != -1) {
            
            try {
                
                if(url.charAt(beginIndex + 1) == '%') {

                    beginIndex++;
                    endIndex = url.indexOf("%", beginIndex + 1);

                    if ((endIndex != -1)&& (url.charAt(endIndex + 1) == '%')) {
                        
                        id = url.substring(beginIndex + 1, endIndex);
                    }
                }
            } catch(IndexOutOfBoundsException aiobe) {
                id = null;
                aiobe.printStackTrace();
            }
        }        
        return id;
    }
    
    /**
     * Returns null without ID. Otherwise the target URL is the configured serverUrl plus HREF and
     * "/", or plus "intres/" when HREF is absent; for example serverUrl S with HREF "post" gives S
     * + "post/". ID and CONTENT become the command's key and value. TEXTINPUTID becomes its label,
     * which later binds the text box whose value is posted.
     */
    private LinkCommand parsePost(Element2 element, ImageHolder holder) {
        
        String key = (String)element.getAttributes().get("ID");                
        String value = (String)element.getAttributes().get("CONTENT");
        String src = (String)element.getAttributes().get("TEXTINPUTID");
        // Href destination
        String dest = (String)element.getAttributes().get("HREF");
        
        LinkCommand link = null;
        
        if(key != null) {

            StringBuffer url = new StringBuffer(holder.getConfig().serverUrl);

            if(dest != null) {
                url.append(dest + "/");
            } else {
                url.append("intres/");
            }

            link = new LinkCommand(1, url.toString(), key, value, baseUrl);
            link.setConfig(holder.getConfig());
                        
            // Label is Textbox ID
            if(src != null) {
                link.setLabel(src);
            }
            
        } else {
            
            // Immediate null
            return null;
        }
        return link;
    }
    
    /**
     * Second phase; it expects loadPresentation to have filled holder. done is still true when
     * linkAndValidate runs, so the result is that of linkAndValidate.
     */
    public boolean load(ImageHolder holder) {
        
        boolean done = true;
        
        linkSequences(holder);
        
        if(done) {
            done = linkAndValidate(holder);
        }
        
        return done;
    }    

    // Re-LOAD sequence links
    private void linkSequences(ImageHolder holder) {
        
        int j = 0;
        
        while(j < holder.subsequences.size()) {
            GroupSegment segment = (GroupSegment)holder.subsequences.elementAt(j);
            
            if(segment.getLabel().equals(holder.mainSequence.getId())) {
                segment.setParent(holder.mainSequence);

            } else {
                GroupSegment temp = holder.findSubsequence(segment.getLabel());
                
                if(temp != null) {
                    segment.setParent(temp);
                }
            }
            j++;
        }
    }
    
    /**
     * The main sequence is handled first, then each subsequence in order, stopping at the first
     * failure. bindEvents runs before resolveTargets for each list, so the text-input action nodes
     * it adds are resolved in the same pass.
     */
    private boolean linkAndValidate(ImageHolder holder) {
        
        boolean done = true;
                
        // **** MASTER SEQUENCE ****
        bindEvents(holder.mainSequence.getShows(), holder);
        done = resolveTargets(holder.mainSequence.getShows());
                
        if(done) {
                        
            // **** ALL OTHER SEQUENCES ****
            for(int j = 0;j < holder.subsequences.size(); ++j) {
                GroupSegment segment = (GroupSegment)holder.subsequences.elementAt(j);
                
                bindEvents(segment.getShows(), holder);
                done = resolveTargets(segment.getShows());
                                
                if(!done) {
                    break;
                }
            }
        }
        return done;
    }

    
    // **** ALLOCATE EVENTS ****
    private void bindEvents(Vector events, ImageHolder holder) {
        
        if(events == null) {
            return;
        }
        
        // **** EVENTS BEGIN ****
        for(int i = 0; i < events.size(); ++i) {
            Vector itemOwnerList = null;
            ScheduledEvent show = (ScheduledEvent)events.elementAt(i);

            itemOwnerList = show.getOwnerItems();
            
            int k = 0;
                    
            // **** ACTSEQ HANGER ONS ****
            while(k < itemOwnerList.size()) {
                AbstractItem item = (AbstractItem)itemOwnerList.elementAt(k);
                
                // Every text input gets an action that reads its value
                if(item instanceof TextBox2) {
                    String id = ((SlideWidget)item).getName();
                    
                    ActionNode widget = new ActionNode(id, null, holder);
                    LinkCommand cmd = new LinkCommand(0, null, null, null, baseUrl);
                    
                    cmd.setLabel(((TextBox2)item).getName());
                    cmd.setInput((TextBox2)item);
                    widget.addRule(cmd);
                    
                    // Put widget to its show
                    show.addChild(widget);
                    
                    ((TextBox2)item).ensureText();
                }
                ++k;
            }
        }
    }

    // **** FINALIZE LINKS ****
    private boolean resolveTargets(Vector events) {
        
        // For each show, every child ActionNode whose name matches a widget on the show's slide
        // gets that widget as its item, and its rules get bound to the slide's text boxes.
        // Unmatched nodes are left as they are. A failed binding sets done to false and stops
        // scanning that show's nodes, but the loop still moves on to the next show.
        boolean done = true;
        
        if(events == null) {
            return done;
        }
        
        // **** EVENTS BEGIN ****
        for(int i = 0; i < events.size(); ++i) {
         
            ScheduledEvent event = (ScheduledEvent)events.elementAt(i);
            Vector actionItems = event.getChildren();
            
            DrawableGroup slide = event.getOwner();
            
            // **** ACTSEQ HANGER ONS ****
            if(actionItems != null) {
                int k = 0;
                
                while(k < actionItems.size()) {
                    ActionNode action = (ActionNode)actionItems.elementAt(k);
                    SlideWidget item = slide.findValue(action.getName());                    
                    
                    if(item != null) {                    
                        action.setItem(item);                    
                        
                        if(!bindSlideElements(action.getRules(), slide)) {
                            done = false;
                            break;
                        }
                    }
                    ++k;
                }
                // The children are replaced by the filtered list, so an action node survives only
                // if a WIDGETFOCUS entry for its slide names it. Surviving nodes follow the order
                // of the pending list.
                event.setChildren(matchWidgetEvents(actionItems, slide.getPending()));
            }
        }
        return done;
    }
    
    // Binds the text inputs of the slide to the commands that refer to them
    private boolean bindSlideElements(Vector rules, DrawableGroup slide) {
        
        // Every rule with a label gets as input the slide widget of that name, cast to TextBox2,
        // or null when the slide has none. The result is always true.
        boolean done = true;         
        for(int j = 0; j < rules.size(); ++j) {                                
            LinkCommand cmd = (LinkCommand)rules.elementAt(j);
            
            if(cmd.getLabel() != null) {
                cmd.setInput((TextBox2)slide.findValue(cmd.getLabel()));
            }
        }                    
        return done;
    }
    
    // **** FINALIZE WIDGET LINKS ****
    private Vector matchWidgetEvents(Vector children, Vector pending) {
        
        // Initial capacity is the smaller of the two sizes. Example: pending names [b, a] and
        // children [a, b, c] give [b, a]. For each pending cell only the first child with that
        // name is taken, so a widget id repeated in pending appears repeatedly.
        Vector result = new Vector(children.size() < pending.size() 
                ? children.size() : pending.size(), 1);
        
        String id = null; 
        
        for(int j = 0; j < pending.size(); ++j) {                        
            Cell temp = (Cell)pending.elementAt(j);
            id = temp.getWidgetId();
            
            for(int k = 0; k < children.size(); ++k) {
                ActionNode widget = (ActionNode)children.elementAt(k);
                
                if(widget.getName().equals(id)) {
                    result.addElement(widget);
                    break;
                }
            }
        }
        result.trimToSize();
        return result;
    }  

    // Search specific show
    private ScheduledEvent findShowById(String id, Vector events) {
        
        // Linear search by name. Returns the first show whose name equals id, or null when none
        // matches.
        ScheduledEvent show = null;
        
        for(int j = 0; j < events.size(); ++j) {
            show = (ScheduledEvent)events.elementAt(j);
            
            if(show.getName().equals(id)) {
                break;
            }
            show = null;
        }
        return show;
    }
    
    // Search specific slide
    private DrawableGroup findSlideById(String id, Vector slides) {
        
        // Linear search by name. Returns the first slide whose name equals id; a null id never
        // matches, so it returns null.
        DrawableGroup slide = null;
        
        for(int j = 0; j < slides.size(); ++j) {
            slide = (DrawableGroup)slides.elementAt(j);
            
            if(slide.getName().equals(id)) {
                return slide;
            }
            slide = null;
        }
        return slide;
    }    
}
