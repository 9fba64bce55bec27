/*
 * A compound view combining a seek bar, a percentage label and an info line. Each seek-bar step is
 * 25 percent, capped at 200. Moving the bar converts progress to a percentage and rewrites both
 * texts. setFrequency goes the other way, from a percentage to a bar position.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import util.StringUtils;

public class ViewFrequency extends RelativeLayout {
    private final TextView frequencyText;
    private final SeekBar frequencySeekBar;
    private final TextView frequencyInfoText;

    public ViewFrequency(Context context) {
        this(context, null);
    }

    public ViewFrequency(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewFrequency(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Load layout from view_frequency.xml...
        LayoutInflater.from(context).inflate(R.layout.view_frequency,
                this, true);

        this.frequencyText = (TextView) this.findViewById(R.id.txtFrequency);
        this.frequencySeekBar = (SeekBar) this.findViewById(R.id.seekBarFrequency);
        this.frequencyInfoText = (TextView) this.findViewById(R.id.txtFrequencyInfo);

        this.frequencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                int freq = frequencyFromProgress(progress);
                setTxtFrequency(freq);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private int progressFromFrequency(int frequency) {
        // Values above 200 are capped at 8 steps, and integer division rounds down. For example,
        // 130 becomes progress 5, which reads back as 125. Negative input is not clamped.
        if (frequency > 200) frequency = 200; // 8 * 25
        return frequency / 25;
    }

    private int frequencyFromProgress(int progress) {
        // Inverse of the step size: progress 4 gives 100.
        return progress * 25;
    }

    private void setTxtFrequency(int frequency) {
        this.frequencyText.setText(StringUtils.formatString(this.getContext(),
                2131755468,
                String.valueOf(frequency).concat("%")));

        // Four cases for the info text: exactly 0, below 100, above 100, and exactly 100.
        int formatId = frequency == 0
                ? 2131755643
                : frequency < 100
                ? 2131755642
                : frequency > 100
                ? 2131755640
                : 2131755641;

        this.frequencyInfoText.setText(formatId);
    }

    public void resetToDefault() {
        // Progress 4 corresponds to 100 percent.
        this.frequencySeekBar.setProgress(4);
    }

    public int getFrequencyValue() {
        // Read from the bar position, so a value set to 130 is returned as 125.
        return this.frequencyFromProgress(this.frequencySeekBar.getProgress());
    }

    public void setFrequency(int frequency) {
        int pos = this.progressFromFrequency(frequency);
        this.frequencySeekBar.setProgress(pos);
        // Shows the exact value passed in, not the rounded one. setProgress fires
        // onProgressChanged only when the position actually changes, so without this call the text
        // would not update when the position stays the same.
        this.setTxtFrequency(frequency);
    }
}
