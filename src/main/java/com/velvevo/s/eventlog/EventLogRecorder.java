/*
 * Listens to an EventLogger and appends each event as a log XML element to a rolling file under a
 * root folder, starting a new file when an estimated size passes the threshold. setFolderRoot must
 * be called before startRecord, which opens the first file and registers the listener. stopRecord
 * and the shutdown hook close the file with its closing logs tag. Paths are built from the
 * creation timestamp, so name-sorted listings are in time order while timestamps keep 13 digits.
 * listFilesSince, deleteFilesBefore and getOlderLogTimeStamp rely on that order.
 */
package com.velvevo.s.eventlog;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Recupère les événements loggués par un EventLogger
 * Les stocke dans une arborescence découpée selon les chiffres du timestamp (ms) :
 * /(3 premiers chiffres)/(3 chiffres suivants)/(chiffres restants).log
 */
public class EventLogRecorder implements IEventLogListener {
  public static final String TAG_LOGS = "logs";
  public static final String TAG_LOG = "log";
  public static final String TAG_XXX_ATT_TS = "ts";
  
  /**
   * Estimated size of a fresh file's header. listFilesSince compares the current size with it to
   * tell whether the open file holds any event.
   */
  protected static int sSizeCreation=53;
  
  protected File fFolderRoot=null;
  /**
   * Rollover limit on the estimated character count of the current file.
   */
  protected int fFileThreshold=64000;
  
  protected EventLogger fLogger=null;
  protected File fCurrentFile=null;
  protected Writer fCurrentWriter=null;
  protected HXmlWriterIO fCurrentXmlWriter=null;
  protected long fCurrentWriterStart=0;
  /**
   * A running estimate, not a byte count: the header size plus per-field and per-event overheads
   * added in handleEventLog.
   */
  protected int fCurrentSize=0;
  
