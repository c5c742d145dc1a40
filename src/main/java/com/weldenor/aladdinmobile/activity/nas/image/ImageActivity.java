/*
 * Shows a swipeable pager of the image entries in the NAS controller's current listing, and
 * downloads each image through a DownloadFileFragment. Three fragments are kept: the current one,
 * which downloads at once, and a left and right neighbour, which are created paused. When the
 * current download completes, the neighbours are resumed. When the user swipes, the window moves
 * one step, so a neighbour becomes current and a new paused neighbour is made. Full-screen mode
 * and the file-name label depend on whether the current fragment finished without error.
 */
package com.weldenor.aladdinmobile.activity.nas.image;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.nas.PreviewActivity;
import com.weldenor.aladdinmobile.activity.nas.download.DownloadFileFragment;
import com.weldenor.aladdinmobile.manager.DialogManager;
import com.weldenor.commoninterface.download.DownloadFileInterface;
import com.weldenor.commoninterface.interfaces.TouchImageInterface;
import com.weldenor.commoninterface.models.DirEntry;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

import java.util.List;

public class ImageActivity extends PreviewActivity implements ViewPager.OnPageChangeListener, DownloadFileInterface,
		TouchImageInterface {
	private static final String TAG = "ImageActivity ";

	protected static final int FILE_LOAD_CODE = 0;

	private ViewPager viewPager;
	/**
	 * Sliding window around currentIndex. Left or right is null at either end of the list, because
	 * downloadFile returns null for positions outside media.
	 */
	private DownloadFileFragment currentFragment;
	private DownloadFileFragment leftFragment;
	private DownloadFileFragment rightFragment;

	private FragmentManager fragmentManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_viewer);
		setToolbar("");

		// Nothing is set up if the selected entry is not among the filtered images; the pager is
		// then never configured.
		if (initializeMediaList()) {
			viewPager = (ViewPager) findViewById(R.id.image_viewpager);

			currentFragment = downloadFile(currentIndex, false);
			leftFragment = downloadFile(currentIndex - 1, true);
			rightFragment = downloadFile(currentIndex + 1, true);

			fragmentManager = getSupportFragmentManager();
			viewPager.setAdapter(new ImagesFragmentAdapter(fragmentManager));
			viewPager.setCurrentItem(currentIndex);
			updateTitle();
			viewPager.setOnPageChangeListener(this);
		}
	}

	class ImagesViewPager extends ViewPager {

		public ImagesViewPager(Context context) {
			super(context);
		}
	}

	class ImagesFragmentAdapter extends FragmentStatePagerAdapter {

		public ImagesFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			CrashlyticsLog.d(TAG, "getItem: " + position);
			DownloadFileFragment fragment;
			// Positions next to currentIndex reuse the fragments of the window. Any other position
			// gets a new fragment that starts paused.
			if (position == currentIndex) {
				fragment = currentFragment;
			} else if (position == currentIndex + 1) {
				fragment = rightFragment;
			} else if (position == currentIndex - 1) {
				fragment = leftFragment;
			} else {
				CrashlyticsLog.d(TAG, "Incorrect position " + position + " currentIndex " + currentIndex);
				fragment = downloadFile(position, true);
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return media.size();
		}
	}

	private boolean initializeMediaList() {
		List<DirEntry> entries = app.getAladdinController().getRemoteNASController().getEntries();
		// currentIndex arrives as an index into the full listing, so it is checked against
		// entries, not media.
		if (currentIndex >= 0 && currentIndex < entries.size()) {
			for (DirEntry entry : entries) {
				// In DLNA mode the image-type test is skipped. Directories and files still being
				// uploaded are always left out.
				if ((isDLNA || entry.isImageType()) && entry.isFile() && !entry.isUploading()) {
					media.add(entry);
				}
			}
			// Maps the index onto the filtered list. For example, if entries are [folder, a.jpg,
			// b.jpg] and currentIndex is 2, media is [a.jpg, b.jpg] and currentIndex becomes 1. It
			// becomes -1 when the chosen entry was filtered out.
			currentIndex = media.indexOf(entries.get(currentIndex));

			return currentIndex != -1;
		}
		return false;
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		startFullScreenTimer();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		CrashlyticsLog.d(TAG, "onPageSelected: " + position);
		// The fragment being left is reset before the references shift.
		currentFragment.resetImage(true);

		// Swiping right from 3 to 4 makes the old current the left, the old right the current, and
		// a new right for 5. If the new current was still paused, it is resumed now and the new
		// right starts paused; if it was already running, the new right starts at once.
		if (position == currentIndex + 1) {
			leftFragment = currentFragment;
			currentFragment = rightFragment;
			if (currentFragment.isPaused()) {
				currentFragment.resumeDownload();
				rightFragment = downloadFile(position + 1, true);
			} else {
				rightFragment = downloadFile(position + 1, false);
			}
		} else if (position == currentIndex - 1) {
			rightFragment = currentFragment;
			currentFragment = leftFragment;
			if (currentFragment.isPaused()) {
				currentFragment.resumeDownload();
				leftFragment = downloadFile(position - 1, true);
			} else {
				leftFragment = downloadFile(position - 1, false);
			}
		}
		// Updated only after the shift, because the branches above compare against the old value.
		currentIndex = position;
		// A fragment that finished while it was a neighbour is handled here at once.
		if (currentFragment.isDownloadFinished()) {
			handleCurrentFragment();
		}
		updateTitle();
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * Returns null for positions outside media. Creating the fragment for the current position
	 * first turns full screen off.
	 */
	private DownloadFileFragment downloadFile(int position, boolean paused) {
		DownloadFileFragment fragment = null;
		if (position >= 0 && position < media.size()) {
			if (position == getCurrentPosition()) {
				turnOffFullScreen();
			}
			DirEntry entry = media.get(position);
			fragment = DownloadFileFragment.newInstance(entry.getId(), entry.getName(), entry.getExtension(),
					entry.getPath(), entry.getParentId(), entry.getSize(), paused);
		}
		return fragment;
	}

	@Override
	public void setCurrent(String lastDownloadedName) {
	}

	@Override
	public void handleDownloadComplete(String downloadedFileName) {
		DirEntry current = getCurrent();
		// Only the completion of the current entry counts, and it is matched by file name. The
		// neighbours stay paused until then, so the visible image downloads first.
		if (current != null && downloadedFileName.equals(current.getName())) {
			if (leftFragment != null && leftFragment.isPaused()) {
				leftFragment.resumeDownload();
			}
			if (rightFragment != null && rightFragment.isPaused()) {
				rightFragment.resumeDownload();
			}
			handleCurrentFragment();
		}
	}

	@Override
	protected boolean isAutoFullScreenEnabled() {
		// Auto full screen also needs the current image to be fully downloaded and free of errors.
		return super.isAutoFullScreenEnabled() && currentFragment.isDownloadFinished()
				&& !currentFragment.isErrorOccurs();
	}

	@Override
	protected void turnOnFullScreen() {
		super.turnOnFullScreen();
		setFileNameVisibility();
	}

	@Override
	protected void turnOffFullScreen() {
		super.turnOffFullScreen();
		showActionBar();
		setFileNameVisibility();
	}

	private void setFileNameVisibility() {
		if (currentFragment != null) {
			// The name stays visible while the image is downloading or outside full screen. It
			// hides only when the image is finished and full screen is on.
			currentFragment.setFileNameVisibility(!currentFragment.isDownloadFinished() || !fullScreen);
		}
	}

	private void handleCurrentFragment() {
		setFileNameVisibility();
		// An error on a supported file only skips the full-screen timer; unsupported files get
		// extra handling.
		if (!currentFragment.isErrorOccurs()) {
			startFullScreenTimer();
		} else if (!currentFragment.isSupported()) {
			currentFragment.handleUnsupportedDownload();
		}
	}

	@Override
	protected int getFailedMsgId() {
		return R.string.FailedToSaveImage;
	}

	@Override
	protected Dialog buildDownloadDialog(Integer title) {
		// The title argument is not used. The dialog asks to save to the photo library and starts
		// the download on confirm.
		return DialogManager.getConfirmationDialogBuilder(this, null, getString(R.string.SaveToPhotoLibrary),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startDownload(1);
					}
				}).create();
	}
}
