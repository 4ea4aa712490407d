/*
 * Fills static text and path fields from ResourceStrings by numeric id, passing an argument array
 * for ids whose text takes parameters. loadStrings must run before any loaded field is read, since
 * they stay null until then. Other fields are fixed English labels set when the class loads and
 * are not touched by loadStrings.
 */
package com.nokia.mid.appl.rally3d;

/**
 * 大量のテキスト文字列 (リソースデータ) の受け皿
 */
final class GameStrings {

	/**
	 * ゲームで必要な文字列を読み込む。
	 */
	static void loadStrings(
			final String formatParam,
			final String texparam,
			final String texparam2,
			final String texparam3,
			final String texparam4,
			final int intparam,
			final int intparam2
	) {
		// The arrays are created anew on each call, so a second call replaces them rather than
		// mixing old and new entries.
		trackNames = new String[12];
		carNames = new String[4];
		playerLabels = new String[4];
		hudLabels = new String[6];
		colorNames = new String[4];
		difficultyNames = new String[3];
		menuLabels = new String[8];
		// stringParts is a reused argument buffer; each call that passes it sees whatever slots
		// were last written.
		final String[] stringParts = new String[4];
		final String[] paramzero = new String[1];
		// musicEnabled is true only when the text is exactly "1"; any other text leaves it false.
		musicEnabled = ResourceStrings.get(104, null).equals("1");
		soundDir = ResourceStrings.get(105, null);
		carModelDir = ResourceStrings.get(101, null);
		trackDir = ResourceStrings.get(100, null);
		textureDir = ResourceStrings.get(106, null);
		musicDir = ResourceStrings.get(107, null);
		fontName = ResourceStrings.get(98, null);
		imageDir = ResourceStrings.get(99, null);
		menuDir = ResourceStrings.get(95, null);
		skinDir = ResourceStrings.get(70, null);
		labelOk = ResourceStrings.get(16, null);
		labelCancel = ResourceStrings.get(17, null);
		labelSpeed = ResourceStrings.get(38, null);
		labelLap = ResourceStrings.get(39, null);
		saveFileName = ResourceStrings.get(92, null);
		ResourceStrings.get(64, null);
		ResourceStrings.get(62, null);
		ResourceStrings.get(63, null);
		ResourceStrings.get(61, null);
		titleText = ResourceStrings.get(86, null);
		subtitleText = ResourceStrings.get(87, null);
		hintText = ResourceStrings.get(66, null);
		creditsText = ResourceStrings.get(67, null);
		labelStart = ResourceStrings.get(5, null);
		labelQuit = ResourceStrings.get(6, null);
		labelResume = ResourceStrings.get(45, null);
		labelRestart = ResourceStrings.get(46, null);
		menuLabels[0] = ResourceStrings.get(22, null);
		// The four texture parameters become the four arguments for id 1.
		stringParts[0] = texparam;
		stringParts[1] = texparam2;
		stringParts[2] = texparam3;
		stringParts[3] = texparam4;
		menuLabels[1] = ResourceStrings.get(1, stringParts);
		menuLabels[2] = ResourceStrings.get(18, null);
		// Only slots 0 and 1 are replaced with "4" and "8"; slots 2 and 3 still hold texparam3 and
		// texparam4 for id 0.
		stringParts[0] = "" + 4;
		stringParts[1] = "" + 8;
		menuLabels[3] = ResourceStrings.get(0, stringParts);
		menuLabels[4] = ResourceStrings.get(72, null);
		menuLabels[5] = ResourceStrings.get(3, null);
		menuLabels[6] = ResourceStrings.get(40, null);
		menuLabels[7] = ResourceStrings.get(2, null);
		labelOptions = ResourceStrings.get(41, null);
		labelPlay = ResourceStrings.get(96, null);
		labelHelp = ResourceStrings.get(97, null);
		labelSound = ResourceStrings.get(103, null);
		ResourceStrings.get(93, null);
		labelBest = ResourceStrings.get(50, null);
		labelWorst = ResourceStrings.get(51, null);
		labelMode = ResourceStrings.get(23, null);
		labelScore = ResourceStrings.get(33, null);
		labelTime = ResourceStrings.get(57, null);
		// Slot order does not follow id order: slot 0 and slots 9 to 11 come from ids 73 to 76,
		// slots 1 to 8 from ids 77 to 84.
		trackNames[0] = ResourceStrings.get(73, null);
		trackNames[1] = ResourceStrings.get(77, null);
		trackNames[2] = ResourceStrings.get(78, null);
		trackNames[3] = ResourceStrings.get(79, null);
		trackNames[4] = ResourceStrings.get(80, null);
		trackNames[5] = ResourceStrings.get(81, null);
		trackNames[6] = ResourceStrings.get(82, null);
		trackNames[7] = ResourceStrings.get(83, null);
		trackNames[8] = ResourceStrings.get(84, null);
		trackNames[9] = ResourceStrings.get(74, null);
		trackNames[10] = ResourceStrings.get(75, null);
		trackNames[11] = ResourceStrings.get(76, null);
		labelDistance = ResourceStrings.get(56, null);
		carNames[0] = ResourceStrings.get(10, null);
		carNames[1] = ResourceStrings.get(11, null);
		carNames[2] = ResourceStrings.get(12, null);
		carNames[3] = ResourceStrings.get(13, null);
		labelLevel = ResourceStrings.get(65, null);
		labelBack = ResourceStrings.get(4, null);
		labelHigh = ResourceStrings.get(30, null);
		labelNext = ResourceStrings.get(9, null);
		labelExit = ResourceStrings.get(108, null);
		labelSettings = ResourceStrings.get(102, null);
		labelNew = ResourceStrings.get(19, null);
		labelContinue = ResourceStrings.get(20, null);
		labelUnit = ResourceStrings.get(43, null);
		labelSpeedUnit = ResourceStrings.get(47, null);
		// paramzero is a one-argument buffer; labelFormat is the only loaded label built from a
		// caller-supplied value.
		paramzero[0] = formatParam;
		labelFormat = ResourceStrings.get(48, paramzero);
		// The four player labels all come from id 44, formatted with "1" to "4" in turn.
		paramzero[0] = "1";
		playerLabels[0] = ResourceStrings.get(44, paramzero);
		paramzero[0] = "2";
		playerLabels[1] = ResourceStrings.get(44, paramzero);
		paramzero[0] = "3";
		playerLabels[2] = ResourceStrings.get(44, paramzero);
		paramzero[0] = "4";
		playerLabels[3] = ResourceStrings.get(44, paramzero);
		// Three difficulty names, taken from ids 49, 59 and 27 in that order.
		difficultyNames[0] = ResourceStrings.get(49, null);
		difficultyNames[1] = ResourceStrings.get(59, null);
		difficultyNames[2] = ResourceStrings.get(27, null);
		labelLoading = ResourceStrings.get(91, null);
		labelError = ResourceStrings.get(71, null);
		// The six HUD labels come from ids 25, 55, 69, 26, 24 and 35 in slot order.
		hudLabels[0] = ResourceStrings.get(25, null);
		hudLabels[1] = ResourceStrings.get(55, null);
		hudLabels[2] = ResourceStrings.get(69, null);
		hudLabels[3] = ResourceStrings.get(26, null);
		hudLabels[4] = ResourceStrings.get(24, null);
		hudLabels[5] = ResourceStrings.get(35, null);
		// Four color names, from ids 28, 60, 8 and 42.
		colorNames[0] = ResourceStrings.get(28, null);
		colorNames[1] = ResourceStrings.get(60, null);
		colorNames[2] = ResourceStrings.get(8, null);
		colorNames[3] = ResourceStrings.get(42, null);
		labelAbout = ResourceStrings.get(85, null);
		labelYes = ResourceStrings.get(14, null);
		labelNo = ResourceStrings.get(29, null);
		labelConfirm = ResourceStrings.get(15, null);
		labelWin = ResourceStrings.get(68, null);
		labelLose = ResourceStrings.get(94, null);
		labelFirst = ResourceStrings.get(53, null);
		labelSecond = ResourceStrings.get(52, null);
		labelThird = ResourceStrings.get(54, null);
		labelFourth = ResourceStrings.get(21, null);
		labelPractice = ResourceStrings.get(36, null);
		labelRecord = ResourceStrings.get(89, null);
		labelRank = ResourceStrings.get(58, null);
		labelVersion = ResourceStrings.get(88, null);
		labelHint = ResourceStrings.get(90, null);
		labelFuel = ResourceStrings.get(34, null);
		labelCamera = ResourceStrings.get(37, null);
		labelPause = ResourceStrings.get(7, null);
	}

