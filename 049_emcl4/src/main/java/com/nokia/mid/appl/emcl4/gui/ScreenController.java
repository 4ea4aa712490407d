/*
 * Runs a screen-by-screen flow that sets up and edits one mail account. handleCommand builds the
 * Form, List or Alert for a numeric screen id, attaches commands from the shared CommandFactory
 * and shows it through the Navigator. When the user confirms, validateInput checks that screen's
 * fields and throws IllegalArgumentException carrying a localized message; saveInput then copies
 * the fields into the shared Settings object, and saveSettings or screens 2608–2612 write that
 * object to the DisplayConfig store. Both validateInput and saveInput read form items by position,
 * so they depend on the exact item order that handleCommand appended for the same screen id.
 * Preset server data is read on demand from a bundled resource and cached in flat arrays that use
 * five slots per record.
 */
package com.nokia.mid.appl.emcl4.gui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import com.nokia.mid.appl.emcl4.Alerts;
import com.nokia.mid.appl.emcl4.ClientController;
import com.nokia.mid.appl.emcl4.CommandFactory;
import com.nokia.mid.appl.emcl4.Navigator;
import com.nokia.mid.appl.emcl4.Strings;
import com.nokia.mid.appl.emcl4.data.DisplayConfig;
import com.nokia.mid.appl.emcl4.data.Settings;

/**
 * It registers itself as the item listener on most forms it builds, so gauge moves and
 * secure-option changes are adjusted as the user edits. Each method works on the form that
 * handleCommand built last.
 */
public final class ScreenController implements ItemStateListener
{

	/**
	 * Supplies the store, commands and display at construction. Later it is read for its current
	 * state in itemStateChanged and receives the saved account after screens 2608–2612.
	 */
	private com.nokia.mid.appl.emcl4.ClientController owner;

	private CommandFactory commands;

	/**
	 * Persistent account store that receives put, register and save when settings are written.
	 */
	private DisplayConfig recordStore;

	private Navigator navigator;

	/**
	 * The form that handleCommand built last. getCurrentItem, itemStateChanged, validateInput and
	 * saveInput all index into it, so they must run only while the matching screen's form is
	 * current.
	 */
	private Form form;

	private Alert alert;

	private List list;

	private TextField textField;

	private ChoiceGroup choiceGroup;

	private Gauge gauge;

	/**
	 * validateInput sets this just before each check. After a failure it points at the field that
	 * failed, which is the item getCurrentItem returns.
	 */
	private int itemIndex;

	/**
	 * buildTitle shows this together with phase. Screen 2001 sets both to -1, screen 2002 sets
	 * step 8 and phase 2, and setState can overwrite them from outside.
	 */
	private int step = 0;

	private int phase = 0;

	/**
	 * The account being edited, shared with the caller. Every save path writes straight into it,
	 * and screens read it back to prefill their fields.
	 */
	public Settings settings;

	/**
	 * -1 means no list position has been chosen. The 2014/2022/2024 screens replace -1 with one
	 * past the store's last index, and screen 2027 sets it from its argument and uses it to look
	 * up an account name.
	 */
	public int selectedIndex;

	/**
	 * Non-null only while loadResource is reading; the finally block resets it.
	 */
	private DataInputStream input = null;

	/**
	 * Preset table from resource section 1, with five slots per record: four strings, then a boxed
	 * byte. It is filled at most once for this object's life.
	 */
	private Object[] records = null;

	/**
	 * Label list from resource section 2, loaded only on the first successful read.
	 */
	private String[] names = null;

	/**
	 * Preset table from one of the section-3 blocks. It is replaced on every screen 2004 call that
	 * has an argument and cleared by screen 2001. applyRecord prefers it over records whenever it
	 * is non-null.
	 */
	private Object[] extraRecords = null;

	/**
	 * Set to true when one of the closing screens 2018, 2019 or 2023 is built; nothing in this
	 * class clears it.
	 */
	public boolean finished;

	/**
	 * Caches the owner's store, command factory and navigator so later calls need no lookups. No
	 * account position is chosen at start.
	 */
	public ScreenController(Settings settings, ClientController owner)
	{
		this.owner = owner;
		this.recordStore = owner.store;
		this.commands = owner.commands;
		this.navigator = owner.display;
		this.settings = settings;
		this.selectedIndex = -1;
		this.finished = false;
	}

	/**
	 * Sets both counters that buildTitle prints, replacing whatever a screen assigned before.
	 */
	public final void setState(int phase, int step)
	{
		this.phase = phase;
		this.step = step;
	}

	/**
	 * Changes only the phase half of the title; the range is not checked.
	 */
	public final void nextPhase()
	{
		this.phase++;
	}

	public final void previousPhase()
	{
		this.phase--;
	}

	/**
	 * Formats message 208 with phase and step as its two arguments. For example, after screen 2002
	 * the arguments are "2" and "8".
	 */
	private String buildTitle()
	{
		return Strings.format(208, new String[] { String.valueOf(this.phase), String.valueOf(this.step) });
	}

	/**
	 * Reads one part of the bundled resource. The resource holds a 4-byte header and one more
	 * byte, then blocks that each start with an int length. Section 1 is the first block and
	 * section 2 the second; section 3 is the block found after skipping the first two and then
	 * skipCount more. A table block holds an int, a short record count and that many records of
	 * four UTF strings plus a byte; the names block holds an int, a short count and that many UTF
	 * strings. Read errors propagate as IOException, and every caller just prints them.
	 */
	private void loadResource(int section, int skipCount) throws IOException
	{
		// A new stream is opened on each call, so every lookup walks the resource from its start.
		this.input = new DataInputStream(this.getClass().getResourceAsStream("/wiz.xx"));
		byte[] header = new byte[4];
		this.input.read(header);
		// Skips the header bytes, which nothing in this class interprets, so the next read is the
		// first block's length.
		this.input.readByte();
		int remaining;
		// Skip the length-prefixed blocks that precede the requested one
		if (section == 3)
		{
			remaining = this.input.readInt();
			// skip may move fewer bytes than asked, so the loop subtracts what it actually skipped
			// and repeats until nothing remains. For example, with 300 bytes left and a skip
			// returning 256, the next pass skips the remaining 44.
			while ((remaining = (int) (remaining - this.input.skip(remaining))) > 0)
			{
			}
			// The second block is skipped the same way, so the section-3 count starts from the
			// third block.
			remaining = this.input.readInt();
			while ((remaining = (int) (remaining - this.input.skip(remaining))) > 0)
			{
			}
			// skipCount chooses which later block is read: 0 reads the third block, and 2 skips
			// two more and reads the fifth.
			for (int i = 0; i < skipCount; ++i)
			{
				remaining = this.input.readInt();

				while ((remaining = (int) (remaining - this.input.skip(remaining))) > 0)
				{
					;
				}
			}
		}
		else if (section == 2 && this.names == null)
		{
			// Section 2 skips only the first block. Once names is cached, nothing past the header
			// is read.
			remaining = this.input.readInt();
			while ((remaining = (int) (remaining - this.input.skip(remaining))) > 0)
			{
				;
			}
		}

		switch (section)
		{
		case 1:
		case 3:
			// Discards the block length, because the records are read field by field.
			this.input.readInt();
			short count = this.input.readShort();
			boolean loaded = false;
			Object[] target = null;
			if (section == 1)
			{
				// With records already cached, loaded stops the read loop, although this block's
				// length and count have still been consumed.
				if (this.records != null)
				{
					loaded = true;
				}
				else
				{
					// Five slots per record: a count of 3 gives 15 slots, and the records start at
					// 0, 5 and 10.
					this.records = new Object[count * 5];
					target = this.records;
				}
			}
			else if (section == 3)
			{
				// Always rebuilt, so a different skipCount replaces the previous block's records.
				this.extraRecords = new Object[count * 5];
				target = this.extraRecords;
			}

			// !loaded is tested first, so target is never dereferenced when it stayed null on the
			// cached path.
			for (int i = 0; !loaded && i < target.length; i += 5)
			{
				target[i + 0] = this.input.readUTF();
				target[i + 1] = this.input.readUTF();
				target[i + 2] = this.input.readUTF();
				target[i + 3] = this.input.readUTF();
				// The fifth slot is boxed as an Integer because applyRecord casts it to Integer
				// when assigning settings.mode.
				target[i + 4] = new Integer(this.input.readByte());
			}
			break;
		case 2:
			// The label list is read only once; later calls leave the cached array as it is.
			if (this.names == null)
			{
				this.input.readInt();
				this.names = new String[this.input.readShort()];
				for (int i = 0; i < this.names.length; ++i)
				{
					this.names[i] = this.input.readUTF();
				}
			}
		}

		try
		{
			// Close failures are ignored, and finally drops the reference so a closed stream is
			// never reused.
			this.input.close();
		}
		catch (Exception e)
		{
			;
		}
		finally
		{
			this.input = null;
		}
	}

