/*
 * An empty interface: classes that implement it gain no constants or methods from it.
 */
package com.nokia.mid.appl.snake;

public interface ResourceDefs
{
}
