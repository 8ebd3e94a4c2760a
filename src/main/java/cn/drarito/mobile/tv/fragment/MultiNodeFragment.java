/*
 * Lists login nodes with a back button and a loading view, and the fragment itself handles both
 * kinds of click. Picking a node clears the saved user name and password, switches the app domain
 * to that node's main login domain and shows the loading view.
 */
package cn.drarito.mobile.tv.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import config.AppConfig;
import core.lib.app.main.adapter.NodeAdapter;
import cn.drarito.mobile.tv.utils.AppPreferences;
import core.app.client.main.login.LoginHelper;

import cn.drarito.framework.vedio.api.v3.bean.LoginNode;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.widget.ItvLoadingView;

import java.util.List;

public class MultiNodeFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    public ImageView backImage;
    public ItvLoadingView loadingView;
    public final LoginHelper loginHelper = null;
    public final NodeAdapter nodeAdapter = null;
    public ListView nodeListView;
    public List<LoginNode> loginNodes;


    private void initViews(View view) {
        backImage = view.findViewById(R.id.multi_node_back_img);
        loadingView = view.findViewById(R.id.nodeloadingView);
        nodeListView = view.findViewById(R.id.multinode_lv);
        // Both listeners are this fragment, so onClick checks the view id while onItemClick
        // handles the list rows.
        backImage.setOnClickListener(this);
        nodeListView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the back image triggers back navigation; clicks from any other view are ignored.
        if (v.getId() == R.id.multi_node_back_img) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.multi_node_login, container, false);
        initViews(fragView);
        return fragView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The saved credentials are blanked before the domain switch, so no account stored for the
        // previous node remains saved alongside the new domain.
        AppPreferences.getInstance(getActivity()).putString("user_name", "");
        AppPreferences.getInstance(getActivity()).putString("pass_word", "");
        // The row position indexes loginNodes, which must match the order in which the list shows
        // its rows.
        AppConfig.setDomain(loginNodes.get(position).getLoginDomainMain());
        loadingView.setVisibility(View.VISIBLE);
    }
}
