/*
 * Holds the user-visible strings as public fields that other code reads directly. The constructor
 * maps the device's microedition.locale property to a localeIndex and calls loadStrings, which
 * fills the fields, the three arrays included, by looking up numeric ids in TextResources. All
 * three locale indexes run the same assignments, so this class chooses the same ids whatever the
 * locale. Two fields take literal strings instead of a lookup. format passes one value and an id
 * to TextResources.format for strings that take an argument.
 */
package com.nokia.mid.appl.adreply;

import com.nokia.mid.appl.kqq2.TextResources;

public class Strings
{
	/**
	 * 0, 1 or 2 as set by the constructor; loadStrings gives all three the same assignments.
	 */
	public int localeIndex;

	/**
	 * Filled by loadStrings with 34 entries in a fixed order of ids; code that indexes it depends
	 * on that order.
	 */
	public String[] textArray1 = null;

	/**
	 * Each field here starts null and gets a value only when loadStrings runs with an index from 0
	 * to 2.
	 */
	public String account = null;

	public String back = null;

	public String backLabel = null;

	public String backText = null;

	public String badResponse = null;

	public String cancel = null;

	public String columnSample = null;

	public String confirmText = null;

	public String confirmTitle = null;

	public String connectionLost = null;

	public String emoticonText = null;

	public String emptyMessageText = null;

	public String errorTitle = null;

	public String exit = null;

	public String firstTabTitle = null;

	public String fourthTabTitle = null;

	public String hashKeyTip = null;

	public String infoFooter = null;

	public String infoTitle = null;

	public String inputTitle = null;

	public String invalidAccount = null;

	public String leftButtonLabel = null;

	public String leftCommandLabel = null;

	public String linkOpened = null;

	public String loggingInText = null;

	public String login = null;

	public String messageKeyTip = null;

	public String messageTitle = null;

	public String noticeInfo = null;

	public String noticeTitle = null;

	public String ok = null;

	public String okText = null;

	public String pageKeyTip = null;

	public String password = null;

	public String phraseText = null;

	public String phraseTitle = null;

	public String progressTitle = null;

	public String reconnectInfo = null;

	public String reconnectTitle = null;

	public String recoverInfo = null;

	public String recoverTitle = null;

	public String register = null;

	public String registerInfo = null;

	public String registerTitle = null;

	public String rememberPassword = null;

	public String replyLabel = null;

	public String retry = null;

	public String rightButtonLabel = null;

	public String rightCommandLabel = null;

	public String scrollTip = null;

	public String secondTabTitle = null;

	public String sendText = null;

	public String sentText = null;

	public String settingsInfo = null;

	public String settingsTitle = null;

	public String starKeyTip = null;

	public String thirdTabTitle = null;

	public String web = null;

	public String welcomeText = null;

	/**
	 * Numbered fields are each set from a single TextResources id in loadStrings; the number in
	 * the name is not the id.
	 */
	public String text60 = null;

	public String text61 = null;

	public String text62 = null;

	public String text63 = null;

	public String text64 = null;

	public String text65 = null;

	public String text66 = null;

	public String text67 = null;

	public String text68 = null;

	public String text69 = null;

	public String text70 = null;

	public String text71 = null;

	public String text72 = null;

	public String text73 = null;

	public String text74 = null;

	public String text75 = null;

	public String text76 = null;

	public String text77 = null;

	public String text78 = null;

	public String text79 = null;

	public String text80 = null;

	public String text81 = null;

	public String text82 = null;

	public String text83 = null;

	public String text84 = null;

	public String text85 = null;

	public String text86 = null;

	public String text87 = null;

	public String text88 = null;

	public String text89 = null;

	public String text90 = null;

	public String text91 = null;

	public String text92 = null;

	public String text93 = null;

	public String text94 = null;

	public String text95 = null;

	public String text96 = null;

	public String text97 = null;

	public String text98 = null;

	public String text99 = null;

	public String text100 = null;

	public String text101 = null;

	public String text102 = null;

	public String text103 = null;

	public String text104 = null;

	public String text105 = null;

	public String text106 = null;

	public String text107 = null;

	public String text108 = null;

	public String text109 = null;

	public String text110 = null;

	/**
	 * Four entries, read in the order of ids 143, 145, 144, 146.
	 */
	public String[] textArray2 = null;

	public String text111 = null;

