/*
 * Measures an OpenDocument file by opening it hidden through the UNO API and writing its
 * dimensions as UTF-8 XML. hTransform loads the source file and picks a branch from the interfaces
 * the loaded component supports. It then hands one shared XML writer to a measuring method: one
 * element per sheet for spreadsheets, one per page for drawings, a single size for formula
 * documents after embedding them in a drawing, and an empty otherOD element for anything else. The
 * loaded document and the writer are closed only in hTransform's finally block.
 */
package com.velvevo.s.oo.transform;

import com.velvevo.s.co.odstorage.OdFile;
import com.velvevo.s.co.source.fs.WSourceElemFs;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;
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
import com.sun.star.sheet.XSheetCellRanges;
import com.sun.star.sheet.XSpreadsheet;
import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.sheet.XSpreadsheets;
import com.sun.star.table.CellRangeAddress;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XCloseable;
import com.sun.star.view.XSelectionSupplier;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Transformer from a File source to an XML properties result, with the extension and MIME type
 * fixed to XML whatever the parameters.
 */
public class TransformerOd2Props extends HTransformer {

  /**
   * Flag set passed to queryContentCells in propsOds to choose which kinds of cell content count
   * as filled when finding the last used row and column.
   */
  protected static final short FILTER_CELL = 695;

