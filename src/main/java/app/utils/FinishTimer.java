/*
 * Countdown timer that ignores ticks and, when time runs out, calls the one finish listener set on
 * it.
 */
package app.utils;

import android.os.CountDownTimer;

public class FinishTimer extends CountDownTimer {
    
    FinishListener listener;

    public FinishTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    @Override
    public void onFinish() {
        // A listener must be set before the countdown ends, since it is called without a null
        // check.
        listener.onFinished();
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }
    
    public void setOnFinishListener(FinishListener listener) {
        this.listener = listener;
    }
    
    public static interface FinishListener {
        void onFinished();
    }
}
