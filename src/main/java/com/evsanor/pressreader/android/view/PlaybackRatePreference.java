/*
 * The dialog's views are built in onCreateDialogView, which also sets the slider and value fields
 * that onBindDialogView then fills from the stored rate. Each slider move updates the label, and
 * only a confirmed dialog writes the rate back to the user settings. Rate and slider position map
 * to each other linearly through MIN_RATE and STEP.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.preference.DialogPreference;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evsanor.pressreader.android.PressReaderApp;

import java.util.Locale;

/**
 * The speed text to speech reads at, from half to twice the normal rate in steps of a tenth,
 * picked on a slider in a dialog and kept in the user settings when the dialog is confirmed.
 */
public class PlaybackRatePreference extends DialogPreference {
    private static final float MIN_RATE = 0.5f;
    private static final float MAX_RATE = 2.0f;
    private static final float STEP = 0.1f;

    private SeekBar slider;
    private TextView value;

    public PlaybackRatePreference(Context context) {
        super(context, null);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    @Override
    protected View onCreateDialogView() {
        Context context = getContext();
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        // DialogPreference puts the dialog message into the view with this id.
        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        layout.addView(message);

        value = new TextView(context);
        layout.addView(value);

        slider = new SeekBar(context);
        // (2.0 - 0.5) / 0.1 is about 15 but not exactly so in floating point, so it is rounded to
        // give 15 slider steps.
        slider.setMax(Math.round((MAX_RATE - MIN_RATE) / STEP));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This also runs when onBindDialogView sets the progress.
                showRate(toRate(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        layout.addView(slider);
        return layout;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        float rate = PressReaderApp.App.getUserSettings().getTtsPlaybackRate();
        // Rate 1.0 maps to round(0.5 / 0.1) = 5. The label below shows the stored rate as it is,
        // not the slider's snapped value.
        slider.setProgress(Math.round((rate - MIN_RATE) / STEP));
        showRate(rate);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // The saved value is taken from the slider, so it is always MIN_RATE plus a whole
            // number of steps, e.g. progress 5 gives 1.0.
            PressReaderApp.App.getUserSettings().setTtsPlaybackRate(toRate(slider.getProgress()));
        }
    }

    private static float toRate(int progress) {
        return MIN_RATE + progress * STEP;
    }

    private void showRate(float rate) {
        // Locale.US keeps a dot as the decimal mark on every device, e.g. 1.5 shows as "1.5x".
        value.setText(String.format(Locale.US, "%.1fx", rate));
    }
}
