-- A deleted contact leaves no dangling reference: the columns that name a contact are cleared.
ALTER TABLE location ADD CONSTRAINT fk_location_contact FOREIGN KEY (contact_id) REFERENCES contact (id) ON DELETE SET NULL;
ALTER TABLE tenant ADD CONSTRAINT fk_tenant_contact FOREIGN KEY (contact_id) REFERENCES contact (id) ON DELETE SET NULL;
ALTER TABLE `group` ADD CONSTRAINT fk_group_contact FOREIGN KEY (contact_id) REFERENCES contact (id) ON DELETE SET NULL;
ALTER TABLE device ADD CONSTRAINT fk_device_contact FOREIGN KEY (contact_id) REFERENCES contact (id) ON DELETE SET NULL;
ALTER TABLE rack ADD CONSTRAINT fk_rack_contact FOREIGN KEY (contact_id) REFERENCES contact (id) ON DELETE SET NULL;
ALTER TABLE rack ADD CONSTRAINT fk_rack_owner FOREIGN KEY (owner_id) REFERENCES contact (id) ON DELETE SET NULL;
ALTER TABLE asset ADD CONSTRAINT fk_asset_contact FOREIGN KEY (contact_id) REFERENCES contact (id) ON DELETE SET NULL;
