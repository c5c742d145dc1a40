/*
 * Mutable record for one camera: its numeric id, display name, port, whether it is shared, the
 * owner's email and whether it is local. The constructor fills all six fields, and each field has
 * a plain getter and setter that only read or assign it.
 */
package com.weldenor.commonclient.model;

public class Device {

    private int cameraId;
    private String cameraName;
    private int port;
    private boolean shared;
    private String ownerEmail;
    private boolean local;

    public Device(int cameraId, String cameraName, int port, boolean shared, String ownerEmail,boolean local) {
        this.cameraId = cameraId;
        this.cameraName = cameraName;
        this.port = port;
        // Three fields are assigned directly and three through their public setters. The result is
        // the same here, but a subclass that overrides those setters would have its code run
        // during construction.
        this.setShared(shared);
        this.setOwnerEmail(ownerEmail);
        setLocal(local);;
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public String getCameraName() {
        return cameraName;
    }

    public void setCameraName(String cameraName) {
        this.cameraName = cameraName;
    }

    public void setPort(int port){
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public boolean isShared() {
        return shared;
    }

    public void setOwnerEmail(String ownerEmail) {
        this.ownerEmail = ownerEmail;
    }

    public String getOwnerEmail() {
        return ownerEmail;
    }

	public void setLocal(boolean local) {
		this.local = local;
	}

	public boolean isLocal() {
		return local;
	}
}
