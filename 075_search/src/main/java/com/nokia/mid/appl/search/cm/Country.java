/*
 * Decides, for one country id, whether search results should be shown under a given operator name.
 * Until an operator is added, every query answers showByDefault. Once any operator is added,
 * listed operators answer showByDefault and unlisted ones answer its inverse. A type flag, user
 * selection unless changed with setType, travels with the object.
 */
package com.nokia.mid.appl.search.cm;

import java.util.Enumeration;
import java.util.Hashtable;

public class Country {
	
	private Hashtable operators;  //Holds set of operator => should show data  for this country and under this operator
	private final String countryId;   // country id
	private boolean showByDefault; //if operators are null, this boolean tells if search result shud be shown by default
	public static final int TYPE_USER_SELECTION=1;
	public static final int TYPE_CURRENT_SELECTION=2;
	private int type;
	
	public Country(String id, boolean showByDef){
		countryId= id;
		operators= null; 
		showByDefault = showByDef;
		type=Country.TYPE_USER_SELECTION;
	}
	
	public void setType(int res){
		type = res;
	}
	
	public int type(){
		return type;
	}
	
	public String getId(){
		return countryId;
	}

	/**
	 * Null or empty names are ignored. Every stored value is the text of showByDefault, so a
	 * listed operator always answers the default, and adding a duplicate just overwrites the same
	 * value.
	 */
	public void addOperator(String operator){
		if((operator==null)||(operator.length()==0)){return;}
		String s = showByDefault+"";
 	 	if(operators==null)
			operators = new Hashtable();
		operators.put(operator,s);		
	}
	
	/**
	 * Once operators exist, operator must be non-null, because Hashtable rejects null keys.
	 */
	public boolean show(String operator){
		boolean res=showByDefault;
		
		if(operators==null){
			res = showByDefault;
			
		}else{
			String s = (String)operators.get(operator);
			if (s!=null){
				
				res= s.equals("true");
				
			}else{
				// Operators are an exception list. With showByDefault false and only "A" added,
				// show("A") is false and show("B") is true.
				res = !showByDefault;
			}	
		}
		
		return res;
	}
	
	
	public String toString(){
 		StringBuffer sb= new StringBuffer();
 		sb.append("Id: ");
		sb.append(countryId);
		sb.append("\nShow: ");
		sb.append(showByDefault);
		sb.append("\nType: ");
		sb.append(type);
		sb.append("\nOperators:");
		if(operators!=null){
			for(Enumeration e=operators.keys();e.hasMoreElements();){
				String op= e.nextElement().toString();
				sb.append("\n\tOperator: ");
				sb.append(op);
				sb.append("=");
				sb.append(operators.get(op));
			}
		}else sb.append("\n\t-");
		return sb.toString();
	 }
}
