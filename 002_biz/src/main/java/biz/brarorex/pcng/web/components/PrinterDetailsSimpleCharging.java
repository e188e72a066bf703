/*
 * Print cost model component whose only override gives the base class a new SimplePrintCostModel
 * each time one is needed.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.printer.PrintCostModel;
import biz.brarorex.pcng.domain.printer.SimplePrintCostModel;

public abstract class PrinterDetailsSimpleCharging extends BasePrintCostModelComponent
{

    @Override
    protected PrintCostModel createNewCostModel()
    {
        return new SimplePrintCostModel();
    }

}
