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
    void updateButtons(boolean isLoading, boolean isPaused);

    void updateSleepTime(int seconds);

    void onError();

    void OnNotificationCerrar();
}
