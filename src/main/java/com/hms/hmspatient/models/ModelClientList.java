/*
 * Holds the display values of one appointment row; the constructor copies eight of its
 * twenty-eight arguments into fields, and since each field has only a getter and no setter, a row
 * cannot change after it is built.
 */
package com.hms.hmspatient.models;

/**
 * One row of the appointment list: a name with two lines below it, an image, a card colour and
 * the ids that open the visit. Arguments 4 to 22 and 24 are not shown anywhere and are not kept.
 */
public class ModelClientList {
    private String dName;
    private String dSubName;
    private String dSubSubName;
    private String imgUrl;
    private String statusColorCode;
    private String patientID;
    private String patientVisitID;
    private String patientCaseID;

    /**
     * Every argument but extra24 is a String, so swapping two neighbouring arguments still
     * compiles; check positions carefully: imgUrl is the 23rd argument, statusColorCode the 25th
     * and the three ids the last three.
     */
    public ModelClientList(String dName, String dSubName, String dSubSubName, String dID,
                           String extra5, String extra6, String extra7, String extra8, String extra9,
                           String extra10, String extra11, String extra12, String extra13, String extra14,
                           String extra15, String extra16, String extra17, String extra18, String extra19,
                           String extra20, String extra21, String extra22,
                           String imgUrl, Object extra24, String statusColorCode,
                           String patientID, String patientVisitID, String patientCaseID) {
        this.dName = dName;
        this.dSubName = dSubName;
        this.dSubSubName = dSubSubName;
        this.imgUrl = imgUrl;
        this.statusColorCode = statusColorCode;
        this.patientID = patientID;
        this.patientVisitID = patientVisitID;
        this.patientCaseID = patientCaseID;
    }

    public String getDName() {
        return dName;
    }

    public String getDSubName() {
        return dSubName;
    }

    public String getDSubSubName() {
        return dSubSubName;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    /**
     * Returned exactly as passed in; nothing here checks or parses the colour text.
     */
    public String getStatusColorCode() {
        return statusColorCode;
    }

    public String getPatientID() {
        return patientID;
    }

    public String getPatientVisitID() {
        return patientVisitID;
    }

    public String getPatientCaseID() {
        return patientCaseID;
    }
}
