/*
 * Runs one synchronization of a user session against a server and reports its progress as numeric
 * status events. synchronizeForSession picks the server in one of three ways: a forced external
 * server with token renewal, a configured local server, or discovery. The event handlers then
 * renew the token or send the local /start request before content processing begins. Content
 * results feed the resource and icon download stage, which hands back to finishProcessWithStatus
 * and then to the trace upload. The run id, server, session, configuration and both processors are
 * shared fields, so synchronizeForSession must run first and a second call overwrites the first
 * run's state.
 */
package com.caltenor.crono.synchronization.entities;

import com.caltenor.common.extension.DateExtensionsKt;
import com.caltenor.crono.communication.event.manager.CronoEventBus;
import com.caltenor.crono.communication.event.types.CronoEvent;
import com.caltenor.crono.communication.event.types.CronoEventReachability;
import com.caltenor.crono.communication.event.types.CronoEventSynchronization;
import com.caltenor.crono.content.CronoContent;
import com.caltenor.crono.core.logger.CronoLogManager;
import com.caltenor.crono.core.model.Server;
import com.caltenor.crono.core.networking.client.CronoWSClientSynchronization;
import com.caltenor.crono.core.networking.responses.CronoResponse;
import com.caltenor.crono.core.storage.CronoStorageInfo;
import com.caltenor.crono.core.storage.CronoStorageManager;
import com.caltenor.crono.core.storage.dao.TraceDB;
import com.caltenor.crono.core.storage.metadata.CronoStorageMetadataGlobal;
import com.caltenor.crono.core.storage.metadata.CronoStorageMetadataSynchronization;
import com.caltenor.crono.core.utils.CompletionBlock;
import com.caltenor.crono.core.utils.CronoUtils;
import com.caltenor.crono.entities.CronoError;
import com.caltenor.crono.entities.CronoResource;
import com.caltenor.crono.entities.CronoSession;
import com.caltenor.crono.session.CronoSessionManager;
import com.caltenor.crono.stats.CronoManagerStats;
import com.caltenor.crono.stats.exceptions.CaltenorBINotDefinedException;
import com.caltenor.crono.synchronization.CronoCleaner;
import com.caltenor.crono.synchronization.CronoReachability;
import com.caltenor.crono.synchronization.CronoSynchronizationConfiguration;
import com.caltenor.crono.synchronization.entities.model.CronoIconDownloadable;
import com.caltenor.crono.synchronization.entities.processes.CronoContentProcessor;
import com.caltenor.crono.synchronization.entities.processes.CronoContentProcessorProtocol;
import com.caltenor.crono.synchronization.entities.processes.CronoPeripheralsProcessorProtocol;
import com.caltenor.crono.synchronization.entities.processes.CronoResourcesProcessor;
import com.caltenor.crono.synchronization.entities.processes.CronoResourcesProcessorConfiguration;
import com.caltenor.crono.synchronization.entities.processes.CronoResourcesProcessorProtocol;
import com.caltenor.crono.synchronization.issues.CronoManagerSynchroIssues;
import com.caltenor.crono.synchronization.issues.CronoSynchroIssue;
import com.caltenor.crono.traces.TraceLocalManager;
import com.caltenor.crono.traces.TraceManager;
import com.caltenor.crono.traces.TraceManagerImpl;
import com.caltenor.crono.traces.TraceMode;
import com.caltenor.crono.traces.TraceRemoteManager;
import com.caltenor.crono.traces.TraceResponse;
import com.caltenor.crono.traces.TraceType;
import com.caltenor.utils.CronoSecurityUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import org.greenrobot.eventbus.Subscribe;

/*
	Capa de control de la sincronizacion del usuario
 */


public class CronoSynchronization implements CronoPeripheralsProcessorProtocol, CronoContentProcessorProtocol, CronoResourcesProcessorProtocol {

    /*****************************************  METADATOS *****************************************/


    public static final String CRONO_METADATA_LAST_SYNCHRO_NUM_FILES_DOWNLOAD = "crono_metadata_last_synchro_num_files_download";
    /**
     * Keys for the download counters that saveStatisticDownload writes to global metadata, along
     * with the counter above.
     */
    public static final String CRONO_METADATA_LAST_SYNCHRO_NUM_PENDING_FILES_DOWNLOAD = "crono_metadata_last_synchro_num_pending_files_download";
    public static final String CRONO_METADATA_LAST_SYNCHRO_NUM_FAILED_FILES_DOWNLOAD = "crono_metadata_last_synchro_num_failed_files_download";
    /**
     * Same text as the TraceResponse simple class names that the trace callbacks switch on as
     * literals.
     */
    public static final String ERROR = "Error";
    public static final String SUCCESS = "Success";
    /*****************************************  ATRIBUTOS DE LA CLASE *****************************************/

