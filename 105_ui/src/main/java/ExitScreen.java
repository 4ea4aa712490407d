/*
 * A canvas screen that adds one localized exit command and calls the midlet's goBack either when
 * that command is chosen or when onFinish runs.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class ExitScreen extends GameCanvas {

	private Command exitCommand;

	public void loadData(Object o) throws Exception {
		super.loadData(o);

		this.exitCommand = new Command(midlet.getString(10), Command.SCREEN, 1);
		addCommand(this.exitCommand);
		setCommandListener(this);
	}

	public void setGoalLap(int goalLap) {
	}

	public String formatInt(int value) {
		return "" + value;
	}

	public void commandAction(Command command, Displayable displayable) {
		// The superclass handles every command first; goBack follows only when the command is this
		// screen's own exit command.
		super.commandAction(command, displayable);
		if (command.equals(this.exitCommand)) {
			this.midlet.goBack();
		}
	}

	public void onFinish() {
		this.midlet.goBack();
	}
}
