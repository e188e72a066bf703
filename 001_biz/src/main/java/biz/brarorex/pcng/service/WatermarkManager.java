package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.printer.WatermarkParams;
import biz.brarorex.pcng.util.tuple.Pair;

import javax.annotation.Nullable;

/**
 * Works out the watermark and the digital signature to put on a print job.
 */
public interface WatermarkManager {

    /**
     * @param state        the job's workflow state, used to find the printer it was sent to
     * @param printEvent   the print job
     * @param overrideText watermark text that replaces the printer's setting (e.g. set by a print
     *                     script), or null to use the printer's setting
     * @return the watermark parameters and the signature text; either is null when not wanted
     */
    Pair<WatermarkParams, String> getWatermarkDetails(PrintWorkflowState state, PrintEvent printEvent,
            @Nullable String overrideText);
}
