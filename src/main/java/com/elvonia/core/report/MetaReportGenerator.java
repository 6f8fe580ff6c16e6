package com.elvonia.core.report;

import com.elvonia.app.LogHolder;
import com.elvonia.data.ObjectHandler;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.AppConfig2;

import org.a.a_2;
import org.a.c;

/**
 * Writes a tab-separated listing of the content tree into meta.csv: group, category, course and
 * chapter, then resources, support docs, books and quizzes.
 */
public class MetaReportGenerator {

    /**
     * The type names below are static and stay "" until configured. A later instance built without
     * client-constants keeps the earlier values.
     */
    private static String reportName = "MetaReport";
    private static String categoryObject = "";
    private static String courseObject = "";
    private static String chapterObject = "";
    private static String resourceObject = "";
    private static String bookObject = "";
    private static String supportDocsObject = "";
    private static String quizObject = "";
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
     * Opening happens at construction, so creating a generator clears meta.csv even if
     * generateReport is never called.
     */
    LogWriter writer = new LogWriter(AppConfig2.StoragePaths.getDownloadDirectory() + "/meta.csv");


    String header = "";





    public MetaReportGenerator() {
        AppConfig prop = AppConfig.getInstance();
        if (prop.getJsonObject("client-constants") != null) {
            c clientConstants = prop.getJsonObject("client-constants");
            try {
                // If a read throws, the types after it keep their previous values.
                categoryObject = clientConstants.g("OBJECT_CATEGORY");
                courseObject = clientConstants.g("OBJECT_COURSE");
                chapterObject = clientConstants.g("OBJECT_CHAPTER");
                resourceObject = clientConstants.g("OBJECT_RESOURCE");
                bookObject = clientConstants.g("OBJECT_BOOK");
                supportDocsObject = clientConstants.g("OBJECT_SUPPORT_DOCS");
                quizObject = clientConstants.g("OBJECT_QUIZ");

            } catch (Exception e) {
                LogHolder.getLogger().getLog().error(reportName + " " + e.getMessage());
            }
        }

    }




