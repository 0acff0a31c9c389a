/*
 * Builds a Pack from a pack descriptor document as SAX start and end events arrive; the pack and
 * its manager are given at construction. Start events dispatch on the element's local name. The
 * fCurrent fields remember the open javaClassLoader, jars, wspTypeDef, wspOptionDef and skinClass,
 * so that child elements such as jar, includeJar, skinClass, skin and generator attach to them.
 * Type and option definitions are added to the pack only when their end element is seen, and the
 * option key lists gathered in the meantime are attached to the option at that point. res elements
 * are handed to a resource loader obtained from the manager.
 */
package eu.velvevo.wsp.pack.impl;

import eu.velvevo.fw.initapp.ScVersion;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.fw.util.xml.IObjectLoader;
import eu.velvevo.wsp.pack.IPack;
import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.res.IRes;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class PackContentHandler extends FragmentSaxHandlerBase implements IObjectLoader<IPack> {
  /**
   * The only descriptor version accepted; any other value of the packdesc version attribute marks
   * the pack in error.
   */
  private final static String PACKDESK_VERSION = "6"; 

  protected Pack fPack;
  protected IPackMgr fPackMgr;
  protected WspTypeDef fCurrentWspTypeDef;
  protected WspTypeDef.SkinClassDef fCurrentSkinClassDef;
  protected WspOptionDef fCurrentWspOptionDef;
  /**
   * Key lists collected from requireOption, incompatibleOption and applyOnOption elements. Each is
   * created on first use, then handed over and reset when a wspOptionDef ends.
   */
  protected List<String> fCurrentRequireOptionsKeys;
  protected List<String> fCurrentIncompatibleOptionsKeys;
  protected List<String> fCurrentApplyOnOptionsKeys;
  protected JavaClassLoaderDef fCurrentJavaClassLoader;
  protected JavaClassLoaderDef.ResDef fCurrentResDefJars;
  
  public PackContentHandler(IPackMgr pPackMgr, Pack pPack) {
    fPack = pPack; 
    fPackMgr = pPackMgr;
  }

  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(pLocalName == "packdesc") {
      String vDtdVersion = pAttributes.getValue("version");
      // A missing or different version does not stop parsing: it only raises the pack's error
      // level through setErrorIfHigher, and the remaining attributes are still read.
      if(vDtdVersion == null || !vDtdVersion.equals(PACKDESK_VERSION)) {
        fPack.setErrorIfHigher(IPack.ErrorPack.versionPackUnknown);
      }
      fPack.setTitlePack(pAttributes.getValue("title"));
      fPack.setCodePack(pAttributes.getValue("code"));
      fPack.setBuildIdPack(pAttributes.getValue("buildId"));
    } else if(pLocalName == "framework") {
      // Both version strings pass through replaceSystemProps before they are parsed.
      fPack.setFrameworkCompat(
          new ScVersion(replaceSystemProps(pAttributes.getValue("version"))), 
          new ScVersion(replaceSystemProps(pAttributes.getValue("minServerVersion"))));
    } else if(pLocalName != "installRes" && pLocalName != "resList") {
      if(pLocalName == "res") {
        // The loader gets this handler's context, the XML reader and the current element, and the
        // resource it produced is read back right away; a null result adds nothing to the pack.
        IObjectLoader<IRes> vResLoader = fPackMgr.getUpdtResMgr().createResLoader();
        vResLoader.setContext(fContext);
        vResLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
        IRes vRes = vResLoader.getLoadedObject();
        if(vRes != null) {
          fPack.addRes(vRes, pAttributes.getValue("url"));
        }
      } else if(pLocalName == "javaClassLoader") {
        // This loader stays the target of later jar and jars elements until another
        // javaClassLoader replaces it.
        fCurrentJavaClassLoader = new JavaClassLoaderDef(pAttributes.getValue("key"), pAttributes.getValue("parentClassLoader"));
        fPack.addJavaClassLoaderDef(fCurrentJavaClassLoader);
      } else if(pLocalName == "jar" && fCurrentJavaClassLoader != null) {
        fCurrentJavaClassLoader.getJars().add(new JavaClassLoaderDef.ResDef(pAttributes.getValue("key"), new ScVersion(pAttributes.getValue("version")), pAttributes.getValue("lang")));
      }  else if(pLocalName == "jars" && fCurrentJavaClassLoader != null) {
        // A jars entry starts with an empty include list, which the includeJar elements below fill
        // until the jars element ends.
        fCurrentResDefJars = new JavaClassLoaderDef.ResDef(pAttributes.getValue("key"), new ScVersion(pAttributes.getValue("version")), pAttributes.getValue("lang"), new ArrayList<>());
        fCurrentJavaClassLoader.getJars().add(fCurrentResDefJars);
      }  else if(pLocalName == "includeJar" && fCurrentResDefJars != null) {
        // Creates the include list if this ResDef has none before adding the path.
        if(fCurrentResDefJars.includePaths == null) {
          fCurrentResDefJars.includePaths = new ArrayList<>();
        }
        fCurrentResDefJars.includePaths.add(pAttributes.getValue("path"));
      } else if(pLocalName == "wspTypeDef") {
        fCurrentWspTypeDef = new WspTypeDef(fPack);
        fCurrentWspTypeDef.setKey(pAttributes.getValue("key"));
        fCurrentWspTypeDef.setLang(pAttributes.getValue("lang"));
        // Zero version parts are turned into undefined ones before the version is locked; buildUri
        // is called once key, lang and version are set.
        fCurrentWspTypeDef.setVersion(new ScVersion(replaceSystemProps(pAttributes.getValue("version"))).setZeroToUndefinedNumbers().lock());
        fCurrentWspTypeDef.buildUri();
        fCurrentWspTypeDef.setTitle(replaceSystemProps(pAttributes.getValue("title")));
      } else if(pLocalName == "skinClass") { // il faut d'abord un wspTypeDef
        // A skinClass belongs to the open option definition when there is one, otherwise to the
        // open type definition; with neither open, it is ignored.
        final WspTypeDef vCurrentWspTypeDef =  fCurrentWspOptionDef != null ? fCurrentWspOptionDef : fCurrentWspTypeDef;
        if(vCurrentWspTypeDef != null) {        
          fCurrentSkinClassDef = vCurrentWspTypeDef.addSkinClassDef(pAttributes.getValue("class"));
          fCurrentSkinClassDef.setName(pAttributes.getValue("name"));
          fCurrentSkinClassDef.setSgn(pAttributes.getValue("sgn"));
        }
      } else if(pLocalName == "skin") { // il faut d'abord un skinDef
        // Skins are recorded only inside an open skinClass, and the end of a skinClass clears it.
        if(fCurrentSkinClassDef != null) {        
          WspTypeDef.SkinSet vSkin = fCurrentSkinClassDef.addSkinSet(pAttributes.getValue("code"));
          vSkin.setName(pAttributes.getValue("name"));
          vSkin.setKeyRes(pAttributes.getValue("key"));
          vSkin.setPath(pAttributes.getValue("path"));
          vSkin.setIconPath(pAttributes.getValue("iconPath"));
        }
      } else if(pLocalName == "generator") {
        WspTypeDef vCurrentWspTypeDef =  fCurrentWspOptionDef != null ? fCurrentWspOptionDef : fCurrentWspTypeDef;
        if(vCurrentWspTypeDef != null) {        
          WspTypeDef.GeneratorDef vGen = vCurrentWspTypeDef.addGeneratorDef(pAttributes.getValue("code"));
          vGen.setKeyRes(pAttributes.getValue("key"));
          vGen.setName(pAttributes.getValue("name"));
          vGen.setSgn(pAttributes.getValue("sgn"));
          vGen.setSkinClass(pAttributes.getValue("skinClass"));
          if(pAttributes.getValue("rootModels") != null) {
            // The list is split on commas without trimming, so "a,b" adds "a" and "b" while "a, b"
            // adds "a" and " b".
            String[] vRootModels = pAttributes.getValue("rootModels").split(",");
            for(String vModel : vRootModels) {
              vGen.addRootModel(vModel);
            }
          }
        }
      } else if(pLocalName == "absorbOption") {
        // Absorbed options are recorded only on a type definition, never while an option
        // definition is open.
        if(fCurrentWspTypeDef != null && fCurrentWspOptionDef == null) {
          fCurrentWspTypeDef.addAbsorbOption(pAttributes.getValue("key"));
        }
      } else if(pLocalName == "wspOptionDef") {
        fCurrentWspOptionDef = new WspOptionDef(fPack);
        fCurrentWspOptionDef.setKey(pAttributes.getValue("key"));
        fCurrentWspOptionDef.setLang(pAttributes.getValue("lang"));
        fCurrentWspOptionDef.setVersion(new ScVersion(replaceSystemProps(pAttributes.getValue("version"))).setZeroToUndefinedNumbers().lock());
        fCurrentWspOptionDef.buildUri();
        fCurrentWspOptionDef.setTitle(replaceSystemProps(pAttributes.getValue("title")));
        fCurrentWspOptionDef.setNature(pAttributes.getValue("nature"));
        // Si c'est une option, on renseigne les attributs de find du parent :
        fCurrentWspOptionDef.setParentKey(pAttributes.getValue("parentKey"));
        fCurrentWspOptionDef.setParentLang(pAttributes.getValue("parentLang"));
        // Unlike the option's own version, the parent bounds are locked without turning zero parts
        // into undefined ones.
        fCurrentWspOptionDef.setParentMaxVersion(new ScVersion(replaceSystemProps(pAttributes.getValue("parentMaxVersion"))).lock());
        fCurrentWspOptionDef.setParentMinVersion(new ScVersion(replaceSystemProps(pAttributes.getValue("parentMinVersion"))).lock());
      } else if(pLocalName == "requireOption") {
        if(fCurrentRequireOptionsKeys == null)
          fCurrentRequireOptionsKeys = new ArrayList<>();
        fCurrentRequireOptionsKeys.add(pAttributes.getValue("key"));
      } else if(pLocalName == "incompatibleOption") {
        if(fCurrentIncompatibleOptionsKeys == null)
          fCurrentIncompatibleOptionsKeys = new ArrayList<>();
        fCurrentIncompatibleOptionsKeys.add(pAttributes.getValue("key"));
      } else if(pLocalName == "applyOnOption") {
        if(fCurrentApplyOnOptionsKeys == null)
          fCurrentApplyOnOptionsKeys = new ArrayList<>();
        fCurrentApplyOnOptionsKeys.add(pAttributes.getValue("key"));
      }
    }
    return false;
  }
  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    // An option gets a list only if at least one key of that kind was seen; otherwise its getter
    // keeps returning null.
    if(pLocalName == "wspOptionDef" && this.fCurrentWspOptionDef != null) {
      if(this.fCurrentRequireOptionsKeys != null) {
        this.fCurrentWspOptionDef.setRequireOptionsKeys(this.fCurrentRequireOptionsKeys);
        this.fCurrentRequireOptionsKeys = null;
      }
      if(this.fCurrentIncompatibleOptionsKeys != null) {
        this.fCurrentWspOptionDef.setIncompatibleOptionsKeys(this.fCurrentIncompatibleOptionsKeys);
        this.fCurrentIncompatibleOptionsKeys = null;
      }
      if(this.fCurrentApplyOnOptionsKeys != null) {
        this.fCurrentWspOptionDef.setApplyOnOptionsKeys(this.fCurrentApplyOnOptionsKeys);
        this.fCurrentApplyOnOptionsKeys = null;
      }
      // Options go into the pack through the same addWspTypeDef as plain type definitions.
      fPack.addWspTypeDef(this.fCurrentWspOptionDef);
      this.fCurrentWspOptionDef = null;
    } else if(pLocalName == "wspTypeDef" && this.fCurrentWspTypeDef != null) {
      fPack.addWspTypeDef(this.fCurrentWspTypeDef);
      this.fCurrentWspTypeDef = null;
    } else if(pLocalName == "skinClass") {
      fCurrentSkinClassDef = null;
    } else if(pLocalName == "jars" && fCurrentResDefJars != null) {
      fCurrentResDefJars = null;
    }
  }
  @Override
  public IPack getLoadedObject() {
    // Returns the same Pack given to the constructor, filled in place by the events above.
    return fPack;
  }
}
