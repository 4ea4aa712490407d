/*
 * Callbacks a parser reports to while reading a document: its start, each element's start, its
 * content with attribute names and values, its end, and status and counts.
 */
package com.nokia.mid.appl.fit2;

/** 
 * Receives the parse events of the XML parser.
 */
public interface XmlHandler {

	public void startDocument(String name);
	public void handleElement(String name, String content, String[] atts, String[] vals);
	public void endElement(String name);
	
	public boolean handleStatus(int status, Object[][] stack);
	public void handleCount(String tagname, int cnt);
	public void startElement(String name, int flags, Object[][] stack);
}
