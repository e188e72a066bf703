package biz.brarorex.pcng.domain.spooledjob;

/**
 * The constant names are written to status files and parsed back with valueOf. When no status is
 * recorded, valueOf falls back to DOES_NOT_EXIST.
 */
public enum SpooledJobStatus {

    /** Spooling from communication channel (still incoming) */
    SPOOLING,

    /** Spooled from communication channel (i.e. complete), but holding to wait for ticket document to be provided by the client */
    SPOOLED_HELD,

    /** Waiting for rendering */
    SPOOLED,

    RENDERABLE,

    /** Rendering */
    RENDERING,

    /** Rendered */
    RENDERED,

    /** Rendered, and not sent yet the ticket to the client */
    HELD,

    /** Printed to device (used with print device providers only) */
    PRINTED,

    /** Canceled by the user from the client */
    CANCELED,

    /** Errored out */
    ERRORED,

    /** Information could not be found */
    DOES_NOT_EXIST

}
