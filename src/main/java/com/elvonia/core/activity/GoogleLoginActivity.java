// Stand-in for the Google sign-in screen: no sign-in service can be had, so the screen closes at once.
package com.elvonia.core.activity;

import android.app.Activity;
import android.os.Bundle;

public class GoogleLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
