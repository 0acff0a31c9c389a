package com.velvevo.src.feature.streams;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import java.io.InputStream;

/**
 * Contenu qui s'écrit d'un bloc à partir d'un flux d'entrée (écriture transactionnelle, contrôle
 * du contenu avant son enregistrement...) plutôt que par un flux de sortie.
 */
public interface IWriteFromInputAspect {

  public static final ISrcAspectDef<IWriteFromInputAspect> TYPE = new SrcAspectDef<IWriteFromInputAspect>(IWriteFromInputAspect.class).writeContent();

  /**
   * Remplace le contenu par celui du flux, que l'appelé lit jusqu'au bout et ferme.
   */
  public void writeFrom(InputStream pInput) throws Exception;
}
