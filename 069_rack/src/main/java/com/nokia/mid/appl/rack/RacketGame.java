/*
 * Runs a match: it builds the table, ball, bats, crowds and scoreboard, passes key input to the
 * human bat on each poll and reacts to points. Each poll swings and moves the player's bat, moves
 * the computer bat, then updates the ball with the serving bat and the bat it is heading for.
 * addPoint and cheerFinished link scoring to sounds, crowd reactions and either ending the game or
 * putting the ball back into play. A negative level runs a demo in which any key exits.
 */
package com.nokia.mid.appl.rack;

import java.io.DataInputStream;
import java.io.IOException;

public class RacketGame extends GameManager
{
    private final static int POLL_PRACTICE = 30;
    private final static int POLL_PLAY = 4;

    public final static int LEFT_SIDE = 1;
    public final static int RIGHT_SIDE = -1;
    public final static boolean HUMAN_PLAYER = true;
    public final static boolean COMPUTER_PLAYER = false;

    private Table table;
    private Ball ball;
    private Bat b_player;
    private Bat b_computer;
    private Crowd crowd_player;
    private Crowd crowd_computer;
    private Points points;
    private int direction;
    private int direction_next;
    private boolean key_fire;
    private boolean key_fire_next;

    public RacketGame(GameRacket midlet, int level, DataInputStream load_stream)
    {
	super(midlet, 0, (102<<16)|(153<<8)|(102<<0));
	init(level);
	if (load_stream != null)
	{
	    try {
	        load(load_stream);
	    } 
	    catch (IOException e){
	        // A failed load can leave objects partly restored, so the game is built again from
	        // scratch at the same level.
	        init(level);
	    }
	}

	// Level 1 polls at 30, every other level, demo included, at 4.
	polltime = (super.level == 1) ? POLL_PRACTICE : POLL_PLAY;
    }

    private void init(int level)
    {
	table = new Table(canvas_h, canvas_w);
	ball = new Ball(this, table);
	crowd_player = new Crowd(this, table, true);
	crowd_computer = new Crowd(this, table, false);
	points = new Points(table);

	super.level = level;
	int skill;

	// Negative levels are demo mode: the left bat is a DemoBat given that level and the computer
	// plays at skill 1.
	if (level < 0)
	{
	    // Demo mode
	    b_player = new DemoBat(this, table, LEFT_SIDE, level);
	    // computer plays at skill level 1 in demo mode
	    skill = 1;
	} 
	else
	{
	    // Interactive
	    b_player = new Bat(this, table, LEFT_SIDE, 0);
	    skill = level;
	    is_pausable = true;
	}
	b_computer = new Bat(this, table, RIGHT_SIDE, skill);

	addObject(ball);
	addObject(b_player);
	addObject(b_computer);
	addObject(table);
	addObject(crowd_player);
	addObject(crowd_computer);
	addObject(points);
	
	if (level == -1)
	{
	    // demo starts close to the end of a game
	    points.p1 = 20;
	    // At 20-13 one more point for player 1 wins, since 21-13 is both 21 and a lead of 2 or
	    // more.
	    points.p2 = 13;
	}
    }

    public Bat batOf(boolean human)
    {
	return human ? b_player : b_computer;
    }

    public boolean Server()
    {
	return points.getServer();
    }

    public boolean Target()
    {
	// A ball moving toward negative x targets the human bat, otherwise the computer's.
	return ball.delta.signx < 0;
    }

    public void startMexicanWave()
    {
	crowd_player.Wave();
	crowd_computer.Wave();
    }
    
    public void addPoint(boolean cheer)
    {
        // cheer true credits player 1, the human side; on a win Blink(3) is started on the winning
        // bat and on the scoreboard.
        is_gameover = points.Score(cheer);
	
	if (is_gameover) {batOf(cheer).Blink(3); points.Blink(3);}
	
	if (cheer)
	{
	    playSound(is_gameover ? SOUND_TATT : SOUND_TADI);
	    crowd_player.Cheer(is_gameover);
	    crowd_computer.Idle();
	}
	else
	{
	    playSound(is_gameover ? SOUND_TRRR : SOUND__TRT);
	    crowd_player.Idle();
	    crowd_computer.Cheer(is_gameover);
	}
    }
    
    public void cheerFinished()
    {
        if (is_gameover)
        {
        	exit();
        }
        else
        {
    	    // The game is not over, so the ball goes back into play.
    	    ball.Play(true);
        }
    }

    protected void poll()
    {
	if (key_fire)
	{
	    b_player.Swing(ball);
	    // key_fire stays latched until used here; copying key_fire_next keeps swinging while the
	    // key is held and stops after a release.
	    key_fire = key_fire_next;
	}
	
	b_player.Update(ball, direction);
	// The direction is used once and then replaced, so a press released before the poll still
	// moves the bat for one poll.
	direction = direction_next;
	
	b_computer.Update(ball, 0);
	ball.Update(batOf(Server()), batOf(Target()));
    }

    protected void keyEvent(boolean fire, int key_code)
    {
	// In demo mode any key press or release ends it.
	if (super.level < 0)
	{
	    exit();
	    return;
	}
	
	int game_action;
	switch (key_code)
        {
            case KEY_POUND:
            case KEY_STAR:
                game_action = FIRE;
                break;
            case KEY_NUM4:
            case KEY_NUM6:
                game_action = UP;
                break;
            case KEY_NUM7:
            case KEY_NUM9:
                game_action = DOWN;
                break;
            default:
                game_action = getGameAction(key_code);
        }
	
	switch (game_action)
	{
	    case UP:
		// fire is true on press and false on release, giving -1 for UP, +1 for DOWN and 0 on
		// release.
		direction_next = fire ? -1 : 0;
		break;
	    case DOWN:
		direction_next = fire ? 1 : 0;
		break;
	    case FIRE:
		key_fire_next = fire;
		break;
	}

	// Latch only when nothing is pending, so a quick press and release between polls is not lost:
	// the press sets key_fire and the release only changes key_fire_next.
	if (!key_fire) key_fire = key_fire_next;

	// Likewise a pending move is kept until poll uses it.
	if (direction == 0) direction = direction_next;
    }
}
