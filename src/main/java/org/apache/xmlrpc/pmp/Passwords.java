/*
 * Handles password update and retrieval requests by screening the caller's text arguments against
 * one script-injection pattern before handing them to PMPAPIUtils. Each method reads the caller's
 * username, IP address and any pending error message from PMPAPIUtils, then scans its text fields.
 * The update methods first refuse to run when ClientUtil.isSlave is set. A pattern hit writes a
 * harmful-content audit entry and returns a rejection. Otherwise a non-null pending error message
 * is returned as the rejection, and only when both are clear does the call reach PMPAPIUtils.reset
 * or PMPAPIUtils.retrieve, whose map is returned unchanged.
 */
package org.apache.xmlrpc.pmp;

import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.utils.PMPAPIUtils;

import java.util.Hashtable;
import java.util.Map;

/**
 * Holds no fields, so each call works only from its arguments plus static state read through
 * ClientUtil and PMPAPIUtils; rejection maps are built fresh per call with keys "message" and
 * "resultCode".
 */
public class Passwords {

    /**
     * Update path that carries an explicit new password; no helpdesk request id is taken, so null
     * is forwarded in that position to reset.
     */
    public Map update(final String resourceName, final String accountName, final String reason, final String newPassword, final Boolean updateRemote)
    {
        // Checked before anything else, so in slave mode no username, address or error message is
        // read, nothing is scanned and nothing is audited. None of the retrieve methods has this
        // check, so they run in either mode.
        if(ClientUtil.isSlave)
        {
            Map<String, Object> ret = new Hashtable<String, Object>();
    		// Code 8 is the resultCode on every rejection path in this class, whether the cause is
    		// slave mode, harmful content or a pending error message, so callers cannot tell the
    		// cause apart by code alone.
    		int code = 8;
    		try
    		{
    			ret.put("message", I18NUserUtil.getMsg("java.Passwords.Operation_is_not_allowed_in"));
    			ret.put("resultCode", code);
    		}
    		catch(final Exception ex)
    		{
    			// If the message lookup or a put throws, the stack trace is printed and the map is
    			// still returned with whatever entries were put before the failure, possibly none,
    			// so resultCode may be missing from it.
    			ex.printStackTrace();
    		}
            return ret;
        }
        // Username and address are read once and reused for both the audit entry and the delegated
        // call, so both record the same caller.
        final String apiUserName = PMPAPIUtils.getUsername();
        final String clientIP = PMPAPIUtils.getIpAddress();
        // Read before scanning but only consulted after it: when a field matches and an error
        // message is also pending, the harmful-content reply wins and is audited.
        final String exceptionMessage = PMPAPIUtils.getErrorMessage();
        String xssMessage = "";
        
        // The same pattern is written out in every method. A change must be made in all seven
        // copies to keep them matching alike.
        final String XSS_REGEX = "(?:\\b(?:(?:type\\b\\W*?\\b(?:text\\b\\W*?\\b(?:j(?:ava)?|ecma|vb)|application\\b\\W*?\\bx-(?:java|vb))script|c(?:opyparentfolder|reatetextrange)|get(?:special|parent)folder)\\b|on(?:(?:mo(?:use(?:o(?:ver|ut)|down|move|up)|ve)|key(?:press|down|up)|c(?:hange|lick)|s(?:elec|ubmi)t|(?:un)?load|dragdrop|resize|focus|blur)\\b\\W*?=|abort\\b)|(?:l(?:owsrc\\b\\W*?\\b(?:(?:java|vb)script|shell)|ivescript)|(?:href|url)\\b\\W*?\\b(?:(?:java|vb)script|shell)|background-image|mocha):|(s|d|u)(?:(?:tyle\\b\\W*=.*\\bexpression\\b\\W*|ettimeout\\b\\W*?)\\(|(rc|ata|rl)\\b\\W*?\\b(?:(?:java|vb)script|shell|http|https):)|a(?:ctivexobject\\b|lert\\b\\W*?\\())|<(?:(?:body\\b.*?\\b(?:backgroun|onloa)d|input\\b.*?\\btype\\b\\W*?\\bimage|script)\\b|!\\[cdata\\[)|(?:\\.(?:(?:execscrip|addimpor)t|(?:fromcharcod|cooki)e|innerhtml)|\\@import)\\b)"; 
        
        // Each field is lowercased before matching so the lowercase pattern also sees upper- or
        // mixed-case input, while xssMessage keeps the text as sent. A null argument makes
        // toLowerCase throw NullPointerException before any check, audit or reply map.
        if(ClientUtil.validateInputFind(XSS_REGEX,resourceName.toLowerCase())) { xssMessage = resourceName;}
        // Later matches are appended after a space. Example: with resourceName "R" clean and
        // accountName "A" and reason "B" both matching, xssMessage becomes " A B"; if resourceName
        // also matched it would be "R A B".
        if(ClientUtil.validateInputFind(XSS_REGEX,accountName.toLowerCase())) { xssMessage = xssMessage + " "+accountName;}
        if(ClientUtil.validateInputFind(XSS_REGEX,reason.toLowerCase())) { xssMessage = xssMessage + " "+reason;}
        
        // Any match leaves xssMessage non-empty, because the first matching field is stored as is
        // and each later one adds at least a space, so an empty string here means no field
        // matched.
        if(!xssMessage.equals(""))
        {
            Map<String, Object> ret = new Hashtable<String, Object>();
    		int code = 8;
    		try
    		{
    			ret.put("message", I18NUserUtil.getMsg("java.Passwords.PMP_detected_harmful_content"));
                ret.put("resultCode", code);
                // The audit line is written only after both map entries are in place, so a failed
                // message lookup skips the audit. Its detail is the localized prefix joined
                // directly to xssMessage, so the two are separated by a space only when
                // resourceName itself was clean.
                PersistenceHandler.userAudit(apiUserName, "N/A", clientIP, AuditConstants.harmfulContentEntered, I18NUserUtil.getMsg("java.Passwords.PMP_detected_harmful_content_in")+xssMessage);
    		}
    		catch(final Exception ex)
    		{
    			ex.printStackTrace();
    		}
            return ret;
        }
        else if(exceptionMessage==null)
        {
        	// Reached only when no field matched and no error message is pending. The map from
        	// reset is returned without change, and null fills the final position where the
        	// helpdesk overloads pass their request id.
        	return PMPAPIUtils.reset(resourceName, accountName, newPassword, reason, apiUserName, clientIP,updateRemote,null);
		}
		else
        {
            Map<String, Object> ret = new Hashtable<String, Object>();
    		int code = 8;
    		// exceptionMessage is known to be non-null in this branch, which matters because
    		// Hashtable.put throws on a null value. No audit entry is written on this path.
    		ret.put("message", exceptionMessage);
            ret.put("resultCode", code);
            return ret;
        }
    }

