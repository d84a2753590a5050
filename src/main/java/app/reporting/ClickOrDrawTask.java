/*
 * Packs one of two deferred actions into a Runnable, chosen by an integer kind. Kind 0 makes a
 * clickable area block trigger with a context. Any other kind draws a bitmap onto a canvas for a
 * touch image view. The three Object fields are cast only when run executes, so the caller must
 * pass types that match the kind or a ClassCastException follows.
 */
package app.reporting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.views.TouchImageView;

public final class ClickOrDrawTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;

    public ClickOrDrawTask(Object target, Object first, Object second, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                {
                    ClickableAreaBlock.AreaClickListener listener = (ClickableAreaBlock.AreaClickListener) this.target;
                    ClickableAreaBlock.ClickableAreaView view = (ClickableAreaBlock.ClickableAreaView) this.first;
                    Context context = (Context) this.second;
                    // The block that is triggered is the listener's enclosing instance.
                    ClickableAreaBlock clickableAreaBlock = listener.this$0;
                    // The view's own context wins; the context passed in is used only when that is
                    // null.
                    if (view.getViewContext() != null) {
                        clickableAreaBlock.trigger(view.getViewContext());
                    } else {
                        clickableAreaBlock.trigger(context);
                    }
                }
                break;

            // Every kind other than 0 lands here, so an unexpected kind still attempts the drawing
            // casts.
            default:
                {
                    TouchImageView imageView = (TouchImageView) this.target;
                    Canvas canvas = (Canvas) this.first;
                    Bitmap bitmap = (Bitmap) this.second;
                    TouchImageView.drawBitmapOnCanvas(imageView, canvas, bitmap);
                }
                break;
        }
    }
}
