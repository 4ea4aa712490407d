package com.nokia.mid.appl.skyd;

/**
 * Shared definitions of the sky diver classes; they hold none of their own yet.
 */
public interface GlobalDefs {
}
