package com.draranor.majdapp.Model;

/**
 * A brand that takes reservations and/or catering orders. Read with Gson from prefs_235
 * "externalSurveyLinkString"; the JSON keys are the field names.
 */
public class ReservationsObject {

    public String brandName;
    public String brandimg = "";
    public String brandContact;
    public String brandEmail;
    public String brandID;
    public boolean catering;
    public boolean reservations;
    public String viewIndex = "0";
}
