/*
 * Starts AlarmResetService so that alarms are registered again. It does this for any intent it
 * receives, without checking the action.
 */
package sa.zallarex.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent mServiceIntent = new Intent(context, AlarmResetService.class);
        context.startService(mServiceIntent);
    }
}
