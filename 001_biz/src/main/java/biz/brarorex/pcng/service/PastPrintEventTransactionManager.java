/*
 * Declares three steps that handle a PastPrintEvent with a shared PrintWorkflowState; the first
 * may yield the PrintEvent the other two take.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.ServerStateEnum;
import biz.brarorex.pcng.domain.event.PrintEvent;

import com.papercut.server.lang.PastPrintEvent;

import javax.annotation.Nullable;

public interface PastPrintEventTransactionManager {

    /**
     * A null result is allowed here, so check it before passing it on.
     */
    @Nullable
    PrintEvent transaction1InitialOperations(PrintWorkflowState state, PastPrintEvent pastEvent);

    void transaction2SyncAccount(PrintWorkflowState state, PrintEvent printEvent);

    void transaction3SaveAndComplete(PrintWorkflowState state, PrintEvent printEvent, ServerStateEnum serverStateEnum);

}
