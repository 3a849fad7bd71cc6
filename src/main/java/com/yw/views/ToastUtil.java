/*
 * Builds custom toasts from the application-wide context. Both methods inflate the same toast
 * layout, put the text into it, and anchor it bottom-centre 80 pixels up. They return the toast
 * without showing it, so the caller must call show(). The static field holds only the most
 * recently built toast.
 */
package com.yw.views;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.yw.yuntrack.App;
import com.yw.yuntrack.R;

public class ToastUtil {
    static Toast toast;

    /**
     * Uses the application context, so it works without an activity; unlike showText, it sets a
     * right-to-left text direction.
     */
    public static Toast showResText(int resId) {
        toast = new Toast(App.getInstance().getApplicationContext());
        // The y offset of 80 is in pixels and lifts the toast above the bottom edge.
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 80);
        LayoutInflater inflater = (LayoutInflater) App.getInstance().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View toastLayout = inflater.inflate(R.layout.lay_toast, null);
        TextView txtv = (TextView) toastLayout.findViewById(2131165417);
        txtv.setTextDirection(View.TEXT_DIRECTION_RTL);
        txtv.setText(resId);
        toast.setView(toastLayout);
        toast.setDuration(1500);
        return toast;
    }

    public static Toast showText(String text) {
        toast = new Toast(App.getInstance().getApplicationContext());
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 80);
        LayoutInflater inflater = (LayoutInflater) App.getInstance().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View toastLayout = inflater.inflate(R.layout.lay_toast, null);
        TextView txtv = (TextView) toastLayout.findViewById(2131165417);
        txtv.setText(text);
        toast.setView(toastLayout);
        toast.setDuration(1500);
        return toast;
    }
}
