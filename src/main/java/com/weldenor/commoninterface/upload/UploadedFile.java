package com.weldenor.commoninterface.upload;

/**
 * One queued upload as stored in the uploads table: the local source file, the remote url inside
 * the disk, and how many of its bytes have been sent.
 */
public class UploadedFile {
    private long id;
    private int deviceId;
    private String diskName;
    private String source;
    private String url;
    private String user;
    private long size;
    private long sent;

    /**
     * Has no setters. Progress is a new instance with a larger sent; nothing checks that sent
     * stays within size.
     */
    public UploadedFile(long id, int deviceId, String diskName, String source, String url, String user, long size, long sent) {
        this.id = id;
        this.deviceId = deviceId;
        this.diskName = diskName;
        this.source = source;
        this.url = url;
        this.user = user;
        this.size = size;
        this.sent = sent;
    }

    public long getId() {
        return id;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public String getDiskName() {
        return diskName;
    }

    public String getSource() {
        return source;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public long getSize() {
        return size;
    }

    public long getSent() {
        return sent;
    }
}
