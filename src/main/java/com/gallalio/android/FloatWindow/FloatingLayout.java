/*
 * Shows the capture service's live preview in a floating overlay window that the user can drag,
 * resize, pinch-zoom and close. The static show keeps one instance through a weak reference,
 * reusing it while it is still reachable, and adds it to the WindowManager. Attaching binds
 * EasyCapService and registers the receivers; detaching undoes all of that and saves the window's
 * size and position to default SharedPreferences, which createParams reads the next time. Status
 * broadcasts from the service update the record button and prompts and rebuild the preview
 * Surface. Touch and scale handling edit the shared layoutParams and push them back through
 * updateViewLayout.
 */
package com.gallalio.android.FloatWindow;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gallalio.android.EasyCap.EasyCap;
import com.gallalio.android.UI.ZoomableTextureView;
import com.gallalio.android.easycaprecorder.EasyCapApplication;
import com.gallalio.android.easycaprecorder.EasyCapService;
import com.gallalio.android.easycaprecorder.MainActivity;
import com.gallalio.android.easycaprecorder.R;
import com.gallalio.android.easycaprecorder.SettingsActivity;
import com.gallalio.android.usb.USBMonitor;

import java.lang.ref.WeakReference;
import java.util.List;

public final class FloatingLayout extends FrameLayout {

    /**
     * Window height divided by width. The default 0.75 matches the 3:4 default height in
     * createParams.
     */
    private float aspectRatio = 0.75f;
    /**
     * Multiplier applied to baseSize by pinch zoom. onScale keeps it between 1 and a display-based
     * maximum, and configuration changes reset it to 1.
     */
    private float scale = 1;
    /**
     * Window position and raw touch point captured on ACTION_DOWN. Drag moves are measured from
     * these, not from the previous move event.
     */
    private float windowStartY;
    private float windowStartX;
    private float touchDownX;
    private float touchDownY;
    /**
     * 160 dp in pixels, the unscaled window width. For example, density 2.0 gives 320 px.
     */
    private final int baseSize;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private final WindowManager windowManager;
    /**
     * Raw touch point and window size captured when a gesture starts on the resize handle.
     */
    private float resizeStartY;
    private float resizeStartX;
    private int resizeStartHeight;
    private int resizeStartWidth;
    private StatusReceiver statusReceiver;
    private ZoomableTextureView textureView;
    /**
     * Starts as the params built in the constructor. onLayout replaces it with the params the
     * window manager actually holds, so later edits reach the live window.
     */
    private WindowManager.LayoutParams layoutParams;
    private EasyCapService service;
    /**
     * Wraps the TextureView's SurfaceTexture and is handed to the service for preview. It is
     * released on texture destruction, on status 15 and 16, and on detach.
     */
    private Surface surface;

