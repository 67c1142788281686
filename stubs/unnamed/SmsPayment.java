package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the carrier's SMS billing, which is outside code and not rebuilt here. Nothing is
 * ever paid: every charge is due, its fee text goes to the console, and the result reported to
 * the game is always "unpaid" (kind 4) with the charge's number as code (1 activation, 2 hidden
 * characters, 3 continue).
 */
public class SmsPayment {
    // 3 paid, 4 unpaid
    public int kind;
    // the charge: 1 activation, 2 hidden characters, 3 continue
    public int code;
    protected final GameScreen screen;
    private String text;

    public SmsPayment(final MIDlet midlet, final GameScreen screen, final String name, final int width, final int height) {
        this.screen = screen;
    }

    /**
     * Asks for a charge; true means it is due and activate or reset carries it out.
     */
    public boolean request(final int charge, final String text, final int messages, final int a, final int b, final Object listener, final boolean c, final boolean d) {
        this.code = charge;
        this.text = text;
        return true;
    }

    public boolean promptCharge(final int charge, final String text, final int messages, final int a, final int b, final Object listener, final boolean c, final boolean d) {
        return this.request(charge, text, messages, a, b, listener, c, d);
    }

    public void activate(final SmsPayment handler) {
        System.out.println(this.text);
        this.kind = 4;
        this.screen.onSmsResult(this);
    }

    public void reset(final SmsPayment handler) {
        this.activate(handler);
    }
}
