/*
 * Tapestry form validator for money fields. It parses input through the page's CreditUtilities
 * using the page locale, and it formats values as a balance, cost or cost setting, depending on
 * the credit type set with setCreditType.
 */
package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.web.pages.BasePaperCutPage;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.form.IFormComponent;
import org.apache.tapestry.valid.ValidatorException;

public class CreditValidator extends DoubleValidator
{
  private static final String BALANCE_TYPE = "balance";

  private static final String COST_TYPE = "cost";

  private static final String COST_SETTING_TYPE = "cost-setting";

  /**
   * Until setCreditType is called, formatting falls through to cost-setting, but getCreditType
   * returns this empty string.
   */
  private String _creditType = "";

  /**
   * Sets the type of the value being accepted. Allowed values are: balance, cost or cost-setting. The default
   * value is cost-setting.
   * 
   * @param value
   *          the (String) value being set.
   */
  public void setCreditType(String value)
  {
    // The value is trimmed and lower-cased before it is compared. For example, " Balance " becomes
    // balance, and null or any unknown word becomes cost-setting.
    value = StringUtils.lowerCase(StringUtils.trimToNull(value));

    if (BALANCE_TYPE.equals(value))
      _creditType = BALANCE_TYPE;
    else if (COST_TYPE.equals(value))
      _creditType = COST_TYPE;
    else
      _creditType = COST_SETTING_TYPE;
  }

  public String getCreditType()
  {
    return _creditType;
  }

  @Override
  protected String formatValue(Double value, IFormComponent field)
  {
    // The field's page must be a BasePaperCutPage, or else the cast throws ClassCastException.
    BasePaperCutPage page = (BasePaperCutPage) field.getPage();

    double dblVal = value.doubleValue();

    if (BALANCE_TYPE.equals(_creditType))
      return page.formatBalance(dblVal);

    if (COST_TYPE.equals(_creditType))
      return page.formatCost(dblVal);

    return page.formatCostSetting(dblVal);
  }

  @Override
  protected double parseValue(String input, IFormComponent field) throws ValidatorException
  {
    try
    {
      CreditUtilities cu = ((BasePaperCutPage) field.getPage()).getCreditUtilities();
      // Only a NumberFormatException is turned into a ValidatorException with the invalid-number
      // message; any other exception passes through unchanged.
      return cu.parseCredit(input, field.getPage().getLocale());
    }
    catch (NumberFormatException e)
    {
      throw new ValidatorException(getInvalidNumberMessage(field));
    }
  }

}
