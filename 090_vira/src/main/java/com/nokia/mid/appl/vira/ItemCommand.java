/*
 * A command bound to an IndexedItem. Its label is taken from the item when it is built, invoke
 * activates the item, and equality and hash follow the item alone.
 */
package com.nokia.mid.appl.vira;

class ItemCommand
  extends AbstractCommand
{
  private IndexedItem item;
  private final CommandScreen screen;
  
  ItemCommand(CommandScreen screen, IndexedItem item, int commandType, int priority)
  {
    super(item.getLabel(), commandType, priority);
    this.screen = screen;
    this.item = null;
    this.item = item;
  }
  
  public void invoke()
  {
    this.item.activate();
  }
  
  public IndexedItem getItem()
  {
    return this.item;
  }
  
  public boolean equals(Object other)
  {
    // CommandScreen's probes rely on this: they match any ItemCommand for the same item, whatever
    // its type or priority.
    if ((this.item != null) && ((other instanceof ItemCommand))) {
      return this.item.equals(((ItemCommand)other).getItem());
    }
    return false;
  }
  
  public int hashCode()
  {
    return this.item.hashCode();
  }
}
