/*
 * Keeps a database registry of remote servers, one shared set of login credentials and a stored
 * session id per server, and talks to those servers through a REST client. Every read or write
 * runs inside its own HibernateTransactionManager block, so multi-step operations such as adding
 * servers span several separate transactions. Remote operations here get their session through
 * getWorkingJSession, which reuses or renews a stored session, checks system status and then
 * records connection status and server info on the server row. Adding servers and changing
 * credentials both end by submitting a job batch that checks each affected server by ip, and alarm
 * summaries are gathered from several servers in parallel and merged.
 */
package com.fendenex.environet.evo.multiserver.jaxrs.svc;

import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmSummaryDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ComponentStatusDto;
import com.fendenex.environet.evo.facilities.svc.ComponentStatusService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.jobbatch.multiserver.exceptions.EvoServerJSessionException;
import com.fendenex.environet.evo.jobbatch.multiserver.jaxrs.dto.AddEvoServersJobDetailsDto;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchService;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchType;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.multiserver.data.HibernateEvoServerCredentialsDao;
import com.fendenex.environet.evo.multiserver.data.HibernateEvoServerDao;
import com.fendenex.environet.evo.multiserver.data.HibernateEvoServerSessionIdDao;
import com.fendenex.environet.evo.multiserver.data.entity.EvoServerCredentialsEntity;
import com.fendenex.environet.evo.multiserver.data.entity.EvoServerEntity;
import com.fendenex.environet.evo.multiserver.data.entity.EvoServerSessionEntity;
import com.fendenex.environet.evo.multiserver.exceptions.EvoServerReinitializationException;
import com.fendenex.environet.evo.multiserver.jaxrs.dto.EvoServerCredentialsDto;
import com.fendenex.environet.evo.multiserver.jaxrs.dto.EvoServerDto;
import com.fendenex.environet.evo.multiserver.jaxrs.dto.EvoServerQueryResult;
import com.fendenex.environet.evo.multiserver.jaxrs.dto.EvoServerStatus;
import com.fendenex.environet.evo.multiserver.jaxrs.dto.EvoServersAlarmSummaryDto;
import com.fendenex.environet.evo.multiserver.jaxrs.dto.EvoServersQueryResult;
import com.fendenex.environet.evo.multiserver.util.EvoServerRestClient;
import com.fendenex.environet.evo.multiserver.util.EvoServerUtil;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.system.jaxrs.dto.SystemStatusDto;
import com.fendenex.environet.evo.views.data.HibernateViewComponentDao;
import com.fendenex.environet.evo.views.data.entity.ViewComponentEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.persistence.EntityNotFoundException;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Spring service whose fields are all final and set once in the constructor; servers, credentials
 * and sessions live only in the database, so concurrent callers share them through the DAOs rather
 * than through this object.
 */
@Service
public class EvoServerService {

    private final HibernateEvoServerDao hibernateEvoServerDao;
    private final HibernateEvoServerCredentialsDao hibernateEvoServerCredentialsDao;
    private final HibernateEvoServerSessionIdDao hibernateEvoServerSessionIdDao;
    private final EvoServerRestClient evoServerRestClient;
    private final JobBatchService jobBatchService;
    private final HibernateViewComponentDao hibernateViewComponentDao;
    private final ComponentStatusService componentStatusService;

    /**
     * The component status service is not injected like the other collaborators but taken from its
     * static singleton.
     */
    @Autowired
    public EvoServerService(HibernateEvoServerDao hibernateEvoServerDao,
                            HibernateEvoServerCredentialsDao hibernateEvoServerCredentialsDao,
                            HibernateEvoServerSessionIdDao hibernateEvoServerSessionIdDao,
                            EvoServerRestClient evoServerRestClient,
                            JobBatchService jobBatchService,
                            HibernateViewComponentDao hibernateViewComponentDao) {
        this.hibernateEvoServerDao = hibernateEvoServerDao;
        this.hibernateEvoServerCredentialsDao = hibernateEvoServerCredentialsDao;
        this.hibernateEvoServerSessionIdDao = hibernateEvoServerSessionIdDao;
        this.evoServerRestClient = evoServerRestClient;
        this.jobBatchService = jobBatchService;
        this.hibernateViewComponentDao = hibernateViewComponentDao;
        this.componentStatusService = ComponentStatusService.getInstance();
    }

