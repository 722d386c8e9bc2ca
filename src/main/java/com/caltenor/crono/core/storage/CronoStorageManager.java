/*
 * Singleton SQLite helper over crono.db that persists entities as JSON rows keyed by id, plus
 * traces and group activities. saveEntities writes users, levels, classes and resources in one
 * transaction, records changed classes in CronoContent.classesModified, then reloads CronoContent,
 * which reads users, resources and classes back through the load methods; levels are stored but
 * not loaded there. Group activities are written with their teams, whose old rows must be removed
 * first.
 */
package com.caltenor.crono.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.caltenor.crono.content.CronoContent;
import com.caltenor.crono.core.logger.CronoLogManager;
import com.caltenor.crono.core.storage.dao.CronoGroupActivityDB;
import com.caltenor.crono.core.storage.dao.CronoTeamDB;
import com.caltenor.crono.core.storage.dao.TraceDB;
import com.caltenor.crono.core.utils.JSONUtils;
import com.caltenor.crono.entities.CronoResource;
import com.caltenor.crono.entities.CronoUser;
import com.caltenor.crono.entities.educational.CronoClass;
import com.caltenor.crono.entities.educational.CronoLevel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
    Base de datos unica de Crono. Las entidades se guardan como JSON por fila;
    metadatos, trazas y actividades de grupo en sus tablas.
 */
public class CronoStorageManager extends SQLiteOpenHelper {

    private static CronoStorageManager instance;
    private final Context context;

    private CronoStorageManager(Context context) {
        // Schema version 1; onCreate runs only when crono.db does not exist yet.
        super(context, "crono.db", null, 1);
        this.context = context;
    }

