package com.velvevo.s.co.transform;

/**
 * Un transformateur : convertit une source (fichier, flux, chaîne... selon hIsSrcAllowed) en un
 * résultat (fichier, flux, writer... selon hIsResAllowed) d'après les paramètres de la
 * transformation. Le manager le désigne par son code.
 */
public interface IHTransformer {

  /**
   * Code by which the manager picks this transformer.
   */
  String hGetCode();

  void wSetCode(String pCode);

  /** Propriété lue dans la déclaration du transformateur (élément property du fichier d'init). */
  void wSetProperty(String pQNameNS, String pValue);

  /**
   * The pSrc and pRes passed to hTransform should be of classes that these two methods accept.
   */
  boolean hIsSrcAllowed(Class pSrcClass, HTransformParams pParams);

  boolean hIsResAllowed(Class pResClass, HTransformParams pParams);

  void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception;

  String hGetMimeType(HTransformParams pParams) throws Exception;

  String hGetFileExtension(HTransformParams pParams) throws Exception;

}
