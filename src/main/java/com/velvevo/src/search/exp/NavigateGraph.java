package com.velvevo.src.search.exp;

import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ImmutableFunc;
import com.velvevo.src.search.func.VarFunc;
import com.velvevo.src.search.helpers.base.ExpStartPathBase;
import com.velvevo.src.search.helpers.base.SaxHandlerExpBase;

import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.fw.util.xml.IFragmentSaxHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Sélectionne les sources atteintes en parcourant le graphe des liens depuis la source de chemin
 * startPath. Les éléments fils de l'expression sont les étapes de la branche principale, enchaînées :
 * chaque source produite par une étape est le point de départ de la suivante.
 * <ul>
 * <li>&lt;self/> : la source elle-même ;</li>
 * <li>&lt;parents/>, &lt;children/> : les sources qui la référencent, celles qu'elle référence
 * (attributs orSelf, linkName ou linkNameVar, linkTrait) ;</li>
 * <li>&lt;branch> : des étapes enchaînées ; &lt;fork> : des alternatives depuis la même source ;
 * &lt;repeat output="last|each"> : des étapes répétées tant qu'elles produisent des sources.</li>
 * </ul>
 * Self, parents et children acceptent en fils une expression de recherche, filtre des sources
 * retenues.
 */
public class NavigateGraph extends ExpStartPathBase {

  public static String ID = NavigateGraph.class.getName();

  /**
   * Noms des éléments d'étape et classes des étapes.
   */
  protected static Map<String, Class<? extends INavStep>> sStepMap = new HashMap<>();

  static {
    // Keys are matched against the SAX local name, so a namespace prefix is ignored. Any name not
    // listed here is a syntax error.
    sStepMap.put("self", Self.class);
    sStepMap.put("parents", Parents.class);
    sStepMap.put("children", Children.class);
    sStepMap.put("branch", Branch.class);
    sStepMap.put("fork", Fork.class);
    sStepMap.put("repeat", Repeat.class);
  }

  /**
   * This is filled from the expression's child elements, in document order, by StepsSaxHandler.
   */
  protected Branch fMainBranch = new Branch();

  @Override
  public String getIdExp() {
    return ID;
  }

  public ISearchFunction getPath() {
    return fStartPath;
  }

  public INavStep getMainBranch() {
    return fMainBranch;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    // The start path attributes are read first. The child elements then become the main branch's
    // steps.
    super.initFromXml(pAtts);
    return new StepsSaxHandler(fMainBranch);
  }

  /**
   * Etape du parcours.
   */
  public interface INavStep {

    /**
     * Initialise l'étape depuis les attributs de son élément.
     * @return le handler qui lit ses éléments fils, ou null.
     */
    public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception;
  }

  /**
   * La source elle-même, si elle passe le filtre.
   */
  public static class Self implements INavStep {

    /**
     * Filtre des sources produites par l'étape ; null si toutes sont retenues.
     */
    protected ISearchExp fNodeFilter = null;

    public ISearchExp getNodeFilter() {
      return fNodeFilter;
    }

