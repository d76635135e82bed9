/*
 * A full-screen dialog with a message and up to two buttons, configured through setters and built
 * from rate_layout in onCreate. A button whose text was never set is hidden; a shown button runs
 * its listener, if any, and then dismisses the dialog. Because onCreate reads the fields once, the
 * setters must be called before the first show; later changes do not reach the views.
 */
package com.zenrarix.virtualsmoking;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class RateDialog extends Dialog {

    /**
     * A null text hides its button in onCreate; a null listener still leaves a button that only
     * dismisses.
     */
    String positiveText;
    String negativeText;
    String messageText;
    View.OnClickListener positiveListener;
    View.OnClickListener negativeListener;

    public RateDialog(Activity activity) {
        super(activity);
    }

    public void setNegativeButton(String negativeText, View.OnClickListener negativeListener) {
        this.negativeText = negativeText;
        this.negativeListener = negativeListener;
    }

    public void setPositiveButton(String positiveText, View.OnClickListener positiveListener) {
        this.positiveText = positiveText;
        this.positiveListener = positiveListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the platform rejects window features requested
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rate_layout);
        Window w = getWindow();
        // A transparent window, so only the layout's own background shows.
        w.setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        // The window fills the screen, so only the layout's own drawing shows over the activity.
        w.setLayout(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Button okButton = (Button) findViewById(R.id.rate_button_ok);
        if (positiveText != null) {
            okButton.setText(positiveText);
            okButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (positiveListener != null) {
                        positiveListener.onClick(v);
                    }
                    RateDialog.this.dismiss();
                }
            });
        } else {
            okButton.setVisibility(View.GONE);
        }

        Button cancelButton = (Button) findViewById(R.id.rate_button_cancel);
        if (negativeText != null) {
            cancelButton.setText(negativeText);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (negativeListener != null) {
                        negativeListener.onClick(v);
                    }
                    RateDialog.this.dismiss();
                }
            });
        } else {
            cancelButton.setVisibility(View.GONE);
        }
        // Without a message the layout's own text stays.
        if (messageText != null) {
            ((TextView) findViewById(R.id.msg_text)).setText(messageText);
        }
    }

    public void setMessage(String message) {
        this.messageText = message;
    }
}
