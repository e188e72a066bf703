/*
 * Prices a scan job by page count using three values kept in a printer's attributes under the
 * "cost.scan." prefix. load copies them into the fields and save writes them back; the setters
 * change only the fields, so edits reach the printer only through save. calculateCost charges
 * pages up to the volume limit at the normal rate and the remaining pages at the volume rate.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.ObjectUtils;

/**
 * JobCostModel implementation representing the cost model for a scan job.
 * Pages up to the volume limit use the cost per page, pages beyond it use
 * the volume cost per page.
 */
public class ScanCostModel extends JobCostModel {

  private static final String ATTR_PREFIX = "cost.scan.";

  private static final String ATTR_COST_PER_PAGE = ATTR_PREFIX + "cost-per-page";

  private static final String ATTR_VOLUME_LIMIT = ATTR_PREFIX + "volume-limit";
  
  private static final String ATTR_VOLUME_COST_PER_PAGE = ATTR_PREFIX + "volume-cost-per-page";

  double _costPerPage;
  
  int _volumePageLimit;

  double _volumeCostPerPage;

  /**
   * @see biz.brarorex.pcng.domain.JobCostModel#load(biz.brarorex.pcng.domain.Printer)
   */
  public void load(final Printer printer) {
    final Attributes attribs = printer.getAttributes();
    // Missing attributes default to 0, so a printer with no scan settings prices every job at
    // zero.
    _costPerPage = attribs.getDouble(ATTR_COST_PER_PAGE, 0D);
    _volumePageLimit = attribs.getInteger(ATTR_VOLUME_LIMIT, 0);
    _volumeCostPerPage = attribs.getDouble(ATTR_VOLUME_COST_PER_PAGE, 0D);
    
  }

  /**
   * @see biz.brarorex.pcng.domain.JobCostModel#save(biz.brarorex.pcng.domain.Printer)
   */
  public void save(final Printer printer) {
    final Attributes attribs = printer.getAttributes();
    attribs.setDouble(ATTR_COST_PER_PAGE, _costPerPage);
    attribs.setInteger(ATTR_VOLUME_LIMIT, _volumePageLimit); 
    attribs.setDouble(ATTR_VOLUME_COST_PER_PAGE, _volumeCostPerPage);
  }

  /**
   * @see biz.brarorex.pcng.domain.JobCostModel#calculateCost(biz.brarorex.pcng.domain.event.PrintEvent, biz.brarorex.pcng.service.ApplicationLogManager)
   */
  public double calculateCost(final PrintEvent printEvent,
                              final ApplicationLogManager applicationLogManager) {
    return calculateCost(printEvent.getTotalPages(),applicationLogManager); 
  }

  public double calculateCost(final int totalPages, 
      final ApplicationLogManager applicationLogManager) {
    
    // A limit of 0 passes this test, so with limit 0 every page is charged at the volume rate;
    // only a negative limit gives flat pricing. Example: limit 100, cost 0.10, volume cost 0.05
    // and 150 pages gives 100*0.10 + 50*0.05 = 12.50.
    if( _volumePageLimit >=0 && totalPages > _volumePageLimit ) {
      return (_volumePageLimit * _costPerPage)
          + ((totalPages - _volumePageLimit ) * _volumeCostPerPage);
    }
    
    // Reached when the job is within the limit or the limit is negative.
    return totalPages * _costPerPage;
  
  }

  public double getCostPerPage() {
    return _costPerPage;
  }

  public void setCostPerPage(final double cost) {
    _costPerPage = cost;
  }

  public int getVolumePageLimit(){
    return _volumePageLimit;
  }

  public void setVolumePageLimit( final int limit ){
    _volumePageLimit = limit;
  }
  
  public double getVolumeCostPerPage(){
    return _volumeCostPerPage;
  }

  public void setVolumeCostPerPage( final double cost ){
    _volumeCostPerPage = cost;
  }

  
  public String toString() {
    return ObjectUtils.createToStringBuilder(this).append("costPerPage",
        _costPerPage).append( "volumePageLimit", _volumePageLimit ).append(
            "volumeCostPerPage",_volumeCostPerPage).toString();
  }

}
