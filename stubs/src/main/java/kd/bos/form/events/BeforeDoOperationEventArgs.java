// Stand-in for the platform's BeforeDoOperationEventArgs: its source is the FormOperate.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs extends CancelEventArgs {
    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }
}
