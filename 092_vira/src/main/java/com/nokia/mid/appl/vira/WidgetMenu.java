package com.nokia.mid.appl.vira;

import java.util.Vector;

public final class WidgetMenu
{
    private final Vector listeners;

    private Vector items = null;

    private final int[] lock = new int[0];

    /** entries currently in view */
    private Vector visibleEntries = null;

    /** selected index */
    private int selectedIndex = -1;

    /** reference to player */
    private final PlaybackController screen;

    /** reference to display screen */
    private final Repaintable canvas;

    /** action to execute on scroll event */
    private final KeyBinding nextBinding;

    /** action to execute on scroll event */
    private final KeyBinding previousBinding;

    /** action to execute on widget activation */
    private final WidgetAction widgetAction;

    private final IndexedChoice scrollRepeater;

    /**
     * Indicates whether an animation is playing and thus missing key events
     * should be disabled.
     */
    private boolean animating = false;

    /**
     * Constructor
     * @param screen
     * @param canvas
     * @param itemListener
     */
    public WidgetMenu(PlaybackController screen, Repaintable canvas, ItemListener itemListener)
    {
        // create a list for OverlayPainter listeners
        this.listeners = new Vector(1, 1);

        // store references
        this.screen = screen;
        this.canvas = canvas;
        this.scheduler = itemListener;

        // create the event scheduler used for currently highlighted widget
        this.widgetAction = new WidgetAction();

        // create repeater for the highlighted widget
        this.scrollRepeater = new IndexedChoice(-5,
        // create action to execute for each iteration
            new Resettable()
            {
                private final WidgetMenu menu;

                {
                    menu = WidgetMenu.this;
                }

                public final void reset()
                {
                    synchronized (menu.lock)
                    {
                        if (!menu.animating && menu.visibleEntries.size() > 0)
                        {
                            final FieldHolder field = (FieldHolder) (menu.visibleEntries
                                    .elementAt(menu.selectedIndex));
                            field.setFieldEnabled(true);
                            menu.widgetAction.store((RuleSet) menu.items.elementAt(
                                    menu.selectedIndex), field);
                            menu.canvas.repaint();
                        }
                    }
                }
            },
                // reference to scheduler
                widgetAction,
                new int[]
                {
                        71, 20
                },
                0,
                false);

        // create previous and next entry event schedulers
        this.nextBinding = new KeyBinding(-1, new Resettable()
        {
            private final WidgetMenu menu;

            {
                menu = WidgetMenu.this;
            }

            public final void reset()
            {
                synchronized (menu.lock)
                {
                    menu.selectIndex(menu.selectedIndex + 1);
                }
            }
        });
        this.previousBinding = new KeyBinding(-2, new Resettable()
        {
            private final WidgetMenu menu;

            {
                menu = WidgetMenu.this;
            }

            public final void reset()
            {
                synchronized (menu.lock)
                {
                    menu.selectIndex(menu.selectedIndex - 1);
                }
            }
        });
    }

    private final ItemListener scheduler;

    /**
     * Register an <code>OverlayPainter</code> object for change event.
     * @param handler
     */
    public final void addListener(OverlayPainter handler)
    {
        synchronized (listeners)
        {
            if (!listeners.contains(handler))
            {
                listeners.addElement(handler);
            }
        }
    }

