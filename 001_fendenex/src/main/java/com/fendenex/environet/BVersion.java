/*
 * Holds a dotted version string as a struct property and orders versions numerically. Each
 * constructor parses the string into a three-part integer array. compareTo parses both strings
 * again and compares them part by part.
 */
package com.fendenex.environet;

import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BVersion
        extends BStruct implements Comparable {

////////////////////////////////////////////////////////////////
// Property "version"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code version} property.
     *
     * @see com.fendenex.environet.BVersion#getVersion
     * @see com.fendenex.environet.BVersion#setVersion
     */
    public static final Property version = newProperty(1, "0.0.0", null);

    /**
     * Get the {@code version} property.
     *
     * @see com.fendenex.environet.BVersion#version
     */
    public String getVersion() {
        return getString(version);
    }

    /**
     * Set the {@code version} property.
     *
     * @see com.fendenex.environet.BVersion#version
     */
    public void setVersion(String v) {
        setString(version, v, null);
    }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BVersion.class);

    /**
     * getNumVersion returns this array as of the last constructor or compareTo call, not as of any
     * later setVersion.
     */
    private Integer[] numVersion;
    public static int DEFAULT_SUB_VERSION_NUM = 0;

    public BVersion() {
        this.numVersion = BVersion.convertToNumericVersion(getVersion());
    }

    public BVersion(String version) {
        if (version == null) {
            // A null argument falls back to the property default, "0.0.0".
            version = BVersion.version.getDefaultValue().toString();
        }
        setVersion(version);
        this.numVersion = BVersion.convertToNumericVersion(version);
    }

    public static Integer[] convertToNumericVersion(String versionStr) {
        if (versionStr == null) {
            throw new IllegalArgumentException("Version cannot be null.");
        }
        // The result always has exactly three parts. Tokens past the third are ignored, and
        // missing or empty tokens become DEFAULT_SUB_VERSION_NUM. For example, "4.10" gives
        // [4,10,0] and "1..2" gives [1,0,2]. A non-numeric token makes parseInt throw
        // NumberFormatException.
        Integer[] numericVersion = new Integer[3];
        String[] versionTokens = versionStr.split("\\.");
        for (int i = 0; i < numericVersion.length; i++) {
            if (versionTokens.length > i) {
                if (!versionTokens[i].isEmpty()) {
                    numericVersion[i] = Integer.parseInt(versionTokens[i]);
                } else {
                    numericVersion[i] = DEFAULT_SUB_VERSION_NUM;
                }
            } else {
                numericVersion[i] = DEFAULT_SUB_VERSION_NUM;
            }
        }
        return numericVersion;
    }

    public Integer[] getNumVersion() {
        return this.numVersion;
    }

    @Override
    public int compareTo(Object o) {
        BVersion oVer = (BVersion) o;
        // The stored string is parsed again so the comparison uses its current value, not the
        // cached array.
        this.numVersion = BVersion.convertToNumericVersion(getVersion());
        int comparator = 0;
        // Identical strings return 0 without parsing. Different strings can also return 0, since
        // "4.1" and "4.1.0" both parse to [4,1,0].
        if (!getVersion().equals(oVer.getVersion())) {
            Integer[] o2 = BVersion.convertToNumericVersion(oVer.getVersion());
            int length = this.numVersion.length;
            if (o2.length > length) {
                length = o2.length;
            }
            for (int i = 0; i < length; i++) {
                int val1 = 0;
                int val2 = 0;
                if (this.numVersion.length > i) {
                    val1 = this.numVersion[i];
                }
                if (o2.length > i) {
                    val2 = o2[i];
                }
                // Parts are compared as numbers, not text, so "4.9" against "4.10" yields -1 (9 <
                // 10). The first unequal part decides the result.
                if (val1 < val2) {
                    comparator = -1;
                    break;
                } else if (val1 > val2) {
                    comparator = 1;
                    break;
                }
            }
        }
        return comparator;
    }

    @Override
    public String getTypeDisplayName(Context context) {
        // The version string itself is shown as the type display name.
        return getVersion();
    }
}