    /* Config */
    private CronoSynchronizationConfiguration configuration;
    /* Delegado de notificacion */
    public CronoSynchronizationProtocol delegate;
    /* Ultimo estado de sincronizacion */
    private CronoSynchroStatus status;
    /* Identificador de la sincronizacion. Generamos uno a la hora de comenzar la sincro */
    private Integer identification;
    /* Servidor con el que se realiza el proceso de sincronizacion */
    private Server server;
    /* User */
    private CronoSession session;
    /* Lista de recursos pendientes de descargar*/
    private ArrayList resourcesToDownload;
    /* Lista de iconos pendientes de descargar*/
    private ArrayList iconsToDownload;
    /* Processor de procesos de contenido */
    private CronoContentProcessor contentProcessor;
    /* Processor de procesos de recursos contenido */
    private CronoResourcesProcessor resourcesProcessor;

    /**
     * Created only in initCommunicationWithLocalServer; finishProcessWithStatus calls /finish on
     * it only when the server is local.
     */
    private CronoWSClientSynchronization clientSynchronization;

    private boolean isEventMigrationSent;

    /* Proceso de arbol activo? */
    private boolean treeSynchro;

    /**
     * Epoch milliseconds taken at start; prepareAndSendStatsWithStatus multiplies it by 1000
     * before passing it to stats.
     */
    Long timestampInitSynchro;


    /*************************************** METODOS PUBLICOS DESDE FUERA ***************************************/


    /*
    Metodo para sincronizar una sesion con el servidor local o central.
    Metodo asincrono, por lo tanto delegaremos en el protocolo delegate
    del modulo de sincronizacion para transmitir las notificaciones de progreso
    */
    public Integer synchronizeForSession(CronoSession session, CronoSynchronizationConfiguration config, CronoSynchronizationProtocol delegate){
        // Every field is reassigned per call, so the status events, metadata and issues of this
        // run are keyed by the id returned below.
        this.delegate = delegate;
        // A null configuration falls back to a default-constructed one, so later code never
        // null-checks configuration itself.
        configuration = config != null ? config: new CronoSynchronizationConfiguration();
        timestampInitSynchro = new Date().getTime();

        // Must be set before changeStatus below, which calls identification.intValue() for the
        // event and keys the stored metadata by it.
        identification = CronoSecurityUtil.INSTANCE.generateIdentificationLessStrong();

        // When true, onFinishSyncProcess ends the run with 800 and skips the download stage.
        treeSynchro = configuration.treeSynchro;

        //Almacenar la sesion
        this.session = session;

        //Inicializo el estado
        changeStatus(200);

        // Forced external server: the token is renewed first, and content starts only from the
        // token branch of onMessage(CronoEvent).
        if (configuration.forceUseExernalServer) {
            CronoLogManager.sharedInstance().info("[SYNCHRO][STEP 1] Se ha indicado forzar a sincronizar con el servidor externo (central)");
            CronoLogManager.sharedInstance().info("[SYNCHRO][STEP 2] Renovando Token");
            server = CronoReachability.sharedInstance().getExternalServer();
            // Subscribing before the renewal request means the EventTypeReloadToken event, even
            // one published during the call, reaches onMessage(CronoEvent).
            CronoEventBus.subscribe(this);
            // The token event launches the content and ends the subscription.
            CronoSessionManager.sharedInstance().reloadTokenCurrentSessionOnServer(server);
        } else if (configuration.customLocalServer != null) {
            // A configured local server skips discovery and token renewal and goes straight to the
            // /start request.
            server = configuration.customLocalServer;
            initCommunicationWithLocalServer();
        } else {
            CronoLogManager.sharedInstance().info("[SYNCHRO][STEP 1] Descubriendo servidor local o central");
            CronoEventBus.subscribe(this);
            // The discovered server arrives in onMessage(CronoEventReachability). Requires a
            // non-null session with a user.
            CronoReachability.sharedInstance().asyncDiscoverReachabledServerForUser(this.session.getUser().loginUser);
        }

        // Returned at once; the rest of the run continues in callbacks and event handlers.
        return identification;
    }

    /* Metodo para cancelar el proceso de sincronizacion */
    public void cancelSynchronization(){
        // Order matters: unsubscribe first, then stop the processors and save the download
        // counters, then finish with terminal status 900, which also stamps the session and sends
        // stats.
        CronoLogManager.sharedInstance().info("[SYNCHRO][CANCEL] Cancelando proceso de sincronizacion");

        // A discovery or token renewal still pending must not restart the cancelled sync.
        CronoEventBus.unsubscribe(this);

        // Either processor may still be null, depending on how far the run got;
        // stopSynchronization checks both.
        stopSynchronization();

        //Almacenar las estadística de descarga (si las hubiese)
        saveStatisticDownload();

        //Notificamos que hemos cancelado
        finishProcessWithStatus(900);
    }


