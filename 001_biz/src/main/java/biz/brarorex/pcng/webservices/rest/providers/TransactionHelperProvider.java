/*
 * Passes AbstractBeanBinder the TransactionHelper type and the bean name "transactionHelper",
 * fixed at construction.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import com.papercut.server.lang.service.TransactionHelper;

public class TransactionHelperProvider extends AbstractBeanBinder<TransactionHelper> {

    public TransactionHelperProvider() {
        super(TransactionHelper.class, "transactionHelper");
    }
}
