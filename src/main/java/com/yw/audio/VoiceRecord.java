/*
 * Holds one voice message: its id, download URL, title and duration as strings, plus a side flag
 * that defaults to true. VoiceRecordAdapter parses id and duration as integers and uses isRight to
 * choose the right or left row layout.
 */
package com.yw.audio;

public class VoiceRecord {
    private String  id,url,title,duration;
    private boolean isRight=true;

    public String getTitle(){
        return title;
    }

    public String getId(){
        return id;
    }

    public String getUrl(){
        return url;
    }


    public String getDuration(){
        return duration;
    }

    public boolean isRight(){
        return isRight;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setRight(boolean isRight) {
        this.isRight = isRight;
    }

    public void setId(String id){
        this.id=id;
    }

    public void setUrl(String url){
        this.url=url;
    }

    public void setDuration(String duration){
        this.duration=duration;
    }

}
