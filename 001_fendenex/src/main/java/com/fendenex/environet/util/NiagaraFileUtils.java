package com.fendenex.environet.util;

import com.fendenex.environet.EnvironetLogging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.file.BAbstractFile;
import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.naming.NullOrdException;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnknownSchemeException;
import javax.baja.naming.UnresolvedException;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;

/**
 * Copies module files onto the station file system and resolves station directories.
 */
public class NiagaraFileUtils
{
 /** *************************************************************************
  * Get a stream for a file packaged in a module.
  * @param moduleOrd ord of the file in the EnviroNet module.
  * @return stream for the module's file.
  */
 private static InputStream openModuleFileStream( BOrd moduleOrd )
 {
   BAbstractFile moduleFile;
   try
   {
     moduleFile = (BAbstractFile) moduleOrd.get();
   }
   catch( NullOrdException ne )
   {
     String mess =
       String.format("ERROR: could not resolve source of file copy: %s", moduleOrd);
      EnvironetLogging.coreMessage(NiagaraFileUtils.class,mess,ne);
      return null; 
   }
   catch( UnknownSchemeException ue )
   {
     String mess =
       String.format("ERROR: could not resolve source of file copy: %s", moduleOrd);
      EnvironetLogging.coreMessage(NiagaraFileUtils.class,mess,  ue);
      return null; 
   }
   catch( SyntaxException se )
   {
     String mess =
       String.format("ERROR: could not resolve source of file copy: %s", moduleOrd);
      EnvironetLogging.coreMessage(NiagaraFileUtils.class,mess,  se);
      return null; 
   }
   catch( UnresolvedException re )
   {
     String mess =
       String.format("ERROR: could not resolve source of file copy: %s", moduleOrd);
      EnvironetLogging.coreMessage(NiagaraFileUtils.class,mess,  re);
      return null; 
   }
   InputStream in = null; 
   try
   {
     in = moduleFile.getInputStream();
   }
   catch( IOException ie )
   {
     String mess =
       String.format("ERROR: could not open source of file copy: %s", moduleOrd);
     EnvironetLogging.coreMessage(NiagaraFileUtils.class,mess,  ie);
   }
    
   return in;
 }

 /** *************************************************************************
  * Create a new file on a station's file system.
  * @param filePath full path to the new file.
  * @return Stream to write to the file.
  */
 private static OutputStream createNewFile( String filePath )
 {
    if( filePath == null ) return null;

    File newFile;
    try
    { newFile = new File(filePath); }
    catch( NullPointerException ne )
    {
     String mess = String.format(
         "ERROR: empty destination file path: %s", filePath);   
     EnvironetLogging.coreMessage(NiagaraFileUtils.class,mess,  ne);
     return null;
    }

   if( newFile.exists() ) return null; 

   boolean fileWriteSuccess;
   try
   {
     File parentDir = newFile.getParentFile();
     // mkdirs failing here is not checked. In that case createNewFile either throws or returns
     // false and is reported below.
     if( parentDir != null ) parentDir.mkdirs();
     // createNewFile returns false when the file appeared between the exists check and this call.
     fileWriteSuccess = newFile.createNewFile();
   }
   catch( IOException ie )
   {
     String mess = String.format(
          "ERROR: destination file could not be created.  " +
          "This may be a directory permissions problem: %s", filePath);
     EnvironetLogging.coreMessage(NiagaraFileUtils.class,mess,  ie);
     return null;
   }
   if( ! fileWriteSuccess )
   {
     String mess = String.format(
          "ERROR: destination file could not be created: %s", filePath);
      EnvironetLogging.coreMessage(NiagaraFileUtils.class,mess);
      return null;
   }

   OutputStream out = null;
   try
   {
     out = new FileOutputStream(newFile);
   }
   catch( FileNotFoundException fe )
   {
      String mess =
          String.format("ERROR: destination file unexpectedly missing: %s", filePath);
      EnvironetLogging.coreMessage(NiagaraFileUtils.class,mess,  fe);
      fe.printStackTrace();
   }
   return out;
 }

 /** *************************************************************************
  * Copy data from one stream to another.
  * @param in source stream.
  * @param out destination stream.
  * @return true if the stream transfer completed successfully.
  */
 private static boolean copyStreams( InputStream in, OutputStream out )
 {
   boolean result = true;
   if( (in == null) || (out == null) ) return false;

   try
   {
     byte[] buffer = new byte[1024];
     int length;
     // Copies in chunks of 1 KB until read returns -1, which ends the loop at end of stream.
     while ( (length = in.read(buffer)) > 0 ){ out.write(buffer, 0, length); }
   }
   catch( IOException ie )
   {
     result = false;
     EnvironetLogging.coreError(ie,"Exception in FileUtils.createFileFromModule: " + ie.getMessage()); 
   }

   return result;
 }

