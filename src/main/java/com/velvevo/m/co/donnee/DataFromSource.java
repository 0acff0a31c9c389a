package com.velvevo.m.co.donnee;

import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformerMgr;
import com.velvevo.s.co.transform.IHTransformer;
import com.velvevo.s.fw.util.mime.HMimeMgr;
import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.s.fw.utils.stream.HStream;
import com.velvevo.s.fw.utils.stream.IHStream;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.transform.SrcFeatureTransform;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Donnée qui recup sa valeur dans une source, eventuellement via un transformer
 * 
 */
public class DataFromSource implements IHDonneeCalculate{
  
  /**
   * La source
   */
  protected IHSource fSource = null;
  /**
   * Le contenttype a utiliser en l'absence de transformer (si null, on prendra celui de la source)
   */
  protected String fContentType = null;
  /**
   * La liste des transformations a utiliser
   */
  protected HTransformParams fTransforms = null;
  /**
   * La source, quand elle est donnée comme noeud (ISrcNode) par les générateurs de com.velvevo.m.ge.generator.
   */
  protected ISrcNode fSrcNode = null;

  /**
   * fTransforms may be null, and then the donnee reads the source directly.
   */
  public DataFromSource(IHSource pSource, String pContentType, HTransformParams pTransforms){
    super();
    fSource = pSource;
    fTransforms = pTransforms;
    fContentType = pContentType;
  }

  /** La source est un noeud : ses lectures passent par son contenu (ISrcContent), transformé par SrcFeatureTransform. */
  public DataFromSource(ISrcNode pSource, String pContentType, HTransformParams pTransforms){
    this((IHSource) null, pContentType, pTransforms);
    fSrcNode = pSource;
  }

  /**
   * Mime du transformer s'il y en a un, sinon contentType s'il est non null, sinon celui de la source
   * @see com.velvevo.m.co.donnee.IHDonneeCalculate#hGetMime()
   */
  public String hGetMime() throws Exception{
    // A transformer's mime takes priority. If no transformer matches fTransforms, it falls back to
    // fContentType, then to the source's own content type.
    if (fTransforms!=null){
      IHTransformer transformer = HTransformerMgr.hGetTransformerMgr(null).hGetTransformer(fTransforms);
      if (transformer!=null)return transformer.hGetMimeType(fTransforms);
    }
    if (fContentType!= null) return fContentType;
    return fSrcNode != null ? fSrcNode.getContentType() : fSource.hGetContentType();
  }

  public final String hGetUrlRessource() throws Exception{
    return null;
  }

  public String hGetValue() throws Exception{
    // The buffer is copied into a new String before the writer goes back to the pool, since the
    // pool may hand that writer out again.
    StringWriter wSw = HPoolBuffer.get().hGetStringWriter();
    hWriteValue(wSw);
    String wReponse = wSw.getBuffer().substring(0);
    HPoolBuffer.get().hFreeStringWriter(wSw);
    return wReponse;
  }

  public boolean hIsRessourceRef() throws Exception{
    return false;
  }

  public void hWriteValue(Writer pWriter) throws Exception{
    // When the mime carries no charset, the reader below decodes with the platform default
    // charset.
    String wCharSet = HMimeMgr.hGetCharsetFromContentType(hGetMime());
    InputStream wIs = null;
    if (fSrcNode!=null){
      wIs = fTransforms!=null ? SrcFeatureTransform.transformContent(fSrcNode, fTransforms).getInputStream(true) : fSrcNode.newInputStream(false);
    }else if (fTransforms!=null){
      IHStream wStream = fSource.hTransform(fTransforms);
      if (wStream!= null) wIs = wStream.hGetInputStream(true);
    }else wIs = fSource.hGetInputStream();
    // If the transformation gives no stream, or the source has no input stream, nothing is
    // written.
    if (wIs==null) return;
    try{
      HStream.hWrite((wCharSet!=null) ? new InputStreamReader(wIs, wCharSet) : new InputStreamReader(wIs), pWriter);
    }
    catch(Exception e){
      wIs.close();
      throw e;
    }
  }

}
