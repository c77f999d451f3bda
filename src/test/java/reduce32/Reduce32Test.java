/*
 * Drives Reduce32 end to end through files in a temporary folder. Whole-file LZW compress and
 * expand must return status 0 and give the input bytes back. A form-feed-paged document archived
 * with its index must yield each page, chosen pages or chosen lines. Helpers run in a fixed order:
 * archive builds "arc" and "idx", which page, NGAP_ExpandResultPages and NGAP_ExpandResultLines
 * then read. Error cases check the negative statuses for pages past the end, cut archives and
 * missing files.
 */
package reduce32;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import reduce32.structures.TagPageInfo;

public class Reduce32Test {

	/**
	 * TemporaryFolder gives each test its own empty folder and removes it afterwards, so file
	 * names can repeat across tests.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	// A hang fails the test instead of stopping the build.
	@Rule
	public Timeout timeout = Timeout.seconds( 30 );

	private String path( String name ) {
		return new File( dir.getRoot(), name ).getPath();
	}

	/**
	 * Writes data to "in", compresses it to "lzw" and expands it to "back", requiring status 0
	 * from both calls before returning what came back.
	 */
	private byte[] roundTrip( byte[] data ) throws Exception {
		Files.write( new File( path( "in" ) ).toPath(), data );
		assertEquals( 0, new Reduce32().NGAP_CompressFile( path( "in" ), path( "lzw" ) ) );
		assertEquals( 0, new Reduce32().NGAP_ExpandFile( path( "lzw" ), path( "back" ) ) );
		return Files.readAllBytes( new File( path( "back" ) ).toPath() );
	}

	@Test
	public void fileRoundTripGivesTextBack() throws Exception {
		byte[] text = "one line\r\nanother line\r\none line again\r\n".getBytes( "US-ASCII" );
		// An older, longer output file is replaced
		Files.write( new File( path( "back" ) ).toPath(), new byte[ 1000 ] );
		assertArrayEquals( text, roundTrip( text ) );
		// The text itself is no LZW stream
		assertEquals( -50, new Reduce32().NGAP_ExpandFile( path( "in" ), path( "back" ) ) );
	}

	@Test
	public void fileRoundTripPastReadBufferAndDictionaryFlush() throws Exception {
		// Random bytes fill the 15-bit dictionary several times; 400 KB pass BitIo's 64 KB buffer.
		byte[] data = new byte[ 400000 ];
		// A fixed seed makes the data, and so any failure, repeatable.
		new Random( 7 ).nextBytes( data );
		assertArrayEquals( data, roundTrip( data ) );
	}

	@Test
	public void emptyFileRoundTrip() throws Exception {
		assertArrayEquals( new byte[ 0 ], roundTrip( new byte[ 0 ] ) );
	}

	@Test
	public void missingInputGivesMinusOne() {
		assertEquals( -1, new Reduce32().NGAP_CompressFile( path( "none" ), path( "lzw" ) ) );
		assertEquals( -1, new Reduce32().NGAP_ExpandFile( path( "none" ), path( "back" ) ) );
	}

	/**
	 * Three pages separated by "\f\r\n" lines; the pages expand without that separator line, as
	 * expandPageGivesEachPage shows.
	 */
	private static final String DOC = "alpha one\r\nalpha two\r\n\f\r\nbeta one\r\nbeta two\r\nbeta three\r\n\f\r\ngamma one\r\n";

	private void archive( String doc, int lastPageNumber ) throws Exception {
		Files.write( new File( path( "doc" ) ).toPath(), doc.getBytes( "ISO-8859-1" ) );
		assertEquals( 0, new Reduce32().NGAP_CompressToFile( path( "doc" ), path( "arc" ), path( "idx" ), (short) lastPageNumber ) );
	}

	/**
	 * Deleting the file after reading means the next check of the same name sees only what the
	 * next call writes.
	 */
	private String read( String name ) throws Exception {
		String text = new String( Files.readAllBytes( new File( path( name ) ).toPath() ), "ISO-8859-1" );
		new File( path( name ) ).delete();
		return text;
	}

	private String page( int pageNo ) throws Exception {
		assertEquals( 0, new Reduce32().NGAP_ExpandPage( path( "arc" ), path( "out" ), path( "idx" ), pageNo ) );
		return read( "out" );
	}

