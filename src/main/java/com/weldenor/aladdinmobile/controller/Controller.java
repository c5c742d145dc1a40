/*
 * Adds a connection lifecycle on top of BasicController. connect stores a listener and runs
 * tryConnectTask on the handler; the task calls the subclass's tryConnect unless an attempt is
 * already marked in progress. Subclasses report the outcome through handleConnectSuccess or
 * handleComunicationProblem. These clear the connecting flag, record any error and notify the
 * listener on the current activity's UI thread. With no listener set, a communication failure
 * schedules a delayed retry instead, so attempts keep repeating while they fail.
 */
package com.weldenor.aladdinmobile.controller;

import android.app.Activity;
import android.os.Handler;

import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.commoninterface.http.InternetBoxResponseListener;
import com.weldenor.commoninterface.models.KillableRunnable;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

public abstract class Controller extends BasicController {

    private static final String TAG = "Controller";

    enum ConnectError {
        COMMUNICATION_ERROR
    }

    /**
     * connecting is true while an attempt runs. connectError holds the last failure and is null
     * when there is none.
     */
    private boolean connecting;
    private ConnectError connectError;

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the connect task runs
     * on that thread.
     */
    private Handler handler = new Handler();
    private KillableRunnable tryConnectTask = new KillableRunnable() {
        @Override
        protected void doWork() {
            // Prevents a second attempt while one is in progress. Errors are cleared first so a
            // stale failure does not colour the new attempt.
            if (!connecting) {
                resetErrors();
                tryConnect();
            } else {
                CrashlyticsLog.d(TAG, "just connecting");
            }
        }
    };

    protected InternetBoxResponseListener connectListener;

    public Controller(AladdinApplication app) {
        super(app);
    }

    protected abstract void tryConnect();

    public boolean isNew() {
        return false;
    }

    public abstract boolean isAvailable();
    public abstract boolean isPaired();

    public void connect(InternetBoxResponseListener connectListener) {
        this.connectListener = connectListener;
        startTryConnectTask();
    }

    public abstract void disconnect(InternetBoxResponseListener disconnectListener);

    protected void startTryConnectTask() {
        reset();
        tryConnectTask.resetAndRun(handler);
    }

    /**
     * Same as startTryConnectTask, but passes a delay of 10000 so retries after a failure are
     * spaced out.
     */
    protected void retryTryConnectTask() {
        reset();
        tryConnectTask.resetAndRun(handler, 10000);
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isCommunicationError() {
        return ConnectError.COMMUNICATION_ERROR.equals(connectError);
    }

    /**
     * Entering the connecting state wipes the previous error, so isCommunicationError reads false
     * during an attempt.
     */
    public void setConnecting(boolean connecting) {
        if (connecting) {
            resetErrors();
        }
        this.connecting = connecting;
    }

    public void setConnectError(ConnectError connectError) {
        this.connectError = connectError;
    }

    public void resetErrors() {
        this.connectError = null;
    }

    /**
     * Kills the task and clears both flags, so each start or retry begins from an idle state.
     */
    private void reset() {
        tryConnectTask.kill();
        connecting = false;
        connectError = null;
    }

    protected boolean checkIfRetryConnect() {
        return !connecting && isCommunicationError();
    }

    public void handleConnectSuccess() {
        CrashlyticsLog.d(TAG, "handleConnectSuccess");

        setConnecting(false);

        if (connectListener != null) {
            Activity activity = app.getCurrentContext();
            if(activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectListener.handleSuccess();
                    }
                });
            }
        }
    }

    public void handleComunicationProblem() {
        handleConnectFailure(ConnectError.COMMUNICATION_ERROR);
    }

    private void handleConnectFailure(ConnectError connectError) {
        CrashlyticsLog.d(TAG, "handleConnectFailure");

        setConnecting(false);
        setConnectError(connectError);

        if (connectListener != null) {
            Activity activity = app.getCurrentContext();
            // If no activity is current, the listener is not notified at all.
            if(activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectListener.handleFailed(isCommunicationError());
                    }
                });
            }
        } else {
            // Reached right after connecting was set false and the error was recorded, so for
            // COMMUNICATION_ERROR this check is true and a retry is scheduled.
            if (checkIfRetryConnect()) {
                retryTryConnectTask();
            }
        }
    }
}
