/*
 * Manages cron entries stored in the SQLite table "cron" (cron_id, url, frequency). runCronJobs is
 * queued by the background thread. It optionally saves the user's groups, then rewrites each job's
 * URL with the logged-in user ids, stores the rewritten row, and downloads it. A valid JSON array
 * response is written to a file and recorded as a pending event, and PendingEventProcessor starts
 * after all jobs. Database access synchronizes on the DatabaseManager instance, and
 * AppGlobals.SyncFlags.enabled stops the work early.
 */
package com.elvonia.cron;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvonia.download2.ApiResult;
import com.elvonia.download2.AppConfig;
import com.elvonia.base.AppGlobals;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.Logger;
import com.elvonia.core.db.DatabaseManager;
import com.elvonia.data.ObjectHandler;
import com.elvonia.data.PendingEventStore;
import com.elvonia.app.FileUtils;
import com.elvonia.app.LogHolder;
import com.elvonia.sync.ObjectSyncManager;
import com.elvonia.sync.PendingEventProcessor;

import java.util.ArrayList;
import java.util.Calendar;
import org.json.JSONArray;
import org.json.JSONObject;

public class CronManager {
	/**
	 * Taken when the class loads, so LogHolder must exist before CronManager is first used.
	 */
	private static Logger logger = LogHolder.getInstance().getLogger();
	private static String tag="CronManager";
	/**
	 * Serializes runCronJobs, since several background cycles can queue it at the same time.
	 */
	private static final Object cronLock = new Object();
			
	
	/**
	 * Returns null if there is no database or the table is empty, because the list is created only
	 * on the first row. On an exception it returns the rows read so far. Column 0 is the id, 1 the
	 * url and 2 the frequency.
	 */
	public static ArrayList<CronJob> getAllCronJobs(){

		DatabaseManager dbm = DatabaseManager.getInstance();
		SQLiteDatabase db = dbm.getDatabase();
		Cursor c=null;
		if(db==null){
			return null;
		}
		ArrayList<CronJob> cj=null;
		
		try{
			synchronized (dbm) {
				c = db.query("cron", new String[]{"cron_id","url","frequency"}, null, null, null, null, null);
				
				if(c.moveToFirst()){
					cj=new ArrayList<CronJob>();
					do{
						cj.add(new CronJob(c.getString(1), c.getInt(2),c.getString(0)));
					}while(c.moveToNext());
				}
			}
		}
		catch(Exception ex){
			LogHolder.getInstance().getLogger().error("CronManager getAllCronJobs "+ex.getMessage());
			return cj;
		}
		finally{
			if(c!=null&&!c.isClosed()){
				c.close();
			}		
		}
		
		return cj;
	}	
	
	public static void addCronJob(CronJob cj){
		DatabaseManager dbm = DatabaseManager.getInstance();
		SQLiteDatabase db= dbm.getDatabase();
		Cursor c =null;
		try{
			synchronized (dbm) {
				// A row is inserted only if no row matches url, id and frequency together. The
				// same id with a different url adds a second row. The frequency is bound as a
				// string.
				c = db.query("cron", new String[]{"cron_id","url","frequency"}, "url = ? and cron_id = ?  and frequency = ? ", new String[]{cj.getUrl().toString(), cj.getCronId(), cj.getFrequency()+""}, null, null, null);
				
				if(!c.moveToFirst()){
					c.close();
					ContentValues values=new ContentValues();
					values.put("url", cj.getUrl().toString());
					values.put("cron_id", cj.getCronId());
					values.put("frequency", cj.getFrequency());
					db.insert("cron", null, values);
					logger.info("Cron is added "+values.toString());
				}
				else{
					logger.info("Cron is already added ");
				}
			}
		}
		catch(Exception ex){
			logger.error(tag+" Exception in add cron "+ex.getMessage());
		}
		finally{
			if(c!=null&&!c.isClosed()){
				c.close();
			}	
		}
		
	}

	/**
	 * Deletes every row with this id, and logs at error level.
	 */
	public static void removeCronJob(String cron_id){
		try{
			DatabaseManager dbm = DatabaseManager.getInstance();
			SQLiteDatabase db = dbm.getDatabase();
			synchronized (dbm) {
				db.delete("cron", " cron_id = ? ", new String[]{cron_id});
				logger.error(tag+" Cron is removed "+cron_id);
			}
		}
		catch(Exception ex){
			logger.error(tag+" removeCronJob "+ex.getMessage());			
		}
	}
	
