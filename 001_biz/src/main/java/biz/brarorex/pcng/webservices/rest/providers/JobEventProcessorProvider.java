/*
 * Passes AbstractBeanBinder the JobEventProcessor type, taken from the REST resources package,
 * with the bean name "jobEventProcessor".
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.webservices.rest.resources.primary.JobEventProcessor;

public class JobEventProcessorProvider extends AbstractBeanBinder<JobEventProcessor> {

    public JobEventProcessorProvider() {
        super(JobEventProcessor.class, "jobEventProcessor");
    }
}
