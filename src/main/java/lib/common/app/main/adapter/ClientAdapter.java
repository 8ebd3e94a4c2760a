package lib.common.app.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import cn.drarito.mobile.tv.R;
import lib.common.mobile.app.account.Account;

/**
 * Rows of the login screen's client list: one account per set-top box found, shown by its display
 * name. The list is read live, so notifyDataSetChanged shows a refilled list.
 */
public class ClientAdapter extends BaseAdapter {

    private final Context context;
    private final List<Account> clients;

    public ClientAdapter(Context context, List<Account> clients) {
        this.context = context;
        this.clients = clients;
    }

    @Override
    public int getCount() {
        return clients == null ? 0 : clients.size();
    }

    @Override
    public Account getItem(int position) {
        return clients.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.login_list_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.name)).setText(getItem(position).getDisplayName());
        return convertView;
    }
}
