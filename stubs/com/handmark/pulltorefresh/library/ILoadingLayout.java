/* Stand-in for Android-PullToRefresh's ILoadingLayout (see PullToRefreshBase): the texts of the loading header. */
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {
    void setPullLabel(CharSequence pullLabel);

    void setRefreshingLabel(CharSequence refreshingLabel);

    void setReleaseLabel(CharSequence releaseLabel);
}
