/*
 * Authenticates users as a JAAS login module by checking their name and password against a Niagara
 * server, then attaches a user principal and role principals to the subject. JAAS calls
 * initialize, then login, then commit or abort, and logout later. login stores the normalized
 * username, the password and a fresh group list, and commit relies on all three. The Niagara
 * session id obtained during login is copied into the UserPrincipal and is later used by logout.
 * loginAsAdmin is a separate path: it logs in with the configured admin credentials and only sets
 * EvoContext.
 */
package com.fendenex.environet.evo.security;

import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto;
import com.fendenex.environet.evo.admin.svc.ConfigurationService;
import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.logging.EvoLogger;
import com.fendenex.environet.evo.system.jaxrs.dto.UserDto;
import com.fendenex.environet.evo.user.svc.UserService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.springframework.context.ApplicationContext;

public class EnvironetLoginModule implements LoginModule {
    /**
     * Shared by every instance and set through setApplicationContext, because JAAS creates modules
     * through the no-arg constructor and cannot inject beans.
     */
    private static ApplicationContext applicationContext;
    private final ConfigurationService configurationService;
    private final NiagaraClient niagaraClient;
    private final UserService userService;

    public static final String SECURITY_ROLE = "EnvironetUser";

    /**
     * Set to null at the start of each Niagara login attempt and to the returned id when the
     * attempt succeeds.
     */
    private String niagaraSessionId = "";

    private Subject subject;
    private CallbackHandler handler;
    private UserPrincipal userPrincipal;
    private RolePrincipal rolePrincipal;

    private String username;
    private String password;
    private List<String> userGroups;

    private static final String USERNAME_FORM_ID = "username";
    private static final String PASSWORD_FORM_ID = "password";

    /**
     * Throws NullPointerException if setApplicationContext has not run yet, since the beans are
     * looked up in the static context.
     */
    public EnvironetLoginModule() {
        configurationService = applicationContext.getBean(ConfigurationService.class);
        userService = applicationContext.getBean(UserService.class);
        niagaraClient = applicationContext.getBean(NiagaraClient.class);
    }

    @Override
    public boolean abort() {
        return false;
    }

