/*
 * Dialog whose show, dismiss and touch-down all run through animateVisibility. show makes the
 * window background transparent and scales the content from 0 to 1 over 250 ms. dismiss and an
 * ACTION_DOWN scale it from 1 to 0 over 150 ms. Only when that animation ends does the dialog
 * actually close.
 */
package ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;

import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

/**
 * Dialog that scales its content view in when shown and scales it out before it is dismissed.
 */
@Deprecated
public final class AnimatedDialog extends Dialog {
  public final View contentView;

  public AnimatedDialog(Context context, View contentView) {
    super(context);
    this.contentView = contentView;
  }

  public final void animateVisibility(final boolean visible) {
    final float from = visible ? 0f : 1f;
    final float to = visible ? 1f : 0f;
    final long durationInMillis = visible ? 250 : 150;

    contentView.setScaleX(from);
    contentView.setScaleY(from);
    contentView
        .animate()
        .scaleX(to)
        .scaleY(to)
        .setDuration(durationInMillis)
        .setInterpolator(new LinearOutSlowInInterpolator())
        .setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            if (!visible) {
              // Calls the superclass dismiss directly, since this class's dismiss() would start
              // another scale-out animation instead of closing.
              AnimatedDialog.super.dismiss();
            }
          }
        })
        .start();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      animateVisibility(false);
      return true;
    }
    return false;
  }

  @Override
  public void show() {
    getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    // The scale is set to 0 before super.show(), so the content never appears at full size before
    // it grows.
    animateVisibility(true);
    super.show();
  }

  @Override
  public void dismiss() {
    animateVisibility(false);
  }
}
