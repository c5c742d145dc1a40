/*
 * Keeps a user's credentials together with the server-issued context, session and device IDs.
 * Being authorized means only that a session ID is set. clearSession drops all three IDs, and for
 * sessions built from a username alone it also drops the password.
 */
package com.weldenor.commoninterface.models;

/**
 * Class holding username, pass and "session info"
 */
public class Session {
    private String contextID;
    private String sessionID;
    private String deviceID;
    private String username;
    private String password;
    private boolean rememberMe;

    // password will be cleared with session
    private boolean clearPasswordWithSession;

    /**
     * Only this constructor sets clearPasswordWithSession. A password added later through
     * setPassword is therefore wiped by clearSession, while sessions from the other constructors
     * keep their password.
     */
    public Session(String user) {
        username = user;
        clearPasswordWithSession = true;
    }

    public Session(String user, String pass) {
        username = user;
        password = pass;
    }

    public Session(String user, String pass, String context, String session, String device) {
        username = user;
        password = pass;
        setSession(context, session, device);
    }

    /**
     * Sets only the session ID and leaves the context and device IDs null. isAuthorized is still
     * true whenever session is non-null.
     */
    public Session(String user, String pass, String session, boolean remember) {
        username = user;
        sessionID = session;
        password = pass;
        rememberMe = remember;
    }

    public void clearSession() {
        if (clearPasswordWithSession) {
            // remove password
            password = null;
        }
        //clearing Session info
        setSession(null, null, null);
    }

    /**
     * Replaces all three IDs at once. Passing nulls, as clearSession does, makes isAuthorized
     * return false.
     */
    public void setSession(String context, String session, String device) {
        contextID = context;
        sessionID = session;
        deviceID = device;
    }

    public void setPassword(String pass) {
        password = pass;
    }

    public String getContextID() {
        return contextID;
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean getRememberMe() {
        return rememberMe;
    }

    public void setRememberMe(boolean value) {
        rememberMe = value;
    }

    public boolean isAuthorized() {
        return sessionID != null;
    }
}
