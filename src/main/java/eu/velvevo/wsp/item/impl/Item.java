/*
 * Holds one workspace item: its typed attributes, a tree of sub-items and a capped, newest-first
 * linked list of content problems. ItemSaxHandler fills this state from `item` XML, element by
 * element, and writeItem and writeJson serialise the same state back out. ProblemsIt walks the
 * content problems first and then the problems of each "Ref" attribute. All of these share the
 * fields declared below, so parsing into an item while iterating or writing it works on the same
 * lists.
 */
package eu.velvevo.wsp.item.impl;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.s.fw.util.xml.HSaxHandlerToXml;
import com.velvevo.s.fw.utils.HCharSeqUtil;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.fw.syntax.json.IJsonisable;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;
import eu.velvevo.fw.util.collections.CollectionUtil;
import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.fw.util.collections.PredicateFilterIterator;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemAttr;
import eu.velvevo.wsp.item.IItemProblem;
import eu.velvevo.wsp.item.ISubItem;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Item extends ItemDef implements IItem, IJsonisable {

  /**
   * Attributes in insertion order; several may share a name, which is why getAttrs(String) and
   * removeAttr handle more than one match.
   */
  protected ArrayList<IItemAttr> fAttrs = new ArrayList<>();
  protected String fXmlIdRoot;
  /**
   * Created lazily by addSubItem, so it stays null until the first top-level sub-item is added.
   */
  protected ArrayList<ISubItem> fSubItems;

  /**
   * Head of a singly linked list chained through ItemProblem.fNext; addContentPb prepends, so the
   * most recent problem comes first.
   */
  protected ItemProblem fFirstContentProblem;
  /**
   * Counts the linked problems, including the extra truncation warning, so it can reach
   * sMaxContentProblems + 1; removeContentProblems resets it together with the head.
   */
  protected int fCountContentProblems;
  /**
   * Static, so changing it changes the cap for every Item at once.
   */
  public static int sMaxContentProblems = 10;

  /**
   * Computes the next element ahead of time, so hasNext only tests fNext and next() hands it out
   * and advances.
   */
  protected class ProblemsIt implements Iterator<IItemProblem> {
    /**
     * -1 means the content problems have not been visited yet; from then on it is the index of the
     * next attribute in fAttrs to examine.
     */
    private int fStep = -1;
    private Iterator<IItemProblem> fCurrentIt;
    private IItemProblem fNext = null;

    public ProblemsIt() {
      xSetNext();
    }

    @Override
    public boolean hasNext() {
      return fNext != null;
    }

    @Override
    public IItemProblem next() {
      if (fNext == null) {
        throw new NoSuchElementException();
      }
      IItemProblem vNext = fNext;
      xSetNext();
      return vNext;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

    /**
     * Stays on the current sub-iterator while it has elements; once it is exhausted, it moves to
     * the next phase or the next Ref attribute.
     */
    private void xSetNext() {
      if (fCurrentIt == null || !(fCurrentIt.hasNext())) {
        fCurrentIt = null;
        // On commence par lister les pbs éventuels du contenu
        switch (fStep) {
          // Runs only once: it switches fStep to attribute index 0 so later calls go straight to
          // the attribute loop.
          case -1:
            fStep = 0;
            if (fFirstContentProblem != null) {
              fCurrentIt = fFirstContentProblem.wIterator();
              if (fCurrentIt.hasNext()) {
                fNext = fCurrentIt.next();
                return;
              }
            }
            break;
          default:
            break;
        }
        // Ensuite, on liste chaque propriété 'Ref' pour fournir ses problemes.
        while (fStep < fAttrs.size()) {
          IItemAttr vAttr = fAttrs.get(fStep++);
          if (vAttr.getAttrType() == "Ref") {
            try {
              fCurrentIt = vAttr.getProblems();
              if (fCurrentIt.hasNext()) {
                fNext = fCurrentIt.next();
                return;
              } else {
                fCurrentIt = null;
              }
            } catch (Exception vException) {
              // La propriété a pu subitement être supprimée à ce stade. Peu importe, on poursuit
            }
          }
        }
        // On a tout listé
        fNext = null;
      } else {
        fNext = fCurrentIt.next();
      }
    }
  }

  /***
   * Gère l'analyse xml d'un item.
   *
   */
  protected class ItemSaxHandler extends DefaultHandler {

    /**
     * Name of the last category element opened; pb uses it to decide whether a problem belongs to
     * the content list ("cPbs").
     */
    protected String fCurrentCategTag = null;
    protected ItemProblem fCurrentProblem = null;
    protected ItemAttrBase fCurrentAttr = null;
    /**
     * Set by listenChars at the start of a text-bearing element and cleared by getChars at its
     * end, so whitespace between elements is not collected.
     */
    protected boolean fListenChars;
    protected String fChars;
    /**
     * Open subItem elements, innermost last; attributes created while one is open are tagged with
     * its sid through fCurrentSubItemId.
     */
    protected ArrayList<SubItem> fStackSubItems;
    protected String fCurrentSubItemId;
    /**
     * Reused for every attrXml element; its builder is emptied after each value is taken.
     */
    protected HSaxHandlerToXml fCurrentContentHandler = null;
    /**
     * 0 outside attrXml, 1 on the attrXml element itself, and one more for each nested element
     * forwarded to fCurrentContentHandler.
     */
    protected int fDepthInCurrentContentHandler = 0;

    public ItemSaxHandler() {
      // NOP
    }

    @Override
    public void characters(char[] pChar, int pStart, int pLength) throws SAXException {
      // Inside attrXml the text becomes part of the XML value rather than fChars.
      if (fDepthInCurrentContentHandler > 0) {
        fCurrentContentHandler.characters(pChar, pStart, pLength);
      } else if (fListenChars) {
        // A parser may deliver one text node through several calls, so chunks are concatenated
        // rather than replaced.
        if (fChars != null) {
          fChars = fChars.concat(new String(pChar, pStart, pLength));
        } else {
          fChars = new String(pChar, pStart, pLength);
        }
      }
    }

    @Override
    public void endElement(String pNamespaceURI, String pLocalName, String pQName) throws SAXException {
      try {
        // Above depth 1 the end tag belongs to markup nested in attrXml, so it is forwarded and
        // the depth is reduced; at depth 1 the attrXml end tag reaches its own branch below.
        if (fDepthInCurrentContentHandler > 1) {
          fCurrentContentHandler.endElement(pNamespaceURI, pLocalName, pQName);
          fDepthInCurrentContentHandler--;
        } else if ("item" == pLocalName) {
          // NOP
        } else if ("params" == pLocalName) {
          fCurrentAttr.setRefParams(getChars());
          fDepthInCurrentContentHandler = 0;
        } else if ("pb" == pLocalName) {
          fCurrentProblem.wSetContent(getChars());
          fCurrentProblem = null;
        } else if ("attrStr" == pLocalName) {
          fCurrentAttr.setStringValue(getChars());
          fCurrentAttr = null;
        } else if ("attrNum" == pLocalName) {
          fCurrentAttr.setStringValue(getChars());
          fCurrentAttr = null;
        } else if ("attrDate" == pLocalName) {
          fCurrentAttr.setStringValue(getChars());
          fCurrentAttr = null;
        } else if ("attrXml" == pLocalName) {
          // The forwarded markup has been rebuilt as text in the shared builder; clearing it
          // afterwards keeps the next attrXml from inheriting this value.
          StringBuilder vSb = fCurrentContentHandler.hGetStringBuilder();
          fCurrentAttr.setStringValue(vSb.toString());
          vSb.setLength(0);
          fCurrentAttr = null;
          fDepthInCurrentContentHandler = 0;
        } else if ("attrTxt" == pLocalName) {
          fCurrentAttr.setStringValue(getChars());
          fCurrentAttr = null;
        } else if ("subItem" == pLocalName) {
          // Pops the closed sub-item and makes its parent, or none at top level, the owner of the
          // attributes that follow.
          fStackSubItems.remove(fStackSubItems.size() - 1);
          fCurrentSubItemId = (fStackSubItems.size() == 0) ? null : fStackSubItems.get(fStackSubItems.size() - 1).getSid();
        } else if ("ti" == pLocalName) {
          if ((fStackSubItems != null) && (fStackSubItems.size() > 0)) {
            fStackSubItems.get(fStackSubItems.size() - 1).setTitle(getChars());
          }
        } else if ("mo" == pLocalName) {
          if ((fStackSubItems != null) && (fStackSubItems.size() > 0)) {
            fStackSubItems.get(fStackSubItems.size() - 1).setModel(getChars());
          }
        } else if ("attrRef" == pLocalName) {
          fCurrentAttr = null;
        } else if ("title" == pLocalName) {
          // A title closed inside a sub-item is ignored here; sub-item titles come from ti
          // instead.
          if ((fStackSubItems == null) || (fStackSubItems.size() == 0)) {
            fTitle = getChars();
          }
        } else if ("signature" == pLocalName) {
          if ((fStackSubItems == null) || (fStackSubItems.size() == 0)) {
            xSetSignature(getChars());
          }
        }
      } catch (SAXException pException) {
        throw pException;
      } catch (Exception pException) {
        throw new SAXException(pException);
      }
    }

    @Override
    public void startElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
      // While inside attrXml every element, whatever its name, is forwarded as content instead of
      // being interpreted.
      if (fDepthInCurrentContentHandler > 0) {
        fCurrentContentHandler.startElement(pNamespaceURI, pLocalName, pQName, pAtts);
        fDepthInCurrentContentHandler++;
      } else if ("item" == pLocalName) {
        // Each attribute of the item element is applied only when present, so a missing one keeps
        // the value already set on the item.
        String vSrcUri = pAtts.getValue("uri");
        if (vSrcUri != null) {
          setSrcUri(vSrcUri);
        }
        String vSrcId = pAtts.getValue("srcId");
        if (vSrcId != null) {
          setSrcId(vSrcId);
        }

        String vTitle = pAtts.getValue("ti");
        if (vTitle != null) {
          fTitle = vTitle;
        }
        String vSgn = pAtts.getValue("sgn");
        if (vSgn != null) {
          xSetSignature(vSgn);
        }
        String vSt = pAtts.getValue("status");
        if ((vSt != null) && (!vSt.isEmpty())) {
          try {
            setStatus(Short.parseShort(vSt));
          } catch (Exception vException) {
            // Status illisible : ignoré
          }
        }
        String vXmlIdRoot = pAtts.getValue("xmlIdRoot");
        if (vXmlIdRoot != null) {
          setXmlIdRoot(vXmlIdRoot);
        }
      } else if ("attrRef" == pLocalName) {
        // The sid of the innermost open sub-item, or null at item level, records where the
        // attribute came from.
        ItemAttrRef vAttr = new ItemAttrRef(Item.this, pAtts.getValue("nm"), fCurrentSubItemId);
        String vUri = pAtts.getValue("refUri");
        if (vUri != null) {
          vAttr.setRefUri(vUri);
        } else {
          // The attribute is still added and becomes current even though its reference URI is not
          // set.
          LogMgr.publishException("refUri not specified.");
        }
        // Unlike the value attributes, attrRef does not collect text; it stays current until its
        // end tag so that nested pb elements attach to it.
        fAttrs.add(vAttr);
        fCurrentAttr = vAttr;
        fCurrentCategTag = "attrRef";
      } else if ("attrStr" == pLocalName) {
        fCurrentAttr = new ItemAttrString(Item.this, pAtts.getValue("nm"), fCurrentSubItemId);
        fAttrs.add(fCurrentAttr);
        fCurrentCategTag = "attrStr";
        listenChars();
      } else if ("attrNum" == pLocalName) {
        fCurrentAttr = new ItemAttrNumber(Item.this, pAtts.getValue("nm"), fCurrentSubItemId);
        fAttrs.add(fCurrentAttr);
        fCurrentCategTag = "attrNum";
        listenChars();
      } else if ("attrDate" == pLocalName) {
        fCurrentAttr = new ItemAttrDate(Item.this, pAtts.getValue("nm"), fCurrentSubItemId);
        fAttrs.add(fCurrentAttr);
        fCurrentCategTag = "attrDate";
        listenChars();
      } else if ("attrXml" == pLocalName) {
        fCurrentAttr = new ItemAttrXml(Item.this, pAtts.getValue("nm"), fCurrentSubItemId);
        fAttrs.add(fCurrentAttr);
        fCurrentCategTag = "attrXml";
        listenChars();
        if (fCurrentContentHandler == null) {
          fCurrentContentHandler = new HSaxHandlerToXml(new StringBuilder());
        }
        // From here the handler forwards nested elements and their text until the matching attrXml
        // end resets the depth to 0.
        fDepthInCurrentContentHandler = 1;
      } else if ("attrTxt" == pLocalName) {
        fCurrentAttr = new ItemAttrText(Item.this, pAtts.getValue("nm"), fCurrentSubItemId);
        fAttrs.add(fCurrentAttr);
        fCurrentCategTag = "attrTxt";
        listenChars();
      } else if ("subItem" == pLocalName) {
        if (fStackSubItems == null) {
          fStackSubItems = new ArrayList<>();
        }
        SubItem vSubItem = new SubItem(pAtts.getValue("id"), pAtts.getValue("mo"),
            pAtts.getValue("ti"));
        // With no open parent, the sub-item is added to the item; otherwise it becomes a child of
        // the innermost open sub-item before being pushed itself.
        if (fStackSubItems.isEmpty()) {
          addSubItem(vSubItem);
        } else {
          fStackSubItems.get(fStackSubItems.size() - 1).addSubItem(vSubItem);
        }
        fStackSubItems.add(vSubItem);
        fCurrentSubItemId = vSubItem.getSid();
      } else if ("params" == pLocalName) {
        listenChars();
      } else if ("pbs" == pLocalName) {
        fCurrentCategTag = "pbs";
      } else if ("cPbs" == pLocalName) {
        fCurrentCategTag = "cPbs";
      } else if ("pb" == pLocalName) {
        // Only the exact WARNING label gives a warning; any other value, including a missing typ,
        // gives an ERROR.
        String vType = pAtts.getValue("typ");
        if (IItemProblem.EItemProblemType.WARNING.label.equals(vType)) {
          fCurrentProblem = new ItemProblem(IItemProblem.EItemProblemType.WARNING, pAtts.getValue("cd"), pAtts.getValue("msg"), null);
        } else {
          fCurrentProblem = new ItemProblem(IItemProblem.EItemProblemType.ERROR, pAtts.getValue("cd"), pAtts.getValue("msg"), null);
        }
        // A problem inside an attrRef is prepended to that attribute's own list; under cPbs it
        // goes through addContentPb and its cap; elsewhere it is built but stored nowhere.
        if ((fCurrentAttr != null) && (fCurrentAttr instanceof ItemAttrRef)) {
          ItemAttrRef vAttr = (ItemAttrRef) fCurrentAttr;
          fCurrentProblem.fNext = vAttr.fFirstProblem;
          vAttr.fFirstProblem = fCurrentProblem;
        } else if (fCurrentCategTag == "cPbs") {
          addContentPb(fCurrentProblem);
        }
        listenChars();
      } else if ("title" == pLocalName) {
        listenChars();
        fCurrentCategTag = "title";
      } else if ("signature" == pLocalName) {
        listenChars();
        fCurrentCategTag = "signature";
      } else if ("ti" == pLocalName) {
        listenChars();
        fCurrentCategTag = "ti";

      } else if ("mo" == pLocalName) {
        listenChars();
        fCurrentCategTag = "mo";
      }
    }

    protected void listenChars() {
      fListenChars = true;
      fChars = null;
    }

    /**
     * Returns "" instead of null when the element had no text, so setters never receive null from
     * here.
     */
    protected String getChars() {
      fListenChars = false;
      return (fChars != null) ? fChars : "";
    }

  }

  /**
   * Serves as its own predicate, keeping only attributes whose name equals fName exactly.
   */
  public static class AttrFilterIt extends PredicateFilterIterator<IItemAttr> implements IPredicate<IItemAttr> {


    protected String fName;

    public AttrFilterIt(Iterator<IItemAttr> pFrom, String pName) {
      super(pFrom);
      fName = pName;
    }

    @Override
    public boolean match(@NotNull IItemAttr pAttr) {
      return pAttr.getAttrName().equals(fName);
    }
  }

  public Item(IHWorkspace pWSp, String pSrcUri, String pSrcId) {
    super(pWSp, pSrcUri, pSrcId);
  }

  @Override
  public int countAttrs() {
    return fAttrs.size();
  }

  @Override
  public IItemAttr getFirstAttr(String pName) {
    for (IItemAttr vAttr : fAttrs) {
      if (vAttr.getAttrName().equals(pName)) {
        return vAttr;
      }
    }
    return null;
  }

  @Override
  public Iterator<IItemAttr> getAttrs() {
    return fAttrs.iterator();
  }

  @Override
  public Iterator<IItemAttr> getAttrs(String pName) {
    return new AttrFilterIt(fAttrs.iterator(), pName).setPredicateAsSelf();
  }

  @Override
  public IItemProblem getContentProblemByCode(String pCode) {
    if (pCode != null) {
      for (ItemProblem vPb = fFirstContentProblem; vPb != null; vPb = vPb.fNext) {
        if (pCode.equals(vPb.getProblemCode())) {
          return vPb;
        }
      }
    }
    return null;
  }

  @Override
  public Iterator<IItemProblem> getContentProblems() {
    return fFirstContentProblem != null ? fFirstContentProblem.wIterator() : CollectionUtil.<IItemProblem> emptyIterator();
  }

  @Override
  public Iterator<IItemProblem> getAllProblems() {
    return new ProblemsIt();
  }

  @Override
  public List<ISubItem> getSubItems() {
    // Returns the live list rather than a copy, or null when no sub-item was ever added; callers
    // must handle null.
    return (fSubItems != null) ? fSubItems : null;
  }

  @Override
  public String getXmlIdRoot() {
    return fXmlIdRoot;
  }

  @Override
  public void setXmlIdRoot(String pXmlIdRoot) {
    fXmlIdRoot = pXmlIdRoot;
  }

  @Override
  public void addSubItem(ISubItem pSubItem) {
    if (fSubItems == null) {
      fSubItems = new ArrayList<>();
    }
    fSubItems.add(pSubItem);
  }

  @Override
  public IItemAttr addAttr(String pType, String pName, String pFromSubItemId) {
    IItemAttr vAttr = null;
    if ("String".equals(pType)) {
      vAttr = new ItemAttrString(this, pName, pFromSubItemId);
    } else if ("Ref".equals(pType)) {
      vAttr = new ItemAttrRef(this, pName, pFromSubItemId);
    } else if ("Date".equals(pType)) {
      vAttr = new ItemAttrDate(this, pName, pFromSubItemId);
    } else if ("Number".equals(pType)) {
      vAttr = new ItemAttrNumber(this, pName, pFromSubItemId);
    } else if ("Xml".equals(pType)) {
      vAttr = new ItemAttrXml(this, pName, pFromSubItemId);
    } else if ("Text".equals(pType)) {
      vAttr = new ItemAttrText(this, pName, pFromSubItemId);
    } else {
      throw LogMgr.newException("Le type d'attribut '" + pType + "' est inconnu.");
    }
    fAttrs.add(vAttr);
    return vAttr;
  }

  @Override
  public IItemProblem addContentError(String pCode, String pMessage, String pContent) {
    return addContentPb(new ItemProblem(IItemProblem.EItemProblemType.ERROR, pCode, pMessage, pContent));
  }

  @Override
  public IItemProblem addContentWarning(String pCode, String pMessage, String pContent) {
    return addContentPb(new ItemProblem(IItemProblem.EItemProblemType.WARNING, pCode, pMessage, pContent));
  }

  protected IItemProblem addContentPb(ItemProblem pPb) {
    // Below the cap the problem is prepended. With a cap of 10, the 10th problem brings the count
    // to 10, so the truncation warning is prepended too and the count becomes 11; every later call
    // takes the else branch.
    if (fCountContentProblems < sMaxContentProblems) {
      pPb.fNext = fFirstContentProblem;
      fFirstContentProblem = pPb;
      fCountContentProblems++;
      if (fCountContentProblems == sMaxContentProblems) {
        ItemProblem vProblem2 = new ItemProblem(IItemProblem.EItemProblemType.WARNING, "system.toomanyproblems",
            "De nombreux problèmes ont été identifiés. La liste a été tronquée.", null);
        vProblem2.fNext = fFirstContentProblem;
        fFirstContentProblem = vProblem2;
        fCountContentProblems++;
      }
    } else if (pPb.getProblemType() == IItemProblem.EItemProblemType.ERROR) {
      // Voir si on peut remplacer un warning
      ItemProblem vPbPrec = fFirstContentProblem;
      // Skips the head, which is the truncation warning, and looks for the first warning among the
      // next sMaxContentProblems nodes. If one is found, the error is linked in its place, so the
      // list length stays the same.
      ItemProblem vPb = fFirstContentProblem.fNext;
      for (int i = 0; i < sMaxContentProblems; i++) {
        if (vPb.getProblemType() == IItemProblem.EItemProblemType.WARNING) {
          // On a trouvé un warning à remplacer
          vPbPrec.fNext = pPb;
          pPb.fNext = vPb.fNext;
          return pPb;
        } else {
          vPbPrec = vPb;
          vPb = vPb.fNext;
        }
      }
    }
    // Over the cap, a warning, or an error that found no warning to replace, is returned but not
    // linked into the list.
    return pPb;
  }

  @Override
  public int removeAttr(String pName) {
    int vResult = 0;
    // The index advances only when nothing was removed, so adjacent matches are not skipped: with
    // names [a, a, b], removing "a" removes index 0 twice and returns 2.
    for (int i = 0; i < fAttrs.size();) {
      IItemAttr vAttr = fAttrs.get(i);
      if (vAttr.getAttrName().equals(pName)) {
        fAttrs.remove(i);
        vResult++;
      } else {
        i++;
      }
    }
    return vResult;
  }

  @Override
  public void removeContentProblems() {
    fFirstContentProblem = null;
    fCountContentProblems = 0;
  }

  @Override
  public ContentHandler createSaxHandler() {
    return new ItemSaxHandler();
  }

  @Override
  public void writeItem(Writer pWriter) throws Exception {
    // The element and attribute names match those ItemSaxHandler reads, except uriSs, which the
    // handler ignores.
    IXmlWriter vXmlWriter = new XmlWriterAppendable(pWriter);
    vXmlWriter.writeStartTag("item");
    vXmlWriter.writeAttribute("uri", getSrcUri());
    String vSrcId = getSrcId();
    if (vSrcId != null) {
      vXmlWriter.writeAttribute("srcId", vSrcId);
    }
    // Written as an integer string, while the reader parses it with Short.parseShort; a value
    // outside the short range would be ignored when read back.
    vXmlWriter.writeAttribute("status", HCharSeqUtil.hGetIntToString(getStatus()));
    if ((fTitle != null) && (fTitle.length() > 0)) {
      vXmlWriter.writeAttribute("ti", fTitle);
    }
    if ((fSignature != null) && (fSignature.length() > 0)) {
      vXmlWriter.writeAttribute("sgn", fSignature);
    }

    if (getItemType() != null) {
      vXmlWriter.writeAttribute("uriSs", getItemType().getItemHolder().getSrcUri());
    }
    vXmlWriter.writeEndOpenTag();
    // The cast assumes each stored attribute extends ItemAttrBase; any other IItemAttr
    // implementation would throw ClassCastException here.
    for (int i = 0; i < fAttrs.size(); i++) {
      ItemAttrBase vAttr = (ItemAttrBase) fAttrs.get(i);
      vAttr.writeXml(vXmlWriter);
    }
    if (fFirstContentProblem != null) {
      vXmlWriter.writeOpenTag("cPbs");
      // Problems are written newest first; reading them back prepends each one again, which
      // reverses their order on every round trip.
      for (ItemProblem vPb = fFirstContentProblem; vPb != null; vPb = vPb.fNext) {
        vPb.writeXml(vXmlWriter);
      }
      vXmlWriter.writeCloseTag("cPbs");
    }
    vXmlWriter.writeCloseTag("item");
  }

  @Override
  public void writeJson(IJsonSerializer pJson) {
    // Uses the same keys as the XML attributes, leaves out the item type, and omits the attrs and
    // cPbs arrays when they would be empty.
    pJson.startObject();
    {
      pJson.key("uri").valString(getSrcUri());
      String vSrcId = getSrcId();
      if (vSrcId != null) {
        pJson.key("srcId").valString(vSrcId);
      }
      pJson.key("status").valNumber(getStatus());
      if ((fTitle != null) && (fTitle.length() > 0)) {
       pJson.key("ti").valString(fTitle);
      }
      if ((fSignature != null) && (fSignature.length() > 0)) {
        pJson.key("sgn").valString(fSignature);
      }
      if (fAttrs.size() > 0) {
        pJson.key("attrs").startArray();
        for (int i = 0; i < fAttrs.size(); i++) {
          ItemAttrBase vAttr = (ItemAttrBase) fAttrs.get(i);
          vAttr.writeJson(pJson);
        }
        pJson.endArray();
      }
      if (fFirstContentProblem != null) {
        pJson.key("cPbs").startArray();
        for (ItemProblem vPb = fFirstContentProblem; vPb != null; vPb = vPb.fNext) {
          vPb.writeJson(pJson);
        }
        pJson.endArray();
      }
    }
    pJson.endObject();
  }

  @Override
  public String toString() {
    // Shows only the source URI, so different items with the same URI print the same.
    return "<item uri=\"" + getSrcUri() + "\"/>";
  }
}
