// Replacement of the short name androidx.g.a.a_2 (the local broadcast manager), handing on to
// androidx.localbroadcastmanager.content.LocalBroadcastManager: every instance works on the one
// LocalBroadcastManager.getInstance, so the short names and the real class reach the same receivers.
package androidx.g.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class a_2 {
    final LocalBroadcastManager manager;

    a_2(Context context) {
        manager = LocalBroadcastManager.getInstance(context);
    }

    /** getInstance */
    public static a_2 a(Context context) {
        return new a_2(context);
    }

    /** registerReceiver */
    public void a(BroadcastReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }

    /** unregisterReceiver */
    public void a(BroadcastReceiver receiver) {
        manager.unregisterReceiver(receiver);
    }

    /** sendBroadcast */
    public boolean a(Intent intent) {
        return manager.sendBroadcast(intent);
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        manager.unregisterReceiver(receiver);
    }

    public boolean sendBroadcast(Intent intent) {
        return manager.sendBroadcast(intent);
    }
}
