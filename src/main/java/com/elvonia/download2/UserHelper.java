/*
 * Fetches the current user's info from the server through HttpHelper, using one lazily created
 * shared instance.
 */
package com.elvonia.download2;

import com.elvonia.app.LogHolder;

public class UserHelper {

    private static String LOCK="UserHelper";
    private static  UserHelper instance;

    public static UserHelper getInstance(){


       // The instance is created on the first call that finds the field null.
       if(instance==null){
           synchronized (LOCK){
               instance=new UserHelper();
           }

       }

        return instance;

    }

    public String getUserInfo() {

        // Returns the body only on status 200 and "{}" in every other case, so callers can always
        // parse the result as JSON.
        String values = "{}";

        try {

            ApiResult apiResult=new HttpHelper().get(AppConstants.ApiUrls.getUserInfoUrl);
            if( apiResult.getStatusCode()== ApiResult.STATUS_OK){
                values =apiResult.getBody();
            }

        } catch (Exception e) {

            LogHolder.getLogger().getLogger().error(LOCK+"  getUserInfo() " +e.getMessage());

        }

        return values;
    }

}
