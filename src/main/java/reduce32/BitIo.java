/*
 * Reads and writes bit streams most significant bit first over a RandomAccessFile held in a
 * BitFile. The BitFile's rack collects the current byte and its mask marks the next bit position,
 * with 0x80 meaning a byte boundary. The open methods set that state, outputBits and inputBits
 * move codes of a given width through it, and the matching close method ends the stream. One
 * instance's buffer is both the one-byte scratch for writes and a 64 KB read-ahead for input, so
 * an instance serves one input stream at a time.
 */
package reduce32;

import java.io.IOException;
import java.io.RandomAccessFile;

import reduce32.structures.BitFile;

public class BitIo {
   static int bufSize=65536;
   byte buffer[]=new byte[bufSize];
   int bufPos=0;
   /**
    * retVal is how many bytes the last read put in buffer; inputBits takes bytes from bufPos until
    * it reaches retVal or bufSize, then refills.
    */
   int retVal=0;
   int bufCount=0;

   public BitFile openOutputBitFile( String name ) {
     BitFile bitFile;
          bitFile=new BitFile();
          if( bitFile == null ) {
               return( null );
          }
          try {
             bitFile.file = new RandomAccessFile( name, "rw" );
             // Truncates any existing file, so the stream starts at offset 0.
             bitFile.file.setLength(0);
          } catch (IOException e) {
               System.out.println("IOException "+e.getMessage());
               e.printStackTrace();
               return( null );
          }
          bitFile.rack = 0;
          bitFile.mask = (byte)0x80;
          bitFile.pacifierCounter = 0;
          return( bitFile );
   }

public BitFile openOutputToBitFile( String name  ) {
     BitFile bitFile;
          bitFile=new BitFile();
          if( bitFile == null ) {
               return( null );
          }
          try {
             bitFile.file = new RandomAccessFile( name, "rw" );
             // Positions at the current end so new codes follow what the file already holds,
             // starting on a fresh byte.
             bitFile.file.seek(bitFile.file.length());
          } catch (IOException e) {
               System.out.println("IOException "+e.getMessage());
               e.printStackTrace();
               return( null );
          }
          bitFile.rack = 0;
          bitFile.mask = (byte)0x80;
          bitFile.pacifierCounter = 0;
          return( bitFile );
    }

   public BitFile openInputBitFile( String name) {

    BitFile bitFile;
        bitFile=new BitFile();
        if( bitFile == null ) {
             return( null );
        }
        try {
           bitFile.file = new RandomAccessFile( name, "r" );
           bitFile.rack = 0;
           bitFile.mask = (byte)0x80;
           bitFile.pacifierCounter = 0;
           // Preloads the first buffer, which inputBits reads from bufPos 0; an empty file yields
           // null.
           if( (retVal=bitFile.file.read( buffer ) )==-1 ) {
              bitFile.file.close();
              return( null );
           }
        } catch (IOException e) {
             System.out.println("IOException "+e.getMessage());
             e.printStackTrace();
             return( null );
        }
        return( bitFile );
    }

   public int closeOutputBitFile( BitFile bitFile ) {
     try{
       // A mask other than 0x80 means bits wait in rack; they go out as one last byte whose unused
       // low bits stay zero.
       if( bitFile.mask != (byte)0x80 ) {
         buffer[0]=(byte)bitFile.rack;
         bitFile.file.write(buffer,0,1);
       }
       bitFile.file.close();
     } catch (IOException e) {
       System.out.println(e.getMessage());
       e.printStackTrace();
       return(-1);
     }
     return( 0 );
   }

   public int closeInputBitFile( BitFile bitFile) {
     try{
       bitFile.file.close();
     } catch (IOException e) {
       System.out.println(e.getMessage());
       e.printStackTrace();
       return(-1);
     }
     return( 0 );
   }

   public final int outputBits( BitFile bitFile, int code, int count ) {

    int mask;
         // Bits are sent from bit count-1 down to bit 0, e.g. code 5 with count 9 sends 000000101.
         mask = 1<<(count - 1);
         while (mask != 0) {
              if (( mask & code )!=0 ) {
                   bitFile.rack |=  bitFile.mask;
              }
              // The byte mask is promoted to int with its sign, so 0x80 shifted becomes 0xC0 as a
              // byte; clearing the high bit leaves 0x40. The int mask below is cleared the same
              // way for a 32-bit count.
              bitFile.mask >>= 1;
              bitFile.mask &= 0x7f;
              // After bit 0x01 the rack is full, so it is written and reset for the next byte.
              if( bitFile.mask == 0 ) {
                 try {
                   buffer[0]=(byte)bitFile.rack;
                   bitFile.file.write(buffer,0,1);
                   bitFile.rack = 0;
                   bitFile.mask = (byte)0x80;
                 }catch (IOException e) {
                   System.out.println(e.getMessage());
                   e.printStackTrace();
                   return(-1);
                 }
              }
              mask >>= 1;
              mask &= 0x7fffffff;
         }
         return( 0 );
     }

final public int inputBits( BitFile bitFile, int bitCount ) {
    int value;
    int mask;
         mask = 1<<(bitCount - 1);
         value = 0;
        try {
         while (mask != 0) {
              // A byte is loaded only at a boundary, so a caller that sets a mask mid-byte keeps
              // reading the rack it filled itself.
              if( bitFile.mask == (byte)0x80 ) {
                 if( (bufPos<bufSize)&&(bufPos<retVal) ) {
                      bitFile.rack=buffer[bufPos++];
                   } else {
                     bufPos=0;
                     retVal=bitFile.file.read(buffer);
                     if( retVal == -1 ) {
                       // End of file returns 256, which the LZW decoder takes as its end-of-stream
                       // code, even if some bits of the value were already read.
                       return( 256 );
                     }
                     bitFile.rack=buffer[bufPos++];
                   }
                   bitFile.pacifierCounter++;
              }
              if (( bitFile.rack & bitFile.mask )!=0) {
                   value |= mask;
              }
              mask >>= 1;
              mask &= 0x7fffffff;
              bitFile.mask >>=1;
              bitFile.mask &= 0x7f;
              if( bitFile.mask == 0 ) {
                   // Unlike output, the mask wraps back to 0x80 here so the next call loads the
                   // following byte.
                   bitFile.mask = (byte)0x80;
              }
         }
        } catch (IOException e) {
          System.out.println(e.getMessage());
          e.printStackTrace();
          return(0);
        }
         return( value );
    }

}
