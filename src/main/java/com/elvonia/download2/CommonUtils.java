/*
 * Gathers static helpers for the download code: time formatting and comparison, an HMAC request
 * signature, URL and query-string parsing, and reading and writing files under configured storage
 * roots. Most settings come from AppConfig, which must be loaded first, among them the roots
 * documentroot and sdcarddocumentroot, PATH_ENCODE, encryptedfilelist and the signature's key and
 * algorithm. File access follows one path pipeline: normalizePath turns backslashes into slashes,
 * resolveSdCardPath or resolveInternalPath refuses ".." segments and joins the path to a root,
 * FileUtils.encodePath gives the name used on disk, and isEncryptedFile decides whether
 * CryptoFactory streams wrap the data. Failures are mostly logged and turned into an empty string,
 * null or false rather than thrown.
 */
package com.elvonia.download2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.elvonia.app.FileUtils;
import com.elvonia.app.LogHolder;
import com.elvonia.crypto.CryptoFactory;
import com.elvonia.crypto.CryptoStrings;
import com.elvonia.crypto.CryptoUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that helps in performing common operations This class contains
 * static methods for getting current timestamp, parsing query Strings and
 * extract values, retrieving stuff from SdCard, delete files etc
 */

public class CommonUtils {
	private static String logTag = "CommonUtils";

	public static long currentTimeMillis() {
		Calendar c = Calendar.getInstance();
		return c.getTimeInMillis();
	}


