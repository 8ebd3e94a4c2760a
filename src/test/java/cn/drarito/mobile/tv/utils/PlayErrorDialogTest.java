/*
 * Opens an expired download from DownloadListAdapter and checks the error dialog it raises. Before
 * opening, the test writes a globalization file mapping code 202057 to English text. It then
 * checks the message, that there is one OK button, that the dialog cannot be cancelled, and that
 * no player activity was started.
 */
package cn.drarito.mobile.tv.utils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import androidx.appcompat.app.AlertDialog;

import cn.drarito.mobile.tv.activity.DownloadListActivity;
import cn.drarito.mobile.tv.adapter.DownloadListAdapter;
import download.DownloadTaskInfo;

/** A play error shows its dialog, with the text the error code has in the globalization file. */
@RunWith(RobolectricTestRunner.class)
public class PlayErrorDialogTest {

    @Test
    public void expiredDownloadShowsItsTextWithOneOkButtonAndCannotBeCancelled() throws Exception {
        DownloadListActivity activity = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
        // The file is written into the activity's files directory before the item is opened, so
        // the dialog's text is looked up from it.
        Files.write(new File(activity.getFilesDir(), "globalization.txt").toPath(), ("{\"ResultCode\":0,\"GlobalCode\":"
                + "{\"english\":[{\"Values\":[\"202057\"],\"Desc\":\"Your download has expired.\"}]}}")
                .getBytes(StandardCharsets.UTF_8));

        // A finished download whose viewing period began yesterday is opened from the list.
        DownloadTaskInfo expired = new DownloadTaskInfo();
        // 86,400,000 ms is 24 hours, so the download's viewing period began a day before now.
        expired.setStartTime(System.currentTimeMillis() - 86_400_000L);
        DownloadListAdapter list = new DownloadListAdapter(activity, new ArrayList<>(), null, null);
        // ItemClickListener is an inner class, so it is built on the adapter instance; openItem
        // receives the task directly rather than one from the empty list.
        list.new ItemClickListener(0).openItem(expired);
        // Idling runs any posted work, so the dialog is showing before it is read.
        shadowOf(getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Your download has expired.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(cn.drarito.mobile.tv.R.string.btn_ok),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf((Dialog) dialog).isCancelable());
        // No activity was started, so the expired download was not opened for playback.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
