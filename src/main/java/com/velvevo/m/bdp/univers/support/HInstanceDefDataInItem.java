/*
 * Stores an instance definition in a repository item as an XML support document. The document has
 * a support root with an optional cdGen, subInstDef entries, one presc element, and instance
 * content in "in" elements, which sit either at the top level or inside subInst elements. Loading
 * parses the item with XInstDefSaxHandler, which records the header, sets the prescription and
 * forwards the matching "in" subtree to the instance's own SAX handler. Saving rebuilds the whole
 * document into a buffer inside a workspace transaction held in fTrans, then saves the item and
 * commits. The object subscribes to updates of its item and purges itself from the manager when
 * another transaction changes it.
 */
package com.velvevo.m.bdp.univers.support;

import com.velvevo.m.bdp.item.HItemUpdatesEvent;
import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.IHItemUpdatesListener;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.genpresc.IHModuleGenPresc;
import com.velvevo.m.bdp.module.identif.HTreatIdentif;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.m.co.instance.HInstanceSaxHandlerMini;
import com.velvevo.m.co.univers.wsp.WPrescription;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;
import com.velvevo.s.fw.util.xml.IHXmlWriter;
import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.s.fw.utils.stream.HBufferStream;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Définition d'instance dont les données sont stockées dans un item.
 */
public class HInstanceDefDataInItem extends HInstanceDefBase implements IHItemUpdatesListener{

  /**
   * Root element of the support document; hSave writes it and always closes it, either itself or
   * through raw-copied bytes.
   */
  public static final String TAG_SUPPORT = "support";

  /**
   * subInstDef elements list sub-instance URIs in the header, while subInst elements wrap the "in"
   * content of one sub-instance; both carry the uri attribute.
   */
  public static final String TAG_SUBINSTDEF = "subInstDef";
  public static final String TAG_SUBINST = "subInst";
  public static final String TAG_SUBINST_ATT_URI = "uri";

  public static final String TAG_PRESC = "presc";
  public static final String TAG_PRESC_ATT_CD = "cd";
  public static final String TAG_PRESC_ATT_SP = "sp";

  /**
   * Generator code attribute, read on both the support element and the presc element.
   */
  public static final String TAG_XXX_ATT_CDGEN = "cdGen";
  
  public static final String TAG_USER = "user";
  public static final String TAG_USER_ATT_LOGIN = "login";
  public static final String TAG_USER_ATT_ROLE = "role";

  /**
   * Message of the SAXException that stops a header-only parse at the first "in" element; xLoad
   * recognises the stop by this message.
   */
  protected static final String MESSAGE_STOP = "stop";

  /**
   * Item holding the support document; replaced by the result of each save and by each update
   * event.
   */
  protected IHItemDef fItemDef = null;
  protected String fCdGenSupport = null;

  /**
   * URI of the sub-instance this definition targets, or null for the main instance; hGetCdGen
   * reads the generator code out of it.
   */
  protected String fUriSubInst = null;
  /**
   * URIs read from subInstDef elements, kept in document order; stays null when the document has
   * none.
   */
  protected List fListSubInst = null;

  // Transaction courante lors de l'enregistrement du contenu dans l'item.
  protected transient IHTransaction fTrans = null;
  
  /**
   * Set when a header-only load stopped at an "in" element, which tells hSave that the stored item
   * already holds instance content to copy.
   */
  protected boolean fContentWithInstance = false;

  private static final long serialVersionUID = 8467661411788102226L;
  
  /**
   * Loads the full instance and then subscribes to updates, so fItemDef and fWsp must already be
   * set when the super constructor returns.
   */
  public HInstanceDefDataInItem(WInstancesMgrBdp pInstancesMgr, String pIdInst) throws Exception {
    super(pInstancesMgr, pIdInst);
    xLoad(true);
    fWsp.hSubscribeItemUpdates( fItemDef.getUri(), this);
  }

