/*
 * A LinearLayout that holds up to nine photos and one video in a grid, either picked and removed
 * by the user (editable mode) or loaded from URLs for display (read-only mode). In editable mode,
 * CameraHelper opens the camera, gallery or recorder, the host forwards the result to
 * handleActivityResult, and the picks are kept in parallel lists of thumbnails and file paths.
 * doUpload starts one UploadIMGTask per photo, plus one for the video. Each task records its
 * result in uploadUrls, videoUrl or failedUrls and calls uploadFinish. Once every item is
 * accounted for, uploadFinish reports to the listener or asks whether to go on, retry or cancel.
 * setReadOnly must come before setImages or setVideoUrl, because both refuse to run in editable
 * mode and setReadOnly rebuilds the grid.
 */
package com.norretro.wuliu.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beldavik.wuliu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.qhm123.android.simpletouchimageview.TouchImageActivity;
import com.norretro.wuliu.Constant;
import com.norretro.wuliu.utils.ImageUtils;
import com.norretro.wuliu.utils.NetUtils;
import com.norretro.wuliu.utils.SPUtils;
import com.norretro.wuliu.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ImageListView extends LinearLayout implements View.OnClickListener,
		CameraHelper.OnDelete, View.OnLongClickListener {

	/**
	 * Receives the uploaded URLs in the order the uploads finished, not photo order; the list is
	 * null when there was nothing to upload.
	 */
	public interface OnUploadFinishListener {
		public void onUploadFinish(boolean success, List<String> ids);
	}

	private static final int MAX_NUMS = 9;
	private ImageView video;

	private FixGridLayout group;
	private CameraHelper camer;
	/**
	 * Parallel to filePaths: index i of both describes the same photo, so every add, set and
	 * remove touches both.
	 */
	private List<Bitmap> maps = new ArrayList<Bitmap>();
	/**
	 * Gallery entries created for camera shots, deleted on detach if the auto_save_image
	 * preference is off.
	 */
	private List<Uri> uris = new ArrayList<Uri>();

	/**
	 * Thumbnail and original URLs for read-only mode; urls falls back to the thumbnail list when
	 * no originals are given.
	 */
	private ArrayList<String> thumUrls;
	private ArrayList<String> urls;

	private ArrayList<String> filePaths;
	/**
	 * -1 means the next picked photo is appended; a valid index means it replaces that photo or is
	 * the one to delete.
	 */
	private int clickIndex = -1;
	private ArrayList<String> uploadUrls;
	private String videoUrl;

	/**
	 * Holds photo indices that failed to upload, and -1 when the video failed.
	 */
	private List<Integer> failedUrls;
	/**
	 * Must be set before doUpload, which otherwise only logs a warning and uploads nothing.
	 */
	public OnUploadFinishListener listener;

	private boolean isReadOnly = false;

	/**
	 * Downloads a remote video to a local path and measures its length off the UI thread; duration
	 * stays 0 if MediaPlayer cannot prepare the file.
	 */
	class GetVideoTask extends AsyncTask<String, Void, String> {
		private long duration;

		@Override
		protected String doInBackground(String... params) {
			String retPath = NetUtils.getVideoFromServer(getContext(),
					params[0]);
			if (!TextUtils.isEmpty(retPath)) {
				MediaPlayer mMediaPlayer = new MediaPlayer();
				try {
					mMediaPlayer.setDataSource(retPath);
					mMediaPlayer.prepare();
					duration = mMediaPlayer.getDuration();
					mMediaPlayer.release();
				} catch (Exception e) {
					e.printStackTrace();
					mMediaPlayer.release();
				}
			}

			return retPath;
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty result means the download failed, so a failure image is shown instead of
			// the video's size and time.
			findViewById(R.id.video_progress).setVisibility(GONE);
			if (TextUtils.isEmpty(result)) {
				video.setImageResource(R.drawable.img_failed);
			} else {
				videoPath = result;
				findViewById(R.id.video_flag).setVisibility(VISIBLE);
				findViewById(R.id.video_des_layout).setVisibility(VISIBLE);
				videoRecordFinish(duration, new File(result).length(), result);
			}

		}
	}

	/**
	 * Uploads one item given by position, -1 for the video; a String result is the uploaded URL,
	 * and an Integer is the position that failed.
	 */
	class UploadIMGTask extends AsyncTask<Integer, Void, Object> {

		private Integer position;
		private boolean isVideo;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Integer... params) {
			// position -1 stands for the video
			position = params[0];
			Object ret;

			// Position -1 uploads the video with type "2"; any other position is an index into
			// filePaths, whose picture is compressed by getimage and its bytes uploaded.
			if (position == -1) {
				// Returns the Integer -1, so onPostExecute counts the video as failed.
				if (TextUtils.isEmpty(videoPath))
					return -1;
				ret = NetUtils.uploadFile(Constant.UploadPictureV2, videoPath,
						"2");
				isVideo = true;
			} else {
				String path = filePaths.get(position);
				byte[] bytes = NetUtils.getimage(path, getContext());
				ret = NetUtils.uploadFile(Constant.UploadPicture, bytes,
						null);
			}
			// A null upload result becomes the position, which marks this item as failed.
			if (ret == null)
				ret = position;
			return ret;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (result instanceof String) {
				if (isVideo)
					videoUrl = (String) result;
				else
					uploadUrls.add((String) result);
				// position is an Integer, so this removes that value from the list, not the
				// element at that index; a retried item that now succeeds leaves failedUrls here.
				failedUrls.remove(position);
			} else {
				// Adds the position only if absent, so a repeated failure is counted once.
				Integer po = (Integer) result;
				if (!failedUrls.contains(po))
					failedUrls.add(po);
			}
			uploadFinish();
		}
	}

	private DisplayImageOptions options;

	private ImageLoader mImageCacheManager;
	private View videoLayout;

	private TextView video_size;

	private TextView video_time;

	private String videoPath;

	public ImageListView(Context context) {
		super(context);
		init();
	}

	public ImageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ImageListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public boolean isReadOnly() {
		return isReadOnly;
	}

	/**
	 * Opens the full-screen viewer on the whole list, starting at the first entry equal to path,
	 * so duplicate paths open at the first copy.
	 */
	private void showPreview(String path) {
		if (TextUtils.isEmpty(path))
			return;
		Intent intent = new Intent(getContext(), TouchImageActivity.class);
		if (!isReadOnly) {
			intent.putStringArrayListExtra("local", filePaths);
			intent.putExtra("index", filePaths.indexOf(path));
		} else {
			intent.putStringArrayListExtra("url", urls);
			intent.putExtra("index", urls.indexOf(path));
		}
		intent.putStringArrayListExtra("thumUrils", thumUrls);
		getContext().startActivity(intent);
	}

	public void setVideoUrl(String url) {
		// Only read-only mode shows a remote video; the delete button is hidden and a progress
		// indicator stays until GetVideoTask finishes.
		if (!isReadOnly || TextUtils.isEmpty(url)) {
			Log.e("imageList", "can not set images when writeable");
			return;
		}
		findViewById(R.id.delete_video).setVisibility(GONE);
		findViewById(R.id.video_layout).setVisibility(VISIBLE);
		findViewById(R.id.video_flag).setVisibility(GONE);
		findViewById(R.id.video_des_layout).setVisibility(GONE);
		findViewById(R.id.video_progress).setVisibility(VISIBLE);

		GetVideoTask task = new GetVideoTask();
		task.execute(url);
	}

	public void setImages(ArrayList<String> thumbs, ArrayList<String> origins) {
		if (thumbs == null || thumbs.size() == 0) {
			return;
		}
		if (!isReadOnly) {
			Log.e("imageList", "can not set images when writeable");
			return;
		}
		// origins is read by the same index as thumbs, so it needs at least as many entries.
		this.urls = origins;
		if (urls == null)
			urls = thumbs;
		this.thumUrls = thumbs;
		final LayoutParams lp = getImageLayout();
		group.removeAllViews();
		// A ProgressBar holds each slot, so the grid keeps its order while loads finish in any
		// order.
		for (int i = 0; i < thumUrls.size(); i++) {
			final String url = thumUrls.get(i);
			final String originUrl = urls.get(i);
			final ProgressBar bar = new ProgressBar(getContext());
			group.addView(bar, lp);
			mImageCacheManager.loadImage(url, options,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String arg0, View arg1) {
						}

						@Override
						public void onLoadingFailed(String arg0, View arg1,
								FailReason arg2) {
							// replace the progress bar with a failure image
							for (int i = 0; i < group.getChildCount(); i++) {
								if (group.getChildAt(i) == bar) {

									group.removeViewAt(i);
									ImageView imgView = new ImageView(
											getContext());
									imgView.setImageResource(R.drawable.img_failed);
									int padding = Utils.dip2px(getContext(),
											10);
									imgView.setPadding(padding, padding,
											padding, padding);
									imgView.setScaleType(ImageView.ScaleType.FIT_XY);
									group.addView(imgView, i, lp);

									break;
								}
							}

						}

						@Override
						public void onLoadingComplete(String arg0, View arg1,
								Bitmap loadedImage) {
							// replace the progress bar with the loaded image
							for (int i = 0; i < group.getChildCount(); i++) {
								if (group.getChildAt(i) == bar) {
									group.removeViewAt(i);
									ImageView imgView = new ImageView(
											getContext());
									// The tag carries the original URL, which onClick passes to
									// showPreview to find its index in urls.
									imgView.setTag(originUrl);
									imgView.setImageBitmap(loadedImage);
									imgView.setScaleType(ImageView.ScaleType.FIT_XY);
									int padding = Utils.dip2px(getContext(),
											10);
									imgView.setPadding(padding, padding,
											padding, padding);
									// i here is the child index of the inner loop; adding 1 keeps
									// ids from being -1, the id onClick reserves for the add
									// button.
									imgView.setId(i + 1);
									imgView.setOnClickListener(ImageListView.this);
									group.addView(imgView, i, lp);
									break;
								}
							}
						}

						@Override
						public void onLoadingCancelled(String arg0, View arg1) {
						}
					});
		}
	}

	/**
	 * Returns true when the request code belongs to CameraHelper, even if the user cancelled, and
	 * false for other codes or when the picked photo could not be read.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		if ((requestCode == CameraHelper.REQUEST_CAMERA || requestCode == CameraHelper.REQUEST_GALLERY || requestCode == CameraHelper.REQUEST_VIDEO)) {
			if (resultCode != Activity.RESULT_OK)
				return true;
			Uri u = null;
			// The recorder returns a file path extra; the video is shown with its measured
			// duration and size, and this branch returns true even if measuring fails.
			if (requestCode == CameraHelper.REQUEST_VIDEO) {
				if (data != null) {
					String path = data.getStringExtra("path");
					if (!TextUtils.isEmpty(path)) {
						MediaPlayer mMediaPlayer = new MediaPlayer();
						try {
							mMediaPlayer.setDataSource(path);
							mMediaPlayer.prepare();
							int duration = mMediaPlayer.getDuration();
							mMediaPlayer.release();
							videoRecordFinish(duration, new File(path).length(),
									path);
							selectIMGrefresh();
						} catch (Exception e) {
							e.printStackTrace();
							mMediaPlayer.release();
						}

					}
				}
				return true;
			}
			if (requestCode == CameraHelper.REQUEST_CAMERA) {
				try {
					// insertImage gives null when the gallery cannot store the shot
					String inserted = MediaStore.Images.Media.insertImage(
							getContext().getContentResolver(),
							camer.realPath, null, null);
					if (inserted != null)
						u = Uri.parse(inserted);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			// Gallery picks, and camera shots that could not be stored in the gallery, take their
			// Uri from the returned intent.
			if (u == null)
				u = ImageUtils.getUri(getContext(), data);
			if (u == null)
				return true;
			Cursor cursor = null;
			try {
				cursor = getContext().getContentResolver().query(u, null,
						null, null, null);
				// The DATA column gives the file path to upload, and _ID finds the small thumbnail
				// shown in the grid.
				if (cursor != null) {
					cursor.moveToFirst();
					String path = cursor.getString(cursor
							.getColumnIndex(MediaStore.Images.Media.DATA));
					long id = cursor.getLong(cursor
							.getColumnIndex("_ID"));
					if (requestCode != CameraHelper.REQUEST_VIDEO) {
						Bitmap newMap = MediaStore.Images.Thumbnails.getThumbnail(
								getContext().getContentResolver(), id,
								MediaStore.Images.Thumbnails.MICRO_KIND, null);
						if (newMap == null) {
							cursor.close();
						} else {
							// clickIndex -1 (set by the add button) appends; an index set by a
							// long press replaces that photo in both lists.
							if (clickIndex == -1) {
								filePaths.add(path);
								maps.add(newMap);
							} else {
								filePaths.set(clickIndex, path);

								maps.set(clickIndex,
										newMap);
							}
							selectIMGrefresh();
							// Only camera shots were inserted into the gallery by this view, so
							// only they are remembered for deletion.
							if (requestCode == CameraHelper.REQUEST_CAMERA)
								uris.add(u);
							return true;
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				toast("照片读取失败");
			} finally {
				if (cursor != null)
					cursor.close();
			}
			// Reached when the cursor or thumbnail is null or reading failed.
			return false;
		} else
			return false;
	}

	/**
	 * Shows the video's thumbnail, its length as m:ss and its size in decimal megabytes, and keeps
	 * path as the video to upload.
	 */
	private void videoRecordFinish(long duration, long size, String path) {
		videoLayout.setVisibility(VISIBLE);
		Bitmap bitmap = ImageUtils.getVideoThumbnail(path, 150, 150,
				MediaStore.Images.Thumbnails.MICRO_KIND);
		video.setImageBitmap(bitmap);
		// Whole seconds are zero-padded to two digits: 7500 ms gives 7 and "0:07", 45000 ms gives
		// "0:45".
		int time = (int) (duration / 1000);
		if (time > 9) {
			video_time.setText("0:");
		} else {
			video_time.setText("0:0");
		}
		video_time.append(time + "");
		DecimalFormat df = new DecimalFormat("#.#");
		// Bytes are divided by 1,000,000 with one decimal: 2,345,678 bytes shows "2.3M".
		video_size.setText(df.format(size / 1000000.0) + "M");
		videoPath = path;
	}

	private void toast(String msg) {
		Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
	}

	private void doUpload(boolean onlyFailed) {
		if (listener == null) {
			Log.w("image", "no listener");
			return;
		}
		// Nothing picked completes at once with success and a null list.
		if (maps.size() == 0 && TextUtils.isEmpty(videoPath)) {
			listener.onUploadFinish(true, null);
			return;
		}
		// Tasks are started before failedUrls is cleared; their results arrive on the UI thread
		// only after this method returns, so they refill the list from empty.
		if (onlyFailed) {
			for (int i = 0; i < failedUrls.size(); i++) {
				UploadIMGTask ut = new UploadIMGTask();
				ut.execute(failedUrls.get(i));
			}
			failedUrls.clear();
		} else {
			// a full upload starts afresh: results of an earlier one would be counted or sent twice
			uploadUrls.clear();
			failedUrls.clear();
			videoUrl = null;
			for (int i = 0; i < maps.size(); i++) {
				UploadIMGTask ut = new UploadIMGTask();
				ut.execute(i);
			}
			if (!TextUtils.isEmpty(videoPath)) {
				UploadIMGTask ut = new UploadIMGTask();
				ut.execute(-1);
			}
		}

	}

	public void doUpload() {
		doUpload(false);
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	private void uploadFinish() {
		// A view that is not shown reports nothing, and the listener is never called for that
		// round.
		if (!isShown())
			return;
		// The video's -1 entry in failedUrls is not a photo: it counts as the video finished.
		int videoFailed = failedUrls.contains(-1) ? 1 : 0;
		// Waits until every photo has either succeeded or failed: with 3 photos and a video where
		// photo 2 and the video failed, 2 + 2 - 1 = 3 lets it continue.
		if (uploadUrls.size() + failedUrls.size() - videoFailed != maps.size())
			return;
		// A video that neither succeeded nor failed is still uploading.
		if (videoPath != null && TextUtils.isEmpty(videoUrl) && videoFailed == 0)
			return;
		if (failedUrls.size() != 0) {
			String temp = "";
			for (Integer po : failedUrls) {
				if (po == -1) {
					temp += "视频,";
				} else
					temp += "第" + (po + 1) + "张,";
			}
			// Drops the trailing comma: failures [1, -1] give "第2张,视频" before the question is
			// appended.
			temp = temp.substring(0, temp.length() - 1);
			temp += "上传失败，是否继续？";
			AlertDialog.Builder build = new AlertDialog.Builder(getContext())
					.setTitle(R.string.app_name).setMessage(temp)
					.setPositiveButton("下单", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The first button reports success with the URLs that did upload, the
							// second retries only the failed items, and the third reports failure.
							listener.onUploadFinish(true, uploadUrls);
						}
					}).setNeutralButton("续传", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							doUpload(true);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							listener.onUploadFinish(false, uploadUrls);
						}
					});
			build.show();
		} else {
			if (listener != null)
				listener.onUploadFinish(true, uploadUrls);
		}
	}

	private void init() {
		// The layout editor gets an empty view, because the layout inflation and Activity cast
		// below run only on a device.
		if (isInEditMode())
			return;
		View.inflate(getContext(), R.layout.image_list, this);
		group = (FixGridLayout) findViewById(R.id.grid_view);
		// Runs before filePaths exists; this works only because maps is still empty, so the loop
		// reads no path.
		selectIMGrefresh();
		// The view's context must be an Activity, or this cast throws.
		camer = new CameraHelper((Activity) getContext());
		camer.ondeleteListener = this;
		camer.needVideo();

		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).build();
		mImageCacheManager = ImageLoader.getInstance();
		videoLayout = findViewById(R.id.video_layout);
		findViewById(R.id.delete_video).setOnClickListener(this);
		video = (ImageView) findViewById(R.id.video);
		video.setOnClickListener(this);
		video_size = (TextView) findViewById(R.id.video_size);
		video_time = (TextView) findViewById(R.id.video_time);
		uploadUrls = new ArrayList<String>();
		failedUrls = new ArrayList<Integer>();

		filePaths = new ArrayList<String>();
	}

	private LayoutParams getImageLayout() {
		int size = ImageUtils.dip2px(getContext(), 100);
		return new LayoutParams(size, size);
	}

	/**
	 * Rebuilds the grid from maps alone, so in read-only mode it also removes thumbnails placed by
	 * setImages.
	 */
	private void selectIMGrefresh() {
		group.removeAllViews();
		LayoutParams lp = getImageLayout();
		for (int i = 0; i < maps.size(); i++) {
			View view = View.inflate(getContext(), R.layout.image_list_item,
					null);
			ImageView imgView = (ImageView) view.findViewById(R.id.image);
			Bitmap map = maps.get(i);
			imgView.setImageBitmap(map);
			String path = filePaths.get(i);
			imgView.setTag(path);
			group.addView(view, lp);
			// The view id is the photo's list index; onLongClick uses it as clickIndex.
			imgView.setId(i);
			imgView.setOnLongClickListener(this);
			imgView.setOnClickListener(this);
			view.findViewById(R.id.delete_image).setOnClickListener(this);
			// The delete button's tag holds the index that onDelete removes.
			view.findViewById(R.id.delete_image).setTag(i);
		}

		if (!isReadOnly) {
			// "add" button, recognised by id -1
			ImageView imgView = new ImageView(getContext());
			imgView.setImageResource(R.drawable.more_bg);
			imgView.setOnClickListener(this);
			imgView.setId(-1);
			int padding = Utils.dip2px(getContext(), 10);
			imgView.setPadding(padding, padding, padding, padding);
			group.addView(imgView, lp);
		}

	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		selectIMGrefresh();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == -1) {
			// Blocks the add button once MAX_NUMS photos are picked.
			if (maps.size() == MAX_NUMS) {
				toast("最多上传" + MAX_NUMS + "张照片");
				return;
			}
			// -1 makes handleActivityResult append the next photo rather than replace one.
			clickIndex = -1;
			camer.show(false);
		} else if (id == R.id.delete_image) {
			clickIndex = (Integer) v.getTag();
			onDelete();
		} else if (id == R.id.delete_video) {
			// Clearing videoPath keeps the video out of the next upload.
			videoPath = null;
			videoLayout.setVisibility(GONE);
		} else if (id == R.id.video) {
			if (!TextUtils.isEmpty(videoPath)) {
				Uri uri = Uri.fromFile(new File(videoPath));
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, "video/mp4");
				getContext().startActivity(intent);
			}

		} else
			showPreview((String) v.getTag());

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The preference defaults to true; only when it is false are this view's camera shots
		// removed from the gallery.
		if (!SPUtils.getBoolean(getContext(), "auto_save_image", true)) {
			for (Uri u : uris) {
				getContext().getContentResolver().delete(u, null, null);
			}
		}
	}

	/**
	 * Called by CameraHelper and by a photo's delete button; an out-of-range clickIndex does
	 * nothing.
	 */
	@Override
	public void onDelete() {
		if (clickIndex < 0 || clickIndex >= maps.size())
			return;
		// The removed thumbnail is recycled, since it is no longer shown once the grid is rebuilt.
		Bitmap mapDeleted = maps.remove(clickIndex);
		if (mapDeleted != null)
			mapDeleted.recycle();
		filePaths.remove(clickIndex);
		selectIMGrefresh();
	}

	@Override
	public boolean onLongClick(View v) {
		boolean ret = false;
		if (!isReadOnly) {
			int id = v.getId();
			switch (id) {
			case -1:
				clickIndex = -1;
				camer.show(false);
				ret = true;
				break;

			default:
				// A long press on a photo sets its index so the next pick replaces it.
				clickIndex = id;
				camer.show(true);
				break;
			}
		}
		// Returning false for a photo also lets its click fire when the press ends.
		return ret;
	}

	/**
	 * Rebuilds the grid at once, which adds or removes the add button.
	 */
	public void setReadOnly(boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
		selectIMGrefresh();
	}
}