    /**
     * Get all {@link EvoServerEntity}.
     *
     * @return all evoServers from the db
     */
    public List<EvoServerDto> getEvoServers() {
        return HibernateTransactionManager.executeAndReturn(em -> {
            List<EvoServerEntity> evoServerEntities = hibernateEvoServerDao.find(em);
            // A null list from the DAO becomes an empty list, so callers can stream the result
            // without a null check.
            if (evoServerEntities != null) {
                return EvoServerUtil.convertEntitiesToDtos(evoServerEntities);
            }
            return new ArrayList<>();
        });
    }

    /**
     * Get {@link EvoServerEntity} by id from db.
     *
     * @param id The id of the evoServer.
     * @return The evoServer, or null if not found.
     */
    public EvoServerDto getEvoServerById(String id) {
        // Returns null instead of throwing; acknowledgeAlarms, getJSessionIdForEvoServer and
        // reinitializeEvoServer turn that null into an EntityNotFoundException.
        return HibernateTransactionManager.executeAndReturn(em -> {
            EvoServerEntity evoServerEntity = hibernateEvoServerDao.findById(id, em);
            return (evoServerEntity == null) ? null : EvoServerUtil.convertEntityToDto(evoServerEntity);
        });
    }

    /**
     * Get {@link EvoServerEntity} by ip.
     *
     * @param ip The ip of the evoServer.
     * @throws NoSuchElementException if evoServer is not found.
     * @return EvoServerDto.
     */
    public EvoServerDto getEvoServerByIp(String ip) {
        // Unlike the lookup by id, this throws NoSuchElementException for an unknown ip, and
        // getWorkingJSession relies on that to stop before any remote call.
        return HibernateTransactionManager.executeAndReturn(em -> {
            EvoServerEntity evoServerEntity = hibernateEvoServerDao.findByIp(ip, em);
            if (evoServerEntity != null) {
                return EvoServerUtil.convertEntityToDto(evoServerEntity);
            } else {
                throw new NoSuchElementException(
                        LocaleService.formatMessage(
                                MessageKeys.SERVER_IP_NOT_FOUND
                        )
                );
            }
        });
    }

    /**
     * Get query results from evoServers.
     *
     * @param query The {@link Query}.
     * @return The {@link QueryResult} of {@link EvoServerDto}.
     */
    public QueryResult<EvoServerDto> getEvoServers(Query query) {
        // Only the "id" prefilter is pushed down to the DAO: allowed ids win, excluded ids are
        // used only when no allowed ids are given, and otherwise every server is loaded. For
        // example, allowed [a, b] plus excluded [c] loads just a and b and never reads the
        // exclusion list. The rest of the query is then applied in memory to the converted DTOs.
        List<EvoServerEntity> serverEntities = HibernateTransactionManager.executeAndReturn(em -> {
            List<EvoServerEntity> entityList;
            if ( query == null ) {
                return hibernateEvoServerDao.find(em);
            }
            List<String> filterIds = query.getAllowedPrefilterValues("id", String.class);
            if (filterIds.isEmpty()) {
                filterIds = query.getNOTAllowedPrefilterValues("id", String.class);
                if (filterIds.isEmpty()) {
                    entityList = hibernateEvoServerDao.find(em);
                } else {
                    entityList = hibernateEvoServerDao.findByIdNotInList(filterIds, em);
                }
            } else {
                entityList = hibernateEvoServerDao.findByIdList(filterIds, em);
            }
            return entityList;
        });
        List<EvoServerDto> dtos = EvoServerUtil.convertEntitiesToDtos(serverEntities);
        return Query.executeQuery(query, dtos);
    }

