/*
 * Turns an OpenDocument source into an image file, or into its dimensions only. It embeds the
 * source in a master drawing and opens that drawing hidden. Office then sets the object to its
 * original size, and the page is fitted around the object plus the requested margins before export
 * with the output type's filter. getMaster keeps one temp copy of the bundled master, shared with
 * TransformerOd2Props. The loaded document, the pooled connection, the OdFile and the temp drawing
 * are all released in finally, and each failure there is logged rather than thrown.
 */
package com.velvevo.s.co.transform.oo.impl;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.oo.OdFile;
import com.sun.star.awt.Point;
import com.sun.star.awt.Size;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XIndexAccess;
import com.sun.star.drawing.FillStyle;
import com.sun.star.drawing.XDrawPage;
import com.sun.star.drawing.XDrawPagesSupplier;
import com.sun.star.drawing.XShape;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XController;
import com.sun.star.frame.XDispatchHelper;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XModel;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XCloseable;
import com.sun.star.view.XSelectionSupplier;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.stream.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class TransformerOdf2Img extends TransformerOd2ImgBase {

  @Override
  public void hTransform(Object pSrc, Object pRes, HTransformParams pTransfoParams) throws Exception {
    XComponent component = null;
    File tmpFile = null;
    OdFile odFile = null;
    final OoSrc ooSrc = OoSrc.getOoSrc(pSrc);
    // Wraps the result target; its URI is where storeToURL writes the export.
    OoRes ooOutRes = new OoRes(pRes);
    // The output type decides both the DIMS early return and the export filter.
    final OutputType outType = getOutputType(pTransfoParams);
    OoConnection oo = OoConnectionPool.get().getConnection();
    try{
      final XComponentLoader xMCF = oo.getComponentLoader();
      
      // 1-Créer un master odg avec divers objets sous-chargement.
      // 2-L'ouvrir déclenche l'affichage du document en cours de chargement et donne sa dimension globale.

      odFile = new OdFile();
      odFile.initFromOdFile(getMaster());
      odFile.includeOd("Object 1/", ooSrc.getAsSourceFs(), false);
      // crée un objet dans un temporary odg qui cointient une formule
      tmpFile = OoSrc.createTempFile("transformOdfViaDraw",".odg");
      odFile.export(tmpFile);
      // The URL loaded below is read from ooSrc after this call.
      ooSrc.setNewTempFile(tmpFile);
      final int marTop = getMarginTop(pTransfoParams);
      final int marLeft = getMarginLeft(pTransfoParams);
      // marRight and marBottom hold the sum of both margins on their axis: left 200 and right 300
      // give marRight 500, so a 5000-wide object yields a 5500-wide page with the shape at x 200.
      final int marRight = marLeft + getMarginRight(pTransfoParams);
      final int marBottom = marTop + getMarginBottom(pTransfoParams);
      
      // ouvre ce document odg
      final String ooUrl = ooSrc.getInternalOoUri(oo);
      PropertyValue[] loadProps = new PropertyValue[1];
      loadProps[0] = new PropertyValue();
      loadProps[0].Name = "Hidden";
      loadProps[0].Value = Boolean.TRUE;
      component = xMCF.loadComponentFromURL(ooUrl, "_blank", 0, loadProps);
      // Récupérer l'objet inséré
      XDrawPagesSupplier supplier = (XDrawPagesSupplier)UnoRuntime.queryInterface(XDrawPagesSupplier.class,component);
      XIndexAccess pages = (XIndexAccess)UnoRuntime.queryInterface(XIndexAccess.class,supplier.getDrawPages());
      XDrawPage page = (XDrawPage)UnoRuntime.queryInterface(XDrawPage.class,pages.getByIndex(0));
      XShape shape = (XShape)UnoRuntime.queryInterface(XShape.class,page.getByIndex(0));
      // message au controler dans l'appli pour sélectionner l'objet.
      XController controller = ((XModel)UnoRuntime.queryInterface(XModel.class,component)).getCurrentController();
      XFrame frame = controller.getFrame();
      // Attendre que ce soit chargé.
      Thread.sleep(tmpFile.length()/1000);
      // Lancer un select / taille d'origine sur cet objet
      XSelectionSupplier selSupplier = (XSelectionSupplier)UnoRuntime.queryInterface(XSelectionSupplier.class,controller);
      selSupplier.select(shape);
      final XDispatchHelper dispatchHelper = (XDispatchHelper)UnoRuntime.queryInterface(XDispatchHelper.class,oo.createService("com.sun.star.frame.DispatchHelper"));
      final XDispatchProvider dispatchProvider = (XDispatchProvider)UnoRuntime.queryInterface(XDispatchProvider.class,frame);
      dispatchHelper.executeDispatch(dispatchProvider, ".uno:OriginalSize", "", 0, null);

      // on interroge la taille de l'objet format formule
      Size objSize = shape.getSize();
      // In DIMS mode only the measured size is exported; the finally block still closes the
      // document and deletes the temp file.
      if(outType == OutputType.DIMS) {
        exportDims(ooSrc, pTransfoParams, objSize, true, pRes);
        return;
      }
      // Kept to tell whether applyScale changed objSize, so setSize runs only when the width
      // moved.
      final int width = objSize.Width;
      applyScale(ooSrc, pTransfoParams, objSize, false);
      if(width != objSize.Width){
        shape.setSize(objSize);
      }
      // Shape placed at the left and top margins, so the page sizes below leave the right and
      // bottom margins after it.
      shape.setPosition(new Point(marLeft,marTop));
      XPropertySet pageProps = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, page);
      Integer newW = Integer.valueOf(objSize.Width + marRight);
      Integer newH = Integer.valueOf(objSize.Height + marBottom);
      pageProps.setPropertyValue("Width", newW);
      pageProps.setPropertyValue("Height", newH);
      // With no background colour the page keeps the master's background.
      Integer bg = getBg(pTransfoParams);
      if(bg != null){
        final XMultiServiceFactory xDocFactory = (XMultiServiceFactory)UnoRuntime.queryInterface(XMultiServiceFactory.class, component);
        // A Background object from the document's own factory, set to a solid fill of the
        // requested colour, then assigned to the page.
        final Object background = xDocFactory.createInstance("com.sun.star.drawing.Background");
        final XPropertySet bgProperties = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, background);
        bgProperties.setPropertyValue("FillStyle", FillStyle.SOLID);
        bgProperties.setPropertyValue("FillColor", bg);
        pageProps.setPropertyValue("Background", bgProperties);
      }
      // la sauver dns format demandé.
      final XStorable xStorable = (XStorable)UnoRuntime.queryInterface(XStorable.class, component);
      // Overwrite lets the export replace an existing file, and FilterName comes from the output
      // type.
      PropertyValue[] storeProps = new PropertyValue[2];
      storeProps[0] = new PropertyValue();
      storeProps[0].Name = "Overwrite";
      storeProps[0].Value = Boolean.TRUE;
      storeProps[1] = new PropertyValue();
      storeProps[1].Name = "FilterName";
      storeProps[1].Value = outType.getFilterFromOdg();
      xStorable.storeToURL(ooOutRes.getInternalOoUri(oo), storeProps);
    }catch(Exception e){
      throw (Exception)LogMgr.addMessage(e, "Echec à la transformation d'une ressource OpenDocument.");
    }finally{
      try{
        if(component != null){
          XCloseable xC = (XCloseable)UnoRuntime.queryInterface(XCloseable.class,component);
          xC.close(false);
        }
      }catch(Exception e){
        LogMgr.publishException(e);
      }finally{
        OoConnectionPool.get().releaseConnection(oo);
        // Each cleanup step has its own try, so a failure to close the OdFile still lets the temp
        // file be deleted.
        if(odFile != null) try{
          odFile.close();
        }catch(Exception e){
          LogMgr.publishException(e);
        }
        if(tmpFile != null){          
          try{
            tmpFile.delete();
          }catch(Exception e){
            LogMgr.publishException(e);
          }
        }
      }
    }
  }


  /**
   * Command-line use: renders args[0] to a PNG at args[1], with minimum and maximum dpi both 96
   * and a ratio of 1.
   */
  public static void main(String args[]){
    try{
      TransformerOdf2Img transformer = new TransformerOdf2Img();
      File src = new File(args[0]);
      File dest = new File(args[1]);
      final int dpi = 96;
      transformer.hTransform(src, dest, HTransformParams.hNewParamsTransformByQueryString(
        "transform=od2x&"
        + "sizeRules=Dim(minDpi'" + dpi + "' maxDpi'" + dpi + "' Sc(ratio'1'))"
       + "&outType=PNG"
       , "UTF-8"));
      System.exit(0);
    }catch(Exception e){
      e.printStackTrace();
      System.exit(0);
    }
  }
  
  /**
   * Cached temp copy of the bundled master drawing, filled by getMaster.
   */
  protected static File sMasterOdg = null;
  protected static File sMasterOdf = null;

  /**
   * Synchronized so concurrent callers create the cached copy once. The copy is rewritten whenever
   * it is missing or no longer a regular file, and it is marked for deletion when the JVM exits.
   */
  protected static synchronized File getMaster() throws Exception{
    InputStream is;
    if(sMasterOdg == null || !sMasterOdg.isFile()){
      is = TransformerOdf2Img.class.getResourceAsStream("FormulaInDrawMaster.odg");
      sMasterOdg = File.createTempFile("masterOdf", ".odg");
      sMasterOdg.deleteOnExit();
      OutputStream os = new FileOutputStream(sMasterOdg);
      try{
        StreamUtils.write(is, os);
      }finally{
        os.close();
      }
    }
    return sMasterOdg;
  }
}
