package com.nokia.mid.appl.pmgr;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Single entry in the user's portfolio.
 */
public class PortfolioEntry {
    private String name;
    private String code;
    private String tag;
    private long quantity;
    private Date startDate;
    private Date endDate;
    private long buyPrice;
    private long currentPrice;
    
    public static Vector entries;
    public static int selected = 0;
    
    private static String decimalSeparator = LocalizedStrings.getString(10, null);
    private static String datePattern = LocalizedStrings.getString(9, null);
    
    public PortfolioEntry(String name, String code, String tag, long quantity,
            Date startDate, Date endDate, long buyPrice, long currentPrice)
    {
        this.name = name;
        this.code = code;
        this.tag = tag;
        this.quantity = quantity;
        this.startDate = startDate;
        this.endDate = endDate;
        this.buyPrice = buyPrice;
        this.currentPrice = currentPrice;
    }
    
    public String getName() {
        return this.name;
    }
    
    public String getCode() {
        return this.code;
    }
    
    public String getTag() {
        return this.tag;
    }
    
    /**
     * Obtain Quantity of the shares in this entry.
     * @return quantity.
     */
    public long getQuantity() {
        return this.quantity;
    }
    
    public Date getStartDate() {
        return this.startDate;
    }
    
    public Date getEndDate() {
        return this.endDate;
    }
    
    /**
     * Obtain the buy price. This is calculated in cents.
     * @return buy price * 100.
     */
    public long getBuyPrice() {
        return this.buyPrice;
    }
    
    /**
     * Obtain the current price. This is calculated in cents.
     * @return current price * 100.
     */
    public long getCurrentPrice() {
        return this.currentPrice;
    }

    public void setEndDateNow() {
        this.endDate = Calendar.getInstance().getTime();
    }
    
    /**
     * Set the current price. This is calculated in cents.
     * @param price current price * 100
     */
    public void setCurrentPrice(long price) {
        this.currentPrice = price;
    }
    
    public long getReturnPercent() {
        return 100L * 100L * (this.currentPrice - this.buyPrice) / this.buyPrice;
    }
    
    public long getGain() {
        return (this.currentPrice - this.buyPrice) * this.quantity;
    }
    
    public static void addEntry(PortfolioEntry e) {
        entries.insertElementAt(e, entries.size() == 0 ? 0 : selected + 1);
        selected = entries.indexOf(e);
    }
    
    public static void removeSelected() {
        entries.removeElementAt(selected);
        if (selected == entries.size())
            selected = 0;
    }
    
    public static void replaceSelected(PortfolioEntry e) {
        entries.setElementAt(e, selected);
    }
    
    public static void selectByName(String name) {
        int size = entries.size();
        int i;
        for (i = 0; i < size; i++) {
            PortfolioEntry e = (PortfolioEntry)entries.elementAt(i);
            if (e.getName().compareTo(name) == 0) {
                break;
            }
        }
        selected = i;
    }
    
    public static String[] findNamesWithPrefix(String prefix) {
        int size = entries.size();
        prefix = prefix.toLowerCase();
        String[] buff = new String[size];
        int k = 0;
        for (int i = 0; i < size; i++) {
            PortfolioEntry e = (PortfolioEntry)entries.elementAt(i);
            String name = e.getName();
            if (name.toLowerCase().startsWith(prefix)) {
                buff[k++] = PortfolioEntry.sanitizeText(name);
            }
        }
        if (k > 0) {
            String[] names = new String[k];
            for (int i = 0; i < k; i++) {
                names[i] = buff[i];
            }
            return names;
        }
        return null;
    }
    
    public static void moveSelection(int by) {
        selected = (selected + entries.size() + by) % entries.size();
    }
    
    public static PortfolioEntry getSelected() {
        return (PortfolioEntry)entries.elementAt(selected);
    }
    
    public static boolean isFull() {
        return entries.size() == 30;
    }
    
    public static boolean isEmpty() {
        return entries.size() == 0;
    }
    
    public static long parsePrice(String p) {
        return parseAmount(p);
    }
    
    public static long parsePriceOrMinusOne(String p) {
        long l = parseAmount(p);
        return l == 0 ? -1 : l;
    }
    
    private static long parseAmount(String p) {
        int dotCount = 0;
        int startMoving = 0; // index of character from where to start moving
        boolean leading = true;
        char d = decimalSeparator.charAt(0);
        
        StringBuffer b = new StringBuffer(0);
        if (p.length() == 0) {
            return -1;
        }
        
        for (int i = 0; i < p.length(); i++) {
            char c = p.charAt(i);
            boolean digit = (('0' <= c) && (c <= '9')) || (c == d);
            boolean dot = (c == d) && (++dotCount == 2);
            boolean leadingZero = (c == '0') && (leading);
            
            if (!digit || dot) {
                return -1;
            }
            
            if (!leadingZero) {
                b.append(c);
                if (c != '0') {
                    leading = false;
                }
                if (c == d) {
                    startMoving = b.length() - 1;
                }
            }
        } 
        if (dotCount == 0) {
            b.append(d);
            startMoving = b.length() - 1;
        }
        for (int i = 0; i < 2; i++) {
            b.append('0');
        }
        b.deleteCharAt(startMoving);
        b.insert(startMoving + 2, d);
        String s = b.toString();
        return Long.parseLong(s.substring(0, s.indexOf(d)));
    }
    
