/*
 * Drives the app's background sync. runBackgroundSync runs view history, the sync jobs, forms, the
 * upgrade step and the download queue in that order under one static lock, and the other methods
 * fetch or push single kinds of data. Between most steps the code checks SyncFlags.enabled and
 * returns once it is set, so the flag stops a run at the next step boundary rather than
 * mid-request. Most steps are switched on by keys in the "sync" config object, and each step
 * catches and logs most of its own exceptions, so one failing step does not keep the next from
 * starting.
 */
package com.elvonia.sync2;

import com.elvonia.data.ObjectHandler;
import com.elvonia.download2.ApiResult;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.AppConstants.SyncFlags;
import com.elvonia.download2.HttpHelper;
import com.elvonia.app.LogHolder;
import com.elvonia.quiz.QuizService;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncManager {
	/** Tag. */
	private static String TAG = "SyncManager";
	/**
	 * Static, so every caller in the process shares it; a second runBackgroundSync call waits
	 * until the first finishes.
	 */
	private static final Object lock = new Object();

	public static void runBackgroundSync() {
		synchronized (lock) {
			// The calling thread keeps this name after the method returns.
			Thread.currentThread().setName("BACKGROUND_THREAD");
			if (SyncFlags.enabled) {
				return;
			}
			SyncManager.syncViewHistory();
			if (SyncFlags.enabled) {
				return;
			}
			SyncManager.runSyncJobs();
			if (SyncFlags.enabled) {
				return;
			}
			SyncManager.syncForms();
			if (SyncFlags.enabled) {
				return;
			}
			SyncManager.upgradeApp();
			if (SyncFlags.enabled) {
				return;
			}
			com.elvonia.download2.DownloadList.processQueue();
		}
	}

	public static void saveUserSchedule(String uid) {
		try {
			String url = com.elvonia.download2.AppConstants.ApiUrls.getBatchScheduleByUserUrl + "&uid=" + uid;
			HttpHelper httpHelper = new HttpHelper();
			ApiResult results = httpHelper.get(url);
			if (results.getStatusCode() == com.elvonia.download2.ApiResult.STATUS_OK) {
				JSONArray json = new JSONArray(results.getBody());
				for (int i = 0; i < json.length(); i++) {
					// Checked per element, so a set flag stops the loop with only the earlier
					// schedules saved.
					if (com.elvonia.download2.AppConstants.SyncFlags.enabled) {
						return;
					}
					JSONObject jsonObject = null;
					// Falls back to json.getJSONObject(i) when building the object from json.getString(i) throws.
					try {
						jsonObject = new JSONObject(json.getString(i));
					} catch (Exception e) {
						jsonObject = json.getJSONObject(i);
					}
					// Each element is saved under the BATCH_SCHEDULE type from the
					// client-constants config, keyed by its nid; an element without nid throws,
					// and the outer catch ends the whole loop, leaving earlier elements saved.
					com.elvonia.data.ObjectHandler.saveObject(com.elvonia.download2.AppConfig.getInstance().getJsonObject("client-constants").getString("BATCH_SCHEDULE"), jsonObject.getString("nid"), "content", jsonObject.toString());
					if (jsonObject.has("groups")) {
						// If reading "groups" with getJSONArray throws JSONException, the whole value is
						// related as a single group.
						try {
							JSONArray jsonArray = jsonObject.getJSONArray("groups");
							// Each group id in the array gets its own relation from the group
							// object type to this schedule's nid.
							for (int k = 0; k < jsonArray.length(); k++) {
								com.elvonia.data.ObjectHandler.addRelations(com.elvonia.download2.AppConfig.getInstance().get("OBJECT_GROUP"), jsonArray.getString(k), com.elvonia.download2.AppConfig.getInstance().getJsonObject("client-constants").getString("BATCH_SCHEDULE"), jsonObject.getString("nid"), "");
							}
						} catch (JSONException e) {
							String group = jsonObject.getString("groups");
							com.elvonia.data.ObjectHandler.addRelations(com.elvonia.download2.AppConfig.getInstance().get("OBJECT_GROUP"), group, com.elvonia.download2.AppConfig.getInstance().getJsonObject("client-constants").getString("BATCH_SCHEDULE"), jsonObject.getString("nid"), "");
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogHolder.getLogger().getLogger().error("saveUserSchedule for uid: " + uid + " Error: " + e.getMessage());
		}
	}

	public static void runOnlyFirstTime() {
		try {
			if (SyncFlags.enabled) {
				return;
			}
			DeviceAndProductSync.checkDeviceValid();
			if (SyncFlags.enabled) {
				return;
			}
			JSONObject json = com.elvonia.download2.AppConfig.getInstance().getJsonObject("sync");
			if (SyncFlags.enabled) {
				return;
			}
			// product_sync must be present and true; getBoolean also accepts the strings "true" or
			// "false", and any other value throws and is logged below.
			if (json.has("product_sync") && json.getBoolean("product_sync")) {
				DeviceAndProductSync.downloadPendingUserProducts();
			}

		} catch (Exception e) {
			LogHolder.getLogger().getLogger().error(TAG + " RunOnlyFirstTime " + e.getMessage());
		}
	}

	public static void runSyncJobs() {

		try {

			// Appending "" turns the value into text, so either a boolean true or the string
			// "true" in any case enables the step; a missing key makes get throw, and the outer
			// catch then skips every later job.
			String ScormSync = com.elvonia.download2.AppConfig.getInstance().getJsonObject("sync").get("scrom_sync") + "";
			if (ScormSync != null && ScormSync.equalsIgnoreCase("true")) {
				if (SyncFlags.enabled) {
					return;
				}
				ScormResultSync.uploadScormResults();
				if (SyncFlags.enabled) {
					return;
				}
				ScormResultSync.downloadScormResults(false);
			}
			// Check if quiz must also be synced
			JSONObject constantsObj = com.elvonia.download2.AppConfig.getInstance().getJsonObject("sync");
			// A missing test_box_quiz_sync key defaults to "false" instead of throwing.
			String test_box_quiz_sync = constantsObj.has("test_box_quiz_sync") ? constantsObj.getString("test_box_quiz_sync") : "false";
			if (Boolean.parseBoolean(test_box_quiz_sync)) {
				if (SyncFlags.enabled) {
					return;
				}
				new QuizService().addActiveQuizesToDownload();
				
				if (SyncFlags.enabled) {
						return;
				}
				new QuizService().getUnsubmittedQuizResults();
			}
			if (SyncFlags.enabled) {
				return;
			}
			// Start fetch quiz
			QuizUtil.fetchQuizFromServer(false);
			if (SyncFlags.enabled) {
				return;
			}
			// start quiz submit task
			QuizUtil.submitQuizzes();
			if (SyncFlags.enabled) {
				return;
			}
			// start quiz result fetch task
			QuizUtil.checkQuizEvaluations();
			String reviewSync = com.elvonia.download2.AppConfig.getInstance().getJsonObject("sync").get("review_sync") + "";
			if (reviewSync != null && reviewSync.equalsIgnoreCase("true")) {
				if (SyncFlags.enabled) {
					return;
				}
				SyncReview.uploadReviews();			
			}
			if (SyncFlags.enabled) {
				return;
			}
			String notificationSync = com.elvonia.download2.AppConfig.getInstance().getJsonObject("sync").get("notification_sync") + "";
			if (notificationSync != null && notificationSync.equalsIgnoreCase("true")) {
				NotificationSync.syncAll();
			}
			if (SyncFlags.enabled) {
				return;
			}

			String noteSync = com.elvonia.download2.AppConfig.getInstance().getJsonObject("sync").get("notes_sync") + "";
			if (noteSync != null && noteSync.equalsIgnoreCase("true")) {
				NoteSync.getInstance().createNotes();
				if (SyncFlags.enabled) {
					return;
				}

				NoteSync.getInstance().updateNotes();
				if (SyncFlags.enabled) {
					return;
				}
				NoteSync.getInstance().fetchAllNotes();
				if (SyncFlags.enabled) {
					return;
				}

				NoteSync.getInstance().deleteNotes();
			}

			if (SyncFlags.enabled) {
				return;
			}

			String course_status_sync = com.elvonia.download2.AppConfig.getInstance().getNested("sync", "course_status_sync");
			// Unlike the other keys, this one is read through getNested and compared
			// case-sensitively.
			if (course_status_sync != null && course_status_sync.equals("true")) {
				CourseStatusSync.uploadCourseStatus();
				if (SyncFlags.enabled) {
					return;
				}
				CourseStatusSync.getCourseStatus(false);
			}
			
			// The settings sync runs on every pass, with no sync key of its own.
			DeviceAndProductSync.syncSettings();
			
			if (SyncFlags.enabled) {
				return;
			}
			// getString throws on a missing key, which lands in the catch below.
			String search_sync = com.elvonia.download2.AppConfig.getInstance().getJsonObject("sync").getString("search_sync");
			if (search_sync.equals("true")) {
				SearchDataUploader.uploadSearchData();
			}
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().error(TAG + " " + e.getMessage());
		}
	}

	public static void syncViewHistory() {
		// Read before the try, so an exception here is not caught in this method.
		JSONObject jsonObject = com.elvonia.download2.AppConfig.getInstance().getJsonObject("sync");

		View_History_sync: try {

			if (SyncFlags.enabled) {
				// Breaking out of the labeled try skips everything after it, including the content
				// drive check at its end.
				break View_History_sync;
			}

			SubscriptionSync.syncSubscriptions(false);
			if (SyncFlags.enabled) {
				break View_History_sync;
			}

			String objVideo = jsonObject.get("video_view_history_sync") + "";
			if (objVideo != null && objVideo.equalsIgnoreCase("true")) {
				VideoViewSync.uploadVideoViewHistory();
				if (SyncFlags.enabled) {
					break View_History_sync;
				}
				VideoViewSync.updateVideoViewHistory(false);
				if (SyncFlags.enabled) {
					break View_History_sync;
				}
			}
			SdCardValidator.getInstance().checkContentDrive();
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().error(TAG + " " + e.getMessage());
		}
	}

	/**
	 * Downloads and uploads forms.
	 */
	public static void syncForms() {
		try {
			if (SyncFlags.enabled) {
				return;
			}
			// Forms are downloaded before any are uploaded; a set flag between the two skips the
			// upload.
			com.elvonia.data.FormHandler.downloadForms();
			if (SyncFlags.enabled) {
				return;
			}
			com.elvonia.data.FormHandler.uploadForms();
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().error(TAG + " Syncjob 3" + e.getMessage());
		}
	}
 
	/**
	 * Reads the use_appstore setting; no upgrade is run.
	 *
	 */
	public static void upgradeApp() {
		try {
			boolean isUseAppstore = Boolean.parseBoolean(com.elvonia.download2.AppConfig.getInstance().get("use_appstore"));
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().error(TAG + " upgradeApp " + e.getMessage());
		}
	}

        /**
	 * Get the languages from server and store into the db.
	 *
	 */
	public static void downloadLanguages() {
            try {
                    String uid = LogHolder.getLogger().getSession().getUserId();
                    String portalDomain = AppConfig.getInstance().get("PORTALDOMAIN");
                    String url = portalDomain + "/api/getalllanguages";
                    url += "?uid=" + uid + "&auth=true";
                    HttpHelper httpHelper = new HttpHelper();
                    ApiResult rslt = httpHelper.get(url);
                    if (rslt.getStatusCode() == ApiResult.STATUS_OK) {

                            JSONArray json =  new JSONArray( rslt.getBody());
                            for (int i =0; i < json.length(); i ++) {
                                    JSONObject lang =  json.getJSONObject(i);
                                    // Each language object is stored as its full JSON text, keyed
                                    // by its tid.
                                    ObjectHandler.saveObject("lang", lang.getString("tid"), "content", lang.toString());
                            }
                    }
            } catch(Exception e) {
                    // Failures here are only printed to standard error, not sent to the app logger
                    // as in the other methods.
                    e.printStackTrace();
            }
	}
}
