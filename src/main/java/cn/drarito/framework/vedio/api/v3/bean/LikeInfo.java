/*
 * Holds two counters, likes and unlikes, both starting at 0 and changed only through their
 * setters.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import java.io.Serializable;

/**
 * 统计信息
 */
public class LikeInfo implements Serializable{
	
	private static final long serialVersionUID = 1L;
	private int likeCount = 0;
	private int unLikeCount= 0;
	public int getLikeCount() {
		return likeCount;
	}
	public int getUnLikeCount() {
		return unLikeCount;
	}
	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}
	public void setUnLikeCount(int unLikeCount) {
		this.unLikeCount = unLikeCount;
	}
	
	
	
}
