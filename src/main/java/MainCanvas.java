/*
 * Runs the game's start screen: an animated gradient frame around a five-row scrolling window over
 * eleven menu entries in English or Vietnamese, plus help and high-score pages painted into the
 * same canvas. From construction, a timer runs a FrameTask every 100 ms. keyPressed maps raw key
 * codes through KeyMapper, then either moves selectedIndex and scrollOffset or scrolls the help
 * text, and hands confirm keys to handleSelect. menuActive and selectedIndex together decide what
 * paint draws. Entries start or continue the game through GameMIDlet, open item lists, toggle
 * sound and language, send a text message on a worker thread that then calls addMoney, and exit.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends Canvas
{
    /**
     * Created once in the constructor and used only to schedule the frame task.
     */
    private Timer timer;
    private TimerTask frameTask;
    /**
     * True while the menu is drawn and navigated; when false, paint shows the help page for
     * selectedIndex 8 or the score page for 9.
     */
    private boolean menuActive;
    /**
     * Index into currentItems of the highlighted entry, kept between scrollOffset and scrollOffset
     * + 4 so it is always inside the visible window.
     */
    private int selectedIndex;
    /**
     * 0 selects English texts and 1 Vietnamese; the canvas starts in Vietnamese.
     */
    int language;
    /**
     * First entry of the five-row visible window; with eleven entries it ranges from 0 to 6.
     */
    private int scrollOffset;
    private boolean soundOn;
    /**
     * animOffset and phase are only read in this class; paint uses them to slide the short
     * highlight segments along the frame.
     */
    int animOffset;
    int phase;
    /**
     * Points at one of the two menu arrays; paint reassigns it each frame, and the up and down
     * keys use its length for wrap-around, so it must be set before the first key press.
     */
    private String[] currentItems;
    private String[] menuItemsVi;
    private String[] menuItemsEn;
    /**
     * Title and code arrays come in matched pairs, paired by index, and each pair is passed
     * together to ItemListCanvas.
     */
    private String[] gameTitles;
    private String[] gameCodes;
    private String[] themeTitles;
    private String[] themeCodes;
    private String[] ringtoneTitles;
    private String[] ringtoneCodes;
    /**
     * smallFont is never drawn with; its height only sets row spacing and frame size, while
     * menuFont draws the entry text.
     */
    private Font smallFont;
    private Font menuFont;
    private GameMIDlet midlet;
    private ExitHandler exitHandler;
    private HighScoreCanvas scoreCanvas;
    private HelpCanvas helpCanvas;
    private NameEntryForm scoreForm;
    private RecordStore dbStore;
    private RecordStore moneyStore;
    /**
     * Eight-byte record for the money store; only the first four bytes hold the amount.
     */
    private byte[] moneyBytes;
    private int money;
    /**
     * Shared mode read by drawGradient: 0 fades from top to bottom with horizontal lines, any
     * other value fades from left to right with vertical lines.
     */
    private static int gradientDirection;

    public MainCanvas(final GameMIDlet midlet) {
        this.menuActive = true;
        this.selectedIndex = 0;
        this.language = 1;
        this.scrollOffset = 0;
        this.soundOn = true;
        this.animOffset = 0;
        this.phase = 0;
        this.menuItemsVi = new String[] { "Ván mới", "Tiếp tục", "Nạp 500$", "Tải Game khác", "Tải Theme", "Nhạc chuông", "Bật âm thanh", "English", "Hướng dẫn", "Điểm cao", "Thoát" };
        this.menuItemsEn = new String[] { "New Game", "Continue", "Add 500$", "Other Game", "Download Theme", "Ringtone", "Sound On", "Ti\u1ebfng vi\u1ec7t", "Help", "Hight Score", "Exit" };
        this.gameTitles = new String[] { "1. Audition", "2. Pikachu", "3. Kim C\u01b0\u01a1ng", "4. Contra", "5. Fifa", "6. Mario", "7. Pacman", "8. D\u00f2 m\u00ecn", "9. C\u1edd vua", "10. C\u1edd t\u01b0\u1edbng", "12. Harry", "13. X\u1ebfp h\u00ecnh", "14. X\u1ebfp b\u00e0i", "15. Sudoku", "16. \u0110\u00e0o v\u00e0ng", "17. Line 98", "18. Kh\u00f4ng chi\u1ebfn", "19. G\u1ea5u tr\u00fac", "20. N\u00f4ng trại", "21. Tr\u1ed3ng hoa", "22. Nu\u00f4i th\u00fa", "23. Gi\u1ea3i c\u1ee9u", "24. Ninja", "25. T\u1ea9u tho\u00e1t", "26. Doremon", "27. Gunbound", "28. Hugo", "29. Boom", "30. RobinHood", "31. Khi con", "32. Alibaba", "33. C\u01b0\u1edbp bi\u1ec3n", "34. X\u00e2y th\u00e0nh", "35. Tank", "36. Bắn trái cây", "37. Titanic", "38. C\u1edd v\u00e2y", "39. C\u00e1 ng\u1ef1a", "40. Phòng thủ", "41. Cưa bom", "42. Xếp thuốc", "43. Boxing", "44. Bi sắt", "45. UFO", "46. Hứng trứng", "47. Seven Seas", "48. Tom And Jerry", "49. Sắc màu", "50. Pacman" };
        this.gameCodes = new String[] { "Audition", "Pikachu", "KimCuong", "Contra", "Fifa", "Mario", "Pacman", "Domin", "Covua", "Cotuong", "Harry", "Xephinh", "Xepbai", "Sudoku", "Daovang", "Line9", "Khongchien", "Gautruc", "Nongtrai", "Tronghoa", "Nuoithu", "Giaicuu", "Ninja", "Tauthoat", "Doremon", "Gunbound", "Hugo", "Boom", "Robinhood", "Khicon", "Alibaba", "Cuopbien", "Xaythanh", "Tank", "bantraicay", "Titanic", "Covay", "Cangua", "phongthu", "cuabom", "Xepthuoc", "Boxing", "Bisat", "UFO", "SaveEgg", "7Seas", "TomJerry", "Sacmau", "Pacman" };
        this.themeTitles = new String[] { "1. Cute", "2. Love", "e. Sexy", "4. Sport", "5. Film", "6. Thiên Nhiên", "7. Tết Ngày lễ", "8. Ngư\u1eddi đẹp", "9. Phim hoạt hình", "10. Vũ kh\u00ed", "11. Bigbang", "12. YouAreHandSome", "13. BOF", "14. Logo", "15. Kinh dị", "16. Game", "17. Cỏ 4 l\u00e1", "18. MU", "19. Chelsea", "20. Barca", "21. Baby", "22. Bikini", "23. Super Junior", "24. Doremon", "25. Pink" };
        this.themeCodes = new String[] { "Cute", "Love", "Sexy", "Sport", "Film", "Nature", "TET", "Woman", "Cartoon", "Weapon", "Bigbang", "YouAreHandSome", "BOF", "Logo", "Kinhdi", "Game", "Co4la", "MU", "Chelsea", "Barca", "Baby", "Bikini", "suju", "Doremon", "Pink" };
        this.ringtoneTitles = new String[] { "1. Nhạc chế 5", "2. Nhạc chế 1", "3. Nhạc chế 2 ", "4. Nhạc chế 3", "5. Nhạc chế 4", "6. Top 1", "7. Top 2", "8. Top 3", "9. Top 4", "10. Top 5", "11. Qu\u1ea3ng c\u00e1o 1", "12. Qu\u1ea3ng c\u00e1o 2", "13. Qu\u1ea3ng c\u00e1o 3", "14. Qu\u1ea3ng c\u00e1o 4", "15. Qu\u1ea3ng c\u00e1o 5" };
        this.ringtoneCodes = new String[] { "nhacdoc5", "nhacdoc1", "nhacdoc2", "nhacdoc3", "Nhacdoc4", "top1", "top2", "top3", "top4", "top5", "quangcao1", "quangcao2", "quangcao3", "quangcao4", "quangcao5" };
        this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Full screen mode makes getWidth and getHeight cover the whole display, which every
        // layout value in paint is based on.
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.timer = new Timer();
        this.moneyBytes = new byte[8];
        this.frameTask = new FrameTask(this);
        // The first run is immediate, then every 100 ms for as long as the timer lives.
        this.timer.schedule(this.frameTask, 0L, 100L);
    }

    protected final void paint(final Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (this.menuActive) {
            final int centerX = this.getWidth() / 2;
            // Centres five text rows vertically, e.g. a height of 320 and a font height of 16 give
            // (320 - 80) / 2 = 120.
            final int topY = (this.getHeight() - this.smallFont.getHeight() * 5) / 2;
            // horizontal frame bars
            MainCanvas.gradientDirection = 1;
            // The frame spans height / 2 plus or minus 7 font heights / 2, e.g. rows 104 and 216
            // for height 320 and font height 16; each edge is drawn as two halves meeting at the
            // centre, white in the middle and colour at the ends.
            drawGradient(graphics, rgb(0, 255, 0, 0), rgb(0, 255, 255, 255), this.getWidth() / 8, (this.getHeight() - 7 * this.smallFont.getHeight()) / 2, this.getWidth() * 6 / 16 + 1, 2, 0);
            drawGradient(graphics, rgb(0, 255, 255, 255), rgb(0, 255, 0, 0), this.getWidth() * 4 / 8, (this.getHeight() - 7 * this.smallFont.getHeight()) / 2, this.getWidth() * 6 / 16 + 1, 2, 0);
            drawGradient(graphics, rgb(0, 255, 0, 0), rgb(0, 255, 255, 255), this.getWidth() / 8, (this.getHeight() + 7 * this.smallFont.getHeight()) / 2, this.getWidth() * 6 / 16 + 1, 2, 0);
            drawGradient(graphics, rgb(0, 255, 255, 255), rgb(0, 255, 0, 0), this.getWidth() * 4 / 8, (this.getHeight() + 7 * this.smallFont.getHeight()) / 2, this.getWidth() * 6 / 16 + 2, 2, 0);
            // A bar 8 pixels wide that moves right along the top edge by width / 16 per animOffset
            // step; the next line mirrors it leftwards along the bottom.
            drawGradient(graphics, rgb(0, 255, 255, 0), rgb(0, 255, 255, 255), this.getWidth() / 8 + this.animOffset * this.getWidth() / 16, (this.getHeight() - 7 * this.smallFont.getHeight()) / 2, 8, 2, 0);
            drawGradient(graphics, rgb(0, 255, 255, 0), rgb(0, 255, 255, 255), this.getWidth() * 7 / 8 - this.animOffset * this.getWidth() / 16 - 8, (this.getHeight() + 7 * this.smallFont.getHeight()) / 2, 8, 2, 0);
            // vertical frame bars
            MainCanvas.gradientDirection = 0;
            drawGradient(graphics, rgb(0, 255, 0, 0), rgb(0, 255, 255, 255), this.getWidth() / 8, (this.getHeight() - 7 * this.smallFont.getHeight()) / 2, 2, 7 * this.smallFont.getHeight() / 2 + 1, 0);
            drawGradient(graphics, rgb(0, 255, 255, 255), rgb(0, 255, 0, 0), this.getWidth() / 8, this.getHeight() / 2, 2, 7 * this.smallFont.getHeight() / 2 + 1, 0);
            drawGradient(graphics, rgb(0, 255, 0, 0), rgb(0, 255, 255, 255), this.getWidth() * 7 / 8, (this.getHeight() - 7 * this.smallFont.getHeight()) / 2, 2, 7 * this.smallFont.getHeight() / 2 + 1, 0);
            drawGradient(graphics, rgb(0, 255, 255, 255), rgb(0, 255, 0, 0), this.getWidth() * 7 / 8, this.getHeight() / 2, 2, 7 * this.smallFont.getHeight() / 2 + 1, 0);
            drawGradient(graphics, rgb(0, 255, 255, 255), rgb(0, 255, 0, 0), this.getWidth() * 7 / 8, this.getHeight() / 2, 2, 7 * this.smallFont.getHeight() / 2 + 1, 0);
            // Short 6-pixel markers on the side edges whose height shifts with phase, by half a
            // font height per step.
            drawGradient(graphics, rgb(0, 255, 255, 0), rgb(0, 255, 255, 255), this.getWidth() / 8, (this.getHeight() - 12 + (7 - this.phase) * this.smallFont.getHeight()) / 2, 2, 6, 0);
            drawGradient(graphics, rgb(0, 255, 255, 0), rgb(0, 255, 255, 255), this.getWidth() * 7 / 8, (this.getHeight() + (this.phase - 7) * this.smallFont.getHeight()) / 2, 2, 6, 0);
            // Choosing the array here means a language switch shows on the next repaint without
            // any other update.
            if (this.language == 0) {
                this.currentItems = this.menuItemsEn;
            }
            else {
                this.currentItems = this.menuItemsVi;
            }
            graphics.setFont(this.menuFont);
            // Draws exactly five rows, so scrollOffset + 5 must not exceed the item count; the key
            // handler keeps scrollOffset at 6 or less for eleven entries.
            for (int i = this.scrollOffset; i < this.scrollOffset + 5; ++i) {
                if (this.selectedIndex == i) {
                    graphics.setColor(255, 0, 0);
                }
                else {
                    graphics.setColor(255, 255, 255);
                }
                // Each row is centred on its own width; spacing is smallFont height * 57 / 56,
                // which for height 16 gives 912 / 56 = 16 after integer division.
                graphics.drawString(this.currentItems[i], centerX - this.menuFont.stringWidth(this.currentItems[i]) / 2, topY + (i - this.scrollOffset) * (this.smallFont.getHeight() * 57 / 56), 0);
            }
            return;
        }
        // The help texts and labels are static fields on HelpCanvas, so they are set before every
        // paint; the help canvas is created on first use and drawn into this canvas's Graphics
        // rather than being shown on its own.
        if (this.selectedIndex == 8) {
            if (this.language == 0) {
                HelpCanvas.helpText = "I. Introduce \n Where the birds are destroying, you will participate in games to become soldiers to fight to protect the birds become so safe..\n\nII. Control\n- Using left key & right key: back toward gun\n- Enter: shot\n- Soft right key: Exit\n- Soft left key: Shop\n";
                HelpCanvas.helpLabel = "Help";
                HelpCanvas.exitLabel = "Exit";
            }
            else if (this.language == 1) {
                HelpCanvas.helpText = "I. Gi\u1edbi thi\u1ec7u \n  Tr\u01b0\u1eddng th\u00e0nh \u0111ang b\u1ecb b\u1ea7y chim ph\u00e1 ho\u1ea1i, tham gia ch\u01a1i game b\u1ea1n s\u1ebd tr\u1edf th\u00e0nh chi\u1ebfn s\u0129 \u0111\u1ec3 chi\u1ebfn \u0111\u1ea5u v\u1edbi b\u1ea7y chim b\u1ea3o v\u1ec7 tr\u01b0\u1eddng th\u00e0nh th\u1eadt an to\u00e0n.\n\nII. \u0110i\u1ec1u khi\u1ec3n\n- Ph\u00edm quay tr\u00e1i & quay ph\u1ea3i : quay h\u01b0\u1edbng s\u00fang \n- Ph\u00edm gi\u1eefa: b\u1eafn\n- Ph\u00edm ch\u1ecdn ph\u1ea3i: tho\u00e1t\n- Ph\u00edm ch\u1ecdn tr\u00e1i: mua \u0111\u1ed3\n";
                HelpCanvas.helpLabel = "H\u01b0\u1edbng d\u1eabn";
                HelpCanvas.exitLabel = "Tho\u00e1t";
            }
            if (this.helpCanvas == null) {
                this.helpCanvas = new HelpCanvas();
            }
            this.helpCanvas.paint(graphics);
            return;
        }
        if (this.selectedIndex == 9) {
            if (this.language == 0) {
                HighScoreCanvas.scoreTitle = "SCORE";
                HighScoreCanvas.exitLabel = "Exit";
            }
            else {
                HighScoreCanvas.scoreTitle = "\u0110i\u1ec3m cao";
                HighScoreCanvas.exitLabel = "Tho\u00e1t";
            }
            // The score page also reads static labels, set just above, and uses the lazily created
            // canvas from getScoreCanvas.
            this.getScoreCanvas().paint(graphics);
        }
    }

    public final void setExitHandler(final ExitHandler exitHandler) {
        this.exitHandler = exitHandler;
    }

    public final ExitHandler getExitHandler() {
        return this.exitHandler;
    }

    /**
     * Each call builds a new form, first clearing the items of the previous one; if anything
     * throws, the error is printed and whatever scoreForm then holds is returned.
     */
    public final NameEntryForm getScoreForm() {
        try {
            if (this.scoreForm != null) {
                this.scoreForm.deleteAll();
            }
            this.scoreForm = new NameEntryForm("Your Score", this, this.midlet);
            if (this.language == 1) {
                this.scoreForm.setTitle("\u0110i\u1ec3m c\u1ee7a b\u1ea1n");
            }
            else if (this.language == 0) {
                this.scoreForm.setTitle("Your Score");
            }
        }
        catch (Exception ex) {
            System.out.println("Error:" + ex.getMessage());
        }
        return this.scoreForm;
    }

    // stores the value big-endian in the first four bytes
    private static void writeInt(final int value, final byte[] bytes) {
        // For example, 550 is 0x226, so the bytes become 0, 0, 2 and 38.
        bytes[3] = (byte)value;
        bytes[2] = (byte)(value >>> 8);
        bytes[1] = (byte)(value >>> 16);
        bytes[0] = (byte)(value >>> 24);
    }

    /**
     * Only one HighScoreCanvas is created, bound to the "db" store, and paint reuses it.
     */
    public final HighScoreCanvas getScoreCanvas() {
        if (this.scoreCanvas == null) {
            this.scoreCanvas = new HighScoreCanvas("db");
        }
        return this.scoreCanvas;
    }

    // draws a bar fading from one colour to the other, line by line
    private static void drawGradient(final Graphics graphics, final int from, final int to, final int x, final int y, final int width, final int height, final int flags) {
        // The steps run across the bar: its height in mode 0, its width otherwise; at least two
        // are needed, since the weight divides by steps - 1.
        final int steps = 0 == MainCanvas.gradientDirection ? height : width;
        for (int i = 0; i < steps; ++i) {
            // The weight falls from steps to 0, e.g. with 8 steps it is 8 at i = 0 and 0 at i = 7,
            // so the first line is pure from and the last is pure to.
            final int weight = steps * (steps - 1 - i) / (steps - 1);
            // Each of the red, green and blue channels is blended as from * weight + to * (steps -
            // weight), divided by steps, and then repacked into 0xRRGGBB.
            graphics.setColor(((from >> 16 & 0xFF) * weight + (to >> 16 & 0xFF) * (steps - weight)) / steps << 16 | ((from >> 8 & 0xFF) * weight + (to >> 8 & 0xFF) * (steps - weight)) / steps << 8 | ((from & 0xFF) * weight + (to & 0xFF) * (steps - weight)) / steps);
            if (0 == MainCanvas.gradientDirection) {
                graphics.drawLine(x, y + i, x + width - 1, y + i);
            }
            else {
                graphics.drawLine(x + i, y, x + i, y + height - 1);
            }
        }
    }

    // the red channel is always full
    private static int rgb(final int alpha, final int red, final int green, final int blue) {
        return 255 << 16 | green << 8 | blue;
    }

    static {
        // The static default is mode 1, left to right, until paint sets it for each group of bars.
        MainCanvas.gradientDirection = 1;
    }

    protected final void keyPressed(final int keyCode) {
        switch (KeyMapper.getInstance().mapKey(keyCode)) {
            // Both this mapped code and 225 confirm the highlighted entry.
            case -203: {
                this.handleSelect();
                this.repaint();
                break;
            }
            // This code and -202 return to the menu from the help or score page, and do nothing
            // else while on the menu.
            case -201: {
                if (!this.menuActive) {
                    this.menuActive = !this.menuActive;
                }
                this.repaint();
                break;
            }
            // Moves the selection down; when the menu is not active, it scrolls the help text
            // instead.
            case 222: {
                if (this.menuActive) {
                    if (this.selectedIndex < this.currentItems.length - 1) {
                        // Scrolls the window only when the highlight is already on its last
                        // visible row.
                        if (this.selectedIndex == this.scrollOffset + 4) {
                            ++this.scrollOffset;
                        }
                        ++this.selectedIndex;
                    }
                    else {
                        // Going down from the last entry wraps to the first and resets the window.
                        this.selectedIndex = 0;
                        this.scrollOffset = 0;
                    }
                }
                else if (HelpCanvas.scrollLines < HelpCanvas.lineCount - HelpCanvas.visibleLines) {
                    ++HelpCanvas.scrollLines;
                }
                this.repaint();
                break;
            }
            case 225: {
                this.handleSelect();
                this.repaint();
                break;
            }
            // Moves the selection up, mirroring the down key.
            case 221: {
                if (this.menuActive) {
                    if (this.selectedIndex > 0) {
                        if (this.scrollOffset == this.selectedIndex) {
                            --this.scrollOffset;
                        }
                        --this.selectedIndex;
                    }
                    else {
                        // Going up from the first entry wraps to the last, e.g. selection 10 with
                        // window start 11 - 5 = 6.
                        this.selectedIndex = this.currentItems.length - 1;
                        this.scrollOffset = this.currentItems.length - 5;
                    }
                }
                else if (HelpCanvas.scrollLines > 0) {
                    --HelpCanvas.scrollLines;
                }
                this.repaint();
                break;
            }
            case -202: {
                if (!this.menuActive) {
                    this.menuActive = !this.menuActive;
                }
                this.repaint();
                break;
            }
            // These codes only trigger a repaint.
            case 224:
            case 223: {
                this.repaint();
                break;
            }
        }
    }

    /**
     * Acts only while the menu is active; each case number matches the entry's position in both
     * menu arrays.
     */
    private void handleSelect() {
        if (this.menuActive) {
            switch (this.selectedIndex) {
                case 0: {
                    // A new game clears the continue flag before GameMIDlet shows the game.
                    this.midlet.continues = false;
                    this.midlet.showGame();
                    break;
                }
                case 1: {
                    try {
                        // Opening with create set to true means a missing store is created empty,
                        // and that counts as no saved game.
                        this.dbStore = RecordStore.openRecordStore("db", true);
                        final boolean saved = this.dbStore.getNumRecords() != 0;
                        // closed before the game opens it again
                        this.dbStore.closeRecordStore();
                        // With no saved records, Continue does nothing.
                        if (saved) {
                            this.midlet.continues = true;
                            this.midlet.showGame();
                        }
                    }
                    catch (Exception ex) {
                        System.out.println("Error: " + ex.getMessage());
                    }
                    break;
                }
                case 2: {
                    // The text message is sent on its own thread so the key handler returns at
                    // once; money is added from that thread after the send.
                    new Thread(new SmsSender2("SMS_KEYWORD", "6711", this)).start();
                    break;
                }
                case 3: {
                    // Each list gets a label, a number and a matched title and code array, along
                    // with this canvas and the MIDlet.
                    Display.getDisplay(this.midlet).setCurrent(new ItemListCanvas("BM7", "8733", this.gameTitles, this.gameCodes, this, this.midlet));
                    break;
                }
                case 4: {
                    Display.getDisplay(this.midlet).setCurrent(new ItemListCanvas("TH1", "8733", this.themeTitles, this.themeCodes, this, this.midlet));
                    break;
                }
                case 5: {
                    Display.getDisplay(this.midlet).setCurrent(new ItemListCanvas("HT1", "8733", this.ringtoneTitles, this.ringtoneCodes, this, this.midlet));
                    break;
                }
                case 6: {
                    // both languages' labels, so a switch of language shows the same setting
                    if (this.soundOn) {
                        this.menuItemsEn[6] = "Sound Off";
                        this.menuItemsVi[6] = "T\u1eaft \u00e2m thanh";
                        this.soundOn = !this.soundOn;
                        break;
                    }
                    this.menuItemsEn[6] = "Sound On";
                    this.menuItemsVi[6] = "B\u1eadt \u00e2m thanh";
                    this.soundOn = !this.soundOn;
                    break;
                }
                // Swapping currentItems here takes effect at once for key handling; paint would
                // also reselect it from language.
                case 7: {
                    if (this.language == 1) {
                        this.language = 0;
                        this.currentItems = this.menuItemsEn;
                        break;
                    }
                    this.language = 1;
                    this.currentItems = this.menuItemsVi;
                    break;
                }
                // Turning the menu off makes paint draw the help page, because selectedIndex stays
                // at 8.
                case 8: {
                    this.menuActive = false;
                    this.repaint();
                    break;
                }
                case 9: {
                    this.menuActive = false;
                    this.repaint();
                    break;
                }
                // Stops the exit handler and clears the score form before the MIDlet is destroyed.
                case 10: {
                    if (this.exitHandler != null) {
                        this.exitHandler.stop();
                    }
                    if (this.scoreForm != null) {
                        this.scoreForm.deleteAll();
                    }
                    this.midlet.destroyApp(true);
                    break;
                }
            }
        }
    }

    /**
     * Reads the stored amount, adds 500 and writes it back; the first call on an empty store
     * writes 50 instead and adds nothing.
     */
    public final void addMoney() {
        try {
            this.moneyStore = RecordStore.openRecordStore("money", true);
            if (this.moneyStore.getNumRecords() == 0) {
                writeInt(50, this.moneyBytes);
                // The first record added to a new store gets record ID 1, which is the ID the else
                // branch reads.
                this.moneyStore.addRecord(this.moneyBytes, 0, 8);
            }
            else {
                // getRecord returns a new array, which replaces the buffer for the write below.
                this.moneyBytes = this.moneyStore.getRecord(1);
                int value = 0;
                // Rebuilds the big-endian int; a negative byte is shifted up by 256, e.g. -56
                // becomes 200, so each byte adds 0 to 255.
                for (int i = 0; i < 4; ++i) {
                    if (this.moneyBytes[i] < 0) {
                        value = (value << 8) + 256 + this.moneyBytes[i];
                    }
                    else {
                        value = (value << 8) + this.moneyBytes[i];
                    }
                }
                this.money = value;
                this.money += 500;
                writeInt(this.money, this.moneyBytes);
                // Overwrites record 1 with all eight bytes, keeping the record at the length it
                // was created with.
                this.moneyStore.setRecord(1, this.moneyBytes, 0, 8);
            }
            this.moneyStore.closeRecordStore();
        }
        catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }
}
