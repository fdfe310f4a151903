package com.priveria.radiocanada.database;

/**
 * Interface IDBController.
 * Es el contrato que se define para que una activity pueda
 * recibir los mensajes de sincronización de la base de datos
 * con el servicio web. Se utiliza el patron de arquitectura
 * Observer.
 */

public interface IDBController {
    /**
     * Sync finished and the local tables hold the latest data.
     */
    public void onUpdateSqlLite();
    /**
     * A download failed and the local data may be old.
     */
    public void onUpdateFailure();
}
