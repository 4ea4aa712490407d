/*
 * Plays a scripted bat for the demos. Each skill from -1 to -4 picks one script, and the
 * overridden spin, serve, logic and bounce hooks of Bat read the character at index instead of
 * making their own choices. A step advances index only when its condition is met, so one character
 * can span many updates while the bat waits or moves. The class also adds a keypad image and a
 * key-press marker to the game and places the marker on the keypad to show the keys a player would
 * press.
 */
package com.nokia.mid.appl.rack;

public class DemoBat extends Bat {
	private String control;
	private int index;
	private int level;
	private Pixmap keypress;
	private Pixmap keypad;
	private int press_count;

	// demo scripts, one step per character:
	// '=' '<' '>' move the bat by 0, -1 or +1; '+' '-' impart spin; h serve;
	// ! stop the ball once it bounces; 2 wait for the ball to come towards the bat;
	// B b c i move the bat; r R return the ball; C count a hit; x leave the demo
	private static final String lookup[] = {
		"==hC+==Br--b===.",
		"==ibc========x",
		"==bh2<=<=>=>>=<R!========x",
		"==bhC+==>>>>R-==<<<2!========x"
	};
	
	private static final int PAD_WIDTH = 21;
	private static final int PAD_HEIGHT = 23;
	private static final byte keypad_data[] =
		new byte[] { -1, 3, 25, -91, -91, -91, 25, 1, 25, -91, -91, -91, 25, 1, 25,
			-91, -91, -91, 25, 3, -1, -1, 0, 99, -108, -108, -108, 99, 0, 99, -108, -108,
			-108, 99, 0, 99, -108, -108, -108, 99, 0, -1, 127, 96, 76, 82, 82, 82, 76,
			64, 76, 82, 82, 82, 76, 64, 76, 82, 82, 82, 76, 96, 127, };
	private static final byte keypad_mask[] =
		new byte[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127,
			127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, };

	private static final int PRESS_WIDTH = 5;
	private static final int PRESS_HEIGHT = 4;
	private static final byte keypress_data[] =
		new byte[] { 6, 13, 15, 15, 6, };

	public DemoBat(RacketGame game, Table table, int side, int skill) {
		super(game, table, side, skill);

		// Skill -1 selects script 0 and skill -4 script 3; any other skill indexes outside lookup.
		control = lookup[-skill-1];
		level = skill;
		
		keypad = new Pixmap(keypad_data, keypad_mask, -1, 25, 22, PAD_WIDTH, PAD_HEIGHT, 0);
		keypress = new Pixmap(keypress_data, (byte[]) null, -1, 27, 24, PRESS_WIDTH, PRESS_HEIGHT, 0);
		((GameManager) game).addObject(keypress);
		((GameManager) game).addObject(keypad);
		
		if (skill > -2)
			keypad.is_visible = false;
		
		keypress.is_visible = false;
	}

	protected void impartSpin(Ball ball, int ball_attrs, int action) {
		char hr = control.charAt(index);
		if (hr != '+' && hr != '-')
			return;
		
		// '+' gives 1, '-' gives -1
		int dir = 44 - hr;
		++index;

		if (level == -4) {
			if (hr == '+') {
				keypress.SetXY(27, 22 + 12);
			} else {
				keypress.SetXY(27, 22 + 7);
			}
			press_count = 5;
		}
		
		// Unlike Bat.impartSpin, spindelta is left at zero, so the demo bat does not move with the
		// spin.
		ball.Spin(dir, -posn.signy, 0, hitframe, TOTAL_FRAMES);
	}

	protected void considerServe(int ball_attrs) {
		if (control.charAt(index) == 'h') {
			// index advances on 'h' whether or not the base class finds the ball ready to serve.
			++index;
			super.considerServe(ball_attrs);

			if (level < -1) {
				keypress.is_visible = true;
				keypress.SetXY(27, 22 + 17);
				press_count = 5;
			}
		}
	}

	protected int logic(Ball ball, int ball_attrs) {
		// press_count counts logic calls: once set to 5, it reaches 1 after four calls, and both
		// images are hidden on the fifth.
		if (press_count > 1) {
			--press_count;
		} else if (press_count == 1) {
			press_count = 0;
			keypress.is_visible = false;
			keypad.is_visible = false;
		}
		char op = control.charAt(index);
		switch (op) {
			case '=':
				if (level < -2 && index == 2)
					keypad.is_visible = true;
				// fall through
			case '>':
			case '<':
				// '<', '=' and '>' have consecutive codes, so subtracting '=' gives -1, 0 or +1.
				Move(op - '=');
				index++;
				break;

			case '!':
				if (ball.StopAtBounce()) {
					index++;
				}
				break;

			case '2':
				if ((ball_attrs & BIT_TOWARDS) != 0) {
					++index;
				}
				break;

			case 'i':
				// move out until halfway along the side
				keypress.SetXY(27, 22 + 7);
				keypress.is_visible = true;
				if (posn.x >= table.ix / 2)
					index++;
				else
					Move(-ystep);
				break;

			case 'c':
				// move back to the centre
				keypress.SetXY(27, 22 + 7);
				if (MoveTowards(0))
					index++;
				break;

			case 'b':
				// move halfway down
				keypress.SetXY(27, 22 + 12);
				if (MoveTowards(deltay >> 1))
					index++;
				break;

			case 'B':
				// move to the end of the range
				if (MoveTowards(deltay))
					index++;
				break;

			case 'x':
				// leave the demo
				((GameManager) game).exit();
				break;
		}

		// 'r' and 'R' choose a shot only while the ball comes at this bat on its half; index is
		// advanced in getBounceDelta when the ball is hit, not here.
		if (ball_attrs == SUITABLE_FOR_RETURN) {
			if (op == 'r')
				return 4;

			if (op == 'R') {
				keypad.is_visible = true;
			
				if (level == -3) {
					keypress.is_visible = true;
					keypress.SetXY(27, 22 + 17);
					press_count = 5;
				}
			
				return RETURN_STRAIGHT;
			}
		}
		
	    return 0;
	}

	protected boolean getBounceDelta(Coord result) {
		char hr = control.charAt(index);
		// These steps end on contact, so the script moves on only once the ball reaches the bat.
		if (hr == 'r' || hr == 'R' || hr == 'C') {
			if (level == -4) {
				keypress.is_visible = true;
				keypress.SetXY(27, 22 + 17);
				press_count = 5;
			}
			++index;
		}

		return super.getBounceDelta(result);
	}
}
