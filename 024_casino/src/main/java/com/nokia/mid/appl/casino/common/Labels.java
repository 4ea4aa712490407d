/*
 * Looks up the shared display strings from Localizer by numeric id, once, when the class is first
 * used. Later changes to what Localizer returns are therefore not seen through these fields. Table
 * names are the part with structure, because their positions must line up with the table numbers
 * stored in settings. MenuController reads them for the table list and GameCanvas reads them for
 * the table screen.
 */
package com.nokia.mid.appl.casino.common;

import com.nokia.mid.appl.casino.Localizer;

public class Labels {
	public static final String introText = Localizer.getString(143);
	/**
	 * The separator is part of the label, so callers append only the value.
	 */
	public static final String scoreLabel = Localizer.getString(44) + ": ";
	/**
	 * Holds twenty names, one per table. Position i is listed as table i by
	 * MenuController.showTableList, which pairs it with image i + 7. startTable stores it as i +
	 * 7, and GameCanvas finds it again by subtracting 7. Reordering entries changes which name
	 * goes with which table image and stored table.
	 */
	public static final String[] tableNames = { Localizer.getString(77),
			Localizer.getString(26), Localizer.getString(36),
			Localizer.getString(59), Localizer.getString(24),
			Localizer.getString(47), Localizer.getString(78),
			Localizer.getString(37), Localizer.getString(38),
			Localizer.getString(76), Localizer.getString(31),
			Localizer.getString(15), Localizer.getString(13),
			Localizer.getString(25), Localizer.getString(114),
			Localizer.getString(7), Localizer.getString(49),
			Localizer.getString(88), Localizer.getString(79),
			Localizer.getString(30) };
	public static final String hintText = Localizer.getString(91);
	public static final String backText = Localizer.getString(160);
	public static final String settingsText = Localizer.getString(53);
	public static final String rebuyText = Localizer.getString(129);
	public static final String dealerText = Localizer.getString(110);
	public static final String cashText = Localizer.getString(115);
	public static final String rulesText = Localizer.getString(86);
	public static final String helpText = Localizer.getString(50);
	public static final String statusText = Localizer.getString(158);
	public static final String errorText = Localizer.getString(58);
	public static final String tableText = Localizer.getString(27);
	public static final String buyInText = Localizer.getString(16);
	public static final String winText = Localizer.getString(32);
	public static final String loseText = Localizer.getString(109);
	public static final String drawText = Localizer.getString(55);
	public static final String pushText = Localizer.getString(60);
	public static final String blackjackText = Localizer.getString(9);
	public static final String bustText = Localizer.getString(19);
	public static final String betText = Localizer.getString(117);
	public static final String doubleText = Localizer.getString(10);
	public static final String splitText = Localizer.getString(92);
	public static final String insuranceText = Localizer.getString(48);
	public static final String surrenderText = Localizer.getString(28);
	public static final String standText = Localizer.getString(29);
	public static final String hitText = Localizer.getString(45);
	/** Draw poker's draw option: no version holds it, so it has its own entry. */
	public static final String insureText = Localizer.getString(167);
	public static final String[] cardNames = { Localizer.getString(6),
			Localizer.getString(12), Localizer.getString(130),
			Localizer.getString(126), Localizer.getString(4),
			Localizer.getString(0), Localizer.getString(2),
			Localizer.getString(1), Localizer.getString(5),
			Localizer.getString(3) };
}
