package com.welrovex.chaos.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What the virtual space keeps of an installed package; PackageCacheService stores these parcels
 * in its packages file.
 */
public class ChaosPackageInfo implements Parcelable {
    public String packageName;
    public String apkPath;
    public int versionCode;
    public String versionName;
    // the runtime's bitness when the package was installed
    public boolean use64Bit;
    public long firstInstallTime;
    public long lastUpdateTime;
    // components the manifest disables, found again on each parse, so not stored
    public Set<String> disabledComponents = new HashSet<>();
    // setComponentEnabledSetting states by class name: true enabled, false disabled
    public Map<String, Boolean> componentStates = new HashMap<>();

    public ChaosPackageInfo() {
    }

    public ChaosPackageInfo(ChaosPackageInfo other) {
        packageName = other.packageName;
        apkPath = other.apkPath;
        versionCode = other.versionCode;
        versionName = other.versionName;
        use64Bit = other.use64Bit;
        firstInstallTime = other.firstInstallTime;
        lastUpdateTime = other.lastUpdateTime;
        disabledComponents.addAll(other.disabledComponents);
        componentStates.putAll(other.componentStates);
    }

    protected ChaosPackageInfo(Parcel in) {
        packageName = in.readString();
        apkPath = in.readString();
        versionCode = in.readInt();
        versionName = in.readString();
        use64Bit = in.readInt() != 0;
        firstInstallTime = in.readLong();
        lastUpdateTime = in.readLong();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            componentStates.put(in.readString(), in.readInt() != 0);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(apkPath);
        dest.writeInt(versionCode);
        dest.writeString(versionName);
        dest.writeInt(use64Bit ? 1 : 0);
        dest.writeLong(firstInstallTime);
        dest.writeLong(lastUpdateTime);
        dest.writeInt(componentStates.size());
        for (Map.Entry<String, Boolean> e : componentStates.entrySet()) {
            dest.writeString(e.getKey());
            dest.writeInt(e.getValue() ? 1 : 0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "ChaosPackageInfo{" + packageName + " " + versionName + "(" + versionCode + ") 64bit=" + use64Bit + "}";
    }

    public static final Creator<ChaosPackageInfo> CREATOR = new Creator<ChaosPackageInfo>() {
        @Override
        public ChaosPackageInfo createFromParcel(Parcel in) {
            return new ChaosPackageInfo(in);
        }

        @Override
        public ChaosPackageInfo[] newArray(int size) {
            return new ChaosPackageInfo[size];
        }
    };
}
