/*
 * Holds a destination's state: status, last generation time, the user, mode, skin and language of
 * the run, home path, download type, trace file path and skins by key. Each field is set
 * separately by its setter; only user, mode, skin and language have getters here.
 */
package com.velvevo.m.ge.generator;

import com.velvevo.src.ISrcNode;

import java.util.Map;

/**
 * Etat d'une destination de génération : statut, paramètres (utilisateur, mode, skin, langue) et
 * fichiers de la dernière génération, ou de celle en cours.
 */
public class DestInfo {

  protected ISrcNode fDestRoot = null;
  /**
   * Until set, the status is IGenerator.STATUSDEST_NULL and the last generation time is -1.
   */
  protected int fDestStatus = IGenerator.STATUSDEST_NULL;
  protected long fDestLastGen = -1;
  protected String fDestUser = null;
  protected String fDestMode = null;
  protected String fDestSkin = null;
  protected String fDestLang = null;
  protected String fDestHomePath = null;
  protected String fDestMimeDownload = null;
  protected String fDestTraceFilePath = null;
  /**
   * null until setMapSkins is called.
   */
  protected Map<String, ISkin> fMapSkins = null;

  public String getDestUser() {
    return fDestUser;
  }

  public String getDestMode() {
    return fDestMode;
  }

  public String getDestSkin() {
    return fDestSkin;
  }

  public String getDestLang() {
    return fDestLang;
  }

  public void setDestRoot(ISrcNode pDestRoot) {
    fDestRoot = pDestRoot;
  }

  public void setDestStatus(int pDestStatus) {
    fDestStatus = pDestStatus;
  }

  public void setDestLastGen(long pDestLastGen) {
    fDestLastGen = pDestLastGen;
  }

  public void setDestUser(String pDestUser) {
    fDestUser = pDestUser;
  }

  public void setDestMode(String pDestMode) {
    fDestMode = pDestMode;
  }

  public void setDestSkin(String pDestSkin) {
    fDestSkin = pDestSkin;
  }

  public void setDestLang(String pDestLang) {
    fDestLang = pDestLang;
  }

  public void setDestHomePath(String pDestHomePath) {
    fDestHomePath = pDestHomePath;
  }

  public void setDestMimeDownload(String pDestMimeDownload) {
    fDestMimeDownload = pDestMimeDownload;
  }

  public void setDestTraceFilePath(String pDestTraceFilePath) {
    fDestTraceFilePath = pDestTraceFilePath;
  }

  public void setMapSkins(Map<String, ISkin> pMapSkins) {
    fMapSkins = pMapSkins;
  }
}