    /**
     * Same order of checks as the update that takes a new password, but it delegates to the reset
     * overload without one; what happens to the password then is decided inside PMPAPIUtils.
     */
    public Map update(final String resourceName, final String accountName, final String reason, final Boolean updateRemote)
    {
    	// As in every update overload, slave mode stops the call before any input is read.
    	if(ClientUtil.isSlave)
        {
            Map<String, Object> ret = new Hashtable<String, Object>();
    		int code = 8;
    		try
    		{
    			ret.put("message", I18NUserUtil.getMsg("java.Passwords.Operation_is_not_allowed_in"));
    			ret.put("resultCode", code);
    		}
    		catch(final Exception ex)
    		{
    			ex.printStackTrace();
    		}
            return ret;
        }
        final String apiUserName = PMPAPIUtils.getUsername();
        final String clientIP = PMPAPIUtils.getIpAddress();
        final String exceptionMessage = PMPAPIUtils.getErrorMessage();
        String xssMessage = "";
        
        final String XSS_REGEX = "(?:\\b(?:(?:type\\b\\W*?\\b(?:text\\b\\W*?\\b(?:j(?:ava)?|ecma|vb)|application\\b\\W*?\\bx-(?:java|vb))script|c(?:opyparentfolder|reatetextrange)|get(?:special|parent)folder)\\b|on(?:(?:mo(?:use(?:o(?:ver|ut)|down|move|up)|ve)|key(?:press|down|up)|c(?:hange|lick)|s(?:elec|ubmi)t|(?:un)?load|dragdrop|resize|focus|blur)\\b\\W*?=|abort\\b)|(?:l(?:owsrc\\b\\W*?\\b(?:(?:java|vb)script|shell)|ivescript)|(?:href|url)\\b\\W*?\\b(?:(?:java|vb)script|shell)|background-image|mocha):|(s|d|u)(?:(?:tyle\\b\\W*=.*\\bexpression\\b\\W*|ettimeout\\b\\W*?)\\(|(rc|ata|rl)\\b\\W*?\\b(?:(?:java|vb)script|shell|http|https):)|a(?:ctivexobject\\b|lert\\b\\W*?\\())|<(?:(?:body\\b.*?\\b(?:backgroun|onloa)d|input\\b.*?\\btype\\b\\W*?\\bimage|script)\\b|!\\[cdata\\[)|(?:\\.(?:(?:execscrip|addimpor)t|(?:fromcharcod|cooki)e|innerhtml)|\\@import)\\b)"; 
        
        if(ClientUtil.validateInputFind(XSS_REGEX,resourceName.toLowerCase())) { xssMessage = resourceName;}
        if(ClientUtil.validateInputFind(XSS_REGEX,accountName.toLowerCase())) { xssMessage = xssMessage + " "+accountName;}
        if(ClientUtil.validateInputFind(XSS_REGEX,reason.toLowerCase())) { xssMessage = xssMessage + " "+reason;}
        
        if(!xssMessage.equals(""))
        {
            Map<String, Object> ret = new Hashtable<String, Object>();
    		int code = 8;
    		try
    		{
    			ret.put("message", I18NUserUtil.getMsg("java.Passwords.PMP_detected_harmful_content"));
                ret.put("resultCode", code);
                PersistenceHandler.userAudit(apiUserName, "N/A", clientIP, AuditConstants.harmfulContentEntered, I18NUserUtil.getMsg("java.Passwords.PMP_detected_harmful_content_in")+xssMessage);
    		}
    		catch(final Exception ex)
    		{
    			ex.printStackTrace();
    		}
            return ret;
        }
        else if(exceptionMessage==null)
        {
        	// Argument order follows the reset overload: reason comes before the caller's username
        	// and address, and null again fills the helpdesk position.
        	return PMPAPIUtils.reset(resourceName, accountName, reason, apiUserName, clientIP,updateRemote,null);
		}
		else
        {
            Map<String, Object> ret = new Hashtable<String, Object>();
    		int code = 8;
    		ret.put("message", exceptionMessage);
            ret.put("resultCode", code);
            return ret;
        }
    }

