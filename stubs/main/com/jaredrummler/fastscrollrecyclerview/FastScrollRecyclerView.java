/*
 * Small working replacement for the FastScrollRecyclerView library
 * (com.jaredrummler.fastscrollrecyclerview): a RecyclerView that, when its adapter is a
 * SectionedAdapter and its content is longer than the view, draws a thin scroll thumb at its right
 * edge. Dragging the thumb scrolls to the same fraction of the list and shows the section name of
 * the item there beside the thumb.
 */
package com.jaredrummler.fastscrollrecyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FastScrollRecyclerView extends RecyclerView {

    /** An adapter that names the section of each item; the name is shown while the thumb is dragged. */
    public interface SectionedAdapter {
        String getSectionName(int position);
    }

    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float density;
    private boolean dragging;
    /** Where the thumb is dragged to, 0 (top) to 1 (bottom). */
    private float dragFraction;
    private int dragPosition;

    public FastScrollRecyclerView(Context context) {
        this(context, null);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
        // Colours and the text size are fixed in this stub. The library reads its thumb and popup
        // colours from XML attributes, so any such attributes in the layout have no effect here.
        thumbPaint.setColor(0x99808080);
        bubblePaint.setColor(0xDD404040);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(16 * density);
        setWillNotDraw(false);
    }

    private boolean canFastScroll() {
        return getAdapter() instanceof SectionedAdapter && getAdapter().getItemCount() > 0
                && computeVerticalScrollRange() > computeVerticalScrollExtent();
    }

    private float thumbHeight() {
        return 48 * density;
    }

    /** The thumb's top edge for the current scroll position, or for the drag. */
    private float thumbTop() {
        float track = getHeight() - thumbHeight();
        if (dragging) {
            return dragFraction * track;
        }
        int scrollable = computeVerticalScrollRange() - computeVerticalScrollExtent();
        return scrollable <= 0 ? 0 : track * computeVerticalScrollOffset() / scrollable;
    }

    private boolean isOnThumb(float x, float y) {
        float top = thumbTop();
        return x >= getWidth() - 24 * density && y >= top - 8 * density
                && y <= top + thumbHeight() + 8 * density;
    }

    private void dragTo(float y) {
        float track = getHeight() - thumbHeight();
        dragFraction = track <= 0 ? 0 : Math.max(0, Math.min(1, (y - thumbHeight() / 2) / track));
        int count = getAdapter().getItemCount();
        dragPosition = Math.min(count - 1, (int) (dragFraction * count));
        if (getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(dragPosition, 0);
        } else {
            scrollToPosition(dragPosition);
        }
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && canFastScroll()
                && isOnThumb(e.getX(), e.getY())) {
            dragging = true;
            stopScroll();
            getParent().requestDisallowInterceptTouchEvent(true);
            dragTo(e.getY());
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!dragging) {
            return super.onTouchEvent(e);
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (getAdapter() != null && getAdapter().getItemCount() > 0) {
                    dragTo(e.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                invalidate();
                break;
        }
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (!canFastScroll()) {
            return;
        }
        float top = thumbTop();
        float width = (dragging ? 8 : 4) * density;
        rect.set(getWidth() - width - 2 * density, top, getWidth() - 2 * density, top + thumbHeight());
        canvas.drawRoundRect(rect, width / 2, width / 2, thumbPaint);

        if (dragging && dragPosition < getAdapter().getItemCount()) {
            String name = ((SectionedAdapter) getAdapter()).getSectionName(dragPosition);
            if (name == null || name.isEmpty()) {
                return;
            }
            float pad = 8 * density;
            float textWidth = textPaint.measureText(name);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float bubbleHeight = fm.descent - fm.ascent + 2 * pad;
            float right = rect.left - pad;
            float bubbleTop = Math.max(0, Math.min(getHeight() - bubbleHeight,
                    top + thumbHeight() / 2 - bubbleHeight / 2));
            rect.set(right - textWidth - 2 * pad, bubbleTop, right, bubbleTop + bubbleHeight);
            canvas.drawRoundRect(rect, pad, pad, bubblePaint);
            canvas.drawText(name, rect.left + pad, rect.top + pad - fm.ascent, textPaint);
        }
    }
}