  /**
   * pMode 2 or more loads the instance; pMode 1 or less reads only the header up to the first "in"
   * element; only pMode 3 also subscribes to item updates.
   */
  public HInstanceDefDataInItem(WInstancesMgrBdp pFactory, String pIdInst, IHWorkspace pWsp, IHItemDef pItemDef, String pUriSubInst, int pMode) throws Exception {
    super(pFactory);
    fIdInst = pIdInst;
    fWsp = pWsp;
    fItemDef = pItemDef;
    fUriSubInst = pUriSubInst;
    xLoad(pMode > 1);
    if( pMode == 3){
      fWsp.hSubscribeItemUpdates( fItemDef.getUri(), this);
    }
  }

  @Override
  public final String hGetCdGen(){
    // Priority order: the sub-instance URI, then the presc cdGen, then the support cdGen. Example:
    // "a:gen*x" finds '*' at index 5 and gives substring(2,5) = "gen"; "a:gen" has no '*' and
    // gives "gen".
    if( fUriSubInst != null){
      int xpos = fUriSubInst.indexOf( '*', 3);
      return fUriSubInst.substring( 2, xpos < 0 ? fUriSubInst.length() : xpos);
    } else {
      if( fCdGenPresc != null){
        return fCdGenPresc;
      } else {
        return fCdGenSupport;
      }
    }
  }
  
  public final String hGetUriSubInst(){
    return fUriSubInst;
  }
  
  @Override
  protected final void xSetIdInst(String pIdInst) throws Exception {
    // The id may be set only once; a second call throws.
    if( fIdInst == null){
      try {
        fIdInst = pIdInst;
        // Id layout is prefix*workspace*space*code, optionally followed by *subInstUri. Example:
        // "p*w*s*c" gives workspace "w", space "s", code "c" and no sub-instance. Everything after
        // the fourth '*' becomes the sub-instance URI, so that URI may itself contain '*'.
        int xpos1 = fIdInst.indexOf( '*', 0) + 1;
        int xpos2 = fIdInst.indexOf( '*', xpos1);
        String wspCode = fIdInst.substring( xpos1, xpos2);
        fWsp = fInstancesMgr.fRepos.hGetWorkspace( wspCode, false);
        xpos1 = xpos2 + 1;
        xpos2 = fIdInst.indexOf( '*', xpos1);
        String space = fIdInst.substring( xpos1, xpos2);
        xpos1 = xpos2 + 1;
        xpos2 = fIdInst.indexOf( '*', xpos1);
        String code;
        // A negative index means no fourth '*', so the rest of the id is the item code.
        if( xpos2 > 0){
          code = fIdInst.substring( xpos1, xpos2);
          fUriSubInst = fIdInst.substring( xpos2 + 1);
        } else {
          code = fIdInst.substring( xpos1);
          fUriSubInst = null;
        }
        fItemDef = fWsp.hGetItemDef( space, code, null);
      } catch( Exception e){
        // Any parse or lookup failure is rethrown with the full id attached.
        throw( Exception)HLogMgr.hAddMessage( e, "Echec à la récupération de l'instance : " + pIdInst);
      }
    } else {
      throw HLogMgr.hNewException( "L'instance à générer d'id "+fIdInst+" a déjà été créée. Il est impossible de modifier son ID (nouvelle valeur='"+pIdInst+"')");
    }
  }
  
