/*
 * Feeds an AdapterView with one row per ServerInfo, reusing recycled rows through a ViewHolder
 * kept in each row's tag. For every row drawn, getView asks SmartManager whether a device is
 * connected and, through getConnectedServer, which session comes first in the connected set, then
 * chooses the selected or normal dot for the IP text. The list is held by reference and setItems
 * only swaps that reference, so the caller has to trigger a refresh afterwards.
 */
package cn.drarito.mobile.tv.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.utils.SmartManager;

import java.util.List;
import java.util.Set;

import telvirix.ServerInfo;
import telvirix.Session;

/**
 * Adapter for the server list. The row whose ip equals the IP of the connected session gets the
 * "selected" dot icon.
 */
public class ServerListAdapter extends BaseAdapter {

    public final Context context;
    public List<ServerInfo> items;

    public ServerListAdapter(Context context, List<ServerInfo> items) {
        this.context = context;
        this.items = items;
    }

    public static class ViewHolder {
        public TextView nameText;
        public TextView ipText;
    }

    /**
     * Returns the first session the set's iterator yields, or null when the set is empty; with
     * more than one connected session, which one wins depends on the set's iteration order.
     */
    public final Session getConnectedServer() {
        Set<Session> set = SmartManager.getInstance().getConnectedStbs();
        Session server = null;
        if (set.size() > 0) {
            server = set.iterator().next();
        }
        return server;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View view = convertView;
        // A row is inflated only when no recycled view is passed in; otherwise the holder saved in
        // the tag spares the findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.login_list_item, null);
            holder.nameText = view.findViewById(R.id.name);
            holder.ipText = view.findViewById(R.id.list_ip);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The name column shows getUsername and the IP column shows getIp. The ip is what gets
        // compared with the session IP below.
        holder.nameText.setText(items.get(position).getUsername());
        holder.ipText.setText(items.get(position).getIp());
        Drawable drawable = null;
        // The dot is selected only if SmartManager reports a connection, a session exists and its
        // IP string equals this row's IP exactly.
        if(SmartManager.getInstance().isConnected() && getConnectedServer() != null && getConnectedServer().getIp().equals(items.get(position).getIp())) {
            drawable = ContextCompat.getDrawable(context, R.drawable.server_connect_point_seleted);
        } else {
            drawable = ContextCompat.getDrawable(context, R.drawable.server_connect_point_normal);
        }
        if(drawable != null) {
            // setCompoundDrawables uses the bounds already on the drawable, so they are set first
            // to its minimum size; the dot then sits to the right of the IP text.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            holder.ipText.setCompoundDrawables(null, null, drawable, null);
        }
        return view;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public ServerInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they change whenever the list changes.
        return position;
    }

    public List<ServerInfo> getItems() {
        return items;
    }

    public void setItems(List<ServerInfo> items) {
        this.items = items;
    }
}
