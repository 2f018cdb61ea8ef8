/*
 * Shows server text lines either as a custom toast or, when the broadcast flag is set, as a local
 * broadcast with action SERVER_MESSAGE and category EVENT_SERVER_MANAGER for another component to
 * display. Both public entry points replace literal backslash-n sequences with spaces before use.
 * Toast work is posted to the caller's Handler, so views are shown on that handler's thread.
 * showServerMessage can add cover art, either a resource id or an image URL, while
 * showServerMessages drops art and lays out any number of lines. The broadcast manager is fetched
 * on first use and cached in a static field shared by both methods.
 */
package com.garmerex.android.squeezectrl;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

/**
 * Displays a message sent by the server.
 */
final class ServerMessageHelper {

	private static LocalBroadcastManager broadcastManager;

	/**
	 * Runs on the handler's thread. A Number cover is used as a drawable resource id and any other
	 * cover is cast to String and loaded as a URL through the shared image loader. Art is shown
	 * only when both the cover and its view are non-null.
	 */
	private static void showToastWithImage(final Context context, Handler handler, final View toastView, final Object cover, final ImageView coverArtView) {
		handler.post(
				new Runnable() {
					@Override
					public void run() {
						// Check if there is image to be displayed.
						if (cover != null && coverArtView != null) {
							coverArtView.setVisibility(View.VISIBLE);
							if (cover instanceof Number) {
								coverArtView.setImageResource(((Number) cover).intValue());
							} else {
								SqueezeCtrl.imageLoader.displayImage((String) cover, coverArtView, SqueezeCtrl.imageOptions);
							}
						}

						final Toast toast = new Toast(context);
						// Top-centred, pushed down 60 dp converted to pixels; at density 2.0 the
						// offset is 120 px.
						toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) (60 * SqueezeCtrl.density));
						toast.setDuration(Toast.LENGTH_SHORT);
						toast.setView(toastView);
						toast.show();
					}
				}
				);
	}


	/**
	 * The message is shown exactly as given, with none of the backslash-n replacement done by the
	 * other methods.
	 */
	static void showToast(final Context context, final Handler handler, final String message) {
		handler.post(
				new Runnable() {
					@Override
					public void run() {
						Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
						toast.show();
					}
				}
				);
	}

	/**
	 * Either line may be null and is then left out. The cover goes into the broadcast as an int or
	 * String extra under the same "coverArt" key, or into the toast's image view.
	 */
	static void showServerMessage(final Context context, Handler handler, boolean broadcast, final String line1, final Object cover, final String line2) {
		if (broadcast) {
			ArrayList<String> messages = new ArrayList<>();

			if (line1 != null) {
				// The pattern matches a backslash followed by "n", not a newline character, so
				// "Now\nPlaying" written with a literal backslash becomes "Now Playing".
				messages.add(line1.replaceAll("\\\\n", " "));
			}
			if (line2 != null) {
				messages.add(line2.replaceAll("\\\\n", " "));
			}

			Intent intent = new Intent("com.garmerex.android.squeezectrl.SERVER_MESSAGE")
					.addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER")
					.putExtra("messages", messages.toArray(new String[messages.size()]))
					;

			if (cover != null) {
				if (cover instanceof Number) {
					intent.putExtra("coverArt", ((Number) cover).intValue());
				} else {
					intent.putExtra("coverArt", (String) cover);
				}
			}

			if (broadcastManager == null) {
				broadcastManager = LocalBroadcastManager.getInstance(context);
			}

			broadcastManager.sendBroadcast(intent);
		} else {
			// Inflated without a parent because the view becomes the toast's own view; a line view
			// is made visible only when its text is non-null.
			View toastView = LayoutInflater.from(context).inflate(R.layout.server_message, null);
			TextView line1View = toastView.findViewById(R.id.text_top);
			TextView line2View = toastView.findViewById(R.id.text_bottom);
			ImageView coverArtView = toastView.findViewById(R.id.cover_art);

			if (line1 != null) {
				line1View.setVisibility(View.VISIBLE);
				line1View.setText(line1.replaceAll("\\\\n", " "));
			}

			if (line2 != null) {
				line2View.setVisibility(View.VISIBLE);
				line2View.setText(line2.replaceAll("\\\\n", " "));
			}

			showToastWithImage(context, handler, toastView, cover, coverArtView);
		}
	}


	/**
	 * Each message is cast to String, so any non-String argument throws ClassCastException; null
	 * messages are skipped in both paths.
	 */
	static void showServerMessages(final Context context, Handler handler, boolean broadcast, final Object... messages) {
		if (broadcast) {
			ArrayList<String> parcel = new ArrayList<>();

			for (Object message : messages) {
				String msg = (String) message;

				if (msg != null) {
					parcel.add(msg.replaceAll("\\\\n", " "));
				}
			}

			if (broadcastManager == null) {
				broadcastManager = LocalBroadcastManager.getInstance(context);
			}
			broadcastManager.sendBroadcast(
					new Intent("com.garmerex.android.squeezectrl.SERVER_MESSAGE")
					.addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER")
					.putExtra("messages", parcel.toArray(new String[parcel.size()]))
					);
		} else {
			LinearLayout toastView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.server_message, null);
			TextView line1View = toastView.findViewById(R.id.text_top);
			TextView line2View = toastView.findViewById(R.id.text_bottom);
			View coverArtView = toastView.findViewById(R.id.cover_art);
			// Counts only non-null messages: the first two fill the top and bottom text views and
			// each later one gets a new TextView appended.
			int lineNumber = 0;

			// This is not displayed.
			coverArtView.setVisibility(View.GONE);

			for (Object message : messages) {
				String msg = (String) message;

				if (msg != null) {
					switch (lineNumber) {
						case 0:
							line1View.setVisibility(View.VISIBLE);
							line1View.setText(msg.replaceAll("\\\\n", " "));
							break;

						case 1:
							line2View.setVisibility(View.VISIBLE);
							line2View.setText(msg.replaceAll("\\\\n", " "));
							break;

						default:
							TextView line = new TextView(context);

							// Width is 120 dp rounded to pixels; at density 1.5 this is 180 + 0.5,
							// truncated to 180 px.
							line.setLayoutParams(new ViewGroup.LayoutParams((int) (120 * SqueezeCtrl.density + 0.5f), ViewGroup.LayoutParams.WRAP_CONTENT));
							line.setGravity(Gravity.CENTER_HORIZONTAL);
							line.setText(msg.replaceAll("\\\\n", " "));

							// The single-argument setTextAppearance exists only from API 23, so
							// older releases use the context-taking form.
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
								line.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Small);
							} else {
								//noinspection deprecation
								line.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Small);
							}

							toastView.addView(line);
					}

					lineNumber++;
				}
			}

			// No toast is shown when no messages were given or all were null, whereas the
			// broadcast path sends even an empty array.
			if (lineNumber > 0) {
				showToastWithImage(context, handler, toastView, null, null);
			}
		}
	}
}
