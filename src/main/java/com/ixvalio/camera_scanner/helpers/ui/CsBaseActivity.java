package com.ixvalio.camera_scanner.helpers.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Sets the activity's layout as content, then lets the subclass initialize itself; fragments
 * declared in the layout are attached by then.
 */
public abstract class CsBaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getActivityLayout());

        initializeActivity(savedInstanceState);
    }

    protected abstract void initializeActivity(Bundle savedInstanceState);

    protected abstract int getActivityLayout();
}