    /**
     * Add a list of new EvoServers.
     */
    public BatchResultDto addEvoServers(List<EvoServerDto> evoServerDtos) {
        // numberMatched counts the raw input while numberProcessed counts what was actually
        // created; five inputs with one duplicate and one already registered ip give matched 5 and
        // processed 3.
        BatchResultDto batchResultDto = new BatchResultDto();

        batchResultDto.setNumberMatched(evoServerDtos.size());

        //remove duplicates
        Set<EvoServerDto> uniqueEvoServerDtos = new HashSet<>(evoServerDtos);
        // Duplicates are judged by the DTO's equals and hashCode, and the rebuilt list follows
        // HashSet order, so servers are created and checked in no fixed order. Reassigning the
        // parameter also keeps the later removals away from the caller's list.
        evoServerDtos = new ArrayList<>(uniqueEvoServerDtos);

        //validate servers
        EvoServerUtil.validateEvoServers(evoServerDtos);

        //remove already existing servers
        List<String> existingEvoServers = getEvoServers().stream().map(EvoServerDto::getIp).toList();
        // Iterates over an immutable copy so removing from evoServerDtos inside the loop cannot
        // disturb the iteration. Existing servers are matched by ip only, so a new entry that
        // reuses a registered ip is dropped with a warning.
        List<EvoServerDto> evoServerDtosCopy = List.copyOf(evoServerDtos);
        for (EvoServerDto evoServer: evoServerDtosCopy) {
            if (existingEvoServers.contains(evoServer.getIp())) {
                batchResultDto.addWarningMessage(evoServer.getIp(), null, LocaleService.formatMessage(
                        MessageKeys.EVO_SERVERS_ALREADY_EXISTING, evoServer.getIp()));
                evoServerDtos.remove(evoServer);
            }
        }
        List<EvoServerEntity> evoServerEntities = EvoServerUtil.convertDtosToEntities(evoServerDtos);

        // Each server is created in its own transaction, so a failure partway through leaves the
        // servers before it saved.
        evoServerEntities.forEach(this::addEvoServer);

        // Returns null when no servers remain after filtering, in which case the result carries no
        // job batch id.
        JobBatchDto jobBatchDto = submitCheckEvoServer(evoServerDtos, LocaleService.formatMessage(
                MessageKeys.EVO_SERVER_JOB_BATCH_TITLE));
        if (jobBatchDto != null) {
            batchResultDto.setJobBatchId(jobBatchDto.getId());
        }
        batchResultDto.setNumberProcessed(evoServerDtos.size());
        return batchResultDto;
    }

    /**
     * Delete EvoServer based on id.
     *
     * @param evoServerId The id to be deleted.
     */
    public void deleteEvoServer(String evoServerId) {
        // The server with id "localhost" is refused before any database work.
        if ("localhost".equals(evoServerId)) {
            throw new InvalidParameterException(MessageKeys.LOCAL_HOST_EVO_SERVER_CANNOT_BE_DELETED);
        }
        // The existence check runs in the same transaction as the delete, so an unknown id fails
        // with InvalidParameterException.
        HibernateTransactionManager.execute(em -> {
            EvoServerEntity existingEvoServers = hibernateEvoServerDao.findById(evoServerId, em);
            if (existingEvoServers == null) {
                throw new InvalidParameterException(MessageKeys.EVO_SERVER_ID_NOT_FOUND);
            }
            hibernateEvoServerDao.delete(evoServerId, em);
        });
    }

    /**
     * Get evo server credentials.
     *
     * @return The {@link EvoServerCredentialsDto}.
     */
    public EvoServerCredentialsDto getEvoServersCredentials() {
        return HibernateTransactionManager.executeAndReturn(em -> {
            List<EvoServerCredentialsEntity> evoServerCredentialsEntities = hibernateEvoServerCredentialsDao.find(em);
            // The credentials are one shared record; the first row is used, and an empty table
            // makes get(0) throw IndexOutOfBoundsException.
            return EvoServerUtil.convertEntityToDto(evoServerCredentialsEntities.get(0));
        });
    }

