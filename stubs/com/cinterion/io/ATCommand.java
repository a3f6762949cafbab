/*
 * Stand-in for the Cinterion module's AT command interpreter (com.cinterion.io.ATCommand);
 * not the device. It answers as the module does with echo on, for the commands the MIDlet
 * sends: AT+GSN with the device folder's IMEI file, AT+CREG? with its CREG file (see InPort),
 * AT+CMGF=1, and AT+CMGS="<number>" followed by the text ended by CTRL-Z, which "sends" the
 * SMS by printing the number and the text on standard output.
 */
package com.cinterion.io;

import java.io.IOException;

public class ATCommand {

    private static int SMSCount = 0;
    private String SMSNumber = null;

    public ATCommand( boolean csdSupport ) throws ATCommandFailedException {
    }

    public String send( String ATCmd ) throws ATCommandFailedException {
        String Answer;
        if ( SMSNumber != null ) {
            // Text of the SMS, ended by <CTRL-Z>
            int end = ATCmd.indexOf( (char)26 );
            System.out.println( "SMS to " + SMSNumber + ": " + ( end < 0 ? ATCmd : ATCmd.substring( 0, end ) ) );
            SMSNumber = null;
            return ATCmd + "\r\n+CMGS: " + ( ++SMSCount ) + "\r\n\r\nOK\r\n";
        }
        String Cmd = ATCmd.trim();
        String Upper = "";
        for ( int i = 0; i < Cmd.length(); i++ ) {
            if ( Cmd.charAt( i ) != ' ' )
                Upper += Character.toUpperCase( Cmd.charAt( i ) );
        }
        if ( Upper.equals( "AT+GSN" ) )
            Answer = InPort.readDevice( "IMEI", "356789012345678" ) + "\r\n";
        else if ( Upper.equals( "AT+CREG?" ) )
            Answer = "+CREG: 0," + InPort.readDevice( "CREG", "1" ) + "\r\n";
        else if ( Upper.equals( "AT+CMGF=1" ) )
            Answer = "";
        else if ( Upper.startsWith( "AT+CMGS=\"" ) && Upper.endsWith( "\"" ) ) {
            // The number is kept as sent; the module prompts for the text
            SMSNumber = Cmd.substring( Cmd.indexOf( '"' ) + 1, Cmd.length() - 1 );
            return ATCmd + "\r\n> ";
        }
        else
            return ATCmd + "\r\nERROR\r\n";
        return ATCmd + "\r\n" + Answer + "\r\nOK\r\n";
    }

    public void release() throws IOException {
    }
}
