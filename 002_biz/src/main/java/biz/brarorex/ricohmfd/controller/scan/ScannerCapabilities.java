/*
 * Describes what a scanner supports: colour, file formats, DPI values, duplex, paper sizes and
 * portrait handling. It also gives the rotation needed for a scan action.
 */
package biz.brarorex.ricohmfd.controller.scan;

import biz.brarorex.extdevice.client.scan.ScanAction;

import java.util.List;

import jp.co.velralio.dsdk.function.print.attribute.standard.MediaSizeName;

public interface ScannerCapabilities {

	boolean meetsMinimumRequirements();

	boolean isColorSupported();

	boolean isTiffSupported();

	boolean isJpegSupported();

	boolean isPdfSupported();

	boolean isHighCompressionPdfSupported();

	/**
	 * ScannerCapabilitiesForServer casts each element to Integer, so the list must hold only
	 * Integers.
	 */
	List getDpiValues();

	boolean isDuplexSupported();

	boolean isPortraitSupported(MediaSizeName mediaSizeName);
    
    boolean isJpeg2000CompressionSupported();

    boolean isA3Supported();

    boolean isMaxSizeA4();

    boolean isDpiSupported(int dpi);

    String getRotation(ScanAction request);

}
