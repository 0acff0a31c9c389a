package com.velvevo.src.fs.basic;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.mini.FsMiniSrcContentCheckCase;
import com.velvevo.src.system.SrcSystemBase;

import java.io.File;

import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Système de sources sur un dossier du disque : son arbre est celui des fichiers et dossiers sous
 * la racine (initRoot).
 * <br>Le système porte aussi les réglages de ses nœuds : contrôle de la casse des uris, et délai
 * minimal entre deux parcours du disque pour calculer la date de modification d'un arbre.
 */
public class FsBasicSystem extends SrcSystemBase {

  /** Loader qui relit la définition publiée. */
  public static final String LOADER_TYPE = "com.velvevo.src.fs.basic.FsBasicSystemLoader";

  /**
   * These names are also read by FsBasicSystemLoader; renaming one breaks reloading of published
   * definitions.
   */
  public static final String ATT_PATH = "path";
  public static final String ATT_CHECKCASE = "checkCase";
  public static final String ATT_ELAPSEMSSCANUPDATES = "elapseMsScanUpdates";

  /**
   * Null until initRoot; getStartSrcNode throws while it is unset.
   */
  protected File fRoot = null;

  protected boolean fCheckCase = FsMiniSrcContentCheckCase.DEFAULT_CHECK_CASE;

  /** 0 : la date de modification d'un arbre est recalculée à chaque demande. */
  protected long fElapseMsScanUpdates = 0;

  public FsBasicSystem() {
  }

  public FsBasicSystem(Object pOwner) {
    setOwner(pOwner);
  }

  /**
   * Définit le dossier racine du système (il peut ne pas exister encore).
   */
  public void initRoot(String pPath) throws Exception {
    // Stored canonical because getStartSrcNode passes it to newNodeFromCanonicalFile.
    fRoot = new File(pPath).getCanonicalFile();
  }

  public File getRoot() {
    return fRoot;
  }

  /**
   * Contrôle de la casse : une uri dont la casse diffère de celle du disque donne le statut -2.
   */
  public FsBasicSystem setCheckCase(boolean pCheckCase) {
    fCheckCase = pCheckCase;
    return this;
  }

  public boolean isCheckCase() {
    return fCheckCase;
  }

  /**
   * Délai minimal (ms) entre deux parcours d'un même arbre pour calculer sa date de dernière
   * modification ; pendant ce délai la date calculée est réutilisée.
   */
  public FsBasicSystem setElapseMsScanUpdates(long pElapseMs) {
    fElapseMsScanUpdates = pElapseMs;
    return this;
  }

  public long getElapseMsScanUpdates() {
    return fElapseMsScanUpdates;
  }

  // -------------------------------------------
  // Implémentation ISrcSystem
  // -------------------------------------------
  public ISrcNode getStartSrcNode() throws Exception {
    // Fails with an explicit message rather than building a node on a null file.
    if (fRoot == null) throw new Exception("Le dossier racine du système de sources n'est pas défini.");
    return FsBasicFactory.newNodeFromCanonicalFile(this, fRoot);
  }

  public void publishDefinition(ContentHandler pHandler) throws Exception {
    AttributesImpl vAtts = new AttributesImpl();
    // The type names the loader class, so a published definition reloads into a FsBasicSystem.
    vAtts.addAttribute("", "type", "type", "CDATA", LOADER_TYPE);
    // Without a root, path is omitted, and FsBasicSystemLoader then refuses the definition since
    // path is required.
    if (fRoot != null) vAtts.addAttribute("", ATT_PATH, ATT_PATH, "CDATA", fRoot.getPath());
    // Written with String.valueOf so the loader's Boolean.parseBoolean and Long.parseLong read the
    // values back.
    vAtts.addAttribute("", ATT_CHECKCASE, ATT_CHECKCASE, "CDATA", String.valueOf(fCheckCase));
    vAtts.addAttribute("", ATT_ELAPSEMSSCANUPDATES, ATT_ELAPSEMSSCANUPDATES, "CDATA", String.valueOf(fElapseMsScanUpdates));
    // A single empty "source" element carries the whole definition in its attributes.
    pHandler.startElement("", "source", "source", vAtts);
    pHandler.endElement("", "source", "source");
  }
}
