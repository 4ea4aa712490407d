/*
 * A selection list model that holds MSUISelectionItem children alongside a label, keyword,
 * selection type and default index. It reads the user's choice from an attached ChoiceGroup, whose
 * indexes are assumed to match the child order.
 */
package com.nokia.mid.appl.search.ui;

import com.nokia.mid.appl.search.util.UiTexts;

import javax.microedition.lcdui.ChoiceGroup;

public class MSUISelectionList extends MSUIComponent{
	private String label;
	private String keyword;
	private int selectionType;
	private int defaultIndex;
	private ChoiceGroup choiceGroup;


	public static final int SELECTION_RADIOBUTTON = 1;
	public static final int SELECTION_DROPDOWN = 2;
	public static final int SELECTION_CHECKBUTTON = 3;


	public MSUISelectionList() {
		super(106);
	}
	
	public void setLabel(String n){
		label = n;
	}
	
	public void setList(ChoiceGroup cg){
		choiceGroup = cg;
	}

	/**
	 * When a localized text tag is set, each call re-reads the localized string and replaces the
	 * stored label.
	 */
	public String getLabel(){
		if (getLocalizedtext_tag()!=null){
			label = UiTexts.getInstance().getLocalized(getLocalizedtext_tag(),null);
		}
		return label;
	}
	
	public int getSelectionType(){
		return selectionType;
	}
	
	public void setSelectionType(int st){
		selectionType = st;
	}
	
	public void addChild(MSUISelectionItem si){
		super.addChild(si);
	}
	
	public void setDefault(int i){
		defaultIndex = i;
	}
	
	/**
	 * Index the next added child will get: 0 before any child list exists, otherwise the current
	 * child count.
	 */
	public int getNextIndex(){
		if (children == null) {
			return 0;
		} else {
			return children.size();
		}	  
	}
	
	public int getDefault(){
		return defaultIndex;
	}
	
	public String getKeyword(){
		return keyword;
	}

	/**
	 * Returns one flag per ChoiceGroup entry. This needs setList to have been called first.
	 */
	public boolean[] getSelectedIndexes(){
		boolean[] selected = new boolean[choiceGroup.size()];
		choiceGroup.getSelectedFlags(selected);
		return selected;
	}
	
	public void setKeyword(String k){
		keyword = k;
	}
	
	public String getItemValue(int index){
		MSUISelectionItem i = (MSUISelectionItem)getChildrenAt(index);
		return i.getValue();
	}	
	
	/**
	 * Maps the ChoiceGroup's selected index to the child at the same position and returns that
	 * child's value.
	 */
	public String getSelectedValue(){
		MSUISelectionItem i = (MSUISelectionItem)getChildrenAt(choiceGroup.getSelectedIndex());
		return i.getValue();
	}
}
