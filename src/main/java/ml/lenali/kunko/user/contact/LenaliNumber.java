package ml.lenali.kunko.user.contact;

import ml.lenali.kunko.LenaliApplication;
import ml.lenali.kunko.LenaliUtils;

/**
 * One phone number of a device contact: the value as written in the address book, its formatted
 * form (international digits without '+', validated with libphonenumber by
 * LenaliUtils.getFormattedNumber) and, for a number that belongs to a Lenali user, that user's uid.
 */
public class LenaliNumber {

    private String mValue;
    private String mFormattedValue;
    private String mFaceUid;

    public LenaliNumber(String value) {
        mValue = value;
        mFormattedValue = LenaliUtils.getFormattedNumber(LenaliApplication.getInstance(), value);
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Null when the number could not be validated for any known country.
     */
    public String getFormattedValue() {
        return mFormattedValue;
    }

    /**
     * E.164 form ("+" followed by the formatted value), or null when there is no formatted value.
     */
    public String getInternationalValue() {
        return mFormattedValue == null ? null : "+" + mFormattedValue;
    }

    public String getFaceUid() {
        return mFaceUid;
    }

    public void setFaceUid(String faceUid) {
        mFaceUid = faceUid;
    }
}