  public EventLogRecorder(){
    super();
    // The hook closes the current file at JVM exit so that its root element is terminated.
    Runtime.getRuntime().addShutdownHook(new Shutdown(this));
  }
  public void handleEventLog(IEventLog pLog) {
    synchronized(this){
      try {
        // Events that arrive before startRecord or after stopRecord are dropped, because no file
        // is open.
        if(fCurrentXmlWriter==null) return;
        fCurrentXmlWriter.hWriteStartTag(TAG_LOG);
        fCurrentXmlWriter.hWriteAttribut(TAG_XXX_ATT_TS, Long.toString(pLog.getTimeStamp()));
          fCurrentXmlWriter.hWriteEndOpenTag();
        String xValue;
        for(int i=0,s=pLog.countField();i<s;i++){
          IEventLog.IField xField=pLog.getField(i);
          xValue=xField.getValue().toString();
          fCurrentXmlWriter.hWriteTag(xField.getCode(), xValue);
          // The code appears in both the open and the close tag, plus the value and about 5
          // bracket characters. For example, code "user" with value "bob" adds 4*2+3+5 = 16.
          fCurrentSize+=xField.getCode().length()*2+xValue.length()+5;
        }
        fCurrentXmlWriter.hWriteCloseTag(TAG_LOG);
        fCurrentXmlWriter.hWriteText("\n");
        fCurrentWriter.flush();
        fCurrentSize+=26;
        // Rollover happens only after the event that crossed the limit, so a file can exceed the
        // threshold by one event.
        if(fCurrentSize>fFileThreshold){
          closeCurrentFile();
          createNewFile();
        }
      } catch (Exception e) {
        HLogMgr.hPublishException(e);
      }
    }
  }
  public List listFilesSince(long pTimestamp, boolean pClosecCurrent) throws Exception {
    // A zero timestamp starts from the lowest possible names, so every recorded file is listed.
    if(pTimestamp==0) return listFilesSince("000","000","0000000.log", pClosecCurrent);
    String xTimeStamp=Long.toString(pTimestamp);
    // Splits the timestamp the same way createNewFile builds paths. For example, 1234567890123
    // becomes 123, 456 and 7890123.log.
    return listFilesSince(xTimeStamp.substring(0,3),xTimeStamp.substring(3,6), xTimeStamp.substring(6).concat(".log"), pClosecCurrent);
  }
  public boolean deleteFilesBefore(long pTimestamp) throws Exception {
    try {
      String xTimeStamp=Long.toString(pTimestamp);
      String xFolderA=xTimeStamp.substring(0,3), xFolderB=null, xFileC=null;
      String[] xRootList=fFolderRoot.list();
      if(xRootList.length==0) return false;
      Arrays.sort(xRootList);
      int xFirstRootDeleteIndex=0, xLastRootDeleteIndex=xRootList.length, xFirstAVDeleteIndex=0, xFirstABDeleteIndex=0;
      while(xLastRootDeleteIndex>xFirstRootDeleteIndex && xRootList[xFirstRootDeleteIndex].compareTo(xFolderA)<=0) xFirstRootDeleteIndex++;
      // The scan stops just past the last root folder not greater than the timestamp prefix. If no
      // such folder exists, nothing is old enough to delete; otherwise the index steps back to
      // that folder.
      if(xFirstRootDeleteIndex<=0) return false;
      xFirstRootDeleteIndex--;
      File xFolderAFile=new File(fFolderRoot, xRootList[xFirstRootDeleteIndex]);
      String[] xFolderAList=xFolderAFile.list();
      Arrays.sort(xFolderAList);
      // If the folder is the timestamp's own prefix, the middle digits are searched at the second
      // level. A strictly older folder lies wholly before the timestamp, so its last subfolder is
      // taken.
      if(xRootList[xFirstRootDeleteIndex].compareTo(xFolderA)==0){
        xFolderB=xTimeStamp.substring(3,6);
        while(xFirstAVDeleteIndex<xFolderAList.length && xFolderAList[xFirstAVDeleteIndex].compareTo(xFolderB)<=0) xFirstAVDeleteIndex++;
      } else {xFolderB="ZZZ"; xFirstAVDeleteIndex=xFolderAList.length;}
      if(xFirstAVDeleteIndex<=0) return false;
      xFirstAVDeleteIndex--;
      File xFolderBFile=new File(xFolderAFile, xFolderAList[xFirstAVDeleteIndex]);
      String[] xFolderBList=xFolderBFile.list(); Arrays.sort(xFolderBList);
      if(xFolderAList[xFirstAVDeleteIndex].compareTo(xFolderB)==0){
        xFileC=xTimeStamp.substring(6).concat(".log");
        while(xFirstABDeleteIndex<xFolderBList.length && xFolderBList[xFirstABDeleteIndex].compareTo(xFileC)<=0) xFirstABDeleteIndex++;
      } else { xFileC="ZZZ"; xFirstABDeleteIndex=xFolderBList.length;}
      // At each level, the entry found is the one that can hold the boundary, and only entries
      // sorted before it are deleted. For example, with 1000000.log, 5000000.log and 9000000.log
      // and target 6000000, only 1000000.log goes.
      if(xFirstABDeleteIndex<=0) return false; 
      xFirstABDeleteIndex--;

      for(int i=xFirstABDeleteIndex-1; i>=0; i--){
        File xToDelete=new File(xFolderBFile, xFolderBList[i]);
        if(!xToDelete.equals(fCurrentFile)) xToDelete.delete();
      }
      // Earlier second-level and root folders are removed whole through xDeleteFile.
      for(int j=xFirstAVDeleteIndex-1; j>=0; j--){
        xDeleteFile(new File(xFolderAFile, xFolderAList[j]));
      }
      for(int j=xFirstRootDeleteIndex-1; j>=0; j--){
        xDeleteFile(new File(fFolderRoot, xRootList[j]));
      }
      return true;
    } catch (Exception e) {
      HLogMgr.hPublishException(e);
    }
    return false;
  }
  
  /**
   * Deletes depth first and stops at the first failure, returning false with the remaining entries
   * left in place.
   */
  private boolean xDeleteFile(File pFile){
    if(pFile.isDirectory()){
      File[] files=pFile.listFiles();
      for(int i=0; i<files.length; i++) if(!xDeleteFile(files[i])) return false;
    }
    return pFile.delete();
  }
  
