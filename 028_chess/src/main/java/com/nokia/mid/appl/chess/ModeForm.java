/*
 * Shows the description of one game mode and starts it on selection. The title and body are chosen
 * from kind and index, but each branch acts only when index equals kind; for any other pair the
 * title stays empty, nothing is appended, and select does nothing. Select constructs a Board with
 * (kind, 0), and back opens LevelMenu for kinds 6 and 7 and LevelMenu2 for any other kind.
 */
package com.nokia.mid.appl.chess;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class ModeForm extends Form implements CommandListener {
    private Command selectCommand;
    private Command backCommand;
    /**
     * Set once in the constructor and read by all three dispatch methods.
     */
    private int index;
    private int kind;

    public ModeForm(int k, int ind) {
            super("");
            index = ind;
            kind = k;
            // setupTitle and appendText read kind and index, so these fields must be assigned
            // before either call.
            setupTitle();
            appendText();
            selectCommand = new Command(Strings.a(145), Command.SCREEN, 0);
            backCommand = new Command(Strings.a(143), Command.BACK, 0);
            addCommand(backCommand);
            addCommand(selectCommand);
            setCommandListener(this);
    }

    public void commandAction(Command c, Displayable s) {
        if (c == backCommand) {
            if(kind != 6 && kind != 7)
                    GameStorage.midlet.setScreen(new LevelMenu2());
            else
                    GameStorage.midlet.setScreen(new LevelMenu());
        } else if (c == selectCommand) {
            if(kind == 0) {
                    switch (index) {
            case 0:
                // The new Board is neither stored nor passed to setScreen here.
                new Board(0,0);
                break;
            }
            }
            else if(kind == 2) {
                    switch (index) {
            case 2:
                new Board(2,0);
                break;
            }
            }
            else if(kind == 5) {
                    switch (index) {
            case 5:
                new Board(5,0);
                break;
            }
            }
            else if(kind == 1) {
                    switch (index) {
            case 1:
                new Board(1,0);
                break;
                    }
            }
            else if(kind == 4) {
                    switch (index) {
            case 4:
                new Board(4,0);
                break;
                    }
            }
            else if(kind == 3) {
                    switch (index) {
            case 3:
                new Board(3,0);
                break;
                    }
            }
            else if(kind == 6) {
                    switch (index) {
            case 6:
                new Board(6,0);
                break;
                    }
            }
            else if(kind == 7) {
                    switch (index) {
            case 7:
                new Board(7,0);
                break;
                    }
            }
        }
    }

    /**
     * Mode 0 takes its title from Strings.a(90), 1 from 106, 2 from 61, 3 from 64, 4 from 5, 5
     * from 100, 6 from 85 and 7 from 24; appendText uses the next number up for the body in each
     * case.
     */
    private void setupTitle() {
        if(kind == 0) {
            switch (index) {
            case 0:
                setTitle(Strings.a(90));
                break;
            }
        }
        else if(kind == 2) {
            switch (index) {
            case 2:
                setTitle(Strings.a(61));
                break;
            }
        }
        else if(kind == 5)
        {
            switch (index) {
            case 5:
                setTitle(Strings.a(100));
                break;
            }
        }
        else if(kind == 1) {
            switch(index) {
            case 1:
                setTitle(Strings.a(106));
                break;
            }
        }
        else if(kind == 4) {
            switch(index) {
            case 4:
                setTitle(Strings.a(5));
                break;
            }
        }
        else if(kind == 3) {
            switch(index) {
            case 3:
                setTitle(Strings.a(64));
                break;
            }
        }
        else if(kind == 6) {
            switch(index) {
            case 6:
                setTitle(Strings.a(85));
                break;
            }
        }
        else if(kind == 7) {
            switch(index) {
            case 7:
                setTitle(Strings.a(24));
                break;
            }
        }
    }
    
    /**
     * Covers the same kind and index pairs as setupTitle, in a different branch order; adding a
     * mode means adding a branch here, in setupTitle and in commandAction.
     */
    private void appendText() {
        if(kind == 0) {
            switch (index) {
            case 0:
                append(Strings.a(91));
                break;
            }
        }
        else if(kind == 2) {
            switch (index) {
            case 2:
                append(Strings.a(62));
                break;
            }
        }
        else if(kind == 5) {
            switch(index) {
            case 5:
                append(Strings.a(101));
                break;
            }
        }
        else if(kind == 1) {
            switch(index) {
            case 1:
                append(Strings.a(107));
                break;
            }
        }
        else if(kind == 4) {
            switch(index) {
            case 4:
                append(Strings.a(6));
                break;
            }
        }
        else if(kind == 3) {
            switch(index) {
            case 3:
                append(Strings.a(65));
                break;
            }
        }
        else if(kind == 7) {
            switch(index) {
            case 7:
                append(Strings.a(25));
                break;
            }
        }
        else if(kind == 6) {
            switch(index) {
            case 6:
                append(Strings.a(86));
                break;
            }
        }
    }
}
