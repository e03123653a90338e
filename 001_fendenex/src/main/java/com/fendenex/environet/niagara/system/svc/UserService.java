/*
 * Manages station users through the platform user service, turning each user component into a
 * UserDto and applying DTO fields back onto components. Reads go through
 * getNiagaraUserCaseSensitive or a scan of the service's children, and the guest and BACnet
 * accounts are filtered out of both. Writes call validateCreateUpdate before the private
 * updateUser, so a rejected request throws before any slot is changed. A distributed map of user
 * name to authentication scheme is kept alongside: create, rename and delete edit it directly, and
 * updateUserCache rebuilds missing or differing entries from the current user list.
 */
package com.fendenex.environet.niagara.system.svc;

import com.fendenex.common.AuthenticationScheme;
import com.fendenex.common.UserPermission;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.evo.imdg.ImdgService;
import com.fendenex.environet.evo.imdg.ImdgService.DistributedMapName;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.system.jaxrs.dto.UserDto;
import com.fendenex.environet.niagara.admin.svc.LdapUserPrototypeService;
import com.tridium.authn.BDigestAuthenticationScheme;
import com.tridium.ldap.BLdapAuthenticationScheme;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.authn.BPasswordAuthenticationScheme;
import javax.baja.naming.SlotPath;
import javax.baja.role.BIRole;
import javax.baja.role.BRoleService;
import javax.baja.security.BPassword;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.user.BPasswordStrength;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BTypeSpec;
import javax.baja.web.BWebProfileConfig;

public class UserService{

	/**
	 * Compared with the web profile config's toString() in convertToDto to flag tenant users.
	 */
	private static final String TENANT_WEB_PROFILE = "Tenant Billing Wb Web Profile";
	/**
	 * Type spec applied to the web profile config of every user created here.
	 */
	private static final String HTML_VIEWS = "hx:HandheldHxProfile";
	
	private static final String AUDIBLE_ALERT_SLOT = "audibleAlerts";
	private static final String STATUS_POPUP_ALERT_SLOT = "statusPopupAlerts";
	/**
	 * Public because the same slot name is used for the web profile config on user components
	 * outside this class.
	 */
	public static final String WEB_PROFILE_CONFIG_SLOT = "web_WebProfileConfig";
	
	/**
	 * Role identifiers that map to the three UserPermission values, both when roles are written
	 * and when they are read back.
	 */
	public static final String READ_WRITE_ROLE_ID = "admin";
	public static final String READ_ONLY_ROLE_ID = "readOnly";
	public static final String READ_ACK_ROLE_ID = "readAck";

	//Reserved user names
	private static final String GUEST_USER_NAME = "guest";
	/**
	 * Unlike guest and BACnet, this name stays visible and editable, but validateCreateUpdate lets
	 * only the existing admin user keep it.
	 */
	private static final String ADMIN_USER_NAME = "admin";
	private static final String BACNET_USER_NAME = "BACnet";

    /**
     * The guest and BACnet checks compare case-insensitively, so "Guest" or "BACNET" are hidden as
     * well; the filtered list is then handed to the query for its own filtering.
     */
    public static QueryResult<UserDto> getUsers(Query query, Context context){

    	List<UserDto> userDtoList = new ArrayList<UserDto>();
    	
    	//Convert the Niagara users into UserDto objects for return
    	BUserService userService = (BUserService)Sys.getService(BUserService.TYPE);
    	BUser[] userArray = (BUser[]) userService.getChildren(BUser.class);
    	for (BUser user : userArray){
    		if(!"guest".equalsIgnoreCase(user.getUsername())){
	    		if(!"BACnet".equalsIgnoreCase(user.getUsername())){
	    			userDtoList.add(convertToDto(user, context));
	    		}
    		}
    	}
    	
        return Query.executeQuery(query, userDtoList);
    }
    
    /**
     * Guest and BACnet lookups also end here as not found, since getNiagaraUserCaseSensitive
     * returns null for them.
     */
    public static UserDto getUser(String userName, Context context){
    	BUser niagaraUser = getNiagaraUserCaseSensitive(userName);
    	if(niagaraUser == null){
    		throw new EntityNotFoundException("A user with the userName '" + userName +"' was not found.");
    	}else{
    		return convertToDto(niagaraUser, context);
    	}
    }

