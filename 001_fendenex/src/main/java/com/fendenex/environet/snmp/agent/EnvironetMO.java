package com.fendenex.environet.snmp.agent;

import com.fendenex.environet.table.EnvironetSnmpExportTableEntry;

import org.snmp4j.agent.DefaultMOScope;
import org.snmp4j.agent.MOScope;
import org.snmp4j.agent.ManagedObject;
import org.snmp4j.agent.request.SubRequest;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * Managed Object used by Environet SNMP agents as a basis for all their exported Objects !
 */
public class EnvironetMO implements ManagedObject {
    private DefaultMOScope scope = null;

    private final OID oid;
    private EnvironetSnmpExportTableEntry entry = null;
    private Variable varObj = null;

    /**
     * Construct an EnvironetMO with a specified OID,
     *
     * @param oidStr The variables OID.
     * @param entry  The environetSnmp table entry backing this var.
     */
    public EnvironetMO(String oidStr, EnvironetSnmpExportTableEntry entry) {
        oid = new OID(oidStr);
        this.entry = entry;
        // The scope covers exactly one OID, with both bounds included, so this object answers only
        // for its own instance.
        scope = new DefaultMOScope(oid, true, oid, true);
    }

    /**
     * Construct an EnvironetMO with a specified OID,
     *
     * @param oidStr The variables OID.
     * @param var    The data value backing this var.
     */
    public EnvironetMO(String oidStr, Variable var) {
        oid = new OID(oidStr);
        this.varObj = var;
        scope = new DefaultMOScope(oid, true, oid, true);
    }

    @Override
    public void cleanup(SubRequest arg0) {
    }

    @Override
    public void commit(SubRequest arg0) {
    }

    @Override
    public OID find(MOScope range) {
        OID oid = null;
        // An OID is returned only when the whole requested range covers this single OID; otherwise
        // null tells the agent to look elsewhere.
        if (range.isCovered(scope)) {
            oid = getOid();
        }
        return oid;
    }

    protected boolean checkRequestScope(SubRequest request) {
        // A GET for any other OID is answered with noSuchInstance and marked completed, so the
        // request does not stay open.
        if (!request.getVariableBinding().getOid().equals(getOid())) {
            VariableBinding vb = request.getVariableBinding();
            vb.setOid(getOid());
            vb.setVariable(Null.noSuchInstance);
            request.completed();
            return false;
        }
        return true;
    }

    @Override
    public void get(SubRequest request) {
        if (checkRequestScope(request)) {
            request.getVariableBinding().setOid(getOid());
            // The value is cloned so that a later change to the backing variable cannot alter a
            // response that has already been built.
            request.getVariableBinding().setVariable((Variable) getValue().clone());
            request.completed();
        }
    }

    @Override
    public MOScope getScope() {
        return scope;
    }

    @Override
    public boolean next(SubRequest request) {
        boolean result = false;

        // GETNEXT is answered only when the request scope covers this OID, and returning false
        // lets the agent move on to the next object.
        if (request.getScope().isCovered(scope)) {

            VariableBinding vb = request.getVariableBinding();
            vb.setOid(getOid());
            Variable variable = getValue();
            vb.setVariable((Variable) variable.clone());
            request.completed();
            result = true;
        }
        return result;
    }

    @Override
    public void prepare(SubRequest arg0) {
    }

    @Override
    public void undo(SubRequest arg0) {
    }

    /**
     * Get the managed object value.
     *
     * @return a Variable instance representing the current value of this managed object instance.
     */
    public Variable getValue() {
        // A fixed variable takes precedence over the table entry; with neither one the result is
        // noSuchObject, and a null value from the entry becomes noSuchInstance.
        Variable var = Null.noSuchObject;
        if (varObj != null) {
            var = varObj;
        } else if (entry != null) {
            var = entry.getValue().getVar();
        }

        if (var == null) {
            var = Null.noSuchInstance;
        }
        return var;
    }

    /**
     * Gets the identifier of the managed object instance.
     *
     * @return the identifier OID of the managed object instance.
     */
    public OID getOid() {
        return oid;
    }


    /**
     * Return the OID as a dotted string
     */
    public String getId() {
        return oid.toDottedString();
    }

    @Override
    public String toString() {
        String oid = this.getOid().toDottedString();
        String target = "";
        if (entry != null) {
            target = entry.getTarget();
        } else if (varObj != null) {
            target = varObj.getClass().getName();
        }
        return String.format("EnvironetMO[oid=%s, target=%s]", oid, target);
    }
}
