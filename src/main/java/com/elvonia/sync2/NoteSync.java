/*
 * Pushes each logged-in user's pending note creations, updates and deletions to the server, and
 * pulls changed notes back into the local store, one user at a time. Every public method walks
 * ObjectHandler.getLoggedInUserIds(), appends the uid to an AppConstants endpoint and exchanges
 * JSON array text through HttpHelper. Each pass checks AppConstants.SyncFlags.enabled around its
 * network work and returns, abandoning the remaining users, once it is true. fetchAllNotes keeps a
 * per-user cursor in SyncSettings so that later calls ask only for notes changed since the last
 * one stored. An exception for one user is logged and the loop moves on to the next user.
 */
package com.elvonia.sync2;

import com.elvonia.download2.ApiResult;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.AppConstants;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.Logger;
import com.elvonia.data.ObjectHandler;
import com.elvonia.app.LogHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoteSync {

    /**
     * Prefix put in front of the info messages this class logs.
     */
    private String tag = "SyncDevice";
    private static NoteSync instance = null;
    private Logger logger = LogHolder.getInstance().getLogger();
    private AppConfig config = AppConfig.getInstance();

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static NoteSync getInstance() {
        if (instance == null)
            instance = new NoteSync();
        return instance;
    }

    //    1. get Notes to create and create on server, if failed log it
    public void createNotes() {
        // One HttpHelper serves every user in this pass.
        HttpHelper httpHelper = new HttpHelper();
        for (String uid : ObjectHandler.getLoggedInUserIds()) {
            try {
                // Checked before any work for this user; once the flag is true the method returns,
                // so later users are not processed in this call.
                if (AppConstants.SyncFlags.enabled) {
                    return;
                }

                // An empty uid ends the whole method rather than skipping to the next user.
                if (uid.length() <= 0) {
                    return;
                }
                // Pending notes arrive as one JSON array string; an empty string or "[]" (in any
                // case) means there is nothing to send, so the next user is tried.
                String strNotes = ObjectHandler.getNotesToCreate(uid);
                if (strNotes.length() <= 0 || strNotes.equalsIgnoreCase("[]")) {
                    logger.info(tag + "\n There is no notes to Create.. ");
                    continue;
                }

                // The whole array goes in one POST body; the uid is appended with "&", so the
                // endpoint URL is expected to carry a query string already.
                ApiResult i = httpHelper.post(AppConstants.ApiUrls.createNotesUrl + "&uid=" + uid, strNotes);

                // Re-checked after the request, so a flag set during the network call stops the
                // pass before the result is looked at.
                if (AppConstants.SyncFlags.enabled) {
                    return;
                }

                // Only the status code is examined; the response body is not read.
                if (i.getStatusCode() == ApiResult.STATUS_OK) {
                    logger.error("Notes uploaded successfully");
                } else {
                    logger.info(tag + "\n Failed to upload the notes ");
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("Error in create notes for user : " + uid + " message: " + e.getMessage());
            }
        }
    }

    // 2. fetch current notes to update and post on server, if failed log it
    public void updateNotes() {
        HttpHelper httpHelper = new HttpHelper();
        for (String uid : ObjectHandler.getLoggedInUserIds()) {
            try {
                if (AppConstants.SyncFlags.enabled) {
                    return;
                }

                if (uid.length() <= 0) {
                    return;
                }
                // Same flow as createNotes, using the pending-update list and updateNotesUrl; a
                // success is not logged, and only a non-OK status is.
                String strNotes = ObjectHandler.getNotesToUpdate(uid);
                if (strNotes.length() <= 0 || strNotes.equalsIgnoreCase("[]")) {
                    logger.info(tag + "\n There is no notes to Create.. ");
                    continue;
                }

                ApiResult i = httpHelper.post(AppConstants.ApiUrls.updateNotesUrl + "&uid=" + uid, strNotes);

                if (AppConstants.SyncFlags.enabled) {
                    return;
                }

                if (i.getStatusCode() != ApiResult.STATUS_OK) {

                    logger.info(tag + "\n Failed to upload the notes ");
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("Error in update notes for user" + uid + " message: " + e.getMessage());
            }
        }
    }

    //    3. get all notes,save to local database
    //    store locally
    public void fetchAllNotes() {
        for (String uid : ObjectHandler.getLoggedInUserIds()) {
            try {
                if (AppConstants.SyncFlags.enabled) {
                    return;
                }

                HttpHelper httpHelper = new HttpHelper();

                if (uid.length() <= 0) {
                    return;
                }

                // The cursor holds the 'changed' value of the last note saved; a missing or empty
                // one becomes "0", so the server is asked for every note.
                String lastNoteSyncTime = SyncSettings.getNotesLastSyncTime(uid);

                if (lastNoteSyncTime == null || lastNoteSyncTime.length() == 0) {
                    lastNoteSyncTime = "0";
                }
                ApiResult strNotes = httpHelper.get(AppConstants.ApiUrls.getNotesOfUserUrl + "&uid=" + uid + "&ts=" + lastNoteSyncTime);
                if (strNotes.getStatusCode() == ApiResult.STATUS_OK) {
                    String body = strNotes.getBody();
                    // An empty body skips this user.
                    if (body.length() <= 0 && body != null) {
                        continue;
                    }
                    // A body that is not a JSON array throws into the catch, so none of this
                    // user's notes are saved and the cursor stays as it was.
                    JSONArray jNotesList = new JSONArray(body.trim());
                    if (jNotesList.length() > 0) {
                        for (int i = 0; i < jNotesList.length(); i++) {
                            if (AppConstants.SyncFlags.enabled) {
                                return;
                            }
                            // optJSONObject gives null for entries that are not objects, and those
                            // entries are skipped.
                            JSONObject notes = jNotesList.optJSONObject(i);
                            if (notes != null) {

                                // An op of "delete" (in any case) removes the local note by its
                                // nid and leaves the cursor unchanged.
                                if (notes.getString("op").equalsIgnoreCase("delete")) {
                                    //remove the notes from database
                                    ObjectHandler.deleteNotes(notes.getString("nid"));

                                } else {
                                    // A note made locally before the server knew it is keyed as
                                    // temp_notes_<resourceid>_<duration>; for example, resourceid
                                    // 42 and duration 90 give temp_notes_42_90.
                                    String tempNoteIdPattern = "temp_notes_" +
                                            notes.getString("resourceid") +
                                            "_" +
                                            notes.getString("duration");

                                    // check whether this notes exist in local database with temp name
                                    boolean flag = ObjectHandler.hasUserNote(
                                            notes.getString("uid"), tempNoteIdPattern);
                                    // When such a temporary note exists, the server record is
                                    // saved under the temporary nid, with the server id kept in
                                    // server_nid, so the existing local object is updated instead
                                    // of a second copy being added.
                                    if (flag) {
                                        // if exists update its state and save on existing object
                                        notes.put("server_nid", notes
                                                .getString("nid"));
                                        notes.put("nid",tempNoteIdPattern);
                                    }
                                    // save or update
                                    ObjectHandler.addOrUpdateNotes(notes.toString());

                                    // The cursor is set after every saved note, so the value left
                                    // behind is the 'changed' of the last non-delete entry
                                    // processed.
                                    SyncSettings.setNotesLastSyncTime(uid, notes.getString("changed"));
                                }
                            }
                        }
                    }
                } else {
                    logger.info(tag + "\n Failed to Get All notes ");
                }
            } catch (Exception e) {
                // Logs the message only, then goes on to the next user.
                logger.error("Error in get All Notes = " + e.getMessage());
            }
        }
    }

    public void deleteNotes() {
        for (String uid : ObjectHandler.getLoggedInUserIds()) {
            try {
                if (AppConstants.SyncFlags.enabled) {
                    return;
                }

                HttpHelper httpHelper = new HttpHelper();

                if (uid.length() <= 0) {
                    return;
                }

                // The pending deletions are sent as one JSON array; an empty string or "[]" skips
                // to the next user.
                String strNotes = ObjectHandler.getNotesToDelete(uid);
                if (strNotes.length() <= 0 || strNotes.equalsIgnoreCase("[]")) {
                    logger.info(tag + "\n There is no notes to delete.. ");
                    continue;
                }

                // The server replies with the notes it deleted, and only those nids are removed
                // locally; a note missing from the reply is not removed here.
                ApiResult i = httpHelper.post(AppConstants.ApiUrls.deleteNotesUrl + "&uid=" + uid, strNotes);
                if (i.getStatusCode() == ApiResult.STATUS_OK) {
                    String body = i.getBody();
                    // An empty reply body leaves the local notes untouched for this user.
                    if (body.length() <= 0) {
                        continue;
                    }
                    JSONArray jNotesList = new JSONArray(body);
                    if (jNotesList.length() > 0) {
                        for (int index = 0; index < jNotesList.length(); index++) {
                            if (AppConstants.SyncFlags.enabled) {
                                return;
                            }
                            JSONObject notes = jNotesList.optJSONObject(index);
                            if (notes != null) {
                                ObjectHandler.deleteNotes(notes.getString("nid"));
                            }
                        }
                    }
                } else {
                    logger.info(tag + "\n Failed to delete the notes ");
                }
            } catch (Exception e) {
                // Any failure, including a reply that is not a JSON array, is logged and the next
                // user is tried.
                logger.error("Error in delete notes = " + e.getMessage());
            }
        }
    }
}
