/*
 * Shows a modal name-entry dialog and reports the typed name, or a cancel, to a listener. The
 * constructor only posts the work to the given Handler, so the dialog is built on that handler's
 * thread. Any exception there is swallowed, which leaves no dialog and no callback.
 */
package app.game;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.alleto.boomballons.R;

public class NameDialog {

    public interface Listener {
        void onConfirm(String str);

        void onCancel();
    }

    public NameDialog(final Context context, Handler handler, final String title, final String name, final Listener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    showDialog(context, title, name, listener);
                } catch (Exception e) {
                }
            }
        });
    }

    protected void showDialog(Context context, String title, String name, final Listener listener) {
        final Dialog dialog = new Dialog(context);
        // It must be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Back key and outside touches do not close it, so only the two buttons end it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_layout_name);
        final EditText textarea = (EditText) dialog.findViewById(R.id.editTextName);
        // The field is cleared before appending so it holds only the given name; if appending
        // fails, the field stays empty.
        textarea.setText("");
        try {
            textarea.append(name);
        } catch (Exception e) {
        }
        // Each button dismisses the dialog before calling its listener method.
        dialog.findViewById(R.id.imageButtonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        dialog.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    // Leading and trailing spaces are removed from the name passed on.
                    listener.onConfirm(textarea.getText().toString().trim());
                }
            }
        });
        TextView tv = (TextView) dialog.findViewById(R.id.textViewTitle);
        // The title view is optional in the layout; without it, the title is skipped.
        if (tv != null) {
            try {
                tv.setText(title);
            } catch (Exception e2) {
            }
        }
        dialog.show();
    }
}
