/**
 * Receives the payment element given for a subscription (method, name, query id and the address
 * and text of each message to send) from the PaymentDetailParser made for it; payment holds it
 * once the element has ended.
 */
public final class SubscriptionReport {

    public StringList payment;
}
