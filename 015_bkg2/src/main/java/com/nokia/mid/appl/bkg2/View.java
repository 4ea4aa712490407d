/*
 * Declares a single update method that may throw FatalErrorException.
 */
package com.nokia.mid.appl.bkg2;

interface View {
    public void update() throws FatalErrorException;
}
