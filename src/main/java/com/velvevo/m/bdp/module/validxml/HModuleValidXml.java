package com.velvevo.m.bdp.module.validxml;

import com.velvevo.m.bdp.item.HItemDef;
import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.HRes;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.base.HProblem;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.HModule;
import com.velvevo.m.bdp.module.genitem.IHModuleGenItem;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HXPathContextDyn;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.xerces.impl.XMLEntityManager;
import org.apache.xerces.impl.dtd.DTDGrammar;
import org.apache.xerces.impl.dtd.XMLDTDDescription;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParseException;
import org.apache.xml.dtm.DTM;

/**
 * Valide un contenu Xml associé à l'item au niveau des déclarations (prologue)
 * et de la conformité à une DTD.<br/>
 * <br/>
 * Les {@link XControl} permettent de valider les différentes déclarations Xml.
 */
public class HModuleValidXml extends HModule implements IHModuleGenItem, XMLEntityResolver, XMLErrorHandler {

  /**
   * Définition de la DTD de validation. Il s'agit des paramètres permettant de
   * récupérer une ressource au sein d'un item BDP + le qualifiedName (nom de
   * l'élément racine).
   */
  protected String[] fDtdDefinition = null;

  /**
   * La DTD opérationnelle est lazy loadé à la demande par xGetDtdGrammar()
   */
  protected DTDGrammar fDtdGrammar = null;

  /**
   * Entity stocké à coté de la grammaire
   */
  protected XMLEntityManager fXMLEntityManager = null;

  /**
   * Liste des XControl à appliquer.
   */
  protected List fControls = new ArrayList();

  /**
   * Pool de parsers, non utilisé actuellement.
   */
  protected ArrayList fPoolParsers = new ArrayList();

  /**
   * Transaction en cours, utilise lors de la lecture de ressources incluses
   */
  protected IHTransaction fTransaction = null;

  /**
   * Liste des streams retournés (pour fermeture ultérieure).
   */
  protected ArrayList fListStreamOpened = new ArrayList();

  /**
   * Liste de noms de dtd déjà lues (pour controle de dtd commune incluses par
   * des dtd différentes)
   */
  protected ArrayList fListDtdAlreadyRead = null;

  /**
   * La classe <code>XControl</code> permet de vérifier l'existence et la
   * cohérence de la déclaration Xml d'un fichier XML.<br/>
   * Si l'une des particularités n'est pas vérifiée, un problème est ajouté à
   * l'item.
   */
  public static abstract class XControl {
    protected String fKey = null;
    protected String fTypeProblem = null;
    protected String fCodeProblem = null;
    protected String fMessageProblem = null;
    protected String fDetailProblem = null;

    public void hSetProblem(String pTypeProblem, String pCodeProblem, String pMessageProblem, String pDetailProblem) {
      fTypeProblem = pTypeProblem;
      fCodeProblem = pCodeProblem;
      fMessageProblem = pMessageProblem;
      fDetailProblem = pDetailProblem;
    }

    protected void xAddProblem(IHItem pItem) {
      // This is a reference comparison. Only the "Error" literal, as set by the loader, selects an
      // error, and any other value, including null, adds a warning.
      if (fTypeProblem == "Error") pItem.hAddContentError(fCodeProblem, fMessageProblem, fDetailProblem);
      else pItem.hAddContentWarning(fCodeProblem, fMessageProblem, fDetailProblem);
    }

    public abstract void hValidateItem(HModuleValidXml pModule, HXniErrorHandler pInfos, IHItem pItem);

  }

  /**
   * Vérifie qu'il existe bien une déclaration {@literal <?xml...>}
   */
  public static class XControlNoDeclXml extends XControl {
    @Override
    public void hValidateItem(HModuleValidXml pModule, HXniErrorHandler pInfos, IHItem pItem) {
      if (pInfos.fVersionXml == null) {
        xAddProblem(pItem);
      }
    }
  }

  /**
   * Vérifie et compare l'encoding initial du flux.
   */
  public static class XControlInitialEncoding extends XControl {
    /**
     * With EQ the listed values are forbidden: a problem is added when the encoding is in the
     * list. With DIFF the list is the allowed set: a problem is added when the encoding is not in
     * it.
     */
    public static final String EQ = "egal";
    public static final String DIFF = "diff";
    public static final String VALUE_NULL = "null";
    protected String fOp = EQ;
    /**
     * The token "null" stands for an absent encoding. For example, "diff" with "UTF-8, null" flags
     * "ISO-8859-1" but accepts a missing encoding.
     */
    protected boolean fNullInList = false;
    protected List fValues = new ArrayList();

