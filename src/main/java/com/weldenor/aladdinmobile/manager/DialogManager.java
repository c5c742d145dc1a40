/*
 * Static helpers that build, show and dismiss Android alert, progress, custom and fragment
 * dialogs, most of them logging any Throwable as a warning instead of letting it reach the caller.
 * Most alert overloads funnel into getAlertDialogBuilder, which fills in default button labels and
 * listeners. One static field tracks the latest dialog so that a connection-failure alert can
 * close it before showing itself. Alerts shown from here store an AlertTypeToRestore ordinal on
 * the activity via setSelectedElement. restoreDialog reads that ordinal back and rebuilds the
 * matching alert, and the action buttons clear it once they have run.
 */
package com.weldenor.aladdinmobile.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.AladdinActivity;
import com.weldenor.aladdinmobile.activity.BaseLoginActivity;
import com.weldenor.aladdinmobile.dialog.AladdinDialog;
import com.weldenor.aladdinmobile.http.UdpConnectionManager;
import com.weldenor.aladdinmobile.model.SimpleDialogListener;
import com.weldenor.commoninterface.BaseActivityInterface;
import com.weldenor.commoninterface.utils.BaseMobileUtils;
import com.weldenor.commoninterface.utils.BaseTextUtils;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

public class DialogManager
{
	private static final String TAG = "DialogManager";
	/**
	 * Set by getCustomDialog, handleProgress, showLocalAccessAlert and udpConnectionFailedAlert,
	 * and dismissed by udpConnectionFailedAlert before its own alert appears. Being static, it
	 * keeps its reference after the activity that owns the dialog goes away.
	 */
	private static Dialog currentDialog = null;
	/**
	 * Ordinals are stored as plain ints through setSelectedElement and compared in restoreDialog,
	 * so reordering or inserting constants changes what a stored value means; for example Logout
	 * is currently 1.
	 */
	public static enum AlertTypeToRestore
	{
		AccessAlert,
		Logout,
		AnotherUserGwError,
		DiscoveredGwFailed,
		InitRemoteGwTimeout
	}
	
	public static void restoreDialog(AladdinActivity activity)
	{
		// The stored position is compared against the ordinals written by the show methods below;
		// a value matching none of them restores nothing.
		int dialogType = activity.getSelectedElementPosition();
		
		// -1 means there is no dialog to restore
		if(dialogType != -1)
		{
			// Access alerts are rebuilt with the custom view, so the activity must be a
			// BaseLoginActivity or the cast throws. Of the connection errors, only the remote
			// timeout is rebuilt with the custom view.
			if(dialogType == AlertTypeToRestore.AccessAlert.ordinal())
				showLocalAccessAlert((BaseLoginActivity)activity, true);
			else if(dialogType == AlertTypeToRestore.Logout.ordinal())
				showLogoutAlertBuilder(activity, R.string.LogoutConfirmation);
			else if(dialogType == AlertTypeToRestore.AnotherUserGwError.ordinal())
				udpConnectionFailedAlert(UdpConnectionManager.ConnectionError.ANOTHER_USER_GW_ERROR, activity, false);
			else if(dialogType == AlertTypeToRestore.DiscoveredGwFailed.ordinal())
				udpConnectionFailedAlert(UdpConnectionManager.ConnectionError.DISCOVER_GW_FAILED, activity, false);
			else if(dialogType == AlertTypeToRestore.InitRemoteGwTimeout.ordinal())
				udpConnectionFailedAlert(UdpConnectionManager.ConnectionError.INIT_REMOTE_GW_TIMEOUT, activity, true);
		}
	}
	/**
	 * The title is set only when non-null, and a null OK label becomes R.string.OK. A positive
	 * button is always added, falling back to a CancelListener. A negative button appears only
	 * when cancelListener is non-null, so cancelButtonTextId has no effect without one.
	 */
	public static AlertDialog.Builder getAlertDialogBuilder(Context context, String title, String message, Integer okButtonTextId, DialogInterface.OnClickListener listener, Integer cancelButtonTextId, DialogInterface.OnClickListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		if(title != null)
			builder.setTitle(title);
		
		builder.setMessage(message);
		
		if(okButtonTextId == null)
			okButtonTextId = R.string.OK;
		if(cancelButtonTextId == null)
			cancelButtonTextId = R.string.Cancel;
		
		DialogInterface.OnClickListener listener1 = (listener != null)?listener:new CancelListener();
		builder.setPositiveButton(okButtonTextId, listener1);
		
		if(cancelListener != null)
			builder.setNegativeButton(cancelButtonTextId, cancelListener);
		
		return builder;
	}
	/**
	 * Supplying a CancelListener as the default makes the No button always appear next to Yes.
	 */
	public static AlertDialog.Builder getConfirmationDialogBuilder(Context context, String title, String message, DialogInterface.OnClickListener okListener)
	{
		return getConfirmationDialogBuilder(context, title, message, okListener, new CancelListener());
	}
	public static AlertDialog.Builder getConfirmationDialogBuilder(Context context, String title, String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener)
	{
		return getAlertDialogBuilder(context, title, message, R.string.Yes, okListener, R.string.No, cancelListener);
	}
	/**
	 * Buttons and listeners are paired by index, so btnIds must be at least as long as listeners,
	 * and each id must exist in the inflated layout or setOnClickListener runs on null. The
	 * layout's root must be a LinearLayout because of the cast.
	 */
	public static Dialog getCustomDialog(Activity context, int titleId, int layoutId, int[] btnIds, SimpleDialogListener[] listeners)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setTitle(titleId);