    /**
     * Update the evo server credentials.
     *
     * @param evoServerCredentialsDto The {@link EvoServerCredentialsDto}.
     * @return The updated {@link EvoServerCredentialsDto}.
     */
    public EvoServerCredentialsDto updateEvoServersCredentials(EvoServerCredentialsDto evoServerCredentialsDto) {
        // The new credentials are committed before sessions are cleared and checks submitted, so
        // the check jobs log in with the updated values.
        HibernateTransactionManager.execute(em -> {
            EvoServerCredentialsEntity entity = EvoServerUtil.convertDtoToEntity(evoServerCredentialsDto);
            hibernateEvoServerCredentialsDao.update(entity, em);
        });
        List<EvoServerDto> evoServerDtos = getEvoServers();
        // Sessions made with the old credentials are deleted so the next getWorkingJSession for
        // every server logs in again; the check batch then reconnects all servers.
        removeAllJSessions();
        submitCheckEvoServer(evoServerDtos, LocaleService.formatMessage(
                MessageKeys.EVO_SERVER_JOB_BATCH_TITLE));
        // Re-reads the stored record rather than echoing the input, so the caller sees what was
        // persisted.
        return getEvoServersCredentials();
    }

    /**
     * Get a list of alarm summaries from the remote servers.
     *
     * @param ids The ids of the remote servers to query; all servers if empty.
     * @param query The {@link Query}
     * @return The combined {@link EvoServersQueryResult} of {@link EvoServersAlarmSummaryDto}.
     * @throws ExecutionException if the computation threw an exception
     * @throws InterruptedException if the current thread was interrupted while waiting
     */
    public EvoServersQueryResult<EvoServersAlarmSummaryDto> getAlarmSummaries(List<String> ids, Query query)
            throws ExecutionException, InterruptedException {
        List<EvoServerDto> evoServers = getEvoServers();
        // A null or empty id list means every server; ids that match no server are ignored.
        if (CollectionUtils.isNotEmpty(ids)) {
            evoServers = evoServers.stream().filter(s -> ids.contains(s.getId())).toList();
        }
        // One async task per server on the common fork-join pool, since supplyAsync gets no
        // executor. Each task turns its own failures into a FAIL entry, so one unreachable server
        // does not fail the whole request.
        List<CompletableFuture<EvoServerQueryResult<EvoServersAlarmSummaryDto>>> evoServersFutureAlarmSummaries =
                evoServers.stream().map(this::getAlarmSummariesForEvoServer).toList();

        // allOf completes once every per-server task is done, so the join calls inside thenApply
        // do not block.
        CompletableFuture<Void> allFutures = CompletableFuture.allOf(
                evoServersFutureAlarmSummaries.toArray(new CompletableFuture[0]));
        CompletableFuture<List<EvoServerQueryResult<EvoServersAlarmSummaryDto>>> allResponses =
                allFutures.thenApply(v ->
                        evoServersFutureAlarmSummaries.stream()
                                .map(CompletableFuture::join)
                                .toList());

        CompletableFuture<EvoServersQueryResult<EvoServersAlarmSummaryDto>> result =
                allResponses.thenApply(e -> EvoServerUtil.computeEvoServersQueryResult(e, query));

        // Blocks the caller until every server has answered; an ExecutionException here can only
        // come from the merge step, because the per-server tasks never complete exceptionally.
        return result.get();
    }

