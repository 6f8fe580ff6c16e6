/*
 * Application subclass that holds process-wide statics: the current Activity, the application
 * Context and itself as a singleton. onCreate fills in the context and the instance.
 * BackgroundService also writes the context through setAppContext, and each getter returns null
 * until its value is set.
 */
package com.elvonia.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.io.File;

public class CoreApplication extends Application {

	public static final String TAG = "CoreApplication";
	/**
	 * Set from outside through setActivity, and null until then.
	 */
	private static Activity mActivity;

	public static Activity getActivity() {
		return mActivity;
	}

	public static void setActivity(Activity mActivity) {
		CoreApplication.mActivity = mActivity;
	}

	private static CoreApplication mInstance;
	
	private static Context context;

    public static Context getAppContext() {
        return context;
    }

    public static void setAppContext(Context context) {
        CoreApplication.context = context;
    }

	public static synchronized CoreApplication getInstance() {
		return mInstance;
	}
	
    @Override
    public File getObbDir() {
        return super.getObbDir();
    }

	@Override
	public void onCreate() {
		super.onCreate();

		context = getApplicationContext();
		mInstance = this;
	}

}
