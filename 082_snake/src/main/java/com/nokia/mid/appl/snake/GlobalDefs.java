/*
 * Declares no members of its own and only inherits ResourceDefs.
 */
package com.nokia.mid.appl.snake;

public interface GlobalDefs extends ResourceDefs
{
}