		LinearLayout layout = (LinearLayout) context.getLayoutInflater().inflate(layoutId, null);
		
		setDialogCustomView(builder, layout, context);
		
		// The dialog is created before the loop so that each listener receives the finished dialog
		// through setDialog.
		Dialog dialog = builder.create();
		
		// Set dialog to listeners and set them to buttons:
		for(int i = 0; i < listeners.length; i++)
		{
			listeners[i].setDialog(dialog);
			View view = layout.findViewById(btnIds[i]);
			view.setOnClickListener(listeners[i]);
		}
		
		currentDialog = dialog;
		
		return currentDialog;
	}
	/**
	 * Fonts are overridden on the whole inflated view passed in, after it is attached to the
	 * builder.
	 */
	public static void setDialogCustomView(AlertDialog.Builder dialog, View view, Context context)
	{
		dialog.setView(view);
		BaseTextUtils.overrideFonts(context, view);
	}
	/**
	 * Nothing is shown while the activity is finishing, and any failure while building or showing
	 * is logged rather than thrown.
	 */
	public static void showDialog(Activity activity, String title, String message, Integer okButtonTextId, DialogInterface.OnClickListener listener, Integer cancelButtonTextId, DialogInterface.OnClickListener cancelListener, boolean cancelable)
	{
		try
	    {
			if (!activity.isFinishing())
			{
				AlertDialog.Builder builder = getAlertDialogBuilder(activity, title, message, okButtonTextId, listener, cancelButtonTextId, cancelListener);
				builder.setCancelable(cancelable);
				builder.create();
				builder.show();
			}
	    }
	    catch (Throwable e)
	    {
	    	CrashlyticsLog.w(TAG, "Exception during showDialog: " + e.getMessage());	    	
	    }
	}
	/**
	 * Defaults to a dialog that the back key can cancel.
	 */
	public static void showDialog(Activity activity, String title, String message, Integer okButtonTextId, DialogInterface.OnClickListener listener, Integer cancelButtonTextId, DialogInterface.OnClickListener cancelListener)
	{
		showDialog(activity, title, message, okButtonTextId, listener, cancelButtonTextId, cancelListener, true);
	}
	/**
	 * With both cancel arguments null, the result is a single default OK button.
	 */
	public static void showDialog(Activity activity, String title, String message, DialogInterface.OnClickListener listener)
	{
		showDialog(activity, title, message, null, listener, null, null);
	}
	/**
	 * Both resource ids are resolved here. The null listener means the OK button falls back to a
	 * CancelListener.
	 */
	public static void showDialog(Activity activity, int titleId, int messageId)
	{
		showDialog(activity, activity.getString(titleId), activity.getString(messageId), null);
	}
	public static void showDialog(Activity activity, int messageId)
	{
		showDialog(activity, null, activity.getString(messageId), null);
	}
	public static void showDialog(Activity activity, String message)
	{
		showDialog(activity, null, message, null);
	}
	/**
	 * The OK button uses a ChangeActivityListener built from the current activity and the target
	 * class.
	 */
	public static void showDialog(Activity activity, int titleId, int messageId, Class<?> toActivity)
	{
		showDialog(activity, activity.getString(titleId), activity.getString(messageId), new ChangeActivityListener(activity, toActivity));
	}
	/**
	 * Cancelable is set after show(): the back key can cancel the dialog, but touching outside it
	 * does not.
	 */
	public static void showDialog(Activity activity, Dialog dialog)
	{
		try
	    {
			if (!activity.isFinishing())
			{
				dialog.show();
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(false);
			}
	    }
	    catch (Throwable e)
	    {
	    	CrashlyticsLog.w(TAG, "Exception during showDialog: " + e.getMessage());	    	
	    }
	}
	/**
	 * Shows an indeterminate progress dialog that the user cannot cancel.
	 */
	public static ProgressDialog showProgressDialog(Context context, String title, String message)
	{
		return ProgressDialog.show(context, title, message, true, false);
	}
	/**
	 * Reverses the non-cancelable default so the back key cancels the dialog and fires
	 * cancelButtonListener.
	 */
	public static ProgressDialog showProgressDialog(Context context, String title, String message, DialogInterface.OnCancelListener cancelButtonListener)
	{
		ProgressDialog dialog = showProgressDialog(context, title, message);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(cancelButtonListener);
		
		return dialog;
	}
	/**
	 * progress is a fraction of the dialog's maximum: with max 100, progress 0.456 becomes
	 * round(45.6) = 46, and 1.0 becomes 100, which equals max and triggers handleProgressComplete.
	 * When the dialog is null or hidden, nothing happens, including no completion callback.
	 */
	public static void handleProgress(BaseActivityInterface activity, double progress, String message)
	{
		ProgressDialog progressDialog = (ProgressDialog) activity.getProgressDialog();
		if(progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.setMessage(message);
			progressDialog.setProgress((int) Math.round(progressDialog.getMax() * progress));
			if(progressDialog.getProgress() == progressDialog.getMax())
			{
				activity.handleProgressComplete();
			}
			// Tracked so that a later udpConnectionFailedAlert dismisses this progress dialog
			// first.
			currentDialog = progressDialog;
		}
	}
	public static boolean isDialogVisible(Dialog dialog)
	{
		return dialog != null && dialog.isShowing();
	}
	/**
	 * Null or hidden dialogs are skipped, and a failing dismiss is only logged.
	 */
	public static void dismissDialog(Dialog dialog)
	{
		try
		{
			if(isDialogVisible(dialog))
			{
				dialog.dismiss();
			}
		}
		catch (Throwable e)
	    {
	    	CrashlyticsLog.w(TAG, "Exception during dismissDialog: " + e.getMessage());
	    }
	}
	/**
	 * Uses the activity's framework FragmentManager, with tag as the fragment tag.
	 */
	public static void showDialogFragment(Activity activity, DialogFragment dialog, String tag)
	{
		try
	    {
			if (!activity.isFinishing())
			{
				dialog.show(activity.getFragmentManager(), tag);
			}
	    }
	    catch (Throwable e)
	    {
	    	CrashlyticsLog.w(TAG, "Exception during showDialogFragment: " + e.getMessage());
	    }
	}
	public static void dismissDialogFragment(DialogFragment dialog)
	{
		try
		{
			if(dialog != null)
			{
				dialog.dismiss();
			}
		}
		catch (Throwable e)
	    {
	    	CrashlyticsLog.w(TAG, "Exception during dismissDialogFragment: " + e.getMessage());
	    }
	}
	/**
	 * A null id leaves that text null, which omits the title. Without listeners, the OK button
	 * falls back to a CancelListener and no negative button is added.
	 */
	public static AlertDialog.Builder getAlertDialogBuilder(Context context, Integer titleId, Integer messageId, int okButtonTextId)
	{
		String title = null;
		String message = null;
				
		if(titleId != null)
			title = context.getString(titleId);
		if(messageId != null)
			message = context.getString(messageId);
		
		return getAlertDialogBuilder(context, title, message, okButtonTextId, null, null, null);
	}
	/**
	 * Returns the created dialog without showing it.
	 */
	public static AlertDialog createAlertDialog(Context context, String message, DialogInterface.OnClickListener listener)
	{
		return getAlertDialogBuilder(context, null, message, null, listener, null, null).create();
	}
	private static AlertDialog.Builder getAlertDialogBuilder(Context context, Integer titleId, Integer messageId)
	{
		return getAlertDialogBuilder(context, titleId, messageId, R.string.OK);
	}
	public static AlertDialog createAlertDialog(Context context, Integer titleId, Integer messageId)
	{
		return getAlertDialogBuilder(context, titleId, messageId).create();
	}
	public static AlertDialog createAlertDialog(Context context, Integer titleId, Integer messageId, int okButtonTextId)
	{
		return getAlertDialogBuilder(context, titleId, messageId, okButtonTextId).create();
	}
	/**
	 * Closes the loading dialog and calls startViewer before offering Retry (tryAutologin) or
	 * local access (startUdpConnection(false)). The alert cannot be cancelled, so one of those
	 * buttons must be chosen. With customView, the shown alert is wrapped in an AladdinDialog with
	 * two messages, and its own buttons repeat the same actions.
	 */
	public static void showLocalAccessAlert(final BaseLoginActivity activity, boolean customView)
	{
		try
	    {
			if (!activity.isFinishing())
			{
				activity.dismissProgressDialog();
				activity.getApp().startViewer();
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			    builder.setMessage(R.string.UnableToConnect)
			           .setCancelable(false)
			           .setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener()
			           {
				            // Shows the loading dialog before starting the retry. Clearing the
				            // selected element stops restoreDialog from showing this alert again.
				            public void onClick(DialogInterface dialog, int id)
				            {
					           	//Retry connection process
				            	activity.showLoadingDialog(true);
				            	activity.tryAutologin();
				        		activity.clearSelectedElement();
				            }
			           })
			           .setNegativeButton(R.string.AccessLocally, new DialogInterface.OnClickListener()
			           {
				            public void onClick(DialogInterface dialog, int id)
				            {
				            	//Try to connect UDP
				            	activity.showLoadingDialog(true);
				            	activity.getApp().startUdpConnection(false);
				        		activity.clearSelectedElement();
				            }
			           });
			    final AlertDialog alert = builder.create();
			    alert.show();
			    
			    if(customView)
			    {
				    AladdinDialog dialog = new AladdinDialog(activity, alert);
				    dialog.setDoubleMessageWithDoubleButtons(activity.getString(R.string.UnableToConnect), activity.getString(R.string.NetworkProblemDescription), activity.getString(R.string.Retry), activity.getString(R.string.AccessLocally));
				    // Mirrors the Retry handler, but as a plain View listener it has to close the
				    // alert itself.
				    dialog.getFirstButton().setOnClickListener(new View.OnClickListener()
				    {
				    	@Override
				    	public void onClick(View v)
				    	{
				    		activity.showLoadingDialog(true);
			            	alert.dismiss();
			            	activity.tryAutologin();
			        		activity.clearSelectedElement();
				    	}
				    });
				    dialog.getSecondButton().setOnClickListener(new View.OnClickListener()
				    {
				    	@Override
				    	public void onClick(View v)
				    	{
				    		// Like the first button, this path closes the alert itself.
				    		activity.showLoadingDialog(true);
			    		   	alert.dismiss();
			    		   	activity.getApp().startUdpConnection(false);
			        		activity.clearSelectedElement();
				    	}
				    });
			    }
			    
			    currentDialog = alert;
				// The AccessAlert ordinal lets restoreDialog rebuild this alert, for example after
				// the activity is recreated.
				activity.setSelectedElement(AlertTypeToRestore.AccessAlert.ordinal(), AladdinActivity.DialogTypeToRestore.DIALOG_FROM_MANAGER, -1);
			}
	    }
	    catch (Throwable e)
	    {
	    	CrashlyticsLog.w(TAG, "Exception during showDialog: " + e.getMessage());	    	
	    }
	}
	/**
	 * Builds a non-cancelable logout confirmation and records the Logout ordinal for
	 * restoreDialog. Unlike the access and connection alerts, it is not stored in currentDialog.
	 */
	public static void showLogoutAlertBuilder(final AladdinActivity activity, int titleId)
	{
		try
	    {
			if (!activity.isFinishing())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(titleId);
			    builder.setMessage(R.string.LogoutMessage)
			           .setCancelable(false)
			           .setPositiveButton(R.string.Logout, new DialogInterface.OnClickListener()
			           {
				            // Clearing the selected element after logout stops restoreDialog from
				            // showing this confirmation again.
				            public void onClick(DialogInterface dialog, int id)
				            {
				            	//do logout
				            	activity.getApp().logout();
				        		activity.clearSelectedElement();
				            }
			           })
			           .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
			           {
				            public void onClick(DialogInterface dialog, int id)
				            {
				                //do nothing
				            }
			           });
			    final AlertDialog alert = builder.create();
			    alert.show();
			    
			    activity.setSelectedElement(AlertTypeToRestore.Logout.ordinal(), AladdinActivity.DialogTypeToRestore.DIALOG_FROM_MANAGER, -1);
			}
	    }
	    catch (Throwable e)
	    {
	    	CrashlyticsLog.w(TAG, "Exception during showLogoutAlertBuilder: " + e.getMessage());	    	
	    }
	}
	/**
	 * The error chooses the title, message, positive label and restore ordinal. Any other error
	 * keeps Error / ErrorOccurred / TryAgain and leaves the stored ordinal unchanged. The positive
	 * button retries the UDP connection, except for ANOTHER_USER_GW_ERROR, where it is labelled
	 * Cancel and only closes. The negative button always opens the logout confirmation.
	 */
	public static void udpConnectionFailedAlert(final UdpConnectionManager.ConnectionError error, final AladdinActivity activity, boolean customView)
    {
		try
		{
			// Hides the soft keyboard before the alert appears.
			BaseMobileUtils.setKeyboardVisible(false, activity);
			
			String title = activity.getString(R.string.Error);
		    String message = activity.getString(R.string.ErrorOccurred);
		    int btnTextId = R.string.TryAgain;
		    
			switch (error)
			{
				// For example, DISCOVER_GW_FAILED gets the NoGatewayFound title and keeps the
				// TryAgain label, while INIT_REMOTE_GW_TIMEOUT keeps the Error title and changes
				// only the message.
				case DISCOVER_GW_FAILED:
					title = activity.getString(R.string.NoGatewayFound);
					message = activity.getString(R.string.NoGatewayFoundMessage);
					activity.setSelectedElement(AlertTypeToRestore.DiscoveredGwFailed.ordinal(), AladdinActivity.DialogTypeToRestore.DIALOG_FROM_MANAGER, -1);
					break;
				case INIT_REMOTE_GW_TIMEOUT:
					message = activity.getString(R.string.InitRemoteConnectionFailed);
					activity.setSelectedElement(AlertTypeToRestore.InitRemoteGwTimeout.ordinal(), AladdinActivity.DialogTypeToRestore.DIALOG_FROM_MANAGER, -1);
					break;
				// Retrying makes no sense here, so the positive button is relabelled Cancel and
				// its listener skips the reconnect.
				case ANOTHER_USER_GW_ERROR:
					title = activity.getString(R.string.GatewayToAnotherAccount);
					message = activity.getString(R.string.GatewayConnectedToAnotherAccount);
					btnTextId = R.string.Cancel;
					activity.setSelectedElement(AlertTypeToRestore.AnotherUserGwError.ordinal(), AladdinActivity.DialogTypeToRestore.DIALOG_FROM_MANAGER, -1);
					break;
				default:
					break;
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(title);
			DialogInterface.OnClickListener positiveButtonlistener = new DialogInterface.OnClickListener()
			    {
		            public void onClick(DialogInterface dialog, int id)
		            {
		               //Try to connect UDP again
		            	if(!error.equals(UdpConnectionManager.ConnectionError.ANOTHER_USER_GW_ERROR))
		            	{
		            		activity.getApp().startUdpConnection(error.equals(UdpConnectionManager.ConnectionError.INIT_REMOTE_GW_TIMEOUT));
		        			activity.clearSelectedElement();
		            	}
		            }
	            };
	            DialogInterface.OnClickListener negativeButtonlistener = new DialogInterface.OnClickListener()
	            {
		            public void onClick(DialogInterface dialog, int id)
		            {
		               //logout process
		            	showLogoutAlertBuilder(activity, R.string.LogoutConfirmation);
		            }
	            };
		    builder.setMessage(message)
		           .setCancelable(false)
		           .setPositiveButton(btnTextId,  positiveButtonlistener)
		           .setNegativeButton(R.string.Logout, negativeButtonlistener);
		    final AlertDialog alert = builder.create();
		    // Whatever was tracked before, such as a progress dialog from handleProgress, is
		    // closed before this alert shows. A null field is skipped.
		    dismissDialog(currentDialog);
		    alert.show();
		    
		    // The custom layout is applied only for the remote timeout. restoreDialog also passes
		    // true only for that error.
		    if(customView && error == UdpConnectionManager.ConnectionError.INIT_REMOTE_GW_TIMEOUT)
			{
			    AladdinDialog dialog = new AladdinDialog(activity, alert);
			    dialog.setDoubleMessageWithDoubleButtons(title, message, activity.getString(btnTextId), activity.getString(R.string.Logout));
			    dialog.getFirstButton().setOnClickListener(new View.OnClickListener()
			    {
			    	@Override
			    	public void onClick(View v)
			    	{
			    		// This block runs only for INIT_REMOTE_GW_TIMEOUT, so the check always
			    		// passes here and startUdpConnection receives true.
			    		if(!error.equals(UdpConnectionManager.ConnectionError.ANOTHER_USER_GW_ERROR))
		            	{
		            		activity.getApp().startUdpConnection(error.equals(UdpConnectionManager.ConnectionError.INIT_REMOTE_GW_TIMEOUT));
		            		alert.dismiss();
		        			activity.clearSelectedElement();
		            	}
			    	}
			    });
			    dialog.getSecondButton().setOnClickListener(new View.OnClickListener()
			    {
			    	@Override
			    	public void onClick(View v)
			    	{
		    			// The failure alert stays open underneath while the logout confirmation
		    			// appears.
		    			showLogoutAlertBuilder(activity, R.string.LogoutConfirmation);
			    	}
			    });
			}
		    
		    // Tracked so that the next call dismisses this alert before showing a new one.
		    currentDialog = alert;
		}
		catch (Throwable e)
	    {
	    	CrashlyticsLog.w(TAG, "Gateway pairing: Exception during " +  "showDialog: " + e.getMessage());	    	
	    }
    }
	/**
	 * May return null, or a dialog that is no longer showing.
	 */
	public static Dialog getCurrentDialog()
	{
		return currentDialog;
	}
}
