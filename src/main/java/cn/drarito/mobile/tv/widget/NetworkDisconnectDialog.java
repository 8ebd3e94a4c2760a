/*
 * Shows a network notice dialog whose message and buttons depend on anonymousLogin. The
 * three-argument constructor stores the flag first and only then builds the views and binds
 * listeners, because initViews reads it.
 */
package cn.drarito.mobile.tv.widget;

import android.app.Activity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;

import cn.drarito.mobile.tv.R;

public class NetworkDisconnectDialog extends MessageDialog{

	public boolean anonymousLogin = false;
	
	public NetworkDisconnectDialog(Activity context, DialogClickListener listener) {
		super(context, listener);
	}
	
	public NetworkDisconnectDialog(Activity context, DialogClickListener listener , boolean anonymouslogin) {
		super(context, listener);
		this.anonymousLogin = anonymouslogin;
		initViews();
		bindListeners();
	}

	@Override
	public void initViews() {
		setContentView(R.layout.dialog_remote_network_disconnect);
		titleView = findViewById(R.id.title);
		contentView = findViewById(R.id.content_txt);
		contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
		okButton = findViewById(R.id.dialog_remote_netdis_btn_ok);
		cancelButton = findViewById(R.id.dialog_remote_netdis_btn_cancle);
		// The anonymous notice also makes the cancel button visible; otherwise its visibility
		// stays as the layout defines it.
		if (anonymousLogin) {
			contentView.setText(context.getApplicationContext().getResources().getString(R.string.anonymous_login_notify));
			cancelButton.setVisibility(View.VISIBLE);
		}else {
			contentView.setText(context.getApplicationContext().getResources().getString(R.string.first_login_notify));
		}
		// Both button labels are set in every case, even when the cancel button stays hidden.
		okButton.setText(context.getResources().getString(R.string.yes));
		cancelButton.setText(context.getResources().getString(R.string.no));
	}
}
