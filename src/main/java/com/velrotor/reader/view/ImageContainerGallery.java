/*
 * Extends the platform Gallery as a cover-flow that holds back page updates while a finger is on
 * the screen. Each up or cancel event schedules the registered PostUpdater through a handler,
 * after the cover-flow animation duration, and replaces any update still pending. canUpdateUI
 * reports whether no finger is down. During child layout it finds the child whose center matches
 * the gallery's content center and posts that child's holder name to the optional title view.
 */
package com.velrotor.reader.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.model.network.PostUpdater;

/**
 * Gallery that delays page updates until the finger is lifted from the screen
 *
 */
public class ImageContainerGallery extends Gallery implements AdapterImageViewContainer {

	@SuppressWarnings("unused")
	private static final String TAG = ImageContainerGallery.class.getSimpleName();
	private static final int MESSAGE_UPDATE_PAGES = 1;
	private boolean fingerUp = true;
	private PostUpdater postUpdater = null;
	private View lastCenterChild = null;
	protected int mCoverflowCenter;
	/**
	 * A no-argument Handler binds to the looper of the thread that constructs this view, so
	 * delayed updates and title changes run there.
	 */
	protected final Handler handler = new TouchHandler();
	protected int imageViewID = 0;
	protected TextView title = null;

	public interface Holder {
		public String getName();
	}

	/**
	 * Handler that calls postUpdate on the PostUpdater
	 * passed in the message
	 */
	private static class TouchHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_UPDATE_PAGES:
					PostUpdater updater = (PostUpdater) msg.obj;
					updater.postUpdate();
					break;
			}

		}
	}

	public ImageContainerGallery(Context context) {
		super(context);
	}

	public ImageContainerGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ImageContainerGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		final int childCenter = getCenterOfView(child);

		// Matching is by exact pixel. Example: width 400 with padding 20 on each side gives a
		// center of 200, which a child at left 150 with width 100 matches.
		if (childCenter == mCoverflowCenter) {
			Holder holder = null;
			if (child.getTag() instanceof Holder) {
				holder = (Holder) child.getTag();
			}

			// lastCenterChild keeps the same centered child from reposting its title on every
			// transformation pass.
			if (holder != null && title != null && child != lastCenterChild) {
				lastCenterChild = child;
				final Holder finalHolder = holder;

				handler.post(new Runnable() {
					@Override
					public void run() {
						title.setText(finalHolder.getName());
					}
				});

			}
		} else {
			// Children off the center are invalidated on every pass so they keep redrawing while
			// the gallery scrolls.
			child.invalidate();
		}
		return true;
	}

	protected static int getCenterOfView(View view) {
		return view.getLeft() + view.getWidth() / 2;
	}
	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		// Cached because getChildStaticTransformation compares against it on every pass. It stays
		// 0 until the first size change.
		mCoverflowCenter = getCenterOfCoverflow();

		super.onSizeChanged(w, h, ow, oh);
	}

	private int getCenterOfCoverflow() {
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
	}

	/**
	 *
	 * @return true if no finger is sliding on screen
	 */
	@Override
	public boolean canUpdateUI() {
		return fingerUp;
	}

	@Override
	public void setPostUpdater(PostUpdater postUpdater) {
		this.postUpdater = postUpdater;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		// Any other action, including a move, counts as a finger still on the screen.
		fingerUp = (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL);

		if (fingerUp && postUpdater != null) {
			int delay = getContext().getResources().
					getInteger(R.integer.coverflow_animation_duration);
			final Message message = handler.obtainMessage(MESSAGE_UPDATE_PAGES,
					postUpdater);
			// Removing the pending message first means a quick series of lifts produces a single
			// update, one delay after the last lift.
			handler.removeMessages(MESSAGE_UPDATE_PAGES);
			handler.sendMessageDelayed(message, delay);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void setAdapter(BaseAdapter adapter) {
		super.setAdapter(adapter);
	}

	@Override
	public void setImageViewID(int id) {
		this.imageViewID = id;
	}

	@Override
	public void setTitleView(TextView tv) {
		this.title = tv;
	}
}
