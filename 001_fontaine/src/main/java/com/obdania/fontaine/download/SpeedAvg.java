/*
 * Smooths a reported speed by holding the last positive value and letting it decay during a pause,
 * then dropping to 0 once the window has passed.
 */
package com.obdania.fontaine.download;

import java.time.Duration;

/**
 * 下载/上传速度平均值(平滑速度值)
 */
public class SpeedAvg {

    private final long windowMs;
    private volatile long lastValTime;
    private volatile long lastVal;


    public SpeedAvg(Duration windowTime) {
        windowMs = windowTime.toMillis();
    }


    public synchronized long push(long speed) {
        long now = System.currentTimeMillis();
        long val, offsetMs = now - lastValTime;
        if (speed > 0) {
            lastVal = speed;
            lastValTime = now;
            val = speed;
        } else if (offsetMs > windowMs) {
            val = 0;
        } else {
            // Within the window, the held value is divided by the whole seconds elapsed: 1000 read
            // 3.5 s later gives 1000 / 3 = 333, and under one second it stays 1000.
            long sec = offsetMs / 1000;
            val = sec < 1 ? lastVal : (lastVal / sec);
        }
        return val;
    }
}
