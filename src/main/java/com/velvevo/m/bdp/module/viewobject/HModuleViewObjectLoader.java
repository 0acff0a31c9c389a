/*
 * Builds or amends a module's section list while a module definition is parsed with SAX. A
 * "module" element selects the HModuleViewObject registered under its code, or registers a new
 * one. Each "section" element then adds, removes, retypes or relabels a section by code. urlIhm,
 * urlAbsolue and urlService elements set URLs on the current section, and the end of a section
 * clears it. A "module" element must come before any "section", because section handling uses
 * fModule.
 */
package com.velvevo.m.bdp.module.viewobject;

import com.velvevo.m.bdp.item.base.HProblem;
import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Attention : pas de synchronized !
 */
public class HModuleViewObjectLoader extends HModuleLoader {

  public static final String TAG_SECTIONS = "sections";
  public static final String TAG_SECTION = "section";
  public static final String TAG_SECTION_ATT_CODE = "code";
  public static final String TAG_SECTION_ATT_INTITULE = "intitule";
  public static final String TAG_SECTION_ATT_DESCRIPTION = "description";
  public static final String TAG_SECTION_ATT_WAITTEXT = "texteAttente";
  public static final String TAG_SECTION_ATT_TYPE = "type";
  public static final String TAG_SECTION_ATT_BEFORE = "avant";
  public static final String TAG_URLIHM = "urlIhm";
  public static final String TAG_URLABS = "urlAbsolue";
  public static final String TAG_URLSERVICE = "urlService";
  public static final String TAG_URLXXX_ATT_URL = "url";

  /**
   * Set by the "module" element; it is used by every section element that follows.
   */
  protected HModuleViewObject fModule = null;
  /**
   * The section being edited. It is null outside a section, or when a section was neither found
   * nor created, and URL tags are then ignored.
   */
  protected IHSection fCurrentSection = null;

