// PLACEHOLDER: the mall helper owns this; lead drops this at merge
/*
 * Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh.library; not served as a jar): a layout holding the
 * refreshable view. A downward drag asks the listener to refresh from the start, an upward drag to load more, once
 * until onRefreshComplete.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    private final T refreshableView;
    private OnRefreshListener2<T> listener;
    private boolean refreshing;
    private float downY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.listener = listener;
    }

    public void onRefreshComplete() {
        refreshing = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && listener != null && !refreshing) {
            float pulled = ev.getY() - downY;
            float threshold = 48 * getResources().getDisplayMetrics().density;
            if (Math.abs(pulled) > threshold) {
                refreshing = true;
                if (pulled > 0) listener.onPullDownToRefresh(this);
                else listener.onPullUpToRefresh(this);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }
}