  /**
   * Only allowed while no instance is loaded, because a loaded instance was already built from the
   * current prescription.
   */
  public final void wSetPrescription( String pSpPresc, String pCdPresc, String pCdGen) throws Exception{
    if(fInst != null){
      throw HLogMgr.hNewException( "Impossible de modifier la prescription d'un support dont l'instance a été chargée.");
    }
    fSpPresc = pSpPresc;
    // A null or empty space falls back to the space of the support item itself.
    if( fSpPresc == null || fSpPresc.length() == 0){
      fSpPresc = fItemDef.hGetSpace();
    }
    fCdPresc = pCdPresc;
    // A null pCdGen keeps any generator code set earlier.
    if( pCdGen != null){
      fCdGenPresc = pCdGen;
    }
    if( fSpPresc != null && fCdPresc != null){
      fItemDefPresc = fWsp.hGetItemDef( fSpPresc, fCdPresc, null);
    } else {
      fItemDefPresc = null;
    }
    // When the presc item is not found, fModuleGen is left unchanged. Otherwise the module comes
    // from the support item's type with hGetCdGen for a sub-instance, from the presc item's type
    // with the presc cdGen, or from the support item's type with the support cdGen.
    if( fItemDefPresc != null){
      fModuleGen = null;
      if( fUriSubInst != null){
        IHItemType itemType = fWsp.hGetItemType( fItemDef.getUriSs());
        if( itemType != null){
          fModuleGen = ( IHModuleGenPresc)itemType.hGetModule( hGetCdGen());
        }
      } else {
        if( fCdGenPresc != null){
          IHItemType itemType = fWsp.hGetItemType( fItemDefPresc.getUriSs());
          if( itemType != null){
            fModuleGen = ( IHModuleGenPresc)itemType.hGetModule( fCdGenPresc);
          }
        } else {
          if( fCdGenSupport != null){
            IHItemType itemType = fWsp.hGetItemType( fItemDef.getUriSs());
            if( itemType != null){
              fModuleGen = ( IHModuleGenPresc)itemType.hGetModule( fCdGenSupport);
            }
          }
        }
      }
    }
  }
  
  @SuppressWarnings("deprecation")
  protected final void xLoad(boolean pLoadInstance) throws Exception{
    try {
      // Reads the current content outside any transaction.
      InputStream inS = fInstancesMgr.fRepos.hGetContentAccess().hReadStream( fItemDef, null, null, null);
      InputSource inSource = new InputSource( inS);
      XMLReader xr = HPoolXmlReader.hGet().hGetXmlReader( true, false, false);
      try{
        xr.setContentHandler( new XInstDefSaxHandler(pLoadInstance));
        xr.parse( inSource);
      } catch( SAXException e){
        // During a header-only load, the stop exception means instance content exists. Any other
        // SAX error, and any error during a full load, propagates.
        if( ( pLoadInstance) || (e.getMessage() != MESSAGE_STOP) ){
          throw e;
        } else {
          fContentWithInstance = true;
        }
      } finally{
        HPoolXmlReader.hGet().hFreeXmlReader( xr);
      }
      // If no "in" element matched, an empty instance is created so that fInst is non-null after a
      // full load.
      if( pLoadInstance && ( fInst == null) ){
        fInst = new WInstanceBdp( this, fPresc, true);
      }
    } catch( SAXException e){
      // A wrapped cause is unwrapped and reported with the SAX message; otherwise the SAXException
      // itself is reported.
      if( e.getException() != null){
        HLogMgr.hRemoveException( e);
        throw( Exception)HLogMgr.hAddMessage( e.getException(), "Echec à la génération : "+e.getMessage());
      } else {
        throw( Exception)HLogMgr.hAddMessage( e, "Echec à la génération.");
      }
    } catch( Exception e){
      throw( Exception)HLogMgr.hAddMessage( e, "Echec à la génération.");
    }
  }

