/*
 * Draws a vertical wheel of adapter items with the current one in the middle band, and turns drags
 * and flings into item changes. Touch moves and Scroller steps both go through doScroll, which
 * adds to scrollingOffset and moves currentItem each time the offset passes a whole item height.
 * When a drag ends, a fast release starts a fling; otherwise, and after a fling finishes, justify
 * scrolls the leftover offset to the nearest item. computeScroll drives the scroller each frame,
 * and the justifying flag tells it whether a finished scroll was the final snap or a fling that
 * still needs one.
 */
package cn.norbelix.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

/**
 * 滚轮选择器：竖直排列 WheelAdapter 的各项，中间一项为当前项；手指拖动或甩动后停在最近的一项上。
 * setCyclic(true) joins the last item to the first.
 */
public class WheelView extends View {

	/**
	 * Rows shown until setVisibleItems is called; with 5 the view is five item heights tall plus
	 * padding.
	 */
	private static final int DEFAULT_VISIBLE_ITEMS = 5;
	/**
	 * Length in ms of the snap started by justify.
	 */
	private static final int SCROLL_DURATION = 300;
	/** 当前项和其他项的文字颜色 */
	private static final int COLOR_CURRENT = 0xFF333333;
	private static final int COLOR_OTHER = 0xFFAAAAAA;
	/**
	 * Colour of the two lines around the current item's band.
	 */
	private static final int COLOR_LINE = 0xFFDDDDDD;

	/**
	 * Supplies the items; while null or empty, the wheel draws nothing and touches go to the
	 * default View handling.
	 */
	private WheelAdapter adapter;
	/**
	 * Index of the item drawn at the centre; doScroll and setCurrentItem keep it within 0 to count
	 * - 1.
	 */
	private int currentItem = 0;
	private int visibleItems = DEFAULT_VISIBLE_ITEMS;
	/**
	 * When true, indices wrap modulo the item count in drawing, scrolling and setCurrentItem.
	 */
	private boolean cyclic = false;

	private TextPaint textPaint;
	private Paint linePaint;
	/**
	 * Row height in px, twice the text size, so 20sp text gives 40sp rows.
	 */
	private int itemHeight;
	/**
	 * How far, in px, the items are drawn below their rest place; kept within one item height by
	 * doScroll, which moves currentItem instead.
	 */
	private int scrollingOffset;

