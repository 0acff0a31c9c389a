package com.velvevo.s.fw.enumeration;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.properties.HPropertiesLoaderTextFileAbstract;
import com.velvevo.s.fw.properties.HPropertiesMgr;
import com.velvevo.s.fw.properties.HTextFileReader;
import com.velvevo.s.fw.properties.HTextFileWriter;
import com.velvevo.s.fw.properties.IHProperties;
import com.velvevo.s.fw.property.HObjectProperty;
import com.velvevo.s.fw.property.XPropertyNotFoundException;

import java.util.Enumeration;

/**
* <p>Réalise le chargement de propriétés de type Enumeration à partir d'un fichier texte.</p>
*
* Format de fichier :
* <Ligne 1> En-tête du fichier
* <Ligne suivante> <type> <tabulation> <valeur> <tabulation> <Libellé>
*   
* <type> : Value indique une sous-propriété de type HStringProperty correspondant au libellé associé à une valeur numérique
*   de la liste énumérée.
* <type> : View indique une sous-propriété de type HObjectProperty correspondant à une structure d'affichage WView. 
*   
* Exemple :
* Value  1 Anglais
* Value  2 Espagnol
* Value  3 Allemand
* Value  4 Français
* View  1 3,4,1,
* View  2 1,4,3
*/
public class HEnumerationLoaderFromTextFile extends HPropertiesLoaderTextFileAbstract {

  static {
    // S'enregistrer dans le manager de propriété
    HPropertiesMgr.hRegisterPropertiesLoader(HEnumerationProperties.TYPE_CODE, "Text file", HEnumerationLoaderFromTextFile.class);
  }

  /**
   * Charge les valeurs et les vues de l'énuméré depuis le fichier texte pour le niveau donné.
   */
  public final void hLoad(IHProperties pProp, int pLevel) throws Exception {
    // The header line is consumed here, so the loop below only sees data lines.
    HTextFileReader reader = hOpenAndReadHeader(pProp);
    String myLine = null;
    int firstTab;
    String type, code, value, viewV;
    type = code = value = viewV = null;
    int levelEnuCourant = 0;

    HEnumerationProperties propEnu = (HEnumerationProperties) pProp;

    try {
      // Boucle sur chaque libellé de propriété
      while (((myLine = reader.hReadLine()) != null)) {
        // A line is split on tabs as type, tab, code, tab, label; any later tabs stay in the
        // label.
        firstTab = myLine.indexOf('\t');
        // Lines with no tab, including blank lines, are logged and skipped, and loading goes on.
        if (firstTab >= 0) {
          type = myLine.substring(0, firstTab);
          String rest = myLine.substring(firstTab + 1);
          // A line that ends right after its first tab is skipped without any log.
          if (!rest.equals("")) {
            firstTab = rest.indexOf('\t');
            // The second tab is required; a line without it is logged and skipped.
            if (firstTab < 0) {
              HLogMgr.hPublishException("In Enumeration properties '" + propEnu.hGetCode() + "' with " + pLevel + " level , the line " + myLine + " has not been loaded (no tabulation)");
              continue;
            }
            code = rest.substring(0, firstTab);
            value = rest.substring(firstTab + 1);

            if (type.equals("Value")) {
              // A non-numeric code throws NumberFormatException, which is not caught here and ends
              // the load.
              propEnu.hAddValue(Integer.parseInt(code), value, pLevel);
            } else if (type.equals("View")) {
              // Views are keyed by Integer like values, so "View\t2\t1,4,3" stores a view under 2.
              Integer idView = new Integer(code);
              propEnu.hAddViewBundle(idView, value, pLevel);
            } else {
              // Unknown types are logged with the enumeration code and level, and reading
              // continues.
              HLogMgr.hPublishException("In Enumeration properties '" + propEnu.hGetCode() + "' with " + pLevel + " level , the line " + myLine + " has not been loaded");
            }
          }
        } else {
          HLogMgr.hPublishException("In Enumeration properties '"
              + propEnu.hGetCode()
              + "' with "
              + pLevel
              + " level , the line "
              + myLine
              + " has not been loaded (no tabulation)");
        }
      }

    } catch (XPropertyNotFoundException pExEnd) {
    }
    // Also reached when XPropertyNotFoundException ends the loop.
    reader.hClose();
    // Runs only when reading ends without another exception, so a failed load leaves no loader
    // attached for this level.
    pProp.hSetLoader(this, pLevel);
  }

  /**
   * Sauvegarde les valeurs et les vues de l'énuméré dans le fichier texte pour le niveau donné.
   */
  public final void hSave(IHProperties pProp, int pLevel) throws Exception {
    // Writes the file header with "1" before any record.
    HTextFileWriter writer = hOpenAndWriteHeader(pProp, "1");
    HEnumerationProperties propEnu = (HEnumerationProperties) pProp;
    Object element = null;
    String ligneTxt = null;

    // Keys and labels come from two enumerations over the same table. They stay paired only while
    // the table is not changed during the save.
    Enumeration scanEnuValues = propEnu.hScanPropertyListValues().keys();
    Enumeration scanEnuVal = propEnu.hScanPropertyListValues().elements();
    Enumeration scanEnuViews = propEnu.hScanPropertyListViews().keys();
    Enumeration scanEnuVi = propEnu.hScanPropertyListViews().elements();

    try {
      // Boucle de sauvegarde de chaque Value
      while (scanEnuValues.hasMoreElements()) {
        // Each record is written with a newline before and after it.
        writer.hWrite("\nValue\t");
        element = scanEnuValues.nextElement();
        writer.hWrite(element.toString());
        element = null;
        writer.hWrite("\t");
        element = scanEnuVal.nextElement();
        writer.hWrite(element.toString());
        writer.hWrite("\n");
        element = null;
      }
    } catch (XPropertyNotFoundException pExEnd1) {
    }
    // Boucle de sauvegarde de chaque View
    while (scanEnuViews.hasMoreElements()) {
      try {
        String keyView = scanEnuViews.nextElement().toString();
        // Reads the view object stored at the requested level; a view with none there is skipped.
        IWView vi = (IWView) HObjectProperty.hGetValue(((HObjectProperty) scanEnuVi.nextElement()), pLevel);
        writer.hWrite("\nView\t");
        writer.hWrite(keyView);
        writer.hWrite("\t");
        // Uses the same comma list that hAddViewBundle parses back on load.
        writer.hWrite(vi.xSaveToBundle());
        writer.hWrite("\n");
      } catch (XPropertyNotFoundException pExEnd) {
      }
    }
    writer.hClose();
  }
}
