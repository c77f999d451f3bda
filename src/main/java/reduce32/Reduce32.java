/*
 * Wraps the LZW codec into file-level operations that return short status codes, 0 on success and
 * negative values for open, codec or close failures. The compress calls write a bit stream,
 * optionally with a page index of PageInfo records beside it. The expand calls rebuild a whole
 * file, one page, a set of pages or a set of lines from given pages. Page extraction decodes into
 * a temporary file in the working directory that removeExtra trims to the text between two form
 * feeds. Each call builds its own BitIo and Lzw, as both hold per-stream state.
 */
package reduce32;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;

import reduce32.structures.BitFile;
import reduce32.structures.TagPageInfo;

public class Reduce32 implements Serializable{

         private static boolean needCr =false;

        /** True when the platform line separator starts with a carriage return. */
            static {
                  String newline =System.getProperty("line.separator");
                     needCr =newline.length() >=1 && newline.charAt(0) =='\r';
            }

/**
 * Compresses a whole file without a page index into a truncated output. Returns -1 if the input
 * cannot be opened, -3 if the output cannot, -50 on a codec or close failure and 0 otherwise;
 * after a codec failure both files are still closed.
 */
public short NGAP_CompressFile( String inFileName, String outFileName) {

    RandomAccessFile  inputFile=null;
    BitFile outputFile;
    int count=0;
    int error=0;
    BitIo fileManipulate=new BitIo();
    Lzw program = new Lzw();

         try{
           try {
             inputFile = new RandomAccessFile( inFileName, "r" );
           } catch (IOException e) {
              System.out.println("Unable to open input file."+e.getMessage());
              return( -1 );
          }
          if( (outputFile=fileManipulate.openOutputBitFile(outFileName)) == null ) {
            inputFile.close();
            return( -3 );
         }
           System.out.println("Output : "+outputFile.mask);
         // A null index makes compressFile skip all page handling.
         error=program.compressFile( inputFile, outputFile, fileManipulate, null, (short)0 );
         if( error!=0 ) {
            count=-50;
         }
         inputFile.close();
         if( fileManipulate.closeOutputBitFile(outputFile)!=0 ) {
            return( -50 );
         }
         return((short)count);
     }catch(IOException e) {
         System.out.println("Unexcepted IO Error in Compress File"+ e.getMessage());
         return( -50 );
     }
}

/**
 * Appends the compressed stream of inFileName to bitFileName and its page index records to
 * outFileName, both opened at their ends, so the recorded positions are absolute within the bit
 * file. Returns -1, -2 or -3 when the input, the index or the bit file cannot be opened, and -50
 * on codec or close errors.
 */
public short NGAP_CompressToFile( String inFileName,String bitFileName, String outFileName,short lastPageNumber) {

    RandomAccessFile inputFile=null;
    RandomAccessFile pageInfoFp=null;
    BitFile bitOutput=null;
    BitIo fileManipulate=new BitIo();
    Lzw program = new Lzw();

    int count=0;
    int error=0;
     try{
       try {
        inputFile = new RandomAccessFile( inFileName, "r" );
       } catch (IOException ee) {
          System.out.println("Unable to open input file."+ee.getMessage());
          return( -1 );
      }
      try {
       pageInfoFp= new RandomAccessFile(outFileName,"rw");
       pageInfoFp.seek(pageInfoFp.length());
      } catch(IOException e ) {
    System.out.println(e.getMessage());
    e.printStackTrace();
      inputFile.close();
      return(-2);
      }


        if( (bitOutput=fileManipulate.openOutputToBitFile( bitFileName)) == null ) {
           inputFile.close();
           pageInfoFp.close();
           return( -3 );
        }
         error=program.compressFile( inputFile,bitOutput, fileManipulate, pageInfoFp, lastPageNumber );
         if( error!=0 ) {
            count=-50;
         }
         inputFile.close();
         pageInfoFp.close();

        if( fileManipulate.closeOutputBitFile(bitOutput)!=0 ) {
           return( -50 );
        }
        return((short)count);
     }catch(IOException e) {
         System.out.println("Unexcepted IO Error in Compress File"+ e.getMessage());
         return( -50 );
     }

}

/**
 * Rebuilds a whole file from a stream written without pages: -1 if the stream cannot be opened or
 * is empty, -2 if the output cannot be made, -50 on decoding or close errors.
 */
public short NGAP_ExpandFile( String inFileName, String outFileName ) {

       BitFile inputFile=null;
       RandomAccessFile outputFile;
       BitIo fileManipulate = new BitIo();
       Lzw program = new Lzw();


       try {
          if( (inputFile=fileManipulate.openInputBitFile(inFileName)) == null ) {
             return( -1 );
          }
         try {
           outputFile=new RandomAccessFile(outFileName,"rw");
           outputFile.setLength(0);
         } catch (IOException e) {
           fileManipulate.closeInputBitFile(inputFile);
           return( -2 );
         }

         if( program.expandFile( inputFile, outputFile,fileManipulate ) < 0 ) {
           fileManipulate.closeInputBitFile(inputFile);
           outputFile.close();
           return( -50 );
         }

      if( fileManipulate.closeInputBitFile(inputFile)==-1 ) {
        return( -50);

      }
      outputFile.close();
         return( 0 );
      } catch(IOException e) {
       System.out.println("Unexcepted error in Expand file.");
         return( -50 );
      }
    }

