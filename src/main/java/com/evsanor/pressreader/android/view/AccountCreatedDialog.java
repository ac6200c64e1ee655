package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evsanor.pressreader.android.R;

/**
 * Tells a new user that the account was made, with the server's welcome picture (a downloaded
 * image file) and an OK button. With settings.finishOnClose, closing it also closes the screen
 * that showed it.
 */
public class AccountCreatedDialog extends Dialog {

    /** How the dialog behaves. */
    public static class Settings {
        /** Closing the dialog finishes its activity. */
        public boolean finishOnClose;
    }

    public final Settings settings = new Settings();

    public AccountCreatedDialog(final Activity activity, String imagePath) {
        super(activity);
        // This must come before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(activity);
        image.setAdjustViewBounds(true);
        image.setContentDescription(activity.getString(R.string.account_created));
        // decodeFile gives null for a missing or unreadable file, and the picture is then left
        // empty.
        image.setImageBitmap(BitmapFactory.decodeFile(imagePath));
        content.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Button ok = new Button(activity);
        ok.setText(R.string.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        content.addView(ok, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(content);

        // This runs on every dismissal, including Back, not just on OK. finishOnClose is read at
        // that moment, so it can be set after construction.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (settings.finishOnClose) {
                    activity.finish();
                }
            }
        });
    }
}
