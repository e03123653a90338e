/*
 * Holds a BACnet address as a required network number, a MAC address string and the kind of MAC
 * address, all bound to XML through the fields.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import jakarta.validation.constraints.NotNull;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class BacnetAddress {
    @NotNull
    private Integer networkNumber;
    private String macAddress;

    /**
     * Starts as UNKNOWN rather than null.
     */
    private MacAddressType addressType = MacAddressType.UNKNOWN;


    public static enum MacAddressType {
        UNKNOWN(0),
        ETHERNET(1),
        IP(2),
        MSTP(3);

        private final int value;

        MacAddressType(int value) {
            this.value = value;
        }

        /**
         * Scans the constants in declaration order and returns the first one whose code equals
         * val. An unmatched code, such as 7, falls back to UNKNOWN instead of failing.
         */
        public static MacAddressType getType(int val) {
            for(MacAddressType type:values()) {
                if ( type.value == val) {
                    return type;
                }
            }

            return UNKNOWN;
        }

        /**
         * Passing a null type throws a NullPointerException.
         */
        public static int getValue(MacAddressType type) {
            return type.value;
        }

        public int getValue() {
            return this.value;
        }
    }

}
