/*
 * Compresses a byte stream with LZW, using codes 9 to 15 bits wide, and expands it again,
 * optionally cutting it into pages at form feeds. compressFile looks up (prefix code, byte) pairs
 * through findChildNode in a hashed dictionary and writes codes through BitIo. Codes 256 to 259
 * are kept for end of stream, width bump, dictionary flush and end of page. expandFile and
 * expandPage rebuild the same dictionary indexed directly by code and unwind strings with
 * decodeString. initializeStorage must run before initializeDictionary, which each segment repeats
 * after a flush, and both ends keep nextCode and the code width in step.
 */
package reduce32;

import java.io.IOException;
import java.io.RandomAccessFile;

import reduce32.structures.BitFile;
import reduce32.structures.Dictionary;
import reduce32.structures.PageInfo;

public class Lzw {
     private static int BITS =15 ;
     private static int MAX_CODE =((1<<BITS)-1);
     private static int TABLE_SIZE =35023;
     /**
      * (35023 >>> 8) + 1 gives 137 banks, so dict holds 35072 entries, more than TABLE_SIZE and
      * MAX_CODE: it serves as hashed slots when compressing and as direct code indices when
      * expanding.
      */
     private static int TABLE_BANKS =((TABLE_SIZE >>> 8)+1) ;
     private static int END_OF_STREAM =256;
     private static int BUMP_CODE =257;
     private static int FLUSH_CODE =258;
     private static int END_OF_PAGE =259;
     private static int FIRST_CODE =260;
     private static int UNUSED =-1;
     private static String compressionName ="LZW 15 Bit Variable Rate Encoder";
     private static String usage ="in-file out-file";

     Dictionary dict[] = new Dictionary[TABLE_BANKS*256];
     PageInfo pageInfo = new PageInfo();

    /**
     * Holds a decoded string with its last byte at index 0; callers pop from the top to write it
     * in order.
     */
    private char decodeStack[]=new char[TABLE_SIZE];
    private int nextCode;
    /**
     * nextCode is the code the next new string gets and currentCodeBits the width of codes being
     * sent or read; nextBumpCode, used only when compressing, is the largest code that fits that
     * width.
     */
    private int currentCodeBits;
    private int nextBumpCode;

    private void initializeDictionary() {
      int index;
      try{
        index=0;
           // Only slots below TABLE_SIZE are reset, which covers every index findChildNode can
           // return.
           while( index < TABLE_SIZE ) {
              dict[index++].codeValue =UNUSED;
           }
       }catch(ArrayIndexOutOfBoundsException aioe) {
       }
       nextCode=FIRST_CODE;
       currentCodeBits=9;
       // 511 is the largest 9-bit code; once nextCode passes it the encoder widens to 10 bits and
       // the limit becomes 1023, and so on.
       nextBumpCode=511;
    }

     public void initializeStorage() {
        try{
          // initializeDictionary writes into every entry, so this must have run first.
          for(int i=0;i<TABLE_BANKS*256;i++) {
           dict[i]= new Dictionary();
        }
        }catch(ArrayIndexOutOfBoundsException ae) {
        }
     }

