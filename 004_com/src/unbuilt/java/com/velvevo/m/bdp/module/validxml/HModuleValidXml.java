/*
 * Validates the XML prolog of a resource against a list of configured controls. hFillItem borrows
 * a pooled Piccolo reader and parses the stream once with an XValidXmlHandler, which records parse
 * problems on the item. It then runs each control in insertion order against that handler, which
 * exposes the version and encodings the parser saw. The loader adds controls through wAddControl,
 * where a shared key replaces an earlier control. Each control reports its own code, message and
 * detail as an error or a warning, and parser failures become content errors on the item rather
 * than exceptions.
 */
package com.velvevo.m.bdp.module.validxml;

import com.bluecast.xml.Piccolo;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.HModule;
import com.velvevo.m.bdp.module.genitem.IHModuleGenItem;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.s.fw.util.xml.HXPathContextDyn;
import com.velvevo.xsldtm.xml.dtm.DTM;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.xml.sax.InputSource;

/**
 * Valide une ressource par rapport à un ensemble de controles déclarés au niveau du loader : {@link HModuleValidXmlLoader}
 * 
 */
public class HModuleValidXml extends HModule implements IHModuleGenItem {
  /**
   * Ordered list of XControl instances. Insertion order is the order in which they run, and a
   * keyed replacement keeps the old position.
   */
  protected List fControls = new ArrayList();
  protected ArrayList fPoolParsers = new ArrayList();
  protected IHTransaction fTransaction = null;

  public HModuleValidXml(IHItemType xiItemType, String xiCodeModule) {
    super(xiItemType, xiCodeModule);
  }

  @Override
  public int hGetParametersType() {
    return 1;
  }

  @Override
  public void hFillItem(IHItem xiItem, InputStream xiinStream) throws Exception {
    // The reader comes from a shared pool and must go back through hFreeXmlReader. The finally
    // block does this on every path, including when parsing throws.
    Piccolo lParser = (Piccolo)HPoolXmlReader.hGet().hGetXmlReader(false, false);
    try {
      InputSource lSource = new InputSource(xiinStream);
      XValidXmlHandler lHandlerParser = new XValidXmlHandler(lParser, xiItem);
      lParser.setContentHandler(lHandlerParser);
      lParser.setErrorHandler(lHandlerParser);
      // Parsing must finish before the controls run, because the version and encodings they check
      // are values the parser records while reading the document.
      lParser.parse(lSource);
      // Controle sur le parseur
      for (int index = 0; index < fControls.size(); index++) {
        ((XControl)fControls.get(index)).hValidateItem(this, lHandlerParser, xiItem);
      }
    } catch (IOException e) {
      xiItem.hAddContentError("system.parser.ioexception", "Ce fichier est probablement mal encodé.", e.getMessage());
    } catch (Exception e) {
      // A fatal parse error also ends up here, since the handler records it and then rethrows. The
      // item therefore gets two errors, the handler's one with line and column and then this one,
      // and no control runs for that document.
      xiItem.hAddContentError("system.parser.exception", "Impossible de lire ce fichier XML.", e.toString());
    } finally {
      HPoolXmlReader.hGet().hFreeXmlReader(lParser);
    }
  }

  /**
   * This module does all its work in the stream overload above, and the DTM overload is left
   * empty.
   */
  @Override
  public void hFillItem(IHItem xiItem, HXPathContextDyn xiDynParams, DTM xiDtmParams) throws Exception {
  }

  /**
   * A control with a null key is always appended and can never be replaced. With a key, the first
   * stored control carrying the same key is swapped in place: adding keys a, b and then a again
   * leaves two controls, the new a first and b second.
   */
  public void wAddControl(XControl xiControl, String xiCle) {
    if (xiCle != null) {
      xiControl.fKey = xiCle;
      // Un controle de même clé est remplacé
      for (int index = 0; index < fControls.size(); index++) {
        XControl lControl = (XControl)fControls.get(index);
        if (lControl.fKey != null && xiCle.equals(lControl.fKey)) {
          fControls.set(index, xiControl);
          return;
        }
      }
    }
    fControls.add(xiControl);
  }

  /**
   * Base for the declaration controls. The problem fields stay null until the loader fills them
   * from an alerte or erreur tag nested in the control's tag.
   */
  public abstract static class XControl {

    protected String fKey = null;
    protected String fTypeProblem = null;
    protected String fCodeProblem = null;
    protected String fMessageProblem = null;
    protected String fDetailProblem = null;

    public abstract void hValidateItem(HModuleValidXml xiModule, XValidXmlHandler xiHandler, IHItem xiItem);

    public void hSetProblem(String xiTypeProblem, String xiCodeProblem, String xiMessageProblem, String xiDetailProblem) {
      fTypeProblem = xiTypeProblem;
      fCodeProblem = xiCodeProblem;
      fMessageProblem = xiMessageProblem;
      fDetailProblem = xiDetailProblem;
    }

