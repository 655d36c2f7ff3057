/*
 * A FrameLayout that paints a drawable over the system-window insets it receives, as four strips
 * around the edges. The drawable comes from the insetForeground attribute. Drawing is enabled only
 * once insets have arrived and a drawable exists.
 */
package cloud.torviria.younessouilas;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
	private Drawable scrimDrawable;
	private Rect insets;
	/**
	 * Reused for every strip, so draw allocates no Rect.
	 */
	private Rect scrimBounds = new Rect();
	private InsetsCallback insetsCallback;

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	/**
	 * Drawing stays off until fitSystemWindows supplies insets.
	 */
	private void readAttributes(Context context, AttributeSet attrs,
			int defStyleAttr) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
		if(null == a)
			return;
		scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		a.recycle();
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if(null != insets && null != scrimDrawable) {
			int saveCount = canvas.save();
			// Shifting by the scroll offset keeps the strips fixed to the visible area while the
			// content scrolls.
			canvas.translate(getScrollX(), getScrollY());
			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			scrimBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			scrimBounds.set(width - insets.right, insets.top, width,
					height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			canvas.restoreToCount(saveCount);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// The rect is copied so later changes by the caller do not move the strips.
		this.insets = new Rect(insets);
		// Drawing is enabled only if a drawable exists, so a layout without one skips draw work.
		setWillNotDraw(null == scrimDrawable);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		// Returning true tells the framework the insets are consumed here, so they are not passed
		// on to children.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		// With this view as the callback, the drawable can ask for redraws, for example while it
		// animates.
		super.onAttachedToWindow();
		if(null != scrimDrawable)
			scrimDrawable.setCallback(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		// The callback is cleared on detach so the drawable no longer refers to this view.
		super.onDetachedFromWindow();
		if(null != scrimDrawable)
			scrimDrawable.setCallback(null);
	}

	public void setOnInsetsCallback(InsetsCallback cb) {
		insetsCallback = cb;
	}

	public interface InsetsCallback {}
}
