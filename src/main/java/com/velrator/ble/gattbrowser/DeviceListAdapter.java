/*
 * Backs the scanned-device list with three lists. allDevices is the synchronized master list that
 * addDevice deduplicates, filters and sorts. pendingDevices collects devices added since the last
 * refresh, and visibleDevices is what getCount, getDevice and getView read. notifyDataSetChanged
 * always runs refreshVisible on the main thread, which either appends the pending devices or, when
 * a filter, a sort or needsRefresh is active, replaces visibleDevices with a copy of allDevices.
 * Added devices therefore appear only after that call.
 */
package com.velrator.ble.gattbrowser;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class DeviceListAdapter extends BaseAdapter
{
    private static final String TAG = DeviceListAdapter.class.getSimpleName();
    /**
     * Devices added since the last refreshVisible; they are appended to visibleDevices in
     * unfiltered, unsorted mode and cleared on every refresh.
     */
    private final List<DeviceInfo> pendingDevices = Collections.synchronizedList(new ArrayList<DeviceInfo>());
    interface ItemClickListener
    {
        void onConnectClick(int position);
    }
    ItemClickListener itemClickListener;
    private LayoutInflater inflater;
    /**
     * Master list; code that iterates it must hold its own lock, as findDevice, applyFilter and
     * sortByRssi do.
     */
    final List<DeviceInfo> allDevices = Collections.synchronizedList(new ArrayList<DeviceInfo>());
    /**
     * Rendered snapshot, reassigned or appended only inside refreshVisible, which runs on the main
     * thread.
     */
    List<DeviceInfo> visibleDevices = new ArrayList<DeviceInfo>();
    private Drawable signalIcon0, signalIcon1, signalIcon2, signalIcon3;
    private Handler handler;

    static final class FilterMode
    {
        public static final int NONE = 1;
        public static final int RSSI_LV0 = 2;
        public static final int RSSI_LV1 = 3;
        public static final int RSSI_LV2 = 4;
        public static final int RSSI_LV3 = 5;
        public static final int OTHER_VENDOR = 6;
        protected FilterMode()
        {
        }
    }
    int filterMode = FilterMode.NONE;

    static final class SortMode
    {
        public static final int UNSORTED = 1;
        public static final int BY_RSSI = 2;
        protected SortMode()
        {
        }
    }
    int sortMode = SortMode.UNSORTED;

    /**
     * Logs one padded table row with address, name (empty when null) and RSSI, at verbose level
     * when debug is set and at info level otherwise.
     */
    static void logDevice(String prefix, boolean debug, DeviceInfo device)
    {
        String log = String.format("| %s %s | %-20s | %4s (dbm) |",
                                prefix, 
                                device.bdaddr, 
                                (device.name == null) ? ("") : (device.name),
                                String.valueOf(device.rssi));

        if (debug)
        {
            AppLog.verbose(TAG, log);
        }
        else
        {
            AppLog.info(TAG, log);
        }
    }

    /**
     * Returns true when the current filterMode would hide the item; NONE and a null item never
     * filter anything.
     */
    private boolean isFilteredOut(DeviceInfo item)
    {
        boolean isFilteredOut = false;

        if ((filterMode != FilterMode.NONE) && (item != null))
        {
            switch (filterMode)
            {
            case FilterMode.NONE:
                break;
            case FilterMode.RSSI_LV0:
            case FilterMode.RSSI_LV1:
            case FilterMode.RSSI_LV2:
            case FilterMode.RSSI_LV3:
                int levelRssi = 0;

                switch (filterMode)
                {
                case FilterMode.RSSI_LV3:
                    levelRssi = BleUtils.levelToRssi(3);
                    break;
                case FilterMode.RSSI_LV2:
                    levelRssi = BleUtils.levelToRssi(2);
                    break;
                case FilterMode.RSSI_LV1:
                    levelRssi = BleUtils.levelToRssi(1);
                    break;
                case FilterMode.RSSI_LV0:
                    levelRssi = BleUtils.levelToRssi(0);
                    break;
                }

                // Only values strictly below the level's threshold are hidden, so under RSSI_LV2 a
                // device at -80 is hidden and one at -73 is kept.
                isFilteredOut = item.rssi < levelRssi;
                break;
            // Devices with a null address are never hidden by this mode.
            case FilterMode.OTHER_VENDOR:
                // Hide devices whose address does not carry the expected vendor prefix
                isFilteredOut = (item.bdaddr != null) && !item.bdaddr.startsWith("74:90:50");
                break;
            }
        }
        return isFilteredOut;
    }

    @Override
    public Object getItem(int position)
    {
        return getDevice(position);
    }

    /**
     * Ids are positions, so an item's id changes when the visible list is sorted or filtered.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Takes the cheap append path only when nothing could reorder or remove entries; otherwise the
     * whole master list is copied, so filtering and sorting done in allDevices take effect.
     * pendingDevices is cleared either way. super.notifyDataSetChanged is called directly so that
     * the override is not entered again.
     */
    private void refreshVisible()
    {
        boolean needsUpdate = (filterMode != FilterMode.NONE) || (sortMode != SortMode.UNSORTED);

        // addDevice adds to both lists under the allDevices lock, so holding it here keeps a
        // device added during the refresh from being cleared unseen.
        synchronized (allDevices)
        {
            if ((!needsUpdate) && (needsRefresh == false))
            {
                visibleDevices.addAll(pendingDevices);
            }
            else
            {
                needsRefresh = false;
                visibleDevices = new ArrayList<DeviceInfo>(allDevices);
            }
            pendingDevices.clear();
        }
        super.notifyDataSetChanged();
    }

    /**
     * Forces refreshVisible to take the full-copy path once; refreshVisible resets it.
     */
    boolean needsRefresh;
    DeviceListAdapter(Context context)
    {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Icons for signal levels 0 to 3, which getView picks by BleUtils.rssiToLevel.
        signalIcon0 = context.getDrawable(R.drawable.antenna_lv0);
        signalIcon1 = context.getDrawable(R.drawable.antenna_lv1);
        signalIcon2 = context.getDrawable(R.drawable.antenna_lv2);
        signalIcon3 = context.getDrawable(R.drawable.antenna_lv3);

        // Bound to the main looper so that notifyDataSetChanged can post refreshes from other
        // threads.
        handler = new Handler(Looper.getMainLooper());
        linkColor = BleUtils.getColorCompat(context, R.color.colorUrlLink);
    }

    @Override
    public int getCount()
    {
        return visibleDevices.size();
    }

    public DeviceInfo getDevice(int position)
    {
        return visibleDevices.get(position);
    }

    /**
     * Returns the first entry in allDevices whose name and address both equal the arguments, or
     * null when either argument is null or nothing matches.
     */
    final DeviceInfo findDevice(String name, String bdaddr)
    {
        DeviceInfo info = null;

        if ((name != null) && (bdaddr != null))
        {
            synchronized (allDevices)
            {
                for (DeviceInfo device : allDevices)
                {
                    if (name.equals(device.name))
                    {
                        if (bdaddr.equals(device.bdaddr))
                        {
                            info = device;
                            break;
                        }
                    }
                }
            }
        }
        return info;
    }

    /**
     * Rebuilds allDevices with only the entries that pass the current filter and returns true if
     * any were removed. Removed devices are gone from the master list, so relaxing the filter
     * later does not bring them back until addDevice receives them again.
     */
    boolean applyFilter()
    {
        boolean filtered = false;
        int prevSize = 0;

        synchronized (allDevices)
        {
            prevSize = allDevices.size();
            List<DeviceInfo> tmpList = new ArrayList<DeviceInfo>(allDevices);
            allDevices.clear();
            for (DeviceInfo item : tmpList)
            {
                if (!isFilteredOut(item))
                {
                    allDevices.add(item);
                }
            }
            if (allDevices.size() != prevSize)
            {
                filtered = true;
            }
        }
        return filtered;
    }

    private static final class ViewHolder
    {
        TextView nameView;
        TextView addressView;
        TextView rssiView;
        TextView advDataView;
        ImageButton connectButton;
        ImageView rssiIcon;
    }

    /**
     * Rejects null. It adds to both allDevices and pendingDevices only when no equal entry (same
     * name and address) exists and the filter passes, then re-filters and re-sorts the master
     * list. It returns false for duplicates and filtered devices.
     */
    boolean addDevice(DeviceInfo device)
    {
        if (device == null)
        {
            throw new IllegalArgumentException();
        }

        boolean added = false;
        synchronized (allDevices)
        {
            if ((allDevices.contains(device) == false) && (isFilteredOut(device) == false))
            {
                added = allDevices.add(device);
                pendingDevices.add(device);
                if (added)
                {
                    updateDisplay();
                }
            }
        }
        return added;
    }

    /**
     * Orders allDevices strongest first, so -45 comes before -70, but only when sortMode is
     * BY_RSSI. The return value says whether sorting is on, not whether the order changed.
     */
    boolean sortByRssi()
    {
        boolean sorted = (sortMode == SortMode.BY_RSSI);

        if (sorted)
        {
            synchronized (allDevices)
            {
                Collections.sort(allDevices, new Comparator<DeviceInfo>()
                {
                    @Override
                    public int compare(DeviceInfo d1, DeviceInfo d2)
                    {
                        return (d1.rssi > d2.rssi) ? -1 : (d1.rssi < d2.rssi) ? 1 : 0;
                    }});
            }
        }
        return sorted;
    }

    /**
     * Runs the filter before the sort so that only kept entries are sorted; returns true when
     * entries were removed or the sort mode is active.
     */
    boolean updateDisplay() 
    {
        boolean updated = false;
        if (applyFilter())
        {
            updated = true;
        }
        if (sortByRssi())
        {
            updated = true;
        }
        return updated;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;

        // Inflates a new row and caches its child views in a ViewHolder tag; recycled rows reuse
        // that tag.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.device_list, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView)convertView.findViewById(R.id.device_name);
            viewHolder.addressView = (TextView)convertView.findViewById(R.id.device_bdaddr);
            viewHolder.rssiView = (TextView)convertView.findViewById(R.id.device_rssi);
            viewHolder.advDataView = (TextView)convertView.findViewById(R.id.device_advdata);
            viewHolder.advDataView.setLinkTextColor(linkColor);
            // Each touch installs a fresh LinkTouchMovement just for that dispatch, so the row
            // keeps no movement method between touches. Tapped URL spans open WebViewActivity with
            // the link in the URL extra.
            viewHolder.advDataView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    boolean handled = false;

                    TextView widget = (TextView) v;
                    LinkTouchMovement method = new LinkTouchMovement();
                    method.urlClickListener = new LinkTouchMovement.UrlClickListener()
                    {
                        @Override
                        public void onUrlClick(TextView widget, Uri url)
                        {
                            Intent openWebViewIntent = new Intent(widget.getContext(), WebViewActivity.class);
                            openWebViewIntent.putExtra("URL", String.valueOf(url));
                            widget.getContext().startActivity(openWebViewIntent);
                        }
                    };
                    if (widget != null)
                    {
                        // Passed as a fallback in case the TextView has no layout at touch time.
                        method.layout = widget.getLayout();
                    }
                    widget.setMovementMethod(method);
                    handled = method.onTouchEvent(widget, (Spannable)widget.getText(), event);
                    widget.setMovementMethod(null);
                    widget.setFocusable(false);
                    return handled;
                }});

            viewHolder.connectButton = (ImageButton)convertView.findViewById(R.id.connect_button);
            viewHolder.rssiIcon = (ImageView)convertView.findViewById(R.id.rssi_indicator);


            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        DeviceInfo deviceInfo = getDevice(position);
        String stringDeviceName = deviceInfo.name;
        String stringDeviceAddress = deviceInfo.bdaddr;
        int nRSSI = deviceInfo.rssi;
        viewHolder.nameView.setText(stringDeviceName);
        viewHolder.addressView.setText(stringDeviceAddress);
        viewHolder.rssiView.setText(String.valueOf(nRSSI));
        Drawable drawable = signalIcon0;
        // For example, -70 dBm falls in level 2 and shows signalIcon2.
        switch (BleUtils.rssiToLevel(nRSSI))
        {
        case 0:
            drawable = signalIcon0;
            break;
        case 1:
            drawable = signalIcon1;
            break;
        case 2:
            drawable = signalIcon2;
            break;
        case 3:
            drawable = signalIcon3;
            break;
        }
        assert (drawable != null);
        viewHolder.rssiIcon.setImageDrawable(drawable);

        // Hidden rows collapse the advertising view and restore advData from cachedAdvData;
        // visible rows render advData as HTML, or empty text when it is null.
        if (deviceInfo.state == DeviceInfo.DataState.HIDDEN)
        {
            viewHolder.advDataView.setVisibility(View.GONE);
            deviceInfo.advDataVisible = false;

            if (deviceInfo.cachedAdvData != null)
            {
                deviceInfo.advData = deviceInfo.cachedAdvData;
            }
        }
        else
        {
            StringBuilder logMsg = new StringBuilder();
            if (null != deviceInfo.advData)
            {
                logMsg.append(deviceInfo.advData);
            }

            Spanned text;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                text = Html.fromHtml(logMsg.toString(), Html.FROM_HTML_MODE_LEGACY);
            }
            else
            {
                text = Html.fromHtml(logMsg.toString());
            };

            viewHolder.advDataView.setText(text);
            viewHolder.advDataView.setTypeface(Typeface.MONOSPACE);
            viewHolder.advDataView.setTextSize(15f);
            viewHolder.advDataView.setVisibility(View.VISIBLE);
        }
        // The listener captures this row's position, so it is set again on every bind; the inner
        // null check covers the listener being cleared after binding.
        if (itemClickListener != null)
        {
            viewHolder.connectButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (itemClickListener != null)
                    {
                        itemClickListener.onConnectClick(position);
                    }
                }});
        }
        return convertView;
    }

    private int linkColor;

    @Override
    public void notifyDataSetChanged()
    {
        // Compares threads so that refreshVisible, which reassigns visibleDevices, runs only on
        // the main thread; calls from other threads are posted there.
        if (Looper.getMainLooper().getThread().equals(Thread.currentThread()))
        {
            refreshVisible();
        }
        else
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    refreshVisible();
                }});
        }
    }
}
