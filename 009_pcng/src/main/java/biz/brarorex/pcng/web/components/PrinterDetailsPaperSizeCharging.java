/*
 * Supplies a per-paper-size cost model whenever the shared cost-model component needs a new one,
 * and formats a paper size's first alias for display.
 */
package biz.brarorex.pcng.web.components;

import com.papercut.server.lang.PaperSizeEnum;
import biz.brarorex.pcng.domain.printer.PaperSizeIndividualPrintCostModel;
import biz.brarorex.pcng.domain.printer.PrintCostModel;

import java.text.MessageFormat;

import org.apache.tapestry.event.PageRenderListener;

public abstract class PrinterDetailsPaperSizeCharging extends BasePrintCostModelComponent
    implements PageRenderListener {

  /**
   * @see biz.brarorex.pcng.web.components.BasePrintCostModelComponent#createNewCostModel()
   */
  @Override
  protected PrintCostModel createNewCostModel() {
    return new PaperSizeIndividualPrintCostModel();
  }

  public String getPaperSizeAliases(PaperSizeEnum size) {
    // A null size or a null or empty alias list gives ""; otherwise only the first alias is shown,
    // in parentheses, so aliases {"X", "Y"} give "(X)".
    if (size == null || size.getNameAliases() == null || size.getNameAliases().length == 0) {
      return "";
    } else {
      return MessageFormat.format("({0})", size.getNameAliases()[0]);
    }
  }
}
