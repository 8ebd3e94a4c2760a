/*
 * Describes one subscription package: a status string, a count, a name, a money amount kept as a
 * string, creation and expiration dates, icon and logo URLs, and one client-side flag. Each field
 * is set through its own setter. No field is derived from another, and no value is checked.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import java.io.Serializable;
import java.util.Date;

public class PackageInfo implements Serializable{
    
    private static final long serialVersionUID = 1L;
    //服务器
    private String status;
    private int num;
    private String name;
    private String money;
    private Date expirationTime = null;
    private Date createTime = null;
    private String iconUrl = null;
    private String logoUrl = null;
    
    //app
    private boolean fastExpired = false;
    
    /**
     * Both dates start as null, so callers reading createTime or expirationTime must handle a
     * missing value.
     */
    public Date getCreateTime() {
        return createTime;
    }
    
    public Date getExpirationTime() {
        return expirationTime;
    }
    
    public String getIconUrl() {
        return iconUrl;
    }
    
    public String getLogoUrl() {
        return logoUrl;
    }
    
    public String getMoney() {
        return money;
    }
    
    public String getName() {
        return name;
    }
    
    public int getNum() {
        return num;
    }
    
    public String getStatus() {
        return status;
    }
    
    /**
     * This class does not compute the flag from expirationTime. It stays false until
     * setFastExpired is called.
     */
    public boolean isFastExpired() {
        return fastExpired;
    }
    
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setExpirationTime(Date expirationTime) {
        this.expirationTime = expirationTime;
    }
    
    public void setFastExpired(boolean isFastExpired) {
        this.fastExpired = isFastExpired;
    }
    
    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
    
    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }
    
    public void setMoney(String money) {
        this.money = money;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public void setNum(int num) {
        this.num = num;
    }

    public void setStatus(String status) {
        this.status = status;
    }
    
}
