/*
 * Stand-in for the Cinterion module's input pins (com.cinterion.io.InPort); not the device.
 * Each pin is a file named as the pin in the device folder (system property "device",
 * default "device" in the working directory), read at each call: "1" is high, anything
 * else or no file is low.
 */
package com.cinterion.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class InPort {

    private Vector Pins;

    public InPort( Vector pins ) throws IOException {
        Pins = pins;
    }

    // Bit i is set when the i-th pin of the Vector is high
    public int getValue() throws IOException {
        int value = 0;
        for ( int i = 0; i < Pins.size(); i++ ) {
            if ( "1".equals( readDevice( (String)Pins.elementAt( i ), "0" ) ) )
                value |= 1 << i;
        }
        return value;
    }

    // First line of a file of the device folder, or Default when it can't be read
    static String readDevice( String Name, String Default ) {
        File file = new File( System.getProperty( "device", "device" ), Name );
        try {
            BufferedReader reader = new BufferedReader( new FileReader( file ) );
            try {
                String line = reader.readLine();
                return line == null ? Default : line.trim();
            } finally {
                reader.close();
            }
        } catch ( IOException ioe ) {
            return Default;
        }
    }
}
