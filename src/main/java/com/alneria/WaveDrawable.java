package com.alneria;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/** 运行中的状态卡片背景：圆角底色上一道光带从左向右循环扫过，每 periodSec 秒一趟。 */
public class WaveDrawable extends Drawable implements Runnable {
    private static final long FRAME_MS = 33;
    private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint wave = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final int width;
    private final float radiusPx;
    private final long periodMs;
    private long startMs;
    private boolean running = false;

    public WaveDrawable(int width, float radiusPx, float periodSec) {
        this.width = width;
        this.radiusPx = radiusPx;
        this.periodMs = Math.max(1L, (long) (periodSec * 1000));
        bg.setColor(0xFFE3F4EA);
    }

    public void start() {
        if (running) return;
        running = true;
        startMs = SystemClock.uptimeMillis();
        run();
    }

    public void stop() {
        running = false;
        unscheduleSelf(this);
    }

    @Override public void run() {
        invalidateSelf();
        if (running) scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
    }

    @Override public void draw(Canvas canvas) {
        rect.set(getBounds());
        canvas.drawRoundRect(rect, radiusPx, radiusPx, bg);
        float phase = ((SystemClock.uptimeMillis() - startMs) % periodMs) / (float) periodMs;
        float x = rect.left + phase * width;
        wave.setShader(new LinearGradient(x - width / 3f, 0, x, 0,
                0x002E9E5B, 0x662E9E5B, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(Math.max(rect.left, x - width / 3f), rect.top,
                Math.min(rect.right, x), rect.bottom), radiusPx, radiusPx, wave);
    }

    @Override public void setAlpha(int alpha) { bg.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter cf) { bg.setColorFilter(cf); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
