/*
 * Reads and writes the station's SNMP settings: the SNMP network's enabled flag, the trap receiver
 * with its SNMPv3 credentials, and the first SNMP recipient under the alarm service, which sends
 * alarms as traps. Each get method finds the Baja component and copies its values into a DTO. Each
 * update method writes DTO values into the components, then calls the matching get method, so the
 * caller receives the stored state rather than its own request. Passwords are written as BPassword
 * values but are never copied back into either DTO.
 */
package com.fendenex.environet.niagara.admin.svc;

import com.fendenex.common.protocol.snmp.NotificationType;
import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.environet.alarm.BEnvironetSnmpRecipient;
import com.fendenex.environet.evo.admin.jaxrs.dto.NiagaraConfigurationDto;
import com.fendenex.environet.evo.admin.jaxrs.dto.TrapSenderDto;
import com.fendenex.environet.snmp.BEnvironetSnmpNetwork;
import com.fendenex.environet.snmp.parameters.BSnmpNotificationType;
import com.fendenex.environet.snmp.parameters.BSnmpParameters;
import com.fendenex.environet.snmp.parameters.BSnmpV3Authentication;
import com.fendenex.environet.snmp.parameters.BSnmpV3Parameters;
import com.fendenex.environet.snmp.parameters.BSnmpV3Privacy;
import com.fendenex.environet.snmp.parameters.BSnmpV3SecurityLevel;
import com.fendenex.environet.snmp.traps.BEnvironetTrapReceiver;
import com.fendenex.environet.snmp.traps.BEnvironetV3TrapConfiguration;
import com.fendenex.environet.util.AlarmUtils;

import javax.baja.alarm.BAlarmService;
import javax.baja.driver.BDriverContainer;
import javax.baja.security.BPassword;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;

public class NiagaraConfigurationService
{
   public NiagaraConfigurationDto getConfiguration()
   {
      // The network is found by slot names, from the station to "Drivers" to
      // "EnvironetSnmpNetwork"; a component of another type at either slot fails the cast.
      BStation station = Sys.getStation();
      BDriverContainer drivers = (BDriverContainer)station.get("Drivers");
      BEnvironetSnmpNetwork snmpNetwork = (BEnvironetSnmpNetwork)drivers.get("EnvironetSnmpNetwork");
      return convertToDto(snmpNetwork);
   }
   
   /**
    * Partial update: a null DTO field leaves the stored value as it is, so a client can send only
    * the fields it changes.
    */
   public NiagaraConfigurationDto updateConfiguration(NiagaraConfigurationDto configurationDto)
   {
      BStation station = Sys.getStation();
      BDriverContainer drivers = (BDriverContainer)station.get("Drivers");
      BEnvironetSnmpNetwork snmpNetwork = (BEnvironetSnmpNetwork)drivers.get("EnvironetSnmpNetwork");
      BEnvironetTrapReceiver trapReceiver = snmpNetwork.getEnvironetTrapReceiver();
      BEnvironetV3TrapConfiguration v3Traps = trapReceiver.getEnvironetV3TrapConfiguration();

      // Starts true, so the receiver restarts after any update, even one that changes nothing;
      // only a change of trapsEnabled clears it.
      boolean restartTrapReceiver = true;
      if (configurationDto.getSnmpEnabled() != null)
         snmpNetwork.setEnabled(configurationDto.getSnmpEnabled());
      if (configurationDto.getTrapsPort() != null)
         trapReceiver.setPort(configurationDto.getTrapsPort());
      if (configurationDto.getTrapsThreads() != null)
         trapReceiver.setTrapsThreads(configurationDto.getTrapsThreads());
      if (configurationDto.getTrapsV3UserName() != null)
         v3Traps.setUserName(configurationDto.getTrapsV3UserName());
      if (configurationDto.getTrapsV3AuthProtocol() != null)
         v3Traps.setAuthProtocol(configurationDto.getTrapsV3AuthProtocol());         
      if (configurationDto.getTrapsV3AuthPassword() != null)
         v3Traps.setAuthPassword(BPassword.make(configurationDto.getTrapsV3AuthPassword()));
      if (configurationDto.getTrapsV3PrivProtocol() != null)
         v3Traps.setPrivProtocol(configurationDto.getTrapsV3PrivProtocol());
      if (configurationDto.getTrapsV3PrivPassword() != null)
         v3Traps.setPrivPassword(BPassword.make(configurationDto.getTrapsV3PrivPassword()));
      // Set after the other values, since a change of it starts or stops the receiver at once.
      if (configurationDto.getTrapsEnabled() != null) {
          // if trapsEnabled was changed, then don't restart the receiver
         if (configurationDto.getTrapsEnabled().booleanValue() != trapReceiver.getEnabled()) restartTrapReceiver = false;
         trapReceiver.setEnabled(configurationDto.getTrapsEnabled());
      }
      // Example: the receiver is enabled and the DTO sends trapsEnabled false, so the flag is
      // cleared and setEnabled alone stops it; if the DTO sends true, or omits the field, the
      // restart picks up the new port, thread count and v3 values.
      if (restartTrapReceiver) trapReceiver.doRestartTrapReceiver();

      // Re-reading means the result shows values exactly as the components stored them.
      return getConfiguration();
   }
   