    /**
     * Set the content for this menu.
     * @param xformats
     * @param entries
     */
    public final void setContent(final Renderable xformats, Vector entries)
    {
        synchronized (lock)
        {
            if (xformats != null && xformats instanceof ItemContainer)
            {
                items = entries;
                // get entries in view
                visibleEntries = ((ItemContainer) xformats).getEvents();
                // initialize
                if (visibleEntries.size() > 0)
                {
                    // add event schedulers
                    scheduler.onItemAdded(scrollRepeater);
                    // if multiple menu items exist
                    if (visibleEntries.size() > 1)
                    {
                        scheduler.onItemAdded(nextBinding);
                        scheduler.onItemAdded(previousBinding);
                    }
                    for (int index = 0; index < visibleEntries.size(); index++)
                    {
                        final FieldHolder widget = (FieldHolder) visibleEntries.elementAt(index);
                        // disable highlighting
                        widget.setFieldFlag(false);
                    }
                    // select last item
                    selectedIndex = visibleEntries.size() - 1;
                    selectIndex(selectedIndex);
                    // fire events to views
                    fireCountChanged(visibleEntries.size());
                    fireSelectionChanged(selectedIndex);
                }
                else
                {
                    // clear content area
                    canvas.repaint(0, 0x8e, 0x80, 0x12);
                }
            }
            else
            {
                // set null values
                items = null;
                visibleEntries = null;
            }

            if (visibleEntries == null || visibleEntries.isEmpty())
            {
                // clear all event schedulers
                scheduler.onItemRemoved(scrollRepeater);
                scheduler.onItemRemoved(nextBinding);
                scheduler.onItemRemoved(previousBinding);
                // notify views
                fireCountChanged(-1);
            }

            // notify player
            screen.submitEmpty();
        }
    }

    /**
     * Fire count change event to all listeners.
     * @param count
     */
    private void fireCountChanged(int count)
    {
        for (int index = 0; index < listeners.size(); index++)
        {
            ((OverlayPainter) listeners.elementAt(index)).setLineLimit(count);
        }
    }

    /**
     * Fire selection change event to all listeners.
     * @param index
     */
    private void fireSelectionChanged(int index)
    {
        for (int i = 0; i < listeners.size(); i++)
        {
            ((OverlayPainter) listeners.elementAt(i)).setScrollOffset(index);
        }
    }

    private void selectIndex(int index)
    {
        synchronized (lock)
        {
            // set as last entry
            if (index < 0)
            {
                index = visibleEntries.size() - 1;
            }
            // set as first entry
            else if (index >= visibleEntries.size())
            {
                index = 0;
            }
            if (visibleEntries.size() > 0 && index > -1 && index <= visibleEntries.size() - 1)
            {
                // get previously selected entry
                final FieldHolder oldWidget = (FieldHolder) visibleEntries
                        .elementAt(selectedIndex);
                // clear highlight
                oldWidget.setFieldFlag(false);
                oldWidget.setFieldEnabled(false);
                // set selected index
                selectedIndex = index;

                fireCountChanged(visibleEntries.size());

                // get current entry
                final FieldHolder widget = (FieldHolder) visibleEntries.elementAt(selectedIndex);
                // set highlight
                widget.setFieldFlag(true);
                scrollRepeater
                        .setIndex(widget.getField() instanceof FramedTextItem ? 1
                                : 0);
                // fire to views
                fireSelectionChanged(selectedIndex);
                // repaint view
                canvas.repaint();
            }
        }
    }

    private final class WidgetAction implements Resettable
    {
        private FieldHolder field;

        private RuleSet rules;

        private final WidgetMenu menu;

        {
            menu = WidgetMenu.this;
        }

        final void store(RuleSet list, FieldHolder widget)
        {
            synchronized (menu.lock)
            {
                rules = list;
                field = widget;
            }
        }

        public final void reset()
        {
            synchronized (menu.lock)
            {
                // if widget can be selected
                if (field != null && rules != null)
                {
                    // clear highlight
                    field.setFieldEnabled(false);
                    if (!menu.animating)
                    {
                        menu.animating = true;
                        // send entries to screen
                        final RuleSet pending = rules;
                        final Runnable changes = new Runnable()
                        {
                            public final void run()
                            {
                                pending.apply(menu.screen);
                                menu.canvas.repaint();
                                // allow missing key events
                                synchronized (menu.lock)
                                {
                                    menu.animating = false;
                                }
                            }
                        };

                        ThreadPool.execute(changes, "WidgetEventThread");
                    }
                }
            }
        }
    }
}
