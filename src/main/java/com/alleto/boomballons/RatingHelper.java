/*
 * Decides when to ask for a rating and shows either a star dialog or a plain rating dialog,
 * keeping its progress in preferences. "rated" stops further prompts, "rated_later_pressed"
 * unlocks the Never choice, and "lastwon", the launch count and play time gate the prompt.
 * Thresholds and the dialog choice come from remote preferences with local defaults. Pressing
 * Later sets state.loaded, which makes maybeShowRating return early while it stays true.
 */
package com.alleto.boomballons;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import app.game.Assets;

public class RatingHelper {

    /**
     * With the defaults, this needs at least 900 played seconds, more than 2 launches (3 or more)
     * and a won last game. Without a play-time tracker it never prompts.
     */
    public static boolean shouldShowRating(GameContext state) {
        if (state.activity.playTime == null) {
            return false;
        }
        int rcMinTime = state.remotePrefs.getRemoteInt("forceRatingTime", 15 * 60); // in seconds
        int rcMinLaunches = state.remotePrefs.getRemoteInt("forceRatingLaunches", 2);
        return state.activity.playTime.getPlayedSeconds() >= rcMinTime
                && state.prefs.getInt("LAUNCHES") > rcMinLaunches
                && state.prefs.getBoolean("lastwon");
    }

    public static boolean maybeShowRating(final GameContext state, int addGamesPlayed) {
        // Games are added before the early return, so the counter grows even when no prompt can
        // appear.
        addGamesPlayed(state, addGamesPlayed);
        if (state.loaded) {
            return false;
        }

        boolean show = !state.prefs.getBoolean("rated") && shouldShowRating(state);
        if (show) {
            // Shown 400 ms later through the activity handler. The remote showStars flag, true by
            // default, selects the star dialog.
            state.activity.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (state.remotePrefs.getRemoteBoolean("showStars", true)) {
                        showStarsDialog(state);
                    } else {
                        showRatingDialog(state, true);
                    }
                }
            }, 400);
        }
        // True only when a prompt was scheduled.
        return show;
    }

    public static void addGamesPlayed(GameContext state, int addGamesPlayed) {
        // A zero count skips the preference write.
        if (addGamesPlayed != 0) {
            int ile_gier = state.prefs.getInt("ile_gier");
            ile_gier += addGamesPlayed;
            state.prefs.putInt("ile_gier", ile_gier);
        }
    }

    /**
     * Sets both rated flags so maybeShowRating stops prompting, and shows a toast only when the
     * remote toastToRate value is 1, its default. It then calls launchPackageSettings and closes
     * the dialog. A failing toast does not stop the remaining steps.
     */
    private static void markRated(GameContext state, Dialog dialog) {
        state.prefs.setBoolean("rated", true);
        state.prefs.setBoolean("ratedSure", true);
        int rcToastToRate = state.remotePrefs.getRemoteInt("toastToRate", 1);
        if (rcToastToRate == 1) {
            try {
                state.activity.showRateToast(Toast.LENGTH_SHORT);
            } catch (Exception e) {
            }
        }
        state.activity.launchPackageSettings();
        dialog.dismiss();
    }

    protected static void showRatingDialog(final GameContext state, boolean first) {
        final Dialog dialog = new Dialog(state.activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        } catch (Exception ignored) {
        }

        dialog.setCancelable(true);
        dialog.setContentView(R.layout.rate_dialog_layout);

        // first is false when reached from the star dialog, which swaps in the second-request
        // text.
        if (!first) {
            TextView dtext = (TextView) dialog.findViewById(R.id.textViewDescription);
            dtext.setText(R.string.please_rate_second);
        }
        ((Button) dialog.findViewById(R.id.buttonOk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markRated(state, dialog);
            }
        });
        ((Button) dialog.findViewById(R.id.buttonLater)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Later suppresses prompts through state.loaded and, from then on, makes the Never
                // choice available in both dialogs.
                state.loaded = true;
                state.prefs.setBoolean("rated_later_pressed", true);
                dialog.dismiss();
            }
        });
        Button never = (Button) dialog.findViewById(R.id.buttonNever);
        // Never appears only after Later was pressed at least once. It marks the prompt done
        // without opening settings.
        if (state.prefs.getBoolean("rated_later_pressed")) {
            never.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    state.prefs.setBoolean("rated", true);
                    dialog.dismiss();
                }
            });
        } else {
            never.setVisibility(View.GONE);
        }

        ImageView image = (ImageView) dialog.findViewById(R.id.imageViewDialog);
        // When the layout has the image, tapping it acts like OK.
        if (image != null) {
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    markRated(state, dialog);
                }
            });
        }


        dialog.show();
    }

    protected static void showStarsDialog(final GameContext state) {
        LayoutInflater inflater = state.activity.getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(state.activity);
        View urAlertLayout = null;
        // If inflation fails, the dialog still shows its title, message and buttons, but without a
        // rating bar and so without a rating listener.
        try {
            View inflated = inflater.inflate(R.layout.rate_dialog_layout_first, null);
            builder.setView(inflated);
            urAlertLayout = inflated;
        } catch (Exception ignored) {
        }
        if (Assets.enabled) {
            builder.setTitle(state.activity.getString(R.string.app_name_pro));
        } else {
            builder.setTitle(state.activity.getString(R.string.app_name));
        }
        builder.setMessage(state.activity.getString((R.string.please_rate)));
        if (state.prefs.getBoolean("rated_later_pressed")) {
            builder.setNegativeButton(R.string.never, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    state.prefs.setBoolean("rated", true);
                }
            });
        }
        builder.setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                state.loaded = true;
                state.prefs.setBoolean("rated_later_pressed", true);
            }
        });
        builder.setIcon(R.drawable.ic_launcher);

        final AlertDialog dialog = builder.show();
        if (urAlertLayout != null) {
            RatingBar ratingBar = (RatingBar) urAlertLayout.findViewById(R.id.ratingBar);
            if (ratingBar == null) {
                return;
            }
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    // A rating at or above the remote showStarsMin, default 5, opens the plain
                    // dialog 400 ms later with its second-request text. A lower rating marks
                    // rated, so no further prompt comes, and shows a thank-you toast. The star
                    // dialog closes in both cases.
                    if (rating >= state.remotePrefs.getRemoteInt("showStarsMin", 5)) {
                        state.activity.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showRatingDialog(state, false);
                            }
                        }, 400);
                    } else {
                        state.prefs.setBoolean("rated", true);
                        state.activity.showToast(state.activity.getString(R.string.thank_you), Toast.LENGTH_SHORT);
                    }
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Stores the flag read by shouldShowRating, so a prompt can follow only a won game.
     */
    public static void setLastWon(GameContext state, boolean won) {
        state.prefs.setBoolean("lastwon", won);
    }
}
