package com.gallalio.android.easycaprecorder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.usb.UsbDevice;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.Surface;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.media.Recorder;
import app.media.StoragePathResolver;

import com.gallalio.android.EasyCap.EasyCap;
import com.gallalio.android.EasyCap.IAudioCallback;
import com.gallalio.android.EasyCap.IErrorCallback;
import com.gallalio.android.EasyCap.IFrameCallback;
import com.gallalio.android.usb.DeviceFilter;
import com.gallalio.android.usb.USBMonitor;

import storage.StorageAccess;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

@SuppressLint({ "ApplySharedPref", "WakelockTimeout" })
public final class EasyCapService extends Service {
	public static final String ACT_CONTROL_RECORD = "com.gallalio.android.easycaprecorder_com.gallalio.android.easycaprecorder_EasyCapService_action_control_record";
	public static final String ACT_CONTROL_SNAPSHOT = "com.gallalio.android.easycaprecorder_com.gallalio.android.easycaprecorder_EasyCapService_action_control_snapshot";
	private static final String PREF_EASYCAP_SETTINGS = "com.gallalio.android.easycaprecorder_com.gallalio.android.easycaprecorder_EasyCapService_easycap_settings";
	private static final String PREF_CAMERA_SETTINGS = "com.gallalio.android.easycaprecorder_com.gallalio.android.easycaprecorder_EasyCapService_camera_settings";
	private static final String KEY_EASYCAP_DEINTERLACE = "easycap_deinterlace";
	private static final String KEY_EASYCAP_STANDARD = "standard";
	private static final String KEY_EASYCAP_INPUT = "input";
	private static final String KEY_EASYCAP_DEINTERLACE_TYPE = "deinterlace";
	private static final String KEY_CAMERA_SHARPNESS = "sharpness";
	private static final String KEY_CAMERA_SATURATION = "saturation";
	private static final String KEY_CAMERA_HUE = "hue";
	private static final String KEY_CAMERA_CONTRAST = "contrast";
	private static final String KEY_CAMERA_BRIGHTNESS = "brightness";
	private final int NTF_ID = Math.max(hashCode(), 1359);
	volatile private boolean audioInputEnabled = false;
	volatile private boolean audioPlayback = true;
	private AudioTrack audioTrack;
	private EasyCap easyCap;
	private USBMonitor usbMonitor;
	private Uri sdcardUri;
	private int frameWidth = 720, frameHeight = 576;
	private boolean deviceNameInFilename = false, legacyCaptureApi = false;
	private final IBinder binder = new LocalBinder();
	private PowerManager.WakeLock wakeLock;
	private Recorder recorder;
	private int previewOwner = 0;
	private Timer timer;
	private final BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			stopRecording();
		}
	};
	private Handler handler;
	private volatile boolean stopping = false;

	private final class SnapshotSaver {
		private OutputStream st;
		private final String fileName;

		SnapshotSaver(String name) {
			Uri u;
			if (!isSdcardUriGranted()) {
				String fn = "IPC_" + name + ".jpg";
				if (StorageAccess.useMediaStore(EasyCapService.this)) {
					u = StorageAccess.createImageUri(EasyCapService.this, fn, "DCIM/EasyCapRecorder");
					fileName = "DCIM/EasyCapRecorder" +  "/" + fn;
				} else {
					fileName = SettingsActivity.getOrCreateAppDir() + "/" + fn;
					u = Uri.fromFile(new File(fileName));
				}
			} else {
				String fn = "IPC_" + name;
				DocumentFile dir = DocumentFile.fromTreeUri(EasyCapService.this, sdcardUri);
				u = null;
				if (dir != null) {
					DocumentFile f = dir.createFile("image/jpeg", fn);
					if (f != null) {
						u = f.getUri();
					}
				}
				fn += ".jpg";
				fileName = StoragePathResolver.getTreePath(sdcardUri, EasyCapService.this) + "/" + fn;
			}

			if (u != null) {
				try {
					st = getContentResolver().openOutputStream(u, "rw");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		String getFileName() {
			return fileName;
		}

		boolean save(byte[] data, int w, int h) {
			byte[] dest = new byte[data.length];
			i420ToNv21(data, dest, w, h);

			return writeJpeg(dest, w, h);
		}

		boolean writeJpeg(byte[] data, int w, int h) {
			try {
					YuvImage image = new YuvImage(data, ImageFormat.NV21, w, h, null);
					image.compressToJpeg(new Rect(0, 0, w, h), 90, st);
					st.flush();
					st.close();
					return true;
			} catch (Exception ex) {
				try {
					st.close();
				} catch (Exception ignored) {
				}
				return false;
			} finally {
				st = null;
			}
		}
	}

	private boolean checkStoragePermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
		    !isSdcardUriGranted() && !StorageAccess.useMediaStore(this)) {
			postStatus(31);
			Toast.makeText(this, R.string.write_storage_permission_prompt, Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}


	private boolean isSdcardUriGranted() {
		if (sdcardUri != null) {
			DocumentFile da = DocumentFile.fromTreeUri(this, sdcardUri);
			if (da != null && da.canWrite()) {
				return true;
			}
		}

		return false;
	}

private Notification buildNotification(String title, String content) {
    Intent launchIntent = new Intent(Intent.ACTION_MAIN);
    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    launchIntent.setClass(this, MainActivity.class);
    launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

	int piFlags = 0;
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		piFlags |= PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, piFlags);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Use NotificationManagerCompat to check the channel existence and create if not available
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        if (notificationManager.getNotificationChannel("easycap_default_id") == null) {
            notificationManager.createNotificationChannel(createNotificationChannel());
        }
    }

    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(this, "easycap_default_id")
            .setAutoCancel(true)
            .setContentTitle(title)
            .setContentText(content)
            .setContentIntent(contentIntent)
            .setSmallIcon(isRecording() ? 
                R.drawable.ic_notify_app_rec : 
                R.drawable.ic_notify_app)
            .setWhen(System.currentTimeMillis())
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true);

    if (easyCap != null) {
        Intent recordIntent = new Intent(ACT_CONTROL_RECORD);
        recordIntent.setClass(this, EasyCapService.class);
        PendingIntent recordPendingIntent = PendingIntent.getService(this, 0, recordIntent, piFlags);

        Intent snapshotIntent = new Intent(ACT_CONTROL_SNAPSHOT);
        snapshotIntent.setClass(this, EasyCapService.class);
        PendingIntent snapshotPendingIntent = PendingIntent.getService(this, 0, snapshotIntent, piFlags);

        builder.addAction(
                isRecording() ? R.drawable.ic_notify_record_stop : R.drawable.ic_notify_record,
                getString(isRecording() ? R.string.stop : R.string.record),
                recordPendingIntent)
            .addAction(R.drawable.ic_notify_snapshot, getString(R.string.snapshot), snapshotPendingIntent);
    }

    Notification notification = builder.build();
    notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
    return notification;
}

