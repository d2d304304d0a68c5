package com.pelteto.storage.contract.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Information about the tags of an app
 */
public class AppTag implements Serializable {

	/**
	 * Tags are serialized together with AppPackage, so this UID must stay compatible on both
	 * sides.
	 */
	private static final long serialVersionUID = 7256197965887729L;

	/**
	 * The key with which the tag is associated
	 */
	@SerializedName("key") @Expose
	private String key = null;

	public String getKey() {
		return key;
	}


	/**
	 *  The type which the value has
	 */
	@SerializedName("type") @Expose
	private String type = null;

	public String getType() {
		return type;
	}

	/**
	 * The value of the tag
	 */
	@SerializedName("value") @Expose
	private String value = null;

	public String getValue() {
		return value;
	}


	/**
	 * The constructor
	 */
	public AppTag(String key, String type, String value) {
		this.key = key;
		this.type = type;
		this.value = value;
	}

	@Override
	@NotNull
	public String toString() {
		return "AppTag [key= " + key + ", type= " + type + ", value= " + value + "]";
	}
}
