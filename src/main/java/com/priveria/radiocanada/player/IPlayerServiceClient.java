package com.priveria.radiocanada.player;

public interface IPlayerServiceClient {
    /*
     * Callback ,que se utiliza cuando el Reproductor está preparado para recibir comandos.
     * */
    void onInitializePlayerSuccess();

    void onInitializePlayerStart(String data);

    /**
     * Called with (false, true) whenever the service pauses playback, and with (false, false) once
     * the player reaches the ready state.
     */
    void updateButtons(boolean playing, boolean paused);

    void updateSleepTime(int minutes);

    void onError();

    void OnNotificationCerrar();
}
