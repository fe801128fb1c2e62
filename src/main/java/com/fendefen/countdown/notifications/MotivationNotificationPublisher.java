/*
 * Posts a daily summary notification that lists each addiction whose date is still in the future,
 * with the days left rounded to whole days. A timestamp in default shared preferences throttles
 * it. That timestamp is updated only when a notification is actually posted, so a run with nothing
 * to list does not delay the next one. Tapping the notification or pressing Open sends the summary
 * text to MainActivity.
 */
package com.fendefen.countdown.notifications;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.fendefen.countdown.MainActivity;
import com.fendefen.countdown.R;
import com.fendefen.countdown.data.AddictionDatabase;
import com.fendefen.countdown.models.Addiction;
import com.fendefen.countdown.models.ResultCodes;

import java.util.ArrayList;
import java.util.Calendar;

import org.joda.time.Seconds;

public class MotivationNotificationPublisher extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Calendar cal = Calendar.getInstance();
		if (cal.get(Calendar.HOUR_OF_DAY) != ResultCodes.MOTIVATION_HOUR) {
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing value reads as 0, so the first run always passes the interval check.
		long lastMotivationTime = prefs.getLong("lastMotivationTime", 0);
		long timeInterval = cal.getTimeInMillis() - lastMotivationTime;
		// at most one motivation notification per 23 hours
		if (timeInterval < 82800000L) {
			return;
		}
		AddictionDatabase database = new AddictionDatabase(context);
		ArrayList<Addiction> addictions = database.getAddictions();
		String info = "";

		boolean send = false;
		for (int i = 0; i < addictions.size(); i++) {
			// This is the number of seconds from now to the addiction's dateTime, divided by
			// 86,400, so a future date gives a positive day count: 129,600 s gives 1.5.
			double diff = (double) Seconds.secondsBetween(org.joda.time.DateTime.now(), addictions.get(i).dateTime).getSeconds() / 60.0 / 60.0 / 24.0;
			if (diff > 0) {
				if (info.length() > 0) {
					info += ", ";
				}
				// %.0f rounds to whole days: 1.5 becomes "2 days", 1.2 becomes "1 day", and 0.3
				// becomes "0 days", because any positive diff is listed.
				String val = String.format("%.0f", diff);
				String days = val.equals("1") ? " day" : " days";
				info += addictions.get(i).name + ": " + val + days;
				send = true;
			}
		}
		if (send) {
			NotificationManagerCompat nm = NotificationManagerCompat.from(context);
			NotificationCompat.Builder b = new NotificationCompat.Builder(context, NotifyManager.DailyChannelID);
			b.setContentTitle("Today");
			b.setContentText(info);
			b.setSmallIcon(R.drawable.ic_toolbar);

			Intent viewIntent = new Intent(context, MainActivity.class);
			viewIntent.putExtra(ResultCodes.EXTRA_ACTION, ResultCodes.ACTION_MOTIVATION);
			viewIntent.putExtra(ResultCodes.EXTRA_MESSAGE, info);
			viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// One PendingIntent serves as both the content intent and the Open action;
			// FLAG_UPDATE_CURRENT refreshes its message extra on each run.
			PendingIntent openIntent = PendingIntent.getActivity(context, ResultCodes.REQUEST_CODE, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			b.setContentIntent(openIntent);
			b.addAction(R.drawable.ic_visibility_white_24dp, "Open", openIntent);


			// The fixed id 1147 makes each summary replace the previous one rather than pile up.
			nm.notify(1147, b.build());

			SharedPreferences.Editor edit = prefs.edit();
			edit.putLong("lastMotivationTime", cal.getTimeInMillis());
			edit.apply();
		}
	}

}