    /**
     * Returns the caller's DTO, not one read back from the new component.
     */
    public static UserDto createUser(UserDto userDto){
    	
    	// A null user selects the create rules: user name, password and permission are required,
    	// and the name must not match any existing user ignoring case.
    	validateCreateUpdate(userDto, null);
    	
    	BUser createdUser = new BUser();
    	
    	//Always set the HX profile.
    	createdUser.add(WEB_PROFILE_CONFIG_SLOT, new BWebProfileConfig());
    	((BWebProfileConfig)createdUser.get(WEB_PROFILE_CONFIG_SLOT)).setTypeSpec(BTypeSpec.make(HTML_VIEWS));
		
    	//Set to END_OF_TIME here as validateCreateUpdate() does not check end-of-time dates for AD/LDAP users.
    	createdUser.setExpiration(BAbsTime.END_OF_TIME);
    	
    	// The component is not yet added to the service here; the rename branch in updateUser only
    	// runs when the component has a non-null slot name. A template expiration, if given,
    	// overrides the END_OF_TIME set just above.
    	updateUser(createdUser, userDto);

    	BUserService userService = (BUserService)Sys.getService(BUserService.TYPE);
    	// Slot names are escaped so that user names with characters outside slot syntax can still
    	// be stored.
    	userService.add(SlotPath.escape(userDto.getUserName()), createdUser);
    	
    	// New users always get the DIGEST scheme in the distributed map.
    	ImdgService.getInstance().setMapValue(DistributedMapName.USER_AUTH_SCHEME, userDto.getUserName(), AuthenticationScheme.DIGEST.name());
    	
    	return userDto;
	}
	
	/**
	 * Looks up the current name, validates against that existing user, applies the template, then
	 * reads the component back so the response shows the stored values rather than the request.
	 */
	public static UserDto updateUser(String userName, UserDto userDtoTemplate, Context context){
		BUser user = getNiagaraUserCaseSensitive(userName);
		if(user == null){
			throw new EntityNotFoundException("Could not find a user with userName " + userName);
		}
		
		validateCreateUpdate(userDtoTemplate, user);
		updateUser(user, userDtoTemplate);

		return convertToDto(user, context);
	}
    
    /**
     * The component is removed first and the distributed map entry second, so a failed removal
     * leaves the map entry in place.
     */
    public static void deleteUser(String userName){
    	BUser existingUser = getNiagaraUserCaseSensitive(userName);
		if(existingUser == null){
			throw new EntityNotFoundException("Could not find a user with userName '" + userName + "' to delete.");
		}

		BComponent userParent = (BComponent) existingUser.getParent().getParentComponent();
    	userParent.remove(existingUser);

    	ImdgService.getInstance().remove(DistributedMapName.USER_AUTH_SCHEME, userName);
    }
    
    /**
     * Reuses getUsers, so guest and BACnet are never matched. Each user is deleted on its own: a
     * failure is logged in the result with its message and the loop goes on. For example, 5
     * matched with 1 failure gives numberMatched 5, numberProcessed 4 and one error entry.
     */
    public static BatchResultDto deleteUsers(Query query, Context context){
    	
    	BatchResultDto batchResultDto = new BatchResultDto();
    	
    	QueryResult<UserDto> queryResult = getUsers(query, context);
    	List<UserDto> userDtoList = queryResult.getResults();
    	batchResultDto.setNumberMatched(userDtoList.size());

		//Go through and delete all matched users
		for (UserDto userDto : userDtoList) {
			try {
				deleteUser(userDto.getUserName());
				batchResultDto.increaseNumberProcessed();
				batchResultDto.getResults().add(userDto);
			} catch (Exception e) {
				batchResultDto.addErrorMessage(userDto.getUserName(), userDto.getFullName(), e.getMessage());
			}
		}

		return batchResultDto;
    }
    
