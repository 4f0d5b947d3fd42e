package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Plain stand-in for the purchase view of the SMS billing SDK, which cannot be had. It sends no
 * message and charges nothing. It shows the offer lines, then on confirm the receipt lines, then
 * on a second confirm answers UNPAID (listener.onSecond()); back answers cancel
 * (listener.onThird()). Only a test's own call to payNextConfirm() makes the next answer paid
 * (listener.onFirst()).
 */
public class Dispatcher {

    private static boolean payNext = false;

    private final int width;
    private final int height;
    private final Listener listener;

    private String[] offerLines = new String[0];
    private String[] receiptLines = new String[0];
    private boolean showReceipt = false;

    /** 0 confirm, 1 back. */
    private int selection = 0;

    /** The key pressed since the last processInput, 0 for none. */
    private int pendingKey = 0;

    public Dispatcher(int width, int height, Listener listener, MIDlet midlet) {
        this.width = width;
        this.height = height;
        this.listener = listener;
    }

    /** For tests only: the next confirm answers paid. */
    public static void payNextConfirm() {
        payNext = true;
    }

    public void setOfferLines(String[] lines) {
        offerLines = lines;
        showReceipt = false;
    }

    public void setReceiptLines(String[] lines) {
        receiptLines = lines;
    }

    public void setSelection(int index) {
        selection = index;
    }

    /** The SDK picks the message to send by the charge type; the stand-in sends none. */
    public void setChargeType(int type) {
    }

    /** Nothing to offer: the view stays empty and confirm answers as back does. */
    public void clear() {
        offerLines = new String[0];
        receiptLines = new String[0];
        showReceipt = false;
    }

    public void paint(Graphics g) {
        Font font = Font.getDefaultFont();
        g.setFont(font);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);

        String[] lines = showReceipt ? receiptLines : offerLines;
        int y = 4;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int start = 0;
            do {
                int end = start;
                while (end < line.length() && font.substringWidth(line, start, end + 1 - start) <= width - 8) {
                    end++;
                }
                if (end == start && end < line.length()) {
                    end++;
                }
                g.drawSubstring(line, start, end - start, 4, y, Graphics.TOP | Graphics.LEFT);
                y += font.getHeight();
                start = end;
            } while (start < line.length());
        }

        g.setColor(selection == 0 ? 0xFFFF00 : 0xFFFFFF);
        g.drawString("\u786e\u8ba4", 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(selection == 1 ? 0xFFFF00 : 0xFFFFFF);
        g.drawString("\u8fd4\u56de", width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public void keyPressed(int keyCode) {
        pendingKey = keyCode;
    }

    public void keyReleased(int keyCode) {
    }

    /** Called once a frame: acts on the key pressed since the last call. */
    public void processInput() {
        int key = pendingKey;
        pendingKey = 0;
        switch (key) {
            case -1:
            case -2:
            case -3:
            case -4:
                selection = 1 - selection;
                break;
            case -5:
            case 53:
                if (selection == 0) {
                    confirm();
                } else {
                    listener.onThird();
                }
                break;
            case -6:
                confirm();
                break;
            case -7:
                listener.onThird();
                break;
        }
    }

    private void confirm() {
        if (offerLines.length == 0) {
            listener.onThird();
        } else if (!showReceipt) {
            showReceipt = true;
        } else if (payNext) {
            payNext = false;
            listener.onFirst();
        } else {
            listener.onSecond();
        }
    }
}
