/*
 * Contract for a playback engine that PlayerManager drives and also implements itself: loading a
 * Bundle with a PlayController callback, transport controls, display attachment, quality
 * switching, and queries for state, position, buffering, error code and playback statistics, with
 * engines supplied by PlayerFactory.
 */
package player;

import android.os.Bundle;
import android.view.SurfaceHolder;

import cn.drarito.framework.vedio.api.v3.bean.PlayStatusInfo;

import app.playback.QualityLevel;

import controller.PlayController;

import media.PlayState;

public interface Player2 {
	void setScaleMode(int scaleMode);
	void prepare();
	void play(Bundle data, int startPos);
	void seekTo(int startPos);
	void pause();
	void resume();
	void stop();
	void load(Bundle data, PlayController callback, int startPos);
	void release();
	boolean isPlaying();
	int getBufferPercent();
	boolean isBuffering();
	void setDisplay(SurfaceHolder surfaceHolder);
	int getDuration();
	int getPosition();
	PlayState getState();
	int getBandwidth();
	String getPlayUrl();
	String getServerIp();
	int getCurrentTrack();
	boolean switchSource(QualityLevel level, int level2);
	void setDataSource(String path);
	boolean isStarted();
	PlayStatusInfo getPlayStatusInfo();
	int getErrorCode();
	void startMulticast();
}