    /**
     * The DTO user name is the display name for the given context, not the escaped slot name.
     */
    private static UserDto convertToDto(BUser niagaraUser, Context context){
    	
    	UserDto userDto = new UserDto();	
		userDto.setUserName(niagaraUser.getDisplayName(context));
		userDto.setFullName(niagaraUser.getFullName());
		
		//Get the authentication scheme we are using
		BAuthenticationScheme authenticationScheme =  niagaraUser.getAuthenticationScheme();
		// Schemes other than digest and LDAP leave the DTO scheme unset, and updateUserCache
		// skips such users.
		if(authenticationScheme instanceof BDigestAuthenticationScheme){
			userDto.setAuthenticationScheme(AuthenticationScheme.DIGEST);
		}else if(authenticationScheme instanceof BLdapAuthenticationScheme){
			userDto.setAuthenticationScheme(AuthenticationScheme.LDAP);
		}
		String prototypeName = niagaraUser.getPrototypeName();
		if(!StringUtils.isNullOrBlank(prototypeName)) {
			// The stored prototype name is unescaped before lookup, the inverse of the escaping
			// used for slot names.
			userDto.setUserPrototype(LdapUserPrototypeService.getLdapUserPrototype(SlotPath.unescape(prototypeName), context));
		}
		
		//Set the umbrella settings
		userDto.setAutoLogoffEnabled(niagaraUser.getAutoLogoffSettings().getAutoLogoffEnabled());
		userDto.setAutoLogoffPeriod(niagaraUser.getAutoLogoffSettings().getAutoLogoffPeriod().getMillis());
		userDto.setEnabled(niagaraUser.getEnabled());
		userDto.setExpiration(new Date(niagaraUser.getExpiration().getMillis()));
		userDto.setEmail(niagaraUser.getEmail());
		BValue audibleAlertProperty = niagaraUser.get(AUDIBLE_ALERT_SLOT);
		// A missing slot reads as enabled, matching the TRUE default that updateUser and
		// getNiagaraUserCaseSensitive add.
		userDto.setAudibleAlertsEnabled(audibleAlertProperty == null /* default is true */ || ((BBoolean)audibleAlertProperty).getBoolean());
		BValue statusPopupAlertProperty = niagaraUser.get(STATUS_POPUP_ALERT_SLOT);
		userDto.setStatusPopupAlertsEnabled(statusPopupAlertProperty == null /* default is true */ || ((BBoolean)statusPopupAlertProperty).getBoolean());
		
		//A tenant user is recognized by the tenant web profile
		BWebProfileConfig webProfileConfig = (BWebProfileConfig)niagaraUser.get(WEB_PROFILE_CONFIG_SLOT);
		// Tenant status is derived only from this string match; nothing else on the user is
		// checked.
		userDto.setIsTenantUser(TENANT_WEB_PROFILE.equals(webProfileConfig.toString()));
		
		// Set user permissions
		String userRole = niagaraUser.getRoles().trim();
		if(READ_WRITE_ROLE_ID.equals(userRole)) {
			userDto.setUserPermission(UserPermission.READ_WRITE);
		}else if(READ_ACK_ROLE_ID.equals(userRole)) {
			userDto.setUserPermission(UserPermission.READ_ACK);			
		}else {
			userDto.setUserPermission(UserPermission.READ_ONLY);			
		}
		
		return userDto;
    }
    
