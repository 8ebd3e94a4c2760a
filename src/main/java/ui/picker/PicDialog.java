/*
 * Shows a two-choice picture dialog from pic_dialog_layout and exposes its camera and album text
 * views so callers can attach click handlers.
 */
package ui.picker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import cn.drarito.mobile.tv.R;

public class PicDialog extends Dialog {
    public TextView cameraText;
    public TextView albumText;

    public PicDialog(Context context) {
        // This constructor applies the NoTitleDialog style, while the three-argument one uses the
        // theme chosen by the Dialog superclass.
        super(context, R.style.NoTitleDialog);
        initViews();
    }

    public final void initViews() {
        setContentView(R.layout.pic_dialog_layout);
        cameraText = findViewById(R.id.camera_text_pic_dialog);
        albumText = findViewById(R.id.album_text_pic_dialog);
    }

    public PicDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initViews();
    }

    public void setAlbumOnCLickListener(View.OnClickListener listener) {
        // A new handler replaces any earlier one on the same view.
        albumText.setOnClickListener(listener);
    }

    public void setCameraOnClickListener(View.OnClickListener listener) {
        cameraText.setOnClickListener(listener);
    }
}
