package eu.velvevo.wsp.module.gen;

import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.src.ISrcNode;

import eu.velvevo.fw.stream.bytes.IBlob;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.util.lang.TunneledException;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.gen.GenBase;
import eu.velvevo.gen.IGenStatic;

import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * Une génération statique d'un module de génération : le générateur, dont la destination est déjà
 * prise (IGenStatic.initDestination), génère dans le contexte donné puis rend sa destination. Le
 * callback est prévenu avant et après la fermeture de la destination. Elle s'exécute dans le thread
 * appelant (run, call) ou dans le pool général des générations (getExecutorService).
 */
public class ThreadGen extends com.velvevo.m.bdp.module.genpresc.ThreadGen implements Runnable, Callable<Integer> {

  /** Suivi d'une génération. */
  public interface ICallback {

    /** Etapes de la génération signalées au callback. */
    public enum StepGen {
      /** La génération est faite, la destination pas encore rendue (les propriétés de la génération sont lisibles). */
      beforeCloseDest,
      /** La destination est rendue : statut et traces de la génération sont écrits. */
      afterCloseDest
    }

    public void onProgressGen(ThreadGen pThreadGen, StepGen pStep);
  }

  /** Skin hors du module : la racine source pSkinSrc, sous le code pCode. */
  public static class CustomSkin implements ISkin {
    protected String fCode;
    protected ISrcNode fSkinSrc;

    public CustomSkin(String pCode, ISrcNode pSkinSrc) {
      fCode = pCode;
      fSkinSrc = pSkinSrc;
    }

    public String getCode() {
      return fCode;
    }

    /** Un skin hors du module n'a pas de titre propre : son code en tient lieu. */
    public String getTitle() {
      return fCode;
    }

    public IBlob getIcon() {
      return null;
    }

    /** Aucun pack ne le déclare. */
    public String getOwner() {
      return null;
    }

    public int getPriority() {
      return 0;
    }

    public ISrcNode getSkinSrc() {
      return fSkinSrc;
    }
  }

  protected IModuleGen fModuleGen;

  protected IGenStatic fGen;

  protected IContext fContext;

  protected ICallback fCallback;

  protected CustomSkin fCustomSkin;

  public void setProps(IModuleGen pModuleGen, IGenStatic pGen, IContext pContext) {
    fModuleGen = pModuleGen;
    fGen = pGen;
    fContext = pContext;
  }

  /** Ajoute un callback : ceux déjà posés sont prévenus avant lui. */
  public void setCallback(ICallback pCallback) {
    ICallback vFirst = fCallback;
    // Each new callback wraps the previous chain, so earlier callbacks run first. If one throws,
    // the later ones are skipped.
    fCallback = vFirst == null ? pCallback : (pThreadGen, pStep) -> {
      vFirst.onProgressGen(pThreadGen, pStep);
      pCallback.onProgressGen(pThreadGen, pStep);
    };
  }

  /** Génère avec le skin de racine pSkinSrc, hors des skins du module. */
  public void setCustomSkin(String pCode, ISrcNode pSkinSrc) {
    fCustomSkin = new CustomSkin(pCode, pSkinSrc);
  }

  public IGenStatic getGen() {
    return fGen;
  }

  public IModuleGen getModuleGen() {
    return fModuleGen;
  }

  /**
   * Génère puis rend la destination. Une erreur de la génération est dans ses traces (statut
   * failed) : elle n'est pas remontée.
   * @return le statut de la destination.
   */
  public Integer call() throws Exception {
    boolean vInError = false;
    try {
      // A custom skin replaces the generator's skin map with this single skin and selects it
      // through the "skin" property. Only GenBase generators can take one.
      if (fCustomSkin != null) {
        // This exception is caught below like a generation failure, so the destination is still
        // closed, with the error flag set.
        if (!(fGen instanceof GenBase)) throw LogMgr.newException("Generator '%s' does not accept a custom skin.", fGen.getGeneratorCode());
        ((GenBase) fGen).setMapSkins(Collections.singletonMap(fCustomSkin.getCode(), fCustomSkin));
        fGen.setProperty("skin", fCustomSkin.getCode());
      }
      fGen.generate(fContext);
    } catch (Exception e) {
      // generate a déjà tracé l'erreur dans la destination.
      vInError = true;
    }
    // beforeCloseDest fires while the generation's properties are still readable. An exception
    // from a callback leaves call() before the destination is closed.
    xOnProgress(ICallback.StepGen.beforeCloseDest);
    fGen.closeDestination(vInError);
    xOnProgress(ICallback.StepGen.afterCloseDest);
    // The same status is returned whether generate failed or not; the failure only shows through
    // the error flag given to closeDestination.
    return fGen.getDestStatus();
  }

  /** Comme {@link #call()}, puis rend le générateur à son module. */
  public void run() {
    try {
      call();
    } catch (Exception e) {
      // run cannot throw checked exceptions, so they are wrapped.
      throw TunneledException.wrap(e);
    } finally {
      // The generator goes back to its module in every case. call() on its own never frees it.
      fModuleGen.freeGenerator(fGen);
    }
  }

  protected void xOnProgress(ICallback.StepGen pStep) {
    // With no callback set, the steps are skipped.
    if (fCallback != null) fCallback.onProgressGen(this, pStep);
  }
}
