package com.velvevo.src.search;

import java.util.Iterator;
import java.util.List;

/**
 * Exécuteur de recherche : il compile en expressions exécutables les expressions qu'il sait traiter.
 * Une source en propose par son aspect {@link com.velvevo.src.feature.search.ISearchAspect} ;
 * l'exécuteur par défaut traite les expressions génériques.
 */
public interface ISearchExecutor {

  /**
   * @return l'expression exécutable, ou null si cet exécuteur ne traite pas pExp.
   */
  public ISearchExecutableExp makeExecutableExp(ISearchExp pExp, IMakeExecutableExpContext pMakeContext) throws Exception;

  /**
   * @return true si les expressions de pOtherExecutor pour pExp peuvent être réunies (en OU) avec
   * celles de cet exécuteur.
   */
  public boolean isCoalescable(ISearchExecutor pOtherExecutor, ISearchExp pExp, IMakeExecutableExpContext pMakeContext) throws Exception;

  /**
   * @return true si cet exécuteur compile lui-même un arbre booléen dont il traite toutes les
   * feuilles.
   */
  public boolean isOptimizedForBooleanExp();

  /**
   * Contexte de compilation d'une requête.
   */
  public interface IMakeExecutableExpContext {

    /**
     * This is the request under compilation, whose expressions are being made executable.
     */
    public ISearchRequestCompiled getCompiledRequest();

    /**
     * Empile une expression englobante le temps de compiler ses sous-expressions.
     */
    public void pushExp(ISearchExp pExp);

    /**
     * This must close every pushExp once the enclosing expression's sub-expressions have been
     * compiled.
     */
    public void popExp();

    public Iterator<ISearchExp> iterateReducingScope();

    /**
     * @return les exécuteurs de la requête compilée, dans leur ordre d'essai (l'exécuteur par
     * défaut en dernier) : de quoi compiler une sous-expression (un filtre) à part.
     */
    public List<ISearchExecutor> getExecutors();
  }
}
