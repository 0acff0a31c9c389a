package com.velvevo.m.co.univers.fs;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.HDonneeUtils;
import com.velvevo.m.co.instance.HInstanceInMem;
import com.velvevo.m.co.instance.HInstanceSaxHandlerBase;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.univers.IWInstanceDef;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.fw.chrono.HChrono;
import com.velvevo.s.fw.chrono.HChronoMgr;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.random.SrcFeatureRandom;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * <p><b>Titre :</b> WInstFormation</p>
 * <p><b>Description :</b> 
 * Implémentation de l'interface des instances de formation. Les données sont
 * stockées dans l'espace des formations, dans un dossier déduit du champ fID.
 * </p>
 */
public class WInstFormation extends HInstanceInMem implements IWInstFormation {
  
  public static HChrono sChrono = HChronoMgr.hRegister(WInstFormation.class,"sChrono");

  // Nom du fichier, dans le dossier de l'instance, qui contient l'instance de formation.
  protected static final String NOM_FICHIER_INSTANCE = "instance.xml";

  // URI de l'instance dans l'espace des formations.
  protected String fUriInstance = null;
  
  // URI où est stockée l'instance dans l'espace des formations.
  protected String fUriStockage = null;
    
  // L'instance a été modifiée et doit être sauvée.
  protected boolean fIsModified = false;
  
  

  /**
   * Constructeur privé : l'instanciation passe par les méthodes 
   * statiques, dont {@link WInstFormation#wGetInstance}
   */
  private WInstFormation(IWInstanceDef instanceDef, IWUnivers pUnivers) throws Exception {
    fID = instanceDef.hGetID();
    // Without an ID, a random folder is created under "in/<prescription id>/". The ID becomes the
    // prescription id with '/' replaced by '.', then '.', then the folder name. For example, "a/b"
    // and folder "x1" give "a.b.x1".
    if (fID == null) {
      fID = SrcFeatureRandom.newRandomFolder(pUnivers.hGetEspaceFormations(), "in/".concat(instanceDef.hGetPrescriptionId()).concat("/"), null).getSrcName();
      fID = instanceDef.hGetPrescriptionId().replace('/', '.').concat(".").concat(fID);
    }
    fPrescr = pUnivers.hGetContenuMgr().hGetPrescription(instanceDef.hGetPrescriptionId());
    wDefinitionUpdated(instanceDef);
  }


  /**
   * Définit une donnée d'état associée à l'instance
   * @param pKey la clé pour la donnée d'état
   * @param pValue la valeur pour la donnée d'état
   * @see com.velvevo.m.co.instance.HInstanceInMem#hSetEtat(java.lang.String, java.lang.String)
   *
   */
  public void hSetEtat(String pKey, String pValue){
    super.hSetEtat(pKey, pValue);
    // Any state change marks the instance so that wSaveIfNecessary writes it.
    fIsModified = true;
  }

  /**
   *  Suppression de l'instance.
   * @throws Exception Tous type d'erreur.
   */
  public synchronized void wDeleteInstance() throws Exception {
    // This removes the whole instance folder, not only the instance file.
    hGetPrescription().hGetUnivers().hGetEspaceFormations().findNodeByUri(xGetUriInstance()).removeSrc();
  }

  /**
   * Supprime l'instance dont la définition est donnée en paramètre.
   * @param instanceDef la définition de l'instance à supprimer.
   * @throws Exception Problème du type erreur E/S, fichier non trouvé, etc...
   */
  public static void wDeleteInstance(IWInstanceDef instanceDef, IWUnivers pUnivers) throws Exception {
    // This is checked before constructing, because the constructor would otherwise create a new
    // random folder for a definition with no ID.
    if (instanceDef.hGetID() != null) {
      WInstFormation instance = new WInstFormation(instanceDef, pUnivers);
      String urn = instance.xGetUriInstance();
      pUnivers.hGetEspaceFormations().findNodeByUri(urn).removeSrc();
    }
  }