    /**
     * Adds a helpdesk request id, which is scanned like the other text fields and forwarded to
     * reset in place of null.
     */
    public Map update(final String resourceName, final String accountName, final String reason, final String newPassword, final Boolean updateRemote,String helpdeskRequestId)
    {
        if(ClientUtil.isSlave)
        {
            Map<String, Object> ret = new Hashtable<String, Object>();
    		int code = 8;
    		try
    		{
    			ret.put("message", I18NUserUtil.getMsg("java.Passwords.Operation_is_not_allowed_in"));
    			ret.put("resultCode", code);
    		}
    		catch(final Exception ex)
    		{
    			ex.printStackTrace();
    		}
            return ret;
        }
        final String apiUserName = PMPAPIUtils.getUsername();
        final String clientIP = PMPAPIUtils.getIpAddress();
        final String exceptionMessage = PMPAPIUtils.getErrorMessage();
        String xssMessage = "";
        
        final String XSS_REGEX = "(?:\\b(?:(?:type\\b\\W*?\\b(?:text\\b\\W*?\\b(?:j(?:ava)?|ecma|vb)|application\\b\\W*?\\bx-(?:java|vb))script|c(?:opyparentfolder|reatetextrange)|get(?:special|parent)folder)\\b|on(?:(?:mo(?:use(?:o(?:ver|ut)|down|move|up)|ve)|key(?:press|down|up)|c(?:hange|lick)|s(?:elec|ubmi)t|(?:un)?load|dragdrop|resize|focus|blur)\\b\\W*?=|abort\\b)|(?:l(?:owsrc\\b\\W*?\\b(?:(?:java|vb)script|shell)|ivescript)|(?:href|url)\\b\\W*?\\b(?:(?:java|vb)script|shell)|background-image|mocha):|(s|d|u)(?:(?:tyle\\b\\W*=.*\\bexpression\\b\\W*|ettimeout\\b\\W*?)\\(|(rc|ata|rl)\\b\\W*?\\b(?:(?:java|vb)script|shell|http|https):)|a(?:ctivexobject\\b|lert\\b\\W*?\\())|<(?:(?:body\\b.*?\\b(?:backgroun|onloa)d|input\\b.*?\\btype\\b\\W*?\\bimage|script)\\b|!\\[cdata\\[)|(?:\\.(?:(?:execscrip|addimpor)t|(?:fromcharcod|cooki)e|innerhtml)|\\@import)\\b)"; 
        
        if(ClientUtil.validateInputFind(XSS_REGEX,resourceName.toLowerCase())) { xssMessage = resourceName;}
        if(ClientUtil.validateInputFind(XSS_REGEX,accountName.toLowerCase())) { xssMessage = xssMessage + " "+accountName;}
        if(ClientUtil.validateInputFind(XSS_REGEX,reason.toLowerCase())) { xssMessage = xssMessage + " "+reason;}
        // helpdeskRequestId must be non-null here, since it is lowercased like the others. Callers
        // without one use the five-argument overload, which neither scans nor sends a request id.
        if(ClientUtil.validateInputFind(XSS_REGEX,helpdeskRequestId.toLowerCase())) { xssMessage = xssMessage + " "+helpdeskRequestId;}
        
        if(!xssMessage.equals(""))
        {
            Map<String, Object> ret = new Hashtable<String, Object>();
    		int code = 8;
    		try
    		{
    			ret.put("message", I18NUserUtil.getMsg("java.Passwords.PMP_detected_harmful_content"));
                ret.put("resultCode", code);
                PersistenceHandler.userAudit(apiUserName, "N/A", clientIP, AuditConstants.harmfulContentEntered, I18NUserUtil.getMsg("java.Passwords.PMP_detected_harmful_content_in")+xssMessage);
    		}
    		catch(final Exception ex)
    		{
    			ex.printStackTrace();
    		}
            return ret;
        }
        else if(exceptionMessage==null)
        {
        	// The only difference from the first update's delegation is the request id in the last
        	// position.
        	return PMPAPIUtils.reset(resourceName, accountName, newPassword, reason, apiUserName, clientIP,updateRemote,helpdeskRequestId);
		}
		else
        {
            Map<String, Object> ret = new Hashtable<String, Object>();
    		int code = 8;
    		ret.put("message", exceptionMessage);
            ret.put("resultCode", code);
            return ret;
        }
    }

