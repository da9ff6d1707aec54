/*
 * Integer project type codes: automatic analysis is 0 and transfer delivery is 10.
 */
package com.obdania.fontaine.constant;

public class ProjectTypes {
    public final static int TYPE_AUTO_ANALYZE = 0;
    public final static int TYPE_TRANSFER_DELIVERY = 10;
}