  /**
   * wGetInstance. Instanciation de l'instance, qui est lue depuis le fichier
   * de l'instance s'il existe, sinon créée et sauvée. 
   * @return IWInstFormation
   */
  public static IWInstFormation wGetInstance(IWInstanceDef instanceDef, IWUnivers univers) throws Exception {
    WInstFormation instance = new WInstFormation(instanceDef,  univers);
    // Recherche du fichier xml dans lequel est stockée l'instance
    String name = instance.xGetUriInstance().concat(NOM_FICHIER_INSTANCE);
    ISrcNode fSourceInstance = univers.hGetEspaceFormations().findNodeByUri(name);
    InputStream inStream = fSourceInstance.newInputStream(false);
    // A null stream means no stored file exists, so the instance is built from its definition and
    // saved at once.
    if (inStream != null) {
      XMLReader xReader = HPoolXmlReader.hGet().hGetXmlReader(true, false, false);
      try {
        InputSource inSource = new InputSource(inStream);
        inSource.setSystemId(SrcFeaturePaths.getXmlSystemId(fSourceInstance));
        xReader.setEntityResolver(SrcFeaturePaths.newSrcNodeResolver(fSourceInstance, null));
        xReader.setContentHandler(new HInstanceSaxHandlerBase(instance));
        xReader.parse(inSource);
        // Termine normalement
      } catch (SAXException e) {
        // When the SAX error wraps another exception, the inner message is attached. Otherwise the
        // SAX error is rethrown as is.
        if (e.getException() != null)
          throw (Exception) HLogMgr.hAddMessage(e , HLogMgr.hGetMessage(e.getException()));
        else throw e;
      } finally {
        // The stream is closed and the reader returned to the pool even when parsing fails.
        inStream.close();
        HPoolXmlReader.hGet().hFreeXmlReader(xReader);
      }
    } else {
      // Création d'une nouvelle instance à partir de la définition d'instance donnée en paramètre.
      instance.xCreateDom();
      instance.xSaveInstance();
    }
    return instance;
  }
  
  public void wProductionUpdated(IWAgent pState) {
    fIsModified = true;
  }
  
  
  /**
   * Sérialisation dans le fichier XML de l'instance.
   */
  public void wSaveIfNecessary(IHDialog pDialog) throws Exception {
    if (fIsModified) {
      xSaveInstance();
    }
  }

  /**
   * xGetUriInstance. Initialise si nécessaire et renvoie l'Urn de l'instance.
   * @return String
   */
  private final String xGetUriInstance() {
    if (fUriInstance == null) {
      // This reverses the ID encoding: "a.b.x1" gives "/in/a/b/x1/", which is the folder made by
      // the constructor.
      fUriInstance = "/in/".concat(fID.replace('.', '/')).concat("/");
    }
    return fUriInstance;
  }
  
  /**
   * Sérialisation de l'instance dans le fichier "instance.xml" du dossier de l'instance
   * @throws Exception Tous type d'erreur.
   */
  private final synchronized void xSaveInstance() throws Exception {
    // The storage path is computed once, as the instance URI followed by "instance.xml".
    if (fUriStockage == null) {
      fUriStockage = xGetUriInstance().concat(NOM_FICHIER_INSTANCE);
    }
    OutputStream outStream = null;
    try {
      // sChrono may be null. Each path ends the measure with either hEnd or hAvort.
      if(sChrono!=null) sChrono.hBegin("SaveInstance");
      outStream = hGetPrescription().hGetUnivers().hGetEspaceFormations().findNodeByUri(fUriStockage).newOutputStream(false);
      fIsModified = false;
      // Le DOM de l'instance (stree) s'écrit par le sérialiseur des données.
      Writer vOut = new OutputStreamWriter(outStream, "UTF-8");
      HDonneeUtils.hWriteFromNode(this, "xml", vOut);
      vOut.flush();
      if(sChrono!=null) sChrono.hEnd("SaveInstance");
    } catch (Exception e) {
      if(sChrono!=null) sChrono.hAvort("SaveInstance");
      throw (Exception) HLogMgr.hAddMessage( e , "Echec à la sérialisation de l'instance d'id '" + fID + "'.");
    } finally {
      // The stream is closed on both success and failure.
      if (outStream != null) outStream.close();
    }
  }
}
