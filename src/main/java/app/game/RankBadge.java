/*
 * Fetches the player's online rank for a score and level over HTTP on a background thread. It then
 * draws the rank centred near the top of the screen for a fixed number of frames, fading out at
 * the end. submitScore allows one request at a time and at most one per interval. The reply sets
 * rank, the interval and the countdown, which draw reads each frame and decrements, so the worker
 * thread and the drawing code share these fields.
 */
package app.game;

import android.content.Context;
import android.graphics.Canvas;

import app.graphics.TextRenderer;
import app.util.HttpRequester;
import app.util.RemotePreferences;
import com.alleto.boomballons.R;

import java.util.HashMap;

public class RankBadge {
    private long intervalSeconds;
    private String label;
    private int labelWidth;
    private long lastSubmitTime;
    public int rank = -1;

    private boolean requesting;
    private boolean shown;
    private int score;
    private int sentLevel;
    private int sentScore;
    private int level;
    /**
     * Frames left to show the badge: 300 after a good reply, 0 otherwise.
     */
    private int countdown;

    public RankBadge(RemotePreferences prefs, Context context) {
        this.requesting = false;
        this.shown = false;
        this.countdown = 0;
        this.intervalSeconds = 0;
        this.labelWidth = 0;
        // Server replies later replace this default of 60 seconds.
        this.intervalSeconds = prefs.getRemoteLong("inGamPosObsDTs", 60L);
        this.label = context.getString(R.string.your_rank) + " ";
    }

    // Reply format: "o;<rank>;<interval seconds>"
    private void parseReply(String reply) {
        this.countdown = 0;
        try {
            String[] parts = reply.split(";");
            if (parts.length == 3 && parts[0].compareTo("o") == 0) {
                this.rank = Integer.parseInt(parts[1]);
                // The interval is never under 60 seconds. If this parse fails, rank may already be
                // set, but countdown stays 0 so nothing is shown.
                this.intervalSeconds = Math.max(Integer.parseInt(parts[2]), 60);
                this.countdown = 300;
            }
        } catch (Exception e) {
        }
    }

    public void draw(Canvas c, TextRenderer labelStyle, TextRenderer numStyle, SoundManager sfx) {
        // Shows only a rank for the current level at a score not below the one sent, so a rank
        // fetched for an earlier state is not shown.
        if (this.rank >= 1 && this.shown && this.level == this.sentLevel && this.score >= this.sentScore && this.countdown > 0 && this.rank > 0) {
            // Countdown 300 is the first shown frame, so the sound plays once per reply.
            if (this.countdown == 300 && sfx != null) {
                sfx.playEffect(7);
            }
            if (this.labelWidth == 0) {
                this.labelWidth = labelStyle.measure(this.label);
            }
            int lw = this.labelWidth;
            int nw = numStyle.measure(": " + this.rank);
            int left = (Assets.screenWidth - (lw + nw)) / 2;
            // Over the last 50 frames alpha is countdown × 5, fading from 245 to 5.
            if (this.countdown < 50) {
                labelStyle.drawTextAlpha(c, left, labelStyle.size / 8, this.label, this.countdown * 5);
                // The number sits size/16 lower than the label and starts right after the label's
                // cached width.
                numStyle.drawTextAlpha(c, left + lw, (labelStyle.size / 8) + (labelStyle.size / 16), ": " + this.rank, this.countdown * 5);
            } else {
                labelStyle.drawText(c, left, labelStyle.size / 8, this.label);
                numStyle.drawText(c, left + lw, (labelStyle.size / 8) + (labelStyle.size / 16), ": " + this.rank);
            }
            this.countdown--;
        }
    }

    public void submitScore(final int score, final int level) {
        // These are stored before the throttle checks, so draw compares against the latest state
        // even when nothing is sent.
        this.score = score;
        this.level = level;
        if (this.requesting) {
            return;
        }
        if (System.currentTimeMillis() - this.lastSubmitTime < this.intervalSeconds * 1000) {
            return;
        }
        // Scores below 10 are never sent.
        if (score >= 10) {
            this.requesting = true;
            new Thread() {
                @Override
                public void run() {
                    String reply = null;
                    try {
                        HashMap<String, String> params = new HashMap<>();
                        // These are recorded before the request so that draw can match the reply
                        // to what was sent.
                        RankBadge.this.sentScore = score;
                        RankBadge.this.sentLevel = level;
                        params.put("s", "" + score);
                        params.put("t", "" + level);
                        params.put("v", "1");
                        reply = new HttpRequester("http://ranking.example/games/boom/s.php", params).executeGet();
                    } catch (Exception e) {
                    }
                    if (reply != null) {
                        RankBadge.this.parseReply(reply);
                    }
                    // This is marked even when the request failed or the reply was unusable, so
                    // the next try also waits a full interval.
                    RankBadge.this.markSubmitted();
                    RankBadge.this.requesting = false;
                }
            }.start();
        }
    }

    /**
     * Stays non-zero while draw's conditions fail, since only draw decrements it.
     */
    public boolean isCountingDown() {
        return this.countdown != 0;
    }

    public void hide() {
        this.shown = false;
    }

    public void show() {
        this.shown = true;
    }

    public void markSubmitted() {
        this.lastSubmitTime = System.currentTimeMillis();
    }
}
