package biz.brarorex.pcng.service.offline;

import biz.brarorex.pcng.util.Messages;

import com.papercut.server.lang.service.ServiceException;

import java.util.Locale;

/**
 * Exception intended for situations when calls are made that can't be performed when the site
 * server is offline.
 */
public class OfflineServiceException extends ServiceException
{

    private static final long serialVersionUID = -2388490452011693286L;

    /**
     * True only when the message came from a key and locale.
     */
    private boolean isLocalized;

    /**
     * No message and no cause; isLocalized stays false.
     */
    public OfflineServiceException()
    {

    }


    public OfflineServiceException(final String message)
    {
        super(message);
    }

    public OfflineServiceException(final String message, final Throwable cause)
    {
        super(message, cause);
    }

    public OfflineServiceException(final Throwable cause)
    {
        super(cause);
    }

    public OfflineServiceException(final String messageKey, final Locale locale)
    {
        // Uses the localized message for the given key.
        this(Messages.getString(OfflineServiceException.class, locale, messageKey));
        // Set after the delegating constructor, which must run first, because the message is
        // already resolved by then.
        isLocalized = true;
    }

    public boolean isLocalized()
    {
        return this.isLocalized;
    }
}
