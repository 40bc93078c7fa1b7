/*
 * Runs the capture preview screen. It starts and binds EasyCapService in the foreground and gives
 * the service the preview surface of one of two views: a zoomable single view or, in cardboard
 * mode, a dual view. It then reacts to integer status codes that the service broadcasts locally,
 * which enable or disable controls, resize the preview and show prompts. Preferences read in
 * onCreate, and read again when the settings screen returns with request code 0, choose the
 * orientation, the preview view and the aspect ratio. The bound service reference exists only
 * between onServiceConnected and onStop, so every handler checks it for null before use.
 */
package com.gallalio.android.easycaprecorder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Rational;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.snackbar.Snackbar;
import com.gallalio.android.EasyCap.EasyCap;
import com.gallalio.android.FloatWindow.FloatingLayout;
import com.gallalio.android.UI.ZoomableTextureView;
import com.gallalio.android.VolumeView.VolumeView;
import com.gallalio.android.usb.CameraDialog;
import com.gallalio.android.usb.USBMonitor;

import storage.StorageAccess;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is the listener for the five image-adjustment seek bars. It is also the
 * CameraDialog parent, so the device chooser can reach the service's USB monitor through
 * getUSBMonitor.
 */
@SuppressLint({"ApplySharedPref", "SetTextI18n"})
public final class MainActivity extends BaseAppActivity implements SeekBar.OnSeekBarChangeListener, CameraDialog.CameraDialogParent {
	// True while the system bars are shown.
	private boolean systemBarsVisible;
	// Set in onServiceConnected and cleared in onStop and onServiceDisconnected, so it is null
	// whenever the activity is not bound; every caller below guards against that.
	private EasyCapService service;
	// The record button is disabled when clicked and enabled again only by status broadcasts 0 or
	// 1, so a second tap can't toggle recording before the service answers.
	private FloatingActionButton recordButton;
	// Read from the "enable_cardboard_view" preference. It makes updatePreviewView build a
	// DualTextureView instead of a ZoomableTextureView, and it also forces sensor landscape
	// orientation.
	private boolean cardboardViewEnabled = false;
	// Read from SettingsActivity.aspectRatios by the saved index. A value above 0 is a fixed
	// ratio; otherwise the frame's own width/height is used. A value of -1 also turns on the
	// second argument of setAspectRatio.
	private double aspectRatio = 0;
	// Set to true only by the exit dialog's background button. onDestroy then skips stopService
	// and leaves the service running after the activity closes.
	private boolean keepServiceRunning = false;
	// Read only in onStop: when true, it is cleared and the floating layout is shown once with the
	// application context.
	private boolean floatWindowActive = false;
	private VolumeView volumeView;
	// Its text is rewritten by updateUvcPrompt from the USB monitor's device list, and its size
	// changes with picture-in-picture mode.
	private TextView uvcPromptText;
	// Holds the last input, info or chooser dialog weakly, so status 17 can dismiss it without the
	// field keeping a closed dialog alive.
	private WeakReference dialogRef;
	// Registered in onStart for the action equal to the package name and unregistered in onStop,
	// so status updates arrive only while the activity is visible.
	private StatusReceiver statusReceiver;
	// Static, so it lasts across activity recreation within the process: the upgrade snackbar is
	// scheduled at most once per process.
	private static boolean promoShown = false;
    // Static flag that limits the capture-device toast shown on status 15 to once per process.
    private static boolean easyCapPrompt = false;

    private FloatingActionMenu mFabMenu;
    private ZoomableTextureView zoomableTextureView;
    // After updatePreviewView, at most one of the two preview fields is non-null, depending on
    // cardboardViewEnabled; code below tests each field for null to find which is active.
    private DualTextureView dualTextureView;

	// Records whether a foreground start was issued. onStart clears it when the service is no
	// longer in the running list, and onResume then starts and binds again.
	private boolean serviceStarted = false;

