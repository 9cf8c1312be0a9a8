// Stand-in for the platform's Container control: keeps its background picture.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
    private String backgroundImg;

    public Container(String key) {
        super(key);
    }

    public String getBackgroundImg() {
        return backgroundImg;
    }

    public void setBackgroundImg(String backgroundImg) {
        this.backgroundImg = backgroundImg;
    }
}
