/*
 * Launch screen that starts device registration through MainPresenter on creation. When the
 * presenter reports success, it goes to the feature selector if a user is active, carrying its own
 * launch extras over, and to login otherwise. It finishes itself in either case. On failure it
 * shows the error text and a retry button. registerDevice(View) starts registration again.
 */
package com.lorrozo.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrozo.mobile.R;
import com.lorrozo.mobile.ui.featureselector.FeatureSelectorActivity;
import com.lorrozo.mobile.ui.login.LoginActivity;

public class MainActivity extends AppCompatActivity implements IMainActivity {

    private static final String TAG = "MenuActivity";
    /**
     * Created fresh in each onCreate and handed this activity, so callbacks always reach the
     * instance that started the request.
     */
    IMainPresenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration starts on every creation, including recreation after rotation; only the
        // live activity goes on.
        setContentView(R.layout.activity_main);
        mPresenter = new MainPresenter(this);
        mPresenter.registerDevice();
    }

    @Override
    public void onDeviceRegister() {
        // A registration started before a recreation reports to the destroyed activity too.
        if (isDestroyed()) {
            return;
        }
        // If we have a user logged in, take them to the feature selector.  Otherwise, to the login screen.
        if (mPresenter.getActiveUser() != null) {
            Log.d(TAG, "Active user found.");
            Intent intent = new Intent(this, FeatureSelectorActivity.class);
            // Forwarding the extras lets the feature selector see whatever this activity was
            // launched with.
            if (getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
            startActivity(intent);
            // Finishing removes this screen from the back stack, so Back from the next screen does
            // not return here.
            finish();
        } else {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    @Override
    public void showProgress() {
        findViewById(R.id.main_progress_bar).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        // INVISIBLE keeps the bar's space in the layout, so nothing shifts when it toggles.
        findViewById(R.id.main_progress_bar).setVisibility(View.INVISIBLE);
    }

    @Override
    public void showError(String error) {
        TextView errorTextView = findViewById(R.id.main_text_error);
        // A null message falls back to the generic connection error string.
        if (error == null) {
            errorTextView.setText(R.string.main_activity_connection_error);
        }
        else {
            errorTextView.setText(error);
        }
        errorTextView.setVisibility(View.VISIBLE);
        findViewById(R.id.main_retry_button).setVisibility(View.VISIBLE);
    }

    /**
     * Takes a View so it fits a layout onClick handler; the view itself is ignored.
     */
    public void registerDevice(View view) {
        mPresenter.registerDevice();
    }

    @Override
    public void hideError() {
        findViewById(R.id.main_text_error).setVisibility(View.INVISIBLE);
        // The retry button uses GONE and takes no space, while the error text stays INVISIBLE and
        // keeps its place.
        findViewById(R.id.main_retry_button).setVisibility(View.GONE);
    }
}