    /*************************************** METODOS PRIVADOS ***************************************/

    /* Metodo para el proceso de perifericos */
    private void launchSynchroPeripherals(){
        changeStatus(310);
        CronoLogManager.sharedInstance().info("[SYNCHRO][STEP 3] proceso de periféricos");
    }

    /* Metodo para sincronizar el contenido */
    private void launchSynchroContent(){
        // A new content processor is created on each call; it reports back through
        // onFinishSyncProcess.
        changeStatus(600);
        CronoLogManager.sharedInstance().info("[SYNCHRO][STEP 4] proceso de contenido");
        contentProcessor = new CronoContentProcessor();
        // Level and grade together select the by-level path. Otherwise a configured
        // synchCronoSession replaces this.session for the rest of the run, including the session
        // stamped at finish and the one used for stats and traces.
        if ((configuration.synchronizeLevel != null) && (configuration.synchronizeGrade != null)) {
            contentProcessor.processGeneralAndUsersForLevel(configuration.synchronizeLevel, configuration.synchronizeGrade.getIdentification(), session, server, identification, this);
        } else {
            if (null != configuration.synchCronoSession) {
                session = configuration.synchCronoSession;
            }

            contentProcessor.processGeneralAndUsersForSession(session, server, identification, this);
        }
    }

    /* Metodo para finalizar el proceso de sincronizacion */
    private void finishProcessWithStatus(int status){
        // Defaults to no additional data.
        finishProcessWithStatus(status, null);
    }

    /**
     * Defaults to sending stats.
     */
    private void finishProcessWithStatus(int status, Object additionalData){
        finishProcessWithStatus(status, true, additionalData);
    }

    private void finishProcessWithStatus(int status, boolean canSendStats, Object additionalData){
        // Runs for every terminal outcome, including cancel and failures. It stores the finish
        // time and the server name (null when no server was chosen) and persists the session.
        if (this.session != null) {
            this.session.setLastSynchronization(new Date().getTime());
            this.session.setLastNameSynchronizationDevice(this.server != null ? this.server.getServerName() : null);
            CronoSessionManager.sharedInstance().updateSession(this.session);
        }

        // 1100: servidor ocupado, no se envia /finish
        if ((server != null) && server.isLocal() && (1100 != status)) {
            // Only a local server gets /finish, carrying the status and this run's issue types and
            // messages. Status 1100 (busy at /start) is excluded.
            CronoLogManager.sharedInstance().info("[SYNCHRO][STEP 8] Servidor local: Lanzando petición de fin /finish");
            // The callback ignores both response and error and removes this run's issues either
            // way. Issues for runs on an external server are not removed here.
            clientSynchronization.finishProcessSynchronizationForSession(status, CronoManagerSynchroIssues.sharedInstance().getTypesIssuesForSyncId(identification), CronoManagerSynchroIssues.sharedInstance().getMessageIssuesForSyncId(identification), this.session, new CompletionBlock() {
                @Override
                public void onCompletion(CronoResponse response, CronoError error) {

                        /* Una vez realizada la operacion /finish es el momento de eliminar error del servidor */
                    CronoManagerSynchroIssues.sharedInstance().removeIssuesForSyncId(identification);
                }
            });
        }

        if (canSendStats) {
            prepareAndSendStatsWithStatus(status);
        }

        // Publishes the terminal status and deletes the run's stored metadata before the delegate
        // is told.
        changeStatus(status, additionalData);

        if (delegate != null) {
            // If content modified classes, the storage structure is refreshed. Only a true result
            // resets classesModified and calls the delegate; on false, neither happens.
            if ((CronoContent.classesModified != null) && (CronoContent.classesModified.size() > 0) ) {
                boolean didReloadModule = CronoStorageManager.sharedInstance().refreshStructure();

                if (didReloadModule) {
                    CronoContent.classesModified = new HashMap<>();
                    delegate.onFinishSynchronizationWithStatus(status);
                }

            } else {
                delegate.onFinishSynchronizationWithStatus(status);
            }
        }
    }

    private void changeStatus(int status){
        changeStatus(status, null);
    }

    private void changeStatus(int status, Object additionalData){
        // Pasamos los estados a eventos
        CronoEventSynchronization event = new CronoEventSynchronization(CronoEvent.EventType.EventTypeSynchronizaton, status, identification.intValue());
        event.data = additionalData;
        CronoEventBus.publish(event);

        CronoLogManager.sharedInstance().info("[SYNCHRO][STATUS] Estado: " + status);

        // Terminal statuses (see isTerminatedStatus) delete the run's stored metadata; any other
        // status stores the id, status and current time. For example, 700 stores a record and a
        // later 800 deletes it.
        if (isTerminatedStatus(status)) {
            CronoStorageMetadataSynchronization storedMetadataSynchro = CronoStorageMetadataSynchronization.loadSynchronizationId(this.identification);
            if (storedMetadataSynchro != null) {
                storedMetadataSynchro.deleteMetadata();
            }
        } else {
            CronoStorageMetadataSynchronization.storeMetadata(this.identification, status, new Date().getTime());
        }
    }


