/*
 * Shows the stations as an implicit LCDUI list and runs the chosen station's reset() when it is
 * selected or when the OK command fires. The back command runs its own reset().
 */
package com.nokia.mid.appl.vira;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class StationList extends List implements CommandListener {
   private IndexedItem[] stations;

   public StationList(IndexedItem[] stations, String title, ActionCommand backCommand) {
      // Choice type 3 is IMPLICIT, so selecting an item fires the list's select command.
      super(title, 3);
      this.stations = stations;

      int i;
      // Each item is inserted at index 0, going from the last station to the first, so the list
      // order matches the array order.
      for(i = stations.length - 1; i >= 0; --i) {
         this.insert(0, StringTable.get(stations[i].getIndex()), null);
      }

      // Command type 4 is OK; running it resets the currently selected station.
      this.addCommand(new ActionCommand(StringTable.get(71), 4, 0) {
         public final void reset() {
            StationList.this.stations[StationList.this.getSelectedIndex()].reset();
         }
      });
      this.addCommand(backCommand);
      this.setCommandListener(this);
      // Needs at least one station; selecting index 0 of an empty list throws
      // IndexOutOfBoundsException.
      this.setSelectedIndex(0, true);
   }

   public final void commandAction(Command command, Displayable displayable) {
      // ActionCommands run their own reset(); any other command, such as the implicit select
      // command, resets the selected station.
      if (command instanceof ActionCommand) {
         ((Resettable)command).reset();
      } else {
         this.stations[this.getSelectedIndex()].reset();
      }
   }
}