	/**
	 * Takes values in pageNo, lineNo pairs; an odd trailing value is dropped by the integer
	 * division.
	 */
	private static TagPageInfo[] tags( int... pageAndLine ) {
		TagPageInfo[] tags = new TagPageInfo[ pageAndLine.length / 2 ];
		for ( int i = 0; i < tags.length; i++ ) {
			tags[ i ] = new TagPageInfo();
			tags[ i ].pageNo = pageAndLine[ 2 * i ];
			tags[ i ].lineNo = pageAndLine[ 2 * i + 1 ];
		}
		return tags;
	}

	@Test
	public void expandPageGivesEachPage() throws Exception {
		archive( DOC, 0 );
		Files.write( new File( path( "out" ) ).toPath(), new byte[ 1000 ] );
		assertEquals( "alpha one\r\nalpha two\r\n", page( 1 ) );
		assertEquals( "beta one\r\nbeta two\r\nbeta three\r\n", page( 2 ) );
		assertEquals( "gamma one\r\n", page( 3 ) );
	}

	@Test
	public void expandResultPagesWritesPagesInOrderAsked() throws Exception {
		archive( DOC, 0 );
		Files.write( new File( path( "res" ) ).toPath(), new byte[ 1000 ] );
		assertEquals( 0, new Reduce32().NGAP_ExpandResultPages( path( "arc" ), path( "res" ), path( "idx" ), tags( 1, 0, 3, 0, 2, 0 ), 3 ) );
		assertEquals( "alpha one\r\nalpha two\r\n\r\n\f\r\ngamma one\r\n\r\n\f\r\nbeta one\r\nbeta two\r\nbeta three\r\n\r\n\f\r\n",
				read( "res" ) );
	}

	@Test
	public void expandResultLinesWritesChosenLines() throws Exception {
		archive( DOC, 0 );
		// Lines count from 1 within a page: (1,2) is "alpha two", (2,1) "beta one", (2,3) "beta
		// three"; the last argument is the number of tags.
		assertEquals( 0, new Reduce32().NGAP_ExpandResultLines( path( "arc" ), path( "res" ), path( "idx" ), tags( 1, 2, 2, 1, 2, 3 ), 3 ) );
		assertEquals( "alpha two\r\nbeta one\r\nbeta three\r\n", read( "res" ) );
		// A line passed over is looked for again; one that the page does not have is skipped
		assertEquals( 0, new Reduce32().NGAP_ExpandResultLines( path( "arc" ), path( "res" ), path( "idx" ), tags( 2, 3, 2, 1, 2, 9, 3, 1 ), 4 ) );
		// Traced: (2,3) gives "beta three", (2,1) "beta one", (2,9) nothing, and (3,1) "gamma
		// one".
		assertEquals( "beta three\r\nbeta one\r\ngamma one\r\n", read( "res" ) );
	}

	@Test
	public void pageAndLinesLongerThanWorkBuffers() throws Exception {
		// Page 2 passes removeExtra's first 10,240-byte buffer, and each of its lines 500 bytes
		StringBuilder longPage = new StringBuilder();
		// Twenty lines 'a' to 't' of 600 characters plus CRLF make 602 bytes each and 12,040 in
		// all; tag (2,20) is the 't' line.
		for ( char c = 'a'; c <= 't'; c++ ) {
			longPage.append( String.valueOf( c ).repeat( 600 ) ).append( "\r\n" );
		}
		archive( "short\r\n\f\r\n" + longPage, 0 );
		assertEquals( longPage.toString(), page( 2 ) );
		assertEquals( 0, new Reduce32().NGAP_ExpandResultLines( path( "arc" ), path( "res" ), path( "idx" ), tags( 2, 20 ), 1 ) );
		assertEquals( "t".repeat( 600 ) + "\r\n", read( "res" ) );
	}

