package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.contacts.data.entity.ContactEntity;
import com.fendenex.environet.evo.data.entity.BaseEntity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A tenant: its name, tenant id, address and contact, the circuits assigned to it, its custom
 * fields, and the collection holding its points (the power allocations and KPI tags).
 */
@Entity
@Table(name = "tenant")
@Data
@EqualsAndHashCode(callSuper = true, exclude = {"collection", "circuits"})
@ToString(callSuper = true, exclude = {"collection", "circuits"})
public class TenantEntity extends BaseEntity {

    private String name;

    // The customer's own identifier, separate from the base entity id; findByTenantId looks
    // tenants up by it.
    private String tenantId;

    private String addressLine1;

    private String addressLine2;

    private String addressLine3;

    // No cascade is set, so deleting the tenant leaves the contact in place.
    @ManyToOne
    @JoinColumn(name = "contact_id")
    private ContactEntity contact;

    // The tenant owns its collection; deleting the tenant deletes the collection and its points.
    @OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "collection_id")
    private CollectionEntity collection;

    // The link is kept by CircuitEntity.tenant; this side only reads it.
    @OneToMany(mappedBy = "tenant")
    private List<CircuitEntity> circuits;

    // One-way link: the tenant_id column lives in tenant_custom_field, and removing a field from
    // this list deletes its row.
    @OneToMany(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "tenant_id", referencedColumnName = "id")
    private List<TenantCustomField> customFields;

    // Gives the tenant's custom field values their own table, since CustomFieldEntity is mapped
    // with none.
    @Entity
    @Table(name = "tenant_custom_field")
    @NoArgsConstructor
    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class TenantCustomField extends CustomFieldEntity {
    }
}
