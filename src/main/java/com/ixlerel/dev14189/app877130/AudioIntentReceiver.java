/*
 * Broadcast receiver whose onReceive returns at once, doing nothing with any intent it receives.
 */
package com.ixlerel.dev14189.app877130;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
