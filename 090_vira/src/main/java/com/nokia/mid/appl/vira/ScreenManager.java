/*
 * Keeps a history stack of DisplayHolder views over one root screen and switches the display
 * between them through MidletHost.showScreen. New views go through pushView, which saves the
 * current view and calls showView. Going back uses popView for the previous view, or
 * popVisibleView for the first view whose isReady is true. An alert shown over another alert is
 * merged into the displayed one, so current and history stay as they were. setScreen must run
 * before an empty history is popped or any form-related method is called, because base, root and
 * form are only set there.
 */
package com.nokia.mid.appl.vira;

import java.util.Stack;

import javax.microedition.lcdui.Displayable;

/**
 * Manages displaying and switching of screens.
 */
public class ScreenManager implements SessionListener,
        javax.microedition.lcdui.CommandListener {

	public ScreenManager( MidletHost controller ) {
		this.controller = controller;
		history = new Stack();
	}

	/**
	 * The screen serves both as the ScreenController in form and, cast, as root's Displayable.
	 * Root always reports ready, so popVisibleView stops at it.
	 */
	public void setScreen( GameCanvasScreen screen ) {
		form = screen;
		root = new DisplayHolder() {
			public Displayable getDisplayable() {
				return screen;
			}

			public boolean isReady() {
				return visible;
			}

			public String toString() {
				return super.toString() + screen.toString();
			}

			Displayable screen = (Displayable) form;
			boolean visible = true;

		};
		// popView returns base once history is empty, so an exhausted history leads back to the
		// root screen.
		base = root;
	}

	/**
	 * Wraps the displayable in a holder whose isReady returns readyFlag. Every caller in this
	 * class passes false, so popVisibleView skips these views and only popView returns them.
	 */
	public void showDisplayable( final Displayable displayable, final boolean readyFlag ) {
		pushView( new DisplayHolder() {
			public Displayable getDisplayable() {
				return screen;
			}

			public boolean isReady() {
				return ready;
			}

			public String toString() {
				return super.toString() + screen.toString();
			}

			Displayable screen = displayable;
			boolean ready = readyFlag;
		} );
	}

	/**
	 * The current view is saved in history before the new one is shown, except for an alert that
	 * another alert updates in place.
	 */
	protected void pushView( DisplayHolder screen ) {
		if( current != null
		        && !( current.getDisplayable() instanceof javax.microedition.lcdui.Alert
		        && screen.getDisplayable() instanceof javax.microedition.lcdui.Alert ) )
			history.push( current );
		for( int i = 0; i < history.size(); i++ )
			history.elementAt( i );

		showView( screen );

	}

	/**
	 * From OK command
	 */
	public void onBegin() {
		// Goes back exactly one view. For example, with history [root, form] and an alert current,
		// the form is shown again and the alert is dropped.
		showView( popView() );
	}

	public void onEnd() {
		// Discards every view whose isReady is false. With history [root, form, list], all shown
		// with readyFlag false, the list and form are dropped and root is shown.
		showView( popVisibleView() );
	}

	/**
	 * Both checks throw before current is touched, so a rejected holder leaves the display and
	 * history unchanged.
	 */
	protected void showView( DisplayHolder screen ) {
		if( screen == null )
			throw new IllegalArgumentException( "The proxy can not be null" );
		if( screen.getDisplayable() == null )
			throw new IllegalArgumentException(
			        "The proxy's Displayable can not be null" );
		// When an alert meets an alert, the displayed one takes the new one's title, text, image,
		// gauge, type and timeout. For example, the pause alert (1500 ms) followed by the resume
		// alert becomes an INFO alert with a running gauge and timeout -2 (MIDP's FOREVER), while
		// current keeps the old holder.
		if( current != null
		        && screen != null
		        && current.getDisplayable() instanceof javax.microedition.lcdui.Alert
		        && screen.getDisplayable() instanceof javax.microedition.lcdui.Alert ) {
			// replace data in Alert
			javax.microedition.lcdui.Alert oldAlert = (javax.microedition.lcdui.Alert) current
			        .getDisplayable();
			javax.microedition.lcdui.Alert newAlert = (javax.microedition.lcdui.Alert) screen
			        .getDisplayable();

			oldAlert.setTitle( newAlert.getTitle() );
			oldAlert.setString( newAlert.getString() );
			oldAlert.setImage( newAlert.getImage() );
			// A gauge belongs to one alert at a time, so the new alert gives it up first.
			javax.microedition.lcdui.Gauge indicator = newAlert.getIndicator();
			newAlert.setIndicator( null );
			oldAlert.setIndicator( indicator );
			oldAlert.setType( newAlert.getType() );
			oldAlert.setTimeout( newAlert.getTimeout() );
		} else {
			current = screen; // only set for non-alert screens

			controller.showScreen( current.getDisplayable() );
		}
	}

	/**
	 * Only returns a holder; the caller must pass it to showView for anything to appear.
	 */
	protected DisplayHolder popView() {
		DisplayHolder p = null;
		if( !history.isEmpty() )
			p = (DisplayHolder) history.pop();
		else
			p = base;
		return p;
	}

	protected DisplayHolder popVisibleView() {
		DisplayHolder p = popView();
		// Ends because an empty history yields base, whose root holder always reports ready. This
		// relies on setScreen having set base.
		while( !p.isReady() )
			p = popView();
		return p;
	}

	/**
	 * AbstractCommand instances run their own execute. Alert.DISMISS_COMMAND, which MIDP sends to
	 * an alert's listener on dismissal, goes back one view like OK. Other commands are ignored.
	 */
	public void commandAction(
	        javax.microedition.lcdui.Command c,
	        javax.microedition.lcdui.Displayable displayable ) {
		if( c instanceof AbstractCommand )
			( (AbstractCommand) c ).execute();

		else if( c == javax.microedition.lcdui.Alert.DISMISS_COMMAND ) {
			onBegin();
		}
	}

	protected void showAlert(
	        int msg,
	        int title,
	        int timeout,
	        AbstractCommand[] actions ) {
		showAlertOfType( msg, title, timeout, actions,
		        javax.microedition.lcdui.AlertType.WARNING, false );
	}

	/**
	 * Integer.MIN_VALUE marks "no text" and gives null, for example for an alert title.
	 */
	protected String getText( int id ) {
		return id == ( Integer.MIN_VALUE ) ? null : Config.getMessage( id );
	}

	protected void showAlertOfType(
	        int msg,
	        int title,
	        int timeout,
	        AbstractCommand[] a,
	        javax.microedition.lcdui.AlertType type,
	        boolean showIndicator ) {
		javax.microedition.lcdui.Alert alert = new javax.microedition.lcdui.Alert(
		        getText( title ),
		        getText( msg ),
		        null,
		        type
		);
		// The optional gauge is non-interactive with indefinite range (-1) in CONTINUOUS_RUNNING
		// mode, so it shows activity without progress values.
		if( showIndicator )
			alert.setIndicator( new javax.microedition.lcdui.Gauge( null,
			        false, -1,
			        javax.microedition.lcdui.Gauge.CONTINUOUS_RUNNING ) );
		// This manager listens to the alert so its commands and dismissal reach commandAction. A
		// null actions array adds no commands.
		alert.setCommandListener( this );
		for( int i = 0; a != null && i < a.length; i++ )
			alert.addCommand( a[i] );

		alert.setTimeout( timeout );
		// Alerts are never ready views, so popVisibleView passes over them.
		showDisplayable( alert, false );
	}

	public void onPause() {
		// Pause notice: message 16, no title, WARNING type, shown for 1500 ms.
		showAlert( 16, Integer.MIN_VALUE, 1500, null );
	}

	public void onResume() {
		AbstractCommand actions[] = {
			exitCommand
		};
		// The resume alert stays up (timeout -2) with a running gauge until its only command,
		// exit, is chosen.
		showAlertOfType( 18, 19, -2, actions,
		        javax.microedition.lcdui.AlertType.INFO, true );
	}

	public void showForm(
	        int title,
	        javax.microedition.lcdui.Item items[],
	        AbstractCommand actions[] ) {
		javax.microedition.lcdui.Form form = new javax.microedition.lcdui.Form(
		        getText( title ), items );
		form.setCommandListener( this );
		// actions must be non-null here, unlike in showAlertOfType, because its length is read
		// directly.
		for( int i = 0; i < actions.length; i++ )
			form.addCommand( actions[i] );

		showDisplayable( form, false );
	}

	public void onClose() {
		AbstractCommand actions[] = {
			exitCommand
		};
		showForm(
		        Integer.MIN_VALUE,
		        new javax.microedition.lcdui.Item[] {
			        new javax.microedition.lcdui.StringItem( null, getText( 48 ) )
		        },
		        actions
		);
	}

	public void showNotice( AbstractCommand action ) {
		AbstractCommand actions[] = {
		        action, exitCommand
		};
		showForm(
		        Integer.MIN_VALUE,
		        new javax.microedition.lcdui.Item[] {
			        new javax.microedition.lcdui.StringItem( null, getText( 44 ) )
		        },
		        actions
     );
	}

	/**
	 * Six label/text pairs from message ids 25–30 and 0–5, titled with message 24, with exit as
	 * the only command.
	 */
	public void showTimeout() {
		javax.microedition.lcdui.Item tableData[] = {
		        createItem( 25, 0 ), createItem( 26, 1 ),
		        createItem( 27, 2 ), createItem( 28, 3 ),
		        createItem( 29, 4 ), createItem( 30, 5 )
		};
		AbstractCommand actions[] = {
			exitCommand
		};
		showForm( 24, tableData, actions );
	}

	protected javax.microedition.lcdui.StringItem createItem(
	        int label,
	        int message ) {
		return new javax.microedition.lcdui.StringItem( getText( label ),
		        getText( message ) );
	}

	/**
	 * The text is message format filled with message value as its single argument. For example,
	 * (36, 10, 21) gives label 36 over message 10 formatted with message 21. Unlike createItem,
	 * Integer.MIN_VALUE is not mapped to null here.
	 */
	protected javax.microedition.lcdui.StringItem createFormatItem(
	        int label,
	        int format,
	        int value ) {
		return new javax.microedition.lcdui.StringItem(
		        Config.getMessage( label ),
		        Config.getMessage( format, new String[] { Config.getMessage( value ) } )
		);
	}

	/**
	 * The list's extra command is okCommand, so leaving it returns one view.
	 */
	public void showItems( IndexedItem items[] ) {
		showDisplayable( new ItemList( items,
		        Config.getMessage( 50 ), okCommand ), false );
	}

	/**
	 * Ten label/text rows under title 69, four of them formatted, closed through okCommand back to
	 * the previous view.
	 */
	public void refresh() {
		javax.microedition.lcdui.Item tableData[] = {
		        createItem( 32, 6 ),
		        createItem( 34, 8 ), createItem( 35, 9 ),
		        createFormatItem( 36, 10, 21 ),
		        createFormatItem( 37, 11, 63 ),
		        createFormatItem( 38, 12, 45 ),
		        createFormatItem( 39, 13, 59 ),
		        createItem( 40, 14 ), createItem( 41, 15 ),
		        createItem( 33, 7 )
		};
		AbstractCommand actions[] = {
			okCommand
		};
		showForm( 69, tableData, actions );
	}

	public void reset() {
		showMenu( 55 );
	}

	/**
	 * An alert that stays until a choice is made: exit, or open the timeout form through the
	 * command labelled by message 23. reset, clear and update differ only in the message id (55,
	 * 56, 31).
	 */
	public void showMenu( int message ) {
		AbstractCommand cmd = new AbstractCommand(
		        Config.getMessage( 23 ),
		        javax.microedition.lcdui.Command.ITEM,
		        0
		) {
			public void execute() {
				showTimeout();
			}
		};
		AbstractCommand actions[] = {
		        exitCommand, cmd
		};
		showAlert( message, Integer.MIN_VALUE, -2, actions );
	}

	public void clear() {
		showMenu( 56 );
	}

	public void update() {
		showMenu( 31 );
	}

	/**
	 * The INFO alert stays up and offers okCommand to go back, plus the caller's action.
	 */
	public void showInfo( AbstractCommand action ) {
		javax.microedition.lcdui.AlertType type = javax.microedition.lcdui.AlertType.INFO;
		AbstractCommand actions[] = {
		        okCommand, action
		};
		showAlertOfType( 57, Integer.MIN_VALUE, -2, actions, type, false );
	}

	public void showDetails() {
		javax.microedition.lcdui.AlertType type = javax.microedition.lcdui.AlertType.ERROR;
		showAlertOfType( 52, Integer.MIN_VALUE, 1500, null, type, false );
	}

	/**
	 * Confirmation alert that stays up with the caller's commands; a null array adds none.
	 */
	public void showConfirmation( AbstractCommand actions[] ) {
		javax.microedition.lcdui.AlertType type = javax.microedition.lcdui.AlertType.CONFIRMATION;
		showAlertOfType( 53, Integer.MIN_VALUE, -2, actions, type, false );
	}

	public void showEntry(
	        String text,
	        BrowserCallback callback,
	        int infoPanel ) {
		// The text box is shown as a non-ready view, so onEnd skips past it.
		showDisplayable( new EditTextBox( text, null,
		        callback, infoPanel ), false );
	}

	public void finish() {
		showAlertOfType( 58, Integer.MIN_VALUE, 1500, null,
		        javax.microedition.lcdui.AlertType.INFO, false );
	}

	public void layout() {
		showAlertOfType( 46, Integer.MIN_VALUE, 1500, null,
		        javax.microedition.lcdui.AlertType.INFO, false );
	}

	public void hide() {
		showAlert( 64, Integer.MIN_VALUE, 1500, null );
	}

	public void showListener( ScreenListener main ) {
		ScreenCanvas screencanvas = new ScreenCanvas( main );
		screencanvas.setFullScreenMode( true );
		showDisplayable( screencanvas, false );
		// start runs only after the full-screen canvas has been handed to the display.
		screencanvas.start();
	}

	    public void showPowerSaver( final AbstractCommand action )
    {
        // Full-screen black canvas where any key press runs the given action.
        javax.microedition.lcdui.Canvas powerSaver = new javax.microedition.lcdui.Canvas()
        {

            protected void paint( javax.microedition.lcdui.Graphics g )
            {
                g.setColor( 0 );
                // Clears a fixed 240 by 240 area starting 8 pixels down, then draws the image at
                // that corner with anchor 20, which is TOP|LEFT.
                g.fillRect( 0, 8, 240, 240 );

                if( image != null ) {
                    g.drawImage( image, 0, 8, 20 );
                }
            }

            protected void hideNotify()
            {
                super.hideNotify();
                image = null;
            }

            protected void showNotify()
            {
                super.showNotify();
                // The image is loaded on every show and dropped on hide, so it is held only while
                // the canvas is visible. If loadImage gives null, only the black area is drawn.
                image = ImageUtils.loadImage( "/powersaver.png" );
            }

            protected void keyPressed( int keyCode )
            {
                action.execute();
            }

            javax.microedition.lcdui.Image image;
        };
        powerSaver.setFullScreenMode( true );
        showDisplayable( powerSaver, false );
    }

	/**
	 * hideScreen, refreshScreen, activateScreen and showScreen forward to form, then call
	 * restoreView when their flag is true. render only calls form.deactivate.
	 */
	public void hideScreen( boolean canHide ) {
		form.hide();

		if( canHide )
			restoreView();
	}

	/**
	 * Needs a non-null current and does nothing if current is root. If root is in history, entries
	 * are popped from the top down to its deepest copy, and root is re-shown through pushView,
	 * which saves the old current. For example, history [A, root, B] with current C becomes [A, C]
	 * with root shown. Otherwise root is pushed as a new view.
	 */
	public void restoreView() {
		if( !current.equals( root ) )
			if( history.search( root ) > 0 ) {
				DisplayHolder previous = null;
				while( history.search( root ) > 0 )
					previous = (DisplayHolder) history.pop();

				if( previous != null )
					pushView( previous );
			} else {
				pushView( root );
			}

	}

	public void refreshScreen( boolean force ) {
		form.refresh();

		if( force )
			restoreView();
	}

	public void activateScreen( boolean toShow ) {
		form.activate();

		if( toShow )
			restoreView();

	}

	public void render() {
		form.deactivate();
	}

	public void showScreen( boolean forced ) {
		form.show();

		if( forced )
			restoreView();
	}

	/**
	 * Holders saved by pushView, newest on top.
	 */
	protected final Stack history;
	/**
	 * The holder last passed to showScreen; it remains the earlier alert when alerts are merged.
	 */
	protected DisplayHolder current;
	protected final MidletHost controller;
	protected ScreenController form;
	protected DisplayHolder base;
	protected DisplayHolder root;
	/**
	 * BACK command that returns one view. Its label comes from Config when the manager is
	 * constructed.
	 */
	protected final AbstractCommand okCommand = new AbstractCommand(
	        Config.getMessage( 65 ),
	        javax.microedition.lcdui.Command.BACK,
	        0
	) {
		public void execute() {
			onBegin();
		}
	};
	protected final AbstractCommand exitCommand = new AbstractCommand(
	        Config.getMessage( 67 ),
	        javax.microedition.lcdui.Command.EXIT,
	        0
	) {
		public void execute() {
			controller.exit();
		}
	};
}