    @Override
    public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
      // Self reads no attribute. Its child expression, if any, becomes the node filter.
      return new NodeFilterSaxHandler(this);
    }
  }

  /**
   * Etape qui suit des liens. Le nom du lien est contraint par l'expression régulière linkName (ou
   * la variable linkNameVar) et par le filtre linkTrait ; ImmutableFunc.NULL : pas de contrainte.
   */
  public static abstract class StepLinkBase extends Self {

    /**
     * La source de départ est aussi produite (si elle passe le filtre).
     */
    protected boolean fOrSelf = false;

    protected ISearchFunction fLinkNamePattern = ImmutableFunc.NULL;

    protected ISearchFunction fLinkTraitFilter = ImmutableFunc.NULL;

    public boolean isOrSelf() {
      return fOrSelf;
    }

    public ISearchFunction getLinkNamePattern() {
      return fLinkNamePattern;
    }

    public ISearchFunction getLinkTraitFilter() {
      return fLinkTraitFilter;
    }

    @Override
    public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
      // Only the exact string "true" enables orSelf. An absent attribute or any other value leaves
      // it false.
      fOrSelf = "true".equals(pAtts.getValue("orSelf"));
      String vValue = pAtts.getValue("linkName");
      // linkName wins over linkNameVar. With neither attribute, the pattern stays
      // ImmutableFunc.NULL, which means no constraint.
      if (vValue != null) {
        fLinkNamePattern = new ImmutableFunc(vValue);
      } else {
        vValue = pAtts.getValue("linkNameVar");
        if (vValue != null) fLinkNamePattern = new VarFunc(vValue);
      }
      vValue = pAtts.getValue("linkTrait");
      // linkTrait is only read as a literal; it has no variable form.
      if (vValue != null) fLinkTraitFilter = new ImmutableFunc(vValue);
      // Self supplies the handler that reads the child filter expression. Without this call,
      // filter children of parents and children would not be parsed.
      return super.initFromXml(pAtts);
    }
  }

  /**
   * Les sources qui référencent la source.
   */
  public static class Parents extends StepLinkBase {
  }

  /**
   * Les sources que la source référence.
   */
  public static class Children extends StepLinkBase {
  }

  /**
   * Etapes enchaînées.
   */
  public static class Branch extends ArrayList<INavStep> implements INavStep {

    @Override
    public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
      // Children use the same step handler, so branch, fork and repeat can nest to any depth.
      return new StepsSaxHandler(this);
    }
  }

  /**
   * Alternatives, chacune parcourue depuis la même source.
   */
  public static class Fork extends ArrayList<INavStep> implements INavStep {

    @Override
    public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
      // Each child element is one alternative. A multi-step alternative must be wrapped in a
      // branch.
      return new StepsSaxHandler(this);
    }
  }

  /**
   * Sources produites par une répétition : les dernières atteintes (last) ou toutes (each).
   */
  public enum ERepeatOutput {
    last, each
  }

  /**
   * Etapes enchaînées, répétées depuis chaque source produite jusqu'à ce qu'elles n'en produisent
   * plus.
   */
  public static class Repeat extends ArrayList<INavStep> implements INavStep {

    /**
     * The default applies when the output attribute is absent.
     */
    protected ERepeatOutput fOutput = ERepeatOutput.last;

    public ERepeatOutput getOutput() {
      return fOutput;
    }

    @Override
    public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
      String vOutput = pAtts.getValue("output");
      // valueOf is case-sensitive: only "last" or "each" are accepted, and anything else throws
      // IllegalArgumentException.
      if (vOutput != null) fOutput = ERepeatOutput.valueOf(vOutput);
      return new StepsSaxHandler(this);
    }
  }

  /**
   * Lit les éléments d'étape, ajoutés dans l'ordre du document.
   */
  public static class StepsSaxHandler extends FragmentSaxHandlerBase {

    protected ArrayList<INavStep> fSteps;

    public StepsSaxHandler(ArrayList<INavStep> pSteps) {
      fSteps = pSteps;
    }

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
      Class<? extends INavStep> vClass = sStepMap.get(pLocalName);
      if (vClass == null) throw new Exception("Syntax error in " + ID + " : step unknown '" + pLocalName + "'.");
      // Every class in sStepMap needs an accessible no-argument constructor.
      INavStep vStep = vClass.getDeclaredConstructor().newInstance();
      // The step is initialised and its child handler registered before the step is added. A
      // failing initFromXml therefore adds nothing to the list.
      IFragmentSaxHandler vHandler = vStep.initFromXml(pAtts);
      if (vHandler != null) vHandler.initSaxHandlerForChildren(getXMLReader());
      fSteps.add(vStep);
      return true;
    }
  }

  /**
   * Lit l'expression fille d'une étape, filtre de ses sources.
   */
  public static class NodeFilterSaxHandler extends SaxHandlerExpBase {

    protected Self fStep;

    public NodeFilterSaxHandler(Self pStep) {
      fStep = pStep;
    }

    @Override
    protected boolean xStartElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAtts) throws Exception {
      // With several child expressions, each replaces the previous one, so only the last one
      // filters.
      fStep.fNodeFilter = newExp(pNamespaceURI, pLocalName, pQName, pAtts);
      return true;
    }
  }
}
