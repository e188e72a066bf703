/*
 * Pairs a BasicPrinter with an integer queue count in final fields, which the two getters return
 * unchanged. toString lists both fields by reflection, using the shared ObjectUtils style.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.ObjectUtils;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class PotentialParentPrinter {

    final BasicPrinter parentPrinter;

    final int queueCount;

    public PotentialParentPrinter(BasicPrinter parentPrinter, int queueCount) {
        this.parentPrinter = parentPrinter;
        this.queueCount = queueCount;
    }

    public BasicPrinter get() {
        return parentPrinter;
    }

    public int getQueueCount() {
        return queueCount;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
    }


}
