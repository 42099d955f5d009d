/*
 * Drives the play button, progress bar and duration label of one ringtone cell. setActive marks
 * the cell as the current one and swaps the progress bar and the folder view. updateState and
 * updateProgress do nothing unless the cell is active. The duration text read at construction is
 * restored on states 4 and 5, so the label goes back to it after showing elapsed time.
 */
package mobile9.adapter.model;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobile9.cronus.R;

import mobile9.util.ResourcesUtil;
import mobile9.util.Utils;

public class RingtonesItem {
	
	private ImageView mMediaBtn;
	private ProgressBar mProgressBar;
	private TextView mDuration;
	private String mOriginalDuration = "";
	private int mPosition;
	private View mFolderView;
	private boolean mActive;
	
	public RingtonesItem(ImageView mediaBtn, ProgressBar progressBar, TextView duration, View folderView, int position) {
		mMediaBtn = mediaBtn;
		mProgressBar = progressBar;
		mDuration = duration;
		mPosition = position;
		mFolderView = folderView;
		
		if (duration != null) {
			CharSequence text = duration.getText();
			if (text != null) {
				mOriginalDuration = text.toString();
			}
		}
	}

	/**
	 * Position -1 makes setActive change only the flag, not any view's visibility.
	 */
	public RingtonesItem(ImageView mediaBtn, ProgressBar progressBar, TextView duration, View folderView) {
		this(mediaBtn, progressBar, duration, folderView, -1);
	}
	
	public int getPosition() {
		return mPosition;
	}
	
	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean flag) {
		mActive = flag;
		// The progress bar and the folder view are shown in turn: one is visible while the cell is
		// active, the other while it is not.
		if (mPosition != -1) {
			int visibility = mActive ? View.VISIBLE : View.INVISIBLE;
			mProgressBar.setVisibility(visibility);
			if (mFolderView != null) {
				visibility = !mActive ? View.VISIBLE : View.INVISIBLE;
				mFolderView.setVisibility(visibility);
			}
		}
	}

	public void updateState(int state) {
		if (mActive) {
			
			switch(state) {
			case 3:
				mProgressBar.setIndeterminate(true);
				mMediaBtn.setImageResource(R.drawable.ic_pause_black_48dp);
				break;
			case 1:
				mMediaBtn.setImageResource(R.drawable.ic_pause_black_48dp);
				mProgressBar.setIndeterminate(false);
				break;
			case 2:
				mMediaBtn.setImageResource(R.drawable.ic_play_arrow_white_48dp);
				break;
			case 4:
			case 5:
				mMediaBtn.setImageResource(R.drawable.ic_play_arrow_white_48dp);
				mProgressBar.setIndeterminate(false);
				mProgressBar.setProgress(0);
				// With no saved duration, the current text is stored as the label's tag and the
				// label is not reset.
				if (mOriginalDuration.isEmpty()) {
					CharSequence text = mDuration.getText();
					mDuration.setTag(text);
				} else {
					mDuration.setText(mOriginalDuration);
				}
				break;
			}
		
			// The white tint is applied after every state update on an active cell, even when the
			// state matches no case.
			mMediaBtn.setColorFilter(ResourcesUtil.getColor(R.color.white), PorterDuff.Mode.SRC_IN);
		}
	}
	
	public void updateProgress(int progress, int max) {
		if (mActive) {
			mProgressBar.setIndeterminate(false);
			mProgressBar.setMax(max);
			mProgressBar.setProgress(progress);
			// The label shows the elapsed position, converted from milliseconds to seconds before
			// it is formatted.
			mDuration.setText(Utils.formatDuration(Utils.millisToSeconds(progress)));
		}
	}
}
