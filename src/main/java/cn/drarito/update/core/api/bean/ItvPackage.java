/*
 * Holds one update package's details, built either from a JSON object by fromJson or from a
 * Parcel, with a plain getter and setter for each field. Only fifteen fields cross a Parcel. After
 * unparceling, path, updateLog, signature, localPath, fileName, task, newVersion, extension and
 * forced hold their constructor defaults. fromJson and the Parcel creator both set the name
 * through setName, which stores a fixed name when AppState.Settings2.mode is "3".
 */
package cn.drarito.update.core.api.bean;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import app.update.text.InstallStatus;

import config2.AppState;

import org.json.JSONObject;

import util.StringUtils;

public class ItvPackage implements Parcelable {

    public String name;
    public String type;
    public String version;
    public String md5sum;
    public String url;
    public int size;
    public String msg;
    public String description;
    public int status;
    /**
     * Defaults to 600 and is set again in the constructor. fromJson overwrites it with 0 when the
     * JSON has no interval key, because optInt returns 0 for a missing key.
     */
    public long interval = 10 * 60;
    public int silent;
    public int necessary;
    public String communityPkgName;
    public int community;
    public String suffix;

    /**
     * The fields from here down are neither parceled nor read from JSON; only code outside
     * fromJson and the Parcel creator sets them.
     */
    public String path;
    public String updateLog;
    public String signature;
    public String localPath;
    public String fileName;
    public InstallStatus task;

    public String newVersion;
    public String extension;

    public boolean forced;

    /**
     * Status and silent start at -1 and interval at 600, while strings are null and the other
     * numbers 0. fromJson and createFromParcel then replace most of these values.
     */
    public ItvPackage() {
        name = null;
        type = null;
        version = null;
        md5sum = null;
        url = null;
        size = 0;
        msg = null;
        status = -1;
        description = null;
        interval = 10 * 60;
        silent = -1;
        necessary = 0;
        communityPkgName = null;
        community = 0;
        suffix = null;

        path = null;
        task = null;

        newVersion = null;
        extension = null;

        forced = false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the contract: createFromParcel reads the same fifteen values in exactly
        // this order. A field added or moved here needs the same change there, or every later
        // value lands in the wrong field.
        dest.writeString(description);
        dest.writeLong(interval);
        dest.writeString(md5sum);
        dest.writeString(msg);
        dest.writeString(name);
        dest.writeInt(silent);
        dest.writeInt(status);
        dest.writeString(type);
        dest.writeString(url);
        dest.writeInt(size);
        dest.writeString(version);
        dest.writeInt(necessary);
        dest.writeString(communityPkgName);
        dest.writeInt(community);
        dest.writeString(suffix);
    }

    /**
     * Rebuilds the object through its setters, so a name read back is replaced when mode is "3".
     * Fields that writeToParcel skips keep their constructor defaults.
     */
    public static final Creator<ItvPackage> CREATOR = new Creator<ItvPackage>() {
        @Override
        public ItvPackage createFromParcel(Parcel in) {
            ItvPackage pack = new ItvPackage();
            pack.setDescription(in.readString());
            pack.setInterval(in.readLong());
            pack.setMd5sum(in.readString());
            pack.setMsg(in.readString());
            pack.setName(in.readString());
            pack.setSilent(in.readInt());
            pack.setStatus(in.readInt());
            pack.setType(in.readString());
            pack.setUrl(in.readString());
            pack.setSize(in.readInt());
            pack.setVersion(in.readString());
            pack.setNecessary(in.readInt());
            pack.setCommunityPkgName(in.readString());
            pack.setCommunity(in.readInt());
            pack.setSuffix(in.readString());
            return pack;
        }

        @Override
        public ItvPackage[] newArray(int size) {
            return new ItvPackage[size];
        }
    };

    /**
     * Returns null for a null object. Missing keys give "" for strings and 0 for numbers through
     * optString and optInt, so a parsed package has status and silent 0, not the constructor's -1.
     * The community field comes from the "isCommunity" key.
     */
    public static ItvPackage fromJson(JSONObject json) {
        if (null == json) {
            return null;
        }
        ItvPackage pack = new ItvPackage();
        pack.setName(json.optString("name"));
        pack.setType(json.optString("type"));
        pack.setVersion(json.optString("version"));
        pack.setMd5sum(json.optString("md5sum"));
        pack.setSize(json.optInt("size"));
        pack.setStatus(json.optInt("status"));
        pack.setMsg(json.optString("msg"));
        pack.setDescription(json.optString("description"));
        pack.setSilent(json.optInt("silent"));
        // Read with optInt, so the value passes through an int before it is widened to the long
        // field.
        pack.setInterval(json.optInt("interval"));
        pack.setNecessary(json.optInt("necessary"));
        pack.setCommunityPkgName(json.optString("communityPkgName"));
        pack.setCommunity(json.optInt("isCommunity"));
        // url and suffix are both read before either is set, so a missing suffix can be derived
        // from the url below.
        String url = json.optString("url");
        String suffix = json.optString("suffix");
        pack.setUrl(url);
        // An explicit suffix wins. Otherwise it is taken from the last '.' in the url's last path
        // segment, dot included. For example, ".../app.apk" gives ".apk". A last path segment with
        // no dot leaves suffix null.
        if(!StringUtils.isNullOrEmpty(suffix)){
            pack.setSuffix(suffix) ;
        } else if(!StringUtils.isNullOrEmpty(url)){
            // getLastPathSegment returns null when the url has no path, such as a url naming only
            // a host. The index is then -1 and suffix stays unset.
            String segment = Uri.parse(url).getLastPathSegment() ;
            int index = segment == null ? -1 : segment.lastIndexOf(".") ;
            if(index>=0){
                pack.setSuffix(segment.substring(index)) ;
              }
        }
        return pack;
    }

    public void setMd5sum(String md5sum) {
        this.md5sum = md5sum;
    }

    public String getMd5sum() {
        return md5sum;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public long getInterval() {
        return interval;
    }

    public void setSilent(int silent) {
        this.silent = silent;
    }

    public int getSilent() {
        return silent;
    }

    public void setCommunityPkgName(String communityPkgName) {
        this.communityPkgName = communityPkgName;
    }

    public String getCommunityPkgName() {
        return communityPkgName;
    }

    public void setCommunity(int community) {
        this.community = community;
    }

    public int getCommunity() {
        return community;
    }

    public void setNecessary(int necessary) {
        this.necessary = necessary;
    }

    public int getNecessary() {
        return necessary;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    public void setName(String name) {
        // Whenever mode is "3", the argument is ignored and the fixed name is stored. This holds
        // for names from JSON and from a Parcel alike.
        if ("3".equals(AppState.Settings2.mode)) this.name = "ItvFactoryUpgrade";
        else this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getUpdateLog() {
        return updateLog;
    }

    public void setUpdateLog(String updateLog) {
        this.updateLog = updateLog;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public InstallStatus getTask() {
        return task;
    }

    public void setTask(InstallStatus task) {
        this.task = task;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public boolean isForced() {
        return forced;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

}