    public XControlInitialEncoding(String pOp, String pValues) {
      // pOp and pValues must be non-null. Any op other than "diff" means EQ.
      if (pOp.equals(DIFF)) {
        fOp = DIFF;
      }
      StringTokenizer vTok = new StringTokenizer(pValues, ",");
      while (vTok.hasMoreTokens()) {
        String vS = vTok.nextToken().trim();
        if (vS.equals(VALUE_NULL)) fNullInList = true;
        else fValues.add(vS);
      }
    }

    @Override
    public void hValidateItem(HModuleValidXml pModule, HXniErrorHandler pInfos, IHItem pItem) {
      xValidateItem(pInfos.fInitialEncoding, pItem);
    }

    protected void xValidateItem(String pInitialEncoding, IHItem pItem) {
      if (pInitialEncoding != null) {
        boolean vFoundInList = false;
        for (int i = 0; i < fValues.size(); i++) {
          if (((String) fValues.get(i)).equals(pInitialEncoding)) {
            vFoundInList = true;
            break;
          }
        }
        // The == comparison holds because fOp only ever holds the EQ or DIFF constant.
        if (vFoundInList && fOp == EQ) {
          xAddProblem(pItem);
        } else if (!vFoundInList && fOp == DIFF) {
          xAddProblem(pItem);
        }
      } else {
        if (fNullInList && fOp == EQ) {
          xAddProblem(pItem);
        } else if (!fNullInList && fOp == DIFF) {
          xAddProblem(pItem);
        }
      }
    }

  }

  /**
   * Vérifie et compare l'encoding déclaré dans la déclaration Xml.
   */
  public static class XControlDeclaredEncoding extends XControlInitialEncoding {
    public XControlDeclaredEncoding(String pOp, String pValues) {
      super(pOp, pValues);
    }

    @Override
    public void hValidateItem(HModuleValidXml pModule, HXniErrorHandler pInfos, IHItem pItem) {
      xValidateItem(pInfos.fDeclaredEncoding, pItem);
    }

  }

  /**
   * Constructeur initialisant un module
   *
   * @param pItemType
   *        type d'item
   * @param pCode
   *        code du module
   */
  public HModuleValidXml(IHItemType pItemType, String pCode) {
    super(pItemType, pCode);
  }

  @Override
  public int hGetParametersType() {
    return 1;
  }

  /***************************************************************************************************************
   * Validation lors d'une MAJ
   **************************************************************************************************************/

  /**
   * Validation d'un item via un parser.
   */
  @Override
  public void hFillItem(IHItem pItem, InputStream pInNewInputStream) throws Exception {
    // A null grammar (no DTD configured, or its loading failed) yields a non-validating parser, so
    // the item is still checked for well-formedness and the declaration controls.
    HXmlValidator vParser = xGetParser(xGetDtdGrammar(), fXMLEntityManager);
    try {
      // The item's own intern URI is the system id, so relative references in its DOCTYPE resolve
      // against this item.
      String vSysId = HQCode.hGetUri(pItem.hGetSpace(), pItem.hGetCode(), null, null);
      XMLInputSource vSaxInput = new XMLInputSource("", vSysId, "intern://", pInNewInputStream, null);
      HXniErrorHandler vErrHdl = new HXniErrorHandler(pItem);
      vParser.setDocumentHandler(vErrHdl);
      vParser.setErrorHandler(vErrHdl);
      vParser.parse(vSaxInput);
      // Controls only run when parsing ends without an exception, because they read the
      // declaration details the handler gathered during the parse.
      for (int i = 0; i < fControls.size(); i++) {
        XControl vControl = (XControl) fControls.get(i);
        vControl.hValidateItem(this, vErrHdl, pItem);
      }
    } catch (XNIException e) {
      // Ne rien faire, les problèmes sont déjà ajoutés dans l'item
    } catch (IOException e) {
      pItem.hAddContentError("system.parser.ioexception", "Ce fichier est probablement mal encodé.", e.getMessage());
    } catch (Exception e) {
      String vMessage = e.getMessage();
      // The message is compared as a key string, not as readable text.
      if ("EXPECTED_SQUARE_BRACKET_TO_CLOSE_INTERNAL_SUBSET".equals(vMessage)) {
        pItem.hAddContentError("system.parser.dtdsquarebracket", "Echec à la lecture des spécifications du DOCTYPE définies entre les crochets ([...]).", null);
      } else {
        pItem.hAddContentError("system.parser.exception", "Impossible de lire ce fichier XML.", e.toString());
      }
    } finally {
      // Runs on every path, including when parsing throws.
      xFreeParser(vParser);
    }
  }

