package ns;

import java.io.Serializable;

/**
 * class to help time things. start clock when created and use toString() to output the time taken.
 * 
 */
public class TaskTimer implements Serializable {
	private static final long serialVersionUID = 1L;
	public long getStartTime() {
		return startTime;
	}

	/**
	 * Calling again moves the stop time. Until the first call stopTime stays 0, which toString
	 * reads as still running.
	 */
	public void stop() {
		stopTime = System.currentTimeMillis();
	}

	public String toString() {
		return getTimeTakenPrintout() ;
	}

	public String stopString() {
		stop();
		return this.toString();
	}

	private String getTimeTakenPrintout() {
		// not stopped yet: the time so far
		long t = (stopTime == 0 ? System.currentTimeMillis() : stopTime) - startTime;
		return formatMillis(t);
	}

	public String formatMillis(long t) {
		if (t < 1000) return t + "ms";
		if (t < 60000) return divide(t,1000,2) + "secs";
		if (t < 3600000) return divide(t,60000,2) + "mins";
		return divide(t,3600000,2) + "hours";
	}
	private long pow(long number, int power) {
		long result = 1;
		for ( int i = 0; i < power; i++){
			result *= number;
		}
		return result;
	}
	/**
	 * Keeps dps decimals using only integer arithmetic: divide(1500,1000,2) scales to 150, giving
	 * 1 and fraction "50", printed as "1.5".
	 */
	private String divide(long numerator, long denominator,int dps) {
		final long multiple = pow(10,dps);
		long l = (numerator*multiple)/denominator;
		return String.valueOf(l/multiple) + getMantissaString(String.valueOf(l%multiple),dps);
	}
	private String getMantissaString(String s,int dps) {
		// restore leading zeros lost when the fraction was turned into a number
		while (s.length() < dps) s = "0" + s;
		if (s.length() > dps) s = s.substring(0,dps);
		while (s.endsWith("0") && s.length() > 0) s = s.substring(0,s.length()-1);
		// Trailing zeros are dropped, so a whole result prints with no decimal point, e.g. 2000ms
		// gives "2secs".
		return (s.length() == 0) ? "" : "." + s;
	}

	private long startTime;
	private long stopTime;

	public TaskTimer() {
		this.startTime = System.currentTimeMillis();
	}

}
