/*
 * Downloads one resource version into a temp file. It then either unzips the file into a temp
 * folder and renames that folder to the version's content folder, or moves the file there
 * directly. Progress is published through the volatile phase and byte counters, which other
 * threads read through evalRealeased while run executes. fReplace must be set before run is
 * called, directly or on a thread. Failures never escape run: it cleans up, sets phase 4 and logs
 * the error.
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

public class UpdtResInstaller implements Runnable, IUpdtResInstaller{
  
  // Phases : 1 = telechargement, 2 = installation, 3 = termine, 4 = echec
  protected volatile short fPhase = 1;
  protected UpdtRes fRes = null;
  protected boolean fReplace = false;

  /**
   * Stays -1 until run reads the content length, and remains negative when the server sends none,
   * which makes the estimates fall back to fixed defaults.
   */
  protected int fSizeDownload = -1;
  protected volatile int fAlreadyDownloaded = 0;
  protected volatile int fAlreadyInstalled = 0;
  protected volatile long fStartDownload = System.currentTimeMillis();
  protected volatile long fStartInstall = -1;
  
  public UpdtResInstaller(UpdtRes pRes) {
    fRes = pRes;
  }
  public IUpdtRes getRes(){
    return fRes;
  }
  
  public short getCurrentPhase(){
    return fPhase;
  }
  
  /**
   * Fraction of bytes done in the current phase, clamped to 1, where -1 means unknown. Install
   * progress is counted in compressed bytes, so it shares the download size as its base. Example:
   * a size of 1000 with 250 bytes downloaded gives 0.25.
   */
  public float evalRealeasedPhase(){
    if(fPhase==1){
      if(fSizeDownload>0){
        return (Math.min((float)fAlreadyDownloaded / fSizeDownload, 1));
      }
      return -1;
    } else if(fPhase==2){
      if(fSizeDownload>0){
        return (Math.min((float)fAlreadyInstalled / fSizeDownload, 1));
      }
      return -1;
    } else if(fPhase==3){
      return 1;
    }
    return -1;
  }
  
  /**
   * Weights the phase progress by the estimated durations. Example: with a download estimate of
   * 6000 ms, an install estimate of 2000 ms and phase progress of 0.5, phase 1 gives 0.5*6000/8000
   * = 0.375. Phase 2 gives (6000+0.5*2000)/8000 = 0.875.
   */
  public float evalRealeased(){
    if(fPhase==1){
      float vRealeasedPhase = evalRealeasedPhase();
      if(vRealeasedPhase<0) return -1;
      long vTimeDownload = evalTimeDownload();
      long vTimeInstall = evalTimeInstall();
      return (vRealeasedPhase*vTimeDownload) / (vTimeDownload+vTimeInstall);
    } else if(fPhase==2){
      float vRealeasedPhase = evalRealeasedPhase();
      if(vRealeasedPhase<0) return -1;
      long vTimeDownload = evalTimeDownload();
      long vTimeInstall = evalTimeInstall();
      return (vTimeDownload + (vRealeasedPhase*vTimeInstall)) / (vTimeDownload+vTimeInstall);
    } else if(fPhase==3){
      return 1;
    }
    return -1;
  }
  
  protected long evalTimeDownload(){
    // An unknown size falls back to 60 s.
    if(fSizeDownload<0) return 60000;
    int vAlreadeDownloaded = fAlreadyDownloaded;
    // Once more than 5% has arrived, the elapsed time is scaled up to the whole size: 200 of 2000
    // bytes in 1000 ms gives 10000 ms. Before that, the guess is one ms per ten remaining bytes.
    if(vAlreadeDownloaded>fSizeDownload/20){  
      return Math.round( ( System.currentTimeMillis() - fStartDownload) / (double)(vAlreadeDownloaded) * fSizeDownload);
    }
    return (fSizeDownload-vAlreadeDownloaded)/10;
  }
  
  protected long evalTimeInstall(){
    if(fSizeDownload<0) return 10000;
    // Only unzipping has measurable progress; a plain move is estimated at 100 ms. The early guess
    // is one ms per hundred remaining bytes.
    if(((UpdtProvider.ResDef.VersionDef)fRes.fVersion).fUncompress){
      int vAlreadyInstalled= fAlreadyInstalled;
      if(vAlreadyInstalled>fSizeDownload/20){  
        return Math.round( (System.currentTimeMillis() - fStartInstall) / (double)(vAlreadyInstalled) * fSizeDownload);
      }
      return (fSizeDownload-vAlreadyInstalled)/100;
    }
    return 100;
  }
  
  public void run() {
    UpdtMgr vUpdtMgr = fRes.getVersionDef().getUpdtMgr();
    File vTmpFile = null;
    // The destination is computed before the try so that the failure handler can remove its parent
    // folder.
    File vDest = vUpdtMgr.xGetFolderContentVersion(fRes.fKey, fRes.fVersion);
    try{
      //Download
      URL vUrl = fRes.getVersionDef().getUrlDownload();
      vTmpFile = File.createTempFile(fRes.fKey, ".tmp", vUpdtMgr.fRootUpdatesTemp);
      URLConnection vCon;
      if(vUpdtMgr.fProxy!=null){
        HLogMgr.hPublishException("Proxy pour jdk 1.5 non cod\u00e9...");
        vCon = vUrl.openConnection();
      } else {
        vCon = vUrl.openConnection();
      }
      fAlreadyDownloaded = 0;
      // The content length is -1 when the server does not give one.
      fSizeDownload = vCon.getContentLength();
      InputStream vIn = vCon.getInputStream();
      FileOutputStream vOut = new FileOutputStream(vTmpFile);
      byte[] vBuf = HPoolBuffer.get().hGetBytes4096();
      try{
        int vOffset = 0;//TODO Surveiller la vitesse de chargement et ralentir le dl...
        int vLen;
        // Taille inconnue : lecture jusqu'a la fin du flux
        while((vOffset >= 0)&&((vLen=(fSizeDownload<0 ? vBuf.length : Math.min(vBuf.length, fSizeDownload-fAlreadyDownloaded)))>0)){
          vOffset = vIn.read(vBuf, 0, vLen);
          if(vOffset>0){
            vOut.write(vBuf, 0, vOffset);
            fAlreadyDownloaded+=vOffset;
          }
        }
        // A stream that ended early while the size was known is treated as an error rather than
        // installed truncated.
        if(fSizeDownload>=0 && fAlreadyDownloaded<fSizeDownload) throw HLogMgr.hNewException("Telechargement incomplet : "+fAlreadyDownloaded+" / "+fSizeDownload+" octets recus");
      } finally {
        vIn.close();
        vOut.close();
        // The buffer goes back to the pool even when reading fails.
        HPoolBuffer.get().hFreeBytes(vBuf);
      }
      //Decompression
      fAlreadyInstalled = 0;
      fStartInstall = System.currentTimeMillis();
      fPhase = 2;
      if(fReplace){
        if(vDest.exists()){
          int vCount = 0;
          while(UpdtMgr.xDeleteFile(vDest)==false&&vCount<50){ Thread.sleep(100); vCount++;};
          if(vCount>=50) throw new Exception("Echec \u00e0 la suppresssion de la version en cours de la ressource : "+vDest);
        }
      }
      if(((UpdtProvider.ResDef.VersionDef)fRes.fVersion).fUncompress){
        File vTmpFolder = vUpdtMgr.xGetTempFolderForInstall(fRes.fKey, fRes.fVersion);
        // Nettoyage du dossier temporaire pour l'installation
        // (peut avoir ete cree pour une installation qui a echoue)
        if(vTmpFolder.exists()){
          // A leftover temp folder must be removed first, or its stale files would be renamed into
          // the version.
          if(!UpdtMgr.xDeleteFile(vTmpFolder)) throw HLogMgr.hNewException("Impossible de supprimer le dossier temporaire '"+vTmpFolder.toString()+"'. Une installation est peut etre en cours par un autre process."); 
        }
        vTmpFolder.mkdirs();
        ZipFile vZipFile = null;
        try{
          vZipFile = new ZipFile(vTmpFile, ZipFile.OPEN_READ);
          String vTmpFolderPath = vTmpFolder.getCanonicalPath()+File.separator;
          for(Enumeration<? extends ZipEntry> vEnum = vZipFile.entries(); vEnum.hasMoreElements();){
            ZipEntry vEntry = vEnum.nextElement();
            // Progress is counted in compressed size before each entry is written, so it stays
            // comparable with fSizeDownload.
            fAlreadyInstalled+=vEntry.getCompressedSize();
            // Refus des entrees sortant du dossier d'installation
            if(!new File(vTmpFolder, vEntry.getName()).getCanonicalPath().startsWith(vTmpFolderPath)) throw HLogMgr.hNewException("Entree hors du dossier d'installation : "+vEntry.getName());
            if(vEntry.isDirectory()){
              File vFolder = new File(vTmpFolder, vEntry.getName());
              vFolder.mkdirs();
            } else {
              File vFile = new File(vTmpFolder, vEntry.getName());
              // Parent folders are created here because a file entry may come without its
              // directory entries.
              vFile.getParentFile().mkdirs();
              vFile.createNewFile();
              OutputStream vOutput = new FileOutputStream(vFile);
              InputStream vInput = vZipFile.getInputStream(vEntry);
              try{
                HStream.hWrite(vInput, vOutput);
              } finally {
                vOutput.close();
              }
            }
          }
        } catch(Exception ex){
          // Also removes the temp folder's parent, then rethrows so that the outer handler records
          // the failure.
          UpdtMgr.xDeleteFile(vTmpFolder.getParentFile());
          throw ex;
        } finally{
          if(vZipFile!=null) vZipFile.close();
          // The downloaded archive is deleted on success and on failure alike; only the extracted
          // folder is kept.
          vTmpFile.delete();
        }
        //TODO on devrait peut etre testé le mec car si le fichier est utilisé, il ne se supprimera pas!!
        if(!vTmpFolder.renameTo(vDest)) throw HLogMgr.hNewException("Echec au renommage de "+vTmpFolder+" en "+vDest);
      } else {
        vDest.getParentFile().mkdirs();
        if(!vTmpFile.renameTo(vDest)) throw HLogMgr.hNewException("Echec au renommage de "+vTmpFile+" en "+vDest);
      }
      fPhase = 3;
    } catch(Exception ex){
      // Removing the destination's parent clears a partial version. File.delete removes the temp
      // file's parent only if that folder is empty.
      if(vDest!=null) UpdtMgr.xDeleteFile(vDest.getParentFile());
      if(vTmpFile!=null) vTmpFile.getParentFile().delete();
      fPhase = 4;
      // Errors are logged, not thrown, so callers learn of a failure only through phase 4.
      HLogMgr.hPublishException(ex, "Echec \u00e0 l'installation de la ressource "+fRes.fKey);
    }
  }
  
  /**
   * Calcul la taille des fichiers, de maniere a evaluer le temps de la copie
   */
  protected int evalSizeSrc(File pFile, int pSize){
    // Each visited file or folder adds 10 units, plus the file length in thousands of bytes.
    // Example: a folder holding one 5000-byte file gives 10+10+5 = 25.
    pSize += 10; //Car il y a d'autres etapes que la copie
    if(pFile.isFile()) return pSize+= (int) (pFile.length()/1000);
    else if(pFile.isDirectory()){
      File[] vList = pFile.listFiles();
      for(int i = 0; i < vList.length; i++){
        pSize = evalSizeSrc(vList[i], pSize);
      }
      return pSize;
    } else return pSize;
  }
  
  protected void copyFile(File pSrc, File pDst) throws Exception {
    // Each visited node lowers the counter by 10, matching the 10 per node that evalSizeSrc adds.
    // Each file also lowers it by its byte length.
    fAlreadyDownloaded -= 10; //Il y a d'autres etapes que la copie
    if (pSrc.isFile()) {
      FileChannel vSrcChannel = null, vDstChannel = null;
      long vSize;
      try {
        vSrcChannel = new FileInputStream(pSrc).getChannel();
        vSize = vSrcChannel.size();
        vDstChannel = new FileOutputStream(pDst).getChannel();
        //TODO Surveiller la vitesse de chargement et ralentir le dl...
        vDstChannel.transferFrom(vSrcChannel, 0, vSize);
      } finally {
        if (vSrcChannel != null) vSrcChannel.close();
        if (vDstChannel != null) vDstChannel.close();
      }
      fAlreadyDownloaded -= vSize;  //On enleve la taille cherger
    } else {
      if (pSrc.isDirectory()){
        File[] vList = pSrc.listFiles();
        File vDst;
        for(int i = 0; i < vList.length; i++){
          vDst = new File(pDst, vList[i].getName());
          // Subfolders are created before recursing, because the recursive call only writes files
          // into a path that already exists.
          if(vList[i].isDirectory()) vDst.mkdir();
          copyFile(vList[i], vDst);
        }
      }
    }
  }
}
