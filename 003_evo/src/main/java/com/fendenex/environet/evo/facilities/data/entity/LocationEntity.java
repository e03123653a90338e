package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.contacts.data.entity.ContactEntity;
import com.fendenex.environet.evo.data.entity.BaseEntity;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A location (site), with its address and contact.
 */
@Entity
@Table(name = "location")
@Data
@EqualsAndHashCode(callSuper = true)
@NamedQueries({
    // Loads every location, with its contact, into the persistence context (used before walking
    // all groups).
    @NamedQuery(name = "loadLocations", query = "SELECT l FROM LocationEntity l LEFT JOIN FETCH l.contact")
})
public class LocationEntity extends BaseEntity {

    // None of these fields has a column constraint set here.
    private String name;

    private String description;

    private String address;

    private String city;

    private String state;

    private String zip;

    // Optional. The loadLocations LEFT JOIN FETCH keeps locations without a contact and loads
    // their contacts in the same query.
    @ManyToOne
    @JoinColumn(name = "contact_id")
    private ContactEntity contact;
}