    /*
        Guarda la duración de la sincro en un evento y lo envía a stats
    */
    private void prepareAndSendStatsWithStatus(int status) {
        CronoLogManager.sharedInstance().info("[SYNCHRO][STEP 9] Envío de estadísticas");
        // 3 for a local server, 2 otherwise, including when no server was chosen.
        int syncType = (server != null && server.isLocal()) ? 3 : 2;
        // Stays 0 when the content stage never started or recorded no timestamp.
        Long timeStageValue = 0L;
        if (contentProcessor != null && contentProcessor.timestampStage() != null) {
            timeStageValue = contentProcessor.timestampStage();
        }

        // An empty string stands for no active level. This.session and its school must be non-null
        // here.
        String level = "";
        if (this.session.getActiveLevel() != null){
            level = Long.toString(this.session.getActiveLevel().identification);
        }
        CronoManagerStats.sharedInstance().trackLastSyncWithSchoolId(Long.toString(this.session.getSchool().schoolId), level, Long.toString(timeStageValue), syncType, status, Long.toString(timestampInitSynchro * 1000L));
        try {
            // A missing BI configuration is only printed, so finishing carries on.
            CronoManagerStats.sharedInstance().sendCaltenorBIStats();
        } catch (CaltenorBINotDefinedException e) {
            e.printStackTrace();
        }

    }

    /* Metodo para cancelar la sincronizacion */
    private void stopSynchronization(){
        // Cancels whichever processors were created; neither is cleared afterwards, so the info
        // getters keep reading the last resources processor.
        if (contentProcessor != null){
            contentProcessor.cancel();
        }
        if (resourcesProcessor != null){
            resourcesProcessor.cancel();
        }
    }

