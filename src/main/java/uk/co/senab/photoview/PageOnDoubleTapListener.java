package uk.co.senab.photoview;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.velrotor.reader.utilities.image.SpreadRecyclingImageView;

/**
 * Double-tap listener that reserves a strip of getTapThreshold() pixels at each side of the view
 * for spread navigation; the rest of the view toggles zoom.
 */
public class PageOnDoubleTapListener implements GestureDetector.OnDoubleTapListener {

	private static final float ZOOM_IN_OR_OUT_THRESHOLD = 1.5f;

	private PhotoViewAttacher photoViewAttacher;

	public PageOnDoubleTapListener(PhotoViewAttacher photoViewAttacher) {
		setPhotoViewAttacher(photoViewAttacher);
	}

	public void setPhotoViewAttacher(PhotoViewAttacher newPhotoViewAttacher) {
		photoViewAttacher = newPhotoViewAttacher;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if (photoViewAttacher != null) {
			ImageView imageView = photoViewAttacher.getImageView();
			int tapThreshold = getTapThreshold(imageView);

			// A photo tap fires only strictly inside the middle band. With a threshold of 0, any x
			// between 0 and the width qualifies. The view tap below fires for every x.
			if (photoViewAttacher.getOnPhotoTapListener() != null && e.getX() > tapThreshold && e.getX() < imageView.getWidth() - tapThreshold)
				photoViewAttacher.getOnPhotoTapListener().onPhotoTap(imageView, e.getX(), e.getY());

			if (photoViewAttacher.getOnViewTapListener() != null)
				photoViewAttacher.getOnViewTapListener().onViewTap(imageView, e.getX(), e.getY());
		}

		// Returns false, so the event is never reported as consumed.
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent ev) {
		if (photoViewAttacher == null)
			return false;

		// Edge double-taps are checked before any zoom, so a double-tap in an edge strip changes
		// spread and never zooms.
		if (handleDoubleEdgeTap(ev))
			return true;
		else {
			try {
				float scale = photoViewAttacher.getScale();
				float x = ev.getX();
				float y = ev.getY();

				ImageView imageView = photoViewAttacher.getImageView();
				float centerX = imageView.getWidth() / 2;
				float centerY = imageView.getHeight() / 2;

				// Offsets of the tap from the view centre. For example, width 1000 and x 700 gives
				// 200.
				float distanceFromCenterX = x - centerX;
				float distanceFromCenterY = y - centerY;

				// Zoom in to first double-tap level if not already beyond the first level
				if (scale < ZOOM_IN_OR_OUT_THRESHOLD) {
					// Below 1.5 the tap zooms in to the medium scale; at 1.5 or above it returns
					// to the minimum, so repeated double-taps toggle. For example, x 700, offset
					// 200 and medium scale 2 give a focus x of 800.
					float scaleTo = photoViewAttacher.getMediumScale();
					// centerScaleX is the centerX to use based on the scale (distance from the center of the screen / scale)
					// centerScaleY is the centerY to use based on the scale (distance from the center of the screen / scale)
					float centerScaleX = ev.getX() + distanceFromCenterX / scaleTo;
					float centerScaleY = ev.getY() + distanceFromCenterY / scaleTo;

					photoViewAttacher.setScale(scaleTo, centerScaleX, centerScaleY, true);
				} else // Reset to original scale
					photoViewAttacher.setScale(photoViewAttacher.getMinimumScale(), centerX, centerY, true);
			} catch (ArrayIndexOutOfBoundsException e) { }
		}

		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}
	
	/**
	 * The left strip is tested first. When the view is narrower than two strips, a tap inside both
	 * counts as previous.
	 */
	private boolean handleDoubleEdgeTap(MotionEvent ev) {
		ImageView imageView = photoViewAttacher.getImageView();
		int tapThreshold = getTapThreshold(imageView);

		// Going back in history with prev tap area
		if (ev.getX() <= tapThreshold) {

			// Delegating to reader via Broadcast
			Intent intent = new Intent();
			intent.setAction("com.velrotor.reader.action.PREVIOUS_SPREAD");
			LocalBroadcastManager.getInstance(imageView.getContext()).sendBroadcast(intent);

			return true;
		}

		// Going forward in history with next tap area
		else if (ev.getX() >= imageView.getWidth() - tapThreshold) {

			// Delegating to reader via Broadcast
			Intent intent = new Intent();
			intent.setAction("com.velrotor.reader.action.NEXT_SPREAD");
			LocalBroadcastManager.getInstance(imageView.getContext()).sendBroadcast(intent);

			return true;
		}
		return false;
	}

	/**
	 * Get the size of the tap area in pixels if the imageView is a SpreadRecyclingImageView - otherwise 0
	 *
	 * @param imageView the imageView to get size for
     * @return the size in pixels
     */
	protected int getTapThreshold(ImageView imageView) {
        // Any other view type keeps 0, which means no edge strips.
        int tapThreshold = 0;
		if (imageView instanceof SpreadRecyclingImageView) {
			SpreadRecyclingImageView spreadImageView =
					(SpreadRecyclingImageView)imageView;
			tapThreshold = spreadImageView.getTapThreshold();
		}
		return tapThreshold;
	}

}
