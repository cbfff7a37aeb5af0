/*
 * Base for fragments whose subclass names a layout, wires the inflated view in setupView and
 * undoes that wiring in teardownView. teardownView runs before the superclass takes the view down.
 * getPresenter exposes the subclass's presenter.
 */
package com.ixvalio.camera_scanner.helpers.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Inflates the fragment's layout and hands it to setupView; teardownView runs when the view goes.
 */
public abstract class CsBaseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment manager; attaching it here as
        // well would add it twice.
        View view = inflater.inflate(getFragmentLayout(), container, false);

        setupView(view);

        return view;
    }

    @Override
    public void onDestroyView() {
        teardownView();

        super.onDestroyView();
    }

    protected abstract CsPresenter getPresenter();

    protected abstract void setupView(View view);

    protected abstract void teardownView();

    protected abstract int getFragmentLayout();
}
