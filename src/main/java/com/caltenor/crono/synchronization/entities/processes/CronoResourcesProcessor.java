package com.caltenor.crono.synchronization.entities.processes;

import com.caltenor.common.R;
import com.caltenor.common.logger.DownloadResourcesFailedType;
import com.caltenor.common.logger.DownloadResourcesType;
import com.caltenor.common.utils.CustomLogger;
import com.caltenor.crono.communication.event.manager.CronoEventBus;
import com.caltenor.crono.communication.event.types.CronoEvent;
import com.caltenor.crono.communication.event.types.CronoEventSynchronization;
import com.caltenor.crono.content.CronoContent;
import com.caltenor.crono.core.logger.CronoLogManager;
import com.caltenor.crono.core.networking.client.CronoWSClientContent;
import com.caltenor.crono.core.networking.client.DownloadInfo;
import com.caltenor.crono.core.networking.responses.CronoResponse;
import com.caltenor.crono.core.storage.CronoStorageManager;
import com.caltenor.crono.core.storage.CronoStoragePaths;
import com.caltenor.crono.core.storage.CronoStorageUtils;
import com.caltenor.crono.core.storage.helpers.CronoFileUtils;
import com.caltenor.crono.core.storage.helpers.CronoZipUtils;
import com.caltenor.crono.core.utils.AsyncTaskCompletionBlock;
import com.caltenor.crono.core.utils.CompletionBlock;
import com.caltenor.crono.core.utils.CronoUtils;
import com.caltenor.crono.core.utils.DownloadProgressBlock;
import com.caltenor.crono.core.utils.Progress;
import com.caltenor.crono.entities.CronoError;
import com.caltenor.crono.entities.CronoResource;
import com.caltenor.crono.synchronization.CronoReachability;
import com.caltenor.crono.synchronization.CronoRecover;
import com.caltenor.crono.synchronization.entities.model.CronoIconDownloadable;
import com.caltenor.crono.synchronization.entities.model.CronoTaskResourceDownload;
import com.caltenor.crono.synchronization.issues.CronoManagerSynchroIssues;
import com.caltenor.crono.synchronization.issues.CronoSynchroIssue;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Lazy;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import okio.Timeout;

import org.koin.java.KoinJavaComponent;

/**
 * This class downloads icons and resources smallest first, with a bounded number of parallel calls
 * that adjusts itself. It tracks bytes, speed and counts, and runs a timer that handles stalled
 * calls. The temporary folder is named after the configuration's syncId, and both finishing and
 * cancelling remove it.
 */
public class CronoResourcesProcessor{

    public CronoWSClientContent client;
    public Integer syncId = 0;
    public CronoResourcesProcessorProtocol delegate;
    protected URL urlBase;

    public long totalSizeToDownload = 0;
    public long sizeDownloaded;
    public int currentBPS;
    public ArrayList<CronoTaskResourceDownload> pendingTaskResourcesDownload;
    public HashMap<String, Call> activeSessionDownloads;
    public HashMap<Integer,CronoTaskResourceDownload> relationIndexResourceActive;
    public Integer pointerQueueDownload;
    public Integer maxDownloadParallel=1;
    public Integer numFilesFailDownload;
    public boolean isCancelled;
    public boolean isCancelledAutomatically;
    public Integer numFilesDownloaded;
    public CronoResourcesProcessorConfiguration configuration;
    public long timestampStartProcess;

    public static final int TIMER_LISTENING_ALIVE_TASK_DELAY = 2000;
    public static final int TIMER_LISTENING_ALIVE_TASK_PERIOD = 5000;

    // Objeto de bloqueo usado al actualizar y calcular los BPS, para evitar condiciones de carrera.
    public Object LockBPS;

    // CRONO SMOOTHING FACTOR
    public static final Double CRONO_SMOOTHING_FACTOR = 0.25;


    private Timer timerListeningAliveTask;

    public static final int MAX_ATTEMPS_FOR_DOWNLOAD_RESOURCE = 3;

    private boolean isEventMigrationSent;
    private boolean isFinished;
    private long lastTimeWithoutChangesSizeDownloaded = -1L;
    private Long lastTimeWithoutReachability;
    private final Lazy<CustomLogger> customLogger = KoinJavaComponent.inject(CustomLogger.class);


