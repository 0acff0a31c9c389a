/*
 * Exposes a folder-versioned item as a browsable source tree. The root resolves resource URIs
 * through the workspace content access into folder or file wrappers, lists its children, and
 * serves transforms and alternate file URLs. The inner classes XSourceItemFolder and
 * XSourceItemFile each wrap one resource definition and share the outer fItem and fWsp. Every
 * lookup, listing, read and transform therefore goes back to fWsp.hGetContentAccess() with the
 * same item. A URI ending with '/' denotes a folder and any other URI a file; this rule picks the
 * wrapper type and classifies listing entries.
 */
package com.velvevo.m.bdp.module.viewsource;

import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemcontent.IHResourceDef;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.fields.IFieldsProviderAspect;
import com.velvevo.src.feature.transform.ITransformAspect;
import com.velvevo.src.helpers.base.SrcContentFileBase;
import com.velvevo.src.helpers.base.SrcContentFolderBase;

import eu.velvevo.fw.stream.bytes.IByteStream;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class HSourceItemMulti extends SrcContentFolderBase implements ISrcServer,ITransformAspect {

  /**
   * Workspace whose content access answers every query; the inner wrappers use it too.
   */
  protected IHWorkspace fWsp = null;
  /**
   * Versioned item whose resources this tree exposes; it is passed to each content-access call.
   */
  protected HItemDefVers fItem = null;

  public HSourceItemMulti(HItemDefVers pItem, IHWorkspace pWsp) {
    fWsp = pWsp;
    fItem = pItem;
  }

  /**
   * The root answers the alternate-URL aspect with the item's own file URL (null resource URI),
   * and the fields aspect is delegated to the item's source node.
   */
  @Override
  public Object getAspect(ISrcAspectDef pAspectDef) throws Exception {
    // Transformable
    if (pAspectDef == ITransformAspect.TYPE) return this;
    else if (pAspectDef == SrcFeatureAlternateUrl.FILEPATH_ASPECT_TYPE) return fWsp.hGetContentAccess().hGetUrlFileFormat(fItem, null, null, null);
    // Fields
    else if (pAspectDef == IFieldsProviderAspect.TYPE) return fItem.getSrcNode().getAspect(IFieldsProviderAspect.TYPE);
    else return super.getAspect(pAspectDef);     
  }
  
  @Override
  public ISrcContent findContentByUri(String pUriRes) throws Exception {
    assert pUriRes != null;
    if (pUriRes == null) return ISrcContent.NULL;
    // An empty URI addresses the root itself, so no lookup is made.
    if (pUriRes.length() == 0) return this; // Resource root = this
    IHResourceDef aResDef = fWsp.hGetContentAccess().hGetResourceDef(fItem, pUriRes, null, null);
    // One retry flips the trailing slash: "/a.xml/" is retried as "/a.xml", and "/img" is retried
    // as "/img/". If the retry also fails, the lookup returns ISrcContent.NULL.
    if (aResDef == null) {
      // Cas particulier. L'appelant appelle un res (et non un folder) mais avec un dernier segment se terminant par / => retente sans ce / final
      if (pUriRes.endsWith("/") ) aResDef = fWsp.hGetContentAccess().hGetResourceDef(fItem, pUriRes.substring(0, pUriRes.length() - 1), null, null);
      // Cas particulier. L'appelant appelle un folder (et non un res) mais avec un urires ne se terminant pas par / => retente avec ce / final
      else aResDef = fWsp.hGetContentAccess().hGetResourceDef(fItem, pUriRes.concat("/"), null, null);
    }
    if (aResDef == null) return ISrcContent.NULL;
    // The wrapper type follows the URI stored in the found definition, not the requested one, so
    // "/img" that resolved as "/img/" yields a folder.
    if( aResDef.hGetUriRes().endsWith("/")) {
      return new XSourceItemFolder(aResDef);
    } else {
      return new XSourceItemFile(aResDef);
    }
  }

  /**
   * The listing builds a new list and returns it; the caller's buffer is not filled. Entries are
   * rewritten in place and filtered by the mask.
   */
  @Override
  public List listChildrenNames(List pNamesBuffer, int pNodeKindMask) throws Exception {
    List aBuf = new ArrayList();
    fWsp.hGetContentAccess().hListUriRes(aBuf, fItem, null, true, null);
    String aUri;
    // The index advances only when an entry is kept, because remove(i) shifts the next entry into
    // slot i.
    for (int i = 0; i < aBuf.size();) {
      aUri = (String) aBuf.get(i);
      // Kind of node: 1 = file, 2 = folder; mask 0 = all
      int aKindOfNode = aUri.charAt(aUri.length() - 1) == '/' ? 2 : 1;
      // Strips the leading '/' and, for folders, the trailing '/': "/img/" becomes "img" and
      // "/a.xml" becomes "a.xml".
      String aName = aKindOfNode == 1 ? aUri.substring(1) : aUri.substring(1, aUri.length() - 1);
      if ((pNodeKindMask == 0) || (pNodeKindMask == aKindOfNode)) {
        aBuf.set(i, aName);
        i++;
      } else {
        aBuf.remove(i);
      }
    }
    return aBuf;
  }

  @Override
  public IByteStream transform(HTransformParams pParams) throws Exception {
    // A null resource URI makes the transform act on the whole item.
    return HSourceItem.wTransform(pParams, fItem, null);
  }

  @Override
  public long getLastModifWithChildren() throws Exception {
    // Uses the item's modification date alone; children are not scanned.
    return fItem.fModifDt.getTime();
  }
  
  
  //-----------------------------------------------------------------
  //-----------------------------------------------------------------
  public class XSourceItemFolder extends SrcContentFolderBase implements ITransformAspect{

    /**
     * Resource definition whose URI, ending with '/', is the prefix of every child listed.
     */
    IHResourceDef fResDef = null;

    public XSourceItemFolder(IHResourceDef pResDef){
      fResDef = pResDef;
    }

    @Override
    public Object getAspect(ISrcAspectDef pAspectDef) throws Exception {
       // Transformable
      if (pAspectDef == ITransformAspect.TYPE) return this;
      else if (pAspectDef == SrcFeatureAlternateUrl.FILEPATH_ASPECT_TYPE) return fWsp.hGetContentAccess().hGetUrlFileFormat(fItem, fResDef.hGetUriRes(), null, null);
      else return super.getAspect(pAspectDef);
    }
    
    //-----------------------------------------------------------------
    @Override
    public final List listChildrenNames(List pNamesBuffer, int pNodeKindMask) throws Exception {
      // Lists the entries under this folder's URI and cuts that prefix off: in folder "/img/",
      // "/img/x.png" gives "x.png" and "/img/sub/" gives "sub".
      List aBuf = new ArrayList();
      String aUriFolder = fResDef.hGetUriRes();
      fWsp.hGetContentAccess().hListUriRes(aBuf, fItem, aUriFolder, true, null);
      String aUri, aName;
      int nbR = aBuf.size();
      for (int i = 0; i < nbR; i++) {
        aUri = (String) aBuf.get(i);
        // Kind of node: 1 = file, 2 = folder; mask 0 = all
        int aKindOfNode = aUri.charAt(aUri.length() - 1) == '/' ? 2 : 1;
        aName = aKindOfNode == 1 ? aUri.substring(aUriFolder.length()) : aUri.substring(aUriFolder.length(), aUri.length() - 1);
        if ((pNodeKindMask == 0) || (pNodeKindMask == aKindOfNode)) {
          aBuf.set(i, aName);        
        }
        else {
          // After a removal, i and nbR are both decremented, so the shifted entry is examined and
          // the loop bound stays equal to the list size.
          aBuf.remove(i);
          i--; nbR--;
        }
      }
      return aBuf;
    }

    //-----------------------------------------------------------------
    @Override
    public final IByteStream transform(HTransformParams pParams) throws Exception {
      return HSourceItem.wTransform(pParams, fItem, fResDef.hGetUriRes());
    }
  }

  
  public class XSourceItemFile extends SrcContentFileBase implements ITransformAspect{

    IHResourceDef fResDef = null;

    public XSourceItemFile(IHResourceDef pResDef){
      fResDef = pResDef;
    }

    @Override
    public Object getAspect(ISrcAspectDef pAspectDef) throws Exception {
       // Transformable
      if (pAspectDef == ITransformAspect.TYPE) return this;
      else if (pAspectDef == SrcFeatureAlternateUrl.FILEPATH_ASPECT_TYPE) return fWsp.hGetContentAccess().hGetUrlFileFormat(fItem, fResDef.hGetUriRes(), null, null);
      else return super.getAspect(pAspectDef);
    }

    //-----------------------------------------------------------------
    @Override
    public final InputStream newInputStream(boolean pIsOnlyBlocking) throws Exception {
      // Reads the bytes of this one resource; the blocking flag is not used.
      return fWsp.hGetContentAccess().hReadStream(fItem, fResDef.hGetUriRes(), null, null);
    }

    @Override
    public final int getContentSize() throws Exception {
      // Size comes from the resource definition, so no stream is opened.
      return fResDef.hGetLength();
    }

    //-----------------------------------------------------------------
    @Override
    public final IByteStream transform(HTransformParams pParams) throws Exception {
      return HSourceItem.wTransform(pParams, fItem, fResDef.hGetUriRes());
    }

    @Override
    public final long getLastModifWithChildren() throws Exception {
      // A file has no children, so its own last-modified date is returned.
      return fResDef.hGetLastModif().getTime(); 
    }
  }

}
