/*
 * Turns raw content records, maps decoded from JSON, into entity objects. Every public parser goes
 * through the private parse, which checks the id, renames it to identification and converts the
 * map with JSONUtils.convert. parseTask sets the task kind afterwards, and getRoles unwraps role
 * entries before parsing each one. Failures are logged and come back as null, so callers must
 * check the result.
 */
package com.caltenor.crono.synchronization.entities.processes;

import com.caltenor.crono.core.logger.CronoLogManager;
import com.caltenor.crono.core.utils.JSONUtils;
import com.caltenor.crono.entities.CronoResource;
import com.caltenor.crono.entities.CronoResourceType;
import com.caltenor.crono.entities.CronoUser;
import com.caltenor.crono.entities.educational.CronoClass;
import com.caltenor.crono.entities.educational.CronoCollection;
import com.caltenor.crono.entities.educational.CronoEvaluationPeriod;
import com.caltenor.crono.entities.educational.CronoGrade;
import com.caltenor.crono.entities.educational.CronoLearnerEvaluation;
import com.caltenor.crono.entities.educational.CronoProject;
import com.caltenor.crono.entities.educational.CronoSubject;
import com.caltenor.crono.entities.educational.CronoTask;
import com.caltenor.crono.entities.user.CronoRole;
import com.caltenor.crono.synchronization.entities.model.CronoProcessModelStage;
import com.caltenor.crono.synchronization.entities.model.CronoProcessModelSubjectProgram;
import com.caltenor.crono.synchronization.entities.model.CronoProcessModelTaskType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parsers de los registros del contenido. Los campos de cada registro se llaman como los miembros
 * de la entidad, salvo "id" (identification). Un registro sin id, o que no encaja, devuelve null.
 */
public class CronoProcessorUtil {

    private static <T> T parse(Map record, Class<T> type) {
        // A null record and an id mapped to null both count as missing.
        if (record == null || record.get("id") == null) {
            return null;
        }
        // Copying keeps the caller's map unchanged while the id key is renamed.
        LinkedHashMap fields = new LinkedHashMap(record);
        // For example, {"id": 5, "name": "X"} becomes {"name": "X", "identification": 5}, so the
        // entity's identification field receives 5.
        fields.put("identification", fields.remove("id"));
        try {
            return JSONUtils.convert(fields, type);
        } catch (IllegalArgumentException e) {
            CronoLogManager.sharedInstance().error("Registro no válido para " + type.getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }

    public static CronoResource parseResource(LinkedHashMap record) {
        return parse(record, CronoResource.class);
    }

    public static CronoUser parserUser(LinkedHashMap record) {
        return parse(record, CronoUser.class);
    }

    public static CronoProcessModelStage parseStage(LinkedHashMap record) {
        return parse(record, CronoProcessModelStage.class);
    }

    public static CronoEvaluationPeriod parseEvaluationPeriod(LinkedHashMap record) {
        return parse(record, CronoEvaluationPeriod.class);
    }

    public static CronoGrade parseGrade(LinkedHashMap record) {
        return parse(record, CronoGrade.class);
    }

    public static CronoClass parseSchoolClass(LinkedHashMap record) {
        return parse(record, CronoClass.class);
    }

    public static CronoResourceType parseResourceType(LinkedHashMap record) {
        return parse(record, CronoResourceType.class);
    }

    public static CronoCollection parseCollection(LinkedHashMap record) {
        return parse(record, CronoCollection.class);
    }

    public static CronoSubject parseSubject(LinkedHashMap record) {
        return parse(record, CronoSubject.class);
    }

    public static CronoProject parseProject(LinkedHashMap record) {
        return parse(record, CronoProject.class);
    }

    public static CronoRole parseRole(LinkedHashMap record) {
        return parse(record, CronoRole.class);
    }

    public static CronoProcessModelSubjectProgram parseSubjectProgram(LinkedHashMap record) {
        return parse(record, CronoProcessModelSubjectProgram.class);
    }

    // Task y learningTask: el tipo lo indica la clave del registro
    public static CronoTask parseTask(LinkedHashMap record, CronoTask.TypeTask typeTask) {
        // typeTask is set after conversion and overrides any typeTask the record's fields carried;
        // a null task is returned as it is.
        CronoTask task = parse(record, CronoTask.class);
        if (task != null) {
            task.typeTask = typeTask;
        }
        return task;
    }

    public static CronoProcessModelTaskType parseTaskType(LinkedHashMap record) {
        return parse(record, CronoProcessModelTaskType.class);
    }

    public static CronoLearnerEvaluation parseLearnerEvaluation(LinkedHashMap record) {
        return parse(record, CronoLearnerEvaluation.class);
    }

    // Grupo de la clase: {"id": .., "name": "A"} -> "A"
    public static String parseGroup(HashMap group) {
        // group must be non-null; a name of any type is returned through toString.
        Object name = group.get("name");
        return name == null ? null : name.toString();
    }

    // Roles de un usuario de la estructura: [{"rol": {"id": 18, "name": ".."}}] (o sin envoltorio "rol")
    public static ArrayList<CronoRole> getRoles(ArrayList roles) {
        ArrayList<CronoRole> result = new ArrayList<>();
        if (roles != null) {
            for (Object entry : roles) {
                // Each entry must be a Map, or the cast throws ClassCastException. Entries with a
                // rol key are parsed from that inner map, and the others are parsed as they are.
                Object rol = ((Map) entry).get("rol");
                CronoRole role = parse((Map) (rol != null ? rol : entry), CronoRole.class);
                // Entries without an id are dropped, so the result can be shorter than the input;
                // a null list gives an empty result.
                if (role != null) {
                    result.add(role);
                }
            }
        }
        return result;
    }
}
