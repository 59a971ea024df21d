/*
 * Carries out password reset and retrieval against the account store, records each step in the
 * user audit, and keeps the caller of the current XML-RPC call in thread-local fields. The server
 * start fills username, ipAddress and errorMessage on the serving thread before a handler runs,
 * and the getters read them back on that same thread. Every operation answers with a Hashtable
 * holding a localized "message" and a "resultCode": 0 on success, 8 on any refusal or failure.
 */
package com.adventnet.passtrix.utils;

import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PersistenceHandler;

import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Map;

/**
 * The password operations behind the Passwords handler, and the caller of the current call. The
 * start sets username, ipAddress and errorMessage on the thread that serves each call.
 */
public class PMPAPIUtils
{
    /**
     * Set per request from the HTTP basic user name, before the handler instance is created.
     */
    public static final ThreadLocal<String> username = new ThreadLocal<String>();
    /**
     * Set once per connection from the socket's remote address, so every later call served on that
     * connection's thread reads the same value.
     */
    public static final ThreadLocal<String> ipAddress = new ThreadLocal<String>();
    /** Null when the caller's API user name and password are accepted. */
    public static final ThreadLocal<String> errorMessage = new ThreadLocal<String>();

    /**
     * The set holds 62 letters and digits; the random reset draws each of its 16 characters
     * uniformly from it.
     */
    private static final String PASSWORD_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    public static String getUsername()
    {
        return username.get();
    }

    public static String getIpAddress()
    {
        return ipAddress.get();
    }

    public static String getErrorMessage()
    {
        return errorMessage.get();
    }

    /**
     * Stores newPassword for the account, audits the change and, when updateRemote is set, hands
     * the password to the target system.
     */
    public static Map<String, Object> reset(final String resourceName, final String accountName, final String newPassword, final String reason, final String apiUserName, final String clientIP, final Boolean updateRemote, final String helpdeskRequestId)
    {
        // An unknown pair is refused before anything is written, so reset never adds new accounts
        // to the store.
        if(PersistenceHandler.getPassword(resourceName, accountName) == null)
        {
            return result("java.PMPAPIUtils.Resource_or_account_not_found", 8);
        }
        try
        {
            // The store is written before the audit and the remote change; an exception from any
            // of the three ends in the Operation_failed result.
            PersistenceHandler.setPassword(resourceName, accountName, newPassword);
            PersistenceHandler.userAudit(apiUserName, resourceName + "/" + accountName, clientIP, AuditConstants.passwordChanged, withHelpdeskId(reason, helpdeskRequestId));
            if(updateRemote)
            {
                RemotePasswordReset.reset(resourceName, accountName, newPassword);
            }
            return result("java.PMPAPIUtils.Password_changed", 0);
        }
        catch(final Exception ex)
        {
            ex.printStackTrace();
            return result("java.PMPAPIUtils.Operation_failed", 8);
        }
    }

    /**
     * Same as the other reset, with a new random password of letters and digits.
     */
    public static Map<String, Object> reset(final String resourceName, final String accountName, final String reason, final String apiUserName, final String clientIP, final Boolean updateRemote, final String helpdeskRequestId)
    {
        // For example, random.nextInt(62) returning 0 picks 'A' and returning 61 picks '9';
        // sixteen draws give a password matching [A-Za-z0-9]{16}.
        final char[] password = new char[16];
        for(int i = 0; i < password.length; i++)
        {
            password[i] = PASSWORD_CHARACTERS.charAt(random.nextInt(PASSWORD_CHARACTERS.length()));
        }
        return reset(resourceName, accountName, new String(password), reason, apiUserName, clientIP, updateRemote, helpdeskRequestId);
    }

    /**
     * Audits the retrieval and returns the account's password under "password".
     */
    public static Map<String, Object> retrieve(final String resourceName, final String accountName, final String reason, final String helpdeskId, final String apiUserName, final String clientIP)
    {
        // The lookup comes before the audit, so an unknown account gets no Password Retrieved
        // record.
        final String password = PersistenceHandler.getPassword(resourceName, accountName);
        if(password == null)
        {
            return result("java.PMPAPIUtils.Resource_or_account_not_found", 8);
        }
        try
        {
            PersistenceHandler.userAudit(apiUserName, resourceName + "/" + accountName, clientIP, AuditConstants.passwordRetrieved, withHelpdeskId(reason, helpdeskId));
            final Map<String, Object> ret = result("java.PMPAPIUtils.Password_retrieved", 0);
            ret.put("password", password);
            return ret;
        }
        catch(final Exception ex)
        {
            ex.printStackTrace();
            return result("java.PMPAPIUtils.Operation_failed", 8);
        }
    }

    /**
     * Hashtable rejects null values, so messageKey must exist in messages.properties; otherwise
     * getMsg returns null and put throws NullPointerException.
     */
    private static Map<String, Object> result(final String messageKey, final int code)
    {
        Map<String, Object> ret = new Hashtable<String, Object>();
        ret.put("message", I18NUserUtil.getMsg(messageKey));
        ret.put("resultCode", code);
        return ret;
    }

    /**
     * For example, reason "rotation" with id "HD-7" gives "rotation (helpdesk id HD-7)", while a
     * null or empty id leaves the reason unchanged.
     */
    private static String withHelpdeskId(final String reason, final String helpdeskId)
    {
        return helpdeskId == null || helpdeskId.isEmpty() ? reason : reason + " (helpdesk id " + helpdeskId + ")";
    }
}
