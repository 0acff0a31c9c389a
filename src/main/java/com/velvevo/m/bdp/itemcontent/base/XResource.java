package com.velvevo.m.bdp.itemcontent.base;

import com.velvevo.m.bdp.itemcontent.IHResource;
import com.velvevo.m.bdp.itemcontent.IHResourceProps;

import java.io.InputStream;
import java.util.Date;

/**
 * Implémentation basique (à surcharger) de l'accès au contenu d'une ressource (!! le stream est à fermer après usage)
 */
public class XResource implements IHResource, IHResourceProps{

  /**
   * Plain holder filled through the setters. None of the getters compute anything.
   */
  protected String fUriItem = null;

  /** Id de l'item dans un dépôt en base (HContentAccessBase). */
  protected int fIdItem = 0;

  /**
   * Stored as an int, so the largest length that fits is 2147483647 bytes.
   */
  protected int fLength = 0;

  protected String fUriRes = null;

  /**
   * This class never opens, resets or closes the stream. Whoever receives it must close it.
   */
  protected InputStream fInputStream = null;

  protected String fContentType = null;
  
  protected Date fLastUpdt = null;

  protected boolean fIsFolder = false;
  
  /**
   * Unix like rights :
   *  octal digit  (value) - number of users
   *  0 (0)   0 read / 0 write / 0 execute 
   *  1 (1)   0 read / 0 write / 1 execute 
   *  2 (2)   0 read / 1 write / 0 execute 
   *  3 (2+1) 0 read / 1 write / 1 execute 
   *  4 (4)   1 read / 0 write / 0 execute 
   *  5 (4+1) 1 read / 0 write / 1 execute 
   *  6 (4+2) 1 read / 1 write / 0 execute 
   *  7 (4+2+1) 1 read / 1 write / 1 execute 
   */
  protected int fRights = 0x1FF;  // 0777 in octal (511 in decimal) 

  /**
   * !!Lecteur du flux, à usage unique.
   */
  public final InputStream hGetInputStream() throws Exception{
    // Returns the same stream on every call, so once it has been read a second caller gets it
    // already consumed.
    return fInputStream;
  }

  /**
   * The getters are final, so subclasses can change values only through the setters.
   */
  public final String getUriItem() throws Exception{
    return fUriItem;
  }

  public final String hGetUriRes() throws Exception{
    return fUriRes;
  }

  public final int hGetLength() throws Exception{
    return fLength;
  }
  
  public final Date hGetLastModif() throws Exception{
    return fLastUpdt;
  }

  public String hGetContentType() throws Exception{
    return fContentType;
  }
  
  @Override
  public boolean hIsFolder() throws Exception {
    return fIsFolder;
  }
  
  @Override
  public int hGetRights() throws Exception {
    return fRights;
  }
  
  public void hSetLength(int pLen) throws Exception{
    fLength = pLen;
  }
  
  public void hSetUriRes(String pUriRes) throws Exception{
    fUriRes = pUriRes;
  }
  
  public void hSetLastModif(Date pLastUpdt) throws Exception{
    fLastUpdt = pLastUpdt;
  }
  
  public void hSetUriItem(String pUriItem) throws Exception{
    fUriItem = pUriItem;
  }
  
  public void hSetInputStream(InputStream pStream) throws Exception{
    fInputStream = pStream;
  }
  
  public void hSetIsFolder(boolean pIsFolder) throws Exception {
    fIsFolder = pIsFolder;
  }
  
  /**
   * Pass an octal literal. For example, 0755 is 493, while the decimal 755 gives different bits.
   */
  public void hSetRights(int pRights) throws Exception {
    fRights = pRights;
  }
  
  public void hSetContentType(String pContentType) {
    fContentType = pContentType;
  }
}
