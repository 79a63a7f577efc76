/*
 * Holds one event's fields as strings, set once by the constructor and read through getters, plus
 * a reminder index that can be changed. ScheduleActivity sorts and formats the start and end
 * strings as yyyyMMddHHmm times.
 */
package com.melritix.android.si.enus;

public class ScheduleObject {
    private String id,title,startTime,endTime,place,content,index;

    private int reminderIndex;

    private String organizer,webUrl,contact;

    boolean isAddBtn=false;
    ScheduleObject(String id,String title,String startTime, String endTime,String place,String content,
                   String index,String organizer,String webUrl,String contact){
        this.id=id;
        this.title=title;
        this.startTime=startTime;
        this.endTime=endTime;
        this.place=place;
        this.content=content;
        this.index=index;

        // -1 until setReminderIndex assigns a value.
        this.reminderIndex=-1;

        this.organizer=organizer;
        this.webUrl=webUrl;
        this.contact=contact;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getPlace() {
        return place;
    }

    public String getIndex() {
        return index;
    }

    public String getContent() {
        return content;
    }

    public String getOrganizer() {
        return organizer;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public String getContact() {
        return contact;
    }

    public int getReminderIndex() {
        return reminderIndex;
    }

    public void setReminderIndex(int reminderIndex) {
        this.reminderIndex = reminderIndex;
    }

    public boolean isAddBtn() {
        return isAddBtn;
    }

    /**
     * Builds a placeholder flagged by isAddBtn, with every string field null and reminderIndex 0.
     */
    ScheduleObject(){
        isAddBtn=true;
    }
}