    /**
     * The type is compared by reference with the literal "Error" to report a content error.
     * Anything else, including a null type when no alerte or erreur tag was given, reports a
     * warning.
     */
    protected void xAddProblem(IHItem xiItem) {
      if (fTypeProblem == "Error") {
        xiItem.hAddContentError(fCodeProblem, fMessageProblem, fDetailProblem);
      } else {
        xiItem.hAddContentWarning(fCodeProblem, fMessageProblem, fDetailProblem);
      }
    }

  }
  
  /**
   * (module validxml (declarationXml [aucuneDeclaration])*)
   * Controle l'absence de la déclaration XML au début d'un fichier XML.
   */
  public static class XControlNoDeclXml extends XControl {

    @Override
    public void hValidateItem(HModuleValidXml xiModule, XValidXmlHandler xiHandler, IHItem xiItem) {
      if (xiHandler.getVersion() == null) {
        // Le fichier ne commence pas par une déclaration XML.
        xAddProblem(xiItem);
      }
    }

  }

  /**
   * (module validxml (declarationXml [encodingInitial (op, valeurs)])*)
   */
  public static class XControlInitialEncoding extends XControl {

    public static final String EQ = "egal";
    public static final String DIFF = "diff";
    public static final String VALUE_NULL = "null";

    protected String fOp = EQ;
    protected boolean fNullInList = false;
    protected List fValues = new ArrayList();

    /**
     * Any operator other than "diff" keeps the "egal" default. Values are split on commas and
     * trimmed, and the token "null" sets a flag instead of joining the list, so "UTF-8, null
     * ,ISO-8859-1" gives fValues [UTF-8, ISO-8859-1] with fNullInList true.
     */
    public XControlInitialEncoding(String xiOp, String xiValues) {
      if (xiOp.equals(DIFF)) {
        fOp = DIFF;
      }
      String lValueOne = null;
      StringTokenizer lTokeninierCoteMoitse = new StringTokenizer(xiValues, ",");
      while (lTokeninierCoteMoitse.hasMoreTokens()) {
        lValueOne = lTokeninierCoteMoitse.nextToken().trim();
        if (lValueOne.equals(VALUE_NULL)) {
          fNullInList = true;
        } else {
          fValues.add(lValueOne);
        }
      }
    }

    @Override
    public void hValidateItem(HModuleValidXml xiModule, XValidXmlHandler xiHandler, IHItem xiItem) {
      String lEncoding = null;
      lEncoding = xiHandler.getEncoding();
      // The normalised encoding is what gets checked.
      if (!lEncoding.regionMatches(true, 0, "Unicode", 0, 7)) {
        // L'encoding déclaré est traité par un filtre particulier, mais l'encoding de base c'est Utf-8
        lEncoding = "UTF-8";
      }
      xValidateItem(lEncoding, xiItem);
    }

    protected void xValidateItem(String xiEncodingTraite, IHItem xiItem) {
      // With "egal" a problem is raised when the encoding is in the list, and with "diff" when it
      // is not. fOp only ever holds one of the two constants, so the reference comparisons select
      // the case. For example, with op "diff" and values "UTF-8", the encoding "ISO-8859-1" is not
      // found, so the problem is added. A null encoding is judged against the "null" entry instead
      // of the list.
      if (xiEncodingTraite != null) {
        boolean lFound = false;
        for (int index = 0; index < fValues.size(); index++) {
          String lValue = (String)fValues.get(index);
          if (lValue.equals(xiEncodingTraite)) {
            lFound = true;
            break;
          }
        }
        if (lFound && fOp == EQ) {
          xAddProblem(xiItem);
        } else {
          if (!lFound && fOp == DIFF) {
            xAddProblem(xiItem);
          }
        }
      } else {
        // Il n'y a pas de déclaration d'encodage.
        if (fNullInList && fOp == EQ) {
          xAddProblem(xiItem);
        } else {
          if (!fNullInList && fOp == DIFF) {
            xAddProblem(xiItem);
          }
        }
      }
    }
  }

  /**
   * (module validxml (declarationXml [encodingDeclare (op, valeurs)])*)
   */
  public static class XControlDeclaredEncoding extends XControlInitialEncoding {

    public XControlDeclaredEncoding(String xiOp, String xiValues) {
      super(xiOp, xiValues);
    }

    @Override
    public void hValidateItem(HModuleValidXml xiModule, XValidXmlHandler xiHandler, IHItem xiItem) {
      // The declared encoding is passed as received, without the parent's Unicode/UTF-8 mapping,
      // so a null value is judged by the "null" entry of the value list.
      xValidateItem(xiHandler.getDeclaredEncoding(), xiItem);
    }
  }

}
