/*
 * Renders the first sheet of an OpenDocument spreadsheet as an image, or reports only its
 * dimensions, through an office connection taken from a pool. The spreadsheet is embedded as the
 * object under "Object 1/" in a copy of a Draw master file cached by getMaster, and that file is
 * loaded hidden. The used area is measured from cell A1 to the furthest non-empty cell, the OLE
 * shape and the page are sized to it plus margins, and the page is stored with the output type's
 * filter. When applyScale asks for clipping, the page is first exported as a metafile, then placed
 * rotated in a new Draw document before storing.
 */
package com.velvevo.s.co.transform.oo.impl;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.oo.OdFile;
import com.velvevo.src.ISrcContent;
import com.sun.star.awt.Point;
import com.sun.star.awt.Size;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XIndexAccess;
import com.sun.star.drawing.FillStyle;
import com.sun.star.drawing.XDrawPage;
import com.sun.star.drawing.XDrawPages;
import com.sun.star.drawing.XDrawPagesSupplier;
import com.sun.star.drawing.XShape;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.sheet.XCellRangesQuery;
import com.sun.star.sheet.XSheetCellRange;
import com.sun.star.sheet.XSheetCellRanges;
import com.sun.star.sheet.XSpreadsheet;
import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.sheet.XSpreadsheets;
import com.sun.star.table.CellRangeAddress;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XCloseable;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.stream.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class TransformerOds2Img extends TransformerOd2ImgBase {
  
  // Combinaison de com.sun.star.sheet.CellFlags pour la recherche des cellules non vides
  protected static final short FILTER_CELL = 695;

  /**
   * Shared value written to all four border properties of the rebuilt page.
   */
  private static final Integer ZERO = new Integer(0);

  /**
   * Cached extracted master, shared by all instances and guarded by the synchronized getMaster.
   */
  protected static File sMasterOd = null;

  /**
   * Every resource created here (document, temporary files, pooled connection) is released in the
   * finally block, whether the transform succeeds or fails.
   */
  public void hTransform(Object aHSrc, Object aHRes, HTransformParams aParams) throws Exception {
    File odgBaseFile = null;
    XComponent drawDoc = null;
    OdFile outFile = null;
    File docSvmTmp = null;
    OutputType outputType = getOutputType(aParams);
    OoSrc src = OoSrc.getOoSrc(aHSrc);
    OoRes res = new OoRes(aHRes);
    // Connexion issue du pool, rendue en fin de traitement
    OoConnection docConnection = OoConnectionPool.get().getConnection();
    try {
      // On Windows the source is embedded unfiltered and the intermediate export uses EMF;
      // elsewhere content.xml is filtered first and the export uses SVM.
      boolean useSVM = System.getProperty("os.name").indexOf("Windows") >= 0;
      int borderH = getMarginTop(aParams);
      int borderW = getMarginLeft(aParams);
      // Total horizontal and vertical margins, e.g. left 100 and right 200 give imgW 300, added
      // later to the content size.
      int imgW = borderW + getMarginRight(aParams);
      int imgH = borderH + getMarginBottom(aParams);
      XComponentLoader docLoader = docConnection.getComponentLoader();
      if (useSVM) {
        // Création du pls simple, on y drop le sXc d'OOo et on colle le résultat dans la source
        outFile = new OdFile();
        outFile.initFromOdFile(getMaster());
        outFile.includeOd("Object 1/", src.getAsSourceFs(), false);
        odgBaseFile = OoSrc.createTempFile("transformOdsViaDraw", ".odg");
        outFile.export(odgBaseFile);
      } else {
        // Ouvre l'Ods
        OdFile odsFile = new OdFile();
        ISrcContent filteredContent = null;
        try {
          odsFile.initFromOdFile(src.getAsSourceFs());
          // Filtre le content.xml avant la conversion via Draw
          filteredContent = BugsOoFilter.getFilteredContent(odsFile.getSourceEntry("content.xml"));
          odsFile.addFile("content.xml", filteredContent);
          // Création du pls simple, on y drop le sXc d'OOo et on colle le résultat dans la source
          outFile = new OdFile();
          outFile.initFromOdFile(getMaster());
          outFile.includeOd("Object 1/", odsFile, false);
          odgBaseFile = OoSrc.createTempFile("transformOdsViaDraw", ".odg");
          outFile.export(odgBaseFile);
        } finally {
          if (filteredContent != null) try {
            filteredContent.removeSrc();
          } catch (Exception e) {/* */}
          odsFile.close();
        }
      }

      // Charge le document odg (masqué)
      src.setNewTempFile(odgBaseFile);
      String srcInternalUri = src.getInternalOoUri(docConnection);
      PropertyValue[] loadProps = new PropertyValue[] {new PropertyValue()};
      loadProps[0].Name = "Hidden";
      loadProps[0].Value = Boolean.TRUE;
      // "_blank" with Hidden=true opens a new, invisible frame; this reference is what the outer
      // finally closes.
      drawDoc = docLoader.loadComponentFromURL(srcInternalUri, "_blank", 0, loadProps);
      XDrawPagesSupplier docDrawingPagesSuplier = (XDrawPagesSupplier) UnoRuntime.queryInterface(XDrawPagesSupplier.class, drawDoc);
      XDrawPages drawing = docDrawingPagesSuplier.getDrawPages();
      XIndexAccess pageIndexAccess = (XIndexAccess) UnoRuntime.queryInterface(XIndexAccess.class, drawing);
      XDrawPage drawPage = (XDrawPage) UnoRuntime.queryInterface(XDrawPage.class, pageIndexAccess.getByIndex(0));
      // La première shape de la page est la shape d'ole
      XShape oleShape = (XShape) UnoRuntime.queryInterface(XShape.class, drawPage.getByIndex(0));
      XPropertySet oleShapeProps = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class, oleShape);
      // Dans le model de l'ole on prend le premier spreadsheet
      XSpreadsheetDocument docSpreadSheet = (XSpreadsheetDocument) UnoRuntime.queryInterface(XSpreadsheetDocument.class, oleShapeProps.getPropertyValue("Model"));
      XSpreadsheets containerSpreadSheets = docSpreadSheet.getSheets();
      XIndexAccess containerSpreadSheetsIndexAccess = (XIndexAccess) UnoRuntime.queryInterface(XIndexAccess.class, containerSpreadSheets);
      XSpreadsheet docSpreadSheetView = (XSpreadsheet) UnoRuntime.queryInterface(XSpreadsheet.class, containerSpreadSheetsIndexAccess.getByIndex(0));
      // Recupere les ranges non vides
      XCellRangesQuery contCellRangesQuery = (XCellRangesQuery) UnoRuntime.queryInterface(XCellRangesQuery.class, docSpreadSheetView);
      XSheetCellRanges nonEmptyContainer = contCellRangesQuery.queryContentCells(FILTER_CELL);
      CellRangeAddress[] ranges = nonEmptyContainer.getRangeAddresses();
      // Both bounds start at 0, so with no content ranges the used area stays the single cell A1.
      int rightc = 0, bottom = 0;
      for (int i = 0; i < ranges.length; i++) {
        CellRangeAddress current = ranges[i];
        // Only the largest end column and end row are kept; e.g. ranges ending at (col 2, row 9)
        // and (col 5, row 3) give rightc 5 and bottom 9.
        if (current.EndColumn > rightc) {
          rightc = current.EndColumn;
        }
        if (current.EndRow > bottom) {
          bottom = current.EndRow;
        }
      }
      // Création d'un range fixant la plus haute cellule non vide ( = la zone utile )
      XSheetCellRange sheetCellRangeAccess = (XSheetCellRange) UnoRuntime.queryInterface(XSheetCellRange.class, docSpreadSheetView);
      // The range always starts at A1, so leading empty rows and columns are included in the
      // measured size.
      XSheetCellRange contentCellRange = (XSheetCellRange) UnoRuntime.queryInterface(
          XSheetCellRange.class, sheetCellRangeAccess.getCellRangeByPosition(0, 0, rightc, bottom));
      // Stocker la taille souhaitee pour le contenu utile
      XPropertySet contentCellRangeProps = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class, contentCellRange);
      // Width and height of that range as reported by the office API, before margins are added.
      Size contentSize = (Size) contentCellRangeProps.getPropertyValue("Size");

      // Dimension-only output renders nothing: margins are added and the total size is handed to
      // exportDims.
      if (outputType == OutputType.DIMS) {
        contentSize.Width += imgW;
        contentSize.Height += imgH;
        exportDims(src, aParams, contentSize, true, aHRes);
      } else {
        // Process de la transfo
        boolean clipRect = applyScale(src, aParams, contentSize, true);

        // Style...
        oleShape.setSize(contentSize);
        // Offsetting the shape by the left and top margins leaves the right and bottom margins as
        // the rest of the enlarged page.
        oleShape.setPosition(new Point(borderW, borderH));
        XPropertySet drawPageProp = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class, drawPage);
        // Ajout de marges
        Size pageSize = new Size(contentSize.Width + imgW, contentSize.Height + imgH);
        drawPageProp.setPropertyValue("Width", new Integer(pageSize.Width));
        drawPageProp.setPropertyValue("Height", new Integer(pageSize.Height));
        // Background.
        if (getBg(aParams) != null) {
          Object background = ((XMultiServiceFactory) UnoRuntime.queryInterface(XMultiServiceFactory.class, drawDoc)).createInstance("com.sun.star.drawing.Background");
          XPropertySet backProp = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class, background);
          backProp.setPropertyValue("FillStyle", FillStyle.SOLID);
          backProp.setPropertyValue("FillColor", getBg(aParams));
          drawPageProp.setPropertyValue("Background", backProp);
        }
        XStorable docDrawingStorable = (XStorable) UnoRuntime.queryInterface(XStorable.class, drawDoc);
        // Export en image vectorielle de la zone utile
        if (clipRect) {
          // Temporary metafile kept in docSvmTmp so the finally block deletes it.
          docSvmTmp = OoSrc.createTempFile("transformOdg", useSVM ? ".emf" : ".svm");
          OoRes svmFile = new OoRes(docSvmTmp);

          PropertyValue[] storeProps = new PropertyValue[] {new PropertyValue(), new PropertyValue()};
          storeProps[0].Name = "Overwrite";
          storeProps[0].Value = Boolean.TRUE;
          storeProps[1].Name = "FilterName";
          storeProps[1].Value = useSVM ? "draw_emf_Export" : "draw_svm_Export";
          String svmUri = svmFile.getInternalOoUri(docConnection);
          docDrawingStorable.storeToURL(svmUri, storeProps);

          // On referme le doc et on prépare une image
          ((XCloseable) UnoRuntime.queryInterface(XCloseable.class, drawDoc)).close(false);
          // On ouvre un nouveau document Draw
          drawDoc = docLoader.loadComponentFromURL("private:factory/sdraw", "_blank", 0, loadProps);
          XDrawPagesSupplier docDrawingPagesSuplier2 = (XDrawPagesSupplier) UnoRuntime.queryInterface(XDrawPagesSupplier.class, drawDoc);
          XDrawPages drawing2 = (XDrawPages) UnoRuntime.queryInterface(XDrawPages.class, docDrawingPagesSuplier2.getDrawPages());
          XIndexAccess pageIndexAccess2 = (XIndexAccess) UnoRuntime.queryInterface(XIndexAccess.class, drawing2);
          XDrawPage drawPage2 = (XDrawPage) UnoRuntime.queryInterface(XDrawPage.class, pageIndexAccess2.getByIndex(0));
          XMultiServiceFactory docShapeFactory = (XMultiServiceFactory) UnoRuntime.queryInterface(XMultiServiceFactory.class, drawDoc);
          XShape svgShape = (XShape) UnoRuntime.queryInterface(
              XShape.class, docShapeFactory.createInstance("com.sun.star.drawing.GraphicObjectShape"));
          svgShape.setPosition(new Point(borderW, borderH));
          // The graphic is given the full page size, margins included, as built above.
          svgShape.setSize(pageSize);
          drawPage2.add(svgShape);

          XPropertySet svgShapeProps = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class, svgShape);

          svgShapeProps.setPropertyValue("GraphicURL", svmUri);
          // On pivote l'image + pivot de la page
          svgShapeProps.setPropertyValue("RotateAngle", new Integer(9000));
          // After the quarter turn the image's extent runs the other way, so its vertical position
          // is pushed down by the original page width.
          svgShape.setPosition(new Point(borderW, borderH + pageSize.Width));

          // Plus de marge
          XPropertySet contProps = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class, drawPage2);
          contProps.setPropertyValue("BorderBottom", ZERO);
          contProps.setPropertyValue("BorderLeft", ZERO);
          contProps.setPropertyValue("BorderRight", ZERO);
          contProps.setPropertyValue("BorderTop", ZERO);
          // Width and height are swapped to match the rotated image, e.g. a 10300x4200 page with
          // imgW 300 and imgH 200 becomes 4500 wide and 10500 high.
          contProps.setPropertyValue("Width", new Integer(pageSize.Height + imgW));
          contProps.setPropertyValue("Height", new Integer(pageSize.Width + imgH));

          // Enregistrement depuis le nouveau document
          docDrawingStorable = (XStorable) UnoRuntime.queryInterface(XStorable.class, drawDoc);
        }
        PropertyValue[] storeProps = new PropertyValue[] {new PropertyValue(), new PropertyValue()};
        storeProps[0].Name = "Overwrite";
        storeProps[0].Value = Boolean.TRUE;
        storeProps[1].Name = "FilterName";
        storeProps[1].Value =
            outputType.getFilterFromOdg();
        String resUri = res.getInternalOoUri(docConnection);
        docDrawingStorable.storeToURL(resUri, storeProps);
      }
    } catch (Exception e) {
      // Any failure is rethrown with a transform-failure message attached through LogMgr.
      throw (Exception) LogMgr.addMessage(e, "Echec à la transformation d'une ressource OpenDocument.");
    } finally {
      try {
        if (drawDoc != null) ((XCloseable) UnoRuntime.queryInterface(XCloseable.class, drawDoc)).close(false);
      } catch (Exception e) {
        LogMgr.publishException(e);
      } finally {
        // Released in a nested finally so the connection returns to the pool even if closing the
        // document throws.
        OoConnectionPool.get().releaseConnection(docConnection);
        // Each cleanup step catches and logs its own exception, so one failure does not skip the
        // later deletions.
        if (outFile != null) try {
          outFile.close();
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
        if (odgBaseFile != null) try {
          odgBaseFile.delete();
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
        if (docSvmTmp != null) try {
          docSvmTmp.delete();
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      }
    }
  }

  /**
   * Runs a dimension-only transform from the first argument's file into the second, with size and
   * output rules given as a query string; the exit code is 0 whether it succeeds or fails.
   */
  public static void main(String[] args) {
    try {
      TransformerOds2Img transf = new TransformerOds2Img();
      transf.hTransform(
          new File(args[0]),
          new File(args[1]),
          HTransformParams.hNewParamsTransformByQueryString(
              "transform=od2x&" //On specifie la transfo à appliquer
                  + "sizeRules=Dim(Bounds(unit'cm'maxW'15021'maxH'2201'Rotate()))&"
                  + "outType=DIMS&"
                  + "outRules=Str(pattern'w=!wcm;h=!hcm;r=!rot(y,n);!dpi')"
              , "UTF-8"));
      System.exit(0);
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(0);
    }
  }

  /**
   * Copies the bundled master Draw file to a temporary file once and reuses it; it is extracted
   * again if the cached file no longer exists.
   */
  protected static synchronized File getMaster() throws Exception {
    if (sMasterOd == null || !sMasterOd.isFile()) {
      InputStream masterIS = TransformerOds2Img.class.getResourceAsStream("SheetInDrawMaster.odg");
      sMasterOd = File.createTempFile("masterOds", ".odg");
      // The extracted copy is removed when the JVM exits, not after each transform.
      sMasterOd.deleteOnExit();
      OutputStream os = new FileOutputStream(sMasterOd);
      try {
        // The output stream is closed in finally.
        StreamUtils.write(masterIS, os);
      } finally {
        os.close();
      }
    }
    return sMasterOd;
  }
}
