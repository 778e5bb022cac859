/*
 * Public fields of a professional's profile. The binding state is stored as a String beside the
 * BindingStatus enum.
 */
package com.ralvinor.glance.model;

public class ProfessionalProfileData {

    public enum BindingStatus {BINDED, UNBINDED, PENDING}

    public String mProLoginId, mProName, mOfficeContact, mAddress, mQualification, mYearOfPractice, mSpecialty, mCompanyName;
    public String mPhotoHash;
    public int mLocalId, mClientLocalId;
    public String mBindingStatus;

    /**
     * Replaces each @ and - in the login id with _ and appends _hash.jpg, so "pro-1@x" with hash
     * "f1" gives "pro_1_x_f1.jpg"; mProLoginId must be set.
     */
    public String getProfilePhotoName() {
        return mProLoginId.replace("@", "_").replace("-", "_") + "_" + mPhotoHash + ".jpg";
    }


}
