/*
 * Holds one setting whose value may be carried in any of six typed fields: a boolean, an integer
 * and four strings. read checks each field by type and name with isExisted in a fixed order
 * (b_value, e_value, i_value, s_value, w_value, p_value). It decodes only the fields reported and
 * leaves the others unchanged.
 */
package com.nokia.mid.appl.sa.io.maps.data;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

public class SettingValue extends MapDataType {

    /**
     * Stays false when b_value is never read or set, the Java default for a boolean field.
     */
    private boolean bValue;
    /**
     * Each String field stays null unless read finds its value or a setter sets it; iValue
     * likewise stays 0.
     */
    private String eValue;
    private int iValue;
    private String sValue;
    private String wValue;
    private String pValue;

    public boolean getBValue() {
        return bValue;
    }

    public void setBValue(boolean bValue) {
        this.bValue = bValue;
    }

    public String getEValue() {
        return eValue;
    }

    public void setEValue(String eValue) {
        this.eValue = eValue;
    }

    public int getIValue() {
        return iValue;
    }

    public void setIValue(int iValue) {
        this.iValue = iValue;
    }

    public String getSValue() {
        return sValue;
    }

    public void setSValue(String sValue) {
        this.sValue = sValue;
    }

    public String getWValue() {
        return wValue;
    }

    public void setWValue(String wValue) {
        this.wValue = wValue;
    }

    public String getPValue() {
        return pValue;
    }

    public void setPValue(String pValue) {
        this.pValue = pValue;
    }

    public void read(DataDecoder decoder) throws IOException {

        // e_value and s_value share type 10, and w_value and p_value share type 11, so only the
        // name passed to isExisted tells each pair apart; the checks keep this fixed order.
        if (isExisted(0, "b_value", decoder)) {
            bValue = decoder.getBoolean();
        }

        if (isExisted(10, "e_value", decoder)) {
            eValue = decoder.getString(10);
        }

        if (isExisted(6, "i_value", decoder)) {
            iValue = (int) decoder.getInteger(6);
        }

        if (isExisted(10, "s_value", decoder)) {
            sValue = decoder.getString(10);
        }

        if (isExisted(11, "w_value", decoder)) {
            wValue = decoder.getString(11);
        }

        if (isExisted(11, "p_value", decoder)) {
            pValue = decoder.getString(11);
        }
    }

    public void write(DataEncoder oStreamWriter) throws IOException {
    }
}
