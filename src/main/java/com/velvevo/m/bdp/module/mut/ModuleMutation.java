/*
 * Applies version-driven mutations to item and resource streams of an object type. Mutations are
 * registered through the add and getOrAdd methods. wLinkModules then resolves the type's own
 * identification and collects foreign ones, and after that mutateStream and mutateRes apply them.
 * Each version chain reads the root "version" attribute, runs the mutators registered for that
 * version, stamps the target version and repeats until no entry matches. Final item mutators run
 * only when some mutator ran. Final resource mutators run whenever the resource stream was loaded.
 */
package com.velvevo.m.bdp.module.mut;

import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.m.bdp.module.HModule;
import com.velvevo.m.bdp.module.identif.IHModuleIdentif;
import com.velvevo.m.bdp.module.mut.identif.IMutIdentif;
import com.velvevo.m.bdp.module.save.StreamHandler;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.fw.util.lang.TunneledException;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.objecttype.IObjectType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ModuleMutation extends HModule implements IMutationModule {


  /**
   * Set by wLinkModules; mutateStream compares it by identity to tell this type's own items from
   * foreign ones.
   */
  protected IHModuleIdentif fMainIdentif;

  /**
   * Version chain for this type's own items; while null, own items pass through unchanged.
   */
  protected MutatorHolder fItemUpdates;
  protected List<ResMutatorHolder> fResUpdates;

  /**
   * Foreign item holders, tried in order; wLinkModules appends one extra holder for each fake
   * old-name identification.
   */
  protected List<ForeignItemMutatorHolder> fMutations = new ArrayList<>();
  protected List<ForeignResMutatorHolder> fResMutations = new ArrayList<>();

  protected List<IMutator> fFinalItemUpdates;
  protected List<ResMutatorList> fFinalResUpdates;

  protected List<IHModuleIdentif> fItemIdentifs = new ArrayList<>();

  public ModuleMutation(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule);
  }

  @Override
  public void mutateStream(IHModuleIdentif pFromIdentif, String pSrcUri, StreamHandler pStream, IHWorkspace pWsp ) {
    // The resource path gets the already opened stream through a supplier that just returns it, so
    // mutations land on pStream itself and the returned handler can be ignored.
    if(WspSrcUtil.getWspNodeType(pSrcUri) == IWspSrc.WspNodeType.resource){
      // Ressource d'item
      mutateRes(WspSrcUtil.extractItemUriRes(pSrcUri), pSrcUri, pWsp, ()->pStream);
    } else {
      boolean vWithMut = false;
      if (fMainIdentif != pFromIdentif){
        // Mutateur extérieur
        for(ForeignItemMutatorHolder vMutator : fMutations){
          // Only the first holder whose identification is this very object is applied. It runs its
          // own version chain, then its plain mutators, then an optional jump to getToV, then this
          // type's item chain starting from the version reached.
          if(vMutator.itemIdentif == pFromIdentif){
            doUpdate(pSrcUri, pStream, pWsp, vMutator.getVersionUpdate());
            for (IMutator vMut : vMutator.getMutators()) {
              // vWithMut is set only here, so for a foreign item the final mutators run only when
              // the holder has at least one plain mutator.
              vWithMut = true;
              vMut.mutate(pSrcUri, pStream, pWsp);
            }
            Integer vTov = vMutator.getToV();
            if(vTov != null){
              //Mise a jour version item
              setCurrentVersion(vTov, pSrcUri, pStream, pWsp);
            }
            if(fItemUpdates != null){
              doUpdate(pSrcUri, pStream, pWsp, fItemUpdates.getVersionUpdate());
            }
            break;
          }
        }
      } else {
        // Mutateur propre à HMutateur
        if(fItemUpdates != null){
          // For own items, the final mutators run only if the chain applied at least one mutator.
          vWithMut = doUpdate(pSrcUri, pStream, pWsp, fItemUpdates.getVersionUpdate());
        }
      }
      if(vWithMut && fFinalItemUpdates != null){
        for (IMutator vMut : fFinalItemUpdates) {
          vMut.mutate(pSrcUri, pStream, pWsp);
        }
      }
    }

  }

  /**
   * Each map key is a source version, and its ToVMutator holds the mutators and the target
   * version. Example: version 1 with entries 1→2 and 2→4 runs 1→2, then 2→4, then get(4) is null
   * and the loop ends. Returns true only if some mutator ran; an entry with no mutators moves the
   * local version on but writes nothing.
   */
  private boolean doUpdate(String pSrcUri, StreamHandler pStream, IHWorkspace pWsp, HashMap<Integer, ToVMutator> pUpdates){
    if(pUpdates == null || pUpdates.isEmpty()) return false;
    int vCurrV = getCurrentVersion(pSrcUri, pStream, pWsp);
    ToVMutator vToVMut = pUpdates.get(vCurrV);
    boolean vWithMut = false;
    while(vToVMut != null){
      vCurrV = vToVMut.getToV();
      // The target version is written after each mutator of the step, so the stream already
      // carries it before the step's remaining mutators run.
      for (IMutator vMut : vToVMut) {
        vMut.mutate(pSrcUri, pStream, pWsp);
        vWithMut = true;
        //Mise a jour version item
        setCurrentVersion(vCurrV, pSrcUri, pStream, pWsp);
      }
      vToVMut = pUpdates.get(vCurrV);
    }
    return vWithMut;
  }

  @Override
  public StreamHandler mutateRes(String pUriRes, ISrcNode pSrcFrom, IHWorkspace pWsp ) {

    // Opens the source node's stream only when some registered pattern and identification match;
    // checked exceptions are tunneled as unchecked.
    return mutateRes(pUriRes, pSrcFrom.getSrcUri(), pWsp, ()->{
      try {
        return new StreamHandler(pSrcFrom.newInputStream(true), pWsp.getWspDefinition().getXmlCanonizerMode());
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    });
  }

  /**
   * Applies at most one foreign holder, the first whose URI pattern, item name, resource name and
   * stream content all match. Then it applies at most one own holder's version chain, then every
   * matching final list. Returns null when no name matched, so the stream was never opened.
   */
  protected StreamHandler mutateRes(String pUriRes, String pSrcUri, IHWorkspace pWsp, Supplier<StreamHandler> pStreamHandler) {
    try {
      String vCodeItem = null;
      StreamHandler vResult = null;

      // Mutation d'items externes
      for (ForeignResMutatorHolder vMutator : fResMutations) {
        if(vMutator.getUriResPattern().matcher(pUriRes).matches()){
          if(vCodeItem == null){
            // The item code is derived from the source URI once and reused for later holders.
            vCodeItem = HQCode.hGetCodeFromUri(pSrcUri);
          }
          if(     vMutator.itemIdentif.hMatchName(pSrcUri, vCodeItem) > -1
              &&  vMutator.resIdentif.hMatchName(pSrcUri, pUriRes) > -1){
            // The stream is loaded at the first name match and shared by all later steps, so every
            // mutation accumulates in one handler.
            if(vResult == null) vResult = pStreamHandler.get();
            // A holder whose names match but whose content does not is skipped, and the search
            // goes on.
            if(matchResStream(vMutator.resIdentif, pSrcUri, vResult) ){
              doUpdate(pSrcUri, vResult, pWsp, vMutator.getVersionUpdate());
              for (IMutator vMut : vMutator.getMutators()) {
                vMut.mutate(pSrcUri, vResult, pWsp);
              }
              break;
            }
          }
        }
      }

      //Mutations propre à l'item mutateur
      if(fResUpdates != null){
        for(ResMutatorHolder vMutator : fResUpdates){

          if(vMutator.getUriResPattern().matcher(pUriRes).matches()){
            if(vCodeItem == null){
              vCodeItem = HQCode.hGetCodeFromUri(pSrcUri);
            }
            // Own holders test only the resource name, not the item code.
            if(vMutator.resIdentif.hMatchName(pSrcUri, pUriRes) > -1){
              if(vResult == null) vResult = pStreamHandler.get();
              if(matchResStream(vMutator.resIdentif, pSrcUri, vResult) ){
                doUpdate(pSrcUri, vResult, pWsp, vMutator.getVersionUpdate());
                break;
              }
            }
          }
        }
      }
      //Si un stream a été chargé, le module peut appliquer ses dernières modifs
      if(vResult != null && fFinalResUpdates != null){
        for (ResMutatorList vResMut : fFinalResUpdates) {
          if(vResMut.getUriResPattern().matcher(pUriRes).matches()){
            if(matchResStream(vResMut.resIdentif, pSrcUri, vResult) ){
              for (IMutator vMut : vResMut) {
                vMut.mutate(pSrcUri, vResult, pWsp);
              }
            }
          }
        }
      }
      return vResult;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  public int getCurrentVersion(String pSrcUri, StreamHandler pStream, IHWorkspace pWsp){
    // Reads the root element's "version" attribute, passing 0 to getInt as the fallback.
    return ObjectConverter.getInt(pStream.getDom(pSrcUri).getDocumentElement().getAttribute("version"), 0);
  }

  protected void setCurrentVersion(int pVersion, String pSrcUri, StreamHandler pStream, IHWorkspace pWsp){
    pStream.setItemVersion(pSrcUri, pVersion, pWsp);
  }

  @Override
  public List<IHModuleIdentif> getForeignItemIdentifications() {
    return fItemIdentifs;
  }

  public MutatorHolder getOrAddItemUpdates(){
    if(fItemUpdates == null){
      fItemUpdates = new MutatorHolder();
    }
    return fItemUpdates;
  }

  /**
   * The pattern is compiled at registration, so an invalid pattern throws here; matches() later
   * requires the whole resource URI to match.
   */
  public ResMutatorHolder addResUpdates(String pUriResPattern){
    ResMutatorHolder vHolder = new ResMutatorHolder(Pattern.compile(pUriResPattern));
    if(fResUpdates == null){
      fResUpdates = new ArrayList<>();
    }
    fResUpdates.add(vHolder);
    return vHolder;
  }

  public List<IMutator> getOrAddFinalItemUpdates(){
    if(fFinalItemUpdates == null){
      fFinalItemUpdates = new ArrayList<>();
    }
    return fFinalItemUpdates;
  }

  /**
   * Returns the new list itself, so callers add final mutators directly to it.
   */
  public List<IMutator> addResFinalUpdates(String pUriResPattern){
    if(fFinalResUpdates == null){
      fFinalResUpdates = new ArrayList<>();

    }
    ResMutatorList vHolder = new ResMutatorList(Pattern.compile(pUriResPattern));
    fFinalResUpdates.add(vHolder);
    return vHolder;
  }

  public ForeignItemMutatorHolder addItemMutation(ForeignItemMutatorHolder pItemMutator){
    if(fMutations == null){
      fMutations = new ArrayList<>();
    }
    fMutations.add(pItemMutator);
    return pItemMutator;

  }

  public ForeignResMutatorHolder addResMutation(ForeignResMutatorHolder pResMutator){
    if(fResMutations == null){
      fResMutations = new ArrayList<>();
    }
    fResMutations.add(pResMutator);
    return pResMutator;
  }

  /**
   * XML identifications must match the root tag (score at least 1) and then the XPath test, and a
   * null DOM never matches. Non-XML identifications test the cached input stream.
   */
  protected boolean matchResStream(IHModuleIdentif pResIdentif, String pSrcUri, StreamHandler pResult) {
    try {
      if(pResIdentif.hIsXmlType()){
        Document vDom = pResult.getDom(pSrcUri);
        if(vDom != null){
          Element vElemRoot = vDom.getDocumentElement();
          boolean vTagRootOk = pResIdentif.hMatchXmlTagRoot(vElemRoot.getNodeName(), vElemRoot.getNamespaceURI(), vElemRoot.getLocalName()) >= 1;
          return vTagRootOk && pResIdentif.hMatchXpath(pResult.getXPathContext(), vDom) >= 1;
        }
        return false;
      } else {
        return (pResIdentif.hMatchStream(pResult.getCachedInputStream()) >= 1);
      }
    }catch(Exception e){
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Must run before any mutation call. The loop runs by index up to the original size, so fake
   * holders appended during the loop are not visited again. Each fake holder is built with a null
   * argument and carries only the fake identification.
   */
  @Override
  public void wLinkModules() {

    //Identif du module lui-même
    fMainIdentif = fType.getModuleIdentif();

    //Toutes les identifs des modules mutateurs externes
    int vLen = fMutations.size();
    for(int i=0;i<vLen;i++){
      ForeignItemMutatorHolder vMutator = fMutations.get(i);
      fItemIdentifs.add(vMutator.itemIdentif);
      // Identif faux : permet de controler les anciennes versions du module externe
      IMutIdentif vFakeIdentif = vMutator.itemIdentif.getFakeMutOldName(fMainIdentif);
      if(vFakeIdentif != null){
        fItemIdentifs.add(vFakeIdentif);
        ForeignItemMutatorHolder vFakeMut = new ForeignItemMutatorHolder(null);
        vFakeMut.itemIdentif = vFakeIdentif;
        fMutations.add(vFakeMut);
      }
    }
  }

}
