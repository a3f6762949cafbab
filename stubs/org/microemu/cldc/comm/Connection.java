/*
 * Stand-in for the Cinterion module's serial ports ("comm:" connections), which MicroEmulator
 * lacks: MicroEmulator opens "comm:..." through this class. Not the device: its baud rate
 * is the URL's "baudrate", and its streams are the process's standard input and output.
 */
package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, CommConnection {

    private int BaudRate = 0;

    // comm:<port>;<parameter>=<value>;...
    public javax.microedition.io.Connection open( String name ) throws IOException {
        int start = name.indexOf( ";baudrate=" );
        if ( start >= 0 ) {
            int end = name.indexOf( ';', start + 1 );
            BaudRate = Integer.parseInt( name.substring( start + 10, end < 0 ? name.length() : end ) );
        }
        return this;
    }

    public int getBaudRate() {
        return BaudRate;
    }

    public int setBaudRate( int baudrate ) {
        int previous = BaudRate;
        BaudRate = baudrate;
        return previous;
    }

    public InputStream openInputStream() throws IOException {
        return System.in;
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream( openInputStream() );
    }

    public OutputStream openOutputStream() throws IOException {
        return System.out;
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream( openOutputStream() );
    }

    public void close() throws IOException {
    }
}
