/*
 * Builds string predicates that match link names. A name can be matched by a formula parsed by
 * PredicateFormula, with FACTORY4FORMULA supplying each leaf term. It can also be matched by a
 * regular expression that must cover the whole name.
 */
package eu.velvevo.wsp.item;

import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.commons.util.collections.IPredicateFactory;
import eu.velvevo.commons.util.collections.PredicateFormula;
import eu.velvevo.commons.util.lang.MutableInt;

import java.util.regex.Pattern;

/**
 * Un filtre de nom de lien.
 * <p>
 * Est supporté pour matcher le nom du lien :
 * <li>Une formule, une <code>String</code> escapée est rendue à la {@link PredicateFormula}
 * <li>Une expression régulière de type {@link Pattern}
 */
public class LinkNameFilter{
  
  public static IPredicate<String> compileFormula(String pFormula){
    return PredicateFormula.compileFormula(pFormula, FACTORY4FORMULA);
  }
  
  public static IPredicate<String> compileRegExp(String pRegExp){
    return new RegExpPredicate(Pattern.compile(pRegExp));
  }

  public static IPredicate<String> compileRegExp(Pattern pRegExp){
    return new RegExpPredicate(pRegExp);
  }
  
  /**
   * Reads one leaf token from pOffset up to a reserved char, a space or pEnd, advancing the offset
   * shared with the formula parser. An empty token yields the always-true predicate.
   */
  protected static IPredicateFactory<String> FACTORY4FORMULA = new IPredicateFactory<String>(){

    @Override
    public IPredicate<String> compilePredicate(CharSequence pExp, MutableInt pOffset, int pEnd){
      StringBuilder vSb = new StringBuilder();
      while(pOffset.fValue < pEnd){
        char vC = pExp.charAt(pOffset.fValue);
        if(PredicateFormula.isReservedChar(vC) || PredicateFormula.isSpace(vC))
          break;
        else{
          vSb.append(vC);
          pOffset.fValue++;
        }
      }
      if(vSb.length() == 0)
        return IPredicate.PREDICATE_TRUE;
      else
        return new TraitPredicate(vSb.toString());
    }
  };

  
  protected static class TraitPredicate implements IPredicate<String>{

    protected String fTrait;
    
    public TraitPredicate(String pName){
      fTrait = pName;
    }

    /**
     * 
     * @see eu.velvevo.commons.util.collections.IPredicate#match(java.lang.Object)
     */
    @Override
    public boolean match(String pLinkName){
      // Only the first occurrence is tested, and the character before it is never checked. For
      // trait "ab", "xab" and "ab-c" match. "abc" fails because 'c' follows, and so does "abc ab".
      int vIdx = pLinkName.indexOf(fTrait);
      if(vIdx < 0)
        return false;
      int vNextOffset = vIdx + fTrait.length();
      if(pLinkName.length() == vNextOffset)
        return true;
      return !Character.isLetterOrDigit(pLinkName.charAt(vNextOffset));
    }

  }
  
  protected static class RegExpPredicate implements IPredicate<String>{

    protected Pattern fPattern;
    
    public RegExpPredicate(Pattern pPattern){
      fPattern = pPattern;
    }
    
    @Override
    public boolean match(String pLinkName){
      // matches() requires the whole link name to fit the pattern, not just a substring.
      return fPattern.matcher(pLinkName).matches();
    }
    
  }
  
}
