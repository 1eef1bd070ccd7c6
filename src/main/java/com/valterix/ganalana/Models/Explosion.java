/*
 * Animates a burst of particles for a fixed 20 frames. The constructor spreads the particles round
 * a circle with random jitter and speed. Each update call advances a frame counter, lowers the
 * shared paint's alpha, moves every particle by its own velocity and draws it, until isDead turns
 * true.
 */
package com.valterix.ganalana.Models;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * A burst of particles flying out from one point and fading. Each update moves them one frame and
 * draws them; once every particle has faded the explosion is dead.
 */
public class Explosion {

    private static final int FRAMES = 20;

    private final float[] x, y, dx, dy;
    private final float radius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int frame;

    public Explosion(int particles, int x, int y, Context activity) {
        float density = activity.getResources().getDisplayMetrics().density;
        Random random = new Random();
        this.x = new float[particles];
        this.y = new float[particles];
        this.dx = new float[particles];
        this.dy = new float[particles];
        this.radius = 4 * density;
        for (int i = 0; i < particles; i++) {
            // Evenly spaced angles plus up to 0.5 radians of jitter: with 8 particles, particle 2
            // starts at π/2.
            double angle = 2 * Math.PI * i / particles + random.nextFloat() * 0.5;
            // 4 to 9 density-independent pixels per frame.
            float speed = (4 + random.nextInt(6)) * density;
            this.x[i] = x;
            this.y[i] = y;
            this.dx[i] = (float) (Math.cos(angle) * speed);
            this.dy[i] = (float) (Math.sin(angle) * speed);
        }
        paint.setColor(Color.RED);
    }

    public boolean isDead() {
        return frame >= FRAMES;
    }

    /**
     * The caller must keep calling this once per frame; after the last frame it draws nothing.
     */
    public void update(Canvas canvas) {
        if (isDead()) {
            return;
        }
        frame++;
        // Integer arithmetic: frame 1 gives 255*19/20 = 242, and frame 20 gives 0.
        paint.setAlpha(255 * (FRAMES - frame) / FRAMES);
        for (int i = 0; i < x.length; i++) {
            x[i] += dx[i];
            y[i] += dy[i];
            canvas.drawCircle(x[i], y[i], radius, paint);
        }
    }
}