    /**
     * Writes page pageNo alone to outFileName using the index. Returns -1, -2 or -3 when the
     * stream, output or index cannot be opened, -4 if closing the stream also fails then, and -50
     * on decoding or trimming errors.
     */
    public short NGAP_ExpandPage(String inFileName, String outFileName,String inputPageInfo,int pageNo) {
     BitFile inputFile=null;
     RandomAccessFile outputFile;
     BitIo fileManipulate = new BitIo();
     Lzw program = new Lzw();
     RandomAccessFile pageInfoFp;

      try{
         if( (inputFile=fileManipulate.openInputBitFile(inFileName)) == null ) {
           return( -1 );
         }
         try{
          outputFile=new RandomAccessFile(outFileName,"rw");
          outputFile.setLength(0);
          } catch(IOException e) {
               if( fileManipulate.closeInputBitFile(inputFile)==-1 ){
                    return( -50 );
               }
           return(-2);
     }

     try {
          pageInfoFp=new RandomAccessFile(inputPageInfo,"r");
     }catch(IOException e) {
                   if( fileManipulate.closeInputBitFile(inputFile)==-1 ){
                    return( -4 );
               }
          outputFile.close();
          return( -3 );
     }

     if(program.expandPage( inputFile, outputFile,pageInfoFp,pageNo,fileManipulate ) < 0  ) {
           if( fileManipulate.closeInputBitFile(inputFile)==-1 ){
                return( -50 );
           }
           outputFile.close();
           pageInfoFp.close();
           return( -50 );
       }

      if( fileManipulate.closeInputBitFile(inputFile)==-1 ){
           return( -50 );
      }

      outputFile.close();
      pageInfoFp.close();
      // Decoding a page after the first starts with the previous page's last string, so the text
      // up to the form feed is cut away.
      if( removeExtra(outFileName,pageNo) < 0 ) {
           return( -50 );
      }
      return( 0 );
   }catch(IOException e) {
   System.out.println("Unexcepted error in the Expand page");
            return( -50 );
      }
   }

/**
 * Writes the pages named by the first size entries of pageInfo into resultFileName, truncated
 * first, each followed by CR LF, form feed, CR LF whatever the platform. A page is decoded only
 * when its number differs from the entry before, so repeats next to each other are written once,
 * and a page 0 at the start is skipped since lastPage begins at 0.
 */
public short NGAP_ExpandResultPages( String inFileName, String resultFileName,String inputPageInfo, TagPageInfo pageInfo[],long size ){

     BitFile inputFile=null;
     BitIo fileManipulate;
     RandomAccessFile outputFile;
     Lzw program = new Lzw();
     RandomAccessFile pageInfoFp;
      RandomAccessFile outTemp;
     int lastPage=0;
     int buffSize=10240;
     byte buffer[]=new byte[buffSize];
     int num;
     byte endPage[]={0x0d,0x0a,0x0c,0x0d,0x0a};
     File delFile;
      try{
                             try{
                               outputFile=new RandomAccessFile(resultFileName,"rw");
                               outputFile.setLength(0);
         }  catch(IOException e) {
            return( -1 );
         }
         try {
            pageInfoFp=new RandomAccessFile(inputPageInfo,"r");
         }catch(IOException e) {
          outputFile.close();
         return( -2 );
         }

         for( int k=0;k<size;k++ )  {

         // A fresh BitIo per page, as its read buffer belongs to the stream it last opened.
         fileManipulate = new BitIo();
         if( pageInfo[k].pageNo != lastPage ){
                try{
                   outTemp=new RandomAccessFile("midtemp.nor","rw");
                } catch( IOException e ){
                 outputFile.close();
                 pageInfoFp.close();
                 return( -3 );
                }
            lastPage=pageInfo[k].pageNo;
            // expandPage reads index records from the current position, so the index is rewound
            // for each page.
            pageInfoFp.seek(0);
            if( (inputFile=fileManipulate.openInputBitFile(inFileName)) == null ) {
                    outputFile.close();
                    pageInfoFp.close();
                    outTemp.close();
                    return( -4 );
            }
            if( program.expandPage( inputFile,outTemp,pageInfoFp,pageInfo[k].pageNo,fileManipulate) < 0 ) {
                fileManipulate.closeInputBitFile(inputFile);
                outputFile.close();
                pageInfoFp.close();
                outTemp.close();
                return( -50 );
            }
            if( fileManipulate.closeInputBitFile(inputFile)==-1 ){
                outputFile.close();
                pageInfoFp.close();
                outTemp.close();
                return( -50 );
            }
            outTemp.close();

            // Its result is not checked: a temp file with no form feed stays as decoded.
            removeExtra("midtemp.nor",pageInfo[k].pageNo);

           try{
              outTemp=new RandomAccessFile("midtemp.nor","rw");
          } catch(IOException e) {
               outputFile.close();
               pageInfoFp.close();
               return(-3);
          }

         while( (num=outTemp.read(buffer,0,buffSize)) != -1) {
            outputFile.write(buffer,0,num);
         }
         outputFile.write(endPage,0,endPage.length);
         outTemp.close();
         delFile=new File("midtemp.nor");

         delFile.delete();
         }

         }
         outputFile.close();
         pageInfoFp.close();

      return( 0 );
   }catch( IOException e ){
         System.out.println("unexcepted error in the ExpandResulltPage");
         return( -50 );
      }
    }


/**
 * Appends to resultFileName the lines named by pageInfo entries, each a page number and a line
 * number counted from 1 by LF bytes. Entries on one page are served by one pass over that page, so
 * line numbers must rise within a run of entries for the same page.
 */
public short NGAP_ExpandResultLines( String inFileName, String resultFileName,String inputPageInfo,TagPageInfo pageInfo[],long size ){

     BitFile inputFile=null;
     BitIo fileManipulate;
     RandomAccessFile outputFile;
     Lzw program=new Lzw();
     RandomAccessFile pageInfoFp;
     RandomAccessFile tempFile;
     int lineCount=0;
     int lastPage=0;
     int firstEntry=0;
     int lineStart=0;
     int lineLen=0;
     byte lineBuf[];
       try{
          try{
             outputFile= new RandomAccessFile(resultFileName,"rw");
             outputFile.seek(outputFile.length());
           }  catch(IOException e){
             return( -1 );
           }

          try{
            pageInfoFp=new RandomAccessFile(inputPageInfo,"r");
          } catch(IOException e){
            outputFile.close();
            return(-2);
          }

         for(int k=0;k<size;){
           fileManipulate = new BitIo();
           if( pageInfo[k].pageNo != lastPage )  {
               try{
                   tempFile=new RandomAccessFile("midtemp.nor","rw");
               }catch(IOException e){
                 outputFile.close();
                 pageInfoFp.close();
               return( -3 );
           }
           lastPage=pageInfo[k].pageNo;
           firstEntry=k;
           pageInfoFp.seek(0);
           if( (inputFile=fileManipulate.openInputBitFile(inFileName)) == null ) {
              outputFile.close();
              tempFile.close();
              pageInfoFp.close();
              return( -4 );
           }

      if( program.expandPage( inputFile,tempFile,pageInfoFp,pageInfo[k].pageNo,fileManipulate) < 0 ) {
           fileManipulate.closeInputBitFile(inputFile);
           outputFile.close();
           pageInfoFp.close();
           tempFile.close();
           return( -50 );
      }


           if( fileManipulate.closeInputBitFile(inputFile)==-1 ) {
                 outputFile.close();
                 fileManipulate.closeInputBitFile(inputFile);
                 pageInfoFp.close();
                 tempFile.close();
                 return( -50 );
           }

           tempFile.close();
           removeExtra("midtemp.nor",pageInfo[k].pageNo);

           try{
                tempFile=new RandomAccessFile("midtemp.nor","rw");
                // One byte more than the whole page, so any single line fits.
                lineBuf=new byte[(int)tempFile.length()+1];
                lineCount=0;
           } catch(IOException e) {
                outputFile.close();
                pageInfoFp.close();
                return(-3);
          }

           // The read only checks that bytes remain and the seek returns to the line's start; the
           // loop ends at the end of the page or once k reaches an entry for another page.
           while(tempFile.read()!=-1&& ( lastPage==pageInfo[k].pageNo)) {
             tempFile.seek(lineStart);
             int indi=0;

              while((lineBuf[indi]= (byte)tempFile.read())!= 0x0a) {
               if(lineBuf[indi]== -1) {
                break;
               }
               indi++;
               lineLen++;
              }
              // A last line without LF is not counted.
              if(lineBuf[indi]== -1 ) {
                break;
              }
              if( needCr ) {
                lineBuf[indi]=0x0d;
                lineBuf[indi++]=0x0a;
              }

              lineCount++;
              // On a match the line and its LF are written and the next entry is tried against the
              // following lines, so entries (3,2) and (3,5) both come from one pass over page 3.
              if(lineCount == pageInfo[k].lineNo ){
              outputFile.write(lineBuf,0,lineLen+1);
                if((++k)>=size){
                break;

              }
            }
            // The pointer now sits after the LF, where the next line starts.
            lineStart=(int)tempFile.getFilePointer();
            lineLen=0;
            }

            lineStart=0;
            // An entry that a whole pass over its page did not reach names no line of it; one passed over is looked for again
            if( k<size && pageInfo[k].pageNo==lastPage ) {
               if( k==firstEntry ) {
                  k++;
               }
               lastPage=0;
            }

            tempFile.close();
            File delFile=new File("midtemp.nor");
            delFile.delete();
           }
         }
         outputFile.close();
         pageInfoFp.close();

         return( 0 );

      }catch(IOException e ){
    return( -50 );
      }
  }

