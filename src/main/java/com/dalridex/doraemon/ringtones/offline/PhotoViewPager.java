package com.dalridex.doraemon.ringtones.offline;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The photo screens' pager. The screen clears pageState when another page is selected.
 */
public class PhotoViewPager extends ViewPager {

    Object pageState;

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