     public int compressFile( RandomAccessFile inputFile, BitFile outputFile, BitIo fileManipulate, RandomAccessFile pageInfoFp, short lastPageNumber ) {
          int nextChar,newPrefix;
          boolean pageEnd,endAfter;
          int prefixCode;

         try {
          initializeStorage();
          initializeDictionary();
          // In page mode the start of the first segment is recorded and written as the first page
          // index record.
          if( pageInfoFp != null ) {
              startSegment( outputFile );
              if( pageInfo.writeInFile( pageInfoFp ) < 0 ) {
                 return( -2 );
              }
          }
          if( pageInfoFp != null && lastPageNumber > 0 ) {
              // With a positive lastPageNumber the stream opens with a form feed as its first
              // string, sent as a code of its own like the form feed that begins every later page.
              prefixCode=0x0c;
          } else if((prefixCode=inputFile.read())==-1 ) {
              // Empty input leaves prefixCode at END_OF_STREAM, so the output is that code twice.
              prefixCode=END_OF_STREAM;
          }

          while( (nextChar = inputFile.read( )) != -1 ) {
             newPrefix=findChildNode( prefixCode, nextChar );
             // In page mode a form feed is a string of its own, and one that is read ends a page
             pageEnd = pageInfoFp != null && nextChar == 0x0c;

              // The string grows while its (prefix, byte) pair is known; in page mode a form feed
              // never joins or starts a longer string, so page breaks fall on code boundaries.
              if( dict[newPrefix].codeValue != UNUSED && !pageEnd && !( pageInfoFp != null && prefixCode == 0x0c ) ) {
                 prefixCode=dict[newPrefix].codeValue;
              } else {
                 // END_OF_PAGE follows the code when the page is empty or that code is the first of the segment
                 endAfter = pageEnd && ( prefixCode == 0x0c || nextCode == FIRST_CODE );
                 // The marker normally goes before the code that finishes the page. A decoder
                 // inside the page writes that one string and stops, while one seeking the next
                 // page starts output there and removeExtra later cuts that tail away.
                 if( pageEnd && !endAfter && endPage( outputFile, pageInfoFp, fileManipulate ) < 0 ) {
                    return( -2 );
                 }
                 // The entry takes the slot findChildNode returned, so a later lookup of the same
                 // pair finds it.
                 dict[newPrefix].codeValue=nextCode++;
                 dict[newPrefix].parentCode=prefixCode;
                 dict[newPrefix].character=(char)nextChar;
                 if( fileManipulate.outputBits( outputFile, prefixCode, currentCodeBits )==-1 ) {
                    return( -2 );
                 }
                 if( endAfter && endPage( outputFile, pageInfoFp, fileManipulate ) < 0 ) {
                    return( -2 );
                 }
                 prefixCode=nextChar;
                 // Codes run out after 32767: FLUSH_CODE makes the decoder reset too, and in page
                 // mode the new segment's start is noted for later index records.
                 if( nextCode > MAX_CODE ) {
                     if( fileManipulate.outputBits(outputFile, FLUSH_CODE, currentCodeBits )==-1 ) {
                          return( -2 );
                        }
                     initializeDictionary();
                     if( pageInfoFp != null ) {
                        startSegment( outputFile );
                     }
                 } else {
                    // BUMP_CODE is sent at the old width, the width the decoder reads it with;
                    // e.g. when nextCode reaches 512 the width goes from 9 to 10 and nextBumpCode
                    // becomes 1023.
                    if( nextCode > nextBumpCode ) {
                         if( fileManipulate.outputBits(outputFile, BUMP_CODE, currentCodeBits )==-1 ) {
                              return( -2 );
                         }
                         currentCodeBits++;
                         nextBumpCode <<= 1;
                         nextBumpCode |= 1;

                    }
                 }
             }
           }
           // The pending string and END_OF_STREAM end the stream; closeOutputBitFile must still
           // flush the last partial byte.
           if( fileManipulate.outputBits(outputFile, prefixCode, currentCodeBits )==-1 ) {
               return( -2 );

               }
              if( fileManipulate.outputBits(outputFile, END_OF_STREAM, currentCodeBits )==-1 ) {
               return( -2 );

               }
               return( 0 );
         }catch(IOException e) {
           return(-50);
        }

        }


    // Takes the position, mask and rack where a new dictionary segment starts, for the page index
    private void startSegment( BitFile outputFile ) throws IOException {
        // The file pointer is the next byte to be written, and mask and rack hold bits already
        // sent into it, which the reader restores. E.g. mask 0x20 is stored as 32, and 0x80 as 128
        // since the & 0xff drops the sign.
        pageInfo.flushPos=(int)outputFile.file.getFilePointer();
        pageInfo.flushMask=(short)( outputFile.mask & 0xff );
        pageInfo.flushRack=(short)outputFile.rack;
        pageInfo.pageCount=0;
    }