  @Override
  public void hFillItem(IHItem pItem, HXPathContextDyn pInParamContextDyn, DTM pInParam) throws Exception {
    // Aucune validation dans ce cas
  }

  /**
   * Paramétrage de la DTD.
   *
   * @param pRootName
   *        rootName de la dtd
   *
   * @param pBdpSpace
   *        espace de l'item BDP
   *
   * @param pBdpCode
   *        code de l'item BDP
   *
   * @param pBdpUri
   *        expression de la ressource dans l'item BDP
   */
  void wSetDtdGrammar(String pRootName, String pBdpSpace, String pBdpCode, String pBdpUri) {
    fDtdDefinition = new String[4];
    fDtdDefinition[0] = pBdpSpace;
    fDtdDefinition[1] = pBdpCode;
    fDtdDefinition[2] = pBdpUri;
    fDtdDefinition[3] = pRootName;
  }

  /**
   * Demande de récupération de la grammaire. Récupére la grammaire déjà chargée
   * ou la lit et la valide si nécessaire.<br/>
   * <br/>
   * L'enregistrement de problèmes de compilation ne sera fait qu'à cette étape.
   * Ces problèmes seront alors ignorés lors des lectures futures de la
   * grammaire.
   */
  protected synchronized DTDGrammar xGetDtdGrammar() {
    // The definition is consumed on the first call, so the DTD is loaded at most once per
    // configuration. Every later call returns the cached result, which is null after any failure,
    // and compile problems are recorded only on that first attempt.
    if (fDtdDefinition != null) {
      String vBdpSpace = fDtdDefinition[0];
      String vBdpCode = fDtdDefinition[1];
      String vBdpUri = fDtdDefinition[2];
      String vRootName = fDtdDefinition[3];
      fDtdDefinition = null;
      fDtdGrammar = null;
      fXMLEntityManager = null;
      fListDtdAlreadyRead = null;
      InputStream vIS = null;
      String vSysId = HQCode.hGetUri(vBdpSpace, vBdpCode, vBdpUri, null);
      try {
        HItemDef vItemDef;
        try {
          // Kept in a field so that resolveEntity, called back during loadGrammar, reads included
          // files within the same transaction. The method is synchronized because this field and
          // the stream and DTD lists are shared per module.
          fTransaction = fItemType.hGetWorkspace().hTransactionOpen();
          vItemDef = fItemType.hGetWorkspace().hGetItemDef(vBdpSpace, vBdpCode, fTransaction);
          if (vItemDef == null) {
            fItemType.wAddCompilProblem(new HProblem("Error", "system.module.validxml.dtdnotfound", "La ressource définissant la DTD '" + vSysId + "' n'existe pas pour le module '" + fCodeModule + "'.", null));
            return null;
          } else {
            fItemType.wAddUsedItem(vItemDef.fUri);
          }
          // Only statuses 1 and 2 are accepted. Any other status is reported and leaves the
          // grammar null.
          if (vItemDef.fStatus != 1 && vItemDef.fStatus != 2) {
            fItemType.wAddCompilProblem(new HProblem("Error", "system.module.validxml.dtdnotvalid", "L'item contenant la DTD '" + vSysId + "' pour le module '" + fCodeModule + "' nest pas dans un état valide.", null));
            return null;
          } else {
            vIS = fItemType.hGetRepository().hGetContentAccess().hReadStream(vItemDef, vBdpUri, null, fTransaction);
          }
        } catch (Exception e) {
          fItemType.wAddCompilProblem(new HProblem("Error", "system.module.validxml.dtdnotfound", "La ressource définissant la DTD '" + vSysId + "' n'existe pas pour le module '" + fCodeModule + "'.", HLogMgr.hGetMessage(e).hGetString()));
          return null;
        }
        try {
          // Registered with the streams that HXMLInputSource opens lazily for included files, so
          // the finally block below closes all of them together.
          fListStreamOpened.add(vIS);
          XMLInputSource vSaxInput = new XMLInputSource("", vSysId, "intern://", vIS, null);
          WDtdLoader vLoader = new WDtdLoader();
          vLoader.setFeature("http://xml.org/sax/features/validation", true);
          vLoader.setFeature("http://xml.org/sax/features/external-parameter-entities", true);
          vLoader.setFeature("http://xml.org/sax/features/external-general-entities", true);
          // Routes every external entity and included DTD through resolveEntity, so they are read
          // from the repository.
          vLoader.setProperty("http://apache.org/xml/properties/internal/entity-resolver", this);
          vLoader.setErrorHandler(this);
          fDtdGrammar = (DTDGrammar) vLoader.loadGrammar(vSaxInput);
          fXMLEntityManager = vLoader.hGetXMLEntityManager();
          XMLDTDDescription vDTDDescription = (XMLDTDDescription) fDtdGrammar.getGrammarDescription();
          // The root name from the configuration is attached to the grammar's description before
          // the grammar is used for validation.
          vDTDDescription.setRootName(vRootName);
        } catch (Exception e) {
          fItemType.wAddCompilProblem(new HProblem("Error", "system.module.validxml.loadgrammardtd", "Echec au chargement de la DTD.", HLogMgr.hGetMessage(e).hGetString()));
        } finally {
          for (Iterator i = fListStreamOpened.iterator(); i.hasNext();) {
            try {
              ((InputStream) i.next()).close();
            } catch (Exception e) {
            }
          }
          // Cleared so the next load starts with an empty list. Close failures are ignored so that
          // one bad stream does not stop the others from closing.
          fListStreamOpened.clear();
        }

      } finally {
        if (fTransaction != null) {
          try {
            // Runs even after an early return from the lookup above. Commit errors are swallowed,
            // and the field is reset either way.
            fItemType.hGetWorkspace().hTransactionCommit(fTransaction);
          } catch (Throwable e) {
          }
          fTransaction = null;
        }
      }
    }
    return fDtdGrammar;
  }

