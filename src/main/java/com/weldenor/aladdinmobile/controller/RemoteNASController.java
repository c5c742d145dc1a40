/*
 * Holds the client state of a remote NAS session: the connected device and its status, the disks
 * it reports, the entries of the directory being listed, and two stacks of Location parts, one for
 * the browsed path and one for a destination picked in a directory chooser. getRootDirectoryList
 * asks the device's loopback port for its root listing. Its callback rebuilds the disk list,
 * broadcasts when that list changes, and, while a connection is pending and available, completes
 * it and starts a thread that refreshes the device list every ten seconds. The constructor picks
 * the cache and files directories, and prepareRnas hands them to setupRnas before applying the
 * cache limit. stopRemoteNAS and logout tear the session down.
 */
package com.weldenor.aladdinmobile.controller;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.StatFs;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.nas.DirChooserActivity;
import com.weldenor.aladdinmobile.activity.nas.SimpleEntryListActivity;
import com.weldenor.aladdinmobile.activity.nas.SimpleMediaPlayerActivity;
import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.service.MediaPlayerServiceConnector;
import com.weldenor.commonclient.model.Device;
import com.weldenor.commoninterface.http.InternetBoxResponse;
import com.weldenor.commoninterface.http.InternetBoxResponseCallback;
import com.weldenor.commoninterface.http.RestClient;
import com.weldenor.commoninterface.models.DirEntry;
import com.weldenor.commoninterface.models.Disk;
import com.weldenor.commoninterface.models.KillableRunnable;
import com.weldenor.commoninterface.models.Location;
import com.weldenor.commoninterface.models.ResponseCode;
import com.weldenor.commoninterface.utils.BaseMobileUtils;
import com.weldenor.commoninterface.utils.BaseNavigationUtils;
import com.weldenor.commoninterface.utils.BaseTextUtils;
import com.weldenor.commoninterface.utils.BaseUtils;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RemoteNASController extends BasicRemoteNASController {
	private final static String TAG = "RemoteNASController";
	/**
	 * Browsed path as a stack of parts; setCurrentDisk pushes the first part, built with an empty
	 * first argument and the disk label, and navigation pushes and pops after it.
	 */
	protected List<Location> currentLocation = new ArrayList<Location>();
	protected Device device;
	/**
	 * 1 means active, 0 inactive and -1 not found; clearDevice sets -1, but before any assignment
	 * the default 0 reads as inactive.
	 */
	protected int deviceActiveStatus;
	/**
	 * Starts true, is set false by prepareRnas and true again by stopRemoteNAS; isLoggedIn and
	 * nasShouldBeStopped both depend on it.
	 */
	protected boolean nasStopped = true;
    protected StatusHandlerThread statusHandlerThread;
    protected boolean configurationReady;
    protected boolean rootDirectoryPathsReady;
    protected boolean expiredPasswordChangeStarted;
	private String cacheDatabaseDir;
	private String cacheDir;
	private Disk currentDisk;
	private Disk destinationDisk;
	private List<Disk> deviceDisks = new ArrayList<Disk>();
	private String externalFilesDir;
	private List<Location> destinationLocation = new ArrayList<>();
	private MediaPlayerServiceConnector mediaPlayerServiceConnector;
	protected UploadController uploadController;
	private int selectedDeviceId;
	private int selectedPosition;
	private String selectedDeviceName;
	private RestClient restClient;
	/**
	 * Live listing shared with callers through getEntries, filled by loadEntries and emptied
	 * whenever the disk or device changes.
	 */
	private List<DirEntry> entries = new ArrayList<>();

	public RemoteNASController(AladdinApplication app) {
		super(app);
		restClient = new RestClient(app);
		mediaPlayerServiceConnector = new MediaPlayerServiceConnector(app);
		uploadController = new UploadController(app, this);
		// Runs last so that cacheDir and externalFilesDir are set before prepareRnas or the temp
		// directory helpers read them.
		prepareCache();
	}

	public void prepareNASStop()
	{
		// The player service is stopped only if it exists, is not playing, the app is not in
		// preview and the player screen is not in front.
		if ((MediaPlayerServiceConnector.getMediaPlayerService() != null) &&
				!app.isMovedToPreview() && (MediaPlayerServiceConnector.isPlaying() == false) &&
				!(app.getCurrentContext() instanceof SimpleMediaPlayerActivity)) {
			mediaPlayerServiceConnector.stopMediaPlayerService();
		}
		// Pending uploads set the preview flag, which makes nasShouldBeStopped return false so the
		// uploads can go on.
		if (!uploadController.getUploads().isEmpty()) {
			app.setMovedToPreview(true);
		}
	}
	public boolean nasShouldBeStopped()
	{
		// True only when the NAS is running, the app is in the background, not in preview and no
		// player service exists, so a prior prepareNASStop can change the answer.
		return (nasStopped == false) && app.isMovedToBackground() && 
				app.isMovedToPreview() == false &&
				(MediaPlayerServiceConnector.getMediaPlayerService() == null);	
	}
	
	public boolean isNasStopped() {
		return nasStopped;
	}
	
	public void stopRemoteNAS()
	{
		// The flags are cleared first so the status updater's isLoggedIn check fails on its next
		// run; uploads are suspended before stop() and the device state is cleared last.
		nasStopped = true;
		configurationReady = false;
		stopUpdateStatusThread();
		uploadController.suspendUpload();
		this.stop();
		clearDevice();
		setConnecting(false);
		CrashlyticsLog.i(TAG, "RemoteNAS stopped");
	}

	public String getUrlOfDevice(){
		String url = null;
		if (device == null) {
			CrashlyticsLog.d(TAG, "getUrlOfDevice: device not found");
			return url;
		}
		if (!isDeviceActive()) {
			CrashlyticsLog.d(TAG, "getUrlOfDevice: device not active");
			return url;
		}
		url = "http://" + "127.0.0.1" +":" +
				Integer.toString(device.getPort());
		CrashlyticsLog.d(TAG, "getUrlOfDevice: " + url);
		return url;
	}
	
	public String generateTempDirectory() {
		return BaseMobileUtils.generateTempDirectory(externalFilesDir, true);
	}

	public String generateTempDirectoryForUpload() {
		return BaseMobileUtils.generateTempDirectory(externalFilesDir, false);
	}

	public String getThumbnailPath(String name) {
		String url = null;
		try {
			// Reads the port directly, so a device must be set; null is returned if building the
			// URI fails.
			url = BaseNavigationUtils.getEncodedUrlString(device.getPort(), 
					getCurrentDiskName(getCurrentPath()), getCurrentPath(), name, "action=thumbnail");
		} catch (URISyntaxException e) {
			CrashlyticsLog.d(TAG, "getThumbnailPath exception, name=" + name);
		}
		return url;
	}
	
	public void getRootDirectoryList() {
		String url = getUrlOfDevice();
		CrashlyticsLog.d(TAG, "getRootDirectoryList url=" + url);
		// Nothing is sent when no active device exists; the reply is handled by
		// GetRootDirectoryCallback.
		if (url != null) {
			url = url + "/";
			restClient.getPath(new GetRootDirectoryCallback(), url);
		}
	}

	@Override
	public void moveFolderCallback(final boolean state) {
		final Activity currentContext = app.getCurrentContext();
		// The result is shown on the UI thread of whichever activity is current; if that is not a
		// DirChooserActivity the cast fails and the result is only logged.
		currentContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (state) {
						((DirChooserActivity) currentContext).handleMoveSuccess();
					} else {
						((DirChooserActivity) currentContext).handleMoveFailure();
					}
				} catch (ClassCastException e) {
					CrashlyticsLog.e(TAG, "Cast exception in moveFolderCallback msg: " + e.getMessage());
				}
			}
		});
	}

	public RestClient getRestClient() {
		return restClient;
	}
	
	public DirEntry findEntry(String name) {
		return BaseUtils.findEntry(name, entries);
	}

	public int getEntryIndex(String name) {
		// Returns the index of the first entry whose name matches exactly, or -1 when none does.
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}
	
	public UploadController getUploadController() {
		return uploadController;
	}
	
	public boolean isNasAccountSaved(){
		return appDataManager.getAccountEmail() != null;
	}
	
	/**
	 * Empties the listing and both navigation stacks but keeps the device; clearDevice also drops
	 * the device, its status and the root-ready flag.
	 */
	protected void clearDeviceContent() {
		deviceDisks.clear();
		entries.clear();
		clearCurrentLocation();
		clearDestinationLocation();
	}
	
	private void clearDevice() {
		device = null;
		deviceActiveStatus = -1;
		rootDirectoryPathsReady = false;
		clearDeviceContent();
	}
	
	public void logout() {
		expiredPasswordChangeStarted = false;
		// Unlike prepareNASStop, the player service is stopped here whatever its state.
		mediaPlayerServiceConnector.stopMediaPlayerService();
		stopRemoteNAS();
		CrashlyticsLog.d(TAG, "logout finished");
	}
	
	public String getExternalFilesDir() {
		return externalFilesDir;
	}
	
	public String getCacheDir() {
		return cacheDir;
	}
	
	public void prepareCache() {
		// Internal storage paths are the default; they are replaced by external ones only when an
		// SD card is reported and the platform returns a non-null directory.
		externalFilesDir = app.getFilesDir().getPath();
        cacheDir = app.getCacheDir().getPath();
        if (BaseUtils.checkSDCard())
        {
        	CrashlyticsLog.d(TAG, "SDcard available");
    		File dir = app.getExternalFilesDir(null);
    		if (dir != null) { 
    			externalFilesDir = dir.getPath();
    		}
			dir = app.getExternalCacheDir();
			if (dir != null) { 
				cacheDir = dir.getPath();
			}
        }
        File cacheDatabaseDirFile = new File(cacheDir, "cache.db");
        if (!cacheDatabaseDirFile.exists()) {
        	try {
				cacheDatabaseDirFile.createNewFile();
			} catch (IOException e) {
				// On failure the method returns early, leaving cacheDatabaseDir unchanged and the
				// media cache folder not created.
				CrashlyticsLog.e(TAG, "could not create cache database file!");
				return;
			}
        }
        cacheDatabaseDir = cacheDatabaseDirFile.getPath();
        CrashlyticsLog.d(TAG, "cache database dir: " + cacheDatabaseDir); 
        File mediaCacheDir = new File(cacheDir, "cache");
        if (!mediaCacheDir.exists()) {
        	if (!mediaCacheDir.mkdir()) {
        		CrashlyticsLog.e(TAG, "could not create cache directory!");
        	}
        }
	}
	
	public void clearCache() {		
		if (!BaseTextUtils.isBlank(cacheDir)) {
			// The whole cache tree, including cache.db, is deleted before prepareCache builds it
			// again.
			BaseMobileUtils.deleteDirectory(new File(cacheDir));
			cacheDir = null;
			cacheDatabaseDir = null;
		}
		prepareCache();
	}
	
	public void prepareRnas() {
		// Set before setupRnas so isLoggedIn can turn true once the app is authorized.
		nasStopped = false;
		long bytesAvailable = BaseUtils.getAvailableRAM(app);
		setupRnas(cacheDir, cacheDatabaseDir, bytesAvailable);
		updateCache();
	}
	
	public void updateCache() {
		long cacheMaxDiskSpace = getCacheMaxDiskSpace();
		CrashlyticsLog.i(TAG, "cacheMaxDiskSpace: " + (cacheMaxDiskSpace/1048576) + " MB");
		// Zero means the wanted size does not fit, so the existing limit is left as it is.
		if (cacheMaxDiskSpace > 0) {
			setCacheMaxDiskSpace(cacheMaxDiskSpace);
		}
	}

	private long getBytesAvailable() {
		long bytesAvailable = 0;
		if (BaseUtils.checkSDCard() && !BaseTextUtils.isBlank(cacheDir) && (new File(cacheDir)).exists()) {
			StatFs stat = new StatFs(cacheDir);
			// Both factors are widened to long first; 4096-byte blocks times 1000000 free blocks
			// give 4096000000, which would overflow an int.
			bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
			CrashlyticsLog.i(TAG, "Bytes available: " + bytesAvailable);                         
		}
		return bytesAvailable;
	}
	
	/*
	 * This function returns desired cache size if it is possible upon currently available disk, 
	 * otherwise it returns 0 so the default is kept.
	 */
	private long getCacheMaxDiskSpace() {
		// The selected size is in megabytes, so it is scaled to bytes; a value of 512 becomes
		// 536870912. The product is computed in long, so values of 2048 or more do not overflow.
		long cacheMaxDiskSpace = getSelectedCacheSpace() * 1024L*1024;
		long bytesAvailable = getBytesAvailable();
        // With 400000000 bytes free, a 512 MB choice of 536870912 bytes does not fit and becomes
        // 0; without an SD card bytesAvailable is 0, so every positive size is dropped.
        if (cacheMaxDiskSpace >= bytesAvailable) {
        	cacheMaxDiskSpace = 0;
        }
		return cacheMaxDiskSpace;
	}
	
	private int getDefaultCacheSize() {
		// The resource must hold a numeric string, or parseInt throws NumberFormatException.
		return Integer.parseInt(app.getResources().getString(R.string.default_cache_size_index)); 
	}
	
	public String getSelectedCacheSpaceLabel() {
        // Labels and values are read at the same stored index, so both arrays must be the same
        // length and the index must lie in range.
        return app.getResources().getStringArray(R.array.max_cache_disk_space_labels)[getSelectedCacheSpaceIndex()];
	}
	
	public int getSelectedCacheSpace() {
        return app.getResources().getIntArray(R.array.max_cache_disk_space_values)[getSelectedCacheSpaceIndex()];
	}
	
	public int getSelectedCacheSpaceIndex() {
		return appDataManager.getSelectedCacheSpaceIndex(getDefaultCacheSize()); 
	}
	
	public void setSelectedCacheSpaceIndex(int index) {
		appDataManager.setSelectedCacheSpaceIndex(index);
		updateCache();
	}

	public Disk findDisk(Disk disk) {
		// Matching uses Disk.equals, and the instance held in the list is returned rather than the
		// argument.
		int position = deviceDisks.indexOf(disk);
		return position != -1 ? deviceDisks.get(position) : null;
	}
	
	public Disk findDisk(String label) {
		// Returns the first disk with an equal label, or null.
		for (Disk disk : deviceDisks) {
			if (disk.getLabel().equals(label))
				return disk;
		}
		return null;
	}
	
	public boolean isDeviceActive() {
		return deviceActiveStatus == 1;
	}

	public boolean isDeviceInactive() {
		return deviceActiveStatus == 0;
	}
	
	public boolean isDeviceNotFound() {
		return deviceActiveStatus == -1;
	}

	public int getDeviceStatus() {
		return deviceActiveStatus;
	}
	
	public boolean isRootDirectoryPathsReady() {
		return rootDirectoryPathsReady;
	}
	
	public void setSelecetedDevice(int deviceId, int position, String deviceName) {
		// Only records the chooser's selection; the active device is not changed.
		selectedDeviceId = deviceId;
		selectedPosition = position;
		selectedDeviceName = deviceName;
	}

	public int getSelectedDeviceId() {
		return selectedDeviceId;
	}
	
	public int getSelectedPosition() {
		return selectedPosition;
	}
	
	public CharSequence getSelectedDeviceName() {
		return selectedDeviceName;
	}
	
	public void clearCurrentDisk() {
		// Both disk-clearing methods also empty the listing, since it belongs to the disk being
		// left.
		entries.clear();
		clearCurrentLocation();
	}
	
	public void clearDestinationDisk() {
		entries.clear();
		clearDestinationLocation();
	}
	
	public void clearCurrentLocation() {
		currentDisk = null;
		currentLocation.clear();
	}

	public void clearDestinationLocation() {	
		destinationDisk = null;
		destinationLocation.clear();
	}
	
	public String getCurrentPath() {
		return BaseNavigationUtils.buildPathStr(currentLocation);
	}

	public Location getCurrentPathLastPart() {
		return BaseNavigationUtils.getPathLastPart(currentLocation);
	}

	public int getCurrentPathSize() {
		return currentLocation.size();
	}
	
	public boolean isDiskDevicesPath() {
		return BaseNavigationUtils.isRootPath(getCurrentPath());
	}

	public void pushCurrentLocation(Location developLocation) {
		currentLocation.add(developLocation);
	}

	public void pushCurrentLocation(String label, String dir) {
		currentLocation.add(new Location(label, dir));		
	}
	
	public void popCurrentLocation() {
		// Popping an empty stack is a no-op.
		if (!currentLocation.isEmpty())
			currentLocation.remove(currentLocation.size()-1);
	}
	
	public String getCurrentDir(List<Location> location) {
		String currentDir;		
		// A null list gives the app name; an empty list or a last part whose path is "/" gives the
		// all-files title when a device exists, else the app name; otherwise the last part's dir
		// is shown.
		if (location == null)
		{
			currentDir = app.getString(R.string.AppName);
		}
		else
		{	
			if (!location.isEmpty()) {
				Location part = location.get(location.size()-1);
				if (!part.getPath().equals("/")) {
					currentDir = part.getDir();
				} else {
					currentDir = device != null ? app.getString(R.string.AllFiles) : app.getString(R.string.AppName);
				}
			} else {
				currentDir = device != null ? app.getString(R.string.AllFiles) : app.getString(R.string.AppName);
			}
		}		
		return currentDir;
	}
	
	public String getCurrentDir() {
		return getCurrentDir(currentLocation);
	}

	public void resetDestinationLocation() {
		clearDestinationLocation();
		// The destination is seeded from the first part of the browsed path: a part with an empty
		// path is rebuilt as a fresh disk part from currentDisk, which must then be set, and any
		// other part is copied.
		if (!currentLocation.isEmpty()) {
			Location part = currentLocation.get(0);
			if (part.getPath().equals("")) {
				setDestinationDisk(currentDisk.getName(), currentDisk.getLabel(), currentDisk.getIcon());
			} else {
				destinationLocation.add(new Location(part));
			}
		}
		else
			CrashlyticsLog.e(TAG, "Current path empty!");		
	}
		
	public String getDestinationPath() {
		return BaseNavigationUtils.buildPathStr(destinationLocation);
	}
	
	public Location getDestinationPathLastPart() {
		return BaseNavigationUtils.getPathLastPart(destinationLocation);
	}

	public void changeCurrentToDestination() {
		// currentDisk must be set; the destination disk is copied so later changes to it do not
		// reach the current one.
		if (!currentDisk.equals(destinationDisk)) {
			currentDisk = new Disk(destinationDisk);
		}
		// A new list is made so later destination pushes do not change the browsed path.
		currentLocation = new ArrayList<Location>(destinationLocation);
	}

	public int getDestinationPathSize() {
		return destinationLocation.size();
	}

	public String getDestinationPathCurrentDir() {
		return getCurrentDir(destinationLocation);
	}
	
	public void pushDestinationLocation(String label, String dir) {
		destinationLocation.add(new Location(label, dir));		
	}
	
	public void popDestinationLocation() {
		if (destinationLocation.size() > 0)
			destinationLocation.remove(destinationLocation.size()-1);
	}

	public boolean isDestinationEqualsCurrent() { 
		int k;
		k = destinationLocation.size();
		// Needs at least two parts and equal depths; then the second parts and the full path
		// strings must match, so single-part paths always give false.
		if ( k >= 2 && k == currentLocation.size()) {
			if((currentLocation.get(1).equals(destinationLocation.get(1))) 
					&& (getCurrentPath().equals(getDestinationPath())))
				return true;
		}
		
		return false;
	}

	public int getDevicePort() {
		// -1 stands for no device, as null does in getDeviceId.
		return device != null  ? device.getPort() : -1;
	}

	public Integer getDeviceId() {
		return device != null ? device.getCameraId() : null;
	}

	public List<DirEntry> getEntries() {
		return entries;
	}

	public Disk getSingleDisk() {
		// A disk is returned only when exactly one exists.
		return deviceDisks.size() == 1 ? deviceDisks.get(0) :  null;
	}
	
	public int getDeviceDiskNum() {
		return deviceDisks.size();
	}
	
	public Disk getCurrentDisk() {
		return currentDisk;
	}
	
	public void setCurrentDisk(Disk disk) {
		// Pushes the disk's root part before setting the disk; setCurrentDiskFromDLNAView sets the
		// disk without touching the path.
		pushCurrentLocation("", disk.getLabel());
		currentDisk = disk;
	}

	public void setCurrentDiskFromDLNAView(Disk disk) { 
		currentDisk = disk;
	}
	
	public String getCurrentDiskName() {
		return currentDisk != null ? currentDisk.getName() : null;
	}
	
	public String getCurrentDiskName(String path) {
		return currentDisk != null ? currentDisk.getName(path) : null;
	}
	
	public Disk getDestinationDisk() {
		return destinationDisk;
	}

	public void setDestinationDisk(Disk disk) {
		destinationDisk = disk;
	}
	
	public void setDestinationDisk(String name, String label, String icon) {
		// Pushes the disk's root part and builds a new Disk; the Disk overload only sets the
		// field.
		pushDestinationLocation("", label);
		destinationDisk = new Disk(name, label, icon);
	}

	public Device getDevice() {
		return device;
	}

	public boolean isLocalTunnelType() {
		return  (device != null && isLocalTunnelType(device.getCameraId()));
	}

	public void cleanupFilesDir() {
		if (externalFilesDir != null) {
			File dir = new File(externalFilesDir);
			if (dir.exists()) {
				String[] existingDirs = dir.list();
				if ((existingDirs != null) && (existingDirs.length > 0)) {
					for (String s : existingDirs) {
						// Only top-level entries whose names begin with "download" are deleted,
						// each recursively.
						if (s.startsWith("download")) {
							File f = new File(externalFilesDir, s);
							BaseUtils.recursiveDeleteFile(f);
						}
					}
				}
			}
		}
	}

	public boolean isSupportSortingByDate() {
		return  (device != null && isSupportSortingByDate(device.getCameraId()));
	}

	public synchronized void loadEntries(JSONArray entriesInfo,
			boolean isFromDLNA, boolean clear, SimpleEntryListActivity activity) throws JSONException {

		// In reverse mode the batch is not sorted: it is reversed and put in front, so a batch a,
		// b, c loaded onto an existing x gives c, b, a, x.
		boolean reverse = activity.isReverseListOrder();
		Comparator<DirEntry> comparator = activity.isSortNeeded() ? activity.getAdapter() : null; 
		if (clear)
			entries.clear();
		List<DirEntry> tmp = new ArrayList<DirEntry>();
		for (int i = 0; i < entriesInfo.length(); i++) {
			DirEntry entry = new DirEntry(entriesInfo.getJSONObject(i), isFromDLNA, app);
			// The activity's filter applies to every entry; dot-names are also hidden except for
			// DLNA sources.
			if (activity.applyFilter(entry) && (isFromDLNA || !entry.getName().startsWith(".")))
				tmp.add(entry);
		}

		if (reverse) {
			Collections.reverse(tmp);
			entries.addAll(0, tmp);
		}
		else {
			// Otherwise the batch is sorted with the adapter when the activity asks for sorting
			// and appended after existing entries.
			if (comparator != null) {
				Collections.sort(tmp, comparator);
			}
			entries.addAll(tmp);
		}

	}
	
    public void startUpdateStatusThread() {
        // At most one thread runs; a second call is a no-op until stopUpdateStatusThread clears
        // the field.
        if (statusHandlerThread == null) {
			statusHandlerThread = new StatusHandlerThread();
			statusHandlerThread.updateStatus();
        }
    }

    public void stopUpdateStatusThread() {
        if (statusHandlerThread != null) {
			// The field is nulled after quitting so that a later start builds a new thread.
			statusHandlerThread.quit();
			statusHandlerThread = null;
        }
    }
    
    class StatusHandlerThread extends HandlerThread {
		Handler handler = null;
		StatusUpdater statusUpdater = new StatusUpdater();

		public StatusHandlerThread() {
			super("StatusHandlerThread");
			// The thread must be started before getLooper, so the handler runs its work on this
			// thread.
			start();
			handler = new Handler(this.getLooper());
		}

		void updateStatus() {
			// Any earlier run is killed before the updater is scheduled again on this handler with
			// a 10000 ms delay.
			statusUpdater.kill();
			statusUpdater.resetAndRun(handler, 10000);
		}
		
		// Refreshes the device list every 10 seconds while logged in
		private class StatusUpdater extends KillableRunnable {
			
			@Override
			protected void doWork() {
				// The updater reposts itself only while logged in; once the NAS stops or
				// authorization ends, the chain ends.
				if (isLoggedIn()) {
					refreshDeviceList();
					handler.postDelayed(this, 10000);
				}
			}
		}
		
	}
    
    public boolean isLoggedIn() {
        return app.isAuthorized() && !nasStopped;
    }
    
    public MediaPlayerServiceConnector getMediaPlayerServiceConnector() {
    	return mediaPlayerServiceConnector;
    }

	class GetRootDirectoryCallback extends InternetBoxResponseCallback {
        /**
         * Holds the disks array from the reply; it shadows the controller's listing of the same
         * name.
         */
        private JSONArray entries;
        private int resultCode;

        public GetRootDirectoryCallback() {
            super(RemoteNASController.this.app);
        }

        @Override
        protected void prepareResult(InternetBoxResponse response) throws Exception {
        	JSONObject json = response.getJson();
            resultCode = json.getInt("hc");
            // optJSONArray yields null when the reply has no "entries" key.
            entries = json.optJSONArray("entries");
        }

        @Override
        protected void sendResult() throws Exception {
        	if (resultCode == ResponseCode.OK.getValue()) {
        		CrashlyticsLog.d(TAG, "GetRootDirectoryCallback");
        		List<Disk> auxList = new ArrayList<>();
        		for (int i = 0; i < entries.length(); i++) {
        			final JSONObject jsonObject = entries.getJSONObject(i);
        			// Name comes from "n", label from "l"; an empty label falls back to the name,
        			// and dot-names are skipped.
        			String diskName = jsonObject.getString("n");
        			String diskLabel = jsonObject.optString("l");
        			String icon = BaseTextUtils.getStringFromJSON(jsonObject, "icon");
        			if (!diskName.startsWith("."))
        				auxList.add(new Disk(diskName, diskLabel.isEmpty() ? diskName : diskLabel, icon));
        		}
        		// The first success always counts as a change, so listeners get at least one
        		// broadcast after connecting.
        		boolean changed =  !deviceDisks.equals(auxList) || !rootDirectoryPathsReady;
				deviceDisks = auxList;
				if (!rootDirectoryPathsReady) {
					rootDirectoryPathsReady = true;
				}
				if (changed) {
		           app.sendDeviceStatusBroadcast("com.weldenor.aladdinmobile.deviceRootStatus");
				}
				// The connection is completed and the status thread started only while a connect
				// is pending and the device is available.
				if (isAvailable() && isConnecting()) {
					handleConnectSuccess();
					startUpdateStatusThread();
				}
        	}
        }

        @Override
        protected boolean isFinishing() {
            return false;
        }

        @Override
        protected void handleError(String message) {
            // Errors are only logged; disks and flags keep their previous values.
            CrashlyticsLog.e(classsName, "Error: " + message);
        }
    }

}
