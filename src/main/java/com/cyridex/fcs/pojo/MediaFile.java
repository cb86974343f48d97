/*
 * Holds one device's entry for a file within a group: the device, the file name and the group,
 * plus either a peer redirect URL or a doRate value. Each constructor sets the three common fields
 * and leaves the unused optional field at null or 0. There are no setters, so an entry never
 * changes after it is built.
 */
package com.cyridex.fcs.pojo;

/**
 * One device's copy of a file in a group; stored by gson as JSON in the "FCS#<fileName>#<groupId>"
 * set.
 */
public class MediaFile {
	private String deviceId;
	private String fileName;
	private String redirectUrl;
	private String groupId;
	private int doRate;

	public MediaFile(String deviceId, String fileName, String groupId) {
		this.deviceId = deviceId;
		this.fileName = fileName;
		this.groupId = groupId;
	}

	public MediaFile(String deviceId, String fileName, String redirectUrl, String groupId) {
		this(deviceId, fileName, groupId);
		this.redirectUrl = redirectUrl;
	}

	public MediaFile(String deviceId, String fileName, String groupId, int doRate) {
		this(deviceId, fileName, groupId);
		this.doRate = doRate;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getFileName() {
		return fileName;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public String getGroupId() {
		return groupId;
	}

	public int getDoRate() {
		return doRate;
	}
}
