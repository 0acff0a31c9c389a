/*
 * Gives a single file or folder, as a java.io.File subclass, the source-element operations:
 * buffered streams, readers and writers, object serialization, listing, status, removal and
 * transformation. Read methods return null when the path is not a readable file, and each write
 * method first creates missing parent folders and the file. The stream, writer, object-write and
 * remove methods reset fLastScan, so the next hGetLastModifWithChilds call rescans the tree
 * instead of serving its cached value. Rights checks grant everything.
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

  /**
   * Le nombre de mS durant lequel le scan des LastUpdate est mis en cache
   */
  public static int sElapseMsBetweenScanUpdates = 1500;

  /**
   * Le dernier updt calculé
   */
  protected long fLastUpdate = -1;
  /**
   * Le moment ms du dernier scan
   */
  protected long fLastScan = -1;

  public WSourceElemFs(String pUrl) {
    super(pUrl);
  }

  public WSourceElemFs(String pUrl, String pUri) {
    super(pUrl, pUri);
  }

  public WSourceElemFs(File pUrl, String pUri) {
    super(pUrl, pUri);
  }

  public WSourceElemFs(URI pUri) {
    super(pUri);
  }

  @Override
  public final InputStream hGetInputStream() throws Exception {
    InputStream lStream = null;
    // Returns null rather than throwing for a folder, a missing path or an unreadable file.
    if (isFile() && canRead()) {
      lStream = new BufferedInputStream(new FileInputStream(this));
    }
    return lStream;
  }

  @Override
  public final OutputStream hGetOutputStream() throws Exception {
    // Invalidates the cached tree date, since this write will change it.
    fLastScan =-1;
    OutputStream lStream = null;
    if (!exists()) {
      // Missing parent folders and the file are created before opening, so writing to a new path
      // in a new folder works.
      getParentFile().mkdirs();
      createNewFile();
    }
    // false truncates existing content; the Append variant passes true to keep it.
    lStream = new BufferedOutputStream(new FileOutputStream(this, false));
    return lStream;
  }

  @Override
  public final OutputStream hGetOutputStreamAppend() throws Exception {
    fLastScan =-1;
    OutputStream lStream = null;
    if (!exists()) {
      getParentFile().mkdirs();
      createNewFile();
    }
    lStream = new BufferedOutputStream(new FileOutputStream(this, true));
    return lStream;
  }

  @Override
  public final Reader hGetReader() throws Exception {
    Reader lReader = null;
    if (isFile() && canRead()) {
      lReader = new BufferedReader(new FileReader(this));
    }
    return lReader;
  }

  @Override
  public final Reader hGetReader(String pEncoding) throws Exception {
    Reader lReader = null;
    if (isFile() && canRead()) {
      lReader = new BufferedReader(new InputStreamReader(new FileInputStream(this), pEncoding));
    }
    return lReader;
  }

  @Override
  public IHStream hGetStream() throws Exception {
    // Null is passed through when the file cannot be read, so callers get null rather than an
    // empty stream.
    InputStream lStream = hGetInputStream();
    if (lStream != null) {
      return new HVirtualStream(lStream);
    } else {
      return null;
    }
  }

  @Override
  public final Writer hGetWriter() throws Exception {
    fLastScan =-1;
    Writer lWriter = null;
    if (!exists()) {
      getParentFile().mkdirs();
      createNewFile();
    }
    // FileWriter uses the platform default charset; the pEncoding overloads choose it explicitly.
    lWriter = new BufferedWriter(new FileWriter(this, false));
    return lWriter;
  }

  @Override
  public final Writer hGetWriterAppend() throws Exception {
    fLastScan =-1;
    Writer lWriter = null;
    if (!exists()) {
      getParentFile().mkdirs();
      createNewFile();
    }
    lWriter = new BufferedWriter(new FileWriter(this, true));
    return lWriter;
  }

  @Override
  public final Writer hGetWriter(String pEncoding) throws Exception {
    fLastScan =-1;
    Writer lWriter = null;
    if (!exists()) {
      getParentFile().mkdirs();
      createNewFile();
    }
    lWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this, false), pEncoding));
    return lWriter;
  }

  @Override
  public final Writer hGetWriterAppend(String pEncoding) throws Exception {
    fLastScan =-1;
    Writer lWriter = null;
    if (!exists()) {
      getParentFile().mkdirs();
      createNewFile();
    }
    lWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this, true), pEncoding));
    return lWriter;
  }

  /**
   * pCatElems 0 lists every name accepted by the filter, 2 keeps only folders and any other value
   * keeps only plain files. Null is returned when the path is not a listable directory. With
   * category 0 the result is a fixed-size view of the array.
   */
  @Override
  public final List hGetNameChilds(int pCatElems, IHSourceFilterName pFilter) throws Exception {
    List lReturn = null;
    XFilterFileName lFilterFs = null;
    if (pFilter != null) {
      // Adapts the source filter so File.list can call it with this element as parent; with no
      // filter every name passes.
      lFilterFs = new XFilterFileName(this, pFilter);
    }
    if (pCatElems == 0) {
      String[] lHref;
      if (lFilterFs == null) {
        lHref = list();
      } else {
        lHref = list(lFilterFs);
      }
      if (lHref != null)
        lReturn = Arrays.asList(lHref);
    } else {
      File lFiles[] = listFiles(lFilterFs);
      if (lFiles != null) {
        lReturn = new ArrayList(lFiles.length);
        if (pCatElems == 2) {
          for (int i = 0; i < lFiles.length; i++) {
            if (lFiles[i].isDirectory()) {
              lReturn.add(lFiles[i].getName());
            }
          }
        } else {
          for (int i = 0; i < lFiles.length; i++) {
            if (lFiles[i].isFile()) {
              lReturn.add(lFiles[i].getName());
            }
          }
        }
      }
    }
    return lReturn;
  }

  @Override
  public final long hGetLastModif() throws Exception {
    return lastModified();
  }

  @Override
  public final synchronized long hGetLastModifWithChilds() throws Exception {
    // Within sElapseMsBetweenScanUpdates of the last scan, the cached value is reused: a scan at
    // 10000 ms serves calls until 11500 ms. A reset value of -1 fails the fLastScan > 0 test and
    // forces a rescan, and the method is synchronized so only one thread updates both fields at a
    // time.
    if (fLastScan > 0 && fLastScan + sElapseMsBetweenScanUpdates >= System.currentTimeMillis()) {
      return fLastUpdate;
    }
    fLastUpdate = xGetLastModifWithChilds(this, 0);
    fLastScan = System.currentTimeMillis();
    return fLastUpdate;
  }

  @Override
  public final int hGetSize() throws Exception {
    return (int) length();
  }

  @Override
  public final int hGetStatus() throws Exception {
    if (isDirectory()) {
      return 2;
    } else if (isFile()) {
      return 1;
    } else {
      return -1;
    }
  }

  @Override
  public final String hGetUrlFileFormat() throws Exception {
    return getAbsolutePath();
  }

  @Override
  public final String hGetUrlHttpFormat() throws Exception {
    return null;
  }

  @Override
  public boolean hIsAllowed(int pRightBitMask) throws Exception {
    // En local, on considère le client toujours autorisé
    return true;
  }

  @Override
  public int hGetRights() throws Exception {
    // 255 sets all eight low bits of the rights value, matching hIsAllowed, which grants every
    // request.
    return 255;
  }
  
  @Override
  public final boolean hNewFile() throws Exception {
    // Parent folders are made first; the result is false if the file already existed.
    getParentFile().mkdirs();
    return createNewFile();
  }

  @Override
  public final boolean hNewFolder() throws Exception {
    // mkdirs returns false when the folder already exists.
    return mkdirs();
  }

  @Override
  public final Object hReadObject() throws Exception {
    ObjectInputStream lIn = null;
    try {
      // A missing or unreadable file yields null. Read failures get the path added to their
      // message and are rethrown, and the stream is closed in finally either way.
      if (exists() && canRead()) {
        lIn = new ObjectInputStream(new FileInputStream(this));
        return lIn.readObject();
      } else {
        return null;
      }
    } catch (Exception e) {
      e = (Exception) HLogMgr.hAddMessage(e, "Echec lors de la récupération de l'objet sérialisé à l'uri : " + getAbsolutePath());
      throw e;
    } finally {
      if (lIn != null) {
        lIn.close();
      }
    }
  }

  @Override
  public final boolean hRemove() throws Exception {
    fLastScan =-1;
    return xDelete(this);
  }

  @Override
  public final IHStream hTransform(HTransformParams pParams) throws Exception {
    return wTransform(this, pParams);
  }

  @Override
  public final void hWriteObject(Object pData) throws Exception {
    try {
      // Creation failures and serialization failures carry different messages, so the log shows
      // which step failed.
      if (!exists()) {
        getParentFile().mkdirs();
        createNewFile();
      }
    } catch (Exception e) {
      e = (Exception) HLogMgr.hAddMessage(e, "Echec à la création ou l'accès en écriture du fichier de sérialisation d'objets java : " + getAbsolutePath());
      throw e;
    }
    ObjectOutputStream lOut = null;
    try {
      lOut = new ObjectOutputStream(new FileOutputStream(this));
      lOut.writeObject(pData);
    } catch (Exception e) {
      e = (Exception) HLogMgr.hAddMessage(e, "Echec à la sérialisation de l'objet [" + pData + "] à l'Url : " + getAbsolutePath());
      throw e;
    } finally {
      if (lOut != null) {
        lOut.close();
      }
    }
    // Reached only when writing succeeded, since failures are rethrown above.
    fLastScan =-1;
  }

  public static final IHStream wTransform(File pElem, HTransformParams pParams) throws Exception {
    HBufferStream lReturn = null;
    // Returns null when no transform manager or matching transformer exists; otherwise the
    // transformer writes its output for the file into a new HBufferStream.
    IHTransformMgr lTransformerManager = HTransformerMgr.hGetTransformerMgr(null);
    if (lTransformerManager != null) {
      IHTransformer lTransformer = lTransformerManager.hGetTransformer(pParams);
      if (lTransformer != null) {
        lReturn = new HBufferStream();
        lTransformer.hTransform(pElem, lReturn, pParams);
      } else {
        lTransformer = lTransformerManager.hGetTransformer(pParams);
        if (lTransformer != null) {
          lReturn = new HBufferStream();
          lTransformer.hTransform(new BufferedInputStream(new FileInputStream(pElem)), lReturn, pParams);
        }
      }
    }
    return lReturn;
  }

  protected final long xGetLastModifWithChilds(File pElem, long pUpdt) {
    // Returns the greatest modification time found, recursing into subfolders and skipping any
    // folder named .svn along with its contents.
    if (pElem.isDirectory()) {
      // Les répertoires SVN ne sont pas pris en compte dans les updts
      if (!pElem.getName().equals(".svn")) {
        pUpdt = Math.max(pUpdt, this.lastModified());
        File[] lFiles = pElem.listFiles();
        for (int i = 0; i < lFiles.length; i++) {
          long lUpdt = Math.max(pUpdt, lFiles[i].lastModified());
          pUpdt = xGetLastModifWithChilds(lFiles[i], lUpdt);
        }
      }
      return pUpdt;
    } else {
      return Math.max(pUpdt, pElem.lastModified());
    }
  }

  protected final boolean xDelete(File pElem) throws Exception {
    // Children are removed depth first because File.delete fails on a non-empty folder; only the
    // result for pElem itself is returned.
    if (pElem.isDirectory()) {
      File[] lFiles = pElem.listFiles();
      for (int i = 0; i < lFiles.length; i++) {
        xDelete(lFiles[i]);
      }
      return pElem.delete();
    } else {
      return pElem.delete();
    }
  }

  @Override
  public String hGetContentType() throws Exception {
    return null;
  }


}
