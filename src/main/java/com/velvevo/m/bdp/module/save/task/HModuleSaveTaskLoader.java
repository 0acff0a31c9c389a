package com.velvevo.m.bdp.module.save.task;

import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.save.HModuleSaveLoader;

import eu.velvevo.wsp.lifecycle.LcTransition;

import org.xml.sax.Attributes;

/**
 * Loader de <code>{@link HModuleSaveTask}</code> : le module de sauvegarde des tâches et leur cycle
 * de vie, déclaré comme celui du service "lifeCycle" des wsp :
 * <pre>
 * &lt;module type="com.velvevo.m.bdp.module.save.task.HModuleSaveTaskLoader" code="save" defaultState="draft" dropHistory="false"&gt;
 *   &lt;transition code="validate" from="draft" to="validated" perm="..." event="triggerOnScheduler"/&gt;
 *   &lt;genItem codeModule="..."/&gt;
 * &lt;/module&gt;
 * </pre>
 * from : états de départ séparés par des espaces (tous si absent) ; to : état cible ; event :
 * l'événement qui déclenche la transition ; dropHistory="true" : les commandes sont fusionnées en
 * une seule mise à jour au lieu d'être ajoutées à la suite.
 */
public class HModuleSaveTaskLoader extends HModuleSaveLoader {

  public static final String TAG_TRANSITION = "transition";

  @Override
  protected boolean xStartElement(String pElemNsUri, String pElemLocalName, String pElemQName, Attributes pAttributes) throws Exception {
    if ("module".equals(pElemLocalName)) {
      String vCodeModule = pAttributes.getValue("code");
      // A save-task module already declared under this code is reused, so repeated declarations
      // add to its life cycle. Any other module under the code is replaced.
      IHModule vModule = fItemType.hGetModule(vCodeModule);
      if (vModule instanceof HModuleSaveTask) {
        fModule = (HModuleSaveTask) vModule;
      } else {
        fModule = new HModuleSaveTask(fItemType, vCodeModule);
        fItemType.wSetModule(vCodeModule, fModule);
      }
      HModuleSaveTask vModuleTask = (HModuleSaveTask) fModule;
      if (pAttributes.getValue("defaultState") != null) vModuleTask.getLifeCycle().setDefaultState(pAttributes.getValue("defaultState"));
      // An absent dropHistory parses as false, so every module element resets it.
      vModuleTask.setDropHistory(Boolean.parseBoolean(pAttributes.getValue("dropHistory")));
      return true;
    } else if (TAG_TRANSITION.equals(pElemLocalName)) {
      // A transition element must follow its module element, since fModule is cast to
      // HModuleSaveTask.
      LifeCycleTask vLc = ((HModuleSaveTask) fModule).getLifeCycle();
      String vFrom = pAttributes.getValue("from");
      // from="draft  review" gives {"draft", "review"}; an absent from gives null. Event triggers
      // only take effect after LifeCycleTask.initLifeCycle.
      vLc.addTransition(new LcTransition(vLc, pAttributes.getValue("code"), vFrom != null ? vFrom.trim().split("\\s+") : null, pAttributes.getValue("to"),
          pAttributes.getValue("perm")), pAttributes.getValue("event"));
      return true;
    }
    return super.xStartElement(pElemNsUri, pElemLocalName, pElemQName, pAttributes);
  }
}
