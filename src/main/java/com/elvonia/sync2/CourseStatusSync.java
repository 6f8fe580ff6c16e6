/*
 * Exchanges per-course status records with the server. uploadCourseStatus posts the pending
 * records from ObjectHandler as one JSON array, and getCourseStatus fetches records for one or
 * more users and saves each row locally. Both catch and log every exception, so callers never see
 * a failure.
 */
package com.elvonia.sync2;

import com.elvonia.data.ObjectHandler;
import com.elvonia.download2.ApiResult;
import com.elvonia.download2.AppConstants;
import com.elvonia.download2.HttpHelper;
import com.elvonia.app.LogHolder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Class CourseStatusSync.
 */
public class CourseStatusSync {
	
	/** The Constant TAG. */
	private static final String TAG = "a";
	
	/**
	 * Upload course status.
	 */
	public static void uploadCourseStatus() {
		try {
			JSONArray jsonArray = ObjectHandler.getCourseStatusToBeUploaded();
			// A null or empty pending list sends no request at all.
			if(jsonArray == null || jsonArray.length() == 0 )
				return;
                        HttpHelper httpHelper = new HttpHelper();
			// The whole pending array goes as the text of a single POST body.
			ApiResult result =  httpHelper.post(AppConstants.ApiUrls.setSubscriptionDetailsUrl,jsonArray.toString());
			if (result.getStatusCode() != ApiResult.STATUS_OK) {
				LogHolder.getLogger().getLogger().error(TAG + " uploadCourseStatus Error uploading data status: " + result.getStatusCode());
				return;
			}
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().error(TAG + " uploadCourseStatus "+e.getMessage());
			e.printStackTrace();
		}
	}


        /**
	 * Fetches the course status of all logged-in users, or only of the
	 * current user, and stores it.
	 */
	public static void getCourseStatus(boolean isPassiveUser){
		try{
			String[] users = null;
			if(!isPassiveUser){
				users = ObjectHandler.getLoggedInUserIds();
			}else {
				users = new String[1];
				users[0] = LogHolder.getLogger().getSession().getUserId();
			}
			// Each user gets its own request and its own try block, so a failed request or bad
			// reply for one user is logged and the loop moves on to the next.
			for(String id : users){
				try{		
					HttpHelper httpHelper = new HttpHelper();
					ApiResult result = httpHelper.get(AppConstants.ApiUrls.getSubscriptionDetailsUrl+"&uid="+id);
					if(result != null &&result.getStatusCode() == ApiResult.STATUS_OK){
						String body = result.getBody();
						JSONArray jsonArray = new JSONArray(body);
					
						for(int i=0;i<jsonArray.length();i++){
							JSONObject jsonObject = jsonArray.getJSONObject(i);
											String nid = jsonObject.getString("nid");
											String uid = jsonObject.getString("uid");
											String status = jsonObject.getString("status");
											String facultyId= jsonObject.getString("faculty_id");
											// The saved timestamp is the local time in
											// milliseconds when each row is stored, not a value
											// from the server.
											String dateTime  = String.valueOf(System.currentTimeMillis());
											ObjectHandler.saveCourseStatus(nid,uid,status,facultyId,dateTime);
							}						
					}
				}catch(Exception e){
					LogHolder.getLogger().getLogger().error(TAG + " getCourseStatus uid: "+id + " err: "+e.getMessage());
					e.printStackTrace();
				}
			}
		}catch(Exception e){
			LogHolder.getLogger().getLogger().error(TAG + " getCourseStatus "+e.getMessage());
			e.printStackTrace();
		}
	}
}
