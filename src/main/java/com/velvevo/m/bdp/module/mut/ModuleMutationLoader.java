/*
 * Builds a ModuleMutation from a SAX-parsed mutation description and also serves as the
 * URIResolver for the XSL stylesheets it compiles. Container elements (versionUpdates,
 * versionUpdate, finalUpdate, foreignMut) set the current holder, version or final list in shared
 * fields. Mutator elements (xslMutation, ktMutation, scXmlCanonize) are created and routed by
 * addMutator into whichever of these is open. Identifier elements are handed to a sub-loader and
 * attached to the open container. xEndElement clears only the version and final fields, so their
 * nesting decides where later mutators land.
 */
package com.velvevo.m.bdp.module.mut;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.IHModuleLoader;
import com.velvevo.m.bdp.module.identif.IHModuleIdentif;
import com.velvevo.m.bdp.module.mut.identif.IMutIdentif;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.wsp.item.IItemProblem;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.item.impl.ItemProblem;
import com.velvevo.xsldom.xalan.processor.TransformerFactoryImpl;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;

import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Le chargeur pour les fichiers charger des mutations
 */
public class ModuleMutationLoader extends HModuleLoader implements URIResolver {

  /** Le module de mutation en cours de chargement */
  protected ModuleMutation fModule;
  /** La liste des mutator en cours (par version ou item mut) */
  protected MutatorHolder fCurrentMutatorHolder;
  /** Le mutator en cours = par version */
  protected ToVMutator fCurrentToVMutator;
  /** Le mutator en cours = final */
  protected List<IMutator> fCurrentFinalUpdates;
  /** la liste des fragment xsl deja importées (eviter les cycles infini) */
  protected HashSet<String> fXslFragmentAlreadyImported;


