package core.lib.mobile.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import cn.drarito.mobile.tv.R;
import core.lib.mobile.app.bean.DomainTestInfo;

/**
 * Rows of the network diagnosis list: domain, IP, parse time and connect time of each probe. A
 * step that has no result yet shows "--".
 */
public class DomainListAdapter extends BaseAdapter {

    private final Context context;
    private final List<DomainTestInfo> items;

    public DomainListAdapter(Context context, List<DomainTestInfo> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public DomainTestInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.error_details_list_item, parent, false);
        }
        DomainTestInfo info = getItem(position);
        ((TextView) convertView.findViewById(R.id.error_item_domain)).setText(orDash(info.getDomain()));
        ((TextView) convertView.findViewById(R.id.error_item_ip)).setText(orDash(info.getIp()));
        ((TextView) convertView.findViewById(R.id.error_item_parsing_time)).setText(orDash(info.getParseTime()));
        ((TextView) convertView.findViewById(R.id.error_item_connect_time)).setText(orDash(info.getConnectTime()));
        return convertView;
    }

    private static String orDash(String text) {
        return text == null ? "--" : text;
    }
}