    /* Metodo para lanzar las descargas */
    private void launchDownloadsResources(){

        // A non-empty configured resource list replaces the content processor's list. Clearing it
        // empties the list object that onFinishSyncProcess received.
        if ((configuration.synCronoResource != null) && (configuration.synCronoResource.size() > 0)) {
            resourcesToDownload.clear();
            resourcesToDownload.addAll(configuration.synCronoResource);
        }

        CronoLogManager.sharedInstance().info("[SYNCHRO][STEP 6] Calculando recursos e iconos a descargar");
        Long sizeEstimateToDownload = 0L;
        ArrayList resourcesToDownloadFiltered = new ArrayList();
        // With downloadResorces false, no resource is queued and only icons count. A resource is
        // kept when it has no internal location, is not an external link activity, and its
        // external location is null or non-empty.
        if (configuration.downloadResorces) {
            for (int i = 0 ; i < resourcesToDownload.size(); i++) {
                CronoResource resource = (CronoResource) resourcesToDownload.get(i);
                if (((resource.getAbsoluteInternalLocation() == null) || (resource.getAbsoluteInternalLocation().isEmpty())) && (!resource.isExternalLinkActivity() && ((resource.getExternalLocation() == null) || (resource.getExternalLocation().isEmpty() == false)))) {
                    resourcesToDownloadFiltered.add(resource);
                    // Los iBooks solo cuentan en el tamaño si se descargan
                    if ((configuration.isDownloadIBooks()) || (6 != resource.getTypeFormatResourceFromMimeType())) {
                        sizeEstimateToDownload += resource.getSize();
                    }
                }
            }
        }

        ArrayList iconsToDownloadFiltered = new ArrayList();
        for (int i = 0 ; i < iconsToDownload.size(); i++) {
            CronoIconDownloadable icon = (CronoIconDownloadable) iconsToDownload.get(i);
            // An icon is queued when it has a non-empty external location and no local file under
            // its desired name, or when forceDownload is set, even with no location.
            if ((((icon.externalLocation != null) && (!icon.externalLocation.isEmpty())) && (!CronoUtils.existsIcon(icon.desirableName)))) {
                iconsToDownloadFiltered.add(icon);
                sizeEstimateToDownload += icon.estimateSizeBytes().intValue();
            }else if(icon.forceDownload){
                // Se debe de forzar la descarga del icon
                iconsToDownloadFiltered.add(icon);
                sizeEstimateToDownload += icon.estimateSizeBytes().intValue();
            }
        }

        // Integer division truncates. For example, 5,000,000 bytes / 1024 = 4882, and 4882 / 1024
        // = 4 MB.
        Long sizeEstimateToDownloadMB = ((sizeEstimateToDownload / 1024) / 1024);

        // Published before the orphan cleanup and space check.
        changeStatus(680);

        // No completion block is passed, so the space check below does not wait for this cleanup.
        CronoCleaner.sharedInstance().asyncCleanOrphanResourcesOnCompletion(null);
        // Allows a 30 MB margin. With 100 MB free, an estimate of 140 fails (130 < 140), while 120
        // passes.
        if ((CronoStorageInfo.freeMegaBytesSpace() + 30) < sizeEstimateToDownloadMB) {
            CronoLogManager.sharedInstance().info("[SYNCHRO][STEP 6] No se pudo liberar espacio. Notificamos de que no hay suficiente espacio para la sincro");
            changeStatus(675);

            //Finalizar el proceso
            stopSynchronization();
            if(configuration.synCronoResource!=null){
                configuration.synCronoResource.clear();
            }
            resourcesToDownload.clear();
            // Terminal 950 with 500001 as event data. Clearing the configured list keeps a reused
            // configuration from queuing the same resources again.
            finishProcessWithStatus(950, Integer.valueOf(500001));

        } else if (resourcesToDownloadFiltered.isEmpty() && iconsToDownloadFiltered.isEmpty()) {
            CronoLogManager.sharedInstance().info("[SYNCHRO][STEP 7] Ningún recurso a descargar de  " + resourcesToDownload.size() + " y ningún icono a descargar de " + iconsToDownload.size());
            changeStatus(720);
            //Llamamos manualmente a que ha finalizado el proceso de descarga
            onFinishProcessResources();
        } else {
            CronoLogManager.sharedInstance().info("[SYNCHRO][STEP 7] Número total de recursos: " + resourcesToDownload.size() + " .Número de recursos a descargar: " + resourcesToDownloadFiltered.size());
            CronoLogManager.sharedInstance().info("[SYNCHRO][STEP 7] Número total de iconos: " + iconsToDownload.size() + " .Número de iconos a descargar: " + iconsToDownloadFiltered.size());
            //Crear procesador
            resourcesProcessor = new CronoResourcesProcessor();

            // Procesar descargas con la configuracion del procesador
            CronoResourcesProcessorConfiguration processorConfiguration = new CronoResourcesProcessorConfiguration();
            // Up to 4 parallel downloads with autobalancing. The processor reports back through
            // onFinishProcessResources and warningLongTimeNoReachability.
            processorConfiguration.setMaxDownloadParallel(4);
            processorConfiguration.setEnableAutobalanceParallelDownloads(true);
            processorConfiguration.setSyncId(identification);
            processorConfiguration.setDownloadiBooks(configuration.isDownloadIBooks());
            // Needs a chosen server for its base URL.
            resourcesProcessor.processQueueResources(resourcesToDownloadFiltered, iconsToDownloadFiltered, processorConfiguration,server.getBaseUrl(), identification, this);

            // Published after the queue is handed to the processor.
            changeStatus(700);
        }    }

    /* Metodo para inicializar la comunicacion con el servidor local */
    private void initCommunicationWithLocalServer(){
        clientSynchronization = new CronoWSClientSynchronization(this.server.getBaseUrl(), this.server, 20l);
        // On success, content starts. Error code 100003 means busy: issue type 3, then status 1100
        // with no /finish. Any other error records issue types 4 and 3 and finishes with 1000,
        // carrying the error as event data.
        clientSynchronization.startProcessSynchronizationForSession(this.session, new CompletionBlock() {
            @Override
            public void onCompletion(CronoResponse response, CronoError error) {
                /* Finalizado procesamiento del servidor local*/
                if (error == null) {
                    CronoLogManager.sharedInstance().info("[SYNCHRO][STEP 2] Servidor local: peticion start correcta");
                    launchSynchroContent();
                } else if (error.code == 100003) {
                    CronoLogManager.sharedInstance().error("[SYNCHRO][STEP 2] Servidor local: peticion start error: Servidor ocupado");
                    CronoManagerSynchroIssues.sharedInstance().addIssue(new CronoSynchroIssue(3, error, identification.intValue()));
                    stopSynchronization();
                    finishProcessWithStatus(1100);
                } else {
                    CronoLogManager.sharedInstance().error("[SYNCHRO][STEP 2] Servidor local: peticion start error: otro");
                    CronoManagerSynchroIssues.sharedInstance().addIssue(new CronoSynchroIssue(4, error, identification.intValue()));
                    CronoManagerSynchroIssues.sharedInstance().addIssue(new CronoSynchroIssue(3, error, identification.intValue()));
                    stopSynchronization();
                    finishProcessWithStatus(1000, error);
                }
            }
        });
    }
    /**
     * Writes nothing when the run never reached the download stage.
     */
    private void saveStatisticDownload() {
        if (resourcesProcessor != null) {
            CronoStorageMetadataGlobal.storeMetadata(CRONO_METADATA_LAST_SYNCHRO_NUM_FILES_DOWNLOAD, resourcesProcessor.numFilesDownloaded);
            CronoStorageMetadataGlobal.storeMetadata(CRONO_METADATA_LAST_SYNCHRO_NUM_PENDING_FILES_DOWNLOAD, resourcesProcessor.numPendingFilesToDownload());
            CronoStorageMetadataGlobal.storeMetadata(CRONO_METADATA_LAST_SYNCHRO_NUM_FAILED_FILES_DOWNLOAD, resourcesProcessor.numFilesFailedDownloading());
        }
    }
    /*************************************** GETTERS SELECTIVOS, SIN SETTERS *****************/

