/*
 * Shows the privacy consent dialog built from string resources, posting the work to the given
 * Handler so the dialog is created on that handler's thread. When skipping is allowed and consent
 * is already recorded in the "privacy2" preference or in the in-memory accepted flag, no dialog
 * appears. Otherwise the checkbox writes that preference as it toggles, OK sets accepted and calls
 * the listener's update, and cancelling calls its reset. The static state field holds the
 * GameContext from the last showPrivacy call.
 */
package com.alleto.boomballons;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import app.consent.ConsentBase;
import app.game.Assets;
import app.game.StateListener;

public class PrivacyDialog extends ConsentBase {
	static GameContext state;

	public static void showPrivacy(final GameContext _state, final Activity activity, Handler handler, final boolean allowSkip, final boolean adsFree, final StateListener stateListener) {
		state = _state;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The body is followed by the licence text or the advertising text, depending on
				// Assets.enabled. The about text is added only when allowSkip is set and adsFree
				// is not.
				String text = "" + activity.getString(R.string.priv_body);

				if (Assets.enabled) {
					text += activity.getString(R.string.priv_licence);
				} else {
					text += activity.getString(R.string.priv_adv_family);
				}
				if (allowSkip && !adsFree) {
					text += activity.getString(R.string.priv_about);
				}
				showPrivacyDialog(activity, R.string.priv_title, text, "privacy2", allowSkip, stateListener, _state);
			}
		});
	}

	public static void revokePrivacy(GameContext state) {
		// Clears both the stored preference and the in-memory flag, so the next dialog is shown
		// even when skipping is allowed. The key must match the one passed by showPrivacy.
		state.prefs.setBoolean("privacy2", false);
		accepted = false;
	}

	private static boolean showPrivacyDialog(final Context context, int title, String body, final String preference, boolean allowSkip, final StateListener stateListener, final GameContext state) {
		// When skipped, update is still called so the caller goes on as after acceptance. The
		// method returns false here and true once the dialog is shown.
		if (allowSkip && (state.prefs.getBoolean(preference) || accepted)) {
			if (stateListener != null) {
				stateListener.update();
			}
			return false;
		}

		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		try {
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		} catch (Exception ignored) {
		}

		dialog.setCancelable(true);
		dialog.setContentView(R.layout.privacy);

		TextView t = (TextView) dialog.findViewById(R.id.textViewDescription);
		t.setText(body);
		CheckBox check = (CheckBox) dialog.findViewById(R.id.checkBoxGame);
		check.setChecked(false);
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton view, boolean checked) {
				// The preference follows the checkbox at once, even if the dialog is later
				// cancelled. OK itself stores nothing, so consent survives only in memory unless
				// the box was ticked.
				state.prefs.setBoolean(preference, checked);
			}
		});
		((Button) dialog.findViewById(R.id.buttonExit)).setVisibility(View.GONE);
		((Button) dialog.findViewById(R.id.buttonOk)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accepted = true;
				if (stateListener != null) {
					stateListener.update();
				}
				dialog.dismiss();
			}
		});
		((Button) dialog.findViewById(R.id.buttonRead)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Failures to start the viewing activity are ignored.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.gamestudio.example/ap"));
					context.startActivity(browserIntent);
				} catch (Exception ignored) {
				}
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (stateListener != null) {
					stateListener.reset();
				}
			}
		});
		dialog.show();
		return true;
	}

	/**
	 * Unlike revokePrivacy, this keeps the stored preference and clears only the in-memory
	 * consent.
	 */
	public static void clearConsent() {
		accepted = false;


	}
}
