package com.velrator.ble.gattbrowser;

import android.content.Context;
import android.widget.ListView;

/**
 * ListView of one service's characteristics inside the device screen's scrolling
 * service_container. It measures itself at the full height of its rows, so the outer ScrollView
 * scrolls them all.
 */
class ServiceListView extends ListView
{
    ServiceListView(Context context)
    {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
