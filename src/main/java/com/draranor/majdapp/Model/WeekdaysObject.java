package com.draranor.majdapp.Model;

import java.util.List;

/**
 * A weekday name and its hours as "HH:mm" texts in open/close pairs.
 */
public class WeekdaysObject {

    private String dayStr;
    private List<String> hours;

    public WeekdaysObject(String dayStr, List<String> hours) {
        this.dayStr = dayStr;
        this.hours = hours;
    }

    public String getDayStr() {
        return dayStr;
    }

    public List<String> getHours() {
        return hours;
    }
}
