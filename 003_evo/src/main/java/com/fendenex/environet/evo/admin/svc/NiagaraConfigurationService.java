package com.fendenex.environet.evo.admin.svc;

import com.fendenex.common.protocol.snmp.NotificationType;
import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.admin.data.NiagaraConfigurationDao;
import com.fendenex.environet.evo.admin.jaxrs.dto.NiagaraConfigurationDto;
import com.fendenex.environet.evo.admin.jaxrs.dto.TrapSenderDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Validation service for Niagara configurations.  This includes validation and storage of
 * the SNMP configuration options.
 */

@Service
@AllArgsConstructor
public class NiagaraConfigurationService {

    /**
     * Reference to interface implementation
     */
    private final NiagaraConfigurationDao niagaraConfigurationDao;

    /**
     * Gets the niagara configuration.
     *
     * @return niagara configuration.
     */
    public NiagaraConfigurationDto getNiagaraConfiguration() {

        return niagaraConfigurationDao.getNiagaraConfiguration();
    }

    /**
     * Update niagara configuration.
     *
     * @return niagara configuration result
     */
    public NiagaraConfigurationDto updateNiagaraConfiguration(NiagaraConfigurationDto configurationDto) {

        // Validation runs before the DAO call, so an invalid configuration is never stored.
        validateNiagaraConfiguration(configurationDto);

        return niagaraConfigurationDao.updateConfiguration(configurationDto);
    }

    /**
     * Returns trap sender config.
     *
     * @return trap sender config result.
     */
    public TrapSenderDto getTrapSender() {

        return niagaraConfigurationDao.getTrapSender();
    }

    /**
     * Updates trap sender config.
     *
     * @return trap sender result.
     */
    public TrapSenderDto updateTrapSender(TrapSenderDto trapSender) {

        validateTrapSender(trapSender);

        return niagaraConfigurationDao.updateTrapSender(trapSender);
    }

    /**
     * Validates the provided SNMP configuration and throws an exception if any of the
     * parameters are invalid.
     * @param configurationDto
     */
    private void validateNiagaraConfiguration(NiagaraConfigurationDto configurationDto) {

        // Lookups run first; a null result means either no value was given or the text matched no
        // constant, and the checks below tell those two apart.
        final SnmpV3Authentication snmpV3Authentication = CommonUtils.enumLookup(configurationDto.getTrapsV3AuthProtocol(),
                SnmpV3Authentication.class);
        final SnmpV3Privacy snmpV3Privacy = CommonUtils.enumLookup(configurationDto.getTrapsV3PrivProtocol(),
                SnmpV3Privacy.class);

        // validate the configurations
        if (!StringUtils.isNullOrBlank(configurationDto.getTrapsV3AuthProtocol()) &&
                snmpV3Authentication == null) {
            // A non-blank protocol that resolves to no constant is rejected, while a blank or null
            // one is allowed and counts as no authentication.
            throw new InvalidParameterException(MessageKeys.SNMP_V3_INVALID_AUTHENTICATION, configurationDto.getTrapsV3AuthProtocol());
        }

        if (!StringUtils.isNullOrBlank(configurationDto.getTrapsV3PrivProtocol()) &&
                snmpV3Privacy == null) {
            throw new InvalidParameterException(MessageKeys.SNMP_V3_INVALID_PRIVACY, configurationDto.getTrapsV3PrivProtocol());
        }

        // if there is any Authentication option, there has to be a user name
        if (snmpV3Authentication != null && snmpV3Authentication != SnmpV3Authentication.NONE) {

            // A user name is required only when authentication is set and is not NONE.
            String userName = configurationDto.getTrapsV3UserName();
            if (StringUtils.isNullOrBlank(userName)) {
                throw new InvalidParameterException(MessageKeys.SNMP_V3_MISSING_USERNAME);
            }

            // The authentication password is optional.  If the password is not null,
            // it must have at least 8 characters.  The alternative is that it
            // is null, which means we will not be changing it (the original will be kept).
            if (configurationDto.getTrapsV3AuthPassword() != null) {
                // An empty or all-space password is rejected, unlike null, which keeps the stored
                // one.
                if (StringUtils.isNullOrBlank(configurationDto.getTrapsV3AuthPassword())) {
                    throw new InvalidParameterException(MessageKeys.SNMP_V3_MISSING_AUTH_PASSWORD);
                } else if (configurationDto.getTrapsV3AuthPassword().trim().length() < 8) {
                    throw new InvalidParameterException(MessageKeys.SNMP_V3_INVALID_AUTH_PASSWORD, 8);
                }
            }
        }

        // if there is any Privacy option, then an Authentication option must exist
        if (snmpV3Privacy != null && snmpV3Privacy != SnmpV3Privacy.NONE) {
            // Privacy without real authentication is reported with the authentication message and
            // the authentication value, not a privacy message.
            if (snmpV3Authentication == null || snmpV3Authentication == SnmpV3Authentication.NONE) {
                throw new InvalidParameterException(MessageKeys.SNMP_V3_INVALID_AUTHENTICATION, configurationDto.getTrapsV3AuthProtocol());
            }

            // The privacy password is optional.  If the password is not null,
            // it must have at least 8 characters.  The alternative is that it
            // is null, which means we will not be changing it (the original will be kept).
            if (configurationDto.getTrapsV3PrivPassword() != null) {
                if (StringUtils.isNullOrBlank(configurationDto.getTrapsV3PrivPassword())) {
                    throw new InvalidParameterException(MessageKeys.SNMP_V3_MISSING_PRIVACY_PASSWORD);
                } else if (configurationDto.getTrapsV3PrivPassword().trim().length() < 8) {
                    throw new InvalidParameterException(MessageKeys.SNMP_V3_INVALID_PRIVACY_PASSWORD, 8);
                }
            }
        }
    }

    /**
     * Validate configuration of trap sender.
     * @param trapSender
     */
    private void validateTrapSender(TrapSenderDto trapSender) {

        // getEnabled is unboxed here, so a null enabled flag throws a NullPointerException rather
        // than a validation error.
        if (trapSender.getEnabled()) {
            // Address and port are checked only when sending is enabled; a disabled sender may be
            // saved with neither.
            if (StringUtils.isNullOrBlank(trapSender.getIpAddress())) {
                throw new InvalidParameterException(MessageKeys.TRAP_MISSING_IP);
            }

            if (trapSender.getPort() == null) {
                throw new InvalidParameterException(MessageKeys.TRAP_MISSING_PORT);
            }

            // Inform is not available with SNMP v1
            if (trapSender.getNotificationType() == NotificationType.INFORM && trapSender.getVersion() == SnmpVersion.V1) {
                throw new InvalidParameterException(MessageKeys.TRAP_INFORM_NOT_AVAILABLE);
            }

            // A v1 trap is incompatible with SNMP v3
            if (trapSender.getNotificationType() == NotificationType.V1_TRAP && trapSender.getVersion() == SnmpVersion.V3) {
                throw new InvalidParameterException(MessageKeys.TRAP_V3_INCOMPATIBLE);
            }
        }
    }
}