    /* Metodo para obtener la estimacion de segundos para finalizar los recursos */
    public Integer infoResourcesTimeEstimateFinish(){
        // Each info getter reads the current resources processor. Without one, it returns a
        // sentinel: -1 for estimates and totals, 0 for speed, progress and counts.
        if (resourcesProcessor != null) {
            return resourcesProcessor.getTimeEstimateFinish();
        }else{
            return -1;
        }
    }

    /**
     * Same -1 sentinel as the first estimate when no processor exists.
     */
    public Integer infoResourcesTimeEstimateFinishV2() {
        if (resourcesProcessor != null) {
            return resourcesProcessor.getTimeEstimateFinishV2();
        } else {
            return -1;
        }
    }

    /* Metodo para obtener la velocidad actual de descarga de recursos */
    public Integer infoResourcesCurrentBPS(){
        if (resourcesProcessor != null) {
            return resourcesProcessor.getCurrentBPS();
        }else{
            return 0;
        }
    }

    /* Metodo para obtener el progreso de los recursos */
    public Integer infoResourcesProgress(){
        if (resourcesProcessor != null) {
            return resourcesProcessor.getGlobalProgress();
        }else{
            return 0;
        }
    }

    /* Metodo para obtener el numero de recursos */
    public Integer infoNumTotalFilesToDownload(){
        // -1 here tells callers there is no download stage, unlike the 0 returned by the counters
        // below.
        if (resourcesProcessor != null) {
            return resourcesProcessor.numTotalFilesToDownload();
        }else{
            return -1;
        }
    }

    /* Metodo para obtener el numero de recursos descargados */
    public Integer infoNumTotalFilesDownloaded(){
        if (resourcesProcessor != null) {
            return resourcesProcessor.numFilesDownloaded();
        }else{
            return 0;
        }
    }

    /* Metodo para obtener el numero de recursos que han fallado */
    public Integer infoNumFilesFailedDownloading(){
        if (resourcesProcessor != null) {
            return resourcesProcessor.numFilesFailedDownloading();
        }else{
            return 0;
        }
    }



    /*************************************** NOTIFICATION SUBSCRIPTIONS *****************/

    /* Notificaciones para renovar token */
    @Subscribe
    public synchronized  void onMessage(CronoEvent event) {
        // Only token events are handled. Null data is ignored and the subscription kept. A
        // CronoError cancels the run with status 900. A String becomes the session token and
        // starts content. Any other data type is ignored.
        if (event.type == CronoEvent.EventType.EventTypeReloadToken) {
            if (event.data == null) return; //No tiene datos, no hacemos nada
            if (event.data instanceof CronoError ) { //Error
                //Cancelamos la sincronizacion
                CronoEventBus.unsubscribe(this);
                cancelSynchronization();
            } else if (event.data.getClass().equals(String.class)) { //Token
                // Unsubscribing first stops a repeated token event from launching content twice.
                CronoEventBus.unsubscribe(this);
                //Actualizamos el token
                session.setToken((String)event.data);
                CronoLogManager.sharedInstance().info("[SYNCHRO][STEP 2] Token Renovado");
                CronoLogManager.sharedInstance().debug("Token:"+session.getToken());
                this.launchSynchroContent(); //Launch synchro
            }
        }
    }

    /* Notificaciones de alcance al servidor */
    @Subscribe
    public synchronized void onMessage(CronoEventReachability event) {
        //Guardamos el servidor
        server = event.server;
        // An external server still needs a token, so the instance stays subscribed for the token
        // event. A local server ends the subscription and sends /start.
        if (server.isExternal()) {
            CronoSessionManager.sharedInstance().reloadTokenCurrentSessionOnServer(server);
        } else {
            CronoEventBus.unsubscribe(this);
            initCommunicationWithLocalServer();
        }
    }


    /*************************************** PROTOCOLOS *****************************************/

    /* Metodos para el CronoPeripheralsProcessorProtocol. Peripherals */
    @Override
    public void onFinishProcessPeripherals(CronoError error, String synCronoPeripherals){
    }