    /**
     * Combines the reset without a new password with a scanned helpdesk request id; the checks run
     * in the same order as the other updates.
     */
    public Map update(final String resourceName, final String accountName, final String reason, final Boolean updateRemote,String helpdeskRequestId)
    {
    	if(ClientUtil.isSlave)
        {
            Map<String, Object> ret = new Hashtable<String, Object>();
    		int code = 8;
    		try
    		{
    			ret.put("message", I18NUserUtil.getMsg("java.Passwords.Operation_is_not_allowed_in"));
    			ret.put("resultCode", code);
    		}
    		catch(final Exception ex)
    		{
    			ex.printStackTrace();
    		}
            return ret;
        }
        final String apiUserName = PMPAPIUtils.getUsername();
        final String clientIP = PMPAPIUtils.getIpAddress();
        final String exceptionMessage = PMPAPIUtils.getErrorMessage();
        String xssMessage = "";
        
        final String XSS_REGEX = "(?:\\b(?:(?:type\\b\\W*?\\b(?:text\\b\\W*?\\b(?:j(?:ava)?|ecma|vb)|application\\b\\W*?\\bx-(?:java|vb))script|c(?:opyparentfolder|reatetextrange)|get(?:special|parent)folder)\\b|on(?:(?:mo(?:use(?:o(?:ver|ut)|down|move|up)|ve)|key(?:press|down|up)|c(?:hange|lick)|s(?:elec|ubmi)t|(?:un)?load|dragdrop|resize|focus|blur)\\b\\W*?=|abort\\b)|(?:l(?:owsrc\\b\\W*?\\b(?:(?:java|vb)script|shell)|ivescript)|(?:href|url)\\b\\W*?\\b(?:(?:java|vb)script|shell)|background-image|mocha):|(s|d|u)(?:(?:tyle\\b\\W*=.*\\bexpression\\b\\W*|ettimeout\\b\\W*?)\\(|(rc|ata|rl)\\b\\W*?\\b(?:(?:java|vb)script|shell|http|https):)|a(?:ctivexobject\\b|lert\\b\\W*?\\())|<(?:(?:body\\b.*?\\b(?:backgroun|onloa)d|input\\b.*?\\btype\\b\\W*?\\bimage|script)\\b|!\\[cdata\\[)|(?:\\.(?:(?:execscrip|addimpor)t|(?:fromcharcod|cooki)e|innerhtml)|\\@import)\\b)"; 
        
        if(ClientUtil.validateInputFind(XSS_REGEX,resourceName.toLowerCase())) { xssMessage = resourceName;}
        if(ClientUtil.validateInputFind(XSS_REGEX,accountName.toLowerCase())) { xssMessage = xssMessage + " "+accountName;}
        if(ClientUtil.validateInputFind(XSS_REGEX,reason.toLowerCase())) { xssMessage = xssMessage + " "+reason;}
        // A match on the request id alone gives xssMessage a leading space, e.g. " X" for a
        // request id "X".
        if(ClientUtil.validateInputFind(XSS_REGEX,helpdeskRequestId.toLowerCase())) { xssMessage = xssMessage + " "+helpdeskRequestId;}
        
        if(!xssMessage.equals(""))
        {
            Map<String, Object> ret = new Hashtable<String, Object>();
    		int code = 8;
    		try
    		{
    			ret.put("message", I18NUserUtil.getMsg("java.Passwords.PMP_detected_harmful_content"));
                ret.put("resultCode", code);
                PersistenceHandler.userAudit(apiUserName, "N/A", clientIP, AuditConstants.harmfulContentEntered, I18NUserUtil.getMsg("java.Passwords.PMP_detected_harmful_content_in")+xssMessage);
    		}
    		catch(final Exception ex)
    		{
    			ex.printStackTrace();
    		}
            return ret;
        }
        else if(exceptionMessage==null)
        {
        	// The request id takes the final position, after updateRemote.
        	return PMPAPIUtils.reset(resourceName, accountName, reason, apiUserName, clientIP,updateRemote,helpdeskRequestId);
		}
		else
        {
            Map<String, Object> ret = new Hashtable<String, Object>();
    		int code = 8;
    		ret.put("message", exceptionMessage);
            ret.put("resultCode", code);
            return ret;
        }
    }
    
