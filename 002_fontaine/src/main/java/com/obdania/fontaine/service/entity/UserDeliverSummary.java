/*
 * Holds two size totals, delivered and downloaded, with chained Lombok accessors.
 */
package com.obdania.fontaine.service.entity;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class UserDeliverSummary {
    private long deliveredFileSize;
    private long downloadFileSize;
}
