package com.nokia.mid.appl.kqq4.ui.library;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Popup menu
 * 
 * Possible modes: normal menu, submenu
 */
public final class PopupMenu
{
    /** Normal popupmenu */
    public static final int TYPE_POPUP = 0;

    /** Popupmenu that acts as a submenu of another menu */
    public static final int TYPE_SUBMENU = 1;

    /** Current selected item */
    protected int selectedIndex;

    /** True when menu is visible */
    protected boolean visible = false;

    /** Type of menu */
    protected int type = TYPE_POPUP;

    /** To retrieve screen width */
    protected GameCanvas canvas;

    /** Rectangle of the menu */
    protected ClipState bounds = null;

    /** Items */
    protected Vector items = null;

    /** Font used in menus */
    protected Font font = TextRenderer.menuFont;

    /** Height of an item in menu */
    protected int itemHeight = font.getHeight();

    /** Text margin inside the menu item */
    protected int textMargin = 10;

    /** Padding around the text inside items */
    protected int padding = 2;

    /** Submenu, or the parent menu when this is a submenu */
    protected PopupMenu subMenu = null;

    /** True when this must show the sub menu */
    protected boolean subMenuShown = false;

    /** Position of submenu */
    private int subMenuX = 0, subMenuY = 0;

    /** The first visible item in menu */
    protected int firstVisible;

    /** Flag whether the popupmenu is active or not */
    private static boolean active = false;

    /**
     * Constructor
     * 
     * @param canvas GameCanvas
     */
    public PopupMenu(GameCanvas canvas)
    {
        bounds = new ClipState();
        items = new Vector();
        this.canvas = canvas;
    }

    /**
     * Constructor
     * 
     * @param canvas GameCanvas
     * @param type type, see TYPE_POPUP
     */
    public PopupMenu(GameCanvas canvas, int type)
    {
        this(canvas);
        this.type = type;
    }

    /** Adds item to menu */
    public final boolean addItem(MenuItem item)
    {
        items.addElement(item);
        updateSize();
        return true;
    }

