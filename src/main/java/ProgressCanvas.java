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

    public Gauge g;

    private Display display;

    private Thread main;

    private volatile boolean active2;

    private volatile boolean repaintPending;

    private long last;

    private int d = 0;

    private int blink;

    private boolean show;

    public boolean active;

    private Image intro;

    private Image block;
    private Image blueblock;

    private int localtime;

    public String message = "";

    public CardCanvas cc;

    private static int color1 = 0xFFFFFF;
    private static int color2 = 0x7DFF00;
    private static int color3 = 0x7DFF00;

    public Displayable target;

    public ProgressCanvas(Display display) {
        super();

        setFullScreenMode(true);

        width = getWidth();
        height = getHeight();

        centerx = width / 2;
        centery = height / 2;

        g = new Gauge("Loading Bar", false, 100, 0);

        this.display = display;
        this.main = new Thread(this);

        this.active = true;

        try {
            intro = Image.createImage("/title.png");
            block = Image.createImage("/greyblocks.png");
            blueblock = Image.createImage("/blueblock.png");
        } catch (Exception ex2) {
        }
    }

    private void drawScreen(Graphics g) {
        width = getWidth();
        height = getHeight();

        g.setColor(color1);
        g.fillRect(0, 0, width, height);

        g.setColor(color3);

        g.drawArc(centerx - 2 - 37, centery - 2 - 37, 79, 79,
                180, 360);

        g.setColor(color3);
        if (cc != null) {
            if (cc.screenState != 0) {
                color1 = cc.backgroundColor;
                color2 = cc.highlightColor;
                color3 = cc.highlightColor;
                message = CardCanvas.wrapText(message, width - 15);
                CardCanvas.drawText(g, message, centerx, CardCanvas.fontHeight * 2,
                        Graphics.HCENTER | Graphics.TOP);
            }
        }

        int sartingangle = -45;

        if (localtime > 250) {
            sartingangle -= 45;
        }
        if (localtime > 500) {
            sartingangle -= 45;
        }
        if (localtime > 750) {
            sartingangle -= 45;
        }
        if (localtime > 1000) {
            sartingangle -= 45;
        }
        if (localtime > 1250) {
            sartingangle -= 45;
        }
        if (localtime > 1500) {
            sartingangle -= 45;
        }
        if (localtime > 1750) {
            System.gc();
            sartingangle -= 45;
        }
        g.setColor(color2);

        g.fillArc(centerx - 37, centery - 37, 75, 75, 90, sartingangle);

        if (active) {

            if (intro != null) {
                g.drawImage(intro, centerx, centery, Graphics.HCENTER
                        | Graphics.VCENTER);
            }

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
        } else if (!active) {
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

    public final void run() {
        try {
            Thread.sleep(33);
        } catch (InterruptedException ie) {
        }
        last = System.currentTimeMillis();
        while (active2) {
            if (g.getValue() >= 100) {
                active2 = false;

            }
            d = (int) (System.currentTimeMillis() - last);
            blink += d;
            if (blink > 166) {
                blink = 0;
                show = !show;
            }
            if (d > 100) {
                d = 100;
            }
            last = System.currentTimeMillis();
            tick(null);
            if (active2) {
                repaintPending = true;
                repaint();
                try {
                    // wait until paint has run or the canvas is hidden
                    while (repaintPending && active2) {
                        Thread.sleep(33);
                    }
                } catch (InterruptedException e) {
                }
            }
        }
        if (!active2 && g.getValue() >= 100) {
            g.setValue(0);
            active = false;
            display.setCurrent(target);
        }
    }

    private synchronized void tick(Graphics g) {
        if (g == null) {
            advanceAnimation(d);
        } else {
            try {
                paintSplash(g);
            } catch (Exception ignored) {
            }
            repaintPending = false;
        }
    }

    public final void showNotify() {
        width = getWidth();
        height = getHeight();
        centerx = width / 2;
        centery = height / 2;
        if (!active2) {
            if (main == null) {
                active2 = true;
                main = new Thread(this);
                main.start();
            } else if (main.isAlive()) {
                active2 = true;
            } else {
                active2 = true;
                main = new Thread(this);
                main.start();
            }
        }
    }

    public final void hideNotify() {
        active2 = false;
    }
}
