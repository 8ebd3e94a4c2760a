/*
 * Plain serializable account record whose public fields are read and written directly. toString
 * lists every field but prints Pwd as a fixed mask instead of its value.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import java.io.Serializable;

public class UserAccount implements Serializable {
    public String UserId;
    /**
     * Held as a plain public string; toString is the only place that hides it.
     */
    public String Pwd;
    public int UserLevel;
    public int UserType;
    public String CityId;
    public String OpenBufferReport;
    public String OpenMobileRemoteControl;
    public String TrueName;
    public String CityName;

    @Override
    public String toString() {
        return "UserAccount{" +
                "UserId='" + UserId + '\'' +
                ", Pwd='****'" +
                ", UserLevel=" + UserLevel +
                ", UserType=" + UserType +
                ", CityId='" + CityId + '\'' +
                ", OpenBufferReport='" + OpenBufferReport + '\'' +
                ", OpenMobileRemoteControl='" + OpenMobileRemoteControl + '\'' +
                ", TrueName='" + TrueName + '\'' +
                ", CityName='" + CityName + '\'' +
                '}';
    }
}