    /**
     * The lists and the configuration must be non-null. queueResources is sorted in place, so the
     * caller's list order changes. If both lists are empty, the process finishes at once, once the
     * configuration and delegate are set.
     */
    public void processQueueResources(ArrayList<CronoResource> queueResources, ArrayList< CronoIconDownloadable> queueIcons, CronoResourcesProcessorConfiguration inputConfiguration, URL inputUrlBase, Integer inputSyncId, CronoResourcesProcessorProtocol inputDelegate){

        // Init Base
        this.syncId = inputSyncId;
        this.delegate = inputDelegate;
        CronoLogManager.sharedInstance().debug("[CronoResourcesProcessor.processQueueResources.urlBase] +"+inputUrlBase);
        this.urlBase = inputUrlBase;

        this.configuration = inputConfiguration;



        this.activeSessionDownloads = new HashMap<>();
        // Ayuda a relacionar el indice con la tarea. Hay veces que se hace mas complicado acceder a la tarea sabiendo solo el indice de su posición en la lista
        this.relationIndexResourceActive = new HashMap<>();


        // Crear estructura de datos necesarias para procesar descarga
        this.LockBPS = new Object();
        // Número máximo de descargas paralelas. El balanceo nunca lo sube por encima del valor configurado
        this.maxDownloadParallel = this.configuration.getMaxDownloadParallel();
        // Crear estructura de datos necesarias para mantener datos
        this.pointerQueueDownload = 0;
        this.numFilesFailDownload = 0;
        this.numFilesDownloaded = 0;
        this.isCancelled = false;

        // Inicializamos el directorio de contenido y el de ficheros temporales a descargar
        CronoFileUtils.createDirectoriesForPath(CronoStoragePaths.getPathContentFiles());
        CronoFileUtils.createDirectoriesForPath(CronoStoragePaths.createPathOnTemporalPath( Integer.toString(this.configuration.getSyncId()) ));
        CronoLogManager.sharedInstance().info("[SYNCHRO][RESOURCES] Se realizará la descarga en Library/cache/temp/%@"+ Integer.toString(this.configuration.getSyncId()));


        // Ordenamos la cola de ficheros de menor a mayor tamaño
        Collections.sort(queueResources, (a,b) -> Long.compare(a.getSize(), b.getSize()));

        // Creamos lista de tareas a procesar
        this.pendingTaskResourcesDownload = new ArrayList<>();

        // [QueueIcons]
        for (CronoIconDownloadable icon: queueIcons) {
            // acumulamos el objetivo conociendo el tamaño estimado
            totalSizeToDownload += icon.estimateSizeBytes().intValue();
            // The icon's estimated size is truncated with intValue before being added to the
            // total.
            pendingTaskResourcesDownload.add(CronoTaskResourceDownload.createForIcon(icon));
        }

        // [QueueResources]
        for (CronoResource resource: queueResources) {

            // saltamos el recurso que se comporta como una actividad externa
            if( resource.isExternalLinkActivity() ) {
                continue;
            }

            // Resources without an external location are never queued.
            if( resource.getExternalLocation() != null && !resource.getExternalLocation().isEmpty() ) {
                if( !configuration.isDownloadiBooks() ) {
                    // Book-type resources are queued only when the configuration enables them.
                    if( 6 ==  resource.getTypeFormatResourceFromMimeType() ) { // book
                        continue;
                    }
                }
                totalSizeToDownload += resource.getSize();
                pendingTaskResourcesDownload.add(CronoTaskResourceDownload.createForResource(resource));
            }
        }

        if( pendingTaskResourcesDownload.size()==0 ){
            CronoLogManager.sharedInstance().info("[SYNCHRO][RESOURCES] Ningún fichero a descargar");
            finishProcess();
        }else{
            // Ordenadas por tamaño estimado
            Collections.sort(pendingTaskResourcesDownload, (a,b) -> Integer.compare(a.getEstimatedSize(), b.getEstimatedSize()));
            // This is the start time in milliseconds, used by getTimeEstimateFinishV2.
            timestampStartProcess =  new Date().getTime(); // milliseconds

            CronoLogManager.sharedInstance().info("[SYNCHRO][RESOURCES] Número de ficheros a descargar: " +pendingTaskResourcesDownload.size() +" . Tamaño total: "+ pendingTaskResourcesDownload.size() + " Kb");
            CronoLogManager.sharedInstance().info("[SYNCHRO][RESOURCES] Número descargas paraleas permitas: "+maxDownloadParallel);
            // Ajustar número máximo de descargas paralelas
            adjustMaxDownloadParallel();

            // Indexes 0 to numInitialDownloads-1 are launched now, so the first
            // increasePointerQueueDownload() returns numInitialDownloads. If the list is shorter,
            // the pointer is already past the end. The count is fixed first: each launch
            // rebalances maxDownloadParallel, which would otherwise skip or repeat indexes.
            int numInitialDownloads = maxDownloadParallel;
            pointerQueueDownload = numInitialDownloads-1;
            // The whole batch is reserved under the slots' lock, so a download that ends meanwhile
            // waits for it and never finds nothing active before the rest has been launched.
            synchronized (this.activeSessionDownloads) {
                // The loop is also bounded by the list size, so a short list never asks for a missing
                // index.
                for (int i=0; i<numInitialDownloads && i<pendingTaskResourcesDownload.size(); i++){
                    // cargar grupo inicial de descargas
                    downloadNextResourceAtIndex( i );
                }
            }

            // Checks start after 2 s and repeat every 5 s, on a separate Timer thread.
            this.timerListeningAliveTask = new Timer();
            this.timerListeningAliveTask.schedule(new TimerTask() {
                @Override
                public void run() {
                    tickCheckAliveTask();
                }
            }, TIMER_LISTENING_ALIVE_TASK_DELAY, TIMER_LISTENING_ALIVE_TASK_PERIOD);
        }
    }

    public Integer getGlobalProgress(){
        // Example: 750 of 1000 bytes gives 75. With a total of 0, the division gives NaN (cast to
        // 0) or infinity (cast and clamped to 100).
        return Math.min(Math.max((int)((double)this.sizeDownloaded/totalSizeToDownload*100),0),100);
    }

    public Integer getProgressForResourceId( long identification){
        for (CronoTaskResourceDownload resource: pendingTaskResourcesDownload) {
            // Icons have no resource and are never matched. The first match wins, and 0 means no
            // match.
            if( resource.getResource() != null && resource.getResource().getIdentification() == identification ){
                return resource.getProgress();
            }
        }
        return 0;
    }

    public Integer getCurrentBPS(){
        return currentBPS;
    }

    public Integer getTimeEstimateFinish(){
        long totalSizeDownloaded = sizeDownloaded;
        long sizePending = Math.max((totalSizeToDownload-totalSizeDownloaded),0);
        // The result is in seconds when currentBPS is bytes per second. For example, 6000 pending
        // bytes at 1500 gives 4. It returns -1 while no speed is known.
        if( currentBPS >0 ){
            return (int)(sizePending / currentBPS);
        }
        return -1;
    }