@RequiresApi(api = Build.VERSION_CODES.O)
private NotificationChannel createNotificationChannel() {
    NotificationChannel ch =
			new NotificationChannel(
					"easycap_default_id",
                    getString(R.string.app_name),
					NotificationManager.IMPORTANCE_DEFAULT);
    ch.enableLights(false);
    ch.enableVibration(false);
	ch.setImportance(NotificationManager.IMPORTANCE_LOW);

    return ch;
}

	private boolean isCurrentDevice(UsbDevice dev) {
		if (easyCap != null)
			return dev.equals(easyCap.getDevice());

		return false;
	}

	private static boolean isSupportedDevice(UsbDevice dev) {
		return dev.getVendorId() == 7025 && dev.getProductId() == 12290 ||
		       dev.getVendorId() == 1505 && dev.getProductId() == 1032 ||
		       dev.getVendorId() == 60186 && dev.getProductId() == 10337 ||
		       dev.getVendorId() == 7304 && (dev.getProductId() == 60 ||
		                                     dev.getProductId() == 61 ||
		                                     dev.getProductId() == 62 ||
		                                     dev.getProductId() == 63 ||
		                                     dev.getProductId() == 4097) ||
		       dev.getVendorId() == 7304 && dev.getProductId() == 7;
	}

	private static String sanitizeFileName(@NonNull String name) {
		// Replace characters not allowed in file names and control chars 0x00-0x1F
		String n = name.replaceAll("[\\\\/:*?\"<>|]", "_");
		n = n.replaceAll("[\u0000-\u001F]", " ");
		return n.trim();
	}

	public static String describeDevice(UsbDevice dev, @Nullable USBMonitor.UsbControlBlock ctrl) {
		String pName = dev.getProductName();
		if ((TextUtils.isEmpty(pName) || pName.trim().isEmpty()) && ctrl != null)
			pName = ctrl.getProductName();
		if (!TextUtils.isEmpty(pName) && !pName.trim().isEmpty())
			return pName;
		// Fall back to VID/PID when the product name is missing
		return String.format("USB\\VID_%04X&PID_%04X", dev.getVendorId(), dev.getProductId());
	}

	private void postStatus(final int status) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			broadcastStatus(status);
		} else {
			final Handler h = handler;
			if (h == null) return;

			h.post(new Runnable() {
				@Override
				public void run() {
					broadcastStatus(status);
				}
			});
		}
	}

	// Called for each video frame captured from the EasyCap device
	private void handleVideoFrame(ByteBuffer frame, final int width, final int height) {
		if (recorder.isVideoActive()) {
			if (legacyCaptureApi)
				recorder.notifyLegacyFrame();
			else
				recorder.writeVideo(frame, width, height);
		}

		if (!snapshotQueue.isEmpty()) {
			final byte[] bytes = new byte[frame.remaining()];
			frame.get(bytes);

			synchronized(snapshotQueue) {
				final SnapshotSaver sh = snapshotQueue.remove();
				if (sh.save(bytes, width, height)) {
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						Uri.fromFile(new File(sh.getFileName()))));

					final String fileName = sh.getFileName();

					runOnMainThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(EasyCapService.this,
								getString(R.string.save) + '"' + fileName + '"',
								Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					runOnMainThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(EasyCapService.this, R.string.snapshot_error, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}
	}

	// Converts an I420 frame to NV21: the Y plane is copied, the V and U planes are interleaved
	public static void i420ToNv21(byte[] src, byte[] dst, int width, int height) {
		final int ySize = width * height;
		final int quarter = ySize / 4;
		System.arraycopy(src, 0, dst, 0, ySize);
		for (int i = 0; i < quarter; i++) {
			final int pos = i * 2 + ySize;
			dst[pos + 1] = src[ySize + i];
			dst[pos] = src[ySize + quarter + i];
		}
	}

	private void runOnMainThread(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
			return;
		}

		final Handler h = handler;
		if (h == null) return;

		h.post(r);
	}

	private final USBMonitor.OnDeviceConnectListener deviceListener = new USBMonitor.OnDeviceConnectListener() {
		@SuppressWarnings("SpellCheckingInspection")
		private final HashMap<String, String> pendingDetachNames = new HashMap<String, String>();

		@Override
		public void onAttach(UsbDevice device) {
			postStatus(32);
			if (!isSupportedDevice(device)) {
				if (USBMonitor.deviceIsUVC(device)) {
					postStatus(20);
				}

				return;
			}

			Toast.makeText(EasyCapService.this, getString(R.string.usb_attach) + '\n' + getDeviceName(device),
				Toast.LENGTH_SHORT).show();

			if (!isCurrentDevice(device) && usbMonitor != null)
				usbMonitor.requestPermission(device);
		}

		@Override
		public void onDetach(UsbDevice device, String name) {
			postStatus(32);
			boolean matched = false;
			synchronized (this) {
				final String key = device.getDeviceName();
				matched = pendingDetachNames.containsKey(key);
				if (matched) {
					if (TextUtils.isEmpty(name)) name = pendingDetachNames.get(key);
					pendingDetachNames.remove(key);
				}
			}

			if (isCurrentDevice(device)) {
				stopPreview();
				matched = true;
			}

			if (matched) {
				if (device.getVendorId() != 7304 || device.getProductId() != 7) {
					if (TextUtils.isEmpty(name)) name = getDeviceName(device);
					Toast.makeText(EasyCapService.this, getString(R.string.usb_detach) + '\n' + name,
						Toast.LENGTH_SHORT).show();
					postStatus(17);
					if (PreferenceManager.getDefaultSharedPreferences(EasyCapService.this).getBoolean("exit_after_disconnect", false))
						LocalBroadcastManager.getInstance(EasyCapService.this).sendBroadcast(new Intent("com.gallalio.android.easycaprecorder_com.gallalio.android.easycaprecorder_EasyCapService_brd_finish"));
				}
			}
		}

		@Override
		public void onConnect(final UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
			if (!isSupportedDevice(device))
				return;

			postStatus(32);
			synchronized (this) {
				final String key = device.getDeviceName();
				pendingDetachNames.remove(key);
			}
			if (isCurrentDevice(device)) {
				return;
			}

			stopPreview();

			final int vid = ctrlBlock.getVendorId(), pid = ctrlBlock.getProductId();
			// SMI2021 devices need their firmware loaded first
			if (vid == 7304 &&
			    pid == 7) {
				EasyCap.SMI2021LoadFirmware(ctrlBlock);
				return;
			}

			boolean isUsbtv007 = (vid == 7025 && pid == 12290);
			boolean isStk1160 = (vid == 1505 && pid == 1032);
			boolean isEm28xx = (vid == 60186 && pid == 10337);
			boolean isSmi2021 = (vid == 7304 &&
					    (pid == 60 || pid == 61 || pid == 62 || pid == 63 || pid == 4097));
			synchronized (EasyCapService.this) {
				if (isUsbtv007 || isStk1160 || isEm28xx || isSmi2021)
					easyCap = new EasyCap();

				if (easyCap != null) {
					final SparseIntArray set = loadEasyCapSettings(device);
					final int cStd = set.get(0, 0);
					final int cIn = set.get(1, 0);
					final int cDe = set.get(2, 1);

					try {
						easyCap.open(ctrlBlock, cStd, cIn);
					} catch (Exception ex) {
						try {
							easyCap.close();
						} catch (Exception ignored) {
						} finally {
							easyCap = null;
							Toast.makeText(EasyCapService.this, ex.getMessage() + '\n' + getString(R.string.please_replug_the_device), Toast.LENGTH_LONG).show();
						}
						return;
					}

					// Get the set frame dimensions
					frameWidth = 720;
					frameHeight = EasyCap.isStd625_50(cStd) ? 576 : 480;

					easyCap.setDeinterlaceType(cDe);
					easyCap.setErrorCallback(errorCallback);
					if (audioInputEnabled) easyCap.setAudioCallback(audioCallback);
					easyCap.setFrameCallback(frameCallback);
					applyCameraSettings();
					easyCap.startPreview();
					postStatus(15);
					acquireWakeLock();
				}
			}
		}

		@Override
		public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
			postStatus(32);
			synchronized (this) {
				final String key = device.getDeviceName();
				if (!pendingDetachNames.containsKey(key))
					pendingDetachNames.put(key, ctrlBlock.getProductName());
			}

			if (!isCurrentDevice(device)) return;

			stopPreview();
		}

		@Override
		public void onCancel(UsbDevice device) {
			postStatus(32);
		}
	};

	private final IErrorCallback errorCallback = new IErrorCallback() {

		@Override
		public void onError(int code, String description) {
			runOnMainThread(new Runnable() {
				@Override
				public void run() {
					stopPreview();
					Toast.makeText(EasyCapService.this, getString(R.string.please_replug_the_device) + ' ' + code + '\n' + description, Toast.LENGTH_LONG).show();
				}
			});
		}
	};

	private final IFrameCallback frameCallback = new IFrameCallback() {
		@Override
		public void onFrame(ByteBuffer frame, int width, int height) {
			if (easyCap == null) return;

			handleVideoFrame(frame, width, height);
		}
	};

	private final IAudioCallback audioCallback = new IAudioCallback() {
		// Synchronized on the callback, as stopPreview is when it releases the track.
		@Override
		public synchronized void onAudio(ByteBuffer audio) {
			final EasyCap es = easyCap;
			if (es == null) return;

			final int len = audio.remaining();
			if (audioPlayback) {
				if (audioTrack == null) {
					final int channelConfig = es.getChannelCount() == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
					final int sampleRateHz = es.getSampleRate();
					final int bufSize = Math.max(AudioTrack.getMinBufferSize(sampleRateHz,
								     channelConfig,
								     AudioFormat.ENCODING_PCM_16BIT), len);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						audioTrack = new AudioTrack.Builder().setAudioFormat(new AudioFormat.Builder()
							.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
							.setSampleRate(sampleRateHz)
							.setChannelMask(channelConfig).build())
							.setAudioAttributes(new AudioAttributes.Builder()
								.setUsage(AudioAttributes.USAGE_MEDIA)
								.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
							.setTransferMode(AudioTrack.MODE_STREAM)
							.setBufferSizeInBytes(bufSize).setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY).build();

						if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
							audioTrack.release();
							audioTrack = null;
						}
					}
					if (audioTrack == null)
						audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
								    sampleRateHz,
								    channelConfig,
								    AudioFormat.ENCODING_PCM_16BIT,
								    bufSize, AudioTrack.MODE_STREAM);
					try {
						audioTrack.play();
					} catch (final Exception ex) { }
				}
				audioTrack.write(audio, len, AudioTrack.WRITE_BLOCKING);
			} else {
				if (audioTrack != null) {
					audioTrack.stop();
					audioTrack.release();
					audioTrack = null;
				}
			}

			handleAudioFrame(audio, len);
		}
	};

	private void handleAudioFrame(ByteBuffer audio, int len) {
		if (recorder.isAudioActive()) {
			recorder.writeAudio(audio, len);
		}
	}


	public static String formatDuration(int seconds) {
		int hours = 0, minutes = 0;
		if (seconds < 3600) {
			minutes = seconds / 60;
			seconds = seconds % 60;
		} else {
			hours = seconds / 3600;
			int remainder = seconds % 3600;
			if (remainder == 0) {
				seconds = minutes = 0;
			} else if (remainder < 60) {
				minutes = 0;
				seconds = remainder;
			} else {
				minutes = remainder / 60;
				seconds = remainder % 60;
			}
		}

		return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
	}

	private void startTimer() {
		stopTimer();
		elapsedSeconds = 0;
		timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				elapsedSeconds ++;
				postStatus(18);
			}

		}, 1000, 1000);
	}

	@SuppressLint("SimpleDateFormat")
	final SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy-MM-dd.HH.mm.ss.SSSS", Locale.US);

	private void startRecording() {
		if (!checkStoragePermission()) {
			postStatus(1);
			return;
		}
		if (isRecording()) {
			postStatus(0);
			return;
		}
		if (easyCap == null) {
			postStatus(1);
			return;
		}

		String val = fileDateFormat.format(new Date());
		if (deviceNameInFilename) {
			final UsbDevice dev = easyCap.getDevice();
			if (dev != null) val += "." + EasyCapService.sanitizeFileName(getDeviceName(dev));
		}

		int audioSampleRate = 0, audioChannels = 0;
		if (audioInputEnabled) {
			audioSampleRate = easyCap.getSampleRate();
			audioChannels = easyCap.getChannelCount();
		}

		Uri fileUri = null;
		if (!isSdcardUriGranted()) {
			final String name = "IPS_" + val + ".mp4";
			if (StorageAccess.useMediaStore(this)) {
				fileUri = StorageAccess.createVideoUri(this, name, "DCIM/EasyCapRecorder");
				DocumentFile da;
				if (fileUri != null && (da = DocumentFile.fromSingleUri(this, fileUri)) != null) {
					if (recorder.startDocument(da, frameWidth, frameHeight, audioSampleRate, audioChannels, legacyCaptureApi, false))
						recorder.setFilePath("DCIM/EasyCapRecorder" + '/' + name);
				}
			} else {
				final String sdcardPath = SettingsActivity.getOrCreateAppDir();
				final File dir = new File(sdcardPath);
				if (!dir.exists()) dir.mkdirs();
				recorder.startFile(sdcardPath + '/' + name, frameWidth, frameHeight, audioSampleRate, audioChannels, legacyCaptureApi, false);
			}

			if (!recorder.isRecording()) {
				if (fileUri != null) {
					getApplicationContext().getContentResolver().delete(fileUri, null, null);
				}
			}
		} else {
			final String name = "IPS_" + val;
			final DocumentFile dir = DocumentFile.fromTreeUri(this, sdcardUri);
			if (dir == null) return;
			final DocumentFile da = dir.createFile("video/mp4", name);
			if (da == null) return;

			recorder.startDocument(da, frameWidth, frameHeight, audioSampleRate, audioChannels, legacyCaptureApi, false);

			if (!recorder.isRecording()) {
				da.delete();
			}
		}

		if (recorder.isRecording()) {
			startTimer();
			postStatus(0);

			if (!legacyCaptureApi || easyCap.startCapture(recorder.getCaptureTarget()))
				return;
		}

		// Error starting recording
		recorder.discard();
		postStatus(1);
		Toast.makeText(EasyCapService.this, R.string.record_error, Toast.LENGTH_LONG).show();
	}

	private void acquireWakeLock() {
		if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire();
	}

	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		elapsedSeconds = 0;
	}

	private void stopRecording() {
		stopTimer();
		if (!isRecording()) {
			postStatus(1);
			return;
		}

		final EasyCap es = easyCap;
		if (es != null && legacyCaptureApi) es.stopCapture();
		final String filePath = recorder.getFilePath();

		recorder.stop(new Recorder.RecorderCallback() {
			@Override
			public void onStopped() {
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					Uri.fromFile(new File(filePath))));

				runOnMainThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(EasyCapService.this,
							getString(R.string.save) + '"' + filePath + '"',
							Toast.LENGTH_LONG).show();
					}
				});
			}
		});

		recorder = new Recorder(this);
		postStatus(1);
	}

	private void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
	}

	private void migratePreferences() {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		final int ver = pref.getInt("easycap_opts_ver", 0);
		if (ver == 0) {
			final SharedPreferences.Editor edit = pref.edit();
			edit.putInt("easycap_opts_ver", 1);
			if ("1".equals(pref.getString("easycap_input", "0"))) {
				edit.putString("easycap_input", "4");
			}
			edit.commit();
		}
	}

	private void updateNotification() {
		if (stopping) return;

		String deviceName = getString(R.string.running);
		UsbDevice d = easyCap != null ? easyCap.getDevice() : null;
		if (d != null) deviceName = getDeviceName(d);
		final Notification notification =
				buildNotification(getString(R.string.app_name), deviceName);
		try {
			NotificationManagerCompat.from(this).notify(NTF_ID, notification);
		} catch (Exception e) {
		}
	}

	private void broadcastStatus(final int status) {
		final Intent intent = new Intent();
		intent.setAction(getPackageName());
		intent.putExtra("com.gallalio.android.easycaprecorder_com.gallalio.android.easycaprecorder_EasyCapService_brd_status", status);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		if (status == 1 || status == 0 ||
		    status == 17 || status == 15 || status == 16)
			updateNotification();
	}

	// Pending snapshots, each one is written from the next video frame
	private final LinkedList<SnapshotSaver> snapshotQueue = new LinkedList<>();

	public void queueSnapshot() {
		if (!checkStoragePermission()) return;

		if (easyCap == null) return;

		synchronized(snapshotQueue) {
			String val = fileDateFormat.format(new Date());
			if (deviceNameInFilename) {
				final UsbDevice dev = easyCap.getDevice();
				if (dev != null) val += "." + EasyCapService.sanitizeFileName(getDeviceName(dev));
			}
			snapshotQueue.offer(new SnapshotSaver(val));
		}
	}

	public void onPreviewReleased(int owner) {
		if (previewOwner == owner) {
			previewOwner = 0;
			if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("background_audio_playback", true) || !audioPlayback) {
				audioPlayback = false;
			}
			final EasyCap es = easyCap;
			if (es != null) es.setPreviewDisplay(null);
		}
	}

	public synchronized void stopPreview() {
		synchronized (audioCallback) {
			if (audioTrack != null) {
				try {
					audioTrack.stop();
				} catch (Exception ex) {

				} finally {
					audioTrack.release();
					audioTrack = null;
				}
			}
		}
		if (easyCap != null) {
			easyCap.stopPreview();
			final EasyCap es = easyCap;
			easyCap = null;
			es.close();
		}

		stopRecording();
		postStatus(16);
		releaseWakeLock();
	}

	public USBMonitor.UsbControlBlock getUsbControlBlock() {
		try {
			if (easyCap != null) {
				final UsbDevice dev = easyCap.getDevice();
				if (dev != null) return usbMonitor.getUsbControlBlock(dev);
			}
		} catch (Exception ignored) {

		}
		return null;
	}

	public int getFrameHeight() {
		return frameHeight;
	}

	public int getFrameWidth() {
		return frameWidth;
	}

	public EasyCap getEasyCap() {
		return easyCap;
	}

	private int elapsedSeconds = 0;

	public String getElapsedText() {
		return formatDuration(elapsedSeconds) + (elapsedSeconds % 2 == 0 ? " REC" : "");
	}

	public USBMonitor getUsbMonitor() {
		return usbMonitor;
	}

	public String getDeviceName(UsbDevice device) {
		return describeDevice(device, usbMonitor == null ? null : usbMonitor.getUsbControlBlock(device));
	}

	public boolean isAudioPlaying() {
		return audioTrack != null;
	}

	public boolean isRecording() {
		return recorder != null && recorder.isRecording();
	}

	public void applyCameraSettings() {
		if (easyCap == null || easyCap.getDevice() == null) return;

		final String opts = PreferenceManager.getDefaultSharedPreferences(EasyCapService.this).getString(PREF_CAMERA_SETTINGS, "");
		try {
			final String fmt = String.format("%04X-%04X", easyCap.getDevice().getVendorId(), easyCap.getDevice().getProductId());
			final JSONObject jo = new JSONObject(opts);
			if (jo.has(fmt)) {
				final JSONObject cameraParams = jo.getJSONObject(fmt);
				easyCap.setBrightness(cameraParams.getInt(KEY_CAMERA_BRIGHTNESS));
				easyCap.setContrast(cameraParams.getInt(KEY_CAMERA_CONTRAST));
				easyCap.setHue(cameraParams.getInt(KEY_CAMERA_HUE));
				easyCap.setSaturation(cameraParams.getInt(KEY_CAMERA_SATURATION));
				easyCap.setSharpness(cameraParams.getInt(KEY_CAMERA_SHARPNESS));
			}
		} catch (Exception ignored) {

		}
	}

	public SparseIntArray getEasyCapSettings() {
		if (easyCap == null || easyCap.getDevice() == null) return null;

		return loadEasyCapSettings(easyCap.getDevice());
	}

	public SparseIntArray loadEasyCapSettings(UsbDevice device) {
		final SparseIntArray r = new SparseIntArray();
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(EasyCapService.this);
		final String opts = pref.getString(PREF_EASYCAP_SETTINGS, "");
		try {
			final String fmt = String.format("%04X-%04X", device.getVendorId(), device.getProductId());
			final JSONObject jo = new JSONObject(opts);
			if (jo.has(fmt)) {
				final JSONObject easycapParams = jo.getJSONObject(fmt);
				r.append(0, easycapParams.getInt(KEY_EASYCAP_STANDARD));
				r.append(1, easycapParams.getInt(KEY_EASYCAP_INPUT));
				r.append(2, StorageAccess.parseInt(pref.getString(KEY_EASYCAP_DEINTERLACE, "0"), 1));
			}
		} catch (Exception ignored) {

		}

		return r;
	}

	public void restartPreview() {
		if (easyCap != null && !isRecording()) {
			final UsbDevice device = easyCap.getDevice();
			if (device != null) {
				stopPreview();
				if (usbMonitor.hasPermission(device)) {
					easyCap = new EasyCap();
					final USBMonitor.UsbControlBlock ctrlBlock = usbMonitor.openDevice(device);
					final SparseIntArray set = loadEasyCapSettings(device);
					final int cStd = set.get(0, 0);
					final int cIn = set.get(1, 0);
					final int cDe = set.get(2, 1);

					try {
						easyCap.open(ctrlBlock, cStd, cIn);
					} catch (Exception ex) {
						try {
							easyCap.close();
						} catch (Exception ignored) {
						} finally {
							easyCap = null;
							Toast.makeText(EasyCapService.this, ex.getMessage() + '\n' + getString(R.string.please_replug_the_device), Toast.LENGTH_LONG).show();
						}
						return;
					}
					// Get the set frame dimensions
					frameWidth = 720;
					frameHeight = EasyCap.isStd625_50(cStd) ? 576 : 480;

					easyCap.setDeinterlaceType(cDe);
					easyCap.setErrorCallback(errorCallback);
					if (audioInputEnabled) easyCap.setAudioCallback(audioCallback);
					easyCap.setFrameCallback(frameCallback);
					easyCap.startPreview();
					applyCameraSettings();
					postStatus(15);
					acquireWakeLock();
				}
			}
		}
	}

	public void saveCameraSettings() {
		if (easyCap == null || easyCap.getDevice() == null) return;

		try {
			final JSONObject cameraParams = new JSONObject();
			cameraParams.put(KEY_CAMERA_BRIGHTNESS, easyCap.getBrightness());
			cameraParams.put(KEY_CAMERA_CONTRAST, easyCap.getContrast());
			cameraParams.put(KEY_CAMERA_HUE, easyCap.getHue());
			cameraParams.put(KEY_CAMERA_SATURATION, easyCap.getSaturation());
			cameraParams.put(KEY_CAMERA_SHARPNESS, easyCap.getSharpness());

			final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(EasyCapService.this);
			JSONObject jo;
			final String opts = pref.getString(PREF_CAMERA_SETTINGS, "");
			try {
				jo = new JSONObject(opts);
			} catch (Exception e) {
				e.printStackTrace();
				jo = new JSONObject();
			}
			final String fmt = String.format("%04X-%04X", easyCap.getDevice().getVendorId(), easyCap.getDevice().getProductId());
			jo.put(fmt, cameraParams);
			final SharedPreferences.Editor edit = pref.edit();
			edit.putString(PREF_CAMERA_SETTINGS, jo.toString());
			edit.commit();
		} catch (Exception ignored) {

		}
	}

	public void saveEasyCapSettings(int cStd, int cIn, int cDe) {
		if (easyCap == null || easyCap.getDevice() == null) return;

		try {
			final JSONObject easycapParams = new JSONObject();
			easycapParams.put(KEY_EASYCAP_STANDARD, cStd);
			easycapParams.put(KEY_EASYCAP_INPUT, cIn);
			easycapParams.put(KEY_EASYCAP_DEINTERLACE_TYPE, cDe);

			final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(EasyCapService.this);
			JSONObject jo;
			final String opts = pref.getString(PREF_EASYCAP_SETTINGS, "");
			try {
				jo = new JSONObject(opts);
			} catch (Exception e) {
				e.printStackTrace();
				jo = new JSONObject();
			}
			final String fmt = String.format("%04X-%04X", easyCap.getDevice().getVendorId(), easyCap.getDevice().getProductId());
			jo.put(fmt, easycapParams);
			final SharedPreferences.Editor edit = pref.edit();
			edit.putString(PREF_EASYCAP_SETTINGS, jo.toString());
			edit.putString(KEY_EASYCAP_DEINTERLACE, Integer.toString(cDe));
			edit.commit();
		} catch (Exception ignored) {

		}
	}

	public void setPreviewSurface(Surface sf) {
		final EasyCap es = easyCap;
		if (es != null) es.setPreviewDisplay(sf);
	}

	public final class LocalBinder extends Binder {
		public EasyCapService getService() {
			return EasyCapService.this;
		}
	}

	public void startForegroundNotice() {
		final Notification notification =
				buildNotification(getString(R.string.app_name), getString(R.string.running));
		startForeground(NTF_ID, notification);
	}


	public void toggleRecording() {
		if (isRecording()) stopRecording();
		else startRecording();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		setTheme(R.style.AppTheme);
		startForegroundNotice();
		if (!StorageAccess.isReady(this)) return;

		final PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		if (pm != null) {
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, EasyCapService.class.getCanonicalName());
			wakeLock.setReferenceCounted(false);
		}

		handler = new Handler(Looper.getMainLooper());

		recorder = new Recorder(this);

		usbMonitor = new USBMonitor(this, deviceListener);

		final List<DeviceFilter> filters = DeviceFilter.getDeviceFilters(this,
				R.xml.device_filter);

		usbMonitor.setDeviceFilter(filters);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		deviceNameInFilename = pref.getBoolean("add_device_name_on_filename_2", false);

		legacyCaptureApi = (pref.getBoolean("hw_use_legacy_api", false) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1);
		audioInputEnabled = pref.getBoolean("enable_audio_input", true);
		migratePreferences();

		registerReceiver(shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));

		sdcardUri = null;
		if (pref.getBoolean("save_to_sdcard", false)) {
			final String sdcardPathUri = pref.getString("sdcard_path_uri", "");

			if (!SettingsActivity.hasPersistedUriPermission(this, sdcardPathUri)) {
				Toast.makeText(this, R.string.sdcard_path_summary, Toast.LENGTH_LONG).show();
			} else {
				sdcardUri = Uri.parse(sdcardPathUri);
				getContentResolver().takePersistableUriPermission(sdcardUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
		}

		usbMonitor.register();
	}

	@Override
	public void onDestroy() {
		stopping = true;
		super.onDestroy();
		try {
			stopPreview();
		} catch (Exception ignored) {
		}
		try {
			if (usbMonitor != null) usbMonitor.destroy();
		} catch (Exception ignored) {
		}
		// Not registered when onCreate stopped early for want of storage.
		if (usbMonitor != null) unregisterReceiver(shutdownReceiver);
		if (handler != null) handler.removeCallbacksAndMessages(null);
		stopForeground(true);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForegroundNotice();
		if (intent != null) {
			final String action = intent.getAction();
			if (ACT_CONTROL_RECORD.equals(action)) {
				toggleRecording();
			} else if (ACT_CONTROL_SNAPSHOT.equals(action)) {
				queueSnapshot();
			}
		}
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		return super.onUnbind(intent);
	}

	public void onStateChanged(int owner) {
		previewOwner = owner;
		audioPlayback = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("audio_playback", true);

		postStatus(isRecording() ? 0 : 1);
		if (easyCap != null)
			easyCap.setPreviewDisplay(null);
		if (easyCap != null)
			postStatus(15);
		else
			postStatus(16);

		postStatus(32);
	}
}
