/*
 * Exports a document to another format through a pooled OOo connection. hTransform takes a
 * connection and loads the input hidden and read-only. It then waits in proportion to the input
 * size and stores the document to the result URL with the configured filter and optional
 * FilterData. Finally it closes the document, returns the connection to the pool and deletes any
 * temp copy of the input. Filter name, MIME type and extension come from wSetProperty; the MIME
 * type and the extension are each derived lazily from the other when only one is set.
 */
package com.velvevo.s.co.transform.oo.impl;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.co.transform.oo.HTransformerOo;
import com.sun.star.beans.PropertyValue;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XCloseable;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.mime.MimeMgr;

import java.io.File;

/**
 * Transformer OpenOffice
 */
public class TransformerExport extends HTransformer {
  
  /**
   * OOo filter name sent as FilterName when storing; set through the "filterName" property.
   */
  protected String fFilterName = null;
  /**
   * When only one of MIME type and extension is configured, the other is looked up from it and
   * cached on first request.
   */
  protected String fMimeType = null;
  protected String fExtension = null;
  
  /**
   * Nom du paramètre contenant les paramètres du filtre.
   */
  public static final String PARAM_FILTERPARAMS = "filterParams";

  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
    XComponent openedComponent = null;
    
    // Ready
    OoSrc ooSrc = OoSrc.getOoSrc(pSrc);
    OoRes ooRes = new OoRes(pRes);
    // Taken before the try block, so if getConnection throws there is no connection to release.
    OoConnection cnx = OoConnectionPool.get().getConnection();
    try {
      XComponentLoader componentloader = cnx.getComponentLoader();
      XStorable xStorable;
      // For a stream or string input, this writes the temp file that close() removes in the
      // finally block.
      String inUrl = ooSrc.getInternalOoUri(cnx);
      
      PropertyValue[] loadProps = new PropertyValue[2];
      loadProps[0] = new PropertyValue();
      loadProps[0].Name = "Hidden";
      loadProps[0].Value = Boolean.valueOf(true);
      loadProps[1] = new PropertyValue();
      loadProps[1].Name = "ReadOnly";
      loadProps[1].Value = Boolean.valueOf(true);
      // "_blank" opens the document in a new frame, and the Hidden and ReadOnly flags keep it
      // invisible and unmodified.
      openedComponent = componentloader.loadComponentFromURL(inUrl, "_blank", 0, loadProps);
      
      // Attente liée à la taille source
      Thread.sleep(ooSrc.getAsFile().length() * HTransformerOo.sOoLoadWaitFactor / 1000);

      // Transformation
      xStorable = (XStorable) UnoRuntime.queryInterface(XStorable.class, openedComponent);
      
      // FilterData is appended only when request filter parameters parse to a non-null array,
      // which sizes mProps at 3 instead of 2.
      PropertyValue[] filterParams = xGetFilterParams(this.getFilterParams(pParams));
      PropertyValue mProps[] = new PropertyValue[filterParams != null ? 3 : 2];
      mProps[0] = new PropertyValue();
      mProps[0].Name = "Overwrite";
      mProps[0].Value = Boolean.valueOf(true);
      mProps[1] = new PropertyValue();
      mProps[1].Name = "FilterName";
      mProps[1].Value = fFilterName;
      if(filterParams != null) {
        mProps[2] = new PropertyValue();
        mProps[2].Name = "FilterData";
        mProps[2].Value = filterParams;
      }
      // Overwrite true lets the store replace an existing result file.
      xStorable.storeToURL(ooRes.getInternalOoUri(cnx), mProps);
      
    } catch (Exception ex) {
      // Attaches a message to the failure through LogMgr and rethrows it.
      throw (Exception)LogMgr.addMessage(ex, "Echec à la transformation d'une ressource OpenDocument.");
    } finally {
      try {
        // Prefers close(false) when the component supports XCloseable, else falls back to
        // dispose().
        if (openedComponent != null) {
          XCloseable closeable = (XCloseable) UnoRuntime.queryInterface(XCloseable.class, openedComponent);
          if (closeable != null) {
            closeable.close(false);
          } else {
            ((XComponent) UnoRuntime.queryInterface(XComponent.class, openedComponent)).dispose();
          }
        }
      } finally {
        // Nested finally: the connection goes back to the pool and the temp file is deleted even
        // if closing the document throws.
        OoConnectionPool.get().releaseConnection(cnx);
        ooSrc.close();
      }
    }
  }

  // name:val:type|name:val:type|...
  private PropertyValue[] xGetFilterParams(String pFilterParams) {
    // Example: "Quality:90:integer|Reduce:true:boolean" gives Quality as Integer 90 and Reduce as
    // Boolean true. Unknown types keep the value as a String. An entry with fewer than three
    // colon-separated parts throws.
    if(pFilterParams != null && pFilterParams.length() > 0) {
      String[] params = pFilterParams.split("\\|");
      PropertyValue[] ooParams = new PropertyValue[params.length];
      for (int p=0; p<params.length; p++) {
        String[] nameTypeValue = params[p].split(":");
        if(nameTypeValue[2].compareTo("boolean") == 0) {
          ooParams[p] = new PropertyValue();
          ooParams[p].Name = nameTypeValue[0];
          ooParams[p].Value = Boolean.parseBoolean(nameTypeValue[1]);
        } else if(nameTypeValue[2].compareTo("integer") == 0) {
          ooParams[p] = new PropertyValue();
          ooParams[p].Name = nameTypeValue[0];
          ooParams[p].Value = Integer.parseInt(nameTypeValue[1]);
        } else if(nameTypeValue[2].compareTo("long") == 0) {
          ooParams[p] = new PropertyValue();
          ooParams[p].Name = nameTypeValue[0];
          ooParams[p].Value = Long.parseLong(nameTypeValue[1]);
        } else {
          ooParams[p] = new PropertyValue();
          ooParams[p].Name = nameTypeValue[0];
          ooParams[p].Value = nameTypeValue[1];
        }
      }
      return ooParams;
    }
    return null;
  }
  
  public boolean hIsSrcAllowed(Class pSrcClass, HTransformParams pParams) {
    return OoSrc.isSrcAllowed(pSrcClass, pParams);
  }
  
  public boolean hIsResAllowed(Class pResClass, HTransformParams pParams) {
    return OoRes.isResAllowed(pResClass, pParams);
  }
  
  /**
   * Result is cached in fMimeType, so the lookup runs at most once when it succeeds.
   */
  public String hGetMimeType(HTransformParams pParams) throws Exception {
    if(fMimeType == null && fExtension != null) {
      fMimeType = MimeMgr.getDefaultMimeMgr().searchMimeFromExt(fExtension);
    }
    return fMimeType;
  }
  
  public String hGetFileExtension(HTransformParams pParams) throws Exception {
    if(fExtension == null && fMimeType != null) {
      fExtension = MimeMgr.getDefaultMimeMgr().searchExtFromMime(fMimeType);
    }
    return fExtension;
  }
  
  /**
   * Renvoie les paramètres du filtre envoyés dans la requête.
   * <p>
   * 
   * @param pParams les paramètres envoyés en requête
   * @return une chaîne de paramètres, sérialisée selon le format suivant: name:value:type|name:value:type|...
   */
  protected String getFilterParams(HTransformParams pParams) {
    // An absent or empty parameter both map to null, which means no FilterData is sent.
    String params = pParams.hGetValueParam(PARAM_FILTERPARAMS);
    if (params != null && params.length() > 0) {
      return params;
    }
    return null;
  }
  /**
   * Lancement en ligne de commande : fichier source, fichier résultat, nom du filtre.
   */
  public static void main(String[] args) {
    // Arguments are the source file, the result file and the filter name.
    try {
      TransformerExport ooExport = new TransformerExport();
      ooExport.wSetProperty("filterName", args[2]);
      ooExport.hTransform(new File(args[0]), new File(args[1]), HTransformParams.hNewParamsTransformByQueryString("transform=od2x", "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Exits with status 0 whether or not the export succeeded.
      System.exit(0);
    }
  }
  
  @Override
  public void wSetProperty(String pName, String pValue) {
    // Unrecognized property names are ignored.
    if(pName.equals("filterName")) { //$NON-NLS-1$
      fFilterName = pValue;
    } else if(pName.equals("mimeType")) { //$NON-NLS-1$
      fMimeType = pValue;
    } else if(pName.equals("extension")) { //$NON-NLS-1$
      fExtension = pValue;
    }
  }

}
