/*
 * Outcome of an upload task: finished, failed or suspended.
 */
package com.weldenor.commoninterface.upload;

public enum UploadResultStatus {
    OK, ERROR, SUSPENDED
}