	@Test
	public void appendedDocumentNumbersOnAndKeepsEmptyPage() throws Exception {
		archive( DOC, 0 );
		// Page 5 is empty between two form feeds; the short pages that follow repeat until
		// the dictionary holds strings that run from a form feed across a whole page.
		archive( "delta\r\n\f" + "\f\r\nzeta\r\n".repeat( 12 ) + "\f\r\neta\r\n", 3 );
		// Numbering goes on from 3: page 4 is "delta", page 5 the empty one, pages 6 to 17 the
		// twelve repeats and page 18 "eta".
		assertEquals( "gamma one\r\n", page( 3 ) );
		assertEquals( "delta\r\n", page( 4 ) );
		assertEquals( "", page( 5 ) );
		for ( int p = 6; p <= 17; p++ ) {
			assertEquals( "page " + p, "zeta\r\n", page( p ) );
		}
		assertEquals( "eta\r\n", page( 18 ) );
	}

	@Test
	public void firstPageOfOneCharacter() throws Exception {
		// END_OF_PAGE cannot be the first code of a segment, so it follows the "x" and the
		// form feed comes back with page 1, as the reading half gives it.
		archive( "x\f\r\ny\r\n", 0 );
		assertEquals( "x\f", page( 1 ) );
		assertEquals( "y\r\n", page( 2 ) );
	}

	@Test
	public void pagesAcrossDictionaryFlushes() throws Exception {
		// Seed 3 makes 60 pages of random lower-case lines; the separator goes only between pages,
		// so page p + 1 must equal pages[p].
		Random random = new Random( 3 );
		String[] pages = new String[ 60 ];
		StringBuilder doc = new StringBuilder();
		for ( int p = 0; p < pages.length; p++ ) {
			StringBuilder page = new StringBuilder();
			// A size of 0 gives an empty page, and the loop can run past size by one line of up to
			// 59 letters plus CRLF.
			int size = random.nextInt( 9000 );
			while ( page.length() < size ) {
				for ( int k = random.nextInt( 60 ); k > 0; k-- ) {
					page.append( (char) ( 'a' + random.nextInt( 26 ) ) );
				}
				page.append( "\r\n" );
			}
			pages[ p ] = page.toString();
			doc.append( p > 0 ? "\f\r\n" : "" ).append( page );
		}
		archive( doc.toString(), 0 );
		for ( int p = 0; p < pages.length; p++ ) {
			assertEquals( "page " + ( p + 1 ), pages[ p ], page( p + 1 ) );
		}
	}

	@Test
	public void pagePastEndAndMissingFiles() throws Exception {
		archive( DOC, 0 );
		// DOC has only three pages, so page 4 gives -50 here and from both result functions.
		assertEquals( -50, new Reduce32().NGAP_ExpandPage( path( "arc" ), path( "out" ), path( "idx" ), 4 ) );
		assertEquals( -50, new Reduce32().NGAP_ExpandResultPages( path( "arc" ), path( "res" ), path( "idx" ), tags( 1, 0, 4, 0 ), 2 ) );
		assertEquals( -50, new Reduce32().NGAP_ExpandResultLines( path( "arc" ), path( "res" ), path( "idx" ), tags( 4, 1 ), 1 ) );
		new File( "midtemp.nor" ).delete();
		// An archive cut short before page 3 starts
		Files.write( new File( path( "cut" ) ).toPath(), Arrays.copyOf( Files.readAllBytes( new File( path( "arc" ) ).toPath() ), 5 ) );
		// Page 3 of the five-byte archive also gives -50.
		assertEquals( -50, new Reduce32().NGAP_ExpandPage( path( "cut" ), path( "out" ), path( "idx" ), 3 ) );
		// A missing index gives -3 from NGAP_ExpandPage but -2 from the result functions, and a
		// missing archive gives -1.
		assertEquals( -3, new Reduce32().NGAP_ExpandPage( path( "arc" ), path( "out" ), path( "none" ), 1 ) );
		assertEquals( -1, new Reduce32().NGAP_ExpandPage( path( "none" ), path( "out" ), path( "idx" ), 1 ) );
		assertEquals( -2, new Reduce32().NGAP_ExpandResultPages( path( "arc" ), path( "res" ), path( "none" ), tags( 1, 0 ), 1 ) );
		assertEquals( -2, new Reduce32().NGAP_ExpandResultLines( path( "arc" ), path( "res" ), path( "none" ), tags( 1, 1 ), 1 ) );
	}
}