    /**
     * Obtain this portfolio's start date formatted with the localized date pattern.
     * @return start date.
     */
    public String formatStartDate() {
        return this.formatDate(this.startDate);
    }
    
    /**
     * Obtain this portfolio's end date formatted with the localized date pattern.
     * @return end date.
     */
    public String formatEndDate() {
        return this.formatDate(PortfolioEntry.this.endDate);
    }
    
    private String formatDate(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int month = c.get(Calendar.MONTH) + 1;
        int year = c.get(Calendar.YEAR);
        
        String dd = new StringBuffer().append(day < 10 ? "0" : "").append(Integer.toString(day)).toString();
        String mm = new StringBuffer().append(month < 10 ? "0" : "").append(Integer.toString(month)).toString();
        String yyyy = Integer.toString(year);
        
        String p = new String(datePattern);
        
        int i = p.indexOf("DD");
        if (i == -1) i = p.indexOf("dd");
        p = new StringBuffer().append(p.substring(0, i)).append(dd).append(p.substring(i + 2)).toString();
        
        i = p.indexOf("MM");
        if (i == -1) i = p.indexOf("mm");
        p = new StringBuffer().append(p.substring(0, i)).append(mm).append(p.substring(i + 2)).toString();
        
        i = p.indexOf("YYYY");
        if (i == -1) i = p.indexOf("yyyy");
        p = new StringBuffer().append(p.substring(0, i)).append(yyyy).append(p.substring(i + 4)).toString();
        
        return p;
    }
    
    /**
     * Obtain the formatted buy price.
     * @return buy price.
     */
    public String formatBuyPrice() {
        long a = this.buyPrice / 100;
        long b = this.buyPrice % 100;
        String d = String.valueOf(a);
        String f = (b == 0) ? "" : new StringBuffer().append(decimalSeparator).append((b < 10) ? "0" : "").append(String.valueOf(b)).toString();
        return new StringBuffer().append(d).append(f).toString();
    }
    
    /**
     * Obtain the formatted current price.
     * @return current price.
     */
    public String formatCurrentPrice() {
        long a = this.currentPrice / 100;
        long b = this.currentPrice % 100;
        String d = String.valueOf(a);
        String f = (b == 0) ? "" : new StringBuffer().append(decimalSeparator).append((b < 10) ? "0" : "").append(String.valueOf(b)).toString();
        return new StringBuffer().append(d).append(f).toString();
    }
    
    /**
     * Obtain the formatted return percent (i.e. gain percentage).
     * @return return percent.
     */
    public String formatReturnPercent() {
        long r = this.getReturnPercent();
        long a = Math.abs(r) / 100;
        long b = Math.abs(r) % 100;
        String c = (r < 0) ? "-" : "";
        String d = String.valueOf(a);
        String f = (b == 0) ? "" : new StringBuffer().append(decimalSeparator).append((b < 10) ? "0" : "").append(String.valueOf(b)).toString();
        return new StringBuffer().append(c).append(d).append(f).toString();
    }
    
    /**
     * Obtain the formatted gain.
     * @return gain.
     */
    public String formatGain() {
        long r = this.getGain();
        long a = Math.abs(r) / 100;
        long b = Math.abs(r) % 100;
        String c = (r < 0) ? "-" : "";
        String d = String.valueOf(a);
        String f = (b == 0) ? "" : new StringBuffer().append(decimalSeparator).append((b < 10) ? "0" : "").append(String.valueOf(b)).toString();
        return new StringBuffer().append(c).append(d).append(f).toString();
    }
    
    /**
     * Replaces line breaks with an ellipsis and cuts the text after the first one.
     * @param s original name
     * @return sanitized name
     */
    public static String sanitizeText(String s) {
        s = s.trim();
        s = s.replace('\u2028' , '\u2026');
        s = s.replace('\u2029' , '\u2026');
        s = s.replace('\r' , '\u2026');  // char 13, CR
        s = s.replace('\n' , '\u2026');  // char 10, LF
        s = s.replace('\f' , '\u2026');  // char 12, FF
        s = s.replace('\u000B' , '\u2026');  // char 11, VT
        s = s.replace('\u0085' , '\u2026');
        if (s.indexOf('\u2026') >= 0)
            s = s.substring(0, s.indexOf('\u2026') + 1);
        return s;
    }
}