    public Integer getTimeEstimateFinishV2(){
        long durationCurrentProcess = new Date().getTime() - this.timestampStartProcess;
        long totalSizeDownloaded = sizeDownloaded;
        long sizePending = Math.max((totalSizeToDownload- totalSizeDownloaded),0);
        if( totalSizeDownloaded == 0 ){
            return -1;
        }
        // The average time per byte so far is scaled by the bytes still pending, and the result is
        // in milliseconds. For example, 10000 ms for 2000 bytes with 6000 pending gives 30000.
        return (int)( ((double) durationCurrentProcess / totalSizeDownloaded) * sizePending );
    }



    public void cancel(){
        CronoLogManager.sharedInstance().info("[SYNCHRO][RESOURCES] Cancelado manualmente");
        isCancelled = true;
        // Cancelar TODOS los Tasks que se estén ejecutando
        synchronized(this.activeSessionDownloads){
            for (Call task: activeSessionDownloads.values()) {
                try{ task.cancel(); }catch (Exception e){}
            }
            activeSessionDownloads.clear();
            relationIndexResourceActive.clear();
        }
        // The timer is null when nothing was queued, and this catch absorbs that case.
        try{
            timerListeningAliveTask.cancel();
        }catch (Exception e){
            System.err.println(e.getMessage());
        }

        currentBPS = 0; // velocidad reseteada
        CronoFileUtils.removeItemAtPath(CronoStoragePaths.createPathOnTemporalPath(Long.toString(this.configuration.getSyncId())));
    }


    public Integer numTotalFilesToDownload(){
        if( pendingTaskResourcesDownload.size() > 0 ){
            return pendingTaskResourcesDownload.size();
        }
        return 0;
    }
    public Integer numFilesDownloaded(){
        return this.numFilesDownloaded;
    }
    public Integer numPendingFilesToDownload(){
        // Failed files are never added to numFilesDownloaded, so they still count as pending here.
        return pendingTaskResourcesDownload.size() - this.numFilesDownloaded;
    }
    public Integer numFilesFailedDownloading(){
        return numFilesFailDownload;
    }
    public Integer numParallelDownloads(){
        return activeSessionDownloads.size();
    }

    /// Carga la tarea de la posición indicada de pendingTaskResourcesDownload y lanza su descarga
    private void downloadNextResourceAtIndex(Integer index){

        CronoTaskResourceDownload downloadTask;
        // Every launch holds this lock while it reserves a slot in activeSessionDownloads with a
        // do-nothing Call, before the real Call exists. Because of that, a completion running on
        // another thread counts this task in its "size < maxDownloadParallel" check and will not
        // start an extra download. cancel() also clears the reserved slot under the same lock, and
        // calling cancel() on the placeholder has no effect.
        synchronized (this.activeSessionDownloads) {

            // Si el indice supera la lista no quedan tareas por lanzar
            if (index >= this.pendingTaskResourcesDownload.size()) {
                // si ya no hay descargas activas, todo ha terminado
                if (this.activeSessionDownloads.size() == 0) {
                    CronoLogManager.sharedInstance().info("[SYNCHRO][RESOURCES] Todos los recursos terminados");
                    this.finishProcess();
                }
                return;
            }

            // Descargar la siguiente tarea
            downloadTask = this.pendingTaskResourcesDownload.get( index );
            // Se reserva el hueco con una llamada vacía hasta que se cree la real
            activeSessionDownloads.put(downloadTask.getIdentification(), new Call() {
                @Override
                public Request request() {
                    return null;
                }

                @Override
                public Response execute() throws IOException {
                    return null;
                }

                @Override
                public void enqueue(Callback callback) {

                }

                @Override
                public void cancel() {

                }

                @Override
                public boolean isExecuted() {
                    return false;
                }

                @Override
                public boolean isCanceled() {
                    return false;
                }

                @Override
                public Timeout timeout() {
                    return null;
                }

                @Override
                public Call clone() {
                    return null;
                }
            });
            CronoLogManager.sharedInstance().info( "[activeSessionDownloads.put] " + activeSessionDownloads.size() );
            // tickCheckAliveTask finds active tasks through this index map.
            this.relationIndexResourceActive.put(index, downloadTask );
        }
        CronoLogManager.sharedInstance().info( "[activeSessionDownloads.size]" + activeSessionDownloads.size() );
        downloadTask( downloadTask, index );

        // Lanzar balanceos
        if( this.configuration.isEnableAutobalanceParallelDownloads() ){
            // Each launch moves the parallel limit by one step, based on this task's size.
            balanceParallelDownloads(downloadTask.getEstimatedSize());
        }
    }

