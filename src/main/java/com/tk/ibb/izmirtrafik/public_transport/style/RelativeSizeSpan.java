/*
 * Extends the platform relative-size span, which scales text by a proportion, and adds the
 * IHtmlTagSpan interface. It supplies its own Parcelable CREATOR, so unparceling produces this
 * subclass rather than the platform class.
 */
package com.tk.ibb.izmirtrafik.public_transport.style;

import android.os.Parcel;
import android.os.Parcelable;

// class RelativeSizeSpan similar to android.text.style.RelativeSizeSpan, but additionally implement IHtmlTagSpan
class RelativeSizeSpan
extends android.text.style.RelativeSizeSpan
implements IHtmlTagSpan {

    RelativeSizeSpan(float proportion) {
        super(proportion);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    private RelativeSizeSpan(Parcel in) {
        super(in);
    }

    /**
     * Rebuilds instances through the private Parcel constructor, which hands the parcel to the
     * superclass to read.
     */
    public static final Parcelable.Creator<RelativeSizeSpan> CREATOR = new Parcelable.Creator<RelativeSizeSpan>() {
        @Override
        public RelativeSizeSpan createFromParcel(Parcel source) {
            return new RelativeSizeSpan(source);
        }

        @Override
        public RelativeSizeSpan[] newArray(int size) {
            return new RelativeSizeSpan[size];
        }
    };
}