    @Override
    public boolean commit() throws LoginException {
        // userGroups is created in login, so commit has to follow login; every authenticated user
        // gets the fixed EnvironetUser role.
        userGroups.add(SECURITY_ROLE);
        userPrincipal = new UserPrincipal(username, password);
        userPrincipal.setNiagaraSessionId(niagaraSessionId);

        //assign current user to the context
        EvoContext.setUserPrincipal(userPrincipal);

        //Check that the user is not a Tenant user and has permission to login.
        UserDto userDto = userService.getUser(username);
        // The principal is already in EvoContext at this point; the exception carries a localized
        // message whose key is chosen for this particular user.
        if (userService.isTenant(userDto)) {
            EvoLogger.warning("Tenant users do not have permission to login to Evo.");

            throw new LoginException(LocaleService.formatMessage(userService.getPermissionDeniedMessageKey(userDto)));
        }

        //Compile the remaining user info from the UserDto to assign to the context.
        userPrincipal.setNiagaraUser(userDto);

        // Assign all matching roles to the current subject
        subject.getPrincipals().add(userPrincipal);
        // login starts with an empty list and commit adds only EnvironetUser, so this loop adds
        // exactly one RolePrincipal.
        for (String groupName : userGroups) {
            rolePrincipal = new RolePrincipal(groupName);
            subject.getPrincipals().add(rolePrincipal);
        }
        return true;
    }

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        this.handler = callbackHandler;
    }

    @Override
    public boolean login() throws LoginException {
        final Callback[] callbacks = new Callback[2];
        callbacks[0] = new NameCallback("username");
        callbacks[1] = new PasswordCallback("password", true);

        final boolean isSuccessfulLogin;
        final String name;
        final String pass;
        try {
            handler.handle(callbacks);
            name = ((NameCallback) callbacks[0]).getName();
            pass = String.valueOf(((PasswordCallback) callbacks[1]).getPassword());

            // A rejected Niagara login returns false rather than throwing, so login reports that
            // failure through its return value.
            isSuccessfulLogin = loginNiagaraServer(name, pass);
        } catch (UnsupportedCallbackException e) {
            throw new LoginException("Login failed due to login callback failure." + e);
        } catch (Exception e) {
            // Handler failures other than unsupported callbacks, such as IOException, land here
            // and are reported as Niagara communication failures.
            throw new LoginException("Login failed due to Niagara communication failure." + e);
        }
        // Digest-authenticated names keep their case; every other name is lowercased (for example
        // "JSmith" becomes "jsmith") before commit looks the user up.
        if (niagaraClient.isAuthenticationDigest(name)) {
            username = name;
        } else {
            username = name.toLowerCase();
        }
        password = pass;
        // A fresh list for each login keeps groups from an earlier attempt on the same instance
        // out of commit.
        userGroups = new ArrayList<>();
        return isSuccessfulLogin;
    }

    @Override
    public boolean logout() {
        // A failed Niagara logout is only logged; the principals are still removed and logout
        // still returns true.
        try {
            logoutNiagara();
        } catch (IOException e) {
            EvoLogger.warning("Logout from Niagara failed.", e);
        }
        subject.getPrincipals().remove(userPrincipal);
        subject.getPrincipals().remove(rolePrincipal);
        return true;
    }

    /**
     * Clears the session id first so a failed attempt cannot leave an earlier id behind. A
     * LoginException from the client means failure, and any other exception propagates to the
     * caller.
     */
    private boolean loginNiagaraServer(final String username, final String password) {
        niagaraSessionId = null;
        try {
            niagaraSessionId = niagaraClient.loginNiagara(username, password);
        } catch (LoginException ignore) {
            // We'll just return false if we couldn't log in
        }

        return niagaraSessionId != null;
    }

    private void logoutNiagara() throws IOException {
        niagaraClient.logoutNiagara(niagaraSessionId);
    }

    public void loginAsAdmin() throws LoginException {
        loginAsAdmin(true);
    }

    /**
     * Overwrites this instance's username and password with the configured admin credentials. With
     * retry, a failed first attempt is followed by a 10-second pause and one more attempt, and
     * only a second failure throws. Without retry, a failure is not reported to the caller.
     */
    public void loginAsAdmin(boolean withRetry) throws LoginException {
        final ConfigurationDto configurationDto = configurationService.getConfiguration();
        final String adminUserName = configurationDto.getNiagaraAdminUserName();
        final String adminPassword = configurationDto.getNiagaraAdminPassword();
        username = adminUserName;
        password = adminPassword;

        boolean isSuccessfulLogin = isLoggedInAndUserPrincipalSet();
        if (withRetry && !isSuccessfulLogin) {
            EvoLogger.warning("Retry doing login...");
            try {
                // An interrupt only cuts the wait short; the second attempt still runs.
                Thread.sleep(10_000L);
            } catch (InterruptedException e) {
                EvoLogger.warning("Thread.sleep failed !");
            }
            isSuccessfulLogin = isLoggedInAndUserPrincipalSet();
            if (!isSuccessfulLogin) {
                throw new LoginException("Login failed due to Niagara communication failure");
            }
        }
    }

    /**
     * Unlike commit, this puts only a principal carrying the session id into EvoContext; it adds
     * no Niagara user data and changes no subject.
     */
    private boolean isLoggedInAndUserPrincipalSet() {
        final boolean isLoggedIn = loginNiagaraServer(username, password);
        if (isLoggedIn) {
            final UserPrincipal principal = new UserPrincipal(username, password);
            principal.setNiagaraSessionId(niagaraSessionId);
            EvoContext.setUserPrincipal(principal);
            return true;
        }
        return false;
    }

    public static void setApplicationContext(ApplicationContext applicationContext) {
        EnvironetLoginModule.applicationContext = applicationContext;
    }
}
