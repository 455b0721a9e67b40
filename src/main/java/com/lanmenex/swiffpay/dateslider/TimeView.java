package com.lanmenex.swiffpay.dateslider;

/**
 * When the overall time slider gets the view for an object, it needs to be able to 
 * set the values of the view and get the values of the view.
 */
public interface TimeView {
	/**
	 * sets the text, start time and end time for this view.
	 * @param object
	 */
	public void setVals(TimeObject object);
	/**
	 * copy the values of the given TimeView into this TimeView
	 * @param toRef
	 */
	public void setVals(TimeView toRef);
	/**
	 * Should return the text of this object.
	 * @return
	 */
	public String getTimeText();
	/**
	 * Retrieve the start time of this object.
	 * @return
	 */
	public long getStartTime();
	/**
	 * Retrieve the end time of this object.
	 * @return
	 */
	public long getEndTime();
	
	/**
	 * @return true if out of bounds is set
	 */
	public boolean isOutOfBounds();

	/**
	 * Set whether or not this object should be set out of bounds.
	 * 
	 * @param value
	 */
	public void setOutOfBounds(boolean value);
}
