package reduce32.structures;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 
 * This class is used as a structure for holding the information 
 * accomodated at the "overhead" part of the encoded file
 * 
 * The data members is composed of:
 * 
 * A) flushPos: position in file of the flush, newly created
 * B) flushMask: register where bits are stored
 * C) flushRack: rack where register is stored
 * D) pageCount: counter for keeping track of number of pages
 * <p>
 * 
 */
public class PageInfo {

	/**
	 * Position in file of the flush, newly created
	 */
	public int flushPos = 0;
	/**
	 * Bit accomodating rack (register)
	 * This is based on eight bits (byte) 
	 */
	public short flushMask = 0;
	/**
	 * Register where bits are stored 
	 */
	public short flushRack = 0;
	/**
	 * Counter for keeping track of number of pages that have been processed
	 */
	public int pageCount = 0;


	/**
	 *	Writes the encoded header information present in a PageInfo object
	 *	into the file to be compressed.
	 * 
	 * @param file Reference to RandomAcessFile accomodating the encoded data
	 * @return number of bytes written into the file, -2 if IOException raised
	 */
	public int writeInFile(RandomAccessFile file){

		// Twelve-byte record, low byte first: flushPos at 0, flushMask at 4, flushRack at 6,
		// pageCount at 8. readFromFile must use the same offsets.
		int pageInfoSizeBytes = 12;
		byte[] toPageInfo = new byte[ pageInfoSizeBytes ];

		try{
			intToByteArray( toPageInfo, 0, flushPos );

			shortToByteArray( toPageInfo, 4, flushMask );
			shortToByteArray( toPageInfo, 6, flushRack );

			intToByteArray( toPageInfo, 8, pageCount );

			file.write( toPageInfo, 0, pageInfoSizeBytes );

		} catch( IOException e ){
			pageInfoSizeBytes = -2;
		}

		return pageInfoSizeBytes;
	}

	/**
	 * Reads encoded header information previously present in a PageInfoStructure object
	 * 
	 * @param file Reference to RandomAcessFile accomodating the encoded data
	 * @return size in bytes of the header information, -1 if the whole record is not there,
	 * -2 if IOException raised
	 */
	public int readFromFile( RandomAccessFile file ){

		int pageInfoSizeBytes = 12;
		byte[] toPageInfo = new byte[ pageInfoSizeBytes ];

		try{
			if( file.read( toPageInfo, 0, pageInfoSizeBytes ) != pageInfoSizeBytes ){
				return( -1 );
			}

			flushPos = byteArrayToInt( toPageInfo, 0 );

			flushMask = byteArrayToShort( toPageInfo, 4 );
			flushRack = byteArrayToShort( toPageInfo, 6 );

			pageCount = byteArrayToInt( toPageInfo, 8 );

		} catch( IOException e ){
			// Only the read throws, so on -2 no field has been changed.
			pageInfoSizeBytes = -2;
		}

		return pageInfoSizeBytes;
	}

	/**
	 *	Unpacks the input array to recreate an integer from the four bytes starting at
	 *	the specified index
	 *
	 *	@param buff Byte array containing the four bytes to process
	 *	@param index Position of the array from which to start unpacking
	 *
	 *	@return int, unpacked integer
	 */
	private int byteArrayToInt( byte[] buff, int index ){

		// Masking with 0xF0 and 0x0F together equals & 0xFF, so a byte becomes 0..255 and does not
		// sign-extend; for example, -1 becomes 255. Both operands read the same byte because the
		// left one is evaluated before index++.
		int b1 = ( ( buff[index] & 0xF0 ) + ( buff[index++] & 0x0F ) );
		int b2 = ( ( buff[index] & 0xF0 ) + ( buff[index++] & 0x0F ) );
		int b3 = ( ( buff[index] & 0xF0 ) + ( buff[index++] & 0x0F ) );
		int b4 = ( ( buff[index] & 0xF0 ) + ( buff[index++] & 0x0F ) );

		// b1 is the lowest byte, matching intToByteArray, so bytes 01 02 00 00 give 0x0201 = 513.
		return b4 << 24 | b3 << 16 | b2 << 8 | b1;
	}

	/**
	 *	Unpacks the input array to recreate a short integer from the two bytes starting at
	 *	the specified index
	 *
	 *	@param buff Byte array containing the two bytes to process
	 *	@param index Position of the array from which to start unpacking
	 *
	 *	@return short integer, unpacked short integer
	 */
	private short byteArrayToShort( byte[] buff, int index ){

		short b1 = (short)( ( buff[index] & 0xF0 ) + ( buff[index++] & 0x0F ) );
		short b2 = (short)( ( buff[index] & 0xF0 ) + ( buff[index++] & 0x0F ) );

		// The cast drops bits above 16, so bytes FF FF give 0xFFFF and return -1, restoring a
		// negative short.
		return (short)( b2 << 8 | b1 );
	}

	/**
	 * Packs an integer into 4 bytes and stores it in the input array
	 *
	 * @param buff Array in which the integer will be stored
	 * @param index First position of the array where the integer will be stored
	 * @param i Integer to pack
	 */
	private void intToByteArray( byte[] buff, int index, int i ){
		buff[index++] = (byte)(i);
		// Using >>> instead of >> makes no difference here because the cast keeps only the low
		// eight bits.
		buff[index++] = (byte)(i >>> 8);
		buff[index++] = (byte)(i >>> 16);
		buff[index++] = (byte)(i >>> 24);
	}

	/**
	 * Packs a short integer into 2 bytes and stores it in the input array
	 *
	 * @param buff Array in which the integer will be stored
	 * @param index First position of the array where the integer will be stored
	 * @param i Integer to pack
	 */
	private void shortToByteArray( byte[] buff, int index, short i ){
		buff[index++] = (byte)(i);
		buff[index++] = (byte)(i >>> 8);
	}

}
