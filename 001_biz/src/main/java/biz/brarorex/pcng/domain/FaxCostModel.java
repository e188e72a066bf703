/*
 * Stores a printer's fax pricing in its attributes under keys prefixed "cost.fax.". load copies
 * the per-page cost, volume page limit and volume per-page cost into the fields inherited from
 * ScanCostModel, and save writes those fields back under the same three keys.
 */
package biz.brarorex.pcng.domain;

public class FaxCostModel extends ScanCostModel {

    private static final String ATTR_PREFIX = "cost.fax.";
    private static final String ATTR_COST_PER_PAGE = ATTR_PREFIX + "cost-per-page";
    private static final String ATTR_VOLUME_LIMIT = ATTR_PREFIX + "volume-limit";
    private static final String ATTR_VOLUME_COST_PER_PAGE = ATTR_PREFIX + "volume-cost-per-page";

    /**
     * Unset attributes give 0 for both costs and -1 for the volume limit, so a printer with no fax
     * settings loads with zero costs.
     */
    @Override
    public void load(Printer printer) {
        Attributes<PrinterAttribute> attribs = printer.getAttributes();
        this._costPerPage = attribs.getDouble(ATTR_COST_PER_PAGE, 0.);
        this._volumePageLimit = attribs.getInteger(ATTR_VOLUME_LIMIT, -1);
        this._volumeCostPerPage = attribs.getDouble(ATTR_VOLUME_COST_PER_PAGE, 0.);
    }

    @Override
    public void save(Printer printer) {
        Attributes<PrinterAttribute> attribs = printer.getAttributes();

        attribs.setDouble(ATTR_COST_PER_PAGE, this._costPerPage);
        attribs.setInteger(ATTR_VOLUME_LIMIT, this._volumePageLimit);
        attribs.setDouble(ATTR_VOLUME_COST_PER_PAGE, this._volumeCostPerPage);
    }
}
