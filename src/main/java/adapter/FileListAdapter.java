package adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the offline package list. Each item is {name, absolute path, last modified Date}; a row
 * shows the name and the date, and the selected row is highlighted.
 */
public class FileListAdapter extends BaseAdapter {
    public Context context = null;
    public List<Object[]> files = new ArrayList<Object[]>();
    public int selected = -1;

    public FileListAdapter(Context context) {
        this.context = context;
    }

    /** Adds one item {name, absolute path, last modified Date}. */
    public void addFiles(Object[] file) {
        files.add(file);
    }

    public void clear() {
        files.clear();
        selected = -1;
    }

    public void selectItem(int position) {
        selected = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object[] getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        Object[] file = files.get(position);
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format((Date) file[2]);
        tv.setText(file[0] + "\n" + date);
        tv.setTextColor(0xFFFFFFFF);
        tv.setTextSize(18);
        tv.setPadding(18, 8, 18, 8);
        tv.setBackgroundColor(position == selected ? 0xFF3366CC : Color.TRANSPARENT);
        return tv;
    }
}
