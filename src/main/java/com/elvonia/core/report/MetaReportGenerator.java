/*
 * Walks the stored object hierarchy from groups down through categories, courses and chapters to
 * resources and support documents, plus each course's books and quizzes. It writes one
 * tab-separated row per item reached to meta.csv in the download directory. The constructor reads
 * the type names from the "client-constants" config into static fields, and generateReport uses
 * them as column headings and as query and JSON keys. The title fields hold the current position
 * in the walk, and writeRow turns them into a line. The file is emptied when the instance is built
 * and closed when generateReport ends, so each instance produces one report.
 */
package com.elvonia.core.report;

import com.elvonia.app.LogHolder;
import com.elvonia.data.ObjectHandler;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.AppConstants;

import org.json.JSONArray;
import org.json.JSONObject;

public class MetaReportGenerator {

    private static String reportName = "MetaReport";
    /**
     * Type names shared by all instances; each constructor run overwrites them, and they stay
     * empty until a config with client-constants has been read.
     */
    private static String categoryObject = "";
    private static String courseObject = "";
    private static String chapterObject = "";
    private static String resourceObject = "";
    private static String bookObject = "";
    private static String supportDocsObject = "";
    private static String quizObject = "";
    /**
     * Columns of the row being built; each level's title is set as the walk enters it and cleared
     * so that rows do not inherit entries from a sibling.
     */
    String groupTitle = "";
    String categoryTitle = "";
    String courseTitle = "";
    String chapterTitle = "";
    String resourceTitle = "";
    String supportDocTitle = "";
    String bookTitle = "";
    String quizTitle = "";

    String separator = "\t";
    String lineSeparator = "\n";
    StringBuffer rowBuffer = new StringBuffer();
    /**
     * Created as a field, before the constructor body runs, so meta.csv is opened and emptied as
     * soon as the generator is built.
     */
    LogWriter writer = new LogWriter(AppConstants.StoragePaths.getDownloadDirectory() + "/meta.csv");


    String header = "";





    public MetaReportGenerator() {
        AppConfig prop = AppConfig.getInstance();
        if (prop.getJsonObject("client-constants") != null) {
            JSONObject clientConstants = prop.getJsonObject("client-constants");
            // Keys are read in order; if one is missing getString throws, so the names read before
            // it are updated and the rest keep their previous values.
            try {
                categoryObject = clientConstants.getString("OBJECT_CATEGORY");
                courseObject = clientConstants.getString("OBJECT_COURSE");
                chapterObject = clientConstants.getString("OBJECT_CHAPTER");
                resourceObject = clientConstants.getString("OBJECT_RESOURCE");
                bookObject = clientConstants.getString("OBJECT_BOOK");
                supportDocsObject = clientConstants.getString("OBJECT_SUPPORT_DOCS");
                quizObject = clientConstants.getString("OBJECT_QUIZ");

            } catch (Exception e) {
                LogHolder.getLogger().getLog().error(reportName + " " + e.getMessage());
            }
        }

    }




