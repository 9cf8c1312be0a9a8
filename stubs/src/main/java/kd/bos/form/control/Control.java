// Stand-in for the platform's Control: a control of a form by its key.
package kd.bos.form.control;

public class Control {
    public Control(String key) {
    }
}
