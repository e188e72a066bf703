// Stand-in for the built-in My Student Account credit source provider, the client of an outside
// student-account billing service whose interface is not part of this tree. It reaches no
// service: it reports no available credit and refuses every withdrawal, so no credit is ever
// added through it.

package biz.brarorex.pcng.ext.paymentgateway;

import java.util.Properties;

import javax.annotation.CheckForNull;

/** The external credit source selected by {@code external-credit-source.source=MY_STUDENT_ACCOUNT}. */
public class MyStudentAccountProvider implements ExternalCreditSourceProvider {

  private static final String SOURCE_NAME = "My Student Account";

  @Override
  public void setConfig(Properties config) {
  }

  @Override
  public String getSourceName() {
    return SOURCE_NAME;
  }

  @Override
  @CheckForNull
  public Double availableCredit(String username, String fullName, String cardNumber) {
    return null;
  }

  @Override
  public RequestResponse withdrawCredit(String username, String fullName, String cardNumber, double amount, String comment) {
    return new RequestResponse(false, SOURCE_NAME + " is not available.");
  }
}