	/**
	 * Accepts a body only if it starts with "[", ends with "]" and parses as a JSONArray. "[]"
	 * passes; "{}" fails because it does not start with "[". SyncFlags is checked after the
	 * request, so when it is enabled the response is discarded.
	 */
	private static void downloadCronJob(String url,String cronid){
		
		try{
			HttpHelper helper=new HttpHelper();
			ApiResult res=helper.get(url);
			if(AppGlobals.SyncFlags.enabled){
				return;
			}
			if(res.getStatusCode()==ApiResult.STATUS_OK){
				boolean success=true;
				if (res.getBody().length() > 0) {
						try {
							if (res.getBody().startsWith("[") && res.getBody().endsWith("]")) {
								success = true;
							}else{
								success = false; 
							}
							new JSONArray(res.getBody());
						} catch (Exception ex) {
							success = false; 
							logger.error("Cron Manager Cron with url "+url+" is failed "+ex.getMessage());
						}

					} else {
						success = false; 
						logger.error("Cron Manager Cron with url "+url+" is failed "+" Content received as empty ");
					}
				if(!success){
					return;
				}
					// Write the response to a file in the download directory
					String filePath=AppGlobals.StoragePaths.getDownloadDirectory()+"/"+Calendar.getInstance().getTimeInMillis()+".txt";
						if (url.equals("")) {
						}
						// Building directories if it is not already present
						if (FileUtils.ensureParentDirs(filePath)) {
							if (FileUtils.createFileIfAbsent(filePath)) {
								if (FileUtils.writeStringToFile(filePath,
										res.getBody(), false)) {
									// Records the url, id, type "FORMDOWNLOAD" and file path as a
									// pending event.
									PendingEventStore.setPendingEvent(url,cronid,"FORMDOWNLOAD",filePath);
								} else {
									logger.error(tag
											+ " Write file failed ");
									return;
								}
							} else {
								logger.error(tag
										+ " File creation failed ");
								return;
							}
						} else {
							logger.error(tag
									+ " DIR creation failed ");
							return;
						}

		}
			else if(res.getStatusCode()==ApiResult.STATUS_NOT_FOUND){
				logger.error("Cron Manager Cron is not found url "+url);
				// A 404 removes the job, so it is not fetched again.
				removeCronJob(cronid);
				
			}	
			else{
				logger.error("Cron Manager Cron with url "+url+" is failed "  );
		}
		}
		catch(Exception ex){
			logger.error("Cron Manager Cron with url "+url+" is failed "+ex.getMessage());			
		}
	}
	
	public static void runCronJobs(){
		
		synchronized (cronLock) {
			Thread.currentThread().setName("BACKGROUND_THREAD");
			logger.info("Cron is Started");
			// "datasync" stays "true" for the run. An early return on SyncFlags leaves it "true"
			// and skips PendingEventProcessor.start.
			LogHolder.getInstance().getAppState().set("datasync","true");
			
			logger.error("saving all groups for user");
			try{
				// Group sync runs only when "group_sync" is true. A missing "sync" object throws,
				// and the catch logs it.
				JSONObject syncConfig  = AppConfig.getInstance().getJsonObject("sync");
				
				if(syncConfig.has("group_sync")&& syncConfig.getBoolean("group_sync")){
					ObjectSyncManager objectsyncManager = new ObjectSyncManager();
					objectsyncManager.saveAllGroupsForUser();
				}
					
			}catch(Exception e){
				logger.error("Group sync parameter is not added in config");
			}
			
			logger.error("starting cron jobs");
			ArrayList<CronJob> cl=getAllCronJobs();
			if(cl!=null&&!cl.isEmpty()){
				if(AppGlobals.SyncFlags.enabled){
					return;
				}
				for(CronJob cj:cl){
					if(AppGlobals.SyncFlags.enabled){
						return;
					}
					String url=cj.getUrl();
					
					logger.info("cron url"+url + "\ncron id"+cj.getCronId());
					// With one id "u1", this gives "&userids=&uid=u1". With "u1" and "u2", it
					// gives "&uid=&userids=u1,u2". With no ids, it gives "&uid=&userids=".
					String[] userIds = ObjectHandler.getLoggedInUserIds();
					StringBuilder uidbuilder = new StringBuilder();
					if(userIds.length == 1){
						uidbuilder.append("&userids=");
						uidbuilder.append("&uid=");
						uidbuilder.append(userIds[0]);
					}else{
						uidbuilder.append("&uid=");
						uidbuilder.append("&userids=");
						for(int i=0; i < userIds.length; i++){
								uidbuilder.append(userIds[i]);
								if(i < userIds.length - 1)
									uidbuilder.append(",");
							}
					}
					// Insert the user id parameters after the second segment of the url, in place of
					// the ones that an earlier run stored
					String[] splitUrl = url.split("&");
					// For example, "a?x&b&c" with one id becomes "a?x&b&userids=&uid=u1&c". When
					// stored and split again, it has 5 segments, so the old id segments are
					// dropped and replaced. URLs with any other segment count are left unchanged.
					if(splitUrl.length == 3){
						StringBuilder urlbuilder = new StringBuilder();
						urlbuilder.append(splitUrl[0]).append("&");
						urlbuilder.append(splitUrl[1]).append(uidbuilder.toString()).append("&");
						urlbuilder.append(splitUrl[2]);
						url = urlbuilder.toString();
					}else if(splitUrl.length == 4 || splitUrl.length == 5){
						StringBuilder urlbuilder = new StringBuilder();
						urlbuilder.append(splitUrl[0]).append("&");
						urlbuilder.append(splitUrl[1]).append(uidbuilder.toString()).append("&");
						urlbuilder.append(splitUrl[splitUrl.length - 1]);
						url = urlbuilder.toString();
					}
					
					// Removing and re-adding stores the rewritten URL under the same id. Removing
					// by id also deletes any duplicate rows that have that id.
					removeCronJob(cj.getCronId());
					addCronJob(new CronJob(url,cj.getFrequency(),cj.getCronId()));
					downloadCronJob(url,cj.getCronId());
					
				}
			}
			PendingEventProcessor.start();
			LogHolder.getInstance().getAppState().set("datasync","false");
		}
		
	}


	/**
	 * Deletes every row, with an empty where clause and no lock on the DatabaseManager.
	 */
	public static void removeAllCronJobs(){
		try{
			DatabaseManager dbm=DatabaseManager.getInstance();
			SQLiteDatabase db=dbm.getDatabase();
			db.delete("cron", "", new String[]{});
		}
		catch(Exception ex){
			LogHolder.getInstance().getLogger().error(tag+" removeAllCronJobs "+ex.getMessage());			
		}
	}

}