	/**
	 * Renders in the default time zone with two spaces between date and time, unlike the one-space
	 * pattern of currentDateTime and addHours.
	 */
	public static String formatTimestamp(long i) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(i);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss", Locale.US);
		return sdf.format(cal.getTime());
	}
	
	/*
	 * Convert long milliseconds to formatted time string.
	 */
	public static String formatTimestampInZone(long milliSeconds, String zoneName)
	{
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeZone(TimeZone.getTimeZone(zoneName));
		calendar.setTimeInMillis(milliSeconds);

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
		return formatter.format(calendar.getTime());
	}

	// Whole hours between two "yyyy-MM-dd HH:mm:ss" date-time strings
	public static String hoursBetween(String dateBefore, String dateAfter) {
		SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date1 = null;
		Date date2 = null;
		try {
			date1 = myFormat.parse(dateBefore);
			date2 = myFormat.parse(dateAfter);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		long diff = date2.getTime() - date1.getTime();
		// Integer division truncates toward zero: a gap of 90 minutes gives "1", and a dateAfter
		// 30 minutes before dateBefore gives "0". A string that fails to parse leaves its Date
		// null, so this subtraction throws; isSystemTimeValid catches that.
		return String.valueOf(diff / (60 * 60 * 1000));

	}

	/**
	 * Method used to calculate signature
	 * @param apikey the API key
	 * @param timestamp Timestamp value
	 * @param phoneNumber User's phone number
	 * @return Calculated signature value
	 */
	public static String computeSignature(String apikey, String timestamp, String phoneNumber) {
		try {
			// The signed text is the three arguments joined by hyphens; the key is the APPSECRET
			// bytes, the Mac algorithm comes from ENCODING_ALGORITHM, and URL_ENCODING names the
			// charset used for the data bytes.
			String data = apikey + "-" + timestamp + "-" + phoneNumber;
			SecretKeySpec signingKey = new SecretKeySpec(AppConfig.getInstance().get("APPSECRET").getBytes(Charset.defaultCharset()),
					AppConfig.getInstance().get("URL_ENCODING"));
			Mac mac = Mac.getInstance(AppConfig.getInstance().get("ENCODING_ALGORITHM"));
			mac.init(signingKey);
			byte[] rawHmac = mac.doFinal(data.getBytes(AppConfig.getInstance().get("URL_ENCODING")));

			// Each MAC byte becomes two lowercase hex digits; that hex text is passed through
			// CryptoUtils.toHex once more and only its first 16 characters are returned.
			StringBuilder sb2 = new StringBuilder();
			for (byte b : rawHmac) {
				sb2.append(String.format("%02x", b & 0xff));
			}
			String shaHex = sb2.toString();
			shaHex = CryptoUtils.toHex(shaHex.getBytes()).substring(0, 16);
			return shaHex;
		} catch (Exception e) {
			// An unknown algorithm or charset name, or any other failure, ends here with an empty
			// string.
			return "";
		}
	}

	/**
	 * Method to join a JSON array
	 * @param args JSON array
	 * @return comma separated string
	 */
	public static String joinJsonArray(JSONArray args) {
		// A comma goes before every element after the first, so ["a","b","c"] gives "a,b,c"; if
		// reading an element throws, the error is logged and the text joined so far is returned.
		StringBuilder result = new StringBuilder();
		try {
			for (int i = 0; i < args.length(); i++) {
				if ((i > 0) && (i < args.length())) {
					result.append(",");
				}
				result.append(args.getString(i));
			}
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(logTag + " getCommaSeparatedString " + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Method to format a URL
	 * @param url URL string
	 * @return Formatted URL
	 */
	public static URL toSafeUrl(String url) {
		URL finalUrl;

		try {

			String decodedURL = url;
			try {
				// Decoding first keeps already escaped input from being escaped twice, since the
				// URI constructor below always quotes "%"; it also turns "+" into a space. If
				// decoding throws, the raw string is used.
				decodedURL = URLDecoder.decode(decodedURL, "UTF-8");
			} catch (Exception e) {
				LogHolder.getLogger().getLog()
						.error(logTag + " Exception in convertToURLEscapingIllegalCharacters " + e.getMessage());
			}

			URL currentURL = new URL(decodedURL);
			// The multi-argument URI constructor quotes characters that are illegal in each
			// component, so a path "/a b" comes back as "/a%20b"; a malformed URL or URI makes the
			// method return null.
			URI uri = new URI(currentURL.getProtocol(), currentURL.getUserInfo(), currentURL.getHost(),
					currentURL.getPort(), currentURL.getPath(), currentURL.getQuery(), currentURL.getRef());
			finalUrl = uri.toURL();
			return finalUrl;
		} catch (Exception ex) {
			LogHolder.getLogger().getLog()
					.error(logTag + " Exception in convertToURLEscapingIllegalCharacters " + ex.getMessage());
			return null;
		}
	}

	/**
	 * To ensure that the time has not been altered from UTC, validation of user
	 * system date has been included
	 * 
	 * @param utcMilliSeconds
	 *            UTC milliseconds
	 * @param systemMilliSeconds
	 *            System milliseconds
	 */
	public static boolean isSystemTimeValid(long utcMilliSeconds, long systemMilliSeconds) {
		try {
			String systemTime = formatTimestamp(systemMilliSeconds);
			String utcTime = formatTimestampInZone(utcMilliSeconds, "UTC");
			String hoursBetween = hoursBetween(utcTime, systemTime);
			// hoursBetween truncates, so only a whole-hour count of 0 passes, that is a gap under
			// one hour either way: 59 minutes passes, 60 minutes fails.
			if (Integer.parseInt(hoursBetween) > -1 && Integer.parseInt(hoursBetween) < 1) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			LogHolder.getLogger().getLog().error(logTag + "verifySystemTime " + ex.toString());
			// Any failure, including an unparsable timestamp, counts as a valid system time.
			return true;
		}
	}

	public static long currentTimeSeconds() {
		return currentTimeMillis() / 1000;
	}

	/**
	 * Parses date-only strings at midnight in the default zone, so dates one day apart give "24",
	 * or 23 or 25 across a daylight-saving change; a parse failure makes the subtraction throw to
	 * the caller.
	 */
	public static String hoursBetweenDates(String dateBefore, String dateAfter) {
		SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date date1 = null;
		Date date2 = null;
		try {
			date1 = myFormat.parse(dateBefore);
			date2 = myFormat.parse(dateAfter);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		long diff = date2.getTime() - date1.getTime();
		return String.valueOf(diff / (60 * 60 * 1000));

	}

	/**
	 * Method to read a file from chosen path
	 * @param path Path of the file
	 * @return the read file's JSON object
	 */
	public static JSONObject readJsonFile(String path) {
		// The whole file is read into memory before parsing; a read or parse error is logged and
		// null is returned, so callers must check for null.
		try {
			FileInputStream fis = new FileInputStream(path);
			StringBuilder builder = new StringBuilder();
			byte[] byteArray = new byte[1024];
			int read;
			while ((read = fis.read(byteArray)) > 0) {
				builder.append(new String(byteArray, 0, read));
			}
			fis.close();
			JSONObject jsonObject = new JSONObject(builder.toString());
			return jsonObject;
		} catch (IOException e) {
			LogHolder.getLogger().getLog().error(logTag + "dataclient Config File" + e.getMessage());
		} catch (JSONException e) {
			LogHolder.getLogger().getLog().error(logTag + "dataclient Config File" + e.getMessage());
		}
		return null;
	}

	/**
	 * To check the size of a document
	 * @param size The size of document
	 * @return a boolean value for the same
	 */
	public static boolean isWithinDocumentRootSize(long size) {
		// documentrootsize holds bytes, optionally with a KB or MB suffix, and the size must be
		// strictly below it: "5MB" gives a limit of 5242880, so 5242880 itself fails. A missing or
		// unparsable setting, such as "5 MB", gives false.
		try {
			long targetSize = 0;
			String strSize = AppConfig.getInstance().get("documentrootsize");
			if (strSize.contains("MB")) {
				strSize = strSize.replace("MB", "");
				targetSize = (Long.parseLong(strSize) * 1024) * 1024;
				if (size < targetSize) {
					return true;
				}
				return false;
			} else if (strSize.contains("KB")) {
				strSize = strSize.replace("KB", "");
				targetSize = Long.parseLong(strSize) * 1024;
				if (size < targetSize) {
					return true;
				}
				return false;
			}
			if (size < Long.parseLong(strSize)) {
				return true;
			}
			return false;
		} catch (Exception ex) {
			return false;
		}
	}

	public static long parseGmtDate(String s) {
		try {
			// The pattern matches HTTP-style dates such as "Day, dd Mon yyyy HH:mm:ss GMT", with
			// English day and month names whatever the default locale.
			SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
			Date date = df.parse(s);
			return date.getTime();
		} catch (Exception ex) {
			LogHolder.getLogger().getLog().error(logTag + "getDateFromGMT " + ex.toString());
		}
		// Any parse failure returns the current time, so a caller cannot tell a bad string from
		// one dated now.
		return CommonUtils.currentTimeMillis();
	}

	/**
	 * @return current date and time in YYYY-MM-DD HH:MM:SS format
	 */
	public static String currentDateTime() {
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		return s.format(new Date());
	}

	/**
	 * Method to add hours
	 * @param currentTime Current Time
	 * @param hours Argument of the add hours
	 * @return Updates timer
	 */
	public static String addHours(String currentTime, String hours) {
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		try {
			Date d = s.parse(currentTime);
			// The 60L makes the product long: 1000 hours is 3600000000 ms, beyond the int range.
			// Negative hours move back in time; a bad date or hour string gives an empty string.
			long updatedTime = d.getTime() + (Integer.parseInt(hours) * 60L * 60 * 1000);
			Date newDate = new Date(updatedTime);
			return s.format(newDate);
		} catch (Exception ex) {
			LogHolder.getLogger().getLog().error(logTag + " Exception addHoursInDate " + ex.getMessage());
			return "";
		}
	}

	/**
	 * Method to return epoch seconds
	 * @return the current System time, in seconds
	 */
	public static long epochSeconds() {
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * Pairs split on "&" and then "=", keeping only the first two pieces: "a=1&b&c=x=y" gives a=1,
	 * b="" and c=x. A repeated key keeps its last value; null input ends in the catch and gives an
	 * empty map.
	 */
	public static HashMap<String, String> parseQueryString(String queryParams) {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			if (queryParams.length() == 0)
				return map;
			// The whole string is decoded before splitting, so an escaped "&" or "=" inside a
			// value ("%26") is split on like a real separator.
			String[] parsedParams = URLDecoder.decode(queryParams, "UTF-8").split("&");
			for (int i = 0; i < parsedParams.length; i++) {
				String[] value = parsedParams[i].split("=");
				if (value.length > 0) {
					if (value.length == 1) {
						map.put(value[0], "");
					} else {
						map.put(value[0], value[1]);
					}
				}
			}
		} catch (Exception e) {
		}
		return map;
	}

	/**
	 * Method to save data to the application storage
	 * @param filePath Path of the file
	 * @param contents The data
	 * @return if successfully saved
	 */
	public static boolean saveToFileSystem(String filePath, String contents) {
		try {
			String documentRootPath = AppConfig.getInstance().get("documentroot");
			if (documentRootPath == "")
				return false;
			// Steps run in order: resolve under documentroot, create missing parent directories,
			// create the file if absent, then write; each failed step returns false and any
			// exception is logged.
			filePath = resolveInternalPath(filePath);
			FileUtils.ensureParentDirs(filePath);
			if (FileUtils.createFileIfAbsent(filePath)) {
				if (FileUtils.writeStringToFile(filePath, contents, false))
					return true;
				else
					return false;
			} else {
				return false;
			}
		} catch (Exception ex) {
			LogHolder.getLogger().getLog().error("saveDataToFileSystem =" + ex.getMessage());
			return false;
		}
	}

	public static HashMap<String, String> extractQueryParams(String url) {
		HashMap<String, String> params = new HashMap<String, String>();
		try {
			if (url.length() == 0) {
				return params;
			}
			// The whole URL is decoded here and parseQueryString decodes again, so "%2526" ends up
			// as "&"; only the text between the first and second "?" is parsed, so "p?a=1&b=2"
			// gives a=1 and b=2.
			String[] urlParts = URLDecoder.decode(url, "UTF-8").split("\\?");
			if (urlParts.length > 1) {
				params = CommonUtils.parseQueryString(urlParts[1]);
			}
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("Error in extractQueryParam = " + e.getMessage());
		}
		return params;
	}

	/**
	 * Writes content encrypted under sdcarddocumentroot: the encrypting stream is opened on the
	 * resolved plain name, then that file and the same name plus ".len" are renamed to their
	 * FileUtils.encodePath names.
	 */
	public static boolean saveToSdCard(String filename, String content) {
		try {
			if (AppConfig.getInstance().get("sdcarddocumentroot") == "")
				return false;
			filename = resolveSdCardPath(filename);
			String lenfile = filename + ".len";
			String tmpFile = FileUtils.encodePath(filename); 
			String tmpLenFile = FileUtils.encodePath(lenfile); 
			
			File f = new File(tmpFile);
			// An existing encoded file counts as already saved, so content is never overwritten
			// through this method.
			if (f.exists())
				return true;
			FileUtils.ensureParentDirs(tmpFile);
			if (FileUtils.createFileIfAbsent(tmpFile)) {
				FileUtils.writeStringTo(CryptoFactory.createEncryptingStream(filename), content, false);

				File actualFile = new File(tmpFile);
				// The target is deleted first because File.renameTo may fail when the destination
				// already exists; an unencoded name is the written file itself.
				if (!tmpFile.equals(filename)) actualFile.delete();
				new File(filename).renameTo(actualFile);

				File actualLenFile = new File(tmpLenFile);
				if (!tmpLenFile.equals(lenfile)) actualLenFile.delete();
				new File(filename + ".len").renameTo(actualLenFile);
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("saveDataToSDCARD =" + e.getMessage());
			return false;
		}
	}

	/**
	 * Children are removed depth-first before their directory, since File.delete fails on a
	 * non-empty directory; a missing path returns quietly and a "file:" prefix is stripped at each
	 * level.
	 */
	public static void deleteRecursively(String strFileName) {
		synchronized (strFileName) {
			File file = new File(CommonUtils.stripFilePrefix(strFileName));
			if (!file.exists())
				return;
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				if (files != null && files.length > 0) {
					for (File f : files) {
						deleteRecursively(f.getAbsolutePath());
					}
				}
			}
			file.delete();
		}
	}

	/**
	 * Method to queue file downloads
	 * @param attachment The attachment
	 * @param path The file path
	 */
	public static void queueFileDownload(String attachment, String path) {
		try {
			JSONObject obj = new JSONObject();
			String filename = attachment.substring(attachment.lastIndexOf("/") + 1);
			// path must hold "video/" followed by at least two more segments: for
			// ".../video/abc/1/x.jpg", videoid is "abc/1" and objectid "abc"; with fewer segments
			// substring throws and the error is logged.
			String videoid = path.substring(path.indexOf("video/") + 6, path.lastIndexOf("/"));
			String objectid = videoid.substring(0, videoid.indexOf("/"));
			
			String downloadType = "poster";
			String objectType = "content";
			// Suffixes .mp4, .zip and .quiz mark a content download with object type content, book
			// or quiz in turn; any other attachment becomes a poster download of object type
			// content.
			if (attachment.endsWith(".mp4") || attachment.endsWith(".zip") || attachment.endsWith(".quiz")) {
				downloadType = "content";
				if (attachment.endsWith(".zip")) {
					objectType = "book";
				}
				else if(attachment.endsWith(".quiz")){
					objectType = "quiz";
				}
			}
			obj.put("filename", filename);
			obj.put("serverurl", attachment);
			obj.put("localurl", path);
			obj.put("objectid", objectid);
			obj.put("objecttype", objectType);
			obj.put("type", downloadType);
			obj.put("onComplete", "");
			obj.put("message", "");

			String downloadParams = obj.toString();

			LogHolder.getLogger().getFileHandler().addDownload(downloadParams);
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error("Error in addAsyncFileDownload via file handler = " + e.getMessage());
		}
	}

	/**
	 * Splits on colons and drops the two characters after the first one, so three slashes after
	 * "file:" leave a single leading slash on the path; a later colon in the path cuts it there.
	 */
	public static String stripFilePrefix(String strFile) {
		if (strFile.contains("file:")) {
			String[] tmpFileStr = strFile.split(":");
			strFile = tmpFileStr[1].substring(2);
		}

		return strFile;
	}

	/**
	 * Method for resolving SD card path from root
	 * @param strParam The filename/path
	 * @return the resolved path
	 */
	public static String resolveSdCardPath(String strParam) {
		// Paths already under either root come back unchanged; any ".." segment gives an empty
		// string; the rest join sdcarddocumentroot with one slash, so with root "/sd/app" both
		// "x/y.json" and "/x/y.json" give "/sd/app/x/y.json".
		if (strParam.length() <= 0)
			return strParam;
		strParam = normalizePath(strParam);
		if (hasParentSegment(strParam))
			return "";

		if (strParam.startsWith(AppConfig.getInstance().get("documentroot")))
			return strParam;
		// The empty check matters because every string starts with the empty string, which would
		// pass every path through unchanged.
		if (!AppConfig.getInstance().get("sdcarddocumentroot").isEmpty())
			if (strParam.startsWith(AppConfig.getInstance().get("sdcarddocumentroot")))
				return strParam;
		String myString = AppConfig.getInstance().get("sdcarddocumentroot");
		if (!myString.endsWith("/")) {
			myString = myString + "/";
		}
		// Only one leading slash is dropped, so "//x" gives the root plus "/x".
		if (strParam.startsWith("/")) {
			strParam = strParam.replaceFirst("/", "");
			strParam = myString + strParam;
		} else {
			strParam = myString + strParam;
		}

		return strParam;

	}

	/**
	 * Method for resolving internal root
	 * @param strParam The filename/path
	 * @return The resolved path
	 */
	public static String resolveInternalPath(String strParam) {
		// Same steps as resolveSdCardPath, but the fallback root is documentroot; a path under
		// either root is still accepted as it is.
		if (strParam.length() <= 0)
			return strParam;
		strParam = normalizePath(strParam);
		if (hasParentSegment(strParam))
			return "";

		if (strParam.startsWith(AppConfig.getInstance().get("documentroot")))
			return strParam;
		if (!AppConfig.getInstance().get("sdcarddocumentroot").isEmpty())
			if (strParam.startsWith(AppConfig.getInstance().get("sdcarddocumentroot")))
				return strParam;
		String myString = AppConfig.getInstance().get("documentroot");
		if (!myString.endsWith("/")) {
			myString = myString + "/";
		}
		if (strParam.startsWith("/")) {
			strParam = strParam.replaceFirst("/", "");
			strParam = myString + strParam;
		} else {
			strParam = myString + strParam;
		}

		return strParam;

	}

	/**
	 * Compares whole segments, so "a/../b" is caught but "a..b" and "..." are not; callers run
	 * normalizePath first so backslash forms are caught too.
	 */
	private static boolean hasParentSegment(String path) {
		for (String part : path.split("/")) {
			if (part.equals(".."))
				return true;
		}
		return false;
	}

	/**
	 * Doubles single quotes and appends "*" to each space-separated word: "don't stop" gives
	 * "don''t* stop*"; repeated spaces leave empty words, so "a  b" gives "a* * b*".
	 */
	public static String toPrefixSearchTerms(String strSearchTerm) {
		if (strSearchTerm.length() <= 0)
			return strSearchTerm;
		strSearchTerm = strSearchTerm.replace("'", "''");
		StringBuilder sb = new StringBuilder();

		String[] terms = strSearchTerm.split(" ");
		for (String term : terms) {
			sb.append(term);
			sb.append("*");
			sb.append(" ");
		}
		return sb.toString().trim();
	}

	/**
	 * Bytes come from the platform default charset, so non-ASCII input can hash differently across
	 * platforms; the 16-byte digest becomes 32 lowercase hex digits.
	 */
	public static String md5Hex(String strMsg) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(strMsg.getBytes());
			byte byteData[] = md.digest();

			StringBuffer sb = new StringBuffer();

			for (byte b : byteData)
				sb.append(String.format("%02x", b & 0xff));

			return sb.toString();
		} catch (Exception e) {
			LogHolder.getLogger().getLog().error(logTag + "getMD5String " + e.toString());
			return "";
		}
	}

	 /**
     * Method to read contents of a file
     *
     * @param filePath
     *         Path of the file
     */
    public static String readFromFileSystem(String filePath)
    {
        // Looks on external storage first when sdcarddocumentroot is set and falls back to the
        // internal root; PATH_ENCODE decides whether the on-disk name goes through
        // FileUtils.encodePath. A missing file or any error gives an empty string.
        InputStream is=null;
        try
        {
            String tmpFile = "";

            StringBuilder strBuilder = new StringBuilder();
            String line;
            boolean bFileAvail = false;
            File f = new File("");
            String realFile = filePath;

            // Try in ExternalStorage first
            if (AppConfig.getInstance().get("sdcarddocumentroot") != "")
            {
            	realFile = CommonUtils.resolveSdCardPath(filePath);
            	
				if (Boolean.parseBoolean(AppConfig.getInstance().get("PATH_ENCODE")))
					tmpFile = FileUtils.encodePath(realFile);
				else
					tmpFile = realFile;
            	
            	f = new File(tmpFile);
                if (f.exists())
                    bFileAvail = true;
            }

            if (!bFileAvail)
            {
                filePath = CommonUtils.resolveInternalPath(filePath);
                realFile = filePath;
				if (Boolean.parseBoolean(AppConfig.getInstance().get("PATH_ENCODE")))
					tmpFile = FileUtils.encodePath(filePath);
				else
					tmpFile = filePath;
                f = new File(tmpFile);

                if (f.exists())
                    bFileAvail = true;
            }


            if (bFileAvail)
            {
                // File is available
                BufferedReader reader = null;

                // Encryption is judged on realFile, the unencoded name, which the decrypting
                // stream gets along with tmpFile, the name on disk; the "content" keys are loaded
                // before that stream is made.
                if (CommonUtils.isEncryptedFile(realFile))
                {
                    CryptoUtils.loadKeys("content");

                    is = CryptoFactory.createDecryptingStream(realFile, tmpFile);
                    if (null == is)
                    {
                        return "";
                    }
                }
                else
                {
                    is  = new FileInputStream(f);
                }

                reader = new BufferedReader(new InputStreamReader(is));
                // readLine drops line terminators, so a file holding "a", a newline and "b" is
                // returned as "ab".
                while ((line = reader.readLine()) != null)
                {
                    strBuilder.append(line);
                }

                reader.close();
                if (null != is)
                {
                    is.close();
                }

                return strBuilder.toString();
            }
            else
            {
                return "";
            }

        }
        catch (Exception ex)
        {
            LogHolder.getLogger().getLog()
                    .error(logTag + "Exception in getDataFromFileSystem =" + ex.getMessage());
        }
        return "";
    }

    /**
     * Method to read a file from external storage
     *
     * @param strFile
     *            Path of the file
     */
    public static String readFromSdCard(String strFile)
    {
        // Unlike readFromFileSystem, looks only under sdcarddocumentroot and always passes the
        // name through FileUtils.encodePath, whatever PATH_ENCODE says.
        try
        {
            if (AppConfig.getInstance().get("sdcarddocumentroot") == "")
            {
                LogHolder.getLogger().getLog()
                        .error(logTag + "sdcarddocumentroot is not set");
                return "";
            }
            strFile = CommonUtils.resolveSdCardPath(strFile);
            String FILE_PATH = FileUtils.encodePath(strFile);
            String line;
            File f = new File(FILE_PATH);
            if (!f.exists())
            {
                LogHolder.getLogger().getLog()
                        .error(logTag + "File is not avail in extrenal DIR");
                return "";
            }

            StringBuilder strBuilder = new StringBuilder();
            InputStream is = null;

            if (CommonUtils.isEncryptedFile(strFile))
            {
                CryptoUtils.loadKeys("content");
                
                is = CryptoFactory.createDecryptingStream(strFile, FILE_PATH);

                if (null == is)
                {
                    return "";
                }
            }
            else
            {
                is = new FileInputStream(f);
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            while ((line = reader.readLine()) != null)
            {
                strBuilder.append(line);
            }

            reader.close();
            if (null != is)
            {
                is.close();
            }

            return strBuilder.toString();
        }
        catch (Exception ex)
        {
            LogHolder.getLogger().getLog()
                    .error(logTag + "getDataFromExternalFileSystem =" + ex.getMessage());
        }

        return "";
    }

    // Reading from Internal Storage
    public static String readFromInternalStorage(String filePath)
    {
        // Same as readFromSdCard but under documentroot.
        try
        {
            if (AppConfig.getInstance().get("documentroot") == "")
            {
                LogHolder.getLogger().getLog()
                        .error(logTag + "documentroot is not set");
                return "";
            }                                         

			filePath = resolveInternalPath(filePath);
            String FILE_PATH = FileUtils.encodePath(filePath);
            String line;
            File f = new File(FILE_PATH);
            if (!f.exists())
            {
                LogHolder.getLogger().getLog()
                        .error(logTag + "File is not avail in Internal  DIR");
                return "";
            }
            
            StringBuilder strBuilder = new StringBuilder();
            InputStream is = null;

            if (CommonUtils.isEncryptedFile(filePath))
            {
                CryptoUtils.loadKeys("content");

                // Pass the encrypted path to call decryption stream
                is = CryptoFactory.createDecryptingStream(filePath,FILE_PATH);

                if (null == is)
                {
                    return "";
                }
            }
            else
            {
                is = new FileInputStream(f);
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            while ((line = reader.readLine()) != null)
            {
                strBuilder.append(line);
            }

            reader.close();
            if (null != is)
            {
                is.close();
            }

            return strBuilder.toString();
        }
        catch (Exception ex)
        {
            LogHolder.getLogger().getLog()
                    .error(logTag + "getDataFromInternalFileSystem =" + ex.getMessage());
        }
        return "";
    }

	/**
	 * Null gives an empty string; each backslash becomes a slash, so "a\b\c" gives "a/b/c".
	 */
	public static String normalizePath(String path) {
		if (path == null)
			return "";
		// A doubled backslash is replaced first so it collapses to one slash: "a\\b" gives "a/b"
		// rather than "a//b".
		if (path.contains("\\\\")) {
			path = path.replace("\\\\", "/");
		}
		if (path.contains("\\")) {
			path = path.replace("\\", "/");
		}
		return path;
	}
	
	 /**
	  * False unless PATH_ENCODE parses as true; then true for names containing "video/" or ending
	  * in .toc, .cid or their .len forms.
	  */
	 public static boolean isEncodedPath(String strParam) {
		strParam = CommonUtils.normalizePath(strParam);
		if (Boolean
		                .parseBoolean(AppConfig.getInstance().get("PATH_ENCODE")) == false)
		            return false;

		        if (strParam.indexOf("video/") != -1)
		            return true;
		        else if (strParam.endsWith(".toc"))
		            return true;
		        else if (strParam.endsWith(".toc.len"))
		            return true;
		        else if (strParam.endsWith(".cid"))
		            return true;
		        else if (strParam.endsWith(".cid.len"))
		            return true;

		 return false;
	 }
	 /**
	  * Needs a crypto key and a non-empty encryptedfilelist; otherwise a warning is logged and
	  * false returned.
	  */
	 public static boolean isEncryptedFile(String filename)
	    {
	        filename = CommonUtils.normalizePath(filename);
	        String encryptedFilesList = AppConfig.getInstance().get(
	                "encryptedfilelist");

	        if (!CryptoFactory.hasKey())
	        {
	            LogHolder.getLogger().getLog()
	                    .warn(logTag + " Crypto is not inizialized ");
	            return false;
	        }

	        if (encryptedFilesList.length() > 0)
	        {
				if (filename.indexOf("video/") != -1
						|| filename.endsWith(
								".toc") 
						|| filename.endsWith(
								".cid")) {
					// Length files are never encrypted, so "video/a/b.mp4.len" is false even when
					// its base name matches.
					if (filename.endsWith(".len")) {
						return false;
					}
					// encryptedfilelist is a case-insensitive regular expression searched anywhere
					// in the name: with "\.mp4$", "video/a/b.mp4" counts as encrypted.
					Pattern pattern = Pattern.compile(encryptedFilesList,
							Pattern.CASE_INSENSITIVE);

					Matcher matcher = pattern.matcher(filename);

					return matcher.find();
				}
	            return false;
	        }
	        else
	        {
	            LogHolder.getLogger().getLog()
	                   .warn(logTag + " Encrypt file is not added ");
	        }

			return false;
	    }

		/**
		 * Rebuilds the query of script from extractQueryParams, so values are decoded then
		 * re-encoded; pairs follow HashMap order rather than input order, and keys are not
		 * encoded.
		 */
		public static String buildQueryString(String script) {
			String querystring = "";
			HashMap<String, String> params = extractQueryParams(script);
			Iterator iter = params.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry pair = (Map.Entry) iter.next();
				String value = "";
				try {
					value = (String) pair.getValue();
					// URLEncoder writes a space as "+", so "a b" becomes "a+b".
					value = URLEncoder.encode(value, "UTF-8");
					querystring += pair.getKey() + "=" + value;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (iter.hasNext()) {
					querystring += "&";
				}
			}
			return querystring;
		}

	    /**
	     * When isEncodedPath holds, moves the file to its encoded location: parent through
	     * FileUtils.encodePath, name through CryptoStrings.encode; exceptions are swallowed, and a
	     * failed rename leaves the file where it was.
	     */
	    public static void moveEncodedFile(String mediafile) {

	        try {

	            File mediaFile = new File(mediafile);

	            if (isEncodedPath(mediafile)) {

	                String file = mediaFile.getParent();
	                file = FileUtils.encodePath(file) + "/"
	                        + CryptoStrings.encode(mediaFile.getName());
	                FileUtils.ensureParentDirs(file);
	                // Create media file to store media
	                boolean bCreateFiles = FileUtils.createFileIfAbsent(file);
	                if (!bCreateFiles) {
	                    LogHolder.getLogger().getLog().error("DIR creation failed..");
	                }

	                // Creating and then deleting the target makes its directories exist while
	                // leaving no file for renameTo to collide with.
	                File actualFile = new File(file);
	                actualFile.delete();
	                mediaFile.renameTo(actualFile);
	            }

	        }catch (Exception ex){

	        }
	    }

	    /**
	     * Accepts only complete standard-alphabet Base64 whose length is a multiple of four with
	     * correct padding: "abcd" and "abc=" pass, "abc" and the empty string fail; whitespace,
	     * "-" and "_" do not match.
	     */
	    public static boolean isBase64(String content){
		    String pattern = "^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$";
		    Pattern pt = Pattern.compile(pattern);
		    Matcher m = pt.matcher(content);

		    return (m.matches());
		}
}
