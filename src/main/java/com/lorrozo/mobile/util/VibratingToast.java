/*
 * Toast subclass whose constructor vibrates the device for 300 ms, at amplitude 10 on API 26 and
 * later, and then shows a standard text toast with the given text and duration.
 */
package com.lorrozo.mobile.util;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.Toast;

class VibratingToast extends Toast {
    VibratingToast(Context context, CharSequence text, int duration){
        super(context);

        Vibrator vibe = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibe.vibrate(VibrationEffect.createOneShot(300, 10));
        else vibe.vibrate(300);

        makeText(context, text, duration).show();
    }
}