    // Metodo usado para descargar tarea
    public void downloadTask(CronoTaskResourceDownload downloadTask, int index ){

        String message = customLogger.getValue().provideContext().getString(R.string.download_resources_state, downloadTask.getNameFile(), downloadTask.getIdentification(), index, pendingTaskResourcesDownload.size());
        customLogger.getValue().writeDataInDocument(DownloadResourcesType.INSTANCE, message);

        // reset
        downloadTask.lastCompletedUnitCount = 0;
        downloadTask.startTimeDownload = System.currentTimeMillis();


        CompletionBlock blockCompletionHandlerResponse = (response, error) -> {
            processBlockResponseAPI( response, error, index);
        };
        DownloadProgressBlock blockProgressHandlerResponse = progress -> updateCurrentBPS( progress, index);

        // Utilizar una u otra dependerá de si se habilita o no la descarga forzada

        showMessageDependingOnTheTypeOfResource(downloadTask);

        client = new CronoWSClientContent( urlBase, null, 18000L );
        Call downloadingOperation = null;
        if( this.configuration.isForceDownloads() ){

            if(downloadTask.getResource() != null){
                downloadingOperation = client.downloadFileIsolateResource( downloadTask.getResource(), blockCompletionHandlerResponse, blockProgressHandlerResponse);
            }else{
                downloadingOperation = client.downloadFileIsolateIcon( downloadTask.icon, blockCompletionHandlerResponse, blockProgressHandlerResponse);
            }
        }else{
            downloadingOperation = checkIfItIsAResourceTypeDownloadOrIconTypeDownloadDuringSynchronization(downloadTask, blockCompletionHandlerResponse, blockProgressHandlerResponse);
        }
        // The call may already have ended and freed its slot: only a slot still reserved takes it.
        synchronized (this.activeSessionDownloads) {
            if (activeSessionDownloads.containsKey(downloadTask.getIdentification())) {
                activeSessionDownloads.put(downloadTask.getIdentification(), downloadingOperation);
                relationIndexResourceActive.put(index, downloadTask);
            }
        }
        // The zero-byte progress publishes an initial event and sets the task's progress before
        // any bytes arrive.
        updateCurrentBPS( new Progress(0L,1L), index);
    }

    private Call checkIfItIsAResourceTypeDownloadOrIconTypeDownloadDuringSynchronization(CronoTaskResourceDownload downloadTask, CompletionBlock blockCompletionHandlerResponse, DownloadProgressBlock blockProgressHandlerResponse){
        // syncId is passed as a string, the same form used to name the temporary folder.
        return (downloadTask.getResource() != null) ? client.downloadFileResource(downloadTask.getResource(), Integer.toString(this.configuration.getSyncId()), numTotalFilesToDownload(), blockCompletionHandlerResponse, blockProgressHandlerResponse) : client.downloadFileIcon(downloadTask.icon, Integer.toString(this.configuration.getSyncId()), numTotalFilesToDownload(), blockCompletionHandlerResponse, blockProgressHandlerResponse);
    }

    private void showMessageDependingOnTheTypeOfResource(CronoTaskResourceDownload downloadTask){
        if( downloadTask.getResource() != null ){
            CronoEventBus.publish(new CronoEventSynchronization(CronoEvent.EventType.EventTypeSubSynchroResources, downloadTask.getResource(), 1, syncId.intValue()));
        }else{
            CronoEventBus.publish(new CronoEventSynchronization(CronoEvent.EventType.EventTypeSubSynchroResources, downloadTask.icon, 2, syncId.intValue()));
        }
    }

    private void finishProcess(){
        // Two downloads ending together may both find nothing active: the end is reported once.
        if (isFinished) return;
        isFinished = true;
        // The timer is null when the queue was empty, which is why there is a null check.
        if (timerListeningAliveTask != null) {
            timerListeningAliveTask.cancel();
        }

        // Completando Barra de progreso de Descarga
        sizeDownloaded = totalSizeToDownload;
        // sizeDownloaded was just set to the total, so getGlobalProgress reports 100 from now on,
        // provided the total is positive.
        currentBPS = 0;

        // Lanzar evento de finalización de Descarga
        CronoEventBus.publish(new CronoEventSynchronization(CronoEvent.EventType.EventTypeSubSynchroResources, 6, syncId.intValue()));
        // Llamamos a delegado y terminamos
        if (this.delegate != null) {
            this.delegate.onFinishProcessResources();
        }

        CronoFileUtils.removeItemAtPath(CronoStoragePaths.createPathOnTemporalPath(Integer.toString(this.configuration.getSyncId())));
    }

    public void updateCurrentBPS( Progress progress, Integer indexTask ) {
        CronoTaskResourceDownload taskResource = this.pendingTaskResourcesDownload.get(indexTask);

        taskResource.progress = progress;

        // Update bytes per seconds.
        synchronized(this.LockBPS){
            Long sizeLastTick = progress.getCompletedUnitCount();
            double diffTime = Math.max(1L, System.currentTimeMillis() - taskResource.startTimeDownload) / 1000.0;
            // The task's own rate is multiplied by the number of active calls to estimate the
            // combined rate. For example, 3000 bytes in 2 s with 2 active calls gives 3000.
            // diffTime is in seconds, from milliseconds (at least 1 ms), so a report within the
            // first second gives a finite rate.
            Double tempBPS = ((double) sizeLastTick / diffTime) * activeSessionDownloads.size();

            // if we've just started, set it to this, otherwise average it over time
            if( currentBPS == 0 || tempBPS == 0 ) {
                currentBPS = tempBPS.intValue();
            }else {
                // This is an exponential moving average that gives the newest sample a weight of
                // 0.25. For example, with a current value of 1000 and a new sample of 2000, the
                // result is 0.25*2000 + 0.75*1000 = 1250. A sample of 0 replaces the average
                // outright, through the branch above.
                currentBPS = (int)(CRONO_SMOOTHING_FACTOR * tempBPS + (1 - CRONO_SMOOTHING_FACTOR) * currentBPS);
            }
            // Only the growth since the last report is added, so repeated reports of the same byte
            // count do not inflate the total.
            sizeDownloaded += (int)(sizeLastTick - taskResource.lastCompletedUnitCount);

            // Update last complete count.
            taskResource.lastCompletedUnitCount = progress.getCompletedUnitCount();

            DownloadInfo downloadInfo = new DownloadInfo();
            downloadInfo.setDownloaded(progress.getCompletedUnitCount());
            downloadInfo.setSpeed(currentBPS);
            downloadInfo.setTotal(progress.getTotalUnitCount());
            CronoEventBus.publish( new CronoEventSynchronization(CronoEvent.EventType.EventTypeSubSynchroResources, downloadInfo, 702, syncId.intValue()) );
        }
    }

