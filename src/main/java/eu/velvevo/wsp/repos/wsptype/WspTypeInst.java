package eu.velvevo.wsp.repos.wsptype;

import com.velvevo.s.fw.util.xml.HPoolXmlReader;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.pack.IWspOptionDef;
import eu.velvevo.wsp.pack.IWspTypeDef;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Instance d'un type de wsp : la référence du type et celles des options retenues pour un wsp.
 * Elle s'écrit en xml (un élément "wspType" contenant un "wspOption" par option) et se relit de
 * ce même xml ({@link #parseWspType(String)}).
 */
public class WspTypeInst extends WspTypeRef implements IWspTypeInst {

  /** Les options, null s'il n'y en a pas */
  protected List<IWspTypeRef> fOptions;

  /**
   * Lu des attributs d'un élément wspType, sans options.
   */
  public WspTypeInst(Attributes pAtts) {
    // The type read this way is never an option; its options are added later by the parser.
    super(pAtts, false);
  }

  /**
   * Le type d'une définition de pack et les options choisies parmi ses définitions d'options
   * (null : pas d'options).
   */
  public WspTypeInst(IWspTypeDef pWspTypeDef, List<? extends IWspTypeDef> pOptions) {
    super(pWspTypeDef);
    // Forced to false, even when the pack definition is itself an option.
    fIsOption = false;
    if (pOptions != null) {
      // Only references are kept, not the pack definitions themselves.
      fOptions = new ArrayList<>(pOptions.size());
      for (IWspTypeDef vOption : pOptions) {
        fOptions.add(new WspTypeRef(vOption));
      }
    }
  }

  protected WspTypeInst(WspTypeRef pType, List<? extends IWspTypeRef> pOptions) {
    super(pType);
    // The list is copied, so later changes to the caller's list do not reach this instance; null
    // stays null (no options).
    fOptions = pOptions != null ? new ArrayList<>(pOptions) : null;
  }

  @Override
  public List<IWspTypeRef> getOptions() {
    return fOptions;
  }

  @Override
  public boolean isOption() {
    // Always false, whatever fIsOption holds.
    return false;
  }

  /**
   * Le type pType avec ces options, dans leur ordre (null : pas d'options).
   */
  public static IWspTypeInst create(WspTypeInst pType, List<IWspTypeRef> pOptions) {
    return new WspTypeInst(pType, pOptions);
  }

  /**
   * Le type pWspType ramené à ce que donnent les packs : la définition de sa clé (de sa langue de
   * préférence) la plus récente à partir de sa version, et pour chacune de ses options, la plus
   * récente à partir de sa version parmi les options de même clé que les packs donnent pour ce type
   * (de sa langue s'il en a une). pSearchInPackInError étend la recherche du type aux packs en
   * erreur fatale.
   * @throws Exception si pWspType est null, ou si les packs n'ont pas le type ou l'une des options.
   */
  public static WspTypeInst normalize(IWspTypeInst pWspType, IPackMgr pPackMgr, boolean pSearchInPackInError) throws Exception {
    if (pWspType == null) throw LogMgr.newException("No wspType to normalize.");
    IWspTypeDef vDef = pPackMgr.findWspTypeDef(pWspType.getKey(), pWspType.getLang(), null, pWspType.getVersion(), pSearchInPackInError);
    if (vDef == null) throw LogMgr.newException("Workspace type '%s' (version %s or later) unknown in the packs.", pWspType.getKey(), pWspType.getVersion());
    // A type without options keeps null options, while an empty list gives an empty list.
    if (pWspType.getOptions() == null) return new WspTypeInst(vDef, null);
    List<IWspOptionDef> vAvailable = vDef.findOptions();
    List<IWspOptionDef> vOptions = new ArrayList<>(pWspType.getOptions().size());
    for (IWspTypeRef vRef : pWspType.getOptions()) {
      IWspOptionDef vBest = null;
      for (IWspOptionDef vOpt : vAvailable) {
        if (!vOpt.getKey().equals(vRef.getKey())) continue;
        // A reference without a language matches options of any language.
        if (vRef.getLang() != null && !vRef.getLang().equals(vOpt.getLang())) continue;
        // Lower versions are excluded; an equal version is accepted.
        if (vOpt.getVersion().compareTo(vRef.getVersion()) < 0) continue;
        // The highest version wins, the first listed on a tie: for requested 1.2 among 1.1, 1.2
        // and 2.0, 2.0 is chosen.
        if (vBest == null || vOpt.getVersion().compareTo(vBest.getVersion()) > 0) vBest = vOpt;
      }
      if (vBest == null) throw LogMgr.newException("Option '%s' (version %s or later) of workspace type '%s' unknown in the packs.", vRef.getKey(), vRef.getVersion(), vDef.getUri());
      // The references' order is kept, and a key listed twice gives two entries.
      vOptions.add(vBest);
    }
    return new WspTypeInst(vDef, vOptions);
  }

  /**
   * Relit un type écrit par {@link IWspTypeInst#writeXml} : la racine "wspType" donne le type, ses
   * éléments "wspOption" les options.
   * @return null si le xml n'a pas de racine wspType.
   */
  public static WspTypeInst parseWspType(String pXml) throws Exception {
    XSaxHandler vHandler = new XSaxHandler();
    XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try {
      vReader.setContentHandler(vHandler);
      vReader.parse(new InputSource(new StringReader(pXml)));
    } finally {
      // The pooled reader is given back even if parsing fails.
      HPoolXmlReader.hGet().hFreeXmlReader(vReader);
    }
    // Null when the root is not wspType.
    return vHandler.fType;
  }

  protected static class XSaxHandler extends DefaultHandler {
    protected WspTypeInst fType;
    protected int fDepth = 0;

    @Override
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) {
      // Counted on every element, so only the root (depth 1) and its direct children (depth 2) are
      // read; deeper elements are ignored.
      fDepth++;
      if (fDepth == 1) {
        if (TAG_WSPTYPE.equals(pLocalName)) fType = new WspTypeInst(pAtts);
      } else if (fDepth == 2 && fType != null && TAG_WSPOPTION.equals(pLocalName)) {
        // Created on the first option only, so a type without options keeps null.
        if (fType.fOptions == null) fType.fOptions = new ArrayList<>();
        fType.fOptions.add(new WspTypeRef(pAtts, true));
      }
    }

    @Override
    public void endElement(String pUri, String pLocalName, String pQName) {
      fDepth--;
    }
  }

}