  /**
   * Paramétrage du schéma xsd, ignoré actuellement.
   */
  void wSetXsdGrammar(String pRootName, String pBdpSpace, String pBdpCode, String pBdpUri) throws Exception {
  }

  /**
   * Résolution des identités <code>XMLResourceIdentifier</code> en sources
   * <code>org.apache.xerces.xni.parser.XMLInputSource</code> à l'aide de la
   * résolution propre à l'Url "intern://". On génère un
   * <code>com.velvevo.m.bdp.module.validxml.HXMLInputSource</code> qui n'ouvre
   * le stream qu'à la demande.
   */
  @Override
  public XMLInputSource resolveEntity(XMLResourceIdentifier pResourceId) throws XNIException, IOException {
    String vExpandedId = pResourceId.getExpandedSystemId();
    XMLInputSource vXIS = null;
    try {
      HRes vRes = new HRes().hParseUrl(vExpandedId);
      HItemDef vItemDef = fItemType.hGetWorkspace().hGetItemDef(vRes.hGetSpace(), vRes.hGetCode(), fTransaction);
      if (vItemDef != null) {
        if (fListDtdAlreadyRead == null) {
          fListDtdAlreadyRead = new ArrayList();
        }
        // Each expanded id is read only once. A DTD shared by several including DTDs is answered
        // with an empty entity on later requests, so its declarations are not read twice.
        if (!fListDtdAlreadyRead.contains(vExpandedId)) {
          fListDtdAlreadyRead.add(vExpandedId);
          fItemType.wAddUsedItem(vItemDef.fUri);
          if (vItemDef.fStatus != 1 && vItemDef.fStatus != 2) {
            fItemType.wAddCompilProblem(new HProblem("Error", "system.module.validxml.includnotvalid", "Le fichier '" + vExpandedId + "' inclus dans '" + pResourceId.getBaseSystemId() + "' pour le module '" + fCodeModule + "' n'est pas dans un état valide.", null));
          } else {
            // The stream is not opened here. It opens on the parser's first getByteStream call and
            // is added to fListStreamOpened.
            vXIS = new HXMLInputSource(null, pResourceId.getLiteralSystemId(), pResourceId.getBaseSystemId());
            ((HXMLInputSource) vXIS).hSetValues(fItemType.hGetRepository().hGetContentAccess(), fTransaction, vItemDef, fItemType.hGetWorkspace().hGetItemType(vItemDef.fUriSs).hGetContentFormat(), vRes.hGetUriRes(), fListStreamOpened, fItemType);
          }
        } else {
          // On dit que c'est une entity vide
          vXIS = new XMLInputSource(pResourceId.getPublicId(), pResourceId.getLiteralSystemId(), pResourceId.getBaseSystemId(), new StringReader(""), "UTF-8");
        }
      } else {
        fItemType.wAddCompilProblem(new HProblem("Error", "system.module.validxml.includnotfound", "Le fichier '" + vExpandedId + "' inclus dans '" + pResourceId.getBaseSystemId() + "' n'existe pas pour le module '" + fCodeModule + "'.", null));
      }
    } catch (Exception e) {
      fItemType.wAddCompilProblem(new HProblem("Error", "system.module.validxml.includfailed", "Le fichier '" + vExpandedId + "' inclus dans '" + pResourceId.getBaseSystemId() + "' n'existe pas pour le module '" + fCodeModule + "'.", HLogMgr.hGetMessage(e).hGetString()));
    }
    // Stays null when the item is missing, not valid, or already read with failure.
    return vXIS;
  }