    public Progress getProgressLastResourceDownloading(){
        if( pointerQueueDownload < pendingTaskResourcesDownload.size() ){
            return pendingTaskResourcesDownload.get(pointerQueueDownload).progress;
        }
        return null;
    }

    // METODOS PRIVADOS DE CONTROL
    private void processBlockResponseAPI(CronoResponse result, CronoError errorOperation, Integer indexTask) {

        CronoError error = errorOperation;
        CronoTaskResourceDownload taskResource = this.pendingTaskResourcesDownload.get(indexTask);

        DownloadResourcesFailedType downloadResourcesFailedType = DownloadResourcesFailedType.INSTANCE;

        // Check
        boolean cancelTask = false;
        // cancelTask here means "may be retried". A cancel (100002) is retried only when the
        // watchdog caused it. Not found (100005) is never retried. A timeout (100004) and any
        // other error stay retryable.
        if( error != null ){
            cancelTask = true;
            // cuando es cancelado automáticamente por el timer se trata como un error controlado
            if ( error.code == 100002) {
                cancelTask = this.isCancelledAutomatically;
                String message = customLogger.getValue().provideContext().getString(R.string.download_resources_cancel, taskResource.getNameFile(), taskResource.getIdentification(), indexTask, pendingTaskResourcesDownload.size());
                customLogger.getValue().writeDataInDocument(downloadResourcesFailedType , message);
            }else if ( error.code == 100005) { // LOCAL: Not found;
                cancelTask = false;
                String message = customLogger.getValue().provideContext().getString(R.string.download_resources_not_found, taskResource.getNameFile(), taskResource.getIdentification(), indexTask, pendingTaskResourcesDownload.size());
                customLogger.getValue().writeDataInDocument(downloadResourcesFailedType , message);
            } else if ( error.code == 100004) { // timeout
                String message = customLogger.getValue().provideContext().getString(R.string.download_resources_timeout, taskResource.getNameFile(), taskResource.getIdentification(), indexTask, pendingTaskResourcesDownload.size());
                customLogger.getValue().writeDataInDocument(downloadResourcesFailedType , message);
            } else {
                cancelTask = true;
                String message = customLogger.getValue().provideContext().getString(R.string.download_resources_failed, taskResource.getNameFile(), taskResource.getIdentification(), error.toStringErrorCode(error.code), indexTask, pendingTaskResourcesDownload.size());
                customLogger.getValue().writeDataInDocument(downloadResourcesFailedType, message );
            }
        } else{
            String pathTemporalDownloadedFile = result.data.toString();
            long fileSizeLocalFile = CronoFileUtils.sizeOfItemAtPath(pathTemporalDownloadedFile);

            // Detectamos ficheros cuyo tamaño no coincide con el esperado y los eliminamos
            if( taskResource.getResource() != null && taskResource.getResource().getSize() != 0 && taskResource.getResource().getSize() != fileSizeLocalFile ){
                // A declared size of 0 turns this check off. Otherwise any mismatch deletes the
                // temporary file and becomes retryable error 800019.
                String message = customLogger.getValue().provideContext().getString(R.string.download_resources_size_error, taskResource.getNameFile(), taskResource.getIdentification(), fileSizeLocalFile, taskResource.getResource().getSize());
                customLogger.getValue().writeDataInDocument(downloadResourcesFailedType , message);
                // configuramos el error asi funciona el mecanismo de reintentar
                error = new CronoError(800019);
                CronoFileUtils.removeItemAtPath(pathTemporalDownloadedFile);
            }
            // On success cancelTask is true but error stays null, so the success branch below
            // runs. It only becomes a retry when the size check has set an error.
            cancelTask = true;
        }



        // On success the file is copied while its slot is still taken, so no download that ends at
        // the same time can find nothing active and finish (removing the temporary folder) first.
        if( error == null ){
            // A resource counts as downloaded only after its record is saved, inside
            // copyFileOnContent. An icon is counted below even if its copy throws.
            if( taskResource.getResource() != null ){
                // resource
                copyFileOnContent((String)result.getData(), taskResource.getResource());
            } else{
                // icon
                String internalLocation = (String)result.data;
                String newLocation = CronoUtils.stringByAppendingPathComponent(CronoStoragePaths.getPathIconFiles(), taskResource.icon.desirableName);
                try
                {
                    CronoFileUtils.copyItemAtPath(internalLocation, newLocation, true );
                }
                catch(IOException e)
                {
                    CronoLogManager.sharedInstance().error("[CronoResourcesProcessor.processBlockResponseAPI] Error realizando copy: "+internalLocation+"  "+ taskResource.icon.desirableName+"  "+newLocation);
                    e.printStackTrace();
                }

                synchronized(this){
                    numFilesDownloaded += 1;
                }

                // lanzar evento de archivado
                CronoEventBus.publish(new CronoEventSynchronization(CronoEvent.EventType.EventTypeSubSynchroResources, taskResource.icon, 4, syncId.intValue()));
            }
        }

        // eliminamos referencia de las descargas activa
        synchronized(activeSessionDownloads){
            // The slot is freed before the decision below, so the capacity checks already see it
            // as free.
            activeSessionDownloads.remove(taskResource.getIdentification());
            relationIndexResourceActive.remove(indexTask);
        }

        if( error != null ){

            // Retries reuse the same index and do not advance the queue pointer. The watchdog also
            // increments numAttemps, so stalls use up the same retry budget.
            if( cancelTask && taskResource.numAttemps < MAX_ATTEMPS_FOR_DOWNLOAD_RESOURCE && !isCancelled){
                taskResource.numAttemps += 1;
                CronoLogManager.sharedInstance().info("[SYNCHRO][RESOURCES][END] Reintento descarga recurso id:"+taskResource.getIdentification()+" "+indexTask+"/"+numTotalFilesToDownload()+" - Reintento:"+taskResource.numAttemps);
                downloadNextResourceAtIndex(indexTask); // mecanismo de recuperación de errores reintentar
            }else{
                // evento de error
                CronoEventBus.publish(new CronoEventSynchronization(CronoEvent.EventType.EventTypeSubSynchroResources, error, 5, syncId.intValue()));

                synchronized(this){
                    numFilesFailDownload += 1;
                }
                // A cancel that the watchdog triggered is recorded as a timeout, not as a cancel.
                if( !isCancelled && error.code ==100002 && this.isCancelledAutomatically )
                    error = new CronoError( 100004, error.humanReadableDescription(100004));

                // Archivamos error local en el registro de incidencias de la sincronización
                CronoManagerSynchroIssues.sharedInstance().addIssue( new CronoSynchroIssue( 2, error, configuration.getSyncId()));

                // The next task is launched only if a slot is free and this was not a manual
                // cancel. The automatic-cancel flag is used up here.
                if( activeSessionDownloads.size() < maxDownloadParallel && ((!isCancelled && error.code != 100002) || isCancelledAutomatically) ){
                    isCancelledAutomatically = false;
                    downloadNextResourceAtIndex( increasePointerQueueDownload() );
                }
            }
        }else{
            // The file was copied above, before the next download starts: after the last one,
            // starting the next finishes the process, and the counters must include this file.
            CronoLogManager.sharedInstance().info("[SYNCHRO][RESOURCES][END] Descargado recurso id:"+taskResource.getIdentification()+" "+indexTask+"/"+numTotalFilesToDownload()+ " title:"+taskResource.getNameFile());

            // Caso de Exito
            if( activeSessionDownloads.size() < maxDownloadParallel && !isCancelled){
                // Entonces carga la siguiente tarea a cola
                downloadNextResourceAtIndex( increasePointerQueueDownload() );
            }
        }
    }