  /**
   * Permet d'ajouter un ou plusieurs nouveaux tag.<br/>
   */
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // A module already registered under this code but of another class is replaced by a new, empty
    // HModuleViewObject.
    if ("module".equals(pLocalName)) {
      final String vCodeModule = pAttributes.getValue("code");
      final IHModule vModule = fItemType.hGetModule(vCodeModule);
      if (vModule instanceof HModuleViewObject)
        fModule = (HModuleViewObject) vModule;
      else {
        fModule = new HModuleViewObject(fItemType, vCodeModule);
        fItemType.wSetModule(vCodeModule, fModule);
      }
    } else if (HModuleViewObjectLoader.TAG_SECTIONS.equals(pLocalName)) {
    } else if (HModuleViewObjectLoader.TAG_SECTION.equals(pLocalName)) {
      final String vCode = pAttributes.getValue(HModuleViewObjectLoader.TAG_SECTION_ATT_CODE);
      int vIndexSection = fModule.hGetIndexSection(vCode);
      fCurrentSection = vIndexSection >= 0 ? (IHSection) fModule.hGetSection(vIndexSection) : null;
      final String vType = pAttributes.getValue(HModuleViewObjectLoader.TAG_SECTION_ATT_TYPE);
      final String vBefore = pAttributes.getValue(HModuleViewObjectLoader.TAG_SECTION_ATT_BEFORE);
      // An existing section given no type only gets its labels updated. A new section, or one
      // given an explicit type, goes through the type handling below.
      if (vIndexSection < 0 || vType != null) {
        // An empty type removes an existing section, but fCurrentSection still refers to it, so
        // label attributes on the same element update the removed object.
        if (vIndexSection >= 0 && "".equals(vType)) {
          fModule.fSections.remove(vIndexSection);
        } else if (HSection.TYPE_SECTION_URL.equals(vType)) {
          if (vIndexSection < 0) {
            fCurrentSection = new HSectionUrl(vCode);
            // With sections [a, b] and avant="b", the index is 1 and the list becomes [a, new, b].
            // A missing or unknown avant appends the section.
            if (vBefore != null) {
              vIndexSection = fModule.hGetIndexSection(vBefore);
            }
            if (vIndexSection < 0) {
              fModule.fSections.add(fCurrentSection);
            } else {
              fModule.fSections.add(vIndexSection, fCurrentSection);
            }
          } else if (!(fCurrentSection instanceof HSectionUrl)) { // Si la section existait, mais n'était pas du bon type
            // Labels are copied into a new url section, which replaces the old section at its index.
            final HSectionUrl vSec = new HSectionUrl(vCode);
            vSec.hSetIntitule(fCurrentSection.hGetIntitule());
            vSec.hSetDescription(fCurrentSection.hGetDescription());
            vSec.hSetWaitText(fCurrentSection.hGetWaitText());
            fModule.fSections.set(fModule.fSections.indexOf(fCurrentSection), vSec);
            fCurrentSection = vSec;
          }
        } else
          fItemType.wAddCompilProblem(new HProblem("Error", "system.module.viewobject.typesection", "Le type de section '" + vType + "' est inconnu dans la d\u00e9finition du module '"
              + fModule.hGetCodeModule() + "'.", null));
      }
      // Labels are applied after the type handling, so they land on the new or replaced section.
      // An absent attribute leaves the old value as it is.
      String vIntitule = pAttributes.getValue(HModuleViewObjectLoader.TAG_SECTION_ATT_INTITULE);
      if (vIntitule != null && fCurrentSection != null) fCurrentSection.hSetIntitule(vIntitule);
      vIntitule = pAttributes.getValue(HModuleViewObjectLoader.TAG_SECTION_ATT_DESCRIPTION);
      if (vIntitule != null && fCurrentSection != null) fCurrentSection.hSetDescription(vIntitule);
      vIntitule = pAttributes.getValue(HModuleViewObjectLoader.TAG_SECTION_ATT_WAITTEXT);
      if (vIntitule != null && fCurrentSection != null) fCurrentSection.hSetWaitText(vIntitule);
    } else if (fCurrentSection != null && HModuleViewObjectLoader.TAG_URLIHM.equals(pLocalName)) {
      // URL tags are accepted only in url sections. A missing "url" attribute stores null, which
      // overwrites any earlier value.
      if (fCurrentSection instanceof HSectionUrl) {
        ((HSectionUrl) fCurrentSection).fUrlInIhm = pAttributes.getValue(HModuleViewObjectLoader.TAG_URLXXX_ATT_URL);
      } else {
        fItemType.wAddCompilProblem(new HProblem("Error", "system.module.viewobject.tagurlihm", "Le tag 'urlIhm' ne peut \u00eatre utilis\u00e9 dans une section de type '"
            + fCurrentSection.getClass().getName() + "' dans le module '" + fModule.hGetCodeModule() + "'.", null));
      }
    } else if (fCurrentSection != null && HModuleViewObjectLoader.TAG_URLABS.equals(pLocalName)) {
      if (fCurrentSection instanceof HSectionUrl) {
        ((HSectionUrl) fCurrentSection).fUrlAbs = pAttributes.getValue(HModuleViewObjectLoader.TAG_URLXXX_ATT_URL);
      } else {
        fItemType.wAddCompilProblem(new HProblem("Error", "system.module.viewobject.tagurlabs", "Le tag 'urlAbsolue' ne peut \u00eatre utilis\u00e9 dans une section de type '"
            + fCurrentSection.getClass().getName() + "' dans le module '" + fModule.hGetCodeModule() + "'.", null));
      }
    } else if (fCurrentSection != null && HModuleViewObjectLoader.TAG_URLSERVICE.equals(pLocalName)) {
      if (fCurrentSection instanceof HSectionUrl) {
        ((HSectionUrl) fCurrentSection).fUrlService = pAttributes.getValue(HModuleViewObjectLoader.TAG_URLXXX_ATT_URL);
      } else {
        fItemType.wAddCompilProblem(new HProblem("Error", "system.module.viewobject.tagurlservice", "Le tag 'urlService' ne peut \u00eatre utilis\u00e9 dans une section de type '"
            + fCurrentSection.getClass().getName() + "' dans le module '" + fModule.hGetCodeModule() + "'.", null));
      }
    }
    return true;
  }

  public void characters(char[] pChar, int pStart, int pLength) throws SAXException {
    // Only delegates to the base handler.
    super.characters(pChar, pStart, pLength);
  }

  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    // Clearing the section at its end makes URL tags outside any section fall through unhandled.
    // All other end tags go to the base loader.
    if (HModuleViewObjectLoader.TAG_SECTION.equals(pLocalName)) {
      fCurrentSection = null;
    } else
      super.xEndElement(pNamespaceURI, pLocalName, pQName);
  }

}
