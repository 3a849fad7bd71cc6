/*
 * Shows a loading dialog created through the static showLoading. It builds a translucent dialog,
 * sets its layout, centres the window and stores the dialog in a static field. setMessage and the
 * focus callback both act on that stored instance, so only the most recently created dialog is
 * addressed. showLoading does not call show(); the caller must.
 */
package com.yw.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.yw.yuntrack.R;

public class LoadingDialog extends Dialog {

    private static LoadingDialog instance;

    private Context context = null;

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    public static LoadingDialog showLoading(Context context) {
        instance = new LoadingDialog(context, R.style.translucent);
        instance.setContentView(R.layout.lay_loading);
        WindowManager.LayoutParams lp = instance.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        return instance;
    }

    /**
     * A layout without the message view is skipped silently; the stored instance is returned so
     * calls can chain.
     */
    public LoadingDialog setMessage(String message) {
        TextView txtvMsg = (TextView) instance.findViewById(R.id.txtv_message);
        if (txtvMsg != null) {
            txtvMsg.setText(message);
        }
        return instance;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (instance == null)
            return;
        // An AnimationDrawable cannot run until its window is attached, so the animation is
        // started on focus change rather than at creation.
        ImageView img = (ImageView) instance.findViewById(R.id.loading);
        AnimationDrawable anim = (AnimationDrawable) img.getBackground();
        anim.start();
    }

}
