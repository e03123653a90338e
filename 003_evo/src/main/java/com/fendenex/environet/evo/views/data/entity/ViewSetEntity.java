package com.fendenex.environet.evo.views.data.entity;

import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A set of views, owned by whatever holds it (e.g. a group through GroupViewSetEntity). Deleting
 * the set deletes its views.
 */
@Entity
@Table(name = "view_set")
@Data
@EqualsAndHashCode(callSuper = true, exclude = "views")
@ToString(callSuper = true, exclude = "views")
public class ViewSetEntity extends BaseIdentifierEntity {

    /**
     * ViewEntity.viewSet owns the link, and a view dropped from this list is deleted. The list is
     * kept out of equals, hashCode and toString so those calls do not load it.
     */
    @OneToMany(mappedBy = "viewSet", orphanRemoval = true, cascade = CascadeType.ALL)
    private List<ViewEntity> views;
}
