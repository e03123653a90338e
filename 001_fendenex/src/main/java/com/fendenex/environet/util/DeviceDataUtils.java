/*
 * Finds and maintains the BDeviceData child that carries a device's identity and metadata. The
 * lookup prefers a slot named "DeviceData" and falls back to the first child of that type. The
 * same lookup serves reading the uuid and re-finding the data after it is moved to another
 * component.
 */
package com.fendenex.environet.util;

import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;

import javax.baja.sys.BComponent;

public class DeviceDataUtils
{
   /**
    * Throws so the class cannot be instantiated, even through reflection.
    */
   private DeviceDataUtils()
   {
      throw new IllegalStateException("Utility class");
   }

   /**
    * Returns null for a null device or when neither a "DeviceData" slot nor any BDeviceData child
    * exists.
    */
   public static BDeviceData getDeviceData(BComponent device)
   {
      BDeviceData deviceData = null;
      if (device == null)
      {
         return deviceData;
      }

      if (device.get("DeviceData") != null)
      {
         deviceData = (BDeviceData)device.get("DeviceData");
      }
      else if (device.getChildren(BDeviceData.class).length > 0)
      {
         deviceData = device.getChildren(BDeviceData.class)[0];
      }
      return deviceData;
   }

   public static String getDeviceUuid(BComponent device)
   {
      if (device == null)
      {
         return null;
      }

      BDeviceData deviceData = null;

      if (device.get("DeviceData") != null)
      {
         deviceData = (BDeviceData)device.get("DeviceData");
      }
      else if (device.getChildren(BDeviceData.class).length > 0)
      {
         deviceData = device.getChildren(BDeviceData.class)[0];
      }
      return deviceData == null ? null : deviceData.getUuid();
   }

   /**
    * Copies only the template fields that are non-null, so a null in the template leaves the
    * current value unchanged.
    */
   public static void UpdateDeviceDataFromTemplate(BDeviceData deviceData, NiagaraComponentDto template)
   {
      if (template.getLocationName() != null)
      {
         deviceData.setLocation(template.getLocationName());
      }

      if (template.getDeviceName() != null)
      {
         deviceData.setDeviceName(template.getDeviceName());
      }
      if (template.getRackName() != null)
      {
         deviceData.setRackName(template.getRackName());
      }
      if (template.getCircuitName() != null)
      {
         deviceData.setCircuitName(template.getCircuitName());
      }

      if (template.getTenantId() != null)
      {
         deviceData.setTenantId(template.getTenantId());
      }

      if (template.getTenantName() != null)
      {
         deviceData.setTenantName(template.getTenantName());
      }
      if (template.getGroupPath() != null)
      {
         deviceData.setGroupPath(template.getGroupPath());
      }
      if (template.getAlarmSourceName() != null)
      {
         deviceData.setAlarmSource(template.getAlarmSourceName());
      }
   }

   /**
    * The uuid and enabled flag are read before the move and then written onto whatever DeviceData
    * the destination yields afterwards. This means the destination ends up carrying the moved
    * values. Nothing happens if the source has no "DeviceData" slot.
    */
   public static void moveDeviceDataToDifferentFolder(BComponent sourceComponent, BComponent destinationComponent)
   {
      BComponent deviceData = (BComponent)sourceComponent.get("DeviceData");
      if (deviceData == null)
         return;

      String uuId = ((BDeviceData)deviceData).getUuid();
      boolean isEnabled = ((BDeviceData)deviceData).getEnabled();
      sourceComponent.remove(deviceData.getName());
      destinationComponent.add("DeviceData", deviceData);
      BDeviceData newDeviceData = DeviceDataUtils.getDeviceData(destinationComponent);
      if (newDeviceData != null)
      {
         newDeviceData.setUuid(uuId);
         newDeviceData.setEnabled(isEnabled);
      }
   }
}
