package evlania;

import java.util.Locale;

// Adds up measured times in nanoseconds and counts the runs measured.
//
public class Stopwatch {

	private long startTime;
	private long total=0;
	private int runs=0;

	// keeps what was measured before
	public void start(){
		startTime=System.nanoTime();
	}
	public void stop(){
		add(System.nanoTime()-startTime);
	}
	public void add(long nanos){
		total+=nanos;
		runs++;
	}
	public long nanoDiff(){
		return total;
	}
	public String inSeconds(){
		return toSeconds(total);
	}
	public String averageInSeconds(){
		return toSeconds(runs==0 ? 0 : total/runs);
	}
	public int getRuns(){
		return runs;
	}
	@Override
	public String toString(){
		return total+" ns";
	}
	// a plain decimal with exactly one '.' whatever the locale, e.g. 1234567890 gives "1.234568"
	public static String toSeconds(long nanos){
		return String.format(Locale.ROOT, "%.6f", nanos/1e9);
	}
}
