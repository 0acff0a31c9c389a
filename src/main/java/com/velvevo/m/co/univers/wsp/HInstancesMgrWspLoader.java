/*
 * Reads the instancesmgr element of the universe settings through SAX callbacks. The root element
 * creates the manager for the given space and registers it on the universe. Each prescription
 * child then declares a prescription on it, and each instanceformation child adds a definition
 * that reads its own content. Child elements use the manager built by the root, so the root must
 * come first.
 */
package com.velvevo.m.co.univers.wsp;

import com.velvevo.m.co.univers.HInstanceDef;

import eu.velvevo.universe.UniverseSubLoaderBase;

import org.xml.sax.Attributes;

/**
 * Lecture du gestionnaire d'instances de l'univers (élément instancesmgr) :
 * <pre>
 * &lt;instancesmgr type="...HInstancesMgrWspLoader" espace="codeEspaceDesInstances"&gt;
 *   &lt;prescription id="..." jeuFc="/uri/du/jeu/fc" contenu="/uri/du/contenu.xml" [selectionFc="regexp"] [exclureFc="regexp"]/&gt;
 *   &lt;instanceformation id="..." prescriptionid="..." [intitule="..."] [icone="..."]&gt;
 *     &lt;acteur role="..." compte="..."/&gt;
 *   &lt;/instanceformation&gt;
 * &lt;/instancesmgr&gt;
 * </pre>
 */
public class HInstancesMgrWspLoader extends UniverseSubLoaderBase {

  public static final String TAG_ATT_ESPACE = "espace";
  public static final String TAG_PRESCRIPTION = "prescription";
  public static final String TAG_PRESCRIPTION_ATT_ID = "id";
  public static final String TAG_PRESCRIPTION_ATT_JEUFC = "jeuFc";
  public static final String TAG_PRESCRIPTION_ATT_CONTENU = "contenu";
  public static final String TAG_PRESCRIPTION_ATT_SELECTIONFC = "selectionFc";
  public static final String TAG_PRESCRIPTION_ATT_EXCLUREFC = "exclureFc";
  public static final String TAG_INSTANCE = "instanceformation";
  public static final String TAG_INSTANCE_ATT_ID = "id";

  /**
   * Set only when the root element is read; null before that.
   */
  protected WInstancesMgrWsp fInstancesMgr = null;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      fInstancesMgr = new WInstancesMgrWsp(pAttributes.getValue(TAG_ATT_ESPACE));
      fUniverse.wSetInstancesMgr(fInstancesMgr);
    } else if (TAG_PRESCRIPTION == pLocalName) {
      // A missing attribute is passed as null; a null selection keeps every sheet and a null
      // exclusion drops none.
      fInstancesMgr.wAddPrescription(pAttributes.getValue(TAG_PRESCRIPTION_ATT_ID), pAttributes.getValue(TAG_PRESCRIPTION_ATT_JEUFC), pAttributes.getValue(TAG_PRESCRIPTION_ATT_CONTENU), pAttributes.getValue(TAG_PRESCRIPTION_ATT_SELECTIONFC), pAttributes.getValue(TAG_PRESCRIPTION_ATT_EXCLUREFC));
    } else if (TAG_INSTANCE == pLocalName) {
      // La définition lit elle-même son élément (prescription, intitulé, acteurs).
      HInstanceDef vDef = new HInstanceDef();
      // The id must be set before the definition is added, since the manager stores definitions
      // keyed by that id.
      vDef.wSetId(pAttributes.getValue(TAG_INSTANCE_ATT_ID));
      // The definition takes over reading the rest of this element, such as its actors.
      vDef.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
      fInstancesMgr.wAddInstanceDef(vDef);
    } else {
      return false;
    }
    return true;
  }
}
