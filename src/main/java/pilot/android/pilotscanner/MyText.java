/*
 * A shared font-size table of five scales with five sizes each, plus a default index.
 */
package pilot.android.pilotscanner;

public interface MyText {
	
	
	public static final int[][] sizes = {
		{6,9,12,15,18},
		{8,12,16,20,24},
		{12,18,24,30,36},
		{16,24,32,40,48},
		{20,30,40,50,60}};
	public static final int DEFAULT_SIZE=1;
	

}
