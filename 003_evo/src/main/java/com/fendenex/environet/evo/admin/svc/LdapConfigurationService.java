/*
 * Passes LDAP configuration reads and updates straight to LdapConfigurationDao and returns its DTO
 * unchanged, without validation, caching or transactions of its own.
 */
package com.fendenex.environet.evo.admin.svc;

import com.fendenex.environet.evo.admin.data.LdapConfigurationDao;
import com.fendenex.environet.evo.admin.jaxrs.dto.LdapConfigurationDto;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class LdapConfigurationService {

    private final LdapConfigurationDao ldapConfigurationDao;

    public LdapConfigurationDto getLdapConfiguration() { return ldapConfigurationDao.getLdapConfiguration(); }

    public LdapConfigurationDto updateLdapConfiguration(LdapConfigurationDto ldapConfigurationDto) {
        return ldapConfigurationDao.updateLdapConfiguration(ldapConfigurationDto);
    }
}
