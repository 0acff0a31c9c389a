/*
 * Renders an outline of dialogs as XML, either as a nested tree of entries or as a one-element
 * progress summary. The traversal rules and the output mode come from an outlineDef fragment,
 * which the nested SAX handler reads straight into the walker and the fResult field. At render
 * time xGetValue points the walker at the requesting dialog and walks depth-first, either writing
 * entries or counting seen and not-seen nodes. wSetComposant returns this same instance, so the
 * walker is state shared by every caller and rendering is serialized.
 */
package com.velvevo.m.ge.donnee;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.HContextDonnee;
import com.velvevo.m.co.donnee.IAgentData;
import com.velvevo.m.co.donnee.IHContextDonnee;
import com.velvevo.m.co.donnee.WDonnee;
import com.velvevo.m.co.donnee.XSaxHandlerDonnees;
import com.velvevo.m.ge.agent.OutlineWalker;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;
import com.velvevo.s.fw.util.xml.IHXmlWriter;
import com.velvevo.s.fw.utils.HDouble;
import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.ISrcAliasResolver;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.xsldom.xml.utils.PrefixResolverStatic;
import com.velvevo.xsldom.xpath.XPathContext;

import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WDonneeOutline extends WDonnee implements Cloneable {

  public static final String RESULT_TREECONTENT = "treeContent";
  public static final String RESULT_PROGRESSSTATUS = "progressStatus";

  /**
   * Configured once by XSaxHandler while the definition is parsed, then reused and repositioned on
   * every render.
   */
  protected OutlineWalker fWalker = new OutlineWalker();
  /**
   * Output mode; stays treeContent unless the definition contains a progressStatus element, and
   * the last such element parsed wins.
   */
  protected String fResult = RESULT_TREECONTENT;

  @Override
  public int getLevel() throws Exception {
    return 3;
  }

  @Override
  public final String getString(IHDialog pDialog, Object pContexte, Object pAgentRef) throws Exception {
    String lString = "";
    // The writer is borrowed from a pool, so the text is copied out with substring before the
    // finally block hands the writer back for reuse.
    StringWriter lWriter = HPoolBuffer.get().hGetStringWriter();
    try {
      xGetValue(pDialog, pContexte, pAgentRef, lWriter);
      return lWriter.getBuffer().substring(0);
    } finally {
      HPoolBuffer.get().hFreeStringWriter(lWriter);
    }
  }

  @Override
  public final boolean isResRef(IHDialog pDialog, Object pContexte, Object pAgentRef) throws Exception {
    return false;
  }

  @Override
  public final String getUrlRes(IHDialog pDialog, Object pContexte, Object pAgentRef) throws Exception {
    // isResRef always answers false, so callers are not expected to ask for a static URL; the
    // output depends on the dialog being rendered.
    throw new Exception("Cette donnée n'est pas une ressource statique.");
  }

  @Override
  public final void writeValue(Writer pWriter, IHDialog pDialog, Object pContexte, Object pAgentRef) throws Exception {
    xGetValue(pDialog, pContexte, pAgentRef, pWriter);
  }

  @Override
  public boolean wSetValueParSaxHandler(IHComposantType pFc, FragmentSaxHandlerBase pValueSaxHandler, IHContextDonnee pContextDonnee) throws Exception {
    // The handler takes over the child events of the enclosing reader, so the definition is read
    // inline from the surrounding document.
    XSaxHandler lSH = new XSaxHandler(this, pFc);
    lSH.initSaxHandlerForChildren(pValueSaxHandler.getXMLReader());
    lSH.hSetContextDonnee(pContextDonnee);
    return true;
  }

  @Override
  public void wSetValueParRef(IHComposantType pFc, ISrcNode pSource) throws Exception {

    XMLReader lSaxReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    Object lValeur = null;
    InputStream lIS = null;
    lIS = pSource.newInputStream(false);
    try {
      // pFc must also implement ISrcAliasResolver, or this cast throws ClassCastException.
      SrcFeaturePaths.SrcNodeResolver lResolver = SrcFeaturePaths.newSrcNodeResolver(pSource, (ISrcAliasResolver) pFc);
      lSaxReader.setEntityResolver(lResolver);
      InputSource lSaxInput = new InputSource(lIS);
      lSaxInput.setSystemId(SrcFeaturePaths.getXmlSystemId(pSource));
      XSaxHandler lSH = new XSaxHandler(this, pFc);
      lSH.initSaxHandlerForRoot(lSaxReader);
      lSH.hSetContextDonnee(new HContextDonnee(lResolver, new PrefixResolverStatic(null)));
      lSaxReader.setContentHandler(lSH);
      lSaxReader.parse(lSaxInput);
    } finally {
      if (lIS != null)
        lIS.close();
      HPoolXmlReader.hGet().hFreeXmlReader(lSaxReader);
    }
  }

  @Override
  public final IAgentData wSetComposant(IWComposant pComposant, XPathContext pContext) throws Exception {
    return this;
  }

  /**
   * Synchronized because setCurrentDialog and every goto call move the single shared walker;
   * overlapping renders of one instance would corrupt each other's position.
   */
  protected final synchronized void xGetValue(IHDialog pDialog, Object pContexte, Object pAgentRef, Writer pOut) throws Exception {
    fWalker.setCurrentDialog((IWADialog) pDialog);

    IHXmlWriter lWriter = new HXmlWriterIO(pOut);
    // Any mode value other than the two constants writes nothing.
    if (fResult == RESULT_TREECONTENT) {
      lWriter.hWriteOpenTag(RESULT_TREECONTENT);

      // The walker's top-level nodes become sibling entry elements directly under treeContent.
      if (fWalker.gotoFirstChild()) {
        do {
          xPublishOutlineXml(lWriter);
        } while (fWalker.gotoNextSibling());
      }
      lWriter.hWriteCloseTag(RESULT_TREECONTENT);

    } else if (fResult == RESULT_PROGRESSSTATUS) {
      lWriter.hWriteStartTag("progressStatus");

      HDouble lSeen = new HDouble();
      HDouble lNotSeen = new HDouble();
      if (fWalker.gotoFirstChild()) {
        do {
          xComputeProgressStatus(false, lSeen, lNotSeen);
        } while (fWalker.gotoNextSibling());
      }

      // Example: 3 seen and 3 not seen give a ratio of 0.5, so total is 6 and percent is 50;
      // counts are rounded to whole numbers only when written.
      double lRatio = lSeen.fDouble / (lSeen.fDouble + lNotSeen.fDouble);

      lWriter.hWriteAttribut("seen", Long.toString(Math.round(lSeen.fDouble)));
      lWriter.hWriteAttribut("notSeen", Long.toString(Math.round(lNotSeen.fDouble)));
      lWriter.hWriteAttribut("total", Long.toString(Math.round(lSeen.fDouble + lNotSeen.fDouble)));
      lWriter.hWriteAttribut("ratio", Double.toString(lRatio));
      lWriter.hWriteAttribut("percent", Long.toString(Math.round(lRatio * 100)));
      lWriter.hWriteEndEmptyTag();
    }
  }

  /**
   * Writes one entry for the walker's current node, then recurses into its children so that
   * nesting follows the walker's depth-first order.
   */
  protected void xPublishOutlineXml(IHXmlWriter pWriter) throws Exception {
    pWriter.hWriteStartTag("entry");
    pWriter.hWriteAttribut("dialog", fWalker.getDialogUrl());
    pWriter.hWriteAttribut("title", fWalker.getAgent().hGetIntitule(fWalker.getCurrentDialog()));
    pWriter.hWriteAttribut("position", fWalker.getPosition());
    pWriter.hWriteEndOpenTag();
    // The description is written as raw XML, not escaped as text.
    pWriter.hWriteXmlFragment(fWalker.getAgent().hGetDescriptif(fWalker.getCurrentDialog()));
    if (fWalker.gotoFirstChild()) {
      do {
        xPublishOutlineXml(pWriter);
      } while (fWalker.gotoNextSibling());
    }
    pWriter.hWriteCloseTag("entry");
  }

  /**
   * Counts the walker's current node and its subtree. In not-seen mode every node below is counted
   * as not seen; otherwise the node is seen, and its position decides how its children are
   * counted.
   */
  protected void xComputeProgressStatus(boolean pUnconsulted, HDouble pSeen, HDouble pNotSeen) throws Exception {
    // Pour calculer les statistiques...
    if (pUnconsulted) {
      pNotSeen.hIncreaseOne();

      if (fWalker.gotoFirstChild()) {
        do {
          xComputeProgressStatus(true, pSeen, pNotSeen);
        } while (fWalker.gotoNextSibling());
      }
    } else {
      pSeen.hIncreaseOne();
      String lStatus = fWalker.getPosition();

      // A node on the path above the current one: children before the path count as seen, and once
      // a child reads back a path position, the following siblings switch to not-seen mode.
      if (lStatus == "ancestor" || lStatus == "parent" || lStatus == "root") {
        // Un ascendant : les enfants avant le chemin courant sont comptés comme consultés
        pUnconsulted = false;
        if (fWalker.gotoFirstChild()) {
          xComputeProgressStatus(pUnconsulted, pSeen, pNotSeen);
          lStatus = fWalker.getPosition();
          pUnconsulted = (lStatus == "ancestor" || lStatus == "parent" || lStatus == "current" || lStatus == "root");

          // Example: root has children A, B (current) and C, and C has two children; root, A and B
          // are seen, while C and its two children are not seen, giving 3 and 3.
          while (fWalker.gotoNextSibling()) {
            xComputeProgressStatus(pUnconsulted, pSeen, pNotSeen);
            if (!pUnconsulted) {
              // Comme on ne sait plus vraiment si on est sur un noeud non consommé, on ne change par l'état si le mode non consommé est actif.
              lStatus = fWalker.getPosition();
              // In this branch the flag can only go from false to true, so a later sibling never
              // switches back to seen.
              pUnconsulted = (lStatus == "ancestor" || lStatus == "parent" || lStatus == "current" || lStatus == "root");

            }
          }
        }
      } else if (lStatus == "current") {
        // Everything below the current node counts as not seen.
        if (fWalker.gotoFirstChild()) {
          pUnconsulted = true;
          xComputeProgressStatus(pUnconsulted, pSeen, pNotSeen);
          while (fWalker.gotoNextSibling()) {
            xComputeProgressStatus(pUnconsulted, pSeen, pNotSeen);
          }
        }
      } else {
        // Any other position is off the path; its children inherit the flag, which is false here,
        // so they count as seen.
        if (fWalker.gotoFirstChild()) {
          xComputeProgressStatus(pUnconsulted, pSeen, pNotSeen);
          while (fWalker.gotoNextSibling()) {
            xComputeProgressStatus(pUnconsulted, pSeen, pNotSeen);
          }
        }
      }
    }
  }

  public static class XSaxHandler extends XSaxHandlerDonnees {

    public final static String TAG_ROOT_DONNEE = "outlineDef";
    public final static String TAG_STARTINGPOINT = "startingPoint";
    public final static String TAG_UNCLEFROM = "uncleFrom";
    public final static String TAG_UNCLETO = "uncleTo";
    public final static String TAG_UNCLEDESC = "uncleDesc";
    public final static String TAG_CURRENTDESC = "currentDesc";
    public final static String TAG_STOPCOMPTYPE = "stopCompType";

    /**
     * Last block element opened, used to route stopCompType; xEndElement does not clear it, so a
     * stopCompType placed after a block closes still applies to that block.
     */
    String fCurrentBlock;
    private final WDonneeOutline fDonnee;

    public XSaxHandler(WDonneeOutline pDonnee, IHComposantType pCT) {
      super(pCT);
      fDonnee = pDonnee;
      fCurrentBlock = null;
    }

    @Override
    protected boolean xStartElement(String namespaceURI, String localName, String qName, Attributes atts) throws Exception {
      // Each block element sets the walker rule directly from its attributes, with defaults that
      // differ by block, for example dir 1 for startingPoint and 0 for the uncle bounds.
      if (localName == TAG_STARTINGPOINT) {
        fCurrentBlock = localName;
        fDonnee.fWalker.setStartingPoint(getDir(atts, (short) 1), getOffset(atts, 0), getInclude(atts, true));
      } else if (localName == TAG_UNCLEFROM) {
        fCurrentBlock = localName;
        fDonnee.fWalker.setUncleFrom(getDir(atts, (short) 0), getOffset(atts, 0));
      } else if (localName == TAG_UNCLETO) {
        fCurrentBlock = localName;
        fDonnee.fWalker.setUncleTo(getDir(atts, (short) 0), getOffset(atts, 0));
      } else if (localName == TAG_UNCLEDESC) {
        fCurrentBlock = localName;
        fDonnee.fWalker.setUncleDesc(getDepth(atts, 1073741823), getDepthFrom(atts, (short) 8));
      } else if (localName == TAG_CURRENTDESC) {
        fCurrentBlock = localName;
        fDonnee.fWalker.setCurrDesc(getDepth(atts, 1073741823), getDepthFrom(atts, (short) 4));
      } else if (localName == TAG_STOPCOMPTYPE) {
        // A stopCompType seen before any block element matches none of the branches and is
        // ignored.
        if (fCurrentBlock == TAG_STARTINGPOINT) {
          fDonnee.fWalker.addStartingPointStopOnCompType(atts.getValue("code"), getInclude(atts, true));
        } else if (fCurrentBlock == TAG_UNCLEFROM) {
          fDonnee.fWalker.addUncleFromStopOnCompType(atts.getValue("code"), getInclude(atts, true));
        } else if (fCurrentBlock == TAG_UNCLETO) {
          fDonnee.fWalker.addUncleToStopOnCompType(atts.getValue("code"), getInclude(atts, true));
        } else if (fCurrentBlock == TAG_UNCLEDESC) {
          fDonnee.fWalker.addUncleDescStopOnCompType(atts.getValue("code"), getInclude(atts, true));
        } else if (fCurrentBlock == TAG_CURRENTDESC) {
          fDonnee.fWalker.addCurrDescStopOnCompType(atts.getValue("code"), getInclude(atts, true));
        }

      } else if (localName == RESULT_TREECONTENT) {
        fDonnee.fResult = RESULT_TREECONTENT;
      } else if (localName == RESULT_PROGRESSSTATUS) {
        fDonnee.fResult = RESULT_PROGRESSSTATUS;
      }
      return true;
    }

    @Override
    protected void xEndElement(String namespaceURI, String pLocalName, String pQName) throws Exception {
    }

    /**
     * Maps none to 0 and up to 2; any other present value, including a misspelling, gives 1.
     */
    protected short getDir(Attributes pAtts, short pDefault) {
      String lAttr = pAtts.getValue("dir");
      if (lAttr == null) {
        return pDefault;
      } else if (lAttr.equals("none")) {
        return 0;
      } else if (lAttr.equals("up")) {
        return 2;
      } else
        return 1;

    }

    /**
     * The keyword max gives the same large constant that getDepth uses for noLimit; any other
     * value must parse as an integer, or NumberFormatException stops the parse.
     */
    protected int getOffset(Attributes pAtts, int pDefault) {
      String lAttr = pAtts.getValue("offset");
      if (lAttr == null) {
        return pDefault;
      } else if (lAttr.equals("max")) {
        return 1073741823;
      } else {
        return Integer.parseInt(lAttr);
      }
    }

    protected int getDepth(Attributes pAtts, int pDefault) {
      String lAttr = pAtts.getValue("depth");
      if (lAttr == null) {
        return pDefault;
      } else if (lAttr.equals("noLimit")) {
        return 1073741823;
      } else {
        return Integer.parseInt(lAttr);
      }
    }

    /**
     * Only the exact value y means true; any other present value means false, whatever the
     * default.
     */
    protected boolean getInclude(Attributes pAtts, boolean pDefault) {
      String lAttr = pAtts.getValue("include");
      if (lAttr == null) {
        return pDefault;
      } else {
        boolean lInclude = lAttr.equals("y");
        return lInclude;
      }
    }

    /**
     * Only the value current gives 4; any other present value gives 8.
     */
    protected short getDepthFrom(Attributes pAtts, short pDefault) {
      String lAttr = pAtts.getValue("depthFrom");
      if (lAttr == null) {
        return pDefault;
      } else {
        if (lAttr.equals("current"))
          return 4;
        else
          return 8;
      }
    }
  }

  @Override
  protected final void xInitDonneeFc(IHComposantType pComposantType) throws Exception {
  }

}
