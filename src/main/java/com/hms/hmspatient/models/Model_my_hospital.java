/*
 * Holds one hospital entry as strings and lets it travel between Android components as a
 * Parcelable. The Parcel constructor, reached through CREATOR, reads the seven fields in exactly
 * the order writeToParcel writes them, so the two lists must change together. The shorter
 * constructors fill only the leading fields and leave the rest at their initial values.
 */
package com.hms.hmspatient.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Model_my_hospital implements Parcelable {

    private String HospitalIDP;
    private String HospitalName;
    private String DisplayStatus;
    /**
     * orgHospitalIDP, from and convertToMeetingStatus start as empty strings, so the three- and
     * four-argument constructors leave them non-null, while mobNo stays null unless set.
     */
    private String orgHospitalIDP = "";
    private  String mobNo;
    private String from = "";
    private String convertToMeetingStatus = "";

    /**
     * Reads fields in the same order as writeToParcel; readString gives back null for a null that
     * was written, so nulls survive the round trip.
     */
    protected Model_my_hospital(Parcel in) {
        HospitalIDP = in.readString();
        HospitalName = in.readString();
        DisplayStatus = in.readString();
        orgHospitalIDP = in.readString();
        mobNo = in.readString();
        from = in.readString();
        convertToMeetingStatus = in.readString();
    }

    public Model_my_hospital(String hospitalIDP, String hospitalName, String displayStatus) {
        HospitalIDP = hospitalIDP;
        HospitalName = hospitalName;
        DisplayStatus = displayStatus;
    }

    /**
     * Unlike the three-argument form, also sets orgHospitalIDP; mobNo still stays null.
     */
    public Model_my_hospital(String hospitalIDP, String hospitalName, String displayStatus, String orgHospitalIDP) {
        HospitalIDP = hospitalIDP;
        HospitalName = hospitalName;
        DisplayStatus = displayStatus;
        this.orgHospitalIDP = orgHospitalIDP;
    }

    public Model_my_hospital(String hospitalIDP, String hospitalName, String displayStatus, String orgHospitalIDP, String mobNo, String from, String convertToMeetingStatus) {
        HospitalIDP = hospitalIDP;
        HospitalName = hospitalName;
        DisplayStatus = displayStatus;
        this.orgHospitalIDP = orgHospitalIDP;
        this.mobNo = mobNo;
        this.from = from;
        this.convertToMeetingStatus = convertToMeetingStatus;
    }

    /**
     * Used by Parcel and Intent extras to rebuild instances; newArray only allocates an array of
     * nulls of the given size.
     */
    public static final Creator<Model_my_hospital> CREATOR = new Creator<Model_my_hospital>() {
        @Override
        public Model_my_hospital createFromParcel(Parcel in) {
            return new Model_my_hospital(in);
        }

        @Override
        public Model_my_hospital[] newArray(int size) {
            return new Model_my_hospital[size];
        }
    };

    public String getHospitalIDP() {
        return HospitalIDP;
    }

    public void setHospitalIDP(String hospitalIDP) {
        HospitalIDP = hospitalIDP;
    }

    public String getHospitalName() {
        return HospitalName;
    }

    public void setHospitalName(String hospitalName) {
        HospitalName = hospitalName;
    }

    public String getDisplayStatus() {
        return DisplayStatus;
    }

    public void setDisplayStatus(String displayStatus) {
        DisplayStatus = displayStatus;
    }

    public String getOrgHospitalIDP() {
        return orgHospitalIDP;
    }

    public void setOrgHospitalIDP(String orgHospitalIDP) {
        this.orgHospitalIDP = orgHospitalIDP;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(HospitalIDP);
        dest.writeString(HospitalName);
        dest.writeString(DisplayStatus);
        dest.writeString(orgHospitalIDP);
        dest.writeString(mobNo);
        dest.writeString(from);
        dest.writeString(convertToMeetingStatus);
    }

    public String getMobNo() {
        return mobNo;
    }

    public void setMobNo(String mobNo) {
        this.mobNo = mobNo;
    }


    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getConvertToMeetingStatus() {
        return convertToMeetingStatus;
    }

    public void setConvertToMeetingStatus(String convertToMeetingStatus) {
        this.convertToMeetingStatus = convertToMeetingStatus;
    }

}