    /**
     * Applies only the fields the template sets: null fields leave the current value untouched, so
     * the same method serves full creates and partial updates.
     */
    private static void updateUser(BUser user, UserDto userDtoTemplate){

    	//Do the rename before any other values.
    	if(user.getName() != null && userDtoTemplate.getUserName() != null && !user.getName().equals(SlotPath.escape(userDtoTemplate.getUserName()))){
    		
    		//Removes the old one, we're going to add one back in.
			ImdgService.getInstance().remove(DistributedMapName.USER_AUTH_SCHEME, user.getName());
    		
    		ImdgService.getInstance().setMapValue(DistributedMapName.USER_AUTH_SCHEME, userDtoTemplate.getUserName(), AuthenticationScheme.DIGEST.name());
    		
			//If the update request is changing user name
			BComponent parent = ((BComponent)user.getParent().getParentComponent());
			// The rename is done on the parent's property for the current slot name, giving it the
			// escaped new name.
			parent.rename(parent.getProperty(user.getName()), SlotPath.escape(userDtoTemplate.getUserName()));
    	}

		// Only set a full name if one was provided
		if(userDtoTemplate.getFullName() != null){
			user.setFullName(userDtoTemplate.getFullName());
		}
		
		// A blank or null password leaves the current password unchanged.
		if(StringUtils.isNullOrBlank(userDtoTemplate.getPassword())){
			// If password is not set
		}else{
			try{
				// Try to set a password.
				BPasswordAuthenticator authenticator = (BPasswordAuthenticator)user.getAuthenticator();
				// A BajaRuntimeException from the authenticator is caught and ignored, so the
				// other fields below are still applied.
				authenticator.setPassword(BPassword.make(userDtoTemplate.getPassword()));
			}catch(BajaRuntimeException e){
				// If for some reason the password scheme does not support password modification
			}
		}
		
		BWebProfileConfig webProfileConfig = (BWebProfileConfig)user.get(WEB_PROFILE_CONFIG_SLOT);
		// Auto-logoff fields are applied only when the user has a web profile config slot; without
		// one, supplied values are ignored.
		if(webProfileConfig != null){

			// Only set autologoff enabled if one was provided
			if(userDtoTemplate.getAutoLogoffEnabled() != null){
				user.getAutoLogoffSettings().setAutoLogoffEnabled(userDtoTemplate.getAutoLogoffEnabled());
			}
			// Only set autologoff period if one was provided
			if(userDtoTemplate.getAutoLogoffPeriod() != null){
				user.getAutoLogoffSettings().setAutoLogoffPeriod(BRelTime.make(userDtoTemplate.getAutoLogoffPeriod()));
			}
		}
		// Only set enabled slot if one was provided
		if(userDtoTemplate.getEnabled() != null){
			user.setEnabled(userDtoTemplate.getEnabled());
		}
		// Only set expiration slot if one was provided
		if(userDtoTemplate.getExpiration() != null){
			user.setExpiration(BAbsTime.make(userDtoTemplate.getExpiration().getTime()));
		}
		// Only set email slot if one was provided
		if(userDtoTemplate.getEmail() != null){
			user.setEmail(userDtoTemplate.getEmail());
		}
		
		// Set user permission if supplied
		if(userDtoTemplate.getUserPermission() != null) {
			// Stores the identifier of the role mapped from the permission; validateCreateUpdate
			// has already rejected permissions whose role is not found, so the role here is not
			// null.
			user.setRoles(getUserRoleFromPermissions(userDtoTemplate.getUserPermission()).getRoleIdentifier());			
		}
		
		// Create and set the audible alerts slot and status popup alerts slot if they don't exist (for backwards compatibility)
		if(user.get(AUDIBLE_ALERT_SLOT) == null) {
			user.add(AUDIBLE_ALERT_SLOT, BBoolean.TRUE);
		}
		if(user.get(STATUS_POPUP_ALERT_SLOT) == null) {
			user.add(STATUS_POPUP_ALERT_SLOT, BBoolean.TRUE);
		}
		
		if(userDtoTemplate.getAudibleAlertsEnabled() != null) {
			user.set(AUDIBLE_ALERT_SLOT, BBoolean.make(userDtoTemplate.getAudibleAlertsEnabled()));
		}
		if(userDtoTemplate.getStatusPopupAlertsEnabled() != null) {
			user.set(STATUS_POPUP_ALERT_SLOT, BBoolean.make(userDtoTemplate.getStatusPopupAlertsEnabled()));
		}
    }
    
