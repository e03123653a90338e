/*
 * Reads and writes the station's BACnet setup through the Niagara BACnet driver. The configuration
 * methods take the first BBacnetNetwork among the children of the station's "Drivers" container
 * and work on its IP network port and local device. The router table and discovery methods find
 * the network through NetworkDriverUtils instead. Updates change only the fields that are non-null
 * in the DTO and then read the configuration back. Router entries are converted in both directions
 * between the driver's address form and the DTO's textual MAC address.
 */
package com.fendenex.environet.niagara.admin.svc;

import com.fendenex.environet.evo.admin.jaxrs.dto.BacnetConfigurationDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetAddress;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetRouterEntryDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetRouterTableDto;
import com.fendenex.environet.util.NetworkDriverUtils;
import com.tridium.bacnet.datatypes.BDeviceDiscoveryConfig;
import com.tridium.bacnet.job.BBacnetDiscoverDevicesJob;
import com.tridium.bacnet.stack.BBacnetPoll;
import com.tridium.bacnet.stack.BBacnetStack;
import com.tridium.bacnet.stack.link.ip.BBacnetIpLinkLayer;
import com.tridium.bacnet.stack.network.BBacnetRouterEntry;
import com.tridium.bacnet.stack.network.BBacnetRouterTable;
import com.tridium.bacnet.stack.network.BNetworkPort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import javax.baja.bacnet.BBacnetNetwork;
import javax.baja.bacnet.datatypes.BBacnetAddress;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.bacnet.datatypes.BBacnetOctetString;
import javax.baja.bacnet.export.BLocalBacnetDevice;
import javax.baja.driver.BDriverContainer;
import javax.baja.sys.BEnum;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;

public class BacnetConfigurationService {

    public BacnetConfigurationService() {
    }

    public BacnetConfigurationDto getBacnetConfiguration() {
        BStation station = Sys.getStation();
        // The cast assumes the Drivers slot holds a BDriverContainer; anything else throws
        // ClassCastException.
        BDriverContainer drivers = (BDriverContainer) station.get("Drivers");
        BBacnetNetwork[] bacnetConfiguration = drivers.getChildren(BBacnetNetwork.class);
        // With several BACnet networks only the first in child order is reported; with none the
        // result is null.
        return bacnetConfiguration.length > 0 ? convertToDto(bacnetConfiguration[0]) : null;
    }

    public BacnetConfigurationDto updateBacnetConfiguration(BacnetConfigurationDto bacnetConfigurationDto) {
        BStation station = Sys.getStation();
        BDriverContainer drivers = (BDriverContainer) station.get("Drivers");
        BBacnetNetwork[] bacnetConfiguration = drivers.getChildren(BBacnetNetwork.class);

        // No BACnet network means nothing is changed and null is returned.
        if (bacnetConfiguration.length == 0) {
            return null;
        }

        BBacnetNetwork bacnetNetwork = bacnetConfiguration[0];
        // The cast assumes the network's comm is a BBacnetStack; its IP port carries the enable
        // flag, poll service, network number and link layer changed below.
        BNetworkPort ipPort = ((BBacnetStack) bacnetNetwork.getBacnetComm()).getNetwork().getIpPort();
        BLocalBacnetDevice bacnetDevice = bacnetNetwork.getLocalDevice();

        if (bacnetConfigurationDto.getBacnetEnabled() != null) {
            ipPort.setEnabled(bacnetConfigurationDto.getBacnetEnabled());
        }

        if (bacnetConfigurationDto.getPollFrequency() != null) {
            BBacnetPoll pollService = ipPort.getPollService();
            // The value is treated as milliseconds, the same unit getMillis reports when reading,
            // so 5000 sets a 5-second slow poll rate.
            pollService.setSlowRate(BRelTime.make(bacnetConfigurationDto.getPollFrequency()));
        }

        if (bacnetConfigurationDto.getObjectId() != null) {
            // keep the device's object type, take only the instance number from the request
            int objectType = bacnetDevice.getObjectId().getObjectType();
            BBacnetObjectIdentifier objectId = BBacnetObjectIdentifier.makeId(bacnetConfigurationDto.getObjectId());
            int instanceNumber =  objectId.getInstanceNumber();
            // The object type always comes from the device's current identifier; the request can
            // change only the instance number.
            bacnetDevice.setObjectId(BBacnetObjectIdentifier.make(objectType, instanceNumber));
        }

        if (bacnetConfigurationDto.getNetworkNumber() != null) {
            ipPort.setNetworkNumber(bacnetConfigurationDto.getNetworkNumber());
        }

        if (bacnetConfigurationDto.getAdapter() != null) {
            // The DTO names an adapter by display tag; it is matched against each value in the
            // link layer's adapter range, and the first match is set.
            BEnum adapterEnum = ((BBacnetIpLinkLayer) ipPort.getLink()).getAdapter();
            int[] ordinals = adapterEnum.getRange().getOrdinals();

            for (int ordinal : ordinals) {
                BEnum adapter = adapterEnum.getRange().get(ordinal);
                // No match leaves the adapter unchanged without any error, so a misspelled tag is
                // silently ignored.
                if (bacnetConfigurationDto.getAdapter().equals(adapter.getDisplayTag(null))) {
                    ((BBacnetIpLinkLayer) ipPort.getLink()).setAdapter(adapter);
                    break;
                }
            }
        }

        // Reading back instead of echoing the DTO gives the caller the port's status and fault
        // cause after the changes.
        return getBacnetConfiguration();
    }

