package com.evdanor.smsalerts.mobiletext.models;

import java.io.Serializable;

/**
 * One alert rule, a row of user_rules. Serializable, as it travels to the editor as the "rule"
 * extra. Status 4 is a speech rule, whose ringtone_path holds the text to speak ("" = the message).
 */
public class Rules implements Serializable {

    private String id;
    private String user_id;
    private String phrase;
    /**
     * Outside speech rules, a file name within Music/SMSHandler/ such as "1bell.mp3", not a full
     * path.
     */
    private String ringtone_path;
    private String title;
    /**
     * Tenths of full volume: 7 plays at 0.7.
     */
    private int volume;
    /**
     * Holds the contact's display name, e.g. "Mother", not the number.
     */
    private String phone;
    /**
     * 1 when the rule is muted, 0 otherwise.
     */
    private int is_mute;
    /**
     * 0 for a ringtone rule, 4 for a speech rule.
     */
    private int status;
    private String uid;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getPhrase() {
        return phrase;
    }

    public void setPhrase(String phrase) {
        this.phrase = phrase;
    }

    public String getRingtone_path() {
        return ringtone_path;
    }

    public void setRingtone_path(String ringtone_path) {
        this.ringtone_path = ringtone_path;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getIs_mute() {
        return is_mute;
    }

    public void setIs_mute(int is_mute) {
        this.is_mute = is_mute;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
