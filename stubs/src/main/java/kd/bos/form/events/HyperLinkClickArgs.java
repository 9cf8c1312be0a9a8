// Stand-in for the platform's HyperLinkClickArgs.
package kd.bos.form.events;

public class HyperLinkClickArgs extends CancelEventArgs {
    public HyperLinkClickArgs(HyperLinkClickEvent event) {
        super(event);
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return (HyperLinkClickEvent) getSource();
    }
}
