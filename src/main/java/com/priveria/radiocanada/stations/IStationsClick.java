/*
 * Callback that receives the station a user clicked in a list.
 */
package com.priveria.radiocanada.stations;

public interface IStationsClick {
    public void onClickEmisora(Station emisora);
}
