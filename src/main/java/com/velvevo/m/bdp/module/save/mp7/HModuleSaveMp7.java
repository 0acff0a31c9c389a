/*
 * Checks a folder item that should hold exactly one video and one index file, saves the index file
 * through the inherited HModuleSave logic, and stores both URIs as item attributes. Each resource
 * is classified by the suffix lists the loader fills: 1 video, 2 index, 3 image, 4 anything else,
 * 0 for null, empty or ".". The direct URI is classified first, then every resource listed in the
 * folder. A second distinct video or index file is an error, while unknown files and subfolders
 * are warnings and images are accepted silently.
 */
package com.velvevo.m.bdp.module.save.mp7;

import com.velvevo.m.bdp.item.HItemDef;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.itemcontent.IHContentAccess;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.save.HModuleSave;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.bdp.module.save.IHModuleSave;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class HModuleSaveMp7 extends HModuleSave implements IHModuleSave {
  /**
   * Suffixes are matched with endsWith; because lists are checked video, index, then image, a
   * suffix present in two lists takes the first one's type.
   */
  protected List fListSuffixVideo = new ArrayList();
  protected List fListSuffixMp7 = new ArrayList();
  protected List fListSuffixImage = new ArrayList();

  public HModuleSaveMp7(IHItemType pItemType, String pCodeModule) {
    super(pItemType, pCodeModule);
  }

  public void xFillItem(IHItem pItem, HItemDef pItemDef, String pUri, boolean pIsDir, HStreamHandler pHandlerStream) throws Exception {
    // A definition with status -99 is swapped for the workspace's definition with the same space
    // and code, when one exists.
    if(pItemDef.fStatus == -99) {
      HItemDef itemDef = fItemType.hGetWorkspace().hGetItemDef(pItemDef.hGetSpace(), pItemDef.hGetCode(), null);
      if(itemDef != null) {
        pItemDef = itemDef;
      }
    }
    IHContentAccess contentAccess = fItemType.hGetWorkspace().hGetRepository().hGetContentAccess();
    //Liste les ressources contenu dans le dossier
    List uris = new ArrayList();
    // Folder resources are listed only for a definition with a positive id; otherwise pUri alone
    // is checked.
    if(pItemDef.fId > 0) {
      contentAccess.hListUriRes(uris, pItemDef, null, false, null);
    }
    String uriMp7 = null;
    String uriVideo = null;
    // Verifie l'uri directe
    int type = xGetTypeRes(pUri);
    if(type == 1) {
      uriVideo = pUri;
    }
    if(type == 2) {
      uriMp7 = pUri;
    }
    // A trailing "/" separates a subfolder from a file of unknown type.
    if(type == 4 && !pIsDir) {
      if(!pUri.endsWith("/")) {
        pItem.hAddContentWarning("system.mp7.err3", "Ce dossier de vidéo indéxée contient une ressource d'un type inconnu.",
            "La ressource '" + pUri + "' est de type inconnu.");
      } else {
        pItem.hAddContentWarning("system.mp7.err7", "Ce dossier de vidéo indéxée ne devrait pas contenir de sous-dossier.",
            "Le sous-dossier '" + pUri + "' n'est pas autorisée.");
      }
    }
    // Parcours les ressources du dossier
    for(int i = 0; i < uris.size(); i++) {
      String uri = (String)uris.get(i);
      switch(xGetTypeRes(uri)) {
        case 1:
          // The first video found wins; a listed URI equal to the one already kept is not a
          // duplicate, so "a.mpg" given directly and listed again counts once.
          if(uriVideo != null && !uriVideo.equals(uri)) {
            pItem.hAddContentError("system.mp7.err1", "Un dossier de vidéo indéxée ne peut contenir qu'une seule vidéo.",
                "Au moins 2 vidéos ont été identifiées : '" + uri + "' et '" + uriVideo + "'.");
          } else {
            uriVideo = uri;
          }
          break;
        case 2:
          if(uriMp7 != null && !uriMp7.equals(uri)) {
            pItem.hAddContentError("system.mp7.err2", "Un dossier de vidéo indéxée ne peut contenir qu'une seule vidéo.",
                "Au moins 2 fichiers d'indexation ont été identifiés : '" + uri + "' et '" + uriMp7 + "'.");
          } else {
            uriMp7 = uri;
          }
          break;
        case 4:
          // The direct URI was already warned about above, so it is skipped here.
          if(pUri == null || !pUri.equals(uri)) {
            if(!uri.endsWith("/")) {
              pItem.hAddContentWarning("system.mp7.err3", "Ce dossier de vidéo indéxée contient une ressource d'un type inconnu.",
                  "La ressource '" + uri + "' est de type inconnu.");
            } else {
              pItem.hAddContentWarning("system.mp7.err7", "Ce dossier de vidéo indéxée ne devrait pas contenir de sous-dossier.",
                  "Le sous-dossier '" + uri + "' n'est pas autorisée.");
            }
          }
          break;
      }
    }
    if(uriMp7 == null) {
      pItem.hAddContentWarning("system.mp7.err4", "Un dossier de vidéo indéxée devrait contenir un fichier d'indexation.", null);
    }
    if(uriVideo == null) {
      // A missing video is an error, while a missing index file above is only a warning; both
      // checks run, and the method continues.
      pItem.hAddContentError("system.mp7.err5", "Un dossier de vidéo indéxée doit contenir un fichier de type vidéo.", null);
    }
    if(uriMp7 != null) {
      // Initialise entrée de stream sur l'uri du mp7
      HStreamHandler hanlerStream = null;
      // When the direct URI is itself the index file, the caller's stream is reused; otherwise the
      // file is opened from the repository, and a null stream skips the save.
      if(type == 2) {
        hanlerStream = pHandlerStream;
      } else {
        InputStream inputStream = contentAccess.hReadStream(pItemDef, uriMp7, null, null);
        if(inputStream != null) {
          hanlerStream = new HStreamHandler(inputStream);
        }
      }
      if(hanlerStream != null) {
        // Sauve le mp7
        super.xFillItem(pItem, pItemDef, uriMp7, pIsDir, hanlerStream);
      }
    }
    // The attribute is set even when the save above was skipped.
    if(uriMp7 != null) {
      pItem.hAddAttr("String", "system.mp7", "uriMp7").hSetStringValue(uriMp7);
    }
    if(uriVideo != null) {
      pItem.hAddAttr("String", "system.mp7", "uriVideo").hSetStringValue(uriVideo);
    }
  }

  /**
   * Classifies a URI by suffix: with video suffix ".mpg", "clip.mpg" gives 1; "notes.txt" matching
   * no list gives 4; "." gives 0.
   */
  public int xGetTypeRes(String pUri) {
    if(pUri == null || pUri.length() == 0 || pUri.equals("."))
      return 0;
    for(int i = 0; i < fListSuffixVideo.size(); i++) {
      if(pUri.endsWith((String)fListSuffixVideo.get(i))) {
        return 1;
      }
    }
    for(int i = 0; i < fListSuffixMp7.size(); i++) {
      if(pUri.endsWith((String)fListSuffixMp7.get(i))) {
        return 2;
      }
    }
    for(int i = 0; i < fListSuffixImage.size(); i++) {
      if(pUri.endsWith((String)fListSuffixImage.get(i))) {
        return 3;
      }
    }
    return 4;
  }
}
