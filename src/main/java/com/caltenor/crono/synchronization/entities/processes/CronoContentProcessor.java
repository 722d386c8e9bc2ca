/*
 * Runs one content synchronization for a school session and turns the server's JSON into stored
 * entities. The start methods send up to four requests, for general content, general structure,
 * users content and users structure, and each response is written to a per-run temporary folder by
 * processBlockResponseAPI. When the fourth file is saved, processJSONFilesGeneralAndUsers parses
 * the two general files into classes, subjects, projects, tasks and resources, and the two users
 * files into users with one level copy each. It then saves all of them in one batch, moves the
 * JSON to the latest-sync folder and reports the resources and icons to the delegate. Run state
 * (session, level, folder, file counter, calls) lives in instance fields shared by the callbacks,
 * while the static parse methods run the same parsers on already saved files with a fresh
 * instance.
 */
package com.caltenor.crono.synchronization.entities.processes;

import com.caltenor.common.utils.SharedPreferencesRepository;
import com.caltenor.crono.communication.event.manager.CronoEventBus;
import com.caltenor.crono.communication.event.types.CronoEvent;
import com.caltenor.crono.communication.event.types.CronoEventSynchronization;
import com.caltenor.crono.content.CronoContent;
import com.caltenor.crono.core.logger.CronoLogManager;
import com.caltenor.crono.core.model.Server;
import com.caltenor.crono.core.networking.client.CronoWSClientContent;
import com.caltenor.crono.core.networking.responses.CronoResponse;
import com.caltenor.crono.core.storage.CronoStorageManager;
import com.caltenor.crono.core.storage.CronoStoragePaths;
import com.caltenor.crono.core.storage.helpers.CronoFileUtils;
import com.caltenor.crono.core.utils.CompletionBlock;
import com.caltenor.crono.core.utils.CronoUtils;
import com.caltenor.crono.core.utils.JSONUtils;
import com.caltenor.crono.entities.CronoError;
import com.caltenor.crono.entities.CronoResource;
import com.caltenor.crono.entities.CronoResourceType;
import com.caltenor.crono.entities.CronoSession;
import com.caltenor.crono.entities.CronoUser;
import com.caltenor.crono.entities.educational.CronoClass;
import com.caltenor.crono.entities.educational.CronoCollection;
import com.caltenor.crono.entities.educational.CronoEvaluationPeriod;
import com.caltenor.crono.entities.educational.CronoGrade;
import com.caltenor.crono.entities.educational.CronoLearnerEvaluation;
import com.caltenor.crono.entities.educational.CronoLevel;
import com.caltenor.crono.entities.educational.CronoProject;
import com.caltenor.crono.entities.educational.CronoSubject;
import com.caltenor.crono.entities.educational.CronoTask;
import com.caltenor.crono.entities.user.CronoRole;
import com.caltenor.crono.synchronization.entities.model.CronoIconDownloadable;
import com.caltenor.crono.synchronization.entities.model.CronoProcessModelStage;
import com.caltenor.crono.synchronization.entities.model.CronoProcessModelSubjectProgram;
import com.caltenor.crono.synchronization.entities.model.CronoProcessModelTaskType;
import com.caltenor.crono.synchronization.issues.CronoManagerSynchroIssues;
import com.caltenor.crono.synchronization.issues.CronoSynchroIssue;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import kotlin.Lazy;

import okhttp3.Call;
import okhttp3.ResponseBody;

import org.koin.java.KoinJavaComponent;

/**
 * An instance carries one synchronization run: the start method fills the run fields, the four
 * request callbacks and the final processing read them, and cancel() can stop the run between
 * steps. The static parse helpers create a throwaway instance whose session, level and syncId
 * fields are left unset.
 */
public class CronoContentProcessor {

    /**
     * Prefix of the error log lines written when a JSON file can't be parsed or lacks a required
     * key.
     */
    public static final String ERROR_PROCESS_JSON = "No se pudo procesar el JSON";
    /**
     * Key under which every JSON object in both files carries its identifier, used for records,
     * users, classes, tasks and resources alike.
     */
    public static final String ID = "id";
    public static final String USERS = "users";
    /**
     * Prefix of the shared preferences key for a user's refId, e.g. user 42 is stored under
     * "refId_42".
     */
    public static final String REF_ID_ = "refId_";
    public static final String REF_ID = "refId";
    public static final String USER = "user";
    /**
     * Key read from each schoolclasssubject entry; its number is stored both on the subject and in
     * the subjectGradeId field.
     */
    public static final String SUBJECT_REF_ID = "subjectGradeId";
    public static final String GROUP = "group";
    /**
     * Suffix appended to the log line when the stage of structure_general has no users array.
     */
    public static final String DONT_CONTENT_USERS = " no contiene 'users'";
    private static final String JSON_FIELD_SCHOOL_ID = "id";
    private static final String JSON_FIELD_STAGE = "stage";
    private static final String JSON_FIELD_TIMESTAMP2 = "timestamp2";
    private CronoError auxError;
    /**
     * Session of the current run; it supplies school, user, role and active level at start, and
     * its user receives the "userevaluation" of each task and is excluded from classes that stop
     * arriving.
     */
    private CronoSession auxSession;
    /**
     * Level being synchronized: the explicit level or the session's active level. It sets the
     * level id of every returned class and is copied once per user; on the static path it stays
     * null.
     */
    private CronoLevel levelSynchronizing;
    /**
     * Key of a resource's ordering number inside a structure resource entry.
     */
    private static final String ACTIVITY_ORDER_JSON_KEY = "activityOrder";

    // protocol where indicate the finish of the process sync, also for the cancel
    public CronoContentProcessorProtocol delegate;

    /**
     * Relative folder "sync/<milliseconds>" for this run; every response and the final processing
     * resolve it again through createPathOnTemporalPath, so all four files land in the same place.
     */
    private String tempPathSync;
    /**
     * Number of saved files that must be counted before parsing starts; set to 4 at start, one per
     * response file name.
     */
    private Integer numFilesToDownload;
    /**
     * One client per run, created at start and shared by all four requests.
     */
    private CronoWSClientContent client;
    /**
     * Tag passed to every progress event and every synchro issue of this run; it is null on the
     * static path.
     */
    private Integer syncId;

    // Server connections and response data
    private Call taskContentGeneral;
    /**
     * Handles of the four requests kept so cancelAllTasks can stop the ones still running; a
     * handle stays null when its request was never sent.
     */
    private Call taskContentUsers;
    private Call taskStructureGeneral;
    private Call taskStructureUsers;
    // Set before the tasks are cancelled, by cancel() or by another file's error
    private volatile boolean tasksCancelled;

    // Local cancel control var
    private boolean lockCancel;

    /**
     * Holds the last subjectGradeId read while parsing; each schoolclasssubject that has one
     * overwrites it.
     */
    private Long subjectGradeId;

    /**
     * Saved-file counter; it starts at 0 and is only incremented, so the target of 4 is reached at
     * most once per instance.
     */
    private int countFilesToDownload = 0;

    /**
     * Koin injection is lazy: the repository is resolved on the first getValue(), which happens
     * while refIds are stored during structure parsing.
     */
    private final Lazy<SharedPreferencesRepository> sharedPreferences = KoinJavaComponent.inject(SharedPreferencesRepository.class);

    /**
     * Set from the numeric "timestamp2" of structure_general during parsing; it stays null when
     * that key is missing or not a number.
     */
    private Long timestamp2Stage;

    /**
     * Starts a run for the session's active level: the level is passed as null and subjectGradeId
     * as 0, so the role 26 branch can never match through this entry point.
     */
    public void processGeneralAndUsersForSession(CronoSession session,
                                                 Server server,
                                                 Integer syncId,
                                                 CronoContentProcessorProtocol delegate) {
        processGeneralAndUsersForSession(session, server, null, 0, syncId, delegate);
    }

    /**
     * Starts a run for an explicit level; subjectGradeId is only used by the role 26 branch, which
     * needs both a level and a non-zero value.
     */
    public void processGeneralAndUsersForLevel(CronoLevel level,
                                               Integer subjectGradeId,
                                               CronoSession session,
                                               Server server,
                                               Integer syncId,
                                               CronoContentProcessorProtocol delegate) {
        processGeneralAndUsersForSession(session, server, level, subjectGradeId, syncId, delegate);
    }