    /**
     * Acknowledges alarms on one remote server and returns its refreshed alarm summary. The
     * session is obtained first, which also refreshes the stored server status, then a note naming
     * the local user is appended, and the same session id is used for both the acknowledge and the
     * summary fetch.
     */
    public AlarmSummaryDto acknowledgeAlarms(String evoServerId, AlarmDto alarmDto, UriInfo uriInfo) {
        EvoServerDto evoServerDto = getEvoServerById(evoServerId);
        if (evoServerDto == null) {
            throw new EntityNotFoundException(LocaleService.formatMessage(
                    MessageKeys.EVO_SERVER_ID_NOT_FOUND));
        }
        String jSessionId = getWorkingJSession(evoServerDto.getIp());
        // Mutates the caller's alarmDto in place before it is sent.
        alarmDto.setNotes(addRemoteUserToAlarmNotes(alarmDto.getNotes()));
        evoServerRestClient.acknowledgeAlarms(evoServerDto, alarmDto, uriInfo, jSessionId);
        // The summary id comes from the "in" filter of the incoming request's query parameters,
        // not from alarmDto.
        return evoServerRestClient
                .getAlarmSummaryById(evoServerDto, getAlarmSummaryIdFromUriInfo(uriInfo), jSessionId);
    }

    /**
     * Gets the jsession id for given remote server id.
     *
     * @param evoServerId The remote server id.
     * @return The jsession id.
     */
    public String getJSessionIdForEvoServer(String evoServerId) {
        // The server is looked up by id and its ip is used to get the session.
        EvoServerDto evoServerDto = getEvoServerById(evoServerId);
        if (evoServerDto == null) {
            throw new EntityNotFoundException(LocaleService.formatMessage(
                    MessageKeys.EVO_SERVER_ID_NOT_FOUND));
        }
        // May log in and rewrite the stored session as a side effect.
        return getWorkingJSession(evoServerDto.getIp());
    }

    /**
     * Gets the remote server overall status.
     *
     * @param evoServerDto The remote server.
     * @return The {@link ComponentStatusDto}.
     */
    public ComponentStatusDto getComponentStatusForRemoteServer(EvoServerDto evoServerDto) {
        // Any failure, such as an unknown ip, a failed login or an unreachable server, yields an
        // empty ComponentStatusDto, so the overall status still gets one entry per server.
        try {
            String jSession = getWorkingJSession(evoServerDto.getIp());
            SystemStatusDto systemStatus = evoServerRestClient.getSystemStatus(evoServerDto.getIp(), jSession,
                    evoServerDto.isSecureConnectionEnabled(), false);
            return systemStatus.getComponentStatus();
        } catch (Exception e) {
            return new ComponentStatusDto();
        }
    }

    /**
     * Initiates localhost evo server.
     *
     * @param isSecurityEnabled If secure connection is enabled.
     */
    public void initializeLocalhostServer(boolean isSecurityEnabled) {
        List<EvoServerDto> evoServers = getEvoServers();
        // The row with id "localhost" must exist; otherwise an EntityNotFoundException without a
        // message is thrown.
        EvoServerDto localEvoServer = evoServers.stream()
                .filter(s -> "localhost".equals(s.getId()))
                .findFirst()
                .orElse(null);
        if (localEvoServer == null) {
            throw new EntityNotFoundException();
        }
        // The secure flag is saved before connecting, so getWorkingJSession reads the new flag
        // when choosing how to connect.
        setEvoServerSecureConnection(localEvoServer.getId(), isSecurityEnabled);
        initializeEvoServer("127.0.0.1");
    }

    /**
     * Get all floor plan evo server ids.
     *
     * @return The list of ids.
     */
    public List<String> getFloorPlanEvoServerIds() {
        return HibernateTransactionManager.executeAndReturn(em -> {
            // Floor plan placements are view components of the SERVER data category, and their
            // data category id is taken as the server id.
            List<ViewComponentEntity> viewComponents = hibernateViewComponentDao.getByDataCategory(
                    DataSetQuery.Category.SERVER, em);
            if (CollectionUtils.isEmpty(viewComponents)) {
                return new ArrayList<>();
            }
            return viewComponents.stream().map(ViewComponentEntity::getDataCategoryId).toList();
        });
    }

    /**
     * Get all floor plan evo servers.
     *
     * @return The list of floor plan evo servers.
     */
    public List<EvoServerDto> getFloorPlanEvoServers() {
        // The ids are loaded in one transaction and the servers in a second one.
        List<String> floorPlanEvoServerIds = getFloorPlanEvoServerIds();

        return HibernateTransactionManager.executeAndReturn(em ->
            EvoServerUtil.convertEntitiesToDtos(hibernateEvoServerDao.getFloorPlanEvoServers(
                    floorPlanEvoServerIds, em)));
    }

