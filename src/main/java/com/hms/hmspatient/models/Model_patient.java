/*
 * Holds one patient record as strings plus a display alpha and a filter flag, and makes it
 * Parcelable so it can be passed between Android components. The Parcel constructor, reached
 * through CREATOR, reads the twenty-four values in the exact sequence writeToParcel writes them,
 * one float and one byte among the strings. Records come from either the empty constructor
 * followed by setters or the thirteen-argument constructor; either way, fields not given keep
 * their initial values.
 */
package com.hms.hmspatient.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Model_patient implements Parcelable {
    private String patientIDP;
    private String patientFirstName;
    private String patientLastName;
    private String patientBirthday;
    private String hospitalPatientIDP;
    private String gender;
    private String pacStatus;
    private String pacCheckTime;
    private String convertToCallStatus;
    /**
     * appointmentIDP and middleName start empty rather than null, so a record built without them
     * reads as an empty string until a setter or unparceling overwrites them.
     */
    private String appointmentIDP = "";
    /**
     * referenceStatus, fitForSurgeryStatus, date and alpha have package access, so classes in this
     * package may touch them without the accessors.
     */
    String referenceStatus;
    String fitForSurgeryStatus;
    private String middleName = "";
     String date;
    private String operationName;
    private String locationName;
    /**
     * alpha defaults to fully opaque (1.0f) and is carried through the parcel as a float.
     */
    float alpha = 1.0f;
    /**
     * Defaults to false; parceled as a single byte, 1 for true and 0 for false.
     */
    private boolean flag_filter;
    private String mobNo;
    private String email;
    private String dob ;
    private String address;
    private String cityName;
    private String age;

    /**
     * Leaves every field null except the defaults above, for callers that fill the record through
     * setters.
     */
    public Model_patient() {
    }

    /**
     * The read order mirrors writeToParcel position by position: for example, alpha is the twelfth
     * value and flag_filter the seventeenth, so moving either in one method but not the other
     * shifts every later field. Any nonzero byte reads back as true.
     */
    protected Model_patient(Parcel in) {
        patientIDP = in.readString();
        patientFirstName = in.readString();
        patientLastName = in.readString();
        patientBirthday = in.readString();
        hospitalPatientIDP = in.readString();
        gender = in.readString();
        pacStatus = in.readString();
        pacCheckTime = in.readString();
        convertToCallStatus = in.readString();
        referenceStatus = in.readString();
        fitForSurgeryStatus = in.readString();
        alpha = in.readFloat();
        date = in.readString();
        operationName = in.readString();
        locationName = in.readString();
        appointmentIDP = in.readString();
        flag_filter = in.readByte() != 0;
        middleName = in.readString();
        mobNo = in.readString();
        email = in.readString();
        dob = in.readString();
        address = in.readString();
        cityName = in.readString();
        age = in.readString();
    }

    /**
     * The parameter order differs from the field order: hospitalPatientIDP comes second, before
     * the names. referenceStatus, date, middleName and the contact fields (mobNo, email, dob,
     * address, cityName, age) are not set here and keep their defaults.
     */
    public Model_patient(String patientIDP, String hospitalPatientIDP, String patientFirstName, String patientLastName, String patientBirthday, String gender, String pacStatus, String pacCheckTime, String convertToCallStatus, String fitForSurgeryStatus, String operationName, String locationName, String appointmentIDP) {
        this.patientIDP = patientIDP;
        this.patientFirstName = patientFirstName;
        this.patientLastName = patientLastName;
        this.patientBirthday = patientBirthday;
        this.hospitalPatientIDP = hospitalPatientIDP;
        this.gender = gender;
        this.pacStatus = pacStatus;
        this.pacCheckTime = pacCheckTime;
        this.convertToCallStatus = convertToCallStatus;
        this.fitForSurgeryStatus= fitForSurgeryStatus;
        this.operationName = operationName;
        this.locationName =locationName;
        this.appointmentIDP = appointmentIDP;
    }


    /**
     * Rebuilds records from a Parcel through the protected constructor; newArray returns an array
     * of the given size with null slots.
     */
    public static final Creator<Model_patient> CREATOR = new Creator<Model_patient>() {
        @Override
        public Model_patient createFromParcel(Parcel in) {
            return new Model_patient(in);
        }

        @Override
        public Model_patient[] newArray(int size) {
            return new Model_patient[size];
        }
    };

    /**
     * flag_filter is reached only through these accessors and the parcel; nothing else in the
     * class reads it.
     */
    public boolean isFlag_filter() {
        return flag_filter;
    }

    public void setFlag_filter(boolean flag_filter) {
        this.flag_filter = flag_filter;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(patientIDP);
        dest.writeString(patientFirstName);
        dest.writeString(patientLastName);
        dest.writeString(patientBirthday);
        dest.writeString(hospitalPatientIDP);
        dest.writeString(gender);
        dest.writeString(pacStatus);
        dest.writeString(pacCheckTime);
        dest.writeString(convertToCallStatus);
        dest.writeString(referenceStatus);
        dest.writeString(fitForSurgeryStatus);
        dest.writeFloat(alpha);
        dest.writeString(date);
        dest.writeString(operationName);
        dest.writeString(locationName);
        dest.writeString(appointmentIDP);
        dest.writeByte((byte) (flag_filter ? 1 : 0));
        dest.writeString(middleName);
        dest.writeString(mobNo);
        dest.writeString(email);
        dest.writeString(dob);
        dest.writeString(address);
        dest.writeString(cityName);
        dest.writeString(age);
    }

    public String getPatientIDP() {
        return patientIDP;
    }

    public void setPatientIDP(String patientIDP) {
        this.patientIDP = patientIDP;
    }

    public String getPatientFirstName() {
        return patientFirstName;
    }

    public void setPatientFirstName(String patientFirstName) {
        this.patientFirstName = patientFirstName;
    }

    public String getPatientLastName() {
        return patientLastName;
    }

    public void setPatientLastName(String patientLastName) {
        this.patientLastName = patientLastName;
    }

    public String getPatientBirthday() {
        return patientBirthday;
    }

    public void setPatientBirthday(String patientBirthday) {
        this.patientBirthday = patientBirthday;
    }

    public String getHospitalPatientIDP() {
        return hospitalPatientIDP;
    }

    public void setHospitalPatientIDP(String hospitalPatientIDP) {
        this.hospitalPatientIDP = hospitalPatientIDP;
    }
    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getPacStatus() {
        return pacStatus;
    }

    public void setPacStatus(String pacStatus) {
        this.pacStatus = pacStatus;
    }

    public String getPacCheckTime() {
        return pacCheckTime;
    }

    public void setPacCheckTime(String pacCheckTime) {
        this.pacCheckTime = pacCheckTime;
    }

    public String getConvertToCallStatus() {
        return convertToCallStatus;
    }

    public void setConvertToCallStatus(String convertToCallStatus) {
        this.convertToCallStatus = convertToCallStatus;
    }

    /**
     * alpha changes only through setAlpha or unparceling; nothing else in the class writes it.
     */
    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public String getReferenceStatus() {
        return referenceStatus;
    }

    public void setReferenceStatus(String referenceStatus) {
        this.referenceStatus = referenceStatus;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }


    public String getFitForSurgeryStatus() {
        return fitForSurgeryStatus;
    }

    public void setFitForSurgeryStatus(String fitForSurgeryStatus) {
        this.fitForSurgeryStatus = fitForSurgeryStatus;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getAppointmentIDP() {
        return appointmentIDP;
    }

    public void setAppointmentIDP(String appointmentIDP) {
        this.appointmentIDP = appointmentIDP;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getMobNo() {
        return mobNo;
    }

    public void setMobNo(String mobNo) {
        this.mobNo = mobNo;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }
}
