package EldaTia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.cldc.file.FileSystem;

// Runs GSM under MicroEmulator's classes, with the drive a: in a temporary folder and the
// stand-in module's device folder beside it.
public class GSMTest {

    static final String NUMBER = "12345678";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File drive;
    File device;
    PrintStream stdout = System.out;
    /**
     * Collects everything printed once setUp redirects standard output, so both the steps and
     * sent() search it.
     */
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    // GSM with its waits cut short: at each wait, the next steps whose text has been printed
    // since the last step set a device file; a step with the text "" follows the one before.
    class Scenario extends GSM {
        /**
         * Read in triples: the text to wait for, the device file to set, and the value to write.
         */
        String[] Steps;
        int Step = 0;
        /**
         * Offset in out just past the last matched text, so a text printed earlier can't fire a
         * later step; a step with text "" matches at From at once.
         */
        int From = 0;
        /**
         * A run that waits more than 1000 times fails with the index of the step still awaited,
         * Step / 3, and all the output.
         */
        int Delays = 0;

        Scenario( String[] steps ) {
            Steps = steps;
        }

        protected void msDelay( long Delay ) {
            if ( ++Delays > 1000 )
                throw new AssertionError( "stuck before step " + Step / 3 + ":\n" + out );
            int at;
            // Several steps may fire in one wait; for { sms( UP ), "GPIO8", "1" }, GPIO8 goes high
            // at the first wait after the powered-up SMS line is printed.
            while ( Step < Steps.length && ( at = out.toString().indexOf( Steps[Step], From ) ) >= 0 ) {
                From = at + Steps[Step].length();
                set( Steps[Step + 1], Steps[Step + 2] );
                Step += 3;
            }
        }
    }

    @Before
    public void setUp() throws IOException {
        File root = tmp.newFolder( "filesystem" );
        drive = new File( root, "a:" );
        drive.mkdir();
        device = tmp.newFolder( "device" );
        System.setProperty( "device", device.getPath() );
        Map params = new HashMap();
        params.put( "fsRoot", root.getPath() );
        // Makes the folder named a: under root serve as that drive for the MIDlet's file
        // connections.
        new FileSystem().registerImplementation( params );
        set( "IMEI", "111222333444555" );
        write( "Telefon.txt", NUMBER + "\n" );
        System.setOut( new PrintStream( out, true ) );
    }

    @After
    public void tearDown() {
        System.setOut( stdout );
    }

    /**
     * Wraps IOException in an AssertionError so that msDelay, which declares no checked exception,
     * can call it.
     */
    void set( String name, String value ) {
        try {
            Files.write( new File( device, name ).toPath(), value.getBytes() );
        } catch ( IOException ioe ) {
            throw new AssertionError( ioe );
        }
    }

    void write( String name, String text ) throws IOException {
        Files.write( new File( drive, name ).toPath(), text.getBytes() );
    }

    String[] log() throws IOException {
        // Log lines end with "\r\n", and split drops the trailing empty piece, so the length
        // counts the lines.
        return new String( Files.readAllBytes( new File( drive, "EventLog.txt" ).toPath() ) ).split( "\r\n" );
    }

    static String sms( String text ) {
        return "SMS to " + NUMBER + ": " + text;
    }

    // The texts of the SMS sent, in order
    String[] sent() {
        Vector texts = new Vector();
        String[] lines = out.toString().split( "\n" );
        for ( int i = 0; i < lines.length; i++ ) {
            if ( lines[i].startsWith( sms( "" ) ) )
                texts.addElement( lines[i].substring( sms( "" ).length() ) );
        }
        String[] result = new String[texts.size()];
        texts.copyInto( result );
        return result;
    }

    String[] run( String[] steps ) throws Exception {
        new Scenario( steps ).startApp();
        return sent();
    }

    static final String UP = "Smoke Vent Monitor powered up!";
    static final String DOWN = "Smoke Vent Monitor powered down!";
    static final String ATTENTION = "MESSAGE FROM SMOKE VENT - SYSTEM NEEDS ATTENTION!";
    static final String OK = "MESSAGE FROM SMOKE VENT - SYSTEM OK!";
    static final String UNKNOWN = "MESSAGE FROM SMOKE VENT - UNKNOWN EVENT!";

    @Test
    public void startUpLogsVersionAndImeiAndAHighGpio8DisablesTheModem() throws Exception {
        set( "GPIO8", "1" );
        // With GPIO8 high from the start, no SMS is sent and only the two start-up lines are
        // logged.
        assertEquals( 0, run( new String[0] ).length );
        String[] log = log();
        assertEquals( 2, log.length );
        assertTrue( log[0], log[0].endsWith( " : System started - 1.00" ) );
        assertTrue( log[1], log[1].endsWith( " : IMEI: 111222333444555" ) );
    }

    @Test
    public void missingPhoneNumberIsLoggedAndNoSmsIsSent() throws Exception {
        new File( drive, "Telefon.txt" ).delete();
        assertEquals( 0, run( new String[0] ).length );
        String[] log = log();
        assertEquals( 3, log.length );
        assertTrue( log[2], log[2].indexOf( "Telefon.txt" ) > 0 );
    }

