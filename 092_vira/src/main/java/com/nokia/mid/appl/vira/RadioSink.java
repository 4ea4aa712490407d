package com.nokia.mid.appl.vira;

/*
 * Convenience extender of 2 interfaces.
 */
public interface RadioSink extends Repaintable, ItemListener {
}
