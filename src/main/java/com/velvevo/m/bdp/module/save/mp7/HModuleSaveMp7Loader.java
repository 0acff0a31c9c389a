/*
 * Configures HModuleSaveMp7 from the SAX events of a module definition. "module" selects, by code,
 * the existing module of that class or creates and registers a new one. "suffixUri" appends
 * space-separated suffixes to the video, index and image lists. "genItem" and "genItemSuppr" add
 * or remove a generating module by its code. Every element after "module" changes fModule, so
 * "module" must come first.
 */
package com.velvevo.m.bdp.module.save.mp7;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import java.util.StringTokenizer;

import org.xml.sax.Attributes;

public class HModuleSaveMp7Loader extends HModuleLoader {
  public static final String TAG_SUFFIXURI = "suffixUri";
  public static final String TAG_SUFFIXURI_ATT_VIDEO = "video";
  public static final String TAG_SUFFIXURI_ATT_MP7 = "mp7";
  public static final String TAG_SUFFIXURI_ATT_IMAGE = "image";
  public static final String TAG_GENITEM = "genItem";
  public static final String TAG_GENITEMDEL = "genItemSuppr";

  protected HModuleSaveMp7 fModule = null;

  public boolean hIsActiveForRepository() {
    return false;
  }

  protected boolean xStartElement(String pURI, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if("module".equals(pLocalName)) {
      String codeModule = pAttributes.getValue("code");
      IHModule jmodule = fItemType.hGetModule(codeModule);
      // Reusing a registered instance lets several definitions add to the same suffix lists; a
      // module of another class under that code is replaced.
      if(jmodule instanceof HModuleSaveMp7) {
        fModule = (HModuleSaveMp7)jmodule;
      } else {
        fModule = new HModuleSaveMp7(fItemType, codeModule);
        fItemType.wSetModule(codeModule, fModule);
      }
    } else if(TAG_SUFFIXURI.equals(pLocalName)) {
      String uri;
      // Each attribute is optional and split on spaces; video=".mpg .avi" adds two suffixes. Lists
      // only grow, so repeated suffixUri elements accumulate and duplicates are kept.
      uri = pAttributes.getValue(TAG_SUFFIXURI_ATT_VIDEO);
      if(uri != null) {
        StringTokenizer token = new StringTokenizer(uri, " ");
        while(token.hasMoreTokens()){
        fModule.fListSuffixVideo.add(token.nextToken());
        }
      }
      uri = pAttributes.getValue(TAG_SUFFIXURI_ATT_MP7);
      if(uri != null) {
        StringTokenizer token = new StringTokenizer(uri, " ");
        while(token.hasMoreTokens()){
        fModule.fListSuffixMp7.add(token.nextToken());
        }
      }
      uri = pAttributes.getValue(TAG_SUFFIXURI_ATT_IMAGE);
      if(uri != null) {
        StringTokenizer token = new StringTokenizer(uri, " ");
        while(token.hasMoreTokens()){
        fModule.fListSuffixImage.add(token.nextToken());
        }
      }
    } else if(TAG_GENITEM.equals(pLocalName)) {
      String codeModule = pAttributes.getValue("codeModule");
      fModule.xAddModuleGenItem(codeModule, false);
    } else if(TAG_GENITEMDEL.equals(pLocalName)) {
      String codeModule = pAttributes.getValue("codeModule");
      fModule.xRemoveModuleGenItem(codeModule);
    }
    // Every element is accepted, including ones this loader ignores.
    return true;
  }
}