    /**
     * Reinitializes an evoServer.
     *
     * @param id The ID of the evoServer.
     */
    public void reinitializeEvoServer(String id) {
        // The not-found check sits before the try, so it surfaces as EntityNotFoundException
        // rather than a reinitialization failure.
        EvoServerDto evoServer = getEvoServerById(id);
        if (evoServer == null) {
            throw new EntityNotFoundException(LocaleService.formatMessage(
                    MessageKeys.EVO_SERVER_ID_NOT_FOUND));
        }
        try {
            initializeEvoServer(evoServer.getIp());
        } catch (Exception e) {
            // Every failure, including a session storage failure, is wrapped with only the
            // original exception's message.
            throw new EvoServerReinitializationException(MessageKeys.REINITIALIZE_EVO_SERVER_FAIL, e.getMessage());
        }
    }

    /**
     * Gets the overall status for all evo servers combined.
     *
     * @return The overall status of the evo servers.
     */
    public ComponentStatusDto getEvoServersOverallStatus() {
        // Only servers placed on a floor plan count; they are queried one after another, and each
        // query may also renew that server's session.
        List<ComponentStatusDto> evoServersStatus = getFloorPlanEvoServers().stream()
                .map(this::getComponentStatusForRemoteServer)
                .toList();
        return componentStatusService.getOverallStatus(evoServersStatus);
    }

    private void addEvoServer(EvoServerEntity evoServerEntity) {
        HibernateTransactionManager.execute(em -> {
            // Creation defaults are filled in before the insert.
            BeanMappingUtils.setDefaultCreatedFields(evoServerEntity);
            hibernateEvoServerDao.create(evoServerEntity, em);
        });
    }

    /**
     * Returns null when no session is stored for the ip.
     */
    private EvoServerSessionEntity getSessionIdForIp(String ip) {
        return HibernateTransactionManager.executeAndReturn(em ->
                hibernateEvoServerSessionIdDao.findByIp(ip, em));
    }

    /**
     * Inserts or updates the session row for the server with this ip, and any exception inside is
     * rethrown as EvoServerJSessionException naming the ip.
     */
    private EvoServerSessionEntity updateJsessionIdForIp(String ip, String jSessionId) {
        try {
            EvoServerSessionEntity evoServerSessionEntity = getSessionIdForIp(ip);

            if (evoServerSessionEntity == null) {
                EvoServerDto evoServerDto = getEvoServerByIp(ip);
                if (evoServerDto != null) {
                    evoServerSessionEntity = new EvoServerSessionEntity();
                    // The new session row points at the server through an entity reference built
                    // from the server id alone.
                    evoServerSessionEntity.setEvoServer(BeanMappingUtils.getTransientEntity(EvoServerEntity.class,
                            evoServerDto.getId()));
                    evoServerSessionEntity.setJSessionId(jSessionId);
                    // The variable was reassigned, so a final copy is needed for lambda capture.
                    EvoServerSessionEntity finalEvoServerSessionEntity = evoServerSessionEntity;
                    return HibernateTransactionManager.executeAndReturn(em ->
                            hibernateEvoServerSessionIdDao.create(
                                    finalEvoServerSessionEntity, em));
                } else {
                    throw new EntityNotFoundException();
                }
            }

            EvoServerSessionEntity finalEvoServerSessionEntity = evoServerSessionEntity;
            // An existing row keeps its identity and only its session id is replaced.
            finalEvoServerSessionEntity.setJSessionId(jSessionId);
            return HibernateTransactionManager.executeAndReturn(em ->
                    hibernateEvoServerSessionIdDao.updateAndReturn(
                            finalEvoServerSessionEntity, em));
        } catch (Exception e) {
            throw new EvoServerJSessionException(LocaleService.formatMessage(
                    MessageKeys.UPDATE_J_SESSION_FAIL, ip));
        }
    }

