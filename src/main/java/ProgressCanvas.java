/*
 * Shows a full-screen loading screen with a growing arc and a stepping highlight, animated by a
 * background thread. The thread advances a time counter, requests a repaint and waits until paint
 * clears repaintPending. tick is synchronized, so advancing and painting never overlap. When the
 * gauge reaches 100 the thread resets it, deactivates the screen and shows target. showNotify
 * starts or resumes the thread and hideNotify stops it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressCanvas extends Canvas implements Runnable {
    private int width;
    private int height;

    private int centerx;
    private int centery;

    public Gauge gauge;

    private Display display;

    private Thread animThread;

    private volatile boolean running;

    private volatile boolean repaintPending;

    private long last;

    /**
     * Milliseconds since the last loop pass, capped at 100, and added to localtime by tick.
     */
    private int frameDelta = 0;

    private int blink;

    private boolean show;

    public boolean active;

    private Image intro;

    private Image block;
    private Image blueblock;

    /**
     * Animation clock in milliseconds, wrapped to 0 once it passes 2000.
     */
    private int localtime;

    public String message = "";

    public CardCanvas menu;

    /**
     * These are static, so colors copied from a menu persist across instances.
     */
    private static int backgroundColor = 0xFFFFFF;
    private static int arcFillColor = 0x7DFF00;
    private static int arcOutlineColor = 0x7DFF00;

    public Displayable target;

    /**
     * The thread created here is never started; showNotify replaces it with a started one. If an
     * image fails to load, its field stays null.
     */
    public ProgressCanvas(Display display) {
        super();

        setFullScreenMode(true);

        width = getWidth();
        height = getHeight();

        centerx = width / 2;
        centery = height / 2;

        gauge = new Gauge("Loading Bar", false, 100, 0);

        this.display = display;
        this.animThread = new Thread(this);

        this.active = true;

        try {
            intro = Image.createImage("/title.png");
            block = Image.createImage("/greyblocks.png");
            blueblock = Image.createImage("/blueblock.png");
        } catch (Exception e) {
        }
    }

    private void drawScreen(Graphics g) {
        width = getWidth();
        height = getHeight();

        g.setColor(backgroundColor);
        g.fillRect(0, 0, width, height);

        g.setColor(arcOutlineColor);

        g.drawArc(centerx - 2 - 37, centery - 2 - 37, 79, 79,
                180, 360);

        g.setColor(arcOutlineColor);
        // Once the attached menu's screenState is nonzero, its colors are adopted and the message
        // is wrapped to the screen width and drawn two font lines from the top.
        if (menu != null) {
            if (menu.screenState != 0) {
                backgroundColor = menu.backgroundColor;
                arcFillColor = menu.highlightColor;
                arcOutlineColor = menu.highlightColor;
                message = CardCanvas.wrapText(message, width - 15);
                CardCanvas.drawText(g, message, centerx, CardCanvas.fontHeight * 2,
                        Graphics.HCENTER | Graphics.TOP);
            }
        }

        // The fill grows clockwise from the top by 45 degrees per 250 ms. At localtime 600 it
        // sweeps -135 degrees, and past 1750 it is a full -360 circle.
        int arcAngle = -45;

        if (localtime > 250) {
            arcAngle -= 45;
        }
        if (localtime > 500) {
            arcAngle -= 45;
        }
        if (localtime > 750) {
            arcAngle -= 45;
        }
        if (localtime > 1000) {
            arcAngle -= 45;
        }
        if (localtime > 1250) {
            arcAngle -= 45;
        }
        if (localtime > 1500) {
            arcAngle -= 45;
        }
        if (localtime > 1750) {
            System.gc();
            arcAngle -= 45;
        }
        g.setColor(arcFillColor);

        g.fillArc(centerx - 37, centery - 37, 75, 75, 90, arcAngle);

        if (active) {

            if (intro != null) {
                g.drawImage(intro, centerx, centery, Graphics.HCENTER
                        | Graphics.VCENTER);
            }

            // The highlight steps 22 pixels right every 300 ms: left slot below 300, middle slot
            // for 300..599, right slot for 600..899, and none from 900.
            int x = centerx - block.getWidth() / 2;

            g.drawImage(block, x, 293,
                    Graphics.LEFT | Graphics.TOP);

            if (localtime < 300) {
                g.drawImage(blueblock, x - 6, 287, Graphics.LEFT
                        | Graphics.TOP);
            } else if (localtime >= 600) {

                if (localtime < 900) {
                    g.setColor(0x7DFF00);
                    g.drawImage(blueblock, x - 6 + 22 + 22, 287,
                            Graphics.LEFT | Graphics.TOP);

                }

                return;
            } else {
                g.setColor(0x7DFF00);
                g.drawImage(blueblock, x - 6 + 22, 287, Graphics.LEFT
                        | Graphics.TOP);
                return;
            }
        } else {
            // When inactive, the image references are dropped and only the background and arcs are
            // drawn.
            if (intro != null) {
                intro = null;
            }

            if (block != null) {
                block = null;
            }
            if (blueblock != null) {
                blueblock = null;
            }

            return;
        }

    }

    private void paintSplash(Graphics g) {
        drawScreen(g);
    }

    private void advanceAnimation(long delta) {
        localtime += delta;

        if (localtime > 2000) {
            localtime = 0;
        }

    }

    public final void paint(Graphics g) {
        tick(g);
    }

    /**
     * Sleeps in 33 ms steps until paint clears repaintPending or the canvas is hidden, and stops
     * itself once the gauge reaches 100.
     */
    public final void run() {
        try {
            Thread.sleep(33);
        } catch (InterruptedException ie) {
        }
        last = System.currentTimeMillis();
        while (running) {
            if (gauge.getValue() >= 100) {
                running = false;

            }
            frameDelta = (int) (System.currentTimeMillis() - last);
            blink += frameDelta;
            if (blink > 166) {
                blink = 0;
                show = !show;
            }
            // Capping at 100 ms means a long stall moves the animation by at most that much.
            if (frameDelta > 100) {
                frameDelta = 100;
            }
            last = System.currentTimeMillis();
            tick(null);
            if (running) {
                repaintPending = true;
                repaint();
                try {
                    // wait until paint has run or the canvas is hidden
                    while (repaintPending && running) {
                        Thread.sleep(33);
                    }
                } catch (InterruptedException e) {
                }
            }
        }
        // Only a finished gauge switches screens; a loop stopped by hideNotify leaves the display
        // alone.
        if (!running && gauge.getValue() >= 100) {
            gauge.setValue(0);
            active = false;
            display.setCurrent(target);
        }
    }

    /**
     * A null Graphics advances the clock, and a real one paints. Paint errors are swallowed so
     * repaintPending is still cleared and run never waits forever.
     */
    private synchronized void tick(Graphics g) {
        if (g == null) {
            advanceAnimation(frameDelta);
        } else {
            try {
                paintSplash(g);
            } catch (Exception ignored) {
            }
            repaintPending = false;
        }
    }

    /**
     * Recenters for the current size, then restarts the loop if it is stopped. A still-alive
     * thread just sees running again; otherwise a new thread is started.
     */
    public final void showNotify() {
        width = getWidth();
        height = getHeight();
        centerx = width / 2;
        centery = height / 2;
        if (!running) {
            if (animThread == null) {
                running = true;
                animThread = new Thread(this);
                animThread.start();
            } else if (animThread.isAlive()) {
                running = true;
            } else {
                running = true;
                animThread = new Thread(this);
                animThread.start();
            }
        }
    }

    /**
     * Clearing running also ends run's wait for a pending repaint.
     */
    public final void hideNotify() {
        running = false;
    }
}
