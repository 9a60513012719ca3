/*
 * Shows a startup splash on a full-screen canvas, repainted by a FlashTask that the timer runs
 * every 150 ms, until a key that KeyMapper maps to 225 sets running to 0. The next paint then
 * stops the timer and task and calls the midlet's init and showMenu. Paint draws either a logo
 * view (logoMode > 0) or a text view, whose second line appears only when textMode is negative.
 * Colours come from three RGB arrays. Those arrays and the mode and running fields are
 * package-visible, so code in the same package can change them between paints.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Hien thi man anh khoi dong
 */
public final class SplashCanvas extends Canvas implements java.lang.Runnable
{
    /**
     * Cancelled together with task once running reaches 0, so no further ticks arrive after the
     * hand-over to the midlet.
     */
    private Timer timer;
    private TimerTask task;
    private Font smallFont;
    private Font largeFont;
    private String logoS = "S";
    private String logoUn = "UN";
    private String logoN = "N";
    private String logoEt = "ET";
    private int logoWidth;
    int logoMode = 1; // > 0: ve logo, nguoc lai: ve dong chu
    int introStep = 1;
    int textMode = 1;
    private int[] bgColor = new int[]
    {
        0, 0, 0
    };
    int[] logoColor = new int[]
    {
        0, 0, 0
    };
    int[] textColor = new int[]
    {
        0, 0, 0
    };
    int running = 1;
    private GameMIDlet midlet;
    public boolean active = true;

    public SplashCanvas(GameMIDlet midlet)
    {
        this.timer = new Timer();
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // Measured with the large font for all four parts, so the centring below treats the whole
        // word as large text even though UN and ET are drawn small.
        logoWidth = largeFont.stringWidth(logoS + logoUn + logoN + logoEt);
        setFullScreenMode(true);
        this.midlet = midlet;
        // Read after setFullScreenMode so the midlet receives the full-screen width.
        this.midlet.width = getWidth();

        // Khoi tao timer
        task = new FlashTask(this);
        // First tick runs at once, then every 150 ms on the Timer's own thread.
        this.timer.schedule(task, 0, 150);
    }

    protected final void paint(Graphics g)
    {
        // Hien thi logo
        if (logoMode > 0)
        {
            // Anchor point for the logo, 20 px left of and 30 px above the screen centre; every
            // shape below is placed relative to it.
            final int x = getWidth() / 2 - 20, y = getHeight() / 2 - 30;
            final int[] bg = bgColor, logo = logoColor, text = textColor;
            g.setColor(bg[0], bg[1], bg[2]);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(logo[0], logo[1], logo[2]);

            // Seven 16-degree wedges of 30 px circles, fanned around the anchor, form rays.
            g.fillArc(x - 28, y + 6, 30, 30, -8, 16);
            g.fillArc(x + 35, y + 6, 30, 30, -188, 16);
            g.fillArc(x - 26, y - 10, 30, 30, -38, 16);
            g.fillArc(x + 33, y - 10, 30, 30, -155, 16);
            g.fillArc(x - 16, y - 24, 30, 30, -68, 16);
            g.fillArc(x + 21, y - 24, 30, 30, -128, 16);
            g.fillArc(x + 3, y - 30, 30, 30, -98, 16);
            g.setColor(bg[0], bg[1], bg[2]);
            // A background disc followed by a slightly smaller logo-coloured disc leaves a 3 px
            // gap between the disc and the rays.
            g.fillArc(x, y, 34, 34, 0, 360);
            g.setColor(logo[0], logo[1], logo[2]);
            g.fillArc(x + 3, y + 3, 29, 29, 0, 360);
            g.setColor(bg[0], bg[1], bg[2]);
            // Blanks everything from y+24 down, cutting the disc and rays into a half-sun above
            // the text.
            g.fillRect(0, y + 24, getWidth(), getHeight());
            g.setColor(text[0], text[1], text[2]);
            g.setFont(largeFont);
            g.drawString("S", x + (40 - logoWidth) / 2, y + 26, 0);
            g.setFont(smallFont);
            // Lowers the small text toward the large text's baseline. For example, font heights of
            // 20 and 16 give (20-16)*5/6 = 3 px.
            g.drawString("UN", x + (40 - logoWidth + 2 * largeFont.stringWidth(logoS)) / 2, y + 26 + (largeFont.getHeight() - smallFont.getHeight()) * 5 / 6, 0);
            g.setFont(largeFont);
            g.drawString("N", x + (40 - logoWidth + 2 * largeFont.stringWidth(logoS) + 2 * smallFont.stringWidth(logoUn)) / 2, y + 26, 0);
            g.setFont(smallFont);
            g.drawString("ET",
                         x + (40 - logoWidth + 2 * largeFont.stringWidth(logoS + logoN) + 2 * smallFont.stringWidth(logoUn)) / 2,
                         y + 26 + (largeFont.getHeight() - smallFont.getHeight()) * 5 / 6, 0);
            g.drawString("www.splash.example", x + (34 - smallFont.stringWidth("www.splash.example")) / 2, y + 26 + largeFont.getHeight(), 0);
            g.setColor(bg[0], bg[1], bg[2]);
            // Three 1 px background lines across the word at 1/3, 1/2 and 2/3 of the large font
            // height give it a striped look.
            g.fillRect(0, y + 26 + largeFont.getHeight() / 3, getWidth(), 1);
            g.fillRect(0, y + 26 + largeFont.getHeight() / 2, getWidth(), 1);
            g.fillRect(0, y + 26 + largeFont.getHeight() * 2 / 3, getWidth(), 1);
        }
        else
        {
            // Hien thi dong chu

            g.setColor(bgColor[0], bgColor[1], bgColor[2]);
            g.fillRect(0, 0, getWidth(), getHeight());

            // Hien thi dong chu gioi thieu
            g.setFont(largeFont);
            g.setColor(textColor[0], textColor[1], textColor[2]);
            String s = "Giới thiệu";
            g.drawString(s, (getWidth() - largeFont.stringWidth(s)) / 2, getHeight() / 3, 0);

            if (textMode < 0)
            {
                // Once running is 0, the screen is cleared so that only this second line is left
                // showing.
                if (this.running == 0)
                {
                    g.setColor(bgColor[0], bgColor[1], bgColor[2]);
                    g.fillRect(0, 0, getWidth(), getHeight());
                }

                g.setFont(largeFont);
                g.setColor(255 - logoColor[0], logoColor[1], logoColor[2]);
                String s1 = "Đừng đốt";
                g.drawString(s1, (getWidth() - largeFont.stringWidth("Đừng đôt")) / 2, getHeight() / 2, 0);
                if (this.running == 0)
                {
                    try
                    {
                        // Holds the painting thread for one second before the hand-over below
                        // runs.
                        java.lang.Thread.sleep(1000L);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Checked on every paint, so a key press takes effect on the next repaint rather than at
        // once.
        if (this.running == 0)
        {
            System.gc();
            this.timer.cancel();
            this.task.cancel();
            midlet.init();
            midlet.showMenu();
        }

        Runtime.getRuntime().gc();
    }

    public final void run()
    {
    }

    public final void keyPressed(int key)
    {
        int keyCode = KeyMapper.getInstance().mapKey(key);

        // Phim nay ket thuc man khoi dong
        if (keyCode == 225)
        {
            // Only the mapped code 225 ends the splash, and other keys are ignored.
            this.running = 0;
        }
    }
}
