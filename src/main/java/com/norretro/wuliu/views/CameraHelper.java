/*
 * Shows a full-screen popup that lets the user take a photo, pick one from the gallery, optionally
 * record a video or optionally delete the current one, and launches the matching activity for
 * result on the host activity. The popup view is inflated on the first show and reused afterwards.
 * onCamera plays a slide-up animation to show the panel and a slide-down animation to hide it, and
 * the popup is dismissed only when the hide animation ends. After a launch, callers can read type
 * and realPath. isAniming tracks running animations so hideCameCover ignores requests while one
 * plays.
 */
package com.norretro.wuliu.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.beldavik.wuliu.R;
import com.norretro.wuliu.utils.NetUtils;
import com.norretro.wuliu.CameraRecordActivity;

import java.io.File;

public class CameraHelper implements View.OnClickListener {
	/**
	 * SHOW shows the plain panel and SHOW_REPLACE also shows delete with changed labels; onCamera
	 * has no branch for DELETE, so that value hides the panel like any other.
	 */
	public static final int CAMERA_OPTION_SHOW = 1;
	public static final int CAMERA_OPTION_SHOW_REPLACE = 2;
	public static final int CAMERA_OPTION_DELETE = 3;
	private LinearLayout mLinearLayout_CameraOption;
	private Button mButton_Cancel, mButton_SelectCamera, mButton_SelectGallery,
			mButton_Delete;
	private Animation mAnimShow_CameraOption, mAnimHide_CameraOption;

	/**
	 * Either animation sets this true when it starts and false when it ends; hideCameCover reads
	 * it.
	 */
	private boolean isAniming = false;

	private Activity mActivity;
	/**
	 * Passed to startActivityForResult so the host activity's result callback can tell camera,
	 * gallery and video results apart.
	 */
	public static final int REQUEST_CAMERA = 10;
	public static final int REQUEST_GALLERY = 11;
	public static final int REQUEST_VIDEO = 12;

	public int type = 0;// 0为相册,1为相机拍照
	public String realPath;// 拍照时的真实路径
	private PopupWindow pop;
	private View view;
	/**
	 * Holds a needVideo request made before the view exists; findViews applies it when the view is
	 * inflated.
	 */
	private boolean needVideo = false;
	private Button btn_select_video;

	public CameraHelper(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Once the view is inflated this reveals the video button at once; before that it only records
	 * the request.
	 */
	public void needVideo() {
		if (view != null) {
			view.findViewById(R.id.btn_select_video).setVisibility(
					View.VISIBLE);
		} else {
			needVideo = true;
		}
	}

	public void show(boolean b) {
		if (pop == null) {
			view = View.inflate(mActivity, R.layout.camera_option, null);
			pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, true);
			// A non-null background, with outside touch and focus enabled, lets the popup react to
			// touches outside it.
			pop.setBackgroundDrawable(new BitmapDrawable());
			pop.setOutsideTouchable(true);
			pop.setFocusable(true);
			findViews();
			setListeners();
		}
		pop.showAtLocation(mActivity.getWindow().getDecorView(),
				Gravity.TOP | Gravity.LEFT, 0, 0);
		pop.update();
		// Passing true shows replace mode, with the delete button and changed labels.
		onCamera(b ? CAMERA_OPTION_SHOW_REPLACE : CAMERA_OPTION_SHOW);
	}

	private void findViews() {
		mLinearLayout_CameraOption = (LinearLayout) view
				.findViewById(R.id.linear_camera_option);
		mButton_Cancel = (Button) view.findViewById(R.id.btn_cancel);
		mButton_SelectCamera = (Button) view
				.findViewById(R.id.btn_select_camera);
		mButton_SelectGallery = (Button) view
				.findViewById(R.id.btn_select_gallery);
		mButton_Delete = (Button) view.findViewById(R.id.btn_delete);
		// Delete starts hidden; each show then sets its visibility in onCamera.
		mButton_Delete.setVisibility(View.GONE);
		btn_select_video = (Button) view.findViewById(R.id.btn_select_video);
		if (needVideo) {
			view.findViewById(R.id.btn_select_video).setVisibility(
					View.VISIBLE);
		}
	}

	private void setListeners() {
		mButton_Cancel.setOnClickListener(this);
		mButton_Delete.setOnClickListener(this);
		mButton_SelectCamera.setOnClickListener(this);
		mButton_SelectGallery.setOnClickListener(this);
		btn_select_video.setOnClickListener(this);
	}

