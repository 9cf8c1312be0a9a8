// Stand-in for the platform's MessageChannels.
package kd.bos.message.api;

public enum MessageChannels {
    SMS("sms");

    private final String number;

    MessageChannels(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
