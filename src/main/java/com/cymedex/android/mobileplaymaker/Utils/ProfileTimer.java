/*
 * Measures one interval with System.nanoTime between start and end and formats it in milliseconds.
 * The value -1 marks a time that has not been recorded, and reset restores both times to that
 * state.
 */
package com.cymedex.android.mobileplaymaker.Utils;

public class ProfileTimer {
	private long startTime;
	private long endTime;
	private String title;
	
	public ProfileTimer(String title) {
		super();
		this.startTime = -1;
		this.endTime = -1;
		this.title = title;
	}
	
	public ProfileTimer() {
		this.startTime = -1;
		this.endTime = -1;
		this.title = "Untitled";
	}
	
	public void reset() {
		this.startTime = -1;
		this.endTime = -1;
	}
	
	public void start() {
		this.startTime = System.nanoTime();
	}
	
	public void end() {
		this.endTime = System.nanoTime();
	}
	
	public long elapsed() {
		// Gives 0 until end has been called, even when start has been.
		return endTime != -1 ? endTime - startTime : 0;
	}
	
	@Override
	public String toString() {
		long elapsed = elapsed();
		// The first step is integer division, so 2,537,900 ns becomes 2537 µs and prints as 2.54
		// ms.
		float elapsedMS = elapsed / 1000L / 1000.0f;
			
		// An elapsed time of exactly 0, whether end was never called or both calls landed on the
		// same tick, is reported as "has not ended".
		return (startTime == -1 
			? String.format("ProfileTimer(%s) was not started.  Please call start and end before getting result.", title) 
			: elapsed > 0 ? String.format("%s took %.2f ms to complete.", title, elapsedMS) 
			: String.format("ProfileTimer(%s) has not ended.  Please call end before getting result.", title));
	}
}
