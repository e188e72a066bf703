package biz.brarorex.pcng.ext.paymentgateway.pages;

import org.apache.tapestry.form.IPropertySelectionModel;

/**
 * Selection model for the allowed payment amounts: each option is the amount as a {@link Double},
 * shown with its formatted label. The two arrays are parallel.
 */
public class AllowedAmountsPropertySelectionModel implements IPropertySelectionModel {

  private final double[] _amounts;
  private final String[] _labels;

  public AllowedAmountsPropertySelectionModel(double[] amounts, String[] labels) {
    _amounts = amounts;
    _labels = labels;
  }

  @Override
  public int getOptionCount() {
    return _amounts.length;
  }

  @Override
  public Object getOption(int index) {
    return _amounts[index];
  }

  @Override
  public String getLabel(int index) {
    return _labels[index];
  }

  @Override
  public String getValue(int index) {
    return Integer.toString(index);
  }

  @Override
  public Object translateValue(String value) {
    return getOption(Integer.parseInt(value));
  }
}
