/*
 * Prints each received message as its own line on standard output.
 */
package biz.brarorex.pcng.util;

public class SystemOutMessageReceiver implements MessageReceiver {
    public void setMessage(String message) {
        System.out.println(message);
    }
}