  /**
   * @see org.apache.xerces.xni.parser.XMLErrorHandler#error(java.lang.String,
   *      java.lang.String, org.apache.xerces.xni.parser.XMLParseException)
   */
  @Override
  public void error(String pArg0, String pArg1, XMLParseException pException) throws XNIException {
    // The problem code combines the Xerces domain and key, for example
    // "system.module.validxml.compil.D_K" for domain D and key K.
    fItemType.wAddCompilProblem(new HProblem("Error", "system.module.validxml.compil." + pArg0 + "_" + pArg1, pException.getLocalizedMessage(), "Ligne: " + pException.getLineNumber() + "\nColonne: " + pException.getColumnNumber()));
  }

  /**
   * @see org.apache.xerces.xni.parser.XMLErrorHandler#fatalError(java.lang.String,
   *      java.lang.String, org.apache.xerces.xni.parser.XMLParseException)
   */
  @Override
  public void fatalError(String pArg0, String pArg1, XMLParseException pException) throws XNIException {
    fItemType.wAddCompilProblem(new HProblem("Error", "system.module.validxml.compil." + pArg0 + "_" + pArg1, pException.getLocalizedMessage(), "Ligne: " + pException.getLineNumber() + "\nColonne: " + pException.getColumnNumber()));
    // Rethrown so that loadGrammar stops. error and warning only record the problem and let
    // loading continue.
    throw pException;
  }

  /**
   * @see org.apache.xerces.xni.parser.XMLErrorHandler#warning(java.lang.String,
   *      java.lang.String, org.apache.xerces.xni.parser.XMLParseException)
   */
  @Override
  public void warning(String pArg0, String pArg1, XMLParseException pException) throws XNIException {
    fItemType.wAddCompilProblem(new HProblem("Warning", "system.validxml.validdtd.compil." + pArg0 + "_" + pArg1, pException.getLocalizedMessage(), "Ligne: " + pException.getLineNumber() + "\nColonne: " + pException.getColumnNumber()));
  }

  /**
   * Vérification de la dtd.
   */
  @Override
  public void wCheckCompilProblems() {
    // Loads the DTD now, so its problems are recorded at compile time rather than on the first
    // item.
    xGetDtdGrammar();
  }

  /**
   * Ajout de contrôles. Un contrôle avec clé remplace le contrôle existant de
   * même clé.
   *
   * @param pControl
   */
  public void wAddControl(XControl pControl, String pKey) {
    // A control with a null key is always appended. A keyed control replaces the first control
    // with the same key in place, so it keeps its position in the run order.
    if (pKey != null) {
      pControl.fKey = pKey;
      XControl vKeyControl;
      for (int i = 0; i < fControls.size(); i++) {
        vKeyControl = (XControl) fControls.get(i);
        if (vKeyControl.fKey != null && pKey.equals(vKeyControl.fKey)) {
          fControls.set(i, pControl);
          return;
        }
      }
    }
    fControls.add(pControl);
  }

  /**
   * Création d'un validateur dédié à la validation d'un Item par rapport à une
   * DTD. Les options sont transmises au parser.
   */
  protected HXmlValidator xGetParser(DTDGrammar pGrammar, XMLEntityManager pXMLEntityManager) {
    HXmlValidator vParser = HXmlValidator.hCreateXmlValidator(pGrammar, pXMLEntityManager);
    if (pGrammar != null) {
      // validation with the cached grammar
      vParser.setFeature("http://xml.org/sax/features/validation", true);
    } else {
      // no grammar: no validation, no external loading
      vParser.setFeature("http://xml.org/sax/features/validation", false);
      vParser.setFeature("http://apache.org/xml/features/validation/dynamic", false);
      vParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
      vParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      vParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }
    return vParser;
  }

  /**
   * Détruit un validateur xml après usage.
   */
  protected void xFreeParser(HXmlValidator pParser) {
    pParser.cleanup();
  }

}