  /**
   * Null until the root element has been parsed.
   */
  @Override
  public IHModule getLoadedObject() {
    return fModule;
  }

  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      // Réutilise le module déjà présent dans le type s'il existe
      String vCodeModule = pAttributes.getValue("code");
      IHModule vModule = fType.getModule(vCodeModule);
      // A module stored under this code but of another class is not reused; a new ModuleMutation
      // is created instead.
      if (vModule instanceof ModuleMutation) {
        fModule = (ModuleMutation)vModule;
      } else {
        fModule = new ModuleMutation(fType, vCodeModule);
      }
    } else if (pLocalName == "versionUpdates") {
      String uriRes = pAttributes.getValue("uriResPattern");
      // With uriResPattern the holder targets resources matching that pattern; without it the
      // item-level holder is fetched or created.
      if (uriRes != null) {
        fCurrentMutatorHolder = fModule.addResUpdates(uriRes);
      } else {
        fCurrentMutatorHolder = fModule.getOrAddItemUpdates();
      }
    } else if (pLocalName == "versionUpdate") {
      // With these defaults, fromV="3" and no toV gives a step from 3 to 4; no attributes at all
      // gives 0 to 1.
      int vFrom = ObjectConverter.getInt(pAttributes.getValue("fromV"), 0);
      int vTo = ObjectConverter.getInt(pAttributes.getValue("toV"), vFrom + 1);
      // Needs an enclosing versionUpdates or foreignMut to have set fCurrentMutatorHolder.
      fCurrentToVMutator = fCurrentMutatorHolder.addVersion(vFrom, vTo);
    } else if (pLocalName == "finalUpdate") {
      String uriRes = pAttributes.getValue("uriResPattern");
      if (uriRes != null) {
        fCurrentFinalUpdates = fModule.addResFinalUpdates(uriRes);
      } else {
        fCurrentFinalUpdates = fModule.getOrAddFinalItemUpdates();
      }
    } else if (pLocalName == "foreignMut") {
      String uriRes = pAttributes.getValue("uriResPattern");
      int vVersion = ObjectConverter.getInt(pAttributes.getValue("toV"), 0);
      if (uriRes != null) {
        // The pattern is compiled here, so an invalid regex fails the load; the foreign holder
        // becomes current and receives the following mutators.
        fCurrentMutatorHolder = fModule.addResMutation(new ForeignResMutatorHolder(Pattern.compile(uriRes), vVersion));
      } else {
        fCurrentMutatorHolder = fModule.addItemMutation(new ForeignItemMutatorHolder(vVersion));
      }
    } else if (pLocalName == "xslMutation") {
      XslMutator vMutator = new XslMutator();
      String vRefUri = pAttributes.getValue("http://www.utc.fr/ics/scenari/v3/core", "refUri");
      // A missing or empty refUri adds no mutator for this element.
      if (vRefUri != null && !vRefUri.isEmpty()) {
        TransformerFactory vTemplatesFact = new TransformerFactoryImpl();
        vTemplatesFact.setURIResolver(this);
        // A fresh set for each stylesheet, seeded with the root's own intern URI, so an import
        // that leads back to the root resolves to an empty stylesheet.
        fXslFragmentAlreadyImported = new HashSet<>();
        fXslFragmentAlreadyImported.add("intern:/" + vRefUri);
        IWspSrc vNode = fModule.getType().getWorkspace().findNodeByUri(vRefUri);
        // Only a positive content status compiles the XSL; otherwise an error problem is recorded
        // on the type and nothing is added.
        if (vNode.getContentStatus() > 0) {
          Source vSource = new StreamSource(vNode.newInputStream(true));
          vMutator.fXsl = vTemplatesFact.newTemplates(vSource);
          vMutator.fRefUri = vRefUri;
          addMutator(vMutator);
        } else {
          fType.addCompilProblem(new ItemProblem(IItemProblem.EItemProblemType.ERROR, "system.module.mutation.xslnotfound", "'" + vRefUri + "' not found.", null));
        }
      }
    } else if (pLocalName == "ktMutation") {
      String vClass = pAttributes.getValue("class");
      // The class is loaded and initialized through the type's class loader and built with its
      // no-arg constructor; config runs after the wrapper is already added.
      IMutatorKt vMut = (IMutatorKt)Class.forName(vClass, true, fType.getClassLoader()).getDeclaredConstructor().newInstance();
      addMutator(new KtMutator(vMut, fModule));
      vMut.config(pAttributes);
    } else if (pLocalName == "scXmlCanonize") {
      addMutator(new ScXmlCanonizeMutator());
    } else if (pLocalName == "itemIdentif") {
      String vType = pAttributes.getValue("type");
      Class<IHModuleLoader> vClass = ClassLoading.forName(vType);
      // The sub-loader gets the same type and data resolver and is handed the reader positioned on
      // this element.
      IHModuleLoader vLoader = vClass.getDeclaredConstructor().newInstance();
      vLoader.setItemType(fType);
      vLoader.setDataResolver(fDataResolver);
      vLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
      // Only foreign holders take an item identifier; the item holder casts it to IMutIdentif, the
      // resource holder to IHModuleIdentif, and any other holder ignores it.
      if (fCurrentMutatorHolder instanceof ForeignItemMutatorHolder) {
        ((ForeignItemMutatorHolder)fCurrentMutatorHolder).itemIdentif = (IMutIdentif)vLoader.getLoadedObject();
      } else if (fCurrentMutatorHolder instanceof ForeignResMutatorHolder) {
        ((ForeignResMutatorHolder)fCurrentMutatorHolder).itemIdentif = (IHModuleIdentif)vLoader.getLoadedObject();
      }
    } else if (pLocalName == "resIdentif") {
      String vType = pAttributes.getValue("type");
      Class<IHModuleLoader> vClass = ClassLoading.forName(vType);
      IHModuleLoader vLoader = vClass.getDeclaredConstructor().newInstance();
      vLoader.setItemType(fType);
      vLoader.setDataResolver(fDataResolver);
      vLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
      // An open final update list takes precedence over the current holder.
      if (fCurrentFinalUpdates instanceof IResIdentif) {
        ((IResIdentif)fCurrentFinalUpdates).setResIdentif((IHModuleIdentif)vLoader.getLoadedObject());
      } else if (fCurrentMutatorHolder instanceof IResIdentif) {
        ((IResIdentif)fCurrentMutatorHolder).setResIdentif((IHModuleIdentif)vLoader.getLoadedObject());
      } else if (fCurrentMutatorHolder instanceof IResIdentif) {
        ((IResIdentif)fCurrentMutatorHolder).setResIdentif((IHModuleIdentif)vLoader.getLoadedObject());
      }
    }
    // Always true, so child elements are always parsed.
    return true;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    // fCurrentMutatorHolder is not cleared; it stays until the next versionUpdates or foreignMut
    // replaces it.
    if (pLocalName == "versionUpdate") {
      fCurrentToVMutator = null;
    } else if (pLocalName == "finalUpdate") {
      fCurrentFinalUpdates = null;
    }
  }

  /**
   * Résout les imports "intern://" ; un fragment déjà importé est remplacé par une xsl vide.
   */
  @Override
  public Source resolve(String pUri, String pBase) throws TransformerException {
    // Other URIs get null, which lets the XSLT processor use its default resolution.
    if (pUri != null && pUri.startsWith("intern://")) {
      try {
        // The set is created here when no xslMutation has created it yet.
        if (fXslFragmentAlreadyImported == null) {
          fXslFragmentAlreadyImported = new HashSet<>();
        } else if (fXslFragmentAlreadyImported.contains(pUri)) {
          // An empty XSLT 1.0 stylesheet makes a repeated import contribute nothing, which ends
          // cycles.
          Document vDom = new DocumentImpl();
          Element vRoot = vDom.createElementNS("http://www.w3.org/1999/XSL/Transform", "stylesheet");
          vRoot.setAttribute("version", "1.0");
          vDom.appendChild(vRoot);
          return new DOMSource(vDom);
        }
        fXslFragmentAlreadyImported.add(pUri);
        pUri = pUri.substring("intern:/".length());
        IWspSrc vNode = fModule.getType().getWorkspace().findNodeByUri(pUri);
        // A non-positive status, or any exception (logged), ends with null.
        if (vNode.getContentStatus() > 0) {
          return new StreamSource(vNode.newInputStream(true));
        }
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
    return null;
  }

  /**
   * Ajoute le mutator à la liste finale, à la version ou au holder en cours.
   */
  protected void addMutator(MutatorBase pMut) {
    // Order: open final list, then open version, then the current holder, which is cast to
    // ForeignMutatorHolder.
    if (fCurrentFinalUpdates != null) {
      fCurrentFinalUpdates.add(pMut);
    } else if (fCurrentToVMutator != null) {
      fCurrentToVMutator.add(pMut);
    } else {
      ((ForeignMutatorHolder)fCurrentMutatorHolder).getMutators().add(pMut);
    }
  }

}
