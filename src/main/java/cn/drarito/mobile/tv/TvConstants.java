/*
 * Holds a single shared constant, the zero default value.
 */
package cn.drarito.mobile.tv;

public class TvConstants {

	/**
	 * 默认值 
	 */
	public final static int DEFAULT_VALUE = 0 ;
}
