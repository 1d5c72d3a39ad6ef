/*
 * Shows an upgrade indicator whose icon bounces in a loop while it is visible, and tells
 * UpgradeManager whether a download is in progress each time visibility is set. Each cycle slides
 * the icon up from below into place, pauses, then slides it further up by the same distance, and
 * the end of that second step starts the next cycle only while the visible flag is true.
 * iconAnimator tracks the step that is running so that showing the button again does not start a
 * parallel loop.
 */
package com.torsaVex.android.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.torsaVex.android.R;
import com.torsaVex.android.framework.ZAApplication;
import com.torsaVex.android.upgrade.UpgradeManager;

public class UpgradeButton extends FrameLayout {
    private View upgradeIconView;

    public UpgradeButton(Context context) {
        this(context, null);
    }

    public UpgradeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UpgradeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflates the layout directly into this frame and keeps only the icon view, which the
        // animations move.
        upgradeIconView = LayoutInflater.from(context).inflate(R.layout.upgrade_button_layout, this).findViewById(R.id.upgrade_icon_view);
    }

    /**
     * Read at the end of each cycle to decide whether to loop again; setVisible sets it before
     * changing the visibility.
     */
    private boolean visible;

    /**
     * The animator of the running cycle; a new loop starts only when none is running.
     */
    private Animator iconAnimator;

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (visible) {
            if (iconAnimator == null || !iconAnimator.isStarted()) {
                startIconAnimation();
            }
            this.setVisibility(VISIBLE);
        } else {
            // Hiding sets the flag to false, so the running cycle finishes its steps and then no
            // new cycle starts.
            upgradeIconView.clearAnimation();
            this.setVisibility(GONE);
        }
        // Called on every setVisible, so showing marks a download as running and hiding marks it
        // as stopped.
        UpgradeManager.getInstance().setDownloading(visible);
    }

    public void startIconAnimation() {
        // The distance is the upgrade_height dimension divided by 1.3 and truncated; for a 65 px
        // height that gives 50, so the icon moves from 50 to 0 and then from 0 to -50.
        final int translationY = (int) (ZAApplication.getContext().getResources().getDimension(R.dimen.upgrade_height) / 1.3f);
        ObjectAnimator translationUpAnimator = ObjectAnimator.ofFloat(upgradeIconView, "translationY", translationY, 0);
        translationUpAnimator.setDuration(500);
        translationUpAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After a 600 ms pause the icon moves from rest to the negative offset, so one
                // full cycle takes about 1600 ms.
                ObjectAnimator translationDownAnimator = ObjectAnimator.ofFloat(upgradeIconView, "translationY", 0, -translationY);
                translationDownAnimator.setStartDelay(600);
                translationDownAnimator.setDuration(500);
                translationDownAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // A new cycle starts only while visible; setVisible(true) during a cycle
                        // lets this loop go on rather than start a second one.
                        if (visible) {
                            startIconAnimation();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                // Updated before start, so the isStarted() check in setVisible sees this step,
                // which counts as started even during its start delay.
                iconAnimator = translationDownAnimator;
                translationDownAnimator.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // Recorded as the running step for the check in setVisible.
        iconAnimator = translationUpAnimator;
        translationUpAnimator.start();
    }
}
