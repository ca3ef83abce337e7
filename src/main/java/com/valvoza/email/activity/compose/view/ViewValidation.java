/*
 * Keeps an ordered list of validation rules for each view and checks them all on demand. isValid
 * walks every view, stops at that view's first failing rule and passes its failure message to the
 * subclass through onNonValidView. It returns false if any view failed, and true when no rules are
 * stored.
 */
package com.valvoza.email.activity.compose.view;

import com.valvoza.email.activity.compose.validation.IValidCheck;
import com.valvoza.email.activity.compose.validation.ValidationRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ViewValidation<V> implements IValidCheck {

    private Map<V, List<ValidationRule<V>>> mViewRulePairMap = new HashMap<V, List<ValidationRule<V>>>();


    /**
     * Pair view with validation rule
     */
    void addValidationRule(V view, ValidationRule<V> validationRule)
    {
        // Lists are created on first use; views are matched by equals and hashCode, and rules run
        // in the order they were added.
        if ( ! mViewRulePairMap.containsKey(view) ) {
            mViewRulePairMap.put(view,new ArrayList<ValidationRule<V>>()) ;
        }
        List<ValidationRule<V>> rules = mViewRulePairMap.get(view) ;
        rules.add(validationRule);
        mViewRulePairMap.put(view,rules) ;
    }

    /**
     * Remove all validation rules from view
     */
    void removeValidationRule(V view, ValidationRule<V> validationRule )
    {
        // Drops the view's whole list; the rule argument is ignored.
        mViewRulePairMap.remove(view);
    }

    /**
     * Get Validation rules for specific view
     */
    List<ValidationRule<V>> getValidationRule(V view)
    {
        // Returns null for a view with no rules.
        return mViewRulePairMap.get(view);
    }

    /**
     * Checks whether all views meet all rule criteria; reports the first failing rule of each view.
     */
    @Override
    public boolean isValid() {
        boolean isValid = true;

        for ( Map.Entry<V,List<ValidationRule<V>>> entry : mViewRulePairMap.entrySet() ) {
            V view = entry.getKey();
            List<ValidationRule<V>> rules = entry.getValue();
            for ( ValidationRule<V> rule : rules) {
                // Example: r1 passes, r2 fails, r3 fails, so onNonValidView gets r2's message once
                // and r3 is never checked. The order across views follows HashMap iteration and is
                // unspecified.
                if ( !rule.isValid(view) ) {
                    isValid = false;
                    onNonValidView(view,rule.getFailureMessage());
                    break;
                }
            }
        }
        return isValid ;
    }

    public abstract void onNonValidView(V view, String failureMessage) ;


}
