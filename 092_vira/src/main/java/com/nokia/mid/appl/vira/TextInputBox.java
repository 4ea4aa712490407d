/*
 * Text box that hands its result to a PlaybackController waiting in requestInput. Two
 * ActionCommands are added, and commandAction calls reset on whichever one fired. One delivers the
 * edited string; the other delivers the text the box was created with.
 */
package com.nokia.mid.appl.vira;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class TextInputBox extends TextBox
    implements CommandListener
{

    /**
     * Constraint 0 is TextField.ANY, so any characters are accepted up to maxSize.
     */
    public TextInputBox(String initialText, String title, PlaybackController playbackcontroller, int maxSize)
    {
        super(title, initialText, maxSize, 0);
        text = initialText;
        controller = playbackcontroller;
        setCommandListener(this);
        addCommand(new ActionCommand(StringTable.getString(70), 4, 0) {
            private final TextInputBox box;

            public final void reset()
            {
                // Delivers what the user typed.
                TextInputBox.getController(box).deliverInput(box.getString());
            }

            
            {
                box = TextInputBox.this;
            }
        }
);
        addCommand(new ActionCommand(StringTable.getString(66), 3, 0) {
            private final TextInputBox box;

            public final void reset()
            {
                // Delivers the original initialText and discards edits; if that text was null,
                // requestInput keeps waiting.
                TextInputBox.getController(box).deliverInput(box.getText());
            }

            
            {
                box = TextInputBox.this;
            }
        }
);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if(command instanceof ActionCommand)
            ((ActionCommand)command).reset();
    }

    /**
     * Returns the text given at construction, not the current contents, which getString returns.
     */
    public final String getText()
    {
        return text;
    }

    static PlaybackController getController(TextInputBox textinputbox)
    {
        return textinputbox.controller;
    }

    private String text;
    private PlaybackController controller;
}
