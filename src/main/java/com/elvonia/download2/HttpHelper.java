/*
 * Performs HTTP work for the download code. It builds request URLs with device, language and
 * version parameters, can route calls through a configured smart hub, and downloads whole files,
 * byte ranges or HLS playlists with their segments. For an HLS download the path is downloadM3u8 →
 * get → getM3u8Segments → downloadAllSegments → downloadFile for each segment; the playlist is
 * then written out and the download is marked complete. The constructor fills static device fields
 * that the static buildUrl reads, so a HttpHelper must be built before those values are anything
 * but "". Queue flags are polled between downloads, so pausing or cancelling takes effect at
 * segment or request boundaries.
 */
package com.elvonia.download2;

import com.elvonia.data.NotificationStore;
import com.elvonia.data.ObjectHandler;
import com.elvonia.http.HttpResponse;
import com.elvonia.http.HttpUtils;
import com.elvonia.http.MultipartUploader;
import com.elvonia.app.FileUtils;
import com.elvonia.app.LogHolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public  class HttpHelper {

	/**
	 * Static, so it is resolved once when the class loads and shared by all instances and static
	 * helpers.
	 */
	private static Logger logger= LogHolder.getLogger().getLogger();
	/**
	 * Static, so each constructor call refreshes these two fields for every instance and for
	 * buildUrl.
	 */
	private static String deviceId="";
	private static String deviceImei="";
	private String logTag="HttpHepler";

	public HttpHelper(){

		deviceId=LogHolder.getLogger().getStorage().getDeviceId();
		deviceImei=LogHolder.getLogger().getStorage().getDeviceImei();

	}

	/**
	 * If building the result throws, the error is logged and the -1 empty result is returned in
	 * its place.
	 */
	private  ApiResult newResult(int statuscode,String content){
		
		ApiResult resultApi=ApiResult.empty();
		try{
			resultApi=new ApiResult(statuscode, content);	
		}
		catch(Exception e){
			logger.error(logTag +"handleErrorCode "+ e.getMessage());
		}
		return resultApi;
	}

	/**
	 * Splits the playlist text on commas, so each element after the first begins with the segment
	 * name that followed an EXTINF line. For AES-128 playlists it drops element 0 and then the
	 * element originally at index 2. Each slot i below the last is then overwritten with the text
	 * before the first '#' in slot i+1. Example:
	 * "..#EXTINF:10,\nseg1.ts\n#EXTINF:10,\nseg2.ts\n#END" becomes ["\nseg1.ts\n", "\nseg2.ts\n",
	 * raw last]. Callers stop before the last slot. Returns null on any exception.
	 */
	public static String[]  getM3u8Segments(String files){

		try{

			String segments[]=files.split(",");
			
			if(files.contains("EXT-X-KEY:METHOD=AES-128")){

				List<String> segList = new ArrayList<String>(Arrays.asList(segments));
				segList.remove(0);		
				segList.remove(1);
				segments=segList.toArray(new String[0]);

			}
			
			for(int i=0; i<segments.length-1; i++){

				segments[i]=segments[i+1].split("#")[0];
				
			}
			
			return segments;

		}catch(Exception e){

			logger.error(" getM3U8Segments " +e.getMessage());

		}


		return null;

	}

	/**
	 * clear the downloaded file record
	*/
	public static void clearDownload(String id,String type){
		
		// Drops the stored file record of the given type first, then the download-list entry for
		// the same id.
		com.elvonia.download2.FileManager.removeFileRecord(id,type);
		com.elvonia.download2.DownloadList.removeEntry(id);
	}	
	
	/**
	 * Static and called by every request method. Each call also stores the current user agent in
	 * AppConfig under "useragentdetail". A URL containing "auth=true" is sent with useragent=true.
	 */
	public static String buildUrl(String url) { 
			
		//user agent
		String agent="false";
		String useragent = LogHolder.getLogger().getStorage().getUserAgent();     
		AppConfig.getInstance().set("useragentdetail",useragent);

		if(url.contains("auth=true")) {
			agent="true";
		}  
		
		String langID = ObjectHandler.getUserLanguages();
		
		
		// The user's language is added only to URLs on the configured API domain. A "?" is
		// inserted first when the URL has no query, giving "...?&lang=".
		if(!url.contains("&lang") && langID.length()>0 && url.startsWith(AppConfig.getInstance().get("APIDOMAIN"))){
			if(!url.contains("?"))
				url +="?";
			url +="&lang="+langID;
		}
		
		// Runs when any one of the four markers is missing and then appends all of them, plus
		// deviceid and a uid. Example: "A/list" on API domain A, language 5, device id D, empty
		// IMEI →
		// "A/list?&lang=5&macaddress=D&deviceid=D&deviceimei=D&useragent=false&api_version=V&uid=token".
		if(!url.contains("macaddress=") || !url.contains("deviceimei=") || !url.contains("useragent=") || !url.contains("api_version=")) {

			String separator="?";

			if(url.contains("?")) {
				separator ="&";
			}

			// fall back to the device id when no IMEI is known
			if(deviceImei==null || deviceImei.equals("")) {
				// Because the field is static, this fallback also applies to later calls.
				deviceImei=deviceId;
			}

			url += separator+"macaddress="+deviceId+"&deviceid="+deviceId+"&deviceimei="+deviceImei+"&useragent="+agent+"&api_version="+AppConfig.getInstance().get("API_VERSION");

			if(!url.contains("uid=")) 
			{
				String token = LogHolder.getLogger().getPreferences().getToken();
				url +="&uid="+token;
			}
			
			String  lang = AppConfig.getInstance().get("use_lang");

			// Skipped when the earlier language step already added "&lang". Otherwise the stored
			// "lang" preference is used if use_lang parses as true, and a fixed id if not.
			if(!url.contains("&lang")) 
			{
				if (Boolean.parseBoolean(lang)) 
				{
					String lid = LogHolder.getLogger().getPreferences().getValue("lang");
					url +="&lang="+lid;
				}
				else
				{
					url +="&lang="+"843";
				}
			}
			
		}
		return url;
	}
	 
	
	/**
	 * Ignores its url argument. It returns the configured smarthubip only when issmarthub parses
	 * as true, and "" otherwise; callers treat a non-empty result as the switch for hub routing.
	 */
	public static String getSmartHubIp(String url){
		
		String smarthub_ip = "";
		
		try {

			if(Boolean.parseBoolean(AppConfig.getInstance().get("issmarthub"))){
				return  AppConfig.getInstance().get("smarthubip");
			}

		} catch (Exception e) {
			
		   logger.error(" getSmartHubIP " +e.getMessage());

		}

		return  smarthub_ip;

	}

	/**
	 * service call along with token
	 */
	public ApiResult get(String getUrl) {
		// A null or empty URL yields status 500 with a message. The hub check runs before
		// buildUrl, and when a hub is set the request is either forwarded to the hub or sent
		// straight to a rewritten host. If an exception escapes before any response exists, the -1
		// empty result is returned.
		HttpResponse resultHttp = null;
		String url_new = getUrl;
		try {
			
			if(getUrl==null || getUrl.length() == 0)
				return newResult(ApiResult.STATUS_SERVER_ERROR, "getUrl is empty");

			String smarthub_ip = getSmartHubIp(getUrl);
			url_new = buildUrl(getUrl);

			if(smarthub_ip.length()>0){
				
				try {
					
					// Only a URL containing all of downloadcontent, m3u8 and redirect=true skips
					// the relay. Every other URL is sent to the hub as the JSON array [url], and
					// the status and data fields of the hub's reply become the result.
					if(!url_new.contains("downloadcontent") || !url_new.contains("m3u8") || !url_new.contains("redirect=true")){

						String url = smarthub_ip+"/platformservice/api/platformutil/makeHttpGetCall";
						JSONArray hubRequest =new JSONArray();
						hubRequest.put(url_new);

						final String data=hubRequest.toString();
						resultHttp	=HttpUtils.httpPostJson(url,data);
						JSONObject hubReply = new JSONObject(resultHttp.body);

						return newResult(hubReply.getInt("status"), hubReply.getString("data"));
						
					}
						
					// For the direct case the API and portal domains are swapped for the hub
					// address before auth signing.
					url_new =	CommonUtils.normalizePath(url_new);

					url_new	= url_new.replace(AppConfig.getInstance().get("APIDOMAIN"), smarthub_ip);
					url_new	= url_new.replace(AppConfig.getInstance().get("PORTALDOMAIN"), smarthub_ip);
					
				}catch (Exception e) {

					return newResult(resultHttp.statusCode, resultHttp.body);
					
				}

			}
		
			// Signing happens after any host rewrite, as the last step before the GET is sent.
			if(url_new.contains("auth=true"))
				url_new =	com.elvonia.auth.AuthUtils.getAuthenticatedUrl(url_new, "GET");
			
			resultHttp=HttpUtils.httpGet(url_new);
			
			return newResult(resultHttp.statusCode, resultHttp.body);

		} catch (Exception e) {
			logger.error(logTag +"failed url : "+url_new +" "+ e.getMessage());
		}

		// no response was received
		if(resultHttp==null)
			return ApiResult.empty();

		return newResult(resultHttp.statusCode, resultHttp.body);

	}

	/**
	 * Unlike get, the URL is built before the hub check. The hub receives [url, data] on its POST
	 * relay; without a hub the data is sent as a form post. Any uncaught failure returns status 0
	 * with body "Exception".
	 */
	public ApiResult post( String getUrl, String data) {

		String url_new = getUrl;

		try {

			url_new = buildUrl(getUrl);

			// for smarthub 
			String smarthub_ip = getSmartHubIp(url_new);
			if(smarthub_ip.length()>0){
				String url = smarthub_ip+"/platformservice/api/platformutil/makeHttpPostCall";
				JSONArray hubRequest =new JSONArray();
				hubRequest.put(url_new);
				hubRequest.put(data);

				final String datapost=hubRequest.toString();
				HttpResponse resultData = null;
				try {
					resultData	=HttpUtils.httpPostJson(url,datapost);
					JSONObject finalData =new JSONObject(resultData.body);

					return newResult(finalData.getInt("status"), finalData.getString("data"));
				} catch (Exception e) {

					e.printStackTrace();
					return newResult(resultData.statusCode, resultData.body);

				}


			}

			// check for auth=true
			if(url_new.contains("auth=true"))
				url_new =	com.elvonia.auth.AuthUtils.getAuthenticatedUrl(url_new, "POST");

			HttpResponse resultHttp	=HttpUtils.httpPostForm(url_new,data);
			return newResult(resultHttp.statusCode, resultHttp.body);

		} catch (Exception e) {
			logger.error(logTag +" Get Post failed url : "+url_new +" "+ e.getMessage());
		}

		return  newResult(0, "Exception");
	}

	/**
	 * Builds and signs the URL, resolves the local path and then streams the response to that
	 * path. Both 200 and 206 are reported as 200 with an empty body, so callers test a single
	 * code. Other statuses pass through, and an exception gives -1.
	 */
	public ApiResult downloadFile(String m3u8url,String localpath,boolean auth) { 
		
		logger.error(logTag +"downloadFile : "+m3u8url);
		
		ApiResult apiResult=ApiResult.empty();

		String url = m3u8url;

		try {

			url = buildUrl(m3u8url);

			if(url.contains("auth=true"))
				url = com.elvonia.auth.AuthUtils.getAuthenticatedUrl(url, "GET");
			
			localpath = CommonUtils.resolveInternalPath(localpath);
			
			String smarthub_ip = getSmartHubIp(url);

			// Here the host is rewritten after auth was applied, the reverse of get.
			if(smarthub_ip.length()>0){
				url = CommonUtils.normalizePath(url);
				url	= url.replace(AppConfig.getInstance().get("APIDOMAIN"), smarthub_ip);
				url	= url.replace(AppConfig.getInstance().get("PORTALDOMAIN"), smarthub_ip);
			}

			HttpResponse	resultHttp= HttpUtils.httpDownload(url,localpath,false);

			if (resultHttp.statusCode==ApiResult.STATUS_OK||resultHttp.statusCode==ApiResult.STATUS_PARTIAL) {
				return new ApiResult(ApiResult.STATUS_OK, ApiResult.EMPTY_BODY);
			} else if(resultHttp != null){
				return new ApiResult(resultHttp.statusCode, resultHttp.body);
			}


		} catch (Exception e) {
			logger.error(logTag+"failed url : "+url + e.getMessage());
		}

		

		return apiResult;
	}

	/**
	 * Returns [downloaded count, playlist text, last status code as text]. Files already on disk
	 * count as downloaded. A segment rejected by the folder check adds nothing to the count.
	 */
	public String[] downloadAllSegments(String m3u8Url,String segInfos[],String key,String m3u8ResultData){
		
		int count =0;
		String errorCode="0";
		String playlist	=m3u8ResultData;
		
		try {
			
			DownloadQueue queue = LogHolder.getLogger().getQueue();
			
			// Stops before the last element because getM3u8Segments leaves raw text in that slot.
			for(int i=0;i<segInfos.length-1;i++){
				
				//flag to check if the file is canceled or not
				if(queue.isFileCancelled(key)){
					logger.error(logTag + " File is Cancelled ");
					errorCode="211";
					return new String[]{ String.valueOf(count), playlist,errorCode};
				}
				
				if(queue.isPaused() || queue.isFilePaused(key)) {
					logger.error(logTag + " File is paused ");
					errorCode="210";
					return new String[]{ String.valueOf(count), playlist,errorCode};
				}

				// Removes the newlines that getM3u8Segments leaves around each name.
				String segFileName =segInfos[i].replaceAll("(\\r|\\n)", "");
				String segUrl;
				
				// Absolute segment URLs take their file name from the fname query parameter, or
				// else from the last part of their path.
				// Relative names are resolved against the playlist's directory.
				if(segFileName.toLowerCase().startsWith("http")){
					segUrl=segFileName;
					segFileName = CommonUtils.extractQueryParams(segFileName).get("fname");
					if(segFileName==null) segFileName = new File(new java.net.URL(segUrl).getPath()).getName();
				}
				else {
					// Example: playlist "h/v/list.m3u8" and segment "s1" give "h/v/s1".
					segUrl=m3u8Url.substring(0,m3u8Url.lastIndexOf("/")) + "/" +  segFileName ;
				}
				
				// Files are saved with ".ts" appended, e.g. "s1" → "s1.ts", in the same folder as
				// the playlist file key.
				if(!segFileName.contains(".ts")) segFileName=segFileName+".ts";	
				String segDir = key.substring(0, key.lastIndexOf("/"));
				String segPath = segDir + "/" + segFileName;
				
				String segPathDecoded =segPath;
				String segDirDecoded =segDir;

				// The folder check and the existence test use the decoded forms, while the
				// download itself is given the undecoded path.
				if(CommonUtils.isEncodedPath(segPath)){

					segPathDecoded	=FileUtils.decodePath(segPath);
					segDirDecoded	=FileUtils.decodePath(segDir);

				}

				// Keeps names such as "../x.ts" from writing outside the playlist's folder.
				if(!isWithinFolder(segPathDecoded, segDirDecoded)){
					logger.error(logTag + " Segment path outside download folder : " + segFileName);
					continue;
				}
				
				if(!new File(segPathDecoded).exists()){
					
					ApiResult segmentResult =downloadFile(segUrl,segPath,false);
					errorCode=String.valueOf(segmentResult.getStatusCode());
					if(segmentResult.getStatusCode()==ApiResult.STATUS_OK){
						logger.info(logTag + " Segment file downloaded successfully = " +segUrl);
						count++;
						playlist	=playlist.replace(segUrl, segFileName);
					}

				}
				else
				{
					// A segment already on disk counts as a success, so an interrupted download
					// resumes where it stopped.
					errorCode="200";
					count++;
					playlist	=playlist.replace(segUrl, segFileName) ;
				}
				
			}

			
		} catch (Exception e) {
			logger.error(" Error in downloadAllSegments "+e.getMessage());
		}

		return new String[]{ String.valueOf(count), playlist,errorCode};

	}

	/**
	 * Compares canonical paths, so ".." and symlinks are resolved first. The trailing separator
	 * keeps "/a/bc" from matching folder "/a/b". An empty folder means the filesystem root, and an
	 * IOException returns false.
	 */
	private static boolean isWithinFolder(String path, String folder){
		try {
			String base = new File(folder.length() == 0 ? File.separator : folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	
	/**
	 * Returns the -1 empty result when the file or the whole queue is stopped, on any other
	 * unlisted status, and on exceptions. 200 is returned only after a completed download.
	 */
	public ApiResult rangeDownload(String m3u8url, String key){ 
		
		ApiResult apiResult=ApiResult.empty(); 
		logger.error(logTag + "rangeDownload : "+m3u8url);
		String url = m3u8url;
		try {

			url=buildUrl(m3u8url);
			
			if(url.contains("auth=true"))
				 url =com.elvonia.auth.AuthUtils.getAuthenticatedUrl(url, "GET");

			if(LogHolder.getLogger().getQueue().isFileStopped(key))
				return apiResult;

			if(LogHolder.getLogger().getQueue().isStopped())
				return apiResult;

			String fid="";
			// The record is looked up by the URL as passed in, before buildUrl changes it.
			JSONObject predata=FileManager.getDownloadedFileDetails(m3u8url);
			if(predata.has("id")) fid = predata.getString("id");
			
			String smarthub_ip = getSmartHubIp(url);
			if(smarthub_ip.length()>0){
				url = CommonUtils.normalizePath(url);
				url	= url.replace(AppConfig.getInstance().get("APIDOMAIN"), smarthub_ip);
				url	= url.replace(AppConfig.getInstance().get("PORTALDOMAIN"), smarthub_ip);
			}

			LogHolder.getLogger().getStorage().clearAll();
			
			HttpResponse	httpResponse = HttpUtils.httpRangeDownload(url,key);
			
			//Handle the user Meta response
			if(url.contains("/api/download/usermeta")){
				return  new ApiResult(httpResponse.statusCode, ApiResult.EMPTY_BODY);				
			}
			
			//Handle the Progress Header content in the response header
			else if(httpResponse.statusCode==ApiResult.STATUS_PROGRESS || httpResponse.statusCode==ApiResult.STATUS_PAUSED || httpResponse.statusCode==ApiResult.STATUS_STOPPED){
				return new ApiResult(httpResponse.statusCode, ApiResult.EMPTY_BODY);
			}
			//Handle the unknown status response
			else if(httpResponse.statusCode==ApiResult.STATUS_UNKNOWN){
				return new ApiResult(httpResponse.statusCode, httpResponse.body);				
			}
			else if(httpResponse.statusCode==304 || httpResponse.statusCode==416 || httpResponse.statusCode==403 ||  httpResponse.statusCode==ApiResult.STATUS_BAD_REQUEST || httpResponse.statusCode==ApiResult.STATUS_NOT_FOUND || httpResponse.statusCode == 507)
			{
				logger.error(m3u8url+" is not downlonloaded \n Error code "+httpResponse.statusCode);
				//remove from download manager
				if(fid!=null && fid.length()>0){

					String objectId 	= predata.getString("objectid");
					if(objectId.length()>0 && predata.getString("type").equals("content")){ 

						String objectType 	= ObjectHandler.getObjectType(objectId);
						String dcont 		= ObjectHandler.getObjectProperty(objectType,objectId,"content");

						if(dcont.length()>0){
							JSONObject contentObj = new JSONObject(dcont);
							logDownloadEvent(contentObj.getString("title")+"File is not downloaded \n Error code is "+httpResponse.statusCode,m3u8url);

						}

					}
					LogHolder.getLogger().getQueue().removeFile(key);
					clearDownload(fid,"FILEDOWNLOAD");
					logger.error(logTag +  " Removed file from download error code : " +httpResponse.statusCode);

					return new ApiResult(httpResponse.statusCode, httpResponse.body);
				}

				return apiResult;

			}

			else if(httpResponse.statusCode!=ApiResult.STATUS_OK && httpResponse.statusCode!=ApiResult.STATUS_PARTIAL){
				return apiResult;
			}
			
			
			String notificationMsg = "";
			// A stored notification message for the file is logged as a download event and
			// triggers the completion callback; with no message, neither runs.
			if(fid!=null && fid.length()>0){
				String notification=NotificationStore.getNotificationMessage(fid);
				if(notification!=null && notification.length()>0) notificationMsg = notification;
			}

			if(notificationMsg.length()>0) {
				logDownloadEvent(notificationMsg,m3u8url);
				updateDownloadCount(m3u8url);
			}
			com.elvonia.download2.DownloadList.markComplete(m3u8url);

			return new ApiResult(ApiResult.STATUS_OK, ApiResult.EMPTY_BODY);

		} catch (Exception e) {
			logger.error( logTag + "failed url : " + url + e.getMessage());
		}

		return apiResult;
	}
	
	/**
	 * Sends a GET to the record's update_oncomplete URL, if it has one. The response is ignored.
	 */
	public void updateDownloadCount(String url){
		
		ApiResult result = ApiResult.empty();
		JSONObject resultObj= new JSONObject();
		
		try {
			
			JSONObject predata=FileManager.getDownloadedFileDetails(url);
			
			if(predata==null){
				return;
			}
			
			if(predata!=null && predata.has("update_oncomplete") && predata.getString("update_oncomplete").length()>0){
				get(predata.getString("update_oncomplete"));
			}
			
		} catch (Exception e) {
			logger.error(logTag + " updateDownloadCount "+e.getMessage());
		}
	}
	

	
	public ApiResult downloadM3u8(String m3u8url, String key) { 
		
		ApiResult apiResult=ApiResult.empty();

		try {
			
			logger.info("m3u8 file downlaod call  :" +m3u8url);
			
			// The ".len" file next to the playlist holds the segment-array length recorded at
			// download time.
			File segInfoFile = new File(key + ".len");
			
			apiResult=get(m3u8url);
			
			// Any playlist fetch status other than 200 is returned unchanged.
			if(apiResult.getStatusCode()!=ApiResult.STATUS_OK) return apiResult;
			
			String result = apiResult.getBody();
			
			String segInfos[] = getM3u8Segments(result);
			
			if( segInfos.length==0 ){
				logger.error(logTag + " No segment files available to download " );
				return apiResult;
			}
			
			FileUtils.ensureParentDirs(key);

			boolean mkdir = FileUtils.createFileIfAbsent(segInfoFile.getAbsolutePath());
			logger.info(logTag + " Length File path = " +segInfoFile.getAbsolutePath() +"\n flag ="+mkdir); 
			boolean isfileWritten = FileUtils.writeStringToFile(segInfoFile.getAbsolutePath(),String.valueOf(segInfos.length),false);

			logger.info(logTag  + " Size of the length File = " + segInfos.length + "\n Is file written ="+isfileWritten);
			
			String segmentSummary[] = downloadAllSegments(m3u8url,segInfos,key,result);
			
			int segdownloadCount = Integer.parseInt(segmentSummary[0]);
			String downloadreault = segmentSummary[1];
			String errorCode = segmentSummary[2];
			
			// The download is complete only when the last status was 200 or 206 and the count
			// equals length minus one. Example: with 4 slots, 3 segments must succeed.
			if(errorCode.equalsIgnoreCase("206") || errorCode.equalsIgnoreCase("200")){
				if( segInfos.length-1 == segdownloadCount){

					// Key lines in an encrypted playlist are rewritten before the playlist is
					// stored.
					if(downloadreault.contains("EXT-X-KEY:METHOD=AES-128")){

						try {
							downloadreault = FileManager.resolveAesKeyUrl(downloadreault);
						} catch (Exception e) {
							System.out.println("Exception in spliting server side encrypted m3u8 file");
						}

					}

					//write the modified m3u8 file to the external storage 
					FileUtils.writeStringTo(com.elvonia.crypto.CryptoFactory.createEncryptingStream(key),downloadreault,false);
					
					// For an encoded key, both the playlist and its ".len" file are moved, and the
					// unmoved playlist file is then deleted.
					File encryptM3u8File = new File(key);
					
					if(CommonUtils.isEncodedPath(key)){
						CommonUtils.moveEncodedFile(key);
						CommonUtils.moveEncodedFile(segInfoFile.getAbsolutePath());
						encryptM3u8File.delete();
					}
					
					//m3u8 file download complete so add file to log
					
					String notificationMsg = "";
					// Here the file id comes from NotificationStore, whereas rangeDownload takes
					// it from FileManager.
					String fid= NotificationStore.getDownloadedFileId(m3u8url);
					if(fid!=null && fid.length()>0){
						String notification=NotificationStore.getNotificationMessage(fid);
						if(notification!=null && notification.length()>0) notificationMsg = notification;
					}

					if(notificationMsg.length()>0) {
						logDownloadEvent(notificationMsg, m3u8url);
						updateDownloadCount(m3u8url);
					}

					com.elvonia.download2.DownloadList.markComplete(m3u8url);
					
				}else{

					logger.error(logTag + " Total downloaded segment files = " + segdownloadCount +" \n Total segment files = "+ segInfos.length);
					
					// Returns 206 with a message so the caller can retry; segments already on disk
					// are reused.
					apiResult=newResult(ApiResult.STATUS_PARTIAL, " Segment Files are not downloaded completly");

				}

			}else{
				// Example: a playlist yielding one slot runs no loop, so the code stays "0" and
				// status 0 is returned.
				int errorcode = Integer.parseInt(errorCode);
				logger.error(logTag + " M3u8 file is not downloaded " + errorCode);
				apiResult = newResult(errorcode, "");
			}
			

		} catch (Exception e) {
			logger.error(logTag + " Downloadm3u8 failed " + m3u8url +" \n Error msg = "+ e.getMessage() );
		}

		return apiResult;
	}


	/**
	 * Sends the file as a multipart part named "file". An exception gives the -1 result.
	 */
	public ApiResult uploadFile(String postUrl, String filePath) {
		ApiResult apiResult = ApiResult.empty();
		logger.info("upload file call:"+postUrl);

		try {
			File file = new File(filePath);
			MultipartUploader multipart = null;
			HttpResponse response = null;

			multipart = new MultipartUploader(postUrl, "UTF-8");

			multipart.addFilePart("file", file);

			response = multipart.finish();

			return newResult(response.statusCode, response.body);

		} catch (Exception e) {
			logger.error(logTag + " uploadFile "+postUrl + e.getMessage());
		}

		return apiResult;
	}
	
	public void logDownloadEvent(String msg,String url){
		String urlimg=""; 
		
		// An empty message records nothing. Otherwise the message and URL are saved with an empty
		// image URL.
		if(msg.length()<=0) return;
		
		LogHolder.getLogger().getStorage().saveState(msg,url,urlimg);
	
	}

}
