/*
 * Static helpers that make HTTP calls through HttpURLConnection and wrap each outcome in an
 * HttpResponse holding a status code and a body string. The GET and the two POST methods read the
 * whole body into a string when the status counts as success. On URLs containing "login" they also
 * compare the server's Date header with the device clock. The two download methods first resolve
 * an https redirect through getHttpsUrl, stream the body into a ".part" file beside the target
 * (encrypting media and flagged images), check its size, and then rename or re-encrypt it into
 * place. httpRangeDownload also keeps a ".len" file holding the total size so an interrupted part
 * can resume with a Range request, and it polls the shared download queue between chunks. Proxy
 * and keep-alive settings are written into JVM-wide system properties, so they affect every later
 * connection in the process.
 */
package com.elvonia.http;

import com.elvonia.app.FileUtils;
import com.elvonia.app.LogHolder;
import com.elvonia.crypto.CryptoFactory;
import com.elvonia.crypto.CryptoUtils;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.DownloadQueue;
import com.elvonia.download2.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class HttpUtils {

	/**
	 * Looked up on every call rather than cached, so httpRangeDownload polls whichever queue the
	 * logger holder returns at that moment.
	 */
	private static DownloadQueue downloadController() { return LogHolder.getLogger().getDownloadQueue(); }
	/**
	 * Resolved once when the class is initialised, so LogHolder and AppConfig must be ready before
	 * HttpUtils is first used.
	 */
	private static Logger logger = LogHolder.getLogger().getAppLogger();
	private static AppConfig config = AppConfig.getInstance();
	private static String logTag="HTTPUtils";

	/**
	 * Returns the status and the trimmed body for 200 or 201; any other status gets an empty body.
	 * An unknown host maps to 500. Other exceptions return the status read so far (0 if the
	 * request never got one), or 500 with the exception message if the status was already 200.
	 */
	public static HttpResponse httpGet(String url) {
		logger.info("HttpURLConnection GET call : " + url);
		String possibleUserAgents = config.get("useragentdetail");
		int responseCode = 0;
		HttpURLConnection con = null;
		String output = "";
		StringBuilder stringBuilder = new StringBuilder();

		try {
			URL urlCon = new URL(url);

			Properties systemProperties = System.getProperties();
			// The proxy host, with a port fixed in code, goes into system properties rather than
			// onto this connection. Nothing here clears them, so once set they apply to all later
			// connections even after the config flag turns false.
			if (config.get("use_proxy_server") != null
					&& config.get("use_proxy_server").equalsIgnoreCase("true")) {
				systemProperties.setProperty("http.proxyHost", config.get("privateip"));
				systemProperties.setProperty("http.proxyPort", "8888");
			}

			systemProperties.setProperty("http.keepAlive", "false");

			con = (HttpURLConnection) urlCon.openConnection();

			con.setUseCaches(false);
			// Asks for an uncompressed body; the gzip branch below still unwraps a server that
			// compresses anyway.
			con.setRequestProperty("Accept-Encoding", "identity");
			con.setRequestProperty("User-Agent", possibleUserAgents);
			con.addRequestProperty("Referer", AppConfig.getInstance().get("APIDOMAIN"));
			con.setConnectTimeout(12000);
			con.setReadTimeout(30000);
			con.getHeaderFields();
			con.setInstanceFollowRedirects(true);
			responseCode = con.getResponseCode();

			// Only for login URLs, the server Date header is compared with the device clock by
			// CommonUtils.isSystemTimeValid. A mismatch shows ERROR_SYSTEMDATE behind the notifier
			// prefix, but the request goes on and its result is returned as usual.
			if (url.contains("login")) {
				String colddate = con.getHeaderField("Date");
				if (colddate != null && colddate.length() > 0) {
					long currentdate = CommonUtils.parseGmtDate(colddate);
					long phonedate = CommonUtils.currentTimeMillis();
					if (!CommonUtils.isSystemTimeValid(currentdate, phonedate)) {
						String msg = LogHolder.getLogger().getNotifier().getMessagePrefix() + config.get("ERROR_SYSTEMDATE");
						LogHolder.getLogger().getNotifier().showError(msg);
					}
				}
			}
			if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
				InputStream inputStream;

				if ("gzip".equals(con.getContentEncoding())) {
					inputStream = new GZIPInputStream(con.getInputStream());
				} else {
					inputStream = new BufferedInputStream(con.getInputStream());
				}

				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				char[] buffer = new char[1024];

				int read;
				// Reads 1024-char chunks until read returns -1; a zero-length read appends nothing
				// and loops again. The reader uses the platform default charset because none is
				// given.
				do {
					read = reader.read(buffer, 0, buffer.length);
					if (read > 0) {
						stringBuilder.append(buffer, 0, read);
					}
				} while (read >= 0);

				output = stringBuilder.toString().trim();
				reader.close();
				inputStream.close();
				inputStream.close();

			}

			con.disconnect();
			// Logged at error level for every status, successful or not.
			logger.error(" Http Get response code : " + responseCode);
			return new HttpResponse(responseCode, output.trim());
		} catch (UnknownHostException e) {
			logger.error(" Http Get failed url : " + url + e.getMessage());
			con.disconnect();
			return new HttpResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, "");
		} catch (Exception e) {
			logger.error(" Http Get failed url : " + url + e.getMessage());
			logger.error(e.toString());
			con.disconnect();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				return new HttpResponse(responseCode, "");
			} else {
				return new HttpResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
			}

		}
	}

	/**
	 * Posts "content=" followed by the argument exactly as given, with no URL encoding and no
	 * Content-Type header. Any exception is only logged, so the caller gets the last status read
	 * (0 if none) and whatever body had been collected, or an empty string.
	 */
	public static HttpResponse httpPostForm(String url, String sever_response) {

		logger.info("Http post call : " + url);
		String possibleUserAgents = config.get("useragentdetail");
		int responseCode = 0;
		HttpURLConnection conn = null;
		StringBuffer response = null;

		try {
			URL urlCon = new URL(url);
			Properties systemProperties = System.getProperties();
			if (config.get("use_proxy_server") != null
					&& config.get("use_proxy_server").equalsIgnoreCase("true")) {
				systemProperties.setProperty("http.proxyHost", config.get("privateip"));
				systemProperties.setProperty("http.proxyPort", "8888");
			}

			systemProperties.setProperty("http.keepAlive", "false");

			conn = (HttpURLConnection) urlCon.openConnection();
			// The method and setDoOutput must be set before connect(); the output stream is taken
			// after connecting.
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding", "identity");
			conn.setRequestProperty("User-Agent", possibleUserAgents);
			conn.setConnectTimeout(12000);// 12 sec
			conn.setReadTimeout(30000);// 30 sec

			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.connect();
			OutputStream out = new BufferedOutputStream(conn.getOutputStream());
			OutputStreamWriter writer = new OutputStreamWriter(out);
			writer.write("content=" + sever_response);
			writer.flush();
			writer.close();
			out.close();

			// Asked only after the body writer is closed, so the request is complete before the
			// status is read.
			responseCode = conn.getResponseCode();
			logger.error(" HttpURLConnection.HTTP_Ok=" + responseCode);

			if (url.contains("login")) {
				String colddate = conn.getHeaderField("Date");
				if (colddate != null && colddate.length() > 0) {
					long currentdate = CommonUtils.parseGmtDate(colddate);
					long phonedate = CommonUtils.currentTimeMillis();
					if (!CommonUtils.isSystemTimeValid(currentdate, phonedate)) {
						String msg = LogHolder.getLogger().getNotifier().getMessagePrefix() + config.get("ERROR_SYSTEMDATE");
						LogHolder.getLogger().getNotifier().showError(msg);
					}
				}
			}

			// 202 counts as success here, unlike in httpGet.
			if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_ACCEPTED
					|| responseCode == HttpURLConnection.HTTP_CREATED) {
				BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
				BufferedReader buff = new BufferedReader(new InputStreamReader(in));

				String inputLine = "";
				response = new StringBuffer();

				// readLine strips line terminators, so a multi-line reply comes back joined with
				// no separators.
				while ((inputLine = buff.readLine()) != null) {
					response.append(inputLine);
				}
				logger.error(" post response data =" + response);

				buff.close();
			}

		} catch (Exception e) {
			logger.error("HttpURLPOSTConnection Exception" + e.getMessage());
		} finally {
			conn.disconnect();
		}
		return new HttpResponse(responseCode, response == null ? "" : response.toString());
	}

	/**
	 * static synchronized locks on the class, so concurrent calls run one at a time;
	 * httpRangeDownload does not take this lock. The whole file is fetched with no Range header.
	 * It returns the server status on success or error, 206 when the saved size differs from
	 * Content-Length, and the status read so far when an exception occurs.
	 */
	public static synchronized HttpResponse httpDownload(String url, String outpath, boolean resumeDownload) {

		int responseCode = 0;
		String wait_path = outpath;

		String downloadUrl = url;
		// getHttpsUrl puts the Location header in the body for 301, 302 and 303, and the download
		// then goes to that target. For any other status the original URL is kept.
		if (downloadUrl.startsWith("https") || downloadUrl.startsWith("HTTPS")) {

			HttpResponse response = getHttpsUrl(downloadUrl);
			if (response.statusCode != HttpURLConnection.HTTP_OK
					&& (response.statusCode == HttpURLConnection.HTTP_MOVED_TEMP || response.statusCode == HttpURLConnection.HTTP_MOVED_PERM || response.statusCode == HttpURLConnection.HTTP_SEE_OTHER)) {
				downloadUrl = response.body;
			}
		}

		logger.info("HttpURLConnection downloadFile : " + downloadUrl);

		// Data lands in outpath + ".part" first; the real path is written only after the size
		// check passes.
		File outFile = new File(outpath + ".part");
		FileUtils.ensureParentDirs(outpath);

		String possibleUserAgents = config.get("useragentdetail");
		OutputStream out = null;
		InputStream is = null;
		HttpURLConnection con = null;
		try {

			boolean isEncryptedImage = false;
			// find() with the (.*) prefix matches the extension anywhere in the path, so a name
			// such as clip.mp4.part also counts as media.
			if (Pattern.compile("(.*)(\\.png|\\.jpeg|\\.jpg)", Pattern.CASE_INSENSITIVE).matcher(wait_path).find()) {
				if (CommonUtils.isEncryptedFile(wait_path)) {
					isEncryptedImage = true;
				}
			}
			boolean isMediaFile = Pattern.compile("(.*)(\\.ts|\\.mp3|\\.mp4|\\.emp4)", Pattern.CASE_INSENSITIVE)
					.matcher(wait_path).find();


			if (isMediaFile) {
				if (outFile.length() <= 64 * 1024 && outFile.exists()) {// if
				// length
				// is
				// lessthan
				// 64KB
				// then
				// delete
				// only
				// media
				// file
				outFile.delete();
				}
			}

			URL urlCon = new URL(downloadUrl);

			Properties systemProperties = System.getProperties();
			if (config.get("use_proxy_server") != null
					&& config.get("use_proxy_server").equalsIgnoreCase("true")) {
				systemProperties.setProperty("http.proxyHost", config.get("privateip"));
				systemProperties.setProperty("http.proxyPort", "8888");
			}
			con = (HttpURLConnection) urlCon.openConnection();
			is = null;

			con.setConnectTimeout(12000);
			con.setReadTimeout(30000);

			con.addRequestProperty("Cache-Control", "no-cache");
			con.addRequestProperty("Referer", AppConfig.getInstance().get("APIDOMAIN"));
			con.setRequestProperty("User-Agent", possibleUserAgents);

			System.setProperty("http.keepAlive", "false");
			con.setUseCaches(false);
			con.setInstanceFollowRedirects(true);

			responseCode = con.getResponseCode();

			// getContentLength returns -1 when the header is missing; the saved length can never
			// be -1, so that case ends in the 206 branch below.
			long contentLength = con.getContentLength();
			// 400, 404, 304, 403 and 416 delete any part file and return the status unchanged.
			if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST || responseCode == HttpURLConnection.HTTP_NOT_FOUND
					|| responseCode == HttpURLConnection.HTTP_NOT_MODIFIED
					|| responseCode == HttpURLConnection.HTTP_FORBIDDEN
					|| responseCode == 416) {

				con.disconnect();
				if (outFile.exists()) {
					outFile.delete();
				}

				logger.error(logTag + " \nResponse code = " + responseCode + "\n ContentFileSize =" + contentLength);
				return new HttpResponse(responseCode, "");

			} else if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
				// Normal case

				if ("gzip".equals(con.getContentEncoding())) {
					is = new GZIPInputStream(con.getInputStream());
				} else {
					is = con.getInputStream();
				}

				// Media and flagged images go through the encrypting stream. Other files are
				// opened with append false, so any earlier partial data is overwritten.
				if (isEncryptedImage || isMediaFile) {
					CryptoUtils.loadKeys("content");
					out = CryptoFactory.createEncryptingStream(outFile.getAbsolutePath());
				} else {
					out = new FileOutputStream(outFile, false);
				}

				byte[] buf = new byte[1024];
				int len;
				while ((len = is.read(buf)) != -1) {
					out.write(buf, 0, len);
					out.flush();
				}
				out.flush();
				out.close();
				// Set to null so the finally block does not flush and close the stream a second
				// time.
				out = null;

				// Example: an encrypted media part of 1,048,592 bytes becomes 1,048,576 and is
				// compared with Content-Length. Media of 64 KB or less, and images of 2 KB or
				// less, are compared without the adjustment.
				long downloadedLengthOfFile = outFile.length();

				// encrypted media and images are 16 bytes longer than the content

				if (isMediaFile && downloadedLengthOfFile > 64 * 1024)
					downloadedLengthOfFile = downloadedLengthOfFile - 16;
				else if (isEncryptedImage && downloadedLengthOfFile > 2 * 1024) {
					downloadedLengthOfFile = downloadedLengthOfFile - 16;

				}

				// A mismatch leaves the .part file on disk and reports 206.
				if (contentLength != downloadedLengthOfFile) {
					return new HttpResponse(HttpURLConnection.HTTP_PARTIAL, "");
				} else {
					// The existing target is removed first so that File.renameTo is not blocked by
					// it.
					File finFile = new File(outpath);
					if (finFile.exists())
						finFile.delete();
					boolean encrypted = false;

					// An empty encryptedfilelist setting means no download is treated as
					// encrypted.
					if (config.get("encryptedfilelist").length() > 0) {
						encrypted = CommonUtils.isEncryptedFile(outpath);
					}

					if (encrypted) {
						CryptoUtils.loadKeys("content");
						// Zip files are renamed and then passed to reencodeFile. Quiz and pdf
						// files are renamed, recompressed, and then their whole parent directory
						// is re-encoded.
						if (outpath.endsWith(".zip")) {
							outFile.renameTo(finFile);
							FileUtils.reencodeFile(outpath);
						} else if (outpath.endsWith(".quiz")
								|| outpath.endsWith(".pdf")) {
							outFile.renameTo(finFile);
							FileUtils.recompressFile(outpath);
							FileUtils.reencodeDirectory(finFile.getParent());
						} else {

							// Media and images were already encrypted while streaming, so they are
							// only renamed. Other files are encrypted into outpath.temp, the plain
							// part is deleted, and a .temp.len beside the temp file, if present,
							// becomes outpath.len.
							if (isMediaFile || isEncryptedImage) {
								outFile.renameTo(finFile);

							} else {
								File encodedFile = new File(outpath + ".temp");
								CryptoUtils.encryptFile(outFile.getAbsolutePath(), encodedFile.getAbsolutePath());

								outFile.delete();

								encodedFile.renameTo(finFile);
								new File(outpath + ".temp.len").renameTo(new File(outpath + ".len"));
							}


							// A file whose path CommonUtils.isEncodedPath accepts is handed to
							// moveEncodedFile, then removed from its download location.
							if (CommonUtils.isEncodedPath(finFile.getAbsolutePath())) {
								CommonUtils.moveEncodedFile(finFile.getAbsolutePath());
								finFile.delete();
							}
						}

					} else {
						outFile.renameTo(finFile);
						if (CommonUtils.isEncodedPath(finFile.getAbsolutePath())) {
							CommonUtils.moveEncodedFile(finFile.getAbsolutePath());
							finFile.delete();
						}
					}
					// Returns the original 200 or 206 status.
					return new HttpResponse(responseCode, "");
				}

			} else {
				// Any other status, such as 500 or a redirect that was not followed, is returned
				// with an empty body.
				con.disconnect();
				logger.info("Response code is : " + responseCode + "\n" + downloadUrl);
				return new HttpResponse(responseCode, "");
			}
		} catch (UnknownHostException e) {

			// An unknown host returns the status read so far, which is 0 because no response
			// arrived.
			logger.error(" Http download failed url : " + downloadUrl + e.getMessage());
			con.disconnect();
			return new HttpResponse(responseCode, "");
		} catch (Exception e) {
			logger.error("exception in  : " + downloadUrl + "\n" + e.getMessage());
			return new HttpResponse(responseCode, "");

		} finally {
			// Close the streams
			try {
				if (out != null) {
					out.flush();
					out.close();
				}

				if (is != null) {
					is.close();
				}

				if (con != null)
					con.disconnect();
			}catch (IOException e) {
				logger.error("exception in  : " + downloadUrl + "\n" + e.getMessage());
				return new HttpResponse(responseCode, "");
			}
		}

	}

	/**
	 * Sends a GET with redirects turned off and reads no body. For 301, 302 or 303 it returns the
	 * status with the Location header as the body; for other statuses the body is empty. An
	 * unknown host maps to 404 here, unlike the 500 in httpGet.
	 */
	public static HttpResponse getHttpsUrl(String url) {
		logger.info("HttpURLConnection getHttpsURL call : " + url);
		String Location = "";
		String possibleUserAgents = config.get("useragentdetail");
		int responseCode = 0;
		HttpURLConnection con = null;

		try {
			URL mURL = new URL(url);

			con = (HttpURLConnection) mURL.openConnection();

			con.setUseCaches(false);
			con.setRequestProperty("Accept-Encoding", "identity");
			con.setRequestProperty("User-Agent", possibleUserAgents);
			con.setConnectTimeout(12000);
			con.setReadTimeout(30000);
			// Java's HttpURLConnection does not follow a redirect that changes protocol, so the
			// download methods resolve the first hop themselves through this call. Only one hop is
			// resolved.
			con.setInstanceFollowRedirects(false);
			responseCode = con.getResponseCode();

			boolean redirect = false;
			if (responseCode != HttpURLConnection.HTTP_OK) {
				if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
						|| responseCode == HttpURLConnection.HTTP_MOVED_PERM
						|| responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
					redirect = true;
				}
			}
			if (redirect) {
				Location = con.getHeaderField("Location");
			}

			con.disconnect();
			return new HttpResponse(responseCode, Location);
		} catch (UnknownHostException e) {
			logger.info(" Http Get failed url : " + url + e.getMessage());
			con.disconnect();
			return new HttpResponse(HttpURLConnection.HTTP_NOT_FOUND, "");

		} catch (Exception e) {
			logger.info(" Http Get failed url : " + url + e.getMessage());
			con.disconnect();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				return new HttpResponse(responseCode, "");
			} else {
				return new HttpResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
			}

		}
	}

	/**
	 * Same flow and return rules as httpPostForm, but the body is sent as JSON. The User-Agent is
	 * the configured value behind a fixed client prefix.
	 */
	public static HttpResponse httpPostJson(String url, String postdata) {

		logger.error("Http post call : " + url);
		String possibleUserAgents = AppConfig.getInstance().get("useragentdetail");
		int responseCode = 0;
		HttpURLConnection conn = null;
		StringBuffer response = null;

		try {

			System.setProperty("http.keepAlive", "false");

			URL urlCon = new URL(url);

			conn = (HttpURLConnection) urlCon.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding", "identity");
			conn.setRequestProperty("User-Agent", "tribytehttpmobileclient/android/" + possibleUserAgents);
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setConnectTimeout(12000);// 12 sec
			conn.setReadTimeout(30000);// 30 sec
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.connect();
			OutputStream out = new BufferedOutputStream(conn.getOutputStream());
			OutputStreamWriter writer = new OutputStreamWriter(out);
			// Written exactly as given, in the platform default charset, because the writer is
			// built without one.
			writer.write(postdata);
			writer.flush();
			writer.close();
			out.close();

			responseCode = conn.getResponseCode();

			LogHolder.getLogger().getAppLogger().error(" HttpURLConnection.HTTP_Ok=" + responseCode);
			if (url.contains("login")) {

				String colddate = conn.getHeaderField("Date");
				if (colddate != null && colddate.length() > 0) {
					long currentdate = CommonUtils.parseGmtDate(colddate);
					long phonedate = CommonUtils.currentTimeMillis();

					if (!CommonUtils.isSystemTimeValid(currentdate, phonedate)) {
						// Unlike the other login checks, this one shows the message without the
						// notifier prefix, through showMessage.
						LogHolder.getLogger().getNotifier()
								.showMessage(AppConfig.getInstance().get("ERROR_SYSTEMDATE"));
					}
				}
			}

			if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_ACCEPTED
					|| responseCode == HttpURLConnection.HTTP_CREATED) {
				InputStream in = new BufferedInputStream(conn.getInputStream());
				BufferedReader buff = new BufferedReader(new InputStreamReader(in));

				String inputLine = "";
				response = new StringBuffer();

				// As in httpPostForm, line breaks in the reply are dropped.
				while ((inputLine = buff.readLine()) != null) {
					response.append(inputLine);
				}

				LogHolder.getLogger().getAppLogger().error(" post response data =" + response);
				buff.close();
				in.close();
			}

		} catch (Exception e) {
			LogHolder.getLogger().getAppLogger().error("HttpURLPOSTConnection Exception" + e.getMessage());
		} finally {
			conn.disconnect();
		}
		return new HttpResponse(responseCode, response == null ? "" : response.toString());
	}

	/**
	 * Resumable download. It returns 200 or 206 when the file is finished, 206 when the part
	 * outgrew the stored total, and 103 when it is short or the network failed. It returns 210
	 * when paused, 211 when cancelled, 404 on FileNotFoundException, 507 when
	 * CommonUtils.isWithinDocumentRootSize rejects the size, and 500 for an HTML partial, an empty
	 * body or a blank .len. Other IO failures give -1, and null means the parent directories could
	 * not be made.
	 */
	public static HttpResponse httpRangeDownload(String url, String waitPath) {
		int responseCode = 0;
		String outpath = waitPath;

		String downloadUrl = url;
		if (downloadUrl.startsWith("https") || downloadUrl.startsWith("HTTPS")) {
			HttpResponse response = getHttpsUrl(downloadUrl);
			if (response.statusCode != HttpURLConnection.HTTP_OK
					&& (response.statusCode == HttpURLConnection.HTTP_MOVED_TEMP || response.statusCode == HttpURLConnection.HTTP_MOVED_PERM || response.statusCode == HttpURLConnection.HTTP_SEE_OTHER)) {
				downloadUrl = response.body;
			}
		}

		logger.info("rangeDownload call : " + downloadUrl);

		File outFile = new File(outpath + ".part");
		File lengthFile = new File(outpath + ".len");
		String possibleUserAgents = config.get("useragentdetail");
		OutputStream out = null;
		InputStream is = null;
		HttpURLConnection con = null;
		try {

			boolean isEncryptedImage = false;

			boolean isMediaFile = false;

			// The type checks run only for paths with a video directory segment under either
			// separator. For other paths both flags stay false, so files are written plain and
			// their sizes are not adjusted.
			if (waitPath.contains("\\video\\")
					|| waitPath.contains("/video/")) {

				if (Pattern.compile("(.*)(\\.png|\\.jpeg|\\.jpg)", Pattern.CASE_INSENSITIVE).matcher(waitPath).find()) {
					if (CommonUtils.isEncryptedFile(waitPath)) {
						isEncryptedImage = true;
					}
				}

				isMediaFile = Pattern.compile("(.*)(\\.ts|\\.mp3|\\.mp4|\\.emp4)", Pattern.CASE_INSENSITIVE)
						.matcher(waitPath).find();

				if (isMediaFile) {
					if (outFile.length() <= 64 * 1024 && outFile.exists()) {//if length is lessthan 64KB then delete only media file
						outFile.delete();
					}
				}
			}

			// The resume offset comes from the existing part. A part older than 259,200,000 ms
			// (three days) is deleted and the download starts fresh. For media the encryption
			// overhead is taken off: a 500,016-byte part resumes at 500,000.
			long fileLength = 0;
			if (!outFile.exists()) {
				if (!FileUtils.ensureParentDirs(outpath))
					return null;
			} else {
				if (Calendar.getInstance().getTimeInMillis() - outFile.lastModified() > 1000 * 60 * 60 * 24 * 3) {// more than 3 day delete file
					outFile.delete();
				} else {
					fileLength = outFile.length();
					if (isMediaFile && fileLength > 0) {
						fileLength = fileLength - 16;
					}
				}
			}

			URL urlCon = new URL(downloadUrl);

			Properties systemProperties = System.getProperties();
			if (config.get("use_proxy_server") != null
					&& config.get("use_proxy_server").equalsIgnoreCase("true")) {
				systemProperties.setProperty("http.proxyHost", config.get("privateip"));
				systemProperties.setProperty("http.proxyPort", "8888");
			}

			System.setProperty("http.keepAlive", "false");

			con = (HttpURLConnection) urlCon.openConnection();

			is = null;
			con.setConnectTimeout(12000);
			con.setReadTimeout(30000);

			con.addRequestProperty("Referer", AppConfig.getInstance().get("APIDOMAIN"));
			con.addRequestProperty("Cache-Control", "no-cache");
			con.setRequestProperty("User-Agent", possibleUserAgents);

			// Example: fileLength 500000 sends "Range: bytes=500000-", asking for everything from
			// that byte on.
			if (fileLength > 0) {
				String byteRange = String.valueOf(fileLength) + "-";
				con.setRequestProperty("Range", "bytes=" + byteRange);

			}
			con.setUseCaches(false);
			con.setInstanceFollowRedirects(true);
			is = con.getInputStream();
			responseCode = con.getResponseCode();
			// A server that ignores the Range header answers 200 with the whole body, so the
			// part starts over instead of growing by a second copy.
			if (responseCode == HttpURLConnection.HTTP_OK && fileLength > 0) {
				outFile.delete();
				// With the offset back at 0, the fresh-download branch below rewrites .len from
				// this response's length.
				fileLength = 0;
			}

			// For a 206 this is the remaining byte count, not the total. Example: a total of
			// 1,000,000 resumed at 400,000 gives 600,000, while .len still holds 1,000,000.
			long contentLength = con.getContentLength();
			String contentType = con.getContentType();

			if (responseCode == HttpURLConnection.HTTP_PARTIAL && contentType.contains("text/html")) {

				logger.error("Content is not proper :  " + "\n" + "Response code = " + responseCode + "\n "
						+ "contentType =" + contentType);
				con.disconnect();
				return new HttpResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, "error");
			} else if (responseCode != HttpURLConnection.HTTP_OK && contentLength == 0) {

				logger.error("Content Size is Zero :  " + "\n" + "Response code = " + responseCode + "\n "
						+ "ContentFileSize =" + contentLength);
				con.disconnect();
				return new HttpResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, "");
			} else if (!CommonUtils.isWithinDocumentRootSize(contentLength)) {
				logger.error("Insufficient memoryspace.");
				con.disconnect();
				return new HttpResponse(507, "Insufficient memory.");
			}

			else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST || responseCode == HttpURLConnection.HTTP_NOT_FOUND
					|| responseCode == HttpURLConnection.HTTP_NOT_MODIFIED
					|| responseCode == HttpURLConnection.HTTP_FORBIDDEN
					|| responseCode == 416) {

				con.disconnect();
				if (outFile.exists()) {
					outFile.delete();
				}
				if (lengthFile.exists()) {
					lengthFile.delete();
				}
				logger.error(" \nResponse code = " + responseCode + "\n ContentFileSize =" + contentLength);
				return new HttpResponse(responseCode, "");

			} else {
				// Starts as this response's length and is replaced by the value stored in .len
				// when resuming.
				long contentFileSize = contentLength;
				// Normal case
				if (fileLength == 0) {
					// a fresh download stores the full content length beside the part file
					boolean flag = FileUtils.createFileIfAbsent(lengthFile.getAbsolutePath());
					logger.info(logTag + " Length File creation path = " + lengthFile.getAbsolutePath() + "\n flag ="
							+ flag);
					flag = FileUtils.writeStringToFile(lengthFile.getAbsolutePath(), String.valueOf(contentLength), false);
					logger.info(logTag + " Length File write file path = " + lengthFile.getAbsolutePath() + "\n flag ="
							+ flag);
					
				} else {
					// Resuming needs the stored total. A blank .len removes both files and returns
					// 500, so the next call starts from scratch.
					String contentSize=FileUtils.readFile(lengthFile.getAbsolutePath());
					logger.info(logTag+ " Total file size = " +contentSize);
					if(contentSize.trim().length() > 0)
					{
						contentFileSize=Long.parseLong(contentSize.trim());
					}
					else {
						if (outFile.exists()) {
							outFile.delete();
						}
						if (lengthFile.exists()) {
							lengthFile.delete();
						}

						logger.info(logTag+ " Length file is not available = " );

						return new HttpResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, "");
					}
				}

				// Streams only while the part is shorter than the total; otherwise the method goes
				// straight to the size check.
				if (fileLength < contentFileSize) {

					if ("gzip".equals(con.getContentEncoding())) {
						is = new GZIPInputStream(is);
					}

					// Plain files are opened in append mode, so new bytes follow the existing part
					// at the offset requested by Range.
					if (isMediaFile || isEncryptedImage) {
						CryptoUtils.loadKeys("content");
						out = CryptoFactory.createEncryptingStream(outFile.getAbsolutePath());
					} else
						out = new FileOutputStream(outFile, true);

					byte[] buf = new byte[1024];
					int len;
					// After each chunk the queue is polled. Cancelling this path returns 211, and
					// a global pause or a pause of this path returns 210. Both keep the part and
					// .len on disk, so a later call resumes from where it stopped.
					while ((len = is.read(buf)) != -1) {
						out.write(buf, 0, len);
						out.flush();

						if (downloadController().isCancelled(waitPath)) {
							logger.info(logTag + " File is Cancelled ");
							return new HttpResponse(211, "");
						} else if (downloadController().isPaused() || downloadController().isLastFilePaused(waitPath)) {
							logger.info(logTag + " File is paused ");
							return new HttpResponse(210, "");
						}
					}
					// Cleared so the finally block does not close the stream again.
					if (out != null) {
						out.flush();
						out.close();
						out = null;
					}
					if (is != null)
						is.close();
					con.disconnect();
				}

				// Applies the same 16-byte adjustment as httpDownload. Example: a total of
				// 1,000,000 with a plain part of 1,000,000 bytes is complete and gets finalised.
				long partFileSize = outFile.length();

				if(isMediaFile && partFileSize > 64 * 1024){
					partFileSize = partFileSize - 16;
				} else if(isEncryptedImage && partFileSize > 2 * 1024){
					partFileSize = partFileSize - 16;
				}
				// A part of 1,000,100 against a total of 1,000,000 reports 206 and leaves both
				// files in place.
				if (contentFileSize < partFileSize) {
					return new HttpResponse(HttpURLConnection.HTTP_PARTIAL, "");
				} else if (contentFileSize > partFileSize) {
					// The stream ended before the stored total: the part stays for a resume, as
					// after a network failure.
					return new HttpResponse(103, "");
				} else {
					// Once the part is complete the old target and .len are removed, so the
					// renames below are not blocked.
					File fileName = new File(outpath);
					if (fileName.exists())
						fileName.delete();
					if (lengthFile.exists())
						lengthFile.delete();

					boolean encrypted = false;
					if (config.get("encryptedfilelist").length() > 0)
						encrypted = CommonUtils.isEncryptedFile(outpath);

					if (!encrypted) {
						logger.error(" File is not encrypted and Path =  " + outpath);
					}
					if (encrypted) {
						CryptoUtils.loadKeys("content");

						if (outpath.endsWith(".zip")) {
							outFile.renameTo(fileName);
							FileUtils.reencodeFile(outpath);
						} else {
							if (isMediaFile || isEncryptedImage) {
								outFile.renameTo(fileName);
							} else {
								// The plain part is encrypted into outpath.temp and then deleted.
								// A .temp.len beside it, if present, replaces the .len that was
								// just removed.
								File encodedFile = new File(outpath + ".temp");

								File  temp_lenghtlFile = new File(outpath + ".len");

								File  outFile_len = new File(outpath + ".temp.len");
								CryptoUtils.encryptFile(outFile.getAbsolutePath(), encodedFile.getAbsolutePath());
								outFile.delete();

								encodedFile.renameTo(fileName);
								outFile_len.renameTo(temp_lenghtlFile);

							}

							// Moves both the file and its .len; unlike the unencrypted branch, the
							// final file is not deleted here.
							if (CommonUtils.isEncodedPath(fileName.getAbsolutePath())) {
								CommonUtils.moveEncodedFile(fileName.getAbsolutePath());
								File waitginLenFile=new File(fileName.getAbsolutePath()+".len");
								if(waitginLenFile.exists())
								{
									CommonUtils.moveEncodedFile(waitginLenFile.getAbsolutePath());
								}
							}
						}
					} else {
						outFile.renameTo(fileName);
						if (CommonUtils.isEncodedPath(fileName.getAbsolutePath())) {
							CommonUtils.moveEncodedFile(fileName.getAbsolutePath());
							fileName.delete();
						}
					}
					// Returns the status of this last response, 200 or 206.
					return new HttpResponse(responseCode, "");
				}
			}
		} catch (UnknownHostException e) {
			// An unknown host or a timeout returns 103 and keeps the part and .len, so the
			// download can resume.
			logger.error("UnknownHostException url : " + downloadUrl + e.getMessage());
			con.disconnect();
			return new HttpResponse(103, "");
		}  catch (SocketTimeoutException e)
		{
			logger.error("SocketTimeoutException url : " + downloadUrl);
			con.disconnect();
			return new HttpResponse(103, "");

		}catch (FileNotFoundException e)
		{
			// A 404 ends here and keeps any existing part and .len.
			logger.error("FileNotFoundException url : " + downloadUrl + "\n" + e.getMessage());
			con.disconnect();
			return new HttpResponse(HttpURLConnection.HTTP_NOT_FOUND, "");

		}
		catch (IOException e)
		{
			logger.error("Exception url : " + downloadUrl);
			logger.error("Exception url : " + e.getMessage());
			// Other IO failures delete both files, so the next call starts over; -1 carries the
			// exception message.
			if (outFile.exists()) {
				System.out.println("ThreadID: " + Thread.currentThread().getId() + " res: " + responseCode
						+ " partFile exists Url: " + downloadUrl);
				outFile.delete();
			}
			if (lengthFile.exists()) {
				System.out.println("ThreadID: " + Thread.currentThread().getId() + " res: " + responseCode
						+ " lenFile exists Url: " + downloadUrl);
				lengthFile.delete();
			}
			return new HttpResponse(-1, e.getMessage());
		}
		catch (Exception e) {
			// Any other exception returns -1 and leaves the files untouched.
			logger.error("Exception url : " + downloadUrl);
			logger.error("Exception url : " + e.getMessage());
			return new HttpResponse(-1, e.getMessage());

		} finally {
			// As in httpDownload, a return here replaces the earlier result if closing fails.
			try {
				if (out != null) {
					out.flush();
					out.close();
				}
				if (is != null)
					is.close();
				if (con != null)
					con.disconnect();

			} catch (IOException e) {
				return new HttpResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
			}
		}
	}

}
