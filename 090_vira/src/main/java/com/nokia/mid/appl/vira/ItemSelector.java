/*
 * Keeps a selection cursor over the Cell items of a DrawableGroup and binds keys to move it
 * forward or back, wrapping at the ends, and to activate the selected item. setContent installs a
 * new list, registers or removes the three commands with the CommandManager, selects the last item
 * and tells ProgressListeners the count through onProgress and the index through onComplete.
 * Activation marks the cell pressed and stores the ActionNode at the same index in the Updater,
 * which is also handed to the select KeyBinding. When Updater.perform runs, it releases the press
 * and applies that node on a pool thread, and busy blocks further activations until it finishes.
 * The cursor, lists, busy flag and Updater target are all guarded by lock.
 */
package com.nokia.mid.appl.vira;

import java.util.Vector;

public class ItemSelector {

    private Vector widgets = null;

    /**
     * Zero-length array used only as a monitor for widgets, items, selectedIndex, busy and the
     * Updater's target.
     */
    private final int[] lock = new int[0];

    private Vector items = null;

    /**
     * Stays -1 until setContent installs a non-empty list, which moves it to the last index.
     */
    private int selectedIndex = -1;

    private final Vector listeners;
    private final BrowserCallback host;
    private final Display3 canvas;
    /**
     * True while an ActionNode is being applied on a pool thread; activation is ignored meanwhile.
     */
    private boolean busy = false;
    private final Updater updater;
    private final KeyBinding selectCommand;
    private final PeriodicAction nextCommand;
    private final PeriodicAction prevCommand;
    private final CommandManager commands;

    public ItemSelector(BrowserCallback host, Display3 canvas, CommandManager commands) {
        listeners = new Vector(1, 1);
        this.host = host;
        this.canvas = canvas;
        this.commands = commands;
        updater = new Updater();
        selectCommand = new KeyBinding(
                -5,
                new Callback2() {
                    @Override
					public void perform() {
                        synchronized (lock) {
                            // Ignore the key while an earlier activation is still applying or the
                            // list is empty.
                            if (busy || items.size() <= 0) {
                                return;
                            }
                            Cell cell = ((Cell) items.elementAt(selectedIndex));
                            cell.setPressed(true);
                            // widgets is read at the same index as items, so the two vectors must
                            // stay aligned element by element.
                            updater.setTarget((ActionNode) widgets.elementAt(selectedIndex), cell);
                            canvas.repaint();
                        }
                    }
                },
                updater,
                new int[]{71, 20},
                0,
                false);
        nextCommand = new PeriodicAction(
                -1,
                new Callback2() {
                    @Override
					public void perform() {
                        synchronized (lock) {
                            selectItem(selectedIndex + 1);
                        }
                    }
                });

        prevCommand = new PeriodicAction(
                -2,
                new Callback2() {
                    @Override
					public void perform() {
                        synchronized (lock) {
                            selectItem(selectedIndex - 1);
                        }
                    }
                });
    }

    public void addListener(ProgressListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.addElement(listener);
            }
        }
    }

    /**
     * A null widget or one that is not a DrawableGroup clears the content. The widgets vector must
     * hold one ActionNode per pending cell, in the same order. host.goBack is called in every
     * case.
     */
    public void setContent(Widget widget, Vector widgets) {
        synchronized (lock) {
            if (widget == null || !(widget instanceof DrawableGroup)) {
                this.widgets = null;
                items = null;
            } else {
                this.widgets = widgets;
                items = ((DrawableGroup) widget).getPending();
                if (items.size() > 0) {
                    commands.addCommand(selectCommand);
                    if (items.size() > 1) {
                        commands.addCommand(nextCommand);
                        commands.addCommand(prevCommand);
                    }
                    for (int i = 0; i < items.size(); i++) {
                        ((Cell) items.elementAt(i)).setSelected(false);
                    }

                    // The index is set before selectItem so that its deselect of the old index
                    // reads a valid element; with 3 items the cursor starts at 2.
                    selectedIndex = items.size() - 1;
                    selectItem(selectedIndex);
                    fireCountChanged(items.size());
                    fireIndexChanged(selectedIndex);
                } else {
                    // An empty group repaints only the 240 by 40 strip starting at y 280; the
                    // commands are removed below.
                    canvas.repaint(0, 280, 240, 40);
                }
            }
            // Reached for both a null list and an empty one; a count of -1 tells listeners there
            // is no list.
            if ((items == null) || (items.isEmpty()) == true) {
                commands.removeCommand(selectCommand);
                commands.removeCommand(nextCommand);
                commands.removeCommand(prevCommand);
                fireCountChanged(-1);
            }
            host.goBack();
        }
    }

    private void fireCountChanged(int count) {
        for (int i = 0; i < listeners.size(); i++) {
            ((ProgressListener) listeners.elementAt(i)).onProgress(count);
        }
    }

    private void fireIndexChanged(int index) {
        for (int i = 0; i < listeners.size(); i++) {
            ((ProgressListener) listeners.elementAt(i)).onComplete(index);
        }
    }

    /**
     * Wraps before the range check: with 4 items, index -1 becomes 3 and index 4 becomes 0. It
     * first deselects the element at the current selectedIndex, so that index must be valid when
     * this is called.
     */
    private void selectItem(int index) {
        synchronized (lock) {
            // Wrap around at both ends of the list
            int indexToSelect = index;
            if (indexToSelect < 0) {
                indexToSelect = items.size() - 1;
            } else if (indexToSelect >= items.size()) {
                indexToSelect = 0;
            }
            // After wrapping, only an empty list can fail this check.
            if (items.size() <= 0 || indexToSelect <= -1 ||
                    indexToSelect > items.size() - 1) {
                return;
            }
            Cell sel = (Cell) items.elementAt(selectedIndex);
            sel.setSelected(false);
            sel.setPressed(false);
            selectedIndex = indexToSelect;
            fireCountChanged(items.size());
            sel = (Cell) items.elementAt(selectedIndex);
            sel.setSelected(true);
            // TextBox2 cells switch the select binding to mode 1; every other cell uses mode 0.
            if (sel.getWidget() instanceof TextBox2) {
                selectCommand.setMode(1);
            } else {
                selectCommand.setMode(0);
            }
            fireIndexChanged(selectedIndex);
            canvas.repaint();
        }
    }

    /**
     * Holds the most recently activated node and cell, and runs the node when invoked as a
     * callback.
     */
    private final class Updater implements Callback2 {

        private ActionNode node;
        private Cell cell;

        void setTarget(ActionNode node, Cell cell) {
            synchronized (lock) {
                this.node = node;
                this.cell = cell;
            }
        }

        @Override
		public void perform() {
            synchronized (lock) {
                if (cell == null || node == null) {
                    return;
                }

                cell.setPressed(false);

                // Only one apply runs at a time; while busy, the press is released but the node is
                // not run.
                if (!busy) {
                    busy = true;

                    // Copied to a final local so the Runnable applies this node even if setTarget
                    // replaces the field before the thread runs.
                    final ActionNode target = node;

                    ThreadPool.execute(new Runnable() {
                        @Override
						public void run() {
                            // The node is applied without holding lock, so key handling can
                            // proceed; busy is cleared under lock only after the apply and
                            // repaint.
                            target.apply(host);
                            canvas.repaint();
                            synchronized (lock) {
                                busy = false;
                            }
                        }
                    }, "WidgetEventThread");
                }
            }
        }
    }
}
