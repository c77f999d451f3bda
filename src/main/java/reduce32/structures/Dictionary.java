package reduce32.structures;

/**
 * 
 * One entry of the LZW dictionary: the code of a string, the code of
 * the string it extends (its parent) and the character it adds
 *
 */

public class Dictionary {

	/**
	 * Code given to the string, -1 (UNUSED) while the entry is free
	 */
	public int codeValue;
	/**
	 * Code of the string that this one extends by one character
	 */
	public int parentCode;
	/**
	 * Character added to the parent string
	 */
	public char character;
}
