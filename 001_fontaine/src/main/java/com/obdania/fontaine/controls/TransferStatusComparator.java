/*
 * Orders download rows by a rank derived from each row's integer status, so the result depends on
 * the numeric values of the status constants. If either row is null, the pair compares equal.
 */
package com.obdania.fontaine.controls;

import com.obdania.fontaine.entity.DownloadTableItemEntity;

import java.util.Comparator;

/**
 * TransferStatusComparator: 文件传输状态比较器, 注意, 此排序需要依赖传输状态常量的值.
 */
public class TransferStatusComparator implements Comparator<DownloadTableItemEntity> {
    @Override
    public int compare(DownloadTableItemEntity o1, DownloadTableItemEntity o2) {
        if (o1 == null || o2 == null) {
            return 0;
        }
        int status1 = o1.getStatus();
        int status2 = o2.getStatus();
        int val1 = getStatusValue(status1);
        int val2 = getStatusValue(status2);
        return Integer.compare(val1, val2);
    }

    /**
     * 获取状态值, 注意此排序需要依赖传输状态常量的值
     * */
    private int getStatusValue(int status) {
        int val = 0;
        // Below 100 the rank is status+101, from 300 it is status+10, otherwise status−100: 150
        // becomes 50, 50 becomes 151, and 300 becomes 310.
        if (status < 100) {
            val = status + 100 + 1;
        } else if (status >= 300) {
            val = status + 10;
        } else {
            val = status - 100;
        }
        return val;
    }
}
