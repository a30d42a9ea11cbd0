/*
 * Builds and shows a rating prompt as an Android Dialog whose body, title, image and optional
 * Later and Never buttons are set through setters before show is called. show and showDelayed post
 * the construction to a Handler, and the fields are read only when the dialog is built after the
 * delay. Each button dismisses the dialog first and then reports the choice to the listener, if
 * one is set. Any exception while building is swallowed, in which case no dialog appears.
 */
package com.alleto.boomballons;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class RateDialog {

    public interface RateDialogListener {
        void onOkClicked();
        void onNeverClicked();
        void onLaterClicked();
    }

    /**
     * When set, the HTML body resolves img tags through this getter; when null, the plain fromHtml
     * call is used.
     */
    private Html.ImageGetter imageGetter = null;

    //optional settings
    private String title = null;
    private String body;
    private boolean showLaterButton = true;
    /**
     * Defaults to false, so the Never button stays hidden unless it is enabled; Later and the
     * image default to visible.
     */
    private boolean showNeverButton;
    private boolean showImage = true;
    private int imageResId;
    private RateDialogListener listener;


    /**
     * Unlike setBody and setListener, this setter and the other void setters cannot be chained.
     */
    public void setBodyWithImages(String html, Html.ImageGetter imageGetter) {
       this.body = html;
       this.imageGetter = imageGetter;
    }

    public RateDialog setBody(String html) {
        this.body = html;
        return this;
    }

    public void setImageVisible(boolean visible) {
        this.showImage = visible;
    }

    public void setLaterVisible(boolean visible) {
        this.showLaterButton = visible;
    }

    public void setNeverVisible(boolean visible) {
        this.showNeverButton = visible;
    }

    public RateDialog setListener(RateDialogListener listener) {
        this.listener = listener;
        return this;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Uses a fixed delay of 200 ms.
     */
    public void show(final Context context, Handler handler) {
        showDelayed(context, handler, 200);
    }

    /**
     * The dialog is built on whatever thread the handler belongs to, once the delay has passed.
     */
    public void showDelayed (final Context context, Handler handler, int delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Any failure while building is caught and ignored, so the prompt silently does
                // not appear.
                try {
                    buildAndShow(context);
                } catch (Exception e) {
                }
            }
        }, delay);
    }

    private void buildAndShow(Context context) {
        final Dialog dialog = new Dialog(context);
        // No title bar and a transparent window background, so only the layout's own views are
        // visible. Because the dialog is cancelable, Back can close it without any listener
        // callback.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.image_dialog_layout);

        final ImageView imageViewBody = (ImageView) dialog.findViewById(R.id.imageViewBody);

        // The image needs both the flag and a nonzero resource id, and tapping it counts as OK.
        // Otherwise its view is set to GONE.
        if (showImage && this.imageResId != 0) {
            imageViewBody.setImageResource(this.imageResId);
            imageViewBody.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onOkClicked();
                    }
                }
            });
        }else {
            dialog.findViewById(R.id.imageViewBody).setVisibility(View.GONE);
        }

        // The cancel image button reports Later, even when the Later button itself is hidden.
        dialog.findViewById(R.id.imageButtonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onLaterClicked();
                }
            }
        });

        // A null title hides the title view instead of showing empty text.
        if (this.title != null) {
            ((TextView) dialog.findViewById(R.id.textViewTitle)).setText(title);
        }else {
            dialog.findViewById(R.id.textViewTitle).setVisibility(View.GONE);
        }

        // Hidden buttons get GONE and no click listener, so they take no layout space.
        if (showLaterButton) {
            dialog.findViewById(R.id.buttonLater).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onLaterClicked();
                    }
                }
            });
        }else {
            dialog.findViewById(R.id.buttonLater).setVisibility(View.GONE);
        }

        if (showNeverButton) {
            dialog.findViewById(R.id.buttonNever).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onNeverClicked();
                    }
                }
            });
        }else {
            dialog.findViewById(R.id.buttonNever).setVisibility(View.GONE);
        }

        // OK is always wired. Every handler dismisses first and then calls the listener, which may
        // be null.
        dialog.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onOkClicked();
                }
            }
        });

        // The body view is null-checked. A missing view or a parse failure leaves the body text
        // unset, while the rest of the dialog still shows.
        TextView tv = ((TextView) dialog.findViewById(R.id.textViewBody));
        if (tv != null) {
           try {
              // With a getter, img tags resolve through it; the null tag handler means unknown
              // tags get no special handling.
              if (imageGetter == null) {
                 tv.setText(Html.fromHtml(body));
               } else {
                  tv.setText(Html.fromHtml(body, imageGetter, null));
               }
           } catch(Exception __ignore__) {}
        }
        dialog.show();
    }

}
