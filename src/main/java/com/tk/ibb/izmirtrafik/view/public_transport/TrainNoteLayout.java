/*
 * Shows one note as an icon beside a text: when inflation finishes it looks up its two child
 * views, and both setters write straight into them.
 */
package com.tk.ibb.izmirtrafik.view.public_transport;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tk.ibb.izmirtrafik.R;

/**
 * One note of a journey or leg detail: an icon beside a text. It is the root of detail_note.
 */
public class TrainNoteLayout extends LinearLayout {

	private ImageView ivNoteIcon;
	private TextView txtNote;

	public TrainNoteLayout(Context context) {
		super(context);
	}

	public TrainNoteLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TrainNoteLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * setIcon and setText work only after this has run, since both fields stay null until
	 * inflation completes.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		ivNoteIcon = (ImageView) findViewById(R.id.iv_note_icon);
		txtNote = (TextView) findViewById(R.id.txt_note);
	}

	public void setIcon(int iconRid) {
		ivNoteIcon.setImageResource(iconRid);
	}

	public void setText(CharSequence text) {
		txtNote.setText(text);
	}
}