	// Registered in onCreate and unregistered in onDestroy, so the service can close the activity
	// through a local broadcast even while it is stopped.
	private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if("com.gallalio.android.easycaprecorder_com.gallalio.android.easycaprecorder_EasyCapService_brd_finish".equals(intent.getAction())) {
				finish();
			}
		}
	};

	// Binding is requested with BIND_IMPORTANT only, so onServiceConnected fires only when the
	// service has already been started by one of the startForegroundService calls.
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			final EasyCapService.LocalBinder localBinder
					= (EasyCapService.LocalBinder) binder;
			service = localBinder.getService();
			// The activity's hashCode serves as the preview owner's identity; the same value goes
			// to onPreviewReleased on disconnect and in onStop, so the service can pair the two
			// calls.
			service.onStateChanged(MainActivity.this.hashCode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The system calls this when the service process goes away, not on unbindService, so
			// onStop does its own release.
			if(service != null) service.onPreviewReleased(MainActivity.this.hashCode());
			service = null;
		}
	};

	// Kept so that status 15 and 16 can dismiss a "more" menu that is still open when the device
	// state changes.
	private MenuPopupHelper mMoreMenuPopup;
	// Handles the "more" popup. It returns false after most actions, and returns true early for
	// the picture-in-picture prompt, while recording, or when no input settings are available.
	private final PopupMenu.OnMenuItemClickListener mMoreOnMenuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					switch (item.getItemId()) {
						case R.id.item_usb_device: {
							showDeviceChooser();
							break;
						}
						case R.id.item_exit: {
							// Same three-way exit dialog as onBackPressed: yes lets onDestroy stop
							// the service, background keeps it running, and no does nothing.
							new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(R.string.app_name)
                                    .setMessage(R.string.exit_prompt)
									.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											keepServiceRunning = false;
											finish();
										}
									}).setNegativeButton(android.R.string.no, null)
									.setNeutralButton(R.string.background, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											keepServiceRunning = true;
											finish();
										}
									}).show();
							break;
						}
						case R.id.item_enter_pip: {
							mFabMenu.close(true);
                            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            // On API 26 and later with "use_build_in_pip" set, and on any other
                            // API 23+ device, the same upgrade prompt is shown. Below API 23 only
                            // a toast appears and the switch falls through to return false.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && prefs.getBoolean("use_build_in_pip", false)) {
                                new AlertDialog.Builder(MainActivity.this)
                                        .setTitle(R.string.picture_in_picture)
                                        .setCancelable(false)
                                        .setMessage(R.string.get_pro_prompt2)
                                        .setPositiveButton(R.string.get_pro, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                openProInStore(MainActivity.this);
                                            }
                                        }).setNegativeButton(android.R.string.cancel, null).create().show();
                                return true;
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								new AlertDialog.Builder(MainActivity.this)
										.setTitle(R.string.picture_in_picture)
										.setCancelable(false)
                                        .setMessage(R.string.get_pro_prompt2)
                                        .setPositiveButton(R.string.get_pro, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialogInterface, int i) {
                                                openProInStore(MainActivity.this);
											}
										}).setNegativeButton(android.R.string.cancel, null).create().show();
								return true;
							} else {
								Toast.makeText(MainActivity.this, R.string.android_m_required, Toast.LENGTH_LONG).show();
							}
							break;
						}
						case R.id.item_input: {
							mFabMenu.close(true);
							if(service != null) {
								// The input standard can't be changed during a recording, so the
								// item does nothing until recording stops.
								if(service.isRecording()) {
									return true;
								}
								// Clicking the close button hides the adjustment panel and shows
								// the ad container again before the dialog opens.
								findViewById(R.id.buttonClose).performClick();
								// Snapshot taken before editing: key 0 is compared with the
								// standard, key 1 restores the input index and key 2 the
								// deinterlace type. Missing keys default to 0, 0 and 1.
								final SparseIntArray previous = service.getEasyCapSettings();
								if(previous == null) return true;
								final EasyCapSettingsView settingsView = new EasyCapSettingsView(MainActivity.this);
								settingsView.setService(service);
								final Dialog dialog = new AlertDialog.Builder(MainActivity.this)
										.setTitle(R.string.standard_input).setView(settingsView)
										.setCancelable(false)
										.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialogInterface, int i) {
												if (service != null) {
													service.saveEasyCapSettings(settingsView.getStandard(), settingsView.getInput(), settingsView.getDeinterlace());
													// All three values are saved, but the preview
													// restarts only when the standard differs. For
													// example, a saved standard of 0 and a chosen
													// standard of 1 triggers restartPreview; changing
													// only the input does not.
													if (previous.get(0, 0) != settingsView.getStandard()) service.restartPreview();
												}
											}
										}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialogInterface, int i) {
												// Cancel writes the earlier input index and
												// deinterlace type back to the open device; the
												// standard is not touched here.
												if(service != null && service.getEasyCap() != null) {
													EasyCap easyCap = service.getEasyCap();
													easyCap.setInputIndex(previous.get(1, 0));
													easyCap.setDeinterlaceType(previous.get(2, 1));
												}
											}
										}).create();
								dialog.show();
								// Stored weakly so that status 17 can dismiss this dialog if it is
								// still showing.
								dialogRef = new WeakReference(dialog);
							}
							break;
						}
						case R.id.item_adjust: {
							mFabMenu.close(true);
							// The bars are synced first so the panel opens with the device's
							// current values. Panel and ad container are then toggled opposite to
							// each other: a visible panel becomes GONE while the ads become
							// VISIBLE.
							syncAdjustSeekBars();
							int visi = findViewById(R.id.cameraControl).getVisibility();
							findViewById(R.id.cameraControl).setVisibility(visi == View.VISIBLE ?  View.GONE : View.VISIBLE);
							findViewById(R.id.adcontainer).setVisibility(visi == View.VISIBLE ? View.VISIBLE : View.GONE);
							break;
						}

                        case R.id.item_settings: {
                            mFabMenu.close(true);
                            // The settings screen is opened only after the service is stopped.
                            // When a device is open, the user must confirm first because stopping
                            // ends the capture. Clearing serviceStarted makes onResume start and
                            // bind again after onActivityResult has applied the new preferences.
                            if (service != null && service.getEasyCap() != null) {
                                new AlertDialog.Builder(MainActivity.this)
                                        .setTitle(R.string.app_name)
                                        .setMessage(R.string.restart_service_prompt)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                stopService(new Intent(MainActivity.this, EasyCapService.class));
                                                serviceStarted = false;
                                                startActivityForResult(new Intent(MainActivity.this, SettingsActivity.class), 0);
                                            }
                                        }).setNegativeButton(android.R.string.no, null).show();
                            } else {
                                stopService(new Intent(MainActivity.this, EasyCapService.class));
                                serviceStarted = false;
                                startActivityForResult(new Intent(MainActivity.this, SettingsActivity.class), 0);
                            }
                            break;
                        }

						case R.id.item_device_infos: {
							mFabMenu.close(true);
							if(service != null) {
								// Info is shown only when both the USB control block and the open
								// device exist; otherwise the item does nothing.
								final USBMonitor.UsbControlBlock usbControlBlock = service.getUsbControlBlock();
								EasyCap easyCap = service.getEasyCap();
								if(usbControlBlock != null && easyCap != null) {
									final View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog_info, null);
									TextView product, usbId, serial, usbVersion, speed, manufacturer;
									product = view.findViewById(R.id.textViewProduct);
									manufacturer = view.findViewById(R.id.textViewManufacturer);
									usbVersion = view.findViewById(R.id.textViewUsbVer);
									speed = view.findViewById(R.id.textViewUsbSpeed);
									usbId = view.findViewById(R.id.textViewUsbId);
									serial = view.findViewById(R.id.textViewSerial);
									product.setText(usbControlBlock.getProductName());
									manufacturer.setText(usbControlBlock.getManufacture());
									usbVersion.setText(usbControlBlock.getUsbVersion());
									speed.setText(easyCap.getConnectionSpeedText());
									// %04X writes each ID as four uppercase hex digits with
									// leading zeros; vendor 0x12AB and product 0x34 give
									// "VID_12AB&PID_0034".
									usbId.setText(String.format("VID_%04X&PID_%04X",
										usbControlBlock.getVendorId(),
										usbControlBlock.getProductId()));
									serial.setText(usbControlBlock.getSerial());
									final Dialog dialog = new AlertDialog.Builder(MainActivity.this)
											.setTitle(R.string.device_infos).setView(view)
											.setPositiveButton(android.R.string.ok, null).create();
									dialog.show();
									dialogRef = new WeakReference(dialog);
								}
							}
							break;
						}
					}
					return false;
				}
			};

	// Opens the store listing of the pro package. It tries the market: scheme first, with NEW_TASK
	// so a non-activity context works, and falls back to the web listing on any exception. A
	// second failure is ignored.
	public static void openProInStore(Context context) {
        final String packageName = "com.gallalio.android.easycaprecorderpro";
        try {
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (Exception e1) {
            }
        }
    }

	// Hides the floating menu button and the system bars and clears systemBarsVisible, so the next
	// toggleFullscreen goes back. The pinch hint appears only when a device is open.
	private void enterFullscreen() {
        mFabMenu.hideMenuButton(true);
		systemBarsVisible = false;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).hide(WindowInsetsCompat.Type.systemBars());
		if(service != null && service.getEasyCap() != null) Toast.makeText(this, R.string.pinch_to_zoom, Toast.LENGTH_SHORT).show();
	}

	// All five bars report to this activity; onProgressChanged tells them apart by view id.
	private void bindSeekBarListeners() {
		final SeekBar brightness = findViewById(R.id.seekBarBrightness);
		final SeekBar contrast = findViewById(R.id.seekBarContrast);
		final SeekBar hue = findViewById(R.id.seekBarHue);
		final SeekBar saturation = findViewById(R.id.seekBarSaturation);
		final SeekBar sharpness = findViewById(R.id.seekBarSharpness);
		brightness.setOnSeekBarChangeListener(this);
		contrast.setOnSeekBarChangeListener(this);
		hue.setOnSeekBarChangeListener(this);
		saturation.setOnSeekBarChangeListener(this);
		sharpness.setOnSeekBarChangeListener(this);
	}

	// Attached only to the zoomable view. It gives that view's surface to the service when the
	// texture appears and withdraws it when the texture is destroyed.
	private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			// Skipped in cardboard mode, without a bound service or open device, or when the view
			// already holds a surface, for example one handed over by status 15.
			if(!cardboardViewEnabled && service != null && service.getEasyCap() != null && !zoomableTextureView.hasSurface()) {
				service.setPreviewSurface(zoomableTextureView.getSurface());
				if (aspectRatio > 0) {
					zoomableTextureView.setAspectRatio(aspectRatio, false);
				} else {
					// With aspectRatio 0 and a 720x576 frame this gives 1.25. The float cast is
					// needed because integer division would give 1. With -1, the frame ratio is
					// used and the second argument becomes true.
					zoomableTextureView.setAspectRatio((float) service.getFrameWidth() / service.getFrameHeight(), aspectRatio == -1);
				}
			}
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			// Returning true lets the framework release the SurfaceTexture. The service's
			// reference is cleared first so it stops drawing into it.
			zoomableTextureView.releaseSurface();
			if(service != null) {
				service.setPreviewSurface(null);
			}
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {

		}
	};

	// Keeps the current preview view when it already matches the mode. Otherwise it releases both
	// views and adds a fresh full-size view of the right kind to the container.
	private void updatePreviewView() {
        FrameLayout previewViewContainer = findViewById(R.id.previewViewContainer);
        // Only child 0 is checked, because this method is the only place shown that adds a view to
        // the container.
        View preview = previewViewContainer.getChildCount() > 0 ? previewViewContainer.getChildAt(0) : null;
        boolean keepPreview = false;
        if(preview != null) {
            if(this.cardboardViewEnabled && preview == dualTextureView) {
                keepPreview = true;
            } else if (!this.cardboardViewEnabled && preview == zoomableTextureView) {
                keepPreview = true;
            }
            if(!keepPreview) previewViewContainer.removeAllViews();
        }
        if(!keepPreview) {
            // The listener is detached before release because it reads the zoomableTextureView
            // field; a late destroy callback from the old view could otherwise act on the new one.
            if (zoomableTextureView != null) {
                zoomableTextureView.setSurfaceTextureListener(null);
                zoomableTextureView.releaseSurface();
                zoomableTextureView = null;
            }
            if(dualTextureView != null) {
                dualTextureView.release();
                dualTextureView = null;
            }
            FrameLayout.LayoutParams vparams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            if (this.cardboardViewEnabled) {
                dualTextureView = new DualTextureView(this);
                dualTextureView.setLayoutParams(vparams);
                previewViewContainer.addView(dualTextureView);
            } else {
                zoomableTextureView = new ZoomableTextureView(this);
                zoomableTextureView.setLayoutParams(vparams);
                zoomableTextureView.setSurfaceTextureListener(surfaceTextureListener);
                previewViewContainer.addView(zoomableTextureView);
            }
        }
    }

    // Looks for the class name in ActivityManager's running-service list and returns false when
    // the manager is unavailable. On recent Android versions this list holds only the caller's own
    // services, which is all this check needs.
    public static boolean isServiceRunning(Context context, String serviceName) {
		final ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		if(manager != null) {
			for (final ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE))
			{
				if (serviceName.equals(info.service.getClassName())) return true;
			}
		}
		return false;
	}

	// Shows the menu button and system bars again and sets systemBarsVisible, undoing
	// enterFullscreen.
	private void exitFullscreen() {
        mFabMenu.showMenuButton(true);
        systemBarsVisible = true;
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).show(WindowInsetsCompat.Type.systemBars());
	}

	// While a bar is dragged, every other table row becomes INVISIBLE, so the layout doesn't jump.
	// The dragged row gets the dark background and the panel loses its own, so the preview shows
	// through; passing true restores everything.
	private void setCameraControlsVisible(View view, boolean visi) {
		final TableLayout tableLayout = findViewById(R.id.cameraControlTable);
		for(int i = 0, cnt = tableLayout.getChildCount(); i < cnt; i++) {
			View v = tableLayout.getChildAt(i);
			if(!v.equals(view)) v.setVisibility(visi ? View.VISIBLE : View.INVISIBLE);
		}
		view.setBackgroundColor(visi ? Color.TRANSPARENT : getResources().getColor(R.color.black_deep_overlay));
		findViewById(R.id.cameraControl).setBackgroundColor(visi ? getResources().getColor(R.color.black_deep_overlay) : Color.TRANSPARENT);
		findViewById(R.id.cameraControlButtons).setVisibility(visi ? View.VISIBLE : View.INVISIBLE);
	}

	// Request code 0 is the settings screen. The result code is ignored, and preferences are
	// re-read just as in onCreate.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 0:{
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				cardboardViewEnabled = prefs.getBoolean("enable_cardboard_view", false);
				if(prefs.getBoolean("ignore_device_rotation", false) || cardboardViewEnabled) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
				// A stored value that can't be parsed falls back to index 0.
				final int aspectRatioIndex = StorageAccess.parseInt(prefs.getString("video_aspect_ratio", "0"), 0);
				aspectRatio = SettingsActivity.aspectRatios[aspectRatioIndex];
				// Rebuilds the preview view only if cardboard mode changed; otherwise the existing
				// view is kept.
				updatePreviewView();
				break;
			}

			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	public void onBackPressed() {
		if(findViewById(R.id.cameraControl).getVisibility() == View.VISIBLE) {
			findViewById(R.id.cameraControl).setVisibility(View.GONE);
			findViewById(R.id.adcontainer).setVisibility(View.VISIBLE);
			return;
		}

		if(mFabMenu.isOpened()) {
			mFabMenu.close(true);
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(R.string.exit_prompt)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						keepServiceRunning = false;
						finish();
					}
				}).setNegativeButton(android.R.string.no, null)
				.setNeutralButton(R.string.background, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						keepServiceRunning = true;
						finish();
					}
				}).show();
	}

	@SuppressLint("NewApi")
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		// The banner is rebuilt for the new configuration and replaces the old one, if the
		// container exists.
		final View adView = createBannerAd();
		if(adView != null) {
			final LinearLayout adContainer = findViewById(R.id.adcontainer);
			if(adContainer != null) {
				adContainer.removeAllViews();
				adContainer.addView(adView);
			}
		}
		super.onConfigurationChanged(newConfig);
	}

	// Preferences are applied, defaults written and receivers registered before the layout is set.
	// The views are then wired, one-time prompts shown, and the service started last.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The orientation and aspect ratio come from preferences before super.onCreate and
		// setContentView run.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		cardboardViewEnabled = prefs.getBoolean("enable_cardboard_view", false);
		if(prefs.getBoolean("ignore_device_rotation", false) || cardboardViewEnabled) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		final int aspectRatioIndex = StorageAccess.parseInt(prefs.getString("video_aspect_ratio", "0"), 0);
		aspectRatio = SettingsActivity.aspectRatios[aspectRatioIndex];

		// Writes the default deinterlace value "1" only when the key is absent. commit writes
		// synchronously, so the value is stored before the service reads settings.
		if(prefs.getString("easycap_deinterlace", null) == null) {
            final SharedPreferences.Editor editPrefs = prefs.edit();
            editPrefs.putString("easycap_deinterlace", "1");
            editPrefs.commit();
        }

		super.onCreate(savedInstanceState);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.gallalio.android.easycaprecorder_com.gallalio.android.easycaprecorder_EasyCapService_brd_finish");
		LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, intentFilter);

		// Reset on each creation, so a new instance stops the service on destroy unless background
		// is chosen again.
		keepServiceRunning = false;

		// Edge-to-edge only on API 28+. Dark bar appearance is switched off, so bar icons stay
		// light. Cutout mode ALWAYS is used from API 30, SHORT_EDGES on API 28 and 29.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
		    EdgeToEdge.enable(this);
			final WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
			insetsController.setAppearanceLightStatusBars(false);
			insetsController.setAppearanceLightNavigationBars(false);
			final WindowManager.LayoutParams params = getWindow().getAttributes();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
			} else {
				params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			}
			getWindow().setAttributes(params);
		}

		setContentView(R.layout.activity_main);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// The ad container and the floating menu container are padded by the navigation bar
			// insets, so edge-to-edge layout doesn't put them under the bar. Insets are returned
			// unconsumed so other views still receive them.
			ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.adcontainer), new OnApplyWindowInsetsListener() {
				@Override
				public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsets) {
					final Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
					v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
					return windowInsets;
				}
			});
			OnApplyWindowInsetsListener listener = new OnApplyWindowInsetsListener() {
				@Override
				public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsets) {
					final Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
					v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
					return windowInsets;
				}
			};
			ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.fab_container), listener);
		}

		final View adView = createBannerAd();
		if(adView != null) {
			final LinearLayout adContainer = findViewById(R.id.adcontainer);
			adContainer.removeAllViews();
			adContainer.addView(adView);
		}

		requestConsent();
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) actionBar.hide();
		systemBarsVisible = true;

		requestNotificationPermission();
		statusReceiver = new StatusReceiver();

		uvcPromptText = findViewById(R.id.textViewUVCPromptInfo);
		volumeView = findViewById(R.id.volume_view);
		// Must run after setContentView, because it looks up previewViewContainer.
		updatePreviewView();
		// A press and release within 10 pixels on each axis counts as a tap. Every event returns
		// true so the view receives the whole gesture, and pinches reach the preview views.
		volumeView.setOnTouchListener(new View.OnTouchListener() {
			private float downX = 0, downY = 0;

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN: {
						downX = event.getX();
						downY = event.getY();
						break;
					}

					case MotionEvent.ACTION_UP: {
						// A tap without movement toggles fullscreen, or opens the device chooser when nothing is connected
						if(Math.abs(event.getX() - downX) < 10 && Math.abs(event.getY() - downY) < 10 ) {
							// With no open device, a tap in fullscreen first brings the menu back,
							// then opens the device chooser.
							if(service == null || service.getEasyCap() == null) {
								if(mFabMenu.isMenuButtonHidden()) {
									toggleFullscreen();
								}
								showDeviceChooser();
							} else {
								toggleFullscreen();
							}
						}
						break;
					}
				}
				if(service != null && service.getEasyCap() != null) {
					// When audio is playing, the volume view gets the gesture first, and a handled
					// event is not passed on to the preview for zooming.
					if (service.isAudioPlaying() && volumeView.handleTouch(event)) return true;
					if (zoomableTextureView != null) zoomableTextureView.handleTouch(event);
                    if (dualTextureView != null) dualTextureView.forwardTouchEvent(event);
				}
				return true;
			}
		});
        findViewById(android.R.id.content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	toggleFullscreen();
            }
        });

		// Record and snapshot stay disabled until a status broadcast reports an open device.
		setRecordingControlsEnabled(false);
        mFabMenu = findViewById(R.id.fab);
        mFabMenu.setIconAnimated(true);
        mFabMenu.
                setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
                    @Override
                    public void onMenuToggle(boolean opened) {
                        // Swaps the menu icon so it shows the open or closed state.
                        mFabMenu.getMenuIconView().setImageResource(opened ? R.drawable.fab_add : R.drawable.ic_action_menu);
                    }
                });
		findViewById(R.id.floating_action_more).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The popup is anchored to the snapshot button, and MenuPopupHelper is used so
                // item icons are shown. The cast relies on PopupMenu's menu being a MenuBuilder.
                View anchorView = findViewById(R.id.floating_action_snapshot);
                PopupMenu popupMenu = new PopupMenu(MainActivity.this, anchorView);
				popupMenu.getMenuInflater().inflate(R.menu.options_more, popupMenu.getMenu());
				popupMenu.setOnMenuItemClickListener(mMoreOnMenuItemClickListener);

				final Menu menu = popupMenu.getMenu();
				// Items that need an open device are hidden when the service is unbound or has no
				// device.
				boolean deviceOpen = service != null && service.getEasyCap() != null;
				menu.findItem(R.id.item_adjust).setVisible(deviceOpen);
				menu.findItem(R.id.item_input).setVisible(deviceOpen);
				menu.findItem(R.id.item_device_infos).setVisible(deviceOpen);

				mMoreMenuPopup = new MenuPopupHelper(MainActivity.this, (MenuBuilder) menu, anchorView);
				mMoreMenuPopup.setForceShowIcon(true);
				mMoreMenuPopup.show();
			}
		});
		recordButton = findViewById(R.id.floating_action_record);
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(service != null) {
					// Disabled right away; the status broadcast with code 0 or 1 enables it again
					// once the service has switched state.
					v.setEnabled(false);
					service.toggleRecording();
				}
			}
		});

        findViewById(R.id.floating_action_snapshot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				if(service == null) return;
				service.queueSnapshot();
            }
        });

		findViewById(R.id.buttonReset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(service == null) return;
				EasyCap easyCap = service.getEasyCap();
				if(easyCap == null) return;
				// Resets the device parameters, then pulls the new values back into the bars.
				easyCap.resetParams();
				syncAdjustSeekBars();
			}
		});

		findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.cameraControl).setVisibility(View.GONE);
				findViewById(R.id.adcontainer).setVisibility(View.VISIBLE);
			}
		});
		bindSeekBarListeners();

		// One second after the first creation in a process, the upgrade snackbar is shown for
		// 10000 ms, unless the activity is already finishing.
		if(!promoShown) {
			promoShown = true;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if(isFinishing()) return;
					final Snackbar snackbar = Snackbar.make(findViewById(R.id.coordinator), R.string.get_pro_prompt, 10000)
						.setAction(R.string.get_pro, new View.OnClickListener() {
							@Override
							public void onClick(View view) {
                                openProInStore(MainActivity.this);
							}
						});
					snackbar.show();
				}
			}, 1000);
		}

		// Not cancelable, so OK is the only way out, and only OK saves the flag that keeps the
		// warning from showing again.
		if(!prefs.getBoolean("remove_device_warning_shown", false)) {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.remove_device_warning)
                    .setCancelable(false)
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
                            final SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("remove_device_warning_shown", true);
                            editor.commit();
						}
					}).create().show();
        }

		// When the pro package is installed, offers to launch its main activity and close this
		// one. Any launch failure is swallowed and this activity stays open.
		if(StorageAccess.isPackageInstalled(MainActivity.this, "com.gallalio.android.easycaprecorderpro")) {
			new AlertDialog.Builder(MainActivity.this)
					.setTitle(R.string.use_pro)
					.setMessage(R.string.pro_installed_prompt)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								final Intent intent = new Intent(Intent.ACTION_MAIN);
								intent.addCategory(Intent.CATEGORY_LAUNCHER);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setClassName("com.gallalio.android.easycaprecorderpro", "com.gallalio.android.easycaprecorder.MainActivity");
								MainActivity.this.startActivity(intent);
								MainActivity.this.finish();
							} catch (Exception e) {
							}
						}
					})
					.setNegativeButton(android.R.string.cancel, null).create().show();
		}

		try {
			// serviceStarted follows the outcome. If the start throws, the flag stays false and
			// onResume tries again.
			ContextCompat.startForegroundService(this, new Intent(this, EasyCapService.class));
			serviceStarted = true;
		} catch (Exception e) {
			serviceStarted = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        if(dualTextureView != null) dualTextureView.release();
		if(!keepServiceRunning) {
			stopService(new Intent(this, EasyCapService.class));
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (zoomableTextureView != null) zoomableTextureView.saveState("main_view");
        if(dualTextureView != null) dualTextureView.saveState("main_dualview");
	}

	@Override
	public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
		super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
		if(isInPictureInPictureMode) {
			enterFullscreen();
			findViewById(R.id.textViewRecording).setVisibility(View.GONE);
			findViewById(R.id.imageViewLogo).setVisibility(View.GONE);
			findViewById(R.id.textViewUSBCableWarning).setVisibility(View.GONE);
			uvcPromptText.setTextAppearance(this, android.R.style.TextAppearance_Small);
			if (dualTextureView != null) dualTextureView.setSingleView(true);
		} else {
			if (dualTextureView != null) dualTextureView.setSingleView(false);
			exitFullscreen();
			if (service != null) findViewById(R.id.textViewRecording)
					.setVisibility(service.isRecording() ? View.VISIBLE : View.GONE);
            findViewById(R.id.imageViewLogo).setVisibility(View.VISIBLE);
            findViewById(R.id.textViewUSBCableWarning).setVisibility(View.VISIBLE);
			uvcPromptText.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			final Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setClass(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(intent);
		}
		uvcPromptText.setTextColor(Color.WHITE);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
		if(service == null) return;
		final EasyCap easyCap = service.getEasyCap();
		if(!byUser || easyCap == null) return;
		switch (seekBar.getId()) {
			case R.id.seekBarBrightness:
				easyCap.setBrightness(progress);
				break;
			case R.id.seekBarContrast:
				easyCap.setContrast(progress);
				break;
			case R.id.seekBarHue:
				easyCap.setHue(progress);
				break;
			case R.id.seekBarSaturation:
				easyCap.setSaturation(progress);
				break;
			case R.id.seekBarSharpness:
				easyCap.setSharpness(progress);
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 200: {
				// A grant, or a request that returns an empty result, falls through to the
				// explanation dialog unless the first result is granted.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					break;
				}

				new AlertDialog.Builder(this)
						.setTitle(R.string.app_name)
						.setCancelable(false)
						.setMessage(R.string.write_storage_permission_prompt)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
							}
						}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        }).setNeutralButton(R.string.settings, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
                                // The settings route stops the service and clears serviceStarted,
                                // so it restarts on the next resume, just like the settings menu
                                // item.
                                stopService(new Intent(MainActivity.this, EasyCapService.class));
                                serviceStarted = false;
                                startActivityForResult(new Intent(MainActivity.this, SettingsActivity.class), 0);
							}
						}).create().show();
				break;
			}

			// Code 302 is the one passed by requestNotificationPermission.
			case 302:
                // Restart the service once every requested permission has been granted
                for(int i = 0; i < Math.min(permissions.length, grantResults.length); i++) {
                    // Returns on the first denied permission and leaves the running service as it
                    // is.
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED) return;
                }
                try {
                    // Unbinding throws when the activity isn't bound; that exception is logged and
                    // ignored.
                    unbindService(serviceConnection);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                stopService(new Intent(MainActivity.this, EasyCapService.class));
                ContextCompat.startForegroundService(this, new Intent(this, EasyCapService.class));
                // The bind flags leave out BIND_AUTO_CREATE, so binding attaches only to a running
                // service. That is why the service is started on the line before.
                bindService(new Intent(this, EasyCapService.class), serviceConnection, Context.BIND_IMPORTANT);
                break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	public USBMonitor getUSBMonitor() {
		return service != null ? service.getUsbMonitor() : null;
	}

	@Override
	public boolean isInPictureInPictureMode() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return super.isInPictureInPictureMode();
		}
		return false;
	}

	@Override
	public void onDialogResult(boolean canceled) {

	}

	@Override
	public void onResume() {
		super.onResume();
		if(!serviceStarted) {
			try {
				final Intent intent = new Intent(this, EasyCapService.class);
				ContextCompat.startForegroundService(this, intent);
				bindService(intent, serviceConnection, Context.BIND_IMPORTANT);
				serviceStarted = true;
			} catch (Exception e) {
			}
		}

		if (zoomableTextureView != null) zoomableTextureView.restoreState("main_view");
        if(dualTextureView != null) dualTextureView.restoreState("main_dualview");
	}

	@Override
	public void onStart() {
		super.onStart();
		setRecordingControlsEnabled(false);
		if(statusReceiver != null) {
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(getPackageName());
			LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, intentFilter);
		}
		if(serviceStarted) {
			if(!isServiceRunning(MainActivity.this, EasyCapService.class.getName())) {
				serviceStarted = false;
			} else {
				bindService(new Intent(this, EasyCapService.class), serviceConnection, Context.BIND_IMPORTANT);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// The row containing the bar is the one kept visible while the rest of the panel hides.
		setCameraControlsVisible((View)seekBar.getParent(), false);
	}

	@Override
	public void onStop() {
		if(statusReceiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
		if(service != null) {
			service.onPreviewReleased(hashCode());
		}
		try {
			unbindService(serviceConnection);
		} catch (Exception e) {
		}
		service = null;

		if (zoomableTextureView != null) zoomableTextureView.releaseSurface();

		super.onStop();

		// Handled after super.onStop, so the floating layout is shown once the activity is no
		// longer visible.
		if(floatWindowActive) {
			floatWindowActive = false;
			FloatingLayout.show(getApplicationContext());
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		syncAdjustSeekBars();
		setCameraControlsVisible((View)seekBar.getParent(), true);
	}

	@Override
	protected void onAdsInitialized() {
		final LinearLayout adContainer = findViewById(R.id.adcontainer);
		if(adContainer != null) {
			adContainer.removeAllViews();
			final View adView = createBannerAd();
			if(adView != null) adContainer.addView(adView);
		}
	}

	private void toggleFullscreen() {
		// The state is taken from systemBarsVisible, which enterFullscreen and exitFullscreen keep
		// current.
		if(systemBarsVisible) {
			enterFullscreen();
		} else {
			exitFullscreen();
		}
	}

	// Besides the two buttons and the connect prompt, the screen is kept awake only while controls
	// are enabled. Disabling also closes the adjustment panel and hides the volume overlay.
	private void setRecordingControlsEnabled(boolean enabled) {
		findViewById(R.id.floating_action_record).setEnabled(enabled);
		findViewById(R.id.floating_action_snapshot).setEnabled(enabled);
		findViewById(R.id.textViewUVCPrompt).setVisibility(enabled ? View.GONE : View.VISIBLE);
		final Window window = getWindow();
		if(!enabled) {
		    findViewById(R.id.cameraControl).setVisibility(View.GONE);
		    findViewById(R.id.adcontainer).setVisibility(View.VISIBLE);
		    volumeView.hideVolume();
			window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	public void requestNotificationPermission() {
        // Asks only when both the device and the app's target SDK are API 33 or higher and the
        // permission is missing. The dialog honours the "notifications_permission" opt-out, and a
        // grant leads to the service restart in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                showDismissableDialog(getString(R.string.notification_permission_prompt), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                            ActivityCompat.requestPermissions(
                                MainActivity.this,
                                new String[]{ Manifest.permission.POST_NOTIFICATIONS },
                                302 );
                    }
                }, "notifications_permission");
            }
        }
    }

	// Shows the message unless the user has chosen not to see it again
	private void showDismissableDialog(String message, DialogInterface.OnClickListener onClickListener, String settingName) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key counts as true. The neutral button stores false under settingName, and the
        // cancel button keeps the prompt for next time.
        if(prefs.getBoolean(settingName, true)) {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.app_name)
                    .setCancelable(false)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, onClickListener)
                    .setNeutralButton(R.string.i_dont_need, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean(settingName, false);
                            editor.commit();
                        }
                    }).setNegativeButton(android.R.string.cancel, null).create().show();
        }
    }

	// Does nothing while unbound. The chooser gets a list holding only the currently opened
	// device, or an empty list, and is kept in dialogRef so status 17 can dismiss it.
	private void showDeviceChooser() {
        mFabMenu.close(true);
		if(getUSBMonitor() != null && service != null) {
		    final EasyCap easyCap = service.getEasyCap();
		    List<UsbDevice> deviceList = new ArrayList();
		    if(easyCap != null) {
                if (easyCap.getDevice() != null) deviceList.add(easyCap.getDevice());
            }

            DialogInterface dialog = CameraDialog.showDialog(MainActivity.this, deviceList);
            dialogRef = new WeakReference(dialog);
		}
	}

	private void syncAdjustSeekBars() {
		// The service saves camera settings before the bars are read, even when no device is open.
		if(service == null) return;
		service.saveCameraSettings();
		final EasyCap easyCap = service.getEasyCap();
		if(easyCap == null) return;
		final SeekBar brightness = findViewById(R.id.seekBarBrightness);
		final SeekBar contrast = findViewById(R.id.seekBarContrast);
		final SeekBar hue = findViewById(R.id.seekBarHue);
		final SeekBar saturation = findViewById(R.id.seekBarSaturation);
		final SeekBar sharpness = findViewById(R.id.seekBarSharpness);
		brightness.setProgress(easyCap.getBrightness());
		contrast.setProgress(easyCap.getContrast());
		hue.setProgress(easyCap.getHue());
		saturation.setProgress(easyCap.getSaturation());
		sharpness.setProgress(easyCap.getSharpness());
		// A negative sharpness value disables its bar.
		sharpness.setEnabled(easyCap.getSharpness() >= 0);
	}

	// Starts from the generic prompt and replaces it from the device list. Zero devices keep the
	// generic text. One device without permission, or all devices without permission, gives
	// prompt_0. With 3 devices and 1 lacking permission, the text is prompt_1 with (3, 1). With
	// none lacking, it is prompt_2 with 3.
	private void updateUvcPrompt() {
		uvcPromptText.setText(R.string.uvc_device_prompt);
		if(service != null) {
			final USBMonitor usbMonitor = service.getUsbMonitor();
			if(usbMonitor != null) {
				final List<UsbDevice> deviceList = usbMonitor.getDeviceList();
				int count = deviceList.size();
				if(count == 1 && !usbMonitor.hasPermission(deviceList.get(0))) {
                    uvcPromptText.setText(R.string.device_connection_prompt_0);
				} else if(count > 0) {
                    int noPermissionCount = 0;
	                for(UsbDevice device : deviceList) {
                        if(!usbMonitor.hasPermission(device)) {
                            noPermissionCount++;
                        }
	                }
	                if(noPermissionCount == 0) {
                        uvcPromptText.setText(getString(R.string.device_connection_prompt_2, count));
                    } else if(noPermissionCount == count) {
                        uvcPromptText.setText(R.string.device_connection_prompt_0);
                    } else {
                        uvcPromptText.setText(getString(R.string.device_connection_prompt_1, count, noPermissionCount));
	                }
				}
			}
		}
	}

    // Reads the status extra and ignores -1. Codes 32, 18, 1 and 0 update only their own views and
    // return. Every other code first aligns the adjustment panel with the device state and is then
    // handled in the second switch.
    private final class StatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Statuses that arrive while unbound are dropped, because every branch reads from the
			// service.
			if(service == null) return;
			if(intent.hasExtra("com.gallalio.android.easycaprecorder_com.gallalio.android.easycaprecorder_EasyCapService_brd_status")) {
				if(isFinishing()) return;
				final int status = intent.getIntExtra("com.gallalio.android.easycaprecorder_com.gallalio.android.easycaprecorder_EasyCapService_brd_status", -1);
				if(status != -1) {
				    final EasyCap easyCap = service.getEasyCap();
					boolean deviceOpen = easyCap != null;
					// Recording and device-list updates leave the camera controls as they are
					switch (status) {
						// Code 32 only refreshes the connection prompt.
						case 32:
							updateUvcPrompt();
							return;
						// Code 18 copies the service's elapsed-time text into the recording label.
						case 18: {
							((TextView)findViewById(R.id.textViewRecording)).setText(service.getElapsedText());
							return;
						}
						// Code 1 resets and hides the recording label, restores the record icon
						// and re-enables the button only when a device is open.
						case 1: {
							((TextView)findViewById(R.id.textViewRecording)).setText("00:00:00 REC");
							findViewById(R.id.textViewRecording).setVisibility(View.GONE);
							recordButton.setImageResource(R.drawable.ic_action_record);
							recordButton.setEnabled(deviceOpen);
							return;
						}
						// Code 0 shows the recording label unless in picture-in-picture mode,
						// switches to the stop icon and re-enables the button.
						case 0: {
							findViewById(R.id.textViewRecording).setVisibility(isInPictureInPictureMode() ? View.GONE : View.VISIBLE);
							recordButton.setImageResource(R.drawable.ic_action_record_stop);
							recordButton.setEnabled(deviceOpen);
							return;
						}
					}
					// With no device the panel is hidden and ads shown; otherwise ads are shown
					// only while the panel is hidden.
					final View cameraControls = findViewById(R.id.cameraControl);
					if(!deviceOpen) {
						cameraControls.setVisibility(View.GONE);
						findViewById(R.id.adcontainer).setVisibility(View.VISIBLE);
					} else if(cameraControls.getVisibility() == View.VISIBLE){
						findViewById(R.id.adcontainer).setVisibility(View.GONE);
					} else {
						findViewById(R.id.adcontainer).setVisibility(View.VISIBLE);
					}
					switch (status) {
						// Code 17 updates the controls, shows an interstitial and dismisses any
						// dialog still held in dialogRef.
						case 17: {
							setRecordingControlsEnabled(deviceOpen);
							showInterstitialAd();
							if(dialogRef != null) {
								DialogInterface dialog = (DialogInterface)dialogRef.get();
								if(dialog != null) dialog.dismiss();
							}
							break;
						}
						// Code 15 enables controls for an open device, hands the active preview
						// view's surface to the service, applies the aspect ratio and updates
						// picture-in-picture params.
						case 15: {
							setRecordingControlsEnabled(deviceOpen);
							if(easyCap != null) {
                                if (!easyCapPrompt) {
                                    easyCapPrompt = true;
                                    Toast.makeText(MainActivity.this, R.string.easycap_prompt, Toast.LENGTH_LONG).show();
                                }
                            }
                            if(dualTextureView != null) {
                                // The dual view is resized to the frame before its ratio is set
                                // and its surface handed over.
                                dualTextureView.resize(service.getFrameWidth(), service.getFrameHeight());
                                if (aspectRatio > 0) {
                                    dualTextureView.setAspectRatio(aspectRatio, false);
                                } else {
                                    dualTextureView.setAspectRatio((float) service.getFrameWidth() / service.getFrameHeight(), aspectRatio == -1);
                                }
                                service.setPreviewSurface(dualTextureView.getSurface());
                            } else if (zoomableTextureView != null) {
                                // The old surface is released first, so getSurface returns one for
                                // the current texture.
                                zoomableTextureView.releaseSurface();
                                service.setPreviewSurface(zoomableTextureView.getSurface());
                                if (aspectRatio > 0) {
                                    zoomableTextureView.setAspectRatio(aspectRatio, false);
                                } else {
                                    zoomableTextureView.setAspectRatio((float) service.getFrameWidth() / service.getFrameHeight(), aspectRatio == -1);
                                }
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                try {
                                    if (isInPictureInPictureMode()) {
                                        final PictureInPictureParams.Builder paramsBuilder = new PictureInPictureParams.Builder();
                                        // A fixed ratio becomes ratio times 9, truncated, over 9;
                                        // 1.5 gives 13/9. Otherwise the frame size is used, for
                                        // example 720/480. Any exception, such as the platform
                                        // rejecting a ratio outside its allowed range, is
                                        // swallowed.
                                        paramsBuilder.setAspectRatio(aspectRatio > 0 ? new Rational((int)(aspectRatio * 9), 9) : new Rational(service.getFrameWidth(), service.getFrameHeight()));
                                        setPictureInPictureParams(paramsBuilder.build());
                                    }
                                } catch (Exception e) {
                                }
                            }
                            if(mMoreMenuPopup != null) mMoreMenuPopup.dismiss();
							break;
						}
						// Code 16 updates the controls for the current device state, releases the
						// zoomable view's surface and closes the "more" menu.
						case 16: {
							setRecordingControlsEnabled(deviceOpen);
							if(zoomableTextureView != null) zoomableTextureView.releaseSurface();
							if(mMoreMenuPopup != null) mMoreMenuPopup.dismiss();
							break;
						}
						// Code 20 shows an unsupported-device dialog whose learn-more button opens
						// another package's store listing, through the market: scheme with a web
						// fallback.
						case 20: {
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(R.string.app_name)
                                    .setMessage(R.string.uvc_device_no_support_prompt)
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                Uri uri = Uri.parse("market://details?id=com.gallalio.android.usbcamera");
                                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.gallalio.android.usbcamera");
                                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                            }
										}
									}).create().show();
							break;
						}
						// Code 31 asks for storage permission with code 200 only when it isn't
						// already granted; the result is handled in onRequestPermissionsResult.
						case 31: {
							if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
											PackageManager.PERMISSION_GRANTED) {
								ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
							}
							break;
						}
					}
				}
			}
		}
	}
}
