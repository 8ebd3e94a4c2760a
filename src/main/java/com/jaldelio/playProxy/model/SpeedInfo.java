/*
 * Plain holder for minimum, maximum and average speed values.
 */
package com.jaldelio.playProxy.model;

public class SpeedInfo
{
	public int minSpeed;
	public int maxSpeed;
	public int avgSpeed;
}
