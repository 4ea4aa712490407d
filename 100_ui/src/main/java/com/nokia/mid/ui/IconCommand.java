/*
 * A Command that also carries an icon. The icon is either one of the ICON_ numbered ids or a pair
 * of unselected and selected images. The label and priority handling comes from Command.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public class IconCommand extends Command {
    /**
     * Icon ids, passed as the last argument of the id constructors and returned by getIconId.
     */
    public static final int ICON_ADD_CONTACT = 0;
    public static final int ICON_BACK = 1;
    public static final int ICON_OPTIONS = 2;
    public static final int ICON_SEND_SMS = 3;
    public static final int ICON_OK = 4;

	public IconCommand(String shortLabel, String longLabel, int commandType, int priority, int iconId) {
		// The super call must come first, so the short and long labels pass straight to Command's
		// four-argument constructor.
		super(shortLabel, longLabel, commandType, priority);
		throw new RuntimeException("Stub!");
	}

	public IconCommand(String label, int commandType, int priority, int iconId) {
		// The single-label form uses Command's three-argument constructor.
		super(label, commandType, priority);
		throw new RuntimeException("Stub!");
	}

	public IconCommand(String shortLabel, String longLabel, Image unselectedIcon, Image selectedIcon, int commandType, int priority) {
		// Image form: the two icons take the place of an icon id.
		super(shortLabel, longLabel, commandType, priority);
		throw new RuntimeException("Stub!");
	}

	public IconCommand(String label, Image unselectedIcon, Image selectedIcon, int commandType, int priority) {
		super(label, commandType, priority);
		throw new RuntimeException("Stub!");
	}

	public int getIconId() {
		throw new RuntimeException("Stub!");
	}

	public Image getUnselectedIcon() {
		throw new RuntimeException("Stub!");
	}

	public Image getSelectedIcon() {
		throw new RuntimeException("Stub!");
	}
}
