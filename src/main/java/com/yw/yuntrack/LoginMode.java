/*
 * Lets the user pick how to sign in: each of the three buttons opens Login with a loginMode extra
 * of 1, 2 or 3, and this screen stays open beneath it. The background and buttons take their
 * resources from the app's style config. In locales whose string contains "zh", a privacy dialog
 * blocks the screen until it is accepted, and acceptance is remembered in the Privacy preference.
 */
package com.yw.yuntrack;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.utils.PrefsHelper;

import java.util.Locale;

public class LoginMode extends BaseActivity implements View.OnClickListener {

    /**
     * Same object as this, set in onCreate and used as the Intent context in onClick.
     */
    private LoginMode loginActivity;


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_single:
                Intent deviceLogin = new Intent(loginActivity, Login.class);
                deviceLogin.putExtra("loginMode", 1);
                startActivity(deviceLogin);
                break;
            case R.id.login_multiple:
                Intent accountLogin = new Intent(loginActivity, Login.class);
                accountLogin.putExtra("loginMode", 2);
                startActivity(accountLogin);
                break;
            case R.id.login_demo:
                Intent plateLogin = new Intent(loginActivity, Login.class);
                plateLogin.putExtra("loginMode", 3);
                startActivity(plateLogin);
                break;
        }
    }

    // Apply theme on activity
    private void applyTheme() {
        View view = findViewById(R.id.bg_splash);
        view.setBackgroundResource(App.getInstance().getStyleConfig().getLevelBackgroundRes());
        view = findViewById(R.id.login_single);
        view.setBackgroundResource(App.getInstance().getStyleConfig().getLevelDescRes());
        view = findViewById(R.id.login_multiple);
        view.setBackgroundResource(App.getInstance().getStyleConfig().getLevelTitleRes());
        ((Button) view).setTextColor(getResources().getColor(App.getInstance().getStyleConfig().getLevelDrawableRes()));
        view = findViewById(R.id.login_demo);
        view.setBackgroundResource(App.getInstance().getStyleConfig().getLevelTitleRes());
        ((Button) view).setTextColor(getResources().getColor(App.getInstance().getStyleConfig().getLevelDrawableRes()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_mode);

        loginActivity = this;

        findViewById(R.id.login_single).setOnClickListener(this);
        findViewById(R.id.login_multiple).setOnClickListener(this);
        findViewById(R.id.login_demo).setOnClickListener(this);

        applyTheme();

        // For Chinese locales, the user has to accept the privacy notice first
        if (Locale.getDefault().toString().toLowerCase().contains("zh") && !PrefsHelper.getInstance().getBoolean("Privacy")) {
            TextView tv = new TextView(this);
            tv.setPadding(20, 20, 20, 20);
            String notice = getResources().getString(R.string.privacy_notice);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            // Html.fromHtml turns the notice markup into styled text, and LinkMovementMethod makes
            // any links in it clickable.
            tv.setText(Html.fromHtml(notice));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.privacy_title);
            builder.setView(tv);
            builder.setPositiveButton(R.string.privacy_agree, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PrefsHelper.getInstance().putBoolean("Privacy", true);
                }
            });
            builder.setNegativeButton(R.string.privacy_disagree, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LoginMode.this.finish();
                }
            });
            AlertDialog dialog = builder.create();
            // Not cancelable, so Back or a tap outside cannot dismiss it; agree stores Privacy so
            // the dialog never returns, and disagree finishes the screen.
            dialog.setCancelable(false);
            dialog.show();
        }
    }
}
