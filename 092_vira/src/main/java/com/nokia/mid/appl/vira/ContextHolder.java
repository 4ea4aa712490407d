/*
 * Wraps one SortedEntryList, set at construction, so it can be handed around and later read back.
 */
package com.nokia.mid.appl.vira;

public final class ContextHolder
{
    private SortedEntryList context = null;

    public final SortedEntryList getContext()
    {
        return context;
    }

    public ContextHolder(SortedEntryList entrySet)
    {
        context = entrySet;
    }
}
