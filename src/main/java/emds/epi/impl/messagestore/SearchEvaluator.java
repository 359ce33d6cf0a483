/*
 * Decides whether a message's string property map matches a search predicate tree, and picks out a
 * single term of that tree that could be answered from an index. The static pair works together:
 * getComparePred finds a leaf term, and removeComparePred takes out that same object, so the
 * remainder can be checked per message with an evaluator. Evaluation recurses over AND nodes and
 * dispatches each leaf by its predicate class. All value comparisons are plain string comparisons.
 */
package emds.epi.impl.messagestore;

import emds.epi.decl.server.message.ComparePredicate;
import emds.epi.decl.server.message.CompoundPredicate;
import emds.epi.decl.server.message.PropEmpty;
import emds.epi.decl.server.message.PropertyPredicate;
import emds.epi.decl.server.message.RangePredicate;
import emds.epi.decl.server.message.SearchPredicate;
import emds.epi.decl.server.message.StartsWithPredicate;

import java.util.Map;

public class SearchEvaluator
{
	private SearchPredicate predicate;
	
	/**
	 * Returns the first term in a predicate, which might be used together with an index
	 * 
	 * @param searchExpr
	 * @return
	 */
	public static SearchPredicate getComparePred(SearchPredicate searchExpr)
	{
		// Returns the leftmost leaf of the supported kinds, searching only down AND chains. For
		// example, (a=1 AND b<2) yields a=1. OR nodes, PropEmpty terms and any other type give
		// null.
		if (searchExpr instanceof PropertyPredicate || searchExpr instanceof ComparePredicate ||
				searchExpr instanceof RangePredicate || searchExpr instanceof StartsWithPredicate)
		{
			return searchExpr;
		}else if (searchExpr instanceof CompoundPredicate)
		{
			CompoundPredicate compound = (CompoundPredicate)searchExpr;
			String type = compound.getOperator();
			if (CompoundPredicate.AND.equals(type))
			{
				SearchPredicate pred= getComparePred(compound.getLhs());
				if (pred != null) return pred;
				return getComparePred(compound.getRhs());
			}
		}
		return null;
	}
	
	/**
	 * Removes the first term in a predicate, which might be used together with an index
	 * 
	 * @param searchExpr
	 * @param pred
	 * @return
	 */
	public static SearchPredicate removeComparePred(SearchPredicate searchExpr, SearchPredicate pred)
	{
		// Matching is by object identity, so pred must be the very instance returned by
		// getComparePred.
		if (searchExpr == pred) return null;
		
		if (searchExpr instanceof CompoundPredicate)
		{
			CompoundPredicate compound = (CompoundPredicate)searchExpr;
			String type = compound.getOperator();
			if (CompoundPredicate.AND.equals(type))
			{
				SearchPredicate left = removeComparePred(compound.getLhs(), pred);
				// Once the term is found on the left, the right side is returned untouched, so
				// only one occurrence is removed. For example, AND(A, AND(B,C)) with B removed
				// becomes AND(A,C), built as a new node.
				if (left == null) return compound.getRhs();
				SearchPredicate right = removeComparePred(compound.getRhs(), pred);
				if (right == null) return left;
				return new CompoundPredicate(left, CompoundPredicate.AND, right);
			}
		}
		
		return searchExpr;
	}
	
	
	/**
	 * A null predicate is allowed, for instance when removeComparePred removed the only term, and
	 * then every property map matches.
	 */
	public SearchEvaluator(SearchPredicate predicate)
	{
		this.predicate = predicate;
	}
	
	public boolean evaluate(Map<String, String> properties)
	{
		return intEvaluate(predicate, properties);
	}
	
	private boolean intEvaluate(SearchPredicate predicate, Map<String, String> properties)
	{
		if (predicate instanceof CompoundPredicate)
		{
			return evaluateCompound((CompoundPredicate)predicate, properties);
		}else if (predicate instanceof PropertyPredicate)
		{
			return evaluateProperty((PropertyPredicate)predicate, properties);
		}else if (predicate instanceof ComparePredicate)
		{
			return evaluateCompare((ComparePredicate)predicate, properties);
		}else if (predicate instanceof PropEmpty)
		{
			return evaluatePropExistOrEmpty((PropEmpty)predicate, properties);
		}else if (predicate instanceof StartsWithPredicate)
		{
			return evaluateStartsWith((StartsWithPredicate)predicate, properties);
		}else if (predicate instanceof RangePredicate)
		{
			return evaluateRange((RangePredicate)predicate, properties);
		}else if (predicate == null)
		{
			// A null sub-predicate counts as a match, while an unrecognised predicate type never
			// matches.
			return true;
		}else
		{
			return false;
		}
	}
	
	private boolean evaluateCompound(CompoundPredicate predicate, Map<String, String> properties)
	{
		// Any operator other than AND makes the whole compound fail. The && short-circuits, so the
		// right side is not evaluated once the left side fails.
		if (predicate.getOperator().equals(CompoundPredicate.AND))
		{
			return intEvaluate(predicate.getLhs(), properties) && 
					intEvaluate(predicate.getRhs(), properties);
		}else
		{
			return false;
		}
	}
	
	private boolean evaluatePropExistOrEmpty(PropEmpty predicate, Map<String, String> properties)
	{
		// A missing key and a key mapped to null or "" all count as empty.
		if (!properties.containsKey(predicate.getProperty())) return true;
		
		String value = properties.get(predicate.getProperty());
		return (value == null || value.length() == 0);
	}
	
	private boolean evaluateProperty(PropertyPredicate predicate, Map<String, String> properties)
	{
		if (!properties.containsKey(predicate.getName())) return false;
		
		String value = properties.get(predicate.getName());
		return predicate.getValue().equals(value);
	}
	
	private boolean evaluateCompare(ComparePredicate predicate, Map<String, String> properties)
	{
		if (!properties.containsKey(predicate.getName())) return false;
		
		String varValue = properties.get(predicate.getName());
		if (varValue == null) return false;
		String constVal = predicate.getValue();
		
		// The comparison is lexicographic, not numeric. For example, "10" compared to "9" is
		// negative, so "10" counts as lower.
		int compRes = varValue.compareTo(constVal);
		
		if (compRes == 0)
		{
			// Equal values match only when the predicate includes equality. Otherwise isLower
			// selects property < constant, and its absence selects property > constant.
			return predicate.coversEqual();
		}else
		{
			return (predicate.isLower()) ? compRes < 0 : compRes > 0;
		}
	}
	
	private boolean evaluateStartsWith(StartsWithPredicate predicate, Map<String, String> properties)
	{
		// A missing key and a null value are treated the same way here, and both fail.
		String varValue = properties.get(predicate.getName());
		if (varValue == null) return false;
		
		String prefix = predicate.getInitialString();
		
		return varValue.startsWith(prefix);
	}
	
	private boolean evaluateRange(RangePredicate predicate, Map<String, String> properties)
	{
		String varValue = properties.get(predicate.getName());
		if (varValue == null) return false;
		
		String lowerBound = predicate.getLowerBound();
		String upperBound = predicate.getUpperBound();
		
		int compLow = varValue.compareTo(lowerBound);
		int compUp = varValue.compareTo(upperBound);
		
		// Both bounds are inclusive and compared lexicographically. For example, "b" lies within
		// ["a","c"], and so do "a" and "c" themselves.
		return (compLow >= 0) && (compUp <= 0);
	}
}
