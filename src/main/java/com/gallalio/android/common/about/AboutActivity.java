/*
 * Shows an about screen for an app name, icon and version that the caller passes in intent extras.
 * startAbout packs the three extras, and onCreate finishes at once unless all of them are present.
 * onCreate then fills format strings from the layout and routes the four buttons to onClick.
 * onClick tells the buttons apart by identity against the fields set in onCreate. An optional
 * brightness extra overrides the window brightness.
 */
package com.gallalio.android.common.about;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.gallalio.android.easycaprecorder.R;

import java.util.Calendar;

public class AboutActivity extends Activity implements OnClickListener {
    /**
     * Reads versionName from the package manager. A null name or any lookup failure yields an
     * empty string.
     */
    public static String getAppVersion(final Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (null == version) return "";
            if (version.length() <= 0) return version;
        } catch (final Exception ex) {
            return "";
        }
        return version;
    }

    /**
     * appName and appIcon are resource ids, not text. The version string is resolved here and sent
     * along, so the receiving screen always finds all three extras it checks for.
     */
    public static void startAbout(final Context context, final int appName, final int appIcon) {
        final Intent i = new Intent(context, AboutActivity.class);
        i.putExtra("app_icon", appIcon);
        i.putExtra("app_name", appName);
        i.putExtra("app_ver", getAppVersion(context));
        context.startActivity(i);
    }

    private Button marketButton;
    private Button websiteButton;
    private Button donateButton;
    private Button closeButton;

    /**
     * Any failure to start the target activity, such as no app handling the URI, is swallowed and
     * the screen stays open. Only the donate button finishes after launching, and only the market
     * intent is started in a new task.
     */
    public void onClick(final View v) {
        try {
            if (v == marketButton) {
                final Uri uri = Uri.parse("market://details?id=" + getPackageName());
                final Intent it = new Intent(Intent.ACTION_VIEW, uri);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it);
            } else if (v == websiteButton) {
                final Uri uri = Uri.parse("http://www.app-homepage.example/");
                final Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            } else if (v == donateButton) {
                final Uri uri = Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_xclick&business=donations@mail.example&item_name=Donate");
                final Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
                finish();
            } else if (v == closeButton) {
                finish();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        final Intent it = getIntent();
        // Without all three extras nothing can be displayed, so the screen closes before any view
        // is wired up.
        if (it == null || !it.hasExtra("app_name") || !it.hasExtra("app_icon") || !it.hasExtra("app_ver")) {
            finish();
            return;
        }
        marketButton = findViewById(R.id.btn_market);
        websiteButton = findViewById(R.id.btn_website);
        donateButton = findViewById(R.id.btn_donate);
        closeButton = findViewById(R.id.btn_close);
        final TextView t_name = findViewById(R.id.tv_app_name);
        final TextView t_ver = findViewById(R.id.tv_version);
        final TextView t_title = findViewById(R.id.tv_app_title);
        final TextView t_copyright = findViewById(R.id.tv_copyright);
        marketButton.setOnClickListener(this);
        websiteButton.setOnClickListener(this);
        donateButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        // The fallback resource ids apply only when an extra is missing, and the check above
        // already rules that out.
        final String appName = getString(it.getIntExtra("app_name", R.string.app_name));
        final Drawable drawable = getResources().getDrawable(it.getIntExtra("app_icon", R.mipmap.ic_launcher));
        // setCompoundDrawables draws with the drawable's existing bounds, so the bounds are set
        // here to its intrinsic minimum size, or the icon would not appear.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        t_name.setText(appName);
        t_name.setCompoundDrawables(drawable, null, null, null);
        // The layout's own text serves as the format pattern: its placeholder receives the app
        // name here and the version on the next line.
        t_title.setText(String.format(t_title.getText().toString(), appName));
        t_ver.setText(String.format(t_ver.getText().toString(), it.getStringExtra("app_ver")));
        t_copyright.setText(String.format(getString(R.string.copyright), Calendar.getInstance().get(Calendar.YEAR)));

        // The default passed to getFloatExtra is the current brightness, so an extra of the wrong
        // type leaves the brightness unchanged.
        if (it.hasExtra("app_Brightness")) {
            final WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
            localLayoutParams.screenBrightness = it.getFloatExtra("app_Brightness", localLayoutParams.screenBrightness);
            getWindow().setAttributes(localLayoutParams);
        }
    }
}
