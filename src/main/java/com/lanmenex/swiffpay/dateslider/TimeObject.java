package com.lanmenex.swiffpay.dateslider;

/**
 * A pojo object containing start time, end time, and text.
 * 
 */
public class TimeObject {
	/**
	 * The text of this object.
	 */
	public final CharSequence text;
	/**
	 * The amount of milliseconds since the "epoch" that this object starts.
	 */
	public final long startTime;
	/**
	 * The amount of milliseconds since the "epoch" that this object ends.
	 */
	public final long endTime;

	/**
	 * the basic POJO constructor
	 * @param text
	 * @param startTime
	 * @param endTime
	 */
	public TimeObject(CharSequence text, long startTime, long endTime){
		// All fields are final, so a TimeObject never changes once built; start and end are stored
		// exactly as given.
		this.text = text;
		this.startTime = startTime;
		this.endTime = endTime;
	}
}