    private CompletableFuture<EvoServerQueryResult<EvoServersAlarmSummaryDto>> getAlarmSummariesForEvoServer(
            EvoServerDto evoServerDto) {
        // Every exception becomes a FAIL result with the localized message, null results and a
        // total count of 0.
        return CompletableFuture.supplyAsync(() -> {
            try {
                String jSessionId = getWorkingJSession(evoServerDto.getIp());
                QueryResult<EvoServersAlarmSummaryDto> evoServerQueryResult =
                        evoServerRestClient.getAlarmSummaries(evoServerDto, jSessionId);
                return new EvoServerQueryResult<>(
                        evoServerDto,
                        EvoServerStatus.SUCCESS,
                        null,
                        evoServerQueryResult.getResults(),
                        evoServerQueryResult.getTotalCount());
            } catch (Exception e) {
                return new EvoServerQueryResult<>(
                        evoServerDto,
                        EvoServerStatus.FAIL,
                        e.getLocalizedMessage(),
                        null,
                        0);
            }
        });
    }

    /**
     * Submit a job to database for evo server check.
     *
     * @param evoServerDtos the list of evo servers to check
     * @param batchName the name of the job batch
     * @return The batch job inserted to DB.
     */
    private JobBatchDto submitCheckEvoServer(List<EvoServerDto> evoServerDtos, String batchName) {
        // Null or empty input submits nothing and returns null.
        if (CollectionUtils.isEmpty(evoServerDtos)) {
            return null;
        }
        List<AddEvoServersJobDetailsDto> jobDtos = evoServerDtos.stream()
                .map(e -> new AddEvoServersJobDetailsDto(e.getIp()))
                .toList();
        if (jobDtos.isEmpty()) {
            return null;
        }

        JobBatchDto jobBatchDto = new JobBatchDto();
        jobBatchDto.setBatchName(batchName);
        // The same batch type is used for new servers and for re-checking all servers after a
        // credential change.
        jobBatchDto.setBatchType(JobBatchType.ADD_EVO_SERVERS.name());
        jobBatchDto.setJobs(jobDtos);
        return jobBatchService.createJobBatch(jobBatchDto);
    }

    private void updateEvoServerInfo(String id, SystemStatusDto systemStatusDto) {
        // The server row must exist for the given id; its fields are set on the loaded entity
        // before the update.
        HibernateTransactionManager.execute(em -> {
            EvoServerEntity evoServer = hibernateEvoServerDao.findById(id, em);
            // A null status means the remote check failed, so only the connection status changes
            // and the earlier system name and time zone offset are kept.
            if (systemStatusDto == null) {
                evoServer.setConnectionStatus(EvoServerStatus.FAIL.toString());
            } else {
                evoServer.setSystemName(systemStatusDto.getSystemName());
                evoServer.setTimeZoneOffset(systemStatusDto.getTimezoneOffset());
                evoServer.setConnectionStatus(EvoServerStatus.SUCCESS.toString());
            }
            hibernateEvoServerDao.update(evoServer, em);
        });
    }

    private void setEvoServerSecureConnection(String id, boolean isSecureEnabled) {
        HibernateTransactionManager.execute(em -> {
            EvoServerEntity evoServer = hibernateEvoServerDao.findById(id, em);
            // The row is loaded inside the same transaction, and the row for the id must exist.
            evoServer.setSecureConnectionEnabled(isSecureEnabled);
            hibernateEvoServerDao.update(evoServer, em);
        });
    }

    /**
     * Appends to and returns the same list it was given; a null list is replaced by a new one that
     * holds just the added note.
     */
    private List<AlarmDto.Note> addRemoteUserToAlarmNotes(List<AlarmDto.Note> notes) {
        if (notes == null) {
            notes = new ArrayList<>();
        }
        AlarmDto.Note note = new AlarmDto.Note();
        note.setNote("Acknowledged remotely");
        // The note's author is the user principal of the current request context.
        note.setCreatedBy(EvoContext.getUserPrincipal().getName());
        notes.add(note);
        return notes;
    }

