/*
 * Copies a page of held print jobs into SimpleHeldPrintJob snapshots inside an immutable list. It
 * pairs them with an overall job count and an optional error message. The list and the count are
 * fixed at construction, while the error message can be set later.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.model;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.papercut.server.lang.ext.device.HeldPrintJob;

import java.util.Collection;

import javax.annotation.Nullable;

/**
 * An immutable view of a collection of {@link SimpleHeldPrintJob}s.
 */
public class HeldPrintJobsPagedModel {

        private final ImmutableCollection<SimpleHeldPrintJob> heldJobs;
        /**
         * The count is stored as given and need not equal the size of heldJobs, so it can describe
         * more jobs than this page holds.
         */
        private final int totalJobs;
        /**
         * This field is mutable, unlike the others. It starts as null and stays null until
         * setErrorMsg is called.
         */
        private String errorMsg;

        public HeldPrintJobsPagedModel(Collection<HeldPrintJob> heldJobs, int totalJobs) {
                // Each job's fields are copied once here, so later changes to the source jobs do
                // not show. A null collection fails at once when stream() is called.
                this.heldJobs = heldJobs.stream().map(SimpleHeldPrintJob::new)
                                .collect(ImmutableList.toImmutableList());
                this.totalJobs = totalJobs;
        }

        public ImmutableCollection<SimpleHeldPrintJob> getHeldJobs() {
                return heldJobs;
        }

        public int getTotalJobs() {
                return totalJobs;
        }

        public String getErrorMsg() {
                return errorMsg;
        }

        public void setErrorMsg(@Nullable String errorMsg) {
                this.errorMsg = errorMsg;
        }
}