  public long getOlderLogTimeStamp(){
    try {
      String[] xRootList=fFolderRoot.list(); 
      // Any empty level, or any exception, yields 0.
      if(xRootList.length<=0) return 0;
      Arrays.sort(xRootList);
      File xFolderA= new File(fFolderRoot, xRootList[0]);
      String[] xFolderAList=xFolderA.list();
      if(xFolderAList.length<=0) return 0;
      Arrays.sort(xFolderAList);
      File xFolderB=new File(xFolderA,xFolderAList[0]);
      String[] xFolderBList=xFolderB.list();
      if(xFolderBList.length<=0) return 0;
      Arrays.sort(xFolderBList);
      // Concatenates both folder names with the file name minus its extension, so
      // 123/456/7890123.log gives 1234567890123.
      String xFileDate=new StringBuffer().append(xFolderA.getName()).append(xFolderB.getName()).append(xFolderBList[0].substring(0,xFolderBList[0].indexOf('.'))).toString();
      return Long.parseLong(xFileDate);
    } catch (Exception e) {
      HLogMgr.hPublishException(e);
    }
    return 0;
  }
  /**
   * The three path parts come from the file's two parent folders, so the given file is the
   * starting point.
   */
  public List listFilesSince(File pFile, boolean pClosecCurrent) throws Exception {
    File xFolderB=pFile.getParentFile();
    File xFolderA=xFolderB.getParentFile();
    return listFilesSince(xFolderA.getName(), xFolderB.getName(), pFile.getName(), pClosecCurrent);
  }
  protected List listFilesSince(String pFolderA, String pFolderB, String pFileC, boolean pClosecCurrent) throws Exception {
    // Rotating first closes the current file, which is excluded from results, so it becomes
    // complete and listable. The size test skips rotation when the file holds only its header.
    if(pClosecCurrent && fCurrentSize>sSizeCreation){
      synchronized(this){
        closeCurrentFile();
        createNewFile();
      }
    }
    
    List xToRet=new ArrayList();
    String[] xRootList=fFolderRoot.list();
    if(xRootList.length==0) return xToRet;
    Arrays.sort(xRootList);
    String[] xFolderAList=null, xFolderBList=null;
    int xFolderAIndex=0, xFolderBindex=0, xFileCIndex=0;
    while(xFolderAIndex<xRootList.length && xRootList[xFolderAIndex].compareTo(pFolderA)<=0) xFolderAIndex++;
    // Each level takes the last entry not greater than the target, or the first entry when all
    // entries are greater. Collection starts there and runs to the end of the tree.
    if(xFolderAIndex<=xRootList.length){
      File xFolderA= new File(fFolderRoot, xRootList[(xFolderAIndex>0 ? xFolderAIndex-1 : 0)]);
      xFolderAList=xFolderA.list();
      Arrays.sort(xFolderAList);
      if(xFolderAIndex>0){
        while(xFolderBindex<xFolderAList.length && xFolderAList[xFolderBindex].compareTo(pFolderB)<=0) xFolderBindex++;
        xFolderAIndex--;
      }
      if(xFolderBindex<=xFolderAList.length){
        File xFolderB=new File(xFolderA,xFolderAList[(xFolderBindex>0 ? xFolderBindex-1 : 0)]);
        xFolderBList=xFolderB.list();
        Arrays.sort(xFolderBList);
        if(xFolderBindex>0){
          while(xFileCIndex<xFolderBList.length && xFolderBList[xFileCIndex].compareTo(pFileC)<=0) xFileCIndex++;
          xFolderBindex--;
        }
        // Backing up one file includes the file that started just before the target, since it may
        // hold later events.
        if(xFileCIndex>0) xFileCIndex--;
        if(xFileCIndex<xFolderBList.length){
          // Walks forward through files, then later second-level folders, then later root folders,
          // and returns once the last root folder is exhausted.
          while(true){
            if(xFileCIndex<xFolderBList.length){
              File xLogFile=new File(xFolderB, xFolderBList[xFileCIndex]);
              if(!xLogFile.equals(fCurrentFile)) xToRet.add(xLogFile);
              xFileCIndex++;
            } else {
              xFileCIndex=0;
              if(++xFolderBindex<xFolderAList.length){
                xFolderB=new File(xFolderA,xFolderAList[xFolderBindex]);
                xFolderBList=xFolderB.list();Arrays.sort(xFolderBList);
              } else {
                xFolderBindex=0;
                if(++xFolderAIndex<xRootList.length){
                  xFolderA=new File(fFolderRoot,xRootList[xFolderAIndex]);
                  xFolderAList=xFolderA.list();Arrays.sort(xFolderAList);
                  if(xFolderAList.length>0){
                    xFolderB=new File(xFolderA,xFolderAList[xFolderBindex]);
                    xFolderBList=xFolderB.list(); Arrays.sort(xFolderBList);
                  } else xFolderBList=xFolderAList;
                } else {
                  return  xToRet;
                }
              }
            }
          }
        }
      }
    }
    return xToRet;
  }
  