	private Scroller scroller;
	/**
	 * Scroller position seen at the previous computeScroll; each frame applies only the
	 * difference, which is why every scroll starts from 0 with this reset to 0.
	 */
	private int lastScrollerY;
	/**
	 * True while the running scroll is the final snap from justify, false during a fling;
	 * computeScroll uses it to decide whether a finished scroll still needs justify.
	 */
	private boolean justifying;
	/**
	 * Y of the touch already applied; only whole pixels are consumed, so fractions carry over to
	 * the next move.
	 */
	private float lastTouchY;
	/**
	 * Obtained on the first handled event of a gesture and recycled when the gesture ends.
	 */
	private VelocityTracker velocityTracker;
	/**
	 * Below this release speed only a snap follows; measured speeds are capped at
	 * maxFlingVelocity.
	 */
	private int minFlingVelocity;
	private int maxFlingVelocity;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
				getResources().getDisplayMetrics()));
		linePaint = new Paint();
		linePaint.setColor(COLOR_LINE);
		linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				getResources().getDisplayMetrics()));
		itemHeight = (int) (textPaint.getTextSize() * 2);
		scroller = new Scroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		minFlingVelocity = vc.getScaledMinimumFlingVelocity();
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
	}

	/**
	 * Resets to the first item with no offset and remeasures, since the wrap-content width depends
	 * on the adapter's longest item.
	 */
	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		currentItem = 0;
		scrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	/**
	 * Number of rows shown; the current item is the middle one.
	 */
	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Moves to the item at once. An index out of range is wrapped on a cyclic wheel and ignored
	 * otherwise.
	 */
	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return;
			}
			// Also wraps negative indices: -1 with 10 items gives ((-1 % 10) + 10) % 10 = 9.
			index = ((index % count) + count) % count;
		}
		// Stops any fling or snap so computeScroll does not move the wheel away from the chosen
		// item.
		scroller.forceFinished(true);
		scrollingOffset = 0;
		currentItem = index;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int width;
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else {
			// Width comes from the adapter's longest item measured in digit widths, falling back
			// to 4 characters when there is no adapter or it reports 0 or less.
			int length = adapter != null ? adapter.getMaximumLength() : -1;
			if (length <= 0) {
				length = 4;
			}
			// Room for the longest item plus one item height of margin.
			width = (int) (textPaint.measureText("0") * length) + itemHeight
					+ getPaddingLeft() + getPaddingRight();
			width = Math.max(width, getSuggestedMinimumWidth());
			if (widthMode == MeasureSpec.AT_MOST) {
				width = Math.min(width, widthSize);
			}
		}
		// Height always fits visibleItems rows; resolveSize then lets an exact or smaller parent
		// limit win.
		int height = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		// Vertical middle of the padded area, where the current item's band is centred.
		int centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
		int centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
		// Two lines mark the band of the current item.
		canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, linePaint);

		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// Shifts the baseline so the text's vertical middle sits on y, since ascent is negative
		// and descent positive.
		float baselineShift = -(fm.ascent + fm.descent) / 2;
		// One extra row on each side so items sliding in from the edges during a scroll are
		// already drawn; with 5 visible, i runs from -3 to 3.
		int half = visibleItems / 2 + 1;
		for (int i = -half; i <= half; i++) {
			String text = getItemText(currentItem + i);
			if (text == null) {
				continue;
			}
			// Row i sits i item heights from the centre, moved by the scroll offset.
			int y = centerY + i * itemHeight + scrollingOffset;
			// Whichever row lies within half an item of the centre gets the current colour, so the
			// highlight follows the drag before currentItem changes.
			textPaint.setColor(Math.abs(y - centerY) < itemHeight / 2 ? COLOR_CURRENT : COLOR_OTHER);
			canvas.drawText(text, centerX, y + baselineShift, textPaint);
		}
	}

	/**
	 * Returns null outside 0 to count - 1 on a non-cyclic wheel, so onDraw leaves the rows above
	 * the first and below the last item empty.
	 */
	private String getItemText(int index) {
		int count = adapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return null;
			}
			index = ((index % count) + count) % count;
		}
		return adapter.getItem(index);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || adapter == null || adapter.getItemsCount() == 0) {
			return super.onTouchEvent(event);
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			justifying = false;
			lastTouchY = event.getY();
			if (getParent() != null) {
				// Keeps parents such as scroll containers from taking over the vertical drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Truncated to whole pixels; lastTouchY advances by the same amount, so the remainder
			// is kept for later moves.
			int delta = (int) (event.getY() - lastTouchY);
			if (delta != 0) {
				doScroll(delta);
				lastTouchY += delta;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Pixels per second, capped at maxFlingVelocity; positive when the finger moved down,
			// which scrolls towards earlier items.
			velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
			int velocity = (int) velocityTracker.getYVelocity();
			velocityTracker.recycle();
			velocityTracker = null;
			// A cancel never flings; it only snaps to the nearest item.
			if (event.getActionMasked() == MotionEvent.ACTION_UP
					&& Math.abs(velocity) > minFlingVelocity) {
				fling(velocity);
			} else {
				justify();
			}
			break;
		}
		return true;
	}

	private void fling(int velocity) {
		int minY, maxY;
		if (cyclic) {
			// Cyclic wheels get very wide bounds, so only the velocity decides where the fling
			// stops.
			minY = -0x3FFFFFFF;
			maxY = 0x3FFFFFFF;
		} else {
			// Non-cyclic bounds let the fling reach the last item upward or the first downward: at
			// item 2 of 10, y ranges from -7 to 2 item heights.
			minY = -(adapter.getItemsCount() - 1 - currentItem) * itemHeight;
			maxY = currentItem * itemHeight;
		}
		// The fling starts at 0, and computeScroll feeds its position changes to doScroll.
		lastScrollerY = 0;
		justifying = false;
		scroller.fling(0, 0, 0, velocity, 0, 0, minY, maxY);
		invalidate();
	}

	/**
	 * Scrolls the rest of the way to the nearest item, or back to the current one.
	 */
	private void justify() {
		int count = adapter.getItemsCount();
		boolean canPrev = cyclic || currentItem > 0;
		boolean canNext = cyclic || currentItem < count - 1;
		int distance;
		// Past half an item towards a neighbour that exists, finish moving there, else move back:
		// with itemHeight 40, offset 25 gives distance 15 and offset 10 gives -10.
		if (scrollingOffset > itemHeight / 2 && canPrev) {
			distance = itemHeight - scrollingOffset;
		} else if (scrollingOffset < -itemHeight / 2 && canNext) {
			distance = -itemHeight - scrollingOffset;
		} else {
			distance = -scrollingOffset;
		}
		// Already aligned, so nothing is scrolled and justifying stays false.
		if (distance == 0) {
			invalidate();
			return;
		}
		lastScrollerY = 0;
		justifying = true;
		scroller.startScroll(0, 0, 0, distance, SCROLL_DURATION);
		invalidate();
	}

	@Override
	public void computeScroll() {
		// Runs only while the scroller has something to compute; the invalidate in fling or
		// justify triggers the first call.
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			int delta = y - lastScrollerY;
			lastScrollerY = y;
			if (delta != 0) {
				doScroll(delta);
			}
			// A finished fling is followed by justify to land on an item; a finished snap just
			// redraws.
			if (scroller.isFinished()) {
				if (justifying) {
					justifying = false;
					invalidate();
				} else {
					justify();
				}
			} else {
				// Requests another frame so the scroll keeps advancing.
				postInvalidateOnAnimation();
			}
		}
	}

	/**
	 * Moves the items by delta px (positive = down, towards the earlier items) and makes the item
	 * that passes the middle the current one.
	 */
	private void doScroll(int delta) {
		int count = adapter.getItemsCount();
		scrollingOffset += delta;
		// Integer division truncates towards zero, so after subtracting the offset stays within
		// one item height: itemHeight 40, currentItem 5, offset 95 gives passed 2, pos 3, offset
		// 15.
		int passed = scrollingOffset / itemHeight;
		int pos = currentItem - passed;
		if (cyclic) {
			pos = ((pos % count) + count) % count;
		} else if (pos < 0) {
			passed = currentItem;
			pos = 0;
		} else if (pos >= count) {
			passed = currentItem - (count - 1);
			pos = count - 1;
		}
		scrollingOffset -= passed * itemHeight;
		if (!cyclic) {
			// At either end the wheel can be pulled out by half an item at most.
			if (pos == 0 && scrollingOffset > itemHeight / 2) {
				scrollingOffset = itemHeight / 2;
			}
			if (pos == count - 1 && scrollingOffset < -itemHeight / 2) {
				scrollingOffset = -itemHeight / 2;
			}
		}
		// Set last so the end limits above still compare against the new position.
		currentItem = pos;
		invalidate();
	}
}
