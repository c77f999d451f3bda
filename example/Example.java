/*
 * Round-trips a form-feed-paged text file through Reduce32 and then pulls one page back out of an
 * archive. First it compresses the whole file to LZW and expands it again. Then it archives the
 * same file with a page index and expands the page asked for. Each call's int status is printed;
 * the tests expect 0 on success.
 */
import java.io.File;
import java.nio.file.Files;

import reduce32.Reduce32;

/**
 * Compresses and expands a text file whose pages are separated by form feeds, then stores
 * it in a page archive and index and prints one page. Outputs go to target/example.*.
 * Usage: java -cp target/classes example/Example.java text-file page-number
 */
public class Example {

	public static void main( String[] args ) throws Exception {
		String in = args[ 0 ];
		// Pages are counted from 1, as in the tests.
		int page = Integer.parseInt( args[ 1 ] );
		String lzw = "target/example.lzw", back = "target/example.out";
		String archive = "target/example.arc", index = "target/example.idx", pageOut = "target/example.page";
		// The archive and index are appended to.
		for ( String name : new String[] { lzw, back, archive, index, pageOut } ) {
			new File( name ).delete();
		}
		Reduce32 reduce = new Reduce32();
		System.out.println( "NGAP_CompressFile: " + reduce.NGAP_CompressFile( in, lzw ) );
		System.out.println( "NGAP_ExpandFile: " + reduce.NGAP_ExpandFile( lzw, back ) );
		// The last argument is the last page number already in the archive, and 0 suits a fresh
		// one; the tests pass 3 when appending after a three-page document, so numbering goes on
		// at 4.
		System.out.println( "NGAP_CompressToFile: " + reduce.NGAP_CompressToFile( in, archive, index, (short) 0 ) );
		System.out.println( "NGAP_ExpandPage: " + reduce.NGAP_ExpandPage( archive, pageOut, index, page ) );
		// ISO-8859-1 maps each byte to one char, so the page prints byte for byte.
		System.out.print( new String( Files.readAllBytes( new File( pageOut ).toPath() ), "ISO-8859-1" ) );
	}
}
