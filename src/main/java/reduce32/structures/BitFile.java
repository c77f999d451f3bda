package reduce32.structures;

import java.io.RandomAccessFile;

/**
 * 
 * Structure accomodating bit operations, including the temporal storage
 * (registers)
 *
 */

public class BitFile {

	/**
	 * No constructor sets these, so mask, rack and pacifierCounter start at zero.
	 */
	public RandomAccessFile file;
	public byte mask;
	public int rack;
	
	public int pacifierCounter;
}
