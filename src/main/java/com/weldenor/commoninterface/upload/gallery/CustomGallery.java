package com.weldenor.commoninterface.upload.gallery;

/**
 * Model class that models multiple properties of a media file.
 */
public class CustomGallery {
    /**
     * Path of the media file as given by the picker; isSeleted tracks whether it is currently
     * chosen.
     */
    public String sdcardPath;
    public boolean isSeleted = false;
}