    public BacnetRouterTableDto getBacnetRoutingTable() {
        BBacnetRouterTable bBacnetRouterTable = getBacnetRouterTable();

        // One DTO per BBacnetRouterEntry child, in child order; an empty table gives an empty
        // entry list.
        BBacnetRouterEntry[] entries = bBacnetRouterTable.getChildren(BBacnetRouterEntry.class);

        return convertToDtos(entries);
    }

    public BacnetRouterEntryDto addBacnetRoutingEntity(BacnetRouterEntryDto entry){
        BBacnetRouterTable bBacnetRouterTable = getBacnetRouterTable();
        // A fresh entry is filled from the DTO: the DNET, then the router address's network
        // number, address type and MAC bytes.
        BBacnetRouterEntry bRouterEntry = new BBacnetRouterEntry();
        bRouterEntry.setDnet(entry.getDnet());
        // This address belongs to the new entry and is modified in place before the entry is
        // added.
        BBacnetAddress bAddress = bRouterEntry.getRouterAddress();
        bAddress.setNetworkNumber(entry.getRouterAddress().getNetworkNumber());
        bAddress.setAddressType(BacnetAddress.MacAddressType.getValue(entry.getRouterAddress().getAddressType()));
        int addressTokensCount = new StringTokenizer(entry.getRouterAddress().getMacAddress(), ".: ").countTokens();
        // The address type is read back from bAddress after being set above, so the text is parsed
        // using the type the request asked for.
        bAddress.setMacAddress(BBacnetOctetString.make(BBacnetAddress.stringToBytes(bAddress.getAddressType(), addressTokensCount, entry.getRouterAddress().getMacAddress())));
        bBacnetRouterTable.doAddRouter(bRouterEntry);
        // Returns the request DTO, so port id, port info and router status are not filled in.
        return entry;
    }

    public void deleteBacnetRouterEntity(String routerDnet){
        BBacnetRouterTable bBacnetRouterTable = getBacnetRouterTable();
        // BInteger.make turns the DNET text into the value doRemoveRouter takes.
        bBacnetRouterTable.doRemoveRouter(BInteger.make(routerDnet));
    }

    private BBacnetRouterTable getBacnetRouterTable() {
        BBacnetNetwork bacnetDeviceNetworkContainer = (BBacnetNetwork) NetworkDriverUtils.getNetworkByClass(BBacnetNetwork.class);
        // Casts the comm to BBacnetStack and takes the router table held by its network layer.
        return ((BBacnetStack) bacnetDeviceNetworkContainer.getBacnetComm()).getNetwork().getRouterTable();
    }

