/*
 * Maps the integer codes stored for batch records to enum constants and back. ofType resolves a
 * code and falls back to a settable default for unknown codes.
 */
package com.obdania.fontaine.constant;

public enum BatchRecordType {
    DELIVERY(3),
    UPLOAD(2),
    DOWNLOAD(1),
    ;

    //region: enum-type-translation
    private final int type;

    BatchRecordType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public static BatchRecordType DEFAULT_TYPE;

    public static BatchRecordType ofType(int type) {
        switch (type) {
            case 1:
                return DOWNLOAD;
            case 2:
                return UPLOAD;
            case 3:
                return DELIVERY;
            default:
                // DEFAULT_TYPE starts null, so codes such as 0 or 4 throw unless some caller has
                // assigned it first.
                if (DEFAULT_TYPE == null) {
                    throw new IllegalArgumentException("unknown batch record type: " + type);
                }
                return DEFAULT_TYPE;
        }
    }
    //endregion
}
