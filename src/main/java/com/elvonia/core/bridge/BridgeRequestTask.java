/*
 * Runs one JSON-described request off the UI thread and hands the result to a named JavaScript
 * function in the browser shell's WebView. The background step parses the JSON and performs a file
 * fetch, POST, GET, download or device check, returning a JSON string with the body and status, or
 * "" on failure or for other methods. The UI step then dismisses the progress dialog and calls the
 * callback with that string. method and callbackName are written in the background step and read
 * in the UI step, so each task carries the state of one request only.
 */
package com.elvonia.core.bridge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.elvonia.core.webshell.BrowserShell;
import com.elvonia.download2.ApiResult;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.FileManager;
import com.elvonia.download2.HttpHelper;
import com.elvonia.app.LogHolder;
import com.elvonia.sync2.DeviceAndProductSync;

import org.json.JSONObject;

public class BridgeRequestTask extends AsyncTask
{
	private Activity activity;
	String callbackName = "";
	ProgressDialog progressDialog;
	String method = "";


	public BridgeRequestTask(Activity activity)
	{
		this.activity = activity;
		// The dialog is created here but shown only in onPreExecute, and only once bootstrap has
		// finished.
		progressDialog = new ProgressDialog(this.activity);
	}

	protected String processRequest(String... params)
	{
		String jObject = params[0];
		try
		{
			ApiResult result = ApiResult.empty();
			JSONObject json  = new JSONObject(jObject);
			String data = json.getString("data");
			String url = json.getString("url");
			String localurl = "";

			if ( json.has("localurl"))
				localurl = json.getString("localurl");

			method = json.getString("method");
			callbackName = json.getString("callback");

			// The "file:" prefix is checked before the method, so a file request wins whatever
			// method is given.
			if ( data.startsWith("file:") || data.startsWith("File:"))
			{

				result = FileManager.requestFile(url,data.replace("file:",""));
				return (new JSONObject()).put("data",result.getBody().trim()).put("status",result.getStatusCode()).toString();
			}
			else if ( method.equalsIgnoreCase("POST"))
			{
				HttpHelper helper = new HttpHelper();
				result = helper.post(url,data);
				return (new JSONObject()).put("data",result.getBody().trim()).put("status",result.getStatusCode()).toString();
			}
			else if (method.equalsIgnoreCase("GET"))
			{

				HttpHelper helper = new HttpHelper();

				// Data is appended as a query string, e.g. url "x?a=1" with data "b=2" gives
				// "x?a=1&b=2", and "x" gives "x?b=2". Empty data leaves the url unchanged.
				if ( url.contains("?") && data.length() > 0 )
					url += "&" + data;
				else if (data.length() > 0)
					url += "?" + data;

				result = helper.get(url);
				return (new JSONObject()).put("data",result.getBody().trim()).put("status",result.getStatusCode()).toString();
			}
			else if ( method.equalsIgnoreCase("DOWNLOAD"))
			{
				HttpHelper helper = new HttpHelper();
				result = helper.downloadFile(url,localurl,false);

				// For a download, data is a JSON object with a boolean "sync". The download is
				// recorded only when sync is false and the status is 200.
				if (data.length() > 0 && result.getStatusCode() == 200)
				{
					JSONObject json1 = new JSONObject(data);
					boolean isSync = json1.getBoolean("sync");

					if (!isSync)
						FileManager.addDownloadFromJson(json1);
				}
				return (new JSONObject()).put("data",result.getBody().trim().toString()).put("status",result.getStatusCode()).toString();
			}
			else if ( method.equalsIgnoreCase("Device"))
			{
				// The device check returns "", and deliverResult skips the callback for this
				// method.
				if ( AppConfig.getInstance().getJsonObject("sync").getBoolean("device_sync"))
					DeviceAndProductSync.checkDeviceValid();
			}
	    }
		catch (Exception e)
		{
			LogHolder.getLogger().logger().error("\n Async Task " + e.getLocalizedMessage());
		}

		// This is reached for the Device method, for unknown methods and after any exception.
		return "";
	}

	protected void deliverResult(String result)
	{
		super.onPostExecute(result);

		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();

		if (method.equalsIgnoreCase("Device"))
			return;

		// The result is pasted unquoted into a javascript: URL, e.g. callback "onDone" gives
		// javascript:onDone({"data":"ok","status":200}). An empty result gives onDone().
		if (callbackName.length() > 0 )
		{
			StringBuffer sb = new StringBuffer();
			sb.append("javascript:");
			sb.append(callbackName);
			sb.append("(");
			sb.append(result);
			sb.append(")");

			((BrowserShell) BrowserShell.getBorwserShellActivity()).getWebview().loadUrl(sb.toString());
		}

	}

	@Override
	protected Object doInBackground(Object[] params)
	{
		// The request JSON is the first parameter.
		return processRequest((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result)
	{
		deliverResult((String) result);
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();

		// The dialog appears only after bootstrap has finished and shows the bootstrap's current
		// progress message.
		if (!progressDialog.isShowing() && CoreBootstrap.getInstance().isBootstrapped() )
		{
			progressDialog.setMessage(CoreBootstrap.getInstance().getProgressMessage());
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

	}

}
