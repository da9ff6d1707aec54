package com.obdania.fontaine.service.entity;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One page of a list result, page is 1-based.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PageResult<T> {
    private List<T> list;
    private int total;
    private int page;
    private int pageSize;
}
