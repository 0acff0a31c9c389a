package com.velvevo.m.co.univers;

import com.velvevo.c.co.servlets.HInitAppScenariSaxHandler;
import com.velvevo.s.fw.util.xml.HSaxParsingEnCours;
import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.fw.initapp.SystemProps;
import eu.velvevo.fw.log.LogMgr;

import java.io.File;
import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handler du fichier d'initialisation de l'application qui charge en plus les univers :
 * <ul>
 * <li>&lt;univers code="X" href="univers.xml"/&gt; charge l'univers X depuis son propre fichier (relatif au fichier
 * d'initialisation) ;</li>
 * <li>&lt;univers code="X"&gt;...&lt;/univers&gt; sans href le charge depuis son contenu, dans ce fichier ;</li>
 * <li>&lt;jeuTransformations&gt; et ses &lt;transformation code="X" type="classe"&gt; déclarent les transformations
 * (lus par HInitAppScenariSaxHandler).</li>
 * </ul>
 * Le dossier des données est la propriété système velvevo.data, par défaut le dossier "data" à côté du fichier
 * d'initialisation.
 * A choisir par le paramètre de servlet InitApplicationURL="init.xml?SaxHandler=com.velvevo.m.co.univers.HInitAppUniversSaxHandler".
 */
public class HInitAppUniversSaxHandler extends HInitAppScenariSaxHandler {

  public static final String TAG_UNIVERS = "univers";
  public static final String TAG_UNIVERS_ATT_CODE = "code";
  public static final String TAG_UNIVERS_ATT_HREF = "href";

  /** Propriété système du dossier des données, que les fichiers d'univers citent sous la forme {velvevo.data}. */
  public static final String PROP_DATA = "velvevo.data";
  /** Dossier des données quand la propriété n'est pas fixée : "data", à côté du fichier d'initialisation. */
  public static final String DEFAULT_DATA = "data";

  @Override
  public boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
    // Every tag other than univers goes to the scenari handler.
    if (!pLocalName.equals(TAG_UNIVERS)) return super.xStartElement(pUri, pLocalName, pQName, pAtts);
    String vCode = pAtts.getValue(TAG_UNIVERS_ATT_CODE);
    // A univers with a missing or empty code is skipped without a log, but the tag is still
    // counted as handled.
    if (vCode != null && !vCode.equals("")) {
      try {
        // Set before any universe is loaded, so universe files can resolve {velvevo.data}. A value
        // already present wins. For example, /opt/app/init.xml gives /opt/app/data.
        if (SystemProps.getProperty(PROP_DATA) == null) {
          SystemProps.setProperty(PROP_DATA, new File(new File(xGetFilePath(fUrlSource)).getParentFile(), DEFAULT_DATA).getPath());
        }
        String vHref = pAtts.getValue(TAG_UNIVERS_ATT_HREF);
        if (vHref != null && !vHref.equals("")) {
          // L'univers est décrit dans son propre fichier, lu en entier.
          HUniversMgr.hGetUniversHandle(vCode, FsMiniFactory.newNodeFromPath(xGetFilePath(new URL(fUrlSource, vHref)), false));
        } else {
          // L'univers est décrit ici : le parsing en cours lui est confié jusqu'à la fin de l'élément.
          HUniversMgr.hGetUniversHandle(vCode, FsMiniFactory.newNodeFromPath(xGetFilePath(fUrlSource), false), new HSaxParsingEnCours(fXMLReader, pUri, pLocalName, pQName, pAtts));
        }
      } catch (Exception e) {
        // A failing universe is logged, and the rest of the init file still loads.
        LogMgr.publishException(e, "Echec au chargement de l'univers '%s' déclaré dans '%s'.", vCode, fUrlSource);
      }
    }
    return true;
  }

  /** Chemin du fichier local désigné par une url "file:". */
  protected static String xGetFilePath(URL pUrl) throws Exception {
    // Only "file:" urls work here, because File(URI) throws IllegalArgumentException for any other
    // scheme.
    return new File(pUrl.toURI()).getPath();
  }
}
