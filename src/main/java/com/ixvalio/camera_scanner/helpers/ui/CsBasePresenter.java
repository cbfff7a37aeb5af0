package com.ixvalio.camera_scanner.helpers.ui;

/**
 * Holds the view a presenter drives; the view is null until setView is called.
 */
public abstract class CsBasePresenter<V extends CsView> implements CsPresenter {
    protected final String TAG = getClass().getSimpleName();

    private V view;

    public void setView(V view) {
        this.view = view;
    }

    public V getView() {
        return this.view;
    }
}
