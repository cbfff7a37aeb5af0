package com.ixvalio.camera_scanner.helpers.ui;

/**
 * Marker for the views that a presenter drives.
 */
public interface CsView {
}
