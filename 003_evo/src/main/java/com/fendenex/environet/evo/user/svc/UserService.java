/*
 * Handles user reads and writes through NiagaraUserDao, adds permission and admin rules, and keeps
 * the HTTP sessions of affected users in step. An application-wide map of sessions, keyed by
 * session id and stored as a ServletContext attribute, is the only shared state. addSessionToMap
 * must have been called for a session before any rename, disable, delete or invalidate-all can
 * find it. Updates pass through getUserBasedOnPermissions before the DAO call, and their result
 * then flows into each matching session's UserPrincipal. Changing the admin password also rewrites
 * the stored Niagara admin password in the configuration.
 */
package com.fendenex.environet.evo.user.svc;

import com.fendenex.common.UserPermission;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto;
import com.fendenex.environet.evo.admin.svc.ConfigurationService;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.NotAuthorizedException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.AuditLoggerAspect;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.security.UserPrincipal;
import com.fendenex.environet.evo.system.jaxrs.dto.UserDto;
import com.fendenex.environet.evo.user.data.NiagaraUserDao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import lombok.AllArgsConstructor;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class UserService {

	private final ConfigurationService configurationService;
	private final NiagaraUserDao niagaraUserDao;
	@Lazy
	private final AuditLoggerAspect auditLogger;

	/**
	 * Session attribute that holds the UserPrincipal; the session-walking methods below match
	 * users by this principal's name.
	 */
	private static final String USER_PRINCIPAL_SESSION_KEY = "userPrincipal";

	private static final String ADMIN_USER_NAME = "admin";

	/**
	 * The session is fetched before logout, and it is taken out of the shared map before it is
	 * invalidated. A ServletException from logout is swallowed, and it also skips the map removal
	 * and the invalidation.
	 */
	public void logoutUser(HttpServletRequest request) {
		try {
			HttpSession session = request.getSession();
			request.logout();
			removeSessionFromMap(session);
			if (session != null) session.invalidate();
		} catch (ServletException e) {
			//nothing
		}
	}

	/**
	 * The tenant flag picks the family of keys and the permission picks the key within it. For
	 * example, a tenant with READ_ACK gets NOT_AUTHORIZED_TENANT_READ_ACKNOWLEDGE. A null user, or
	 * a user with no permission set, keeps the default NOT_AUTHORIZED_USER.
	 */
	public MessageKeys getPermissionDeniedMessageKey(UserDto userDto) {
		MessageKeys messageKey = MessageKeys.NOT_AUTHORIZED_USER;
		if (userDto != null) {
			if (isTenant(userDto)) {
				if (isReadOnly(userDto)) messageKey = MessageKeys.NOT_AUTHORIZED_TENANT_READ_ONLY;
				else if (isReadAck(userDto)) messageKey = MessageKeys.NOT_AUTHORIZED_TENANT_READ_ACKNOWLEDGE;
				else if (isReadWrite(userDto)) messageKey = MessageKeys.NOT_AUTHORIZED_TENANT_READ_WRITE;
			} else {
				if (isReadOnly(userDto)) messageKey = MessageKeys.NOT_AUTHORIZED_USER_READ_ONLY;
				else if (isReadAck(userDto)) messageKey = MessageKeys.NOT_AUTHORIZED_USER_READ_ACKNOWLEDGE;
				else if (isReadWrite(userDto)) messageKey = MessageKeys.NOT_AUTHORIZED_USER_READ_WRITE;
			}
		}
		return messageKey;
	}

	private boolean isReadOnly(UserDto userDto) {
		return getUserPermission(userDto) == UserPermission.READ_ONLY;
	}

	public boolean isReadAck(UserDto userDto) {
		return getUserPermission(userDto) == UserPermission.READ_ACK;
	}

	public boolean isReadWrite(UserDto userDto) {
		return getUserPermission(userDto) == UserPermission.READ_WRITE;
	}

	public boolean isTenant(UserDto userDto) {
		return userDto.getIsTenantUser();
	}

	private boolean isUserPermissionSet(UserDto userDto) {
		return userDto != null && userDto.getUserPermission() != null;
	}

	/**
	 * Returns null for a null user or an unset permission, so the is* checks above return false
	 * instead of throwing.
	 */
	private UserPermission getUserPermission(UserDto userDto) {
		return isUserPermissionSet(userDto) ? userDto.getUserPermission() : null;
	}

	public UserDto getUser(String username) {
		return niagaraUserDao.getUser(username);
	}

	public QueryResult<UserDto> getUsers(Query query) {
		return niagaraUserDao.getUsers(query);
	}

	public UserDto createUser(UserDto userDto) {
		UserDto createdUserDto = niagaraUserDao.createUser(userDto);
		if (createdUserDto == null) {
			throw new DataSourceException("User could not be created in Niagara.");
		}
		return createdUserDto;
	}

	/**
	 * userName is the current name of the stored user, and userDto holds the new values, which may
	 * include a new name.
	 */
	public UserDto updateUser(String userName, UserDto userDto, ServletContext servletContext) {

		// The admin account can be updated but not renamed; a null new name also counts as a
		// rename.
		if (ADMIN_USER_NAME.equals(userName) && !ADMIN_USER_NAME.equals(userDto.getUserName())) {
			throw new InvalidParameterException(MessageKeys.USER_ADMIN_USERNAME_CANNOT_BE_CHANGED);
		}

		// This may replace userDto with a restricted copy, so every later step works on the
		// filtered values.
		userDto = getUserBasedOnPermissions(userName, userDto);

		// The password is read before userDto is replaced by the server's reply, so the value that
		// was sent is the one applied below.
		String newPassword = userDto.getPassword();
		UserDto niagaraUser = niagaraUserDao.updateUser(userName, userDto);

		if (niagaraUser != null) {
			userDto = niagaraUser;
		}

		// The admin password is also kept in the configuration, and saving the station keeps both
		// in step. A blank password means the password is unchanged.
		if (ADMIN_USER_NAME.equals(userName) && !StringUtils.isNullOrBlank(newPassword)) {
			ConfigurationDto configurationDto = configurationService.getConfiguration();
			configurationDto.setNiagaraAdminPassword(newPassword);
			configurationService.updateConfigurationAndSaveStation(configurationDto);
		}

		// Sessions are matched by the old name, userName, so a renamed user's sessions are found
		// and renamed.
		updateUserSessionData(userName, userDto, newPassword, servletContext);
		return userDto;
	}



	/**
	 * Uses the logged-in caller's Niagara user. READ_WRITE callers pass userDto through untouched.
	 * Any other caller may only update their own record. Only the name, password, full name, email
	 * and two alert flags are copied, so permission, enabled, expiration and auto-logoff changes
	 * from such callers are dropped.
	 */
	private UserDto getUserBasedOnPermissions(String userName, UserDto userDto) {

		if (EvoContext.getUserPrincipal().getNiagaraUser() != null) {
			UserDto niagaraUserDto = EvoContext.getUserPrincipal().getNiagaraUser();

			if (isReadWrite(niagaraUserDto)) {
				return userDto;
			}

			// The target name in the body must equal the caller's own name.
			if (!userDto.getUserName().equals(niagaraUserDto.getUserName())) {
				throw new NotAuthorizedException(getPermissionDeniedMessageKey(niagaraUserDto));
			}

			// When a path name is given, it must match too, so a caller cannot send their own name
			// in the body and edit another user through the path.
			if (userName != null) {
				if (!userDto.getUserName().equals(userName)) {
					throw new NotAuthorizedException(getPermissionDeniedMessageKey(niagaraUserDto));
				}
			}

			UserDto updatedUserDto = new UserDto();
			updatedUserDto.setUserName(niagaraUserDto.getUserName());
			updatedUserDto.setPassword(userDto.getPassword());
			updatedUserDto.setFullName(userDto.getFullName());
			updatedUserDto.setEmail(userDto.getEmail());
			updatedUserDto.setAudibleAlertsEnabled(userDto.getAudibleAlertsEnabled());
			updatedUserDto.setStatusPopupAlertsEnabled(userDto.getStatusPopupAlertsEnabled());

			userDto = updatedUserDto;

		} else {
			// With no Niagara user on the caller, the message key is based on the target userDto,
			// not on the caller.
			throw new NotAuthorizedException(getPermissionDeniedMessageKey(userDto));
		}
		return userDto;
	}

	/**
	 * Applies a partial template to every user matched by a filtered query. Each user is updated
	 * on their own, so one failure is recorded in the result and does not stop the rest.
	 */
	public BatchResultDto updateUsers(UserDto userDto, Query query, ServletContext servletContext) {

		BatchResultDto result = new BatchResultDto();

		if (userDto == null) {
			throw new InvalidParameterException(MessageKeys.USER_NULL_DEFINITION);
		}
		// A filter is required, so an empty query cannot update every user.
		if (query == null || query.getFilter() == null) {
			throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
		}

		QueryResult<UserDto> queryResult = getUsers(query);
		// numberMatched is the query's total count and may differ from numberProcessed when some
		// updates fail.
		result.setNumberMatched(queryResult.getTotalCount());
		for (UserDto userDtoToUpdate : queryResult.getResults()) {
			try {
				// This stamps the matched user's name onto the template, so the updateUser call
				// below targets that user with the template's non-null fields.
				applyTemplateChangesToUser(userDtoToUpdate, userDto);
				updateUser(userDto.getUserName(), userDto, servletContext);
				result.increaseNumberProcessed();
				auditLogger.specialCustomAuditLog("updateUsers", "The user %s was updated", Map.of("name", userDtoToUpdate.getUserName()), AuditLoggerAspect.ApiCallStatus.SUCCESS);
			} catch(Exception e) {
				result.addErrorMessage(String.valueOf(userDtoToUpdate.getUserName()), userDtoToUpdate.getFullName(), e.getMessage());
				auditLogger.specialCustomAuditLog("updateUsers", "The update of user %s failed", Map.of("name", userDtoToUpdate.getUserName()), AuditLoggerAspect.ApiCallStatus.FAIL);
			}
		}

		return result;

	}

	/**
	 * Every matching user is checked before anything is deleted. If admin matches, the whole batch
	 * is refused and no user is removed.
	 */
	public BatchResultDto deleteUsers(Query query, ServletContext servletContext) {

		QueryResult<UserDto> queryResult = getUsers(query);
		for (UserDto userDto : queryResult.getResults()) {
			if (ADMIN_USER_NAME.equals(userDto.getUserName())) {
				throw new InvalidParameterException(MessageKeys.USER_ADMIN_CANNOT_BE_DELETED);
			}
		}

		// Only the users the server reports as deleted have their sessions invalidated and are
		// audited.
		BatchResultDto results = niagaraUserDao.deleteUsers(query);
		for(Object o : results.getResults()){
			UserDto userDto = (UserDto)o;
			invalidateUserSessions(userDto.getUserName(), servletContext);
			auditLogger.specialCustomAuditLog("deleteUsers", "The user with username %s was deleted",
					Map.of("username", userDto.getUserName()), AuditLoggerAspect.ApiCallStatus.SUCCESS);
		}
		return results;
	}

	public void deleteUser(String userName, ServletContext servletContext) {
		if (ADMIN_USER_NAME.equals(userName)) {
			throw new InvalidParameterException(MessageKeys.USER_ADMIN_CANNOT_BE_DELETED);
		}
		niagaraUserDao.deleteUser(userName);
		invalidateUserSessions(userName, servletContext);
	}



	//session management
	private final static String SESSION_MAP_KEY = "globalSessionMap";

	/*
	 * Returns a Map of all sessions for the whole application
	 */
	private synchronized Map<String, HttpSession> getSessionMap(ServletContext servletContext) {
		// Synchronized so that two concurrent first calls cannot each create and store a separate
		// map. The ConcurrentHashMap allows puts and removes from many requests without a lock.
		Map<String, HttpSession> sessionMap = (Map<String, HttpSession>) servletContext.getAttribute(SESSION_MAP_KEY);
		if (sessionMap == null) {
			sessionMap = new ConcurrentHashMap<String, HttpSession>();
			servletContext.setAttribute(SESSION_MAP_KEY, sessionMap);
		}
		return sessionMap;
	}

	public void addSessionToMap(HttpSession session) {
		Map<String, HttpSession> sessionMap = getSessionMap(session.getServletContext());
		sessionMap.put(session.getId(), session);
	}

	public void removeSessionFromMap(HttpSession session) {
		if (session != null) {
			Map<String, HttpSession> sessionMap = getSessionMap(session.getServletContext());
			sessionMap.remove(session.getId());
		}
	}

	/**
	 * Turns the user's auto-logoff settings into a session timeout in seconds. For example,
	 * enabled with a period of 900000 gives 900. Disabled, a null value, or a period of zero or
	 * less gives 0.
	 */
	public int getMaxInactiveIntervalSeconds(UserDto userDto) {
		boolean autoLogoffEnabled = userDto.getAutoLogoffEnabled() != null && userDto.getAutoLogoffEnabled();
		long autoLogoffPeriodMillis = userDto.getAutoLogoffPeriod() != null ? userDto.getAutoLogoffPeriod() : 0;
		return (autoLogoffEnabled && autoLogoffPeriodMillis > 0) ? ((int) (autoLogoffPeriodMillis / 1000)) : 0;
	}

	public UserPrincipal getUserPrincipalFromSession(HttpSession session) {
		return session != null ? (UserPrincipal) session.getAttribute(USER_PRINCIPAL_SESSION_KEY) : null;
	}

	/**
	 * Removing entries while iterating is allowed because ConcurrentHashMap iterators are weakly
	 * consistent and do not throw ConcurrentModificationException.
	 */
	private void invalidateUserSessions(String username, ServletContext servletContext) {

		Map<String, HttpSession> sessionMap = getSessionMap(servletContext);
		for (HttpSession session : sessionMap.values()) {
			UserPrincipal userPrincipal = (UserPrincipal) session.getAttribute(USER_PRINCIPAL_SESSION_KEY);
			if (userPrincipal != null && userPrincipal.getName().equals(username)) {
				session.invalidate();
				removeSessionFromMap(session);
			}
		}
	}

	/**
	 * Invalidates every tracked session, whoever owns it, and empties the map as it goes.
	 */
	public void invalidateAllUserSessions(ServletContext servletContext) {

		Map<String, HttpSession> sessionMap = getSessionMap(servletContext);
		for (HttpSession session : sessionMap.values()) {
			session.invalidate();
			removeSessionFromMap(session);
		}
	}

	/**
	 * Stores the request's principal in the session under the shared key, so the session-walking
	 * methods can match it. It also sets the timeout from that principal's Niagara user, which
	 * must be non-null along with the principal.
	 */
	public void updateUserSessionData(HttpServletRequest request)  {
		UserPrincipal userPrincipal = (UserPrincipal)request.getUserPrincipal();
		HttpSession session = request.getSession();
		session.setMaxInactiveInterval(getMaxInactiveIntervalSeconds(userPrincipal.getNiagaraUser()));
		session.setAttribute(USER_PRINCIPAL_SESSION_KEY, userPrincipal);
	}

	/**
	 * Brings every live session of userName in line with the updated user: a user who is not
	 * enabled is logged out, and otherwise the password, name, Niagara user and timeout are
	 * refreshed.
	 */
	private void updateUserSessionData(String userName, UserDto userDto, String newPassword, ServletContext servletContext) {

		Map<String, HttpSession> sessionMap = getSessionMap(servletContext);
		for (HttpSession session : sessionMap.values()) {
			try {
				UserPrincipal userPrincipal = (UserPrincipal) session.getAttribute(USER_PRINCIPAL_SESSION_KEY);
				if (userPrincipal != null && userPrincipal.getName().equals(userName)) {
					// A null enabled flag counts as disabled, so a reply without the flag ends the
					// user's sessions.
					if (!Boolean.TRUE.equals(userDto.getEnabled())) {
						session.invalidate();
						removeSessionFromMap(session);
					} else {
						//find the session data associated with this user and update it
						if (!StringUtils.isNullOrBlank(newPassword)) userPrincipal.setPassword(newPassword);
						if (!userDto.getUserName().equals(userName)) userPrincipal.setName(userDto.getUserName());
						userPrincipal.setNiagaraUser(userDto);
						session.setAttribute(USER_PRINCIPAL_SESSION_KEY, userPrincipal);
						session.setMaxInactiveInterval(getMaxInactiveIntervalSeconds(userPrincipal.getNiagaraUser()));
					}
				}
			} catch(Exception e) {
				// If a session cannot be read or updated, it is only removed from the map and is
				// not invalidated. One example is a session already invalidated elsewhere, whose
				// getAttribute throws IllegalStateException.
				removeSessionFromMap(session);
			}
		}
	}

	/*
	 * The userDtoTemplate only includes the fields that are being updated
	 */
	private void applyTemplateChangesToUser(UserDto userDtoToUpdate, UserDto userDtoTemplate) {

		// The template also receives the target user's name, which the caller relies on to choose
		// whom to update. Only the template's non-null fields are copied, so null means leave
		// unchanged.
		if (userDtoToUpdate == null || userDtoTemplate == null) return;

		//the template does not contain the user name
		userDtoTemplate.setUserName(userDtoToUpdate.getUserName());

		//specific setting per user
		if (userDtoTemplate.getEmail() != null) userDtoToUpdate.setEmail(userDtoTemplate.getEmail());
		if (userDtoTemplate.getEnabled() != null) userDtoToUpdate.setEnabled(userDtoTemplate.getEnabled());
		if (userDtoTemplate.getExpiration() != null) userDtoToUpdate.setExpiration(userDtoTemplate.getExpiration());

		//global settings for all users
		if (userDtoTemplate.getUserPermission() != null) userDtoToUpdate.setUserPermission(userDtoTemplate.getUserPermission());
		if (userDtoTemplate.getAutoLogoffEnabled() != null) userDtoToUpdate.setAutoLogoffEnabled(userDtoTemplate.getAutoLogoffEnabled());
		if (userDtoTemplate.getAutoLogoffPeriod() != null) userDtoToUpdate.setAutoLogoffPeriod(userDtoTemplate.getAutoLogoffPeriod());
		if (userDtoTemplate.getAudibleAlertsEnabled() != null) userDtoToUpdate.setAudibleAlertsEnabled(userDtoTemplate.getAudibleAlertsEnabled());
		if (userDtoTemplate.getStatusPopupAlertsEnabled() != null) userDtoToUpdate.setStatusPopupAlertsEnabled(userDtoTemplate.getStatusPopupAlertsEnabled());

	}

}
