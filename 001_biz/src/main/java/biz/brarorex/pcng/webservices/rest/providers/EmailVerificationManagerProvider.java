/*
 * Passes AbstractBeanBinder the EmailVerificationManager type and the bean name
 * "emailVerificationManager", both fixed at construction time.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.service.EmailVerificationManager;

public class EmailVerificationManagerProvider extends AbstractBeanBinder<EmailVerificationManager> {

    public EmailVerificationManagerProvider() {
        super(EmailVerificationManager.class, "emailVerificationManager");
    }
}
