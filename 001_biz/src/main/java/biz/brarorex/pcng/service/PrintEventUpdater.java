/*
 * Recomputes the cost of a held print job when its settings change at release, and can report how
 * much a duplex or grayscale change saves. Each calculation reads the held event, merges the
 * setting updates already stored on it with the new ones, and applies them to a serialized deep
 * copy of the original print event. That copy is costed by the transaction manager together with a
 * fresh PrintWorkflowState, which the shared-account step may also receive. update writes the new
 * settings and cost back through the release station manager, while calculateCostChange only
 * returns cost and savings.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventCost;
import biz.brarorex.pcng.domain.release.HeldPrintEvent;
import biz.brarorex.pcng.service.impl.PrintEventCostCalculator;

import com.papercut.server.lang.ext.device.release.AccountInfo;
import com.papercut.server.lang.ext.device.release.CostChange;
import com.papercut.server.lang.ext.device.release.PrintSettingType;
import com.papercut.server.lang.ext.device.release.PrintSettingUpdates;
import com.papercut.server.lang.ext.device.release.SharedAccountInfo;
import com.papercut.server.lang.service.PrintJobMissingServiceException;
import com.papercut.server.lang.service.PrintJobUpdateFailedServiceException;
import com.papercut.server.lang.service.ServiceException;

import java.util.Optional;

import org.apache.commons.lang.SerializationException;
import org.apache.commons.lang.SerializationUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring's transactional proxy wraps public calls, so update reads the held event and stores its
 * new cost within one transaction.
 */
@Service
@Transactional
public class PrintEventUpdater {

    private final AccountManager accountManager;
    private final ReleaseStationManager releaseStationManager;
    private final PrintEventTransactionManager printEventTransactionManager;
    private final CreditUtilities creditUtilities;
    private final PrintEventSharedAccountUpdater printEventSharedAccountUpdater;
    private final ConfigManager configManager;

    @Autowired
    PrintEventUpdater(
            AccountManager accountManager,
            ReleaseStationManager releaseStationManager,
            PrintEventTransactionManager printEventTransactionManager,
            CreditUtilities creditUtilities,
            PrintEventSharedAccountUpdater printEventSharedAccountUpdater,
            ConfigManager configManager) {
        this.accountManager = accountManager;
        this.configManager = configManager;
        this.releaseStationManager = releaseStationManager;
        this.printEventTransactionManager = printEventTransactionManager;
        this.creditUtilities = creditUtilities;
        this.printEventSharedAccountUpdater = printEventSharedAccountUpdater;
    }

    /**
     * Throws PrintJobMissingServiceException before anything is written when no held event has
     * this id.
     */
    public void update(String eventId, PrintSettingUpdates settings) {
        PrintEventCost cost = calculateCost(getHeldPrintEvent(eventId), settings);
        releaseStationManager.updateHeldPrintEvent(eventId, settings, cost);
    }

    public CostChange calculateCostChange(String eventId, PrintSettingUpdates updatesToApply) {
        HeldPrintEvent heldPrintEvent = getHeldPrintEvent(eventId);
        // Costs the held event with both its stored updates and the new ones applied.
        double cost = calculateCost(heldPrintEvent, updatesToApply).getCost();
        double savings = calculateSavingsIfRequired(heldPrintEvent, updatesToApply, cost);
        return new CostChange(cost, savings);
    }

    /**
     * The given event is never changed; only the copy is. Settings absent from the updates leave
     * the copy as it was, and GRAYSCALE or DUPLEX set to false also leave it unchanged.
     */
    PrintEvent createPrintEventWithSettings(PrintEvent event, PrintWorkflowState printWorkflowState, PrintSettingUpdates settings) {
        PrintEvent newEvent = duplicateEvent(event);
        Optional<String> paperSizeOptional = settings.get(PrintSettingType.PAPER_SIZE);
        if (paperSizeOptional.isPresent()) {
            newEvent.setPaperSizeName(paperSizeOptional.get());
            // The tolerance falls back to 4 when the configuration key is unset, and it is set
            // before normalizePaperSizeInformation is called.
            Double hpglToleranceValue = configManager.getDoubleWithDefault("print.paper-size-tolerance-percent.hpgl", 4D);
            newEvent.setHpglTolerance(hpglToleranceValue);
            newEvent.normalizePaperSizeInformation();
        }
        Optional<Boolean> grayscaleOptional = settings.get(PrintSettingType.GRAYSCALE);
        if (grayscaleOptional.isPresent() && grayscaleOptional.get()) {
            newEvent.convertToGrayscale(false);
        }
        Optional<Boolean> duplexOptional = settings.get(PrintSettingType.DUPLEX);
        if (duplexOptional.isPresent() && duplexOptional.get()) {
            newEvent.convertToDuplex();
        }
        settings.get(PrintSettingType.COPIES).ifPresent(newEvent::convertToNumberOfCopies);
        Optional<AccountInfo> accountInfoOptional = settings.get(PrintSettingType.ACCOUNT_INFO);
        if (accountInfoOptional.isPresent()) {
            AccountInfo accountInfo = accountInfoOptional.get();
            if (accountInfo.isPersonal()) {
                newEvent.chargeToPersonal();
            } else if (accountInfo.isShared()) {
                Optional<SharedAccountInfo> sharedAccountInfoOptional = accountInfo.sharedAccount();
                // A shared-account choice without its account details is rejected here instead of
                // being charged to no account.
                if (sharedAccountInfoOptional.isEmpty()) {
                    throw new ServiceException("Shared account info not present");
                }
                long accountId = sharedAccountInfoOptional.get().getAccountId();
                // Receives the same PrintWorkflowState that calculateCost later passes to the
                // transaction manager.
                printEventSharedAccountUpdater.update(newEvent, printWorkflowState, accountId, true);
            }
        }
        return newEvent;
    }

