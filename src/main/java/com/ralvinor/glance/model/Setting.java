/*
 * Describes one row of a settings list, where type picks which fields matter. The factories fill
 * content and, for CONTENT_SUBCONTENT, subContent; LINE rows carry no text. Only the four-argument
 * constructor makes SWITCH rows and sets textOn, textOff and isChecked, which other rows leave
 * null and false.
 */
package com.ralvinor.glance.model;

public class Setting {
    public String content;
    public String subContent;
    public String textOn;
    public String textOff;
    public boolean isChecked;

    public TYPE type;
    public enum TYPE{
        TITLE,
        LINE,
        CONTENT,
        CONTENT_SUBCONTENT,
        SWITCH,
    }

    public static Setting newTitle(String title) {
        return new Setting(title, null, TYPE.TITLE);
    }

    public static Setting newContent(String content) {
        return new Setting(content, null, TYPE.CONTENT);
    }

    public static Setting newSubContent(String content, String subContent) {
        return new Setting(content, subContent, TYPE.CONTENT_SUBCONTENT);
    }

    public static Setting newSeparateLine() {
        return new Setting(null, null, TYPE.LINE);
    }

    public static Setting newSwitch(String content, String textOn, String textOff, boolean isChecked) {
        return new Setting(content,textOn, textOff, isChecked);
    }

    /**
     * Any type may be passed here, including SWITCH, but textOn, textOff and isChecked then stay
     * unset.
     */
    public Setting(String content, String subContent, TYPE type){
        this.content = content;
        this.type = type;
        this.subContent = subContent;
    }

    public Setting(String content, String textOn, String textOff, boolean isChecked){
        this.type = TYPE.SWITCH;
        this.content = content;
        this.textOn = textOn;
        this.textOff = textOff;
        this.isChecked = isChecked;
    }
}
