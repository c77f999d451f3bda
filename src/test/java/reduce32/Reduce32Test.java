package reduce32;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Reduce32Test {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private String path( String name ) {
		return new File( dir.getRoot(), name ).getPath();
	}

	private byte[] roundTrip( byte[] data ) throws Exception {
		Files.write( new File( path( "in" ) ).toPath(), data );
		assertEquals( 0, new Reduce32().NGAP_CompressFile( path( "in" ), path( "lzw" ) ) );
		assertEquals( 0, new Reduce32().NGAP_ExpandFile( path( "lzw" ), path( "back" ) ) );
		return Files.readAllBytes( new File( path( "back" ) ).toPath() );
	}

	@Test
	public void fileRoundTripGivesTextBack() throws Exception {
		byte[] text = "one line\r\nanother line\r\none line again\r\n".getBytes( "US-ASCII" );
		assertArrayEquals( text, roundTrip( text ) );
	}

	@Test
	public void fileRoundTripPastReadBufferAndDictionaryFlush() throws Exception {
		// Random bytes fill the 15-bit dictionary several times; 400 KB pass BitIo's 64 KB buffer.
		byte[] data = new byte[ 400000 ];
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
}
