/*
 * Computes a dialog URL by moving an OutlineWalker away from the current dialog through a sequence
 * of navigation steps read from a navOutlineDef XML definition. Each Step moves the walker in one
 * direction and skips entries whose component type fails its allow or exclude list. A step fails
 * when the walker cannot move any further. XSaxHandler builds the main steps and the ifNone
 * alternatives. xGetValue tries the main steps, then each alternative in turn, always starting
 * from the current dialog. It returns the walker's dialog URL, or an empty string when every
 * attempt fails.
 */
package com.velvevo.m.ge.donnee;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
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
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.ISrcAliasResolver;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.xsldom.xml.utils.PrefixResolverStatic;
import com.velvevo.xsldom.xpath.XPathContext;

import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WDonneeNavOutline extends WDonnee implements Cloneable {
  
  /**
   * fDirDown is true unless the dir attribute is exactly "up". When fIncludeCompType is null,
   * every entry is accepted.
   */
  public static abstract class Step {
    boolean fDirDown;
    String [] fIncludeCompType = null;
    boolean fCompTypeAllowed = true;
    
    public abstract boolean exec(OutlineWalker pWalker) throws Exception;
    
    /**
     * In allow mode, an entry passes only if its component type code equals one of the listed
     * codes. In exclude mode, a match rejects the entry. For example, with the list {"a"} in
     * exclude mode, type "a" is refused and type "b" passes.
     */
    protected boolean isEntryAllowed (OutlineWalker pWalker) throws Exception {
      if (fIncludeCompType != null) {
        if (fCompTypeAllowed) {
          String type = pWalker.getAgent().hGetComposant().hGetComposantType().hGetCode();
          for (int i=0;i<fIncludeCompType.length;i++)
            if (type.equals(fIncludeCompType[i]))
              return true;
          return false;
        } else {
          String type = pWalker.getAgent().hGetComposant().hGetComposantType().hGetCode();
          for (int i=0;i<fIncludeCompType.length;i++)
            if (type.equals(fIncludeCompType[i]))
              return false;
          return true;
        }
      }
      return true;
    }
  }
  
  /**
   * fOffset counts how many accepted entries to pass. Going up, the walker moves to the parent,
   * keeps climbing past rejected entries, and repeats this fOffset times; with offset 2 it ends on
   * the second accepted ancestor. Going down, it starts at the root and descends with
   * gotoChildAncestor, counting accepted entries the same way. An offset of 1 or less gives just
   * the first accepted entry.
   */
  public static class AncestorStep extends Step {
    int fOffset = 1;
    public boolean exec(OutlineWalker pWalker) throws Exception {
      if (fDirDown) {
        pWalker.gotoRoot();
        while (! isEntryAllowed(pWalker)) {
          if (! pWalker.gotoChildAncestor()) return false;
        }
        for (int i=1;i<fOffset;i++) {
          if (! pWalker.gotoChildAncestor()) return false;
          while (! isEntryAllowed(pWalker)) {
            if (! pWalker.gotoChildAncestor()) return false;
          }
        }
      } else {
        if (! pWalker.gotoParent()) return false;
        while (! isEntryAllowed(pWalker)) {
          if (! pWalker.gotoParent()) return false;
        }
        for (int i=1;i<fOffset;i++) {
          if (! pWalker.gotoParent()) return false;
          while (! isEntryAllowed(pWalker)) {
            if (! pWalker.gotoParent()) return false;
          }
        }
      }
      return true;
    }
  }
  
  /**
   * Down selects the first accepted child, scanning forward from the first child. Up selects the
   * last accepted child, scanning backward from the last child.
   */
  public static class ChildStep extends Step {
    public boolean exec(OutlineWalker pWalker) throws Exception {
      if (fDirDown) {
        if (! pWalker.gotoFirstChild()) return false;
        while (! isEntryAllowed(pWalker)) {
          if (! pWalker.gotoNextSibling()) return false;
        }
      } else {
        if (! pWalker.gotoLastChild()) return false;
        while (! isEntryAllowed(pWalker)) {
          if (! pWalker.gotoPreviousSibling()) return false;
        }
      }
      return true;
    }
  }

  /**
   * Moves at least one sibling forward, or backward when going up, and keeps moving until an
   * accepted sibling is reached. It fails when there are no siblings left.
   */
  public static class SiblingStep extends Step {
    public boolean exec(OutlineWalker pWalker) throws Exception {
      if (fDirDown) {
        if (! pWalker.gotoNextSibling()) return false;
        while (! isEntryAllowed(pWalker)) {
          if (! pWalker.gotoNextSibling()) return false;
        }
      } else {
        if (! pWalker.gotoPreviousSibling()) return false;
        while (! isEntryAllowed(pWalker)) {
          if (! pWalker.gotoPreviousSibling()) return false;
        }
      }
      return true;
    }
  }

  /**
   * Enters the first child, or the last child when going up, and then walks in document order with
   * gotoNext or gotoPrevious until an entry is accepted. The step fails if the walk cannot move,
   * or if it comes back to the agent it started from.
   */
  public static class DescendantStep extends Step {
    public boolean exec(OutlineWalker pWalker) throws Exception {
      if (fDirDown) {
        IWAgent agent = pWalker.getAgent();
        if (! pWalker.gotoFirstChild()) return false;
        while (! isEntryAllowed(pWalker)) {
          if (! pWalker.gotoNext())  return false;
          if (pWalker.getAgent() == agent) return false;
        }
      } else {
        IWAgent agent = pWalker.getAgent();
        if (! pWalker.gotoLastChild()) return false;
        while (! isEntryAllowed(pWalker)) {
          if (! pWalker.gotoPrevious()) return false;
          if (pWalker.getAgent() == agent) return false;
        }
      }
      return true;
    }
  }

  /**
   * Like SiblingStep, but it moves with gotoNext or gotoPrevious, which are not limited to
   * siblings.
   */
  public static class NextStep extends Step {
    public boolean exec(OutlineWalker pWalker) throws Exception {
      if (fDirDown) {
        if (! pWalker.gotoNext())  return false;
        while (! isEntryAllowed(pWalker)) {
          if (! pWalker.gotoNext()) return false;
        }
      } else {
        if (! pWalker.gotoPrevious()) return false;
        while (! isEntryAllowed(pWalker)) {
          if (! pWalker.gotoPrevious()) return false;
        }
      }
      return true;
    }
  }
  
  /**
   * New steps are appended to fCurrentStepList. Each ifNone element moves the current list into
   * fClosedStepList and starts an empty one. For example, child, ifNone, sibling, ifNone, ancestor
   * gives fSteps = [child] and fIfNoneSteps = [[sibling], [ancestor]].
   */
  public static class XSaxHandler extends XSaxHandlerDonnees {

    public static final String TAG_ROOT_DONNEE = "navOutlineDef";

    public static final String ATT_DIALOG = "dialog";
    public static final String ATT_DIR = "dir";
    public static final String ATT_OFFSET= "offset";
    public static final String ATT_CODE = "code";
    
    public static final String TAG_ANCESTOR = "ancestor";
    public static final String TAG_CHILD = "child";
    public static final String TAG_SIBLING = "sibling";
    public static final String TAG_DESCENDANT = "descendant";
    public static final String TAG_NEXT = "next";
    public static final String TAG_IFNONE = "ifNone";
    public static final String TAG_ALLOWCOMPTYPE = "allowCompType";
    public static final String TAG_EXCLUDECOMPTYPE = "excludeCompType";
    
    protected List fCurrentStepList;
    protected List fClosedStepList;
    protected List fCompTypeList;
    protected boolean fCompTypAllowed;
    private final WDonneeNavOutline fOutline;
    
    public XSaxHandler(WDonneeNavOutline pOutlineM, IHComposantType pClType) {
      super(pClType);
      fOutline = pOutlineM;
      fCurrentStepList = new ArrayList();
      fClosedStepList = null;
      fCompTypeList = null;
      fCompTypAllowed = true;
    }

    protected void xEndElement(String uri, String localName, String name) throws Exception {
      if (localName == TAG_ROOT_DONNEE) {
        List stepList = fClosedStepList != null
            ? (List) fClosedStepList.get(0)
            : fCurrentStepList;
        fOutline.fSteps = (Step[]) stepList.toArray(new Step[stepList.size()]);
        if (fClosedStepList != null) {
          int size = fClosedStepList.size() - 1;
          // There are size+1 slots: the closed lists after the first one, which holds the main
          // steps, plus the list still open. With three closed lists, size is 2, and the slots
          // receive closed[1], closed[2] and the current list.
          fOutline.fIfNoneSteps = new Step[size + 1][];
          for (int i = 1; i <= size; i++) {
            List ifNoneStepList = (List) fClosedStepList.get(i);
            fOutline.fIfNoneSteps[i-1]
                = (Step[]) ifNoneStepList
                    .toArray(new Step[ifNoneStepList.size()]);
          }
          fOutline.fIfNoneSteps[size]
              = (Step[]) fCurrentStepList
                  .toArray(new Step[fCurrentStepList.size()]);
        }
      } else if (
          localName == TAG_ANCESTOR
          || localName == TAG_CHILD
          || localName == TAG_DESCENDANT
          || localName == TAG_NEXT
          || localName == TAG_SIBLING) {
        // Codes collected from allowCompType and excludeCompType children are attached on the
        // closing tag to the most recently added step. The list is then cleared so that the next
        // step starts without any codes.
        if (fCompTypeList != null && fCompTypeList.size() > 0) {
          Step step = (Step) fCurrentStepList.get(fCurrentStepList.size()-1);
          step.fIncludeCompType
              = (String[]) fCompTypeList.toArray(new String[fCompTypeList.size()]);
          step.fCompTypeAllowed = fCompTypAllowed;
          fCompTypeList.clear();
        }
      }
    }
    
    protected boolean xStartElement(String uri, String localName, String name, Attributes attributes) throws Exception {
      if (localName == TAG_ANCESTOR) {
        AncestorStep aStep = new AncestorStep();
        initStep(aStep, attributes);
        aStep.fOffset = getOffset(attributes);
      } else if (localName == TAG_CHILD) {
        initStep(new ChildStep(), attributes);
      } else if (localName == TAG_DESCENDANT) {
        initStep(new DescendantStep(), attributes);
      } else if (localName == TAG_NEXT) {
        initStep(new NextStep(), attributes);
      } else if (localName == TAG_SIBLING) {
        initStep(new SiblingStep(), attributes);
      } else if (localName == TAG_ALLOWCOMPTYPE || localName == TAG_EXCLUDECOMPTYPE) {
        // If allow and exclude elements are mixed within one step, the last one seen sets the mode
        // for all of its collected codes.
        fCompTypAllowed = (localName == TAG_ALLOWCOMPTYPE);
        if (fCompTypeList == null) {
          fCompTypeList = new ArrayList();
        }
        // A missing or empty code is ignored. If no code is left, the step keeps accepting every
        // entry.
        String code = attributes.getValue(ATT_CODE);
        if (code != null && code.length()>0) {
          fCompTypeList.add(code);
        }
      } else if (localName == TAG_IFNONE) {
        if (fClosedStepList == null) {
          fClosedStepList = new ArrayList();
        }
        fClosedStepList.add(fCurrentStepList);
        fCurrentStepList = new ArrayList();
      }
      return true;
    }
    
    protected void initStep(Step pStep, Attributes attributes) {
      fCurrentStepList.add(pStep);
      pStep.fDirDown = getDirDown(attributes);
    }
    
    protected boolean getDirDown(Attributes attributes) {
      String dir = attributes.getValue(ATT_DIR);
      if (dir == null) {
        return true;
      }
      return (! dir.equals("up"));
    }
    
    protected int getOffset(Attributes attributes) {
      String offset = attributes.getValue(ATT_OFFSET);
      if (offset == null || offset.length() == 0) {
        return 1;
      }
      // A non-numeric offset makes Integer.parseInt throw NumberFormatException, which aborts the
      // parse.
      return Integer.parseInt(offset);
    }

  }

  /** Parcours de l'outline. */
  protected OutlineWalker fWalker;

  /** Les étapes de navigation. */
  protected Step[] fSteps = null;

  /**
   * Stays null unless the definition contains at least one ifNone element.
   */
  protected Step[][] fIfNoneSteps = (Step[][]) null;

  public WDonneeNavOutline() {
    super();
    fWalker = new OutlineWalker();
    // Configuration du parcours sur l'outline.
    fWalker.setCurrDesc(1073741823, (short) 8);
    fWalker.setUncleFrom((short) 8, 0);
    fWalker.setUncleTo((short) 8, 1073741823);
    fWalker.setUncleDesc(1073741823, (short) 8);
  }

  public int getLevel() throws Exception {
    return 3;
  }

  public final String getString(IHDialog pDialog, Object pPublisher, Object pPublishContext) throws Exception {
    return xGetValue(pDialog, pPublisher, pPublishContext, null);
  }

  /**
   * No resource is ever offered; the value is always a URL string computed by navigation.
   */
  public final boolean isResRef(IHDialog pDialog, Object pPublisher, Object pPublishContext) throws Exception {
    return false; // On ne propose jamais de ressource
  }

  public final String getUrlRes(IHDialog pDialog, Object pPublisher, Object pPublishContext) throws Exception {
    throw new Exception("Cette donnée n'est pas une ressource statique.");
  }

  public final void writeValue(Writer pWriter, IHDialog pDialog, Object pPublisher, Object pPublishContext) throws Exception {
    pWriter.write(xGetValue(pDialog, pPublisher, pPublishContext, pWriter));
  }

  /**
   * Only registers a handler for the children of the element currently being parsed. The caller's
   * own reader carries on the parse and fills fSteps as it goes.
   */
  public boolean wSetValueParSaxHandler(IHComposantType pCompType, FragmentSaxHandlerBase pSaxHandler, IHContextDonnee pAliasResolverPrefixResolver) throws Exception {
    XSaxHandler handler = new XSaxHandler(this, pCompType);
    handler.initSaxHandlerForChildren(pSaxHandler.getXMLReader());
    handler.hSetContextDonnee(pAliasResolverPrefixResolver);
    return true;
  }

  /**
   * Parses a standalone definition, resolving entities relative to pSrcData. The stream is closed
   * and the pooled reader is returned in the finally block, even when parsing fails.
   */
  public void wSetValueParRef(IHComposantType pCompType, ISrcNode pSrcData) throws Exception {
    XMLReader xmlReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    Object entity = null;
    InputStream is = pSrcData.newInputStream(false);
    try {
      SrcFeaturePaths.SrcNodeResolver resolver = SrcFeaturePaths.newSrcNodeResolver(pSrcData, (ISrcAliasResolver)pCompType);
      xmlReader.setEntityResolver(resolver);
      InputSource inputSrc = new InputSource(is);
      inputSrc.setSystemId(SrcFeaturePaths.getXmlSystemId(pSrcData));
      XSaxHandler handler = new XSaxHandler(this, pCompType);
      handler.initSaxHandlerForRoot(xmlReader);
      handler.hSetContextDonnee(new HContextDonnee(resolver, new PrefixResolverStatic(null)));
      xmlReader.setContentHandler(handler);
      xmlReader.parse(inputSrc);
    } finally {
      if (is != null) is.close();
      HPoolXmlReader.hGet().hFreeXmlReader(xmlReader);
    }
  }

  /**
   * The same instance is returned, so every component shares one walker and one set of steps. The
   * synchronized xGetValue serialises their use of the walker.
   */
  public final IAgentData wSetComposant(IWComposant pComp, XPathContext pContext) throws Exception {
    return this;
  }

  /**
   * Teste les étapes de navigation, puis chaque alternative ifNone, jusqu'au premier succès.
   * Retourne une chaîne vide si aucune navigation n'aboutit.
   */
  protected final synchronized String xGetValue(IHDialog pDialog, Object pPublisher, Object pPublishContext,  Writer pWriter) throws Exception {
    // Every attempt resets the walker to the current dialog, because a failed attempt leaves it
    // wherever its last move stopped.
    fWalker.setCurrentDialog((IWADialog)pDialog);
    fWalker.gotoCurrent();
    // Navigation principale.
    if (xNavSteps(fSteps)) {
      return  fWalker.getDialogUrl();
    } else if (fIfNoneSteps != null) {
      for (int i = 0; i < fIfNoneSteps.length; i++) {
        // Alternative ifNone en cas d'échec de la précédente.
        fWalker.setCurrentDialog((IWADialog)pDialog);
        fWalker.gotoCurrent();
        if (xNavSteps(fIfNoneSteps[i])) {
          return  fWalker.getDialogUrl();
        }
      }
    }
    return "";
  }

  /**
   * A null array counts as failure. An empty array succeeds without moving, so the current
   * dialog's URL is returned.
   */
  protected boolean xNavSteps (Step[] pSteps) throws Exception {
    if (pSteps != null) {
      for (int i = 0; i < pSteps.length; i++) {
        if (! pSteps[i].exec(fWalker)) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

}
