/*
 * Binds directory entries (files, folders and drives) to rows of a NAS browser list. For each row
 * it chooses between a downloaded thumbnail and a type icon, sizes the icon area, and shows a
 * description, upload progress and a selection checkbox. getView drives everything: it inflates or
 * reuses a row, lets prepareHeader set the section line, fills the ViewHolder kept in the row's
 * tag, and finally calls the updateEnabled hook. Subclasses supply getDescription and
 * getDefaultIcon. In edit mode, setList carries the selection over to a refreshed list by matching
 * entry names.
 */
package com.weldenor.aladdinmobile.adapter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.nas.SimpleEntryListActivity;
import com.weldenor.aladdinmobile.http.DLNA;
import com.weldenor.aladdinmobile.util.Utils;
import com.weldenor.commoninterface.interfaces.SectionViewHolder;
import com.weldenor.commoninterface.models.DirEntry;
import com.weldenor.commoninterface.models.Disk;
import com.weldenor.commoninterface.models.ThumbnailDownloadState;
import com.weldenor.commoninterface.utils.BaseImageUtils;
import com.weldenor.commoninterface.utils.BaseTextUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class DetailItemsAdapter extends SimpleMediaListAdapter {

	/**
	 * When true, directories are drawn at full opacity and files at half opacity.
	 */
	protected boolean dirOnly;
	protected int itemLayoutId;
	/**
	 * Margin in pixels, read once from the list_margin dimension, used to indent names and
	 * descriptions in the album-header layout.
	 */
	protected int listMargin;
	/**
	 * Controls whether row checkboxes are shown; an entry that is still uploading never gets a
	 * checkbox.
	 */
	protected boolean editMode = false;

	public DetailItemsAdapter(SimpleEntryListActivity activity,
			int layoutResourceId, int itemLayoutId, boolean dirOnly) {
		super(activity, layoutResourceId);
		this.dirOnly = dirOnly;
		this.itemLayoutId = itemLayoutId;
		listMargin = (int) activity.getResources().getDimension(
				R.dimen.list_margin);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = null;
		if ((position >= 0) && (position < list.size())) {
			if (convertView == null) {
				row = prepareView();
			} else {
				row = convertView;
			}

			// The section line is set per position because a recycled row may still show the
			// previous entry's header.
			prepareHeader(position, row);
			final ViewHolder holder = (ViewHolder) row.getTag();
			final DirEntry entry = list.get(position);

			// Both sides of the icon area are reset to the thumbnail size on each bind, so a
			// recycled row takes the narrow or normal size for the current path.
			int thumbSize = getThumbSize();
			LinearLayout.LayoutParams entryImagesLayoutParams = (LinearLayout.LayoutParams) holder.entryImages
					.getLayoutParams();
			entryImagesLayoutParams.width = thumbSize;
			entryImagesLayoutParams.height = thumbSize;
			holder.entryImages.setBackgroundColor(activity.getResources()
					.getColor(android.R.color.transparent));

			RelativeLayout.LayoutParams entryNameLayoutParams = (RelativeLayout.LayoutParams) holder.entryName
					.getLayoutParams();
			// With album headers, the icon area is hidden, the name shrinks from 18sp to 13sp and
			// it moves in by listMargin. Otherwise the name sits right after the icons with no
			// margin.
			if (showAlbumHeader()) {
				holder.entryImages.setVisibility(View.GONE);
				holder.entryName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				entryNameLayoutParams.leftMargin = listMargin;
			} else {
				holder.entryImages.setVisibility(View.VISIBLE);
				holder.entryName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				entryNameLayoutParams.leftMargin = 0;
			}
			holder.entryName.setText(entry.getLabel());

			if (entry.isDirectory() || entry.isDrive()) {
				holder.thumbnail.setVisibility(View.GONE);
				holder.entryType.setVisibility(View.VISIBLE);

				int resId = R.drawable.nas_folder;

				// Album and artist views use fixed icons; any other view picks an icon from the
				// drive or folder details below.
				if (isViewType(DLNA.ViewType.ALBUMS)) {
					resId = R.drawable.nas_album;
				} else if (isViewType(DLNA.ViewType.ARTISTS)) {
					resId = R.drawable.nas_artist;
				} else {
					// Inside a disk device path, a folder whose label names a known disk takes
					// that disk's icon and type 6 from the controller.
					if (activity.isDiskDevicePath() && entry.isDirectory()) {
						Disk disk = activity
								.getApp()
								.getAladdinController()
								.getRemoteNASController()
								.findDisk(entry.getLabel());
						if (disk != null) {
							entry.setTypeIcon(disk.getIcon());
							entry.setType(6);
						}

					}
					String name = entry.getName();
					String type = entry.getTypeIcon();
					resId = R.drawable.nas_usb;
					if (entry.isDrive()) {
						// A name starting with dis gives the disk icon. Otherwise the condition
						// groups as: SD, or GENERIC with a name that starts with mmc or does not
						// start with usbdisk; either case gives the SD icon, and anything else
						// gets USB. For example, GENERIC with usbdisk1 falls to USB, while GENERIC
						// with sda1 gives SD.
						if (name.startsWith("dis")) {
							resId = R.drawable.nas_disk;
						} else if (type.equalsIgnoreCase("SD")
								|| type.equalsIgnoreCase("GENERIC")
								&& (name.startsWith("mmc") || !name
										.startsWith("usbdisk"))) {

							resId = R.drawable.nas_sd;
						} else {
							resId = R.drawable.nas_usb;
						}

					} else if (entry.getCustomTypeIcon() != -1) {
						resId = entry.getCustomTypeIcon();
					} else
						resId = R.drawable.nas_folder;

				}

				holder.entryType.setImageResource(resId);

				if (isViewType(DLNA.ViewType.ALBUMS)) {
					prepareDescriptionView(entry, holder);
				} else {
					holder.entryDescription.setVisibility(View.GONE);
				}

				// This runs after prepareDescriptionView, which may have set half-alpha text in
				// dirOnly mode, and restores full black for folders.
				if (dirOnly) {
					holder.entryType.setImageAlpha(255);
					holder.entryDescription.setTextColor(Color.argb(255, 0, 0,
							0));
					holder.entryName.setTextColor(Color.argb(255, 0, 0, 0));
				}
			} else {
				Bitmap thumb = null;

				// The bitmap is read from disk only once its download state is DONE. If there is
				// no path, the download is unfinished, or decoding returns null, the row falls
				// back to the type icon.
				if ((entry.getThumbnailPath() != null)
						&& entry.getThumbnailDownloadState().equals(
								ThumbnailDownloadState.DONE)) {
					thumb = BaseImageUtils.getBitmap(entry.getThumbnailPath());
				}

				if ((entry.getThumbnailPath() != null)
						&& entry.getThumbnailDownloadState().equals(
								ThumbnailDownloadState.DONE)
						&& thumb != null) {
					holder.thumbnail.setVisibility(View.VISIBLE);
					holder.entryType.setVisibility(View.GONE);

					holder.thumbnail.setImageBitmap(thumb);
					holder.thumbnail
							.setLayoutParams(new RelativeLayout.LayoutParams(
									LayoutParams.MATCH_PARENT,
									LayoutParams.MATCH_PARENT));
				} else {
					if (!showAlbumHeader()) {
						holder.thumbnail.setVisibility(View.GONE);
						holder.entryType.setVisibility(View.VISIBLE);

						Integer resId = Utils.getNASIcon(entry);

						// Entries with no known NAS icon use the subclass default.
						int resourceId = (resId != null) ? resId
								: getDefaultIcon();
						holder.entryType.setImageResource(resourceId);
					}
				}

				// In dirOnly mode, files are dimmed to alpha 127 of 255 beside full-opacity
				// folders.
				if (dirOnly) {
					holder.entryType.setImageAlpha(127);
					holder.thumbnail.setImageAlpha(127);
				}

				if (entry.isUploading()) {
					holder.entryDescription.setVisibility(View.GONE);
				} else {
					prepareDescriptionView(entry, holder);
				}
			}

			if (holder.progress != null) {
				if (entry.isUploading()) {
					holder.progress.setVisibility(View.VISIBLE);
					// Sizes are cast to int for the bar: the entry size becomes its maximum and
					// the uploaded amount becomes its progress.
					holder.progress.setMax((int) entry.getSize());
					holder.progress.setProgress((int) entry.getUploadedSize());
				} else {
					holder.progress.setVisibility(View.GONE);
				}
			}

			// A new listener is set on every bind, so a recycled checkbox reports the entry it now
			// shows. The isShown check ignores changes while the box is not on screen.
			if (holder.checkBox != null) {
				holder.checkBox.setChecked(selected.contains(entry));
				holder.checkBox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								if (buttonView.isShown())
									onCheckBoxClick(entry, isChecked);
							}
						});
				holder.checkBox.setVisibility(editMode
						&& !entry.isUploading() ? View.VISIBLE : View.GONE);
			}

			// Fonts are applied to the whole row; updateEnabled then runs last, so a subclass can
			// override any setting made above.
			BaseTextUtils.overrideFonts(getContext(), row);
			updateEnabled(holder, entry);
		}

		return row;
	}

	protected void updateEnabled(ViewHolder holder, DirEntry entry) {
	}

	/**
	 * Shows the subclass description when it is not blank and hides the view otherwise. With album
	 * headers, the description sits on the name's line at the right edge and the name fills the
	 * space to its left; otherwise the description sits below the name at wrap size. Passing 0 to
	 * addRule clears a rule left over from the recycled row's previous layout.
	 */
	protected void prepareDescriptionView(DirEntry entry, ViewHolder holder) {
		String entryDesc = getDescription(entry, viewType);
		if (!BaseTextUtils.isBlank(entryDesc)) {
			RelativeLayout.LayoutParams entryNameLayoutParams = (RelativeLayout.LayoutParams) holder.entryName
					.getLayoutParams();
			holder.entryDescription.setVisibility(View.VISIBLE);
			holder.entryDescription.setText(entryDesc);

			if (dirOnly) {
				holder.entryDescription.setTextColor(Color.argb(127, 0, 0, 0));
				holder.entryName.setTextColor(Color.argb(127, 0, 0, 0));
			}

			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.entryDescription
					.getLayoutParams();
			if (showAlbumHeader()) {
				holder.entryDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						13);
				layoutParams.addRule(RelativeLayout.BELOW, 0);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				layoutParams.rightMargin = listMargin;
				entryNameLayoutParams.addRule(RelativeLayout.LEFT_OF,
						holder.entryDescription.getId());
				entryNameLayoutParams.width = LayoutParams.MATCH_PARENT;
				entryNameLayoutParams.height = LayoutParams.MATCH_PARENT;
				layoutParams.height = LayoutParams.MATCH_PARENT;
			} else {
				holder.entryDescription
						.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				layoutParams.addRule(RelativeLayout.BELOW,
						holder.entryName.getId());
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				layoutParams.rightMargin = 0;
				entryNameLayoutParams.addRule(RelativeLayout.LEFT_OF, 0);
				entryNameLayoutParams.width = LayoutParams.WRAP_CONTENT;
				entryNameLayoutParams.height = LayoutParams.WRAP_CONTENT;
				layoutParams.height = LayoutParams.WRAP_CONTENT;
			}

		} else {
			holder.entryDescription.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns a dimension resource id, not pixels: narrow inside a disk device path, normal
	 * elsewhere. getThumbSize turns it into pixels.
	 */
	protected int getThumbsSize() {
		return activity.isDiskDevicePath() ? R.dimen.narrow_thumb_size
				: R.dimen.thumb_size;
	}

	@Override
	public int getThumbSize() {
		return (int) activity.getResources().getDimension(getThumbsSize());
	}

	/**
	 * Inflates the row layout and stores a ViewHolder in its tag, which getView and prepareHeader
	 * read back.
	 */
	protected View prepareView() {
		View itemView;
		LayoutInflater inflater = activity.getLayoutInflater();
		itemView = inflater.inflate(itemLayoutId, null);
		ViewHolder holder = new ViewHolder(itemView);
		itemView.setTag(holder);
		return itemView;
	}

	/**
	 * Drives, disk device paths and lists with sections turned off hide the section line; other
	 * rows get a section label for their position.
	 */
	protected void prepareHeader(int position, View row) {
		DirEntry entry = list.get(position);
		final ViewHolder holder = (ViewHolder) row.getTag();
		if (entry.isDrive() || activity.isDiskDevicePath() || !showSections) {
			holder.sectionLine.setVisibility(View.GONE);
		} else {
			setSectionLabel(position, holder);
		}
	}

	/**
	 * Caches the row's child views so that binding does not search the layout each time. A field
	 * whose id is missing from the layout stays null, which the progress and checkbox checks
	 * allow.
	 */
	protected class ViewHolder extends SectionViewHolder {
		protected RelativeLayout entryImages;
		protected ImageView entryType;
		protected ImageView thumbnail;
		protected TextView entryName;
		protected TextView entryDescription;
		protected CheckBox checkBox;
		protected ProgressBar progress;
		protected View overlay;

		public ViewHolder(View itemView) {
			super(itemView);
			entryImages = (RelativeLayout) itemView
					.findViewById(R.id.entry_images);
			entryType = (ImageView) itemView.findViewById(R.id.entry_type);
			thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
			entryName = (TextView) itemView.findViewById(R.id.entry_name);
			entryDescription = (TextView) itemView
					.findViewById(R.id.entry_description);
			checkBox = (CheckBox) itemView
					.findViewById(R.id.checkBox_file_selected);
			progress = (ProgressBar) itemView.findViewById(R.id.progress);
			overlay = itemView.findViewById(R.id.disabled_overlay);
		}
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	@Override
	public synchronized void setList(List<DirEntry> list,
			DLNA.ViewType viewType) {
		// The selection is copied before super.setList replaces the list; outside edit mode
		// nothing is carried over.
		List<DirEntry> oldSelected = isEditMode() ? new ArrayList<DirEntry>(getSelected()) : null;
		super.setList(list, viewType);
		loadSelectedEntries(list, oldSelected);
	}

	/**
	 * For each old selection, adds the first new entry with the same name; names not found are
	 * dropped. For example, old selections a and b against a new list holding a and c add only the
	 * new a.
	 */
	private synchronized void loadSelectedEntries(List<DirEntry> newList,
			List<DirEntry> oldSelected) {
		if ((oldSelected != null) && (newList.size() > 0)) {
			for (DirEntry oldEntry : oldSelected) {
				for (DirEntry newEntry : newList) {
					if (oldEntry.getName().equals(newEntry.getName())) {
						getSelected().add(newEntry);
						break;
					}
				}
			}
		}
	}

}