  /**
   * Opens the source hidden and read-only, detects its kind and writes the matching XML; any
   * failure is rethrown with an added message, but only after the document and the writer have
   * been closed.
   */
  @Override
  public void hTransform(final Object pSrc, final Object pRes, final HTransformParams pParams) throws Exception {

    Object vDocSrc = null;
    Writer vResult = null;
    // The writer is chosen from the runtime type of pRes: an OutputStream is wrapped in a UTF-8
    // writer, a File is opened here through a buffered stream, and a Writer is used as given.
    if(pRes instanceof OutputStream)
      vResult = new OutputStreamWriter((OutputStream) pRes, "UTF-8");
    else if(pRes instanceof File) vResult = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream((File) pRes)), "UTF-8");
    else if(pRes instanceof Writer) vResult = (Writer) pRes;
    HXmlWriterIO vXmlWriter = new HXmlWriterIO(vResult);

    try {
      XComponentLoader vCompLoader = OoBootstrap.getComponentLoader();

      // construction de l'URL de notre fichier
      String vUrl = "file://" + ((File) pSrc).toURL().toExternalForm().substring(5);
      // Ouverture masquée et en lecture seule
      PropertyValue[] vProps = new PropertyValue[2];
      vProps[0] = new PropertyValue();
      vProps[0].Name = "Hidden";
      vProps[0].Value = Boolean.TRUE;
      vProps[1] = new PropertyValue();
      vProps[1].Name = "ReadOnly";
      vProps[1].Value = Boolean.TRUE;

      // ouverture du fichier source
      vDocSrc = vCompLoader.loadComponentFromURL(vUrl, "_blank", 0, vProps);
      // queryInterface returns null when the component lacks the interface, which drives the order
      // of tests: spreadsheet first, then any component that supplies draw pages, then the Formula
      // property.
      XSpreadsheetDocument vSheetDoc = (XSpreadsheetDocument) UnoRuntime.queryInterface(XSpreadsheetDocument.class, vDocSrc);
      // calcul des props selon les types OD
      if(vSheetDoc != null) {
        propsOds(vXmlWriter, vSheetDoc);
      }
      else {
        XDrawPagesSupplier vDrawDoc = (XDrawPagesSupplier) UnoRuntime.queryInterface(XDrawPagesSupplier.class, vDocSrc);
        if(vDrawDoc != null) {
          propsOdg(vXmlWriter, vDrawDoc);
        }
        else {
          XPropertySet vProps_DocSrc = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class, vDocSrc);
          // document formule si la propriété Formula existe, sinon type non géré
          try {
            // A formula document is recognized only by getPropertyValue("Formula") succeeding; the
            // value itself is ignored, and UnknownPropertyException sends the file to the otherOD
            // case.
            @SuppressWarnings("unused")
            Object vFormula = vProps_DocSrc.getPropertyValue("Formula");
            propsOdf(vXmlWriter, vDocSrc, (File) pSrc);
          }
          catch(UnknownPropertyException ex) {
            vXmlWriter.hWriteEmptyTag("otherOD");
          }

        }
      }

    }
    catch(Exception e) {
      // The exception goes through HLogMgr.hAddMessage with a French message and is rethrown as
      // the Exception it returns.
      throw (Exception) HLogMgr.hAddMessage(e, "Echec au calcul des propriétés d'une ressource OpenDocument.");
    }
    finally {
      // Closing tries XCloseable.close(false) first, which keeps ownership from passing to a close
      // listener, and falls back to dispose. Errors here are published rather than thrown, so they
      // cannot replace an exception already leaving the try block, and the writer is still closed
      // afterwards.
      if(vDocSrc != null) try {
        XCloseable vCloseableDoc = (XCloseable) UnoRuntime.queryInterface(XCloseable.class, vDocSrc);
        if(vCloseableDoc != null) {
          vCloseableDoc.close(false);
        }
        else {
          XComponent vCompDoc = (XComponent) UnoRuntime.queryInterface(XComponent.class, vDocSrc);
          vCompDoc.dispose();
        }
      }
      catch(Exception ex) {
        HLogMgr.hPublishException(ex);
      }
      vXmlWriter.hClose();
    }
  }

  /**
   * Measures a formula document in several steps: it wraps the document as Object 1/ inside a copy
   * of the master drawing from TransformerExportOdfViaDraw, saves that as a temporary .odg and
   * opens it hidden. It then applies OriginalSize to the single shape and writes an ODF element
   * with that shape's width and height.
   */
  protected void propsOdf(final HXmlWriterIO pXmlWriter, final Object pDocSrc, final File pSrc) throws Exception {
    pXmlWriter.hWriteStartTag("ODF");
    Object vDocDraw = null;
    OdFile vOdFile = null;
    File vOdgFile = null;
    try {
      Object vDesktop = OoBootstrap.createDesktop();
      XComponentLoader vCompLoader = (XComponentLoader) UnoRuntime.queryInterface(XComponentLoader.class, vDesktop);

      // On va extraire l'objet et le mettre tel quel dans un odg pour extraire ses propriétés
      vOdFile = new OdFile();
      // The code below reads shape 0 of page 0 of the result, so the master must place the
      // embedded object there.
      vOdFile.initFromOdFile(TransformerExportOdfViaDraw.getMaster());
      vOdFile.includeOd("Object 1/", new WSourceElemFs(pSrc.getPath()), new Boolean(false));
      // createTempFile gives a unique name; the finally block deletes the file.
      vOdgFile = File.createTempFile("transformOd2props", ".odg"); // un nouveau nom de fichier
      vOdFile.export(new WSourceElemFs(vOdgFile.getPath())); // un nouveau odg avec l'objet que l'on veut
      String vUrl = "file://" + vOdgFile.toURL().toExternalForm().substring(5);
      // Ouverture masquée
      PropertyValue[] vProps = new PropertyValue[1];
      vProps[0] = new PropertyValue();
      vProps[0].Name = "Hidden";
      vProps[0].Value = Boolean.TRUE;
      vDocDraw = vCompLoader.loadComponentFromURL(vUrl, "_blank", 0, vProps);
      XDrawPagesSupplier vDrawPagesSupplier_DocDraw = (XDrawPagesSupplier) UnoRuntime.queryInterface(XDrawPagesSupplier.class, vDocDraw);
      XIndexAccess vIndexedDrawPages = (XIndexAccess) UnoRuntime.queryInterface(XIndexAccess.class, vDrawPagesSupplier_DocDraw.getDrawPages());
      XDrawPage vDrawPage = (XDrawPage) UnoRuntime.queryInterface(XDrawPage.class, vIndexedDrawPages.getByIndex(0)); // une page et un objet
      XShape vOleShape = (XShape) UnoRuntime.queryInterface(XShape.class, vDrawPage.getByIndex(0));
      XController vController = ((XModel) UnoRuntime.queryInterface(XModel.class, vDocDraw)).getCurrentController();
      XFrame vFrameDoc = vController.getFrame();
      long vOdFileSize = vOdgFile.length();
      // The wait is the .odg length divided by 1000, in milliseconds, so a 2,500,000-byte file
      // waits 2500 ms: about one second per megabyte, leaving the office time to display the
      // object before it is selected.
      long vTimeMs = vOdFileSize / 1000; // une seconde par Mo
      Thread.sleep(vTimeMs); // Laisse du temps à OO pour affiche le composant

      // selectionne et applique OriginalSize aux objets selectionnes
      XSelectionSupplier vSelSupplier = (XSelectionSupplier) UnoRuntime.queryInterface(XSelectionSupplier.class, vController);
      // The .uno:OriginalSize command acts on the current selection, so the shape is selected
      // first, and the command is dispatched through the frame of the document's current
      // controller.
      vSelSupplier.select(vOleShape);
      XDispatchHelper vDipatchHelper = (XDispatchHelper) UnoRuntime.queryInterface(XDispatchHelper.class, OoBootstrap.createService("com.sun.star.frame.DispatchHelper"));
      vDipatchHelper.executeDispatch((XDispatchProvider) UnoRuntime.queryInterface(XDispatchProvider.class, vFrameDoc), ".uno:OriginalSize", "", 0, null);

      // The size is read after the dispatch, so it is the object's original size rather than its
      // size in the master.
      Size vSize = vOleShape.getSize();
      pXmlWriter.hWriteAttribut("width", Integer.toString(vSize.Width));
      pXmlWriter.hWriteAttribut("height", Integer.toString(vSize.Height));

    }
    finally {
      // Cleanup runs in order: close the temporary drawing, then the OdFile, then delete the .odg.
      // The end tag is written last so the ODF element is closed even when measuring fails.
      if(vDocDraw != null) {
        XCloseable vCloseableDoc = (XCloseable) UnoRuntime.queryInterface(XCloseable.class, vDocDraw);
        vCloseableDoc.close(false);
      }
      if(vOdFile != null) {
        vOdFile.close();
      }
      if(vOdgFile != null) {
        vOdgFile.delete();
      }
      pXmlWriter.hWriteEndEmptyTag();
    }
  }

  /**
   * Each draw page's shapes are grouped into one shape whose size spans the whole page content.
   * The output is one ODG element holding one page element per page, in page order; a document
   * with no pages gives an ODG element with no children.
   */
  protected void propsOdg(final HXmlWriterIO pXmlWriter, final XDrawPagesSupplier pDrawDoc) throws Exception {
    pXmlWriter.hWriteOpenTag("ODG");
    XIndexAccess vIndexedDrawPages = (XIndexAccess) UnoRuntime.queryInterface(XIndexAccess.class, pDrawDoc.getDrawPages());
    int vCountPages = vIndexedDrawPages.getCount();
    for(int iPage = 0; iPage < vCountPages; iPage++) {
      // On groupe l'ensemble des shapes pour mesurer leur taille globale
      XDrawPage vDrawPage = (XDrawPage) UnoRuntime.queryInterface(XDrawPage.class, vIndexedDrawPages.getByIndex(iPage));
      XShapeGrouper grouper = (XShapeGrouper) UnoRuntime.queryInterface(XShapeGrouper.class, vDrawPage);
      XShape vGroup = grouper.group((XShapes) UnoRuntime.queryInterface(XShapes.class, vDrawPage));
      pXmlWriter.hWriteStartTag("page");
      // A null group is written as 0 by 0.
      if(vGroup != null) {
        Size vSize = vGroup.getSize();
        pXmlWriter.hWriteAttribut("width", Integer.toString(vSize.Width));
        pXmlWriter.hWriteAttribut("height", Integer.toString(vSize.Height));
      }
      else {
        pXmlWriter.hWriteAttribut("width", "0");
        pXmlWriter.hWriteAttribut("height", "0");
      }
      pXmlWriter.hWriteEndEmptyTag();
    }
    pXmlWriter.hWriteCloseTag("ODG");
  }

  /**
   * For each sheet, finds the furthest end column and end row among the content cells selected by
   * FILTER_CELL, then reads the Size property of the range from the first cell to that corner. The
   * output is one sheet element per sheet inside ODS.
   */
  protected void propsOds(final HXmlWriterIO pXmlWriter, final XSpreadsheetDocument pSheetDoc) throws Exception {
    pXmlWriter.hWriteOpenTag("ODS");
    XSpreadsheets vSheets = pSheetDoc.getSheets();
    XIndexAccess vListSheets = (XIndexAccess) UnoRuntime.queryInterface(XIndexAccess.class, vSheets);
    int vCountSheets = vListSheets.getCount();
    for(int iSheet = 0; iSheet < vCountSheets; iSheet++) {
      XSpreadsheet vSheet = (XSpreadsheet) UnoRuntime.queryInterface(XSpreadsheet.class, vListSheets.getByIndex(iSheet));
      XCellRangesQuery cellRangesQuery = (XCellRangesQuery) UnoRuntime.queryInterface(XCellRangesQuery.class, vSheet);
      XSheetCellRanges vFilledCells = cellRangesQuery.queryContentCells(FILTER_CELL);

      CellRangeAddress vCellRanges[] = vFilledCells.getRangeAddresses();
      // Example: ranges ending at column 3, row 10 and at column 7, row 2 give the corner (7, 10),
      // a zero-based range spanning eight columns and eleven rows. On a sheet with no matching
      // cells both stay 0, so the size of the first cell alone is written.
      int vMaxRow = 0;
      int vMaxColumn = 0;
      for(int i = 0; i < vCellRanges.length; i++) {
        CellRangeAddress vRange = vCellRanges[i];
        if(vRange.EndColumn > vMaxColumn) vMaxColumn = vRange.EndColumn;
        if(vRange.EndRow > vMaxRow) vMaxRow = vRange.EndRow;
      }

      // getCellRangeByPosition takes left, top, right and bottom, so the range always starts at
      // the sheet's first cell.
      XSheetCellRange vVisibleRange = (XSheetCellRange) UnoRuntime.queryInterface(XSheetCellRange.class,
          ((XSheetCellRange) UnoRuntime.queryInterface(XSheetCellRange.class, vSheet)).getCellRangeByPosition(0, 0, vMaxColumn, vMaxRow));
      Size vSize = (Size) ((XPropertySet) UnoRuntime.queryInterface(XPropertySet.class, vVisibleRange)).getPropertyValue("Size");
      pXmlWriter.hWriteStartTag("sheet");
      pXmlWriter.hWriteAttribut("width", Integer.toString(vSize.Width));
      pXmlWriter.hWriteAttribut("height", Integer.toString(vSize.Height));
      pXmlWriter.hWriteEndEmptyTag();
    }
    pXmlWriter.hWriteCloseTag("ODS");
  }

  /**
   * Command-line entry: the first argument is the source file and the second the result file. The
   * parameters are built from the query string transform=ods2props in UTF-8, and on failure the
   * stack trace goes to standard error.
   */
  public static void main(final String[] pArgs) {
    try {
      TransformerOd2Props vTransf = new TransformerOd2Props();
      vTransf.hTransform(new File(pArgs[0]), new File(pArgs[1]), HTransformParams.hNewParamsTransformByQueryString("transform=ods2props", "UTF-8"));
      System.exit(0);
    }
    catch(Exception e) {
      e.printStackTrace();
      System.exit(0);
    }
  }

  /**
   * Matches the XML that hTransform writes, independent of pParams.
   */
  @Override
  public String hGetFileExtension(final HTransformParams pParams) throws Exception {
    return ".xml";
  }

  @Override
  public String hGetMimeType(final HTransformParams pParams) throws Exception {
    return "text/xml";
  }

  /**
   * Accepts File and OutputStream result classes, including subclasses, through isAssignableFrom.
   */
  @Override
  public boolean hIsResAllowed(final Class pClassRes, final HTransformParams pParams) {
    if(java.io.File.class.isAssignableFrom(pClassRes) //
        || java.io.OutputStream.class.isAssignableFrom(pClassRes)) return true;
    return false;
  }

  @Override
  public boolean hIsSrcAllowed(final Class pClassSrc, final HTransformParams pParams) {
    return java.io.File.class.isAssignableFrom(pClassSrc);
  }
}
