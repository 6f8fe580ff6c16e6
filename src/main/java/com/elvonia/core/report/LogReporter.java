/*
 * Gathers the stored logs into two files and emails them as an issue report. report reads two log
 * lists from DbLogger and writes each to a file under the download directory, one entry per line.
 * It then looks up the session's user ID and that user's email to build the message body. Finally
 * it sends both files to the address configured under "report_issue_mail_id".
 */
package com.elvonia.core.report;

import com.elvonia.app.FileUtils;
import com.elvonia.app.LogHolder;
import com.elvonia.core.DbLogger;
import com.elvonia.core.utils.AppUtils;
import com.elvonia.data.ObjectHandler;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.AppConstants;

import org.json.JSONObject;

import java.util.ArrayList;

public class LogReporter {
    private String activityLogPath = AppConstants.StoragePaths.getDownloadDirectory() + "/activitylog.csv";
    private String webLogPath = AppConstants.StoragePaths.getDownloadDirectory() + "/weblog.csv";
    private String reportTitle = "Report Issue";
    private String reportMessage = "please add your comments below, so that it will help us to improve our product";

    public LogReporter() {
    }

    public void report() {
        ArrayList<String> activityLogList = DbLogger.readLogs("0");
        ArrayList<String> webLogList = DbLogger.readLogs("1");
        StringBuffer activityLogBuffer = new StringBuffer();
        StringBuffer webLogBuffer = new StringBuffer();

        // A null list leaves its file empty, while an empty list writes a placeholder line
        // instead.
        if (activityLogList != null) {

            if (activityLogList.isEmpty()) {
                activityLogBuffer.append("No logs found");
            }

            for (int i = 0; i < activityLogList.size(); i++) {
                // Newlines inside an entry become tabs, so each entry takes exactly one line of
                // the file.
                activityLogBuffer.append(activityLogList.get(i).replace("\n", "\t"));
                activityLogBuffer.append('\n');
            }
        }
        if (webLogList != null) {

            if (webLogList.isEmpty()) {
                webLogBuffer.append("No web logs found");
            }

            for (int i = 0; i < webLogList.size(); i++) {
                webLogBuffer.append(webLogList.get(i).replace("\n", "\t"));
                webLogBuffer.append('\n');
            }
        }
        FileUtils.ensureParentDirs(activityLogPath);
        FileUtils.createFileIfAbsent(activityLogPath);

        // A failed write is logged and does not stop the report.
        if (!FileUtils.writeStringToFile(activityLogPath, activityLogBuffer.toString(), false)) {
            LogHolder.getLogger().getLog().error("Creating log failed");
        }

        // The web log shares the download directory with the activity log, whose parent folders
        // were ensured above.
        FileUtils.createFileIfAbsent(webLogPath);

        if (!FileUtils.writeStringToFile(webLogPath, webLogBuffer.toString(), false)) {
            LogHolder.getLogger().getLog().error("Creating web log failed");
        }

        StringBuffer sb = new StringBuffer();
        String UID = LogHolder.getLogger().getSession().getUserId();
        String user_email = "";

        // Without a user ID the files are still written, but no email is sent.
        if (UID == null || (UID != null && UID.length() <= 0)) {
            LogHolder.getLogger().getLog().error("reportLog UID is not set ");
            return;
        }

        String userjson = ObjectHandler.getObjectById(UID);

        // If the stored user JSON cannot be parsed or lacks "email", the email line is left blank
        // and the report still goes out.
        try {
            user_email = new JSONObject(userjson).getString("email");
        } catch (Exception e) {
            LogHolder.getLogger().getLog().error("\n reportLog userjson wrong " + e.getMessage());
        }

        // Replaces the default message with a body giving the user ID, the email and a prompt for
        // a contact number.
        reportMessage = sb.append("User ID: ").append(UID).append('\n')
                .append("Email : ").append(user_email).append('\n').append('\n')
                .append("Please provide the mobile number that can be used to contact you if we need more information: ").append('\n')
                .toString();

        String attachFiles[] = new String[]{activityLogPath, webLogPath};

        AppUtils.sendReportEmail(new String[]{AppConfig.getInstance().get("report_issue_mail_id")}, reportTitle, attachFiles, reportMessage);
    }
}
