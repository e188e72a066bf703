/*
 * Print deploy exception that Spring MVC turns into an HTTP 401 response through @ResponseStatus
 * when it leaves a request handler.
 */
package biz.brarorex.pcng.service.printdeploy;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.UNAUTHORIZED)
public class PrintDeployUnauthorizedException extends PrintDeployException {
    private static final long serialVersionUID = 1319133625580360918L;

    public PrintDeployUnauthorizedException(String message) {
        super(message);
    }
}
