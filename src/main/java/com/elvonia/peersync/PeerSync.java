/*
 * Supports syncing objects and files with a peer reached at the configured HOTSPOTIP address. It
 * finds the local file for a download entry, lists files under the document root as JSON, reads
 * related or typed objects through ObjectHandler, and merges the peer's modified objects with
 * local ones by objectid and timestamp. Errors are swallowed and turned into null, "" or "[]"
 * instead of being thrown, so callers must read those values as "nothing found".
 */
package com.elvonia.peersync;

import com.elvonia.app.FileUtils;
import com.elvonia.app.LogHolder;
import com.elvonia.download2.ApiResult;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.DownloadList;
import com.elvonia.download2.HttpHelper;
import com.elvonia.data.ObjectHandler;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PeerSync {

    /**
     * A type containing "content" reads contentpath and one containing "poster" reads posterpath;
     * any other type resolves an empty folder name. The file is returned only if it is a regular
     * file, and null comes back for a missing entry, a missing key or anything else.
     */
    public File findLocalFile(String url, String type) {
        try {
            JSONObject currentdownloadobject = DownloadList.getDownloadEntry(url);
            String folder = "";
            if(type.contains("content")){
                folder = "contentpath";
                folder = currentdownloadobject.getString(folder);
            }else if(type.contains("poster")){
                folder = "posterpath";
                folder = currentdownloadobject.getString(folder);
            }
            String localfile = CommonUtils.resolveInternalPath(folder);
            if (Boolean.parseBoolean(AppConfig.getInstance().get("PATH_ENCODE")))
                localfile = FileUtils.encodePath(localfile);
            File temp = FileUtils.resolveDocumentFile(localfile);
            if (temp.isFile())
                return temp;
        } catch (Exception ex) {

        }

        return null;
    }

    /**
     * An empty local list returns the server text unchanged, and empty server text gives "[]".
     * Otherwise server objects are kept when absent locally or strictly newer: server {objectid a,
     * timestamp 5} against local {a, 3} is kept, against local {a, 5} dropped. Objects that exist
     * only locally never appear in the result.
     */
    public String mergeModifiedObjects(String type){
        try {
            JSONArray mergeResult = new JSONArray();
            String serverContentObject = fetchContentFromServer(type);
            String localContentObject = getModifiedObject(type);
            if(serverContentObject.length()>0) {
                if (localContentObject.length() > 0) {
                    JSONArray serverObjArray = new JSONArray(serverContentObject);
                    JSONArray localObjArray = new JSONArray(localContentObject);
                    // Keep server objects that are newer than the local copy or not present locally
                    for(int lk=0;lk<serverObjArray.length();lk++){
                        JSONObject serverContentJson = (JSONObject) serverObjArray.get(lk);
                        boolean present = false;
                        // The scan stops at the first local object with the same objectid, and
                        // only that match's timestamp is compared.
                        for (int i = 0; i < localObjArray.length() && !present; i++) {
                            JSONObject localContentJson = (JSONObject) localObjArray.get(i);
                            present = serverContentJson.getString("objectid").equals(localContentJson.getString("objectid"));
                            if (present && serverContentJson.getLong("timestamp") > localContentJson.getLong("timestamp"))
                                mergeResult.put ( serverContentJson );
                        }
                        if (!present)
                            mergeResult.put(serverContentJson);
                    }
                } else {
                    return serverContentObject;
                }
            }
            return mergeResult.toString();
        }catch (Exception ex){
            LogHolder.getInstance().getLogger().error(" PeerSync getobjectmodified function error -" + ex.getMessage());
        }
        return "";
    }

    public String getLocalObjects(String clientid,String type, String jsonkey){
        try {
            // Returns the array under jsonkey as text; bad JSON or a missing key gives "[]".
            String relatedJson = ObjectHandler.getRelatedObjectsJson(clientid, type, jsonkey);
            JSONObject listJson = new JSONObject(relatedJson);
            return listJson.getJSONArray(jsonkey).toString();
        }catch (Exception ex){
            return "[]";
        }
    }

    public String getObjects(String clientid,String type, String jsonkey, String responseid){
        try {
            // Same as getLocalObjects, but passes responseid on to
            // ObjectHandler.getRelatedObjects.
            String relatedJson = ObjectHandler.getRelatedObjects(clientid, type, jsonkey, responseid);
            JSONObject listJson = new JSONObject(relatedJson);
            return listJson.getJSONArray(jsonkey).toString();
        }catch (Exception ex){
            return "[]";
        }
    }

    public String fetchContentFromServer(String type){
        try {
            // Asks the peer for modified objects of this type; a non-OK status returns "", which
            // mergeModifiedObjects treats as nothing from the server.
            String serverurl = AppConfig.getInstance().get("HOTSPOTIP") + "/peersync/getmodifiedobjectbytype?type=" + type ;
            ApiResult response = new HttpHelper().get(serverurl);
            if (response.getStatusCode() == ApiResult.STATUS_OK) {
                return response.getBody();
            }else{
                return "";
            }
        }catch (Exception ex){
            LogHolder.getInstance().getLogger().error(" PeerSync getContentFromServer function error -" + ex.getMessage());
        }
        return "";
    }

    public String getModifiedObject(String type) {
        try {
            String modifiedObjectJson = ObjectHandler.getObjectsOfType(type);
            if(modifiedObjectJson.length()>0) {
                try {
                    // The value under the type key is read as a string; mergeModifiedObjects
                    // parses it as a JSON array.
                    JSONObject modifiedObject = new JSONObject(modifiedObjectJson);
                    if (modifiedObject.has(type))
                        return modifiedObject.getString(type);
                } catch (Exception ex) {
                    LogHolder.getInstance().getLogger().error(" PeerSync getobjectmodified function error -" + ex.getMessage());
                }
            }else{
                return "";
            }
        }catch (Exception ex){

        }
        return "";
    }

    public String listLocalUrls(String folder){
        JSONArray localFilePath = new JSONArray();
        try {
            String configRoot = AppConfig.getInstance().get("documentroot");
            configRoot = CommonUtils.normalizePath(configRoot);

            // Builds documentroot/folder/ with exactly one slash between them, then encodes the
            // whole path before listing.
            String newfolder = configRoot;
            if (!newfolder.endsWith("/"))
                newfolder = newfolder + "/";
            newfolder = newfolder + folder + "/";
            newfolder = FileUtils.encodePath(newfolder);
            List<File> folderList = FileUtils.listFilesRecursive(newfolder);
            for(int i=0;i<folderList.size();i++){
                File elems = folderList.get(i);
                if(!elems.isDirectory()){
                    String urlencodefile = elems.getAbsolutePath();
                    // The leading slash is added only for the isEncodedPath check; it is set once
                    // and kept for the rest of the loop.
                    if(!folder.startsWith("/"))
                        folder="/" + folder;
                    if(CommonUtils.isEncodedPath(folder))
                        urlencodefile = FileUtils.decodePath(elems.getAbsolutePath());
                    // Strips the document root prefix so each localurl is relative to it, e.g.
                    // root "/data" and "/data/pics/a.png" give "/pics/a.png".
                    if(urlencodefile.startsWith(AppConfig.getInstance().get("documentroot")))
                        urlencodefile = urlencodefile.replaceFirst(AppConfig.getInstance().get("documentroot"),"");
                    JSONObject urlobj = new JSONObject();
                    urlobj.put("localurl", urlencodefile);
                    localFilePath.put(urlobj);
                }
            }
            return localFilePath.toString();

        }catch (Exception ex){
            return "[]";
        }
    }
}