    /**
     * Obtains a working jsession for the evo server, logging in with the evo server user credentials if needed.
     *
     * @param ip The IP or the hostname of the evoServer.
     * @return Message describing the status of the initialization.
     */
    public String initializeEvoServer(String ip) {
        // The session id is discarded; this call is made for its side effects of logging in,
        // storing the session and updating server status. Failures propagate, so the success
        // message is returned only when they all succeed.
        getWorkingJSession(ip);
        return LocaleService.formatMessage(MessageKeys.INITIALIZE_EVO_SERVER_SUCCESS, ip);
    }

    /**
     * Gets a jsession id that will work. If an existing jsession id exists,
     *      it tries to get the system status for it
     *      if it returns status 403, tries to log into evo again and gets a new jsession id
     * else if an jsession id does not exist
     *      log into evo using the user credentials for that server and get the jsession id
     * In every case the stored server info and connection status are updated afterwards.
     * @throws EvoServerJSessionException if storing the jsession in the db went wrong
     * @param ip The ip of the remote server to get a working jsession for
     * @return The jsession id.
     */
    private String getWorkingJSession(String ip) {
        EvoServerSessionEntity jSessionIdEntity = getSessionIdForIp(ip);
        // Stays null if any remote call fails, and the finally block then records the server as
        // FAIL.
        SystemStatusDto systemStatusDto = null;
        // Looked up before the try, so an unknown ip throws NoSuchElementException without
        // touching any status.
        EvoServerDto evoServerDto = getEvoServerByIp(ip);
        boolean isSecured = evoServerDto.isSecureConnectionEnabled();
        try {
            String jSessionId;
            if (jSessionIdEntity == null) {
                jSessionId = evoServerRestClient.loginToEvoServer(ip, getEvoServersCredentials(), isSecured);
                // A fresh login is stored before its status check runs.
                jSessionIdEntity = updateJsessionIdForIp(ip, jSessionId);
            } else {
                jSessionId = jSessionIdEntity.getJSessionId();
            }
            // The status call also tests the stored session: a Forbidden response, whether for a
            // stale stored session or a fresh one, leads to one re-login and one retry.
            systemStatusDto = evoServerRestClient.getSystemStatus(ip, jSessionId, isSecured, true);
        } catch (HttpClientErrorException.Forbidden httpe) {
            // A second Forbidden or any other error from this retry propagates; errors other than
            // Forbidden in the try block are not retried at all.
            String jSessionId = evoServerRestClient.loginToEvoServer(ip, getEvoServersCredentials(), isSecured);
            jSessionIdEntity = updateJsessionIdForIp(ip, jSessionId);
            systemStatusDto = evoServerRestClient.getSystemStatus(ip, jSessionId, isSecured,true);
        } finally {
            // Runs on success and on failure, so the server row always reflects the latest
            // attempt.
            updateEvoServerInfo(evoServerDto.getId(), systemStatusDto);
        }
        // Read from the entity, which after a re-login holds the newly stored session id.
        return jSessionIdEntity.getJSessionId();
    }

    private void removeAllJSessions() {
        // All session rows are deleted one at a time within a single transaction.
        HibernateTransactionManager.execute(em -> {
            List<EvoServerSessionEntity> jSessions = hibernateEvoServerSessionIdDao.find(em);
            jSessions.forEach(j -> hibernateEvoServerSessionIdDao.delete(j.getId(), em));
        });
    }

    // The alarm summary id is the first value of the "in" filter in the request query parameters.
    private String getAlarmSummaryIdFromUriInfo(UriInfo uriInfo) {
        // The cast assumes the parsed filter is an in-filter; any other filter type throws
        // ClassCastException, and an empty list throws IndexOutOfBoundsException.
        return ((Query.QueryInFilter) QueryBuilder
                .buildFromRequestParameters(QueryBuilder.toSingleValueMap(
                        uriInfo.getQueryParameters()
                                ))
                .getFilter()).getList()
                .get(0)
                .toString();
    }

}
