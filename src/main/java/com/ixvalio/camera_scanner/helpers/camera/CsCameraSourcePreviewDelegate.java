package com.ixvalio.camera_scanner.helpers.camera;

/**
 * Told by the preview when its camera source has started, or failed to start.
 */
public interface CsCameraSourcePreviewDelegate {
    void onSourcePreviewStarted();

    void onSourcePreviewError(String error, Exception e);
}