 /** *************************************************************************
  * Copy the contents of a file packaged in an EnviroNet module.
  * @param filePath full path to the new file.
  * @param moduleOrd ord of the file in the EnviroNet module.
  * @return true if the file was successfully created and populated.
  */
 public static boolean createFileFromModule(
     String filePath, BOrd moduleOrd )
 {
   InputStream in  = openModuleFileStream(moduleOrd);
   if( in == null ) return false;
   OutputStream out = createNewFile(filePath);
   boolean copyStatus;
   try
   { copyStatus = copyStreams(in, out); }
   catch( Throwable t )
   {
     // Both streams are closed on unexpected errors before the error is rethrown. Errors while
     // closing are ignored.
     if( in  != null ) try{ in.close();  } catch( IOException ie ) {}
     if( out != null ) try{ out.close(); } catch( IOException ie ) {}
     throw t;
   }

   // A failure while closing counts as a failed copy, because buffered data may not have been
   // written out.
   if( in  != null ) try{ in.close();  } catch( IOException ie ) { copyStatus = false; }
   if( out != null ) try{ out.close(); } catch( IOException ie ) { copyStatus = false; }

   if( copyStatus )
   {
      EnvironetLogging.coreMessage(NiagaraFileUtils.class,"Created file: " + filePath);
    }

   return copyStatus;
 }

 /** *************************************************************************
  * Get a station directory.
  * @param dirPath full path to the directory.
  * @return the directory, or null if it could not be resolved.
  */
 public static BDirectory getDir( String dirPath )
 {
   String dirOrdStr = dirPath;
   if( ! dirOrdStr.startsWith("file:")) dirOrdStr = "file:" + dirOrdStr;

   BDirectory dir;

   try {
      dir = (BDirectory) BOrd.make(dirOrdStr).get();

   } catch(UnresolvedException ue) {
      dir = null;
   } catch(Exception ex) {
      String eName = ex.getClass().getName();
      String mess = String.format("Exception %s encountered while resolving directory Ord '%s': %s", eName, dirOrdStr, ex.getMessage());
      EnvironetLogging.coreMessage(NiagaraFileUtils.class, mess);
      dir = null;
   }//end catch

   return dir;
 }

 /** *************************************************************************
  * Ensure that a directory exists.  If it does not, make it.
  * @param comp component used to resolve the station's file system.
  * @param dirPath full path to the new directory.
  */
 public static void makeDir( BComponent comp, String dirPath )
 {
     // If the directory already exists nothing is done. Otherwise it is created through the
     // station's BFileSystem resolved from comp. Errors are logged and not thrown.
     Object obj = getDir( dirPath );
     if( obj instanceof BDirectory ) return;

     try
     {
         BFileSystem fileSystem = getFileSystem(comp);
         FilePath filePath = new FilePath(dirPath);
         fileSystem.makeDir(filePath);

         EnvironetLogging.coreMessage(comp, "Created directory: " + filePath.getName());
     }
     catch( Exception ex )
     {
         String mess = String.format("Error creating directory '%s': %s", dirPath, ex.getMessage());
         EnvironetLogging.coreError(comp, mess);

         mess = "  Expection type is: " + ex.getClass();
         EnvironetLogging.coreError(comp, mess);
     }//end nested catch
 }

  /**
   * Resolves the "file:" ord in comp's component space. A target that is not a BFileSystem throws
   * ClassCastException.
   */
  public static BFileSystem getFileSystem(BComponent comp)
  {
      BOrd filesOrd = BOrd.make("file:");
      BComponentSpace space = comp.getComponentSpace();
      OrdTarget fileDir = filesOrd.resolve(space);
      return (BFileSystem) fileDir.get();
  }

  /*
  Behaviour is to return null if no filesystem is found. Typically this method is used to ensure some file exists. So
  if file is null this is an indication the file has not been found
  */
  public static File getFile(BComponent comp, FilePath path)
  {
      File file = null;
      BFileSystem fileSystem = NiagaraFileUtils.getFileSystem(comp);

      if(fileSystem != null){
          file = fileSystem.pathToLocalFile(path);
      }

      return file;
  }
}