     /**
      * Keeps only the text after the first form feed and up to the next one, skipping a CR LF
      * right after the first, and rewrites fileName with it. Page 1 is left as is; returns -3
      * without changes when there is no form feed, and -1 or -2 when the file cannot be opened.
      */
     private int removeExtra(String fileName,int pageNo){
      byte buffer[];
      int len=0;
      int ch;
      RandomAccessFile fileOut;

 try{
    if(pageNo==1){
        return(0);
    }
   try{

      fileOut=new RandomAccessFile( fileName,"r");
   } catch (IOException e){
     return(-1);
   }
   // The kept text is never longer than the file, so this buffer always holds it.
   buffer=new byte[(int)fileOut.length()];

     while((ch=fileOut.read())!=0x0c){
        if (ch == -1 ){
           fileOut.close();
           return(-3);
        }
     }

      if ((ch=fileOut.read())== 0x0d){
        if((ch=fileOut.read())!=0x0a ) {
             // A CR not followed by LF is still dropped; only the byte after it is put back.
             fileOut.seek(fileOut.getFilePointer()-1);
        }
      }else{
       // Anything else after the form feed is kept by stepping back one byte.
       fileOut.seek(fileOut.getFilePointer()-1);
      }
     while((ch = fileOut.read()) != 0x0c ){
        if (ch == -1 ){
           break;
        }
        buffer[len++] = (byte)ch;
     }
     fileOut.close();
     File file = new File (fileName);
     // Deleting first makes the new file exactly len bytes long, since opening with "rw" keeps an
     // existing file's length.
     file.delete();

     try {
      fileOut = new RandomAccessFile( fileName,"rw");
     } catch (IOException e){
        return(-2);
     }

     fileOut.write(buffer,0,len);
     fileOut.close();
     return(0);
 }catch(IOException e) {
     return(-50);
 }

    }

}
