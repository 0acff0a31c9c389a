/*
 * Defines event types on a uri and decides how a newer event relates to an older one: it overrides
 * it, is overridden by it, or is independent of it. Each constant answers for the types it knows
 * and otherwise asks the older event through getOverrideRuleFromNewer, whose base answer is
 * isIndependent. Types are compared by identity, not by their code string.
 */
package com.velvevo.m.bdp.item;

public class UriEventType {
  
  public enum OverrideRule {
    override,
    isOverriden,
    isIndependent
  }
  
  /**
   * A newer meta event overrides the same instance, is overridden by an older update or removal,
   * and is independent of status and permission events. As the older event, only a newer removal
   * overrides it.
   */
  public static class UriEventTypeMeta extends UriEventType {
    
    public UriEventTypeMeta (String pEvt) {
      super(pEvt);
    }
    
    @Override
    public OverrideRule getOverrideRuleWithOlder(UriEventType pOlder) {
      if(pOlder == this) return OverrideRule.override;
      if(pOlder == TYPE_EVENT_UPDT) return OverrideRule.isOverriden;
      if(pOlder == TYPE_EVENT_RM) return OverrideRule.isOverriden;
      if(pOlder == TYPE_EVENT_ST) return OverrideRule.isIndependent;
      if(pOlder == TYPE_EVENT_PERM) return OverrideRule.isIndependent;
      // Any other type, e.g. a second meta instance with the same code, falls through to the older
      // event's rule, which here gives isIndependent.
      return pOlder.getOverrideRuleFromNewer(this);
    }

    @Override
    protected OverrideRule getOverrideRuleFromNewer(UriEventType pNewer) {
      if(pNewer == TYPE_EVENT_RM) return OverrideRule.override;
      return OverrideRule.isIndependent;
    }
    
  }

  
  public static final UriEventType TYPE_EVENT_UPDT = new UriEventType("u") {
    // Hérite de tout sauf de TYPE_EVENT_PERM
    @Override
    public OverrideRule getOverrideRuleWithOlder(UriEventType pOlder) {
      if(pOlder == this) return OverrideRule.override;
      if(pOlder == TYPE_EVENT_ST) return OverrideRule.override;
      if(pOlder == TYPE_EVENT_RM) return OverrideRule.override;
      if(pOlder == TYPE_EVENT_PERM) return OverrideRule.isIndependent;
      return pOlder.getOverrideRuleFromNewer(this);
    }
  };
  
  /**
   * A removal overrides every older event of the four main types, and through the meta rule it
   * also overrides an older meta event.
   */
  public static final UriEventType TYPE_EVENT_RM = new UriEventType("r") {
    @Override
    public OverrideRule getOverrideRuleWithOlder(UriEventType pOlder) {
      if(pOlder == this) return OverrideRule.override;
      if(pOlder == TYPE_EVENT_UPDT) return OverrideRule.override;
      if(pOlder == TYPE_EVENT_ST) return OverrideRule.override;
      if(pOlder == TYPE_EVENT_PERM) return OverrideRule.override;
      return pOlder.getOverrideRuleFromNewer(this);
    }
  };
  
  public static final UriEventType TYPE_EVENT_ST = new UriEventType("s") { 
    @Override
    public OverrideRule getOverrideRuleWithOlder(UriEventType pOlder) {
      if(pOlder == this) return OverrideRule.override;
      if(pOlder == TYPE_EVENT_PERM) return OverrideRule.isIndependent;  
      if(pOlder == TYPE_EVENT_UPDT) return OverrideRule.isOverriden;
      if(pOlder == TYPE_EVENT_RM) return OverrideRule.isOverriden;
      return pOlder.getOverrideRuleFromNewer(this);
    }
  }; 
   
  /**
   * This one Event permissions, concurrent with all other type.
   */
  public static final UriEventType TYPE_EVENT_PERM = new UriEventType("perm") { 
    // Permission events are independent of the other three main types; an older permission event
    // is overridden only by a newer removal.
    @Override
    public OverrideRule getOverrideRuleWithOlder(UriEventType pOlder) {
      if(pOlder == this) return OverrideRule.override;
      if(pOlder == TYPE_EVENT_ST) return OverrideRule.isIndependent;
      if(pOlder == TYPE_EVENT_UPDT) return OverrideRule.isIndependent;
      if(pOlder == TYPE_EVENT_RM) return OverrideRule.isIndependent;
      return pOlder.getOverrideRuleFromNewer(this);
    }
  };
  
  public static final UriEventType URIEVENTTYPE_LINKS = new UriEventTypeMeta("Links");
  
  
  protected String fEvt;
  
  public UriEventType(String pEvt) {
    fEvt = pEvt;
  }
  
  public String getEvt() {
    return fEvt;
  }
  
  /**
   * 
   * @param pOlder A older UpUriEvent in File
   * @return
   * override : this event overrides pOlder
   * isOverriden : this event is overriden by pOlder
   * isIndependent : this event and pOlder are independent.
   */
  public OverrideRule getOverrideRuleWithOlder(UriEventType pOlder) {
    // Example: a plain instance built directly, set against an older removal, gets the removal's
    // getOverrideRuleFromNewer answer, which is the base isIndependent.
    return pOlder.getOverrideRuleFromNewer(this);
  }
  
  /**
   * Rule given by this older event when the newer one has no specific rule; UriEventTypeMeta
   * replaces it so that a newer removal wins.
   */
  protected OverrideRule getOverrideRuleFromNewer(UriEventType pNewer) {
    return OverrideRule.isIndependent;
  }
  
  @Override
  public String toString() {
    return fEvt;
  }

}