    @Test
    public void registrationIsAskedForUntilTheModemIsRegistered() throws Exception {
        set( "CREG", "2" );
        // The first "+CREG: 0,2" leaves CREG at 2 and the second one seen sets it to 1, so the
        // registration is asked for three times before the powered-up SMS.
        String[] sent = run( new String[] { "+CREG: 0,2", "CREG", "2", "+CREG: 0,2", "CREG", "1", sms( UP ), "GPIO8", "1" } );
        String printed = out.toString();
        assertEquals( 3, printed.split( "AT\\+CREG\\?" ).length - 1 );
        assertTrue( printed.indexOf( sms( UP ) ) > printed.indexOf( "+CREG: 0,1" ) );
        assertEquals( UP, sent[0] );
        String logged = log()[2];
        assertTrue( logged, logged.endsWith( " : " + NUMBER ) );
    }

    @Test
    public void failedAnswersAreAskedAgainAndARoamingModemIsRegistered() throws Exception {
        set( "CREG", "5" );
        new Scenario( new String[] { sms( UP ), "GPIO8", "1" } ) {
            int Failures = 2;    // AT+GSN and the first AT+CREG? answer nothing, as on failure

            protected String SendATCommand( String Cmd ) {
                return Failures-- > 0 ? "" : super.SendATCommand( Cmd );
            }
        }.startApp();
        assertEquals( UP, sent()[0] );
        assertTrue( log()[1].endsWith( " : IMEI: " ) );
    }

    @Test
    public void eachAlarmSendsItsMessageAndSystemOkOnceAllInputsAreLow() throws Exception {
        // A "" step fires right after the one before it, so GPIO6 and then GPIO7 go high, or low,
        // in the same wait.
        String[] sent = run( new String[] { sms( UP ), "GPIO6", "1", sms( ATTENTION ), "GPIO6", "0",
            sms( OK ), "GPIO7", "1", sms( ATTENTION ), "GPIO7", "0",
            sms( OK ), "GPIO6", "1", "", "GPIO7", "1", sms( UNKNOWN ), "GPIO6", "0", "", "GPIO7", "0",
            sms( OK ), "GPIO8", "1" } );
        assertArrayEquals( new String[] { UP, ATTENTION, OK, ATTENTION, OK, UNKNOWN, OK, UNKNOWN, DOWN }, sent );
    }

    @Test
    public void theUnitDisablesTheModemWithForceCloseDown() throws Exception {
        String[] sent = run( new String[] { sms( UP ), "GPIO7", "1", "", "GPIO8", "1" } );
        assertArrayEquals( new String[] { UP, "MESSAGE FROM SMOKE VENT - FORCE CLOSE DOWN!", DOWN }, sent );
        String[] log = log();
        assertTrue( log[log.length - 2], log[log.length - 2].endsWith( " : User disable modem!" ) );
    }

    @Test
    public void theEleventhShortCycleInARowStopsMonitoring() throws Exception {
        // 69 entries: the powered-up step, then 11 cycles of two steps each, one pulling GPIO6 low
        // and one pulling it high.
        String[] steps = new String[3 + 11 * 6];
        System.arraycopy( new String[] { sms( UP ), "GPIO6", "1" }, 0, steps, 0, 3 );
        for ( int i = 3; i < steps.length; i += 6 )
            System.arraycopy( new String[] { sms( ATTENTION ), "GPIO6", "0", sms( OK ), "GPIO6", "1" }, 0, steps, i, 6 );
        String[] sent = run( steps );
        // 25 SMS: powered up, 11 pairs of attention and OK, then the warning and powered down.
        assertEquals( 1 + 11 * 2 + 2, sent.length );
        assertEquals( OK, sent[sent.length - 3] );
        assertEquals( "Too many SMS within a short period of time. Reconnect power to modem!", sent[sent.length - 2] );
        assertEquals( DOWN, sent[sent.length - 1] );
        String[] log = log();
        assertTrue( log[log.length - 2], log[log.length - 2].endsWith( " : Too many SMS - Shot down system!" ) );
    }

    @Test
    public void eventLogIsAppendedAndBegunAfreshOnceOver1MiB() throws Exception {
        FileOutputStream full = new FileOutputStream( new File( drive, "EventLog.txt" ) );
        // Exactly 1 MiB of zero bytes with no line break, so "kept" is appended to the same first
        // line.
        full.write( new byte[1024 * 1024] );
        full.close();
        // startApp is never called, so no steps are needed and writeTextFile is called directly.
        GSM gsm = new Scenario( new String[0] );
        gsm.writeTextFile( "kept" );
        assertTrue( log()[0].endsWith( "kept" ) );
        gsm.writeTextFile( "first" );
        gsm.writeTextFile( "second" );
        String[] log = log();
        assertEquals( 2, log.length );
        // After the file passed 1 MiB, "first" begins a fresh log; the pattern checks the
        // timestamp layout, such as "Mon Jan 01 12:00:00 UTC 2024".
        assertTrue( log[0], log[0].matches( "\\w{3} \\w{3} \\d\\d \\d\\d:\\d\\d:\\d\\d \\S+ \\d{4} : first" ) );
        assertTrue( log[1], log[1].endsWith( " : second" ) );
    }
}
