package eu.velvevo.wsp.wspsvc.skinset;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.ge.generator.ISkin;

import eu.velvevo.fw.stream.bytes.IBlob;

/**
 * Jeu de skins (un skin par classe de skin), proposé aux générateurs d'un atelier : par un skin
 * pack du serveur ou par l'atelier lui-même.
 */
public interface ISkinSet {

  /** Code du jeu de skins. */
  public String getSkinSetCode();

  /** Version du jeu ; de deux jeux de même code, le plus récent l'emporte. */
  public int getSkinSetVersion();

  /** Titre du jeu dans la langue pLang. */
  public String getTitle(String pLang);

  /** Icône du jeu, null si aucune. */
  public IBlob getIcon();

  /** Skin de la classe pSkinClass pour l'atelier pWsp, null si le jeu n'en a pas pour cette classe. */
  public ISkin getSkin(IHWorkspace pWsp, String pSkinClass) throws Exception;
}
