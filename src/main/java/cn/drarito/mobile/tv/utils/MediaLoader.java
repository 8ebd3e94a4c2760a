/*
 * Reads images, audio and videos from the MediaStore external tables into PhotoModel lists, newest
 * first, and runs a loop of dialogs until a box is connected through SmartManager. Each query
 * method walks its cursor, passes every row to the matching read*Model method and closes its
 * cursors in finally. Rows for which a reader returns null are left out of the list.
 * ensureBoxConnected stores the host context in contextRef, and showDeviceMenu reads it. Each
 * dialog callback calls ensureBoxConnected again, so the loop ends only once a connection is
 * reported.
 */
package cn.drarito.mobile.tv.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.model.PhotoModel;
import cn.drarito.mobile.tv.widget.MessageDialog;
import cn.drarito.mobile.tv.widget.RemoteNetworkDisconnectDialog;
import cn.drarito.mobile.tv.widget.StbListDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MediaLoader {
    /**
     * Columns fetched for images only; queryAudio and queryVideos pass null and get every column.
     * These are MediaColumns names shared by all media tables, which is why the audio and video
     * readers can use the Images.Media constants too.
     */
    public static final String[] IMAGE_PROJECTION = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.TITLE,
            MediaStore.Images.Media.SIZE,
    };

    /**
     * Returns every audio row as a PhotoModel, newest date_added first. Any exception while
     * reading ends the loop and returns the rows collected before it. A null cursor gives an empty
     * list.
     */
    public static ArrayList<PhotoModel> queryAudio(Context context) {
        ArrayList<PhotoModel> data = new ArrayList<PhotoModel>();
        Uri mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(mediaUri, null, null, null, MediaStore.Images.Media.DATE_ADDED + " desc");
        if (cursor != null) {
            try {
                // isAfterLast is already true for an empty cursor, so the loop body never runs and
                // the list stays empty.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    PhotoModel model = readAudioModel(cursor);
                    if (model != null) {
                        data.add(model);
                        Log.d("moon", "-" + model.toString());
                    }
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs in finally, so the cursor is released both on normal exit and after a
                // caught exception.
                cursor.close();
            }
        }
        return data;
    }

    /**
     * Same loop as queryAudio, limited to IMAGE_PROJECTION. Rows are filtered by readImageModel,
     * whose null result means the row is not added.
     */
    public static ArrayList<PhotoModel> queryImages(Context context) {
        ArrayList<PhotoModel> data = new ArrayList<>();
        Uri mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(mediaUri, IMAGE_PROJECTION, null, null, MediaStore.Images.Media.DATE_ADDED + " desc");
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    PhotoModel model = readImageModel(cursor);
                    if (model != null) {
                        data.add(model);
                        Log.d("moon", "-" + model.toString());
                    }
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return data;
    }

    /**
     * Lists videos newest first and attaches each one's thumbnail path, looked up by VIDEO_ID.
     * Only IllegalArgumentException is caught here; any other exception reaches the caller after
     * finally has closed both cursors.
     */
    public static ArrayList<PhotoModel> queryVideos(Context context) {
        ArrayList<PhotoModel> data = new ArrayList<>();
        Uri mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(mediaUri, null, null, null, MediaStore.Images.Media.DATE_ADDED + " desc");
        // One reused slot for the per-video thumbnail query; each new query closes the previous
        // cursor first, so at most one is open at a time.
        Cursor thumbCursor = null;
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    PhotoModel model = readVideoModel(cursor);
                    if (model != null) {
                        // getId() must parse as an int. NumberFormatException is an
                        // IllegalArgumentException, so a bad value ends the scan and keeps the
                        // rows read so far.
                        String[] selectionArgs = new String[]{
                                "" + Integer.parseInt(model.getId())};
                        if (thumbCursor != null) {
                            thumbCursor.close();
                        }
                        thumbCursor = resolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, null,
                                MediaStore.Video.Thumbnails.VIDEO_ID + "=?", selectionArgs, null);
                        if (thumbCursor != null && thumbCursor.moveToFirst()) {
                            // When several thumbnail rows match, the first one is used.
                            String path = thumbCursor.getString(thumbCursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA));
                            model.setThumbPath(path);
                        } else {
                            // A video with no thumbnail row is still listed, with setThumbPath(null).
                            model.setThumbPath(null);
                        }
                        data.add(model);
                        Log.d("moon", "-" + model.toString());
                    }
                    cursor.moveToNext();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                cursor.close();
                // Still null if no video row was read, so it is checked before closing.
                if (thumbCursor != null) {
                    thumbCursor.close();
                }
            }
        }
        return data;
    }

    /**
     * Maps the current row's five fields without filtering, so it never returns null and
     * queryAudio's null check never skips a row.
     */
    public static PhotoModel readAudioModel(Cursor cursor) {
        PhotoModel model = new PhotoModel();
        model.setId(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID)));
        model.setDateAdded(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)));
        model.setPath(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
        model.setTitle(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE)));
        model.setSize(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.SIZE)));
        return model;
    }

    /**
     * Returns null, which drops the row, when DATA names no regular file or the file is under
     * 10000 bytes. For example, a 9999-byte file is skipped and a 10000-byte one is kept.
     */
    public static PhotoModel readImageModel(Cursor cursor) {
        PhotoModel model = new PhotoModel();
        model.setId(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID)));
        model.setDateAdded(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)));

        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        // A null DATA value would make this constructor throw, so that row is skipped instead.
        if (path == null) {
            return null;
        }
        File file = new File(path);
        // Skip missing files and very small images
        if (!file.isFile() || file.length() < 10000) {
            return null;
        }
        model.setPath(path);
        model.setTitle(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE)));
        model.setSize(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.SIZE)));
        return model;
    }

    /**
     * Same mapping as readAudioModel; it never returns null, so every row reaches the thumbnail
     * lookup in queryVideos.
     */
    public static PhotoModel readVideoModel(Cursor cursor) {
        PhotoModel model = new PhotoModel();
        model.setId(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID)));
        model.setDateAdded(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)));
        model.setPath(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
        model.setTitle(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE)));
        model.setSize(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.SIZE)));
        return model;
    }

    /**
     * Weak, so a stored Activity can still be collected. Every ensureBoxConnected call overwrites it,
     * and showDeviceMenu reads it.
     */
    public static WeakReference<Context> contextRef = null;

    /**
     * Returns at once when SmartManager reports a connection. With no known devices it shows a
     * popup whose left button cancels it and runs this check again; with devices it opens the
     * device menu. The stored context is cast to Activity, so a non-Activity context throws
     * ClassCastException.
     */
    public static void ensureBoxConnected(Context context) {
        contextRef = new WeakReference<>(context);
        if (SmartManager.getInstance().isConnected()) {
            return;
        }
        boolean hasDevices = SmartManager.getInstance().getDeviceList().size() > 0;
        if (!hasDevices) {
            Context hostContext = contextRef.get();
            if (hostContext != null) {
                RemoteNetworkDisconnectDialog dialog = DialogHelper.createActionPopup(
                        (Activity) hostContext, new MessageDialog.DialogClickListener() {
                            @Override
                            public void leftBtnClick(DialogInterface dialog) {
                                dialog.cancel();
                                // Repeats the whole check, so the popup comes back while there is
                                // still no device and no connection.
                                ensureBoxConnected(hostContext);
                            }

                            @Override
                            public void rightBtnClick(DialogInterface dialog) {
                            }
                        });
                // Turns off MessageDialog's own back handling, which would otherwise also finish
                // the Activity.
                dialog.setBackKeyEnabled(false);
                dialog.show();
            }
            return;
        }
        // Reached only when not connected and at least one device is listed.
        showDeviceMenu();
    }

    /**
     * contextRef must already be set by ensureBoxConnected, or reading it throws. Success and failure
     * both call ensureBoxConnected again, and that returns at once once connected.
     */
    public static void showDeviceMenu() {
        Context hostContext = contextRef.get();
        if (hostContext != null) {
            DialogHelper.showMenuDialog((Activity) hostContext, new StbListDialog.StbConnectCallback() {
                @Override
                public void onConnected() {
                    ensureBoxConnected(hostContext);
                }

                @Override
                public void failure(Throwable e) {
                    // The toast comes first; the re-check then opens this menu again if devices
                    // are still listed.
                    Toast.makeText(hostContext, hostContext.getString(R.string.stb_connect_error), Toast.LENGTH_LONG).show();
                    ensureBoxConnected(hostContext);
                }
            });
        }
    }
}
