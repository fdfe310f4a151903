package com.priveria.radiocanada.stations;

/**
 * Adds a station to, or removes it from, the stored favourites.
 */
public interface IStationFav {
    /**
     * Añadir favorita
     * @param station Emisora
     */
    void addFavorita(Station station);

    /**
     * Eliminar Favorita
     * @param station Emisora
     */
    void deleteFavorita(Station station);
}
