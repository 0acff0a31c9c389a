/*
 * Downloads a resource from its VersionDef URL into a temporary file, then either extracts it as a
 * zip or renames the file into the version folder. run moves fPhase from 1 (download) to 2
 * (install) to 3 (done), or to 4 on any exception after removing partial output. Volatile counters
 * let other threads read progress through evalRealeasedPhase and evalRealeased while run works.
 * fReplace has to be set before run starts, as UpdtRes.install does; it makes run delete the
 * existing install first. Archive entry paths are checked with resolveEntryFile before anything is
 * written.
 */
package com.velvevo.s.updt.impl;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.s.fw.utils.stream.HStream;
import com.velvevo.s.updt.IUpdtRes;
import com.velvevo.s.updt.IUpdtResInstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UpdtResInstaller implements Runnable, IUpdtResInstaller {
  /**
   * Volatile because UpdtRes.install polls it from other threads while run updates it.
   */
  protected volatile short fPhase = 1;
  protected UpdtRes fRes = null;
  protected boolean fReplace = false;

  /**
   * Stays -1 until the connection reports a length, and stays negative when none is given; the
   * progress methods then return -1.
   */
  protected int fSizeDownload = -1;
  protected volatile int fAlreadyDownloaded = 0;
  protected volatile int fAlreadyInstalled = 0;
  /**
   * Measured from construction, so the download estimate includes any time before run starts.
   */
  protected volatile long fStartDownload = System.currentTimeMillis();
  protected volatile long fStartInstall = -1;

  public UpdtResInstaller(UpdtRes iRes) {
    fRes = iRes;
  }

  public IUpdtRes getRes() {
    return fRes;
  }
  public short getCurrentPhase() {
    return fPhase;
  }
  /**
   * Fraction done within the current phase, capped at 1; for example 2048 of 4096 bytes gives 0.5.
   * In phase 2 the installed count is compared with the download size.
   */
  public float evalRealeasedPhase() {
    if (fPhase == 1) {
      if (fSizeDownload > 0) return Math.min(((float) fAlreadyDownloaded) / fSizeDownload, 1);
      else return -1;
    } else if (fPhase == 2) {
      if (fSizeDownload > 0) return Math.min(((float) fAlreadyInstalled) / fSizeDownload, 1);
      else return -1;
    } else if (fPhase == 3) return 1;
    return -1;
  }
  /**
   * Weights the phase fraction by the estimated durations: with download 30000 ms and install
   * 10000 ms, half of phase 1 gives 0.5*30000/40000 = 0.375 and half of phase 2 gives
   * (5000+30000)/40000 = 0.875.
   */
  public float evalRealeased() {
    if (fPhase == 1) {
      float rPhase = evalRealeasedPhase();
      if(rPhase < 0) return -1 ;
      long download = evalTimeDownload() ;
      long install = evalTimeInstall() ;
      return (rPhase * download ) / (download + install) ;
    } else if (fPhase == 2) {
      float rPhase = evalRealeasedPhase();
      if(rPhase < 0) return -1 ;
      long download = evalTimeDownload() ;
      long install = evalTimeInstall() ;
      return ((rPhase * install ) + download) / (download + install) ;
    } else if (fPhase == 3) return 1;
    return -1;
  }

  protected long evalTimeDownload() {
    // Unknown size gives a fixed 60000 ms. Once more than a twentieth is read, elapsed time per
    // byte is extrapolated: 1000 ms for 100000 of 1000000 bytes gives 10000 ms. Before that,
    // remaining bytes divided by 10.
    if (fSizeDownload < 0) return 60000;
    else if (fAlreadyDownloaded > fSizeDownload / 20) return Math.round(((double) (System.currentTimeMillis() - fStartDownload) / fAlreadyDownloaded) * fSizeDownload);
    else return (fSizeDownload - fAlreadyDownloaded) / 10;
  }

  protected long evalTimeInstall() {
    // Same scheme as the download estimate with a 10000 ms default and remaining bytes divided by
    // 100; a plain rename without extraction is counted as 100 ms.
    if (fSizeDownload < 0) return 10000;
    else if (fRes.getVersionDef().fUncompress) {
      if (fAlreadyInstalled > fSizeDownload / 20) return Math.round(((double) (System.currentTimeMillis() - fStartInstall) / fAlreadyInstalled) * fSizeDownload);
      else return (fSizeDownload - fAlreadyInstalled) / 100;
    } else return 100;
  }

  public void run() {
    UpdtMgr updtMgr = fRes.getVersionDef().getUpdtMgr();
    File downloadFile = null;
    // Computed before the try so the failure handler can remove its parent folder.
    File installFile = updtMgr.xGetFolderContentVersion(fRes.fKey, fRes.fVersion);
    try {
      URL urlDownload = fRes.getVersionDef().getUrlDownload();
      downloadFile = File.createTempFile(fRes.fKey,".tmp", updtMgr.fRootUpdatesTemp);
      // Download
      // Le proxy n'est pas géré : il est seulement signalé.
      if (updtMgr.fProxy != null) {
        HLogMgr.hPublishException("Proxy pour jdk 1.5 non codé...");
      }
      URLConnection connection = urlDownload.openConnection();
      fAlreadyDownloaded = 0;
      // -1 when the server gives no length, which selects the unbounded read below.
      fSizeDownload = connection.getContentLength();
      InputStream is = connection.getInputStream();
      OutputStream os = new FileOutputStream(downloadFile);
      byte[] buffer = HPoolBuffer.get().hGetBytes4096();
      try {
        int lenRead = 0;
        while (lenRead >= 0) {
          // Taille inconnue : lecture jusqu'à la fin du flux.
          int len = fSizeDownload < 0 ? buffer.length : Math.min(buffer.length, fSizeDownload - fAlreadyDownloaded);
          if (len <= 0) break; // Eviter un blockage dans le read de la dernière demande.
          lenRead = is.read(buffer, 0, len);
          if (lenRead > 0) {
            os.write(buffer, 0, lenRead);
            fAlreadyDownloaded += lenRead;
          }
        }
        // A stream that ends early against a known length fails the install rather than leaving a
        // truncated file.
        if (fSizeDownload >= 0 && fAlreadyDownloaded < fSizeDownload) {
          throw HLogMgr.hNewException("Téléchargement incomplet : " + fAlreadyDownloaded + " octets reçus sur " + fSizeDownload);
        }
      } finally {
        is.close();
        os.close();
        HPoolBuffer.get().hFreeBytes(buffer);
      }
      fAlreadyInstalled = 0;
      fStartInstall = System.currentTimeMillis();
      // Set only after the streams are closed, so evalRealeased switches to install weighting once
      // the file is complete.
      fPhase = 2;
      if (fReplace) {
        int nb = 0;
        if(installFile.exists()) {
          // Deletion is retried every 100 ms up to 50 times; it fails only if the folder still
          // exists after the last attempt.
          while (!UpdtMgr.xDeleteFile(installFile) && nb < 50) {
            nb++;
            Thread.sleep(100);
          }
          if (nb >= 50 && installFile.exists()) {
            throw new Exception("Echec à la suppresssion de la version en cours de la ressource : " + installFile);
          }
        }
      }
      // Decompresser
      if(fRes.getVersionDef().fUncompress) {
        // Extraction goes to a separate folder that is renamed at the end, so installFile appears
        // only once every entry is written.
        File tempFolder = updtMgr.xGetTempFolderForInstall(fRes.fKey, fRes.fVersion);
        if (tempFolder.exists()) {
          if (!UpdtMgr.xDeleteFile(tempFolder)) {
            throw HLogMgr.hNewException("Impossible de supprimer le dossier temporaire '" + tempFolder.toString() + "'. Une installation est peut etre en cours par un autre process.");
          }
        }
        tempFolder.mkdirs();
        ZipFile zip = null;
        try {
          zip = new ZipFile(downloadFile, ZipFile.OPEN_READ);
          for (Enumeration entries = zip.entries(); entries.hasMoreElements();) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            // Progress counts compressed entry sizes, which sum to roughly the downloaded archive
            // size.
            fAlreadyInstalled+= entry.getCompressedSize();
            if (entry.isDirectory()) {
              File directory = resolveEntryFile(tempFolder, entry.getName());
              directory.mkdir();
            } else {
              File file = resolveEntryFile(tempFolder, entry.getName());
              file.createNewFile();
              OutputStream entryStream = new FileOutputStream(file);
              InputStream zipS = zip.getInputStream(entry);
              try {
                HStream.hWrite(zipS, entryStream);
              } finally {
                entryStream.close();
              }
            }
          }
        } catch (Exception e) {
          // Removes the temporary folder's parent, then rethrows so the outer handler sets phase
          // 4.
          UpdtMgr.xDeleteFile(tempFolder.getParentFile());
          throw e;
        } finally {
          if (zip != null) {
            zip.close();
          }
          // The archive is deleted whether or not extraction succeeded.
          downloadFile.delete();
        }
        if (!tempFolder.renameTo(installFile)) {
          throw HLogMgr.hNewException("Echec au renommage de " + tempFolder + " en " + installFile);
        }
      } else {
        // A non-archive resource becomes the install file itself, so only its parent folders are
        // created.
        installFile.getParentFile().mkdirs();
        if (!downloadFile.renameTo(installFile)) {
          throw HLogMgr.hNewException("Echec au renommage de " + downloadFile + " en " + installFile);
        }
      }
      fPhase = 3;
    } catch (Exception t) {
      // Cleanup removes the version folder's parent and the temp directory (File.delete only
      // removes an empty one); phase 4 ends any polling caller and lets the installer be pruned.
      if(installFile != null) UpdtMgr.xDeleteFile(installFile.getParentFile());
      if(downloadFile != null) downloadFile.getParentFile().delete();
      fPhase = 4;
      HLogMgr.hPublishException(t, "Echec à l'installation de la ressource " + fRes.fKey);
    }
  }

  /**
   * Compares canonical paths: base /t with name ../x resolves to /x, which neither equals /t nor
   * starts with /t/, so it throws; a name resolving to base itself is accepted.
   */
  private static File resolveEntryFile(File base, String name) throws Exception {
    File target = new File(base, name);
    String basePath = base.getCanonicalPath();
    String targetPath = target.getCanonicalPath();
    if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
      throw HLogMgr.hNewException("Entrée d'archive hors du dossier d'installation : " + name);
    }
    return target;
  }

  /**
   * Adds 10 per existing file or folder plus one per 1000 bytes of file content: a folder holding
   * one 5000-byte file adds 10 + 10 + 5 = 25. A path that is neither file nor folder leaves
   * sizeSoFar unchanged.
   */
  protected int evalSizeSrc(File src, int sizeSoFar) {
    int size = sizeSoFar + 10;
    if (src.isFile()) size += src.length() / 1000;
    else if (src.isDirectory()) {
      File[] listFiles = src.listFiles();
      for (int i = 0; i < listFiles.length; i++)
        size = evalSizeSrc(listFiles[i], size);
    } else return sizeSoFar;
    return size;
  }

  /**
   * Copies recursively, taking 10 plus each file's byte length off fAlreadyDownloaded. Subfolders
   * are created before recursing into them, so dest must already exist for a top-level folder.
   */
  protected void copyFile(File src, File dest) throws Exception {
    fAlreadyDownloaded -= 10;
    if (src.isFile()) {
      FileChannel f_in = null;
      FileChannel f_out = null;
      long s;
      try {
        f_in = new FileInputStream(src).getChannel();
        s = f_in.size();
        f_out = new FileOutputStream(dest).getChannel();
        f_out.transferFrom(f_in, 0, s);
      } finally {
        if (f_in != null) f_in.close();
        if (f_out != null) f_out.close();
      }
      fAlreadyDownloaded -= s;
    } else if (src.isDirectory()) {
      File[] listFiles = src.listFiles();
      for (int i = 0; i < listFiles.length; i++) {
        File nDest = new File(dest, listFiles[i].getName());
        if (listFiles[i].isDirectory()) nDest.mkdir();
        copyFile(listFiles[i], nDest);
      }
    }
  }
}
