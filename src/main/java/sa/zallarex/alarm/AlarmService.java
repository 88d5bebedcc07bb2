/*
 * A queued background service that forwards each incoming intent's data string as the "alarm"
 * extra of an ordered broadcast. AlarmReceiver parses that extra.
 */
package sa.zallarex.alarm;

import android.app.IntentService;
import android.content.Intent;

public class AlarmService extends IntentService {
    public static final String BROADCAST = "sa.zallarex.alarm.AlarmService.BROADCAST";
    /**
     * One Intent instance is reused, and its "alarm" extra is overwritten on each call.
     */
    private Intent broadcast = new Intent(BROADCAST);

    public AlarmService() {
        super("AlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        broadcast.putExtra("alarm", intent.getDataString());
        sendOrderedBroadcast(broadcast, null);
    }
}
