/*
 * A Station that also carries a count of favorites, set through the constructor or the setter.
 */
package com.priveria.radiocanada.stations;

public class StationFav extends Station {
    private int numFavoritos;

    public StationFav(int id, String name, String frecuencia, String ciudad, String imagen, int numFavoritos) {
        super(id, name, frecuencia, ciudad, imagen);
        this.setNumFavoritos(numFavoritos);
    }

    public int getNumFavoritos() {
        return numFavoritos;
    }

    public void setNumFavoritos(int numFavoritos) {
        this.numFavoritos = numFavoritos;
    }


}
