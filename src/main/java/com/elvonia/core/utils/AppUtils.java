/*
 * Static helpers for an app whose pages run inside a BrowserShell activity: they build URIs for
 * local files, read settings from AppConfig, show and close dialogs on that activity, rotate an
 * image on disk, sign URLs with a timestamp and an MD5 digest, and open an email chooser carrying
 * attachments and a device report. The progress helpers share the static pdialog field, so
 * dismissProgressDialog only closes a dialog that showProgressDialog created. getFileUri passes
 * its path through getTempFile before turning it into a URI. sendReportEmail appends the text from
 * buildDeviceDetails to the message body.
 */
package com.elvonia.core.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.elvonia.app.LogHolder;
import com.elvonia.core.AppResources;
import com.elvonia.core.CoreApplication;
import com.elvonia.core.storage.MemoryInfo;
import com.elvonia.core.webshell.BrowserShell;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.CommonUtils;
import com.elvonia.app.FileUtils;
import com.elvonia.crypto.CryptoUtils;
import com.elvonia.download2.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class AppUtils {

    private static Logger logger = LogHolder.getLogger().getDefaultLogger();
    /**
     * Shared by showProgressDialog and dismissProgressDialog; each show call replaces it, so a
     * dismiss acts on the dialog from the latest show call.
     */
    static ProgressDialog pdialog;
    private static AppConfig preferences=AppConfig.getInstance();

    /**
     * On API 24 (N) and above a FileProvider content URI is returned, with the package name as
     * authority; below that a plain file URI. Both branches first let getTempFile create the file
     * and its parent directories.
     */
    public static Uri getFileUri(String filePath){
        Uri fileUri;
        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(CoreApplication.getAppContext(),
                    AppUtils.getPackageName(),
                    getTempFile(filePath));
        } else {
            fileUri = Uri.fromFile(getTempFile(filePath));
        }
        return  fileUri;
    }
    /**
     * Returns the stored "urlparams" setting, or null when it is absent or empty, so callers only
     * need a null test.
     */
    public static String getUrlParams() {

        AppConfig pref = AppConfig.getInstance();
        String returnValue;
        if((pref.get("urlparams")!= null) && !pref.get("urlparams").isEmpty()){
            returnValue =  pref.get("urlparams");
        }else{
            returnValue = null;
        }

        return returnValue;

    }

    public static String getAppVersion(Context myContext){

        String versionName;
        PackageManager packageManager = myContext.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    myContext.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string when the package manager cannot resolve the context's own
            // package name.
            versionName = ""; // impossible
        }
        return versionName;
    }

    /**
     * Simple dialog with a yes or no button.
     * @param title - The string title of the dialog
     * @param message - The question that the user is being asked
     */
    public static void showConfirmDialog(String title, String message){

        final AlertDialog.Builder builder = new AlertDialog.Builder(BrowserShell.getBorwserShellActivity());
        builder.setTitle(title);
        builder.setMessage(message);

        // YES reloads through loadUrl on the shell activity; that activity must be a BrowserShell
        // or the cast throws ClassCastException.
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((BrowserShell)BrowserShell.getBorwserShellActivity()).loadUrl();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public static void sendReportEmail(String[] personalEmailId, String emailSubject, String[] emailAttachmentList, String emailBody) {

        try {

            // The device report is placed after the caller's body, separated by three newlines.
            String bodyStrings = emailBody + "\n\n\n" + buildDeviceDetails().toString();

            Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The message/rfc822 type limits the chooser to apps that handle email.
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, personalEmailId);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            ArrayList<Uri> uri = new ArrayList<Uri>();

            // Each path becomes a FileProvider content URI under the package-name authority; if
            // getUriForFile throws, for instance for a path outside the provider's roots, or the
            // list is null, the catch below logs it and no chooser opens.
            for (String list : emailAttachmentList) {
                File fileIn = new File(list);
                Uri u = FileProvider.getUriForFile(CoreApplication.getAppContext(), CoreApplication.getAppContext().getPackageName(), fileIn);
                uri.add(u);
            }
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uri);

            emailIntent.putExtra(Intent.EXTRA_TEXT, bodyStrings);
            Intent chooser = Intent.createChooser(emailIntent, "Report Issue");
            // The chooser is started from the application context rather than an activity, which
            // is why it needs FLAG_ACTIVITY_NEW_TASK.
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
           CoreApplication.getAppContext().startActivity(chooser);

        }catch (Exception e){
            LogHolder.getLogger().getDefaultLogger().error("database Dump creation Fialed " + e.getMessage());
        }

    }

    /**
     * Decodes the whole file as ARGB_8888, rotates it by degree with filtering, and writes it as
     * JPEG at quality 100 to path + ".copy"; only if compress reports success is the original
     * deleted and the copy renamed over it. Example: a 4000x3000 photo at degree 90 comes out
     * 3000x4000. Any exception, such as decodeFile returning null for an unreadable file so
     * getWidth throws, gives false.
     */
    public static boolean rotateImage(String filePath, int degree) {

        boolean result = false;
        Bitmap bmRotated = null;
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(filePath, options);
            bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            File tempFile = new File(filePath+".copy");
            FileOutputStream fos = new FileOutputStream(tempFile);
            result = bmRotated.compress(Bitmap.CompressFormat.JPEG,100,fos);
            if(result){
                // The original is removed first so the copy can take its name.
                CommonUtils.deleteRecursively(filePath);
                tempFile.renameTo(new File(filePath));
            }

        }catch (Exception e){
            logger.error("Utilbit convertion failed file path -" + filePath + e.getLocalizedMessage());
            result = false;

        }
        return result;

    }
    /**
     * Creates parent directories, then the file, then writes an empty string to it through
     * FileUtils, stopping at the first step that reports false. The same File is returned in every
     * case, including after a logged exception, so callers cannot tell whether these steps worked.
     */
    public  static File getTempFile(String fileUri){

         File  tempFile = new File(fileUri);

         try{

             if(FileUtils.ensureParentDirs(fileUri) == false){
                 return tempFile;
             }
             if(FileUtils.createFileIfAbsent(fileUri) == false){
                 return tempFile;
             }
             if(FileUtils.writeStringToFile(fileUri, "", false) == false){
                 return tempFile;
             }
         }catch (Exception e){
             logger.error(" getTempFile" + e.getMessage());

         }
        return tempFile;
    }

    public  static  String getImagePath(){
         String imagePath = CommonUtils.extractQueryParams(LogHolder.getLogger().getCurrentPage().getUrl()).get("imagepath");

         if(imagePath.contains(preferences.get("LOCALDOMAIN"))){
            imagePath = imagePath.replace(preferences.get("LOCALDOMAIN"),"");
        }
         if(imagePath.contains(preferences.get("documentroot")) == false){
             imagePath = preferences.get("documentroot") + imagePath;
         }
         return imagePath;


    }

    public static String generateAuthUrl(String uri) {

        String authURI = uri;
        try {
            final URL url = new URL(uri);
            String path = url.getFile();
            String iv = CryptoUtils.getMasterIv();
            long timeInSecond = CommonUtils.currentTimeSeconds();
            path += "?ts=" + timeInSecond + "&mac=" + iv;
            String MAC = CommonUtils.md5Hex(path);
            if (uri.contains("?"))
                authURI = uri + "&ts=" + timeInSecond + "&mac=" + MAC;
            else
                authURI = uri + "?ts=" + timeInSecond + "&mac=" + MAC;
        } catch (Exception e) {
            logger.error("generateAuthURL " + e.toString());
        }
        return authURI;
    }

    /**
     * Runs on the shell activity's UI thread, and does nothing when no dialog has been created or
     * it is no longer showing.
     */
    public static void dismissProgressDialog(){
        final Activity mActivity = BrowserShell.getBorwserShellActivity();

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (pdialog != null && pdialog.isShowing()) {
                        pdialog.dismiss();
                    }
                }catch(Exception e){
                    logger.error(e.getMessage());

                }
            }
        });
    }
    /**
     * Returns the package name that PackageManager reports for the app context, or an empty string
     * if the lookup throws.
     */
    public static  String getPackageName(){

        String packageName = "";

        try {
            Context context = CoreApplication.getAppContext();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            packageName = pInfo.packageName ;

        } catch (Exception e) {

            LogHolder.getLogger().getDefaultLogger().error(" getPackageName Fialed " + e.getMessage());
        }

        return packageName;

    }
    /**
     * The dialog is created on the calling thread and stored in pdialog before the UI-thread
     * runnable shows it. It can be cancelled by the user, and a later call replaces the stored
     * reference.
     */
    public static void showProgressDialog(final String message) {

        final Activity mActivity = BrowserShell.getBorwserShellActivity();
        pdialog = new ProgressDialog(BrowserShell.getBorwserShellActivity(), AppResources.StyleResources.MyTheme);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (pdialog.isShowing() == false) {
                        pdialog.setMessage(message);
                        pdialog.setCancelable(true);
                        pdialog.show();
                    }
                }catch(Exception e){
                    logger.error(e.getMessage());
                }
            }
        });

    }

    /**
     * Builds one line each for locale, app version, package, phone model, Android release, brand,
     * model again, and total and available internal memory from MemoryInfo. If the package lookup
     * throws, a note naming the package replaces the version lines; it has no trailing newline, so
     * "Phone Model" continues on that same line.
     */
    public static StringBuffer buildDeviceDetails(){

        StringBuffer deviceDetails = new StringBuffer();
        Context context = CoreApplication.getAppContext();

        deviceDetails.append("********** Device details **********");
        deviceDetails.append('\n');
        Locale curLocale = Locale.getDefault();
        deviceDetails.append("Locale: ");
        deviceDetails.append(curLocale);
        deviceDetails.append('\n');

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            deviceDetails.append("App Version: ");
            deviceDetails.append(pInfo.versionName);
            deviceDetails.append('\n');
            deviceDetails.append("Package: ");

            deviceDetails.append(pInfo.packageName);
            deviceDetails.append('\n');

        } catch (Exception e) {
            Log.e("CustomExceptionHandler", "Error", e);
            deviceDetails.append("Could not get Version information for ");
            deviceDetails.append(context.getPackageName());
        }

        deviceDetails.append("Phone Model ");
        deviceDetails.append(Build.MODEL);
        deviceDetails.append('\n');

        deviceDetails.append("Android Version : ");
        deviceDetails.append(Build.VERSION.RELEASE);
        deviceDetails.append('\n');

        deviceDetails.append("Brand: ");
        deviceDetails.append(Build.BRAND);
        deviceDetails.append('\n');
        deviceDetails.append("Model: ");
        deviceDetails.append(Build.MODEL);



        deviceDetails.append('\n');

        deviceDetails.append("Total Internal memory: ");
        deviceDetails.append(MemoryInfo.getTotalInternalMemory());
        deviceDetails.append('\n');
        deviceDetails.append("Available Internal memory: ");
        deviceDetails.append(MemoryInfo.getAvailableInternalMemory());
        deviceDetails.append('\n');

        return  deviceDetails;

    }

}