    // Writes END_OF_PAGE and the page index record of the page that it starts
    private int endPage( BitFile outputFile, RandomAccessFile pageInfoFp, BitIo fileManipulate ) {
        if( fileManipulate.outputBits( outputFile, END_OF_PAGE, currentCodeBits )==-1 ) {
           return( -1 );
        }
        // pageCount is how many END_OF_PAGE codes precede this page within its segment, which is
        // how expandPage finds the page after seeking to flushPos.
        pageInfo.pageCount++;
        return( pageInfo.writeInFile( pageInfoFp ) );
    }

public int expandFile( BitFile inputFile, RandomAccessFile outputFile, BitIo fileManipulate ){
          int newCode,oldCode;
          int character;
          int counter;
          int bufSize=65536;
          int outSize=0;

          byte outBuff[]=new byte[bufSize];
          initializeStorage();

          try {
          for(;;) {
             initializeDictionary();
            // The first code of a segment is always a single byte, so it is written as is and
            // becomes the previous code.
            if( (newCode = fileManipulate.inputBits( inputFile, currentCodeBits ))==END_OF_STREAM)  {
               if( outSize >0 ) {
                 outputFile.write(outBuff,0,outSize);
                 outSize=0;
               }
                 return( 0 );
              }

              oldCode=newCode;
              character=oldCode;

              outBuff[outSize++]=(byte)newCode;
              if( outSize >=bufSize){
                outputFile.write(outBuff,0,outSize);
                  outSize=0;
               }

               for(;;) {
               if((newCode = fileManipulate.inputBits( inputFile, currentCodeBits))==END_OF_STREAM) {
                  if( outSize >0 ) {
                    outputFile.write(outBuff,0,outSize);
                    outSize=0;
                  }
                   return( 0 );
              }

               if( newCode == FLUSH_CODE ) {
                   break;
               }

              if( newCode == BUMP_CODE ) {
                 if( currentCodeBits >= BITS ) {
                    return( -1 );
                 }
                 currentCodeBits++;
              } else {
                if( newCode > nextCode || nextCode >= dict.length ) {
                   return( -1 );
                }
                // A code equal to nextCode is the one the encoder built from the previous string
                // plus that string's first byte, so that byte goes at the bottom of the stack,
                // under the previous string: for oldCode "ab" the result is "aba".
                if(  newCode >= nextCode  ) {
                   decodeStack[0]=(char)character;
                  counter=decodeString( 1, oldCode );
                  }else {
                     counter=decodeString( 0, newCode );
                  }
                if( counter < 0 ) {
                   return( -1 );
                }
                    // The top of the stack is the string's first byte, which completes the entry
                    // for the previous code one step behind the encoder.
                    character=decodeStack[counter-1];
                  while( counter > 0 ) {
                      outBuff[outSize++]=(byte)decodeStack[--counter];
                      if( outSize >= bufSize ){
                        outputFile.write(outBuff,0,outSize);
                        outSize=0;
                      }
                    }

                    dict[nextCode].parentCode=oldCode;
                    dict[nextCode++].character=(char)character;
                    oldCode = newCode;
                  }
               }
          }
       } catch(IOException e ) {
        return( -1 );
       }
    }


public int expandPage( BitFile inputFile, RandomAccessFile outputFile, RandomAccessFile pageInfoFp,int pageNo, BitIo fileManipulate) {
     int newCode,oldCode;
     int readResult;
     int character;
     int counter;
        int pageEnded=0;
        int inPage=0;
        long j=0;
        int bufSize=65536;
        int outSize=0;

          byte outBuff[]=new byte[bufSize];
          initializeStorage();

     // Records are read in order from the file's current position, leaving the one for pageNo in
     // pageInfo, so callers rewind pageInfoFp before each call.
     for(long i=0;i<pageNo;i++) {
      if ((readResult=pageInfo.readFromFile(pageInfoFp)) == -1 ) {
           return(-1);
      }
      if( readResult == -2 ){
          return(-2);
           }
      }

        try{
           // A page with count 0 begins with its segment, so output starts at once.
           if( pageInfo.pageCount == 0 ) {
             inPage = 1;
           }
           if( pageInfo.flushPos != 0 ) {
               inputFile.file.seek(pageInfo.flushPos);
                inputFile.mask=(byte)pageInfo.flushMask;
                // A segment starting mid-byte needs that byte's earlier bits in rack; inputBits
                // then goes on from the restored mask without loading a new byte.
                if( inputFile.mask != (byte)0x80 ) {
                   inputFile.rack=inputFile.file.read();
                }
                // Bytes left in the buffer come from the start of the file: read on from here
                fileManipulate.bufPos=BitIo.bufSize;
            }

          for(;;) {
            initializeDictionary();

            if( (newCode = fileManipulate.inputBits( inputFile,currentCodeBits))== END_OF_STREAM) {
                if( outSize > 0 ) {
                  outputFile.write(outBuff,0,outSize);
                  outSize=0;
                }
                return( 0 );
            }
          oldCode=newCode;
          character=oldCode;
          if( inPage == 1 ) {
            outBuff[outSize++]=(byte)newCode;
          if( outSize >= bufSize ){
            outputFile.write(outBuff,0,outSize);
            outSize=0;
          }
        }
          for(;;){
          if((newCode = fileManipulate.inputBits(inputFile,currentCodeBits) )== END_OF_STREAM ) {
              if( outSize > 0 ) {
               outputFile.write(outBuff,0,outSize);
               outSize=0;
              }
                return( 0 );
            }
            if( newCode==FLUSH_CODE ) {
                break;
              }
              if( newCode == END_OF_PAGE ) {
                // j counts END_OF_PAGE codes since the seek; reaching the record's pageCount
                // starts output, and a marker met inside the page stops it after one more string.
                j++;
                if( inPage == 1 ) {
                   pageEnded =1;
                }
                else{
                   if( pageInfo.pageCount==j ) {
                    inPage=1;
                   }
                }
              }
              else
              if( newCode== BUMP_CODE) {
                  if( currentCodeBits >= BITS ) {
                      return( -50 );
                  }
                  currentCodeBits++;
             }
               else {
               if( newCode > nextCode || nextCode >= dict.length ) {
                  return( -50 );
               }
               if( newCode >= nextCode ) {
                  decodeStack[0]=(char)character;
                  counter=decodeString( 1, oldCode );
           }else {
              counter=decodeString( 0, newCode );
         }
             if( counter < 0 ) {
                 return( -50 );
             }
             character=decodeStack[counter-1];
              if( inPage==1 ) {
                try {
                 while (counter > 0) {
                  outBuff[outSize++]=(byte)decodeStack[--counter];
                  if( outSize >= bufSize ){
                    outputFile.write(outBuff,0,outSize);
                    outSize=0;
                  }
                 }
                } catch(IOException e) {
                           return( -3);
                    }
               }
                // The string after the marker ends the page, so decoding stops without adding it
                // to the dictionary.
                if( pageEnded==1 ) {
                  if( outSize > 0 ) {
                     outputFile.write(outBuff,0,outSize);
                     outSize=0;
                   }
                return( 0 );
              }
              dict[nextCode].parentCode=oldCode;
              dict[nextCode++].character=(char)character;
              oldCode = newCode;
       }
    }
          }
      }catch(IOException e) {
      return(-50);
      }

   }

