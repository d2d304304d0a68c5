/*
 * Serializable holder for one device registration: the device's id, name and description and its
 * group's id, name and description. Values come only from the six-argument constructor, since no
 * setters exist, and toString prints all six for logging.
 */
package com.pelteto.storage.contract.models;

import androidx.annotation.NonNull;

import java.io.Serializable;

/**
 * Class to hold the details connected to a device registration
 */
public class RegistrationDetails implements Serializable {

    /**
     * Java serialization checks this value, so changing it stops earlier serialized instances from
     * being read back.
     */
    private static final long serialVersionUID = 2621255227511349L;

    /**
     * Leaves deviceId and groupId at 0 and every string null, as their initializers set.
     */
    public RegistrationDetails() {
    }

    /**
     * Arguments are stored as given, with no checks, so null names or descriptions are kept as
     * null.
     */
    public RegistrationDetails(int deviceId, String deviceName, String deviceDescription, int groupId,
            String groupName, String groupDescription) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.deviceDescription = deviceDescription;
        this.groupId = groupId;
        this.groupName = groupName;
        this.groupDescription = groupDescription;
    }

    private int deviceId = 0;

    public int getDeviceId() {
        return deviceId;
    }

    private String deviceName = null;

    public String getDeviceName() {
        return deviceName;
    }

    private String deviceDescription = null;

    public String getDeviceDescription() {
        return deviceDescription;
    }

    private int groupId = 0;

    public int getGroupId() {
        return groupId;
    }

    private String groupName = null;

    public String getGroupName() {
        return groupName;
    }

    private String groupDescription = null;

    public String getGroupDescription() {
        return groupDescription;
    }

    @Override
    @NonNull
    public String toString() {
        return "RegistrationInformation [deviceId=" + deviceId + ", deviceName= " + deviceName
                + ", deviceDescription= " + deviceDescription + ", groupId= " + groupId
                + ", groupName= " + groupName + ", groupDescription= " + groupDescription + "]";
    }
}