  @Override
  public final void hSave() throws Exception{
    try {
      HBufferStream buffOut = new HBufferStream();
      HXmlWriterIO xmlWriter = null;
      // The transaction is opened first so that reading the old content and saving share fTrans,
      // and hItemUpdated ignores the event caused by this save.
      fTrans = fWsp.hTransactionOpen();
      try {
        OutputStreamWriter out = new OutputStreamWriter( buffOut, "UTF-8");
        xmlWriter = new HXmlWriterIO( out);
        xmlWriter.hWriteHeaderXml( "UTF-8");

        xmlWriter.hWriteStartTag( TAG_SUPPORT);
        if( fCdGenSupport != null){
          xmlWriter.hWriteAttribut( TAG_XXX_ATT_CDGEN, fCdGenSupport);
        }
        xmlWriter.hWriteEndOpenTag();
        // A loaded sub-instance lists its own URI first; the loop below skips it to avoid a
        // duplicate entry.
        if( fUriSubInst != null && fInst != null){
          xmlWriter.hWriteStartTag( TAG_SUBINSTDEF);
          xmlWriter.hWriteAttribut( TAG_SUBINST_ATT_URI, fUriSubInst);
          xmlWriter.hWriteEndEmptyTag();
        }
        if( fListSubInst != null){
          for( int i = 0; i < fListSubInst.size(); i++){
            String uri = ( String)fListSubInst.get(i);
            if( ( fUriSubInst == null) || ( fInst == null) || ( !fUriSubInst.equals( uri))){
              xmlWriter.hWriteStartTag( TAG_SUBINSTDEF);
              xmlWriter.hWriteAttribut( TAG_SUBINST_ATT_URI, uri);
              xmlWriter.hWriteEndEmptyTag();
            }
          }
        }

        xmlWriter.hWriteStartTag( TAG_PRESC);
        xmlWriter.hWriteAttribut( TAG_PRESC_ATT_SP, fSpPresc);
        xmlWriter.hWriteAttribut( TAG_PRESC_ATT_CD, fCdPresc);
        if( fCdGenPresc != null){
          xmlWriter.hWriteAttribut( TAG_XXX_ATT_CDGEN, fCdGenPresc);
        }
        xmlWriter.hWriteEndEmptyTag();

        // Without recorded sub-instances, and when no sub-instance is loaded, the content is
        // written directly. Otherwise the old document is replayed so that the other instances are
        // kept.
        if( ( fListSubInst == null) && ( ( fUriSubInst == null) || ( fInst == null))){
          // A loaded main instance replaces whatever instance content was stored.
          if( fInst != null){
            xSerializeInst( xmlWriter);
            xmlWriter.hWriteCloseTag( TAG_SUPPORT);
          } else if(fContentWithInstance){
            // Flush so the header bytes written through the writer reach buffOut before the raw
            // bytes are appended.
            out.flush();
            // Recopie brute du contenu existant à partir de la balise "<in".
            byte[] data = HPoolBuffer.get().hGetBytes4096();
            InputStream insInst = fWsp.hGetRepository().hGetContentAccess().hReadStream( fItemDef, null, null, fTrans);
            try {
              boolean onMatch = false;
              // State 0 means no match, 1 means after '<', and 2 means after "<i"; an 'n' in state
              // 2 completes "<in". The state is kept across reads, so a match split between two
              // buffers is still found.
              int state = 0;
              int nb = insInst == null ? -1 : insInst.read( data); 
              while( nb >= 0){
                if( !onMatch){
                  for( int i = 0; i < nb; i++ ){
                    switch( data[i]){
                    case '<':
                      state = 1;
                      break;
                    case 'i':
                      if(state == 1){
                        state = 2;
                      } else {
                        state = 0;
                      }
                      break;
                    case 'n':
                      if(state == 2){
                        buffOut.write( '<');
                        buffOut.write( 'i');
                        buffOut.write( 'n');
                        onMatch = true;
                        // The rest of the current buffer after the 'n' is appended, and later
                        // buffers are copied whole.
                        if(++i < nb){
                          buffOut.write( data, i, nb  - i);
                        }
                      } else {
                        state = 0;
                      }
                      break;
                    default:
                      state = 0;
                    }
                    if( onMatch){
                      break;
                    }
                  }
                } else {
                  buffOut.write( data, 0, nb);
                }
                nb = insInst.read( data); 
              }
              // If no "<in" was found, nothing closed the document, so the support tag is closed
              // here.
              if( !onMatch){
                xmlWriter.hWriteCloseTag( TAG_SUPPORT);
              }
            } finally {
              if( insInst != null){
                insInst.close();
              }
              HPoolBuffer.get().hFreeBytes( data);
            }
          } else {
            xmlWriter.hWriteCloseTag( TAG_SUPPORT);
          }
        } else {
          // Reads the stored content within the same transaction and replays it through the copy
          // handler.
          InputStream ins = fWsp.hGetRepository().hGetContentAccess().hReadStream( fItemDef, null, null, fTrans);
          InputSource inSource = new InputSource( ins);
          XMLReader xr = HPoolXmlReader.hGet().hGetXmlReader( true, false, false);
          try{
            xr.setContentHandler( new XInstDefCopySaxHandler( xmlWriter));
            xr.parse( inSource);
          } finally{
            HPoolXmlReader.hGet().hFreeXmlReader( xr);
          }
          xmlWriter.hWriteCloseTag( TAG_SUPPORT);
        }
        // Closing the writer flushes all pending characters into buffOut before it is read back.
        out.close();
        
        // The buffer is read back as a stream, the item type is detected from that content, and
        // its save module stores the item in the transaction; the returned definition replaces
        // fItemDef.
        HStreamHandler inS = new HStreamHandler( buffOut.hGetInputStream( false));
        fItemDef = HTreatIdentif
          .findItemType( fWsp, fItemDef.getUri(), null, inS)
          .hGetModuleSave().hSaveItem( fItemDef, null, inS, null, 0, fTrans);
        xmlWriter.hClose();
        fWsp.hTransactionCommit( fTrans);
        fTrans = null;
      } catch( Exception e){
        // On any Exception or Error the transaction is rolled back and cleared, so later update
        // events are no longer treated as this save's own.
        fWsp.hTransactionRollback( fTrans);
        fTrans = null;
        throw e;
      } catch( Error e){
        fWsp.hTransactionRollback( fTrans);
        fTrans = null;
        throw e;
      } finally {
        // The buffer is released on every path.
        buffOut.hClose();
      }
    } catch( SAXException e){
      if( e.getException() != null){
        HLogMgr.hRemoveException( e);
        throw( Exception)HLogMgr.hAddMessage( e.getException(), "Echec à la génération : "+e.getMessage());
      } else {
        throw( Exception)HLogMgr.hAddMessage( e, "Echec à la génération.");
      }
    } catch( Exception e){
      throw( Exception)HLogMgr.hAddMessage( e, "Echec à la génération.");
    } 
  }
  