    /* Metodos para el CronoContentProcessorProtocol. contenido*/
    @Override
    public void onFinishSyncProcess(CronoError error, ArrayList resourcesToDownload, ArrayList iconsToDownload) {

        // The lists are stored only on success; on error they keep their previous values.
        if (error == null) {
            CronoLogManager.sharedInstance().info("[SYNCHRO][STEP 4] Procesamiento contenido general correcto");
            //guardar super arrays
            this.resourcesToDownload = resourcesToDownload;
            this.iconsToDownload = iconsToDownload;

            //Lanzar descarga de recursos
            if ((resourcesToDownload.size() == 0) && (iconsToDownload.size() == 0)) {
                CronoLogManager.sharedInstance().info("[SYNCHRO][STEP 6] Ningún recurso e icono a descargar. Fin de la sincro");

                // Nothing to download: the run finishes with 800 here, and no traces are uploaded
                // on this path.
                changeStatus(720);
                finishProcessWithStatus(800);
            } else if (!treeSynchro) {
                launchDownloadsResources();
            } else {
                // A tree synchronization finishes with 800 even when resources or icons are
                // pending.
                CronoLogManager.sharedInstance().info("[SYNCHRO][STEP 6] Ningún recurso e icono a descargar. Fin de la sincro");
                changeStatus(720);
                finishProcessWithStatus(800);

            }
        } else { //Error en la sincronizacion
            CronoLogManager.sharedInstance().error("[SYNCHRO][STEP 6] Procesamiento contenido general con error");
            // Records issue type 4 with error 800001 and finishes with 1000, carrying the
            // processor's own error as event data.
            CronoManagerSynchroIssues.sharedInstance().addIssue(new CronoSynchroIssue(4, new CronoError(800001), identification.intValue()));
            stopSynchronization();
            finishProcessWithStatus(1000, error);
        }
    }


    /*************************************** PROTOCOLOS *****************************************/


    /* Metodos para el CronoResourcesProcessorProtocol */
    @Override
    public void onFinishProcessResources() {

        // Called by the resources processor or directly from launchDownloadsResources. Traces
        // start only after the delegate has been told status 800.
        CronoLogManager.sharedInstance().info("[SYNCHRO][STEP 7] Descargas completadas");

        changeStatus(710);
        saveStatisticDownload();
        finishProcessWithStatus(800);

        //Launch send traces
        launchSynchroTraces();
    }

    @Override
    public void warningLongTimeNoReachability() {
        // 705 is not terminal, so it is stored as the run's metadata and the run continues.
        changeStatus(705);
    }

    /*************************************** UTILS ***************************************/

    public static Boolean isTerminatedStatus(int status) {
        // These are the statuses that end a run: 800 finished, 900 cancelled, 950 out of space,
        // 1000 error, 1100 server busy.
        return 1100 == status ||
                1000 == status ||
                950 == status ||
                900 == status ||
                800 == status;
    }

    public Server getServer() {
        return server;
    }

    /**
     * Null until synchronizeForSession is first called.
     */
    public Integer getIdentification() {
        return identification;
    }
    /*************************************** TRACES ***************************************/
    private final TraceRemoteManager traceRemoteManager = new TraceRemoteManager();
    private final TraceLocalManager traceLocalManager = new TraceLocalManager();
    private final TraceManager traceManager = new TraceManagerImpl(traceRemoteManager, traceLocalManager);

    public void launchSynchroTraces() {
        session.getLoggedRole().getIdentification();
        // The admin check below reads the session manager's current session, not this.session.
        String userId = String.valueOf(session.getUser().identification);

        // An admin uploads every unsent trace; any other user uploads only their own.
        if (CronoSessionManager.sharedInstance().getCurrentSession().getUser().isAdminSchool()) {
            sendAllTraceStates();
            sendAllTraceStatements();
        } else {
            sendTraceStatesByUserId(userId);
            sendTraceStatementsByUserId(userId);
        }
    }

    private void sendTraceStatesByUserId(String userIdentifier) {
        List<TraceDB> tracePending = traceManager.getUnsentTracesStateByUserId(userIdentifier, false);
        // One remote request per state trace, each updated in its own callback.
        for (TraceDB traceState : tracePending) {
            sendTraceState(traceState);
        }
    }

    private void sendTraceStatementsByUserId(String userIdentifier) {
        List<TraceDB> tracePending = traceManager.getAllUnsentTracesStatementByUserId(userIdentifier, false);
        sendTraceStatement(tracePending);
    }

    private void sendAllTraceStates() {
        List<TraceDB> tracePending = traceManager.getAllUnsentTraces(false);
        for (TraceDB traceState : tracePending) {
            // Only traces whose type string equals the STATE enum name are sent as states.
            if (traceState.getTraceType().equals(TraceType.STATE.name())) {
                sendTraceState(traceState);
            }
        }
    }

