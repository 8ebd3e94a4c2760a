/*
 * Plain holder of one user's account fields, filled field by field through the setters; only the
 * name, the two phone numbers and the email can be read back here.
 */
package cn.drarito.framework.vedio.api.v3.bean;

/**
 * The user's account details from the AAA GetUserInfo reply. Fields stay null when the reply
 * leaves them out.
 */
public class UserInfo {
    private String userId;
    private String userName;
    private String stbNum;
    private String mobilePhone;
    private String homePhone;
    private String email;
    private String zipCode;
    private String address;

    /**
     * Each getter returns the field as last set, or null when its setter was never called or was
     * passed null.
     */
    public String getUserName() {
        return userName;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getHomePhone() {
        return homePhone;
    }

    public String getEmail() {
        return email;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setStbNum(String stbNum) {
        this.stbNum = stbNum;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public void setHomePhone(String homePhone) {
        this.homePhone = homePhone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
