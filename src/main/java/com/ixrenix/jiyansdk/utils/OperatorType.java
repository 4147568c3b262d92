package com.ixrenix.jiyansdk.utils;

/**
 * The SIM's carrier. Its string is what the login server receives as "carrier".
 */
public enum OperatorType {
    /**
     * These strings are what the server receives, so changing one changes what is sent.
     */
    CMCC("mobile"), CUCC("unicom"), CTCC("telecom"), UNKNOW("unknow"), NOSIM("nosim");

    private final String value;

    OperatorType(String value) {
        this.value = value;
    }

    /**
     * Any string that names no carrier, null included, gives UNKNOW.
     */
    public static OperatorType getOperatorType(String value) {
        for (OperatorType type : values()) {
            // The comparison is exact and case-sensitive, so "Mobile" gives UNKNOW. Null never
            // matches, so it also gives UNKNOW.
            if (type.value.equals(value)) {
                return type;
            }
        }
        return UNKNOW;
    }

    /**
     * type must not be null.
     */
    public static String getString(OperatorType type) {
        return type.value;
    }
}
