/*
 * Base for the controllers here. It keeps the application and the AppDataManager taken from it
 * once at construction, and as an Observable it lets subclasses notify observers.
 */
package com.weldenor.aladdinmobile.controller;

import com.weldenor.aladdinmobile.appdata.AppDataManager;
import com.weldenor.aladdinmobile.application.AladdinApplication;

import java.util.Observable;

public abstract class BasicController extends Observable {

    protected AladdinApplication app;
    protected AppDataManager appDataManager;

    public BasicController(AladdinApplication app) {
        this.app = app;
        this.appDataManager = app.getAppDataManager();
    }
}
