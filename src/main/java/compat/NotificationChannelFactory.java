/*
 * Creates a NotificationChannel, a type added in API 26, for which the class is marked.
 */
package compat;

import android.annotation.TargetApi;
import android.app.NotificationChannel;

@TargetApi(26)
public class NotificationChannelFactory {

	public static NotificationChannel create(String id, CharSequence name, int importance) {
		return new NotificationChannel(id, name, importance);
	}
}