	/**
	 * Copies preset number index (counted in records, not slots) into settings; index 2 reads
	 * slots 10–14. Slot 0 is the label shown in the pick list and is not copied. An index past the
	 * last record leaves settings untouched.
	 */
	private void applyRecord(int index, Object[] table)
	{
		int offset;
		// With 15 slots, index 2 gives offset 10, which is at most 10 and accepted, while index 3
		// gives 15 and is rejected.
		if ((offset = index * 5) <= table.length - 5)
		{
			this.settings.filteredItems = 2;
			// Slot 1 gets a leading "@" before it is stored as the email address; slots 2 and 3
			// fill the two server fields.
			this.settings.emailAddress = new StringBuffer().append("@").append((String) table[offset + 1]).toString();
			this.settings.resultCount = (String) table[offset + 3];
			this.settings.incomingServer = (String) table[offset + 2];
			this.settings.mode = (Integer) table[offset + 4];
			this.settings.prepare();
		}
	}

	/**
	 * Ids are assigned only while they are still -1, so re-saving an existing account keeps its
	 * ids. Any store failure is printed and shown as an error, and the alert formatted with the
	 * host is shown only after a successful save.
	 */
	public final void saveSettings()
	{
		this.settings.prepare();

		try
		{
			if (this.settings.accountId == -1)
			{
				this.settings.accountId = com.nokia.mid.appl.emcl4.data.DisplayConfig.nextAccountId();
			}

			if (this.settings.dataStore == -1L)
			{
				this.settings.dataStore = com.nokia.mid.appl.emcl4.data.DisplayConfig.nextDataStoreId();
			}

			if (this.settings.secondaryGauge == -1)
			{
				this.settings.secondaryGauge = this.recordStore.nextSecondaryGauge();
			}

			this.settings.setAttribute(1, this.settings.currentAttribute());
			// The account id has been assigned by this point, so a new account can be looked up in
			// the store and placed at its position before register and save.
			int position = this.recordStore.indexOf(this.settings.accountId);
			this.recordStore.put(position, this.settings);
			this.recordStore.register(this.settings);
			this.recordStore.save(false, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// An error alert with Alert.FOREVER stays up until dismissed, and the return skips the
			// success notice below.
			this.navigator.showAlert(Alerts.errorAlert(e.toString(), Alert.FOREVER));
			return;
		}

		// The success notice names the account host and closes itself after 1500 ms.
		this.navigator.showAlert(Alerts.createInfoAlert(Strings.format(2, new String[] { this.settings.host }), 1500));
	}

	/**
	 * Returns the field that validateInput checked last. If validateInput has not run yet, this is
	 * item 0 of the current form.
	 */
	public final Item getCurrentItem()
	{
		return this.form.get(this.itemIndex);
	}

	/**
	 * Adjusts dependent fields on the 2011/2606 and 2013/2607 forms as the user edits them. The
	 * form's listener is detached for the whole body and reattached on exit, so this instance gets
	 * no further callbacks from the form while it changes values.
	 */
	public final synchronized void itemStateChanged(Item item)
	{
		this.form.setItemStateListener(null);
		boolean secure;
		if (this.form != null)
		{
			// Finds the item's position by identity. An item not on the form leaves index at -1,
			// and no branch acts on it.
			int index = -1;
			int size = this.form.size();
			for (int i = 0; i < size && index == -1; ++i)
			{
				if (this.form.get(i) == item)
				{
					index = i;
				}
			}

			String port;
			TextField portField;
			// The branch is chosen by the owner's state rather than by the form itself, so each
			// branch assumes the item layout that handleCommand built for those ids.
			switch (this.owner.state)
			{
			case 2011:
			case 2606:
				// Positions 1 and 2 hold the two gauges of the incoming-settings form. A value
				// below DisplayConfig's minimum snaps up to it; for example, 0 against a minimum
				// of 1 becomes 1.
				if (index == 1)
				{
					this.gauge = (Gauge) this.form.get(index);
					if (this.gauge.getValue() < DisplayConfig.minPrimaryLevel())
					{
						this.gauge.setValue(DisplayConfig.minPrimaryLevel());
					}
				}
				else if (index == 2)
				{
					this.gauge = (Gauge) this.form.get(index);
					if (this.gauge.getValue() < DisplayConfig.minSecondaryLevel())
					{
						this.gauge.setValue(DisplayConfig.minSecondaryLevel());
					}
				}
				else if (index == 4 && DisplayConfig.isSecureSupported())
				{
					boolean[] flags = new boolean[1];
					this.choiceGroup = (ChoiceGroup) item;
					this.choiceGroup.getSelectedFlags(flags);
					secure = flags[0];
					portField = (TextField) this.form.get(5);
					port = portField.getString();
					// Switch the port between its plain and secure default when the secure option changes
					if (secure)
					{
						// The port is rewritten only when it holds the other default or is empty,
						// so a custom value is kept. In mode 0, ticking secure turns "110" or ""
						// into "995".
						if (this.settings.mode == 0 && (port.equals(String.valueOf(110)) || port.length() <= 0))
						{
							portField.setString(String.valueOf(995));
						}
						else if (this.settings.mode == 1 && (port.equals(String.valueOf(143)) || port.length() <= 0))
						{
							portField.setString(String.valueOf(993));
						}
					}
					else if (this.settings.mode == 0 && (port.equals(String.valueOf(995)) || port.length() <= 0))
					{
						portField.setString(String.valueOf(110));
					}
					else if (this.settings.mode == 1 && (port.equals(String.valueOf(993)) || port.length() <= 0))
					{
						portField.setString(String.valueOf(143));
					}
				}
				break;
			case 2013:
			case 2607:
				// Outgoing form: the checkbox is also at 4 and the port at 5. The port flips
				// between 25 and 465 only when it holds the other default or is empty.
				if (index == 4 && DisplayConfig.isSecureSupported())
				{
					boolean[] flags = new boolean[1];
					this.choiceGroup = (ChoiceGroup) item;
					this.choiceGroup.getSelectedFlags(flags);
					this.textField = (TextField) this.form.get(5);
					port = this.textField.getString();
					if (flags[0] && (port.equals(String.valueOf(25)) || port.length() <= 0))
					{
						this.textField.setString(String.valueOf(465));
					}
					else if (!flags[0]
							&& (port.equals(String.valueOf(465)) || port.length() <= 0))
					{
						this.textField.setString(String.valueOf(25));
					}
				}
			}
		}

		this.form.setItemStateListener(this);
	}

	/**
	 * Checks the current form for the given screen id and stops at the first failure. Before each
	 * check it records the field's position in itemIndex, and on failure it throws
	 * IllegalArgumentException with a localized message. Some failures refill a field from
	 * settings first. Screen ids without a case always pass.
	 */
	public final void validateInput(int screen) throws IllegalArgumentException
	{
		int index;
		TextField field;
		switch (screen)
		{
		// On the 2005 form, position 0 is a label, 1 the display name and 2 the email. An empty
		// email is refilled with the stored address before rejection; the display name is not
		// required, because saveInput supplies a default.
		case 2005:
			this.itemIndex = 2;
			field = (TextField) this.form.get(2);
			if (field.getString().length() == 0)
			{
				field.setString(this.settings.emailAddress);
				throw new IllegalArgumentException(Strings.get(20));
			}
			break;
		case 2006:
		case 2008:
		case 2604:
			// First field position: 2006 has a label and the mode choice before its server field
			// (2), 2604 has only the choice (1), and 2008 has no server field, so its user name is
			// at 0.
			index = screen == 2006 ? 2 : (screen == 2604 ? 1 : 0);
			if (screen != 2008)
			{
				this.itemIndex = index;
				// The post-increment leaves index on the next field, while itemIndex still names
				// the field just checked.
				if ((field = (TextField) this.form.get(index++)).getString().length() == 0)
				{
					throw new IllegalArgumentException(Strings.get(22));
				}
			}

			this.itemIndex = index;
			if ((field = (TextField) this.form.get(index++)).getString().length() == 0)
			{
				throw new IllegalArgumentException(Strings.get(23));
			}

			TextField confirmField;
			this.itemIndex = index;
			// The password and its confirmation must be equal and non-empty. For example, "abc"
			// against "abd" fails and clears both fields so the user retypes them; two empty
			// fields also fail.
			if (!(confirmField = (TextField) this.form.get(index++)).getString().equals(
					(field = (TextField) this.form.get(index)).getString())
					|| confirmField.getString().length() == 0)
			{
				field.setString("");
				confirmField.setString("");
				throw new IllegalArgumentException(Strings.get(61));
			}
			break;
		case 2007:
		case 2009:
		case 2605:
			// Screen 2007 has an intro label, so its server field is at 1; 2605 starts with the
			// server at 0; 2009 has no server field, so the login choice is at 0.
			boolean hasIntro = 2007 == screen;
			index = hasIntro ? 1 : 0;
			if (screen != 2009)
			{
				this.itemIndex = index;
				if ((field = (TextField) this.form.get(index++)).getString().length() == 0)
				{
					throw new IllegalArgumentException(Strings.get(22));
				}
			}

			this.choiceGroup = (ChoiceGroup) this.form.get(index++);
			// Only choice 2 shows separate outgoing credentials, so choices 0 and 1 need no
			// further checks.
			if (this.choiceGroup.getSelectedIndex() == 2)
			{
				this.itemIndex = index;
				if ((field = (TextField) this.form.get(index++)).getString().length() == 0)
				{
					throw new IllegalArgumentException(Strings.get(23));
				}

				this.itemIndex = index;
				if (!((confirmField = (TextField) this.form.get(index++)).getString().equals(
						(field = (TextField) this.form.get(index)).getString()))
						|| confirmField.getString().length() == 0)
				{
					field.setString("");
					confirmField.setString("");
					throw new IllegalArgumentException(Strings.get(61));
				}
			}
			break;
		case 2014:
		case 2022:
		case 2024:
			// An empty account name is filled with the default host instead of being rejected, so
			// these screens never throw.
			this.itemIndex = 0;
			field = (TextField) this.form.get(0);
			if (field.getString().length() == 0)
			{
				field.setString(this.settings.defaultHost());
			}
			break;
		case 2020:
		case 2021:
			index = 0;
			// The 2020/2021 form includes a field only when the matching needs* predicate holds,
			// the same test handleCommand used, so positions shift. For example, without the email
			// field the user name is at 0.
			if (this.settings.needsEmailAddress())
			{
				this.itemIndex = 0;
				if ((field = (TextField) this.form.get(index++)).getString().length() == 0)
				{
					field.setString(this.settings.emailAddress);
					throw new IllegalArgumentException(Strings.get(20));
				}
			}

			if (this.settings.needsIncomingLogin())
			{
				this.itemIndex = index;
				if ((field = (TextField) this.form.get(index++)).getString().length() == 0)
				{
					throw new IllegalArgumentException(Strings.get(23));
				}

				this.itemIndex = index;
				// Both reads advance index here, so it ends past the confirmation field, on the
				// outgoing login choice.
				if (!((confirmField = (TextField) this.form.get(index++)).getString().equals(
						(field = (TextField) this.form.get(index++)).getString()))
						|| confirmField.getString().length() == 0)
				{
					field.setString("");
					confirmField.setString("");
					throw new IllegalArgumentException(Strings.get(61));
				}
			}

			if (this.settings.needsOutgoingLogin())
			{
				this.choiceGroup = (ChoiceGroup) this.form.get(index++);
				if (this.choiceGroup.getSelectedIndex() == 2)
				{
					this.itemIndex = index;
					if ((field = (TextField) this.form.get(index++)).getString().length() == 0)
					{
						throw new IllegalArgumentException(Strings.get(23));
					}

					this.itemIndex = index;
					if (!((confirmField = (TextField) this.form.get(index++)).getString().equals(
							(field = (TextField) this.form.get(index)).getString()))
							|| confirmField.getString().length() == 0)
					{
						field.setString("");
						confirmField.setString("");
						throw new IllegalArgumentException(Strings.get(61));
					}
				}
			}
			break;
		case 2603:
			// Host at 0, display name at 1, email at 2. An empty host or email is refilled from
			// settings and rejected, with message 19 or 20.
			this.itemIndex = 0;
			field = (TextField) this.form.get(0);
			if (field.getString().length() == 0)
			{
				field.setString(this.settings.defaultHost());
				throw new IllegalArgumentException(Strings.get(19));
			}

			this.itemIndex = 2;
			field = (TextField) this.form.get(2);
			if (field.getString().length() == 0)
			{
				field.setString(this.settings.emailAddress);
				throw new IllegalArgumentException(Strings.get(20));
			}
		}

	}

	/**
	 * Copies the current form's fields into settings by the same positions that handleCommand
	 * used. It checks nothing itself, so the caller runs validateInput first. Screen ids without a
	 * case change nothing.
	 */
	public final void saveInput(int screen)
	{
		int index = 0;
		TextField field = null;

		switch (screen)
		{
		case 2005:
			// An empty display name is replaced with the settings default, which is why
			// validateInput does not require it.
			field = (TextField) this.form.get(1);
			this.settings.displayName = field.getString();
			field = (TextField) this.form.get(2);
			this.settings.emailAddress = field.getString();
			if (this.settings.displayName.length() == 0)
			{
				this.settings.displayName = this.settings.defaultDisplayName();
			}
			break;
		case 2006:
		case 2008:
		case 2604:
			if (screen == 2006 || screen == 2604)
			{
				// The mode choice is at 0 on 2604 and at 1 on 2006, after the label. Option 1
				// gives mode 1, and anything else gives 0. 2008 starts with the user name at 0.
				index = screen == 2604 ? 0 : 1;
				this.choiceGroup = (ChoiceGroup) this.form.get(index++);
				this.settings.mode = this.choiceGroup.getSelectedIndex() == 1 ? 1 : 0;
				field = (TextField) this.form.get(index++);
				this.settings.incomingServer = field.getString();
			}

			field = (TextField) this.form.get(index++);
			this.settings.incomingUser = field.getString();
			// Only the first password field is stored; validateInput has already made the
			// confirmation equal to it.
			field = (TextField) this.form.get(index);
			this.settings.incomingPassword = field.getString();
			// The stored port is reset to the default for the mode and security setting: mode 1
			// gives 993 secure or 143 plain, mode 0 gives 995 or 110. Without secure support, only
			// the mode counts. Any other mode leaves the port unchanged.
			if (DisplayConfig.isSecureSupported())
			{
				if (this.settings.mode == 1 && this.settings.incomingSecure)
				{
					this.settings.failCount = 993;
				}
				else if (this.settings.mode == 1 && !this.settings.incomingSecure)
				{
					this.settings.failCount = 143;
				}
				else if (this.settings.mode == 0 && this.settings.incomingSecure)
				{
					this.settings.failCount = 995;
				}
				else if (this.settings.mode == 0 && !this.settings.incomingSecure)
				{
					this.settings.failCount = 110;
				}
			}
			else if (this.settings.mode == 1)
			{
				this.settings.failCount = 143;
			}
			else if (this.settings.mode == 0)
			{
				this.settings.failCount = 110;
			}
			break;
		case 2007:
		case 2009:
		case 2605:
			if (screen == 2007 || screen == 2605)
			{
				index = 1;
				// The server field is at 0 on 2605 and at 1 on 2007, after the intro label.
				index = screen == 2605 ? 0 : 1;
				field = (TextField) this.form.get(index++);
				this.settings.resultCount = field.getString();
			}

			this.choiceGroup = (ChoiceGroup) this.form.get(index++);
			// Choice 0 copies the incoming credentials, choice 1 clears the credentials and sets
			// outgoingMode to 0, and choice 2 reads the custom fields. Choices 0 and 2 raise an
			// outgoingMode of 0 to 1 but keep any other value.
			if (this.choiceGroup.getSelectedIndex() == 0)
			{
				this.settings.abortRequested = this.settings.incomingUser;
				this.settings.outgoingPassword = this.settings.incomingPassword;
				if (this.settings.outgoingMode == 0)
				{
					this.settings.outgoingMode = 1;
				}
			}
			else if (this.choiceGroup.getSelectedIndex() == 1)
			{
				this.settings.abortRequested = "";
				this.settings.outgoingPassword = "";
				this.settings.outgoingMode = 0;
			}
			else if (this.choiceGroup.getSelectedIndex() == 2)
			{
				field = (TextField) this.form.get(index++);
				this.settings.abortRequested = field.getString();
				field = (TextField) this.form.get(index);
				this.settings.outgoingPassword = field.getString();
				if (this.settings.outgoingMode == 0)
				{
					this.settings.outgoingMode = 1;
				}
			}
			break;
		case 2011:
		case 2606:
			boolean[] flags = null;
			index = 0;
			// The checkbox group has four options in mode 1 and two otherwise, matching the array
			// sized here, so mode must not change between building and saving this form. In mode 1
			// the flags map in order to imapLeading, commonLeading, imapTrailing and
			// commonTrailing; in mode 0 only flags[0] and flags[1] map, to the two common options.
			this.choiceGroup = (ChoiceGroup) this.form.get(index++);
			int flagIndex = 0;
			if (this.settings.mode == 1)
			{
				flags = new boolean[4];
				this.choiceGroup.getSelectedFlags(flags);
				this.settings.imapLeadingOption = flags[flagIndex++];
			}
			else
			{
				flags = new boolean[2];
				this.choiceGroup.getSelectedFlags(flags);
			}

			this.settings.commonLeadingOption = flags[flagIndex++];
			if (this.settings.mode == 1)
			{
				this.settings.imapTrailingOption = flags[flagIndex++];
			}

			this.settings.commonTrailingOption = flags[flagIndex];
			this.gauge = (Gauge) this.form.get(index++);
			this.settings.primaryLevel = this.gauge.getValue();
			this.gauge = (Gauge) this.form.get(index++);
			this.settings.secondaryLevel = this.gauge.getValue();
			this.choiceGroup = (ChoiceGroup) this.form.get(index++);
			// This turns a list position into a stored code: 0→0, 1→1, 2→16, 3→15, 4→11, 5→10.
			// Position 6, present only in mode 0, gives 13. It is the reverse of the preselection
			// in handleCommand.
			switch (this.choiceGroup.getSelectedIndex())
			{
			case 0:
			default:
				this.settings.incomingMode = 0;
				break;
			case 1:
				this.settings.incomingMode = 1;
				break;
			case 2:
				this.settings.incomingMode = 16;
				break;
			case 3:
				this.settings.incomingMode = 15;
				break;
			case 4:
				this.settings.incomingMode = 11;
				break;
			case 5:
				this.settings.incomingMode = 10;
				break;
			case 6:
				this.settings.incomingMode = this.settings.mode == 0 ? 13 : 0;
			}

			// Without secure support there is no checkbox, so the port field sits one position
			// earlier.
			if (DisplayConfig.isSecureSupported())
			{
				this.choiceGroup = (ChoiceGroup) this.form.get(index++);
				boolean[] secureFlags = new boolean[this.choiceGroup.size()];
				this.choiceGroup.getSelectedFlags(secureFlags);
				this.settings.incomingSecure = secureFlags[0];
			}
			else
			{
				this.settings.incomingSecure = false;
			}
			TextField portField = (TextField) this.form.get(index);
			// This port field's value, not the default chosen on the 2006/2604 screens, is the
			// port that remains after this screen.
			this.settings.failCount = Alerts.parseNumber(portField.getString(),
					this.settings.failCount);
			break;
		case 2013:
		case 2607:
			// Layout: host 0, checkbox 1, text 2, mode choice 3, optional secure checkbox 4, port
			// last.
			index = 0;
			field = (TextField) this.form.get(index++);
			this.settings.outgoingHost = field.getString();
			this.choiceGroup = (ChoiceGroup) this.form.get(index++);
			flags = new boolean[this.choiceGroup.size()];
			this.choiceGroup.getSelectedFlags(flags);
			if (flags[0])
			{
				this.settings.extraText = ((TextField) this.form.get(index++)).getString();
			}
			else
			{
				// When the checkbox is unticked, the text field is skipped but still counted, so
				// later positions stay aligned, and extraText is stored empty.
				index++;
				this.settings.extraText = "";
			}
			this.choiceGroup = (ChoiceGroup) this.form.get(index++);
			// Same code mapping as the incoming form, but with six options and no default, so any
			// other selection leaves outgoingMode unchanged.
			switch (this.choiceGroup.getSelectedIndex())
			{
			case 0:
				this.settings.outgoingMode = 0;
				break;
			case 1:
				this.settings.outgoingMode = 1;
				break;
			case 2:
				this.settings.outgoingMode = 16;
				break;
			case 3:
				this.settings.outgoingMode = 15;
				break;
			case 4:
				this.settings.outgoingMode = 11;
				break;
			case 5:
				this.settings.outgoingMode = 10;
			}

			if (DisplayConfig.isSecureSupported())
			{
				this.choiceGroup = (ChoiceGroup) this.form.get(index++);
				boolean[] secureFlags = new boolean[this.choiceGroup.size()];
				this.choiceGroup.getSelectedFlags(secureFlags);
				this.settings.outgoingSecure = secureFlags[0];
			}
			else
			{
				this.settings.outgoingSecure = false;
			}
			TextField outgoingPortField = (TextField) this.form.get(index);
			this.settings.outgoingPort = Alerts.parseNumber(outgoingPortField.getString(), this.settings.outgoingPort);
			break;
		case 2014:
		case 2022:
		case 2024:
			// The account name is stored as the host; validateInput has already replaced an empty
			// name with the default host.
			field = (TextField) this.form.get(0);
			this.settings.host = field.getString();
			break;
		case 2020:
		case 2021:
			index = 0;
			// Follows the same optional sections as the 2020/2021 form built in handleCommand.
			if (this.settings.needsEmailAddress())
			{
				field = (TextField) this.form.get(index++);
				this.settings.emailAddress = field.getString();
			}

			if (this.settings.needsIncomingLogin())
			{
				field = (TextField) this.form.get(index++);
				this.settings.incomingUser = field.getString();
				field = (TextField) this.form.get(index++);
				this.settings.incomingPassword = field.getString();
				// Skips the password confirmation field, so index lands on the outgoing login
				// choice.
				index++;
			}

			if (this.settings.needsOutgoingLogin())
			{
				this.choiceGroup = (ChoiceGroup) this.form.get(index++);
				// Unlike the 2007 branch, choices 0 and 2 here leave outgoingMode untouched.
				if (this.choiceGroup.getSelectedIndex() == 0)
				{
					this.settings.abortRequested = this.settings.incomingUser;
					this.settings.outgoingPassword = this.settings.incomingPassword;
				}
				else if (this.choiceGroup.getSelectedIndex() == 1)
				{
					this.settings.abortRequested = "";
					this.settings.outgoingPassword = "";
					this.settings.outgoingMode = 0;
				}
				else if (this.choiceGroup.getSelectedIndex() == 2)
				{
					field = (TextField) this.form.get(index++);
					this.settings.abortRequested = field.getString();
					field = (TextField) this.form.get(index);
					this.settings.outgoingPassword = field.getString();
				}
			}
			break;
		case 2603:
			// Host, display name and email are read from positions 0–2 in order; an empty display
			// name gets the default.
			field = (TextField) this.form.get(index++);
			this.settings.host = field.getString();
			field = (TextField) this.form.get(index++);
			this.settings.displayName = field.getString();
			field = (TextField) this.form.get(index++);
			this.settings.emailAddress = field.getString();
			if (this.settings.displayName.length() == 0)
			{
				this.settings.displayName = this.settings.defaultDisplayName();
			}
		}

	}

	/**
	 * Builds and shows the screen for the given id. args carries an Integer for 2004 (block to
	 * skip to), 2005 (preset index) and 2027 (account position). Screens 2608–2612 return true
	 * whether the save succeeded or failed; every other id, known or not, returns false.
	 */
	public final boolean handleCommand(int screen, Object[] args)
	{
		int i = 0;
		boolean handled = false;
		Alert notice;
		switch (screen)
		{
		case 2000:
			this.commands.profile = CommandFactory.obtain(this.commands.profile, Strings.get(349), 2, 0);
			this.commands.okCommand = CommandFactory.obtain(this.commands.okCommand, Strings.get(353), 4, 0);
			this.form = Alerts.createMessageForm(Strings.get(190), Strings.get(288), this.commands,
					this.commands.profile, this.commands.okCommand);
			this.form.append(Alerts.createLabel(null, Strings.get(289)));
			this.navigator.show(this.form);
			break;
		case 2001:
			// Restarts the flow: clearing extraRecords makes a later 2005 apply from records, and
			// the counters and settings are reset. If loading fails, the list still shows its
			// fixed first and last entries.
			this.extraRecords = null;
			this.step = -1;
			this.phase = -1;
			this.settings.reset();
			try
			{
				this.loadResource(1, 0);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			this.commands.profile = CommandFactory.obtain(this.commands.profile, Strings.get(349), 2, 0);
			this.list = new List(Strings.get(252), Choice.IMPLICIT);
			// Fixed entry first, one entry per preset label (slot 0), then a fixed last entry.
			// With three presets the list has five entries, and preset i sits at position i+1.
			this.list.append(Strings.get(270), null);
			if (this.records != null)
			{
				for (i = 0; i < this.records.length; i += 5)
				{
					this.list.append((String) this.records[i], null);
				}
			}

			this.list.append(Strings.get(274), null);
			this.list.addCommand(this.commands.profile);
			this.list.setCommandListener(this.commands);
			this.navigator.show(this.list);
			break;
		case 2002:
			// The counters are set before buildTitle runs, so this screen's title shows phase 2
			// and step 8.
			this.step = 8;
			this.phase = 2;
			this.commands.profile = CommandFactory.obtain(this.commands.profile, Strings.get(349), 2, 0);
			this.commands.okCommand = CommandFactory.obtain(this.commands.okCommand, Strings.get(353), 4, 0);
			this.form = Alerts.createMessageForm(this.buildTitle(), Strings.get(292), this.commands,
					this.commands.okCommand, this.commands.profile);
			this.navigator.show(this.form);
			break;
		case 2003:
			try
			{
				// Section 2 is read only until the label list is cached.
				this.loadResource(2, 0);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			this.commands.profile = CommandFactory.obtain(this.commands.profile, Strings.get(349), 2, 0);
			this.list = new List(Strings.get(246), Choice.IMPLICIT);
			if (this.names != null)
			{
				for (i = 0; i < this.names.length; ++i)
				{
					this.list.append(this.names[i], null);
				}
			}

			this.list.addCommand(this.commands.profile);
			this.list.setCommandListener(this.commands);
			this.navigator.show(this.list);
			break;
		case 2004:
			// Without args, the list shows whatever extraRecords already holds, or no preset
			// entries if it is null.
			if (args != null)
			{
				int skipCount = ((Integer) args[0]).intValue();
				try
				{
					this.loadResource(3, skipCount);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			this.commands.profile = CommandFactory.obtain(this.commands.profile, Strings.get(349), 2, 0);
			this.list = new List(Strings.get(253), Choice.IMPLICIT);
			if (this.extraRecords != null)
			{
				for (i = 0; i < this.extraRecords.length; i += 5)
				{
					this.list.append((String) this.extraRecords[i], null);
				}
			}

			this.list.addCommand(this.commands.profile);
			this.list.setCommandListener(this.commands);
			this.navigator.show(this.list);
			break;
		case 2005:
			if (args != null)
			{
				// With args, fills settings from the chosen preset before building the fields, so
				// the display name and email come prefilled. The preset comes from extraRecords
				// when loaded, otherwise from records.
				int recordIndex = ((Integer) args[0]).intValue();
				this.applyRecord(recordIndex, this.extraRecords != null ? this.extraRecords
						: this.records);
			}

			this.commands.profile = CommandFactory.obtain(this.commands.profile, Strings.get(349), 2, 0);
			this.commands.okCommand = CommandFactory.obtain(this.commands.okCommand, Strings.get(353), 4, 0);
			this.form = new Form(this.buildTitle());
			this.form.append(Alerts.createLabel(null, Strings.get(291)));
			this.form.append(Alerts.createTextField(Strings.get(333), this.settings.displayName, 100, 0));
			this.form.append(Alerts.createTextField(Strings.get(332), this.settings.emailAddress, 128, 1));
			this.form.setItemStateListener(this);
			this.form.addCommand(this.commands.okCommand);
			this.form.addCommand(this.commands.profile);
			this.form.setCommandListener(this.commands);
			this.navigator.show(this.form);
			break;
		case 2006:
		case 2008:
		case 2604:
			this.commands.profile = CommandFactory.obtain(this.commands.profile, Strings.get(349), 2, 0);
			this.commands.okCommand = CommandFactory.obtain(this.commands.okCommand, Strings.get(353), 4, 0);
			// 2604 uses a fixed title, while 2006 and 2008 show the phase and step.
			this.form = new Form(screen == 2604 ? Strings.get(197) : this.buildTitle());
			boolean isEmpty = false;
			String userName = this.settings.incomingUser;
			String server = this.settings.incomingServer;
			String userLabel;
			// 2008 shows only credentials, and its user label is formatted with the incoming
			// server name.
			if (screen != 2006 && screen != 2604)
			{
				userLabel = Strings.format(341, new String[] { this.settings.incomingServer });
			}
			else
			{
				userLabel = Strings.get(340);
				if (screen == 2006)
				{
					this.form.append(Alerts.createLabel(null, Strings.get(308)));
				}

				// Two-option mode choice; option 1 is preselected when mode is 1, otherwise the
				// first option stays selected.
				this.choiceGroup = Alerts.createSingleChoice(Strings.get(116), new String[] { Strings.get(127), Strings.get(118) });
				if (this.settings.mode == 1)
				{
					this.choiceGroup.setSelectedIndex(1, true);
				}

				this.form.append(this.choiceGroup);
				// An empty (not null) server is shown as the settings default server. settings
				// itself is unchanged until saveInput.
				isEmpty = this.settings.incomingServer != null && this.settings.incomingServer.length() == 0;
				if (isEmpty)
				{
					server = this.settings.defaultServer();
				}

				this.textField = Alerts.createTextField(Strings.get(346), server, 100, 1);
				this.form.append(this.textField);
			}

			isEmpty = this.settings.incomingUser != null && this.settings.incomingUser.length() == 0;
			if (isEmpty)
			{
				userName = this.settings.defaultUserName();
			}

			this.textField = Alerts.createTextField(userLabel, userName, 100, 0);
			this.textField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
			this.form.append(this.textField);
			// Both the password and its confirmation are prefilled with the stored password, so
			// leaving them as they are passes validateInput's match check.
			this.form.append(Alerts.createTextField(Strings.get(343), this.settings.incomingPassword, 100, 65536));
			this.form.append(Alerts.createTextField(Strings.get(345), this.settings.incomingPassword, 100, 65536));
			this.form.setItemStateListener(this);
			this.form.addCommand(this.commands.okCommand);
			this.form.addCommand(this.commands.profile);
			this.form.setCommandListener(this.commands);
			this.navigator.show(this.form);
			break;
		case 2007:
		case 2009:
		case 2605:
			this.commands.profile = CommandFactory.obtain(this.commands.profile, Strings.get(349), 2, 0);
			this.commands.okCommand = CommandFactory.obtain(this.commands.okCommand, Strings.get(353), 4, 0);
			this.form = new Form(screen == 2605 ? Strings.get(206) : this.buildTitle());
			String outgoingUser = this.settings.abortRequested;
			// On these screens resultCount holds the outgoing server, and saveInput writes that
			// field back into it.
			String outgoingServer = this.settings.resultCount;
			String choiceLabel = Strings.format(233, new String[] { this.settings.resultCount });
			if (screen == 2007 || screen == 2605)
			{
				if (screen == 2007)
				{
					this.form.append(Alerts.createLabel(null, Strings.get(319)));
				}

				boolean serverEmpty = this.settings.resultCount != null
						&& this.settings.resultCount.length() == 0;
				if (serverEmpty)
				{
					outgoingServer = this.settings.defaultServer();
				}

				this.form.append(Alerts.createTextField(Strings.get(346), outgoingServer, 100, 1));
				choiceLabel = Strings.get(117);
			}

			this.choiceGroup = Alerts.createSingleChoice(choiceLabel, new String[] {
					Strings.get(132), Strings.get(123), Strings.get(131) });

			boolean customLogin = false;
			// Preselection: on 2605, no outgoing mode with empty credentials gives choice 1. An
			// empty outgoing user, or credentials equal to the incoming ones, gives choice 0.
			// Anything else gives choice 2 and prefills the custom fields; otherwise those fields
			// start empty.
			if (this.settings.outgoingMode == 0 && this.settings.abortRequested.length() == 0
					&& this.settings.outgoingPassword.length() == 0 && screen == 2605)
			{
				this.choiceGroup.setSelectedIndex(1, true);
			}
			else if (this.settings.abortRequested.length() == 0)
			{
				this.choiceGroup.setSelectedIndex(0, true);
			}
			else if (this.settings.abortRequested.equals(this.settings.incomingUser)
					&& this.settings.outgoingPassword.equals(this.settings.incomingPassword))
			{
				this.choiceGroup.setSelectedIndex(0, true);
			}
			else
			{
				customLogin = true;
				this.choiceGroup.setSelectedIndex(2, true);
			}

			this.form.append(this.choiceGroup);
			boolean userEmpty = this.settings.abortRequested != null && this.settings.abortRequested.length() == 0;
			if (userEmpty)
			{
				outgoingUser = this.settings.defaultUserName();
			}

			this.textField = Alerts.createTextField(Strings.get(342), customLogin ? outgoingUser : "", 100,
					0);
			this.textField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
			this.form.append(this.textField);
			this.textField = Alerts.createTextField(Strings.get(343), customLogin ? this.settings.outgoingPassword : "", 100,
					65536);
			this.form.append(this.textField);
			this.textField = Alerts.createTextField(Strings.get(345), customLogin ? this.settings.outgoingPassword : "", 100,
					65536);
			this.form.append(this.textField);
			this.form.setItemStateListener(this);
			this.form.addCommand(this.commands.okCommand);
			this.form.addCommand(this.commands.profile);
			this.form.setCommandListener(this.commands);
			this.navigator.show(this.form);
			break;
		case 2010:
		case 2012:
			this.commands.filteredItems = CommandFactory.obtain(this.commands.filteredItems, Strings.get(357), 8, 0);
			this.commands.mode = CommandFactory.obtain(this.commands.mode, Strings.get(352), 2, 0);
			String prompt = Strings.get(screen == 2010 ? 307 : 318);
			// Screens 2010 and 2012 are the same message form with different prompt text and their
			// own pair of commands.
			this.form = Alerts.createMessageForm(this.buildTitle(), prompt, this.commands, this.commands.filteredItems, this.commands.mode);
			this.navigator.show(this.form);
			break;
		case 2011:
		case 2606:
			this.commands.profile = CommandFactory.obtain(this.commands.profile, Strings.get(349), 2, 0);
			this.commands.okCommand = CommandFactory.obtain(this.commands.okCommand, Strings.get(353), 4, 0);
			// Item order: options 0, gauges 1 and 2, mode choice 3, optional secure checkbox 4,
			// port last. itemStateChanged and saveInput both rely on this order.
			this.form = new Form(Strings.get(screen == 2011 ? 196 : 195));
			this.choiceGroup = null;
			boolean[] selectedFlags = null;
			if (this.settings.mode == 1)
			{
				selectedFlags = new boolean[] { this.settings.imapLeadingOption, this.settings.commonLeadingOption,
						this.settings.imapTrailingOption, this.settings.commonTrailingOption };
				this.choiceGroup = Alerts.createMultiChoice(Strings.get(114), new String[] {
						Strings.get(125), Strings.get(120), Strings.get(128), Strings.get(111) });
			}
			else
			{
				this.choiceGroup = Alerts.createMultiChoice(Strings.get(114), new String[] {
						Strings.get(120), Strings.get(111) });
				selectedFlags = new boolean[] { this.settings.commonLeadingOption, this.settings.commonTrailingOption };
			}

			this.choiceGroup.setSelectedFlags(selectedFlags);
			this.form.append(this.choiceGroup);
			// Gauge maximums come from DisplayConfig; itemStateChanged enforces the matching
			// minimums while the user drags.
			this.gauge = new Gauge(Strings.get(228), true, DisplayConfig.maxPrimaryLevel(), this.settings.primaryLevel);
			this.form.append(this.gauge);
			this.gauge = new Gauge(Strings.get(212), true, DisplayConfig.maxSecondaryLevel(), this.settings.secondaryLevel);
			this.form.append(this.gauge);
			if (this.settings.mode == 1)
			{
				this.choiceGroup = Alerts.createSingleChoice(Strings.get(115), new String[] {
						Strings.get(124), Strings.get(108), Strings.get(112), Strings.get(109),
						Strings.get(126), Strings.get(121) });
				// Turns the stored code into a list position, the reverse of saveInput. A code
				// with no case leaves the group's initial selection. Mode 0 adds a seventh option
				// for code 13.
				switch (this.settings.incomingMode)
				{
				case 0:
					this.choiceGroup.setSelectedIndex(0, true);
					break;
				case 1:
					this.choiceGroup.setSelectedIndex(1, true);
					break;
				case 10:
					this.choiceGroup.setSelectedIndex(5, true);
					break;
				case 11:
					this.choiceGroup.setSelectedIndex(4, true);
					break;
				case 15:
					this.choiceGroup.setSelectedIndex(3, true);
					break;
				case 16:
					this.choiceGroup.setSelectedIndex(2, true);
				}
			}
			else
			{
				this.choiceGroup = Alerts.createSingleChoice(Strings.get(115), new String[] {
						Strings.get(124), Strings.get(108), Strings.get(112), Strings.get(109),
						Strings.get(126), Strings.get(121), Strings.get(107) });
				switch (this.settings.incomingMode)
				{
				case 0:
					this.choiceGroup.setSelectedIndex(0, true);
					break;
				case 1:
					this.choiceGroup.setSelectedIndex(1, true);
					break;
				case 10:
					this.choiceGroup.setSelectedIndex(5, true);
					break;
				case 11:
					this.choiceGroup.setSelectedIndex(4, true);
					break;
				case 15:
					this.choiceGroup.setSelectedIndex(3, true);
					break;
				case 16:
					this.choiceGroup.setSelectedIndex(2, true);
					break;
				case 13:
					this.choiceGroup.setSelectedIndex(6, true);
				}
			}

			this.form.append(this.choiceGroup);
			if (DisplayConfig.isSecureSupported())
			{
				this.choiceGroup = Alerts.createMultiChoice(null, new String[] {
					Strings.get(130) });
				this.choiceGroup.setSelectedFlags(new boolean[] { this.settings.incomingSecure });
				this.form.append(this.choiceGroup);
			}

			// The port field is five characters wide and prefilled with the current port.
			this.form.append(Alerts.createTextField(Strings.get(347), String.valueOf(this.settings.failCount), 5, 2));
			this.form.setItemStateListener(this);
			this.form.addCommand(this.commands.okCommand);
			this.form.addCommand(this.commands.profile);
			this.form.setCommandListener(this.commands);
			this.navigator.show(this.form);
			break;
		case 2013:
		case 2607:
			this.commands.profile = CommandFactory.obtain(this.commands.profile, Strings.get(349), 2, 0);
			this.commands.okCommand = CommandFactory.obtain(this.commands.okCommand, Strings.get(353), 4, 0);
			// Item order: host, checkbox, text, mode choice, optional secure checkbox, port,
			// matching saveInput and itemStateChanged.
			this.form = new Form(Strings.get(screen == 2013 ? 205 : 204));
			this.textField = Alerts.createTextField(Strings.get(344), this.settings.outgoingHost, 128, 1);
			this.textField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
			this.form.append(this.textField);
			this.choiceGroup = Alerts.createMultiChoice(null, new String[] {
				Strings.get(119) });
			// The checkbox starts ticked whenever the extra text is non-empty.
			selectedFlags = new boolean[] { this.settings.extraText.length() > 0 };
			this.choiceGroup.setSelectedFlags(selectedFlags);
			this.form.append(this.choiceGroup);
			this.textField = Alerts.createTextField((String) null, this.settings.extraText, 200, 0);
			this.form.append(this.textField);
			this.choiceGroup = Alerts.createSingleChoice(Strings.get(115), new String[] {
					Strings.get(124), Strings.get(108), Strings.get(112), Strings.get(109),
					Strings.get(126), Strings.get(121) });
			switch (this.settings.outgoingMode)
			{
			case 0:
				this.choiceGroup.setSelectedIndex(0, true);
				break;
			case 1:
				this.choiceGroup.setSelectedIndex(1, true);
				break;
			case 10:
				this.choiceGroup.setSelectedIndex(5, true);
				break;
			case 11:
				this.choiceGroup.setSelectedIndex(4, true);
				break;
			case 15:
				this.choiceGroup.setSelectedIndex(3, true);
				break;
			case 16:
				this.choiceGroup.setSelectedIndex(2, true);
			}

			this.form.append(this.choiceGroup);
			if (DisplayConfig.isSecureSupported())
			{
				this.choiceGroup = Alerts.createMultiChoice(null, new String[] {
					Strings.get(130) });
				this.choiceGroup.setSelectedFlags(new boolean[] { this.settings.outgoingSecure });
				this.form.append(this.choiceGroup);
			}

			this.form.append(Alerts.createTextField(Strings.get(347), String.valueOf(this.settings.outgoingPort), 5, 2));
			this.form.setItemStateListener(this);
			this.form.addCommand(this.commands.okCommand);
			this.form.addCommand(this.commands.profile);
			this.form.setCommandListener(this.commands);
			this.navigator.show(this.form);
			break;
		case 2014:
		case 2022:
		case 2024:
			this.commands.acceptCommand = CommandFactory.obtain(this.commands.acceptCommand, Strings.get(141), 4, 0);
			this.commands.returnCommand = CommandFactory.obtain(this.commands.returnCommand, Strings.get(350), 2, 0);
			// An unset position becomes one past the store's last index (lastIndex 2 gives 3); a
			// position chosen earlier is kept.
			if (this.selectedIndex == -1)
			{
				this.selectedIndex = this.recordStore.lastIndex + 1;
			}

			// Prefilled with the default host, not the current one. 2014 gets title 192 and note
			// 323; 2022 and 2024 get title 193 and note 324.
			String accountName = this.settings.defaultHost();
			String title = Strings.get(192);
			String label = Strings.get(330);
			if (screen == 2022 || screen == 2024)
			{
				title = Strings.get(193);
			}

			this.form = new Form(title);
			this.form.append(Alerts.createTextField(label, accountName, 20, 0));
			if (screen == 2014)
			{
				this.form.append(Alerts.createLabel(null, Strings.get(323)));
			}
			else
			{
				this.form.append(Alerts.createLabel(null, Strings.get(324)));
			}

			this.form.addCommand(this.commands.acceptCommand);
			this.form.addCommand(this.commands.returnCommand);
			this.form.setCommandListener(this.commands);
			this.navigator.show(this.form);
			break;
		case 2018:
			// Marks the flow as complete before the closing screen is shown.
			this.finished = true;
			this.commands.secondaryGauge = CommandFactory.obtain(this.commands.secondaryGauge, Strings.get(351), 2, 0);
			this.commands.okCommand = CommandFactory.obtain(this.commands.okCommand, Strings.get(353), 4, 0);
			String doneTitle = Strings.get(189);
			String doneText = Strings.get(211);
			this.form = Alerts.createMessageForm(doneTitle, doneText, this.commands, this.commands.okCommand, this.commands.secondaryGauge);
			this.navigator.show(this.form);
			break;
		case 2019:
		case 2023:
			this.finished = true;
			this.commands.filteredItems = CommandFactory.obtain(this.commands.filteredItems, Strings.get(357), 8, 0);
			this.commands.mode = CommandFactory.obtain(this.commands.mode, Strings.get(352), 2, 0);
			String resultTitle = Strings.get(screen == 2019 ? 189 : 201);
			String resultText = Strings.format(210, new String[] { this.settings.host });
			this.form = Alerts.createMessageForm(resultTitle, resultText, this.commands, this.commands.filteredItems, this.commands.mode);
			this.navigator.show(this.form);
			break;
		case 2020:
		case 2021:
			this.commands.profile = CommandFactory.obtain(this.commands.profile, Strings.get(349), 2, 0);
			this.commands.okCommand = CommandFactory.obtain(this.commands.okCommand, Strings.get(353), 4, 0);
			this.form = new Form(Strings.get(193));
			if (this.settings.needsEmailAddress())
			{
				this.form.append(Alerts.createTextField(Strings.get(332), this.settings.emailAddress, 128, 1));
			}

			if (this.settings.needsIncomingLogin())
			{
				this.textField = Alerts.createTextField(Strings.get(340), this.settings.incomingUser, 100, 0);
				this.textField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
				this.form.append(this.textField);
				this.form.append(Alerts.createTextField(Strings.get(343), this.settings.incomingPassword, 100, 65536));
				this.form.append(Alerts.createTextField(Strings.get(345), this.settings.incomingPassword, 100, 65536));
			}

			if (this.settings.needsOutgoingLogin())
			{
				this.choiceGroup = Alerts.createSingleChoice(Strings.get(117), new String[] {
						Strings.get(132), Strings.get(123), Strings.get(131) });
				// The outgoing choice always starts on custom credentials here, with the stored
				// outgoing login prefilled.
				this.choiceGroup.setSelectedIndex(2, true);
				this.form.append(this.choiceGroup);
				this.textField = Alerts.createTextField(Strings.get(342), this.settings.abortRequested, 100,
						0);
				this.textField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
				this.form.append(this.textField);
				this.textField = Alerts.createTextField(Strings.get(343), this.settings.outgoingPassword, 100,
						65536);
				this.form.append(this.textField);
				this.textField = Alerts.createTextField(Strings.get(345), this.settings.outgoingPassword, 100,
						65536);
				this.form.append(this.textField);
			}

			this.form.setItemStateListener(this);
			this.form.addCommand(this.commands.okCommand);
			this.form.addCommand(this.commands.profile);
			this.form.setCommandListener(this.commands);
			// A 3000 ms notice is shown first, and the form follows it through showAfter.
			notice = Alerts.createTimedAlert(Strings.get(286), 3000);
			this.navigator.showAfter(notice, this.form);
			break;
		case 2025:
			this.commands.returnCommand = CommandFactory.obtain(this.commands.returnCommand, Strings.get(350), 2, 0);
			this.commands.okCommand = CommandFactory.obtain(this.commands.okCommand, Strings.get(353), 4, 0);
			this.alert = Alerts.createConfirmation(Strings.get(31), this.commands, this.commands.okCommand, this.commands.returnCommand);
			this.navigator.show(this.alert);
			break;
		case 2027:
			// args must hold the position; it selects the account name that the confirmation text
			// is formatted with.
			this.selectedIndex = ((Integer) args[0]).intValue();
			this.commands.returnCommand = CommandFactory.obtain(this.commands.returnCommand, Strings.get(350), 2, 0);
			this.commands.okCommand = CommandFactory.obtain(this.commands.okCommand, Strings.get(353), 4, 0);
			this.alert = Alerts.createConfirmation(Strings.format(1, new String[] { this.recordStore.accountNames()[this.selectedIndex] }), this.commands, this.commands.okCommand, this.commands.returnCommand);
			this.navigator.show(this.alert);
			break;
		case 2603:
			this.commands.profile = CommandFactory.obtain(this.commands.profile, Strings.get(349), 2, 0);
			this.commands.okCommand = CommandFactory.obtain(this.commands.okCommand, Strings.get(353), 4, 0);
			this.form = new Form(Strings.get(202));
			// Host, display name and email, in the order that validateInput and saveInput read for
			// 2603.
			this.form.append(Alerts.createTextField(Strings.get(331), this.settings.host, 20, 0));
			this.form.append(Alerts.createTextField(Strings.get(334), this.settings.displayName, 100, 0));
			this.form.append(Alerts.createTextField(Strings.get(332), this.settings.emailAddress, 128, 1));
			this.form.setItemStateListener(this);
			this.form.addCommand(this.commands.okCommand);
			this.form.addCommand(this.commands.profile);
			this.form.setCommandListener(this.commands);
			this.navigator.show(this.form);
			break;
		case 2608:
		case 2609:
		case 2610:
		case 2611:
		case 2612:
			// Same save sequence as saveSettings. owner.account is updated and the notice queued
			// only if every step succeeds; a failure is shown as an error.
			this.settings.prepare();

			try
			{
				if (this.settings.accountId == -1)
				{
					this.settings.accountId = com.nokia.mid.appl.emcl4.data.DisplayConfig.nextAccountId();
				}

				if (this.settings.dataStore == -1L)
				{
					this.settings.dataStore = com.nokia.mid.appl.emcl4.data.DisplayConfig.nextDataStoreId();
				}

				if (this.settings.secondaryGauge == -1)
				{
					this.settings.secondaryGauge = this.recordStore.nextSecondaryGauge();
				}

				this.settings.setAttribute(1, this.settings.currentAttribute());
				int position = this.recordStore.indexOf(this.settings.accountId);
				this.recordStore.put(position, this.settings);
				this.recordStore.register(this.settings);
				this.recordStore.save(false, false);
				this.owner.account = this.settings;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				this.navigator.showAlert(Alerts.errorAlert(e.toString(), Alert.FOREVER));
				return true;
			}

			// Message 44 is the default and stays for 2608; 2609–2612 each pick their own message.
			String message = Strings.get(44);
			int messageKey = 0;
			if (screen == 2609)
			{
				messageKey = 28;
				message = Strings.get(messageKey);
			}
			else if (screen == 2610)
			{
				messageKey = 59;
				message = Strings.get(messageKey);
			}
			else if (screen == 2611)
			{
				messageKey = 27;
				message = Strings.get(messageKey);
			}
			else if (screen == 2612)
			{
				messageKey = 58;
				message = Strings.get(messageKey);
			}

			notice = Alerts.createInfoAlert(message, 1500);
			// The success notice is handed to the owner's queue with code 4 instead of being shown
			// directly.
			this.owner.enqueue(4, new Object[] { notice });
			handled = true;
			break;

		default:
			break;
		}

		return handled;
	}
}