    /**
     * Retrieval with both a reason and a helpdesk id. It has no slave-mode guard, so the first
     * step is reading the caller's identity and any pending error message.
     */
    public Map retrieve(final String resourceName, final String accountName,final String reason,final String helpdeskId)
    {
        final String apiUserName = PMPAPIUtils.getUsername();
        final String clientIP = PMPAPIUtils.getIpAddress();
        final String exceptionMessage = PMPAPIUtils.getErrorMessage();
        String xssMessage = "";
       
        final String XSS_REGEX = "(?:\\b(?:(?:type\\b\\W*?\\b(?:text\\b\\W*?\\b(?:j(?:ava)?|ecma|vb)|application\\b\\W*?\\bx-(?:java|vb))script|c(?:opyparentfolder|reatetextrange)|get(?:special|parent)folder)\\b|on(?:(?:mo(?:use(?:o(?:ver|ut)|down|move|up)|ve)|key(?:press|down|up)|c(?:hange|lick)|s(?:elec|ubmi)t|(?:un)?load|dragdrop|resize|focus|blur)\\b\\W*?=|abort\\b)|(?:l(?:owsrc\\b\\W*?\\b(?:(?:java|vb)script|shell)|ivescript)|(?:href|url)\\b\\W*?\\b(?:(?:java|vb)script|shell)|background-image|mocha):|(s|d|u)(?:(?:tyle\\b\\W*=.*\\bexpression\\b\\W*|ettimeout\\b\\W*?)\\(|(rc|ata|rl)\\b\\W*?\\b(?:(?:java|vb)script|shell|http|https):)|a(?:ctivexobject\\b|lert\\b\\W*?\\())|<(?:(?:body\\b.*?\\b(?:backgroun|onloa)d|input\\b.*?\\btype\\b\\W*?\\bimage|script)\\b|!\\[cdata\\[)|(?:\\.(?:(?:execscrip|addimpor)t|(?:fromcharcod|cooki)e|innerhtml)|\\@import)\\b)"; 
       
        if(ClientUtil.validateInputFind(XSS_REGEX,resourceName.toLowerCase())) { xssMessage = resourceName;}
        if(ClientUtil.validateInputFind(XSS_REGEX,accountName.toLowerCase())) { xssMessage = xssMessage + " "+accountName;}
        if(ClientUtil.validateInputFind(XSS_REGEX,reason.toLowerCase())) { xssMessage = xssMessage + " "+reason;}
        // helpdeskId is lowercased like the other fields, so a null value throws before any reply
        // is built.
        if(ClientUtil.validateInputFind(XSS_REGEX,helpdeskId.toLowerCase())) { xssMessage = xssMessage + " "+helpdeskId;}
        
        if(!xssMessage.equals(""))
        {
            Map<String, Object> ret = new Hashtable<String, Object>();
    		int code = 8;
    		try
    		{
    			ret.put("message", I18NUserUtil.getMsg("java.Passwords.PMP_detected_harmful_content"));
                ret.put("resultCode", code);
                PersistenceHandler.userAudit(apiUserName, "N/A", clientIP, AuditConstants.harmfulContentEntered, I18NUserUtil.getMsg("java.Passwords.PMP_detected_harmful_content_in")+xssMessage);
    		}
    		catch(final Exception ex)
    		{
    			ex.printStackTrace();
    		}
            return ret;
        }
        else if(exceptionMessage==null)
        {
        	// helpdeskId goes fourth, ahead of the caller's username and address, unlike reset,
        	// where identity comes before updateRemote and the request id.
        	return PMPAPIUtils.retrieve(resourceName, accountName, reason, helpdeskId, apiUserName, clientIP);
		}
		else
        {
            Map<String, Object> ret = new Hashtable<String, Object>();
    		int code = 8;
    		ret.put("message", exceptionMessage);
            ret.put("resultCode", code);
            return ret;
        }
    }
    
