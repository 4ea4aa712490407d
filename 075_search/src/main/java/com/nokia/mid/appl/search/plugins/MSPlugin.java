package com.nokia.mid.appl.search.plugins;

import com.nokia.mid.appl.search.cm.Country;
import com.nokia.mid.appl.search.ui.MSUIImage;
import com.nokia.mid.appl.search.ui.MSUITextBox;
import com.nokia.mid.appl.search.util.SystemLocals;
import com.nokia.mid.appl.search.util.TextWrapUtil;
import com.nokia.mid.appl.search.util.UiTexts;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 *	This class is used for Search UI "first side", search plugin.
 */
public class MSPlugin
{

	public String xmlData;
	public float version;
    public String id;
    public String secrectKey;
    public String keyStringQueryAddress;
    public String queryType;
	public String queryAddress;

    /**
     * An empty string marks the default as unset; only the first non-empty value passed to the
     * setters is kept.
     */
    private String defaultQueryAddress = "";

	public String queryFormat;
    private String defaultQueryFormat = "";

	/** Title text to show in plugins "about" fields.
	 */
	public String aboutTitle = "-";

	/** Text to show in plugins "about" fields.
	 */
	public String aboutText = "-";

    /** Maximum number of search results to show.
    */
    public int maxResults;

    public ResultParser resultParser;
	/** The service provider title.
	 */
	public MSUITextBox serviceProvider;

	/**The description.
	 */
	public MSUITextBox description;

	public MSUIImage logo;
	public MSUIImage mainView;

	/**The plugin screen.
	 */
	public MSUIImage searchView;

	/**The result screen.
	 */
	public MSUIImage resultView;

	/**The details screen.
	 */
	public MSUIImage singleResult;
	public int storeIndex;
    public Vector queryParams;
	public Vector referencesToParse;
	public String category;
	public Vector countries;

	/**
	 * Overrides the current queryAddress with the default query.
	 * @see getDefaultQueryAddress
	 */
	public void setDefaultQuery(){
		// Restores both the address and the format saved through the setters.
		queryAddress = defaultQueryAddress;
		queryFormat = defaultQueryFormat;
	}

	public String getDefaultQueryAddress(){
		return defaultQueryAddress;
	}

	public void setDefaultQueryAddress(String defaultQueryAddress){
		if(this.defaultQueryAddress.equals("")){
			this.defaultQueryAddress = defaultQueryAddress;
		}
	}

	public String getDefaultQueryFormat(){
		return defaultQueryFormat;
	}

	public void setDefaultQueryFormat(String defaultQueryFormat){
		if(this.defaultQueryFormat.equals("")){
			this.defaultQueryFormat = defaultQueryFormat;
		}
	}

     /** Constructs a mServer Search plugin
	*/
	public MSPlugin()
	{	
		countries = new Vector();
		referencesToParse = new Vector();
		// Always parsed: result parsers store each result's type under this key.
		referencesToParse.addElement("nsp:itemExt@type");
        queryType = "GET"; // default query method
		storeIndex = -1;
		queryParams = new Vector();
	}

	/** Paints the plugin start screen,
	* @param g the graphics context
	*/
	public void paint(Graphics g){

	}

	/** The encoding type.
	*/
	protected int encoding = 10002;

	/** Sets the encoding type
	*/
	public void setEncoding(int encoding){
		this.encoding = encoding;
	}
	/** Returns the encoding type.
	*/
	public int encodeType(){
		return this.encoding;
	}
	/** The plugin weight for
	* the normal sorting in the search mask.
	*/
	private int weight = 0;

	/** Sets the plugins weight.
	 *	@param weight Plugin Weight value.
	 */
	public void setWeight(int weight){
		this.weight = weight;
	}

	/** Gets the plugins weight.
	 *	@return The plugin weight value.
	 */
	public int getWeigth(){
		return this.weight;
	}

	/** The plugin weight for
	* the category sorting in the search mask.
	*/
	private int categoryWeight = 0;
	/** Sets the plugin weight for the category
	* search mask.
	*@param categoryWeight Plugin category weight value
	*/
	public void setCategoryWeight(int categoryWeight){
		this.categoryWeight = categoryWeight;
	}

	/** Gets the plugin weight for the category
	* search mask.
	*@return Plugin category weight value
	*/
	public int getCategoryWeigth(){
		return this.categoryWeight;
	}

	public void addCountry(Country country){
		this.countries.addElement(country);
	}

	/**
	 * Nothing is added when a localized text exists for id + reference. Otherwise the reference is
	 * added once, and never when it is a system local.
	 */
	private void addReferenceIfUnlocalized(String reference) {
		String text = UiTexts.getInstance().getLocalized(id + reference, null);
		if (text != null && !text.equals(""))
			return;		
		
		if(referencesToParse.indexOf(reference) < 0 && SystemLocals.getSystemLocal(reference)==null){
			referencesToParse.addElement(reference);
		}
	}
	
	/**
	*	Adds the references found in the given string to the referencesToParse list.
	*/
	public void addReferenceToParse(String frameUrl){
		if (frameUrl == null) {
			return;
		}

		try {
			String[] urlparts = null;
			if ((urlparts = TextWrapUtil.getPieces(frameUrl, '\'')).length > 2) {
				for (int i = urlparts.length - 1; i > -1; i = i - 2) {
					addReferenceIfUnlocalized(urlparts[i].trim());
				}
			} else if (urlparts.length == 2) {
				String value = TextWrapUtil.removeText(frameUrl, "'", true);
				String[] values = TextWrapUtil.getPieces(value, ' ');
				for (int j = values.length - 1; j > -1; j--) {
					addReferenceIfUnlocalized(values[j].trim());
				}
			} else {
				String[] values = TextWrapUtil.getPieces(frameUrl, ' ');
				for (int j = values.length - 1; j > -1; j--) {
					addReferenceIfUnlocalized(values[j].trim());
				}
			}
		} catch (Exception e) {
		}
	}
}
