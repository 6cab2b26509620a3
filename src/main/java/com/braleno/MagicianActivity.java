package com.braleno;

import com.facebook.react.ReactActivity;

/**
 * The app's React activity: it shows the JS component that MagicianApplication's host loads.
 */
public class MagicianActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        return "PortableSsd";
    }
}
