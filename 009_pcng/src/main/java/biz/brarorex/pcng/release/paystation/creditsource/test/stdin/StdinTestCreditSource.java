/*
 * Feeds credit into a paystation session from typed console input. startup builds the reader,
 * whose input thread starts at once; beginSession shows a prompt to the user and marks the session
 * active, and each line then read from standard input is parsed as a number and passed to
 * Callbacks.credit. A blank line ends an active session through the callbacks and stops reading.
 * The active flag is shared between the caller's thread and the input thread and is guarded by the
 * reader object's monitor. startup must run before beginSession or endSession, which use the
 * fields it sets.
 */
package biz.brarorex.pcng.release.paystation.creditsource.test.stdin;

import biz.brarorex.pcng.release.paystation.creditsource.CreditSource;
import biz.brarorex.pcng.util.concurrent.Threads;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * A simple console-based {@link CreditSource} test driver. While a session is
 * active, each amount read from standard input is credited; entering an empty
 * line ends the session.
 * </p>
 */
public class StdinTestCreditSource implements CreditSource {

    private static final String VENDOR_ID = "papercut-stdin-test";
    private static final String VENDOR_KEY = "YOUR_VENDOR_KEY";

    private static final Logger logger = LoggerFactory.getLogger(StdinTestCreditSource.class);

    private StdinSourceThread _thread;
    private Callbacks _callbacks;

    @Override
    public String getVendorId() {
        return VENDOR_ID;
    }

    @Override
    public String getVendorKey() {
        return VENDOR_KEY;
    }

    @Override
    public Map<String, String> startup(Callbacks callbacks, Map<String, String> configuration) {
        // Constructing the reader starts its input thread here, so console lines are consumed from
        // startup on, even before any session begins.
        _thread = new StdinSourceThread(callbacks);
        _callbacks = callbacks;
        // Returns null rather than a configuration map.
        return null;
    }

    @Override
    public void shutdown() {
        _thread = null;
    }

    @Override
    public void beginSession(Map<String, String> details) {
        _callbacks.displayUserMessage("Enter the amount of credit via StdIn :)",
                CreditSource.Callbacks.MessageType.Information);
        _thread.beginSession();
    }

    @Override
    public CreditSource.DebitResponse debit(double amount) {
        // Debits are not supported here; null is returned.
        return null;
    }
    
    @Override
    public boolean canGiveChange() {
        return false;
    }
    
    @Override
    public boolean endSession() {
        _thread.endSession();
        return true;
    }
    
    /**
     * Every read or write of the session flag and every callback goes through synchronized methods
     * on this object.
     */
    public static class StdinSourceThread {

        private final Callbacks _callbacks;
        /**
         * True between beginSession and endSession; read by the input thread.
         */
        private boolean _sessionActive;

        public StdinSourceThread(Callbacks callbacks) {
            _callbacks = callbacks;
            // _callbacks is assigned before readInput is handed to Threads.start.
            Threads.start("StdInSourceThread", this::readInput);
        }

        public synchronized void beginSession() {
            System.err.println("Starting session.");
            _sessionActive = true;
        }

        public synchronized void endSession() {
            System.err.println("Ending transaction.");
            _sessionActive = false;
        }

        private synchronized void signalEndSession() {
            _callbacks.endSession();
        }
        
        private synchronized void signalCredit(double amount) {
            _callbacks.credit(amount, null);
        }
        
        private synchronized boolean isSessionActive() {
            return _sessionActive;
        }
        
        private synchronized void signalErrorAndEnd(String errorMsg) {
            _callbacks.displayUserDialog(null, errorMsg, CreditSource.Callbacks.MessageType.Error);
            // Shows the error and then ends the session through the callbacks, whether or not one
            // is active.
            _callbacks.endSession();
        }

        private void readInput()
        {
            BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
            while(true) {
                try {
                    System.err.print("Enter the amount. Enter nothing to finish: ");
                    String line = br.readLine();
                    
                    // Anything typed while no session is active is discarded and never credited
                    // later. The end of stream (null) goes on to the check below, which stops
                    // reading.
                    if (line != null && !isSessionActive()) {
                        System.err.println("No session active ignore input: " + line);
                        continue;
                    }
                            
                    // Blank covers empty and whitespace-only lines and the null returned at end of
                    // stream. Reading stops in each of these cases.
                    if (StringUtils.isBlank(line)) {
                        if (isSessionActive()) {
                            signalEndSession();
                        }
                        break;
                    }

                    try {
                        // For example "2.50" credits 2.5; parseDouble also ignores leading and
                        // trailing whitespace, so " 3 " credits 3.0.
                        double amount = Double.parseDouble(line);
                        signalCredit(amount);
                    } catch (NumberFormatException nfe) {
                        // Unparsable text is reported on standard output, unlike the prompts on
                        // standard error, and the session stays open.
                        System.out.println("Invalid amount: " + line);
                    }
                } catch (Exception e) {
                    signalErrorAndEnd("Error reading input.  " + e.getMessage());
                    logger.error("Error reading input.", e);
                }
            }
        }

    }

}
