/*
 * Keeps a local SQLite copy of a radio station catalogue and of a per-station favourite count, and
 * refreshes both from a web service. syncSQLiteMySQLDB compares the stored update time with the
 * server's and downloads and replaces the station rows only when the server's is later; in
 * parallel it replaces the favourite rows. The two branches meet on a pair of flags under the
 * instance lock, and whichever finishes second reports to the IDBController given to setListener.
 * getAllStations reads the station table, and getTopStations reads favourites through a view that
 * joins them onto stations by id.
 */
package com.priveria.radiocanada.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.priveria.radiocanada.httprequest.HttpRequestOk;
import com.priveria.radiocanada.stations.Station;
import com.priveria.radiocanada.stations.StationFav;
import com.priveria.radiocanada.util.UtilData;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import okhttp3.Response;

/**
 * Opens the database through SQLiteOpenHelper, which creates the schema in onCreate on first open
 * and rebuilds it in onUpgrade when DATABASE_VERSION rises.
 */
public class DBController extends SQLiteOpenHelper{

    private static final String LOG_TAG = "DBController.class";
    private static final String DATABASE_NAME = "2131689509.db";
    /**
     * Raising this number makes onUpgrade drop every table and the view on existing installs,
     * favourites and the stored update time included.
     */
    private static final int DATABASE_VERSION = 2;
    /**
     * Shared instance handed out by getInstance; the public constructor can still build separate
     * helpers over the same file.
     */
    private static DBController instance;

    /**
     * Called from every sync callback without a null check, so setListener has to run before
     * syncSQLiteMySQLDB.
     */
    private IDBController listener;
    /**
     * Join flags for one sync: topEmisoras marks the favourites branch done and getEmisoras the
     * station branch; both are read and written under the DBController lock.
     */
    private boolean topEmisoras = false;
    private boolean getEmisoras = false;
    private Context context;

    /**
     * Synchronized so that two first callers cannot build two instances; the application context
     * is kept so the singleton does not hold on to an Activity.
     */
    public static synchronized DBController getInstance(Context context) {
        if (instance == null) {
            instance = new DBController(context.getApplicationContext());
        }
        return instance;
    }

    public DBController(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        // File.length returns 0 when the file does not exist yet, so a first launch logs SIZE:0.
        File file = context.getDatabasePath(DATABASE_NAME);
        long length = file.length();
        Log.i(LOG_TAG, "SIZE:" + length);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order matters: getAllStations reads by position, so id is 0, nombre 1, url 2 and
        // so on up to www at 9.
        String sqlStationsTable = "CREATE TABLE emisora ( "
                + "id INTEGER, "
                + "nombre TEXT , "
                + "url TEXT, "
                + "imagen TEXT ,"
                + "geoblocked INTEGER, "
                + "url2 TEXT, "
                + "url3 TEXT, "
                + "frecuencia TEXT, "
                + "ciudad TEXT, "
                + "www TEXT)";
        db.execSQL(sqlStationsTable);

        String sqlCreateLastUpdateTable = "CREATE TABLE last_update (updated_at TEXT)";
        db.execSQL(sqlCreateLastUpdateTable);
        ContentValues values = new ContentValues();
        // Seed row older than any real server time, so the first sync's remote date is always
        // after it and the full list is downloaded.
        values.put("updated_at", "1900-01-01 00:00:00");
        db.insert("last_update",null,values);

        // Has no key or uniqueness rule; insertTopStation adds a row for each call, so repeated
        // ids give repeated rows in the view.
        String sqlCreateFavoriteTable = "CREATE TABLE emi_favorita (idEmiFavorita INTEGER, favorita INTEGER)";
        db.execSQL(sqlCreateFavoriteTable);

        // Inner join: stations without a favourite row and favourite ids with no matching station
        // are both left out of the view.
        String sqlFavEmisoras = "CREATE VIEW topemisoras AS select "
                + "emi_favorita.idEmiFavorita AS idEmiFavorita, "
                + "emisora.nombre AS nombre , "
                + "emisora.url AS url,"
                + "emisora.imagen AS imagen ,"
                + "emi_favorita.favorita AS favorita, "
                + "emisora.geoblocked AS geoblocked, "
                + "emisora.url2 AS url2, "
                + "emisora.url3 AS url3, "
                + "emisora.frecuencia AS frecuencia, "
                + "emisora.ciudad AS ciudad, "
                + "emisora.www AS www"
                + " from (emi_favorita join emisora)"
                + " where (emi_favorita.idEmiFavorita = emisora.id)";

        db.execSQL(sqlFavEmisoras);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Drops everything, then rebuilds through onCreate, which also reseeds last_update so the
        // next sync downloads the whole list again.
        db.execSQL("DROP TABLE IF EXISTS emisora");
        db.execSQL("DROP TABLE IF EXISTS last_update");
        db.execSQL("DROP TABLE IF EXISTS emi_favorita");
        db.execSQL("DROP VIEW IF EXISTS topemisoras");
        onCreate(db);

    }