    private PrintEvent duplicateEvent(PrintEvent event) {
        try {
            // SerializationUtils.clone makes a deep copy, so the conversions below cannot reach
            // the held event's own objects; postRestoreObject is then called on the copy with the
            // account manager.
            PrintEvent duplicate = (PrintEvent) SerializationUtils.clone(event);
            duplicate.postRestoreObject(accountManager);
            return duplicate;
        } catch (SerializationException e) {
            // A serialization failure is reported as a failed update for this event's job id.
            throw new PrintJobUpdateFailedServiceException(event.getJobID());
        }
    }

    private PrintEventCost calculateCost(HeldPrintEvent heldPrintEvent, PrintSettingUpdates updatesToApply) {
        // Earlier updates on the held event are merged with the new ones, so a later change, such
        // as copies after an earlier duplex switch, is costed with both. With nothing stored, the
        // new updates alone are copied into a fresh set.
        PrintSettingUpdates printSettingUpdates = heldPrintEvent.getPrintSettingUpdates()
                .map(existingUpdates -> existingUpdates.merge(updatesToApply))
                .orElseGet(() -> PrintSettingUpdates.builder().set(updatesToApply).build());
        // A fresh state per calculation keeps the new-cost and baseline calculations of
        // calculateCostChange from sharing workflow state.
        PrintWorkflowState printWorkflowState = new PrintWorkflowState();
        PrintEvent printEventWithSettings = createPrintEventWithSettings(heldPrintEvent.getPrintEvent(), printWorkflowState, printSettingUpdates);
        return printEventTransactionManager.calculateCost(printWorkflowState, new PrintEventCostCalculator(), printEventWithSettings);
    }

    private HeldPrintEvent getHeldPrintEvent(String eventId) {
        HeldPrintEvent heldPrintEvent = releaseStationManager.getHeldPrintEvent(eventId, true);
        if (heldPrintEvent == null) {
            throw new PrintJobMissingServiceException(eventId);
        }
        return heldPrintEvent;
    }

    private double calculateSavingsIfRequired(HeldPrintEvent heldPrintEvent, PrintSettingUpdates updatesToApply, double cost) {
        // Skips the second cost calculation and returns 0 when no duplex or grayscale difference
        // exists.
        if (isSavingsCalculationRequired(heldPrintEvent, updatesToApply)) {
            return calculateSavings(heldPrintEvent, updatesToApply, cost);
        }
        return 0D;
    }

    private double calculateSavings(HeldPrintEvent heldPrintEvent, PrintSettingUpdates updatesToApply, double cost) {
        PrintEvent originalPrintEvent = heldPrintEvent.getPrintEvent();
        // The baseline request sets DUPLEX and GRAYSCALE to the original event's values on top of
        // the requested updates, then is costed like any other request.
        PrintSettingUpdates updates = PrintSettingUpdates.builder()
                .set(updatesToApply)
                .set(PrintSettingType.DUPLEX, originalPrintEvent.isDuplex())
                .set(PrintSettingType.GRAYSCALE, originalPrintEvent.isGrayScale())
                .build();
        double originalCost = calculateCost(heldPrintEvent, updates).getCost();
        double savings = creditUtilities.subtractCosts(originalCost, cost);
        // A negative result from subtractCosts becomes 0, so a change that costs more reports no
        // savings rather than negative savings.
        return Math.max(savings, 0D);
    }

    private boolean isSavingsCalculationRequired(HeldPrintEvent heldPrintEvent, PrintSettingUpdates updatesToApply) {
        PrintEvent originalPrintEvent = heldPrintEvent.getPrintEvent();
        boolean isDuplex = heldPrintEvent.isDuplex();
        boolean isGrayscale = heldPrintEvent.isGrayScale();
        // True when stored updates already changed duplex or grayscale from the original, or a new
        // update asks for a different value. For example, with held and original both simplex,
        // DUPLEX=true triggers savings, while DUPLEX=false does not.
        return isDuplex != originalPrintEvent.isDuplex()
                || isGrayscale != originalPrintEvent.isGrayScale()
                || updatesToApply.get(PrintSettingType.DUPLEX).map(duplex -> duplex != isDuplex).orElse(false)
                || updatesToApply.get(PrintSettingType.GRAYSCALE).map(grayscale -> grayscale != isGrayscale).orElse(false);
    }
}
