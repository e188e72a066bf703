package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.util.ObjectUtils;

import com.papercut.server.lang.PerPageCostModel;
import com.papercut.server.lang.service.ConfigManager;

import javax.annotation.Nullable;

/**
 * Cost model specifically for scanning jobs. Uses volume and cost-per-page settings to calculate the cost of a
 * scan job. <br />
 * <br />
 * Pages up to the volume page limit are charged at the cost per page; pages over and above the limit are
 * charged at the volume cost per page.
 */
public class ScanCostModel extends JobCostModel implements PerPageCostModel {

  /**
   * The rates are stored as printer attributes under these keys. load and save must use the same
   * three keys.
   */
  private static final String ATTR_PREFIX = "cost.scan.";
  private static final String ATTR_COST_PER_PAGE = ATTR_PREFIX + "cost-per-page";
  private static final String ATTR_VOLUME_LIMIT = ATTR_PREFIX + "volume-limit";
  private static final String ATTR_VOLUME_COST_PER_PAGE = ATTR_PREFIX + "volume-cost-per-page";

  double _costPerPage;
  int _volumePageLimit;
  double _volumeCostPerPage;

  @Override
  public void load(Printer printer) {
    Attributes<PrinterAttribute> attribs = printer.getAttributes();
    _costPerPage = attribs.getDouble(ATTR_COST_PER_PAGE, 0);
    // A missing limit reads as -1, which turns volume pricing off.
    _volumePageLimit = attribs.getInteger(ATTR_VOLUME_LIMIT, -1);
    _volumeCostPerPage = attribs.getDouble(ATTR_VOLUME_COST_PER_PAGE, 0);
  }

  @Override
  public void save(Printer printer) {
    Attributes<PrinterAttribute> attribs = printer.getAttributes();
    attribs.setDouble(ATTR_COST_PER_PAGE, _costPerPage);
    attribs.setInteger(ATTR_VOLUME_LIMIT, _volumePageLimit);
    attribs.setDouble(ATTR_VOLUME_COST_PER_PAGE, _volumeCostPerPage);
  }

  @Override
  public double calculateCost(PrintEvent printEvent, @Nullable ApplicationLogManager applicationLogManager,
      @Nullable ConfigManager configManager) {
    return calculateCost(printEvent.getTotalPages());
  }

  public double calculateCost(int totalPages) {
    // A negative limit turns volume pricing off, and all pages are charged at the base rate.
    // Example: limit 100, base 0.10, volume 0.05 and 150 pages give 100 × 0.10 + 50 × 0.05 =
    // 12.50.
    if (_volumePageLimit >= 0 && totalPages > _volumePageLimit) {
      // At exactly the limit this branch is skipped, and both branches give the same total there.
      return (_volumePageLimit * _costPerPage) + (totalPages - _volumePageLimit) * _volumeCostPerPage;
    } else {
      return totalPages * _costPerPage;
    }
  }

  @Override
  public double getCostPerPage() {
    return _costPerPage;
  }

  public void setCostPerPage(double cost) {
    _costPerPage = cost;
  }

  @Override
  public int getVolumePageLimit() {
    return _volumePageLimit;
  }

  public void setVolumePageLimit(int limit) {
    _volumePageLimit = limit;
  }

  @Override
  public double getVolumeCostPerPage() {
    return _volumeCostPerPage;
  }

  public void setVolumeCostPerPage(double cost) {
    _volumeCostPerPage = cost;
  }

  @Override
  public String toString() {
    return ObjectUtils.createToStringBuilder(this)
        .append("costPerPage", _costPerPage)
        .append("volumePageLimit", _volumePageLimit)
        .append("volumeCostPerPage", _volumeCostPerPage)
        .toString();
  }
}