    /**
     * Reads every row of emisora by column position; url, url2 and url3 come back as stored, with
     * no call back through UtilData. An empty table gives an empty list.
     */
    public ArrayList<Station> getAllStations() {
        ArrayList<Station> listEmisoras = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        try {

            String selectQuery = "SELECT * FROM emisora";
            cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    // The fourth constructor argument is passed as null because no column holds
                    // it.
                    Station station = new Station(cursor.getInt(0), cursor.getString(1), cursor.getString(2), null, cursor.getString(3));
                    station.setGeoblocked(cursor.getInt(4));
                    station.setUrl2(cursor.getString(5));
                    station.setUrl3(cursor.getString(6));
                    station.setFrecuencia(cursor.getString(7));
                    station.setCiudad(cursor.getString(8));
                    station.setWww(cursor.getString(9));
                    listEmisoras.add(station);

                } while (cursor.moveToNext());
            }

        } finally {

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        }
        return listEmisoras;
    }

    /**
     * Reads the topemisoras view into StationFav objects; an empty favourites table gives an empty
     * list.
     */
    public ArrayList<StationFav> getTopStations(){

        ArrayList<StationFav> listStationsFav = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM topemisoras";
        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
        if (cursor.moveToFirst()) {
            do {
                // The view puts favorita at position 4, so each later column sits one place
                // further than in getAllStations: geoblocked is 5 here against 4 there, www is 10
                // against 9.
                StationFav emiFav = new StationFav(
                        cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        null,
                        cursor.getString(3),
                        cursor.getInt(4));
                emiFav.setGeoblocked(cursor.getInt(5));
                emiFav.setUrl2(cursor.getString(6));
                emiFav.setUrl3(cursor.getString(7));
                emiFav.setFrecuencia(cursor.getString(8));
                emiFav.setCiudad(cursor.getString(9));
                emiFav.setWww(cursor.getString(10));
                listStationsFav.add(emiFav);

            } while (cursor.moveToNext());
        }
    } finally {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
        return listStationsFav;
    }

    /**
     * Returns the stored update time as a Date, or null when reading or parsing fails, after
     * logging and sending an error report.
     */
    public Date getLastUpdate(){
        SQLiteDatabase db = this.getWritableDatabase();
        // MAX over text works because the fixed zero-padded pattern sorts in time order, for
        // example "09:05:00" before "10:00:00"; insertLastUpdate keeps a single row anyway.
        String selectQuery = "SELECT MAX(updated_at) FROM last_update";

        Cursor c = db.rawQuery(selectQuery, null);
        String lastUpdate = null;

        try {
            if (c.moveToFirst()) {
                lastUpdate = new String(c.getString(0).getBytes("UTF-8"));
            }
        }catch(UnsupportedEncodingException e){
            String errorResponseMessage = e.getMessage();
            Log.w(LOG_TAG, "DBController.getLastUpdate.UnsupportedEncodingException" +errorResponseMessage);
            UtilData.sendErrorEmail(context, "DBController.getLastUpdate.UnsupportedEncodingException", errorResponseMessage);
            return null;
        }finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        Date date = null;
        if (lastUpdate != null){
            // Same pattern getDateTime writes, so values round-trip; both sides use the default
            // time zone.
            SimpleDateFormat simpleDateFormat =  new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss",Locale.US);
            try {
                date = simpleDateFormat.parse(lastUpdate);
            } catch (ParseException e) {
                String errorResponseMessage = e.getMessage();
                Log.w(LOG_TAG, "DBController.getLastUpdate.ParseException" +errorResponseMessage);
                UtilData.sendErrorEmail(context, "DBController.getLastUpdate.ParseException", errorResponseMessage);
                return null;
            }

        }

        return date;

    }

    /**
     * Replaces the single row rather than adding one, so last_update never grows.
     */
    public void insertLastUpdate(String lastUpdate){
        SQLiteDatabase db = this.getWritableDatabase();
        synchronized (db){
            // The where clause "1" is true for every row, so all rows are deleted;
            // deleteAllStations and deleteTopStations use the same form.
            db.delete("last_update", "1", null);
            ContentValues values = new ContentValues();
            values.put("updated_at",lastUpdate);
            db.insert("last_update", null, values);
        }

    }

    public void deleteAllStations() {

        SQLiteDatabase db = this.getWritableDatabase();
        synchronized (db) {
            db.delete("emisora", "1", null);
        }
    }

    public void deleteTopStations() {

        SQLiteDatabase db = this.getWritableDatabase();
        synchronized (db) {
            db.delete("emi_favorita", "1", null);
        }
    }

    /**
     * Writes under a lock on the SQLiteDatabase object, which SQLiteOpenHelper keeps cached while
     * open, so every insert and delete here takes the same lock.
     */
    public void insertStation(Station station) {

        SQLiteDatabase db = this.getWritableDatabase();
        synchronized (db) {

            ContentValues values = new ContentValues();
            values.put("id", station.getId());
            values.put("nombre", station.getName());
            // The three stream URLs are stored only in the form UtilData.encrypt returns.
            values.put("url", UtilData.encrypt(station.getUrl()));
            values.put("imagen", station.getImagen());
            // A boolean goes into ContentValues, which SQLite keeps as 1 or 0; getAllStations
            // reads it back with getInt.
            values.put("geoblocked", station.isGeoblocked());
            // Optional fields are put only when present, so a null leaves the column NULL instead
            // of binding a value.
            if (station.getUrl2() != null){
                values.put("url2", UtilData.encrypt(station.getUrl2()));
            }
            if (station.getUrl3() != null){
                values.put("url3", UtilData.encrypt(station.getUrl3()));
            }
            if (station.getFrecuencia() != null){
                values.put("frecuencia", station.getFrecuencia());
            }
            if (station.getCiudad() != null){
                values.put("ciudad", station.getCiudad());
            }
            if (station.getWww() != null){
                values.put("www", station.getWww());
            }
            db.insert("emisora", null, values);
        }
    }

    /**
     * Stores only the station id and its favourite count; name and URLs come from emisora through
     * the view.
     */
    public void insertTopStation(StationFav stationFav) {

        SQLiteDatabase db = this.getWritableDatabase();
        synchronized (db) {
            ContentValues values = new ContentValues();
            values.put("idEmiFavorita", stationFav.getId());
            values.put("favorita", stationFav.getNumFavoritos());
            db.insert("emi_favorita", null, values);
        }
    }

    /**
     * Starts two chains: the last-update request, which may lead to the station-list request, and
     * the favourites request. Each chain ends by setting its flag, and the later one calls
     * onUpdateSqlLite or onUpdateFailure.
     */
    public void syncSQLiteMySQLDB(){

        final HttpRequestOk request = new HttpRequestOk(this.context);
        // Each sync waits for both of its own branches.
        topEmisoras = false;
        getEmisoras = false;
        // Read before any request, so the comparison uses the time stored before this sync writes
        // a new one.
        final Date lastUpdate = getLastUpdate();
        request.setLastUpdateListener(new HttpRequestOk.onLastUpdateListener() {
            @Override
            public void onLastUpdateReponse(Response response) {
                String myRsp = null;
                try {
                    myRsp = response.body().string();
                } catch (IOException e) {
                    String responseMessage = e.getMessage();
                    if (responseMessage != null) {
                        Log.w(LOG_TAG, "DbController.onLastUpdateReponse.IOException" + responseMessage);
                        UtilData.sendErrorEmail(context,"DbController.onLastUpdateReponse.IOException", responseMessage);
                    } else {
                        Log.w(LOG_TAG, "DbController.onLastUpdateReponse.IOException" + e.toString());
                        UtilData.sendErrorEmail(context,"DbController.onLastUpdateReponse.IOException", "Exception-" + e.toString() + "Response - \n" + response.code() + response.headers() + response.body());
                    }
                }
                Date remoteDate = UtilData.jsonToDate(myRsp, context);
                // Only a strictly later server time downloads stations; an equal time, or a body
                // with no readable date, goes straight to marking the branch done.
                if (remoteDate != null && remoteDate.after(lastUpdate)){
                    request.runGetEmisoras();
                }else{
                    // The two flags act as a join: each is set once its branch is done, under one
                    // lock with the other's read, so only the branch that finishes second notifies.
                    synchronized (DBController.this) {
                        getEmisoras= true;
                        if (topEmisoras) {
                            listener.onUpdateSqlLite();
                        }
                    }
                }
            }
            @Override
            public void onLastUpdateFailure() {
                // A failed last-update request still closes the station branch, so the favourites
                // branch is not left waiting.
                synchronized (DBController.this) {
                    getEmisoras= true;
                    if (topEmisoras){
                        listener.onUpdateFailure();
                    }
                }
            }
        });
        request.runGetLastUpdate();

        request.setGetEmisorasListener(new HttpRequestOk.onGetEmisorasListener() {
            @Override
            public void onGetEmisorasResponse(Response response) {

                String myRsp = null;
                try {
                    myRsp = response.body().string();
                } catch (IOException e) {
                    String responseMessage = e.getMessage();
                    if (responseMessage != null) {
                        Log.w(LOG_TAG, "DbController.onGetEmisorasResponse.IOException" + responseMessage);
                        UtilData.sendErrorEmail(context,"DbController.onGetEmisorasResponse.IOException", responseMessage);
                    } else {
                        Log.w(LOG_TAG, "DbController.onGetEmisorasResponse.IOException" + e.toString());
                        UtilData.sendErrorEmail(context,"DbController.onGetEmisorasResponse.IOException", "Exception-" + e.toString() + "Response - \n" + response.code() + response.headers() + response.body());
                    }
                }
                Date updateApi = UtilData.jsonToDate(myRsp, context);
                // A new timestamp is written even when the list later turns out empty and the
                // stored stations are kept; a body with no readable date keeps the stored one.
                if (updateApi != null)
                    insertLastUpdate(getDateTime(updateApi));
                // An empty list keeps the stored stations, which the listener then reads.
                updateEmisorasSQLite(UtilData.jsonToStationList(myRsp, context));
                // Set only after the stations and the new time are written, so a listener reading
                // the tables sees this sync's data.
                synchronized (DBController.this) {
                    getEmisoras= true;
                    if (topEmisoras){
                        listener.onUpdateSqlLite();
                    }
                }
            }
            @Override
            public void onGetEmisorasFailure() {
                // If this branch finishes second it reports failure even when the favourites
                // branch succeeded; the reported call depends on which branch finishes last.
                synchronized (DBController.this) {
                    getEmisoras= true;
                    if (topEmisoras){
                        listener.onUpdateFailure();
                    }
                }
            }
        });

        request.setGetTopEmisorasListener(new HttpRequestOk.onGetTopEmisorasListener() {
            @Override
            public void onGetTopEmisorasResponse(Response response) {

                String myRsp = null;
                try {
                    myRsp = response.body().string();
                } catch (IOException e) {
                    String responseMessage = e.getMessage();
                    if (responseMessage != null) {
                        Log.w(LOG_TAG, "DbController.onGetTopEmisorasResponse.IOException" + responseMessage);
                        UtilData.sendErrorEmail(context,"DbController.onGetTopEmisorasResponse.IOException", responseMessage);
                    } else {
                        Log.w(LOG_TAG, "DbController.onGetTopEmisorasResponse.IOException" + e.toString());
                        UtilData.sendErrorEmail(context,"DbController.onGetTopEmisorasResponse.IOException", "Exception-" + e.toString() + "Response - \n" + response.code() + response.headers() + response.body());
                    }
                }
                // An empty favourites list leaves the stored favourites in place.
                updateTopEmisorasSQLite(UtilData.jsonToStationFavList(myRsp, context));
                synchronized (DBController.this) {
                    topEmisoras= true;
                    if (getEmisoras){
                        listener.onUpdateSqlLite();
                    }
                }
            }
            @Override
            public void onGetTopEmisorasFailure() {
                synchronized (DBController.this) {
                    topEmisoras= true;
                    if (getEmisoras){
                        listener.onUpdateFailure();
                    }
                }
            }
        });

        request.runGetTopEmisoras();
    }

    /**
     * Returns true when the table was replaced and false when the list was empty, in which case
     * nothing is deleted. Each delete and insert is a separate write, so a reader in between can
     * see a partly filled table.
     */
    public boolean updateEmisorasSQLite(ArrayList<Station> stations) {

        // Deleting only after checking the size keeps a failed or empty download from wiping the
        // catalogue.
        if (stations.size() > 0) {
            deleteAllStations();
            for (int i = 0; i < stations.size(); i++) {
                insertStation(stations.get(i));
                Log.i(LOG_TAG, "Inserting" + stations.get(i).getName());
            }
            return true;
        } else {
            Log.i(LOG_TAG, "La lista de emisoras estaba vacía");
            return false;
        }
    }

    /**
     * Same replace-or-keep rule as updateEmisorasSQLite, for the emi_favorita table.
     */
    public boolean updateTopEmisorasSQLite(ArrayList<StationFav> topStations) {

        if (topStations.size() > 0) {
            deleteTopStations();
            for (int i = 0; i < topStations.size(); i++) {
                insertTopStation(topStations.get(i));
                Log.i(LOG_TAG, "Inserting emifav" + topStations.get(i).getName());
            }
            return true;
        } else {
            Log.i(LOG_TAG, "La lista de emisoras estaba vacía");
            return false;
        }
    }

    /**
     * A single listener: a later call replaces the earlier one, and every sync reports to
     * whichever is set when its branches finish.
     */
    public void setListener(IDBController listener) {
        this.listener = listener;
    }
    /**
     * Formats in the pattern getLastUpdate parses, so a date stored through insertLastUpdate reads
     * back to the same second.
     */
    public static String getDateTime(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return dateFormat.format(date);
    }

    /**
     * getWritableDatabase opens the database if it is closed, so this call can open it only to
     * close it again.
     */
    public void closeDatabase() {
        SQLiteDatabase db = this.getWritableDatabase();
        if (db != null && db.isOpen()){
            db.close();
        }
    }

}