   /**
    * A null network gives a null DTO rather than an exception; the two v3 passwords are not copied
    * into the result.
    */
   public static NiagaraConfigurationDto convertToDto(BEnvironetSnmpNetwork snmpNetwork)
   {
      NiagaraConfigurationDto configurationDto = null;
      
      if (snmpNetwork != null)
      {
         configurationDto =  new NiagaraConfigurationDto();
         configurationDto.setSnmpEnabled(snmpNetwork.getEnabled());

         BEnvironetTrapReceiver trapReceiver = snmpNetwork.getEnvironetTrapReceiver();
         configurationDto.setTrapsEnabled(trapReceiver.getEnabled());
         configurationDto.setTrapsPort(trapReceiver.getPort());
         configurationDto.setTrapsThreads(trapReceiver.getTrapsThreads());
         
         BEnvironetV3TrapConfiguration v3Traps = trapReceiver.getEnvironetV3TrapConfiguration();
         configurationDto.setTrapsV3UserName(v3Traps.getUserName());
         configurationDto.setTrapsV3AuthProtocol(v3Traps.getAuthProtocol());
         configurationDto.setTrapsV3PrivProtocol(v3Traps.getPrivProtocol());
      }
         
      return configurationDto;
   }
   
   /**
    * Returns the first SNMP recipient found under the alarm service.
    *
    * @return EnvironetSnmpRecipient, or null if there is none
    */
   public static BEnvironetSnmpRecipient getNiagaraTrapSender() {
      BAlarmService alarmService = AlarmUtils.getAlarmService();
      // Only recipients of this class are returned; when several exist, the first one in the
      // returned array is used.
      BEnvironetSnmpRecipient[] snmpRecipients = (BEnvironetSnmpRecipient[]) alarmService.getChildren(BEnvironetSnmpRecipient.class);
      if (snmpRecipients.length > 0) {
         return snmpRecipients[0];
      }
      return null;
   }
   
   public TrapSenderDto getTrapSender()
   {
      BEnvironetSnmpRecipient snmpRecipient = getNiagaraTrapSender();
      TrapSenderDto trapSender = null;
      // Null is returned when the alarm service has no SNMP recipient.
      if (snmpRecipient != null) trapSender = convertSnmpRecipientToDto(snmpRecipient);
      return trapSender;
   }