    /**
     * A null user means create and a non-null user means update. Checks run in a fixed order and
     * the first failure throws, so the error reported depends on that order.
     */
    private static void validateCreateUpdate(UserDto userDtoTemplate, BUser user){
    	
    	//CREATE VALIDATION
    	if(user == null){
    		//Required fields missing
    		if(StringUtils.isNullOrBlank(userDtoTemplate.getUserName())){
    			throw new InvalidParameterException(MessageKeys.USER_MISSING_USERNAME);
    		}
    		if(StringUtils.isNullOrBlank(userDtoTemplate.getPassword())){
    			throw new InvalidParameterException(MessageKeys.USER_BLANK_PASSWORD);
    		}
    		if(userDtoTemplate.getUserPermission() == null) {
    			throw new InvalidParameterException(MessageKeys.USER_NULL_PERMISSIONS);
    		}
    	}

    	//CREATE/UPDATE VALIDATION THAT CAN BE REUSED
    	//Can't use reserved names
    	if(GUEST_USER_NAME.equalsIgnoreCase(userDtoTemplate.getUserName()) || BACNET_USER_NAME.equalsIgnoreCase(userDtoTemplate.getUserName())){
    		throw new InvalidParameterException(MessageKeys.USER_RESERVED_USERNAME, userDtoTemplate.getUserName());
    	}
    	//admin user cannot be created; only the existing admin user may use the name "admin"
    	if(ADMIN_USER_NAME.equalsIgnoreCase(userDtoTemplate.getUserName())){
    		if(user == null){
        		throw new InvalidParameterException(MessageKeys.USER_RESERVED_USERNAME, userDtoTemplate.getUserName());
    		}else if(!ADMIN_USER_NAME.equalsIgnoreCase(user.getUsername())){
    			throw new InvalidParameterException(MessageKeys.USER_RESERVED_USERNAME, userDtoTemplate.getUserName());
    		}
    	}
    	
    	//Can't have duplicate user names: case INsensitive when adding new user, case sensitive when updating user's username
    	if(!StringUtils.isNullOrBlank(userDtoTemplate.getUserName()) && userExistsCaseInsensitive(userDtoTemplate.getUserName())) {
    		if(user == null) {
    			throw new InvalidParameterException(MessageKeys.USER_USERNAME_EXISTS, userDtoTemplate.getUserName());
    		}else if(!user.getUsername().equalsIgnoreCase(userDtoTemplate.getUserName())) {
        		throw new InvalidParameterException(MessageKeys.USER_USERNAME_EXISTS, userDtoTemplate.getUserName());
    		} else if(!user.getUsername().equals(userDtoTemplate.getUserName()) && user.getUsername().equalsIgnoreCase(userDtoTemplate.getUserName())
    												&& getNiagaraUserCaseSensitive(userDtoTemplate.getUserName()) != null) { // case-insensitive match found (only one),
    																																								//	but user name to be updated for exists
    			throw new InvalidParameterException(MessageKeys.USER_USERNAME_EXISTS, userDtoTemplate.getUserName());
    		}
    	}
    	
    	// getUserRoleFromPermissions returns null when the role service has no role with the
    	// mapped id, so permissions whose role is not set up on the station are rejected here.
    	if(userDtoTemplate.getUserPermission() != null && getUserRoleFromPermissions(userDtoTemplate.getUserPermission()) == null) {
    		throw new InvalidParameterException(MessageKeys.USER_INVALID_PERMISSIONS, userDtoTemplate.getUserPermission().name());
    	}
    	
    	// Password validation.
		if(!StringUtils.isNullOrBlank(userDtoTemplate.getPassword())) {
			// Get default scheme and run password validation
			BUser adminUser = getNiagaraUserCaseSensitive(ADMIN_USER_NAME);
			if(adminUser == null){
				String errorMessage = "Built-in user not found: " + ADMIN_USER_NAME;
				EnvironetLogging.coreError(UserService.class, errorMessage);
				throw new RuntimeException(errorMessage);
			}
			BAuthenticationScheme authScheme = adminUser.getAuthenticationScheme();
			if(authScheme == null){
				String errorMessage = "Authentication scheme not found for built-in user: " + ADMIN_USER_NAME;
				EnvironetLogging.coreError(UserService.class, errorMessage);
				throw new RuntimeException(errorMessage);
			}
			
			// Password update cannot be done for AD/LDAP users
			if(user != null) {
				if(user.getAuthenticationScheme() instanceof BLdapAuthenticationScheme) {
					String errorMessage = "Password cannot be updated for LDAP/AD users.";
					EnvironetLogging.coreError(UserService.class, errorMessage);
					throw new RuntimeException(errorMessage);
				}
			}
			
			validatePassword(userDtoTemplate.getPassword(), authScheme);
		}
		
		// Validate the user full name (only letters, digits, &, ', space, _ and - are allowed)
		if(userFullNameContainsForbiddenCharacters(userDtoTemplate.getFullName())) {
			throw new InvalidParameterException(MessageKeys.INVALID_USER_FULL_NAME);
		}
    	
		// For an existing LDAP user, a supplied field must equal the stored value or the update is
		// rejected. Strings compare ignoring case, so changing only the letter case of a name or
		// email is allowed.
		if(user != null){
			if(user.getAuthenticationScheme() instanceof BLdapAuthenticationScheme){
				//If the LDAP/AD user already exists, provided properties cannot be changed
				if(userDtoTemplate.getUserName() != null && !userDtoTemplate.getUserName().equalsIgnoreCase(user.getUsername())){
					throw new InvalidParameterException(MessageKeys.LDAP_CANNOT_MODIFY_USERNAME, user.getName());
				}
				if(userDtoTemplate.getFullName() != null && !userDtoTemplate.getFullName().equalsIgnoreCase(user.getFullName())){
					throw new InvalidParameterException(MessageKeys.LDAP_CANNOT_MODIFY_FULLNAME, user.getName());
				}
				if(userDtoTemplate.getEmail() != null 
						&& !userDtoTemplate.getEmail().equalsIgnoreCase(user.getEmail()))
				{
					throw new InvalidParameterException(MessageKeys.LDAP_CANNOT_MODIFY_EMAIL, user.getName());
				}
				if(userDtoTemplate.getEnabled() != null 
						&& userDtoTemplate.getEnabled() != user.getEnabled())
				{
					throw new InvalidParameterException(MessageKeys.LDAP_CANNOT_MODIFY_ENABLED, user.getName());
				}
				// Only expirations below this cutoff are compared; a value at or above it passes
				// without comparison.
				if(userDtoTemplate.getExpiration() != null && userDtoTemplate.getExpiration().getTime() < 253402300799999L 
						&& userDtoTemplate.getExpiration().getTime() != user.getExpiration().getMillis())
				{
					throw new InvalidParameterException(MessageKeys.LDAP_CANNOT_MODIFY_EXPIRATION, user.getName());
				}
				// Permissions are only enforced when the user already has roles; an empty role set
				// accepts any permission.
				if(userDtoTemplate.getUserPermission() != null && !user.getRoleSet().isEmpty() && !user.getRoleSet().contains(getUserRoleFromPermissions(userDtoTemplate.getUserPermission())))
				{
					throw new InvalidParameterException(MessageKeys.LDAP_CANNOT_MODIFY_PERMISSIONS, user.getName());
				}
				if(userDtoTemplate.getAutoLogoffPeriod() != null && userDtoTemplate.getAutoLogoffPeriod() != user.getAutoLogoffSettings().getAutoLogoffPeriod().getMillis())
				{
					throw new InvalidParameterException(MessageKeys.LDAP_CANNOT_MODIFY_AUTO_LOGOFF_PERIOD, user.getName());
				}
				if(userDtoTemplate.getAutoLogoffEnabled() != null && userDtoTemplate.getAutoLogoffEnabled() != user.getAutoLogoffSettings().getAutoLogoffEnabled())
				{
					throw new InvalidParameterException(MessageKeys.LDAP_CANNOT_MODIFY_AUTO_LOGOFF_ENABLED, user.getName());
				}
			}
		}
    }
    
