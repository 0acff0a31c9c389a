/*
 * Cached view that presents an item as a tree whose root serializes to an XML list of the item's
 * resource URIs. The item definition is loaded lazily on the first lookup and chosen by shape. A
 * folder-versioned item gets XSourceMulti, listing every resource. Any other item gets
 * XSourceMono2Multi, which exposes the item as one child named by its code. Both roots use the
 * module's root tag and namespace. wRemove drops the definition, so the next lookup reloads it
 * after an item update or refresh.
 */
package com.velvevo.m.bdp.module.viewxmlizedres;

import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.HItemDefVersRes;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.viewsource.HModuleViewSourceCache;
import com.velvevo.m.bdp.module.viewsource.HSourceItem;
import com.velvevo.m.bdp.module.viewsource.HSourceItemMono;
import com.velvevo.m.bdp.module.viewsource.HSourceItemMulti;
import com.velvevo.m.bdp.module.viewsource.WViewSourceCache;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.serializer.simple.XmlWriterAppendable;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.transform.ITransformAspect;
import com.velvevo.src.helpers.base.SrcContentFolderBase;

import eu.velvevo.fw.stream.bytes.IByteStream;
import eu.velvevo.fw.stream.bytes.OutputStreamBlob;
import eu.velvevo.fw.stream.bytes.OutputStreamCounter;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class HXmlizedResTree extends WViewSourceCache {

  protected HItemDefVersRes fItemDef = null;
  protected ISrcServer fSourceRoot = null;

  public HXmlizedResTree(HItemDefVers pItemIndex, HModuleViewSourceCache pModule) {
    super(pItemIndex, pModule);
  }

  @Override
  public ISrcContent findContentByUri(String pUriRes) throws Exception {
    assert pUriRes != null;
    if (pUriRes == null) return ISrcContent.NULL;
    // Loads the definition before each lookup; after the first successful call this is a cheap
    // null check.
    wLoadEntries();
    if (fSourceRoot != null) {
      if (pUriRes.length() == 0) {
        return (ISrcContent) fSourceRoot; // chemin root
      } else {
        return fSourceRoot.findContentByUri(pUriRes);
      }
    } else {
      return ISrcContent.NULL;
    }
  }

  protected synchronized void wLoadEntries() throws Exception {
    try {
      // A null fItemDef means not loaded or invalidated; fSourceRoot is rebuilt each time it
      // loads.
      if (fItemDef == null) {
        fItemDef = fWsp.hGetItemDefVersRes(fItemViewSource.getUri(), null);
        if (fItemDef.fIsFolder) {
          fSourceRoot = new XSourceMulti(fItemDef, fWsp);
        } else {
          fSourceRoot = new XSourceMono2Multi(fItemDef, fWsp);
        }
      }
    } catch (Exception e) {
      // Resetting on failure makes the next lookup retry instead of keeping a half-built state.
      fItemDef = null;
      throw e;
    }
  }

  @Override
  protected final synchronized void wRemove() {
    // Runs the base unsubscription first, then forgets the definition so the next lookup reloads
    // it.
    super.wRemove();
    // TODO si des sous vues existent dont la source est cette source : le faire remonter par un listener supplementaire sur les eventuels conteneurs
    fItemDef = null;
  }
  
  //-----------------------------------------------------------------
  // Versionnée en Folder
  //-----------------------------------------------------------------
  public class XSourceMulti extends HSourceItemMulti {
    //-----------------------------------------------------------------
    public XSourceMulti(HItemDefVers pItem, IHWorkspace pWsp) {
      super(pItem, pWsp);
    }
    
    
    @Override
    public InputStream newInputStream(boolean pIsOnlyBlocking) throws Exception {
      // Serializes the whole description into memory and reads it back as the content stream.
      OutputStreamBlob aOut = new OutputStreamBlob();
      xFillDescRes(aOut);
      return aOut.getInputStream(true);
    }

    @Override
    public int getContentSize() throws Exception {
      // The size is found by serializing again into a byte counter. Both paths must write the same
      // bytes, or the size and the stream disagree.
      OutputStreamCounter aOut = new OutputStreamCounter();
      xFillDescRes(aOut);
      return aOut.getLength();
    }

    
    protected void xFillDescRes(OutputStream pOut) throws Exception {
      // The cast requires a module of type HModuleViewXmlizedRes, as created by its
      // wNewViewSource.
      HModuleViewXmlizedRes aModule = (HModuleViewXmlizedRes) fModule;
      OutputStreamWriter aWriter = new OutputStreamWriter(pOut, "UTF-8");
      XmlWriterAppendable aXmlA = new XmlWriterAppendable(aWriter);
      // Header
      aXmlA.writeHeaderXml("UTF-8");
      // Racine
      String aPrefixNs = null;
      if (aModule.fNsTag == null) {
        aXmlA.writeOpenTag(aModule.fQNameTag);
      } else {
        int aPrefixPos = aModule.fQNameTag.indexOf(':');
        // The namespace is declared on the prefix of the root name: "x:doc" gets "xmlns:x", and an
        // unprefixed "doc" gets a default "xmlns".
        aPrefixNs = aPrefixPos < 0 ? "xmlns" : "xmlns:" + aModule.fQNameTag.substring(0, aPrefixPos);
        aXmlA.writeStartTag(aModule.fQNameTag);
        aXmlA.writeAttribute(aPrefixNs, aModule.fNsTag);
        aXmlA.writeEndOpenTag();
      }
      aXmlA.writeOpenTag("content");
      // Fichiers
      List aBuf = new ArrayList();
      // Lists the item's resources from "/" and writes each URI unchanged as a file element inside
      // content.
      fWsp.hGetContentAccess().hListUriRes(aBuf, fItem, "/", false, null);
      for (int i = 0, size = aBuf.size(); i < size; i++) {
        String aUriRes = (String) aBuf.get(i);
        aXmlA.writeStartTag("file");
        aXmlA.writeAttribute("urires", aUriRes);
        aXmlA.writeEndEmptyTag();
      }
      // Close
      aXmlA.writeCloseTag("content");
      aXmlA.writeCloseTag(aModule.fQNameTag);
      aXmlA.close();
    }

  }

  //-----------------------------------------------------------------
  // Versionnée en Mono
  //-----------------------------------------------------------------
  public class XSourceMono2Multi extends SrcContentFolderBase implements ISrcServer, ITransformAspect {

    //-----------------------------------------------------------------
    public XSourceMono2Multi(HItemDefVers pItem, IHWorkspace pWsp) {
    }


    @Override
    public Object getAspect(ISrcAspectDef pAspectDef) throws Exception {
      // Transformable
      if (pAspectDef == ITransformAspect.TYPE) return this;
      else if (pAspectDef == SrcFeatureAlternateUrl.FILEPATH_ASPECT_TYPE) return fWsp.hGetContentAccess().hGetUrlFileFormat(fItemDef, null, null, null);
      else return super.getAspect(pAspectDef);
    }

    /**
     * Always one name, the item code, whatever the kind mask.
     */
    @Override
    public List listChildrenNames(List pNamesBuffer, int pNodeKindMask) throws Exception {
      List aBuf = new ArrayList();
      aBuf.add(fItemDef.hGetCode());
      return aBuf;
    }

    @Override
    public ISrcContent findContentByUri(String pUriRes) throws Exception {
      assert pUriRes != null;
      if (pUriRes == null) return ISrcContent.NULL;
      if (pUriRes.length() == 0) return this; // Resource root = this
      // Accepts the code with or without a leading slash. For code "doc.xml", "/doc.xml" gives
      // aPos 1, and the remaining length 7 equals the code length.
      int aPos = pUriRes.charAt(0) == '/' ? 1 : 0;
      String aCode = fItemDef.hGetCode();
      if (pUriRes.length() - aPos == aCode.length()) {
        // The comparison is case-sensitive and exact-length, so "/DOC.xml" or "/doc.xml2" resolves
        // to NULL.
        if (pUriRes.regionMatches(false, aPos, aCode, 0, aCode.length())) {
          return new HSourceItemMono(fItemDef, fWsp);
        }
      }
      return ISrcContent.NULL;
    }

    @Override
    public InputStream newInputStream(boolean pIsOnlyBlocking) throws Exception {
      OutputStreamBlob aOut = new OutputStreamBlob();
      xFillDescRes(aOut);
      return aOut.getInputStream(true);
    }

    @Override
    public int getContentSize() throws Exception {
      OutputStreamCounter aOut = new OutputStreamCounter();
      xFillDescRes(aOut);
      return aOut.getLength();
    }

    protected void xFillDescRes(OutputStream pOut) throws Exception {
      // The same root-tag and namespace rules as the folder case apply, but with a single file
      // entry.
      HModuleViewXmlizedRes aModule = (HModuleViewXmlizedRes) fModule;
      OutputStreamWriter aWriter = new OutputStreamWriter(pOut, "UTF-8");
      XmlWriterAppendable aXmlA = new XmlWriterAppendable(aWriter);
      // Header
      aXmlA.writeHeaderXml("UTF-8");
      // Racine
      String aPrefixNs = null;
      if (aModule.fNsTag == null) {
        aXmlA.writeOpenTag(aModule.fQNameTag);
      } else {
        int aPrefixPos = aModule.fQNameTag.indexOf(':');
        aPrefixNs = aPrefixPos < 0 ? "xmlns" : "xmlns:" + aModule.fQNameTag.substring(0, aPrefixPos);
        aXmlA.writeStartTag(aModule.fQNameTag);
        aXmlA.writeAttribute(aPrefixNs, aModule.fNsTag);
        aXmlA.writeEndOpenTag();
      }
      aXmlA.writeOpenTag("content");
      // Fichier
      aXmlA.writeStartTag("file");
      // The file entry's URI is the code with a leading slash, which findContentByUri accepts
      // back.
      aXmlA.writeAttribute("urires", "/" + fItemDef.hGetCode());
      aXmlA.writeEndEmptyTag();
      // Close
      aXmlA.writeCloseTag("content");
      aXmlA.writeCloseTag(aModule.fQNameTag);
      aXmlA.close();

    }


    public IByteStream transform(HTransformParams pParams) throws Exception {
      // A null resource URI makes the transform act on the whole item.
      return HSourceItem.wTransform(pParams, fItemDef, null);
    }

    @Override
    public long getLastModifWithChildren() throws Exception {
      return fItemDef.fModifDt.getTime();
    }

  }


}
