/*
 * A MIDlet that watches three GPIO pins and reports their state by SMS to a number read from a
 * file. startApp drives everything in order: it opens the debug serial port, builds the InPort,
 * logs the IMEI and samples the pins once. If that sample is below 4, it waits for network
 * registration and then loops: wait for a non-zero input, send the matching SMS, wait for all
 * inputs to clear, and send an all-clear. writeTextFile is the shared timestamped log, and most
 * failure paths elsewhere report into it.
 */
package EldaTia;

import com.cinterion.io.ATCommand;
import com.cinterion.io.ATCommandFailedException;
import com.cinterion.io.InPort;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GSM extends MIDlet {

	CommConnection commConn;
	InputStream inStream;
	OutputStream outStream;
	
	InPort Enabled = null;
	/**
	 * Filled by startApp from the first 8 bytes of Telefon.txt; null means that read failed.
	 */
	String PhoneNumber = null;
	String Version = "1.00";
	
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        
    }

    protected void pauseApp() {
        
    }

    /**
     * On IOException the argument is returned unchanged, so the caller gets back whatever it
     * passed in (null from startApp).
     */
    protected InPort InitPins( InPort inPort ) {
        Vector pins = new Vector();

        //Config pins
        pins.addElement( "GPIO6" );
        pins.addElement( "GPIO7" );
        pins.addElement( "GPIO8" );
        

        try
        {
            // initialize InPort object
            inPort = new InPort( pins );
        }
        catch ( IOException ioe )
        {            
            ioe.printStackTrace();
	writeTextFile(ioe.toString());
        }
        
        return inPort;
    }

    
    /**
     * Polls every 500 ms and returns the first non-zero value. A failed read leaves the previous
     * value, which is still 0 inside the loop, so polling continues rather than ending.
     */
    protected int WaitOnHighInput( InPort inPort )
    {
        int inPortValue = 0;
        System.out.println("Wait for event");
        do {
            try {
                inPortValue = inPort.getValue();
            } catch ( IOException ioe ) {
                ioe.printStackTrace();
            }
            msDelay( 500 );
        } while ( inPortValue == 0 );
        
        return inPortValue;
    }        
    
    /**
     * Same 500 ms polling as WaitOnHighInput, but it only returns once a read gives 0, so the
     * result is always 0.
     */
    protected int WaitForInputsToGoLow( InPort inPort )
    {
        int inPortValue = 0;
        System.out.println("Wait for inputs to go low");
        do {
            try {
                inPortValue = inPort.getValue();
            } catch ( IOException ioe ) {
                ioe.printStackTrace();
            }
            msDelay( 500 );
        } while ( inPortValue != 0 );

        return inPortValue;
    }    
    
    /**
     * An interrupt is only printed, so the sleep can end early without the caller knowing.
     */
    protected void msDelay( long Delay )
    {
        try {
            Thread.sleep( Delay );
        }
        catch ( InterruptedException ie ) {
            ie.printStackTrace();
        }        
    }

   /**
    * Each AT step depends on the one before: text mode, then the recipient, then the body ended by
    * Ctrl-Z. An exception at any step skips the steps after it.
    */
   protected void sendSMS(String Input, String PhoneNumber ){
            
	writeTextFile("SMS TEXT - "+Input);
        
        ATCommand m_Cmd = null;
        try {
            /* Initialize ATCommand and request AT command handling. */
            m_Cmd = new ATCommand( false );
            //Change to Text mode
            String Response = m_Cmd.send( "AT+cmgf = 1\r" );
            System.out.println( Response );
            //Send SMS - Phonenumber is written in a separat file.
            Response = m_Cmd.send( "AT+CMGS=\""+PhoneNumber+"\"\r" );
            System.out.println( Response );

            //Text +<CTRL-Z> to send 
            Response = m_Cmd.send( Input + (char)26 ); 
            System.out.println( Response );
        }
        catch ( ATCommandFailedException ex ) {
            ex.printStackTrace();
	writeTextFile(ex.toString());
        }
        catch( IllegalStateException ex ) {
            ex.printStackTrace();
	writeTextFile(ex.toString());
        }
        catch( IllegalArgumentException ex ) {
            ex.printStackTrace();
	writeTextFile(ex.toString());
        }
        finally {
            try {                     
                // A fresh ATCommand is created on each call, so it is released again afterwards,
                // also when a command failed.
                if ( m_Cmd != null )
                    m_Cmd.release(); 
            }
            catch ( IOException ioe ) {            
                ioe.printStackTrace();
                writeTextFile(ioe.toString());
            }            
            
            // Now InboundATcommand reader destroyed and released.
        }
        
   }
    
   /**
    * Any non-zero value reaches here, including the value 4 or more that ends the main loop. Such
    * a value falls to the default case, so an unknown-event SMS goes out before the loop stops.
    */
   protected void InterpretAction(int Event,String PhoneNumber)
    {
        //Decode inputs
        switch(Event){
            case 1: sendSMS("MESSAGE FROM SMOKE VENT - SYSTEM NEEDS ATTENTION!",PhoneNumber);
                break;

            case 2: sendSMS("MESSAGE FROM SMOKE VENT - SYSTEM NEEDS ATTENTION!",PhoneNumber);
                break;
                    
            case 6: sendSMS("MESSAGE FROM SMOKE VENT - FORCE CLOSE DOWN!",PhoneNumber);
                break;
                
            default: sendSMS("MESSAGE FROM SMOKE VENT - UNKNOWN EVENT!",PhoneNumber);
                break;
        }
    }  
   

   //Read the first 8 bytes of a text file
    protected String read(String root){
        FileConnection fc = null;
        DataInputStream dis = null;
        String str=null;
        byte[] b = new byte[8];
        
        try {
        fc = (FileConnection)Connector.open(root, Connector.READ);
        dis=fc.openDataInputStream();
        dis.read(b);
	str=new String(b);
	System.out.println(str);
	} catch (Exception e) {
        e.printStackTrace();
	writeTextFile(e.toString());
	} finally {
	try {
            if (dis != null)
                dis.close();
            if (fc != null)
                fc.close();
	    } catch (IOException e) {
            writeTextFile(e.toString());
            str = null;
	    }
	}
	return str;
    }    
 
   /**
    * Opens COM0 blocking at 115200 baud. On failure it logs and asks the platform to destroy the
    * MIDlet.
    */
   protected void initDebugPort ()
    {
        try {
	String strCOM = "comm:COM0;blocking=on;baudrate=115200";

	commConn = (CommConnection) Connector.open(strCOM);
	System.out.println
	("CommConnection(" + strCOM + ") opened");
	System.out.println
	("Real baud rate: " + commConn.getBaudRate() );

	inStream = commConn.openInputStream();
	outStream = commConn.openOutputStream();
        
        System.out.println("InputStream and OutputStream opened");
        } catch (IOException e) {
            System.out.println(e);
	writeTextFile(e.toString());
            // Close the MIDlet suite
    	notifyDestroyed();
	}
    }    
      /**
       * Appends the carriage return itself and returns the reply. On failure it returns the empty
       * string, which the IMEI length check and the CREG index test in startApp both rely on.
       */
      protected String SendATCommand(String Cmd)
    {
        String Answer = "";
        
        ATCommand m_Cmd = null;
        try {
            /* Initialize ATCommand and request AT command handling. */
            m_Cmd = new ATCommand( false );
            Answer = m_Cmd.send(Cmd + "\r");
            System.out.println( Answer );
        }        
        catch ( IllegalStateException ex ) {
            ex.printStackTrace();
	writeTextFile(ex.toString());
        }
          catch ( ATCommandFailedException ex ) {
              ex.printStackTrace();
	writeTextFile(ex.toString());
        }
        finally {
            try {                     
                if ( m_Cmd != null )
                    m_Cmd.release(); 
            }
            catch ( IOException ioe ) {            
                ioe.printStackTrace();
                writeTextFile(ioe.toString());
            }            
        }
        return Answer;
    }   
    
    


    /**
     * Opens the log fresh on every call and appends one line: the date, " : ", the text, then
     * CRLF. Once the file exceeds 1048576 bytes it is deleted and recreated, so the log restarts
     * empty. Its own IOExceptions are only printed, never logged, so a logging failure cannot call
     * back into this method.
     */
    void writeTextFile(String text) {
        OutputStream os = null;
        FileConnection fconn = null;
        try {
            // Create a file connection
        fconn =  (FileConnection)Connector.open("file:///a:/EventLog.txt", Connector.READ_WRITE );
            
         // If no such file exists, create it
                if (!fconn.exists())
                 fconn.create();   // create the file
                
                // if the file is larger then 1M then delete and create a new one
                 if (fconn.fileSize() > (1024*1024) ){
                     fconn.delete();
                     fconn.create();
                }

                // Returns an output stream for writing bytes to this file, appending at the end
                os = fconn.openOutputStream(fconn.fileSize());
                
                //Get date and time
                Date date = new Date( System.currentTimeMillis() );
                String DateFormatted = date.toString() + " : ";
 
            
            os.write(DateFormatted.getBytes());
            os.write(text.getBytes());
            os.write("\r\n".getBytes());
            

        } catch (IOException e) {
            System.out.println(e.getMessage());
        } finally {
            try {
                if (os != null)
                    os.close();
                if (fconn != null)
                    fconn.close();
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
        }
    }
    
    /**
     * Runs the whole monitor on the calling thread. It returns only after the loop ends or the
     * startup checks fail, and then it calls destroyApp.
     */
    protected void startApp() throws MIDletStateChangeException {
        int inPortValue = 0;
        InPort inPort = null;
        long Timer = 0;
	int SMSCounter = 0;
	String Answer = "";
	String IMEI = "";
	int Reg = 0;
        
	initDebugPort();    // Init communication
        inPort = InitPins( inPort );
        System.out.println("\nstartApp");

	writeTextFile("System started - "+Version);

	//Read and log IMEI
	Answer = SendATCommand("AT+GSN");
	// Takes the 15 characters at indexes 9 to 23 of the reply; a reply shorter than 24 characters,
	// such as the empty string SendATCommand returns on failure, leaves IMEI empty.
	if(Answer.length() >= 24)
	IMEI = Answer.substring(9, 24);
	writeTextFile("IMEI: " + IMEI);
	Answer = "";

	//Read inputs at power up
	try {
		inPortValue = inPort.getValue();
		} catch ( IOException ioe ) {
			ioe.printStackTrace();
	writeTextFile(ioe.toString());	}

	// A power-up sample of 4 or more skips the phone-number read, network wait and event loop
	// entirely.
	if(inPortValue < 4)	//Enable modem!
	{
	 PhoneNumber = read("file:///a:/Telefon.txt");
             // Without a number no SMS can be addressed, so a failed read goes straight to
             // destroyApp.
             if(PhoneNumber != null)
	    {
	 writeTextFile(PhoneNumber) ;  
		// For the reply "\r\n+CREG: 0,1\r\n", indexOf gives 2 and Reg becomes 11, which is the '1'
		// after "0,". The check Reg >= Answer.length() keeps charAt inside a short reply.
		do {
		msDelay(2000);
		Answer = SendATCommand("AT+CREG?");
		Reg = Answer.indexOf("+CREG:")+9;	//Index of <stat>, 8 when the reply has none
		} while (Reg < 9 || Reg >= Answer.length() || (Answer.charAt(Reg) != '1' && Answer.charAt(Reg) != '5'));	//Wait for GSM, at home or roaming
		msDelay(2000);
		sendSMS("Smoke Vent Monitor powered up!", PhoneNumber);
		while(true){	
		// Timer is taken before waiting for an input, so the 15-minute window below covers the
		// wait, the all-clear and the 10 s pause of this one cycle.
		Timer = System.currentTimeMillis();
            		    inPortValue = WaitOnHighInput( inPort );
            		    InterpretAction(inPortValue, PhoneNumber);
			    // This is checked after InterpretAction has already sent an SMS for the same
			    // value.
			    if(inPortValue >= 4)
			{
			writeTextFile("User disable modem!");
			break;
			}
			else
			{
			WaitForInputsToGoLow( inPort );
			sendSMS("MESSAGE FROM SMOKE VENT - SYSTEM OK!", PhoneNumber);
			msDelay(10000);	//Wait 10s
			// Each cycle that finishes within 15 minutes of its own start adds one, and any slower
			// cycle resets the count to 0. Eleven fast cycles in a row take SMSCounter to 11 and
			// end the loop.
			if(System.currentTimeMillis()-Timer < (1000 * 60 *15))//< 15min
			{
			SMSCounter++;
			}
			else SMSCounter = 0;
			if(SMSCounter > 10)
			{
			sendSMS("Too many SMS within a short period of time. Reconnect power to modem!", PhoneNumber);
			writeTextFile("Too many SMS - Shot down system!");
			msDelay(10000);	//Wait 10s
			break;
			}
			}
		}
		// Reached after either break: a user disable or the SMS limit.
		sendSMS("Smoke Vent Monitor powered down!", PhoneNumber);	}
	}
        destroyApp(true);
    }
    
}