    /**
     * Both constructors do the same setup. The detectors route touch input into ScaleListener and
     * GestureListener.
     */
    public FloatingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new GestureListener());
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = createParams(context);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        baseSize = (int) (160.0f * dm.density);
    }

    public FloatingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new GestureListener());
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = createParams(context);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        baseSize = (int) (160.0f * dm.density);
    }

    /**
     * Builds overlay window params from saved preferences, with density-based defaults. For
     * example, at density 3.0 and with nothing saved, the window is 480 x 360 at (50, 50).
     * Top-left gravity makes x and y pixel offsets from the screen's top-left corner, which the
     * drag clamping relies on.
     */
    private static WindowManager.LayoutParams createParams(Context context) {
        WindowManager.LayoutParams p = new WindowManager.LayoutParams();

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Overlay windows need TYPE_APPLICATION_OVERLAY from API 26 on; older releases use the
        // system alert type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            p.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            p.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // NOT_FOCUSABLE leaves key input to whatever is underneath. KEEP_SCREEN_ON holds the
        // display awake while the preview is shown.
        p.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        p.format = PixelFormat.TRANSLUCENT;
        p.gravity = Gravity.LEFT | Gravity.TOP;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        p.width = sp.getInt("_float_window_width", (int) (160.0f * dm.density));
        p.height = sp.getInt("_float_window_height",
                (int) ((160.0f * dm.density) * 3 / 4.0));

        p.x = sp.getInt("_float_window_x", 50);
        p.y = sp.getInt("_float_window_y", 50);

        return p;
    }

    /**
     * Closes the overlay and brings MainActivity back to the front. The service is told first,
     * keyed by this view's hashCode, so it stops drawing into the surface.
     */
    private void closeWindow() {
        if(service != null) {
            service.onPreviewReleased(hashCode());
        }
        try {
            // Removal may fail if the view is already detached; that is ignored so the activity
            // still opens.
            windowManager.removeView(this);
        }catch (Exception e){}
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(getContext(), MainActivity.class);
        // NEW_TASK is required because the view's context is not necessarily an Activity.
        // SINGLE_TOP and CLEAR_TOP reuse an existing MainActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        getContext().startActivity(intent);
    }

    /**
     * Reverses everything onAttachedToWindow set up, then persists geometry. show removes and
     * re-adds the view, so this can run several times per instance.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        final Context context = getContext();
        if(statusReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(statusReceiver);
        }
        // receiver is registered both locally and with the system, so it is unregistered from
        // both. The system call is guarded because it can throw when there is no registration.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        try {
            context.unregisterReceiver(receiver);
        }catch(Exception e){}
        final EasyCapService service = this.service;
        if(service != null)
        {
            service.onPreviewReleased(hashCode());
        }
        try {
            // Unbinding is guarded because it can throw when the bind never succeeded.
            context.unbindService(connection);
        }catch(Exception e){}
        final Surface surface = this.surface;
        if(surface != null) {
            surface.release();
            this.surface = null;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        final WindowManager.LayoutParams layoutParams = this.layoutParams;
        if(layoutParams != null) {
            editor.putInt("_float_window_width", layoutParams.width);
            editor.putInt("_float_window_height", layoutParams.height);
            editor.putInt("_float_window_x", layoutParams.x);
            editor.putInt("_float_window_y", layoutParams.y);
        }
        // commit writes synchronously, so a following createParams sees the saved values.
        editor.commit();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        textureView = findViewById(R.id.uvcCameraTextureView);
        textureView.setSurfaceTextureListener(surfaceListener);
        findViewById(R.id.viewClose).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWindow();
            }
        });
        findViewById(R.id.viewRecord).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(service != null) {
                    v.setEnabled(false);
                    service.toggleRecording();
                }
            }
        });
    }

    /**
     * Runs on every addView, and show removes and re-adds the view, so registrations here pair
     * with the cleanup in onDetachedFromWindow. The status filter's action is the package name.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The same StatusReceiver instance is reused across attaches, so the later unregister
        // matches the earlier registration.
        if(statusReceiver == null) statusReceiver = new StatusReceiver();
        final Context context = getContext();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(context.getPackageName());
        LocalBroadcastManager.getInstance(context).registerReceiver(statusReceiver, intentFilter);
        intentFilter = new IntentFilter();
        intentFilter.addAction("_FloatingLayout_action_hide");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(receiver, intentFilter);
        // Binding is asynchronous; the service field stays null until
        // connection.onServiceConnected runs. Until then the record button and status handling do
        // nothing.
        context.bindService(new Intent(context, EasyCapService.class), connection, Context.BIND_IMPORTANT);
        showButtons();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        scale = 1;
        updateLayoutSize();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Makes the button bar fully visible and schedules it to fade after 1800 ms of no touch.
     */
    private void showButtons()
    {
        final View button = findViewById(R.id.layoutButtons);
        // A fade still running would hide the buttons when it ends.
        button.animate().cancel();
        button.setVisibility(VISIBLE);
        button.setAlpha(1.0f);
        // Removing the pending hide first ensures only one is queued, so the delay restarts from
        // now.
        removeCallbacks(hideButtonsRunnable);
        postDelayed(hideButtonsRunnable, 1800);
    }

    /**
     * Opens or re-opens the single floating preview. Without overlay permission on API 23 and
     * later it returns silently.
     */
    public static void show(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            return;
        }

        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Asks any attached instance to remove itself via the hide action handled by receiver.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("_FloatingLayout_action_hide"));
        final FloatingLayout view;
        final WindowManager.LayoutParams layoutParams;
        if(currentLayout == null || currentLayout.get() == null) {
            view = (FloatingLayout) LayoutInflater.from(context).inflate(R.layout.layout_float, null);
            currentLayout = new WeakReference<FloatingLayout>(view);
            layoutParams = createParams(context);
        }
        else{
            // The reused view is removed before being added again, so onAttachedToWindow
            // re-registers and rebinds. A failed removal just means it was not attached.
            view = (FloatingLayout) currentLayout.get();
            layoutParams = view.layoutParams;
            try {
                windowManager.removeView(view);
            } catch (Exception e){}
        }
        try {
            windowManager.addView(view, layoutParams);
        }catch(Exception e){
            e.printStackTrace();
            Toast.makeText(context, R.string.enter_pip_failed, Toast.LENGTH_LONG).show();
            // If the window cannot be added, closeWindow falls back to opening MainActivity.
            view.closeWindow();
        }
    }

    /**
     * Held weakly so this static does not keep a removed view and its context alive. Once the view
     * is collected, show inflates a fresh one.
     */
    private static WeakReference currentLayout;

    /**
     * Reads the user's chosen ratio as width over height. The preference stores an index into
     * SettingsActivity.aspectRatios as a string. A bad index or unparsable text leaves 0, which
     * callers treat as "use the video frame's own ratio".
     */
    private static double getAspectRatio(Context context)
    {
        double result = 0;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            final String arr = sp.getString("video_aspect_ratio", "0");
            result = SettingsActivity.aspectRatios[Integer.parseInt(arr)];
        }catch(Exception e){}
        return result;
    }

    /**
     * Shifts the view's local drawing rect to screen coordinates, so it can be compared with raw
     * touch coordinates.
     */
    private static boolean isPointInView(View view, int rawX, int rawY) {
        Rect rect = new Rect();
        int[] location = new int[2];
        view.getDrawingRect(rect);
        view.getLocationOnScreen(location);
        rect.offset(location[0], location[1]);
        return rect.contains(rawX, rawY);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Picks up the params object the window manager was given, which in show may differ from
        // the one built in the constructor.
        layoutParams = (WindowManager.LayoutParams) getLayoutParams();
    }

    /**
     * Supplies the bound service. If the application is already exiting, the window removes
     * itself, and that removal triggers the detach cleanup.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            FloatingLayout.this.service = ((EasyCapService.LocalBinder) service).getService();
            final EasyCapApplication app = (EasyCapApplication) FloatingLayout.this.service.getApplication();
            if(app.isExiting())
            {
                FloatingLayout.this.service = null;
                windowManager.removeView(FloatingLayout.this);
            } else{
                // Registers this preview with the service under its hashCode, the same key later
                // passed to onPreviewReleased.
                FloatingLayout.this.service.onStateChanged(FloatingLayout.this.hashCode());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Refers to the outer field; the connection is gone, so the preview is released and
            // the field cleared.
            if(service != null)
            {
                service.onPreviewReleased(FloatingLayout.this.hashCode());
            }
            FloatingLayout.this.service = null;
        }
    };

    /**
     * Starts the preview only when the service is bound, a device is open and no surface exists
     * yet. Otherwise status 15 in StatusReceiver does the same setup later.
     */
    private final TextureView.SurfaceTextureListener surfaceListener =
            new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    if(service != null && service.getEasyCap() != null && FloatingLayout.this.surface == null) {
                        FloatingLayout.this.surface = new Surface(surface);
                        service.setPreviewSurface(FloatingLayout.this.surface);
                        // Frame ratio first. For example, 720 x 480 gives 0.667, but a chosen 16:9
                        // preference overrides it with 1 / 1.778 = 0.5625. setAspectRatio takes
                        // width over height, hence the inverse.
                        aspectRatio = (float)service.getFrameHeight() / service.getFrameWidth();
                        double ratio = getAspectRatio(getContext());
                        if (ratio > 0) {
                            aspectRatio = 1.0f / (float) ratio;
                        }
                        textureView.setAspectRatio(1.0f / aspectRatio, true);
                        updateLayoutSize();
                    }
                }
                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }
                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    if(FloatingLayout.this.surface != null)
                    {
                        FloatingLayout.this.surface.release();
                        FloatingLayout.this.surface = null;
                    }
                    // Returning true lets the TextureView release the SurfaceTexture itself, after
                    // this Surface wrapping it is dropped.
                    return true;
                }
                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            };

    /**
     * Fades the button bar to transparent over 300 ms, then sets it to GONE so it no longer takes
     * touches.
     */
    private final Runnable hideButtonsRunnable = new Runnable() {
        public void run() {
            final View vw = findViewById(R.id.layoutButtons);
            vw.animate()
                    .alpha(0.0f)
                    .setDuration(300)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            vw.setVisibility(GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
        }
    };

    /**
     * Handles both the local hide action sent by show and system SCREEN_OFF. Removing the view
     * triggers onDetachedFromWindow, which does the cleanup.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("_FloatingLayout_action_hide".equals(intent.getAction())
                    || Intent.ACTION_SCREEN_OFF.equals(intent.getAction())
                    ){
                try {
                    windowManager.removeView(FloatingLayout.this);
                }catch(Exception e){}
                return;
            }
        }
    };

    /**
     * Reacts to service broadcasts whose action is the package name. The status extra selects how
     * the record controls, prompts and preview surface change. Broadcasts are ignored while no
     * service is bound or the view is detached.
     */
    private final class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (service == null || !intent.hasExtra(
                    "com.gallalio.android.easycaprecorder_com.gallalio.android.easycaprecorder_EasyCapService_brd_status")
                    || !isAttachedToWindow()) {
                return;
            }

            final int status = intent.getIntExtra(
                    "com.gallalio.android.easycaprecorder_com.gallalio.android.easycaprecorder_EasyCapService_brd_status", -1);
            // -1 is the default getIntExtra returns, so an extra of the wrong type is ignored.
            if (status == -1) return;

            final EasyCap easyCap = service.getEasyCap();

            // Recording controls are enabled only while the service has an open EasyCap device.
            final boolean canRecord = easyCap != null;

            final View rec = findViewById(R.id.viewRecord);

            // status codes broadcast by EasyCapService
            switch (status) {
                // Status 0 shows the recording label and the record-off icon. Status 1 hides the
                // label and shows the record icon. Both re-enable the button the click handler
                // disabled.
                case 0:
                    findViewById(R.id.textViewRecording).setVisibility(VISIBLE);
                    rec.setBackground(context.getResources().getDrawable(R.drawable.ic_record_off_18dp));
                    rec.setEnabled(canRecord);
                    break;
                case 1:
                    findViewById(R.id.textViewRecording).setVisibility(GONE);
                    rec.setBackground(context.getResources().getDrawable(R.drawable.ic_record_18dp));
                    rec.setEnabled(canRecord);
                    break;
                case 18:
                    // Alternates the label between "REC" and empty on each status 18 broadcast.
                    if (TextUtils.isEmpty(((TextView) findViewById(R.id.textViewRecording)).getText())) {
                        ((TextView) findViewById(R.id.textViewRecording)).setText("REC");
                    } else {
                        ((TextView) findViewById(R.id.textViewRecording)).setText("");
                    }
                    break;
                case 32:
                    updateUvcPrompt(context);
                    break;
                // Rebuilds the preview: drops the old Surface, wraps the current texture if there
                // is one, and hands it to the service. The result may be null when the texture is
                // not yet available. The ratio is then recomputed exactly as in
                // onSurfaceTextureAvailable.
                case 15:
                    if(FloatingLayout.this.surface != null)
                    {
                        FloatingLayout.this.surface.release();
                        FloatingLayout.this.surface = null;
                    }

                    final SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
                    if(surfaceTexture != null) {
                        FloatingLayout.this.surface = new Surface(surfaceTexture);
                    }

                    service.setPreviewSurface(FloatingLayout.this.surface);

                    aspectRatio = (float)service.getFrameHeight() / service.getFrameWidth();
                    double ratio = getAspectRatio(context);
                    if (ratio > 0) {
                        aspectRatio = 1.0f / (float) ratio;
                    }
                    textureView.setAspectRatio(1.0f / aspectRatio, true);

                    updateLayoutSize();
                    // Shows either the device prompt or the record button, depending on whether a
                    // device is open.
                    findViewById(R.id.textViewUVCPrompt).setVisibility(canRecord ? GONE : VISIBLE);
                    findViewById(R.id.viewRecord).setVisibility(canRecord ? VISIBLE : GONE);
                    break;
                // Status 16 releases the surface and then falls through to 17's visibility update.
                case 16:
                    if(FloatingLayout.this.surface != null)
                    {
                        FloatingLayout.this.surface.release();
                        FloatingLayout.this.surface = null;
                    }
                    // fall through
                case 17:
                    findViewById(R.id.textViewUVCPrompt).setVisibility(canRecord ? GONE : VISIBLE);
                    findViewById(R.id.viewRecord).setVisibility(canRecord ? VISIBLE : GONE);
                    break;
            }
        }
    }


    /**
     * Picks the prompt text from how many attached USB devices lack permission. The default text
     * stays when there is no service, monitor or device. For example, 3 devices with 1 unpermitted
     * give prompt_1 with (3, 1); 3 with 0 give prompt_2 with 3; all unpermitted give prompt_0.
     */
    private void updateUvcPrompt(Context context) {
        final TextView prompt = findViewById(R.id.textViewUVCPromptInfo);
        prompt.setText(R.string.uvc_device_prompt);
        final EasyCapService service = this.service;
        if(service == null) return;
        final USBMonitor usbm = service.getUsbMonitor();
        if(usbm == null) return;
        final List<UsbDevice> list = usbm.getDeviceList();
        final int size = list.size();
        if(size == 1 && !usbm.hasPermission(list.get(0)))
        {
            prompt.setText(R.string.device_connection_prompt_0);
        }
        else
        if(size > 0) {
            int count = 0;
            for (UsbDevice dev : list) {
                if (!usbm.hasPermission(dev)) count++;
            }
            if (count == 0) {
                prompt.setText(context.getString(R.string.device_connection_prompt_2, size));
            } else if (count == size) {
                prompt.setText(R.string.device_connection_prompt_0);
            } else
                prompt.setText(context.getString(R.string.device_connection_prompt_1, size, count));
        }
    }

    /**
     * Sizes the window from baseSize, scale and aspectRatio. For example, 320 px x 1.5 = 480 wide
     * and 480 x 0.5625 = 270 high. This overwrites any size set by dragging the resize handle.
     */
    private void updateLayoutSize()
    {
        final WindowManager.LayoutParams layoutParams = this.layoutParams;
        layoutParams.width = (int) (baseSize * scale);
        layoutParams.height = (int) ((baseSize * scale) * aspectRatio);
        windowManager.updateViewLayout(FloatingLayout.this, layoutParams);
    }

    private boolean isResizing = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Whether the press lands on the resize handle decides the mode for the whole
                // gesture.
                isResizing = isPointInView(findViewById(R.id.viewResize), (int) event.getRawX(), (int) event.getRawY());
                if(isResizing) {
                    resizeStartX = event.getRawX();
                    resizeStartY = event.getRawY();
                    final WindowManager.LayoutParams layoutParams = this.layoutParams;
                    resizeStartWidth = layoutParams.width;
                    resizeStartHeight = layoutParams.height;
                } else {
                    touchDownX = event.getRawX();
                    touchDownY = event.getRawY();
                    final WindowManager.LayoutParams layoutParams = this.layoutParams;
                    windowStartX = layoutParams.x;
                    windowStartY = layoutParams.y;
                }
                // Keeps the buttons from fading while a finger is down; ACTION_UP reschedules the
                // fade.
                removeCallbacks(hideButtonsRunnable);
                break;
            case MotionEvent.ACTION_UP:
                postDelayed(hideButtonsRunnable, 1800);
                // A press on the resize handle that moves less than 10 px each way is treated as a
                // tap, and a hint to hold and move is shown.
                if(isResizing &&
                        Math.abs(event.getRawX() - resizeStartX) < 10 &&
                        Math.abs(event.getRawY() - resizeStartY) < 10
                )
                {
                    Toast.makeText(getContext(), R.string.hold_and_move, Toast.LENGTH_SHORT).show();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                final Point point = new Point();
                windowManager.getDefaultDisplay().getSize(point);
                final WindowManager.LayoutParams layoutParams = this.layoutParams;
                if(isResizing)
                {
                    // Free resize that does not keep the aspect ratio. It is clamped to at least
                    // 256 px and at most the display size minus 64. The maximum is applied last,
                    // so it wins on a very small display.
                    layoutParams.width = resizeStartWidth + (int) (event.getRawX() - resizeStartX);
                    layoutParams.height = resizeStartHeight + (int) (event.getRawY() - resizeStartY);

                    if (layoutParams.width < 256) {
                        layoutParams.width = 256;
                    }
                    if (layoutParams.height < 256) {
                        layoutParams.height = 256;
                    }
                    if (layoutParams.width > point.x - 64) {
                        layoutParams.width = point.x - 64;
                    }
                    if (layoutParams.height > point.y - 64) {
                        layoutParams.height = point.y - 64;
                    }
                }else{
                    // Keeps a 32 px margin on every side. For example, on a 1080 px wide display
                    // with a 480 px window, x stays within 32..568. If the window is wider than
                    // the display minus 64, the later upper clamp wins.
                    float mLayoutX   = windowStartX + (event.getRawX() - touchDownX);
                    float mLayoutY    = windowStartY + (event.getRawY() - touchDownY);
                    if (mLayoutX < 32) mLayoutX = 32;
                    if (mLayoutY < 32) mLayoutY = 32;
                    if (mLayoutX > (point.x - layoutParams.width - 32)) mLayoutX = (point.x - layoutParams.width - 32);
                    if (mLayoutY > (point.y - layoutParams.height- 32)) mLayoutY = (point.y - layoutParams.height - 32);
                    layoutParams.x = (int) mLayoutX;
                    layoutParams.y = (int) mLayoutY;
                }
                windowManager.updateViewLayout(this, layoutParams);
                break;
        }
        return true;
    }

    private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        /**
         * Multiplies scale by the pinch factor and clamps it, then resizes at the stored aspect
         * ratio. For example, a 1080 x 1920 display with baseSize 320 and aspect 0.75 gives
         * maxScale = min(3.375, 8.0) = 3.375.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            Point point = new Point();
            windowManager.getDefaultDisplay().getSize(point);
            float maxScale = Math.min(
                        (float)point.x / baseSize,
                        (float)point.y / (baseSize * aspectRatio));
            scale *= detector.getScaleFactor();
            if (scale > maxScale)
                scale = maxScale;
            else if (scale < 1) {
                scale = 1;
            }
            final WindowManager.LayoutParams layoutParams = FloatingLayout.this.layoutParams;
            layoutParams.width = (int) (baseSize * scale);
            layoutParams.height = (int) ((baseSize * scale) * aspectRatio);
            windowManager.updateViewLayout(FloatingLayout.this, layoutParams);
            return true;
        }
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Any tap brings the buttons back and reports a click for accessibility.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            showButtons();
            performClick();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            closeWindow();
            return true;
        }

    }
}