    /**
     * Null permissions give null without contacting the role service. Otherwise the result is
     * whatever the role service returns for the mapped id, which may be null.
     */
    public static BIRole getUserRoleFromPermissions(UserPermission permissions) {
    	BIRole userRole = null;
    	if(permissions != null) {
    		BRoleService roleService = (BRoleService)Sys.getService(BRoleService.TYPE);
    		switch(permissions) {
    		case READ_WRITE:
    			userRole = roleService.getRole(READ_WRITE_ROLE_ID);
    			break;
    		case READ_ACK:
    			userRole = roleService.getRole(READ_ACK_ROLE_ID);
    			break;
    		case READ_ONLY:
    			userRole = roleService.getRole(READ_ONLY_ROLE_ID);
    			break;
			default:
				break;
    		}
		}
		return userRole;
    }
    
    /**
     * Schemes that are not password schemes skip validation entirely.
     */
    private static void validatePassword(String password, BAuthenticationScheme authenticationScheme) {
    	if(authenticationScheme instanceof BPasswordAuthenticationScheme) {
			final BPasswordAuthenticationScheme passAuthScheme = (BPasswordAuthenticationScheme) authenticationScheme;
			try {
				// Only validate the Latin characters if the password contains at least one of them. Otherwise, we'll just check the length.
				if(StringUtils.containsAnyLatinCharacters(password) || StringUtils.containsAnyDigits(password) || StringUtils.containsOnlyPunctuation(password)) {
					passAuthScheme.checkPassword(password);
				} else {
					if(password.length() < passAuthScheme.getGlobalPasswordConfiguration().getPasswordStrength().getMinimumLength()) {
						throw new Exception("Non-Latin password does not meet minimum length requirement.");
					}
				}
			} catch(Exception e) {
				final BPasswordStrength passwordStrength = passAuthScheme.getGlobalPasswordConfiguration().getPasswordStrength();
				final int length = passwordStrength.getMinimumLength();
				final int digits = passwordStrength.getMinimumDigits();
				final int lower = passwordStrength.getMinimumLowerCase();
				final int upper = passwordStrength.getMinimumUpperCase();
				final int special = passwordStrength.getMinimumSpecial();
				throw new InvalidParameterException(MessageKeys.USER_INVALID_PASSWORD, e, length, digits, lower, upper, special);
			}
    	}
    }
	
