package com.fendenex.environet.evo.contacts.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;

import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A contact person, referred to by locations, devices, racks, assets, groups and tenants.
 */
@Entity
@Table(name = "contact")
@Data
@EqualsAndHashCode(callSuper = true)
@NamedQueries({
    // Loads every contact into the persistence context (used before walking all groups).
    @NamedQuery(name = "loadContacts", query = "SELECT c FROM ContactEntity c")
})
public class ContactEntity extends BaseEntity {

    // Matched exactly by HibernateContactDao.findByName, and the only column the CSV import
    // requires.
    private String name;

    private String company;

    private String phone;

    private String email;
}