    private void sendAllTraceStatements() {
        List<TraceDB> tracePending = traceManager.getAllUnsentStatementTraces(false);
        sendTraceStatement(tracePending);
    }

    /**
     * The callback switches on the response's simple class name. Success stamps today's UTC date
     * with no time and the endpoint code, marks the trace uploaded and publishes 850. Error marks
     * it not uploaded. Any other class is ignored.
     */
    private void sendTraceState(TraceDB traceDB) {

        String activityCode = traceDB.getActivityId();
        String userId = traceDB.getAgent();
        String response = traceDB.getContent();
        String basedActivity = traceDB.getResourceType();

        traceManager.putStateTrace(
                TraceMode.REMOTE,
                activityCode,
                userId,
                response,
                traceDB, basedActivity, (traceResponse) -> {
                String className = traceResponse.getClass().getSimpleName();
                switch (className) {
                    case "Success":
                        TraceResponse.Success traceResponseSuccess = (TraceResponse.Success) traceResponse;
                        traceDB.setDateUpload(DateExtensionsKt.getDateWithoutTime(new Date(), TimeZone.getTimeZone("UTC")));
                        traceDB.setCode(traceResponseSuccess.getNoSlashLRSEndpoint());
                        traceManager.updateTraceUpload(traceDB, true);
                        changeStatus(850);
                        break;
                    case "Error":
                        traceManager.updateTraceUpload(traceDB, false);
                        break;
                }
                return null;
        });
    }

    /**
     * Statements are split by resource type into two batches, one request each; traces of any
     * other type are not sent.
     */
    private void sendTraceStatement(List<TraceDB> traceStatements) {
        List<TraceDB> tracesWithProgress = new ArrayList<>();
        List<TraceDB> tracesWithGlobal = new ArrayList<>();

        for (TraceDB t : traceStatements) {
            if ("tincanOnlyProgressActivity".equals(t.getResourceType())) {
                tracesWithProgress.add(t);
            } else if ("tincanGlobalActivity".equals(t.getResourceType())) {
                tracesWithGlobal.add(t);
            }
        }

        if (!tracesWithProgress.isEmpty()) {
            String basedActivity = "tincanOnlyProgressActivity";
            String contentString = buildTraceContentString(tracesWithProgress, basedActivity);
            sendTraceStatementToLRS(contentString, basedActivity, tracesWithProgress);
        }

        if (!tracesWithGlobal.isEmpty()) {
            String basedActivity = "tincanGlobalActivity";
            String contentString = buildTraceContentString(tracesWithGlobal, basedActivity);
            sendTraceStatementToLRS(contentString, basedActivity, tracesWithGlobal);
        }
    }

    private void sendTraceStatementToLRS(String content, String basedActivity, List<TraceDB> traces) {

        // Sends nothing when the built array is empty.
        if (!content.equals("[]")) {
            traceManager.postStatementTrace(
                    TraceMode.REMOTE,
                    content, null, basedActivity, (traceResponse) -> {
                        String className = traceResponse.getClass().getSimpleName();
                        switch (className) {
                            case "Success":
                                TraceResponse.Success traceResponseSuccess = (TraceResponse.Success) traceResponse;
                                Date dateUpload = DateExtensionsKt.getDateWithoutTime(new Date(), TimeZone.getTimeZone("UTC"));
                                String code = traceResponseSuccess.getNoSlashLRSEndpoint();
                                // One request covers the whole batch, so every trace gets the same
                                // date and code, and on error every trace is marked not uploaded.
                                for (TraceDB trace : traces) {
                                    trace.setDateUpload(dateUpload);
                                    trace.setCode(code);
                                    traceLocalManager.updateTraceUpload(trace, true);
                                }
                                // 850 is not terminal, so it stores the run's metadata again after
                                // the 800 that deleted it.
                                changeStatus(850);
                                break;
                            case "Error":
                                for (TraceDB trace : traces) {
                                    traceLocalManager.updateTraceUpload(trace, false);
                                }
                                break;
                        }
                        return null;
                    });
        }
    }

    /**
     * Joins the matching traces' contents with ", " inside brackets. For example, contents A and B
     * give "[A, B]", and an empty list gives "[]". A first content that is empty leaves content
     * empty, so the next one is added with no comma.
     */
    public String buildTraceContentString(List<TraceDB> traces, String basedActivity) {
        String content = "";
        for (TraceDB trace : traces) {
            if (!Objects.equals(trace.getResourceType(), basedActivity)) continue;
            if (content.equals("")) {
                content = trace.getContent();
            } else {
                content = content + ", " + trace.getContent();
            }
        }
        content = "[" + content + "]";

        return content;
    }

}