    // Open-addressing lookup of the (parent code, character) pair in the dictionary
    private final int findChildNode( int parentCode, int childCharacter ) {
      int offset,newMember;

        // The byte shifted left by 7 is mixed with the parent code: for byte 65 and parent 12 this
        // gives 8320 ^ 12 = 8332. Every result stays below 32768, within TABLE_SIZE.
        newMember=( childCharacter << (BITS-8) )^parentCode;
          if( newMember == 0 ) {
             offset=1;
          } else {
             // Probing steps back by offset and wraps round TABLE_SIZE, so from 8332 with offset
             // 26691 the next slot is 8332 + 8332 = 16664.
             offset=TABLE_SIZE-newMember;
          }
     for( ;; ) {
      // An empty slot is where a new entry for the pair goes; a matching one holds its code in
      // codeValue.
      if( dict[newMember].codeValue ==UNUSED) {
           return( newMember );
      }
      if(( dict[newMember].parentCode == parentCode )&&( dict[newMember].character == childCharacter)) {
           return( newMember );
      }
      if( newMember >= offset ) {
           newMember-= offset;
      } else {
           newMember+=(TABLE_SIZE-offset);
          }
        }
   }

     private int decodeString( int count, int code ) {

       // Codes above 255 are walked through their parents, pushing one byte each, until a literal
       // byte ends the chain and is pushed last as the string's first byte. The result is the
       // stack height, or -1 if the string would overrun decodeStack or a code lies outside dict.
       while(code >255 ){
          if( count >= decodeStack.length - 1 || code >= dict.length ) {
             return( -1 );
          }
          decodeStack[count++]=dict[code].character;
         code=dict[code].parentCode;
        }
     decodeStack[count++]=(char)code;
     return( count );

    }


}