    /**
     * Insert the given item index'th in the popups list of items.
     * Used for inserting screen specific items.
     * 
     * @param item
     *            The MenuItem
     * @param index
     *            Index after which the item will be inserted
     * @return true if insert succeeds
     */
    public final boolean insertItem(MenuItem item, int index)
    {
        try
        {
            // An out-of-range index throws, which is caught here, leaving the list unchanged and
            // returning false.
            items.insertElementAt(item, index);
            updateSize();
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }

    /**
     * 
     * Returns a MenuItem that has given id.
     * 
     * @param id
     *            The id used to search the PopupMenu MenuItem
     * @return MenuItem the item found, or null if there is none.
     */
    private MenuItem findItemById(int id)
    {
        // With duplicate ids, the first match wins.
        MenuItem item = null;
        for (int i = 0; i < items.size(); i++)
        {
            item = (MenuItem) items.elementAt(i);
            if (item.getId() == id)
            {
                return item;
            }
        }
        return null;
    }

    /** Clears all menu items */
    public final void clear()
    {
        items.removeAllElements();
        updateSize();
    }

    /**
     * Processes input key
     * 
     * @param key
     *            Key which was pressed
     * @return True if menu handled the key
     */
    public final boolean handleKey(int key)
    {
        // An invisible menu passes every key on.
        if (!visible)
        {
            return false;
        }
        
        MenuItem item = null;

        // Cancel keys close the menu
        if ((key == Colors.getCancelKey()) || (key == Colors.getBackKey()))
        {
            setVisible( false );
            return true;
        }
        // Checked after the cancel keys so an empty menu can still be closed. Otherwise
        // selectedIndex would index an empty Vector.
        if (items.size() == 0)
        {
            return false;
        }
        
        if (key == Colors.getSelectKey())
        {
            activateItem((MenuItem) items.elementAt(selectedIndex));
            return true;
        }
        // Handle shortcut keys
        if (GameCanvas.isNumberKey(key))
        {
            int index;
            switch( key )
            {
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                {
                    // Maps KEY_NUM1..KEY_NUM9 to indexes 0..8 and KEY_NUM0 to 9, matching the "1."
                    // to "0." labels in paintAt. Index 9 is reached only when there are at least
                    // 10 items.
                    index = (key - Canvas.KEY_NUM0 - 1 + 10) % 10;
                    if (items.size() > index && index >= 0)
                    {
                        selectedIndex = index;
                        activateItem((MenuItem) items.elementAt(index));
                        return true;
                    }
                    break;
                }
            default:
                break;
            }
        }
        else
        {
            // Reached only for non-digit keys, so number keys act as shortcuts and never as
            // UP/DOWN navigation.
            int gameAction = canvas.getGameAction(key);

            if (!visible)
            {
                return false;
            }

            switch (gameAction)
            {
                case Canvas.UP:
                {
                    if (selectedIndex > 0)
                    {
                        selectedIndex--;
                        if (selectedIndex < firstVisible)
                        {
                            firstVisible--;
                        }
                    }
                    else
                    {
                        selectedIndex = items.size() - 1;
                        // Wrapping to the last item shows the last 10 rows. For example, 14 items
                        // gives firstVisible 4.
                        firstVisible = Math.max(0, items.size() - 10);
                    }
                    return true;
                }
            
                case Canvas.DOWN:
                {
                    if (selectedIndex < items.size() - 1)
                    {
                        selectedIndex++;
                        // The visible window is 10 rows, so it scrolls by one once the selection
                        // passes its bottom.
                        if (selectedIndex > firstVisible + 10 - 1)
                        {
                            firstVisible++;
                        }
                    }
                    else
                    {
                        selectedIndex = 0;
                        firstVisible = 0;
                    }
                    return true;
                }

                case Canvas.LEFT:
                {
                    // LEFT closes only a submenu. In a top-level menu it is not handled.
                    if (type == TYPE_SUBMENU)
                    {
                        setVisible( false );
                        return true;
                    }
                    break;
                }
                    
                case Canvas.RIGHT:
                {
                    // RIGHT opens the item only if it has a submenu.
                    item = (MenuItem) items.elementAt(selectedIndex);
                    if (item.hasSubMenu())
                    {
                        activateItem(item);
                        return true;
                    }
                    break;
                }

                case Canvas.FIRE:
                {
                    activateItem( (MenuItem) items.elementAt( selectedIndex ) );
                    return true;
                }
            }
        }

        return false;

    }

    /** Activates the selected menuitem */
    private void activateItem( MenuItem item )
    {
        // then we activate the selected item or show the submenu
        if ( item.isDisabled() )
        {
            // Dont activate disabled items
            return;
        }

        // Items with a submenu leave this menu open. The listener is still notified with the item
        // id.
        if (!item.hasSubMenu())
        {
            // In a submenu, subMenu holds the parent, so choosing a leaf item closes the parent
            // first and then this menu.
            if (type == TYPE_SUBMENU)
            {
                subMenu.setVisible( false );
            }
            setVisible(false);
        }
        
        // Notify actionlistener if there was one
        ActionListener listener = item.getListener();
        if (listener != null)
        {
            listener.onCommand( item.getId() );
        }
        
    }
    
    /**
     * Paints current menu
     * 
     * @param g
     *            Graphics to draw with
     */
    public final void paint(Graphics g)
    {
        paintAt( bounds.x, bounds.y, g );
    }

    public final void paintAt(int x, int y, Graphics g)
    {
        g.setFont( font );
        bounds.x = x;
        bounds.y = y;
        
        // Clamps the width to the screen. It stays clamped until updateSize recomputes it.
        if( bounds.width + x > canvas.getScreenBounds().width )
        {
            bounds.width = canvas.getScreenBounds().width - x;
        }

        int itemHeightWithPadding = itemHeight + padding * 2;

        // Draw frame and background
        g.setColor( Colors.menuBackground );
        g.fillRect( bounds.x, bounds.y, bounds.width, bounds.height );
        g.setColor( Colors.menuBorder );
        g.drawRect( bounds.x, bounds.y, bounds.width - 1, bounds.height - 1 );

        if (items.size() > 10)
        {
            drawScrollArrow(true, g);
            drawScrollArrow(false, g);
        }

        // Start from first visible item
        for (int i = firstVisible, end = Math.min(firstVisible + 10, items.size()); i < end; i++)
        {
            int yAdjust = 0;
            if (items.size() > 10)
            {
                // Pushes the rows below the up arrow, using half of the 12 pixels that updateSize
                // adds.
                yAdjust = 6;
            }

            // Example: with itemHeight 12 and padding 2, the third visible row starts at y + 2 +
            // 2*16.
            int itemY = bounds.y + padding + (i - firstVisible) * itemHeightWithPadding + yAdjust;

            // Paint current item with highlighted color
            if (i == selectedIndex)
            {
                g.setColor( Colors.menuHighlight );
                g.fillRect( bounds.x + 2, itemY, bounds.width - 4,
                        itemHeightWithPadding );
            }

            MenuItem item = (MenuItem) items.elementAt( i );
            if ( item.isDisabled() )
            {
                g.setColor( 0x808080 );
                // Item 10 is labelled "0". Items past the tenth repeat digits but have no
                // shortcut.
                String str = (( i + 1 ) % 10 ) + ". " + item.getText();
                TextRenderer.drawString( str, bounds.x + textMargin,
                        itemY + padding, 20, g );

                // Disabled items are struck through at the row's middle.
                g.drawLine(bounds.x + textMargin, itemY + itemHeightWithPadding / 2, bounds.x + textMargin
                    + font.stringWidth(str), itemY + itemHeightWithPadding / 2);
            }
            else
            {
                g.setColor( Colors.menuText );
                TextRenderer.drawString( ( ( i + 1 ) % 10 ) + ". " + item.getText(), bounds.x
                            + textMargin, itemY + padding, 20, g );
            }
            
            if (item.hasSubMenu())
            {
                // A right-pointing triangle, 10 pixels tall, 5 to 10 pixels inside the right edge.
                g.fillTriangle(bounds.x + bounds.width - 10,
                        itemY + itemHeightWithPadding / 2 - 5, bounds.x
                                + bounds.width - 10, itemY + itemHeightWithPadding
                                / 2 + 5, bounds.x + bounds.width - 5, itemY
                                + itemHeightWithPadding / 2);
            }
        }
        
        if (subMenuShown)
        {
            // Shifts the submenu left so its right edge stays 2 pixels inside the screen.
            if (bounds.x + subMenuX + subMenu.bounds.width > canvas.getScreenBounds().width - 2)
            {
                subMenuX = canvas.getScreenBounds().width - 2 - bounds.x - subMenu.bounds.width;
            }
            
            if (subMenuX < 4)
            {
                subMenuX = 4;
            }
            
            subMenu.paintAt(bounds.x + subMenuX, bounds.y + subMenuY, g);
        }

        // Restores the default font for whatever paints next.
        g.setFont( TextRenderer.defaultFont );
    }

    public final void setPosition(int x, int y)
    {
        bounds.x = x;
        bounds.y = y;
    }

    /** Returns true when menu is visible */
    public final boolean isVisible()
    {
        return visible;
    }

    /** Sets menu visible/invisible */
    public final void setVisible(boolean b)
    {
        // Showing an empty menu is ignored, but hiding is always allowed. A real state change
        // resets the selection and scroll to the top.
        if (!b || items.size() != 0)
        {
            if (b != visible)
            {
                selectedIndex = 0;
                firstVisible = 0;
                active = true;
                subMenuShown = false;
                
                if( !b )
                {
                    if( type == TYPE_SUBMENU )
                    {
                        // In a submenu, subMenu is the parent, whose flag is cleared so it stops
                        // painting this menu.
                        subMenu.subMenuShown = false;
                    }
                    // Drops the link in both roles, child or parent, so attachSubMenu must run
                    // again after reopening.
                    subMenu = null;
                }

                visible = b;
            }
        }
    }

    /** @return Returns the height of the menu */
    public final int getHeight()
    {
        return bounds.height;
    }

    /** Calculates and updates maximum size */
    private void updateSize()
    {
        // At most 10 rows, plus 12 pixels of arrow space when scrolling. For example, with
        // itemHeight 12 and padding 2: 3 items give 3*16+4 = 52, and 15 items give 10*16+4+12 =
        // 176.
        bounds.height = Math.min(items.size(), 10) * (itemHeight + padding * 2)
                + padding * 2 + (items.size() > 10 ? 12 : 0);
        // Minimum width is the text margins on both sides
        bounds.width = textMargin * 2;

        for (int i = 0; i < items.size(); i++)
        {
            MenuItem item = (MenuItem) items.elementAt(i);
            // Width covers the numbered label. Only a top-level menu reserves 10 extra pixels for
            // the submenu triangle, because attachSubMenu never nests under a submenu.
            int sWidth = (font.stringWidth(((i + 1) % 10) + ". " + item.getText()) + textMargin * 2)
                    + (type == TYPE_SUBMENU ? 0 : 10);

            if (sWidth > bounds.width)
            {
                bounds.width = sWidth;
            }
        }
    }

    private void drawScrollArrow(boolean up, Graphics g)
    {
        g.setColor( Colors.scrollArrow );
        int x, sx, ex, sy, ey;
        // Arrows are centred horizontally inside the padding bands at the top and bottom.
        x = bounds.x + bounds.width / 2;

        if (up)
        {
            sx = x - 3;
            ex = x + 3;
            sy = ey = bounds.y + padding;

            g.fillTriangle(x, sy, sx - 1, ey + 4, ex, ey + 4);
        }
        else
        {
            sx = x - 4;
            ex = x + 4;
            sy = ey = bounds.y + bounds.height - 1 - padding;

            g.fillTriangle(x, sy, sx, ey - 4, ex, ey - 4);
        }
    }

    /** Returns a flag whetner the popupmenu is active or not */
    public static boolean isActive()
    {
        // One flag shared by every menu instance.
        return active;
    }

    public static void deactivate()
    {
        active = false;
    }

    public static void activate()
    {
        active = true;
    }

    /**
     * Attach the given submenu to this.
     * 
     * @param sub
     *            The PopupMenu to be submenu
     * @param itemId
     *            The id of the mainmenu item that is used to open the
     *            submenu
     */
    public final void attachSubMenu(PopupMenu sub, int itemId)
    {
        if( type != TYPE_SUBMENU )
        {
            MenuItem item = findItemById(itemId);
            if (sub.type == TYPE_SUBMENU && item != null)
            {
                subMenu = sub;
                // The same field serves as the back-link to the parent, which activateItem and
                // setVisible rely on.
                sub.subMenu = this;
    
                // The submenu overlaps the parent's right edge by 10 pixels and lines up with the
                // item's row. The next check pulls it up so it does not extend past the parent's
                // bottom.
                subMenuX = bounds.width - 10;
                subMenuY = items.indexOf(item) * (itemHeight + padding * 2);
                if (subMenuY + sub.bounds.height > bounds.height)
                {
                    subMenuY = bounds.height - sub.bounds.height;
                }
    
                sub.setVisible(true);
                subMenuShown = true;
    
            }
        }
    }
}
