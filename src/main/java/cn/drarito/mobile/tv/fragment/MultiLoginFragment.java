/*
 * Lists login nodes. Picking one stores that node's main login domain in AppConfig and saves its
 * region id in preferences under AppConfig.KEY_REGION_ID. The back image triggers the activity's
 * back handling.
 */
package cn.drarito.mobile.tv.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import config.AppConfig;
import cn.drarito.mobile.tv.utils.AppPreferences;

import cn.drarito.framework.vedio.api.v3.bean.LoginNode;
import cn.drarito.mobile.tv.R;

import java.util.List;

public class MultiLoginFragment extends Fragment {
    public ImageView backImage;
    public ListView nodeListView;
    public List<LoginNode> loginNodes;

    private void initViews(View view){
        nodeListView = view.findViewById(R.id.multinode_lv);
        backImage = view.findViewById(R.id.multi_node_back_img);
        backImage.setOnClickListener(v -> getActivity().onBackPressed());
        nodeListView.setOnItemClickListener((parent, itemView, position, id) -> {
            // position indexes loginNodes directly, so that list must hold the nodes in the same
            // order the ListView shows them.
            LoginNode node = loginNodes.get(position);
            AppConfig.setDomain(node.getLoginDomainMain());
            AppPreferences.getInstance(getActivity()).putString(AppConfig.KEY_REGION_ID, node.getRegionID());
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = LayoutInflater.from(getActivity()).inflate(R.layout.multi_node_login, container,false);
        initViews(fragView);
        return fragView;
    }
}
