package com.melvotix.vivokeyapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows toasts from any thread, posting to the main thread when needed.
 */
public class Toaster {
    private Context mContext;
    private Handler mHandler;

    private int mGravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

    /**
     * Handler() binds to the looper of the constructing thread and throws on a thread without one.
     * Off-thread toasts appear on that thread, so construct this on the main thread.
     */
    public Toaster(Context ctx) {
        mContext = ctx;
        mHandler = new Handler();
    }

    /**
     * Only the post happens on the new thread. The toast itself is built and shown on the
     * handler's looper.
     */
    private void runRunnable(final Runnable _runnable) {
        Thread t = new Thread(){
            @Override
            public void run() {
                mHandler.post(_runnable);
            }
        };
        t.start();
        t.interrupt();
    }

    public void showToast(int _resId, int _duration) {
        showToast(mContext.getResources().getString(_resId), _duration);
    }

    public void showToast(final CharSequence _text, final int _duration) {
        // Toasts must be built and shown on a looper thread. On the main thread they are shown
        // straight away.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            //UI Thread
            makeToast(mContext, _text, _duration).show();
        } else {
            //Not in Ui Thread
            runRunnable(new Runnable() {
                @Override
                public void run() {
                    makeToast(mContext, _text, _duration).show();
                }
            });
        }
    }

    //***********PRIVATE******************

    private Toast makeToast(final Context _context, final CharSequence _text, final int _duration) {
        Toast toast = Toast.makeText(_context, _text, _duration);
        View toastView = toast.getView();
        TextView msgTextView = toastView == null ? null : (TextView) toastView.findViewById(android.R.id.message);
        // If the toast has no view (text toasts from Android 11 on) or no standard message view,
        // the text keeps its default gravity.
        if (msgTextView != null) {
            msgTextView.setGravity(mGravity);
        }
        return toast;
    }
}
