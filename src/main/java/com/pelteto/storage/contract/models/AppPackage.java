package com.pelteto.storage.contract.models;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.List;

/**
 * Model class to store an info about the app.
 */
public class AppPackage implements Serializable {

	/**
	 * Instances travel inside Bundles as Java-serialized objects. Changing this UID or making
	 * incompatible field changes breaks deserialization between the two sides.
	 */
	private static final long serialVersionUID = 6099798430944902L;

	/**
	 * ID string, formatted as '#{packageName}-#{versionCode}'
	 */
	public String getAppId() {
		// Example: packageName "com.example.app" with versionCode 12 gives "com.example.app-12".
		// With the defaults it gives "null--1".
		return packageName + "-" + versionCode;
	}

	/**
	 * The storage ID of the package
	 */
	private final String storageId;

	public String getStorageId() {
		return storageId;
	}

	/**
	 * The timestamp when the app was added to the repo
	 */
	private Long added = 0L;

	public Long getAdded() {
		return added;
	}


	/**
	 * The original file name for an app
	 */
	private String apkName = null;

	public String getApkName() {
		return apkName;
	}


	/**
	 * The hash of the app. The hash type HashType contains the information which hash type is used.
	 */
	private String hash = null;

	public String getHash() {
		return hash;
	}


	/**
	 * The type of the hash
	 */
	private String hashType = null;

	public String getHashType() {
		return hashType;
	}


	/**
	 * The android minimum targeted sdk version, formatted as #{Integer}
	 */
	private int minSdkVersion = -1;

	public int getMinSdkVersion() {
		return minSdkVersion;
	}


	/**
	 * Native code suported by the app
	 */
	private List<String> nativeCode = null;

	/**
	 * Returns the stored list itself, so changes made by the caller alter this package.
	 */
	public List<String> getNativeCode() {
		return nativeCode;
	}


	/**
	 * The app's package name
	 */
	private String packageName = null;

	public String getPackageName() {
		return packageName;
	}


	/**
	 * The signer information of the apk
	 */
	private String signer = null;

	public String getSigner() {
		return signer;
	}

	/**
	 * The file size
	 */
	private long size = -1;

	public long getSize() {
		return size;
	}


	/**
	 * The android target sdk version
	 */
	private int targetSdkVersion = -1;

	public int getTargetSdkVersion() {
		return targetSdkVersion;
	}


	/**
	 * The required permissions on the device
	 */
	private List<List<String>> usedPermissions = null;

	public List<List<String>> getUsedPermissions() {
		return usedPermissions;
	}


	/**
	 * The version code
	 */
	private int versionCode = -1;

	public int getVersionCode() {
		return versionCode;
	}


	/**
	 * The version name
	 */
	private String versionName = null;

	public String getVersionName() {
		return versionName;
	}


	/**
	 * Indicates if the app is installed on the device. Can be modified afterwards.
	 */
	private boolean isInstalled = false;

	public boolean isInstalled() {
		return isInstalled;
	}

	public void setInstalled(boolean isInstalled) {
		this.isInstalled = isInstalled;
	}

	/**
	 * Indicates if the app is downloaded locally. Shows the local path.
	 */
	private String localDownloadPath = null;

	/**
	 * Indicates if the app is downloaded locally. Value is true if there is a local path.
	 * @return							true if local download path is exists.
	 */
	private boolean isDownloaded() {
		// A null path and an empty path both count as not downloaded.
		return !TextUtils.isEmpty(localDownloadPath);
	}

	public String getLocalDownloadPath() {
		return localDownloadPath;
	}

	public void setLocalDownloadPath(String localDownloadPath) {
		this.localDownloadPath = localDownloadPath;
	}

	/**
	 * Tags of the package
	 */
	private List<AppTag> tags;

	public List<AppTag> getTags() {
		return tags;
	}

	/**
	 * The name of the repository the package is in.
	 */
	private String repoName = null;

	public String getRepoName() {
		return repoName;
	}

	public void setRepoName(String repoName) {
		this.repoName = repoName;
	}

	/**
	 * Constructor with the basic package data only
	 */
	public AppPackage(int minSdkVersion, String packageName, int targetSdkVersion, int versionCode, String versionName,
					  boolean isInstalled) {
		// This constructor leaves storageId, hash, apkName, signer, nativeCode, permissions, tags
		// and repoName null. It leaves added at 0 and size at -1.
		this.storageId = null;
		this.minSdkVersion = minSdkVersion;
		this.packageName = packageName;
		this.targetSdkVersion = targetSdkVersion;
		this.versionCode = versionCode;
		this.versionName = versionName;
		this.isInstalled = isInstalled;
	}

	/**
	 * Constructor for the AppPackage
	 */
	public AppPackage(String storageId, Long added, String apkName, String hash, String hashType, int minSdkVersion,
					  List<String> nativeCode, String packageName, String signer, long size, int targetSdkVersion,
					  List<List<String>> usedPermissions, int versionCode, String versionName, boolean isInstalled,
					  String localDownloadPath, List<AppTag> tags, String repoName) {
		this.storageId = storageId;
		// added is a Long. Passing null here makes getAdded return null instead of the default 0.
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
		this.tags = tags;
		this.repoName = repoName;
	}
	
	@Override
	@NonNull
	public String toString() {
		return "AppPackage [appId=" + getAppId() + ", storageId= " + storageId + ", added= " + added + ", apkName= " + apkName
				+ ", hash= " + hash + ", hashType= " + hashType + ", minSdk=" + minSdkVersion + ", nativeCode= "
				+ nativeCode + ", packageName= " + packageName + ", signer=" + signer + ", size= " + size + ", targetSdk= "
				+ targetSdkVersion + ", permissions= " + usedPermissions + ", versionCode=" + versionCode
				+ ", versionName= " + versionName + ", isInstalled= " + isInstalled + ", localPath= " + localDownloadPath + ", tags= "
				+ tags + ", repoName= " + repoName + "]";
	}
}
