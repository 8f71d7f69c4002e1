/*
 * Settings screen with three actions: a close button that navigates up to the parent, a row that
 * opens the system notification settings for this app, and a row that starts a feedback email.
 * onCreate builds a SettingsPresenter over the shared KeyVal store and sets the layout. It then
 * looks up the views, and only after that attaches their listeners.
 */
package com.lorrozo.mobile.ui.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.core.app.NavUtils;

import com.lorrozo.mobile.R;
import com.lorrozo.mobile.data.dal.KeyVal;
import com.lorrozo.mobile.ui.base.BaseActivity;

public class SettingsActivity extends BaseActivity implements ISettingsView {

    ImageButton closeView;
    RelativeLayout manageNotifications;
    SettingsPresenter presenter;
    String helpUrl = "http://help.example";
    String feedbackUrl = "mailto:feedback@example.com?subject=Android+app+feedback";
    SettingsActivity settingsActivity;
    RelativeLayout helpButton;
    RelativeLayout feedbackButton;
    private View.OnClickListener closeViewListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NavUtils.navigateUpFromSameTask(settingsActivity);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.presenter = new SettingsPresenter(KeyVal.getSharedInstance(this));
        settingsActivity = this;
        // Must come before initializeViews, since findViewById returns null until a layout is set.
        setContentView(R.layout.activity_settings);

        initializeViews();
        // Runs after initializeViews because each listener is attached to a view found there.
        initializeListeners();
    }

    private void initializeViews() {
        closeView = findViewById(R.id.close_view_button);
        manageNotifications = findViewById(R.id.manageNotifications);
        feedbackButton = findViewById(R.id.feedbackLink);
    }

    private void initializeListeners() {
        closeView.setOnClickListener(closeViewListener);
        manageNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                // Below API 26 the settings screen is given the package name and uid under the
                // extras app_package and app_uid. From API 26 it reads the package from
                // Settings.EXTRA_APP_PACKAGE.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    intent.putExtra("app_package", getPackageName());
                    intent.putExtra("app_uid", getApplicationInfo().uid);
                }
                else {
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                }

                startActivity(intent);
            }
        });

        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI is handled by email apps, with recipient and
                // subject taken from feedbackUrl.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(feedbackUrl));
                startActivity(intent);
            }
        });
    }
}
