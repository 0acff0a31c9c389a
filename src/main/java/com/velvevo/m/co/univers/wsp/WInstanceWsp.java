package com.velvevo.m.co.univers.wsp;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.HDonneeUtils;
import com.velvevo.m.co.instance.HInstanceInMem;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.univers.IWInstanceDef;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.fw.log.LogMgr;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Instance de formation enregistrée dans un espace de l'univers, dans le fichier
 * "in/&lt;id&gt;/instance.xml" (le document de l'instance : état et agents). Elle est lue depuis ce
 * fichier s'il existe, sinon créée et enregistrée ; elle est réenregistrée quand son état ou les
 * données de ses agents ont changé.
 */
public class WInstanceWsp extends HInstanceInMem {

  /** Nom, dans le dossier de l'instance, du fichier qui contient l'instance. */
  public static final String NOM_FICHIER_INSTANCE = "instance.xml";

  /** Espace où l'instance est enregistrée. */
  protected ISrcNode fEspace = null;

  /** L'instance a été modifiée et doit être enregistrée. */
  protected volatile boolean fIsModified = false;

  protected WInstanceWsp() {
    super();
  }

  /**
   * Instance lue depuis son fichier dans l'espace, ou créée (et enregistrée) s'il n'existe pas.
   */
  public static WInstanceWsp wGetInstance(IWInstanceDef pInstDef, IWPrescription pPresc, ISrcNode pEspace) throws Exception {
    // fID and fEspace must be set before xGetSrcInstance, which builds the file path from them.
    WInstanceWsp vInstance = new WInstanceWsp();
    vInstance.fID = pInstDef.hGetID();
    vInstance.fPrescr = pPresc;
    vInstance.fEspace = pEspace;
    ISrcNode vSrc = vInstance.xGetSrcInstance();
    if (vSrc.getContentStatus() == 1) {
      InputStream vIn = vSrc.newInputStream(false);
      XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
      try {
        InputSource vInSource = new InputSource(vIn);
        // The system id lets relative references in the document resolve against the instance
        // file.
        vInSource.setSystemId(SrcFeaturePaths.getXmlSystemId(vSrc));
        vReader.setContentHandler(vInstance.wGetSaxHandlerForLoadInstance());
        vReader.parse(vInSource);
      } catch (Exception e) {
        throw (Exception) LogMgr.addMessage(e, "Echec à la lecture de l'instance d'id '" + vInstance.fID + "' depuis " + vSrc + ".");
      } finally {
        // The stream is closed and the pooled reader returned even when parsing fails.
        vIn.close();
        HPoolXmlReader.hGet().hFreeXmlReader(vReader);
      }
      // Called in both branches, once the document exists, whether it was read or created.
      vInstance.wDefinitionUpdated(pInstDef);
    } else {
      vInstance.xCreateDom();
      vInstance.wDefinitionUpdated(pInstDef);
      // A new instance is saved at once, so the next load reads the file instead of creating it
      // again.
      vInstance.xSaveInstance();
    }
    return vInstance;
  }

  /** Sous le verrou de l'instance, comme son enregistrement : le document n'est pas changé pendant qu'il est écrit. */
  @Override
  public synchronized void hSetEtat(String pCodeEtat, String pValeurEtat) {
    super.hSetEtat(pCodeEtat, pValeurEtat);
    fIsModified = true;
  }

  @Override
  public void wProductionUpdated(IWAgent pAgent) {
    // Not synchronized: it only sets the volatile flag.
    fIsModified = true;
  }

  /** Enregistre l'instance si elle a été modifiée depuis son dernier enregistrement. */
  @Override
  public void wSaveIfNecessary(IHDialog pDialog) throws Exception {
    // The flag is read without the lock; xSaveInstance takes the lock itself.
    if (fIsModified) xSaveInstance();
  }

  /** Le fichier de l'instance dans l'espace. */
  protected ISrcNode xGetSrcInstance() throws Exception {
    // Id "p1.42" gives "in/p1.42/instance.xml" in the space.
    return SrcFeaturePaths.findNodeByPath(fEspace, "in/" + fID + "/" + NOM_FICHIER_INSTANCE, false);
  }

  /** Enregistre le document de l'instance dans son fichier. */
  protected synchronized void xSaveInstance() throws Exception {
    // The flag is cleared before writing. A wProductionUpdated call during the write, which does
    // not wait for the lock, keeps the flag set for the next save.
    Writer vOut = null;
    try {
      // Ecrit d'abord en mémoire : un échec laisse le fichier tel qu'il était.
      fIsModified = false;
      StringWriter vXml = new StringWriter();
      HDonneeUtils.hWriteFromNode(this, "xml", vXml);
      vOut = new OutputStreamWriter(xGetSrcInstance().newOutputStream(false), "UTF-8");
      vOut.write(vXml.toString());
    } catch (Exception e) {
      // The flag is restored so that the next wSaveIfNecessary tries again.
      fIsModified = true;
      // La cause est publiée ici : la réponse à la requête n'en donne que le message.
      LogMgr.publishException(e, "Echec à l'enregistrement de l'instance d'id '%s' dans %s.", fID, fEspace);
      throw (Exception) LogMgr.addMessage(e, "Echec à l'enregistrement de l'instance d'id '" + fID + "'.");
    } finally {
      if (vOut != null) vOut.close();
    }
  }
}
