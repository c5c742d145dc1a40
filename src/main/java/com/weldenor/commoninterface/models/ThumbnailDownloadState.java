/*
 * Three thumbnail download states: off, on and done.
 */
package com.weldenor.commoninterface.models;

public enum ThumbnailDownloadState {
    OFF,
    ON,
    DONE
}
