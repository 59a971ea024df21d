/*
 * Reads a properties settings file, prepares the shared server state and starts an Apache XML-RPC
 * web server exposing the Passwords handler. The slave flag and the account store are set before
 * the server starts, so no call can see them unset. Two anonymous subclasses feed the PMPAPIUtils
 * thread-locals: each connection's thread gets the client IP before serving, and each request gets
 * the basic-auth user name plus an error message chosen by comparing its password to the
 * api.user.NAME entry.
 */
package org.apache.xmlrpc.pmp;

import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.utils.PMPAPIUtils;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory.RequestSpecificProcessorFactoryFactory;
import org.apache.xmlrpc.server.XmlRpcStreamServer;
import org.apache.xmlrpc.util.ThreadPool;
import org.apache.xmlrpc.webserver.Connection;
import org.apache.xmlrpc.webserver.WebServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Properties;

/**
 * Starts the XML-RPC server that serves the Passwords handler. The settings file (the first
 * argument) holds port, slave, data.file, audit.file and one api.user.NAME=PASSWORD line for
 * each API user.
 */
public class PasswordsServer
{
    public static void main(final String[] args) throws Exception
    {
        // args[0] must name the settings file; without it the lookup throws
        // ArrayIndexOutOfBoundsException.
        final WebServer webServer = start(args[0]);
        System.out.println("Passwords XML-RPC server listening on port " + webServer.getPort());
    }

    public static WebServer start(final String settingsFile) throws Exception
    {
        final Properties settings = new Properties();
        try(InputStream in = new FileInputStream(settingsFile))
        {
            settings.load(in);
        }
        // parseBoolean gives false for a missing value or anything other than "true", so an unset
        // slave flag means a primary server.
        ClientUtil.isSlave = Boolean.parseBoolean(settings.getProperty("slave"));
        PersistenceHandler.load(settings.getProperty("data.file"), settings.getProperty("audit.file"));

        // Integer.parseInt throws NumberFormatException when port is missing; port 0, as the test
        // uses, lets the system choose a free port.
        final WebServer webServer = new WebServer(Integer.parseInt(settings.getProperty("port")))
        {
            // The connection's thread serves its calls, so the client's IP is set on it.
            protected ThreadPool.Task newTask(final WebServer pServer, final XmlRpcStreamServer pXmlRpcServer, final Socket pSocket) throws IOException
            {
                return new Connection(pServer, pXmlRpcServer, pSocket)
                {
                    public void run()
                    {
                        PMPAPIUtils.ipAddress.set(pSocket.getInetAddress().getHostAddress());
                        super.run();
                    }
                };
            }
        };
        final PropertyHandlerMapping mapping = new PropertyHandlerMapping();
        mapping.setRequestProcessorFactoryFactory(new RequestSpecificProcessorFactoryFactory()
        {
            // Each call's basic user name and password are checked against the API users.
            protected Object getRequestProcessor(final Class pClass, final XmlRpcRequest pRequest) throws XmlRpcException
            {
                final XmlRpcHttpRequestConfig config = (XmlRpcHttpRequestConfig) pRequest.getConfig();
                // A null user name turns into the key "api.user.null"; with no such entry the
                // password is null and the caller is marked invalid.
                final String password = settings.getProperty("api.user." + config.getBasicUserName());
                PMPAPIUtils.username.set(config.getBasicUserName());
                // The call is not refused here: a null message marks an accepted caller, and any
                // other value is left for the handler to act on.
                PMPAPIUtils.errorMessage.set(password != null && password.equals(config.getBasicPassword()) ? null : I18NUserUtil.getMsg("java.PMPAPIUtils.Invalid_API_user"));
                // The superclass creates the handler instance for this request, after both
                // thread-locals have been set.
                return super.getRequestProcessor(pClass, pRequest);
            }
        });
        mapping.addHandler("Passwords", Passwords.class);
        webServer.getXmlRpcServer().setHandlerMapping(mapping);
        webServer.start();
        return webServer;
    }
}
