/*
 * A FrameLayout whose saved instance state also records its visibility, so after the view is
 * recreated it comes back shown or hidden as it was. The visibility is written after the base
 * state and read back in the same order.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class InlinePopupView extends FrameLayout {



    public InlinePopupView(Context context) {
        this(context, null, 0);
    }



    public InlinePopupView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }



    public InlinePopupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    @Override
    public Parcelable onSaveInstanceState() {

        //begin boilerplate code that allows parent classes to save state
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        //end
        
        ss.visibility=getVisibility();
        return ss;

    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state of any other type goes to FrameLayout unchanged and no visibility is applied.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;

        super.onRestoreInstanceState(ss.getSuperState());

        // Applied after the superclass restore, using the value recorded by onSaveInstanceState.
        setVisibility( ss.visibility);
    }

    public static class SavedState extends View.BaseSavedState {
        public int visibility;



        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        //required field that makes Parcelables from a Parcel
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }



                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };



        @Override
        public String toString() {
            return "InlinePopupView.SavedState{"
                    + Integer.toHexString(System.identityHashCode(this))
                    + "visibility: " + visibility +"}";
        }



        public SavedState(Parcel in) {
            super(in);
            visibility=in.readInt();
        }
    }

}
