// Stand-in for the support library's RecyclerView: builds and binds a holder per item, lays the items out in the
// layout manager's columns and scrolls vertically.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {
    private Adapter adapter;
    private LayoutManager layout;
    private int contentHeight;
    private float lastY;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutManager(LayoutManager layout) {
        this.layout = layout;
        requestLayout();
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.view = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.view = this;
        }
        populate();
    }

    /**
     * Creates and binds a view for every item at once and keeps them all; the library creates
     * holders only for visible items and recycles them.
     */
    void populate() {
        removeAllViews();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            addView(create(i));
        }
    }

    void rebind(int position) {
        if (position >= 0 && position < getChildCount()) {
            removeViewAt(position);
            addView(create(position), position);
        }
    }

    @SuppressWarnings("unchecked")
    private View create(int position) {
        ViewHolder holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    private int spans() {
        // With no layout manager this stub lays the items out in one column, where the library
        // skips layout.
        return layout == null ? 1 : layout.spanCount;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int n = spans(), mode = MeasureSpec.getMode(widthSpec), maxWidth = 0;
        int avail = (MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight()) / n;
        int columnSpec = mode == MeasureSpec.UNSPECIFIED ? MeasureSpec.makeMeasureSpec(0, mode)
                : MeasureSpec.makeMeasureSpec(Math.max(0, avail), n > 1 ? MeasureSpec.EXACTLY : mode);
        int heightFree = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            child.measure(getChildMeasureSpec(columnSpec, lp.leftMargin + lp.rightMargin, lp.width),
                    getChildMeasureSpec(heightFree, lp.topMargin + lp.bottomMargin, lp.height));
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
        }
        int width = mode == MeasureSpec.UNSPECIFIED || (n == 1 && mode == MeasureSpec.AT_MOST) ? maxWidth * n : avail * n;
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthSpec),
                resolveSize(place(0, false) + getPaddingTop() + getPaddingBottom(), heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        contentHeight = place((getWidth() - getPaddingLeft() - getPaddingRight()) / spans(), true)
                + getPaddingTop() + getPaddingBottom();
        scrollTo(0, Math.max(0, Math.min(getScrollY(), contentHeight - getHeight())));
    }

    // Puts each item at the bottom of the shortest column; returns the tallest column's height.
    private int place(int columnWidth, boolean apply) {
        int[] columns = new int[spans()];
        int tallest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int k = 0;
            for (int j = 1; j < columns.length; j++) {
                if (columns[j] < columns[k]) {
                    k = j;
                }
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int top = getPaddingTop() + columns[k] + lp.topMargin;
            int left = getPaddingLeft() + k * columnWidth + lp.leftMargin;
            if (apply) {
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
            columns[k] += lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin;
            tallest = Math.max(tallest, columns[k]);
        }
        return tallest;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastY = event.getY();
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getY() - lastY) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * Moves the content only while the finger drags; unlike the library there is no fling after
     * release and no nested scrolling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            int y = getScrollY() + (int) (lastY - event.getY());
            scrollTo(0, Math.max(0, Math.min(y, contentHeight - getHeight())));
        }
        lastY = event.getY();
        return true;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    public static abstract class Adapter<VH extends ViewHolder> {
        RecyclerView view;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (view != null) {
                view.populate();
            }
        }

        public final void notifyItemChanged(int position) {
            if (view != null) {
                view.rebind(position);
            }
        }
    }

    public static abstract class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    /**
     * Carries only a span count here; in the library the layout manager measures and places the
     * children itself, which this stub does inside RecyclerView.
     */
    public static abstract class LayoutManager {
        int spanCount = 1;
    }
}
