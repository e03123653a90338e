/*
 * Pairs a reflected bean field with a value transformer and a list of aliases, so that query
 * processing can match requested field names to the field. Matching goes by alias, against either
 * a single name or a set of names that may include dotted parent.child paths.
 */
package com.fendenex.environet.evo.query;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

/*
 * POJO representing a bean field entry used to describe properties and
 * behavior associated with the field for use by query processing.
 */
public class FieldEntry
{
	private Field field;
	private ValueTransformer valueTransformer;
	/**
	 * May be null: hasAlias then returns false, but getAliasFromSet needs a non-null list and set.
	 */
	private List<String> aliases;
	
	public FieldEntry(Field field, ValueTransformer valueTransformer, List<String> aliases)
	{
		this.field = field;
		this.valueTransformer = valueTransformer;
		this.aliases = aliases;
	}

	public Field getField()
	{
		return this.field;
	}

	public void setField(Field field)
	{
		this.field = field;
	}

	public ValueTransformer getValueTransformer()
	{
		return this.valueTransformer;
	}

	public void setValueTransformer(ValueTransformer valueTransformer)
	{
		this.valueTransformer = valueTransformer;
	}
	
	public List<String> getAliases()
	{
		return this.aliases;
	}
	
	public void setAliases(List<String> aliases)
	{
		this.aliases = aliases;
	}

	/**
	 * Matching ignores case, so "Name" matches the alias "name"; a null input or a null alias list
	 * gives false.
	 */
	public boolean hasAlias(String toMatch)
	{
		if (this.aliases == null || toMatch == null)
        {
			return false;
		}
		toMatch = toMatch.toLowerCase();
		for (String alias : aliases)
        {
			if (alias.equalsIgnoreCase(toMatch))
            {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * An exact, case-sensitive set member wins first, taking the aliases in list order. Otherwise
	 * it matches, ignoring case, the part before the first dot of any dotted item, so
	 * "Location.name" yields "location". It returns null if neither pass matches.
	 */
	public String getAliasFromSet(Set<String> set)
    {
	    for (String alias : aliases)
        {
	        if (set.contains(alias))
            {
	            return alias;
	        }
	    }
	    
	    for (String item : set)
        {
	        if (item.contains("."))
            {
	            // The limit of 2 splits only at the first dot: "a.b.c" gives "a" and "b.c".
	            String[] fieldNameParts = item.split("\\.", 2); // split field name on dot for parent/child
	            if (fieldNameParts.length > 1)
                {
	                String toMatch = fieldNameParts[0].toLowerCase();
	                for (String alias : aliases)
                    {
	                    if (toMatch.equalsIgnoreCase(alias))
                        {
	                        return alias;
	                    }
	                }
	            }
	        }
        }
	    return null;
	}

	@Override
	public String toString()
	{
		return "FieldEntry [aliases=" + aliases + ", field=" + field + "]";
	}
}
