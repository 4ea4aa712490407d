package com.nokia.mid.appl.vira;

public class TextInputParser {
	private static TextInputParser instance = null;

	protected TextInputParser() {

	}

	/**
	 * Lazily creates the one shared instance.
	 */
	public static TextInputParser getInstance() {
		if (instance == null) {
			instance = new TextInputParser();
		}
		return instance;

	}

	/* Skips tokens up to the next TEXTINPUT start or empty tag and builds a
	 * text box from its attributes and its P and H content, up to the
	 * closing </TEXTINPUT> element.
	 */

	public synchronized TextBox2 parse(ResponseParser xml) {
		// Returns null if the stream ends first or the TEXTINPUT has no ID. Parsing is
		// synchronized because every caller shares the single instance.
		TextBox2 tb = new TextBox2();
		StringBuffer sbuf = null;
		int style = 0;
		String styleId = null;
		Element2 element = xml.nextToken();
		if (element == null)
			return null;
		// 1: start tag, 4: empty tag
		while (!((element.getType() == 1 || element.getType() == 4) && element
		        .getName().equals("TEXTINPUT"))) {
			element = xml.nextToken();
			if (element == null)
				return null;
		}
		if (element.getAttributes().get("ID") == null) {
			// no ID
			return null;
		}
		tb.setId((String) element.getAttributes().get("ID"));
		// REQUIRED matches "yes" in any letter case.
		if (element.getAttributes().get("REQUIRED") != null)
			if (((String) element.getAttributes().get("REQUIRED"))
			        .toUpperCase().equals("YES"))
				tb.setSelected(true);
		// The STYLEID attribute becomes the box's label text.
		if (element.getAttributes().get("STYLEID") != null) {
			tb.setLabelText((String) element.getAttributes().get("STYLEID"));
		}
		//check for EMPTY
		if (element.getType() == 4) {
			return tb;
		}
		element = xml.nextToken();
		// Token types are 1 start, 2 text, 3 end and 4 empty. The loop runs until </TEXTINPUT>,
		// and reaching the end of the stream first discards the partial box.
		while (true) {
			if (element.getType() == 3
			        && element.getName().equals("TEXTINPUT")) {
				return tb;
			} else if ((element.getType() == 1
			        || element.getType() == 4) && element
			                .getName().equals("P")) {
				//New P element
				style = 0;
				styleId = (String) element.getAttributes().get("STYLEID");
				sbuf = new StringBuffer();
			} else if (element.getType() == 1
			        && element.getName().equals("H")) {
				//New H element
				style = 1;
				styleId = (String) element.getAttributes().get("STYLEID");
				sbuf = new StringBuffer();
			} else if (element.getType() == 2) {
				//P or H element content

				String temp = ScrollingContainer.collapseWhitespace(element
				        .getText());

				if (temp != null)
					sbuf.append(temp);
			} else if (element.getType() == 4
			        && element.getName().equals("BR")) {
				// BR adds a newline to the current P or H buffer.
				sbuf.append("\n");
			} else if (element.getType() == 3
			        && (element.getName().equals("P") || element.getName()
			                .equals("H"))) {
				//End of P or H element
				tb.setTextSource(new TextBlock(sbuf.toString(), style, styleId));
			}
			element = xml.nextToken();
			if (element == null)
				return null;
		}
	}
}
