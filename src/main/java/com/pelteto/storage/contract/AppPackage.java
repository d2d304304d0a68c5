/*
 * Holds one package entry from a repository index, with Gson filling the annotated fields from the
 * JSON keys named in @SerializedName. Four fields have no @Expose: isInstalled, localDownloadPath,
 * userdata and repoName. They are set only through the constructors or setters. Implementing
 * Serializable lets the whole object, including its nested Tag list, be written as one serialized
 * value, such as an entry in an Android Bundle.
 */
package com.pelteto.storage.contract;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * This entity is provided by the repository index. Gson is used to parse this JSON into Java objects
 */
@SuppressWarnings("WeakerAccess")
public class AppPackage implements Serializable {

    /**
     * Sets only six fields. The rest keep their initializers: id, apkName, hash, signer and the
     * lists stay null, added stays 0L, and size stays -1.
     */
    public AppPackage(int minSdkVersion, String packageName, int targetSdkVersion, int versionCode, String versionName, boolean isInstalled) {
        this.minSdkVersion = minSdkVersion;
        this.packageName = packageName;
        this.targetSdkVersion = targetSdkVersion;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.isInstalled = isInstalled;
    }

    public AppPackage(String id, Long added, String apkName, String hash, String hashType, int minSdkVersion, List<String> nativeCode, String packageName, String signer, long size, int targetSdkVersion, List<List<String>> usedPermissions, int versionCode, String versionName, boolean isInstalled, String localDownloadPath, List<Tag> userdata, String repoName) {
        this.id = id;
        this.added = added;
        this.apkName = apkName;
        this.hash = hash;
        this.hashType = hashType;
        this.minSdkVersion = minSdkVersion;
        this.nativeCode = nativeCode;
        this.packageName = packageName;
        this.signer = signer;
        this.size = size;
        this.targetSdkVersion = targetSdkVersion;
        this.usedPermissions = usedPermissions;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.isInstalled = isInstalled;
        this.localDownloadPath = localDownloadPath;
        this.userdata = userdata;
        this.repoName = repoName;
    }

    @SerializedName("id")
    @Expose
    private String id = null;
    public String getId() {
        return id;
    }

    /**
     * A boxed Long, unlike the other numbers, so it can be null when the full constructor receives
     * null. Code that unboxes it must check for that.
     */
    @SerializedName("added")
    @Expose
    private Long added = 0L;
    public Long getAdded() {
        return added;
    }

    @SerializedName("apkName")
    @Expose
    private String apkName = null;
    public String getApkName() {
        return apkName;
    }

    @SerializedName("hash")
    @Expose
    private String hash = null;
    public String getHash() {
        return hash;
    }

    @SerializedName("hashType")
    @Expose
    private String hashType = null;
    public String getHashType() {
        return hashType;
    }

    /**
     * The value -1 marks "not set" for the int fields that only the full constructor assigns, as
     * opposed to a real value of 0.
     */
    @SerializedName("minSdkVersion")
    @Expose
    private int minSdkVersion = -1;
    public int getMinSdkVersion() {
        return minSdkVersion;
    }

    /**
     * The JSON key is lowercase "nativecode", unlike the field name, so renaming the field leaves
     * parsing intact but changing this annotation breaks it.
     */
    @SerializedName("nativecode")
    @Expose
    private List<String> nativeCode = null;
    public List<String> getNativeCode() {
        return nativeCode;
    }

    @SerializedName("packageName")
    @Expose
    private String packageName = null;
    public String getPackageName() {
        return packageName;
    }

    @SerializedName("signer")
    @Expose
    private String signer = null;
    public String getSigner() {
        return signer;
    }

    @SerializedName("size")
    @Expose
    private long size = -1;
    public long getSize() {
        return size;
    }

    @SerializedName("targetSdkVersion")
    @Expose
    private int targetSdkVersion = -1;
    public int getTargetSdkVersion() {
        return targetSdkVersion;
    }

    /**
     * The hyphenated JSON key can't be a Java identifier, so the annotation maps it. Each element
     * is itself a list of strings from the index.
     */
    @SerializedName("uses-permission")
    @Expose
    private List<List<String>> usedPermissions = null;
    public List<List<String>> getUsedPermissions() {
        return usedPermissions;
    }

    @SerializedName("versionCode")
    @Expose
    private int versionCode = -1;
    public int getVersionCode() {
        return versionCode;
    }

    @SerializedName("versionName")
    @Expose
    private String versionName = null;
    public String getVersionName() {
        return versionName;
    }

    /**
     * Not part of the index JSON. It is changed after construction through setInstalled.
     */
    private boolean isInstalled = false;
    public boolean isInstalled() {
        return isInstalled;
    }
    public void setInstalled(boolean installed) {
        isInstalled = installed;
    }

    /**
     * Starts null until setLocalDownloadPath or the full constructor supplies a path.
     */
    private String localDownloadPath = null;
    public void setLocalDownloadPath(String localDownloadPath) {
        this.localDownloadPath = localDownloadPath;
    }
    public String getLocalDownloadPath() {
        return localDownloadPath;
    }

    /**
     * Has no setter, so it can only be supplied through the full constructor. The short
     * constructor leaves it null.
     */
    private List<Tag> userdata = null;
    public List<Tag> getUserdata() {
        return userdata;
    }

    private String repoName = null;
    public String getRepoName() {
        return repoName;
    }
    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    @Override
    public String toString() {
        // Labels userdata as "metadata=", so search logs for that word rather than the field name.
        return "id= " + id + ", "
        + "added= " + added + ", "
        + "apkName= " + apkName + ", "
        + "hash= " + hash + ", "
        + "hashType= " + hashType + ", "
        + "minSdkVersion=" + minSdkVersion + ", "
        + "nativeCode= " + nativeCode + ", "
        + "packageName= " + packageName + ", "
        + "signer=" + signer + ", "
        + "size= " + size + ", "
        + "targetSdkVersion= " + targetSdkVersion + ", "
        + "usedPermissions= " + usedPermissions + ", "
        + "versionCode=" + versionCode + ", "
        + "versionName= " + versionName + ", "
        + "isInstalled= " + isInstalled + ", "
        + "localDownloadPath= " + localDownloadPath + ", "
        + "metadata= " + userdata + ", "
        + "repoName= " + repoName;
    }

    /**
     * A key, type and value triple held in userdata. It must be Serializable because serializing
     * an AppPackage also serializes every Tag in its list.
     */
    public static class Tag implements Serializable {
        private String key = null;
        private String type = null;
        private String value = null;

        public Tag(String key, String type, String value) {
            this.key = key;
            this.type = type;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "key= " + key + ", "
                    + "type= " + type + ", "
                    + "value= " + value;
        }
    }
}
