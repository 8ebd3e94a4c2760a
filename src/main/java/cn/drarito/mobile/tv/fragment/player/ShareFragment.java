/*
 * Fragment that registers as a click listener but ignores every click.
 */
package cn.drarito.mobile.tv.fragment.player;

import android.view.View;

import androidx.fragment.app.Fragment;

public class ShareFragment extends Fragment implements View.OnClickListener {
    @Override
    public void onClick(View v) {
    }
}