    /**
     * Starts the requests and returns without waiting; all results arrive through
     * processBlockResponseAPI tagged with a file name. The order is: store delegate, syncId and
     * session, pick the level, build the client, set the folder and file target, publish the start
     * event, send the two general requests chosen by role, then the two users requests.
     */
    private void processGeneralAndUsersForSession(CronoSession session,
                                                  Server server,
                                                  CronoLevel level,
                                                  Integer subjectGradeId,
                                                  Integer syncId,
                                                  CronoContentProcessorProtocol delegate) {

        this.delegate = delegate;
        this.syncId = syncId;
        auxSession = session;

        // Both ids are narrowed to int because the client's request methods take Integer
        // parameters.
        Integer schoolId = (int) auxSession.getSchool().schoolId;
        Integer userId = (int) auxSession.getUser().identification;

        // Without an explicit level, the session's active level is synchronized. Every later step,
        // including the level stored for each user, uses levelSynchronizing.
        if (level != null) {
            levelSynchronizing = level;
        } else {
            // We assume the current level (returned from activeSession)
            levelSynchronizing = auxSession.getActiveLevel();
        }

        CronoLogManager.sharedInstance().info("[SYNCHRO][CONTENT] schoolId: " + schoolId + " levelId: " + levelSynchronizing.identification + " userId: " + userId);

        // The base URL is a fixed literal; if parsing it threw, the trace would be printed and the
        // client would receive a null URL.
        URL cronoBaseUrl = null;
        try {
            cronoBaseUrl = new URL("https://www.school-content.example");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // The third argument 60L is the client's timeout setting for all four requests of this
        // run.
        client = new CronoWSClientContent(cronoBaseUrl, server, 60L);

        // Create a folder to sync the files
        tempPathSync = "sync/" + new Date().getTime();
        // We establish the number of files to be downloaded
        numFilesToDownload = 4;
        CronoLogManager.sharedInstance().info("[SYNCHRO][CONTENT] Carpeta destino temporal " + tempPathSync);

        // Each completion passes a fixed file name, which becomes the saved file's name and is the
        // name processJSONFilesGeneralAndUsers reads back, so these strings must stay in step.
        CompletionBlock contentGeneralCompletion = new CompletionBlock() {
            @Override
            public void onCompletion(CronoResponse response, CronoError error) {
                processBlockResponseAPI(response, error, "content_general.json");
            }
        };
        CompletionBlock structureGeneralCompletion = new CompletionBlock() {
            @Override
            public void onCompletion(CronoResponse response, CronoError error) {
                processBlockResponseAPI(response, error, "structure_general.json");
            }
        };

        CronoLogManager.sharedInstance().info("[SYNCHRO][CONTENT][START] " + client);

        // The start event with value 2 is published before any request is sent, even when no
        // branch matches and the run ends at once.
        CronoEventBus.publish(new CronoEventSynchronization(CronoEvent.EventType.EventTypeSubSynchroContent,
                2,
                syncId));

        // The role picks which pair of general requests is sent: 18 uses the client's Teacher
        // calls and 16 its Student calls, both with the session user id.
        long roleId = auxSession.getLoggedRole().getIdentification();
        if (roleId == 18) {

            taskContentGeneral = client.getContentTeacherParamsSchoolId(schoolId, levelSynchronizing.identification, userId, contentGeneralCompletion);
            taskStructureGeneral = client.getStructureTeacherParamsSchoolId(schoolId, levelSynchronizing.identification, userId, structureGeneralCompletion);

        } else if (roleId == 16) {

            taskContentGeneral = client.getContentStudentParamsSchoolId(schoolId, levelSynchronizing.identification, userId, contentGeneralCompletion);
            taskStructureGeneral = client.getStructureStudentParamsSchoolId(schoolId, levelSynchronizing.identification, userId, structureGeneralCompletion);

        } else if (roleId == 26 && level != null && subjectGradeId != 0) {
            taskContentGeneral = client.getContentGradeParamsSchoolId(schoolId, levelSynchronizing.identification, subjectGradeId, contentGeneralCompletion);
            taskStructureGeneral = client.getStructureGradeParamsSchoolId(schoolId, levelSynchronizing.identification, subjectGradeId, structureGeneralCompletion);
        } else {
            // With no matching branch, no general request is made: the run ends with an error and
            // the users requests below are not sent.
            CronoLogManager.sharedInstance().error("No se ha solicitado un procesamiento correcto");
            // Code 800002 is not 100002, so processBlockResponseAPI cancels (no call is set yet),
            // publishes the end event with value 5 and reports the error to the delegate.
            processBlockResponseAPI(null, new CronoError(800002), "content_general.json");
            return;
        }

        // The users content and structure are requested for every matched role, with the school
        // and level only.
        taskContentUsers = client.getContentUsersParamsSchoolId(schoolId, levelSynchronizing.identification, new CompletionBlock() {
            @Override
            public void onCompletion(CronoResponse response, CronoError error) {
                processBlockResponseAPI(response, error, "content_users.json");
            }
        });
        taskStructureUsers = client.getStructureUsersParamsSchoolId(schoolId, levelSynchronizing.identification, new CompletionBlock() {
            @Override
            public void onCompletion(CronoResponse response, CronoError error) {
                processBlockResponseAPI(response, error, "structure_users.json");
            }
        });
    }

    /**
     * Sets the manual-cancel flag before stopping the calls, so a response that was already saved
     * still sees the flag when processJSONFilesGeneralAndUsers checks it.
     */
    public void cancel() {

        this.lockCancel = true;
        cancelAllTasks();
    }

    /**
     * Reflects only cancel(); a run stopped by a request error sets tasksCancelled but leaves this
     * false.
     */
    public boolean isCancelled() {
        return this.lockCancel;
    }

    //// MARK: - Public extern methods

    public Long timestampStage() {
        return timestamp2Stage;
    }

    //// MARK: - Methods static for the parserJSON

    // Main process of the JSON
    public static CronoError processGeneralFromContentPath(String contentPathJSON,
                                                           String structurePathJSON,
                                                           ArrayList classes,
                                                           ArrayList resources,
                                                           ArrayList iconDownloadables) {
        CronoContentProcessor cronoContentProcessor = new CronoContentProcessor();

        HashMap iconDownloadableMap = new HashMap<>();
        CronoError error = cronoContentProcessor.processGeneralFromContentPath(contentPathJSON, structurePathJSON, classes, resources, iconDownloadableMap);
        iconDownloadables.addAll(iconDownloadableMap.values());

        return error;
    }

    // Parte de procesamiento necesaria para el JSON de Users
    public static CronoError processUsersfromContentPath(String contentPathJSON,
                                                         String structurePathJSON,
                                                         ArrayList users,
                                                         ArrayList levels,
                                                         ArrayList iconDownloadables,
                                                         CronoLevel level) {

        CronoContentProcessor cronoContentProcessor = new CronoContentProcessor();

        HashMap iconDownloadableMap = new HashMap<>();
        CronoError error = cronoContentProcessor.processUsersfromContentPath(contentPathJSON, structurePathJSON, users, levels, iconDownloadableMap, level);
        iconDownloadables.addAll(iconDownloadableMap.values());

        return error;

    }

    //// End methods
    //// Processing and parsing of JSON

    // Procesamiento principal para el JSON de General
    public CronoError processGeneralFromContentPath(String contentPathJSON,
                                                    String structurePathJSON,
                                                    ArrayList listClassesForReturn,
                                                    ArrayList listUniqueResourcesForReturn,
                                                    HashMap mapIconDownloadablesForReturn) {

        // Debo comprobar que se pasan las variables de return
        if (listClassesForReturn == null) {
            CronoLogManager.sharedInstance().error("classes param must be not nil");
        }
        if (listUniqueResourcesForReturn == null) {
            CronoLogManager.sharedInstance().error("resources param must be not nil");
        }

        // Extraigo los ficheros de los paths
        String dataContent = CronoFileUtils.readTextAtPath(contentPathJSON);
        String dataStructure = CronoFileUtils.readTextAtPath(structurePathJSON);

        CronoLogManager.sharedInstance().debug("[processGeneralfromContentPath.contentPathJSON]" + contentPathJSON);
        CronoLogManager.sharedInstance().debug("[processGeneralfromContentPath.dataContent]" + dataContent);

        if (dataContent == null || dataStructure == null) {

            CronoLogManager.sharedInstance().error("No se pudo abrir los ficheros " + contentPathJSON + structurePathJSON);
            return new CronoError(400001);
        }

        // A null map means the text was not valid JSON, which returns 200001 for either file.
        HashMap jsonContent = JSONUtils.getMapFromJsonString(dataContent);
        HashMap jsonStructure = JSONUtils.getMapFromJsonString(dataStructure);

        if (jsonContent == null) {

            CronoLogManager.sharedInstance().error(ERROR_PROCESS_JSON + " " + contentPathJSON + ". Error al transformar el fichero a JSON. ¿Formato incorrecto?");
            return new CronoError(200001);
        }
        if (jsonStructure == null) {

            CronoLogManager.sharedInstance().error(ERROR_PROCESS_JSON + " " + structurePathJSON + ". Error al transformar el fichero a JSON. ¿Formato incorrecto?");
            return new CronoError(200001);
        }

        // Maps with the objects parsed from the records, keyed by identification
        HashMap mapSchoolClasses = new HashMap<Long, CronoClass>();
        HashMap mapResources = new HashMap<Long, CronoResource>();
        HashMap mapSubjects = new HashMap<Long, CronoSubject>();
        HashMap mapStages = new HashMap<Long, CronoProcessModelStage>();
        HashMap mapEvaluationPeriod = new HashMap<Long, CronoEvaluationPeriod>();
        HashMap mapGrades = new HashMap<Long, CronoGrade>();
        HashMap mapResourceTypes = new HashMap<Long, CronoResourceType>();
        HashMap mapCollections = new HashMap<Long, CronoCollection>();
        HashMap mapProjects = new HashMap<Long, CronoProject>();
        HashMap mapSubjectPrograms = new HashMap<Long, CronoProcessModelSubjectProgram>();
        HashMap mapUsers = new HashMap<Long, CronoUser>();
        HashMap mapRoles = new HashMap<Long, CronoRole>();
        HashMap mapTasks = new HashMap<Long, CronoTask>();
        HashMap mapTaskTypes = new HashMap<Long, CronoProcessModelTaskType>();
        HashMap mapEvaluations = new HashMap<Long, CronoLearnerEvaluation>();

        CronoLogManager.sharedInstance().debug("[CronoContentProcessor." + "processGeneralfromContentPath.dataContent] " + dataContent);
        CronoLogManager.sharedInstance().debug("[CronoContentProcessor." + "processGeneralfromContentPath.dataStructure] " + dataStructure);

        //region RECORDS

        // Start of record processing
        ArrayList records = (ArrayList) jsonContent.get("records");
        if (records == null) {

            CronoLogManager.sharedInstance().error(ERROR_PROCESS_JSON + " " + contentPathJSON + ". No contiene el 'records'");
            return new CronoError(200001);

        } else {

            CronoLogManager.sharedInstance().debug("[CronoContentProcessor." + "processGeneralfromContentPath.dataContent.records] " + records.size());

            for (Object object : records) {

                // RESOURCE
                HashMap dictRecord = (HashMap) object;
                HashMap resourceJSON = (HashMap) dictRecord.get("record");
                if (resourceJSON != null) {

                    // Resources
                    if (resourceJSON.get("resource") != null) {
                        // Unlike the other kinds, a resource that fails to parse is skipped
                        // without a synchro issue.
                        CronoResource resource = CronoProcessorUtil.parseResource((LinkedHashMap) resourceJSON.get("resource"));
                        if (resource != null) {
                            mapResources.put(resource.getIdentification(), resource);
                        }
                    } else {
                        // Users
                        if (resourceJSON.get(USER) != null) {
                            CronoUser user = CronoProcessorUtil.parserUser((LinkedHashMap) resourceJSON.get(USER));
                            if (user != null) {
                                mapUsers.put(user.identification, user);

                                // The user's icon name is built from the id and URL, and the map
                                // is keyed by that name, so a user listed twice yields one
                                // download entry.
                                if (user.urlIconFace != null && user.urlIconFace.equals("") == false) {

                                    user.innerNameIconFace = CronoIconDownloadable.generateDesirableNameForUserId((int) user.identification, user.urlIconFace);
                                    if (mapIconDownloadablesForReturn.get(user.innerNameIconFace) == null) {

                                        CronoIconDownloadable iconDownloadable = CronoIconDownloadable.instanceWithDesirableNameForUserId((int) user.identification, user.urlIconFace);

                                        // Compruebo su timestamp
                                        CronoUser cronoUser = CronoContent.sharedInstance().getUser(user.identification);
                                        // Example: stored timestamp 10 and incoming 12 set
                                        // forceDownload; equal timestamps, or no stored user,
                                        // leave the default.
                                        if (cronoUser != null && cronoUser.timestamp < user.timestamp) {
                                            iconDownloadable.forceDownload = true;
                                        }

                                        mapIconDownloadablesForReturn.put(user.innerNameIconFace, iconDownloadable);
                                    }
                                }

                            } else {
                                CronoManagerSynchroIssues.sharedInstance().addIssue(new CronoSynchroIssue(4, new CronoError(800005), syncId));
                                CronoLogManager.sharedInstance().error("Error con el parseo de un registro user");
                            }
                        } else {
                            // Stage
                            if (resourceJSON.get("stage") != null) {
                                CronoProcessModelStage stage = CronoProcessorUtil.parseStage((LinkedHashMap) resourceJSON.get("stage"));
                                if (stage != null) {
                                    mapStages.put(stage.identification, stage);
                                } else {
                                    CronoManagerSynchroIssues.sharedInstance().addIssue(new CronoSynchroIssue(4, new CronoError(800006), syncId));
                                    CronoLogManager.sharedInstance().error("Error con el parseo de un registro stage");
                                }
                            } else {
                                // EvaluationPeriod
                                if (resourceJSON.get("evaluationperiod") != null) {
                                    CronoEvaluationPeriod evaluationPeriod = CronoProcessorUtil.parseEvaluationPeriod((LinkedHashMap) resourceJSON.get("evaluationperiod"));
                                    if (evaluationPeriod != null) {
                                        mapEvaluationPeriod.put(evaluationPeriod.identification, evaluationPeriod);
                                    } else {
                                        CronoManagerSynchroIssues.sharedInstance().addIssue(new CronoSynchroIssue(4, new CronoError(800007), syncId));
                                        CronoLogManager.sharedInstance().error("Error con el parseo de un registro evaluationperiod");
                                    }
                                } else {
                                    // Grade
                                    if (resourceJSON.get("grade") != null) {
                                        CronoGrade grade = CronoProcessorUtil.parseGrade((LinkedHashMap) resourceJSON.get("grade"));
                                        if (grade != null) {
                                            mapGrades.put(grade.getIdentification(), grade);
                                        } else {
                                            CronoManagerSynchroIssues.sharedInstance().addIssue(new CronoSynchroIssue(4, new CronoError(800008), syncId));
                                            CronoLogManager.sharedInstance().error("Error con el parseo de un registro grade");
                                        }
                                    } else {
                                        // SchoolClass
                                        if (resourceJSON.get("schoolclass") != null) {
                                            CronoClass cronoClass = CronoProcessorUtil.parseSchoolClass((LinkedHashMap) resourceJSON.get("schoolclass"));
                                            if (cronoClass != null) {

                                                CronoLogManager.sharedInstance().debug("[CronoContentProcessor][processGeneralfromContentPath] mapSchoolClasses.put -> " + cronoClass.getIdentification());

                                                mapSchoolClasses.put(cronoClass.getIdentification(), cronoClass);
                                            } else {
                                                CronoManagerSynchroIssues.sharedInstance().addIssue(new CronoSynchroIssue(4, new CronoError(800009), syncId));
                                                CronoLogManager.sharedInstance().error("Error con el parseo de un registro schoolclass");
                                            }
                                        } else {
                                            // ResourceType
                                            if (resourceJSON.get("resourcetype") != null) {
                                                CronoResourceType resourceType = CronoProcessorUtil.parseResourceType((LinkedHashMap) resourceJSON.get("resourcetype"));
                                                if (resourceType != null) {

                                                    mapResourceTypes.put(resourceType.identification, resourceType);

                                                    // Comprobamos el icono que asociamos
                                                    if (resourceType.urlIcon != null && resourceType.urlIcon.equals("") == false) {

                                                        resourceType.innerNameIcon = CronoIconDownloadable.generateDesirableNameForResourceTypeId(resourceType.identification, resourceType.urlIcon);
                                                        if (mapIconDownloadablesForReturn.get(resourceType.innerNameIcon) == null) {

                                                            CronoIconDownloadable iconDownloadable = CronoIconDownloadable.instanceWithDesirableNameForResourceTypeId((int) resourceType.identification, resourceType.urlIcon);
                                                            mapIconDownloadablesForReturn.put(resourceType.innerNameIcon, iconDownloadable);
                                                        }
                                                    }
                                                } else {
                                                    CronoManagerSynchroIssues.sharedInstance().addIssue(new CronoSynchroIssue(4, new CronoError(800010), syncId));
                                                    CronoLogManager.sharedInstance().error("Error con el parseo de un registro resourcetype");
                                                }
                                            } else {
                                                // Collection
                                                if (resourceJSON.get("collection") != null) {
                                                    CronoCollection collection = CronoProcessorUtil.parseCollection((LinkedHashMap) resourceJSON.get("collection"));
                                                    if (collection != null) {
                                                        mapCollections.put(collection.identification, collection);
                                                    } else {
                                                        CronoManagerSynchroIssues.sharedInstance().addIssue(new CronoSynchroIssue(4, new CronoError(800011), syncId));
                                                        CronoLogManager.sharedInstance().error("Error con el parseo de un registro collection");
                                                    }
                                                } else {
                                                    // Subject
                                                    if (resourceJSON.get("subject") != null) {
                                                        CronoSubject subject = CronoProcessorUtil.parseSubject((LinkedHashMap) resourceJSON.get("subject"));
                                                        if (subject != null) {

                                                            mapSubjects.put(subject.identification, subject);

                                                            // Comprobamos el icono que asociamos
                                                            if (subject.urlIcon != null && subject.urlIcon.equals("") == false) {

                                                                subject.innerNameIcon = CronoIconDownloadable.generateDesirableNameForSubjectId((int) subject.identification, subject.urlIcon);
                                                                if (mapIconDownloadablesForReturn.get(subject.innerNameIcon) == null) {

                                                                    CronoIconDownloadable iconDownloadable = CronoIconDownloadable.instanceWithDesirableNameForSubjectId((int) subject.identification, subject.urlIcon);
                                                                    mapIconDownloadablesForReturn.put(subject.innerNameIcon, iconDownloadable);
                                                                }

                                                            }

                                                        } else {
                                                            CronoManagerSynchroIssues.sharedInstance().addIssue(new CronoSynchroIssue(4, new CronoError(800012), syncId));
                                                            CronoLogManager.sharedInstance().error("Error con el parseo de un registro subject");
                                                        }
                                                    } else {
                                                        // Project
                                                        if (resourceJSON.get("project") != null) {
                                                            CronoProject project = CronoProcessorUtil.parseProject((LinkedHashMap) resourceJSON.get("project"));
                                                            if (project != null) {
                                                                mapProjects.put(project.getIdentification(), project);
                                                            } else {
                                                                CronoManagerSynchroIssues.sharedInstance().addIssue(new CronoSynchroIssue(4, new CronoError(800013), syncId));
                                                                CronoLogManager.sharedInstance().error("Error con el parseo de un registro project");
                                                            }
                                                        } else {
                                                            // Role
                                                            if (resourceJSON.get("rol") != null) {
                                                                CronoRole role = CronoProcessorUtil.parseRole((LinkedHashMap) resourceJSON.get("rol"));
                                                                if (role != null) {

                                                                    mapRoles.put(role.identification, role);
                                                                } else {
                                                                    CronoManagerSynchroIssues.sharedInstance().addIssue(new CronoSynchroIssue(4, new CronoError(800014), syncId));
                                                                    CronoLogManager.sharedInstance().error("Error con el parseo de un registro rol");
                                                                }
                                                            } else {
                                                                // SubjectProgram
                                                                if (resourceJSON.get("subjectProgram") != null) {
                                                                    CronoProcessModelSubjectProgram subjectProgram = CronoProcessorUtil.parseSubjectProgram((LinkedHashMap) resourceJSON.get("subjectProgram"));
                                                                    if (subjectProgram != null) {

                                                                        mapSubjectPrograms.put(subjectProgram.identification, subjectProgram);
                                                                    } else {
                                                                        CronoManagerSynchroIssues.sharedInstance().addIssue(new CronoSynchroIssue(4, new CronoError(800015), syncId));
                                                                        CronoLogManager.sharedInstance().error("Error con el parseo de un registro subjectProgram");
                                                                    }
                                                                } else {
                                                                    // Task
                                                                    if (resourceJSON.get("task") != null) {
                                                                        // Tasks and learning tasks share mapTasks and differ
                                                                        // only in the TypeTask given to the parser, so a
                                                                        // learningTask with the same id as a task replaces
                                                                        // it.
                                                                        CronoTask task = CronoProcessorUtil.parseTask((LinkedHashMap) resourceJSON.get("task"), CronoTask.TypeTask.EVALUABLE);
                                                                        if (task != null) {
                                                                            mapTasks.put(task.identification, task);
                                                                        } else {
                                                                            CronoManagerSynchroIssues.sharedInstance().addIssue(new CronoSynchroIssue(4, new CronoError(800016), syncId));
                                                                            CronoLogManager.sharedInstance().error("Error con el parseo de un registro task");
                                                                        }
                                                                    } else {
                                                                        // LearningTask
                                                                        if (resourceJSON.get("learningTask") != null) {
                                                                            CronoTask learningTask = CronoProcessorUtil.parseTask((LinkedHashMap) resourceJSON.get("learningTask"), CronoTask.TypeTask.NOEVALUABLE);
                                                                            if (learningTask != null) {
                                                                                mapTasks.put(learningTask.identification, learningTask);
                                                                            } else {
                                                                                CronoManagerSynchroIssues.sharedInstance().addIssue(new CronoSynchroIssue(4, new CronoError(800016), syncId));
                                                                                CronoLogManager.sharedInstance().error("Error con el parseo de un registro task");
                                                                            }
                                                                        } else {
                                                                            // TaskType
                                                                            if (resourceJSON.get("tasktype") != null) {
                                                                                CronoProcessModelTaskType taskType = CronoProcessorUtil.parseTaskType((LinkedHashMap) resourceJSON.get("tasktype"));
                                                                                if (taskType != null) {

                                                                                    mapTaskTypes.put(taskType.identification, taskType);
                                                                                } else {
                                                                                    CronoManagerSynchroIssues.sharedInstance().addIssue(new CronoSynchroIssue(4, new CronoError(800017), syncId));
                                                                                    CronoLogManager.sharedInstance().error("Error con el parseo de un registro tasktype");
                                                                                }
                                                                            } else {
                                                                                // Evaluation
                                                                                if (resourceJSON.get("evaluation") != null) {
                                                                                    CronoLearnerEvaluation evaluation = CronoProcessorUtil.parseLearnerEvaluation((LinkedHashMap) resourceJSON.get("evaluation"));
                                                                                    if (evaluation != null) {
                                                                                        mapEvaluations.put(evaluation.identification, evaluation);
                                                                                    } else {
                                                                                        CronoManagerSynchroIssues.sharedInstance().addIssue(new CronoSynchroIssue(4, new CronoError(800018), syncId));
                                                                                        CronoLogManager.sharedInstance().error("Error con el parseo de un registro evaluation");
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {

                    CronoManagerSynchroIssues.sharedInstance().addIssue(new CronoSynchroIssue(4, new CronoError(800004), syncId));
                    CronoLogManager.sharedInstance().error("Error con el parseo de un registro resource");
                }
            }
        }

        // region STRUCTURE
        HashMap mapUniqueResourcesForReturn = new HashMap<>();

        // Comienzo con la estructura
        Integer stageId = (Integer) jsonStructure.get(ID);
        // Any Number is accepted, so an Integer or a Long timestamp both end up as a long.
        Object timestamp2 = jsonStructure.get("timestamp2");
        if (timestamp2 != null && timestamp2 instanceof Number) {

            timestamp2Stage = ((Number) timestamp2).longValue();
        }

        // STAGE
        HashMap jsonStage = (HashMap) jsonStructure.get("stage");

        if (jsonStage == null) {

            CronoLogManager.sharedInstance().error(ERROR_PROCESS_JSON + " " + structurePathJSON + " No contiene 'stage'");
            return new CronoError(200001);
        }

        // users
        ArrayList users = (ArrayList) jsonStage.get(USERS);
        // A stage without "users" returns 200002, the same code as a stage without
        // "schoolclasses".
        if (users == null) {

            CronoLogManager.sharedInstance().error(ERROR_PROCESS_JSON + structurePathJSON + DONT_CONTENT_USERS);
            return new CronoError(200002);
        }

        // Vemos el refId de cada user
        for (Object dictUser : users) {

            HashMap dictUserUser = (HashMap) ((HashMap) dictUser).get(USER);
            if (dictUserUser != null) {

                Integer userID = (Integer) dictUserUser.get(ID);
                if (userID != 0) {

                    Integer refId = (Integer) dictUserUser.get(REF_ID);
                    if (refId != null && refId != 0) {

                        // The refId by userId will be stored in SharedPreferences
                        sharedPreferences.getValue().setStringToSharedPreferences(REF_ID_ + userID, String.valueOf(refId));
                    }
                }
            }
        }

        String id = (String) jsonStage.get(ID);

        // schoolclasses
        ArrayList schoolClasses = (ArrayList) jsonStage.get("schoolclasses");
        if (schoolClasses == null) {

            CronoLogManager.sharedInstance().error(ERROR_PROCESS_JSON + " " + structurePathJSON + " No contiene 'schoolclasses'");
            return new CronoError(200002);
        }

        // Inicio el bucle para sacar las clases
        for (Object dictSchoolClass : schoolClasses) {

            // An entry without a schoolclass object or id is skipped.
            HashMap jsonSchoolClass = (HashMap) ((HashMap) dictSchoolClass).get("schoolclass");
            if (jsonSchoolClass == null || jsonSchoolClass.get(ID) == null) {
                continue;
            }

            Integer idClass = (Integer) jsonSchoolClass.get(ID);
            CronoLogManager.sharedInstance().debug("[CronoContentProcessor][processGeneralfromContentPath] classId -> " + idClass);

            // The int id is widened to long so the boxed key is a Long and matches the ids used as
            // keys; a class in the structure but not in the content records is skipped.
            CronoClass clase = (CronoClass) mapSchoolClasses.get((long) idClass);
            if (clase == null) {
                continue;
            }

            // The static path has no synchronizing level, so the class keeps its own.
            if (levelSynchronizing != null) {
                clase.setLevelId(levelSynchronizing.identification);
            }

            // The mapped class object itself is returned and filled in below, while its subjects,
            // projects, tasks and resources are copies.
            listClassesForReturn.add(clase);

            // teachers y coordinators
            ArrayList teachers = (ArrayList) jsonSchoolClass.get("teachers");
            ArrayList arrayTeachersForClase = new ArrayList<CronoUser>();
            clase.setTeachers(arrayTeachersForClase);

            if (teachers != null) {

                // Recorremos los diccionarios
                for (Object dictUserTeacher : teachers) {
                    HashMap dictUser = (HashMap) (((HashMap) dictUserTeacher).get(USER));
                    if (dictUser == null) {
                        continue;
                    }
                    Integer userID = (Integer) dictUser.get(ID);
                    if (userID == 0) {
                        continue;
                    }

                    // Buscamos el usuario que corrsponda
                    CronoUser user = (CronoUser) mapUsers.get((long) userID);
                    if (user != null) {
                        clase.getTeachers().add(user);
                    }
                }
            }

            // Coordinators follow the teacher rule, but the id is read through Number, so an
            // Integer or a Long both work.
            ArrayList coordinators = (ArrayList) jsonSchoolClass.get("coordinators");
            ArrayList arrayCoordinatorsForClase = new ArrayList<CronoUser>();
            clase.setCoordinators(arrayCoordinatorsForClase);

            if (coordinators != null) {

                // Recorremos los diccionarios
                for (Object dictUserCoordinator : coordinators) {
                    HashMap dictUser = (HashMap) (((HashMap) dictUserCoordinator).get(USER));
                    if (dictUser == null) {
                        continue;
                    }
                    Long userID = ((Number) dictUser.get(ID)).longValue();
                    if (userID == null) {
                        continue;
                    }

                    // Buscamos el usuario que corrsponda
                    CronoUser user = (CronoUser) mapUsers.get(userID);
                    if (user != null) {
                        clase.getCoordinators().add(user);
                    }
                }
            }

            // Grade
            HashMap gradeClase = (HashMap) jsonSchoolClass.get("grade");

            if (gradeClase != null) {
                Integer idGrade = (Integer) gradeClase.get(ID);

                if (idGrade != null) {
                    CronoGrade grade = (CronoGrade) mapGrades.get(idGrade);
                    if (grade != null) {
                        clase.setGrade(grade);
                    }
                }
            }

            // SchoolClassSubject
            // Comenzamos con todos los schoolclasssubjects, donde iremos pillando las asignaturas,
            // los projects y sus recursos

            clase.setTasks(new ArrayList<CronoTask>());
            clase.setSubjects(parseSubjectsGettingResources(
                    mapUniqueResourcesForReturn,
                    clase.getTasks(),
                    (ArrayList) jsonSchoolClass.get("schoolclasssubjects"),
                    mapSubjects,
                    mapProjects,
                    mapTasks,
                    mapSubjectPrograms,
                    mapEvaluationPeriod,
                    mapResources,
                    mapResourceTypes,
                    mapTaskTypes,
                    mapEvaluations));

            // LearningTasks of the class, parsed without a subject (subjectId 0)
            ArrayList learningTasks = (ArrayList) jsonSchoolClass.get("learningTasks");

            // Class-level learning tasks are parsed with subject id 0 and appended after the
            // subject tasks.
            ArrayList arrayLearningTasksForClase = parseTasksForSubject(0,
                    mapUniqueResourcesForReturn,
                    learningTasks,
                    mapTasks,
                    mapEvaluationPeriod,
                    mapTaskTypes,
                    mapEvaluations,
                    mapResources,
                    mapResourceTypes);

            clase.getTasks().addAll(arrayLearningTasksForClase);

            // Assign the class to each subject and to its projects
            for (CronoSubject subject : clase.getSubjects()) {

                subject.classId = clase.getIdentification();

                for (CronoProject project : subject.getProjects()) {
                    project.setClassId(clase.getIdentification());
                }
            }

            // Learners
            ArrayList dataLearners = (ArrayList) jsonSchoolClass.get("learners");
            ArrayList arrayLearnersForClase = new ArrayList<CronoUser>();
            clase.setLearners(arrayLearnersForClase);

            if (dataLearners != null) {

                // Iteramos los learners
                for (Object dictLearnerContent : dataLearners) {
                    HashMap dictLearnerUser = (HashMap) ((HashMap) dictLearnerContent).get(USER);
                    if (dictLearnerUser == null) {
                        continue;
                    }
                    Long learnerUserID = ((Integer) dictLearnerUser.get(ID)).longValue();
                    if (learnerUserID == null) {
                        continue;
                    }

                    CronoUser learnerUser = (CronoUser) mapUsers.get(learnerUserID);
                    if (learnerUser != null) {
                        clase.getLearners().add(learnerUser);
                    }
                }
            }

            // CollectionsClass
            HashMap homeArrayHash = (HashMap) jsonSchoolClass.get("classlibrary");
            if (homeArrayHash != null) {

                // Procesamos las cronoCollections
                ArrayList homeArray = (ArrayList) homeArrayHash.get("collections");
                if (homeArray != null) {

                    // The library list is replaced only when "collections" is present; otherwise
                    // the class keeps whatever list it had.
                    clase.setLibraryCollections(new ArrayList<CronoCollection>());

                    for (Object content : homeArray) {

                        HashMap collectionDict = (HashMap) ((HashMap) content).get("collection");
                        if (collectionDict != null) {

                            // The id is parsed from its text, so a number or a numeric string both
                            // work.
                            Long idCollection = Long.parseLong(collectionDict.get(ID).toString());
                            Long idParentCollection = JSONUtils.getLong(collectionDict, "parentId");
                            if (idCollection == null) {
                                continue;
                            }

                            // Buscamos que exista el collection
                            CronoCollection cronoCollection = (CronoCollection) mapCollections.get(idCollection);
                            if (cronoCollection != null) {

                                // When the parent id is not among the parsed collections, the
                                // collection is attached nowhere, but its resources are still
                                // processed and added to the unique resources.
                                if (idParentCollection == null) {
                                    // Lo agregamos a las CronoCollection de la clase
                                    clase.getLibraryCollections().add(cronoCollection);
                                } else {
                                    // Buscamos el padre en caso de que lo hubiera y lo agregamos
                                    CronoCollection cronoCollectionPadre = (CronoCollection) mapCollections.get(idParentCollection);
                                    if (cronoCollectionPadre != null) {
                                        cronoCollectionPadre.addChildCollection(cronoCollection);
                                    }
                                }

                                // Procesamos los recursos
                                cronoCollection.resources = parseResourcesStructure((ArrayList) collectionDict.get("resources"),
                                        mapResources,
                                        mapResourceTypes,
                                        mapUniqueResourcesForReturn);
                            }

                        }
                    }
                }
            }

            // Sacamos el group
            HashMap dictGroup = (HashMap) jsonSchoolClass.get(GROUP);
            // The group is parsed only when the class entry has one.
            if (dictGroup != null) {

                clase.setGroup(CronoProcessorUtil.parseGroup(dictGroup));
            }
        }

        // DONE
        listUniqueResourcesForReturn.addAll(mapUniqueResourcesForReturn.values());

        // Null signals success to the caller.
        return null;

    }

    // Parte de procesamiento necesaria para el JSON de Users
    private CronoError processUsersfromContentPath(String contentPathJSON,
                                                   String structurePathJSON,
                                                   ArrayList listUsersForReturn,
                                                   ArrayList listLevelsForReturn,
                                                   HashMap mapIconDownloadablesForReturn,
                                                   CronoLevel level) {

        // Debo comprobar que se pasan las variables de return
        if (listUsersForReturn == null) {
            CronoLogManager.sharedInstance().error("users param must be not nil");
        }
        if (listLevelsForReturn == null) {
            CronoLogManager.sharedInstance().error("levels param must be not nil");
        }

        // Extraigo los ficheros de los paths
        String dataContent = CronoFileUtils.readTextAtPath(contentPathJSON);
        String dataStructure = CronoFileUtils.readTextAtPath(structurePathJSON);

        if (dataContent == null || dataStructure == null) {

            CronoLogManager.sharedInstance().error("No se pudo abrir los ficheros " + contentPathJSON + " " + structurePathJSON);
            return new CronoError(400001);
        }

        // Diccionarios para el return
        HashMap jsonContent = JSONUtils.getMapFromJsonString(dataContent);
        HashMap jsonStructure = JSONUtils.getMapFromJsonString(dataStructure);

        // No seguimos adelante si JSONs no operativos
        if (jsonContent == null) {

            CronoLogManager.sharedInstance().error(ERROR_PROCESS_JSON + " " + contentPathJSON + ". Error al transformar el fichero a JSON ¿Formato incorrecto?");
            return new CronoError(200001);
        }
        if (jsonStructure == null) {

            CronoLogManager.sharedInstance().error(ERROR_PROCESS_JSON + " " + structurePathJSON + ". Error al transformar el fichero a JSON ¿Formato incorrecto?");
            return new CronoError(200001);
        }

        // Hash de apoyo
        HashMap mapUsers = new HashMap<Long, CronoUser>();

        // Comenzamos con el contentido
        ArrayList records = (ArrayList) jsonContent.get("records");
        if (records == null) {

            CronoLogManager.sharedInstance().error(ERROR_PROCESS_JSON + " " + contentPathJSON + ", no contiene 'records'");
            return new CronoError(200001);

        } else {

            // Records without "record" or without "user" are skipped here without a synchro issue;
            // only a user that fails to parse adds one.
            for (Object object : records) {

                HashMap dictObjectToLoop = (HashMap) object;
                HashMap recordDict = (HashMap) dictObjectToLoop.get("record");
                if (recordDict != null) {

                    HashMap dataUser = (HashMap) recordDict.get(USER);
                    if (dataUser == null) {
                        continue;
                    }

                    CronoUser user = CronoProcessorUtil.parserUser((LinkedHashMap) dataUser);
                    if (user != null) {
                        mapUsers.put(user.identification, user);

                        // No timestamp check is made here, and in a full run this map is the one
                        // already filled by the general parse, so an icon name seen there is not
                        // added again.
                        if (user.urlIconFace != null && user.urlIconFace.equalsIgnoreCase("") == false) {

                            user.innerNameIconFace = CronoIconDownloadable.generateDesirableNameForUserId((int) user.identification, user.urlIconFace);
                            if (mapIconDownloadablesForReturn.get(user.innerNameIconFace) == null) {
                                CronoIconDownloadable iconDownloadable = CronoIconDownloadable.instanceWithDesirableNameForUserId((int) user.identification, user.urlIconFace);
                                mapIconDownloadablesForReturn.put(user.innerNameIconFace, iconDownloadable);
                            }
                        }

                    } else {
                        CronoManagerSynchroIssues.sharedInstance().addIssue(new CronoSynchroIssue(4, new CronoError(800005), syncId));
                        CronoLogManager.sharedInstance().error("No se pudo procesar un record de tipo user de JSON User");
                    }
                }
            }
        }

        // Comenzamos con el contentido de la estructure
        Integer stageId = ((Integer) jsonStructure.get(ID)).intValue();
        HashMap dict = (HashMap) jsonStructure.get("stage");
        if (dict == null) {

            CronoLogManager.sharedInstance().error(ERROR_PROCESS_JSON + " " + structurePathJSON + ", no contiene 'stage'");
            return new CronoError(200001);
        }

        String id = (String) dict.get(ID);
        ArrayList userArray = (ArrayList) dict.get(USERS);
        if (userArray == null) {

            CronoLogManager.sharedInstance().error(ERROR_PROCESS_JSON + " " + structurePathJSON + ", no contiene 'users'");
            return new CronoError(200001);
        }

        // Iteramos los users
        for (Object user : userArray) {

            HashMap dataUser = (HashMap) ((HashMap) user).get(USER);
            if (dataUser != null) {
                Long userID = Long.parseLong(dataUser.get(ID).toString());

                CronoUser exists = (CronoUser) mapUsers.get(userID);
                if (exists != null) {
                    // Tomamos los roles y anyadimos el user
                    exists.roles = CronoProcessorUtil.getRoles((ArrayList) dataUser.get("roles"));
                    listUsersForReturn.add(exists);

                    // Anyadimos tambien un nivel
                    CronoLevel levelForUser = CronoLevel.initWithCopy(level);
                    levelForUser.userId = exists.identification;
                    levelForUser.roles = exists.roles;
                    listLevelsForReturn.add(levelForUser);
                }
            }
        }

        // Null signals success.
        return null;
    }

    //// Methods of each of the parsers in the 'processGeneralFromContentPath'

    public ArrayList parseSubjectsGettingResources(HashMap mapUniqueResourcesForReturn,
                                                   ArrayList arrayForTasks,
                                                   ArrayList dataArraySchoolClassSubject,
                                                   HashMap mapSubjects,
                                                   HashMap mapProjects,
                                                   HashMap mapTasks,
                                                   HashMap mapSubjectPrograms,
                                                   HashMap mapEvaluationPeriod,
                                                   HashMap mapResources,
                                                   HashMap mapResourceTypes,
                                                   HashMap mapTaskTypes,
                                                   HashMap mapEvaluation) {

        ArrayList arraySubjects = new ArrayList<CronoSubject>();
        // This check only logs and execution continues.
        if (mapUniqueResourcesForReturn == null) {
            CronoLogManager.sharedInstance().error("mapUniqueResourcesForReturn param must be not nil");
        }

        // Solo hacemos el trabajo si tenemos schoolClassSubjects
        if (dataArraySchoolClassSubject != null) {

            // SchoolClassSubjects
            for (Object dictSchoolClassSubjectsForParse : dataArraySchoolClassSubject) {

                HashMap dict = (HashMap) ((HashMap) dictSchoolClassSubjectsForParse).get("schoolclasssubject");
                if (dict != null) {

                    CronoSubject subject = auxParseSubjectWithoutTasksFromJSON((HashMap) dict.get("subject"), mapUniqueResourcesForReturn, mapSubjects, mapProjects, mapSubjectPrograms, mapEvaluationPeriod, mapResources, mapResourceTypes);
                    if (subject != null) {

                        // Es posible que venga el schoolClassSubjectId
                        Long idTeacherSubjectIdForSubject = ((Number) dict.get(ID)).longValue();
                        if (idTeacherSubjectIdForSubject != null) {
                            subject.setSchoolClassSubjectId(idTeacherSubjectIdForSubject);
                        }

                        // The value goes both to the subject and to the instance field, which
                        // keeps the last value seen in the run.
                        Object objSubjectGradeId = dict.get(SUBJECT_REF_ID);
                        if (objSubjectGradeId != null) {
                            subjectGradeId = ((Number) objSubjectGradeId).longValue();
                            subject.setSubjectGradeId(subjectGradeId);
                        }

                        // Agregamos la asignatura
                        arraySubjects.add(subject);

                        // Subject tasks are copied with this subject's id; the returned list is
                        // never null, so the check below always passes.
                        ArrayList auxTaskArray = parseTasksForSubject((int) subject.identification,
                                mapUniqueResourcesForReturn,
                                (ArrayList) dict.get("tasks"),
                                mapTasks,
                                mapEvaluationPeriod,
                                mapTaskTypes,
                                mapEvaluation,
                                mapResources,
                                mapResourceTypes);

                        // Unimos las tareas creadas
                        if (auxTaskArray != null) {
                            arrayForTasks.addAll(auxTaskArray);
                        }

                        // Procesamos los schoolclasssubsubjects
                        if (dict.get("schoolclasssubsubjects") != null) {

                            // Sub-subjects do not become subjects of their own: their projects and
                            // tasks are folded into the parent subject.
                            for (Object dictTSubSubject : (ArrayList) dict.get("schoolclasssubsubjects")) {

                                HashMap dictTSubSubjectSchoolClassSubSubject = (HashMap) ((HashMap) dictTSubSubject).get("schoolclasssubsubject");
                                CronoSubject subSubject = auxParseSubjectWithoutTasksFromJSON((HashMap) dictTSubSubjectSchoolClassSubSubject.get("subject"), mapUniqueResourcesForReturn, mapSubjects, mapProjects, mapSubjectPrograms, mapEvaluationPeriod, mapResources, mapResourceTypes);
                                // Like its parent, a sub-subject missing from the content is skipped
                                // with its tasks.
                                if (subSubject == null) {
                                    continue;
                                }

                                // Recorremos los projects de la subasignatura
                                // Y sacamos unicamente los que NO esten referenciados en el primary (subject)
                                for (CronoProject projectSubSubject : subSubject.getProjects()) {

                                    // isInSubject turns true when the sub-subject project is already on
                                    // the parent subject by identification, so duplicates are not
                                    // added.
                                    boolean isInSubject = false;

                                    for (CronoProject project : subject.getProjects()) {

                                        if (project.getIdentification() == projectSubSubject.getIdentification()) {

                                            isInSubject = true;
                                            break;
                                        }
                                    }

                                    // Si no esta referenciado el project, lo agregamos
                                    if (isInSubject == false) {

                                        // The added project is the sub-subject's copy, so its
                                        // subjectId is the sub-subject's id, not the parent's.
                                        subject.getProjects().add(projectSubSubject);
                                    }
                                }

                                // Tareas
                                ArrayList auxTaskArraySubSubject = parseTasksForSubject((int) subject.identification,
                                        mapUniqueResourcesForReturn,
                                        (ArrayList) dictTSubSubjectSchoolClassSubSubject.get("tasks"),
                                        mapTasks,
                                        mapEvaluationPeriod,
                                        mapTaskTypes,
                                        mapEvaluation,
                                        mapResources,
                                        mapResourceTypes);

                                // Unimos las tareas creadas
                                if (auxTaskArraySubSubject != null) {
                                    arrayForTasks.addAll(auxTaskArraySubSubject);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Listo para devolver
        return arraySubjects;
    }

    /**
     * Returns a copy of the subject parsed from content, with its program info and copies of its
     * listed projects and their resources; returns null when the JSON is missing or the id was not
     * among the parsed subjects. Copies let one subject appear in several classes with different
     * classIds.
     */
    private CronoSubject auxParseSubjectWithoutTasksFromJSON(HashMap dictSubjectJSON,
                                                             HashMap mapUniqueResourcesForReturn,
                                                             HashMap mapSubjects,
                                                             HashMap mapProjects,
                                                             HashMap mapSubjectPrograms,
                                                             HashMap mapEvaluationPeriod,
                                                             HashMap mapResources,
                                                             HashMap mapResourceTypes) {

        if (dictSubjectJSON == null) {
            return null;
        }

        // Comprobamos que tengamos el ID del subject, que es el que buscaremos en el CronoSubject obtenido previo
        Long idSubject = ((Integer) dictSubjectJSON.get(ID)).longValue();
        if (idSubject == null) {
            return null;
        }

        // Comprobamos que exista el CronoSubject
        CronoSubject originalSubject = (CronoSubject) mapSubjects.get(idSubject);
        if (originalSubject == null) {
            return null;
        }

        // Copia de la CronoSubject
        CronoSubject subject = CronoSubject.copy(originalSubject);

        // SubjectProgram
        HashMap jsonSubjectProgram = (HashMap) dictSubjectJSON.get("subjectProgram");
        if (jsonSubjectProgram != null) {

            // The program id is set even when that program was not parsed; the type is set only
            // when it was.
            subject.subjectProgramId = ((Integer) jsonSubjectProgram.get(ID)).longValue();

            // Buscamos el subprograms
            CronoProcessModelSubjectProgram subProgram = (CronoProcessModelSubjectProgram) mapSubjectPrograms.get(subject.subjectProgramId);
            if (subProgram != null) {

                subject.subjectProgramType = subProgram.type;
            }
        }

        // Procesamos los projects de la asignatura
        subject.setProjects(new ArrayList<CronoProject>());

        ArrayList projects = (ArrayList) dictSubjectJSON.get("projects");
        if (projects != null) {

            // Procesamos los project
            for (Object dictProject : projects) {

                HashMap dataProject = (HashMap) ((HashMap) dictProject).get("project");
                if (dataProject == null) {
                    continue;
                }

                Long idProject = ((Integer) dataProject.get(ID)).longValue();
                if (idProject == null) {
                    continue;
                }

                // Buscamos que exista el project
                CronoProject originalProject = (CronoProject) mapProjects.get(idProject);
                if (originalProject == null) {
                    continue;
                }

                // Copiamos CronoProject y le seteamos la asignatura
                CronoProject project = CronoProject.copy(originalProject);
                project.setSubjectId(subject.identification);

                // Agregamos el project a la asignatura
                subject.getProjects().add(project);

                // evaluationperiod
                HashMap evaluationPeriodForCronoProjectData = (HashMap) dataProject.get("evaluationperiod");
                if (evaluationPeriodForCronoProjectData != null) {

                    // A period id missing from mapEvaluationPeriod makes map.get return null, and
                    // that null is set on the project.
                    Long idEvaluationPeriodForCronoProject = ((Integer) evaluationPeriodForCronoProjectData.get(ID)).longValue();
                    if (idEvaluationPeriodForCronoProject != null) {

                        // Colgamos el evaluationPeriod buscado en mapEvaluationPeriod
                        project.setEvaluationPeriod((CronoEvaluationPeriod) mapEvaluationPeriod.get(idEvaluationPeriodForCronoProject));
                    }
                }

                // Procesamos la projectclassroomresources del CronoProject
                ArrayList arrayResourcesOfCronoProject = parseResourcesStructure((ArrayList) dataProject.get("projectclassroomresources"),
                        mapResources,
                        mapResourceTypes,
                        mapUniqueResourcesForReturn);

                // Lo seteamos al project como primaryCronoResources
                project.setResources(arrayResourcesOfCronoProject);
                for (CronoResource cronoResource : project.getResources()) {
                    cronoResource.setFilter(1);
                }

                // Procesamos los additionalCronoResources del CronoProject
                ArrayList arrayAdditionalResourcesOfCronoProject = parseResourcesStructure((ArrayList) dataProject.get("projectclassroomadditionalresources"),
                        mapResources,
                        mapResourceTypes,
                        mapUniqueResourcesForReturn);

                // Lo seteamos al project como additionalCronoResources
                project.setAdditionalResources(arrayAdditionalResourcesOfCronoProject);
                for (CronoResource cronoResource : project.getAdditionalResources()) {
                    cronoResource.setFilter(2);
                }
            }
        }

        return subject;
    }

    /**
     * Builds copies of the listed tasks that exist in mapTasks and gives each this subject id, its
     * type, period, resources and evaluations. A null list returns an empty list, and entries
     * without a task object, id or parsed original are skipped.
     */
    private ArrayList parseTasksForSubject(Integer idSubjectOrigin,
                                           HashMap mapUniqueResourcesForReturn,
                                           ArrayList jsonTasks,
                                           HashMap mapTasks,
                                           HashMap mapEvaluationPeriod,
                                           HashMap mapTaskTypes,
                                           HashMap mapEvaluation,
                                           HashMap mapResources,
                                           HashMap mapResourceTypes) {

        ArrayList arrayTasksForReturn = new ArrayList<CronoTask>();

        // This check only logs and execution continues.
        if (mapUniqueResourcesForReturn == null) {
            CronoLogManager.sharedInstance().error("mapUniqueResourcesForReturn param must be not nil");
        }

        if (jsonTasks == null) {
            return arrayTasksForReturn;
        }

        // Agregamos las Tasks a devolver
        for (Object dictTaskDict : jsonTasks) {

            HashMap dictTask = (HashMap) dictTaskDict;
            HashMap dataTask = (HashMap) dictTask.get("task");

            // An entry may hold its data under "task" or "learningTask"; both lead to the same
            // map.
            if (dataTask == null) {
                dataTask = (HashMap) dictTask.get("learningTask");
            }

            if (dataTask == null) {
                continue;
            }

            Long idTask = JSONUtils.getLong(dataTask, "id");
            if (idTask == null) {
                continue;
            }

            // Buscamos que lo tengamos en mapTasks
            CronoTask originalTask = (CronoTask) mapTasks.get(idTask);
            if (originalTask == null) {
                continue;
            }

            // Creamos un CronoTask exacto al original, no obstante vamos a andar modificando parametros
            CronoTask task = CronoTask.copy(originalTask);
            task.subjectId = idSubjectOrigin;

            // Anyadimos el CronoTask
            arrayTasksForReturn.add(task);

            // typeTask
            String taskTypeEvaluable = (String) dataTask.get("type");
            if (taskTypeEvaluable != null) {
                // Upper-casing lets the JSON use any case; a name with no matching constant makes
                // Enum.valueOf throw IllegalArgumentException, which is not caught in this method.
                task.typeTaskEvaluable = CronoTask.TypeTaskEvaluable.valueOf(taskTypeEvaluable.toUpperCase());
            }

            // taskType
            HashMap dictTaskType = (HashMap) dataTask.get("tasktype");
            if (dictTaskType != null) {
                // The type id is kept even when the type was not parsed; the name is filled only
                // on a match.
                task.typeId = (Integer) dictTaskType.get(ID);

                // Buscamos el tipo de CronoTask, que omitiremos si no existiera
                CronoProcessModelTaskType taskType = (CronoProcessModelTaskType) mapTaskTypes.get((long) task.typeId);
                if (taskType != null) {

                    task.typeName = taskType.name;
                }
            }

            // evaluationperiod
            HashMap dictEvaluationPeriod = (HashMap) dataTask.get("evaluationperiod");
            if (dictEvaluationPeriod != null) {

                // An unknown period id sets the task's period to null.
                task.evaluationPeriod = (CronoEvaluationPeriod) mapEvaluationPeriod.get(JSONUtils.getLong(dictEvaluationPeriod, ID));
            }

            // Procesamos los CronoResources del CronoTask
            ArrayList arrayResourcesOfTask = parseResourcesStructure((ArrayList) dataTask.get("resources"),
                    mapResources,
                    mapResourceTypes,
                    mapUniqueResourcesForReturn);

            // Lo anyadimos a la CronoTask
            task.resources = arrayResourcesOfTask;

            // Procesamos los learners
            ArrayList dataLearners = (ArrayList) dataTask.get("learners");
            // The evaluation list is created only when "learners" is present. Each learner gets
            // its own copy of the referenced evaluation with its userId, so two learners pointing
            // at one evaluation id yield two entries.
            if (dataLearners != null) {

                task.learnerEvaluations = new ArrayList<CronoLearnerEvaluation>();

                // Recorremos los learners y sacamos su evaluacion para la tarea en cuestion
                for (Object dictLearnerContent : dataLearners) {

                    HashMap dictLearner = (HashMap) ((HashMap) dictLearnerContent).get(USER);
                    if (dictLearner == null) {
                        continue;
                    }
                    Long learnerUserID = JSONUtils.getLong(dictLearner, ID);
                    if (learnerUserID == null) {
                        continue;
                    }

                    HashMap evaluationDictForTask = (HashMap) dictLearner.get("evaluation");
                    if (evaluationDictForTask == null) {
                        continue;
                    }

                    Long evaluationID = JSONUtils.getLong(evaluationDictForTask, ID);
                    if (evaluationID == null) {
                        continue;
                    }

                    // Buscamos el evaluation en mapEvaluation
                    CronoLearnerEvaluation evaluation = (CronoLearnerEvaluation) mapEvaluation.get(evaluationID);
                    if (evaluation != null) {

                        // Hacemos una copia que modificaremos con el userId
                        CronoLearnerEvaluation clientEvaluation = CronoLearnerEvaluation.copy(evaluation);
                        clientEvaluation.userId = learnerUserID;

                        task.learnerEvaluations.add(clientEvaluation);
                    }
                }
            }

            // Completamos la evaluación para el usuario logado
            HashMap evaluationDictForSessionUserID = (HashMap) dataTask.get("userevaluation");
            if (evaluationDictForSessionUserID != null) {

                // Pillamos el evaluation id y buscamos su CronoLearnerEvaluation en mapEvaluation
                Long evaluationIDUserSession = JSONUtils.getLong(evaluationDictForSessionUserID, ID);
                CronoLearnerEvaluation evaluation = (CronoLearnerEvaluation) mapEvaluation.get(evaluationIDUserSession);

                if (evaluation != null) {

                    // Hacemos una copia que modificaremos con el userId
                    CronoLearnerEvaluation clientEvaluation = CronoLearnerEvaluation.copy(evaluation);
                    clientEvaluation.userId = auxSession.getUser().identification;

                    // Anyadimos el CronoLearnerEvaluation mediante el userId
                    task.learnerEvaluations.add(clientEvaluation);
                }
            }
        }

        return arrayTasksForReturn;
    }

    /**
     * Returns copies of the listed resources found in mapResources, with the structure's offline
     * flags, order and type applied and local control fields taken over from the stored resource
     * when allowed. Each copy is also put in the unique map, replacing any earlier copy with the
     * same id.
     */
    private ArrayList parseResourcesStructure(ArrayList dataJSON,
                                             HashMap mapResources,
                                             HashMap mapResourceTypes,
                                             HashMap mapUniqueResourcesForReturn) {

        ArrayList arrayResourcesForReturn = new ArrayList<CronoResource>();

        if (mapUniqueResourcesForReturn == null) {
            CronoLogManager.sharedInstance().error("mapUniqueResourcesForReturn param must be not nil");
        }

        if (dataJSON != null) {

            for (Object dictResourceSimplified : dataJSON) {

                // Buscamos que exista el recurso en un campo resource
                HashMap dataResourceForParse = (HashMap) (((HashMap) dictResourceSimplified).get("resource"));
                if (dataResourceForParse != null) {

                    Long idResourceForParse = ((Integer) dataResourceForParse.get(ID)).longValue();

                    CronoResource originalResourceForParse = (CronoResource) mapResources.get(idResourceForParse);
                    if (originalResourceForParse != null) {
                        // Hacemos copia por si tiene algún filtro en primary o additionales de CronoProject
                        CronoResource resource = CronoResource.copy(originalResourceForParse);

                        // Comprobamos el studentavailableoffline
                        if (dataResourceForParse.get("studentavailableoffline") != null) {

                            Boolean studentAvailableOffline = (Boolean) dataResourceForParse.get("studentavailableoffline");
                            resource.setStudentAvailableOffline(studentAvailableOffline);
                        }

                        // Comprobamos el teacheravailableoffline
                        if (dataResourceForParse.get("teacheravailableoffline") != null) {

                            Boolean teacherAvailableOffline = (Boolean) dataResourceForParse.get("teacheravailableoffline");
                            resource.setTeacherAvailableOffline(teacherAvailableOffline);
                        }

                        // Comprobamos su activityOrder
                        if (dataResourceForParse.get(ACTIVITY_ORDER_JSON_KEY) != null) {

                            // The order arrives as an Integer and is stored as a long.
                            Integer intActivityOrder = (Integer) dataResourceForParse.get(ACTIVITY_ORDER_JSON_KEY);
                            resource.setActivityOrder(intActivityOrder.longValue());
                        }

                        // Comprobamos su CronoResourceType
                        HashMap dictResourceType = (HashMap) (dataResourceForParse.get("resourcetype"));
                        if (dictResourceType != null) {

                            Object cronoResourceTypeId = dictResourceType.get(ID);
                            // Buscamos que tenga ID y que no sea nulo
                            if ((cronoResourceTypeId instanceof Number) && ((((Number) cronoResourceTypeId).longValue() != 0))) {

                                Long id = ((Number) cronoResourceTypeId).longValue();

                                // Seteamos el CronoResourceType
                                resource.setType((CronoResourceType) mapResourceTypes.get(id));
                            }
                        }

                        // Buscamos en CronoContent un CronoResource igual para comparar timestamps
                        CronoResource auxStoreCronoResource = CronoContent.sharedInstance().getResource(resource.getIdentification());

                        // Procesamos los timestamps
                        if (auxStoreCronoResource != null) {

                            // Inner params are taken from the stored resource unless the incoming
                            // one is newer and changed. Example: stored 100 and incoming 120 with
                            // the same size and location keep them; a different size does not;
                            // stored 120 and incoming 120 keep them. A null location on either
                            // side counts as a match.
                            if (auxStoreCronoResource.getTimestamp() < resource.getTimestamp()) {

                                if (auxStoreCronoResource.getSize() == resource.getSize() && (auxStoreCronoResource.getExternalLocation() == null || resource.getExternalLocation() == null || auxStoreCronoResource.getExternalLocation().equals(resource.getExternalLocation()))) {
                                    resource.copyInnerParams(auxStoreCronoResource);
                                }
                            } else {

                                // Copiamos los parametros internos de control
                                resource.copyInnerParams(auxStoreCronoResource);
                            }
                        }

                        // Lo agregamos al returnUniqueResources y agregamos al array de returnArrayCronoResources
                        arrayResourcesForReturn.add(resource);
                        // The unique map keeps the last copy for each id, so its flags and filter
                        // are those of the last occurrence.
                        mapUniqueResourcesForReturn.put(resource.getIdentification(), resource);
                    }
                }
            }
        }

        return arrayResourcesForReturn;
    }

    //// Helper Methods

    private synchronized boolean incrementFilesToDownloaded() {

        countFilesToDownload++;
        if (countFilesToDownload == numFilesToDownload) {
            return true;
        }

        return false;
    }

    /**
     * The flag is set before the calls are cancelled, so a callback whose body read fails because
     * of this cancellation already sees it; exceptions from cancel() are only printed.
     */
    private void cancelAllTasks() {
        tasksCancelled = true;
        try {
            // A task never requested (role with no general endpoints) stays null.
            if (taskContentGeneral != null) taskContentGeneral.cancel();
            if (taskContentUsers != null) taskContentUsers.cancel();
            if (taskStructureGeneral != null) taskStructureGeneral.cancel();
            if (taskStructureUsers != null) taskStructureUsers.cancel();
        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    //// Internal Block

    private void processBlockResponseAPI(CronoResponse response, CronoError error, String fileName) {

        // In case of error, we cancel all the tasks
        if (error != null) {

            // Any error other than code 100002 cancels the entire synchro
            if (error.code != 100002) {

                CronoLogManager.sharedInstance().info("[SYNCHRO][CONTENT][END] Error del servidor con: " + fileName + " Se cancelan todas las tareas");

                // Cancelamos todas las tareas
                cancelAllTasks();

                // Value 5 is the same end event published on every finishing path of the run.
                CronoEventBus.publish(new CronoEventSynchronization(CronoEvent.EventType.EventTypeSubSynchroContent,
                        5,
                        syncId));

                if (delegate != null) {
                    delegate.onFinishSyncProcess(error, null, null);
                }
            }
        } else {

            CronoLogManager.sharedInstance().warning("[SYNCHRO][CONTENT][END] Respuesta servidor con éxito para: " + fileName);

            // The body is read once into text. A body that can't be read fails the run like a
            // network error (quietly once its request was cancelled, by cancel() or by another
            // file's error) and nothing is saved.
            ResponseBody body = (ResponseBody) response.data;
            String result = "";
            try {
                result = body.string();
            } catch (IOException e) {
                e.printStackTrace();
                // Reuses the error branch above: 100001 ends the run, and 100002 after
                // cancellation ends it quietly.
                processBlockResponseAPI(null, new CronoError(tasksCancelled ? 100002 : 100001), fileName);
                return;
            }

            CronoLogManager.sharedInstance().debug("[response.data]" + result);

            // Para cada respuesta guardamos el JSON
            CronoLogManager.sharedInstance().warning("[SYNCHRO][CONTENT][END] Obtenendo path para: " + tempPathSync);
            // Resolves the run folder again from tempPathSync, so every response writes to the
            // same place.
            String pathSync = CronoStoragePaths.createPathOnTemporalPath(tempPathSync);

            CronoLogManager.sharedInstance().warning("[SYNCHRO][CONTENT][END] Obtenido path para '" + fileName + "' " + pathSync);
            // A failed save cancels the remaining requests, publishes the end event and reports
            // 400002; the file is not counted.
            if (CronoFileUtils.saveTextInPath(CronoUtils.stringByAppendingPathComponent(pathSync, fileName), result, true) == false) {

                // The JSON could not be saved, so we cancel everything
                CronoLogManager.sharedInstance().warning("[SYNCHRO][CONTENT][END] No es posible guardar: " + fileName + " en fichero. Se cancelan todas las tareas");
                cancelAllTasks();
                error = new CronoError(400002);
                CronoEventBus.publish(new CronoEventSynchronization(CronoEvent.EventType.EventTypeSubSynchroContent,
                        5,
                        syncId));

                if (delegate != null) {
                    delegate.onFinishSyncProcess(error, null, null);
                }

            } else {

                // Only a saved file is counted, so one failed or ignored response keeps the count
                // below 4 and parsing never starts.
                if (incrementFilesToDownloaded()) {

                    CronoLogManager.sharedInstance().info("[SYNCHRO][CONTENT][END] Guardado con éxito: " + fileName + " en fichero. ");

                    // When all the elements are finished, we launch the process for the JSON
                    processJSONFilesGeneralAndUsers();
                } else {

                    CronoLogManager.sharedInstance().info("[SYNCHRO][CONTENT][END] Guardado con éxito: " + fileName + " en fichero. ");
                }
            }
        }
    }

    /**
     * Parses the general files, then the users files, then saves everything in one batch and moves
     * the JSON to the latest-sync folder. The cancel flag is checked at entry and after each
     * parse, and every end except a manual cancel publishes the end event and calls the delegate.
     */
    private void processJSONFilesGeneralAndUsers() {

        if (isCancelled()) {

            CronoLogManager.sharedInstance().info("[SYNCHRO][CONTENT][PROCESS] Cancelado manualmente");
            return;
        }

        CronoLogManager.sharedInstance().info("[SYNCHRO][CONTENT][PROCESS] Comenzando a procesar los ficheros JSON");

        // Value 3 is published once parsing begins, between the start event 2 and the end event 5.
        CronoEventBus.publish(new CronoEventSynchronization(CronoEvent.EventType.EventTypeSubSynchroContent,
                3,
                syncId));

        // Base path de almacen temporal
        String pathSync = CronoStoragePaths.createPathOnTemporalPath(tempPathSync);

        // Local Vars
        ArrayList classesForReturn = new ArrayList();
        ArrayList uniqueResourcesForReturn = new ArrayList();
        // One icon map shared by both parses, so an icon name found in the general files is listed
        // once even if it appears again among the users.
        HashMap mapIconDownloadablesForReturn = new HashMap();

        // Pathproccess de General
        String pathJSONContent_General = CronoUtils.stringByAppendingPathComponent(pathSync, "content_general.json");
        String pathJSONStructure_General = CronoUtils.stringByAppendingPathComponent(pathSync, "structure_general.json");
        // The general files are parsed first; their error publishes the end event, adds issue
        // 800002 and reports the parse error itself to the delegate.
        CronoError errorProcessGeneral = processGeneralFromContentPath(pathJSONContent_General, pathJSONStructure_General, classesForReturn, uniqueResourcesForReturn, mapIconDownloadablesForReturn);
        if (errorProcessGeneral != null) {

            CronoLogManager.sharedInstance().error("[SYNCHRO][CONTENT][PROCESS] Error procesando JSON de General. Fin del proceso");

            CronoEventBus.publish(new CronoEventSynchronization(CronoEvent.EventType.EventTypeSubSynchroContent,
                    5,
                    syncId));

            CronoManagerSynchroIssues.sharedInstance().addIssue(new CronoSynchroIssue(4, new CronoError(800002), syncId));

            if (delegate != null) {
                delegate.onFinishSyncProcess(errorProcessGeneral, null, null);
            }
            return;

        } else if (isCancelled()) {

            CronoLogManager.sharedInstance().info("[SYNCHRO][CONTENT][PROCESS] Cancelado manualmente");
            return;
        }

        // Pathproccess de Users
        ArrayList arrayUsers = new ArrayList();
        ArrayList arrayLevels = new ArrayList();
        String pathJSONContent_Users = CronoUtils.stringByAppendingPathComponent(pathSync, "content_users.json");
        String pathJSONStructure_Users = CronoUtils.stringByAppendingPathComponent(pathSync, "structure_users.json");
        // The users parse copies levelSynchronizing for each returned user; its error adds issue
        // 800003.
        CronoError errorProcessUsers = processUsersfromContentPath(pathJSONContent_Users, pathJSONStructure_Users, arrayUsers, arrayLevels, mapIconDownloadablesForReturn, levelSynchronizing);
        if (errorProcessUsers != null) {

            CronoLogManager.sharedInstance().error("[SYNCHRO][CONTENT][PROCESS] Error procesando JSON de Users. Fin del proceso");

            CronoEventBus.publish(new CronoEventSynchronization(CronoEvent.EventType.EventTypeSubSynchroContent,
                    5,
                    syncId));

            CronoManagerSynchroIssues.sharedInstance().addIssue(new CronoSynchroIssue(4, new CronoError(800003), syncId));

            if (delegate != null) {
                delegate.onFinishSyncProcess(errorProcessUsers, null, null);
            }
            return;

        } else if (isCancelled()) {

            CronoLogManager.sharedInstance().info("[SYNCHRO][CONTENT][PROCESS] Cancelado manualmente");
            return;
        }

        // Todo perfecto al procesar el JSON
        CronoLogManager.sharedInstance().info("[SYNCHRO][CONTENT][PROCESS] JSON de General y Users procesados correctamente");

        boolean isSaved;
        // Synchronized on this, the same lock as incrementFilesToDownloaded, so the
        // delete-and-save sequence runs as one block for this instance.
        synchronized (this) {
            // Borramos los niveles actuales del stage
            CronoStorageManager.sharedInstance().removeAllLevelsStoredForStage(levelSynchronizing.identification);

            // Si hay CronoClasses en CronoContent que ya no me llegan en la sync excluyo al usuario de ellas
            for (CronoClass clas : CronoContent.sharedInstance().getClassesForUser(auxSession.getUser(), levelSynchronizing.identification)) {

                boolean exists = false;
                for (CronoClass clasCronoContent : (ArrayList<CronoClass>) classesForReturn) {

                    if (clas.getIdentification() == clasCronoContent.getIdentification()) {
                        // Existe, lo dejamos
                        exists = true;
                        break;
                    }
                }

                // La CronoClass ya no llega en la sync: excluimos al usuario de ella
                if (exists == false) {

                    clas.excludeUserForClass(auxSession.getUser());

                    // Lo guardamos para mantener la integridad referencial de la BDD
                    classesForReturn.add(clas);
                }
            }

            // Aglutino todos en un array
            ArrayList infoSaveCache = new ArrayList();
            infoSaveCache.addAll(arrayUsers);
            infoSaveCache.addAll(arrayLevels);
            infoSaveCache.addAll(classesForReturn);
            infoSaveCache.addAll(uniqueResourcesForReturn);
            // Guardamos todas las entidades
            isSaved = CronoStorageManager.sharedInstance().saveEntities(infoSaveCache);
        }

        // After a successful save each file is moved on its own, so a failed move is logged and
        // the others still run; the temporary folder is then removed.
        if (isSaved) {

            CronoLogManager.sharedInstance().info("[SYNCHRO][CONTENT][PROCESS] Moviendo ficheros JSON a una carpeta almacén interna");
            String pathSyncJSON = CronoStoragePaths.getPathSyncLatestJSON();

            // Movemos el contenido en JSON de esa sync a la carpeta de la ultima sync
            try {
                CronoFileUtils.moveItemAtPath(pathJSONContent_General, CronoUtils.stringByAppendingPathComponent(pathSyncJSON, "content_general.json"), true);
            } catch (IOException e) {
                CronoLogManager.sharedInstance().error(e);
            }

            try {
                CronoFileUtils.moveItemAtPath(pathJSONStructure_General, CronoUtils.stringByAppendingPathComponent(pathSyncJSON, "structure_general.json"), true);
            } catch (IOException e) {
                CronoLogManager.sharedInstance().error(e);
            }

            try {
                CronoFileUtils.moveItemAtPath(pathJSONContent_Users, CronoUtils.stringByAppendingPathComponent(pathSyncJSON, "content_users.json"), true);
            } catch (IOException e) {
                CronoLogManager.sharedInstance().error(e);
            }

            try {
                CronoFileUtils.moveItemAtPath(pathJSONStructure_Users, CronoUtils.stringByAppendingPathComponent(pathSyncJSON, "structure_users.json"), true);
            } catch (IOException e) {
                CronoLogManager.sharedInstance().error(e);
            }

            // Borramos la carpeta temporal de la sync
            CronoFileUtils.removeItemAtPath(pathSync);

            CronoEventBus.publish(new CronoEventSynchronization(CronoEvent.EventType.EventTypeSubSynchroContent,
                    5,
                    syncId));

            // Procesamos de forma correcta, devolvemos los resources y los iconos
            if (delegate != null) {

                // Icons are passed as a list built from the map values, one per inner name.
                ArrayList arrayIcon = new ArrayList();
                arrayIcon.addAll(mapIconDownloadablesForReturn.values());

                // Success is reported with a null error, the unique resources and the icons.
                delegate.onFinishSyncProcess(null, uniqueResourcesForReturn, arrayIcon);
            }

        } else {

            // A failed save reports 700001, and the temporary files stay in place because the
            // folder is removed only on success.
            CronoLogManager.sharedInstance().error("[SYNCHRO][CONTENT][PROCESS] Error al guardar las entidades en la BD");

            CronoEventBus.publish(new CronoEventSynchronization(CronoEvent.EventType.EventTypeSubSynchroContent,
                    5,
                    syncId));

            if (delegate != null) {
                delegate.onFinishSyncProcess(new CronoError(700001), null, null);
            }
        }
    }
}
