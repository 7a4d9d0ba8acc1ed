package com.evnolio.live.adatper;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * An endless pager over realCount pages: page n shows item n % realCount (subclasses map it in initData), and
 * getExtendItem gives a page in the middle, so the user can swipe either way for long.
 */
public abstract class InfinitePageAdapter<T, B extends ViewDataBinding> extends PagerAdapter {
    private static final int ROUNDS = 1000;
    private final int layoutId;
    private final int realCount;

    public InfinitePageAdapter(List<T> list, int layoutId, int realCount) {
        this.layoutId = layoutId;
        this.realCount = realCount;
    }

    public abstract void initData(B binding, int position);

    public int getRealCount() {
        return realCount;
    }

    /** A middle page that shows item index. */
    public int getExtendItem(int index) {
        return realCount * (ROUNDS / 2) + index;
    }

    @Override
    public int getCount() {
        return realCount * ROUNDS;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        B binding = DataBindingUtil.inflate(LayoutInflater.from(container.getContext()), layoutId, container, false);
        initData(binding, position);
        container.addView(binding.getRoot());
        return binding.getRoot();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