  /**
   * The serializer depends on the prescription type: workspace prescriptions use the workspace
   * handler, and all others use the minimal one.
   */
  protected void xSerializeInst(IHXmlWriter pWriter)throws Exception{
    if(fPresc instanceof WPrescription){
      HInstanceSaxHandlerWsp.hSerialize( fInst, pWriter);
    } else {
      HInstanceSaxHandlerMini.hSerialize( fInst, pWriter);
    }
  }
  
  @Override
  protected final void xUnload() {
    if( fItemDef != null){
      fWsp.hUnsubscribeItemUpdates( fItemDef.getUri(), this);
    }
  }

  /**
   * Keeps the new item definition. The instance is purged unless this object's own save
   * transaction is in progress and the event comes from it.
   */
  public void hItemUpdated( HItemUpdatesEvent pEvent) {
    fItemDef = pEvent.fItem;
    if( ( fTrans == null) || ( fTrans != pEvent.fTrans)){
      try {
        fInstancesMgr.hPurgeInstanceById(fIdInst);
      } catch (Exception e) {
        HLogMgr.hPublishException(e);
      }
    }
  }


  /**
   * Replays a stored support document into the writer. It writes subInst wrappers and copies each
   * "in" subtree, but replaces the one matching the loaded instance with a fresh serialization.
   * Top-level support, subInstDef and presc elements are dropped because hSave has already written
   * them.
   */
  public class XInstDefCopySaxHandler extends DefaultHandler{

