/*
 * Holds one stored notification: its database id, title, content, date text and a numeric read
 * flag that setNewsRead sets to 1.
 */
package com.melritix.android.si.enus;

public class PushNotification {

    int id;
    String title;
    String content;
    String date;
    int news;

    PushNotification(int dbId, String msgTitle, String msgContent, String msgDate, int newsRead) {
        id = dbId;
        title = msgTitle;
        content = msgContent;
        date = msgDate;
        news = newsRead;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getDate() {
        return date;
    }

    public int getNews() {
        return news;
    }

    public void setNewsRead() {
        news = 1;
    }
}