    /**
     * Retrieval with a reason but no helpdesk id; three fields are scanned instead of four.
     */
    public Map retrieve(final String resourceName, final String accountName,final String reason)
    {
    	final String apiUserName = PMPAPIUtils.getUsername();
        final String clientIP = PMPAPIUtils.getIpAddress();
        final String exceptionMessage = PMPAPIUtils.getErrorMessage();
        String xssMessage = "";
       
        final String XSS_REGEX = "(?:\\b(?:(?:type\\b\\W*?\\b(?:text\\b\\W*?\\b(?:j(?:ava)?|ecma|vb)|application\\b\\W*?\\bx-(?:java|vb))script|c(?:opyparentfolder|reatetextrange)|get(?:special|parent)folder)\\b|on(?:(?:mo(?:use(?:o(?:ver|ut)|down|move|up)|ve)|key(?:press|down|up)|c(?:hange|lick)|s(?:elec|ubmi)t|(?:un)?load|dragdrop|resize|focus|blur)\\b\\W*?=|abort\\b)|(?:l(?:owsrc\\b\\W*?\\b(?:(?:java|vb)script|shell)|ivescript)|(?:href|url)\\b\\W*?\\b(?:(?:java|vb)script|shell)|background-image|mocha):|(s|d|u)(?:(?:tyle\\b\\W*=.*\\bexpression\\b\\W*|ettimeout\\b\\W*?)\\(|(rc|ata|rl)\\b\\W*?\\b(?:(?:java|vb)script|shell|http|https):)|a(?:ctivexobject\\b|lert\\b\\W*?\\())|<(?:(?:body\\b.*?\\b(?:backgroun|onloa)d|input\\b.*?\\btype\\b\\W*?\\bimage|script)\\b|!\\[cdata\\[)|(?:\\.(?:(?:execscrip|addimpor)t|(?:fromcharcod|cooki)e|innerhtml)|\\@import)\\b)"; 
       
        if(ClientUtil.validateInputFind(XSS_REGEX,resourceName.toLowerCase())) { xssMessage = resourceName;}
        if(ClientUtil.validateInputFind(XSS_REGEX,accountName.toLowerCase())) { xssMessage = xssMessage + " "+accountName;}
        if(ClientUtil.validateInputFind(XSS_REGEX,reason.toLowerCase())) { xssMessage = xssMessage + " "+reason;}
        
        if(!xssMessage.equals(""))
        {
            Map<String, Object> ret = new Hashtable<String, Object>();
    		int code = 8;
    		try
    		{
    			ret.put("message", I18NUserUtil.getMsg("java.Passwords.PMP_detected_harmful_content"));
                ret.put("resultCode", code);
                PersistenceHandler.userAudit(apiUserName, "N/A", clientIP, AuditConstants.harmfulContentEntered, I18NUserUtil.getMsg("java.Passwords.PMP_detected_harmful_content_in")+xssMessage);
    		}
    		catch(final Exception ex)
    		{
    			ex.printStackTrace();
    		}
            return ret;
        }
        else if(exceptionMessage==null)
        {
        	// An empty string, not null, fills the helpdesk position, unlike the update overloads,
        	// which forward null when they have no request id; it is not scanned.
        	return PMPAPIUtils.retrieve(resourceName, accountName, reason, "", apiUserName, clientIP);
		}
		else
        {
            Map<String, Object> ret = new Hashtable<String, Object>();
    		int code = 8;
    		ret.put("message", exceptionMessage);
            ret.put("resultCode", code);
            return ret;
        }
    }
    
    
    /**
     * Only the two names are supplied and scanned; reason and helpdesk id are both sent to
     * retrieve as empty strings.
     */
    public Map retrieve(final String resourceName, final String accountName)
    {
    	final String apiUserName = PMPAPIUtils.getUsername();
        final String clientIP = PMPAPIUtils.getIpAddress();
        final String exceptionMessage = PMPAPIUtils.getErrorMessage();
        String xssMessage = "";
       
        final String XSS_REGEX = "(?:\\b(?:(?:type\\b\\W*?\\b(?:text\\b\\W*?\\b(?:j(?:ava)?|ecma|vb)|application\\b\\W*?\\bx-(?:java|vb))script|c(?:opyparentfolder|reatetextrange)|get(?:special|parent)folder)\\b|on(?:(?:mo(?:use(?:o(?:ver|ut)|down|move|up)|ve)|key(?:press|down|up)|c(?:hange|lick)|s(?:elec|ubmi)t|(?:un)?load|dragdrop|resize|focus|blur)\\b\\W*?=|abort\\b)|(?:l(?:owsrc\\b\\W*?\\b(?:(?:java|vb)script|shell)|ivescript)|(?:href|url)\\b\\W*?\\b(?:(?:java|vb)script|shell)|background-image|mocha):|(s|d|u)(?:(?:tyle\\b\\W*=.*\\bexpression\\b\\W*|ettimeout\\b\\W*?)\\(|(rc|ata|rl)\\b\\W*?\\b(?:(?:java|vb)script|shell|http|https):)|a(?:ctivexobject\\b|lert\\b\\W*?\\())|<(?:(?:body\\b.*?\\b(?:backgroun|onloa)d|input\\b.*?\\btype\\b\\W*?\\bimage|script)\\b|!\\[cdata\\[)|(?:\\.(?:(?:execscrip|addimpor)t|(?:fromcharcod|cooki)e|innerhtml)|\\@import)\\b)"; 
       
        if(ClientUtil.validateInputFind(XSS_REGEX,resourceName.toLowerCase())) { xssMessage = resourceName;}
        // With two fields, xssMessage ends up as resourceName, as a space followed by accountName,
        // or as both joined by a space.
        if(ClientUtil.validateInputFind(XSS_REGEX,accountName.toLowerCase())) { xssMessage = xssMessage + " "+accountName;}
        
        if(!xssMessage.equals(""))
        {
            Map<String, Object> ret = new Hashtable<String, Object>();
    		int code = 8;
    		try
    		{
    			ret.put("message", I18NUserUtil.getMsg("java.Passwords.PMP_detected_harmful_content"));
                ret.put("resultCode", code);
                PersistenceHandler.userAudit(apiUserName, "N/A", clientIP, AuditConstants.harmfulContentEntered, I18NUserUtil.getMsg("java.Passwords.PMP_detected_harmful_content_in")+xssMessage);
    		}
    		catch(final Exception ex)
    		{
    			ex.printStackTrace();
    		}
            // As elsewhere, the rejection is returned even if the audit or message lookup failed
            // inside the try block.
            return ret;
        }
        else if(exceptionMessage==null)
        {
        	// Both empty strings go through unscanned, so this call reaches PMPAPIUtils.retrieve
        	// with the same caller identity as the three- and four-argument forms.
        	return PMPAPIUtils.retrieve(resourceName, accountName, "", "", apiUserName, clientIP);
		}
		else
        {
            // The pending error message is returned under resultCode 8, the same code as a
            // harmful-content rejection.
            Map<String, Object> ret = new Hashtable<String, Object>();
    		int code = 8;
    		ret.put("message", exceptionMessage);
            ret.put("resultCode", code);
            return ret;
        }
    }
    
}
