/*
 * Turns a broadcast carrying goal details into a notification with an open tap and a Share action,
 * and both of them launch MainActivity. A per-category entry in default shared preferences holds
 * the last goal value notified, so the same value is not notified twice for one category; that
 * entry is written only after the notification is posted.
 */
package com.fendefen.countdown.notifications;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.fendefen.countdown.MainActivity;
import com.fendefen.countdown.R;
import com.fendefen.countdown.models.ResultCodes;

public class GoalNotificationPublisher extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManagerCompat nm = NotificationManagerCompat.from(context);
		// Every field comes from the extras; all but id are strings, and id serves both as the
		// notification id and as the basis for both request codes.
		Bundle extras = intent.getExtras();
		String title = extras.getString("title");
		String content = extras.getString("content");
		String categoryID = extras.getString(ResultCodes.EXTRA_CATEGORY_ID);
		String adcID = extras.getString("adcID");
		String goalID = extras.getString("goalID");
		String goalToShare = extras.getString(ResultCodes.EXTRA_LAST_SHARED);
		int id = extras.getInt("id");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The key is the category ID plus the suffix, so each category keeps its own last value;
		// the empty default lets a category's first goal pass unless goalToShare is itself empty.
		String prevShared = prefs.getString(categoryID + ResultCodes.LAST_SHARED_SUFFIX, "");
		if (!prevShared.equals(goalToShare)) {
			// Both IDs must be present and non-empty, otherwise the broadcast is dropped without
			// notifying or recording anything.
			if (adcID != null && goalID != null) {
				if (adcID.length() > 0 && goalID.length() > 0) {
					NotificationCompat.Builder b = new NotificationCompat.Builder(context, NotifyManager.EventChannelID);
					b.setContentTitle(title);
					b.setContentText(content);
					b.setSmallIcon(R.drawable.ic_toolbar);
					// The tap target carries only the open action and the category and adc IDs;
					// the share intent below also carries goalID and goalToShare.
					Intent viewIntent = new Intent(context, MainActivity.class);
					viewIntent.putExtra(ResultCodes.EXTRA_ACTION, ResultCodes.ACTION_OPEN);
					viewIntent.putExtra(ResultCodes.EXTRA_CATEGORY_ID, categoryID);
					viewIntent.putExtra("adcID", adcID);
					// CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top of the
					// task rather than stacking a new one, so it gets these extras through
					// onNewIntent.
					viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

					// Each notification's own id (negated for Share) as request code, so no other
					// notification's extras replace these.
					PendingIntent openIntent = PendingIntent.getActivity(context, id, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					b.setContentIntent(openIntent);
					Intent viewIntent2 = new Intent(context, MainActivity.class);

					viewIntent2.putExtra(ResultCodes.EXTRA_ACTION, ResultCodes.ACTION_SHARE);
					viewIntent2.putExtra(ResultCodes.EXTRA_CATEGORY_ID, categoryID);
					viewIntent2.putExtra("adcID", adcID);
					viewIntent2.putExtra("goalID", goalID);
					viewIntent2.putExtra("goalToShare", goalToShare);
					viewIntent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					PendingIntent shareIntent = PendingIntent.getActivity(context, -id, viewIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
					b.addAction(R.drawable.ic_reply_white_24dp, "Share", shareIntent);
					// Posting again with the same id replaces the earlier notification for that
					// id.
					nm.notify(id, b.build());

					// This is recorded after posting, so a later broadcast with the same
					// goalToShare for this category is skipped by the check above.
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString(categoryID + ResultCodes.LAST_SHARED_SUFFIX, goalToShare);
					edit.apply();
				}
			}
		}
	}

}
