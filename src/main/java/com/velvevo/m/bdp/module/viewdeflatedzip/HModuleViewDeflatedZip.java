package com.velvevo.m.bdp.module.viewdeflatedzip;

import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.viewsource.HModuleViewSourceCache;
import com.velvevo.m.bdp.module.viewsource.WViewSourceCache;

/**
 * View module exposing an item's zip as a source tree: optionally the raw zip as one file, and its
 * entries either at the root or under one named folder.
 */
public class HModuleViewDeflatedZip extends HModuleViewSourceCache {
  
  /** Nom du fichier exposant le zip brut ; null si le zip brut n'est pas exposé. */
  protected String fZipFileName = null;
  
  /** Nom du dossier dans lequel monter les fichiers issus du zip. */
  protected String fFolderName = null;
    
  /** Type de HTransformParams utilisé pour lire le zip-mapping et les entrées du zip. */
  protected String fZipTransformType = "zip";
  
  public HModuleViewDeflatedZip(IHItemType pItemType, String pCdModule) { super(pItemType, pCdModule); }

  @Override
  public WViewSourceCache wNewViewSource(HItemDefVers pItem) { return new HZipTree(pItem, this); }

}
