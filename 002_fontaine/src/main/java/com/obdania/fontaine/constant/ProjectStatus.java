/*
 * Short-typed project status codes. From REGISTERED on they step by 10, so any comparison by value
 * depends on this numbering, and a new state needs an unused value.
 */
package com.obdania.fontaine.constant;

public class ProjectStatus {

    public final static short STATUS_CREATE = 0;

    public final static short STATUS_TRANSFER = 1;

    public final static short STATUS_REGISTERED = 10;

    public final static short STATUS_ANALYZING = 20;

    public final static short STATUS_ANALYZED = 30;

    public final static short STATUS_AUDITED = 40;

    public final static short STATUS_AUDITING = 50;

    public final static short STATUS_DELIVERED = 60;

    public final static short STATUS_FREEZE = 70;

    public final static short STATUS_DELETE = 80;
}
