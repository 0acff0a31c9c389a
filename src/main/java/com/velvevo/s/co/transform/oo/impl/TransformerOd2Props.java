/*
 * Measures an OpenDocument source through a pooled office connection and writes its dimensions as
 * XML. hTransform wraps the result target in a UTF-8 writer and loads the source hidden and
 * read-only. It then tests for a spreadsheet, a drawing and a formula, in that order, and hands
 * the document to propsOds, propsOdg or propsOdf. Any other document produces an empty otherOD
 * element. propsOdf does not measure the loaded document itself: it embeds the source in the
 * master drawing from TransformerOdf2Img and reads the object's size after an original-size
 * command. Cleanup closes the document, returns the connection to the pool and closes the XML
 * writer.
 */
package com.velvevo.s.co.transform.oo.impl;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.co.transform.oo.OdFile;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;
import com.sun.star.awt.Size;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.UnknownPropertyException;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XIndexAccess;
import com.sun.star.drawing.XDrawPage;
import com.sun.star.drawing.XDrawPagesSupplier;
import com.sun.star.drawing.XShape;
import com.sun.star.drawing.XShapeGrouper;
import com.sun.star.drawing.XShapes;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XController;
import com.sun.star.frame.XDispatchHelper;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XModel;
import com.sun.star.lang.XComponent;
import com.sun.star.sheet.XCellRangesQuery;
import com.sun.star.sheet.XSheetCellRange;
import com.sun.star.sheet.XSpreadsheet;
import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.sheet.XSpreadsheets;
import com.sun.star.table.CellRangeAddress;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XCloseable;
import com.sun.star.view.XSelectionSupplier;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class TransformerOd2Props extends HTransformer {

  /**
   * Flag set passed to queryContentCells in propsOds to choose which cells count as content when
   * sizing a sheet; the value is used as given.
   */
  protected static final short FILTER_CELL = 695;
  
  @Override
  public void hTransform(Object pSrc, Object pRes, HTransformParams pTransfoParams) throws Exception {
    // Declared outside the try so the finally block can close whatever document was loaded, even
    // after an early return.
    XComponent component = null;
    Writer out = null;
    // An OutputStream or File is wrapped in a UTF-8 writer and a Writer is used as is; any other
    // type leaves out null, and hIsResAllowed admits only these three kinds.
    if(pRes instanceof OutputStream) out = new OutputStreamWriter((OutputStream)pRes, "UTF-8");
    else if(pRes instanceof File) out = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream((File)pRes)), "UTF-8");
    else if(pRes instanceof Writer) out = (Writer)pRes;
    IXmlWriter xmlOut = new XmlWriterAppendable(out);
    final OoSrc ooSrc = OoSrc.getOoSrc(pSrc);
    // Taken before the try, and given back in the innermost finally, so it is released whether
    // loading, measuring or closing fails.
    OoConnection oo = OoConnectionPool.get().getConnection();
    try{ 
      final XComponentLoader xMCF = oo.getComponentLoader();
      final String ooUrl = ooSrc.getInternalOoUri(oo);
      // Hidden keeps office from showing a window, and ReadOnly opens the source without write
      // access, because it is only inspected.
      PropertyValue[] loadProps = new PropertyValue[2];
      loadProps[0] = new PropertyValue();
      loadProps[0].Name = "Hidden";
      loadProps[0].Value = Boolean.TRUE;
      loadProps[1] = new PropertyValue();
      loadProps[1].Name = "ReadOnly";
      loadProps[1].Value = Boolean.TRUE;
      component = xMCF.loadComponentFromURL(ooUrl, "_blank", 0, loadProps);
      if(component != null) {
        // ODS
        XSpreadsheetDocument document = (XSpreadsheetDocument)UnoRuntime.queryInterface(XSpreadsheetDocument.class, component);
        // queryInterface returns null when the component lacks the interface, so each null test
        // picks the document kind; spreadsheets are tested before drawings, and formulas last.
        if(document != null) {
          propsOds(xmlOut, document);
          // Returning here still runs the finally block, so the document is closed and the XML
          // writer closed after the ODS element.
          return;
        }
        // ODG
        XDrawPagesSupplier supplier = (XDrawPagesSupplier)UnoRuntime.queryInterface(XDrawPagesSupplier.class, component);
        if(supplier != null) {
          propsOdg(xmlOut, supplier);
          return;
        }
        // ODF
        XPropertySet propSet = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, component);
        try {
          // The value is discarded: the call only probes for a Formula property, and
          // UnknownPropertyException sends the flow on to the otherOD element.
          propSet.getPropertyValue("Formula");
          propsOdf(xmlOut, component, ooSrc, oo);
          return;
        } catch (UnknownPropertyException e) {
          // N'est pas une formule
        }
      } else {        
        // A null component is logged as a warning rather than thrown, and otherOD is still
        // written.
        LogMgr.publishException(new UnknownError(), "Ressource OpenDocument invalide : "+((File)pSrc).getName(), ILogMsg.LogType.Warning);
      }
      // OD inconnu.
      xmlOut.writeEmptyTag("otherOD");
    }catch(Exception e){
      // The exception is rethrown with a message added by LogMgr.addMessage.
      throw (Exception)LogMgr.addMessage(e, "Echec au calcul des propriétés d'une ressource OpenDocument.");
    }finally{
      try{
        if(component != null){
          // close(false) keeps ownership with this code if a listener vetoes; a component without
          // XCloseable is disposed instead.
          XCloseable xC = (XCloseable)UnoRuntime.queryInterface(XCloseable.class,component);
          if(xC != null) xC.close(false);
          else ((XComponent)UnoRuntime.queryInterface(XComponent.class,component)).dispose();
        }
      }catch(Exception e){
        // Close failures are only logged, so they neither hide an exception from the try nor stop
        // the connection release below.
        LogMgr.publishException(e);
      }finally{
        OoConnectionPool.get().releaseConnection(oo);
        xmlOut.close();
      }
    }
  }

  
  /**
   * Writes an ODF element with the width and height a formula object takes at its original size,
   * found by opening it inside a throwaway drawing.
   */
  protected void propsOdf(IXmlWriter pXmlOut, Object pComponent, OoSrc pOoSrc, OoConnection pOo) throws Exception{
    // The element is started here and ended in finally, so an ODF tag is closed even when
    // measuring fails.
    pXmlOut.writeStartTag("ODF");
    XComponent component = null;
    File tmpFile = null;
    OdFile odFile = null;
    try{
      // 1-Créer un master odg avec divers objets sous-chargement.
      // 2-L'ouvrir déclenche l'affichage du document en cours de chargement et donne sa dimension globale.
      final XComponentLoader xMCF = pOo.getComponentLoader();

      odFile = new OdFile();
      odFile.initFromOdFile(TransformerOdf2Img.getMaster());
      // The source is copied under the Object 1/ folder of the master; the first shape of the
      // first page is then taken to be that object.
      odFile.includeOd("Object 1/", pOoSrc.getAsSource(), false);
      // crée un objet dans un temporary odg qui cointient une formule
      tmpFile = OoSrc.createTempFile("transformOd2props",".odg");
      odFile.export(tmpFile);
      // ouvre ce document odg
      String ooUrl = OoSrc.buildInternalOoUri(tmpFile,pOo);
      PropertyValue[] loadProps = new PropertyValue[1];
      loadProps[0] = new PropertyValue();
      loadProps[0].Name = "Hidden";
      loadProps[0].Value = Boolean.TRUE;
      component = xMCF.loadComponentFromURL(ooUrl, "_blank", 0, loadProps);
      // Récupérer l'objet inséré
      XDrawPagesSupplier supplier = (XDrawPagesSupplier)UnoRuntime.queryInterface(XDrawPagesSupplier.class,component);
      XIndexAccess pages = (XIndexAccess)UnoRuntime.queryInterface(XIndexAccess.class,supplier.getDrawPages());
      XDrawPage page = (XDrawPage)UnoRuntime.queryInterface(XDrawPage.class,pages.getByIndex(0));
      // Assumes the master has at least one page and the embedded object is its first shape.
      XShape shape = (XShape)UnoRuntime.queryInterface(XShape.class,page.getByIndex(0));
      // message au controler dans l'appli pour sélectionner l'objet.
      XController controller = ((XModel)UnoRuntime.queryInterface(XModel.class,component)).getCurrentController();
      XFrame frame = controller.getFrame();
      // Attendre que ce soit chargé.
      Thread.sleep(tmpFile.length()/1000);
      // Lancer un select / taille d'origine sur cet objet
      XSelectionSupplier selSupplier = (XSelectionSupplier)UnoRuntime.queryInterface(XSelectionSupplier.class,controller);
      // The shape is selected first because .uno:OriginalSize acts on the current selection of the
      // frame.
      selSupplier.select(shape);
      final XDispatchHelper dispatchHelper = (XDispatchHelper)UnoRuntime.queryInterface(XDispatchHelper.class,pOo.createService("com.sun.star.frame.DispatchHelper"));
      final XDispatchProvider dispatchProvider = (XDispatchProvider)UnoRuntime.queryInterface(XDispatchProvider.class,frame);
      // Dispatched to the document's frame with no target frame name, search flags 0 and no
      // arguments.
      dispatchHelper.executeDispatch(dispatchProvider, ".uno:OriginalSize", "", 0, null);

      // on interroge la taille de l'objet format formule
      Size objSize = shape.getSize();
      pXmlOut.writeAttribute("width", Integer.toString(objSize.Width));
      pXmlOut.writeAttribute("height", Integer.toString(objSize.Height));

    }finally{
      if(component != null){
        XCloseable xC = (XCloseable)UnoRuntime.queryInterface(XCloseable.class,component);
        // The document is closed before the temp file is deleted, and the OdFile is closed as
        // well.
        xC.close(false);
      }
      if(odFile != null) odFile.close();
      if(tmpFile != null) tmpFile.delete();
      pXmlOut.writeEndEmptyTag();
    }
  }

  
  /**
   * Writes one page element per drawing page, sized by grouping every shape on the page and
   * reading the group's size; a null group is written as 0 by 0.
   */
  protected void propsOdg(IXmlWriter pXmlOut, XDrawPagesSupplier pSupplier) throws Exception{
    pXmlOut.writeOpenTag("ODG");
    XIndexAccess pages = (XIndexAccess)UnoRuntime.queryInterface(XIndexAccess.class,pSupplier.getDrawPages());
    for(int i=0,len=pages.getCount(); i<len; i++) {
      XDrawPage page = (XDrawPage)UnoRuntime.queryInterface(XDrawPage.class,pages.getByIndex(i));
      XShape shape = null;
      final XShapeGrouper grouper = (XShapeGrouper)UnoRuntime.queryInterface(XShapeGrouper.class, page);
      final XShapes shapes = (XShapes)UnoRuntime.queryInterface(XShapes.class, page);
      // Grouping changes the loaded document, but it is opened read-only and never stored, so the
      // source is left as it was.
      shape = grouper.group(shapes);
      pXmlOut.writeStartTag("page");
      if(shape != null){
        Size objSize = shape.getSize();
        pXmlOut.writeAttribute("width", Integer.toString(objSize.Width));
        pXmlOut.writeAttribute("height", Integer.toString(objSize.Height));
      }else{
        pXmlOut.writeAttribute("width", "0");
        pXmlOut.writeAttribute("height", "0");
      }
      pXmlOut.writeEndEmptyTag();
    }
    pXmlOut.writeCloseTag("ODG");

  }
  
  /**
   * Writes one sheet element per sheet, sized by the range from the top-left cell to the furthest
   * content cell.
   */
  protected void propsOds(IXmlWriter pXmlOut, XSpreadsheetDocument pDocument) throws Exception{
    pXmlOut.writeOpenTag("ODS");
    final XSpreadsheets sheets = pDocument.getSheets();
    final XIndexAccess sheetIndAccess = (XIndexAccess)UnoRuntime.queryInterface(XIndexAccess.class, sheets);
    for(int iSheet = 0, sheetEnd = sheetIndAccess.getCount(); iSheet < sheetEnd; iSheet++){
      final XSpreadsheet sheet = (XSpreadsheet)UnoRuntime.queryInterface(XSpreadsheet.class, sheetIndAccess.getByIndex(iSheet));
      final XCellRangesQuery cellRangeQuery = (XCellRangesQuery)UnoRuntime.queryInterface(XCellRangesQuery.class, sheet);
      final CellRangeAddress[] rangeAdresse = cellRangeQuery.queryContentCells(FILTER_CELL).getRangeAddresses();
      // Both bounds start at 0, so a sheet with no matching cells is measured as its first cell
      // alone.
      int maxRow = 0;
      int maxCol = 0;
      // For ranges B2:C5 (EndColumn 2, EndRow 4) and A10 (EndColumn 0, EndRow 9), the loop gives
      // maxCol 2 and maxRow 9, so the measured range is A1:C10.
      for(int iAddress = 0; iAddress < rangeAdresse.length; iAddress++){
        final CellRangeAddress address = rangeAdresse[iAddress];
        if(address.EndColumn > maxCol) maxCol = address.EndColumn;
        if(address.EndRow > maxRow) maxRow = address.EndRow;
      }     
      final XSheetCellRange xSheetCell = (XSheetCellRange)UnoRuntime.queryInterface(XSheetCellRange.class, sheet);
      // Arguments are left column, top row, right column and bottom row, all zero-based.
      final XSheetCellRange xCellRange = (XSheetCellRange)UnoRuntime.queryInterface(XSheetCellRange.class, xSheetCell.getCellRangeByPosition(0, 0, maxCol, maxRow));
      // The cell range's Size property gives the combined width and height of those columns and
      // rows.
      final Size sheetSize = (Size)((XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, xCellRange)).getPropertyValue("Size");
      pXmlOut.writeStartTag("sheet");
      pXmlOut.writeAttribute("width", Integer.toString(sheetSize.Width));
      pXmlOut.writeAttribute("height", Integer.toString(sheetSize.Height));
      pXmlOut.writeEndEmptyTag();
    }
    pXmlOut.writeCloseTag("ODS");
  }

  
  /* (non-Javadoc)
   * @see com.velvevo.s.co.transform.HTransformer#hIsResAllowed(java.lang.Class, com.velvevo.s.co.transform.HTransformParams)
   */
  @Override
  public boolean hIsResAllowed(Class pRes, HTransformParams pTransfoParams) {
    // Matches the three result kinds hTransform can wrap in a writer.
    return File.class.isAssignableFrom(pRes) || OutputStream.class.isAssignableFrom(pRes) || Writer.class.isAssignableFrom(pRes);
  }

  /* (non-Javadoc)
   * @see com.velvevo.s.co.transform.HTransformer#hIsSrcAllowed(java.lang.Class, com.velvevo.s.co.transform.HTransformParams)
   */
  @Override
  public boolean hIsSrcAllowed(Class pSrc, HTransformParams pTransfoParams) {
    return OoSrc.isSrcAllowed(pSrc, pTransfoParams);
  }

  @Override
  public String hGetFileExtension(HTransformParams pTransfoParams) throws Exception {
    return ".xml";
  }

  @Override
  public String hGetMimeType(HTransformParams pTransfoParams) throws Exception {
    return "text/xml";
  }

  /**
   * Command-line use: args[0] is the source and args[1] is the XML file to write; it exits with
   * status 0 whether or not the transform succeeds.
   */
  public static void main(String args[]){
    try{
      TransformerOd2Props transformer = new TransformerOd2Props();
      File src = new File(args[0]);
      File dest = new File(args[1]);
      transformer.hTransform(src, dest, HTransformParams.hNewParamsTransformByQueryString("transform=ods2props", "UTF-8"));
      System.exit(0);
    }catch(Exception e){
      e.printStackTrace();
      System.exit(0);
    }
  }
}
