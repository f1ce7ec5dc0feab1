package com.welnedor.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welnedor.R;

/**
 * A bar at the bottom of the activity's content with a message and a button. It stays until its
 * button is clicked.
 */
public class MessageBar {

	/** Colours of the bar: an alert, and a plain message. */
	private static final int ALERT_COLOR = 0xFFB71C1C;
	private static final int MESSAGE_COLOR = 0xFF323232;

	public static interface OnMessageClickListener {
		void onMessageClick();
	}

	private View bar;

	/**
	 * Return the message bar of the activity
	 * @param activity
	 * @return
	 */
	public static MessageBar getInstance(Activity activity) {
		return new MessageBar();
	}

	/**
	 * Add the bar to the activity's content, or take the one already there
	 * @param activity
	 * @param alert
	 *            - true to colour it as an alert
	 */
	public void init(Activity activity, boolean alert) {
		bar = activity.findViewById(R.id.messagebar);
		if (bar == null) {
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			bar = activity.getLayoutInflater().inflate(R.layout.messagebar, content).findViewById(R.id.messagebar);
		}
		bar.setBackgroundColor(alert ? ALERT_COLOR : MESSAGE_COLOR);
	}

	/**
	 * Show the message until the button is clicked
	 * @param message
	 * @param button
	 *            - the text of the button
	 * @param icon
	 *            - a drawable for the button, -1 for none
	 * @param listener
	 *            - called once the button hides the bar, may be null
	 */
	public void show(String message, String button, int icon, final OnMessageClickListener listener) {
		((TextView) bar.findViewById(R.id.mbMessage)).setText(message);
		Button mbButton = (Button) bar.findViewById(R.id.mbButton);
		mbButton.setText(button);
		mbButton.setCompoundDrawablesWithIntrinsicBounds(icon == -1 ? 0 : icon, 0, 0, 0);
		mbButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bar.setVisibility(View.GONE);
				if (listener != null) {
					listener.onMessageClick();
				}
			}
		});
		bar.setVisibility(View.VISIBLE);
		bar.bringToFront();
	}
}
