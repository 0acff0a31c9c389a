package com.velvevo.m.co.donnee;

import com.velvevo.m.co.donnee.externe.WSDonneeExterne;
import com.velvevo.m.co.service.IWService;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.HashMap;
import java.util.Map;

/**
 * Fabrique des objets donnée de service en fonction du type de donnée déclaré.
 */
public class HSDonneeMgr {

   /**
    * Donnée fixe (type par défaut).
    */
   public static final String TYPE_FIXE = "fixe";
   /**
    * Expansion d'un alias.
    */
   public static final String TYPE_FIXE_ALIAS = "fixe-alias";
   /**
    * Expansion d'une valeur "SystemProperty".
    */
   public static final String TYPE_FIXE_SYSTEM_PROPS = "fixe-systemProperties";
   /**
    * Donnée externe.
    */
   public static final String TYPE_EXTERNE = "externe";
   /**
    * Résultat dynamique.
    */
   public static final String TYPE_RESULTAT_DYNAMIQUE = "resultat-dynamique";
   /**
    * Dynamique - Webmacro.
    */
   public static final String TYPE_WEBMACRO_DYNAMIQUE = "webmacro-dynamique";

   /**
    * Types supplémentaires : nom du type vers classe de la donnée.
    */
   static public Map sTypesDonneesSuppl = new HashMap();

   /**
    * Ajout de nouveaux types.
    */
   static public final void hAddTypeDonnee(String pType, Class pClClassDonnee) {
      // A later registration under the same name replaces the earlier one. Names of built-in types
      // are tested first in xNewDonnee, so registering them has no effect.
      sTypesDonneesSuppl.put(pType, pClClassDonnee);
   }

   /**
    * Un objet donnée vide, sans type mime.
    */
   static public final IServiceData hNewDonnee(String pType, IWService pServiceLink, IHSource pFile) throws Exception {
      IServiceData wdata = xNewDonnee(pType, pServiceLink, false);
      return wdata;
   }

   /**
    * Crée un objet donnée avec la valeur fournie.
    */
   static public final IServiceData hNewDonnee(String pType, IWService pServiceLink, String pValeur, IHSource pFile) throws Exception {
      IServiceData wdata = xNewDonnee(pType, pServiceLink, false);
      // The value is stored only after the object is built. An unknown type therefore throws
      // before any value is set.
      wdata.wSetValue(pServiceLink, pValeur, pFile);
      return wdata;
   }

   /**
    * Crée un objet donnée avec la valeur lue dans la source.
    */
   static public final IServiceData hNewDonneeParRef(String pType, IWService pServiceLink, IHSource pFile) throws Exception {
      IServiceData wdata = xNewDonnee(pType, pServiceLink, true);
      wdata.wSetValueParRef(pServiceLink, pFile);
      return wdata;
   }

   /**
    * Construction de l'objet donnée de service.
    */
   static private final IServiceData xNewDonnee(String pType, IWService pServiceLink, boolean pFromRef) throws Exception {
      IServiceData wdata = null;
      // Quelques types de base sont déjà pré-déclarés.
      // On peut aussi définir d'autres types dont on connait le nom de la classe.
      if (pType == null || pType.equals(TYPE_FIXE) || pType.equals("")) {
         wdata = new WDonneeFixe();
      } else if (TYPE_FIXE_ALIAS.equals(pType)) {
         wdata = new WDonneeFixeAlias();
      } else if (TYPE_FIXE_SYSTEM_PROPS.equals(pType)) {
         wdata = new WDonneeFixeSystemProps();
      } else if (TYPE_RESULTAT_DYNAMIQUE.equals(pType)) {
         wdata = new WDonneeResultatDynamique();
      } else if (TYPE_EXTERNE.equals(pType)) {
         wdata = new WSDonneeExterne();
      } else if (TYPE_WEBMACRO_DYNAMIQUE.equals(pType)) {
         wdata = new WDonneeWebMacroDynamique();
      } else {
         // Recherche parmi les types supplémentaires enregistrés.
         Class classDonnee = (Class) sTypesDonneesSuppl.get(pType);
         if (classDonnee == null) {
            // An unregistered type name fails with a message naming both the type and the service.
            throw HLogMgr.hNewException("Le type de donn\u00e9e '" + pType + " d\u00e9clar\u00e9 dans le service '" + pServiceLink + "' est inconnu.");
         }
         // The registered class needs an accessible no-argument constructor and must implement
         // IServiceData. Otherwise this line throws.
         wdata = (IServiceData) classDonnee.newInstance();
      }
      return wdata;
   }

}
