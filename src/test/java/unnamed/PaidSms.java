package unnamed;

/**
 * Test double for the billing stand-in: every charge is paid (kind 3).
 */
final class PaidSms extends SmsPayment {
    PaidSms(final GameScreen screen) {
        super(null, screen, "sms", 240, 320);
    }

    public void activate(final SmsPayment handler) {
        this.kind = 3;
        this.screen.onSmsResult(this);
    }
}
