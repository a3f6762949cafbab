/*
 * Stand-in for the Cinterion module's com.cinterion.io.ATCommandFailedException; not the device.
 */
package com.cinterion.io;

public class ATCommandFailedException extends Exception {

    public ATCommandFailedException( String Message ) {
        super( Message );
    }
}
