package com.torvavel.weather.forecast.app.weather;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Slide-to-unlock bar on the lock screen. Dragging the thumb all the way to the end reports
 * onUnlock once; letting go earlier slides the thumb back to the start.
 */
public class UnlockBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    public interface UnlockListener {
        void onUnlock();
    }

    private UnlockListener unlockListener;
    private boolean unlocked = false;

    public UnlockBar(Context context) {
        super(context);
        init();
    }

    public UnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UnlockBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Progress runs from 0 to 100, so only a slide to 100 unlocks.
        setMax(100);
        // The bar listens to itself; a later setOnSeekBarChangeListener call replaces this
        // listener and stops unlocking.
        super.setOnSeekBarChangeListener(this);
    }

    public void setOnUnlockListener(UnlockListener listener) {
        this.unlockListener = listener;
    }

    /**
     * Puts the thumb back at the start and allows the next full slide to unlock again.
     */
    public void reset() {
        unlocked = false;
        setProgress(0);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The flag makes onUnlock fire once until reset(), even if progress reaches the max again.
        if (progress >= getMax() && !unlocked) {
            unlocked = true;
            if (unlockListener != null) {
                unlockListener.onUnlock();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // A slide that stops short of the end does not unlock.
        if (!unlocked) {
            // After an unlock the thumb stays at the end until reset().
            setProgress(0);
        }
    }
}
