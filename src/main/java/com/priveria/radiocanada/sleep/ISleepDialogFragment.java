/*
 * Callbacks the sleep dialog reports to: minutes chosen, timer stopped, or dialog closed.
 */
package com.priveria.radiocanada.sleep;

public interface ISleepDialogFragment {
    void sleepActivado(int minutes);
    void sleepDesactivado();
    void sleepDrawerCheck();
}