    /**
     * Each writeRow emits the current value of every title field, so fields are cleared at each
     * level to stop values from a previous sibling leaking into later rows. The writer is closed
     * in finally, so each instance can produce only one report.
     */
    public void generateReport() {

        try {

            header = "Group" + separator + categoryObject + separator + courseObject + separator + chapterObject + separator + resourceObject + separator + supportDocsObject + separator + bookObject + separator + quizObject;
            writer.writeLine(header);

            String groupsJson = ObjectHandler.getObjectsOfType("group");

            if (groupsJson != null && !groupsJson.equals("{[]}") && groupsJson.length() > 0) {

                a_2 groupsJsonArray = new c(groupsJson).d("group");

                for (int groupIndex = 0; groupIndex < groupsJsonArray.a(); groupIndex++) {

                    c groupJsonObject = groupsJsonArray.c(groupIndex);

                    String categoriesJson = ObjectHandler.getRelatedObjectsJson("group", groupJsonObject.g("nid"), categoryObject);

                    // A group with no categories writes no row at all, unlike an empty category or
                    // course, which still gets a row of its own.
                    if (categoriesJson == null || categoriesJson.equals("{\"category\":[]}")) {
                        continue;
                    }

                    groupTitle = groupJsonObject.g("title");

                    a_2 categoriesJsonArray = new c(categoriesJson).d(categoryObject);

                    for (int categoryIndex = 0; categoryIndex < categoriesJsonArray.a(); categoryIndex++) {
                        // A new category starts with every deeper column empty.
                        categoryTitle = "";
                        courseTitle = "";
                        chapterTitle = "";
                        resourceTitle = "";
                        supportDocTitle = "";
                        bookTitle = "";
                        quizTitle = "";

                        c categoryJsonObject = categoriesJsonArray.c(categoryIndex);

                        categoryTitle = categoryJsonObject.g("title");

                        // Rebuilt for each category because it carries the current group's nid.
                        // For nid 12 and course type "course" it gives
                        // [{'object_type':'group','object_id':12,'relation_object_type':
                        // 'course'}].
                        String relationQueryStr = "[{'object_type':'" + "group" + "','object_id':" + groupJsonObject.g("nid") + "," + "'relation_object_type': '" + courseObject + "'}]";
                        a_2 relationQuery = new a_2(relationQueryStr);

                        String coursesJson = ObjectHandler.getRelatedObjects(categoryObject, categoryJsonObject.g("nid"), courseObject, relationQuery);

                        // The empty result is keyed by the type name, so the expected empty JSON
                        // is built from courseObject.
                        if (coursesJson == null || coursesJson.equals("{\"" + courseObject + "\":[]}")) {
                            writeRow();
                            continue;
                        }

                        a_2 coursesJsonArray = new c(coursesJson).d(courseObject);

                        for (int courseIndex = 0; courseIndex < coursesJsonArray.a(); courseIndex++) {

                            c courseJsonObject = coursesJsonArray.c(courseIndex);

                            courseTitle = courseJsonObject.g("title");
                            chapterTitle = "";
                            quizTitle = "";

                            String chaptersJson = ObjectHandler.getRelatedObjectsJson(courseObject, courseJsonObject.g("nid"), chapterObject);

                            // A course without chapters still gets its own row, then its books and quizzes.
                            if (chaptersJson == null || chaptersJson.equals("{\"" + chapterObject + "\":[]}")) {
                                writeRow();
                                chaptersJson = "{\"" + chapterObject + "\":[]}";
                            }

                            a_2 chapterJsonArray = new c(chaptersJson).d(chapterObject);

                            for (int chapterIndex = 0; chapterIndex < chapterJsonArray.a(); chapterIndex++) {

                                // Leaf columns are reset for each chapter. The chapter title is
                                // overwritten below and cleared again for the next course.
                                resourceTitle = "";
                                supportDocTitle = "";
                                bookTitle = "";
                                quizTitle = "";

                                c chapterJsonObject = chapterJsonArray.c(chapterIndex);

                                chapterTitle = chapterJsonObject.g("title");

                                String resourcesJson = ObjectHandler.getRelatedObjectsJson(chapterObject, chapterJsonObject.g("nid"), resourceObject);

                                if (resourcesJson == null || resourcesJson.equals("{\"content\":[]}")) {
                                    writeRow();
                                    continue;
                                }

                                a_2 resourcesJsonArray = new c(resourcesJson).d(resourceObject);

                                for (int resourceIndex = 0; resourceIndex < resourcesJsonArray.a(); resourceIndex++) {

                                    c resourceJsonObject = resourcesJsonArray.c(resourceIndex);

                                    // Leaf entries carry their nid in parentheses, e.g.
                                    // "Intro(42)".
                                    resourceTitle = resourceJsonObject.g("title") + "(" + resourceJsonObject.g("nid") + ")";
                                    writeRow();
                                }

                                // Cleared so that support-doc rows show only the document.
                                resourceTitle = "";

                                String supportDocsJson = ObjectHandler.getRelatedObjectsJson(chapterObject, chapterJsonObject.g("nid"), supportDocsObject);

                                if (supportDocsJson == null || supportDocsJson.equals("{\"supportdocs\":[]}")) {
                                    // Skips only this chapter's support docs. The loop moves on to
                                    // the next chapter.
                                    continue;
                                }

                                a_2 supportDocsJsonArray = new c(supportDocsJson).d(supportDocsObject);

                                for (int supportDocsIndex = 0; supportDocsIndex < supportDocsJsonArray.a(); supportDocsIndex++) {

                                    c supportDocsJsonObject = supportDocsJsonArray.c(supportDocsIndex);

                                    supportDocTitle = supportDocsJsonObject.g("title") + "(" + supportDocsJsonObject.g("nid") + ")";

                                    writeRow();
                                }

                            }

                            // Cleared so that book and quiz rows do not repeat the last support
                            // document.
                            supportDocTitle = "";

                            String booksJson = ObjectHandler.getRelatedObjectsJson(courseObject, courseJsonObject.g("nid"), bookObject);

                            if (booksJson != null && !booksJson.equals("{\"book\":[]}")) {

                                a_2 bookJsonArray = new c(booksJson).d(bookObject);

                                for (int bookIndex = 0; bookIndex < bookJsonArray.a(); bookIndex++) {

                                    c bookJsonObject = bookJsonArray.c(bookIndex);

                                    bookTitle = bookJsonObject.g("title") + "(" + bookJsonObject.g("nid") + ")";

                                    writeRow();

                                }

                            }

                            // Cleared so that quiz rows do not repeat the last book.
                            bookTitle = "";

                            String quizzesJson = ObjectHandler.getRelatedObjectsJson(courseObject, courseJsonObject.g("nid"), quizObject);

                            if (quizzesJson != null && !quizzesJson.equals("{\"" + quizObject + "\":[]}")) {

                                a_2 quizJsonArray = new c(quizzesJson).d(quizObject);

                                for (int quizIndex = 0; quizIndex < quizJsonArray.a(); quizIndex++) {

                                    c quizJsonObject = quizJsonArray.c(quizIndex);

                                    quizTitle = quizJsonObject.g("title") + "(" + quizJsonObject.g("nid") + ")";

                                    writeRow();
                                }

                            }

                        }

                    }

                }
            }

        } catch (Exception e) {
            // Any exception ends the whole report. Rows already written stay in the file because
            // each one is flushed.
            System.out.println(e.getMessage());
        } finally {
            writer.close();
        }

    }

    /**
     * Emits eight fields in the header's order. The buffer is emptied afterwards so it can be
     * reused for the next row.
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
