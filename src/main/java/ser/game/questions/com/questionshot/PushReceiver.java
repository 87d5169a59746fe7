package ser.game.questions.com.questionshot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Receives the messages that GCM delivers to the app, whose extras are all text, and hands them on
 * to the open screen as the local broadcast "pushNotification".
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent push = new Intent("pushNotification");
        push.putExtra("flag", intent.getStringExtra("flag"));
        push.putExtra("players", intent.getStringExtra("players"));
        push.putExtra("questions", intent.getStringExtra("questions"));
        // The screens read these two as numbers.
        for (String key : new String[]{"id_player", "number_question"}) {
            if (intent.getStringExtra(key) != null) {
                push.putExtra(key, Integer.parseInt(intent.getStringExtra(key)));
            }
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(push);
    }
}
