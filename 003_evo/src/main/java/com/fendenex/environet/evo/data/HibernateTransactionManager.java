package com.fendenex.environet.evo.data;

import com.fendenex.environet.evo.PersistenceHelper;

import java.util.function.Consumer;
import java.util.function.Function;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

/**
 * Runs work in a resource-local transaction on an EntityManager of its own: either as a whole
 * (execute, executeAndReturn) or in steps (startTransaction, then commitTransaction or
 * rollbackTransaction, each of which also closes the EntityManager).
 */
public class HibernateTransactionManager {

    public static EntityManager startTransaction() {
        // Every call opens a new EntityManager. It stays open until commitTransaction or
        // rollbackTransaction ends it.
        EntityManager em = PersistenceHelper.getEntityManagerFactory().createEntityManager();
        em.getTransaction().begin();
        return em;
    }

    public static void commitTransaction(EntityManager em) {
        // When commit throws, the EntityManager is still closed. A later rollbackTransaction then
        // finds it closed and returns.
        try {
            em.getTransaction().commit();
        } finally {
            em.close();
        }
    }

    /**
     * Rolls back what is still active and closes the EntityManager; a null one (the start failed)
     * or one already closed (the commit failed) is ignored.
     */
    public static void rollbackTransaction(EntityManager em) {
        if (em == null || !em.isOpen()) {
            return;
        }
        try {
            EntityTransaction transaction = em.getTransaction();
            if (transaction.isActive()) {
                transaction.rollback();
            }
        } finally {
            em.close();
        }
    }

    public static void execute(Consumer<EntityManager> work) {
        executeAndReturn(em -> {
            work.accept(em);
            return null;
        });
    }

    /**
     * Commits when the work returns and rolls back when it throws; the exception is passed on.
     */
    public static <T> T executeAndReturn(Function<EntityManager, T> work) {
        EntityManager em = null;
        try {
            em = startTransaction();
            T result = work.apply(em);
            commitTransaction(em);
            return result;
        } catch (RuntimeException | Error e) {
            rollbackTransaction(em);
            throw e;
        }
    }
}
