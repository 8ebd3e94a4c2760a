/*
 * MessageDialog using its own layout and button ids.
 */
package cn.drarito.mobile.tv.widget;

import android.app.Activity;
import android.text.method.ScrollingMovementMethod;

import cn.drarito.mobile.tv.R;

public class RemoteNetworkDisconnectDialog extends MessageDialog {

    public RemoteNetworkDisconnectDialog(Activity context, DialogClickListener listener) {
        super(context, listener);
    }

    @Override
    public void initViews() {
        setContentView(R.layout.dialog_remote_network_disconnect);
        titleView = findViewById(R.id.title);
        contentView = findViewById(R.id.content_txt);
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
        okButton = findViewById(R.id.dialog_remote_netdis_btn_ok);
        cancelButton = findViewById(R.id.dialog_remote_netdis_btn_cancle);
    }

}
