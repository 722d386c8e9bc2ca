/*
 * Builds the JSON test inputs for one small scenario from compact strings. Entity lists are
 * written as semicolon-separated "type|fields" records, which records wraps into a records array.
 * Class structure comes from one template, with # replaced by each class id. Every string uses
 * single quotes, which j swaps for double quotes at the end. The content and structure builders
 * are independent and can be called in any order.
 */
package com.caltenor.crono;

/**
 * Los cuatro JSON de un escenario pequeño para CronoContentProcessor: etapa 7, profesor 1 (refId 11, rol 18),
 * alumnos 2 y 3 (rol 16), clases 101 y 102 (ver CLASS), iconos icons/u1.png, icons/s30.png, icons/t20.png y
 * recursos 1001.. en files/r<id>.<ext>.
 */
public final class ContentFixtures {

    /**
     * Only CLASS_1 and CLASS_2 feed a builder, through structureGeneral(). The others mirror ids
     * written literally into the strings below, so changing them does not change the JSON.
     */
    public static final int STAGE = 7, TEACHER = 1, LEARNER_1 = 2, LEARNER_2 = 3, CLASS_1 = 101, CLASS_2 = 102;
    /**
     * Timestamp written into every generated resource record.
     */
    public static final long RESOURCE_TIMESTAMP = 100;
    // "extensión:tamaño" de los recursos 1001..1004 (tamaño 0: sin comprobación de tamaño)
    public static final String[] DEFAULT_RESOURCES = {"pdf:1200", "pdf:800", "zip:0", "pdf:400"};

    /**
     * Shared by contentGeneral and contentUsers; only user 1 has a surname and an icon.
     */
    private static final String USERS = "user|'id':1,'name':'Ana','surname1':'Ruiz','loginUser':'ana','urlIconFace':'icons/u1.png',"
            + "'timestamp':100;user|'id':2,'name':'Luis','loginUser':'luis','timestamp':100;user|'id':3,'name':'Eva','loginUser':'eva','timestamp':100";
    /**
     * Starts with ';' because it is appended directly after USERS, so the joined string still
     * splits into one record per entry.
     */
    private static final String GENERAL = ";stage|'id':7;evaluationperiod|'id':60,'name':'1T';grade|'id':5,'name':'1ESO';"
            + "schoolclass|'id':101;schoolclass|'id':102;resourcetype|'id':20,'name':'PDF','urlIcon':'icons/t20.png';"
            + "collection|'id':110,'title':'Biblioteca';collection|'id':111,'title':'Lecturas';"
            + "subject|'id':30,'name':'Lengua','urlIcon':'icons/s30.png';subject|'id':31,'name':'Lectura';project|'id':50;"
            + "project|'id':51;rol|'id':18,'name':'teacher';subjectProgram|'id':40,'type':'LOMCE';task|'id':70;"
            + "learningTask|'id':71;tasktype|'id':80,'name':'Ejercicio';evaluation|'id':90;evaluation|'id':91";
    /**
     * The '#' must appear only at the class id, since replace changes every '#' in the template.
     */
    private static final String CLASS = "{'schoolclass':{'id':#,'teachers':[{'user':{'id':1}}],'coordinators':[{'user':{'id':1}}],"
            + "'learners':[{'user':{'id':2}},{'user':{'id':3}}],'grade':{'id':5},'schoolclasssubjects':[{'schoolclasssubject':"
            + "{'id':900,'subjectGradeId':55,'subject':{'id':30,'subjectProgram':{'id':40},'projects':[{'project':{'id':50,"
            + "'evaluationperiod':{'id':60},'projectclassroomresources':[{'resource':{'id':1001,'studentavailableoffline':true,"
            + "'teacheravailableoffline':false,'activityOrder':2,'resourcetype':{'id':20}}}],"
            + "'projectclassroomadditionalresources':[{'resource':{'id':1002,'resourcetype':{'id':20}}}]}}]},"
            + "'tasks':[{'task':{'id':70,'type':'manual','tasktype':{'id':80},'evaluationperiod':{'id':60},"
            + "'resources':[{'resource':{'id':1003}}],'learners':[{'user':{'id':2,'evaluation':{'id':90}}},"
            + "{'user':{'id':3,'evaluation':{'id':91}}}]}}],'schoolclasssubsubjects':[{'schoolclasssubsubject':{'subject':"
            + "{'id':31,'projects':[{'project':{'id':51,'projectclassroomresources':[{'resource':{'id':1002}}]}}]}}}]}}],"
            + "'learningTasks':[{'learningTask':{'id':71,'resources':[{'resource':{'id':1004}}]}}],'classlibrary':{'collections':"
            + "[{'collection':{'id':110,'resources':[{'resource':{'id':1004}}]}},{'collection':{'id':111,'parentId':110,"
            + "'resources':[{'resource':{'id':1001}}]}}]},'group':{'id':1,'name':'A'}}}";