    protected IHXmlWriter fWriter = null;

    /**
     * 0 means outside any "in" element, and 1 means the "in" element itself; deeper values count
     * its descendants.
     */
    protected int fDepthSaxChild = 0;
    /**
     * For each depth, whether the element written there has had child content; the array grows by
     * ten slots when needed.
     */
    protected boolean[] fContentInTag = new boolean[10];

    protected String fUriSubInstToLoad = null;

    protected boolean fCopy = false;
    protected boolean fCurrentInstSerialized = false;

    public XInstDefCopySaxHandler(IHXmlWriter pWriter){
      fWriter = pWriter;
    }

    /**
     * The first content at depth 2 or more closes the pending start tag with '>'. Depth 1 is the
     * "in" tag, written whole by hWriteOpenTag, so it is excluded.
     */
    protected void setContent(boolean pIsContent) throws Exception{
      if( fDepthSaxChild >= fContentInTag.length){
        boolean[] newT = new boolean[fDepthSaxChild + 10];
        System.arraycopy( fContentInTag, 0, newT, 0, fContentInTag.length);
        fContentInTag = newT;
      }
      if( ( pIsContent) && ( fDepthSaxChild > 1) && ( !fContentInTag[fDepthSaxChild])){
        fWriter.hWriteEndOpenTag();
      }
      fContentInTag[fDepthSaxChild] = pIsContent;
    }

    @Override
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException{
      try {
        if( fDepthSaxChild > 0){
          if(fCopy){
            // The parent is marked as having content before the child's depth is entered.
            setContent(true);
            fDepthSaxChild++;
            fWriter.hWriteStartTag( pQName);
            for( int i = 0; i < pAttributes.getLength(); i++){
              fWriter.hWriteAttribut( pAttributes.getQName( i), pAttributes.getValue( i));
            }
            // Each new element starts without content, so it is written as an empty tag unless
            // text or children follow.
            setContent(false);
          }else {
            // The subtree is skipped: only the depth is tracked, so its end can be found.
            fDepthSaxChild++;
          }
        } else {
          if( TAG_SUBINST.equals(pLocalName)){
            fUriSubInstToLoad = pAttributes.getValue( TAG_SUBINST_ATT_URI);
            fWriter.hWriteStartTag( TAG_SUBINST);
            fWriter.hWriteAttribut( TAG_SUBINST_ATT_URI, fUriSubInstToLoad);
            fWriter.hWriteEndOpenTag();
          } else if( "in".equals(pLocalName)){
            // With no loaded instance, every "in" is copied. A loaded main instance replaces the
            // top-level "in", and a loaded sub-instance replaces the "in" inside the subInst with
            // its URI.
            boolean copy = true;
            if(HInstanceDefDataInItem.this.fInst != null){
              if( (HInstanceDefDataInItem.this.fUriSubInst == null) && (fUriSubInstToLoad == null)){
                copy = false;
              }
              if( (HInstanceDefDataInItem.this.fUriSubInst != null) && (fUriSubInstToLoad != null) && (HInstanceDefDataInItem.this.fUriSubInst.equals(fUriSubInstToLoad))){
                copy = false;
              }
            }
            
            if( copy){
              fDepthSaxChild = 1;
              fCopy = true;
              fWriter.hWriteOpenTag( pQName);
              setContent(false);
            } else {
              // The stored subtree is skipped, because fCopy is false, and the current instance is
              // written in its place.
              xSerializeInst(fWriter);
              fCurrentInstSerialized = true;
              fDepthSaxChild = 1;
              fCopy = false;
            }
          } 
        }
      } catch(SAXException e){
        throw e;
      } catch( Exception e){
        throw new SAXException( e);
      }
    }
    
