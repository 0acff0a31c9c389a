package eu.velvevo.universe.execframe;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.univers.IWUnivers;

import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

/**
 * Interface servant d'ancre pour définir des <b>environnements de tourrage</b> pour des agents.
 * <p>Sur les {@link IWUnivers} il y a
 *    <ul>
 *    <li>des méthodes getExecFrame(code)
 *    <li>des méthodes wAddContextExec(execFrame)
 *    </ul>
 *  Permettant d'accéder aux environnements du même univers avec un code symbolique d'identification.
 * </p>
 *
 */
public interface IExecFrame {
  /**
   * Le  code de l'environnement d'execution.
   * @return le code.
   */
  public String getCode();

  /**
   * Retoune l'univers qui porte cet environnement de tourrage.
   * @return l'univers qui le porte.
   */
  public IWUnivers getUniverse() ;
  /**
   * Construit l'url d'accès à un agent.
   * @param pAgent l'agent.
   * @param pDialog le dialogue.
   * @return l'url d'accès à l'agent.
   */
  public String buildUrlAgent(IWAgent pAgent, IWADialog pDialog) throws Exception ;

  /**
   * Construit l'url d'accès à un service
   * @param pService le service auquel on veut accéder.
   * @return l'url d'accès au service dans ce contexte de tourrage.
   */
  public String buildUrlService(IWService pService) throws Exception ;

  /**
   * Injecte des paramètres propre à l'environnement d'execution dans le buffer de parcours xml.
   */
  public FragmentSaxHandlerBase injectParams();
}
