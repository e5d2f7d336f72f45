/*
 * Declares three callbacks taking the widget involved: select, confirm, cancel.
 */
package app.scene;

public interface Listener{
    abstract void onSelect(Widget w);
    abstract void onConfirm(Widget w);
    abstract void onCancel(Widget w);
}
