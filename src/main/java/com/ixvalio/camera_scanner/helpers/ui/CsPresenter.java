package com.ixvalio.camera_scanner.helpers.ui;

/**
 * Marker for the presenters that a base fragment exposes.
 */
public interface CsPresenter {
}
