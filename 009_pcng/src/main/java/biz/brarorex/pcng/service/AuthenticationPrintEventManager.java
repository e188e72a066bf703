/*
 * Declares the operations for holding print events while their jobs wait for a user to
 * authenticate. Events are keyed by job GUID and by client identity. AuthPrintEvent is the stored
 * record for one held event. It adds a mutable authenticated user name and a cancelled flag to the
 * print event kept by its base holder class, so a held job can be marked as authenticated or
 * cancelled before it is released or dropped.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventResponse;
import biz.brarorex.pcng.service.impl.StoredPrintEventHolder;
import biz.brarorex.pcng.util.ObjectUtils;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;

import java.util.Date;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manage the authentication print event functions for the system. This involves
 * handling the print event when we are waiting for authentication.
 *
 */
@DefaultAnnotation(Nonnull.class)
public interface AuthenticationPrintEventManager
{

    public static class AuthPrintEvent extends StoredPrintEventHolder.BaseStoredPrintEvent
    {
        /**
         * Null until a user authenticates for this held job, and getAuthenticatedUser returns it
         * as is, so callers must handle null.
         */
        @Nullable private String _authenticatedUser;
        /**
         * Starts false for a newly held event, and only setCancelled changes it.
         */
        private boolean _cancelled = false;

        public AuthPrintEvent(PrintEvent printEvent)
        {
            super(printEvent);
        }

        @CheckForNull
        public String getAuthenticatedUser()
        {
            return _authenticatedUser;
        }

        public void setAuthenticatedUser(String authenticatedUser)
        {
            _authenticatedUser = authenticatedUser;
        }

        public boolean isCancelled()
        {
            return _cancelled;
        }

        public void setCancelled(boolean cancelled)
        {
            _cancelled = cancelled;
        }

        @Override
        public String toString()
        {
            // Creation and last access times are wrapped in Date so they print as readable
            // timestamps rather than raw millisecond counts.
            return ObjectUtils.createToStringBuilder(this)
                .append("auth-user", _authenticatedUser)
                .append("cancelled", _cancelled)
                .append("created", new Date(getCreationTime()))
                .append("last-accessed", new Date(getLastAccessTime()))
                .append("event", getPrintEvent())
                .toString();
        }

    };

    PrintEventResponse processPrintEvent(PrintWorkflowState workflowState, PrintEvent printEvent);

    void removePrintEvent(String printJobGUID);

    void cancelAllPendingPrintEventsPendingAuthenticationFromClient(ClientIdentity clientIdentity);

    PrintEventResponse checkForShortCircuitForHeldJob(PrintEvent printEvent);

    List<AuthPrintEvent> getEventsForClient(ClientIdentity clientIdentity);

}
