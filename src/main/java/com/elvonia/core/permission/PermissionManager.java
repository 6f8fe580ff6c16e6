/*
 * Checks a fixed list of runtime permissions and asks the user for the ones that are missing.
 * requestPermissions passes the activity and the required list to collectMissingPermissions, which
 * adds each ungranted name to the shared static pendingPermissions list. requestPermissions then
 * sends that whole list to ActivityCompat.requestPermissions with request code 1.
 * onRequestPermissionsResult accepts only code 1 and logs each granted permission it recognises.
 * hasPermission is a separate single check made through CoreApplication's current activity.
 */
package com.elvonia.core.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.elvonia.core.CoreApplication;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Resolved once, when the class is first loaded, so CoreApplication must already hold its
     * context at that point.
     */
    private static Context context = CoreApplication.getAppContext().getApplicationContext();
    /**
     * Filled by collectMissingPermissions and sent in full by requestPermissions, so what it holds
     * at request time decides what the user is asked for.
     */
    private static List<String> pendingPermissions = new ArrayList<String>();
    private static Activity activity;
    /**
     * The permissions checked on every requestPermissions call; only these can reach
     * pendingPermissions through that method.
     */
    private static final String[] requiredPermissions = new String[]{
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_LOGS,
            android.Manifest.permission.WRITE_SETTINGS,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.RECORD_AUDIO};

    public PermissionManager() {
    }
    public static void requestPermissions(Activity context){
        try {
            activity = context;
            // The request is made only if at least one listed permission is not granted; a null
            // activity makes the check return false, so nothing is requested.
            if(collectMissingPermissions(activity, requiredPermissions)){
                // Code 1 is the value that onRequestPermissionsResult tests for.
                ActivityCompat.requestPermissions(activity,
                        pendingPermissions.toArray(new String[pendingPermissions.size()]),
                        1);
            }
        }catch (Exception e){
            // Any exception from the check or the request is printed to standard output and not
            // rethrown.
            System.out.print(e.getMessage());
        }
    }
    /**
     * Returns true when at least one given permission is not granted, adding each such name to
     * pendingPermissions; null input returns false before the list is touched, and an empty
     * argument list also returns false.
     */
    public static boolean collectMissingPermissions(Context context, String... permissions) {
        boolean missingPermission = false;
        if (context == null || permissions == null) {
            return false;
        }
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                pendingPermissions.add(permission);
                missingPermission = true;
            }
        }
        return missingPermission;
    }

    /**
     * Reports whether a single permission is granted, logging the outcome under the tag "TAG".
     */
    public static boolean hasPermission(String permission){
        // Runtime permissions exist from API 23 (M); before that they are granted at install, so
        // the method returns true without checking.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The check goes through the activity held by CoreApplication, so one must be
            // available when this runs.
            if (CoreApplication.getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", permission+" Permission is granted");
                return true;
            } else {

                Log.v("TAG", permission+" Permission is revoked");
                return false;
            }
        }
        Log.v("TAG","Permission is granted");
        return true;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // An empty grantResults array, which Android delivers when the request is interrupted,
            // skips all logging.
            if (grantResults.length > 0) {
                // Each entry is matched by name: a recognised and granted permission gets its
                // message logged under tag "msg", while a denied one or a name outside the chain
                // hits continue. For example, results for READ_LOGS and RECORD_AUDIO, both
                // granted, log only "READ_LOGS granted", since RECORD_AUDIO has no branch.
                for (int i = 0; i < permissions.length; i++){
                    String msg = "";
                    if (permissions[i].equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
                            msg = "storage granted";
                        } else {
                            continue;
                        }
                    } else if(permissions[i].equals(android.Manifest.permission.CALL_PHONE)) {
                        if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
                            msg = "call granted";
                        } else {
                            continue;
                        }
                    } else if(permissions[i].equals(android.Manifest.permission.READ_EXTERNAL_STORAGE)){
                        if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
                            msg = "read storage granted";
                        } else {
                            continue;
                        }
                    } else if(permissions[i].equals(android.Manifest.permission.READ_LOGS)){
                        if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
                            msg = "READ_LOGS granted";
                        } else {
                            continue;
                        }
                    }else if(permissions[i].equals(android.Manifest.permission.WRITE_SETTINGS)){
                        if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
                            msg = "WRITE_SETTINGS granted";
                        } else {
                            continue;
                        }
                    }else if(permissions[i].equals(android.Manifest.permission.READ_PHONE_STATE)){
                        if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
                            msg = "READ_PHONE_STATE granted";
                        } else {
                            continue;
                        }
                    }else if(permissions[i].equals(android.Manifest.permission.ACCESS_COARSE_LOCATION)){
                        if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
                            msg = "ACCESS_COARSE_LOCATION granted";
                        } else {
                            continue;
                        }
                    }else if(permissions[i].equals(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            msg = "ACCESS_FINE_LOCATION granted";
                        } else {
                            continue;
                        }
                    }else if(permissions[i].equals(android.Manifest.permission.GET_ACCOUNTS)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            msg = "GET_ACCOUNTS granted";
                        } else {
                            continue;
                        }
                    } else {
                        continue;
                    }
                    Log.e("msg",msg);
                }
            }
        }
    }
}