    @Override
    public void endElement( String pUri, String pLocalName, String pQName) throws SAXException{
      try {
        if( fDepthSaxChild > 0){
          if(fCopy){
            // An element with content gets a close tag; one without gets a self-closing end.
            if( fContentInTag[fDepthSaxChild]){
              fWriter.hWriteCloseTag( pQName);
            } else {
              fWriter.hWriteEndEmptyTag();
            }
          }
          fDepthSaxChild--;
          // Leaving the "in" element ends its subInst scope.
          if(fDepthSaxChild == 0){
            fUriSubInstToLoad = null;
          }
        } else {
          if( TAG_SUBINST.equals(pLocalName)){
            fWriter.hWriteCloseTag( TAG_SUBINST);
          } else if( pLocalName.equals(TAG_SUPPORT)){
            // If the stored document never held this instance, it is appended at the end, wrapped
            // in subInst for a sub-instance; hSave writes the closing support tag afterwards.
            if( !fCurrentInstSerialized && (HInstanceDefDataInItem.this.fInst != null)){
              if( (HInstanceDefDataInItem.this.fUriSubInst != null) ){
                fWriter.hWriteStartTag( TAG_SUBINST);
                fWriter.hWriteAttribut( TAG_SUBINST_ATT_URI, HInstanceDefDataInItem.this.fUriSubInst);
                fWriter.hWriteEndOpenTag();
                xSerializeInst(fWriter);
                fWriter.hWriteCloseTag( TAG_SUBINST);
              } else {
                xSerializeInst(fWriter);
              }
            }
          }
        }
      } catch(SAXException e){
        throw e;
      } catch( Exception e){
        throw new SAXException( e);
      }
    }

    @Override
    public void characters(char[] pData, int pStart, int pLength) throws SAXException{
      try {
        // Text is copied only inside copied "in" subtrees, so top-level whitespace is dropped.
        if( fCopy){
          setContent(true);
          fWriter.hWriteText( pData, pStart, pLength);
        }
      } catch(SAXException e){
        throw e;
      } catch( Exception e){
        throw new SAXException( e);
      }
    }

  } 

  /**
   * Loads header fields into the enclosing definition and forwards the matching "in" subtree to
   * the instance's SAX handler.
   */
  public class XInstDefSaxHandler extends DefaultHandler{
  
    /**
     * Delegate for the matched "in" subtree; it is null outside that subtree and while a
     * non-matching one is skipped.
     */
    protected ContentHandler fInstanceSaxHandler = null;
  
    protected int fDepthSaxChild = 0;
    protected boolean fLoadInstance = true;
  
    protected String fUriSubInstToLoad = null;
  
    public XInstDefSaxHandler(boolean pLoadInstance){
      fLoadInstance = pLoadInstance;
    }
  
