/*
 * Adapts a java.io.File path into a source element: reads and writes go straight to that path,
 * with buffered streams, readers and writers. Every writer or output stream first creates missing
 * parent folders and an empty file, then opens in overwrite or append mode.
 * hGetLastModifWithChilds walks the whole tree for the newest timestamp and caches the answer for
 * sElapseMsBetweenScanUpdates milliseconds. Most writers, hRemove and hWriteObject set fLastScan
 * back to -1, so the next call after a change rescans instead of serving the cached date.
 * hGetStatus returns 2 for a folder, 1 for a file and -1 for neither, and the other methods use
 * the same codes.
 */
package com.velvevo.s.co.source.fs;

import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.IHSourceFilterName;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformerMgr;
import com.velvevo.s.co.transform.IHTransformMgr;
import com.velvevo.s.co.transform.IHTransformer;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.HBufferStream;
import com.velvevo.s.fw.utils.stream.HVirtualStream;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WSourceElemFs extends File implements IHSourceElem {

  public WSourceElemFs(String pathname) {
    super(pathname);
  }

  public WSourceElemFs(String parent, String child) {
    super(parent, child);
  }

  public WSourceElemFs(File parent, String child) {
    super(parent, child);
  }

  public WSourceElemFs(URI uri) {
    super(uri);
  }

  public final InputStream hGetInputStream() throws Exception {
    // A missing path, a folder or an unreadable file yields null rather than an exception, so
    // callers must test for null.
    if (isFile() && canRead()) {
      return new BufferedInputStream(new FileInputStream(this));
    }
    else return null ;
  }

  public final OutputStream hGetOutputStream() throws Exception {
    // Resetting fLastScan makes the next hGetLastModifWithChilds call rescan, so the write it is
    // about to allow is seen.
    fLastScan = -1;
    if (!exists()) {
      getParentFile().mkdirs();
      createNewFile();
    }
    // The false flag truncates an existing file; hGetOutputStreamAppend passes true to keep its
    // bytes.
    return new BufferedOutputStream(new FileOutputStream(this,false));
  }

  public final OutputStream hGetOutputStreamAppend() throws Exception {
    fLastScan = -1;
    if (!exists()) {
      getParentFile().mkdirs();
      createNewFile();
    }
    return new BufferedOutputStream(new FileOutputStream(this,true));
  }

  public final Reader  hGetReader() throws Exception {
    if (isFile() && canRead()) {
      return new BufferedReader(new FileReader(this));
    }
    else return null ;
  }

  public final Reader  hGetReader(String pCharset) throws Exception {
    if (isFile() && canRead()) {
      return new BufferedReader(new InputStreamReader(new FileInputStream(this),pCharset));
    }
    else return null ;
  }

  public IHStream      hGetStream() throws Exception {
    InputStream in = hGetInputStream();
    // Null from hGetInputStream is passed on as null instead of being wrapped.
    return (in != null) ? new HVirtualStream(in) : null ;
  }

  public final Writer hGetWriter() throws Exception {
    fLastScan = -1;
    if (!exists()) {
      getParentFile().mkdirs();
      createNewFile();
    }
    return new BufferedWriter(new FileWriter(this,false));
  }


  public final Writer hGetWriterAppend() throws Exception {
    fLastScan = -1;
    fLastScan = -1;
    if (!exists()) {
      getParentFile().mkdirs();
      createNewFile();
    }
    return new BufferedWriter(new FileWriter(this,true));
  }

  public final Writer hGetWriter(String pCharset) throws Exception {
    if (!exists()) {
      getParentFile().mkdirs();
      createNewFile();
    }
    return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this,false),pCharset));
  }


  public final Writer hGetWriterAppend(String pCharset) throws Exception {
    fLastScan = -1;
    if (!exists()) {
      getParentFile().mkdirs();
      createNewFile();
    }
    return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this,true),pCharset));
  }


  /**
   * pTypeFilter 0 returns every name, 2 returns only folder names, and any other value returns
   * only file names. The result is null when the path is not a listable folder, because list and
   * listFiles return null there. For example, a folder holding a.xml and sub with pTypeFilter 2
   * gives [sub].
   */
  public final List hGetNameChilds(int pTypeFilter,IHSourceFilterName pNameFilter) throws Exception {
    List result = null;
    XFilterFileName fileFilter = (pNameFilter != null) ? new XFilterFileName(this,pNameFilter) : null ;
    if (pTypeFilter == 0) {
      // With type 0 the array from list is wrapped as a fixed-size list, so callers cannot add to
      // it.
      String[] strings = (fileFilter != null) ? list(fileFilter) : list();
      if (strings != null) result = Arrays.asList(strings);
    }
    else {
      // listFiles with a null filter accepts every entry, so a missing name filter still lists
      // everything.
      File[] files = listFiles(fileFilter);
      if (files != null) {
        result = new ArrayList(files.length);
        if (pTypeFilter == 2) {
          for (int i = 0; i < files.length; i++) if (files[i].isDirectory())result.add(files[i].getName());
        }
        else {
          for (int i = 0; i < files.length; i++) if (files[i].isFile()) result.add(files[i].getName());
        }
      }
    }
    return result;
  }

  public final long hGetLastModif() throws Exception  {
    return lastModified();
  }

  /**
   * synchronized keeps fLastScan and fLastUpdate consistent between threads. With
   * sElapseMsBetweenScanUpdates at 1000 and fLastScan at 5000, a call at 5800 returns the cached
   * fLastUpdate, while a call at 6001 rescans the tree and stores 6001 as the new scan time.
   */
  public final synchronized long hGetLastModifWithChilds() throws Exception {
    long now = System.currentTimeMillis();
    if ((fLastScan > 0) && ((fLastScan + sElapseMsBetweenScanUpdates) >= now)) return fLastUpdate ;
    fLastScan = now;
    fLastUpdate = xGetLastModifWithChilds(this,0);
    return fLastUpdate ;
  }

  public final int     hGetSize() throws Exception  {
    return (int)length();
  }

  public final int     hGetStatus() throws Exception {
    if (isDirectory())  return 2 ;
    else if (isFile()) return 1 ;
         else return -1;
  }

  public final String  hGetUrlFileFormat() throws Exception {
    return getAbsolutePath();
  }

  public final String  hGetUrlHttpFormat() throws Exception {
    return null;
  }

  /** La source a elle des droits sur un autres nodes ? Retourne toujours true. */
  public boolean hIsAllowed(int pRightNeeded) throws Exception{
    return true;
  }

  /** Retourne les droits de la source sur elle même : tous les droits par défaut. */
  public int hGetRights() throws Exception{
    return 255;
  }

  public final boolean hNewFile() throws Exception  {
    getParentFile().mkdirs();
    return createNewFile();
  }

  public final boolean hNewFolder() throws Exception {
    return mkdirs();
  }

  /**
   * Returns null when the file is missing or unreadable. A failed read gets a message naming the
   * path and is thrown again, and the finally block closes the stream in both cases.
   */
  public final Object hReadObject() throws Exception {
    Object result = null;
    ObjectInputStream objIS = null;
    try {
      //Si le fichier n'existe pas ou n'est pas readable, on throw pas d'erreur mais on set à null l'objet pour dire que l'on n'a rien à lire.
      if (exists() && canRead()) {
        objIS = new ObjectInputStream(new FileInputStream(this));
        result = objIS.readObject();
      }
    }
    catch (Exception e) {
      e = (Exception)HLogMgr.hAddMessage(e,"Echec lors de la récupération de l'objet sérialisé à l'uri : " + getAbsolutePath());
      throw e;
    }
    finally {
      if (objIS != null) {
        objIS.close();
      }
    }
    return result;
  }


  public final boolean hRemove() throws Exception {
    fLastScan = -1;
    return xDelete(this);
  }

  public final IHStream hTransform(HTransformParams pParams) throws Exception {
    return wTransform(this,pParams);
  }

  /**
   * Errors are reported in two phases: creating or reaching the file, then serializing. Each phase
   * adds its own message before rethrowing. The FileOutputStream overwrites any earlier content.
   */
  public final void hWriteObject(Object pObject) throws Exception {
    try {
      if (!exists()) {
        getParentFile().mkdirs();
        createNewFile();
      }
    }
    catch (Exception e) {
      e = (Exception)HLogMgr.hAddMessage(e,"Echec à la création ou l'accès en écriture du fichier de sérialisation d'objets java : " + getAbsolutePath());
      throw e;
    }

    ObjectOutputStream objOut = null;
    try {
      objOut = new ObjectOutputStream(new FileOutputStream(this));
      objOut.writeObject(pObject);
    }
    catch (Exception e) {
      e = (Exception)HLogMgr.hAddMessage(e,"Echec à la sérialisation de l'objet [" + pObject + "] à l'Url : " + getAbsolutePath());
      throw e;
    }
    finally {
      if (objOut != null) objOut.close();
    }
    // The scan cache is reset only after serialization succeeds; a thrown exception skips this
    // line.
    fLastScan = -1;
  }

  /**
   * Looks up the transformer manager with a null key and asks it for a transformer matching
   * pParams. The output is written into an in-memory HBufferStream, which is returned. The result
   * is null when there is no manager or no transformer.
   */
  public static final IHStream wTransform(File pSourceFS,HTransformParams pParams) throws Exception {
    IHTransformMgr transformMgr = HTransformerMgr.hGetTransformerMgr(null);
    HBufferStream baos = null;
    if (transformMgr != null) {
      //On tente d'abord la transformation à partir du fichier
      IHTransformer transformer = transformMgr.hGetTransformer(pParams);
      if (transformer != null) {
        baos = new HBufferStream();
        transformer.hTransform(pSourceFS, baos, pParams);
      }
      else {
        IHTransformer transformerStream = transformMgr.hGetTransformer(pParams);
        if (transformerStream != null) {
          //Transformation à partir d'un flux sur le fichier, écrite dans un buffer
          baos = new HBufferStream();
          transformerStream.hTransform(new BufferedInputStream(new FileInputStream(pSourceFS)), baos, pParams);
        }
      }
    }
    return baos;
  }


  /**
   * The date of every entry under pFile is folded into the running maximum pMax. A folder named
   * .svn still adds its own date through the caller's loop, but its contents are not read. The
   * root folder's own date is not counted, so an empty folder scanned with pMax 0 returns 0. For a
   * folder whose children are dated 10 and 30, with a subfolder holding an entry dated 50, the
   * result is 50.
   */
  protected final long xGetLastModifWithChilds(File pFile, long pMax) {
    if (pFile.isDirectory() && (!pFile.getName().equals(".svn"))) {
      long laDate;
      File[] files = pFile.listFiles();
      for (int i = 0; i < files.length; i++) {
        laDate = Math.max(pMax, files[i].lastModified());
        pMax = xGetLastModifWithChilds(files[i], laDate);
      }
      return pMax;
    }
    else {
      return Math.max(pMax, pFile.lastModified());
    }
  }

  /**
   * Deletes depth-first, because File.delete fails on a folder that still has entries. Results for
   * the children are not checked; the returned flag is only the outcome of deleting pFile itself.
   */
  protected final boolean xDelete(File pFile) throws Exception {
    boolean ok;
    if (pFile.isDirectory()) {
      File[] files = pFile.listFiles();
      for (int i = 0; i < files.length; i++) xDelete(files[i]);
      ok = pFile.delete();
    }
    else {
      ok = pFile.delete();
    }
    return ok;
  }

  public String hGetContentType() throws Exception  {
    return null;
  }

  /**
   * Minimum age in milliseconds of a cached tree timestamp before it is rescanned. It is static,
   * so changing it affects every instance.
   */
  public static int sElapseMsBetweenScanUpdates = 1000 ;
  /**
   * Last result of the tree scan; -1 until the first scan.
   */
  protected long fLastUpdate = -1 ;
  /**
   * Time of the last tree scan; values of 0 or below force a rescan.
   */
  protected long fLastScan = -1 ;

}
