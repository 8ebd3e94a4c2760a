/*
 * VideoException subtype that carries only a fixed message about a schedule crossing a date.
 */
package cn.drarito.framework.vedio.exception;

public class ScheduleCrossDateException extends VideoException{

	public ScheduleCrossDateException(){
		super("Schedule cross date exception");
	}
}