	/**
	 * Guest and BACnet give null, the same as not found. A missing user service is logged and also
	 * gives null, so callers report not found rather than a service error.
	 */
	private static BUser getNiagaraUserCaseSensitive(String userName){
		
		if(GUEST_USER_NAME.equalsIgnoreCase(userName) || BACNET_USER_NAME.equalsIgnoreCase(userName)){
			return null;
		}
		
		BUser user = null;
		try{
			BUserService userService = (BUserService)Sys.getService(BUserService.TYPE);
			
			user = userService.getUser(userName);
			
			// Create and set the audible alerts slot and status popup alerts slot if they don't exist (for backwards compatibility)
			if(user != null) {
				if(user.get(AUDIBLE_ALERT_SLOT) == null) {
					user.add(AUDIBLE_ALERT_SLOT, BBoolean.TRUE);
				}
				if(user.get(STATUS_POPUP_ALERT_SLOT) == null) {
					user.add(STATUS_POPUP_ALERT_SLOT, BBoolean.TRUE);
				}
			}
			
		}catch(ServiceNotFoundException e){
			EnvironetLogging.coreError("Cannot find User Service", e);
		}
		return user;
	}
	
	/**
	 * A linear scan over every user; getUsername is compared ignoring case, so "ALICE" matches
	 * "alice". Guest and BACnet are not skipped here.
	 */
	private static boolean userExistsCaseInsensitive(String userName){
		BUserService userService = (BUserService)Sys.getService(BUserService.TYPE);
		
		BUser[] userArray = (BUser[]) userService.getChildren(BUser.class);
		for(BUser user: userArray) {
			if(userName.equalsIgnoreCase(user.getUsername())) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Does nothing until the distributed map service is initialized. A null query is passed to
	 * getUsers to take every listed user.
	 */
	public static void updateUserCache(){
		if(ImdgService.isInitialized()){
			QueryResult<UserDto> users = getUsers(null, null);
			
			ImdgService imdgService = ImdgService.getInstance();
			
			Map<String, String> userAuthCache = imdgService.getMap(DistributedMapName.USER_AUTH_SCHEME);
			
			for(UserDto user : users.getResults()){
				// Users whose scheme is neither digest nor LDAP have no DTO scheme and are never
				// written.
				if(user.getAuthenticationScheme() == null){
					continue;
				}
				// Writes only when the entry is missing or holds a different scheme name; map
				// entries for users no longer listed are left as they are.
				if(userAuthCache.containsKey(user.getUserName())){
					if(!userAuthCache.get(user.getUserName()).equals(user.getAuthenticationScheme().name())){
						imdgService.setMapValue(DistributedMapName.USER_AUTH_SCHEME, user.getUserName(), user.getAuthenticationScheme().name());
					}
				}else{
					imdgService.setMapValue(DistributedMapName.USER_AUTH_SCHEME, user.getUserName(), user.getAuthenticationScheme().name());
				}
			}
		}
	}
	
	/**
	 * Validate a user's full name, it may only contain letters, digits, &amp;, ', space, _ and -
	 * 
	 * @param userFullName the full name to check, may be null
	 * @return true if the full name contains any other character
	 */
	private static boolean userFullNameContainsForbiddenCharacters(final String userFullName) {
		// The negated class finds any character outside the allowed set. For example,
		// "O'Brien-Smith" does not match, but "Ann.Lee" matches on the dot.
		final String regex = ".*[^a-zA-Z0-9&\' _-].*";
		
		return userFullName != null && userFullName.matches(regex);
	}
}