	/**
	 * Set from id 105 by loadStrings; null before that call.
	 */
	static String soundDir;
	
	/**
	 * Set from id 101.
	 */
	static String carModelDir;
	
	/**
	 * Set from id 100.
	 */
	static String trackDir;
	
	/**
	 * Set from id 106.
	 */
	static String textureDir;
	
	/**
	 * Set from id 107.
	 */
	static String musicDir;
	
	/**
	 * Set from id 98.
	 */
	static String fontName;
	
	/**
	 * Set from id 99.
	 */
	static String imageDir;
	
	/**
	 * Set from id 95.
	 */
	static String menuDir;
	
	/**
	 * Set from id 70.
	 */
	static String skinDir;
	
	static String labelOk;
	
	static String labelCancel;
	
	static String labelSpeed;
	
	static String labelLap;
	
	/**
	 * Set from id 92.
	 */
	static String saveFileName;
	
	static String titleText;
	
	static String subtitleText;
	
	static String hintText;
	
	static String creditsText;
	
	static String labelStart;
	
	static String labelQuit;
	
	static String labelResume;
	
	static String labelRestart;
	
	/**
	 * Eight entries after loadStrings; entries 1 and 3 are formatted with arguments, the rest are
	 * plain.
	 */
	static String[] menuLabels;
	