  protected void closeCurrentFile(){
    if(fCurrentXmlWriter!=null){
      try {
        // The closing tag makes the file a complete XML document. The fields are reset even if
        // writing fails, so createNewFile starts clean.
        fCurrentXmlWriter.hWriteCloseTag(TAG_LOGS);
        fCurrentXmlWriter.hClose();
      } catch(Exception e){
        HLogMgr.hPublishException(e);
      }
      fCurrentWriter=null;
      fCurrentFile=null;
      fCurrentSize=0;
      fCurrentXmlWriter=null;
      fCurrentWriterStart=0;
    }
  }
  protected void createNewFile() throws Exception { 
    String xTimeStamp=null;
    StringBuffer xPathBuffer=null;
    // Loops until a path not yet on disk is found. On a clash it sleeps 1 ms so the next timestamp
    // differs.
    do {
      xTimeStamp=Long.toString(System.currentTimeMillis());
      xPathBuffer = new StringBuffer(20);
      xPathBuffer.append(xTimeStamp.charAt(0));xPathBuffer.append(xTimeStamp.charAt(1));xPathBuffer.append(xTimeStamp.charAt(2));xPathBuffer.append('/');
      xPathBuffer.append(xTimeStamp.charAt(3));xPathBuffer.append(xTimeStamp.charAt(4));xPathBuffer.append(xTimeStamp.charAt(5));xPathBuffer.append('/');
      for(int i=6; i<xTimeStamp.length();i++) xPathBuffer.append(xTimeStamp.charAt(i));
      xPathBuffer.append(".log");
      fCurrentFile=new File(fFolderRoot, xPathBuffer.toString());
      if(!fCurrentFile.exists()){
        fCurrentFile.getParentFile().mkdirs();
        fCurrentFile.createNewFile();
      } else {
        fCurrentFile=null;
        Thread.sleep(1);
      }
    } while(fCurrentFile==null);
    
    fCurrentWriter=new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(fCurrentFile)), "UTF-8");
    fCurrentXmlWriter = new HXmlWriterIO(fCurrentWriter);
    fCurrentXmlWriter.hWriteHeaderXml("UTF-8");
    fCurrentXmlWriter.hWriteStartTag(TAG_LOGS);
    fCurrentXmlWriter.hWriteAttribut(TAG_XXX_ATT_TS, xTimeStamp);
    fCurrentXmlWriter.hWriteEndOpenTag();
    fCurrentXmlWriter.hWriteText("\n");
    fCurrentWriter.flush();
    fCurrentSize=sSizeCreation;
  }
  
  public long getTimestampFromFile(File pFile){
    String xPath=pFile.getPath();
    // Reads the 13 digits from the last 19 characters of the path (3+1+3+1+7 plus ".log") and
    // skips both separators. A shorter path gives 0.
    if(xPath.length()>=19){
      StringBuffer xNBTimeStamp=new StringBuffer(13);
      int i=xPath.length()-19;
      xNBTimeStamp.append(xPath.charAt(i++));xNBTimeStamp.append(xPath.charAt(i++));xNBTimeStamp.append(xPath.charAt(i++));i++;
      xNBTimeStamp.append(xPath.charAt(i++));xNBTimeStamp.append(xPath.charAt(i++));xNBTimeStamp.append(xPath.charAt(i++));i++;
      xNBTimeStamp.append(xPath.charAt(i++));xNBTimeStamp.append(xPath.charAt(i++));xNBTimeStamp.append(xPath.charAt(i++));xNBTimeStamp.append(xPath.charAt(i++));xNBTimeStamp.append(xPath.charAt(i++));xNBTimeStamp.append(xPath.charAt(i++));xNBTimeStamp.append(xPath.charAt(i++));
      return Long.parseLong(xNBTimeStamp.toString());
    }
    return 0;
  }
  
  public int getFileThreshold() {
    return fFileThreshold;
  }
  public File getFolderRoot() {
    return fFolderRoot;
  }
  public void setFileThreshold(int pFileThreshold) {
    // Values of 1000 or less are ignored, and the previous threshold stays in force.
    if(pFileThreshold>1000) fFileThreshold = pFileThreshold;
  }
  public void setFolderRoot(File pFolderRoot) {
    fFolderRoot = pFolderRoot;
  }

  public synchronized void startRecord(EventLogger pLogger) throws Exception{
    // Closing first lets startRecord be called again to restart on a fresh file.
    closeCurrentFile();
    createNewFile();
    fLogger=pLogger; 
    if(fLogger!=null) fLogger.addEventListener(this);
  }
  public synchronized void stopRecord() throws Exception{
    if(fLogger!=null) fLogger.removeEventListener(this);
    closeCurrentFile();
  }
  
  protected static class Shutdown extends Thread{
    private final EventLogRecorder recorder;
    protected Shutdown(EventLogRecorder recorder){
      this.recorder=recorder;
    }
    public void run(){
      try {
        recorder.closeCurrentFile();
      } catch (Exception e) {
        HLogMgr.hPublishException(e);
      }
    }
  }
}