    @Override
    public void startElement( String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
      if( fDepthSaxChild > 0){
        fDepthSaxChild++;
        if( fInstanceSaxHandler != null){
          fInstanceSaxHandler.startElement( pUri, pLocalName, pQName, pAttributes);
        }
      } else {
        try {
          if( TAG_SUPPORT.equals(pLocalName)){
            fCdGenSupport = pAttributes.getValue(TAG_XXX_ATT_CDGEN);
          }
  
          if( TAG_SUBINSTDEF.equals(pLocalName)){
            // The list is created on the first subInstDef, so it stays null for documents without
            // one.
            if( fListSubInst == null) fListSubInst = new ArrayList();
            fListSubInst.add( pAttributes.getValue( TAG_SUBINST_ATT_URI));
          } else if( TAG_PRESC.equals(pLocalName)){
            wSetPrescription(pAttributes.getValue( TAG_PRESC_ATT_SP), pAttributes.getValue( TAG_PRESC_ATT_CD), pAttributes.getValue( TAG_XXX_ATT_CDGEN));
            // The prescription object is fetched only for a full load, and only when a generator
            // module was found.
            if( fLoadInstance && (fModuleGen != null) ){
              fPresc = fModuleGen.hGetPrescription( fInstancesMgr.fUnivers, fItemDefPresc);
            }
          } else if( TAG_USER.equals(pLocalName)){
            // user elements are rejected, which makes the whole load fail.
            throw HLogMgr.hNewException( "Gestion des roles non implémenté dans "+this.getClass().getName());
          } else if( TAG_SUBINST.equals(pLocalName)){
            fUriSubInstToLoad = pAttributes.getValue( TAG_SUBINST_ATT_URI);
          } else if( "in".equals(pLocalName)){
            // A header-only load stops here, so only header elements placed before the first "in"
            // are read.
            if( !fLoadInstance){
              throw new SAXException(MESSAGE_STOP);
            }
            // The main instance is matched when fUriSubInst is null and the instance sits outside
            // any subInst. Otherwise the instance must sit inside a subInst with the same URI.
            if( ((fUriSubInst == null) && (fUriSubInstToLoad == null)) || ((fUriSubInst != null) && (fUriSubInstToLoad != null) && (fUriSubInst.equals( fUriSubInstToLoad)))){
              fInst = new WInstanceBdp( HInstanceDefDataInItem.this, fPresc, true);
              fInstanceSaxHandler = fInst.wGetSaxHandlerForLoadInstance();
              fDepthSaxChild = 1;
              fInstanceSaxHandler.startElement( pUri, pLocalName, pQName, pAttributes);
            } else {
              // A non-matching "in" is skipped by depth, with no delegate attached.
              fDepthSaxChild = 1;
              fInstanceSaxHandler = null;
            }
          }
        } catch( SAXException e){
          throw e;
        } catch( Exception e){
          throw new SAXException( "Echec au parsing de l'instanceDef", e);
        }
      }
    }
    
    @Override
    public void endElement( String pUri, String pLocalName, String pQName) throws SAXException{
      if( fDepthSaxChild > 0){
        // The depth is decremented before forwarding, so the "in" element's own end still reaches
        // the delegate; the delegate is then released.
        fDepthSaxChild--;
        if( fInstanceSaxHandler != null){
          fInstanceSaxHandler.endElement( pUri, pLocalName, pQName);
        }
        if(fDepthSaxChild == 0){
          fInstanceSaxHandler = null;
          fUriSubInstToLoad = null;
        }
      } 
    }
    
    @Override
    public void endPrefixMapping( String pPrefix) throws SAXException {
      // This and the remaining callbacks are forwarded only while a matched "in" subtree is being
      // read.
      if( fInstanceSaxHandler != null) fInstanceSaxHandler.endPrefixMapping( pPrefix);
    }
  
    @Override
    public void ignorableWhitespace( char[] pCh, int pStart, int pLength) throws SAXException {
      if( fInstanceSaxHandler != null) fInstanceSaxHandler.ignorableWhitespace( pCh, pStart, pLength);
    }
  
    @Override
    public void setDocumentLocator( Locator pLocator) {
      if( fInstanceSaxHandler != null) fInstanceSaxHandler.setDocumentLocator( pLocator);
    }
  
    @Override
    public void skippedEntity( String pName) throws SAXException {
      if( fInstanceSaxHandler != null) fInstanceSaxHandler.skippedEntity( pName);
    }
  
    @Override
    public void startPrefixMapping( String pPrefix, String pUri) throws SAXException {
      if( fInstanceSaxHandler != null) fInstanceSaxHandler.startPrefixMapping( pPrefix, pUri);
    }
  
    @Override
    public void characters( char[] pCh, int pStart, int pLength) throws SAXException {
      if( fInstanceSaxHandler != null) fInstanceSaxHandler.characters( pCh, pStart, pLength);
    }
  }
  
}