    public void triggerDeviceDiscovery(Context context){
        BBacnetNetwork bacnetDeviceNetworkContainer = (BBacnetNetwork) NetworkDriverUtils.getNetworkByClass(BBacnetNetwork.class);
        // Each call builds a new job with a default BDeviceDiscoveryConfig and runs it via doRun
        // with the caller's context.
        BBacnetDiscoverDevicesJob discoveryJob = new BBacnetDiscoverDevicesJob(bacnetDeviceNetworkContainer, new BDeviceDiscoveryConfig());
        discoveryJob.doRun(context);
    }

    private BacnetRouterTableDto convertToDtos(BBacnetRouterEntry routerEntry[]) {
        List<BacnetRouterEntryDto> entryDtos = Arrays.stream(routerEntry)
                .map(this::convertToDto).collect(Collectors.toList());
        BacnetRouterTableDto bacnetRouterTableDto = new BacnetRouterTableDto();
        bacnetRouterTableDto.setEntries(entryDtos);
        return bacnetRouterTableDto;
    }

    private BacnetRouterEntryDto convertToDto(BBacnetRouterEntry routerEntry){
        BacnetRouterEntryDto entry = new BacnetRouterEntryDto();
        // A null entry yields an empty DTO rather than null, so the list length matches the number
        // of children.
        if(routerEntry!=null) {
            entry.setDnet(routerEntry.getDnet());
            entry.setPortId(routerEntry.getPortId());
            entry.setPortInfo(routerEntry.getPortInfo());
            BacnetAddress bacnetAddress = new BacnetAddress();
            bacnetAddress.setNetworkNumber(routerEntry.getRouterAddress().getNetworkNumber());
            // MAC bytes are turned back into text using the entry's own address type, the reverse
            // of the parsing done when adding.
            bacnetAddress.setMacAddress(BBacnetAddress.bytesToString(routerEntry.getRouterAddress().getAddressType(), routerEntry.getRouterAddress().getMacAddress().getAddr()));
            bacnetAddress.setAddressType(BacnetAddress.MacAddressType.getType(routerEntry.getRouterAddress().getAddressType()));
            entry.setRouterAddress(bacnetAddress);
            entry.setRouterStatus(routerEntry.getRouterStatus().toString());
        }

        return entry;
    }

    private BacnetConfigurationDto convertToDto(BBacnetNetwork bacnetNetwork){
            BacnetConfigurationDto bacnetDto = null;
            // The only caller passes an existing array element, yet null is still mapped to a null
            // DTO.
            if(bacnetNetwork != null){
                bacnetDto = new BacnetConfigurationDto();

                BNetworkPort ipPort = ((BBacnetStack) bacnetNetwork.getBacnetComm()).getNetwork().getIpPort();

                BEnum adapterEnum = ((BBacnetIpLinkLayer) ipPort.getLink()).getAdapter();

                int[] ordinals = adapterEnum.getRange().getOrdinals();

                List<String> adapters = new ArrayList<>();

                for (int ordinal : ordinals) {
                    // Every display tag in the adapter range is listed; these are the strings
                    // updateBacnetConfiguration matches a requested adapter against.
                    adapters.add(adapterEnum.getRange().get(ordinal).getDisplayTag(null));
                }

                // The current adapter is looked up by its ordinal in the same range, giving the
                // same tag form as the list.
                bacnetDto.setAdapter(adapterEnum.getRange().get(adapterEnum.getOrdinal()).getDisplayTag(null));
                bacnetDto.setAdapters(adapters);
                bacnetDto.setBacnetEnabled(ipPort.getEnabled());
                bacnetDto.setPollFrequency(ipPort.getPollService().getSlowRate().getMillis());
                // Only the instance number is exposed; the object type stays with the device.
                bacnetDto.setObjectId(bacnetNetwork.getLocalDevice().getObjectId().getInstanceNumber());
                bacnetDto.setNetworkNumber(ipPort.getNetworkNumber());
                bacnetDto.setStatus(ipPort.getStatus().toString());
                // BacnetConfigurationResource checks this field after an update to decide whether
                // to apply the configuration a second time.
                bacnetDto.setFaultCause(ipPort.getFaultCause());
            }

            return bacnetDto;
    }

}
