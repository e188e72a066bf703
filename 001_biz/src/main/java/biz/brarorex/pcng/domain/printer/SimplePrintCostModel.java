/*
 * Holds one per-page charge that lives in the printer's default cost. load copies that cost in,
 * and save writes it back and sets the printer's charge type to SIMPLE. calculateCost multiplies
 * the event's total page count by it. Color, grayscale, simplex and duplex pages all cost the same
 * here.
 */
package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterChargeTypeEnum;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.util.ObjectUtils;

import com.papercut.server.lang.service.ConfigManager;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * This model calculates simple costs based on a single cost per page.
 */
public class SimplePrintCostModel extends PrintCostModel
{
  private double _costPerPage;

  @Override
  public void load(final Printer printer)
  {
    _costPerPage = printer.getDefaultCost();
  }

  @Override
  public void save(final Printer printer)
  {
    printer.setDefaultCost(_costPerPage);
    // The charge type is saved together with the cost, so the printer is marked as using this
    // model.
    printer.setChargeType(PrinterChargeTypeEnum.SIMPLE);
  }

  @Override
  public double calculateCost(final PrintEvent printEvent,
                              final @Nullable ApplicationLogManager applicationLogManager,
                              final @Nullable ConfigManager configManager)
  {
    // Example: 10 pages at 0.05 gives 0.5. The log and config managers are not used.
    return printEvent.getTotalPages() * getCostPerPage();
  }

  public double getCostPerPage()
  {
    return _costPerPage;
  }

  public void setCostPerPage(final double costPerPage)
  {
    _costPerPage = costPerPage;
  }

  @Override
  public String getPageCostDisplay(final Locale locale, final CreditUtilities creditUtils)
  {
    // The list-view summary is just the single per-page cost, formatted for the locale.
    return creditUtils.formatCostSetting(getCostPerPage(), locale);
  }

  @Override
  public String toString()
  {
    return ObjectUtils.createToStringBuilder(this)
                      .append("costPerPage", getCostPerPage())
                      .toString();
  }
}