	static String labelOptions;
	
	static String labelPlay;
	
	static String labelHelp;
	
	static String labelSound;
	
	static String labelBest;
	
	static String labelWorst;
	
	static String labelMode;
	
	static String labelScore;
	
	static String labelTime;
	
	/**
	 * Twelve entries, filled in slot order from ids that are not in order.
	 */
	static String[] trackNames;
	
	static String labelDistance;
	
	/**
	 * Four entries from ids 10 to 13.
	 */
	static String[] carNames;
	
	static String labelLevel;
	
	static String labelBack;
	
	static String labelHigh;
	
	static String labelNext;
	
	static String labelExit;
	
	static String labelSettings;
	
	static String labelNew;
	
	static String labelContinue;
	
	static String labelUnit;
	
	static String labelSpeedUnit;
	
	/**
	 * Built from id 48 with formatParam as its argument.
	 */
	static String labelFormat;
	
	/**
	 * Four entries, one per player number.
	 */
	static String[] playerLabels;
	
	/**
	 * Three entries.
	 */
	static String[] difficultyNames;
	
	static String labelLoading;

	static String labelError;
	
	/**
	 * Six entries.
	 */
	static String[] hudLabels;
	
	/**
	 * Four entries.
	 */
	static String[] colorNames;
	
	static String labelAbout;
	
	static String labelYes;
	
	static String labelNo;
	
	static String labelConfirm;
	
	static String labelWin;
	
	static String labelLose;
	
	static String labelFirst;
	
	static String labelSecond;
	
	static String labelThird;
	
	static String labelFourth;
	
	static String labelPractice;
	
	static String labelRecord;
	
	static String labelRank;
	
	static String labelVersion;
	
	static String labelHint;
	
	static String labelFuel;
	
	static String labelCamera;
	
	static String labelPause;


	// Read by RallyCanvas; plain labels.
	static String labelCup = "Cup";

	/**
	 * Fixed English label set at class load; loadStrings does not change it.
	 */
	static String labelTimeAttack = "Time attack";

	static String labelBluetooth = "Bluetooth";

	static String labelHost = "Host";

	static String labelJoin = "Join";

	static String labelVibraOn = "Vibration: on";

	static String labelVibraOff = "Vibration: off";

	static String labelAutoAccelOn = "Auto-accelerate: on";

	static String labelAutoAccelOff = "Auto-accelerate: off";

	static String labelUnitsMph = "Units: mph";

	static String labelUnitsKmh = "Units: km/h";

	static String labelMph = "mph ";

	static String labelKmh = "km/h ";

	static String labelPlayerName = "Player name";

	static String labelEnterName = "Enter name";

	static String labelBestTimes = "Best times";

	/**
	 * Fixed text set at class load.
	 */
	static String labelHighScores = "Best times";

	static String labelCupTimes = "Cup times";

	static String labelCupMode = "Cup";

	static String labelSelectMode = "Select mode";

	static String labelSelectCar = "Select car";

	static String labelSelectTrack = "Select track";

	static String labelSelectDevice = "Select device";

	static String labelSearching = "Searching...";

	static String labelWaiting = "Waiting...";

	static String labelWaitingForHost = "Waiting for host";

	static String labelConnectFailed = "Connection failed";

	static String labelConnectionLost = "Connection lost";

	static String labelMultiplayer = "Multiplayer";

	static String labelVersus = "Versus";

	static String labelPressKey = "Press a key";

	static String labelReset = "Reset";

	static String labelResetScores = "Reset best times?";

	static String labelScoresReset = "Best times reset";

	static String labelResetProgress = "Reset progress?";

	static String labelProgressReset = "Progress reset";

	static String labelResumeRace = "Paused";

	static String labelLocked = "Locked";

	static String labelTrackUnlocked = "Track unlocked";

	static String labelCarUnlocked = "Car unlocked";

	static String labelAllUnlocked = "All unlocked";

	static String labelAllUnlockedInfo = "Every car and track is open";

	static String labelTopSpeed = "Top speed";

	static String labelAcceleration = "Acceleration";

	static String labelHandling = "Handling";

	static String labelWrongWay = "Wrong way";

	static String labelTimeOut = "Time out";

	/**
	 * Three entries, shown in this order.
	 */
	static String[] countdownLabels = {"3", "2", "Go"};

	/**
	 * Four entries, one per slot.
	 */
	static String[] opponentNames = {"Driver 1", "Driver 2", "Driver 3", "Driver 4"};

	/**
	 * Four entries, the last for an unplaced finish.
	 */
	static String[] rankLabels = {"1st place", "2nd place", "3rd place", "Not placed"};

	/**
	 * Six entries.
	 */
	static String[] resultLabels = {"You win", "Second", "Third", "Fourth", "Fifth", "No record"};

	/**
	 * Set by loadStrings from id 104; false until then.
	 */
	static boolean musicEnabled;
}
