package biz.brarorex.pcng.webservices.rest.resources;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultResourceExceptionMapper implements ExceptionMapper<Throwable> {

    private static final Logger logger = LoggerFactory.getLogger(DefaultResourceExceptionMapper.class);

    @Override
    public Response toResponse(Throwable throwable) {

        // Exceptions that already carry a response are returned unchanged and are not logged.
        if(throwable instanceof  WebApplicationException){
             WebApplicationException wae = (WebApplicationException) throwable;
             return wae.getResponse();
        }

        // Everything that reaches here is logged with its stack trace before being mapped to a
        // bare status.
        logger.error("Unhandled exception while executing API:", throwable);

        // WebApplicationException and its subclasses are mapped to the response carried by the exception,
        // RuntimeException is mapped to INTERNAL_SERVER_ERROR and all other Throwables to BAD_REQUEST.
        if(throwable instanceof RuntimeException){
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

        return Response.status(Response.Status.BAD_REQUEST).build();
    }
}