	/**
	 * 显示或隐藏拍照选项
	 * 
	 * @param operation
	 *            CAMERA_OPTION_SHOW、CAMERA_OPTION_SHOW_REPLACE 为显示，其他值为隐藏
	 */
	private void onCamera(int operation) {
		// Animations and their listeners are created only on the first call and reused after that.
		initAnimation();
		if (operation == CAMERA_OPTION_SHOW) {
			mButton_Delete.setVisibility(View.GONE);
			mButton_SelectCamera.setText("拍照");
			mButton_SelectGallery.setText("用户相册");
			mLinearLayout_CameraOption.startAnimation(mAnimShow_CameraOption);
		} else if (operation == CAMERA_OPTION_SHOW_REPLACE) {
			mButton_Delete.setVisibility(View.VISIBLE);
			mButton_SelectCamera.setText("重新拍照");
			mButton_SelectGallery.setText("重新选择相片");
			mLinearLayout_CameraOption.startAnimation(mAnimShow_CameraOption);
		} else {
			// Only the panel slides away here; the listener on this animation dismisses the popup
			// when it ends.
			mLinearLayout_CameraOption.startAnimation(mAnimHide_CameraOption);
		}
	}

	private void initAnimation() {
		if (mAnimShow_CameraOption == null) {
			mAnimShow_CameraOption = AnimationUtils.loadAnimation(mActivity,
					R.anim.anim_translate_up_from_bottom);
			mAnimShow_CameraOption
					.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							isAniming = true;
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							isAniming = false;
						}
					});
		}
		if (mAnimHide_CameraOption == null) {
			mAnimHide_CameraOption = AnimationUtils.loadAnimation(mActivity,
					R.anim.anim_translate_down_to_bottom);
			mAnimHide_CameraOption
					.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							isAniming = true;
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							isAniming = false;
							// The popup may already be closed, for example by an outside touch, so
							// dismiss only when it is still showing.
							if (pop.isShowing()) {
								pop.dismiss();
							}
						}
					});
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mButton_SelectCamera) {
			// Clicking cancel starts the hide animation, which dismisses the popup before the
			// camera app opens.
			mButton_Cancel.performClick();
			Intent i = new Intent();
			i.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

			// A name built from the current millis plus "temp.jpg" (for example 12345temp.jpg)
			// gives each capture a new file; its path is kept because with EXTRA_OUTPUT set the
			// camera result may carry no image data.
			File file = new File(NetUtils.getAppDir(mActivity), System
					.currentTimeMillis() + "temp.jpg");
			realPath = file.getAbsolutePath();
			i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

			mActivity.startActivityForResult(
					Intent.createChooser(i, "选择拍照程序"), REQUEST_CAMERA);
			// Set after the launch so the result handler can tell a camera photo (1) from a
			// gallery pick (0).
			type = 1;
		} else if (v == mButton_SelectGallery) {
			mButton_Cancel.performClick();

			Intent i = new Intent();
			i.putExtra("return-data", true);
			i.setAction(Intent.ACTION_PICK);
			i.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

			mActivity.startActivityForResult(
					Intent.createChooser(i, "选择相册程序"), REQUEST_GALLERY);
			type = 0;
		} else if (v == mButton_Cancel) {
			// 0 matches neither show code, so this runs the hide animation.
			onCamera(0);
		} else if (v == mButton_Delete) {
			// The listener is optional; after it runs, the panel hides.
			if (ondeleteListener != null) {
				ondeleteListener.onDelete();
			}
			mButton_Cancel.performClick();
		} else if (v == btn_select_video) {
			Intent intent = new Intent(mActivity, CameraRecordActivity.class);
			// Recording runs in this app's CameraRecordActivity, and its result comes back under
			// REQUEST_VIDEO.
			mActivity.startActivityForResult(intent, REQUEST_VIDEO);
			mButton_Cancel.performClick();
		}
	}

	/**
	 * Hides only when no animation is running, so a show or hide in progress is never cut off.
	 */
	public void hideCameCover() {
		if (!isAniming) {
			mButton_Cancel.performClick();
		}
	}

	public boolean isAniming() {
		return isAniming;
	}

	/**
	 * Callback run by the delete button; it may be null.
	 */
	public OnDelete ondeleteListener;

	public static interface OnDelete {
		public void onDelete();
	}
}
