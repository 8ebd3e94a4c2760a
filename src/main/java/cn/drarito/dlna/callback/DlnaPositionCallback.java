/*
 * Receives a renderer's playback position in seconds: elapsed, remaining and total.
 */
package cn.drarito.dlna.callback;

public interface DlnaPositionCallback {
     void onPositionFromDlna(int curPlayTime , int curRestTime ,int allTime);
}
