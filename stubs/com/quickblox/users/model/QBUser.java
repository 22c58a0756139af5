// Stand-in for QuickBlox's QBUser (the real library is not served here): a call-server user.
// Tags stay null until set.
package com.quickblox.users.model;

import com.quickblox.core.helper.StringifyArrayList;

import java.io.Serializable;

public class QBUser implements Serializable {
    private Integer mId;
    private String mLogin;
    private String mPassword;
    private String mFullName;
    private String mPhone;
    private String mEmail;
    private String mCustomData;
    private StringifyArrayList<String> mTags;

    public QBUser() {
    }

    public QBUser(String login, String password) {
        mLogin = login;
        mPassword = password;
    }

    /** Stand-in: a copy without the password, as the server answers. */
    public QBUser copyWithoutPassword() {
        QBUser user = new QBUser(mLogin, null);
        user.mId = mId;
        user.mFullName = mFullName;
        user.mPhone = mPhone;
        user.mEmail = mEmail;
        user.mCustomData = mCustomData;
        if (mTags != null) {
            user.mTags = new StringifyArrayList<>();
            user.mTags.addAll(mTags);
        }
        return user;
    }

    public Integer getId() {
        return mId;
    }

    public void setId(Integer id) {
        mId = id;
    }

    public String getLogin() {
        return mLogin;
    }

    public void setLogin(String login) {
        mLogin = login;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getFullName() {
        return mFullName;
    }

    public void setFullName(String fullName) {
        mFullName = fullName;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getCustomData() {
        return mCustomData;
    }

    public void setCustomData(String customData) {
        mCustomData = customData;
    }

    public StringifyArrayList<String> getTags() {
        return mTags;
    }

    public void setTags(StringifyArrayList<String> tags) {
        mTags = tags;
    }
}
