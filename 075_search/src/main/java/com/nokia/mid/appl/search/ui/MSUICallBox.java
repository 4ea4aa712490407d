/*
 * Link component that places a phone call through the Controller, using either an explicit value
 * or the result reference value, with an optional area code in front.
 */
package com.nokia.mid.appl.search.ui;

import com.nokia.mid.appl.search.Controller;
import com.nokia.mid.appl.search.util.TextWrapUtil;

public class MSUICallBox extends MSUILink {
	private String value = null;
	private String areaCode;
	public MSUICallBox() {
		super(MSUIComponent.MSUI_CALL);
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}
	
	public String getAreaCode() {
		return areaCode;
	}
	
	/**
	 * An explicit value is called whatever the soft key. Otherwise only soft key 4 on a component
	 * not marked PAINT_UNFOCUSED proceeds; with an area code, the ref value is appended unchanged,
	 * and without one it first goes through TextWrapUtil's dash and space removal.
	 */
	public boolean doAction(Controller controller,int softKey) {
		boolean retVal = false;
		if ( value != null ) {
			controller.call(value);
			return true;
		}
		if ( softKey != 4 ) {
			return false;
		}
		if ( getFocusedLayout() == PAINT_UNFOCUSED ) {
			return false;
		}
		String code = getResultRefValue();
		if ( code == null ) {
			return false;
		}
		if ( areaCode != null) {
			controller.call(areaCode + code);
			retVal = true;
		}
		else {
			code = TextWrapUtil.removeText(code, "-", true);
			code = TextWrapUtil.removeChar(code,(char)0x20); // 0x20 = ' '
			controller.call(code);
			retVal = true;
		}
		
		return retVal;
	}
	
	/**
	 * Copies the base fields and the area code but not value, so a copy relies on the result-ref
	 * path.
	 */
	public void copyFrom(MSUICallBox component) {
		super.copyFrom(component);
		setAreaCode(component.getAreaCode());
	}

}
