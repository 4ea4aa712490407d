/*
 * Turns the Folio.txt markup into a flat Vector of MenuItem entries and writes such a vector back
 * out as markup. loadFolio registers a new instance with XmlParser. Its validateEntry,
 * validateName and validateIndex callbacks then track the current content table, block and field
 * in instance state, and give each created item a count of its estimated written size. writeFolio
 * walks the items in order and emits table and block wrappers whenever an item's level changes.
 * writeFrame embeds that output, the diary entries and a file list in a larger document.
 */
package com.nokia.mid.appl.sensor.xml;

import com.nokia.mid.appl.sensor.Messages;
import com.nokia.mid.appl.sensor.Sensor;
import com.nokia.mid.appl.sensor.customui.MenuItem;
import com.nokia.mid.appl.sensor.util.FileUtils;
import com.nokia.mid.appl.sensor.util.SensorUtils;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FolioCodec extends DurianXmlWriter
{
	/**
	 * Folder prefix used to look up the byte size of referenced images; when null, size lookups
	 * and their not-found errors are skipped.
	 */
	public String basePath;
	/**
	 * The index of a matched table id plus one becomes the level of items parsed inside it, so
	 * "subpage3_content_table" gives level 3.
	 */
	static final String[] contentTables =
	{
		"durian_content_table",
		"subpage2_content_table",
		"subpage3_content_table",
		"subpage4_content_table",
		"subpage5_content_table"
	};
	
	/**
	 * Indexes 2 and 3 are matched as id suffixes of block fields written as "level_block_name",
	 * and index 0 as an exact id.
	 */
	static final String[] contentFieldNames = 
        {
            "durian_name",
            "durian_image",
            "subject",
            "free_text",
            "image",
            "gsm_number"
            
        };
	
    private static String FONT_TAG_OPEN="<font face=\"Verdana, Arial, Helvetica, sans-serif\" size=\"2\">";
    private static String FONT_TAG_CLOSE="</font>";
    
    private static String FIRST_SUBPAGE_ID="subpage1";
    private static String DIVIDER_PNG="divider.png";
	
    /** XML entry type */
    private byte lastTag;
    
    private byte tagKey;
    /**
     * Stays -1 until a table id matches, so items parsed before any table get level 0.
     */
    private byte pageIndex;
    /**
     * -1 outside a subject/text block and 1 inside one; block fields are buffered rather than
     * turned into items straight away.
     */
    private byte blockIndex;
    /**
     * Which content field the next text belongs to: 0 name, 2 subject, 3 free text, -1 none.
     */
    private byte fieldIndex;
    private boolean emphasized;
    private String imageName;
    /**
     * Pieces of the current block, held until the block's closing tag builds a single type 21
     * item.
     */
    private String subjectText;
    private String freeText;
    private boolean freeTextEmphasized;

    /**
     * Header tag keys handed to appendElements together with the five header values built in
     * writeFolio.
     */
    static byte[] headerTags={6,7,8,9,4};
    
	/**
	 * Parsed items are appended to v; a null v is replaced by a private vector, so the caller sees
	 * results only when it passes its own.
	 */
	public FolioCodec(Vector v,String c)
	{
	    files=v;

		lastTag=-1;
        tagKey=-1;
		
		if(files==null)
		{
			files=new Vector();
        }
		
		emphasized=false;
		pageIndex=-1;
		blockIndex=-1;
		fieldIndex=-1;
        basePath=c;
	}
	
	/**
	 * Handles an opening tag: the tag name is resolved against HTML_TAG_NAMES, and the resulting
	 * key selects which state to update or item to add; unknown names abort the parse.
	 */
	public boolean validateEntry(String name, Hashtable attributes, int nameType) throws XmlParseException
	{
        String s=null, value;
                
        tagKey=indexOfIgnoreCase(name,HTML_TAG_NAMES);
        if(tagKey<0)
        {
            throw new XmlParseException("Folio error:UNKNOWN TAG KEY:"+name,-1,-1);
        }
        
        //count holds the estimated size of the item once written back
        switch(tagKey)
        {    
            // Only the entry whose name matches FIELD_NAMES[6] is used; its content becomes the
            // type 33 frame item.
            case 2:
                name=(String)attributes.get("name");
                value=name.toLowerCase();
                int length=0;
                if(value.equalsIgnoreCase(FIELD_NAMES[6]))
                {
                    value=(String)attributes.get("content");
					MenuItem mi;
					mi=new MenuItem(33,pageIndex+1,value,null,0);
					files.addElement(mi);					
                	length=0;
					// A numeric content counts its own length: "12" gives 2 + 33 = 35. Any other
					// content counts the frame.png size plus 9 for its name, plus 33.
					try
					{
						Integer.parseInt(value);
						length+=value.length();
                    }
                    catch(NumberFormatException e)
                    {
                        if(basePath!=null)
                        {
                            int imageSize=FileUtils.getFileSize(basePath+"frame.png");
                            if(imageSize==-1)
                            {
                                throw new XmlParseException("Folio, image not found:"+"frame.png",(byte)1,-1,-1);
                            }
                            length=imageSize+="frame.png".length();
                        }
                    }
				    length+=33; //Tag chars etc.
                    mi.count=length;
                }
                break;
            case 5:
            {
				s=(String)attributes.get("id");
				if(s!=null)
				{
					// Ids are compared ignoring case; an unmatched id keeps the current page.
					int ix2=indexOfIgnoreCase(s,contentTables);
					if(ix2>-1)
					{
                        pageIndex=(byte)ix2;
						blockIndex=-1;
                    }
				}
                break;
			}
			case 6:
				s=(String)attributes.get("id");
				// Outside the first table, an id-less tag 6 opens a block. This matches the plain
				// tag 6 that writeFolio emits for each type 21 item.
				blockIndex=(byte)((pageIndex>0&&s==null)?1:-1);
				//falls through
            case 8:
                s=(String)attributes.get("id");
                if(s!=null)
                {
                    // Tag 6 reaches this check as well, so an id on a block tag can also pick the
                    // field.
                    if(s.endsWith(contentFieldNames[2]))
                    {
                        fieldIndex=2;
                    }
                    else if(s.endsWith(contentFieldNames[3]))
                    {
                        fieldIndex=3;
                    }
                    else if(s.equals(contentFieldNames[0]))
                    {
                        fieldIndex=0;
                    }
                }
            	break;
            case 7:
                emphasized=true;
                break;
            case 9:
                s=(String)attributes.get("id");
                value=(String)attributes.get("src");
                // Outside a block the image becomes its own type 10 item with count = file size +
                // src length + 34. Inside a block only the name is remembered for the block item.
                if(blockIndex==-1)
                {
                    files.addElement(new MenuItem(10,pageIndex+1,value,null,0));
                	int imageSize=0;
                    if(basePath!=null)
                    {
                        imageSize=FileUtils.getFileSize(basePath+value);
                        if(imageSize==-1)
                        {
                            throw new XmlParseException("Folio, image not found:"+value,(byte)1,-1,-1);
                        }
                    }
				    imageSize+=value.length();
				    imageSize+=34;
                    ((MenuItem)files.elementAt(files.size()-1)).count=imageSize;
                }
                else
                {
                    imageName=value;
                }
                break;
            case 10:
                files.addElement(new MenuItem(11,pageIndex+1,DIVIDER_PNG,null,0));
                break;
        }
		lastTag=tagKey;
		return true;
	}
    
    /**
     * Handles a closing tag: it clears the emphasis set by tag 7, and a closing tag 6 inside a
     * block turns the buffered pieces into one item.
     */
    public boolean validateIndex(String value, int type) throws XmlParseException
    {
        lastTag=indexOfIgnoreCase(value,HTML_TAG_NAMES);
        
        if(lastTag<0)
        {
            throw new XmlParseException("FOLIO, UNKNOWN TAG KEY:"+value,-1,-1);
        }
        else if(lastTag==7)
        {
            emphasized=false;
        }
        else if(lastTag==6 && blockIndex>-1)
        {
            // Options are stored as [image, subject, text], the order writeFolio reads back. With
            // no image, subject "Hi" and text "ok", count = 2 + 33 + 2 + 28 + 24 = 89.
            int length=0;
            Vector v=new Vector();
            v.addElement(imageName);
            if(basePath!=null&&imageName!=null)
            {
                int imageSize=FileUtils.getFileSize(basePath+imageName);
                if(imageSize==-1)
                {
                    throw new XmlParseException("Folio, image not found:"+imageName,(byte)1,-1,-1);
                }
                length=imageSize+imageName.length();
                length+=31;
            }
            v.addElement(subjectText);
            if(subjectText!=null&&subjectText.length()>0)
            {
                length+=SensorUtils.escapeXmlString(subjectText).length();
            }
            length+=33;
            v.addElement(freeText);
            if(freeText!=null&&freeText.length()>0)
            {
                length+=SensorUtils.escapeXmlString(freeText).length();
            }
            length+=28;
            length+=24;
            // A block without free text adds no item, but its state is still cleared below.
            if(freeText!=null)
            {
                MenuItem mi;
                files.addElement(mi=new MenuItem(21,pageIndex+1,null,v,freeTextEmphasized,true,-1,0));
                mi.count=length;
            }
            
            blockIndex=-1;
            fieldIndex=-1;
            subjectText=null;
            freeText=null;
            imageName=null;
        }
        return true;
    }
	
	public void reset()throws XmlParseException
	{
		
	}
	
	/**
	 * Handles text content, ignoring it when it is blank after trimming; errors are printed and
	 * parsing goes on because true is returned every time.
	 */
	public boolean validateName(String value)throws XmlParseException
	{
		int count=0;
		try
		{
			if(value!=null)
			{
				value=value.trim();
				if(value.length()>0)
				{
					MenuItem mi;
					if(blockIndex==-1)
					{
                        // A name item counts its escaped text plus 751 fixed characters, so
                        // "Durian" gives 757; other text outside a block costs its escaped length
                        // plus 24.
                        switch(fieldIndex)
                        {
                            case 0:
                                files.addElement(mi=new MenuItem(31,pageIndex+1,value,null,emphasized,true,-1,0));
                                count=33;
                                count+=SensorUtils.escapeXmlString(value).length();
                                count+=38;
                                count+=512;
                                count+=168;
                                mi.count=count;
                                break;
                            default:
                                files.addElement(mi=new MenuItem(20,pageIndex+1,value,null,emphasized,true,-1,0));
                                mi.count=SensorUtils.escapeXmlString(value).length();
                                mi.count+=24;
                                break;
                        }
					}
					else
					{
						// Only the first non-blank text after a field tag is kept, because
						// fieldIndex is cleared right after it.
						if(fieldIndex==2)
						{
							subjectText=value;
						}
						else if(fieldIndex==3)
						{
							freeText=value;
							freeTextEmphasized=emphasized;
						}
						fieldIndex=-1;
					}
				}
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}
			
	/**
	 * Writes the items as folio markup into sb; scrubEmpty drops the untouched placeholder blocks
	 * before writing.
	 */
	public static void writeFolio(StringBuffer sb,Vector items,boolean scrubEmpty)throws IOException
	{
        // Works on a copy so that scrubbing never removes entries from the caller's vector.
        Vector elements=new Vector();
        int dumpIx;
        for(dumpIx=0;dumpIx<items.size();dumpIx++)
        {
            elements.addElement(items.elementAt(dumpIx));
        }
        if(scrubEmpty)
        {
            removeEmptyHeaders(elements);
        }
        
        sb.append(FolioCodec.DOCTYPE_DECLARATION);
        
        appendTypedTag(sb,0,(byte)1);//Root Tag Open
        
		// The header title comes from the first type 33 item at level 0; the version, empty field
		// and two timestamps fill the rest of the header values.
		MenuItem mi=findElement(elements,33,0);
		String name=mi.getText();
		String values[]=new String[5];
		values[0]=name;
		values[1]="0";
		values[2]="";
		values[3]=SensorUtils.getCurrentTimestamp();
		values[4]=SensorUtils.getCurrentTimestamp();
		
        appendElements(sb,headerTags,values);
        appendTypedTag(sb,3,(byte)1);
        appendTypedTag(sb,4,(byte)1);
        sb.append(FONT_TAG_OPEN);
        
        // level follows the level of the last written item, and block numbers the type 21 items
        // within that level, starting again at 1 for each new level.
        int level=0,block=0;
		for(int ix=0;ix<elements.size();ix++)
		{
            mi=(MenuItem)elements.elementAt(ix);
            if(mi.active)
            {    
                // The closing markup depends on the previous level and the opening id on the new
                // one. A move from level 4 or higher writes no wrappers.
                if(level!=mi.level)
                {
                    block=0;
                    if(level==0)
                    {    
                        // Leaving level 0 always opens the first table, whatever level the new
                        // item has.
                        appendTypedTagWithAttribute(sb,5,(byte)1,"id",contentTables[0]);
                        appendTypedTagWithAttribute(sb,6,(byte)2,"id",FIRST_SUBPAGE_ID);
                        appendTypedTag(sb,11,(byte)2);
                    }
                    else if(level==1)
                    {
                        appendTypedTag(sb,11,(byte)4);
                        appendTypedTag(sb,6,(byte)4);
                        appendTypedTag(sb,6,(byte)1);
                        appendTypedTagWithAttribute(sb,5,(byte)2,"id",contentTables[mi.level-1]);
                    }
                    else if(level==2)
                    {
                        appendTypedTag(sb,5,(byte)4);
                        appendTypedTag(sb,6,(byte)4);
                        appendTypedTag(sb,6,(byte)1);
                        appendTypedTagWithAttribute(sb,5,(byte)2,"id",contentTables[mi.level-1]);
                    }
                    else if(level==3)
                    {
                        appendTypedTag(sb,5,(byte)4);
                        appendTypedTag(sb,6,(byte)4);
                        appendTypedTag(sb,6,(byte)1);
                        appendTypedTagWithAttribute(sb,5,(byte)2,"id",contentTables[mi.level-1]);
                    }
                    level=mi.level;
                }
                switch(mi.type)
                {
                    default:
                        break;
                    // Subject text is always wrapped in tag 7, while free text is wrapped only
                    // when the item's multiline flag is set. This mirrors the emphasis tracking on
                    // read.
                    case 21:
                        block++;
                        appendTypedTag(sb,6,(byte)2);
                        appendTypedTag(sb,11,(byte)2);
                        String textValue;
                        textValue=(String)mi.options.elementAt(1);
                        if(textValue!=null)
                        {
                            // For example, block 3 at level 2 gets the id "2_3_subject", which
                            // validateEntry recognises by its suffix.
                            appendTypedTagWithAttribute(sb,8,(byte)0,"id",level+"_"+block+"_"+contentFieldNames[2]);
                            appendTypedTag(sb,7,(byte)0);
                            sb.append(SensorUtils.escapeXmlChars(new StringBuffer(textValue),0,textValue.length()).toString());
                            appendTypedTag(sb,7,(byte)3);
                            appendTypedTag(sb,8,(byte)5);
                        }
                        textValue=(String)mi.options.elementAt(2);
                        if(textValue!=null)
                        {
                            appendTypedTagWithAttribute(sb,8,(byte)0,"id",level+"_"+block+"_"+contentFieldNames[3]);
                            if(mi.multiline)
                            {    
                                appendTypedTag(sb,7,(byte)0);
                            }
                            sb.append(SensorUtils.escapeXmlChars(new StringBuffer(textValue),0,textValue.length()).toString());
                            if(mi.multiline)
                            {    
                                appendTypedTag(sb,7,(byte)3);
                            }
                            appendTypedTag(sb,8,(byte)5);
                        }
                        textValue=(String)mi.options.elementAt(0);
                        if(textValue!=null)
                        {
                            appendTypedTagWithAttributes(sb,9,(byte)6,"id",level+"_"+block+"_"+contentFieldNames[4],"src",textValue);
                        }
                        appendTypedTag(sb,11,(byte)4);
                        appendTypedTag(sb,6,(byte)4);
                        break;
                    case 20:
                    case 31:
                        // At level 1, type 31 gets the durian_name id and type 20 the free_text
                        // id. On reading back these set fieldIndex 0 or 3 and so create the same
                        // item types again.
                        if(level==1)
                        {
                            //Tag the field so it is recognised when the folio is read back
                            if(mi.type==31)
                            {
                                appendTypedTagWithAttribute(sb,8,(byte)0,"id",contentFieldNames[0]);
                            }
                            else
                            {    
                                appendTypedTagWithAttribute(sb,8,(byte)0,"id",contentFieldNames[3]);
                            }
                        }
                        else
                        {
                            appendTypedTag(sb,8,(byte)0);
                        }
                        if(mi.multiline)
                        {
                            appendTypedTag(sb,7,(byte)0);
                        }
                        sb.append(SensorUtils.escapeXmlChars(new StringBuffer(mi.text),0,mi.text.length()).toString());
                        if(mi.multiline)
                        {    
                            appendTypedTag(sb,7,(byte)3);
                        }
                        appendTypedTag(sb,8,(byte)5);
                        break;
                    // Level 1 images carry the durian_image id; deeper images carry only their
                    // source.
                    case 10:
                        if(level==1)
                        {
                            appendTypedTagWithAttributes(sb,9,(byte)6,"id",contentFieldNames[1],"src",mi.text);
                        }
                        else
                        {
                            appendTypedTagWithAttribute(sb,9,(byte)6,"src",mi.text);
                        }
                        break;
                    case 11:
                        appendTypedTag(sb,10,(byte)6);
                        break;
                }
            }
		}
        // Closes whatever the last level left open; level 1 ends inside tag 11, the other levels
        // inside tag 5.
        appendTypedTag(sb,(level==1)?11:5,(byte)4);
        appendTypedTag(sb,6,(byte)4);
        appendTypedTag(sb,5,(byte)4);
        sb.append(FONT_TAG_CLOSE);
        appendTypedTag(sb,4,(byte)4);
        appendTypedTag(sb,3,(byte)4);
        appendTypedTag(sb,0,(byte)4);
	}
	
	/**
	 * Each false/true pair of appendStartOrEndTag calls opens and closes a section. The folio is
	 * scrubbed of placeholder blocks here, unlike in saveFolio.
	 */
	public static void writeFrame(StringBuffer sb,String frameName,String page,String device,String cid,Vector items,String user)throws IOException
	{
        appendStartOrEndTag(sb,0,false,true);
        appendHeader(sb,frameName,page,device);
        appendStartOrEndTag(sb,1,false,true);
        appendStartOrEndTag(sb,40,false,true);
		//Fetch the location folder where Folio.txt is.
		String lastModified=getLastModifiedText(FileUtils.getFolderPath(4),0);
		if(lastModified!=null)
		{
			sb.append(lastModified);
		}
        appendStartOrEndTag(sb,40,true,true);
        appendStartOrEndTag(sb,17,false,true);
		writeFolio(sb,items,true);
        appendStartOrEndTag(sb,17,true,true);
        appendStartOrEndTag(sb,1,true,true);
        
        appendStartOrEndTag(sb,25,false,true);
        appendStartOrEndTag(sb,17,false,true);
		DiaryXmlHandler.writeEntries(sb,items,true);
        appendStartOrEndTag(sb,17,true,true);
        appendStartOrEndTag(sb,25,true,true);
		
        appendFileList(sb,items,user,true);
        
        appendStartOrEndTag(sb,0,true,true);
	}
	
	/**
	 * Only frameName, date and note are written, inside tag 23.
	 */
	public static void writeSection(StringBuffer output,String frameName,String date,String note,String uri)throws IOException
	{
        appendStartOrEndTag(output,23,false,true);
        appendHeader(output,frameName,date,note);
        appendStartOrEndTag(output,23,true,true);
	}
		
	/**
	 * Static synchronisation keeps concurrent saves from interleaving their writes to Folio.txt.
	 * Placeholder blocks are kept so that a reload shows them again.
	 */
	public static synchronized void saveFolio(String folderPath,Vector items)throws IOException
	{
		try
		{
			StringBuffer sb=new StringBuffer();
			
			writeFolio(sb,items,false);
			
			FileUtils.writeStringFile(folderPath,true,"Folio.txt",sb);
		}
		catch(IOException e)
		{
			throw e;
		}
	}
	
	/**
	 * With no Folio.txt the defaults are added instead. XmlParser.reset runs even when parsing
	 * throws, so the static handler does not stay set to this codec.
	 */
	public static void loadFolio(String folderPath,Vector elements)throws IOException,XmlParseException
	{
		StringBuffer sb=null;
		
		try
		{
			sb=FileUtils.readStringFile(folderPath,"Folio.txt",null);
			
			if(sb!=null)
			{
				FolioCodec fc=new FolioCodec(elements,folderPath);
				XmlParser.setHandler(fc);
				XmlParser.parse(sb);
			}
			else
			{
				addDefaultElements(elements);
			}
		}
		finally
		{
			XmlParser.reset();
		}
	}
	
	/**
	 * Returns the first MenuItem with both the given type and level, skipping other objects; null
	 * when none matches.
	 */
	public static MenuItem findElement(Vector items, int type,int level)
	{
		Object e;
		MenuItem mi;
		
		for(int ix=0;ix<items.size();ix++)
		{
			e=items.elementAt(ix);
			if(e instanceof MenuItem)
			{
				mi=(MenuItem)e;
				if(mi.type==type&&mi.level==level)
				{
					return mi;
				}
			}
		}
		return null;
	}
	
	
    public static String getImageTitle(Vector pages)
    {
        MenuItem mi=findElement(pages,10,1);
        if(mi!=null)
        {
            return mi.getText();
        }
        return null;
	}
    
    public static String getDurianName(Vector pages)
    {
        MenuItem mi=findElement(pages,31,1);
        if(mi!=null)
        {
            return mi.text;
        }
        return null;
	}
    
    public static String getDescription(Vector pages)
    {
        MenuItem mi=findElement(pages,20,1);
        if(mi!=null)
        {
            return mi.text;
        }
        return null;
	}
    
    /**
     * Every element is cast to TagEntry; the text of the first entry with code 10 is returned, or
     * a fixed marker string if there is none.
     */
    public static String getAddress(Vector elements)
    {
		int ix;
		TagEntry te;
		for(ix=0;ix<elements.size();ix++)
		{
			te=(TagEntry)elements.elementAt(ix);
			if(te.code==10)
			{
				return te.text;
			}
		}
		return "ADDRESS NOT FOUND";
    }
	
	/**
	 * Returns the formatted modification time of Folio.txt, or null if it is missing or an
	 * IOException occurs.
	 */
	public static String getLastModifiedText(String folderPath,int timeFormat)
    {
        FileConnection fc = null;
        try
        {
            // Set up a File Connection for a file on device's file system.
			String fileURL=folderPath+"Folio.txt";
            fc = (FileConnection)Connector.open(fileURL);
      
		    if (fc.exists()==true)
            {
				return SensorUtils.formatTimestamp(fc.lastModified(),timeFormat);
            }
			else
			{
				return null;
			}
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
        	try
        	{
        		// The empty catch also absorbs the failure when open threw and fc is still null.
        		fc.close();
        	}
        	catch(Exception e){}
        }
		return null;
    }
	
	/**
	 * Also false when the file exists but could not be opened.
	 */
	public static boolean hasFolio()
	{
        String folioTitle;
        folioTitle=getLastModifiedText(FileUtils.getFolderPath(4),0);
		if(folioTitle!=null)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Builds the starting folio: frame and title at level 0, then name, description and image at
	 * level 1, and five placeholder blocks each at levels 2 and 3.
	 */
	private static Vector addDefaultElements(Vector result)
	{
		if(result==null)
		{
			result=new Vector();
		}
		//Add all default texts
		result.addElement(new MenuItem(33,0,"frame.png",null,true,true,-1,0));
		result.addElement(new MenuItem(34,0,Messages.get(236),null,false,true,-1,0));
		
		result.addElement(new MenuItem(31,1,Messages.get(235),null,true,true,-1,0));
		result.addElement(new MenuItem(20,1,Messages.get(236),null,false,true,-1,0));
		
		result.addElement(new MenuItem(10,1,"image1.png",null,0));
	
		// Sensor.textVariant selects which set of five block subjects is used.
		String[] imageTitles=(Sensor.textVariant==0)? new String[]{Messages.get(14),Messages.get(15),Messages.get(16),Messages.get(17),Messages.get(18)}:new String[]{Messages.get(237),Messages.get(238),Messages.get(239),Messages.get(240),Messages.get(241)};
		
		Vector v;
		MenuItem entry;
		for(int ix=0;ix<imageTitles.length;ix++)
		{
			v=new Vector();
			v.addElement(null);//Image
			v.addElement(imageTitles[ix]);//Subject
			v.addElement(Messages.get(233));//Text
			// Each block carries text Messages.get(233), which removeEmptyHeaders treats as
			// unedited.
			entry=new MenuItem(21,2,null,v,false,true,-1,0);
			result.addElement(entry);
		}
		imageTitles=(Sensor.textVariant==0)? new String[]{Messages.get(19),Messages.get(20),Messages.get(21),Messages.get(22),Messages.get(23)}:new String[]{Messages.get(242),Messages.get(243),Messages.get(244),Messages.get(245),Messages.get(246)};
		for(int ix=0;ix<imageTitles.length;ix++)
		{
			v=new Vector();
			v.addElement(null);//Image
			v.addElement(imageTitles[ix]);//Subject
			v.addElement(Messages.get(233));//Text
			entry=new MenuItem(21,3,null,v,false,true,-1,0);
			result.addElement(entry);
		}
		return result;
	}
    
    /**
     * Assumes a type 33 item at level 0 exists, as addDefaultElements and a parsed frame entry
     * provide.
     */
    public static String getFrameName(Vector pages)
    {
        MenuItem mi=findElement(pages,33,0);
		return mi.getText();
	}
	
	private static Vector removeEmptyHeaders(Vector result)
	{
		Object content;
		MenuItem page;
		// Walks backwards so removing an element does not shift the ones still to be checked.
		for(int ix=result.size()-1;ix>=0;ix--)
		{
			page=(MenuItem)result.elementAt(ix);
			if(page.type==21)
			{
				if(page.options!=null&&page.getText()==null)
				{
					for(int k=0;k<page.options.size();k++)
					{
						content=page.options.elementAt(k);
						// A block is dropped when it has null text and any of its options still
						// equals the placeholder.
						if((content instanceof String)&&content.equals(Messages.get(233)))
						{
							result.removeElementAt(ix);
							break;
						}
					}
				}
			}
		}		
		return result;
	}
}