    // Detecta cuando el tamaño del fichero descargado no coincide con el del recurso y lo elimina
    private boolean checkCorruptedFiles(boolean cancelTask, CronoResponse result, CronoTaskResourceDownload taskResource) {

        // This returns true only when cancelTask is set and the declared, non-zero size differs
        // from the file on disk. In that case the file is deleted first.
        if( cancelTask){
            String pathTemporalDownloadedFile = result.data.toString();
            long fileSizeLocalFile = CronoFileUtils.sizeOfItemAtPath(pathTemporalDownloadedFile);

            if( taskResource.getResource() != null && taskResource.getResource().getSize() != 0 && taskResource.getResource().getSize() != fileSizeLocalFile){
                CronoFileUtils.removeItemAtPath(pathTemporalDownloadedFile);
                return true;
            }
        }
        return false;
    }

    private void copyFileOnContent(String internalLocation, CronoResource resource){

        // copyItemAtPath
        String extensionInternalLocation = CronoUtils.pathExtension(internalLocation);
        String resourceName = CronoStorageUtils.generateNameFileForResource(resource);
        // The final name is the generated resource name plus the temporary file's extension.
        String resourceFileName = (resourceName+"."+extensionInternalLocation);
        String newLocation = CronoUtils.stringByAppendingPathComponent(CronoStoragePaths.getPathContentFiles(), resourceFileName);

        boolean isCopyOK = false;
        try {
            isCopyOK = CronoFileUtils.copyItemAtPath(internalLocation, newLocation, true );
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The temporary file is deleted only after a successful copy. A failed copy hands it to
        // the recovery queue instead.
        if( isCopyOK ) {
            // borrar fichero temporal
            CronoFileUtils.removeItemAtPath(internalLocation);

            // The comparison ignores case, so "ZIP" is also extracted.
            if( extensionInternalLocation.toLowerCase().equals("zip")  ){

                // Descomprimir en una carpeta con el mismo nombre del fichero del recurso
                String pathDestinationUnZip = CronoUtils.stringByAppendingPathComponent(CronoStoragePaths.getPathContentFiles(), resourceName);
                CronoLogManager.sharedInstance().info("[SYNCHRO][RESOURCES][COPY] Copiando recurso id:"+resource.getIdentification()+" pero es .zip. Se procede a descomprimir. Title:"+resource.getTitle() + " en la ruta: "+pathDestinationUnZip);

                boolean isReadyForDecompression = false;

                // An existing folder is removed and recreated, so files from an earlier extraction
                // do not remain.
                if(  CronoFileUtils.existsItemAtPath(pathDestinationUnZip) ){

                    // Si existe la carpeta se borra para extraer sin problemas
                    CronoLogManager.sharedInstance().info("[SYNCHRO][RESOURCES][COPY] La ruta ya existe,  se intenta borrar y crear de nuevo.."+pathDestinationUnZip);

                    isReadyForDecompression = CronoFileUtils.removeItemAtPath(pathDestinationUnZip);
                    if( isReadyForDecompression ){
                        // Volvemos a crear la carpeta
                        isReadyForDecompression = CronoFileUtils.createDirectoriesForPath(pathDestinationUnZip);
                    }

                }else{
                    CronoLogManager.sharedInstance().info("[SYNCHRO][RESOURCES][COPY] La ruta no existe,  se intenta crear..");
                    // Crear la carpeta de destino
                    isReadyForDecompression = CronoFileUtils.createDirectoriesForPath(pathDestinationUnZip);
                }

                if( isReadyForDecompression ){

                    CronoZipUtils.asyncUnzipFileAtPath(newLocation, pathDestinationUnZip, new AsyncTaskCompletionBlock() {

                        @Override
                        public void completed() {
                            CronoLogManager.sharedInstance().info("[SYNCHRO][RESOURCES][COPY] Descomprimido correctamente recurso id:"+resource.getIdentification()+" title:"+resource.getTitle());
                            // Once extracted, the record points at the folder. The extension is
                            // null, and the size is the folder's recursive size.
                            resource.setNameFileInDisc( resourceName );
                            resource.setExtension( null );
                            resource.setInternalRelativeLocation( resourceName );
                            resource.setRealSizeInDisc(CronoFileUtils.sizeOfItemRecursivePath(pathDestinationUnZip));

                            resource.setExported(false);

                            // Guardar dato descomprimido
                            Boolean savedDB = CronoStorageManager.sharedInstance().saveResource(resource);
                            if( savedDB ){
                                // refrescar listado en memoria para reflejar cambios
                                CronoContent.sharedInstance().refreshStructureClassesWithResource( resource );
                                synchronized(CronoResourcesProcessor.this){
                                    numFilesDownloaded += 1;
                                }

                                // Lanzar evento de finalización con éxito
                                CronoEventBus.publish( new CronoEventSynchronization(CronoEvent.EventType.EventTypeSubSynchroResources, resource, 3, syncId.intValue()));

                            }else{
                                CronoLogManager.sharedInstance().info("[SYNCHRO][RESOURCES][COPY] Imposible guardar datos en BD del recurso id:"+resource.getIdentification()+" title:"+resource.getTitle());
                                CronoEventBus.publish( new CronoEventSynchronization(CronoEvent.EventType.EventTypeSubSynchroResources, new CronoError(700001), 5, syncId.intValue() ));

                                synchronized(CronoResourcesProcessor.this){
                                    numFilesFailDownload += 1;
                                }
                            }

                            // The zip copy is removed whether or not the record was saved.
                            try {
                                CronoFileUtils.removeItemAtPath(newLocation); //  borrar fichero temporal para optimizar espacio
                            }catch(Exception e){}

                        }

                        @Override
                        public void onError(CronoError error) {

                        }

                        @Override
                        public void onError(String debugInformation) {
                            String message = "[SYNCHRO][RESOURCES][COPY] Error decomprimiendo el recurso id:"+resource.getIdentification()+" title:"+resource.getTitle() + ". Detalle: "+debugInformation ;
                            CronoLogManager.sharedInstance().error(message);
                            CronoError error = new CronoError(600001);
                            errorOnCopyFileOnContent(error, resource, message);

                            try {
                                CronoFileUtils.removeItemAtPath(newLocation); //  borrar fichero temporal para optimizar espacio
                            }catch(Exception e){}
                        }

                        @Override
                        public int progress() {
                            return 0;
                        }
                    });
                }else{
                    String message = "[SYNCHRO][RESOURCES][COPY] Imposible crear las carpetas para descomprimir del recurso id:"+resource.getIdentification()+" title:"+resource.getTitle();
                    CronoLogManager.sharedInstance().error( message );
                    //borrar fichero temporal para optimizar espacio
                    try {
                        CronoFileUtils.removeItemAtPath(newLocation);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    CronoError error = new CronoError(400002);
                    errorOnCopyFileOnContent(error, resource, message);
                }

            } else {
                CronoLogManager.sharedInstance().info("[SYNCHRO][RESOURCES][COPY] Copiado recurso id:"+resource.getIdentification()+" title:"+resource.getTitle());
                resource.setNameFileInDisc( resourceFileName );
                resource.setExtension( extensionInternalLocation );
                resource.setInternalRelativeLocation( resourceFileName );
                resource.setRealSizeInDisc(CronoFileUtils.sizeOfItemAtPath(newLocation));

                resource.setExported(false);

                // Guardar dato del recurso
                Boolean savedDB = CronoStorageManager.sharedInstance().saveResource(resource);
                if( savedDB ){
                    // refrescar listado en memoria para reflejar cambios
                    CronoContent.sharedInstance().refreshStructureClassesWithResource( resource );
                    synchronized(this){
                        numFilesDownloaded += 1;
                    }

                    // Lanzar evento de finalización
                    CronoEventBus.publish( new CronoEventSynchronization(CronoEvent.EventType.EventTypeSubSynchroResources, resource, 3, syncId.intValue()));
                } else{
                    // When saving the record fails, the copied file is deleted, so nothing
                    // untracked is left in the content folder.
                    CronoLogManager.sharedInstance().info("[SYNCHRO][RESOURCES][COPY] Imposible guardar datos en BD del recurso id:"+resource.getIdentification()+" title:"+resource.getTitle());
                    //borrar fichero copiado
                    CronoFileUtils.removeItemAtPath(newLocation);
                    CronoEventBus.publish( new CronoEventSynchronization(CronoEvent.EventType.EventTypeSubSynchroResources, new CronoError(700001), 5, syncId.intValue()));
                    synchronized(this){
                        numFilesFailDownload += 1;
                    }
                }
            }

        }else{
            // dejar el fichero en la cola de recuperación para copiarlo más tarde
            String message = "[SYNCHRO][RESOURCES][COPY] Imposible copiar recurso id:"+resource.getIdentification()+" a carpeta Content, se moverá a temporal. Title:"+resource.getTitle();
            CronoLogManager.sharedInstance().info(message);
            CronoRecover.moveFileOnQueueWaitingToCopy(internalLocation);
        }
    }

    /// Reportar error de copia fallida o decomprimir fallida
    protected void errorOnCopyFileOnContent(CronoError error, CronoResource resource, String debugInformation){
        // evento de error
        CronoEventBus.publish( new CronoEventSynchronization(CronoEvent.EventType.EventTypeSubSynchroResources, error, 5, syncId.intValue()));
        synchronized(this){
            numFilesFailDownload += 1;
        }
    }

    /// Sube el número de descargas paralelas (hasta el máximo configurado) con ficheros pequeños y lo baja (hasta 1) con los grandes
    private void balanceParallelDownloads(Integer estimatedSizeFile){

        // pequeño: menos de 1 MB y menos de 500000 bytes
        if( estimatedSizeFile/(1024*1024) < 1 && estimatedSizeFile < 500000 ){
            // A file is small when it is under 500000 bytes, which also satisfies the under-1-MB
            // test. For example, with a configured maximum of 4 and a current value of 2, a
            // 300000-byte file raises the limit to 3, while a 2000000-byte file lowers it to 1.
            maxDownloadParallel = Math.min(configuration.getMaxDownloadParallel(), maxDownloadParallel+1);
        }else{
            maxDownloadParallel = Math.max(1, maxDownloadParallel-1);
        }
        CronoLogManager.sharedInstance().info("[SYNCHRO][RESOURCES][BALANCE] Número máximo descargas paralelas: "+maxDownloadParallel);
    }

    private void adjustMaxDownloadParallel(){

        // Tener en cuenta los primeros recursos de la lista para calcular el número de descargas paralelas
        for (int i=0; i<pendingTaskResourcesDownload.size() && i < configuration.getMaxDownloadParallel()-1; i++){
            // Only the first configured-maximum-minus-one tasks are examined. Icons have no
            // resource and are skipped.
            CronoResource resource =  pendingTaskResourcesDownload.get(i).getResource();
            if( resource != null ){
                balanceParallelDownloads( (int) resource.getSize() );
            }
        }
    }


    // SE DISPARA CADA CIERTA CANTIDAD DE TIEMPO
    private void tickCheckAliveTask() {
        try {
            // This runs on the Timer thread and reads the map without the lock. It walks a copy of
            // the keys, since launching the next task adds to the map. Any exception, such as a
            // concurrent modification while copying, is caught below, and this tick is skipped.
            for (Integer indexKeyRelation : new ArrayList<>(relationIndexResourceActive.keySet())) {

                // Basado en el indice obtenemos la tarea y comprobamos por sus propiedades que este viva
                if( indexKeyRelation >= 0 && indexKeyRelation < pendingTaskResourcesDownload.size() ) {
                    CronoTaskResourceDownload readyTaskResource = pendingTaskResourcesDownload.get(indexKeyRelation);
                    // Tasks that are still within the configured alive timeout are left alone.
                    if (readyTaskResource == null || readyTaskResource.isAliveForTimeout(configuration.getTimeoutAliveTask())) {
                        continue;
                    }

                    // The last known progress is republished so the speed reflects the stall,
                    // because the elapsed time keeps growing.
                    updateCurrentBPS(readyTaskResource.progress, indexKeyRelation);

                    readyTaskResource.numAttemps += 1;

                    // Superado el máximo de intentos se abandona la tarea y se pasa a la siguiente
                    Call operation = activeSessionDownloads.get(readyTaskResource.getIdentification());
                    // Once the attempts exceed the maximum, the call is cancelled (its response then
                    // counts it as failed), the task is dropped from the active map and the queue
                    // moves to the next index.
                    if (operation != null && MAX_ATTEMPS_FOR_DOWNLOAD_RESOURCE < readyTaskResource.numAttemps) {
                        operation.cancel();
                        activeSessionDownloads.remove(readyTaskResource.getIdentification());
                        downloadNextResourceAtIndex(increasePointerQueueDownload());
                    }

                    // Marking the cancel as automatic makes the resulting 100002 response
                    // retryable and reported as a timeout.
                    if (operation != null && operation.isCanceled()) {
                        isCancelledAutomatically = true;
                        CronoLogManager.sharedInstance().error("[SYNCHRO][RESOURCES] Tarea quedó zombie. Fue cancelada por timer interno");
                    }
                }
            }


            long currentTime = new Date().getTime();
            if (CronoReachability.sharedInstance().isReachable() == false) {
                // -1 means "restart the unreachable window". While the network is reachable, the
                // field follows the current time, so the first unreachable tick measures from the
                // last reachable one. The field starts at -1, so an unreachable first tick starts
                // the window.
                if (-1L == lastTimeWithoutChangesSizeDownloaded) {
                    lastTimeWithoutChangesSizeDownloaded = currentTime;
                } else if (currentTime - lastTimeWithoutChangesSizeDownloaded >= this.configuration.getTimeoutAliveTask()) {
                    if (this.delegate != null) {
                        this.delegate.warningLongTimeNoReachability();
                    }
                    // Resetting here means the warning repeats about once per timeout period while
                    // the network stays down.
                    lastTimeWithoutChangesSizeDownloaded = -1L;
                }
            } else {
                lastTimeWithoutChangesSizeDownloaded = currentTime;
            }
        }catch (Exception e){
            System.out.println("[tickCheckAliveTask]");
            e.printStackTrace();
        }
    }

    private Integer increasePointerQueueDownload(){
        Integer sharedSafeCounter = null;
        synchronized(this){
            // The increment and the read happen under one lock, so completions on different
            // threads receive distinct indexes. An index past the end of the list ends the process
            // once nothing is active.
            pointerQueueDownload += 1;
            sharedSafeCounter = pointerQueueDownload;
        }
        return sharedSafeCounter;
    }

}
