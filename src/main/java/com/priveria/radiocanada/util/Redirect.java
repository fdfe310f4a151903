/*
 * Holds a title, message and URL for a redirect notice, along with an active flag that is set only
 * by the constructor. Title, message and URL can be read and replaced through the accessors.
 */
package com.priveria.radiocanada.util;

import java.net.URL;

public class Redirect {
    protected boolean active = false;
    protected String tittle,message;
    protected URL url = null;

    /**
     * Stores all four values as given, without checking any of them for null.
     */
    public Redirect(boolean active,String tittle,String message,URL url ){
        this.active=active;
        this.tittle=tittle;
        this.message=message;
        this.url=url;
    }

    public String getTittle() {
        return tittle;
    }

    public String getMessage() {
        return message;
    }

    public URL getUrl() {
        return url;
    }

    public void setTittle(String tittle) {
        this.tittle = tittle;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setUrl(URL url) {
        this.url = url;
    }


}
