/*
 * Holds one station's fields: id, name, url, ciudad and imagen come from the constructor, and of
 * these only ciudad has a setter, so id, name, url and imagen are fixed once built. The other
 * fields start empty until their setters run. equals and hashCode both use only id, so lists and
 * hashed collections treat two objects with the same id as one.
 */
package com.priveria.radiocanada.stations;

/**
 * Emisora: a station as the web service lists it. Equality is by id, so a stored favourite still
 * matches its station after the other fields changed on the server.
 */
public class Station {
    private int id;
    private String name;
    private String url;
    private String url2;
    private String url3;
    private String imagen;
    private String frecuencia;
    private String ciudad;
    private String www;
    private int geoblocked;
    /**
     * Set but never read here; Gson still writes it with the other fields when favourites are
     * saved.
     */
    private boolean favourite;

    public Station(int id, String name, String url, String ciudad, String imagen) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.ciudad = ciudad;
        this.imagen = imagen;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getUrl2() {
        return url2;
    }

    public void setUrl2(String url2) {
        this.url2 = url2;
    }

    public String getUrl3() {
        return url3;
    }

    public void setUrl3(String url3) {
        this.url3 = url3;
    }

    public String getImagen() {
        return imagen;
    }

    public String getFrecuencia() {
        return frecuencia;
    }

    public void setFrecuencia(String frecuencia) {
        this.frecuencia = frecuencia;
    }

    public String getCiudad() {
        return ciudad;
    }

    public void setCiudad(String ciudad) {
        this.ciudad = ciudad;
    }

    public String getWww() {
        return www;
    }

    public void setWww(String www) {
        this.www = www;
    }

    /**
     * 1 when the station plays only inside the app's country.
     */
    public int isGeoblocked() {
        return geoblocked;
    }

    public void setGeoblocked(int geoblocked) {
        this.geoblocked = geoblocked;
    }

    public void setFavorite(boolean favourite) {
        this.favourite = favourite;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) is false without a separate check.
        return o instanceof Station && ((Station) o).id == id;
    }

    @Override
    public int hashCode() {
        // Returning the id keeps hashing consistent with id-only equality.
        return id;
    }
}
