/*
 * Downloads one update resource from its URL and either writes it straight to its destination or,
 * when the version definition asks for uncompression, saves it to a temp file and extracts the zip
 * entries into the version folder. run drives the work and moves fPhase from 1 (download) to 2
 * (install) to 3 (done), or to 4 on any exception. Other threads read the volatile phase and byte
 * counters to report progress. evalRealeasedPhase gives progress within the current phase, and
 * evalRealeased weights it by the time estimates from evalTimeDownload and evalTimeInstall to give
 * overall progress.
 */
package com.velvevo.s.updt.impl;

import com.velvevo.s.fw.utils.stream.HStream;
import com.velvevo.s.updt.IUpdtRes;
import com.velvevo.s.updt.IUpdtResInstaller;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.pools.PoolBuffers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UpdtResInstaller implements Runnable, IUpdtResInstaller {

  // Phases : 1 download, 2 installation, 3 termine, 4 echec
  protected volatile short fPhase = 1;
  /**
   * Supplies the key, version and version definition (URL, uncompress flag, manager) used by run.
   */
  protected UpdtRes fRes = null;
  /**
   * Set by the caller before run; when true an existing destination is deleted before writing.
   */
  protected boolean fReplace = false;

  // Utilises par run
  protected int fSizeDownload = -1;
  /**
   * Both counters are in bytes; fAlreadyInstalled sums the compressed sizes of processed entries,
   * so it is measured against the same fSizeDownload.
   */
  protected volatile int fAlreadyDownloaded = 0, fAlreadyInstalled = 0;
  /**
   * fStartDownload is set at construction, so the download estimate also counts the time before
   * run starts; fStartInstall stays -1 until phase 2.
   */
  protected volatile long fStartDownload = System.currentTimeMillis(), fStartInstall = -1;


  public UpdtResInstaller(UpdtRes pRes) {
    super();
    fRes = pRes;
  }

  /* (non-Javadoc)
   * @see com.velvevo.s.updt.IUpdtResInstaller#getRes()
   */
  @Override
  public IUpdtRes getRes() {
    return fRes;
  }

  /* (non-Javadoc)
   * @see com.velvevo.s.updt.IUpdtResInstaller#getCurrentPhase()
   */
  @Override
  public short getCurrentPhase() {
    return fPhase;
  }

  /* (non-Javadoc)
   * @see com.velvevo.s.updt.IUpdtResInstaller#evalRealeasedPhase()
   */
  @Override
  public float evalRealeasedPhase() {
    if (fPhase == 1) {
      if (fSizeDownload > 0) {
        // Example: 2048 of 4096 bytes gives 0.5; the min caps the value at 1, and -1 means the
        // size is unknown.
        return Math.min((float)fAlreadyDownloaded / (float)fSizeDownload, 1f);
      }
      else {
        return -1f;
      }
    }
    else if (fPhase == 2) {
      if (fSizeDownload > 0) {
        return Math.min((float)fAlreadyInstalled / (float)fSizeDownload, 1f);
      }
      else {
        return -1f;
      }
    }
    else if (fPhase == 3) {
      return 1f;
    }
    else {
      return -1f;
    }
  }

  /* (non-Javadoc)
   * @see com.velvevo.s.updt.IUpdtResInstaller#evalRealeased()
   */
  @Override
  public float evalRealeased() {
    if (fPhase == 1) {
      float vRealeasedPhase = evalRealeasedPhase();
      if (vRealeasedPhase < 0) {
        return -1f;
      }
      else {
        long vTimeDownload = evalTimeDownload();
        long vTimeInstall = evalTimeInstall();
        // Example: half downloaded, 60000 ms estimated for download and 10000 ms for install gives
        // 0.5*60000/70000, about 0.43.
        return vRealeasedPhase * vTimeDownload / (vTimeDownload + vTimeInstall);
      }
    }
    else if (fPhase == 2) {
      float vRealeasedPhase = evalRealeasedPhase();
      if (vRealeasedPhase < 0) {
        return -1f;
      }
      else {
        long vTimeDownload = evalTimeDownload();
        long vTimeInstall = evalTimeInstall();
        // The whole download counts as done here: 0.5 of a 10000 ms install plus 60000 over 70000
        // gives about 0.93.
        return (vRealeasedPhase * vTimeInstall + vTimeDownload) / (vTimeDownload + vTimeInstall);
      }
    }
    else if (fPhase == 3) {
      return 1f;
    }
    else {
      return -1f;
    }
  }

  /*
   * Evalue a partir du temps ecoule le temps necessaire au download de l'archive.
   */
  protected long evalTimeDownload() {
    // fSizeDownload is -1 before the connection answers or when the server gives no length.
    if (fSizeDownload < 0) {
      // estime un temps minimum de 1 minute pour le download
      return 60000L;
    }
    else {
      int vAlreadeDownloaded = fAlreadyDownloaded;
      // Example: size 100000 gives a threshold of 5000 bytes; 10000 bytes in 2000 ms estimate
      // 2000/10000*100000 = 20000 ms in total.
      if (vAlreadeDownloaded > fSizeDownload / 20) {
        // apres avoir atteint 5% recalcule le temps avec le temps ecoule
        return Math.round(((double)(System.currentTimeMillis() - fStartDownload) / (double)vAlreadeDownloaded) * (double)fSizeDownload);
      }
      else {
        // estime une vitesse de download de 10Ko/s
        return (fSizeDownload - vAlreadeDownloaded) / 10;
      }
    }
  }

  /*
   * Evalue a partir du temps ecoule le temps necessaire a l'installation/desarchivage.
   */
  protected long evalTimeInstall() {
    if (fSizeDownload < 0) {
      // estime a 10s le temps de copie.
      return 10000L;
    }
    else {
      // A resource that is not uncompressed was already written in place during download, so its
      // install time is a fixed 100 ms.
      if (fRes.getVersionDef().fUncompress) {
        // La ressource est decompressee
        int vAlreadyInstalled = fAlreadyInstalled;
        if (vAlreadyInstalled > fSizeDownload / 20) {
          return Math.round(((double)(System.currentTimeMillis() - fStartInstall) / (double)vAlreadyInstalled) * (double)fSizeDownload);
        }
        else {
          // estime une vitesse de decompress+copie de 100Ko/s
          return (fSizeDownload - vAlreadyInstalled) / 100;
        }
      }
      else {
        // fichier exe ou jar recopie
        return 100L;
      }
    }
  }



  /* (non-Javadoc)
   * @see java.lang.Runnable#run()
   */
  @Override
  public void run() {
    UpdtMgr vUpdtMgr = fRes.getVersionDef().getUpdtMgr();
    File vTmpFile = null;

    // For an uncompressed resource this is the folder the entries go into; otherwise it is the
    // downloaded file itself.
    File vDest = vUpdtMgr.xGetFolderContentVersion(fRes.fKey, fRes.fVersion);
    boolean vUncompress = fRes.getVersionDef().fUncompress;


    try {
      URL vUrl = fRes.getVersionDef().getUrlDownload();
      if (vUncompress) {
        // Named from the key in the manager's temp root; deleted after extraction or on failure.
        vTmpFile = File.createTempFile(fRes.fKey, ".tmp", vUpdtMgr.fRootUpdatesTemp);
      }
      else {
        if (fReplace && vDest.exists())
          UpdtMgr.tryDeleteFiles(vDest, 50);
        else
          vDest.getParentFile().mkdirs();
        // Without uncompression the bytes are downloaded directly into the destination.
        vTmpFile = vDest;
      }
      URLConnection vCon;
      if (vUpdtMgr.fProxy != null) {
        LogMgr.publishException("Proxy pour jdk 1.5 non codé...");
        vCon = vUrl.openConnection();
      }
      else
        vCon = vUrl.openConnection();
      // Reset before the new length is read, so progress readers see 0 of the new size;
      // getContentLength returns -1 when unknown.
      fAlreadyDownloaded = 0;
      fSizeDownload = vCon.getContentLength();
      // Download le fichier
      InputStream vIn = vCon.getInputStream();
      FileOutputStream vOut = new FileOutputStream(vTmpFile);
      byte vBuf[] = PoolBuffers.popBytes4096();
      try {
        int vOffset = 0;
        int vLen;
        while (vOffset >= 0) {
          // taille inconnue : lit jusqu'a la fin du flux
          vLen = fSizeDownload < 0 ? vBuf.length : Math.min(vBuf.length, fSizeDownload - fAlreadyDownloaded);
          if (vLen <= 0)
            break;
          vOffset = vIn.read(vBuf, 0, vLen);
          if (vOffset > 0) {
            vOut.write(vBuf, 0, vOffset);
            fAlreadyDownloaded += vOffset;
          }
        }
        // A stream shorter than its announced length fails the install, so the phase becomes 4 and
        // the partial file is deleted.
        if (fSizeDownload >= 0 && fAlreadyDownloaded < fSizeDownload)
          throw new IOException("Incomplete download: " + fAlreadyDownloaded + " of " + fSizeDownload + " bytes");
      }
      finally {
        // Streams are closed and the pooled buffer returned even when reading throws.
        vIn.close();
        vOut.close();
        PoolBuffers.freeBytes(vBuf);
      }

      // The install counters are reset before the phase changes to 2, so a reader of phase 2 never
      // sees values from earlier.
      fAlreadyInstalled = 0;
      fStartInstall = System.currentTimeMillis();
      fPhase = 2;

      if (vUncompress) {
        // Decompresse et place les fichiers temporaires chez les definitifs
        if (fReplace && vDest.exists())
          UpdtMgr.tryDeleteFiles(vDest, 50);
        vDest.mkdirs();
        ZipFile vZipFile = null;
        try {
          vZipFile = new ZipFile(vTmpFile, ZipFile.OPEN_READ);
          Enumeration vEnum = vZipFile.entries();
          while (vEnum.hasMoreElements()) {
            ZipEntry vEntry = (ZipEntry) vEnum.nextElement();
            fAlreadyInstalled += vEntry.getCompressedSize();
            // Each entry name goes through resolveEntry, which throws if the name resolves outside
            // vDest and so aborts the whole extraction.
            if (vEntry.isDirectory()) {
              // Creation d'un repertoire
              File vFolder = resolveEntry(vDest, vEntry.getName());
              vFolder.mkdirs();
            }
            else {
              // Extraction d'un fichier
              final File vFile = resolveEntry(vDest, vEntry.getName());
              vFile.getParentFile().mkdirs();
              vFile.createNewFile();
              final OutputStream vOutput = new FileOutputStream(vFile);
              final InputStream vInput = vZipFile.getInputStream(vEntry);
              try {
                HStream.hWrite(vInput, vOutput);
              }
              finally {
                vOutput.close();
              }
            }

          }
        }
        catch (Exception e) {
          // A failure while extracting removes the partly filled destination, then rethrows so the
          // outer catch sets phase 4.
          UpdtMgr.xDeleteFile(vDest);
          throw e;
        }
        finally {
          if (vZipFile != null)
            try {
              vZipFile.close();
            }
            catch (Exception e) {}

          // The temp archive is deleted whether extraction succeeded or not.
          vTmpFile.delete();
        }
      }
      fPhase = 3;
    }
    catch (Exception e) {
      // Set first so that UpdtRes.install, polling until the phase is at least 3, stops waiting.
      fPhase = 4;
      LogMgr.addMessage(e, "Echec à l'installation de la ressource " + fRes.fKey);
      ILogMsg vMess = LogMgr.getMessage(e);
      try {
        // Writes the message text to an installFailed log in the updates root; errors while
        // writing it are ignored so they cannot replace the original failure.
        File vLog = File.createTempFile("installFailed", ".log", vUpdtMgr.fRootUpdates);
        FileWriter vW = new FileWriter(vLog);
        vW.write(vMess.readAsTextFormat(true));
        vW.close();
      }
      catch (Exception ee) {}
      LogMgr.publishMessage(vMess);
      // Without uncompression vTmpFile is the destination, so the partial destination file is
      // removed too.
      if (vTmpFile != null)
        vTmpFile.delete();
    }


  }

  /**
   * Resout le chemin d'une entree d'archive sous pBase.
   */
  private static File resolveEntry(File pBase, String pName) throws IOException {
    File vFile = new File(pBase, pName);
    String vBase = pBase.getCanonicalPath();
    String vPath = vFile.getCanonicalPath();
    // Canonical paths resolve ".." segments; adding the separator keeps a base such as /a/b from
    // accepting /a/bc, while a path equal to the base is allowed.
    String vPrefix = vBase.endsWith(File.separator) ? vBase : vBase + File.separator;
    if (!vPath.equals(vBase) && !vPath.startsWith(vPrefix))
      throw new IOException("Entry outside of destination folder: " + pName);
    return vFile;
  }

  /**
   * Evalue la taille des fichiers sous pFile, ajoutee a pSize.
   */
  protected int evalSizeSrc(File pFile, int pSize) {
    // Each existing file or folder adds 10 plus its length in thousands of bytes. Example: a
    // folder holding one 5000-byte file, starting from 0, gives 10, then 20, then 25. A path that
    // is neither a file nor a folder returns pSize without the 10.
    int vSize = pSize + 10;
    if (pFile.isFile()) {
      return vSize + (int) (pFile.length() / 1000L);
    }
    else if (pFile.isDirectory()) {
      File[] vList = pFile.listFiles();
      for (int i = 0; i < vList.length; i++) {
        vSize = evalSizeSrc(vList[i], vSize);
      }
      return vSize;
    }
    else {
      return pSize;
    }
  }

  @SuppressWarnings("resource")
  protected void copyFile(File pSrc, File pDst) throws Exception {
    // The counter drops by 10 for each item and, for a file, also by its byte count.
    fAlreadyDownloaded -= 10;
    if (pSrc.isFile()) {
      FileChannel vSrcChannel = null, vDstChannel = null;
      long vSize = 0L;
      try {
        // Create channel on the source
        vSrcChannel = new FileInputStream(pSrc).getChannel();

        // Create channel on the destination
        vDstChannel = new FileOutputStream(pDst).getChannel();

        // Copy file contents from source to destination
        vSize = vSrcChannel.size();
        // Copies the whole source, measured by its channel size, starting at position 0 of the
        // destination.
        vDstChannel.transferFrom(vSrcChannel, 0, vSize);
      }
      finally {
        if (vSrcChannel != null) {
          vSrcChannel.close();
        }
        if (vDstChannel != null) {
          vDstChannel.close();
        }
      }
      fAlreadyDownloaded -= vSize;
    }
    else if (pSrc.isDirectory()) {
      File[] vList = pSrc.listFiles();
      for (int i = 0; i < vList.length; i++) {
        File vDst = new File(pDst, vList[i].getName());
        // Subfolders are created before recursing into them; files are created when their output
        // stream is opened.
        if (vList[i].isDirectory()) vDst.mkdir();
        copyFile(vList[i], vDst);
      }
    }
  }

}
