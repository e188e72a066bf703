/*
 * Unchecked base exception for print deploy failures, with or without a wrapped cause.
 */
package biz.brarorex.pcng.service.printdeploy;

public class PrintDeployException extends RuntimeException {
    private static final long serialVersionUID = -7426400982896369560L;

    public PrintDeployException(String message, Throwable cause) {
        super(message, cause);
    }

    public PrintDeployException(String message) {
        super(message);
    }


}
