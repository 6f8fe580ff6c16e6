// Stand-in for the Facebook sign-in screen: no sign-in service can be had, so the screen closes at once.
package com.elvonia.core.activity;

import android.app.Activity;
import android.os.Bundle;

public class FBLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