    /**
     * For example, (1003, "zip") gives files/r1003.zip.
     */
    public static String externalLocation(long resourceId, String extension) {
        return "files/r" + resourceId + "." + extension;
    }

    public static String contentGeneral() {
        return contentGeneral(DEFAULT_RESOURCES);
    }

    // Un recurso por "extensión:tamaño", con ids 1001, 1002... en orden
    public static String contentGeneral(String... resources) {
        StringBuilder list = new StringBuilder(USERS + GENERAL);
        // For the default list, index 2 "zip:0" becomes resource 1003 with size 0, mimeType
        // application/zip and externalLocation files/r1003.zip.
        for (int i = 0; i < resources.length; i++) {
            // Each spec needs a ':'; without one, spec[1] throws ArrayIndexOutOfBoundsException.
            String[] spec = resources[i].split(":");
            // Only pdf and epub get their own MIME type; any other extension becomes
            // application/<extension>.
            String mime = spec[0].equals("pdf") ? "application/pdf" : spec[0].equals("epub") ? "application/epub+zip"
                    : "application/" + spec[0];
            list.append(";resource|'id':").append(1001 + i).append(",'title':'Recurso ").append(1001 + i).append("','size':")
                    .append(spec[1]).append(",'timestamp':").append(RESOURCE_TIMESTAMP).append(",'externalLocation':'")
                    .append(externalLocation(1001 + i, spec[0])).append("','mimeType':'").append(mime).append("'");
        }
        return records(list.toString());
    }

    public static String structureGeneral() {
        // Two classes with the same content apart from their id.
        return structureGeneral(CLASS_1, CLASS_2);
    }

    // Estructura con las clases indicadas (todas con el mismo contenido)
    public static String structureGeneral(int... classIds) {
        StringBuilder classes = new StringBuilder();
        for (int id : classIds) {
            // A comma goes only before the second and later classes, and no ids gives an empty
            // schoolclasses array.
            classes.append(classes.length() == 0 ? "" : ",").append(CLASS.replace("#", String.valueOf(id)));
        }
        // The stage id is written as the string '7' here, while the top-level id is the number 7.
        return j("{'id':7,'timestamp2':1700000000,'stage':{'id':'7','users':[{'user':{'id':1,'refId':11}},"
                + "{'user':{'id':2}},{'user':{'id':3}}],'schoolclasses':[" + classes + "]}}");
    }

    public static String contentUsers() {
        return records(USERS);
    }

    public static String structureUsers() {
        // The same three users as USERS, each with one role: 18 for user 1 and 16 for users 2 and
        // 3.
        return j("{'id':7,'stage':{'id':'7','users':[" + role(1, 18) + "," + role(2, 16) + "," + role(3, 16) + "]}}");
    }

    private static String role(int user, int role) {
        return "{'user':{'id':" + user + ",'roles':[{'rol':{'id':" + role + "}}]}}";
    }

    // "tipo|campos;tipo|campos" -> {"records":[{"record":{"tipo":{campos}}},...]}
    private static String records(String list) {
        // Splitting on ';' and then '|' means field values may contain neither character. An empty
        // list gives one record with no '|', and part[1] then throws.
        StringBuilder json = new StringBuilder();
        for (String record : list.split(";")) {
            String[] part = record.split("\\|");
            // For example, user|'id':2 becomes {'record':{'user':{'id':2}}}.
            json.append(json.length() == 0 ? "" : ",").append("{'record':{'").append(part[0]).append("':{").append(part[1]).append("}}}");
        }
        return j("{'records':[" + json + "]}");
    }

    private static String j(String text) {
        // Every single quote is swapped, so no value in these strings can hold an apostrophe.
        return text.replace('\'', '"');
    }
}
