/*
 * Localized UI text, fetched once by index from Messages when the class is first initialized.
 * Messages must therefore be able to answer before any field here is first read. Each field keeps
 * the resolved final String, so later changes to what Messages returns do not reach them.
 */
package com.nokia.mid.appl.casino.common;

import com.nokia.mid.appl.casino.Messages;

public final class UiStrings {

    public static final String titleText = Messages.get(144);
    /**
     * Ten menu labels, kept in this fixed order.
     */
    public static final String[] menuItems = {Messages.get(0),
        Messages.get(6), Messages.get(131), Messages.get(127),
        Messages.get(12), Messages.get(8), Messages.get(10),
        Messages.get(9), Messages.get(13), Messages.get(11)};
    /**
     * The resolved label followed by ": ", ready to put in front of a value.
     */
    public static final String labelPrefix = new StringBuffer().append(Messages.get(44)).append(": ").toString();
    /**
     * Twenty names, kept in this fixed order.
     */
    public static final String[] cardNames = {Messages.get(77), Messages.get(26),
        Messages.get(36), Messages.get(59), Messages.get(24),
        Messages.get(47), Messages.get(78), Messages.get(37),
        Messages.get(38), Messages.get(76), Messages.get(31),
        Messages.get(15), Messages.get(7), Messages.get(25),
        Messages.get(115), Messages.get(1), Messages.get(49),
        Messages.get(89), Messages.get(79), Messages.get(30)};
    public static final String text45 = Messages.get(45);
    public static final String text92 = Messages.get(92);
    public static final String text53 = Messages.get(53);
    public static final String text130 = Messages.get(130);
    public static final String text111 = Messages.get(111);
    public static final String text116 = Messages.get(116);
    public static final String text87 = Messages.get(87);
    public static final String text50 = Messages.get(50);
    public static final String text159 = Messages.get(159);
    public static final String text58 = Messages.get(58);
    public static final String text27 = Messages.get(27);
    public static final String text16 = Messages.get(16);
    public static final String text32 = Messages.get(32);
    public static final String text110 = Messages.get(110);
    public static final String text55 = Messages.get(55);
    public static final String text60 = Messages.get(60);
    public static final String text3 = Messages.get(3);
    public static final String text19 = Messages.get(19);
    public static final String text118 = Messages.get(118);
    public static final String text4 = Messages.get(4);
    public static final String text93 = Messages.get(93);
    public static final String text48 = Messages.get(48);
    public static final String text28 = Messages.get(28);
    public static final String text29 = Messages.get(29);

    static {
        Messages.get(161);
    }
}
