/*
 * Feeds a list view one row per CharacteristicInfo, showing its name and the text
 * BleUtils.describeProperties gives for its property bits. The characteristics list is assigned
 * from outside and must be set before the view asks for the count, since getCount dereferences it.
 * getView inflates a row only when no recycled view is passed, keeps its two text views in the
 * row's tag, and on reuse reads them back instead of searching the layout again.
 */
package com.velrator.ble.gattbrowser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/**
 * Adapter for listing GATT Characteristics.
 */
final class CharacteristicListAdapter extends BaseAdapter {
    List<CharacteristicInfo> characteristics;
    private LayoutInflater inflater;

    private static final class ViewHolder {
        TextView uuidView;
        TextView propertiesView;
    }

    CharacteristicListAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    private CharacteristicInfo getCharacteristic(int position) {
        return characteristics.get(position);
    }

    @Override
    public final int getCount() {
        return characteristics.size();
    }

    @Override
    public final Object getItem(int i) {
        return getCharacteristic(i);
    }

    @Override
    public final long getItemId(int i) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return i;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewgroup) {
        ViewHolder holder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.characteristic_list, viewgroup, false);

            holder = new ViewHolder();
            holder.uuidView = (TextView) view.findViewById(R.id.char_uuid);
            holder.propertiesView = (TextView) view.findViewById(R.id.char_properties);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        CharacteristicInfo c = getCharacteristic(i);
        holder.uuidView.setText(c.name);
        int property = c.property;
        String text = String.format(Locale.US, "Properties: %s", BleUtils.describeProperties(property));
        holder.propertiesView.setText(text);
        return view;
    }
}
