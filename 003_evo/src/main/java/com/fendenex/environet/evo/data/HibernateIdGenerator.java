/*
 * Hibernate identifier generator that gives each new entity the value of CommonUtils.generateUUID,
 * without looking at the session or the entity itself.
 */
package com.fendenex.environet.evo.data;

import com.fendenex.common.util.CommonUtils;

import java.io.Serializable;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.type.Type;

public class HibernateIdGenerator implements IdentifierGenerator {

    private static final long serialVersionUID = 8001970322432414521L;

    @Override
    public Serializable generate(SharedSessionContractImplementor sharedSessionContractImplementor, Object o) throws HibernateException {
        return CommonUtils.generateUUID();
    }

    /**
     * No mapping parameters are read, so configure has nothing to set up.
     */
    @Override
    public void configure(Type type, Properties properties, ServiceRegistry serviceRegistry) throws MappingException {

    }

}