	public String text112 = null;

	/**
	 * Eight entries, kept in the order the ids are listed in loadStrings.
	 */
	public String[] phrases = null;

	public String text113 = null;

	public String text114 = null;

	public String text115 = null;

	public String text116 = null;

	public String text117 = null;

	public String text118 = null;

	public String text119 = null;

	public String text120 = null;

	public String text121 = null;

	public String text122 = null;

	public String text123 = null;

	public String text124 = null;

	public String text125 = null;

	public String text126 = null;

	public String text127 = null;

	public String text128 = null;

	/**
	 * The property read replaces the empty starting value; a null property gives index 0.
	 */
	public Strings()
	{
		String LOCALE = "";
		LOCALE = System.getProperty("microedition.locale");
		// Examples: "zh-CN", "zh_CN" and "zh" give 1; "zh-TW" or "zh_HK" give 2 by the prefix
		// test; "en-US" gives 0.
		if (LOCALE == null)
			localeIndex = 0;
		else if ((LOCALE.equals("zh-CN") || LOCALE.equals("zh_CN") || LOCALE.equals("zh")))
			localeIndex = 1;
		else if (LOCALE.startsWith("zh"))
			localeIndex = 2;
		else
			localeIndex = 0;

		loadStrings(localeIndex);
	}

	/**
	 * Public and callable again; it overwrites fields but never clears them, and an index other
	 * than 0, 1 or 2 matches no case and changes nothing.
	 */
	public void loadStrings(int localeIndex)
	{
		// All three cases fall through to one block, so every recognized index reads the same ids.
		switch (localeIndex)
		{
			case 0:
			case 1:
			case 2:
				// Entries 5 and 33 both read id 96, so the array holds that string twice; changing
				// one id here doesn't change the other.
				textArray1 = new String[]
				{ TextResources.get(88),
						TextResources.get(106),
						TextResources.get(101),
						TextResources.get(97),
						TextResources.get(116),
						TextResources.get(96),
						TextResources.get(93),
						TextResources.get(85),
						TextResources.get(98),
						TextResources.get(95),
						TextResources.get(84),
						TextResources.get(107),
						TextResources.get(87),
						TextResources.get(86),
						TextResources.get(108),
						TextResources.get(100),
						TextResources.get(110),
						TextResources.get(111),
						TextResources.get(90),
						TextResources.get(103),
						TextResources.get(109),
						TextResources.get(91),
						TextResources.get(115),
						TextResources.get(94),
						TextResources.get(113),
						TextResources.get(89),
						TextResources.get(92),
						TextResources.get(104),
						TextResources.get(105),
						TextResources.get(102),
						TextResources.get(112),
						TextResources.get(114),
						TextResources.get(99),
						TextResources.get(96) };
				rightCommandLabel = TextResources.get(171);
				pageKeyTip = TextResources.get(164);
				badResponse = TextResources.get(15);
				text82 = TextResources.get(138);
				reconnectTitle = TextResources.get(37);
				noticeTitle = TextResources.get(7);
				ok = TextResources.get(10);
				replyLabel = TextResources.get(126);
				messageTitle = TextResources.get(150);
				// The only fixed English text here; it does not change with the locale or with
				// TextResources.
				text77 = " has declined your verification request.";
				infoTitle = TextResources.get(120);
				inputTitle = TextResources.get(121);
				backText = TextResources.get(4);
				settingsTitle = TextResources.get(47);
				scrollTip = TextResources.get(5);
				password = TextResources.get(165);
				noticeInfo = TextResources.get(155);
				text66 = TextResources.get(157);
				cancel = TextResources.get(16);
				rememberPassword = TextResources.get(83);
				registerTitle = TextResources.get(170);
				text85 = TextResources.get(61);
				text84 = TextResources.get(34);
				login = TextResources.get(135);
				loggingInText = TextResources.get(134);
				messageKeyTip = TextResources.get(136);
				leftButtonLabel = TextResources.get(132);
				text74 = TextResources.get(62);
				text73 = TextResources.get(35);
				text71 = TextResources.get(9);
				text72 = TextResources.get(129);
				progressTitle = TextResources.get(29);
				reconnectInfo = TextResources.get(167);
				text80 = TextResources.get(11);
				text83 = TextResources.get(148);
				text65 = TextResources.get(156);
				text69 = TextResources.get(163);
				columnSample = TextResources.get(26);
				text75 = TextResources.get(73);
				text76 = TextResources.get(74);
				okText = TextResources.get(13);
				fourthTabTitle = TextResources.get(72);
				registerInfo = TextResources.get(55);
				retry = TextResources.get(130);

				recoverInfo = TextResources.get(40);
				// recoverTitle takes id 42 and register takes id 41. Keep this pairing when editing.
				recoverTitle = TextResources.get(42);
				register = TextResources.get(41);
				invalidAccount = TextResources.get(122);

				firstTabTitle = TextResources.get(70);
				text61 = TextResources.get(71);
				text63 = TextResources.get(0);
				emoticonText = TextResources.get(56);
				thirdTabTitle = TextResources.get(58);
				web = TextResources.get(60);

				phraseTitle = TextResources.get(22);
				text78 = TextResources.get(162);
				rightButtonLabel = TextResources.get(137);
				linkOpened = TextResources.get(140);
				leftCommandLabel = TextResources.get(139);
				sendText = TextResources.get(19);
				text81 = TextResources.get(25);
				account = TextResources.get(131);
				back = TextResources.get(1);
				backLabel = TextResources.get(2);
				welcomeText = TextResources.get(59);
				confirmText = TextResources.get(31);
				confirmTitle = TextResources.get(32);
				sentText = TextResources.get(33);
				text67 = TextResources.get(161);
				connectionLost = TextResources.get(44);
				settingsInfo = TextResources.get(45);

				emptyMessageText = TextResources.get(79);
				errorTitle = TextResources.get(80);
				exit = TextResources.get(81);
				starKeyTip = TextResources.get(57);
				text60 = TextResources.get(69);
				phraseText = TextResources.get(166);
				hashKeyTip = TextResources.get(168);
				infoFooter = TextResources.get(169);
				text62 = TextResources.get(46);
				text64 = TextResources.get(151);
				text68 = TextResources.get(149);
				secondTabTitle = TextResources.get(30);
				text79 = TextResources.get(76);
				text70 = TextResources.get(23);
				text86 = TextResources.get(17);
				text87 = TextResources.get(36);
				text99 = TextResources.get(3);
				text88 = TextResources.get(141);
				text89 = TextResources.get(20);
				text90 = TextResources.get(65);
				text93 = TextResources.get(123);
				text91 = TextResources.get(66);
				text92 = TextResources.get(64);
				text94 = TextResources.get(24);
				text95 = TextResources.get(63);
				text96 = TextResources.get(6);
				text104 = TextResources.get(77);
				text105 = TextResources.get(54);
				text106 = TextResources.get(48);
				text107 = TextResources.get(147);
				text108 = TextResources.get(28);
				text109 = TextResources.get(27);
				text110 = TextResources.get(142);
				// Built as a new array on each call, so a reference held from an earlier call
				// keeps the old array.
				textArray2 = new String[]
				{ TextResources.get(143),
						TextResources.get(145),
						TextResources.get(144),
						TextResources.get(146) };

				text111 = TextResources.get(78);
				text112 = TextResources.get(133);
				// Also built fresh on each call, with ids taken out of numeric order.
				phrases = new String[]
				{ TextResources.get(75),
						TextResources.get(124),
						TextResources.get(67),
						TextResources.get(39),
						TextResources.get(43),
						TextResources.get(38),
						TextResources.get(18),
						TextResources.get(158) };
				text113 = TextResources.get(21);
				text114 = TextResources.get(159);
				text115 = TextResources.get(160);
				text116 = TextResources.get(117);
				text117 = TextResources.get(118);
				text118 = TextResources.get(153);
				text119 = TextResources.get(152);
				text120 = TextResources.get(154);

				text121 = TextResources.get(51);
				text122 = TextResources.get(49);
				text123 = TextResources.get(50);
				text124 = TextResources.get(53);
				text125 = TextResources.get(52);

				text126 = TextResources.get(119);
				// Another literal set directly rather than read from TextResources.
				text127 = "QQQQQQQQQ";
				text128 = TextResources.get(125);

				break;
		}
	}

	/**
	 * Wraps the single value in a one-element array so TextResources.format receives its argument
	 * list in the form it takes.
	 */
	public static String format(int arg_id, String arg_value)
	{

		return (TextResources.format(arg_id, new String []  {arg_value    } ));
	}

}
