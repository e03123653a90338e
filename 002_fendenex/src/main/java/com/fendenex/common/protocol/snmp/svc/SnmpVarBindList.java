/*
 * Wraps a list of SNMP4J variable bindings with index-safe access, exception checks and value
 * conversion through SnmpObject. Index getters catch IndexOutOfBoundsException and return null or
 * an empty string instead of throwing. The list may be null if built from a null list; then add
 * and clear do nothing, and append adopts the other list.
 */
package com.fendenex.common.protocol.snmp.svc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class SnmpVarBindList {
	
	private List<VariableBinding> bindings;

	SnmpVarBindList() {
		bindings = new ArrayList<VariableBinding>();
	}
	
	/**
	 * Keeps the caller's list itself rather than a copy, so later changes through either side are
	 * seen by both.
	 */
	SnmpVarBindList(List<? extends VariableBinding> bindings) {
		this.bindings = (List<VariableBinding>)bindings;
	}
	
	SnmpVarBindList(Collection<? extends VariableBinding> bindings) {
		this.bindings = new ArrayList<VariableBinding>(bindings);
	}
	
	/**
	 * Copies the Vector's elements into a new list.
	 */
	public SnmpVarBindList(Vector<VariableBinding> bindings) {
		this.bindings = Collections.list( bindings.elements() );
	}
	
	public static SnmpVarBindList makeEmptyVarBindList() {
		return new SnmpVarBindList();
	}
	
	/**
	 * Stops at the first binding that is not an exception, so [noSuchObject, 5] gives false; an
	 * empty list also gives false.
	 */
	public boolean isAllException() {
		boolean isException = false;
		for(VariableBinding varB : bindings) {
			if(!isException(varB)) {
				isException = false;
				break;
			} else {
				isException = true;
			}
		}
		return isException;
	}
	
	public String getExceptionsAsString() {
		List<VariableBinding> exceptions = bindings.stream()
				.filter( this::isException )
				.collect( Collectors.toList() );
		return ( exceptions == null )? "" : exceptions.toString();
	}

	public boolean isException( int i ) {
		return isException( getBindingAt( i ) );
	}
	
	public boolean isException( VariableBinding variableBinding ) {
		return (variableBinding != null && variableBinding.isException());
	}
	
	/**
	 * Returns the exception binding's variable text, or null when index i holds no exception or is
	 * out of range.
	 */
	public String getExceptionMessage( int i ) {
		String exceptionMessage = null;
		if ( isException( i )) {
			exceptionMessage = getBindingAt( i ).getVariable().toString();
		}
		return exceptionMessage;
	}

	public int size() {
		return (bindings != null)? bindings.size() : 0;
	}

	public String toString() {
		return (bindings != null)? bindings.toString() : "null";
	}

	public void add(int index, VariableBinding b) {
		if (bindings != null)
			bindings.add(index, b);
	}

	public void add(VariableBinding b) {
		if (bindings != null)
			bindings.add(b);
	}

	public void add( String oid, SnmpObject obj ) {
		if (bindings != null) {
			VariableBinding binding = new VariableBinding( new OID( oid ), obj.getVar() );
			bindings.add(binding);
		}		
	}
	
	/**
	 * When this list is null it takes the other object's list itself rather than a copy.
	 */
	public void append(SnmpVarBindList list) {
		if (bindings == null)
			bindings = list.getBindings();
		else
			bindings.addAll(list.getBindings());
	}

	public void append(Vector<VariableBinding> newBindings) {
		if (bindings == null)
			bindings = Collections.list( newBindings.elements() );
		else
			bindings.addAll( newBindings );
	}

	public void clear() {
		if (bindings != null)
			bindings.clear();
	}

	public List<VariableBinding> getBindings() {
		return bindings;
	}

	public Variable getVarAt(int i) {
		VariableBinding varB;
		try {
			varB = bindings.get(i);
		} catch (IndexOutOfBoundsException ex) {
			return null;
		}
		return varB.getVariable();
	}
	
	public VariableBinding getBindingAt( int i ) {
		try {
			return bindings.get(i);
		} catch (IndexOutOfBoundsException ex) {
			return null;
		}
	}
	
	/**
	 * An out-of-range index hands a null variable to SnmpObject.
	 */
	public SnmpObject getSnmpObjectAt( int i ) {
		Variable variable = getVarAt( i );
		return new SnmpObject( variable );
	}
	
	public String getStringValueAt(int i) {
		String value = "";
		Variable variable = getVarAt(i);
		if(variable != null) {
			value = variable.toString();
		}
		return value;
	}
		
	/**
	 * Like getStringValueAt, but formats through SnmpObject.getValue; an out-of-range index gives
	 * "".
	 */
	public String getValueAt(int i, boolean numericThenStr) {
		String value = "";
		Variable variable = getVarAt(i);
		if(variable != null) {
			SnmpObject obj = new SnmpObject(variable);
			value = obj.getValue(numericThenStr);
		}
		return value;
	}

	/**
	 * Skips null bindings, so the result can be shorter than size().
	 */
	public List<String> getValueList(boolean numericThenStr) {
		List<String> valueList = new ArrayList<String>();
		if( bindings.isEmpty() ) {
			return valueList;
		}
		Iterator<VariableBinding> i = bindings.iterator();
		while (i.hasNext()) {
			VariableBinding varB = i.next();
			if(varB != null) {
				SnmpObject obj = new SnmpObject(varB.getVariable());
				valueList.add(obj.getValue(numericThenStr));
			}
		}
		return valueList;
	}

	/**
	 * Returns "" for an out-of-range index.
	 */
	public String getOidAt(int i) {
		VariableBinding varB;
		try {
			varB = bindings.get(i);
		} catch (IndexOutOfBoundsException ex) {
			return "";
		}
		return varB.getOid().toString();
	}
			
}
