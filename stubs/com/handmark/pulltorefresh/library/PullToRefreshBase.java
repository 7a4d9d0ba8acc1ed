/*
 * Stand-in for Android-PullToRefresh's base view (com.handmark.pulltorefresh.library; served only as an
 * apklib of sources, not as a compiled library). A FrameLayout holding the refreshable view: dragging the
 * view down while it shows its start, or up while it shows its end, calls the refresh listener as the library
 * does, within the mode set. It draws no loading header, so the labels are kept and nothing shows them.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private final LoadingLabels labels = new LoadingLabels();
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<? super T> listener;
    private OnRefreshListener2<? super T> listener2;
    private float downY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final Mode getMode() {
        return mode;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final ILoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
        return labels;
    }

    public final void setOnRefreshListener(OnRefreshListener<? super T> listener) {
        this.listener = listener;
        this.listener2 = null;
    }

    public final void setOnRefreshListener(OnRefreshListener2<? super T> listener) {
        this.listener2 = listener;
        this.listener = null;
    }

    /** Ends a refresh: the stand-in shows no refreshing header, so there is nothing to hide. */
    public final void onRefreshComplete() {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            float dy = ev.getY() - downY;
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (dy > slop && mode.permitsPullFromStart() && !refreshableView.canScrollVertically(-1)) {
                refresh(Mode.PULL_FROM_START);
            } else if (-dy > slop && mode.permitsPullFromEnd() && !refreshableView.canScrollVertically(1)) {
                refresh(Mode.PULL_FROM_END);
            }
        }
        return handled;
    }

    /** The listeners take this view as their own type's: unchecked, as a listener of a supertype accepts it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void refresh(Mode direction) {
        if (listener != null) {
            ((OnRefreshListener) listener).onRefresh(this);
        } else if (listener2 != null) {
            if (direction == Mode.PULL_FROM_START) {
                ((OnRefreshListener2) listener2).onPullDownToRefresh(this);
            } else {
                ((OnRefreshListener2) listener2).onPullUpToRefresh(this);
            }
        }
    }

    private static final class LoadingLabels implements ILoadingLayout {
        CharSequence pull;
        CharSequence refreshing;
        CharSequence release;

        @Override
        public void setPullLabel(CharSequence label) {
            pull = label;
        }

        @Override
        public void setRefreshingLabel(CharSequence label) {
            refreshing = label;
        }

        @Override
        public void setReleaseLabel(CharSequence label) {
            release = label;
        }
    }
}