    public void generateReport() {

        try {

            // Column headings follow the same order as writeRow, with the configured type names as
            // labels.
            header = "Group" + separator + categoryObject + separator + courseObject + separator + chapterObject + separator + resourceObject + separator + supportDocsObject + separator + bookObject + separator + quizObject;
            writer.writeLine(header);

            String groupsJson = ObjectHandler.getObjectsOfType("group");

            // Only the header is written when the store returns null, the text {[]} or an empty
            // string.
            if (groupsJson != null && !groupsJson.equals("{[]}") && groupsJson.length() > 0) {

                JSONArray groupsJsonArray = new JSONObject(groupsJson).getJSONArray("group");

                for (int groupIndex = 0; groupIndex < groupsJsonArray.length(); groupIndex++) {

                    JSONObject groupJsonObject = groupsJsonArray.getJSONObject(groupIndex);

                    String categoriesJson = ObjectHandler.getRelatedObjectsJson("group", groupJsonObject.getString("nid"), categoryObject);

                    // Groups with no related categories produce no rows at all.
                    if (categoriesJson == null || categoriesJson.equals("{\"category\":[]}")) {
                        continue;
                    }

                    groupTitle = groupJsonObject.getString("title");

                    JSONArray categoriesJsonArray = new JSONObject(categoriesJson).getJSONArray(categoryObject);

                    for (int categoryIndex = 0; categoryIndex < categoriesJsonArray.length(); categoryIndex++) {
                        // Every lower column is cleared for each category so that values from the
                        // previous category's last row do not carry over.
                        categoryTitle = "";
                        courseTitle = "";
                        chapterTitle = "";
                        resourceTitle = "";
                        supportDocTitle = "";
                        bookTitle = "";
                        quizTitle = "";

                        JSONObject categoryJsonObject = categoriesJsonArray.getJSONObject(categoryIndex);

                        categoryTitle = categoryJsonObject.getString("title");

                        // Builds a one-element relation query naming this group and the course
                        // type, in a form org.json accepts with single quotes; with a group nid of
                        // 12, object_id is written as the bare number 12.
                        String relationQueryStr = "[{'object_type':'" + "group" + "','object_id':" + groupJsonObject.getString("nid") + "," + "'relation_object_type': '" + courseObject + "'}]";
                        JSONArray relationQuery = new JSONArray(relationQueryStr);

                        String coursesJson = ObjectHandler.getRelatedObjects(categoryObject, categoryJsonObject.getString("nid"), courseObject, relationQuery);

                        // A category without courses still gets one row, holding only its group
                        // and category.
                        if (coursesJson == null || coursesJson.equals("{\"" + courseObject + "\":[]}")) {
                            writeRow();
                            continue;
                        }

                        JSONArray coursesJsonArray = new JSONObject(coursesJson).getJSONArray(courseObject);

                        for (int courseIndex = 0; courseIndex < coursesJsonArray.length(); courseIndex++) {

                            JSONObject courseJsonObject = coursesJsonArray.getJSONObject(courseIndex);

                            courseTitle = courseJsonObject.getString("title");
                            // Chapter and quiz columns are cleared here; the resource, support doc
                            // and book columns were already emptied by the end of the previous
                            // course.
                            chapterTitle = "";
                            quizTitle = "";

                            String chaptersJson = ObjectHandler.getRelatedObjectsJson(courseObject, courseJsonObject.getString("nid"), chapterObject);

                            // A course without chapters still gets its own row, then its books and quizzes.
                            if (chaptersJson == null || chaptersJson.equals("{\"" + chapterObject + "\":[]}")) {
                                writeRow();
                                // Substituting an empty list lets the parse below succeed and the
                                // chapter loop run zero times, so the flow goes straight to books
                                // and quizzes.
                                chaptersJson = "{\"" + chapterObject + "\":[]}";
                            }

                            JSONArray chapterJsonArray = new JSONObject(chaptersJson).getJSONArray(chapterObject);

                            for (int chapterIndex = 0; chapterIndex < chapterJsonArray.length(); chapterIndex++) {

                                // Leaf columns are reset for each chapter. The chapter title is
                                // overwritten below and cleared again for the next course.
                                resourceTitle = "";
                                supportDocTitle = "";
                                bookTitle = "";
                                quizTitle = "";

                                JSONObject chapterJsonObject = chapterJsonArray.getJSONObject(chapterIndex);

                                chapterTitle = chapterJsonObject.getString("title");

                                String resourcesJson = ObjectHandler.getRelatedObjectsJson(chapterObject, chapterJsonObject.getString("nid"), resourceObject);

                                // A chapter without resources gets one row, and continue also
                                // skips its support documents.
                                if (resourcesJson == null || resourcesJson.equals("{\"content\":[]}")) {
                                    writeRow();
                                    continue;
                                }

                                JSONArray resourcesJsonArray = new JSONObject(resourcesJson).getJSONArray(resourceObject);

                                for (int resourceIndex = 0; resourceIndex < resourcesJsonArray.length(); resourceIndex++) {

                                    JSONObject resourceJsonObject = resourcesJsonArray.getJSONObject(resourceIndex);

                                    // Leaf entries are written as the title followed by the nid in
                                    // brackets, so title Intro with nid 7 gives Intro(7); each
                                    // resource gets its own row.
                                    resourceTitle = resourceJsonObject.getString("title") + "(" + resourceJsonObject.getString("nid") + ")";
                                    writeRow();
                                }

                                // Cleared so that support document rows show only the document,
                                // not the chapter's last resource.
                                resourceTitle = "";

                                String supportDocsJson = ObjectHandler.getRelatedObjectsJson(chapterObject, chapterJsonObject.getString("nid"), supportDocsObject);

                                if (supportDocsJson == null || supportDocsJson.equals("{\"supportdocs\":[]}")) {
                                    continue;
                                }

                                JSONArray supportDocsJsonArray = new JSONObject(supportDocsJson).getJSONArray(supportDocsObject);

                                for (int supportDocsIndex = 0; supportDocsIndex < supportDocsJsonArray.length(); supportDocsIndex++) {

                                    JSONObject supportDocsJsonObject = supportDocsJsonArray.getJSONObject(supportDocsIndex);

                                    supportDocTitle = supportDocsJsonObject.getString("title") + "(" + supportDocsJsonObject.getString("nid") + ")";

                                    writeRow();
                                }

                            }

                            // After the chapter loop, chapterTitle still holds the last chapter's
                            // title, so the book and quiz rows below carry it; supportDocTitle is
                            // cleared so those rows do not also show the last support document.
                            supportDocTitle = "";

                            String booksJson = ObjectHandler.getRelatedObjectsJson(courseObject, courseJsonObject.getString("nid"), bookObject);

                            if (booksJson != null && !booksJson.equals("{\"book\":[]}")) {

                                JSONArray bookJsonArray = new JSONObject(booksJson).getJSONArray(bookObject);

                                for (int bookIndex = 0; bookIndex < bookJsonArray.length(); bookIndex++) {

                                    JSONObject bookJsonObject = bookJsonArray.getJSONObject(bookIndex);

                                    bookTitle = bookJsonObject.getString("title") + "(" + bookJsonObject.getString("nid") + ")";

                                    writeRow();

                                }

                            }

                            // Cleared so quiz rows do not repeat the last book; quizTitle itself
                            // is reset at the next course or category.
                            bookTitle = "";

                            String quizzesJson = ObjectHandler.getRelatedObjectsJson(courseObject, courseJsonObject.getString("nid"), quizObject);

                            if (quizzesJson != null && !quizzesJson.equals("{\"" + quizObject + "\":[]}")) {

                                JSONArray quizJsonArray = new JSONObject(quizzesJson).getJSONArray(quizObject);

                                for (int quizIndex = 0; quizIndex < quizJsonArray.length(); quizIndex++) {

                                    JSONObject quizJsonObject = quizJsonArray.getJSONObject(quizIndex);

                                    quizTitle = quizJsonObject.getString("title") + "(" + quizJsonObject.getString("nid") + ")";

                                    writeRow();
                                }

                            }

                        }

                    }

                }
            }

        } catch (Exception e) {
            // Any parse error or missing title or nid ends the whole walk here; rows already
            // written stay in the file because each one is flushed.
            System.out.println(e.getMessage());
        } finally {
            // Closing here makes the instance single-use: later writes reach a closed writer and
            // only print an error.
            writer.close();
        }

    }

    /**
     * Joins the eight columns with tabs in header order and writes them as one line, then empties
     * the buffer for the next row. With only group G and category C set, the line is G, then C,
     * then six empty fields, seven tabs in all.
     */
    public void writeRow() {
        rowBuffer.append(groupTitle).append(separator);
        rowBuffer.append(categoryTitle).append(separator);
        rowBuffer.append(courseTitle).append(separator);
        rowBuffer.append(chapterTitle).append(separator);
        rowBuffer.append(resourceTitle).append(separator);
        rowBuffer.append(supportDocTitle).append(separator);
        rowBuffer.append(bookTitle).append(separator);
        rowBuffer.append(quizTitle);
        writer.appendLine(rowBuffer.toString());

        rowBuffer.delete(0, rowBuffer.length());
    }


}
