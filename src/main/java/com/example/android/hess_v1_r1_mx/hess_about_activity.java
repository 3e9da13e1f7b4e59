/*
 * Inflates the about layout and installs its toolbar as the support action bar, so the up arrow
 * can be shown and handled.
 */
package com.example.android.hess_v1_r1_mx;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;

/**
 * About screen: the app's name and version. The up arrow closes it.
 */
public class hess_about_activity extends ActionBarActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hess_about_page);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // finish returns to whatever screen is below on the back stack, and returning true marks
        // the up press as handled.
        finish();
        return true;
    }
}
