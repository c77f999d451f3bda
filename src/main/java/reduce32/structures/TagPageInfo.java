package reduce32.structures;

/**
 * 
 * A page, or a line of a page, that the caller asks for in a result
 * file: pages and lines are counted from 1
 *
 */

public class TagPageInfo {

	/**
	 * Number of the page in the page index
	 */
	public int pageNo;
	/**
	 * Number of the line in that page
	 */
	public int lineNo;
}
