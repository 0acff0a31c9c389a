/*
 * Handles include names that begin with "loc:" by looking them up in a tree of locale folders.
 * Each child of the root source is one locale folder, named by its locale code. `setCurrentLocale`
 * picks the folder whose name matches exactly and initialises it, linking it to a more general
 * fallback folder. `resolveIncl` then hands matching includes to that folder, or echoes them
 * between '#' marks while no locale is selected.
 */
package com.velvevo.m.ge.pages;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.ge.generateur.IGenerator;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalizationResolver implements IInclResolver {

  public static String fPrefix = "loc:";

  protected IHSource fRootLoales = null;

  protected LocaleFolder fCurrentLocale = null;

  protected IGenerator fGen = null;
  
  protected List fListFolders = null;

  protected class LocaleFolder {
    protected IHSource fRootFolder = null;

    protected String fCdLocale = null;

    protected Map fMapFiles = null;

    protected LocaleFolder fDefaultFolder = null;

    public LocaleFolder(IHSource pRootFolder) {
      fRootFolder = pRootFolder;
      fCdLocale = fRootFolder.hGetName();
    }

    public void writeLocale(String pIncl, Writer pWriter, IHDialog pDialog) {
    }

    /**
     * A null `fMapFiles` marks the folder as not yet initialised, so the search runs once. A
     * folder is a fallback when its name is a prefix followed by '_'. A later candidate replaces
     * the current one only if it extends it, so the longest chain wins: for "fr_CA_x", "fr_CA"
     * beats "fr". The fallback is initialised first.
     */
    public void init() {
      if (fMapFiles == null) {
        fDefaultFolder = null;
        for (int i = 0; i < fListFolders.size(); i++) {
          LocaleFolder vLocF = (LocaleFolder) fListFolders.get(i);
          if (vLocF != this) {
            // La loc en cours contient la loc analysee :
            if (fCdLocale.startsWith(vLocF.fCdLocale)) {
              // La loc analysee est la langage seul :
              if ((fCdLocale.charAt(vLocF.fCdLocale.length()) == '_') && ((fDefaultFolder == null) || vLocF.fCdLocale.startsWith(fDefaultFolder.fCdLocale))) fDefaultFolder = vLocF;
            }
          }
        }
        if (fDefaultFolder != null) fDefaultFolder.init();
        fMapFiles = new HashMap();
      }
    }
  }

  protected class LocaleFile {
    protected Map fMap = new HashMap();

    protected LocaleFile fDefaultFile = null;

    public LocaleFile(IHSource pSource) {

    }

    public void writeLocale(String pIncl, int pOffsetKeyRes, Writer pWriter, IHDialog pDialog) {

    }
  }

  public LocalizationResolver(IHSource pRootLocalizationFiles, IGenerator pGen) {
    fRootLoales = pRootLocalizationFiles;
    fGen = pGen;
    try {
      fListFolders = new ArrayList();
      // The list is filled with child sources, then each entry is replaced in place by its
      // `LocaleFolder` wrapper.
      fRootLoales.hListSourceChilds(fListFolders);
      if (fListFolders != null)
       for (int i = 0; i < fListFolders.size(); i++) {
         IHSource vSource = (IHSource) fListFolders.get(i);
         fListFolders.set(i, new LocaleFolder(vSource));
       }
    } catch (Exception e) {
      // Errors are only logged, so construction never throws.
      HLogMgr.hPublishException(e);
    }
  }

  @Override
  public boolean resolveIncl(String pIncl, Writer pWriter, IHDialog pDialog) throws Exception {
    // Returning false lets other resolvers try includes without the prefix.
    if (!pIncl.startsWith(fPrefix)) return false;
    if (fCurrentLocale == null) {
      pWriter.write('#');
      pWriter.write(pIncl);
      pWriter.write('#');
    } else fCurrentLocale.writeLocale(pIncl, pWriter, pDialog);
    return true;
  }

  public void setCurrentLocale(String pLocale) {
    // An unknown code leaves the locale null, which switches `resolveIncl` to echo mode.
    fCurrentLocale = null;
    for (int i = 0; i < fListFolders.size(); i++) {
      LocaleFolder vLocF = (LocaleFolder) fListFolders.get(i);
      // There is no break, so with duplicate names the last match is selected, and every match is
      // initialised.
      if (vLocF.fCdLocale.equals(pLocale)) {
        fCurrentLocale = vLocF;
        fCurrentLocale.init();
      }
    }
  }

}