   /**
    * The template must be complete: apart from the two passwords, every field is written without a
    * null check, and a null version, notification type or v3 protocol throws a
    * NullPointerException; with no recipient nothing is written and null is returned.
    */
   public TrapSenderDto updateTrapSender(TrapSenderDto template)
   {
      BEnvironetSnmpRecipient snmpRecipient = getNiagaraTrapSender();
      
      if (snmpRecipient != null)
      {
         snmpRecipient.setSendTrap(template.getEnabled());
         BSnmpParameters trapParameters = snmpRecipient.getTrapRecipient();
         trapParameters.setIpAddress(template.getIpAddress());
         trapParameters.setPort(template.getPort());
         trapParameters.setCommunity(template.getCommunity());
         // The timeout is taken as milliseconds, matching getMillis in convertSnmpRecipientToDto,
         // so 5000 is stored as five seconds.
         trapParameters.setTimeout(BRelTime.make(template.getTimeout()));
         trapParameters.setSnmpVersion(template.getVersion().getVersion());
   
         // Notification Type
         switch (template.getNotificationType()) {
            case V1_TRAP:
               snmpRecipient.setNotificationType(BSnmpNotificationType.v1Trap);
               break;
            case TRAP:
               snmpRecipient.setNotificationType(BSnmpNotificationType.trap);
               break;
            case INFORM:
               snmpRecipient.setNotificationType(BSnmpNotificationType.inform);
               break;
           // Any other notification type leaves the stored type unchanged.
           default:
              break;
         }
   
         // V3 Parameters
         BSnmpV3Parameters v3Parameters = trapParameters.getV3Params();
         v3Parameters.setUserName(template.getV3UserName());
         // The enum constant's name, lowercased, selects the Baja tag, so NONE becomes "none"; the
         // privacy line below uses the same rule.
         v3Parameters.setAuthentication(BSnmpV3Authentication.make(template.getV3AuthProtocol().name().toLowerCase()));
         v3Parameters.setPrivacy(BSnmpV3Privacy.make(template.getV3PrivProtocol().name().toLowerCase()));
         // if passwords are null, then leave them as they are
         if (template.getV3AuthPassword() != null) v3Parameters.setAuthPassword(BPassword.make(template.getV3AuthPassword()));
         if (template.getV3PrivPassword() != null) v3Parameters.setPrivacyPassword(BPassword.make(template.getV3PrivPassword()));
   
         // The security level follows the two protocols: auth and privacy give authPriv, auth
         // alone gives authNoPriv, and anything else gives noAuthNoPriv, even when privacy is set
         // while auth is NONE.
         if (template.getV3AuthProtocol() != SnmpV3Authentication.NONE && template.getV3PrivProtocol() != SnmpV3Privacy.NONE) {
            v3Parameters.setSecurityLevel(BSnmpV3SecurityLevel.authPriv);
         } else if (template.getV3AuthProtocol() != SnmpV3Authentication.NONE) {
            v3Parameters.setSecurityLevel(BSnmpV3SecurityLevel.authNoPriv);
         } else {
            v3Parameters.setSecurityLevel(BSnmpV3SecurityLevel.noAuthNoPriv);
         }
      }
      return getTrapSender();
   }

   /**
    * Reverses updateTrapSender: the timeout is turned back into milliseconds, and the notification
    * type stays unset if it matches none of the three known types.
    */
   public TrapSenderDto convertSnmpRecipientToDto(BEnvironetSnmpRecipient recipient)
   {
      TrapSenderDto trapSenderDto = new TrapSenderDto();
      trapSenderDto.setEnabled(recipient.getSendTrap());
      BSnmpParameters trapParameters = recipient.getTrapRecipient();
      trapSenderDto.setIpAddress(trapParameters.getIpAddress());
      trapSenderDto.setPort(trapParameters.getPort());
      trapSenderDto.setCommunity(trapParameters.getCommunity());
      trapSenderDto.setTimeout(trapParameters.getTimeout().getMillis());
      trapSenderDto.setVersion(SnmpVersion.lookup(trapParameters.getSnmpVersion()));

      BSnmpV3Parameters v3Parameters = trapParameters.getV3Params();
      trapSenderDto.setV3UserName(v3Parameters.getUserName());
      trapSenderDto.setV3AuthProtocol(v3Parameters.getAuthentication().toSnmpV3Authentication());
      trapSenderDto.setV3PrivProtocol(v3Parameters.getPrivacy().toSnmpV3Privacy());
         
      BSnmpNotificationType notificationType = recipient.getNotificationType();
      if (BSnmpNotificationType.v1Trap.equals(notificationType)) {
         trapSenderDto.setNotificationType(NotificationType.V1_TRAP);
      } else if (BSnmpNotificationType.trap.equals(notificationType)) {
         trapSenderDto.setNotificationType(NotificationType.TRAP);
      } else if (BSnmpNotificationType.inform.equals(notificationType)) {
         trapSenderDto.setNotificationType(NotificationType.INFORM);
      }
      return trapSenderDto;
   }

}