    /* Se vuelve a crear si cambia el contexto de la aplicacion */
    public static synchronized CronoStorageManager sharedInstance() {
        Context ctx = CronoStoragePaths.getContext();
        if (instance == null || instance.context != ctx) {
            // The previous helper is closed before replacement so its open database handle is
            // released.
            if (instance != null) instance.close();
            instance = new CronoStorageManager(ctx);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every entity table stores the whole object in json with key columns copied out; levels
        // are keyed by id and user_id together, so one level can be stored once per user.
        db.execSQL("CREATE TABLE users (id INTEGER PRIMARY KEY, json TEXT)");
        db.execSQL("CREATE TABLE levels (id INTEGER, user_id INTEGER, json TEXT, PRIMARY KEY (id, user_id))");
        db.execSQL("CREATE TABLE classes (id INTEGER PRIMARY KEY, level_id INTEGER, json TEXT)");
        db.execSQL("CREATE TABLE resources (id INTEGER PRIMARY KEY, json TEXT)");
        db.execSQL("CREATE TABLE metadata_global (key TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE metadata_synchronization (sync_id INTEGER PRIMARY KEY, status INTEGER, timestamp INTEGER)");
        // uploaded defaults to 0, so new traces count as pending for getTraces with uploaded
        // false.
        db.execSQL("CREATE TABLE traces (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, agent TEXT, activity_id TEXT, "
                + "trace_type TEXT, resource_type TEXT, content TEXT, uploaded INTEGER NOT NULL DEFAULT 0, date_upload INTEGER, code TEXT)");
        db.execSQL("CREATE TABLE group_activities (identifier TEXT PRIMARY KEY, user_id INTEGER, class_id INTEGER, title TEXT, "
                + "description TEXT, date INTEGER, without_team_ids TEXT)");
        // Teams get their own autoincrement id, so inserting a team never replaces an earlier row
        // with the same identifier.
        db.execSQL("CREATE TABLE teams (id INTEGER PRIMARY KEY AUTOINCREMENT, identifier TEXT, activity_identifier TEXT, title TEXT, "
                + "captain INTEGER, student_ids TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /*************************************** ENTIDADES ***************************************/

    /* Guarda usuarios, niveles, clases y recursos en una transaccion. Registra las clases modificadas */
    public boolean saveEntities(ArrayList entities) {
        // All rows are written or none: any exception ends the transaction without
        // setTransactionSuccessful, rolling it back, and returns false without reloading.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Raw list: objects of other types are skipped by the continue branch.
            for (Object entity : entities) {
                ContentValues values = new ContentValues();
                // json throws when serialization fails, which aborts the whole batch.
                values.put("json", json(entity));
                String table;
                if (entity instanceof CronoUser) {
                    table = "users";
                    values.put("id", ((CronoUser) entity).identification);
                } else if (entity instanceof CronoLevel) {
                    table = "levels";
                    values.put("id", ((CronoLevel) entity).identification);
                    values.put("user_id", ((CronoLevel) entity).userId);
                } else if (entity instanceof CronoClass) {
                    CronoClass clas = (CronoClass) entity;
                    table = "classes";
                    values.put("id", clas.getIdentification());
                    values.put("level_id", clas.getLevelId());
                    // Clase ya guardada que cambia (contenido o exclusiones): se marca como modificada
                    String stored = queryString(db, "SELECT json FROM classes WHERE id = ?", String.valueOf(clas.getIdentification()));
                    if (stored != null && !stored.equals(values.getAsString("json"))) {
                        CronoContent.classesModified.put(clas.getIdentification(), clas);
                    }
                } else if (entity instanceof CronoResource) {
                    table = "resources";
                    values.put("id", ((CronoResource) entity).getIdentification());
                } else {
                    continue;
                }
                // CONFLICT_REPLACE turns a repeated id into an overwrite; duplicates within one
                // batch leave the last one.
                db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            CronoLogManager.sharedInstance().error(e);
            return false;
        } finally {
            db.endTransaction();
        }
        // Runs after endTransaction so the reload reads committed rows.
        CronoContent.sharedInstance().reload();
        return true;
    }

    public Boolean saveResource(CronoResource resource) {
        try {
            ContentValues values = new ContentValues();
            values.put("id", resource.getIdentification());
            values.put("json", json(resource));
            // Writes outside any transaction and does not reload CronoContent;
            // insertWithOnConflict returns -1 on failure, mapped to false.
            return getWritableDatabase().insertWithOnConflict("resources", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
        } catch (Exception e) {
            CronoLogManager.sharedInstance().error(e);
            return false;
        }
    }

    /* Borra los niveles con ese id (de todos los usuarios) */
    public void removeAllLevelsStoredForStage(long levelId) {
        getWritableDatabase().delete("levels", "id = ?", new String[]{String.valueOf(levelId)});
    }

    /* Recarga la estructura en memoria (CronoContent) */
    public boolean refreshStructure() {
        try {
            // Exceptions during the reload are logged and turned into false instead of
            // propagating.
            CronoContent.sharedInstance().reload();
            return true;
        } catch (Exception e) {
            CronoLogManager.sharedInstance().error(e);
            return false;
        }
    }

    /* Cargadores para CronoContent */
    public List<CronoUser> loadUsers() {
        return loadJson("users", CronoUser.class);
    }

    public List<CronoResource> loadResources() {
        return loadJson("resources", CronoResource.class);
    }

    public List<CronoClass> loadClasses() {
        return loadJson("classes", CronoClass.class);
    }

    /**
     * Rows for which fromJson returns null are skipped rather than added.
     */
    private <T> List<T> loadJson(String table, Class<T> type) {
        List<T> list = new ArrayList<>();
        // table is concatenated into the SQL, so only the fixed names passed by the loaders reach
        // it.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT json FROM " + table, null)) {
            while (c.moveToNext()) {
                T entity = JSONUtils.fromJson(c.getString(0), type);
                if (entity != null) list.add(entity);
            }
        }
        return list;
    }

    private static String json(Object entity) {
        String json = JSONUtils.toJson(entity);
        if (json == null) throw new IllegalStateException("No se puede convertir a JSON: " + entity);
        return json;
    }

    private static String queryString(SQLiteDatabase db, String sql, String... args) {
        // Returns the first column of the first row, or null when no row matches.
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /*************************************** TRAZAS ***************************************/

    /* Trazas por usuario y tipo (null = todos) segun su estado de subida */
    public List<TraceDB> getTraces(String userId, String traceType, boolean uploaded) {
        // Only fixed SQL fragments are appended; values go as ? arguments in the same order as
        // args. Example: userId u1 with traceType null gives uploaded = ? AND user_id = ? with
        // arguments 0 and u1 for pending traces.
        StringBuilder where = new StringBuilder("uploaded = ?");
        List<String> args = new ArrayList<>();
        args.add(uploaded ? "1" : "0");
        if (userId != null) {
            where.append(" AND user_id = ?");
            args.add(userId);
        }
        if (traceType != null) {
            where.append(" AND trace_type = ?");
            args.add(traceType);
        }
        List<TraceDB> traces = new ArrayList<>();
        // ORDER BY id returns traces in insertion order, as ids are autoincrement.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, user_id, agent, activity_id, trace_type, resource_type, content, "
                + "uploaded, date_upload, code FROM traces WHERE " + where + " ORDER BY id", args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                // Null text columns become empty strings except resource_type and code, which stay
                // nullable; date_upload holds epoch milliseconds, mapped to a Date or null.
                traces.add(new TraceDB(c.getLong(0), nz(c.getString(1)), nz(c.getString(2)), nz(c.getString(3)), nz(c.getString(4)),
                        c.getString(5), nz(c.getString(6)), c.getInt(7) != 0, c.isNull(8) ? null : new Date(c.getLong(8)), c.getString(9)));
            }
        }
        return traces;
    }

    /* Guarda el resultado de la subida de una traza */
    public boolean updateTrace(TraceDB trace) {
        ContentValues values = new ContentValues();
        // Only the upload fields are written; the trace content is not changed here.
        values.put("uploaded", trace.getUploaded() ? 1 : 0);
        values.put("date_upload", trace.getDateUpload() != null ? trace.getDateUpload().getTime() : null);
        values.put("code", trace.getCode());
        // True only when a row with that id existed; an unknown id updates nothing and returns
        // false.
        return getWritableDatabase().update("traces", values, "id = ?", new String[]{String.valueOf(trace.getId())}) > 0;
    }

    private static String nz(String s) {
        return s != null ? s : "";
    }

    /*************************************** ACTIVIDADES DE GRUPO ***************************************/

    /* Guarda la actividad y sus equipos (al actualizar, los previos ya se quitaron con removeTeamsForGroupActivity) */
    public boolean saveOrUpdateGroupActivity(CronoGroupActivityDB activity) {
        SQLiteDatabase db = getWritableDatabase();
        // The activity row and its teams commit together; a failing team insert rolls back the
        // activity too.
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("identifier", activity.getIdentifier());
            values.put("user_id", activity.getUserId());
            values.put("class_id", activity.getClassId());
            values.put("title", activity.getTitle());
            values.put("description", activity.getDescription());
            values.put("date", activity.getDate());
            // Id lists are stored as JSON text in a single column.
            values.put("without_team_ids", JSONUtils.toJson(activity.getWithoutTeamIds()));
            // REPLACE on identifier overwrites the activity row, but teams below are plain
            // inserts, which is why the previous teams must be removed before an update.
            db.insertWithOnConflict("group_activities", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            for (CronoTeamDB team : activity.getTeams()) {
                ContentValues teamValues = new ContentValues();
                teamValues.put("identifier", team.getIdentifier());
                teamValues.put("activity_identifier", team.getActivityIdentifier());
                teamValues.put("title", team.getTitle());
                teamValues.put("captain", team.getCaptain());
                teamValues.put("student_ids", JSONUtils.toJson(team.getStudentIds()));
                // insertOrThrow makes a failed team insert throw, which reaches the catch and
                // rolls back everything.
                db.insertOrThrow("teams", null, teamValues);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            CronoLogManager.sharedInstance().error(e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Runs as its own statement, outside the save's transaction.
     */
    public void removeTeamsForGroupActivity(String activityIdentifier) {
        getWritableDatabase().delete("teams", "activity_identifier = ?", new String[]{activityIdentifier});
    }
}
