/*
 * Tracks how one scan action delivers a job's resources: an insertion-ordered map from resource
 * name to status, plus a delivery-attempt count and a redeliver flag. The per-resource methods set
 * single entries, while cancel and inProgress sweep all of them. The completion checks count
 * matching statuses and compare that count with the map size. The map is wrapped with
 * Collections.synchronizedMap, and callers get an immutable snapshot of it.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.delivery.ScanActionHandler;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.papercut.server.lang.scan.ScanStatusEnum;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class ScanJobTask extends AuditableBase {
    
    private static final long serialVersionUID = 1L;

    private final long scanActionId;
    /**
     * Only the job's id is copied at construction, so a later setJobId on the job does not show up
     * here.
     */
    private final String scanJobId;

    private final long taskId;

    /**
     * Not final because replaceWithSingleResource swaps in a new map instead of clearing this one.
     */
    private Map<String, ScanStatusEnum> resourcesStatus;

    private final Class<? extends ScanActionHandler> actionHandlerClass;

    /**
     * Both taskRedeliver and taskCompleted increment this.
     */
    private int deliveryAttempts;

    private boolean redeliver;

    public ScanJobTask(
            final ScanJob scanJob,
            final long taskId,
            final long actionId,
            final Class<? extends ScanActionHandler> actionHandlerClass
    ) {
        this.scanJobId = scanJob.getJobId();
        this.taskId = taskId;
        this.scanActionId = actionId;
        this.actionHandlerClass = actionHandlerClass;
        this.resourcesStatus = Collections.synchronizedMap(new LinkedHashMap<>());
        this.deliveryAttempts = 0;
        this.redeliver = false;
    }

    public long getTaskId() {
        return taskId;
    }

    public String getScanJobId() {
        return scanJobId;
    }

    public long getScanActionId() {
        return scanActionId;
    }

    public Class<? extends ScanActionHandler> getActionHandlerClass() {
        return actionHandlerClass;
    }

    public int getDeliveryAttempts() {
        return deliveryAttempts;
    }

    public boolean isRedeliver() {
        return redeliver;
    }

    public Map<String, ScanStatusEnum> getResourcesStatus() {
        return ImmutableMap.copyOf(resourcesStatus);
    }

    public void addNewResource(final String scanFileResource) {
        this.resourcesStatus.put(scanFileResource, ScanStatusEnum.NEW);
    }

    /**
     * Any earlier entries and their statuses are dropped.
     */
    public void replaceWithSingleResource(final String scanFileResource) {
        final Map<String, ScanStatusEnum> newResourceStatus = new LinkedHashMap<>();
        newResourceStatus.put(scanFileResource, ScanStatusEnum.NEW);
        this.resourcesStatus = Collections.synchronizedMap(newResourceStatus);
    }

    public void replaceWithSplitResources(final String scanFileResource, final Set<String> splitResources) {
        // The old status is read before removal, and the split names are appended at the end of
        // the order: {a:NEW, b:COMPLETED} split of a into a1, a2 gives {b:COMPLETED, a1:NEW,
        // a2:NEW}.
        final ScanStatusEnum status = this.getResourcesStatus().get(scanFileResource);
        this.resourcesStatus.remove(scanFileResource);

        final Map<String, ScanStatusEnum> newResourceStatus = new LinkedHashMap<>();
        splitResources.forEach(resource -> newResourceStatus.put(resource, status));

        this.resourcesStatus.putAll(newResourceStatus);
    }

    public void actionInProgressOn(final String scanFileResource) {
        this.resourcesStatus.put(scanFileResource, ScanStatusEnum.IN_PROGRESS);
    }

    public void taskDeliveredOn(final String scanFileResource) {
        this.resourcesStatus.put(scanFileResource, ScanStatusEnum.COMPLETED);
    }

    public void taskFailedOn(final String scanFileResoure) {
        this.resourcesStatus.put(scanFileResoure, ScanStatusEnum.FAILED);
    }

    public void taskRedeliver(final boolean redeliver) {
        // An attempt is counted whether the flag is true or false.
        this.redeliver = redeliver;
        this.deliveryAttempts++;
    }

    public void taskCompleted() {
        this.deliveryAttempts++;
    }

    /*
     * Cancel action on resource for task. If action on resource has already completed or failed then its
     * state is left unchanged.
     */
    public void actionCancelledOn(final String scanFileResource) {
        final ScanStatusEnum scanStatusEnum = this.resourcesStatus.get(scanFileResource);
        // An unknown resource is ignored, so no CANCELLED entry is created for it.
        if (scanStatusEnum == null) {
            return;
        }
        if (!ScanStatusEnum.COMPLETED.equals(scanStatusEnum) && !ScanStatusEnum.FAILED.equals(scanStatusEnum)) {
            this.resourcesStatus.put(scanFileResource, ScanStatusEnum.CANCELLED);
        }
    }

    public void cancel() {
        // Putting a value for an existing key does not change the structure of the linked map, so
        // updating entries while iterating its key set does not break the iteration.
        for (final String scanFileResource : this.resourcesStatus.keySet()) {
            actionCancelledOn(scanFileResource);
        }
    }

    public void inProgress() {
        for (final String scanFileResource : this.resourcesStatus.keySet()) {
            actionInProgressOn(scanFileResource);
        }
    }

    public boolean isSuccessfullyCompleted() {
        // The snapshot's filtered count is compared with the live map's size; an empty map gives 0
        // == 0, which is true.
        return (Maps.filterValues(getResourcesStatus(), SUCCESSFUL_DELIVERY::test).size() ==
            this.resourcesStatus.size());
    }

    public boolean isCompleted() {
        // Any status other than NEW or IN_PROGRESS counts, so FAILED and CANCELLED resources also
        // make this true.
        return (Maps.filterValues(getResourcesStatus(), COMPLETED::test).size() == this.resourcesStatus.size());
    }

    public Set<String> getFailedResources() {
        // Returns a live filtered view of the map rather than a copy, so later status changes show
        // up in it.
        return Maps.filterValues(this.resourcesStatus, FAILED_DELIVERY::test).keySet();
    }

    public Set<String> getCompletedResources() {
        return Maps.filterValues(this.resourcesStatus, SUCCESSFUL_DELIVERY::test).keySet();
    }

    @Override
    public Date getCreatedDate() {
        return super.getCreatedDate();
    }

    @Override
    public String getCreatedBy() {
        return super.getCreatedBy();
    }

    private static final Predicate<ScanStatusEnum> SUCCESSFUL_DELIVERY = ScanStatusEnum.COMPLETED::equals;
    private static final Predicate<ScanStatusEnum> FAILED_DELIVERY = ScanStatusEnum.FAILED::equals;
    /**
     * Treats every status other than NEW or IN_PROGRESS as finished.
     */
    private static final Predicate<ScanStatusEnum> COMPLETED = status ->
        !ScanStatusEnum.NEW.equals(status) && !ScanStatusEnum.IN_PROGRESS.equals(status);

    @Override
    public String toString() {
        // When there are no resources, the resource map is left out of the output.
        if (this.getResourcesStatus().isEmpty()) {
            return basicToString();
        }

        return createToStringBuilder()
            .append(basicToString())
            .append("resourcesStatus", resourcesStatus)
            .toString();
    }

    private String basicToString() {
        return createToStringBuilder()
            .append("taskId", this.getTaskId())
            .append("scanJobId", this.getScanJobId())
            .append("scanActionId", this.getScanActionId())
            .toString();
    }
}
