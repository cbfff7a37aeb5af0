/*
 * Serializable settings the scanner view hands to its presenter. The presenter reads
 * codeReaderAllowedFormats when it builds the detector, and shutterSound once the preview has
 * started.
 */
package com.ixvalio.camera_scanner.features.cameraScanner;

import java.io.Serializable;

public class CsCameraScannerOptions implements Serializable
{
    public enum CodeReaderOption
    {
        START_ON,
        START_OFF,
        ALWAYS_ON,
        ALWAYS_OFF
    }

    public enum FlashOption
    {
        START_ON,
        START_OFF,
        ALWAYS_ON,
        ALWAYS_OFF
    }

    public boolean showControls = true;
    public boolean autoStartCapture = true;
    public boolean allowTakePicture = false;
    public boolean allowDone = false;
    public boolean shutterSound = false;
    public CodeReaderOption codeReaderOption = CodeReaderOption.ALWAYS_OFF;
    public FlashOption flashOption = FlashOption.ALWAYS_OFF;
    public String doneButtonText = "FECHAR";
    /**
     * Passed unchanged to BarcodeDetector.Builder.setBarcodeFormats, so it is a Google Vision
     * format bit mask.
     */
    public int codeReaderAllowedFormats = 0;
}
