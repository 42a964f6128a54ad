package com.welrovex.dkplat.member;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Member state of the cloned app. The host platform's provider sends it as a marshalled Parcel
 * in the order writeToParcel writes; MemberCache keeps the cached fields (deviceId to safeAccess).
 */
public class MemberInfo implements Parcelable {
    private int status;
    private int type;
    private int vipLevel;
    private long expireTime;
    private String extraInfo;
    private String deviceId;
    private int version;
    private long endTime;
    private long startTime;
    private int newVersion;
    private int platformCode;
    private int safeAccess;

    public MemberInfo() {
    }

    public MemberInfo(Parcel in) {
        status = in.readInt();
        type = in.readInt();
        vipLevel = in.readInt();
        expireTime = in.readLong();
        extraInfo = in.readString();
        deviceId = in.readString();
        version = in.readInt();
        endTime = in.readLong();
        startTime = in.readLong();
        newVersion = in.readInt();
        platformCode = in.readInt();
        safeAccess = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeInt(type);
        dest.writeInt(vipLevel);
        dest.writeLong(expireTime);
        dest.writeString(extraInfo);
        dest.writeString(deviceId);
        dest.writeInt(version);
        dest.writeLong(endTime);
        dest.writeLong(startTime);
        dest.writeInt(newVersion);
        dest.writeInt(platformCode);
        dest.writeInt(safeAccess);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MemberInfo> CREATOR = new Creator<MemberInfo>() {
        @Override
        public MemberInfo createFromParcel(Parcel in) {
            return new MemberInfo(in);
        }

        @Override
        public MemberInfo[] newArray(int size) {
            return new MemberInfo[size];
        }
    };

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setNewVersion(int newVersion) {
        this.newVersion = newVersion;
    }

    public void setPlatformCode(int platformCode) {
        this.platformCode = platformCode;
    }

    public int getSafeAccess() {
        return safeAccess;
    }

    public void setSafeAccess(int safeAccess) {
        this.safeAccess = safeAccess;
    }
}
