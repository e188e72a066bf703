/*
 * Hands AbstractBeanBinder the JobEventManager type with the bean name "jobEventManager", fixed at
 * construction.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.service.JobEventManager;

public class JobEventManagerProvider extends AbstractBeanBinder<JobEventManager> {

    public JobEventManagerProvider() {
        super(JobEventManager.class, "jobEventManager");
    }
}
