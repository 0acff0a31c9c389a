/*
 * Compiles a search request into a tree of executable expressions and then runs it. The
 * constructor copies the request's result type, limit, columns and variables. compile() asks the
 * request's executors to turn each leaf expression into an executable one, rebuilds the And/Or/Not
 * nodes over those leaves, hands the column data keys to the tree and switches it to search mode.
 * execute() must come after compile(), since the main executable expression is only assigned
 * there; it either streams the matching rows, cut at the maximum when one is set, or counts them
 * into a single row. MakeExecutableExpContext carries the executor list, the leaf map and a stack
 * of parent expressions through the recursive build.
 */
package com.velvevo.src.search.impl;

import com.velvevo.src.ISrcServer;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchRequest;
import com.velvevo.src.search.ISearchRequestCompiled;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.And;
import com.velvevo.src.search.exp.Not;
import com.velvevo.src.search.exp.Or;
import com.velvevo.src.search.helpers.util.ResultRowCount;
import com.velvevo.src.search.impl.execexp.AndExecExp;
import com.velvevo.src.search.impl.execexp.NotExecExp;
import com.velvevo.src.search.impl.execexp.OrExecExp;
import com.velvevo.src.search.impl.execexp.RootFolderExecExp;

import eu.velvevo.fw.util.collections.CollectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public class RequestCompiled implements ISearchRequestCompiled.ISearchRequestCompiledInternal {

  protected static final String[] EMPTY_STR_ARRAY = new String[0];
  
  // Infos facultatives ajoutées à la requete
  protected ISrcServer fSrcFrom = null;
	// Information sur la requete
	protected ISearchRequest.ResultType fResultType;
	/**
	 * Stays the shared empty list when the request has no columns; otherwise it is a private copy
	 * made in the constructor.
	 */
	protected List<String> fColumnNames = Collections.emptyList();
	/**
	 * Non-null only when the request has at least one column, with one function per column name at
	 * the same index, so getColumnFunction and compile() rely on columns existing.
	 */
	protected ISearchFunction[] fColumnFunctions = null;
	/**
	 * Only a positive value limits results: execute() wraps the row iterator just when it is above
	 * zero, so the -1 default of RequestEditable means no limit.
	 */
	protected int fMaxResults;
	// L'executableExp principal après compilation
	protected ISearchExecutableExp fMainExecExp = null;
	// La liste des keys de data à fournir en colonnes
	protected String[] fDataKeys = EMPTY_STR_ARRAY;
	
	/**
	 * Copies the column names into a new list, so columns added to the request afterwards are not
	 * seen here; the executable tree itself is built only by compile().
	 */
	public RequestCompiled (ISearchRequest pREquest, ISrcServer pSrcFrom) {
		fResultType = pREquest.getResultType();
		fMaxResults = pREquest.getMaxResults();
		List<String> colName = pREquest.getColumnNames();
		if (colName.size() > 0) {
			fColumnNames = new ArrayList<String>(colName);
			fColumnFunctions = new ISearchFunction[fColumnNames.size()];
			for (int i = 0; i < fColumnFunctions.length; i++)
				fColumnFunctions[i] = pREquest.getColumnFunction(i);
		}
		fSrcFrom = pSrcFrom;
		// Only a RequestEditable carries variables; its map is copied, so variables set on it
		// after this point don't reach the contexts made here.
		if (pREquest instanceof RequestEditable && ((RequestEditable) pREquest).getVariables() != null)
			fVariables = new java.util.HashMap<String, Object>(((RequestEditable) pREquest).getVariables());
	}

	// Variables de la requête, données à chaque nouveau contexte.
	protected java.util.Map<String, Object> fVariables = null;

	/**
	 * Each new context starts from the variable values copied in the constructor, set again one by
	 * one on every call.
	 */
	protected Context xNewContext() {
		Context vContext = new Context(this);
		if (fVariables != null)
			for (java.util.Map.Entry<String, Object> vVar : fVariables.entrySet()) vContext.setVariableValue(vVar.getKey(), vVar.getValue());
		return vContext;
	}

	@Override
  public ISearchExp getMainExpression () {
		return null;
	}

	@Override
  public ISearchRequest.ResultType getResultType() {
		return fResultType;
	}

	@Override
  public List<String> getColumnNames() {
		return fColumnNames;
	}

	@Override
  public ISearchFunction getColumnFunction(int pIdx) {
		return fColumnFunctions[pIdx];
	}

	@Override
  public int getMaxResults() {
		return fMaxResults;
	}

	@Override
  public ISearchContext newContext() throws Exception {
		return xNewContext();
	}

	/**
	 * A null context is replaced by a fresh one holding the request variables; a given context is
	 * cast to ISearchContextInternal, so it must implement that interface.
	 */
	@Override
  public Iterator<ISearchResultRow> execute(ISearchContext pContext) throws Exception {
		if (pContext == null)
			pContext = xNewContext();
		Iterator it;
		switch(fResultType) {
		case entries :
			it = fMainExecExp.search((ISearchContext.ISearchContextInternal)pContext);
			// Example: with fMaxResults 10 and 25 matches, the caller sees the first 10 rows; with
			// 0 or -1, the raw iterator is returned unbounded.
			if (fMaxResults > 0)
				return new MaxResultsIterator<ISearchResultRow.ISearchResultRowInternal>(it);
			return it;

		// Count mode walks the whole result just to count it, so its cost equals fetching every
		// row; the limit is not applied here, and the total comes back as one ResultRowCount row.
		case count :
			it = fMainExecExp.search((ISearchContext.ISearchContextInternal)pContext);
			int v = 0;
			while(it.hasNext()) {
				v++;
				it.next();
			}
			return CollectionUtil.newSingletonIterator(new ResultRowCount(pContext, v));
			
		default: throw new AssertionError("ResultType uknown");
		}
	}

	/**
	 * The source given here is set on the new context only; it does not replace the fSrcFrom
	 * passed to the constructor, which getSrcFrom still returns.
	 */
	@Override
  public Iterator<ISearchResultRow> executeSearch(ISrcServer pSrcFrom) throws Exception {
		Context vContext = xNewContext();
		vContext.setSrcFrom(pSrcFrom);
		return execute(vContext);
	}

	@Override
  public ISrcServer getSrcFrom() {
	  return fSrcFrom;
  }

	@Override
  public String[] getDataKeys() {
	  return fDataKeys;
  }

	protected ISearchExecutor getDefaultExecutor () {
		return DefaultExecutor.DEFAULT_IMPL;
	}
	
	/**
	 * Builds fMainExecExp from the request's main expression. A non-empty pExecutors is changed in
	 * place: the default executor is appended to it, so a caller reusing the list sees it grow on
	 * each call. With an empty list, only the default executor is tried, and a null result ends in
	 * an exception.
	 */
	public void compile(ISearchRequest pREquest, List<ISearchExecutor> pExecutors) throws Exception {
		
		// Context pour l'appel à makeExecutableExp
		MakeExecutableExpContext makeContext = new MakeExecutableExpContext();
		makeContext.fExecutors = pExecutors;
		
		ISearchExp exp = pREquest.getMainExpression();
		// S'il y a des executors, on compile l'Arbre
		if (pExecutors.size() > 0) {
      // Rajoute le defaultexecutor sur le chemin
      pExecutors.add(getDefaultExecutor());
      
      // For a boolean root, each non-boolean expression the visitor reaches is compiled first into
      // mapExpLeaf. The map is keyed by identity, so two equal but distinct leaves keep separate
      // entries, and makeExecBooleanExp then only looks leaves up.
      if (isBooleanExp(exp)) {
        // Map des expressions feuilles vers leur expression exécutable
        IdentityHashMap<ISearchExp, ISearchExecutableExp> mapExpLeaf = new IdentityHashMap<ISearchExp, ISearchExecutableExp>();
        exp.acceptExpVisitor(new MakeExecExpLeaf(mapExpLeaf, pExecutors, makeContext));
        // Must be set before makeExecBooleanExp runs, since both the leaf lookup in makeExecExp
        // and getSoleExceutor read this map.
        makeContext.fMapExpLeaf = mapExpLeaf;
        // Construit l'arbre
        fMainExecExp = makeExecBooleanExp(exp, pExecutors, makeContext);
      } else {
        // A lone leaf needs no map: it is compiled directly, with the executors merged as in
        // makeExecLeafExp.
        fMainExecExp = makeExecLeafExp(exp, pExecutors, makeContext);
      }
		} else {
			// Sinon on cherche un déclencheur par défaut
			fMainExecExp = getDefaultExecutor().makeExecutableExp(exp, makeContext);
      if (fMainExecExp == null)
        throw new Exception ("No executor found for : "+ exp);
		}
		
		// Cas où le déclencheur n'est pas opérationel pour la recherche
		// Typiquement, pas le subtree.
		if (!fMainExecExp.isSearchable()) {
			// The And puts a RootFolderExecExp first and the unsearchable tree second, so the root
			// of the result is searchable.
			AndExecExp andExp = new AndExecExp(getDefaultExecutor());
			andExp.init(new ISearchExecutableExp[]{new RootFolderExecExp(getDefaultExecutor()), fMainExecExp});
			fMainExecExp = andExp;
		}
		
		if (pREquest.getColumnNames().size() > 0) {
			// Si la requete nécessite des columnes, on cherche la liste des data à
			// fournir pour les columnes
			final Set<String> listKeys = new HashSet<String>();
			// A Set collects the keys, so a key needed by several columns is provided only once;
			// the order in fDataKeys follows the HashSet, not the column order.
			for (int i=0; i<fColumnFunctions.length; i++)
				fColumnFunctions[i].listDataToProvide(listKeys);
			// S'il y a des dataKeys à récupérer, on les mémorise dans l'expression
			// principale
			if (listKeys.size() > 0) {
				fDataKeys = listKeys.toArray(new String[listKeys.size()]);
				// provideData is only called on the root, and only before the compile call below
				// switches the tree from provide mode to search mode, so these calls must come
				// first.
				for (int i=0; i<fDataKeys.length; i++)
					fMainExecExp.provideData(fDataKeys[i]);
			}
		}

		// passe la compilation de mode "provide" à "search"
		fMainExecExp.compile(ISearchExecutableExp.ExecMode.search);
	}

	/**
	 * Tries every executor in list order, and the first one that accepts pExp wins. A later
	 * executor that also accepts it is kept only if it can be merged, in either direction, with
	 * the winner or with one already kept; the others are dropped. Example: with executors A, B
	 * and default, where A and default accept and A reports it can be merged with default, the
	 * result is an OrExecExp of [A's expression, default's expression]. If none accepts, an
	 * exception names the expression.
	 */
	protected ISearchExecutableExp makeExecLeafExp(ISearchExp pExp, List<ISearchExecutor> pExecutors, ISearchExecutor.IMakeExecutableExpContext pMakeContext) throws Exception {
	  ISearchExecutableExp safeExp = null;
	  List<ISearchExecutableExp> orExps = null;
    for (ISearchExecutor exec : pExecutors) {
      ISearchExecutableExp currentExp = exec.makeExecutableExp(pExp, pMakeContext);            
      if (currentExp != null) {
      	if (safeExp == null) {
      		safeExp = currentExp;
      	} else {
      		if (safeExp.getExecutor().isCoalescable(exec, pExp, pMakeContext) || exec.isCoalescable(safeExp.getExecutor(), pExp, pMakeContext)) {
      			if (orExps == null) {
      				orExps = new ArrayList<ISearchExecutableExp>(pExecutors.size());
      			}
      			orExps.add(currentExp);
      		} else if (orExps != null) {
      			// The check is only against executors kept so far, so list order decides which
      			// candidates join.
      			for (int i = 0; i < orExps.size(); i++) {
      				ISearchExecutor altExec = orExps.get(i).getExecutor();
      				if (altExec.isCoalescable(exec, pExp, pMakeContext) || exec.isCoalescable(altExec, pExp, pMakeContext)) {
      					orExps.add(currentExp);
      					break;
      				}
      			}
      		}
      	}
      }
    }
    // The winner sits at index 0 of the Or, followed by the merged ones in executor order.
    if (orExps != null) {
    	OrExecExp orExecExp = new OrExecExp(getDefaultExecutor());
      ISearchExecutableExp[] members = new ISearchExecutableExp[orExps.size() + 1];
      members[0] = safeExp;
      for (int i=0; i<orExps.size(); i++)
        members[i+1] = orExps.get(i);
      orExecExp.init(members);
      safeExp = orExecExp;
    } else if (safeExp == null) {
      throw new Exception ("No executor found for : " + pExp);
    }
	  return safeExp;
	}
	
	/**
	 * If every leaf under pExp was compiled by the same executor and that executor says it is
	 * optimized for boolean expressions, it may build the whole subtree at once. If it returns
	 * null, or the leaves are mixed, the And/Or/Not node is built here and each member is compiled
	 * recursively.
	 */
	protected ISearchExecutableExp makeExecBooleanExp(ISearchExp pExp, List<ISearchExecutor> pExecutors, MakeExecutableExpContext pMakeContext) throws Exception {
	  ISearchExecutableExp tmpExp = null;
	  // Reads fMapExpLeaf, so every leaf under pExp must already be mapped.
	  ISearchExecutor soleExecutor = pMakeContext.getSoleExceutor(pExp);
	  if (soleExecutor != null && soleExecutor.isOptimizedForBooleanExp()) {
	  	tmpExp = soleExecutor.makeExecutableExp(pExp, pMakeContext);
	  }
	  if (tmpExp == null) {
      // Matched by exact class, as in isBooleanExp, so a subclass of And, Or or Not never reaches
      // this point as a boolean node.
      Class<?> cls = pExp.getClass();
      if (cls == And.class) {
        AndExecExp andExp = new AndExecExp(getDefaultExecutor());
        List<ISearchExp> listSubExps = ((And)pExp).getMembers();
        ISearchExecutableExp[] subExps = new ISearchExecutableExp[listSubExps.size()];
        // pExp stays on the stack while its members are compiled, and popExp removes it
        // afterwards, so the stack always matches the chain of open boolean parents.
        pMakeContext.pushExp(pExp);
        for (int i=0; i<subExps.length; i++) {
          subExps[i] = makeExecExp(listSubExps.get(i), pExecutors, pMakeContext);
        }
        pMakeContext.popExp();
        andExp.init(subExps);
        tmpExp = andExp;
      } else if (cls == Or.class) {
        OrExecExp orExp = new OrExecExp(getDefaultExecutor());
        List<ISearchExp> listSubExps = ((Or)pExp).getMembers();
        ISearchExecutableExp[] subExps = new ISearchExecutableExp[listSubExps.size()];
        pMakeContext.pushExp(pExp);
        for (int i=0; i<subExps.length; i++) {
          subExps[i] = makeExecExp(listSubExps.get(i), pExecutors, pMakeContext);
        }
        pMakeContext.popExp();
        orExp.init(subExps);
        tmpExp = orExp;
      } else if (cls == Not.class) {
        NotExecExp notExp = new NotExecExp(getDefaultExecutor());
        ISearchExp subExp = ((Not)pExp).getSubExp();
        pMakeContext.pushExp(pExp);
        // Not has a single child, compiled with pExp on the stack.
        ISearchExecutableExp subExecExp = makeExecExp(subExp, pExecutors, pMakeContext);
        notExp.init(subExecExp);
        pMakeContext.popExp();
        tmpExp = notExp;
      } else
        throw new AssertionError("Exp boolenne unknown : " + pExp);
	  }
	  return tmpExp;
	}

	/**
	 * Compiles pExp on its own (a filter inside another expression) with the executors of a
	 * request, as compile() builds the main tree: leaves first, then the boolean tree. The result
	 * is not compiled in a mode yet. With no executors, the default executor is used.
	 */
	public static ISearchExecutableExp makeExecExp(ISearchExp pExp, List<ISearchExecutor> pExecutors) throws Exception {
		// The compiler created here only serves to reach the instance methods and inner classes;
		// its empty request gives it no columns or variables.
		RequestCompiled vCompiler = new RequestCompiled(new RequestEditable(), null);
		// An empty list is replaced by an immutable one holding only the default executor; unlike
		// in compile(), a non-empty list is used as given, with no default executor appended.
		if (pExecutors.isEmpty())
			pExecutors = Collections.singletonList(vCompiler.getDefaultExecutor());
		MakeExecutableExpContext vMakeContext = vCompiler.new MakeExecutableExpContext();
		vMakeContext.fExecutors = pExecutors;
		vMakeContext.fMapExpLeaf = new IdentityHashMap<ISearchExp, ISearchExecutableExp>();
		// Leaves are mapped before the tree is built, as compile() does, because makeExecExp only
		// looks leaves up; a non-boolean pExp is itself the only leaf and comes back from the map.
		pExp.acceptExpVisitor(vCompiler.new MakeExecExpLeaf(vMakeContext.fMapExpLeaf, pExecutors, vMakeContext));
		return vCompiler.makeExecExp(pExp, pExecutors, vMakeContext);
	}

	/**
	 * Boolean nodes are built recursively, while a leaf is never compiled here but looked up in
	 * the map, which gives null for a leaf the visitor did not record.
	 */
	protected ISearchExecutableExp makeExecExp(ISearchExp pExp, List<ISearchExecutor> pExecutors, MakeExecutableExpContext pMakeContext) throws Exception {
		if (isBooleanExp(pExp)) {
			return makeExecBooleanExp(pExp, pExecutors, pMakeContext);
		} else {
			return pMakeContext.fMapExpLeaf.get(pExp);
		}
	}

	/**
	 * Only the exact classes And, Or and Not count as boolean; every other expression, including
	 * their subclasses, is a leaf.
	 */
	protected boolean isBooleanExp(ISearchExp pExp) {
		Class<?> cls = pExp.getClass();
		if (cls == And.class)
			return true;
		if (cls == Or.class)
			return true;
		if (cls == Not.class)
			return true;
		return false;
	}

	/**
	 * Reads the outer fMaxResults on each call, so the limit is the one of the compiled request
	 * that created it; fCount counts the rows already returned.
	 */
	public class MaxResultsIterator<E> implements Iterator<ISearchResultRow> {
		protected int fCount = 0;
		protected Iterator<ISearchResultRow.ISearchResultRowInternal> fSubIt;
		public MaxResultsIterator(Iterator<ISearchResultRow.ISearchResultRowInternal> pSubIt) {
			fSubIt = pSubIt;
		}

		@Override
		public boolean hasNext() {
			if (fCount < fMaxResults)
				return fSubIt.hasNext();
			else
				return false;
		}

		@Override
		public ISearchResultRow next() {
			// Example: with fMaxResults 2, the first two calls to next pass through, and the third
			// throws NoSuchElementException even if the inner iterator has more.
			if (fCount < fMaxResults) {
				fCount++;
				return fSubIt.next();
			} else {
				throw new NoSuchElementException();
			}
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Remove operation not supported.");
		}
	}

	/**
	 * Used as a visitor over an expression tree; it compiles each non-boolean expression it is
	 * shown and stores the result in the shared identity map.
	 */
	public class MakeExecExpLeaf implements ISearchExp.IExpVisitor {

		protected IdentityHashMap<ISearchExp, ISearchExecutableExp> fMapExpLeaf;
		protected List<ISearchExecutor> fExecutors;
		protected ISearchExecutor.IMakeExecutableExpContext fMakeContext;

		public MakeExecExpLeaf(IdentityHashMap<ISearchExp, ISearchExecutableExp> pMapExpLeaf, List<ISearchExecutor> pExecutors, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
			fMapExpLeaf = pMapExpLeaf;
			fExecutors = pExecutors;
			fMakeContext = pMakeContext;
		}

		@Override
		public boolean visitExp(ISearchExp pExp) throws Exception {
			// Boolean nodes are skipped here and built later by makeExecBooleanExp; the method
			// returns true for every node.
			if (!isBooleanExp(pExp))
				fMapExpLeaf.put(pExp, makeExecLeafExp(pExp, fExecutors, fMakeContext));
			return true;
		}

	}

	/**
	 * Handed to executors as the make context, and also a visitor whose answer depends on
	 * fVisitType, which each entry method sets before visiting. Its fields hold state for a single
	 * compilation.
	 */
	protected class MakeExecutableExpContext implements ISearchExecutor.IMakeExecutableExpContext, ISearchExp.IExpVisitor {

		// Current stackExp containing Exp and its parentsExp
		protected ArrayList<ISearchExp> fExpstack = null;
		// Map containing the associated leafExps of a boolExp
		public IdentityHashMap<ISearchExp, ISearchExecutableExp> fMapExpLeaf = null;
		// Used for getSoleExecutor()
		protected int fVisitType = 0;
		// Used for getSoleExecutor()
		protected ISearchExecutor fSoleExecutor = null;
		// Executors of the request, the default one last
		protected List<ISearchExecutor> fExecutors = null;

		@Override
		public List<ISearchExecutor> getExecutors() {
			return fExecutors;
		}

		@Override
		public ISearchRequestCompiled getCompiledRequest() {
			return RequestCompiled.this;
		}

		@Override
		public Iterator<ISearchExp> iterateReducingScope() {
			throw new RuntimeException("TODO : iterateReducingScope");
		}

		/**
		 * The stack is created on the first push; popExp expects a matching push to have come
		 * before it.
		 */
		public void pushExp(ISearchExp pExp) {
			if (fExpstack == null)
				fExpstack = new ArrayList<ISearchExp>(6);
			fExpstack.add(pExp);
		}

		public void popExp() {
			fExpstack.remove(fExpstack.size() - 1);
		}

		protected boolean containCoalescedExp(ISearchExp pExp) throws Exception {
			fVisitType = 0;
			return !pExp.acceptExpVisitor(this);
		}

		/**
		 * Example: with leaves compiled by X, X and Y, fSoleExecutor becomes X, stays X, then Y
		 * differs, so it is reset to null and the visit returns false. An expression with no
		 * leaves also gives null.
		 */
		protected ISearchExecutor getSoleExceutor(ISearchExp pExp) throws Exception {
			fVisitType = 1;
			fSoleExecutor = null;
			pExp.acceptExpVisitor(this);
			return fSoleExecutor;
		}

		/** Override from {@link ISearchExp.IExpVisitor} interface */
		@Override
		public boolean visitExp(ISearchExp pExp) throws Exception {
			// Case 0 serves containCoalescedExp and case 1 serves getSoleExceutor; any other
			// fVisitType accepts every node.
			switch(fVisitType) {
			case 0:
				if (isBooleanExp(pExp))
					return true;
				else {
					ISearchExecutableExp leaf = fMapExpLeaf.get(pExp);
					return leaf.getClass() == OrExecExp.class;
				}
			case 1:
				if (isBooleanExp(pExp))
					return true;
				else {
					ISearchExecutableExp leaf = fMapExpLeaf.get(pExp);
					if (fSoleExecutor == null) {
						fSoleExecutor = leaf.getExecutor();
					} else if (fSoleExecutor != leaf.getExecutor()) {
						fSoleExecutor = null;
						return false;
					}
					return true;
				}

			default:
				return true;
			}
		}


	}



}
